import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable
{
    // Game state
    public static int gameState;
    public static int nextGameState = -1;
    public static int menuCursor = 0;
    public static int keyState;
    public static int keyPressed;
    public static int lastKey;
    public static int keyRepeat;

    // Game arrays
    public static Object[][] animations;
    public static Object[] cameraEntity;
    public static Object[] player;
    // Bounds of the map areas
    public static int[] areaLeft = new int[32];
    public static int[] areaTop = new int[32];
    public static int[] areaRight = new int[32];
    public static int[] areaBottom = new int[32];

    public static int playerState;
    public static int score;
    public static int lives;
    public static int levelIndex;
    public static boolean heavyHit;
    public static int mapWidth;
    public static int mapHeight;
    public static int tileWidth;
    public static int tileHeight;
    public static int timer;
    public static boolean invulnerable = false;
    public static int scrollX;
    public static int scrollY;

    // Step per direction index
    public static final int[] dirX = {0, 0, -1, 1};
    public static final int[] dirY = {-1, 1, 0, 0};

    public static Object[] heldEntity;
    public static Object[] holder;
    public static String message;
    public static Graphics offscreenGraphics;
    public static int frameCount;
    public static int currentLevel;
    public static byte loadStep;
    public static int loadProgress;
    public static long lastFrameTime;
    public static Image offscreenImage;
    public static Object[][] levelData;
    public static int screenOffsetX;
    public static int screenOffsetY;
    public static Object[][] entities;
    public static int entityCount;
    public static boolean spawnOverride;

    // Sound
    public static ByteArrayInputStream[] soundStreams;

    private static boolean tryMove(Object[] entity, int dx, int dy)
    {
        int stepX = dx;
        int stepY = dy;
        // Only when dx and dy both equal entity[5][3] is the step turned into a move along the
        // facing direction in entity[5][1].
        if (dx == ((int[]) entity[5])[3] && dy == ((int[]) entity[5])[3]) {
            stepX = dx * dirX[((int[]) entity[5])[1]];
            stepY = dy * dirY[((int[]) entity[5])[1]];
        }
        int newX = ((int[]) entity[0])[0] + stepX;
        int newY = ((int[]) entity[0])[1] + stepY;

        // Try diagonal
        if (localEntity(entity, newX, newY, ((int[]) entity[5])[2])) {
            ((int[]) entity[0])[0] = newX;
            ((int[]) entity[0])[1] = newY;
            return true;
        }
        // Try slide X
        if (localEntity(entity, newX, ((int[]) entity[0])[1], ((int[]) entity[5])[2])) {
            ((int[]) entity[0])[0] = newX;
            return true;
        }
        // Try slide Y
        if (localEntity(entity, ((int[]) entity[0])[0], newY, ((int[]) entity[5])[2])) {
            ((int[]) entity[0])[1] = newY;
            return true;
        }
        return false;
    }

    private static void spawnEffect(Object[] entity)
    {
        if (currentLevel != 4) {
            return;
        }
        if (frameCount % 2 == 0) {
            // The previous flag value is restored after the spawn, so callers keep their own
            // setting.
            boolean old = spawnOverride;
            spawnOverride = true;
            int offsetX = randomInt(5) - 2;
            int offsetY = randomInt(5) - 2;
            // Positions are shifted right by 8 to whole units before the random offset is added.
            addEntity(createEntity((byte) 1, new int[]{0}, 30,
                    (((int[]) entity[0])[0] >> 8) + offsetX, (((int[]) entity[0])[1] >> 8) + offsetY, -1));
            spawnOverride = old;
        }
    }

    /**
     * If several entities match type 4 with entity[5][2] == 2, the last one in the list becomes
     * heldEntity.
     */
    private static void updateFollowers(Object[] owner)
    {
        for (int index = 0; index < entityCount; index++) {
            Object[] other;
            if ((other = entities[index]) != null) {
                if (((byte[]) other[2])[3] == 4 && ((int[]) other[5])[2] == 2) {
                    heldEntity = other;
                    setNpcState(heldEntity, 2);
                    setAnimation(heldEntity, 145);
                    holder = owner;
                }
                // Target A is the type-9 entity's position. Target B lies one third of the way
                // from the owner to it: owner x 0 and other x 300 give (300 + 0)/3 = 100.
                if (((byte[]) other[2])[3] == 9) {
                    ((int[]) owner[5])[4] = ((int[]) other[0])[0];
                    ((int[]) owner[5])[5] = ((int[]) other[0])[1];
                    ((int[]) owner[5])[6] = (((int[]) other[0])[0] + 2 * ((int[]) owner[0])[0]) / 3;
                    ((int[]) owner[5])[7] = (((int[]) other[0])[1] + 2 * ((int[]) owner[0])[1]) / 3;
                }
            }
        }
        ((int[]) owner[5])[8] = 0;
        setNpcState(owner, 3);
    }

    private static void updateEnemy(Object[] entity)
    {
        if (((int[]) entity[5])[9] > 0) {
            ((int[]) entity[5])[9]--;
        }
        // Touching any of the 20 chain segments hits the player
        for (int segment = 0; segment < 20; segment++) {
            // Segment positions are anchor plus offset. A hit within 8 stops music and returns,
            // and the state switch below is skipped for this frame.
            if (isNear(((int[]) entity[5])[1] + ((int[]) entity[5])[10 + 2 * segment],
                    ((int[]) entity[5])[2] + ((int[]) entity[5])[10 + 2 * segment + 1],
                    ((int[]) player[0])[0], ((int[]) player[0])[1], 8)) {
                if (playerState != 50 && !invulnerable) {
                    setActorState(player, 50);
                }
                stopMusic();
                return;
            }
        }
        switch (((int[]) entity[5])[0]) {
            case 0:
                if (distBetweenFoldedFixed16(entity, player, 112)) {
                    setNpcState(entity, 1);
                    // entity[5][9] is a 30-frame cooldown, so song 4 cannot restart on every
                    // approach.
                    if (((int[]) entity[5])[9] == 0) {
                        ((int[]) entity[5])[9] = 30;
                        playSong(4);
                    }
                    return;
                }
                break;
            case 1:
                {
                    if (holder != null) {
                        ((int[]) entity[5])[1] = ((int[]) holder[0])[0];
                        ((int[]) entity[5])[2] = ((int[]) holder[0])[1];
                    }
                    int dx = ((int[]) entity[0])[0] - ((int[]) player[0])[0] >> 8;
                    int dy = ((int[]) entity[0])[1] - ((int[]) player[0])[1] >> 8;
                    int distSq;
                    // Forcing 1 avoids a division by zero when the head is on the player.
                    if ((distSq = dx * dx + dy * dy) == 0) {
                        distSq = 1;
                    }
                    // Splits the speed by the squared share of each axis: with dx=3, dy=4 and
                    // entity[5][3]=0, distSq=25, so moveX = 1027*9/25 = 369 and moveY = 1027*16/25
                    // = 657. The signs are flipped below so the head moves toward the player.
                    int moveX = (1027 - ((int[]) entity[5])[3]) * dx * dx / distSq;
                    int moveY = (1027 - ((int[]) entity[5])[3]) * dy * dy / distSq;
                    if (dx > 0) {
                        moveX = -moveX;
                    }
                    if (dy > 0) {
                        moveY = -moveY;
                    }
                    ((int[]) entity[0])[0] += moveX;
                    ((int[]) entity[0])[1] += moveY;
                    followChain(entity);
                    break;
                }
            case 3:
                {
                    // Alternate between the two stored target points
                    int dx;
                    int posY;
                    int[] data;
                    int targetIndex;
                    if (((int[]) entity[5])[8] == 0) {
                        dx = ((int[]) entity[0])[0] - ((int[]) entity[5])[4] >> 8;
                        posY = ((int[]) entity[0])[1];
                        data = (int[]) entity[5];
                        targetIndex = 5;
                    } else {
                        dx = ((int[]) entity[0])[0] - ((int[]) entity[5])[6] >> 8;
                        posY = ((int[]) entity[0])[1];
                        data = (int[]) entity[5];
                        targetIndex = 7;
                    }
                    int dy = posY - data[targetIndex] >> 8;
                    int distSq;
                    if ((distSq = dx * dx + dy * dy) == 0) {
                        distSq = 1;
                    }
                    // Within 16 whole units (256 squared) the target flips between A ([4],[5]) and
                    // B ([6],[7]).
                    if (distSq < 256) {
                        ((int[]) entity[5])[8] = 1 - ((int[]) entity[5])[8];
                    }
                    int moveX = 460 * dx * dx / distSq;
                    int moveY = 460 * dy * dy / distSq;
                    if (dx > 0) {
                        moveX = -moveX;
                    }
                    if (dy > 0) {
                        moveY = -moveY;
                    }
                    ((int[]) entity[0])[0] += moveX;
                    ((int[]) entity[0])[1] += moveY;
                    followChain(entity);
                    ((int[]) heldEntity[0])[0] = ((int[]) entity[0])[0];
                    ((int[]) heldEntity[0])[1] = ((int[]) entity[0])[1];
                    return;
                }
            default:
                break;
        }
    }

    private static void drawPathDots(Object[] entity, Graphics graphics)
    {
        for (int segment = 0; segment < 20; segment++) {
            // Screen position is anchor plus segment offset, moved by the camera entity's position
            // minus entity[0][4],[5], then shifted to whole units.
            int x2 = (((int[]) entity[5])[1] + ((int[]) entity[5])[10 + 2 * segment] + ((int[]) cameraEntity[0])[0]
                    - ((int[]) entity[0])[4] >> 8) + screenOffsetX;
            int y2 = (((int[]) entity[5])[2] + ((int[]) entity[5])[10 + 2 * segment + 1] + ((int[]) cameraEntity[0])[1]
                    - ((int[]) entity[0])[5] >> 8) + screenOffsetY;
            int anim = 0;
            if (((int[]) entity[5])[0] == 3) {
                anim = 2;
            }
            drawAnimFrame(animations[30], graphics, anim, frameCount % (1 + randomInt(4)), x2, y2, 0);
        }
    }

    /**
     * Segment offsets live in entity[5][10..49] as x,y pairs relative to the anchor at
     * entity[5][1],[2]; pair 19 ([48],[49]) is the head and is set directly below, and pair 0 is
     * never moved here.
     */
    private static void followChain(Object[] entity)
    {
        ((int[]) entity[5])[48] = ((int[]) entity[0])[0] - ((int[]) entity[5])[1];
        ((int[]) entity[5])[49] = ((int[]) entity[0])[1] - ((int[]) entity[5])[2];
        int dx = ((int[]) entity[0])[0] - ((int[]) entity[5])[1] >> 8;
        int dy = ((int[]) entity[0])[1] - ((int[]) entity[5])[2] >> 8;
        int dist = (int) sqrtFixed(dx * dx + dy * dy);
        int headX = ((int[]) entity[0])[0];
        int headY = ((int[]) entity[0])[1];
        // Keep the head within 112 of the anchor
        if (dist > 112) {
            // Scales the offset back onto the 112-unit circle in whole units, then shifts left by
            // 8 to return to the entity's position units.
            headX = ((int[]) entity[5])[1] + (dx * 112 / dist << 8);
            headY = ((int[]) entity[5])[2] + (dy * 112 / dist << 8);
            ((int[]) entity[0])[0] = headX;
            ((int[]) entity[0])[1] = headY;
        }
        // Pull each segment toward its place on the line from anchor to head
        for (int segment = 18; segment > 0; segment--) {
            int targetX = segment * (headX - ((int[]) entity[5])[1]) / 18;
            int targetY = segment * (headY - ((int[]) entity[5])[2]) / 18;
            // Pull grows with the square of the segment's distance along the chain, about
            // 1024*(segment/18)^2: segment 18 gets 1024 and segment 9 gets 9*512/18 = 256, so
            // links near the anchor lag most.
            int pull = segment * (segment * 1024 / 18) / 18;
            // Targets and segment offsets are both relative to the anchor, so no anchor position
            // is added; the subtraction happens before the shift because >> binds looser than -.
            int distX = targetX - ((int[]) entity[5])[10 + 2 * segment] >> 8;
            int distY = targetY - ((int[]) entity[5])[10 + 2 * segment + 1] >> 8;
            int segmentDist;
            if ((segmentDist = (int) sqrtFixed(distX * distX + distY * distY)) != 0) {
                int stepX = pull * distX / segmentDist;
                int stepY = pull * distY / segmentDist;
                ((int[]) entity[5])[10 + 2 * segment] += stepX;
                ((int[]) entity[5])[10 + 2 * segment + 1] += stepY;
            }
        }
    }

    private static void updateAiState(Object[] entity)
    {
        if (((int[]) entity[5])[7] > 0) {
            ((int[]) entity[5])[7]--;
            if (((int[]) entity[5])[7] == 0) {
                ((int[]) entity[5])[8] = 20 + randomInt(10);
            }
        }
        int terrain;
        if ((terrain = knightsOnTerrain(((int[]) entity[0])[0], ((int[]) entity[0])[1])) == 5 && ((int[]) entity[5])[0] < 4) {
            ((byte[]) entity[2])[2] = 2;
            setCounter(entity, 100);
            setNpcState(entity, 6);
        }
        // The teleport countdown in [5][8] only runs while the entity stands on terrain 6.
        // Anywhere else it is cleared and [5][7] restarts at 10.
        if (terrain != 6) {
            ((int[]) entity[5])[8] = 0;
            ((int[]) entity[5])[7] = 10;
        }
        if (((int[]) entity[5])[8] > 0) {
            ((int[]) entity[5])[8]--;
            if (((int[]) entity[5])[8] == 0) {
                // Jump to a random spot in the entity's area
                if (((int[]) entity[5])[9] != -1 && ((int[]) entity[5])[0] == 1) {
                    int area = ((int[]) entity[5])[9];
                    int tx = areaLeft[area] + randomInt(areaRight[area] - areaLeft[area]);
                    int ty = areaTop[area] + randomInt(areaBottom[area] - areaTop[area]);
                    if (knightsOnTerrain(tx, ty) == 6) {
                        ((int[]) entity[0])[0] = tx;
                        ((int[]) entity[0])[1] = ty;
                    }
                    ((int[]) entity[5])[3] = randomInt(4);
                }
                ((int[]) entity[5])[7] = 20 + randomInt(10);
            }
        }
        advanceOrStop(entity);
        int anim;
        switch (((int[]) entity[5])[0]) {
            case 0:
                setAnimation(entity, 0);
                ((int[]) entity[5])[6]++;
                if (((int[]) entity[5])[6] > 50) {
                    // Turn to the next direction
                    switch (((int[]) entity[5])[3]) {
                        case 0:
                            ((int[]) entity[5])[3] = 3;
                            break;
                        case 1:
                            ((int[]) entity[5])[3] = 2;
                            break;
                        case 2:
                            ((int[]) entity[5])[3] = 0;
                            break;
                        case 3:
                            ((int[]) entity[5])[3] = 1;
                            break;
                        default:
                            break;
                    }
                    ((int[]) entity[5])[6] = 0;
                }
                // entity[5][4] is the attack cooldown. Attacks are only started once it reaches 0.
                if (((int[]) entity[5])[4] <= 0) {
                    if (distBetweenFoldedFixed16(entity, player, 40)) {
                        setNpcState(entity, 3);
                        startAttack(entity);
                        return;
                    }
                    return;
                }
                ((int[]) entity[5])[4]--;
                return;
            case 1:
                wander(entity);
                if (((int[]) entity[5])[4] <= 0) {
                    // Checked on one frame in 30, with a 50 in 100 roll, so chasing starts at
                    // random intervals rather than at once.
                    if (isInArea(player, ((int[]) entity[5])[9]) && frameCount % 30 == 25 && randomInt(100) < 50) {
                        setNpcState(entity, 2);
                    }
                } else {
                    ((int[]) entity[5])[4]--;
                }
                if (knightsOnTerrain(((int[]) entity[0])[0], ((int[]) entity[0])[1]) == 6) {
                    anim = 10 + ((int[]) entity[5])[3];
                    break;
                }
                anim = 6 + ((int[]) entity[5])[3];
                break;
            case 2:
                {
                    int dx = ((int[]) entity[0])[0] - ((int[]) player[0])[0] >> 8;
                    int dy = ((int[]) entity[0])[1] - ((int[]) player[0])[1] >> 8;
                    int distSq;
                    if ((distSq = dx * dx + dy * dy) == 0) {
                        distSq = 1;
                    }
                    int moveX = 1280 * dx * dx / distSq;
                    int moveY = 1280 * dy * dy / distSq;
                    if (dx > 0) {
                        moveX = -moveX;
                    }
                    if (dy > 0) {
                        moveY = -moveY;
                    }
                    ((int[]) entity[5])[3] = getDirectionBetween(entity, player);
                    if (!isInArea(player, ((int[]) entity[5])[9])) {
                        setNpcState(entity, 1);
                        return;
                    }
                    // Attacks once the player is within 8 whole units on both axes. A blocked move
                    // below drops the entity back to wandering.
                    if (Math.abs(dx) < 8 && Math.abs(dy) < 8) {
                        setNpcState(entity, 3);
                        startAttack(entity);
                        return;
                    }
                    if (!moveBy(entity, moveX, moveY)) {
                        setNpcState(entity, 1);
                        return;
                    }
                    if (knightsOnTerrain(((int[]) entity[0])[0], ((int[]) entity[0])[1]) == 6) {
                        anim = 10 + ((int[]) entity[5])[3];
                        break;
                    }
                    anim = 6 + ((int[]) entity[5])[3];
                    break;
                }
            case 3:
                {
                    // The damage frame is 1 for entities bound to an area and 2 for the others.
                    int hitFrame = 2;
                    if (((int[]) entity[5])[9] != -1) {
                        hitFrame = 1;
                    }
                    // Damage only lands on the hit frame, within 24 and facing the player. The
                    // 30-frame cooldown is set even when the swing misses.
                    if (((short[]) entity[3])[1] == hitFrame) {
                        if (distBetweenFoldedFixed16(entity, player, 24) && getDirectionBetween(entity, player) == ((int[]) entity[5])[3]) {
                            if (((int[]) entity[5])[1] == 0) {
                                damageActor(player, 10);
                                heavyHit = true;
                            } else {
                                damageActor(player, 8);
                            }
                            // No knockback while the player stands on terrain 6.
                            if (knightsOnTerrain(((int[]) player[0])[0], ((int[]) player[0])[1]) != 6) {
                                knockBack(player, 16, ((int[]) entity[0])[0], ((int[]) entity[0])[1]);
                            }
                        }
                        ((int[]) entity[5])[4] = 30;
                        return;
                    }
                    // When the swing ends, area-bound entities go back to wandering (state 1) and
                    // the others go back to standing (state 0).
                    if (isAnimationDone(entity)) {
                        if (((int[]) entity[5])[9] != -1) {
                            setNpcState(entity, 1);
                            return;
                        }
                        setNpcState(entity, 0);
                        return;
                    }
                    return;
                }
            case 4:
                setAnimation(entity, 14);
                ((int[]) entity[5])[4]--;
                if (((int[]) entity[5])[4] <= 0) {
                    int tile;
                    // When the countdown ends, the tile underneath is cleared only if its flags
                    // equal 1.
                    if (tileFlags(tile = tileIndexAt(((int[]) entity[0])[0], ((int[]) entity[0])[1])) == 1) {
                        setTile(tile, 0);
                    }
                    setNpcState(entity, 5);
                    return;
                }
                return;
            case 5:
                anim = 14;
                break;
            case 6:
                anim = 15;
                break;
            // Unknown states return without changing the animation.
            default:
                return;
        }
        setAnimation(entity, anim);
    }
}
