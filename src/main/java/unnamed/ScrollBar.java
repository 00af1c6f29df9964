package unnamed;

import com.lanmera.GameCanvas2;

import javax.microedition.lcdui.Graphics;

public final class ScrollBar
{
    private short x;
    private short y;
    private short width;
    private short height;
    private int value = 0;
    private int totalSize = 1;
    private int visibleSize = 1;
    private short thumbLength = (short)0;
    private short trackX = (short)0;
    private boolean locked = false;
    private boolean visible = true;
    
    /**
     * visibleSize is the part shown and totalSize the whole, in rows or pixels alike. The thumb
     * length is that share of the track minus 14 pixels of end caps, e.g. height 100, 5 of 10
     * gives 43.
     */
    public final void setBounds(short x, short y, short width, short height, int visibleSize, int totalSize, boolean flag)
    {
        this.x = x;
        this.y = y;
        this.width = width;
        if(width < 19 && GameCanvas2.pointerEnabled)
        {
            this.width = 19;
        }
        this.height = height;
        // Centres the 9-pixel-wide track within the bar width.
        this.trackX = (short)(this.x + (this.width - 9) / 2);
        this.visibleSize = visibleSize;
        this.totalSize = totalSize;
        this.thumbLength = (short)((this.height - 14) * this.visibleSize / this.totalSize);
    }
    
    public final void paint(Graphics graphics)
    {
        if(this.visible)
        {
            DrawScript.drawCommands(graphics, ResourceManager.getBgTable(704), this.trackX, this.y, (short)9, this.height, 0, null, true);
            // value is stored times 100, and /100 undoes it. totalSize equal to visibleSize gives a
            // division by zero.
            DrawScript.drawCommands(graphics, ResourceManager.getBgTable(703), this.trackX, (short)(this.y + 7 + (this.height - 14 - this.thumbLength) * this.value / (this.totalSize - this.visibleSize) / 100), (short)9, this.thumbLength, 0, null, true);
        }
    }
    
    /**
     * Also moves the stored position to the given point.
     */
    public final void paintAt(Graphics graphics, int x, int y)
    {
        this.x = (short)x;
        this.y = (short)y;

        DrawScript.drawCommands(graphics, ResourceManager.getBgTable(704), (short)x, (short)y, (short)9, this.height, 0, null, true);
        DrawScript.drawCommands(graphics, ResourceManager.getBgTable(703), (short)x, (short)(y + 7 + (this.height - 14 - this.thumbLength) * this.value / (this.totalSize - this.visibleSize) / 100), (short)9, this.thumbLength, 0, null, true);
    }
    
    public final void setValue(int value)
    {
        this.value = value * 100;
    }
}
