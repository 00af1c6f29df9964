/*
 * Turns a table of short command rows into drawing calls inside an area given by its origin and
 * size. Each row's opcode picks a primitive (line, frame, filled rectangle, bevel box, sprite,
 * text, stacked shadow rectangle), and most arguments pass through resolveCoord, so one table can
 * lay out areas of any size with edge-relative and centre-relative values. Opcodes 15 to 18 call
 * drawCommands again on a stored background table for a resolved sub-area, so tables nest. Sprite
 * draws also get a clip rectangle, which here is the whole scaled screen.
 */
package unnamed;

import com.lanmera.GameCanvas2;

import javax.microedition.lcdui.Graphics;

public class DrawScript {
    public short[] actionFrames;
    public short[] frames;
    public short[] parts;
    public short[] rects;
    public short[] heights;
    public short[] partLists;
    boolean drawsParts;
    public short scriptId;
    public short offsetY;

    /**
     * scriptId and offsetY are zeroed here, which the field defaults already give; only this
     * constructor sets drawsParts, and the public one leaves it false.
     */
    protected DrawScript(boolean drawsParts) {
        this.scriptId = 0;
        this.offsetY = 0;
        this.drawsParts = drawsParts;
    }

    public DrawScript() {
    }

    // Each row is one command: row[0] is the opcode, the rest are its arguments.
    public static void drawCommands(Graphics g, short[][] commands, short areaX,
                             short areaY, short areaW, short areaH,
                             int animTick, EmptyWidget hitTarget, boolean scaleHDefaultMax) {
        // A null table draws nothing; null rows inside a table are skipped one by one below.
        if (commands == null) {
            return;
        }

        // Passed to every sprite call and never changed, so all sprite draws here get true.
        boolean drawFlag = true;
        // no clip widget is used here, so the whole screen is the clip area
        Widget clipWidget = null;

        for (short[] row : commands) {
            if (row == null) {
            } else {
                // Reset from the area origin on every row because opcode 11 overwrites baseX and
                // baseY for its centre forms; without the reset, later rows would be shifted.
                short baseX = areaX;
                short baseY = areaY;

                short clipX;
                short clipY;
                int clipW;
                int clipH;
                // The clip rectangle is cut back to the scaled screen, never to a negative size;
                // clipWidget is never assigned here, so the full-screen branch is the one taken.
                if (clipWidget != null) {
                    clipX = clipWidget.posX;
                    clipY = clipWidget.posY;
                    clipW = clipWidget.width;
                    clipH = clipWidget.height;
                    if (clipX + clipW > GameCanvas2.scaledWidth) {
                        clipW = GameCanvas2.scaledWidth - clipX;
                        if (clipW < 0) {
                            clipW = 0;
                        }
                    }

                    if (clipY + clipH > GameCanvas2.scaledHeight) {
                        clipH = GameCanvas2.scaledHeight - clipY;
                        if (clipH < 0) {
                            clipH = 0;
                        }
                    }
                } else {
                    clipX = 0;
                    clipY = 0;
                    clipW = GameCanvas2.scaledWidth;
                    clipH = GameCanvas2.scaledHeight;
                }

                int max;
                // Each opcode reads as many further entries as it needs, so an empty row, or one
                // shorter than its opcode expects, throws ArrayIndexOutOfBoundsException.
                switch (row[0]) {
                    case 0:
                        // Line end points resolve with inset 1: with areaW 100, row[1] 5 gives
                        // baseX + 4 and row[3] -5 gives baseX + 96. The colour joins row[5] as the
                        // upper 16 bits and row[6] as the lower.
                        GraphicsUtil.drawLine(g, baseX + resolveCoord(areaW, row[1], 1), baseY + resolveCoord(areaH, row[2], 1),
                                baseX + resolveCoord(areaW, row[3], 1), baseY + resolveCoord(areaH, row[4], 1), ResourceUtil.packShorts(row[5], row[6]));
                        continue;
                    case 1:
                        // Position is a plain offset from the area origin; only the size is
                        // resolved, with inset 0, so row[3] -10 and areaW 100 give a width of 90.
                        GraphicsUtil.drawFrame(g, baseX + row[1], baseY + row[2], resolveCoord(areaW, row[3], 0), resolveCoord(areaH, row[4], 0), ResourceUtil.packShorts(row[5], row[6]));
                        continue;
                    case 2:
                        // Position resolves with inset 0 and size with inset 1, so with areaW 100
                        // a row[3] of -4 fills 97 px and a row[3] of 10 fills 9 px.
                        GraphicsUtil.fillRectChecked(g, baseX + resolveCoord(areaW, row[1], 0), baseY + resolveCoord(areaH, row[2], 0), resolveCoord(areaW, row[3], 1), resolveCoord(areaH, row[4], 1), ResourceUtil.packShorts(row[5], row[6]));
                        continue;
                    case 3:
                    case 19:
                        // Opcodes 3 and 19 share this path: raw offset position, sizes resolved
                        // with inset 0.
                        GraphicsUtil.drawBevelBox(g, baseX + row[1], baseY + row[2], resolveCoord(areaW, row[3], 0), resolveCoord(areaH, row[4], 0), ResourceUtil.packShorts(row[5], row[6]));
                        continue;
                    case 4:
                        // Takes two colours, each packed from a pair of shorts: row[5] and row[6],
                        // then row[7] and row[8].
                        GraphicsUtil.drawBevelFrame(g, baseX + row[1], baseY + row[2], resolveCoord(areaW, row[3], 0), resolveCoord(areaH, row[4], 0), ResourceUtil.packShorts(row[5], row[6]), ResourceUtil.packShorts(row[7], row[8]));
                        continue;
                    case 5:
                        // The whole row goes to the sprite call along with the sprite id in
                        // row[1].
                        GraphicsUtil.drawSpriteWithTable(g, row[1], baseX + resolveCoord(areaW, row[2], 0), baseY + resolveCoord(areaH, row[3], 0), clipX, clipY, clipW, clipH, 0, drawFlag, row);
                        continue;
                    case 6: {
                        short tx = row[2];
                        short ty = row[3];
                        String label = ResourceManager.getConxText(row[1]);
                        // Rows longer than 8 entries ignore row[2] and row[3] and centre the
                        // label: areaW 120 and a label 60 px wide give tx 30.
                        if (row.length > 8) {
                            tx = (short) ((areaW - GameUtil.defaultFont.stringWidth(label)) / 2);
                            ty = (short) ((areaH - GameUtil.lineHeight) / 2);
                        }

                        // A negative limit is measured back from the area size: areaW 120 and
                        // row[4] -10 give a width of 110.
                        int maxW = row[4] < 0 ? areaW + row[4] : row[4];
                        // The height limit follows the same negative rule, measured back from
                        // areaH.
                        max = row[5] < 0 ? areaH + row[5] : row[5];
                        GraphicsUtil.drawShadowedText(g, label, baseX + tx, baseY + ty, maxW, max, ResourceUtil.packShorts(row[6], row[7]));
                        continue;
                    }
                    case 11: {
                        short px = row[2];
                        short py = row[3];
                        int flipFlags = 0;
                        // A negative offset counts back from the right screen edge, not the area,
                        // and adds 1 to flipFlags; a negative y counts from the bottom edge and
                        // adds 2, so both negative give 3.
                        if (px < 0) {
                            px = (short) (GameCanvas2.scaledWidth + px);
                            flipFlags++;
                        }

                        if (py < 0) {
                            py = (short) (GameCanvas2.scaledHeight + py);
                            flipFlags += 2;
                        }

                        // The centre forms are checked after the negative ones so they override
                        // them: row[2] -1010 first sets px from the screen width, then here px
                        // becomes 0, flipFlags 0 and baseX the clip centre minus 10, which is 110
                        // for a clip starting at 0 and 240 px wide.
                        if (row[2] <= -1000) {
                            px = 0;
                            baseX = (short) (clipX + (clipW >> 1) - Math.abs(row[2] + 1000));
                            flipFlags = 0;
                        } else if (row[2] >= 1000) {
                            px = 0;
                            baseX = (short) (clipX + (clipW >> 1) + (row[2] - 1000));
                            flipFlags = 0;
                        }

                        if (row[3] <= -1000) {
                            py = 0;
                            baseY = (short) (clipY + (clipH >> 1) - Math.abs(row[3] + 1000));
                            flipFlags = 0;
                        } else if (row[3] >= 1000) {
                            py = 0;
                            baseY = (short) (clipY + (clipH >> 1) + (row[3] - 1000));
                            flipFlags = 0;
                        }

                        // px and py stay relative to baseX and baseY, which are still the area
                        // origin unless a centre form replaced them.
                        GraphicsUtil.drawSpriteDefault(g, row[1], px + baseX, py + baseY, clipX, clipY, clipW, clipH, flipFlags, drawFlag);
                        continue;
                    }
                    case 12: {
                        int dx;
                        // Same plus or minus 1000 centre forms as opcode 11, but other values go
                        // through resolveCoord against the area rather than the screen, and no
                        // flags are set.
                        if (row[2] <= -1000) {
                            dx = (short) (clipX + (clipW >> 1) - Math.abs(row[2] + 1000));
                        } else if (row[2] >= 1000) {
                            dx = (short) (clipX + (clipW >> 1) + (row[2] - 1000));
                        } else {
                            dx = baseX + resolveCoord(areaW, row[2], 0);
                        }

                        int dy;
                        if (row[3] <= -1000) {
                            dy = (short) (clipY + (clipH >> 1) - Math.abs(row[3] + 1000));
                        } else if (row[3] >= 1000) {
                            dy = (short) (clipY + (clipH >> 1) + (row[3] - 1000));
                        } else {
                            dy = baseY + resolveCoord(areaH, row[3], 0);
                        }

                        // max is reused here as the tiled width; with inset 0 both sizes take
                        // negative values counted back from the area size.
                        max = resolveCoord(areaW, row[4], 0);
                        int boxH = resolveCoord(areaH, row[5], 0);
                        // dx and dy are passed twice, as the draw origin and as the origin of the
                        // max by boxH region.
                        GraphicsUtil.drawSpriteTiled(g, row[1], dx, dy, dx, dy, max, boxH, 0, drawFlag);
                        continue;
                    }
                    case 13:
                    case 14:
                        // these commands draw nothing
                        if (row[3] <= -1000) {
                            Math.abs(row[3] + 1000);
                        }

                        if (row[4] <= -1000) {
                            Math.abs(row[4] + 1000);
                        }
                        continue;
                    case 8:
                        // row[4], when present, anchors to the area's right edge (0), bottom edge
                        // (1) or bottom-right corner (2); any other value draws nothing. Rows of 4
                        // or fewer entries anchor to the area's top-left.
                        if (row.length > 4) {
                            if (row[4] == 0) {
                                GraphicsUtil.drawUnitSprite(g, null, row[2] + areaW + baseX, row[3] + baseY);
                            } else if (row[4] == 1) {
                                GraphicsUtil.drawUnitSprite(g, null, row[2] + baseX, row[3] + areaH + baseY);
                            } else if (row[4] == 2) {
                                GraphicsUtil.drawUnitSprite(g, null, row[2] + areaW + baseX, row[3] + areaH + baseY);
                            }
                        } else {
                            GraphicsUtil.drawUnitSprite(g, null, row[2] + baseX, row[3] + baseY);
                        }
                        continue;
                    case 9:
                        // Four copies shifted 4, 3, 2 and 1 px down and right in fixed colours are
                        // painted first, so the main rectangle, painted last at the plain offset,
                        // sits on top; reordering would cover it. Width and height are taken raw,
                        // not resolved.
                        GraphicsUtil.fillRectChecked(g, baseX + row[1] + 4, baseY + row[2] + 4, row[3], row[4], 15395562);
                        GraphicsUtil.fillRectChecked(g, baseX + row[1] + 3, baseY + row[2] + 3, row[3], row[4], 13816530);
                        GraphicsUtil.fillRectChecked(g, baseX + row[1] + 2, baseY + row[2] + 2, row[3], row[4], 11645361);
                        GraphicsUtil.fillRectChecked(g, baseX + row[1] + 1, baseY + row[2] + 1, row[3], row[4], 8618883);
                        GraphicsUtil.fillRectChecked(g, baseX + row[1], baseY + row[2], row[3], row[4], ResourceUtil.packShorts(row[5], row[6]));
                        continue;
                    case 15:
                    case 16:
                    case 17:
                    case 18:
                        short dx;
                        // Position uses the centre forms or a raw offset; unlike opcode 12, other
                        // values skip resolveCoord.
                        if (row[1] <= -1000) {
                            dx = (short) (clipX + (clipW >> 1) - Math.abs(row[1] + 1000));
                        } else if (row[1] >= 1000) {
                            dx = (short) (clipX + (clipW >> 1) + (row[1] - 1000));
                        } else {
                            dx = (short) (baseX + row[1]);
                        }

                        short dy;
                        if (row[2] <= -1000) {
                            dy = (short) (clipY + (clipH >> 1) - Math.abs(row[2] + 1000));
                        } else if (row[2] >= 1000) {
                            dy = (short) (clipY + (clipH >> 1) + (row[2] - 1000));
                        } else {
                            dy = (short) (baseY + row[2]);
                        }

                        short dw;
                        // Only opcode 16 resolves its width with inset 1; with areaW 100 and
                        // row[3] -4 that is 97, against 96 for the other three opcodes.
                        if (row[0] == 16) {
                            dw = resolveCoord(areaW, row[3], 1);
                        } else {
                            dw = resolveCoord(areaW, row[3], 0);
                        }

                        short dh = resolveCoord(areaH, row[4], 0);
                        // Each opcode draws a different stored table recursively in the resolved
                        // sub-area, so that table's own edge and centre values are measured
                        // against dw and dh.
                        if (row[0] == 15) {
                            drawCommands(g, ResourceManager.getBgTable(704), dx, dy, (short) dw, (short) dh, 0, null, true);
                            // Never true here, since clipWidget is null throughout this method.
                            if (GameCanvas2.pointerEnabled && clipWidget != null && clipWidget.rightAction == 0 && clipWidget.leftAction == -1) {
                                GameImage upArrow = ResourceManager.getSpriteImage((short) 28);
                                if (upArrow != null) {
                                    GraphicsUtil.drawIcon(g, upArrow, dx + dw - 31, dy, 0, 0, 31, 16, (byte) 0, 0);
                                }
                            }
                        } else if (row[0] == 16) {
                            drawCommands(g, ResourceManager.getBgTable(703), dx, dy, (short) dw, (short) dh, 0, null, true);
                        } else if (row[0] == 17) {
                            drawCommands(g, ResourceManager.getBgTable(705), dx, dy, (short) dw, (short) dh, 0, null, true);
                        } else if (row[0] == 18) {
                            drawCommands(g, ResourceManager.getBgTable(709), dx, dy, (short) dw, (short) dh, 0, null, true);
                        }
                        continue;
                    case 7:
                    case 10:
                    default:
                        continue;
                    case 20:
                        // Opcodes 20 and 21 resolve both position (inset 0) and size (inset 1),
                        // unlike 3 and 19, which take a raw position and an inset-0 size.
                        GraphicsUtil.drawBevelBox(g, baseX + resolveCoord(areaW, row[1], 0), baseY + resolveCoord(areaH, row[2], 0), resolveCoord(areaW, row[3], 1), resolveCoord(areaH, row[4], 1), ResourceUtil.packShorts(row[5], row[6]));
                        continue;
                    case 21:
                        // This last case needs no continue, since the switch ends here and the
                        // loop moves on to the next row.
                        GraphicsUtil.drawBevelBox(g, baseX + resolveCoord(areaW, row[1], 0), baseY + resolveCoord(areaH, row[2], 0), resolveCoord(areaW, row[3], 1), resolveCoord(areaH, row[4], 1), ResourceUtil.packShorts(row[5], row[6]));
                }
            }
        }
    }

    // Values above 10000 encode a fraction of the extent plus an offset; values beyond
    // +/-1000 are relative to the centre; small values at or below the threshold count
    // back from the far edge.
    public static short resolveCoord(short extent, short value, int inset) {
        int ratio;
        // value / 1000 gives two digits, a divisor and a multiplier: 21030 with extent 120 gives
        // ratio 21, so 120 / 2 * 1 + 30 = 90. As value is at least 10001, the divisor is never 0.
        if (value > 10000) {
            ratio = value / 1000;
            return (short) (extent / (ratio / 10) * (ratio % 10) + value % 1000);
        } else if (value > (inset > 0 ? 0 : -1)) {
            // 1010 with extent 100 gives 50 + 10 + inset; 5 gives 5 - inset.
            return value > 1000 ? (short) (extent / 2 + (value - 1000) + inset) : (short) (value - inset);
        } else {
            // -1010 with extent 100 gives 50 - 10 + inset; -5 gives 95 + inset.
            return value < -1000 ? (short) (extent / 2 + (value + 1000) + inset) : (short) (extent + value + inset);
        }
    }
}
