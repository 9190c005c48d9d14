import com.nokia.mid.ui.DirectGraphics;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game state is kept in statics. runLoadStage builds a level over several calls.
 */
public final class GameCanvas extends Canvas implements Runnable
{
	public static DirectGraphics directGraphics;
	/**
	 * Read in pairs with deltaY; both hold 12 entries.
	 */
	public static short[] lineBreaks = new short[100];
	public static short[] entryRanks;
	public static final byte[] deltaX =
	{
		(byte)-1, (byte)-4, (byte) 4, (byte) 3, (byte)-3, (byte) 7, (byte)-13, (byte)-10, (byte)-10, (byte)13, (byte)10, (byte)10
	};
	public static final byte[] deltaY =
	{
		(byte)-33, (byte)-29, (byte)-29, (byte)-15, (byte)-15, (byte)-15, (byte)-24, (byte)-27, (byte)-19, (byte)-24, (byte)-27, (byte)-19
	};
	public static short[] pixelBuffer = new short[0x4000];
	public static int tickCount;
	public static int selectedIndex = -1;
	public static int highlightIndex = -1;
	public static int phase = 0;
	public static int scrollY;
	public static int scrollX;
	public static int offsetY;
	public static int offsetX;
	public static int nearestDistance = 32767;
	public static int screenWidth;
	public static int screenHeight;
	public static int level;
	public static int score;
	public static int health;
	public static boolean animActive;
	public static int cursorX;
	public static int cursorY;
	public static int menuIndex;
	public static int itemCount;
	public static int selectedItem;
	public static final int maxEntries;
	public static int dirtyFlags;
	public static int redrawFlag;
	public static Object[][] spriteSheets;
	public static Object[] bgTiles;
	public static Object[] textBuffer;
	public static String statusText;
	public static int stageTotal;
	public static int menuSelection;
	public static int animFrame2;
	public static int frameDelay;
	public static int keyState;
	public static int animIndex;
	public static int soundId;
	public static Image backImage;
	public static int overlayTimer;
	public static int overlayFrame;
	public static int actionPoints;
	public static int bossMode;
	public static byte[] headerData;
	public static Object[][] objectTable;
	public static boolean hasSave;
	public static byte[] paletteMap;
	public static Object[] cameraTarget;
	public static byte cameraMode;
	public static int cameraOffsetX;
	public static int cameraOffsetY;
	public static int lastKey;
	public static int bestProgress;
	public static int bossPhase;
	public static int previousLevel;
	public static Object[] cameraTemplate;
	public static int lives;
	public static int targetX;
	public static int targetY;
	public static int offsetX2;
	public static int offsetY2;
	public static int blinkIndex;
	public static int blinkCountdown;
	public static int idleTime;
	public static byte[] pendingData;
	public static int cursorIndex;
	public static boolean needsRedraw;
	public static int fadeLevel3;
	public static byte[][][] mapData;
	public static final int[] levelFlags;
	public static final int[] levelGroups;
	public static final int[] progressLevels;
	public static int currentMap;
	public static byte[] frameData;
	public static byte[] tileAttrs;
	public static byte[] eventScript;
	public static int mapWidth;
	public static int mapHeight;
	public static int dataLength;
	public static boolean refreshNeeded;
	public static int savedX;
	public static int savedY;
	public static int savedCamera;
	public static boolean menuOpen;
	public static boolean freshState;
	public static boolean isBossLevel;
	public static boolean isBonusLevel;
	public static byte[] topLayer;
	public static byte[] bottomLayer;
	public static long stageStartTime;
	public static int pendingAction;
	public static boolean[] unlockedItems;
	public static boolean hasHint;
	public static boolean levelActive;
	public static byte auxMode;
	public static ByteArrayInputStream[] soundStreams;
	public static int bonusCount;
	
	private static void updateTile(int index)
	{
		if(index < 0 || index >= dataLength) return;
		if(getTileType(index) != 6) return;
		// neighbour bits: 8 above, 4 left, 2 right, 1 below
		int mask = 0;
		if(getTileType(index - mapWidth) == 6) mask |= 8;
		if(getTileType(index - 1) == 6) mask |= 4;
		if(getTileType(index + 1) == 6) mask |= 2;
		if(getTileType(index + mapWidth) == 6) mask |= 1;
		// This runs only when the tile below is not type 6 (even masks). It writes 10 when there
		// are both side neighbours or neither, 11 for left only, and 9 for right only.
		switch(mask)
		{
			case 0:
			case 6:
			case 8:
			case 14:
				setTile(index + mapWidth, 10);
				break;
				
			case 4:
			case 12:
				setTile(index + mapWidth, 11);
				break;
				
			case 2:
			case 10:
				setTile(index + mapWidth, 9);
				break;
		}
		
		// levelFlags is indexed by the 4-bit mask, so it needs 16 entries.
		int flag = levelFlags[mask];
		
		// The tile is left alone if its current frame code is already one of the codes allowed for
		// this pattern. This keeps existing variants.
		if(!matchesTilePattern(index, flag))
		{
			setTile(index, flag);
		}
	}
	
	private static boolean matchesTilePattern(int tileCode, int pattern)
	{
		// tileCode is used as a map index into frameData.
		byte code = frameData[tileCode];
		byte[] allowed = mapData[currentMap][pattern];
		for(int k=0; k<allowed.length; k++) if(code == allowed[k]) return true;
		return false;
	}
	
	private static void markTileArea(int tile, int type)
	{
		if(tile < 0 || tile >= dataLength) return;
		if(getTileType(tile) != 6) return;
		setTile(tile, type);
		if(getTileType(tile + mapWidth) == 7) setTile(tile + mapWidth, type);
		// updateTile reads four neighbours and writes the tile below. Refreshing a block three
		// wide and five tall covers every tile whose result can change. Out-of-range indices are
		// ignored by updateTile.
		updateTile(tile - mapWidth);
		updateTile(tile + mapWidth);
		updateTile(tile - 1);
		updateTile(tile + 1);
		updateTile(tile - mapWidth - 1);
		updateTile(tile - mapWidth + 1);
		updateTile(tile + mapWidth - 1);
		updateTile(tile + mapWidth + 1);
		updateTile(tile - mapWidth - mapWidth);
		updateTile(tile - mapWidth - mapWidth - 1);
		updateTile(tile - mapWidth - mapWidth + 1);
		updateTile(tile + mapWidth + mapWidth);
		updateTile(tile + mapWidth + mapWidth - 1);
		updateTile(tile + mapWidth + mapWidth + 1);
	}
	
	/**
	 * Each phase owns entries 0, 25, 50 and 75 plus its number. Width and height are unsigned
	 * bytes, so at most 255; a 40×30 map gives dataLength 1200.
	 */
	private static void loadLevelHeader()
	{
		byte[] header = readResourceEntry(25 + bossPhase);
		mapWidth = header[0] & 0xFF;
		mapHeight = header[1] & 0xFF;
		dataLength = mapWidth * mapHeight;
		System.gc();
		frameData = readResourceEntry(0 + bossPhase);
		tileAttrs = new byte[dataLength];
		eventScript = readResourceEntry(50 + bossPhase);
		headerData = readResourceEntry(75 + bossPhase);
	}
	
	private static void initLevelData()
	{
		blinkIndex = 0;
		blinkCountdown = 0;
		needsRedraw = true;
		clearSparkles();
		loadScript(headerData);
		for(int index=0; index<dataLength; index++)
		{
			// Needs paletteMap from stage 0 and frameData from stage 2.
			setTileNibble(index, paletteMap[frameData[index] & 0xFF]);
		}
		resetLevel();
		beginTransition(112, -1, -1);
	}
	
	private static void setTileNibble(int index, int nibble)
	{
		// Replaces the upper nibble and keeps the lower one. For 0x3A with nibble 5, the result is
		// 0x5A.
		tileAttrs[index] = (byte) ((tileAttrs[index] & 0x0F) | ((nibble & 0x0F) << 4));
	}
	
	private static void enterScreen(int newPhase, int x, int y, int z)
	{
		previousLevel = bossPhase;
		boolean found = false;
		// An action pending from phase 5 carries over. Otherwise it is cleared.
		if(previousLevel != 5) pendingAction = -1;
		for(int k=0; k<progressLevels.length; k++)
		{
			if(progressLevels[k] != newPhase) continue;
			// Phase 5 never counts as progress. bestProgress only rises, and pendingAction becomes
			// the newly reached index, which paintScreen uses to pick string 70+k.
			if(newPhase != 5)
			{
				found = true;
				if(bestProgress < k+1)
				{
					bestProgress = k+1;
					pendingAction = k;
				}
				break;
			}
		}
		if(found)
		{
			idleTime = health = 100;
		}
		if(bossPhase != newPhase)
		{
			animActive = false;
		}
		// Runs while bossPhase still holds the old phase.
		syncRecordStore(true);
		// Target 1000 leaves bossPhase unchanged and switches to mode 100.
		if(newPhase == 1000)
		{
			auxMode = -1;
			resetStack();
			setMode(100);
			levelActive = false;
			dirtyFlags = -1;
			redrawFlag = -1;
			return;
		}
		bossPhase = newPhase;
		// Snaps to the 16-pixel grid, then shifts left by 8. For x=37: 32, then 8192. Java
		// division truncates toward zero, so -5 gives 0.
		savedX = (x/16*16)<<8;
		savedY = (y/16*16)<<8;
		savedCamera = z;
		loadLevelLayers();
		setMode(10);
		freshState = true;
		menuOpen = false;
		refreshNeeded = true;
		dirtyFlags = -1;
	}
	
	private static void resetGame()
	{
		resetState();
		previousLevel = -1;
		bossPhase = 0;
		hasSave = false;
		animActive = false;
		idleTime = health = 100;
		freshState = true;
		menuOpen = false;
		pendingData = null;
		cursorIndex = -1;
		resetLevelState();
	}
	
	private static void resetLevelState()
	{
		redrawFlag = dirtyFlags = -1;
		needsRedraw = true;
		cameraTarget = cameraTemplate;
		cameraMode = 0;
		cameraOffsetX = cameraOffsetY = 0;
		lives = 0;
		loadLevelLayers();
		pendingAction = -1;
		setMode(10);
		refreshNeeded = false;
	}
	
	private static void startLevel(int newPhase)
	{
		isBossLevel = false;
		isBonusLevel = false;
		// Phases 19 and 22 are both boss and bonus levels.
		if(newPhase == 6 || newPhase == 19 || newPhase == 15 || newPhase == 22) isBossLevel = true;
		if(newPhase == 22 || newPhase == 19 || newPhase == 18) isBonusLevel = true;
		cursorIndex = -1;
		hasSave = false;
		while(animIndex >= 1) popState();
		pushState();
		resetState();
		previousLevel = -1;
		bossPhase = newPhase;
		freshState = true;
		menuOpen = false;
		idleTime = health = 100;
		animActive = false;
		resetLevelState();
		pendingData = null;
		cursorIndex = -1;
	}

	private static void loadLevelLayers()
	{
		int slot = randomInt(13);
		// Each slot uses two consecutive strings. For slot 3, they are 110 and 111.
		topLayer = getStringBytes(104 + (slot*2));
		bottomLayer = getStringBytes(104 + (slot*2) + 1);
	}

	private static void paintScreen(Graphics g)
	{
		g.setColor(0);
		g.setClip(0, 0, 208, 208);
		g.fillRect(0, 0, 208, 208);
		setCursorX(textBuffer, 0);
		setCurrentFrame(textBuffer, 3);
		int y = 69;
		if(pendingAction != -1)
		{
			byte[] bytes = concatBytes(getStringBytes(79), getStringBytes(70 + pendingAction));
			setCursorX(bgTiles, 0);
			setCurrentFrame(bgTiles, 3);
			short[] shorts = wrapTextLines(bgTiles, bytes, 200);
			drawLayer(bgTiles, g, bytes, shorts, 104, 10, 0, -1, 17);
			// With a pending message shown, the layers start at 104 instead of 69.
			y += 104-69;
		}
		short[] shorts = wrapTextLines(textBuffer, topLayer, 200);
		int layerHeight = shorts[0] * (getRawFrameCount(textBuffer) + getCurrentFrame(textBuffer));
		drawLayer(textBuffer, g, topLayer, shorts, 104, y, 0, -1, 3);
		if(bottomLayer != null)
		{
			shorts = wrapTextLines(textBuffer, bottomLayer, 200);
			// The bottom layer starts half the top layer's height plus 16 below y.
			drawLayer(textBuffer, g, bottomLayer, shorts, 204, y+(layerHeight/2)+16, 0, -1, 24);
		}
		setCursorX(textBuffer, 0);
		drawResourceSprite(textBuffer, g, 42, 104, 176, 3);
		drawProgressBar(g, 192, animFrame2, 12);
	}

	/**
	 * One stage runs per call, chosen by animFrame2. The stage order is 0 to 14. Stage 1 opens
	 * /d13, stage 2 reads from it, and stage 3 closes it before parsing.
	 */
	private static void runLoadStage()
	{
		switch(animFrame2)
		{
			case 0: {
				stageStartTime = System.currentTimeMillis();
				stopSound();
				for(int i=0; i<51; i++) unlockedItems[i] = false;
				hasHint = false;
				unlockedItems[1] = true;
				unlockedItems[0] = true;
				unlockedItems[5] = true;
				unlockedItems[6] = true;
				// Items 10 and 11 are not unlocked in phases 8 and 9.
				if(bossPhase != 8 && bossPhase != 9)
				{
					unlockedItems[10] = true;
					unlockedItems[11] = true;
				}
				unlockedItems[3] = true;
				unlockedItems[4] = true;
				unlockedItems[26] = true;
				unlockedItems[12] = true;
				unlockedItems[39] = true;
				unlockedItems[15] = true;
				if(levelGroups[bossPhase] == 2) unlockedItems[31] = true;
				markLevelItems();
				if(bossPhase == 22 || bossPhase == 24)
				{
					unlockedItems[50] = true;
					markOverlayItems();
				}
				if(bossPhase == 18) unlockedItems[47] = true;
				if(bossPhase == 5) unlockedItems[41] = true;
				// If this group's sheet 57 is already loaded, /d10 is skipped. /d10 entry 2g holds
				// the sprite data for group g and entry 2g+1 holds its palette map.
				if(levelGroups[bossPhase] == currentMap && spriteSheets[57] != null) break;
				loadResourceTable("/d10", true);
				spriteSheets[57] = newState();
				loadSpriteData(spriteSheets[57], readResourceEntry(2 * levelGroups[bossPhase]), 0);
				paletteMap = readResourceEntry(2 * levelGroups[bossPhase] + 1);
				unloadResources();
				return;
			}
			case 6: {
				if(unlockedItems[15])
				{
					byte[][] bytes = new byte[5][];
					for(int i=0;i<5;i++) bytes[i] = readResourceEntry(8 + i);
					if(isAllowed(15)) renderFrame(spriteSheets[15], 0, 0, -1, -1);
					setFrameData(spriteSheets[15], 0, null);
					for(int i=0;i<5;i++) setFrameData(spriteSheets[15], i+1, bytes[i]);
					if(isAllowed(15)) commitSprite(spriteSheets[15]);
				}
				unloadResources();
				return;
			}
			case 13: {
				initLevelData();
				return;
			}
			case 1: {
				loadResourceTable("/d13", false);
				return;
			}
			case 2: {
				loadLevelHeader();
				return;
			}
			case 3: {
				unloadResources();
				int i = 0;
				int[] args = new int[14];
				// each entry: arg count, type, 6 skipped bytes, arguments, then a block of 6-byte records
				while(i < eventScript.length)
				{
					int count = eventScript[i++] & 0xFF;
					int type = (short) ((eventScript[i++] & 0xFF) | ((eventScript[i++] & 0xFF) << 8));
					i += 6;
					for(int k=0; k<count-4; k++) args[k] = (short) ((eventScript[i++] & 0xFF) | ((eventScript[i++] & 0xFF) << 8));
					int skip = (short) ((eventScript[i++] & 0xFF) | ((eventScript[i++] & 0xFF) << 8)) * 6;
					i += skip;
					switch(type)
					{
					case 0:
						unlockedItems[args[1]] = true;
						if(args[1] == 8) unlockedItems[9] = true;
						if(args[1] == 45) unlockedItems[48] = true;
						if(args[1] == 21) unlockedItems[49] = true;
						break;
					case 1:
						unlockedItems[args[1]] = true;
						break;
					case 2:
						unlockedItems[19] = true;
						break;
					case 3:
						unlockedItems[18] = true;
						break;
					case 6:
						unlockedItems[8] = true;
						break;
					case 4:
						unlockedItems[16] = true;
						unlockedItems[17] = true;
						break;
					case 5:
						unlockedItems[44] = true;
						break;
					case 7:
						unlockedItems[37] = true;
						break;
					case 8:
						unlockedItems[38] = true;
						break;
					case 15:
						unlockedItems[28] = true;
						break;
					case 22:
						unlockedItems[7] = true;
						break;
					case 23:
						unlockedItems[22] = true;
						break;
					case 24:
						unlockedItems[30] = true;
						break;
					case 25:
						unlockedItems[23] = true;
						break;
					case 27:
						unlockedItems[24] = true;
						break;
					case 29:
						if(bossPhase == 9)
						{
							unlockedItems[27] = true;
						}
						break;
					case 36:
						unlockedItems[34] = true;
						break;
					case 37:
						unlockedItems[35] = true;
						break;
					case 38:
						unlockedItems[10] = true;
						break;
					case 39:
						unlockedItems[2] = true;
						break;
					case 43:
						unlockedItems[43] = true;
						break;
					case 44:
						unlockedItems[42] = true;
						break;
					case 46:
						unlockedItems[33] = true;
						break;
					case 50:
						unlockedItems[8] = true;
						hasHint = true;
						break;
					case 51:
						unlockedItems[15] = true;
						break;
					case 70:
						int ij = 0;
						int ik = 0;
						switch(args[4])
						{
						// Falls through, so -1 unlocks both 22 and 27, 2 unlocks only 27, and 1 or
						// 3 unlock only 22.
						case -1: ij = 1;
						case 2: ik = 1; break;
						case 1: 
						case 3: ij = 1; break;
						}
					if(ij != 0) unlockedItems[22] = true;
					if(ik != 0) unlockedItems[27] = true;
					unlockedItems[14] = true;

						break;
					}
				}
				// Sheets for items not unlocked are dropped. 8, 9 and 16 are always cleared so
				// stages 5 and 7 reload them, since stage 11 paints into those three.
				for(i=0; i<51; i++) if(!unlockedItems[i]) spriteSheets[i] = null;
				spriteSheets[9] = spriteSheets[8] = spriteSheets[16] = null;
				System.gc();
				return;
			}
			case 7: {
				loadResourceTable("/d6", false);
				for(int i=0; i<6; i++)
				{
					if(unlockedItems[16 + i] && spriteSheets[16 + i] == null)
					{
						spriteSheets[16 + i] = newState();
						loadSpriteData(spriteSheets[16 + i], readResourceEntry(i), 0);
					}
				}
				unloadResources();
				return;
			}

			case 12: {
				if(levelGroups[bossPhase] != currentMap)
				{
					if(isAllowed(57))
					{
						renderFrame(spriteSheets[57], 0, 0, -1, -1);
						commitSprite(spriteSheets[57]);
					}
					// Recording the group here makes stage 0 skip reloading /d10 on the next load
					// of the same group.
					currentMap = levelGroups[bossPhase];
				}
				System.gc();
				return;
			}
			case 4: {
				loadResourceTable("/d4", false);
				for(int i=0; i<7; i++)
				{
					if(unlockedItems[1 + i] && spriteSheets[1 + i] == null)
					{
						spriteSheets[1 + i] = newState();
						loadSpriteData(spriteSheets[1 + i], readResourceEntry(i), 0);
					}
				}
				unloadResources();
				return;
			}
			case 5: {
				loadResourceTable("/d5", false);
				for(int i=0; i<8; i++)
				{
					if(unlockedItems[8 + i] && spriteSheets[8 + i] == null)
					{
						spriteSheets[8 + i] = newState();
						loadSpriteData(spriteSheets[8 + i], readResourceEntry(i), 0);
					}
				}
				// No unloadResources here, because stage 6 reads entries 8 to 12 from this same
				// table, and it unloads the table when it is done.
				break;
			}
			case 8: {
				loadResourceTable("/d7", false);
				for(int i=0; i<9; i++)
				{
					if(unlockedItems[22 + i] && spriteSheets[22 + i] == null)
					{
						spriteSheets[22 + i] = newState();
						loadSpriteData(spriteSheets[22 + i], readResourceEntry(i), 0);
					}
				}
				unloadResources();
				return;
			}
			case 9: {
				loadResourceTable("/d8", false);
				for(int i=0; i<5; i++)
				{
					if(unlockedItems[31 + i] && spriteSheets[31 + i] == null)
					{
						spriteSheets[31 + i] = newState();
						loadSpriteData(spriteSheets[31 + i], readResourceEntry(i), 0);
					}
				}
				unloadResources();
				return;
			}
			case 10: {
				loadResourceTable("/d9", false);
				for(int i=0; i<15; i++)
				{
					if(unlockedItems[36 + i] && spriteSheets[36 + i] == null)
					{
						spriteSheets[36 + i] = newState();
						loadSpriteData(spriteSheets[36 + i], readResourceEntry(i), 0);
					}
				}
				if(unlockedItems[38])
				{
					byte[][] bytes = new byte[1][];
					for(int i=0;i<1;i++) bytes[i] = readResourceEntry(15 + i);
					if(isAllowed(38)) renderFrame(spriteSheets[38], 0, 0, -1, -1);
					setFrameData(spriteSheets[38], 0, null);
					for(int i=0;i<1;i++) setFrameData(spriteSheets[38], i+1, bytes[i]);
					if(isAllowed(38)) commitSprite(spriteSheets[38]);
				}
				unloadResources();
				return;
			}
			case 11: {
				if(unlockedItems[9] && !isAllowed(9)) setCursorX(spriteSheets[9], levelGroups[bossPhase] == 1 ? 1 : 0);
				for(int i=1; i<51; i++)
				{
					if(spriteSheets[i] != null && (byte[])spriteSheets[i][29] != null && isAllowed(i))
					{
						if(i == 9)
						{
							if(levelGroups[bossPhase] == 1)
							{
								renderFrame(spriteSheets[i], 1, 0, -1, -1);
								renderFrame(spriteSheets[i], 0, 0, -1, 1);
							}
							else
							{
								renderFrame(spriteSheets[i], 0, 0, -1, -1);
							}
						}
						else if(i == 8)
						{
							renderFrame(spriteSheets[i], 0, 0, -1, -1);
							if(hasHint)
							{
								// The temporary buffer is sized from header field 2. It exists
								// only while cells 6 to 14 are stamped, with phase held at 3, and
								// is released afterwards.
								spriteSheets[i][8] = new byte[((int[])spriteSheets[i][0])[2]];
								phase = 3;
								for(int j=6; j<=14; j++)
								{
									int cellCount = countCells(spriteSheets[i], j);
									for(int k=0; k<cellCount; k++)
									{
										stampCell(spriteSheets[i], j, k, 0, 0, 0);
									}
								}
								phase = 0;
								renderFrame(spriteSheets[i], 1, 0, -1, -1);
								spriteSheets[i][8] = null;
								System.gc();
							}
						}
						else if(i == 16)
						{
							spriteSheets[i][8] = new byte[((int[])spriteSheets[i][0])[2]];
							phase = 3;
							if(bossPhase == 0)
							{
								paintCell(spriteSheets[i], 0, 0, 0, 0);
								paintCell(spriteSheets[i], 15, 0, 0, 0);
							}
							else if(bossPhase == 1)
							{
								paintCell(spriteSheets[i], 1, 0, 0, 0);
								paintCell(spriteSheets[i], 15, 0, 0, 0);
							}
							else for(int j=2; j<=12; j++) paintCell(spriteSheets[i], j, 0, 0, 0);
							phase = 0;
							renderFrame(spriteSheets[i], 0, 0, -1, -1);
							spriteSheets[i][8] = null;
							System.gc();
						}
						else if(i == 3) continue;
						else
						{
							for(int j=0; j<((int[])spriteSheets[i][0])[5]; j++)
							{
								renderFrame(spriteSheets[i], j, 0, -1, -1);
							}
						}
						commitSprite(spriteSheets[i]);
					}
				}
				if(unlockedItems[50])
				{
					placeOverlay(spriteSheets[50], 0, 0, -1, -1);
					commitSprite(spriteSheets[50]);
				}
				System.gc();
				return;
			}
			case 14: {
				long elapsed = System.currentTimeMillis() - stageStartTime;
				// When bonusCount is 0, this stage repeats until 6 seconds have passed since stage
				// 0. A zero or negative elapsed time goes straight through.
				if(bonusCount == 0 && elapsed > 0 && elapsed < 6000) 
				{
					animFrame2--;
					return;
				}
				stopSound();
				// Music restarts only when the level group differs from the previous level's
				// group.
				if(previousLevel < 0 || levelGroups[previousLevel] != levelGroups[bossPhase]) playSound(7);
				resetInput(4);
				setMode(4);
				setScreen(0);
				updateObjects();
				// Key 110 advances ticks until actionPoints reaches 16.
				if(lastKey == 110) while(actionPoints < 16) tick();
				else updateActiveSprites();
				if(bossPhase != previousLevel)
				{
					if(bossPhase == 0)
					{
						bossMode = lastKey;
						setScreen(10);
						targetX = 130;
						targetY = 40;
						offsetX2 = 0;
						offsetY2 = 0;
					}
					else if(bossPhase == 19)
					{
						bossMode = lastKey;
						setScreen(10);
						targetX = 133;
						targetY = 40;
						offsetX2 = 0;
						offsetY2 = 0;
					}
					else if(bossPhase == 22)
					{
						bossMode = lastKey;
						setScreen(10);
						targetX = 134;
						targetY = 40;
						offsetX2 = 0;
						offsetY2 = 0;
					}
					else if(bossPhase == 16)
					{
						fadeLevel3 = 255;
						setScreen(9);
					}
					previousLevel = bossPhase;
				}
			}
		}
	}
}
