import com.nokia.mid.ui.DirectGraphics;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable {
    public static DirectGraphics directGraphics;
    public static int mode;
    public static short[] lineBreaks = new short[100];
    public static int selectedIndex = -1;
    public static int hoverIndex = -1;
    public static short[] pixelBuffer = new short[16384];
    public static int effectFrame;
    public static int tickCount;
    public static final byte[] spriteOffsetsX = {-1, -4, 4, 3, -3, 7, -13, -10, -10, 13, 10, 10};
    public static final byte[] spriteOffsetsY = {-33, -29, -29, -15, -15, -15, -24, -27, -19, -24, -27, -19};
    public static Object[] activeSprite;
    public static int level;
    public static int direction;
    public static int score;
    public static boolean alarmActive;
    public static int gameState;
    public static int health;
    public static int playerX;
    public static int playerY;
    public static int health2;
    public static int score2;
    public static int bossHp;
    public static Object[] activeObject;
    public static int dirtyFlags;
    public static int redrawFlag;
    public static Object[][] spriteSheets;
    public static Object[] bgTiles;
    public static String statusText;
    public static Image backBuffer;
    public static Graphics backGraphics;
    public static Graphics frameGraphics;
    public static int animFrame;
    public static int cycleCounter;
    public static int comboCount;
    public static int invincibleTime;
    public static long randomSeed;
    public static Image spriteSheet;
    public static short[] tileData;
    public static boolean inputHeld;
    public static int timeTicks;
    public static byte menuStyle;
    public static byte[] codeInput;
    public static byte[] codeExpected;
    public static int menuSelection;
    public static int menuItemCount;
    public static int menuType;
    public static final int[] levelOffsets;
    public static boolean showMenuItems;
    public static int menuScrollY;
    public static Object[] cameraTarget2;
    public static byte cameraMode;
    public static int cameraOffsetX2;
    public static int cameraOffsetY2;
    public static boolean followPlayer;
    public static int cameraDeltaX;
    public static int cameraDeltaY;
    public static int lastX;
    public static int lastY;
    public static Object[] cameraSnapTarget;
    public static int cameraCellX;
    public static int cameraCellY;
    public static int lastKey2;
    public static int bossMode;
    public static int deathTimer;
    public static int bossPhase;
    public static Object[] cameraTemplate;
    public static Object[] cameraObject;
    public static int backgroundColor;
    public static int lives;
    public static boolean needsRedraw;
    public static byte quakeTimer;
    public static byte quakeCount;
    public static byte jitterTimer;
    public static int jitterOffset;
    public static int viewWidth;
    public static int viewHeight;
    public static byte[] tileAttrs;
    public static int mapWidth;
    public static int mapHeight;
    public static int dataLength;
    public static ByteArrayInputStream[] soundStreams;
    public static Player[] soundPlayers;
    public static int lastKey;

    private static void drawTimer(Graphics g0) {
        int cX;
        int cY;
        int cW;
        int cH;
        // Shows the time as minutes padded to three digits and seconds to two. For example, 754
        // gives "012:34" and 6480 gives "108:00". While inputHeld is set, a random value is shown
        // until deathTimer reaches 15.
        int t3 = timeTicks / 10;
        if (inputHeld) {
            t3 = deathTimer < 15 ? randomInt(10000) : 6480;
        }
        int t4 = t3 / 60;
        int t5 = t3 % 60;
        String t6 = "";
        if (t4 < 10)
            t6 = new StringBuffer().append(t6).append("00").toString();
        else if (t4 < 100) {
            t6 = new StringBuffer().append(t6).append("0").toString();
        }
        String t0 = new StringBuffer().append(t6).append(Integer.toString(t4)).append(":").toString();
        if (t5 < 10) {
            t0 = new StringBuffer().append(t0).append("0").toString();
        }
        String t7 = new StringBuffer().append(t0).append(Integer.toString(t5)).toString();
        setCursorX(bgTiles, t3 > 10 ? 0 : 1);
        cX = g0.getClipX();
        cY = g0.getClipY();
        cW = g0.getClipWidth();
        cH = g0.getClipHeight();
        g0.setColor(lastKey2 != 5 ? backgroundColor : 0);
        g0.fillRect(85, 180, 38, 12);
        // The text is drawn twice with the clip split around row 186: rows above use baseline 185
        // and rows from 187 down use 187. The caller's clip is saved first and restored at the
        // end.
        g0.setClip(0, 0, 208, 186);
        drawTimeText(bgTiles, g0, t7, 104, 185, 3);
        g0.setClip(0, 187, 208, 21);
        drawTimeText(bgTiles, g0, t7, 104, 187, 3);
        g0.setClip(cX, cY, cW, cH);
    }

    private static boolean isCodeMatch() {
        // Both arrays must hold at least 6 bytes. Only the first 6 are compared.
        for (int n3 = 0; n3 < 6; n3++) {
            if (codeInput[n3] != codeExpected[n3]) return false;
        }
        return true;
    }

    private static int tileIndexAt(int x2, int y) {
        int n4;
        int n5;
        // Positions are 8.8 fixed point and tiles are 16 px. Out-of-map positions are clamped to
        // the nearest edge tile, so the result is always a valid index.
        n4 = (x2 >> 8) / 16;
        n5 = (y >> 8) / 16;
        if (n4 < 0) n4 = 0;
        if (n4 >= mapWidth) n4 = mapWidth - 1;
        if (n5 < 0) n5 = 0;
        if (n5 >= mapHeight) n5 = mapHeight - 1;
        return n4 + n5 * mapWidth;
    }

    private static int tileTypeAt(int x4, int y0) {
        int x5 = (x4 >> 8) / 16;
        int y1 = (y0 >> 8) / 16;
        // Unlike tileIndexAt, this gives -1 outside the map, which isSolidTileType treats as not
        // solid. The tile type is the upper nibble of the attribute byte.
        if (x5 < 0 || x5 >= mapWidth) return -1;
        if (y1 < 0 || y1 >= mapHeight) return -1;
        return (tileAttrs[x5 + y1 * mapWidth] & 255) >> 4;
    }

    private static int tileTypeAtIndex(int i2) {
        // Bounded by dataLength, not by mapWidth * mapHeight.
        if (i2 < 0 || i2 >= dataLength) return -1;
        return (tileAttrs[i2] & 255) >> 4;
    }

    private static boolean isSolidTileType(int t0) {
        // Only types 3, 4 and 5 block.
        return t0 == 4 || t0 == 3 || t0 == 5;
    }

    private static boolean isSolidAt(int x6, int y2) {
        return isSolidTileType(tileTypeAt(x6, y2));
    }

    private static boolean isWithinRange(int x7, int y3, int x8, int y4, int t1) {
        int d3 = Math.abs(x7 - x8);
        int d4 = Math.abs(y3 - y4);
        // The squares are summed as long because a side of more than 46340 units (about 181 px)
        // would overflow int once squared. The shift by 16 drops the 8.8 scale from both factors,
        // so the result is in whole pixels squared.
        int d2 = (int) (
                sqrtFixed(((long) d3 * d3 + (long) d4 * d4) >> 16
                )
        );
        return d2 < t1;
    }

    private static boolean isWithinBox(int x9, int y5, int x10, int y6, int t2) {
        // t2 is in pixels and is shifted into 8.8 to match the coordinates. Both axes must be
        // strictly inside it.
        return Math.abs(x9 - x10) < t2 << 8 && Math.abs(y5 - y6) < t2 << 8;
    }

    /**
     * Compares only the distance between the two positions held in element 0 as {x, y}. No tiles
     * are tested.
     */
    private static boolean hasLineOfSight(Object[] srcObj2, Object[] tgtObj2, int t1) {
        return isWithinRange(((int[]) srcObj2[0])[0], ((int[]) srcObj2[0])[1], ((int[]) tgtObj2[0])[0], ((int[]) tgtObj2[0])[1], t1);
    }

    private static boolean areObjectsInBox(Object[] srcObj3, Object[] tgtObj3, int t2) {
        return isWithinBox(((int[]) srcObj3[0])[0], ((int[]) srcObj3[0])[1], ((int[]) tgtObj3[0])[0], ((int[]) tgtObj3[0])[1], t2);
    }

    private static int getDirectionBetween(Object[] srcObj0, Object[] tgtObj0) {
        // Picks the axis with the larger gap, and a tie goes horizontal. It returns 1 for a target
        // below or level with the source, 0 for above, 3 for right or same column, and 2 for left.
        if (Math.abs(((int[]) tgtObj0[0])[0] - ((int[]) srcObj0[0])[0]) < Math.abs(((int[]) tgtObj0[0])[1] - ((int[]) srcObj0[0])[1])) {
            return ((int[]) tgtObj0[0])[1] - ((int[]) srcObj0[0])[1] >= 0 ? 1 : 0;
        } else {
            return ((int[]) tgtObj0[0])[0] - ((int[]) srcObj0[0])[0] >= 0 ? 3 : 2;
        }
    }

    private static void startLevel(int a0, int a1, int a2) {
        resetScreen();
        dirtyFlags = -1;
        redrawFlag = -1;
        setMode(23);
        menuSelection = 0;
        menuItemCount = a1;
        menuType = a0;
        // For menu type 1 the a1 count is ignored. The page count is one more than the number of
        // '*' entries among strings 438 to 524.
        if (menuType == 1) {
            int byteNumber = 0;
            menuItemCount = 1;
            // An entry holding a single '*' separates two pages
            for (int n6 = 0; n6 < 87; ++n6) {
                byte[] bytes = getStringBytes(n6 + 438);
                if (bytes != null && bytes.length == 1) {
                    byteNumber = bytes[0];
                    if (byteNumber == 42) {
                        ++menuItemCount;
                    }
                }
            }
        }

        // The type 0 sheet is built only once and kept in spriteSheets[15]. The /d5 table is
        // loaded just for the header and the five items, then released.
        if (menuType == 0 && spriteSheets[15] == null) {
            loadResourceTable("/d5", false);
            spriteSheets[15] = newState();
            setMenuHeader(spriteSheets[15], readResourceEntry(7), 0);
            byte[][] menuItems = new byte[5][];
            for (int n7 = 0; n7 < 5; ++n7) {
                menuItems[n7] = readResourceEntry(n7 + 8);
            }

            initLayout(spriteSheets[15], 0, 0, -1, -1);
            setMenuItemText(spriteSheets[15], 0, null);
            for (int n8 = 0; n8 < 5; ++n8) {
                setMenuItemText(spriteSheets[15], n8 + 1, menuItems[n8]);
            }

            finishBuild(spriteSheets[15]);
            unloadResources();
        }
    }

    private static void handleMenuInput() {
        if ((lastKey & 4112) != 0) {
            dirtyFlags = -1;
            redrawFlag = -1;
            // Moving up from the first item wraps to the last, and moving down from the last wraps
            // to the first.
            if (--menuSelection < 0) {
                menuSelection = menuItemCount - 1;
            }
        }

        if ((lastKey & 8256) != 0) {
            dirtyFlags = -1;
            redrawFlag = -1;
            if (++menuSelection >= menuItemCount) {
                menuSelection = 0;
            }
        }

        if ((lastKey & 4227072) != 0) {
            dirtyFlags = -1;
            redrawFlag = -1;
            needsRedraw = true;
            popState();
        }

        // Menu type 0 repaints every frame so the animated sprite in paintMenu2 keeps moving.
        if (menuType == 0) {
            dirtyFlags = -1;
        }
    }

    private static void paintMenu2(Graphics g1) {
        // redrawFlag rebuilds the back buffer, while dirtyFlags only copies it to the screen.
        // Setting both to -1 does both.
        if (redrawFlag != 0) {
            redrawFlag = 0;
            backGraphics.setClip(0, 0, 208, 208);
            drawMenu(backGraphics, 0, false);
            paintButtons(backGraphics, 34, 38);
            setCurrentFrame(bgTiles, 1);
            setCursorX(bgTiles, 0);
            switch (menuType) {
                default:
                    break;

                case 0:
                    paintSelectionMenu();
                    break;

                case 1:
                    setCurrentFrame(bgTiles, 1);
                    int ruleStart = 0;
                    int sepCount = 0;
                    // Page n starts at the entry after the n-th '*', and page 0 starts at entry 0.
                    if (menuSelection != 0) {
                        byte[] bytes = null;
                        int b = 0;
                        for (int n4 = 0; n4 < 87; ++n4) {
                            bytes = getStringBytes(n4 + 438);
                            if (bytes != null && bytes.length == 1) {
                                b = bytes[0];
                                if (b == 42 && ++sepCount == menuSelection) {
                                    ruleStart = n4 + 1;
                                    break;
                                }
                            }
                        }
                    }

                    int ruleEnd = 87;
                    byte[] bytes2 = null;
                    int b2 = 0;
                    // The page ends at the next '*' or after the last entry.
                    for (int n5 = ruleStart + 1; n5 < 87; ++n5) {
                        bytes2 = getStringBytes(n5 + 438);
                        if (bytes2 != null && bytes2.length == 1) {
                            b2 = bytes2[0];
                            if (b2 == 42) {
                                ruleEnd = n5;
                                break;
                            }
                        }
                    }

                    byte[] bytes5 = "".getBytes();
                    for (int n6 = ruleStart; n6 < ruleEnd; ++n6) {
                        byte[] bytes3 = concatBytes(bytes5, getStringBytes(n6 + 438));
                        // Entry 2 gets statusText appended, and every entry except the last ends
                        // with a newline.
                        if (n6 == 2) {
                            bytes3 = appendString(bytes3, statusText);
                        }

                        if (n6 != ruleEnd - 1) {
                            bytes3 = appendString(bytes3, "\n");
                        }
                        // Two bytes are appended after each entry and set to 1 and -1 for the text
                        // renderer.
                        bytes5 = appendString(bytes3, "  ");
                        bytes5[bytes5.length - 2] = 1;
                        bytes5[bytes5.length - 1] = -1;
                    }

                    short[] lines = wrapTextLines(bgTiles, bytes5, 190);
                    drawLines(bgTiles, bytes5, lines, 104, 109, 0, -1, 3);
                    break;
            }

            backGraphics.setColor(8437952);
            backGraphics.fillTriangle(1, 104, 4, 107, 4, 101);
            backGraphics.fillTriangle(203, 101, 203, 107, 206, 104);
        }

        if (dirtyFlags != 0) {
            dirtyFlags = 0;
            // Anchor 20 is TOP | LEFT.
            g1.drawImage(backBuffer, 0, 0, 20);
            if (menuType == 0) {
                // This sprite is drawn at menuScrollY, which layoutMenuItems records only in case
                // 5.
                if (levelOffsets[menuSelection] == 435) {
                    int col = countFrames(spriteSheets[6], 18);
                    drawSpriteFrame(spriteSheets[6], g1, 18, animFrame % col, 104, menuScrollY, 0);
                }
            }
        }
    }

    private static int measureItemHeight(int id, int y) {
        byte[] bytes = getStringBytes(id);
        short[] lines = wrapTextLines(bgTiles, bytes, 190);
        if (showMenuItems) {
            drawLines(bgTiles, bytes, lines, 104, y, 0, -1, 17);
        }

        // lines[0] holds the line count, so the height is the line height times the count plus the
        // spacing between lines. For example, 3 lines with 10 and 2 give 34.
        return lines[0] * getRawFrameCount(bgTiles) + (lines[0] - 1) * getCurrentFrame(bgTiles);
    }

    private static int layoutMenuItems(int y0) {
        switch (menuSelection) {
            case 0:
                if (showMenuItems) {
                    drawMenuItem(spriteSheets[6], 31, 68, y0, 0);
                    drawMenuItem(spriteSheets[6], 32, 92, y0, 0);
                    drawMenuItem(spriteSheets[6], 33, 116, y0, 0);
                    drawMenuItem(spriteSheets[6], 34, 140, y0, 0);
                }
                // Each block is a 9 px icon row, then the wrapped text, then a 12 px gap before
                // the next block.
                y0 += 9;
                y0 += measureItemHeight(418, y0);
                y0 += 12;
                if (showMenuItems) {
                    drawMenuItem(spriteSheets[6], 66, 68, y0, 0);
                    drawMenuItem(spriteSheets[6], 67, 92, y0, 0);
                    drawMenuItem(spriteSheets[6], 68, 116, y0, 0);
                    drawMenuItem(spriteSheets[6], 69, 140, y0, 0);
                }
                y0 += 9;
                y0 += measureItemHeight(419, y0);
                y0 += 12;
                if (showMenuItems) {
                    drawMenuItem(spriteSheets[6], 35, 104, y0, 0);
                }
                y0 += 9;
                y0 += measureItemHeight(420, y0);
                y0 += 12;
                if (showMenuItems) {
                    drawMenuItem(spriteSheets[6], 37, 104, y0, 0);
                }
                y0 += 9;
                y0 += measureItemHeight(421, y0);
                break;

            case 1:
                if (showMenuItems) {
                    drawMenuItem(spriteSheets[6], 70, 104, y0, 0);
                }
                y0 += 9;
                y0 += measureItemHeight(422, y0);
                y0 += 12;
                y0 += measureItemHeight(423, y0);
                y0 += 12;
                y0 += measureItemHeight(424, y0);
                break;

            case 2:
                if (showMenuItems) {
                    drawMenuItem(spriteSheets[6], 10, 104, y0, 0);
                }

                y0 += 9;
                y0 += measureItemHeight(426, y0);
                y0 += 12;
                if (showMenuItems) {
                    drawMenuItem(spriteSheets[6], 9, 104, y0, 0);
                }

                y0 += 9;
                y0 += measureItemHeight(427, y0);
                y0 += 12;
                if (showMenuItems) {
                    drawMenuItem(spriteSheets[6], 11, 104, y0, 0);
                }

                y0 += 9;
                y0 += measureItemHeight(428, y0);
                break;

            case 3:
                if (showMenuItems) {
                    drawMenuItem(spriteSheets[6], 14, 104, y0, 0);
                }

                y0 += 9;
                y0 += measureItemHeight(430, y0);
                y0 += 12;
                if (showMenuItems) {
                    drawMenuItem(spriteSheets[6], 13, 104, y0, 0);
                }

                y0 += 9;
                y0 += measureItemHeight(431, y0);
                y0 += 12;
                y0 += measureItemHeight(432, y0);
                break;

            case 4:
                y0 += 19;
                if (showMenuItems) {
                    addRowItem(spriteSheets[15], 0);
                    drawSpriteAt(spriteSheets[15], 0, 0, 104, y0, 0);
                }

                y0 += 9;
                y0 += measureItemHeight(434, y0);
                break;

            case 5:
                y0 += 19;
                // Unlike the other cases, this runs even in the measuring pass.
                addRowItem(spriteSheets[15], 0);
                menuScrollY = y0;
                y0 += 9;
                y0 += measureItemHeight(436, y0);
                break;

        }
        return y0;
    }

    private static void paintSelectionMenu() {
        setCurrentFrame(bgTiles, 2);
        setCursorX(bgTiles, 0);
        drawBackdrop(backGraphics);
        byte[] bytes = getStringBytes(levelOffsets[menuSelection]);
        drawText(bgTiles, bytes, 104, 8, 17);
        // First pass only measures the height, second pass draws centred
        showMenuItems = false;
        int y0 = layoutMenuItems(0);
        showMenuItems = true;
        // Centres the block on row 104. For example, a height of 80 starts at 64.
        layoutMenuItems(104 - y0 / 2);
    }

    private static void updateCameraFollowing() {
        if (cameraSnapTarget != null) {
            ((int[]) cameraObject[0])[0] = -((int[]) cameraSnapTarget[0])[0] + 26624;
            ((int[]) cameraObject[0])[1] = -((int[]) cameraSnapTarget[0])[1] + 25088;
            cameraSnapTarget = null;
        } else if (cameraTarget2 == null) {
            return;
        } else {
            if (!followPlayer) return;
            // The deltas are in pixels. The sum is taken before the shift because >> binds looser
            // than +. The 16 added to Y matches the 25088 = (82 + 16) << 8 anchor used when
            // snapping.
            cameraDeltaX = 104 - (((int[]) cameraObject[0])[0] + ((int[]) cameraTarget2[0])[0] >> 8);
            cameraDeltaY = 82 - (((int[]) cameraObject[0])[1] + ((int[]) cameraTarget2[0])[1] >> 8) + 16;
            boolean bl2 = level == 115 || level == 114 || level == 30;
            // The camera eases toward lastX/lastY by 8 px a frame and never overshoots. The easing
            // is held while direction points the same way, except on levels 115, 114 and 30, where
            // it always runs.
            if (cameraDeltaX < lastX) {
                if (bl2 || direction != 2) {
                    cameraDeltaX += 8;
                    if (cameraDeltaX > lastX) cameraDeltaX = lastX;
                }
            } else if (cameraDeltaX > lastX && (bl2 || direction != 3)) {
                cameraDeltaX -= 8;
                if (cameraDeltaX < lastX) cameraDeltaX = lastX;
            }

            if (cameraDeltaY < lastY) {
                if (bl2 || direction != 0) {
                    cameraDeltaY += 8;
                    if (cameraDeltaY > lastY) cameraDeltaY = lastY;
                }
            } else if (cameraDeltaY > lastY && (bl2 || direction != 1)) {
                cameraDeltaY -= 8;
                if (cameraDeltaY < lastY) cameraDeltaY = lastY;
            }

            ((int[]) cameraObject[0])[0] = -((int[]) cameraTarget2[0])[0] + (104 - cameraDeltaX << 8);
            ((int[]) cameraObject[0])[1] = -((int[]) cameraTarget2[0])[1] + (82 - cameraDeltaY + 16 << 8);
        }
    }

    private static void updateCameraSmooth() {
        if (cameraTarget2 == null) return;
        int n9 = -((int[]) cameraTarget2[0])[0] + 26624;
        int n10 = -((int[]) cameraTarget2[0])[1] + 20992 + 4096;
        int n11 = -((int[]) cameraObject[0])[0];
        int n12 = -((int[]) cameraObject[0])[1];
        if (cameraTarget2 != null) {
            n11 = ((int[]) cameraTarget2[0])[0] - 0;
            n12 = ((int[]) cameraTarget2[0])[1] - 8192;
        }

        // Snap to the screen-sized cell the target is in (8.8 fixed point)
        int n13 = n11 / 49152 * 49152;
        int n14 = n12 / 40960 * 40960;
        // Entering a new cell forces a full redraw, scrolls to the cell origin in pixels and jumps
        // the camera straight to its goal, skipping the easing below.
        if (cameraCellX != n13 || cameraCellY != n14) {
            cameraCellX = n13;
            cameraCellY = n14;
            needsRedraw = true;
            scrollCamera(n13 >> 8, n14 >> 8);
            ((int[]) cameraObject[0])[0] = n9;
            ((int[]) cameraObject[0])[1] = n10;
        }

        // Each frame closes a fixed share of the gap to the goal: 1/8 on level 0 and 1/4
        // elsewhere. For example, going from 0 toward 800 gives 100 on level 0 and 200 on other
        // levels.
        if (level == 0) {
            ((int[]) cameraObject[0])[0] = 7 * ((int[]) cameraObject[0])[0] + n9 >> 3;
            ((int[]) cameraObject[0])[1] = 7 * ((int[]) cameraObject[0])[1] + n10 >> 3;
        } else {
            ((int[]) cameraObject[0])[0] = 3 * ((int[]) cameraObject[0])[0] + n9 >> 2;
            ((int[]) cameraObject[0])[1] = 3 * ((int[]) cameraObject[0])[1] + n10 >> 2;
        }

        if (-((int[]) cameraObject[0])[0] < n13) ((int[]) cameraObject[0])[0] = -n13;
        if (-((int[]) cameraObject[0])[0] + 53248 > n13 + 49152) {
            ((int[]) cameraObject[0])[0] = -n13 - 49152 + 53248;
        }

    }

    private static void centerCamera() {
        int n15;
        int n16;
        if (cameraTarget2 == null) {
            n15 = -cameraOffsetX2 + 104 << 8;
            n16 = -cameraOffsetY2 + 82 << 8;
        } else {
            n15 = -((int[]) cameraTarget2[0])[0] + 26624;
            n16 = -((int[]) cameraTarget2[0])[1] + 20992;
            n15 -= cameraOffsetX2 << 8;
            n16 -= cameraOffsetY2 << 8;
        }

        ((int[]) cameraObject[0])[0] = n15 + ((int[]) cameraObject[0])[0] >> 1;
        ((int[]) cameraObject[0])[1] = n16 + ((int[]) cameraObject[0])[1] >> 1;
    }

    private static void updateCamera() {
        // Screens 110 and 111 freeze the camera, including shakes and the map clamp.
        if (lastKey2 == 110) {
        } else if (lastKey2 == 111) {
        } else {
            switch (cameraMode) {
                default:
                    break;

                case 0:
                    updateCameraFollowing();
                    break;

                case 1:
                    updateCameraSmooth();
                    break;

                case 2:
                    // Mode 2 fires once: it centres a single step, drops back to following and
                    // retargets cameraTemplate.
                    cameraMode = 0;
                    centerCamera();
                    cameraTarget2 = cameraTemplate;
                    break;

                case 3:
                    centerCamera();
                    break;

            }

            if (bossPhase == 23) {
                if (jitterTimer == 0 && animFrame % 20 == 0 && randomInt(2) == 0) {
                    jitterTimer = (byte) (20 + randomInt(10));
                    jitterOffset = 0;
                }
            }

            // The jitter moves the view one pixel each way, switching every two frames. The
            // running total is taken back off when the timer ends, so the camera does not drift.
            if (jitterTimer > 0) {
                --jitterTimer;
                int n17 = animFrame % 4 < 2 ? 256 : -256;
                ((int[]) cameraObject[0])[0] += n17;
                jitterOffset += n17;
                if (jitterTimer <= 0) {
                    ((int[]) cameraObject[0])[0] -= jitterOffset;
                }
            }

            if (quakeTimer > 0) {
                int n18 = quakeTimer % 2 == 0 ? 1 : -1;
                ((int[]) cameraObject[0])[0] += n18 * (quakeTimer << 7);
                --quakeTimer;
                if (quakeCount > 0) {
                    --quakeCount;
                    // While quakeCount lasts, each tick queues a command at a random spot about 69
                    // px around cameraTemplate.
                    int n19 = ((int[]) cameraTemplate[0])[0] >> 8;
                    int n20 = ((int[]) cameraTemplate[0])[1] >> 8;
                    n19 -= 69 - randomInt(69 * 2);
                    n20 -= 69 - randomInt(69 * 2);
                    Object[] object = createCommand((byte) 1, new int[]{randomInt(2)}, 12, n19, n20, -1);
                    queueObject(object);
                }

                if (quakeTimer == 11) {
                    int n21 = randomInt(100);
                    if (canTriggerScene()) {
                        changeScene(cameraTemplate, n21 < 5 ? 60 : 70);
                        activeSprite = null;
                    }
                }
            }

            // The camera offset is the negated view origin and is kept between -(map size - view
            // size) px and 0, so the view never leaves the map. This runs after the shakes, so
            // they cannot push it out either.
            int n22 = -(mapWidth * 16 - viewWidth << 8);
            int n23 = -(mapHeight * 16 - viewHeight << 8);
            if (((int[]) cameraObject[0])[0] > 0) ((int[]) cameraObject[0])[0] = 0;
            if (((int[]) cameraObject[0])[0] < n22) ((int[]) cameraObject[0])[0] = n22;
            if (((int[]) cameraObject[0])[1] > 0) ((int[]) cameraObject[0])[1] = 0;
            if (((int[]) cameraObject[0])[1] < n23) ((int[]) cameraObject[0])[1] = n23;
        }
    }

    private static void setCameraTarget(Object[] a0) {
        ((int[]) cameraObject[0])[0] = -((int[]) a0[0])[0] + 26624;
        ((int[]) cameraObject[0])[1] = -((int[]) a0[0])[1] + 25088;
    }

    private static void setScreen(int a0) {
        lastKey2 = a0;
    }

    private static void setMenuPhase(int a0) {
        bossMode = a0;
    }

    private static boolean isPausable() {
        // Pausing is possible only when cycleCounter is 4, and then only on screen 2 or on screen
        // 0 with no lives left.
        if (cycleCounter != 4)
            return false;
        if (lastKey2 == 1 || lastKey2 == 112)
            return false;
        if (lastKey2 == 110 || lastKey2 == 10 || lastKey2 == 9 || lastKey2 == 111)
            return false;
        if (lastKey2 == 5 || lastKey2 == 11)
            return false;
        if (lastKey2 == 2)
            return true;
        if (lastKey2 == 0 && lives <= 0)
            return true;
        if (lastKey2 != 8)
            return false;
        return false;
    }
}
