import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
    public static int frameCounter;
    public static int currentState = -1;
    public static int pendingState = -1;
    public static int menuIndex = 0;
    public static int keyState;
    public static int keyPressed;
    public static int tickCount;
    public static Object[][] spriteFrames;
    public static Object[] camera;
    public static Object[] playerObject;
    public static int bestTime = 32767;
    public static int levelIndex;
    public static int stageIndex;
    public static int scrollX;
    public static int scrollY;
    public static int targetScrollX;
    public static int targetScrollY;
    public static int spawnX;
    public static int spawnY;
    public static int health;
    public static boolean alarmActive;
    public static int timer;
    public static int timerLimit;
    public static int score;
    public static int lives;
    public static int coins;
    public static int ammo;
    public static int energy;
    public static int maxEnergy;
    public static int bonus;
    public static int combo;
    public static int comboTimer;
    public static int shakeTimer;
    public static int fadeLevel;
    public static int fadeStep;
    public static int messageTimer;
    public static int messageIndex;
    public static int cursorX;
    public static int cursorY;
    public static int viewWidth;
    public static int viewHeight;
    public static int loadProgress;
    public static int loadStep;
    public static Graphics backGraphics;
    public static int soundVolume;
    public static int vibrationTime;
    public static int pauseTimer;
    public static int hintIndex;
    public static int difficulty;
    public static Object[][] layerData;
    public static int offsetX3;
    public static int offsetY3;
    public static int mapWidth2;
    public static Object[][] actors;
    public static int actorCount;
    public static Object[][] allObjects;
    public static boolean canAttack;
    public static Object[] activeObject;

    // Fills obj[6] with count (x, y, z) triples; x and y are offset by the object's position.
    private static void buildVertices(Object[] obj, int count, int[] coords) {
        // coords must hold at least 3 * count values; any earlier obj[6] array is replaced, not
        // extended.
        obj[6] = new int[3 * count];
        int k = 0;
        for (int n = 0; n < count; n++) {
            ((int[]) obj[6])[k] = ((int[]) obj[0])[0] + (coords[k] << 8);
            k++;
            ((int[]) obj[6])[k] = ((int[]) obj[0])[1] + (coords[k] << 8);
            k++;
            ((int[]) obj[6])[k] = coords[k];
            k++;
        }
    }

    private static void runOpcode(Object[] obj) {
        Object[] o;
        // Dispatches on the type byte obj[2][3]; types with no case do nothing.
        switch (((byte[]) obj[2])[3]) {
            case 6:
                resolveSlot(obj, 7);
                return;

            case 7:
                resolveSlot(obj, 2);
                return;

            case 8:
                resolveSlot(obj, 9);
                if (((int[]) obj[5])[9] == -1) {
                    setTileNibble(tileIndexAt(((int[]) obj[0])[0], ((int[]) obj[0])[1]), 1);
                }
                return;

            case 10:
                if (((int[]) obj[5])[0] != 0 && ((int[]) obj[5])[0] != 1) {
                    setTileNibble(tileIndexAt(((int[]) obj[0])[0], ((int[]) obj[0])[1]), 4);
                    // Two identical commands are queued at the object's pixel position, the
                    // fixed-point coordinates shifted right by 8.
                    o = createCommand((byte) 16, null, 30, ((int[]) obj[0])[0] >> 8, ((int[]) obj[0])[1] >> 8, -1);
                    queueObject(o);
                    o = createCommand((byte) 16, null, 30, ((int[]) obj[0])[0] >> 8, ((int[]) obj[0])[1] >> 8, -1);
                    queueObject(o);
                    return;
                } else {
                    setTileNibble(tileIndexAt(((int[]) obj[0])[0], ((int[]) obj[0])[1]), 13);
                    return;
                }

            case 13:
                resolveSlot(obj, 2);
                return;

            case 21:
                resolveSlot(obj, 0);
                return;

            case 24:
                // Tile value is 3 while state obj[5][0] is below 4, otherwise 0. Value 0 also sets
                // bit 0x1000 on the object found by findTileIndex and value 3 clears it;
                // paintObject draws type 30 only while that bit is set.
                int i = 0;
                if (((int[]) obj[5])[0] < 4) {
                    i = 3;
                }
                // Sets a 2x2 block of tiles: the object's tile, its left neighbour and the row above.
                int tileIdx;
                setTileNibble((tileIdx = tileIndexAt(((int[]) obj[0])[0], ((int[]) obj[0])[1])) - 1, i);
                setTileNibble(tileIdx, i);
                int upperIdx;
                setTileNibble((upperIdx = tileIdx - mapWidth2) - 1, i);
                setTileNibble(upperIdx, i);
                setAnimation(obj, ((int[]) obj[5])[0]);
                int objIdx;
                // A result of -1 means no object was found, and no flag is changed.
                if ((objIdx = findTileIndex(((int[]) obj[5])[1])) != -1) {
                    if (i == 0) {
                        ((int[]) allObjects[objIdx][0])[6] |= 0x1000;
                    } else {
                        ((int[]) allObjects[objIdx][0])[6] &= 0xffffefff;
                    }
                }
                return;

            case 27:
                resolveSlot(obj, 1);
                return;

            case 37:
                ((int[]) obj[5])[4] = findTileIndex(((int[]) obj[5])[2]);
                return;

            case 80:
                if (((int[]) obj[5])[0] == 9) {
                    // Steps the animation to its last frame within this one call, before the
                    // terrain is refreshed and the tile is cleared to 0.
                    while (!isAnimationEnd(obj)) {
                        nextFrame(obj);
                    }
                    refreshTerrain(obj);
                    setTileNibble(tileIndexAt(((int[]) obj[0])[0], ((int[]) obj[0])[1]), 0);
                } else if (((int[]) obj[5])[0] == 3) {
                    setTileNibble(tileIndexAt(((int[]) obj[0])[0], ((int[]) obj[0])[1]), ((int[]) obj[5])[2]);
                } else {
                    ((byte[]) obj[2])[2] = 6;
                    if (((int[]) obj[5])[1] == 5 || ((int[]) obj[5])[1] == 4) {
                        setTileNibble(tileIndexAt(((int[]) obj[0])[0], ((int[]) obj[0])[1]), 4);
                    } else {
                        refreshTerrain(obj);
                        setTileNibble(tileIndexAt(((int[]) obj[0])[0], ((int[]) obj[0])[1]), 5);
                    }
                }
                return;

            case 89:
                if ((((int[]) obj[0])[6] & 0x40000) == 0) {
                    setTileNibble(tileIndexAt(((int[]) obj[0])[0], ((int[]) obj[0])[1]), 12);
                } else {
                    setTileNibble(tileIndexAt(((int[]) obj[0])[0], ((int[]) obj[0])[1]), 0);
                }
                return;

            case 90:
                // Runs only when slot 7 is -1 and slot 8 holds an id.
                if (((int[]) obj[5])[7] == -1 && ((int[]) obj[5])[8] != -1) {
                    for (int n = 0; n < actorCount; n++) {
                        // Null slots are skipped. Every actor whose id matches is released, not
                        // just the first one. Type 0 then makes writeObjectState skip that actor.
                        if (actors[n] != null && ((short[]) actors[n][3])[3] == ((int[]) obj[5])[8]) {
                            releaseObject(actors[n]);
                            ((byte[]) actors[n][2])[3] = 0;
                        }
                    }
                }
                return;

            default:
                return;
        }
    }

    /**
     * Advances one object by one frame, dispatching on its type byte obj[2][3].
     */
    private static void updateObject(Object[] obj) {
        // Objects with a pending delay only count it down this frame.
        if (((byte[]) obj[2])[1] > 0) {
            ((byte[]) obj[2])[1] -= 1;
            return;
        }
        // Bit 0x40000 stops both updating and drawing. Bit 0x80000 stops only updating, so such
        // objects are still painted.
        if ((((int[]) obj[0])[6] & 0x40000) != 0) {
            return;
        }
        if ((((int[]) obj[0])[6] & 0x80000) != 0) {
            return;
        }
        ((int[]) obj[0])[2] = ((int[]) obj[0])[0];
        ((int[]) obj[0])[3] = ((int[]) obj[0])[1];
        switch (((byte[]) obj[2])[3]) {
            case 1:
                updateState(obj);
                return;

            case 3:
                return;

            case 4:
                updatePlatform(obj);
                return;

            case 5:
                updateActor2(obj);
                return;

            case 6:
                updatePickup(obj);
                return;

            case 7:
                updateEffect(obj);
                return;

            case 8:
                updateLever(obj);
                return;

            case 9:
                updateToggle(obj);
                return;

            case 11:
                tickState(obj);
                return;

            case 12:
                updateEntity(obj);
                return;

            case 13:
                updateWander(obj);
                return;

            case 15:
                updateDying(obj);
                return;

            case 16:
                updatePath(obj);
                return;

            case 21:
                updateState(obj);
                return;

            case 23:
                updateHitbox(obj);
                return;

            case 24:
                updateState(obj);
                return;

            case 26:
                updateBehavior(obj);
                return;

            case 27:
                updateTargetMarker(obj);
                return;

            case 28:
                updateWalking(obj);
                return;

            case 29:
                updateAttack(obj);
                break;

            case 30:
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
            case 40:
            case 41:
            case 42:
            case 43:
            case 44:
                updateTrigger(obj);
                return;

            case 45:
                updateParticle(obj);
                return;

            case 47:
                updateSight(obj);
                return;

            case 50:
                updateTimer(obj);
                return;

            case 51:
                updateState(obj);
                return;

            case 52:
                updateState(obj);
                return;

            case 70:
                updateChaser(obj);
                return;

            case 80:
                tickBehavior(obj);
                return;

            case 89:
                updateState(obj);
                return;

            case 90:
                updateAgent(obj);
                return;

            default:
                break;
        }
    }

    /**
     * Draws one object by type. Objects with a pending delay or bit 0x40000 are not drawn.
     */
    private static void paintObject(Object[] obj, Graphics g) {
        if (((byte[]) obj[2])[1] > 0) {
            return;
        }
        if ((((int[]) obj[0])[6] & 0x40000) != 0) {
            return;
        }
        switch (((byte[]) obj[2])[3]) {
            case 1:
            case 12:
            case 51:
            case 110:
            case 120:
                drawActor2(obj, g);
                return;

            case 3:
                drawEntity(obj, g);
                return;

            case 4:
                drawActorIfVisible2(obj, g);
                return;

            case 5:
                paintActor(obj, g);
                return;

            case 6:
                paintEntity(obj, g);
                return;

            case 7:
                spawnEffect(obj);
                return;

            case 8:
                drawObject(obj, g);
                return;

            case 9:
                drawStateLabel(obj, g);
                return;

            case 10:
                drawFrame(obj, g);
                return;

            case 11:
                drawIndicator(obj, g);
                return;

            case 13:
                drawClipped(obj, g);
                return;

            case 15:
                drawIcon(obj, g);
                return;

            case 16:
                drawPathDots(obj, g);
                return;

            case 21:
                drawActorIfVisible(obj, g);
                return;

            case 23:
                return;

            case 24:
                drawActor2(obj, g);
                return;

            case 25:
                // Because + binds tighter than >>, position and camera are added in fixed point
                // and then shifted, and only then is the screen offset added: 0x1480 + 0x0200 =
                // 0x1680, which becomes 22 px. The marker sets bit 0x100000 on every draw.
                drawMarker(
                        g,
                        (((int[]) obj[0])[0] + ((int[]) camera[0])[0] >> 8) + offsetX3,
                        (((int[]) obj[0])[1] + ((int[]) camera[0])[1] >> 8)
                        + offsetY3, 0xff0000, false);
                ((int[]) obj[0])[6] |= 0x100000;
                return;

            case 26:
                drawSprite(obj, g);
                return;

            case 27:
                drawTargetMarker(obj, g);
                return;

            case 28:
                drawWalking(obj, g);
                return;

            case 29:
                drawBody(obj, g);
                break;

            case 30:
                // Types 30 and 33 with no match fall out of the switch and draw nothing.
                if ((((int[]) obj[0])[6] & 0x1000) != 0) {
                    drawMarkedObject(obj, g);
                    return;
                }
                break;

            case 33:
                // activeObject is compared by reference, so an equal but separate array does not
                // count.
                if ((canAttack) && (activeObject == obj)) {
                    drawActor2(obj, g);
                    return;
                }
                break;

            case 45:
                drawDot(obj, g);
                return;

            case 47:
                drawNameTag(obj);
                return;

            case 50:
                drawEntity2(obj, g);
                return;

            case 52:
                ((byte[]) obj[2])[0] = 17;
                // Drawn twice, with frame byte 17 and then 16. Byte 0 is left at 16 afterward,
                // whatever it held before.
                drawActor2(obj, g);
                ((byte[]) obj[2])[0] = 16;
                drawActor2(obj, g);
                return;

            case 55:
                drawAnimated(obj, g);
                return;

            case 70:
                drawActorWithMarker(obj, g);
                return;

            case 80:
                drawActor4(obj, g);
                return;

            case 87:
                drawActorFrame(obj, g);
                return;

            case 88:
                drawActorSprite(obj, g);
                return;

            case 89:
                drawActor2(obj, g);
                return;

            case 90:
                drawActor(obj, g);
                return;

            case 121:
                // Same order as the marker: fixed-point sum, then shift, then screen offset.
                drawResourceSprite(spriteFrames[((byte[]) obj[2])[0]], g,
                        ((short[]) obj[3])[1],
                        (((int[]) camera[0])[0] + ((int[]) obj[0])[0] >> 8)
                        + offsetX3,
                        (((int[]) camera[0])[1] + ((int[]) obj[0])[1] >> 8)
                        + offsetY3, 0);
                return;

            default:
                break;
        }
    }

    // Writes the object's id, type and type-specific state into buf at offset i; returns the byte count.
    private static int writeObjectState(Object[] obj, byte[] buf, int i) {
        // Objects with id -1 or type 0 write nothing and return 0.
        if (((short[]) obj[3])[3] == -1) {
            return 0;
        }
        if (((byte[]) obj[2])[3] == 0) {
            return 0;
        }
        int start = i;
        // Record layout: 2-byte id, 1 type byte, then the payload for that type.
        i = writeShort(buf, i, ((short[]) obj[3])[3]);
        buf[(i++)] = ((byte[]) obj[2])[3];
        switch (((byte[]) obj[2])[3]) {
            case 3:
                // Positions are saved as whole pixels, so the 8 fraction bits are dropped: 0x2580
                // is saved as 37.
                i = writeShort(buf, i, (short) (((int[]) obj[0])[0] >> 8));
                i = writeShort(buf, i, (short) (((int[]) obj[0])[1] >> 8));
                // Type 3 saves the global health and alarmActive, not fields of the object. Health
                // keeps only its low 8 bits.
                buf[(i++)] = (byte) health;
                buf[(i++)] = (byte) (((alarmActive)) ? 1 : 0);
                break;
            case 4:
                i = writeShort(buf, i, (short) (((int[]) obj[0])[0] >> 8));
                i = writeShort(buf, i, (short) (((int[]) obj[0])[1] >> 8));
                i = writeInt(buf, i, ((int[]) obj[0])[6]);
                buf[(i++)] = (byte) ((int[]) obj[5])[0];
                // The extra byte is present only when the state is 2, so a reader must check the
                // state byte before reading it.
                if (((int[]) obj[5])[0] == 2) {
                    buf[(i++)] = (byte) ((short[]) obj[3])[0];
                }
                break;
            case 5:
                i = writeShort(buf, i, (short) (((int[]) obj[0])[0] >> 8));
                i = writeShort(buf, i, (short) (((int[]) obj[0])[1] >> 8));
                i = writeInt(buf, i, ((int[]) obj[0])[6]);
                buf[(i++)] = (byte) ((int[]) obj[5])[4];
                buf[(i++)] = (byte) ((int[]) obj[5])[0];
                buf[(i++)] = (byte) ((short[]) obj[3])[0];
                break;
            case 6:
                i = writeShort(buf, i, (short) (((int[]) obj[0])[0] >> 8));
                i = writeShort(buf, i, (short) (((int[]) obj[0])[1] >> 8));
                break;
            case 7:
                i = writeShort(buf, i, (short) (((int[]) obj[0])[0] >> 8));
                i = writeShort(buf, i, (short) (((int[]) obj[0])[1] >> 8));
                i = writeInt(buf, i, ((int[]) obj[0])[6]);
                break;
            case 8:
                buf[(i++)] = (byte) ((int[]) obj[5])[0];
                break;
            case 9:
                // Types 9, 21 and 89 save only bit 0x40000, as 1 or 0.
                buf[(i++)] = (byte) ((((int[]) obj[0])[6] & 0x40000) != 0 ? 1 : 0);
                break;
            case 11:
                i = writeInt(buf, i, ((int[]) obj[0])[6]);
                break;
            case 21:
                buf[(i++)] = (byte) ((((int[]) obj[0])[6] & 0x40000) != 0 ? 1 : 0);
                break;
            case 24:
                buf[(i++)] = (byte) ((int[]) obj[5])[0];
                break;
            case 27:
                buf[(i++)] = (byte) ((int[]) obj[5])[0];
                break;
            // Types 33 and 43 are left out of this list. Type 33 has its own case below, and type
            // 43 writes only the 3-byte header.
            case 30:
            case 31:
            case 32:
            case 34:
            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
            case 40:
            case 41:
            case 42:
            case 44:
                i = writeInt(buf, i, ((int[]) obj[0])[6]);
                break;
            case 33:
                i = writeInt(buf, i, ((int[]) obj[0])[6]);
                i = writeInt(buf, i, ((int[]) obj[5])[2]);
                i = writeInt(buf, i, ((int[]) obj[5])[3]);
                break;
            case 50:
                i = writeShort(buf, i, (short) (((int[]) obj[0])[0] >> 8));
                i = writeShort(buf, i, (short) (((int[]) obj[0])[1] >> 8));
                buf[(i++)] = (byte) ((short[]) obj[3])[0];
                break;
            case 51:
                buf[(i++)] = (byte) ((short[]) obj[3])[0];
                break;
            case 52:
                buf[(i++)] = (byte) ((short[]) obj[3])[0];
                break;
            case 70:
                i = writeShort(buf, i, (short) (((int[]) obj[0])[0] >> 8));
                i = writeShort(buf, i, (short) (((int[]) obj[0])[1] >> 8));
                // Saves 1 only for state 4, so any other state is saved as 0.
                buf[(i++)] = (byte) (((((int[]) obj[5])[0] == 4)) ? 1 : 0);
                break;
            case 80:
                i = writeShort(buf, i, (short) (((int[]) obj[0])[0] >> 8));
                i = writeShort(buf, i, (short) (((int[]) obj[0])[1] >> 8));
                buf[(i++)] = (byte) ((int[]) obj[5])[0];
                buf[(i++)] = (byte) ((int[]) obj[5])[2];
                break;
            case 89:
                buf[(i++)] = (byte) ((((int[]) obj[0])[6] & 0x40000) != 0 ? 1 : 0);
                break;
            default:
                break;
        }

        // Returns the number of bytes written. The largest record is 15 bytes (type 33), and buf
        // must have that much room past i.
        return (i - start);
    }

}
