import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable {
    public static int selectedIndex = -1;
    public static int hoverIndex = -1;
    public static int phase = 0;
    public static int minDistance = 32767;
    public static int direction;
    public static int pauseTimer;
    public static int lives4;
    public static int score;
    public static int health;
    public static int animSpeed;
    public static int colCursor;
    public static boolean isPaused3;
    public static boolean fireHeld;
    public static Object[][] spriteSheets;
    public static Object[] textBuffer;
    public static Graphics screenGraphics2;
    public static int cycleCounter;
    public static int counter;
    public static Image spriteSheet;
    public static int effectCount;
    public static int extraB;
    public static int activeTab;
    public static int bossIndex;
    public static int entityCount;
    public static short[] entityIds;
    public static short[] entryRanks;
    public static int exitCount;
    public static int currentAction;
    public static short[] itemIds;
    public static Object[][] animFrames;
    public static byte animFrame3;
    public static byte cameraMode;
    public static Object[] cameraTemplate;
    public static Object[] cameraObject;
    public static int offsetX3;
    public static int offsetY3;
    public static int viewWidth;
    public static int viewHeight;
    public static int[] particleX2;
    public static int[] particleY2;
    public static int[] particleChar;
    public static int[] particleAge;
    public static byte fxState;
    public static byte fxTimer;
    /**
     * Four ints per rectangle: x1, y1, x2, y2 in screen pixels. A slot with x1 >= x2 is empty and
     * can be reused.
     */
    public static int[] hitboxes;
    public static int rectCount;
    public static short[][] patternTiles;
    public static boolean flagK;
    public static int fadeAlpha;
    public static int fadeTarget2;
    public static int fadeStep;
    public static boolean arrowsActive;
    public static boolean gameOver;
    public static int flashTimer;
    public static Random random;
    public static short[] coordTable;
    public static boolean altLayout;
    public static boolean soundPending;
    public static int currentSound;
    public static int soundLoop;
    public static ByteArrayInputStream[] soundStreams;
    public static Player[] soundPlayers;
    public static int activePlayer;
    public static String[] helpLines;
    public static int inputLock;
    public static int inputMask;
    public static int bonusCount;
    public static int keyPrevious;
    public static int idleTicks;
    public static int repeatTimer;
    public static int releasedKeys;
    public static boolean isPaused;
    public static int keyPressBits;
    public static int keyReleaseBits;
    /**
     * Ring buffer of mapped key bits. keyPressed wraps the head with & 0x1F, so it must hold 32
     * entries.
     */
    public static int[] keyQueue;
    public static int keyQueueHead;
    public static int keyQueueSize;
    public static byte[][] byteTable;
    public static short[][] resourceOffsets;
    public static String resourceName;
    public static int[] resourceStarts;
    public static int mapCount;
    public static byte[][] resourceCache;

    /**
     * Draws 21 rising text particles whose starts are staggered by index, and frees their arrays
     * once all have faded out.
     */
    private static void updateFloatingText() {
        if (fxState != 0) {
            int clear = 1;
            screenGraphics2.setClip(offsetX3, offsetY3, viewWidth, viewHeight);
            for (int index = 0; index < 21; index++) {
                // The effective age is particleAge minus the index, so particle i starts i steps
                // after particle 0. A particle is drawn only for ages 1 to 20.
                if (particleAge[index] - index > 0 && particleAge[index] - index <= 20) {
                    fxState = 2;
                    clear = 0;
                    // Positions are fixed point with 8 fraction bits. The camera offset is added
                    // before shifting to pixels.
                    int x = (particleX2[index] + ((int[]) cameraObject[0])[0] >> 8) + offsetX3;
                    int y = (particleY2[index] + ((int[]) cameraObject[0])[1] >> 8) + offsetY3;
                    int alpha;
                    // Fades in over ages 1-10 and out over 11-20. Age 5 gives 127, age 10 gives
                    // 255, and age 15 gives 382, which folds to 130.
                    if ((alpha = 255 * (particleAge[index] - index) / 10) > 255) {
                        alpha = 512 - alpha;
                    }
                    DirectGraphics directGraphics;
                    (directGraphics = DirectUtils.getDirectGraphics(screenGraphics2)).setARGBColor(alpha << 24 | 0xffffff);
                    Font font = Font.getFont(0, 0, 8);
                    // The last particle uses a different colour and a bold font.
                    if (index == 20) {
                        directGraphics.setARGBColor(alpha << 24 | 0xffff);
                        font = Font.getFont(0, 1, 0);
                    }
                    screenGraphics2.setFont(font);
                    int textMode = getTextMode(textBuffer);
                    // The text mode is forced to 0 for this draw, and the caller's mode is
                    // restored after it.
                    setTextMode(textBuffer, 0);
                    // Rises one pixel per age step.
                    drawString(textBuffer, new String(getStringBytes(particleChar[index])), x, y - (particleAge[index] - index), 0);
                    setTextMode(textBuffer, textMode);
                }
            }
            screenGraphics2.setClip(0, 0, 208, 208);
            // Ages advance only on frames where cycleCounter is 4.
            if (cycleCounter == 4) {
                fxTimer++;
                for (int index = 0; index < 21; index++) {
                    if (fxTimer > index * 20 / fxTimer * 2) {
                        particleAge[index]++;
                    }
                }
                // Cleanup waits until something has been drawn (fxState 2), so the effect does not
                // end before any particle has started.
                if (clear != 0 && fxState == 2) {
                    fxTimer = 0;
                    fxState = 0;
                    particleX2 = null;
                    particleY2 = null;
                    particleChar = null;
                    particleAge = null;
                    return;
                }
                return;
            }
            return;
        }
    }

    /**
     * Returns the first empty slot, otherwise appends one. Capacity is hitboxes.length / 4, which
     * is 16 after initPatterns.
     */
    private static int allocRect() {
        for (int i = 0; i < rectCount; i++) {
            if (hitboxes[i << 2] >= hitboxes[(i << 2) + 2]) {
                return i;
            }
        }
        rectCount++;
        return rectCount - 1;
    }

    /**
     * A slot is emptied by zeroing x1 and x2. When it was the last slot, trailing empty slots are
     * dropped so that rectCount ends just past the last used one.
     */
    private static void freeRect(int index) {
        hitboxes[index << 2] = 0;
        hitboxes[(index << 2) + 2] = 0;
        if (index == rectCount - 1) {
            for (int i = rectCount - 1; i >= 0 && hitboxes[i << 2] >= hitboxes[(i << 2) + 2]; i--) {
                rectCount--;
            }
        }
    }

    // Fills the rectangle except for the parts covered by the stored rectangles
    private static void fillRectClipped(int x1, int y1, int x2, int y2) {
        if (x1 >= x2 || y1 >= y2) {
            return;
        }
        int cursor = 0;
        for (int i = 0; i < rectCount; i++) {
            int rx1 = hitboxes[cursor++];
            int ry1 = hitboxes[cursor++];
            int rx2 = hitboxes[cursor++];
            int ry2 = hitboxes[cursor++];
            // On the first overlapping rectangle, the area is split into four bands around it and
            // each band is filled by recursion, so later rectangles are still excluded. Example:
            // area (0,0)-(100,100) with rectangle (20,30)-(60,70) gives top (0,0)-(100,30), left
            // (0,30)-(20,70), right (60,30)-(100,70) and bottom (0,70)-(100,100).
            if (rx1 < x2 && ry1 < y2 && rx2 > x1 && ry2 > y1) {
                if (rx1 < x1) {
                    rx1 = x1;
                }
                if (rx2 > x2) {
                    rx2 = x2;
                }
                if (ry1 < y1) {
                    ry1 = y1;
                }
                if (ry2 > y2) {
                    ry2 = y2;
                }
                fillRectClipped(x1, y1, x2, ry1);
                fillRectClipped(x1, ry1, rx1, ry2);
                fillRectClipped(rx2, ry1, x2, ry2);
                fillRectClipped(x1, ry2, x2, y2);
                return;
            }
        }
        // Reached only when no stored rectangle overlaps this piece.
        screenGraphics2.fillRect(x1, y1, x2 - x1, y2 - y1);
    }

    /**
     * Shade tiles are quarter tiles, 24x24 or 56x56, with two variants of each size.
     */
    private static void initPatterns() {
        patternTiles = new short[4][];
        patternTiles[0] = new short[576];
        patternTiles[1] = new short[576];
        patternTiles[0] = buildShadeTable(24, 12, 24);
        patternTiles[1] = buildShadeTable(24, 8, 23);
        patternTiles[2] = new short[3136];
        patternTiles[3] = new short[3136];
        patternTiles[2] = buildShadeTable(56, 28, 56);
        patternTiles[3] = buildShadeTable(56, 20, 54);
        hitboxes = new int[64];
        rectCount = 0;
        // 0xFF0000. drawPatterns takes its alpha from bits 16-23, so the fade starts fully opaque.
        fadeAlpha = 16711680;
        fadeTarget2 = 0;
        fadeStep = 0;
        flagK = true;
    }

    private static void releasePatterns() {
        if (!flagK) {
            return;
        }
        patternTiles = (short[][]) null;
        hitboxes = null;
        rectCount = 0;
        System.gc();
        flagK = false;
    }

    /**
     * Moves fadeAlpha by fadeStep toward fadeTarget2. On reaching or passing the target it is
     * clamped there and the step is set to 0. A zero step does nothing.
     */
    private static void stepFade() {
        if (fadeStep > 0) {
            fadeAlpha += fadeStep;
            if (fadeAlpha <= fadeTarget2) {
                return;
            }
        } else if (fadeStep >= 0 || (fadeAlpha += fadeStep) >= fadeTarget2) {
            return;
        }
        fadeAlpha = fadeTarget2;
        fadeStep = 0;
    }

    private static void drawPatterns(Graphics graphics) {
        if (!flagK) {
            return;
        }
        DirectGraphics directGraphics;
        (directGraphics = DirectUtils.getDirectGraphics(graphics)).setARGBColor((fadeAlpha & 0xff0000) << 8);
        // Darkens the whole view except the stored rectangles.
        fillRectClipped(offsetX3, offsetY3, offsetX3 + viewWidth, offsetY3 + viewHeight);
        graphics.setClip(offsetX3, offsetY3, viewWidth, viewHeight);
        int index = 0;
        for (int i = 0; i < rectCount; i++) {
            int x1 = hitboxes[index++];
            int y1 = hitboxes[index++];
            int x2 = hitboxes[index++];
            index++;
            if (x1 < x2) {
                // Half the window width. A size of 24 picks tile sets 0-1, and any other size
                // picks 2-3.
                int size = (x2 - x1) / 2;
                // The variant is picked again every frame, so the edges flicker.
                int tileSet = randomInt(2);
                // One quarter tile is drawn four times, unflipped, flipped horizontally (8192),
                // vertically (16384) and both ways (24576), to build a symmetric window. 4444 is
                // the 16-bit ARGB 4444 pixel format.
                directGraphics.drawPixels(patternTiles[(size == 24 ? 0 : 2) + tileSet], true, 0, size, x1, y1, size, size, 0, 4444);
                directGraphics.drawPixels(patternTiles[(size == 24 ? 0 : 2) + tileSet], true, 0, size, x1 + size, y1, size, size, 8192, 4444);
                directGraphics.drawPixels(patternTiles[(size == 24 ? 0 : 2) + tileSet], true, 0, size, x1, y1 + size, size, size, 16384,
                        4444);
                directGraphics.drawPixels(patternTiles[(size == 24 ? 0 : 2) + tileSet], true, 0, size, x1 + size, y1 + size, size, size, 24576,
                        4444);
            }
        }
        graphics.setClip(0, 0, 208, 208);
    }

    /**
     * A single rectangle: the lit window around the player.
     */
    private static void initArrows() {
        hitboxes = new int[4];
        rectCount = 1;
        arrowsActive = true;
        gameOver = true;
    }

    private static void releaseArrows() {
        if (!arrowsActive) {
            return;
        }
        hitboxes = null;
        rectCount = 0;
        System.gc();
        arrowsActive = false;
        flashTimer = 0;
    }

    private static void drawArrows(Graphics graphics) {
        if (!arrowsActive) {
            return;
        }
        // Player position in fixed point with 8 fraction bits, converted to screen pixels.
        int x = (((int[]) cameraTemplate[0])[0] + ((int[]) cameraObject[0])[0] - ((int[]) cameraTemplate[0])[4] >> 8) + offsetX3;
        int y = (((int[]) cameraTemplate[0])[1] + ((int[]) cameraObject[0])[1] - ((int[]) cameraTemplate[0])[5] >> 8) + offsetY3;
        // Uncovered area around the player, extended toward the current direction
        switch (direction) {
            // Direction 0 reaches up, 1 down, 2 left and 3 right. The window is 132 pixels across
            // and reaches 96 ahead and 32 behind. Any other direction keeps the previous
            // rectangle.
            case 0:
                hitboxes[0] = x - 66;
                hitboxes[1] = y - 96;
                hitboxes[2] = x + 66;
                hitboxes[3] = y + 32;
                break;
            case 1:
                hitboxes[0] = x - 66;
                hitboxes[1] = y - 32;
                hitboxes[2] = x + 66;
                hitboxes[3] = y + 96;
                break;
            case 2:
                hitboxes[0] = x - 96;
                hitboxes[1] = y - 66;
                hitboxes[2] = x + 32;
                hitboxes[3] = y + 66;
                break;
            case 3:
                hitboxes[0] = x - 32;
                hitboxes[1] = y - 66;
                hitboxes[2] = x + 96;
                hitboxes[3] = y + 66;
                break;
        }
        DirectGraphics directGraphics;
        (directGraphics = DirectUtils.getDirectGraphics(graphics)).setARGBColor(-16777216);
        fillRectClipped(offsetX3, offsetY3, offsetX3 + viewWidth, offsetY3 + viewHeight);
        if (flashTimer > 0) {
            flashTimer--;
            // On randomly chosen frames, a translucent black layer with alpha 96 to 159 covers the
            // view.
            if (flashTimer % (randomInt(4) + 1) < 1) {
                directGraphics.setARGBColor(96 + randomInt(64) << 24 | 0);
                graphics.fillRect(offsetX3, offsetY3, offsetX3 + viewWidth, offsetY3 + viewHeight);
            }
        }
        // gameOver, set by initArrows, enables the sprite from sheet 50 facing the current
        // direction.
        if (gameOver) {
            graphics.setClip(offsetX3, offsetY3, viewWidth, viewHeight);
            drawSpriteAt(spriteSheets[50], graphics, direction, x, y, 0);
            graphics.setClip(0, 0, 208, 208);
        }
    }

    /**
     * bound must be positive.
     */
    private static int randomInt(int bound) {
        return Math.abs(random.nextInt()) % bound;
    }

    /**
     * Angles are first normalized to 0..359, so -30 uses entry 30 and 200 uses entry 160. Entries
     * above 180 reuse 360 - angle, so coordTable needs 181 entries.
     */
    private static int sinFixed(int angle) {
        int index;
        if ((index = angle % 360) < 0) {
            index += 360;
        }
        if (index <= 180) {
            return coordTable[index];
        }
        return coordTable[360 - index];
    }

    /**
     * Looks up sinFixed at 90 - angle.
     */
    private static int cosFixed(int angle) {
        return sinFixed(90 - angle);
    }

    // Integer square root, one result bit per step
    private static long sqrtFixed(long value) {
        // Fixes the 16 result bits from the top down. The trial value (2r + b) << shift, with b =
        // 1 << shift, is how much r squared grows when bit b is added. Gives floor(sqrt(value))
        // for values below 2^32; for example, 1000000 gives 1000.
        long resultHigh = 0;
        long bitMask = 0x00008000;
        long remainingShift = 15;
        do {
            long currentRemainingShift = remainingShift--;
            long trial;
            if (value >= (trial = (resultHigh << 1) + bitMask << (int)currentRemainingShift)) {
                resultHigh += bitMask;
                value -= trial;
            }
        } while ((bitMask >>= 1) != 0);
        return resultHigh;
    }

    /**
     * Builds a realized player for each of the 18 entries of /snd. An entry that fails is skipped
     * silently and leaves a null player.
     */
    private static void loadSounds() {
        loadResourceTable("/snd", true);
        soundStreams = new ByteArrayInputStream[18];
        soundPlayers = new Player[18];
        for (int i = 0; i < 18; i++) {
            try {
                byte[] data = readResourceEntry(i);
                // The stream holds the data array, so the array stays reachable after
                // unloadResources drops the cache.
                soundStreams[i] = new ByteArrayInputStream(data);
                int n = 2;
                if (i >= 0) {
                    n = 2;
                } else if (i >= 0) {
                    n = 1;
                } else if (i >= 0) {
                    n = 0;
                }
                // The content type comes from helpLines[2] for every entry.
                soundPlayers[i] = Manager.createPlayer(soundStreams[i], helpLines[n]);
                soundPlayers[i].realize();
            } catch (Exception ex) {
            }
            System.gc();
        }
        unloadResources();
    }

    /**
     * A queued request counts as playing, so startSound's checks apply to it too. State 400 is
     * Player.STARTED.
     */
    private static boolean isPlayerReady() {
        if (soundPending) {
            return true;
        }
        if (activePlayer == -1) {
            return false;
        }
        if (soundPlayers[activePlayer] != null) {
            try {
                if (soundPlayers[activePlayer].getState() != 400) {
                    return false;
                }
                return true;
            } catch (Exception ex) {
                return false;
            }
        }
        return false;
    }

    private static int getCurrentSound() {
        if (isPlayerReady()) {
            return currentSound;
        }
        // Returns -2 rather than -1 when nothing plays, because -1 means "no sound" to startSound.
        return -2;
    }

    private static void playSound(int sound) {
        startSound(sound, 1);
    }

    /**
     * Only queues the request, and only when altLayout is set and loadSounds has run.
     */
    private static void startSound(int sound, int loop) {
        if (sound == -1) {
            return;
        }
        if (altLayout && sound >= 0 && soundStreams != null) {
            if (isPlayerReady()) {
                // While something plays, the same sound is not restarted, sound 0 is never
                // interrupted, and 14 does not replace 14 or 15.
                if (sound == currentSound) {
                    return;
                }
                if (currentSound == 0) {
                    return;
                }
                if (sound == 14 && (currentSound == 15 || currentSound == 14)) {
                    return;
                }
            }
            soundLoop = loop;
            currentSound = sound;
            soundPending = true;
        }
    }

    /**
     * stop() moves a started player to 300 (PREFETCHED), so both checks run in turn and its
     * resources are released. On any exception the active player is forgotten.
     */
    public static void stopSound() {
        if (activePlayer == -1) {
            return;
        }
        if (soundPlayers != null) {
            try {
                if (soundPlayers[activePlayer] != null) {
                    if (soundPlayers[activePlayer].getState() == 400) {
                        soundPlayers[activePlayer].stop();
                    }
                    if (soundPlayers[activePlayer].getState() == 300) {
                        soundPlayers[activePlayer].deallocate();
                    }
                }
                return;
            } catch (Exception ex) {
                activePlayer = -1;
                return;
            }
        }
    }

    /**
     * n is the number of ticks during which presses are ignored.
     */
    private static void resetInput(int n) {
        inputLock = n;
        inputMask = 0;
        bonusCount = 0;
        keyPrevious = 0;
        keyPressBits = 0;
        keyReleaseBits = 0;
        keyQueueHead = 0;
        keyQueueSize = 0;
        repeatTimer = -1;
        isPaused = false;
    }

    @Override
    public final void keyPressed(int keyCode) {
        // Presses are dropped while inputLock runs. Releases are still recorded, so keys held
        // across the lock do not stick.
        if (inputLock > 0) {
            return;
        }
        int keyBits = mapKeyCode(keyCode);
        keyPressBits |= keyBits;
        keyQueue[keyQueueHead] = keyBits;
        keyQueueHead = (keyQueueHead + 1) & 0x1F;
        // When the queue is full, the oldest entry is overwritten and the size stays at 32.
        if (keyQueueSize < 32) {
            keyQueueSize++;
        }
    }

    @Override
    public final void keyRepeated(int keyCode) {
        if (inputLock > 0) {
            return;
        }
        keyPressBits |= mapKeyCode(keyCode);
    }

    @Override
    public final void keyReleased(int keyCode) {
        keyReleaseBits |= mapKeyCode(keyCode);
        idleTicks = 0;
    }

    /**
     * One bit per key, and unknown codes give 0. Negative codes are folded to positive first.
     * Digits '0'-'9' give bits 0-9, and '*' and '#' give bits 18 and 19.
     */
    private static int mapKeyCode(int keyCode) {
        if (keyCode < 0) {
            keyCode = -keyCode;
        }
        switch (keyCode) {
            case 48:
                return 1;
            case 49:
                return 2;
            case 50:
                return 4;
            case 51:
                return 8;
            case 52:
                return 16;
            case 53:
                return 32;
            case 54:
                return 64;
            case 55:
                return 128;
            case 56:
                return 256;
            case 57:
                return 512;
            case 1:
                return 1024;
            case 2:
                return 2048;
            case 3:
                return 4096;
            case 4:
                return 8192;
            case 5:
                return 16384;
            case 7:
                return 32768;
            case 6:
                return 65536;
            case 255:
                return 131072;
            case 42:
                return 262144;
            case 35:
                return 524288;
            case 10:
                return 1048576;
            case 11:
                return 2097152;
            case -8:
                return 8388608;
            case -11:
                return 4194304;
        }
        return 0;
    }

    private static void updateInput2() {
        if (inputLock > 0) {
            inputLock--;
        }
        // Releases are applied before presses, so a key pressed and released within one tick still
        // counts as held for that tick. Its release stays pending and takes effect on the next
        // tick.
        inputMask &= ~keyReleaseBits;
        inputMask |= keyPressBits;
        keyReleaseBits &= keyPressBits;
        keyPressBits = 0;
        // Keys that went down this tick.
        bonusCount = inputMask & ~keyPrevious;
        keyPrevious = inputMask;
        // Counts ticks with any key held. keyReleased resets it to 0.
        if (inputMask != 0) {
            idleTicks++;
        }
        // Detects the same key pressed twice within a few ticks
        if (repeatTimer >= 0) {
            // After a new press, the next five ticks (repeatTimer 4 down to 0) watch for exactly
            // the same keys going down again. isPaused stays true until that window ends.
            repeatTimer--;
            if (bonusCount == releasedKeys) {
                isPaused = true;
                return;
            }
            return;
        } else {
            isPaused = false;
            if (bonusCount != 0) {
                repeatTimer = 4;
                releasedKeys = bonusCount;
                return;
            }
            return;
        }
    }

    /**
     * With array2, offsets come as a little-endian 16-bit count followed by that many 16-bit
     * offsets. Without it, they are found by scanning.
     */
    private static void loadResource(int n, byte[] array, byte[] array2) {
        byteTable[n] = array;
        if (array2 != null) {
            int n2 = (array2[0] & 0xFF) | (array2[1] & 0xFF) << 8;
            resourceOffsets[n] = new short[n2];
            for (int i = 0; i < n2; i++) {
                resourceOffsets[n][i] = (short) ((array2[i * 2 + 2] & 0xFF) + ((array2[i * 2 + 3] & 0xFF) << 8));
            }
            return;
        }
        buildResourceOffsets(n);
    }

    /**
     * Works in two passes: count the 0 terminators, then record the index after each one, where
     * the next string starts. A byte 1 or 2 skips the following byte, so a 0 right after it is not
     * a terminator. Offsets are stored as short and read back with & 0xFFFF, so values up to 65535
     * work.
     */
    private static void buildResourceOffsets(int n) {
        int length = byteTable[n].length;
        int n2 = 0;
        for (int i = 0; i < length; i++) {
            byte b;
            if ((b = byteTable[n][i]) == 1 || b == 2) {
                i++;
            } else if (b == 0) {
                n2++;
            }
        }
        resourceOffsets[n] = new short[n2];
        int n3 = 0;
        for (int j = 0; j < length; j++) {
            byte b2;
            if ((b2 = byteTable[n][j]) == 1 || b2 == 2) {
                j++;
            } else if (b2 == 0) {
                resourceOffsets[n][n3++] = (short) (j + 1);
            }
        }
    }

    private static byte[] concatBytes(byte[] sourceA, byte[] sourceB) {
        int lengthA = 0;
        int lengthB = 0;
        if (sourceA != null) {
            lengthA = sourceA.length;
        }
        if (sourceB != null) {
            lengthB = sourceB.length;
        }
        byte[] result = new byte[lengthA + lengthB];
        if (sourceA != null) {
            System.arraycopy(sourceA, 0, result, 0, lengthA);
        }
        if (sourceB != null) {
            System.arraycopy(sourceB, 0, result, lengthA, lengthB);
        }
        return result;
    }

    /**
     * getBytes uses the platform default encoding.
     */
    private static byte[] concatBytes(String prefix, byte[] suffix) {
        return concatBytes(prefix.getBytes(), suffix);
    }

    private static byte[] concatBytes(byte[] prefix, String suffix) {
        return concatBytes(prefix, suffix.getBytes());
    }

    /**
     * end is inclusive, and both ends are clamped to the array. Example: start -3 and end 99 on 10
     * bytes copies all 10.
     */
    private static byte[] copyRange(byte[] source, int start, int end) {
        if (start < 0) {
            start = 0;
        }
        if (end >= source.length) {
            end = source.length - 1;
        }
        byte[] result = new byte[end - start + 1];
        System.arraycopy(source, start, result, 0, end - start + 1);
        return result;
    }

    /**
     * String i runs from the previous offset (0 for the first string) up to, but not including,
     * its terminator. With offsets [6, 10], string 0 is bytes 0-4 and string 1 is bytes 6-8. An
     * out-of-range index gives a single space, and an empty string gives null.
     */
    private static byte[] getStringBytes(int index) {
        if (byteTable[0] == null || index < 0 || index >= resourceOffsets[0].length) {
            byte[] fallback = new byte[1];
            fallback[0] = 32;
            return fallback;
        }
        int start = (index == 0) ? 0 : (resourceOffsets[0][index - 1] & 0xFFFF);
        int length = (resourceOffsets[0][index] & 0xFFFF) - start - 1;
        if (length == 0) {
            return null;
        }
        byte[] result = new byte[length];
        System.arraycopy(byteTable[0], start, result, 0, length);
        return result;
    }

    /**
     * Each byte becomes the char of the same value, 0-255, with no charset decoding.
     */
    private static String bytesToString(byte[] bytes, int offset, int length) {
        StringBuffer buffer = new StringBuffer(length);
        for (int i = offset; i < offset + length; i++) {
            buffer.append((char) (bytes[i] & 0xFF));
        }
        return buffer.toString();
    }

    private static void drawResourceSprite(Object[] graphicsContext, Graphics graphics, int index, int x, int y, int anchor) {
        if (byteTable[0] == null || index < 0 || index >= resourceOffsets[0].length) {
            return;
        }
        int start = (index == 0) ? 0 : (resourceOffsets[0][index - 1] & 0xFFFF);
        int length = (resourceOffsets[0][index] & 0xFFFF) - start - 1;
        if (length == 0) {
            return;
        }
        // These bound drawBytesAt to this string's bytes within the whole table, and are reset to
        // -1 afterwards.
        selectedIndex = start;
        hoverIndex = start + length;
        drawBytesAt(graphicsContext, graphics, byteTable[0], x, y, anchor);
        selectedIndex = -1;
        hoverIndex = -1;
    }

    /**
     * Layout: a little-endian 16-bit count, then that many little-endian 32-bit start offsets
     * measured from the end of this header, then the data. The last offset marks the end, so only
     * count - 1 entries exist. Returns false on any exception, including a missing resource, for
     * which getResourceAsStream gives null.
     */
    public static boolean loadResourceTable(String path, boolean loadFully) {
        unloadResources();
        resourceName = path;
        try {
            System.gc();
            InputStream stream = "a".getClass().getResourceAsStream(path);
            System.gc();
            mapCount = (stream.read() & 0xFF);
            mapCount += (stream.read() & 0xFF) << 8;
            resourceStarts = new int[mapCount];
            for (int i = 0; i < mapCount; i++) {
                resourceStarts[i] = (stream.read() & 0xFF);
                resourceStarts[i] += (stream.read() & 0xFF) << 8;
                resourceStarts[i] += (stream.read() & 0xFF) << 16;
                resourceStarts[i] += (stream.read() & 0xFF) << 24;
            }
            if (loadFully) {
                resourceCache = new byte[mapCount][];
                // Entries are read back to back, which requires ascending, contiguous offsets.
                // Zero-size entries stay null.
                for (int i = 0; i < mapCount - 1; i++) {
                    int size;
                    if (((size = (resourceStarts[i + 1] - resourceStarts[i])) > 0)) {
                        resourceCache[i] = new byte[size];
                        stream.read(resourceCache[i]);
                    }
                }
            }
            stream.close();
            System.gc();
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    public static void unloadResources() {
        resourceName = null;
        resourceStarts = null;
        resourceCache = (byte[][]) null;
        mapCount = 0;
        System.gc();
    }

    /**
     * Returns null for out-of-range or zero-size entries. Without a cache, each call reopens the
     * resource and skips the 2 + 4 * mapCount header bytes plus the entry's offset. A read error
     * leaves null.
     */
    public static byte[] readResourceEntry(int index) {
        if (index < 0 || index >= mapCount - 1) {
            return null;
        }
        byte[] data = null;
        int size;
        if (((size = (resourceStarts[index + 1] - resourceStarts[index])) == 0)) {
            return null;
        }
        if (resourceCache != null) {
            data = resourceCache[index];
        } else {
            try {
                Object object = null;
                InputStream inputStream;
                (inputStream = "a".getClass().getResourceAsStream(resourceName)).skip(2 + 4 * mapCount + resourceStarts[index]);
                data = new byte[size];
                inputStream.read(data);
                inputStream.close();
            } catch (Exception ex) {
            }
            System.gc();
        }
        return data;
    }
}
