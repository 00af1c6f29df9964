/*
 * A Widget whose every hook is empty: index 0, no selected object, and painting draws nothing.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class EmptyWidget extends Widget
{
	public ItemRenderer pane = null;

	public final void init()
	{
	}

	public final void reset()
	{
	}

	public final int getIndex()
	{
		return 0;
	}

	public final Object getSelected()
	{
		return null;
	}

	public final void paint(Graphics graphics)
	{
	}
}
