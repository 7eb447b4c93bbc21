/*
 * MIDlet entry point: startApp creates, shows and starts the IsoMap canvas only once; pauseApp
 * marks it paused unless it is in menu state, and destroyApp quits it.
 */
package blt;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.IsoMap;

public class Main extends MIDlet
{
	private IsoMap canvas;

	public Main()
	{
		canvas = null;
	}
	
	public final void startApp()
	{
		if (canvas == null)
		{
			canvas = new IsoMap(this, "/startup.scr", "/oh_menu.cml", getAppProperty("MIDlet-Version"));
			Display.getDisplay(this).setCurrent(canvas);
			canvas.startThread();
		}
	}

	public final void pauseApp() 
	{
		if (!canvas.isInMenuState())
			canvas.paused = true;
	}

	public final void destroyApp(boolean unconditional)
	{
		canvas.quit();
	}
}
