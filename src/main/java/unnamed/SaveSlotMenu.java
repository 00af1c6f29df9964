/*
 * Covers several screens, chosen by the mode number the constructor stores in type. Modes 9001,
 * 9004, 9005 and 9007 share a popup list of save slots drawn from SaveManager.slots. Mode 9002
 * draws a black screen with a centred sprite, 9003 a black screen with a centred message, and 9006
 * either four text labels in a box or three stacked sprites. init must run before paint: it
 * computes the list layout and sets the soft keys and actions for each mode. onKey moves a
 * wrapping selection and hands confirmation to the engine. A slot counts as empty when its name is
 * null or equals text 126.
 */
package unnamed;

import com.lanmera.GameCanvas;
import com.lanmera.GameCanvas2;
import com.lanmera.MenuScreen;
import com.lanmera.MyMIDlet;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class SaveSlotMenu extends Widget {

    /**
     * Number of slot rows shown. It stays 0 for the non-list modes, and init sets it to 4 or fewer
     * for the list modes.
     */
    private short slotCount = 0;
    private int selectedIndex = 0;
    /**
     * Frames left in the popup's opening animation. init sets it to 5 and paint counts it down.
     */
    private byte animStep = 0;
    private String title = ResourceManager.getConxText(124);
    /**
     * Pixel width from the default font. In mode 9003, paint centres its message by this width.
     */
    private short messageWidth = (short)GameUtil.defaultFont.stringWidth(ResourceManager.getConxText(125));
    /**
     * The title width is estimated as charWidth times the character count, not measured with the
     * font.
     */
    private int titleTextWidth = GameUtil.charWidth * title.length();
    
    /**
     * Only the mode is stored here, and layout waits for init.
     */
    public SaveSlotMenu(int mode) {
        new Vector();
        this.type = (short)mode;
    }

    public final void init() {
        // The non-list modes only set their soft keys and actions, except for the fixed message
        // width in mode 9002.
        if(this.type != 9001 && this.type != 9004 && this.type != 9005 && this.type != 9007) {
            if(this.type == 9002) {
                if(ResourceManager.datLoaded) {
                    this.messageWidth = 78;
                }

                this.leftAction = 1023;
                this.leftSoftKey = 3;
                this.rightAction = 1022;
                this.rightSoftKey = 88;
            } else if(this.type == 9003) {
                this.leftAction = 1024;
                this.leftSoftKey = 3;
                this.rightAction = 0;
                this.rightSoftKey = 88;
            } else if(this.type == 9006) {
                this.leftSoftKey = 0;
                this.rightSoftKey = 2;
                this.rightAction = 1011;
            }

        } else {
            if(this.type == 9005) {
                this.title = ResourceManager.getConxText(127);
            } else {
                this.title = ResourceManager.getConxText(124);
            }

            this.titleTextWidth = GameUtil.charWidth * this.title.length();
            this.slotCount = 4;
            // The panel is at least 176 wide, is widened to the title width plus 8 when that fits,
            // and takes the full screen width otherwise. For example, a 200 px title gives 208 on
            // a 240 px screen, but only 200 on a 200 px screen.
            this.panelWidth = 176;
            if(this.titleTextWidth + 8 < GameCanvas2.scaledWidth) {
                if(this.panelWidth < this.titleTextWidth + 8) {
                    this.panelWidth = (short)(this.titleTextWidth + 8);
                }
            } else {
                this.panelWidth = GameCanvas2.scaledWidth;
            }

            // Each slot row costs 2*lineHeight + 8, the shift by 2 multiplies that by four rows,
            // and lineHeight + 30 is added for the title and margins. With lineHeight 16 this
            // gives 40*4 + 46 = 206.
            this.panelHeight = (short)((((GameUtil.lineHeight << 1) + 4 + 2 + 2 << 2) + GameUtil.lineHeight + 30));
            // Too tall for the screen: show only as many slots as fit
            if(this.panelHeight > GameCanvas2.scaledHeight) {
                // The number of rows is cut to as many 2*lineHeight + 8 rows as fit under the
                // title and margins. For example, a 160 px screen with lineHeight 16 gives
                // (160-16-30)/40 = 2 slots and a panel height of 80 + 46 = 126.
                this.slotCount = (byte)((GameCanvas2.scaledHeight - GameUtil.lineHeight - 30) / ((GameUtil.lineHeight << 1) + 4 + 2 + 2));
                this.panelHeight = (short)(((GameUtil.lineHeight << 1) + 4 + 2 + 2) * this.slotCount + GameUtil.lineHeight + 30);
            }

            // The panel is centred on the screen, and paint draws every row relative to these
            // offsets.
            this.offsetX = (short)((GameCanvas2.scaledWidth - this.panelWidth) / 2);
            this.offsetY = (short)((GameCanvas2.scaledHeight - this.panelHeight) / 2);
            this.animStep = 5;
            if(this.type == 9001) {
                this.leftAction = 1003;
            } else if(this.type == 9004) {
                this.leftAction = 1121;
            } else if(this.type == 9005) {
                this.leftAction = 1122;
            }

            this.leftSoftKey = 3;
            this.rightAction = 0;
            this.rightSoftKey = 2;
            if(ResourceManager.datLoaded) {
                // With the data file loaded, rows share the panel height minus 46 px of margins,
                // less a 2 px gap each. For example, (206-46)/4 - 2 = 38.
                this.rowHeight = (short)((this.panelHeight - 16 - 16 - 14) / this.slotCount - 2);
            } else {
                this.rowHeight = (short)((GameUtil.lineHeight << 1) + 4 + 2);
            }

            // An 8 px margin is left on each side, matching the offsetX + 8 used by paint.
            this.rowWidth = (short)(this.panelWidth - 16);
            // The slot index is loaded before any slot name is read, here or in paint.
            SaveManager.loadSlotIndex();
            if(this.type == 9007) {
                // Use the first empty slot; if none is free, show a dialog
                for(int slot = 0; slot < this.slotCount; ++slot) {
                    // Only the first slotCount slots are searched. The first empty one becomes
                    // GameCanvas.saveSlot, and init returns before the dialog is built.
                    if(SaveManager.slots[slot][0] == null || SaveManager.slots[slot][0].equals(ResourceManager.getConxText(126))) {
                        ((MenuScreen)GameCanvas2.getInstance().scene).enterScene((GameCanvas)null);
                        GameCanvas.saveSlot = (byte)slot;
                        return;
                    }

                    System.out.println(new StringBuffer("i = ").append(slot).toString());
                }

                StringBuffer message;
                (message = new StringBuffer()).append(ResourceManager.getConxText(192));
                System.out.println(message.toString());
                ((MenuScreen)GameCanvas2.getInstance().scene).ui.showDialog(new String[]{ResourceManager.getConxText(140), ResourceManager.getConxText(141)}, message.toString(), new short[]{(short)1007, (short)-2});
            }

        }
    }

    public final int getIndex() {
        return this.selectedIndex;
    }

    /**
     * Returns a one-element array holding the selected index for a filled slot, and null for an
     * empty one.
     */
    public final Object getSelected() {
        String name;
        return (name = SaveManager.slots[this.selectedIndex][0]) != null && !name.equals(ResourceManager.getConxText(126))?new int[]{this.selectedIndex}:null;
    }

    public final void paint(Graphics g) {
        if(this.type != 9001 && this.type != 9004 && this.type != 9005) {
            if(this.type == 9002) {
                GraphicsUtil.fillRectChecked(g, 0, 0, GameCanvas2.scaledWidth, GameCanvas2.scaledHeight, 0);
                // The sprite is centred horizontally, with linkTable[183][2] used as its width,
                // and placed 10 px above the vertical centre.
                GraphicsUtil.drawSprite(g, 183, (GameCanvas2.scaledWidth - ResourceManager.linkTable[183][2]) / 2, GameCanvas2.scaledHeight / 2 - 10);
            } else if(this.type == 9003) {
                GraphicsUtil.fillRectChecked(g, 0, 0, GameCanvas2.scaledWidth, GameCanvas2.scaledHeight, 0);
                GraphicsUtil.drawStringColor(g, ResourceManager.getConxText(128), (GameCanvas2.scaledWidth - this.messageWidth) / 2, (GameCanvas2.scaledHeight - GameUtil.lineHeight) / 2, 15401470);
            } else if(this.type == 9006) {
                // Mode code 0 draws texts 135 to 138 inside a framed box. Any other mode code
                // draws sprites 195 to 197, each centred horizontally and spaced 33 px apart.
                if(MyMIDlet.modeCode == 0) {
                    // The box fits two 4-character labels side by side with a 10 px gap, three
                    // lines tall, plus a 1 px frame on each side.
                    GraphicsUtil.drawBevelBox(g, GameCanvas2.scaledWidth / 2 - 5 - (GameUtil.charWidth << 2) - 1, GameCanvas2.scaledHeight / 2 - (GameUtil.lineHeight + GameUtil.lineHeight / 2 + 5) - 1, (GameUtil.charWidth << 3) + 10 + 2, GameUtil.lineHeight * 3 + 10 + 2, 2192743);
                    GraphicsUtil.drawTextLeft(g, ResourceManager.getConxText(135), GameCanvas2.scaledWidth / 2 - 5 - (GameUtil.charWidth << 2), GameCanvas2.scaledHeight / 2 - (GameUtil.lineHeight + GameUtil.lineHeight / 2 + 5), GameUtil.charWidth << 2, GameUtil.lineHeight, 16711935);
                    GraphicsUtil.drawTextLeft(g, ResourceManager.getConxText(136), GameCanvas2.scaledWidth / 2 + 5, GameCanvas2.scaledHeight / 2 - (GameUtil.lineHeight + GameUtil.lineHeight / 2 + 5), GameUtil.charWidth << 2, GameUtil.lineHeight, 16711935);
                    GraphicsUtil.drawTextLeft(g, ResourceManager.getConxText(137), GameCanvas2.scaledWidth / 2 - (GameUtil.charWidth << 1), GameCanvas2.scaledHeight / 2 - GameUtil.lineHeight / 2, GameUtil.charWidth << 2, GameUtil.lineHeight, 16711935);
                    GraphicsUtil.drawTextLeft(g, ResourceManager.getConxText(138), GameCanvas2.scaledWidth / 2 - GameUtil.charWidth * 3, GameCanvas2.scaledHeight / 2 + (GameUtil.lineHeight / 2 + 5) + 1, GameUtil.charWidth * 6, GameUtil.lineHeight, 16711935);
                } else {
                    GraphicsUtil.drawSprite(g, 195, GameCanvas2.scaledWidth / 2 - ResourceManager.linkTable[195][2] / 2, GameCanvas2.scaledHeight / 2 - 23 - 10);
                    GraphicsUtil.drawSprite(g, 196, GameCanvas2.scaledWidth / 2 - ResourceManager.linkTable[196][2] / 2, GameCanvas2.scaledHeight / 2);
                    GraphicsUtil.drawSprite(g, 197, GameCanvas2.scaledWidth / 2 - ResourceManager.linkTable[197][2] / 2, GameCanvas2.scaledHeight / 2 + 23 + 10);
                }
            }

        } else {
            if(this.animStep > 0) {
                // Opening animation: the popup grows over five frames
                int width = this.panelWidth * (6 - this.animStep) / 5;
                int height = this.panelHeight * (6 - this.animStep) / 5;
                DrawScript.drawCommands(g, ResourceManager.getBgTable(701), (short)((GameCanvas2.scaledWidth - width) / 2), (short)((GameCanvas2.scaledHeight - height) / 2), (short)width, (short)height, 0, null, true);
                --this.animStep;
            } else {
                // This is the y offset of the first row inside the panel. It is 30 with the data
                // file loaded, otherwise lineHeight + 16, so it sits below the title drawn at
                // offsetY + 14.
                int top = 30;
                if(!ResourceManager.datLoaded) {
                    top = GameUtil.lineHeight + 2 + 14;
                }

                DrawScript.drawCommands(g, ResourceManager.getBgTable(701), this.offsetX, this.offsetY, this.panelWidth, this.panelHeight, 0, null, true);
                GraphicsUtil.drawTextLeft(g, this.title, this.offsetX + (this.panelWidth - this.titleTextWidth) / 2 + 5, this.offsetY + 14, this.titleTextWidth, GameUtil.lineHeight + 1, 16026648);

                int slot;
                // The selected slot is skipped here and drawn after its highlight box, so it sits
                // on top.
                for(slot = 0; slot < this.slotCount; ++slot) {
                    if(slot != this.selectedIndex) {
                        this.paintSlot(g, slot, this.offsetX + 8, this.offsetY + top + (this.rowHeight + 2) * slot);
                    }
                }

                // The highlight alternates every five frames between a box 2 px outside the row
                // and one 1 px outside it, which gives a pulsing effect.
                if(GameCanvas2.frameCount % 10 > 4) {
                    GraphicsUtil.drawBevelBox(g, this.offsetX + 6, this.offsetY + top - 2 + (this.rowHeight + 2) * this.selectedIndex, this.rowWidth + 4, this.rowHeight + 4, 11993200);
                } else {
                    GraphicsUtil.drawBevelBox(g, this.offsetX + 7, this.offsetY + top - 1 + (this.rowHeight + 2) * this.selectedIndex, this.rowWidth + 2, this.rowHeight + 2, 11993200);
                }

                this.paintSlot(g, this.selectedIndex, this.offsetX + 8, this.offsetY + top + (this.rowHeight + 2) * this.selectedIndex);
                if(this.type == 9001) {
                    // The action and leftSoftKey follow the selected slot: 1004 for a filled slot,
                    // 1003 for an empty one. onKey reads leftSoftKey.
                    String name;
                    if((name = SaveManager.slots[this.selectedIndex][0]) != null && !name.equals(ResourceManager.getConxText(126))) {
                        this.leftAction = 1004;
                        this.leftSoftKey = 1;
                    } else {
                        this.leftAction = 1003;
                        this.leftSoftKey = 3;
                    }

                    this.engine.hud.paint(g);
                }
            }

        }
    }

    /**
     * An empty slot shows text 129 centred in its box. A filled slot shows its name on the first
     * line, a divider, and the info string from slots[index][1] below. Unselected rows use dimmer
     * text and outline colours.
     */
    private void paintSlot(Graphics g, int index, int x, int y) {
        GraphicsUtil.drawBevelBox(g, x, y, this.rowWidth, this.rowHeight, 3875364);
        String name;
        if((name = SaveManager.slots[index][0]) == null || name.equals(ResourceManager.getConxText(126))) {
            int textColor = 16773120;
            int outlineColor = 0;
            if(index != this.selectedIndex) {
                textColor = 6506314;
                outlineColor = 2626838;
            }

            // Text is centred by the charWidth × length estimate and then nudged 5 px right, as
            // the title and names are.
            GraphicsUtil.drawTextFramed(g, ResourceManager.getConxText(129), x + (this.rowWidth - GameUtil.charWidth * ResourceManager.getConxText(129).length()) / 2 + 5, y + (this.rowHeight - GameUtil.lineHeight) / 2, this.rowWidth, this.rowHeight, textColor, outlineColor);
        } else {
            int nameColor = 16773120;
            int infoColor = 16777215;
            int outlineColor = 0;
            if(index != this.selectedIndex) {
                nameColor = 6506314;
                infoColor = 6506314;
                outlineColor = 2626838;
            }

            // The 1 px divider sits just below the name line, 2 px plus one line height from the
            // row's top.
            GraphicsUtil.fillRectChecked(g, x + 3, y + 2 + GameUtil.lineHeight, this.rowWidth - 6, 1, 6572107);
            GraphicsUtil.drawTextFramed(g, name, x + (this.rowWidth - GameUtil.charWidth * name.length()) / 2 + 5, y + 1, this.rowWidth, this.rowHeight + 1, nameColor, outlineColor);
            String info;
            GraphicsUtil.drawTextFramed(g, info = SaveManager.slots[index][1], x + (this.rowWidth - GameUtil.charWidth * info.length()) / 2 + 5, y + 4 + GameUtil.lineHeight, this.rowWidth, this.rowHeight, infoColor, outlineColor);
        }
    }

    public final boolean onKey(int key, int keyCode) {
        // Key 13 moves the selection back and key 17 moves it forward, wrapping at both ends. For
        // example, with 4 slots, key 13 at index 0 goes to 3.
        if(key == 13) {
            --this.selectedIndex;
            if(this.selectedIndex < 0) {
                this.selectedIndex = this.slotCount - 1;
            }
        } else if(key == 17) {
            ++this.selectedIndex;
            if(this.selectedIndex > this.slotCount - 1) {
                this.selectedIndex = 0;
            }
        } else if(key == 18) {
            // When loading, a filled slot triggers action 1004 directly; an empty one goes to
            // leftSoftKey, which paint set to 3.
            if(this.type == 9001) {
                String name;
                if((name = SaveManager.slots[this.selectedIndex][0]) != null && !name.equals(ResourceManager.getConxText(126))) {
                    this.engine.handler.onAction(1004, this);
                } else {
                    this.engine.pressLeftSoftKey(this.leftSoftKey, true);
                }
            } else {
                // In the other list modes, confirming always presses the current left soft key
                // that init chose for the mode.
                this.engine.pressLeftSoftKey(this.leftSoftKey, true);
            }
        }

        // Every key returns true, handled or not.
        return true;
    }
}
