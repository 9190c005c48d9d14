import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Positions in actor[0][0] and [1] are in 1/256 pixels: 4096 is 16 px (one tile), 8192 is 32 px
 * and 6144 is 24 px.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public static int colorTick;
    public static short[] lineBreaks = new short[100];
    public static int selectedIndex = -1;
    public static int hoverIndex = -1;
    public static short[] pixelBuffer = new short[16384];
    public static int phase = 0;
    public static int sound;
    public static int scrollX, scrollY;
    /**
     * Paired by index: entry i of deltaX goes with entry i of deltaY.
     */
    public static final byte[] deltaX = {-1, -4, 4, 3, -3, 7, -13, -10, -10, 13, 10, 10};
    public static final byte[] deltaY = {-33, -29, -29, -15, -15, -15, -24, -27, -19, -24, -27, -19};
    public static Object[] camera;
    public static Object[] activeSprite;
    public static Object[] sceneObjects;
    public static Object[] playerActor;
    public static int minDistance = Short.MAX_VALUE;
    public static int activeCount;
    public static int[] slotIds = new int[32];
    public static int[] flagBuffer = new int[32];
    /**
     * lives4 is the second axis of a diagonal move, and -1 when moving straight. pendingDirection
     * and scrollX2 use -1 for nothing pending. pauseTimer holds the side to slide toward when
     * blocked.
     */
    public static int gameState, scrollX2, lives3, direction, pauseTimer, lives4,
            pendingDirection, offsetX, offsetY, offsetX2, offsetY2, cursorLimit,
            cursorY, comboCount, effectFrame, colCursor;

    public static boolean paused = false;

    /**
     * Direction index: 0 up, 1 down, 2 left, 3 right. d ^ 1 is the opposite direction, d ^ 2 is a
     * direction on the other axis, and d <= 1 means vertical.
     */
    public static final int[] dirDeltaX = {0, 0, -1, 1};
    public static final int[] dirDeltaY = {-1, 1, 0, 0};
    // Key bits that count as a press in each direction (up, down, left, right)
    public static final int[] dirMask = {1028, 2304, 4112, 8256};

    public static int penX, penY;

    public static Image bufferImage = Image.createImage(80, 80);

    public static int screenWidth;
    public static int screenHeight;

    public static int MAX_ITEMS;
    public static Object[][] spriteSheets;
    public static Object[] textBuffer;
    public static String statusText;
    public static long lastTime;
    public static int animTick;
    public static int animPhaseC;
    public static long randomSeed;

    public static Image spriteSheet;
    public static short[][][] mapLayers;
    public static byte cameraMode;
    public static int lastKey2;
    public static int offsetX3;
    public static int offsetY3;
    public static int viewWidth;
    public static int viewHeight;
    public static int mapWidth2;

    public static Object[][] entities;
    public static int entityCount2;
    public static Object[] activeObject;
    public static String[] helpLines;
    public static int inputMask;
    public static int bonusCount;

    /**
     * kind takes the same values as gameState. Any kind not listed gives speed 0, which makes
     * offsetX and offsetY zero.
     */
    private static void setDirectionOffset(int kind) {
        int speed = 0;
        switch (kind) {
            case 1: {
                speed = 1024;
                break;
            }
            case 2: {
                speed = 1024;
                break;
            }
            case 3: {
                speed = 1536;
                break;
            }
            case 7: {
                speed = 1024;
                break;
            }
            case 8: {
                speed = 1024;
                break;
            }
            case 21: {
                speed = 512;
                break;
            }
            default: {
                break;
            }
        }
        int primary = speed;
        int extra = 0;
        // Diagonal movement: both components are scaled by ~1/sqrt(2)
        if (lives4 != -1) {
            // With speed 1024, each axis gets 1024 * 71 / 100 = 727.
            primary = extra = speed * 71 / 100;
        }
        offsetX = dirDeltaX[direction] * primary;
        offsetY = dirDeltaY[direction] * primary;
        if (lives4 != -1) {
            offsetX += dirDeltaX[lives4] * extra;
            offsetY += dirDeltaY[lives4] * extra;
        }
    }

    private static void setFacingSlot(Object[] actor, int dir) {
        if (dir == direction) {
            ((int[]) actor[0])[7] = dir;
        } else {
            ((int[]) actor[0])[8] = dir;
        }
    }

    private static void setTwoFacings(Object[] actor, int first, int second) {
        // Any facing other than the current direction goes to slot [8], so whichever call runs
        // last decides what stays there. The current direction, when it is one of the two, keeps
        // slot [7].
        if (direction == first || direction == (second ^ 1)) {
            setFacingSlot(actor, first);
            setFacingSlot(actor, second);
        } else {
            setFacingSlot(actor, second);
            setFacingSlot(actor, first);
        }
    }

    // Reads the held keys into the primary ([7]) and secondary ([8]) facing slots
    private static boolean updateMovement(Object[] actor, int fallbackDir, int targetDir) {
        int oldOffsetX = offsetX;
        int oldOffsetY = offsetY;
        ((int[]) actor[0])[7] = -1;
        ((int[]) actor[0])[8] = -1;
        for (int i = 0; i < 4; i++) {
            if ((inputMask & dirMask[i]) != 0) {
                setFacingSlot(actor, i);
            }
        }
        // Each of these bits sets an up/down facing and a left/right facing at once; for example,
        // 2 gives up and left.
        if ((inputMask & 2) != 0) {
            setTwoFacings(actor, 0, 2);
        }
        if ((inputMask & 8) != 0) {
            setTwoFacings(actor, 0, 3);
        }
        if ((inputMask & 0x80) != 0) {
            setTwoFacings(actor, 1, 2);
        }
        if ((inputMask & 0x200) != 0) {
            setTwoFacings(actor, 1, 3);
        }
        int oldDirection = direction;
        // Both slots empty means no direction key is held, which ends the walk through
        // requestScene. With only [8] set, that facing becomes the direction and diagonal motion
        // is cleared.
        if (((int[]) actor[0])[7] == -1) {
            if (((int[]) actor[0])[8] == -1) {
                requestScene(actor, targetDir);
            } else {
                lives4 = -1;
                applyDirection(actor, ((int[]) actor[0])[8], gameState == targetDir ? targetDir : fallbackDir);
            }
        } else {
            // Opposite keys held together, for example up and down, cancel the secondary facing,
            // so the move stays straight.
            if (((int[]) actor[0])[8] == (((int[]) actor[0])[7] ^ 1)) {
                ((int[]) actor[0])[8] = -1;
            }
            lives4 = ((int[]) actor[0])[8];
            applyDirection(actor, ((int[]) actor[0])[7], fallbackDir);
        }
        // In the targetDir state the actor stands still, so all four offsets are zeroed.
        if (gameState == targetDir) {
            offsetX = 0;
            offsetY = 0;
            offsetX2 = 0;
            offsetY2 = 0;
        }
        // On a turn pauseTimer keeps the previous direction, or the diagonal axis when there is
        // one. moveActor uses it as the side to slide toward when blocked.
        if (direction != oldDirection) {
            pauseTimer = oldDirection;
        }
        if (lives4 != -1) {
            pauseTimer = lives4;
        }
        // Returns true when the step offsets changed; the caller then snaps the actor to the tile
        // centre.
        return oldOffsetX != offsetX || oldOffsetY != offsetY;
    }

    private static void startPath(int kind, int castCount) {
        // A kind of 0 or less only sets cursorLimit to -1 and leaves the other fields unchanged.
        if (kind <= 0) {
            cursorLimit = -1;
            return;
        }
        cursorY = kind;
        cursorLimit = castCount;
        setCurrentFrame(textBuffer, 2);
        short[] frames = wrapTextLines(textBuffer, getStringBytes(kind), 166);
        short count = frames[0];
        comboCount = 0;
        // comboCount ends as the largest frames[2 * i + 2], or 0 when count is 0.
        for (int i = 0; i < count; i++) {
            if (frames[2 * i + 2] > comboCount) {
                comboCount = frames[2 * i + 2];
            }
        }
        // The total is count times getRawFrameCount plus count - 1 times getCurrentFrame between
        // entries; for example, 3 entries give 3 of the first and 2 of the second.
        effectFrame = count * getRawFrameCount(textBuffer) + (count - 1) * getCurrentFrame(textBuffer);
    }

    private static void triggerNearbyEvents(Object[] actor) {
        for (int i = 0; i < entityCount2; i++) {
            Object[] other = entities[i];
            if (other == null) {
                continue;
            }
            if (other == actor) {
                continue;
            }
            if (((byte[]) other[2])[3] != 5 && ((byte[]) other[2])[3] != 13 && ((byte[]) other[2])[3] != 8 && ((byte[]) other[2])[3] != 24 && ((byte[]) other[2])[3] != 6) {
                continue;
            }
            // The probe point lies one tile (16 px, 4096) ahead of the actor. Only entities of
            // types 5, 6, 8, 13 and 24 within 24 of that point are notified.
            if (isWithinBox(((int[]) actor[0])[0] + (16 * dirDeltaX[direction] << 8), ((int[]) actor[0])[1] + (16 * dirDeltaY[direction] << 8), ((int[]) other[0])[0], ((int[]) other[0])[1], 24)) {
                updateState(other, 12);
            }
        }
    }

    private static void moveActor(Object[] actor, int targetDir, int value, int fallbackDir) {
        int useDir = gameState == targetDir ? value : fallbackDir;
        // A tile of type 6 forces state 7 unless value is 21.
        if (tileTypeAt(((int[]) actor[0])[0], ((int[]) actor[0])[1]) == 6 && value != 21) {
            useDir = 7;
        }
        if (updateMovement(actor, useDir, targetDir)) {
            snapToTileCenter(actor);
            offsetX2 = 0;
            offsetY2 = 0;
        }
        // A type-4 activeObject within 32 px horizontally (8192) and 24 px vertically (6144) takes
        // over: the actor goes to scene 0, is centred, and the object's links run before any
        // movement.
        if (activeObject != null && ((byte[]) activeObject[2])[3] == 4 && hasTiles(activeObject) && Math.abs(((int[]) actor[0])[0] - ((int[]) activeObject[0])[0]) < 8192 && Math.abs(((int[]) actor[0])[1] - ((int[]) activeObject[0])[1]) < 6144) {
            changeScene(actor, 0);
            snapToTileCenter(actor);
            offsetX2 = 0;
            offsetY2 = 0;
            processLinks(activeObject);
            return;
        }
        // In state 0 the actor does not move. It only checks for something nearby to interact
        // with, and only when bonus bits 0x4020 are set.
        if (gameState == 0) {
            if ((bonusCount & 0x4020) != 0) {
                interactNearby(actor);
            }
            return;
        }
        int nextX = ((int[]) actor[0])[0] + dirDeltaX[direction] * 4096;
        int nextY = ((int[]) actor[0])[1] + dirDeltaY[direction] * 4096;
        boolean walkableMain = isWalkable(actor, nextX, nextY);
        boolean walkableA = walkableMain;
        boolean walkableB = walkableMain;
        // A diagonal move also needs the side tile and the diagonal tile to be walkable, not only
        // the tile ahead.
        if (lives4 != -1) {
            int sideX = ((int[]) actor[0])[0] + dirDeltaX[lives4] * 4096;
            int sideY = ((int[]) actor[0])[1] + dirDeltaY[lives4] * 4096;
            int extraX2 = nextX + dirDeltaX[lives4] * 4096;
            int extraY2 = nextY + dirDeltaY[lives4] * 4096;
            walkableA = isWalkable(actor, sideX, sideY);
            walkableB = isWalkable(actor, extraX2, extraY2);
        }
        // If any probe is blocked, motion on the diagonal axis stops. Motion on the forward axis
        // stops only when the tile straight ahead is blocked.
        if (!walkableMain || !walkableA || !walkableB) {
            if (!walkableMain) {
                if (direction <= 1) {
                    offsetY = 0;
                    offsetY2 = 0;
                    snapToTileCenterY(actor);
                } else {
                    offsetX = 0;
                    offsetX2 = 0;
                    snapToTileCenterX(actor);
                }
            }
            if (lives4 != -1) {
                if (lives4 <= 1) {
                    offsetY = 0;
                    offsetY2 = 0;
                    snapToTileCenterY(actor);
                } else {
                    offsetX = 0;
                    offsetX2 = 0;
                    snapToTileCenterX(actor);
                }
            }
            if (!walkableMain) {
                // Blocked ahead: try to slide sideways around the obstacle
                if (pauseTimer == -1 || pauseTimer == (direction ^ 1)) {
                    // The slide goes along the other axis: d ^ 2 turns up into left, down into
                    // right, left into up and right into down. A new slide direction is chosen
                    // only when none is stored or the stored one points straight back.
                    pauseTimer = direction ^ 2;
                }
                int speed = 0;
                switch (gameState) {
                    case 1: {
                        speed = 4;
                        break;
                    }
                    case 2:
                    case 3: {
                        speed = 6;
                        break;
                    }
                    case 7:
                    case 8: {
                        speed = 4;
                        break;
                    }
                    case 21: {
                        speed = 2;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // speed << 7 is speed times 128 in 1/256 pixel units, so speed 4 gives 512, which
                // is two pixels per update.
                int stepX = speed * dirDeltaX[pauseTimer] << 7;
                int stepY = speed * dirDeltaY[pauseTimer] << 7;
                if (!isWalkable(actor, ((int[]) actor[0])[0] + dirDeltaX[pauseTimer] * 4096, ((int[]) actor[0])[1] + dirDeltaY[pauseTimer] * 4096)) {
                    // If that side is blocked too, one of the two directions on the other axis is
                    // picked at random: vertical when moving left or right, horizontal otherwise.
                    pauseTimer = (direction == 2 || direction == 3 ? 0 : 2) + randomInt(2);
                    stepX = speed * dirDeltaX[pauseTimer] << 7;
                    stepY = speed * dirDeltaY[pauseTimer] << 7;
                }
                // The slide starts only if that neighbouring tile is walkable; otherwise the
                // offsets stay as set above.
                if (isWalkable(actor, ((int[]) actor[0])[0] + dirDeltaX[pauseTimer] * 4096, ((int[]) actor[0])[1] + dirDeltaY[pauseTimer] * 4096)) {
                    offsetX = stepX;
                    offsetY = stepY;
                }
            }
        }
        // Both -1 and 0 mean no scene change is pending.
        if (scrollX2 != -1 && scrollX2 != 0) {
            int cellType = tileTypeAt(nextX, nextY);
            if (lives4 == -1 && cellType == 5) {
                // This is the centre of the actor's tile in pixels. x >> 8 gives pixels, / 16 * 16
                // gives the tile edge, and + 8 gives the middle; for example, 37 becomes 40. The
                // NPC is then looked for one tile ahead, in 1/256 pixel units.
                int cellX = (((int[]) actor[0])[0] >> 8) / 16 * 16 + 8;
                int cellY = (((int[]) actor[0])[1] >> 8) / 16 * 16 + 8;
                Object[] npc = findNpcAt((cellX << 8) + dirDeltaX[direction] * 4096, (cellY << 8) + dirDeltaY[direction] * 4096);
                if (npc != null) {
                    snapToTileCenter(actor);
                    offsetX2 = 0;
                    offsetY2 = 0;
                    sceneObjects = npc;
                    setActorState(sceneObjects, 1);
                    changeScene(actor, 110);
                    colCursor = 2;
                    return;
                }
            }
            // In states 20 to 23 the player steps forward; in any other state scene 86 starts.
            if (cellType == 12) {
                updateState(actor, 1);
                if (gameState < 20 || gameState > 23) {
                    changeScene(playerActor, 86);
                    return;
                }
                stepInDirection(playerActor, 16);
                return;
            }
        }
        // The pending direction is applied before changeScene. Both pending values are reset
        // afterwards, so each is used only once.
        if (pendingDirection != -1) {
            direction = pendingDirection;
        }
        changeScene(actor, scrollX2 == -1 ? targetDir : scrollX2);
        scrollX2 = -1;
        pendingDirection = -1;
    }

    private static void drawActor3(Object[] actor, Graphics graphics) {
        if (((short[]) actor[3])[0] == 76 || ((short[]) actor[3])[0] == 42 || ((short[]) actor[3])[0] == 114 || ((short[]) actor[3])[0] == 116 || ((short[]) actor[3])[0] == 115 || ((short[]) actor[3])[0] == 145) {
            return;
        }
        drawSprite(actor, graphics, 1);
    }

    private static void drawActorIfVisible2(Object[] actor, Graphics graphics) {
        if (((int[]) actor[5])[0] >= 6 && ((int[]) actor[5])[0] <= 9) {
            return;
        }
        drawActor3(actor, graphics);
        drawActor(actor, graphics, false);
        ((int[]) actor[5])[10] = 0;
        if ((gameState == 0 || gameState == 1 || gameState == 2 || gameState == 3 || gameState == 7) && lastKey2 == 0 && Math.abs(((int[]) actor[0])[0] - ((int[]) playerActor[0])[0]) < 8192 && Math.abs(((int[]) actor[0])[1] - ((int[]) playerActor[0])[1]) < 6144 && hasTiles(actor)) {
            ((int[]) actor[5])[10] = 1;
        }
    }


    private static void drawLabel(Object[] actor, Graphics graphics, int kind) {
        int[] bounds = getBounds(actor);
        int x = (((int[]) actor[0])[0] + ((int[]) camera[0])[0] - ((int[]) actor[0])[4] >> 8) + offsetX3;
        int y = (bounds[1] + ((int[]) camera[0])[1] >> 8) + offsetY3 - 8;
        if (((short[]) actor[3])[0] == 42) {
            y += 16;
        }
        if (kind == -1) {
            // The frame changes every two ticks and cycles through 0 to 3; for example, animTick
            // 13 gives frame 2.
            int frame = animTick / 2 % 4;
            drawAnimationFrame(spriteSheets[6], graphics, 0, frame, x, y, 0);
        } else {
            drawSpriteFrame(spriteSheets[6], graphics, kind, x, y, 0);
        }
    }

    private static void drawPopup(Object[] actor, Graphics graphics, int kind, int width, int height) {
        drawPreview(graphics);
        int[] bounds = getBounds(actor);
        // left is clamped to at least 9 and at most mapWidth2 * 16 - width - 12. With mapWidth2 20
        // and width 100 the upper limit is 208.
        int left = ((((int[]) actor[0])[0] - ((int[]) actor[0])[4] >> 8) - width / 2);
        if (left < 8 + 1) {
            left = 8 + 1;
        }
        if (left + width > mapWidth2 * 16 - 6 - 6) {
            left = mapWidth2 * 16 - width - 6 - 6;
        }
        int boxX = left + (((int[]) camera[0])[0] >> 8) + offsetX3;
        int boxY = (bounds[1] + ((int[]) camera[0])[1] >> 8) + offsetY3 - 8 - height - 3;
        // The box is width + 5 wide and the fill adds one more pixel, which leaves 3 px of padding
        // on each side of text drawn at +3.
        int boxW = width + 6 - 1;
        int boxH = height + 6 - 1;
        int textX = (((int[]) actor[0])[0] + ((int[]) camera[0])[0] - ((int[]) actor[0])[4] >> 8) + offsetX3;
        // When the box crosses the left edge of the view, it moves right toward that edge, but by
        // no more than half its width.
        if (boxX < offsetX3) {
            boxX = offsetX3 < boxX + boxW / 2 ? offsetX3 : boxX + boxW / 2;
        }
        // When it crosses the right edge, it moves left by no more than half its width, then two
        // pixels further.
        if (boxX + boxW > offsetX3 + viewWidth) {
            boxX = offsetX3 + viewWidth - boxW > boxX - boxW / 2 ? offsetX3 + viewWidth - boxW : boxX - boxW / 2;
            boxX -= 2;
        }
        graphics.setClip(offsetX3, offsetY3, viewWidth, viewHeight);
        graphics.setColor(16777215);
        graphics.fillRect(boxX, boxY, boxW + 1, boxH + 1);
        graphics.setColor(0);
        // Outline with cut corners
        setPen(boxX + 1, boxY - 1);
        drawPenLine(graphics, boxX + boxW - 1, boxY - 1);
        drawPenLine(graphics, boxX + boxW + 1, boxY + 1);
        drawPenLine(graphics, boxX + boxW + 1, boxY + boxH - 1);
        drawPenLine(graphics, boxX + boxW - 1, boxY + boxH + 1);
        drawPenLine(graphics, boxX + 1, boxY + boxH + 1);
        drawPenLine(graphics, boxX - 1, boxY + boxH - 1);
        drawPenLine(graphics, boxX - 1, boxY + 1);
        drawPenLine(graphics, boxX + 1, boxY - 1);
        drawIconAt(spriteSheets[6], 58, textX, boxY + boxH + 1, 0);
        // The text is wrapped with the same setCurrentFrame value and width 166 that startPath and
        // startAnimation use to measure it.
        setCursorX(textBuffer, 3);
        setCurrentFrame(textBuffer, 2);
        byte[] text = getStringBytes(kind);
        short[] frames = wrapTextLines(textBuffer, text, 166);
        drawLines(textBuffer, text, frames, boxX + 3, boxY + 3, 0, -1, 20);
    }

    private static void updateActor(Object[] actor) {
        // The countdown in [7] stops at 0, and the -1 set by startAnimation is left alone.
        if (((int[]) actor[5])[7] > 0) {
            ((int[]) actor[5])[7]--;
        }
        nextFrame(actor);
        moveByDirection(actor);
        advanceOnTile(actor);
        // State 11 is handled before the switch: it plays animation 41 and starts phase 51 once
        // the animation ends.
        if (((int[]) actor[5])[0] == 11) {
            setAnimation(actor, 41);
            if (isAnimationEnd(actor)) {
                startPhase(51);
            }
            return;
        }
        switch (((int[]) actor[5])[0]) {
            // Animation ids are a base plus a direction 0 to 3, so [1] must always hold a
            // direction.
            case 0: {
                for (int i = 0; i < 4; i++) {
                    if (isApproaching(actor, playerActor, i, 64)) {
                        ((int[]) actor[5])[1] = i;
                        break;
                    }
                }
                setAnimation(actor, 0 + ((int[]) actor[5])[1]);
                break;
            }
            case 1: {
                // Movement starts when the current animation ends. It starts at once for kinds 0
                // to 3, and for kinds 4 to 7 once actor[3][1] is at least 3.
                boolean chase = isAnimationEnd(actor);
                if (((short[]) actor[3])[0] >= 0 && ((short[]) actor[3])[0] < 4) {
                    chase = true;
                }
                if (((short[]) actor[3])[0] >= 4 && ((short[]) actor[3])[0] < 8 && ((short[]) actor[3])[1] >= 3) {
                    chase = true;
                }
                if (!chase) {
                    break;
                }
                // Within 32 px on both axes, the actor stops and keeps facing its direction.
                if (Math.abs(((int[]) actor[0])[0] - ((int[]) playerActor[0])[0]) < 8192 && Math.abs(((int[]) actor[0])[1] - ((int[]) playerActor[0])[1]) < 8192) {
                    setAnimation(actor, 0 + ((int[]) actor[5])[1]);
                    break;
                }
                if (isApproaching(actor, playerActor, ((int[]) actor[5])[1], 1024)) {
                    ((int[]) actor[5])[1] = findOpenDirection(actor, ((int[]) actor[5])[1]);
                    // If the tile half a step ahead (8 px, 4096 / 2) is not type 0, a random
                    // direction is taken instead.
                    int cell = tileTypeAt(((int[]) actor[0])[0] + dirDeltaX[((int[]) actor[5])[1]] * 4096 / 2, ((int[]) actor[0])[1] + dirDeltaY[((int[]) actor[5])[1]] * 4096 / 2);
                    if (cell != 0) {
                        ((int[]) actor[5])[1] = randomInt(4);
                    }
                    if (Math.abs(((int[]) actor[0])[0] - ((int[]) playerActor[0])[0]) < 8192 && Math.abs(((int[]) actor[0])[1] - ((int[]) playerActor[0])[1]) < 8192) {
                        setAnimation(actor, 0 + ((int[]) actor[5])[1]);
                    } else {
                        setAnimation(actor, 4 + ((int[]) actor[5])[1]);
                    }
                } else {
                    boolean foundDir = false;
                    for (int i = 0; i < 4; i++) {
                        if (isApproaching(actor, playerActor, i, 1024)) {
                            foundDir = true;
                            int found = findOpenDirection(actor, i);
                            ((int[]) actor[5])[1] = found;
                            int cell = tileTypeAt(((int[]) actor[0])[0] + dirDeltaX[((int[]) actor[5])[1]] * 4096 / 2, ((int[]) actor[0])[1] + dirDeltaY[((int[]) actor[5])[1]] * 4096 / 2);
                            if (cell != 0) {
                                ((int[]) actor[5])[1] = randomInt(4);
                            }
                            setAnimation(actor, 4 + ((int[]) actor[5])[1]);
                            break;
                        }
                    }
                    if (!foundDir) {
                        // If no direction leads toward the player, the actor falls back to the
                        // facing stored in [2].
                        setAnimation(actor, 0 + ((int[]) actor[5])[2]);
                    }
                }
                break;
            }
            case 2: {
                return;
            }
            case 3: {
                // Each update has one chance in ten to start wandering in a random direction.
                if (randomInt(10) == 0) {
                    ((int[]) actor[5])[1] = randomInt(4);
                    setState(actor, 4);
                    setAnimation(actor, 12 + ((int[]) actor[5])[1]);
                } else {
                    for (int i = 0; i < 4; i++) {
                        if (isApproaching(actor, playerActor, i, 64)) {
                            ((int[]) actor[5])[1] = i;
                            break;
                        }
                    }
                    setAnimation(actor, 0 + ((int[]) actor[5])[1]);
                }
                break;
            }
            case 4: {
                // Both checks run in the same update.
                if (intersects(getBounds(actor), getBounds(playerActor))) {
                    setState(actor, 3);
                    setAnimation(actor, 0 + ((int[]) actor[5])[1]);
                }
                if (isAnimationEnd(actor)) {
                    if (randomInt(10) == 0) {
                        setState(actor, 3);
                        setAnimation(actor, 0 + ((int[]) actor[5])[1]);
                    } else {
                        ((int[]) actor[5])[1] = randomInt(4);
                        setState(actor, 4);
                        setAnimation(actor, 12 + ((int[]) actor[5])[1]);
                    }
                }
                break;
            }
            case 5: {
                setAnimation(actor, 42);
                break;
            }
            case 6: {
                setAnimation(actor, 45);
                break;
            }
            case 7: {
                ((int[]) actor[0])[0] = ((int[]) playerActor[0])[0];
                ((int[]) actor[0])[1] = ((int[]) playerActor[0])[1];
                setAnimation(actor, 51 + ((int[]) actor[5])[1]);
                break;
            }
            case 8: {
                ((int[]) actor[0])[0] = ((int[]) playerActor[0])[0];
                ((int[]) actor[0])[1] = ((int[]) playerActor[0])[1];
                setAnimation(actor, 59 + ((int[]) actor[5])[1]);
                break;
            }
            case 9: {
                ((int[]) actor[5])[1] = 3;
                setAnimation(actor, 46);
                break;
            }
            case 10: {
                setAnimation(actor, 42);
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * frames is a string id passed to getStringBytes; a value of 0 or less only sets [7] to -1.
     * [8] gets the largest entry and [9] the total size, both measured as in startPath.
     */
    private static void startAnimation(Object[] actor, int frames, int delay) {
        if (frames <= 0) {
            ((int[]) actor[5])[7] = -1;
            return;
        }
        ((int[]) actor[5])[6] = frames;
        ((int[]) actor[5])[7] = delay;
        setCurrentFrame(textBuffer, 2);
        short[] sprite = wrapTextLines(textBuffer, getStringBytes(frames), 166);
        short count = sprite[0];
        ((int[]) actor[5])[8] = 0;
        for (int i = 0; i < count; i++) {
            if (sprite[2 * i + 2] > ((int[]) actor[5])[8]) {
                ((int[]) actor[5])[8] = sprite[2 * i + 2];
            }
        }
        ((int[]) actor[5])[9] = count * getRawFrameCount(textBuffer) + (count - 1) * getCurrentFrame(textBuffer);
    }

    private static void setPen(int x, int y) {
        penX = x;
        penY = y;
    }

    /**
     * Draws from the pen and moves the pen to the end point, so successive calls form one
     * connected outline.
     */
    private static void drawPenLine(Graphics graphics, int x, int y) {
        graphics.drawLine(penX, penY, x, y);
        penX = x;
        penY = y;
    }

}
