import com.nokia.mid.ui.DirectGraphics;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public static DirectGraphics directGraphics;
    public static int viewWidth;
    public static int pendingScreen = -1;
    public static int screenMode = 0;
    public static int viewHeight;
    public static int viewLeft;
    public static int viewTop;
    public static int loadStep;
    /**
     * Projectile offsets for state 6, indexed by animation id minus 29. Both tables must stay 12
     * long and aligned.
     */
    public static final byte[] deltaX = {-1, -4, 4, 3, -3, 7, -13, -10, -10, 13, 10, 10};
    public static final byte[] deltaY = {-33, -29, -29, -15, -15, -15, -24, -27, -19, -24, -27, -19};
    public static Object[][] spriteFrames;
    public static Object[] playerObject;
    public static Object[] activeSprite;
    public static Object[] sceneObjects;
    public static int nearestDistance = 32767;
    public static int gameState;
    public static int nextState;
    public static int lastState;
    public static int direction;
    public static int selectedSlot;
    public static int lastKey;
    public static int pendingArg;
    public static int health;
    public static boolean alarmActive;
    public static int tickCount;
    public static int pumpCharge;
    public static int accelCharge;
    public static int alertTimer;
    public static int acceleration;
    public static int anchorX;
    public static int escalatorOffset;
    public static int velocityX;
    public static int velocityY;
    public static int offsetX;
    public static int offsetY;
    public static int animSpeed;
    public static int targetReleaseTimer;
    public static int pushDelay;
    public static boolean inputLocked;
    public static boolean isMoving;
    public static boolean terrainPending;
    public static int aimOffset;
    public static int holdTicks;
    public static int comboCount2;
    public static int dashDistance;
    public static int itemCount;
    /**
     * Direction index: 0 is -y, 1 is +y, 2 is -x, 3 is +x. XOR with 1 gives the opposite
     * direction.
     */
    public static final int[] dirDeltaX = {0, 0, -1, 1};
    public static final int[] dirDeltaY = {-1, 1, 0, 0};
    public static short bestScore;
    public static short savedSpriteX;
    /**
     * Input bits per direction in the same index order. All of them fall inside the 16350
     * any-input mask.
     */
    public static final int[] dirMask = {1028, 2304, 4112, 8256};
    public static final byte[] levelOffsets = {0, 5, 9, 13, 21, 25, 29, 37, 57};
    public static Image bufferImage = Image.createImage(80, 80);
    public static int spinCharge;
    public static int spinLevel;
    public static boolean fireHeld;
    public static final int levelCount;
    public static int dirtyFlags;
    public static Object[][] spriteSheets;
    public static int shakeTimer;
    public static long lastFrameTime;
    public static Graphics bufferGraphics;
    public static Image backgroundImage;
    public static int animTick;
    public static int fadeLevel;
    public static int[][] tileLayers;
    public static int bonusTimer;
    public static long startTime;
    public static Image overlayImage;
    public static int targetObjectIndex;
    public static int entityCount;
    public static byte[] entityType;
    public static byte[] entityGroups;
    public static short[] entityIds;
    public static boolean followPlayer;
    public static int cameraDeltaX;
    public static int cameraDeltaY;
    public static Object[] lastPusher;
    public static int deathTimer;
    public static int bossPhase;
    public static Object[] hitEntity;
    public static int mapWidth2;
    public static Object[][] entities;
    public static int entityCount2;
    public static boolean deferring;
    public static short[][] pathTable;
    public static boolean arrowsActive;
    public static ByteArrayInputStream[] soundStreams;
    public static String[] textLines;
    public static int inputMask;
    public static int bonusCount;
    public static int releasedKeys;
    public static boolean cancelOnKeyPress;

    /**
     * Runs one tick for the given actor. Slot 0 holds x and y in 8.8 fixed point (256 per pixel)
     * with flags at index 6; slot 3 holds the animation id and frame index. The order is: death
     * check, timers, flag exits, alarm drain, animation step, movement, terrain effects, state
     * switch, camera.
     */
    private static void updateEntity(Object[] animFrame) {
        // States 19, 122 and 50 already run a death sequence, so they are not restarted. State 103
        // goes straight to phase 40. This runs before the flag checks below, so flagged actors can
        // still die.
        if (health <= 0 && gameState != 19 && gameState != 122 && gameState != 50) {
            if (gameState != 103) {
                changeScene(animFrame, 19);
            } else {
                startPhase(40);
            }
        }
        // alertTimer counts down only once animSpeed has reached 0.
        if (animSpeed > 0) {
            animSpeed--;
        } else if (alertTimer > 0) {
            alertTimer--;
        }
        // Bits 18 and 19 stop everything below. The early return also skips the camera reset, so
        // the camera fields keep last tick's values.
        boolean invulnerable = (((int[])animFrame[0])[6] & 262144) != 0;
        boolean dead = (((int[])animFrame[0])[6] & 524288) != 0;
        if (invulnerable) {
            return;
        }
        if (dead) {
            return;
        }
        // With the alarm on, one health point is lost every 30 animTicks and 0x20 is raised in
        // dirtyFlags. Reaching 0 here starts phase 52 rather than the death scene and ends the
        // tick.
        if (alarmActive && health > 0 && animTick % 30 == 0) {
            health--;
            dirtyFlags |= 0x20;
            if (health <= 0) {
                startPhase(52);
                return;
            }
        }

        // This is sampled before nextFrame advances, so it tells whether the previous frame was
        // the last one. Case 6 relies on this; the other cases call isAnimationEnd again after the
        // advance.
        boolean stateChanging = isAnimationEnd(animFrame);
        nextFrame(animFrame);
        int dx = velocityX;
        int dy = velocityY;
        // deeper hazard slows the movement down
        if (accelCharge >> 8 > 0) {
            // The whole part n of accelCharge (0 to 24) scales velocity by (24 - n) / 24. For
            // example, 1536 gives n = 6 and dx * 18 / 24, three quarters speed, and n = 24 stops
            // movement. Multiplying before dividing keeps the low bits.
            dx = (24 - (accelCharge >> 8)) * dx / 24;
            dy = (24 - (accelCharge >> 8)) * dy / 24;
        }

        boolean snappedToTileX;
        boolean snappedToTileY;
        isWalkable(animFrame, ((int[])animFrame[0])[0] + dx, ((int[])animFrame[0])[1] + dy);

        ((int[])animFrame[0])[0] += dx;
        ((int[])animFrame[0])[1] += dy;
        offsetX += dx;
        offsetY += dy;
        snappedToTileX = offsetX == 0;
        snappedToTileY = offsetY == 0;
        // Positions are 8.8 fixed point and a cell is 16 pixels, so 4096 is one cell. The offset
        // counts motion since the last cell boundary and is wrapped only once per tick, which
        // holds only while one tick moves less than a cell.
        if (offsetX >= 4096) {
            offsetX -= 4096;
            snappedToTileX = true;
        }
        if (offsetX <= -4096) {
            offsetX += 4096;
            snappedToTileX = true;
        }
        if (offsetY >= 4096) {
            offsetY -= 4096;
            snappedToTileY = true;
        }
        if (offsetY <= -4096) {
            offsetY += 4096;
            snappedToTileY = true;
        }

        if (gameState == 7) {
            savedSpriteX = ((short[])animFrame[3])[0];
            bestScore = ((short[])animFrame[3])[1];
        }

        int tileType = tileIndexAt(((int[])animFrame[0])[0], ((int[])animFrame[0])[1]);
        if (tileTypeAtIndex(tileType) == 11) {
            // Sub-cell position 0..15 on each axis weights the costs of the cells one step to
            // either side, so the value shifts smoothly across the cell. For example, x offset 4
            // with cost 512 to the right and 0 to the left gives (512*4 + 0*12) / 16 = 128; the
            // two axes are then averaged.
            int offsetVectorX = (((int[])animFrame[0])[0] >> 8) % 16;
            int offsetVectorY = (((int[])animFrame[0])[1] >> 8) % 16;

            int slopeX = isWalkableCost(((int[])animFrame[0])[0] + 4096, ((int[])animFrame[0])[1]) * offsetVectorX +
                         isWalkableCost(((int[])animFrame[0])[0] - 4096, ((int[])animFrame[0])[1]) * (16 - offsetVectorX);

            int slopeY = isWalkableCost(((int[])animFrame[0])[0], ((int[])animFrame[0])[1] + 4096) * offsetVectorY +
                         isWalkableCost(((int[])animFrame[0])[0], ((int[])animFrame[0])[1] - 4096) * (16 - offsetVectorY);

            accelCharge = (slopeX / 16 + slopeY / 16) / 2;

            // Every fifth tick in states 1 to 3, once the whole part reaches 3, a trail object is
            // spawned. deferring is forced on for the insert and then restored, so the caller's
            // setting survives.
            if ((gameState == 1 || gameState == 2 || gameState == 3) && animTick % 5 == 0 && accelCharge >= 768) {
                boolean wasDeferred = deferring;
                deferring = true;
                Object[] trail = createCommand((byte) 1, new int[]{1}, 26,
                        ((int[])animFrame[0])[0] >> 8, ((int[])animFrame[0])[1] >> 8, -1);
                insertObject(trail, (byte) 2);
                deferring = wasDeferred;
            }
        } else if (gameState != 50 && tileTypeAtIndex(tileType) == 15) {
            // Type 15 raises the charge by 256 per tick while it is below 1280, plus a state
            // bonus. Only states 0, 2, 3 and 80 get a bonus; any other state stops at 1535 and
            // never trips the limit. Past 1280, the whole part exceeds 24 (6400) after about 205
            // ticks in state 0, 122 in state 2, or 20 in states 3 and 80.
            if (accelCharge < 1280) {
                accelCharge += 256;
            }
            if (gameState == 0) {
                accelCharge += 25;
            } else if (gameState == 2) {
                accelCharge += 42;
            } else if (gameState == 3 || gameState == 80) {
                accelCharge += 256;
            }
            if (accelCharge >> 8 > 24) {
                startPhase(40);
                accelCharge = 0;
                return;
            }
        } else {
            // Elsewhere the charge drains 768 per tick while its whole part is positive. From a
            // small value such as 300 it dips to -468 for one tick and is zeroed on the next.
            accelCharge = accelCharge >> 8 > 0 ? accelCharge - 768 : 0;
        }

        int newDirection;
        switch (gameState) {
            case 5: {
                if (activeSprite != null && !hasLineOfSight(animFrame, activeSprite, false)) {
                    findNearestTarget();
                    return;
                }
                // Bit 0 is checked before the fire bits 16416 (bits 5 and 14), so it wins when
                // both are set.
                if ((bonusCount & 1) != 0) {
                    activeSprite = null;
                    changeScene(animFrame, 0);
                    break;
                }
                if ((bonusCount & 16416) != 0) {
                    if (activeSprite != null) {
                        updateState(activeSprite, 40 + randomInt(15));
                    }
                    changeScene(animFrame, 6);
                    playSound(11);
                    break;
                }
                // Directions are tried in the order 2, 3, 0, 1 with the same bits as dirMask, so
                // when several are held the earlier one wins. A timer of 1 is counted down to 0
                // later in this same tick, so a failed search drops back to state 0 at once.
                if ((inputMask & 4112) != 0) {
                    direction = 2;
                    findNearestTarget();
                    if (activeSprite == null) {
                        targetReleaseTimer = 1;
                    }
                    changeScene(animFrame, 5);
                } else if ((inputMask & 8256) != 0) {
                    direction = 3;
                    findNearestTarget();
                    if (activeSprite == null) {
                        targetReleaseTimer = 1;
                    }
                    changeScene(animFrame, 5);
                } else if ((inputMask & 1028) != 0) {
                    direction = 0;
                    findNearestTarget();
                    if (activeSprite == null) {
                        targetReleaseTimer = 1;
                    }
                    changeScene(animFrame, 5);
                } else if ((inputMask & 2304) != 0) {
                    direction = 1;
                    findNearestTarget();
                    if (activeSprite == null) {
                        targetReleaseTimer = 1;
                    }
                    changeScene(animFrame, 5);
                } else {
                    if (activeSprite != null) {
                        if (!hasFlag(activeSprite, 1)) {
                            activeSprite = null;
                            targetReleaseTimer = 1;
                        } else if (!isApproaching(animFrame, activeSprite, direction, 416)) {
                            Object[] oldAttract = activeSprite;
                            activeSprite = null;
                            if (hasFlag(oldAttract, 1)) {
                                for (int i = 0; i < 4; i++) {
                                    if (isApproaching(animFrame, oldAttract, i, 416)) {
                                        direction = i;
                                        activeSprite = oldAttract;
                                        break;
                                    }
                                }
                            }
                        }
                    }

                    if (activeSprite == null) {
                        findNearestTarget();
                    }
                    if (activeSprite != null) {
                        // -1 disables the countdown below, so a held target is not released by the
                        // timer.
                        targetReleaseTimer = -1;
                    }
                }

                newDirection = collideDirection(animFrame, activeSprite);
                if (newDirection != -1) {
                    direction = newDirection;
                }
                // 16350 contains every dirMask bit plus bits 1, 3, 7 and 9, so releasing any of
                // those keys drops the target.
                if (cancelOnKeyPress && (releasedKeys & 16350) != 0) {
                    activeSprite = null;
                    changeScene(animFrame, 0);
                    break;
                }
                if (targetReleaseTimer > 0) {
                    targetReleaseTimer--;
                    if (targetReleaseTimer == 0) {
                        activeSprite = null;
                        changeScene(animFrame, 0);
                    }
                }
                break;
            }

            case 6: {
                // On frame 1 a projectile spawns at an offset looked up by animation id minus 29.
                // The tables hold 12 entries, so this state's animation ids must lie in 29..40.
                if (((short[])animFrame[3])[1] == 1) {
                    int tileX = ((int[])animFrame[0])[0] >> 8;
                    int tileY = ((int[])animFrame[0])[1] >> 8;
                    Object[] projectile = createCommand((byte) 45, new int[]{
                            deltaX[((short[])animFrame[3])[0] - 29],
                            deltaY[((short[])animFrame[3])[0] - 29]}, -1, tileX, tileY, -1);
                    // Object type 5 is used for directions 0 and 3, type 6 for directions 1 and 2.
                    int projId = 6;
                    if (direction == 3 || direction == 0) {
                        projId = 5;
                    }
                    insertObject(projectile, (byte) projId);
                }
                if (!stateChanging) {
                    break;
                }
                findNearestTarget();
                if (activeSprite == null) {
                    // With no new target, state 5 counts down ten ticks of grace before returning
                    // to state 0.
                    targetReleaseTimer = 10;
                }
                changeScene(animFrame, 5);
                newDirection = collideDirection(animFrame, activeSprite);
                if (newDirection != -1) {
                    direction = newDirection;
                }
                break;
            }

            case 19:
                if (isAnimationEnd(animFrame)) {
                    startPhase(40);
                }
                break;
            case 20: {
                int frameCount = getFrameSpan(spriteFrames[((byte[])animFrame[2])[0]],
                        ((short[])animFrame[3])[0]);
                if (((short[])animFrame[3])[1] == frameCount / 2 && ((short[])animFrame[3])[2] == 0) {
                    playSound(12);
                }
                if (!isAnimationEnd(animFrame)) {
                    break;
                }
                changeScene(animFrame, 22);
                ((int[])sceneObjects[0])[6] &= ~131072;
                setState(sceneObjects, 8);
                snapToTileCenter(animFrame);
                offsetX = 0;
                offsetY = 0;
                break;
            }

            case 21: {
                // 1280 is 5 pixels. With no input and both offsets within 5 pixels of the last
                // boundary, the actor stops at the cell centre. Otherwise new steps start only
                // with both axes exactly on a boundary.
                if ((inputMask & 16350) == 0 && Math.abs(offsetX) < 1280 && Math.abs(offsetY) < 1280) {
                    changeScene(animFrame, 22);
                    snapToTileCenter(animFrame);
                    offsetX = 0;
                    offsetY = 0;
                    break;
                }
                if (!(snappedToTileX && snappedToTileY)) {
                    break;
                }
                moveActor(animFrame, 22, 21, 21);
                ((int[])sceneObjects[5])[1] = direction;
                setAnimation(sceneObjects, 51 + direction);
                // moveActor may change gameState, so it is read again here.
                if (gameState == 21) {
                    setState(sceneObjects, 7);
                    break;
                }
                setState(sceneObjects, 8);
                break;
            }

            case 22: {
                moveActor(animFrame, 22, 21, 21);
                ((int[])sceneObjects[5])[1] = direction;
                setAnimation(sceneObjects, 59 + direction);
                if (gameState == 21) {
                    setState(sceneObjects, 7);
                    break;
                }
                setState(sceneObjects, 8);
                break;
            }

            case 23: {
                int frameCount = getFrameSpan(spriteFrames[((byte[])animFrame[2])[0]],
                        ((short[])animFrame[3])[0]);
                if (((short[])animFrame[3])[1] == frameCount / 2 && ((short[])animFrame[3])[2] == 0) {
                    playSound(12);
                }
                if (!isAnimationEnd(animFrame)) {
                    break;
                }
                if (hitEntity != null && containsPoint(((int[])animFrame[0])[0],
                        ((int[])animFrame[0])[1], getBounds(hitEntity))) {
                    setState(sceneObjects, 10);
                    ((int[])hitEntity[0])[6] |= 262144;
                    // Every type-4 entry of the current bossPhase group whose id matches the
                    // object's id is marked dirty.
                    for (int entityIndex2 = 0; entityIndex2 < entityCount; entityIndex2++) {
                        if (entityType[entityIndex2] == 4 && entityGroups[entityIndex2] == bossPhase
                                && entityIds[entityIndex2] == ((short[])sceneObjects[3])[3]) {
                            markEntryDirty(entityIndex2);
                        }
                    }
                    // Slot 1 is cleared to -1 after the toggle, so the same match does not toggle
                    // the item again.
                    if (((int[])hitEntity[5])[1] == ((short[])sceneObjects[3])[3]) {
                        int itemState2;
                        if (isItemIdle(itemState2 = ((int[])hitEntity[5])[2])) {
                            setItemById(itemState2, false);
                        } else {
                            activateItem(itemState2);
                        }
                        ((int[])hitEntity[5])[1] = -1;
                    }
                } else {
                    setState(sceneObjects, 5);
                    placeObjectAt(sceneObjects, 0, 0);
                }
                releaseCursorTarget(hitEntity);
                ((int[])sceneObjects[0])[6] &= ~131072;
                sceneObjects = null;
                changeScene(animFrame, 0);
                break;
            }

            case 30:
                if (isAnimationEnd(animFrame)) {
                    dirtyFlags |= 2;
                    changeScene(animFrame, 31);
                    setAnimation(sceneObjects, 0);
                    pumpCharge = 0;
                }
                break;
            case 31:
            case 32:
            case 33: {
                // Fire adds 37 minus the state: 6 in 31, 5 in 32, 4 in 33. Otherwise the charge
                // drops by 1. With fire on every tick, 31 fills from 0 in four ticks (6, 12, 18,
                // 24 clamped to 20), 32 from 10 in two, and 33 in three (14, 18, 22).
                pumpCharge = (bonusCount & 16416) != 0 ? pumpCharge + (37 - gameState) : pumpCharge - 1;
                // Any bit of 16350 abandons the pump and steps the actor back one cell on x.
                if ((bonusCount & 16350) != 0) {
                    setAnimation(sceneObjects, 0);
                    ((int[])animFrame[0])[0] -= 4096;
                    sceneObjects = null;
                    changeScene(animFrame, 0);
                    dirtyFlags |= 2;
                } else {
                    if (pumpCharge <= 0) {
                        pumpCharge = 1 + randomInt(2);
                    } else if (pumpCharge >= 20) {
                        pumpCharge = 20;
                    }
                    if (pumpCharge != 0 || gameState <= 31) {
                        if (pumpCharge == 20) {
                            // Each stage restarts at 10. Stages 31 and 32 pass through state 127
                            // with the next stage queued; stage 33 finishes in 34.
                            pumpCharge = 10;
                            if (gameState == 31) {
                                requestScene(animFrame, 32);
                                setAnimation(sceneObjects, 2);
                                setAnimation(animFrame, 65);
                                changeScene(animFrame, 127);
                                break;
                            }
                            if (gameState == 32) {
                                requestScene(animFrame, 33);
                                setAnimation(sceneObjects, 3);
                                setAnimation(animFrame, 67);
                                changeScene(animFrame, 127);
                                break;
                            }
                            pumpCharge = 20;
                            changeScene(animFrame, 34);
                            setAnimation(sceneObjects, 5);
                            placeObjectAt(animData(targetObjectIndex), 0, 0);
                            dirtyFlags |= 2;
                        }
                        break;
                    }
                    if (gameState > 31) {
                        changeScene(animFrame, gameState - 1);
                    }
                }
                break;
            }

            case 34:
                if (isAnimationEnd(animFrame)) {
                    changeScene(animFrame, 0);
                }
                break;
            case 50:
                // At three per tick against 48, phase 61 starts after 16 ticks.
                tickCount += 3;
                if (tickCount >= 48) {
                    startPhase(61);
                }
                break;
            case 60:
                if (isAnimationEnd(animFrame)) {
                    changeScene(animFrame, 0);
                }
                break;
            case 70:
                if (isAnimationEnd(animFrame)) {
                    changeScene(animFrame, 0);
                }
                break;
            case 71: {
                if (((short[])animFrame[3])[1] == 2) {
                    // The cell row is one above the row holding the position. Indices are
                    // row-major with mapWidth2 columns.
                    int cellX = (((int[])animFrame[0])[0] >> 8) / 16;
                    int cellY = (((int[])animFrame[0])[1] >> 8) / 16 - 1;
                    int centerIndex = cellX + cellY * mapWidth2;
                    int frontIndex2 = cellX + dirDeltaX[direction] +
                            (cellY + dirDeltaY[direction]) * mapWidth2;
                    markTileArea(centerIndex, 12);
                    markTileArea(frontIndex2, 12);
                    // Facing up or down marks the front cell's left and right neighbours; facing
                    // sideways marks the cells above and below it.
                    if (direction == 0 || direction == 1) {
                        markTileArea(frontIndex2 - 1, 12);
                        markTileArea(frontIndex2 + 1, 12);
                    } else {
                        markTileArea(frontIndex2 - mapWidth2, 12);
                        markTileArea(frontIndex2 + mapWidth2, 12);
                    }
                    triggerNearbyEvents(animFrame);
                }
                if (isAnimationEnd(animFrame)) {
                    changeScene(animFrame, 0);
                }
                break;
            }
            case 72:
                if (isAnimationEnd(animFrame)) {
                    changeScene(animFrame, 0);
                }
                break;
            case 80:
                if (accelCharge >> 8 > 32) {
                    startPhase(40);
                }
                break;
            case 86:
                // The actor is pushed back one pixel per tick, against its facing.
                velocityX = -dirDeltaX[direction] << 8;
                velocityY = -dirDeltaY[direction] << 8;
                if (isAnimationEnd(animFrame)) {
                    changeScene(animFrame, 0);
                }
                break;
            case 87:
                if (isAnimationEnd(animFrame)) {
                    startPhase(40);
                }
                break;
            case 101:
                ((short[])animFrame[3])[1] = ((short[])sceneObjects[3])[1];
                if ((bonusCount & 16416) != 0) {
                    // Fire adds 4 per tick, so 8 ticks reach the cap of 32, which latches
                    // fireHeld. Without input the charge leaks 1 per tick.
                    spinCharge += 4;
                    if (spinCharge >= 32) {
                        spinCharge = 32;
                        fireHeld = true;
                    }
                } else if ((inputMask & 16350) != 0) {
                    ((int[])animFrame[0])[6] &= -2;
                    changeScene(animFrame, 0);
                    setState(sceneObjects, 1);
                } else {
                    spinCharge--;
                    if (spinCharge <= 0) {
                        spinCharge = 0;
                    }
                }
                // spinLevel is the charge in eighths, kept within 1 to 4. Below 16 gives 1, 16..23
                // gives 2, 24..31 gives 3, and 32 or a latched fireHeld gives 4.
                spinLevel = spinCharge / 8;
                if (fireHeld) {
                    spinLevel = 4;
                }
                if (spinLevel == 0) {
                    spinLevel = 1;
                }
                break;
            case 102:
                deathTimer++;
                // The first ten ticks ignore input.
                if (deathTimer < 10) {
                    break;
                }
                if ((inputMask & 4112) != 0) {
                    // Input pushes by 460 times slot 2 of the object. The result is then clamped
                    // to ±2048 and loses an eighth each tick.
                    acceleration -= 460 * ((int[])sceneObjects[5])[2];
                }
                if ((inputMask & 8256) != 0) {
                    acceleration += 460 * ((int[])sceneObjects[5])[2];
                }
                if (Math.abs(acceleration) > 2048) {
                    acceleration = acceleration < 0 ? -2048 : 2048;
                }
                acceleration -= acceleration / 8;
                // anchorX grows by a 24th of itself each tick, so left alone it drifts further.
                // Zero is bumped to 64 so it never rests. Held at 2048, escalatorOffset passes
                // 16384 on the ninth tick and the actor falls into 103.
                anchorX = anchorX + anchorX / 24 + acceleration / 4;
                if (anchorX > 2048) {
                    anchorX = 2048;
                } else if (anchorX < -2048) {
                    anchorX = -2048;
                } else if (anchorX == 0) {
                    anchorX = 64;
                }
                escalatorOffset += anchorX;
                if (escalatorOffset > 16384 || escalatorOffset < -16384) {
                    changeScene(animFrame, 103);
                }
                if (gameState != 102) {
                    break;
                }
                // The ride spans 8 cells (32768) from the object's x, running leftward when slot 1
                // of the object is 11.
                int side = ((int[])sceneObjects[5])[1] == 11 ? -1 : 1;
                int limitX = ((int[])sceneObjects[0])[0] + side * 4096 * 8;
                // stay on while still between the start and the end of the ride
                if ((((int[])animFrame[0])[0] >= ((int[])sceneObjects[0])[0]
                        && ((int[])animFrame[0])[0] <= limitX || side <= 0)
                        && (((int[])animFrame[0])[0] <= ((int[])sceneObjects[0])[0]
                        && ((int[])animFrame[0])[0] >= limitX || side >= 0)) {
                    break;
                }
                setState(sceneObjects, 4);
                direction = 3;
                lastKey = -1;
                if ((((int[])animFrame[0])[6] & 1) != 0) {
                    direction = 2;
                }
                ((int[])animFrame[0])[6] &= -2;
                offsetX = 0;
                offsetY = 0;
                snapToTileCenter(animFrame);
                changeScene(animFrame, 3);
                setDirectionOffset(3);
                escalatorOffset = 0;
                acceleration = 0;
                // The next ride starts with a random drift of ±48.
                anchorX = (randomInt(2) == 1 ? 384 : -384) / 8;
                break;
            case 103:
                // Frame 2 triggers action 10. At the end the ride restarts with a ±384 push, and
                // the return skips the camera reset.
                if (((short[])animFrame[3])[1] == 2 && ((short[])animFrame[3])[2] == 0) {
                    triggerAction(animFrame, 10);
                } else if (isAnimationEnd(animFrame)) {
                    acceleration = randomInt(2) == 1 ? 384 : -384;
                    anchorX = 0;
                    escalatorOffset = 0;
                    changeScene(animFrame, 102);
                    return;
                }
                break;
            case 110:
            case 113:
                // direction ^ 1 is the opposite facing, so holding the facing key pushes (111) and
                // holding the opposite key pulls (114).
                if ((inputMask & dirMask[direction]) != 0) {
                    changeScene(animFrame, 111);
                    pushDelay = 2;
                } else if ((inputMask & dirMask[direction ^ 1]) != 0) {
                    changeScene(animFrame, 114);
                    pushDelay = 2;
                } else if ((bonusCount & 16417) == 0) {
                    if ((inputMask & 16350) != 0) {
                        changeScene(animFrame, 0);
                        releaseObject(sceneObjects, 0);
                        sceneObjects = null;
                    }
                } else {
                    changeScene(animFrame, 0);
                    releaseObject(sceneObjects, 0);
                    sceneObjects = null;
                }
                // deathTimer counts ticks here; 111 and 114 wait until it reaches pushDelay before
                // acting.
                deathTimer++;
                break;
            case 111: {
                if ((inputMask & dirMask[direction]) == 0 && !isMoving) {
                    // Here the input test is always false, so this returns to 110 until deathTimer
                    // reaches pushDelay and lets go after that.
                    if ((inputMask & dirMask[direction]) != 0 || deathTimer < pushDelay) {
                        changeScene(animFrame, 110);
                        break;
                    }
                    changeScene(animFrame, 0);
                    releaseObject(sceneObjects, 0);
                    sceneObjects = null;
                    isMoving = false;
                    break;
                }
                if (isMoving) {
                    // While moving, the first 30 ticks wait, unless fire cuts them short.
                    if (holdTicks < 30) {
                        holdTicks++;
                        if ((inputMask & 16416) == 0) {
                            break;
                        }
                        holdTicks = 30;
                        aimOffset = 0;
                    } else if (holdTicks == 30) {
                        aimOffset = 0;
                    }
                    lastPusher = animFrame;
                }
                if (deathTimer < pushDelay) {
                    deathTimer++;
                    break;
                }
                // These coordinates are the cell one step ahead of the object (16 pixels in 8.8).
                // An occupied cell counts as type 4, which falls to the blocked branch.
                int centerTileX2 = ((int[])sceneObjects[0])[0] + (16 * dirDeltaX[direction] << 8);
                int centerTileY2 = ((int[])sceneObjects[0])[1] + (16 * dirDeltaY[direction] << 8);
                int centerTileIndex = tileIndexAt(centerTileX2, centerTileY2);
                int targetTileType = tileTypeAt(centerTileX2, centerTileY2);
                if (isTileOccupied(centerTileIndex)) {
                    targetTileType = 4;
                }
                int frontIndex = tileIndexAt(((int[])sceneObjects[0])[0],
                        ((int[])sceneObjects[0])[1]);
                boolean performAction = false;
                // Types 6 and 7 mark that cell and the one above it, then the type is read again.
                if (targetTileType == 6 || targetTileType == 7) {
                    markTileArea(centerTileIndex - mapWidth2, 12);
                    markTileArea(centerTileIndex, 12);
                    targetTileType = tileTypeAtIndex(centerTileIndex);
                }
                // Types 0, 1, 11 and 12 take the object and get 5 stamped where it lands, either
                // now or, while moving, later through terrainPending. Types 10, 13 and 15 take it
                // without the stamp. Any other type blocks into 116.
                if (targetTileType == 0 || targetTileType == 11 || targetTileType == 1 || targetTileType == 12) {
                    if (!isMoving) {
                        refreshTerrain(sceneObjects);
                        setTileNibble(centerTileIndex, 5);
                    } else {
                        terrainPending = true;
                    }
                    if (targetTileType == 12 && ((byte[])sceneObjects[2])[4] == 3) {
                        setState(sceneObjects, 4);
                    }
                    if (direction <= 1) {
                        placeSprite(spriteSheets[5], 17, frontIndex);
                    } else {
                        placeSprite(spriteSheets[5], 16, frontIndex);
                    }
                    // Slot 2 of the object's data holds the tile type it covers, so writing it
                    // here restores the cell the object is leaving.
                    setTileNibble(frontIndex, ((int[])sceneObjects[5])[2]);
                    performAction = true;
                } else if (targetTileType == 10 || targetTileType == 15 || targetTileType == 13) {
                    if (direction <= 1) {
                        placeSprite(spriteSheets[5], 17, frontIndex);
                    } else {
                        placeSprite(spriteSheets[5], 16, frontIndex);
                    }
                    setTileNibble(frontIndex, ((int[])sceneObjects[5])[2]);
                    performAction = true;
                } else {
                    changeScene(animFrame, 116);
                    isMoving = false;
                }
                if (!performAction) {
                    break;
                }
                changeScene(animFrame, 112);
                playSound(14);
                setAnimation(sceneObjects, 3 + direction);
                applyVelocity(sceneObjects);
                ((int[])animFrame[0])[0] = ((int[])sceneObjects[0])[0] - dirDeltaX[direction] * 4096;
                ((int[])animFrame[0])[1] = ((int[])sceneObjects[0])[1] - dirDeltaY[direction] * 4096;
                if (direction >= 2) {
                    ((int[])animFrame[0])[1] += 256;
                }
                break;
            }
            case 112: {
                if (isMoving) {
                    if (tileTypeAt(((int[])animFrame[0])[0], ((int[])animFrame[0])[1]) == 13) {
                        snapToTileCenter(animFrame);
                        updateState(animFrame, 1000);
                        break;
                    }
                    if ((bonusCount & 16416) != 0) {
                        // Fire moves aimOffset toward positive, by two while it is negative. A
                        // negative value plays the object's animation reversed, and direction is
                        // restored before advanceOrStop.
                        aimOffset++;
                        if (aimOffset < 0) {
                            aimOffset++;
                        }
                        resetInput(0);
                    }
                    if (aimOffset == 0) {
                        break;
                    }
                    int oldDirection = direction;
                    if (aimOffset < 0) {
                        direction ^= 1;
                    }
                    setAnimation(sceneObjects, 3 + direction);
                    direction = oldDirection;
                    advanceOrStop(sceneObjects);
                }
                pushDelay = 1;
                ((int[])animFrame[0])[0] = ((int[])sceneObjects[0])[0] - dirDeltaX[direction] * 4096;
                ((int[])animFrame[0])[1] = ((int[])sceneObjects[0])[1] - dirDeltaY[direction] * 4096;
                if (direction >= 2) {
                    ((int[])animFrame[0])[1] += 256;
                }
                if (!isAnimationEnd(sceneObjects)) {
                    break;
                }
                int heldTileIndex = tileIndexAt(((int[])sceneObjects[0])[0], ((int[])sceneObjects[0])[1]);
                int heldTileType;
                // Landing on 13, 10 or 15 ends the move: the object is released and its cell is
                // set to 0. Otherwise any deferred stamp of 5 is applied once movement stops.
                if ((heldTileType = tileTypeAtIndex(heldTileIndex)) != 13 && heldTileType != 10 && heldTileType != 15) {
                    if (terrainPending && !isMoving) {
                        refreshTerrain(sceneObjects);
                        setTileNibble(heldTileIndex, 5);
                        snapToTileCenter(sceneObjects);
                        terrainPending = false;
                    }
                    if (!isMoving) {
                        changeScene(animFrame, 111);
                    }
                    setAnimation(sceneObjects, 0);
                    pushDelay = 0;
                } else {
                    changeScene(animFrame, 0);
                    releaseObject(sceneObjects, 9);
                    isMoving = false;
                    refreshTerrain(sceneObjects);
                    setTileNibble(heldTileIndex, 0);
                }
                // Entities marked 89 that lack bit 18 and lie within 4 of the object have that
                // mark cleared.
                for (int enemyIndex = 0; enemyIndex < entityCount2; enemyIndex++) {
                    Object[] enemy2;
                    if ((enemy2 = entities[enemyIndex]) != null && ((byte[])enemy2[2])[3] == 89
                            && (((int[])enemy2[0])[6] & 262144) == 0
                            && areObjectsInBox(enemy2, sceneObjects, 4)) {
                        ((byte[])enemy2[2])[3] = 0;
                    }
                }
                break;
            }
            case 114: {
                if (deathTimer < pushDelay) {
                    deathTimer++;
                    break;
                }
                // The two checks below run with gameState at 0, not 114. It is set back to 114
                // only on the success path; the failure path leaves the next state to
                // changeScene(117).
                int initialTileX2 = ((int[])animFrame[0])[0] - dirDeltaX[direction] * 4096;
                int initialTileY2 = ((int[])animFrame[0])[1] - dirDeltaY[direction] * 4096;
                gameState = 0;
                if (!isWalkable(animFrame, initialTileX2, initialTileY2)
                        || isOccupiedAt(animFrame, ((int[])animFrame[0])[0], ((int[])animFrame[0])[1])) {
                    changeScene(animFrame, 117);
                    break;
                }
                int dropTileIndex = tileIndexAt(((int[])sceneObjects[0])[0], ((int[])sceneObjects[0])[1]);
                int playerTileIndex;
                int playerTileType;
                if ((playerTileType = tileTypeAtIndex(playerTileIndex = tileIndexAt(((int[])animFrame[0])[0], ((int[])animFrame[0])[1]))) == 6 || playerTileType == 7) {
                    markTileArea(playerTileIndex - mapWidth2, 12);
                    markTileArea(playerTileIndex, 12);
                }
                gameState = 114;
                // Order matters: the vacated cell first gets back the type the object was
                // covering, then the type under the actor is saved into slot 2 before 5 is stamped
                // there. Swapping the last two steps would save 5 as the covered type.
                setTileNibble(dropTileIndex, ((int[])sceneObjects[5])[2]);
                ((int[])sceneObjects[5])[2] = tileTypeAtIndex(playerTileIndex);
                setTileNibble(playerTileIndex, 5);
                changeScene(animFrame, 115);
                playSound(14);
                // The object animates toward the actor, opposite the facing.
                setAnimation(sceneObjects, 3 + (direction ^ 1));
                if (direction <= 1) {
                    placeSprite(spriteSheets[5], 17, dropTileIndex);
                } else {
                    placeSprite(spriteSheets[5], 16, dropTileIndex);
                }
                break;
            }
            case 115:
                ((int[])animFrame[0])[0] = ((int[])sceneObjects[0])[0] - dirDeltaX[direction] * 4096;
                ((int[])animFrame[0])[1] = ((int[])sceneObjects[0])[1] - dirDeltaY[direction] * 4096;
                if (direction >= 2) {
                    ((int[])animFrame[0])[1] += 256;
                }
                if (!isAnimationEnd(sceneObjects)) {
                    break;
                }
                // An object covering type 15 finishes its move and is let go. Otherwise the actor
                // returns to 113 to push or pull again.
                if (((int[])sceneObjects[5])[2] == 15) {
                    changeScene(animFrame, 0);
                    finishMove(sceneObjects);
                    sceneObjects = null;
                    break;
                }
                changeScene(animFrame, 113);
                setAnimation(sceneObjects, 0);
                pushDelay = 0;
                break;
            case 116:
            case 117:
                if (isAnimationEnd(animFrame)) {
                    changeScene(animFrame, 118);
                    // The object is released only when slot 0 of its data is 1.
                    if (((int[])sceneObjects[5])[0] == 1) {
                        releaseObject(sceneObjects, 0);
                    }
                } else if ((bonusCount & 16350) != 0) {
                    changeScene(animFrame, 0);
                    if (((int[])sceneObjects[5])[0] == 1) {
                        releaseObject(sceneObjects, 0);
                    }
                }
                break;
            case 118:
                if (isAnimationEnd(animFrame) || (bonusCount & 16350) != 0) {
                    changeScene(animFrame, 0);
                    if (((int[])sceneObjects[5])[0] == 1) {
                        releaseObject(sceneObjects, 0);
                    }
                }
                break;
            case 120:
                // Fire during object frames 4 to 11 escapes into 121. If the object's animation
                // ends first, the actor dies in 122.
                if (((short[])sceneObjects[3])[1] >= 4 && ((short[])sceneObjects[3])[1] <= 11 && (bonusCount & 16416) != 0) {
                    setAnimation(animFrame, 129);
                    changeScene(animFrame, 121);
                }
                if (isAnimationEnd(sceneObjects)) {
                    setAnimation(sceneObjects, 3);
                    dirtyFlags |= 4;
                    health = 0;
                    changeScene(animFrame, 122);
                }
                break;
            case 121:
                applyVelocity(animFrame);
                if (isAnimationEnd(sceneObjects)) {
                    setItemById(itemCount, false);
                    setAnimation(sceneObjects, 3);
                    itemCount = -1;
                }
                if (isAnimationEnd(animFrame)) {
                    changeScene(animFrame, 0);
                }
                break;
            case 122:
                if (isAnimationEnd(animFrame)) {
                    startPhase(40);
                }
                break;
            case 123: {
                int tileIndex = tileIndexAt(((int[])sceneObjects[0])[0], ((int[])sceneObjects[0])[1]);
                // offsetX2 holds the value from before this tick's increase, so the first fire
                // tick moves nothing and later ones move 256, 512 and so on to the left.
                int offsetX2 = dashDistance;
                if ((bonusCount & 16416) != 0) {
                    direction = 2;
                    dashDistance += 256;
                    comboCount2 = 6;
                    if (tileTypeAtIndex(tileIndex - 1) == 13) {
                        ((short[])sceneObjects[3])[1] = 3;
                    }
                    ((int[])animFrame[0])[0] -= offsetX2;
                    setAnimation(animFrame, 83);
                    setAnimation(sceneObjects, 50);
                } else {
                    // Without fire the dash eases by 128 while above 128. After 6 such ticks the
                    // actor steps 1536 (6 pixels) back to the right.
                    if (dashDistance > 128) {
                        dashDistance -= 128;
                    }
                    comboCount2--;
                    if (comboCount2 <= 0) {
                        direction = 3;
                        comboCount2 = 6;
                        ((int[])animFrame[0])[0] += 1536;
                        setAnimation(animFrame, 49);
                        setAnimation(sceneObjects, 84);
                        if (tileTypeAt(((int[])animFrame[0])[0], ((int[])animFrame[0])[1]) == 13) {
                            updateState(animFrame, 1000);
                            break;
                        }
                    }
                }
                if (tileTypeAtIndex(tileIndex - 1) != 13) {
                    nextFrame(sceneObjects);
                }
                ((int[])sceneObjects[0])[0] = ((int[])animFrame[0])[0] - 4096;
                if (tileTypeAt(((int[])sceneObjects[0])[0], ((int[])sceneObjects[0])[1]) == 13) {
                    snapToTileCenter(animFrame);
                    ((int[])sceneObjects[0])[6] &= -524289;
                    updateState(sceneObjects, 1000);
                    setState(sceneObjects, 12);
                    changeScene(animFrame, 0);
                    setItemById(itemCount, false);
                    dirtyFlags |= 2;
                }
                break;
            }
            case 124:
                if (isAnimationEnd(animFrame)) {
                    changeScene(animFrame, 123);
                }
                break;
            case 127:
                if (isAnimationEnd(animFrame)) {
                    // State 127 waits for the animation, then enters the queued nextState and
                    // clears the queue.
                    changeScene(animFrame, nextState);
                    nextState = -1;
                    pendingArg = -1;
                }
                break;
            default:
                // Tile 15 is excluded, so the actor never stops on it; there moveActor also gets
                // mask 1 instead of 3.
                if ((inputMask & 16350) == 0 && tileTypeAt(((int[])animFrame[0])[0], ((int[])animFrame[0])[1]) != 15
                        && Math.abs(offsetX) < 1280 && Math.abs(offsetY) < 1280) {
                    changeScene(animFrame, 0);
                    snapToTileCenter(animFrame);
                    offsetX = 0;
                    offsetY = 0;
                }
                if (!(snappedToTileX && snappedToTileY)) {
                    break;
                }
                int mask = 3;
                if (tileTypeAt(((int[])animFrame[0])[0], ((int[])animFrame[0])[1]) == 15) {
                    mask = 1;
                }
                moveActor(animFrame, 0, mask, 3);
                break;
        }
        followPlayer = false;
        cameraDeltaX = 0;
        cameraDeltaY = 0;
        // Look-ahead of 32 in the facing direction for the walking and pushing states.
        switch (gameState) {
            case 1:
            case 2:
            case 3:
            case 7:
            case 8:
            case 21:
            case 111:
            case 112:
            case 114:
            case 115:
                followPlayer = true;
                cameraDeltaX = 32 * dirDeltaX[direction];
                cameraDeltaY = 32 * dirDeltaY[direction];
                break;
            case 5:
            case 6:
                if (activeSprite != null) {
                    followPlayer = true;
                    // Aiming looks halfway to the target: the 8.8 difference shifted by 9 is half
                    // the distance in pixels. For example, 8 cells (32768) apart gives 64.
                    cameraDeltaX = ((int[])activeSprite[0])[0] - ((int[])animFrame[0])[0] >> 9;
                    cameraDeltaY = ((int[])activeSprite[0])[1] - ((int[])animFrame[0])[1] >> 9;
                }
                break;
            case 30:
                followPlayer = true;
                cameraDeltaX = 0;
                cameraDeltaY = 0;
                break;
            case 102:
                int cDir = (((int[])animFrame[0])[6] & 1) != 0 ? 2 : 3;
                followPlayer = true;
                cameraDeltaX = 32 * dirDeltaX[cDir];
                cameraDeltaY = 32 * dirDeltaY[cDir];
                break;
            case 120:
            case 123:
                followPlayer = true;
                cameraDeltaX = 0;
                cameraDeltaY = 32;
                break;
        }
        // arrowsActive overrides any look-ahead.
        if (arrowsActive) {
            cameraDeltaX = 0;
            cameraDeltaY = 0;
        }
    }
}
