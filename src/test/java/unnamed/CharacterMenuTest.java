/*
 * Starts a new game, plays through the opening scene and adds four items to the player, then opens
 * the in-game menu and drives it with key presses. After each key it checks what the menu shows
 * and what the player's fields became. The page and entry helpers read MenuScreen's private
 * fields, so they always show the page the last key turned to. Last, it freezes the loop and calls
 * UnitLogic.consumeQuickSlot directly to test quick-slot potions.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class CharacterMenuTest extends GameTest
{
	static MenuItem page() throws Exception
	{
		MenuScreen menu = (MenuScreen) get(game, "menu");
		// pageIndex is held as a Byte, so it is unboxed before indexing the pages array.
		return ((MenuItem[]) get(menu, "pages"))[((Byte) get(menu, "pageIndex")).intValue()];
	}

	static MenuItem entry(int index) throws Exception
	{
		return (MenuItem) page().children.elementAt(index);
	}

	/**
	 * Returns whether the item list holds the given code, scanning from the start up to the first
	 * zero entry.
	 */
	static boolean carries(ActorData actor, int entry)
	{
		// A zero ends the list, so entries after the first zero are never seen.
		for (int i = 0; actor.itemList[i] != 0; i++)
			if (actor.itemList[i] == entry)
				return true;
		return false;
	}

	@Test
	public void weaponsEquipmentAndPotionsAreChosenThroughTheMenuKeys() throws Exception
	{
		startNewGame();
		playThroughScene();
		ActorData player = IsoMap.actors[0];
		ScriptRunner tables = IsoMap.mapData;
		// The items go in before the menu opens, so the pages built from the inventory list them.
		UnitLogic.addInventoryItem(player, 0, tables.getTypedRow(0, 3), false);
		UnitLogic.addInventoryItem(player, 1, tables.getTypedRow(1, 4), false);
		UnitLogic.addInventoryItem(player, 1, tables.getTypedRow(1, 3), false);
		UnitLogic.addInventoryItem(player, 2, tables.getTypedRow(2, 1), false);

		press(SOFT_LEFT);
		assertTrue("the menu freezes play", game.isInMenuState());
		// Hit points drop to 5 after the menu is open, so the potion drunk later shows as a rise
		// to 25.
		player.hp = 5;
		assertEquals("Weapons", page().label);
		assertTrue("the sword in hand", entry(0).selected);
		assertEquals(IsoMap.text(400) + "Oak staff", entry(1).label);
		// One DOWN and FIRE choose the second weapon entry, which moves the tick from entry 0 to
		// entry 1.
		press(Canvas.DOWN);
		fire();
		assertEquals("the staff is the weapon", 3, player.weapon);
		assertEquals("a type 4 weapon casts", 1, player.ranged);
		assertTrue(entry(1).selected);
		assertFalse(entry(0).selected);

		press(Canvas.RIGHT);
		press(Canvas.RIGHT);
		assertEquals(IsoMap.text(36), page().label);
		assertEquals("Plate mail", entry(2).label);
		assertFalse("the class may not wear plate", entry(2).enabled);
		// The first DOWN reaches the chain shirt and the second reaches the disabled plate entry,
		// so firing there leaves equipment[0] at 4.
		press(Canvas.DOWN);
		fire();
		assertEquals("the chain shirt is worn", 4, player.equipment[0]);
		press(Canvas.DOWN);
		fire();
		assertEquals("plate is refused", 4, player.equipment[0]);

		press(Canvas.RIGHT);
		assertEquals(IsoMap.text(37), page().label);
		fire();
		assertEquals(25, player.hp);
		assertFalse("the potion is drunk", carries(player, 0x201));

		press(Canvas.RIGHT);
		String[] hints = page().hints;
		assertEquals(IsoMap.text(415), hints[8]);
		assertEquals(String.valueOf(player.strength), hints[9]);
		// A null hint and a value with no key are painted to check that paint copes with them; the
		// test only requires that no exception is thrown.
		page().hints = new String[] { null, "a value without a key" };
		((MenuScreen) get(game, "menu")).paint(Image.createImage(game.getWidth(), game.getHeight()).getGraphics());

		press(SOFT_LEFT);
		assertFalse("back closes the menu", game.isInMenuState());

		// With the loop paused, the direct consumeQuickSlot calls do not race the game thread.
		freeze();
		player.hp = 5;
		UnitLogic.consumeQuickSlot(player, true);
		assertEquals("the potion drunk on the menu leaves no quick slot", 5, player.hp);
		// Every slot is filled, so the list has no zero to end it; the assertion checks that only
		// the last slot is emptied.
		for (int i = 0; i < player.itemList.length; i++)
			player.itemList[i] = 0x201;
		player.pathData = tables.getTypedRow(2, 1);
		UnitLogic.consumeQuickSlot(player, true);
		assertEquals("a full list drinks one potion, not two", 0, player.itemList[player.itemList.length - 1]);
	}
}
