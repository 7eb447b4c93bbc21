package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The game canvas: the loop, the map, the actors, the HUD, the script host and the menus. Keys are
 * queued by the event thread and handled by the loop, which also paints through serviceRepaints,
 * so the world is never painted while it changes.
 */
public final class IsoMap extends Canvas implements Runnable
{
	/** Key codes shared with MenuScreen, UnitLogic.handleEvent and ScriptRunner.setPendingSlot. */
	private static final int KEY_SKILL = 2, KEY_UP = 3, KEY_DOWN = 4, KEY_LEFT = 5, KEY_RIGHT = 6, KEY_FIRE = 7;
	/** MicroEmulator's soft keys (F1 and F2 on the keyboard). */
	private static final int SOFT_LEFT = -6, SOFT_RIGHT = -7;
	/** What a menu entry does when chosen; script entries hold their label instead. */
	private static final int ACTION_OPTIONS = -1, ACTION_EXIT = -2, ACTION_CONTINUE = -3, ACTION_COMMAND = -4, ACTION_EQUIP = -5, ACTION_USE = -6;
	private static final int BOX_CHAT = 1, BOX_DIALOG = 2, BOX_SPEECH = 3;
	/** Tile frames 8, 9 and 10 show an item of kind 0, 1 and 2 lying on a cell. */
	private static final int ITEM_FRAME = 8;
	private static final String SAVE_STORE = "save";

	public static IsoMap instance = null;
	public static Random random = null;
	public static Font smallFont = null, boldSmallFont = null, boldFont = null;
	public static int screenWidth = 0, screenHeight = 0;
	public static ScriptRunner mapData = null;
	/** The resource read last by readMapResource; FrameLoader and ScriptRunner parse it. */
	public static byte[] mapBytes = null;

	/** Slot i holds the actor whose size is i + 1; slot 0 is the player. */
	public static ActorData[] actors = new ActorData[25];
	/** Cells along y and along x; cell (x, y) is at index x * mapWidth + y. */
	public static int mapWidth = 0, mapHeight = 0;
	/** 0 free, 1 wall, 2 to 5 half cells. */
	public static byte[] mapFlags = null;
	/** A byte[] of tile frames per layer; layer 0 is the ground. */
	public static Vector layers = new Vector();
	public static int seedValue = 0;
	public static int[] defaultStats = null;

	public static boolean flag = false;
	public static boolean hudVisible = true;
	public static boolean soundOn = true, musicOn = true;
	public static int pendingValue = 0, resumeCode = 0;

	public boolean paused = false;

	private static String[] texts = new String[0];
	private static int popupPercent = -1;
	/** 0 is play; other states are script scenes. */
	private static byte state = 0;

	/** The camera: the screen point at the view's centre, following an actor or gliding. */
	private static int viewX = 0, viewY = 0, glideX = 0, glideY = 0, selected = 0;
	private static boolean following = true, gliding = false;

	private static String chatPrefix = null;
	private static String[] boxLines = null;
	private static String boxTitle = null;
	private static int boxKind = 0, boxLine = 0, speechX = 0, speechY = 0;
	private static ActorData speaker = null;
	private static String[] messageLines = null;
	private static int messageTime = 0, messageRow = 0;

	private static Player sound = null;
	private static boolean soundIsMusic = false;

	private MIDlet midlet;
	private String version;
	private volatile boolean running = false;
	private boolean loading = false;

	private MenuScreen menu;
	private boolean gameMenu = false;
	/** Pages under construction by the script, and whether the next entry opens a page. */
	private Vector menuPages = new Vector();
	private boolean newMenuLevel = false;
	/** MenuItem to Integer (a script label or an ACTION_ code), and MenuItem to its table row. */
	private Hashtable menuActions = new Hashtable();
	private Hashtable menuRows = new Hashtable();
	private MenuItem[] gamePages = null;

	private int[] keyQueue = new int[32];
	private int keyHead = 0, keyTail = 0;
	private int heldKey = 0;
	private boolean inputEnabled = true;

	private String levelName = null;
	/** The player's saved bytes, rebuilt into slot 0 by the next map; continuing reseeds random. */
	private byte[] carried = null;
	private boolean continuing = false;

	private String tilesName = null;
	private Node tileFrames = null;
	private boolean[] layerVisible = new boolean[0];
	private int[] layerShift = new int[0];
	private byte[] eventCells = null, itemCells = null, itemRowIds = null;
	private int[] tints = null;
	private Hashtable tintImages = new Hashtable();
	private String hudLabel = null;
	private int[] origin = new int[2], cellPoint = new int[2], cellScreen = new int[2];
	private int viewWidth = 0, viewHeight = 0;

	private Image lightMask = null, fadeImage = null;
	private int fadeColor = 0, fadeAlpha = 0, fadeTarget = 0, fadeStart = 0, fadeTime = 0, fadeImageColor = 0;

	public IsoMap(MIDlet midlet, String startScript, String menuFrames, String version)
	{
		instance = this;
		this.midlet = midlet;
		this.version = version;
		random = new Random();
		// MenuScreen reads smallFont when its class loads, so the fonts come first.
		smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		boldSmallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
		boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		setFullScreenMode(true);
		screenWidth = getWidth();
		screenHeight = getHeight();
		mapData = new ScriptRunner(this);
		// Shown at once, so that the loading popup draws while the menu's frames load.
		Display.getDisplay(midlet).setCurrent(this);
		loading = true;
		menu = new MenuScreen(menuFrames, this);
		loading = false;
		mapData.runScript(startScript);
	}

	public final void startThread()
	{
		running = true;
		new Thread(this).start();
	}

	public final void quit()
	{
		running = false;
		playEffect(null, 0, 0, 0);
		FrameLoader.clearImages();
	}

	public final boolean isInMenuState()
	{
		return menu.mode != 0;
	}

	public final void run()
	{
		long last = System.currentTimeMillis();
		while (running)
		{
			long now = System.currentTimeMillis();
			// A stall (loading, a pause) counts as one short frame, so nothing jumps.
			long elapsed = Math.min(now - last, 200);
			last = now;
			handleKeys();
			if (!paused && running)
				update(elapsed);
			repaint();
			serviceRepaints();
			try
			{
				Thread.sleep(Math.max(5, 40 - (System.currentTimeMillis() - now)));
			}
			catch (InterruptedException e)
			{
				return;
			}
		}
	}

	private final void update(long elapsed)
	{
		if (menu.mode != 0)
		{
			menu.update(elapsed);
			// The character menu freezes play; the script builds and runs the main menu.
			if (gameMenu)
				return;
		}
		mapData.tick(elapsed);
		if (mapFlags == null)
			return;
		if ((tileFrames == null) && (tilesName != null))
			tileFrames = FrameLoader.loadFrames(tilesName);
		// Switching sound or music off stops what plays.
		if ((sound != null) && !(soundIsMusic ? musicOn : soundOn))
			playEffect(null, 0, 0, 0);
		if (messageTime > 0)
			messageTime -= elapsed;
		updateFade(elapsed);
		updateCamera(elapsed);
		// The world waits while a text box waits for its key.
		if (boxKind != 0)
			return;
		boolean play = (state == 0) && inputEnabled;
		ActorData player = actors[0];
		if (play && (player != null) && (player.dead == 0) && (heldKey != 0))
			UnitLogic.handleEvent(player, heldKey, elapsed);
		for (int slot = 0; slot < actors.length; slot++)
			if (actors[slot] != null)
				UnitLogic.tick(actors[slot], elapsed, play);
		if (((player = actors[0]) != null) && (player.dead == 0))
		{
			byte code = UnitLogic.findItemCode(player, itemCells, itemRowIds);
			if (code > 0)
				pickUp(player, code);
		}
		EffectPool.update(elapsed);
	}

	// ---------------------------------------------------------------- resources and text

	public static final int readMapResource(String name)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try
		{
			InputStream in = IsoMap.class.getResourceAsStream(name);
			byte[] buffer = new byte[1024];
			int read;
			while ((read = in.read(buffer)) > 0)
				out.write(buffer, 0, read);
			in.close();
		}
		catch (Exception e)
		{
			System.err.println("cannot read " + name);
		}
		mapBytes = out.toByteArray();
		return mapBytes.length;
	}

	/**
	 * Draws the loading popup at once while the game loads on a shown canvas; at 100 it is drawn
	 * full and then gone.
	 */
	public static final void showPopup(int percent)
	{
		popupPercent = percent;
		if ((instance != null) && instance.loading && instance.isShown())
		{
			instance.repaint();
			instance.serviceRepaints();
		}
		if (percent >= 100)
			popupPercent = -1;
	}

	/**
	 * Reads a table of "id TAB text" lines in UTF-8; ids from count up are left out, and 0xffff
	 * keeps all.
	 */
	public static final void loadTextTable(String name, int count)
	{
		int length = readMapResource(name);
		String all;
		try
		{
			all = new String(mapBytes, 0, length, "UTF-8");
		}
		catch (Exception e)
		{
			all = new String(mapBytes, 0, length);
		}
		mapBytes = null;
		Vector ids = new Vector();
		Vector lines = new Vector();
		int top = 0;
		for (int start = 0, end; start < all.length(); start = end + 1)
		{
			if ((end = all.indexOf('\n', start)) < 0)
				end = all.length();
			String line = all.substring(start, end);
			int tab = line.indexOf('\t');
			if (tab <= 0)
				continue;
			int id = Integer.parseInt(line.substring(0, tab).trim());
			if (id >= count)
				continue;
			if (line.endsWith("\r"))
				line = line.substring(0, line.length() - 1);
			ids.addElement(new Integer(id));
			lines.addElement(line.substring(tab + 1));
			top = Math.max(top, id + 1);
		}
		String[] table = new String[top];
		for (int i = 0; i < ids.size(); i++)
			table[((Integer) ids.elementAt(i)).intValue()] = (String) lines.elementAt(i);
		texts = table;
	}

	/** An id the table does not hold reads as empty text. */
	public static final String text(int id)
	{
		if ((id < 0) || (id >= texts.length) || (texts[id] == null))
			return "";
		return texts[id];
	}

	public static final int findTextIndex(String value)
	{
		for (int i = 0; i < texts.length; i++)
			if ((texts[i] != null) && texts[i].equals(value))
				return i;
		return -1;
	}

	/** Breaks text at spaces and newlines into lines no wider than width. */
	private static final String[] wrap(String value, Font font, int width)
	{
		Vector lines = new Vector();
		StringBuffer line = new StringBuffer();
		int start = 0;
		while (start <= value.length())
		{
			int end = start;
			while ((end < value.length()) && (value.charAt(end) != ' ') && (value.charAt(end) != '\n'))
				end++;
			String word = value.substring(start, end);
			if ((line.length() > 0) && (font.stringWidth(line.toString() + " " + word) > width))
			{
				lines.addElement(line.toString());
				line.setLength(0);
			}
			if (line.length() > 0)
				line.append(' ');
			line.append(word);
			if ((end < value.length()) && (value.charAt(end) == '\n'))
			{
				lines.addElement(line.toString());
				line.setLength(0);
			}
			start = end + 1;
		}
		if (line.length() > 0)
			lines.addElement(line.toString());
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	// ---------------------------------------------------------------- keys

	public final void keyPressed(int keyCode)
	{
		// A key only wakes a paused game.
		if (paused)
		{
			paused = false;
			return;
		}
		queueKey(keyCode, true);
	}

	public final void keyReleased(int keyCode)
	{
		queueKey(keyCode, false);
	}

	private final synchronized void queueKey(int keyCode, boolean pressed)
	{
		if (((keyTail + 2) % keyQueue.length) == keyHead)
			return;
		keyQueue[keyTail] = keyCode;
		keyQueue[keyTail + 1] = pressed ? 1 : 0;
		keyTail = (keyTail + 2) % keyQueue.length;
	}

	private final void handleKeys()
	{
		while (true)
		{
			int keyCode, pressed;
			synchronized (this)
			{
				if (keyHead == keyTail)
					return;
				keyCode = keyQueue[keyHead];
				pressed = keyQueue[keyHead + 1];
				keyHead = (keyHead + 2) % keyQueue.length;
			}
			if (pressed == 1)
				handleKey(keyCode);
			else if (toCode(keyCode) == heldKey)
				heldKey = 0;
		}
	}

	/** The phone key as a shared key code, or 0. */
	private final int toCode(int keyCode)
	{
		if ((keyCode == SOFT_LEFT) || (keyCode == SOFT_RIGHT))
			return 0;
		if (keyCode == KEY_NUM0)
			return KEY_SKILL;
		int action;
		try
		{
			action = getGameAction(keyCode);
		}
		catch (IllegalArgumentException e)
		{
			return 0;
		}
		switch (action)
		{
		case UP:
			return KEY_UP;
		case DOWN:
			return KEY_DOWN;
		case LEFT:
			return KEY_LEFT;
		case RIGHT:
			return KEY_RIGHT;
		case FIRE:
			return KEY_FIRE;
		}
		return 0;
	}

	private final void handleKey(int keyCode)
	{
		int code = toCode(keyCode);
		if (MenuScreen.showOverlay)
		{
			// The exit question: the left soft key says yes, the right one no.
			if (keyCode == SOFT_LEFT)
			{
				quit();
				midlet.notifyDestroyed();
			}
			else if (keyCode == SOFT_RIGHT)
				MenuScreen.showOverlay = false;
			return;
		}
		if (menu.mode != 0)
		{
			if (keyCode == SOFT_LEFT)
			{
				if (!menu.goBack() && gameMenu)
				{
					menu.mode = 0;
					gameMenu = false;
				}
			}
			else if (code != 0)
				menu.keyPressed((char) code);
			return;
		}
		if (boxKind != 0)
		{
			// A key turns the text box's page, and closes it after the last one.
			if ((boxLine += boxPageLines()) >= boxLines.length)
				closeBox();
			return;
		}
		if (mapFlags == null)
			return;
		if ((state != 0) || !inputEnabled || mapData.stopped)
		{
			mapData.setPendingSlot(code);
			return;
		}
		ActorData player = actors[0];
		if ((player == null) || (player.dead != 0))
			return;
		if ((keyCode == SOFT_LEFT) || (keyCode == SOFT_RIGHT))
			openGameMenu();
		else if (keyCode == KEY_NUM1)
			UnitLogic.consumeQuickSlot(player, true);
		else if (keyCode == KEY_NUM3)
			UnitLogic.consumeQuickSlot(player, false);
		else if (code == KEY_SKILL)
			UnitLogic.handleEvent(player, KEY_SKILL, 0);
		else if (code == KEY_FIRE)
		{
			// An event cell under the player runs its label; otherwise the player strikes or casts.
			int label = UnitLogic.useOrStrike(player, eventCells);
			if (label >= 0)
				ScriptRunner.pushCallFrame(label);
		}
		else if (code != 0)
			heldKey = code;
	}

	// ---------------------------------------------------------------- menus

	/** 0x2c: the entry that the next showMenu adds opens a new page. */
	public final void startMenuLevel()
	{
		newMenuLevel = true;
	}

	/** 0x2d: drops the pages built so far. */
	public final void clearMenu()
	{
		menuPages.removeAllElements();
		menuActions.clear();
		newMenuLevel = false;
	}

	/**
	 * 0x2f: adds the entry of a text row and shows the menu. Field 1 is its label, field 2 its
	 * description (0 for none), field 3 what it does: 0 runs the script label values[valueIndex], 1
	 * opens Options, 2 asks to exit, 3 continues the saved game. After startMenuLevel the entry is
	 * a new page instead. selected 1 ticks the entry.
	 */
	public final void showMenu(int[] textRow, int[] values, int valueIndex, int selected)
	{
		MenuItem item = new MenuItem(mapData.resolveName(textRow[1]), (textRow[2] != 0) ? mapData.resolveName(textRow[2]) : null, selected == 1);
		if (newMenuLevel || menuPages.isEmpty())
		{
			menuPages.addElement(item);
			newMenuLevel = false;
		}
		else
		{
			MenuItem page = (MenuItem) menuPages.lastElement();
			item.parent = page;
			page.children.addElement(item);
			int action = values[valueIndex];
			if (textRow[3] == 1)
			{
				addOptions(item);
				action = ACTION_OPTIONS;
			}
			else if (textRow[3] == 2)
				action = ACTION_EXIT;
			else if (textRow[3] == 3)
			{
				action = ACTION_CONTINUE;
				item.enabled = readSave() != null;
			}
			menuActions.put(item, new Integer(action));
		}
		MenuItem[] pages = new MenuItem[menuPages.size()];
		menuPages.copyInto(pages);
		gameMenu = false;
		openMenu(pages, version);
	}

	/** 0x30: leaves the menu. */
	public final void closeMenus()
	{
		menu.mode = 0;
		gameMenu = false;
		MenuScreen.showOverlay = false;
	}

	/** Fills an Options entry with the linked sound and music pairs. */
	private final void addOptions(MenuItem options)
	{
		for (int id = 149; id <= 152; id++)
		{
			MenuItem item = new MenuItem(text(id), null, (id == 149) ? soundOn : (id == 150) ? musicOn : (id == 151) ? !soundOn : !musicOn);
			item.parent = options;
			options.children.addElement(item);
		}
	}

	/** Shows pages through MenuScreen: base frame 15, then one page frame each from 16. */
	private final void openMenu(MenuItem[] pages, String title)
	{
		byte[] frames = new byte[pages.length + 1];
		for (int i = 0; i < frames.length; i++)
			frames[i] = (byte) (15 + i);
		Image background = Image.createImage(screenWidth, screenHeight);
		menu.init(frames, pages, title, background, background.getGraphics());
	}

	/** The character menu: weapons, skills, equipment, items, status and game pages. */
	private final void openGameMenu()
	{
		menuActions.clear();
		menuRows.clear();
		gamePages = new MenuItem[] { new MenuItem(ScriptRunner.getStringForCode(0), null, false), new MenuItem(ScriptRunner.getStringForCode(1), null, false), new MenuItem(text(36), null, false), new MenuItem(text(37), null, false), new MenuItem(ScriptRunner.getStringForCode(2), null, false), new MenuItem(ScriptRunner.getStringForCode(3), null, false) };
		MenuItem options = addEntry(gamePages[5], text(27), null, ACTION_OPTIONS, null);
		addOptions(options);
		addEntry(gamePages[5], ScriptRunner.getStringForCode(4), null, ACTION_EXIT, null);
		fillGameMenu();
		openMenu(gamePages, null);
		gameMenu = true;
	}

	private final MenuItem addEntry(MenuItem page, String label, String description, int action, int[] row)
	{
		MenuItem item = new MenuItem(label, description, false);
		item.parent = page;
		page.children.addElement(item);
		menuActions.put(item, new Integer(action));
		if (row != null)
			menuRows.put(item, row);
		return item;
	}

	/** Lists what the player carries, with UnitLogic's marks, and its values as hints. */
	private final void fillGameMenu()
	{
		ActorData player = actors[0];
		for (int page = 0; page < 4; page++)
			gamePages[page].children.removeAllElements();
		for (int i = 0; (i < player.itemList.length) && (player.itemList[i] != 0); i++)
		{
			int kind = (player.itemList[i] >> 8) & 0xff;
			int[] row = mapData.getTypedRow(kind, player.itemList[i] & 0xff);
			String name = mapData.resolveName(row[1]);
			MenuItem item;
			if (kind == 0)
			{
				item = addEntry(gamePages[0], ((row[2] == 4) ? text(400) : text(305)) + name, describe(row[7]), ACTION_COMMAND, row);
				item.selected = UnitLogic.isMatchingItem(player, row[0], false);
			}
			else if (kind == 1)
			{
				item = addEntry(gamePages[2], name, describe(row[9]), ACTION_EQUIP, row);
				item.selected = UnitLogic.hasEquipped(player, row[0]);
			}
			else
				item = addEntry(gamePages[3], name, describe(row[13]), ACTION_USE, row);
			item.enabled = UnitLogic.canUseItem(player, kind, row);
		}
		// The class's skills are its template's target list, ended by -1.
		for (int i = 0; (player.hitBox != null) && (i < player.hitBox.length) && (player.hitBox[i] > 0); i++)
		{
			int[] row = mapData.areaRows[player.hitBox[i]];
			MenuItem item = addEntry(gamePages[1], text(304) + mapData.resolveName(row[1]), null, ACTION_COMMAND, row);
			item.selected = UnitLogic.matchesItem(player, row, true);
		}
		gamePages[4].hints = new String[] { text(41), String.valueOf(player.state), text(42), String.valueOf(player.experience), ScriptRunner.getStringForCode(5), player.hp + "/" + player.maxHp, ScriptRunner.getStringForCode(6), player.mana + "/" + player.maxMana, text(415), String.valueOf(player.strength), text(416), String.valueOf(player.spirit), text(417), String.valueOf(player.agility), text(418), String.valueOf(player.defence), text(419), String.valueOf(player.vitality), text(420), String.valueOf(player.luck) };
	}

	private static final String describe(int name)
	{
		return (name != 0) ? mapData.resolveName(name) : null;
	}

	public final void onItemSelected(MenuItem item)
	{
		if (item.label.equals(text(149)) || item.label.equals(text(151)))
			soundOn = item.label.equals(text(149));
		else if (item.label.equals(text(150)) || item.label.equals(text(152)))
			musicOn = item.label.equals(text(150));
		Integer action = (Integer) menuActions.get(item);
		if (action == null)
			return;
		int[] row = (int[]) menuRows.get(item);
		switch (action.intValue())
		{
		case ACTION_OPTIONS:
			return;
		case ACTION_EXIT:
			MenuScreen.showOverlay = true;
			return;
		case ACTION_CONTINUE:
			continueGame();
			return;
		case ACTION_COMMAND:
			UnitLogic.parseSpecialCommand(actors[0], item.label);
			break;
		case ACTION_EQUIP:
			UnitLogic.setEquippedItem(actors[0], row);
			break;
		case ACTION_USE:
			UnitLogic.applyItemUse(actors[0], row);
			break;
		default:
			ScriptRunner.pushCallFrame(action.intValue());
			return;
		}
		fillGameMenu();
	}

	// ---------------------------------------------------------------- levels, maps and actors

	/** 0x1d: leaves the menu and the old level, and runs the named level script. */
	public final void loadLevel(String name)
	{
		closeMenus();
		loading = true;
		showPopup(0);
		ActorData player = actors[0];
		if ((player != null) && (player.dead == 0))
			carried = playerBytes(player);
		EffectPool.releaseAll();
		for (int slot = 0; slot < actors.length; slot++)
			actors[slot] = null;
		mapFlags = null;
		layers.removeAllElements();
		mapWidth = mapHeight = 0;
		tilesName = null;
		tileFrames = null;
		eventCells = itemCells = itemRowIds = null;
		tints = null;
		hudLabel = null;
		hudVisible = true;
		state = 0;
		inputEnabled = true;
		heldKey = 0;
		selected = 0;
		following = true;
		gliding = false;
		boxKind = 0;
		messageTime = 0;
		lightMask = null;
		fadeAlpha = fadeTime = 0;
		viewWidth = viewHeight = 0;
		if (carried == null)
		{
			// A new game: its seed is kept with the player from now on.
			seedValue = (int) (System.currentTimeMillis() & 0x7fff);
			random = new Random(seedValue);
		}
		levelName = name;
		mapData.runScript(name);
		loading = false;
		showPopup(100);
	}

	/**
	 * 0x08: reads a map: width and height in cells, the tiles' frames file, the layers (each a
	 * visible byte and a frame per cell), the flags, the event cells (x, y, label), the items
	 * lying on cells (x, y, drop id) and the spawns (stats row, world x and y as shorts, frames
	 * file), the first of which is the player.
	 */
	public final void loadMapData(String name)
	{
		loading = true;
		showPopup(0);
		readMapResource(name);
		byte[] data = mapBytes;
		mapBytes = null;
		int pos = 0;
		mapWidth = data[pos++] & 0xff;
		mapHeight = data[pos++] & 0xff;
		int cells = mapWidth * mapHeight;
		int length = data[pos++] & 0xff;
		tilesName = new String(data, pos, length);
		pos += length;
		int count = data[pos++];
		layers.removeAllElements();
		layerVisible = new boolean[count];
		layerShift = new int[count * 2];
		for (int layer = 0; layer < count; layer++)
		{
			layerVisible[layer] = data[pos++] == 1;
			byte[] tiles = new byte[cells];
			System.arraycopy(data, pos, tiles, 0, cells);
			layers.addElement(tiles);
			pos += cells;
		}
		mapFlags = new byte[cells];
		System.arraycopy(data, pos, mapFlags, 0, cells);
		pos += cells;
		eventCells = new byte[cells];
		itemCells = new byte[cells];
		itemRowIds = new byte[cells];
		tints = new int[cells];
		for (int cell = 0; cell < cells; cell++)
			eventCells[cell] = -1;
		for (count = data[pos++]; count > 0; count--, pos += 3)
			eventCells[(data[pos] & 0xff) * mapWidth + (data[pos + 1] & 0xff)] = data[pos + 2];
		for (count = data[pos++]; count > 0; count--, pos += 3)
			dropItem(data[pos + 2] & 0xff, false, data[pos] & 0xff, data[pos + 1] & 0xff);
		tileFrames = FrameLoader.loadFrames(tilesName);
		for (count = data[pos++]; count > 0; count--)
		{
			int[] stats = mapData.actorRows[data[pos++] & 0xff];
			int x = ((data[pos] & 0xff) << 8) | (data[pos + 1] & 0xff);
			int y = ((data[pos + 2] & 0xff) << 8) | (data[pos + 3] & 0xff);
			length = data[pos + 4] & 0xff;
			String frames = new String(data, pos + 5, length);
			pos += 5 + length;
			ActorData actor = spawnFromFile(frames, x, y, stats);
			if (actor.size == 1)
				makePlayer(actor, stats);
		}
		ActorData player = actors[0];
		if (player != null)
		{
			updateCamera(0);
			saveGame(playerBytes(player));
		}
		loading = false;
		showPopup(100);
	}

	/**
	 * The player is made from its stats row, whose field 12 names its class template, or rebuilt
	 * from the bytes carried over from the last level or the save.
	 */
	private final void makePlayer(ActorData actor, int[] stats)
	{
		defaultStats = stats;
		if (carried != null)
		{
			ActorData rebuilt = UnitLogic.readFromBytes(carried, 0);
			UnitLogic.setPosition(rebuilt, actor.position[0], actor.position[1]);
			rebuilt.dropTable = stats;
			actors[0] = actor = rebuilt;
			carried = null;
			if (continuing)
				random = new Random(seedValue);
			continuing = false;
		}
		else
			UnitLogic.loadTemplate(actor, (byte) stats[12], false);
		UnitLogic.resetState(actor);
	}

	public final ActorData spawnFromFile(String frames, int x, int y, int[] stats)
	{
		for (int slot = 0; slot < actors.length; slot++)
			if (actors[slot] == null)
			{
				ActorData actor = UnitLogic.createFromName(frames, (byte) (slot + 1));
				actors[slot] = actor;
				UnitLogic.setPosition(actor, x, y);
				UnitLogic.applyStats(actor, stats);
				UnitLogic.resetState(actor);
				return actor;
			}
		return null;
	}

	public static final void removeActor(int slot)
	{
		actors[slot] = null;
	}

	/** World to screen: the projection UnitLogic.updateScreenPos uses. */
	public static final void toIso(int[] world, int[] screen)
	{
		screen[0] = world[0] - world[1] >> 3;
		screen[1] = world[0] + world[1] >> 4;
	}

	/** Screen to world, the exact inverse of toIso. */
	public static final void fromIso(int[] world, int[] screen)
	{
		world[0] = (screen[1] << 3) + (screen[0] << 2);
		world[1] = (screen[1] << 3) - (screen[0] << 2);
	}

	/**
	 * Puts an item on a cell, picked up by walking on it. The id packs the kind in its top two
	 * bits and the row in the low six; flag set equips the item when it is picked up.
	 */
	public final void dropItem(int id, boolean flag, int cellX, int cellY)
	{
		itemCells[cellX * mapWidth + cellY] = (byte) ((id >> 6) + (flag ? 5 : 1));
		itemRowIds[cellX * mapWidth + cellY] = (byte) (id & 0x3f);
	}

	private final void pickUp(ActorData player, byte code)
	{
		int kind = (code - 1) % 4;
		int[] row = mapData.getTypedRow(kind, player.skillC);
		UnitLogic.addInventoryItem(player, kind, row, code > 4);
		byte[][] cells = { player.cell, player.midCell, player.farCell };
		for (int i = 0; i < cells.length; i++)
		{
			int cell = cells[i][0] * mapWidth + cells[i][1];
			if ((itemCells[cell] == code) && (itemRowIds[cell] == player.skillC))
			{
				itemCells[cell] = 0;
				break;
			}
		}
		showMessage(ScriptRunner.getStringForCode(8) + " " + mapData.resolveName(row[1]), 3, 4, 1);
	}

	/** FrameLoader.clearPrefix removed images: the tiles are loaded again by the loop. */
	public static final void flushMapCache()
	{
		if (instance != null)
			instance.tileFrames = null;
	}

	/** 0x0a: packed holds the cell's x in bits 16-23, its y in bits 8-15 and the frame below. */
	public final void setTileAt(int layer, int packed)
	{
		int x = (packed >> 16) & 0xff;
		int y = (packed >> 8) & 0xff;
		((byte[]) layers.elementAt(layer))[x * mapWidth + y] = (byte) packed;
	}

	/** 0x31: shows or hides a layer, drawn shifted by dx and dy pixels. */
	public final void setLayerVisible(int layer, boolean visible, int dx, int dy)
	{
		layerVisible[layer] = visible;
		layerShift[layer * 2] = dx;
		layerShift[layer * 2 + 1] = dy;
	}

	// ---------------------------------------------------------------- saving

	private static final byte[] playerBytes(ActorData player)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try
		{
			UnitLogic.writeTo(player, out);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return out.toByteArray();
	}

	/** The save is one record: the level's name, then the player's bytes. */
	private final void saveGame(byte[] player)
	{
		try
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			DataOutputStream data = new DataOutputStream(out);
			data.writeUTF(levelName);
			data.write(player);
			byte[] record = out.toByteArray();
			RecordStore store = RecordStore.openRecordStore(SAVE_STORE, true);
			if (store.getNumRecords() == 0)
				store.addRecord(record, 0, record.length);
			else
				store.setRecord(1, record, 0, record.length);
			store.closeRecordStore();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/** The saved record, or null when there is none. */
	private static final byte[] readSave()
	{
		try
		{
			RecordStore store = RecordStore.openRecordStore(SAVE_STORE, false);
			byte[] record = (store.getNumRecords() > 0) ? store.getRecord(1) : null;
			store.closeRecordStore();
			return record;
		}
		catch (Exception e)
		{
			return null;
		}
	}

	private final void continueGame()
	{
		try
		{
			DataInputStream data = new DataInputStream(new ByteArrayInputStream(readSave()));
			String level = data.readUTF();
			carried = new byte[data.available()];
			data.readFully(carried);
			continuing = true;
			loadLevel(level);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	// ---------------------------------------------------------------- script host

	/** True while the script must wait: a text box awaiting a key, a camera glide or a fade. */
	public final boolean isBusy()
	{
		return (boxKind != 0) || gliding || (fadeTime > 0);
	}

	public static final void setState(byte value)
	{
		state = value;
		if ((value != 0) && (instance != null))
			instance.heldKey = 0;
	}

	public final void setInputEnabled(boolean enabled)
	{
		inputEnabled = enabled;
		if (!enabled)
			heldKey = 0;
	}

	public final void setHudLabel(String label)
	{
		hudLabel = label;
	}

	/** 0x04: the world is drawn in a centred width by height area; 0 keeps the full screen. */
	public final void setScreenSize(int width, int height)
	{
		viewWidth = width;
		viewHeight = height;
	}

	public static final void setChatPrefix(String prefix)
	{
		chatPrefix = prefix;
	}

	public final void setWrappedChat(String value)
	{
		boxLines = wrap((chatPrefix != null) ? chatPrefix + value : value, smallFont, screenWidth - 16);
		boxTitle = null;
	}

	public final void showChat()
	{
		boxKind = BOX_CHAT;
		boxLine = 0;
	}

	public static final void showDialog(String value)
	{
		boxLines = wrap(value, boldSmallFont, screenWidth - 36);
		boxTitle = null;
		boxKind = BOX_DIALOG;
		boxLine = 0;
	}

	/**
	 * 0x0f: a line said by the actor made from actorRow, in a box over it, or at screen point (x,
	 * y) when it is not on the map; icon is the status icon it shows meanwhile (setStatusIcon), and
	 * no text shows the icon alone.
	 */
	public final void showSpeech(String value, String name, byte icon, int x, int y, int[] actorRow)
	{
		speaker = null;
		for (int slot = 0; slot < actors.length; slot++)
			if ((actors[slot] != null) && (actors[slot].dropTable == actorRow))
				speaker = actors[slot];
		if (speaker != null)
			UnitLogic.setStatusIcon(speaker, icon);
		if (value == null)
			return;
		boxLines = wrap(value, smallFont, screenWidth - 24);
		boxTitle = name;
		speechX = x;
		speechY = y;
		boxKind = BOX_SPEECH;
		boxLine = 0;
	}

	private final void closeBox()
	{
		if ((boxKind == BOX_SPEECH) && (speaker != null))
			UnitLogic.setStatusIcon(speaker, (byte) 0);
		boxKind = 0;
		speaker = null;
	}

	private static final int boxPageLines()
	{
		return (boxKind == BOX_CHAT) ? 3 : 4;
	}

	/**
	 * A timed message: shown for seconds, from text row line down, wrapped to at most lines
	 * lines.
	 */
	public static final void showMessage(String value, int seconds, int line, int lines)
	{
		String[] wrapped = wrap(value, smallFont, screenWidth - 12);
		messageLines = new String[Math.min(lines, wrapped.length)];
		System.arraycopy(wrapped, 0, messageLines, 0, messageLines.length);
		messageTime = seconds * 1000;
		messageRow = line;
	}

	/** 0x12: fades the view to the colour (out 1) or back from it (out 0) over one second. */
	public final void fadeScreen(int out, int red, int green, int blue)
	{
		fadeColor = (red << 16) | (green << 8) | blue;
		fadeStart = fadeAlpha;
		fadeTarget = (out == 1) ? 255 : 0;
		fadeTime = 1000;
	}

	private final void updateFade(long elapsed)
	{
		if (fadeTime <= 0)
			return;
		fadeTime = (int) Math.max(0, fadeTime - elapsed);
		fadeAlpha = fadeTarget + ((fadeStart - fadeTarget) * fadeTime) / 1000;
	}

	/** 0x10 and the rest: a cell drawn in the colour; white clears it. */
	public final void setTint(int x, int y, int red, int green, int blue)
	{
		tints[x * mapWidth + y] = ((red & green & blue) == 255) ? 0 : 0xFF000000 | (red << 16) | (green << 8) | blue;
	}

	/**
	 * 0x16: darkens the view beyond radius pixels of the selected actor, level 0 to 255 the
	 * darkness; off lights it again.
	 */
	public final void setLightLevel(int radius, int level, boolean on)
	{
		lightMask = on ? shade(screenWidth * 2, screenHeight * 2, level << 24, radius, level) : null;
	}

	/** 0x19: the camera glides to the world point; the script waits until it arrives. */
	public final void moveCamera(int x, int y)
	{
		int[] screen = new int[2];
		toIso(new int[] { x, y }, screen);
		glideX = screen[0];
		glideY = screen[1];
		following = false;
		gliding = true;
	}

	/** 0x47: the camera is put on the world point at once. */
	public static final void setCamera(int x, int y)
	{
		int[] screen = new int[2];
		toIso(new int[] { x, y }, screen);
		viewX = glideX = screen[0];
		viewY = glideY = screen[1];
		following = false;
		gliding = false;
	}

	/** The camera glides back to the actor in slot, then follows it. */
	public final void selectActor(int slot)
	{
		selected = slot;
		following = true;
		gliding = true;
	}

	private final void updateCamera(long elapsed)
	{
		ActorData actor = actors[selected];
		if (following && (actor != null))
		{
			glideX = actor.screenPos[0] + (FrameLoader.getWidth(actor.frame, 1) >> 1);
			glideY = actor.screenPos[1] - (FrameLoader.getHeight(actor.frame, 1) >> 1);
		}
		int dx = glideX - viewX;
		int dy = glideY - viewY;
		int distance = Math.max(Math.abs(dx), Math.abs(dy));
		int step = (int) Math.max(1, elapsed * 3 / 20);
		if (!gliding || (distance <= step))
		{
			viewX = glideX;
			viewY = glideY;
			gliding = false;
		}
		else
		{
			viewX += dx * step / distance;
			viewY += dy * step / distance;
		}
	}

	/**
	 * 0x27: plays a resource through javax.microedition.media: music 1 obeys musicOn, else
	 * soundOn; loops 0 plays once, 255 forever; volume 0 to 100 (0 keeps the player's). A null name
	 * stops it.
	 */
	public static final void playEffect(String name, int music, int loops, int volume)
	{
		try
		{
			if (sound != null)
				sound.close();
			sound = null;
			if ((name == null) || !((music == 1) ? musicOn : soundOn))
				return;
			soundIsMusic = music == 1;
			sound = Manager.createPlayer(IsoMap.class.getResourceAsStream(name), "audio/x-wav");
			sound.realize();
			sound.setLoopCount((loops == 255) ? -1 : Math.max(1, loops));
			VolumeControl control = (VolumeControl) sound.getControl("VolumeControl");
			if ((control != null) && (volume > 0))
				control.setLevel(volume);
			sound.start();
		}
		catch (Throwable e)
		{
			// No sound device: the game goes on silent.
			System.err.println("no sound: " + e);
			sound = null;
		}
	}

	// ---------------------------------------------------------------- painting

	protected final void paint(Graphics g)
	{
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		// While loading only the popup shows.
		if (!loading && (menu.mode != 0))
			menu.paint(g);
		else if (!loading && (mapFlags != null))
		{
			paintWorld(g);
			paintHud(g);
			paintBoxes(g);
		}
		if (popupPercent >= 0)
			drawPopup(g);
	}

	private final void paintWorld(Graphics g)
	{
		origin[0] = (screenWidth >> 1) - viewX;
		origin[1] = (screenHeight >> 1) - viewY;
		byte[] ground = (byte[]) layers.elementAt(0);
		for (int x = 0; x < mapHeight; x++)
			for (int y = 0; y < mapWidth; y++)
			{
				int cell = x * mapWidth + y;
				if (layerVisible[0])
					drawTile(g, ground[cell], x, y, layerShift[0], layerShift[1]);
				if (tints[cell] != 0)
					drawTint(g, tints[cell], x, y);
			}
		// Back to front along the diagonals: the higher layers, the items, then the actors there.
		for (int diagonal = 0; diagonal < mapWidth + mapHeight - 1; diagonal++)
		{
			for (int x = Math.max(0, diagonal - mapWidth + 1); x <= Math.min(diagonal, mapHeight - 1); x++)
			{
				int y = diagonal - x;
				int cell = x * mapWidth + y;
				for (int layer = 1; layer < layers.size(); layer++)
					if (layerVisible[layer])
						drawTile(g, ((byte[]) layers.elementAt(layer))[cell], x, y, layerShift[layer * 2], layerShift[layer * 2 + 1]);
				if (itemCells[cell] != 0)
					drawTile(g, ITEM_FRAME + (itemCells[cell] - 1) % 4, x, y, 0, -4);
			}
			for (int slot = 0; slot < actors.length; slot++)
			{
				ActorData actor = actors[slot];
				if ((actor != null) && (actor.drawCell[0] + actor.drawCell[1] == diagonal) && (actor.drawCell[0] >= 0) && (actor.drawCell[1] >= 0))
					UnitLogic.render(actor, g, origin);
			}
		}
		EffectPool.draw(g, origin);
		if ((lightMask != null) && (actors[selected] != null))
		{
			ActorData actor = actors[selected];
			g.drawImage(lightMask, actor.screenPos[0] + origin[0] + (FrameLoader.getWidth(actor.frame, 1) >> 1), actor.screenPos[1] + origin[1] - (FrameLoader.getHeight(actor.frame, 1) >> 1), Graphics.HCENTER | Graphics.VCENTER);
		}
		if (fadeAlpha > 0)
		{
			if ((fadeImage == null) || (fadeImageColor != ((fadeAlpha << 24) | fadeColor)))
				fadeImage = shade(screenWidth, screenHeight, fadeImageColor = (fadeAlpha << 24) | fadeColor, 0, 0);
			g.drawImage(fadeImage, 0, 0, 0);
		}
		// Outside the view area set by 0x04 the screen stays black.
		g.setColor(0);
		if ((viewWidth > 0) && (viewWidth < screenWidth))
		{
			g.fillRect(0, 0, (screenWidth - viewWidth) >> 1, screenHeight);
			g.fillRect(((screenWidth - viewWidth) >> 1) + viewWidth, 0, screenWidth, screenHeight);
		}
		if ((viewHeight > 0) && (viewHeight < screenHeight))
		{
			g.fillRect(0, 0, screenWidth, (screenHeight - viewHeight) >> 1);
			g.fillRect(0, ((screenHeight - viewHeight) >> 1) + viewHeight, screenWidth, screenHeight);
		}
	}

	/**
	 * A see-through image in color, clear within radius of its centre and half as dark out to
	 * twice that (drawRGB overwrites pixels on this host, so overlays are images).
	 */
	private static final Image shade(int width, int height, int color, int radius, int level)
	{
		int[] pixels = new int[width * height];
		for (int y = 0; y < height; y++)
			for (int x = 0; x < width; x++)
			{
				int distance = (x - (width >> 1)) * (x - (width >> 1)) + (y - (height >> 1)) * (y - (height >> 1));
				pixels[y * width + x] = (distance < radius * radius) ? 0 : (distance < 4 * radius * radius) ? ((level >> 1) << 24) | (color & 0xFFFFFF) : color;
			}
		return Image.createRGBImage(pixels, width, height, true);
	}

	/** The screen point of cell (x, y)'s top corner, the camera included. */
	private final int[] cellCorner(int x, int y)
	{
		cellPoint[0] = x << 7;
		cellPoint[1] = y << 7;
		toIso(cellPoint, cellScreen);
		cellScreen[0] += origin[0];
		cellScreen[1] += origin[1];
		return cellScreen;
	}

	/** A tile frame stands on its cell: centred on the cell, its bottom on the cell's bottom corner. */
	private final void drawTile(Graphics g, int frame, int x, int y, int dx, int dy)
	{
		if ((frame == 0) || (tileFrames == null))
			return;
		int screenX = cellCorner(x, y)[0] + dx;
		int screenY = cellScreen[1] + 16 + dy;
		int width = FrameLoader.getWidth(tileFrames, frame);
		int height = FrameLoader.getHeight(tileFrames, frame);
		if ((width == 0) || (screenX + (width >> 1) < 0) || (screenX - (width >> 1) > screenWidth) || (screenY < 0) || (screenY - height > screenHeight))
			return;
		FrameLoader.drawFrame(g, tileFrames, frame, screenX - (width >> 1), screenY - height);
	}

	private final void drawTint(Graphics g, int color, int x, int y)
	{
		Image image = (Image) tintImages.get(new Integer(color));
		if (image == null)
		{
			// A half-transparent diamond the size of a cell.
			int[] pixels = new int[32 * 16];
			for (int row = 0; row < 16; row++)
				for (int column = 0; column < 32; column++)
					if (Math.abs(column - 16) * 8 + Math.abs(row - 8) * 16 <= 128)
						pixels[row * 32 + column] = (color & 0xFFFFFF) | 0x90000000;
			image = Image.createRGBImage(pixels, 32, 16, true);
			tintImages.put(new Integer(color), image);
		}
		g.drawImage(image, cellCorner(x, y)[0] - 16, cellScreen[1], 0);
	}

	private final void paintHud(Graphics g)
	{
		ActorData player = actors[0];
		if (!hudVisible || (player == null))
			return;
		g.setFont(smallFont);
		int height = smallFont.getHeight();
		drawPool(g, ScriptRunner.getStringForCode(5), player.hp, player.maxHp, 0xD02020, 2);
		drawPool(g, ScriptRunner.getStringForCode(6), player.mana, player.maxMana, 0x2040D0, 4 + height);
		if (hudLabel != null)
		{
			g.setColor(0xFFFFFF);
			g.drawString(hudLabel, screenWidth - 2, 2, Graphics.TOP | Graphics.RIGHT);
		}
		if (player.jumpPower != 0)
			FrameLoader.drawFrame(g, player.frame, player.jumpPower, screenWidth - 2 - FrameLoader.getWidth(player.frame, player.jumpPower), screenHeight - 2 - FrameLoader.getHeight(player.frame, player.jumpPower));
		if (player.sightRange != -1)
			FrameLoader.drawFrame(g, player.frame, player.sightRange, screenWidth - 6 - 2 * FrameLoader.getWidth(player.frame, player.sightRange), screenHeight - 2 - FrameLoader.getHeight(player.frame, player.sightRange));
	}

	private final void drawPool(Graphics g, String label, int value, int maximum, int color, int y)
	{
		int height = smallFont.getHeight();
		int x = 4 + smallFont.stringWidth(label);
		g.setColor(0xFFFFFF);
		g.drawString(label, 2, y, 0);
		g.drawRect(x, y + 2, 61, height - 4);
		g.setColor(color);
		g.fillRect(x + 1, y + 3, (maximum > 0) ? (60 * Math.max(0, value)) / maximum : 0, height - 5);
	}

	private final void paintBoxes(Graphics g)
	{
		int height = smallFont.getHeight();
		if ((messageTime > 0) && (messageLines != null))
		{
			int top = messageRow * height;
			g.setColor(0x303030);
			g.fillRect(4, top, screenWidth - 8, messageLines.length * height + 4);
			g.setColor(0xFFFF80);
			g.setFont(smallFont);
			for (int i = 0; i < messageLines.length; i++)
				g.drawString(messageLines[i], screenWidth >> 1, top + 2 + i * height, Graphics.TOP | Graphics.HCENTER);
		}
		if (boxKind == 0)
			return;
		int lines = Math.min(boxPageLines(), boxLines.length - boxLine);
		int width = screenWidth - 8;
		int x = 4;
		int boxHeight = (lines + ((boxTitle != null) ? 1 : 0)) * height + 8;
		int y = screenHeight - boxHeight - 4;
		if (boxKind == BOX_DIALOG)
		{
			x = 14;
			width = screenWidth - 28;
			y = (screenHeight - boxHeight) >> 1;
		}
		else if (boxKind == BOX_SPEECH)
		{
			width = screenWidth - 16;
			x = 8;
			y = speechY;
			if (speaker != null)
			{
				// Over the speaker's head, kept on the screen.
				y = speaker.screenPos[1] + origin[1] - UnitLogic.getNameOffsetY(speaker) - boxHeight - 6;
				y = Math.max(2, Math.min(y, screenHeight - boxHeight - 2));
			}
			else
				x = Math.max(2, Math.min(speechX, screenWidth - width - 2));
		}
		g.setColor((boxKind == BOX_DIALOG) ? 0x202050 : 0x000000);
		g.fillRect(x, y, width, boxHeight);
		g.setColor(0xFFFFFF);
		g.drawRect(x, y, width, boxHeight);
		if ((boxKind == BOX_SPEECH) && (speaker != null))
		{
			int tip = speaker.screenPos[0] + origin[0] + (UnitLogic.getNameWidth(speaker) >> 1);
			g.fillTriangle(tip - 4, y + boxHeight, tip + 4, y + boxHeight, tip, y + boxHeight + 5);
		}
		int lineY = y + 4;
		if (boxTitle != null)
		{
			g.setFont(boldSmallFont);
			g.setColor(0xFFD040);
			g.drawString(boxTitle, x + 4, lineY, 0);
			lineY += height;
		}
		g.setFont((boxKind == BOX_DIALOG) ? boldSmallFont : smallFont);
		g.setColor(0xFFFFFF);
		for (int i = 0; i < lines; i++)
			g.drawString(boxLines[boxLine + i], (boxKind == BOX_DIALOG) ? screenWidth >> 1 : x + 4, lineY + i * height, (boxKind == BOX_DIALOG) ? Graphics.TOP | Graphics.HCENTER : 0);
		if (boxLine + lines < boxLines.length)
			g.fillTriangle(x + width - 10, y + boxHeight - 7, x + width - 4, y + boxHeight - 7, x + width - 7, y + boxHeight - 3);
	}

	private final void drawPopup(Graphics g)
	{
		int width = screenWidth - 40;
		int height = smallFont.getHeight() * 2 + 12;
		int y = (screenHeight - height) >> 1;
		g.setColor(0x202040);
		g.fillRect(20, y, width, height);
		g.setColor(0xFFFFFF);
		g.drawRect(20, y, width, height);
		g.setFont(smallFont);
		g.drawString(ScriptRunner.getStringForCode(7) + " " + popupPercent + "%", screenWidth >> 1, y + 4, Graphics.TOP | Graphics.HCENTER);
		g.drawRect(26, y + height - smallFont.getHeight() - 4, width - 12, smallFont.getHeight() - 2);
		g.fillRect(26, y + height - smallFont.getHeight() - 4, ((width - 12) * popupPercent) / 100, smallFont.getHeight() - 2);
	}
}
