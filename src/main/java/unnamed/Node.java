/*
 * Mutable record of text, byte attributes, position and size, linked into lists and trees through
 * next, child and sibling.
 */
package unnamed;

public final class Node
{
	public String text;
	public byte kind, state, row, column, frame, layer;
	public short x, y, width, height;
	public Node next, child, sibling;

	public Node()
	{
		text = "";
		kind = 0;
		state = 0;
		row = 0;
		column = 0;
		frame = 0;
		layer = 0;
		x = y = 0;
		width = height = 0;
		next = null;
		child = sibling = null;
	}
}
