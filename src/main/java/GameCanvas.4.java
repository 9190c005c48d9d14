import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas implements Runnable {
    public static int measuredWidth;
    public static int measuredHeight;
    public static short[] linePositions = new short[100];
    /**
     * -1 in either bound means the whole array; drawing and measuring read only the window between
     * them, so it must be reset to -1 after use.
     */
    public static int ctxLineStart = -1;
    public static int ctxLineEnd = -1;

    private static void drawLines(Object[] context, byte[] text, short[] positions, int textWidth, int textHeight, int textIdx, int textQty, int flags) {
        short lineCount = positions[0];
        // A negative or too large count draws every line from textIdx to the last.
        if (textQty < 0 || textQty > lineCount - textIdx) {
            textQty = lineCount - textIdx;
        }
        int lineStep = (((byte[]) context[7])[0] & 0xFF) + getCurrentFrame(context);
        if ((flags & 0x20) != 0) {
            textHeight -= lineStep * (textQty - 1);
        } else if ((flags & 0x02) != 0) {
            textHeight -= (lineStep * (textQty - 1)) >> 1;
        }
        ((int[]) context[0])[1] = ((int[]) context[0])[7];
        for (int i = 0, n = textIdx; i < textQty; i++, n++) {
            // Line n ends at positions[2n+1] and its width is at positions[2n+2]; positions[0]
            // holds the line count.
            ctxLineStart = n > 0 ? positions[(n-1)<<1|1] : 0;
            ctxLineEnd = positions[n<<1|1];
            // skip the line break that ends the previous line
            if (text[ctxLineStart] == 0x0A) {
                ctxLineStart++;
            }
            int x2 = textWidth;
            int y2 = textHeight + i * lineStep;
            if ((flags & 0x2B) != 0) {
                if ((flags & 0x08) != 0) {
                    x2 -= positions[(n + 1) << 1];
                } else if ((flags & 0x01) != 0) {
                    x2 -= positions[(n + 1)<<1]>>1;
                }
                if ((flags & 0x20) != 0) {
                    y2 -= (((byte[]) context[7])[1] & 0xFF);
                } else if ((flags & 0x02) != 0) {
                    y2 -= (((byte[]) context[7])[1] & 0xFF) >>1;
                }
            }
            ((boolean[]) context[1])[0] = false;
            drawText(context, text, x2, y2, 0);
        }
        ctxLineStart = -1;
        ctxLineEnd = -1;
        ((int[]) context[0])[7] = ((int[]) context[0])[1];
    }

    private static void measureText(Object[] context, byte[] text) {
        measuredWidth = 0;
        // The height starts at one line, and each line break adds one more line step.
        measuredHeight = ((byte[]) context[7])[0] & 0xFF;
        int width = 0;
        int textIdx = ctxLineStart >= 0 ? ctxLineStart : 0;
        int textQty = ctxLineEnd >= 0 ? ctxLineEnd : text.length;
        for (int i = textIdx; i < textQty; i++) {
            int c = text[i] & 0xFF;
            int chr;
            if (c > 0x20) {
                chr = ((byte[]) context[3])[c] & 0xFF;
            } else if (c == 0x20) {
                width += (((byte[]) context[6])[0] & 0xFF) + ((byte[]) context[14])[0];
                continue;
            } else if (c == 0x0A) {
                if (width > measuredWidth) {
                    measuredWidth = width;
                }
                width = 0;
                measuredHeight += (((int[]) context[0])[0] + (((byte[]) context[7])[0] & 0xFF));
                continue;
            } else if (c == 0x01) {
                // colour code: skip its argument
                ++i;
                continue;
            } else if (c == 0x02) {
                // raw glyph index follows
                chr = text[++i] & 0xFF;
            } else {
                // Other control bytes below 0x20 take no space.
                continue;
            }
            int frm = ((byte[]) context[13])[chr] & 0xFF;
            if (frm == 0) {
                width += ((byte[]) context[6])[0] & 0xFF;
            } else {
                // The advance is the frame width plus a per-glyph offset; frame 0 uses the default
                // width with no offset.
                width += (((byte[]) context[6])[frm] & 0xFF) + ((byte[]) context[14])[chr];
            }
            width += ((byte[]) context[14])[0];
        }
        if (width > measuredWidth) {
            measuredWidth = width;
        }
        // Spacing is added after every glyph, so the last one is removed: two glyphs of width 5
        // with spacing 1 measure 5+1+5+1-1 = 11.
        if (measuredWidth > 0) {
            measuredWidth -= ((byte[]) context[14])[0];
        }
    }

    private static void drawString(Object[] context, String text, int textWidth, int textHeight, int flags) {
        drawText(context, text.getBytes(), textWidth, textHeight, flags);
    }

    private static void drawText(Object[] context, byte[] text, int textWidth, int textHeight, int flags) {

        // Read before it is set, so only an outer call that found it true saves and restores the
        // colour.
        boolean ctxReadyTmp = ((boolean[]) context[1])[0];
        ((boolean[]) context[1])[0] = true;

        int textPosX = textWidth;
        int textPosY = textHeight - ((byte[]) context[15])[0];

        if ((flags & 0x2B) != 0) {
            // Alignment measures only the current line window, so each line of a block is aligned
            // on its own.
            measureText(context, text);
            if ((flags & 0x08) != 0) {
                textPosX -= measuredWidth;
            } else if ((flags & 0x01) != 0) {
                textPosX -= measuredWidth >> 1;
            }
            if ((flags & 0x20) != 0) {
                textPosY -= measuredHeight;
            } else if ((flags & 0x02) != 0) {
                textPosY -= measuredHeight >> 1;
            }
        }

        // The aligned origin becomes the left margin that a line break returns to.
        textWidth = textPosX;
        textHeight = textPosY;

        // remember the current colour so it can be restored afterwards
        if (ctxReadyTmp) {
            ((int[]) context[0])[1] = ((int[]) context[0])[7];
        }

        int textIdx = ctxLineStart >= 0 ? ctxLineStart : 0;
        int textQty = ctxLineEnd >= 0 ? ctxLineEnd : text.length;

        for (int i = textIdx; i < textQty; i++) {

            int c = text[i] & 0xFF;
            int chr;

            if (c > 0x20) {
                chr = ((byte[]) context[3])[c] & 0xFF;
            } else if (c == 0x20) {
                textPosX += (((byte[]) context[6])[0] & 0xFF) + ((byte[]) context[14])[0];
                continue;
            } else if (c == 0x0A) {
                textPosX = textWidth;
                textPosY += (((int[]) context[0])[0] + (((byte[]) context[7])[0] & 0xFF));
                continue;
            } else if (c == 0x01) {
                // colour code: 0xFF restores the saved colour
                c = text[++i] & 0xFF;
                if (c == 0xFF) {
                    ((int[]) context[0])[7] = ((int[]) context[0])[1];
                } else {
                    // Values at or above context[0][5] are ignored and the colour stays unchanged.
                    if (c < ((int[]) context[0])[5]) {
                        ((int[]) context[0])[7] = c;
                    }
                }
                continue;
            } else if (c == 0x02) {
                // raw glyph index follows
                chr = text[++i] & 0xFF;
            } else {
                continue;
            }
            int frm = ((byte[]) context[13])[chr] & 0xFF;
            placeSprite(context, 0, chr, textPosX, textPosY, 0);
            if (frm == 0) {
                textPosX += ((byte[]) context[6])[0] & 0xFF;
            } else {
                textPosX += (((byte[]) context[6])[frm] & 0xFF) + ((byte[]) context[14])[chr];
            }
            textPosX += ((byte[]) context[14])[0];
        }

        if (ctxReadyTmp) {
            ((int[]) context[0])[7] = ((int[]) context[0])[1];
        }
    }

    // Stores start - 1, every index of the delimiter in [start, end) and end; returns the number of segments.
    private static int findDelimiters(byte[] data, int start, int end, int delimiter, int[] positions) {
        int count = 0;
        positions[0] = start - 1;
        for (int i = start; i < end; i++) {
            if ((data[i] & 0xFF) == delimiter) {
                count++;
                positions[count] = i;
            }
        }
        count++;
        positions[count] = end;
        return count;
    }

    private static void drawTextBlock(Object[] context, byte[] text, int textWidth, int textHeight, int flags) {
        drawTextRange(context, text, textWidth, textHeight, flags, 0, text.length);
    }

    private static void drawTextRange(Object[] context, byte[] text, int textWidth, int textHeight, int flags, int start, int end) {
        // Room for 100 entries allows at most 98 line breaks in the range.
        int[] breaks = new int[100];
        int lineCount = findDelimiters(text, start, end, 10, breaks);
        int lineStep = ((int[]) context[0])[0] + (((byte[]) context[7])[0] & 0xFF);
        // The block is shifted up by all but one line step so that the whole block is aligned, not
        // just its first line.
        if ((flags & 0x20) != 0) {
            textHeight -= lineStep * (lineCount - 1);
        } else if ((flags & 0x02) != 0) {
            textHeight -= (lineStep * (lineCount - 1)) >> 1;
        }
        for (int i = 0; i < lineCount; i++) {
            ctxLineStart = breaks[i] + 1;
            ctxLineEnd = breaks[i + 1];
            drawText(context, text, textWidth, textHeight + i * lineStep, flags);
        }
        ctxLineStart = -1;
        ctxLineEnd = -1;
    }

    private static void setCursorX(Object[] context, int X) {
        // This uses the same bound as the colour codes in drawText.
        if (X < ((int[]) context[0])[5]) {
            ((int[]) context[0])[7] = X;
        }
    }

    private static int getCursorX(Object[] context) {
        return ((int[]) context[0])[7];
    }

    private static short[] dimColors16(int type, short[] colors) {
        if (type < 0) {
            return colors;
        }
        if (type == 0) {
            return null;
        }
        short[] c = new short[colors.length];
        // Types other than 4 return an all-zero array of the same length.
        switch (type) {
            case 4:
                for (int i = 0; i < colors.length; i++) {
                    // Example: 0xF840 gives red (8+15)/2 = 11, green 2, blue 0, which is 0xFB20;
                    // alpha is kept.
                    int a = (colors[i] & 0xF000) >> 12;
                    int r = (colors[i] & 0x0F00) >> 8;
                    int g = (colors[i] & 0x00F0) >> 4;
                    int b = (colors[i] & 0x000F);
                    r = (r + 0x0F) / 2;
                    g /= 2;
                    b /= 2;
                    // Addition binds tighter than shift, so the nibbles are packed in the order a,
                    // r, g, b.
                    c[i] = (short)((((a << 4) + r << 4) + g << 4) + b);
                }
                break;
        }
        return c;
    }

    private static int[] dimColors32(int type, int[] colors) {
        if (type < 0) {
            return colors;
        }
        if (type == 0) {
            return null;
        }
        int[] c = new int[colors.length];
        switch (type) {
            case 4:
                for (int i = 0; i < colors.length; i++) {
                    // Alpha stays in place; example: 0xFF804000 becomes 0xFFBF2000.
                    int a = (colors[i] & 0xFF000000);
                    int r = (colors[i] & 0x00FF0000) >> 16;
                    int g = (colors[i] & 0x0000FF00) >> 8;
                    int b = (colors[i] & 0x000000FF);
                    r = (r + 0xFF) / 2;
                    g /= 2;
                    b /= 2;
                    c[i] = a | (r<<16) | (g<<8) | b;
                }
                break;
        }
        return c;
    }

    private static Object[] createBuffers() {
        Object objects[] = allocateArrays(18014467564822529L);
        ((int[]) objects[0])[0] = 0;
        return objects;
    }

    private static Object[] createFlaggedBuffers() {
        Object objects[] = allocateArrays(72233550593712130L);
        ((byte[]) objects[2])[0] = -1;
        return objects;
    }

    private static Object[] createState(int intDelta, int charWidth, int charHeight, int textWidth) {
        Object objects[] = allocateArrays(72233550593712130L);
        ((byte[]) objects[2])[0] = -1;
        ((int[]) objects[0])[0] = charWidth << 8;
        ((int[]) objects[0])[1] = charHeight << 8;
        ((byte[]) objects[2])[0] = (byte) intDelta;
        objects[4] = new int[4];
        ((short[]) objects[3])[3] = (short) textWidth;
        return objects;
    }

    private static void setFontStyle(Object[] script, int fontStyle) {
        ((byte[]) script[2])[1] = (byte) fontStyle;
    }

}
