package unnamed;

import javax.microedition.lcdui.Image;

/**
 * An image with its load state. slideX is the x the menu rows slide in from.
 */
public final class GameImage
{
    public Image image = null;
    public byte mode = 0;
    /** Set by the first failed load, so the second attempt caches the entry. */
    public boolean loadFailed = false;
    public int slideX = 0;
}
