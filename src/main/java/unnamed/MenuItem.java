/*
 * A menu tree node: children holds its sub-items, and an empty vector makes it a leaf to
 * MenuScreen. parent links up the tree, and hints holds optional key/value text pairs.
 */
package unnamed;

public final class MenuItem
{
	public MenuItem parent;
	public boolean selected, enabled;
	public String label;
	public java.util.Vector children;
	public String[] hints;
	public String description;

	public MenuItem(String label, String description, boolean selected)
	{
		parent = null;
		this.selected = false;
		enabled = true;
		this.label = null;
		children = new java.util.Vector();
		hints = null;
		this.description = null;

		this.label = label;
		this.description = description;
		this.selected = selected;
	}
}
