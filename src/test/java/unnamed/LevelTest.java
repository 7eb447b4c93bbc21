/*
 * Checks the first level of a new game: the spawned actors against ScriptRunner's row tables, the
 * map's size, flags and cells through UnitLogic's queries, and the isometric projection's round
 * trip. The level is started once and shared, so the tests read its state rather than reset it.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class LevelTest extends GameTest
{
	@Before
	public void startTheFirstLevel() throws Exception
	{
		// A null player slot means no level is loaded yet; later tests in the same JVM reuse the
		// level already on screen.
		if (IsoMap.actors[0] == null)
			startNewGame();
	}

	/**
	 * Gives world coordinates inside a map cell, 128 units per cell, offset by 32 and 96; for
	 * example, cell(2, 2) is {288, 352}.
	 */
	static int[] cell(int x, int y)
	{
		return new int[] { x * 128 + 32, y * 128 + 96 };
	}

	@Test
	public void newGamePlacesTheSpawnsWithTheirStatsRowsAndThePlayersTemplate() throws Exception
	{
		ScriptRunner tables = IsoMap.mapData;
		ActorData player = IsoMap.actors[0];
		assertEquals(1, player.size);
		assertSame("the player is made from stats row 0", tables.actorRows[0], IsoMap.defaultStats);
		assertEquals("row 0 names class template 1", 1, player.targetId);
		assertSame(tables.monsterRows[1], player.frameData);
		assertEquals("the template's sword", 2, player.weapon);
		assertEquals("the template's leather armour", 1, player.equipment[0]);
		assertEquals(120, player.speed);
		assertTrue(player.maxHp > 0);
		assertEquals(player.maxHp, player.hp);
		assertArrayEquals(cell(2, 2), player.position);
		int[][] places = { cell(6, 3), cell(9, 7), cell(4, 9) };
		for (int slot = 1; slot <= 3; slot++)
		{
			ActorData enemy = IsoMap.actors[slot];
			assertSame(tables.actorRows[slot], enemy.dropTable);
			// Spawn slot n has size n + 1 and team 0, and stands at the nth entry of places.
			assertEquals(slot + 1, enemy.size);
			assertEquals(0, enemy.team);
			assertArrayEquals(places[slot - 1], enemy.position);
		}
		assertSame("the shaman casts skill 2", tables.areaRows[2], IsoMap.actors[2].skillData);
		// Only three spawns are placed, so slot 4 stays empty.
		assertNull(IsoMap.actors[4]);
	}

	@Test
	public void theMapsLayersFlagsAndCellsLandWhereUnitLogicReadsThem() throws Exception
	{
		assertEquals(12, IsoMap.mapWidth);
		assertEquals(12, IsoMap.mapHeight);
		byte[] ground = (byte[]) IsoMap.layers.elementAt(0);
		for (int i = 0; i < ground.length; i++)
			assertTrue(ground[i] != 0);
		// Index 8 * 12 + 8 is cell (8, 8) of the 12-wide flag array.
		assertEquals("a half cell", 2, IsoMap.mapFlags[8 * 12 + 8]);
		// The probe is a separate actor, so moving it onto walls and items leaves the player where
		// it was.
		ActorData probe = UnitLogic.createFromName("/player.cml", (byte) 20);
		int[] at = cell(6, 6);
		UnitLogic.setPosition(probe, at[0], at[1]);
		assertTrue("a wall cell blocks", UnitLogic.isPathBlocked(probe));
		at = cell(5, 5);
		UnitLogic.setPosition(probe, at[0], at[1]);
		assertFalse(UnitLogic.isPathBlocked(probe));
		at = cell(3, 5);
		UnitLogic.setPosition(probe, at[0], at[1]);
		assertEquals("the sign's label", 5, UnitLogic.useOrStrike(probe, (byte[]) get(game, "eventCells")));
		at = cell(5, 2);
		UnitLogic.setPosition(probe, at[0], at[1]);
		assertEquals("a potion lies there: kind 2, plus one", 3, UnitLogic.findItemCode(probe, (byte[]) get(game, "itemCells"), (byte[]) get(game, "itemRowIds")));
		// Besides its result, findItemCode sets skillC on the probe.
		assertEquals(1, probe.skillC);
	}

	@Test
	public void toIsoAndFromIsoUndoEachOther()
	{
		int[] world = new int[2];
		int[] screen = new int[2];
		// Negative and odd screen points check that signs and rounding survive the trip; worlds
		// are also checked the other way, because exact in one direction does not prove exact in
		// the other.
		int[][] screens = { { 0, 0 }, { 16, 8 }, { -5, 7 }, { 33, -12 } };
		for (int i = 0; i < screens.length; i++)
		{
			IsoMap.fromIso(world, screens[i]);
			IsoMap.toIso(world, screen);
			assertArrayEquals(screens[i], screen);
		}
		int[][] worlds = { { 128, 0 }, { 256, 128 }, { -64, 64 }, { 320, 96 } };
		for (int i = 0; i < worlds.length; i++)
		{
			IsoMap.toIso(worlds[i], screen);
			IsoMap.fromIso(world, screen);
			assertArrayEquals(worlds[i], world);
		}
		ActorData probe = new ActorData();
		UnitLogic.setPosition(probe, 256, 128);
		IsoMap.toIso(probe.position, screen);
		// setPosition fills screenPos itself, which must match toIso applied to the same position.
		assertArrayEquals("the projection UnitLogic uses", probe.screenPos, screen);
	}
}
