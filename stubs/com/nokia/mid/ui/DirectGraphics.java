// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no registry serves.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectGraphics {
    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    /**
     * Sets the colour of the wrapped Graphics, alpha included: the Graphics' own fills and lines
     * that follow are blended with that alpha, until its next setColor.
     */
    public void setARGBColor(int argb) {
        g.setColor(argb & 0xffffff);
        // The emulator loads its Graphics class (J2SEDisplayGraphics) once more in the MIDlet's
        // class loader, where an instanceof test against this file's import never holds, so its
        // getGraphics is reached by name.
        try {
            Object awt = g.getClass().getMethod("getGraphics").invoke(g);
            if (awt instanceof java.awt.Graphics) {
                ((java.awt.Graphics) awt).setColor(new java.awt.Color(argb, true));
            }
        } catch (Exception e) {
        }
    }

    /**
     * Draws width x height pixels of format 4444 (ARGB, 4 bits each) at (x, y). manipulation adds
     * 0x2000 (flip left-right), 0x4000 (flip top-bottom) and 90 (turn a quarter counter-clockwise,
     * after the flips). Without transparency every pixel is drawn opaque.
     */
    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
            int width, int height, int manipulation, int format) {
        boolean flipX = (manipulation & 0x2000) != 0;
        boolean flipY = (manipulation & 0x4000) != 0;
        // Only a quarter turn of 90 is done here; 180 and 270, which the Nokia API also takes,
        // draw unturned.
        boolean rotate = (manipulation & ~0x6000) == 90;
        int[] argb = new int[width * height];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                // The format argument is ignored, so every array is read as 4444, though the Nokia
                // API also decodes other formats.
                int p = pixels[offset + row * scanlength + col] & 0xffff;
                int a = transparency ? (p >> 12) * 17 : 255;
                int c = a << 24 | ((p >> 8) & 15) * 17 << 16 | ((p >> 4) & 15) * 17 << 8 | (p & 15) * 17;
                int dx = flipX ? width - 1 - col : col;
                int dy = flipY ? height - 1 - row : row;
                if (rotate) {
                    // A quarter turn counter-clockwise: the image becomes height wide, width high.
                    argb[(width - 1 - dx) * height + dy] = c;
                } else {
                    argb[dy * width + dx] = c;
                }
            }
        }
        int w = rotate ? height : width;
        int h = rotate ? width : height;
        // Only the part inside the clip is handed on: the emulator's drawRGB does not clip.
        int x0 = Math.max(x, g.getClipX());
        int y0 = Math.max(y, g.getClipY());
        int x1 = Math.min(x + w, g.getClipX() + g.getClipWidth());
        int y1 = Math.min(y + h, g.getClipY() + g.getClipHeight());
        // Nor does it keep to the image it draws on, which a clip may reach past (the tile
        // buffer's decals set one), so the image's edges bound the part too; getImage is reached
        // by name like getGraphics above.
        Object image = null;
        try {
            image = g.getClass().getMethod("getImage").invoke(g);
        } catch (Exception e) {
        }
        if (image instanceof javax.microedition.lcdui.Image) {
            x0 = Math.max(x0, -g.getTranslateX());
            y0 = Math.max(y0, -g.getTranslateY());
            x1 = Math.min(x1, ((javax.microedition.lcdui.Image) image).getWidth() - g.getTranslateX());
            y1 = Math.min(y1, ((javax.microedition.lcdui.Image) image).getHeight() - g.getTranslateY());
        }
        if (x0 < x1 && y0 < y1) {
            g.drawRGB(argb, (y0 - y) * w + x0 - x, w, x0, y0, x1 - x0, y1 - y0, true);
        }
    }
}
