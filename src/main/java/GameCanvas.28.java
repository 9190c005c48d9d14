import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public static int tickCount;

    public static int selectedIndex = -1;

    public static int hoverIndex = -1;

    public static int phase = 0;

    public static int scrollX;


    public static int scrollY;

    public static int lives2;



    public static int level;

    public static final byte[] jitterOffsets = {-1, -4, 4, 3, -3, 7, -13, -10, -10, 13, 10, 10};

    public static Object[] activeSprite;
    public static Object[] sceneObjects;
    public static Object[] spareSprite;



    public static int activeCount; // number of slot records read from the level script

    /**
     * Parallel arrays filled by opcode 60 records and indexed below activeCount.
     */
    public static int[] slotIds = new int[32];
    public static int[] flagBuffer = new int[32];
    public static int[] minY = new int[32];
    public static int[] keyTimers = new int[32];
    public static int[] keyCodes2 = new int[32];

    public static int moveStep;
    public static int direction;
    public static int turnCounter;
    public static int rotation;
    public static int gaugeValue;
    public static int gaugeMax;


    public static boolean isMoving;
    public static int lastKey;

    public static final byte[] levelOffsets2 = {
        0, 5, 9, 13, 21, 25, 29, 37, 57
    };
    public static final int MAX_ITEMS;

    public static int dirtyFlags;
    public static int redrawFlag;
    public static Object[] bgTiles;
    public static Object[] textBuffer;
    public static boolean dirty;
    public static Image backBuffer;
    public static Graphics backGraphics;
    public static Graphics screenGraphics;


    public static int animTick;
    public static int animStep;
    public static int animPhase;
    public static int[] frameSprites;


    public static int cycleCounter;


    public static int heroY;
    public static int fadeLevel;

    public static int cursorLevel;
    public static int animIndex;
    public static int caretX;

    public static int effectCount;
    public static int extraB;
    public static int menuRow;
    public static int menuColumn;
    public static int bossIndex;

    public static Object[][] itemTable;
    public static Object[][] menuTable;
    public static short currentTarget;

    public static boolean hasSave;
    public static int loadTimer;
    public static Object[] cameraTarget2;

    public static byte cameraMode;
    public static int cameraOffsetX2;
    public static int cameraOffsetY2;

    public static int bossMode;
    public static int deathTimer;
    public static int currentStage;

    public static Object[] cameraTemplate;

    public static int cycle;
    public static int offsetY3;
    public static int viewHeight;

    public static Object[] hitEntity;
    public static byte[][][] mapData;
    public static byte[] eventScript;
    public static boolean refreshNeeded;
    public static int savedX;
    public static int savedY;
    public static int savedCamera;
    public static boolean menuOpen;
    public static boolean freshState;
    public static boolean isBossLevel;
    public static boolean isBonusLevel;
    public static int pendingAction;
    public static int pendingParam;

    public static boolean autoAdvance;

    public static Object[][] entities;
    public static int entityCount2;
    public static Object[][] itemSprites;
    public static int itemCount2;
    public static int deferredCount;
    public static Object[][] deferredObjects;
    public static Object[][] allObjects;
    public static Object[][] actors;
    public static int actorCount;
    public static Object[][] group3Objects;
    public static int group3Count;
    public static Object[][] group4Objects;
    public static int group4Count;
    public static Object[][] itemActors;
    public static int itemCount3;
    public static Object[][] loadedSprites;
    public static byte[] pickupKind;
    public static int loadedCount;
    public static boolean deferring;
    public static int[] drawOrder;
    public static int extraCount;
    public static Object[][] extraObjects;
    public static short[][] entryTables;
    public static byte[] auxBlob1;
    public static byte[] auxBlob2;
    public static byte[] auxBlob3;
    public static byte[] auxBlob4;

    public static byte auxMode;

    public static boolean flagK;

    public static int bonusCount;
    public static byte[][] byteTable;

    private static void resetLevel() {
        resetInput(4);
        releasePatterns();
        clearSnow(true);
        offsetY3 = 12;
        viewHeight = 164;
        sceneObjects = null;
        activeSprite = null;
        cycle = 0;
        deferring = false;
        currentTarget = -1;
        actorCount = 0;
        group3Count = 0;
        group4Count = 0;
        isMoving = false;
        lastKey = 0;
        int pos = 0;
        hitEntity = null;
        int[] args = new int[14];
        int[] points = new int[60];
        clearEntities();
        activeCount = 0;
        // Each record: arg count, opcode, extra, x, y, args (little-endian shorts), then point triples
        while (pos < eventScript.length) {
            int count = eventScript[pos++] & 0xff;
            // Fields are little-endian 16-bit values cast to short, so raw values 0x8000 and above
            // read as negative. The args[2] >= 0 test below relies on this.
            short opcode = (short) ((eventScript[pos++] & 0xff) + ((eventScript[pos++] & 0xff) << 8));
            short extra = (short) ((eventScript[pos++] & 0xff) + ((eventScript[pos++] & 0xff) << 8));
            short x = (short) ((eventScript[pos++] & 0xff) + ((eventScript[pos++] & 0xff) << 8));
            short y = (short) ((eventScript[pos++] & 0xff) + ((eventScript[pos++] & 0xff) << 8));
            int j;
            // Only count-4 args are read, and a count below 4 reads none. args holds 14, so count
            // may be at most 18; points holds 60, so pointCount may be at most 20.
            for (j = 0; j < count - 4; j++) {
                args[j] = (short) ((eventScript[pos++] & 0xff) + ((eventScript[pos++] & 0xff) << 8));
            }

            // Zero the remaining args so values from the previous record do not carry into this
            // one.
            while (j < 14) {
                args[j++] = 0;
            }

            short pointCount = (short) ((eventScript[pos++] & 0xff) + ((eventScript[pos++] & 0xff) << 8));

            for (int p = 0; p < pointCount * 3; p++) {
                points[p] = (short) ((eventScript[pos++] & 0xff) + ((eventScript[pos++] & 0xff) << 8));
            }

            Object[] obj;
            // Cases that break are queued with kind 6 after the switch. Cases that continue have
            // already been placed with their own kind or in another list. Unknown opcodes are
            // skipped; their bytes are already consumed, so the stream stays aligned.
            switch (opcode) {
                case 0:
                    if (args[2] >= 0) {
                        addCellEntry(args[0], args[1], args[2], x, y);
                    }
                    continue;
                case 1:
                    addNode(x, y, extra, args);
                    continue;
                case 2:
                    obj = createCommand((byte) 50, args, 19, x, y, extra);
                    break;
                case 3:
                    obj = createCommand((byte) 51, args, 18, x, y, extra);
                    insertObject(obj, (byte) 2);
                    continue;
                case 4:
                    obj = createCommand((byte) 52, args, 16, x, y, extra);
                    insertObject(obj, (byte) 7);
                    continue;
                case 5:
                    obj = createCommand((byte) 55, args, 44, x, y, extra);
                    insertObject(obj, (byte) 2);
                    continue;
                case 6:
                    obj = createCommand((byte) 24, args, 8, x, y, extra);
                    insertObject(obj, (byte) 2);
                    continue;
                case 7:
                    obj = createCommand((byte) 4, args, 37, x, y, extra);
                    break;
                case 8:
                    obj = createCommand((byte) 26, args, 38, x, y, extra);
                    break;
                case 9:
                    addStatic(createCommand((byte) 41, args, -1, x, y, extra));
                    continue;
                case 10:
                    addStatic(createCommand((byte) 30, args, -1, x, y, extra));
                    continue;
                case 11:
                    addStatic(createCommand((byte) 31, args, -1, x, y, extra));
                    continue;
                case 12:
                    addStatic(createCommand((byte) 32, args, -1, x, y, extra));
                    continue;
                case 13:
                    obj = createCommand((byte) 33, args, 6, x, y, extra);
                    hitEntity = obj;
                    addStatic(obj);
                    continue;
                case 14:
                    obj = createCommand((byte) 34, args, -1, x, y, extra);
                    hitEntity = obj;
                    addStatic(obj);
                    continue;
                case 15:
                    addStatic(createCommand((byte) 35, args, -1, x, y, extra));
                    continue;
                case 16:
                    addStatic(createCommand((byte) 36, args, -1, x, y, extra));
                    continue;
                case 17:
                    addStatic(createCommand((byte) 37, args, -1, x, y, extra));
                    continue;
                case 18:
                    addStatic(createCommand((byte) 38, args, -1, x, y, extra));
                    continue;
                case 19:
                    addStatic(createCommand((byte) 39, args, -1, x, y, extra));
                    continue;
                // Positions are 24.8 fixed point, so a script coordinate of 40 becomes 40 << 8 =
                // 10240.
                case 20:
                    ((int[]) cameraTemplate[0])[0] = x << 8;
                    ((int[]) cameraTemplate[0])[1] = y << 8;
                    ((byte[]) cameraTemplate[2])[4] = 0;
                    direction = args[0];
                    changeScene(cameraTemplate, 0);
                    ((short[]) cameraTemplate[3])[3] = extra;
                    queueObject(cameraTemplate);
                    snapToTileCenter(cameraTemplate);
                    setCameraTarget(cameraTemplate);
                    continue;
                case 21:
                    obj = createCommand((byte) 4, args, 0, x, y, extra);
                    // An args[0] above 21 leaves the byte that createCommand set.
                    if (args[0] <= 21) {
                        ((byte[]) obj[2])[4] = (byte) args[0];
                    }

                    byte kind = 6;
                    if (args[1] == 10) {
                        kind = 2;
                    }

                    insertObject(obj, kind);
                    continue;
                case 22:
                    obj = createCommand((byte) 5, args, 0, x, y, extra);
                    // With no points the object gets animation 0. With one point it gets vertices
                    // only. With two or more it gets vertices plus animation 5.
                    if (pointCount != 0) {
                        buildVertices(obj, pointCount, points);
                        if (pointCount > 1) {
                            setAnimation(obj, 5);
                        }
                    } else {
                        setAnimation(obj, 0);
                    }

                    break;
                case 23:
                    obj = createCommand((byte) 6, args, 22, x, y, extra);
                    actors[actorCount++] = obj;
                    break;
                case 24:
                    obj = createCommand((byte) 7, args, 30, x, y, extra);
                    break;
                case 25:
                    obj = createCommand((byte) 8, args, 23, x, y, extra);
                    break;
                case 26:
                    obj = createCommand((byte) 9, args, 11, x, y, extra);
                    if (args[0] == 0) {
                        setAnimation(obj, 6);
                        insertObject(obj, (byte) 2);
                        continue;
                    }
                    break;
                case 27:
                    obj = createCommand((byte) 10, args, 24, x, y, extra);
                    insertObject(obj, (byte) 2);
                    continue;
                case 28:
                    obj = createCommand((byte) 11, args, 6, x, y, extra);
                    break;
                case 29:
                    obj = createCommand((byte) 13, args, 27, x, y, extra);
                    break;
                case 36:
                    obj = createCommand((byte) 87, args, 34, x, y, extra);
                    insertObject(obj, (byte) 2);
                    continue;
                case 37:
                    obj = createCommand((byte) 88, args, 35, x, y, extra);
                    insertObject(obj, (byte) 7);
                    continue;
                case 38:
                    obj = createCommand((byte) 89, args, 10, x, y, extra);
                    break;
                case 39:
                    obj = createCommand((byte) 4, args, 2, x, y, extra);
                    break;
                case 43:
                    obj = createCommand((byte) 29, args, 43, x, y, extra);
                    insertObject(obj, (byte) 4);
                    continue;
                case 44:
                    addStatic(createCommand((byte) 40, args, -1, x, y, extra));
                    continue;
                case 45:
                    addStatic(createCommand((byte) 42, args, -1, x, y, extra));
                    continue;
                case 46:
                    obj = createCommand((byte) 27, args, 33, x, y, extra);
                    break;
                case 47:
                    obj = createCommand((byte) 47, args, -1, x, y, extra);
                    break;
                case 48:
                    addStatic(createCommand((byte) 44, args, -1, x, y, extra));
                    continue;
                case 49:
                    addStatic(createCommand((byte) 43, args, -1, x, y, extra));
                    continue;
                case 50:
                    obj = createCommand((byte) 70, args, 8, x, y, extra);
                    break;
                case 51:
                    obj = createCommand((byte) 80, args, 15, x, y, extra);
                    // Inserted with the kind byte that createCommand stored. It is then listed in
                    // group4 when args[0] is 3 or 4, and in group3 otherwise.
                    insertObject(obj, ((byte[]) obj[2])[2]);
                    if (args[0] == 3 || args[0] == 4) {
                        group4Objects[group4Count++] = obj;
                    } else {
                        group3Objects[group3Count++] = obj;
                    }
                    continue;
                case 60:
                    slotIds[activeCount] = extra;
                    flagBuffer[activeCount] = x << 8;
                    minY[activeCount] = y << 8;
                    // Addition binds before the shift. For example, x 10 with args[0] 5 gives 15
                    // << 8 = 3840, the point offset from the one stored above. At most 32 such
                    // records fit.
                    keyTimers[activeCount] = x + args[0] << 8;
                    keyCodes2[activeCount] = y + args[1] << 8;
                    activeCount++;
                    continue;
                case 61:
                    obj = createCommand((byte) 21, args, 6, x, y, extra);
                    insertObject(obj, (byte) 7);
                    continue;
                case 70:
                    obj = createCommand((byte) 90, args, 14, x, y, extra);
                    insertObject(obj, (byte) 2);
                    continue;
                case 82:
                    obj = createCommand((byte) 60, args, -1, x, y, extra);
                    break;
                default:
                    continue;
            }

            queueObject(obj);
        }

        if (currentStage == 18) {
            initPatterns();
            flagK = false;
        }

        // On this path the blobs from saveState are unpacked after the script objects exist and
        // before runOpcode runs on them. refreshNeeded is cleared here, so the saved-position
        // block below runs only if something later sets it again.
        if (menuOpen) {
            unpackTables(auxBlob1);
            unpackState(auxBlob2);
            unpackSaveData(auxBlob3);
            refreshNeeded = false;
        }

        // 514 is the size of allObjects. Every placed object gets runOpcode once. Type 80 objects
        // whose first state int is 9 also clear the tile nibble under them.
        for (int slot = 0; slot < 514; slot++) {
            Object[] obj;
            if ((obj = allObjects[slot]) != null) {
                runOpcode(obj);
                if (((byte[]) obj[2])[3] == 80 && ((int[]) obj[5])[0] == 9) {
                    setTileNibble(tileIndexAt(((int[]) obj[0])[0], ((int[]) obj[0])[1]), 0);
                }
            }
        }

        buildCellGrid();
        if (menuOpen) {
            // Applied after buildCellGrid so the saved tile bytes replace the freshly built ones.
            applyTileTypes(auxBlob4);
        }

        // Cleared so the next rebuild reads only the script, unless menuOpen is set again
        // (advanceIdle does this).
        menuOpen = false;
        // While a save exists, loadTimer is kept at 300 or more.
        if (hasSave && loadTimer < 300) {
            loadTimer = 300;
        }

        resetFields(cameraTemplate);
        setCameraTarget(cameraTemplate);
        setCursorTarget(findEntryMatch(bossIndex), 0, 0);
        if (isBossLevel) {
            selectTab(2, false);
            isBossLevel = false;
        }

        if (isBonusLevel) {
            selectTab(1, false);
            isBonusLevel = false;
        }

        if (refreshNeeded) {
            ((int[]) cameraTemplate[0])[0] = savedX;
            ((int[]) cameraTemplate[0])[1] = savedY;
            direction = savedCamera;
            refreshNeeded = false;
            snapToTileCenter(cameraTemplate);
            setCameraTarget(cameraTemplate);
        }

        // The snapshot is taken right after a fresh build. advanceIdle sets menuOpen and clears
        // freshState, so a rebuild after it restores this snapshot instead of retaking it.
        if (freshState) {
            saveState();
            freshState = false;
        }

        cameraTarget2 = cameraTemplate;
        cameraMode = 0;
        cameraOffsetX2 = 0;
        cameraOffsetY2 = 0;
    }

    /**
     * Packs the level into the four blobs that resetLevel unpacks when menuOpen is set. auxBlob4
     * holds the tile bytes that are applied after buildCellGrid.
     */
    private static void saveState() {
        auxMode = (byte) currentStage;
        auxBlob1 = packTables();
        auxBlob4 = buildTileBytes();
        auxBlob2 = packState();
        auxBlob3 = packSaveData();
    }

    private static void startPhase(int param) {
        pendingParam = param;
        setMode(4);
        bossMode = -1;
        setScreen(11);
        deathTimer = 0;
        // Any nonzero value forces a repaint, because the painters test against 0.
        redrawFlag = -1;
        dirtyFlags = -1;
    }

    /**
     * The sound changes at tick 5. From tick 7 on, a nonzero bonusCount rebuilds the level from
     * the saved blobs and switches to mode 10.
     */
    private static void advanceIdle() {
        deathTimer++;
        if (deathTimer == 5) {
            stopSound();
            playSound(8);
        }

        if (deathTimer > 6 && bonusCount != 0) {
            menuOpen = true;
            freshState = false;
            loadLevelLayers();
            pendingAction = -1;
            setMode(10);
            dirtyFlags = -1;
            redrawFlag = -1;
        }
    }

    private static void paintIntro(Graphics screen) {
        // dirty is cleared first. If a call below sets it, the screen is painted directly instead
        // of copying backBuffer.
        dirty = false;
        screen.setClip(0, 0, 208, 208);
        // The back buffer is rendered only when redrawFlag is nonzero, then reused on later
        // frames. 104 is the centre of the 208-pixel square.
        if (redrawFlag != 0) {
            redrawFlag = 0;
            backGraphics.setClip(0, 0, 208, 208);
            backGraphics.setColor(0);
            backGraphics.fillRect(0, 0, 208, 208);
            backGraphics.setColor(0);
            backGraphics.fillRect(0, 79, 208, 50);
            paintOverlay(backGraphics);
            setCursorX(bgTiles, 0);
            drawWholeText(bgTiles, getStringBytes(pendingParam), 104, 94, 3);
        }

        if (dirty) {
            screen.setColor(0);
            screen.fillRect(0, 0, 208, 208);
            setCursorX(bgTiles, 0);
            drawWholeText(bgTiles, getStringBytes(pendingParam), 104, 94, 3);
        } else {
            screen.drawImage(backBuffer, 0, 0, 0);
        }

        paintOverlay(screen);
        // Alternates cursor 0 and 1 every 4 ticks, a blink with an 8-tick period.
        setCursorX(textBuffer, animTick % 8 < 4 ? 0 : 1);
        drawText(textBuffer, getStringBytes(41), 104, 114, 3);
    }

    private static void paintGame(Graphics screen) {
        if (redrawFlag != 0) {
            backGraphics.setColor(0);
            backGraphics.fillRect(0, 0, 208, 208);
            byte[] text = getStringBytes(autoAdvance ? 437 : 43);
            short[] lines = wrapTextLines(bgTiles, text, 198);
            setCursorX(bgTiles, 0);
            drawWrappedLines(bgTiles, backGraphics, text, lines, 104, 104, 0, -1, 3);
            if (deathTimer >= 30) {
                setCursorX(textBuffer, 0);
                drawResourceSprite(textBuffer, backGraphics, 41, 104, 180, 3);
            }
        }

        screen.drawImage(backBuffer, 0, 0, 0);
    }

    private static void advanceIntro() {
        deathTimer++;
        // At tick 30 the back buffer is redrawn so that paintGame adds the prompt sprite.
        if (deathTimer == 30) {
            redrawFlag = -1;
        }

        // The first nonzero bonusCount after tick 30 switches the text to 437 and restarts the
        // count. The next one lays out the menu and enters mode 2.
        if (deathTimer >= 30 && bonusCount != 0) {
            if (!autoAdvance) {
                autoAdvance = true;
                deathTimer = 0;
                redrawFlag = -1;
            } else {
                layoutMenu(frameSprites, 1);
                setMode(2);
                if (IntegrityCheck.checkPassed) {
                    handleKey(39);
                }
            }
        }
    }

    /**
     * Returns the first allObjects slot whose short field 3 equals id, or -1 if none matches.
     */
    private static int findTileIndex(int id) {
        for (int i = 0; i < 514; i++) {
            if (allObjects[i] != null
                && ((short[]) allObjects[i][3])[3] == id) {
                return i;
            }
        }
        return -1;
    }

    private static void queueObject(Object[] obj) {
        insertObject(obj, (byte) 6);
    }

    private static void insertObject(Object[] obj, byte kind) {
        ((byte[]) obj[2])[2] = kind;
        // When the queue holds 112 objects, or the entity list holds 450, the object is dropped
        // without notice.
        if (deferring) {
            if (deferredCount == 112) {
                return;
            }

            deferredObjects[deferredCount++] = obj;
        } else {
            if (entityCount2 == 450) {
                return;
            }

            // If allObjects has no free slot, the object still enters entities without a slot.
            for (int i = 0; i < 514; i++) {
                if (allObjects[i] == null) {
                    allObjects[i] = obj;
                    break;
                }
            }

            // keep entities sorted by kind
            int insertAt = entityCount2;
            // Scans back only past entries of a higher kind, so a new object lands after existing
            // ones of the same kind. For example, kinds 2,2,6,7 plus a 6 gives 2,2,6,6,7.
            while (insertAt > 0 && ((byte[]) entities[insertAt - 1][2])[2] > kind) {
                insertAt--;
            }

            for (int j = entityCount2; j > insertAt; j--) {
                entities[j] = entities[j - 1];
            }

            entities[insertAt] = obj;
            entityCount2++;

            // drawOrder is reset to identity after every insertion.
            for (int i = 0; i < entityCount2; i++) {
                drawOrder[i] = i;
            }

            // Types 4 and 5 are also tracked in itemActors, capped at 64.
            if (((byte[]) obj[2])[3] == 5 || ((byte[]) obj[2])[3] == 4) {
                addSpawn(obj);
            }
        }
    }

    /**
     * Static objects take an allObjects slot and an itemSprites entry but no entities entry, so
     * they are not kind-sorted. They are capped at 64.
     */
    private static void addStatic(Object[] obj) {
        if (itemCount2 == 64) {
            return;
        }

        for (int i = 0; i < 514; i++) {
            if (allObjects[i] == null) {
                allObjects[i] = obj;
                break;
            }
        }

        itemSprites[itemCount2] = obj;
        itemCount2++;
    }

    private static void addSpawn(Object[] obj) {
        if (itemCount3 == 64) {
            return;
        }

        itemActors[itemCount3] = obj;
        itemCount3++;
    }

    private static void updateObjects() {
        int removed = 0;
        // While deferring is true, insertObject only queues, so objects spawned during
        // updateObject do not shift entities in this loop. They are inserted at the end with the
        // kind already stored in them.
        deferring = true;
        int i;
        Object[] obj;
        for (i = 0; i < entityCount2; i++) {
            // cameraTemplate is skipped here and updated separately below.
            if ((obj = entities[i]) != cameraTemplate && obj != null) {
                // Type byte 0 marks an object for removal. Its allObjects slot is freed and its
                // entry nulled, then compacted below.
                if (((byte[]) obj[2])[3] == 0) {
                    for (int j = 0; j < 514; j++) {
                        if (allObjects[j] == obj) {
                            allObjects[j] = null;
                            break;
                        }
                    }

                    entities[i] = null;
                    removed++;
                } else {
                    updateObject(obj);
                }
            }
        }

        for (i = 0; i < extraCount; i++) {
            updateObject(extraObjects[i]);
        }

        ((int[]) cameraTemplate[0])[2] = ((int[]) cameraTemplate[0])[0];
        ((int[]) cameraTemplate[0])[3] = ((int[]) cameraTemplate[0])[1];
        updateEntity2(cameraTemplate);
        if (actorCount > 1) {
            updateAll();
        }

        // compact the entity list after removals
        if (removed > 0) {
            // Compaction keeps survivors in their relative order, so the kind sort still holds.
            // For example, A,null,B,null,C becomes A,B,C, and the count drops from 5 to 3.
            i = 0;

            int j;
            for (j = 0; j < entityCount2; j++) {
                if (entities[j] == null) {
                    if (i <= j) {
                        i = j + 1;
                    }

                    while (i < entityCount2 && entities[i] == null) {
                        i++;
                    }

                    if (i == entityCount2) {
                        break;
                    }

                    entities[j] = entities[i];
                    entities[i] = null;
                }
            }

            entityCount2 -= removed;

            for (j = 0; j < entityCount2; j++) {
                drawOrder[j] = j;
            }
        }

        for (i = 0; i < itemCount2; i++) {
            updateObject(itemSprites[i]);
        }

        for (i = 0; i < loadedCount; i++) {
            if (pickupKind[i] == 2 && ((byte[]) loadedSprites[i][2])[3] == 4) {
                // The subtraction binds before the shift, so dx and dy are whole-pixel distances
                // taken from the 24.8 positions.
                int dx = ((int[]) cameraTemplate[0])[0] - ((int[]) loadedSprites[i][0])[0] >> 8;
                int dy = ((int[]) cameraTemplate[0])[1] - ((int[]) loadedSprites[i][0])[1] >> 8;
                int distSq;
                // 173056 is 416 squared, so this fires once a kind-2 type-4 pickup is more than
                // 416 pixels from the camera object.
                if ((distSq = dx * dx + dy * dy) > 173056) {
                    startPhase(51);
                    return;
                }
            }
        }

        deferring = false;

        // Flushes the queued objects using the kind stored at queue time.
        for (i = 0; i < deferredCount; i++) {
            insertObject(deferredObjects[i], ((byte[]) deferredObjects[i][2])[2]);
        }

        deferredCount = 0;
    }
}
