/*
 * Renders strings from raw 1-bit glyph tables that callers load into the public arrays and size
 * fields before drawing. drawText sends each character to one of three tables: digits and ASCII
 * letters to asciiBits, other characters below U+4E00 to symbolBits through a search of
 * symbolChars, and U+4E00 to U+9FFF to hanBits through the two-byte entries of hanIndex. Glyph
 * rows are packed most significant bit first and padded to whole bytes, so one glyph takes height
 * times ceil(width / 8) bytes.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class BitmapFont
{
    public byte[] hanIndex = null; // 汉字索引表对应的惟一码表
    public byte[] asciiBits = null; // ascii字符集位图数据表
    public byte asciiWidth = (byte)12; //ascii码字体标准宽度
    public byte asciiHeight = (byte)12; //ascii码字体标准高度
    public byte[] hanBits = null; //汉字索引位图数据表
    public byte hanWidth = (byte)12; //汉字字体标准宽度
    public byte hanHeight = (byte)12; //汉字字体标准高度
    public byte[] symbolBits = null; //符号字符集位图数据表
    public byte symbolWidth = (byte)12; //符号字体标准宽度
    public byte symbolHeight = (byte)12; //符号字体标准高度
    public byte[] symbolChars = null; // 符号字符集对应的惟一码表
    /**
     * Masks for bits 7 down to 0, so bit index 0 is the leftmost pixel of a byte.
     */
    private int[] bitMasks = {128, 64, 32, 16, 8, 4, 2, 1};

    /**
     * Joins bytes big-endian with each byte taken unsigned, e.g. {0x01, 0xFF} gives 256 + 255 =
     * 511; null, an empty array or more than four bytes all give 0.
     */
    public static int bytesToInt(byte[] bytes)
    {
        if(bytes != null && bytes.length <= 4) {
            int value = 0;

            for(int index = 0; index < bytes.length; ++index) {
                value = value << 8 | bytes[index] & 255;
            }

            return value;
        }

        return 0;
    }
    
    /**
     * Draws text with its top-left at (x, y) in the current color; x advances per glyph while y
     * stays fixed. Characters at U+A000 and above draw nothing and take no space.
     */
    public final void drawText(Graphics g, String text, int x, int y) {
        int xOffset = x;

        for(int index = 0; index < text.length(); ++index) {
            char ch;
            if((ch = text.charAt(index)) < 19968) {
                if(ch >= 48 && ch <= 57 || ch >= 97 && ch <= 122 || ch >= 65 && ch <= 90) {
                    // Bytes per glyph row, rounded up: width 12 gives 1 + 1 = 2.
                    int bytesPerRow = this.asciiWidth / 8 + (this.asciiWidth % 8 == 0?0:1);
                    int glyph = 0;
                    // Maps '0'-'9' to glyphs 0-9, 'A'-'Z' to 10-35 and 'a'-'z' to 36-61, so 'B' is
                    // 10 + 1 = 11 and its data starts at byte 11 * asciiHeight * bytesPerRow.
                    if(ch <= 57) {
                        glyph = ch + 0 - 48;
                    } else if(ch <= 90) {
                        glyph = ch + 10 - 65;
                    } else if(ch <= 122) {
                        glyph = ch + 36 - 97;
                    }

                    for(int row = 0; row < this.asciiHeight; ++row) {
                        for(int col = 0; col < bytesPerRow; ++col) {
                            for(int bit = 0; bit < 8; ++bit) {
                                if((this.asciiBits[glyph * this.asciiHeight * bytesPerRow + bytesPerRow * row + col] & this.bitMasks[bit]) == this.bitMasks[bit]) {
                                    // A one-point line plots a single pixel.
                                    g.drawLine(xOffset + bit + (col << 3), y + row, xOffset + bit + (col << 3), y + row);
                                }
                            }
                        }
                    }

                    // Half-width advance: 12-pixel glyphs step 6 pixels.
                    xOffset += (this.asciiWidth / 2);
                    continue;
                }

                int bytesPerRow = this.symbolWidth / 8 + (this.symbolWidth % 8 == 0?0:1);
                int glyph = 0;

                // A character not found in symbolChars keeps glyph 0 and draws the first symbol.
                for(int i = 0; i < this.symbolChars.length; ++i) {
                    if(ch == this.symbolChars[i]) {
                        glyph = i;
                        break;
                    }
                }

                for(int row = 0; row < this.symbolHeight; ++row) {
                    for(int col = 0; col < bytesPerRow; ++col) {
                        for(int bit = 0; bit < 8; ++bit) {
                            if((this.symbolBits[glyph * this.symbolHeight * bytesPerRow + bytesPerRow * row + col] & this.bitMasks[bit]) == this.bitMasks[bit]) {
                                g.drawLine(xOffset + bit + (col << 3), y + row, xOffset + bit + (col << 3), y + row);
                            }
                        }
                    }
                }

                xOffset += (this.symbolWidth / 2);
            } else if(ch < 40960) {
                int bytesPerRow = this.hanWidth / 8 + (this.hanWidth % 8 == 0?0:1);
                // Pixels left at 0 are fully transparent because drawRGB is told to process alpha,
                // so only set bits cover the background.
                int[] pixels = new int[bytesPerRow * 8 * this.hanHeight];
                // Each CJK char has a 2-byte big-endian entry stored as glyph number plus one. An
                // entry of 0 (no glyph) gives glyph -1, which draws a blank.
                int glyph = ((this.hanIndex[ch - 19968 << 1] & 255) << 8) + (this.hanIndex[(ch - 19968 << 1) + 1] & 255) - 1;

                for(int row = 0; glyph >= 0 && row < this.hanHeight; ++row) {
                    for(int col = 0; col < bytesPerRow; ++col) {
                        for(int bit = 0; bit < 8; ++bit) {
                            if((this.hanBits[glyph * this.hanHeight * bytesPerRow + bytesPerRow * row + col] & this.bitMasks[bit]) == this.bitMasks[bit]) {
                                // Adds an opaque alpha byte to the current RGB color.
                                pixels[(bytesPerRow << 3) * row + bit + col * 8] = -16777216 + g.getColor();
                            }
                        }
                    }
                }

                g.drawRGB(pixels, 0, bytesPerRow * 8, xOffset, y, bytesPerRow * 8, this.hanHeight, true);
                xOffset += this.hanWidth;
            }
        }

    }
}
