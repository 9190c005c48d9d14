import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
   public static int gameStep;
   public static short[] eventQueue = new short[100];
   public static int queueHead = -1;
   public static int queueTail = -1;
   public static short[] mapCells = new short[16384];
   public static int mapCellCount = 0;
   public static int mapWidth;
   public static int mapHeight;
   public static int viewX;
   public static int viewY;
   public static final byte[] deltaX = {-1, -4, 4, 3, -3, 7, -13, -10, -10, 13, 10, 10};
   public static final byte[] deltaY = {-33, -29, -29, -15, -15, -15, -24, -27, -19, -24, -27, -19};
   public static Object[] player;
   public static int scrollX;
   public static int scrollY;
   public static int targetX;
   public static int targetY;
   public static int frameTime;
   public static int lastKey;
   public static int keyState;
   public static int keyRepeat;
   public static int pressTimer;
   public static int idleTimer;
   public static int coins;
   public static int ammo;
   public static int offsetX;
   public static int offsetY;
   public static int selectedIndex;
   public static int shakeTimer;
   public static boolean paused;
   public static final int TILE_SIZE;
   public static int dirtyFlags;
   public static Object[][] spriteSheets;
   public static Object[] textBuffer;
   public static Image backBuffer;
   public static int menuIndex;
   public static int entityCount;
   public static byte[] dataArr;
   public static byte[] entityType;
   public static byte[] entityGroups;
   public static short[] entityIds;
   public static short[][][] mapLayers;

   public static int currentAction;
   public static int actionStep;
   public static int actionTime;
   public static int actionId;

   public static byte[][] pageLines;
   public static int lineCharIndex;
   public static int currentLine;
   public static int firstLine;
   public static int linesOnScreen;
   public static int lineHeight;
   public static int nextDelay;
   public static int textY;

   public static int pendingLink;

   public static int itemTotal;
   public static short[] itemIds;
   public static byte[] itemSizes;
   public static int objectCount;
   public static short[] slotOffsets;
   public static byte[] scriptBytes;
   public static boolean[] objectActive;
   public static int[] objectFrame;
   public static byte[] objectType;
   public static byte[] objectFlags;
   public static int[] objectStartPc;
   public static int[] objectPc;
   public static int[] objectEndPc;
   public static int[] objectDx;
   public static int[] objectDy;
   public static Object[][] itemTable;
   public static Object[][] animFrames;

   public static int activeSlotCount;
   public static int activeSlotBase;

   public static boolean pageAlreadyLoaded;
   public static Object[] cameraTarget;
   public static short[] flagArray;
   public static Object[] previousFrame;

   public static int actionPoints;
   public static int linkCount;
   public static int linkIndex;
   public static short[] linkStack;
   public static short[] linkTargets;

   public static short currentTarget;
   public static Object[] cameraTarget2;
   public static byte difficulty;
   public static int gameState;
   public static int deathTimer;
   public static int bossPhase;
   public static Object[] cameraTemplate;
   public static int backgroundColor;
   public static int currentLevel;
   public static int cycle;
   public static int offsetY3;
   public static int viewHeight;
   public static Object[][] entities;
   public static int entityCount2;
   public static int extraCount;
   public static Object[][] extraObjects;
   public static int bonusCount;

   private static void advanceText() {
      ++deathTimer;
      if (currentLine < pageLines.length) {
         // A confirm key shows the rest of the page at once
         if ((bonusCount & 0xc020) != 0) {
            // Every line is marked as revealed, and open codes are set to 3 as if typed.
            currentLine = pageLines.length;
            dirtyFlags = 24;

            for(int line = 0; line < currentLine; ++line) {
               for(int pos = 0; pos < pageLines[line].length; ++pos) {
                  if (pageLines[line][pos] == 1 && (pageLines[line][pos + 1] & 255) != 255) {
                     pageLines[line][pos + 1] = 3;
                  }
               }
            }

            return;
         }
      } else if ((bonusCount & 0xc020) != 0) {
         ++actionTime;
         dirtyFlags = 24;
         loadPage();
         if (actionTime >= actionStep) {
            setScreen(0);
            dirtyFlags = -1;
            resetInput(0);
            return;
         }
      }

      // Scrolling keeps firstLine between 0 and the line count minus linesOnScreen.
      if ((bonusCount & 1028) != 0 && firstLine > 0) {
         --firstLine;
         dirtyFlags = 24;
      }

      if ((bonusCount & 2304) != 0 && firstLine + linesOnScreen < pageLines.length) {
         ++firstLine;
         dirtyFlags = 24;
      }

      // Each call reveals one more word of the current line. Bit 16 redraws that line and bit 8
      // the whole text area when a line completes.
      if (currentLine < pageLines.length) {
         dirtyFlags |= 16;

         // Reveal the current line up to the next space
         do {
            if (pageLines[currentLine][lineCharIndex] == 1 && (pageLines[currentLine][lineCharIndex + 1] & 255) != 255) {
               pageLines[currentLine][lineCharIndex + 1] = 3;
            }

            ++lineCharIndex;
            if (lineCharIndex >= pageLines[currentLine].length) {
               lineCharIndex = 0;
               ++currentLine;
               dirtyFlags |= 8;
               break;
            }
         } while(pageLines[currentLine][lineCharIndex] != 32);
      }

   }

   private static void loadPage() {
      int pageBase = currentAction;

      byte[] text;
      // Pages without text are skipped. Running past actionStep closes the screen.
      while((text = getStringBytes(pageBase + actionTime)) == null) {
         ++actionTime;
         if (actionTime >= actionStep) {
            setScreen(0);
            dirtyFlags = -1;
            return;
         }

         pageBase = currentAction;
      }

      // nextDelay is used as the text's left x and textY as its top.
      nextDelay = 49;
      textY = 160;
      lineCharIndex = 0;
      currentLine = 0;
      firstLine = 0;
      setCurrentFrame(textBuffer, 3);
      lineHeight = getCurrentFrame(textBuffer) + getRawFrameCount(textBuffer);
      // For example, a lineHeight of 10 gives 3 visible lines.
      linesOnScreen = 32 / lineHeight;
      // breaks[0] is the line count and breaks[2k + 1] is where line k ends.
      short[] breaks = wrapTextLines(textBuffer, text, 158);
      short lineTotal = breaks[0];
      pageLines = new byte[lineTotal][];
      // A short page is centred vertically. With 3 slots, 1 line and a lineHeight of 10, textY
      // moves down by 10.
      if (linesOnScreen > lineTotal) {
         textY += (linesOnScreen - lineTotal) * lineHeight / 2;
         linesOnScreen = lineTotal;
      }

      for(int line = 0; line < lineTotal; ++line) {
         int start = line > 0 ? breaks[(line - 1) * 2 + 1] : 0;
         int end = breaks[line * 2 + 1] - 1;

         // Leading newlines and trailing spaces are dropped from each line.
         for(; start < text.length && text[start] == 10; ++start) {
         }

         while(end > start && text[end] == 32) {
            --end;
         }

         pageLines[line] = copyRange(text, start, end);
      }

      // Byte 1 is a marker followed by a code byte, where 255 means no code. The code byte is
      // replaced by 1 and the last code is remembered for the next line.
      for(int line = 0; line < lineTotal; ++line) {
         int code = 255;

         for(int pos = 0; pos < pageLines[line].length; ++pos) {
            if (pageLines[line][pos] == 1) {
               ++pos;
               code = pageLines[line][pos] & 255;
               if (code != 255) {
                  pageLines[line][pos] = 1;
               }
            }
         }

         // Carry the last open marker over to the next line
         if (code != 255 && line < lineTotal - 1) {
            byte[] prefix = new byte[2];
            prefix[0] = 1;
            prefix[1] = (byte)code;
            pageLines[line + 1] = concatBytes(prefix, pageLines[line + 1]);
         }
      }

   }

   private static void paintPage(Graphics graphics) {
      // Bits 8 and 16 are forced on, so the text area is redrawn on every call.
      dirtyFlags |= 24;
      if (dirtyFlags != 0) {
         if ((dirtyFlags & 1) != 0) {
            // The bit is cleared before drawing so a later request during drawing is kept.
            dirtyFlags &= -2;
            updateCamera(graphics);
            paintScene(graphics);
            paintSprites(graphics);
            drawPanels(graphics);
         }

         if ((dirtyFlags & 8) != 0) {
            dirtyFlags &= -9;
            graphics.setColor(backgroundColor);
            graphics.setClip(0, 0, 208, 208);
            // The strip below the view is at least 48 px tall. With offsetY3 12 and viewHeight 164
            // only 32 px remain, so y 160 to 208 is filled instead.
            if (48 > 208 - offsetY3 - viewHeight) {
               graphics.fillRect(0, 160, 208, 48);
            } else {
               graphics.fillRect(0, offsetY3 + viewHeight, 208, 208 - offsetY3 - viewHeight);
            }

            if (currentLine >= pageLines.length) {
               paintButtons(graphics, 37, 38);
            }

            if (linesOnScreen < pageLines.length) {
               if (firstLine > 0) {
                  drawIcon(spriteSheets[6], graphics, 60, nextDelay + 79, textY + 1, 0);
               }

               if (firstLine + linesOnScreen < pageLines.length) {
                  drawIcon(spriteSheets[6], graphics, 61, nextDelay + 79, textY + 48 - 2, 0);
               }
            }

            if (actionId >= 0) {
               drawIcon(spriteSheets[3], graphics, actionId, 0, 208, 0);
            } else if (actionId == -2) {
               setCursorX(spriteSheets[4], 1);
               drawIcon(spriteSheets[4], graphics, 0, 0, 208, 0);
            } else if (actionId == -1) {
               if (bossPhase == 17) {
                  drawIcon(spriteSheets[3], graphics, 1, 0, 208, 0);
               } else {
                  setCursorX(spriteSheets[4], 0);
                  drawIcon(spriteSheets[4], graphics, 0, 0, 208, 0);
               }
            }

            int lineY = textY + 8;

            // The scroll limits and the clamp in loadPage keep firstLine + linesOnScreen within
            // pageLines.
            for(int line = firstLine; line < firstLine + linesOnScreen; ++line) {
               byte[] lineText = pageLines[line];
               // Lines before currentLine are fully revealed and use setting 0, the rest setting
               // 1.
               if (currentLine > line) {
                  setCursorX(textBuffer, 0);
               } else {
                  setCursorX(textBuffer, 1);
               }

               drawTextLine(textBuffer, graphics, lineText, nextDelay, lineY, 20);
               lineY += lineHeight;
            }
         }

         if ((dirtyFlags & 16) != 0) {
            dirtyFlags &= -17;
            // Only the line being typed is redrawn, up to the character before lineCharIndex.
            if (currentLine >= firstLine && currentLine < firstLine + linesOnScreen) {
               int lineY = textY + 8 + (currentLine - firstLine) * lineHeight;
               setCursorX(textBuffer, 0);
               drawTextLine(textBuffer, graphics, copyRange(pageLines[currentLine], 0, lineCharIndex - 1), nextDelay, lineY, 20);
            }
         }

      }
   }

   private static void processLinks(Object[] obj) {
      linkCount = 0;
      linkIndex = 0;
      pendingLink = -1;
      int layer = (((int[])obj[5])[2]);

      for(int i = 0; i < mapLayers[currentLevel][layer].length; ++i) {
         if (mapLayers[currentLevel][layer][i] != -1) {
            short link;
            // Link entry bits: the low 12 bits are the target id. 4096 makes the entry one-shot,
            // 8192 takes the speaker from cameraTemplate instead of obj, and 16384 marks a link to
            // activate after all dialogs.
            if (((link = mapLayers[currentLevel][layer][i]) & 4096) != 0) {
               mapLayers[currentLevel][layer][i] = -1;
            }

            if ((link & 16384) != 0) {
               pendingLink = link & 4095;
            } else {
               if ((link & 8192) != 0) {
                  linkStack[linkCount] = ((short[])cameraTemplate[3])[3];
               } else {
                  linkStack[linkCount] = ((short[])obj[3])[3];
               }

               linkTargets[linkCount] = (short)(link & 4095);
               ++linkCount;
            }
         }
      }

      for(int i = 0; i < entityCount; ++i) {
         if (dataArr[i] == 1 && entityType[i] == 5 && entityGroups[i] == bossPhase && entityIds[i] == ((short[])obj[3])[3]) {
            markEntryDirty(i);
         }
      }

      // With no dialog links the screen closes and any pending link runs at once. Otherwise phase
      // 112 plays them one by one through advanceLinks.
      if (linkCount == 0) {
         setScreen(0);
         if (pendingLink != -1) {
            activateItem(pendingLink);
         }

         pendingLink = -1;
      } else {
         setMenuPhase(112);
         loadNextStep();
      }

      dirtyFlags = -1;
   }

   private static void advanceLinks() {
      if (linkIndex < linkCount) {
         if (currentAction == -1) {
            loadNextStep();
         }

         advanceText();
         // advanceText leaves state 112 when the current dialog ends, which moves on to the next
         // link.
         if (gameState != 112) {
            currentAction = -1;
            ++linkIndex;
            setScreen(112);
            loadNextStep();
         }
      }

      // After the last link the screen closes and the pending link, if any, runs.
      if (linkIndex >= linkCount) {
         setScreen(0);
         if (pendingLink != -1) {
            activateItem(pendingLink);
         }

         pendingLink = -1;
      }

   }

   private static void paintFrame(Graphics graphics) {
      if ((dirtyFlags & 1) != 0) {
         updateCamera(graphics);
         paintScene(graphics);

         for(int i = 0; i < entityCount2; ++i) {
            // The entity whose id matches currentTarget gets label 6.
            if (currentTarget != -1 && ((short[])entities[i][3])[3] == currentTarget) {
               drawLabel(entities[i], graphics, 6);
            }
         }

         paintSprites(graphics);
         drawPanels(graphics);
      }

      // Bit 1 is cleared here so paintPage does not draw the scene a second time.
      dirtyFlags &= -2;
      paintPage(graphics);
   }

   /**
    * Script layout: a count byte, then per item a short id and a byte with its object count. Then
    * per object a type byte and a flags byte, a 2-byte argument for types 2 and 3, and a short
    * entry count. Each entry is 2 bytes, a command-count byte, then opcodes with their arguments.
    */
   private static void loadScript(byte[] scriptData) {
      int posIndex = 0;
      objectCount = 0;
      short pos = 1;
      // The item count is a signed byte, so a script can hold at most 127 items.
      itemTotal = scriptData[posIndex];
      itemIds = new short[itemTotal];
      itemSizes = new byte[itemTotal];

      int objectIndex;
      int k;

      for(objectIndex = 0; objectIndex < itemTotal; ++objectIndex) {
         itemIds[objectIndex] = readShort(scriptData, pos);
         pos += 2;
         itemSizes[objectIndex] = scriptData[pos++];
         objectCount += itemSizes[objectIndex];
      }

      // One extra slot holds the end offset of the last object.
      slotOffsets = new short[objectCount + 1];
      objectActive = new boolean[objectCount];
      objectFrame = new int[objectCount];
      objectType = new byte[objectCount];
      objectFlags = new byte[objectCount];
      objectStartPc = new int[objectCount];
      objectPc = new int[objectCount];
      objectEndPc = new int[objectCount];
      objectDx = new int[objectCount];
      objectDy = new int[objectCount];
      itemTable = new Object[objectCount][];
      animFrames = new Object[objectCount][];
      scriptBytes = scriptData;
      objectIndex = 0;

      for(k = 0; k < itemTotal; ++k) {
         for(int j = 0; j < itemSizes[k]; ++j) {
            slotOffsets[objectIndex] = pos;
            objectType[objectIndex] = scriptData[pos];
            objectFlags[objectIndex] = scriptData[pos + 1];
            pos += 2;
            if (objectType[objectIndex] == 2 || objectType[objectIndex] == 3) {
               pos += 2;
            }

            short count = readShort(scriptData, pos);
            pos += 2;

            for(int i = 0; i < count; ++i) {
               pos += 2;
               int cmdCount = scriptData[pos++];

               for(int cmd = 0; cmd < cmdCount; ++cmd) {
                  // Skip the arguments of each known opcode
                  int argCount = 4;
                  int near = 1;
                  // Each known opcode is followed by a fixed number of argument bytes. An unknown
                  // opcode skips nothing, so its bytes are read as the next opcode.
                  switch(scriptData[pos++]) {
                  case 11:
                     argCount = 4;
                     break;
                  case 12:
                     argCount = 4;
                     break;
                  case 13:
                     argCount = 5;
                     break;
                  case 21:
                     argCount = 4;
                     break;
                  case 22:
                     argCount = 1;
                     break;
                  case 23:
                     argCount = 4;
                     break;
                  case 24:
                     argCount = 4;
                     break;
                  case 31:
                     argCount = 4;
                     break;
                  case 32:
                     argCount = 2;
                     break;
                  case 34:
                     argCount = 4;
                     break;
                  case 35:
                     argCount = 6;
                     break;
                  case 36:
                     argCount = 8;
                     break;
                  case 37:
                     argCount = 2;
                     break;
                  case 38:
                     argCount = 4;
                     break;
                  case 39:
                     argCount = 6;
                     break;
                  case 41:
                     argCount = 4;
                     break;
                  case 42:
                     argCount = 1;
                     break;
                  case 43:
                     argCount = 4;
                     break;
                  case 44:
                     argCount = 4;
                     break;
                  case 100:
                     argCount = 2;
                     break;
                  case 101:
                     argCount = 2;
                     break;
                  case 102:
                     argCount = 3;
                     break;
                  case 103:
                     argCount = 6;
                     break;
                  case 104:
                     argCount = 4;
                     break;
                  default:
                     near = 0;
                  }

                  if (near != 0) {
                     // Offsets are held as short, so a script must stay below 32768 bytes or later
                     // offsets wrap negative.
                     pos = (short)(pos + argCount);
                  }
               }
            }

            ++objectIndex;
         }
      }

      // This end sentinel lets object i span slotOffsets[i] up to slotOffsets[i + 1], which
      // setItemVisible uses as its end pc.
      slotOffsets[objectCount] = pos;
   }

   private static void setItemVisible(int objectIndex, boolean visible) {
      // The object is reset first, so any earlier binding is released before rebinding.
      resetItem(objectIndex);
      objectActive[objectIndex] = true;
      objectFrame[objectIndex] = -1;
      objectStartPc[objectIndex] = -1;
      objectEndPc[objectIndex] = slotOffsets[objectIndex + 1];
      objectDx[objectIndex] = 0;
      objectDy[objectIndex] = 0;
      // The +2 skips the type and flags bytes.
      int pc = slotOffsets[objectIndex] + 2;
      short type = (short)objectType[objectIndex];
      switch(type) {
      case 2:
         short targetId = readShort(scriptBytes, pc);
         pc += 2;

         int i;
         // Every entity and extra object with a matching id is bound. When there are several, the
         // last one stays in itemTable.
         for(i = 0; i < entityCount2; ++i) {
            if (entities[i] != null && ((short[])entities[i][3])[3] == targetId) {
               itemTable[objectIndex] = entities[i];
               if (((byte[])entities[i][2])[3] != 50) {
                  onScriptEvent(entities[i], 22, -1, -1);
               }

               if (((byte[])entities[i][2])[3] == 5 && ((int[])entities[i][5])[0] == 15) {
                  ((int[])entities[i][5])[3] = 0;
                  setState(entities[i], 5);
               }

               if (((byte[])entities[i][2])[3] == 5 && ((short[])entities[i][3])[0] >= 0 && ((short[])entities[i][3])[0] >= 3) {
                  ((int[])entities[i][5])[2] = ((short[])entities[i][3])[0] - 0;
                  setState(entities[i], 10);
               }
            }
         }

         for(i = 0; i < extraCount; ++i) {
            if (extraObjects[i] != null && ((short[])extraObjects[i][3])[3] == targetId) {
               itemTable[objectIndex] = extraObjects[i];
               onScriptEvent(extraObjects[i], 22, -1, -1);
            }
         }
         break;
      case 3:
         short commandId = readShort(scriptBytes, pc);
         pc += 2;
         animFrames[objectIndex] = createCommand((byte)1, new int[]{0}, (byte)commandId, 0, 0, -1);
         ((int[])animFrames[objectIndex][0])[6] |= 65536;
         if (commandId == 31) {
            ((byte[])animFrames[objectIndex][2])[2] = 2;
         }
         break;
      }

      // The +2 skips the entry count, so objectPc points at the first entry.
      pc += 2;
      objectPc[objectIndex] = pc;
      if (visible) {
         // Flag bit value 2 marks the object visible and is cleared otherwise.
         objectFlags[objectIndex] = (byte)(objectFlags[objectIndex] | 2);
      } else {
         objectFlags[objectIndex] = (byte)(objectFlags[objectIndex] & -3);
      }

   }

   /**
    * Deactivates the object, restores the bound object's state by its type, and drops both
    * bindings.
    */
   private static void resetItem(int objectIndex) {
      objectActive[objectIndex] = false;
      Object[] obj;
      if ((obj = itemTable[objectIndex]) != null) {
         onScriptEvent(obj, 23, -1, -1);
         if (((byte[])obj[2])[3] == 80) {
            if (((short[])obj[3])[0] == 1) {
               setActorState(obj, 9);
            } else if (((short[])obj[3])[0] == 2) {
               setActorState(obj, 3);
            } else {
               setActorState(obj, 0);
            }

            runOpcode(obj);
         }

         // A type 3 object is put back in scene 0 at a tile centre, with the offsets cleared.
         if (((byte[])obj[2])[3] == 3) {
            changeScene(obj, 0);
            offsetX = 0;
            offsetY = 0;
            snapToTileCenter(obj);
         }

         if (((byte[])obj[2])[3] == 6 && ((short[])obj[3])[0] >= 24 && ((short[])obj[3])[0] <= 27) {
            setState(obj, 15);
            ((int[])obj[5])[2] = 1;
            ((byte[])obj[2])[2] = 2;
         }
      }

      itemTable[objectIndex] = null;
      animFrames[objectIndex] = null;
   }

   private static void resetItems() {
      // In state 110 the camera is reset first, which also switches to screen 111.
      if (gameState == 110) {
         resetCamera();
      }

      for(int i = 0; i < objectCount; ++i) {
         resetItem(i);
      }
   }

   /**
    * True only when every object of the item has type 0. An unknown id gives false.
    */
   private static boolean isItemIdle(int id) {
      for(int item = 0; item < itemTotal; ++item) {
         if (itemIds[item] == id) {
            int base = 0;

            for(int i = 0; i < item; ++i) {
               base += itemSizes[i];
            }

            for(int i = 0; i < itemSizes[item]; ++i) {
               if (objectType[base + i] != 0) {
                  return false;
               }
            }

            return true;
         }
      }

      return false;
   }

   /**
    * Returns false and does nothing when no item has this id.
    */
   private static boolean activateItem(int id) {
      for(int item = 0; item < itemTotal; ++item) {
         if (itemIds[item] == id) {
            enterPage(item);
            return true;
         }
      }

      return false;
   }

   private static void enterPage(int pageIndex) {
      setScreen(110);
      setMenuPhase(-1);

      for(int i = 0; i < entityCount2; ++i) {
         Object[] entity;
         if ((entity = entities[i]) != null && ((byte[])entity[2])[3] == 4) {
            ((int[])entity[5])[7] = 0;
         }
      }

      selectedIndex = -1;
      pageAlreadyLoaded = false;
      // The +1 keeps the key nonzero, since 0 marks a free slot in flagArray. For example,
      // bossPhase 2 and page 0 give 513.
      int pageKey = (bossPhase << 8) + pageIndex + 1;

      int slot;
      // flagArray is a list of at most 128 keys ended by the first 0. When it is full, the page is
      // not recorded.
      for(slot = 0; slot < 128 && flagArray[slot] != 0 && !pageAlreadyLoaded; ++slot) {
         if (pageKey == flagArray[slot]) {
            pageAlreadyLoaded = true;
         }
      }

      if (!pageAlreadyLoaded) {
         for(slot = 0; slot < 128 && flagArray[slot] != 0; ++slot) {
         }

         if (slot < 128) {
            flagArray[slot] = (short)pageKey;
         }
      }

      cycle = 0;
      actionPoints = 0;
      offsetY3 = 12;
      viewHeight = 164;
      currentTarget = -1;
      previousFrame = cameraTarget2;
      cameraTarget2 = null;
      cameraTarget = null;
      coins = 0;
      ammo = 0;
      currentAction = -1;
      linkCount = 0;

      // linkStack is cleared for 20 entries.
      for(int i = 0; i < 20; ++i) {
         linkStack[i] = -1;
      }

      int base = 0;

      int i;
      for(i = 0; i < pageIndex; ++i) {
         base += itemSizes[i];
      }

      // The page's objects start after the objects of all earlier items.
      activeSlotBase = base;
      activeSlotCount = itemSizes[pageIndex];

      for(i = 0; i < activeSlotCount; ++i) {
         setItemVisible(activeSlotBase + i, false);
      }

   }

   private static void setItemById(int id, boolean visible) {
      for(int item = 0; item < itemTotal; ++item) {
         if (itemIds[item] == id) {
            setItemsInRange(item, visible);
            return;
         }
      }

   }

   /**
    * index is an item position, not an item id.
    */
   private static void setItemsInRange(int index, boolean visible) {
      int base = 0;

      int i;
      for(i = 0; i < index; ++i) {
         base += itemSizes[i];
      }

      for(i = 0; i < itemSizes[index]; ++i) {
         setItemVisible(base + i, visible);
      }

   }

   /**
    * Only the slots of the open page are reset.
    */
   private static void resetCamera() {
      currentTarget = -1;
      onScriptEvent(cameraTemplate, 23, -1, -1);

      for(int i = 0; i < activeSlotCount; ++i) {
         resetItem(activeSlotBase + i);
      }

      setScreen(111);
   }
}
