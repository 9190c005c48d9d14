import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable {
    public static DirectGraphics directGraphics;
    public static int lastKey;
    public static short[] lineBreaks = new short[100];
    public static int selectedIndex = -1;
    public static short[] tileBuffer = new short[16384];
    public static int phase = 0;
    public static int pauseTimer;
    public static int lives;
    public static int activeItemCount;
    public static final byte deltaX[] = {
        -1, -4, 4, 3, -3, 7, -13, -10,
        -10, 13, 10, 10
    };
    public static final byte deltaY[] = {
        -33, -29, -29, -15, -15, -15, -24, -27,
        -19, -24, -27, -19
    };
    public static Object[] camera;
    public static Object[] activeSprite;
    public static Object[] playerActor;
    public static int gameState;
    public static int animIndex;
    public static int currentCursorX;
    public static boolean paused2 = false;
    /**
     * Direction indices 0-3 are up, down, left and right. These tables give the one-tile step for
     * each.
     */
    public static final int dirDeltaX[] = {
        0, 0, -1, 1
    };
    public static final int dirDeltaY[] = {
        -1, 1, 0, 0
    };
    public static short bestScore;
    // Clockwise order of the eight facing directions, used when an enemy turns step by step
    public static final int ringOrder[] = {
        0, 5, 3, 7, 1, 6, 2, 4
    };
    public static Object[] activeScript;
    public static final int MAX_ITEMS;
    public static Object[][] spriteSets;
    public static Object[] textBuffer;
    public static GameCanvas instance;
    public static int animTick;
    public static byte collisionFlag;
    public static int activeScriptLength;
    public static int selectedLangIndex;
    public static long randomSeed;
    public static Image spriteSheet;
    public static int[] itemCounts;
    public static byte cameraMode;
    public static int playerMode;
    public static int screenOffsetX;
    public static int screenOffsetY;
    public static int mapWidth2;
    public static ByteArrayInputStream[] soundStreams;
    public static Player[] soundPlayers;
    public static String[] helpLines;

    private static void advanceActorTimer(Object samllMonster[], int timer) {
        boolean bossMode = false;
        if (((int[]) samllMonster[5])[0] == 18 || ((int[]) samllMonster[5])[0] == 3 || ((int[]) samllMonster[5])[0] == 4) return;
        // Slot 6 of the state array is a hit-flash counter: drawEnemy draws the actor flashed on
        // odd values, and updateEnemy counts it down. States 16 and 17 always take 20 damage,
        // whatever timer was passed in.
        if (((int[]) samllMonster[5])[0] == 16 || ((int[]) samllMonster[5])[0] == 17) {
            timer = 20;
            bossMode = true;
        }
        ((int[]) samllMonster[5])[6] = 6;
        ((int[]) samllMonster[5])[1] -= timer;
        if (((int[]) samllMonster[5])[1] <= 0) {
            if (bossMode) setState(samllMonster, 18);
            else
                setState(samllMonster, 3);
            // Bit 0 of the transform word is set when the player is to the left at the moment of
            // defeat.
            if (((int[]) playerActor[0])[0] < ((int[]) samllMonster[0])[0]) ((int[]) samllMonster[0])[6] |= 1;
            setAnimation(samllMonster, 41);
            if (activeSprite == samllMonster) activeSprite = null;
        } else
        if (((int[]) samllMonster[5])[0] != 16 && ((int[]) samllMonster[5])[0] != 17) setState(samllMonster, 2);
    }

    private static void showSpeech(Object samllMonster[], int textId, int timer) {
        // A text id of zero or less hides the speech by setting its timer to -1, and keeps the
        // previous text id.
        if (textId <= 0) {
            ((int[]) samllMonster[5])[8] = -1;
            return;
        }
        ((int[]) samllMonster[5])[7] = textId;
        ((int[]) samllMonster[5])[8] = timer;
        setCurrentFrame(textBuffer, 2);
        short[] lines = wrapTextLines(textBuffer, getStringBytes(textId), 166);
        // The wrapped result holds the line count first, then a pair per line, with the width at
        // 2*i+2. The height stored below is count*lineHeight + (count-1)*gap. For example, 3 lines
        // of 12 with a gap of 2 give 40.
        short lineCount = lines[0];
        // Widest line of the wrapped text
        ((int[]) samllMonster[5])[9] = 0;
        for (int i = 0; i < lineCount; i++) {
            if (lines[2 * i + 2] > ((int[]) samllMonster[5])[9]) ((int[]) samllMonster[5])[9] = lines[2 * i + 2];
        }
        ((int[]) samllMonster[5])[10] = lineCount * getLineHeight(textBuffer) + (lineCount - 1) * getCurrentFrame(textBuffer);
    }

    private static int findOpenDirection(Object samllMonster[], int currentDir) {
        // Positions are fixed point with 8 fraction bits, and map tiles are 16 pixels. For
        // example, x = 9088 gives 9088 >> 8 = 35 pixels, which is tile 35 / 16 = 2.
        int x = (((int[]) samllMonster[0])[0] >> 8) / 16;
        int y = (((int[]) samllMonster[0])[1] >> 8) / 16;
        x += dirDeltaX[currentDir];
        y += dirDeltaY[currentDir];
        int type;
        // Blocked ahead: turn to a random perpendicular direction
        if (isSolidTileType(type = tileTypeAtIndex(x + mapWidth2 * y)) || type == 10) {
            // A vertical facing (0 or 1) turns to left or right (2 + 0..1). A horizontal facing
            // turns to up or down (0 + 0..1). The new direction is not itself tested for being
            // blocked.
            currentDir = (currentDir != 0 && currentDir != 1 ? 0 : 2) + randomInt(2);
        }
        return currentDir;
    }

    private static void chooseMove(Object samllMonster[], int attack, int move, int depth) {
        boolean b1 = ((short[]) samllMonster[3])[1] >= 4;
        // Chasing only runs when slot 1 of the animation data is at least 4, or when the animation
        // index is 0-3.
        if (((short[]) samllMonster[3])[0] >= 0 && ((short[]) samllMonster[3])[0] <= 3) b1 = true;
        if (b1) {
            int type;
            // While the player stands on tile type 6 or 7 during game state 0, the enemy stops for
            // 16 ticks (state 9) and then heads back to its route.
            if (gameState == 0 && ((type = tileTypeAt2(((int[]) playerActor[0])[0], ((int[]) playerActor[0])[1])) == 6 || type == 7)) {
                setAnimation(samllMonster, attack + ((int[]) samllMonster[5])[2]);
                setState(samllMonster, 9);
                ((int[]) samllMonster[5])[3] = 16;
                return;
            }
            if (areObjectsInBox(samllMonster, playerActor, depth)) {
                ((int[]) samllMonster[5])[2] = getDirectionBetween(samllMonster, playerActor);
                // In range 16 the enemy attacks instead of moving. Otherwise it steps one tile
                // (4096) ahead, or turns and stands if that tile is solid or type 10.
                if (areObjectsInBox(samllMonster, playerActor, 16)) {
                    setState(samllMonster, 14);
                    setAnimation(samllMonster, 136 + ((int[]) samllMonster[5])[2]);
                    handleEvent(playerActor, 100, 100);
                } else {
                    int px = ((int[]) samllMonster[0])[0] + dirDeltaX[((int[]) samllMonster[5])[2]] * 4096;
                    int py = ((int[]) samllMonster[0])[1] + dirDeltaY[((int[]) samllMonster[5])[2]] * 4096;
                    int type2 = tileTypeAt2(px, py);
                    if (isSolidAt(px, py) || type2 == 10) {
                        ((int[]) samllMonster[5])[2] = findOpenDirection(samllMonster, ((int[]) samllMonster[5])[2]);
                        setAnimation(samllMonster, attack + ((int[]) samllMonster[5])[2]);
                    } else
                        setAnimation(samllMonster, move + ((int[]) samllMonster[5])[2]);
                }
            } else {
                for(int dir = 0; dir < 4; dir++) {
                    if (isApproaching(samllMonster, playerActor, dir, depth)) {
                        // The loop variable is replaced by the possibly turned direction. That is
                        // harmless only because this branch always returns.
                        dir = findOpenDirection(samllMonster, dir);
                        int px = ((int[]) samllMonster[0])[0] + dirDeltaX[dir] * 4096;
                        int py = ((int[]) samllMonster[0])[1] + dirDeltaY[dir] * 4096;
                        int type2 = tileTypeAt2(px, py);
                        if (isSolidAt(px, py) || type2 == 10) {
                            ((int[]) samllMonster[5])[2] = randomInt(4);
                            setAnimation(samllMonster, attack + ((int[]) samllMonster[5])[2]);
                        } else {
                            ((int[]) samllMonster[5])[2] = dir;
                            setAnimation(samllMonster, move + ((int[]) samllMonster[5])[2]);
                        }
                        return;
                    }
                }
                // No direction brings the player closer, so the enemy gives up the chase exactly
                // as if the player had hidden.
                setAnimation(samllMonster, attack + ((int[]) samllMonster[5])[2]);
                setState(samllMonster, 9);
                ((int[]) samllMonster[5])[3] = 16;
            }
        }
    }

    private static boolean trySpotPlayer(Object samllMonster[]) {
        int type;
        if (gameState == 0 && ((type = tileTypeAt2(((int[]) playerActor[0])[0], ((int[]) playerActor[0])[1])) == 6 || type == 7)) {
            return false;
        }
        int dir;
        // The player is spotted only when straight ahead in the current facing, inside the 64 box,
        // and reachable.
        if ((dir = getDirectionBetween(samllMonster, playerActor)) == ((int[]) samllMonster[5])[2]
                && areObjectsInBox(samllMonster, playerActor, 64) && canReach(samllMonster, 2)) {
            ((int[]) samllMonster[5])[2] = dir;
            // State 8 is a 10-tick alert pause, shown with icon 0, before the chase in state 7
            // begins.
            setState(samllMonster, 8);
            ((int[]) samllMonster[5])[3] = 10;
            setAnimation(samllMonster, 0 + ((int[]) samllMonster[5])[2]);
            return true;
        }
        return false;
    }

    private static void updateEnemy(Object samllMonster[]) {
        // Both countdowns tick even for defeated enemies in state 4, which return right after.
        if (((int[]) samllMonster[5])[8] > 0) {
            ((int[]) samllMonster[5])[8]--;
        }
        if (((int[]) samllMonster[5])[6] > 0) {
            ((int[]) samllMonster[5])[6]--;
        }
        if (((int[]) samllMonster[5])[0] == 4) {
            return;
        }
        int oldX = ((int[]) samllMonster[0])[0];
        int oldY = ((int[]) samllMonster[0])[1];
        boolean animDone = isAnimationDone(samllMonster);
        advanceAnimation(samllMonster);
        moveActor(samllMonster);
        // A move into space the enemy cannot occupy is undone as a whole, on both axes together.
        if (!canOccupy(samllMonster, ((int[]) samllMonster[0])[0], ((int[]) samllMonster[0])[1], -1)) {
            ((int[]) samllMonster[0])[0] = oldX;
            ((int[]) samllMonster[0])[1] = oldY;
        }
        int runBase = 4;
        int walkBase = 12;
        // On tile type 6 the running and walking animation bases are both 8.
        if (tileTypeAt2(((int[]) samllMonster[0])[0], ((int[]) samllMonster[0])[1]) == 6) {
            runBase = 8;
            walkBase = 8;
        }
        switch (((int[]) samllMonster[5])[0]) {
            case 2:
                return;
            case 3:
                if (animDone) {
                    onActorDefeated(samllMonster);
                    setState(samllMonster, 4);
                }
                return;
            case 5:
                {
                    // Walk towards the current waypoint of the patrol route
                    if (trySpotPlayer(samllMonster)) {
                        return;
                    }
                    // The route is stored as (x, y, wait) triples, and slot 4 is the index of the
                    // current target.
                    int waypointCount = ((int[]) samllMonster[6]).length / 3;
                    int targetX = ((int[]) samllMonster[6])[3 * ((int[]) samllMonster[5])[4]];
                    int targetY = ((int[]) samllMonster[6])[3 * ((int[]) samllMonster[5])[4] + 1];
                    int waitTime = ((int[]) samllMonster[6])[3 * ((int[]) samllMonster[5])[4] + 2];
                    // The enemy snaps to the target once within half a tile (2048) on both axes,
                    // then waits there for the waypoint's time.
                    if (Math.abs(((int[]) samllMonster[0])[0] - targetX) < 2048 && Math.abs(((int[]) samllMonster[0])[1] - targetY) < 2048) {
                        ((int[]) samllMonster[5])[4]++;
                        if (((int[]) samllMonster[5])[4] == waypointCount) {
                            ((int[]) samllMonster[5])[4] = 0;
                        }
                        ((int[]) samllMonster[0])[0] = targetX;
                        ((int[]) samllMonster[0])[1] = targetY;
                        ((int[]) samllMonster[5])[3] = waitTime;
                        setState(samllMonster, 6);
                        setAnimation(samllMonster, 0 + ((int[]) samllMonster[5])[2]);
                        return;
                    }
                    // The facing is changed only when already aligned on one axis. Otherwise the
                    // previous facing is kept.
                    if (((int[]) samllMonster[0])[0] == targetX) {
                        if (targetY < ((int[]) samllMonster[0])[1]) {
                            ((int[]) samllMonster[5])[2] = 0;
                        } else {
                            ((int[]) samllMonster[5])[2] = 1;
                        }
                    } else if (((int[]) samllMonster[0])[1] == targetY) {
                        if (targetX < ((int[]) samllMonster[0])[0]) {
                            ((int[]) samllMonster[5])[2] = 2;
                        } else {
                            ((int[]) samllMonster[5])[2] = 3;
                        }
                    }
                    setAnimation(samllMonster, walkBase + ((int[]) samllMonster[5])[2]);
                    return;
                }
            case 6:
                if (trySpotPlayer(samllMonster)) {
                    return;
                }
                ((int[]) samllMonster[5])[3]--;
                if (((int[]) samllMonster[5])[3] <= 0) {
                    // Work out how many steps to turn to face the next waypoint
                    ((int[]) samllMonster[5])[11] = 0;
                    // A route with a single waypoint leaves the turn count at 0, so the wait ends
                    // straight back in the patrol state.
                    if (((int[]) samllMonster[6]).length > 3) {
                        int targetX = ((int[]) samllMonster[6])[3 * ((int[]) samllMonster[5])[4]];
                        int targetY = ((int[]) samllMonster[6])[3 * ((int[]) samllMonster[5])[4] + 1];
                        // The vertical offset takes priority over the horizontal one when choosing
                        // which way to face.
                        int wantedDir = targetY < ((int[]) samllMonster[0])[1] ? 0
                                : targetY > ((int[]) samllMonster[0])[1] ? 1 : targetX < ((int[]) samllMonster[0])[0] ? 2 : 3;
                        int ring;
                        // This scan only ends if the facing in slot 2 is one of the eight values
                        // in ringOrder. Any other value runs past the end of the array.
                        for (ring = 0; ringOrder[ring] != ((int[]) samllMonster[5])[2]; ring++) {}
                        // Clockwise turns of 0 to 4 steps are tried first. For example, facing up
                        // (ring slot 0) with the waypoint below (ring slot 4) gives +4.
                        for (int step = 0; step <= 4; step++) {
                            if (ringOrder[(ring + step) % 8] == wantedDir) {
                                ((int[]) samllMonster[5])[11] = step;
                            }
                        }
                        // Counter-clockwise turns of 0 to -3 steps run second, so any match here
                        // overrides the clockwise result. For example, facing up with the waypoint
                        // to the left (ring slot 6) gives -2.
                        for (int step = 0; step > -4; step--) {
                            if (ringOrder[(8 + ring + step) % 8] == wantedDir) {
                                ((int[]) samllMonster[5])[11] = step;
                            }
                        }
                    }
                    if (((int[]) samllMonster[5])[11] == 0) {
                        break;
                    }
                    setState(samllMonster, 20);
                    ((int[]) samllMonster[5])[3] = 5;
                    return;
                }
                return;
            case 7:
                // A player in mode 110 cannot be chased, and the enemy returns to its route.
                if (playerMode == 110) {
                    setState(samllMonster, 10);
                    return;
                }
                chooseMove(samllMonster, 0, runBase, 64);
                return;
            case 8:
                ((int[]) samllMonster[5])[3]--;
                if (((int[]) samllMonster[5])[3] <= 0) {
                    setState(samllMonster, 7);
                    setAnimation(samllMonster, runBase + ((int[]) samllMonster[5])[2]);
                }
                return;
            case 9:
                ((int[]) samllMonster[5])[3]--;
                // This counts down the give-up pause set when the player is lost or hidden.
                if (((int[]) samllMonster[5])[3] == 0) {
                    setState(samllMonster, 10);
                }
                return;
            case 10:
                {
                    // Return to the current waypoint
                    if (trySpotPlayer(samllMonster)) {
                        return;
                    }
                    int targetX = ((int[]) samllMonster[6])[3 * ((int[]) samllMonster[5])[4]];
                    int targetY = ((int[]) samllMonster[6])[3 * ((int[]) samllMonster[5])[4] + 1];
                    // Each axis snaps on its own within one tile (4096), so the target is reached
                    // exactly.
                    if (Math.abs(((int[]) samllMonster[0])[0] - targetX) < 4096) {
                        ((int[]) samllMonster[0])[0] = targetX;
                    }
                    if (Math.abs(((int[]) samllMonster[0])[1] - targetY) < 4096) {
                        ((int[]) samllMonster[0])[1] = targetY;
                    }
                    if (((int[]) samllMonster[0])[0] == targetX && ((int[]) samllMonster[0])[1] == targetY) {
                        setState(samllMonster, 5);
                        return;
                    }
                    if (targetY < ((int[]) samllMonster[0])[1]) {
                        ((int[]) samllMonster[5])[2] = 0;
                    } else if (targetY > ((int[]) samllMonster[0])[1]) {
                        ((int[]) samllMonster[5])[2] = 1;
                    } else if (targetX < ((int[]) samllMonster[0])[0]) {
                        ((int[]) samllMonster[5])[2] = 2;
                    } else if (targetX > ((int[]) samllMonster[0])[0]) {
                        ((int[]) samllMonster[5])[2] = 3;
                    }
                    int type;
                    if (!isSolidTileType(type = tileTypeAt2(((int[]) samllMonster[0])[0] + dirDeltaX[((int[]) samllMonster[5])[2]] * 4096,
                            ((int[]) samllMonster[0])[1] + dirDeltaY[((int[]) samllMonster[5])[2]] * 4096)) && type != 10) {
                        setAnimation(samllMonster, walkBase + ((int[]) samllMonster[5])[2]);
                    } else {
                        ((int[]) samllMonster[5])[2] = findOpenDirection(samllMonster, ((int[]) samllMonster[5])[2]);
                        setAnimation(samllMonster, 0 + ((int[]) samllMonster[5])[2]);
                    }
                    return;
                }
            case 12:
                if (tileTypeAt2(((int[]) samllMonster[0])[0], ((int[]) samllMonster[0])[1]) == 13) {
                    applyTileEffect(samllMonster);
                    triggerEvent(samllMonster, 1002);
                }
                return;
            case 14:
                if (animDone) {
                    setAnimation(samllMonster, 0 + ((int[]) samllMonster[5])[2]);
                }
                return;
            case 15:
                setAnimation(samllMonster, 132 + ((int[]) samllMonster[5])[2]);
                ((int[]) samllMonster[5])[3]--;
                if (((int[]) samllMonster[5])[3] <= 0) {
                    break;
                }
                return;
            case 16:
                {
                    int dir;
                    // A result of -1 keeps the previous facing.
                    if ((dir = directionToward(samllMonster, playerActor)) != -1) {
                        ((int[]) samllMonster[5])[2] = dir;
                    }
                    ((int[]) samllMonster[5])[3]--;
                    if (((int[]) samllMonster[5])[3] < 0) {
                        ((int[]) samllMonster[5])[3] = 20 + randomInt(10);
                        // This moves the animation from the 17-based set to the matching 29-based
                        // one. For example, animation 19 becomes 31. State 17 maps it back. The
                        // next pause is 20-29 ticks.
                        setAnimation(samllMonster, 29 + ((short[]) samllMonster[3])[0] - 17);
                        setState(samllMonster, 17);
                        playSound(11);
                    }
                    return;
                }
            case 17:
                if (animDone) {
                    // With slot 1 of itemCounts above zero, one time in three triggers event 20 on
                    // the player instead of spawning at the player's pixel position.
                    if (itemCounts[1] > 0 && randomInt(3) == 0) {
                        triggerEvent(playerActor, 20);
                    } else {
                        addActor(spawnActor((byte) 1, new int[]{2}, 12, ((int[]) playerActor[0])[0] >> 8, ((int[]) playerActor[0])[1] >> 8, -1));
                    }
                    setState(samllMonster, 16);
                    setAnimation(samllMonster, 17 + ((short[]) samllMonster[3])[0] - 29);
                }
                return;
            case 18:
                if (animDone) {
                    onActorDefeated(samllMonster);
                    setState(samllMonster, 4);
                    setMusic(0);
                }
                return;
            case 20:
                {
                    // Turn one step at a time around the ring of directions
                    if (((int[]) samllMonster[5])[3] > 0) {
                        ((int[]) samllMonster[5])[3]--;
                        return;
                    }
                    ((int[]) samllMonster[5])[3] = 5;
                    // When the turn count reaches 0, the break falls through to the patrol state
                    // after the switch. The last step therefore still waits its 5 ticks first.
                    if (((int[]) samllMonster[5])[11] == 0) {
                        break;
                    }
                    int ring;
                    for (ring = 0; ringOrder[ring] != ((int[]) samllMonster[5])[2]; ring++) {}
                    int next;
                    if (((int[]) samllMonster[5])[11] < 0) {
                        next = (ring + 8 - 1) % 8;
                        ((int[]) samllMonster[5])[11]++;
                    } else {
                        next = (ring + 1) % 8;
                        ((int[]) samllMonster[5])[11]--;
                    }
                    ((int[]) samllMonster[5])[2] = ringOrder[next];
                    // Only straight facings (0-3) have standing animations and can spot the
                    // player. The diagonal facings 4-7 are passed through silently while turning.
                    if (((int[]) samllMonster[5])[2] <= 3) {
                        setAnimation(samllMonster, 0 + ((int[]) samllMonster[5])[2]);
                        trySpotPlayer(samllMonster);
                    }
                    return;
                }
            default:
                return;
        }
        // This is reached only through a break: a wait that needs no turn, an expired stun timer,
        // or a finished turn. A return skips it.
        setState(samllMonster, 5);
    }

    private static void drawEnemy(Object samllMonster[], Graphics graphics) {
        // Screen position is world position plus camera, minus the anchor, converted to pixels and
        // shifted by the screen offset.
        int sx = (((int[]) samllMonster[0])[0] + ((int[]) camera[0])[0] - ((int[]) samllMonster[0])[4] >> 8) + screenOffsetX;
        int sy = (((int[]) samllMonster[0])[1] + ((int[]) camera[0])[1] - ((int[]) samllMonster[0])[5] >> 8) + screenOffsetY;
        if (((int[]) samllMonster[5])[0] == 17 || ((int[]) samllMonster[5])[0] == 16) {
            // The boss health bar is drawn against a maximum of 100, in red (0xFF0000).
            drawBar(graphics, sx - 10, sy, 4, 20, ((int[]) samllMonster[5])[1], 100, 16711680);
        }
        drawActorBack(samllMonster, graphics);
        drawActor(samllMonster, graphics, ((int[]) samllMonster[5])[6] % 2 == 1);
        // Status icon shown above the enemy
        int icon = -1;
        if (((int[]) samllMonster[5])[0] == 8) {
            icon = 0;
        } else if (((int[]) samllMonster[5])[0] == 7) {
            icon = 1;
        } else if (((int[]) samllMonster[5])[0] == 15) {
            icon = 3;
        } else if (((int[]) samllMonster[5])[0] == 13 || ((int[]) samllMonster[5])[0] == 21) {
            icon = 4;
        }
        if (icon != -1) {
            sy -= 32;
            int frameCount = getFrameCount(spriteSets[7], icon);
            // Status icons loop through their frames on the global animation tick.
            drawSpriteFrame(spriteSets[7], graphics, icon, animTick % frameCount, sx, sy, 0);
        }
    }

    private static void drawVisionCone(Object samllMonster[], Graphics graphics) {
        if (playerMode != 110 && (((int[]) samllMonster[5])[0] == 8 || ((int[]) samllMonster[5])[0] == 5 || ((int[]) samllMonster[5])[0] == 10
                || ((int[]) samllMonster[5])[0] == 20 || ((int[]) samllMonster[5])[0] == 6)) {
            int sx = (((int[]) samllMonster[0])[0] + ((int[]) camera[0])[0] - ((int[]) samllMonster[0])[4] >> 8) + screenOffsetX;
            int sy = (((int[]) samllMonster[0])[1] + ((int[]) camera[0])[1] - ((int[]) samllMonster[0])[5] >> 8) + screenOffsetY;
            // The cone is red (0xFF0000) while alerted in state 8, and green (0x00FF00) in the
            // calm states. It is not drawn at all while playerMode is 110.
            int color = ((int[]) samllMonster[5])[0] == 8 ? 16711680 : 65280;
            int coneY = sy;
            // On tile type 6 the cone starts 12 pixels higher.
            if (tileTypeAt2(((int[]) samllMonster[0])[0], ((int[]) samllMonster[0])[1]) == 6) {
                coneY -= 12;
            }
            drawCone(graphics, sx, coneY, ((int[]) samllMonster[5])[2], color);
        }
    }

    // Draws a translucent fading cone from (x, y) in the given direction (0-3 straight, 4-7 diagonal)
    private static void drawCone(Graphics graphics, int x, int y, int dir, int color) {
        DirectGraphics argbGraphics = DirectUtils.getDirectGraphics(graphics);
        switch (dir) {
            case 0:
                for (int i = 3; i < 80; i++) {
                    // Alpha is 128*(80-i)/80 placed in the top byte, fading from 123 at i=3 to 1
                    // at i=79. The colour must have an empty alpha byte for this OR to work.
                    argbGraphics.setARGBColor(color | 128 * (80 - i) / 80 << 24);
                    graphics.fillRect(x - i, y - i, i * 2 + 1, 1);
                }
                break;
            case 1:
                for (int i = 3; i < 80; i++) {
                    argbGraphics.setARGBColor(color | 128 * (80 - i) / 80 << 24);
                    graphics.fillRect(x - i, y + i, i * 2 + 1, 1);
                }
                break;
            case 2:
                for (int i = 3; i < 80; i++) {
                    argbGraphics.setARGBColor(color | 128 * (80 - i) / 80 << 24);
                    graphics.fillRect(x - i, y - i, 1, i * 2 + 1);
                }
                break;
            case 3:
                for (int i = 3; i < 80; i++) {
                    argbGraphics.setARGBColor(color | 128 * (80 - i) / 80 << 24);
                    graphics.fillRect(x + i, y - i, 1, i * 2 + 1);
                }
                break;
            case 4:
                // The diagonals are drawn as lines out to about 113 pixels, roughly 80 times the
                // square root of 2. Facing 4 is up-left, 5 up-right, 6 down-left and 7 down-right.
                for (int i = 4; i < 113; i++) {
                    argbGraphics.setARGBColor(color | 128 * (113 - i) / 113 << 24);
                    graphics.drawLine(x, y - i, x - i, y);
                }
                break;
            case 5:
                for (int i = 4; i < 113; i++) {
                    argbGraphics.setARGBColor(color | 128 * (113 - i) / 113 << 24);
                    graphics.drawLine(x, y - i, x + i, y);
                }
                break;
            case 6:
                for (int i = 4; i < 113; i++) {
                    argbGraphics.setARGBColor(color | 128 * (113 - i) / 113 << 24);
                    graphics.drawLine(x - i, y, x, y + i);
                }
                break;
            case 7:
                for (int i = 4; i < 113; i++) {
                    argbGraphics.setARGBColor(color | 128 * (113 - i) / 113 << 24);
                    graphics.drawLine(x + i, y, x, y + i);
                }
                break;
            default:
                break;
        }
    }
}
