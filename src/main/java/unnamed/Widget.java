package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Base for on-screen widgets: position, size, key bindings, and the expired/visible flags the
 * owner checks.
 */
public abstract class Widget
{
	public short type = 0;
	public short tag = 0;
	public short flags = 0;
	public short posX;
	public short posY;
	public short width;
	public short height;
	public short offsetX;
	public short offsetY;
	public short spacing;
	public short padding;
	public boolean focused = false;
	public byte prevKey = (byte)-1;
	public byte nextKey = (byte)-1;
	public Object data = null;
	public ScrollBar scrollBar = null; // 滚动条
	public short actionA = 0;
	public short actionB = 0;
	public GameEngine listener = null;
	public boolean enabled = false;
	public boolean expired = false;
	public boolean visible = true;

	public abstract int getIndex();

	public abstract Object getSelected();

	public abstract void paint(Graphics graphics);

	public void init()
	{
	}

	public void reset()
	{
	}

	/**
	 * Returns true when the key was used; by default none is.
	 */
	public boolean onKey(int key, int keyCode)
	{
		return false;
	}

	public void paintAt(Graphics graphics, short x, short y)
	{
	}
}
