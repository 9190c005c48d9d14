import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {

	public static int phase;
	public static int nextPhase = -1;
	public static short[] shortBuffer = new short[16384];
	public static int tickCount = 0;
	public static int gameState;
	public static int activeCount;
	public static final byte[] deltaTable = {-1, -4, 4, 3, -3, 7, -13, -10, -10, 13, 10, 10};
	public static Object[][] spriteFrames;
	public static Object[] camera;
	public static Object[] playerActor;
	public static int minValue = 32767;
	public static int attackTimer;
	public static int cursorX;
	public static int cursorY;
	public static int offsetX;
	public static int offsetY;
	public static int limitX;
	public static int limitY;
	public static int stepCount;
	public static final int[] DIR_DELTA_X = {0, 0, -1, 1};
	public static final byte[] LEVEL_OFFSETS = {0, 5, 9, 13, 21, 25, 29, 37, 57};
	public static final byte[] BLOCKED_IDS = {50, 9, 17, 49, 48};
	public static final int MAX_ITEMS;
	public static int dirtyFlags;
	public static Object[][] spriteSheets;
	public static Object[] bgTiles;
	public static Object[] textBuffer;
	public static String statusText;
	public static String propertyKey;
	public static long lastTime;
	public static long baseTime;
	public static Image backBuffer;
	public static Graphics backGraphics;
	public static Image frameImage;
	public static Graphics frameGraphics;
	public static int animTick;
	public static int animFrame2;
	public static int[] frameSprites;
	public static int animPhaseB;
	public static long randomSeed;
	public static Image spriteSheet;
	public static boolean gameReady;
	public static int effectCount;
	public static int extraB;
	public static final int[] gradientColors;
	public static int[] itemCounts;
	public static int activeTab;
	public static final int[] tabIds;
	public static int bossIndex;
	public static int entityCount;
	public static byte[] entryIds;
	public static byte[] dataArr;
	public static byte[] entityType;
	public static short[] entryParamA;
	public static byte[] entityGroups;
	public static short[] entityIds;
	public static byte[] entryParamC;
	public static short[] entryRanks;
	public static int exitCount;
	public static byte[] exitIds;
	public static short[][][] mapLayers;
	public static byte cameraMode;
	public static int bossPhase;
	public static Object[] cameraTemplate;
	public static Object[] cameraObject;
	public static int currentLevel;
	public static byte[][][] mapData;
	public static byte[] frameData;
	public static int mapWidth2;
	public static int mapHeight;
	public static int dataLength;
	public static Object[][] entities;
	public static int entityCount2;
	public static Object[][] itemSprites;
	public static int itemCount2;
	public static Object[][] loadedSprites;
	public static int loadedCount;
	public static short[][] animData;
	public static short[] coordTable;
	public static boolean altLayout;
	public static int bonusCount;
	public static int mapCount;

	private static void loadStage() {

		long duration;
		switch (animFrame2) {
			case 5:
				{
					effectCount++;
					openPack("/d12", false);
					for (int i = 0; i < 3; i++) {
						byte[] data;
						data = readEntry(i * 2 + 1);
						// Odd entries hold the width and height bytes. The following even entry
						// holds that layer's cells. dataLength must be set before decodeLayer
						// reads frameData.
						mapWidth2 = data[0] & 0xff;
						mapHeight = data[1] & 0xff;
						dataLength = mapWidth2 * mapHeight;
						System.gc();
						frameData = readEntry(i * 2);
						decodeLayer(i);
					}
					closePack();
					return;
				}
			case 6:
				{
					effectCount++;
					openPack("/d1", true);
					spriteSheets[51] = createSprite();
					bgTiles = spriteSheets[51];
					loadSprite(bgTiles, readEntry(0), 0);
					spriteSheets[52] = createSprite();
					textBuffer = spriteSheets[52];
					loadSprite(textBuffer, readEntry(1), 0);
					bgTiles[3] = readEntry(2);
					// Both sheets share the same byte array from entry 2.
					textBuffer[3] = (byte[]) bgTiles[3];
					return;
				}
			case 7:
				{
					effectCount++;
					coordTable = new short[181];
					int index = 0;
					byte[] data;
					data = readEntry(3);
					for (int i = 0; i < 181; i++) {
						// Each value is two bytes, low byte first, read as unsigned, so the entry
						// needs at least 362 bytes. Bytes 0x34, 0x12 give 0x1234. Sums above 32767
						// wrap negative when stored in a short.
						coordTable[i] = (short) ((data[index++] & 0xff) + ((data[index++] & 0xff) << 8));
					}
					closePack();
					openPack("/d2", true);
					return;
				}
			case 8:
				effectCount++;
				spriteSheets[54] = createSprite();
				spriteSheets[55] = createSprite();
				loadSprite(spriteSheets[54], readEntry(0), 0);
				loadSprite(spriteSheets[55], readEntry(1), 0);
				if (isAllowed(54)) {
					buildPaletteImages(spriteSheets[54], 0, 0, -1, -1);
					buildPaletteImages(spriteSheets[55], 0, 0, -1, -1);
					releaseData(spriteSheets[54]);
					releaseData(spriteSheets[55]);
				}
				closePack();
				return;
			case 0:
				return;
			case 1:
				{
					try {
						spriteSheet = Image.createImage("/g");
					} catch (Exception e) {
					}
					return;
				}
			case 2:
				{
					try {
						backBuffer = Image.createImage(256, 240);
						backGraphics = backBuffer.getGraphics();
						// The buffer is 256x240, but drawing is clipped to the 208x208 screen.
						backGraphics.setClip(0, 0, 208, 208);
						frameImage = Image.createImage(208, 208);
						frameGraphics = frameImage.getGraphics();
					} catch (Exception e) {
					}
					return;
				}
			case 3:
				{
					backGraphics.setColor(0);
					backGraphics.fillRect(0, 0, 208, 208);
					// Anchor 3 centres the image on 104,104.
					backGraphics.drawImage(spriteSheet, 104, 104, 3);
					spriteSheet = null;
					System.gc();
					randomSeed = System.currentTimeMillis();
					return;
				}
			case 4:
				{
					spriteSheets = new Object[58][];
					// spriteFrames and spriteSheets name the same 58-slot array.
					spriteFrames = spriteSheets;
					spriteSheets[53] = createSprite();
					openPack("/l", false);
					loadSprite(spriteSheets[53], readEntry(0), 0);
					closePack();
					effectCount = 0;
					initState(false);
					return;
				}
			default:
				{
					// leave the splash after three seconds, or at once if the clock went back
					if (((duration = System.currentTimeMillis()) < randomSeed) || (duration - randomSeed > 3000)) {
						effectCount = -1;
						openPack("/s", true);
						loadPackData(0, readEntry(0), readEntry(1));
						closePack();
						setMode(101);
					}
				}
		}
	}

	private static void paintSplash(Graphics graphics) {

		if (animFrame2 <= 2) {
			graphics.setColor(0);
			graphics.fillRect(0, 0, 208, 208);
			if (spriteSheet == null) {
				return;
			}
			graphics.drawImage(spriteSheet, 104, 104, 3);
		} else {
			drawProgressBar(backGraphics, 190, effectCount, 4);
			graphics.drawImage(backBuffer, 0, 0, 20);
		}
	}

	private static void updateStage() {

		effectCount++;
		switch (animFrame2) {
			case 0:
				backGraphics.setColor(0);
				backGraphics.fillRect(0, 0, 208, 208);
				break;
			case 1:
				statusText = ((MIDlet) GloftLOST.getInstance()).getAppProperty(propertyKey);
				
				IntegrityCheck.check();
				if (!IntegrityCheck.valid) {
					for (int i = 0; i < frameSprites.length; i++) {
						if (frameSprites[i] == 39) {
							frameSprites[i] |= 0x20000;
						}
					}
				}
				
				loadSounds();
				break;
			case 2:
				initFrame(textBuffer);
				buildPaletteImages(textBuffer, 0, 0, -1, -1);
				break;
			case 3:
				openPack("/a", true);
				spriteSheets[56] = createSprite();
				loadSprite(spriteSheets[56], readEntry(0), 0);
				closePack();
				break;
			case 4:
				openPack("/d3", true);
				spriteSheets[0] = createSprite();
				loadSprite(spriteSheets[0], readEntry(0), 0);
				break;
			case 5:
				{
					byte[][] resourceData = new byte[21][];
					// All 21 entries are read before any palette is set. Entry n becomes palette
					// n, for n from 1 to 21.
					for (int i = 0; i < 21; i++) {
						resourceData[i] = readEntry(1 + i);
					}
					for (int i = 0; i < 21; i++) {
						setPalette(spriteSheets[0], i + 1, resourceData[i]);
					}
					if (isAllowed(0)) {
						buildPaletteImages(spriteSheets[0], 0, 0, -1, -1);
					}
					// Palette 0 is cleared only after the images are built from the loaded
					// palettes.
					setPalette(spriteSheets[0], 0, (byte[]) null);
					if (isAllowed(0)) {
						releaseData(spriteSheets[0]);
					}
				}
				return;
			case 6:
				{
					byte[][] resourceData2 = null;
					closePack();
					openPack("/d5", false);
					spriteSheets[15] = createSprite();
					loadSprite(spriteSheets[15], readEntry(7), 0);
					resourceData2 = new byte[5][];
					for (int i = 0; i < 5; i++) {
						resourceData2[i] = readEntry(8 + i);
					}
					// Here images are built before palettes 1 to 5 are added, unlike case 5.
					if (isAllowed(15)) {
						buildPaletteImages(spriteSheets[15], 0, 0, -1, -1);
					}
					setPalette(spriteSheets[15], 0, (byte[]) null);
					for (int i = 0; i < 5; i++) {
						setPalette(spriteSheets[15], i + 1, resourceData2[i]);
					}
					if (isAllowed(15)) {
						releaseData(spriteSheets[15]);
					}
					closePack();
					openPack("/d4", true);
					extraB = 1;
					return;
				}
			case 7:
				if (extraB < 7) {
					spriteSheets[extraB] = createSprite();
					loadSprite(spriteSheets[extraB], readEntry(extraB - 1), 0);
					extraB++;
					// Undoes one step of animFrame2 so this case runs again. Sheets 1 to 6 load
					// from entries 0 to 5, one per call.
					animFrame2--;
					return;
				}
				closePack();
				// Case 8 counts extraB again from 1, so it must be reset here.
				extraB = 1;
				return;
			case 8:
				// Sheet 3 is given at least two palettes. Palette 1 is palette 0 passed through
				// the dim helpers with 4. Raising [5] to 2 means this runs only once.
				if (((int[]) spriteSheets[3][0])[5] < 2) {
					((int[]) spriteSheets[3][0])[5] = 2;
					((short[][]) spriteSheets[3][27])[1] = dimColors16(4, ((short[][]) spriteSheets[3][27])[0]);
					((int[][]) spriteSheets[3][26])[1] = dimColors32(4, ((int[][]) spriteSheets[3][26])[0]);
				}
				if (extraB < 8) {
					Object[] assets;
					if (((assets = spriteSheets[extraB]) != null) && isAllowed(extraB)) {
						if (extraB == 5) {
							buildModuleImages(assets, 0, 0, -1, -1);
							buildModuleImages(assets, 1, 1, 1, -1);
							buildModuleImages(assets, 2, 0, 0, -1);
						} else if (extraB == 3) {
							buildPaletteImages(assets, 0, 0, -1, -1);
							buildPaletteImages(assets, 1, 0, 0, -1);
						} else {
							for (int i = 0; i < ((int[]) assets[0])[5]; i++) {
								buildPaletteImages(assets, i, 0, -1, -1);
							}
						}
						releaseData(assets);
					}
					extraB++;
					// Repeats this case once per sheet 1 to 7. A null or blocked sheet keeps its
					// raw data.
					animFrame2--;
					return;
				}
				break;
			case 9:
				loadTiles();
				if (isAllowed(1)) {
					buildPaletteImages(spriteSheets[1], 0, 0, 0, -1);
				}
				cameraObject = buildCamera();
				camera = cameraObject;
				cameraTemplate = createCommand((byte) 3, new int[]{0}, 0, 0, 0, -1);
				playerActor = cameraTemplate;
				drawMenu(backGraphics, 0, true);
				effectCount = -3;
				return;
			case 10:
				effectCount = -3;
				playSound(6);
				return;
			case 11:
				effectCount = -2;
				// Stays on this step until bonusCount is nonzero. effectCount -2 makes paintGame2
				// blink its prompt.
				if (bonusCount == 0) {
					animFrame2--;
					return;
				}
				break;
			case 12:
			case 13:
			case 14:
				effectCount = -3;
				drawMenu(backGraphics, animFrame2 - 10, true);
				return;
			case 15:
				effectCount = -3;
				gameReady = true;
				layoutMenu(frameSprites, 1);
				setMode(2);
				spriteSheets[55] = null;
			default:
				break;
		}
	}

	private static void drawMenu(Graphics gfx, int selectedIndex, boolean highlightCursor) {

		// The top band starts 32 rows above the screen and moves up 16 rows per menu index. The
		// bottom band is mirrored 272 rows below it.
		int heightOffset = -32 - (selectedIndex * 16);
		int transparentHeight = 272 + heightOffset;
		for (int p = 0; p < 7; p++) {
			int color = gradientColors[p];
			int r = (color & 0xff0000) >> 16;
			int g = (color & 0xff00) >> 8;
			int b = color & 0xff;
			// gradientColors needs at least 8 entries, because p+1 reaches 7.
			int nextColor = gradientColors[p + 1];
			int nextR = (nextColor & 0xff0000) >> 16;
			int nextG = (nextColor & 0xff00) >> 8;
			int nextB = nextColor & 0xff;
			int j = p * 20;

			// blend from this color to the next over 20 rows, mirrored at top and bottom
			for (int step = 0; step < 20; step++) {
				// Linear blend. At step 10, each channel is the average of the two colours.
				gfx.setColor((nextR * step + r * (20 - step)) / 20 << 16 | (nextG * step + g * (20 - step)) / 20 << 8 | (nextB * step + b * (20 - step)) / 20);

				gfx.fillRect(0, heightOffset + j, 208, 1);
				gfx.fillRect(0, transparentHeight - j - 1, 208, 1);
				j++;
			}

		}

		if (heightOffset > 0) {
			gfx.setColor(gradientColors[0]);
			gfx.fillRect(0, 0, 208, heightOffset);
		}
		if (transparentHeight < 208) {
			gfx.setColor(gradientColors[0]);
			gfx.fillRect(0, transparentHeight, 208, 208 - transparentHeight);
		}
		if (transparentHeight - heightOffset - 280 > 0) {
			gfx.setColor(gradientColors[7]);
			gfx.fillRect(0, heightOffset + 140, 208, transparentHeight - heightOffset - 280);
		}
		
		setCursorX(textBuffer, 0);
		drawBytes(textBuffer, gfx, getStringBytes(46), 104, 198, 17);
		
		if (!highlightCursor) {
			return;
		}
		
		// Sheet 55 is dropped when the menu finishes, so it may be null here.
		if (spriteSheets[55] != null) {
			drawOverlay(spriteSheets[55], gfx, 0, 104, 44 - (selectedIndex * 24), 0);
		}
		drawOverlay(spriteSheets[54], gfx, 0, 104, 90 - (selectedIndex * 20), 0);
		gfx.setColor(gradientColors[0]);
		gfx.fillRect(0, 90 - (selectedIndex * 20) - 1, 208, 1);
		gfx.fillRect(0, 90 - (selectedIndex * 20) + 72, 208, 1);
	}

	private static void drawProgressBar(Graphics graphics, int y, int progress, int max) {

		// A negative progress value hides the bar. The loaders use -1, -2 and -3 for this.
		if (progress < 0) {
			return;
		}
		graphics.setColor(-16777216);
		graphics.fillRect(23, y - 1, 162, 6);
		graphics.setColor(-12550000);
		graphics.drawRect(22, y - 2, 163, 7);
		int width;
		// For example, progress 2 of max 4 gives 80 of 160 pixels. Progress above max is capped at
		// the full width.
		if ((width = (160 * progress) / max) > 160) {
			width = 160;
		}
		graphics.setColor(-1);
		graphics.fillRect(24, y, width, 4);
	}

	private static void paintGame2(Graphics graphics2) {

		if (animFrame2 < 0) {
			return;
		}
		graphics2.fillRect(0, 0, 208, 208);
		graphics2.drawImage(backBuffer, 0, 0, 20);
		drawProgressBar(graphics2, 190, effectCount, 21);
		// Sprite 41 is shown for 5 of every 10 ticks while effectCount is -2.
		if ((effectCount == -2) && (((animTick % 10) < 5))) {
			setCursorX(bgTiles, 0);
			drawResourceSprite(bgTiles, graphics2, 41, 104, 180, 3);
		}
	}

	private static void paintImage(Graphics graphics) {

		graphics.drawImage(backBuffer, 0, 0, 20);
	}

	private static void updateScreen() {

		if (animFrame2 == 0) {
			backGraphics.setColor(16777215);
			backGraphics.fillRect(0, 0, 208, 208);
			paintBackdrop(backGraphics);
			placeCamera(spriteSheets[53], 0, 104, 104, 0);
			spriteSheets[53] = null;
			System.gc();
		}
		// Steps 0, 40 and 100 each trigger a one-time event. Other steps do nothing.
		if (animFrame2 == 40) {
			backGraphics.setColor(0);
			backGraphics.fillRect(0, 0, 208, 208);
			setCursorX(textBuffer, 0);
			setCurrentFrame(textBuffer, 4);
			byte[] data;
			short[] dataLines = wrapTextLines(textBuffer, (data = getStringBytes(45)), 206);
			drawLines(textBuffer, data, dataLines, 104, 104, 0, -1, 3);
		}
		if (animFrame2 == 100) {
			beginAction(27, 29, 28);
			altLayout = false;
		}
	}

	private static boolean isAllowed(int id) {

		// MAX_ITEMS is how many entries of BLOCKED_IDS apply, so it must not exceed 5. A negative
		// value blocks every id.
		if (MAX_ITEMS < 0) {
			return false;
		}
		for (int i = 0; i < MAX_ITEMS; i++) {
			if (id == BLOCKED_IDS[i]) {
				return false;
			}
		}
		return true;
	}

	private static void resetTabs() {

		activeTab = -1;
		for (int i = 0; i < 6; i++) {
			itemCounts[i] = 0;
		}
	}

	private static void selectTab(int tab, boolean enabled) {

		// Tabs other than 3 and 5 are counted only the first time. Tabs 3 and 5 count every call.
		if ((itemCounts[tab] > 0) && (tab != 5) && (tab != 3)) {
			return;
		}
		itemCounts[tab]++;
		if (enabled) {
			recordDrop(tabIds[tab]);
		}
		switch (tab) {
			case 1:
				activeTab = tab;
				dirtyFlags |= 4;
				if (enabled) {
					loadText(60, 20, 9, true);
				}
				return;
			case 2:
				activeTab = tab;
				dirtyFlags |= 4;
				if (enabled) {
					loadText(62, 20, 10, true);
				}
				return;
			case 3:
				activeTab = tab;
				return;
			case 4:
				loadText(59, 20, 65, false);
				return;
			case 5:
				{
					byte[] message = getStringBytes(57);
					String suffix = new StringBuffer().append(" ").append(itemCounts[tab]).append("/").append(3).toString();
					message = concatBytes(message, suffix);
					setTextBlock(message, 20, 12, true);
					// The third count of tab 5 opens page 0. The message shows the count as n/3.
					if (itemCounts[tab] == 3) {
						enterPage(0);
					}
					return;
				}
			default:
				return;
		}
	}

	private static int findNextTab() {

		// Only tabs 0 to 3 take part. From no tab or tab 0, the search starts at 1 and checks 0
		// last.
		if ((activeTab == -1) || (activeTab == 0)) {
			int i = 0;
			do {
				if (++i >= 4) {
					i = 0;
				}
				if (itemCounts[i] > 0) {
					return i;
				}
			} while (i != 0);
			return -1;
		}
		int j = activeTab;
		do {
			if (++j >= 4) {
				j = 0;
			}
			if (itemCounts[j] > 0) {
				return j;
			}
		} while (j != activeTab);
		return -1;
	}

	private static void subtractTabCount(int i, int j) {

		dirtyFlags |= 4;
		itemCounts[i] -= j;
		// Counts never go below zero. Emptying the active tab moves the selection to the next
		// non-empty tab.
		if (itemCounts[i] <= 0) {
			itemCounts[i] = 0;
			if (i == activeTab) {
				activeTab = findNextTab();
			}
		}
	}

	private static void addOrderEntry(byte id) {

		// Ids are kept unique and capped at 50. Further ids are ignored.
		for (int i = 0; i < exitCount; i++) {
			if (exitIds[i] == id) {
				return;
			}
		}
		if (exitCount >= 50) {
			return;
		}
		exitIds[exitCount++] = id;
	}

	private static void resetEntries() {

		// All entry arrays must hold at least 50 items.
		for (int i = 0; i < 50; i++) {
			entryIds[i] = 0;
			dataArr[i] = 0;
			entityType[i] = 0;
			entryParamA[i] = 0;
			entityGroups[i] = 0;
			entityIds[i] = 0;
			entryParamC[i] = 0;
			entryRanks[i] = 0;
			exitIds[i] = 0;
		}
		bossIndex = -1;
		exitCount = 0;
		entityCount = 0;
	}

	private static void markEntryDirty(int index) {

		// Finishing the boss entry releases its loaded sprites and the cursor target.
		if (bossIndex == index) {
			for (int i = 0; i < loadedCount; i++) {
				loadedSprites[i] = null;
			}
			loadedCount = 0;
			clearCursor();
			bossIndex = -1;
		}
		if (entryIds[index] < 100) {
			currentLevel = entryIds[index] + 1;
		}
		dirtyFlags |= 2;
		// 2 marks a finished entry. addEntry stores 1 for an open one.
		dataArr[index] = 2;
	}

	private static void addEntry(byte id, byte type, short coordIndex, byte entityGroup, short entityId, byte rank, short forLevel) {

		if (entityCount >= 50) {
			return;
		}
		if (id < 100) {
			currentLevel = id;
		}
		// A duplicate id is ignored, but currentLevel has already been updated above.
		for (int i = 0; i < entityCount; i++) {
			if (entryIds[i] == id) {
				return;
			}
		}
		entryIds[entityCount] = id;
		dataArr[entityCount] = 1;
		entityType[entityCount] = type;
		entryParamA[entityCount] = coordIndex;
		entityGroups[entityCount] = entityGroup;
		entityIds[entityCount] = entityId;
		entryParamC[entityCount] = rank;
		entryRanks[entityCount] = forLevel;
		// The newest entry becomes the boss entry and the cursor target. This happens before
		// entityCount grows, so bossIndex is its own slot.
		bossIndex = entityCount;
		setCursorTarget(findEntryMatch(bossIndex), 0, 0);
		entityCount++;
		dirtyFlags |= 2;
	}

	private static Object[] findEntryMatch(int index) {

		if (index == -1) {
			return null;
		}
		switch (entityType[index]) {
			case 4:
				// Only entries in the current bossPhase group resolve. An overlapping entity with
				// type byte 50 that is not in state 5 or 6 is preferred over the matched one.
				if (entityGroups[index] == bossPhase) {
					for (int i = 0; i < entityCount2; i++) {
						if (((short[]) (entities[i][3]))[3] == entityIds[index]) {
							for (int j = 0; j < entityCount2; j++) {
								if (entities[j] == null) {
									continue;
								}
								if (((byte[]) (entities[j][2]))[3] != 50) {
									continue;
								}
								if (((short[]) (entities[j][3]))[0] == 5) {
									continue;
								}
								if (((short[]) (entities[j][3]))[0] == 6) {
									continue;
								}
								if (intersects(getBounds(entities[j]), getBounds(entities[i]))) {
									return entities[j];
								}
							}
							return entities[i];
						}
					}
				}
				break;
			case 3:
			case 5:
				if (entityGroups[index] == bossPhase) {
					for (int i = 0; i < entityCount2; i++) {
						if (((short[]) (entities[i][3]))[3] == entityIds[index]) {
							return entities[i];
						}
					}
					for (int i = 0; i < itemCount2; i++) {
						if (((short[]) (itemSprites[i][3]))[3] == entityIds[index]) {
							return itemSprites[i];
						}
					}
				}
				break;
		}
		return null;
	}

	private static void loadTiles() {

		openPack("/d11", true);
		short[] data = new short[1024];
		// Entries 0 to mapCount-2 are read. Each record is one skipped byte followed by a 16-bit
		// type.
		for (int i = 0; i < mapCount - 1; i++) {
			byte[] mapData;
			mapData = readEntry(i);

			int pos = 0;
			short layer = -1;
			int layerTile = 0;
			pos++;
			short packetType = readShort(mapData, pos);
			pos += 2;
			if (packetType != 0) {
				continue;
			}
			short time = readShort(mapData, pos);
			pos += 2;
			// Each header record gives a slot with 25 layers. The slot is chosen by the value
			// read, not by the entry index.
			mapLayers[time] = new short[25][];

			// record 1 starts a new layer, records 2 and 3 add a tile with flag bits
			while (pos < mapData.length) {
				pos++;
				packetType = readShort(mapData, pos);
				pos += 2;
				if (packetType == 1) {
					short tempLayer = readShort(mapData, pos);
					pos += 2;
					// The buffered tiles are copied into the previous layer when a new layer
					// starts. Tiles seen before the first layer record stay in the buffer and go
					// into the first layer.
					if (layer != -1) {
						mapLayers[time][layer] = new short[layerTile];
						System.arraycopy(data, 0, mapLayers[time][layer], 0, layerTile);
						layerTile = 0;
					}
					layer = tempLayer;
					continue;
				}
				if (packetType == 2) {
					short tempTile = readShort(mapData, pos);
					pos += 2;
					short tileId = readShort(mapData, pos);
					if ((tempTile & 1) != 0) {
						tileId |= 0x1000;
					}
					if ((tempTile & 2) != 0) {
						tileId |= 0x2000;
					}
					pos += 2;
					// A layer holds at most 1024 tiles, the size of the shared buffer.
					data[layerTile++] = tileId;
					continue;
				}
				if (packetType == 3) {
					short tempTile = readShort(mapData, pos);
					pos += 2;
					short tileId = readShort(mapData, pos);
					tileId |= 0x4000;
					if ((tempTile & 1) != 0) {
						tileId |= 0x1000;
					}
					pos += 2;
					data[layerTile++] = tileId;
				}
			}
			// The last layer has no following layer record, so it is copied here.
			if (layer != -1) {
				mapLayers[time][layer] = new short[layerTile];
				System.arraycopy(data, 0, mapLayers[time][layer], 0, layerTile);
			}
		}

	}

	private static boolean hasTiles(Object[] entity) {

		if (((int[]) entity[0])[0] < 0) {
			return false;
		}
		// The x value must lie between 0 and mapWidth2 * 4096.
		if (((int[]) entity[0])[0] > (mapWidth2 * 4096)) {
			return false;
		}
		if (mapLayers[currentLevel] == null) {
			return false;
		}
		int i;
		if ((i = ((int[]) entity[5])[2]) < 0) {
			return false;
		}
		if (mapLayers[currentLevel][i] == null) {
			return false;
		}
		// True when the entity's layer has any tile other than -1.
		for (int j = 0; j < mapLayers[currentLevel][i].length; j++) {
			if (mapLayers[currentLevel][i][j] != -1) {
				return true;
			}
		}
		return false;
	}

}
