package unnamed;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;

/**
 * Starts the MIDlet through blt.Main in a headless MicroEmulator, once per test class (each class
 * runs in its own JVM), and drives it through IsoMap's key handling.
 */
public abstract class GameTest
{
	static final int SOFT_LEFT = -6, SOFT_RIGHT = -7;
	static IsoMap game;

	@BeforeClass
	public static void startGame() throws Exception
	{
		System.setProperty("java.awt.headless", "true");
		org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "blt.Main" });
		waitFor("the main menu", new Callable<Boolean>()
		{
			public Boolean call() throws Exception
			{
				return (IsoMap.instance != null) && IsoMap.instance.isInMenuState() && scriptDone();
			}
		});
		game = IsoMap.instance;
	}

	static void waitFor(String what, Callable<Boolean> condition) throws Exception
	{
		long end = System.currentTimeMillis() + 15000;
		while (!condition.call())
		{
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	/** True when the script has returned from all its labels. */
	static boolean scriptDone() throws Exception
	{
		java.lang.reflect.Field depth = ScriptRunner.class.getDeclaredField("stackDepth");
		depth.setAccessible(true);
		return depth.getInt(IsoMap.mapData) == 0;
	}

	/** Presses and releases a phone key (a game action, a number key, or a key code below 0), then lets the loop run. */
	static void press(int key) throws Exception
	{
		int code = ((key < 0) || (key >= Canvas.KEY_NUM0)) ? key : game.getKeyCode(key);
		game.keyPressed(code);
		game.keyReleased(code);
		waitFor("the loop to take the key", new Callable<Boolean>()
		{
			public Boolean call() throws Exception
			{
				return get(game, "keyHead").equals(get(game, "keyTail"));
			}
		});
		Thread.sleep(100);
	}

	static void fire() throws Exception
	{
		press(Canvas.FIRE);
	}

	/** New game from a fresh main menu, waiting until the player stands on the first level. */
	static void startNewGame() throws Exception
	{
		IsoMap.mapData.runScript("/startup.scr");
		waitFor("the main menu", new Callable<Boolean>()
		{
			public Boolean call() throws Exception
			{
				return scriptDone();
			}
		});
		fire();
		waitFor("the first level", new Callable<Boolean>()
		{
			public Boolean call() throws Exception
			{
				return (IsoMap.actors[0] != null) && !((Boolean) get(game, "loading")).booleanValue();
			}
		});
	}

	/** Keys through the opening scene until its script is done and play is on. */
	static void playThroughScene() throws Exception
	{
		long end = System.currentTimeMillis() + 30000;
		while (!inPlay() || !scriptDone())
		{
			assertTrue("the scene did not end", System.currentTimeMillis() < end);
			// Keys answer a text box, and the scene's choice once its script waits for it.
			if ((((Integer) get(null, "boxKind")).intValue() != 0) || (scriptDone() && !inPlay()))
				fire();
			else
				Thread.sleep(50);
		}
	}

	static boolean inPlay() throws Exception
	{
		return (((Byte) get(null, "state")).byteValue() == 0) && IsoMap.hudVisible && ((Boolean) get(game, "inputEnabled")).booleanValue();
	}

	/** Stops the world, as Main.pauseApp does; the test then acts for the loop. */
	static void freeze() throws Exception
	{
		game.paused = true;
		Thread.sleep(120);
	}

	/** Reads a field the game keeps private (target null for IsoMap's statics). */
	static Object get(Object target, String name) throws Exception
	{
		Field field = ((target == null) ? IsoMap.class : target.getClass()).getDeclaredField(name);
		field.setAccessible(true);
		return field.get(target);
	}

	/** Writes a resource beside the test classes, where IsoMap.readMapResource finds it. */
	static void writeResource(String name, byte[] data) throws Exception
	{
		FileOutputStream out = new FileOutputStream(new File(new File(GameTest.class.getResource("/").toURI()), name));
		out.write(data);
		out.close();
	}

	/** Assembles a ScriptRunner resource: label table, data blocks, end byte, two spare bytes, code. */
	static final class Script
	{
		ByteArrayOutputStream blocks = new ByteArrayOutputStream();
		ByteArrayOutputStream code = new ByteArrayOutputStream();
		int[] labels = new int[256];
		int labelCount = 0;

		Script block(int kind, int... entries)
		{
			blocks.write(0x1e);
			blocks.write(kind);
			for (int b : entries)
				blocks.write(b);
			blocks.write(0x1f);
			return this;
		}

		Script label(int id)
		{
			labels[id] = code.size() + 1;
			labelCount++;
			return this;
		}

		Script op(int... bytes)
		{
			for (int b : bytes)
				code.write(b);
			return this;
		}

		/** A string with a one-byte length, as opcode 0x08 reads it. */
		Script name(String value)
		{
			code.write(value.length());
			code.write(value.getBytes(), 0, value.length());
			return this;
		}

		Script text(String value)
		{
			code.write(value.length() >> 8);
			code.write(value.length());
			code.write(value.getBytes(), 0, value.length());
			return this;
		}

		byte[] bytes()
		{
			int start = 1 + 3 * labelCount + blocks.size() + 3;
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(labelCount);
			for (int id = 0; id < labels.length; id++)
				if (labels[id] != 0)
				{
					out.write(id);
					out.write((start + labels[id] - 1) >> 8);
					out.write(start + labels[id] - 1);
				}
			byte[] data = blocks.toByteArray();
			out.write(data, 0, data.length);
			out.write(0xff);
			out.write(0);
			out.write(0);
			data = code.toByteArray();
			out.write(data, 0, data.length);
			return out.toByteArray();
		}

		void save(String name) throws Exception
		{
			writeResource(name, bytes());
		}
	}
}
