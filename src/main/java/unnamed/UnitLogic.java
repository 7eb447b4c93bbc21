/*
 * Static game logic for ActorData units on an isometric tile map: it builds them from a sprite
 * name or from bytes written by writeTo, moves them in 128-unit cells with collision against
 * IsoMap.mapFlags, and updates, draws and fights with them each frame. tick is the per-frame
 * driver: it advances animation, walking, regeneration and timed effects, and for pathMode 1
 * actors it runs targeting and attacks through updateTargeting, attackTarget and tryAttack, which
 * in turn feeds gainExperience. The inventory, equipment, skill and stat methods change the actor,
 * and nearly every change ends with recalcStats so weaponPower, shield and the level-based combat
 * values stay current. All methods share IsoMap's static actors array, map tables and random
 * generator.
 */
package unnamed;

import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Graphics;

public final class UnitLogic {
    private static byte primaryCooldown = -52;
    private static byte secondaryCooldown = -39;
    /**
     * applyStats and setStat put this in place of a sight of 0, so an actor ends those calls with
     * a non-zero sight radius.
     */
    private static short defaultSightRange = 300;
    /**
     * The same fallback for reach: applyStats and setStat replace a reach of 0 with this value.
     */
    private static short defaultReach = 200;

    // Frame index offset of each animation state, added to the facing
    private static final byte[] stateFrameOffsets = {
        0, 4, 8, 12, 16, 20, 24, 25
    };
    /**
     * Total experience needed to reach each state, for states 0 to 25.
     */
    public static final short[] levelExpThresholds = {
        0x0000, 0x0000, 0x0064, 0x00d2, 0x0154, 0x01f4, 0x02bc, 0x03b6,
        0x04ec, 0x0668, 0x0834, 0x0a5a, 0x0ce4, 0x0fdc, 0x134c, 0x173e,
        0x1bbc, 0x20d0, 0x2684, 0x2ce2, 0x33f4, 0x3bc4, 0x445c, 0x4dc6,
        0x580c, 0x6338,
    };
    /**
     * Experience that gainExperience grants for a kill, indexed by the killed actor's state, so
     * index 0 grants nothing and the index must stay within 0..25. Example: a state-10 victim
     * gives 0x40 = 64.
     */
    private static final short[] expPerHitTable = {
        /* 0*/ 0x0000, /* 1*/ 0x000a, /* 2*/ 0x000c, /* 3*/ 0x000f,
        /* 4*/ 0x0013, /* 5*/ 0x0018, /* 6*/ 0x001e, /* 7*/ 0x0025,
        /* 8*/ 0x002d, /* 9*/ 0x0036, /*10*/ 0x0040, /*11*/ 0x004b,
        /*12*/ 0x0057, /*13*/ 0x0064, /*14*/ 0x0072, /*15*/ 0x0081,
        /*16*/ 0x0091, /*17*/ 0x00a2, /*18*/ 0x00b4, /*19*/ 0x00c7,
        /*20*/ 0x00db, /*21*/ 0x00f0, /*22*/ 0x0106, /*23*/ 0x011d,
        /*24*/ 0x0135, /*25*/ 0x014e, 
    };
    /**
     * scratchOffset and scratchBase hold the screen-space offsets (half and full sprite width,
     * with y 0) that setPosition passes to IsoMap.fromIso, and scratchDeltaA and scratchDeltaB
     * receive the converted world offsets.
     */
    private static int[] scratchOffset = new int[2];
    private static int[] scratchBase = new int[2];
    private static int[] scratchDeltaA = new int[2];
    private static int[] scratchDeltaB = new int[2];
    /**
     * Flat map indices of the three occupied cells (position, midPoint, farPoint), refilled by
     * each findItemCode call.
     */
    private static int[] occupiedCells = new int[3];

    /**
     * spriteWidth is the width of frame 1 and halfWidth half of it; setPosition offsets the sample
     * points by them. Equipment slots of -1 are empty.
     */
    public static final ActorData createFromName(String name, byte size) {
        // Only the sprite name, size, frames, empty equipment and widths are set here; stats and
        // pools are not, and applyStats and resetState are the methods in this class that fill
        // them.
        ActorData actor = new ActorData();
        actor.spriteName = name;
        actor.size = size;
        actor.drawCell[0] = 0;
        actor.drawCell[1] = 0;
        // Frames must be loaded before the width query below, since getWidth reads from
        // actor.frame.
        actor.frame = FrameLoader.loadFrames(name);

        // recalcStats adds shield only for slots other than -1, and addInventoryItem wears a
        // kind-1 item only in a -1 slot unless replace is set, so every slot starts empty.
        for (int slot = 0; slot < actor.equipment.length; slot++) {
            actor.equipment[slot] = -1;
        }

        // The width is narrowed to a byte, keeping only its low 8 bits, and halfWidth is that
        // width shifted right by one, so 24 gives 12.
        actor.spriteWidth = (byte) FrameLoader.getWidth(actor.frame, 1);
        actor.halfWidth = (byte) (actor.spriteWidth >> 1);
        return actor;
    }

    /**
     * Reads one actor from data starting at offset. offset is a local copy, so the caller is not
     * told how many bytes were consumed; the total is 32 bytes plus the name length plus two per
     * item.
     */
    public static final ActorData readFromBytes(byte[] data, int offset) {
        ActorData actor = new ActorData();
        int spareA = 0;
        int spareB = 0;
        int spareC = 0;
        // Save layout, in exactly the order writeTo emits it: size and targetId; experience in 3
        // big-endian bytes; then state, strength, spirit, defence, speed, vitality,
        // agility, luck, weapon, sight and reach in 2 bytes each; then team, the map seed,
        // the name, the item count and the item pairs. A field added or moved must change both
        // methods together.
        actor.size = data[offset++];
        // targetId is the template id; it is handed to loadTemplate below and also selects the
        // branches of recalcStats, applyLevelUpBonus and canUseItem.
        actor.targetId = data[offset++];
        // experience is read as 3 unsigned bytes, so 0 to 16777215 round-trip and writeTo
        // drops any higher bits.
        actor.experience = ((int) data[offset++] & 0xff) << 16 | ((int) data[offset++] & 0xff) << 8 | ((int) data[offset++] & 0xff) << 0;
        // state and weapon are stored in 2 bytes but kept in byte fields, so only the low byte
        // survives.
        actor.state = (byte) (((int) data[offset++] & 0xff) << 8 | ((int) data[offset++] & 0xff) << 0);
        actor.strength = (short) (((int) data[offset++] & 0xff) << 8 | ((int) data[offset++] & 0xff) << 0);
        actor.spirit = (short) (((int) data[offset++] & 0xff) << 8 | ((int) data[offset++] & 0xff) << 0);
        actor.defence = (short) (((int) data[offset++] & 0xff) << 8 | ((int) data[offset++] & 0xff) << 0);
        actor.speed = (short) (((int) data[offset++] & 0xff) << 8 | ((int) data[offset++] & 0xff) << 0);
        actor.vitality = (short) (((int) data[offset++] & 0xff) << 8 | ((int) data[offset++] & 0xff) << 0);
        actor.agility = (short) (((int) data[offset++] & 0xff) << 8 | ((int) data[offset++] & 0xff) << 0);
        actor.luck = (short) (((int) data[offset++] & 0xff) << 8 | ((int) data[offset++] & 0xff) << 0);
        actor.weapon = (byte) (((int) data[offset++] & 0xff) << 8 | ((int) data[offset++] & 0xff) << 0);
        actor.sight = (short) (((int) data[offset++] & 0xff) << 8 | ((int) data[offset++] & 0xff) << 0);
        actor.reach = (short) (((int) data[offset++] & 0xff) << 8 | ((int) data[offset++] & 0xff) << 0);
        // The map seed is global, so reading an actor replaces IsoMap.seedValue for the whole map.
        actor.team = data[offset++];
        IsoMap.seedValue = ((int) data[offset++] & 0xff) << 8 | ((int) data[offset++] & 0xff) << 0;

        // The name is one length byte followed by that many bytes, decoded with the platform
        // default charset, just as writeTo's getBytes encodes it.
        byte nameLength = data[offset++];
        actor.spriteName = new String(data, offset, nameLength);
        // soundName is set to the same fixed string for every actor read this way.
        actor.soundName = "Champion";
        offset += nameLength;

        // The item count is masked to 0..255.
        int count = data[offset++] & 0xff;
        // With resetStats true, loadTemplate keeps the stats just read and only sets frameData,
        // hitBox and, for template 4, ranged. It runs before the items are restored, so the
        // template's own starting items are not added.
        loadTemplate(actor, actor.targetId, true);

        // addInventoryItem takes the first zero slot, so clearing the list makes the saved entries
        // land from slot 0 in their saved order.
        for (int slot = 0; slot < actor.itemList.length; slot++) {
            actor.itemList[slot] = 0;
        }

        // As in createFromName, empty equipment slots are -1 before the saved items are worn again.
        for (int slot = 0; slot < actor.equipment.length; slot++) {
            actor.equipment[slot] = -1;
        }

        // Each item is two bytes: the kind, with bit 7 marking equipped, then the row id.
        for (int index = 0; index < count; index++) {
            int code = (char) data[offset++];
            char row = (char) data[offset++];
            // The high bit marks an item that was equipped when saved
            boolean equipped = (code & 0x80) == 0x80;
            // Example: an equipped kind 1 is saved as 0x81, read back as a negative byte, and
            // becomes 0xff81 through the char cast; clearing 0x80 and masking with 0xff leaves 1.
            if (equipped) {
                code &= ~0x80;
                code &= 0xff;
            }

            // The equipped flag is passed as replace, so a saved kind-0 entry becomes actor.weapon
            // again, and a saved kind-1 row takes its slot even when the slot is filled, provided
            // canUseItem allows it.
            addInventoryItem(actor, code, IsoMap.mapData.getTypedRow(code, row), equipped);
        }

        // Recomputes weaponPower and shield from the weapon and equipment just restored.
        recalcStats(actor);
        actor.drawCell[0] = 0;
        actor.drawCell[1] = 0;
        // Frames and widths are set as in createFromName, from the saved sprite name.
        actor.frame = FrameLoader.loadFrames(actor.spriteName);
        actor.spriteWidth = (byte) FrameLoader.getWidth(actor.frame, 1);
        actor.halfWidth = (byte) (actor.spriteWidth >> 1);
        recalcStats(actor);
        return actor;
    }

    /**
     * Prepares an actor for a new life: combat links, status damage, labels and walking are
     * cleared, and hp and mana are refilled from the current stats.
     */
    public static final void resetState(ActorData actor) {
        // Only the first 25 entries of IsoMap.actors are visited, and every actor there loses its
        // target, not only the actors aimed at this one.
        for (int slot = 0; slot < 25; slot++) {
            if (IsoMap.actors[slot] != null) {
                IsoMap.actors[slot].parent = null;
            }
        }

        actor.drawCell[0] = 0;
        actor.drawCell[1] = 0;
        // -1 in skillB, skillC and skillD is the same no-match value that findItemCode and
        // useOrStrike leave.
        actor.skillB = -1;
        actor.skillC = -1;
        actor.skillD = -1;
        // dead 0 revives the actor; tick and render treat dead 1 as a corpse.
        actor.dead = 0;
        // weaponId -1 makes render skip the status icon.
        actor.weaponId = -1;
        actor.parent = null;
        // lastX is the time since death that tick compares against 250 before removing the actor.
        actor.lastX = 0;
        actor.label = null;
        actor.labelY = 0;
        actor.color = 0xff0000;
        // direction is the animation state. Among the values this class sets are 1 for walking
        // (setTarget, handleEvent), 4 on locking on or attacking, 6 on death and 7 for a size-1
        // ranged shot.
        actor.direction = 0;
        // A walkTarget[0] of -1 means no walk is in progress, so tick takes no walking steps.
        actor.walkTarget[0] = -1;
        actor.walkTarget[1] = -1;
        // timer 0 ends any status damage that applyStatusEffect started.
        actor.timer = 0;
        actor.cooldown = 0;
        actor.leader = null;

        // hp and maxHp are the current and maximum of the pool that tryAttack takes damage
        // from, and the actor dies at 0 or below. mana and maxMana are the current and
        // maximum of the pool performAction spends. These formulas are repeated in applyStats,
        // setStat, gainExperience, levelUpTo, tick and applyItemUse and must change together.
        // Example: state 5, strength 10, bless 0, vitality 8, stun 0 gives 20 + 20 + 16 = 56.
        // Both pools are refilled here.
        actor.hp = actor.maxHp = (short) (actor.state * 4 + (actor.strength + actor.bless) * 2 + actor.vitality * 2 + actor.stun);
        // velY is the milliseconds per point of hp regained in tick, so an empty pool
        // refills in about 40 s whatever its size. Example: maxHp 200 gives 200 ms per point over
        // 200 points.
        actor.velY = (short) (40000 / actor.maxHp);
        // Mana follows state * 4 + spirit * 2 + burn. Example: state 5, spirit 6 and burn 0 give
        // 32, and accelY = 40000/32 = 1250 ms per point regained. maxMana must be non-zero here
        // because it divides 40000.
        actor.mana = actor.maxMana = (short) (actor.state * 4 + actor.spirit * 2 + actor.burn);
        actor.accelY = (short) (40000 / actor.maxMana);
        recalcStats(actor);
        // drawCell was just zeroed, so pickTargetCell chooses it again from the current cells.
        pickTargetCell(actor);
    }

    // Projects the world position onto isometric screen coordinates
    private static final void updateScreenPos(ActorData actor) {
        // Subtraction and addition bind before >>, so screen x is (x - y) >> 3 and screen y is (x
        // + y) >> 4. Example: world (256, 128) maps to (16, 24).
        actor.screenPos[0] = actor.position[0] - actor.position[1] >> 3;
        actor.screenPos[1] = actor.position[0] + actor.position[1] >> 4;
    }

    public static final void updateCellCoords(ActorData actor) {
        // Cells are 128 world units (>> 7), rounded down even for negative values: 300 gives cell
        // 2, and -10000 gives -79, which isPathBlocked treats as off the map. The byte cast limits
        // cells to -128..127.
        actor.cell[0] = (byte) (actor.position[0] >> 7);
        actor.cell[1] = (byte) (actor.position[1] >> 7);
        actor.midCell[0] = (byte) (actor.midPoint[0] >> 7);
        actor.midCell[1] = (byte) (actor.midPoint[1] >> 7);
        actor.farCell[0] = (byte) (actor.farPoint[0] >> 7);
        actor.farCell[1] = (byte) (actor.farPoint[1] >> 7);
        // drawCell is chosen again whenever the cells change.
        pickTargetCell(actor);
    }

    /**
     * Tests the three sample points (position, midPoint, farPoint) against the map edge and the
     * collision flags. A null or invisible actor is never blocked.
     */
    public static final boolean isPathBlocked(ActorData actor) {
        if (actor == null) {
            return false;
        }

        if (actor.visible == 0) {
            return false;
        }

        // cell[0] is the row (it is multiplied by mapWidth in flag indices) and cell[1] the
        // column. The edge tests use position for a row below 0 or a column at or past mapWidth,
        // and farPoint for a row at or past mapHeight or a column below 0.
        if (actor.cell[0] < 0) {
            return true;
        }

        if (actor.cell[1] >= IsoMap.mapWidth) {
            return true;
        }

        if (actor.farCell[0] >= IsoMap.mapHeight) {
            return true;
        }

        if (actor.farCell[1] < 0) {
            return true;
        }

        // The three sample points are tested in order, and the first blocked one decides.
        if (isBlockedInDirection(actor, (byte) 1)) {
            return true;
        }

        if (isBlockedInDirection(actor, (byte) 2)) {
            return true;
        }

        if (isBlockedInDirection(actor, (byte) 3)) {
            return true;
        }

        return false;
    }

    /**
     * direction selects the sample point: 1 is position, 2 is midPoint, 3 is farPoint. coordA
     * and coordB are the x and y offsets inside the 128-unit cell.
     */
    private static final boolean isBlockedInDirection(ActorData actor, byte direction) {
        byte cellValue = 0;
        int coordA = 0;
        int coordB = 0;

        // Without a flag array nothing blocks.
        if (IsoMap.mapFlags == null) {
            return false;
        }

        if (actor == null) {
            return false;
        }

        // All three indices are bounds-checked whatever direction is asked for, so an index past
        // the end at any sample point blocks every query.
        if (actor.cell[0] * IsoMap.mapWidth + actor.cell[1] >= IsoMap.mapFlags.length) {
            return true;
        }

        if (actor.midCell[0] * IsoMap.mapWidth + actor.midCell[1] >= IsoMap.mapFlags.length) {
            return true;
        }

        if (actor.farCell[0] * IsoMap.mapWidth + actor.farCell[1] >= IsoMap.mapFlags.length) {
            return true;
        }

        switch (direction) {
        case 1:
            cellValue = IsoMap.mapFlags[actor.cell[0] * IsoMap.mapWidth + actor.cell[1]];
            // coordA and coordB fall in 0..127 for non-negative coordinates.
            coordA = actor.position[0] % 128;
            coordB = actor.position[1] % 128;
            break;
        case 2:
            cellValue = IsoMap.mapFlags[actor.midCell[0] * IsoMap.mapWidth + actor.midCell[1]];
            coordA = actor.midPoint[0] % 128;
            coordB = actor.midPoint[1] % 128;
            break;
        case 3:
            cellValue = IsoMap.mapFlags[actor.farCell[0] * IsoMap.mapWidth + actor.farCell[1]];
            coordA = actor.farPoint[0] % 128;
            coordB = actor.farPoint[1] % 128;
            break;
        }

        // Flag 0 is open ground.
        if (cellValue == 0) {
            return false;
        }

        // 1 is a full wall, 2..5 are half cells split along the diagonal
        switch (cellValue) {
        case 1:
            return true;
        // Cases 2 and 3 block the same half, where the y offset is at least the x offset, and
        // cases 4 and 5 block the other half; the diagonal itself blocks in all four. Example:
        // offsets (40, 90) block under 2 and 3 but not under 4 and 5.
        case 2:
            if (coordA <= coordB) {
                return true;
            }

            return false;
        case 3:
            if (coordB >= coordA) {
                return true;
            }

            return false;
        case 4:
            if (coordB <= coordA) {
                return true;
            }

            return false;
        case 5:
            if (coordA >= coordB) {
                return true;
            }

            return false;
        // Flag values other than 0..5 leave the point open.
        default:
            return false;
        }
    }

    /**
     * Moves the actor one step along a world axis, but only after more than 50 ms have gathered in
     * offsetX; shorter calls just add to it. moveType 1 and 2 move along +y and -y, and 3 and 4
     * along +x and -x, matching the facings shiftPosition sets. Any other value moves nothing but
     * still resets the count.
     */
    public static final void moveInWorld(ActorData actor, int moveType, long elapsed) {
        System.out.println("moveInWorld()  ");
        if (actor == null) {
            return;
        }

        actor.offsetX = (short) (actor.offsetX + (int) elapsed);

        if (actor.offsetX > 50) {
            // A gap above 400 ms is treated as 50 ms, so a long pause yields one short step
            // instead of a jump.
            if (actor.offsetX > 400) {
                actor.offsetX = 50;
            }

            // 1000 / offsetX is an integer division. Example: speed 120 at offsetX 60 gives
            // 1000/60 = 16, then 120/16 = 7 units. offsetX is 50..400 here, so the divisor is
            // 2..20 and never zero.
            int step = (int) actor.speed / (1000 / actor.offsetX);

            // A speed smaller than the divisor gives a step of 0; speed 10 at offsetX 60 is 10/16
            // = 0. shiftPosition still runs, recording previousPosition and leaving facing as it
            // was.
            switch (moveType) {
            case 1:
                shiftPosition(actor, 0, step);
                break;
            case 2:
                shiftPosition(actor, 0, -step);
                break;
            case 3:
                shiftPosition(actor, step, 0);
                break;
            case 4:
                shiftPosition(actor, -step, 0);
                break;
            }

            // shiftPosition saved the previous position, so a blocked move is undone
            // by putting the actor back there.
            if (isPathBlocked(actor)) {
                applyPendingMove(actor);
            }

            // The count restarts only after a step has been taken.
            actor.offsetX = 0;
        }
    }

    /**
     * Moves all three sample points by (dx, dy) and refreshes the screen and cell coordinates, so
     * isPathBlocked sees the new cells at once.
     */
    private static final void shiftPosition(ActorData actor, int dx, int dy) {
        // previousPosition keeps the old position for applyPendingMove. All sample points move
        // by the same delta, so the footprint keeps its shape.
        actor.previousPosition[0] = actor.position[0];
        actor.previousPosition[1] = actor.position[1];
        actor.position[0] += dx;
        actor.position[1] += dy;
        actor.midPoint[0] += dx;
        actor.midPoint[1] += dy;
        actor.farPoint[0] += dx;
        actor.farPoint[1] += dy;
        updateScreenPos(actor);
        updateCellCoords(actor);

        // Movement along x decides the facing when both deltas are set; a zero move leaves facing
        // unchanged.
        if (dx > 0) {
            actor.facing = 3;
        } else if (dx < 0) {
            actor.facing = 4;
        } else if (dy > 0) {
            actor.facing = 1;
        } else if (dy < 0) {
            actor.facing = 2;
        }

        // posX = 500 starts the idle countdown that tick runs for size-1 actors with no walk
        // target, returning direction to 0 about 500 ms after the last move.
        actor.posX = 500;
    }

    public static final void setPosition(ActorData actor, int x, int y) {
        // The second and third sample points sit at half and at full sprite width (halfWidth and
        // spriteWidth from createFromName), converted by fromIso. The scratch arrays are shared
        // statics that every call overwrites.
        scratchOffset[0] = actor.halfWidth;
        scratchOffset[1] = 0;
        scratchBase[0] = actor.spriteWidth;
        scratchBase[1] = 0;
        scratchDeltaA[0] = 0;
        scratchDeltaA[1] = 0;
        scratchDeltaB[0] = 0;
        scratchDeltaB[1] = 0;
        // fromIso writes its result into its first array; the zeroed delta arrays receive the
        // world offsets that are added to (x, y) below.
        IsoMap.fromIso(scratchDeltaA, scratchOffset);
        IsoMap.fromIso(scratchDeltaB, scratchBase);

        // previousPosition is not touched, so applyPendingMove after setPosition still returns to
        // the spot saved by the last shiftPosition.
        actor.position[0] = x;
        actor.position[1] = y;
        actor.midPoint[0] = x + scratchDeltaA[0];
        actor.midPoint[1] = y + scratchDeltaA[1];
        actor.farPoint[0] = x + scratchDeltaB[0];
        actor.farPoint[1] = y + scratchDeltaB[1];

        updateScreenPos(actor);
        updateCellCoords(actor);
    }

    /**
     * Chooses drawCell among the three occupied cells: farCell when its row is past midCell's,
     * else midCell when its column is past farCell's or its row is past position's, else the
     * position cell. Example: cells (2,3), (2,3) and (3,2) pick (3,2).
     */
    private static final void pickTargetCell(ActorData actor) {
        if (actor.farCell[0] > actor.midCell[0]) {
            actor.drawCell[0] = actor.farCell[0];
            actor.drawCell[1] = actor.farCell[1];
            return;
        }

        if (actor.midCell[1] > actor.farCell[1] || actor.midCell[0] > actor.cell[0]) {
            actor.drawCell[0] = actor.midCell[0];
            actor.drawCell[1] = actor.midCell[1];
            return;
        }

        actor.drawCell[0] = actor.cell[0];
        actor.drawCell[1] = actor.cell[1];
    }

    /**
     * Puts the actor back at the position saved by the last shiftPosition, rebuilding the mid and
     * far points through setPosition.
     */
    public static final void applyPendingMove(ActorData actor) {
        setPosition(actor, actor.previousPosition[0], actor.previousPosition[1]);
    }

    /**
     * Scans the three occupied cells of tiles in order and returns the first tile that is neither
     * 0 nor -1, storing it in skillB and the tileValues entry at the same index in skillC.
     * tileValues must be at least as long as tiles.
     */
    public static final byte findItemCode(ActorData actor, byte[] tiles, byte[] tileValues) {
        int spare = 0;
        actor.skillB = -1;
        actor.skillC = -1;

        if (tiles == null || tileValues == null) {
            return -1;
        }

        // Each index is row * mapWidth + column, as in isBlockedInDirection.
        occupiedCells[0] = actor.cell[0] * IsoMap.mapWidth + actor.cell[1];
        occupiedCells[1] = actor.midCell[0] * IsoMap.mapWidth + actor.midCell[1];
        occupiedCells[2] = actor.farCell[0] * IsoMap.mapWidth + actor.farCell[1];

        for (int i = 0; i < occupiedCells.length; i++) {
            if (occupiedCells[i] >= 0 && occupiedCells[i] < tiles.length) {
                if (tiles[occupiedCells[i]] != 0 && tiles[occupiedCells[i]] != -1) {
                    actor.skillB = tiles[occupiedCells[i]];
                    actor.skillC = tileValues[occupiedCells[i]];
                    return tiles[occupiedCells[i]];
                }
            } else {
                // An out-of-range cell ends the scan at once with -1, even if a later cell holds a
                // tile.
                return -1;
            }
        }

        return -1;
    }

    /**
     * State 1 starts the walk, and tick clears walkTarget[0] on arrival.
     */
    public static final void setTarget(ActorData actor, int x, int y) {
        actor.walkTarget[0] = x;
        actor.walkTarget[1] = y;
        actor.direction = 1;
    }

    /**
     * Per-frame update; elapsed is in milliseconds, and force lets a pathMode 1 actor attack a
     * size-1 target. A living actor advances animation, walking, status damage, regeneration or
     * targeting, its floating label and its effect duration, in that order; a dead one only counts
     * toward removal.
     */
    public static final void tick(ActorData actor, long elapsed, boolean force) {
        int dx = 0;
        int dy = 0;
        int spare = 0;

        if (actor == null) {
            return;
        }

        // posY, sinceKill and tint all gather elapsed time. posY paces the animation, sinceKill is
        // the time since the last kill (tryAttack zeroes it), and tint is the time since the last
        // action, compared with actionInterval.
        actor.posY = (short) (actor.posY + (int) elapsed);
        actor.sinceKill = (int) (actor.sinceKill + elapsed);
        actor.tint = (int) (actor.tint + elapsed);

        // A frame advances once more than 125 ms have gathered; the count keeps growing while the
        // actor is dead.
        if (actor.posY > 125) {
            if (actor.dead == 0) {
                FrameLoader.nextFrame(actor.frame, actor.facing + stateFrameOffsets[actor.direction]);
                actor.posY = 0;
            }
        }

        if (actor.dead == 0) {
            if (actor.walkTarget[0] != -1) {
                actor.offsetX = (short) (actor.offsetX + (int) elapsed);

                // Same stepping as moveInWorld, but a gap is capped at 100 ms, so the divisor is
                // 10..20. Example: speed 120 at offsetX 50 gives 1000/50 = 20, so 6 units
                // per step.
                if (actor.offsetX >= 50) {
                    if (actor.offsetX > 100) {
                        actor.offsetX = 100;
                    }

                    int step = (int) actor.speed / (1000 / actor.offsetX);

                    // Walking moves along x until x matches the target, then along y. Math.min and
                    // Math.max clamp the last step so it lands exactly: x 100 with target 103 and
                    // step 6 gives dx 3.
                    if (actor.position[0] < actor.walkTarget[0]) {
                        dx = Math.min(step, actor.walkTarget[0] - actor.position[0]);
                    } else if (actor.position[0] > actor.walkTarget[0]) {
                        dx = Math.max(-step, actor.walkTarget[0] - actor.position[0]);
                    } else if (actor.position[1] < actor.walkTarget[1]) {
                        dy = Math.min(step, actor.walkTarget[1] - actor.position[1]);
                    } else if (actor.position[1] > actor.walkTarget[1]) {
                        dy = Math.max(-step, actor.walkTarget[1] - actor.position[1]);
                    } else {
                        // On arrival walkTarget[0] is cleared; state 2 is kept, and any other
                        // state returns to 0.
                        actor.walkTarget[0] = -1;
                        if (actor.direction != 2) {
                            actor.direction = 0;
                        }
                    }

                    // shiftPosition runs even with a zero delta on the arrival tick, which also
                    // restarts the 500 ms idle countdown.
                    shiftPosition(actor, dx, dy);
                    actor.offsetX = 0;
                }
            } else if (actor.size == 1 && actor.posX > 0) {
                // With no walk in progress, a size-1 actor counts posX down and drops to state 0
                // when it reaches 0.
                actor.posX = (short) (actor.posX - elapsed);
                if (actor.posX <= 0) {
                    actor.direction = 0;
                }
            }

            // Status damage from applyStatusEffect: while timer is positive, each time cooldown
            // reaches 0 or below an effect 8 is spawned, mood is dealt as effect damage credited
            // to leader, and cooldown restarts at 1000 ms. Example: a 3000 ms timer with cooldown
            // 0 hits at once, then about every second until the timer ends.
            if (actor.timer > 0) {
                actor.timer = (short) (actor.timer - elapsed);
                actor.cooldown = (short) (actor.cooldown - elapsed);
                if (actor.cooldown <= 0) {
                    EffectPool.spawnActor(8, actor);
                    actor.cooldown = 1000;
                    tryAttack(actor.mood, actor, actor.leader, false, true);
                }
            } else if (actor.sightRange == -47) {
                // Once the status timer has run out, the -47 that applyStatusEffect put in
                // sightRange is reset to -1.
                actor.sightRange = -1;
            }

            // homeId 2 drains visibleTime by elapsed time. attackTarget hides the actor at 0, and
            // toggleHidden brings it back once it reaches -1000, about one second later.
            if (actor.homeId == 2) {
                actor.visibleTime = (short) (actor.visibleTime - elapsed);
            }

            if (actor.size == 1) {
                // velX collects time, and one point of hp returns per velY ms; mana
                // does the same per accelY ms. Nothing accrues while a pool is full.
                if (actor.hp < actor.maxHp) {
                    actor.velX = (short) (actor.velX + elapsed);
                    if (actor.velX >= actor.velY) {
                        if (actor.hp < actor.maxHp) {
                            actor.hp++;
                        }
                        actor.velX = 0;
                        // recalcStats runs after each point regained.
                        recalcStats(actor);
                    }
                }

                if (actor.mana < actor.maxMana) {
                    actor.accelX = (short) (actor.accelX + elapsed);
                    if (actor.accelX >= actor.accelY) {
                        if (actor.mana < actor.maxMana) {
                            actor.mana++;
                        }
                        actor.accelX = 0;
                        recalcStats(actor);
                    }
                }

                // regen is the buff duration that applyItemUse sets from row[5], and lastY counts
                // the ms since the buff began. When lastY reaches regen, all buff fields clear and
                // the effect slot is released. Removing burn also refills mana to the lower
                // maximum, while removing bless changes only maxHp and velY. lastY grows after the
                // test, so expiry is seen on the tick after it is due.
                if (actor.regen > 0) {
                    if (actor.lastY >= actor.regen) {
                        actor.lastY = 0;
                        actor.regen = 0;
                        actor.freeze = 0;
                        actor.poison = 0;
                        actor.bleed = 0;
                        actor.curse = 0;
                        actor.aggro = 0;
                        actor.sightRange = -1;
                        EffectPool.releaseSlot(actor.armorId);

                        if (actor.burn != 0) {
                            actor.burn = 0;
                            actor.mana = actor.maxMana = (short) (actor.state * 4 + actor.spirit * 2 + actor.burn);
                            actor.accelY = (short) (40000 / actor.maxMana);
                        }

                        if (actor.bless != 0) {
                            actor.bless = 0;
                            actor.maxHp = (short) (actor.state * 4 + (actor.strength + actor.bless) * 2 + actor.vitality * 2 + actor.stun);
                            actor.velY = (short) (40000 / actor.maxHp);
                        }

                        recalcStats(actor);
                    }

                    actor.lastY = (short) (actor.lastY + elapsed);
                }
            } else if (actor.pathMode == 1) {
                // Outside size 1, a pathMode 1 actor acts once per actionInterval ms, and only when
                // updateTargeting did not make it back off. It attacks a size-1 target only when
                // force is set.
                if (updateTargeting(actor) && actor.parent != null && actor.tint >= actor.actionInterval) {
                    if (force || actor.parent.size != 1) {
                        if (attackTarget(actor, actor.parent, true)) {
                            // A kill clears the target and leader and returns the actor to state
                            // 0.
                            actor.parent = null;
                            actor.leader = null;
                            actor.direction = 0;
                        }
                    }
                    // tint restarts after every attempt, whether or not the target qualified.
                    actor.tint = 0;
                }
            }

            // Label fade: each step of just over 50 ms raises the label 2 pixels and subtracts
            // shadowColor. Red 0xff0000 with a step of 0x220000 is still positive after 7 steps
            // and negative after the 8th, at 16 pixels, so the colour test ends the label before
            // the 20-pixel limit.
            if (actor.label != null) {
                actor.offsetY = (short) (actor.offsetY + (int) elapsed);
                if (actor.offsetY > 50) {
                    actor.labelY -= 2;
                    actor.color -= actor.shadowColor;
                    if (actor.color <= 0 || Math.abs(actor.labelStartY - actor.labelY) > 20) {
                        actor.color = 0;
                        actor.labelY = 0;
                        actor.labelStartY = 0;
                        actor.label = null;
                    }
                    actor.offsetY = 0;
                }
            }

            // range is the skill duration that performAction sets from skillData[6]. When it runs
            // out, the same clearing as a buff expiry happens. Unlike the regen block, this runs
            // for every living actor, not only size 1.
            if (actor.range > 0) {
                actor.range = (short) (actor.range - (int) elapsed);
                if (actor.range <= 0) {
                    actor.lastY = 0;
                    actor.regen = 0;
                    actor.freeze = 0;
                    actor.poison = 0;
                    actor.bleed = 0;
                    actor.curse = 0;
                    actor.aggro = 0;
                    actor.sightRange = -1;
                    EffectPool.releaseSlot(actor.armorId);

                    if (actor.burn != 0) {
                        actor.burn = 0;
                        actor.mana = actor.maxMana = (short) (actor.state * 4 + actor.spirit * 2 + actor.burn);
                        actor.accelY = (short) (40000 / actor.maxMana);
                    }

                    if (actor.bless != 0) {
                        actor.bless = 0;
                        actor.maxHp = (short) (actor.state * 4 + (actor.strength + actor.bless) * 2 + actor.vitality * 2 + actor.stun);
                        actor.velY = (short) (40000 / actor.maxHp);
                    }

                    recalcStats(actor);
                    return;
                }
            }
        } else {
            // Dead actors only count lastX. From 250 ms on, removeActor is called with size - 1,
            // the same index performAction uses to remove a summoned actor.
            if (actor.lastX >= 250) {
                IsoMap.removeActor(actor.size - 1);
            }
            actor.lastX = (short) (actor.lastX + elapsed);
        }
    }

    /**
     * Draws the actor at screenPos shifted by offset: a corpse frame when dead, otherwise the
     * shadow, body, health bar for team-0 actors, floating label and status icon, in that order.
     */
    public static final void render(ActorData actor, Graphics graphics, int[] offset) {
        // Dead actors and state 6 get only frame -55, centred on the width of the facing's state-0
        // frame, with its bottom 3 pixels below screenPos.
        if (actor.dead == 1 || actor.direction == 6) {
            FrameLoader.drawFrame(
                graphics,
                actor.frame,
                -55,
                actor.screenPos[0] + offset[0] + (FrameLoader.getWidth(actor.frame, actor.facing + stateFrameOffsets[0]) >> 1) - (FrameLoader.getWidth(actor.frame, -55) >> 1),
                actor.screenPos[1] + offset[1] - FrameLoader.getHeight(actor.frame, -55) + 3
            );
            return;
        }

        // Frames are drawn with their bottom at screenPos[1], hence the height subtracted. Frame
        // -56 is centred the same way and drawn 3 pixels lower in states 2 and 3.
        FrameLoader.drawFrame(
            graphics,
            actor.frame,
            -56,
            actor.screenPos[0] + offset[0] + (FrameLoader.getWidth(actor.frame, actor.facing + stateFrameOffsets[0]) >> 1) - (FrameLoader.getWidth(actor.frame, -56) >> 1),
            actor.screenPos[1] + offset[1] - FrameLoader.getHeight(actor.frame, -56) + 3 + (actor.direction == 2 || actor.direction == 3 ? 3 : 0)
        );

        // The body frame is chosen by facing plus the state's offset; its left edge is at screen x
        // and its bottom at screen y.
        FrameLoader.drawFrame(
            graphics,
            actor.frame,
            actor.facing + stateFrameOffsets[actor.direction],
            actor.screenPos[0] + offset[0],
            actor.screenPos[1] + offset[1] - FrameLoader.getHeight(actor.frame, actor.facing + stateFrameOffsets[actor.direction])
        );

        // The outline is 20 wide, with up to 19 fill pixels scaled by hp/maxHp. It is
        // drawn only for living team-0 actors other than size 1. Example: 30 of 56 gives 19*30/56
        // = 10 pixels.
        if (actor.dead == 0 && actor.size != 1 && actor.team == 0) {
            // The bar is centred over the facing frame (half its width minus half the 20-pixel
            // outline) and sits 6 pixels above the frame's top.
            int barX = actor.screenPos[0] + offset[0] + (FrameLoader.getWidth(actor.frame, actor.facing) >> 1) - 10;
            int barY = actor.screenPos[1] + offset[1] - FrameLoader.getHeight(actor.frame, actor.facing) - 6;
            graphics.setColor(0xffffff);
            graphics.drawRect(barX, barY, 20, 3);
            graphics.setColor(0xff0000);
            graphics.fillRect(barX + 1, barY + 1, (19 * actor.hp) / actor.maxHp, 2);
        }

        if (actor.dead == 0 && actor.label != null) {
            // labelY 0 means the label is not placed yet; tryAttack resets it to 0 with each new
            // label. The block label text(471) is green, the dodge label text(470) is blue, and
            // anything else is red. shadowColor is the fade per step.
            if (actor.labelY == 0) {
                // labelY is stored without offset[1], which is added only when drawing, so a
                // change of offset moves the label with the view. The label starts 6 pixels above
                // the head for size 1 and 10 pixels above for others.
                actor.labelStartY = actor.labelY = (short) (actor.screenPos[1] - FrameLoader.getHeight(actor.frame, actor.facing) - ((actor.size == 1) ? 6 : 10));
                if (actor.label.equals(IsoMap.text(471))) {
                    actor.color = 0x00ff00;
                    actor.shadowColor = 0x002200;
                } else if (actor.label.equals(IsoMap.text(470))) {
                    actor.color = 0x0000ff;
                    actor.shadowColor = 0x000022;
                } else {
                    actor.color = 0xff0000;
                    actor.shadowColor = 0x220000;
                }
            }

            graphics.setColor(actor.color);
            // Anchor 0 is the MIDP shorthand for TOP | LEFT.
            graphics.drawString(actor.label, actor.screenPos[0] + offset[0] + (FrameLoader.getWidth(actor.frame, actor.facing) >> 1) - 10, actor.labelY + offset[1], 0);
        }

        // weaponId -1 draws no icon, -2 draws only the background frame -54, and any other value
        // draws frame weaponId over it. The icon sits right of the body and above it by the body
        // height, the width of frame -54 and 4 pixels, plus 8 more for actors other than size 1,
        // which are the only ones that can get the health bar.
        if (actor.weaponId != -1) {
            int iconX = actor.screenPos[0] + offset[0] + FrameLoader.getWidth(actor.frame, actor.facing) - 4;
            int iconY = actor.screenPos[1] + offset[1] - FrameLoader.getHeight(actor.frame, actor.facing + stateFrameOffsets[actor.direction]) - FrameLoader.getWidth(actor.frame, -54) - 4;

            if (actor.size != 1) {
                iconY -= 8;
            }

            FrameLoader.drawFrame(graphics, actor.frame, -54, iconX, iconY);
            if (actor.weaponId != -2) {
                FrameLoader.drawFrame(graphics, actor.frame, actor.weaponId, iconX, iconY);
            }
        }
    }

    /**
     * State 6 only marks the actor dead and restarts no animation. Any other new state restarts
     * its frames for the current facing, while setting the current state again keeps the animation
     * running, so repeated setState(1) calls from handleEvent continue the walk cycle.
     */
    public static final void setState(ActorData actor, byte state) {
        if (state == 6) {
            actor.dead = 1;
        } else if (actor.direction != state) {
            FrameLoader.resetFrame(actor.frame, actor.facing + stateFrameOffsets[state]);
        }

        actor.direction = state;
    }

    /**
     * Derives weaponPower, shield and the level ladders from the weapon, equipment, template
     * (targetId) and state. A ladder value changes only when state equals one of its listed
     * levels, so it persists between them: template 1 sets barrier 10 at state 7, and that value
     * stays at state 8 because no branch matches. barrier and critChance become the block and
     * dodge chances in tryAttack, and evasion is the damage percentage in attackTarget.
     */
    private static final void recalcStats(ActorData actor) {
        int spare = 0;
        // weaponPower is column 3 of the weapon's row, and shield is the sum of column 4 over
        // every equipped row. Both feed attackTarget and tryAttack.
        int[] groupRow = IsoMap.mapData.getTableRow(4, actor.weapon);
        actor.weaponPower = (byte) groupRow[3];
        actor.shield = 0;

        // Every non-empty equipment slot adds column 4 of its table-1 row.
        for (int i = 0; i < actor.equipment.length; i++) {
            if (actor.equipment[i] != -1) {
                actor.shield += IsoMap.mapData.getTableRow(1, actor.equipment[i])[4];
            }
        }

        // Templates other than 1..8 change only weaponPower and shield.
        switch (actor.targetId) {
        case 1:
            if (actor.state == 1) {
                actor.barrier = 5;
            }

            if (actor.state == 7) {
                actor.barrier = 10;
            }

            if (actor.state == 15) {
                actor.barrier = 15;
            }

            // Evasion depends on the type in column 2 of the current weapon's row. The weapon 0
            // fallback applies only in the templates that list it.
            if (groupRow[2] == 4) {
                if (actor.state == 1) {
                    actor.evasion = 100;
                }

                if (actor.state == 7) {
                    actor.evasion = 110;
                }

                if (actor.state == 16) {
                    actor.evasion = 125;
                }
            } else if (actor.weapon == 0) {
                if (actor.state == 1) {
                    actor.evasion = 100;
                }

                if (actor.state == 5) {
                    actor.evasion = 110;
                }

                if (actor.state == 15) {
                    actor.evasion = 125;
                }

                if (actor.state == 1) {
                    actor.accuracy = 110;
                }

                if (actor.state == 5) {
                    actor.accuracy = 125;
                }

                if (actor.state == 15) {
                    actor.accuracy = 140;
                }
            }
            break;
        // Template 2 picks its evasion ladder by weapon type 2 or 3; other types leave evasion as
        // it was.
        case 2:
            if (actor.state == 1) {
                actor.barrier = 5;
            }

            if (actor.state == 7) {
                actor.barrier = 10;
            }

            if (actor.state == 15) {
                actor.barrier = 15;
            }

            if (actor.state == 1) {
                actor.accuracy = 100;
            }

            if (actor.state == 10) {
                actor.accuracy = 115;
            }

            if (actor.state == 20) {
                actor.accuracy = 130;
            }

            if (groupRow[2] == 2) {
                if (actor.state == 1) {
                    actor.evasion = 100;
                }

                if (actor.state == 8) {
                    actor.evasion = 110;
                }

                if (actor.state == 18) {
                    actor.evasion = 125;
                }
            } else if (groupRow[2] == 3) {
                if (actor.state == 1) {
                    actor.evasion = 100;
                }

                if (actor.state == 6) {
                    actor.evasion = 110;
                }

                if (actor.state == 15) {
                    actor.evasion = 125;
                }
            }
            break;
        case 3:
            if (actor.state == 1) {
                actor.critChance = 0;
            }

            if (actor.state == 5) {
                actor.critChance = 3;
            }

            if (actor.state == 17) {
                actor.critChance = 10;
            }

            if (actor.state == 1) {
                actor.accuracy = 100;
            }

            if (actor.state == 10) {
                actor.accuracy = 115;
            }

            if (actor.state == 20) {
                actor.accuracy = 130;
            }

            // Template 3 tests types 1, 2 and 3 first, then weapon 0, then type 0, so a weapon-0
            // row whose type is 1..3 uses that type's ladder instead of the one with steps at 5
            // and 15.
            if (groupRow[2] == 1) {
                if (actor.state == 1) {
                    actor.evasion = 100;
                }

                if (actor.state == 8) {
                    actor.evasion = 110;
                }

                if (actor.state == 18) {
                    actor.evasion = 125;
                }
            } else if (groupRow[2] == 2) {
                if (actor.state == 1) {
                    actor.evasion = 100;
                }

                if (actor.state == 8) {
                    actor.evasion = 110;
                }

                if (actor.state == 18) {
                    actor.evasion = 125;
                }
            } else if (groupRow[2] == 3) {
                if (actor.state == 1) {
                    actor.evasion = 100;
                }

                if (actor.state == 6) {
                    actor.evasion = 110;
                }

                if (actor.state == 15) {
                    actor.evasion = 125;
                }
            } else if (actor.weapon == 0) {
                if (actor.state == 1) {
                    actor.evasion = 100;
                }

                if (actor.state == 5) {
                    actor.evasion = 110;
                }

                if (actor.state == 15) {
                    actor.evasion = 125;
                }
            } else if (groupRow[2] == 0) {
                if (actor.state == 1) {
                    actor.evasion = 100;
                }

                if (actor.state == 8) {
                    actor.evasion = 110;
                }

                if (actor.state == 18) {
                    actor.evasion = 125;
                }
            }
            break;
        // Template 4 sets no barrier and no critChance.
        case 4:
            if (actor.state == 1) {
                actor.accuracy = 100;
            }

            if (actor.state == 10) {
                actor.accuracy = 115;
            }

            if (actor.state == 20) {
                actor.accuracy = 130;
            }

            if (groupRow[2] == 1) {
                if (actor.state == 1) {
                    actor.evasion = 100;
                }

                if (actor.state == 8) {
                    actor.evasion = 110;
                }

                if (actor.state == 18) {
                    actor.evasion = 125;
                }
            } else if (groupRow[2] == 4) {
                if (actor.state == 1) {
                    actor.evasion = 100;
                }

                if (actor.state == 7) {
                    actor.evasion = 110;
                }

                if (actor.state == 16) {
                    actor.evasion = 125;
                }
            }
            break;
        case 5:
            if (actor.state == 1) {
                actor.critChance = 0;
            }

            if (actor.state == 5) {
                actor.critChance = 3;
            }

            if (actor.state == 17) {
                actor.critChance = 10;
            }

            if (actor.state == 1) {
                actor.accuracy = 100;
            }

            if (actor.state == 10) {
                actor.accuracy = 115;
            }

            if (actor.state == 20) {
                actor.accuracy = 130;
            }

            // A second accuracy ladder follows the first; state 1 gives 100 in both, so the
            // combined steps are 1:100, 7:115, 10:115, 17:130 and 20:130.
            if (actor.state == 1) {
                actor.accuracy = 100;
            }

            if (actor.state == 7) {
                actor.accuracy = 115;
            }

            if (actor.state == 17) {
                actor.accuracy = 130;
            }

            if (groupRow[2] == 1) {
                if (actor.state == 1) {
                    actor.evasion = 100;
                }

                if (actor.state == 8) {
                    actor.evasion = 110;
                }

                if (actor.state == 18) {
                    actor.evasion = 125;
                }
            } else if (groupRow[2] == 2) {
                if (actor.state == 1) {
                    actor.evasion = 100;
                }

                if (actor.state == 8) {
                    actor.evasion = 110;
                }

                if (actor.state == 18) {
                    actor.evasion = 125;
                }
            } else if (groupRow[2] == 0) {
                if (actor.state == 1) {
                    actor.evasion = 100;
                }

                if (actor.state == 8) {
                    actor.evasion = 110;
                }

                if (actor.state == 18) {
                    actor.evasion = 125;
                }
            }
            break;
        case 6:
            if (actor.state == 1) {
                actor.critChance = 0;
            }

            if (actor.state == 5) {
                actor.critChance = 3;
            }

            if (actor.state == 17) {
                actor.critChance = 10;
            }

            if (actor.state == 1) {
                actor.accuracy = 100;
            }

            if (actor.state == 10) {
                actor.accuracy = 115;
            }

            if (actor.state == 20) {
                actor.accuracy = 130;
            }

            if (groupRow[2] == 2) {
                if (actor.state == 1) {
                    actor.evasion = 100;
                }

                if (actor.state == 8) {
                    actor.evasion = 110;
                }

                if (actor.state == 18) {
                    actor.evasion = 125;
                }
            } else if (groupRow[2] == 4) {
                if (actor.state == 1) {
                    actor.evasion = 100;
                }

                if (actor.state == 7) {
                    actor.evasion = 110;
                }
                if (actor.state == 16) {
                    actor.evasion = 125;
                }
            }
            break;
        // Template 7 has no evasion ladder, so recalcStats never sets its evasion.
        case 7:
            if (actor.state == 1) {
                actor.barrier = 5;
            }

            if (actor.state == 7) {
                actor.barrier = 10;
            }

            if (actor.state == 15) {
                actor.barrier = 15;
            }

            if (actor.state == 1) {
                actor.accuracy = 100;
            }

            if (actor.state == 10) {
                actor.accuracy = 115;
            }

            if (actor.state == 20) {
                actor.accuracy = 130;
            }
            break;
        case 8:
            if (actor.state == 1) {
                actor.accuracy = 100;
            }

            if (actor.state == 10) {
                actor.accuracy = 115;
            }

            if (actor.state == 20) {
                actor.accuracy = 130;
            }

            // As in template 5, two accuracy ladders combine into steps at states 1, 7, 10, 17 and
            // 20.
            if (actor.state == 1) {
                actor.accuracy = 100;
            }

            if (actor.state == 7) {
                actor.accuracy = 115;
            }

            if (actor.state == 17) {
                actor.accuracy = 130;
            }

            if (groupRow[2] == 1) {
                if (actor.state == 1) {
                    actor.evasion = 100;
                }

                if (actor.state == 8) {
                    actor.evasion = 110;
                }

                if (actor.state == 18) {
                    actor.evasion = 125;
                }
            } else if (groupRow[2] == 2) {
                if (actor.state == 1) {
                    actor.evasion = 100;
                }

                if (actor.state == 8) {
                    actor.evasion = 110;
                }

                if (actor.state == 18) {
                    actor.evasion = 125;
                }
            } else if (groupRow[2] == 0) {
                if (actor.state == 1) {
                    actor.evasion = 100;
                }

                if (actor.state == 8) {
                    actor.evasion = 110;
                }

                if (actor.state == 18) {
                    actor.evasion = 125;
                }
            }
            break;
        }
    }

    // Fixed-point octagonal approximation of the distance between two points
    public static final int approxDistance(int[] a, int[] b) {
        int spareA = 0;
        int spareB = 0;
        int spareC = 0;
        int spareD = 0;
        int spareE = 0;
        int spareF = 0;

        int dx = a[0] - b[0];
        int dy = a[1] - b[1];

        if (dx < 0) {
            dx = -dx;
        }

        if (dy < 0) {
            dy = -dy;
        }

        int small;
        int large;
        if (dx < dy) {
            small = dx;
            large = dy;
        } else {
            small = dy;
            large = dx;
        }

        // Weights are out of 1024: the larger axis counts about 0.98 and the smaller about 0.43,
        // less 40/1024 of the larger when the larger is under 16 times the smaller, and +512
        // rounds. Example: (3, 4) gives 1323 + 4028 - 160 = 5191, and (5191 + 512) >> 10 = 5. The
        // products stay within int while the differences are under about 1.4 million.
        int dist = ((small * 441) + (large * 1007));
        if (large < (small << 4)) {
            dist -= large * 40;
        }

        dist = Math.abs((dist + 512) >> 10);
        return dist;
    }

    /**
     * Linear scan for the closest living actor of another team and another size; a tie keeps the
     * earlier slot, and null means none. A distance of 0xffffff or more is never chosen.
     */
    private static final ActorData findNearestEnemy(ActorData actor) {
        ActorData nearest = null;
        int bestDist = 0xffffff;

        for (int i = 0; i < IsoMap.actors.length; i++) {
            if (IsoMap.actors[i] == null || IsoMap.actors[i].dead == 1 || IsoMap.actors[i].team == actor.team || IsoMap.actors[i].size == actor.size) {
                continue;
            }

            int dist = approxDistance(actor.position, IsoMap.actors[i].position);
            if (dist < bestDist) {
                bestDist = dist;
                nearest = IsoMap.actors[i];
            }
        }

        return nearest;
    }

    /**
     * Sets a walk target 20 units closer to other along the axis where the two are farther apart;
     * equal gaps use the y axis. Example: actor (100, 50) and other (80, 45) give dx 20 and a
     * target of (80, 50).
     */
    private static final void fleeFrom(ActorData actor, ActorData other) {
        int dx = actor.position[0] - other.position[0];
        int dy = actor.position[1] - other.position[1];

        if (Math.abs(dx) > Math.abs(dy)) {
            if (dx > 0) {
                setTarget(actor, actor.position[0] - 20, actor.position[1]);
            } else {
                setTarget(actor, actor.position[0] + 20, actor.position[1]);
            }
        } else {
            if (dy > 0) {
                setTarget(actor, actor.position[0], actor.position[1] - 20);
            } else {
                setTarget(actor, actor.position[0], actor.position[1] + 20);
            }
        }
    }

    /**
     * Sets facing from the screen quadrant of other, using the same numbers shiftPosition gives a
     * move in that direction; if either screen coordinate is equal, facing is left as it was.
     */
    private static final void setFacingDirection(ActorData actor, ActorData other) {
        if (actor.screenPos[0] < other.screenPos[0] && actor.screenPos[1] > other.screenPos[1]) {
            actor.facing = 2;
        } else if (actor.screenPos[0] > other.screenPos[0] && actor.screenPos[1] < other.screenPos[1]) {
            actor.facing = 1;
        } else if (actor.screenPos[0] < other.screenPos[0] && actor.screenPos[1] < other.screenPos[1]) {
            actor.facing = 3;
        } else if (actor.screenPos[0] > other.screenPos[0] && actor.screenPos[1] > other.screenPos[1]) {
            actor.facing = 4;
        }
    }

    // Picks the nearest enemy as target; returns false when a non-player actor backs off instead
    private static final boolean updateTargeting(ActorData actor) {
        // The false return happens only after the fleeFrom step below, and tick then skips its
        // attack for that frame.
        ActorData nearest = findNearestEnemy(actor);
        int spare = 0;

        if (nearest != null) {
            int dist = approxDistance(actor.position, nearest.position);
            // Beyond sight, the target is
            // dropped (except for homeId 2). Between reach and sight, an actor other than size 1
            // steps away. Inside reach, it locks on and enters state 4.
            if (dist <= actor.sight) {
                // Between reach and sight, a size-1 actor keeps its current target and state and
                // reports true; any other actor is sent 20 units toward the enemy by fleeFrom.
                if (dist >= actor.reach) {
                    if (actor.size == 1) {
                        return true;
                    }

                    fleeFrom(actor, nearest);
                    return false;
                }

                // Inside reach the walk stops, so the actor holds its position while fighting.
                actor.walkTarget[0] = -1;
                actor.parent = nearest;
                actor.direction = 4;
                setFacingDirection(actor, nearest);
            } else if (actor.parent != null && actor.homeId != 2) {
                // Beyond sight, a homeId 2 actor keeps its target and skips this branch.
                actor.walkTarget[0] = -1;
                actor.parent = null;
                actor.direction = 0;
            }
        } else if (actor.parent != null) {
            // With no enemy left, any target is dropped and the actor returns to state 0.
            actor.parent = null;
            actor.direction = 0;
        }

        return true;
    }

    /**
     * Applies a stats row. Index 2 (state) and 13 (team) apply to every actor, while actors other
     * than size 1 also take stats, weapon, extra item, sight, reach, homeId, skill and action
     * interval from it. hp and mana are refilled afterwards, and setStat uses the same index
     * numbers.
     */
    public static final void applyStats(ActorData actor, int[] stats) {
        int spare = 0;

        if (actor == null) {
            return;
        }

        if (stats != null) {
            // The row is kept as dropTable, and performAction passes it on to a summoned actor.
            actor.dropTable = stats;
            actor.state = (byte) stats[2];

            if (actor.size != 1) {
                actor.strength = (short) stats[3];
                actor.spirit = (short) stats[4];
                actor.agility = (short) stats[5];
                actor.defence = (short) stats[6];
                actor.speed = (short) stats[7];
                actor.vitality = (short) stats[8];
                actor.luck = (short) stats[9];
                actor.weapon = (byte) stats[10];

                int extraItem = stats[11];

                actor.sight = (short) stats[14];
                actor.reach = (short) stats[15];
                actor.homeId = (byte) stats[18];
                // areaRows[stats[19]] is read before the homeId test, so stats[19] must be a valid
                // index even when the skill is dropped afterwards.
                actor.skillData = IsoMap.mapData.areaRows[stats[19]];
                // homeId 4 makes the actor ranged, and homeId 0 or 4 removes the skill.
                actor.ranged = (byte) ((actor.homeId == 4) ? 1 : 0);
                // stats[20] is in seconds; 0 or less keeps the existing interval.
                if (stats[20] > 0) {
                    actor.actionInterval = (short) (stats[20] * 1000);
                }

                if (actor.ranged == 1 || actor.homeId == 0) {
                    actor.skillData = null;
                }

                // weapon is already non-zero here, so addInventoryItem only lists it in itemList
                // without changing actor.weapon.
                if (actor.weapon > 0) {
                    applyItemEffect(actor, 0, IsoMap.mapData.getTableRow(4, actor.weapon));
                }

                // stats[11] is added as a kind-1 row and worn if its slot is empty and the
                // template may use it.
                if (extraItem > 0) {
                    applyItemEffect(actor, 1, IsoMap.mapData.getTableRow(1, extraItem));
                }
            }

            actor.team = (byte) stats[13];

            actor.hp = actor.maxHp = (short) (actor.state * 4 + (actor.strength + actor.bless) * 2 + actor.vitality * 2 + actor.stun);
            actor.velY = (short) (40000 / actor.maxHp);
            actor.mana = actor.maxMana = (short) (actor.state * 4 + actor.spirit * 2 + actor.burn);
            actor.accelY = (short) (40000 / actor.maxMana);

            // A sight or reach of 0 falls back to the class defaults.
            if (actor.sight == 0) {
                actor.sight = defaultSightRange;
            }

            if (actor.reach == 0) {
                actor.reach = defaultReach;
            }

            recalcStats(actor);
        }
    }

    // Applies a hit to the actor after block, dodge and defence; returns true if the actor died
    private static final boolean tryAttack(int damage, ActorData actor, ActorData attacker, boolean critical, boolean effectDamage) {
        // Nothing happens to a null or invulnerable actor, or when there is no attacker and the
        // hit is not effect damage.
        if (actor != null && (attacker != null || effectDamage) && actor.invulnerable != 1) {
            // Block and dodge chances are 1.5 times barrier and critChance. Defence is (defence
            // + shield + freeze) >> 3 plus bleed, since >> binds after +. Example: 20 + 12 + 0 =
            // 32, 32 >> 3 = 4, plus bleed 2 gives 6.
            int blockChance = actor.barrier + (actor.barrier >> 1);
            int dodgeChance = actor.critChance + (actor.critChance >> 1);
            int defense = (actor.defence + actor.shield + actor.freeze >> 3) + actor.bleed;
            // Effect damage ignores defence. Its -1000 chances rule out a dodge, and they rule out
            // a block as long as aggro is positive: with aggro 0 the block threshold is 0, so a
            // block roll of exactly 0 still blocks.
            if (effectDamage) {
                defense = 0;
                dodgeChance = -1000;
                blockChance = -1000;
            }

            int dealt = damage - defense;
            int blockRoll = IsoMap.random.nextInt() % 100;
            int dodgeRoll = IsoMap.random.nextInt() % 100;
            // The block chance is scaled by aggro as a percentage, and both rolls are folded to
            // 0..99. Example: barrier 10 gives 15, and aggro 120 gives 1800/100 = 18, so a block
            // needs |roll| ≤ 18, about one hit in five.
            int blockScale = blockChance * actor.aggro;
            int blockThreshold = blockScale / 100;
            int absBlockRoll = blockRoll < 0 ? -blockRoll : blockRoll;
            int absDodgeRoll = dodgeRoll < 0 ? -dodgeRoll : dodgeRoll;

            // The first attacker becomes the actor's target, so an idle actor turns on whoever hit
            // it.
            if (actor.parent == null) {
                actor.parent = attacker;
            }

            // Block is tested before dodge, and a hit whose dealt value is 0 or less leaves hp and
            // label unchanged.
            if (absBlockRoll <= blockThreshold) {
                actor.label = IsoMap.text(471);
                actor.labelY = 0;
            } else if (absDodgeRoll <= dodgeChance) {
                actor.label = IsoMap.text(470);
                actor.labelY = 0;
            } else if (dealt > 0) {
                if (actor.size != 1 && actor.parent != null && !effectDamage) {
                    // A hit from beyond sight widens sight to that distance, so the attacker
                    // stays in sight.
                    actor.sight = (short) Math.max(approxDistance(actor.position, actor.parent.position), actor.sight);
                }

                if (attacker != null && attacker.ranged == 0) {
                    IsoMap.random.nextInt();
                }

                actor.hp -= dealt;
                // A critical hit prefixes the number with text(472), and labelY 0 makes render
                // place the new label.
                actor.label = new StringBuffer().append(critical ? IsoMap.text(472) : "").append(Integer.toString(dealt)).toString();
                actor.labelY = 0;
                actor.dead = (byte) (actor.hp <= 0 ? 1 : 0);
                if (actor.dead == 1) {
                    // Experience goes to the attacker, or through gainExperience to its owner,
                    // using the victim's state; status damage credits the leader the same way.
                    if (attacker != null) {
                        attacker.sinceKill = 0;
                        gainExperience(attacker, actor.state);
                    }

                    IsoMap.random.nextInt();
                    actor.direction = 6;
                    pickTargetCell(actor);
                    // A skillA of 0 or more, set by setDeathLabel, is pushed as a script call on
                    // death.
                    if (actor.skillA >= 0) {
                        ScriptRunner.pushCallFrame((char) actor.skillA);
                    }

                    int dropId;
                    // Only actors with collide 1 (setDropsItem true) roll a drop, and an outcome
                    // of 0 drops nothing; the item lands in the victim's mid cell.
                    if (actor.collide == 1 && (dropId = IsoMap.mapData.pickRandomOutcome()) != 0) {
                        IsoMap.instance.dropItem(dropId, false, actor.midCell[0], actor.midCell[1]);
                    }
                }
            }

            // The result is true whenever dead is 1 after the call, which includes an actor that
            // was already dead and then blocked or dodged.
            if (actor.dead == 1) {
                return true;
            }

            return false;
        }

        return false;
    }

    // Moves the actor off the map, then later back onto a free cell near actor 0
    private static final boolean toggleHidden(ActorData actor) {
        int x = 0;
        int y = 0;
        int found = 0;
        int attempts = 0;
        int spareA = 0;
        int spareB = 0;
        byte[] layer = null;
        // The cell itself and its four edge neighbours must all pass.
        byte[][] offsets = {
            {-1, 0},
            {0, -1},
            {0, 0},
            {0, 1},
            {1, 0}
        };

        if (actor.hidden == 1) {
            // It stays hidden until visibleTime falls to -1000. Then up to 100 spots within 499
            // units of actor 0 are tried, with Math.abs folding negatives. A spot is taken only if
            // its cell and four neighbours are in range, clear in mapFlags and non-zero in layer
            // 0.
            if (actor.visibleTime <= -1000 && IsoMap.actors[0].dead == 0) {
                layer = (byte[]) IsoMap.layers.elementAt(0);
                // The search stops at the first spot that passes, when layer 0 is missing, or
                // after 100 tries.
                while (layer != null && found == 0 && attempts < 100) {
                    found = 1;
                    x = Math.abs((IsoMap.actors[0].position[0] + (IsoMap.random.nextInt() % 500)));
                    y = Math.abs((IsoMap.actors[0].position[1] + (IsoMap.random.nextInt() % 500)));
                    int cellX = x >> 7;
                    int cellY = y >> 7;

                    for (int k = 0; k < offsets.length; k++) {
                        int index = ((cellX + offsets[k][0]) * IsoMap.mapWidth) + (cellY + offsets[k][1]);
                        // An index outside layer fails the spot, but the remaining neighbours are
                        // still checked; a blocked neighbour stops the check at once.
                        if (index < 0 || index >= layer.length) {
                            found = 0;
                            continue;
                        }

                        if (IsoMap.mapFlags[index] != 0 || layer[index] == 0) {
                            found = 0;
                            break;
                        }
                    }

                    attempts++;
                }

                // The actor is moved to the last spot tried even when none passed; it then stays
                // hidden and the method returns false, so the next call tries again.
                setPosition(actor, x, y);
                EffectPool.spawnPoint(8, actor.position[0], actor.position[1]);
                if (found == 1) {
                    actor.hidden = 0;
                    return true;
                }
            }
        } else if (IsoMap.actors[0].dead == 0) {
            // Hiding needs actor 0 alive: the walk is cancelled and the actor is parked at -10000,
            // whose negative cells make isPathBlocked report it blocked. false is returned, so
            // attackTarget does not refresh visibleTime while the actor is hidden.
            EffectPool.spawnPoint(8, actor.position[0], actor.position[1]);
            actor.walkTarget[0] = -1;
            actor.walkTarget[1] = -1;
            setPosition(actor, -10000, -10000);
            actor.hidden = 1;
        }

        return false;
    }

    /**
     * Makes actor strike or cast at other and returns true only when a strike killed other; the
     * casting path always returns false. With flag false, or for size 1, skill users strike with
     * their skill's amount instead of casting.
     */
    public static final boolean attackTarget(ActorData actor, ActorData other, boolean flag) {
        if (actor == null || other == null) {
            return false;
        }

        // Skill users cast instead of striking while flag is set. homeId 3 casts once, then loses
        // the skill and halves its reach. homeId 2 hides when visibleTime runs out and comes back
        // with 2000..3999 ms of it.
        if (actor.size != 1 && (actor.skillData != null || actor.ranged == 1) && flag) {
            performAction(actor, false);
            if (actor.homeId == 3) {
                actor.skillData = null;
                actor.reach >>= 1;
            } else if (actor.homeId == 2 && actor.visibleTime <= 0) {
                if (toggleHidden(actor)) {
                    actor.visibleTime = (short) ((Math.abs(IsoMap.random.nextInt()) % 2000) + 2000);
                }
            }

            return false;
        }

        // Example: strength 20, bless 0, weaponPower 6 give 26 >> 1 = 13, plus poison and curse 0.
        // Evasion 110 then gives 13*110/100 = 14 damage.
        int power = ((actor.strength + actor.bless + actor.weaponPower >> 1) + actor.poison) + actor.curse;
        // roll lies in -15..15 because % keeps the sign of nextInt().
        int roll = (IsoMap.random.nextInt() % 16);
        boolean crit = false;
        int evasionScale = power * actor.evasion;
        // evasion is a percentage of power, so an evasion of 0 gives 0 normal damage.
        int damage = evasionScale / 100;

        // A skill replaces the computed damage with its tier amount, chosen as in performAction's
        // tiers, and for actors other than size 1 it is halved unless the skill type is 4.
        // Example: with tiers at 5 and 10, state 7 uses skillData[4].
        if (actor.skillData != null) {
            if (actor.state >= actor.skillData[10]) {
                damage = actor.skillData[5];
            } else if (actor.state >= actor.skillData[9]) {
                damage = actor.skillData[4];
            } else {
                damage = actor.skillData[3];
            }

            if (actor.size != 1 && actor.skillData[2] != 4) {
                damage >>= 1;
            }
        }

        int absRoll = Math.abs(roll);
        // A roll of 1 or -1 out of -15..15 (about 1 in 16) is a critical. It deals the larger of
        // double damage and a quarter of the target's current hp.
        if (absRoll == 1) {
            damage = Math.max((other.hp >> 2), damage << 1);
            crit = true;
        }

        return tryAttack(damage, other, actor, crit, false);
    }

    /**
     * Credits a kill. A summoned actor passes the kill to its ownerActor, and only a size-1 actor
     * gains experience. xp is the victim's state and indexes expPerHitTable.
     */
    private static final void gainExperience(ActorData actor, int xp) {
        if (actor.ownerActor != null) {
            actor = actor.ownerActor;
        }

        if (actor.size == 1) {
            // Example: state 1 with 95 experience, killing a state-3 actor adds
            // 15 to reach 110. That passes levelExpThresholds[2] of 100, so state becomes 2. At
            // most one level is gained per kill, and state stops at 25.
            actor.experience += expPerHitTable[xp];
            if (actor.state < 25 && actor.experience >= levelExpThresholds[actor.state + 1]) {
                // The stats are saved before the level so the message can show each gain,
                // including applyLevelUpBonus; speed rises too but is not listed.
                int oldExpBonus = actor.strength;
                int oldGoldDrop = actor.spirit;
                int oldResistFire = actor.agility;
                int oldResistIce = actor.defence;
                int oldResistLight = actor.vitality;
                int oldResistDark = actor.luck;
                StringBuffer buffer = new StringBuffer(IsoMap.text(41));

                actor.state++;
                actor.strength++;
                actor.spirit++;
                actor.agility++;
                actor.defence++;
                actor.speed++;
                actor.vitality++;
                actor.luck++;
                applyLevelUpBonus(actor);

                buffer.append(" ");
                buffer.append(actor.state);
                buffer.append(": +");
                buffer.append(actor.strength - oldExpBonus);
                buffer.append(" ");
                buffer.append(IsoMap.text(415));
                buffer.append(", +");
                buffer.append(actor.spirit - oldGoldDrop);
                buffer.append(" ");
                buffer.append(IsoMap.text(416));
                buffer.append(", +");
                buffer.append(actor.agility - oldResistFire);
                buffer.append(" ");
                buffer.append(IsoMap.text(417));
                buffer.append(", +");
                buffer.append(actor.defence - oldResistIce);
                buffer.append(" ");
                buffer.append(IsoMap.text(418));
                buffer.append(", +");
                buffer.append(actor.vitality - oldResistLight);
                buffer.append(" ");
                buffer.append(IsoMap.text(419));
                buffer.append(", +");
                buffer.append(actor.luck - oldResistDark);
                buffer.append(" ");
                buffer.append(IsoMap.text(420));

                // Maxima rise, but the current hp and mana stay as they were.
                actor.maxHp = (short) (actor.state * 4 + (actor.strength + actor.bless) * 2 + actor.vitality * 2 + actor.stun);
                actor.velY = (short) (40000 / actor.maxHp);
                actor.maxMana = (short) (actor.state * 4 + actor.spirit * 2 + actor.burn);
                actor.accelY = (short) (40000 / actor.maxMana);
                recalcStats(actor);
                IsoMap.showMessage(buffer.toString(), 30, 4, 3);
            } else {
                // Without a level-up the gain itself is announced; a level-up shows only the level
                // message.
                IsoMap.showMessage(new StringBuffer().append(expPerHitTable[xp]).append(" ").append(IsoMap.text(42)).append("!!!").toString(), 3, 4, 1);
            }
        }
    }

    /**
     * Adds a template-specific bonus at states 5, 10, 15 and 20 on top of the +1 per stat;
     * templates outside 1..8 get none. Example: template 1 reaching state 5 gains speed 1 + 25 =
     * 26.
     */
    private static final void applyLevelUpBonus(ActorData actor) {
        switch (actor.targetId) {
        case 1:
            if (actor.state == 5) {
                actor.speed += 25;
            } else if (actor.state == 10) {
                actor.defence++;
            } else if (actor.state == 15) {
                actor.vitality += 2;
            } else if (actor.state == 20) {
                actor.strength += 2;
            }
            break;
        case 2:
            if (actor.state == 5) {
                actor.defence++;
            } else if (actor.state == 10) {
                actor.agility++;
            } else if (actor.state == 15) {
                actor.spirit += 2;
            } else if (actor.state == 20) {
                actor.defence += 2;
            }
            break;
        case 3:
            if (actor.state == 5) {
                actor.strength++;
            } else if (actor.state == 10) {
                actor.vitality++;
            } else if (actor.state == 15) {
                actor.vitality += 2;
            } else if (actor.state == 20) {
                actor.strength += 2;
            }
            break;
        case 4:
            if (actor.state == 5) {
                actor.speed += 25;
            } else if (actor.state == 10) {
                actor.defence += 2;
            } else if (actor.state == 15) {
                actor.strength++;
            } else if (actor.state == 20) {
                actor.strength += 2;
            }
            break;
        case 5:
            if (actor.state == 5) {
                actor.strength++;
            } else if (actor.state == 10) {
                actor.vitality++;
            } else if (actor.state == 15) {
                actor.strength += 2;
            } else if (actor.state == 20) {
                actor.vitality += 2;
            }
            break;
        case 6:
            if (actor.state == 5) {
                actor.defence++;
            } else if (actor.state == 10) {
                actor.agility++;
            } else if (actor.state == 15) {
                actor.spirit += 2;
            } else if (actor.state == 20) {
                actor.agility += 2;
            }
            break;
        case 7:
            if (actor.state == 5) {
                actor.spirit++;
            } else if (actor.state == 10) {
                actor.agility++;
            } else if (actor.state == 15) {
                actor.agility += 2;
            } else if (actor.state == 20) {
                actor.spirit += 2;
            }
            break;
        case 8:
            if (actor.state == 5) {
                actor.agility++;
            } else if (actor.state == 10) {
                actor.strength++;
            } else if (actor.state == 15) {
                actor.spirit += 2;
            } else if (actor.state == 20) {
                actor.agility += 2;
            }
            break;
        }
    }

    /**
     * Returns the first tile of the three occupied cells that is 0 or more, storing it in skillD.
     * Tiles are bytes and cannot reach 255, so any non-negative tile, 0 included, matches; only
     * when all three are negative does the actor go on to its attack.
     */
    public static final byte useOrStrike(ActorData actor, byte[] tiles) {
        int spare = 0;
        actor.skillD = -1;

        if (tiles == null) {
            return actor.skillD;
        }

        int cells[] = new int[3];
        cells[0] = actor.cell[0] * IsoMap.mapWidth + actor.cell[1];
        cells[1] = actor.midCell[0] * IsoMap.mapWidth + actor.midCell[1];
        cells[2] = actor.farCell[0] * IsoMap.mapWidth + actor.farCell[1];

        for (int i = 0; i < cells.length; i++) {
            // An out-of-range cell returns -1 at once, without attacking.
            if (cells[i] < 0 || cells[i] >= tiles.length) {
                return -1;
            }

            if (tiles[cells[i]] < 0 || tiles[cells[i]] >= 255) {
                continue;
            }

            actor.skillD = tiles[cells[i]];
            return tiles[cells[i]];
        }

        // Reached only when no tile matched. Acts once per actionInterval ms: skill
        // users cast, and the rest retarget and attack.
        if (actor.ranged == 0 && actor.skillData == null) {
            actor.posX = 500;
            actor.direction = 4;
        }

        if (actor.tint >= actor.actionInterval) {
            actor.tint = 0;
            if (actor.skillData != null || actor.ranged == 1) {
                // force true makes the cast do nothing when mana is short.
                performAction(actor, true);
            } else {
                // The result of updateTargeting is not checked; the attack runs whenever a target
                // is set.
                updateTargeting(actor);

                if (actor.parent != null) {
                    setFacingDirection(actor, actor.parent);

                    if (attackTarget(actor, actor.parent, true)) {
                        actor.parent = null;
                        actor.leader = null;
                        actor.direction = 0;
                    }
                }
            }
        }

        return -1;
    }

    // Casts the actor's skill; with force set, nothing happens when the cost cannot be paid
    private static final void performAction(ActorData actor, boolean force) {
        int spareA = 0;
        int spareB = 0;

        // A ranged actor fires effect 11 in its facing at no mana cost; a size-1 shooter also
        // takes state 7 and starts the 500 ms idle countdown.
        if (actor.ranged == 1) {
            if (actor.size == 1) {
                actor.posX = 500;
                actor.direction = 7;
            }
            EffectPool.spawnActorAt(11, actor.facing, actor);
            return;
        }

        int amount;
        // Tier and cost: state at or above skillData[10] costs [13] for amount [5]; at or above
        // [9] it costs [12] for [4]; otherwise [11] for [3]. The cost comes out of mana.
        if (actor.state >= actor.skillData[10]) {
            // Without force the cost is taken even when mana is short, so mana can go below zero.
            if (actor.mana < actor.skillData[13]) {
                if (force) {
                    return;
                }
            }
            amount = actor.skillData[5];
            actor.mana -= actor.skillData[13];
        } else if (actor.state >= actor.skillData[9]) {
            if (actor.mana < actor.skillData[12]) {
                if (force) {
                    return;
                }
            }
            amount = actor.skillData[4];
            actor.mana -= actor.skillData[12];
        } else {
            if (actor.mana < actor.skillData[11]) {
                if (force) {
                    return;
                }
            }
            amount = actor.skillData[3];
            actor.mana -= actor.skillData[11];
        }

        // skillData[2] selects the effect; amount comes from the tier above, and skillData[6] is
        // the duration in ms.
        switch (actor.skillData[2]) {
        case 0:
            // Type 0 is a timed self buff: freeze is added to defence in tryAttack until range
            // runs out in tick. Releasing the old slot first keeps one effect per actor, and
            // armorId records the new one.
            actor.range = (short) actor.skillData[6];
            actor.freeze = (short) amount;
            actor.sightRange = -48;
            EffectPool.releaseSlot(actor.armorId);
            actor.armorId = (byte) EffectPool.spawnActorWithFlag(9, actor, 5000);
            break;
        case 1:
            // Type 1 adds curse to attack power in attackTarget for the same timed span.
            actor.range = (short) actor.skillData[6];
            actor.curse = (short) amount;
            actor.sightRange = -50;
            EffectPool.releaseSlot(actor.armorId);
            actor.armorId = (byte) EffectPool.spawnActorWithFlag(9, actor, 5000);
            break;
        case 2:
            // Only one summon is kept: the previous one is removed before a new one is spawned
            // with this actor's dropTable. The new summon's kills credit this actor through
            // ownerActor, and it drops nothing on death.
            if (actor.prevActor != null) {
                IsoMap.removeActor(actor.prevActor.size - 1);
            }
            actor.prevActor = IsoMap.instance.spawnFromFile("/oh_scamp.cml", actor.position[0], actor.position[1], actor.dropTable);
            actor.prevActor.ownerActor = actor;
            setDropsItem(actor.prevActor, false);
            // falls through to the area effect
        case 4:
            // Every actor of another team within skillData[14] takes amount as status damage for
            // skillData[6] ms through applyStatusEffect.
            for (int slot = 0; slot < IsoMap.actors.length; slot++) {
                if (IsoMap.actors[slot] == null || IsoMap.actors[slot] == actor || IsoMap.actors[slot].team == actor.team) {
                    continue;
                }
                if (approxDistance(actor.position, IsoMap.actors[slot].position) <= actor.skillData[14]) {
                    applyStatusEffect(actor, IsoMap.actors[slot], amount, actor.skillData[6]);
                }
            }
            break;
        case 3:
            // With skillData[1] equal to 61618, the amount hits each enemy in range once through
            // applyHitEffect; with 61619 the caster heals Math.abs(amount), capped at maxHp; any
            // other value fires effect 0 in the caster's facing.
            if (actor.skillData[1] == 61618) {
                for (int slot = 0; slot < IsoMap.actors.length; slot++) {
                    if (IsoMap.actors[slot] == null || IsoMap.actors[slot] == actor || IsoMap.actors[slot].team == actor.team) {
                        continue;
                    }
                    if (approxDistance(actor.position, IsoMap.actors[slot].position) <= actor.skillData[14]) {
                        applyHitEffect(actor, IsoMap.actors[slot], amount);
                    }
                }
                break;
            }
            if (actor.skillData[1] == 61619) {
                EffectPool.spawnActor(8, actor);
                actor.hp = (short) Math.min(actor.maxHp, actor.hp + Math.abs(amount));
                break;
            }
            EffectPool.spawnActorAt(0, actor.facing, actor);
            break;
        case 5:
            // Type 5 raises aggro to amount + 100, which scales the caster's own block threshold
            // in tryAttack until range runs out.
            actor.range = (short) actor.skillData[6];
            actor.aggro = (short) (amount + 100);
            actor.sightRange = -48;
            EffectPool.releaseSlot(actor.armorId);
            actor.armorId = (byte) EffectPool.spawnActorWithFlag(9, actor, 5000);
            break;
        case 6:
            // Type 6 ends any status damage on the caster.
            EffectPool.spawnActor(8, actor);
            actor.timer = 0;
            actor.cooldown = 0;
            actor.sightRange = -1;
            break;
        }

        recalcStats(actor);
    }

    /**
     * Stores id as skillA, the script entry that tryAttack pushes when the actor dies; the cast
     * keeps only the low 8 bits.
     */
    public static final void setDeathLabel(ActorData actor, int type, int id) {
        actor.skillA = (byte) id;
    }

    /**
     * -1 stops tryAttack from pushing a script on death.
     */
    public static final void clearDeathLabel(ActorData actor, int type) {
        actor.skillA = -1;
    }

    /**
     * Sets one stat by the same index numbers as applyStats' rows, then recomputes the maxima.
     * Unlike applyStats, current hp and mana are only clamped to the new maxima, not refilled.
     * Example: state 5, strength 10 and vitality 10 give maxHp 60; setting vitality to 5 gives 50,
     * and hp 60 drops to 50.
     */
    public static final void setStat(ActorData actor, int kind, int value, ScriptRunner runner) {
        switch (kind) {
        case 2:
            actor.state = (byte) value;
            break;
        case 3:
            actor.strength = (short) value;
            break;
        case 4:
            actor.spirit = (short) value;
            break;
        case 5:
            actor.agility = (short) value;
            break;
        case 6:
            actor.defence = (short) value;
            break;
        case 7:
            actor.speed = (short) value;
            break;
        case 8:
            actor.vitality = (short) value;
            break;
        case 9:
            actor.luck = (short) value;
            break;
        case 10:
            actor.weapon = (byte) value;
            break;
        case 13:
            actor.team = (byte) value;
            break;
        case 14:
            actor.sight = (short) value;
            break;
        case 15:
            actor.reach = (short) value;
            break;
        // homeId 4 makes the actor ranged, and homeId 0 or 4 drops the skill, as in applyStats.
        case 18:
            actor.homeId = (byte) value;
            actor.ranged = (byte) ((actor.homeId == 4) ? 1 : 0);
            if (actor.ranged == 1 || actor.homeId == 0) {
                actor.skillData = null;
            }
            break;
        case 19:
            actor.skillData = IsoMap.mapData.areaRows[value];
            break;
        // value is in seconds.
        case 20:
            actor.actionInterval = (short) (value * 1000);
            break;
        }

        // maxHp and maxMana must come out non-zero, since both divide 40000 below.
        actor.maxHp = (short) (actor.state * 4 + (actor.strength + actor.bless) * 2 + actor.vitality * 2 + actor.stun);
        actor.hp = (short) Math.min((int) actor.hp, (int) actor.maxHp);
        actor.velY = (short) (40000 / actor.maxHp);
        actor.maxMana = (short) (actor.state * 4 + actor.spirit * 2 + actor.burn);
        actor.mana = (short) Math.min((int) actor.mana, (int) actor.maxMana);
        actor.accelY = (short) (40000 / actor.maxMana);

        if (actor.weapon > 0) {
            actor.weaponPower = (byte) runner.getTableRow(4, actor.weapon)[3];
        }

        if (actor.sight == 0) {
            actor.sight = defaultSightRange;
        }

        if (actor.reach == 0) {
            actor.reach = defaultReach;
        }

        recalcStats(actor);
    }

    /**
     * Adds an item without replace, so it is worn or wielded only where addInventoryItem allows
     * that on its own.
     */
    public static final void applyItemEffect(ActorData actor, int kind, int[] row) {
        addInventoryItem(actor, kind, row, false);
    }

    // Item entries pack the kind in the high byte and the row id in the low byte
    public static final void addInventoryItem(ActorData actor, int kind, int[] row, boolean replace) {
        // The item goes into the first empty slot; with a full list it is neither listed nor worn
        // or wielded.
        int slot;
        for (slot = 0; slot < actor.itemList.length; slot++) {
            if (actor.itemList[slot] == 0) {
                break;
            }
        }

        if (slot >= actor.itemList.length) {
            return;
        }

        switch (kind) {
        case 0:
            // The row id must fit the low byte, since writeTo saves and equipBestItem reads only
            // those 8 bits.
            actor.itemList[slot] = 0x000 | row[0];

            // && binds before ||. A kind-0 entry becomes the weapon when none is set, no skill is
            // active and the class may use it, or whenever replace is set.
            if (actor.weapon == 0 && actor.skillData == null && canUseItem(actor, 0, row) || replace) {
                actor.weapon = (byte) row[0];
            }
            break;
        case 1:
            // row[3] is the equipment slot. The item is worn when that slot is empty or replace is
            // set, and setEquippedItem still requires canUseItem.
            if (actor.equipment[row[3]] == -1 || replace) {
                setEquippedItem(actor, row);
            }

            actor.itemList[slot] = 0x100 | row[0];
            break;
        case 2:
            actor.itemList[slot] = 0x200 | row[0];

            // A consumable with no duration (row[5] 0) becomes the hp quick slot if row[2]
            // is positive and none is set yet. Otherwise it becomes the mana slot if row[3]
            // is positive.
            if (row[5] == 0) {
                if (actor.pathData == null && row[2] > 0) {
                    actor.pathData = row;
                    break;
                }

                if (actor.routeData == null && row[3] > 0) {
                    actor.routeData = row;
                }
            }
            break;
        }
    }

    /**
     * Entries above 255 carry kind 1 or 2 in the high byte, so only kind-0 weapons are weighed.
     * The usable one with the highest column 3 wins, a tie keeping the earlier entry, and a type-4
     * winner sets ranged; with none usable, weapon stays as the caller left it.
     */
    private static final void equipBestItem(ActorData actor) {
        int spare = 0;
        int[] best = null;
        int[] candidate = null;

        for (int i = 0; i < actor.itemList.length; i++) {
            if (actor.itemList[i] == 0) {
                break;
            }

            if (actor.itemList[i] > 255) {
                continue;
            }

            candidate = IsoMap.mapData.getTableRow(4, actor.itemList[i] & 0xff);
            if (canUseItem(actor, 0, candidate)) {
                if (best == null || candidate[3] > best[3]) {
                    best = candidate;
                }
            }
        }

        if (best != null) {
            actor.weapon = (byte) best[0];
            actor.ranged = (byte) ((best[2] == 4) ? 1 : 0);
        }
    }

    /**
     * Removes the first matching entry and shifts the rest down, so the list stays packed from
     * slot 0 as writeTo and the scans here expect. Removing the current weapon first resets weapon
     * and ranged to 0. An entry that is not held changes nothing, but recalcStats still runs.
     */
    public static final void removeInventoryItem(ActorData actor, int kind, int[] row) {
        int index = 0;
        int unused = 0;
        int key = 0;
        boolean wasMain = false;

        switch (kind) {
        case 0:
            key = 0x000 | row[0];
            if (actor.weapon == row[0]) {
                actor.weapon = 0;
                actor.ranged = 0;
                wasMain = true;
            }
            break;
        case 1:
            key = 0x100 | row[0];
            break;
        case 2:
            key = 0x200 | row[0];
            break;
        }

        // The scan stops at the first zero, so only the packed part of the list is searched.
        while (index < actor.itemList.length && actor.itemList[index] != 0) {
            if (actor.itemList[index] == key) {
                for (int shift = index; shift < actor.itemList.length - 1; shift++) {
                    actor.itemList[shift] = actor.itemList[shift + 1];
                }
                actor.itemList[actor.itemList.length - 1] = 0;
                break;
            }
            index++;
        }

        // Losing the current weapon falls back to the best usable one still held.
        if (wasMain) {
            equipBestItem(actor);
        }

        recalcStats(actor);
    }

    /**
     * Height of the current body frame, or 0 in state 6.
     */
    public static final int getNameOffsetY(ActorData actor) {
        if (actor.direction == 6) {
            return 0;
        }

        return FrameLoader.getHeight(actor.frame, actor.facing + stateFrameOffsets[actor.direction]);
    }

    /**
     * Width of the current body frame, or 0 in state 6.
     */
    public static final int getNameWidth(ActorData actor) {
        if (actor.direction == 6) {
            return 0;
        }

        return FrameLoader.getWidth(actor.frame, actor.facing + stateFrameOffsets[actor.direction]);
    }

    /**
     * Template 4 is ranged. With resetStats false, the template's weapon, equipment and base
     * stats are applied; with true, the existing values are kept.
     */
    public static final void loadTemplate(ActorData actor, byte templateId, boolean resetStats) {
        // targetId is the template id that recalcStats, applyLevelUpBonus and canUseItem branch
        // on.
        actor.targetId = templateId;

        // Other templates leave ranged as it was.
        if (actor.targetId == 4) {
            actor.ranged = 1;
        }

        // frameData is the template's table-5 row; its columns 4 and 5 name the starting weapon
        // and equipment rows.
        actor.frameData = IsoMap.mapData.getTableRow(5, templateId);
        actor.hitBox = IsoMap.mapData.routeTargets[templateId];

        if (!resetStats) {
            // Both items go through addInventoryItem without replace, so the weapon is wielded
            // only if none is set, no skill is active and the template may use it.
            applyItemEffect(actor, 0, IsoMap.mapData.getTableRow(4, actor.frameData[4]));
            applyItemEffect(actor, 1, IsoMap.mapData.getTableRow(1, actor.frameData[5]));
            // Base stats come from monsterRows: speed in column 6, strength to luck in columns
            // 7..12, reach in 13 and sight in 14.
            actor.strength = (short) IsoMap.mapData.monsterRows[templateId][7];
            actor.spirit = (short) IsoMap.mapData.monsterRows[templateId][8];
            actor.agility = (short) IsoMap.mapData.monsterRows[templateId][9];
            actor.defence = (short) IsoMap.mapData.monsterRows[templateId][10];
            actor.speed = (short) IsoMap.mapData.monsterRows[templateId][6];
            actor.vitality = (short) IsoMap.mapData.monsterRows[templateId][11];
            actor.luck = (short) IsoMap.mapData.monsterRows[templateId][12];
            actor.reach = (short) IsoMap.mapData.monsterRows[templateId][13];
            actor.sight = (short) IsoMap.mapData.monsterRows[templateId][14];
        }

        recalcStats(actor);
    }

    /**
     * Chooses the icon frame that render draws over frame -54: mode 0 hides the icon, mode 4 shows
     * the background alone, and modes outside 0..4 leave weaponId unchanged.
     */
    public static final void setStatusIcon(ActorData actor, byte mode) {
        switch (mode) {
        case 0:
            actor.weaponId = -1;
            break;
        case 1:
            actor.weaponId = -53;
            break;
        case 2:
            actor.weaponId = -52;
            break;
        case 3:
            actor.weaponId = -51;
            break;
        case 4:
            actor.weaponId = -2;
            break;
        }
    }

    /**
     * Writes the actor in the layout readFromBytes reads. ByteArrayOutputStream.write(int) keeps
     * the low 8 bits, so size, targetId and team take one byte each.
     */
    public static final void writeTo(ActorData actor, ByteArrayOutputStream stream) throws Exception {
        stream.write(actor.size);
        stream.write(actor.targetId);
        stream.write((byte) (actor.experience >> 16));
        stream.write((byte) (actor.experience >> 8));
        stream.write((byte) (actor.experience >> 0));
        stream.write((byte) (actor.state >> 8));
        stream.write((byte) (actor.state >> 0));
        stream.write((byte) (actor.strength >> 8));
        stream.write((byte) (actor.strength >> 0));
        stream.write((byte) (actor.spirit >> 8));
        stream.write((byte) (actor.spirit >> 0));
        stream.write((byte) (actor.defence >> 8));
        stream.write((byte) (actor.defence >> 0));
        stream.write((byte) (actor.speed >> 8));
        stream.write((byte) (actor.speed >> 0));
        stream.write((byte) (actor.vitality >> 8));
        stream.write((byte) (actor.vitality >> 0));
        stream.write((byte) (actor.agility >> 8));
        stream.write((byte) (actor.agility >> 0));
        stream.write((byte) (actor.luck >> 8));
        stream.write((byte) (actor.luck >> 0));
        stream.write((byte) (actor.weapon >> 8));
        stream.write((byte) (actor.weapon >> 0));
        stream.write((byte) (actor.sight >> 8));
        stream.write((byte) (actor.sight >> 0));
        stream.write((byte) (actor.reach >> 8));
        stream.write((byte) (actor.reach >> 0));
        stream.write(actor.team);
        stream.write((byte) (IsoMap.seedValue >> 8));
        stream.write((byte) (IsoMap.seedValue >> 0));
        // The length written is the character count, which matches the bytes getBytes writes only
        // when each character encodes to one byte; it must also be at most 127, since
        // readFromBytes reads it as a signed byte.
        stream.write(actor.spriteName.length());
        stream.write(actor.spriteName.getBytes());

        // Entries are packed from slot 0 and a zero ends the list. The count written here matches
        // the pairs written below because both stop at the first zero or at the list's end.
        int count = 0;
        while (count < actor.itemList.length && actor.itemList[count] != 0) {
            count++;
        }

        stream.write(count);
        for (int i = 0; i < actor.itemList.length; i++) {
            if (actor.itemList[i] == 0) {
                break;
            }

            boolean flag = false;

            // hasEquipped looks for the row id in any equipment slot, and isMatchingItem with flag
            // false compares it with the current weapon; kind-2 entries are never flagged.
            if (((actor.itemList[i] >> 8) & 0xff) == 1) {
                flag = hasEquipped(actor, actor.itemList[i] & 0xff);
            } else if (((actor.itemList[i] >> 8) & 0xff) == 0) {
                flag = isMatchingItem(actor, actor.itemList[i] & 0xff, false);
            }

            // Bit 7 of the kind byte marks an entry that is equipped (kind 1) or is the current
            // weapon (kind 0). readFromBytes strips it and passes it as the replace flag, so the
            // item is equipped again on load. Kinds must therefore stay below 0x80.
            stream.write((byte) ((flag ? 0x80 : 0x00) | (actor.itemList[i] >> 8)));
            stream.write((byte) (actor.itemList[i] >> 0));
        }
    }

    /**
     * Uses a consumable row. With row[5] 0 it acts at once; otherwise it is a timed buff whose
     * fields tick clears after row[5] ms, which happens only for a size-1 actor.
     */
    public static final void applyItemUse(ActorData actor, int[] row) {
        if (row[5] == 0) {
            // A row whose name resolves to text(158) restores row[2] hp and row[3] mana, capped at
            // the maxima, and is used up.
            if (IsoMap.mapData.resolveName(row[1]).equals(IsoMap.text(158))) {
                actor.hp = (short) Math.min((int) actor.maxHp, actor.hp + row[2]);
                actor.mana = (short) Math.min((int) actor.maxMana, actor.mana + row[3]);
                removeInventoryItem(actor, 2, row);
                recalcStats(actor);
                // It becomes no quick slot, and a quick slot on it ends with the last one carried.
                for (int slot = 0; slot < actor.itemList.length; slot++) {
                    if (actor.itemList[slot] == (0x200 | row[0])) {
                        return;
                    }
                }
                if (actor.pathData == row) {
                    actor.pathData = null;
                }
                if (actor.routeData == row) {
                    actor.routeData = null;
                }
                return;
            }

            // The other instant rows are not consumed here: a positive row[2] makes the row the hp
            // quick slot, or else a positive row[3] makes it the mana slot.
            if (row[2] > 0) {
                actor.pathData = row;
                return;
            }

            if (row[3] > 0) {
                actor.routeData = row;
                return;
            }

            // A row with only row[4] positive ends status damage and is used up.
            if (row[4] > 0) {
                actor.timer = 0;
                actor.cooldown = 0;
                actor.sightRange = -1;
                removeInventoryItem(actor, 2, row);
                recalcStats(actor);
            }
        } else {
            // Timed branch: burn raises maxMana and refills mana. Example: state 5, spirit 6 and
            // burn 10 give 42, and accelY = 40000/42 = 952 ms.
            if (row[3] > 0) {
                actor.burn = (short) row[3];
                actor.mana = actor.maxMana = (short) (actor.state * 4 + actor.spirit * 2 + actor.burn);
                actor.accelY = (short) (40000 / actor.maxMana);
            }

            if (row[6] > 0) {
                actor.poison = (short) row[6];
            }

            if (row[7] > 0) {
                actor.freeze = (short) row[7];
            }

            if (row[8] > 0) {
                actor.bleed = (short) row[8];
            }

            if (row[10] > 0) {
                actor.curse = (short) row[10];
            }

            // bless raises maxHp only, and current hp is left to regenerate in tick.
            if (row[11] > 0) {
                actor.bless = (short) row[11];
                actor.maxHp = (short) (actor.state * 4 + (actor.strength + actor.bless) * 2 + actor.vitality * 2 + actor.stun);
                actor.velY = (short) (40000 / actor.maxHp);
            }

            if (row[4] > 0) {
                actor.timer = 0;
                actor.cooldown = 0;
                actor.sightRange = -1;
            }

            // lastY restarts, and regen holds the duration that tick compares it with.
            actor.lastY = 0;
            actor.regen = (short) row[5];
            removeInventoryItem(actor, 2, row);
            recalcStats(actor);
        }
    }

    /**
     * flag true uses the hp quick slot and false the mana slot; nothing happens when the slot is
     * empty or its pool is full. One item is consumed, the pool is raised by its row[2] or row[3]
     * up to the maximum, and then the slot is chosen again.
     */
    public static final void consumeQuickSlot(ActorData actor, boolean flag) {
        int spare = 0;

        if (flag) {
            if (actor.pathData == null || actor.hp >= actor.maxHp) {
                return;
            }

            removeInventoryItem(actor, 2, actor.pathData);
            actor.hp = (short) Math.min((int) actor.maxHp, actor.hp + actor.pathData[2]);
            recalcStats(actor);
            actor.pathData = null;

            // The whole list is scanned without stopping, so the last kind-2 entry with a positive
            // row[2] becomes the new slot, or none does.
            for (int slot = 0; slot < actor.itemList.length; slot++) {
                int kind = (actor.itemList[slot] >> 8) & 0xff;
                int key = (actor.itemList[slot] >> 0) & 0xff;
                int[] row;

                if (kind == 2 && (row = IsoMap.mapData.getTableRow(2, key))[2] > 0) {
                    actor.pathData = row;
                }
            }
        } else {
            if (actor.routeData == null || actor.mana >= actor.maxMana) {
                return;
            }

            removeInventoryItem(actor, 2, actor.routeData);
            actor.mana = (short) Math.min((int) actor.maxMana, actor.mana + actor.routeData[3]);
            recalcStats(actor);
            actor.routeData = null;

            for (int slot = 0; slot < actor.itemList.length; slot++) {
                int kind = (actor.itemList[slot] >> 8) & 0xff;
                int key = (actor.itemList[slot] >> 0) & 0xff;
                int[] row;

                if (kind == 2 && (row = IsoMap.mapData.getTableRow(2, key))[3] > 0) {
                    actor.routeData = row;
                }
            }
        }
    }

    /**
     * collide 1 lets tryAttack roll a drop when this actor dies.
     */
    public static final void setDropsItem(ActorData actor, boolean flag) {
        actor.collide = (byte) (flag ? 1 : 0);
    }

    /**
     * Raises state one level at a time to targetLevel, with the same gains, bonuses and maxima as
     * a gainExperience level-up but with no experience or message, and current hp and mana are not
     * raised. recalcStats runs at every level, so the ladders catch each listed state. A target at
     * or below the current state does nothing.
     */
    public static final void levelUpTo(ActorData actor, int targetLevel) {
        while (actor.state < targetLevel) {
            actor.state++;
            actor.strength++;
            actor.spirit++;
            actor.agility++;
            actor.defence++;
            actor.speed++;
            actor.vitality++;
            actor.luck++;
            applyLevelUpBonus(actor);
            actor.maxHp = (short) (actor.state * 4 + (actor.strength + actor.bless) * 2 + actor.vitality * 2 + actor.stun);
            actor.velY = (short) (40000 / actor.maxHp);
            actor.maxMana = (short) (actor.state * 4 + actor.spirit * 2 + actor.burn);
            actor.accelY = (short) (40000 / actor.maxMana);
            recalcStats(actor);
        }
    }

    /**
     * Starts status damage: mood holds the damage per hit, narrowed to a byte, timer holds the
     * duration in ms, and leader is the source credited for kills. The first hit lands at once as
     * effect damage, and tick deals the rest.
     */
    public static final void applyStatusEffect(ActorData src, ActorData unit, int damage, int duration) {
        unit.mood = (byte) damage;
        unit.timer = (short) duration;
        unit.leader = src;
        unit.sightRange = -47;
        EffectPool.spawnActor(8, unit);
        tryAttack(damage, unit, src, false, true);
    }

    /**
     * A single hit under the normal rules, so block, dodge and defence apply, unlike
     * applyStatusEffect.
     */
    public static final void applyHitEffect(ActorData src, ActorData unit, int damage) {
        EffectPool.spawnActor(10, unit);
        tryAttack(damage, unit, src, false, false);
    }

    /**
     * row[0] is stored in slot row[3]; a null row, or one the template may not use, changes
     * nothing.
     */
    public static final void setEquippedItem(ActorData actor, int[] row) {
        if (row != null && canUseItem(actor, 1, row)) {
            actor.equipment[row[3]] = row[0];
            recalcStats(actor);
        }
    }

    /**
     * True when any equipment slot holds id.
     */
    public static final boolean hasEquipped(ActorData actor, int id) {
        int spare = 0;
        for (int i = 0; i < actor.equipment.length; i++) {
            if (actor.equipment[i] == id) {
                return true;
            }
        }

        return false;
    }

    /**
     * Looks id up as a table-4 weapon row before comparing.
     */
    public static final boolean isMatchingItem(ActorData actor, int id, boolean flag) {
        return matchesItem(actor, IsoMap.mapData.getTableRow(4, id), flag);
    }

    public static final boolean matchesItem(ActorData actor, int[] row, boolean flag) {
        // With flag set, only buffData can match, and no buffData means no match. Without flag,
        // the current weapon is compared.
        if (actor.buffData != null && flag) {
            if (row[0] == actor.buffData[0]) {
                return true;
            }

            return false;
        }

        if (!flag) {
            if (actor.weapon == row[0]) {
                return true;
            }

            return false;
        }

        return false;
    }

    public static final boolean parseSpecialCommand(ActorData actor, String command) {
        // A text(304) prefix picks a buff by name and returns true. Otherwise a text(400) prefix
        // sets a ranged weapon, and any other command is treated as carrying the text(305)
        // prefix.
        if (command.startsWith(IsoMap.text(304))) {
            String rest = command.substring(IsoMap.text(304).length());

            // The named row becomes buffData; if a skill is active it is replaced at once and the
            // visual state refreshed.
            actor.buffData = IsoMap.mapData.findRowByName(rest);
            actor.ranged = 0;
            if (actor.skillData != null) {
                actor.skillData = actor.buffData;
                updateVisualState(actor);
            }
            return true;
        }

        String rest;
        if (command.startsWith(IsoMap.text(400))) {
            rest = command.substring(IsoMap.text(400).length());
            actor.ranged = 1;
        } else {
            rest = command.substring(IsoMap.text(305).length());
            actor.ranged = 0;
        }
        // Column 0 of the named row becomes the weapon id.
        actor.weapon = (byte) IsoMap.mapData.findRowByName(rest)[0];

        return false;
    }

    /**
     * Dispatches a numbered event, and only event 2 returns true. Events 3 to 6 take the walking
     * state and step once through moveInWorld: 3 along -y, 4 along +y, 5 along -x and 6 along +x.
     * Event 7 applies IsoMap.defaultStats again.
     */
    public static final boolean handleEvent(ActorData actor, int event, long elapsed) {
        switch (event) {
        case 2:
            // Event 2 toggles between the buff skill and no skill.
            if (actor.skillData == null && actor.buffData != null) {
                actor.skillData = actor.buffData;
            } else {
                actor.skillData = null;
            }
            updateVisualState(actor);
            return true;
        case 3:
            setState(actor, (byte) 1);
            moveInWorld(actor, 2, elapsed);
            break;
        case 4:
            setState(actor, (byte) 1);
            moveInWorld(actor, 1, elapsed);
            break;
        case 5:
            setState(actor, (byte) 1);
            moveInWorld(actor, 4, elapsed);
            break;
        case 6:
            setState(actor, (byte) 1);
            moveInWorld(actor, 3, elapsed);
            break;
        case 7:
            applyStats(actor, IsoMap.defaultStats);
            break;
        }

        return false;
    }

    /**
     * Sets jumpPower from the active skill's type, with skillData[1] splitting type 3, or to -45
     * with no skill; skill types outside 0..6 leave it unchanged.
     */
    private static final void updateVisualState(ActorData actor) {
        if (actor.skillData != null) {
            switch (actor.skillData[2]) {
            case 0:
                actor.jumpPower = -48;
                break;
            case 1:
                actor.jumpPower = -50;
                break;
            case 2:
                actor.jumpPower = -46;
                break;
            case 3:
                if (actor.skillData[1] == 61618) {
                    actor.jumpPower = -44;
                } else if (actor.skillData[1] == 61619) {
                    actor.jumpPower = -43;
                } else {
                    actor.jumpPower = -50;
                }
                break;
            case 4:
                actor.jumpPower = -47;
                break;
            case 5:
                actor.jumpPower = -48;
                break;
            case 6:
                actor.jumpPower = -43;
                break;
            }

            return;
        }

        actor.jumpPower = -45;
    }

    /**
     * Decides from the template whether targetId may use an item. Type 0 maps row[2] values 1..4
     * and 0 to containsInRow values 5..8 and 14, and type 1 maps row[2] values 2, 1 and 0 to 4, 3
     * and 1. Any other type or row[2] value is allowed, while a null actor, a null row or a
     * targetId of -1 is refused.
     */
    public static final boolean canUseItem(ActorData actor, int type, int[] row) {
        if (actor == null || row == null || actor.targetId == -1) {
            return false;
        }

        if (type == 0) {
            if (row[2] == 1) {
                return IsoMap.mapData.containsInRow(actor.targetId, 5);
            }

            if (row[2] == 2) {
                return IsoMap.mapData.containsInRow(actor.targetId, 6);
            }

            if (row[2] == 3) {
                return IsoMap.mapData.containsInRow(actor.targetId, 7);
            }

            if (row[2] == 4) {
                return IsoMap.mapData.containsInRow(actor.targetId, 8);
            }

            if (row[2] == 0) {
                return IsoMap.mapData.containsInRow(actor.targetId, 14);
            }
        } else if (type == 1) {
            if (row[2] == 2) {
                return IsoMap.mapData.containsInRow(actor.targetId, 4);
            }

            if (row[2] == 1) {
                return IsoMap.mapData.containsInRow(actor.targetId, 3);
            }

            if (row[2] == 0) {
                return IsoMap.mapData.containsInRow(actor.targetId, 1);
            }
        }

        return true;
    }
}
