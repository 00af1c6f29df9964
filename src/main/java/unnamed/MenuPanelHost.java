/*
 * Draws one framed menu box and delegates to whichever of its five child panels is selected. init
 * sizes and centres the box, creates the children once, copies the box geometry into each before
 * its init, then hands each child the engine. paint first runs a growing-frame animation while
 * transitionFrames is positive. After that it draws the frame, the selected child and two corner
 * sprites, and sets that child's soft-key labels and actions on every frame. onKey cycles the
 * selection on left and right and forwards up, down and fire.
 */
package unnamed;

import com.lanmera.GameCanvas2;

import javax.microedition.lcdui.Graphics;

/**
 * Hosts five sub-panels and shows one at a time, picked by selectedIndex from 0 to 4. Index 3 is
 * entryPanel and index 4 is skillPanel, in getIndex, getSelected, paint and onKey alike.
 */
public final class MenuPanelHost extends Widget {
    private ButtonPanel mainPanel = null;
    private ItemListPanel inventoryPanel = null;
    public RankPanel rankPanel = null;
    private SelectScreen skillPanel = null;
    private ItemList entryPanel = null;
    /**
     * onKey keeps this in 0 to 4; any other value makes getIndex return -1 and getSelected return
     * null.
     */
    public short selectedIndex = 0;
    /**
     * Decremented once per paint; the animation runs while it is above 0.
     */
    public byte transitionFrames = 0;

    public MenuPanelHost()
    {
        final short[] keyCodes = new short[] { 46, 47, 48, 49, 89 };
    }

    public final void init() {
        this.type = 0x8BA;
        byte borderSize = 12;
        this.offsetX = borderSize;
        this.offsetY = 55;
        // The width is 176 minus twice borderSize, which is 152. The offsets set just above are
        // replaced by the centring below.
        this.panelWidth = (short)(176 - (borderSize << 1));
        this.panelHeight = 173;
        // Centres horizontally; for example, scaledWidth 240 gives (240 - 152) / 2 = 44.
        this.offsetX = (short)((GameCanvas2.scaledWidth - this.panelWidth) / 2);
        // The +20 moves the box 10 pixels down; for example, scaledHeight 320 gives (340 - 173) /
        // 2 = 83.
        this.offsetY = (short)((GameCanvas2.scaledHeight + 20 - this.panelHeight) / 2);
        // A 320-wide screen gets a box that is 80% of the width with a 10% margin each side,
        // giving offsetX 32 and panelWidth 256. The box is also raised 10 pixels.
        if (GameCanvas2.scaledWidth == 320) {
            this.offsetX = (short)(GameCanvas2.scaledWidth / 10);
            this.panelWidth = (short)(GameCanvas2.scaledWidth - (GameCanvas2.scaledWidth / 5));
            this.offsetY -= 10;
        }

        // Children are created only on the first init; later calls run init again on the same
        // instances.
        if (this.mainPanel == null) {
            this.mainPanel = new ButtonPanel();
        }

        if (this.inventoryPanel == null) {
            this.inventoryPanel = new ItemListPanel();
        }

        if (this.rankPanel == null) {
            this.rankPanel = new RankPanel();
        }

        if (this.skillPanel == null) {
            this.skillPanel = new SelectScreen();
        }

        if (this.entryPanel == null) {
            this.entryPanel = new ItemList();
        }

        // Every child except skillPanel gets exactly the host's box, so they all draw inside one
        // frame.
        this.mainPanel.offsetX = this.offsetX;
        this.mainPanel.offsetY = this.offsetY;
        this.mainPanel.panelWidth = this.panelWidth;
        this.mainPanel.panelHeight = this.panelHeight;
        this.inventoryPanel.offsetX = this.offsetX;
        this.inventoryPanel.offsetY = this.offsetY;
        this.inventoryPanel.panelWidth = this.panelWidth;
        this.inventoryPanel.panelHeight = this.panelHeight;
        this.rankPanel.offsetX = this.offsetX;
        this.rankPanel.offsetY = this.offsetY;
        this.rankPanel.panelWidth = this.panelWidth;
        this.rankPanel.panelHeight = this.panelHeight;
        this.skillPanel.offsetX = this.offsetX;
        this.skillPanel.offsetY = this.offsetY;
        this.skillPanel.panelWidth = this.panelWidth;
        // skillPanel is 8 pixels shorter than the others.
        this.skillPanel.panelHeight = (short)(this.panelHeight - 8);
        this.entryPanel.offsetX = this.offsetX;
        this.entryPanel.offsetY = this.offsetY;
        this.entryPanel.panelWidth = this.panelWidth;
        this.entryPanel.panelHeight = this.panelHeight;
        this.mainPanel.init();
        this.inventoryPanel.init();
        this.rankPanel.init();
        this.skillPanel.init();
        this.entryPanel.init();
        // The engine is copied by value, so if this.engine changes after init() the children
        // keep the old one.
        this.mainPanel.engine = this.engine;
        this.inventoryPanel.engine = this.engine;
        this.rankPanel.engine = this.engine;
        this.skillPanel.engine = this.engine;
        this.entryPanel.engine = this.engine;
        // These are the starting soft keys; once the animation ends, paint overwrites them for the
        // selected child.
        this.leftSoftKey = 3;
        this.leftAction = 0;
        this.rightSoftKey = 2;
        this.rightAction = 0;
    }

    public final int getIndex() {
        if (this.selectedIndex == 0) {
            return this.mainPanel.getIndex();
        } else if (this.selectedIndex == 1) {
            return this.inventoryPanel.getIndex();
        } else if (this.selectedIndex == 2) {
            return this.rankPanel.getIndex();
        } else if (this.selectedIndex == 3) {
            return this.entryPanel.getIndex();
        } else {
            return this.selectedIndex == 4 ? this.skillPanel.getIndex() : -1;
        }
    }

    public final Object getSelected() {
        if (this.selectedIndex == 0) {
            return this.mainPanel.getSelected();
        } else if (this.selectedIndex == 1) {
            return this.inventoryPanel.getSelected();
        } else if (this.selectedIndex == 2) {
            return this.rankPanel.getSelected();
        } else if (this.selectedIndex == 3) {
            return this.entryPanel.getSelected();
        } else {
            return this.selectedIndex == 4 ? this.skillPanel.getSelected() : null;
        }
    }

    public final void paint(Graphics graphics) {
        if (this.transitionFrames > 0) {
            // During the opening animation the frame grows from 1/5 to full size over five frames,
            // staying centred. For example, transitionFrames 5 gives panelWidth * 1 / 5. Panels and
            // corner sprites are only drawn once the countdown reaches 0.
            int frameWidth = this.panelWidth * (6 - this.transitionFrames) / 5;
            int frameHeight = this.panelHeight * (6 - this.transitionFrames) / 5;
            final short frameX = (short)((GameCanvas2.scaledWidth - frameWidth) / 2);
            // This centring leaves out the +20 used for offsetY, so the animated frame sits 10
            // pixels above the settled one. With transitionFrames 1 it is full size but drawn at
            // (scaledHeight - 173) / 2.
            final short frameY = (short)((GameCanvas2.scaledHeight - frameHeight) / 2);
            DrawScript.drawCommands(graphics, ResourceManager.getBgTable(701), frameX, frameY, (short)frameWidth,
                                    (short)frameHeight, 0, null, true);
            --this.transitionFrames;
        } else {
            DrawScript.drawCommands(graphics, ResourceManager.getBgTable(701), this.offsetX, this.offsetY, this.panelWidth,
                                    this.panelHeight, 0, null, true);
            // Each case sets which soft keys show and which action code the left key sends; case 4
            // paints its child before setting them.
            switch (this.selectedIndex) {
            case 0:
                this.leftSoftKey = 0;
                this.rightSoftKey = 2;
                this.leftAction = 0;
                this.rightAction = 0;
                this.mainPanel.paint(graphics);
                break;
            case 1:
                this.leftSoftKey = 1;
                this.rightSoftKey = 2;
                this.leftAction = 1120;
                this.rightAction = 0;
                this.inventoryPanel.paint(graphics);
                break;
            case 2:
                this.leftSoftKey = 1;
                this.rightSoftKey = 2;
                this.rightAction = 0;
                this.leftAction = 1109;
                this.rankPanel.paint(graphics);
                break;
            case 3:
                this.leftSoftKey = 3;
                this.rightSoftKey = 2;
                this.leftAction = 1021;
                this.rightAction = 0;
                this.entryPanel.paint(graphics);
                break;
            case 4:
                this.skillPanel.paint(graphics);
                this.leftSoftKey = 3;
                this.rightSoftKey = 2;
                this.leftAction = 1103;
                this.rightAction = 0;
            }

            // The corner sprites go 4 pixels left of the top-left corner and 21 by 34 pixels in
            // from the bottom-right corner.
            GraphicsUtil.drawSprite(graphics, 56, this.offsetX - 4, this.offsetY);
            GraphicsUtil.drawSprite(graphics, 57, this.offsetX + this.panelWidth - 21, this.offsetY + this.panelHeight - 34);
        }

    }

    public final boolean onKey(int keyCode, int charCode) {
        // Left (12) and right (15) step the selection with wraparound: left from 0 goes to 4, and
        // right from 4 goes to 0.
        if (keyCode == 12) {
            --this.selectedIndex;
            if (this.selectedIndex < 0) {
                this.selectedIndex = (short)4;
            }

            return true;
        } else if (keyCode == 15) {
            ++this.selectedIndex;
            if (this.selectedIndex > 4) {
                this.selectedIndex = (short)0;
            }

            return true;
        } else if (keyCode != 13 && keyCode != 17 && keyCode != 18) {
            return false;
        } else if (this.selectedIndex == 0) {
            this.mainPanel.onKey(keyCode, charCode);
            return true;
        } else if (this.selectedIndex == 1) {
            this.inventoryPanel.onKey(keyCode, charCode);
            return true;
        } else if (this.selectedIndex == 2) {
            this.rankPanel.onKey(keyCode, charCode);
            return true;
        } else if (this.selectedIndex == 3) {
            this.entryPanel.onKey(keyCode, charCode);
            return true;
        } else {
            // An index outside 0 to 4 still consumes the key.
            if (this.selectedIndex == 4) {
                this.skillPanel.onKey(keyCode, charCode);
            }

            return true;
        }
    }
}
