import com.nokia.mid.ui.DirectGraphics;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable
{
  public static DirectGraphics directGraphics;
  public static int currentKey;
  public static int lastKeyCode = -1;
  public static int pendingKeyCode = -1;
  public static int keyRepeat = 0;
  public static int keysPressed;
  public static int keysReleased;
  public static int keysDown;
  public static int keysPrevious;
  public static Object[][] sprites;
  public static Object[] camera;
  public static Object[] capturingActor;
  public static Object[] player;
  public static int nextObjectId = 32767;
  public static int activeCount;
  public static int[] slotIds = new int[32];
  public static int[] flagBuffer = new int[32];
  public static int[] minY = new int[32];
  public static int[] keyTimers = new int[32];
  public static int[] keyCodes2 = new int[32];
  public static int playerState;
  public static int playerFrame;
  public static int playerTimer;
  public static int playerDirection;
  public static int playerSpeedX;
  public static int playerSpeedY;
  public static int playerHealth;
  public static int playerLives;
  public static int playerScore;
  public static int playerFlags;
  public static int launchVelocity;
  public static int launchStep;
  public static int launchOffset;
  public static int jumpHeight;
  public static int jumpTimer;
  public static int fallTimer;
  public static int hurtTimer;
  public static int launchFrames;
  public static int invincibleTimer;
  public static int comboCount;
  public static int attackTimer;
  public static short spawnCounter;
  public static int swingMeter;
  public static int swingAmplitude;
  public static boolean swingRising;
  public static boolean swingReleased;
  public static int swingLow;
  public static int swingHigh;
  public static int heldKey;
  public static boolean playerWasReady;
  public static GameCanvas instance;
  public static boolean paused;
  public static int pauseRequest;
  public static boolean shown;
  public static long soundResumeFrame;
  public static boolean justShown;
  public static long shownFrame;
  public static boolean exitRequested;
  public static boolean frameReady;
  public static Graphics screenGraphics;
  public static Image bufferImage;
  public static Graphics bufferGraphics;
  public static Graphics currentGraphics;
  public static int frameCounter;
  public static int modeFrames;
  public static int mode;
  public static int[] gameScreen;
  public static int[] currentScreen;
  public static int menuIndex;
  public static int menuCount;
  public static int menuOffset;
  public static int menuSelection;
  public static int subState;
  public static int loadStep;
  public static long startTime;
  public static Image splashImage;
  public static int stageLoadStep;
  public static int stageIndex;
  public static byte[][] levelData;
  public static short[] tileMap;
  public static boolean[] visitedFlags;
  public static Object[][] objectTemplates;
  public static Object[][] triggers;
  public static int zoneDrawLock;
  public static int launchTimer;
  public static int screenOffsetX;
  public static int screenOffsetY;
  public static Object[][] entities;
  public static int entityCount;
  public static Object[][] allObjects;
  public static Object[][] actors;
  public static int actorCount;
  public static boolean recordStoreOpen;
  public static boolean recordStoreDirty;
  public static int[] hitboxes;
  public static int keyMask;

  /**
   * Spawner states: 0 waits for the player to enter its area, and 1 counts down and then spawns.
   * Slot [5][7] keeps the id of the last object spawned.
   */
  private static void updateAgent(Object[] spawner)
  {
    advanceOrStop(spawner);
    switch (((int[])spawner[5])[0])
    {
      case 0:
        if (((int[])spawner[5])[5] > 0)
        {
          ((int[])spawner[5])[5]--;
        }
        else
        {
          setAnimation(spawner, 0 + ((int[])spawner[5])[10]);
        }

        // The area is tested only when cooldown [5][6] has reached 0.
        if (((int[])spawner[5])[6] == 0)
        {
          // trigger area relative to the spawner position
          int[] area;
          (area = new int[4])[0] = ((int[])spawner[0])[0] + (((int[])spawner[5])[1] << 8);
          area[1] = ((int[])spawner[0])[1] + (((int[])spawner[5])[2] << 8);
          area[2] = area[0] + (((int[])spawner[5])[3] << 8);
          area[3] = area[1] + (((int[])spawner[5])[4] << 8);

          if (containsPoint(((int[])player[0])[0], ((int[])player[0])[1], area))
          {
            setState(spawner, 1);
            ((int[])spawner[5])[5] = 15 + ((int[])spawner[5])[14];
          }
        }
        else if (((int[])spawner[5])[6] > 0)
        {
          ((int[])spawner[5])[6]--;
        }

        break;

      case 1:
        setAnimation(spawner, 4 + ((int[])spawner[5])[10]);

        if (((int[])spawner[5])[5] > 0)
        {
          ((int[])spawner[5])[5]--;
          return;
        }

        ((int[])spawner[5])[11]--;

        // Only every [5][12]-th trigger spawns. The other triggers return to idle with cooldown
        // [5][13].
        if (((int[])spawner[5])[11] > 0)
        {
          setState(spawner, 0);
          ((int[])spawner[5])[6] = ((int[])spawner[5])[13];
          return;
        }

        ((int[])spawner[5])[11] = ((int[])spawner[5])[12];
        int canSpawn = 1;

        for (int i = 0; i < entityCount; i++)
        {
          Object[] entity = null;

          // Only the first entity carrying the last spawned id matters. If it is type 6 in state
          // 15, it moves to state 14 and spawning goes on. Otherwise spawning is blocked.
          if ((entity = entities[i]) != null && ((short[])entity[3])[3] != -1 && ((short[])entity[3])[3] == ((int[])spawner[5])[7])
          {
            if (((byte[])entity[2])[3] == 6 && ((int[])entity[5])[0] == 15)
            {
              setState(entity, 14);
            }
            else
            {
              canSpawn = 0;
            }

            break;
          }
        }

        byte spawnType = (byte)(((int[])spawner[5])[9] == -1 ? randomInt(4) : ((int[])spawner[5])[9]);
        // A blocked spawn forces kind 0, so nothing is created, but the spawner still resets
        // below.
        byte kind = (byte)(canSpawn != 0 ? spawnType : 0);
        int pixelX = ((int[])spawner[0])[0] >> 8;
        int pixelY = ((int[])spawner[0])[1] >> 8;
        int reusedId = -1;
        int objectId = ((int[])spawner[5])[8];

        // If the spawner's stored id is already in slotIds, that id is passed on as reusedId, and
        // the new object gets a fresh id counting down from 32767.
        for (int k = 0; k < activeCount; k++)
        {
          if (slotIds[k] == objectId)
          {
            reusedId = objectId;
            objectId = -1;
          }
        }

        if (objectId == -1)
        {
          objectId = nextObjectId--;
        }
        else if (canSpawn != 0)
        {
          for (int k = 0; k < entityCount; k++)
          {
            if (((short[])entities[k][3])[3] == objectId)
            {
              removeActor(entities[k]);
              ((byte[])entities[k][2])[3] = 0;
              ((short[])entities[k][3])[3] = -1;
            }
          }
        }

        switch (kind)
        {
          case 3:
          case 1:
          {
            int targetPos = 0;
            int spawnX = pixelX;
            int spawnY = pixelY;

            // Direction [5][10] values 0 and 1 move along y, and 2 and 3 along x. The object
            // appears 32 pixels out. Its target is in fixed point: 1024 is 4 pixels, 4096 is 16
            // pixels and 2048 is 8 pixels.
            switch (((int[])spawner[5])[10])
            {
              case 0:
                targetPos = ((int[])spawner[0])[1] + 1024;
                spawnY += 32;
                break;

              case 1:
                targetPos = ((int[])spawner[0])[1] - 4096;
                spawnY -= 32;
                break;

              case 2:
                targetPos = ((int[])spawner[0])[0] + 2048;
                spawnX += 32;
                break;

              case 3:
                targetPos = ((int[])spawner[0])[0] - 2048;
                spawnX -= 32;
                break;
            }

            int variant = 0;

            if (kind == 3)
            {
              variant = 1;
            }

            Object[] spawned;
            runOpcode(spawned = createCommand((byte)6, new int[] { -1, reusedId, variant, 0, 0 }, 22, spawnX, spawnY, objectId));
            actors[actorCount++] = spawned;
            setState(spawned, kind == 1 ? 8 : 9);
            ((int[])spawned[5])[8] = targetPos;
            ((int[])spawned[5])[2] = ((int[])spawner[5])[10];
            ((int[])spawner[5])[7] = ((short[])spawned[3])[3];
            queueObject(spawned);
            break;
          }

          case 2:
          {
            // Kind 2 is not spawned while the spawner stands on tile type 5.
            if (tileTypeAt(((int[])spawner[0])[0], ((int[])spawner[0])[1]) == 5)
            {
              break;
            }

            Object[] spawned;
            setState(spawned = createCommand((byte)13, new int[]{ 0, -1 }, 27, pixelX, pixelY - 16, objectId), 2);
            ((int[])spawner[5])[7] = ((short[])spawned[3])[3];
            ((int[])spawned[5])[3] = ((int[])spawner[0])[1] - 2048;
            queueObject(spawned);
            break;
          }
        }

        setState(spawner, 0);
        ((int[])spawner[5])[6] = ((int[])spawner[5])[13];

        // A real spawn holds the spawn animation for 10 frames before idling.
        if (kind != 0)
        {
          ((int[])spawner[5])[5] = 10;
          setAnimation(spawner, 8 + ((int[])spawner[5])[10]);
        }

        break;
    }
  }

  private static void drawActor(Object[] actor, Graphics graphics)
  {
    drawActor2(actor, graphics);
  }

  private static void drawActorFrame(Object[] actor, Graphics graphics)
  {
    // The camera value is added to the world position before the shift. For example, (5120 +
    // -2560) >> 8 gives 10 pixels, plus the screen offset.
    int screenX = (((int[])actor[0])[0] + ((int[])camera[0])[0] >> 8) + screenOffsetX;
    int screenY = (((int[])actor[0])[1] + ((int[])camera[0])[1] >> 8) + screenOffsetY;
    // Frame 0 is used in state 0, and frame 1 in every other state.
    drawFrameAt(sprites[((byte[])actor[2])[0]], graphics, ((int[])actor[5])[0] == 0 ? 0 : 1, screenX, screenY, 0);
  }

  private static void drawActorSprite(Object[] actor, Graphics graphics)
  {
    int screenX = (((int[])actor[0])[0] + ((int[])camera[0])[0] >> 8) + screenOffsetX;
    int screenY = (((int[])actor[0])[1] + ((int[])camera[0])[1] >> 8) + screenOffsetY;
    drawFrameAt(sprites[((byte[])actor[2])[0]], graphics, ((int[])actor[5])[0], screenX, screenY, 0);
  }

  private static void drawActorIfVisible(Object[] actor, Graphics graphics)
  {
    if (zoneDrawLock != 0)
    {
      return;
    }

    // [5][0] selects a zone whose bounds are flagBuffer and keyTimers for x, and minY and
    // keyCodes2 for y. The actor is drawn only while the player is inside them, with the edges
    // counting as inside.
    if (((int[])player[0])[0] < flagBuffer[((int[])actor[5])[0]])
    {
      return;
    }

    if (((int[])player[0])[0] > keyTimers[((int[])actor[5])[0]])
    {
      return;
    }

    if (((int[])player[0])[1] < minY[((int[])actor[5])[0]])
    {
      return;
    }

    if (((int[])player[0])[1] > keyCodes2[((int[])actor[5])[0]])
    {
      return;
    }

    drawActor2(actor, graphics);
  }

  private static void updateChaser(Object[] chaser)
  {
    switch (((int[])chaser[5])[0])
    {
      case 0:
      case 1:
        nextFrame(chaser);
        setAnimation(chaser, ((int[])chaser[5])[1] + 0);

        if (areObjectsInBox(chaser, player, 32))
        {
          setState(chaser, 0);
          return;
        }

        setState(chaser, 1);
        return;

      // The swing value oscillates between 4 - swingAmplitude and 4 + swingAmplitude. The release
      // below needs it to reach 8, which happens only when the amplitude is at least 4.
      case 2:
        swingLow = 4 - swingAmplitude;
        swingHigh = swingLow + 4 - swingAmplitude;

        if (swingHigh > 4)
        {
          swingHigh = 4;
        }

        // swing back and forth around 4 within the current amplitude
        if (swingRising)
        {
          if (((short[])chaser[3])[1] >= 4 + swingAmplitude)
          {
            swingRising = false;
          }
          else
          {
            ((short[])chaser[3])[1]++;
          }
        }
        else
        {
          if (((short[])chaser[3])[1] <= 4 - swingAmplitude)
          {
            swingRising = true;
          }
          else
          {
            ((short[])chaser[3])[1]--;
          }
        }

        if (((short[])chaser[3])[1] >= 8 && swingReleased)
        {
          setAnimation(chaser, ((int[])chaser[5])[1] + 2);
          setState(chaser, 3);
          ((int[])player[0])[6] &= ~1;
          changeScene(player, 0);
          return;
        }

        break;

      case 3:
        nextFrame(chaser);
        setAnimation(chaser, ((int[])chaser[5])[1] + 2);

        if (isAnimationEnd(chaser))
        {
          setState(chaser, 4);
          return;
        }

        break;

      case 4:
        nextFrame(chaser);
        setAnimation(chaser, ((int[])chaser[5])[1] + 3);

        // Player states 110 to 118 cannot be grabbed.
        if (playerState >= 110 && playerState <= 118)
        {
          return;
        }

        // A grab needs the vertical distance to be under 8 pixels (2048).
        if (Math.abs(((int[])chaser[0])[1] - ((int[])player[0])[1]) < 2048)
        {
          // Facing 11 means the chaser faces -x. The near grab point is 16 pixels ahead and the
          // far one is 112 pixels ahead (4096 * 7). Each test point lies 16 pixels inward, with a
          // tolerance of 24 pixels (6144).
          int dir = ((int[])chaser[5])[1] == 11 ? -1 : 1;
          int nearX = ((int[])chaser[0])[0] + dir * 4096;
          int farX = ((int[])chaser[0])[0] + dir * 4096 * 7;
          int nearCheckX = nearX + dir * 4096;
          int farCheckX = farX - dir * 4096;

          if (Math.abs(nearCheckX - ((int[])player[0])[0]) <= 6144)
          {
            setState(chaser, 5);

            if (nearX > farX)
            {
              playerDirection = 2;
              ((int[])player[0])[6] |= 1;
            }
            else
            {
              playerDirection = 3;
            }

            ((int[])player[0])[0] = nearX;
            ((int[])player[0])[1] = ((int[])chaser[0])[1] + 256;
          }
          else if (Math.abs(farCheckX - ((int[])player[0])[0]) <= 6144)
          {
            setState(chaser, 5);

            if (farX > nearX)
            {
              playerDirection = 2;
              ((int[])player[0])[6] |= 1;
            }
            else
            {
              playerDirection = 3;
            }

            ((int[])player[0])[0] = farX;
            ((int[])player[0])[1] = ((int[])chaser[0])[1] + 256;
          }

          // State 5 here means a grab happened in this frame.
          if (((int[])chaser[5])[0] == 5)
          {
            launchTimer = 0;
            launchFrames = 0;
            launchOffset = 0;
            // The launch velocity is ±384 in a random direction, and its step is a quarter of
            // that, ±96.
            launchVelocity = randomInt(2) == 1 ? 384 : -384;
            launchStep = launchVelocity / 4;
            changeScene(player, 102);
            capturingActor = chaser;
          }
        }

        break;
    }
  }

  private static void drawActorWithMarker(Object[] actor, Graphics graphics)
  {
    int screenX = (((int[])actor[0])[0] + ((int[])camera[0])[0] >> 8) + screenOffsetX;
    int screenY = (((int[])actor[0])[1] + ((int[])camera[0])[1] >> 8) + screenOffsetY;
    // The sprite's cursor is restored after drawing, so other users of this sprite keep their
    // setting.
    int savedCursor = getCursorX(sprites[((byte[])actor[2])[0]]);
    setCursorX(sprites[((byte[])actor[2])[0]], 1);
    drawFrameAtScaled(sprites[((byte[])actor[2])[0]], graphics, 6, 0, screenX, screenY, 0);
    drawActor2(actor, graphics);
    setCursorX(sprites[((byte[])actor[2])[0]], savedCursor);

    if (((int[])actor[5])[0] == 2)
    {
      drawProgressBar(graphics, screenX - 16, screenY, 4, 40, swingMeter, 32, 65280);
    }

    if (((int[])actor[5])[0] == 0)
    {
      int frames = frameCount(sprites[6], 20);
      drawFrameAtScaled(sprites[6], graphics, 20, frameCounter % frames, screenX, screenY - 30, 0);
    }
  }

  private static void startAttack(Object[] actor)
  {
    // The swing always starts centred at 4, rising, with amplitude and meter at zero.
    setState(actor, 2);
    setAnimation(actor, ((int[])actor[5])[1] + 1);
    ((short[])actor[3])[1] = 4;
    swingAmplitude = 0;
    swingRising = true;
    swingReleased = false;
    swingHigh = -1;
    swingMeter = 0;
    // The player is placed 12 pixels (3072) beside the actor on the side it faces, and 2 pixels
    // lower.
    int offsetX = ((int[])actor[5])[1] == 11 ? 3072 : -3072;

    if (((int[])actor[5])[1] == 11)
    {
      playerDirection = 2;
      ((int[])player[0])[6] |= 1;
    }
    else
    {
      playerDirection = 3;
    }

    ((int[])player[0])[0] = ((int[])actor[0])[0] + offsetX;
    ((int[])player[0])[1] = ((int[])actor[0])[1] + 512;
    changeScene(player, 101);
  }

  private static void updateHitbox(Object[] actor)
  {
    // -1 means the anchor has not been resolved yet. The lookup is retried each frame until it
    // succeeds.
    if (((int[])actor[5])[3] == -1)
    {
      ((int[])actor[5])[3] = findTileIndex(((int[])actor[5])[2]);
    }

    if (((int[])actor[5])[3] != -1)
    {
      // Each slot holds 4 ints: left, top, right and bottom. For example, slot 2 uses entries 8 to
      // 11.
      int base = ((int[])actor[5])[1] << 2;

      if (((int[])actor[5])[0] == 0)
      {
        Object[] anchor = allObjects[((int[])actor[5])[3]];
        ((int[])actor[0])[0] = ((int[])anchor[0])[0] + ((int[])actor[5])[4];
        ((int[])actor[0])[1] = ((int[])anchor[0])[1] + ((int[])actor[5])[5];
        int screenX = (((int[])actor[0])[0] + ((int[])camera[0])[0] >> 8) + screenOffsetX;
        int screenY = (((int[])actor[0])[1] + ((int[])camera[0])[1] >> 8) + screenOffsetY;
        // [5][6] is the half-size of the box in screen pixels.
        hitboxes[base] = screenX - ((int[])actor[5])[6];
        hitboxes[base + 1] = screenY - ((int[])actor[5])[6];
        hitboxes[base + 2] = screenX + ((int[])actor[5])[6];
        hitboxes[base + 3] = screenY + ((int[])actor[5])[6];
        return;
      }
    }

    // The rect is freed and the actor disabled if the anchor is missing or the state is not 0.
    freeRect(((int[])actor[5])[1]);
    ((byte[])actor[2])[3] = 0;
  }

  /**
   * The offsets are given in pixels and stored in fixed point.
   */
  private static void setTarget(Object[] actor, Object[] target, int offsetX, int offsetY)
  {
    ((int[])actor[5])[2] = ((short[])target[3])[3];
    ((int[])actor[5])[4] = offsetX << 8;
    ((int[])actor[5])[5] = offsetY << 8;
  }

  public GameCanvas()
  {
    super();
    setFullScreenMode(true);
    // instance is set before the thread starts, so the loop can already use it.
    instance = this;
    Display.getDisplay(GloftLOST.getMidlet()).setCurrent(this);
    (new Thread(this)).start();
  }

  public final void showNotify()
  {
    justShown = true;
    shownFrame = frameCounter;
    shown = true;
    Thread.yield();
    paused = false;
    heldKey = -1;
    resetInput(5);

    // resume the sound a short while after the canvas is shown again
    if (playerWasReady)
    {
      if ((getMode() == 2 && currentScreen == gameScreen && subState == 0) || (getMode() == 1 && stageLoadStep == -2))
      {
        soundResumeFrame = frameCounter;
      }
    }
  }

  public final void hideNotify()
  {
    Thread.yield();
    pauseGame();
  }

  public final void restoreDisplay()
  {
    Display.getDisplay(GloftLOST.getMidlet()).setCurrent(this);
  }

  public static void pauseGame()
  {
    paused = true;
    heldKey = -1;

    // Once true, playerWasReady stays latched across later pauses.
    if (!playerWasReady)
    {
      playerWasReady = isPlayerReady();
    }

    stopSound();
    resetInput(3);
    subState = 0;

    switch (getMode())
    {
      case 2:
      case 6:
        return;

      case 4:
        if (isPausable())
        {
          pauseRequest = 2;
        }

        break;

      default:
        break;
    }
  }

  public static void flushState()
  {
    stopSound();

    // The record store is written only when it is open and has unsaved changes.
    if (recordStoreOpen)
    {
      if (recordStoreDirty)
      {
        syncRecordStore(true);
      }
    }
  }

  public final void run()
  {
    setMode(0);

    while (true)
    {
      if (exitRequested)
      {
        GloftLOST.getMidlet().destroyApp(true);
        return;
      }

      long frameStart = System.currentTimeMillis();
      Thread.yield();

      // While paused, the loop only yields. It does no update, rendering or waiting.
      if (paused)
      {
        continue;
      }

      updateInput2();
      // renderGame draws only after a full update has set frameReady. Because it clears the flag,
      // each update is rendered at most once.
      frameReady = false;
      updateGame2();
      frameReady = true;
      renderGame(screenGraphics);
      repaint();
      serviceRepaints();
      boolean throttle;

      // Modes 21 and 10, the first frame of mode 0, and mode 1 at stageLoadStep -2 skip the frame
      // wait and run again at once.
      if (!(throttle = mode != 21 && mode != 10 && (mode != 0 || modeFrames != 1) && (mode != 1 || stageLoadStep != -2)))
      {
        continue;
      }

      // keep each frame at least 71 ms long
      try
      {
        // The loop waits until 71 ms have passed since the frame started. It also stops if the
        // clock reads earlier than frameStart, so a clock set backwards cannot stall the game.
        for (long now = System.currentTimeMillis();
                now - frameStart < 71L && now >= frameStart;
                now = System.currentTimeMillis())
        {
          Thread.sleep(0L);
        }
      }
      catch (Exception e)
      {
      }
    }
  }

  private static synchronized void updateGame2()
  {
    // Any exception ends this frame's update without notice. run still sets frameReady afterwards.
    try
    {
      frameCounter++;
      modeFrames++;

      // For 5 frames after the canvas is shown, the held key stays cleared.
      if (justShown)
      {
        heldKey = -1;

        if (frameCounter > shownFrame + 5L)
        {
          justShown = false;
        }
      }

      // The sound restarts exactly 15 frames after showNotify, and only if the game or stage
      // screen is still current at that frame.
      if (soundResumeFrame != -1L)
      {
        if (frameCounter == soundResumeFrame + 15L)
        {
          if ((getMode() == 2 && currentScreen == gameScreen && subState == 0) || (getMode() == 1 && stageLoadStep == -2))
          {
            stopSound();
            playSound(6);
            soundResumeFrame = -1L;
          }
        }
      }

      switch (mode)
      {
        case 0:
            loadStage();
            break;

        case 1:
            updateStage();
            break;

        case 2:
            tick2();
            break;

        case 4:
            updateGame();
            break;

        case 5:
            handleSoftKeys();
            break;

        case 6:
            processInput();
            break;

        case 10:
            runLoadStage();
            break;

        case 21:
        {
            // map the pressed keys to the key codes of the prompt screen
            int key = 0;

            // The bits are tested in this order, so when several keys are held, the earliest match
            // decides the prompt key.
            if ((keyMask & 0x8000) != 0)
            {
              key = 6;
            }
            else if ((keyMask & 0x10000) != 0)
            {
              key = 5;
            }
            else if ((keyMask & 0x4020) != 0)
            {
              key = 5;
            }
            else if ((keyMask & 0x404) != 0)
            {
              key = 1;
            }
            else if ((keyMask & 0x900) != 0)
            {
              key = 2;
            }
            else if ((keyMask & 0x1010) != 0)
            {
              key = 3;
            }
            else if ((keyMask & 0x2040) != 0)
            {
              key = 4;
            }

            if (PromptScreen.handleKey(key))
            {
              leaveDialog();
            }

            return;
        }

        case 23:
            handleMenuInput();
            break;

        case 24:
            updateInput();
            break;

        case 100:
            advanceIntro();
            break;

        case 101:
            updateScreen();
            break;

        default:
            return;
      }
    }
    catch (Exception e)
    {
    }
  }

  private static synchronized void renderGame(Graphics graphics)
  {
    if (!frameReady)
    {
      return;
    }

    frameReady = false;
    currentGraphics = graphics;

    // Without a buffer image nothing is drawn, but frameReady has already been cleared.
    if (bufferImage != null)
    {
      currentGraphics = bufferGraphics;
      Graphics target = bufferGraphics;

      try
      {
        switch (mode)
        {
          case 0:
            paintSplash(target);
            break;

          case 1:
            paintGame2(target);
            break;

          case 2:
            paintScene2(target);
            break;

          case 4:
            renderFrame(target);
            break;

          case 5:
            renderPreview(target);
            break;

          case 6:
            paintScene2(target);
            break;

          case 10:
            paintScreen(target);
            break;

          case 21:
            PromptScreen.draw(target);
            break;

          case 23:
            paintMenu2(target);
            break;

          case 24:
            drawPreview(target);
            break;

          case 100:
            paintGame(target);
            break;

          case 101:
            paintImage(target);
            break;
        }
      }
      catch (Exception e)
      {
      }

      currentGraphics = null;
      return;
    }
  }

  public final synchronized void paint(Graphics graphics)
  {
    if (bufferImage != null)
    {
      // paint only copies the finished back buffer, so the screen never shows a half-drawn frame.
      graphics.drawImage(bufferImage, 0, 0, 0);
    }
  }

  private static void setMode(int newMode)
  {
    mode = newMode;
    // updateGame2 increments modeFrames before dispatching, so -1 makes the first frame of the new
    // mode see 0.
    modeFrames = -1;
  }

  private static int getMode()
  {
    return mode;
  }

}
