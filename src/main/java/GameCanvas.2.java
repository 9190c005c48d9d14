import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every member is static, so only one set of draw target, bounds and state values exists, shared
 * by all callers.
 */
public final class GameCanvas extends Canvas implements Runnable
{
    public static DirectGraphics directGraphics;
    public static Graphics screenGraphics;
    public static final int[] transformMap = new int[]{0, 2, 1, 3, 5, 7, 4, 6};
    public static int tickCount;
    public static int barPadding;
    public static int selectedIndex = -1;
    public static int hoverIndex = -1;
    public static int phase = 0;
    public static int scrollX;
    public static int scrollY;
    public static int lives2;
    public static int level;
    
    /**
     * Parses one little-endian resource blob into the slot array data_, with data_[0] as its int
     * header. Every count is an unsigned 16-bit value, so a zero count leaves that group's arrays
     * unset.
     */
    private static void loadSpriteData(final Object[] data_, final byte[] source, final int offset_)
    {
        int offset = offset_;
        // Only kind 1 carries the two extra per-frame arrays in data_[4] and data_[5]. Any other
        // kind goes straight to the width and height arrays.
        final byte kind = source[offset++];
        ((int[])data_[0])[2] = (source[offset++] & 0xFF) + ((source[offset++] & 0xFF) << 8);
        if(((int[])data_[0])[2] > 0)
        {
            if(kind == 1)
            {
                data_[0x4] = new byte[((int[])data_[0])[2]];
                data_[0x5] = new byte[((int[])data_[0])[2]];
                System.arraycopy(source, offset, (byte[])data_[0x4], 0, ((int[])data_[0])[2]);
                offset += ((int[])data_[0])[2];
                System.arraycopy(source, offset, (byte[])data_[0x5], 0, ((int[])data_[0])[2]);
                offset += ((int[])data_[0])[2];
            }
            data_[0x6] = new byte[((int[])data_[0])[2]];
            data_[0x7] = new byte[((int[])data_[0])[2]];
            System.arraycopy(source, offset, (byte[])data_[0x6], 0, ((int[])data_[0])[2]);
            offset += ((int[])data_[0])[2];
            System.arraycopy(source, offset, (byte[])data_[0x7], 0, ((int[])data_[0])[2]);
            offset += ((int[])data_[0])[2];
        }
        final int spriteCount;
        // The four per-sprite arrays are stored one after another, each spriteCount bytes long,
        // and are read in that order.
        if((spriteCount = (source[offset++] & 0xFF) + ((source[offset++] & 0xFF) << 8)) > 0)
        {
            data_[0xD] = new byte[spriteCount];
            data_[14] = new byte[spriteCount];
            data_[15] = new byte[spriteCount];
            data_[17] = new byte[spriteCount];
            System.arraycopy(source, offset, (byte[])data_[0xD], 0, spriteCount);
            offset += spriteCount;
            System.arraycopy(source, offset, (byte[])data_[14], 0, spriteCount);
            offset += spriteCount;
            System.arraycopy(source, offset, (byte[])data_[15], 0, spriteCount);
            offset += spriteCount;
            System.arraycopy(source, offset, (byte[])data_[17], 0, spriteCount);
            offset += spriteCount;
        }
        final int subCount;
        if((subCount = (source[offset++] & 0xFF) + ((source[offset++] & 0xFF) << 8)) > 0)
        {
            data_[0x9] = new byte[subCount];
            data_[0xA] = new short[subCount];
            System.arraycopy(source, offset, (byte[])data_[0x9], 0, subCount);
            offset += subCount;
            // data_[10][i] is the sum of the counts before i. For example, counts 3,0,2 give
            // 0,3,3. The running total is a short, so it wraps past 32767.
            short o = 0x0;
            for(int i = 0; i < subCount; i++)
            {
                ((short[])data_[0xA])[i] = o;
                o += (short)(((byte[])data_[0x9])[i] & 0xFF);
            }
        }
        final int unitNum2;
        if((unitNum2 = (source[offset++] & 0xFF) + ((source[offset++] & 0xFF) << 8)) > 0)
        {
            data_[0x14] = new byte[unitNum2];
            data_[21] = new byte[unitNum2];
            data_[22] = new byte[unitNum2];
            data_[23] = new byte[unitNum2];
            data_[24] = new byte[unitNum2];
            System.arraycopy(source, offset, (byte[])data_[0x14], 0, unitNum2);
            offset += unitNum2;
            System.arraycopy(source, offset, (byte[])data_[21], 0, unitNum2);
            offset += unitNum2;
            System.arraycopy(source, offset, (byte[])data_[22], 0, unitNum2);
            offset += unitNum2;
            System.arraycopy(source, offset, (byte[])data_[23], 0, unitNum2);
            offset += unitNum2;
            System.arraycopy(source, offset, (byte[])data_[24], 0, unitNum2);
            offset += unitNum2;
        }
        final int unitNum;
        if((unitNum = (source[offset++] & 0xFF) + ((source[offset++] & 0xFF) << 8)) > 0)
        {
            data_[0x12] = new byte[unitNum];
            data_[0x13] = new short[unitNum];
            System.arraycopy(source, offset, (byte[])data_[0x12], 0, unitNum);
            offset += unitNum;
            // data_[19] is the matching running offset into the data_[20]..data_[24] tables.
            // drawSpriteAt and lookupByte index through it.
            short o = 0x0;
            for(int i = 0; i < unitNum; i++)
            {
                ((short[])data_[0x13])[i] = o;
                o += (short)((byte[])data_[0x12])[i];
            }
        }
        // skip two bytes
        offset++;
        offset++;
        ((int[])data_[0])[4] =
        (
            (source[offset++] & 0xFF) +
            ((source[offset++] & 0xFF) << 8) +
            ((source[offset++] & 0xFF) << 16) +
            ((source[offset++] & 0xFF) << 24)
        );
        // Bit 24 of the 32-bit flags word just read selects the colour-table path. Bit 29 selects
        // the prebuilt-image path.
        if(0 != (((int[])data_[0])[4] & 1 << 24))
        {
            short cSignature = (short)((source[offset++] & 0xFF) + ((source[offset++] & 0xFF) << 8));
            ((int[])data_[0])[5] = source[offset++] & 0xFF;
            // A byte cannot hold 256, so a stored 0 means a 256-entry palette.
            final int tempPixM = ((int[])data_[0])[6] = source[offset++] & 0xFF;
            if(tempPixM == 0)
            {
                ((int[])data_[0])[6] = 256;
            }
            // Only 17 palette rows exist. A palette count above 17 fails with an array index
            // error.
            data_[27] = new short[17][];
            data_[0x1A] = new int[17][];
            // Read the colour tables
            for(int row = 0; row < ((int[])data_[0])[5]; row++)
            {
                ((short[][])data_[27])[row] = new short[((int[])data_[0])[6]];
                ((int[][])data_[26])[row] = new int[((int[])data_[0])[6]];
                if(cSignature == (short)0x8888)
                {
                    for(int col = 0; col < ((int[])data_[0])[6]; col++)
                    {
                        final int j;
                        // Each entry is 32-bit ARGB, low byte first. Any entry whose alpha is not
                        // 0xFF marks the set as needing alpha, and that flag is later passed to
                        // createRGBImage.
                        int k = (source[offset++] & 0xFF) + ((source[offset++] & 0xFF) << 8) + ((source[offset++] & 0xFF) << 16) + ((source[offset++] & 0xFF) << 24);
                        if(((k & 0xFF000000) != 0xFF000000))
                        {
                            ((boolean[])data_[1])[1] = true;
                        }
                        // Keeps the top nibble of each channel as a 16-bit ARGB4444 value. For
                        // example, 0xFF336699 gives 0xF369. The sign-extended high bits are
                        // dropped by the short cast.
                        j = k;
                        ((short[][])data_[27])[row][col] = (short)((j & 0xF0000000) >> 16 | (j & 0xF00000) >> 12 | (j & 0xf000) >> 8 | (j & 0xf0) >> 4);
                        ((int[][])data_[26])[row][col] = (int)(k);
                    }
                }
                else
                if(cSignature == (short)0x4444)
                {
                    for(int col = 0; col < ((int[])data_[0])[6]; col++)
                    {
                        // Each entry is stored as ARGB4444, and the int form repeats each nibble.
                        // For example, 0xF369 gives 0xFF336699.
                        int k = (source[offset++] & 0xFF) + ((source[offset++] & 0xFF) << 8);
                        if((k & 0xf000) != 0xf000)
                        {
                            ((boolean[])data_[1])[1] = true;
                        }
                        ((short[][])data_[27])[row][col] = (short)(k & 0xFFFF);
                        ((int[][])data_[26])[row][col] = (int)((k & 0xf000) << 16 | (k & 0xf000) << 12 | (k & 0xf00) << 12 | (k & 0xf00) << 8 | (k & 0xf0) << 8 | (k & 0xf0) << 4 | (k & 0xf) << 4 | k & 0xf);
                    }
                }
                else
                if(cSignature == (short)0x6505)
                {
                    for(int col = 0; col < ((int[])data_[0])[6]; col++)
                    {
                        final int v = (source[offset++] & 0xFF) + ((source[offset++] & 0xFF) << 8);
                        int alpha = 0xff000000;
                        // In this 16-bit RGB565 format, the value 0xF81F is the only way to get a
                        // transparent entry.
                        if(v == 0xf81f)
                        {
                            // magenta marks a transparent colour
                            alpha = 0;
                            ((boolean[])data_[1])[1] = true;
                        }
                        // Each channel is shifted to the top of its byte with no low-bit fill. For
                        // example, 0xFFFF gives 0xFFF8FCF8. The short form keeps the top nibbles
                        // as 4444.
                        final int j = alpha | (v & 0xf800) << 8 | (v & 0x7e0) << 5 | (v & 0x1f) << 3;
                        ((short[][])data_[27])[row][col] = (short)((j >> 24 & 0xf0) << 8 | (j >> 16 & 0xf0) << 4 | j >> 8 & 0xf0 | (j & 0xf0) >> 4);
                        ((int[][])data_[26])[row][col] = j;
                    }
                }
            }
            // Read the pixel format and derive the index bit width and mask
            ((short[])data_[2])[0] = (short)((source[offset++] & 0xFF) + ((source[offset++] & 0xFF) << 8));
            // Derives the index bit width in header[9] and its mask in header[8] from the palette
            // size. For example, 16 entries give 4 bits and mask 15, 5 entries give 3 and 7, and 1
            // entry gives 0 and 0.
            if(((short[])data_[2])[0] == (short)0x64F0)
            {
                int m = ((int[])data_[0])[6] - 1;
                ((int[])data_[0])[8] = 1;
                ((int[])data_[0])[9] = 0;
                while(m != 0)
                {
                    m >>= 1;
                    ((int[])data_[0])[8] <<= 1;
                    ((int[])data_[0])[9]++;
                }
                ((int[])data_[0])[8]--;
            }
            // Read the per-frame pixel data
            if(((int[])data_[0])[2] > 0)
            {
                data_[0x1E] = new int[((int[])data_[0])[2]];
                int j = 0;
                // The first pass only measures: it walks the length-prefixed frame blocks with its
                // own cursor to size one shared buffer. For example, lengths 10 and 6 give offsets
                // 0 and 10 and a total of 16. The second pass copies the blocks using offset.
                for(int k=offset,i=0;i<((int[])data_[0])[2];i++)
                {
                    final int c = ((source[k++]&0xff)<<0) + ((source[k++]&0xff)<<8);
                    ((int[])data_[30])[i] = j;
                    k += c;
                    j += c;
                }
                data_[0x1D] = new byte[j];
                for(int i=0;i<((int[])data_[0])[2];i++)
                {
                    final int c = ((source[offset++]&0xff)<<0) + ((source[offset++]&0xff)<<8);
                    System.arraycopy(source,offset,(byte[])data_[29],((int[])data_[30])[i],c);
                    offset += c;
                }
            }
        }
        if(0 != (((int[])data_[0])[4] & 1 << 29))
        {
            ((int[])data_[0])[5] = source[offset++] & 0xFF;
            final int tempPixM = ((int[])data_[0])[6] = source[offset++] & 0xFF;
            if(tempPixM == 0)
            {
                ((int[])data_[0])[6] = 256;
            }
            final int sprData;
            // Byte length of the shared block placed at pixOffset2.
            sprData = (source[offset++] & 0xFF) + ((source[offset++] & 0xFF) << 8);
            final int palOffset = 41;
            // With p palette entries, palOffset + 3p + 4 equals clrOffset. For p = 16, clrOffset
            // is 93, pixOffset2 is 121 and the buffer holds 121 + sprData bytes.
            final int clrOffset = 33 + ((int[])data_[0])[6] * 3 + 12;
            final int pixOffset2 = clrOffset + ((int[])data_[0])[6] + 12;
            final int pixCntOffset = pixOffset2 + sprData;
            data_[0x1D] = new byte[pixCntOffset];
            System.arraycopy(source,offset,(byte[])data_[0x1D],0,palOffset);
            offset += palOffset;
            System.arraycopy(source,offset,(byte[])data_[0x1D],clrOffset,8);
            offset += 8;
            System.arraycopy(source,offset,(byte[])data_[0x1D],pixOffset2,sprData);
            offset += sprData;
            data_[28] = new byte[((int[])data_[0])[5]][];
            // n is the size of each palette's leading block. Each stored block is n bytes, then a
            // length byte's worth of extra bytes, then 4 trailing bytes.
            final int n = ((int[])data_[0])[6] * 3 + 4;
            for(int i = 0; i < ((int[])data_[0])[5]; i++)
            {
                final int len = n + (source[offset++] & 0xFF) + 4;
                ((byte[][])data_[28])[i] = new byte[len];
                System.arraycopy(source,offset,((byte[][])data_[28])[i],0,len);
                offset += len;
            }
            data_[0x1F] = new Image[((int[])data_[0])[5]][];
            for(int i = 0; i < ((int[])data_[0])[5]; i++)
            {
                // The leading block lands exactly at clrOffset, and the 8 bytes copied there
                // earlier are stepped over. The extra bytes, the 0xFF padding up to p entries and
                // the 4 trailing bytes then end exactly at pixOffset2. This holds only while that
                // length byte is at most p.
                System.arraycopy(((byte[][])data_[28])[i],0,(byte[])data_[29],palOffset,n);
                int k = palOffset + n;
                k += 8;
                final int m = ((byte[][])data_[28])[i].length - n - 4;
                System.arraycopy(((byte[][])data_[28])[i], n, (byte[])data_[29], k, m);
                k += m;
                // pad the remaining entries with 0xFF
                for(int l = m; l < ((int[])data_[0])[6]; l++)
                {
                    ((byte[])data_[29])[k++] = (byte)0xFF;
                }
                System.arraycopy(((byte[][])data_[28])[i], n + m, (byte[])data_[29], k, 4);
                ((Image[][])data_[31])[i] = new Image[1];
                ((Image[][])data_[31])[i][0] = Image.createImage((byte[])data_[29], 0, pixCntOffset);
            }
            // The template and per-palette blocks are dropped once every palette has its Image.
            data_[0x1D] = (data_[28] = null);
        }
        // 25 remap slots, filled lazily by applyRemap. A header[3] value of -1 means no slot is
        // selected.
        data_[25] = new short[25][];
        ((int[])data_[0])[3] = -1;
        
        System.gc();
    }
    
    
    /**
     * Builds Images for frames o..f inclusive, for one palette. An f of -1 means the last frame.
     * Nothing is built when there are zero frames.
     */
    private static void cacheImages(final Object[] data_, final int spriteIndex, int o, int f, final int m)
    {
        if (((int[])data_[0])[2] == 0) return;
        if(f == -1) f = ((int[])data_[0])[2] - 1;
        final int index = spriteIndex;
        if((Image[][])data_[31] == null)
        {
            data_[0x1F] = new Image[((int[])data_[0])[5]][];
        }
        if(0 != (((int[])data_[0])[4] & 1 << 24))
        {
            if(((Image[][])data_[31])[index] == null)
            {
                ((Image[][])data_[31])[index] = new Image[((int[])data_[0])[2]];
            }
            // A non-negative m shares palette m's Image references instead of decoding, so palette
            // m must already be built.
            if(m >= 0)
            {
                for(int i = o; i <= f; i++)
                {
                    ((Image[][])data_[31])[index][i] = ((Image[][])data_[31])[m][i];
                }
            }
            else
            {
                // header[7] holds index only while these frames decode, and the caller's value is
                // restored afterwards.
                final int pBi = ((int[])data_[0])[7];
                ((int[])data_[0])[7] = index;
                System.gc();
                for(int i = o; i <= f; i++)
                {
                    // A frame skipped here, for a zero flag, zero width, zero height or no pixels,
                    // stays null.
                    if((byte[])data_[8] != null && ((byte[])data_[8])[i] == 0) continue;
                    final int w;
                    if((w = ((byte[])data_[6])[i] & 0xFF) <= 0) continue;
                    final int h;
                    if((h = ((byte[])data_[7])[i] & 0xFF) <= 0) continue;
                    final int[] pixels;
                    if((pixels = decodeIndexPixels(data_, i)) == null) continue;
                    ((Image[][])data_[31])[index][i] = Image.createRGBImage(pixels, w, h, ((boolean[])data_[1])[1]);
                }
                System.gc();
                ((int[])data_[0])[7] = pBi;
            }
        }
        System.gc();
    }
    
    
    /**
     * Same range and sharing rules as cacheImages. This does nothing once clearRenderCache has
     * dropped data_[29].
     */
    private static void cacheShorts(final Object[] data_, final int spriteIndex, int o, int f, final int m)
    {
        if (((int[])data_[0])[2] == 0) return;
        if((byte[])data_[29] == null) return;
        if(f == -1) f = ((int[])data_[0])[2] - 1;
        final int index = spriteIndex;
        if((short[][][])data_[32] == null)
        {
            data_[32] = new short[((int[])data_[0])[5]][][];
        }
        if(((short[][][])data_[32])[index] == null)
        {
            ((short[][][])data_[32])[index] = new short[((int[])data_[0])[2]][];
        }
        if(m >= 0)
        {
            for(int i = o; i <= f; i++)
            {
                ((short[][][])data_[32])[index][i] = ((short[][][])data_[32])[m][i];
            }
        }
        else
        {
            final int pBi = ((int[])data_[0])[7];
            ((int[])data_[0])[7] = index;
            System.gc();
            for(int i = o; i <= f; i++)
            {
                final int w;
                if((w = ((byte[])data_[6])[i] & 0xFF) <= 0) continue;
                final int h;
                if((h = ((byte[])data_[7])[i] & 0xFF) <= 0) continue;
                final int sz = w * h;
                final short[] s = decodePalettePixels(data_, i);
                ((short[][][])data_[32])[index][i] = new short[sz];
                // The decoded array must hold at least w*h entries, and only that many are kept.
                System.arraycopy(s, 0, ((short[][][])data_[32])[index][i], 0, sz);
            }
            System.gc();
            ((int[])data_[0])[7] = pBi;
        }
        System.gc();
    }
    
    /**
     * Releases the pixel buffers. Later cacheShorts calls then return without work.
     */
    private static void clearRenderCache(final Object[] data_)
    {
        if(0 != (((int[])data_[0])[4] & 1 << 29)) data_[28] = null;
        data_[0x1D] = null;
        data_[0x1E] = null;
        
        System.gc();
    }
    
    /**
     * The table is lazily created as an identity map over all frames. Each call then overwrites
     * entries on top of what is already there.
     */
    private static void applyRemap(final Object[] data_,final int index,final byte[] indices)
    {
        if(indices == null) return;
        
        if(((short[][])data_[25])[index] == null)
        {
            ((short[][])data_[25])[index] = new short[((int[])data_[0])[2]];
            short i = 0;
            while(i < ((int[])data_[0])[2])
            {
                ((short[][])data_[25])[index][i] = i;
                i ++;
            }
        }
        // indices holds 4-byte pairs, each a source frame then a target frame, both 16-bit
        // little-endian. For example, 02 00 05 00 maps frame 2 to 5. The length must be a multiple
        // of 4.
        for(int i = 0; i < indices.length;)
        {
            final int j = ((indices[i++] & 0xFF) + ((indices[i++] & 0xFF) << 8));
            final int k = ((indices[i++] & 0xFF) + ((indices[i++] & 0xFF) << 8));
            ((short[][])data_[25])[index][j] = (short)k;
        }
    }
    
    private static void setSlot(final Object[] data_, final int p)
    {
        ((int[])data_[0])[3] = p;
    }
    
    private static int lookupByte(final Object[] data_, final int i, final int s)
    {
        return ((byte[])data_[21])[((short[])data_[19])[i] + s] & 0xFF;
    }
    
    private static int getUnitValue(final Object[] data_, final int i)
    {
        return ((byte[])data_[18])[i] & 0xFF;
    }
    
    private static int getSubCount(final Object[] data_, final int i)
    {
        return ((byte[])data_[9])[i] & 0xFF;
    }
    
    /**
     * Seeds the four statics at ±102400 and draws with phase 1. Whatever the draw leaves there is
     * returned in b[0..3].
     */
    private static void measureSprite(final Object[] data_, final int[] b, final int spriteIndex, final int i, final int x, final int y, final int dir)
    {
        scrollX = scrollY = 102400;
        lives2 = level = -102400;
        phase = 1;
        drawSpriteAt(data_,spriteIndex,i,x,y,dir);
        phase = 0;
        b[0] = scrollX;
        b[1] = scrollY;
        b[2] = lives2;
        b[3] = level;
    }
    
    private static void measureFrames(final Object[] data_, final int[] b, final int slot, final int x, final int y, final int anchor)
    {
        // Seeds the statics at ±26214400, which is 256 times the sprite bounds seed.
        scrollX = scrollY = 26214400;
        lives2 = level = -26214400;
        phase = 1;
        drawFrames(data_,slot,x,y,anchor);
        phase = 0;
        b[0] = scrollX;
        b[1] = scrollY;
        b[2] = lives2;
        b[3] = level;
    }
    
    private static void measureTile(final Object[] data_, final int[] b, final int tile, final int x, final int y, final int dir)
    {
        scrollX = scrollY = 102400;
        lives2 = level = -102400;
        phase = 1;
        drawTile(data_,tile,x,y,dir);
        phase = 0;
        b[0] = scrollX;
        b[1] = scrollY;
        b[2] = lives2;
        b[3] = level;
    }
    
    /**
     * Both statics are replaced, so every later draw goes to g until the next call.
     */
    private static void setGraphics(final Graphics g)
    {
        screenGraphics = g;
        directGraphics = DirectUtils.getDirectGraphics(screenGraphics);
    }
    
    private static void drawStringOn(final Object[] data_, final Graphics g, final String s, final int x, final int y, final int anchor)
    {
        setGraphics(g);
        drawString(data_,s,x,y,anchor);
    }
    
    
    private static void drawTextOn(final Object[] data_, final Graphics g, final byte[] s, final int x, final int y, final int anchor)
    {
        setGraphics(g);
        drawText(data_,s,x,y,anchor);
    }
    
    
    private static void drawLinesOn(final Object[] data_, final Graphics g, final byte[] s, final short[] offsets, final int lineN, final int prefBreakLn, final int x, final int y, final int anchor)
    {
        setGraphics(g);
        drawLines(data_,s,offsets,lineN,prefBreakLn,x,y,anchor);
    }
    
    private static void drawWholeTextOn(final Object[] data_, final Graphics g, final byte[] s, final int x, final int y, final int anchor)
    {
        setGraphics(g);
        drawWholeText(data_,s,x,y,anchor);
    }
    
    
    private static void drawSpriteAtOn(final Object[] data_, final Graphics g, final int slot, final int i, final int x, final int y, final int dir)
    {
        setGraphics(g);
        drawSpriteAt(data_,slot,i,x,y,dir);
    }
    
    
    private static void drawFramesOn(final Object[] data_, final Graphics g,final int slot, final int x, final int y, final int anchor)
    {
        setGraphics(g);
        drawFrames(data_,slot,x,y,anchor);
    }
    
    private static void drawTileOn(final Object[] data_, final Graphics g,final int tile, final int x, final int y, final int dir)
    {
        setGraphics(g);
        drawTile(data_,tile,x,y,dir);
    }
    
    private static void measureSpriteDirect(final Object[] data_, final int[] b, final int spriteIndex, final int i, final int x, final int y, final int dir)
    {
        measureSprite(data_,b,spriteIndex,i,x,y,dir);
    }
    
    private static void measureFramesDirect(final Object[] data_, final int[] b, final int slot, final int x, final int y, final int anchor)
    {
        measureFrames(data_,b,slot,x,y,anchor);
    }
    
    private static void drawSpriteAt(final Object[] data_,final int spriteIndex, final int i, final int x, final int y, final int dir)
    {
        final int index = ((short[])data_[19])[spriteIndex] + i;
        final int paletteN = ((byte[])data_[0x14])[index] & 0xFF;
        // The low 8 bits come from data_[20] and bits 8-9 from the top two bits of data_[24],
        // giving 0..1023. For example, 5 with 0x80 gives 517.
        final int objSlot = paletteN | ((((byte[])data_[24])[index] & 0xC0) << 2);
        int dispX;
        int dispY;
        if(0 == (dir & 0x04))
        {
            // The offsets are signed bytes, mirrored when dir bit 0 or bit 1 is set.
            dispX = (0 != (dir & 1)) ? (x - ((byte[])data_[22])[index]) : (x + ((byte[])data_[22])[index]);
            dispY = (0 != (dir & 2)) ? (y - ((byte[])data_[23])[index]) : (y + ((byte[])data_[23])[index]);
        }
        else
        {
            dispX = (0 != (dir & 1)) ? (x - ((byte[])data_[22])[index]) : (x + ((byte[])data_[22])[index]);
            dispY = (0 != (dir & 2)) ? (y - ((byte[])data_[23])[index]) : (y + ((byte[])data_[23])[index]);
        }
        // & binds before ^, so the part's own low-nibble flags toggle the caller's dir.
        drawFrames(data_,objSlot, dispX, dispY, dir ^ ((byte[])data_[24])[index] & 0x0F);
    }
    
    private static void drawFrames(final Object[] data_, final int slot, final int x, final int y, final int dir)
    {
        final int subCount;
        // A slot with no sub-parts draws nothing. Otherwise the parts are placed in order, so
        // later ones cover earlier ones.
        if((subCount = ((byte[])data_[9])[slot] & 0xFF) == 0) return;
        for(int k = 0; k < subCount; k++) placeSprite(data_,slot,k,x,y,dir);
    }
    
}
