/*
 * Builds scripts from raw blocks and labels, loads them into a fresh ScriptRunner and checks the
 * tables they fill, name lookups, the drop table and label control flow. Control flow is stepped
 * one tick of 40 ms at a time. The expected values follow from the bytes written; e.g. 0x01, 0x2C
 * and 0x01, 0xF4 in the first block appear in the row as 300 and 500.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class ScriptRunnerTest extends GameTest
{
	@Test
	public void everyBlockKindFillsItsTableAndLabelsRunFromTheirOwnCode() throws Exception
	{
		new Script()
				.block(0, 0, 2, 1, 4, 'O', 'g', 'r', 'e', 7, 0x01, 0x2C, 14, 0x01, 0xF4, 2, 5, 13, 200, 19, 3)
				.block(1, 0, 3, 1, 0xF0, 0x9E, 5, 0x01, 0x00, 0x02, 6, 9, 0x12, 0x34, 2, 0xFE)
				.block(2, 0, 1, 1, 5, 'T', 'o', 'n', 'i', 'c', 4, 13, 0x00, 0x2A, 3, 0xFE)
				.block(4, 0, 4, 1, 4, 'M', 'a', 'c', 'e', 7, 0x01, 0xF4, 3, 0xFF)
				.block(5, 0, 2, 1, 4, 'M', 'a', 'g', 'e', 6, 0x00, 0x78, 2, 5, 2, 6, 3, 1, 13, 0x00, 0xC8)
				.block(6, 0, 3, 2, 0x01, 0x00, 4, 0xF0)
				.block(7, 1, 2, 3, 4)
				.block(8, 0, 1, 1, 5, 'B', 'l', 'a', 'z', 'e', 6, 0x00, 0x0B, 0xB8, 14, 0x00, 0xFA, 3, 0xF6)
				.block(9, 0, 0, 1, 0xF2, 0x58, 2, 0, 0, 0x14, 7, 0x14, 9)
				.block(10, 0, 1, 1, 0x81, 2, 1, 3, 2)
				.label(1).op(0x07, 1, 0x40, 0x00, 0x30, 0x39, 0x17, 3, 0x4c, 0, 0x02)
				.label(3).op(0x40, 0x00, 0x00, 0x07, 0x02)
				.label(7).op(0x07, 0, 0x02)
				.save("blocks.scr");
		ScriptRunner runner = new ScriptRunner(game);
		runner.runScript("/blocks.scr");

		// The name cell holds a reference that resolveName turns back into text.
		assertEquals("Ogre", runner.resolveName(runner.actorRows[2][1]));
		assertArrayEquals(new int[] { 2, runner.actorRows[2][1], 5, 0, 0, 0, 0, 300, 0, 0, 0, 0, 0, 200, 500, 0, 0, 0, 0, 3, 0 }, runner.actorRows[2]);
		assertEquals("a text reference names the row", IsoMap.text(158), runner.resolveName(runner.spellRows[3][1]));
		// 65538 is 0x10002, the three bytes 0x01, 0x00, 0x02 read as one value.
		assertEquals(65538, runner.spellRows[3][5]);
		assertEquals("a flag key carries no value", 1, runner.spellRows[3][6]);
		assertEquals(0x1234, runner.spellRows[3][9]);
		assertEquals("item values keep their sign", -2, runner.spellRows[3][2]);
		assertEquals(1, runner.tileRows[1][4]);
		assertEquals(42, runner.tileRows[1][13]);
		// 0xFE reads as 254 here but as -2 in the spell row, so signedness depends on the table.
		assertEquals("tile values are unsigned", 254, runner.tileRows[1][3]);
		assertEquals(500, runner.itemRows[4][7]);
		assertEquals(-1, runner.itemRows[4][3]);
		assertEquals(120, runner.monsterRows[2][6]);
		assertEquals(200, runner.monsterRows[2][13]);
		assertArrayEquals(new int[] { 5, 6, -1 }, new int[] { runner.routeRows[2][0], runner.routeRows[2][1], runner.routeRows[2][2] });
		assertArrayEquals(new int[] { 1, -1 }, new int[] { runner.routeTargets[2][0], runner.routeTargets[2][1] });
		assertEquals(256, runner.groupRows[3][2]);
		assertEquals(240, runner.groupRows[3][4]);
		// Kind 7 is read through getTableRow, and its pair list ends with -1.
		int[] pairs = runner.getTableRow(7, 0);
		assertArrayEquals(new int[] { 1, 2, 3, 4, -1 }, new int[] { pairs[0], pairs[1], pairs[2], pairs[3], pairs[4] });
		assertEquals(3000, runner.areaRows[1][6]);
		assertEquals(250, runner.areaRows[1][14]);
		assertEquals(-10, runner.areaRows[1][3]);
		assertEquals(0xF258, runner.textRows[0][1]);
		assertArrayEquals(new int[] { 1, 0x81, 1, 2 }, runner.randomRows[1]);
		assertEquals(0, runner.findKindByName("Mace"));
		assertSame(runner.tileRows[1], runner.findRowByName("Tonic"));

		// Each tick runs one step: label 1 sets the flag, then 12345 (0x3039), then calls label 3,
		// which sets 7 and returns to label 1.
		runner.tick(40);
		assertTrue("label 1 runs first", IsoMap.flag);
		runner.tick(40);
		assertEquals(12345, IsoMap.pendingValue);
		runner.tick(40);
		runner.tick(40);
		assertEquals("label 3 runs its own code", 7, IsoMap.pendingValue);
		runner.tick(40);
		runner.tick(40);
		assertFalse("back in label 1 after label 3 returns", IsoMap.soundOn);
		// Pushing a frame for label 7 makes the next tick run that label, which clears the flag.
		ScriptRunner.pushCallFrame(7);
		runner.tick(40);
		assertFalse(IsoMap.flag);
	}

	@Test
	public void theDropTableHandsOutItsStockThenNothing() throws Exception
	{
		// Picks return 0x81 twice, then 0x42 once, then 0 once the stock runs out.
		new Script().block(10, 0, 1, 1, 0x81, 2, 1, 3, 2).block(10, 0, 2, 1, 0x42, 2, 1, 3, 1).label(1).op(0x02).save("drops.scr");
		ScriptRunner runner = new ScriptRunner(game);
		runner.runScript("/drops.scr");
		assertEquals(0x81, runner.pickRandomOutcome());
		assertEquals(0x81, runner.pickRandomOutcome());
		assertEquals(0x42, runner.pickRandomOutcome());
		assertEquals(0, runner.pickRandomOutcome());
	}

	@Test
	public void aShortFirstScriptRunsALabelAbove127AndAMapThatFailsToLoadStillGivesItsTitle() throws Exception
	{
		// /none.map fails to load, yet the name after it still becomes the title; label 200 checks
		// that label numbers above 127 run.
		new Script().label(1).op(0x08).name("/none.map").name("Nowhere").op(0x17, 200, 0x02)
				.label(200).op(0x40, 0x00, 0x00, 0x2A, 0x02).save("badmap.scr");
		ScriptRunner runner = new ScriptRunner(game);
		runner.runScript("/badmap.scr");
		runner.tick(40);
		assertEquals("the title is read past the failed map", "Nowhere", game.getTitle());
		// Two more ticks reach label 200's code.
		runner.tick(40);
		runner.tick(40);
		assertEquals("label 200 runs its own code", 42, IsoMap.pendingValue);
	}
}
