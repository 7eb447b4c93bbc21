/*
 * Carries a built-up player through a level door, a death and Continue, comparing a text snapshot
 * of level, experience, stats, weapon, worn items and items at each step. The snapshot is taken
 * before the door and must match after the door and again after Continue loads the save. Last, a
 * player whose item list has no free slot is written and read back.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.Random;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class SaveTest extends GameTest
{
	/** What a save must keep of the player. */
	static String snapshot(ActorData a)
	{
		StringBuffer items = new StringBuffer();
		// Entries stop at the first 0 and print in hex, so two snapshots match only when every
		// carried item matches.
		for (int i = 0; a.itemList[i] != 0; i++)
			items.append(Integer.toHexString(a.itemList[i])).append(' ');
		return "level " + a.state + ", experience " + a.experience + ", stats " + a.strength + " " + a.spirit + " " + a.agility + " " + a.defence + " " + a.speed + " " + a.vitality + " " + a.luck + " " + a.sight + " " + a.reach + ", weapon " + a.weapon + ", worn " + a.equipment[0] + " " + a.equipment[1] + ", items " + items;
	}

	/**
	 * Ready only when the level name matches, slot 0 holds a player and loading has finished, so a
	 * snapshot is never taken mid-load.
	 */
	static void waitForLevel(final String name) throws Exception
	{
		waitFor(name, new Callable<Boolean>()
		{
			public Boolean call() throws Exception
			{
				return name.equals(get(game, "levelName")) && (IsoMap.actors[0] != null) && !((Boolean) get(game, "loading")).booleanValue();
			}
		});
	}

	@Test
	public void theNextLevelKeepsThePlayerAndContinueBringsBackTheSave() throws Exception
	{
		startNewGame();
		playThroughScene();
		ActorData player = IsoMap.actors[0];
		ScriptRunner tables = IsoMap.mapData;
		freeze();
		UnitLogic.levelUpTo(player, 3);
		player.experience = 222;
		UnitLogic.addInventoryItem(player, 0, tables.getTypedRow(0, 3), false);
		UnitLogic.addInventoryItem(player, 1, tables.getTypedRow(1, 4), false);
		UnitLogic.parseSpecialCommand(player, IsoMap.text(400) + "Oak staff");
		UnitLogic.setEquippedItem(player, tables.getTypedRow(1, 4));
		String before = snapshot(player);
		// Cell (10, 10) in the cell() layout, where fire takes the door to /level2.scr.
		UnitLogic.setPosition(player, 10 * 128 + 32, 10 * 128 + 96);
		game.paused = false;
		fire();
		waitForLevel("/level2.scr");
		// A different object in slot 0 with an equal snapshot shows the state was copied across
		// the level change.
		assertNotSame(player, IsoMap.actors[0]);
		assertEquals("the door's level keeps the player", before, snapshot(IsoMap.actors[0]));
		assertTrue("the player has Luck to keep", player.luck != 0);
		game.showSpeech(null, null, (byte) 0, 0, 0, IsoMap.defaultStats);
		assertSame("a line for the player's row is said over the carried player", IsoMap.actors[0], get(game, "speaker"));
		int seed = IsoMap.seedValue;

		// Dying leads back to the main menu, where Continue now loads the save.
		freeze();
		player = IsoMap.actors[0];
		player.barrier = 0;
		player.critChance = 0;
		player.aggro = 0;
		player.hp = 1;
		// Fixed seed 7 and the player's zeroed chances, with hp 1, make the brute's hit kill.
		IsoMap.random = new Random(7);
		UnitLogic.attackTarget(IsoMap.actors[1], player, false);
		assertEquals(1, player.dead);
		game.paused = false;
		waitFor("the death text", new Callable<Boolean>()
		{
			public Boolean call()
			{
				return game.isBusy();
			}
		});
		fire();
		waitFor("the main menu", new Callable<Boolean>()
		{
			public Boolean call() throws Exception
			{
				return game.isInMenuState() && scriptDone();
			}
		});
		// Zeroing seedValue before Continue shows the loaded save restores it; DOWN then fire
		// chooses Continue.
		IsoMap.seedValue = 0;
		press(Canvas.DOWN);
		fire();
		waitForLevel("/level2.scr");
		assertEquals(before, snapshot(IsoMap.actors[0]));
		assertEquals("the game's seed comes back", seed, IsoMap.seedValue);

		freeze();
		player = IsoMap.actors[0];
		// Filling every slot leaves no 0 terminator, so the round trip must keep the last entry
		// too.
		for (int i = 0; i < player.itemList.length; i++)
			player.itemList[i] = 0x201;
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		UnitLogic.writeTo(player, out);
		player = UnitLogic.readFromBytes(out.toByteArray(), 0);
		assertEquals("a full item list is saved whole", 0x201, player.itemList[player.itemList.length - 1]);
	}
}
