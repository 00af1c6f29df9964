/*
 * Static drawing helpers for the MIDP Graphics context: rectangles, bevelled boxes, animated
 * corner marks, shadowed and outlined text, sprites cut from sheets, digit-sheet numbers and tiled
 * images. Nearly every routine first narrows the clip through clipRect or clipToDisplay, which end
 * in clipToBounds, and then draws, so the clip is left changed when it returns and later code must
 * set its own. The screen size is taken from GameCanvas2.scaledWidth and scaledHeight. Text goes
 * through drawStringColor, which picks the bitmap font once ResourceManager.datLoaded is set.
 * Sprite routines load ResourceManager.linkTable on first use and read each sprite's source
 * rectangle and flags from its row.
 */
package unnamed;

import com.lanmera.GameCanvas2;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GraphicsUtil
{
    static 
    {
        // Filled but never used
        short[] table = new short[8];
        table[1] = 8372;
        table[2] = 8192;
        table[3] = 24576;
        table[4] = 8462;
        table[5] = 270;
        table[6] = 90;
        table[7] = 8282;
    }

    /**
     * Clips to a fixed width of 2000, so in practice the text is limited horizontally only by the
     * screen clamp in clipToBounds.
     */
    public static void drawTextClipped(Graphics graphics, String text, int color, int x, int y, int unusedWidth, int height) {
        drawTextLeft(graphics, text, x, y, 2000, height, color);
    }

    public static void drawLine(Graphics graphics, int x1, int y1, int x2, int y2, int color) {
        // The clip is reset to the whole screen, so the line ignores any clip a caller set before;
        // a null graphics passes through clipToBounds without effect and is then skipped here.
        clipToDisplay(graphics, 0, 0, GameCanvas2.scaledWidth, GameCanvas2.scaledHeight);
        if (graphics != null) {
            graphics.setColor(color);
            graphics.drawLine(x1, y1, x2, y2);
        }
    }

    public static void drawFrame(Graphics graphics, int x, int y, int width, int height, int color) {
        // MIDP drawRect covers width+1 by height+1 pixels, so the clip is widened by one in each
        // direction to keep the right and bottom edges.
        clipToDisplay(graphics, x, y, width + 1, height + 1);
        graphics.setColor(color);
        graphics.drawRect(x, y, width, height);
    }

    public static void fillRectChecked(Graphics graphics, int x, int y, int width, int height, int color) {
        // A negative height returns before the clip is touched; a negative width is left to
        // clipToBounds, which then sets an empty clip.
        if (height < 0) return;

        clipToDisplay(graphics, x, y, width + 1, height + 1);
        fillRect(graphics, x, y, width, height, color);
    }

    public static void fillRect(Graphics graphics, int x, int y, int width, int height, int color) {
        graphics.setColor(color);
        graphics.fillRect(x, y, width, height);
    }

    /**
     * The two overlapping fills cover the box except its four corner pixels, which gives the
     * rounded look; example 10 by 6 at 0,0 fills 1..8 across all rows and 0..9 across rows 1..4.
     */
    public static void drawBevelBox(Graphics graphics, int x, int y, int width, int height, int color) {
        clipToDisplay(graphics, x, y, width + 1, height + 1);
        graphics.setColor(color);
        graphics.fillRect(x + 1, y, width - 2, height);
        graphics.fillRect(x, y + 1, width, height - 2);
    }

    /**
     * Same corner-cut shape as drawBevelBox, but the current clip is left as it is.
     */
    public static void fillCornerCutRect(Graphics graphics, int x, int y, int width, int height, int color) {
        graphics.setColor(color);
        graphics.fillRect(x + 1, y, width - 2, height);
        graphics.fillRect(x, y + 1, width, height - 2);
    }

    /**
     * The inner pair repeats the corner-cut shape inset by one pixel, so only a one-pixel ring of
     * borderColor stays visible around fillColor.
     */
    public static void drawBevelFrame(Graphics graphics, int x, int y, int width, int height, int borderColor, int fillColor) {
        clipToDisplay(graphics, x, y, width + 1, height + 1);
        graphics.setColor(borderColor);
        graphics.fillRect(x + 1, y, width - 2, height);
        graphics.fillRect(x, y + 1, width, height - 2);

        graphics.setColor(fillColor);
        graphics.fillRect(x + 2, y + 1, width - 4, height - 2);
        graphics.fillRect(x + 1, y + 2, width - 2, height - 4);
    }

    /**
     * Draws four 10-pixel segments, 2 pixels thick, that move clockwise along the edges as frame
     * grows: top to the right, right edge downward, bottom to the left, left edge upward. Width
     * must be at least 2, or frame % halfWidth divides by zero.
     */
    public static void drawCornerMarks(Graphics graphics, int x, int y, int width, int height, int color, int unusedColor, int frame, int unusedValue) {
        int halfWidth = width / 2;
        int segmentLength = 10;
        int thickness = 2;
        graphics.setColor(color);
        clipToDisplay(graphics, x, y, width + 1, height + 1);
        // Step runs from 1 to halfWidth and restarts; example width 40, frame 25 gives step 6, so
        // the top segment starts at x+12.
        int step = frame % halfWidth + 1;
        // How far a segment has run past the end of its edge; example width 40 with step 20 gives
        // 40+10-40 = 10, while step 6 gives -18 and nothing extra is drawn.
        int overflow = step * 2 + segmentLength - width;
        graphics.fillRect(x + step * 2, y, segmentLength, thickness);
        graphics.fillRect(x + width - 1, y + step * 2, thickness, segmentLength);
        graphics.fillRect(x + width - segmentLength - step * 2, y + height - 1, segmentLength, thickness);
        graphics.fillRect(x, y + height - segmentLength - step * 2, thickness, segmentLength);
        // The part that ran past the end is drawn from the next corner, so the segment wraps
        // around it rather than leaving the box.
        if (overflow > 0) {
            graphics.fillRect(x, y, overflow, thickness);
            graphics.fillRect(x + width - 1, y, thickness, overflow);
            graphics.fillRect(x + width - overflow, y + height - 1, overflow, thickness);
            graphics.fillRect(x, y + height - overflow, thickness, overflow);
        }

    }

    public static void drawSprite(Graphics graphics, int spriteId, int x, int y) {
        // Uses the full screen as clip and anchor 0, which leaves x and y as the sprite's top-left
        // corner.
        drawSpriteDefault(graphics, (short)spriteId, x, y, 0, 0, GameCanvas2.scaledWidth, GameCanvas2.scaledHeight, 0, false);
    }

    public static void drawSpriteAt(Graphics graphics, int spriteId, int x, int y, int clipX, int clipY, int clipWidth, int clipHeight) {
        drawSpriteDefault(graphics, (short)spriteId, x, y, clipX, clipY, clipWidth, clipHeight, 0, false);
    }

    public static void drawImage(Graphics graphics, GameImage sprite, int x, int y) {
        if (sprite == null) return;

        // Anchor 20 is Graphics.TOP | Graphics.LEFT, so x and y are the image's top-left corner;
        // the clip is not changed here.
        graphics.drawImage(sprite.image, x, y, 20);
    }

    public static void drawImageFull(Graphics graphics, GameImage sprite, int x, int y, byte transform) {
        if (sprite == null) return;

        drawImageRegion(graphics, sprite, x, y, 0, 0, sprite.image.getWidth(), sprite.image.getHeight(), transform);
    }

    public static void drawShadowedText(Graphics graphics, String text, int x, int y, int width, int height, int color) {
        // The clip bounds are the whole screen.
        drawTextWithShadowBox(graphics, text, x, y, width, height, color, 0, 0, GameCanvas2.scaledWidth, GameCanvas2.scaledHeight);
    }

    public static void setClip(Graphics graphics, int x, int y, int width, int height) {
        graphics.setClip(x, y, width, height);
    }

    public static void drawTextWithShadowBox(Graphics graphics, String text, int x, int y, int width, int height, int color, int clipX, int clipY, int clipWidth, int clipHeight) {
        // The clip is one pixel larger than the box so the shadow, drawn one pixel right and down,
        // is not cut off.
        clipRect(graphics, x, y, width + 1, height + 1, clipX, clipY, clipWidth, clipHeight);
        // The shadow is drawn first in color 0 so the main text covers it.
        drawStringColor(graphics, text, x + 1, y + 1, 0);
        drawStringColor(graphics, text, x, y, color);
    }

    public static void drawTextLeft(Graphics graphics, String text, int x, int y, int width, int height, int color) {
        drawTextOutlined(graphics, text, x, y, width, height, 0, 0, GameCanvas2.scaledWidth, GameCanvas2.scaledHeight, color, 0);
    }

    public static void drawTextShadow(Graphics graphics, String text, int x, int y, int color, int shadowColor) {
        drawStringColor(graphics, text, x + 1, y + 1, shadowColor);
        drawStringColor(graphics, text, x, y, color);
    }

    public static void drawTextOutlined(Graphics graphics, String text, int x, int y, int width, int height, int clipX, int clipY, int clipWidth, int clipHeight, int color, int offset) {
        // The box is widened by one pixel on every side to keep the outline copies, which reach
        // one pixel beyond the text.
        clipRect(graphics, x - 1, y - 1, width + 2, height + 2, clipX, clipY, clipWidth, clipHeight);
        drawTextOutline(graphics, text, x, y, color, 0, offset);
    }

    public static void drawTextFramed(Graphics graphics, String text, int x, int y, int width, int height, int color, int outlineColor) {
        clipRect(graphics, x - 1, y - 1, width + 2, height + 2, 0, 0, GameCanvas2.scaledWidth, GameCanvas2.scaledHeight);
        drawTextOutline(graphics, text, x, y, color, outlineColor, 0);
    }

    /**
     * Draws the text eight times, shifted one pixel in each direction, in outlineColor, then once
     * on top in color; offset moves every copy left by that many pixels.
     */
    public static void drawTextOutline(Graphics graphics, String text, int x, int y, int color, int outlineColor, int offset) {
        drawStringColor(graphics, text, x + 1 - offset, y + 1, outlineColor);
        drawStringColor(graphics, text, x + 1 - offset, y - 1, outlineColor);
        drawStringColor(graphics, text, x - 1 - offset, y + 1, outlineColor);
        drawStringColor(graphics, text, x - 1 - offset, y - 1, outlineColor);

        drawStringColor(graphics, text, x - offset, y + 1, outlineColor);
        drawStringColor(graphics, text, x - 1 - offset, y, outlineColor);
        drawStringColor(graphics, text, x + 1 - offset, y, outlineColor);
        drawStringColor(graphics, text, x - offset, y - 1, outlineColor);

        drawStringColor(graphics, text, x - offset, y, color);
    }

    public static void drawTextClippedRect(Graphics graphics, String text, int x, int y, int width, int height, int color, int scroll) {
        // The clip is set directly, not intersected with the screen; text is drawn scroll pixels
        // to the left of x so later characters come into the fixed window.
        graphics.setClip(x, y, width, height);
        drawStringColor(graphics, text, x - scroll, y, color);
    }

    public static void drawStringColor(Graphics graphics, String text, int x, int y, int color) {
        // The color is set even when text is null, and then nothing is drawn.
        graphics.setColor(color);
        if (text != null) {
            // Once ResourceManager.datLoaded is set the bitmap font is used; before that the
            // system font is used with the top-left anchor.
            if (ResourceManager.datLoaded) {
                GameUtil.bitmapFont.drawText(graphics, text, x, y);
            } else {
                graphics.drawString(text, x, y, 20);
            }
        }
    }

    /**
     * Unlike drawStringColor this neither checks text for null nor sets a color.
     */
    public static void drawString(Graphics graphics, String text, int x, int y) {
        if (ResourceManager.datLoaded) {
            GameUtil.bitmapFont.drawText(graphics, text, x, y);
        } else {
            graphics.drawString(text, x, y, 20);
        }
    }

    public static void drawUnitSprite(Graphics graphics, UnitSprite actor, int x, int y) {
        if (actor == null) return;

        if (graphics == null) return;

        // The position must be set before draw, since draw is called with no coordinates.
        actor.setPosition(x, y);
        actor.draw(graphics);
    }

    /**
     * Trims a rectangle to the screen and sets it as the clip. A part left of or above 0 is cut
     * off; example x -5, width 20 gives x 0, width 15. With clampToScreen the right and bottom are
     * cut at scaledWidth and scaledHeight. A negative size sets an empty clip and returns false,
     * while zero still returns true. A null graphics only computes the result.
     */
    public static boolean clipToBounds(Graphics graphics, int x, int y, int width, int height, boolean clampToScreen) {
        if (x < 0) {
            width += x;
            x = 0;
        }

        if (y < 0) {
            height += y;
            y = 0;
        }

        if (clampToScreen) {
            if (x + width > GameCanvas2.scaledWidth) {
                width = GameCanvas2.scaledWidth - x;
            }

            if (y + height > GameCanvas2.scaledHeight) {
                height = GameCanvas2.scaledHeight - y;
            }
        }

        if (width < 0 || height < 0) {
            if (graphics != null) {
                graphics.setClip(0, 0, 0, 0);
            }
            return false;
        } else {
            if (graphics != null) {
                graphics.setClip(x, y, width, height);
            }
            return true;
        }
    }

    public static boolean clipToDisplay(Graphics graphics, int x, int y, int width, int height) {
        return clipToBounds(graphics, x, y, width, height, true);
    }

    /**
     * The link table is loaded on first use because getSpriteImage may depend on it.
     */
    public static void drawNumberFromSheet(Graphics graphics, boolean useBounds, int number, int spriteId, int x, int y, int width, int height, int clipX, int clipY, int clipWidth, int clipHeight, boolean leftAligned) {
        if (ResourceManager.linkTable == null) {
            ResourceManager.loadLinkTable();
        }

        drawNumberDigits(graphics, useBounds, number, ResourceManager.getSpriteImage((short)spriteId), x, y, width, height, clipX, clipY, clipWidth, clipHeight, leftAligned);
    }

    /**
     * Draws a non-negative number from a digit sheet that holds ten digits, each digit in its own
     * clip cell. Returns without drawing if graphics or the sheet is null.
     */
    public static void drawNumberDigits(Graphics graphics, boolean useBounds, int number, GameImage digits, int x, int y, int width, int height, int clipX, int clipY, int clipWidth, int clipHeight, boolean leftAligned) {
        if (graphics == null) return;

        if (digits == null) return;

        int digitWidth = 0;
        // Digit width is a tenth of the sheet width only for a sheet wider than tall; otherwise it
        // stays 0.
        if (digits.image.getWidth() > digits.image.getHeight()) {
            digitWidth = digits.image.getWidth() / 10;
        }

        // Centres the sheet vertically in the box.
        int top = y + (height - digits.image.getHeight()) / 2;
        // Digits laid out side by side unless the sheet is tall
        boolean horizontalStrip = true;
        if (digits.image.getHeight() > 50) {
            horizontalStrip = false;
        }

        int offsetX = 0;
        int digitCount = 1;
        int power = 1;

        // Counts decimal digits; example 305 passes at 10 and 100 and stops at 1000, giving 3. Any
        // number below 10, including a negative one, counts as 1 digit.
        while (number >= (power *= 10)) {
            ++digitCount;
        }

        if (!leftAligned) {
            // Right alignment moves the first cell so the last one ends at x+width; cells step by
            // digitWidth-1, so neighbours overlap by one pixel. Example digitWidth 8, width 40, 3
            // digits: offset 19, cells at x+19, x+26 and x+33.
            offsetX = width - digitCount * (digitWidth - 1);
        }

        int divisor = 1;

        int digit;
        int rest;
        int index;
        // Divisor becomes 10 to the power digitCount-1, so the first division gives the leading
        // digit; 305 gives divisor 100, digit 3, rest 5.
        for(index = 0; index < digitCount - 1; ++index) {
            divisor *= 10;
        }

        digit = number / divisor;
        rest = number % divisor;

        for(index = 0; index < digitCount; ++index) {
            int cellX = x + offsetX + index * (digitWidth - 1);
            if (useBounds) {
                // With useBounds the cell is also kept inside the given clip bounds and the
                // screen; otherwise it is set as the clip directly.
                clipRect(graphics, cellX, top, digitWidth, height, clipX, clipY, clipWidth, clipHeight);
            } else {
                graphics.setClip(cellX, top, digitWidth, height);
            }
            int drawX = cellX;
            int drawY = top;
            if (horizontalStrip) {
                // The sheet is shifted left so the chosen digit's column lies under the clip cell;
                // in the vertical layout it is shifted up by digit times height, so height is
                // taken as the digit step.
                drawX = cellX - digit * digitWidth;
                drawY = top;
            } else {
                drawX = cellX;
                drawY = top - digit * height;
            }

            // A failed draw is ignored so the remaining digits are still drawn.
            try {
                graphics.drawImage(digits.image, drawX, drawY, 20);
            } catch (Exception e) {}

            // Moves on to the next digit. For 305: divisor 10 gives digit 0, rest 5; divisor 1
            // gives digit 5, rest 0; once divisor is below 10 the remainder is used as it stands.
            if (divisor < 10) {
                digit = rest;
                rest = 0;
            } else {
                divisor /= 10;
                digit = rest / divisor;
                rest %= divisor;
            }
        }

    }

    public static void drawNumberSimple(Graphics graphics, boolean useBounds, int number, int spriteId, int x, int y, int width, int height, boolean leftAligned) {
        drawNumberFromSheet(graphics, useBounds, number, spriteId, x, y, width, height, 0, 0, GameCanvas2.scaledWidth, GameCanvas2.scaledHeight, leftAligned);
    }

    public static void drawTiledImage(Graphics graphics, short imageId, int x, int y, int totalWidth, int totalHeight, int clipX, int clipY, int clipWidth, int clipHeight) {
        Image tile = ResourceManager.getSceneImage(imageId, false);
        if (tile == null) return;

        if (graphics != null) {
            tile.getWidth();
            tile.getHeight();
            // Counts whole tiles, plus one more row or column when the area does not divide
            // evenly; example tile width 16, totalWidth 40 gives 2 whole columns and a third of 8
            // pixels.
            int columns = totalWidth / tile.getWidth();
            int rows = totalHeight / tile.getHeight();
            boolean partialColumn = totalWidth % tile.getWidth() > 0;
            boolean partialRow = totalHeight % tile.getHeight() > 0;

            for(int column = 0; column < columns + (partialColumn ? 1 : 0); ++column) {
                for(int row = 0; row < rows + (partialRow ? 1 : 0); ++row) {
                    // Tiles whose top-left corner lies past the right or bottom of the clip bounds
                    // are not drawn.
                    if (x + tile.getWidth() * column <= clipX + clipWidth && y + tile.getHeight() * row <= clipY + clipHeight) {
                        int drawWidth = tile.getWidth();
                        // The last column is cut to what is left of totalWidth, and further to the
                        // right edge of the clip bounds if it reaches past it.
                        if (tile.getWidth() * (column + 1) >= totalWidth) {
                            drawWidth = totalWidth - tile.getWidth() * column;
                            if (x + tile.getWidth() * (column + 1) >= clipX + clipWidth) {
                                drawWidth = clipX + clipWidth - x - tile.getWidth() * column;
                            }
                        }

                        // A tile at least as wide as the whole area is cut to totalWidth.
                        if (tile.getWidth() >= totalWidth) {
                            drawWidth = totalWidth;
                        }

                        int drawHeight = tile.getHeight();
                        if (tile.getHeight() * (row + 1) >= totalHeight) {
                            drawHeight = totalHeight - tile.getHeight() * row;
                            if (y + tile.getHeight() * (row + 1) >= clipY + clipHeight) {
                                drawHeight = clipY + clipHeight - y - tile.getHeight() * row;
                            }
                        }

                        if (tile.getHeight() >= totalHeight) {
                            drawHeight = totalHeight;
                        }

                        // A non-positive size skips just this tile; later tiles are still drawn.
                        if (drawWidth <= 0 || drawHeight <= 0) continue;

                        // Each tile is drawn whole, and this per-tile clip cuts it to drawWidth by
                        // drawHeight.
                        clipToDisplay(graphics, x + tile.getWidth() * column, y + tile.getHeight() * row, drawWidth, drawHeight);
                        graphics.drawImage(tile, x + tile.getWidth() * column, y + tile.getHeight() * row, 20);
                    }
                }
            }
        }

    }

    public static Image createImage(int width, int height) {
        Image image = null;

        try {
            // Returns null if Image.createImage throws an Exception, for example for a
            // non-positive size; Errors are not caught.
            image = Image.createImage(width, height);
        } catch (Exception e) {}

        return image;
    }

    /**
     * Draws one sprite from its row in table: columns 0 and 1 are the source x and y in the sheet,
     * 2 and 3 the width and height, and column 5 holds flags. Only rows whose low byte of column 5
     * is 255 are drawn; others are skipped silently.
     */
    private static void drawSpriteFrame(Graphics graphics, short spriteId, int x, int y, int clipX, int clipY, int clipWidth, int clipHeight, int anchor, short[][] table, boolean tiled, short[] size) 
    {
        if ((table[spriteId][5] & 255) == 255) {
            GameImage sprite = ResourceManager.getSpriteImage(spriteId);
            if (sprite == null) {
                System.out.println("null");
            } else {
                short srcX = table[spriteId][0];
                short srcY = table[spriteId][1];
                // Anchor 1 or 3 places x at the sprite's right edge and anchor 2 or 3 places y at
                // its bottom edge; any other value keeps the top-left corner.
                if (anchor == 1 || anchor == 3) {
                    x -= table[spriteId][2];
                }

                if (anchor == 2 || anchor == 3) {
                    y -= table[spriteId][3];
                }

                if (tiled) {
                    // Tiled mode repeats the sprite from x, y over the clip size, adding one more
                    // column or row when the clip is larger than one tile; example clipWidth 50,
                    // width 16 gives 3+1 = 4 columns. A zero width or height in the row makes the
                    // division throw.
                    byte extraColumn = clipWidth > table[spriteId][2] ? (byte)1 : 0;
                    byte extraRow = clipHeight > table[spriteId][3] ? (byte)1 : 0;

                    for(int column = 0; column < clipWidth / table[spriteId][2] + extraColumn; ++column) {
                        for(int row = 0; row < clipHeight / table[spriteId][3] + extraRow; ++row) {
                            clipRect(graphics, x + column * table[spriteId][2], y + row * table[spriteId][3], table[spriteId][2], table[spriteId][3], clipX, clipY, clipWidth, clipHeight);
                            // The top four bits of column 5 are passed as the drawRegion
                            // transform.
                            drawImageRegion(graphics, sprite, x + column * table[spriteId][2], y + row * table[spriteId][3], srcX, srcY, table[spriteId][2], table[spriteId][3], (byte)((table[spriteId][5] & '\uf000') >> 12));
                        }
                    }

                } else if (size == null) {
                    clipRect(graphics, x, y, table[spriteId][2], table[spriteId][3], clipX, clipY, clipWidth, clipHeight);
                    drawImageRegion(graphics, sprite, x, y, srcX, srcY, table[spriteId][2], table[spriteId][3], (byte)((table[spriteId][5] & '\uf000') >> 12));
                } else {
                    // With a size array, its entries 4 and 5 set the clip size while the source
                    // region still comes from the table row.
                    clipRect(graphics, x, y, size[4], size[5], clipX, clipY, clipWidth, clipHeight);
                    drawImageRegion(graphics, sprite, x, y, srcX, srcY, table[spriteId][2], table[spriteId][3], (byte)((table[spriteId][5] & '\uf000') >> 12));
                }
            }
        }
    }

    public static void drawSpriteWithTable(Graphics graphics, short spriteId, int x, int y, int clipX, int clipY, int clipWidth, int clipHeight, int anchor, boolean flag, short[] size) {
        // The link table is loaded on first use; the three public sprite entry points differ only
        // in the tiled flag and the size array they pass.
        if (ResourceManager.linkTable == null) {
            ResourceManager.loadLinkTable();
        }

        drawSpriteFrame(graphics, spriteId, x, y, clipX, clipY, clipWidth, clipHeight, anchor, ResourceManager.linkTable, false, size);
    }

    public static void drawSpriteDefault(Graphics graphics, short spriteId, int x, int y, int clipX, int clipY, int clipWidth, int clipHeight, int anchor, boolean flag) {
        if (ResourceManager.linkTable == null) {
            ResourceManager.loadLinkTable();
        }

        drawSpriteFrame(graphics, spriteId, x, y, clipX, clipY, clipWidth, clipHeight, anchor, ResourceManager.linkTable, false, (short[])null);
    }

    public static void drawSpriteTiled(Graphics graphics, short spriteId, int x, int y, int clipX, int clipY, int clipWidth, int clipHeight, int anchor, boolean flag) {
        if (ResourceManager.linkTable == null) {
            ResourceManager.loadLinkTable();
        }

        drawSpriteFrame(graphics, spriteId, x, y, clipX, clipY, clipWidth, clipHeight, anchor, ResourceManager.linkTable, true, (short[])null);
    }

    /**
     * Trims the rectangle to the bound box and then to the screen through clipToBounds. Only one
     * side per axis is trimmed at this step: the left or top edge if it starts before the bound,
     * otherwise the right or bottom. Example x 10, width 50, bound 0 wide 40 gives width 30.
     */
    public static boolean clipRectToBounds(Graphics graphics, int x, int y, int width, int height, int boundX, int boundY, int boundWidth, int boundHeight, boolean clampToScreen) {
        if (x < boundX) {
            width -= boundX - x;
            x = boundX;
        } else if (x + width > boundX + boundWidth) {
            width = boundX + boundWidth - x;
        }

        if (y < boundY) {
            height -= boundY - y;
            y = boundY;
        } else if (y + height > boundY + boundHeight) {
            height = boundY + boundHeight - y;
        }

        return clipToBounds(graphics, x, y, width, height, clampToScreen);
    }

    public static boolean clipRect(Graphics graphics, int x, int y, int width, int height, int boundX, int boundY, int boundWidth, int boundHeight) {
        return clipRectToBounds(graphics, x, y, width, height, boundX, boundY, boundWidth, boundHeight, true);
    }

    public static boolean clipRectOrSet(Graphics graphics, int x, int y, int width, int height, int boundX, int boundY, int boundWidth, int boundHeight, boolean setDirectly) {
        if (x < boundX) {
            width -= boundX - x;
            x = boundX;
        } else if (x + width > boundX + boundWidth) {
            width = boundX + boundWidth - x;
        }

        if (y < boundY) {
            height -= boundY - y;
            y = boundY;
        } else if (y + height > boundY + boundHeight) {
            height = boundY + boundHeight - y;
        }

        // With setDirectly the trimmed rectangle is set as the clip without the screen clamp or
        // the negative-size check, and the result is always true.
        if (setDirectly) {
            if (graphics != null) {
                graphics.setClip(x, y, width, height);
            }
            return true;
        } else {
            return clipToDisplay(graphics, x, y, width, height);
        }
    }

    public static void drawBarImage(Graphics graphics, int spriteId, int x, int y, int value, int max) {
        GameImage sprite = ResourceManager.getSpriteImage((short)spriteId);
        if (sprite == null) return;

        // The clip width is the image's share of value out of max; example width 60, value 3, max
        // 4 gives 45 pixels. Max must be non-zero. The clip is set without the screen clamp.
        graphics.setClip(x, y, sprite.image.getWidth() * value / max, sprite.image.getHeight());
        drawImageRegion(graphics, sprite, x, y, 0, 0, sprite.image.getWidth(), sprite.image.getHeight(), (byte)0);
    }

    public static void drawImageRegion(Graphics graphics, GameImage sprite, int x, int y, int srcX, int srcY, int srcWidth, int srcHeight, byte transform) {
        if (sprite == null) return;

        if (graphics == null) return;

        // Transform 0 draws the whole image shifted by srcX, srcY so the wanted region lands at x,
        // y; the caller's clip must hide the rest of the sheet.
        if (transform == 0) {
            graphics.drawImage(sprite.image, x - srcX, y - srcY, 20);
        } else if (sprite.image.getWidth() != 1 && sprite.image.getHeight() != 1) 
        {
            try
            {
                graphics.drawRegion(sprite.image, srcX, srcY, srcWidth, srcHeight, transform, x, y, 20);
            } 
            catch (Exception e) 
            {
                // Logs the image size, transform and region when drawRegion throws, usually
                // because the region does not fit the image, and carries on.
                System.out.println(new StringBuffer(String.valueOf(sprite.image.getWidth())).append("   ").append(sprite.image.getHeight()).append("   ").append(transform).append("   ").append(srcX).append("   ").append(srcY).append("    ").append(srcWidth).append("   ").append(srcHeight).toString());
            }
        }
    }
    
    public static void drawIcon(
    		Graphics graphics, GameImage sprite, int x, int y, int unusedX,
            int unusedY, int unusedWidth, int unusedHeight, byte unusedTransform, int unusedValue) 
    {
            // Always shows the top-left 31 by 16 pixels of the image at x, y, clipped to the
            // screen; only the first four arguments are read.
            clipToDisplay(graphics, x, y, 31, 16);
            drawImageRegion(graphics, sprite, x, y, 0, 0, 31, 16, (byte)0);
    }

}
