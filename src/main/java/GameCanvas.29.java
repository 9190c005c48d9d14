import com.nokia.mid.ui.DirectGraphics;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Canvas that paints the scene, cursor and effects from static state, and keeps a grid of 64-px
 * cells that lists which cell entries touch each cell.
 */
public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Width of one grid cell in pixels, four 16-px map tiles.
     */
    private static final int GRID_CELL_SIZE = 64;

    private static final byte KIND_SPRITE = -1;

    private static final int DIR_UP = 0;
    private static final int DIR_DOWN = 1;
    private static final int DIR_LEFT = 2;
    private static final int DIR_RIGHT = 3;
    private static final int DIR_UP_LEFT = 4;
    private static final int DIR_UP_RIGHT = 5;
    private static final int DIR_DOWN_LEFT = 6;
    private static final int DIR_DOWN_RIGHT = 7;

    private static final int TILE_EDGE_MARGIN = 8;
    private static final int TILE_CORNER_MARGIN = 16;

    public static DirectGraphics directGraphics;

    public static int tickCount;

    public static int selectedIndex = -1;
    public static int hoverIndex = -1;

    public static short[] pixelBuffer = new short[16384];

    public static int lives2, level;

    public static Object[] activeSprite;

    public static int gameState;

    public static int cursorLimit;

    public static int cursorY;

    public static int comboCount;
    public static int effectFrame;
    public static boolean isPaused2;

    public static final byte[] levelOffsets2 = {
            0, 5, 9, 13, 21, 25, 29, 37, 57
    };

    public static Object[][] spriteSheets;

    public static Object[] textBuffer;

    public static long lastTime;

    public static int animTick;

    public static int animPhaseA;

    public static int animPhaseB;

    public static int animPhaseC;

    public static int activeItemCount;

    public static Object[] cameraTemplate;

    public static Object[] cameraObject;

    public static int offsetX3, offsetY3;

    public static int viewWidth, viewHeight;

    public static int mapWidth2, mapHeight;

    public static int[] sortKeys;

    public static Object[][] entities;

    public static int entityCount2;

    public static Object[][] itemSprites;

    public static int itemCount2;

    public static int deferredCount;

    public static Object[][] deferredObjects;

    public static Object[][] allObjects;

    public static Object[][] itemActors;

    public static int itemCount3;

    public static Object[][] loadedSprites;

    public static int loadedCount;

    public static boolean canAttack;

    public static Object[] activeObject;

    public static short cursorX, cursorY2;

    public static int[] drawOrder;

    public static int cellEntryCount;

    public static int extraCount;

    public static byte[] entryKind;

    public static byte[] entryIndex;

    public static byte[] entryLayer;

    public static short[] entryX, entryY;

    public static boolean[] spriteLoaded;

    public static Object[][] extraObjects;

    public static short[] cellItems;

    public static short[] cellStart;

    public static int[] activeIndices;

    public static short[][] animData;

    public static short[] extraIndices;

    public static int cachedTileX, cachedTileY;

    public static int gridWidth, gridHeight;

    public static short[][] patternTiles;


    private static void paintScene(Graphics graphics) {
        for (int index = 0; index < entityCount2; index++) {
            drawOrder[index] = index;
        }
        // sort key: draw layer, then y, then x, then the low byte of the object's priority
        for (int index = 0; index < entityCount2; index++) {
            // Positions are fixed point with 8 fractional bits, so >> 8 gives pixels. Example:
            // layer 1, y 20 px, x 10 px and priority 3 give 0x10000000 + 0x500000 + 0xA00 + 3. The
            // fields overlap once x or y reaches 1024 px or the layer reaches 8.
            sortKeys[index] = (((byte[]) entities[index][2])[2] << 28)
                    + (((int[]) entities[index][0])[1] >> 8 << 18)
                    + (((int[]) entities[index][0])[0] >> 8 << 8)
                    + (((short[]) entities[index][3])[3] & 0xff);
        }
        sortDrawOrder(0, entityCount2 - 1);

        // Items of kind 30 are held back and drawn last, above everything else.
        for (int index = 0; index < itemCount2; index++) {
            if (((byte[]) itemSprites[index][2])[3] != 30) {
                paintObject(itemSprites[index], graphics);
            }
        }
        for (int index = 0; index < entityCount2; index++) {
            if (entities[index] != null
                    && ((byte[]) entities[index][2])[3] == 5
                    && hasFlag(entities[index], 1)
                    && (((int[]) entities[index][0])[6] & 0x40000) == 0) {
                paintStatusIcon(entities[index], graphics);
            }
        }
        int extraObjectIndex;
        for (extraObjectIndex = 0; extraObjectIndex < extraCount; extraObjectIndex++) {
            // Extra objects on layer 2 or lower are drawn here, under the entities. Those above 2
            // are drawn through their cell entry in paintEntry, so each is drawn once.
            if (((byte[]) extraObjects[extraObjectIndex][2])[2] <= 2) {
                paintObject(extraObjects[extraObjectIndex], graphics);
            }
        }
        short[] animList = animData[0];
        int animCount = activeIndices[0];
        int animPos = 0;
        int k;
        for (k = 0; k < entityCount2; k++) {
            int entryIdx = drawOrder[k];
            Object[] obj = entities[entryIdx];
            // Layer-0 cell entries are already sorted by y. Each is drawn just before the first
            // layer-6 entity at or below it. entryY is in pixels, so it is shifted into fixed
            // point for the comparison.
            while (animPos < animCount
                    && entryY[animList[animPos]] << 8 <= ((int[]) obj[0])[1]
                    && ((byte[]) obj[2])[2] == 6) {
                paintEntry(graphics, animList[animPos]);
                animPos++;
            }
            if (hasFlag(obj, 1)) {
                paintObject(obj, graphics);
            }
        }
        // Cell entries left over lie below every entity and are drawn on top.
        for (; animPos < animCount; animPos++) {
            paintEntry(graphics, animList[animPos]);
        }
        final int extraTotal = activeIndices[1];
        for (k = 0; k < extraTotal; k++) {
            paintEntry(graphics, extraIndices[k]);
        }
        for (k = 0; k < itemCount2; k++) {
            if (((byte[]) itemSprites[k][2])[3] == 30) {
                paintObject(itemSprites[k], graphics);
            }
        }
        // Marker colour is red by default, green at exactly 100 hp and orange above 40. Kind 28 is
        // raised 16 px and kind 27 gets no marker.
        if (activeSprite != null) {
            final int[] bounds = getBounds(activeSprite);
            int spriteX = (((int[]) cameraObject[0])[0] + ((int[]) activeSprite[0])[0] >> 8) + offsetX3;
            int spriteY = (((int[]) cameraObject[0])[1] + (bounds[1] + bounds[3]) / 2 >> 8) + offsetY3;
            int color = 0xFF0000;
            if (((byte[]) activeSprite[2])[3] == 28) {
                spriteY -= 16;
            } else if (((byte[]) activeSprite[2])[3] == 6 || ((byte[]) activeSprite[2])[3] == 5) {
                int hp;
                if ((hp = ((int[]) activeSprite[5])[1]) == 100) {
                    color = 0x00FF00;
                } else if (hp > 40) {
                    color = 0xFF8000;
                }
            }
            if (((byte[]) activeSprite[2])[3] != 27) {
                drawMarker(graphics, spriteX, spriteY, color, gameState == 6);
            }
        }
    }

    private static void paintEffects(Graphics graphics) {
        setTextMode(textBuffer, 2);
        int index;
        Object[] obj;
        for (index = 0; index < entityCount2; index++) {
            if ((obj = entities[index]) != null) {
                if (((byte[]) obj[2])[3] == 4) {
                    if (((int[]) obj[5])[7] > 0) {
                        drawPopup(obj, graphics, ((int[]) obj[5])[6], ((int[]) obj[5])[8], ((int[]) obj[5])[9]);
                    } else if (((int[]) obj[5])[10] == 1) {
                        drawLabel(obj, graphics, -1);
                    }
                }
                if (((byte[]) obj[2])[3] == 5 && ((int[]) obj[5])[8] > 0) {
                    drawPopup(obj, graphics, ((int[]) obj[5])[7], ((int[]) obj[5])[9], ((int[]) obj[5])[10]);
                }
            }
        }
        if (cursorLimit > 0) {
            drawPopup(cameraTemplate, graphics, cursorY, comboCount, effectFrame);
        }
    }


    private static void clearEntities() {
        for (int index = 0; index < entityCount2; index++) {
            entities[index] = null;
        }
        // drawOrder is refilled in full, all 450 slots, and allObjects cleared in full, all 514,
        // whatever the counts.
        for (int index = 0; index < 450; index++) {
            drawOrder[index] = index;
        }
        for (int index = 0; index < itemCount2; index++) {
            itemSprites[index] = null;
        }
        for (int index = 0; index < loadedCount; index++) {
            loadedSprites[index] = null;
        }
        for (int index = 0; index < itemCount3; index++) {
            itemActors[index] = null;
        }
        for (int index = 0; index < 514; index++) {
            allObjects[index] = null;
        }
        for (int index = 0; index < extraCount; index++) {
            extraObjects[index] = null;
        }
        for (int index = 0; index < deferredCount; index++) {
            deferredObjects[index] = null;
        }
        // Counts are zeroed only after the loops above, which use them as bounds.
        deferredCount =
                entityCount2 =
                        itemCount2 =
                                loadedCount =
                                        itemCount3 =
                                                cellEntryCount =
                                                        extraCount = 0;
        for (int index = 0; index < 3; index++) {
            activeIndices[index] = 0;
        }
        canAttack = false;
    }

    private static void setCursorTarget(Object[] target, int x, int y) {
        if (target == null) {
            return;
        }
        canAttack = true;
        activeObject = target;
        if (((byte[]) target[2])[3] >= 30 && ((byte[]) target[2])[3] <= 38) {
            // centre the cursor on the target's bounds
            final int[] bounds = getBounds(target);
            // Bounds are fixed point, so >> 9 is half the size in pixels. Example: a width of
            // 0x2000 (32 px) moves the cursor 16 px.
            x += bounds[2] - bounds[0] >> 9;
            y += bounds[3] - bounds[1] >> 9;
        }
        // Stored relative to the target; paintCursor adds the target's position each frame.
        cursorX = (short) x;
        cursorY2 = (short) y;
    }

    private static void setCursorPosition(int x, int y) {
        canAttack = true;
        activeObject = null;
        cursorX = (short) x;
        cursorY2 = (short) y;
    }

    private static void clearCursor() {
        canAttack = false;
    }

    private static void releaseCursorTarget(Object[] obj) {
        if (activeObject == obj) {
            canAttack = false;
        }
    }

    /**
     * With visible true only the on-screen cursor is drawn; with false, only the edge arrow. A
     * given position draws in just one of the two modes.
     */
    private static void paintCursor(Graphics graphics, boolean visible) {
        if (!canAttack) {
            return;
        }
        int px = (((int[]) cameraObject[0])[0] >> 8) + cursorX;
        int py = (((int[]) cameraObject[0])[1] >> 8) + cursorY2;
        if (activeObject != null) {
            px += ((int[]) activeObject[0])[0] >> 8;
            py += ((int[]) activeObject[0])[1] >> 8;
        }
        int off;
        if (px >= TILE_EDGE_MARGIN
                && py >= TILE_EDGE_MARGIN
                && px <= viewWidth - 1 - TILE_EDGE_MARGIN
                && py <= viewHeight - 1 - TILE_EDGE_MARGIN) {
            if (!visible) {
                return;
            }
            px += offsetX3;
            py += offsetY3;
            // Targets of kind 33 show no on-screen cursor.
            if (activeObject != null && ((byte[]) activeObject[2])[3] == 33) {
                return;
            }
            off = animTick % frameCount(spriteSheets[6], 29);
            drawAnimFrame(spriteSheets[6], graphics, 29, off, px, py, 0);
        } else {
            if (visible) {
                return;
            }
            // off-screen target: clamp to the screen edge and point towards it
            int dir = DIR_UP;
            if (px < TILE_EDGE_MARGIN) {
                px = TILE_EDGE_MARGIN;
                dir = DIR_LEFT;
            }
            if (py < TILE_EDGE_MARGIN) {
                py = TILE_EDGE_MARGIN;
                dir = DIR_UP;
            }
            if (px > viewWidth - 1 - TILE_EDGE_MARGIN) {
                px = viewWidth - 1 - TILE_EDGE_MARGIN;
                dir = DIR_RIGHT;
            }
            if (py > viewHeight - 1 - TILE_EDGE_MARGIN) {
                py = viewHeight - 1 - TILE_EDGE_MARGIN;
                dir = DIR_DOWN;
            }
            if (px < TILE_CORNER_MARGIN) {
                if (py < TILE_CORNER_MARGIN) {
                    dir = DIR_UP_LEFT;
                } else if (py > viewHeight - 1 - TILE_CORNER_MARGIN) {
                    dir = DIR_DOWN_LEFT;
                }
            } else if (px > viewWidth - 1 - TILE_CORNER_MARGIN) {
                if (py < TILE_CORNER_MARGIN) {
                    dir = DIR_UP_RIGHT;
                } else if (py > viewHeight - 1 - TILE_CORNER_MARGIN) {
                    dir = DIR_DOWN_RIGHT;
                }
            }
            px += offsetX3;
            py += offsetY3;
            // Arrow frames are 21 to 28 in sheet 6, in DIR_ order; frame 29 is the on-screen
            // cursor.
            off = animTick % frameCount(spriteSheets[6], 21 + dir);
            drawAnimFrame(spriteSheets[6], graphics, 21 + dir, off, px, py, 0);
        }
    }

    /**
     * Quicksort of drawOrder indices by sortKeys. It is not stable, so entities with equal keys
     * may swap. With hi = lo - 1 it reads one slot and returns.
     */
    private static void sortDrawOrder(int lo, int hi) {
        int i = lo, j = hi;
        int pivot = sortKeys[drawOrder[(lo + hi) / 2]];
        while (true) {
            while (i < hi && sortKeys[drawOrder[i]] < pivot) {
                i++;
            }
            while (j > lo && pivot < sortKeys[drawOrder[j]]) {
                j--;
            }
            if (i <= j) {
                int tmp = drawOrder[i];
                drawOrder[i] = drawOrder[j];
                drawOrder[j] = tmp;
                i++;
                j--;
            }
            if (i > j) {
                break;
            }
        }
        if (lo < j) {
            sortDrawOrder(lo, j);
        }
        if (i < hi) {
            sortDrawOrder(i, hi);
        }
    }

    private static void addCellEntry(int layer, int kind, int index, int x, int y) {
        // Entries past the 368-entry cap are dropped without notice. Companions are added first
        // and each uses a slot, so a companion may fit while its main entry does not.
        if (cellEntryCount == 368) {
            return;
        }
        if (layer == 0 && spritePartCount(spriteSheets[kind], index) == 2) {
            int off = ((short[]) spriteSheets[kind][10])[index];
            int flagA = ((byte[]) spriteSheets[kind][17])[off] & 0xFF;
            int tileA = ((byte[]) spriteSheets[kind][13])[off] & 0xFF;
            int next = ((short[]) spriteSheets[kind][10])[index] + 1;
            int flagB = ((byte[]) spriteSheets[kind][17])[next] & 0xFF;
            int tileB = ((byte[]) spriteSheets[kind][13])[next] & 0xFF;
            // Splits only when both parts carry flag 0x10 and the first tile is 131 or above. That
            // tile, less 131, goes to sheet 9 on layer 2; the second tile goes to the base layer.
            if ((flagA & 0x10) != 0 && (flagB & 0x10) != 0 && tileA >= 131) {
                // two-part tile: split into an overlay entry and a base entry
                addCellEntry(2, 9, tileA - 131, x, y);
                addCellEntry(0, kind, tileB, x, y);
                return;
            }
        }
        // Kinds 45 and 21 get a layer-2 companion from sheets 48 and 49 with the same index, added
        // before the entry itself.
        if (layer == 0 && kind == 45) {
            addCellEntry(2, 48, index, x, y);
        }
        if (layer == 0 && kind == 21) {
            if (spritePartCount(spriteSheets[kind], index) > 0) {
                addCellEntry(2, 49, index, x, y);
            }
        }
        // Kind and index are stored as bytes, so both must stay within -128 to 127.
        entryKind[cellEntryCount] = (byte) kind;
        entryIndex[cellEntryCount] = (byte) index;
        entryX[cellEntryCount] = (short) x;
        entryY[cellEntryCount] = (short) y;
        entryLayer[cellEntryCount] = (byte) layer;
        cellEntryCount++;
    }

    private static void addNode(int x, int y, int layer, int[] data) {
        // Both the cell-entry cap and the 50-object cap must have room, since every node takes one
        // of each.
        if (cellEntryCount == 368 || extraCount == 50) {
            return;
        }
        extraObjects[extraCount] = createCommand((byte) 1, new int[]{data[2]}, data[1], x, y, layer);
        ((int[]) extraObjects[extraCount][0])[6] |= 0x10000;
        setFontStyle(extraObjects[extraCount], data[3]);
        if (data[4] == 0) {
            ((int[]) extraObjects[extraCount][0])[6] |= 0x40000;
        }

        // KIND_SPRITE marks an entry whose index points into extraObjects rather than a sprite
        // sheet.
        entryKind[cellEntryCount] = KIND_SPRITE;
        entryIndex[cellEntryCount] = (byte) extraCount;
        entryX[cellEntryCount] = (short) x;
        entryY[cellEntryCount] = (short) y;

        // data[0] picks the placement. 0 puts the object on draw layer 6 with cell layer 0. 1 puts
        // it on layer 7 with cell layer 1. 2 puts it on layer 2 with cell layer 0, which
        // paintScene draws early.
        switch (data[0]) {
            case 0:
                ((byte[]) extraObjects[extraCount][2])[2] = 6;
                entryLayer[cellEntryCount] = 0;
                extraCount++;
                break;

            case 1:
                ((byte[]) extraObjects[extraCount][2])[2] = 7;
                entryLayer[cellEntryCount] = 1;
                extraCount++;
                break;

            case 2:
                ((byte[]) extraObjects[extraCount][2])[2] = 2;
                entryLayer[cellEntryCount] = 0;
                extraCount++;
                break;

            default:
                extraCount++;
                break;
        }
        cellEntryCount++;
    }

    // sorts items[lo..hi] by (keysHi, keysLo)
    private static void sortCellItems(int lo, int hi, short[] items, short[] keysHi, short[] keysLo) {
        int i = lo, j = hi;
        // keysHi fills the high half and keysLo is masked to 16 bits, so keysHi decides and keysLo
        // breaks ties. Example: y 5, x 3 gives 0x50003.
        int pivot = (keysHi[items[(lo + hi) / 2]] << 16) + (keysLo[items[(lo + hi) / 2]] & 0xFFFF);
        while (true) {
            while (i < hi && (keysHi[items[i]] << 16) + (keysLo[items[i]] & 0xFFFF) < pivot) {
                i++;
            }
            while (j > lo && pivot < (keysHi[items[j]] << 16) + (keysLo[items[j]] & 0xFFFF)) {
                j--;
            }
            if (i <= j) {
                short tmp = items[i];
                items[i] = items[j];
                items[j] = tmp;
                i++;
                j--;
            }
            if (i > j) {
                break;
            }
        }
        if (lo < j) {
            sortCellItems(lo, j, items, keysHi, keysLo);
        }
        if (i < hi) {
            sortCellItems(i, hi, items, keysHi, keysLo);
        }
    }

    private static void buildCellGrid() {
        cachedTileX = cachedTileY = -1;

        // Map size is in 16-px tiles, rounded up to whole cells. Example: 50 tiles is 800 px,
        // which gives (800 + 63) / 64 = 13 cells.
        gridWidth = (mapWidth2 * 16 + GRID_CELL_SIZE - 1) / GRID_CELL_SIZE;
        gridHeight = (mapHeight * 16 + GRID_CELL_SIZE - 1) / GRID_CELL_SIZE;

        // One extra slot so that cellStart[c + 1] is always the end of cell c, including the last
        // cell.
        cellStart = new short[gridWidth * gridHeight + 1];

        // With no entries every cellStart stays 0, so every cell is empty.
        if (cellEntryCount == 0) {
            return;
        }

        int total = 0;
        // head link of each cell's list of entries
        short[] heads = new short[gridWidth * gridHeight];
        int[] cell = new int[4];

        // first pass: count how many cell links are needed
        for (short n = 0; n < cellEntryCount; n++) {
            if (entryKind[n] >= 0) {
                spriteBounds(spriteSheets[entryKind[n]], cell, entryIndex[n], entryX[n], entryY[n], 0);
            } else {
                getBounds(extraObjects[entryIndex[n]]);
            }
            int c0 = cell[0] / GRID_CELL_SIZE;
            int r0 = cell[1] / GRID_CELL_SIZE;
            if (c0 < 0) {
                c0 = 0;
            }
            if (r0 < 0) {
                r0 = 0;
            }
            int c1 = cell[2] / GRID_CELL_SIZE;
            int r1 = cell[3] / GRID_CELL_SIZE;
            if (c1 >= gridWidth) {
                c1 = gridWidth - 1;
            }
            if (r1 >= gridHeight) {
                r1 = gridHeight - 1;
            }
            if (c1 >= c0) {
                total += (c1 - c0 + 1) * (r1 - r0 + 1);
            }
        }

        // links hold pairs of (entry, next link); link 0 ends a list
        short[] links = new short[2 * total + 100];
        // Starts at 1 so that no real link is 0. pt and pos are shorts, so the total number of
        // links must stay below 32768.
        short pt = 1;
        System.currentTimeMillis();
        int m = 0;
        for (short n = 0; n < cellEntryCount; n++) {
            int c0;
            int r0;
            int c1;
            int bottom;
            // Sprite bounds come back in pixels. An extra object's bounds are fixed point and are
            // shifted down by 8.
            if (entryKind[n] >= 0) {
                spriteBounds(spriteSheets[entryKind[n]], cell, entryIndex[n], entryX[n], entryY[n], 0);
                c0 = cell[0] / GRID_CELL_SIZE;
                r0 = cell[1] / GRID_CELL_SIZE;
                c1 = cell[2] / GRID_CELL_SIZE;
                bottom = cell[3];
            } else {
                int[] bounds;
                c0 = ((bounds = getBounds(extraObjects[entryIndex[n]]))[0] >> 8) / GRID_CELL_SIZE;
                r0 = (bounds[1] >> 8) / GRID_CELL_SIZE;
                c1 = (bounds[2] >> 8) / GRID_CELL_SIZE;
                bottom = bounds[3] >> 8;
            }
            int r1 = bottom / GRID_CELL_SIZE;
            if (c0 < 0) {
                c0 = 0;
            }
            if (r0 < 0) {
                r0 = 0;
            }
            if (c1 >= gridWidth) {
                c1 = gridWidth - 1;
            }
            if (r1 >= gridHeight) {
                r1 = gridHeight - 1;
            }
            if (c1 >= c0) {
                for (int row = r0; row <= r1; row++) {
                    short cellIdx = (short) (c0 + row * gridWidth);
                    for (int col = c0; col <= c1; col++) {
                        links[pt] = n;
                        links[pt + 1] = heads[cellIdx];
                        heads[cellIdx] = pt;
                        pt += 2;
                        m++;
                        cellIdx++;
                    }
                }
            }
        }
        System.currentTimeMillis();

        short pos = 0;
        short q = 0;
        cellItems = new short[m];
        for (int row = 0; row < gridHeight; row++) {
            for (int col = 0; col < gridWidth; col++) {
                cellStart[q] = pos;
                int link = q;
                short entry;
                // Walks one cell's list. The first link comes from heads[q], each later one from
                // the slot after the entry, and the loop stops at a link of 0.
                for (short[] list = heads; (entry = list[link]) != 0; list = links, link = entry + 1) {
                    cellItems[pos++] = links[entry];
                }
                // Each cell is sorted by y, then x, so painting in list order runs top to bottom.
                sortCellItems(cellStart[q], pos - 1, cellItems, entryY, entryX);
                q++;
            }
        }
        System.currentTimeMillis();
        cellStart[q] = pos;

        for (int n = 0; n < 3; n++) {
            activeIndices[n] = 0;
        }
        // 368 is the cell-entry cap in addCellEntry and addNode, so this clears every flag.
        for (int n = 0; n < 368; n++) {
            spriteLoaded[n] = false;
        }
    }


    private static void refreshVisibleList(int layer, int x, int y, int w, int h) {
        int n, m;
        int start, end;
        int k, l;
        if (x < 0) {
            x = 0;
        }
        if (y < 0) {
            y = 0;
        }
        // w and h are inclusive spans. Example: with gridWidth 13, x 10 and w 5, w clamps to 2, so
        // columns 10 to 12 are read.
        if (x + w >= gridWidth) {
            w = gridWidth - x - 1;
        }
        if (y + h >= gridHeight) {
            h = gridHeight - y - 1;
        }
        short[] list = animData[layer];
        // Flags of the previous list are cleared first. After that they keep an entry that spans
        // several cells from being listed twice.
        for (n = 0; n < activeIndices[layer]; n++) {
            spriteLoaded[list[n]] = false;
        }
        m = 0;
        int idx;
        for (l = 0; l <= h; l++) {
            idx = x + (y + l) * gridWidth;
            for (k = 0; k <= w; k++) {
                start = cellStart[idx];
                end = cellStart[idx + 1];
                for (n = start; n < end; n++) {
                    short item = cellItems[n];
                    if (entryLayer[item] == layer && !spriteLoaded[item]) {
                        spriteLoaded[item] = true;
                        list[m++] = item;
                    }
                }
                idx++;
            }
        }
        activeIndices[layer] = m;
        // Sorted by y then x so paintScene can merge it with the entity order.
        sortCellItems(0, activeIndices[layer] - 1, list, entryY, entryX);
    }

    private static void paintEntry(Graphics graphics, int index) {
        int drawX = (((int[]) cameraObject[0])[0] >> 8) + entryX[index] + offsetX3;
        int drawY = (((int[]) cameraObject[0])[1] >> 8) + entryY[index] + offsetY3;
        if (entryKind[index] >= 0) {
            drawSprite(spriteSheets[entryKind[index]], graphics, entryIndex[index], drawX, drawY, 0);
        } else {
            Object[] obj;
            // Only extra objects above layer 2 are drawn here; lower ones were drawn earlier in
            // paintScene.
            if (((byte[]) (obj = extraObjects[entryIndex[index]])[2])[2] > 2) {
                paintObject(obj, graphics);
            }
        }
        // indicator above this tile while the player stands close to it
        if (entryKind[index] == 8 && entryIndex[index] == 60
                && Math.abs(entryX[index] - (((int[]) cameraTemplate[0])[0] >> 8)) < 32
                && Math.abs(entryY[index] - (((int[]) cameraTemplate[0])[1] >> 8)) < 24) {
            // Two frames alternating every 4 ticks, 48 px above the tile, while cameraTemplate is
            // within 32 px across and 24 px down.
            int off = animTick / 4 % 2;
            drawAnimFrame(spriteSheets[6], graphics, 1, off, drawX, drawY - 48, 0);
        }
    }


    /**
     * Little-endian: 0x1234 is written as 0x34, 0x12. Returns the next position.
     */
    private static int writeShort(byte[] buf, int pos, short value) {
        buf[pos++] = (byte) (value & 0xff);
        buf[pos++] = (byte) ((value >>> 8) & 0xff);
        return pos;
    }

    private static int writeInt(byte[] buf, int pos, int value) {
        buf[pos++] = (byte) (value & 0xff);
        buf[pos++] = (byte) ((value >>> 8) & 0xff);
        buf[pos++] = (byte) ((value >>> 16) & 0xff);
        buf[pos++] = (byte) ((value >>> 24) & 0xff);
        return pos;
    }

    // writes a 16-bit length followed by the bytes; null is written as length 0
    private static int writeBytes(byte[] buf, int pos, byte[] data) {
        if (data == null) {
            return writeShort(buf, pos, (short) 0);
        }
        int length = data.length;
        // Only the low 16 bits of the length are written, and readShort sign-extends. Lengths
        // above 32767 therefore do not read back as written.
        int afterLength = writeShort(buf, pos, (short) length);
        System.arraycopy(data, 0, buf, afterLength, length);
        return afterLength + length;
    }


    /**
     * Little-endian and sign-extended: bytes 0xFF, 0xFF read as -1.
     */
    private static short readShort(byte[] buf, int pos) {
        return (short) ((buf[pos++] & 0xff) |
                ((buf[pos] & 0xff) << 8));
    }

    /**
     * Little-endian, the inverse of writeInt.
     */
    private static int readInt(byte[] buf, int pos) {
        return (buf[pos++] & 0xff) |
                ((buf[pos++] & 0xff) << 8) |
                ((buf[pos++] & 0xff) << 16) |
                ((buf[pos] & 0xff) << 24);
    }
}
