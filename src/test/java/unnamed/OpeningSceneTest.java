/*
 * Starts a new game and steps the opening scene to its end, latching a flag the first time each
 * effect is seen: a fade, a line spoken by actor slot 3, a glide, any nonzero tint and the
 * darkness mask. The loop presses fire while a box is open, or when the script has ended but play
 * has not begun. Otherwise it sleeps 10 ms, under a 30-second deadline.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class OpeningSceneTest extends GameTest
{
	@Test
	public void newGamePlaysTheOpeningSceneThenPlay() throws Exception
	{
		startNewGame();
		boolean faded = false, spoken = false, glided = false, tinted = false, dark = false, choice = false;
		long end = System.currentTimeMillis() + 30000;
		while (!inPlay() || !scriptDone())
		{
			assertTrue("the scene did not end", System.currentTimeMillis() < end);
			int box = ((Integer) get(null, "boxKind")).intValue();
			faded |= ((Integer) get(game, "fadeAlpha")).intValue() > 0;
			spoken |= (box == 3) && (get(null, "speaker") == IsoMap.actors[3]);
			glided |= ((Boolean) get(null, "gliding")).booleanValue();
			Image mask = (Image) get(game, "lightMask");
			if (mask != null)
			{
				// The opening scene's darkness: radius 70, level 210; 100 pixels out lies in the ring.
				int[] ring = new int[1];
				mask.getRGB(ring, 0, 1, (mask.getWidth() >> 1) + 100, mask.getHeight() >> 1, 1, 1);
				assertEquals("the ring is half as dark", 105, ring[0] >>> 24);
				dark = true;
			}
			for (int tint : (int[]) get(game, "tints"))
				tinted |= tint != 0;
			// A box kind of 0 with a finished script but no play yet is the key choice the scene
			// waits on, which is what sets choice.
			if (box != 0 || (scriptDone() && !inPlay()))
			{
				choice |= box == 0;
				assertFalse("the HUD is hidden during the scene", IsoMap.hudVisible);
				fire();
			}
			else
				Thread.sleep(10);
		}
		assertTrue(faded);
		assertTrue("the warlock speaks over its head", spoken);
		assertTrue(glided);
		assertTrue(tinted);
		assertTrue(dark);
		assertTrue("the scene waits for the key choice", choice);
		assertNull(get(game, "lightMask"));
		for (int slot = 1; slot <= 3; slot++)
			assertEquals("the enemies wake", 1, IsoMap.actors[slot].pathMode);
	}
}
