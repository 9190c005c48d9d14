import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public static int screenState;
    public static int selectedItem = -1;
    public static int previousItem = -1;
    public static int menuOffset = 0;
    public static int loadStep;
    public static Object[][] spriteSets;
    public static Object[] camera;
    public static Object[] partnerEntity;
    public static Object[] attachedEntity;
    public static Object[] playerEntity;
    public static int recordValue = 32767;
    public static int[] flagBuffer = new int[32];
    public static int playerState;
    public static int nextState;
    public static int playerDirection;
    public static int playerFrame;
    public static int stateTimer;
    public static int facingDirection;
    public static int energy;
    public static boolean showMarker;
    public static int liftHeight;
    public static int gaugeValue;
    public static int jumpHeight;
    public static int blinkTimer;
    public static int iconFrame;
    public static int iconTimer;
    public static int balanceVelocity;
    public static int balancePosition;
    public static int iconMode;
    public static int actionDelay;
    public static boolean objectPlaced;
    public static boolean showAimGauge;
    public static boolean paused;
    public static int aimPower;
    public static int chargeLevel;
    public static final int[] DIRECTION_DX = {0, 0, -1, 1};
    public static final int[] DIRECTION_DY = {-1, 1, 0, 0};
    public static Object[] selectedEntity;
    public static final byte[] SECTION_OFFSETS = {0, 5, 9, 13, 21, 25, 29, 37, 57};
    public static Image bufferImage = Image.createImage(80, 80);
    public static int pendingSound;
    public static int eventFlags;
    public static Object[][] uiSprites;
    public static String messageText;
    public static long startTime;
    public static int frameCount;
    public static int menuCursor;
    public static int menuTop;
    public static int menuCount;
    public static long lastTick;
    public static Image backgroundImage;
    public static int[] levelParams;
    public static int pendingAction;
    public static int dialogState;
    public static int currentEvent;
    public static int messageTimer;
    public static int viewX;
    public static int viewY;
    public static int viewWidth;
    public static Object[] linkedEntity;
    public static int mapColumns;
    public static int mapRows;
    public static Object[][] actors;
    public static int actorCount;
    public static Object[][] props;
    public static int propCount;
    public static boolean hintEnabled;
    public static Object[] targetEntity;
    public static byte[] itemKinds;
    public static byte[] itemTypes;
    public static short[] itemX;
    public static short[] itemY;
    public static int[] visibleItemCounts;
    public static short[][] visibleItems;

    private static void drawPlayer(Object[] actor, Graphics graphics) {
        if (blinkTimer > 0) {
            blinkTimer--;
        }
        // Positions are 8.8 fixed point, relative to the camera
        int screenX = (((int[]) actor[0])[0] + ((int[]) camera[0])[0] - ((int[]) actor[0])[4] >> 8) + viewX;
        int screenY = (((int[]) actor[0])[1] + ((int[]) camera[0])[1] - ((int[]) actor[0])[5] >> 8) + viewY;
        // States 20 to 23 all count as carrying, and attachedEntity is drawn behind and in front
        // of the player in those states.
        boolean carrying = playerState >= 20 && playerState <= 23;
        int height = jumpHeight >> 8;
        // No ground shadow once the height passes 30 pixels, or once liftHeight passes 30 in state
        // 50.
        if ((playerState != 50 || liftHeight <= 30) && height <= 30) {
            // States 102 and 103, or a height of 25 to 30, draw layer 0 here instead of the plain
            // shadow.
            if (playerState != 102 && playerState != 103 && height <= 24) {
                if (playerState == 6) {
                    setSpriteVariant(uiSprites[5], 1);
                }
                drawActorShadow(actor, graphics);
                // Reset the variant straight away, so the state 6 shadow does not leak into other
                // users of uiSprites[5].
                setSpriteVariant(uiSprites[5], 0);
            } else {
                drawLayered(actor, graphics, 0);
            }
        }
        if (carrying) {
            drawLayered(attachedEntity, graphics, 1);
        }
        // In state 50 the drawn offset is liftHeight, which is already whole pixels, in place of
        // jumpHeight >> 8.
        if (playerState == 50) {
            height = liftHeight;
        }
        if (height > 0) {
            setPalette(spriteSets[((byte[]) actor[2])[0]], ((byte[]) actor[2])[4]);
            int clipX = graphics.getClipX();
            int clipY = graphics.getClipY();
            int clipWidth = graphics.getClipWidth();
            int clipHeight = graphics.getClipHeight();
            // Clip to the rows above the actor's ground line, so the copy drawn height pixels
            // lower is cut off at screenY. The clip saved above must be restored afterwards.
            graphics.setClip(viewX, viewY, viewWidth, screenY - viewY);
            if (blinkTimer % 2 == 1) {
                // drawActorFlash reads the position from the actor, so shift y by the height for
                // this call and put it back at once, leaving the model unchanged.
                int savedY = ((int[]) actor[0])[1];
                ((int[]) actor[0])[1] += height << 8;
                drawActorFlash(actor, graphics);
                ((int[]) actor[0])[1] = savedY;
            } else {
                drawFrame(spriteSets[((byte[]) actor[2])[0]], graphics, ((short[]) actor[3])[0], ((short[]) actor[3])[1], screenX, screenY + height,
                        ((int[]) actor[0])[6] & ~0x10000);
            }
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            // Reset to palette 0 so later draws from this sprite set are not tinted.
            setPalette(spriteSets[((byte[]) actor[2])[0]], 0);
        } else if (((short[]) actor[3])[0] != 82 && ((short[]) actor[3])[0] != 78 && ((short[]) actor[3])[0] != 141
                && ((short[]) actor[3])[0] != 147) {
            drawActor(actor, graphics, blinkTimer % 2 == 1);
        } else if (blinkTimer % 2 == 1) {
            drawActorFlash(actor, graphics);
        } else {
            drawActorPlain(actor, graphics);
        }
        if (carrying) {
            drawActor(attachedEntity, graphics, false);
        }
        if (showMarker) {
            // Alternates 0 and 1 every 4 frames.
            int markerFrame = frameCount / 4 % 2;
            int frameIndex = ((short[]) spriteSets[((byte[]) actor[2])[0]][19])[((short[]) actor[3])[0]] + ((short[]) actor[3])[1];
            int offsetX = (((byte[]) spriteSets[((byte[]) actor[2])[0]][22])[frameIndex] << 8) * 1 / 1;
            // Flag bits 1 and 2 mirror the frame, so the marker offset is mirrored with them.
            if ((((int[]) actor[0])[6] & 1) != 0) {
                offsetX = -offsetX;
            }
            int offsetY = (((byte[]) spriteSets[((byte[]) actor[2])[0]][23])[frameIndex] << 8) * 1 / 1;
            if ((((int[]) actor[0])[6] & 2) != 0) {
                offsetY = -offsetY;
            }
            int markerX = (((int[]) actor[0])[0] + ((int[]) camera[0])[0] + offsetX - ((int[]) actor[0])[4] >> 8) + viewX;
            int markerY = (((int[]) actor[0])[1] + ((int[]) camera[0])[1] + offsetY - ((int[]) actor[0])[5] >> 8) + viewY;
            // The marker is drawn 48 pixels above the frame's anchor point.
            drawFrame(uiSprites[6], graphics, 2, markerFrame, markerX, markerY - 48, 0);
        }
        if (playerState == 102) {
            // Balance bar with a needle and a hint arrow
            int barX = screenX;
            int barY = screenY - 40;
            int[] colors = {15348490, 15356162, 15297024, 14384899, 13142023, 11702540, 9608212, 5942818, 3586347};
            graphics.setColor(16777215);
            // The outer frame is 73 by 6 around a bar 70 pixels wide, centred on barX.
            graphics.drawRect(barX - 35 - 2, barY - 2, 73, 6);
            graphics.setColor(1077264);
            graphics.drawRect(barX - 35 - 1, barY - 1, 71, 4);
            // Each band is 3 pixels narrower on both sides. Band 0 spans 70 pixels and band 8
            // spans 70 - 48 = 22, so the last colours sit in the centre.
            for (int band = 0; band < 9; band++) {
                graphics.setColor(colors[band]);
                graphics.fillRect(barX - 35 + band * 3, barY, 70 - band * 3 * 2, 3);
            }
            // A position of ±64 whole units maps to ±35 pixels, the bar's half width. For example,
            // 8192 (32 units) gives a needle offset of 17.
            int needle = (balancePosition >> 8) * 35 / 64;
            // The needle is green within 32 units of centre and black outside it.
            graphics.setColor(Math.abs(balancePosition) < 8192 ? 65280 : 0);
            graphics.fillRect(barX + needle - 1, barY - 3, 3, 9);
            // The arrow shows only while the needle is moving further from the centre on the same
            // side.
            if (balancePosition > 0 && balanceVelocity > 0) {
                drawIcon(uiSprites[6], 15, frameCount % 4, barX, barY - 20, 0);
            } else if (balancePosition < 0 && balanceVelocity < 0) {
                drawIcon(uiSprites[6], 16, frameCount % 4, barX, barY - 20, 0);
            }
        }
        if (showAimGauge) {
            // The DIRECTION tables are ordered up, down, left, right, so playerDirection must stay
            // within 0 to 3.
            int arrowX = screenX + DIRECTION_DX[playerDirection] * 18;
            int arrowY = screenY - 30;
            drawGauge(graphics, screenX + 16, screenY, 3, 27, 0 + aimPower, 5, 65280);
            drawIcon(uiSprites[6], 18, frameCount % 4, arrowX, arrowY, 0);
        }
        // Animations 63 to 68 show gaugeValue beside the player.
        if (((short[]) actor[3])[0] >= 63 && ((short[]) actor[3])[0] < 69) {
            drawGauge(graphics, screenX - 16, screenY + 4, 3, 27, gaugeValue, 20, 65280);
        }
        // The icon is steady until its last 10 ticks, then shows only on even frames.
        if (iconMode == 0 && iconTimer > 0 && (iconTimer > 10 || frameCount % 2 == 0)) {
            drawSprite(spriteSets[6], graphics, iconFrame, screenX, screenY - 48, 0);
        }
        if (playerState == 123) {
            drawFrame(spriteSets[6], graphics, 20, frameCount % 2, screenX, screenY - 32, 0);
            drawGauge(graphics, screenX + 16, screenY, 3, 27, chargeLevel / 128, 16, 65280);
        }
        // attachedEntity must be set whenever the state is 120.
        if (playerState == 120 && ((short[]) attachedEntity[3])[1] <= 11) {
            drawFrame(spriteSets[6], graphics, 20, frameCount % 2, screenX, screenY - 32, 0);
        }
    }

    // Restores the previous position when the actor left the map or stands on a blocking tile
    private static boolean revertIfBlocked(Object[] actor) {
        // Indices 2 and 3 hold the previous position, and each axis falls back to it on its own.
        if (((int[]) actor[0])[0] < 0) {
            ((int[]) actor[0])[0] = ((int[]) actor[0])[2];
        }
        if (((int[]) actor[0])[1] < 0) {
            ((int[]) actor[0])[1] = ((int[]) actor[0])[3];
        }
        // The bound is (mapColumns * 16) << 8, since * binds tighter than <<. For example, 20
        // columns is 320 pixels, which is 81920.
        if (((int[]) actor[0])[0] >= mapColumns * 16 << 8) {
            ((int[]) actor[0])[0] = ((int[]) actor[0])[2];
        }
        if (((int[]) actor[0])[1] >= mapRows * 16 << 8) {
            ((int[]) actor[0])[1] = ((int[]) actor[0])[3];
        }
        // The tile is read after the bounds reset, so it is always looked up inside the map.
        int tile = getTileAt(((int[]) actor[0])[0], ((int[]) actor[0])[1]);
        if (!isSolidTile(tile) && tile != 10 && tile != 13 && tile != 12) {
            return false;
        }
        ((int[]) actor[0])[0] = ((int[]) actor[0])[2];
        ((int[]) actor[0])[1] = ((int[]) actor[0])[3];
        // Tile 12 both blocks and costs 1 damage. The return is true whenever the position was
        // reverted.
        if (tile == 12) {
            applyDamage(actor, 1);
        }
        return true;
    }

    private static void setDirectionAndState(Object[] actor, int direction, int state) {
        playerDirection = direction;
        setState(actor, state);
        facingDirection = direction;
        updateStateFrame(actor, state);
        onStateChanged(state);
    }

    // Moves the actor by the step belonging to its current animation
    private static void applyAnimationMotion(Object[] actor) {
        int stepX = 0;
        int stepY = 0;
        // Animation ranges map to a direction index 0 to 3 by subtracting the range start. The
        // step is 6 pixels for 4–7, 4 for 8–15 and 2 for 47–50.
        if (((short[]) actor[3])[0] >= 4 && ((short[]) actor[3])[0] <= 7) {
            stepX = 6 * DIRECTION_DX[((short[]) actor[3])[0] - 4];
            stepY = 6 * DIRECTION_DY[((short[]) actor[3])[0] - 4];
        } else if (((short[]) actor[3])[0] >= 12 && ((short[]) actor[3])[0] <= 15) {
            stepX = 4 * DIRECTION_DX[((short[]) actor[3])[0] - 12];
            stepY = 4 * DIRECTION_DY[((short[]) actor[3])[0] - 12];
        } else if (((short[]) actor[3])[0] >= 8 && ((short[]) actor[3])[0] <= 11) {
            stepX = 4 * DIRECTION_DX[((short[]) actor[3])[0] - 8];
            stepY = 4 * DIRECTION_DY[((short[]) actor[3])[0] - 8];
        } else if (((short[]) actor[3])[0] >= 47 && ((short[]) actor[3])[0] <= 50) {
            stepX = 2 * DIRECTION_DX[((short[]) actor[3])[0] - 47];
            stepY = 2 * DIRECTION_DY[((short[]) actor[3])[0] - 47];
        } else if (((short[]) actor[3])[0] == 117) {
            stepX = 2;
        }
        // Here the step is scaled by 5/4: 5 * step << 6 for a 4 pixel step is 1280, which is 5
        // pixels.
        if (((byte[]) actor[2])[3] == 5 && ((int[]) actor[5])[0] == 7) {
            ((int[]) actor[0])[0] += 5 * stepX << 6;
            ((int[]) actor[0])[1] += 5 * stepY << 6;
        } else {
            ((int[]) actor[0])[0] += stepX << 8;
            ((int[]) actor[0])[1] += stepY << 8;
        }
    }

    private static boolean tryInteract(Object[] actor) {
        Object[] nearest = null;
        int nearestDistance = 0;
        for (int index = 0; index < actorCount; index++) {
            Object[] candidate = actors[index];
            boolean usable = false;
            // Actors with flag 0x40000 are never chosen. Case 5 sets that flag on nearby kind 21
            // actors.
            if (candidate != null && (((int[]) candidate[0])[6] & 0x40000) == 0) {
                if (((byte[]) candidate[2])[3] == 5 && ((int[]) candidate[5])[2] == directionTo(actor, candidate) && ((int[]) candidate[5])[0] != 15
                        && ((int[]) candidate[5])[0] != 3 && ((int[]) candidate[5])[0] != 4 && isNear(actor, candidate, 24)) {
                    usable = true;
                }
                if (((byte[]) candidate[2])[3] == 47 && ((int[]) candidate[5])[1] == 1) {
                    usable = true;
                }
                // 8192 and 6144 are 32 and 24 pixels in 8.8.
                if (((byte[]) candidate[2])[3] == 4 && playerState == 0 && Math.abs(((int[]) actor[0])[0] - ((int[]) candidate[0])[0]) < 8192
                        && Math.abs(((int[]) actor[0])[1] - ((int[]) candidate[0])[1]) < 6144 && isBusy(candidate)) {
                    usable = true;
                }
                if (((byte[]) candidate[2])[3] == 27 && ((int[]) candidate[5])[0] == 0 && isNear(actor, candidate, 32)) {
                    usable = true;
                }
                if (((byte[]) candidate[2])[3] == 50 && playerState == 0 && ((int[]) candidate[5])[0] == 1) {
                    usable = true;
                }
                // A 40 by 20 pixel window, and only for targetEntity while no kind 50 actor
                // overlaps it.
                if (((byte[]) candidate[2])[3] == 4 && playerState == 0 && ((int[]) candidate[5])[0] == 5
                        && Math.abs(((int[]) actor[0])[0] - ((int[]) candidate[0])[0]) < 10240
                        && Math.abs(((int[]) actor[0])[1] - ((int[]) candidate[0])[1]) < 5120 && candidate == targetEntity) {
                    boolean blocked = false;
                    for (int other = 0; other < actorCount; other++) {
                        if (actors[other] != null && ((byte[]) actors[other][2])[3] == 50 && ((short[]) actors[other][3])[0] != 6
                                && boxesOverlap(getBounds(actors[other]), getBounds(candidate))) {
                            blocked = true;
                            // Setting the index to actorCount ends the scan at the first overlap.
                            other = actorCount;
                        }
                    }
                    if (!blocked) {
                        usable = true;
                    }
                }
                if (((byte[]) candidate[2])[3] == 70 && playerState == 0 && ((int[]) candidate[5])[0] == 0) {
                    usable = true;
                }
                if (usable) {
                    int dx = ((int[]) actor[0])[0] - ((int[]) candidate[0])[0];
                    int dy = ((int[]) actor[0])[1] - ((int[]) candidate[0])[1];
                    int distance = dx * dx + dy * dy;
                    // Squared distances are compared, and on a tie the earlier actor in the array
                    // wins.
                    if (nearest == null || distance < nearestDistance) {
                        nearest = candidate;
                        nearestDistance = distance;
                    }
                }
            }
        }
        if (nearest != null) {
            switch (((byte[]) nearest[2])[3]) {
                case 4:
                    if (isBusy(nearest)) {
                        handleBusyActor(nearest);
                        return true;
                    }
                    ((int[]) nearest[5])[1] = playerDirection;
                    setActorMode(nearest, 6);
                    if (((int[]) nearest[5])[4] != 0) {
                        // Every prop whose id matches is released, and linkedEntity ends as the
                        // last one found.
                        for (int index = 0; index < propCount; index++) {
                            if (((short[]) props[index][3])[3] == ((int[]) nearest[5])[4]) {
                                linkedEntity = props[index];
                                releaseSlot(((int[]) linkedEntity[5])[3], false);
                                ((int[]) linkedEntity[5])[3] = -1;
                                ((int[]) linkedEntity[0])[6] &= ~0x40000;
                            }
                        }
                    }
                    ((int[]) nearest[0])[6] |= 0x20000;
                    attachedEntity = nearest;
                    ((int[]) nearest[5])[7] = 0;
                    // The player is turned to face right and placed 8 pixels (2048) to the left of
                    // the held actor.
                    playerDirection = 3;
                    ((int[]) attachedEntity[5])[1] = 3;
                    setState(actor, 20);
                    ((int[]) actor[0])[0] = ((int[]) nearest[0])[0] - 2048;
                    ((int[]) actor[0])[1] = ((int[]) nearest[0])[1];
                    positionEntity(linkedEntity, 0, 0);
                    return true;
                case 5:
                    playerDirection = directionTo(actor, nearest);
                    setState(actor, 72);
                    if (((int[]) nearest[5])[0] == 21) {
                        for (int index = 0; index < actorCount; index++) {
                            Object[] other = actors[index];
                            if (other != null && ((byte[]) other[2])[3] == 21 && isNear(nearest, other, 32)) {
                                ((int[]) other[0])[6] |= 0x40000;
                            }
                        }
                    }
                    setActorMode(nearest, 15);
                    ((int[]) nearest[5])[3] = 100;
                    return true;
                case 27:
                    setActorMode(nearest, 1);
                    playSound(12);
                    return true;
                case 47:
                    startEvent(((int[]) nearest[5])[0], -1, -1);
                    return true;
                case 50:
                    attachedEntity = nearest;
                    setState(actor, 30);
                    gaugeValue = 0;
                    ((int[]) actor[0])[0] = ((int[]) nearest[0])[0];
                    ((int[]) actor[0])[1] = ((int[]) nearest[0])[1] + 256;
                    return true;
                case 70:
                    attachedEntity = nearest;
                    openContainer(nearest);
                    return true;
                default:
                    break;
            }
        }
        // The hint only queues pendingAction 2 and does not return, so item pickup and pending
        // actions still run this call.
        if (targetEntity != null && hintEnabled && ((byte[]) targetEntity[2])[3] == 24 && levelParams[2] != 0
                && Math.abs(((int[]) actor[0])[0] - ((int[]) targetEntity[0])[0]) < 8192
                && Math.abs(((int[]) actor[0])[1] - ((int[]) targetEntity[0])[1]) < 8192) {
            pendingAction = 2;
            eventFlags |= 4;
        }
        // Item positions are whole pixels, so the player's 8.8 position is shifted down before
        // comparing. These checks use playerEntity, not actor.
        for (int index = 0; index < visibleItemCounts[0]; index++) {
            short item = visibleItems[0][index];
            if (itemKinds[item] == 8 && itemTypes[item] == 60 && Math.abs(itemX[item] - (((int[]) playerEntity[0])[0] >> 8)) < 32
                    && Math.abs(itemY[item] - (((int[]) playerEntity[0])[1] >> 8)) < 24) {
                // At full energy the message is still shown and the item still taken. Energy is
                // capped at 100.
                if (energy >= 100) {
                    showMessage(56, 20);
                    messageTimer = 99;
                }
                energy += 50;
                if (energy > 100) {
                    energy = 100;
                }
                showMarker = false;
                eventFlags |= 0x20;
                return false;
            }
        }
        // A pendingAction of -1 means nothing is queued. It is not cleared here.
        if (dialogState == 0 && currentEvent != 112 && pendingAction != -1) {
            switch (pendingAction) {
                case 1:
                    actionDelay = 10;
                    stopMovement();
                    setState(actor, 5);
                    if (partnerEntity != null) {
                        applyDamage(partnerEntity, 40 + random(15));
                    }
                    setState(actor, 6);
                    playSound(11);
                    return true;
                case 2:
                    playSound(1);
                    setState(actor, 71);
                    return true;
                case 3:
                    {
                        // Places a new object on the centre of the tile the actor stands on
                        Object[] placed = spawnEntity((byte) 9, null, 11, (((int[]) actor[0])[0] >> 8) / 16 * 16 + 8,
                                (((int[]) actor[0])[1] >> 8) / 16 * 16 + 8, -1);
                        setTimer(placed, 3);
                        registerEntity(placed);
                        objectPlaced = true;
                        setCounter(3, 1);
                        setState(actor, 0);
                        return true;
                    }
                default:
                    break;
            }
        }
        return false;
    }

    private static int tileFriction(int x, int y) {
        int tile = getTileAt(x, y);
        // Tile 11 returns 512 and tile 10 returns 1536, both in 8.8 units. Every other tile
        // returns zero.
        if (tile == 11) {
            return 512;
        }
        if (tile == 10) {
            return 1536;
        }
        return 0;
    }

    private static boolean canMoveTo(Object[] actor, int x, int y) {
        if (x < 0) {
            return false;
        }
        if (y < 0) {
            return false;
        }
        // The map edge is still enforced for the states that ignore tiles below.
        if (x >= mapColumns * 16 << 8) {
            return false;
        }
        if (y >= mapRows * 16 << 8) {
            return false;
        }
        // States 102–103 and 110–118 let the player pass any tile and any blocker.
        if (actor == playerEntity) {
            if (playerState >= 102 && playerState <= 103) {
                return true;
            }
            if (playerState >= 110 && playerState <= 118) {
                return true;
            }
        }
        int tile = getTileAt(x, y);
        // Tiles 1, 3, 4, 5, 10, 12 and 13 block. Other tiles can still be blocked by kind 50
        // actors, or by kind 38 props with flag 0x1000 whose slot 1 is zero.
        if (tile != 4 && tile != 3 && tile != 5 && tile != 10 && tile != 12 && tile != 1
                && tile != 13) {
            for (int index = 0; index < actorCount; index++) {
                Object[] other = actors[index];
                if (other != null && ((byte[]) other[2])[3] == 50 && containsPoint(other, x, y)) {
                    return false;
                }
            }
            for (int index = 0; index < propCount; index++) {
                Object[] prop = props[index];
                if (prop != null && ((byte[]) prop[2])[3] == 38 && ((int[]) prop[5])[1] == 0
                        && (((int[]) prop[0])[6] & 0x1000) != 0 && pointInBox(x, y, getBounds(prop))) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }
}
