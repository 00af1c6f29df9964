/*
 * Abstract base for screen widgets: subclasses must give a selection index and object and paint
 * themselves, while init, reset and paintAt default to doing nothing and onKey to returning false.
 * Public fields hold the type code, bounds, soft-key and action codes, the owning engine and
 * status flags.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Widget
{
	public short type = 0;
	public short rowWidth = 0;
	public short rowHeight = 0;
	public short posX;
	public short posY;
	public short width;
	public short height;
	public short offsetX;
	public short offsetY;
	public short panelWidth;
	public short panelHeight;
	public boolean focused = false;
	public byte leftSoftKey = (byte)-1;
	public byte rightSoftKey = (byte)-1;
	public Object data = null;
	public ScrollBar scrollBar = null; // 滚动条
	public short leftAction = 0;
	public short rightAction = 0;
	public GameEngine engine = null;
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

	public boolean onKey(int key, int keyCode)
	{
		return false;
	}

	public void paintAt(Graphics graphics, short x, short y)
	{
	}
}
