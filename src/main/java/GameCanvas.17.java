import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

public final class GameCanvas 
extends Canvas 
implements Runnable
{

  public static int screen;
  public static int nextScreen = -1;
  public static int selectedItem = 0;
  public static int screenWidth;
  public static int screenHeight;
  public static int pressedKeys;
  public static Object[][] animationSets;
  public static Object[] camera;
  public static Object[] pushedBlock;
  public static Object[] player;
  public static int areaCount;
  public static int[] areaIds = new int[32];
  public static int[] areaMinX = new int[32];
  public static int[] areaMinY = new int[32];
  public static int[] areaMaxX = new int[32];
  public static int[] areaMaxY = new int[32];
  public static int playerAction;
  public static int playerDirection;
  public static int score;
  public static int pendingDirection;
  public static int lives;
  public static int levelTimer;
  public static int walkCounter;
  public static int walkTimer;
  public static boolean running;
  public static boolean animationsPaused;
  public static final int[] DIRECTION_DX = {0, 0, -1, 1};
  public static final int[] DIRECTION_DY = {-1, 1, 0, 0};
  public static short stepCounter;
  public static Object[] selectedObject;
  public static int cameraTargetX;
  public static int cameraTargetY;
  public static final int FRAME_DELAY;
  public static int scrollX;
  public static int scrollY;
  public static Object[][] spriteSets;
  public static String message;
  public static int messageTimer;
  public static long lastFrameTime;
  public static Graphics bufferGraphics;
  public static int tickCount;
  public static int levelIndex;
  public static int worldType;
  public static byte difficulty;
  public static int[][] highScores;
  public static long startTime;
  public static short[][][] mapLayers;
  public static int viewX;
  public static int viewY;
  public static int viewWidth;
  public static int viewHeight;
  public static int mapWidth;
  public static int mapHeight;
  public static Object[][] objects;
  public static int objectCount;
  public static Object[][] blocks;
  public static int blockCount;
  public static Object[][] actors;
  public static int actorCount;
  public static ByteArrayInputStream[] soundStreams;
  public static Player[] soundPlayers;

  // Positions are 8.8 fixed point, tiles are 16 pixels wide.
  private static void snapToTileCenterX(Object[] entity) {
    ((int[]) entity[0])[0] = (((int[]) entity[0])[0] >> 8) / 16 * 16 + 8 << 8;
  }

  private static void snapToTileCenterY(Object[] entity) {
    ((int[]) entity[0])[1] = (((int[]) entity[0])[1] >> 8) / 16 * 16 + 8 << 8;
  }

  /**
   * For example, 37 px gives 37 / 16 * 16 + 8 = 40 px, which is stored as 40 << 8 = 10240.
   */
  private static void snapToTileCenter(Object[] entity) {
    int pixelX = ((int[]) entity[0])[0] >> 8;
    int pixelY = ((int[]) entity[0])[1] >> 8;
    ((int[]) entity[0])[0] = pixelX / 16 * 16 + 8 << 8;
    ((int[]) entity[0])[1] = pixelY / 16 * 16 + 8 << 8;
  }

  /**
   * The last pixel of the tile: 37 px gives 32 + 16 - 1 = 47 px.
   */
  private static void snapToTileRightEdge(Object[] entity) {
    ((int[]) entity[0])[0] = (((int[]) entity[0])[0] >> 8) / 16 * 16 + 16 - 1 << 8;
  }

  /**
   * The first pixel of the tile: 37 px gives 32 px.
   */
  private static void snapToTileLeftEdge(Object[] entity) {
    ((int[]) entity[0])[0] = (((int[]) entity[0])[0] >> 8) / 16 * 16 << 8;
  }

  /**
   * Area bounds are in the same 8.8 units as positions and are inclusive. An area of -1 never
   * contains anything.
   */
  private static boolean isInsideArea(Object[] entity, int area) {
    if (area == -1) {
      return false;
    }
    if (((int[]) entity[0])[0] < areaMinX[area]) {
      return false;
    }
    if (((int[]) entity[0])[0] > areaMaxX[area]) {
      return false;
    }
    if (((int[]) entity[0])[1] < areaMinY[area]) {
      return false;
    }
    if (((int[]) entity[0])[1] > areaMaxY[area]) {
      return false;
    }
    return true;
  }

  /**
   * One tile is 16 << 8 = 4096 in 8.8 units, so this tests the centre of the next tile.
   */
  private static boolean canMoveInDirection(Object[] entity, int direction, int area) {
    return canMoveTo(entity, ((int[]) entity[0])[0] + DIRECTION_DX[direction] * 4096,
        ((int[]) entity[0])[1] + DIRECTION_DY[direction] * 4096, area);
  }

  /**
   * An area of -1 means no area bounds. Positions outside the map are always refused.
   */
  private static boolean canMoveTo(Object[] entity, int x, int y, int area) {
    if (area != -1) {
      if (x < areaMinX[area]) {
        return false;
      }
      if (x > areaMaxX[area]) {
        return false;
      }
      if (y < areaMinY[area]) {
        return false;
      }
      if (y > areaMaxY[area]) {
        return false;
      }
    }
    int column = (x >> 8) / 16;
    int row = (y >> 8) / 16;
    if (column >= 0 && column < mapWidth) {
      if (row >= 0 && row < mapHeight) {
        // type 7 ignores the terrain
        if (((byte[]) entity[2])[3] == 7) {
          return true;
        }
        int tile;
        if ((tile = getTileType(column + row * mapWidth)) != 3 && tile != 4 && tile != 10 && tile != 12 && tile != 15
            && tile != 5) {
          // type 6 also keeps a quarter tile away from blocked tiles
          if (((byte[]) entity[2])[3] == 6) {
            if (tile == 6 || tile == 7) {
              return false;
            }
            // 1024 is 4 pixels in 8.8, so all four points a quarter tile away are tested.
            for (int direction = 0; direction < 4; direction++) {
              int neighbour;
              if ((neighbour = getTileTypeAt(x + DIRECTION_DX[direction] * 1024, y + DIRECTION_DY[direction] * 1024)) == 3
                  || neighbour == 4 || neighbour == 10 || neighbour == 12 || neighbour == 15 || neighbour == 6
                  || neighbour == 7 || neighbour == 5) {
                return false;
              }
            }
          }
          return true;
        }
        return false;
      }
      return false;
    }
    return false;
  }

  // Replaces a stored area id by its index in areaIds.
  private static void resolveAreaIndex(Object[] entity, int slot) {
    if (((int[]) entity[5])[slot] != -1) {
      for (int index = 0; index < areaCount; index++) {
        if (areaIds[index] == ((int[]) entity[5])[slot]) {
          ((int[]) entity[5])[slot] = index;
          return;
        }
      }
    }
  }

  /**
   * The value is clamped to 0..maxValue and fills from the bottom; maxValue must not be 0, or the
   * division throws. For example, height 40, value 3 and max 4 give 30 filled pixels.
   */
  private static void drawVerticalBar(Graphics graphics, int centerX, int bottomY, int width, int height, int value,
      int maxValue, int color) {
    if (value < 0) {
      value = 0;
    }
    if (value > maxValue) {
      value = maxValue;
    }
    int top = bottomY - height;
    graphics.setColor(16777215);
    // A white box one pixel larger on every side goes behind the bar; drawRect's width + 1 covers
    // width + 2 pixels.
    graphics.fillRect(centerX - width / 2 - 1, top - 1, width + 2, height + 2);
    graphics.setColor(0);
    graphics.drawRect(centerX - width / 2 - 1, top - 1, width + 1, height + 1);
    int filled = height * value / maxValue;
    graphics.setColor(color);
    graphics.fillRect(centerX - width / 2, top + height - filled, width, filled);
  }

  private static boolean isActorAtPosition(Object[] entity, int x, int y) {
    return isActorOnTile(getTileIndex(x, y));
  }

  private static boolean isActorOnTile(int tileIndex) {
    for (int index = 0; index < actorCount; index++) {
      Object[] actor;
      // Null slots and actors with flag 0x40000 are skipped.
      if ((actor = actors[index]) != null && (((int[]) actor[0])[6] & 0x40000) == 0
          && getTileIndex(((int[]) actor[0])[0], ((int[]) actor[0])[1]) == tileIndex) {
        return true;
      }
    }
    return false;
  }

  /**
   * Tile type 1 is recorded as 0. Type 5 is never recorded, so the previous value is kept.
   */
  private static void updateGroundType(Object[] block) {
    int ground;
    if ((ground = getTileTypeAt(((int[]) block[0])[0], ((int[]) block[0])[1])) == 1) {
      ground = 0;
    }
    if (ground != 5) {
      ((int[]) block[5])[2] = ground;
    }
  }

  private static void setState(Object[] block, int state) {
    ((int[]) block[5])[0] = state;
    // Cases that break rather than return also set field 2 of block[2] to 4; case 5 returns and
    // does not.
    switch (state) {
      case 0:
        {
          if (((short[]) block[3])[0] != 9) {
            setAnimation(block, 0);
          }
          int ground;
          // A block coming to rest on tile 13, 15 or 10 starts sinking at once, which moves it
          // into state 9.
          if ((ground = getTileTypeAt(((int[]) block[0])[0], ((int[]) block[0])[1])) != 13 && ground != 15
              && ground != 10) {
            return;
          }
          startSinking(block);
          return;
        }
      case 3:
        setAnimation(block, 2);
        break;
      case 5:
        setAnimation(block, 8);
        return;
      case 6:
        ((short[]) block[3])[0] = -1;
        ((short[]) block[3])[2] = -1;
        ((short[]) block[3])[1] = 5;
        break;
      case 7:
        ((short[]) block[3])[0] = -1;
        ((short[]) block[3])[2] = -1;
        ((short[]) block[3])[1] = 5;
        break;
      case 9:
        if (worldType == 4) {
          playSound(15);
        }
        setAnimation(block, 1);
        break;
      case 10:
        ((byte[]) block[2])[2] = 4;
        ((short[]) block[3])[0] = -1;
        ((short[]) block[3])[2] = -1;
        // Field 1 of block[3] becomes 5 only when the recorded ground is 15 or 10; updateBlock
        // spawns only in that case.
        if (((int[]) block[5])[2] != 15 && ((int[]) block[5])[2] != 10) {
          ((short[]) block[3])[1] = 1;
          return;
        }
        ((short[]) block[3])[1] = 5;
        return;
      default:
        return;
    }
    ((byte[]) block[2])[2] = 4;
  }

  private static void updateBlock(Object[] block) {
    if (((short[]) block[3])[0] != -1 && !animationsPaused) {
      updateAnimation(block);
    }
    switch (((int[]) block[5])[0]) {
      case 3:
        if (getTileTypeAt(((int[]) block[0])[0], ((int[]) block[0])[1]) == 13) {
          ((byte[]) block[2])[3] = 0;
          return;
        }
        break;
      case 4:
        if (isActionFinished(block)) {
          setDelay(block, 100);
          return;
        }
        break;
      case 5:
        if (isActionFinished(block)) {
          setDelay(block, 100);
          return;
        }
        break;
      case 6:
        if (getTileIndex(((int[]) player[0])[0], ((int[]) player[0])[1])
            == getTileIndex(((int[]) block[0])[0], ((int[]) block[0])[1])) {
          setState(block, 7);
          ((int[]) block[5])[3] = 20;
          return;
        }
        break;
      case 7:
        ((int[]) block[5])[3]--;
        if (((int[]) block[5])[3] <= 0) {
          ((byte[]) block[2])[3] = 0;
          // When the countdown ends, the tile gets back the ground type recorded by
          // updateGroundType.
          setTileType(getTileIndex(((int[]) block[0])[0], ((int[]) block[0])[1]), ((int[]) block[5])[2]);
          return;
        }
        break;
      case 8:
        {
          // a sliding block that meets the player
          if (isTouching(block, player, 15) && playerAction != 60 && playerAction != 19) {
            // The player is ahead in the slide direction. Any block the player is pushing is
            // finished at once so it does not stay half moved, and then the player is carried
            // along.
            if (getDirectionTo(block, player) == ((int[]) block[5])[4]) {
              if (playerAction >= 110 && playerAction <= 117 && pushedBlock != null) {
                while (!isActionFinished(pushedBlock)) {
                  advanceAction(pushedBlock);
                }
                snapToTileCenter(pushedBlock);
                setState(pushedBlock, 0);
                pushedBlock = null;
              }
              playerDirection = ((int[]) block[5])[4];
              pendingDirection = -1;
              walkCounter = 0;
              walkTimer = 0;
              setPlayerState(player, 3);
              lockInput(3);
              int ahead;
              if (isBlockingTile(ahead = getTileTypeAt(((int[]) player[0])[0] + 4096 * DIRECTION_DX[playerDirection],
                  ((int[]) player[0])[1] + 4096 * DIRECTION_DY[playerDirection])) || ahead == 13 || ahead == 12) {
                applyKnockback(player, 512, 100);
              }
            } else {
              ((int[]) player[0])[0] = ((int[]) player[0])[2];
              ((int[]) player[0])[1] = ((int[]) player[0])[3];
              if (isBlockedAt(((int[]) player[0])[2], ((int[]) player[0])[3])) {
                applyKnockback(player, 512, 100);
              }
            }
          }
          if (getTileTypeAt(((int[]) block[0])[0], ((int[]) block[0])[1]) == 13) {
            snapToTileCenter(block);
            startSinking(block);
            return;
          }
          // Field 4 of block[5] is the slide direction and field 5 the speed in whole pixels per
          // update. The front probe reaches 8 more pixels, which is the block's leading edge after
          // the move, since tiles are 16 pixels wide.
          int nextX = ((int[]) block[0])[0] + (((int[]) block[5])[5] << 8) * DIRECTION_DX[((int[]) block[5])[4]];
          int nextY = ((int[]) block[0])[1] + (((int[]) block[5])[5] << 8) * DIRECTION_DY[((int[]) block[5])[4]];
          int frontX = ((int[]) block[0])[0] + (((int[]) block[5])[5] + 8 << 8) * DIRECTION_DX[((int[]) block[5])[4]];
          int frontY = ((int[]) block[0])[1] + (((int[]) block[5])[5] + 8 << 8) * DIRECTION_DY[((int[]) block[5])[4]];
          int frontTile = getTileTypeAt(frontX, frontY);
          if (getTileTypeAt(((int[]) block[0])[0], ((int[]) block[0])[1]) != 5 && frontTile != 5) {
            if (isBlockingTile(frontTile)) {
              setState(block, 0);
              setTileType(getTileIndex(((int[]) block[0])[0], ((int[]) block[0])[1]), 4);
              snapToTileCenter(block);
              return;
            }
            ((boolean[]) block[1])[0] = false;
            ((int[]) block[0])[0] = nextX;
            ((int[]) block[0])[1] = nextY;
            if (frontTile == 12) {
              fillHole(block);
            }
            break;
          }
          ((int[]) block[0])[0] = frontX - 4096 * DIRECTION_DX[((int[]) block[5])[4]];
          ((int[]) block[0])[1] = frontY - 4096 * DIRECTION_DY[((int[]) block[5])[4]];
          if (getTileTypeAt(((int[]) block[0])[0], ((int[]) block[0])[1]) == 5) {
            ((int[]) block[0])[0] += 4096 * DIRECTION_DX[((int[]) block[5])[4]];
            ((int[]) block[0])[1] += 4096 * DIRECTION_DY[((int[]) block[5])[4]];
            return;
          }
          snapToTileCenter(block);
          setState(block, 0);
          setTileType(getTileIndex(((int[]) block[0])[0], ((int[]) block[0])[1]), 4);
          return;
        }
      case 9:
        if (isActionFinished(block)) {
          if (((int[]) block[5])[2] == 15) {
            setState(block, 6);
            return;
          }
          setState(block, 10);
          return;
        }
        break;
      case 10:
        // Each block spawns at most once per 50 ticks. Field 3 of block[3], taken mod 50, sets the
        // phase, so different blocks can spawn on different ticks.
        if (((short[]) block[3])[1] == 5 && isOnScreen(block, 1) && tickCount % 50 == ((short[]) block[3])[3] % 50) {
          // createObject takes whole pixels, so the 8.8 position is shifted down.
          Object[] spawned = createObject((byte) 1, new int[]{2}, 26, ((int[]) block[0])[0] >> 8,
              ((int[]) block[0])[1] >> 8, -1);
          setDrawLayer(spawned, (byte) 4);
          return;
        }
        break;
      default:
        break;
    }
  }

  /**
   * Only the first active type 89 object on the tile is turned off.
   */
  private static void fillHole(Object[] block) {
    int tileIndex;
    setTileType(tileIndex = getTileIndex(((int[]) block[0])[0], ((int[]) block[0])[1]), 0);
    for (int index = 0; index < objectCount; index++) {
      Object[] object;
      if ((object = objects[index]) != null && ((byte[]) object[2])[3] == 89 && (((int[]) object[0])[6] & 0x40000) == 0
          && tileIndex == getTileIndex(((int[]) object[0])[0], ((int[]) object[0])[1])) {
        ((byte[]) object[2])[3] = 0;
        return;
      }
    }
  }

  /**
   * The ground must be recorded before the tile is cleared to 0, or updateGroundType would read
   * the 0 back. setState(9) comes first so state 9 is set before the tile changes.
   */
  private static void startSinking(Object[] block) {
    setState(block, 9);
    updateGroundType(block);
    setTileType(getTileIndex(((int[]) block[0])[0], ((int[]) block[0])[1]), 0);
  }

  private static void drawBlock(Object[] block, Graphics graphics) {
    // The clip is saved here and restored at the end, so the setClip calls below never affect
    // later drawing.
    int clipX = graphics.getClipX();
    int clipY = graphics.getClipY();
    int clipWidth = graphics.getClipWidth();
    int clipHeight = graphics.getClipHeight();
    // Frame numbers above 5 fall back to frame 0.
    if (((int[]) block[5])[1] > 5) {
      ((byte[]) block[2])[4] = 0;
    } else {
      ((byte[]) block[2])[4] = (byte) ((int[]) block[5])[1];
    }
    selectFrame(animationSets[((byte[]) block[2])[0]], (int) ((byte[]) block[2])[4]);
    int screenX = (((int[]) block[0])[0] + ((int[]) camera[0])[0] - ((int[]) block[0])[4] >> 8) + viewX;
    int screenY = (((int[]) block[0])[1] + ((int[]) camera[0])[1] - ((int[]) block[0])[5] >> 8) + viewY;
    if (((int[]) block[5])[1] == 5 && ((short[]) block[3])[0] != 8 && ((short[]) block[3])[0] != 2
        && ((short[]) block[3])[0] != 1) {
      if (((int[]) block[5])[1] == 5) {
        drawSprite(spriteSets[15], graphics, 3, screenX, screenY, 0);
      } else {
        drawSprite(spriteSets[15], graphics, 4, screenX, screenY, 0);
      }
    } else {
      if (((int[]) block[5])[0] == 7) {
        // sinking: clip the sprite at the bottom of its bounds
        int[] bounds = getBounds(block);
        // The countdown runs from 20 to 0, so the sprite sinks 0 to 4 pixels. For example, a count
        // of 12 gives (20 - 12) / 5 = 1 pixel.
        int sunk = (20 - ((int[]) block[5])[3]) / 5;
        int clipBottom;
        if ((clipBottom = (bounds[3] + ((int[]) camera[0])[1] >> 8) + viewY - sunk) > viewY + viewHeight) {
          clipBottom = viewY + viewHeight;
        }
        screenY += sunk;
        // The clip is cut at the block's bottom less the sunk pixels, so the lowered sprite looks
        // as if it were going into the ground.
        graphics.setClip(viewX, viewY, viewWidth, clipBottom - viewY);
      } else {
        boolean drawShadow = false;
        if (((int[]) block[5])[0] == 0 || ((int[]) block[5])[0] == 8 || ((int[]) block[5])[0] == 1) {
          drawShadow = true;
        }
        if (((short[]) block[3])[0] == 2 || ((short[]) block[3])[0] == 8) {
          drawShadow = false;
        }
        // A shadow piece is left out where the neighbour tile is type 3, or type 5 unless the
        // block is in state 1.
        if (drawShadow) {
          int baseX = screenX + (((int[]) block[0])[4] >> 8);
          int baseY = screenY + (((int[]) block[0])[5] >> 8);
          boolean ignoreWater = ((int[]) block[5])[0] == 1;
          int below;
          if (((below = getTileTypeAt(((int[]) block[0])[0], ((int[]) block[0])[1] + 4096)) != 5 || ignoreWater)
              && below != 3) {
            drawSprite(spriteSets[5], graphics, 13, baseX, baseY, 0);
          }
          int right;
          if (((right = getTileTypeAt(((int[]) block[0])[0] + 4096, ((int[]) block[0])[1])) != 5 || ignoreWater)
              && right != 3) {
            drawSprite(spriteSets[5], graphics, 14, baseX, baseY, 0);
          }
          int belowRight;
          if (((belowRight = getTileTypeAt(((int[]) block[0])[0] + 4096, ((int[]) block[0])[1] + 4096)) != 5
              || ignoreWater) && belowRight != 3) {
            drawSprite(spriteSets[5], graphics, 15, baseX, baseY, 0);
          }
        }
        if (((short[]) block[3])[0] == 1 || ((short[]) block[3])[1] == 1) {
          // The last pixel row of the tile: y = 40 px gives (2 + 1) * 16 - 1 = 47.
          int tileBottom = ((((int[]) block[0])[1] >> 8 >> 4) + 1 << 4) - 1;
          int clipBottom;
          if ((clipBottom = tileBottom + (((int[]) camera[0])[1] - ((int[]) block[0])[5] >> 8) + viewY)
              > viewY + viewHeight) {
            clipBottom = viewY + viewHeight;
          }
          graphics.setClip(clipX, clipY, clipWidth, clipBottom - clipY);
        }
      }
      drawObject(block, graphics, screenX, screenY);
    }
    graphics.setClip(clipX, clipY, clipWidth, clipHeight);
  }

  // Returns the resting block standing on a type 5 tile at the given position.
  private static Object[] findBlockAt(int x, int y) {
    if (getTileTypeAt(x, y) == 5) {
      int tileIndex = getTileIndex(x, y);
      for (int index = 0; index < blockCount; index++) {
        Object[] block;
        if ((block = blocks[index]) != null && (((int[]) block[5])[0] == 0 || ((int[]) block[5])[0] == 1)
            && tileIndex == getTileIndex(((int[]) block[0])[0], ((int[]) block[0])[1])) {
          return block;
        }
      }
    }
    return null;
  }

}
