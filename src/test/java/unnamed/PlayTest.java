/*
 * Exercises first-level play on one shared game: walking and wall collision, melee outcomes, kills
 * with experience and drops, projectiles, signs, timed mana buffs, pause, quick-slot keys and the
 * warlock's summon. The setup starts a new game and plays the scene only when actor slot 0 is
 * empty, so later tests reuse the world earlier ones left and each resets the fields it depends
 * on. Most tests freeze the loop and call UnitLogic or EffectPool directly. The combat tests
 * reseed IsoMap.random with plainSeed() so their rolls repeat.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.Random;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

public class PlayTest extends GameTest
{
	/**
	 * Re-read from slots 0 and 1 before every test.
	 */
	ActorData player, brute;

	@Before
	public void playTheFirstLevel() throws Exception
	{
		if (IsoMap.actors[0] == null)
		{
			startNewGame();
			playThroughScene();
		}
		// The pause test can leave the game paused, so each test starts unpaused.
		game.paused = false;
		player = IsoMap.actors[0];
		brute = IsoMap.actors[1];
	}

	/**
	 * Converts a map cell to a world position at 128 units per cell, offset 32 on x and 96 on y;
	 * e.g. cell(2, 2) is (288, 352).
	 */
	static int[] cell(int x, int y)
	{
		return new int[] { x * 128 + 32, y * 128 + 96 };
	}

	void place(ActorData actor, int[] at)
	{
		UnitLogic.setPosition(actor, at[0], at[1]);
	}

	/** A seed whose first three draws give no critical, no block roll of 0 and no dodge roll of 0. */
	static long plainSeed()
	{
		for (long seed = 1;; seed++)
		{
			// A fresh Random per seed replays the same draws an attack sees once IsoMap.random is
			// set to new Random(seed).
			Random probe = new Random(seed);
			if ((Math.abs(probe.nextInt() % 16) != 1) && (probe.nextInt() % 100 != 0) && (probe.nextInt() % 100 != 0))
				return seed;
		}
	}

	/** The defender neither blocks nor dodges unless its roll is 0. */
	static void exposed(ActorData actor)
	{
		// Paired with plainSeed, so attacks on this actor land as plain hits.
		actor.barrier = 0;
		actor.aggro = 0;
		actor.critChance = 0;
	}

	@Test
	public void heldArrowsWalkThePlayerAndTheBorderWallStopsIt() throws Exception
	{
		place(player, cell(2, 2));
		int code = game.getKeyCode(Canvas.LEFT);
		game.keyPressed(code);
		// Holding LEFT for 2.5 s from x=288 runs into the border; ending in cell 1 shows the step
		// into cell 0 was refused.
		Thread.sleep(2500);
		game.keyReleased(code);
		Thread.sleep(100);
		assertTrue("walked along -x", player.position[0] < cell(2, 2)[0] - 100);
		assertEquals("stopped in the last free cell", 1, player.cell[0]);
		assertFalse(UnitLogic.isPathBlocked(player));
	}

	/** One step of the held key from (x, y); true when the step was undone. */
	boolean stepUndone(int x, int y, int key)
	{
		UnitLogic.setPosition(player, x, y);
		// Clears the x offset so each call starts from the same state, whatever an earlier step
		// left.
		player.offsetX = 0;
		UnitLogic.handleEvent(player, key, 60);
		// Undone means the position is exactly back at (x, y) after the 60 ms step.
		return (player.position[0] == x) && (player.position[1] == y);
	}

	@Test
	public void aStepIntoAWallOrTheBlockedHalfOfEachHalfCellIsUndone() throws Exception
	{
		freeze();
		// x=130 lies 2 units inside cell 1 and x=200 lies 72 inside, so only the first step
		// reaches the border wall.
		assertTrue("the border wall", stepUndone(130, 320, 5));
		assertFalse(stepUndone(200, 320, 5));
		// Half cells 2 (8,8) and 3 (10,4) block where the x offset is at most the y offset: entered
		// along +y near their x edge.
		assertTrue(stepUndone(8 * 128 + 2, 8 * 128 - 3, 4));
		assertTrue(stepUndone(10 * 128 + 2, 4 * 128 - 3, 4));
		// An x offset of 100 is larger than any y offset a short step from 3 units above the cell
		// can reach, so the step lands in the free half.
		assertFalse("the free half of a kind 2 cell", stepUndone(8 * 128 + 100, 8 * 128 - 3, 4));
		// Half cells 4 (5,9) and 5 (10,7) block where the y offset is at most the x offset.
		assertTrue(stepUndone(5 * 128 - 3, 9 * 128 + 2, 6));
		assertTrue(stepUndone(10 * 128 - 3, 7 * 128 + 2, 6));
		// A y offset of 20 exceeds the small x offset reached from 3 units left of the cell, so
		// this step lands in the free half.
		assertFalse("the free half of a kind 4 cell", stepUndone(5 * 128 - 3, 9 * 128 + 20, 6));
	}

	@Test
	public void anAttackDealsDamageUnlessBlockedOrDodged() throws Exception
	{
		freeze();
		// Clearing the skill and ranged fields keeps the attack from using either, so the damage
		// follows the worked figure below.
		player.skillData = null;
		player.ranged = 0;
		exposed(brute);
		// hp is refilled and kept as the baseline that all three attacks are checked against.
		int health = brute.hp = brute.maxHp;
		IsoMap.random = new Random(plainSeed());
		UnitLogic.attackTarget(player, brute, true);
		// Strength 10 and the sword's 6 give 8; the brute's defence 8 >> 3 takes 1.
		assertEquals(health - 7, brute.hp);
		assertEquals("7", brute.label);

		// With barrier and aggro at 100 the attack is turned aside: the label shows text 471 and
		// hp stays at the first hit's value.
		brute.barrier = 100;
		brute.aggro = 100;
		UnitLogic.attackTarget(player, brute, true);
		assertEquals(IsoMap.text(471), brute.label);
		assertEquals(health - 7, brute.hp);

		exposed(brute);
		// With the same plain seed and critChance 100 on the defender, the label shows text 470
		// and hp again stays where the first hit left it.
		brute.critChance = 100;
		IsoMap.random = new Random(plainSeed());
		UnitLogic.attackTarget(player, brute, true);
		assertEquals(IsoMap.text(470), brute.label);
		assertEquals(health - 7, brute.hp);
	}

	@Test
	public void aKillGivesExperienceALevelAtTheThresholdAndADropThatIsPickedUp() throws Exception
	{
		freeze();
		ActorData shaman = IsoMap.actors[2];
		player.skillData = null;
		player.ranged = 0;
		// State holds the level: 95 experience plus the 12 the shaman gives makes 107, past the
		// 100 that reaches level 2.
		player.state = 1;
		player.experience = 95;
		int maximum = player.maxHp;
		exposed(shaman);
		// From 1 hp, any damaging hit kills.
		shaman.hp = 1;
		IsoMap.random = new Random(plainSeed());
		UnitLogic.attackTarget(player, shaman, true);
		assertEquals(1, shaman.dead);
		assertEquals("a level 2 victim gives 12", 107, player.experience);
		assertEquals("100 reaches level 2", 2, player.state);
		assertTrue(player.maxHp > maximum);
		int x = shaman.midCell[0], y = shaman.midCell[1];
		final byte[] items = (byte[]) get(game, "itemCells");
		// itemCells is indexed x * 12 + y; 3 is the entry left in the cell where the shaman died.
		assertEquals("the drop table's potion lies where the shaman fell", 3, items[x * 12 + y]);
		place(player, new int[] { x * 128 + 32, y * 128 + 96 });
		// Unpausing lets the loop perform the pickup, which clears the cell to 0.
		game.paused = false;
		waitFor("the pickup", new Callable<Boolean>()
		{
			public Boolean call()
			{
				return items[player.midCell[0] * 12 + player.midCell[1]] == 0;
			}
		});
		boolean found = false;
		// itemList ends at its first 0, and the potion is carried as 0x201.
		for (int i = 0; player.itemList[i] != 0; i++)
			found |= player.itemList[i] == 0x201;
		assertTrue("the potion is carried", found);
	}

	@Test
	public void aProjectileReachingAnEnemyOfAnotherTeamDamagesIt() throws Exception
	{
		freeze();
		ActorData warlock = IsoMap.actors[3];
		exposed(warlock);
		int health = warlock.hp = warlock.maxHp;
		// 500 units along -x from the warlock at the same y, so a projectile moving along +x meets
		// it.
		place(player, new int[] { warlock.position[0] - 500, warlock.position[1] });
		// Clears live effects so only the spawned one can do damage.
		EffectPool.releaseAll();
		IsoMap.random = new Random(plainSeed());
		EffectPool.spawnActorAt(0, 3, player);
		// Up to 12 updates of 150 ms each, stopping at the first change in hp.
		for (int step = 0; (step < 12) && (warlock.hp == health); step++)
			EffectPool.update(150);
		assertTrue("hit on its way along +x", warlock.hp < health);
		// Releases the effects again so none outlive the test.
		EffectPool.releaseAll();
	}

	@Test
	public void fireOnTheSignRunsItsLabel() throws Exception
	{
		// From cell (3, 5) fire reaches the sign. The first press opens its text and leaves the
		// game busy, and the second press closes it.
		place(player, cell(3, 5));
		fire();
		assertTrue("the sign's text waits for a key", game.isBusy());
		assertTrue(((String[]) get(null, "boxLines"))[0].startsWith("The sign reads"));
		fire();
		assertFalse(game.isBusy());
	}

	@Test
	public void anExpiredItemOrSkillBuffGivesTheManaMaximumBack() throws Exception
	{
		freeze();
		// Tile row 3 is used as the elixir; while it lasts it raises maxMana by 10.
		int[] elixir = IsoMap.mapData.tileRows[3];
		int base = player.maxMana;
		UnitLogic.applyItemEffect(player, 2, elixir);
		UnitLogic.applyItemUse(player, elixir);
		assertEquals(base + 10, player.maxMana);
		// Two ticks totalling 8010 ms pass the item's time.
		UnitLogic.tick(player, 8000, false);
		UnitLogic.tick(player, 10, false);
		assertEquals("after the item's time", base, player.maxMana);

		UnitLogic.parseSpecialCommand(player, IsoMap.text(304) + "Stone skin");
		UnitLogic.handleEvent(player, 2, 0);
		// Tint is raised to actionInterval and mana filled, so useOrStrike can cast the stone skin
		// buff at once.
		player.tint = player.actionInterval;
		player.mana = player.maxMana;
		place(player, cell(5, 5));
		UnitLogic.useOrStrike(player, (byte[]) get(game, "eventCells"));
		// range holds the running buff's remaining time, which the later tick runs past by 1 ms.
		assertTrue("the buff runs", player.range > 0);
		// The elixir is applied again during the buff, and after range + 1 ms the maximum must be
		// back at base.
		UnitLogic.applyItemEffect(player, 2, elixir);
		UnitLogic.applyItemUse(player, elixir);
		UnitLogic.tick(player, player.range + 1, false);
		assertEquals("after the buff's time", base, player.maxMana);
	}

	static int count(ActorData actor, int entry)
	{
		// Counts the entries equal to entry before the first 0; e.g. 0x201, 0x202, 0x201, 0 gives
		// 2 for 0x201.
		int found = 0;
		for (int i = 0; actor.itemList[i] != 0; i++)
			if (actor.itemList[i] == entry)
				found++;
		return found;
	}

	@Test
	public void pauseStopsTheWorldInPlayUntilAKeyButNotInAMenu() throws Exception
	{
		blt.Main midlet = (blt.Main) get(game, "midlet");
		player.hp = player.maxHp;
		place(player, cell(2, 2));
		place(brute, cell(4, 2));
		midlet.pauseApp();
		// The short sleep lets the pause take hold before the brute's position is recorded.
		Thread.sleep(100);
		final int x = brute.position[0], y = brute.position[1];
		Thread.sleep(500);
		assertTrue("nothing moves while paused", (brute.position[0] == x) && (brute.position[1] == y));
		// Any key, here UP, unpauses the game.
		press(Canvas.UP);
		assertFalse("a key wakes the game", game.paused);
		waitFor("the brute to walk again", new Callable<Boolean>()
		{
			public Boolean call()
			{
				return (brute.position[0] != x) || (brute.position[1] != y);
			}
		});
		// SOFT_LEFT opens a menu, where pauseApp leaves paused false; the second press closes the
		// menu so later tests start in play.
		press(SOFT_LEFT);
		midlet.pauseApp();
		assertFalse("a menu is not paused", game.paused);
		press(SOFT_LEFT);
	}

	@Test
	public void keysOneAndThreeDrinkFromTheQuickSlotsAndZeroSwitchesTheSkillThatFireCasts() throws Exception
	{
		freeze();
		place(player, cell(2, 3));
		// The potion fills the empty health slot, the ether the empty mana slot.
		player.pathData = null;
		player.routeData = null;
		// Adds typed rows 2/1 and 2/2, which are counted afterwards as 0x201 and 0x202.
		UnitLogic.addInventoryItem(player, 2, IsoMap.mapData.getTypedRow(2, 1), false);
		UnitLogic.addInventoryItem(player, 2, IsoMap.mapData.getTypedRow(2, 2), false);
		int potions = count(player, 0x201), ethers = count(player, 0x202);
		player.hp = 10;
		player.mana = 2;
		player.skillData = null;
		player.ranged = 0;
		game.paused = false;
		// KEY_NUM1 drinks from the health slot and KEY_NUM3 from the mana slot, each using up one
		// carried item.
		press(Canvas.KEY_NUM1);
		assertTrue("the health pool rises", player.hp > 10);
		assertEquals(potions - 1, count(player, 0x201));
		press(Canvas.KEY_NUM3);
		assertTrue("the mana pool rises", player.mana > 2);
		assertEquals(ethers - 1, count(player, 0x202));

		// Stone skin, the first on the character menu's skills page, is chosen, then switched on.
		press(SOFT_LEFT);
		press(Canvas.RIGHT);
		fire();
		press(SOFT_LEFT);
		// KEY_NUM0 then switches on the chosen skill, which fills skillData.
		press(Canvas.KEY_NUM0);
		assertNotNull("the skill is on", player.skillData);
		// Casting needs tint to reach actionInterval, so the test waits before firing.
		waitFor("the player to be ready", new Callable<Boolean>()
		{
			public Boolean call()
			{
				return player.tint >= player.actionInterval;
			}
		});
		int mana = player.mana;
		fire();
		assertTrue("the buff runs", player.range > 0);
		assertTrue("mana is spent", player.mana < mana);
	}

	@Test
	public void theWarlocksSummonStandsAScampThatTheNextSummonReplaces() throws Exception
	{
		freeze();
		final ActorData warlock = IsoMap.actors[3];
		player.hp = player.maxHp;
		// 200 units along -x from the warlock; with tint at actionInterval the warlock is ready to
		// act at once.
		place(player, new int[] { warlock.position[0] - 200, warlock.position[1] });
		warlock.tint = warlock.actionInterval;
		game.paused = false;
		waitFor("a summon", new Callable<Boolean>()
		{
			public Boolean call()
			{
				// prevActor holds the latest summon.
				return warlock.prevActor != null;
			}
		});
		final ActorData first = warlock.prevActor;
		assertEquals("/oh_scamp.cml", first.spriteName);
		// size - 1 is the scamp's slot in IsoMap.actors.
		assertSame("the scamp stands on the map", first, IsoMap.actors[first.size - 1]);
		warlock.tint = warlock.actionInterval;
		waitFor("the next summon", new Callable<Boolean>()
		{
			public Boolean call()
			{
				return warlock.prevActor != first;
			}
		});
		// Counting every slot whose sprite is the scamp's shows the second summon removed the
		// first scamp.
		int scamps = 0;
		for (int slot = 0; slot < IsoMap.actors.length; slot++)
			if ((IsoMap.actors[slot] != null) && IsoMap.actors[slot].spriteName.equals("/oh_scamp.cml"))
				scamps++;
		assertEquals("the first scamp is gone", 1, scamps);
		// Freezes, then removes the remaining scamp and clears prevActor so the shared world
		// carries no scamp into later tests.
		freeze();
		IsoMap.removeActor(warlock.prevActor.size - 1);
		warlock.prevActor = null;
	}
}
