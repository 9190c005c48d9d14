import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
    public static int textWidth;
    public static int textHeight;
    public static int selectedIndex = -1;
    public static int previousIndex = -1;
    public static short[] workBuffer = new short[16384];
    public static int drawCount = 0;
    public static int stageNumber;
    public static int bestTime = 32767;
    public static int currentLevel;
    public static int score;
    public static int lives;
    public static int coins;
    public static int keysHeld;
    public static int checkpointX;
    public static int checkpointY;
    public static int health;
    public static boolean poisoned;
    public static int respawnX;
    public static int respawnY;
    public static int overlayTimer;
    public static int targetX;
    public static int targetY;
    public static int menuIndex;
    public static int menuCount;
    public static int menuTop;
    public static int dialogLine;
    public static int dialogCount;
    public static int soundId;
    public static int musicId;
    public static int volume;
    public static int difficulty;
    public static int bonusCount;
    public static int killCount;
    public static int secretCount;
    public static int deathCount;
    public static boolean cheatEnabled = false;
    public static boolean hudHidden;
    public static int doorId;
    public static int spawnId;
    public static int bossHealth;
    public static int bossPhase;
    public static int bossTimer;
    public static int shakeTimer;
    public static Object[] specialObjects;
    public static int fadeLevel;
    /**
     * Bits: 2 top bar, 4 bottom item bar, 0x20 health bar; -1 marks everything.
     */
    public static int redrawFlags;
    public static int fullRedraw;
    public static Object[][] sprites;
    public static Object[] font;
    public static int menuDelay;
    public static long startTime;
    public static Graphics bufferGraphics;
    public static int frameCount;
    public static int loadStep;
    public static int[] menuOptions;
    public static int loadTotal;
    public static int messageId;
    public static int messageTimer;
    public static int cursorX;
    public static int[] itemCounts;
    public static int selectedItem;
    public static final int[] itemIcons;
    public static int cutsceneStep;
    public static Object[][] entityTemplates;
    public static boolean timerActive;
    public static boolean timerPaused;
    public static int timeLeft;
    public static byte languageId;
    public static boolean layerByBlock;
    public static int gameState;
    public static int nextState;
    public static int gameMode;
    public static Object[] player;
    public static Object[] camera;
    public static int barColor;
    public static int barColorMin;
    public static int barColorMax;
    public static int barColorStep;
    public static int beaconX;
    public static int beaconY;
    public static int fadeTimer;
    public static final int[] cheatKeys;
    public static int cheatProgress;
    public static int cheatTimeout;
    public static int[] pickupIds;
    public static int[] pickupCounts;
    public static int pickupQueued;
    public static int shownHealth;
    public static byte[] pickupText;
    public static int pickupHold;
    public static int pickupSlide;
    public static int hudOffset;
    public static byte[] hintText;
    public static int hintId;
    public static byte[] alertText;
    public static int alertTimer;
    public static int scrollX;
    public static int scrollY;
    /**
     * The map tile at the buffer's logical top-left. The buffer is 16x15 tiles of 16 px (256x240)
     * and wraps at bufferTileX/Y.
     */
    public static int tileOriginX;
    public static int tileOriginY;
    public static int bufferTileX;
    public static int bufferTileY;
    public static boolean fullRefresh;
    public static int viewX;
    public static int viewY;
    public static int viewWidth;
    public static int viewHeight;
    public static byte[][][] mapLayers;
    public static byte[] tileMap;
    public static int mapWidth;
    public static int mapHeight;
    public static int mapSize;
    public static Object[][] objects;
    public static int objectCount;
    public static byte[] decorSet;
    public static byte[] decorFrame;
    public static short[] decorX;
    public static short[] decorY;
    public static boolean[] decorVisible;
    public static int[] layerCounts;
    public static short[] visibleDecor;
    public static int blockX;
    public static int blockY;
    public static short[][] blockDecor;
    public static int keyState;

    /**
     * Returns false with no other effect when no menu is available, and updateGame then runs the
     * frame instead. Caches are released and a collection requested before the menu opens.
     */
    private static boolean openPauseMenu() {
        if (!isMenuAvailable()) {
            return false;
        }
        releaseCaches();
        System.gc();
        clearKeyStates();
        openMenu(menuOptions, 1);
        showScreen(6);
        return true;
    }

    // Follows the key sequence in cheatKeys; completing it toggles the cheat flag
    private static void checkCheatCode() {
        // A matching key in the current frame advances the sequence and allows 10 more frames for
        // the next one. Ten frames without a match restart it. A key held across frames matches
        // again each frame. cheatProgress stays below cheatKeys.length because it resets on
        // reaching it.
        if ((keyState & cheatKeys[cheatProgress]) != 0) {
            cheatProgress++;
            if (cheatProgress == cheatKeys.length) {
                cheatEnabled = !cheatEnabled;
                cheatProgress = 0;
            }
            cheatTimeout = 10;
            return;
        }
        cheatTimeout--;
        if (cheatTimeout <= 0) {
            cheatTimeout = 10;
            cheatProgress = 0;
        }
    }

    private static void updateGame() {
        if (menuDelay >= 0) {
            menuDelay--;
        }
        // && binds tighter than ||, so the frame runs normally when the pause key bit is clear and
        // menuDelay is not zero, or when openPauseMenu declines. The menu opens when the key is
        // held, or on the frame menuDelay counts down from 1 to exactly 0. Once menuDelay reaches
        // -1 it stops changing.
        if ((keyState & 0x8000) == 0 && menuDelay != 0 || !openPauseMenu()) {
            if (alertTimer > 0) {
                alertTimer--;
                if (alertTimer == 0) {
                    alertText = null;
                }
            }
            if (beaconX != -1) {
                // The bar colour pulses faster the closer the player is to the beacon
                int dx = ((int[]) player[0])[0] - beaconX >> 8;
                int dy = ((int[]) player[0])[1] - beaconY >> 8;
                // Player and beacon positions are 8.8 fixed point, so dx and dy are in pixels, and
                // range is 640 squared. The step runs from 8 at the beacon down to 4 at 640 px or
                // more: 320 px gives 8 - 4 * 102400 / 409600 = 7.
                int distanceSq = dx * dx + dy * dy;
                int range = 409600;
                int step = distanceSq > range ? 4 : distanceSq == 0 ? 8 : 8 - 4 * distanceSq / range;
                // Keeps the current pulse direction. Shifting by 16 applies the step to the red
                // byte of the 0xRRGGBB colour.
                barColorStep = (barColorStep < 0 ? -step : step) << 16;
            }
            // barColor bounces between barColorMin and barColorMax, reversing direction at either
            // end.
            barColor += barColorStep;
            if (barColor >= barColorMax) {
                barColor = barColorMax;
                barColorStep = -barColorStep;
            }
            if (barColor <= barColorMin) {
                barColor = barColorMin;
                barColorStep = -barColorStep;
            }
            // While a fade runs, all game logic waits. When it ends, both HUD bars (flags 2 and 4)
            // are marked for redraw.
            if (fadeTimer > 0) {
                fadeTimer--;
                if (fadeTimer <= 0) {
                    redrawFlags |= 6;
                }
                return;
            }
            switch (gameState) {
                case 0:
                    if (timerActive && !timerPaused) {
                        timeLeft--;
                        if (timeLeft < 0) {
                            triggerEvent(40);
                        }
                    }
                    if (currentLevel != 5 && currentLevel != 6 && (keyState & 0x40000) != 0) {
                        selectedItem = findNextItem();
                        redrawFlags |= 4;
                    }
                    updatePlayer();
                    updateObjects();
                    // -1 means no pending state change. States 2 and 5 go through their own setup
                    // instead of a direct assignment.
                    if (nextState != -1) {
                        if (nextState == 2) {
                            openDialog();
                        } else if (nextState == 5) {
                            startSubGame();
                        } else {
                            gameState = nextState;
                        }
                        nextState = 0;
                    }
                    updateCamera();
                    checkCheatCode();
                    break;
                case 1:
                    updateInventory();
                    break;
                case 2:
                    updateDialog();
                    checkCheatCode();
                    break;
                case 5:
                    if (timerActive && !timerPaused) {
                        timeLeft--;
                        if (timeLeft < 0) {
                            triggerEvent(40);
                        }
                    }
                    updateSubGame();
                    checkCheatCode();
                    break;
                case 8:
                    updateGameOver();
                    break;
                case 9:
                    updateLevelEnd();
                    break;
                case 10:
                    updateIntro();
                    break;
                // The message and ending states return before finishUpdate.
                case 11:
                    updateMessage();
                    return;
                case 110:
                    updateCutscene();
                    break;
                case 111:
                    updateTransition();
                    break;
                case 112:
                    updateEnding();
                    return;
                default:
                    break;
            }
            finishUpdate();
            return;
        }
    }

    /**
     * A repeated id adds to the count of its queued entry. A new id is dropped once pickupQueued
     * reaches pickupIds.length - 1, so the last slot is never filled.
     */
    private static void queuePickup(int itemId) {
        for (int index = 0; index < pickupQueued; index++) {
            if (pickupIds[index] == itemId) {
                pickupCounts[index]++;
                return;
            }
        }
        if (pickupQueued == pickupIds.length - 1) {
            return;
        }
        pickupIds[pickupQueued] = itemId;
        pickupCounts[pickupQueued] = 1;
        pickupQueued++;
    }

    private static void drawHud(Graphics graphics) {
        // Setting bits 2 and 4 here redraws the top and bottom bars on every call. Bit 0x20, the
        // health bar, is set again whenever the bottom bar is drawn.
        redrawFlags |= 6;
        graphics.setClip(0, 0, 208, 208);
        prepareGraphics(graphics);
        if ((redrawFlags & 2) != 0) {
            int specialArea = 0;
            if (((short[]) player[3])[0] >= 63 && ((short[]) player[3])[0] <= 68) {
                specialArea = 1;
            }
            if (currentLevel == 123 || currentLevel == 101) {
                specialArea = 1;
            }
            if (gameState != 110) {
                graphics.setColor(barColor);
                graphics.fillRect(0, 0, 208, 12);
            }
            if (alertText != null) {
                // Alert text blinks while its timer runs
                if (alertTimer % 4 < 2) {
                    selectPalette(font, 3);
                    drawText(font, alertText, 3, 2, 20);
                }
            } else {
                if (hintText != null && hintId != 94 && specialArea == 0 && gameState == 0 && fadeTimer <= 0) {
                    selectPalette(font, 0);
                    drawText(font, hintText, 2, 5, 6);
                }
                redrawFlags &= ~2;
            }
            if (specialArea != 0) {
                byte[] areaText = getText(67);
                selectPalette(font, 0);
                measureText(font, areaText);
                drawText(font, areaText, 104, viewY / 2, 3);
            }
            if (gameMode == 10) {
                byte[] counterText = appendText(getText(68), new StringBuffer().append(" ").append(itemCounts[5]).append("/").append(3).toString());
                setFontSpacing(font, 2);
                selectPalette(font, 0);
                drawText(font, counterText, 188, 5, 10);
            }
            if (hintId == 94) {
                measureText(font, getText(96));
                int barX = 6 + textWidth;
                int barOffset = 0;
                int barWidth = 208 - barX - 6;
                selectPalette(font, 0);
                drawText(font, getText(96), 2, 5, 6);
                graphics.setColor(16777215);
                graphics.drawRect(barX, 3, barWidth + 1, 5);
                graphics.setColor(16711680);
                // The fill is proportional to a value out of 3, so 2 fills two thirds of barWidth.
                // barWidth leaves 6 px between the bar and the right edge.
                graphics.fillRect(barX + 1, 4, barWidth * ((int[]) specialObjects[5])[3] / 3, 4);
                redrawFlags &= ~2;
            }
        }
        if (gameMode == 10) {
            drawSprite(sprites[6], 12, 197, 8, 0);
        }
        if ((redrawFlags & 4) != 0) {
            if (gameState != 110) {
                graphics.setColor(barColor);
                graphics.fillRect(0, 176, 208, 32);
            }
            int showItems = 1;
            if (hudHidden) {
                showItems = 0;
            }
            if ((((int[]) player[0])[6] & 0x80000) != 0) {
                showItems = 0;
            }
            if (currentLevel >= 120 && currentLevel <= 123) {
                showItems = 0;
            }
            if (showItems != 0) {
                if (selectedItem != -1 && itemCounts[selectedItem] > 0) {
                    drawSprite(sprites[1], itemIcons[selectedItem], 132 + 2 * hudOffset, 191, 0);
                    if (itemCounts[selectedItem] > 1) {
                        String countText = new StringBuffer().append("x").append(Integer.toString(itemCounts[selectedItem])).toString();
                        selectPalette(font, 0);
                        drawText(font, countText.getBytes(), 145 + 2 * hudOffset, 181, 3);
                    }
                }
                int nextItem;
                if ((nextItem = findNextItem()) != -1 && nextItem != selectedItem) {
                    drawSprite(sprites[1], 6, 171 + hudOffset, 184, 0);
                    drawSprite(sprites[1], 1, 171 + hudOffset, 196, 0);
                }
            }
            if (isMenuAvailable()) {
                drawSpriteOn(sprites[1], graphics, 0, 207, 206, 0);
            }
            redrawFlags &= ~4;
            redrawFlags |= 0x20;
        }
        if ((redrawFlags & 0x20) != 0) {
            graphics.setColor(-9600847);
            graphics.drawRect(44, 180 + hudOffset, 4, 26);
            graphics.setColor(-10334915);
            graphics.fillRect(45, 181 + hudOffset, 3, 25);
            // On a health change the bar is drawn white on an even frame and shownHealth catches
            // up. Bit 0x20 stays set, so the next call redraws it in the normal or poisoned
            // colour.
            if (health != shownHealth && frameCount % 2 == 0) {
                // Health bar flashes white when health changes
                shownHealth = health;
                graphics.setColor(-1);
            } else {
                Graphics target;
                int color;
                if (poisoned) {
                    target = graphics;
                    color = -6291296;
                } else {
                    target = graphics;
                    color = -589787;
                }
                target.setColor(color);
                redrawFlags &= ~0x20;
            }
            if (health > 0) {
                // The inner area is 25 px tall and the bar grows upward from its bottom. 100
                // health gives 1 + 24 = 25 px, 50 gives 13, and any positive health shows at least
                // 1 px.
                int barHeight = 1 + health * 24 / 100;
                graphics.fillRect(45, 181 + hudOffset + 25 - barHeight, 3, barHeight);
            }
        }
        if (overlayTimer > 0) {
            selectPalette(sprites[3], 1);
        }
        drawSprite(sprites[3], 0, 0 - hudOffset, 208, 0);
        selectPalette(sprites[3], 0);
        if (pickupSlide == 0 && pickupQueued > 0) {
            // Take the next queued pickup and show it as a sliding notice
            pickupText = prependText(pickupCounts[0] == 1 ? "+ " : new StringBuffer().append("+ ").append(pickupCounts[0]).append("x").toString(),
                    getText(pickupIds[0]));
            // Each notice holds for 20 frames, then slides down over 10. The queue head is removed
            // by shifting the rest forward. The next entry is taken only once the slide reaches 0.
            pickupHold = 20;
            pickupSlide = 10;
            pickupQueued--;
            for (int index = 0; index < pickupQueued; index++) {
                pickupIds[index] = pickupIds[index + 1];
                pickupCounts[index] = pickupCounts[index + 1];
            }
        }
        if (pickupSlide > 0) {
            if (pickupHold > 0) {
                pickupHold--;
            } else {
                pickupSlide--;
            }
            selectPalette(font, 0);
            measureText(font, pickupText);
            graphics.setColor(barColor);
            // The bar-colour rectangle erases the previous frame's text. At slide 0 it still
            // clears a 2-pixel strip and no text is drawn.
            graphics.fillRect(51, 208 + hudOffset - pickupSlide - 2, textWidth + 4, pickupSlide + 2);
            if (pickupSlide > 0) {
                drawText(font, pickupText, 53, 208 + hudOffset - pickupSlide, 20);
            }
        }
    }

    private static void drawForeground(Graphics graphics) {
        drawEnemies(graphics);
        drawShots(graphics);
        flushEffects();
        flushSprites();
    }

    private static void paintGame(Graphics graphics) {
        drawCount = 0;
        // fullRedraw marks every HUD part dirty and makes scrollTo rebuild the whole tile buffer.
        // It is cleared at the end of the frame.
        if (fullRedraw != 0) {
            redrawFlags = -1;
        }
        if (fullRedraw != 0) {
            fullRefresh = true;
        }
        switch (gameState) {
            case 0:
                drawMap(graphics);
                drawLayer(graphics, true);
                drawObjects(graphics);
                drawPlayer(graphics);
                drawLayer(graphics, false);
                drawForeground(graphics);
                drawOverlay(graphics);
                drawHud(graphics);
                if (timerActive) {
                    drawTimer(graphics);
                }
                break;
            case 1:
                drawInventory(graphics);
                break;
            case 2:
                // ~0 is all bits, so the scene behind the dialog is redrawn only while some redraw
                // flag is set. Every flag is then cleared.
                if ((redrawFlags & ~0) != 0) {
                    drawMap(graphics);
                    drawObjects(graphics);
                    drawPlayer(graphics);
                    drawForeground(graphics);
                    redrawFlags &= 0;
                }
                drawDialog(graphics);
                break;
            case 5:
                drawSubGame(graphics);
                drawTimer(graphics);
                break;
            case 8:
                drawGameOver(graphics);
                break;
            case 9:
                drawLevelEnd(graphics);
                break;
            case 10:
                drawIntro(graphics);
                break;
            case 11:
                drawHud(graphics);
                drawMessage(graphics);
                break;
            case 110:
                drawCutscene(graphics);
                drawOverlay(graphics);
                if (cutsceneStep == -1) {
                    redrawFlags &= ~2;
                    drawHud(graphics);
                }
                break;
            case 111:
                drawTransition(graphics);
                drawForeground(graphics);
                drawHud(graphics);
                break;
            case 112:
                drawEnding(graphics);
                break;
            default:
                break;
        }
        if (fadeTimer > 0) {
            drawFade(graphics);
        }
        fullRedraw = 0;
    }

    // Scrolls the tile buffer to the given pixel position, redrawing only the newly exposed strips
    private static void scrollTo(int newScrollX, int newScrollY) {
        boolean refreshAll;
        if (!(refreshAll = fullRefresh)) {
            int delta;
            int tiles;
            int startX;
            // Any negative delta rounds up to whole tiles: -5 gives 1 tile and -20 gives 2. A
            // positive delta must exceed 48, then moves (delta - 33) >> 4 tiles: 70 gives 2 tiles
            // and leaves the view 38 px into the buffer. A shift of 16 tiles or more rebuilds the
            // whole buffer.
            if ((delta = newScrollX - (tileOriginX << 4)) < 0) {
                if ((tiles = -delta + 15 >> 4) >= 16) {
                    refreshAll = true;
                } else {
                    tileOriginX -= tiles;
                    bufferTileX -= tiles;
                    if (bufferTileX < 0) {
                        bufferTileX += 16;
                    }
                    startX = tileOriginX;
                    redrawTiles(startX, tileOriginY, tiles, 15);
                }
            } else if (delta > 48) {
                if ((tiles = delta - 33 >> 4) >= 16) {
                    refreshAll = true;
                } else {
                    tileOriginX += tiles;
                    bufferTileX += tiles;
                    if (bufferTileX >= 16) {
                        bufferTileX -= 16;
                    }
                    // The newly exposed columns are the last tiles of the 16 now covered. Origin
                    // 10 after moving 2 gives columns 24 and 25.
                    startX = tileOriginX + 16 - tiles;
                    redrawTiles(startX, tileOriginY, tiles, 15);
                }
            }
        }
        if (!refreshAll) {
            int delta;
            int tiles;
            int startX;
            int startY;
            // Vertically the buffer has 15 rows and the same rule applies. Upward deltas round up
            // to whole rows. A downward delta must exceed 76, then moves (delta - 49) >> 4 rows,
            // so 100 gives 3. A shift of 15 or more rows forces a full rebuild.
            if ((delta = newScrollY - (tileOriginY << 4)) < 0) {
                if ((tiles = -delta + 15 >> 4) >= 15) {
                    refreshAll = true;
                } else {
                    tileOriginY -= tiles;
                    bufferTileY -= tiles;
                    if (bufferTileY < 0) {
                        bufferTileY += 15;
                    }
                    startX = tileOriginX;
                    startY = tileOriginY;
                    redrawTiles(startX, startY, 16, tiles);
                }
            } else if (delta > 76) {
                if ((tiles = delta - 49 >> 4) >= 15) {
                    refreshAll = true;
                } else {
                    tileOriginY += tiles;
                    bufferTileY += tiles;
                    if (bufferTileY >= 15) {
                        bufferTileY -= 15;
                    }
                    startX = tileOriginX;
                    startY = tileOriginY + 15 - tiles;
                    redrawTiles(startX, startY, 16, tiles);
                }
            }
        }
        if (refreshAll) {
            tileOriginX = newScrollX >> 4;
            tileOriginY = newScrollY >> 4;
            bufferTileX = 0;
            bufferTileY = 0;
            // Near the right or bottom map edge the origin is clamped so the 16x15 window stays
            // inside the map. The remainder goes into the wrap offset instead.
            if (tileOriginX > mapWidth - 16) {
                bufferTileX = tileOriginX - (mapWidth - 16);
                tileOriginX = mapWidth - 16;
            }
            if (tileOriginY > mapHeight - 15) {
                bufferTileY = tileOriginY - (mapHeight - 15);
                tileOriginY = mapHeight - 15;
            }
            redrawTiles(tileOriginX, tileOriginY, 16, 15);
        }
        // redrawTiles, drawTile and drawDecorations narrow this clip, so it is reset to the whole
        // 256x240 buffer.
        bufferGraphics.setClip(0, 0, 256, 240);
        fullRefresh = false;
        scrollX = newScrollX;
        scrollY = newScrollY;
    }

    // Redraws a rectangle of map tiles into the wrapping 16x15 tile buffer
    private static void redrawTiles(int tileX, int tileY, int width, int height) {
        if (!layerByBlock) {
            for (int index = 0; index < layerCounts[2]; index++) {
                decorVisible[visibleDecor[index]] = false;
            }
            layerCounts[2] = 0;
            // Decoration blocks cover 4x4 tiles, so the tile rectangle is rounded out to blocks,
            // e.g. 16x15 tiles becomes 4x4 blocks. The old layer-2 list is emptied and its
            // visibility flags cleared first.
            collectDecorations(2, tileX / 4, tileY / 4, (width + 4 - 1) / 4, (height + 4 - 1) / 4);
        }
        int endX = tileX + width;
        int endY = tileY + height;
        if (tileX < tileOriginX) {
            tileX = tileOriginX;
        }
        if (endX > tileOriginX + 16) {
            endX = tileOriginX + 16;
        }
        if (tileY < tileOriginY) {
            tileY = tileOriginY;
        }
        if (endY > tileOriginY + 15) {
            endY = tileOriginY + 15;
        }
        if (tileX < endX && tileY < endY) {
            bufferGraphics.setClip(0, 0, 256, 240);
            prepareGraphics(bufferGraphics);
            int rowOffset = tileY * mapWidth;
            // With origin 10, wrap offset 3 and tileX 20, (20 - 10 + 3) % 16 = 13, so x = 208. The
            // clamping above keeps the left operand non-negative.
            int bufferX = (tileX + (bufferTileX - tileOriginX)) % 16 << 4;
            int bufferY = (tileY + (bufferTileY - tileOriginY)) % 15 << 4;
            // Single-column and single-row strips skip the nested loop. drawY and drawX wrap at
            // 240 and 256 as they cross the buffer edge.
            if (width == 1) {
                int drawY = bufferY;
                for (int row = tileY; row < endY; row++) {
                    if (drawY >= 240) {
                        drawY -= 240;
                    }
                    drawTile(tileX + rowOffset, bufferX, drawY);
                    rowOffset += mapWidth;
                    drawY += 16;
                }
            } else if (height == 1) {
                int drawX = bufferX;
                for (int column = tileX; column < endX; column++) {
                    if (drawX >= 256) {
                        drawX -= 256;
                    }
                    drawTile(column + rowOffset, drawX, bufferY);
                    drawX += 16;
                }
            } else {
                int drawX = bufferX;
                for (int column = tileX; column < endX; column++) {
                    if (drawX >= 256) {
                        drawX -= 256;
                    }
                    int cellOffset = rowOffset;
                    int drawY = bufferY;
                    for (int row = tileY; row < endY; row++) {
                        if (drawY >= 240) {
                            drawY -= 240;
                        }
                        drawTile(column + cellOffset, drawX, drawY);
                        cellOffset += mapWidth;
                        drawY += 16;
                    }
                    drawX += 16;
                }
            }
            int fromColumn = (tileX + bufferTileX - tileOriginX) % 16;
            int toColumn = (endX - 1 + bufferTileX - tileOriginX) % 16 + 1;
            int fromRow = (tileY + bufferTileY - tileOriginY) % 15;
            int toRow = (endY - 1 + bufferTileY - tileOriginY) % 15 + 1;
            int clipX;
            int clipY;
            int clipWidth;
            int clipHeight;
            // The redrawn area may wrap around the buffer edges, so decorations are drawn per piece
            if (fromColumn < toColumn) {
                if (fromRow < toRow) {
                    clipX = fromColumn;
                    clipY = fromRow;
                    clipWidth = toColumn - fromColumn;
                    clipHeight = toRow - fromRow;
                } else {
                    drawDecorations(fromColumn, fromRow, toColumn - fromColumn, 15 - fromRow);
                    clipX = fromColumn;
                    clipY = 0;
                    clipWidth = toColumn - fromColumn;
                    clipHeight = toRow;
                }
            } else if (fromRow < toRow) {
                drawDecorations(fromColumn, fromRow, 16 - fromColumn, toRow - fromRow);
                clipX = 0;
                clipY = fromRow;
                clipWidth = toColumn;
                clipHeight = toRow - fromRow;
            } else {
                drawDecorations(fromColumn, fromRow, 16 - fromColumn, 15 - fromRow);
                drawDecorations(fromColumn, 0, 16 - fromColumn, toRow);
                drawDecorations(0, fromRow, toColumn, 15 - fromRow);
                clipX = 0;
                clipY = 0;
                clipWidth = toColumn;
                clipHeight = toRow;
            }
            drawDecorations(clipX, clipY, clipWidth, clipHeight);
            return;
        }
    }

    private static void drawDecorations(int tileX, int tileY, int width, int height) {
        int offsetX = bufferTileX - tileOriginX;
        // Clip pieces left of or above the wrap offset hold map tiles one buffer width further on.
        // Their map-to-buffer offset therefore shifts by a full 16 columns or 15 rows.
        if (tileX < bufferTileX) {
            offsetX -= 16;
        }
        int offsetY = bufferTileY - tileOriginY;
        if (tileY < bufferTileY) {
            offsetY -= 15;
        }
        bufferGraphics.setClip(tileX << 4, tileY << 4, width << 4, height << 4);
        int baseX = ((offsetX << 4 << 8) - 0 >> 8) + 0;
        // The -3072 and +12 cancel because 3072 >> 8 is 12. baseY is offsetY * 16, e.g. -32 for
        // offsetY -2.
        int baseY = ((offsetY << 4 << 8) - 3072 >> 8) + 12;
        int count = layerCounts[2];
        for (int index = 0; index < count; index++) {
            short decor = visibleDecor[index];
            drawSprite(sprites[decorSet[decor]], decorFrame[decor], baseX + decorX[decor], baseY + decorY[decor], 0);
        }
    }

    private static void drawTile(int tileIndex, int x, int y) {
        // Indices outside the map draw nothing. The tile byte is read unsigned, 0..255, as a frame
        // of sprites[57].
        if (tileIndex >= 0 && tileIndex < mapSize) {
            int tile = tileMap[tileIndex] & 0xff;
            bufferGraphics.setClip(x, y, 16, 16);
            drawSprite(sprites[57], tile, x, y, 0);
            return;
        }
    }

    private static void drawMap(Graphics graphics) {
        ((int[]) camera[0])[0] = ((int[]) camera[0])[0] * 1 / 1;
        ((int[]) camera[0])[0] &= ~0xff;
        ((int[]) camera[0])[0] = ((int[]) camera[0])[0] * 1 / 1;
        ((int[]) camera[0])[1] = ((int[]) camera[0])[1] * 1 / 1;
        ((int[]) camera[0])[1] &= ~0xff;
        ((int[]) camera[0])[1] = ((int[]) camera[0])[1] * 1 / 1;
        // Camera coordinates are 8.8 fixed point and never positive. The low byte is cleared to
        // snap to whole pixels, then the value is clamped between minX and 0 so the view stays
        // inside the map. A 40-tile-wide map with a 208-pixel view gives minX = -(432 << 8).
        int minX = -(mapWidth * 16 - viewWidth << 8);
        int minY = -(mapHeight * 16 - viewHeight << 8);
        if (((int[]) camera[0])[0] > 0) {
            ((int[]) camera[0])[0] = 0;
        }
        if (((int[]) camera[0])[0] < minX) {
            ((int[]) camera[0])[0] = minX;
        }
        if (((int[]) camera[0])[1] > 0) {
            ((int[]) camera[0])[1] = 0;
        }
        if (((int[]) camera[0])[1] < minY) {
            ((int[]) camera[0])[1] = minY;
        }
        int pixelX = -(((int[]) camera[0])[0] >> 8);
        int pixelY = -(((int[]) camera[0])[1] >> 8);
        int column = pixelX / 64;
        int row = pixelY / 64;
        // Decoration lists are rebuilt whenever the camera enters another 64x64 block
        if (column != blockX || row != blockY) {
            blockX = column;
            blockY = row;
            collectDecorations(0, column, row, 4, 3);
            collectDecorations(1, column, row, 4, 3);
            // With layerByBlock set, layer 2 follows the block position here instead of being
            // rebuilt in redrawTiles.
            if (layerByBlock) {
                for (int index = 0; index < layerCounts[2]; index++) {
                    decorVisible[visibleDecor[index]] = false;
                }
                layerCounts[2] = 0;
                collectDecorations(2, column, row, 4, 3);
            }
        }
        for (int index = 0; index < objectCount; index++) {
            updateObject(objects[index]);
        }
        // Any exception from scrolling or copying the buffer is dropped for this frame.
        // finishMapDraw and the view clip still run.
        try {
            scrollTo(pixelX, pixelY);
            drawMapBuffer(graphics);
        } catch (Exception ignored) {}
        finishMapDraw();
        graphics.setClip(viewX, viewY, viewWidth, viewHeight);
    }
}
