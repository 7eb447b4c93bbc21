/*
 * Builds frame files byte by byte, writes them beside the test classes and loads them with
 * FrameLoader.loadFrames. The first test checks the resulting Node tree: records chained through
 * sibling, frames through next, and the current frame held in child. It then steps frames with
 * nextFrame and linkFrames. The second test checks that a header type above 49 gives kind -1, and
 * that drawing an absent id returns 0.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class FrameLoaderTest extends GameTest
{
	@Test
	public void aFramesFileGivesPrefixedRecordsAndBoneChains() throws Exception
	{
		String tick = "menu_tick.png";
		String fill = "/img/menu_fill.png";
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		// The first byte, 5, is the length of the "/img/" prefix written after it.
		out.write(5);
		out.write("/img/".getBytes());
		// A record without bones: default type 7, state -3 and row 4 from its header.
		out.write(new byte[] { 7, (byte) tick.length() });
		out.write(tick.getBytes());
		out.write(new byte[] { 0x00, 0x18, (byte) -3, 4, 0, 0 });
		// A record with two bones: kind 3 looping over three frames, kind 4 not looping over two.
		out.write(new byte[] { 0, (byte) fill.length() });
		out.write(fill.getBytes());
		out.write(new byte[] { 0x02, 0x00, 9, 1, 1, 2, 3, 4, 5, 6, 2 });
		out.write(new byte[] { 0x02, 0x04, 3, 1, 3 });
		for (int i = 0; i < 3; i++)
			out.write(new byte[] { 0x01, (byte) 0xF0, 0, (byte) (8 * i), 0, 0, 8, 2, (byte) (i + 1) });
		out.write(new byte[] { 0x02, 0x04, 4, 0, 2, 0x00, 0x60, 5, 1, 0x00, 0x60, 6, 2 });
		writeResource("test.cml", out.toByteArray());

		Node root = FrameLoader.loadFrames("/test.cml");
		assertEquals(7, root.kind);
		assertEquals("the prefix joins a relative name", "/img/" + tick, root.text);
		assertEquals(-3, root.state);
		assertEquals(4, root.row);
		assertEquals("sized by its image", 10, FrameLoader.getWidth(root, 7));
		// A record with no bones is its own current frame, so child points back at the root.
		assertSame(root, root.child);

		Node bone = root.sibling;
		assertEquals(3, bone.kind);
		assertEquals("a name with a slash keeps its own path", fill, bone.text);
		assertEquals(1, bone.column);
		assertEquals(1, bone.layer);
		assertEquals(8, bone.width);
		assertEquals(2, FrameLoader.getHeight(root, 3));
		assertEquals(8, bone.next.x);
		assertEquals(3, bone.next.next.state);
		assertNull(bone.next.next.next);
		assertEquals(4, bone.sibling.kind);
		assertEquals(0, bone.sibling.column);

		// Each call moves the kind 3 bone's child one frame along its three-frame chain and
		// returns false; the third call wraps back to the first frame.
		assertFalse(FrameLoader.nextFrame(root, 3));
		assertSame(bone.next, bone.child);
		assertFalse(FrameLoader.nextFrame(root, 3));
		assertFalse("a looping bone wraps to its first frame", FrameLoader.nextFrame(root, 3));
		assertSame(bone, bone.child);
		Node other = bone.sibling;
		assertFalse(FrameLoader.nextFrame(root, 4));
		// Because the kind 4 bone does not loop, the second call leaves child on its last frame,
		// returns true and keeps returning true from then on.
		assertTrue("a bone that does not loop stays on its last frame", FrameLoader.nextFrame(root, 4));
		assertSame(other.next, other.child);
		// No bone has kind 99, and the call reports true.
		assertTrue(FrameLoader.nextFrame(root, 99));
		// Index 2 links the third frame, bone.next.next, and returns false, while index 5 lies
		// past the three-frame chain and returns true.
		assertFalse(FrameLoader.linkFrames(root, 3, 2));
		assertSame(bone.next.next, bone.child);
		assertTrue(FrameLoader.linkFrames(root, 3, 5));
	}

	@Test
	public void aTypeAbove49KeepsItsColoursAndAnAbsentIdDrawsNothing() throws Exception
	{
		String tick = "/img/menu_tick.png";
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		out.write(0);
		out.write(new byte[] { 0, (byte) tick.length() });
		out.write(tick.getBytes());
		// Header type 255, one colour pair, no bones.
		out.write(new byte[] { 0x02, 0x00, (byte) 255, 1, 1, 2, 3, 4, 5, 6, 0 });
		writeResource("coloured.cml", out.toByteArray());

		Node root = FrameLoader.loadFrames("/coloured.cml");
		assertEquals(-1, root.kind);
		// drawFrame asked for id 99, which the tree lacks, draws nothing and returns 0.
		assertEquals(0, FrameLoader.drawFrame(javax.microedition.lcdui.Image.createImage(8, 8).getGraphics(), root, 99, 0, 0));
	}
}
