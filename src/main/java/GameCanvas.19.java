import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Menus are int arrays: slots 1..length-3 hold entries, the last two hold the left and right
 * soft-key ids, and slot 0 is never read as an entry. An entry's low 16 bits are a string id, and
 * the bits 0x10000, 0x20000 and 0x80000 mark it disabled, hidden and non-selectable.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public static int barPadding;
    public static int tickCount;
    public static short[] lineBreaks = new short[100];
    public static int selectedIndex = -1;
    public static int hoverIndex = -1;
    public static short[] pixelBuffer = new short[16384];
    public static int phase = 0;
    public static int scrollX;
    public static int scrollY;
    public static int lives2;
    public static int level;
    public static final byte[] deltaX = {
            -1, -4, 4, 3, -3, 7, -13, -10, -10, 13, 10, 10
    };
    public static final byte[] deltaY = {
            -33, -29, -29, -15, -15, -15, -24, -27, -19, -24, -27, -19
    };
    public static Object[] playerActor;
    public static int minDistance = 32767;
    public static int activeCount;
    public static int gameState;
    public static int scrollX2;
    public static int direction;
    public static int lives4;
    public static int score;
    public static int attackTimer;
    public static int coins2;
    public static int advanceLink;
    public static int comboCount;
    public static int effectFrame;
    public static int effectCounter;
    public static final int MAX_ITEMS;
    public static int dirtyFlags;
    public static int redrawFlag;
    public static Object[][] spriteSheets;
    public static Object[] bgTiles;
    public static Object[] textBuffer;
    public static boolean paused3;
    public static Image backBuffer;
    public static Graphics backGraphics;
    public static int animTick;
    public static int animFrame2;
    public static int cycleCounter;
    public static int[] frameSprites;
    public static int[] secondMenu;
    public static int[] rootMenu;
    public static int[] currentMenu;
    public static int heroY;
    public static byte[] indentLevels;
    public static byte collisionFlag;
    public static int fadeLevel;
    public static int animPhaseA;
    public static int animPhaseB;
    public static int animPhaseC;
    public static int cursorLevel;
    public static int[] stackMenus;
    public static int[][] stackSaves;
    public static int[] stackRows;
    public static int animIndex;
    public static boolean hasHeader;
    public static int caretX;
    public static boolean flagSet;
    public static int moveCount;
    public static int activeItemCount;
    public static int idleCounter;
    public static int mapWidth;
    public static int counter;
    public static boolean gameReady;
    public static short[] soundTable;
    public static Object[][] soundData;
    public static short[] flagArray;
    public static final int[] levelOffsets;
    public static byte stateCode;
    public static int panelMode;
    public static int bestProgress;
    public static int bossPhase;
    public static int backgroundColor;
    public static final int[] keyMasks;
    public static int holdIndex;
    public static int holdCounter;
    public static int offsetY3;
    public static int viewHeight;
    public static byte[][][] mapData;
    public static final int[] keyCodes;
    public static boolean menuOpen;
    public static boolean freshState;
    public static int selectedKey;
    public static int pendingAction;
    public static byte auxMode;
    public static boolean altLayout;
    public static int bonusCount;

    /**
     * The stack top is animIndex, which is -1 when empty. The index is bumped before storing, so
     * the new top holds the menu, row and cycleCounter being left. heroY is reset to 1 but the
     * layout is not rebuilt here; openMenu follows with layoutMenu.
     */
    private static void pushState() {
        animIndex++;
        stackMenus[animIndex] = cycleCounter;
        stackSaves[animIndex] = currentMenu;
        stackRows[animIndex] = heroY;
        heroY = 1;
        animFrame2 = 0;
    }

    private static void popState() {
        // cycleCounter is restored first and animIndex is dropped only afterwards, so the
        // hasHeader scan inside layoutMenu still sees the entry being popped.
        cycleCounter = stackMenus[animIndex];
        layoutMenu(stackSaves[animIndex], stackRows[animIndex]);
        animIndex--;
        animFrame2 = 0;
    }

    private static void resetStack() {
        animIndex = -1;
        animFrame2 = 0;
    }

    private static void openMenu(int[] menu) {
        pushState();
        layoutMenu(menu, 1);
    }

    /**
     * Only entry slots are searched, and flag bits are ignored when matching. Returns -1 when the
     * id is absent.
     */
    private static int findItem(int[] menu, int id) {
        for (int i = 1; i < menu.length - 2; i++) {
            if ((menu[i] & 0xFFFF) == id) {
                return i;
            }
        }
        return -1;
    }

    // Entry flags: 0x20000 hides an entry, 0x80000 makes it non-selectable, 0x10000 disables it.
    private static void layoutMenu(int[] menu, int hero) {
        holdIndex = 0;
        holdCounter = 0;

        hasHeader = false;
        for (int i = 0; i <= animIndex; i++) {
            if (stackMenus[i] == 4) {
                hasHeader = true;
                break;
            }
        }
        if (menu == rootMenu) {
            int reset;
            // 0x90000 is non-selectable plus disabled, so entry 8 stays greyed and skipped until
            // bestProgress reaches 2.
            if ((reset = findItem(menu, 8)) != -1 && bestProgress < 2) {
                menu[reset] |= 0x90000;
            } else {
                menu[reset] &= ~0x90000;
            }
        }
        if (menu == frameSprites) {
            int toggle;
            if ((toggle = findItem(menu, 2)) != -1) {
                // With auxMode -1, entry 2 is hidden. Otherwise it shows, and when the menu opens
                // at the default row 1 the cursor starts on it.
                if (auxMode == -1) {
                    menu[toggle] |= 0x20000;
                } else {
                    menu[toggle] &= ~0x20000;
                    if (hero == 1) {
                        hero = toggle;
                    }
                }
            }
            int unlock;
            if ((unlock = findItem(menu, 69)) != -1) {
                if (bestProgress < 2) {
                    menu[unlock] |= 0x90000;
                } else {
                    menu[unlock] &= ~0x90000;
                }
            }
        }

        for (int i = 0; i < indentLevels.length; i++) {
            indentLevels[i] = 0;
        }
        collisionFlag = 0;

        int[] delims = new int[40];
        currentMenu = menu;
        heroY = hero;
        animPhaseB = 0;
        animPhaseC = 0;
        // indentLevels[i] is the running count of extra text lines up to entry i. A label that
        // findDelimiters splits into n pieces on byte 10 adds n-1, and collisionFlag ends with the
        // running total.
        for (int i = 1; i <= currentMenu.length - 3; i++) {
            if ((currentMenu[i] & 0x20000) == 0) {
                animPhaseB++;
                if ((currentMenu[i] & 0x80000) == 0) {
                    animPhaseC++;
                    int id;
                    byte[] label = loadIcon((id = currentMenu[i]) & 0xFFFF);
                    indentLevels[i] = (byte) (indentLevels[i - 1] + (findDelimiters(label, 0, label.length, 10, delims) - 1));
                    collisionFlag = indentLevels[i];
                }
            }
        }
        if (animPhaseC > 0) {
            // Skips hidden or non-selectable rows (0xA0000), wrapping past the last entry to 1.
            // The animPhaseC check keeps this from looping forever when nothing is selectable.
            while ((currentMenu[heroY] & 0xA0000) != 0) {
                heroY++;
                if (heroY > currentMenu.length - 3) {
                    heroY = 1;
                }
            }
        }
        // At most 9 rows fit; longer menus scroll through computeScrollOffset.
        animPhaseA = 9;
        computeScrollOffset();
        moveCount = currentMenu[currentMenu.length - 2];
        activeItemCount = currentMenu[currentMenu.length - 1];
    }

    private static void paintStatusBar(Graphics graphics) {
        // The clip limits drawing to the bottom 14-pixel strip, so the fill below only reaches
        // rows 194..207.
        graphics.setClip(0, 194, 208, 14);
        if (hasHeader) {
            graphics.setColor(backgroundColor);
            graphics.fillRect(0, 176, 208, 32);
            return;
        }
        drawMenu(graphics, 4, true);
    }

    private static void paintButtons(Graphics graphics, int first, int second) {
        int keyLow = first;
        int keyHigh = second;
        int key2 = keyLow;
        // 38 means no soft key, so nothing is drawn. 36 and 40 are the Graphics anchors
        // BOTTOM|LEFT and BOTTOM|RIGHT, which pin the labels to the lower corners.
        if (keyHigh != 38) {
            if (cycleCounter == 2) {
            }
            setCursorX(textBuffer, 0);
            drawRow(textBuffer, graphics, getStringBytes(keyHigh), 1, 207, 36);
        }
        if (key2 != 38) {
            setCursorX(textBuffer, 0);
            drawRow(textBuffer, graphics, getStringBytes(key2), 207, 207, 40);
        }
    }

    private static void paintItems(Graphics graphics) {
        setCurrentFrame(bgTiles, 1);

        // Example: 5 visible entries without extra lines give (5-1)*12 = 48, so listY = 137-24-12
        // = 101. Rows then fall at 113..161, centred on y 137.
        int listHeight = (animPhaseB - 1) * 12 + collisionFlag * (getCurrentFrame(bgTiles) + (((byte[]) bgTiles[7])[0] & 0xFF));
        // Beyond animPhaseA entries, the height is fixed at (9-1)*12 = 96 and the extra-line term
        // is dropped.
        if (animPhaseB > animPhaseA) {
            listHeight = (animPhaseA - 1) * 12;
        }
        int listY = 137 - listHeight / 2 - 12;
        if (hasHeader) {
            // Over a gameplay view, the list is centred in that view instead of on 137.
            listY = offsetY3 + viewHeight / 2 - listHeight / 2 - 12;
        }
        int firstIndex = 1;
        int lastIndex = currentMenu.length - 3;
        if (animPhaseB > animPhaseA) {
            int scrollRows = 0;
            drawSpriteAt(spriteSheets[6], graphics, 60, 104, listY + 12 - 3, 0);
            drawSpriteAt(spriteSheets[6], graphics, 61, 104, listY + 12 + listHeight + 3, 0);
            caretX = -1;
            // While scrolling, only animPhaseA rows from fadeLevel on are drawn, with arrows above
            // and below. caretX stays -1 unless entry 39 falls in that window.
            lastIndex = (firstIndex = fadeLevel) + animPhaseA - 1;
        }
        int row = 1;
        for (int idx = firstIndex; idx <= lastIndex; idx++) {
            int entry;
            if (((entry = currentMenu[idx]) & 0x20000) != 0) {
                // hidden entries do not take up one of the visible rows
                if (animPhaseB > animPhaseA) {
                    lastIndex++;
                }
                continue;
            }

            // Choose font color.
            int style = (entry & 0x10000) != 0 ? 2 : ((entry & 0xFFFF) == 39 ? 3 : 0);

            setCursorX(bgTiles, style);
            int span;
            // A single-line label sits at its cumulative offset; a multi-line label is centred
            // across the lines it adds.
            if ((span = indentLevels[idx] - indentLevels[idx - 1]) == 0) {
                drawRow(bgTiles, graphics, loadIcon(entry & 0xFFFF), 104, listY + row * 12 + indentLevels[idx] * (getCurrentFrame(bgTiles) + ((byte[]) bgTiles[7])[0] & 0xFF), 3);
            } else {
                drawRowCentered(bgTiles, graphics, loadIcon(entry & 0xFFFF), 104, listY + row * 12 + indentLevels[idx - 1] * (getCurrentFrame(bgTiles) + ((byte[]) bgTiles[7])[0] & 0xFF) + span * (getCurrentFrame(bgTiles) + ((byte[]) bgTiles[7])[0] & 0xFF) / 2, 3);
            }
            // This compares the full word, so an entry 39 with any flag set never records a marker
            // position.
            if (entry == 39) {
                caretX = listY + row * 12 + indentLevels[idx - 1] * (getCurrentFrame(bgTiles) + ((byte[]) bgTiles[7])[0] & 0xFF) + span * (getCurrentFrame(bgTiles) + ((byte[]) bgTiles[7])[0] & 0xFF) / 2;
            }
            row++;
        }
    }

    private static void paintCursor(Graphics graphics) {
        if (animPhaseC <= 0) {
            return;
        }
        setCurrentFrame(bgTiles, 1);

        int listHeight = (animPhaseB - 1) * 12 + collisionFlag * (getCurrentFrame(bgTiles) + ((byte[]) bgTiles[7])[0] & 0xFF);
        if (animPhaseB > animPhaseA) {
            listHeight = (animPhaseA - 1) * 12;
        }
        int listY = 137 - listHeight / 2 - 12;
        if (hasHeader) {
            listY = offsetY3 + viewHeight / 2 - listHeight / 2 - 12;
        }

        int cursorEntry = currentMenu[heroY];
        int cursorPos = heroY;
        // Hidden entries between the window start and the cursor take no row, so they are
        // subtracted to find the cursor's screen row.
        for (int i = fadeLevel; i < heroY; i++) {
            if ((currentMenu[i] & 0x20000) != 0) {
                cursorPos--;
            }
        }
        int row = cursorPos - (fadeLevel - 1);
        int span = indentLevels[row] - indentLevels[row - 1];
        int unusedOffset = 0;
        int startX;
        int shift;
        if (span > 0) {
            startX = listY + row * 12 + indentLevels[row - 1] * (getCurrentFrame(bgTiles) + ((byte[]) bgTiles[7])[0] & 0xFF);
            shift = span * (getCurrentFrame(bgTiles) + ((byte[]) bgTiles[7])[0] & 0xFF) / 2;
        } else {
            startX = listY + row * 12;
            shift = indentLevels[row] * (getCurrentFrame(bgTiles) + ((byte[]) bgTiles[7])[0] & 0xFF);
        }
        int cx = startX + shift;

        byte[] text = loadIcon(cursorEntry & 0xFFFF);
        measureText(bgTiles, text);

        // Style 2 is used while a pick is counting down or for a disabled entry. Entry 39
        // otherwise always gets style 1.
        int style = cursorLevel > 0 ? 2 : (cursorEntry & 0xFFFF) == 39 || (cursorEntry & 0x10000) == 0 ? 1 : 2;
        setCursorX(bgTiles, style);
        if (span > 0) {
            drawRowCentered(bgTiles, graphics, text, 104, cx, 3);
        } else {
            drawRow(bgTiles, graphics, text, 104, cx, 3);
        }

        // blinking marker next to entry 39
        if (currentMenu == frameSprites && !flagSet && IntegrityCheck.valid && animTick % 8 < 4 && caretX != -1) {
            measureText(bgTiles, getStringBytes(39));
            drawSpriteAt(spriteSheets[56], graphics, 0, 104 + barPadding / 2, caretX, 0);
        }
    }

    private static byte[] loadIcon(int index) {
        // String 6 labels the toggle while altLayout is on, and string 7 while it is off.
        if (index == 6) {
            return getStringBytes(altLayout ? index : index + 1);
        }
        return getStringBytes(index);
    }

    private static void paintMenu(Graphics graphics) {
        moveCount = currentMenu[currentMenu.length - 2];
        activeItemCount = currentMenu[currentMenu.length - 1];
        // A disabled entry under the cursor turns soft key 35 into 38. This hides its label and
        // stops updateInput3 from firing it.
        if ((currentMenu[heroY] & 0x10000) != 0) {
            if (moveCount == 35) {
                moveCount = 38;
            }
            if (activeItemCount == 35) {
                activeItemCount = 38;
            }
        }
        paintStatusBar(graphics);
        paintButtons(graphics, moveCount, activeItemCount);
    }

    private static void computeScrollOffset() {
        // With animPhaseA 9, half is 4. Up to 4 visible entries are kept above the cursor and the
        // odd row goes below. If fewer than 4 follow, the start moves back by the shortfall so the
        // last page stays full. Only a change of fadeLevel sets redrawFlag.
        int half = animPhaseA / 2; // how many menu items should be visible on/under selected item
        {
            if (animPhaseB > animPhaseA) {
                int i;
                int countA = 0;
                for (i = heroY - 1; i > 0; i--) {
                    if (countA >= half) {
                        break;
                    }
                    if ((currentMenu[i] & 0x20000) != 0) {
                        continue;
                    }
                    countA++;
                }
                int startIdx = i + 1;
                int countB = 0;
                for (i = heroY + animPhaseA % 2; i <= currentMenu.length - 3; i++) {
                    if (countB >= half) {
                        break;
                    }
                    if ((currentMenu[i] & 0x20000) != 0) {
                        continue;
                    }
                    countB++;
                }
                if ((i = startIdx - (half - countB)) != fadeLevel) {
                    fadeLevel = i;
                    redrawFlag = 1;
                }
            } else {
                fadeLevel = 1;
            }
        }
    }

    private static void updateInput3() {
        // entering the full key sequence from keyMasks sets bestProgress to 10
        if ((bonusCount & keyMasks[holdIndex]) != 0) {
            holdIndex++;
            if (holdIndex == keyMasks.length) {
                holdCounter = 10;
                holdIndex = 0;
                bestProgress = 10;
                layoutMenu(currentMenu, heroY);
                dirtyFlags = -1;
                redrawFlag = -1;
            }
            holdCounter = 10;
            return;
        }
        holdCounter--;
        if (holdCounter <= 0) {
            holdCounter = 10;
            holdIndex = 0;
        }
        // pick item
        if (cursorLevel > 0) {
            cursorLevel--;
            if (cursorLevel == 0) {
                handleKey(currentMenu[heroY]);
            }
            return;
        }

        if (animPhaseC > 0) {
            // Moves to the previous selectable entry, wrapping from 1 to the last slot.
            if ((bonusCount & 0x404) != 0) {
                do {
                    heroY--;
                    if (heroY <= 0) {
                        heroY = currentMenu.length - 3;
                    }
                } while ((currentMenu[heroY] & 0xA0000) != 0);
                computeScrollOffset();
            } else if ((bonusCount & 0x900) != 0) {
                do {
                    heroY++;
                    if (heroY > currentMenu.length - 3) {
                        heroY = 1;
                    }
                } while ((currentMenu[heroY] & 0xA0000) != 0);
                computeScrollOffset();
            }
        }
        // Soft-key id 38 is inert. Bit 0x4020 instead starts the 3-tick pick on an enabled entry.
        if ((bonusCount & 0x408000) != 0) {
            if (moveCount != 38) {
                handleKey(moveCount);
                return;
            }
        } else if ((bonusCount & 0x810000) != 0) {
            if (activeItemCount != 38) {
                handleKey(activeItemCount);
                return;
            }
        } else if ((bonusCount & 0x4020) != 0 && (currentMenu[heroY] & 0x10000) == 0 && animPhaseC > 0) {
            cursorLevel = 3;
        }
    }

    private static void handleKey(int key) {
        if ((key & 0x10000) != 0) {
            return;
        }
        int code;
        // Ids 70..78 map to keyCodes[0..8]. The chosen code is kept in selectedKey so that action
        // 18 can start it after confirmation.
        if ((code = key & 0xFFFF) >= 70 && code <= 78) { // level buttons
            selectedKey = keyCodes[code - 70];
            if (auxMode == -1) {
                startLevel(keyCodes[code - 70]);
                return;
            }
            // beginAction takes the message id, then the right and the left soft-key ids. Here, 18
            // on the left starts the level and 19 on the right pops back.
            beginAction(17, 19, 18);
            return;
        }
        boolean layout;
        switch (code) {
            case 0:
            case 36:
                beginAction(24, 26, 25);
                return;
            case 1:
                if (auxMode == -1) {
                    pushState();
                    resetGame();
                    return;
                }
                beginAction(14, 16, 15);
                return;
            case 2:
                pushState();
                bossPhase = auxMode;
                menuOpen = true;
                freshState = false;
                loadTiles();
                loadLevelLayers();
                pendingAction = -1;
                setMode(10);
                dirtyFlags = -1;
                redrawFlag = -1;
                return;
            case 3:
                openMenu(rootMenu);
                return;
            case 4:
                openListScreen(1, 0, 4);
                return;
            case 5:
                stopSound();
                beginAction(21, 23, 22);
                return;
            case 6:
                // Setting animFrame2 to 0 makes paintScene2 rebuild the back buffer so the toggle
                // label flips.
                altLayout = !altLayout;
                if (altLayout) {
                    if (currentMenu == rootMenu) {
                        playSound(6);
                    } else {
                        playSound(12);
                    }
                } else {
                    stopSound();
                }
                animFrame2 = 0;
                return;
            case 8:
                stopSound();
                beginAction(10, 12, 11);
                return;
            case 9:
                openListScreen(0, levelOffsets.length, 9);
                return;
            case 11:
                bestProgress = 1;
                auxMode = -1;
                for (int i = 0; i < flagArray.length; i++) {
                    flagArray[i] = 0;
                }
                resetInput(10);
                popState();
                enterState(13, true);
                return;
            case 12:
            case 23:
            case 34:
                if (currentMenu == rootMenu) {
                    syncRecordStore(true);
                }
                resetInput(2);
                popState();
                dirtyFlags = -1;
                redrawFlag = -1;
                return;
            case 15:
                resetGame();
                return;
            case 16:
            case 19:
            case 26:
            case 33:
                popState();
                dirtyFlags = -1;
                redrawFlag = -1;
                resetInput(0);
                return;
            case 18:
                startLevel(selectedKey);
                return;
            case 20:
                resetInput(0);
                popState();
                dirtyFlags = -1;
                redrawFlag = -1;
                return;
            case 22:
                paused3 = true;
                return;
            case 25:
                clearEntities();
                // Unwinds every stacked menu, leaving animIndex at -1.
                while (animIndex >= 0) {
                    popState();
                }
                return;
            case 28:
                layout = true;
                break;
            case 29:
                layout = false;
                break;
            case 30:
                beginAction(31, 33, 32);
                return;
            case 32:
                // Two pops: one for the confirm screen and one for the menu it was opened from.
                popState();
                popState();
                menuOpen = true;
                freshState = false;
                loadTiles();
                loadLevelLayers();
                pendingAction = -1;
                setMode(10);
                dirtyFlags = -1;
                redrawFlag = -1;
                return;
            case 35:
                if (animPhaseC > 0) {
                    cursorLevel = 3;
                    return;
                }
                return;
            case 39: {
                stopSound();
                pushState();
                setMode(21);
                dirtyFlags = -1;
                redrawFlag = -1;
                flagSet = true;
                syncRecordStore(true);
                byte[] text;
                IntegrityCheck.verify(bytesToString(text = getStringBytes(42), 0, text.length));
                return;
            }
            case 69:
                for (int i = 1; i < secondMenu.length - 2; i++) {
                    // Shows entries 1..bestProgress and hides the rest; with bestProgress 2, only
                    // slots 1 and 2 remain.
                    secondMenu[i] = i < bestProgress + 1 ? (secondMenu[i] & ~0x20000) : (secondMenu[i] | 0x20000);
                }
                openMenu(secondMenu);
                return;
            default:
                return;
        }
        // Cases 28 and 29 fall out of the switch to here, where the choice is stored, the stack
        // cleared and the mode switched.
        altLayout = layout;
        syncRecordStore(true);
        resetStack();
        setMode(1);
    }

    private static void renderBoard(boolean on) {
        backGraphics.setClip(0, 0, 208, 208);
        drawMenu(backGraphics, 4, on);
    }

    private static void tick2() {
        // On the first frame of frameSprites, sound 6 starts unless gameReady suppresses it once.
        if (animFrame2 == 1 && currentMenu == frameSprites) {
            if (!gameReady && getCurrentSound() != 6) {
                playSound(6);
            }
            gameReady = false;
        }
        updateInput3();
    }

    private static void processInput() {
        updateInput3();
    }

    private static void paintScene2(Graphics graphics) {
        if (animFrame2 == -1) {
            animFrame2 = 0;
        }

        if (hasHeader) {
            graphics.setClip(0, 0, 208, 208);

            // The scene underneath is repainted only while bit 0x40 is set, and the bit is cleared
            // afterwards.
            if ((dirtyFlags & 0x40) != 0) {
                updateCamera(graphics);
                paintScene(graphics);
                paintSprites(graphics);
                drawPanels(graphics);
                paintEffects(graphics);
                dirtyFlags &= ~0x40;

                if (panelMode == 2) {
                    paintOverlay(graphics);
                }
            }
            graphics.setClip(0, 0, 208, 208);
            graphics.setColor(backgroundColor);
            if (panelMode == 2) {
                graphics.fillRect(0, 0, 208, 40);
            } else {
                graphics.fillRect(0, 0, 208, 12);
            }
            graphics.fillRect(0, 176, 208, 32);

            // The 120x110 box spans x 44..163, centred on x 104, and is centred vertically in the
            // view.
            int boxY = offsetY3 + (viewHeight - 110) / 2;
            graphics.setColor(2117792);
            graphics.fillRect(44, boxY, 120, 110);

            graphics.setColor(16777215);
            graphics.drawRect(42, boxY - 1, 123, 111);
            graphics.drawRect(43, boxY - 2, 121, 113);

            paintItems(graphics);
            paintMenu(graphics);
        } else {
            // The menu is cached in backBuffer and rebuilt only after redrawFlag is set or while
            // animFrame2 is 0. The cursor is drawn over it every frame.
            if (redrawFlag != 0 || animFrame2 == 0) {
                renderBoard(true);

                paintItems(backGraphics);
                paintMenu(backGraphics);

                redrawFlag = 0;
            }

            // 20 is TOP|LEFT.
            graphics.drawImage(backBuffer, 0, 0, 20);
        }
        graphics.setClip(0, 0, 208, 208);
        paintCursor(graphics);
    }

    private static void beginAction(int one, int two, int three) {
        mapWidth = three;
        counter = two;
        idleCounter = one;
        pushState();
        setMode(5);
        dirtyFlags = -1;
        redrawFlag = -1;
    }

    private static void renderPreview(Graphics graphics) {
        if (dirtyFlags != 0) {
            prepareSurface(graphics);

            graphics.setClip(0, 0, 208, 208);

            int innerHeight = getRawFrameCount(bgTiles);

            graphics.setColor(0);
            graphics.fillRect(0, 0, 208, 208);

            byte[] text = getStringBytes(idleCounter);

            setCursorX(bgTiles, 0);
            setCurrentFrame(bgTiles, 1);

            short[] lines;
            // The box is (lines[0] + 3) steps tall and centred on y 104. For example, lines[0] = 2
            // with a 14-pixel step gives 70, spanning y 69..139.
            int boxH = ((lines = wrapTextLines(bgTiles, text, 208))[0] + 3) * (getCurrentFrame(bgTiles) + innerHeight);
            graphics.setColor(-11887170);
            graphics.fillRect(0, (208 - boxH) / 2, 208, boxH);
            graphics.setColor(-1);
            graphics.drawLine(0, (208 - boxH) / 2, 208, (208 - boxH) / 2);
            graphics.drawLine(0, (208 + boxH) / 2, 208, (208 + boxH) / 2);
            drawLines(bgTiles, text, lines, 104, 104, 0, -1, 3);

            drawText(textBuffer, getStringBytes(mapWidth), 1, 207, 36);
            drawText(textBuffer, getStringBytes(counter), 207, 207, 40);

            dirtyFlags = 0;
        }
    }

    private static void handleSoftKeys() {
        // Bit 0x10000 fires the left key and 0x8000 the right; at most one fires per tick.
        if ((bonusCount & 0x10000) != 0) {
            handleKey(mapWidth);
            return;
        }

        if ((bonusCount & 0x8000) != 0) {
            handleKey(counter);
            return;
        }
    }
}
