import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {

    public static int level;
    public static int selectedIndex = -1;
    public static int pauseTimer = 0;
    public static int lives4;
    public static int score;
    public static int health;
    public static Object[][] spriteFrames;
    public static Object[] camera;
    public static Object[] sceneObjects;
    public static Object[] playerActor;
    public static int[] keyCodes2 = new int[32];
    public static int[] keyTimers = new int[32];
    public static int gameState;
    public static int ammo2;
    public static int direction;
    public static int attackTimer;
    public static int alertTimer;
    public static int scrollX2;
    public static int cursorX;
    public static int cursorY;
    public static int menuIndex;
    public static int frameCount;
    public static boolean isPaused2;
    public static boolean isMoving;
    public static int aimOffset;
    public static final int[] dirDeltaX;
    public static final int[] dirDeltaY;

    static {
        // Indexed by direction: 0 up, 1 down, 2 left, 3 right. dir ^ 1 gives the opposite
        // direction, and dir <= 1 means the vertical axis.
        dirDeltaX = new int[]{0, 0, -1, 1};
        dirDeltaY = new int[]{-1, 1, 0, 0};
    }

    public static short bestScore;
    public static final int MAX_ITEMS;
    public static GameCanvas instance;
    public static int animTick;
    public static byte collisionFlag;
    public static int activeItemCount;
    public static long randomSeed;
    public static int activeTab;
    public static short[][][] mapLayers;
    public static Object[] activeObjects;
    public static int offsetX3;
    public static int offsetY3;
    public static int viewWidth;
    public static int viewHeight;
    public static Object[][] actors;
    public static int actorCount;

    private static void updateEntity3(Object[] object) {
        // 15 is the state after a death animation, and such actors are no longer updated.
        if (((int[]) object[5])[0] == 15) {
            return;
        }
        // An actor on tile type 5 is passed to updateState with 100, unless it is already dying
        // (13, 14).
        if (tileTypeAt(((int[]) object[0])[0], (((int[]) object[0])[1])) == 5 && ((int[]) object[5])[0] != 13 && ((int[]) object[5])[0] != 14) {
            updateState(object, 100);
            return;
        }
        // This is sampled before nextFrame and moveEntity run, so the cases below see whether the
        // animation had ended at the start of this update.
        boolean bl = isAnimationEnd(object);
        nextFrame(object);
        moveEntity(object);
        // When [14] is 1, living actors still animate and move but skip player contact and the
        // state logic.
        if (((int[]) object[5])[14] == 1 && ((int[]) object[5])[0] < 13) {
            return;
        }
        // States 10, 4 and 7 ignore contact with the player. The push-back restores the player's
        // previous position only if that position was outside the box, so a player already
        // overlapping is not pinned.
        if (((int[]) object[5])[0] != 10 && ((int[]) object[5])[0] != 4 && ((int[]) object[5])[0] != 7 && areObjectsInBox(object, playerActor, 16)) {

            if (gameState == 71 && ((short[]) playerActor[3])[1] == 2) {
                updateState(object, 19);
            } else if ((gameState < 110 || gameState > 118)
                    && !isWithinBox(((int[]) playerActor[0])[2], ((int[]) playerActor[0])[3], ((int[]) object[0])[0], ((int[]) object[0])[1], 16)) {
                // push the player back to the previous position
                ((int[]) playerActor[0])[0] = ((int[]) playerActor[0])[2];
                ((int[]) playerActor[0])[1] = ((int[]) playerActor[0])[3];
            }
        }
        switch (((int[]) object[5])[0]) {
            case 0: {
                setAnimation(object, 0 + ((int[]) object[5])[2]);
                // Idle actors look for the player only when their animation ends.
                if (bl && canEngageTarget(object)) {
                    aimAtTarget(object);
                }
                break;
            }
            case 2: {
                setAnimation(object, 4 + ((int[]) object[5])[2]);
                if (bl) {
                    ((int[]) object[5])[10] = 0;
                    ((int[]) object[5])[13] = 20;
                    setState(object, 3);
                }
                break;
            }
            case 3: {
                setAnimation(object, 8 + ((int[]) object[5])[2]);
                int[] arrn = (int[]) object[5];
                arrn[10] = arrn[10] + 1;
                // The actor waits [13] + 1 ticks (21 with the usual 20) before aiming, and holds
                // while gameState is 60.
                if (((int[]) object[5])[10] > ((int[]) object[5])[13] && gameState != 60) {
                    aimAtTarget(object);
                    ((int[]) object[5])[10] = 0;
                    setState(object, 4);
                    if (hasFlag(object, 1)) {
                        playSound(13);
                    }
                }
                break;
            }
            case 4: {
                setAnimation(object, 12 + ((int[]) object[5])[2]);
                int[] arrn3 = (int[]) object[5];
                arrn3[10] = arrn3[10] + 1;

                if (tryHitTarget(object) && ((int[]) object[5])[12] == 0) {
                    int[] arrn4 = (int[]) object[5];
                    arrn4[12] = arrn4[12] + 1;
                }
                // [12] counts up after a hit. The first hit sets it to 1 and it then rises every
                // tick, also in moveEntity while the facing differs from getDirectionBetween. Once
                // it passes 5, the actor dashes.
                if (((int[]) object[5])[12] > 5) {
                    ((int[]) object[5])[12] = 0;
                    if (((int[]) object[5])[10] > 16) {
                        ((int[]) object[5])[10] = 0x800;
                    } else {
                        ((int[]) object[5])[10] = (((int[]) object[5])[10] << 8) / 2;
                    }
                    setState(object, 5);
                    break;
                }
                if (((int[]) object[5])[12] <= 0) break;
                int[] arrn = (int[]) object[5];
                arrn[12] = arrn[12] + 1;
                break;
            }
            case 5: {
                setAnimation(object, 16 + ((int[]) object[5])[2]);
                tryHitTarget(object);
                int[] arrn5 = (int[]) object[5];
                // Speed drops by 153 each tick, so the top speed of 2048 reaches zero after 14
                // ticks. A wall hit in moveEntity zeroes it, which ends the dash on the next
                // update.
                arrn5[10] = arrn5[10] - 153;
                if (((int[]) object[5])[10] <= 0) {
                    ((int[]) object[5])[10] = 0;
                    setState(object, 6);
                }
                break;
            }
            case 6: {
                setAnimation(object, 20 + ((int[]) object[5])[2]);
                if (bl) {
                    engageTarget(object);
                }
                break;
            }
            case 7: {
                if (!isMoving) {
                    setState(object, 0);
                    break;
                }
                // The carried actor sits 0x1B00 (27 px) from sceneObjects in the current
                // direction.
                if (sceneObjects == null) break;
                ((int[]) object[0])[0] = ((int[]) sceneObjects[0])[0] + dirDeltaX[direction] * 0x1B00;
                ((int[]) object[0])[1] = ((int[]) sceneObjects[0])[1] + dirDeltaY[direction] * 0x1B00;
                // aimOffset drops by one every fourth animTick while the actor is carried.
                if (animTick % 4 == 0) {
                    aimOffset--;
                }
                activeObjects = playerActor;
                break;
            }
            case 8:
            case 9: {
                setAnimation(object, 12 + ((int[]) object[5])[2]);
                if (findNpcAt(((int[]) object[0])[0], ((int[]) object[0])[1]) != null) {
                    removeActor(object);
                    ((byte[]) object[2])[3] = 0;
                    break;
                }
                boolean bl2 = true;
                switch (((int[]) object[5])[2]) {
                    case 0: {
                        // Entry ends once the actor is more than 16 px (0x1000) past the edge in
                        // [8] along its facing, and only on a walkable spot.
                        bl2 = ((int[]) object[5])[8] - ((int[]) object[0])[1] > 0x1000;
                        break;
                    }
                    case 1: {
                        bl2 = ((int[]) object[0])[1] - ((int[]) object[5])[8] > 0x1000;
                        break;
                    }
                    case 2: {
                        bl2 = ((int[]) object[5])[8] - ((int[]) object[0])[0] > 0x1000;
                        break;
                    }
                    case 3: {
                        bl2 = ((int[]) object[0])[0] - ((int[]) object[5])[8] > 0x1000;
                    }
                }
                if (!bl2 || !isWalkable(object, (((int[]) object[0])[0]), (((int[]) object[0])[1]), -1)) break;
                if (((int[]) object[5])[0] == 8) {
                    ((int[]) object[5])[10] = 0;
                    ((int[]) object[5])[13] = 20;
                    setState(object, 3);
                    break;
                }
                setState(object, 10);
                break;
            }
            case 10: {
                setAnimation(object, (12 + ((int[]) object[5])[2]));
                tryHitTarget(object);
                int n4 = ((int[]) object[0])[0] + dirDeltaX[((int[]) object[5])[2]] * 0x1000;
                int n5 = ((int[]) object[0])[1] + dirDeltaY[((int[]) object[5])[2]] * 0x1000;
                int n6 = tileTypeAt(n4, n5);
                if (n6 == 5) {
                    ((int[]) object[5])[2] ^= 1;
                    break;
                }
                // Tiles 0, 6, 13, 7 and 11 let the actor keep crossing. Tile 5 turns it round (dir
                // ^ 1). Any other tile starts the exit through an edge stored in [8].
                if (n6 == 0 || n6 == 6 || n6 == 13 || n6 == 7 || n6 == 11) break;
                setState(object, 11);
                // The edge is set relative to the point probed 16 px ahead. State 11 removes the
                // actor once it is more than 16 px past that edge.
                switch (((int[]) object[5])[2]) {
                    case 0: {
                        ((int[]) object[5])[8] = n5 - 4096;
                        break;
                    }
                    case 1: {
                        ((int[]) object[5])[8] = n5 + 1024;
                        break;
                    }
                    case 2: {
                        ((int[]) object[5])[8] = n4 - 2048;
                        break;
                    }
                    case 3: {
                        ((int[]) object[5])[8] = n4 + 2048;
                    }
                }
                break;
            }
            case 11: {
                setAnimation(object, (12 + ((int[]) object[5])[2]));
                boolean bl3 = false;
                switch (((int[]) object[5])[2]) {
                    case 0: {
                        bl3 = ((int[]) object[5])[8] - ((int[]) object[0])[1] > 4096;
                        break;
                    }
                    case 1: {
                        bl3 = ((int[]) object[0])[1] - ((int[]) object[5])[8] > 4096;
                        break;
                    }
                    case 2: {
                        bl3 = ((int[]) object[5])[8] - ((int[]) object[0])[0] > 4096;
                        break;
                    }
                    case 3: {
                        bl3 = ((int[]) object[0])[0] - ((int[]) object[5])[8] > 4096;
                    }
                }
                if (!bl3) break;
                removeActor(object);
                ((byte[]) object[2])[3] = 0;
                break;
            }
            case 13:
            case 14:
            {
                ((byte[]) object[2])[2] = 5;
                setAnimation(object, 24);
                ((int[]) object[5])[2] = 0;
                if (isAnimationEnd(object)) {
                    releaseCursorTarget(object);
                    if (((int[]) object[5])[0] == 14) {
                        removeActor(object);
                        ((byte[]) object[2])[3] = 0;
                    }
                    setState(object, 15);
                }
            }
        }
    }

    private static void applyDamage(Object[] object, int flags) {
        // Dead actors ignore further damage, so the death state is entered only once.
        if (((int[]) object[5])[1] <= 0) {
            return;
        }
        int[] arrn = (int[]) object[5];
        arrn[1] = arrn[1] - flags;
        if (((int[]) object[5])[1] <= 0) {
            if (flags == 1002 && ((int[]) object[5])[0] == 7) {
                isMoving = false;
            }
            // 1002 selects state 14, which also removes the actor when its death animation ends;
            // any other amount gives state 13. A state-7 actor killed by 1002 also clears
            // isMoving.
            setState(object, (flags == 1002 ? 14 : 13));
            return;
        }
        ((int[]) object[5])[9] = 4;
        // On tab 1, an actor that survives a hit turns on the player and winds up, unless [14] is
        // set.
        if (activeTab == 1 && ((int[]) object[5])[14] == 0) {
            aimAtTarget(object);
            ((int[]) object[5])[10] = 0;
            ((int[]) object[5])[13] = 20;
            setState(object, 3);
        }
    }

    private static void moveEntity(Object[] object) {
        // Tile 13 ends movement for this tick. 1002 is the amount applyDamage checks to choose
        // state 14.
        if (tileTypeAt(((int[]) object[0])[0], ((int[]) object[0])[1]) == 13) {
            handleHazardTile(object);
            updateState(object, 1002);
            return;
        }
        if (((int[]) object[5])[0] == 4) {
            int nextX = ((int[]) object[0])[0] + ((int[]) object[5])[5];
            int nextY = ((int[]) object[0])[1] + ((int[]) object[5])[6];
            if (checkTarget(object, 1) && ((int[]) object[5])[2] != getDirectionBetween(object, playerActor)) {
                ((int[]) object[5])[12]++;
            }
            if (isWalkable(object, nextX, nextY, ((int[]) object[5])[7])) {
                ((int[]) object[0])[0] = nextX;
                ((int[]) object[0])[1] = nextY;
                ((int[]) object[5])[11] = 0;
            } else if (isWalkable(object, nextX, ((int[]) object[0])[1], ((int[]) object[5])[7])) {
                // blocked vertically: slide horizontally
                if (((int[]) object[5])[11] < 0) {
                    ((int[]) object[5])[11] = 0;
                    ((int[]) object[5])[10] = 0;
                    ((int[]) object[5])[13] = 20;
                    setState(object, 3);
                    return;
                }
                ((int[]) object[5])[11] = 1;
                ((int[]) object[0])[0] = nextX;
                ((int[]) object[5])[6] = 0;
                if (((int[]) object[5])[5] < 0) {
                    ((int[]) object[5])[2] = 2;
                    ((int[]) object[5])[5] = -2048;
                } else {
                    ((int[]) object[5])[2] = 3;
                    ((int[]) object[5])[5] = 2048;
                }
            } else if (!isWalkable(object, ((int[]) object[0])[0], nextY, ((int[]) object[5])[7])) {
                // blocked both ways: pick the first free direction
                for (int dir = 0; dir < 4; dir++) {
                    if (canMoveInDirection(object, dir, ((int[]) object[5])[7])) {
                        ((int[]) object[5])[2] = dir;
                        ((int[]) object[5])[5] = 2048 * dirDeltaX[dir];
                        ((int[]) object[5])[6] = 2048 * dirDeltaY[dir];
                        ((int[]) object[5])[10] = 0;
                        break;
                    }
                }
                ((int[]) object[5])[11] = 0;
            } else {
                // blocked horizontally: slide vertically
                if (((int[]) object[5])[11] > 0) {
                    ((int[]) object[5])[11] = 0;
                    ((int[]) object[5])[10] = 0;
                    ((int[]) object[5])[13] = 20;
                    setState(object, 3);
                    return;
                }
                ((int[]) object[5])[11] = -1;
                ((int[]) object[0])[1] = nextY;
                ((int[]) object[5])[5] = 0;
                if (((int[]) object[5])[6] < 0) {
                    ((int[]) object[5])[2] = 0;
                    ((int[]) object[5])[6] = -2048;
                } else {
                    ((int[]) object[5])[2] = 1;
                    ((int[]) object[5])[6] = 2048;
                }
            }
        } else if (((int[]) object[5])[0] == 5) {
            int stepX = dirDeltaX[((int[]) object[5])[2]] * ((int[]) object[5])[10];
            int stepY = dirDeltaY[((int[]) object[5])[2]] * ((int[]) object[5])[10];
            int nextX = ((int[]) object[0])[0] + stepX;
            int nextY = ((int[]) object[0])[1] + stepY;
            // A blocked dash keeps its position and drops its speed to zero.
            if (isWalkable(object, nextX, nextY, ((int[]) object[5])[7])) {
                ((int[]) object[0])[0] = nextX;
                ((int[]) object[0])[1] = nextY;
            } else {
                ((int[]) object[5])[10] = 0;
            }
        } else {
            // States 8 to 11 move 8 px per tick; other states do not move here.
            if (((int[]) object[5])[0] < 8 || ((int[]) object[5])[0] > 11) {
                return;
            }
            ((int[]) object[0])[0] += 8 * dirDeltaX[((int[]) object[5])[2]] << 8;
            ((int[]) object[0])[1] += 8 * dirDeltaY[((int[]) object[5])[2]] << 8;
        }
    }

    private static boolean tryHitTarget(Object[] object) {
        int[] hitBox = new int[4];
        hitBox[0] = ((int[]) object[0])[0] - 2048;
        hitBox[1] = ((int[]) object[0])[1] - 2048;
        hitBox[2] = hitBox[0] + 4096;
        hitBox[3] = hitBox[1] + 4096;
        // stretch the box along the facing axis
        if (((int[]) object[5])[2] <= 1) {
            hitBox[1] -= 2048;
            hitBox[3] += 2048;
        } else {
            hitBox[0] -= 2048;
            hitBox[2] += 2048;
        }
        // The player cannot be hit while gameState is 60 or 19.
        if (isPointInRect(((int[]) playerActor[0])[0], ((int[]) playerActor[0])[1], hitBox) && gameState != 60 && gameState != 19) {
            applyHit(playerActor, 15, 40);
            return true;
        }
        return false;
    }

    private static boolean canEngageTarget(Object[] object) {
        if (!isInRange(object, playerActor, 112)) {
            return false;
        }
        if (gameState == 60) {}
        ((int[]) object[5])[13] = 20;
        int tile = tileTypeAt(((int[]) playerActor[0])[0], ((int[]) playerActor[0])[1]);
        if (tile != 6 && tile != 7) {
            setState(object, 2);
            return true;
        }
        return false;
    }

    private static void engageTarget(Object[] object) {
        if (canEngageTarget(object)) {
            aimAtTarget(object);
            ((int[]) object[5])[10] = 0;
            ((int[]) object[5])[13] = 20;
            setState(object, 3);
        } else {
            setState(object, 0);
        }
    }

    private static void paintEntity(Object[] object, Graphics graphics) {
        if (((int[]) object[5])[9] > 0) {
            int[] arrn = (int[]) object[5];
            arrn[9] = arrn[9] - 1;
        }
        // Positions are in 1/256 px. The anchor in [4], [5] is subtracted before shifting to
        // screen pixels.
        int centerX = ((((int[]) object[0])[0] + ((int[]) camera[0])[0] - ((int[]) object[0])[4]) >> 8) + offsetX3;
        int centerY = ((((int[]) object[0])[1] + ((int[]) camera[0])[1] - ((int[]) object[0])[5]) >> 8) + offsetY3;
        if (((int[]) object[5])[0] != 9 && ((int[]) object[5])[0] != 8 && ((int[]) object[5])[0] != 11) {
            drawEffects(object, graphics, ((int[]) object[5])[2] <= 1 ? 4 : 3);
            // [9] counts down once per paint, and odd values draw only the shadow. The 4 set by
            // applyDamage therefore gives shadow, sprite, shadow, sprite.
            if (((int[]) object[5])[9] % 2 == 1) {
                drawShadow(object, graphics);
                return;
            }
            // Bit 16 of the frame flags is cleared before drawing.
            drawFrameImage(spriteFrames[((byte[]) object[2])[0]], graphics, ((short[]) object[3])[0],
                    ((short[]) object[3])[1], centerX, centerY,
                    ((int[]) object[0])[6] & -65537);
            return;
        }
        int edgeX = ((((int[]) object[5])[8] + ((int[]) camera[0])[0]) >> 8) + offsetX3;
        int edgeY = ((((int[]) object[5])[8] + ((int[]) camera[0])[1]) >> 8) + offsetY3;
        int n4 = graphics.getClipX();
        int n5 = graphics.getClipY();
        int n6 = graphics.getClipWidth();
        int n7 = graphics.getClipHeight();
        int n8 = ((int[]) object[5])[2];
        if (((int[]) object[5])[0] == 11) {
            n8 ^= 1;
        }
        // clip the sprite to the side of the edge it is moving through
        switch (n8) {
            case 0: {
                graphics.clipRect(offsetX3, offsetY3, viewWidth, edgeY - offsetY3);
                break;
            }
            case 1: {
                graphics.clipRect(offsetX3, edgeY, viewWidth, offsetY3 + viewHeight - edgeY);
                break;
            }
            case 2: {
                graphics.clipRect(offsetX3, offsetY3, edgeX - offsetX3, viewHeight);
                break;
            }
            case 3: {
                graphics.clipRect(edgeX, offsetY3, offsetX3 + viewWidth - edgeX, viewHeight);
            }
        }
        drawSprite(object, graphics);
        // Restore the caller's clip so later drawing is not limited to this edge.
        graphics.setClip(n4, n5, n6, n7);
    }

    private static void aimAtTarget(Object[] object) {
        int n3 = ((int[]) playerActor[0])[0] - ((int[]) object[0])[0] >> 8;
        int n4 = ((int[]) playerActor[0])[1] - ((int[]) object[0])[1] >> 8;
        int n5 = (int) sqrtFixed(n3 * n3 + n4 * n4);
        // A target on the same pixel has no direction, so the actor dashes on its current facing,
        // using the same speed rule as state 4.
        if (n5 == 0) {
            ((int[]) object[5])[10] = ((int[]) object[5])[10] > 16
                    ? 0x800
                    : (((int[]) object[5])[10] << 8) / 2;
            setState(object, 5);
            return;
        }
        // The velocity is the pixel offset scaled to 8 px per tick in 1/256 units. For an offset
        // of 30, 40 at distance 50: (30*8 << 8) / 50 = 1228 and (40*8 << 8) / 50 = 1638.
        int n6 = n3 * 8;
        n6 = n6 << 8;
        n6 = n6 / n5;
        ((int[]) object[5])[5] = n6;
        n6 = n4 * 8;
        n6 = n6 << 8;
        n6 = n6 / n5;
        ((int[]) object[5])[6] = n6;
        ((int[]) object[5])[2] = getDirectionBetween(object, playerActor);
    }

    // two actors facing each other at close range both take heavy damage
    private static void updateAll() {
        Object[] object;
        int i2;
        int i = 0;
        // Each pair is checked once (second index above the first), and the scan stops at the
        // first null slot.
        while (i < actorCount && (object = actors[i]) != null) {
            if (hasFlag(object, 1)
                    && ((int[])object[5])[0] != 8
                    && ((int[])object[5])[0] != 9
                    && ((int[])object[5])[0] != 11) {
                i2 = i + 1;
                Object[] object2;
                while (i2 < actorCount && (object2 = actors[i2]) != null) {
                    // Actors collide when facing opposite ways, within 6 px (1536) on one axis and
                    // 16 px on the other, both below state 13, outside edge states 8, 9 and 11,
                    // and in line of sight. Both take 10000 damage, which leads to state 13, not
                    // 14.
                    if (hasFlag(object2, 1)
                            && ((int[])object2[5])[0] != 8
                            && ((int[])object2[5])[0] != 9
                            && ((int[])object2[5])[0] != 11
                            && (Math.abs(((int[])object[0])[0] - ((int[])object2[0])[0]) < 1536
                            && Math.abs(((int[])object[0])[1] - ((int[])object2[0])[1]) < 4096
                            || Math.abs(((int[])object[0])[1] - ((int[])object2[0])[1]) < 1536
                            && Math.abs(((int[])object[0])[0] - ((int[])object2[0])[0]) < 4096)
                            && ((int[])object[5])[2] == (((int[])object2[5])[2] ^ 1)
                            && ((int[])object[5])[0] < 13
                            && ((int[])object2[5])[0] < 13
                            && hasLineOfSight(object, object2, true)) {
                        applyDamage(object, 10000);
                        applyDamage(object2, 10000);
                    }
                    ++i2;
                }
            }
            ++i;
        }
    }
}
