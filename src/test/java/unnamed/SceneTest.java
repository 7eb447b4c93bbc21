/*
 * Runs small hand-built scripts on the game's own ScriptRunner and watches IsoMap.pendingValue,
 * which each script sets at its checkpoints. The scripts cover a text-box wait, a two-leg actor
 * move and key-bound labels. Setup reuses a game already in play and resets pendingValue to 0
 * before every test.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

public class SceneTest extends GameTest
{
	@Before
	public void playTheFirstLevel() throws Exception
	{
		if (IsoMap.actors[0] == null)
		{
			startNewGame();
			playThroughScene();
		}
		IsoMap.pendingValue = 0;
	}

	/**
	 * A waitFor condition that holds once pendingValue equals value.
	 */
	static Callable<Boolean> pendingValue(final int value)
	{
		return new Callable<Boolean>()
		{
			public Boolean call()
			{
				return IsoMap.pendingValue == value;
			}
		};
	}

	/** Runs a test script on the game's own runner, ticked by the loop. */
	static void run(Script script) throws Exception
	{
		// Saved as scene.scr, which runScript then loads as /scene.scr.
		script.save("scene.scr");
		IsoMap.mapData.runScript("/scene.scr");
	}

	@Test
	public void aScriptWaitsForTheKeyThatClosesItsTextBox() throws Exception
	{
		run(new Script().label(1).op(0x03).text("Wait for me.").op(0x40, 0, 0, 1, 0x02));
		// 400 ms gives the loop time to reach the text box; pendingValue still 0 shows the step
		// after it has not run.
		Thread.sleep(400);
		assertTrue(game.isBusy());
		assertEquals("held behind the text box", 0, IsoMap.pendingValue);
		fire();
		waitFor("the next opcode", pendingValue(1));
		assertFalse(game.isBusy());
	}

	@Test
	public void theTwoLegMoveWalksOneAxisThenTheOtherAndGivesInputBack() throws Exception
	{
		final ActorData brute = IsoMap.actors[1];
		final int x = brute.position[0], y = brute.position[1];
		// The target is 128 units along x and 160 along y from the brute, each written as a high
		// and a low byte.
		run(new Script().label(1).op(0x4e, 1, 0xff, 0x34, 1, 0, (x + 128) >> 8, x + 128, (y + 160) >> 8, y + 160, 0x40, 0, 0, 2, 0x02));
		boolean firstLeg = false, inputTaken = false;
		long end = System.currentTimeMillis() + 15000;
		while (IsoMap.pendingValue != 2)
		{
			assertTrue("the move did not end", System.currentTimeMillis() < end);
			// Latches when x is unchanged and y is already at its target, showing y is walked
			// first.
			firstLeg |= (brute.position[0] == x) && (brute.position[1] == y + 160);
			inputTaken |= !((Boolean) get(game, "inputEnabled")).booleanValue();
			// Each sample has x at its start or y at its target, ruling out any diagonal step.
			assertTrue("one axis at a time", (brute.position[0] == x) || (brute.position[1] == y + 160));
			Thread.sleep(5);
		}
		assertTrue("the first leg ends on the target's y", firstLeg);
		assertTrue(inputTaken);
		assertArrayEquals(new int[] { x + 128, y + 160 }, brute.position);
		assertTrue("input is given back", ((Boolean) get(game, "inputEnabled")).booleanValue());
	}

	@Test
	public void aQueuedLabelRunsOnItsKeyAndAStoppedScriptOnAnyKey() throws Exception
	{
		run(new Script().label(1).op(0x3d, 0x0e, 4, 5, 0x02).label(5).op(0x40, 0, 0, 5, 0x3c, 0x40, 0, 0, 6, 0x0c, 0x02));
		waitFor("the scene", new Callable<Boolean>()
		{
			public Boolean call() throws Exception
			{
				return scriptDone();
			}
		});
		// LEFT has no queued label, so pendingValue stays 0. Fire runs label 5, which sets 5 and
		// stops. Any key then resumes the stopped script, which sets 6 and leaves resumeCode as
		// asserted.
		press(Canvas.LEFT);
		assertEquals("no label waits on that key", 0, IsoMap.pendingValue);
		fire();
		waitFor("the fire key's label", pendingValue(5));
		Thread.sleep(200);
		assertTrue(IsoMap.mapData.stopped);
		assertEquals(5, IsoMap.pendingValue);
		press(Canvas.LEFT);
		waitFor("the stopped script", pendingValue(6));
		assertEquals(0xEEEEEEEE, IsoMap.resumeCode);
	}
}
