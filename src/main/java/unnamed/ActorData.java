/*
 * Holds the mutable state of one actor as public fields with starting values and no behaviour, so
 * other code reads and writes them directly. Instances live in IsoMap.actors; EffectPool reads
 * size to find an effect's owner, position for where the effect starts and stands, team to pick
 * only opposing targets, and dead to skip fallen actors.
 */
package unnamed;

public final class ActorData {
	public byte[] drawCell = { 0, 0 };
	public byte[] cell = { 0, 0 };
	public byte[] midCell = { 0, 0 };
	public byte[] farCell = { 0, 0 };
	public byte spriteWidth = 0;
	public byte halfWidth = 0;
	/**
	 * EffectPool packs this into bits 8 to 11 of an effect header and reads it back minus one as
	 * the owner's index into IsoMap.actors, so only 1 to 15 survive the trip and 0 makes the
	 * effect release itself. Example: size 3 sets header bits 0x300 and names IsoMap.actors[2] as
	 * owner.
	 */
	public byte size = 0;
	public byte facing = 2;
	public byte direction = 0;
	public byte targetId = -1;
	public byte weaponId = -1;
	public byte armorId = -1;
	public byte weaponPower = 0;
	public byte weapon = 0;
	public byte skillA = -1;
	public byte skillB = -1;
	public byte skillC = -1;
	public byte skillD = -1;
	public byte state = 0;
	public byte visible = 1;
	/**
	 * Only the value 1 counts as dead when effects pick targets; any other value is treated as
	 * alive.
	 */
	public byte dead = 0;
	public byte team = 1;
	public byte collide = 1;
	public byte invulnerable = 0;
	public byte jumpPower = 0;
	public byte sightRange = -45;
	public byte mood = -1;
	public byte homeId = 0;
	public byte pathMode = -1;
	public byte hidden = 1;
	public byte barrier = 0;
	public byte ranged = 0;
	public short posX = 0;
	public short posY = 0;
	public short velX = 0;
	public short velY = 0;
	public short accelX = 0;
	public short accelY = 0;
	public short offsetX = 0;
	public short offsetY = 0;
	public short lastX = 0;
	public short lastY = 0;
	public short timer = 0;
	public short cooldown = 0;
	public short actionInterval = 1000;
	public short visibleTime = 0;
	public short maxHp = 100;
	public short maxMana = 100;
	public short hp = 1;
	public short mana = 1;
	public short strength = 0;
	public short spirit = 0;
	public short agility = 0;
	public short defence = 0;
	public short speed = 0;
	public short vitality = 0;
	public short luck = 0;
	public short shield = 0;
	public short barrierAmount = 0;
	public short critChance = 0;
	public short accuracy = 100;
	public short evasion = 100;
	public short sight = 0;
	public short reach = 0;
	public short range = 0;
	public short aggro = 100;
	public short stun = 0;
	public short burn = 0;
	public short poison = 0;
	public short freeze = 0;
	public short bleed = 0;
	public short curse = 0;
	public short bless = 0;
	public short regen = 0;
	public short labelY = 0;
	public short lifeSteal = 0;
	public short labelStartY = 0;
	public int[] frameData = null;
	/**
	 * World x and y; effect slots store them as shorts, so values outside the short range wrap.
	 */
	public int[] position = new int[2];
	public int[] midPoint = new int[2];
	public int[] farPoint = new int[2];
	public int[] previousPosition = new int[2];
	public int[] pathData = null;
	public int[] routeData = null;
	public int[] hitBox = null;
	public int[] screenPos = new int[2];
	public int[] walkTarget = new int[] { -1, -1 };
	public int[] itemList = new int[255];
	public int[] skillData = null;
	public int[] buffData = null;
	public int[] equipment = new int[8];
	public int[] dropTable = null;
	public int sinceKill = 0;
	public int experience = 0;
	public int color = 0xFF0000;
	public int shadowColor = 0;
	public int tint = 0;
	public ActorData parent = null;
	public ActorData leader = null;
	public ActorData prevActor = null;
	public ActorData ownerActor = null;
	public String label = null;
	public String spriteName = null;
	public String soundName = null;
	public Node frame = null;
}
