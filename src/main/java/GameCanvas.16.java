import com.nokia.mid.ui.DirectGraphics;

import java.io.ByteArrayInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public static DirectGraphics directGraphics;
    public static int accelCharge;
    public static int pendingIndex = -1;
    public static int selectedIndex = -1;
    public static int phase = 0;
    public static int pauseTimer;
    public static int blinkTimer;
    public static int advanceLink;
    public static Object[][] spriteFrames;
    public static Object[] camera;
    public static Object[] sceneObjects;
    public static Object[] playerActor;
    public static int minDistance = 32767;
    public static int alertTimer;
    public static int gameState;
    public static int direction;
    public static int scrollX;
    public static int scrollY;
    public static int activeCount;
    public static int lives3;
    public static int level4;
    public static int tickCount;
    public static int offsetX;
    public static int offsetY;
    public static boolean isPaused2;
    public static boolean isMoving;
    public static boolean isPaused3;
    public static int aimOffset;
    public static int lastKey;
    public static int itemCount;
    /**
     * Indexes 0 to 3 step up, down, left and right in screen coordinates, where y grows downward.
     */
    public static final int[] dirDeltaX = {0, 0, -1, 1};
    public static final int[] dirDeltaY = {-1, 1, 0, 0};
    public static int lives2;
    public static int ammo;
    public static int ammo2;
    public static boolean isAlerted;
    public static final int backBufferWidth;
    public static Object[][] spriteSheets;
    public static long lastTime2;
    public static Graphics backGraphics;
    public static int animTick;
    public static int clockTicks;
    public static int animIndex;
    public static int activeItemCount;
    public static Image spriteSheet;
    public static int entityCount;
    public static byte[] dataArr;
    public static byte[] entityType;
    public static byte[] entityGroups;
    public static short[] entityIds;
    public static int exitCount;
    public static byte[] exitIds;
    public static short[][][] mapLayers;
    public static Object[][] itemTable;
    public static Object[] cameraTarget;
    public static byte cameraMode;
    public static int cameraOffsetX2;
    public static int cameraOffsetY2;
    public static int bossPhase;
    public static int offsetX3;
    public static int offsetY3;
    public static Object[] hitEntity;
    public static byte[] tileAttrs;
    public static int mapWidth2;
    public static int dataLength;
    public static Object[][] entities;
    public static int entityCount2;
    public static Object[][] itemSprites;
    public static int itemCount2;
    public static Object[][] allObjects;
    public static Object[][] actors;
    public static int actorCount;
    public static int centerX;
    public static int centerY;
    public static int[] particleX2;
    public static int[] particleY2;
    public static int[] particleChar;
    public static Random random;
    public static ByteArrayInputStream[] soundStreams;

    private static void spawnEffect(Object[] obj, int effect) {
        // The effect is placed at obj's pixel position, with the 8 fraction bits dropped.
        Object[] particle = createCommand((byte) 11, new int[]{effect, 1}, 6, ((int[]) obj[0])[0] >> 8, ((int[]) obj[0])[1] >> 8, -1);
        queueObject(particle);
    }

    /**
     * Skips indexes outside the map and tiles with attribute bit 8. Only types 6 and 7 get an
     * effect, placed at the tile's centre pixel. With mapWidth2 of 20, index 45 is column 5, row
     * 2, so x is 88 and y is 40.
     */
    private static void spawnAtTile(int index) {
        if (index < 0 || index >= dataLength || (tileAttrs[index] & 8) != 0) {
            return;
        }
        int x = ((index % mapWidth2) * 16) + 8;
        int y = ((index / mapWidth2) * 16) + 8;
        int type = tileTypeAtIndex(index);
        if (type == 6 || type == 7) {
            Object[] particle = createCommand((byte) 12, null, 10, x, y, -1);
            queueObject(particle);
        }
    }

    /**
     * obj[5][0] counts updates. At 35, if obj[5][1] is 1, the effect spreads to the left, right
     * and lower tiles, and to the upper tile only if it is type 6. At 40 the tile area is marked
     * with 13.
     */
    private static void updateEntity(Object[] obj) {
        advanceOrStop(obj);
        int counter = ((int[]) obj[5])[0] + 1;
        ((int[]) obj[5])[0] = counter;
        if (counter == 35) {
            if (((int[]) obj[5])[1] == 1) {
                int tileIdx = tileIndexAt(((int[]) obj[0])[0], ((int[]) obj[0])[1]);
                spawnAtTile(tileIdx - 1);
                spawnAtTile(tileIdx + 1);
                spawnAtTile(tileIdx + mapWidth2);
                if (tileTypeAtIndex(tileIdx - mapWidth2) == 6) {
                    spawnAtTile(tileIdx - mapWidth2);
                }
            }
        } else if (counter == 40) {
            markTileArea(tileIndexAt(((int[]) obj[0])[0], ((int[]) obj[0])[1]), 13);
        }
        int tileIdx2 = tileIndexAt(((int[]) obj[0])[0], ((int[]) obj[0])[1]);
        // On every fifth animTick, entities of type 3, 4, 5, 8 or 13 on the same tile get
        // updateState with 40.
        if (animTick % 5 == 0) {
            for (int i = 0; i < entityCount2; i++) {
                Object[] other = entities[i];
                if (other != null && ((((byte[]) other[2])[3] == 3 || ((byte[]) other[2])[3] == 8 || ((byte[]) other[2])[3] == 4 || ((byte[]) other[2])[3] == 13 || ((byte[]) other[2])[3] == 5) && tileIdx2 == tileIndexAt(((int[]) other[0])[0], ((int[]) other[0])[1]))) {
                    updateState(entities[i], 40);
                }
            }
        }
    }

    /**
     * Returns true only when (x, y) falls in a 32 by 16 pixel box whose top-left is the tile under
     * obj, since 8192 and 4096 are 32 and 16 pixels in 8.8. For example, tile column 3 gives x
     * from 12288 to 20480.
     */
    private static boolean canReachArea(Object[] obj, int x, int y) {
        if (((short[]) obj[3])[0] == 6) {
            return false;
        }
        if ((((int[]) obj[0])[6] & 0x40000) != 0) {
            return false;
        }
        if (gameState >= 30 && gameState <= 34 || gameState == 127) {
            return false;
        }
        int tileIdx = tileIndexAt(((int[]) obj[0])[0], ((int[]) obj[0])[1]);
        int tx = tileIdx % mapWidth2;
        int ty = tileIdx / mapWidth2;
        int[] area = {tx * 16 << 8, ty * 16 << 8, (tx * 16 << 8) + 8192, (ty * 16 << 8) + 4096};
        return containsPoint(x, y, area);
    }

    private static void checkPlayerInArea(Object[] obj) {
        advanceOrStop(obj);
        if (isAnimationEnd(obj) && ((short[]) obj[3])[0] == 5) {
            ((byte[]) obj[2])[2] = 2;
            setAnimation(obj, 6);
        }
        if (gameState >= 30 && gameState <= 34 || gameState == 127) {
            return;
        }
        int[] bounds = getBounds(obj);
        int[] area = new int[4];
        ((int[]) obj[5])[0] = 0;
        if (((short[]) obj[3])[0] == 0) {
            area[0] = bounds[0] - 2048;
            area[1] = bounds[1] - 2048;
            area[2] = bounds[2] + 2048;
            area[3] = bounds[3] + 2048;
            if (containsPoint(((int[]) playerActor[0])[0], ((int[]) playerActor[0])[1], area)) {
                ((int[]) obj[5])[0] = 1;
            }
        }
    }

    private static void drawEntity2(Object[] obj, Graphics graphics) {
        // World positions are 8.8 fixed point. Adding the camera and subtracting the anchor in
        // obj[0][4] and obj[0][5] before the >>8 gives screen pixels.
        int screenX = (((((int[]) obj[0])[0] + ((int[]) camera[0])[0]) - ((int[]) obj[0])[4]) >> 8) + offsetX3;
        int screenY = (((((int[]) obj[0])[1] + ((int[]) camera[0])[1]) - ((int[]) obj[0])[5]) >> 8) + offsetY3;
        drawFrame(obj, graphics, screenX, screenY);
        // The indicator alternates between two frames each tick and is drawn 32 pixels above the
        // entity.
        if (((int[]) obj[5])[0] == 1) {
            int frame = animTick % 2;
            drawSpriteFrame(spriteSheets[6], graphics, 20, frame, screenX, screenY - 32, 0);
        }
    }

    /**
     * Bit 0x4000 of obj[0][6] latches the trigger so its action runs once per entry, and
     * updateTrigger clears it whenever the tracked position leaves the area. Bit 0x2000 makes the
     * trigger one-shot by also clearing bit 0x1000, the arm bit that updateTrigger checks first.
     */
    private static void handleAction(Object[] obj) {
        if ((((int[]) obj[0])[6] & 0x4000) != 0) {
            return;
        }
        ((int[]) obj[0])[6] |= 0x4000;
        if ((((int[]) obj[0])[6] & 0x2000) != 0) {
            ((int[]) obj[0])[6] &= -4097;
        }
        switch (((int[]) obj[5])[0]) {
            case 30:
                // In state 19 the latch stays set, so this entry does not fire again until the
                // player leaves and comes back.
                if (gameState == 19) {
                    return;
                }
                // In gameState 20 to 23, unless bossPhase is 17, the latch is cleared so the
                // transition is tried again on the next update inside the area.
                if (gameState >= 20 && gameState <= 23 && bossPhase != 17) {
                    ((int[]) obj[0])[6] &= -16385;
                    return;
                }
                clearTargets();
                enterScreen(((int[]) obj[5])[1], ((int[]) obj[5])[2], ((int[]) obj[5])[3], ((int[]) obj[5])[4]);
                return;
            case 31:
                switch (((int[]) obj[5])[1]) {
                    case -10:
                        for (int i = 0; i < entityCount; i++) {
                            // Only the first matching entry is marked.
                            if (dataArr[i] == 1 && entityType[i] == 3 && entityGroups[i] == bossPhase && entityIds[i] == ((short[]) obj[3])[3]) {
                                markEntryDirty(i);
                                return;
                            }
                        }
                        return;
                    case -2:
                        // obj[4] holds the area in 8.8 fixed point: >>8 gives pixels and /16 gives
                        // tiles. Both loops are inclusive, so edge tiles count. For example, a
                        // right edge of 40960 is pixel 160, which is tile 10.
                        int minX = (((int[]) obj[4])[0] >> 8) / 16;
                        int minY = (((int[]) obj[4])[1] >> 8) / 16;
                        int maxX = (((int[]) obj[4])[2] >> 8) / 16;
                        int maxY = (((int[]) obj[4])[3] >> 8) / 16;
                        for (int tx = minX; tx <= maxX; tx++) {
                            for (int ty = minY; ty <= maxY; ty++) {
                                int type2 = tileTypeAtIndex(tx + (ty * mapWidth2));
                                if (type2 == 6 || type2 == 7) {
                                    Object[] particle = createCommand((byte) 12, null, 10, (tx * 16) + 8, (ty * 16) + 8, -1);
                                    queueObject(particle);
                                }
                            }
                        }
                        return;
                    case -1:
                        updateState(playerActor, 1000);
                        return;
                    default:
                        triggerAt(((int[]) obj[5])[1], -1, -1);
                        return;
                }
            case 32:
                for (int i2 = 0; i2 < itemCount2; i2++) {
                    if (((short[]) itemSprites[i2][3])[3] == ((int[]) obj[5])[1]) {
                        ((int[]) itemSprites[i2][0])[6] |= 4096;
                        return;
                    }
                }
                killSpriteOfType(((int[]) obj[5])[1]);
                return;
            case 33:
                // In other states the latch stays set, so this fires only if the player re-enters
                // during state 21 or 22.
                if (gameState != 22 && gameState != 21) {
                    break;
                } else {
                    // Keeps the player and the scene object from being right of the trigger's x.
                    if (((int[]) playerActor[0])[0] > ((int[]) obj[0])[0]) {
                        ((int[]) playerActor[0])[0] = ((int[]) obj[0])[0];
                        ((int[]) sceneObjects[0])[0] = ((int[]) obj[0])[0];
                    }
                    changeScene(playerActor, 23);
                    setState(sceneObjects, 9);
                    ((int[]) sceneObjects[0])[6] |= 131072;
                    releaseCursorTarget(hitEntity);
                    return;
                }
            case 34:
                if (((int[]) obj[5])[1] <= 0) {
                    triggerAt(((int[]) obj[5])[2], ((int[]) obj[5])[3], ((int[]) obj[5])[4]);
                }
                startEvent(((int[]) obj[5])[1], ((int[]) obj[5])[2], ((int[]) obj[5])[3], ((int[]) obj[5])[4]);
                return;
            case 35:
                // updateTrigger adds 1 to obj[5][1] on every update of a type 35 trigger, armed or
                // not. A drop is spawned once the count passes 120, and the count restarts from 0.
                if (((int[]) obj[5])[1] > 120) {
                    int px = ((int[]) playerActor[0])[0] >> 8;
                    int py = ((int[]) playerActor[0])[1] >> 8;
                    int angle = randomInt(361);
                    // Drop appears on a circle of radius 70 around the player
                    Object[] droplet = createCommand((byte) 15, null, 28, px + ((cosFixed(angle) * 70) / 256), py + ((sinFixed(angle) * 70) / 256), -1);
                    queueObject(droplet);
                    ((int[]) obj[5])[1] = 0;
                    return;
                }
                break;
            case 36:
                boolean found = false;
                int i3 = 0;
                while (true) {
                    if (i3 >= exitCount) {
                        break;
                    } else if (exitIds[i3] == ((int[]) obj[5])[1]) {
                        found = true;
                        break;
                    } else {
                        i3++;
                    }
                }
                // The entry is added only for an id listed in exitIds, and the trigger then
                // disarms itself. Otherwise it stays armed but latched until the player re-enters.
                if (found) {
                    addEntry((byte) ((int[]) obj[5])[1], (byte) ((int[]) obj[5])[2], (short) ((int[]) obj[5])[3], (byte) ((int[]) obj[5])[4], (short) ((int[]) obj[5])[5], (byte) ((int[]) obj[5])[6], (short) ((int[]) obj[5])[7]);
                    ((int[]) obj[0])[6] &= -4097;
                    return;
                }
                break;
            case 37:
                if (((int[]) obj[5])[3] == 0) {
                    activateItem(((int[]) obj[5])[1]);
                } else {
                    setItemById(((int[]) obj[5])[1], false);
                }
                return;
            // Puts the player back at the position held in slots 2 and 3 and clears the latch, so
            // the trigger is tested again on the next update.
            case 38:
                ((int[]) playerActor[0])[0] = ((int[]) playerActor[0])[2];
                ((int[]) playerActor[0])[1] = ((int[]) playerActor[0])[3];
                ((int[]) obj[0])[6] &= -16385;
                if (((int[]) obj[5])[1] == 2) {
                    updateState(playerActor, 100);
                    return;
                } else if (((int[]) obj[5])[1] == 1) {
                    if (gameState >= 20 && gameState <= 23) {
                        stepInDirection(playerActor, 8);
                        changeScene(playerActor, 22);
                        setState(sceneObjects, 8);
                        updateObject(sceneObjects);
                    } else {
                        changeScene(playerActor, 86);
                    }
                    updateState(playerActor, 10);
                    return;
                }
                break;
            case 39:
                int itemIdx = findTileIndex(((int[]) obj[5])[2]);
                // A -1 from findTileIndex leaves the camera with no target.
                cameraTarget = itemIdx == -1 ? null : allObjects[itemIdx];
                cameraMode = (byte) ((int[]) obj[5])[1];
                cameraOffsetX2 = ((int[]) obj[5])[3];
                cameraOffsetY2 = ((int[]) obj[5])[4];
                ((int[]) obj[0])[6] &= -16385;
                return;
            case 40:
                int x = (((int[]) obj[0])[0] >> 8) + (((int[]) obj[5])[1] * 16);
                int y = (((int[]) obj[0])[1] >> 8) + (((int[]) obj[5])[2] * 16);
                Object[] barrel = createCommand((byte) 28, new int[]{((int[]) obj[5])[3]}, 42, x, y, -1);
                queueObject(barrel);
                break;
            case 41:
                centerX = ((int[]) obj[0])[0];
                centerY = ((int[]) obj[0])[1];
                initSparkles();
                playSound(17);
                // Slot 20 of the particle arrays is set apart from the 20 sparkles filled in the
                // loop, so these arrays need at least 21 entries.
                particleX2[20] = ((int[]) obj[5])[1];
                particleY2[20] = ((int[]) obj[5])[2];
                for (int i4 = 0; i4 < 20; i4++) {
                    switch (((int[]) obj[5])[3]) {
                        case 0:
                            particleChar[i4] = 135 + randomInt(1);
                            break;
                        case 1:
                            particleChar[i4] = 136 + randomInt(3);
                            break;
                        case 2:
                            particleChar[i4] = 139 + randomInt(4);
                            break;
                        case 3:
                            particleChar[i4] = 143 + randomInt(3);
                            break;
                        case 4:
                            particleChar[i4] = 146 + randomInt(1);
                            break;
                        case 5:
                            particleChar[i4] = 147 + randomInt(1);
                            break;
                        // An unknown style leaves the earlier characters in place.
                        default:
                            continue;
                    }
                }
                particleChar[20] = 135;
                return;
            case 42:
                for (int i5 = 0; i5 < actorCount; i5++) {
                    Object[] entity = actors[i5];
                    if (entity != null && ((short[]) entity[3])[3] == ((int[]) obj[5])[1]) {
                        // Only an entity whose obj[5][0] is 13 or lower is engaged. Either way the
                        // search stops at the first id match.
                        if (((int[]) entity[5])[0] <= 13) {
                            aimAtTarget(entity);
                            ((int[]) entity[5])[10] = 0;
                            ((int[]) entity[5])[14] = 0;
                            setAnimation(entity, 12 + ((int[]) actors[i5][5])[2]);
                            setState(entity, 7);
                            isMoving = true;
                            aimOffset = 0;
                            lastKey = 0;
                            ((int[]) playerActor[0])[0] = ((int[]) obj[0])[0];
                            ((int[]) playerActor[0])[1] = ((int[]) obj[0])[1];
                            snapToTileCenter(playerActor);
                            direction = getDirectionBetween(playerActor, entity);
                            offsetX = 0;
                            offsetY = 0;
                            changeScene(playerActor, 111);
                            // direction must be 0 to 3 to index dirDeltaX and dirDeltaY. The
                            // lookup is one tile (16 pixels, shifted into 8.8) past the trigger
                            // position in that direction.
                            sceneObjects = findNpcAt(((int[]) obj[0])[0] + (16 * dirDeltaX[direction] << 8), ((int[]) obj[0])[1] + (16 * dirDeltaY[direction] << 8));
                        }
                        return;
                    }
                }
                break;
            case 43:
                // In these states the trigger is unlatched and kept armed, so it is tried again on
                // each update while inside.
                if (gameState == 123 || gameState == 120 || ((short[]) playerActor[3])[0] == 129) {
                    ((int[]) obj[0])[6] &= -16385;
                    ((int[]) obj[0])[6] |= 4096;
                    return;
                }
                int itemIdx2 = findTileIndex(((int[]) obj[5])[2]);
                if (itemIdx2 != -1) {
                    itemCount = ((int[]) obj[5])[3];
                    sceneObjects = allObjects[itemIdx2];
                    // Mode 0 moves the player to the middle of the area. In both modes the scene
                    // object sits 4096 (16 pixels) left of the player, and in mode 0 it is also
                    // 256 (1 pixel) lower.
                    if (((int[]) obj[5])[1] == 0) {
                        ((int[]) playerActor[0])[0] = (((int[]) obj[4])[0] + ((int[]) obj[4])[2]) / 2;
                        ((int[]) playerActor[0])[1] = (((int[]) obj[4])[1] + ((int[]) obj[4])[3]) / 2;
                        ((int[]) sceneObjects[0])[0] = ((int[]) playerActor[0])[0] - 4096;
                        ((int[]) sceneObjects[0])[1] = ((int[]) playerActor[0])[1] + 256;
                        setupDefaultActor(playerActor);
                    } else {
                        ((int[]) sceneObjects[0])[0] = ((int[]) playerActor[0])[0] - 4096;
                        ((int[]) sceneObjects[0])[1] = ((int[]) playerActor[0])[1];
                        setupSpecialActor(playerActor);
                    }
                }
                break;
            case 44:
                int extra = ((int[]) obj[5])[3];
                // For -1 and -2 the latch is cleared and the arm bit set, so the event restarts on
                // every update inside the area with 2 passed on. While isPaused2 is set, -2 does
                // nothing and stays latched.
                if (extra == -1) {
                    ((int[]) obj[0])[6] &= -16385;
                    ((int[]) obj[0])[6] |= 4096;
                    extra = 2;
                } else if (extra == -2) {
                    if (isPaused2) {
                        return;
                    }
                    ((int[]) obj[0])[6] &= -16385;
                    ((int[]) obj[0])[6] |= 4096;
                    extra = 2;
                }
                startEvent(((int[]) obj[5])[1], 40, ((int[]) obj[5])[2], extra);
                return;
            default:
                break;
        }
    }

    // Runs the trigger's action while the player (or the tracked object) is inside its area.
    private static void updateTrigger(Object[] obj) {
        // A type 33 trigger marks its bounds valid on every update, so getBounds keeps returning
        // the stored obj[4].
        if (((byte[]) obj[2])[3] == 33) {
            advanceOrStop(obj);
            ((boolean[]) obj[1])[0] = true;
        }
        if (((byte[]) obj[2])[3] == 35) {
            int[] iArr = (int[]) obj[5];
            iArr[1] = iArr[1] + 1;
        }
        // Only armed triggers (bit 0x1000) test their area. The counters above still advance while
        // a trigger is disarmed.
        if ((((int[]) obj[0])[6] & 4096) == 0) {
            return;
        }
        int playerX = ((int[]) playerActor[0])[0];
        int playerY = ((int[]) playerActor[0])[1];
        if (((byte[]) obj[2])[3] == 37) {
            // The tracked object's index is cached in obj[5][4]. It is looked up again by the id
            // in obj[5][2] when the slot is empty or now holds a different id.
            if (((int[]) obj[5])[4] == -1 || allObjects[((int[]) obj[5])[4]] == null || ((short[]) allObjects[((int[]) obj[5])[4]][3])[3] != ((int[]) obj[5])[2]) {
                ((int[]) obj[5])[4] = findTileIndex(((int[]) obj[5])[2]);
            }
            // With no such object the latch keeps its state and nothing fires this update.
            if (((int[]) obj[5])[4] == -1) {
                return;
            }
            Object[] entity = allObjects[((int[]) obj[5])[4]];
            playerX = ((int[]) entity[0])[0];
            playerY = ((int[]) entity[0])[1];
        }
        // The area test is inclusive on all four edges. Being outside clears the 0x4000 latch, so
        // the action can fire again on the next entry.
        if (playerX < ((int[]) obj[4])[0]) {
            ((int[]) obj[0])[6] &= -16385;
        } else if (playerX > ((int[]) obj[4])[2]) {
            ((int[]) obj[0])[6] &= -16385;
        } else if (playerY < ((int[]) obj[4])[1]) {
            ((int[]) obj[0])[6] &= -16385;
        } else if (playerY > ((int[]) obj[4])[3]) {
            ((int[]) obj[0])[6] &= -16385;
        } else {
            handleAction(obj);
        }
    }

    private static void drawMarker(Object[] obj, Graphics graphics) {
        // The marker is hidden under the same condition that makes case 30 of handleAction wait.
        if (gameState >= 20 && gameState <= 23 && bossPhase != 17) {
            return;
        }
        int screenX = ((((((int[]) obj[4])[0] + ((int[]) obj[4])[2]) / 2) + ((int[]) camera[0])[0]) >> 8) + offsetX3;
        int screenY = ((((((int[]) obj[4])[1] + ((int[]) obj[4])[3]) / 2) + ((int[]) camera[0])[1]) >> 8) + offsetY3;
        // The frame count of frame 31 is used for every marker variant 31 + obj[5][5].
        int frame = animTick % getFrameCount(spriteSheets[6], 31);
        drawSpriteFrame(spriteSheets[6], graphics, 31 + ((int[]) obj[5])[5], frame, screenX, screenY, 0);
    }

    // Bounds are cached in obj[4] in 8.8 fixed point; obj[1][0] marks them valid.
    private static int[] getBounds(Object[] obj) {
        if (((boolean[]) obj[1])[0]) {
            return (int[]) obj[4];
        }
        if ((int[]) obj[4] == null) {
            obj[4] = new int[4];
        }
        // With no sprite (obj[2][0] of -1), the array is returned unfilled and not marked valid.
        // Whichever of obj[3][2], obj[3][0] or obj[3][1] is non-negative first decides how bounds
        // are measured. Bit 0x10000 is masked out of the flags passed on.
        if (((byte[]) obj[2])[0] != -1) {
            if (((short[]) obj[3])[2] >= 0) {
                measureSpriteBounds(spriteFrames[((byte[]) obj[2])[0]], (int[]) obj[4], ((short[]) obj[3])[0], ((short[]) obj[3])[1], ((int[]) obj[0])[0] >> 8, ((int[]) obj[0])[1] >> 8, ((int[]) obj[0])[6] & -65537);
            } else if (((short[]) obj[3])[0] >= 0) {
                measureSpriteEdges(spriteFrames[((byte[]) obj[2])[0]], (int[]) obj[4], ((short[]) obj[3])[0], ((int[]) obj[0])[0] >> 8, ((int[]) obj[0])[1] >> 8, ((int[]) obj[0])[6] & -65537);
            } else if (((short[]) obj[3])[1] >= 0) {
                measureTileEdges(spriteFrames[((byte[]) obj[2])[0]], (int[]) obj[4], ((short[]) obj[3])[1], ((int[]) obj[0])[0] >> 8, ((int[]) obj[0])[1] >> 8, ((int[]) obj[0])[6] & -65537);
            }
            ((int[]) obj[4])[0] = (((int[]) obj[4])[0] << 8) - ((int[]) obj[0])[4];
            ((int[]) obj[4])[1] = (((int[]) obj[4])[1] << 8) - ((int[]) obj[0])[5];
            ((int[]) obj[4])[2] = (((int[]) obj[4])[2] << 8) - ((int[]) obj[0])[4];
            ((int[]) obj[4])[3] = (((int[]) obj[4])[3] << 8) - ((int[]) obj[0])[5];
            ((boolean[]) obj[1])[0] = true;
        }
        return (int[]) obj[4];
    }

    /**
     * Rects are {left, top, right, bottom} with inclusive edges, so rects that only touch count as
     * overlapping.
     */
    private static boolean intersects(int[] first, int[] second) {
        if (first[0] > second[2]) {
            return false;
        }
        if (first[2] < second[0]) {
            return false;
        }
        if (first[1] > second[3]) {
            return false;
        }
        if (first[3] < second[1]) {
            return false;
        }
        return true;
    }

    /**
     * Points on an edge count as inside.
     */
    private static boolean containsPoint(int x, int y, int[] rect) {
        if (x < rect[0]) {
            return false;
        }
        if (x > rect[2]) {
            return false;
        }
        if (y < rect[1]) {
            return false;
        }
        if (y > rect[3]) {
            return false;
        }
        return true;
    }
}
