package unnamed;

import javax.microedition.lcdui.Graphics;

public final class PagedListView extends ItemRenderer
{

	public byte index = 0;

    public final void draw(Graphics g)
    {
        // Two entries per page
		firstIndex = (short) (index << 1);
        // A page past the end draws nothing and keeps the old range.
        if(firstIndex >= items.size())
            return;    
        lastIndex = (short)(firstIndex + 2);
		if (lastIndex > items.size())
			lastIndex = (short)(firstIndex + 1);
        super.draw(g);
    }

}
