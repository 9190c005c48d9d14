import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Positions are fixed point with 8 fractional bits, and tiles are 16 px. So 256 is 1 px, 2048 is 8
 * px, 4096 is one tile, and (x >> 8) / 16 gives the tile column.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public static int phase;
    public static int selectedIndex = -1;
    public static int hoverIndex = -1;
    public static int lastKey = 0;
    public static int pauseTimer;
    public static int keyState;
    public static int frameCount;
    public static Object[][] spriteFrames;
    public static Object[] camera;
    public static Object[] playerActor;
    public static int[] valueStack = new int[32];
    public static int gameState;
    public static int menuIndex;
    public static int score;
    public static int coins;
    public static int health;
    public static int armor;
    public static int lives;
    public static int ammo;
    public static int advanceLink;
    public static int alertTimer;
    public static int scrollLeft;
    public static int scrollTop;
    public static int scrollRight;
    public static int scrollBottom;
    /**
     * Direction index: 0 up, 1 down, 2 left, 3 right. Facing values in [5][3] and the animation
     * sets 6 to 9 and 10 to 13 follow this order.
     */
    public static final int[] dirDeltaX = {0, 0, -1, 1};
    public static final int[] dirDeltaY = {-1, 1, 0, 0};
    public static Object[] activeScript;
    public static final byte[] levelOffsets2 = {0, 5, 9, 13, 21, 25, 29, 37, 57};
    public static boolean paused;
    public static final int canvasWidth;
    public static int dirtyFlags;
    public static Object[][] spriteSheets;
    public static Object[] textBuffer;
    public static String statusText;
    public static Graphics offscreenGraphics;
    public static int animTick;
    public static byte collisionFlag;
    public static int loadStep;
    public static long lastTickTime;
    public static Image bufferImage;
    public static int[] itemCounts;
    public static int bossPhase;
    public static int offsetX3;
    public static int offsetY3;
    public static int viewportHeight;
    public static int mapWidth2;
    public static Object[][] entities;
    public static int entityCount2;
    public static boolean deferring;
    public static ByteArrayInputStream[] resourceStreams;

    private static void drawSplitEntity(Object[] entity, Graphics g) {
        boolean visible = true;
        // Hiding only applies when the entity lies on one tile type; a straddling entity is still
        // drawn.
        if (((int[]) entity[5])[7] <= 0 && ((int[]) entity[5])[0] == 1) {
            visible = false;
        }
        setCursorX(spriteFrames[((byte[]) entity[2])[0]], ((int[]) entity[5])[1]);
        if (((int[]) entity[5])[0] == 1) {
            int offsetX = 0;
            int offsetY = 0;
            // Directions 0 and 1 move along y, so the two probes sit 8 px above and below the
            // centre; otherwise they sit 8 px left and right.
            boolean vertical = ((int[]) entity[5])[3] <= 1;
            if (vertical) {
                offsetY = 2048;
            } else {
                offsetX = 2048;
            }
            int firstType = tileTypeAt(((int[]) entity[0])[0] - offsetX, ((int[]) entity[0])[1] - offsetY);
            int secondType = tileTypeAt(((int[]) entity[0])[0] + offsetX, ((int[]) entity[0])[1] + offsetY);
            if (firstType != secondType) {
                // the entity straddles two tile types: each half is drawn clipped, with its own frame
                int screenX = ((((int[]) entity[0])[0] + ((int[]) camera[0])[0] - ((int[]) entity[0])[4]) >> 8) + offsetX3;
                int screenY = ((((int[]) entity[0])[1] + ((int[]) camera[0])[1] - ((int[]) entity[0])[5]) >> 8) + offsetY3;
                int clipX = g.getClipX();
                int clipY = g.getClipY();
                int clipWidth = g.getClipWidth();
                int clipHeight = g.getClipHeight();
                int dryAnim = ((short[]) entity[3])[0];
                short dryFrame = ((short[]) entity[3])[1];
                // Two four-direction animation sets: 6 to 9 for ordinary tiles and 10 to 13 for
                // tile type 6. The frame is wrapped to 4 when switching into the type-6 set.
                if (dryAnim >= 10) {
                    dryAnim -= 4;
                }
                int wetAnim = ((short[]) entity[3])[0];
                int wetFrame = ((short[]) entity[3])[1];
                if (wetAnim < 10) {
                    wetAnim += 4;
                    wetFrame %= 4;
                }
                Object[] frames = spriteFrames[((byte[]) entity[2])[0]];
                if (vertical) {
                    // Top pixel of the tile holding the lower probe. For example, y = 40 px gives
                    // (40 + 8) / 16 * 16 = 48.
                    int tileY = ((((int[]) entity[0])[1] + offsetY) >> 8) / 16 * 16;
                    int splitY = (((tileY << 8) + ((int[]) camera[0])[1] - ((int[]) entity[0])[5]) >> 8) + offsetY3;
                    int topHeight = splitY - clipY;
                    // Both halves must stay inside the caller's clip. This caps the top half and
                    // the clamp below keeps the lower half from starting above it.
                    if (topHeight > clipHeight) {
                        topHeight = clipHeight;
                    }
                    g.setClip(clipX, clipY, clipWidth, topHeight);
                    if (firstType == 6) {
                        drawSpriteFrame(frames, g, wetAnim, wetFrame, screenX, screenY, ((int[]) entity[0])[6]);
                    } else {
                        drawSpriteFrame(frames, g, dryAnim, dryFrame, screenX, screenY, ((int[]) entity[0])[6]);
                    }
                    if (splitY < clipY) {
                        splitY = clipY;
                    }
                    g.setClip(clipX, splitY, clipWidth, clipY + clipHeight - splitY);
                } else {
                    int tileX = ((((int[]) entity[0])[0] + offsetX) >> 8) / 16 * 16;
                    int splitX = (((tileX << 8) + ((int[]) camera[0])[0] - ((int[]) entity[0])[4]) >> 8) + offsetX3;
                    g.setClip(clipX, clipY, splitX - clipX, clipHeight);
                    if (firstType == 6) {
                        drawSpriteFrame(frames, g, wetAnim, wetFrame, screenX, screenY, ((int[]) entity[0])[6]);
                    } else {
                        drawSpriteFrame(frames, g, dryAnim, dryFrame, screenX, screenY, ((int[]) entity[0])[6]);
                    }
                    g.setClip(splitX, clipY, clipX + clipWidth - splitX, clipHeight);
                }
                if (secondType == 6) {
                    drawSpriteFrame(frames, g, wetAnim, wetFrame, screenX, screenY, ((int[]) entity[0])[6]);
                } else {
                    drawSpriteFrame(frames, g, dryAnim, dryFrame, screenX, screenY, ((int[]) entity[0])[6]);
                }
                // The caller's clip must be restored, because both halves replaced it.
                g.setClip(clipX, clipY, clipWidth, clipHeight);
                return;
            }
            if (!visible) {
                return;
            }
        } else if (((int[]) entity[5])[0] == 2) {
            if (!isWithinRange(entity, playerActor, 64)) {
                return;
            }
        } else {
            if (tileTypeAt(((int[]) entity[0])[0], ((int[]) entity[0])[1]) == 6) {
                // submerged: only the part above the water line is drawn
                int screenX = ((((int[]) entity[0])[0] + ((int[]) camera[0])[0] - ((int[]) entity[0])[4]) >> 8) + offsetX3;
                int screenY = ((((int[]) entity[0])[1] + ((int[]) camera[0])[1] - ((int[]) entity[0])[5]) >> 8) + offsetY3;
                int clipX = g.getClipX();
                int clipY = g.getClipY();
                int clipWidth = g.getClipWidth();
                int clipHeight = g.getClipHeight();
                // 1792 - 1024 puts the water line 3 px below the entity's y.
                int waterY = ((int[]) entity[0])[1] + 1792 - 1024;
                int waterScreenY = ((waterY + ((int[]) camera[0])[1] - ((int[]) entity[0])[5]) >> 8) + offsetY3;
                if (waterScreenY > offsetY3 + viewportHeight) {
                    waterScreenY = offsetY3 + viewportHeight;
                }
                g.setClip(clipX, clipY, clipWidth, waterScreenY - clipY);
                drawSpriteFrame(spriteFrames[((byte[]) entity[2])[0]], g, ((short[]) entity[3])[0], ((short[]) entity[3])[1],
                        screenX, screenY + 7, ((int[]) entity[0])[6] & ~0x10000);
                g.setClip(clipX, clipY, clipWidth, clipHeight);
                return;
            }
            if (((int[]) entity[5])[0] == 3) {
                setCursorX(spriteSheets[5], 2);
            }
            drawSprite(entity, g, 0);
            // The cursor is reset right after drawing, so entities drawn later see cursor 0 on
            // sheet 5.
            setCursorX(spriteSheets[5], 0);
            if (((int[]) entity[5])[0] == 4) {
                drawOverlay(entity, g);
                return;
            }
        }
        drawActor(entity, g);
    }

    private static void moveRandomly(Object[] entity) {
        int dx = 0;
        int dy = 0;
        int anim = ((short[]) entity[3])[0];
        if (anim >= 6 && anim <= 9) {
            dx = dirDeltaX[anim - 6];
            dy = dirDeltaY[anim - 6];
        } else if (anim >= 10 && anim <= 13) {
            dx = dirDeltaX[anim - 10];
            dy = dirDeltaY[anim - 10];
        }
        // Anims outside 6 to 13 give a zero step, so the entity stays put when its own spot is
        // walkable.
        if (!isWalkable(entity, ((int[]) entity[0])[0] + (dx << 8), ((int[]) entity[0])[1] + (dy << 8), ((int[]) entity[5])[9])) {
            // blocked: pick a random open direction
            byte[] openDirections = new byte[4];
            byte openCount = 0;
            for (byte dir = 0; dir < 4; dir++) {
                if (canMoveInDirection(entity, dir, ((int[]) entity[5])[9])) {
                    openDirections[openCount] = dir;
                    openCount++;
                }
            }
            // If no direction is open the facing is kept. When blocked, only the facing changes
            // this tick, not the position.
            if (openCount <= 0) {
                return;
            }
            ((int[]) entity[5])[3] = openDirections[randomInt(openCount)];
        } else {
            ((int[]) entity[0])[0] += dx << 8;
            ((int[]) entity[0])[1] += dy << 8;
        }
    }

    private static boolean trySlide(Object[] entity, int dx, int dy) {
        int stepX = dx;
        int stepY = dy;
        // 1280 on both axes means a step along the facing direction
        if (dx == 1280 && dy == 1280) {
            stepX = dx * dirDeltaX[((int[]) entity[5])[3]];
            stepY = dy * dirDeltaY[((int[]) entity[5])[3]];
        }
        int newX = ((int[]) entity[0])[0] + stepX;
        int newY = ((int[]) entity[0])[1] + stepY;
        if (isWalkable(entity, newX, newY, ((int[]) entity[5])[9])) {
            ((int[]) entity[0])[0] = newX;
            ((int[]) entity[0])[1] = newY;
            return true;
        }
        // If the full step is blocked, the x-only and then the y-only step are tried, letting the
        // entity slide along walls. On false the position is unchanged.
        if (isWalkable(entity, newX, ((int[]) entity[0])[1], ((int[]) entity[5])[9])) {
            ((int[]) entity[0])[0] = newX;
            return true;
        }
        if (isWalkable(entity, ((int[]) entity[0])[0], newY, ((int[]) entity[5])[9])) {
            ((int[]) entity[0])[1] = newY;
            return true;
        }
        return false;
    }

    private static void facePlayer(Object[] entity) {
        ((int[]) entity[5])[3] = directionTo(entity, playerActor);
        // Walking animations 2 to 5 follow the direction order.
        setAnimation(entity, 2 + ((int[]) entity[5])[3]);
    }

    private static void armBomb(Object[] entity, int countdown) {
        snapToTileCenter(entity);
        ((int[]) entity[0])[1] += 256;
        ((int[]) entity[5])[1] = countdown;
        setState(entity, 2);
        playSound(16);
    }

    private static void updateBomb(Object[] state) {
        advanceOrStop(state);
        switch (((int[]) state[5])[0]) {
            case 0:
                setAnimation(state, 0);
                // 4096 is one tile on each axis. Pickup happens only below 5 of item 3.
                if (Math.abs(((int[]) state[0])[0] - ((int[]) playerActor[0])[0]) < 4096
                        && Math.abs(((int[]) state[0])[1] - ((int[]) playerActor[0])[1]) < 4096 && itemCounts[3] < 5) {
                    selectTab(3, true);
                    dirtyFlags |= 4;
                    ((byte[]) state[2])[3] = 0;
                    return;
                }
                break;
            case 2:
                setAnimation(state, 1);
                if (animTick % 20 == 0) {
                    ((int[]) state[5])[1]--;
                    if (((int[]) state[5])[1] <= 0) {
                        setState(state, 3);
                        playSound(5);
                        return;
                    }
                }
                break;
            case 3:
                setAnimation(state, 2);
                // Any [5][7] other than 2 turns the explosion into the spreading blast: ring 0,
                // with the centre slot marked open.
                if (((int[]) state[5])[7] != 2) {
                    ((int[]) state[5])[0] = 4;
                    ((int[]) state[5])[1] = 0;
                    ((int[]) state[5])[8] = 2;
                    return;
                }
                if (((short[]) state[3])[1] == 3 && areObjectsInBox(state, playerActor, 32)) {
                    if (gameState < 110 || gameState > 118) {
                        changeScene(playerActor, 70);
                    }
                    triggerAction(playerActor, 20);
                    return;
                }
                if (isAnimationEnd(state)) {
                    ((byte[]) state[2])[3] = 0;
                    return;
                }
                break;
            case 4:
                // Entries of levelOffsets2 bound the blast rings: ring r covers neighbour slots
                // levelOffsets2[r] up to levelOffsets2[r+1]-1, so [5][1] runs from 0 to 7. Ring 0
                // is slots 0 to 4, and the last ring is slots 37 to 56. Flags live at [5][8+slot]:
                // 0 is unreached, 1 is solid and 2 is open. The state array therefore needs at
                // least 45 entries.
                if (((int[]) state[5])[1] < levelOffsets2.length - 1) {
                    // the blast spreads one ring of neighbour tiles per tick
                    byte startTile = levelOffsets2[((int[]) state[5])[1]];
                    byte endTile = levelOffsets2[((int[]) state[5])[1] + 1];
                    int currentTile = tileIndexAt(((int[]) state[0])[0], ((int[]) state[0])[1]);
                    int mx = (((int[]) state[0])[0] >> 8) / 16;
                    int my = (((int[]) state[0])[1] >> 8) / 16;
                    ((int[]) state[5])[1]++;
                    for (int i = startTile; i < endTile; i++) {
                        // A slot spreads only when both slots named by slotX[i] and slotY[i] are
                        // already open (2). Slot 0 is seeded open at [5][8] when the bomb enters
                        // state 4.
                        if (((int[]) state[5])[8 + slotX[i]] != 2 || ((int[]) state[5])[8 + slotY[i]] != 2) {
                            continue;
                        }
                        byte dx = neighborOffsetX[i];
                        byte dy = neighborOffsetY[i];
                        int nextTile = currentTile + dx + dy * mapWidth2;
                        int tileType = tileTypeAtIndex(nextTile);
                        if (tileType != 0 && tileType != 11 && tileType != 1 && tileType != 12 && tileType != 14) {
                            if (tileType == 13) {
                                // Slots from 37 on are never flagged, so the outermost ring
                                // changes no tiles and cannot hit entities.
                                if (i < 37) {
                                    ((int[]) state[5])[8 + i] = 2;
                                }
                            } else if (tileType == 6 || tileType == 7) {
                                if (i < 37) {
                                    ((int[]) state[5])[8 + i] = 2;
                                    Object[] b = createCommand((byte) 12, null, 10, (mx + dx) * 16 + 8, (my + dy) * 16 + 8, -1);
                                    setFontStyle(b, 0);
                                    queueObject(b);
                                }
                            } else if (isSolidTileType(tileType)) {
                                ((int[]) state[5])[8 + i] = 1;
                            }
                        } else if (i < 37) {
                            ((int[]) state[5])[8 + i] = 2;
                            setTileSprite(spriteSheets[5], 16 + randomInt(2), nextTile);
                            queueObject(createCommand((byte) 1, new int[]{4}, 10, (mx + dx) * 16 + 8, (my + dy) * 16 + 8, -1));
                        }
                    }

                    for (int i = 0; i < entityCount2; i++) {
                        Object[] s = entities[i];
                        if (s == null) {
                            continue;
                        }
                        int dx = (((int[]) state[0])[0] - ((int[]) s[0])[0]) >> 8;
                        int dy = (((int[]) state[0])[1] - ((int[]) s[0])[1]) >> 8;
                        int dis = dx * dx + dy * dy;
                        // 3136 is 56 squared, in whole pixels after the >>8. A hit also needs the
                        // entity's tile to match a flagged (non-zero) slot of this ring.
                        if (dis <= 3136) {
                            boolean hit = false;
                            int sTile = tileIndexAt(((int[]) s[0])[0], ((int[]) s[0])[1]);
                            for (int j = startTile; j < endTile && !hit; j++) {
                                if (((int[]) state[5])[8 + j] != 0
                                        && currentTile + neighborOffsetX[j] + neighborOffsetY[j] * mapWidth2 == sTile) {
                                    hit = true;
                                }
                            }
                            // Type 87 is immune unless this blast has [5][7] equal to 3.
                            if (((byte[]) s[2])[3] == 87 && ((int[]) state[5])[7] != 3) {
                                hit = false;
                            }
                            if (hit) {
                                int damage = 1001;
                                // 1024 is 32 squared. Inside 32 px the damage value is 1000,
                                // otherwise 1001.
                                if (dis < 1024) {
                                    damage = 1000;
                                }
                                // Type 80 with subtype 3 is switched to state 4 instead of taking
                                // damage.
                                if (((byte[]) s[2])[3] == 80 && ((byte[]) s[2])[4] == 3) {
                                    setState(s, 4);
                                    setAnimation(s, 7);
                                } else {
                                    damageEntity(s, damage);
                                }
                            }
                        }
                    }
                    // While rings remain, the end-of-animation check below is skipped, so the bomb
                    // is not retired mid-blast.
                    break;
                }
                if (isAnimationEnd(state)) {
                    ((byte[]) state[2])[3] = 0;
                    if (bossPhase == 17 && activeScript != null) {
                        int centerX = ((int[]) activeScript[5])[1] >> 8;
                        int centerY = ((int[]) activeScript[5])[2] >> 8;
                        int a = randomInt(360);
                        boolean oldDeferring = deferring;
                        // deferring is forced on only for this queueObject call, then restored, so
                        // an outer deferred state survives.
                        deferring = true;
                        queueObject(createCommand((byte) 9, null, 11, centerX + 96 * sinFixed(a) / 256, centerY + 96 * cosFixed(a) / 256, -1));
                        deferring = oldDeferring;
                    }
                }
                break;
            case 6:
                setAnimation(state, 3);
                if (Math.abs(((int[]) state[0])[0] - ((int[]) playerActor[0])[0]) < 4096
                        && Math.abs(((int[]) state[0])[1] - ((int[]) playerActor[0])[1]) < 4096) {
                    // This loop ends only if selectTab(3, true) raises itemCounts[3] each time.
                    while (itemCounts[3] < 5) {
                        selectTab(3, true);
                        dirtyFlags |= 4;
                    }
                }
                break;
            default:
                break;
        }
    }

    private static void drawStateLabel(Object[] state, Graphics g) {
        // Nothing is drawn on tile type 5.
        if (tileTypeAt(((int[]) state[0])[0], ((int[]) state[0])[1]) == 5) {
            return;
        }

        int screenX = ((((int[]) state[0])[0] + ((int[]) camera[0])[0] - ((int[]) state[0])[4]) >> 8) + offsetX3;
        int screenY = ((((int[]) state[0])[1] + ((int[]) camera[0])[1] - ((int[]) state[0])[5]) >> 8) + offsetY3;
        drawSprite(state, g, 0);
        drawFrame(state, g, screenX, screenY);
        // State 2 is the armed countdown, whose number is shown 8 px above the sprite.
        if (((int[]) state[5])[0] == 2) {
            setCursorX(textBuffer, 0);
            drawStatusString(textBuffer, g, Integer.toString(((int[]) state[5])[1]), screenX, screenY - 8, 33);
        }
    }

    private static void drawSwitch(Object[] state, Graphics g) {
        int screenX = ((((int[]) state[0])[0] + ((int[]) camera[0])[0] - ((int[]) state[0])[4]) >> 8) + offsetX3;
        int screenY = ((((int[]) state[0])[1] + ((int[]) camera[0])[1] - ((int[]) state[0])[5]) >> 8) + offsetY3;
        // Frame 0 for state 0, frame 1 for any other state.
        if (((int[]) state[5])[0] == 0) {
            setCursorX(spriteFrames[((byte[]) state[2])[0]], 0);
        } else {
            setCursorX(spriteFrames[((byte[]) state[2])[0]], 1);
        }
        drawFrame(state, g, screenX, screenY);
    }

    private static void tickState(Object[] state) {
        // [5][2] holds the pickup's tile index. On tile types 6 and 7 the cooldown is pinned at 10
        // and the pickup can be neither collected nor drawn.
        if (tileTypeAtIndex(((int[]) state[5])[2]) == 6 || tileTypeAtIndex(((int[]) state[5])[2]) == 7) {
            ((int[]) state[5])[0] = 10;
            return;
        }
        // This check runs before the decrement, so it only fires on the tick the cooldown reads
        // 10.
        if (((int[]) state[5])[0] == 10 && ((int[]) state[5])[1] == 5 && itemCounts[5] == 0) {
            startPath(241, 40);
        }
        // [5][0] is a cooldown; collection needs it at 0.
        if (((int[]) state[5])[0] > 0) {
            ((int[]) state[5])[0]--;
        }
        // [5][3] is a lifetime. Zero means no expiry; counting down to 0 retires the pickup.
        if (((int[]) state[5])[3] > 0) {
            ((int[]) state[5])[3]--;
            if (((int[]) state[5])[3] == 0) {
                ((byte[]) state[2])[3] = 0;
                return;
            }
        }
        if (((int[]) state[5])[0] == 0 && Math.abs(((int[]) state[0])[0] - ((int[]) playerActor[0])[0]) < 4096
                && Math.abs(((int[]) state[0])[1] - ((int[]) playerActor[0])[1]) < 4096) {
            switch (((int[]) state[5])[1]) {
                case 1:
                    selectTab(1, true);
                    // advanceLink values 9 to 14 match the icon numbers in drawPickup; change both
                    // switches together.
                    advanceLink = 9;
                    alertTimer = 20;
                    break;
                case 2:
                    selectTab(2, true);
                    advanceLink = 10;
                    alertTimer = 20;
                    break;
                case 3:
                    selectTab(3, true);
                    advanceLink = 11;
                    alertTimer = 20;
                    break;
                case 5:
                    selectTab(5, false);
                    advanceLink = 12;
                    alertTimer = 20;
                    dirtyFlags |= 2;
                    break;
                // Heals 50, capped at 100. For example, 70 becomes 100.
                case 100:
                    health += 50;
                    if (health > 100) {
                        health = 100;
                    }
                    advanceLink = 13;
                    alertTimer = 20;
                    break;
                case 101:
                    health = 100;
                    advanceLink = 14;
                    alertTimer = 20;
                    break;
                default:
                    break;
            }
            // Kinds not listed are still consumed, with the sound played and no effect.
            dirtyFlags |= 4;
            ((byte[]) state[2])[3] = 0;
            playSound(12);
        }
    }

    private static void drawPickup(Object[] state, Graphics g) {
        if (tileTypeAtIndex(((int[]) state[5])[2]) == 6 || tileTypeAtIndex(((int[]) state[5])[2]) == 7) {
            return;
        }
        // blink while the pickup is about to vanish
        if (((int[]) state[5])[3] > 0 && ((int[]) state[5])[3] < 20 && ((int[]) state[5])[3] % 2 < 1) {
            return;
        }
        drawSprite(state, g, 0);
        int screenX = ((((int[]) state[0])[0] + ((int[]) camera[0])[0]) >> 8) + offsetX3;
        int screenY = ((((int[]) state[0])[1] + ((int[]) camera[0])[1]) >> 8) + offsetY3;
        int icon = -1;
        switch (((int[]) state[5])[1]) {
            case 1:
                icon = 9;
                break;
            case 2:
                icon = 10;
                break;
            case 3:
                icon = 11;
                break;
            case 5:
                icon = 12;
                break;
            case 100:
                icon = 13;
                break;
            case 101:
                icon = 14;
                break;
            default:
                break;
        }
        if (icon != -1) {
            drawIcon(spriteSheets[((byte[]) state[2])[0]], g, icon, screenX, screenY, 0);
        }
    }
}
