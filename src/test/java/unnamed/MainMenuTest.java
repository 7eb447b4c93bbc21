/*
 * Drives the main menu built by /startup.scr through key presses. Before each test the script is
 * rerun, and the test waits until the menu is rebuilt with its selection on the first entry. It
 * checks labels, wrapping, option toggles, the exit overlay and page turning in a menu assembled
 * with GameTest.Script. The helpers read MenuScreen's private fields by reflection, so each call
 * shows the menu's current state.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

public class MainMenuTest extends GameTest
{
	static MenuScreen menu() throws Exception
	{
		return (MenuScreen) get(game, "menu");
	}

	static MenuItem page() throws Exception
	{
		return ((MenuItem[]) get(menu(), "pages"))[((Byte) get(menu(), "pageIndex")).intValue()];
	}

	static int selectedIndex() throws Exception
	{
		return ((Byte) get(menu(), "selectedIndex")).intValue();
	}

	static MenuItem child(int index) throws Exception
	{
		return (MenuItem) page().children.elementAt(index);
	}

	/** Each test starts from a freshly built main menu, its selection on the first entry. */
	@Before
	public void showMainMenu() throws Exception
	{
		IsoMap.mapData.runScript("/startup.scr");
		waitFor("the main menu", new Callable<Boolean>()
		{
			public Boolean call() throws Exception
			{
				// Waiting for four entries, not just for the script to end, ensures the rebuilt
				// main menu is showing and not an earlier page.
				return scriptDone() && page().children.size() == 4;
			}
		});
	}

	@Test
	public void theMidletStartsOnTheMainMenuOfTheStartScript() throws Exception
	{
		assertTrue(game.isInMenuState());
		assertEquals("Main menu", page().label);
		String[] labels = { "New game", "Continue", "Options", "Exit" };
		for (int i = 0; i < labels.length; i++)
			assertEquals(labels[i], child(i).label);
		assertEquals("Start a new adventure", child(0).description);
		assertFalse("nothing saved yet", child(1).enabled);
		assertEquals(4, child(2).children.size());
	}

	@Test
	public void menuKeysWrapOpenOptionsGoBackAndAskBeforeExit() throws Exception
	{
		press(Canvas.UP);
		assertEquals("up from the top wraps to the bottom", 3, selectedIndex());
		press(Canvas.DOWN);
		assertEquals(0, selectedIndex());
		// Two DOWN presses from entry 0 reach Options, and FIRE opens its page.
		press(Canvas.DOWN);
		press(Canvas.DOWN);
		fire();
		assertEquals(IsoMap.text(27), page().label);
		// Entry 2 of the options page turns sound off; firing it ticks that entry and clears its
		// linked partner, entry 0, while entry 1 keeps its tick.
		press(Canvas.DOWN);
		press(Canvas.DOWN);
		fire();
		assertFalse(IsoMap.soundOn);
		assertTrue(IsoMap.musicOn);
		assertFalse("its linked partner is cleared", child(0).selected);
		assertTrue("the other pair is left alone", child(1).selected);
		assertTrue(child(2).selected);
		// Back on entry 0, firing turns sound on again and clears entry 2, the reverse of the step
		// before.
		press(Canvas.UP);
		press(Canvas.UP);
		fire();
		assertTrue(IsoMap.soundOn);
		assertFalse(child(2).selected);
		press(SOFT_LEFT);
		assertEquals("Main menu", page().label);
		// After going back, UP wraps to Exit, and SOFT_RIGHT answers no, so the menu stays open.
		press(Canvas.UP);
		fire();
		assertTrue(MenuScreen.showOverlay);
		press(SOFT_RIGHT);
		assertFalse(MenuScreen.showOverlay);
		assertTrue(game.isInMenuState());
	}

	@Test
	public void leftAndRightTurnThePagesOfAScriptMenu() throws Exception
	{
		// The built script defines a second page with one entry; the test waits until the menu
		// holds both pages before sending keys.
		new Script().block(9, 0, 0, 1, 0xF2, 0x58, 0x02, 0, 0).block(9, 0, 1, 1, 0xF2, 0x59, 0x02, 0, 0, 0x14, 2)
				.block(9, 0, 2, 1, 0xF0, 27, 0x02, 0, 0, 3, 1).label(1)
				.op(0x2d, 0x2c, 0x2f, 0, 0, 0, 0x2f, 1, 0, 0, 0x2c, 0x2f, 2, 0, 0, 0x2f, 1, 0, 1, 0x02).save("pages.scr");
		IsoMap.mapData.runScript("/pages.scr");
		waitFor("the second page", new Callable<Boolean>()
		{
			public Boolean call() throws Exception
			{
				return ((MenuItem[]) get(menu(), "pages")).length == 2 && ((MenuItem[]) get(menu(), "pages"))[1].children.size() == 1;
			}
		});
		press(Canvas.RIGHT);
		assertEquals(IsoMap.text(27), page().label);
		assertTrue("selected 1 ticks the entry", child(0).selected);
		// RIGHT from the last page wraps to the first, and LEFT from the first wraps to the last.
		press(Canvas.RIGHT);
		assertEquals("Main menu", page().label);
		press(Canvas.LEFT);
		assertEquals(IsoMap.text(27), page().label);
	}
}
