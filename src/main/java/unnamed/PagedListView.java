package unnamed;

import javax.microedition.lcdui.Graphics;

import com.lanmera.GameCanvas2;

public final class PagedListView extends ItemRenderer
{

	public byte index = 0;
	/** Characters of the page shown so far; above 0 while the page is being revealed. */
	public int pendingJump = 0;
	/** Characters on the current page. */
	public int jumpValue = 0;

    public final void paint(Graphics g)
    {
        // Two entries per page
		firstIndex = (short) (index << 1);
        // A page past the end draws nothing and keeps the old range.
        if(firstIndex >= items.size())
            return;    
        lastIndex = (short)(firstIndex + 2);
		if (lastIndex > items.size())
			lastIndex = (short)(firstIndex + 1);
        // The page is revealed a few characters a frame, all of it within delay ms.
        jumpValue = windowLength();
        if (pendingJump < jumpValue) {
            pendingJump += delay > 0 ? Math.max(1, jumpValue * GameCanvas2.frameDelay / delay) : jumpValue;
        }
        revealLimit = pendingJump;
        super.paint(g);
    }

    /**
     * Moves to the next two-line page and restarts its reveal. Returns true when there is no
     * further page.
     */
    public final boolean advance()
    {
        if ((index + 1) << 1 >= items.size())
            return true;
        ++index;
        pendingJump = 0;
        done = false;
        return false;
    }

}
