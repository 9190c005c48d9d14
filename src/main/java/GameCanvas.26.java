import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public static int gameState;
    public static short[] scratchShorts = new short[100];
    public static int selectedIndex = -1;
    public static short[] pixelBuffer = new short[16384];
    public static int frameCounter = 0;
    public static int gameMode;
    public static int statusText;
    public static int animFrame;
    public static final byte[] frameOffsetsX = {-1, -4, 4, 3, -3, 7, -13, -10, -10, 13, 10, 10};
    public static final byte[] frameOffsetsY = {-33, -29, -29, -15, -15, -15, -24, -27, -19, -24, -27, -19};
    public static Object[] activeSprite;
    public static int accelCharge;
    public static int anchorX;
    public static int targetX;
    public static int direction;
    public static int targetY;
    public static int comboCount;
    public static int cameraStartX;
    public static int alertTimer;
    public static int lives;
    public static int offsetY3;
    public static int offsetX3;
    public static int textHeight;
    public static int textScrollStep;
    public static int stepCount;
    public static int cameraX;
    public static int cameraY;
    public static boolean isPaused;
    public static int targetCount;
    public static final int[] directionDx = {-1, 1, 0, 0};
    public static int nextLevel;
    public static int textOffsetX;
    public static final byte[] levelThresholds = {0, 5, 9, 13, 21, 25, 29, 37, 57};
    public static int animTimer;
    public static int spawnTimer;
    public static int dirtyFlags;
    public static int redrawFlag;
    public static Object[][] spriteSheets;
    public static Object[] screenFont;
    public static Object[] dialogFont;
    public static String statusMessage;
    public static Image backBuffer;
    public static Graphics backGraphics;
    public static int tickCount;
    public static long lastTickTime;
    public static Image splashImage;
    public static short[] tileAttributes;
    public static byte[] paletteMap;
    public static byte soundSetting;
    public static int pendingMode;
    public static Object[] cameraTemplate;
    public static Object[] cameraObject;
    public static byte[] dialogText;
    public static int dialogOffset;
    public static int dialogIcon;
    public static int dialogSlide;
    public static int dialogSlideStep;
    public static int titleTextId;
    public static int titleDelay;
    public static int titlePhase;
    public static int titleCounter;
    public static int titleFade;
    public static byte[] currentTextBytes;
    public static int currentTextId;
    public static byte[] messageBytes;
    public static int messageParam;
    public static int scrollPixelX;
    public static int scrollPixelY;
    public static int tileOriginX;
    public static int tileOriginY;
    public static int scrollTileX;
    public static int scrollTileY;
    public static boolean needsRedraw;
    public static int viewX;
    public static int viewY;
    public static int viewWidth;
    public static int viewHeight;
    public static int fadeAlpha;
    public static int blinkCounter;
    public static int messageTextId;
    public static boolean messagePending;
    public static byte[][][] mapData;
    public static int currentMap;
    public static byte[] frameData;
    public static int mapWidth2;
    public static Object[][] entities;
    public static int entityCount2;
    public static Object[][] itemSprites;
    public static int itemCount2;
    public static boolean endingShown;
    public static String[] helpLines;
    public static int keyState;

    // Copies the 256x240 wrapping back buffer into the view, split where the scroll position wraps.
    private static void drawScrolledBackground(Graphics g) {
        // The back buffer wraps at 256 by 240 pixels. The source offset is folded back only once,
        // so it must stay below twice the buffer size.
        int scrollX = scrollTileX << 4;
        int scrollY = scrollTileY << 4;
        int srcX = (scrollTileX - tileOriginX << 4) + scrollPixelX;
        int srcY = (scrollTileY - tileOriginY << 4) + scrollPixelY;
        if (srcX > 256) srcX -= 256;
        if (srcY > 240) srcY -= 240;

        // A view is split only when its source start lies past the scroll origin and the view
        // would run over the buffer edge. For example, srcX 250 with viewWidth 208 gives a 6-pixel
        // strip from the right edge, then the rest from x 0.
        boolean fitsX = !(srcX >= scrollX && srcX > 256 - viewWidth);
        boolean fitsY = !(srcY >= scrollY && srcY > 240 - viewHeight);

        if (fitsX) {
            if (fitsY) {
                drawBackBufferClipped(g, viewX, viewY, viewWidth, viewHeight, viewX - srcX, viewY - srcY);
            } else {
                int h = 240 - srcY;
                drawBackBufferClipped(g, viewX, viewY, viewWidth, h, viewX - srcX, viewY - srcY);
                drawBackBufferClipped(g, viewX, viewY + h, viewWidth, viewHeight - h, viewX - srcX, viewY + h);
            }
        } else if (fitsY) {
            int w = 256 - srcX;
            drawBackBufferClipped(g, viewX, viewY, w, viewHeight, viewX - srcX, viewY - srcY);
            drawBackBufferClipped(g, viewX + w, viewY, viewWidth - w, viewHeight, viewX + w, viewY - srcY);
        } else {
            int w = 256 - srcX;
            int h = 240 - srcY;
            drawBackBufferClipped(g, viewX, viewY, w, h, viewX - srcX, viewY - srcY);
            drawBackBufferClipped(g, viewX + w, viewY, viewWidth - w, h, viewX + w, viewY - srcY);
            drawBackBufferClipped(g, viewX, viewY + h, w, viewHeight - h, viewX - srcX, viewY + h);
            drawBackBufferClipped(g, viewX + w, viewY + h, viewWidth - w, viewHeight - h, viewX + w, viewY + h);
        }
    }

    private static void drawBackBufferClipped(Graphics g, int clipX, int clipY, int clipW, int clipH, int imgX, int imgY) {
        g.setClip(clipX, clipY, clipW, clipH);
        g.drawImage(backBuffer, imgX, imgY, 0);
    }

    private static void triggerObjectById(int id) {
        // Entities are searched before items. Only the first match with this id at slot 3 is
        // triggered.
        for (int i = 0; i < entityCount2; ++i) {
            if (((short[]) entities[i][3])[3] == id) {
                setObjectState(entities[i], 0, 0);
                return;
            }
        }
        for (int i = 0; i < itemCount2; ++i) {
            if (((short[]) itemSprites[i][3])[3] == id) {
                setObjectState(itemSprites[i], 0, 0);
                return;
            }
        }
    }

    private static void drawObjectAtTile(Object[] obj, int frame, int tile) {
        // Converts a linear tile index into pixels. For example, index 37 with width 10 gives
        // column 7 and row 3, so x 112 and y 48.
        int y = tile / mapWidth2 << 4;
        drawObjectWrapped(obj, frame, tile % mapWidth2 << 4, y);
    }

    // Draws an object into the wrapping back buffer, limited to the visible tile window.
    private static void drawObjectWrapped(Object[] obj, int frame, int x, int y) {
        // Camera coordinates are fixed point with 8 fraction bits, and a tile is 16 pixels, so the
        // shifts give a tile index. The visible window is then 13 by 10 tiles from there.
        int left = -(((int[]) cameraObject[0])[0] >> 8 >> 4);
        int top = -(((int[]) cameraObject[0])[1] >> 8 >> 4);
        int right = left + 13;
        int bottom = top + 10;
        // The window is clamped to the 16 by 15 tiles the back buffer holds, so nothing is drawn
        // outside the buffered area.
        if (left < tileOriginX) left = tileOriginX;
        if (right > tileOriginX + 16) right = tileOriginX + 16;
        if (top < tileOriginY) top = tileOriginY;
        if (bottom > tileOriginY + 15) bottom = tileOriginY + 15;

        if (left >= right || top >= bottom) return;

        backGraphics.setClip(0, 0, 256, 240);
        // Buffer tile columns wrap modulo 16 and rows modulo 15. When the start index is not below
        // the end index, the range crosses the buffer edge and is drawn as two or four pieces.
        int x0 = (left + scrollTileX - tileOriginX) % 16;
        int x1 = (right - 1 + scrollTileX - tileOriginX) % 16 + 1;
        int y0 = (top + scrollTileY - tileOriginY) % 15;
        int y1 = (bottom - 1 + scrollTileY - tileOriginY) % 15 + 1;
        if (x0 < x1) {
            if (y0 < y1) {
                drawObjectClipped(obj, frame, x, y, x0, y0, x1 - x0, y1 - y0);
            } else {
                drawObjectClipped(obj, frame, x, y, x0, y0, x1 - x0, 240 - y0);
                drawObjectClipped(obj, frame, x, y, x0, 0, x1 - x0, y1);
            }
        } else if (y0 < y1) {
            drawObjectClipped(obj, frame, x, y, x0, y0, 256 - x0, y1 - y0);
            drawObjectClipped(obj, frame, x, y, 0, y0, x1, y1 - y0);
        } else {
            drawObjectClipped(obj, frame, x, y, x0, y0, 256 - x0, 240 - y0);
            drawObjectClipped(obj, frame, x, y, x0, 0, 256 - x0, y1);
            drawObjectClipped(obj, frame, x, y, 0, y0, x1, 240 - y0);
            drawObjectClipped(obj, frame, x, y, 0, 0, x1, y1);
        }
    }

    private static void drawObjectClipped(Object[] obj, int frame, int x, int y, int clipX, int clipY, int clipW, int clipH) {
        int tileX = scrollTileX - tileOriginX;
        // Buffer columns left of the scroll start hold the wrapped part of the map, so their
        // source position is moved back a full buffer width of 16 tiles. Rows are moved back 15
        // tiles.
        if (clipX < scrollTileX) tileX -= 16;

        int tileY = scrollTileY - tileOriginY;
        if (clipY < scrollTileY) tileY -= 15;

        backGraphics.setClip(clipX << 4, clipY << 4, clipW << 4, clipH << 4);
        drawSpriteAt(obj, backGraphics, frame,
                ((tileX << 4 << 8) >> 8) + x,
                ((tileY << 4 << 8) - 3072 >> 8) + 12 + y,
                0);
    }

    private static void setMessage(byte[] text, int param) {
        messageBytes = text;
        messageParam = param;
        dirtyFlags |= 2;
    }

    private static void showDialog(byte[] text, int offset, int icon, boolean slide) {
        dialogText = text;
        dialogOffset = offset;
        dialogIcon = icon;
        if (slide) {
            dialogSlideStep = 10;
            // The slide starts at 10 pixels per half of offset and drops 10 per drawn frame. For
            // example, offset 7 gives 30, which is gone after three frames.
            dialogSlide = dialogSlideStep * (offset / 2);
            return;
        }
        dialogSlide = 0;
        dialogSlideStep = 0;
    }

    private static void showDialogText(int textId, int offset, int icon, boolean slide) {
        dialogText = getText(textId);
        dialogOffset = offset;
        dialogIcon = icon;
        if (slide) {
            dialogSlideStep = 10;
            dialogSlide = dialogSlideStep * (offset / 2);
        } else {
            dialogSlide = 0;
            dialogSlideStep = 0;
        }

        int sound;
        if (icon == 64) {
            // Icon 64 prefixes text 47 and keeps the bare text as the current text. Offset -1
            // suppresses the sound.
            dialogText = appendString(getText(47), "\n");
            dialogText = appendBytes(dialogText, getText(textId));
            currentTextId = textId;
            currentTextBytes = getText(textId);
            dirtyFlags |= 2;
            if (offset == -1) return;
            sound = 9;
        } else if (icon == 65) {
            // Text 80 is the icon-65 prefix itself, so it is not prefixed twice.
            if (textId == 80) {
                dialogText = getText(textId);
            } else {
                dialogText = appendString(getText(80), "\n");
                dialogText = appendBytes(dialogText, getText(textId));
            }
            currentTextBytes = null;
            currentTextId = -1;
            sound = 10;
        } else {
            // Icons other than 64 and 65 show the text without prefix or sound.
            return;
        }
        playSound(sound);
    }

    private static void drawDialog(Graphics g) {
        drawScene(g);
        g.setColor(0);
        setFontPalette(dialogFont, 4);

        int maxWidth = 200;
        // An icon takes 16 pixels of text width and moves the text centre 8 pixels right.
        if (dialogIcon != -1) maxWidth -= 16;
        short[] lines = wrapText(dialogFont, dialogText, maxWidth);

        int centerX = 104;
        if (dialogIcon != -1) centerX += 8;

        // lines[0] is the line count. For example, 2 lines of height 12 with spacing 2 give 24 + 2
        // + 10 = 36.
        int boxH = lines[0] * getLineHeight(dialogFont) + (lines[0] - 1) * getLineSpacing(dialogFont) + 10;
        int boxY = viewY + (viewHeight - boxH) / 2;
        g.fillRect(0, boxY, 208, boxH);
        setFontMode(dialogFont, 0);
        drawWrappedText(dialogFont, dialogText, lines, centerX + dialogSlide, boxY + boxH / 2 - 1, 0, -1, 3);

        if (dialogIcon != -1) {
            // widths of the wrapped lines are stored at every second entry after the line count
            short widest = 0;
            for (int i = 0, j = 2; i < lines[0]; ++i, j += 2) {
                if (lines[j] > widest) widest = lines[j];
            }
            int iconX = centerX - widest / 2 - 16 + dialogSlide;
            if (iconX < 8) iconX = 10;
            drawFrame(spriteSheets[6], dialogIcon, iconX, boxY + boxH / 2, 0);
        }

        // The slide advances after drawing, so the first frame is shown at the full offset.
        dialogSlide -= dialogSlideStep;
        if (dialogSlide <= 0) {
            dialogSlide = 0;
            dialogSlideStep = 0;
        }
    }

    private static void updateTitle() {
        switch (titlePhase) {
            case 0:
                titleCounter++;
                // Phase 0 shows black for 4 ticks. Phase 1 then fades in over 15 steps of alpha 16
                // each.
                if (titleCounter >= 4) {
                    titlePhase = 1;
                    titleFade = 15;
                }
                break;
            case 1:
                if (titleDelay > 0) titleDelay--;
                if (titleFade > 0) titleFade--;
                // Keys are ignored until titleDelay has counted down.
                if (titleDelay == 0 && (keyState & 0xc020) != 0) {
                    titlePhase = 2;
                    titleCounter = 0;
                }
                break;
            case 2:
                titleCounter += 8;
                // The bars shrink 8 pixels per tick from 104, half the 208-pixel screen, so they
                // open in 13 ticks.
                if (titleCounter >= 104) {
                    changeState(pendingMode);
                    pendingMode = -1;
                    dirtyFlags |= 6;
                }
                break;
            default:
        }
    }

    private static void updateFadeOut() {
        // fadeAlpha must not exceed 255, or the shift into the alpha byte overflows. From 255 the
        // fade takes 32 ticks.
        fadeAlpha -= 8;
        if (fadeAlpha <= 0) {
            fadeAlpha = 0;
            changeState(0);
        }
    }

    private static void drawFadeOut(Graphics g) {
        drawMap(g);
        drawItems(g);
        drawEntities(g);
        drawPlayer(g);
        drawHud(g);
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        dg.setARGBColor(fadeAlpha << 24);
        g.fillRect(0, 0, 208, 208);
    }

    private static void updateGameOver() {
        blinkCounter++;
        if (blinkCounter >= 60) {
            endingShown = true;
            changeState(0);
            showTimedText(370, 30);
            needsRedraw = true;
            dirtyFlags |= 6;
        }
    }

    private static void drawFlashFrame(Graphics g) {
        drawMap(g);
        drawItems(g);
        drawEntities(g);
        drawPlayer(g);
        // The back buffer is overwritten here, so the map must be rebuilt afterwards.
        needsRedraw = true;
        backGraphics.setColor(0);
        backGraphics.fillRect(0, 0, 208, 208);
        g.drawImage(backBuffer, 0, 0, 0);
    }

    private static void drawGameOver(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 208, 208);
        // The screen stays black for 20 ticks. Until tick 40, the flash frame then shows for 4
        // ticks out of every 8.
        if (blinkCounter < 20) return;

        if (blinkCounter < 40 && blinkCounter % 8 < 4) drawFlashFrame(g);
    }

    private static void drawTitle(Graphics g) {
        byte[] text = getText(titleTextId);
        short[] lines = wrapText(screenFont, text, 204);
        switch (titlePhase) {
            case 0:
                g.setColor(0);
                g.fillRect(0, 0, 208, 208);
                break;
            case 1:
                g.setClip(0, 0, 208, 208);
                g.setColor(0);
                g.fillRect(0, 0, 208, 208);
                setFontMode(screenFont, 0);
                drawWrappedTextOn(screenFont, g, text, lines, 104, 104, 0, -1, 3);
                // Phase 1 drawing keeps titleCounter at 0, so phase 2 always starts with closed
                // bars.
                titleCounter = 0;
                if (titleFade > 0) {
                    g.setClip(0, 0, 208, 208);
                    DirectUtils.getDirectGraphics(g).setARGBColor(titleFade * 16 << 24 | 0);
                    g.fillRect(0, 0, 208, 208);
                }
                if (titleDelay <= 0) drawSoftKeys(g, 37, 38);
                break;
            case 2: {
                drawMap(g);
                drawOverlayLayer(g, true);
                drawItems(g);
                drawEntities(g);
                drawPlayer(g);
                drawOverlayLayer(g, false);
                drawHud(g);
                // black bars opening from the middle
                int barH = 104 - titleCounter;
                g.setColor(0);
                g.setClip(0, 0, 208, barH);
                g.fillRect(0, 0, 208, barH);
                g.setClip(0, 208 - barH, 208, barH);
                g.fillRect(0, 208 - barH, 208, barH);
                break;
            }
            default:
        }
    }

    private static void showMessageScreen(int textId, boolean withMusic) {
        resetKeys();
        messageTextId = textId;
        messagePending = withMusic;
        enterScreen(24);
        redrawFlag = -1;
    }

    private static void drawMessageScreen(Graphics g) {
        // The back buffer is repainted only when redrawFlag is set. Otherwise the cached picture
        // is copied.
        if (redrawFlag != 0) {
            redrawFlag = 0;
            backGraphics.setClip(0, 0, 208, 208);
            backGraphics.setColor(0);
            backGraphics.fillRect(0, 0, 208, 208);
            short[] lines = wrapText(screenFont, getText(messageTextId), 204);
            setFontMode(screenFont, 0);
            setFontPalette(screenFont, 1);
            drawWrappedTextOn(screenFont, backGraphics, getText(messageTextId), lines, 104, 104, 0, -1, 3);
            // The prompt frame appears only from tick 5, and updateMessageScreen forces one
            // repaint at that tick to add it.
            if (tickCount >= 5) {
                setFontMode(dialogFont, 0);
                drawFrameOn(dialogFont, backGraphics, 41, 104, 180, 3);
            }
        }
        g.drawImage(backBuffer, 0, 0, 0);
    }

    private static void updateMessageScreen() {
        // Music starts once, on the first tick.
        if (tickCount == 1 && messagePending) {
            messagePending = false;
            setMusicPlaying(true);
        }
        if (tickCount < 5) return;

        if (tickCount == 5) redrawFlag = -1;

        // Input is ignored for the first 5 ticks. After that, any key or tick 61 leaves the
        // screen.
        if (keyState != 0 || tickCount > 60) {
            redrawFlag = -1;
            leaveMessageScreen();
        }
    }

// === util ===========================================================================================================
    private static boolean isApproaching(Object[] sprite, Object[] other, int dir, int maxDist) {
        int dx = Math.abs(((int[]) sprite[0])[0] - ((int[]) other[0])[0]);
        int dy = Math.abs(((int[]) sprite[0])[1] - ((int[]) other[0])[1]);

        // 4096 is one tile (16 << 8), so sprites within a tile on both axes always count as
        // approaching.
        if (dx < 4096 && dy < 4096) return true;

        switch (dir) {
            // Each direction case requires the other sprite on that side, with the gap along that
            // axis larger than the sideways offset, and within maxDist pixels.
            case 0:
                if (((int[]) other[0])[1] < ((int[]) sprite[0])[1] && ((int[]) sprite[0])[1] - ((int[]) other[0])[1] > dx
                        && dy < maxDist << 8)
                    return true;
                break;
            case 1:
                if (((int[]) other[0])[1] > ((int[]) sprite[0])[1] && ((int[]) other[0])[1] - ((int[]) sprite[0])[1] > dx
                        && dy < maxDist << 8)
                    return true;
                break;
            case 2:
                if (((int[]) other[0])[0] < ((int[]) sprite[0])[0] && ((int[]) sprite[0])[0] - ((int[]) other[0])[0] > dy
                        && dx < maxDist << 8)
                    return true;
                break;
            case 3:
                if (((int[]) other[0])[0] > ((int[]) sprite[0])[0] && ((int[]) other[0])[0] - ((int[]) sprite[0])[0] > dy
                        && dx < maxDist << 8)
                    return true;
                break;
            default:
        }
        return false;
    }

    private static boolean isThreat(Object[] obj) {
        if (obj == null) return false;

        int dx = ((int[]) cameraTemplate[0])[0] - ((int[]) obj[0])[0] >> 8;
        int dy = ((int[]) cameraTemplate[0])[1] - ((int[]) obj[0])[1] >> 8;
        // 10816 is 104 squared, so only objects within a 104-pixel radius of the camera template
        // qualify.
        if (dx * dx + dy * dy > 10816) return false;

        if (((byte[]) obj[2])[3] == 6 && ((int[]) obj[5])[0] != 15
                && ((int[]) obj[5])[0] != 13 && hasFlag(obj, 1))
            return true;

        if (((byte[]) obj[2])[3] == 13 && ((int[]) obj[5])[0] != 3 && hasFlag(obj, 1))
            return true;

        if (((byte[]) obj[2])[3] == 8 && ((int[]) obj[5])[0] <= 3 && hasFlag(obj, 1))
            if (tileTypeAt(((int[]) obj[0])[0], ((int[]) obj[0])[1]) != 6) return true;

        if (((byte[]) obj[2])[3] == 27 && ((int[]) obj[5])[0] != 2
                && (getDirectionBetween(cameraTemplate, obj) ^ direction) != 1 && hasFlag(obj, 1))
            return true;

        if (((byte[]) obj[2])[3] == 28 && ((int[]) obj[5])[0] == 0 && hasFlag(obj, 1)) return true;

        return false;
    }

    private static boolean hasLineOfSight(Object[] sprite, Object[] other, boolean bl) {
        int tx1 = ((int[]) sprite[0])[0] >> 8 >> 4;
        int ty1 = ((int[]) sprite[0])[1] >> 8 >> 4;
        int tx2 = ((int[]) other[0])[0] >> 8 >> 4;
        int ty2 = ((int[]) other[0])[1] >> 8 >> 4;

        int steps = Math.abs(tx1 - tx2);
        int stepY = Math.abs(ty1 - ty2);
        if (steps > stepY) {
            stepY = steps;
        }

        if (stepY == 0) return true;

        // The line is sampled at max(|dx|, |dy|) + 1 points in tile steps. Integer division can
        // leave the last sample slightly short of the other sprite.
        int dx = (((int[]) other[0])[0] - ((int[]) sprite[0])[0]) / stepY;
        int dy = (((int[]) other[0])[1] - ((int[]) sprite[0])[1]) / stepY;
        int cx = ((int[]) sprite[0])[0];
        int cy = ((int[]) sprite[0])[1];

        for (int i = 0; i <= stepY; ++i) {
            int t = tileTypeAt(cx, cy);
            // Tile type 4 blocks only when bl is set. Type 3 always blocks.
            if (bl && t == 4) return false;

            if (t == 3) return false;
            cx += dx;
            cy += dy;
        }
        return true;
    }

    private static void findNearestTarget() {
        activeSprite = null;
        int closest = 0;
        for (int i = 0; i < entityCount2; ++i) {
            Object[] obj;
            if ((obj = entities[i]) == null || !isThreat(obj)) continue;

            int dx = ((int[]) cameraTemplate[0])[0] - ((int[]) obj[0])[0];
            int dy = ((int[]) cameraTemplate[0])[1] - ((int[]) obj[0])[1];
            if (Math.abs(dx) >= 208 << 8 || Math.abs(dy) >= 164 << 8) continue;

            if (!hasLineOfSight(cameraTemplate, obj, false)) continue;

            // isThreat already limits candidates to about 104 pixels, which keeps these squared
            // fixed-point distances inside int range. The wider 208 by 164 box alone would not.
            int d = dx * dx + dy * dy;
            if (activeSprite == null || d < closest) {
                activeSprite = obj;
                closest = d;
            }
        }

        int dir;
        // activeSprite may still be null here. direction only changes when collideDirection
        // returns something other than -1.
        if ((dir = collideDirection(cameraTemplate, activeSprite)) != -1) direction = dir;
    }

    // Returns a map row without its trailing run of the fill tile, or null if the row is empty.
    private static byte[] extractRow(int i) {
        byte[] row = null;
        int fillStart = mapWidth2 * i;
        int skip = frameData[0] & 255;
        int end = mapWidth2;
        int fillEnd;
        // The loop stops at the row start, so the first entry is always kept and count is at least
        // 1. The fill value is the first byte of frameData.
        for (fillEnd = fillStart + end - 1; fillEnd > fillStart; --fillEnd)
            if ((frameData[fillEnd] & 255) != skip) break;

        int count = fillEnd - fillStart + 1;
        if (count > 0) {
            row = new byte[count];
            System.arraycopy(frameData, fillStart, row, 0, count);
        }
        return row;
    }

    private static void loadMapRows(int map) {
        for (int i = 0; i < 14; ++i) {
            // Row 0 of frameData is skipped. Map rows 0 to 13 come from frameData rows 1 to 14.
            mapData[map][i] = extractRow(i + 1);
        }
    }

    private static void setTile(int i, int map) {
        // Map row entries are never empty, because extractRow keeps at least one byte. This keeps
        // randomInt from receiving zero.
        byte[] tiles = mapData[currentMap][map];
        frameData[i] = tiles[randomInt(tiles.length)];

        byte t = paletteMap[frameData[i] & 255];
        setTileNibble(i, t);
        // Only the changed tile is redrawn, as a 1 by 1 region.
        drawTileRegion(i % mapWidth2, i / mapWidth2, 1, 1);
    }
}
