import com.nokia.mid.ui.DirectGraphics;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable
{
    public static DirectGraphics directGraphics;
    public static int barPadding;
    public static int gameState;
    public static short[] shortBuffer = new short[100];
    public static int selectedItem = -1;
    public static int highlightItem = -1;
    public static int scrollOffset = 0;
    public static int frameCounter;
    public static int subState;
    public static int viewX;
    public static int viewY;
    public static final byte[] offsetTable = {-1, -4, 4, 3, -3, 7, -13, -10, -10, 13, 10, 10};
    public static int activeCount;
    public static int[] slotIds = new int[32];
    public static int[] flagBuffer = new int[32];
    public static int[] minY = new int[32];
    public static int[] keyTimers = new int[32];
    public static int[] keyCodes2 = new int[32];
    public static int cursorIndex;
    public static int menuIndex;
    public static int menuTop;
    public static int listSize;
    public static int scrollX;
    public static int scrollY;
    public static int mapWidth;
    public static int mapHeight;
    public static int tileWidth;
    public static int tileHeight;
    public static int mapOffsetX;
    public static int mapOffsetY;
    public static boolean vibrationEnabled;
    public static int dirtyFlags;
    public static Object[][] spriteSheets;
    public static Object[] textBuffer;
    public static Graphics screenGraphics;
    public static int tickCount;
    public static int scoreValue;
    public static int levelNumber;
    public static int livesLeft;
    public static int comboCount;
    public static int bonusTimer;
    public static int pauseCounter;
    public static Image screenImage;
    public static int[] itemCounts;
    public static int activeTab;
    public static int entityCount;
    public static byte[] entryIds;
    public static int currentTarget;
    public static int itemTotal;
    public static short[] itemIds;
    public static byte[] itemSizes;
    public static int activeSlotCount;
    public static int activeSlotBase;
    public static Object[] previousFrame;
    public static int actionPoints;
    public static boolean inTransition;
    public static int linkCount;
    public static int linkTimer;
    public static short[] linkStack;
    public static short[] linkTargets;
    public static short currentAction;
    public static int sliderX;
    public static int sliderTarget;
    public static int sliderVelocity;
    public static int sliderAccel;
    public static byte[] messageBytes;
    public static int[] roundTable;
    public static int roundIndex;
    public static int blinkTimer;
    public static boolean hasSave;
    public static boolean inputHeld;
    public static int loadTimer;
    public static byte menuStyle;
    public static byte actor;
    public static byte[] codeExpected;
    public static Object[] cameraTarget2;
    public static byte languageIndex;
    public static int deathTimer;
    public static int bestProgress;
    public static int bossPhase;
    public static Object[] listObject;
    public static Object[] cameraObject;
    public static int backgroundColor;
    public static int minShimmer;
    public static int maxShimmer;
    public static int shimmerStep;
    public static int targetX2;
    public static int targetY2;
    public static int targetX;
    public static int targetY;
    public static int offsetX2;
    public static int offsetY2;
    public static int entryThreshold;
    public static int cycle;
    public static byte quakeTimer;
    public static byte quakeCount;
    public static int offsetY3;
    public static int viewHeight;
    public static int idleTimer;
    public static final int[] keyCodes;
    public static int currentMap;
    public static int pendingAction;
    public static Object[][] entities;
    public static int entityCount2;
    public static Object[][] itemSprites;
    public static int itemCount2;
    public static int extraCount;
    public static Object[][] extraObjects;
    public static boolean fadeActive;
    public static int fadeAlpha;
    public static int fadeTarget2;
    public static int fadeStep;
    public static boolean arrowsActive;
    public static boolean gameOver;
    public static int flashTimer;
    public static Random random;
    public static int inputMask;
    public static int bonusCount;

    /**
     * Runs script command n with arguments v and values. Unknown commands are ignored, and only
     * commands 121 and 122 reach the redraw flag at the end.
     */
    private static void handleCommand(final int n, final int v, final int values) {
        switch (n) {
            case -8: {
                initSparkles();
                return;
            }
            case -6: {
                quakeTimer = 15;
                // Every quake lasts 15 ticks; map 2 also sets quakeCount to 6.
                if (currentMap == 2) {
                    quakeCount = 6;
                    return;
                }
                return;
            }
            case -4: {
                clearSnow(false);
                return;
            }
            case -3: {
                initSnow();
                return;
            }
            case -1: {
                resetLevel();
                return;
            }
            case 0: {
                for (int i = linkCount; i < 20; ++i) {
                    linkStack[i] = (short) v;
                }
                return;
            }
            case 2: {
                linkTargets[linkCount] = (short) v;
                linkCount++;
                linkTimer = 0;
                return;
            }
            case 10: {
                addOrderEntry((byte) v);
                return;
            }
            case 15: {
                for (int i = 0; i < entityCount; ++i) {
                    if (entryIds[i] == v) {
                        markEntryDirty(i);
                    }
                }
                return;
            }
            case 16: {
                // Entries are marked against the old threshold before v replaces it, so the order
                // of these two steps matters.
                for (int i = 0; i < entityCount; ++i) {
                    if (entryIds[i] < entryThreshold) {
                        markEntryDirty(i);
                    }
                }
                entryThreshold = v;
                return;
            }
            case 30: {
                setCursorPosition(v, values);
                return;
            }
            case 31: {
                int textId = -1;
                // Any other values leave textId at -1.
                switch (values) {
                    case 0: {
                        textId = 64;
                        break;
                    }
                    case 1: {
                        textId = 65;
                        break;
                    }
                }
                loadText(v, 20, textId, false);
                return;
            }
            case 32: {
                clearCursor();
                return;
            }
            case 35: {
                for (int i = 0; i < activeSlotCount; ++i) {
                    resetItem(activeSlotBase + i);
                }
                // The loop does not stop at a match, so if several items share id v, the last one
                // decides the active slots. The previous active slots are reset before the new
                // range is chosen.
                for (int j = 0; j < itemTotal; ++j) {
                    if (itemIds[j] == v) {
                        currentAction = -1;
                        currentTarget = -1;
                        linkCount = 0;
                        for (int k = 0; k < 20; ++k) {
                            linkStack[k] = -1;
                        }
                        int slotBase = 0;
                        // The slot base is the sum of the sizes of all earlier items. With sizes
                        // {3, 2, 4} and j = 2, the base is 5 and the count is 4.
                        for (int l = 0; l < j; ++l) {
                            slotBase += itemSizes[l];
                        }
                        activeSlotBase = slotBase;
                        activeSlotCount = itemSizes[j];
                        for (int i2 = 0; i2 < activeSlotCount; ++i2) {
                            setItemVisible(activeSlotBase + i2, false);
                        }
                    }
                }
                return;
            }
            case 70: {
                fadeAlpha = 16711680;
                fadeTarget2 = 0;
                fadeStep = 0;
                fadeActive = true;
                return;
            }
            case 71: {
                fadeAlpha = 0;
                fadeTarget2 = 0;
                fadeStep = 0;
                fadeActive = false;
                return;
            }
            case 75: {
                fadeActive = true;
                // values 0 means jump straight to v shifted into the top byte, with no ramp.
                if (values == 0) {
                    fadeTarget2 = v << 24;
                    fadeAlpha = fadeTarget2;
                    fadeStep = 0;
                    return;
                }
                fadeAlpha = 0;
                fadeTarget2 = 14680064;
                // Ramp from 0 toward 14680064 over values steps; for example, values = 4 gives a
                // step of 3670016.
                fadeStep = (fadeTarget2 - fadeAlpha) / values;
                return;
            }
            case 81: {
                // Selects entry 20, or the last entry when the list has 20 or fewer entries. An
                // empty list gives -1.
                int entry = 20;
                if (20 >= listSize) {
                    entry = listSize - 1;
                }
                selectListEntry(listObject, entry);
                return;
            }
            case 100: {
                // Only the first entity whose type byte is 16 is activated.
                for (int j = 0; j < entityCount2; ++j) {
                    final Object[] array;
                    if ((array = entities[j]) != null && ((byte[]) array[2])[3] == 16) {
                        activateObject(array);
                        return;
                    }
                }
                return;
            }
            case 110: {
                minShimmer = 0;
                maxShimmer = 4194304;
                shimmerStep = 262144;
                return;
            }
            case 111: {
                minShimmer = 0;
                maxShimmer = 4194304;
                shimmerStep = 524288;
                return;
            }
            case 112: {
                minShimmer = 0;
                maxShimmer = 0;
                shimmerStep = 0;
                targetX2 = -1;
                targetY2 = -1;
                return;
            }
            case 113: {
                minShimmer = 0;
                maxShimmer = 4194304;
                shimmerStep = 262144;
                // Targets are stored with 8 fractional bits, so v = 10 becomes 2560.
                targetX2 = v << 8;
                targetY2 = values << 8;
                return;
            }
            case 120: {
                selectTab(v, false);
                return;
            }
            case 121: {
                subtractTabCount(v, itemCounts[v]);
                break;
            }
            case 122: {
                if (v < 4 && itemCounts[v] > 0) {
                    activeTab = v;
                }
                break;
            }
            case 150: {
                setMenuPhase(2);
                return;
            }
            case 151: {
                // Sounds 4, 5 and 3 are muted while a transition runs.
                if (!inTransition) {
                    playSound(4);
                    return;
                }
                return;
            }
            case 152: {
                if (!inTransition) {
                    playSound(5);
                    return;
                }
                return;
            }
            case 153: {
                if (!inTransition) {
                    playSound(3);
                    return;
                }
                return;
            }
            case 160: {
                setMenuPhase(10);
                targetX = v;
                targetY = values;
                offsetX2 = 0;
                offsetY2 = 0;
                return;
            }
            case 170: {
                // Only the first call starts the 900-tick load timer. Later calls leave a running
                // timer alone.
                if (!hasSave) {
                    hasSave = true;
                    loadTimer = 900;
                    return;
                }
                return;
            }
            case 171: {
                setMenuPhase(5);
                return;
            }
            case 180: {
                if (arrowsActive) {
                    // The cast wraps values above 127, so 200 becomes -56.
                    flashTimer = (byte) v;
                    return;
                }
                return;
            }
            case 181: {
                arrowsActive = false;
                return;
            }
            case 182: {
                gameOver = true;
                return;
            }
            case 183: {
                gameOver = false;
                return;
            }
            case 185: {
                gameOver = false;
                idleTimer = 0;
                setScreen(8);
                return;
            }
            case 200: {
                saveState();
                setPendingText(getStringBytes(44), 20);
                return;
            }
            default: {
                return;
            }
        }
        // Only the tab commands get here; they need a redraw.
        dirtyFlags |= 0x4;
    }
    
    private static void restartLevel() {
        updateObjects();
        actionPoints = (cycle = 0);
        offsetY3 = 12;
        viewHeight = 164;
        ((int[]) cameraObject[0])[1] -= 4096;
        // -1 sets every dirty bit, so the whole screen is redrawn.
        dirtyFlags = -1;
        setCameraTarget(cameraTarget2 = previousFrame);
        setScreen(0);
    }
    
    /**
     * With offsetY3 12 and viewHeight 164, the background fills rows 0 to 11 and a 32-row band
     * from 176. The clip then keeps the scene inside rows 12 to 175.
     */
    private static void paintPlayfield(final Graphics graphics) {
        updateCamera(graphics);
        graphics.setClip(0, 0, 208, 208);
        graphics.setColor(backgroundColor);
        graphics.fillRect(0, 0, 208, offsetY3);
        graphics.fillRect(0, offsetY3 + viewHeight, 208, 208 - offsetY3 - viewHeight);
        graphics.setClip(0, offsetY3, 208, viewHeight);
        paintScene(graphics);
        drawPanels(graphics);
    }
    
    /**
     * The entity, item and extra lists are searched in that order, and the first object whose id
     * matches n gets the event. itemSprites entries are read without a null check, so every index
     * below itemCount2 must be filled.
     */
    private static void dispatchEvent(final int n, final int n2, final int n3, final int n4) {
        for (int i = 0; i < entityCount2; ++i) {
            if (entities[i] != null && ((short[])entities[i][3])[3] == n) {
                onScriptEvent(entities[i], n2, n3, n4);
                return;
            }
        }
        for (int j = 0; j < itemCount2; ++j) {
            if (((short[])itemSprites[j][3])[3] == n) {
                onScriptEvent(itemSprites[j], n2, n3, n4);
                return;
            }
        }
        for (int k = 0; k < extraCount; ++k) {
            if (extraObjects[k] != null && ((short[])extraObjects[k][3])[3] == n) {
                onScriptEvent(extraObjects[k], n2, n3, n4);
                return;
            }
        }
        // Slot areas are inclusive boxes: x from flagBuffer to keyTimers and y from minY to
        // keyCodes2.
        for (int l = 0; l < activeCount; ++l) {
            if (slotIds[l] == n) {
                // The event goes to every entity standing inside this slot's area.
                for (int n6 = 0; n6 < entityCount2; ++n6) {
                    final Object[] array;
                    if ((array = entities[n6]) != null) {
                        if (((int[])array[0])[0] >= flagBuffer[l]) {
                            if (((int[])array[0])[0] <= keyTimers[l]) {
                                if (((int[])array[0])[1] >= minY[l]) {
                                    if (((int[])array[0])[1] <= keyCodes2[l]) {
                                        // Type 89 entities get events 60 and 61 as 20 and 21, and
                                        // type 80 entities get 62 and 63 the same way. Events 22
                                        // and 23 pass through unchanged to both types.
                                        if (((byte[])array[2])[3] == 89) {
                                            if (n2 == 60) {
                                                onScriptEvent(array, 20, -1, -1);
                                            }
                                            else if (n2 == 61) {
                                                onScriptEvent(array, 21, -1, -1);
                                            }
                                            else if (n2 == 22 || n2 == 23) {
                                                onScriptEvent(array, n2, n3, n4);
                                            }
                                        }
                                        if (((byte[])array[2])[3] == 80) {
                                            if (n2 == 62) {
                                                onScriptEvent(array, 20, -1, -1);
                                            }
                                            else if (n2 == 63) {
                                                onScriptEvent(array, 21, -1, -1);
                                            }
                                            else if (n2 == 22 || n2 == 23) {
                                                onScriptEvent(array, n2, n3, n4);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // Only the first slot with a matching id is used.
                return;
            }
        }
    }
    
    
    private static void beginPlayerInit() {
        blinkTimer = 50;
        resetList(listObject);
        deathTimer = 0;
        setScreen(2);
        sliderX = 10;
        // The target starts at 104 plus randomInt(52), so it is never left of screen center.
        sliderTarget = 104 + randomInt(52);
        sliderVelocity = (sliderAccel = 0);
        roundIndex = 0;
        messageBytes = null;
    }
    
    private static void updateRound() {
        if (blinkTimer > 0) {
            --blinkTimer;
        }
        // The round is settled only when the slider sits on the target with zero velocity. It must
        // stay so for more than 20 ticks, after which the next round entry is used.
        if (sliderX == sliderTarget && sliderVelocity == 0) {
            ++deathTimer;
            if (deathTimer > 20) {
                // Past the last round the index stays clamped and the result screen opens.
                // bestProgress only ever grows, and pendingAction records the keyCodes index that
                // matched bossPhase.
                if (++roundIndex >= roundTable.length) {
                    roundIndex = roundTable.length - 1;
                    setScreen(10);
                    targetX = 131;
                    targetY = 40;
                    offsetY2 = (offsetX2 = 0);
                    for (int i = 0; i < keyCodes.length; ++i) {
                        if (keyCodes[i] == bossPhase) {
                            if (bestProgress < i + 1) {
                                bestProgress = i + 1;
                                pendingAction = i;
                            }
                            break;
                        }
                    }
                }
                deathTimer = 0;
            }
            return;
        }
        if (sliderVelocity != 0) {
            messageBytes = null;
        }
        // The cached message is rebuilt every 10 ticks and on every tick the slider moves, so its
        // random text keeps changing.
        if (tickCount % 10 == 0) {
            messageBytes = null;
        }
        // Within 10 pixels of the target, acceleration feeds in at half rate for finer control
        // near the mark.
        if (Math.abs(sliderX - sliderTarget) < 10) {
            sliderX += sliderVelocity / 2;
            sliderVelocity += sliderAccel / 2;
        }
        else {
            sliderX += sliderVelocity / 2;
            sliderVelocity += sliderAccel;
        }
        // Both clamps stop all motion and keep the slider inside the 208-pixel screen at x 1 to
        // 206.
        if (sliderX < 1) {
            sliderVelocity = (sliderAccel = 0);
            sliderX = 1;
        }
        if (sliderX > 206) {
            sliderVelocity = (sliderAccel = 0);
            sliderX = 206;
        }
        // bonusCount presses set a fixed velocity of 2 and return before the decay below, so they
        // override inputMask for that tick.
        if ((bonusCount & 0x1010) != 0x0) {
            sliderVelocity = -2;
            sliderAccel = 0;
            return;
        }
        if ((bonusCount & 0x2040) != 0x0) {
            sliderVelocity = 2;
            sliderAccel = 0;
            return;
        }
        if ((inputMask & 0x1010) != 0x0) {
            sliderAccel -= 4;
            return;
        }
        if ((inputMask & 0x2040) != 0x0) {
            sliderAccel += 4;
            return;
        }
        // With no key held, velocity and acceleration decay by 4/5 with integer truncation: 7, 5,
        // 4, 3, 2, 1, 0. Negative values truncate toward zero the same way, so both reach 0 and
        // the settle check above can pass.
        sliderVelocity = 4 * sliderVelocity / 5;
        sliderAccel = 4 * sliderAccel / 5;
    }
    
    private static void paintSlider(final Graphics graphics) {
        graphics.setClip(0, 0, 208, 208);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 208, 40);
        graphics.fillRect(0, offsetY3 + viewHeight, 208, 208 - offsetY3 - viewHeight);
        graphics.fillRect(0, 84, 208, 40);
        if (blinkTimer > 0) {
            final int n = (208 + offsetY3 + viewHeight) / 2;
            drawSpriteFrame(spriteSheets[6], graphics, 15, blinkTimer % getFrameCount(spriteSheets[6], 15), 72, n, 0);
            drawSpriteFrame(spriteSheets[6], graphics, 16, blinkTimer % getFrameCount(spriteSheets[6], 16), 136, n, 0);
        }
        setCursorX(textBuffer, 0);
        graphics.setColor(8421504);
        for (int i = 86; i <= 106; i += 2) {
            // Maps values 86 to 106 onto x 20 to 188; for example, 96 lands at 20 + 168 * 10 / 20
            // = 104.
            final int n2 = 20 + 168 * (i - 86) / 20;
            graphics.drawLine(n2, 94, n2, 99);
            drawLabelText(textBuffer, graphics, Integer.toString(i), n2, 94, 33);
        }
        for (int j = 55; j <= 160; j += 10) {
            // Maps values 55 to 160 onto x 5 to 203; for example, 105 lands at 5 + 198 * 50 / 105
            // = 99.
            final int n3 = 5 + 198 * (j - 55) / 105;
            graphics.drawLine(n3, 114, n3, 109);
            drawLabelText(textBuffer, graphics, Integer.toString(j), n3, 114, 17);
        }
        drawSprite(spriteSheets[41], graphics, 0, 104, 152, 0);
        // Steps of 2 in k with angle k * 10 draw 18 dots around the dial centered at 104, 148.
        for (int k = 0; k < 36; k += 2) {
            final int n4 = 104 + 22 * cosFixed(k * 10) / 256;
            final int n5 = 148 + 22 * sinFixed(k * 10) / 256;
            graphics.setColor(16711680);
            graphics.fillRect(n4 - 1, n5 - 1, 2, 2);
            graphics.setColor(0);
            graphics.drawRect(n4 - 2, n5 - 2, 3, 3);
        }
        // The needle angle is 2 * sliderX, so the needle turns as the slider moves across the
        // screen.
        final int n6 = 104 + 8 * cosFixed(2 * sliderX) / 256;
        final int n7 = 148 + 8 * sinFixed(2 * sliderX) / 256 + 4;
        graphics.setColor(16711680);
        graphics.fillRect(n6 - 1, n7 - 1, 2, 2);
        int n8 = 8323072;
        if (sliderX == sliderTarget) {
            n8 = 32512;
        }
        final int abs = Math.abs(sliderX - sliderTarget);
        graphics.setColor(2 * n8);
        graphics.drawLine(sliderX, 85, sliderX, 122);
        graphics.setColor(n8);
        graphics.drawLine(sliderX - 1, 86, sliderX - 1, 121);
        graphics.drawLine(sliderX + 1, 86, sliderX + 1, 121);
        Object[] array;
        byte[] array2;
        short[] array3;
        if (abs == 0) {
            // The prompt is shown for 3 of every 6 ticks, giving a blink. It also stops the
            // blinking arrows by zeroing blinkTimer.
            if (tickCount % 6 < 3) {
                measureText(textBuffer, getStringBytes(101));
                final int width = 16 + barPadding;
                graphics.setColor(16762368);
                graphics.drawRect((208 - width) / 2, 195, width, 15);
                setCursorX(textBuffer, 0);
                drawTextLine(textBuffer, graphics, getStringBytes(101), 104, 202, 3);
                blinkTimer = 0;
            }
            final byte[] stringBytes = getStringBytes(roundTable[roundIndex]);
            final short[] wrapTextLines = wrapTextLines(textBuffer, stringBytes, 200);
            setCursorX(textBuffer, 2);
            array = textBuffer;
            array2 = stringBytes;
            array3 = wrapTextLines;
        }
        else {
            if (messageBytes == null) {
                if (abs < 10) {
                    final byte[] stringBytes2 = getStringBytes(99);
                    final int[] array4 = new int[30];
                    final int findDelimiters = findDelimiters(stringBytes2, 0, stringBytes2.length, 32, array4);
                    messageBytes = "...".getBytes();
                    for (int l = 0; l < 1; ++l) {
                        // findDelimiters - 1 keeps randomInt + 1 inside the found delimiters, so
                        // array4[randomInt + 1] is always set. The loop runs once, picking one
                        // word.
                        final int randomInt = randomInt(findDelimiters - 1);
                        messageBytes = concatBytes(messageBytes, copyRange(stringBytes2, array4[randomInt], array4[randomInt + 1]));
                        messageBytes = appendString(messageBytes, "...");
                    }
                }
                else {
                    // Far from the target, 1 or more dots go on each side of string 97. Since the
                    // message is rebuilt often, sound 2 plays on each rebuild.
                    final byte[] array5 = new byte[randomInt(20) + 1];
                    for (int i2 = 0; i2 < array5.length; ++i2) {
                        array5[i2] = 46;
                    }
                    final byte[] array6 = new byte[randomInt(20) + 1];
                    for (int j2 = 0; j2 < array6.length; ++j2) {
                        array6[j2] = 46;
                    }
                    messageBytes = concatBytes(array5, getStringBytes(97));
                    playSound(2);
                    messageBytes = concatBytes(messageBytes, array6);
                }
            }
            final short[] wrapTextLines2 = wrapTextLines(textBuffer, messageBytes, 200);
            setCursorX(textBuffer, (abs < 10) ? 2 : 0);
            array = textBuffer;
            array2 = messageBytes;
            array3 = wrapTextLines2;
        }
        drawLines(array, array2, array3, 104, 20, 0, -1, 3);
        if (isPausable()) {
            drawSprite(spriteSheets[1], graphics, 0, 207, 206, 0);
        }
    }
    
    private static void beginCodeEntry() {
        // Code entry opens only when hasSave is set.
        if (hasSave) {
            resetList(listObject);
            deathTimer = 0;
            setScreen(5);
            codeExpected = new byte[6];
            menuStyle = 0;
            actor = -1;
            inputHeld = false;
            bonusCount = 0;
        }
    }
    
    private static void updateCodeEntry() {
        ++deathTimer;
        if (inputHeld) {
            // After a match the screen holds for 25 ticks before leaving. hasSave is cleared, so
            // beginCodeEntry does nothing until command 170 sets it again.
            if (deathTimer > 25) {
                dirtyFlags = -1;
                setScreen(0);
                hasSave = (inputHeld = false);
                deathTimer = 0;
                enterPage(0);
            }
            return;
        }
        byte n = -1;
        if ((bonusCount & 0x3FF) != 0x0) {
            // The highest pressed digit key gives the digit.
            for (int bit = 1; bit <= 10; ++bit) {
                // The loop stops at the first bit index above every set bit. If any bit above bit
                // 10 is also set, no index matches and n stays -1.
                if (bonusCount >> bit == 0) {
                    n = (byte)(bit - 1);
                    break;
                }
            }
        }
        else if ((bonusCount & 0x8000) != 0x0) {
            if (menuStyle == 0) {
                dirtyFlags = -1;
                setScreen(0);
                codeExpected = null;
                return;
            }
            // Backspace with no pending digit steps back one entry. If that entry had two digits,
            // its tens digit becomes pending again, so 15 turns into a pending 1.
            if (actor == -1) {
                --menuStyle;
                if (codeExpected[menuStyle] > 10) {
                    actor = (byte)(codeExpected[menuStyle] / 10);
                    codeExpected[menuStyle] = actor;
                    return;
                }
            }
            // With a digit pending, backspace clears only the current entry and keeps menuStyle
            // where it is.
            actor = -1;
            codeExpected[menuStyle] = 0;
            return;
        }
        else if ((bonusCount & 0x10000) != 0x0 && menuStyle >= 6) {
            if (isCodeMatch()) {
                inputHeld = true;
                deathTimer = 0;
            }
            else {
                menuStyle = 0;
                actor = -1;
                inputHeld = false;
                for (int i = 0; i < 6; ++i) {
                    codeExpected[i] = 0;
                }
            }
            return;
        }
        if (n != -1 && menuStyle < 6) {
            actor = n;
            // Digits 0 and 1 each take one digit; entries 2 to 5 take two. A first digit of 1
            // stays pending in actor because 1 is not above 10, and a following 5 makes 15, which
            // advances. A first digit of 2 or more advances at once only in entries 0 and 1.
            codeExpected[menuStyle] = (byte)(codeExpected[menuStyle] * 10 + n);
            if (menuStyle < 2 || codeExpected[menuStyle] > 10) {
                ++menuStyle;
                actor = -1;
            }
        }
    }
    
    private static void paintCodeEntry(final Graphics graphics) {
        graphics.setClip(0, 0, 208, 208);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 208, 208);
        setCursorX(textBuffer, 2);
        int i = 40;
        drawLabelText(textBuffer, graphics, ">:", 10, 40, 20);
        int n = 18;
        for (int j = 0; j < menuStyle; ++j) {
            drawLabelText(textBuffer, graphics, Integer.toString(codeExpected[j]), n, 40, 20);
            n += 8;
            // Entries from index 2 on get 4 extra pixels, separating the two-digit part of the
            // code from the single digits.
            if (j > 1) {
                n += 4;
            }
        }
        if (actor != -1) {
            drawLabelText(textBuffer, graphics, Integer.toString(actor), n, 40, 20);
            n += 4;
        }
        // After a match, a second prompt is drawn one text line lower and the cursor moves to it.
        if (inputHeld) {
            i = 40 + (getCurrentFrame(textBuffer) + (((byte[])textBuffer[7])[0] & 0xFF));
            drawLabelText(textBuffer, graphics, ">:", 10, i, 20);
            n = 18;
        }
        if (tickCount % 8 < 4) {
            graphics.setColor(65280);
            graphics.fillRect(n, i, 4, 7);
        }
        // The buttons change with the stage: nothing entered, partly entered, and all six entries
        // filled.
        if (menuStyle == 0) {
            paintButtons(graphics, 34, 38);
        }
        else if (menuStyle < 6) {
            paintButtons(graphics, 103, 38);
        }
        else {
            paintButtons(graphics, 103, 102);
        }
    }
    
}
