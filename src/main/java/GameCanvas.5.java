import com.nokia.mid.ui.DirectGraphics;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All fields are static, so every instance of this canvas shares one game state.
 */
public final class GameCanvas extends Canvas implements Runnable
{
    public static DirectGraphics directGraphics;
    public static int selectedIndex;
    public static int currentLevel;
    public static int entrySpawnType;
    public static int opacity;
    public static int entryId;
    public static Object[][] spriteFrames;
    public static Object[] camera;
    public static int direction;
    public static int score;
    public static Object[] actorsScript;
    public static int perkIndex;
    public static final int MAX_ITEMS;
    public static Graphics backGraphics;
    public static long randomSeed;
    public static Image spriteSheet;
    public static byte animationFrameDuration;
    public static byte[] tileAttrs;
    public static int mapWidth2;
    public static int mapHeight;
    
    /**
     * Builds an object of the given type at x, y. createState makes the shared slots, the type
     * goes into byte 3 of slot 2, and each case fills slot 5 with its own int data. Positions in
     * slot 0 are fixed point with 8 fraction bits, so 256 is one pixel and 4096 one 16-pixel tile.
     * The args array is read by index without length checks, so each type must get at least as
     * many entries as its case reads.
     */
    private static Object[] createCommand(final byte type, final int[] args, final int x, final int y, final int spriteId, final int layer) {
        final Object[] state = createState(x, y, spriteId, layer);
        ((byte[])state[2])[3] = type;
        switch (((byte[])state[2])[3]) {
            // Unknown types get only the shared slots from createState, with the type set.
            default: {
                return state;
            }
            case 110: {
                setAnimation(state, args[0]);
                return state;
            }
            case 1: {
                setAnimation(state, args[0]);
                return state;
            }
            case 120: {
                // Types 120 and 121 get the same setup. args[1] goes to index 1 of slot 3, and
                // indices 0 and 2 are -1.
                state[5] = new int[1];
                ((short[])state[3])[2] = -1;
                ((short[])state[3])[0] = -1;
                ((short[])state[3])[1] = (short)args[1];
                return state;
            }
            case 121: {
                state[5] = new int[1];
                ((short[])state[3])[2] = -1;
                ((short[])state[3])[0] = -1;
                ((short[])state[3])[1] = (short)args[1];
                return state;
            }
            case 3: {
                resetFields(state);
                return state;
            }
            case 4: {
                state[5] = new int[11];
                ((int[])state[5])[1] = 1;
                // Two values of byte 0 of slot 2, 37 and 2, get a fixed setup and read args[0] as
                // an animation. Every other value reads args[0] to args[3], and reads args[4] only
                // when args[1] is 1.
                if (((byte[])state[2])[0] == 37) {
                    ((int[])state[5])[2] = 4;
                    ((int[])state[5])[3] = 1;
                    setState(state, 2);
                    setAnimation(state, args[0]);
                    return state;
                }
                if (((byte[])state[2])[0] == 2) {
                    ((int[])state[5])[2] = 1;
                    // An args[0] of -1 selects mode 21 with animation 0 instead of naming an
                    // animation.
                    if (args[0] == -1) {
                        ((int[])state[5])[3] = 21;
                        setState(state, 1);
                        setAnimation(state, 0);
                        return state;
                    }
                    ((int[])state[5])[3] = 1;
                    setState(state, 2);
                    setAnimation(state, args[0]);
                    return state;
                }
                ((int[])state[5])[2] = args[0];
                ((int[])state[5])[3] = args[1];
                ((int[])state[5])[4] = args[2];
                // The mode in index 3 picks the starting state: 0 gives 3, 1 gives 2, 10 gives 5,
                // 21 gives 1, and any other mode gives 0 with animation 0.
                switch (((int[])state[5])[3]) {
                    case 0: {
                        setState(state, 3);
                        break;
                    }
                    case 1: {
                        setState(state, 2);
                        setAnimation(state, args[4]);
                        break;
                    }
                    case 10: {
                        setState(state, 5);
                        break;
                    }
                    case 21: {
                        setState(state, 1);
                        break;
                    }
                    default: {
                        setState(state, 0);
                        setAnimation(state, 0);
                        break;
                    }
                }
                // An args[3] of 0 sets bit 18 (0x40000) of the flag word.
                if (args[3] == 0) {
                    ((int[])state[0])[6] |= 262144;
                }
                return state;
            }
            case 55: {
                state[5] = new int[2];
                ((int[])state[5])[0] = args[0];
                ((int[])state[5])[1] = args[1];
                ((short[])state[3])[0] = -1;
                ((short[])state[3])[2] = -1;
                ((short[])state[3])[1] = 0;
                return state;
            }
            case 87: {
                state[5] = new int[1];
                ((int[])state[5])[0] = args[0];
                ((short[])state[3])[2] = -1;
                ((short[])state[3])[0] = -1;
                ((short[])state[3])[1] = (short)args[0];
                // An args[0] of 0 sets nibble value 3 on the tile one index before this one. Any
                // other value sets it on the tile one index after.
                if (((int[])state[5])[0] == 0) {
                    setTileNibble(tileIndexAt(((int[])state[0])[0], ((int[])state[0])[1]) - 1, 3);
                    return state;
                }
                setTileNibble(tileIndexAt(((int[])state[0])[0], ((int[])state[0])[1]) + 1, 3);
                return state;
            }
            case 5: {
                state[5] = new int[12];
                // args[0] picks the state: 0 gives 5, 1 gives 13, anything else gives 21. args[1]
                // is stored at index 2 and also chosen as the animation.
                if (args[0] == 0) {
                    setState(state, 5);
                }
                else if (args[0] == 1) {
                    setState(state, 13);
                }
                else {
                    setState(state, 21);
                }
                ((int[])state[5])[2] = args[1];
                ((int[])state[5])[1] = 100;
                setAnimation(state, 0 + ((int[])state[5])[2]);
                ((int[])state[5])[5] = randomInt(6);
                ((byte[])state[2])[4] = 20;
                return state;
            }
            case 70: {
                state[5] = new int[3];
                // Bit 0 of args[0] picks the animation base, 11 when clear and 7 when set.
                if ((args[0] & 0x1) == 0x0) {
                    ((int[])state[5])[1] = 11;
                }
                else {
                    ((int[])state[5])[1] = 7;
                }
                if ((args[0] & 0x2) == 0x0) {
                    setState(state, 1);
                }
                else {
                    // With bit 1 set, the object starts in state 4 and plays animation base + 2
                    // through to its end before returning. The loop stops only when isAnimationEnd
                    // reports the end, so that animation must reach one.
                    setState(state, 4);
                    setAnimation(state, ((int[])state[5])[1] + 2);
                    while (!isAnimationEnd(state)) {
                        advanceOrStop(state);
                    }
                }
                ((int[])state[5])[2] = 2 + args[1];
                snapToTileCenter(state);
                ((int[])state[0])[1] -= 256;
                return state;
            }
            case 13: {
                state[5] = new int[4];
                setState(state, 0);
                ((int[])state[5])[1] = randomInt(4);
                ((int[])state[5])[2] = args[1];
                ((int[])state[0])[6] |= 196608;
                snapToTileCenter(state);
                return state;
            }
            case 21: {
                state[5] = new int[1];
                ((int[])state[5])[0] = args[1];
                setAnimation(state, args[0]);
                ((int[])state[0])[6] |= 1114112;
                return state;
            }
            case 15: {
                state[5] = new int[3];
                setState(state, 0);
                ((int[])state[0])[6] |= 1048576;
                return state;
            }
            case 90: {
                state[5] = new int[15];
                ((int[])state[5])[1] = args[0];
                ((int[])state[5])[2] = args[1];
                ((int[])state[5])[3] = args[2];
                ((int[])state[5])[4] = args[3];
                ((int[])state[5])[9] = args[4];
                ((int[])state[5])[8] = args[5];
                ((int[])state[5])[10] = args[6];
                ((int[])state[5])[12] = args[7];
                ((int[])state[5])[11] = args[7];
                ((int[])state[5])[13] = args[8];
                ((int[])state[5])[14] = args[9];
                ((int[])state[5])[7] = -1;
                ((int[])state[0])[6] |= 65536;
                snapToTileCenter(state);
                setState(state, 0);
                return state;
            }
            case 6: {
                state[5] = new int[15];
                setState(state, 0);
                ((int[])state[5])[7] = args[1];
                ((int[])state[5])[14] = args[3];
                // A negative args[4] means a random value from randomInt(4). The value also
                // selects the animation.
                if (args[4] < 0) {
                    ((int[])state[5])[2] = randomInt(4);
                }
                else {
                    ((int[])state[5])[2] = args[4];
                }
                ((int[])state[5])[1] = 100;
                ((int[])state[5])[4] = 0;
                if (args[2] == 1) {
                    ((int[])state[5])[4] = 1;
                }
                ((int[])state[0])[0] = ((((int[])state[0])[0] & 0xFFFFF000) + 2048);
                ((int[])state[0])[1] = ((((int[])state[0])[1] & 0xFFFFF000) + 2048);
                setAnimation(state, 0 + ((int[])state[5])[2]);
                return state;
            }
            case 89: {
                setAnimation(state, 2);
                ((short[])state[3])[1] = (short)randomInt(frameIndexOf(GameCanvas.spriteFrames[((byte[])state[2])[0]], ((short[])state[3])[0]));
                ((int[])state[0])[6] |= 65536;
                snapToTileCenter(state);
                return state;
            }
            case 7: {
                state[5] = new int[5];
                ((int[])state[5])[1] = randomInt(4);
                ((int[])state[5])[2] = args[1];
                ((int[])state[5])[3] = args[3] << 8;
                setAnimation(state, 1);
                setState(state, 0);
                ((byte[])state[2])[4] = 0;
                ((int[])state[0])[6] |= 1114112;
                return state;
            }
            case 8: {
                state[5] = new int[10];
                ((int[])state[5])[1] = 1;
                // Only an args[0] of exactly 1 leaves index 1 at 1. Any other value clears it.
                if (args[0] != 1) {
                    ((int[])state[5])[1] = 0;
                }
                ((int[])state[5])[5] = args[1];
                ((int[])state[5])[9] = args[2];
                ((int[])state[5])[3] = randomInt(4);
                ((int[])state[5])[6] = randomInt(50);
                ((int[])state[5])[8] = 20 + randomInt(10);
                // An args[2] of -1 gives state 0, snapped and raised one pixel. Any other value
                // gives state 1 at the unsnapped spawn point.
                if (((int[])state[5])[9] != -1) {
                    setState(state, 1);
                }
                else {
                    setState(state, 0);
                    snapToTileCenter(state);
                    ((int[])state[0])[1] -= 256;
                }
                ((int[])state[0])[6] |= 65536;
                return state;
            }
            case 9: {
                state[5] = new int[66];
                setState(state, 0);
                snapToTileCenter(state);
                ((int[])state[0])[1] += 256;
                ((int[])state[0])[6] |= 65536;
                return state;
            }
            case 10: {
                state[5] = new int[1];
                snapToTileCenter(state);
                ((int[])state[5])[0] = args[0];
                ((int[])state[0])[6] |= 65536;
                ((short[])state[3])[2] = -1;
                ((short[])state[3])[0] = -1;
                ((short[])state[3])[1] = 0;
                return state;
            }
            case 11: {
                state[5] = new int[4];
                ((int[])state[5])[1] = args[0];
                snapToTileCenter(state);
                ((int[])state[0])[1] -= 512;
                ((int[])state[5])[2] = tileIndexAt(((int[])state[0])[0], ((int[])state[0])[1]);
                return state;
            }
            case 12: {
                state[5] = new int[2];
                ((int[])state[5])[0] = 0;
                setAnimation(state, 0);
                // Index 1 records whether the tile under the spawn has type 6.
                if (tileTypeAt(((int[])state[0])[0], ((int[])state[0])[1]) == 6) {
                    ((int[])state[5])[1] = 1;
                }
                else {
                    ((int[])state[5])[1] = 0;
                }
                // Bit 8 is set in the shared tileAttrs array, so creating this object changes the
                // map itself.
                GameCanvas.tileAttrs[tileIndexAt(((int[])state[0])[0], ((int[])state[0])[1])] |= 8;
                return state;
            }
            case 88: {
                state[5] = new int[1];
                ((int[])state[5])[0] = args[0];
                ((short[])state[3])[2] = -1;
                ((short[])state[3])[0] = -1;
                return state;
            }
            case 80: {
                state[5] = new int[6];
                ((int[])state[5])[2] = 0;
                ((int[])state[5])[1] = args[1];
                // An args[0] of 3 or 4 replaces args[1] with 5 or 4. Only args[0] of 1 starts in
                // actor state 9.
                if (args[0] == 3) {
                    ((int[])state[5])[1] = 5;
                }
                else if (args[0] == 4) {
                    ((int[])state[5])[1] = 4;
                }
                if (args[0] == 1) {
                    setActorState(state, 9);
                }
                else {
                    setActorState(state, 0);
                }
                snapToTileCenter(state);
                ((int[])state[0])[6] |= 196608;
                return state;
            }
            case 16: {
                state[5] = new int[50];
                ((int[])state[5])[1] = ((int[])state[0])[0];
                ((int[])state[5])[2] = ((int[])state[0])[1];
                ((int[])state[5])[3] = 3;
                // Clears the shared actorsScript. Indices 1 and 2 keep the spawn point. The 50
                // entries are 10 fixed ones plus 40 at indices 10 to 49.
                GameCanvas.actorsScript = null;
                for (int i = 0; i < 40; ++i) {
                    ((int[])state[5])[10 + i] = 0;
                }
                setState(state, 0);
                ((int[])state[0])[6] |= 1114112;
                return state;
            }
            case 23: {
                state[5] = new int[7];
                setState(state, 0);
                ((int[])state[5])[1] = allocRect();
                ((int[])state[5])[2] = -1;
                ((int[])state[5])[3] = -1;
                ((int[])state[5])[6] = 32;
                return state;
            }
            case 24: {
                state[5] = new int[2];
                ((int[])state[5])[0] = 0;
                ((int[])state[5])[1] = args[0];
                setAnimation(state, 0);
                ((int[])state[0])[6] |= 65536;
                ((int[])state[0])[0] = ((((int[])state[0])[0] >> 8) / 16 * 16 << 8);
                ((int[])state[0])[1] = (((((int[])state[0])[1] >> 8) / 16 * 16 + 8) << 8);
                return state;
            }
            case 26: {
                state[5] = new int[6];
                ((int[])state[5])[1] = args[0];
                ((int[])state[5])[2] = args[1];
                ((int[])state[5])[5] = randomInt(2) + 2;
                ((byte[])state[2])[4] = (byte)args[2];
                // Only y is snapped, and x stays where the object was placed.
                snapToTileCenterY(state);
                ((int[])state[0])[1] -= 256;
                setAnimation(state, 0);
                ((int[])state[0])[6] |= 65536;
                return state;
            }
            case 27: {
                state[5] = new int[4];
                ((int[])state[5])[1] = args[0];
                if (args[1] != 0) {
                    ((int[])state[0])[6] |= 0x1;
                }
                ((int[])state[5])[2] = args[2];
                ((int[])state[5])[3] = args[3];
                ((int[])state[5])[0] = 0;
                setAnimation(state, 0);
                ((int[])state[0])[6] |= 65536;
                return state;
            }
            case 28: {
                state[5] = new int[2];
                ((int[])state[5])[0] = 0;
                ((int[])state[5])[1] = args[0];
                snapToTileCenter(state);
                setAnimation(state, 0);
                ((int[])state[0])[6] |= 65536;
                return state;
            }
            case 29: {
                state[5] = new int[5];
                ((int[])state[5])[2] = args[0];
                ((int[])state[5])[1] = args[1];
                ((int[])state[5])[3] = args[2];
                setAnimation(state, 0);
                ((int[])state[0])[6] |= 65536;
                return state;
            }
            case 45: {
                state[5] = new int[4];
                // Horizontal speed is 512 (2 pixels) rightward for directions 1 and 2 and -512
                // otherwise, then halved for direction 2 and above. Example: 0 gives -512, 1 gives
                // 512, 2 gives 256, 3 gives -256. Vertical speed is always -512. Indices 2 and 3
                // hold a target offset by args[0], args[1] pixels.
                if (GameCanvas.direction == 1 || GameCanvas.direction == 2) {
                    ((int[])state[5])[0] = 512;
                }
                else {
                    ((int[])state[5])[0] = -512;
                }
                ((int[])state[5])[1] = -512;
                if (GameCanvas.direction >= 2) {
                    ((int[])state[5])[0] >>= 1;
                }
                ((int[])state[5])[2] = ((int[])state[0])[0] + (args[0] << 8);
                ((int[])state[5])[3] = ((int[])state[0])[1] + (args[1] << 8);
                ((int[])state[0])[6] |= 1048576;
                return state;
            }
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
            case 44: {
                // Slot 5 holds the type at index 0 followed by args[3] onward, so it needs
                // args.length - 2 entries. Types 37 and 30 get one more, and type 30 writes index
                // 5. Example: 8 args give 6 entries, or 7 for those two types. At least 3 args are
                // needed.
                int dataLength = args.length - 2;
                if (((byte[])state[2])[3] == 37 || ((byte[])state[2])[3] == 30) {
                    ++dataLength;
                }
                state[5] = new int[dataLength];
                ((int[])state[5])[0] = ((byte[])state[2])[3];
                ((int[])state[0])[6] = args[0] << 12;
                System.arraycopy(args, 3, (int[])state[5], 1, args.length - 3);
                // Type 35 always starts with 120 at index 1, replacing the copied args[3].
                if (((byte[])state[2])[3] == 35) {
                    ((int[])state[5])[1] = 120;
                }
                // Type 42 ignores where it sits inside its tile. x and y are floored to the tile's
                // top-left corner, and the area below is then exactly one tile. Example: pixel x
                // 37 becomes 32, stored as 8192.
                if (((byte[])state[2])[3] == 42) {
                    final int tileX = ((int[])state[0])[0] >> 8;
                    final int tileY = ((int[])state[0])[1] >> 8;
                    ((int[])state[0])[0] = (tileX / 16 * 16 << 8);
                    ((int[])state[0])[1] = (tileY / 16 * 16 << 8);
                }
                // The area is left, top, right, bottom in fixed point. args[1] and args[2] give
                // width and height in pixels.
                state[4] = new int[4];
                ((int[])state[4])[0] = ((int[])state[0])[0];
                ((int[])state[4])[1] = ((int[])state[0])[1];
                if (((byte[])state[2])[3] == 42) {
                    ((int[])state[4])[2] = ((int[])state[0])[0] + 4096;
                    ((int[])state[4])[3] = ((int[])state[0])[1] + 4096;
                }
                else {
                    ((int[])state[4])[2] = ((int[])state[0])[0] + (args[1] << 8);
                    ((int[])state[4])[3] = ((int[])state[0])[1] + (args[2] << 8);
                }
                ((boolean[])state[1])[0] = true;
                if (((byte[])state[2])[3] == 30) {
                    // pick the map edge closest to the centre of the area
                    final int centerX = (((int[])state[4])[0] + ((int[])state[4])[2]) / 2 >> 8;
                    final int centerY = (((int[])state[4])[1] + ((int[])state[4])[3]) / 2 >> 8;
                    int minDistance = centerX;
                    int nearestEdge = 2;
                    // mapWidth2 and mapHeight count 16-pixel tiles, so times 16 gives pixels.
                    final int distRight = GameCanvas.mapWidth2 * 16 - centerX;
                    if (distRight < minDistance) {
                        minDistance = distRight;
                        nearestEdge = 3;
                    }
                    final int distTop = centerY;
                    if (distTop < minDistance) {
                        minDistance = distTop;
                        nearestEdge = 0;
                    }
                    final int distBottom = GameCanvas.mapHeight * 16 - centerY;
                    // minDistance is not updated here because no edge is tested after the bottom.
                    if (distBottom < minDistance) {
                        nearestEdge = 1;
                    }
                    ((int[])state[5])[5] = nearestEdge;
                    return state;
                }
                if (((byte[])state[2])[3] == 41) {
                    // Type 41 throws away the area built above. The new area is offset from the
                    // spawn point by args[1], args[2] and sized args[3] by args[4] pixels. args[5]
                    // and args[6] give a second point relative to the spawn, and args[7] lands at
                    // index 3 over the copied value. At least 8 args are needed.
                    state[4] = new int[4];
                    ((int[])state[4])[0] = ((int[])state[0])[0] + (args[1] << 8);
                    ((int[])state[4])[1] = ((int[])state[0])[1] + (args[2] << 8);
                    ((int[])state[4])[2] = ((int[])state[4])[0] + (args[3] << 8);
                    ((int[])state[4])[3] = ((int[])state[4])[1] + (args[4] << 8);
                    ((boolean[])state[1])[0] = true;
                    ((int[])state[5])[1] = ((int[])state[0])[0] + (args[5] << 8);
                    ((int[])state[5])[2] = ((int[])state[0])[1] + (args[6] << 8);
                    ((int[])state[5])[3] = args[7];
                    return state;
                }
                if (((byte[])state[2])[3] == 42) {
                    ((int[])state[5])[1] = args[1];
                    return state;
                }
                return state;
            }
            case 43: {
                ((int[])state[0])[6] = args[0] << 12;
                // Slot 5 is as long as args, but only indices 0 to 3 are filled here.
                state[5] = new int[args.length];
                ((int[])state[5])[0] = type;
                ((int[])state[5])[1] = args[1];
                ((int[])state[5])[2] = args[2];
                ((int[])state[5])[3] = args[3];
                // Snaps to the tile's top-left corner, and the area below covers exactly one
                // 16-pixel tile.
                final int tileX = ((int[])state[0])[0] >> 8;
                final int tileY = ((int[])state[0])[1] >> 8;
                ((int[])state[0])[0] = (tileX / 16 * 16 << 8);
                ((int[])state[0])[1] = (tileY / 16 * 16 << 8);
                ((boolean[])state[1])[0] = true;
                state[4] = new int[4];
                ((int[])state[4])[0] = ((int[])state[0])[0];
                ((int[])state[4])[1] = ((int[])state[0])[1];
                ((int[])state[4])[2] = ((int[])state[0])[0] + 4096;
                ((int[])state[4])[3] = ((int[])state[0])[1] + 4096;
                return state;
            }
            case 33: {
                state[5] = new int[args.length];
                ((int[])state[5])[0] = ((byte[])state[2])[3];
                ((int[])state[0])[6] = args[0] << 12;
                // Unlike the group above, the copy starts at args[1], so slot 5 lines up with args
                // one to one.
                System.arraycopy(args, 1, (int[])state[5], 1, args.length - 1);
                if (((byte[])state[2])[3] == 35) {
                    ((int[])state[5])[1] = 120;
                }
                // The area is centred on the spawn point, 6826 units either side horizontally and
                // 5120 (20 pixels) vertically.
                state[4] = new int[4];
                ((int[])state[4])[0] = ((int[])state[0])[0] - 6826;
                ((int[])state[4])[1] = ((int[])state[0])[1] - 5120;
                ((int[])state[4])[2] = ((int[])state[0])[0] + 6826;
                ((int[])state[4])[3] = ((int[])state[0])[1] + 5120;
                ((boolean[])state[1])[0] = true;
                ((int[])state[0])[6] |= 327680;
                ((short[])state[3])[1] = 0;
                ((short[])state[3])[2] = 0;
                ((short[])state[3])[0] = 29;
                return state;
            }
            case 47: {
                state[5] = new int[2];
                ((int[])state[5])[0] = args[2];
                ((int[])state[5])[1] = 0;
                state[4] = new int[4];
                ((int[])state[4])[0] = ((int[])state[0])[0];
                ((int[])state[4])[1] = ((int[])state[0])[1];
                ((int[])state[4])[2] = ((int[])state[0])[0] + (args[0] << 8);
                ((int[])state[4])[3] = ((int[])state[0])[1] + (args[1] << 8);
                ((boolean[])state[1])[0] = true;
                return state;
            }
            case 50: {
                state[5] = new int[1];
                ((int[])state[5])[0] = 0;
                if (args[0] == 0) {
                    setAnimation(state, 0);
                }
                else {
                    setAnimation(state, 7);
                }
                ((int[])state[0])[6] |= 196608;
                return state;
            }
            case 51: {
                setAnimation(state, 0);
                ((int[])state[0])[6] |= 65536;
                return state;
            }
            case 52: {
                setAnimation(state, 1);
                ((int[])state[0])[6] |= 1114112;
                return state;
            }
        }
    }
    
    static {
        GameCanvas.selectedIndex = -1;
        GameCanvas.currentLevel = 0;
    }
}
