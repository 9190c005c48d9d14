import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * Objects are Object[] records. [0] is an int[] holding fixed-point x and y (8 fraction bits) at 0
 * and 1, the anchor at 4 and 5, and flags at 6, whose bit 0 picks the facing side. [2] is a byte[]
 * with the sprite id at 0, [3] a short[] of animation data, and [5] an int[] of per-behaviour
 * state with the state id at 0.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public static int tickCount;
    public static int selectedIndex = -1;
    public static int hoverIndex = -1;
    public static int phase = 0;
    public static int current;
    public static int factoryIndex;
    public static Object[][] spriteFrames;
    public static Object[] camera;
    public static Object[] playerActor;
    public static int minDistance = 32767;
    public static int scrollX;
    public static int gameState;
    public static int scrollY;
    public static int lastKey;
    public static int direction;
    public static int statusText;
    public static int eventQueueHead;
    public static int eventQueueTail;
    public static int scrollSpeed;
    public static int pauseTimer;
    public static int ammo;
    public static int coins;
    public static int cooldown;
    public static int playerHP;
    public static int cursorX;
    public static int goTimer;
    public static int moveAccumulator;
    public static int fadeState;
    public static int fadeFrame;
    public static int blinkTimer;
    public static boolean paused = false;
    /**
     * Index 0 is up, 1 down, 2 left and 3 right, with y growing downward; the same index selects
     * both deltas.
     */
    public static final int[] dirDeltaX = {0, 0, -1, 1};
    public static final int[] dirDeltaY = {-1, 1, 0, 0};
    public static short bestScore;
    public static final int MAX_ITEMS;
    public static int gemCount;
    public static int shield;
    public static Object[][] spriteSheets;
    public static String statusMessage;
    /** 全局画布实例。 */
    public static GameCanvas instance;
    public static long lastTime;
    public static int animTick;
    public static byte collisionFlag;
    public static long randomSeed;
    public static Image spriteSheet;
    public static Object[][] items;
    public static boolean hasSave;
    public static int lastKey2;
    public static int offsetX3;
    public static int offsetY3;
    public static int viewHeight;
    public static Object[][] actors;
    public static int actorCount;
    public static Object[][] group4Objects;
    public static int group4Count;
    public static Player[] soundPlayers;

    private static final int STATE_STOPPED = 0;
    private static final int STATE_CHASE = 1;
    private static final int STATE_LIVE = 2;

    /**
     * Walks a Bresenham line in whole pixels from this object to the player. It returns false once
     * more than arg blocking tiles are met, so arg 0 means one blocking tile is enough. Each step
     * moves before it samples, so the start pixel is never tested and the last sample lies one
     * step past the player.
     */
    private static boolean isPathClear(Object[] obj, int arg) {
        int tx = ((int[]) playerActor[0])[0];
        int ty = ((int[]) playerActor[0])[1];
        int incX = 0;
        int incY = 0;
        int obstacles = 0;

        int dx, dy, Px, Py;

        Px = ((int[]) obj[0])[0] >> 8;
        Py = ((int[]) obj[0])[1] >> 8;
        dx = (tx >> 8) - (((int[]) obj[0])[0] >> 8);
        dy = (ty >> 8) - (((int[]) obj[0])[1] >> 8);

        if (dx >= 0) {
            incX = 1;
        }
        if (dx < 0) {
            incX = -1;
            dx = Math.abs(dx);
        }
        if (dy >= 0) {
            incY = 1;
        }
        if (dy < 0) {
            incY = -1;
            dy = Math.abs(dy);
        }
        int dx2 = dx * 2, dy2 = dy * 2;

        // Bresenham：沿直线统计到玩家之间的阻挡格数量
        if (dx > dy) {
            // Example: dx = 5 and dy = 2 give dx2 = 10, dy2 = 4 and a starting error of -1, so y
            // steps whenever the error has reached zero or more.
            int error = dy2 - dx;
            for (int i = 0; i <= dx; i++) {
                if (error >= 0) {
                    error -= dx2;
                    Py += incY;
                }
                error += dy2;
                Px += incX;

                // Px << 8 rebuilds a fixed-point coordinate with a zero fraction for tileTypeAt.
                int coll = tileTypeAt(Px << 8, Py << 8);
                // This x-major branch counts tile types 4, 10 and 11; the y-major branch below
                // counts only type 4.
                if (coll == 4 || coll == 10 || coll == 11) {
                    obstacles++;
                }
                if (obstacles > arg) {
                    return false;
                }
            }
        } else {
            int error = dx2 - dy;
            for (int i = 0; i <= dy; i++) {
                if (error >= 0) {
                    error -= dy2;
                    Px += incX;
                }
                error += dx2;
                Py += incY;
                if (tileTypeAt(Px << 8, Py << 8) == 4) {
                    obstacles++;
                }
                if (obstacles > arg) {
                    return false;
                }
            }
        }
        return true;
    }

    private static void removeActor(Object[] obj) {
        // Only objects whose obj[2][3] is 6 are taken out. Other objects, and objects not in the
        // list, leave actors unchanged.
        if (((byte[]) obj[2])[3] != 6) {
            return;
        }
        for (int i = 0; i < actorCount; i++) {
            if (actors[i] == obj) {
                actorCount--;
                // Swap-with-last removal: it takes O(1) but changes the order of actors, and the
                // vacated tail slot is nulled.
                actors[i] = actors[actorCount];
                actors[actorCount] = null;
                return;
            }
        }
    }

    private static void updateBehavior(Object[] obj) {
        advanceOrStop(obj);
        switch (((int[]) obj[5])[0]) {
            case 0:
                setAnimation(obj, 0);
                // Pre-decrement: a stored 1 ends the wait on this tick, and 0 or less ends it at
                // once.
                int timer = --((int[]) obj[5])[3];
                if (timer > 0) {
                    return;
                }
                setState(obj, 1);
                ((int[]) obj[5])[4] = ((int[]) obj[5])[2];
                return;
            case 1:
                setAnimation(obj, 1);
                timer = --((int[]) obj[5])[4];
                if (timer > 0) {
                    return;
                }
                setState(obj, 2);
                // Bit 0 of obj[0][6] is cleared for direction 2 (dirDeltaX -1) and set for any
                // other.
                if (((int[]) obj[5])[5] == 2) {
                    ((int[]) obj[0])[6] &= ~1;
                } else {
                    ((int[]) obj[0])[6] |= 1;
                }
                moveHorizontally(obj);
                return;
            case 2:
                moveHorizontally(obj);
                setAnimation(obj, 2);
                if (!areObjectsInBox(obj, playerActor, 9)) {
                    return;
                }
                handleEvent(playerActor, 10, 100);
                return;
            case 3:
                setAnimation(obj, 3);
                if (!isAnimationEnd(obj)) {
                    return;
                }
                ((int[]) obj[5])[5] = ((int[]) obj[5])[5] % 2 == 0 ? 3 : 2;
                setState(obj, 0);
                ((int[]) obj[5])[3] = ((int[]) obj[5])[1];
                return;
            default:
                return;
        }
    }



    private static void drawSprite(Object[] obj, Graphics g) {
        int aniID =
                ((byte[]) obj[2])[0];
        setFrame(spriteSheets[aniID], ((byte[]) obj[2])[4]);
        drawActor2(obj, g);
    }


    private static void moveHorizontally(Object[] obj) {
        int x = ((int[]) obj[0])[0];
        int y = ((int[]) obj[0])[1];
        // An object already inside a solid tile stops, rearms its wait and snaps to a tile edge
        // chosen by bit 0 of its flags.
        if (isSolidAt(x, y)) {
            setState(obj, 0);
            ((int[]) obj[5])[3] = ((int[]) obj[5])[1];
            int flip = ((int[]) obj[0])[6] & 1;
            if (flip != 0) {
                snapToTileEndX(obj);
                // 类型 1 对齐后再后退半格
                if (((byte[]) obj[2])[4] == 1) {
                    ((int[]) obj[0])[0] -= 0x800;
                }
            } else {
                snapToTileStartX(obj);
            }
            return;
        }
        // Probes one whole tile ahead (1 << 12, 16 px, twice the 0x800 half-tile) and, if it is
        // free, moves that full tile in one call. y never changes, and directions 0 and 1 give no
        // x motion.
        x = ((int[]) obj[0])[0] +
                dirDeltaX[((int[]) obj[5])[5]] * (1 << 12);
        if (isSolidAt(x, y)) {
            // A wall ahead starts turn state 3, whose animation end flips the direction in
            // updateBehavior.
            setState(obj, 3);
            int flip = ((int[]) obj[0])[6] & 1;
            if (flip == 0) {
                snapToTileStartX(obj);
                return;
            }
            snapToTileEndX(obj);
            // 类型 1 对齐后再后退半格
            if (((byte[]) obj[2])[4] == 1) {
                ((int[]) obj[0])[0] -= 0x800;
            }
            return;
        }
        ((int[]) obj[0])[0] = x;
    }


    private static void triggerNearby(Object[] obj) {
        advanceOrStop(obj);
        int state = ((int[]) obj[5])[0];
        switch (state) {
            case 1:
                Object[] other;
                setAnimation(obj, 1);
                for (int i = 0; i < group4Count; i++) {
                    other = group4Objects[i];
                    int holdFrames = ((int[]) obj[5])[1];
                    // Every object within obj[5][1] gets event 18 with obj[5][2] and obj[5][3] in
                    // the same tick.
                    if (other == null || !isInBounds(other, holdFrames)) {
                        continue;
                    }
                    int carriedID = ((int[]) obj[5])[2];
                    int carriedFlip = ((int[]) obj[5])[3];
                    onScriptEvent(
                            other,
                            18,
                            carriedID,
                            carriedFlip);
                }
                // Leaving state 1 right after the loop makes the trigger fire once.
                setState(obj, 2);
                return;
            case 2:
                setAnimation(obj, 3);
            default:
                return;
        }
    }

    private static void drawTargetMarker(Object[] obj, Graphics g) {
        drawActor2(obj, g);
        int state = ((int[]) obj[5])[0];
        if (state != 0) {
            return;
        }
        // Screen position is (world + camera - anchor) >> 8 plus the view offset. The marker sits
        // 8 px to the facing side and 14 px above it.
        int viewX = (((((int[]) obj[0])[0] + ((int[]) camera[0])[0] - ((int[]) obj[0])[4]) >> 8) + offsetX3);
        int viewY = (((((int[]) obj[0])[1] + ((int[]) camera[0])[1] - ((int[]) obj[0])[5]) >> 8) + offsetY3);
        int facingLeft = ((int[]) obj[0])[6] & 1;
        int facingOffsetX = facingLeft != 0 ? 8 : -8;

        drawMarker(g, (viewX + facingOffsetX), (viewY - 11 - 3), 0xff0000, false);
    }

    private static void updateWalking(Object[] obj) {
        advanceOrStop(obj);
        int stateID = ((int[]) obj[5])[0];
        switch (stateID) {
            case 0:
                // Steps 0x600 (6 px) per tick along obj[5][1], probing the destination first so
                // the object never enters a solid tile.
                int targetX = ((int[]) obj[0])[0] +
                        0x600 *
                                dirDeltaX[((int[]) obj[5])[1]];
                int targetY = ((int[]) obj[0])[1] +
                        0x600 *
                                dirDeltaY[((int[]) obj[5])[1]];
                if (isSolidAt(targetX, targetY)) {
                    setState(obj, 1);
                    return;
                }
                // Touching the player sends event 10 with 100 and stops the object, so the hit
                // lands once.
                if (areObjectsInBox(obj, playerActor, 9)) {
                    handleEvent(playerActor, 10, 100);
                    setState(obj, 1);
                    return;
                }
                ((int[]) obj[0])[0] = targetX;
                ((int[]) obj[0])[1] = targetY;
                return;
            case 1:
                setAnimation(obj, 1);
                if (isAnimationEnd(obj)) {
                    ((byte[]) obj[2])[3] = 0;
                }
            default:
                return;
        }
    }

    private static void drawActorSprite2(Object[] obj, Graphics g) {
        byte[] actorData = ((byte[]) obj[2]);
        int spriteID = actorData[0];

        int state = ((int[]) obj[5])[0];
        if (state == 0) {
            drawActorBase(obj, g, 0);
        }

        int viewX = (((((int[]) obj[0])[0] + ((int[]) camera[0])[0] - ((int[]) obj[0])[4]) >> 8) + offsetX3);
        int viewY = (((((int[]) obj[0])[1] + ((int[]) camera[0])[1] - ((int[]) obj[0])[5]) >> 8) + offsetY3);
        // The frame cycles three steps with animTick, and bit 0x10000 is cleared from the flags
        // passed on.
        drawSpriteFrame(spriteFrames[spriteID], g, ((short[]) obj[3])[0], animTick % 3, viewX, viewY - 16, ((int[]) obj[0])[6] & ~0x10000);
    }

    private static void updateAttack(Object[] obj) {
        advanceOrStop(obj);
        int state = ((int[]) obj[5])[0];
        // State 4 is final; only advanceOrStop still runs for it.
        if (state == 4) {
            return;
        }
        int range;
        switch (state) {
            case 0:
                setAnimation(obj, 0);
                if (!areObjectsInBox(obj, playerActor, 9)) {
                    return;
                }
                setState(obj, 1);
                return;
            case 1:
                setAnimation(obj, 1);
                int delay = ((int[]) obj[5])[4];
                range = ((int[]) obj[5])[1];
                // Counts obj[5][4] up to obj[5][1]. A nonzero obj[5][3] then returns to state 0
                // instead of firing.
                if (delay >= range) {
                    if (((int[]) obj[5])[3] != 0) {
                        setState(obj, 0);
                        return;
                    }
                    ((byte[]) obj[2])[2] = 6;
                    setState(obj, 2);
                    int itemID = 15;
                    if (areObjectsInBox(obj, playerActor, 9)) {
                        int itemTable = 100;
                        // 玩家命中
                        handleEvent(playerActor,
                                itemID,
                                itemTable);
                        return;
                    }
                    return;
                }
                ((int[]) obj[5])[4]++;
                return;
            case 2:
                int destX;
                int destY;
                setAnimation(obj, 2);
                // 3584 is 14 px per tick along obj[5][2].
                destX = ((int[]) obj[0])[0] +
                        3584 *
                                dirDeltaX[((int[]) obj[5])[2]];
                destY = ((int[]) obj[0])[1] +
                        3584 *
                                dirDeltaY[((int[]) obj[5])[2]];
                if (isSolidAt(destX, destY)) {
                    // 前方是实心格
                    setState(obj, 3);
                    snapToTileCenter(obj);
                    return;
                }
                if (areObjectsInBox(obj, playerActor, 9)) {
                    // 玩家命中
                    if (direction != 60) {
                        handleEvent(playerActor,
                                15,
                                100);
                    }
                }
                ((int[]) obj[0])[0] = destX;
                ((int[]) obj[0])[1] = destY;
                return;
            case 3:
                int animID;
                int delta = ((int[]) obj[5])[2];
                range = 4;
                // Direction 2 uses end animation 3; every other direction uses 4.
                if (delta == 2) {
                    animID = 3;
                } else {
                    animID = range;
                }
                setAnimation(obj, animID);
                if (!isAnimationEnd(obj)) {
                    return;
                }
                ((byte[]) obj[2])[2] = 2;
                setState(obj, 4);
            default:
                return;
        }
    }

    private static void drawBody(Object[] obj, Graphics g) {
        drawActor2(obj, g);
    }


    private static void updateSight(Object[] obj) {
        int boundsX = ((int[]) playerActor[0])[0];
        int boundsY = ((int[]) playerActor[0])[1];
        // Recomputed every tick; drawNameTag reads obj[5][1] to decide whether to draw.
        if (containsPoint(boundsX, boundsY, getBounds(obj))) {
            // 玩家进入
            ((int[]) obj[5])[1] = 1;
        } else {
            ((int[]) obj[5])[1] = 0;
        }
    }

    private static void drawNameTag(Object[] obj) {
        int mode = ((int[]) obj[5])[1];
        if (mode != 1) {
            return;
        }
        if (lastKey2 == 110) {
            return;
        }
        if (!hasSave) {
            return;
        }
        int viewX = (((((int[]) obj[0])[0] + ((int[]) camera[0])[0] - ((int[]) obj[0])[4]) >> 8) + offsetX3);
        int viewY = (((((int[]) obj[0])[1] + ((int[]) camera[0])[1] - ((int[]) obj[0])[5]) >> 8) + offsetY3);
        int animID = 18;
        int[] bounds = getBounds(obj);
        // Bounds are fixed-point, so >> 8 gives the width in pixels. The tag is centred on that
        // width, raised 32 px, and cycles four frames.
        int width = ((bounds[2] - bounds[0]) >> 8);
        int X = viewX + width / 2;
        int Y = viewY;
        Y -= 32;
        drawSpriteCentered(spriteSheets[6], animID, animTick % 4, X, Y, 0);
    }

    private static void drawAnimated(Object[] obj, Graphics g) {
        if (((int[]) obj[5])[0] == 0) {
            setCursorX(spriteFrames[((byte[]) obj[2])[0]], 0);
        } else {
            setCursorX(spriteFrames[((byte[]) obj[2])[0]], 1);
        }
        drawAtCamera(obj, g);
    }

    private static void updateParticle(Object[] obj) {
        int directionMask = direction;
        ((int[]) obj[5])[2] += ((int[]) obj[5])[0];
        ((int[]) obj[5])[3] += ((int[]) obj[5])[1];
        ((int[]) obj[5])[1] += 0x100;
        // 注：逻辑上 0x40 是 int(0.25f * 256)
        switch (directionMask) {
            // Directions 1 and 2 only slow a positive x speed, and every other direction only
            // slows a negative one, by 0.25 px per tick.
            case 1:
            case 2:
                if (((int[]) obj[5])[0] > 0) {
                    ((int[]) obj[5])[0] += -64;
                }
                break;
            case 0:
            default:
                // 向左边移动
                if (((int[]) obj[5])[0] < 0) {
                    ((int[]) obj[5])[0] += 0x40;
                }
                break;
        }
        // The particle ends once it drops below the player's y.
        if (((int[]) obj[5])[3] > ((int[]) playerActor[0])[1]) {
            ((byte[]) obj[2])[3] = 0;
        }
    }

    private static void drawDot(Object[] obj, Graphics g) {
        int posX = (((((int[]) obj[5])[2] + ((int[]) camera[0])[0]) >> 8) + offsetX3);
        int posY = (((((int[]) obj[5])[3] + ((int[]) camera[0])[1]) >> 8) + offsetY3);
        g.setColor(0xffd200);
        // Directions 0 and 1 are vertical, so the dot is drawn 1 by 2; the horizontal ones are
        // drawn 2 by 1.
        if (direction < 2) {
            g.fillRect(posX, posY, 1, 2);
        } else {
            g.fillRect(posX, posY, 2, 1);
        }
    }

    private static void updateWander(Object[] obj) {
        // Tile type 5 ends the object before any animation or movement.
        int mappingIndex = tileTypeAt(((int[]) obj[0])[0], ((int[]) obj[0])[1]);
        if (mappingIndex == 5) {
            ((byte[]) obj[2])[3] = 0;
            return;
        }
        advanceOrStop(obj);
        // One roll per tick serves every branch. In the stopped state, under 80 tries to walk; in
        // chase, under 20 stops and 20 to 59 picks a new direction.
        int randBase = randomInt(100);
        int state = ((int[]) obj[5])[0];
        switch (state) {
            case STATE_STOPPED:
                int baseAnim = 0;
                setAnimation(obj, (baseAnim + ((int[]) obj[5])[1]));
                if (!isAnimationEnd(obj)) {
                    break;
                }
                if (randBase >= 80) {
                    break;
                }
                int cr = ((int[]) obj[5])[1];
                int necessaryDistance = ((int[]) obj[5])[2];

                if (canMoveInDirection(obj, cr, necessaryDistance)) {
                    // 切换到行走状态
                    int walkState = 1;
                    setState(obj, walkState);
                    return;
                }
                ((int[]) obj[5])[1] = randomInt(4);
                break;
            case STATE_CHASE:
                baseAnim = 4;
                setAnimation(obj, (baseAnim + ((int[]) obj[5])[1]));
                if (!isAnimationEnd(obj)) {
                    break;
                }
                if (randBase < 20) {
                    setState(obj, 0);
                } else if (randBase < 60) {
                    ((int[]) obj[5])[1] = randomInt(4);
                }
                // This check also runs after the roll has stopped the object, so setState(obj, 0)
                // can be called twice.
                if (canMoveInDirection(obj, ((int[]) obj[5])[1], ((int[]) obj[5])[2])) {
                    break;
                }
                setState(obj, 0);
                break;
            case STATE_LIVE:
                int fallBoundY = ((int[]) obj[5])[3];
                int allowedFall = 8192;
                baseAnim = 5;
                setAnimation(obj, baseAnim);
                // The object falls until it is 8192 (32 px) below the y in obj[5][3].
                int dy = ((int[]) obj[0])[1] - fallBoundY;
                if (dy <= allowedFall) {
                    break;
                }
                setState(obj, 0);
                break;
            case 3:
                int deadAnim = 8;
                setAnimation(obj, deadAnim);
                if (!isAnimationEnd(obj)) {
                    break;
                }
                ((byte[]) obj[2])[3] = 0;
                break;
            default:
                break;
        }
    }

    private static void drawClipped(Object[] obj, Graphics g) {
        int actorState = ((int[]) obj[5])[0];
        if (actorState == STATE_LIVE) {
            int drawY = ((int[]) obj[5])[3];

            int camY = ((int[]) camera[0])[1];

            int screenScreenY = (int) (((drawY + camY) >> 8)) + offsetY3;

            int oldClipX = g.getClipX();
            int oldClipY = g.getClipY();
            int oldClipWidth =
                    g.getClipWidth();
            int oldClipHeight =
                    g.getClipHeight();

            // The clip top is the larger of the line at obj[5][3] and the view top, so only what
            // lies below that line shows. When the line is at or past the view bottom, nothing is
            // drawn.
            int originY = offsetY3;
            int clipY = screenScreenY;
            clipY = clipY < originY ? originY : clipY;

            if (clipY < originY + viewHeight) {
                // Keeps the old clip x and width but replaces the vertical range instead of
                // intersecting it.
                g.setClip(
                        oldClipX,
                        clipY,
                        oldClipWidth,
                        (originY + viewHeight - clipY));
                drawActor2(obj, g);

                // 恢复裁剪区域
                g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
            }
        } else {
            drawActorBase(obj, g, (int) 0);
            drawActor(obj, g, false);
        }
    }

    private static void updateDying(Object[] obj) {
        // lastKey2 110 ends this object at once, whatever its state.
        boolean isFinished = lastKey2 == 110;
        if (isFinished) {
            ((byte[]) obj[2])[3] = 0;
            return;
        }
        int state = ((int[]) obj[5])[0];
        switch (state) {
            case 0: // 追向玩家
                moveTowardTarget(obj);
                ((int[]) obj[5])[2]++;
                // obj[5][2] counts ticks. Contact only counts after 10 of them, and the object
                // expires at 100.
                int distance = ((int[]) obj[5])[2];
                int collisionRadius = 10;
                if (areObjectsInBox(obj, playerActor, collisionRadius) && distance > 10) {
                    int disappearSoundState = 1;
                    setAnimation(obj, 0);
                    setState(obj, disappearSoundState);
                    int disappearSound = 3;
                    playSound(disappearSound);
                    return;
                }
                if (((int[]) obj[5])[2] < 100) {
                    return;
                }
                ((byte[]) obj[2])[3] = 0;
                break;
            case 1: // 播放动画直到结束
                if (isAnimationEnd(obj)) {
                    ((byte[]) obj[2])[3] = 0;
                    return;
                }
                advanceOrStop(obj);
                // Damage is checked only while obj[3][1] is 6, after advanceOrStop has advanced
                // the animation.
                if (((short[]) obj[3])[1] != 6) {
                    return;
                }
                int hitWidth = 10;
                if (areObjectsInBox(obj, playerActor, hitWidth)) {
                    handleEvent(playerActor, 10, 100);
                }
            default:
                return;
        }
    }

    private static void drawIcon(Object[] obj, Graphics g) {
        // No anchor is subtracted here. State 0 draws frame 5 plus obj[5][1]; state 1 draws frame
        // 12 plus the actor.
        int viewX = (((((int[]) obj[0])[0] + ((int[]) camera[0])[0]) >> 8) + offsetX3);
        int viewY = (((((int[]) obj[0])[1] + ((int[]) camera[0])[1]) >> 8) + offsetY3);
        int animID = 5;
        int state = ((int[]) obj[5])[0];
        if (state == 0) {
            int idx = ((int[]) obj[5])[1];
            drawSpriteAt(spriteSheets[5], g, animID + idx, viewX, viewY, 0);
        } else if (state == 1) {
            drawSpriteAt(spriteSheets[5], g, (animID + 7), viewX, viewY, 0);
            drawActor2(obj, g);
        }
    }

    private static void moveTowardTarget(Object[] obj) {
        long distSq = 0;
        int dx = 0, dy = 0;
        dx = ((int[]) playerActor[0])[0] - ((int[]) obj[0])[0];
        dy = ((int[]) playerActor[0])[1] - ((int[]) obj[0])[1];
        int speed = 5;
        // Positions carry 8 fraction bits, so squares carry 16. The long keeps the sum from
        // overflowing an int once an axis offset passes about 181 px (46341 / 256), and >> 16
        // leaves whole square pixels.
        distSq = ((long) dx * dx + (long) dy * dy);
        int dist = (int) sqrtFixed(distSq >> 16);
        // dist is in pixels while dx and dy keep their fraction bits, so dividing by dist / speed
        // gives a step of about speed pixels. Example: dx = 100 px = 25600 and dy = 0; if dist
        // comes out as 100, the divisor is 20 and the step is 1280, i.e. 5 px. dist >= speed keeps
        // the divisor at least 1; nearer than that, the object lands on the player's position.
        if (dist >= speed) {
            ((int[]) obj[0])[0] += dx / (dist / speed);
            ((int[]) obj[0])[1] += dy / (dist / speed);
        } else {
            ((int[]) obj[0])[0] += dx;
            ((int[]) obj[0])[1] += dy;
        }
        int dir = 0;
        dir = getDirectionBetween(obj, playerActor);
        ((int[]) obj[5])[1] = dir;
    }

    private static void updateChase(Object[] obj) {
        int posx3;
        int posy3;
        int sx2;
        int sy2;
        int dist2;
        // obj[5][4] is a tick countdown, set to 30 after each alert sound so the sound cannot
        // repeat sooner.
        if (((int[]) obj[5])[4] > 0) {
            int delayIndex = 4;
            ((int[]) obj[5])[delayIndex]--;
        }
        int hitWidth = 16;
        // Contact within 16 changes the scene to 50 only while gameState is not 50 and the game is
        // not paused. The sound stop and the early return repeat on every contact tick.
        if (isWithinBox(((int[]) obj[0])[0], ((int[]) obj[0])[1], ((int[]) playerActor[0])[0], ((int[]) playerActor[0])[1], hitWidth)) {
            // 与玩家重叠
            if (gameState != 50 && !paused) {
                int gameOverState = 50;
                changeScene(playerActor, gameOverState);
            }
            stopSound();
            return;
        }
        // The walk state changes direction only on one tick in ten.
        boolean updatePattern = animTick % 10 == 0;

        int state = ((int[]) obj[5])[0];
        switch (state) {
            case 0:
                if (areObjectsInBox(obj, playerActor, 112)) {
                    int voiceCooldown = 4;
                    // 切换状态2
                    int detectedState = 2;
                    setState(obj, detectedState);
                    if (((int[]) obj[5])[voiceCooldown] != 0) {
                        return;
                    }
                    ((int[]) obj[5])[voiceCooldown] = 30;
                    int voiceIndex = 4;
                    playSound(voiceIndex);
                    return;
                }
                // 随机决定是否开始改变逻辑
                if (randomInt(2) != 0) {
                    return;
                }
                int dx = 0, dy = 0;
                int dir = randomInt(4);
                ((int[]) obj[5])[1] = dir;
                dx = ((int[]) obj[5])[3];
                dy = ((int[]) obj[5])[3];
                boolean movable = tryMove(obj, dx, dy);
                if (movable) {
                    // 切换为状态1 行走
                    int walkingState = 1;
                    setState(obj, walkingState);
                }
                break;
            case 1:
                if (areObjectsInBox(obj, playerActor, 112)) {
                    // 切换状态2
                    int detectedState = 2;
                    setState(obj, detectedState);
                    if (((int[]) obj[5])[4] != 0) {
                        return;
                    }
                    ((int[]) obj[5])[4] = 30;
                    int alertIndex = 4;
                    playSound(alertIndex);
                    return;
                }
                sx2 = ((int[]) obj[0])[0];
                sy2 = ((int[]) obj[0])[1];
                // These probe coordinates use the direction from before the random pick below.
                posx3 = sx2 + ((int[]) obj[5])[3] * dirDeltaX[((int[]) obj[5])[1]];
                posy3 = sy2 + ((int[]) obj[5])[3] * dirDeltaY[((int[]) obj[5])[1]];
                if (!updatePattern) {
                }else if (randomInt(10) == 0) {
                    int idleState = 0;
                    setState(obj, idleState);
                } else {
                    int randomDirection = randomInt(4);
                    ((int[]) obj[5])[1] = randomDirection;
                    boolean pathFree = isWalkable(obj, posx3, posy3, ((int[]) obj[5])[2]);
                    if (!pathFree) {
                        int idleState = 0;
                        setState(obj, idleState);
                        return;
                    }
                }
                movable = tryMove(obj, ((int[]) obj[5])[3], ((int[]) obj[5])[3]);
                if (!movable) {
                    // 切换到待机状态
                    int idleState = 0;
                    setState(obj, idleState);
                }
                break;
            case 2:
                posx3 = ((((int[]) obj[0])[0] - ((int[]) playerActor[0])[0]) >> 8);
                posy3 = ((((int[]) obj[0])[1] - ((int[]) playerActor[0])[1]) >> 8);
                dist2 = (posx3) * (posx3) + posy3 * posy3;
                // Keeps the divisions below defined when both objects sit on the same pixel.
                dist2 = dist2 == 0 ? 1 : dist2;
                // Splits the speed in obj[5][3] by each axis's share of the squared distance, so
                // the two parts add up to about the speed. Example: an offset of (30, 40) px with
                // speed 10 gives dist2 2500, sx2 = 9000 / 2500 = 3 and sy2 = 16000 / 2500 = 6.
                sx2 = posx3 * ((int[]) obj[5])[3] * (posx3) / dist2;
                sy2 = posy3 * ((int[]) obj[5])[3] * (posy3) / dist2;
                // posx3 and posy3 are this object minus the player, so a positive offset is
                // negated to step toward the player.
                sx2 = posx3 > 0 ? -sx2 : sx2;
                sy2 = posy3 > 0 ? -sy2 : sy2;
                // A blocked chase step falls back to walking.
                if (!tryMove(obj, sx2, sy2)) {
                    int walkingState = 1;
                    setState(obj, walkingState);
                    return;
                }
            default:
                return;
        }
    }
}
