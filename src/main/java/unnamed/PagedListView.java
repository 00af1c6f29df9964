package unnamed;

import javax.microedition.lcdui.Graphics;

import com.lanmera.GameCanvas2;

public final class PagedListView extends ItemRenderer
{

	public byte index = 0;
	/** Characters of the page shown so far; above 0 while the page is being revealed. */
	public int revealedChars = 0;
	/** Characters on the current page. */
	public int pageChars = 0;

    public final void paint(Graphics g)
    {
        // Two entries per page
		firstIndex = (short) (index << 1);
        // A page past the end draws nothing and keeps the old range.
        if(firstIndex >= wrappedLines.size())
            return;    
        lastIndex = (short)(firstIndex + 2);
		if (lastIndex > wrappedLines.size())
			lastIndex = (short)(firstIndex + 1);
        // The page is revealed a few characters a frame, all of it within delay ms.
        pageChars = windowLength();
        if (revealedChars < pageChars) {
            revealedChars += delay > 0 ? Math.max(1, pageChars * GameCanvas2.frameDelay / delay) : pageChars;
        }
        revealLimit = revealedChars;
        super.paint(g);
    }

    /**
     * Moves to the next two-line page and restarts its reveal. Returns true when there is no
     * further page.
     */
    public final boolean advance()
    {
        if ((index + 1) << 1 >= wrappedLines.size())
            return true;
        ++index;
        revealedChars = 0;
        done = false;
        return false;
    }

}
