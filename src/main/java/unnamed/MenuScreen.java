/*
 * Draws and drives a paged menu of MenuItem trees. init stores one root per page and paints a
 * framed backdrop, and paint lists the current root's children. keyPressed moves the selection,
 * switches pages, descends into sub-items or toggles leaves, and reports choices to the canvas.
 * paint records which rows fit in firstVisible and lastVisible, and keyPressed reads them to set
 * scrollY. update times the sideways scrolling of an overflowing selected label.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen
{
	/**
	 * Read once at class load, so IsoMap.smallFont must already exist by then.
	 */
	private static byte lineHeight = (byte) IsoMap.smallFont.getHeight();
	private Node sprites;

	public String title;
	private MenuItem[] pages;
	private IsoMap canvas;

	private Image background;
	private byte[] spriteIds;
	private byte selectedIndex, lastVisible, firstVisible, pageIndex;
	/**
	 * scrollOffset counts the characters cut from the start of the selected label, and scrollDir
	 * is +1 or -1. scrollReset set to 1 means pause before the next step.
	 */
	private byte scrollOffset = 0;
	private byte scrollDir = 1;
	private byte scrollState = 0;
	private byte scrollReset = 0;

	public byte mode;
	private short scrollY, animTimer;
	public static boolean showOverlay = false;

	public MenuScreen(String scriptPath, IsoMap canvas)
	{
		sprites = null;
		title = null;
		pages = null;
		this.canvas = null;

		background = null;
		spriteIds = null;
		selectedIndex = lastVisible = firstVisible = pageIndex = 0;
		scrollOffset = 0;
		scrollDir = 1;
		scrollState = 0;
		scrollReset = 0;

		mode = 0;
		scrollY = animTimer = 0;

		this.canvas = canvas;
		sprites = FrameLoader.loadFrames(scriptPath);
	}

	public final void paint(Graphics g)
	{
		int w = 0;
		int h = 0;
		java.util.Vector items = pages[pageIndex].children;
		g.drawImage(background, 0, 0, 0);
		// spriteIds[0] is drawn on every page and spriteIds[pageIndex + 1] over it, so n pages use
		// n + 1 ids.
		if (spriteIds != null)
		{
			FrameLoader.drawFrame(g, sprites, spriteIds[0], (IsoMap.screenWidth >> 1) - (FrameLoader.getWidth(sprites, spriteIds[0]) >> 1), (IsoMap.screenHeight - IsoMap.smallFont.getHeight() - 4) - FrameLoader.getHeight(sprites, spriteIds[0]));
			FrameLoader.drawFrame(g, sprites, spriteIds[pageIndex + 1], (IsoMap.screenWidth >> 1) - (FrameLoader.getWidth(sprites, spriteIds[pageIndex + 1]) >> 1), (IsoMap.screenHeight - IsoMap.smallFont.getHeight() - 4) - FrameLoader.getHeight(sprites, spriteIds[pageIndex + 1]));
		}
		
		g.setFont(IsoMap.smallFont);
		g.setColor(0);
		g.drawString(pages[pageIndex].label, (IsoMap.screenWidth >> 1) - (IsoMap.smallFont.stringWidth(pages[pageIndex].label) >> 1), 12, 0);
		if (title != null)
			g.drawString(title, (IsoMap.screenWidth >> 1) - (IsoMap.smallFont.stringWidth(title) >> 1), (IsoMap.screenHeight - FrameLoader.getHeight(sprites, 5)) - (MenuScreen.lineHeight << 1), 0);

		int ctr, y;
		// Rows start two line heights below the page label and are shifted by scrollY. Rows pushed
		// above that start are skipped and set w, which later draws frame 54.
		for (ctr = 0, y = 12 + (MenuScreen.lineHeight << 1) + scrollY, firstVisible = -1; (items != null) && (ctr < items.size()); ++ctr)
		{
			MenuItem item = (MenuItem) items.elementAt(ctr);
			if (y >= 12 + (MenuScreen.lineHeight << 1))
			{
				if (firstVisible == -1)
					firstVisible = (byte) ctr;
				if (ctr == selectedIndex)
				{
					g.setColor(0xFAFDCE);
					g.fillRect(15, y, IsoMap.screenWidth - 30, MenuScreen.lineHeight);
					if (item.description != null)
					{
						g.setFont(IsoMap.smallFont);
						g.setColor(0);
						g.drawRect(20, (IsoMap.screenHeight - IsoMap.smallFont.getHeight() - 4 - FrameLoader.getHeight(sprites, 5)) - (MenuScreen.lineHeight << 1) - 6, IsoMap.screenWidth - 40, MenuScreen.lineHeight + 4);
						g.drawString(item.description, 23, (IsoMap.screenHeight - IsoMap.smallFont.getHeight() - 4 - FrameLoader.getHeight(sprites, 5)) - (MenuScreen.lineHeight << 1) - 3, 0);
					}
					g.setColor(item.enabled ? 0x9D7339 : 0xFF0000);
				}
				else
					g.setColor(item.enabled ? 0 : 0xFF0000);

				byte graphicsWidth = 0;
				if (item.selected)
				{
					FrameLoader.drawFrame(g, sprites, 14, 15, y);
					graphicsWidth = 15;
					g.setFont(IsoMap.boldSmallFont);
				}
				else
					g.setFont(IsoMap.smallFont);

				if (item.children.size() == 0)
				{
					String label = item.label;
					String str = label;
					boolean tooBig = false;
					// the selected label scrolls horizontally by scrollOffset characters
					if (ctr == selectedIndex)
						str = label = label.substring(scrollOffset);
					// Chops one character at a time and appends an ellipsis until the text fits
					// beside the 15-pixel indent, frame 14 if drawn, and frame 12's width.
					while (graphicsWidth + FrameLoader.getWidth(sprites, 12) + 15 > IsoMap.screenWidth - g.getFont().stringWidth(str))
					{
						tooBig = true;
						label = label.substring(0, label.length() - 1);
						str = new StringBuffer().append(label).append("...").toString();
					}
					// Keeps an overflowing selected label scrolling. Once the remainder fits while
					// moving forward, it reverses after a pause, and back at offset 0 it turns
					// forward again after a pause. Example: a label that fits after cutting 3
					// characters steps to offset 3, one step per 500 ms, waits 1 s, steps back to
					// 0, waits, and repeats.
					if (ctr == selectedIndex)
						if (tooBig)
						{
							if ((scrollDir == -1) && (scrollOffset == 0))
							{
								scrollDir = 1;
								scrollReset = 1;
							}
							setScrollMode(1);
						}
						else if ((scrollState == 1) && (scrollDir == 1))
						{
							scrollDir = -1;
							scrollReset = 1;
						}
					g.drawString(str, 15 + graphicsWidth, y, 0);
				}
				else
					g.drawString(new StringBuffer().append("<").append(item.label).append(">").toString(), 15 + graphicsWidth, y, 0);
			}
			else
				w = h = 1;
			// Stops before a row reaches the description box above the bottom frame; ctr at this
			// point becomes lastVisible.
			if ((y += MenuScreen.lineHeight) + (MenuScreen.lineHeight << 1) >= IsoMap.screenHeight - IsoMap.smallFont.getHeight() - 4 - FrameLoader.getHeight(sprites, 5) - (MenuScreen.lineHeight << 1))
			{
				w = h = 1;
				break;
			}
		}
		// hints holds pairs: a bold key at x 10 and a red value after it, and either may be null.
		// With a null key, the value starts at x 15.
		if ((pages != null) && (pageIndex < pages.length) && (pages[pageIndex] != null) && (pages[pageIndex].hints != null))
		{
			String[] hints = pages[pageIndex].hints;
			int hint;
			for (y = lineHeight * 3 + scrollY, hint = 0; hint < hints.length; hint += 2)
			{
				if (y >= 12 + (MenuScreen.lineHeight << 1))
				{
					if (hints[hint] != null)
					{
						g.setFont(IsoMap.boldSmallFont);
						g.setColor(0);
						g.drawString(hints[hint], 10, y, 0);
					}
					if (hints[hint + 1] != null)
					{
						g.setFont(IsoMap.smallFont);
						g.setColor(0xFF0000);
						g.drawString(hints[hint + 1], 15 + (hints[hint] != null ? IsoMap.boldSmallFont.stringWidth(hints[hint]) : 0), y, 0);
					}
				}
				else
					w = 1;
				// h, which draws frame 53, is set only when pairs remain after the one just drawn.
				if ((y += MenuScreen.lineHeight) + lineHeight >= (IsoMap.screenHeight - IsoMap.smallFont.getHeight() - 4) - FrameLoader.getHeight(sprites, 5))
				{
					if (hint < hints.length - 2)
						h = 1;
					break;
				}
			}
		}
		lastVisible = (byte) ctr;

		g.setFont(IsoMap.smallFont);
		g.setColor(0xFF0000);
		g.drawString(IsoMap.text(449).toUpperCase(), 2, (IsoMap.screenHeight - IsoMap.smallFont.getHeight()) - 2, 0);
		if (w != 0)
			FrameLoader.drawFrame(g, sprites, 54, IsoMap.screenWidth - FrameLoader.getWidth(sprites, 54) - 10, 35);
		if (h != 0)
			FrameLoader.drawFrame(g, sprites, 53, IsoMap.screenWidth - FrameLoader.getWidth(sprites, 53) - 10, (IsoMap.screenHeight - IsoMap.smallFont.getHeight() - FrameLoader.getHeight(sprites, 53) - FrameLoader.getHeight(sprites, 5)) - 6);

		if (showOverlay)
		{
			g.setColor(0);
			g.fillRect(0, 0, IsoMap.screenWidth, IsoMap.screenHeight);
			g.setColor(0xFFFFFF);
			g.setFont(IsoMap.boldFont);
			g.drawString(IsoMap.text(571), (IsoMap.screenWidth >> 1) - (IsoMap.boldFont.stringWidth(IsoMap.text(571)) >> 1), (IsoMap.screenHeight >> 1) - (IsoMap.boldFont.getHeight() >> 1), 0);
			g.drawString(IsoMap.text(22).toUpperCase(), 2, (IsoMap.screenHeight - IsoMap.boldFont.getHeight()) - 2, 0);
			g.drawString(IsoMap.text(426).toUpperCase(), (IsoMap.screenWidth - IsoMap.boldFont.stringWidth(IsoMap.text(426))) - 2, (IsoMap.screenHeight - IsoMap.boldFont.getHeight()) - 2, 0);
		}
	}

	/**
	 * Keys 4 and 3 step the selection forward and back with wraparound, 5 and 6 change page, and 7
	 * activates the selection. Every path except a refused activation ends by recomputing scrollY.
	 */
	public final void keyPressed(char key)
	{
		int w = 0;
		int h = 0;
		if (key == 4)
		{
			if (++selectedIndex >= pages[pageIndex].children.size())
				selectedIndex = 0;
			if ((pages != null) && (pageIndex < pages.length) && (pages[pageIndex] != null) && (pages[pageIndex].hints != null))
			{
				scrollY -= lineHeight;
				// With hints, scrollY moves up a line but is undone once the hint block plus four
				// line heights fits, so hints scroll only while they overflow.
				if ((scrollY + (h = (pages[pageIndex].hints.length >> 1) * lineHeight) + (MenuScreen.lineHeight << 2) < IsoMap.screenHeight - IsoMap.smallFont.getHeight() - 4 - FrameLoader.getHeight(sprites, 5)))
					scrollY += lineHeight;
			}
		}
		else if (key == 3)
		{
			if (--selectedIndex < 0)
				selectedIndex = (byte) (pages[pageIndex].children.size() - 1);
			if ((pages != null) && (pageIndex < pages.length) && (pages[pageIndex] != null) && (pages[pageIndex].hints != null))
			{
				scrollY += lineHeight;
				if (scrollY > 0)
					scrollY = 0;
			}
		}
		else if (key == 5)
		{
			goBack();
			// goBack climbs one level before the page changes. With spriteIds of length 4 there
			// are 3 pages: back from 0 gives 4 - 2 = 2, and forward from 2 reaches 3 and wraps to
			// 0.
			if (--pageIndex < 0)
				pageIndex = (byte) (spriteIds.length - 2);
			scrollY = selectedIndex = lastVisible = firstVisible = 0;
		}
		else if (key == 6)
		{
			goBack();
			if (++pageIndex == spriteIds.length - 1)
				pageIndex = 0;
			scrollY = selectedIndex = lastVisible = firstVisible = 0;
		}
		else if ((key == 7) && (selectedIndex < pages[pageIndex].children.size()) && (selectedIndex >= 0))
		{
			MenuItem selectedItem = (MenuItem) pages[pageIndex].children.elementAt(selectedIndex);
			// On pages labelled text 36 or 37, disabled items still activate. Elsewhere, a
			// disabled item returns before the scroll update.
			if (pages[pageIndex].label.equals(IsoMap.text(36)) || pages[pageIndex].label.equals(IsoMap.text(37)) || selectedItem.enabled)
			{
				MenuItem item = null;
				if (selectedItem.children.size() == 0)
				{
					// Leaves act as radio choices: siblings are cleared, then this item is set.
					// Under a parent labelled text 27, only siblings linked by isLinked are
					// cleared. This relies on selectedItem.parent being non-null.
					for (int ctr = 0; ctr < pages[pageIndex].children.size(); ++ctr)
					{
						item = (MenuItem) pages[pageIndex].children.elementAt(ctr);
						if (selectedItem.parent.label.equals(IsoMap.text(27)))
						{
							if (isLinked(item, selectedItem))
								item.selected = false;
						}
						else
							item.selected = false;
					}
					selectedItem.selected = true;
				}
				else
				{
					// Descending overwrites the slot in the array given to init; goBack restores
					// it through parent.
					pages[pageIndex] = selectedItem;
					selectedIndex = 0;
				}
				if (canvas != null)
					canvas.onItemSelected(selectedItem);
			}
			else
				return;
		}

		// Example: with rows 0 to 5 shown (firstVisible 0, lastVisible 5), selecting 6 gives
		// scrollY = -lineHeight * (6 - 5), one row up. Selecting a row above firstVisible puts
		// that row at the top.
		if (selectedIndex > lastVisible)
			scrollY = (short) (-lineHeight * (selectedIndex - (lastVisible - firstVisible)));
		else if (selectedIndex < firstVisible)
			scrollY = (short) (-lineHeight * selectedIndex);

		// Restarts label scrolling from offset 0; paint turns it back on if the new selection
		// overflows.
		setScrollMode(0);
	}

	/**
	 * True when both labels fall in the same pair of texts, 149/151 or 150/152.
	 */
	private boolean isLinked(MenuItem item1, MenuItem item2)
	{
		if (((item1.label.equals(IsoMap.text(149)) || item1.label.equals(IsoMap.text(151))) && (item2.label.equals(IsoMap.text(149)) || item2.label.equals(IsoMap.text(151)))) || ((item1.label.equals(IsoMap.text(150)) || item1.label.equals(IsoMap.text(152))) && (item2.label.equals(IsoMap.text(150)) || item2.label.equals(IsoMap.text(152)))))
			return true;
		return false;
	}

	/**
	 * Resets to page 0, row 0 and no scroll, keeps the given references, sets mode to 1 and paints
	 * the backdrop into g.
	 */
	public final void init(byte[] spriteIds, MenuItem[] pages, String title, Image background, Graphics g)
	{
		this.spriteIds = spriteIds;
		this.pages = pages;
		this.mode = 1;
		pageIndex = 0;
		this.title = title;
		selectedIndex = lastVisible = firstVisible = 0;
		scrollY = 0;
		this.background = background;
		scrollOffset = 0;
		scrollState = 0;
		drawBackground(g);
	}

	/**
	 * Clears to black, tiles frame 13 above the bottom strip, edges it with frames 11, 12, 8 and
	 * 5, and places frames 9, 10, 6 and 7 at the corners. Here y runs across the width and x down
	 * the height.
	 */
	private final void drawBackground(Graphics g)
	{
		int ctr = 0;
		int x = 0;
		int y = 0;
		int w = 0;
		int h = 0;
		g.setColor(0);
		g.fillRect(0, 0, IsoMap.screenWidth, IsoMap.screenHeight);
		int iw = FrameLoader.getWidth(sprites, 13);
		h = FrameLoader.getHeight(sprites, 13);
		int ih2 = FrameLoader.getHeight(sprites, 11);
		w = FrameLoader.getHeight(sprites, 12);
		int iw2 = FrameLoader.getWidth(sprites, 12);
		int ih3 = FrameLoader.getWidth(sprites, 8);
		int ih4 = FrameLoader.getHeight(sprites, 5);
		int iw3 = FrameLoader.getWidth(sprites, 5);
		for (y = 0; y < IsoMap.screenWidth; y += iw)
			for (x = 0; x < (IsoMap.screenHeight - IsoMap.smallFont.getHeight() - 4) - h; x += h)
				FrameLoader.drawFrame(g, sprites, 13, y, x);
		for (x = 0; x < (IsoMap.screenHeight - IsoMap.smallFont.getHeight() - 4) - ih2; x += ih2)
			FrameLoader.drawFrame(g, sprites, 11, 0, x);
		for (x = 0; x < (IsoMap.screenHeight - IsoMap.smallFont.getHeight() - 4) - w; x += w)
			FrameLoader.drawFrame(g, sprites, 12, IsoMap.screenWidth - iw2, x);
		for (y = 0; y < IsoMap.screenWidth; y += ih3)
			FrameLoader.drawFrame(g, sprites, 8, y, 0);
		for (y = 0; y < IsoMap.screenWidth; y += iw3)
			FrameLoader.drawFrame(g, sprites, 5, y, (IsoMap.screenHeight - IsoMap.smallFont.getHeight() - 4) - ih4);
		FrameLoader.drawFrame(g, sprites, 9, 0, 0);
		FrameLoader.drawFrame(g, sprites, 10, IsoMap.screenWidth - FrameLoader.getWidth(sprites, 10), 0);
		FrameLoader.drawFrame(g, sprites, 6, 0, (IsoMap.screenHeight - IsoMap.smallFont.getHeight() - 4) - FrameLoader.getHeight(sprites, 6));
		FrameLoader.drawFrame(g, sprites, 7, IsoMap.screenWidth - FrameLoader.getWidth(sprites, 7), (IsoMap.screenHeight - IsoMap.smallFont.getHeight() - 4) - FrameLoader.getHeight(sprites, 7));
	}

	/**
	 * Returns false at a page root or before init; otherwise climbs one level and resets the
	 * selection and scroll.
	 */
	public final boolean goBack()
	{
		if ((pages != null) && (pages[pageIndex] != null))
		{
			if (pages[pageIndex].parent != null)
			{
				pages[pageIndex] = pages[pageIndex].parent;
				selectedIndex = lastVisible = firstVisible = 0;
				scrollY = 0;
				return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * Runs only while scrollState is 1. After a reversal it waits 1000 ms; otherwise it steps
	 * scrollOffset by scrollDir every 500 ms.
	 */
	public final void update(long msPassed)
	{
		if (scrollState == 1)
		{
			animTimer += msPassed;
			if (scrollReset == 1)
			{
				// pause at the end of a scroll run before reversing
				if (animTimer >= 1000L)
				{
					animTimer = 0;
					scrollReset = 0;
				}
			}
			else if (animTimer >= 500L)
			{
				scrollOffset += scrollDir;
				animTimer = 0;
			}
		}
	}

	/**
	 * Ignores an unchanged mode, so paint can call it each frame without restarting a scroll. A
	 * real change restarts at offset 0 moving forward.
	 */
	private final void setScrollMode(int mode)
	{
		if (mode == scrollState)
			return;
		animTimer = scrollOffset = 0;
		scrollDir = 1;
		scrollReset = 0;
		scrollState = (byte) mode;
	}
}
