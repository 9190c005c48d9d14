import com.nokia.mid.ui.DirectGraphics;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public static Graphics screenGraphics;
    public static DirectGraphics directGraphics;

    /**
     * Maps the three flip/rotate bits to the MIDP Sprite transform constants drawRegion expects;
     * for example, 1 (mirror) becomes 2 (TRANS_MIRROR).
     */
    public static final int[] transformMap = {0, 2, 1, 3, 5, 7, 4, 6};

    public static int barPadding;
    public static int tickCount;
    /**
     * Shared result of wrapTextLines, overwritten by each call; 100 entries hold at most 49 lines.
     */
    public static short[] lineBreaks = new short[100];

    public static int selectedIndex = -1;
    public static int hoverIndex = -1;
    public static short[] pixelBuffer = new short[128 * 128];

    public static int phase = 0;

    public static int scrollX;
    public static int scrollY;
    public static int lives2;
    public static int level;

    public static final byte[] deltaX = {-1, -4, 4, 3, -3, 7, -13, -10, -10, 13, 10, 10};
    public static final byte[] deltaY = {-33, -29, -29, -15, -15, -15, -24, -27, -19, -24, -27, -19};

    // Draws one part of a composed frame, placed by the part's offsets and the flip/rotate bits
    private static void drawFlippedSprite(Object[] objs,  int index, int frame, int x, int y, int cmpTrans) {
        frame += ((short[]) objs[10])[index];
        int i = ((byte[]) objs[17])[frame] & 0xff;
        int t = ((byte[]) objs[13])[frame] & 0xff;
        // Bits 6-7 of the part's flags become bits 8-9 of the tile index, so one part can reach
        // 1024 tiles. For example, flags 0x40 with byte 5 gives tile 261.
        t |= (i & 0xc0) << 2;
        // Bit 4 swaps the axes that the objs[14]/objs[15] offsets apply to; bits 1 and 2 mirror
        // the first and second of those axes.
        if ((cmpTrans & 4) != 0) {
            if ((i & 0x10) != 0) {
                y = (cmpTrans & 1) != 0 ? y - ((byte[]) objs[14])[frame] : y + ((byte[]) objs[14])[frame];
                x = (cmpTrans & 2) != 0 ? x - ((byte[]) objs[15])[frame] : x + ((byte[]) objs[15])[frame];
            } else {
                // A mirrored offset also subtracts the tile's extent so its far edge lands where
                // the near edge was. For example, offset 3 and size 10 give y - 13.
                y = (cmpTrans & 1) != 0 ? y - (((byte[]) objs[14])[frame] + (((byte[]) objs[6])[t] & 0xff)) : y + ((byte[]) objs[14])[frame];
                x = (cmpTrans & 2) != 0 ? x - (((byte[]) objs[15])[frame] + (((byte[]) objs[7])[t] & 0xff)) : x + ((byte[]) objs[15])[frame];
            }
        } else {
            if ((i & 0x10) != 0) {
                x = (cmpTrans & 1) != 0 ? x - ((byte[]) objs[14])[frame] : x + ((byte[]) objs[14])[frame];
                y = (cmpTrans & 2) != 0 ? y - ((byte[]) objs[15])[frame] : y + ((byte[]) objs[15])[frame];
            } else {
                x = (cmpTrans & 1) != 0 ? x - (((byte[]) objs[14])[frame] + (((byte[]) objs[6])[t] & 0xff)) : x + ((byte[]) objs[14])[frame];
                y = (cmpTrans & 2) != 0 ? y - (((byte[]) objs[15])[frame] + (((byte[]) objs[7])[t] & 0xff)) : y + ((byte[]) objs[15])[frame];
            }
        }
        if ((i & 0x10) != 0) {
            // The part's own flip bits are XORed with the composite's, so two flips on one axis
            // cancel.
            drawSpriteTile(objs, t, x, y, cmpTrans ^ (i & 0x0F));
        } else {
            drawTile(objs, t, x, y, cmpTrans ^ (i & 0x0F));
        }
    }

    // phase 0 draws, 1 grows the bounding box, 3 marks the transforms a tile is used with
    private static void drawTile(Object[] objs, int index, int x, int y, int trans) {
        // A negative objs[0][3] or a null table leaves the tile index unmapped.
        if (((int[]) objs[0])[3] >= 0 && ((short[][]) objs[25])[((int[]) objs[0])[3]] != null) {
            index = ((short[][]) objs[25])[((int[]) objs[0])[3]][index];
        }

        // This runs before the size check so zero-sized tiles are still marked. Each of the 8
        // transforms sets one bit.
        if (phase == 3) {
            ((byte[]) objs[8])[index] |= (1 << (trans & 0x07));
            return;
        }
        int w = ((byte[]) objs[6])[index] & 0xff;
        int h = ((byte[]) objs[7])[index] & 0xff;

        if (w <= 0 || h <= 0) {
            return;
        }
        // Only widens the box held in scrollX, scrollY, lives2 and level, so the caller must reset
        // them before a measuring pass.
        if (phase == 1) {
            if (x < scrollX) {
                scrollX = x;
            }
            if (y < scrollY) {
                scrollY = y;
            }
            if (x + w > lives2) {
                lives2 = x + w;
            }
            if (y + h > level) {
                level = y + h;
            }
            return;
        }
        if (phase == 0) {
            int clipX = screenGraphics.getClipX();
            int clipY = screenGraphics.getClipY();
            int clipW = screenGraphics.getClipWidth();
            int clipH = screenGraphics.getClipHeight();

            // Skips tiles that lie fully outside the clip; only the drawing pass clips.
            if (x + w < clipX || y + h < clipY || x >= clipX + clipW || y >= clipY + clipH) {
                return;
            }
        }
        short[] vec = null;
        Image image = null;

        // all tiles live in one sheet image; draw the tile's region of it
        if ((((int[]) objs[0])[4] & 0x20000000) != 0) {
            // The sheet image for set objs[0][7] is built on first use.
            if (((Image[][]) objs[31]) == null || ((Image[][]) objs[31])[((int[]) objs[0])[7]] == null) {
                prepareFrameImages(objs, ((int[]) objs[0])[7], 0, 0, 0);
            }
            Image im = ((Image[][]) objs[31])[((int[]) objs[0])[7]][0];
            screenGraphics.drawRegion(im, ((byte[]) objs[4])[index] & 0xff, ((byte[]) objs[5])[index] & 0xff, w, h, transformMap[trans & 0x07], x, y, 0);
            
            return;
        }
        if (((Image[][]) objs[31]) != null && ((Image[][]) objs[31])[((int[]) objs[0])[7]] != null) {
            image = ((Image[][]) objs[31])[((int[]) objs[0])[7]][index];
        }

        int translate = 0;
        // DirectGraphics flags for the same bits: FLIP_HORIZONTAL, FLIP_VERTICAL and ROTATE_90.
        translate += (trans & 1) != 0 ? 0x2000 : 0;
        translate += (trans & 2) != 0 ? 0x4000 : 0;
        translate += (trans & 4) != 0 ? 90 : 0;
        switch (phase) {
            case 0:
                if (image == null) {
                    // A cached short[] tile takes precedence; otherwise the tile is decoded into
                    // the shared buffer each draw.
                    vec = ((short[][][]) objs[32] != null && ((short[][][]) objs[32])[((int[]) objs[0])[7]] != null
                            && ((short[][][]) objs[32])[((int[]) objs[0])[7]][index] != null)
                            ? ((short[][][]) objs[32])[((int[]) objs[0])[7]][index] : decodePalettePixels(objs, index);
                    // 4444 is DirectGraphics' 16-bit ARGB 4444 pixel format, matching the short
                    // palette.
                    directGraphics.drawPixels(vec, ((boolean[]) objs[1])[1], 0, w, x, y, w, h, translate, 4444);
                    break;
                }
                screenGraphics.drawRegion(image, 0, 0, w, h, transformMap[trans & 0x07], x, y, 0);
                break;
        }
    }

    // Decodes a tile into the shared pixel buffer; ((short[]) objs[2])[0] selects the packing
    private static short[] decodePalettePixels(Object[] objs, int index) {
        if (((byte[]) objs[29]) == null || ((int[]) objs[30]) == null) {
            return null;
        }
        int width = ((byte[]) objs[6])[index] & 0xff;
        int height = ((byte[]) objs[7])[index] & 0xff;
        byte[] pixels = (byte[]) objs[29];
        int tllength = ((int[]) objs[30])[index];
        int pixelIndex = 0;
        int length = width * height;

        // The result is the shared pixelBuffer (128*128 entries), so each call overwrites the
        // previous tile and the caller must use it before decoding again. With an unmatched
        // packing code it comes back unchanged.
        short[] alpha = pixelBuffer;
        

        short[] color;
        if ((color = ((short[][]) objs[27])[((int[]) objs[0])[7]]) == null) {
            return null;
        }
        if (((short[]) objs[2])[0] == 25840) {
            // Low bits (mask objs[0][8]) pick the colour and the bits above shift objs[0][9] give
            // the run length minus one, because "divide-- >= 0" loops divide+1 times. With mask
            // 0x0F and shift 4, byte 0x23 writes colour 3 three times.
            while (pixelIndex < length) {
                int divide = pixels[tllength++] & 0xff;
                short newColor = color[(divide & ((int[]) objs[0])[8])];
                divide >>= ((int[]) objs[0])[9];
                while (divide-- >= 0) {
                    alpha[pixelIndex++] = newColor;
                }
            }
        } else if (((short[]) objs[2])[0] == 10225) {
            // A byte above 127 is a run of (byte - 128) pixels in the colour indexed by the next
            // byte; otherwise the byte itself is the colour index. For example, 0x85 0x07 writes
            // colour 7 five times.
            while (pixelIndex < length) {
                int divide = pixels[tllength++] & 0xff;
                if (divide > 127) {
                    short newColor = color[pixels[tllength++] & 0xff];
                    divide -= 128;

                    while (divide-- > 0) {
                        alpha[pixelIndex++] = newColor;
                    }
                } else {
                    alpha[pixelIndex++] = color[divide];
                }
            }
        } else if (((short[]) objs[2])[0] == 22258) {
            // A byte above 127 is followed by (byte - 128) literal colour indexes; otherwise it is
            // a run count for the next byte's colour. A count of 0 still consumes the colour byte.
            while (pixelIndex < length) {
                int t = pixels[tllength++] & 0xff;
                if (t > 127) {
                    t -= 128;

                    while (t-- > 0) {
                        alpha[pixelIndex++] = color[pixels[tllength++] & 0xff];
                    }

                } else {
                    short newColor = color[pixels[tllength++] & 0xff];

                    while (t-- > 0) {
                        alpha[pixelIndex++] = newColor;
                    }

                }

            }
        } else if (((short[]) objs[2])[0] == 5632) {
            while (pixelIndex < length) {
                alpha[pixelIndex++] = color[(pixels[tllength] >> 4) & 0x0F];
                alpha[pixelIndex++] = color[pixels[tllength] & 0x0F];
                tllength++;
            }
        } else if (((short[]) objs[2])[0] == 2048) {
            // 3 bits per pixel packed across byte boundaries, 8 pixels per 3 bytes. The breaks
            // after pixels 2 and 5 stop before reading a byte past the tile's end.
            while (pixelIndex < length) {
                alpha[pixelIndex++] = color[(pixels[tllength] >> 5) & 0x07];
                alpha[pixelIndex++] = color[(pixels[tllength] >> 2) & 0x07];
                if (pixelIndex >= length) {
                    break;
                }
                alpha[pixelIndex++] = color[(pixels[tllength] << 1) & 0x06 | (pixels[++tllength] >> 7) & 0x01];
                alpha[pixelIndex++] = color[(pixels[tllength] >> 4) & 0x07];
                alpha[pixelIndex++] = color[(pixels[tllength] >> 1) & 0x07];
                if (pixelIndex >= length) {
                    break;
                }
                alpha[pixelIndex++] = color[(pixels[tllength] << 2) & 0x04 | (pixels[++tllength] >> 6) & 0x03];
                alpha[pixelIndex++] = color[(pixels[tllength] >> 3) & 0x07];
                alpha[pixelIndex++] = color[(pixels[tllength] & 0x07)];
                tllength++;
            }
        } else if (((short[]) objs[2])[0] == 1024) {
            while (pixelIndex < length) {
                // 2 bits per pixel, 4 pixels per byte, high bits first.
                alpha[pixelIndex++] = color[(pixels[tllength] >> 6) & 0x03];
                alpha[pixelIndex++] = color[(pixels[tllength] >> 4) & 0x03];
                alpha[pixelIndex++] = color[(pixels[tllength] >> 2) & 0x03];
                alpha[pixelIndex++] = color[pixels[tllength] & 0x03];
                tllength++;
            }
        } else if (((short[]) objs[2])[0] == 512) {
            while (pixelIndex < length) {
                // 1 bit per pixel, 8 pixels per byte, most significant bit first.
                alpha[pixelIndex++] = color[(pixels[tllength] >> 7) & 0x01];
                alpha[pixelIndex++] = color[(pixels[tllength] >> 6) & 0x01];
                alpha[pixelIndex++] = color[(pixels[tllength] >> 5) & 0x01];
                alpha[pixelIndex++] = color[(pixels[tllength] >> 4) & 0x01];
                alpha[pixelIndex++] = color[(pixels[tllength] >> 3) & 0x01];
                alpha[pixelIndex++] = color[(pixels[tllength] >> 2) & 0x01];
                alpha[pixelIndex++] = color[(pixels[tllength] >> 1) & 0x01];
                alpha[pixelIndex++] = color[pixels[tllength] & 0x01];
                tllength++;
            }
        } else if (((short[]) objs[2])[0] == 22018) {
            while (pixelIndex < length) {
                alpha[pixelIndex++] = color[(pixels[tllength++] & 0xff)];
            }
        }
        return alpha;
    }

    // Same decoding as decodePalettePixels, into a new int array with the int palette
    private static int[] decodeIndexPixels(Object[] objs, int index) {
        if (((byte[]) objs[29]) == null || ((int[]) objs[30]) == null) {
            return null;
        }
        int width = ((byte[]) objs[6])[index] & 0xff;
        int height = ((byte[]) objs[7])[index] & 0xff;
        byte[] pixels = (byte[]) objs[29];
        int tllength = ((int[]) objs[30])[index];
        int pixelIndex = 0;
        int length = width * height;

        // The 7 spare slots take the overshoot when the last packed byte decodes past length; for
        // example, 10 pixels at 1 bit each read 2 bytes and write 16 slots.
        int[] alpha = new int[length + 7];
        int[] color = null;
        // Returns null when set objs[0][7] has no int palette.
        if ((color = ((int[][]) objs[26])[((int[]) objs[0])[7]]) == null) {
            return null;
        }
        if (((short[]) objs[2])[0] == 25840) {
            while (pixelIndex < length) {
                int divide = pixels[tllength++] & 0xff;
                int newColor = color[(divide & ((int[]) objs[0])[8])];
                divide >>= ((int[]) objs[0])[9];
                while (divide-- >= 0) {
                    alpha[pixelIndex++] = newColor;
                }
            }
        } else if (((short[]) objs[2])[0] == 10225) {
            while (pixelIndex < length) {
                int divide = pixels[tllength++] & 0xff;
                if (divide > 127) {
                    int newColor = color[pixels[tllength++] & 0xff];
                    divide -= 128;

                    while (divide-- > 0) {
                        alpha[pixelIndex++] = newColor;
                    }
                } else {
                    alpha[pixelIndex++] = color[divide];
                }
            }
        } else if (((short[]) objs[2])[0] == 22258) {
            while (pixelIndex < length) {
                int t = pixels[tllength++] & 0xff;
                if (t > 127) {
                    t -= 128;

                    while (t-- > 0) {
                        alpha[pixelIndex++] = color[pixels[tllength++] & 0xff];
                    }

                } else {
                    int newColor = color[pixels[tllength++] & 0xff];

                    while (t-- > 0) {
                        alpha[pixelIndex++] = newColor;
                    }

                }

            }
        } else if (((short[]) objs[2])[0] == 5632) {
            while (pixelIndex < length) {
                alpha[pixelIndex++] = color[(pixels[tllength] >> 4) & 0x0F];
                alpha[pixelIndex++] = color[pixels[tllength] & 0x0F];
                tllength++;
            }
        } else if (((short[]) objs[2])[0] == 2048) {
            while (pixelIndex < length) {
                alpha[pixelIndex++] = color[(pixels[tllength] >> 5) & 0x07];
                alpha[pixelIndex++] = color[(pixels[tllength] >> 2) & 0x07];
                if (pixelIndex >= length) {
                    break;
                }
                alpha[pixelIndex++] = color[(pixels[tllength] << 1) & 0x06 | (pixels[++tllength] >> 7) & 0x01];
                alpha[pixelIndex++] = color[(pixels[tllength] >> 4) & 0x07];
                alpha[pixelIndex++] = color[(pixels[tllength] >> 1) & 0x07];
                if (pixelIndex >= length) {
                    break;
                }
                alpha[pixelIndex++] = color[(pixels[tllength] << 2) & 0x04 | (pixels[++tllength] >> 6) & 0x03];
                alpha[pixelIndex++] = color[(pixels[tllength] >> 3) & 0x07];
                alpha[pixelIndex++] = color[(pixels[tllength] & 0x07)];
                tllength++;
            }
        } else if (((short[]) objs[2])[0] == 1024) {
            while (pixelIndex < length) {
                alpha[pixelIndex++] = color[(pixels[tllength] >> 6) & 0x03];
                alpha[pixelIndex++] = color[(pixels[tllength] >> 4) & 0x03];
                alpha[pixelIndex++] = color[(pixels[tllength] >> 2) & 0x03];
                alpha[pixelIndex++] = color[pixels[tllength] & 0x03];
                tllength++;
            }
        } else if (((short[]) objs[2])[0] == 512) {
            while (pixelIndex < length) {
                alpha[pixelIndex++] = color[(pixels[tllength] >> 7) & 0x01];
                alpha[pixelIndex++] = color[(pixels[tllength] >> 6) & 0x01];
                alpha[pixelIndex++] = color[(pixels[tllength] >> 5) & 0x01];
                alpha[pixelIndex++] = color[(pixels[tllength] >> 4) & 0x01];
                alpha[pixelIndex++] = color[(pixels[tllength] >> 3) & 0x01];
                alpha[pixelIndex++] = color[(pixels[tllength] >> 2) & 0x01];
                alpha[pixelIndex++] = color[(pixels[tllength] >> 1) & 0x01];
                alpha[pixelIndex++] = color[pixels[tllength] & 0x01];
                tllength++;
            }
        } else if (((short[]) objs[2])[0] == 22018) {
            while (pixelIndex < length) {
                alpha[pixelIndex++] = color[(pixels[tllength++] & 0xff)];
            }
        }
        return alpha;
    }

    private static int getCurrentFrame(Object[] objs) {
        return ((int[]) objs[0])[0];
    }

    private static void setCurrentFrame(Object[] objs, int frame) {
        ((int[]) objs[0])[0] = frame;
    }

    private static void initFrame(Object[] objs) {
        ((int[]) objs[0])[0] = (((byte[]) objs[7])[0] & 0xff) >> 1;
    }

    private static int getRawFrameCount(Object[] objs) {
        return ((byte[]) objs[7])[0] & 0xff;
    }

    private static short[] wrapTextLines(Object[] objs, byte[] textBuffer, int lineWidth) {
        int i;
        int len = textBuffer.length;
        short wordWidth = 0;
        short space = 0;
        short lineNum = 1;
        short spaceWidth = 0;
        boolean isSpace = false;
        int temp = 0;
        for (i = 0; i < len; i++) {
            char c;
            // Bytes are read as unsigned characters 0-255.
            if ((c = (char) (textBuffer[i] & 0xff)) == ' ') {
                // A space costs glyph 0's width plus the spacing in objs[14][0].
                space += ((byte[]) objs[6])[0] & 0xff;
                space += ((byte[]) objs[14])[0];
                spaceWidth = (short) i;
                isSpace = true;
                wordWidth = 0;

                if (space > lineWidth) {
                    isSpace = false;
                    int k = spaceWidth;
                    // Trailing spaces do not count toward the width of the line being closed.
                    while (k >= 0 && ((char) (textBuffer[k] & 0xff)) == ' ') {
                        k--;
                        space -= ((byte[]) objs[6])[0] & 0xff;
                        space -= ((byte[]) objs[14])[0];
                    }
                    while (spaceWidth < len && ((char) (textBuffer[spaceWidth] & 0xff)) == ' ') {
                        spaceWidth++;
                    }
                    
                    lineBreaks[lineNum++] = (short) (spaceWidth - 1 + 1);
                    lineBreaks[lineNum++] = (short) (space - temp);
                    space = 0;
                    // With the loop's i++, scanning resumes at the first non-space after the
                    // break.
                    i = spaceWidth - 1;
                }

            } else if (c == '\n') {

                lineBreaks[lineNum++] = (short) i;
                lineBreaks[lineNum++] = (short) (space);
                space = 0;
                wordWidth = 0;
            } else {
                byte[] text;
                int charIndex;

                // Control byte 2 takes the next byte as a raw glyph index; byte 1 skips the next
                // byte; other control bytes take no width.
                if (c < ' ') {
                    // 2: the next byte is a glyph index; 1: the next byte is skipped
                    if (c == 2) {
                        i++;
                        text = textBuffer;
                        charIndex = i;
                    } else if (c == 1) {
                        i++;
                        continue;
                    } else {
                        continue;
                    }
                } else {
                    text = (byte[]) objs[3];
                    charIndex = c;
                }

                charIndex = text[charIndex] & 0xff;

                // Glyphs beyond the limit, or frames at or past objs[0][2], fall back to glyph 0
                // with a space's width.
                if (charIndex >= getGlyphLimit(objs, 0)) {
                    charIndex = 0;
                }
                int frame = ((byte[]) objs[13])[charIndex] & 0xff;

                if (frame >= ((int[]) objs[0])[2]) {
                    frame = 0;
                    charIndex = 0;
                }
                int charWidth = frame == 0 ? (((byte[]) objs[6])[0] & 0xff) : ((((byte[]) objs[6])[frame] & 0xff) + ((byte[]) objs[14])[charIndex]);
                charWidth += ((byte[]) objs[14])[0];
                wordWidth += charWidth;
                space += charWidth;

                // Breaks only back at a space already seen on this line, so a single word wider
                // than lineWidth stays on one line.
                if (space > lineWidth && isSpace) {
                    isSpace = false;
                    int k = spaceWidth;
                    while (k >= 0 && ((char) (textBuffer[k] & 0xff)) == ' ') {
                        k--;
                        space -= ((byte[]) objs[6])[0] & 0xff;
                        space -= ((byte[]) objs[14])[0];
                    }
                    
                    lineBreaks[lineNum++] = (short) (spaceWidth + 1);
                    // The stored width excludes the word that moves down; i returns to the space
                    // so that word is measured again on the new line.
                    lineBreaks[lineNum++] = (short) (space - wordWidth);

                    space = 0;
                    i = spaceWidth;
                }
            }
        }
        // A final line is added only if it has width, so text ending in '\n' adds no empty line
        // and empty text gives 0 lines.
        if (space != 0) {
            lineBreaks[lineNum++] = (short) len;
            lineBreaks[lineNum++] = (short) (space);
        }
        // [0] = number of lines
        // then per line, from [1]: the index where the line ends, then the line's width
        lineBreaks[0] = (short) (lineNum / 2);
        return lineBreaks;
    }

}
