/*
 * From the main menu, UP wraps the selection to Exit and FIRE raises the overlay question.
 * SOFT_LEFT then answers yes, and the test reads the MIDlet's private destroyed flag and the
 * game's running flag by reflection.
 */
package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;

public class ExitTest extends GameTest
{
	@Test
	public void yesToTheExitQuestionEndsTheMidlet() throws Exception
	{
		press(Canvas.UP);
		fire();
		assertTrue(MenuScreen.showOverlay);
		press(SOFT_LEFT);
		Field destroyed = MIDlet.class.getDeclaredField("destroyed");
		destroyed.setAccessible(true);
		assertTrue(destroyed.getBoolean(get(game, "midlet")));
		assertFalse("the loop ends", ((Boolean) get(game, "running")).booleanValue());
	}
}
