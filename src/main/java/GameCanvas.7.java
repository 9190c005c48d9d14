import com.nokia.mid.ui.DirectGraphics;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public static DirectGraphics directGraphics;
    public static int gameMode;
    public static int nextGameMode = -1;
    public static int menuIndex = 0;
    public static int keyState;
    public static int keyTrigger;
    public static int keyRelease;
    public static int frameCount;
    public static Object[][] spriteDefs;
    public static Object[] camera;
    public static Object[] hitSource;
    public static Object[] companion;
    public static Object[] player;
    /**
     * 32767 is the largest short value.
     */
    public static int timeLimit = 32767;
    public static int stageIndex;
    public static int playerState;
    public static int queuedState;
    public static int lastState;
    public static int facing;
    public static int pendingFacing;
    public static int sideFacing;
    public static int stageTime;
    public static int health;
    public static boolean scriptFlag;
    public static int idleTimer;
    public static int comboCount;
    public static int hurtTimer;
    public static int targetIndex;
    public static int targetTimer;
    public static int velocityX;
    public static int velocityY;
    public static int accelX;
    public static int accelY;
    public static int heldItem;
    public static boolean charging;
    public static boolean godMode = false;
    public static int effectType;
    public static int effectTimer;
    /**
     * The direction index is used as 0 up, 1 down, 2 left, 3 right; actions are often chosen as a
     * base plus this index.
     */
    public static final int[] dirDx = {0, 0, -1, 1};
    public static final int[] dirDy = {-1, 1, 0, 0};
    public static short savedFrame;
    public static short savedAction;
    public static Image scratchImage = Image.createImage(80, 80);
    public static final int screenLayout;
    public static int eventFlags;
    public static long startTime;
    public static Image backBuffer;
    public static boolean dashing;
    public static int knockbackX;
    public static int knockbackY;
    public static int knockbackTimer;
    public static int knockbackStep;
    public static int fallTimer;
    public static int mapId;
    public static int screenOffsetX;
    public static int screenOffsetY;

    // Reads the actor's initial data by its type; positions are stored as 8.8 fixed point.
    // Returns the number of bytes consumed.
    private static int loadActorData(Object[] actor, byte[] data, int offset) {
        int start = offset;
        // Byte 3 of actor[2] selects the record layout. Each case must advance offset by exactly
        // the bytes it reads, or every later record is misread. Unknown types consume nothing.
        switch (((byte[]) actor[2])[3]) {
            case 3:
                ((int[]) actor[0])[0] = readShort(data, offset) << 8;
                offset += 2;
                ((int[]) actor[0])[1] = readShort(data, offset) << 8;
                offset += 2;
                health = data[offset++] & 0xff;
                scriptFlag = data[offset++] == 1;
                break;
            case 4:
                ((int[]) actor[0])[0] = readShort(data, offset) << 8;
                offset += 2;
                ((int[]) actor[0])[1] = readShort(data, offset) << 8;
                offset += 2;
                ((int[]) actor[0])[6] = readInt(data, offset);
                offset += 4;
                setMode(actor, data[offset++] & 0xff);
                // The record length depends on the mode just read: the extra action byte exists
                // only when the mode is 2.
                if (((int[]) actor[5])[0] == 2) {
                    setAction(actor, data[offset++] & 0xff);
                }
                break;
            case 5:
                ((int[]) actor[0])[0] = readShort(data, offset) << 8;
                offset += 2;
                ((int[]) actor[0])[1] = readShort(data, offset) << 8;
                offset += 2;
                ((int[]) actor[0])[6] = readInt(data, offset);
                offset += 4;
                ((int[]) actor[5])[4] = data[offset++];
                setMode(actor, data[offset++] & 0xff);
                setAction(actor, data[offset++] & 0xff);
                // Mode 7 read from data is replaced by mode 8, with field 3 set to 10 and the
                // action taken from field 2.
                if (((int[]) actor[5])[0] == 7) {
                    setMode(actor, 8);
                    ((int[]) actor[5])[3] = 10;
                    setAction(actor, 0 + ((int[]) actor[5])[2]);
                }
                break;
            case 6:
                ((int[]) actor[0])[0] = readShort(data, offset) << 8;
                offset += 2;
                ((int[]) actor[0])[1] = readShort(data, offset) << 8;
                offset += 2;
                setMode(actor, 0);
                break;
            case 7:
                ((int[]) actor[0])[0] = readShort(data, offset) << 8;
                offset += 2;
                ((int[]) actor[0])[1] = readShort(data, offset) << 8;
                offset += 2;
                ((int[]) actor[0])[6] = readInt(data, offset);
                offset += 4;
                break;
            case 8:
                setMode(actor, data[offset++]);
                break;
            case 9:
                if (data[offset++] == 0) {
                    ((int[]) actor[0])[6] &= ~0x40000;
                    break;
                }
                ((int[]) actor[0])[6] |= 0x40000;
                break;
            case 11:
                ((int[]) actor[0])[6] = readInt(data, offset);
                offset += 4;
                break;
            case 21:
                if (data[offset++] == 0) {
                    ((int[]) actor[0])[6] &= ~0x40000;
                    break;
                }
                ((int[]) actor[0])[6] |= 0x40000;
                break;
            case 24:
                ((int[]) actor[5])[0] = data[offset++];
                break;
            case 27:
                setMode(actor, data[offset++]);
                break;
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
                ((int[]) actor[0])[6] = readInt(data, offset);
                offset += 4;
                break;
            case 33:
                ((int[]) actor[0])[6] = readInt(data, offset);
                offset += 4;
                ((int[]) actor[5])[2] = readInt(data, offset);
                offset += 4;
                ((int[]) actor[5])[3] = readInt(data, offset);
                offset += 4;
                break;
            case 50:
                ((int[]) actor[0])[0] = readShort(data, offset) << 8;
                offset += 2;
                ((int[]) actor[0])[1] = readShort(data, offset) << 8;
                offset += 2;
                ((short[]) actor[3])[0] = (short) (data[offset++] & 0xff);
                if (((short[]) actor[3])[0] == 5) {
                    // Action 5 starts on its final frame.
                    while (!isAnimationFinished(actor)) {
                        advanceFrame(actor);
                    }
                    break;
                }
                if (((short[]) actor[3])[0] == 6) {
                    ((byte[]) actor[2])[2] = 2;
                }
                break;
            case 51:
                setAction(actor, data[offset++] & 0xff);
                break;
            case 52:
                setAction(actor, data[offset++] & 0xff);
                if (((short[]) actor[3])[0] < 2) {
                    ((byte[]) actor[2])[2] = 7;
                    break;
                }
                ((byte[]) actor[2])[2] = 2;
                break;
            case 70:
                ((int[]) actor[0])[0] = readShort(data, offset) << 8;
                offset += 2;
                ((int[]) actor[0])[1] = readShort(data, offset) << 8;
                offset += 2;
                // The byte is read in place and consumed by the offset++ below on both branches.
                if (data[offset] == 0) {
                    setMode(actor, 1);
                } else {
                    setMode(actor, 4);
                    setAction(actor, ((int[]) actor[5])[1] + 2);
                    // This plays the action through to its last frame so the actor starts in its
                    // end pose. The loop stops before updateAnimation would clear the type byte.
                    while (!isAnimationFinished(actor)) {
                        updateAnimation(actor);
                    }
                }
                offset++;
                break;
            case 80:
                {
                    ((int[]) actor[0])[0] = readShort(data, offset) << 8;
                    offset += 2;
                    ((int[]) actor[0])[1] = readShort(data, offset) << 8;
                    offset += 2;
                    resetMotion(actor);
                    int itemType;
                    // Item types 10 and 6 are loaded as type 9.
                    if ((itemType = data[offset++] & 0xff) == 10 || itemType == 6) {
                        itemType = 9;
                    }
                    initItem(actor, itemType);
                    ((int[]) actor[5])[2] = data[offset++] & 0xff;
                    break;
                }
            case 89:
                if (data[offset++] == 0) {
                    ((int[]) actor[0])[6] &= ~0x40000;
                    break;
                }
                ((int[]) actor[0])[6] |= 0x40000;
                break;
            default:
                break;
        }
        return offset - start;
    }

    private static void setMode(Object[] actor, int mode) {
        ((int[]) actor[5])[0] = mode;
    }

    // Removes a finished non-looping animation, otherwise advances it.
    private static void updateAnimation(Object[] actor) {
        // Flag 0x10000 marks a looping actor. Without it, a finished animation sets the type byte
        // to 0 instead of advancing.
        if (isAnimationFinished(actor) && (((int[]) actor[0])[6] & 0x10000) == 0) {
            ((byte[]) actor[2])[3] = 0;
            return;
        }
        advanceFrame(actor);
    }

    private static void paintActor(Object[] actor, Graphics graphics) {
        drawActor(actor, graphics);
    }

    private static void setAction(Object[] actor, int action) {
        // This does nothing when the action is already current. To restart a running action, set a
        // different action first, as startCompanionEvent does.
        if (action != ((short[]) actor[3])[0]) {
            ((short[]) actor[3])[0] = (short) action;
            ((short[]) actor[3])[1] = 0;
            ((short[]) actor[3])[2] = 0;
            ((int[]) actor[0])[4] = 0;
            ((int[]) actor[0])[5] = 0;
            ((boolean[]) actor[1])[0] = false;
            if ((((int[]) actor[0])[6] & 0x20000) != 0) {
                applyFrameOffset(actor);
            }
        }
    }

    // Replaces the previous frame's offset with the current frame's offset, mirrored by the flip flags.
    private static void applyFrameOffset(Object[] actor) {
        ((int[]) actor[0])[0] -= ((int[]) actor[0])[4];
        ((int[]) actor[0])[1] -= ((int[]) actor[0])[5];
        int frameIndex = ((short[]) spriteDefs[((byte[]) actor[2])[0]][19])[((short[]) actor[3])[0]] + ((short[]) actor[3])[1];
        ((int[]) actor[0])[4] = (((byte[]) spriteDefs[((byte[]) actor[2])[0]][22])[frameIndex] << 8) * 1 / 1;
        if ((((int[]) actor[0])[6] & 1) != 0) {
            ((int[]) actor[0])[4] = -((int[]) actor[0])[4];
        }
        ((int[]) actor[0])[5] = (((byte[]) spriteDefs[((byte[]) actor[2])[0]][23])[frameIndex] << 8) * 1 / 1;
        if ((((int[]) actor[0])[6] & 2) != 0) {
            ((int[]) actor[0])[5] = -((int[]) actor[0])[5];
        }
        ((int[]) actor[0])[0] += ((int[]) actor[0])[4];
        ((int[]) actor[0])[1] += ((int[]) actor[0])[5];
    }

    private static boolean isAnimationFinished(Object[] actor) {
        // The animation is finished on the last frame, and on its last tick unless the frame
        // duration is 0. With 4 frames of duration 3, that is frame 3, tick 2.
        if (((short[]) actor[3])[1] != getFrameCount(spriteDefs[((byte[]) actor[2])[0]], ((short[]) actor[3])[0]) - 1) {
            return false;
        }
        int duration;
        if ((duration = getFrameDuration(spriteDefs[((byte[]) actor[2])[0]], ((short[]) actor[3])[0], ((short[]) actor[3])[1])) != 0
                && ((short[]) actor[3])[2] != duration - 1) {
            return false;
        }
        return true;
    }

    private static void drawActorAt(Object[] actor, Graphics graphics, int x, int y) {
        // Bit 0x10000 is the loop flag and is removed so that only the draw flags reach the
        // renderer.
        if (((short[]) actor[3])[2] >= 0) {
            drawFrame(spriteDefs[((byte[]) actor[2])[0]], graphics, ((short[]) actor[3])[0], ((short[]) actor[3])[1], x, y,
                    ((int[]) actor[0])[6] & ~0x10000);
            return;
        }
        if (((short[]) actor[3])[0] >= 0) {
            drawAction(spriteDefs[((byte[]) actor[2])[0]], graphics, ((short[]) actor[3])[0], x, y, ((int[]) actor[0])[6] & ~0x10000);
            return;
        }
        if (((short[]) actor[3])[1] >= 0) {
            drawModule(spriteDefs[((byte[]) actor[2])[0]], graphics, ((short[]) actor[3])[1], x, y, ((int[]) actor[0])[6] & ~0x10000);
        }
    }

    private static void drawActor(Object[] actor, Graphics graphics) {
        // A sprite index of -1 marks an actor with nothing to draw, and such an actor also never
        // advances.
        if (((byte[]) actor[2])[0] == -1) {
            return;
        }
        // The frame offset is subtracted again, so the sprite is drawn at the position it had
        // before offsets were applied. The >> 8 converts 8.8 fixed point to pixels.
        drawActorAt(actor, graphics, (((int[]) actor[0])[0] + ((int[]) camera[0])[0] - ((int[]) actor[0])[4] >> 8) + screenOffsetX,
                (((int[]) actor[0])[1] + ((int[]) camera[0])[1] - ((int[]) actor[0])[5] >> 8) + screenOffsetY);
    }

    private static void advanceFrame(Object[] actor) {
        if (((byte[]) actor[2])[0] == -1) {
            return;
        }
        // A negative tick marks a static actor that never advances. drawActorAt then draws the
        // whole action or a single module instead.
        if (((short[]) actor[3])[2] < 0) {
            return;
        }
        int duration;
        // A frame duration of 0 holds the current frame indefinitely.
        if ((duration = getFrameDuration(spriteDefs[((byte[]) actor[2])[0]], ((short[]) actor[3])[0], ((short[]) actor[3])[1])) == 0) {
            return;
        }
        ((short[]) actor[3])[2]++;
        if (duration > ((short[]) actor[3])[2]) {
            return;
        }
        ((short[]) actor[3])[2] = 0;
        ((short[]) actor[3])[1]++;
        ((boolean[]) actor[1])[0] = false;
        if (((short[]) actor[3])[1] >= getFrameCount(spriteDefs[((byte[]) actor[2])[0]], ((short[]) actor[3])[0])) {
            ((short[]) actor[3])[1] = 0;
            ((int[]) actor[0])[4] = 0;
            ((int[]) actor[0])[5] = 0;
        }
        // Flag 0x20000 moves the actor by each frame's offset as the frames change.
        if ((((int[]) actor[0])[6] & 0x20000) != 0) {
            applyFrameOffset(actor);
        }
    }

    private static void resetToIdle(Object[] actor) {
        setState(actor, 0);
        velocityX = 0;
        velocityY = 0;
        accelX = 0;
        accelY = 0;
        resetMotion(actor);
    }

    private static void resetPlayer(Object[] actor) {
        sideFacing = -1;
        pendingFacing = -1;
        queuedState = -1;
        comboCount = 0;
        ((int[]) actor[0])[6] &= ~0xc0001;
        lastState = -1;
        hurtTimer = 0;
        heldItem = -1;
        dashing = false;
        knockbackX = 0;
        knockbackY = 0;
        knockbackTimer = 0;
        knockbackStep = 0;
        targetIndex = -1;
        targetTimer = 0;
        charging = false;
        // This runs last so that the idle state is chosen after facing and other fields are reset.
        resetToIdle(actor);
    }

    private static void startCompanionEvent(Object[] actor) {
        facing = 2;
        setState(actor, 120);
        ((int[]) companion[5])[0] = 12;
        // Switching to action 0 first forces action 120 to restart from frame 0, even if the
        // companion was already playing it. The four updates then skip its opening frames.
        setAction(companion, 0);
        setAction(companion, 120);
        for (int step = 0; step < 4; step++) {
            updateAnimation(companion);
        }
    }

    private static void startCutsceneEvent(Object[] actor) {
        facing = 2;
        effectTimer = 128;
        effectType = 6;
        setState(actor, 123);
        setAction(actor, 83);
        setAction(companion, 50);
        ((int[]) companion[0])[6] |= 0x80000;
        eventFlags |= 2;
    }

    private static boolean isControllable() {
        if (playerState >= 0 && playerState <= 8) {
            return true;
        }
        return false;
    }

    private static void applyHit(Object[] actor, int damage, int chance) {
        // Only states 0 to 8 are interrupted by the hit reaction.
        if (isControllable()) {
            setState(actor, 60);
        }
        // chance is a percentage, so 100 always deals damage and 0 never does. hitSource is
        // cleared whether or not damage landed.
        if (random(100) < chance) {
            takeDamage(actor, damage);
        }
        hitSource = null;
    }

    // Pushes the actor away from the point (fromX, fromY) by the given distance.
    private static void pushAwayFrom(Object[] actor, int distance, int fromX, int fromY) {
        // Actors are not pushed while in states 110 to 118.
        if (playerState >= 110 && playerState <= 118) {
            return;
        }
        int dx = ((int[]) actor[0])[0] - fromX;
        int dy = ((int[]) actor[0])[1] - fromY;
        int length;
        // The squared sum of the 8.8 deltas is shifted down by 16, so length is in whole pixels.
        // For example, dx=768 and dy=1024 give 25, so the length is 5.
        if ((length = (int) sqrt(dx * dx + dy * dy >> 16)) == 0) {
            // A zero length means the two points lie within one pixel of each other, so there is
            // no direction to push along. The facing-based push is used instead.
            pushBack(actor, distance);
        } else {
            // dx/length is the unit direction in 8.8, so distance is in pixels. With dx=768,
            // length=5 and distance=2, x moves by 307, about 1.2 pixels.
            int newX = ((int[]) actor[0])[0] + dx * distance / length;
            int newY = ((int[]) actor[0])[1] + dy * distance / length;
            if (canMoveTo(actor, newX, newY)) {
                ((int[]) actor[0])[0] = newX;
                ((int[]) actor[0])[1] = newY;
            }
        }
        ((boolean[]) actor[1])[0] = false;
    }

    // Pushes the actor backwards against its facing direction.
    private static void pushBack(Object[] actor, int distance) {
        if (playerState >= 110 && playerState <= 118) {
            return;
        }
        int stepX;
        int scale;
        int dirY;
        // Movement runs opposite to facing. When sideFacing is set, the two directions add to give
        // a diagonal.
        if (sideFacing == -1) {
            stepX = distance * dirDx[facing];
            scale = distance;
            dirY = dirDy[facing];
        } else {
            stepX = distance * (dirDx[facing] + dirDx[sideFacing]);
            scale = distance;
            dirY = dirDy[facing] + dirDy[sideFacing];
        }
        int stepY = scale * dirY;
        int newX = ((int[]) actor[0])[0] - (stepX << 8);
        int newY = ((int[]) actor[0])[1] - (stepY << 8);
        if (canMoveTo(actor, newX, newY)) {
            ((int[]) actor[0])[0] = newX;
            ((int[]) actor[0])[1] = newY;
            // A type-4 companion is moved to the same spot, so it stays attached.
            if (companion != null && ((byte[]) companion[2])[3] == 4) {
                ((int[]) companion[0])[0] = newX;
                ((int[]) companion[0])[1] = newY;
            }
        }
        ((boolean[]) actor[1])[0] = false;
    }

    private static void takeDamage(Object[] actor, int damage) {
        eventFlags |= 0x20;
        // Bit 0x20 is set even while the hurt timer blocks damage. Each accepted hit makes the
        // player immune for 6 ticks.
        if (hurtTimer > 0) {
            return;
        }
        hurtTimer = 6;
        playSound(0);
        // God mode ignores only ordinary damage up to 100, so larger values and code 1001 still
        // apply.
        if (godMode && damage <= 100) {
            damage = 0;
        }
        int current;
        int amount;
        switch (damage) {
            // 1001 is a special code: it costs 25 health and, if the player is controllable,
            // forces the hit state.
            case 1001:
                current = health;
                amount = 25;
                break;
            default:
                current = health;
                amount = damage;
                break;
        }
        health = current - amount;
        if (health <= 0) {
            health = 0;
            // Death always switches the global player, not the passed actor. While in state 103,
            // death ends in game state 40 instead.
            if (playerState != 103) {
                setState(player, 19);
                return;
            }
            setGameState(40);
            return;
        }
        if (damage == 1001 && isControllable()) {
            setState(actor, 60);
        }
    }

    // Turns the actor toward the target and returns the direction to it.
    private static int faceTarget(Object[] actor, Object[] target) {
        if (target == null) {
            return -1;
        }
        int direction = directionTo(actor, target);
        int targetX = ((int[]) target[0])[0];
        int targetY = ((int[]) target[0])[1];
        // The action only changes when the target is at least one pixel away on both axes.
        // Otherwise only the direction is returned.
        if (Math.abs(((int[]) actor[0])[0] - targetX) >= 256 && Math.abs(((int[]) actor[0])[1] - targetY) >= 256) {
            int action = 17 + 3 * direction;
            switch (direction) {
                case 0:
                case 1:
                    // The (a - b) << 2 form asks whether four times the sideways gap exceeds the
                    // gap on the other axis. For example, 1 pixel sideways against 3 pixels gives
                    // 4 > 3, which selects the angled variant (+1 or +2).
                    if (targetX < ((int[]) actor[0])[0] && ((int[]) actor[0])[0] - targetX << 2 > Math.abs(((int[]) actor[0])[1] - targetY)) {
                        action++;
                        break;
                    }
                    if (targetX > ((int[]) actor[0])[0] && targetX - ((int[]) actor[0])[0] << 2 > Math.abs(((int[]) actor[0])[1] - targetY)) {
                        action += 2;
                    }
                    break;
                case 2:
                case 3:
                    if (targetY < ((int[]) actor[0])[1] && ((int[]) actor[0])[1] - targetY << 2 > Math.abs(((int[]) actor[0])[0] - targetX)) {
                        action++;
                        break;
                    }
                    if (targetY > ((int[]) actor[0])[1] && targetY - ((int[]) actor[0])[1] << 2 > Math.abs(((int[]) actor[0])[0] - targetX)) {
                        action += 2;
                    }
                    break;
                default:
                    break;
            }
            setAction(actor, action);
            return direction;
        }
        return direction;
    }

    private static void setState(Object[] actor, int state) {
        int previousState = playerState;
        if (state != lastState) {
            lastState = state;
        }
        playerState = state;
        int action = -1;
        switch (state) {
            case 0:
                {
                    action = 0 + facing;
                    int tileType;
                    // On maps 16 and 17, standing on tile types 6 or 7 uses the idle variant at
                    // 71.
                    if ((mapId == 16 || mapId == 17)
                            && ((tileType = tileTypeAt(((int[]) actor[0])[0], ((int[]) actor[0])[1])) == 6 || tileType == 7)) {
                        action = 71 + facing;
                    }
                    resetMotion(actor);
                    accelX = 0;
                    accelY = 0;
                    break;
                }
            case 1:
                action = 12 + facing;
                break;
            case 2:
                action = 12 + facing;
                break;
            case 3:
                action = 4 + facing;
                break;
            case 5:
                action = 17 + 3 * facing;
                break;
            case 6:
                // This maps the aim action 17+3*facing onto the matching action based at 29.
                action = ((short[]) actor[3])[0] - 17 + 29;
                break;
            case 7:
                action = 8 + facing;
                break;
            case 19:
                action = 41;
                // Dying from states 20 to 23 sets the companion to mode 5.
                if (previousState >= 20 && previousState <= 23 && companion != null) {
                    setMode(companion, 5);
                }
                break;
            case 20:
                action = 43;
                break;
            case 21:
                action = 47 + facing;
                break;
            case 22:
                action = 55 + facing;
                break;
            case 23:
                action = 44;
                facing = 3;
                break;
            case 30:
                action = 63;
                break;
            case 31:
                action = 64;
                break;
            case 32:
                action = 66;
                break;
            case 33:
                action = 68;
                break;
            case 34:
                action = 69;
                break;
            case 50:
                action = 0 + facing;
                idleTimer = 0;
                break;
            case 60:
                action = 101;
                break;
            case 70:
                action = 89 + facing;
                break;
            case 71:
                action = 93 + facing;
                break;
            case 72:
                action = 136 + facing;
                break;
            case 80:
                action = 0 + facing;
                break;
            case 86:
                action = 109 + facing;
                break;
            case 87:
                action = 109 + facing;
                break;
            case 101:
                action = 75;
                break;
            case 102:
                action = 117;
                // The speed is 2 pixels per tick in 8.8, directed by flip bit 1.
                velocityX = (((int[]) actor[0])[6] & 1) != 0 ? -512 : 512;
                velocityY = 0;
                break;
            case 103:
                action = 76;
                break;
            case 110:
                action = 77 + facing;
                fallTimer = 0;
                break;
            case 111:
                action = 81 + facing;
                fallTimer = 0;
                break;
            case 112:
                action = 81 + facing;
                break;
            case 113:
                action = 146 + facing;
                fallTimer = 0;
                break;
            case 114:
                action = 140 + facing;
                fallTimer = 0;
                break;
            case 115:
                action = 140 + facing;
                break;
            case 116:
                action = 81 + facing;
                break;
            case 117:
                action = 140 + facing;
                break;
            case 118:
                action = 85 + facing;
                break;
            case 120:
                action = 144;
                break;
            case 122:
                action = 150;
                break;
            case 123:
                action = 84;
                break;
            default:
                break;
        }
        // Only these moving states keep their velocity across a state change.
        if (state != 1 && state != 7 && state != 2 && state != 3 && state != 102 && state != 21) {
            velocityX = 0;
            velocityY = 0;
        }
        if (action != -1) {
            // The frame is saved before setAction resets it, so that it can be restored below.
            short frame = ((short[]) actor[3])[1];
            setAction(actor, action);
            // keep the animation frame when switching between these states
            if (previousState == 2 && state == 3) {
                ((short[]) actor[3])[1] = (short) frame;
            }
            // State 7 resumes at savedFrame only when it returns to savedAction.
            if (state == 7 && action == savedAction) {
                ((short[]) actor[3])[1] = savedFrame;
            }
        }
    }

    // Switches state at once when idle, otherwise queues it.
    private static void requestState(Object[] actor, int state) {
        int queued;
        // Only the idle state switches at once, which also clears the queue. Otherwise the request
        // overwrites any earlier queued state.
        if (playerState == 0) {
            setState(actor, state);
            queued = -1;
        } else {
            queued = state;
        }
        queuedState = queued;
    }
}
