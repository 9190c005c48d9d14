import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * All game state lives in static fields, so every GameCanvas object reads and writes the same set;
 * instance holds the canvas itself.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public static Graphics graphics;
    public static DirectGraphics directGraphics;
    /**
     * A permutation of 0-7, so each index maps to a different value and no value is repeated.
     */
    public static final int[] transformMap = new int[] {0, 2, 1, 3, 5, 7, 4, 6};
    public static int barPadding;
    public static int bufferHash;
    public static short[] codeData = new short[100];
    public static int hoverIndex = -1;
    public static int pressedIndex = -1;
    public static short[] screenBuffer = new short[16384];
    public static int pageIndex = 0;
    public static int boundsLeft;
    public static int boundsTop;
    public static int viewWidth;
    public static int viewHeight;
    public static int mapWidth2;
    /**
     * deltaX and deltaY are parallel 12-entry tables; an entry added to one needs its partner in
     * the other.
     */
    public static final byte[] deltaX = new byte[] {-1, -4, 4, 3, -3, 7, -13, -10, -10, 13, 10, 10};
    public static final byte[] deltaY = new byte[] {-33, -29, -29, -15, -15, -15, -24, -27, -19, -24, -27, -19};
    public static Object[][] rectData2;
    public static Object[] currentShape;
    public static Object[] shapeList;
    public static Object[] pointResult;
    public static Object[] lineList;
    /**
     * Starts at 32767, the largest short value.
     */
    public static int minDistance = 32767;
    public static int nearestIndex;
    public static int[] columnX = new int[32];
    public static int[] columnY = new int[32];
    public static int[] columnZ = new int[32];
    public static int[] columnColor = new int[32];
    public static int[] columnDepth = new int[32];
    public static int prevState;
    public static int stateTimer;
    public static int facingDirection;
    public static boolean showMarker;
    public static int liftHeight;
    public static int menuCount;
    public static int menuTop;
    public static int listSize;
    public static int menuScroll;
    public static int menuResult;
    public static boolean menuActive;
    public static int cameraX;
    public static int cameraY;
    public static int cameraZ;
    public static int targetZ;
    public static int playerX;
    public static int playerY;
    public static int playerZ;
    public static int playerAngle;
    public static int playerSpeed;
    public static int playerHealth;
    public static int playerArmor;
    public static int playerAmmo;
    public static int playerScore;
    public static int playerLives;
    public static int levelIndex;
    public static boolean heavyHit;
  public static int worldType;
    public static int levelTime;
    public static int frameCount;
    public static boolean beamVisible = false;
    public static boolean levelComplete;
    public static boolean redrawAll;
    public static int keyStates;
    public static int keyPressed;
    public static int keyReleased;
    /**
     * dirX and dirY are parallel; index 0 gives (0,-1), 1 gives (0,1), 2 gives (-1,0) and 3 gives
     * (1,0).
     */
    public static final int[] dirX = new int[] {0, 0, -1, 1};
    public static final int[] dirY = new int[] {-1, 1, 0, 0};
    public static short savedSpriteX;
    public static short savedAction;
    public static final int[] dirKeyMasks = new int[] {1028, 2304, 4112, 8256};
    public static int direction;
    public static int turnTimer;
    public static Object[] selectedActor;
    public static Object[] hoveredActor;
    /**
     * spiralOffsetX, spiralOffsetY, spiralLinkA and spiralLinkB are parallel tables of 57 entries
     * each and must stay the same length.
     */
    public static final byte[] neighborOffsetX = new byte[] {0, 0, 1, 0, -1, -1, 1, 1, -1, 0, 2, 0, -2, -1, 1, 2, 2, 1, -1, -2, -2, 0, 3, 0, -3, -2, 2, 2, -2, -1, 1, 3, 3, 1, -1, -3, -3, -2, 2, 3, 3, 2, -2, -3, -3, -1, 0, 1, 4, 4, 4, 1, 0, -1, -4, -4, -4};
    public static final byte[] neighborOffsetY = new byte[] {0, -1, 0, 1, 0, -1, -1, 1, 1, -2, 0, 2, 0, -2, -2, -1, 1, 2, 2, 1, -1, -3, 0, 3, 0, -2, -2, 2, 2, -3, -3, -1, 1, 3, 3, 1, -1, -3, -3, -2, 2, 3, 3, 2, -2, -4, -4, -4, -1, 0, 1, 4, 4, 4, 1, 0, -1};
    /**
     * From entry 5 on, both link values are always below the entry's own index. Entries 0-4 link
     * to 0.
     */
    public static final byte[] slotX = new byte[] {0, 0, 0, 0, 0, 1, 1, 3, 3, 1, 2, 3, 4, 1, 1, 2, 2, 3, 3, 4, 4, 9, 10, 11, 12, 20, 14, 16, 18, 13, 14, 15, 16, 17, 18, 19, 20, 25, 26, 26, 27, 27, 28, 28, 25, 29, 21, 30, 31, 22, 32, 33, 23, 34, 35, 24, 36};
    public static final byte[] slotY = new byte[] {0, 0, 0, 0, 0, 4, 2, 2, 4, 1, 2, 3, 4, 5, 6, 6, 7, 7, 8, 8, 5, 9, 10, 11, 12, 13, 15, 17, 19, 9, 9, 10, 10, 11, 11, 12, 12, 13, 14, 15, 16, 17, 18, 19, 20, 29, 21, 30, 31, 22, 32, 33, 23, 34, 35, 24, 36};
    /**
     * Consecutive values bound groups of spiral entries: group 0 is entries 0-4, group 1 is 5-8,
     * and so on. The last value, 57, equals the spiral table length, so the final group ends
     * exactly at the table end.
     */
    public static final byte[] spiralRingStart = new byte[] {0, 5, 9, 13, 21, 25, 29, 37, 57};
    /**
     * Created once when the class is initialised, as a mutable 80x80 image that can be drawn into.
     */
    public static Image tileImage = Image.createImage(80, 80);
    public static int tileImageX;
    public static int tileImageY;
    public static boolean tileImageValid;
    public static boolean tileImageDirty;
    public static int mapWidth;
    public static int mapHeight;
    public static int mapSize;
    public static final byte[] keySequence = new byte[] {50, 9, 17, 49, 48};
    /**
     * Assigned in the static block, which runs after the field initialisers above it because
     * static initialisation follows source order. keySequence is therefore already set when its
     * length is read.
     */
    public static final int KEY_SEQUENCE_LENGTH;
    public static int keySequencePos;
    public static int keySequenceTimer;
    public static Object[][] actors;
    public static Object[] player;
    public static int[] areaLeft = new int[32];
    public static int[] areaTop = new int[32];
    public static int[] areaRight = new int[32];
    public static int[] areaBottom = new int[32];
    public static int playerState;
  /**
   * Parallel arrays filled by opcode 60 records and indexed below areaCount.
   */
  public static int areaCount;
  public static int[] areaIds = new int[32];
  public static int[] areaMinX = new int[32];
  public static int[] areaMinY = new int[32];
  public static int[] areaMaxX = new int[32];
  public static int[] areaMaxY = new int[32];
  public static int playerAction;
  public static int playerDirection;
    public static Object[] playerTarget;
    public static boolean actorsLoaded;
    public static String version;
    public static String versionProperty;
    public static String lostText;
    public static boolean running;
  public static boolean animationsPaused;
    public static boolean screenChanged;
    public static long lastFrameTime;
    public static boolean hideNotified;
    public static long pauseTime;
    public static boolean shown;
    public static boolean repaintPending;
    public static Graphics backGraphics;
    public static Image overlayImage;
    public static int targetObjectIndex;
    public static Graphics overlayGraphics;
    public static Graphics screenGraphics;
    public static int screenWidth;
    public static int screenHeight;
    public static int statusBarHeight;
    public static int[] mainMenuItems;
    public static int[] optionsMenuItems;
    public static int[] pauseMenuItems;
    public static int[] gameMenuItems;
    public static int[] currentMenuItems;
    public static int menuItemCount;
    public static byte[] extraLinesBefore;
    public static byte textLength;
    public static int textX;
    public static int textY;
    public static int textWidth;
    public static int textHeight;
    public static int textScroll;
    public static int[] layerIds;
    public static int[][] stackSaves;
    public static int[] layerSizes;
    public static int activeLayer;
    public static boolean layerChanged;
    public static int popupId;
    public static boolean popupVisible;
    public static int popupX;
    public static int popupY;
    public static int popupWidth;
    public static int popupHeight;
    public static int popupTimer;
    public static long popupStartTime;
    public static Image popupImage;
    public static boolean fadeActive;
    public static int fadeStep;
    public static final int[] fadeColors;
    public static int[] hudValues;
    public static int selectedWeapon;
    public static final int[] weaponSlots;
    public static final int[] weaponIcons;
    public static int currentWeapon;
    public static int weaponTimer;
    public static byte[] entryIds;
    public static byte[] entryStates;
    public static byte[] entityType;
    public static short[] effectX;
    public static byte[] effectLayer;
    public static short[] effectY;
    public static byte[] effectFlags;
    public static short[] effectZ;
    public static int exitCount;
    public static byte[] effectOwner;
    public static short[][][] effectPaths;
    public static int effectOriginX;
    public static int effectOriginY;
    public static int effectOriginZ;
    public static int effectRadius;
    public static byte[][] pageLines;
    public static int mapOriginX;
    public static int mapOriginY;
    public static int visibleMinX;
    public static int visibleMinY;
    public static int visibleMaxX;
    public static int visibleMaxY;
    public static int mapScrollX;
    public static int mapScrollY;
    public static byte[] mapHeights;
    public static int waypointCount;
    public static short[] waypoints;
    public static byte[] waypointFlags;
    public static int pathLength;
    public static short[] pathNodes;
    public static byte[] pathCosts;
    public static boolean[] visited;
    public static int[] openList;
    public static byte[] tileTypes;
    public static byte[] tileFlags;
    public static int[] spritePalette;
    public static int[] spriteOffsets;
    public static int[] spriteWidths;
    public static int[] spriteHeights;
    public static int[] objectDy;
    public static Object[][] spriteSets;
    public static Object[][] animationSets;
    public static int spriteCount;
    public static int animationCount;
    public static boolean spritesLoaded;
    public static Object[] currentAnimation;
    public static int animationFrame;
    public static int animationTimer;
    public static short[] drawQueue;
    public static Object[] drawItem;
    public static int drawQueueSize;
    public static boolean drawQueueSorted;
    public static int clipWidth;
    public static int clipHeight;
    public static short[] lightX;
    public static short[] lightY;
    public static short lightCount;
    public static int ambientLight;
    public static int lightRadius;
    public static int lightPulse;
    public static int lightTimer;
    public static byte[] lightLevels;
    public static int[] doorTiles;
    public static int doorX;
    public static int doorY;
    public static boolean doorOpening;
    public static boolean doorOpen;
    public static int doorTimer;
    public static byte keyCount;
    public static byte keyColor;
    public static byte[] bonusValues;
    public static byte[] inventory;
    public static byte[] inventoryCounts;
    public static int inventorySize;
    public static int inventoryCursor;
    public static int inventoryScroll;
    public static final int[] pageTitleIds;
    public static boolean inventoryOpen;
    public static int heldItem;
    public static Object[] pickedActor;
    public static byte pickupType;
    public static int pickupX;
    public static int pickupY;
    public static boolean pickupPending;
    public static int dragStartX;
    public static int dragStartY;
    public static int dragX;
    public static int dragY;
    public static Object[] dragActor;
    public static int dragTileX;
    public static int dragTileY;
    public static boolean dragging;
    public static int dragTimer;
    public static int dropTarget;
    public static int dropCount;
    public static int dropStep;
    public static int lastDropX;
    public static int lastDropY;
    public static Object[] attacker;
    public static Object[] defender;
    public static int attackDamage;
    public static int attackRoll;
    public static int defenseRoll;
    public static int combatTimer;
    public static int combatResult;
    public static int combatPhase;
    public static byte[] combatLog;
    public static int projectileX;
    public static int projectileY;
    public static int projectileZ;
    public static int projectileDX;
    public static int projectileDY;
    public static int projectileDZ;
    public static int projectileTimer;
    public static int projectileType;
    public static int impactX;
    public static int impactY;
    public static final int[] keyOrderForward;
    public static int impactTimer;
    public static int shakeAmount;
    public static final int[] keyOrderBackward;
    public static int shakeX;
    public static int shakeY;
    public static int[] pickupIds;
    public static int[] pickupCounts;
    public static int particleCount;
    public static int particleImage;
    public static byte[] particleLife;
    public static int windX;
    public static int windY;
    public static int windTimer;
    public static byte[] weatherData;
    public static int weatherType;
    public static byte[] soundQueue;
    public static int soundQueueSize;
    public static int soundTimer;
    public static int musicTrack;
    public static int musicVolume;
    public static int soundVolume;
    public static int vibrationTime;
    public static int vibrationStrength;
    public static boolean vibrationEnabled;
    public static byte difficulty;
    public static byte language;
    public static byte controlScheme;
    public static int saveSlot;
    public static int statusX;
    public static int statusY;
    public static int statusWidth;
    public static int statusHeight;
    public static int messageX;
    public static int messageY;
    public static int messageWidth;
    public static boolean messageVisible;
    public static Object[] messageLines;
    public static byte[][][] fontGlyphs;
    public static final int[] cornerTiles;
    public static final int[] rankTable;
    public static final int[] specialTiles;
    public static int cachedTile;
    public static byte[] levelTerrain;
    public static byte[] levelObjects;
    public static byte[] levelTriggers;
    public static int triggerX;
    public static int triggerY;
    public static int triggerId;
    public static boolean triggerActive;
    public static int scriptPos;
    public static int scriptTimer;
    public static int scriptLength;
    public static boolean scriptRunning;
    public static boolean scriptWaiting;
    public static boolean cutsceneActive;
    public static boolean skipRequested;
    public static int cutsceneFrame;
    public static byte[] scriptData;
    public static byte[] scriptVars;
    public static long scriptStartTime;
    public static int objectiveCount;
    public static boolean[] gameFlags;
    public static boolean flagsChanged;
    public static int unlockedLevels;
    public static boolean saveRequested;
    public static int[] objectIds;
    public static Object[][] objects;
    public static Object[][] enemies;
    public static int enemyCount;
    public static int enemyAlive;
    public static Object[][] items;
    public static Object[][] tiles;
    public static Object[][] heroes;
    public static int eventItemId;
    public static Object[][] props;
    public static int propCount;
    public static boolean hintEnabled;
    public static Object[] targetEntity;
    public static Object[][] decals;
    public static int decalCount;
    public static Object[][] pickups;
    public static int pickupCount;
    public static Object[][] doors;
    public static byte[] doorStates;
    public static int doorCount;
    public static boolean doorsChanged;
    public static Object[] focusObject;
    public static short focusX;
    public static short focusY;
    public static boolean focusLocked;
    public static int[] objectOrder;
    public static int sortedCount;
    public static int visibleCount;
    public static byte[] cellType;
    public static byte[] cellHeight;
    public static byte[] cellShade;
    public static short[] cellX;
    public static short[] cellY;
    public static boolean[] cellVisible;
    public static Object[][] groups;
    public static short[] routeX;
    public static short[] routeY;
    public static int[] routeLengths;
    public static short[][] routes;
    public static short[] thirdRoute;
    public static short[] secondRoute;
    public static int routeIndex;
    public static int routeStep;
    public static int routeTimer;
    public static int routeTarget;
    public static int routeCount;
    public static boolean showGrid;
    public static boolean showHud;
    public static byte[] miniMap;
    public static byte[] miniMapColors;
    public static byte[] miniMapMarks;
    public static byte[] miniMapFog;
    public static byte miniMapMode;
    public static int[] scoreTable;
    public static int[] timeTable;
    public static int[] killTable;
    public static int[] bonusTable;
    public static int[] rankThresholds;
    public static int totalScore;
    public static int totalTime;
    public static int totalKills;
    public static int totalBonus;
    public static int[] highScores;
    public static int[] highTimes;
    public static int[] highKills;
    public static int[] highRanks;
    public static byte newRecord;
    public static byte recordSlot;
    public static int[] statistics;
    public static int statCount;
    public static short[][] colorRamps;
    public static boolean colorsLoaded;
    public static int resourceId;
    public static int resourceSize;
    public static int resourceOffset;
    public static boolean resourcesLoaded;
    public static boolean loadFailed;
    public static int loadProgress;
    public static Random random;
    public static short[] randomTable;
    public static boolean soundOn;
    public static boolean musicOn;
    public static int currentSound;
    public static int soundLoop;
    public static Player[] soundPlayers;
    public static int playingSound;
    public static String[] soundTypes;
    public static int soundCount;
    public static int soundPriority;
    public static int soundDelay;
    public static int soundRepeat;
    public static int soundVolumeLevel;
    public static int pendingSound;
    public static int queuedSound;
    public static boolean soundBusy;
    public static int loadingStep;
    public static int loadingTotal;
    public static int[] loadingQueue;
    public static int saveVersion;
    public static int saveSize;
    public static byte[][] saveBuffers;
    public static short[][] saveTables;
    public static String playerName;
    public static int[] achievementIds;
    public static int achievementCount;
    public static byte[][] textStrings;

    static {
        byte[] levelOrder = new byte[] {11, 12, 14, 16, 5, 0, 1};
        byte[] levelPairs = new byte[] {6, 1, 7, 1, 8, 1, 10, 1, 9, 1, 11, 2, 13, 2, 14, 2, 12, 3, 15, 1, 16, 3, 17, 3, 5, 2, 0, 1, 2, 3, 3, 4, 4, 2, 1, 3};
        // Relies on keySequence being initialised first. Moving this block above that field would
        // read null and throw during class initialisation.
        KEY_SEQUENCE_LENGTH = keySequence.length;
        MAX_ITEMS = KEY_SEQUENCE_LENGTH;
        levelCount = KEY_SEQUENCE_LENGTH;
        canvasWidth = KEY_SEQUENCE_LENGTH;
        backBufferWidth = KEY_SEQUENCE_LENGTH;
        FRAME_DELAY = KEY_SEQUENCE_LENGTH;
        TILE_SIZE = KEY_SEQUENCE_LENGTH;
        maxEntries = KEY_SEQUENCE_LENGTH;
        screenLayout = KEY_SEQUENCE_LENGTH;
        version = "x.x.x";
        // MIDlet-Version is the standard MIDP application attribute name, usable as a key for
        // getAppProperty.
        versionProperty = "MIDlet-Version";
        propertyKey = versionProperty;
        lostText = "Lost";
        recordStoreName = lostText;
        running = false;
        pendingScreen = -1;
        menuDelay = -1;
        screenChanged = false;
        lastFrameTime = -1L;
        hideNotified = false;
        shown = false;
        mainMenuItems = new int[] {38, 1, 131074, 69, 39, 3, 9, 4, 5, 38, 35};
        mainMenu = mainMenuItems;
        gameScreen = mainMenuItems;
        optionsMenuItems = new int[] {38, 70, 71, 72, 73, 74, 75, 76, 77, 78, 34, 35};
        levelSelectMenu = optionsMenuItems;
        pauseMenuItems = new int[] {3, 6, 8, 34, 35};
        settingsMenu = pauseMenuItems;
        gameMenuItems = new int[] {38, 20, 30, 6, 9, 0, 5, 34, 35};
        menuOptions = gameMenuItems;
        extraLinesBefore = new byte[40];
        layerIds = new int[8];
        stackModes = layerIds;
        // layerIds, layerData and layerSizes share a capacity of 8. The layerData rows start null
        // until a layer array is stored.
        stackSaves = new int[8][];
        layerSizes = new int[8];
        stackRows = layerSizes;
        activeLayer = -1;
        menuStackTop = activeLayer;
        fadeActive = false;
        loadProgress = -1;
        // Packed 0xRRGGBB values that rise step by step and end on 0xFFFFFF twice.
        fadeColors = new int[] {12874550, 14059314, 14917950, 15184732, 15385736, 15850940, 16777215, 16777215};
        gradientColors = fadeColors;
        hudValues = new int[6];
        itemCounts = hudValues;
        levelParams = hudValues;
        selectedWeapon = -1;
        activeTab = selectedWeapon;
        weaponSlots = new int[] {-1, 2, 4, 3};
        itemIcons = weaponSlots;
        int[] weaponSlotIds = new int[] {-1, 9, 10, 11};
        weaponIcons = new int[] {-1, 48, 49, 50, 38, 58};
        tabIds = weaponIcons;
        currentWeapon = -1;
        bossIndex = currentWeapon;
        // The ten effect arrays are parallel with a capacity of 50, so an index is valid in all of
        // them or in none. effectPaths rows start null.
        entryIds = new byte[50];
        entryStates = new byte[50];
        entityType = new byte[50];
        effectX = new short[50];
        entryParamA = effectX;
        effectLayer = new byte[50];
        entityGroups = effectLayer;
        effectY = new short[50];
        entityIds = effectY;
        effectFlags = new byte[50];
        entryParamC = effectFlags;
        effectZ = new short[50];
        entryRanks = effectZ;
        effectOwner = new byte[50];
        exitIds = effectOwner;
        effectPaths = new short[50][][];
        dialogLinks = effectPaths;
        drawQueue = new short[128];
        visitedPageKeys = drawQueue;
        lightX = new short[20];
        linkStack = lightX;
        lightY = new short[20];
        linkTargets = lightY;
        doorTiles = new int[] {98, 99, 100};
        roundTable = doorTiles;
        doorOpening = false;
        bonusValues = new byte[] {4, 8, 15, 16, 23, 42};
        expectedCode = bonusValues;
        pageTitleIds = new int[] {417, 417, 425, 429, 433, 435};
        int[] spreadX = new int[] {0, -6656, 6656, 0, -6656, 6656, -17664, -13312, -13312, 17664, 13312, 13312};
        int[] spreadY = new int[] {-13824, -10496, -10496, 13824, 10496, 10496, 0, -5120, 5120, 0, -5120, 5120};
        pickupPending = false;
        dragActor = null;
        dragTileX = -1;
        dragTileY = -1;
        dragging = false;
        layerByBlock = dragging;
        dropTarget = -1;
        dropStep = 1;
        lastDropX = -1;
        lastDropY = -1;
        levelIndex = lastDropY;
        // keyOrderBackward is keyOrderForward in reverse, and both start and end with the same
        // mask.
        keyOrderForward = new int[] {262144, 128, 512, 8, 2, 262144};
        keyMasks = keyOrderForward;
        keyOrderBackward = new int[] {262144, 2, 8, 512, 128, 262144};
        cheatKeys = keyOrderBackward;
        pickupIds = new int[20];
        pickupCounts = new int[20];
        particleImage = -1;
        weatherType = -1;
        vibrationEnabled = false;
        statusX = 0;
        statusY = 12;
        viewOriginY = statusY;
        statusWidth = 208;
        viewWidth = statusWidth;
        statusHeight = 164;
        viewHeight = statusHeight;
        fontGlyphs = new byte[3][14][];
        mapData = fontGlyphs;
        cornerTiles = new int[] {7, 1, 6, 0, 8, 2, 7, 1, 7, 4, 6, 3, 8, 5, 7, 4};
        levelFlags = cornerTiles;
        // There are 25 entries that never decrease, ranging from 0 up to 3.
        rankTable = new int[] {0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 2, 2, 2, 3, 3, 3};
        levelGroups = rankTable;
        specialTiles = new int[] {0, 8, 4, 5, 6, 19, 22, 18, 16};
        progressLevels = specialTiles;
        selectableLevels = specialTiles;
        cachedTile = -1;
        currentMap = cachedTile;
        triggerActive = false;
        scriptRunning = false;
        scriptWaiting = false;
        gameFlags = new boolean[51];
        neededSheets = gameFlags;
        // objectIds, objects and objectOrder share a capacity of 450. objects rows stay null until
        // filled.
        objectIds = new int[450];
        sortKeys = objectIds;
        objects = new Object[450][];
        entities = objects;
        enemies = new Object[64][];
        itemSprites = enemies;
        items = new Object[112][];
        deferredObjects = items;
        tiles = new Object[514][];
        allObjects = tiles;
        heroes = new Object[16][];
        actors = heroes;
        props = new Object[128][];
        group3Objects = props;
        blocks = props;
        decals = new Object[96][];
        group4Objects = decals;
        pickups = new Object[64][];
        personAndEnemyActors = pickups;
        // doors and doorStates are parallel with a capacity of 32.
        doors = new Object[32][];
        loadedSprites = doors;
        doorStates = new byte[32];
        pickupKind = doorStates;
        objectOrder = new int[450];
        drawOrder = objectOrder;
        // The six cell arrays are parallel with a capacity of 368.
        cellType = new byte[368];
        entryKind = cellType;
        itemKinds = cellType;
        decorSet = cellType;
        cellHeight = new byte[368];
        entryIndex = cellHeight;
        itemTypes = cellHeight;
        decorFrame = cellHeight;
        cellShade = new byte[368];
        entryLayer = cellShade;
        cellX = new short[368];
        entryX = cellX;
        itemX = cellX;
        decorX = cellX;
        cellY = new short[368];
        entryY = cellY;
        itemY = cellY;
        decorY = cellY;
        cellVisible = new boolean[368];
        entryListed = cellVisible;
        decorVisible = cellVisible;
        groups = new Object[50][];
        extraObjects = groups;
        routeLengths = new int[3];
        listedEntryCounts = routeLengths;
        layerCounts = routeLengths;
        visibleItemCounts = routeLengths;
        routes = new short[3][100];
        animData = routes;
        visibleItems = routes;
        // These are aliases of rows in routes, not copies, so writes through either name are seen
        // by both. Storing a new array into routes[1] or routes[2] would leave the alias pointing
        // at the old row. They must be assigned after routes is created.
        thirdRoute = routes[2];
        visibleDecor = thirdRoute;
        secondRoute = routes[1];
        extraIndices = secondRoute;
        routeCount = 3;
        headerBase = routeCount;
        showGrid = false;
        showHud = true;
        recordStoreDirty = showHud;
        miniMapMode = -1;
        checkpointLevel = miniMapMode;
        colorRamps = new short[4][];
        colorsLoaded = false;
        resourcesLoaded = false;
        loadFailed = false;
        // Constructed without an explicit seed, so the sequence differs from run to run.
        random = new Random();
        soundOn = true;
        soundEnabled = soundOn;
        musicOn = false;
        currentSound = -2;
        playingSound = -1;
        activePlayer = playingSound;
        // MIME content types in the form the Mobile Media API's Manager expects.
        soundTypes = new String[] {"audio/x-tone-seq", "audio/x-wav", "audio/midi"};
        helpLines = soundTypes;
        pendingSound = -1;
        repeatTimer = pendingSound;
        soundBusy = false;
        loadingQueue = new int[32];
        keyQueue = loadingQueue;
        saveBuffers = new byte[2][];
        byteTable = saveBuffers;
        saveTables = new short[2][];
        resourceOffsets = saveTables;
    }

    // Builds a record from a packed descriptor: bits 0-12 hold the first int value, bits 13-24 the
    // slot count, then the lengths of the int (25-34), boolean (35-44), byte (45-53) and short (54-62) arrays.
    private static Object[] allocateArrays(long packed) {
        // The descriptor is 5 | 2L<<13 | 3L<<25 | 4L<<45, giving a 2-slot record: slot 0 is int[3]
        // holding {5, 0, 0} and slot 1 is byte[4]. The boolean length is 0, so it takes no slot.
        // Shift amounts above 31 need long operands; with an int, 4<<45 shifts by only 13.
        int size;
        int i = 0;
        // Masked to 13 bits, so it always lies in 0..8191.
        int firstValue = (int) (packed >> 0 & 0x1fffL);
        // The slot count is 12 bits, up to 4095. A count of zero returns null rather than an empty
        // array, so callers must handle null.
        if ((size = (int) (packed >> 13 & 0xfffL)) <= 0)
        	return null;
        // Precondition: the slot count must be at least the number of array lengths that are
        // non-zero. For example, a count of 2 with int, boolean and byte lengths all set throws
        // ArrayIndexOutOfBoundsException when the byte array is stored.
        Object[] object = new Object[size];
        // When present, the int array always takes slot 0. The other arrays fill the next free
        // slots in a fixed order, so slot positions move when an earlier length is zero.
        if ((size = (int) (packed >> 25 & 0x3ffL)) > 0)
        {
            object[0] = new int[size];
            // A stored first value of 0 leaves the element at its default, which is also 0.
            if (firstValue >= 0)
            	((int[]) object[0])[0] = firstValue;
            // i counts filled slots, so an absent array leaves no gap before the next one.
            ++i;
        }
        // The boolean length is 10 bits, up to 1023.
        if ((size = (int) (packed >> 35 & 0x3ffL)) > 0)
        	object[i++] = new boolean[size];
        // The byte length is 9 bits, up to 511.
        if ((size = (int) (packed >> 45 & 0x1ffL)) > 0)
        	object[i++] = new byte[size];
        // The short length is 9 bits, up to 511. Bit 63 is never read, so the sign of packed does
        // not affect any field. This is the last array, so i is not advanced.
        if ((size = (int) (packed >> 54 & 0x1ffL)) > 0)
        	object[i] = new short[size];
        // Slots beyond those filled here stay null.
        return object;
    }


/**
 * Every member is static, so only one set of draw target, bounds and state values exists, shared
 * by all callers.
 */
    public static int selectedIndex = -1;
    public static int spriteDrawMode = 0;
    public static int boundsRight;
    public static int boundsBottom;
    
    /**
     * Parses one little-endian resource blob into the slot array data_, with data_[0] as its int
     * header. Every count is an unsigned 16-bit value, so a zero count leaves that group's arrays
     * unset.
     */
    private static void loadSprite(final Object[] data_, final byte[] source, int offset)
    {
        // Only kind 1 carries the two extra per-frame arrays in data_[4] and data_[5]. Any other
        // kind goes straight to the width and height arrays.
        final byte kind = source[offset++];
        ((int[])data_[0])[2] = (source[offset++] & 0xFF) + ((source[offset++] & 0xFF) << 8);
        if(((int[])data_[0])[2] > 0)
        {
            if(kind == 1)
            {
                data_[0x4] = new byte[((int[])data_[0])[2]];
                data_[0x5] = new byte[((int[])data_[0])[2]];
                System.arraycopy(source, offset, (byte[])data_[0x4], 0, ((int[])data_[0])[2]);
                offset += ((int[])data_[0])[2];
                System.arraycopy(source, offset, (byte[])data_[0x5], 0, ((int[])data_[0])[2]);
                offset += ((int[])data_[0])[2];
            }
            data_[0x6] = new byte[((int[])data_[0])[2]];
            data_[0x7] = new byte[((int[])data_[0])[2]];
            System.arraycopy(source, offset, (byte[])data_[0x6], 0, ((int[])data_[0])[2]);
            offset += ((int[])data_[0])[2];
            System.arraycopy(source, offset, (byte[])data_[0x7], 0, ((int[])data_[0])[2]);
            offset += ((int[])data_[0])[2];
        }
        final int spriteCount;
        // The four per-sprite arrays are stored one after another, each spriteCount bytes long,
        // and are read in that order.
        if((spriteCount = (source[offset++] & 0xFF) + ((source[offset++] & 0xFF) << 8)) > 0)
        {
            data_[0xD] = new byte[spriteCount];
            data_[14] = new byte[spriteCount];
            data_[15] = new byte[spriteCount];
            data_[17] = new byte[spriteCount];
            System.arraycopy(source, offset, (byte[])data_[0xD], 0, spriteCount);
            offset += spriteCount;
            System.arraycopy(source, offset, (byte[])data_[14], 0, spriteCount);
            offset += spriteCount;
            System.arraycopy(source, offset, (byte[])data_[15], 0, spriteCount);
            offset += spriteCount;
            System.arraycopy(source, offset, (byte[])data_[17], 0, spriteCount);
            offset += spriteCount;
        }
        final int subCount;
        if((subCount = (source[offset++] & 0xFF) + ((source[offset++] & 0xFF) << 8)) > 0)
        {
            data_[0x9] = new byte[subCount];
            data_[0xA] = new short[subCount];
            System.arraycopy(source, offset, (byte[])data_[0x9], 0, subCount);
            offset += subCount;
            // data_[10][i] is the sum of the counts before i. For example, counts 3,0,2 give
            // 0,3,3. The running total is a short, so it wraps past 32767.
            short o = 0x0;
            for(int i = 0; i < subCount; i++)
            {
                ((short[])data_[0xA])[i] = o;
                o += (short)(((byte[])data_[0x9])[i] & 0xFF);
            }
        }
        final int unitNum2;
        if((unitNum2 = (source[offset++] & 0xFF) + ((source[offset++] & 0xFF) << 8)) > 0)
        {
            data_[0x14] = new byte[unitNum2];
            data_[21] = new byte[unitNum2];
            data_[22] = new byte[unitNum2];
            data_[23] = new byte[unitNum2];
            data_[24] = new byte[unitNum2];
            System.arraycopy(source, offset, (byte[])data_[0x14], 0, unitNum2);
            offset += unitNum2;
            System.arraycopy(source, offset, (byte[])data_[21], 0, unitNum2);
            offset += unitNum2;
            System.arraycopy(source, offset, (byte[])data_[22], 0, unitNum2);
            offset += unitNum2;
            System.arraycopy(source, offset, (byte[])data_[23], 0, unitNum2);
            offset += unitNum2;
            System.arraycopy(source, offset, (byte[])data_[24], 0, unitNum2);
            offset += unitNum2;
        }
        final int unitNum;
        if((unitNum = (source[offset++] & 0xFF) + ((source[offset++] & 0xFF) << 8)) > 0)
        {
            data_[0x12] = new byte[unitNum];
            data_[0x13] = new short[unitNum];
            System.arraycopy(source, offset, (byte[])data_[0x12], 0, unitNum);
            offset += unitNum;
            // data_[19] is the matching running offset into the data_[20]..data_[24] tables.
            // drawSpriteAt and lookupByte index through it.
            short o = 0x0;
            for(int i = 0; i < unitNum; i++)
            {
                ((short[])data_[0x13])[i] = o;
                o += (short)(((byte[])data_[0x12])[i] & 0xFF);
            }
        }
        // skip two bytes
        offset++;
        offset++;
        ((int[])data_[0])[4] =
        (
            (source[offset++] & 0xFF) +
            ((source[offset++] & 0xFF) << 8) +
            ((source[offset++] & 0xFF) << 16) +
            ((source[offset++] & 0xFF) << 24)
        );
        // Bit 24 of the 32-bit flags word just read selects the colour-table path. Bit 29 selects
        // the prebuilt-image path.
        if(0 != (((int[])data_[0])[4] & 1 << 24))
        {
            short cSignature = (short)((source[offset++] & 0xFF) + ((source[offset++] & 0xFF) << 8));
            ((int[])data_[0])[5] = source[offset++] & 0xFF;
            // A byte cannot hold 256, so a stored 0 means a 256-entry palette.
            final int tempPixM = ((int[])data_[0])[6] = source[offset++] & 0xFF;
            if(tempPixM == 0)
            {
                ((int[])data_[0])[6] = 256;
            }
            // Only 17 palette rows exist. A palette count above 17 fails with an array index
            // error.
            data_[27] = new short[17][];
            data_[0x1A] = new int[17][];
            // Read the colour tables
            for(int row = 0; row < ((int[])data_[0])[5]; row++)
            {
                ((short[][])data_[27])[row] = new short[((int[])data_[0])[6]];
                ((int[][])data_[26])[row] = new int[((int[])data_[0])[6]];
                if(cSignature == (short)0x8888)
                {
                    for(int col = 0; col < ((int[])data_[0])[6]; col++)
                    {
                        final int j;
                        // Each entry is 32-bit ARGB, low byte first. Any entry whose alpha is not
                        // 0xFF marks the set as needing alpha, and that flag is later passed to
                        // createRGBImage.
                        int k = (source[offset++] & 0xFF) + ((source[offset++] & 0xFF) << 8) + ((source[offset++] & 0xFF) << 16) + ((source[offset++] & 0xFF) << 24);
                        if(((k & 0xFF000000) != 0xFF000000))
                        {
                            ((boolean[])data_[1])[1] = true;
                        }
                        // Keeps the top nibble of each channel as a 16-bit ARGB4444 value. For
                        // example, 0xFF336699 gives 0xF369. The sign-extended high bits are
                        // dropped by the short cast.
                        j = k;
                        ((short[][])data_[27])[row][col] = (short)((j & 0xF0000000) >> 16 | (j & 0xF00000) >> 12 | (j & 0xf000) >> 8 | (j & 0xf0) >> 4);
                        ((int[][])data_[26])[row][col] = k;
                    }
                }
                else
                if(cSignature == (short)0x4444)
                {
                    for(int col = 0; col < ((int[])data_[0])[6]; col++)
                    {
                        // Each entry is stored as ARGB4444, and the int form repeats each nibble.
                        // For example, 0xF369 gives 0xFF336699.
                        int k = (source[offset++] & 0xFF) + ((source[offset++] & 0xFF) << 8);
                        if((k & 0xf000) != 0xf000)
                        {
                            ((boolean[])data_[1])[1] = true;
                        }
                        ((short[][])data_[27])[row][col] = (short)(k & 0xFFFF);
                        ((int[][])data_[26])[row][col] = (k & 0xf000) << 16 | (k & 0xf000) << 12 | (k & 0xf00) << 12 | (k & 0xf00) << 8 | (k & 0xf0) << 8 | (k & 0xf0) << 4 | (k & 0xf) << 4 | k & 0xf;
                    }
                }
                else
                if(cSignature == (short)0x6505)
                {
                    for(int col = 0; col < ((int[])data_[0])[6]; col++)
                    {
                        final int v = (source[offset++] & 0xFF) + ((source[offset++] & 0xFF) << 8);
                        int alpha = 0xff000000;
                        // In this 16-bit RGB565 format, the value 0xF81F is the only way to get a
                        // transparent entry.
                        if(v == 0xf81f)
                        {
                            // magenta marks a transparent colour
                            alpha = 0;
                            ((boolean[])data_[1])[1] = true;
                        }
                        // Each channel is shifted to the top of its byte with no low-bit fill. For
                        // example, 0xFFFF gives 0xFFF8FCF8. The short form keeps the top nibbles
                        // as 4444.
                        final int j = alpha | (v & 0xf800) << 8 | (v & 0x7e0) << 5 | (v & 0x1f) << 3;
                        ((short[][])data_[27])[row][col] = (short)((j >> 24 & 0xf0) << 8 | (j >> 16 & 0xf0) << 4 | j >> 8 & 0xf0 | (j & 0xf0) >> 4);
                        ((int[][])data_[26])[row][col] = j;
                    }
                }
            }
            // Read the pixel format and derive the index bit width and mask
            ((short[])data_[2])[0] = (short)((source[offset++] & 0xFF) + ((source[offset++] & 0xFF) << 8));
            // Derives the index bit width in header[9] and its mask in header[8] from the palette
            // size. For example, 16 entries give 4 bits and mask 15, 5 entries give 3 and 7, and 1
            // entry gives 0 and 0.
            if(((short[])data_[2])[0] == (short)0x64F0)
            {
                int m = ((int[])data_[0])[6] - 1;
                ((int[])data_[0])[8] = 1;
                ((int[])data_[0])[9] = 0;
                while(m != 0)
                {
                    m >>= 1;
                    ((int[])data_[0])[8] <<= 1;
                    ((int[])data_[0])[9]++;
                }
                ((int[])data_[0])[8]--;
            }
            // Read the per-frame pixel data
            if(((int[])data_[0])[2] > 0)
            {
                data_[0x1E] = new int[((int[])data_[0])[2]];
                int j = 0;
                // The first pass only measures: it walks the length-prefixed frame blocks with its
                // own cursor to size one shared buffer. For example, lengths 10 and 6 give offsets
                // 0 and 10 and a total of 16. The second pass copies the blocks using offset.
                for(int k=offset,i=0;i<((int[])data_[0])[2];i++)
                {
                    final int c = ((source[k++]&0xff)<<0) + ((source[k++]&0xff)<<8);
                    ((int[])data_[30])[i] = j;
                    k += c;
                    j += c;
                }
                data_[0x1D] = new byte[j];
                for(int i=0;i<((int[])data_[0])[2];i++)
                {
                    final int c = ((source[offset++]&0xff)<<0) + ((source[offset++]&0xff)<<8);
                    System.arraycopy(source,offset,(byte[])data_[29],((int[])data_[30])[i],c);
                    offset += c;
                }
            }
        }
        if(0 != (((int[])data_[0])[4] & 1 << 29))
        {
            ((int[])data_[0])[5] = source[offset++] & 0xFF;
            final int tempPixM = ((int[])data_[0])[6] = source[offset++] & 0xFF;
            if(tempPixM == 0)
            {
                ((int[])data_[0])[6] = 256;
            }
            final int sprData;
            // Byte length of the shared block placed at pixOffset2.
            sprData = (source[offset++] & 0xFF) + ((source[offset++] & 0xFF) << 8);
            final int palOffset = 41;
            // With p palette entries, palOffset + 3p + 4 equals clrOffset. For p = 16, clrOffset
            // is 93, pixOffset2 is 121 and the buffer holds 121 + sprData bytes.
            final int clrOffset = 33 + ((int[])data_[0])[6] * 3 + 12;
            final int pixOffset2 = clrOffset + ((int[])data_[0])[6] + 12;
            final int pixCntOffset = pixOffset2 + sprData;
            data_[0x1D] = new byte[pixCntOffset];
            System.arraycopy(source,offset,(byte[])data_[0x1D],0,palOffset);
            offset += palOffset;
            System.arraycopy(source,offset,(byte[])data_[0x1D],clrOffset,8);
            offset += 8;
            System.arraycopy(source,offset,(byte[])data_[0x1D],pixOffset2,sprData);
            offset += sprData;
            data_[28] = new byte[((int[])data_[0])[5]][];
            // n is the size of each palette's leading block. Each stored block is n bytes, then a
            // length byte's worth of extra bytes, then 4 trailing bytes.
            final int n = ((int[])data_[0])[6] * 3 + 4;
            for(int i = 0; i < ((int[])data_[0])[5]; i++)
            {
                final int len = n + (source[offset++] & 0xFF) + 4;
                ((byte[][])data_[28])[i] = new byte[len];
                System.arraycopy(source,offset,((byte[][])data_[28])[i],0,len);
                offset += len;
            }
            data_[0x1F] = new Image[((int[])data_[0])[5]][];
            for(int i = 0; i < ((int[])data_[0])[5]; i++)
            {
                // The leading block lands exactly at clrOffset, and the 8 bytes copied there
                // earlier are stepped over. The extra bytes, the 0xFF padding up to p entries and
                // the 4 trailing bytes then end exactly at pixOffset2. This holds only while that
                // length byte is at most p.
                System.arraycopy(((byte[][])data_[28])[i],0,(byte[])data_[29],palOffset,n);
                int k = palOffset + n;
                k += 8;
                final int m = ((byte[][])data_[28])[i].length - n - 4;
                System.arraycopy(((byte[][])data_[28])[i], n, (byte[])data_[29], k, m);
                k += m;
                // pad the remaining entries with 0xFF
                for(int l = m; l < ((int[])data_[0])[6]; l++)
                {
                    ((byte[])data_[29])[k++] = (byte)0xFF;
                }
                System.arraycopy(((byte[][])data_[28])[i], n + m, (byte[])data_[29], k, 4);
                ((Image[][])data_[31])[i] = new Image[1];
                ((Image[][])data_[31])[i][0] = Image.createImage((byte[])data_[29], 0, pixCntOffset);
            }
            // The template and per-palette blocks are dropped once every palette has its Image.
            data_[0x1D] = (data_[28] = null);
        }
        // 25 remap slots, filled lazily by applyRemap. A header[3] value of -1 means no slot is
        // selected.
        data_[25] = new short[25][];
        ((int[])data_[0])[3] = -1;
        
        System.gc();
    }
    
    
    /**
     * Builds Images for frames o..f inclusive, for one palette. An f of -1 means the last frame.
     * Nothing is built when there are zero frames.
     */
    private static void buildPaletteImages(final Object[] data_, final int paletteIndex, int o, int f, final int m)
    {
        if (((int[])data_[0])[2] == 0) return;
        if(f == -1) f = ((int[])data_[0])[2] - 1;
        if((Image[][])data_[31] == null)
        {
            data_[0x1F] = new Image[((int[])data_[0])[5]][];
        }
        if(0 != (((int[])data_[0])[4] & 1 << 24))
        {
            if(((Image[][])data_[31])[paletteIndex] == null)
            {
                ((Image[][])data_[31])[paletteIndex] = new Image[((int[])data_[0])[2]];
            }
            // A non-negative m shares palette m's Image references instead of decoding, so palette
            // m must already be built.
            if(m >= 0)
            {
                for(int i = o; i <= f; i++)
                {
                    ((Image[][])data_[31])[paletteIndex][i] = ((Image[][])data_[31])[m][i];
                }
            }
            else
            {
                // header[7] holds paletteIndex only while these frames decode, and the caller's
                // value is restored afterwards.
                final int pBi = ((int[])data_[0])[7];
                ((int[])data_[0])[7] = paletteIndex;
                System.gc();
                for(int i = o; i <= f; i++)
                {
                    // A frame skipped here, for a zero flag, zero width, zero height or no pixels,
                    // stays null.
                    if((byte[])data_[8] != null && ((byte[])data_[8])[i] == 0) continue;
                    final int w;
                    if((w = ((byte[])data_[6])[i] & 0xFF) <= 0) continue;
                    final int h;
                    if((h = ((byte[])data_[7])[i] & 0xFF) <= 0) continue;
                    final int[] pixels;
                    if((pixels = decodeIndexPixels(data_, i)) == null) continue;
                    ((Image[][])data_[31])[paletteIndex][i] = Image.createRGBImage(pixels, w, h, ((boolean[])data_[1])[1]);
                }
                System.gc();
                ((int[])data_[0])[7] = pBi;
            }
        }
        System.gc();
    }
    
    
    /**
     * Same range and sharing rules as cacheImages. This does nothing once clearRenderCache has
     * dropped data_[29].
     */
    private static void cacheModulePixels(final Object[] data_, final int paletteIndex, int o, int f, final int m)
    {
        if (((int[])data_[0])[2] == 0) return;
        if((byte[])data_[29] == null) return;
        if(f == -1) f = ((int[])data_[0])[2] - 1;
        if((short[][][])data_[32] == null)
        {
            data_[32] = new short[((int[])data_[0])[5]][][];
        }
        if(((short[][][])data_[32])[paletteIndex] == null)
        {
            ((short[][][])data_[32])[paletteIndex] = new short[((int[])data_[0])[2]][];
        }
        if(m >= 0)
        {
            for(int i = o; i <= f; i++)
            {
                ((short[][][])data_[32])[paletteIndex][i] = ((short[][][])data_[32])[m][i];
            }
        }
        else
        {
            final int pBi = ((int[])data_[0])[7];
            ((int[])data_[0])[7] = paletteIndex;
            System.gc();
            for(int i = o; i <= f; i++)
            {
                final int w;
                if((w = ((byte[])data_[6])[i] & 0xFF) <= 0) continue;
                final int h;
                if((h = ((byte[])data_[7])[i] & 0xFF) <= 0) continue;
                final int sz = w * h;
                final short[] s = decodePalettePixels(data_, i);
                ((short[][][])data_[32])[paletteIndex][i] = new short[sz];
                // The decoded array must hold at least w*h entries, and only that many are kept.
                System.arraycopy(s, 0, ((short[][][])data_[32])[paletteIndex][i], 0, sz);
            }
            System.gc();
            ((int[])data_[0])[7] = pBi;
        }
        System.gc();
    }
    
    /**
     * Releases the pixel buffers. Later cacheShorts calls then return without work.
     */
    private static void releaseData(final Object[] data_)
    {
        if(0 != (((int[])data_[0])[4] & 1 << 29)) data_[28] = null;
        data_[0x1D] = null;
        data_[0x1E] = null;
        
        System.gc();
    }
    
    /**
     * The table is lazily created as an identity map over all frames. Each call then overwrites
     * entries on top of what is already there.
     */
    private static void setTileRemap(final Object[] data_,final int index,final byte[] indices)
    {
        if(indices == null) return;
        
        if(((short[][])data_[25])[index] == null)
        {
            ((short[][])data_[25])[index] = new short[((int[])data_[0])[2]];
            short i = 0;
            while(i < ((int[])data_[0])[2])
            {
                ((short[][])data_[25])[index][i] = i;
                i ++;
            }
        }
        // indices holds 4-byte pairs, each a source frame then a target frame, both 16-bit
        // little-endian. For example, 02 00 05 00 maps frame 2 to 5. The length must be a multiple
        // of 4.
        for(int i = 0; i < indices.length;)
        {
            final int j = ((indices[i++] & 0xFF) + ((indices[i++] & 0xFF) << 8));
            final int k = ((indices[i++] & 0xFF) + ((indices[i++] & 0xFF) << 8));
            ((short[][])data_[25])[index][j] = (short)k;
        }
    }
    
    private static void selectTileRemap(final Object[] data_, final int p)
    {
        ((int[])data_[0])[3] = p;
    }
    
    private static int getFrameDuration(final Object[] data_, final int i, final int s)
    {
        return ((byte[])data_[21])[((short[])data_[19])[i] + s] & 0xFF;
    }
    
    private static int getFrameCount(final Object[] data_, final int i)
    {
        return ((byte[])data_[18])[i] & 0xFF;
    }
    
    private static int spritePartCount(final Object[] data_, final int i)
    {
        return ((byte[])data_[9])[i] & 0xFF;
    }
    
    /**
     * Seeds the four statics at ±102400 and draws with spriteDrawMode 1. Whatever the draw leaves
     * there is returned in b[0..3].
     */
    private static void measureSprite(final Object[] data_, final int[] b, final int spriteIndex, final int i, final int x, final int y, final int dir)
    {
        boundsLeft = boundsTop = 102400;
        boundsRight = boundsBottom = -102400;
        spriteDrawMode = 1;
        drawSpriteAt(data_,spriteIndex,i,x,y,dir);
        spriteDrawMode = 0;
        b[0] = boundsLeft;
        b[1] = boundsTop;
        b[2] = boundsRight;
        b[3] = boundsBottom;
    }
    
    private static void measureFrames(final Object[] data_, final int[] b, final int slot, final int x, final int y, final int anchor)
    {
        // Seeds the statics at ±26214400, which is 256 times the sprite bounds seed.
        boundsLeft = boundsTop = 26214400;
        boundsRight = boundsBottom = -26214400;
        spriteDrawMode = 1;
        drawFrame(data_,slot,x,y,anchor);
        spriteDrawMode = 0;
        b[0] = boundsLeft;
        b[1] = boundsTop;
        b[2] = boundsRight;
        b[3] = boundsBottom;
    }
    
    private static void measureTile(final Object[] data_, final int[] b, final int tile, final int x, final int y, final int dir)
    {
        boundsLeft = boundsTop = 102400;
        boundsRight = boundsBottom = -102400;
        spriteDrawMode = 1;
        drawTile(data_,tile,x,y,dir);
        spriteDrawMode = 0;
        b[0] = boundsLeft;
        b[1] = boundsTop;
        b[2] = boundsRight;
        b[3] = boundsBottom;
    }
    
    /**
     * Both statics are replaced, so every later draw goes to g until the next call.
     */
    private static void setGraphics(final Graphics g)
    {
        screenGraphics = g;
        directGraphics = DirectUtils.getDirectGraphics(screenGraphics);
    }
    
    private static void drawLabelText(final Object[] data_, final Graphics g, final String s, final int x, final int y, final int anchor)
    {
        setGraphics(g);
        drawString(data_,s,x,y,anchor);
    }
    
    
    private static void drawRow(final Object[] data_, final Graphics g, final byte[] s, final int x, final int y, final int anchor)
    {
        setGraphics(g);
        drawText(data_,s,x,y,anchor);
    }
    
    
    private static void drawWrappedTextOn(final Object[] data_, final Graphics g, final byte[] s, final short[] offsets, final int lineN, final int prefBreakLn, final int x, final int y, final int anchor)
    {
        setGraphics(g);
        drawLines(data_,s,offsets,lineN,prefBreakLn,x,y,anchor);
    }
    
    private static void drawRowCentered(final Object[] data_, final Graphics g, final byte[] s, final int x, final int y, final int anchor)
    {
        setGraphics(g);
        drawWholeText(data_,s,x,y,anchor);
    }
    
    
    private static void drawAnimFrame(final Object[] data_, final Graphics g, final int slot, final int i, final int x, final int y, final int dir)
    {
        setGraphics(g);
        drawSpriteAt(data_,slot,i,x,y,dir);
    }
    
    
    private static void drawFrameAt(final Object[] data_, final Graphics g,final int slot, final int x, final int y, final int anchor)
    {
        setGraphics(g);
        drawFrame(data_,slot,x,y,anchor);
    }
    
    private static void drawTileOn(final Object[] data_, final Graphics g,final int tile, final int x, final int y, final int dir)
    {
        setGraphics(g);
        drawTile(data_,tile,x,y,dir);
    }
    
    private static void measureSpriteDirect(final Object[] data_, final int[] b, final int spriteIndex, final int i, final int x, final int y, final int dir)
    {
        measureSprite(data_,b,spriteIndex,i,x,y,dir);
    }
    
    private static void measureFramesDirect(final Object[] data_, final int[] b, final int slot, final int x, final int y, final int anchor)
    {
        measureFrames(data_,b,slot,x,y,anchor);
    }
    
    private static void drawSpriteAt(final Object[] data_,final int spriteIndex, final int i, final int x, final int y, final int dir)
    {
        final int index = ((short[])data_[19])[spriteIndex] + i;
        final int paletteN = ((byte[])data_[0x14])[index] & 0xFF;
        // The low 8 bits come from data_[20] and bits 8-9 from the top two bits of data_[24],
        // giving 0..1023. For example, 5 with 0x80 gives 517.
        final int objSlot = paletteN | ((((byte[])data_[24])[index] & 0xC0) << 2);
        int dispX;
        int dispY;
        if(0 == (dir & 0x04))
        {
            // The offsets are signed bytes, mirrored when dir bit 0 or bit 1 is set.
            dispX = (0 != (dir & 1)) ? (x - ((byte[])data_[22])[index]) : (x + ((byte[])data_[22])[index]);
            dispY = (0 != (dir & 2)) ? (y - ((byte[])data_[23])[index]) : (y + ((byte[])data_[23])[index]);
        }
        else
        {
            // Bit 2 swaps the axes, as in drawFramePart.
            dispY = (0 != (dir & 1)) ? (y - ((byte[])data_[22])[index]) : (y + ((byte[])data_[22])[index]);
            dispX = (0 != (dir & 2)) ? (x - ((byte[])data_[23])[index]) : (x + ((byte[])data_[23])[index]);
        }
        // & binds before ^, so the part's own low-nibble flags toggle the caller's dir.
        drawFrame(data_,objSlot, dispX, dispY, dir ^ ((byte[])data_[24])[index] & 0x0F);
    }
    
    private static void drawFrame(final Object[] data_, final int slot, final int x, final int y, final int dir)
    {
        final int subCount;
        // A slot with no sub-parts draws nothing. Otherwise the parts are placed in order, so
        // later ones cover earlier ones.
        if((subCount = ((byte[])data_[9])[slot] & 0xFF) == 0) return;
        for(int k = 0; k < subCount; k++) drawFramePart(data_,slot,k,x,y,dir);
    }
    

    /**
     * Shared result of wrapTextLines, overwritten by each call; 100 entries hold at most 49 lines.
     */
    public static short[] lineBreaks = new short[100];
    public static short[] pixelBuffer = new short[128 * 128];

    // Draws one part of a composed frame, placed by the part's offsets and the flip/rotate bits
    private static void drawFramePart(Object[] objs,  int index, int frame, int x, int y, int cmpTrans) {
        frame += ((short[]) objs[10])[index];
        int i = ((byte[]) objs[17])[frame] & 0xff;
        int t = ((byte[]) objs[13])[frame] & 0xff;
        // Bits 6-7 of the part's flags become bits 8-9 of the tile index, so one part can reach
        // 1024 tiles. For example, flags 0x40 with byte 5 gives tile 261.
        t |= (i & 0xc0) << 2;
        // Bit 4 swaps the axes that the objs[14]/objs[15] offsets apply to; bits 1 and 2 mirror
        // the first and second of those axes.
        if ((cmpTrans & 4) != 0) {
            if ((i & 0x10) != 0) {
                y = (cmpTrans & 1) != 0 ? y - ((byte[]) objs[14])[frame] : y + ((byte[]) objs[14])[frame];
                x = (cmpTrans & 2) != 0 ? x - ((byte[]) objs[15])[frame] : x + ((byte[]) objs[15])[frame];
            } else {
                // A mirrored offset also subtracts the tile's extent so its far edge lands where
                // the near edge was. For example, offset 3 and size 10 give y - 13.
                y = (cmpTrans & 1) != 0 ? y - (((byte[]) objs[14])[frame] + (((byte[]) objs[6])[t] & 0xff)) : y + ((byte[]) objs[14])[frame];
                x = (cmpTrans & 2) != 0 ? x - (((byte[]) objs[15])[frame] + (((byte[]) objs[7])[t] & 0xff)) : x + ((byte[]) objs[15])[frame];
            }
        } else {
            if ((i & 0x10) != 0) {
                x = (cmpTrans & 1) != 0 ? x - ((byte[]) objs[14])[frame] : x + ((byte[]) objs[14])[frame];
                y = (cmpTrans & 2) != 0 ? y - ((byte[]) objs[15])[frame] : y + ((byte[]) objs[15])[frame];
            } else {
                x = (cmpTrans & 1) != 0 ? x - (((byte[]) objs[14])[frame] + (((byte[]) objs[6])[t] & 0xff)) : x + ((byte[]) objs[14])[frame];
                y = (cmpTrans & 2) != 0 ? y - (((byte[]) objs[15])[frame] + (((byte[]) objs[7])[t] & 0xff)) : y + ((byte[]) objs[15])[frame];
            }
        }
        if ((i & 0x10) != 0) {
            // The part's own flip bits are XORed with the composite's, so two flips on one axis
            // cancel.
            drawFrame(objs, t, x, y, cmpTrans ^ (i & 0x0F));
        } else {
            drawTile(objs, t, x, y, cmpTrans ^ (i & 0x0F));
        }
    }

    // spriteDrawMode 0 draws, 1 grows the bounding box, 3 marks the transforms a tile is used with
    private static void drawTile(Object[] objs, int index, int x, int y, int trans) {
        // A negative objs[0][3] or a null table leaves the tile index unmapped.
        if (((int[]) objs[0])[3] >= 0 && ((short[][]) objs[25])[((int[]) objs[0])[3]] != null) {
            index = ((short[][]) objs[25])[((int[]) objs[0])[3]][index];
        }

        // This runs before the size check so zero-sized tiles are still marked. Each of the 8
        // transforms sets one bit.
        if (spriteDrawMode == 3) {
            ((byte[]) objs[8])[index] |= (1 << (trans & 0x07));
            return;
        }
        int w = ((byte[]) objs[6])[index] & 0xff;
        int h = ((byte[]) objs[7])[index] & 0xff;

        if (w <= 0 || h <= 0) {
            return;
        }
        // Only widens the box held in boundsLeft, boundsTop, boundsRight and boundsBottom, so the
        // caller must reset them before a measuring pass.
        if (spriteDrawMode == 1) {
            if (x < boundsLeft) {
                boundsLeft = x;
            }
            if (y < boundsTop) {
                boundsTop = y;
            }
            if (x + w > boundsRight) {
                boundsRight = x + w;
            }
            if (y + h > boundsBottom) {
                boundsBottom = y + h;
            }
            return;
        }
        if (spriteDrawMode == 0) {
            int clipX = screenGraphics.getClipX();
            int clipY = screenGraphics.getClipY();
            int clipW = screenGraphics.getClipWidth();
            int clipH = screenGraphics.getClipHeight();

            // Skips tiles that lie fully outside the clip; only the drawing pass clips.
            if (x + w < clipX || y + h < clipY || x >= clipX + clipW || y >= clipY + clipH) {
                return;
            }
        }
        short[] vec = null;
        Image image = null;

        // all tiles live in one sheet image; draw the tile's region of it
        if ((((int[]) objs[0])[4] & 0x20000000) != 0) {
            // The sheet image for set objs[0][7] is built on first use.
            if (((Image[][]) objs[31]) == null || ((Image[][]) objs[31])[((int[]) objs[0])[7]] == null) {
                buildPaletteImages(objs, ((int[]) objs[0])[7], 0, 0, 0);
            }
            Image im = ((Image[][]) objs[31])[((int[]) objs[0])[7]][0];
            screenGraphics.drawRegion(im, ((byte[]) objs[4])[index] & 0xff, ((byte[]) objs[5])[index] & 0xff, w, h, transformMap[trans & 0x07], x, y, 0);
            
            return;
        }
        if (((Image[][]) objs[31]) != null && ((Image[][]) objs[31])[((int[]) objs[0])[7]] != null) {
            image = ((Image[][]) objs[31])[((int[]) objs[0])[7]][index];
        }

        int translate = 0;
        // DirectGraphics flags for the same bits: FLIP_HORIZONTAL, FLIP_VERTICAL and ROTATE_90.
        translate += (trans & 1) != 0 ? 0x2000 : 0;
        translate += (trans & 2) != 0 ? 0x4000 : 0;
        translate += (trans & 4) != 0 ? 90 : 0;
        switch (spriteDrawMode) {
            case 0:
                if (image == null) {
                    // A cached short[] tile takes precedence; otherwise the tile is decoded into
                    // the shared buffer each draw.
                    vec = ((short[][][]) objs[32] != null && ((short[][][]) objs[32])[((int[]) objs[0])[7]] != null
                            && ((short[][][]) objs[32])[((int[]) objs[0])[7]][index] != null)
                            ? ((short[][][]) objs[32])[((int[]) objs[0])[7]][index] : decodePalettePixels(objs, index);
                    // 4444 is DirectGraphics' 16-bit ARGB 4444 pixel format, matching the short
                    // palette.
                    directGraphics.drawPixels(vec, ((boolean[]) objs[1])[1], 0, w, x, y, w, h, translate, 4444);
                    break;
                }
                screenGraphics.drawRegion(image, 0, 0, w, h, transformMap[trans & 0x07], x, y, 0);
                break;
        }
    }

    // Decodes a tile into the shared pixel buffer; ((short[]) objs[2])[0] selects the packing
    private static short[] decodePalettePixels(Object[] objs, int index) {
        if (((byte[]) objs[29]) == null || ((int[]) objs[30]) == null) {
            return null;
        }
        int width = ((byte[]) objs[6])[index] & 0xff;
        int height = ((byte[]) objs[7])[index] & 0xff;
        byte[] pixels = (byte[]) objs[29];
        int tllength = ((int[]) objs[30])[index];
        int pixelIndex = 0;
        int length = width * height;

        // The result is the shared pixelBuffer (128*128 entries), so each call overwrites the
        // previous tile and the caller must use it before decoding again. With an unmatched
        // packing code it comes back unchanged.
        short[] alpha = pixelBuffer;
        

        short[] color;
        if ((color = ((short[][]) objs[27])[((int[]) objs[0])[7]]) == null) {
            return null;
        }
        if (((short[]) objs[2])[0] == 25840) {
            // Low bits (mask objs[0][8]) pick the colour and the bits above shift objs[0][9] give
            // the run length minus one, because "divide-- >= 0" loops divide+1 times. With mask
            // 0x0F and shift 4, byte 0x23 writes colour 3 three times.
            while (pixelIndex < length) {
                int divide = pixels[tllength++] & 0xff;
                short newColor = color[(divide & ((int[]) objs[0])[8])];
                divide >>= ((int[]) objs[0])[9];
                while (divide-- >= 0) {
                    alpha[pixelIndex++] = newColor;
                }
            }
        } else if (((short[]) objs[2])[0] == 10225) {
            // A byte above 127 is a run of (byte - 128) pixels in the colour indexed by the next
            // byte; otherwise the byte itself is the colour index. For example, 0x85 0x07 writes
            // colour 7 five times.
            while (pixelIndex < length) {
                int divide = pixels[tllength++] & 0xff;
                if (divide > 127) {
                    short newColor = color[pixels[tllength++] & 0xff];
                    divide -= 128;

                    while (divide-- > 0) {
                        alpha[pixelIndex++] = newColor;
                    }
                } else {
                    alpha[pixelIndex++] = color[divide];
                }
            }
        } else if (((short[]) objs[2])[0] == 22258) {
            // A byte above 127 is followed by (byte - 128) literal colour indexes; otherwise it is
            // a run count for the next byte's colour. A count of 0 still consumes the colour byte.
            while (pixelIndex < length) {
                int t = pixels[tllength++] & 0xff;
                if (t > 127) {
                    t -= 128;

                    while (t-- > 0) {
                        alpha[pixelIndex++] = color[pixels[tllength++] & 0xff];
                    }

                } else {
                    short newColor = color[pixels[tllength++] & 0xff];

                    while (t-- > 0) {
                        alpha[pixelIndex++] = newColor;
                    }

                }

            }
        } else if (((short[]) objs[2])[0] == 5632) {
            while (pixelIndex < length) {
                alpha[pixelIndex++] = color[(pixels[tllength] >> 4) & 0x0F];
                alpha[pixelIndex++] = color[pixels[tllength] & 0x0F];
                tllength++;
            }
        } else if (((short[]) objs[2])[0] == 2048) {
            // 3 bits per pixel packed across byte boundaries, 8 pixels per 3 bytes. The breaks
            // after pixels 2 and 5 stop before reading a byte past the tile's end.
            while (pixelIndex < length) {
                alpha[pixelIndex++] = color[(pixels[tllength] >> 5) & 0x07];
                alpha[pixelIndex++] = color[(pixels[tllength] >> 2) & 0x07];
                if (pixelIndex >= length) {
                    break;
                }
                alpha[pixelIndex++] = color[(pixels[tllength] << 1) & 0x06 | (pixels[++tllength] >> 7) & 0x01];
                alpha[pixelIndex++] = color[(pixels[tllength] >> 4) & 0x07];
                alpha[pixelIndex++] = color[(pixels[tllength] >> 1) & 0x07];
                if (pixelIndex >= length) {
                    break;
                }
                alpha[pixelIndex++] = color[(pixels[tllength] << 2) & 0x04 | (pixels[++tllength] >> 6) & 0x03];
                alpha[pixelIndex++] = color[(pixels[tllength] >> 3) & 0x07];
                alpha[pixelIndex++] = color[(pixels[tllength] & 0x07)];
                tllength++;
            }
        } else if (((short[]) objs[2])[0] == 1024) {
            while (pixelIndex < length) {
                // 2 bits per pixel, 4 pixels per byte, high bits first.
                alpha[pixelIndex++] = color[(pixels[tllength] >> 6) & 0x03];
                alpha[pixelIndex++] = color[(pixels[tllength] >> 4) & 0x03];
                alpha[pixelIndex++] = color[(pixels[tllength] >> 2) & 0x03];
                alpha[pixelIndex++] = color[pixels[tllength] & 0x03];
                tllength++;
            }
        } else if (((short[]) objs[2])[0] == 512) {
            while (pixelIndex < length) {
                // 1 bit per pixel, 8 pixels per byte, most significant bit first.
                alpha[pixelIndex++] = color[(pixels[tllength] >> 7) & 0x01];
                alpha[pixelIndex++] = color[(pixels[tllength] >> 6) & 0x01];
                alpha[pixelIndex++] = color[(pixels[tllength] >> 5) & 0x01];
                alpha[pixelIndex++] = color[(pixels[tllength] >> 4) & 0x01];
                alpha[pixelIndex++] = color[(pixels[tllength] >> 3) & 0x01];
                alpha[pixelIndex++] = color[(pixels[tllength] >> 2) & 0x01];
                alpha[pixelIndex++] = color[(pixels[tllength] >> 1) & 0x01];
                alpha[pixelIndex++] = color[pixels[tllength] & 0x01];
                tllength++;
            }
        } else if (((short[]) objs[2])[0] == 22018) {
            while (pixelIndex < length) {
                alpha[pixelIndex++] = color[(pixels[tllength++] & 0xff)];
            }
        }
        return alpha;
    }

    // Same decoding as decodePalettePixels, into a new int array with the int palette
    private static int[] decodeIndexPixels(Object[] objs, int index) {
        if (((byte[]) objs[29]) == null || ((int[]) objs[30]) == null) {
            return null;
        }
        int width = ((byte[]) objs[6])[index] & 0xff;
        int height = ((byte[]) objs[7])[index] & 0xff;
        byte[] pixels = (byte[]) objs[29];
        int tllength = ((int[]) objs[30])[index];
        int pixelIndex = 0;
        int length = width * height;

        // The 7 spare slots take the overshoot when the last packed byte decodes past length; for
        // example, 10 pixels at 1 bit each read 2 bytes and write 16 slots.
        int[] alpha = new int[length + 7];
        int[] color = null;
        // Returns null when set objs[0][7] has no int palette.
        if ((color = ((int[][]) objs[26])[((int[]) objs[0])[7]]) == null) {
            return null;
        }
        if (((short[]) objs[2])[0] == 25840) {
            while (pixelIndex < length) {
                int divide = pixels[tllength++] & 0xff;
                int newColor = color[(divide & ((int[]) objs[0])[8])];
                divide >>= ((int[]) objs[0])[9];
                while (divide-- >= 0) {
                    alpha[pixelIndex++] = newColor;
                }
            }
        } else if (((short[]) objs[2])[0] == 10225) {
            while (pixelIndex < length) {
                int divide = pixels[tllength++] & 0xff;
                if (divide > 127) {
                    int newColor = color[pixels[tllength++] & 0xff];
                    divide -= 128;

                    while (divide-- > 0) {
                        alpha[pixelIndex++] = newColor;
                    }
                } else {
                    alpha[pixelIndex++] = color[divide];
                }
            }
        } else if (((short[]) objs[2])[0] == 22258) {
            while (pixelIndex < length) {
                int t = pixels[tllength++] & 0xff;
                if (t > 127) {
                    t -= 128;

                    while (t-- > 0) {
                        alpha[pixelIndex++] = color[pixels[tllength++] & 0xff];
                    }

                } else {
                    int newColor = color[pixels[tllength++] & 0xff];

                    while (t-- > 0) {
                        alpha[pixelIndex++] = newColor;
                    }

                }

            }
        } else if (((short[]) objs[2])[0] == 5632) {
            while (pixelIndex < length) {
                alpha[pixelIndex++] = color[(pixels[tllength] >> 4) & 0x0F];
                alpha[pixelIndex++] = color[pixels[tllength] & 0x0F];
                tllength++;
            }
        } else if (((short[]) objs[2])[0] == 2048) {
            while (pixelIndex < length) {
                alpha[pixelIndex++] = color[(pixels[tllength] >> 5) & 0x07];
                alpha[pixelIndex++] = color[(pixels[tllength] >> 2) & 0x07];
                if (pixelIndex >= length) {
                    break;
                }
                alpha[pixelIndex++] = color[(pixels[tllength] << 1) & 0x06 | (pixels[++tllength] >> 7) & 0x01];
                alpha[pixelIndex++] = color[(pixels[tllength] >> 4) & 0x07];
                alpha[pixelIndex++] = color[(pixels[tllength] >> 1) & 0x07];
                if (pixelIndex >= length) {
                    break;
                }
                alpha[pixelIndex++] = color[(pixels[tllength] << 2) & 0x04 | (pixels[++tllength] >> 6) & 0x03];
                alpha[pixelIndex++] = color[(pixels[tllength] >> 3) & 0x07];
                alpha[pixelIndex++] = color[(pixels[tllength] & 0x07)];
                tllength++;
            }
        } else if (((short[]) objs[2])[0] == 1024) {
            while (pixelIndex < length) {
                alpha[pixelIndex++] = color[(pixels[tllength] >> 6) & 0x03];
                alpha[pixelIndex++] = color[(pixels[tllength] >> 4) & 0x03];
                alpha[pixelIndex++] = color[(pixels[tllength] >> 2) & 0x03];
                alpha[pixelIndex++] = color[pixels[tllength] & 0x03];
                tllength++;
            }
        } else if (((short[]) objs[2])[0] == 512) {
            while (pixelIndex < length) {
                alpha[pixelIndex++] = color[(pixels[tllength] >> 7) & 0x01];
                alpha[pixelIndex++] = color[(pixels[tllength] >> 6) & 0x01];
                alpha[pixelIndex++] = color[(pixels[tllength] >> 5) & 0x01];
                alpha[pixelIndex++] = color[(pixels[tllength] >> 4) & 0x01];
                alpha[pixelIndex++] = color[(pixels[tllength] >> 3) & 0x01];
                alpha[pixelIndex++] = color[(pixels[tllength] >> 2) & 0x01];
                alpha[pixelIndex++] = color[(pixels[tllength] >> 1) & 0x01];
                alpha[pixelIndex++] = color[pixels[tllength] & 0x01];
                tllength++;
            }
        } else if (((short[]) objs[2])[0] == 22018) {
            while (pixelIndex < length) {
                alpha[pixelIndex++] = color[(pixels[tllength++] & 0xff)];
            }
        }
        return alpha;
    }

    private static int getLineSpacing(Object[] objs) {
        return ((int[]) objs[0])[0];
    }

    private static void setLineSpacing(Object[] objs, int frame) {
        ((int[]) objs[0])[0] = frame;
    }

    private static void initLineSpacing(Object[] objs) {
        ((int[]) objs[0])[0] = (((byte[]) objs[7])[0] & 0xff) >> 1;
    }

    private static int getGlyphHeight(Object[] objs) {
        return ((byte[]) objs[7])[0] & 0xff;
    }

    private static short[] wrapTextLines(Object[] objs, byte[] textBuffer, int lineWidth) {
        int i;
        int len = textBuffer.length;
        short wordWidth = 0;
        short space = 0;
        short lineNum = 1;
        short spaceWidth = 0;
        boolean isSpace = false;
        int temp = 0;
        for (i = 0; i < len; i++) {
            char c;
            // Bytes are read as unsigned characters 0-255.
            if ((c = (char) (textBuffer[i] & 0xff)) == ' ') {
                // A space costs glyph 0's width plus the spacing in objs[14][0].
                space += ((byte[]) objs[6])[0] & 0xff;
                space += ((byte[]) objs[14])[0];
                spaceWidth = (short) i;
                isSpace = true;
                wordWidth = 0;

                if (space > lineWidth) {
                    isSpace = false;
                    int k = spaceWidth;
                    // Trailing spaces do not count toward the width of the line being closed.
                    while (k >= 0 && ((char) (textBuffer[k] & 0xff)) == ' ') {
                        k--;
                        space -= ((byte[]) objs[6])[0] & 0xff;
                        space -= ((byte[]) objs[14])[0];
                    }
                    while (spaceWidth < len && ((char) (textBuffer[spaceWidth] & 0xff)) == ' ') {
                        spaceWidth++;
                    }
                    
                    lineBreaks[lineNum++] = (short) (spaceWidth - 1 + 1);
                    lineBreaks[lineNum++] = (short) (space - temp);
                    space = 0;
                    // With the loop's i++, scanning resumes at the first non-space after the
                    // break.
                    i = spaceWidth - 1;
                }

            } else if (c == '\n') {

                isSpace = false;
                lineBreaks[lineNum++] = (short) i;
                lineBreaks[lineNum++] = space;
                space = 0;
                wordWidth = 0;
            } else {
                byte[] text;
                int charIndex;

                // Control byte 2 takes the next byte as a raw glyph index; byte 1 skips the next
                // byte; other control bytes take no width.
                if (c < ' ') {
                    // 2: the next byte is a glyph index; 1: the next byte is skipped
                    if (c == 2) {
                        i++;
                        text = textBuffer;
                        charIndex = i;
                    } else if (c == 1) {
                        i++;
                        continue;
                    } else {
                        continue;
                    }
                } else {
                    text = (byte[]) objs[3];
                    charIndex = c;
                }

                charIndex = text[charIndex] & 0xff;

                // Glyphs beyond the limit, or frames at or past objs[0][2], fall back to glyph 0
                // with a space's width.
                if (charIndex >= spritePartCount(objs, 0)) {
                    charIndex = 0;
                }
                int frame = ((byte[]) objs[13])[charIndex] & 0xff;

                if (frame >= ((int[]) objs[0])[2]) {
                    frame = 0;
                    charIndex = 0;
                }
                int charWidth = frame == 0 ? (((byte[]) objs[6])[0] & 0xff) : ((((byte[]) objs[6])[frame] & 0xff) + ((byte[]) objs[14])[charIndex]);
                charWidth += ((byte[]) objs[14])[0];
                wordWidth += charWidth;
                space += charWidth;

                // Breaks only back at a space already seen on this line, so a single word wider
                // than lineWidth stays on one line.
                if (space > lineWidth && isSpace) {
                    isSpace = false;
                    int k = spaceWidth;
                    while (k >= 0 && ((char) (textBuffer[k] & 0xff)) == ' ') {
                        k--;
                        space -= ((byte[]) objs[6])[0] & 0xff;
                        space -= ((byte[]) objs[14])[0];
                    }
                    
                    lineBreaks[lineNum++] = (short) (spaceWidth + 1);
                    // The stored width excludes the word that moves down; i returns to the space
                    // so that word is measured again on the new line.
                    lineBreaks[lineNum++] = (short) (space - wordWidth);

                    space = 0;
                    i = spaceWidth;
                }
            }
        }
        // A final line is added only if it has width, so text ending in '\n' adds no empty line
        // and empty text gives 0 lines.
        if (space != 0) {
            lineBreaks[lineNum++] = (short) len;
            lineBreaks[lineNum++] = space;
        }
        // [0] = number of lines
        // then per line, from [1]: the index where the line ends, then the line's width
        lineBreaks[0] = (short) (lineNum / 2);
        return lineBreaks;
    }


    public static int measuredWidth;
    public static int measuredHeight;
    public static short[] linePositions = new short[100];
    /**
     * -1 in either bound means the whole array; drawing and measuring read only the window between
     * them, so it must be reset to -1 after use.
     */
    public static int ctxLineStart = -1;
    public static int ctxLineEnd = -1;

    private static void drawLines(Object[] context, byte[] text, short[] positions, int anchorX, int anchorY, int textIdx, int textQty, int flags) {
        short lineCount = positions[0];
        // A negative or too large count draws every line from textIdx to the last.
        if (textQty < 0 || textQty > lineCount - textIdx) {
            textQty = lineCount - textIdx;
        }
        int lineStep = (((byte[]) context[7])[0] & 0xFF) + getLineSpacing(context);
        if ((flags & 0x20) != 0) {
            anchorY -= lineStep * (textQty - 1);
        } else if ((flags & 0x02) != 0) {
            anchorY -= (lineStep * (textQty - 1)) >> 1;
        }
        ((int[]) context[0])[1] = ((int[]) context[0])[7];
        for (int i = 0, n = textIdx; i < textQty; i++, n++) {
            // Line n ends at positions[2n+1] and its width is at positions[2n+2]; positions[0]
            // holds the line count.
            ctxLineStart = n > 0 ? positions[(n-1)<<1|1] : 0;
            ctxLineEnd = positions[n<<1|1];
            // skip the line break that ends the previous line
            if (text[ctxLineStart] == 0x0A) {
                ctxLineStart++;
            }
            int x2 = anchorX;
            int y2 = anchorY + i * lineStep;
            if ((flags & 0x2B) != 0) {
                if ((flags & 0x08) != 0) {
                    x2 -= positions[(n + 1) << 1];
                } else if ((flags & 0x01) != 0) {
                    x2 -= positions[(n + 1)<<1]>>1;
                }
                if ((flags & 0x20) != 0) {
                    y2 -= (((byte[]) context[7])[1] & 0xFF);
                } else if ((flags & 0x02) != 0) {
                    y2 -= (((byte[]) context[7])[1] & 0xFF) >>1;
                }
            }
            ((boolean[]) context[1])[0] = false;
            drawText(context, text, x2, y2, 0);
        }
        ctxLineStart = -1;
        ctxLineEnd = -1;
        ((int[]) context[0])[7] = ((int[]) context[0])[1];
    }

    private static void measureText(Object[] context, byte[] text) {
        measuredWidth = 0;
        // The height starts at one line, and each line break adds one more line step.
        measuredHeight = ((byte[]) context[7])[0] & 0xFF;
        int width = 0;
        int textIdx = ctxLineStart >= 0 ? ctxLineStart : 0;
        int textQty = ctxLineEnd >= 0 ? ctxLineEnd : text.length;
        for (int i = textIdx; i < textQty; i++) {
            int c = text[i] & 0xFF;
            int chr;
            if (c > 0x20) {
                chr = ((byte[]) context[3])[c] & 0xFF;
            } else if (c == 0x20) {
                width += (((byte[]) context[6])[0] & 0xFF) + ((byte[]) context[14])[0];
                continue;
            } else if (c == 0x0A) {
                if (width > measuredWidth) {
                    measuredWidth = width;
                }
                width = 0;
                measuredHeight += (((int[]) context[0])[0] + (((byte[]) context[7])[0] & 0xFF));
                continue;
            } else if (c == 0x01) {
                // colour code: skip its argument
                ++i;
                continue;
            } else if (c == 0x02) {
                // raw glyph index follows
                chr = text[++i] & 0xFF;
            } else {
                // Other control bytes below 0x20 take no space.
                continue;
            }
            int frm = ((byte[]) context[13])[chr] & 0xFF;
            if (frm == 0) {
                width += ((byte[]) context[6])[0] & 0xFF;
            } else {
                // The advance is the frame width plus a per-glyph offset; frame 0 uses the default
                // width with no offset.
                width += (((byte[]) context[6])[frm] & 0xFF) + ((byte[]) context[14])[chr];
            }
            width += ((byte[]) context[14])[0];
        }
        if (width > measuredWidth) {
            measuredWidth = width;
        }
        // Spacing is added after every glyph, so the last one is removed: two glyphs of width 5
        // with spacing 1 measure 5+1+5+1-1 = 11.
        if (measuredWidth > 0) {
            measuredWidth -= ((byte[]) context[14])[0];
        }
    }

    private static void drawString(Object[] context, String text, int anchorX, int anchorY, int flags) {
        drawText(context, text.getBytes(), anchorX, anchorY, flags);
    }

    private static void drawText(Object[] context, byte[] text, int anchorX, int anchorY, int flags) {

        // Read before it is set, so only an outer call that found it true saves and restores the
        // colour.
        boolean ctxReadyTmp = ((boolean[]) context[1])[0];
        ((boolean[]) context[1])[0] = true;

        int textPosX = anchorX;
        int textPosY = anchorY - ((byte[]) context[15])[0];

        if ((flags & 0x2B) != 0) {
            // Alignment measures only the current line window, so each line of a block is aligned
            // on its own.
            measureText(context, text);
            if ((flags & 0x08) != 0) {
                textPosX -= measuredWidth;
            } else if ((flags & 0x01) != 0) {
                textPosX -= measuredWidth >> 1;
            }
            if ((flags & 0x20) != 0) {
                textPosY -= measuredHeight;
            } else if ((flags & 0x02) != 0) {
                textPosY -= measuredHeight >> 1;
            }
        }

        // The aligned origin becomes the left margin that a line break returns to.
        anchorX = textPosX;
        anchorY = textPosY;

        // remember the current colour so it can be restored afterwards
        if (ctxReadyTmp) {
            ((int[]) context[0])[1] = ((int[]) context[0])[7];
        }

        int textIdx = ctxLineStart >= 0 ? ctxLineStart : 0;
        int textQty = ctxLineEnd >= 0 ? ctxLineEnd : text.length;

        for (int i = textIdx; i < textQty; i++) {

            int c = text[i] & 0xFF;
            int chr;

            if (c > 0x20) {
                chr = ((byte[]) context[3])[c] & 0xFF;
            } else if (c == 0x20) {
                textPosX += (((byte[]) context[6])[0] & 0xFF) + ((byte[]) context[14])[0];
                continue;
            } else if (c == 0x0A) {
                textPosX = anchorX;
                textPosY += (((int[]) context[0])[0] + (((byte[]) context[7])[0] & 0xFF));
                continue;
            } else if (c == 0x01) {
                // colour code: 0xFF restores the saved colour
                c = text[++i] & 0xFF;
                if (c == 0xFF) {
                    ((int[]) context[0])[7] = ((int[]) context[0])[1];
                } else {
                    // Values at or above context[0][5] are ignored and the colour stays unchanged.
                    if (c < ((int[]) context[0])[5]) {
                        ((int[]) context[0])[7] = c;
                    }
                }
                continue;
            } else if (c == 0x02) {
                // raw glyph index follows
                chr = text[++i] & 0xFF;
            } else {
                continue;
            }
            int frm = ((byte[]) context[13])[chr] & 0xFF;
            drawFramePart(context, 0, chr, textPosX, textPosY, 0);
            if (frm == 0) {
                textPosX += ((byte[]) context[6])[0] & 0xFF;
            } else {
                textPosX += (((byte[]) context[6])[frm] & 0xFF) + ((byte[]) context[14])[chr];
            }
            textPosX += ((byte[]) context[14])[0];
        }

        if (ctxReadyTmp) {
            ((int[]) context[0])[7] = ((int[]) context[0])[1];
        }
    }

    // Stores start - 1, every index of the delimiter in [start, end) and end; returns the number of segments.
    private static int findDelimiters(byte[] data, int start, int end, int delimiter, int[] positions) {
        int count = 0;
        positions[0] = start - 1;
        for (int i = start; i < end; i++) {
            if ((data[i] & 0xFF) == delimiter) {
                count++;
                positions[count] = i;
            }
        }
        count++;
        positions[count] = end;
        return count;
    }

    private static void drawWholeText(Object[] context, byte[] text, int anchorX, int anchorY, int flags) {
        drawTextRange(context, text, anchorX, anchorY, flags, 0, text.length);
    }

    private static void drawTextRange(Object[] context, byte[] text, int anchorX, int anchorY, int flags, int start, int end) {
        // Room for 100 entries allows at most 98 line breaks in the range.
        int[] breaks = new int[100];
        int lineCount = findDelimiters(text, start, end, 10, breaks);
        int lineStep = ((int[]) context[0])[0] + (((byte[]) context[7])[0] & 0xFF);
        // The block is shifted up by all but one line step so that the whole block is aligned, not
        // just its first line.
        if ((flags & 0x20) != 0) {
            anchorY -= lineStep * (lineCount - 1);
        } else if ((flags & 0x02) != 0) {
            anchorY -= (lineStep * (lineCount - 1)) >> 1;
        }
        for (int i = 0; i < lineCount; i++) {
            ctxLineStart = breaks[i] + 1;
            ctxLineEnd = breaks[i + 1];
            drawText(context, text, anchorX, anchorY + i * lineStep, flags);
        }
        ctxLineStart = -1;
        ctxLineEnd = -1;
    }

    private static void setPalette(Object[] context, int X) {
        // This uses the same bound as the colour codes in drawText.
        if (X < ((int[]) context[0])[5]) {
            ((int[]) context[0])[7] = X;
        }
    }

    private static int getPalette(Object[] context) {
        return ((int[]) context[0])[7];
    }

    private static short[] dimColors16(int type, short[] colors) {
        if (type < 0) {
            return colors;
        }
        if (type == 0) {
            return null;
        }
        short[] c = new short[colors.length];
        // Types other than 4 return an all-zero array of the same length.
        switch (type) {
            case 4:
                for (int i = 0; i < colors.length; i++) {
                    // Example: 0xF840 gives red (8+15)/2 = 11, green 2, blue 0, which is 0xFB20;
                    // alpha is kept.
                    int a = (colors[i] & 0xF000) >> 12;
                    int r = (colors[i] & 0x0F00) >> 8;
                    int g = (colors[i] & 0x00F0) >> 4;
                    int b = (colors[i] & 0x000F);
                    r = (r + 0x0F) / 2;
                    g /= 2;
                    b /= 2;
                    // Addition binds tighter than shift, so the nibbles are packed in the order a,
                    // r, g, b.
                    c[i] = (short)((((a << 4) + r << 4) + g << 4) + b);
                }
                break;
        }
        return c;
    }

    private static int[] dimColors32(int type, int[] colors) {
        if (type < 0) {
            return colors;
        }
        if (type == 0) {
            return null;
        }
        int[] c = new int[colors.length];
        switch (type) {
            case 4:
                for (int i = 0; i < colors.length; i++) {
                    // Alpha stays in place; example: 0xFF804000 becomes 0xFFBF2000.
                    int a = (colors[i] & 0xFF000000);
                    int r = (colors[i] & 0x00FF0000) >> 16;
                    int g = (colors[i] & 0x0000FF00) >> 8;
                    int b = (colors[i] & 0x000000FF);
                    r = (r + 0xFF) / 2;
                    g /= 2;
                    b /= 2;
                    c[i] = a | (r<<16) | (g<<8) | b;
                }
                break;
        }
        return c;
    }

    private static Object[] createSprite() {
        Object objects[] = allocateArrays(18014467564822529L);
        ((int[]) objects[0])[0] = 0;
        return objects;
    }

    private static Object[] createBlankObject() {
        Object objects[] = allocateArrays(72233550593712130L);
        ((byte[]) objects[2])[0] = -1;
        return objects;
    }

    private static Object[] createState(int sheet, int x, int y, int id) {
        Object objects[] = allocateArrays(72233550593712130L);
        ((byte[]) objects[2])[0] = -1;
        ((int[]) objects[0])[0] = x << 8;
        ((int[]) objects[0])[1] = y << 8;
        ((byte[]) objects[2])[0] = (byte) sheet;
        objects[4] = new int[4];
        ((short[]) objects[3])[3] = (short) id;
        return objects;
    }

    private static void setUpdateDelay(Object[] script, int fontStyle) {
        ((byte[]) script[2])[1] = (byte) fontStyle;
    }



/**
 * All fields are static, so every instance of this canvas shares one game state.
 */
    public static int objectiveStep;
   public static int cycle;
  public static byte[] saveData;
    public static int entrySpawnType;
    public static int opacity;
    public static int entryId;
    public static Object[][] spriteFrames;
    public static Object[] camera;
  public static Object[] pushedBlock;
  public static Object[] capturingActor;
    public static int barColor;
    public static int barColorMin;
    public static int barColorMax;
    public static Object[] hitSource;
    public static Object[] companion;
    public static Object[] partnerEntity;
    public static Object[] attachedEntity;
    public static int score;
    public static Object[] activeBoss;
    public static int perkIndex;
    public static final int MAX_ITEMS;
    public static long splashStartTime;
    public static byte animationFrameDuration;
    public static byte[] tileAttrs;
    
    /**
     * Builds an object of the given type at x, y. createState makes the shared slots, the type
     * goes into byte 3 of slot 2, and each case fills slot 5 with its own int data. Positions in
     * slot 0 are fixed point with 8 fraction bits, so 256 is one pixel and 4096 one 16-pixel tile.
     * The args array is read by index without length checks, so each type must get at least as
     * many entries as its case reads.
     */
    private static Object[] createGameObject(final byte type, final int[] args, final int sheet, final int x, final int y, final int id) {
        final Object[] state = createState(sheet, x, y, id);
        ((byte[])state[2])[3] = type;
        switch (((byte[])state[2])[3]) {
            // Unknown types get only the shared slots from createState, with the type set.
            default: {
                return state;
            }
            case 110: {
                setAnimation(state, args[0]);
                return state;
            }
            case 1: {
                setAnimation(state, args[0]);
                return state;
            }
            case 120: {
                // Types 120 and 121 get the same setup. args[1] goes to index 1 of slot 3, and
                // indices 0 and 2 are -1.
                state[5] = new int[1];
                ((short[])state[3])[2] = -1;
                ((short[])state[3])[0] = -1;
                ((short[])state[3])[1] = (short)args[1];
                return state;
            }
            case 121: {
                state[5] = new int[1];
                ((short[])state[3])[2] = -1;
                ((short[])state[3])[0] = -1;
                ((short[])state[3])[1] = (short)args[1];
                return state;
            }
            case 3: {
                resetPlayerState(state);
                return state;
            }
            case 4: {
                state[5] = new int[11];
                ((int[])state[5])[1] = 1;
                // Two values of byte 0 of slot 2, 37 and 2, get a fixed setup and read args[0] as
                // an animation. Every other value reads args[0] to args[3], and reads args[4] only
                // when args[1] is 1.
                if (((byte[])state[2])[0] == 37) {
                    ((int[])state[5])[2] = 4;
                    ((int[])state[5])[3] = 1;
                    setState(state, 2);
                    setAnimation(state, args[0]);
                    return state;
                }
                if (((byte[])state[2])[0] == 2) {
                    ((int[])state[5])[2] = 1;
                    // An args[0] of -1 selects mode 21 with animation 0 instead of naming an
                    // animation.
                    if (args[0] == -1) {
                        ((int[])state[5])[3] = 21;
                        setState(state, 1);
                        setAnimation(state, 0);
                        return state;
                    }
                    ((int[])state[5])[3] = 1;
                    setState(state, 2);
                    setAnimation(state, args[0]);
                    return state;
                }
                ((int[])state[5])[2] = args[0];
                ((int[])state[5])[3] = args[1];
                ((int[])state[5])[4] = args[2];
                // The mode in index 3 picks the starting state: 0 gives 3, 1 gives 2, 10 gives 5,
                // 21 gives 1, and any other mode gives 0 with animation 0.
                switch (((int[])state[5])[3]) {
                    case 0: {
                        setState(state, 3);
                        break;
                    }
                    case 1: {
                        setState(state, 2);
                        setAnimation(state, args[4]);
                        break;
                    }
                    case 10: {
                        setState(state, 5);
                        break;
                    }
                    case 21: {
                        setState(state, 1);
                        break;
                    }
                    default: {
                        setState(state, 0);
                        setAnimation(state, 0);
                        break;
                    }
                }
                // An args[3] of 0 sets bit 18 (0x40000) of the flag word.
                if (args[3] == 0) {
                    ((int[])state[0])[6] |= 262144;
                }
                return state;
            }
            case 55: {
                state[5] = new int[2];
                ((int[])state[5])[0] = args[0];
                ((int[])state[5])[1] = args[1];
                ((short[])state[3])[0] = -1;
                ((short[])state[3])[2] = -1;
                ((short[])state[3])[1] = 0;
                return state;
            }
            case 87: {
                state[5] = new int[1];
                ((int[])state[5])[0] = args[0];
                ((short[])state[3])[2] = -1;
                ((short[])state[3])[0] = -1;
                ((short[])state[3])[1] = (short)args[0];
                // An args[0] of 0 sets nibble value 3 on the tile one index before this one. Any
                // other value sets it on the tile one index after.
                if (((int[])state[5])[0] == 0) {
                    setTileNibble(tileIndexAt(((int[])state[0])[0], ((int[])state[0])[1]) - 1, 3);
                    return state;
                }
                setTileNibble(tileIndexAt(((int[])state[0])[0], ((int[])state[0])[1]) + 1, 3);
                return state;
            }
            case 5: {
                state[5] = new int[12];
                // args[0] picks the state: 0 gives 5, 1 gives 13, anything else gives 21. args[1]
                // is stored at index 2 and also chosen as the animation.
                if (args[0] == 0) {
                    setState(state, 5);
                }
                else if (args[0] == 1) {
                    setState(state, 13);
                }
                else {
                    setState(state, 21);
                }
                ((int[])state[5])[2] = args[1];
                ((int[])state[5])[1] = 100;
                setAnimation(state, 0 + ((int[])state[5])[2]);
                ((int[])state[5])[5] = randomInt(6);
                ((byte[])state[2])[4] = 20;
                return state;
            }
            case 70: {
                state[5] = new int[3];
                // Bit 0 of args[0] picks the animation base, 11 when clear and 7 when set.
                if ((args[0] & 0x1) == 0x0) {
                    ((int[])state[5])[1] = 11;
                }
                else {
                    ((int[])state[5])[1] = 7;
                }
                if ((args[0] & 0x2) == 0x0) {
                    setState(state, 1);
                }
                else {
                    // With bit 1 set, the object starts in state 4 and plays animation base + 2
                    // through to its end before returning. The loop stops only when isAnimationEnd
                    // reports the end, so that animation must reach one.
                    setState(state, 4);
                    setAnimation(state, ((int[])state[5])[1] + 2);
                    while (!isAnimationEnd(state)) {
                        advanceOrStop(state);
                    }
                }
                ((int[])state[5])[2] = 2 + args[1];
                snapToTileCenter(state);
                ((int[])state[0])[1] -= 256;
                return state;
            }
            case 13: {
                state[5] = new int[4];
                setState(state, 0);
                ((int[])state[5])[1] = randomInt(4);
                ((int[])state[5])[2] = args[1];
                ((int[])state[0])[6] |= 196608;
                snapToTileCenter(state);
                return state;
            }
            case 21: {
                state[5] = new int[1];
                ((int[])state[5])[0] = args[1];
                setAnimation(state, args[0]);
                ((int[])state[0])[6] |= 1114112;
                return state;
            }
            case 15: {
                state[5] = new int[3];
                setState(state, 0);
                ((int[])state[0])[6] |= 1048576;
                return state;
            }
            case 90: {
                state[5] = new int[15];
                ((int[])state[5])[1] = args[0];
                ((int[])state[5])[2] = args[1];
                ((int[])state[5])[3] = args[2];
                ((int[])state[5])[4] = args[3];
                ((int[])state[5])[9] = args[4];
                ((int[])state[5])[8] = args[5];
                ((int[])state[5])[10] = args[6];
                ((int[])state[5])[12] = args[7];
                ((int[])state[5])[11] = args[7];
                ((int[])state[5])[13] = args[8];
                ((int[])state[5])[14] = args[9];
                ((int[])state[5])[7] = -1;
                ((int[])state[0])[6] |= 65536;
                snapToTileCenter(state);
                setState(state, 0);
                return state;
            }
            case 6: {
                state[5] = new int[15];
                setState(state, 0);
                ((int[])state[5])[7] = args[1];
                ((int[])state[5])[14] = args[3];
                // A negative args[4] means a random value from randomInt(4). The value also
                // selects the animation.
                if (args[4] < 0) {
                    ((int[])state[5])[2] = randomInt(4);
                }
                else {
                    ((int[])state[5])[2] = args[4];
                }
                ((int[])state[5])[1] = 100;
                ((int[])state[5])[4] = 0;
                if (args[2] == 1) {
                    ((int[])state[5])[4] = 1;
                }
                ((int[])state[0])[0] = ((((int[])state[0])[0] & 0xFFFFF000) + 2048);
                ((int[])state[0])[1] = ((((int[])state[0])[1] & 0xFFFFF000) + 2048);
                setAnimation(state, 0 + ((int[])state[5])[2]);
                return state;
            }
            case 89: {
                setAnimation(state, 2);
                ((short[])state[3])[1] = (short)randomInt(getFrameCount(GameCanvas.spriteFrames[((byte[])state[2])[0]], ((short[])state[3])[0]));
                ((int[])state[0])[6] |= 65536;
                snapToTileCenter(state);
                return state;
            }
            case 7: {
                state[5] = new int[5];
                ((int[])state[5])[1] = randomInt(4);
                ((int[])state[5])[2] = args[1];
                ((int[])state[5])[3] = args[3] << 8;
                setAnimation(state, 1);
                setState(state, 0);
                ((byte[])state[2])[4] = 0;
                ((int[])state[0])[6] |= 1114112;
                return state;
            }
            case 8: {
                state[5] = new int[10];
                ((int[])state[5])[1] = 1;
                // Only an args[0] of exactly 1 leaves index 1 at 1. Any other value clears it.
                if (args[0] != 1) {
                    ((int[])state[5])[1] = 0;
                }
                ((int[])state[5])[5] = args[1];
                ((int[])state[5])[9] = args[2];
                ((int[])state[5])[3] = randomInt(4);
                ((int[])state[5])[6] = randomInt(50);
                ((int[])state[5])[8] = 20 + randomInt(10);
                // An args[2] of -1 gives state 0, snapped and raised one pixel. Any other value
                // gives state 1 at the unsnapped spawn point.
                if (((int[])state[5])[9] != -1) {
                    setState(state, 1);
                }
                else {
                    setState(state, 0);
                    snapToTileCenter(state);
                    ((int[])state[0])[1] -= 256;
                }
                ((int[])state[0])[6] |= 65536;
                return state;
            }
            case 9: {
                state[5] = new int[66];
                setState(state, 0);
                snapToTileCenter(state);
                ((int[])state[0])[1] += 256;
                ((int[])state[0])[6] |= 65536;
                return state;
            }
            case 10: {
                state[5] = new int[1];
                snapToTileCenter(state);
                ((int[])state[5])[0] = args[0];
                ((int[])state[0])[6] |= 65536;
                ((short[])state[3])[2] = -1;
                ((short[])state[3])[0] = -1;
                ((short[])state[3])[1] = 0;
                return state;
            }
            case 11: {
                state[5] = new int[4];
                ((int[])state[5])[1] = args[0];
                snapToTileCenter(state);
                ((int[])state[0])[1] -= 512;
                ((int[])state[5])[2] = tileIndexAt(((int[])state[0])[0], ((int[])state[0])[1]);
                return state;
            }
            case 12: {
                state[5] = new int[2];
                ((int[])state[5])[0] = 0;
                setAnimation(state, 0);
                // Index 1 records whether the tile under the spawn has type 6.
                if (tileTypeAt(((int[])state[0])[0], ((int[])state[0])[1]) == 6) {
                    ((int[])state[5])[1] = 1;
                }
                else {
                    ((int[])state[5])[1] = 0;
                }
                // Bit 8 is set in the shared tileAttrs array, so creating this object changes the
                // map itself.
                GameCanvas.tileAttrs[tileIndexAt(((int[])state[0])[0], ((int[])state[0])[1])] |= 8;
                return state;
            }
            case 88: {
                state[5] = new int[1];
                ((int[])state[5])[0] = args[0];
                ((short[])state[3])[2] = -1;
                ((short[])state[3])[0] = -1;
                return state;
            }
            case 80: {
                state[5] = new int[6];
                ((int[])state[5])[2] = 0;
                ((int[])state[5])[1] = args[1];
                // An args[0] of 3 or 4 replaces args[1] with 5 or 4. Only args[0] of 1 starts in
                // actor state 9.
                if (args[0] == 3) {
                    ((int[])state[5])[1] = 5;
                }
                else if (args[0] == 4) {
                    ((int[])state[5])[1] = 4;
                }
                if (args[0] == 1) {
                    setBlockState(state, 9);
                }
                else {
                    setBlockState(state, 0);
                }
                snapToTileCenter(state);
                ((int[])state[0])[6] |= 196608;
                return state;
            }
            case 16: {
                state[5] = new int[50];
                ((int[])state[5])[1] = ((int[])state[0])[0];
                ((int[])state[5])[2] = ((int[])state[0])[1];
                ((int[])state[5])[3] = 3;
                // Clears the shared activeBoss. Indices 1 and 2 keep the spawn point. The 50
                // entries are 10 fixed ones plus 40 at indices 10 to 49.
                GameCanvas.activeBoss = null;
                for (int i = 0; i < 40; ++i) {
                    ((int[])state[5])[10 + i] = 0;
                }
                setState(state, 0);
                ((int[])state[0])[6] |= 1114112;
                return state;
            }
            case 23: {
                state[5] = new int[7];
                setState(state, 0);
                ((int[])state[5])[1] = allocRect();
                ((int[])state[5])[2] = -1;
                ((int[])state[5])[3] = -1;
                ((int[])state[5])[6] = 32;
                return state;
            }
            case 24: {
                state[5] = new int[2];
                ((int[])state[5])[0] = 0;
                ((int[])state[5])[1] = args[0];
                setAnimation(state, 0);
                ((int[])state[0])[6] |= 65536;
                ((int[])state[0])[0] = ((((int[])state[0])[0] >> 8) / 16 * 16 << 8);
                ((int[])state[0])[1] = (((((int[])state[0])[1] >> 8) / 16 * 16 + 8) << 8);
                return state;
            }
            case 26: {
                state[5] = new int[6];
                ((int[])state[5])[1] = args[0];
                ((int[])state[5])[2] = args[1];
                ((int[])state[5])[5] = randomInt(2) + 2;
                ((byte[])state[2])[4] = (byte)args[2];
                // Only y is snapped, and x stays where the object was placed.
                snapToTileCenterY(state);
                ((int[])state[0])[1] -= 256;
                setAnimation(state, 0);
                ((int[])state[0])[6] |= 65536;
                return state;
            }
            case 27: {
                state[5] = new int[4];
                ((int[])state[5])[1] = args[0];
                if (args[1] != 0) {
                    ((int[])state[0])[6] |= 0x1;
                }
                ((int[])state[5])[2] = args[2];
                ((int[])state[5])[3] = args[3];
                ((int[])state[5])[0] = 0;
                setAnimation(state, 0);
                ((int[])state[0])[6] |= 65536;
                return state;
            }
            case 28: {
                state[5] = new int[2];
                ((int[])state[5])[0] = 0;
                ((int[])state[5])[1] = args[0];
                snapToTileCenter(state);
                setAnimation(state, 0);
                ((int[])state[0])[6] |= 65536;
                return state;
            }
            case 29: {
                state[5] = new int[5];
                ((int[])state[5])[2] = args[0];
                ((int[])state[5])[1] = args[1];
                ((int[])state[5])[3] = args[2];
                setAnimation(state, 0);
                ((int[])state[0])[6] |= 65536;
                return state;
            }
            case 45: {
                state[5] = new int[4];
                // Horizontal speed is 512 (2 pixels) rightward for directions 1 and 2 and -512
                // otherwise, then halved for direction 2 and above. Example: 0 gives -512, 1 gives
                // 512, 2 gives 256, 3 gives -256. Vertical speed is always -512. Indices 2 and 3
                // hold a target offset by args[0], args[1] pixels.
                if (GameCanvas.direction == 1 || GameCanvas.direction == 2) {
                    ((int[])state[5])[0] = 512;
                }
                else {
                    ((int[])state[5])[0] = -512;
                }
                ((int[])state[5])[1] = -512;
                if (GameCanvas.direction >= 2) {
                    ((int[])state[5])[0] >>= 1;
                }
                ((int[])state[5])[2] = ((int[])state[0])[0] + (args[0] << 8);
                ((int[])state[5])[3] = ((int[])state[0])[1] + (args[1] << 8);
                ((int[])state[0])[6] |= 1048576;
                return state;
            }
            case 30:
            case 31:
            case 32:
            case 34:
            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
            case 40:
            case 41:
            case 42:
            case 44: {
                // Slot 5 holds the type at index 0 followed by args[3] onward, so it needs
                // args.length - 2 entries. Types 37 and 30 get one more, and type 30 writes index
                // 5. Example: 8 args give 6 entries, or 7 for those two types. At least 3 args are
                // needed.
                int dataLength = args.length - 2;
                if (((byte[])state[2])[3] == 37 || ((byte[])state[2])[3] == 30) {
                    ++dataLength;
                }
                state[5] = new int[dataLength];
                ((int[])state[5])[0] = ((byte[])state[2])[3];
                ((int[])state[0])[6] = args[0] << 12;
                System.arraycopy(args, 3, (int[])state[5], 1, args.length - 3);
                // Type 35 always starts with 120 at index 1, replacing the copied args[3].
                if (((byte[])state[2])[3] == 35) {
                    ((int[])state[5])[1] = 120;
                }
                // Type 42 ignores where it sits inside its tile. x and y are floored to the tile's
                // top-left corner, and the area below is then exactly one tile. Example: pixel x
                // 37 becomes 32, stored as 8192.
                if (((byte[])state[2])[3] == 42) {
                    final int tileX = ((int[])state[0])[0] >> 8;
                    final int tileY = ((int[])state[0])[1] >> 8;
                    ((int[])state[0])[0] = (tileX / 16 * 16 << 8);
                    ((int[])state[0])[1] = (tileY / 16 * 16 << 8);
                }
                // The area is left, top, right, bottom in fixed point. args[1] and args[2] give
                // width and height in pixels.
                state[4] = new int[4];
                ((int[])state[4])[0] = ((int[])state[0])[0];
                ((int[])state[4])[1] = ((int[])state[0])[1];
                if (((byte[])state[2])[3] == 42) {
                    ((int[])state[4])[2] = ((int[])state[0])[0] + 4096;
                    ((int[])state[4])[3] = ((int[])state[0])[1] + 4096;
                }
                else {
                    ((int[])state[4])[2] = ((int[])state[0])[0] + (args[1] << 8);
                    ((int[])state[4])[3] = ((int[])state[0])[1] + (args[2] << 8);
                }
                ((boolean[])state[1])[0] = true;
                if (((byte[])state[2])[3] == 30) {
                    // pick the map edge closest to the centre of the area
                    final int centerX = (((int[])state[4])[0] + ((int[])state[4])[2]) / 2 >> 8;
                    final int centerY = (((int[])state[4])[1] + ((int[])state[4])[3]) / 2 >> 8;
                    int minDistance = centerX;
                    int nearestEdge = 2;
                    // mapWidth and mapHeight count 16-pixel tiles, so times 16 gives pixels.
                    final int distRight = GameCanvas.mapWidth * 16 - centerX;
                    if (distRight < minDistance) {
                        minDistance = distRight;
                        nearestEdge = 3;
                    }
                    final int distTop = centerY;
                    if (distTop < minDistance) {
                        minDistance = distTop;
                        nearestEdge = 0;
                    }
                    final int distBottom = GameCanvas.mapHeight * 16 - centerY;
                    // minDistance is not updated here because no edge is tested after the bottom.
                    if (distBottom < minDistance) {
                        nearestEdge = 1;
                    }
                    ((int[])state[5])[5] = nearestEdge;
                    return state;
                }
                if (((byte[])state[2])[3] == 41) {
                    // Type 41 throws away the area built above. The new area is offset from the
                    // spawn point by args[1], args[2] and sized args[3] by args[4] pixels. args[5]
                    // and args[6] give a second point relative to the spawn, and args[7] lands at
                    // index 3 over the copied value. At least 8 args are needed.
                    state[4] = new int[4];
                    ((int[])state[4])[0] = ((int[])state[0])[0] + (args[1] << 8);
                    ((int[])state[4])[1] = ((int[])state[0])[1] + (args[2] << 8);
                    ((int[])state[4])[2] = ((int[])state[4])[0] + (args[3] << 8);
                    ((int[])state[4])[3] = ((int[])state[4])[1] + (args[4] << 8);
                    ((boolean[])state[1])[0] = true;
                    ((int[])state[5])[1] = ((int[])state[0])[0] + (args[5] << 8);
                    ((int[])state[5])[2] = ((int[])state[0])[1] + (args[6] << 8);
                    ((int[])state[5])[3] = args[7];
                    return state;
                }
                if (((byte[])state[2])[3] == 42) {
                    ((int[])state[5])[1] = args[1];
                    return state;
                }
                return state;
            }
            case 43: {
                ((int[])state[0])[6] = args[0] << 12;
                // Slot 5 is as long as args, but only indices 0 to 3 are filled here.
                state[5] = new int[args.length];
                ((int[])state[5])[0] = type;
                ((int[])state[5])[1] = args[1];
                ((int[])state[5])[2] = args[2];
                ((int[])state[5])[3] = args[3];
                // Snaps to the tile's top-left corner, and the area below covers exactly one
                // 16-pixel tile.
                final int tileX = ((int[])state[0])[0] >> 8;
                final int tileY = ((int[])state[0])[1] >> 8;
                ((int[])state[0])[0] = (tileX / 16 * 16 << 8);
                ((int[])state[0])[1] = (tileY / 16 * 16 << 8);
                ((boolean[])state[1])[0] = true;
                state[4] = new int[4];
                ((int[])state[4])[0] = ((int[])state[0])[0];
                ((int[])state[4])[1] = ((int[])state[0])[1];
                ((int[])state[4])[2] = ((int[])state[0])[0] + 4096;
                ((int[])state[4])[3] = ((int[])state[0])[1] + 4096;
                return state;
            }
            case 33: {
                state[5] = new int[args.length];
                ((int[])state[5])[0] = ((byte[])state[2])[3];
                ((int[])state[0])[6] = args[0] << 12;
                // Unlike the group above, the copy starts at args[1], so slot 5 lines up with args
                // one to one.
                System.arraycopy(args, 1, (int[])state[5], 1, args.length - 1);
                if (((byte[])state[2])[3] == 35) {
                    ((int[])state[5])[1] = 120;
                }
                // The area is centred on the spawn point, 6826 units either side horizontally and
                // 5120 (20 pixels) vertically.
                state[4] = new int[4];
                ((int[])state[4])[0] = ((int[])state[0])[0] - 6826;
                ((int[])state[4])[1] = ((int[])state[0])[1] - 5120;
                ((int[])state[4])[2] = ((int[])state[0])[0] + 6826;
                ((int[])state[4])[3] = ((int[])state[0])[1] + 5120;
                ((boolean[])state[1])[0] = true;
                ((int[])state[0])[6] |= 327680;
                ((short[])state[3])[1] = 0;
                ((short[])state[3])[2] = 0;
                ((short[])state[3])[0] = 29;
                return state;
            }
            case 47: {
                state[5] = new int[2];
                ((int[])state[5])[0] = args[2];
                ((int[])state[5])[1] = 0;
                state[4] = new int[4];
                ((int[])state[4])[0] = ((int[])state[0])[0];
                ((int[])state[4])[1] = ((int[])state[0])[1];
                ((int[])state[4])[2] = ((int[])state[0])[0] + (args[0] << 8);
                ((int[])state[4])[3] = ((int[])state[0])[1] + (args[1] << 8);
                ((boolean[])state[1])[0] = true;
                return state;
            }
            case 50: {
                state[5] = new int[1];
                ((int[])state[5])[0] = 0;
                if (args[0] == 0) {
                    setAnimation(state, 0);
                }
                else {
                    setAnimation(state, 7);
                }
                ((int[])state[0])[6] |= 196608;
                return state;
            }
            case 51: {
                setAnimation(state, 0);
                ((int[])state[0])[6] |= 65536;
                return state;
            }
            case 52: {
                setAnimation(state, 1);
                ((int[])state[0])[6] |= 1114112;
                return state;
            }
        }
    }
    
    static {
        GameCanvas.selectedIndex = -1;
        GameCanvas.objectiveStep = 0;
    }

    public static int currentState = -1;
    public static int pendingState = -1;
    public static int menuIndex = 0;
    public static int keyState;
    public static Object[] playerObject;
    public static int bestTime = 32767;
    public static int stageIndex;
    public static int queuedState;
    public static int targetScrollX;
    public static int targetScrollY;
    public static int spawnX;
    public static int spawnY;
    public static int health;
    public static boolean poisoned;
	public static boolean animActive;
    public static boolean scriptFlag;
    public static boolean alarmActive;
    public static int timer;
    public static boolean invulnerable = false;
    public static int timerLimit;
    public static int lives;
    public static int coins;
    public static int ammo;
    public static int energy;
    public static int maxEnergy;
    public static int bonus;
    public static int combo;
    public static int comboTimer;
    public static int shakeTimer;
    public static Object[] specialObjects;
    public static int redrawFlags;
    public static int fullRedraw;
    public static int messageTimer;
    public static int messageIndex;
    public static int popupTextId;
    public static int hintIndex;
    public static Object[][] layerData;
    public static int viewOriginX;
    public static int viewOriginY;
    public static int viewportHeight;
    public static Object[][] entities;
    public static int entityCount;
    public static Object[][] allObjects;
    public static boolean cursorVisible;
    public static Object[] activeObject;

    // Fills obj[6] with count (x, y, z) triples; x and y are offset by the object's position.
    private static void buildVertices(Object[] obj, int count, int[] coords) {
        // coords must hold at least 3 * count values; any earlier obj[6] array is replaced, not
        // extended.
        obj[6] = new int[3 * count];
        int k = 0;
        for (int n = 0; n < count; n++) {
            ((int[]) obj[6])[k] = ((int[]) obj[0])[0] + (coords[k] << 8);
            k++;
            ((int[]) obj[6])[k] = ((int[]) obj[0])[1] + (coords[k] << 8);
            k++;
            ((int[]) obj[6])[k] = coords[k];
            k++;
        }
    }

    private static void applyObjectState(Object[] obj) {
        Object[] o;
        // Dispatches on the type byte obj[2][3]; types with no case do nothing.
        switch (((byte[]) obj[2])[3]) {
            case 6:
                resolveSlot(obj, 7);
                return;

            case 7:
                resolveSlot(obj, 2);
                return;

            case 8:
                resolveSlot(obj, 9);
                if (((int[]) obj[5])[9] == -1) {
                    setTileNibble(tileIndexAt(((int[]) obj[0])[0], ((int[]) obj[0])[1]), 1);
                }
                return;

            case 10:
                if (((int[]) obj[5])[0] != 0 && ((int[]) obj[5])[0] != 1) {
                    setTileNibble(tileIndexAt(((int[]) obj[0])[0], ((int[]) obj[0])[1]), 4);
                    // Two identical commands are queued at the object's pixel position, the
                    // fixed-point coordinates shifted right by 8.
                    o = createGameObject((byte) 16, null, 30, ((int[]) obj[0])[0] >> 8, ((int[]) obj[0])[1] >> 8, -1);
                    queueObject(o);
                    o = createGameObject((byte) 16, null, 30, ((int[]) obj[0])[0] >> 8, ((int[]) obj[0])[1] >> 8, -1);
                    queueObject(o);
                    return;
                } else {
                    setTileNibble(tileIndexAt(((int[]) obj[0])[0], ((int[]) obj[0])[1]), 13);
                    return;
                }

            case 13:
                resolveSlot(obj, 2);
                return;

            case 21:
                resolveSlot(obj, 0);
                return;

            case 24:
                // Tile value is 3 while state obj[5][0] is below 4, otherwise 0. Value 0 also sets
                // bit 0x1000 on the object found by findObjectSlotById and value 3 clears it;
                // paintObject draws type 30 only while that bit is set.
                int i = 0;
                if (((int[]) obj[5])[0] < 4) {
                    i = 3;
                }
                // Sets a 2x2 block of tiles: the object's tile, its left neighbour and the row above.
                int tileIdx;
                setTileNibble((tileIdx = tileIndexAt(((int[]) obj[0])[0], ((int[]) obj[0])[1])) - 1, i);
                setTileNibble(tileIdx, i);
                int upperIdx;
                setTileNibble((upperIdx = tileIdx - mapWidth) - 1, i);
                setTileNibble(upperIdx, i);
                setAnimation(obj, ((int[]) obj[5])[0]);
                int objIdx;
                // A result of -1 means no object was found, and no flag is changed.
                if ((objIdx = findObjectSlotById(((int[]) obj[5])[1])) != -1) {
                    if (i == 0) {
                        ((int[]) allObjects[objIdx][0])[6] |= 0x1000;
                    } else {
                        ((int[]) allObjects[objIdx][0])[6] &= 0xffffefff;
                    }
                }
                return;

            case 27:
                resolveSlot(obj, 1);
                return;

            case 37:
                ((int[]) obj[5])[4] = findObjectSlotById(((int[]) obj[5])[2]);
                return;

            case 80:
                if (((int[]) obj[5])[0] == 9) {
                    // Steps the animation to its last frame within this one call, before the
                    // terrain is refreshed and the tile is cleared to 0.
                    while (!isAnimationEnd(obj)) {
                        nextFrame(obj);
                    }
                    updateGroundType(obj);
                    setTileNibble(tileIndexAt(((int[]) obj[0])[0], ((int[]) obj[0])[1]), 0);
                } else if (((int[]) obj[5])[0] == 3) {
                    setTileNibble(tileIndexAt(((int[]) obj[0])[0], ((int[]) obj[0])[1]), ((int[]) obj[5])[2]);
                } else {
                    ((byte[]) obj[2])[2] = 6;
                    if (((int[]) obj[5])[1] == 5 || ((int[]) obj[5])[1] == 4) {
                        setTileNibble(tileIndexAt(((int[]) obj[0])[0], ((int[]) obj[0])[1]), 4);
                    } else {
                        updateGroundType(obj);
                        setTileNibble(tileIndexAt(((int[]) obj[0])[0], ((int[]) obj[0])[1]), 5);
                    }
                }
                return;

            case 89:
                if ((((int[]) obj[0])[6] & 0x40000) == 0) {
                    setTileNibble(tileIndexAt(((int[]) obj[0])[0], ((int[]) obj[0])[1]), 12);
                } else {
                    setTileNibble(tileIndexAt(((int[]) obj[0])[0], ((int[]) obj[0])[1]), 0);
                }
                return;

            case 90:
                // Runs only when slot 7 is -1 and slot 8 holds an id.
                if (((int[]) obj[5])[7] == -1 && ((int[]) obj[5])[8] != -1) {
                    for (int n = 0; n < entityCount; n++) {
                        // Null slots are skipped. Every actor whose id matches is released, not
                        // just the first one. Type 0 then makes writeObjectState skip that actor.
                        if (entities[n] != null && ((short[]) entities[n][3])[3] == ((int[]) obj[5])[8]) {
                            removeActor(entities[n]);
                            ((byte[]) entities[n][2])[3] = 0;
                        }
                    }
                }
                return;

            default:
                return;
        }
    }

    /**
     * Advances one object by one frame, dispatching on its type byte obj[2][3].
     */
    private static void updateObject(Object[] obj) {
        // Objects with a pending delay only count it down this frame.
        if (((byte[]) obj[2])[1] > 0) {
            ((byte[]) obj[2])[1] -= 1;
            return;
        }
        // Bit 0x40000 stops both updating and drawing. Bit 0x80000 stops only updating, so such
        // objects are still painted.
        if ((((int[]) obj[0])[6] & 0x40000) != 0) {
            return;
        }
        if ((((int[]) obj[0])[6] & 0x80000) != 0) {
            return;
        }
        ((int[]) obj[0])[2] = ((int[]) obj[0])[0];
        ((int[]) obj[0])[3] = ((int[]) obj[0])[1];
        switch (((byte[]) obj[2])[3]) {
            case 1:
                advanceOrStop(obj);
                return;

            case 3:
                return;

            case 4:
                updatePerson(obj);
                return;

            case 5:
                updateGuard(obj);
                return;

            case 6:
                updateBeast(obj);
                return;

            case 7:
                updateChaser(obj);
                return;

            case 8:
                updateLurker(obj);
                return;

            case 9:
                updateBomb(obj);
                return;

            case 11:
                updatePickup(obj);
                return;

            case 12:
                updateGrassFire(obj);
                return;

            case 13:
                updateCritter(obj);
                return;

            case 15:
                updateSwooper(obj);
                return;

            case 16:
                updateChain(obj);
                return;

            case 21:
                advanceOrStop(obj);
                return;

            case 23:
                updateHitbox(obj);
                return;

            case 24:
                advanceOrStop(obj);
                return;

            case 26:
                updateRam(obj);
                return;

            case 27:
                updateLever(obj);
                return;

            case 28:
                updateBarrel(obj);
                return;

            case 29:
                updateLaunchTrap(obj);
                break;

            case 30:
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
            case 40:
            case 41:
            case 42:
            case 43:
            case 44:
                updateTrigger(obj);
                return;

            case 45:
                updateParticle(obj);
                return;

            case 47:
                updateSaveSpot(obj);
                return;

            case 50:
                updatePump(obj);
                return;

            case 51:
                advanceOrStop(obj);
                return;

            case 52:
                advanceOrStop(obj);
                return;

            case 70:
                updateSwing(obj);
                return;

            case 80:
                updateBlock(obj);
                return;

            case 89:
                advanceOrStop(obj);
                return;

            case 90:
                updateSpawner(obj);
                return;

            default:
                break;
        }
    }

    /**
     * Draws one object by type. Objects with a pending delay or bit 0x40000 are not drawn.
     */
    private static void paintObject(Object[] obj, Graphics g) {
        if (((byte[]) obj[2])[1] > 0) {
            return;
        }
        if ((((int[]) obj[0])[6] & 0x40000) != 0) {
            return;
        }
        switch (((byte[]) obj[2])[3]) {
            case 1:
            case 12:
            case 51:
            case 110:
            case 120:
                drawActorOnScreen(obj, g);
                return;

            case 3:
                drawPlayer(obj, g);
                return;

            case 4:
                drawPerson(obj, g);
                return;

            case 5:
                drawGuard(obj, g);
                return;

            case 6:
                drawBeast(obj, g);
                return;

            case 7:
                spawnChaserTrail(obj);
                return;

            case 8:
                drawLurker(obj, g);
                return;

            case 9:
                drawBomb(obj, g);
                return;

            case 10:
                drawSwitch(obj, g);
                return;

            case 11:
                drawPickup(obj, g);
                return;

            case 13:
                drawCritter(obj, g);
                return;

            case 15:
                drawSwooper(obj, g);
                return;

            case 16:
                drawChainSegments(obj, g);
                return;

            case 21:
                drawRoomSign(obj, g);
                return;

            case 23:
                return;

            case 24:
                drawActorOnScreen(obj, g);
                return;

            case 25:
                // Because + binds tighter than >>, position and camera are added in fixed point
                // and then shifted, and only then is the screen offset added: 0x1480 + 0x0200 =
                // 0x1680, which becomes 22 px. The marker sets bit 0x100000 on every draw.
                drawMarker(
                        g,
                        (((int[]) obj[0])[0] + ((int[]) camera[0])[0] >> 8) + viewOriginX,
                        (((int[]) obj[0])[1] + ((int[]) camera[0])[1] >> 8)
                        + viewOriginY, 0xff0000, false);
                ((int[]) obj[0])[6] |= 0x100000;
                return;

            case 26:
                drawSprite(obj, g);
                return;

            case 27:
                drawLever(obj, g);
                return;

            case 28:
                drawBarrel(obj, g);
                return;

            case 29:
                drawLaunchTrap(obj, g);
                break;

            case 30:
                // Types 30 and 33 with no match fall out of the switch and draw nothing.
                if ((((int[]) obj[0])[6] & 0x1000) != 0) {
                    drawExitMarker(obj, g);
                    return;
                }
                break;

            case 33:
                // activeObject is compared by reference, so an equal but separate array does not
                // count.
                if ((cursorVisible) && (activeObject == obj)) {
                    drawActorOnScreen(obj, g);
                    return;
                }
                break;

            case 45:
                drawDot(obj, g);
                return;

            case 47:
                drawSaveSpot(obj);
                return;

            case 50:
                drawPump(obj, g);
                return;

            case 52:
                ((byte[]) obj[2])[0] = 17;
                // Drawn twice, with frame byte 17 and then 16. Byte 0 is left at 16 afterward,
                // whatever it held before.
                drawActorOnScreen(obj, g);
                ((byte[]) obj[2])[0] = 16;
                drawActorOnScreen(obj, g);
                return;

            case 55:
                drawAnimated(obj, g);
                return;

            case 70:
                drawSwing(obj, g);
                return;

            case 80:
                drawBlock(obj, g);
                return;

            case 87:
                drawActorFrame(obj, g);
                return;

            case 88:
                drawActorSprite(obj, g);
                return;

            case 89:
                drawActorOnScreen(obj, g);
                return;

            case 90:
                drawSpawner(obj, g);
                return;

            case 121:
                // Same order as the marker: fixed-point sum, then shift, then screen offset.
                drawTableString(spriteFrames[((byte[]) obj[2])[0]], g,
                        ((short[]) obj[3])[1],
                        (((int[]) camera[0])[0] + ((int[]) obj[0])[0] >> 8)
                        + viewOriginX,
                        (((int[]) camera[0])[1] + ((int[]) obj[0])[1] >> 8)
                        + viewOriginY, 0);
                return;

            default:
                break;
        }
    }

    // Writes the object's id, type and type-specific state into buf at offset i; returns the byte count.
    private static int writeObjectState(Object[] obj, byte[] buf, int i) {
        // Objects with id -1 or type 0 write nothing and return 0.
        if (((short[]) obj[3])[3] == -1) {
            return 0;
        }
        if (((byte[]) obj[2])[3] == 0) {
            return 0;
        }
        int start = i;
        // Record layout: 2-byte id, 1 type byte, then the payload for that type.
        i = writeShort(buf, i, ((short[]) obj[3])[3]);
        buf[(i++)] = ((byte[]) obj[2])[3];
        switch (((byte[]) obj[2])[3]) {
            case 3:
                // Positions are saved as whole pixels, so the 8 fraction bits are dropped: 0x2580
                // is saved as 37.
                i = writeShort(buf, i, (short) (((int[]) obj[0])[0] >> 8));
                i = writeShort(buf, i, (short) (((int[]) obj[0])[1] >> 8));
                // Type 3 saves the global health and alarmActive, not fields of the object. Health
                // keeps only its low 8 bits.
                buf[(i++)] = (byte) health;
                buf[(i++)] = (byte) (((alarmActive)) ? 1 : 0);
                break;
            case 4:
                i = writeShort(buf, i, (short) (((int[]) obj[0])[0] >> 8));
                i = writeShort(buf, i, (short) (((int[]) obj[0])[1] >> 8));
                i = writeInt(buf, i, ((int[]) obj[0])[6]);
                buf[(i++)] = (byte) ((int[]) obj[5])[0];
                // The extra byte is present only when the state is 2, so a reader must check the
                // state byte before reading it.
                if (((int[]) obj[5])[0] == 2) {
                    buf[(i++)] = (byte) ((short[]) obj[3])[0];
                }
                break;
            case 5:
                i = writeShort(buf, i, (short) (((int[]) obj[0])[0] >> 8));
                i = writeShort(buf, i, (short) (((int[]) obj[0])[1] >> 8));
                i = writeInt(buf, i, ((int[]) obj[0])[6]);
                buf[(i++)] = (byte) ((int[]) obj[5])[4];
                buf[(i++)] = (byte) ((int[]) obj[5])[0];
                buf[(i++)] = (byte) ((short[]) obj[3])[0];
                break;
            case 6:
                i = writeShort(buf, i, (short) (((int[]) obj[0])[0] >> 8));
                i = writeShort(buf, i, (short) (((int[]) obj[0])[1] >> 8));
                break;
            case 7:
                i = writeShort(buf, i, (short) (((int[]) obj[0])[0] >> 8));
                i = writeShort(buf, i, (short) (((int[]) obj[0])[1] >> 8));
                i = writeInt(buf, i, ((int[]) obj[0])[6]);
                break;
            case 8:
                buf[(i++)] = (byte) ((int[]) obj[5])[0];
                break;
            case 9:
                // Types 9, 21 and 89 save only bit 0x40000, as 1 or 0.
                buf[(i++)] = (byte) ((((int[]) obj[0])[6] & 0x40000) != 0 ? 1 : 0);
                break;
            case 11:
                i = writeInt(buf, i, ((int[]) obj[0])[6]);
                break;
            case 21:
                buf[(i++)] = (byte) ((((int[]) obj[0])[6] & 0x40000) != 0 ? 1 : 0);
                break;
            case 24:
                buf[(i++)] = (byte) ((int[]) obj[5])[0];
                break;
            case 27:
                buf[(i++)] = (byte) ((int[]) obj[5])[0];
                break;
            // Types 33 and 43 are left out of this list. Type 33 has its own case below, and type
            // 43 writes only the 3-byte header.
            case 30:
            case 31:
            case 32:
            case 34:
            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
            case 40:
            case 41:
            case 42:
            case 44:
                i = writeInt(buf, i, ((int[]) obj[0])[6]);
                break;
            case 33:
                i = writeInt(buf, i, ((int[]) obj[0])[6]);
                i = writeInt(buf, i, ((int[]) obj[5])[2]);
                i = writeInt(buf, i, ((int[]) obj[5])[3]);
                break;
            case 50:
                i = writeShort(buf, i, (short) (((int[]) obj[0])[0] >> 8));
                i = writeShort(buf, i, (short) (((int[]) obj[0])[1] >> 8));
                buf[(i++)] = (byte) ((short[]) obj[3])[0];
                break;
            case 51:
                buf[(i++)] = (byte) ((short[]) obj[3])[0];
                break;
            case 52:
                buf[(i++)] = (byte) ((short[]) obj[3])[0];
                break;
            case 70:
                i = writeShort(buf, i, (short) (((int[]) obj[0])[0] >> 8));
                i = writeShort(buf, i, (short) (((int[]) obj[0])[1] >> 8));
                // Saves 1 only for state 4, so any other state is saved as 0.
                buf[(i++)] = (byte) (((((int[]) obj[5])[0] == 4)) ? 1 : 0);
                break;
            case 80:
                i = writeShort(buf, i, (short) (((int[]) obj[0])[0] >> 8));
                i = writeShort(buf, i, (short) (((int[]) obj[0])[1] >> 8));
                buf[(i++)] = (byte) ((int[]) obj[5])[0];
                buf[(i++)] = (byte) ((int[]) obj[5])[2];
                break;
            case 89:
                buf[(i++)] = (byte) ((((int[]) obj[0])[6] & 0x40000) != 0 ? 1 : 0);
                break;
            default:
                break;
        }

        // Returns the number of bytes written. The largest record is 15 bytes (type 33), and buf
        // must have that much room past i.
        return (i - start);
    }


    public static int gameMode;
    public static int nextGameMode = -1;
    public static int keyTrigger;
    public static int keyRelease;
    public static Object[][] spriteDefs;
    public static Object[] aimTarget;
    /**
     * 32767 is the largest short value.
     */
    public static int timeLimit = 32767;
    public static int gameState;
    public static int nextState;
    public static int queuedScene;
    public static int lastState;
    public static int facing;
    public static int pendingFacing;
    public static int sideFacing;
    public static int slideDirection;
    public static int diagonalDirection;
    public static int stageTime;
    public static int idleTimer;
    public static int playerCharge;
    public static int hurtTimer;
    public static int targetIndex;
    public static int targetTimer;
    public static int velocityX;
    public static int velocityY;
    public static int accelX;
    public static int accelY;
    public static int offsetX;
    public static int offsetY;
    public static boolean charging;
    public static boolean godMode = false;
    public static int effectType;
    public static int effectTimer;
    public static boolean cheatEnabled = false;
    public static boolean hudHidden;
    public static int dashBackTimer;
    public static int dashDistance;
    /**
     * The direction index is used as 0 up, 1 down, 2 left, 3 right; actions are often chosen as a
     * base plus this index.
     */
    public static final int[] dirDx = {0, 0, -1, 1};
    public static final int[] dirDy = {-1, 1, 0, 0};
    public static short savedFrame;
    public static Image scratchImage = Image.createImage(80, 80);
    public static final int screenLayout;
    public static int eventFlags;
    public static long startTime;
    public static boolean dashing;
    public static int knockbackX;
    public static int knockbackY;
    public static int knockbackTimer;
    public static int knockbackStep;
    public static int fallTimer;
    public static int mapId;
    public static Object[] listObject;
    public static int screenOffsetX;
    public static int screenOffsetY;

    // Reads the actor's initial data by its type; positions are stored as 8.8 fixed point.
    // Returns the number of bytes consumed.
    private static int readObjectState(Object[] actor, byte[] data, int offset) {
        int start = offset;
        // Byte 3 of actor[2] selects the record layout. Each case must advance offset by exactly
        // the bytes it reads, or every later record is misread. Unknown types consume nothing.
        switch (((byte[]) actor[2])[3]) {
            case 3:
                ((int[]) actor[0])[0] = readShort(data, offset) << 8;
                offset += 2;
                ((int[]) actor[0])[1] = readShort(data, offset) << 8;
                offset += 2;
                health = data[offset++] & 0xff;
                alarmActive = data[offset++] == 1;
                break;
            case 4:
                ((int[]) actor[0])[0] = readShort(data, offset) << 8;
                offset += 2;
                ((int[]) actor[0])[1] = readShort(data, offset) << 8;
                offset += 2;
                ((int[]) actor[0])[6] = readInt(data, offset);
                offset += 4;
                setState(actor, data[offset++] & 0xff);
                // The record length depends on the mode just read: the extra action byte exists
                // only when the mode is 2.
                if (((int[]) actor[5])[0] == 2) {
                    setAnimation(actor, data[offset++] & 0xff);
                }
                break;
            case 5:
                ((int[]) actor[0])[0] = readShort(data, offset) << 8;
                offset += 2;
                ((int[]) actor[0])[1] = readShort(data, offset) << 8;
                offset += 2;
                ((int[]) actor[0])[6] = readInt(data, offset);
                offset += 4;
                ((int[]) actor[5])[4] = data[offset++];
                setState(actor, data[offset++] & 0xff);
                setAnimation(actor, data[offset++] & 0xff);
                // Mode 7 read from data is replaced by mode 8, with field 3 set to 10 and the
                // action taken from field 2.
                if (((int[]) actor[5])[0] == 7) {
                    setState(actor, 8);
                    ((int[]) actor[5])[3] = 10;
                    setAnimation(actor, 0 + ((int[]) actor[5])[2]);
                }
                break;
            case 6:
                ((int[]) actor[0])[0] = readShort(data, offset) << 8;
                offset += 2;
                ((int[]) actor[0])[1] = readShort(data, offset) << 8;
                offset += 2;
                setState(actor, 0);
                break;
            case 7:
                ((int[]) actor[0])[0] = readShort(data, offset) << 8;
                offset += 2;
                ((int[]) actor[0])[1] = readShort(data, offset) << 8;
                offset += 2;
                ((int[]) actor[0])[6] = readInt(data, offset);
                offset += 4;
                break;
            case 8:
                setState(actor, data[offset++]);
                break;
            case 9:
                if (data[offset++] == 0) {
                    ((int[]) actor[0])[6] &= ~0x40000;
                    break;
                }
                ((int[]) actor[0])[6] |= 0x40000;
                break;
            case 11:
                ((int[]) actor[0])[6] = readInt(data, offset);
                offset += 4;
                break;
            case 21:
                if (data[offset++] == 0) {
                    ((int[]) actor[0])[6] &= ~0x40000;
                    break;
                }
                ((int[]) actor[0])[6] |= 0x40000;
                break;
            case 24:
                ((int[]) actor[5])[0] = data[offset++];
                break;
            case 27:
                setState(actor, data[offset++]);
                break;
            case 30:
            case 31:
            case 32:
            case 34:
            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
            case 40:
            case 41:
            case 42:
            case 44:
                ((int[]) actor[0])[6] = readInt(data, offset);
                offset += 4;
                break;
            case 33:
                ((int[]) actor[0])[6] = readInt(data, offset);
                offset += 4;
                ((int[]) actor[5])[2] = readInt(data, offset);
                offset += 4;
                ((int[]) actor[5])[3] = readInt(data, offset);
                offset += 4;
                break;
            case 50:
                ((int[]) actor[0])[0] = readShort(data, offset) << 8;
                offset += 2;
                ((int[]) actor[0])[1] = readShort(data, offset) << 8;
                offset += 2;
                ((short[]) actor[3])[0] = (short) (data[offset++] & 0xff);
                if (((short[]) actor[3])[0] == 5) {
                    // Action 5 starts on its final frame.
                    while (!isAnimationEnd(actor)) {
                        nextFrame(actor);
                    }
                    break;
                }
                if (((short[]) actor[3])[0] == 6) {
                    ((byte[]) actor[2])[2] = 2;
                }
                break;
            case 51:
                setAnimation(actor, data[offset++] & 0xff);
                break;
            case 52:
                setAnimation(actor, data[offset++] & 0xff);
                if (((short[]) actor[3])[0] < 2) {
                    ((byte[]) actor[2])[2] = 7;
                    break;
                }
                ((byte[]) actor[2])[2] = 2;
                break;
            case 70:
                ((int[]) actor[0])[0] = readShort(data, offset) << 8;
                offset += 2;
                ((int[]) actor[0])[1] = readShort(data, offset) << 8;
                offset += 2;
                // The byte is read in place and consumed by the offset++ below on both branches.
                if (data[offset] == 0) {
                    setState(actor, 1);
                } else {
                    setState(actor, 4);
                    setAnimation(actor, ((int[]) actor[5])[1] + 2);
                    // This plays the action through to its last frame so the actor starts in its
                    // end pose. The loop stops before updateAnimation would clear the type byte.
                    while (!isAnimationEnd(actor)) {
                        advanceOrStop(actor);
                    }
                }
                offset++;
                break;
            case 80:
                {
                    ((int[]) actor[0])[0] = readShort(data, offset) << 8;
                    offset += 2;
                    ((int[]) actor[0])[1] = readShort(data, offset) << 8;
                    offset += 2;
                    snapToTileCenter(actor);
                    int itemType;
                    // Item types 10 and 6 are loaded as type 9.
                    if ((itemType = data[offset++] & 0xff) == 10 || itemType == 6) {
                        itemType = 9;
                    }
                    setBlockState(actor, itemType);
                    ((int[]) actor[5])[2] = data[offset++] & 0xff;
                    break;
                }
            case 89:
                if (data[offset++] == 0) {
                    ((int[]) actor[0])[6] &= ~0x40000;
                    break;
                }
                ((int[]) actor[0])[6] |= 0x40000;
                break;
            default:
                break;
        }
        return offset - start;
    }

    private static void setState(Object[] actor, int mode) {
        ((int[]) actor[5])[0] = mode;
    }

    // Removes a finished non-looping animation, otherwise advances it.
    private static void advanceOrStop(Object[] actor) {
        // Flag 0x10000 marks a looping actor. Without it, a finished animation sets the type byte
        // to 0 instead of advancing.
        if (isAnimationEnd(actor) && (((int[]) actor[0])[6] & 0x10000) == 0) {
            ((byte[]) actor[2])[3] = 0;
            return;
        }
        nextFrame(actor);
    }

    private static void paintActor(Object[] actor, Graphics graphics) {
        drawActorOnScreen(actor, graphics);
    }

    private static void setAnimation(Object[] actor, int action) {
        // This does nothing when the action is already current. To restart a running action, set a
        // different action first, as startCompanionEvent does.
        if (action != ((short[]) actor[3])[0]) {
            ((short[]) actor[3])[0] = (short) action;
            ((short[]) actor[3])[1] = 0;
            ((short[]) actor[3])[2] = 0;
            ((int[]) actor[0])[4] = 0;
            ((int[]) actor[0])[5] = 0;
            ((boolean[]) actor[1])[0] = false;
            if ((((int[]) actor[0])[6] & 0x20000) != 0) {
                applyFrameOffset(actor);
            }
        }
    }

    // Replaces the previous frame's offset with the current frame's offset, mirrored by the flip flags.
    private static void applyFrameOffset(Object[] actor) {
        ((int[]) actor[0])[0] -= ((int[]) actor[0])[4];
        ((int[]) actor[0])[1] -= ((int[]) actor[0])[5];
        int frameIndex = ((short[]) spriteDefs[((byte[]) actor[2])[0]][19])[((short[]) actor[3])[0]] + ((short[]) actor[3])[1];
        ((int[]) actor[0])[4] = (((byte[]) spriteDefs[((byte[]) actor[2])[0]][22])[frameIndex] << 8) * 1 / 1;
        if ((((int[]) actor[0])[6] & 1) != 0) {
            ((int[]) actor[0])[4] = -((int[]) actor[0])[4];
        }
        ((int[]) actor[0])[5] = (((byte[]) spriteDefs[((byte[]) actor[2])[0]][23])[frameIndex] << 8) * 1 / 1;
        if ((((int[]) actor[0])[6] & 2) != 0) {
            ((int[]) actor[0])[5] = -((int[]) actor[0])[5];
        }
        ((int[]) actor[0])[0] += ((int[]) actor[0])[4];
        ((int[]) actor[0])[1] += ((int[]) actor[0])[5];
    }

    private static boolean isAnimationEnd(Object[] actor) {
        // The animation is finished on the last frame, and on its last tick unless the frame
        // duration is 0. With 4 frames of duration 3, that is frame 3, tick 2.
        if (((short[]) actor[3])[1] != getFrameCount(spriteDefs[((byte[]) actor[2])[0]], ((short[]) actor[3])[0]) - 1) {
            return false;
        }
        int duration;
        if ((duration = getFrameDuration(spriteDefs[((byte[]) actor[2])[0]], ((short[]) actor[3])[0], ((short[]) actor[3])[1])) != 0
                && ((short[]) actor[3])[2] != duration - 1) {
            return false;
        }
        return true;
    }

    private static void drawActorAt(Object[] actor, Graphics graphics, int x, int y) {
        // Bit 0x10000 is the loop flag and is removed so that only the draw flags reach the
        // renderer.
        if (((short[]) actor[3])[2] >= 0) {
            drawAnimFrame(spriteDefs[((byte[]) actor[2])[0]], graphics, ((short[]) actor[3])[0], ((short[]) actor[3])[1], x, y,
                    ((int[]) actor[0])[6] & ~0x10000);
            return;
        }
        if (((short[]) actor[3])[0] >= 0) {
            drawFrameAt(spriteDefs[((byte[]) actor[2])[0]], graphics, ((short[]) actor[3])[0], x, y, ((int[]) actor[0])[6] & ~0x10000);
            return;
        }
        if (((short[]) actor[3])[1] >= 0) {
            drawTileOn(spriteDefs[((byte[]) actor[2])[0]], graphics, ((short[]) actor[3])[1], x, y, ((int[]) actor[0])[6] & ~0x10000);
        }
    }

    private static void drawActorOnScreen(Object[] actor, Graphics graphics) {
        // A sprite index of -1 marks an actor with nothing to draw, and such an actor also never
        // advances.
        if (((byte[]) actor[2])[0] == -1) {
            return;
        }
        // The frame offset is subtracted again, so the sprite is drawn at the position it had
        // before offsets were applied. The >> 8 converts 8.8 fixed point to pixels.
        drawActorAt(actor, graphics, (((int[]) actor[0])[0] + ((int[]) camera[0])[0] - ((int[]) actor[0])[4] >> 8) + screenOffsetX,
                (((int[]) actor[0])[1] + ((int[]) camera[0])[1] - ((int[]) actor[0])[5] >> 8) + viewOriginY);
    }

    private static void nextFrame(Object[] actor) {
        if (((byte[]) actor[2])[0] == -1) {
            return;
        }
        // A negative tick marks a static actor that never advances. drawActorAt then draws the
        // whole action or a single module instead.
        if (((short[]) actor[3])[2] < 0) {
            return;
        }
        int duration;
        // A frame duration of 0 holds the current frame indefinitely.
        if ((duration = getFrameDuration(spriteDefs[((byte[]) actor[2])[0]], ((short[]) actor[3])[0], ((short[]) actor[3])[1])) == 0) {
            return;
        }
        ((short[]) actor[3])[2]++;
        if (duration > ((short[]) actor[3])[2]) {
            return;
        }
        ((short[]) actor[3])[2] = 0;
        ((short[]) actor[3])[1]++;
        ((boolean[]) actor[1])[0] = false;
        if (((short[]) actor[3])[1] >= getFrameCount(spriteDefs[((byte[]) actor[2])[0]], ((short[]) actor[3])[0])) {
            ((short[]) actor[3])[1] = 0;
            ((int[]) actor[0])[4] = 0;
            ((int[]) actor[0])[5] = 0;
        }
        // Flag 0x20000 moves the actor by each frame's offset as the frames change.
        if ((((int[]) actor[0])[6] & 0x20000) != 0) {
            applyFrameOffset(actor);
        }
    }

    private static void resetToIdle(Object[] actor) {
        changeScene(actor, 0);
        velocityX = 0;
        velocityY = 0;
        offsetX = 0;
        offsetY = 0;
        snapToTileCenter(actor);
    }

    private static void resetPlayerState(Object[] actor) {
        diagonalDirection = -1;
        slideDirection = -1;
        queuedScene = -1;
        playerCharge = 0;
        ((int[]) actor[0])[6] &= ~0xc0001;
        lastState = -1;
        hurtTimer = 0;
        heldItem = -1;
        dashing = false;
        knockbackX = 0;
        knockbackY = 0;
        knockbackTimer = 0;
        knockbackStep = 0;
        targetIndex = -1;
        targetTimer = 0;
        charging = false;
        // This runs last so that the idle state is chosen after facing and other fields are reset.
        resetToIdle(actor);
    }

    private static void startCompanionEvent(Object[] actor) {
        direction = 2;
        changeScene(actor, 120);
        ((int[]) attachedEntity[5])[0] = 12;
        // Switching to action 0 first forces action 120 to restart from frame 0, even if the
        // companion was already playing it. The four updates then skip its opening frames.
        setAnimation(attachedEntity, 0);
        setAnimation(attachedEntity, 120);
        for (int step = 0; step < 4; step++) {
            advanceOrStop(attachedEntity);
        }
    }

    private static void startCutsceneEvent(Object[] actor) {
        direction = 2;
        dashDistance = 128;
        dashBackTimer = 6;
        changeScene(actor, 123);
        setAnimation(actor, 83);
        setAnimation(attachedEntity, 50);
        ((int[]) attachedEntity[0])[6] |= 0x80000;
        dirtyFlags |= 2;
    }

    private static boolean isControllable() {
        if (gameState >= 0 && gameState <= 8) {
            return true;
        }
        return false;
    }

    private static void hitPlayer(Object[] actor, int damage, int chance) {
        // Only states 0 to 8 are interrupted by the hit reaction.
        if (isControllable()) {
            changeScene(actor, 60);
        }
        // chance is a percentage, so 100 always deals damage and 0 never does. hitSource is
        // cleared whether or not damage landed.
        if (randomInt(100) < chance) {
            takeDamage(actor, damage);
        }
        aimTarget = null;
    }

    // Pushes the actor away from the point (fromX, fromY) by the given distance.
    private static void pushAwayFrom(Object[] actor, int distance, int fromX, int fromY) {
        // Actors are not pushed while in states 110 to 118.
        if (gameState >= 110 && gameState <= 118) {
            return;
        }
        int dx = ((int[]) actor[0])[0] - fromX;
        int dy = ((int[]) actor[0])[1] - fromY;
        int length;
        // The squared sum of the 8.8 deltas is shifted down by 16, so length is in whole pixels.
        // For example, dx=768 and dy=1024 give 25, so the length is 5.
        if ((length = (int) sqrtFixed(dx * dx + dy * dy >> 16)) == 0) {
            // A zero length means the two points lie within one pixel of each other, so there is
            // no direction to push along. The facing-based push is used instead.
            pushBack(actor, distance);
        } else {
            // dx/length is the unit direction in 8.8, so distance is in pixels. With dx=768,
            // length=5 and distance=2, x moves by 307, about 1.2 pixels.
            int newX = ((int[]) actor[0])[0] + dx * distance / length;
            int newY = ((int[]) actor[0])[1] + dy * distance / length;
            if (isWalkable(actor, newX, newY)) {
                ((int[]) actor[0])[0] = newX;
                ((int[]) actor[0])[1] = newY;
            }
        }
        ((boolean[]) actor[1])[0] = false;
    }

    // Pushes the actor backwards against its facing direction.
    private static void pushBack(Object[] actor, int distance) {
        if (gameState >= 110 && gameState <= 118) {
            return;
        }
        int stepX;
        int scale;
        int dirY;
        // Movement runs opposite to facing. When sideFacing is set, the two directions add to give
        // a diagonal.
        if (diagonalDirection == -1) {
            stepX = distance * dirDx[direction];
            scale = distance;
            dirY = dirDy[direction];
        } else {
            stepX = distance * (dirDx[direction] + dirDx[diagonalDirection]);
            scale = distance;
            dirY = dirDy[direction] + dirDy[diagonalDirection];
        }
        int stepY = scale * dirY;
        int newX = ((int[]) actor[0])[0] - (stepX << 8);
        int newY = ((int[]) actor[0])[1] - (stepY << 8);
        if (isWalkable(actor, newX, newY)) {
            ((int[]) actor[0])[0] = newX;
            ((int[]) actor[0])[1] = newY;
            // A type-4 companion is moved to the same spot, so it stays attached.
            if (attachedEntity != null && ((byte[]) attachedEntity[2])[3] == 4) {
                ((int[]) attachedEntity[0])[0] = newX;
                ((int[]) attachedEntity[0])[1] = newY;
            }
        }
        ((boolean[]) actor[1])[0] = false;
    }

    private static void takeDamage(Object[] actor, int damage) {
        dirtyFlags |= 0x20;
        // Bit 0x20 is set even while the hurt timer blocks damage. Each accepted hit makes the
        // player immune for 6 ticks.
        if (hurtTimer > 0) {
            return;
        }
        hurtTimer = 6;
        playSound(0);
        // God mode ignores only ordinary damage up to 100, so larger values and code 1001 still
        // apply.
        if (cheatEnabled && damage <= 100) {
            damage = 0;
        }
        int current;
        int amount;
        switch (damage) {
            // 1001 is a special code: it costs 25 health and, if the player is controllable,
            // forces the hit state.
            case 1001:
                current = health;
                amount = 25;
                break;
            default:
                current = health;
                amount = damage;
                break;
        }
        health = current - amount;
        if (health <= 0) {
            health = 0;
            // Death always switches the global player, not the passed actor. While in state 103,
            // death ends in game state 40 instead.
            if (gameState != 103) {
                changeScene(player, 19);
                return;
            }
            startFailureScreen(40);
            return;
        }
        if (damage == 1001 && isControllable()) {
            changeScene(actor, 60);
        }
    }

    // Turns the actor toward the target and returns the direction to it.
    private static int collideDirection(Object[] actor, Object[] target) {
        if (target == null) {
            return -1;
        }
        int direction = getDirectionBetween(actor, target);
        int targetX = ((int[]) target[0])[0];
        int targetY = ((int[]) target[0])[1];
        // The action only changes when the target is at least one pixel away on both axes.
        // Otherwise only the direction is returned.
        if (Math.abs(((int[]) actor[0])[0] - targetX) >= 256 && Math.abs(((int[]) actor[0])[1] - targetY) >= 256) {
            int action = 17 + 3 * direction;
            switch (direction) {
                case 0:
                case 1:
                    // The (a - b) << 2 form asks whether four times the sideways gap exceeds the
                    // gap on the other axis. For example, 1 pixel sideways against 3 pixels gives
                    // 4 > 3, which selects the angled variant (+1 or +2).
                    if (targetX < ((int[]) actor[0])[0] && ((int[]) actor[0])[0] - targetX << 2 > Math.abs(((int[]) actor[0])[1] - targetY)) {
                        action++;
                        break;
                    }
                    if (targetX > ((int[]) actor[0])[0] && targetX - ((int[]) actor[0])[0] << 2 > Math.abs(((int[]) actor[0])[1] - targetY)) {
                        action += 2;
                    }
                    break;
                case 2:
                case 3:
                    if (targetY < ((int[]) actor[0])[1] && ((int[]) actor[0])[1] - targetY << 2 > Math.abs(((int[]) actor[0])[0] - targetX)) {
                        action++;
                        break;
                    }
                    if (targetY > ((int[]) actor[0])[1] && targetY - ((int[]) actor[0])[1] << 2 > Math.abs(((int[]) actor[0])[0] - targetX)) {
                        action += 2;
                    }
                    break;
                default:
                    break;
            }
            setAnimation(actor, action);
            return direction;
        }
        return direction;
    }

    private static void changeScene(Object[] actor, int state) {
        int previousState = gameState;
        if (state != lastState) {
            lastState = state;
        }
        gameState = state;
        int action = -1;
        switch (state) {
            case 0:
                {
                    action = 0 + direction;
                    int tileType;
                    // On maps 16 and 17, standing on tile types 6 or 7 uses the idle variant at
                    // 71.
                    if ((levelIndex == 16 || levelIndex == 17)
                            && ((tileType = tileTypeAt(((int[]) actor[0])[0], ((int[]) actor[0])[1])) == 6 || tileType == 7)) {
                        action = 71 + direction;
                    }
                    snapToTileCenter(actor);
                    offsetX = 0;
                    offsetY = 0;
                    break;
                }
            case 1:
                action = 12 + direction;
                break;
            case 2:
                action = 12 + direction;
                break;
            case 3:
                action = 4 + direction;
                break;
            case 5:
                action = 17 + 3 * direction;
                break;
            case 6:
                // This maps the aim action 17+3*facing onto the matching action based at 29.
                action = ((short[]) actor[3])[0] - 17 + 29;
                break;
            case 7:
                action = 8 + direction;
                break;
            case 19:
                action = 41;
                // Dying from states 20 to 23 sets the companion to mode 5.
                if (previousState >= 20 && previousState <= 23 && attachedEntity != null) {
                    setState(attachedEntity, 5);
                }
                break;
            case 20:
                action = 43;
                break;
            case 21:
                action = 47 + direction;
                break;
            case 22:
                action = 55 + direction;
                break;
            case 23:
                action = 44;
                direction = 3;
                break;
            case 30:
                action = 63;
                break;
            case 31:
                action = 64;
                break;
            case 32:
                action = 66;
                break;
            case 33:
                action = 68;
                break;
            case 34:
                action = 69;
                break;
            case 50:
                action = 0 + direction;
                idleTimer = 0;
                break;
            case 60:
                action = 101;
                break;
            case 70:
                action = 89 + direction;
                break;
            case 71:
                action = 93 + direction;
                break;
            case 72:
                action = 136 + direction;
                break;
            case 80:
                action = 0 + direction;
                break;
            case 86:
                action = 109 + direction;
                break;
            case 87:
                action = 109 + direction;
                break;
            case 101:
                action = 75;
                break;
            case 102:
                action = 117;
                // The speed is 2 pixels per tick in 8.8, directed by flip bit 1.
                velocityX = (((int[]) actor[0])[6] & 1) != 0 ? -512 : 512;
                velocityY = 0;
                break;
            case 103:
                action = 76;
                break;
            case 110:
                action = 77 + direction;
                fallTimer = 0;
                break;
            case 111:
                action = 81 + direction;
                fallTimer = 0;
                break;
            case 112:
                action = 81 + direction;
                break;
            case 113:
                action = 146 + direction;
                fallTimer = 0;
                break;
            case 114:
                action = 140 + direction;
                fallTimer = 0;
                break;
            case 115:
                action = 140 + direction;
                break;
            case 116:
                action = 81 + direction;
                break;
            case 117:
                action = 140 + direction;
                break;
            case 118:
                action = 85 + direction;
                break;
            case 120:
                action = 144;
                break;
            case 122:
                action = 150;
                break;
            case 123:
                action = 84;
                break;
            default:
                break;
        }
        // Only these moving states keep their velocity across a state change.
        if (state != 1 && state != 7 && state != 2 && state != 3 && state != 102 && state != 21) {
            velocityX = 0;
            velocityY = 0;
        }
        if (action != -1) {
            // The frame is saved before setAction resets it, so that it can be restored below.
            short frame = ((short[]) actor[3])[1];
            setAnimation(actor, action);
            // keep the animation frame when switching between these states
            if (previousState == 2 && state == 3) {
                ((short[]) actor[3])[1] = frame;
            }
            // State 7 resumes at savedFrame only when it returns to savedAction.
            if (state == 7 && action == savedAction) {
                ((short[]) actor[3])[1] = savedFrame;
            }
        }
    }

    // Switches state at once when idle, otherwise queues it.
    private static void requestScene(Object[] actor, int state) {
        int queued;
        // Only the idle state switches at once, which also clears the queue. Otherwise the request
        // overwrites any earlier queued state.
        if (gameState == 0) {
            changeScene(actor, state);
            queued = -1;
        } else {
            queued = state;
        }
        queuedScene = queued;
    }

    public static int screenState;
    public static int selectedItem = -1;
    public static int previousItem = -1;
    public static int menuOffset = 0;
    public static Object[] playerEntity;
    public static int recordValue = 32767;
    public static int playerFrame;
    public static int pendingDirection;
    public static int pumpCharge;
    public static int sinkDepth;
    public static int pickupIcon;
    public static int pickupIconTimer;
    public static int balanceDrift;
    public static int escalatorOffset;
    public static int balancePosition;
    public static int iconMode;
    public static int actionDelay;
    public static boolean objectPlaced;
    public static boolean showAimGauge;
    public static int aimPower;
    public static int chargeLevel;
    public static int animSpeed;
    public static int colCursor;
    public static int targetReleaseTimer;
    public static boolean isMoving;
    public static int aimOffset;
    public static final int[] DIRECTION_DX = {0, 0, -1, 1};
    public static final int[] DIRECTION_DY = {-1, 1, 0, 0};
    public static Object[] selectedEntity;
    public static final byte[] SECTION_OFFSETS = {0, 5, 9, 13, 21, 25, 29, 37, 57};
    public static Image bufferImage = Image.createImage(80, 80);
    public static Object[][] uiSprites;
    public static String messageText;
    public static int animTick;
    public static long lastTick;
    public static Image backgroundImage;
    public static int[] levelParams;
    public static int activeTab;
    public static int dialogState;
    public static int currentEvent;
    public static int activeScreen;
    public static int viewX;
    public static Object[] linkedEntity;
    public static int mapColumns;
    public static int mapRows;
    public static Object[][] itemSprites;
    public static int staticObjectCount;
    public static byte[] itemKinds;
    public static byte[] itemTypes;
    public static short[] itemX;
    public static short[] itemY;
    public static int[] visibleItemCounts;
    public static short[][] visibleItems;

    private static void drawPlayer(Object[] actor, Graphics graphics) {
        if (hurtTimer > 0) {
            hurtTimer--;
        }
        // Positions are 8.8 fixed point, relative to the camera
        int screenX = (((int[]) actor[0])[0] + ((int[]) camera[0])[0] - ((int[]) actor[0])[4] >> 8) + viewX;
        int screenY = (((int[]) actor[0])[1] + ((int[]) camera[0])[1] - ((int[]) actor[0])[5] >> 8) + viewOriginY;
        // States 20 to 23 all count as carrying, and attachedEntity is drawn behind and in front
        // of the player in those states.
        boolean carrying = gameState >= 20 && gameState <= 23;
        int height = sinkDepth >> 8;
        // No ground shadow once the height passes 30 pixels, or once liftHeight passes 30 in state
        // 50.
        if ((gameState != 50 || idleTimer <= 30) && height <= 30) {
            // States 102 and 103, or a height of 25 to 30, draw layer 0 here instead of the plain
            // shadow.
            if (gameState != 102 && gameState != 103 && height <= 24) {
                if (gameState == 6) {
                    setPalette(uiSprites[5], 1);
                }
                drawPersonShadow(actor, graphics);
                // Reset the variant straight away, so the state 6 shadow does not leak into other
                // users of uiSprites[5].
                setPalette(uiSprites[5], 0);
            } else {
                drawGroundShadow(actor, graphics, 0);
            }
        }
        if (carrying) {
            drawGroundShadow(attachedEntity, graphics, 1);
        }
        // In state 50 the drawn offset is liftHeight, which is already whole pixels, in place of
        // jumpHeight >> 8.
        if (gameState == 50) {
            height = idleTimer;
        }
        if (height > 0) {
            selectTileRemap(spriteSets[((byte[]) actor[2])[0]], ((byte[]) actor[2])[4]);
            int clipX = graphics.getClipX();
            int clipY = graphics.getClipY();
            int clipWidth = graphics.getClipWidth();
            int clipHeight = graphics.getClipHeight();
            // Clip to the rows above the actor's ground line, so the copy drawn height pixels
            // lower is cut off at screenY. The clip saved above must be restored afterwards.
            graphics.setClip(viewX, viewOriginY, viewWidth, screenY - viewOriginY);
            if (hurtTimer % 2 == 1) {
                // drawActorFlash reads the position from the actor, so shift y by the height for
                // this call and put it back at once, leaving the model unchanged.
                int savedY = ((int[]) actor[0])[1];
                ((int[]) actor[0])[1] += height << 8;
                drawActorFlash(actor, graphics);
                ((int[]) actor[0])[1] = savedY;
            } else {
                drawAnimFrame(spriteSets[((byte[]) actor[2])[0]], graphics, ((short[]) actor[3])[0], ((short[]) actor[3])[1], screenX, screenY + height,
                        ((int[]) actor[0])[6] & ~0x10000);
            }
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            // Reset to palette 0 so later draws from this sprite set are not tinted.
            selectTileRemap(spriteSets[((byte[]) actor[2])[0]], 0);
        } else if (((short[]) actor[3])[0] != 82 && ((short[]) actor[3])[0] != 78 && ((short[]) actor[3])[0] != 141
                && ((short[]) actor[3])[0] != 147) {
            drawRemappedActor(actor, graphics, hurtTimer % 2 == 1);
        } else if (hurtTimer % 2 == 1) {
            drawActorFlash(actor, graphics);
        } else {
            drawActorOnScreen(actor, graphics);
        }
        if (carrying) {
            drawRemappedActor(attachedEntity, graphics, false);
        }
        if (alarmActive) {
            // Alternates 0 and 1 every 4 frames.
            int markerFrame = animTick / 4 % 2;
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
            int markerY = (((int[]) actor[0])[1] + ((int[]) camera[0])[1] + offsetY - ((int[]) actor[0])[5] >> 8) + viewOriginY;
            // The marker is drawn 48 pixels above the frame's anchor point.
            drawAnimFrame(uiSprites[6], graphics, 2, markerFrame, markerX, markerY - 48, 0);
        }
        if (gameState == 102) {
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
            if (balancePosition > 0 && balanceDrift > 0) {
                drawSpriteAt(uiSprites[6], 15, animTick % 4, barX, barY - 20, 0);
            } else if (balancePosition < 0 && balanceDrift < 0) {
                drawSpriteAt(uiSprites[6], 16, animTick % 4, barX, barY - 20, 0);
            }
        }
        if (isMoving) {
            // The DIRECTION tables are ordered up, down, left, right, so playerDirection must stay
            // within 0 to 3.
            int arrowX = screenX + DIRECTION_DX[direction] * 18;
            int arrowY = screenY - 30;
            drawGauge(graphics, screenX + 16, screenY, 3, 27, 0 + aimOffset, 5, 65280);
            drawSpriteAt(uiSprites[6], 18, animTick % 4, arrowX, arrowY, 0);
        }
        // Animations 63 to 68 show gaugeValue beside the player.
        if (((short[]) actor[3])[0] >= 63 && ((short[]) actor[3])[0] < 69) {
            drawGauge(graphics, screenX - 16, screenY + 4, 3, 27, pumpCharge, 20, 65280);
        }
        // The icon is steady until its last 10 ticks, then shows only on even frames.
        if (animSpeed == 0 && pickupIconTimer > 0 && (pickupIconTimer > 10 || animTick % 2 == 0)) {
            drawFrameAt(spriteSets[6], graphics, pickupIcon, screenX, screenY - 48, 0);
        }
        if (gameState == 123) {
            drawAnimFrame(spriteSets[6], graphics, 20, animTick % 2, screenX, screenY - 32, 0);
            drawGauge(graphics, screenX + 16, screenY, 3, 27, dashDistance / 128, 16, 65280);
        }
        // attachedEntity must be set whenever the state is 120.
        if (gameState == 120 && ((short[]) attachedEntity[3])[1] <= 11) {
            drawAnimFrame(spriteSets[6], graphics, 20, animTick % 2, screenX, screenY - 32, 0);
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
        if (((int[]) actor[0])[0] >= mapWidth * 16 << 8) {
            ((int[]) actor[0])[0] = ((int[]) actor[0])[2];
        }
        if (((int[]) actor[0])[1] >= mapHeight * 16 << 8) {
            ((int[]) actor[0])[1] = ((int[]) actor[0])[3];
        }
        // The tile is read after the bounds reset, so it is always looked up inside the map.
        int tile = tileTypeAt(((int[]) actor[0])[0], ((int[]) actor[0])[1]);
        if (!isSolidTileType(tile) && tile != 10 && tile != 13 && tile != 12) {
            return false;
        }
        ((int[]) actor[0])[0] = ((int[]) actor[0])[2];
        ((int[]) actor[0])[1] = ((int[]) actor[0])[3];
        // Tile 12 both blocks and costs 1 damage. The return is true whenever the position was
        // reverted.
        if (tile == 12) {
            applyHit(actor, 1);
        }
        return true;
    }

    private static void applyDirection(Object[] actor, int direction, int state) {
        GameCanvas.direction = direction;
        changeScene(actor, state);
        pendingDirection = direction;
        requestScene(actor, state);
        setDirectionOffset(state);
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
        for (int index = 0; index < entityCount; index++) {
            Object[] candidate = entities[index];
            boolean usable = false;
            // Actors with flag 0x40000 are never chosen. Case 5 sets that flag on nearby kind 21
            // actors.
            if (candidate != null && (((int[]) candidate[0])[6] & 0x40000) == 0) {
                if (((byte[]) candidate[2])[3] == 5 && ((int[]) candidate[5])[2] == getDirectionBetween(actor, candidate) && ((int[]) candidate[5])[0] != 15
                        && ((int[]) candidate[5])[0] != 3 && ((int[]) candidate[5])[0] != 4 && areObjectsInRange(actor, candidate, 24)) {
                    usable = true;
                }
                if (((byte[]) candidate[2])[3] == 47 && ((int[]) candidate[5])[1] == 1) {
                    usable = true;
                }
                // 8192 and 6144 are 32 and 24 pixels in 8.8.
                if (((byte[]) candidate[2])[3] == 4 && gameState == 0 && Math.abs(((int[]) actor[0])[0] - ((int[]) candidate[0])[0]) < 8192
                        && Math.abs(((int[]) actor[0])[1] - ((int[]) candidate[0])[1]) < 6144 && hasDialogLinks(candidate)) {
                    usable = true;
                }
                if (((byte[]) candidate[2])[3] == 27 && ((int[]) candidate[5])[0] == 0 && areObjectsInRange(actor, candidate, 32)) {
                    usable = true;
                }
                if (((byte[]) candidate[2])[3] == 50 && gameState == 0 && ((int[]) candidate[5])[0] == 1) {
                    usable = true;
                }
                // A 40 by 20 pixel window, and only for targetEntity while no kind 50 actor
                // overlaps it.
                if (((byte[]) candidate[2])[3] == 4 && gameState == 0 && ((int[]) candidate[5])[0] == 5
                        && Math.abs(((int[]) actor[0])[0] - ((int[]) candidate[0])[0]) < 10240
                        && Math.abs(((int[]) actor[0])[1] - ((int[]) candidate[0])[1]) < 5120 && candidate == activeObject) {
                    boolean blocked = false;
                    for (int other = 0; other < entityCount; other++) {
                        if (entities[other] != null && ((byte[]) entities[other][2])[3] == 50 && ((short[]) entities[other][3])[0] != 6
                                && intersects(getBounds(entities[other]), getBounds(candidate))) {
                            blocked = true;
                            // Setting the index to actorCount ends the scan at the first overlap.
                            other = entityCount;
                        }
                    }
                    if (!blocked) {
                        usable = true;
                    }
                }
                if (((byte[]) candidate[2])[3] == 70 && gameState == 0 && ((int[]) candidate[5])[0] == 0) {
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
                    if (hasDialogLinks(nearest)) {
                        processLinks(nearest);
                        return true;
                    }
                    ((int[]) nearest[5])[1] = direction;
                    setState(nearest, 6);
                    linkedEntity = null;
                    if (((int[]) nearest[5])[4] != 0) {
                        // Every prop whose id matches is released, and linkedEntity ends as the
                        // last one found.
                        for (int index = 0; index < staticObjectCount; index++) {
                            if (((short[]) itemSprites[index][3])[3] == ((int[]) nearest[5])[4]) {
                                linkedEntity = itemSprites[index];
                                setItemById(((int[]) linkedEntity[5])[3], false);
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
                    direction = 3;
                    ((int[]) attachedEntity[5])[1] = 3;
                    changeScene(actor, 20);
                    ((int[]) actor[0])[0] = ((int[]) nearest[0])[0] - 2048;
                    ((int[]) actor[0])[1] = ((int[]) nearest[0])[1];
                    setCursorTarget(linkedEntity, 0, 0);
                    return true;
                case 5:
                    direction = getDirectionBetween(actor, nearest);
                    changeScene(actor, 72);
                    if (((int[]) nearest[5])[0] == 21) {
                        for (int index = 0; index < entityCount; index++) {
                            Object[] other = entities[index];
                            if (other != null && ((byte[]) other[2])[3] == 21 && areObjectsInRange(nearest, other, 32)) {
                                ((int[]) other[0])[6] |= 0x40000;
                            }
                        }
                    }
                    setState(nearest, 15);
                    ((int[]) nearest[5])[3] = 100;
                    return true;
                case 27:
                    setState(nearest, 1);
                    playSound(12);
                    return true;
                case 47:
                    runScriptCommand(((int[]) nearest[5])[0], -1, -1);
                    return true;
                case 50:
                    attachedEntity = nearest;
                    changeScene(actor, 30);
                    pumpCharge = 0;
                    ((int[]) actor[0])[0] = ((int[]) nearest[0])[0];
                    ((int[]) actor[0])[1] = ((int[]) nearest[0])[1] + 256;
                    return true;
                case 70:
                    attachedEntity = nearest;
                    startSwing(nearest);
                    return true;
                default:
                    break;
            }
        }
        // The hint only queues activeTab 2 and does not return, so item pickup and pending
        // actions still run this call.
        if (activeObject != null && cursorVisible && ((byte[]) activeObject[2])[3] == 24 && levelParams[2] != 0
                && Math.abs(((int[]) actor[0])[0] - ((int[]) activeObject[0])[0]) < 8192
                && Math.abs(((int[]) actor[0])[1] - ((int[]) activeObject[0])[1]) < 8192) {
            activeTab = 2;
            dirtyFlags |= 4;
        }
        // Item positions are whole pixels, so the player's 8.8 position is shifted down before
        // comparing. These checks use playerEntity, not actor.
        for (int index = 0; index < visibleItemCounts[0]; index++) {
            short item = visibleItems[0][index];
            if (itemKinds[item] == 8 && itemTypes[item] == 60 && Math.abs(itemX[item] - (((int[]) playerEntity[0])[0] >> 8)) < 32
                    && Math.abs(itemY[item] - (((int[]) playerEntity[0])[1] >> 8)) < 24) {
                // At full energy the message is still shown and the item still taken. Energy is
                // capped at 100.
                if (health >= 100) {
                    showPlayerPopup(56, 20);
                    messageTimer = 99;
                }
                health += 50;
                if (health > 100) {
                    health = 100;
                }
                alarmActive = false;
                dirtyFlags |= 0x20;
                return false;
            }
        }
        // An activeTab of -1 means nothing is queued. It is not cleared here.
        if (dialogState == 0 && activeScreen != 112 && activeTab != -1) {
            switch (activeTab) {
                case 1:
                    targetReleaseTimer = 10;
                    stopMovement();
                    changeScene(actor, 5);
                    if (aimTarget != null) {
                        applyHit(aimTarget, 40 + randomInt(15));
                    }
                    changeScene(actor, 6);
                    playSound(11);
                    return true;
                case 2:
                    playSound(1);
                    changeScene(actor, 71);
                    return true;
                case 3:
                    {
                        // Places a new object on the centre of the tile the actor stands on
                        Object[] placed = createGameObject((byte) 9, null, 11, (((int[]) actor[0])[0] >> 8) / 16 * 16 + 8,
                                (((int[]) actor[0])[1] >> 8) / 16 * 16 + 8, -1);
                        armBomb(placed, 3);
                        queueObject(placed);
                        charging = true;
                        subtractTabCount(3, 1);
                        changeScene(actor, 0);
                        return true;
                    }
                default:
                    break;
            }
        }
        return false;
    }

    private static int sinkDepthAt(int x, int y) {
        int tile = tileTypeAt(x, y);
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

    private static boolean isWalkable(Object[] actor, int x, int y) {
        if (x < 0) {
            return false;
        }
        if (y < 0) {
            return false;
        }
        // The map edge is still enforced for the states that ignore tiles below.
        if (x >= mapWidth * 16 << 8) {
            return false;
        }
        if (y >= mapHeight * 16 << 8) {
            return false;
        }
        // States 102–103 and 110–118 let the player pass any tile and any blocker.
        if (actor == playerEntity) {
            if (gameState >= 102 && gameState <= 103) {
                return true;
            }
            if (gameState >= 110 && gameState <= 118) {
                return true;
            }
        }
        int tile = tileTypeAt(x, y);
        // Tiles 1, 3, 4, 5, 10, 12 and 13 block. Other tiles can still be blocked by kind 50
        // actors, or by kind 38 props with flag 0x1000 whose slot 1 is zero.
        if (tile != 4 && tile != 3 && tile != 5 && tile != 10 && tile != 12 && tile != 1
                && tile != 13) {
            for (int index = 0; index < entityCount; index++) {
                Object[] other = entities[index];
                if (other != null && ((byte[]) other[2])[3] == 50 && blocksPosition(other, x, y)) {
                    return false;
                }
            }
            for (int index = 0; index < staticObjectCount; index++) {
                Object[] prop = itemSprites[index];
                if (prop != null && ((byte[]) prop[2])[3] == 38 && ((int[]) prop[5])[1] == 0
                        && (((int[]) prop[0])[6] & 0x1000) != 0 && containsPoint(x, y, getBounds(prop))) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    public static int pendingScreen = -1;
    public static int screenMode = 0;
    public static int viewLeft;
    public static int viewTop;
    public static int nearestDistance = 32767;
    public static int selectedSlot;
    public static int pendingArg;
    public static int acceleration;
    public static int pushDelay;
    public static boolean inputLocked;
    public static boolean terrainPending;
    public static int holdTicks;
    /**
     * Input bits per direction in the same index order. All of them fall inside the 16350
     * any-input mask.
     */
    public static final int[] dirMask = {1028, 2304, 4112, 8256};
    public static final byte[] blastRingStarts = {0, 5, 9, 13, 21, 25, 29, 37, 57};
    public static int spinCharge;
    public static int spinLevel;
    public static boolean spinFullyCharged;
    public static final int levelCount;
    public static Object[][] spriteSheets;
    public static Graphics bufferGraphics;
  public static Graphics currentGraphics;
  public static int modeFrames;
    public static int[][] tileLayers;
    public static int bonusTimer;
    public static int bossIndex;
    public static int objectiveEntryCount;
    public static boolean spawnOverride;
    public static byte[] entityGroups;
    public static short[] entityIds;
    public static boolean followPlayer;
    public static int cameraLookAheadX;
    public static int cameraLookAheadY;
    public static Object[] lastPusher;
    public static Object[] hitEntity;
    public static boolean deferring;
    public static short[][] pathTable;
    public static boolean flashlightActive;
    public static String[] textLines;
    public static int inputMask;
    public static int doubleTapKeys;
    public static boolean cancelOnKeyPress;
    public static boolean doubleTapped;

    /**
     * Runs one tick for the given actor. Slot 0 holds x and y in 8.8 fixed point (256 per pixel)
     * with flags at index 6; slot 3 holds the animation id and frame index. The order is: death
     * check, timers, flag exits, alarm drain, animation step, movement, terrain effects, state
     * switch, camera.
     */
    private static void updatePlayer(Object[] playerRecord) {
        // States 19, 122 and 50 already run a death sequence, so they are not restarted. State 103
        // goes straight to phase 40. This runs before the flag checks below, so flagged actors can
        // still die.
        if (health <= 0 && gameState != 19 && gameState != 122 && gameState != 50) {
            if (gameState != 103) {
                changeScene(playerRecord, 19);
            } else {
                startFailureScreen(40);
            }
        }
        // pickupIconTimer counts down only once animSpeed has reached 0.
        if (animSpeed > 0) {
            animSpeed--;
        } else if (pickupIconTimer > 0) {
            pickupIconTimer--;
        }
        // Bits 18 and 19 stop everything below. The early return also skips the camera reset, so
        // the camera fields keep last tick's values.
        boolean invulnerable = (((int[])playerRecord[0])[6] & 262144) != 0;
        boolean dead = (((int[])playerRecord[0])[6] & 524288) != 0;
        if (invulnerable) {
            return;
        }
        if (dead) {
            return;
        }
        // With the alarm on, one health point is lost every 30 animTicks and 0x20 is raised in
        // dirtyFlags. Reaching 0 here starts phase 52 rather than the death scene and ends the
        // tick.
        if (alarmActive && health > 0 && animTick % 30 == 0) {
            health--;
            dirtyFlags |= 0x20;
            if (health <= 0) {
                startFailureScreen(52);
                return;
            }
        }

        // This is sampled before nextFrame advances, so it tells whether the previous frame was
        // the last one. Case 6 relies on this; the other cases call isAnimationEnd again after the
        // advance.
        boolean stateChanging = isAnimationEnd(playerRecord);
        nextFrame(playerRecord);
        int dx = velocityX;
        int dy = velocityY;
        // deeper hazard slows the movement down
        if (sinkDepth >> 8 > 0) {
            // The whole part n of sinkDepth (0 to 24) scales velocity by (24 - n) / 24. For
            // example, 1536 gives n = 6 and dx * 18 / 24, three quarters speed, and n = 24 stops
            // movement. Multiplying before dividing keeps the low bits.
            dx = (24 - (sinkDepth >> 8)) * dx / 24;
            dy = (24 - (sinkDepth >> 8)) * dy / 24;
        }

        boolean snappedToTileX;
        boolean snappedToTileY;
        isWalkable(playerRecord, ((int[])playerRecord[0])[0] + dx, ((int[])playerRecord[0])[1] + dy);

        ((int[])playerRecord[0])[0] += dx;
        ((int[])playerRecord[0])[1] += dy;
        offsetX += dx;
        offsetY += dy;
        snappedToTileX = offsetX == 0;
        snappedToTileY = offsetY == 0;
        // Positions are 8.8 fixed point and a cell is 16 pixels, so 4096 is one cell. The offset
        // counts motion since the last cell boundary and is wrapped only once per tick, which
        // holds only while one tick moves less than a cell.
        if (offsetX >= 4096) {
            offsetX -= 4096;
            snappedToTileX = true;
        }
        if (offsetX <= -4096) {
            offsetX += 4096;
            snappedToTileX = true;
        }
        if (offsetY >= 4096) {
            offsetY -= 4096;
            snappedToTileY = true;
        }
        if (offsetY <= -4096) {
            offsetY += 4096;
            snappedToTileY = true;
        }

        if (gameState == 7) {
            savedAction = ((short[])playerRecord[3])[0];
            savedFrame = ((short[])playerRecord[3])[1];
        }

        int tileType = tileIndexAt(((int[])playerRecord[0])[0], ((int[])playerRecord[0])[1]);
        if (tileTypeAtIndex(tileType) == 11) {
            // Sub-cell position 0..15 on each axis weights the costs of the cells one step to
            // either side, so the value shifts smoothly across the cell. For example, x offset 4
            // with cost 512 to the right and 0 to the left gives (512*4 + 0*12) / 16 = 128; the
            // two axes are then averaged.
            int offsetVectorX = (((int[])playerRecord[0])[0] >> 8) % 16;
            int offsetVectorY = (((int[])playerRecord[0])[1] >> 8) % 16;

            int slopeX = sinkDepthAt(((int[])playerRecord[0])[0] + 4096, ((int[])playerRecord[0])[1]) * offsetVectorX +
                         sinkDepthAt(((int[])playerRecord[0])[0] - 4096, ((int[])playerRecord[0])[1]) * (16 - offsetVectorX);

            int slopeY = sinkDepthAt(((int[])playerRecord[0])[0], ((int[])playerRecord[0])[1] + 4096) * offsetVectorY +
                         sinkDepthAt(((int[])playerRecord[0])[0], ((int[])playerRecord[0])[1] - 4096) * (16 - offsetVectorY);

            sinkDepth = (slopeX / 16 + slopeY / 16) / 2;

            // Every fifth tick in states 1 to 3, once the whole part reaches 3, a trail object is
            // spawned. deferring is forced on for the insert and then restored, so the caller's
            // setting survives.
            if ((gameState == 1 || gameState == 2 || gameState == 3) && animTick % 5 == 0 && sinkDepth >= 768) {
                boolean wasDeferred = deferring;
                deferring = true;
                Object[] trail = createGameObject((byte) 1, new int[]{1}, 26,
                        ((int[])playerRecord[0])[0] >> 8, ((int[])playerRecord[0])[1] >> 8, -1);
                insertObject(trail, (byte) 2);
                deferring = wasDeferred;
            }
        } else if (gameState != 50 && tileTypeAtIndex(tileType) == 15) {
            // Type 15 raises the charge by 256 per tick while it is below 1280, plus a state
            // bonus. Only states 0, 2, 3 and 80 get a bonus; any other state stops at 1535 and
            // never trips the limit. Past 1280, the whole part exceeds 24 (6400) after about 205
            // ticks in state 0, 122 in state 2, or 20 in states 3 and 80.
            if (sinkDepth < 1280) {
                sinkDepth += 256;
            }
            if (gameState == 0) {
                sinkDepth += 25;
            } else if (gameState == 2) {
                sinkDepth += 42;
            } else if (gameState == 3 || gameState == 80) {
                sinkDepth += 256;
            }
            if (sinkDepth >> 8 > 24) {
                startFailureScreen(40);
                sinkDepth = 0;
                return;
            }
        } else {
            // Elsewhere the charge drains 768 per tick while its whole part is positive. From a
            // small value such as 300 it dips to -468 for one tick and is zeroed on the next.
            sinkDepth = sinkDepth >> 8 > 0 ? sinkDepth - 768 : 0;
        }

        int newDirection;
        switch (gameState) {
            case 5: {
                if (aimTarget != null && !hasLineOfSight(playerRecord, aimTarget, false)) {
                    findNearestTarget();
                    return;
                }
                // Bit 0 is checked before the fire bits 16416 (bits 5 and 14), so it wins when
                // both are set.
                if ((pressedKeys & 1) != 0) {
                    aimTarget = null;
                    changeScene(playerRecord, 0);
                    break;
                }
                if ((pressedKeys & 16416) != 0) {
                    if (aimTarget != null) {
                        applyHit(aimTarget, 40 + randomInt(15));
                    }
                    changeScene(playerRecord, 6);
                    playSound(11);
                    break;
                }
                // Directions are tried in the order 2, 3, 0, 1 with the same bits as dirMask, so
                // when several are held the earlier one wins. A timer of 1 is counted down to 0
                // later in this same tick, so a failed search drops back to state 0 at once.
                if ((inputMask & 4112) != 0) {
                    direction = 2;
                    findNearestTarget();
                    if (aimTarget == null) {
                        targetReleaseTimer = 1;
                    }
                    changeScene(playerRecord, 5);
                } else if ((inputMask & 8256) != 0) {
                    direction = 3;
                    findNearestTarget();
                    if (aimTarget == null) {
                        targetReleaseTimer = 1;
                    }
                    changeScene(playerRecord, 5);
                } else if ((inputMask & 1028) != 0) {
                    direction = 0;
                    findNearestTarget();
                    if (aimTarget == null) {
                        targetReleaseTimer = 1;
                    }
                    changeScene(playerRecord, 5);
                } else if ((inputMask & 2304) != 0) {
                    direction = 1;
                    findNearestTarget();
                    if (aimTarget == null) {
                        targetReleaseTimer = 1;
                    }
                    changeScene(playerRecord, 5);
                } else {
                    if (aimTarget != null) {
                        if (!isOnScreen(aimTarget, 1)) {
                            aimTarget = null;
                            targetReleaseTimer = 1;
                        } else if (!isApproaching(playerRecord, aimTarget, direction, 416)) {
                            Object[] oldAttract = aimTarget;
                            aimTarget = null;
                            if (isOnScreen(oldAttract, 1)) {
                                for (int i = 0; i < 4; i++) {
                                    if (isApproaching(playerRecord, oldAttract, i, 416)) {
                                        direction = i;
                                        aimTarget = oldAttract;
                                        break;
                                    }
                                }
                            }
                        }
                    }

                    if (aimTarget == null) {
                        findNearestTarget();
                    }
                    if (aimTarget != null) {
                        // -1 disables the countdown below, so a held target is not released by the
                        // timer.
                        targetReleaseTimer = -1;
                    }
                }

                newDirection = collideDirection(playerRecord, aimTarget);
                if (newDirection != -1) {
                    direction = newDirection;
                }
                // 16350 contains every dirMask bit plus bits 1, 3, 7 and 9, so releasing any of
                // those keys drops the target.
                if (doubleTapped && (doubleTapKeys & 16350) != 0) {
                    aimTarget = null;
                    changeScene(playerRecord, 0);
                    break;
                }
                if (targetReleaseTimer > 0) {
                    targetReleaseTimer--;
                    if (targetReleaseTimer == 0) {
                        aimTarget = null;
                        changeScene(playerRecord, 0);
                    }
                }
                break;
            }

            case 6: {
                // On frame 1 a projectile spawns at an offset looked up by animation id minus 29.
                // The tables hold 12 entries, so this state's animation ids must lie in 29..40.
                if (((short[])playerRecord[3])[1] == 1) {
                    int tileX = ((int[])playerRecord[0])[0] >> 8;
                    int tileY = ((int[])playerRecord[0])[1] >> 8;
                    Object[] projectile = createGameObject((byte) 45, new int[]{
                            deltaX[((short[])playerRecord[3])[0] - 29],
                            deltaY[((short[])playerRecord[3])[0] - 29]}, -1, tileX, tileY, -1);
                    // Object type 5 is used for directions 0 and 3, type 6 for directions 1 and 2.
                    int projId = 6;
                    if (direction == 3 || direction == 0) {
                        projId = 5;
                    }
                    insertObject(projectile, (byte) projId);
                }
                if (!stateChanging) {
                    break;
                }
                findNearestTarget();
                if (aimTarget == null) {
                    // With no new target, state 5 counts down ten ticks of grace before returning
                    // to state 0.
                    targetReleaseTimer = 10;
                }
                changeScene(playerRecord, 5);
                newDirection = collideDirection(playerRecord, aimTarget);
                if (newDirection != -1) {
                    direction = newDirection;
                }
                break;
            }

            case 19:
                if (isAnimationEnd(playerRecord)) {
                    startFailureScreen(40);
                }
                break;
            case 20: {
                int frameCount = getFrameCount(spriteFrames[((byte[])playerRecord[2])[0]],
                        ((short[])playerRecord[3])[0]);
                if (((short[])playerRecord[3])[1] == frameCount / 2 && ((short[])playerRecord[3])[2] == 0) {
                    playSound(12);
                }
                if (!isAnimationEnd(playerRecord)) {
                    break;
                }
                changeScene(playerRecord, 22);
                ((int[])attachedEntity[0])[6] &= ~131072;
                setState(attachedEntity, 8);
                snapToTileCenter(playerRecord);
                offsetX = 0;
                offsetY = 0;
                break;
            }

            case 21: {
                // 1280 is 5 pixels. With no input and both offsets within 5 pixels of the last
                // boundary, the actor stops at the cell centre. Otherwise new steps start only
                // with both axes exactly on a boundary.
                if ((inputMask & 16350) == 0 && Math.abs(offsetX) < 1280 && Math.abs(offsetY) < 1280) {
                    changeScene(playerRecord, 22);
                    snapToTileCenter(playerRecord);
                    offsetX = 0;
                    offsetY = 0;
                    break;
                }
                if (!(snappedToTileX && snappedToTileY)) {
                    break;
                }
                moveActor(playerRecord, 22, 21, 21);
                ((int[])attachedEntity[5])[1] = direction;
                setAnimation(attachedEntity, 51 + direction);
                // moveActor may change gameState, so it is read again here.
                if (gameState == 21) {
                    setState(attachedEntity, 7);
                    break;
                }
                setState(attachedEntity, 8);
                break;
            }

            case 22: {
                moveActor(playerRecord, 22, 21, 21);
                ((int[])attachedEntity[5])[1] = direction;
                setAnimation(attachedEntity, 59 + direction);
                if (gameState == 21) {
                    setState(attachedEntity, 7);
                    break;
                }
                setState(attachedEntity, 8);
                break;
            }

            case 23: {
                int frameCount = getFrameCount(spriteFrames[((byte[])playerRecord[2])[0]],
                        ((short[])playerRecord[3])[0]);
                if (((short[])playerRecord[3])[1] == frameCount / 2 && ((short[])playerRecord[3])[2] == 0) {
                    playSound(12);
                }
                if (!isAnimationEnd(playerRecord)) {
                    break;
                }
                if (hitEntity != null && containsPoint(((int[])playerRecord[0])[0],
                        ((int[])playerRecord[0])[1], getBounds(hitEntity))) {
                    setState(attachedEntity, 10);
                    ((int[])hitEntity[0])[6] |= 262144;
                    // Every type-4 entry of the current levelIndex group whose id matches the
                    // object's id is marked dirty.
                    for (int entityIndex2 = 0; entityIndex2 < objectiveEntryCount; entityIndex2++) {
                        if (entityType[entityIndex2] == 4 && entityGroups[entityIndex2] == levelIndex
                                && entityIds[entityIndex2] == ((short[])attachedEntity[3])[3]) {
                            markEntryDirty(entityIndex2);
                        }
                    }
                    // Slot 1 is cleared to -1 after the toggle, so the same match does not toggle
                    // the item again.
                    if (((int[])hitEntity[5])[1] == ((short[])attachedEntity[3])[3]) {
                        int itemState2;
                        if (isItemIdle(itemState2 = ((int[])hitEntity[5])[2])) {
                            setItemById(itemState2, false);
                        } else {
                            activateItem(itemState2);
                        }
                        ((int[])hitEntity[5])[1] = -1;
                    }
                } else {
                    setState(attachedEntity, 5);
                    setCursorTarget(attachedEntity, 0, 0);
                }
                releaseCursorTarget(hitEntity);
                ((int[])attachedEntity[0])[6] &= ~131072;
                attachedEntity = null;
                changeScene(playerRecord, 0);
                break;
            }

            case 30:
                if (isAnimationEnd(playerRecord)) {
                    dirtyFlags |= 2;
                    changeScene(playerRecord, 31);
                    setAnimation(attachedEntity, 0);
                    pumpCharge = 0;
                }
                break;
            case 31:
            case 32:
            case 33: {
                // Fire adds 37 minus the state: 6 in 31, 5 in 32, 4 in 33. Otherwise the charge
                // drops by 1. With fire on every tick, 31 fills from 0 in four ticks (6, 12, 18,
                // 24 clamped to 20), 32 from 10 in two, and 33 in three (14, 18, 22).
                pumpCharge = (pressedKeys & 16416) != 0 ? pumpCharge + (37 - gameState) : pumpCharge - 1;
                // Any bit of 16350 abandons the pump and steps the actor back one cell on x.
                if ((pressedKeys & 16350) != 0) {
                    setAnimation(attachedEntity, 0);
                    ((int[])playerRecord[0])[0] -= 4096;
                    attachedEntity = null;
                    changeScene(playerRecord, 0);
                    dirtyFlags |= 2;
                } else {
                    if (pumpCharge < 0 || pumpCharge == 0 && gameState <= 31) {
                        pumpCharge = 1 + randomInt(2);
                    } else if (pumpCharge >= 20) {
                        pumpCharge = 20;
                    }
                    if (pumpCharge != 0 || gameState <= 31) {
                        if (pumpCharge == 20) {
                            // Each stage restarts at 10. Stages 31 and 32 pass through state 127
                            // with the next stage queued; stage 33 finishes in 34.
                            pumpCharge = 10;
                            if (gameState == 31) {
                                requestScene(playerRecord, 32);
                                setAnimation(attachedEntity, 2);
                                setAnimation(playerRecord, 65);
                                changeScene(playerRecord, 127);
                                break;
                            }
                            if (gameState == 32) {
                                requestScene(playerRecord, 33);
                                setAnimation(attachedEntity, 3);
                                setAnimation(playerRecord, 67);
                                changeScene(playerRecord, 127);
                                break;
                            }
                            pumpCharge = 20;
                            changeScene(playerRecord, 34);
                            setAnimation(attachedEntity, 5);
                            setCursorTarget(findEntryMatch(bossIndex), 0, 0);
                            dirtyFlags |= 2;
                        }
                        break;
                    }
                    if (gameState > 31) {
                        changeScene(playerRecord, gameState - 1);
                    }
                }
                break;
            }

            case 34:
                if (isAnimationEnd(playerRecord)) {
                    changeScene(playerRecord, 0);
                }
                break;
            case 50:
                // At three per tick against 48, phase 61 starts after 16 ticks.
                idleTimer += 3;
                if (idleTimer >= 48) {
                    startFailureScreen(61);
                }
                break;
            case 60:
                if (isAnimationEnd(playerRecord)) {
                    changeScene(playerRecord, 0);
                }
                break;
            case 70:
                if (isAnimationEnd(playerRecord)) {
                    changeScene(playerRecord, 0);
                }
                break;
            case 71: {
                if (((short[])playerRecord[3])[1] == 2) {
                    // The cell row is one above the row holding the position. Indices are
                    // row-major with mapWidth columns.
                    int cellX = (((int[])playerRecord[0])[0] >> 8) / 16;
                    int cellY = (((int[])playerRecord[0])[1] >> 8) / 16 - 1;
                    int centerIndex = cellX + cellY * mapWidth;
                    int frontIndex2 = cellX + dirDeltaX[direction] +
                            (cellY + dirDeltaY[direction]) * mapWidth;
                    markTileArea(centerIndex, 12);
                    markTileArea(frontIndex2, 12);
                    // Facing up or down marks the front cell's left and right neighbours; facing
                    // sideways marks the cells above and below it.
                    if (direction == 0 || direction == 1) {
                        markTileArea(frontIndex2 - 1, 12);
                        markTileArea(frontIndex2 + 1, 12);
                    } else {
                        markTileArea(frontIndex2 - mapWidth, 12);
                        markTileArea(frontIndex2 + mapWidth, 12);
                    }
                    triggerNearbyEvents(playerRecord);
                }
                if (isAnimationEnd(playerRecord)) {
                    changeScene(playerRecord, 0);
                }
                break;
            }
            case 72:
                if (isAnimationEnd(playerRecord)) {
                    changeScene(playerRecord, 0);
                }
                break;
            case 80:
                if (sinkDepth >> 8 > 32) {
                    startFailureScreen(40);
                }
                break;
            case 86:
                // The actor is pushed back one pixel per tick, against its facing.
                velocityX = -dirDeltaX[direction] << 8;
                velocityY = -dirDeltaY[direction] << 8;
                if (isAnimationEnd(playerRecord)) {
                    changeScene(playerRecord, 0);
                }
                break;
            case 87:
                if (isAnimationEnd(playerRecord)) {
                    startFailureScreen(40);
                }
                break;
            case 101:
                ((short[])playerRecord[3])[1] = ((short[])attachedEntity[3])[1];
                if ((pressedKeys & 16416) != 0) {
                    // Fire adds 4 per tick, so 8 ticks reach the cap of 32, which latches
                    // spinFullyCharged. Without input the charge leaks 1 per tick.
                    spinCharge += 4;
                    if (spinCharge >= 32) {
                        spinCharge = 32;
                        spinFullyCharged = true;
                    }
                } else if ((inputMask & 16350) != 0) {
                    ((int[])playerRecord[0])[6] &= -2;
                    changeScene(playerRecord, 0);
                    setState(attachedEntity, 1);
                } else {
                    spinCharge--;
                    if (spinCharge <= 0) {
                        spinCharge = 0;
                    }
                }
                // spinLevel is the charge in eighths, kept within 1 to 4. Below 16 gives 1, 16..23
                // gives 2, 24..31 gives 3, and 32 or a latched spinFullyCharged gives 4.
                spinLevel = spinCharge / 8;
                if (spinFullyCharged) {
                    spinLevel = 4;
                }
                if (spinLevel == 0) {
                    spinLevel = 1;
                }
                break;
            case 102:
                fallTimer++;
                // The first ten ticks ignore input.
                if (fallTimer < 10) {
                    break;
                }
                if ((inputMask & 4112) != 0) {
                    // Input pushes by 460 times slot 2 of the object. The result is then clamped
                    // to ±2048 and loses an eighth each tick.
                    acceleration -= 460 * ((int[])attachedEntity[5])[2];
                }
                if ((inputMask & 8256) != 0) {
                    acceleration += 460 * ((int[])attachedEntity[5])[2];
                }
                if (Math.abs(acceleration) > 2048) {
                    acceleration = acceleration < 0 ? -2048 : 2048;
                }
                acceleration -= acceleration / 8;
                // balanceDrift grows by a 24th of itself each tick, so left alone it drifts
                // further. Zero is bumped to 64 so it never rests. Held at 2048, escalatorOffset
                // passes 16384 on the ninth tick and the actor falls into 103.
                balanceDrift = balanceDrift + balanceDrift / 24 + acceleration / 4;
                if (balanceDrift > 2048) {
                    balanceDrift = 2048;
                } else if (balanceDrift < -2048) {
                    balanceDrift = -2048;
                } else if (balanceDrift == 0) {
                    balanceDrift = 64;
                }
                balancePosition += balanceDrift;
                if (balancePosition > 16384 || balancePosition < -16384) {
                    changeScene(playerRecord, 103);
                }
                if (gameState != 102) {
                    break;
                }
                // The ride spans 8 cells (32768) from the object's x, running leftward when slot 1
                // of the object is 11.
                int side = ((int[])attachedEntity[5])[1] == 11 ? -1 : 1;
                int limitX = ((int[])attachedEntity[0])[0] + side * 4096 * 8;
                // stay on while still between the start and the end of the ride
                if ((((int[])playerRecord[0])[0] >= ((int[])attachedEntity[0])[0]
                        && ((int[])playerRecord[0])[0] <= limitX || side <= 0)
                        && (((int[])playerRecord[0])[0] <= ((int[])attachedEntity[0])[0]
                        && ((int[])playerRecord[0])[0] >= limitX || side >= 0)) {
                    break;
                }
                setState(attachedEntity, 4);
                direction = 3;
                diagonalDirection = -1;
                if ((((int[])playerRecord[0])[6] & 1) != 0) {
                    direction = 2;
                }
                ((int[])playerRecord[0])[6] &= -2;
                offsetX = 0;
                offsetY = 0;
                snapToTileCenter(playerRecord);
                changeScene(playerRecord, 3);
                setDirectionOffset(3);
                balancePosition = 0;
                acceleration = 0;
                // The next ride starts with a random drift of ±48.
                balanceDrift = (randomInt(2) == 1 ? 384 : -384) / 8;
                break;
            case 103:
                // Frame 2 triggers action 10. At the end the ride restarts with a ±384 push, and
                // the return skips the camera reset.
                if (((short[])playerRecord[3])[1] == 2 && ((short[])playerRecord[3])[2] == 0) {
                    takeDamage(playerRecord, 10);
                } else if (isAnimationEnd(playerRecord)) {
                    acceleration = randomInt(2) == 1 ? 384 : -384;
                    balanceDrift = 0;
                    balancePosition = 0;
                    changeScene(playerRecord, 102);
                    return;
                }
                break;
            case 110:
            case 113:
                // direction ^ 1 is the opposite facing, so holding the facing key pushes (111) and
                // holding the opposite key pulls (114).
                if ((inputMask & dirMask[direction]) != 0) {
                    changeScene(playerRecord, 111);
                    pushDelay = 2;
                } else if ((inputMask & dirMask[direction ^ 1]) != 0) {
                    changeScene(playerRecord, 114);
                    pushDelay = 2;
                } else if ((pressedKeys & 16417) == 0) {
                    if ((inputMask & 16350) != 0) {
                        changeScene(playerRecord, 0);
                        setBlockState(attachedEntity, 0);
                        attachedEntity = null;
                    }
                } else {
                    changeScene(playerRecord, 0);
                    setBlockState(attachedEntity, 0);
                    attachedEntity = null;
                }
                // screenTimer counts ticks here; 111 and 114 wait until it reaches pushDelay before
                // acting.
                fallTimer++;
                break;
            case 111: {
                if ((inputMask & dirMask[direction]) == 0 && !isMoving) {
                    // Here the input test is always false, so this returns to 110 until screenTimer
                    // reaches pushDelay and lets go after that.
                    if ((inputMask & dirMask[direction]) != 0 || fallTimer < pushDelay) {
                        changeScene(playerRecord, 110);
                        break;
                    }
                    changeScene(playerRecord, 0);
                    setBlockState(attachedEntity, 0);
                    attachedEntity = null;
                    isMoving = false;
                    break;
                }
                if (isMoving) {
                    // While moving, the first 30 ticks wait, unless fire cuts them short.
                    if (holdTicks < 30) {
                        holdTicks++;
                        if ((inputMask & 16416) == 0) {
                            break;
                        }
                        holdTicks = 30;
                        aimOffset = 0;
                    } else if (holdTicks == 30) {
                        aimOffset = 0;
                    }
                    lastPusher = playerRecord;
                }
                if (fallTimer < pushDelay) {
                    fallTimer++;
                    break;
                }
                // These coordinates are the cell one step ahead of the object (16 pixels in 8.8).
                // An occupied cell counts as type 4, which falls to the blocked branch.
                int centerTileX2 = ((int[])attachedEntity[0])[0] + (16 * dirDeltaX[direction] << 8);
                int centerTileY2 = ((int[])attachedEntity[0])[1] + (16 * dirDeltaY[direction] << 8);
                int centerTileIndex = tileIndexAt(centerTileX2, centerTileY2);
                int targetTileType = tileTypeAt(centerTileX2, centerTileY2);
                if (isActorOnTile(centerTileIndex)) {
                    targetTileType = 4;
                }
                int frontIndex = tileIndexAt(((int[])attachedEntity[0])[0],
                        ((int[])attachedEntity[0])[1]);
                boolean performAction = false;
                // Types 6 and 7 mark that cell and the one above it, then the type is read again.
                if (targetTileType == 6 || targetTileType == 7) {
                    markTileArea(centerTileIndex - mapWidth, 12);
                    markTileArea(centerTileIndex, 12);
                    targetTileType = tileTypeAtIndex(centerTileIndex);
                }
                // Types 0, 1, 11 and 12 take the object and get 5 stamped where it lands, either
                // now or, while moving, later through terrainPending. Types 10, 13 and 15 take it
                // without the stamp. Any other type blocks into 116.
                if (targetTileType == 0 || targetTileType == 11 || targetTileType == 1 || targetTileType == 12) {
                    if (!isMoving) {
                        updateGroundType(attachedEntity);
                        setTileNibble(centerTileIndex, 5);
                    } else {
                        terrainPending = true;
                    }
                    if (targetTileType == 12 && ((byte[])attachedEntity[2])[4] == 3) {
                        setState(attachedEntity, 4);
                    }
                    if (direction <= 1) {
                        drawObjectAtTile(spriteSheets[5], 17, frontIndex);
                    } else {
                        drawObjectAtTile(spriteSheets[5], 16, frontIndex);
                    }
                    // Slot 2 of the object's data holds the tile type it covers, so writing it
                    // here restores the cell the object is leaving.
                    setTileNibble(frontIndex, ((int[])attachedEntity[5])[2]);
                    performAction = true;
                } else if (targetTileType == 10 || targetTileType == 15 || targetTileType == 13) {
                    if (direction <= 1) {
                        drawObjectAtTile(spriteSheets[5], 17, frontIndex);
                    } else {
                        drawObjectAtTile(spriteSheets[5], 16, frontIndex);
                    }
                    setTileNibble(frontIndex, ((int[])attachedEntity[5])[2]);
                    performAction = true;
                } else {
                    changeScene(playerRecord, 116);
                    isMoving = false;
                }
                if (!performAction) {
                    break;
                }
                changeScene(playerRecord, 112);
                playSound(14);
                setAnimation(attachedEntity, 3 + direction);
                applyFrameOffset(attachedEntity);
                ((int[])playerRecord[0])[0] = ((int[])attachedEntity[0])[0] - dirDeltaX[direction] * 4096;
                ((int[])playerRecord[0])[1] = ((int[])attachedEntity[0])[1] - dirDeltaY[direction] * 4096;
                if (direction >= 2) {
                    ((int[])playerRecord[0])[1] += 256;
                }
                break;
            }
            case 112: {
                if (isMoving) {
                    if (tileTypeAt(((int[])playerRecord[0])[0], ((int[])playerRecord[0])[1]) == 13) {
                        snapToTileCenter(playerRecord);
                        applyHit(playerRecord, 1000);
                        break;
                    }
                    if ((pressedKeys & 16416) != 0) {
                        // Fire moves aimOffset toward positive, by two while it is negative. A
                        // negative value plays the object's animation reversed, and direction is
                        // restored before advanceOrStop.
                        aimOffset++;
                        if (aimOffset < 0) {
                            aimOffset++;
                        }
                        resetInput(0);
                    }
                    if (aimOffset == 0) {
                        break;
                    }
                    int oldDirection = direction;
                    if (aimOffset < 0) {
                        direction ^= 1;
                    }
                    setAnimation(attachedEntity, 3 + direction);
                    direction = oldDirection;
                    advanceOrStop(attachedEntity);
                }
                pushDelay = 1;
                ((int[])playerRecord[0])[0] = ((int[])attachedEntity[0])[0] - dirDeltaX[direction] * 4096;
                ((int[])playerRecord[0])[1] = ((int[])attachedEntity[0])[1] - dirDeltaY[direction] * 4096;
                if (direction >= 2) {
                    ((int[])playerRecord[0])[1] += 256;
                }
                if (!isAnimationEnd(attachedEntity)) {
                    break;
                }
                int heldTileIndex = tileIndexAt(((int[])attachedEntity[0])[0], ((int[])attachedEntity[0])[1]);
                int heldTileType;
                // Landing on 13, 10 or 15 ends the move: the object is released and its cell is
                // set to 0. Otherwise any deferred stamp of 5 is applied once movement stops.
                if ((heldTileType = tileTypeAtIndex(heldTileIndex)) != 13 && heldTileType != 10 && heldTileType != 15) {
                    if (terrainPending && !isMoving) {
                        updateGroundType(attachedEntity);
                        setTileNibble(heldTileIndex, 5);
                        snapToTileCenter(attachedEntity);
                        terrainPending = false;
                    }
                    if (!isMoving) {
                        changeScene(playerRecord, 111);
                    }
                    setAnimation(attachedEntity, 0);
                    pushDelay = 0;
                } else {
                    changeScene(playerRecord, 0);
                    setBlockState(attachedEntity, 9);
                    isMoving = false;
                    updateGroundType(attachedEntity);
                    setTileNibble(heldTileIndex, 0);
                }
                // Entities marked 89 that lack bit 18 and lie within 4 of the object have that
                // mark cleared.
                for (int enemyIndex = 0; enemyIndex < entityCount; enemyIndex++) {
                    Object[] enemy2;
                    if ((enemy2 = entities[enemyIndex]) != null && ((byte[])enemy2[2])[3] == 89
                            && (((int[])enemy2[0])[6] & 262144) == 0
                            && areObjectsInBox(enemy2, attachedEntity, 4)) {
                        ((byte[])enemy2[2])[3] = 0;
                    }
                }
                break;
            }
            case 114: {
                if (fallTimer < pushDelay) {
                    fallTimer++;
                    break;
                }
                // The two checks below run with gameState at 0, not 114. It is set back to 114
                // only on the success path; the failure path leaves the next state to
                // changeScene(117).
                int initialTileX2 = ((int[])playerRecord[0])[0] - dirDeltaX[direction] * 4096;
                int initialTileY2 = ((int[])playerRecord[0])[1] - dirDeltaY[direction] * 4096;
                gameState = 0;
                if (!isWalkable(playerRecord, initialTileX2, initialTileY2)
                        || isActorAtPosition(playerRecord, ((int[])playerRecord[0])[0], ((int[])playerRecord[0])[1])) {
                    changeScene(playerRecord, 117);
                    break;
                }
                int dropTileIndex = tileIndexAt(((int[])attachedEntity[0])[0], ((int[])attachedEntity[0])[1]);
                int playerTileIndex;
                int playerTileType;
                if ((playerTileType = tileTypeAtIndex(playerTileIndex = tileIndexAt(((int[])playerRecord[0])[0], ((int[])playerRecord[0])[1]))) == 6 || playerTileType == 7) {
                    markTileArea(playerTileIndex - mapWidth, 12);
                    markTileArea(playerTileIndex, 12);
                }
                gameState = 114;
                // Order matters: the vacated cell first gets back the type the object was
                // covering, then the type under the actor is saved into slot 2 before 5 is stamped
                // there. Swapping the last two steps would save 5 as the covered type.
                setTileNibble(dropTileIndex, ((int[])attachedEntity[5])[2]);
                ((int[])attachedEntity[5])[2] = tileTypeAtIndex(playerTileIndex);
                setTileNibble(playerTileIndex, 5);
                changeScene(playerRecord, 115);
                playSound(14);
                // The object animates toward the actor, opposite the facing.
                setAnimation(attachedEntity, 3 + (direction ^ 1));
                if (direction <= 1) {
                    drawObjectAtTile(spriteSheets[5], 17, dropTileIndex);
                } else {
                    drawObjectAtTile(spriteSheets[5], 16, dropTileIndex);
                }
                break;
            }
            case 115:
                ((int[])playerRecord[0])[0] = ((int[])attachedEntity[0])[0] - dirDeltaX[direction] * 4096;
                ((int[])playerRecord[0])[1] = ((int[])attachedEntity[0])[1] - dirDeltaY[direction] * 4096;
                if (direction >= 2) {
                    ((int[])playerRecord[0])[1] += 256;
                }
                if (!isAnimationEnd(attachedEntity)) {
                    break;
                }
                // An object covering type 15 finishes its move and is let go. Otherwise the actor
                // returns to 113 to push or pull again.
                if (((int[])attachedEntity[5])[2] == 15) {
                    changeScene(playerRecord, 0);
                    startSinking(attachedEntity);
                    attachedEntity = null;
                    break;
                }
                changeScene(playerRecord, 113);
                setAnimation(attachedEntity, 0);
                pushDelay = 0;
                break;
            case 116:
            case 117:
                if (isAnimationEnd(playerRecord)) {
                    changeScene(playerRecord, 118);
                    // The object is released only when slot 0 of its data is 1.
                    if (((int[])attachedEntity[5])[0] == 1) {
                        setBlockState(attachedEntity, 0);
                    }
                } else if ((pressedKeys & 16350) != 0) {
                    changeScene(playerRecord, 0);
                    if (((int[])attachedEntity[5])[0] == 1) {
                        setBlockState(attachedEntity, 0);
                    }
                }
                break;
            case 118:
                if (isAnimationEnd(playerRecord) || (pressedKeys & 16350) != 0) {
                    changeScene(playerRecord, 0);
                    if (((int[])attachedEntity[5])[0] == 1) {
                        setBlockState(attachedEntity, 0);
                    }
                }
                break;
            case 120:
                // Fire during object frames 4 to 11 escapes into 121. If the object's animation
                // ends first, the actor dies in 122.
                if (((short[])attachedEntity[3])[1] >= 4 && ((short[])attachedEntity[3])[1] <= 11 && (pressedKeys & 16416) != 0) {
                    setAnimation(playerRecord, 129);
                    changeScene(playerRecord, 121);
                }
                if (isAnimationEnd(attachedEntity)) {
                    setAnimation(attachedEntity, 3);
                    dirtyFlags |= 4;
                    health = 0;
                    changeScene(playerRecord, 122);
                }
                break;
            case 121:
                applyFrameOffset(playerRecord);
                if (isAnimationEnd(attachedEntity)) {
                    setItemById(eventItemId, false);
                    setAnimation(attachedEntity, 3);
                    eventItemId = -1;
                }
                if (isAnimationEnd(playerRecord)) {
                    changeScene(playerRecord, 0);
                }
                break;
            case 122:
                if (isAnimationEnd(playerRecord)) {
                    startFailureScreen(40);
                }
                break;
            case 123: {
                int tileIndex = tileIndexAt(((int[])attachedEntity[0])[0], ((int[])attachedEntity[0])[1]);
                // offsetX2 holds the value from before this tick's increase, so the first fire
                // tick moves nothing and later ones move 256, 512 and so on to the left.
                int offsetX2 = dashDistance;
                if ((pressedKeys & 16416) != 0) {
                    direction = 2;
                    dashDistance += 256;
                    dashBackTimer = 6;
                    if (tileTypeAtIndex(tileIndex - 1) == 13) {
                        ((short[])attachedEntity[3])[1] = 3;
                    }
                    ((int[])playerRecord[0])[0] -= offsetX2;
                    setAnimation(playerRecord, 83);
                    setAnimation(attachedEntity, 50);
                } else {
                    // Without fire the dash eases by 128 while above 128. After 6 such ticks the
                    // actor steps 1536 (6 pixels) back to the right.
                    if (dashDistance > 128) {
                        dashDistance -= 128;
                    }
                    dashBackTimer--;
                    if (dashBackTimer <= 0) {
                        direction = 3;
                        dashBackTimer = 6;
                        ((int[])playerRecord[0])[0] += 1536;
                        setAnimation(playerRecord, 49);
                        setAnimation(attachedEntity, 84);
                        if (tileTypeAt(((int[])playerRecord[0])[0], ((int[])playerRecord[0])[1]) == 13) {
                            applyHit(playerRecord, 1000);
                            break;
                        }
                    }
                }
                if (tileTypeAtIndex(tileIndex - 1) != 13) {
                    nextFrame(attachedEntity);
                }
                ((int[])attachedEntity[0])[0] = ((int[])playerRecord[0])[0] - 4096;
                if (tileTypeAt(((int[])attachedEntity[0])[0], ((int[])attachedEntity[0])[1]) == 13) {
                    snapToTileCenter(playerRecord);
                    ((int[])attachedEntity[0])[6] &= -524289;
                    applyHit(attachedEntity, 1000);
                    setState(attachedEntity, 12);
                    changeScene(playerRecord, 0);
                    setItemById(eventItemId, false);
                    dirtyFlags |= 2;
                }
                break;
            }
            case 124:
                if (isAnimationEnd(playerRecord)) {
                    changeScene(playerRecord, 123);
                }
                break;
            case 127:
                if (isAnimationEnd(playerRecord)) {
                    // State 127 waits for the animation, then enters the queued scene and
                    // clears the queue.
                    changeScene(playerRecord, queuedScene);
                    queuedScene = -1;
                    pendingDirection = -1;
                }
                break;
            default:
                // Tile 15 is excluded, so the actor never stops on it; there moveActor also gets
                // mask 1 instead of 3.
                if ((inputMask & 16350) == 0 && tileTypeAt(((int[])playerRecord[0])[0], ((int[])playerRecord[0])[1]) != 15
                        && Math.abs(offsetX) < 1280 && Math.abs(offsetY) < 1280) {
                    changeScene(playerRecord, 0);
                    snapToTileCenter(playerRecord);
                    offsetX = 0;
                    offsetY = 0;
                }
                if (!(snappedToTileX && snappedToTileY)) {
                    break;
                }
                int mask = 3;
                if (tileTypeAt(((int[])playerRecord[0])[0], ((int[])playerRecord[0])[1]) == 15) {
                    mask = 1;
                }
                moveActor(playerRecord, 0, mask, 3);
                break;
        }
        followPlayer = false;
        cameraLookAheadX = 0;
        cameraLookAheadY = 0;
        // Look-ahead of 32 in the facing direction for the walking and pushing states.
        switch (gameState) {
            case 1:
            case 2:
            case 3:
            case 7:
            case 8:
            case 21:
            case 111:
            case 112:
            case 114:
            case 115:
                followPlayer = true;
                cameraLookAheadX = 32 * dirDeltaX[direction];
                cameraLookAheadY = 32 * dirDeltaY[direction];
                break;
            case 5:
            case 6:
                if (aimTarget != null) {
                    followPlayer = true;
                    // Aiming looks halfway to the target: the 8.8 difference shifted by 9 is half
                    // the distance in pixels. For example, 8 cells (32768) apart gives 64.
                    cameraLookAheadX = ((int[])aimTarget[0])[0] - ((int[])playerRecord[0])[0] >> 9;
                    cameraLookAheadY = ((int[])aimTarget[0])[1] - ((int[])playerRecord[0])[1] >> 9;
                }
                break;
            case 30:
                followPlayer = true;
                cameraLookAheadX = 0;
                cameraLookAheadY = 0;
                break;
            case 102:
                int cDir = (((int[])playerRecord[0])[6] & 1) != 0 ? 2 : 3;
                followPlayer = true;
                cameraLookAheadX = 32 * dirDeltaX[cDir];
                cameraLookAheadY = 32 * dirDeltaY[cDir];
                break;
            case 120:
            case 123:
                followPlayer = true;
                cameraLookAheadX = 0;
                cameraLookAheadY = 32;
                break;
        }
        // flashlightActive overrides any look-ahead.
        if (flashlightActive) {
            cameraLookAheadX = 0;
            cameraLookAheadY = 0;
        }
    }


/**
 * Positions in actor[0][0] and [1] are in 1/256 pixels: 4096 is 16 px (one tile), 8192 is 32 px
 * and 6144 is 24 px.
 */
    public static int colorTick;
    public static int sound;
    public static Object[] playerActor;
    /**
     * diagonalDirection is the second axis of a diagonal move, and -1 when moving straight.
     * pendingDirection and queuedScene use -1 for nothing pending. slideDirection holds the side to
     * slide toward when blocked.
     */
    public static int lives3, playerPopupTimer, popupTextWidth, popupTextHeight;



    public static boolean paused = false;

    public static int penX, penY;
    public static Object[] textFont;
    public static boolean paused3;
    public static long lastTime;
    public static int selectableRowCount;
    public static byte cameraMode;
    public static int playerMode;
    public static String[] helpLines;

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
        if (diagonalDirection != -1) {
            // With speed 1024, each axis gets 1024 * 71 / 100 = 727.
            primary = extra = speed * 71 / 100;
        }
        velocityX = dirDeltaX[direction] * primary;
        velocityY = dirDeltaY[direction] * primary;
        if (diagonalDirection != -1) {
            velocityX += dirDeltaX[diagonalDirection] * extra;
            velocityY += dirDeltaY[diagonalDirection] * extra;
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
        int oldOffsetX = velocityX;
        int oldOffsetY = velocityY;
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
                diagonalDirection = -1;
                applyDirection(actor, ((int[]) actor[0])[8], gameState == targetDir ? targetDir : fallbackDir);
            }
        } else {
            // Opposite keys held together, for example up and down, cancel the secondary facing,
            // so the move stays straight.
            if (((int[]) actor[0])[8] == (((int[]) actor[0])[7] ^ 1)) {
                ((int[]) actor[0])[8] = -1;
            }
            diagonalDirection = ((int[]) actor[0])[8];
            applyDirection(actor, ((int[]) actor[0])[7], fallbackDir);
        }
        // In the targetDir state the actor stands still, so all four offsets are zeroed.
        if (gameState == targetDir) {
            velocityX = 0;
            velocityY = 0;
            offsetX = 0;
            offsetY = 0;
        }
        // On a turn slideDirection keeps the previous direction, or the diagonal axis when there is
        // one. moveActor uses it as the side to slide toward when blocked.
        if (direction != oldDirection) {
            slideDirection = oldDirection;
        }
        if (diagonalDirection != -1) {
            slideDirection = diagonalDirection;
        }
        // Returns true when the step offsets changed; the caller then snaps the actor to the tile
        // centre.
        return oldOffsetX != velocityX || oldOffsetY != velocityY;
    }

    private static void showPlayerPopup(int kind, int castCount) {
        // A kind of 0 or less only sets playerPopupTimer to -1 and leaves the other fields
        // unchanged.
        if (kind <= 0) {
            playerPopupTimer = -1;
            return;
        }
        popupTextId = kind;
        playerPopupTimer = castCount;
        setLineSpacing(textFont, 2);
        short[] frames = wrapTextLines(textFont, getStringBytes(kind), 166);
        short count = frames[0];
        popupTextWidth = 0;
        // popupTextWidth ends as the largest frames[2 * i + 2], or 0 when count is 0.
        for (int i = 0; i < count; i++) {
            if (frames[2 * i + 2] > popupTextWidth) {
                popupTextWidth = frames[2 * i + 2];
            }
        }
        // The total is count times getGlyphHeight plus count - 1 times getLineSpacing between
        // entries; for example, 3 entries give 3 of the first and 2 of the second.
        popupTextHeight = count * getGlyphHeight(textFont) + (count - 1) * getLineSpacing(textFont);
    }

    private static void triggerNearbyEvents(Object[] actor) {
        for (int i = 0; i < entityCount; i++) {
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
                applyHit(other, 12);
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
            offsetX = 0;
            offsetY = 0;
        }
        // A type-4 activeObject within 32 px horizontally (8192) and 24 px vertically (6144) takes
        // over: the actor goes to scene 0, is centred, and the object's links run before any
        // movement.
        if (activeObject != null && ((byte[]) activeObject[2])[3] == 4 && hasDialogLinks(activeObject) && Math.abs(((int[]) actor[0])[0] - ((int[]) activeObject[0])[0]) < 8192 && Math.abs(((int[]) actor[0])[1] - ((int[]) activeObject[0])[1]) < 6144) {
            changeScene(actor, 0);
            snapToTileCenter(actor);
            offsetX = 0;
            offsetY = 0;
            processLinks(activeObject);
            return;
        }
        // In state 0 the actor does not move. It only checks for something nearby to interact
        // with, and only when bonus bits 0x4020 are set.
        if (gameState == 0) {
            if ((pressedKeys & 0x4020) != 0) {
                tryInteract(actor);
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
        if (diagonalDirection != -1) {
            int sideX = ((int[]) actor[0])[0] + dirDeltaX[diagonalDirection] * 4096;
            int sideY = ((int[]) actor[0])[1] + dirDeltaY[diagonalDirection] * 4096;
            int extraX2 = nextX + dirDeltaX[diagonalDirection] * 4096;
            int extraY2 = nextY + dirDeltaY[diagonalDirection] * 4096;
            walkableA = isWalkable(actor, sideX, sideY);
            walkableB = isWalkable(actor, extraX2, extraY2);
        }
        // If any probe is blocked, motion on the diagonal axis stops. Motion on the forward axis
        // stops only when the tile straight ahead is blocked.
        if (!walkableMain || !walkableA || !walkableB) {
            if (!walkableMain) {
                if (direction <= 1) {
                    velocityY = 0;
                    offsetY = 0;
                    snapToTileCenterY(actor);
                } else {
                    velocityX = 0;
                    offsetX = 0;
                    snapToTileCenterX(actor);
                }
            }
            if (diagonalDirection != -1) {
                if (diagonalDirection <= 1) {
                    velocityY = 0;
                    offsetY = 0;
                    snapToTileCenterY(actor);
                } else {
                    velocityX = 0;
                    offsetX = 0;
                    snapToTileCenterX(actor);
                }
            }
            if (!walkableMain) {
                // Blocked ahead: try to slide sideways around the obstacle
                if (slideDirection == -1 || slideDirection == (direction ^ 1)) {
                    // The slide goes along the other axis: d ^ 2 turns up into left, down into
                    // right, left into up and right into down. A new slide direction is chosen
                    // only when none is stored or the stored one points straight back.
                    slideDirection = direction ^ 2;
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
                int stepX = speed * dirDeltaX[slideDirection] << 7;
                int stepY = speed * dirDeltaY[slideDirection] << 7;
                if (!isWalkable(actor, ((int[]) actor[0])[0] + dirDeltaX[slideDirection] * 4096, ((int[]) actor[0])[1] + dirDeltaY[slideDirection] * 4096)) {
                    // If that side is blocked too, one of the two directions on the other axis is
                    // picked at random: vertical when moving left or right, horizontal otherwise.
                    slideDirection = (direction == 2 || direction == 3 ? 0 : 2) + randomInt(2);
                    stepX = speed * dirDeltaX[slideDirection] << 7;
                    stepY = speed * dirDeltaY[slideDirection] << 7;
                }
                // The slide starts only if that neighbouring tile is walkable; otherwise the
                // offsets stay as set above.
                if (isWalkable(actor, ((int[]) actor[0])[0] + dirDeltaX[slideDirection] * 4096, ((int[]) actor[0])[1] + dirDeltaY[slideDirection] * 4096)) {
                    velocityX = stepX;
                    velocityY = stepY;
                }
            }
        }
        // Both -1 and 0 mean no scene change is pending.
        if (queuedScene != -1 && queuedScene != 0) {
            int cellType = tileTypeAt(nextX, nextY);
            if (diagonalDirection == -1 && cellType == 5) {
                // This is the centre of the actor's tile in pixels. x >> 8 gives pixels, / 16 * 16
                // gives the tile edge, and + 8 gives the middle; for example, 37 becomes 40. The
                // NPC is then looked for one tile ahead, in 1/256 pixel units.
                int cellX = (((int[]) actor[0])[0] >> 8) / 16 * 16 + 8;
                int cellY = (((int[]) actor[0])[1] >> 8) / 16 * 16 + 8;
                Object[] npc = findBlockAt((cellX << 8) + dirDeltaX[direction] * 4096, (cellY << 8) + dirDeltaY[direction] * 4096);
                if (npc != null) {
                    snapToTileCenter(actor);
                    offsetX = 0;
                    offsetY = 0;
                    attachedEntity = npc;
                    setBlockState(attachedEntity, 1);
                    changeScene(actor, 110);
                    pushDelay = 2;
                    return;
                }
            }
            // In states 20 to 23 the player steps forward; in any other state scene 86 starts.
            if (cellType == 12) {
                applyHit(actor, 1);
                if (gameState < 20 || gameState > 23) {
                    changeScene(playerActor, 86);
                    return;
                }
                pushBack(playerActor, 16);
                return;
            }
        }
        // The pending direction is applied before changeScene. Both pending values are reset
        // afterwards, so each is used only once.
        if (pendingDirection != -1) {
            direction = pendingDirection;
        }
        changeScene(actor, queuedScene == -1 ? targetDir : queuedScene);
        queuedScene = -1;
        pendingDirection = -1;
    }

    private static void drawPersonShadow(Object[] actor, Graphics graphics) {
        if (((short[]) actor[3])[0] == 76 || ((short[]) actor[3])[0] == 42 || ((short[]) actor[3])[0] == 114 || ((short[]) actor[3])[0] == 116 || ((short[]) actor[3])[0] == 115 || ((short[]) actor[3])[0] == 145) {
            return;
        }
        drawGroundShadow(actor, graphics, 1);
    }

    private static void drawPerson(Object[] actor, Graphics graphics) {
        if (((int[]) actor[5])[0] >= 6 && ((int[]) actor[5])[0] <= 9) {
            return;
        }
        drawPersonShadow(actor, graphics);
        drawRemappedActor(actor, graphics, false);
        ((int[]) actor[5])[10] = 0;
        if ((gameState == 0 || gameState == 1 || gameState == 2 || gameState == 3 || gameState == 7) && activeScreen == 0 && Math.abs(((int[]) actor[0])[0] - ((int[]) playerActor[0])[0]) < 8192 && Math.abs(((int[]) actor[0])[1] - ((int[]) playerActor[0])[1]) < 6144 && hasDialogLinks(actor)) {
            ((int[]) actor[5])[10] = 1;
        }
    }


    private static void drawLabel(Object[] actor, Graphics graphics, int kind) {
        int[] bounds = getBounds(actor);
        int x = (((int[]) actor[0])[0] + ((int[]) camera[0])[0] - ((int[]) actor[0])[4] >> 8) + viewOriginX;
        int y = (bounds[1] + ((int[]) camera[0])[1] >> 8) + viewOriginY - 8;
        if (((short[]) actor[3])[0] == 42) {
            y += 16;
        }
        if (kind == -1) {
            // The frame changes every two ticks and cycles through 0 to 3; for example, animTick
            // 13 gives frame 2.
            int frame = animTick / 2 % 4;
            drawAnimFrame(spriteSheets[6], graphics, 0, frame, x, y, 0);
        } else {
            drawFrameAt(spriteSheets[6], graphics, kind, x, y, 0);
        }
    }

    private static void drawPopup(Object[] actor, Graphics graphics, int kind, int width, int height) {
        setGraphics(graphics);
        int[] bounds = getBounds(actor);
        // left is clamped to at least 9 and at most mapWidth * 16 - width - 12. With mapWidth 20
        // and width 100 the upper limit is 208.
        int left = ((((int[]) actor[0])[0] - ((int[]) actor[0])[4] >> 8) - width / 2);
        if (left < 8 + 1) {
            left = 8 + 1;
        }
        if (left + width > mapWidth * 16 - 6 - 6) {
            left = mapWidth * 16 - width - 6 - 6;
        }
        int boxX = left + (((int[]) camera[0])[0] >> 8) + viewOriginX;
        int boxY = (bounds[1] + ((int[]) camera[0])[1] >> 8) + viewOriginY - 8 - height - 3;
        // The box is width + 5 wide and the fill adds one more pixel, which leaves 3 px of padding
        // on each side of text drawn at +3.
        int boxW = width + 6 - 1;
        int boxH = height + 6 - 1;
        int textX = (((int[]) actor[0])[0] + ((int[]) camera[0])[0] - ((int[]) actor[0])[4] >> 8) + viewOriginX;
        // When the box crosses the left edge of the view, it moves right toward that edge, but by
        // no more than half its width.
        if (boxX < viewOriginX) {
            boxX = viewOriginX < boxX + boxW / 2 ? viewOriginX : boxX + boxW / 2;
        }
        // When it crosses the right edge, it moves left by no more than half its width, then two
        // pixels further.
        if (boxX + boxW > viewOriginX + viewWidth) {
            boxX = viewOriginX + viewWidth - boxW > boxX - boxW / 2 ? viewOriginX + viewWidth - boxW : boxX - boxW / 2;
            boxX -= 2;
        }
        graphics.setClip(viewOriginX, viewOriginY, viewWidth, viewHeight);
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
        drawFrame(spriteSheets[6], 58, textX, boxY + boxH + 1, 0);
        // The text is wrapped with the same setLineSpacing value and width 166 that showPlayerPopup
        // and startAnimation use to measure it.
        setPalette(textFont, 3);
        setLineSpacing(textFont, 2);
        byte[] text = getStringBytes(kind);
        short[] frames = wrapTextLines(textFont, text, 166);
        drawLines(textFont, text, frames, boxX + 3, boxY + 3, 0, -1, 20);
    }

    private static void updatePerson(Object[] actor) {
        // The countdown in [7] stops at 0, and the -1 set by startAnimation is left alone.
        if (((int[]) actor[5])[7] > 0) {
            ((int[]) actor[5])[7]--;
        }
        nextFrame(actor);
        applyAnimationMotion(actor);
        revertIfBlocked(actor);
        // State 11 is handled before the switch: it plays animation 41 and starts phase 51 once
        // the animation ends.
        if (((int[]) actor[5])[0] == 11) {
            setAnimation(actor, 41);
            if (isAnimationEnd(actor)) {
                startFailureScreen(51);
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
     * [8] gets the largest entry and [9] the total size, both measured as in showPlayerPopup.
     */
    private static void startAnimation(Object[] actor, int frames, int delay) {
        if (frames <= 0) {
            ((int[]) actor[5])[7] = -1;
            return;
        }
        ((int[]) actor[5])[6] = frames;
        ((int[]) actor[5])[7] = delay;
        setLineSpacing(textFont, 2);
        short[] sprite = wrapTextLines(textFont, getStringBytes(frames), 166);
        short count = sprite[0];
        ((int[]) actor[5])[8] = 0;
        for (int i = 0; i < count; i++) {
            if (sprite[2 * i + 2] > ((int[]) actor[5])[8]) {
                ((int[]) actor[5])[8] = sprite[2 * i + 2];
            }
        }
        ((int[]) actor[5])[9] = count * getGlyphHeight(textFont) + (count - 1) * getLineSpacing(textFont);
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


    public static short[] tileBuffer = new short[16384];
    public static int leftSoftKey;
    public static int menuStackTop;
    public static int currentCursorX;
    public static boolean paused2 = false;
    // Clockwise order of the eight facing directions, used when an enemy turns step by step
    public static final int ringOrder[] = {
        0, 5, 3, 7, 1, 6, 2, 4
    };
    public static Object[] activeScript;
    public static byte menuExtraLines;
    public static int activeScriptLength;
    public static int selectedLangIndex;
    public static int[] itemCounts;

    private static void damageGuard(Object guardActor[], int timer) {
        boolean bossMode = false;
        if (((int[]) guardActor[5])[0] == 18 || ((int[]) guardActor[5])[0] == 3 || ((int[]) guardActor[5])[0] == 4) return;
        // Slot 6 of the state array is a hit-flash counter: drawGuard draws the actor flashed on
        // odd values, and updateGuard counts it down. States 16 and 17 always take 20 damage,
        // whatever timer was passed in.
        if (((int[]) guardActor[5])[0] == 16 || ((int[]) guardActor[5])[0] == 17) {
            timer = 20;
            bossMode = true;
        }
        ((int[]) guardActor[5])[6] = 6;
        ((int[]) guardActor[5])[1] -= timer;
        if (((int[]) guardActor[5])[1] <= 0) {
            if (bossMode) setState(guardActor, 18);
            else
                setState(guardActor, 3);
            // Bit 0 of the transform word is set when the player is to the left at the moment of
            // defeat.
            if (((int[]) playerActor[0])[0] < ((int[]) guardActor[0])[0]) ((int[]) guardActor[0])[6] |= 1;
            setAnimation(guardActor, 41);
            if (aimTarget == guardActor) aimTarget = null;
        } else
        if (((int[]) guardActor[5])[0] != 16 && ((int[]) guardActor[5])[0] != 17) setState(guardActor, 2);
    }

    private static void showSpeech(Object guardActor[], int textId, int timer) {
        // A text id of zero or less hides the speech by setting its timer to -1, and keeps the
        // previous text id.
        if (textId <= 0) {
            ((int[]) guardActor[5])[8] = -1;
            return;
        }
        ((int[]) guardActor[5])[7] = textId;
        ((int[]) guardActor[5])[8] = timer;
        setLineSpacing(textFont, 2);
        short[] lines = wrapTextLines(textFont, getStringBytes(textId), 166);
        // The wrapped result holds the line count first, then a pair per line, with the width at
        // 2*i+2. The height stored below is count*lineHeight + (count-1)*gap. For example, 3 lines
        // of 12 with a gap of 2 give 40.
        short lineCount = lines[0];
        // Widest line of the wrapped text
        ((int[]) guardActor[5])[9] = 0;
        for (int i = 0; i < lineCount; i++) {
            if (lines[2 * i + 2] > ((int[]) guardActor[5])[9]) ((int[]) guardActor[5])[9] = lines[2 * i + 2];
        }
        ((int[]) guardActor[5])[10] = lineCount * getGlyphHeight(textFont) + (lineCount - 1) * getLineSpacing(textFont);
    }

    private static int findOpenDirection(Object roamingActor[], int currentDir) {
        // Positions are fixed point with 8 fraction bits, and map tiles are 16 pixels. For
        // example, x = 9088 gives 9088 >> 8 = 35 pixels, which is tile 35 / 16 = 2.
        int x = (((int[]) roamingActor[0])[0] >> 8) / 16;
        int y = (((int[]) roamingActor[0])[1] >> 8) / 16;
        x += dirDeltaX[currentDir];
        y += dirDeltaY[currentDir];
        int type;
        // Blocked ahead: turn to a random perpendicular direction
        if (isSolidTileType(type = tileTypeAtIndex(x + mapWidth * y)) || type == 10) {
            // A vertical facing (0 or 1) turns to left or right (2 + 0..1). A horizontal facing
            // turns to up or down (0 + 0..1). The new direction is not itself tested for being
            // blocked.
            currentDir = (currentDir != 0 && currentDir != 1 ? 0 : 2) + randomInt(2);
        }
        return currentDir;
    }

    private static void chooseMove(Object guardActor[], int attack, int move, int depth) {
        boolean b1 = ((short[]) guardActor[3])[1] >= 4;
        // Chasing only runs when slot 1 of the animation data is at least 4, or when the animation
        // index is 0-3.
        if (((short[]) guardActor[3])[0] >= 0 && ((short[]) guardActor[3])[0] <= 3) b1 = true;
        if (b1) {
            int type;
            // While the player stands on tile type 6 or 7 during game state 0, the enemy stops for
            // 16 ticks (state 9) and then heads back to its route.
            if (gameState == 0 && ((type = tileTypeAt(((int[]) playerActor[0])[0], ((int[]) playerActor[0])[1])) == 6 || type == 7)) {
                setAnimation(guardActor, attack + ((int[]) guardActor[5])[2]);
                setState(guardActor, 9);
                ((int[]) guardActor[5])[3] = 16;
                return;
            }
            if (areObjectsInBox(guardActor, playerActor, depth)) {
                ((int[]) guardActor[5])[2] = getDirectionBetween(guardActor, playerActor);
                // In range 16 the enemy attacks instead of moving. Otherwise it steps one tile
                // (4096) ahead, or turns and stands if that tile is solid or type 10.
                if (areObjectsInBox(guardActor, playerActor, 16)) {
                    setState(guardActor, 14);
                    setAnimation(guardActor, 136 + ((int[]) guardActor[5])[2]);
                    hitPlayer(playerActor, 100, 100);
                } else {
                    int px = ((int[]) guardActor[0])[0] + dirDeltaX[((int[]) guardActor[5])[2]] * 4096;
                    int py = ((int[]) guardActor[0])[1] + dirDeltaY[((int[]) guardActor[5])[2]] * 4096;
                    int type2 = tileTypeAt(px, py);
                    if (isSolidAt(px, py) || type2 == 10) {
                        ((int[]) guardActor[5])[2] = findOpenDirection(guardActor, ((int[]) guardActor[5])[2]);
                        setAnimation(guardActor, attack + ((int[]) guardActor[5])[2]);
                    } else
                        setAnimation(guardActor, move + ((int[]) guardActor[5])[2]);
                }
            } else {
                for(int dir = 0; dir < 4; dir++) {
                    if (isApproaching(guardActor, playerActor, dir, depth)) {
                        // The loop variable is replaced by the possibly turned direction. That is
                        // harmless only because this branch always returns.
                        dir = findOpenDirection(guardActor, dir);
                        int px = ((int[]) guardActor[0])[0] + dirDeltaX[dir] * 4096;
                        int py = ((int[]) guardActor[0])[1] + dirDeltaY[dir] * 4096;
                        int type2 = tileTypeAt(px, py);
                        if (isSolidAt(px, py) || type2 == 10) {
                            ((int[]) guardActor[5])[2] = randomInt(4);
                            setAnimation(guardActor, attack + ((int[]) guardActor[5])[2]);
                        } else {
                            ((int[]) guardActor[5])[2] = dir;
                            setAnimation(guardActor, move + ((int[]) guardActor[5])[2]);
                        }
                        return;
                    }
                }
                // No direction brings the player closer, so the enemy gives up the chase exactly
                // as if the player had hidden.
                setAnimation(guardActor, attack + ((int[]) guardActor[5])[2]);
                setState(guardActor, 9);
                ((int[]) guardActor[5])[3] = 16;
            }
        }
    }

    private static boolean trySpotPlayer(Object guardActor[]) {
        int type;
        if (gameState == 0 && ((type = tileTypeAt(((int[]) playerActor[0])[0], ((int[]) playerActor[0])[1])) == 6 || type == 7)) {
            return false;
        }
        int dir;
        // The player is spotted only when straight ahead in the current facing, inside the 64 box,
        // and reachable.
        if ((dir = getDirectionBetween(guardActor, playerActor)) == ((int[]) guardActor[5])[2]
                && areObjectsInBox(guardActor, playerActor, 64) && isPathClear(guardActor, 2)) {
            ((int[]) guardActor[5])[2] = dir;
            // State 8 is a 10-tick alert pause, shown with icon 0, before the chase in state 7
            // begins.
            setState(guardActor, 8);
            ((int[]) guardActor[5])[3] = 10;
            setAnimation(guardActor, 0 + ((int[]) guardActor[5])[2]);
            return true;
        }
        return false;
    }

    private static void updateGuard(Object guardActor[]) {
        // Both countdowns tick even for defeated enemies in state 4, which return right after.
        if (((int[]) guardActor[5])[8] > 0) {
            ((int[]) guardActor[5])[8]--;
        }
        if (((int[]) guardActor[5])[6] > 0) {
            ((int[]) guardActor[5])[6]--;
        }
        if (((int[]) guardActor[5])[0] == 4) {
            return;
        }
        int oldX = ((int[]) guardActor[0])[0];
        int oldY = ((int[]) guardActor[0])[1];
        boolean animDone = isAnimationEnd(guardActor);
        nextFrame(guardActor);
        applyAnimationMotion(guardActor);
        // A move into space the enemy cannot occupy is undone as a whole, on both axes together.
        if (!isWalkable(guardActor, ((int[]) guardActor[0])[0], ((int[]) guardActor[0])[1], -1)) {
            ((int[]) guardActor[0])[0] = oldX;
            ((int[]) guardActor[0])[1] = oldY;
        }
        int runBase = 4;
        int walkBase = 12;
        // On tile type 6 the running and walking animation bases are both 8.
        if (tileTypeAt(((int[]) guardActor[0])[0], ((int[]) guardActor[0])[1]) == 6) {
            runBase = 8;
            walkBase = 8;
        }
        switch (((int[]) guardActor[5])[0]) {
            case 2:
                return;
            case 3:
                if (animDone) {
                    releaseCursorTarget(guardActor);
                    setState(guardActor, 4);
                }
                return;
            case 5:
                {
                    // Walk towards the current waypoint of the patrol route
                    if (trySpotPlayer(guardActor)) {
                        return;
                    }
                    // The route is stored as (x, y, wait) triples, and slot 4 is the index of the
                    // current target.
                    int waypointCount = ((int[]) guardActor[6]).length / 3;
                    int targetX = ((int[]) guardActor[6])[3 * ((int[]) guardActor[5])[4]];
                    int targetY = ((int[]) guardActor[6])[3 * ((int[]) guardActor[5])[4] + 1];
                    int waitTime = ((int[]) guardActor[6])[3 * ((int[]) guardActor[5])[4] + 2];
                    // The enemy snaps to the target once within half a tile (2048) on both axes,
                    // then waits there for the waypoint's time.
                    if (Math.abs(((int[]) guardActor[0])[0] - targetX) < 2048 && Math.abs(((int[]) guardActor[0])[1] - targetY) < 2048) {
                        ((int[]) guardActor[5])[4]++;
                        if (((int[]) guardActor[5])[4] == waypointCount) {
                            ((int[]) guardActor[5])[4] = 0;
                        }
                        ((int[]) guardActor[0])[0] = targetX;
                        ((int[]) guardActor[0])[1] = targetY;
                        ((int[]) guardActor[5])[3] = waitTime;
                        setState(guardActor, 6);
                        setAnimation(guardActor, 0 + ((int[]) guardActor[5])[2]);
                        return;
                    }
                    // The facing is changed only when already aligned on one axis. Otherwise the
                    // previous facing is kept.
                    if (((int[]) guardActor[0])[0] == targetX) {
                        if (targetY < ((int[]) guardActor[0])[1]) {
                            ((int[]) guardActor[5])[2] = 0;
                        } else {
                            ((int[]) guardActor[5])[2] = 1;
                        }
                    } else if (((int[]) guardActor[0])[1] == targetY) {
                        if (targetX < ((int[]) guardActor[0])[0]) {
                            ((int[]) guardActor[5])[2] = 2;
                        } else {
                            ((int[]) guardActor[5])[2] = 3;
                        }
                    }
                    setAnimation(guardActor, walkBase + ((int[]) guardActor[5])[2]);
                    return;
                }
            case 6:
                if (trySpotPlayer(guardActor)) {
                    return;
                }
                ((int[]) guardActor[5])[3]--;
                if (((int[]) guardActor[5])[3] <= 0) {
                    // Work out how many steps to turn to face the next waypoint
                    ((int[]) guardActor[5])[11] = 0;
                    // A route with a single waypoint leaves the turn count at 0, so the wait ends
                    // straight back in the patrol state.
                    if (((int[]) guardActor[6]).length > 3) {
                        int targetX = ((int[]) guardActor[6])[3 * ((int[]) guardActor[5])[4]];
                        int targetY = ((int[]) guardActor[6])[3 * ((int[]) guardActor[5])[4] + 1];
                        // The vertical offset takes priority over the horizontal one when choosing
                        // which way to face.
                        int wantedDir = targetY < ((int[]) guardActor[0])[1] ? 0
                                : targetY > ((int[]) guardActor[0])[1] ? 1 : targetX < ((int[]) guardActor[0])[0] ? 2 : 3;
                        int ring;
                        // This scan only ends if the facing in slot 2 is one of the eight values
                        // in ringOrder. Any other value runs past the end of the array.
                        for (ring = 0; ringOrder[ring] != ((int[]) guardActor[5])[2]; ring++) {}
                        // Clockwise turns of 0 to 4 steps are tried first. For example, facing up
                        // (ring slot 0) with the waypoint below (ring slot 4) gives +4.
                        for (int step = 0; step <= 4; step++) {
                            if (ringOrder[(ring + step) % 8] == wantedDir) {
                                ((int[]) guardActor[5])[11] = step;
                            }
                        }
                        // Counter-clockwise turns of 0 to -3 steps run second, so any match here
                        // overrides the clockwise result. For example, facing up with the waypoint
                        // to the left (ring slot 6) gives -2.
                        for (int step = 0; step > -4; step--) {
                            if (ringOrder[(8 + ring + step) % 8] == wantedDir) {
                                ((int[]) guardActor[5])[11] = step;
                            }
                        }
                    }
                    if (((int[]) guardActor[5])[11] == 0) {
                        break;
                    }
                    setState(guardActor, 20);
                    ((int[]) guardActor[5])[3] = 5;
                    return;
                }
                return;
            case 7:
                // A player in mode 110 cannot be chased, and the enemy returns to its route.
                if (activeScreen == 110) {
                    setState(guardActor, 10);
                    return;
                }
                chooseMove(guardActor, 0, runBase, 64);
                return;
            case 8:
                ((int[]) guardActor[5])[3]--;
                if (((int[]) guardActor[5])[3] <= 0) {
                    setState(guardActor, 7);
                    setAnimation(guardActor, runBase + ((int[]) guardActor[5])[2]);
                }
                return;
            case 9:
                ((int[]) guardActor[5])[3]--;
                // This counts down the give-up pause set when the player is lost or hidden.
                if (((int[]) guardActor[5])[3] == 0) {
                    setState(guardActor, 10);
                }
                return;
            case 10:
                {
                    // Return to the current waypoint
                    if (trySpotPlayer(guardActor)) {
                        return;
                    }
                    int targetX = ((int[]) guardActor[6])[3 * ((int[]) guardActor[5])[4]];
                    int targetY = ((int[]) guardActor[6])[3 * ((int[]) guardActor[5])[4] + 1];
                    // Each axis snaps on its own within one tile (4096), so the target is reached
                    // exactly.
                    if (Math.abs(((int[]) guardActor[0])[0] - targetX) < 4096) {
                        ((int[]) guardActor[0])[0] = targetX;
                    }
                    if (Math.abs(((int[]) guardActor[0])[1] - targetY) < 4096) {
                        ((int[]) guardActor[0])[1] = targetY;
                    }
                    if (((int[]) guardActor[0])[0] == targetX && ((int[]) guardActor[0])[1] == targetY) {
                        setState(guardActor, 5);
                        return;
                    }
                    if (targetY < ((int[]) guardActor[0])[1]) {
                        ((int[]) guardActor[5])[2] = 0;
                    } else if (targetY > ((int[]) guardActor[0])[1]) {
                        ((int[]) guardActor[5])[2] = 1;
                    } else if (targetX < ((int[]) guardActor[0])[0]) {
                        ((int[]) guardActor[5])[2] = 2;
                    } else if (targetX > ((int[]) guardActor[0])[0]) {
                        ((int[]) guardActor[5])[2] = 3;
                    }
                    int type;
                    if (!isSolidTileType(type = tileTypeAt(((int[]) guardActor[0])[0] + dirDeltaX[((int[]) guardActor[5])[2]] * 4096,
                            ((int[]) guardActor[0])[1] + dirDeltaY[((int[]) guardActor[5])[2]] * 4096)) && type != 10) {
                        setAnimation(guardActor, walkBase + ((int[]) guardActor[5])[2]);
                    } else {
                        ((int[]) guardActor[5])[2] = findOpenDirection(guardActor, ((int[]) guardActor[5])[2]);
                        setAnimation(guardActor, 0 + ((int[]) guardActor[5])[2]);
                    }
                    return;
                }
            case 12:
                if (tileTypeAt(((int[]) guardActor[0])[0], ((int[]) guardActor[0])[1]) == 13) {
                    snapToTileCenter(guardActor);
                    applyHit(guardActor, 1002);
                }
                return;
            case 14:
                if (animDone) {
                    setAnimation(guardActor, 0 + ((int[]) guardActor[5])[2]);
                }
                return;
            case 15:
                setAnimation(guardActor, 132 + ((int[]) guardActor[5])[2]);
                ((int[]) guardActor[5])[3]--;
                if (((int[]) guardActor[5])[3] <= 0) {
                    break;
                }
                return;
            case 16:
                {
                    int dir;
                    // A result of -1 keeps the previous facing.
                    if ((dir = collideDirection(guardActor, playerActor)) != -1) {
                        ((int[]) guardActor[5])[2] = dir;
                    }
                    ((int[]) guardActor[5])[3]--;
                    if (((int[]) guardActor[5])[3] < 0) {
                        ((int[]) guardActor[5])[3] = 20 + randomInt(10);
                        // This moves the animation from the 17-based set to the matching 29-based
                        // one. For example, animation 19 becomes 31. State 17 maps it back. The
                        // next pause is 20-29 ticks.
                        setAnimation(guardActor, 29 + ((short[]) guardActor[3])[0] - 17);
                        setState(guardActor, 17);
                        playSound(11);
                    }
                    return;
                }
            case 17:
                if (animDone) {
                    // With slot 1 of itemCounts above zero, one time in three triggers event 20 on
                    // the player instead of spawning at the player's pixel position.
                    if (itemCounts[1] > 0 && randomInt(3) == 0) {
                        applyHit(playerActor, 20);
                    } else {
                        queueObject(createGameObject((byte) 1, new int[]{2}, 12, ((int[]) playerActor[0])[0] >> 8, ((int[]) playerActor[0])[1] >> 8, -1));
                    }
                    setState(guardActor, 16);
                    setAnimation(guardActor, 17 + ((short[]) guardActor[3])[0] - 29);
                }
                return;
            case 18:
                if (animDone) {
                    releaseCursorTarget(guardActor);
                    setState(guardActor, 4);
                    playSound(0);
                }
                return;
            case 20:
                {
                    // Turn one step at a time around the ring of directions
                    if (((int[]) guardActor[5])[3] > 0) {
                        ((int[]) guardActor[5])[3]--;
                        return;
                    }
                    ((int[]) guardActor[5])[3] = 5;
                    // When the turn count reaches 0, the break falls through to the patrol state
                    // after the switch. The last step therefore still waits its 5 ticks first.
                    if (((int[]) guardActor[5])[11] == 0) {
                        break;
                    }
                    int ring;
                    for (ring = 0; ringOrder[ring] != ((int[]) guardActor[5])[2]; ring++) {}
                    int next;
                    if (((int[]) guardActor[5])[11] < 0) {
                        next = (ring + 8 - 1) % 8;
                        ((int[]) guardActor[5])[11]++;
                    } else {
                        next = (ring + 1) % 8;
                        ((int[]) guardActor[5])[11]--;
                    }
                    ((int[]) guardActor[5])[2] = ringOrder[next];
                    // Only straight facings (0-3) have standing animations and can spot the
                    // player. The diagonal facings 4-7 are passed through silently while turning.
                    if (((int[]) guardActor[5])[2] <= 3) {
                        setAnimation(guardActor, 0 + ((int[]) guardActor[5])[2]);
                        trySpotPlayer(guardActor);
                    }
                    return;
                }
            default:
                return;
        }
        // This is reached only through a break: a wait that needs no turn, an expired stun timer,
        // or a finished turn. A return skips it.
        setState(guardActor, 5);
    }

    private static void drawGuard(Object guardActor[], Graphics graphics) {
        // Screen position is world position plus camera, minus the anchor, converted to pixels and
        // shifted by the screen offset.
        int sx = (((int[]) guardActor[0])[0] + ((int[]) camera[0])[0] - ((int[]) guardActor[0])[4] >> 8) + screenOffsetX;
        int sy = (((int[]) guardActor[0])[1] + ((int[]) camera[0])[1] - ((int[]) guardActor[0])[5] >> 8) + viewOriginY;
        if (((int[]) guardActor[5])[0] == 17 || ((int[]) guardActor[5])[0] == 16) {
            // The boss health bar is drawn against a maximum of 100, in red (0xFF0000).
            drawGauge(graphics, sx - 10, sy, 4, 20, ((int[]) guardActor[5])[1], 100, 16711680);
        }
        drawPersonShadow(guardActor, graphics);
        drawRemappedActor(guardActor, graphics, ((int[]) guardActor[5])[6] % 2 == 1);
        // Status icon shown above the enemy
        int icon = -1;
        if (((int[]) guardActor[5])[0] == 8) {
            icon = 0;
        } else if (((int[]) guardActor[5])[0] == 7) {
            icon = 1;
        } else if (((int[]) guardActor[5])[0] == 15) {
            icon = 3;
        } else if (((int[]) guardActor[5])[0] == 13 || ((int[]) guardActor[5])[0] == 21) {
            icon = 4;
        }
        if (icon != -1) {
            sy -= 32;
            int frameCount = getFrameCount(spriteSets[7], icon);
            // Status icons loop through their frames on the global animation tick.
            drawAnimFrame(spriteSets[7], graphics, icon, animTick % frameCount, sx, sy, 0);
        }
    }

    private static void drawVisionCone(Object guardActor[], Graphics graphics) {
        if (activeScreen != 110 && (((int[]) guardActor[5])[0] == 8 || ((int[]) guardActor[5])[0] == 5 || ((int[]) guardActor[5])[0] == 10
                || ((int[]) guardActor[5])[0] == 20 || ((int[]) guardActor[5])[0] == 6)) {
            int sx = (((int[]) guardActor[0])[0] + ((int[]) camera[0])[0] - ((int[]) guardActor[0])[4] >> 8) + screenOffsetX;
            int sy = (((int[]) guardActor[0])[1] + ((int[]) camera[0])[1] - ((int[]) guardActor[0])[5] >> 8) + viewOriginY;
            // The cone is red (0xFF0000) while alerted in state 8, and green (0x00FF00) in the
            // calm states. It is not drawn at all while playerMode is 110.
            int color = ((int[]) guardActor[5])[0] == 8 ? 16711680 : 65280;
            int coneY = sy;
            // On tile type 6 the cone starts 12 pixels higher.
            if (tileTypeAt(((int[]) guardActor[0])[0], ((int[]) guardActor[0])[1]) == 6) {
                coneY -= 12;
            }
            drawCone(graphics, sx, coneY, ((int[]) guardActor[5])[2], color);
        }
    }

    // Draws a translucent fading cone from (x, y) in the given direction (0-3 straight, 4-7 diagonal)
    private static void drawCone(Graphics graphics, int x, int y, int dir, int color) {
        DirectGraphics argbGraphics = DirectUtils.getDirectGraphics(graphics);
        switch (dir) {
            case 0:
                for (int i = 3; i < 80; i++) {
                    // Alpha is 128*(80-i)/80 placed in the top byte, fading from 123 at i=3 to 1
                    // at i=79. The colour must have an empty alpha byte for this OR to work.
                    argbGraphics.setARGBColor(color | 128 * (80 - i) / 80 << 24);
                    graphics.fillRect(x - i, y - i, i * 2 + 1, 1);
                }
                break;
            case 1:
                for (int i = 3; i < 80; i++) {
                    argbGraphics.setARGBColor(color | 128 * (80 - i) / 80 << 24);
                    graphics.fillRect(x - i, y + i, i * 2 + 1, 1);
                }
                break;
            case 2:
                for (int i = 3; i < 80; i++) {
                    argbGraphics.setARGBColor(color | 128 * (80 - i) / 80 << 24);
                    graphics.fillRect(x - i, y - i, 1, i * 2 + 1);
                }
                break;
            case 3:
                for (int i = 3; i < 80; i++) {
                    argbGraphics.setARGBColor(color | 128 * (80 - i) / 80 << 24);
                    graphics.fillRect(x + i, y - i, 1, i * 2 + 1);
                }
                break;
            case 4:
                // The diagonals are drawn as lines out to about 113 pixels, roughly 80 times the
                // square root of 2. Facing 4 is up-left, 5 up-right, 6 down-left and 7 down-right.
                for (int i = 4; i < 113; i++) {
                    argbGraphics.setARGBColor(color | 128 * (113 - i) / 113 << 24);
                    graphics.drawLine(x, y - i, x - i, y);
                }
                break;
            case 5:
                for (int i = 4; i < 113; i++) {
                    argbGraphics.setARGBColor(color | 128 * (113 - i) / 113 << 24);
                    graphics.drawLine(x, y - i, x + i, y);
                }
                break;
            case 6:
                for (int i = 4; i < 113; i++) {
                    argbGraphics.setARGBColor(color | 128 * (113 - i) / 113 << 24);
                    graphics.drawLine(x - i, y, x, y + i);
                }
                break;
            case 7:
                for (int i = 4; i < 113; i++) {
                    argbGraphics.setARGBColor(color | 128 * (113 - i) / 113 << 24);
                    graphics.drawLine(x + i, y, x, y + i);
                }
                break;
            default:
                break;
        }
    }

    public static int ammo2;
    public static int attackTimer;
    public static boolean isPaused2;
    public static final int[] dirDeltaX;
    public static final int[] dirDeltaY;

    static {
        // Indexed by direction: 0 up, 1 down, 2 left, 3 right. dir ^ 1 gives the opposite
        // direction, and dir <= 1 means the vertical axis.
        dirDeltaX = new int[]{0, 0, -1, 1};
        dirDeltaY = new int[]{-1, 1, 0, 0};
    }
    public static Object[] activeObjects;
    public static int actorCount;
  public static boolean recordStoreOpen;

    private static void updateBeast(Object[] object) {
        // 15 is the state after a death animation, and such actors are no longer updated.
        if (((int[]) object[5])[0] == 15) {
            return;
        }
        // An actor on tile type 5 is passed to applyHit with 100, unless it is already dying
        // (13, 14).
        if (tileTypeAt(((int[]) object[0])[0], (((int[]) object[0])[1])) == 5 && ((int[]) object[5])[0] != 13 && ((int[]) object[5])[0] != 14) {
            applyHit(object, 100);
            return;
        }
        // This is sampled before nextFrame and moveEntity run, so the cases below see whether the
        // animation had ended at the start of this update.
        boolean bl = isAnimationEnd(object);
        nextFrame(object);
        moveEntity(object);
        // When [14] is 1, living actors still animate and move but skip player contact and the
        // state logic.
        if (((int[]) object[5])[14] == 1 && ((int[]) object[5])[0] < 13) {
            return;
        }
        // States 10, 4 and 7 ignore contact with the player. The push-back restores the player's
        // previous position only if that position was outside the box, so a player already
        // overlapping is not pinned.
        if (((int[]) object[5])[0] != 10 && ((int[]) object[5])[0] != 4 && ((int[]) object[5])[0] != 7 && areObjectsInBox(object, playerActor, 16)) {

            if (gameState == 71 && ((short[]) playerActor[3])[1] == 2) {
                applyHit(object, 19);
            } else if ((gameState < 110 || gameState > 118)
                    && !isWithinBox(((int[]) playerActor[0])[2], ((int[]) playerActor[0])[3], ((int[]) object[0])[0], ((int[]) object[0])[1], 16)) {
                // push the player back to the previous position
                ((int[]) playerActor[0])[0] = ((int[]) playerActor[0])[2];
                ((int[]) playerActor[0])[1] = ((int[]) playerActor[0])[3];
            }
        }
        switch (((int[]) object[5])[0]) {
            case 0: {
                setAnimation(object, 0 + ((int[]) object[5])[2]);
                // Idle actors look for the player only when their animation ends.
                if (bl && canEngageTarget(object)) {
                    aimAtTarget(object);
                }
                break;
            }
            case 2: {
                setAnimation(object, 4 + ((int[]) object[5])[2]);
                if (bl) {
                    ((int[]) object[5])[10] = 0;
                    ((int[]) object[5])[13] = 20;
                    setState(object, 3);
                }
                break;
            }
            case 3: {
                setAnimation(object, 8 + ((int[]) object[5])[2]);
                int[] arrn = (int[]) object[5];
                arrn[10] = arrn[10] + 1;
                // The actor waits [13] + 1 ticks (21 with the usual 20) before aiming, and holds
                // while gameState is 60.
                if (((int[]) object[5])[10] > ((int[]) object[5])[13] && gameState != 60) {
                    aimAtTarget(object);
                    ((int[]) object[5])[10] = 0;
                    setState(object, 4);
                    if (isOnScreen(object, 1)) {
                        playSound(13);
                    }
                }
                break;
            }
            case 4: {
                setAnimation(object, 12 + ((int[]) object[5])[2]);
                int[] arrn3 = (int[]) object[5];
                arrn3[10] = arrn3[10] + 1;

                if (tryHitTarget(object) && ((int[]) object[5])[12] == 0) {
                    int[] arrn4 = (int[]) object[5];
                    arrn4[12] = arrn4[12] + 1;
                }
                // [12] counts up after a hit. The first hit sets it to 1 and it then rises every
                // tick, also in moveEntity while the facing differs from getDirectionBetween. Once
                // it passes 5, the actor dashes.
                if (((int[]) object[5])[12] > 5) {
                    ((int[]) object[5])[12] = 0;
                    if (((int[]) object[5])[10] > 16) {
                        ((int[]) object[5])[10] = 0x800;
                    } else {
                        ((int[]) object[5])[10] = (((int[]) object[5])[10] << 8) / 2;
                    }
                    setState(object, 5);
                    break;
                }
                if (((int[]) object[5])[12] <= 0) break;
                int[] arrn = (int[]) object[5];
                arrn[12] = arrn[12] + 1;
                break;
            }
            case 5: {
                setAnimation(object, 16 + ((int[]) object[5])[2]);
                tryHitTarget(object);
                int[] arrn5 = (int[]) object[5];
                // Speed drops by 153 each tick, so the top speed of 2048 reaches zero after 14
                // ticks. A wall hit in moveEntity zeroes it, which ends the dash on the next
                // update.
                arrn5[10] = arrn5[10] - 153;
                if (((int[]) object[5])[10] <= 0) {
                    ((int[]) object[5])[10] = 0;
                    setState(object, 6);
                }
                break;
            }
            case 6: {
                setAnimation(object, 20 + ((int[]) object[5])[2]);
                if (bl) {
                    engageTarget(object);
                }
                break;
            }
            case 7: {
                if (!isMoving) {
                    setState(object, 0);
                    break;
                }
                // The carried actor sits 0x1B00 (27 px) from attachedEntity in the current
                // direction.
                if (attachedEntity == null) break;
                ((int[]) object[0])[0] = ((int[]) attachedEntity[0])[0] + dirDeltaX[direction] * 0x1B00;
                ((int[]) object[0])[1] = ((int[]) attachedEntity[0])[1] + dirDeltaY[direction] * 0x1B00;
                // aimOffset drops by one every fourth animTick while the actor is carried.
                if (animTick % 4 == 0) {
                    aimOffset--;
                }
                activeObjects = playerActor;
                break;
            }
            case 8:
            case 9: {
                setAnimation(object, 12 + ((int[]) object[5])[2]);
                if (findBlockAt(((int[]) object[0])[0], ((int[]) object[0])[1]) != null) {
                    removeActor(object);
                    ((byte[]) object[2])[3] = 0;
                    break;
                }
                boolean bl2 = true;
                switch (((int[]) object[5])[2]) {
                    case 0: {
                        // Entry ends once the actor is more than 16 px (0x1000) past the edge in
                        // [8] along its facing, and only on a walkable spot.
                        bl2 = ((int[]) object[5])[8] - ((int[]) object[0])[1] > 0x1000;
                        break;
                    }
                    case 1: {
                        bl2 = ((int[]) object[0])[1] - ((int[]) object[5])[8] > 0x1000;
                        break;
                    }
                    case 2: {
                        bl2 = ((int[]) object[5])[8] - ((int[]) object[0])[0] > 0x1000;
                        break;
                    }
                    case 3: {
                        bl2 = ((int[]) object[0])[0] - ((int[]) object[5])[8] > 0x1000;
                    }
                }
                if (!bl2 || !isWalkable(object, (((int[]) object[0])[0]), (((int[]) object[0])[1]), -1)) break;
                if (((int[]) object[5])[0] == 8) {
                    ((int[]) object[5])[10] = 0;
                    ((int[]) object[5])[13] = 20;
                    setState(object, 3);
                    break;
                }
                setState(object, 10);
                break;
            }
            case 10: {
                setAnimation(object, (12 + ((int[]) object[5])[2]));
                tryHitTarget(object);
                int n4 = ((int[]) object[0])[0] + dirDeltaX[((int[]) object[5])[2]] * 0x1000;
                int n5 = ((int[]) object[0])[1] + dirDeltaY[((int[]) object[5])[2]] * 0x1000;
                int n6 = tileTypeAt(n4, n5);
                if (n6 == 5) {
                    ((int[]) object[5])[2] ^= 1;
                    break;
                }
                // Tiles 0, 6, 13, 7 and 11 let the actor keep crossing. Tile 5 turns it round (dir
                // ^ 1). Any other tile starts the exit through an edge stored in [8].
                if (n6 == 0 || n6 == 6 || n6 == 13 || n6 == 7 || n6 == 11) break;
                setState(object, 11);
                // The edge is set relative to the point probed 16 px ahead. State 11 removes the
                // actor once it is more than 16 px past that edge.
                switch (((int[]) object[5])[2]) {
                    case 0: {
                        ((int[]) object[5])[8] = n5 - 4096;
                        break;
                    }
                    case 1: {
                        ((int[]) object[5])[8] = n5 + 1024;
                        break;
                    }
                    case 2: {
                        ((int[]) object[5])[8] = n4 - 2048;
                        break;
                    }
                    case 3: {
                        ((int[]) object[5])[8] = n4 + 2048;
                    }
                }
                break;
            }
            case 11: {
                setAnimation(object, (12 + ((int[]) object[5])[2]));
                boolean bl3 = false;
                switch (((int[]) object[5])[2]) {
                    case 0: {
                        bl3 = ((int[]) object[5])[8] - ((int[]) object[0])[1] > 4096;
                        break;
                    }
                    case 1: {
                        bl3 = ((int[]) object[0])[1] - ((int[]) object[5])[8] > 4096;
                        break;
                    }
                    case 2: {
                        bl3 = ((int[]) object[5])[8] - ((int[]) object[0])[0] > 4096;
                        break;
                    }
                    case 3: {
                        bl3 = ((int[]) object[0])[0] - ((int[]) object[5])[8] > 4096;
                    }
                }
                if (!bl3) break;
                removeActor(object);
                ((byte[]) object[2])[3] = 0;
                break;
            }
            case 13:
            case 14:
            {
                ((byte[]) object[2])[2] = 5;
                setAnimation(object, 24);
                ((int[]) object[5])[2] = 0;
                if (isAnimationEnd(object)) {
                    releaseCursorTarget(object);
                    if (((int[]) object[5])[0] == 14) {
                        removeActor(object);
                        ((byte[]) object[2])[3] = 0;
                    }
                    setState(object, 15);
                }
            }
        }
    }

    private static void applyDamage(Object[] object, int flags) {
        // Dead actors ignore further damage, so the death state is entered only once.
        if (((int[]) object[5])[1] <= 0) {
            return;
        }
        int[] arrn = (int[]) object[5];
        arrn[1] = arrn[1] - flags;
        if (((int[]) object[5])[1] <= 0) {
            if (flags == 1002 && ((int[]) object[5])[0] == 7) {
                isMoving = false;
            }
            // 1002 selects state 14, which also removes the actor when its death animation ends;
            // any other amount gives state 13. A state-7 actor killed by 1002 also clears
            // isMoving.
            setState(object, (flags == 1002 ? 14 : 13));
            return;
        }
        ((int[]) object[5])[9] = 4;
        // On tab 1, an actor that survives a hit turns on the player and winds up, unless [14] is
        // set.
        if (activeTab == 1 && ((int[]) object[5])[14] == 0) {
            aimAtTarget(object);
            ((int[]) object[5])[10] = 0;
            ((int[]) object[5])[13] = 20;
            setState(object, 3);
        }
    }

    private static void moveEntity(Object[] object) {
        // Tile 13 ends movement for this tick. 1002 is the amount applyDamage checks to choose
        // state 14.
        if (tileTypeAt(((int[]) object[0])[0], ((int[]) object[0])[1]) == 13) {
            snapToTileCenter(object);
            applyHit(object, 1002);
            return;
        }
        if (((int[]) object[5])[0] == 4) {
            int nextX = ((int[]) object[0])[0] + ((int[]) object[5])[5];
            int nextY = ((int[]) object[0])[1] + ((int[]) object[5])[6];
            if (isPathClear(object, 1) && ((int[]) object[5])[2] != getDirectionBetween(object, playerActor)) {
                ((int[]) object[5])[12]++;
            }
            if (isWalkable(object, nextX, nextY, ((int[]) object[5])[7])) {
                ((int[]) object[0])[0] = nextX;
                ((int[]) object[0])[1] = nextY;
                ((int[]) object[5])[11] = 0;
            } else if (isWalkable(object, nextX, ((int[]) object[0])[1], ((int[]) object[5])[7])) {
                // blocked vertically: slide horizontally
                if (((int[]) object[5])[11] < 0) {
                    ((int[]) object[5])[11] = 0;
                    ((int[]) object[5])[10] = 0;
                    ((int[]) object[5])[13] = 20;
                    setState(object, 3);
                    return;
                }
                ((int[]) object[5])[11] = 1;
                ((int[]) object[0])[0] = nextX;
                ((int[]) object[5])[6] = 0;
                if (((int[]) object[5])[5] < 0) {
                    ((int[]) object[5])[2] = 2;
                    ((int[]) object[5])[5] = -2048;
                } else {
                    ((int[]) object[5])[2] = 3;
                    ((int[]) object[5])[5] = 2048;
                }
            } else if (!isWalkable(object, ((int[]) object[0])[0], nextY, ((int[]) object[5])[7])) {
                // blocked both ways: pick the first free direction
                for (int dir = 0; dir < 4; dir++) {
                    if (canMoveInDirection(object, dir, ((int[]) object[5])[7])) {
                        ((int[]) object[5])[2] = dir;
                        ((int[]) object[5])[5] = 2048 * dirDeltaX[dir];
                        ((int[]) object[5])[6] = 2048 * dirDeltaY[dir];
                        ((int[]) object[5])[10] = 0;
                        break;
                    }
                }
                ((int[]) object[5])[11] = 0;
            } else {
                // blocked horizontally: slide vertically
                if (((int[]) object[5])[11] > 0) {
                    ((int[]) object[5])[11] = 0;
                    ((int[]) object[5])[10] = 0;
                    ((int[]) object[5])[13] = 20;
                    setState(object, 3);
                    return;
                }
                ((int[]) object[5])[11] = -1;
                ((int[]) object[0])[1] = nextY;
                ((int[]) object[5])[5] = 0;
                if (((int[]) object[5])[6] < 0) {
                    ((int[]) object[5])[2] = 0;
                    ((int[]) object[5])[6] = -2048;
                } else {
                    ((int[]) object[5])[2] = 1;
                    ((int[]) object[5])[6] = 2048;
                }
            }
        } else if (((int[]) object[5])[0] == 5) {
            int stepX = dirDeltaX[((int[]) object[5])[2]] * ((int[]) object[5])[10];
            int stepY = dirDeltaY[((int[]) object[5])[2]] * ((int[]) object[5])[10];
            int nextX = ((int[]) object[0])[0] + stepX;
            int nextY = ((int[]) object[0])[1] + stepY;
            // A blocked dash keeps its position and drops its speed to zero.
            if (isWalkable(object, nextX, nextY, ((int[]) object[5])[7])) {
                ((int[]) object[0])[0] = nextX;
                ((int[]) object[0])[1] = nextY;
            } else {
                ((int[]) object[5])[10] = 0;
            }
        } else {
            // States 8 to 11 move 8 px per tick; other states do not move here.
            if (((int[]) object[5])[0] < 8 || ((int[]) object[5])[0] > 11) {
                return;
            }
            ((int[]) object[0])[0] += 8 * dirDeltaX[((int[]) object[5])[2]] << 8;
            ((int[]) object[0])[1] += 8 * dirDeltaY[((int[]) object[5])[2]] << 8;
        }
    }

    private static boolean tryHitTarget(Object[] object) {
        int[] hitBox = new int[4];
        hitBox[0] = ((int[]) object[0])[0] - 2048;
        hitBox[1] = ((int[]) object[0])[1] - 2048;
        hitBox[2] = hitBox[0] + 4096;
        hitBox[3] = hitBox[1] + 4096;
        // stretch the box along the facing axis
        if (((int[]) object[5])[2] <= 1) {
            hitBox[1] -= 2048;
            hitBox[3] += 2048;
        } else {
            hitBox[0] -= 2048;
            hitBox[2] += 2048;
        }
        // The player cannot be hit while gameState is 60 or 19.
        if (containsPoint(((int[]) playerActor[0])[0], ((int[]) playerActor[0])[1], hitBox) && gameState != 60 && gameState != 19) {
            hitPlayer(playerActor, 15, 40);
            return true;
        }
        return false;
    }

    private static boolean canEngageTarget(Object[] object) {
        if (!areObjectsInRange(object, playerActor, 112)) {
            return false;
        }
        if (gameState == 60) {}
        ((int[]) object[5])[13] = 20;
        int tile = tileTypeAt(((int[]) playerActor[0])[0], ((int[]) playerActor[0])[1]);
        if (tile != 6 && tile != 7) {
            setState(object, 2);
            return true;
        }
        return false;
    }

    private static void engageTarget(Object[] object) {
        if (canEngageTarget(object)) {
            aimAtTarget(object);
            ((int[]) object[5])[10] = 0;
            ((int[]) object[5])[13] = 20;
            setState(object, 3);
        } else {
            setState(object, 0);
        }
    }

    private static void drawBeast(Object[] object, Graphics graphics) {
        if (((int[]) object[5])[9] > 0) {
            int[] arrn = (int[]) object[5];
            arrn[9] = arrn[9] - 1;
        }
        // Positions are in 1/256 px. The anchor in [4], [5] is subtracted before shifting to
        // screen pixels.
        int centerX = ((((int[]) object[0])[0] + ((int[]) camera[0])[0] - ((int[]) object[0])[4]) >> 8) + viewOriginX;
        int centerY = ((((int[]) object[0])[1] + ((int[]) camera[0])[1] - ((int[]) object[0])[5]) >> 8) + viewOriginY;
        if (((int[]) object[5])[0] != 9 && ((int[]) object[5])[0] != 8 && ((int[]) object[5])[0] != 11) {
            drawGroundShadow(object, graphics, ((int[]) object[5])[2] <= 1 ? 4 : 3);
            // [9] counts down once per paint, and odd values draw only the shadow. The 4 set by
            // applyDamage therefore gives shadow, sprite, shadow, sprite.
            if (((int[]) object[5])[9] % 2 == 1) {
                drawShadow(object, graphics);
                return;
            }
            // Bit 16 of the frame flags is cleared before drawing.
            drawAnimFrame(spriteFrames[((byte[]) object[2])[0]], graphics, ((short[]) object[3])[0],
                    ((short[]) object[3])[1], centerX, centerY,
                    ((int[]) object[0])[6] & -65537);
            return;
        }
        int edgeX = ((((int[]) object[5])[8] + ((int[]) camera[0])[0]) >> 8) + viewOriginX;
        int edgeY = ((((int[]) object[5])[8] + ((int[]) camera[0])[1]) >> 8) + viewOriginY;
        int n4 = graphics.getClipX();
        int n5 = graphics.getClipY();
        int n6 = graphics.getClipWidth();
        int n7 = graphics.getClipHeight();
        int n8 = ((int[]) object[5])[2];
        if (((int[]) object[5])[0] == 11) {
            n8 ^= 1;
        }
        // clip the sprite to the side of the edge it is moving through
        switch (n8) {
            case 0: {
                graphics.clipRect(viewOriginX, viewOriginY, viewWidth, edgeY - viewOriginY);
                break;
            }
            case 1: {
                graphics.clipRect(viewOriginX, edgeY, viewWidth, viewOriginY + viewHeight - edgeY);
                break;
            }
            case 2: {
                graphics.clipRect(viewOriginX, viewOriginY, edgeX - viewOriginX, viewHeight);
                break;
            }
            case 3: {
                graphics.clipRect(edgeX, viewOriginY, viewOriginX + viewWidth - edgeX, viewHeight);
            }
        }
        drawSprite(object, graphics);
        // Restore the caller's clip so later drawing is not limited to this edge.
        graphics.setClip(n4, n5, n6, n7);
    }

    private static void aimAtTarget(Object[] object) {
        int n3 = ((int[]) playerActor[0])[0] - ((int[]) object[0])[0] >> 8;
        int n4 = ((int[]) playerActor[0])[1] - ((int[]) object[0])[1] >> 8;
        int n5 = (int) sqrtFixed(n3 * n3 + n4 * n4);
        // A target on the same pixel has no direction, so the actor dashes on its current facing,
        // using the same speed rule as state 4.
        if (n5 == 0) {
            ((int[]) object[5])[10] = ((int[]) object[5])[10] > 16
                    ? 0x800
                    : (((int[]) object[5])[10] << 8) / 2;
            setState(object, 5);
            return;
        }
        // The velocity is the pixel offset scaled to 8 px per tick in 1/256 units. For an offset
        // of 30, 40 at distance 50: (30*8 << 8) / 50 = 1228 and (40*8 << 8) / 50 = 1638.
        int n6 = n3 * 8;
        n6 = n6 << 8;
        n6 = n6 / n5;
        ((int[]) object[5])[5] = n6;
        n6 = n4 * 8;
        n6 = n6 << 8;
        n6 = n6 / n5;
        ((int[]) object[5])[6] = n6;
        ((int[]) object[5])[2] = getDirectionBetween(object, playerActor);
    }

    // two actors facing each other at close range both take heavy damage
    private static void checkBeastCollisions() {
        Object[] object;
        int i2;
        int i = 0;
        // Each pair is checked once (second index above the first), and the scan stops at the
        // first null slot.
        while (i < actorCount && (object = actors[i]) != null) {
            if (isOnScreen(object, 1)
                    && ((int[])object[5])[0] != 8
                    && ((int[])object[5])[0] != 9
                    && ((int[])object[5])[0] != 11) {
                i2 = i + 1;
                Object[] object2;
                while (i2 < actorCount && (object2 = actors[i2]) != null) {
                    // Actors collide when facing opposite ways, within 6 px (1536) on one axis and
                    // 16 px on the other, both below state 13, outside edge states 8, 9 and 11,
                    // and in line of sight. Both take 10000 damage, which leads to state 13, not
                    // 14.
                    if (isOnScreen(object2, 1)
                            && ((int[])object2[5])[0] != 8
                            && ((int[])object2[5])[0] != 9
                            && ((int[])object2[5])[0] != 11
                            && (Math.abs(((int[])object[0])[0] - ((int[])object2[0])[0]) < 1536
                            && Math.abs(((int[])object[0])[1] - ((int[])object2[0])[1]) < 4096
                            || Math.abs(((int[])object[0])[1] - ((int[])object2[0])[1]) < 1536
                            && Math.abs(((int[])object[0])[0] - ((int[])object2[0])[0]) < 4096)
                            && ((int[])object[5])[2] == (((int[])object2[5])[2] ^ 1)
                            && ((int[])object[5])[0] < 13
                            && ((int[])object2[5])[0] < 13
                            && hasLineOfSight(object, object2, true)) {
                        applyDamage(object, 10000);
                        applyDamage(object2, 10000);
                    }
                    ++i2;
                }
            }
            ++i;
        }
    }


/**
 * Objects are Object[] records. [0] is an int[] holding fixed-point x and y (8 fraction bits) at 0
 * and 1, the anchor at 4 and 5, and flags at 6, whose bit 0 picks the facing side. [2] is a byte[]
 * with the sprite id at 0, [3] a short[] of animation data, and [5] an int[] of per-behaviour
 * state with the state id at 0.
 */
    public static int current;
    public static int factoryIndex;
    public static int eventQueueHead;
    public static int eventQueueTail;
    public static int scrollSpeed;
    public static int cooldown;
    public static int playerHP;
    public static int goTimer;
    public static int moveAccumulator;
    public static int fadeState;
    public static int fadeFrame;
    public static int blinkTimer;
    public static int iconFrame;
    public static int iconTimer;
    public static int balanceVelocity;
    public static int gemCount;
    public static int shield;
    public static String statusMessage;
    /** The global canvas instance. */
    public static GameCanvas instance;
  public static int pauseRequest;
    public static boolean codeTimerRunning;
    public static Object[][] group4Objects;
    public static int group4Count;

    private static final int STATE_STOPPED = 0;
    private static final int STATE_CHASE = 1;
    private static final int STATE_LIVE = 2;

    /**
     * Walks a Bresenham line in whole pixels from this object to the player. It returns false once
     * more than arg blocking tiles are met, so arg 0 means one blocking tile is enough. Each step
     * moves before it samples, so the start pixel is never tested and the last sample lies one
     * step past the player.
     */
    private static boolean isPathClear(Object[] obj, int arg) {
        int tx = ((int[]) playerActor[0])[0];
        int ty = ((int[]) playerActor[0])[1];
        int incX = 0;
        int incY = 0;
        int obstacles = 0;

        int dx, dy, Px, Py;

        Px = ((int[]) obj[0])[0] >> 8;
        Py = ((int[]) obj[0])[1] >> 8;
        dx = (tx >> 8) - (((int[]) obj[0])[0] >> 8);
        dy = (ty >> 8) - (((int[]) obj[0])[1] >> 8);

        if (dx >= 0) {
            incX = 1;
        }
        if (dx < 0) {
            incX = -1;
            dx = Math.abs(dx);
        }
        if (dy >= 0) {
            incY = 1;
        }
        if (dy < 0) {
            incY = -1;
            dy = Math.abs(dy);
        }
        int dx2 = dx * 2, dy2 = dy * 2;

        // Bresenham: counts the blocking tiles along the line to the player.
        if (dx > dy) {
            // Example: dx = 5 and dy = 2 give dx2 = 10, dy2 = 4 and a starting error of -1, so y
            // steps whenever the error has reached zero or more.
            int error = dy2 - dx;
            for (int i = 0; i <= dx; i++) {
                if (error >= 0) {
                    error -= dx2;
                    Py += incY;
                }
                error += dy2;
                Px += incX;

                // Px << 8 rebuilds a fixed-point coordinate with a zero fraction for tileTypeAt.
                int coll = tileTypeAt(Px << 8, Py << 8);
                // Both branches count tile types 4, 10 and 11.
                if (coll == 4 || coll == 10 || coll == 11) {
                    obstacles++;
                }
                if (obstacles > arg) {
                    return false;
                }
            }
        } else {
            int error = dx2 - dy;
            for (int i = 0; i <= dy; i++) {
                if (error >= 0) {
                    error -= dy2;
                    Px += incX;
                }
                error += dx2;
                Py += incY;
                int coll = tileTypeAt(Px << 8, Py << 8);
                if (coll == 4 || coll == 10 || coll == 11) {
                    obstacles++;
                }
                if (obstacles > arg) {
                    return false;
                }
            }
        }
        return true;
    }

    private static void removeActor(Object[] obj) {
        // Only objects whose obj[2][3] is 6 are taken out. Other objects, and objects not in the
        // list, leave actors unchanged.
        if (((byte[]) obj[2])[3] != 6) {
            return;
        }
        for (int i = 0; i < actorCount; i++) {
            if (actors[i] == obj) {
                actorCount--;
                // Swap-with-last removal: it takes O(1) but changes the order of actors, and the
                // vacated tail slot is nulled.
                actors[i] = actors[actorCount];
                actors[actorCount] = null;
                return;
            }
        }
    }

    private static void updateRam(Object[] obj) {
        advanceOrStop(obj);
        switch (((int[]) obj[5])[0]) {
            case 0:
                setAnimation(obj, 0);
                // Pre-decrement: a stored 1 ends the wait on this tick, and 0 or less ends it at
                // once.
                int timer = --((int[]) obj[5])[3];
                if (timer > 0) {
                    return;
                }
                setState(obj, 1);
                ((int[]) obj[5])[4] = ((int[]) obj[5])[2];
                return;
            case 1:
                setAnimation(obj, 1);
                timer = --((int[]) obj[5])[4];
                if (timer > 0) {
                    return;
                }
                setState(obj, 2);
                // Bit 0 of obj[0][6] is cleared for direction 2 (dirDeltaX -1) and set for any
                // other.
                if (((int[]) obj[5])[5] == 2) {
                    ((int[]) obj[0])[6] &= ~1;
                } else {
                    ((int[]) obj[0])[6] |= 1;
                }
                moveHorizontally(obj);
                return;
            case 2:
                moveHorizontally(obj);
                setAnimation(obj, 2);
                if (!areObjectsInBox(obj, playerActor, 9)) {
                    return;
                }
                hitPlayer(playerActor, 10, 100);
                return;
            case 3:
                setAnimation(obj, 3);
                if (!isAnimationEnd(obj)) {
                    return;
                }
                ((int[]) obj[5])[5] = ((int[]) obj[5])[5] % 2 == 0 ? 3 : 2;
                setState(obj, 0);
                ((int[]) obj[5])[3] = ((int[]) obj[5])[1];
                return;
            default:
                return;
        }
    }



    private static void drawSprite(Object[] obj, Graphics g) {
        int aniID =
                ((byte[]) obj[2])[0];
        selectTileRemap(spriteSheets[aniID], ((byte[]) obj[2])[4]);
        drawActorOnScreen(obj, g);
    }


    private static void moveHorizontally(Object[] obj) {
        int x = ((int[]) obj[0])[0];
        int y = ((int[]) obj[0])[1];
        // An object already inside a solid tile stops, rearms its wait and snaps to a tile edge
        // chosen by bit 0 of its flags.
        if (isSolidAt(x, y)) {
            setState(obj, 0);
            ((int[]) obj[5])[3] = ((int[]) obj[5])[1];
            int flip = ((int[]) obj[0])[6] & 1;
            if (flip != 0) {
                snapToTileEndX(obj);
                // Type 1 snaps, then steps back half a tile.
                if (((byte[]) obj[2])[4] == 1) {
                    ((int[]) obj[0])[0] -= 0x800;
                }
            } else {
                snapToTileStartX(obj);
            }
            return;
        }
        // Probes one whole tile ahead (1 << 12, 16 px, twice the 0x800 half-tile) and, if it is
        // free, moves that full tile in one call. y never changes, and directions 0 and 1 give no
        // x motion.
        x = ((int[]) obj[0])[0] +
                dirDeltaX[((int[]) obj[5])[5]] * (1 << 12);
        if (isSolidAt(x, y)) {
            // A wall ahead starts turn state 3, whose animation end flips the direction in
            // updateRam.
            setState(obj, 3);
            int flip = ((int[]) obj[0])[6] & 1;
            if (flip == 0) {
                snapToTileStartX(obj);
                return;
            }
            snapToTileEndX(obj);
            // Type 1 snaps, then steps back half a tile.
            if (((byte[]) obj[2])[4] == 1) {
                ((int[]) obj[0])[0] -= 0x800;
            }
            return;
        }
        ((int[]) obj[0])[0] = x;
    }


    private static void updateLever(Object[] obj) {
        advanceOrStop(obj);
        int state = ((int[]) obj[5])[0];
        switch (state) {
            case 1:
                Object[] other;
                setAnimation(obj, 1);
                for (int i = 0; i < group4Count; i++) {
                    other = group4Objects[i];
                    int holdFrames = ((int[]) obj[5])[1];
                    // Every object within obj[5][1] gets event 18 with obj[5][2] and obj[5][3] in
                    // the same tick.
                    if (other == null || !isInArea(other, holdFrames)) {
                        continue;
                    }
                    int carriedID = ((int[]) obj[5])[2];
                    int carriedFlip = ((int[]) obj[5])[3];
                    onScriptEvent(
                            other,
                            18,
                            carriedID,
                            carriedFlip);
                }
                // Leaving state 1 right after the loop makes the trigger fire once.
                setState(obj, 2);
                return;
            case 2:
                setAnimation(obj, 3);
            default:
                return;
        }
    }

    private static void drawLever(Object[] obj, Graphics g) {
        drawActorOnScreen(obj, g);
        int state = ((int[]) obj[5])[0];
        if (state != 0) {
            return;
        }
        // Screen position is (world + camera - anchor) >> 8 plus the view offset. The marker sits
        // 8 px to the facing side and 14 px above it.
        int viewX = (((((int[]) obj[0])[0] + ((int[]) camera[0])[0] - ((int[]) obj[0])[4]) >> 8) + viewOriginX);
        int viewY = (((((int[]) obj[0])[1] + ((int[]) camera[0])[1] - ((int[]) obj[0])[5]) >> 8) + viewOriginY);
        int facingLeft = ((int[]) obj[0])[6] & 1;
        int facingOffsetX = facingLeft != 0 ? 8 : -8;

        drawMarker(g, (viewX + facingOffsetX), (viewY - 11 - 3), 0xff0000, false);
    }

    private static void updateBarrel(Object[] obj) {
        advanceOrStop(obj);
        int stateID = ((int[]) obj[5])[0];
        switch (stateID) {
            case 0:
                // Steps 0x600 (6 px) per tick along obj[5][1], probing the destination first so
                // the object never enters a solid tile.
                int targetX = ((int[]) obj[0])[0] +
                        0x600 *
                                dirDeltaX[((int[]) obj[5])[1]];
                int targetY = ((int[]) obj[0])[1] +
                        0x600 *
                                dirDeltaY[((int[]) obj[5])[1]];
                if (isSolidAt(targetX, targetY)) {
                    setState(obj, 1);
                    return;
                }
                // Touching the player sends event 10 with 100 and stops the object, so the hit
                // lands once.
                if (areObjectsInBox(obj, playerActor, 9)) {
                    hitPlayer(playerActor, 10, 100);
                    setState(obj, 1);
                    return;
                }
                ((int[]) obj[0])[0] = targetX;
                ((int[]) obj[0])[1] = targetY;
                return;
            case 1:
                setAnimation(obj, 1);
                if (isAnimationEnd(obj)) {
                    ((byte[]) obj[2])[3] = 0;
                }
            default:
                return;
        }
    }

    private static void drawBarrel(Object[] obj, Graphics g) {
        byte[] actorData = ((byte[]) obj[2]);
        int spriteID = actorData[0];

        int state = ((int[]) obj[5])[0];
        if (state == 0) {
            drawGroundShadow(obj, g, 0);
        }

        int viewX = (((((int[]) obj[0])[0] + ((int[]) camera[0])[0] - ((int[]) obj[0])[4]) >> 8) + viewOriginX);
        int viewY = (((((int[]) obj[0])[1] + ((int[]) camera[0])[1] - ((int[]) obj[0])[5]) >> 8) + viewOriginY);
        // The frame cycles three steps with animTick, and bit 0x10000 is cleared from the flags
        // passed on.
        drawAnimFrame(spriteFrames[spriteID], g, ((short[]) obj[3])[0], animTick % 3, viewX, viewY - 16, ((int[]) obj[0])[6] & ~0x10000);
    }

    private static void updateLaunchTrap(Object[] obj) {
        advanceOrStop(obj);
        int state = ((int[]) obj[5])[0];
        // State 4 is final; only advanceOrStop still runs for it.
        if (state == 4) {
            return;
        }
        int range;
        switch (state) {
            case 0:
                setAnimation(obj, 0);
                if (!areObjectsInBox(obj, playerActor, 9)) {
                    return;
                }
                setState(obj, 1);
                return;
            case 1:
                setAnimation(obj, 1);
                int delay = ((int[]) obj[5])[4];
                range = ((int[]) obj[5])[1];
                // Counts obj[5][4] up to obj[5][1]. A nonzero obj[5][3] then returns to state 0
                // instead of firing.
                if (delay >= range) {
                    if (((int[]) obj[5])[3] != 0) {
                        setState(obj, 0);
                        return;
                    }
                    ((byte[]) obj[2])[2] = 6;
                    setState(obj, 2);
                    int itemID = 15;
                    if (areObjectsInBox(obj, playerActor, 9)) {
                        int itemTable = 100;
                        // The player is hit.
                        hitPlayer(playerActor,
                                itemID,
                                itemTable);
                        return;
                    }
                    return;
                }
                ((int[]) obj[5])[4]++;
                return;
            case 2:
                int destX;
                int destY;
                setAnimation(obj, 2);
                // 3584 is 14 px per tick along obj[5][2].
                destX = ((int[]) obj[0])[0] +
                        3584 *
                                dirDeltaX[((int[]) obj[5])[2]];
                destY = ((int[]) obj[0])[1] +
                        3584 *
                                dirDeltaY[((int[]) obj[5])[2]];
                if (isSolidAt(destX, destY)) {
                    // A solid tile ahead.
                    setState(obj, 3);
                    snapToTileCenter(obj);
                    return;
                }
                if (areObjectsInBox(obj, playerActor, 9)) {
                    // The player is hit.
                    if (direction != 60) {
                        hitPlayer(playerActor,
                                15,
                                100);
                    }
                }
                ((int[]) obj[0])[0] = destX;
                ((int[]) obj[0])[1] = destY;
                return;
            case 3:
                int animID;
                int delta = ((int[]) obj[5])[2];
                range = 4;
                // Direction 2 uses end animation 3; every other direction uses 4.
                if (delta == 2) {
                    animID = 3;
                } else {
                    animID = range;
                }
                setAnimation(obj, animID);
                if (!isAnimationEnd(obj)) {
                    return;
                }
                ((byte[]) obj[2])[2] = 2;
                setState(obj, 4);
            default:
                return;
        }
    }

    private static void drawLaunchTrap(Object[] obj, Graphics g) {
        drawActorOnScreen(obj, g);
    }


    private static void updateSaveSpot(Object[] obj) {
        int boundsX = ((int[]) playerActor[0])[0];
        int boundsY = ((int[]) playerActor[0])[1];
        // Recomputed every tick; drawSaveSpot reads obj[5][1] to decide whether to draw.
        if (containsPoint(boundsX, boundsY, getBounds(obj))) {
            // The player is inside.
            ((int[]) obj[5])[1] = 1;
        } else {
            ((int[]) obj[5])[1] = 0;
        }
    }

    private static void drawSaveSpot(Object[] obj) {
        int mode = ((int[]) obj[5])[1];
        if (mode != 1) {
            return;
        }
        if (activeScreen == 110) {
            return;
        }
        if (!codeTimerRunning) {
            return;
        }
        int viewX = (((((int[]) obj[0])[0] + ((int[]) camera[0])[0] - ((int[]) obj[0])[4]) >> 8) + viewOriginX);
        int viewY = (((((int[]) obj[0])[1] + ((int[]) camera[0])[1] - ((int[]) obj[0])[5]) >> 8) + viewOriginY);
        int animID = 18;
        int[] bounds = getBounds(obj);
        // Bounds are fixed-point, so >> 8 gives the width in pixels. The tag is centred on that
        // width, raised 32 px, and cycles four frames.
        int width = ((bounds[2] - bounds[0]) >> 8);
        drawSpriteAt(spriteSheets[6], animID, animTick % 4, viewX + width / 2, viewY - 32, 0);
    }

    private static void drawAnimated(Object[] obj, Graphics g) {
        if (((int[]) obj[5])[0] == 0) {
            setPalette(spriteFrames[((byte[]) obj[2])[0]], 0);
        } else {
            setPalette(spriteFrames[((byte[]) obj[2])[0]], 1);
        }
        drawActorOnScreen(obj, g);
    }

    private static void updateParticle(Object[] obj) {
        int directionMask = direction;
        ((int[]) obj[5])[2] += ((int[]) obj[5])[0];
        ((int[]) obj[5])[3] += ((int[]) obj[5])[1];
        ((int[]) obj[5])[1] += 0x100;
        // 0x40 is 0.25 * 256.
        switch (directionMask) {
            // Directions 1 and 2 only slow a positive x speed, and every other direction only
            // slows a negative one, by 0.25 px per tick.
            case 1:
            case 2:
                if (((int[]) obj[5])[0] > 0) {
                    ((int[]) obj[5])[0] += -64;
                }
                break;
            case 0:
            default:
                // Moving left.
                if (((int[]) obj[5])[0] < 0) {
                    ((int[]) obj[5])[0] += 0x40;
                }
                break;
        }
        // The particle ends once it drops below the player's y.
        if (((int[]) obj[5])[3] > ((int[]) playerActor[0])[1]) {
            ((byte[]) obj[2])[3] = 0;
        }
    }

    private static void drawDot(Object[] obj, Graphics g) {
        int posX = (((((int[]) obj[5])[2] + ((int[]) camera[0])[0]) >> 8) + viewOriginX);
        int posY = (((((int[]) obj[5])[3] + ((int[]) camera[0])[1]) >> 8) + viewOriginY);
        g.setColor(0xffd200);
        // Directions 0 and 1 are vertical, so the dot is drawn 1 by 2; the horizontal ones are
        // drawn 2 by 1.
        if (direction < 2) {
            g.fillRect(posX, posY, 1, 2);
        } else {
            g.fillRect(posX, posY, 2, 1);
        }
    }

    private static void updateCritter(Object[] obj) {
        // Tile type 5 ends the object before any animation or movement.
        int mappingIndex = tileTypeAt(((int[]) obj[0])[0], ((int[]) obj[0])[1]);
        if (mappingIndex == 5) {
            ((byte[]) obj[2])[3] = 0;
            return;
        }
        advanceOrStop(obj);
        // One roll per tick serves every branch. In the stopped state, under 80 tries to walk; in
        // chase, under 20 stops and 20 to 59 picks a new direction.
        int randBase = randomInt(100);
        int state = ((int[]) obj[5])[0];
        switch (state) {
            case STATE_STOPPED:
                int baseAnim = 0;
                setAnimation(obj, (baseAnim + ((int[]) obj[5])[1]));
                if (!isAnimationEnd(obj)) {
                    break;
                }
                if (randBase >= 80) {
                    break;
                }
                int cr = ((int[]) obj[5])[1];
                int necessaryDistance = ((int[]) obj[5])[2];

                if (canMoveInDirection(obj, cr, necessaryDistance)) {
                    // Switches to the walking state.
                    int walkState = 1;
                    setState(obj, walkState);
                    return;
                }
                ((int[]) obj[5])[1] = randomInt(4);
                break;
            case STATE_CHASE:
                baseAnim = 4;
                setAnimation(obj, (baseAnim + ((int[]) obj[5])[1]));
                if (!isAnimationEnd(obj)) {
                    break;
                }
                if (randBase < 20) {
                    setState(obj, 0);
                } else if (randBase < 60) {
                    ((int[]) obj[5])[1] = randomInt(4);
                }
                // This check also runs after the roll has stopped the object, so setState(obj, 0)
                // can be called twice.
                if (canMoveInDirection(obj, ((int[]) obj[5])[1], ((int[]) obj[5])[2])) {
                    break;
                }
                setState(obj, 0);
                break;
            case STATE_LIVE:
                int fallBoundY = ((int[]) obj[5])[3];
                int allowedFall = 8192;
                baseAnim = 5;
                setAnimation(obj, baseAnim);
                // The object falls until it is 8192 (32 px) below the y in obj[5][3].
                int dy = ((int[]) obj[0])[1] - fallBoundY;
                if (dy <= allowedFall) {
                    break;
                }
                setState(obj, 0);
                break;
            case 3:
                int deadAnim = 8;
                setAnimation(obj, deadAnim);
                if (!isAnimationEnd(obj)) {
                    break;
                }
                ((byte[]) obj[2])[3] = 0;
                break;
            default:
                break;
        }
    }

    private static void drawCritter(Object[] obj, Graphics g) {
        int actorState = ((int[]) obj[5])[0];
        if (actorState == STATE_LIVE) {
            int drawY = ((int[]) obj[5])[3];

            int camY = ((int[]) camera[0])[1];

            int screenScreenY = ((drawY + camY) >> 8) + viewOriginY;

            int oldClipX = g.getClipX();
            int oldClipY = g.getClipY();
            int oldClipWidth =
                    g.getClipWidth();
            int oldClipHeight =
                    g.getClipHeight();

            // The clip top is the larger of the line at obj[5][3] and the view top, so only what
            // lies below that line shows. When the line is at or past the view bottom, nothing is
            // drawn.
            int originY = viewOriginY;
            int clipY = screenScreenY;
            clipY = clipY < originY ? originY : clipY;

            if (clipY < originY + viewHeight) {
                // Keeps the old clip x and width but replaces the vertical range instead of
                // intersecting it.
                g.setClip(
                        oldClipX,
                        clipY,
                        oldClipWidth,
                        (originY + viewHeight - clipY));
                drawActorOnScreen(obj, g);

                // Restores the clip.
                g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
            }
        } else {
            drawGroundShadow(obj, g, 0);
            drawRemappedActor(obj, g, false);
        }
    }

    private static void updateSwooper(Object[] obj) {
        // activeScreen 110 ends this object at once, whatever its state.
        boolean isFinished = activeScreen == 110;
        if (isFinished) {
            ((byte[]) obj[2])[3] = 0;
            return;
        }
        int state = ((int[]) obj[5])[0];
        switch (state) {
            case 0: // Chases the player.
                moveTowardTarget(obj);
                ((int[]) obj[5])[2]++;
                // obj[5][2] counts ticks. Contact only counts after 10 of them, and the object
                // expires at 100.
                int distance = ((int[]) obj[5])[2];
                int collisionRadius = 10;
                if (areObjectsInBox(obj, playerActor, collisionRadius) && distance > 10) {
                    int disappearSoundState = 1;
                    setAnimation(obj, 0);
                    setState(obj, disappearSoundState);
                    int disappearSound = 3;
                    playSound(disappearSound);
                    return;
                }
                if (((int[]) obj[5])[2] < 100) {
                    return;
                }
                ((byte[]) obj[2])[3] = 0;
                break;
            case 1: // Plays the animation to its end.
                if (isAnimationEnd(obj)) {
                    ((byte[]) obj[2])[3] = 0;
                    return;
                }
                advanceOrStop(obj);
                // Damage is checked only while obj[3][1] is 6, after advanceOrStop has advanced
                // the animation.
                if (((short[]) obj[3])[1] != 6) {
                    return;
                }
                int hitWidth = 10;
                if (areObjectsInBox(obj, playerActor, hitWidth)) {
                    hitPlayer(playerActor, 10, 100);
                }
            default:
                return;
        }
    }

    private static void drawSwooper(Object[] obj, Graphics g) {
        // No anchor is subtracted here. State 0 draws frame 5 plus obj[5][1]; state 1 draws frame
        // 12 plus the actor.
        int viewX = (((((int[]) obj[0])[0] + ((int[]) camera[0])[0]) >> 8) + viewOriginX);
        int viewY = (((((int[]) obj[0])[1] + ((int[]) camera[0])[1]) >> 8) + viewOriginY);
        int animID = 5;
        int state = ((int[]) obj[5])[0];
        if (state == 0) {
            int idx = ((int[]) obj[5])[1];
            drawFrameAt(spriteSheets[5], g, animID + idx, viewX, viewY, 0);
        } else if (state == 1) {
            drawFrameAt(spriteSheets[5], g, (animID + 7), viewX, viewY, 0);
            drawActorOnScreen(obj, g);
        }
    }

    private static void moveTowardTarget(Object[] obj) {
        long distSq = 0;
        int dx = 0, dy = 0;
        dx = ((int[]) playerActor[0])[0] - ((int[]) obj[0])[0];
        dy = ((int[]) playerActor[0])[1] - ((int[]) obj[0])[1];
        int speed = 5;
        // Positions carry 8 fraction bits, so squares carry 16. The long keeps the sum from
        // overflowing an int once an axis offset passes about 181 px (46341 / 256), and >> 16
        // leaves whole square pixels.
        distSq = ((long) dx * dx + (long) dy * dy);
        int dist = (int) sqrtFixed(distSq >> 16);
        // dist is in pixels while dx and dy keep their fraction bits, so dividing by dist / speed
        // gives a step of about speed pixels. Example: dx = 100 px = 25600 and dy = 0; if dist
        // comes out as 100, the divisor is 20 and the step is 1280, i.e. 5 px. dist >= speed keeps
        // the divisor at least 1; nearer than that, the object lands on the player's position.
        if (dist >= speed) {
            ((int[]) obj[0])[0] += dx / (dist / speed);
            ((int[]) obj[0])[1] += dy / (dist / speed);
        } else {
            ((int[]) obj[0])[0] += dx;
            ((int[]) obj[0])[1] += dy;
        }
        int dir = 0;
        dir = getDirectionBetween(obj, playerActor);
        ((int[]) obj[5])[1] = dir;
    }

    private static void updateChaser(Object[] obj) {
        int posx3;
        int posy3;
        int sx2;
        int sy2;
        int dist2;
        // obj[5][4] is a tick countdown, set to 30 after each alert sound so the sound cannot
        // repeat sooner.
        if (((int[]) obj[5])[4] > 0) {
            int delayIndex = 4;
            ((int[]) obj[5])[delayIndex]--;
        }
        int hitWidth = 16;
        // Contact within 16 changes the scene to 50 only while gameState is not 50 and the game is
        // not paused. The sound stop and the early return repeat on every contact tick.
        if (isWithinBox(((int[]) obj[0])[0], ((int[]) obj[0])[1], ((int[]) playerActor[0])[0], ((int[]) playerActor[0])[1], hitWidth)) {
            // Overlapping the player.
            if (gameState != 50 && !cheatEnabled) {
                int gameOverState = 50;
                changeScene(playerActor, gameOverState);
            }
            stopSound();
            return;
        }
        // The walk state changes direction only on one tick in ten.
        boolean updatePattern = animTick % 10 == 0;

        int state = ((int[]) obj[5])[0];
        switch (state) {
            case 0:
                if (areObjectsInBox(obj, playerActor, 112)) {
                    int voiceCooldown = 4;
                    // Switches to state 2.
                    int detectedState = 2;
                    setState(obj, detectedState);
                    if (((int[]) obj[5])[voiceCooldown] != 0) {
                        return;
                    }
                    ((int[]) obj[5])[voiceCooldown] = 30;
                    int voiceIndex = 4;
                    playSound(voiceIndex);
                    return;
                }
                // A coin flip decides whether anything changes.
                if (randomInt(2) != 0) {
                    return;
                }
                int dx = 0, dy = 0;
                int dir = randomInt(4);
                ((int[]) obj[5])[1] = dir;
                dx = ((int[]) obj[5])[3];
                dy = ((int[]) obj[5])[3];
                boolean movable = tryMove(obj, dx, dy);
                if (movable) {
                    // Switches to state 1, walking.
                    int walkingState = 1;
                    setState(obj, walkingState);
                }
                break;
            case 1:
                if (areObjectsInBox(obj, playerActor, 112)) {
                    // Switches to state 2.
                    int detectedState = 2;
                    setState(obj, detectedState);
                    if (((int[]) obj[5])[4] != 0) {
                        return;
                    }
                    ((int[]) obj[5])[4] = 30;
                    int alertIndex = 4;
                    playSound(alertIndex);
                    return;
                }
                sx2 = ((int[]) obj[0])[0];
                sy2 = ((int[]) obj[0])[1];
                // The probe is taken again below after a new direction is picked.
                posx3 = sx2 + ((int[]) obj[5])[3] * dirDeltaX[((int[]) obj[5])[1]];
                posy3 = sy2 + ((int[]) obj[5])[3] * dirDeltaY[((int[]) obj[5])[1]];
                if (!updatePattern) {
                }else if (randomInt(10) == 0) {
                    int idleState = 0;
                    setState(obj, idleState);
                } else {
                    int randomDirection = randomInt(4);
                    ((int[]) obj[5])[1] = randomDirection;
                    posx3 = sx2 + ((int[]) obj[5])[3] * dirDeltaX[randomDirection];
                    posy3 = sy2 + ((int[]) obj[5])[3] * dirDeltaY[randomDirection];
                    boolean pathFree = isWalkable(obj, posx3, posy3, ((int[]) obj[5])[2]);
                    if (!pathFree) {
                        int idleState = 0;
                        setState(obj, idleState);
                        return;
                    }
                }
                movable = tryMove(obj, ((int[]) obj[5])[3], ((int[]) obj[5])[3]);
                if (!movable) {
                    // Switches to the idle state.
                    int idleState = 0;
                    setState(obj, idleState);
                }
                break;
            case 2:
                posx3 = ((((int[]) obj[0])[0] - ((int[]) playerActor[0])[0]) >> 8);
                posy3 = ((((int[]) obj[0])[1] - ((int[]) playerActor[0])[1]) >> 8);
                dist2 = (posx3) * (posx3) + posy3 * posy3;
                // Keeps the divisions below defined when both objects sit on the same pixel.
                dist2 = dist2 == 0 ? 1 : dist2;
                // Splits the speed in obj[5][3] by each axis's share of the squared distance, so
                // the two parts add up to about the speed. Example: an offset of (30, 40) px with
                // speed 10 gives dist2 2500, sx2 = 9000 / 2500 = 3 and sy2 = 16000 / 2500 = 6.
                sx2 = posx3 * ((int[]) obj[5])[3] * (posx3) / dist2;
                sy2 = posy3 * ((int[]) obj[5])[3] * (posy3) / dist2;
                // posx3 and posy3 are this object minus the player, so a positive offset is
                // negated to step toward the player.
                sx2 = posx3 > 0 ? -sx2 : sx2;
                sy2 = posy3 > 0 ? -sy2 : sy2;
                // A blocked chase step falls back to walking.
                if (!tryMove(obj, sx2, sy2)) {
                    int walkingState = 1;
                    setState(obj, walkingState);
                    return;
                }
            default:
                return;
        }
    }

    // Game state
    public static int nextGameState = -1;
    public static int menuCursor = 0;

    // Game arrays
    public static Object[][] animations;
    public static Object[] cameraEntity;
    // Bounds of the map areas
    public static int tileWidth;
    public static int tileHeight;

    public static Object[] heldEntity;
    public static Object[] holder;
    public static String message;
    public static Graphics offscreenGraphics;
    public static int mode;
    public static Image offscreenImage;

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
        if (isWalkable(entity, newX, newY, ((int[]) entity[5])[2])) {
            ((int[]) entity[0])[0] = newX;
            ((int[]) entity[0])[1] = newY;
            return true;
        }
        // Try slide X
        if (isWalkable(entity, newX, ((int[]) entity[0])[1], ((int[]) entity[5])[2])) {
            ((int[]) entity[0])[0] = newX;
            return true;
        }
        // Try slide Y
        if (isWalkable(entity, ((int[]) entity[0])[0], newY, ((int[]) entity[5])[2])) {
            ((int[]) entity[0])[1] = newY;
            return true;
        }
        return false;
    }

    private static void spawnChaserTrail(Object[] entity)
    {
        if (mode != 4) {
            return;
        }
        if (animTick % 2 == 0) {
            // The previous flag value is restored after the spawn, so callers keep their own
            // setting.
            boolean old = deferring;
            deferring = true;
            int offsetX = randomInt(5) - 2;
            int offsetY = randomInt(5) - 2;
            // Positions are shifted right by 8 to whole units before the random offset is added.
            queueObject(createGameObject((byte) 1, new int[]{0}, 30,
                    (((int[]) entity[0])[0] >> 8) + offsetX, (((int[]) entity[0])[1] >> 8) + offsetY, -1));
            deferring = old;
        }
    }

    /**
     * If several entities match type 4 with entity[5][2] == 2, the last one in the list becomes
     * heldEntity.
     */
    private static void captureHeldEntity(Object[] owner)
    {
        for (int index = 0; index < entityCount; index++) {
            Object[] other;
            if ((other = entities[index]) != null) {
                if (((byte[]) other[2])[3] == 4 && ((int[]) other[5])[2] == 2) {
                    heldEntity = other;
                    setState(heldEntity, 2);
                    setAnimation(heldEntity, 145);
                    activeBoss = owner;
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
        setState(owner, 3);
    }

    private static void updateChain(Object[] entity)
    {
        if (((int[]) entity[5])[9] > 0) {
            ((int[]) entity[5])[9]--;
        }
        // Touching any of the 20 chain segments hits the player
        for (int segment = 0; segment < 20; segment++) {
            // Segment positions are anchor plus offset. A hit within 8 stops music and returns,
            // and the state switch below is skipped for this frame.
            if (isWithinRange(((int[]) entity[5])[1] + ((int[]) entity[5])[10 + 2 * segment],
                    ((int[]) entity[5])[2] + ((int[]) entity[5])[10 + 2 * segment + 1],
                    ((int[]) player[0])[0], ((int[]) player[0])[1], 8)) {
                if (gameState != 50 && !cheatEnabled) {
                    changeScene(player, 50);
                }
                stopSound();
                return;
            }
        }
        switch (((int[]) entity[5])[0]) {
            case 0:
                if (areObjectsInRange(entity, player, 112)) {
                    setState(entity, 1);
                    // entity[5][9] is a 30-frame cooldown, so song 4 cannot restart on every
                    // approach.
                    if (((int[]) entity[5])[9] == 0) {
                        ((int[]) entity[5])[9] = 30;
                        playSound(4);
                    }
                    return;
                }
                break;
            case 1:
                {
                    if (activeBoss != null) {
                        ((int[]) entity[5])[1] = ((int[]) activeBoss[0])[0];
                        ((int[]) entity[5])[2] = ((int[]) activeBoss[0])[1];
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

    private static void drawChainSegments(Object[] entity, Graphics graphics)
    {
        for (int segment = 0; segment < 20; segment++) {
            // Screen position is anchor plus segment offset, moved by the camera entity's position
            // minus entity[0][4],[5], then shifted to whole units.
            int x2 = (((int[]) entity[5])[1] + ((int[]) entity[5])[10 + 2 * segment] + ((int[]) cameraEntity[0])[0]
                    - ((int[]) entity[0])[4] >> 8) + screenOffsetX;
            int y2 = (((int[]) entity[5])[2] + ((int[]) entity[5])[10 + 2 * segment + 1] + ((int[]) cameraEntity[0])[1]
                    - ((int[]) entity[0])[5] >> 8) + viewOriginY;
            int anim = 0;
            if (((int[]) entity[5])[0] == 3) {
                anim = 2;
            }
            drawAnimFrame(animations[30], graphics, anim, animTick % (1 + randomInt(4)), x2, y2, 0);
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
            ((int[]) entity[5])[48] = headX - ((int[]) entity[5])[1];
            ((int[]) entity[5])[49] = headY - ((int[]) entity[5])[2];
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

    private static void updateLurker(Object[] entity)
    {
        if (((int[]) entity[5])[7] > 0) {
            ((int[]) entity[5])[7]--;
            if (((int[]) entity[5])[7] == 0) {
                ((int[]) entity[5])[8] = 20 + randomInt(10);
            }
        }
        int terrain;
        if ((terrain = tileTypeAt(((int[]) entity[0])[0], ((int[]) entity[0])[1])) == 5 && ((int[]) entity[5])[0] < 4) {
            ((byte[]) entity[2])[2] = 2;
            applyHit(entity, 100);
            setState(entity, 6);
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
                    int tx = areaMinX[area] + randomInt(areaMaxX[area] - areaMinX[area]);
                    int ty = areaMinY[area] + randomInt(areaMaxY[area] - areaMinY[area]);
                    if (tileTypeAt(tx, ty) == 6) {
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
                    if (areObjectsInRange(entity, player, 40)) {
                        setState(entity, 3);
                        facePlayer(entity);
                        return;
                    }
                    return;
                }
                ((int[]) entity[5])[4]--;
                return;
            case 1:
                moveRandomly(entity);
                if (((int[]) entity[5])[4] <= 0) {
                    // Checked on one frame in 30, with a 50 in 100 roll, so chasing starts at
                    // random intervals rather than at once.
                    if (isInArea(player, ((int[]) entity[5])[9]) && animTick % 30 == 25 && randomInt(100) < 50) {
                        setState(entity, 2);
                    }
                } else {
                    ((int[]) entity[5])[4]--;
                }
                if (tileTypeAt(((int[]) entity[0])[0], ((int[]) entity[0])[1]) == 6) {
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
                        setState(entity, 1);
                        return;
                    }
                    // Attacks once the player is within 8 whole units on both axes. A blocked move
                    // below drops the entity back to wandering.
                    if (Math.abs(dx) < 8 && Math.abs(dy) < 8) {
                        setState(entity, 3);
                        facePlayer(entity);
                        return;
                    }
                    if (!trySlide(entity, moveX, moveY)) {
                        setState(entity, 1);
                        return;
                    }
                    if (tileTypeAt(((int[]) entity[0])[0], ((int[]) entity[0])[1]) == 6) {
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
                        if (areObjectsInRange(entity, player, 24) && getDirectionBetween(entity, player) == ((int[]) entity[5])[3]) {
                            if (((int[]) entity[5])[1] == 0) {
                                takeDamage(player, 10);
                                alarmActive = true;
                            } else {
                                takeDamage(player, 8);
                            }
                            // No knockback while the player stands on terrain 6.
                            if (tileTypeAt(((int[]) player[0])[0], ((int[]) player[0])[1]) != 6) {
                                pushAwayFrom(player, 16, ((int[]) entity[0])[0], ((int[]) entity[0])[1]);
                            }
                        }
                        ((int[]) entity[5])[4] = 30;
                        return;
                    }
                    // When the swing ends, area-bound entities go back to wandering (state 1) and
                    // the others go back to standing (state 0).
                    if (isAnimationEnd(entity)) {
                        if (((int[]) entity[5])[9] != -1) {
                            setState(entity, 1);
                            return;
                        }
                        setState(entity, 0);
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
                    if (tileTypeAtIndex(tile = tileIndexAt(((int[]) entity[0])[0], ((int[]) entity[0])[1])) == 1) {
                        setTile(tile, 0);
                    }
                    setState(entity, 5);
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


/**
 * Positions are fixed point with 8 fractional bits, and tiles are 16 px. So 256 is 1 px, 2048 is 8
 * px, 4096 is one tile, and (x >> 8) / 16 gives the tile column.
 */
    public static int lastKey = 0;
    public static int[] valueStack = new int[32];
    public static int armor;
    public static int scrollLeft;
    public static int scrollTop;
    public static int scrollRight;
    public static int scrollBottom;
    public static final int canvasWidth;
    public static long lastTickTime;
    public static ByteArrayInputStream[] resourceStreams;

    private static void drawLurker(Object[] entity, Graphics g) {
        boolean visible = true;
        // Hiding only applies when the entity lies on one tile type; a straddling entity is still
        // drawn.
        if (((int[]) entity[5])[7] <= 0 && ((int[]) entity[5])[0] == 1) {
            visible = false;
        }
        setPalette(spriteFrames[((byte[]) entity[2])[0]], ((int[]) entity[5])[1]);
        if (((int[]) entity[5])[0] == 1) {
            int offsetX = 0;
            int offsetY = 0;
            // Directions 0 and 1 move along y, so the two probes sit 8 px above and below the
            // centre; otherwise they sit 8 px left and right.
            boolean vertical = ((int[]) entity[5])[3] <= 1;
            if (vertical) {
                offsetY = 2048;
            } else {
                offsetX = 2048;
            }
            int firstType = tileTypeAt(((int[]) entity[0])[0] - offsetX, ((int[]) entity[0])[1] - offsetY);
            int secondType = tileTypeAt(((int[]) entity[0])[0] + offsetX, ((int[]) entity[0])[1] + offsetY);
            if (firstType != secondType) {
                // the entity straddles two tile types: each half is drawn clipped, with its own frame
                int screenX = ((((int[]) entity[0])[0] + ((int[]) camera[0])[0] - ((int[]) entity[0])[4]) >> 8) + viewOriginX;
                int screenY = ((((int[]) entity[0])[1] + ((int[]) camera[0])[1] - ((int[]) entity[0])[5]) >> 8) + viewOriginY;
                int clipX = g.getClipX();
                int clipY = g.getClipY();
                int clipWidth = g.getClipWidth();
                int clipHeight = g.getClipHeight();
                int dryAnim = ((short[]) entity[3])[0];
                short dryFrame = ((short[]) entity[3])[1];
                // Two four-direction animation sets: 6 to 9 for ordinary tiles and 10 to 13 for
                // tile type 6. The frame is wrapped to 4 when switching into the type-6 set.
                if (dryAnim >= 10) {
                    dryAnim -= 4;
                }
                int wetAnim = ((short[]) entity[3])[0];
                int wetFrame = ((short[]) entity[3])[1];
                if (wetAnim < 10) {
                    wetAnim += 4;
                    wetFrame %= 4;
                }
                Object[] frames = spriteFrames[((byte[]) entity[2])[0]];
                if (vertical) {
                    // Top pixel of the tile holding the lower probe. For example, y = 40 px gives
                    // (40 + 8) / 16 * 16 = 48.
                    int tileY = ((((int[]) entity[0])[1] + offsetY) >> 8) / 16 * 16;
                    int splitY = (((tileY << 8) + ((int[]) camera[0])[1] - ((int[]) entity[0])[5]) >> 8) + viewOriginY;
                    int topHeight = splitY - clipY;
                    // Both halves must stay inside the caller's clip. This caps the top half and
                    // the clamp below keeps the lower half from starting above it.
                    if (topHeight > clipHeight) {
                        topHeight = clipHeight;
                    }
                    g.setClip(clipX, clipY, clipWidth, topHeight);
                    if (firstType == 6) {
                        drawAnimFrame(frames, g, wetAnim, wetFrame, screenX, screenY, ((int[]) entity[0])[6]);
                    } else {
                        drawAnimFrame(frames, g, dryAnim, dryFrame, screenX, screenY, ((int[]) entity[0])[6]);
                    }
                    if (splitY < clipY) {
                        splitY = clipY;
                    }
                    g.setClip(clipX, splitY, clipWidth, clipY + clipHeight - splitY);
                } else {
                    int tileX = ((((int[]) entity[0])[0] + offsetX) >> 8) / 16 * 16;
                    int splitX = (((tileX << 8) + ((int[]) camera[0])[0] - ((int[]) entity[0])[4]) >> 8) + viewOriginX;
                    if (splitX > clipX + clipWidth) {
                        splitX = clipX + clipWidth;
                    }
                    g.setClip(clipX, clipY, splitX - clipX, clipHeight);
                    if (firstType == 6) {
                        drawAnimFrame(frames, g, wetAnim, wetFrame, screenX, screenY, ((int[]) entity[0])[6]);
                    } else {
                        drawAnimFrame(frames, g, dryAnim, dryFrame, screenX, screenY, ((int[]) entity[0])[6]);
                    }
                    if (splitX < clipX) {
                        splitX = clipX;
                    }
                    g.setClip(splitX, clipY, clipX + clipWidth - splitX, clipHeight);
                }
                if (secondType == 6) {
                    drawAnimFrame(frames, g, wetAnim, wetFrame, screenX, screenY, ((int[]) entity[0])[6]);
                } else {
                    drawAnimFrame(frames, g, dryAnim, dryFrame, screenX, screenY, ((int[]) entity[0])[6]);
                }
                // The caller's clip must be restored, because both halves replaced it.
                g.setClip(clipX, clipY, clipWidth, clipHeight);
                return;
            }
            if (!visible) {
                return;
            }
        } else if (((int[]) entity[5])[0] == 2) {
            if (!areObjectsInRange(entity, playerActor, 64)) {
                return;
            }
        } else {
            if (tileTypeAt(((int[]) entity[0])[0], ((int[]) entity[0])[1]) == 6) {
                // submerged: only the part above the water line is drawn
                int screenX = ((((int[]) entity[0])[0] + ((int[]) camera[0])[0] - ((int[]) entity[0])[4]) >> 8) + viewOriginX;
                int screenY = ((((int[]) entity[0])[1] + ((int[]) camera[0])[1] - ((int[]) entity[0])[5]) >> 8) + viewOriginY;
                int clipX = g.getClipX();
                int clipY = g.getClipY();
                int clipWidth = g.getClipWidth();
                int clipHeight = g.getClipHeight();
                // 1792 - 1024 puts the water line 3 px below the entity's y.
                int waterY = ((int[]) entity[0])[1] + 1792 - 1024;
                int waterScreenY = ((waterY + ((int[]) camera[0])[1] - ((int[]) entity[0])[5]) >> 8) + viewOriginY;
                if (waterScreenY > viewOriginY + viewHeight) {
                    waterScreenY = viewOriginY + viewHeight;
                }
                g.setClip(clipX, clipY, clipWidth, waterScreenY - clipY);
                drawAnimFrame(spriteFrames[((byte[]) entity[2])[0]], g, ((short[]) entity[3])[0], ((short[]) entity[3])[1],
                        screenX, screenY + 7, ((int[]) entity[0])[6] & ~0x10000);
                g.setClip(clipX, clipY, clipWidth, clipHeight);
                return;
            }
            if (((int[]) entity[5])[0] == 3) {
                setPalette(spriteSheets[5], 2);
            }
            drawGroundShadow(entity, g, 0);
            // The cursor is reset right after drawing, so entities drawn later see cursor 0 on
            // sheet 5.
            setPalette(spriteSheets[5], 0);
            if (((int[]) entity[5])[0] == 4) {
                drawActorOnScreen(entity, g);
                return;
            }
        }
        drawActorOnScreen(entity, g);
    }

    private static void moveRandomly(Object[] entity) {
        int dx = 0;
        int dy = 0;
        int anim = ((short[]) entity[3])[0];
        if (anim >= 6 && anim <= 9) {
            dx = dirDeltaX[anim - 6];
            dy = dirDeltaY[anim - 6];
        } else if (anim >= 10 && anim <= 13) {
            dx = dirDeltaX[anim - 10];
            dy = dirDeltaY[anim - 10];
        }
        // Anims outside 6 to 13 give a zero step, so the entity stays put when its own spot is
        // walkable.
        if (!isWalkable(entity, ((int[]) entity[0])[0] + (dx << 8), ((int[]) entity[0])[1] + (dy << 8), ((int[]) entity[5])[9])) {
            // blocked: pick a random open direction
            byte[] openDirections = new byte[4];
            byte openCount = 0;
            for (byte dir = 0; dir < 4; dir++) {
                if (canMoveInDirection(entity, dir, ((int[]) entity[5])[9])) {
                    openDirections[openCount] = dir;
                    openCount++;
                }
            }
            // If no direction is open the facing is kept. When blocked, only the facing changes
            // this tick, not the position.
            if (openCount <= 0) {
                return;
            }
            ((int[]) entity[5])[3] = openDirections[randomInt(openCount)];
        } else {
            ((int[]) entity[0])[0] += dx << 8;
            ((int[]) entity[0])[1] += dy << 8;
        }
    }

    private static boolean trySlide(Object[] entity, int dx, int dy) {
        int stepX = dx;
        int stepY = dy;
        // 1280 on both axes means a step along the facing direction
        if (dx == 1280 && dy == 1280) {
            stepX = dx * dirDeltaX[((int[]) entity[5])[3]];
            stepY = dy * dirDeltaY[((int[]) entity[5])[3]];
        }
        int newX = ((int[]) entity[0])[0] + stepX;
        int newY = ((int[]) entity[0])[1] + stepY;
        if (isWalkable(entity, newX, newY, ((int[]) entity[5])[9])) {
            ((int[]) entity[0])[0] = newX;
            ((int[]) entity[0])[1] = newY;
            return true;
        }
        // If the full step is blocked, the x-only and then the y-only step are tried, letting the
        // entity slide along walls. On false the position is unchanged.
        if (isWalkable(entity, newX, ((int[]) entity[0])[1], ((int[]) entity[5])[9])) {
            ((int[]) entity[0])[0] = newX;
            return true;
        }
        if (isWalkable(entity, ((int[]) entity[0])[0], newY, ((int[]) entity[5])[9])) {
            ((int[]) entity[0])[1] = newY;
            return true;
        }
        return false;
    }

    private static void facePlayer(Object[] entity) {
        ((int[]) entity[5])[3] = getDirectionBetween(entity, playerActor);
        // Walking animations 2 to 5 follow the direction order.
        setAnimation(entity, 2 + ((int[]) entity[5])[3]);
    }

    private static void armBomb(Object[] entity, int countdown) {
        snapToTileCenter(entity);
        ((int[]) entity[0])[1] += 256;
        ((int[]) entity[5])[1] = countdown;
        setState(entity, 2);
        playSound(16);
    }

    private static void updateBomb(Object[] state) {
        advanceOrStop(state);
        switch (((int[]) state[5])[0]) {
            case 0:
                setAnimation(state, 0);
                // 4096 is one tile on each axis. Pickup happens only below 5 of item 3.
                if (Math.abs(((int[]) state[0])[0] - ((int[]) playerActor[0])[0]) < 4096
                        && Math.abs(((int[]) state[0])[1] - ((int[]) playerActor[0])[1]) < 4096 && itemCounts[3] < 5) {
                    selectTab(3, true);
                    dirtyFlags |= 4;
                    ((byte[]) state[2])[3] = 0;
                    return;
                }
                break;
            case 2:
                setAnimation(state, 1);
                if (animTick % 20 == 0) {
                    ((int[]) state[5])[1]--;
                    if (((int[]) state[5])[1] <= 0) {
                        setState(state, 3);
                        playSound(5);
                        return;
                    }
                }
                break;
            case 3:
                setAnimation(state, 2);
                // Any [5][7] other than 2 turns the explosion into the spreading blast: ring 0,
                // with the centre slot marked open.
                if (((int[]) state[5])[7] != 2) {
                    ((int[]) state[5])[0] = 4;
                    ((int[]) state[5])[1] = 0;
                    ((int[]) state[5])[8] = 2;
                    return;
                }
                if (((short[]) state[3])[1] == 3 && areObjectsInBox(state, playerActor, 32)) {
                    if (gameState < 110 || gameState > 118) {
                        changeScene(playerActor, 70);
                    }
                    takeDamage(playerActor, 20);
                    return;
                }
                if (isAnimationEnd(state)) {
                    ((byte[]) state[2])[3] = 0;
                    return;
                }
                break;
            case 4:
                // Entries of blastRingStarts bound the blast rings: ring r covers neighbour slots
                // blastRingStarts[r] up to blastRingStarts[r+1]-1, so [5][1] runs from 0 to 7. Ring
                // 0 is slots 0 to 4, and the last ring is slots 37 to 56. Flags live at
                // [5][8+slot]: 0 is unreached, 1 is solid and 2 is open. The state array therefore
                // needs at least 45 entries.
                if (((int[]) state[5])[1] < blastRingStarts.length - 1) {
                    // the blast spreads one ring of neighbour tiles per tick
                    byte startTile = blastRingStarts[((int[]) state[5])[1]];
                    byte endTile = blastRingStarts[((int[]) state[5])[1] + 1];
                    int currentTile = tileIndexAt(((int[]) state[0])[0], ((int[]) state[0])[1]);
                    int mx = (((int[]) state[0])[0] >> 8) / 16;
                    int my = (((int[]) state[0])[1] >> 8) / 16;
                    ((int[]) state[5])[1]++;
                    for (int i = startTile; i < endTile; i++) {
                        // A slot spreads only when both slots named by slotX[i] and slotY[i] are
                        // already open (2). Slot 0 is seeded open at [5][8] when the bomb enters
                        // state 4.
                        if (((int[]) state[5])[8 + slotX[i]] != 2 || ((int[]) state[5])[8 + slotY[i]] != 2) {
                            continue;
                        }
                        byte dx = neighborOffsetX[i];
                        byte dy = neighborOffsetY[i];
                        int nextTile = currentTile + dx + dy * mapWidth;
                        int tileType = tileTypeAtIndex(nextTile);
                        if (tileType != 0 && tileType != 11 && tileType != 1 && tileType != 12 && tileType != 14) {
                            if (tileType == 13) {
                                // Slots from 37 on are never flagged, so the outermost ring
                                // changes no tiles and cannot hit entities.
                                if (i < 37) {
                                    ((int[]) state[5])[8 + i] = 2;
                                }
                            } else if (tileType == 6 || tileType == 7) {
                                if (i < 37) {
                                    ((int[]) state[5])[8 + i] = 2;
                                    Object[] b = createGameObject((byte) 12, null, 10, (mx + dx) * 16 + 8, (my + dy) * 16 + 8, -1);
                                    setUpdateDelay(b, 0);
                                    queueObject(b);
                                }
                            } else if (isSolidTileType(tileType)) {
                                ((int[]) state[5])[8 + i] = 1;
                            }
                        } else if (i < 37) {
                            ((int[]) state[5])[8 + i] = 2;
                            drawObjectAtTile(spriteSheets[5], 16 + randomInt(2), nextTile);
                            queueObject(createGameObject((byte) 1, new int[]{4}, 10, (mx + dx) * 16 + 8, (my + dy) * 16 + 8, -1));
                        }
                    }

                    for (int i = 0; i < entityCount; i++) {
                        Object[] s = entities[i];
                        if (s == null) {
                            continue;
                        }
                        int dx = (((int[]) state[0])[0] - ((int[]) s[0])[0]) >> 8;
                        int dy = (((int[]) state[0])[1] - ((int[]) s[0])[1]) >> 8;
                        int dis = dx * dx + dy * dy;
                        // 3136 is 56 squared, in whole pixels after the >>8. A hit also needs the
                        // entity's tile to match a flagged (non-zero) slot of this ring.
                        if (dis <= 3136) {
                            boolean hit = false;
                            int sTile = tileIndexAt(((int[]) s[0])[0], ((int[]) s[0])[1]);
                            for (int j = startTile; j < endTile && !hit; j++) {
                                if (((int[]) state[5])[8 + j] != 0
                                        && currentTile + neighborOffsetX[j] + neighborOffsetY[j] * mapWidth == sTile) {
                                    hit = true;
                                }
                            }
                            // Type 87 is immune unless this blast has [5][7] equal to 3.
                            if (((byte[]) s[2])[3] == 87 && ((int[]) state[5])[7] != 3) {
                                hit = false;
                            }
                            if (hit) {
                                int damage = 1001;
                                // 1024 is 32 squared. Inside 32 px the damage value is 1000,
                                // otherwise 1001.
                                if (dis < 1024) {
                                    damage = 1000;
                                }
                                // Type 80 with subtype 3 is switched to state 4 instead of taking
                                // damage.
                                if (((byte[]) s[2])[3] == 80 && ((byte[]) s[2])[4] == 3) {
                                    setState(s, 4);
                                    setAnimation(s, 7);
                                } else {
                                    applyHit(s, damage);
                                }
                            }
                        }
                    }
                    // While rings remain, the end-of-animation check below is skipped, so the bomb
                    // is not retired mid-blast.
                    break;
                }
                if (isAnimationEnd(state)) {
                    ((byte[]) state[2])[3] = 0;
                    if (levelIndex == 17 && activeBoss != null) {
                        int centerX = ((int[]) activeBoss[5])[1] >> 8;
                        int centerY = ((int[]) activeBoss[5])[2] >> 8;
                        int a = randomInt(360);
                        boolean oldDeferring = deferring;
                        // deferring is forced on only for this queueObject call, then restored, so
                        // an outer deferred state survives.
                        deferring = true;
                        queueObject(createGameObject((byte) 9, null, 11, centerX + 96 * sinFixed(a) / 256, centerY + 96 * cosFixed(a) / 256, -1));
                        deferring = oldDeferring;
                    }
                }
                break;
            case 6:
                setAnimation(state, 3);
                if (Math.abs(((int[]) state[0])[0] - ((int[]) playerActor[0])[0]) < 4096
                        && Math.abs(((int[]) state[0])[1] - ((int[]) playerActor[0])[1]) < 4096) {
                    // This loop ends only if selectTab(3, true) raises itemCounts[3] each time.
                    while (itemCounts[3] < 5) {
                        selectTab(3, true);
                        dirtyFlags |= 4;
                    }
                }
                break;
            default:
                break;
        }
    }

    private static void drawBomb(Object[] state, Graphics g) {
        // Nothing is drawn on tile type 5.
        if (tileTypeAt(((int[]) state[0])[0], ((int[]) state[0])[1]) == 5) {
            return;
        }

        int screenX = ((((int[]) state[0])[0] + ((int[]) camera[0])[0] - ((int[]) state[0])[4]) >> 8) + viewOriginX;
        int screenY = ((((int[]) state[0])[1] + ((int[]) camera[0])[1] - ((int[]) state[0])[5]) >> 8) + viewOriginY;
        drawGroundShadow(state, g, 0);
        drawActorAt(state, g, screenX, screenY);
        // State 2 is the armed countdown, whose number is shown 8 px above the sprite.
        if (((int[]) state[5])[0] == 2) {
            setPalette(textFont, 0);
            drawLabelText(textFont, g, Integer.toString(((int[]) state[5])[1]), screenX, screenY - 8, 33);
        }
    }

    private static void drawSwitch(Object[] state, Graphics g) {
        int screenX = ((((int[]) state[0])[0] + ((int[]) camera[0])[0] - ((int[]) state[0])[4]) >> 8) + viewOriginX;
        int screenY = ((((int[]) state[0])[1] + ((int[]) camera[0])[1] - ((int[]) state[0])[5]) >> 8) + viewOriginY;
        // Frame 0 for state 0, frame 1 for any other state.
        if (((int[]) state[5])[0] == 0) {
            setPalette(spriteFrames[((byte[]) state[2])[0]], 0);
        } else {
            setPalette(spriteFrames[((byte[]) state[2])[0]], 1);
        }
        drawActorAt(state, g, screenX, screenY);
    }

    private static void updatePickup(Object[] state) {
        // [5][2] holds the pickup's tile index. On tile types 6 and 7 the cooldown is pinned at 10
        // and the pickup can be neither collected nor drawn.
        if (tileTypeAtIndex(((int[]) state[5])[2]) == 6 || tileTypeAtIndex(((int[]) state[5])[2]) == 7) {
            ((int[]) state[5])[0] = 10;
            return;
        }
        // This check runs before the decrement, so it only fires on the tick the cooldown reads
        // 10.
        if (((int[]) state[5])[0] == 10 && ((int[]) state[5])[1] == 5 && itemCounts[5] == 0) {
            showPlayerPopup(241, 40);
        }
        // [5][0] is a cooldown; collection needs it at 0.
        if (((int[]) state[5])[0] > 0) {
            ((int[]) state[5])[0]--;
        }
        // [5][3] is a lifetime. Zero means no expiry; counting down to 0 retires the pickup.
        if (((int[]) state[5])[3] > 0) {
            ((int[]) state[5])[3]--;
            if (((int[]) state[5])[3] == 0) {
                ((byte[]) state[2])[3] = 0;
                return;
            }
        }
        if (((int[]) state[5])[0] == 0 && Math.abs(((int[]) state[0])[0] - ((int[]) playerActor[0])[0]) < 4096
                && Math.abs(((int[]) state[0])[1] - ((int[]) playerActor[0])[1]) < 4096) {
            switch (((int[]) state[5])[1]) {
                case 1:
                    selectTab(1, true);
                    // pickupIcon values 9 to 14 match the icon numbers in drawPickup; change both
                    // switches together.
                    pickupIcon = 9;
                    pickupIconTimer = 20;
                    break;
                case 2:
                    selectTab(2, true);
                    pickupIcon = 10;
                    pickupIconTimer = 20;
                    break;
                case 3:
                    selectTab(3, true);
                    pickupIcon = 11;
                    pickupIconTimer = 20;
                    break;
                case 5:
                    selectTab(5, false);
                    pickupIcon = 12;
                    pickupIconTimer = 20;
                    dirtyFlags |= 2;
                    break;
                // Heals 50, capped at 100. For example, 70 becomes 100.
                case 100:
                    health += 50;
                    if (health > 100) {
                        health = 100;
                    }
                    pickupIcon = 13;
                    pickupIconTimer = 20;
                    break;
                case 101:
                    health = 100;
                    pickupIcon = 14;
                    pickupIconTimer = 20;
                    break;
                default:
                    break;
            }
            // Kinds not listed are still consumed, with the sound played and no effect.
            dirtyFlags |= 4;
            ((byte[]) state[2])[3] = 0;
            playSound(12);
        }
    }

    private static void drawPickup(Object[] state, Graphics g) {
        if (tileTypeAtIndex(((int[]) state[5])[2]) == 6 || tileTypeAtIndex(((int[]) state[5])[2]) == 7) {
            return;
        }
        // blink while the pickup is about to vanish
        if (((int[]) state[5])[3] > 0 && ((int[]) state[5])[3] < 20 && ((int[]) state[5])[3] % 2 < 1) {
            return;
        }
        drawGroundShadow(state, g, 0);
        int screenX = ((((int[]) state[0])[0] + ((int[]) camera[0])[0]) >> 8) + viewOriginX;
        int screenY = ((((int[]) state[0])[1] + ((int[]) camera[0])[1]) >> 8) + viewOriginY;
        int icon = -1;
        switch (((int[]) state[5])[1]) {
            case 1:
                icon = 9;
                break;
            case 2:
                icon = 10;
                break;
            case 3:
                icon = 11;
                break;
            case 5:
                icon = 12;
                break;
            case 100:
                icon = 13;
                break;
            case 101:
                icon = 14;
                break;
            default:
                break;
        }
        if (icon != -1) {
            drawFrameAt(spriteSheets[((byte[]) state[2])[0]], g, icon, screenX, screenY, 0);
        }
    }

    public static int pendingIndex = -1;
    public static int level4;
    public static boolean isPaused3;
    public static boolean isAlerted;
    public static final int backBufferWidth;
    public static long lastTime2;
    public static int clockTicks;
    public static byte[] exitIds;
    public static int cameraFollowOffsetX;
    public static int cameraFollowOffsetY;
    public static int mapTileCount;
    public static int centerX;
    public static int centerY;
    public static int[] sparkleX;
    public static int[] sparkleY;
    public static int[] particleChar;

    private static void dropPickup(Object[] obj, int effect) {
        // The effect is placed at obj's pixel position, with the 8 fraction bits dropped.
        Object[] particle = createGameObject((byte) 11, new int[]{effect, 1}, 6, ((int[]) obj[0])[0] >> 8, ((int[]) obj[0])[1] >> 8, -1);
        queueObject(particle);
    }

    /**
     * Skips indexes outside the map and tiles with attribute bit 8. Only types 6 and 7 get an
     * effect, placed at the tile's centre pixel. With mapWidth of 20, index 45 is column 5, row
     * 2, so x is 88 and y is 40.
     */
    private static void spawnAtTile(int index) {
        if (index < 0 || index >= mapTileCount || (tileAttrs[index] & 8) != 0) {
            return;
        }
        int x = ((index % mapWidth) * 16) + 8;
        int y = ((index / mapWidth) * 16) + 8;
        int type = tileTypeAtIndex(index);
        if (type == 6 || type == 7) {
            Object[] particle = createGameObject((byte) 12, null, 10, x, y, -1);
            queueObject(particle);
        }
    }

    /**
     * obj[5][0] counts updates. At 35, if obj[5][1] is 1, the effect spreads to the left, right
     * and lower tiles, and to the upper tile only if it is type 6. At 40 the tile area is marked
     * with 13.
     */
    private static void updateGrassFire(Object[] obj) {
        advanceOrStop(obj);
        int counter = ((int[]) obj[5])[0] + 1;
        ((int[]) obj[5])[0] = counter;
        if (counter == 35) {
            if (((int[]) obj[5])[1] == 1) {
                int tileIdx = tileIndexAt(((int[]) obj[0])[0], ((int[]) obj[0])[1]);
                spawnAtTile(tileIdx - 1);
                spawnAtTile(tileIdx + 1);
                spawnAtTile(tileIdx + mapWidth);
                if (tileTypeAtIndex(tileIdx - mapWidth) == 6) {
                    spawnAtTile(tileIdx - mapWidth);
                }
            }
        } else if (counter == 40) {
            markTileArea(tileIndexAt(((int[]) obj[0])[0], ((int[]) obj[0])[1]), 13);
        }
        int tileIdx2 = tileIndexAt(((int[]) obj[0])[0], ((int[]) obj[0])[1]);
        // On every fifth animTick, entities of type 3, 4, 5, 8 or 13 on the same tile get
        // applyHit with 40.
        if (animTick % 5 == 0) {
            for (int i = 0; i < entityCount; i++) {
                Object[] other = entities[i];
                if (other != null && ((((byte[]) other[2])[3] == 3 || ((byte[]) other[2])[3] == 8 || ((byte[]) other[2])[3] == 4 || ((byte[]) other[2])[3] == 13 || ((byte[]) other[2])[3] == 5) && tileIdx2 == tileIndexAt(((int[]) other[0])[0], ((int[]) other[0])[1]))) {
                    applyHit(entities[i], 40);
                }
            }
        }
    }

    /**
     * Returns true only when (x, y) falls in a 32 by 16 pixel box whose top-left is the tile under
     * obj, since 8192 and 4096 are 32 and 16 pixels in 8.8. For example, tile column 3 gives x
     * from 12288 to 20480.
     */
    private static boolean blocksPosition(Object[] obj, int x, int y) {
        if (((short[]) obj[3])[0] == 6) {
            return false;
        }
        if ((((int[]) obj[0])[6] & 0x40000) != 0) {
            return false;
        }
        if (gameState >= 30 && gameState <= 34 || gameState == 127) {
            return false;
        }
        int tileIdx = tileIndexAt(((int[]) obj[0])[0], ((int[]) obj[0])[1]);
        int tx = tileIdx % mapWidth;
        int ty = tileIdx / mapWidth;
        int[] area = {tx * 16 << 8, ty * 16 << 8, (tx * 16 << 8) + 8192, (ty * 16 << 8) + 4096};
        return containsPoint(x, y, area);
    }

    private static void updatePump(Object[] obj) {
        advanceOrStop(obj);
        if (isAnimationEnd(obj) && ((short[]) obj[3])[0] == 5) {
            ((byte[]) obj[2])[2] = 2;
            setAnimation(obj, 6);
        }
        if (gameState >= 30 && gameState <= 34 || gameState == 127) {
            return;
        }
        int[] bounds = getBounds(obj);
        int[] area = new int[4];
        ((int[]) obj[5])[0] = 0;
        if (((short[]) obj[3])[0] == 0) {
            area[0] = bounds[0] - 2048;
            area[1] = bounds[1] - 2048;
            area[2] = bounds[2] + 2048;
            area[3] = bounds[3] + 2048;
            if (containsPoint(((int[]) playerActor[0])[0], ((int[]) playerActor[0])[1], area)) {
                ((int[]) obj[5])[0] = 1;
            }
        }
    }

    private static void drawPump(Object[] obj, Graphics graphics) {
        // World positions are 8.8 fixed point. Adding the camera and subtracting the anchor in
        // obj[0][4] and obj[0][5] before the >>8 gives screen pixels.
        int screenX = (((((int[]) obj[0])[0] + ((int[]) camera[0])[0]) - ((int[]) obj[0])[4]) >> 8) + viewOriginX;
        int screenY = (((((int[]) obj[0])[1] + ((int[]) camera[0])[1]) - ((int[]) obj[0])[5]) >> 8) + viewOriginY;
        drawActorAt(obj, graphics, screenX, screenY);
        // The indicator alternates between two frames each tick and is drawn 32 pixels above the
        // entity.
        if (((int[]) obj[5])[0] == 1) {
            int frame = animTick % 2;
            drawAnimFrame(spriteSheets[6], graphics, 20, frame, screenX, screenY - 32, 0);
        }
    }

    /**
     * Bit 0x4000 of obj[0][6] latches the trigger so its action runs once per entry, and
     * updateTrigger clears it whenever the tracked position leaves the area. Bit 0x2000 makes the
     * trigger one-shot by also clearing bit 0x1000, the arm bit that updateTrigger checks first.
     */
    private static void handleAction(Object[] obj) {
        if ((((int[]) obj[0])[6] & 0x4000) != 0) {
            return;
        }
        ((int[]) obj[0])[6] |= 0x4000;
        if ((((int[]) obj[0])[6] & 0x2000) != 0) {
            ((int[]) obj[0])[6] &= -4097;
        }
        switch (((int[]) obj[5])[0]) {
            case 30:
                // In state 19 the latch stays set, so this entry does not fire again until the
                // player leaves and comes back.
                if (gameState == 19) {
                    return;
                }
                // In gameState 20 to 23, unless levelIndex is 17, the latch is cleared so the
                // transition is tried again on the next update inside the area.
                if (gameState >= 20 && gameState <= 23 && levelIndex != 17) {
                    ((int[]) obj[0])[6] &= -16385;
                    return;
                }
                clearCursor();
                enterScreen(((int[]) obj[5])[1], ((int[]) obj[5])[2], ((int[]) obj[5])[3], ((int[]) obj[5])[4]);
                return;
            case 31:
                switch (((int[]) obj[5])[1]) {
                    case -10:
                        for (int i = 0; i < objectiveEntryCount; i++) {
                            // Only the first matching entry is marked.
                            if (entryStates[i] == 1 && entityType[i] == 3 && entityGroups[i] == levelIndex && entityIds[i] == ((short[]) obj[3])[3]) {
                                markEntryDirty(i);
                                return;
                            }
                        }
                        return;
                    case -2:
                        // obj[4] holds the area in 8.8 fixed point: >>8 gives pixels and /16 gives
                        // tiles. Both loops are inclusive, so edge tiles count. For example, a
                        // right edge of 40960 is pixel 160, which is tile 10.
                        int minX = (((int[]) obj[4])[0] >> 8) / 16;
                        int minY = (((int[]) obj[4])[1] >> 8) / 16;
                        int maxX = (((int[]) obj[4])[2] >> 8) / 16;
                        int maxY = (((int[]) obj[4])[3] >> 8) / 16;
                        for (int tx = minX; tx <= maxX; tx++) {
                            for (int ty = minY; ty <= maxY; ty++) {
                                int type2 = tileTypeAtIndex(tx + (ty * mapWidth));
                                if (type2 == 6 || type2 == 7) {
                                    Object[] particle = createGameObject((byte) 12, null, 10, (tx * 16) + 8, (ty * 16) + 8, -1);
                                    queueObject(particle);
                                }
                            }
                        }
                        return;
                    case -1:
                        applyHit(playerActor, 1000);
                        return;
                    default:
                        runScriptCommand(((int[]) obj[5])[1], -1, -1);
                        return;
                }
            case 32:
                for (int i2 = 0; i2 < staticObjectCount; i2++) {
                    if (((short[]) itemSprites[i2][3])[3] == ((int[]) obj[5])[1]) {
                        ((int[]) itemSprites[i2][0])[6] |= 4096;
                        return;
                    }
                }
                triggerObjectById(((int[]) obj[5])[1]);
                return;
            case 33:
                // In other states the latch stays set, so this fires only if the player re-enters
                // during state 21 or 22.
                if (gameState != 22 && gameState != 21) {
                    break;
                } else {
                    // Keeps the player and the scene object from being right of the trigger's x.
                    if (((int[]) playerActor[0])[0] > ((int[]) obj[0])[0]) {
                        ((int[]) playerActor[0])[0] = ((int[]) obj[0])[0];
                        ((int[]) attachedEntity[0])[0] = ((int[]) obj[0])[0];
                    }
                    changeScene(playerActor, 23);
                    setState(attachedEntity, 9);
                    ((int[]) attachedEntity[0])[6] |= 131072;
                    releaseCursorTarget(hitEntity);
                    return;
                }
            case 34:
                if (((int[]) obj[5])[1] <= 0) {
                    runScriptCommand(((int[]) obj[5])[2], ((int[]) obj[5])[3], ((int[]) obj[5])[4]);
                }
                sendObjectEvent(((int[]) obj[5])[1], ((int[]) obj[5])[2], ((int[]) obj[5])[3], ((int[]) obj[5])[4]);
                return;
            case 35:
                // updateTrigger adds 1 to obj[5][1] on every update of a type 35 trigger, armed or
                // not. A drop is spawned once the count passes 120, and the count restarts from 0.
                if (((int[]) obj[5])[1] > 120) {
                    int px = ((int[]) playerActor[0])[0] >> 8;
                    int py = ((int[]) playerActor[0])[1] >> 8;
                    int angle = randomInt(361);
                    // Drop appears on a circle of radius 70 around the player
                    Object[] droplet = createGameObject((byte) 15, null, 28, px + ((cosFixed(angle) * 70) / 256), py + ((sinFixed(angle) * 70) / 256), -1);
                    queueObject(droplet);
                    ((int[]) obj[5])[1] = 0;
                    return;
                }
                break;
            case 36:
                boolean found = false;
                int i3 = 0;
                while (true) {
                    if (i3 >= exitCount) {
                        break;
                    } else if (exitIds[i3] == ((int[]) obj[5])[1]) {
                        found = true;
                        break;
                    } else {
                        i3++;
                    }
                }
                // The entry is added only for an id listed in exitIds, and the trigger then
                // disarms itself. Otherwise it stays armed but latched until the player re-enters.
                if (found) {
                    addEntry((byte) ((int[]) obj[5])[1], (byte) ((int[]) obj[5])[2], (short) ((int[]) obj[5])[3], (byte) ((int[]) obj[5])[4], (short) ((int[]) obj[5])[5], (byte) ((int[]) obj[5])[6], (short) ((int[]) obj[5])[7]);
                    ((int[]) obj[0])[6] &= -4097;
                    return;
                }
                break;
            case 37:
                if (((int[]) obj[5])[3] == 0) {
                    activateItem(((int[]) obj[5])[1]);
                } else {
                    setItemById(((int[]) obj[5])[1], false);
                }
                return;
            // Puts the player back at the position held in slots 2 and 3 and clears the latch, so
            // the trigger is tested again on the next update.
            case 38:
                ((int[]) playerActor[0])[0] = ((int[]) playerActor[0])[2];
                ((int[]) playerActor[0])[1] = ((int[]) playerActor[0])[3];
                ((int[]) obj[0])[6] &= -16385;
                if (((int[]) obj[5])[1] == 2) {
                    applyHit(playerActor, 100);
                    return;
                } else if (((int[]) obj[5])[1] == 1) {
                    if (gameState >= 20 && gameState <= 23) {
                        pushBack(playerActor, 8);
                        changeScene(playerActor, 22);
                        setState(attachedEntity, 8);
                        updateObject(attachedEntity);
                    } else {
                        changeScene(playerActor, 86);
                    }
                    applyHit(playerActor, 10);
                    return;
                }
                break;
            case 39:
                int itemIdx = findObjectSlotById(((int[]) obj[5])[2]);
                // A -1 from findObjectSlotById leaves the camera with no target.
                cameraFollowTarget = itemIdx == -1 ? null : allObjects[itemIdx];
                cameraMode = (byte) ((int[]) obj[5])[1];
                cameraFollowOffsetX = ((int[]) obj[5])[3];
                cameraFollowOffsetY = ((int[]) obj[5])[4];
                ((int[]) obj[0])[6] &= -16385;
                return;
            case 40:
                int x = (((int[]) obj[0])[0] >> 8) + (((int[]) obj[5])[1] * 16);
                int y = (((int[]) obj[0])[1] >> 8) + (((int[]) obj[5])[2] * 16);
                Object[] barrel = createGameObject((byte) 28, new int[]{((int[]) obj[5])[3]}, 42, x, y, -1);
                queueObject(barrel);
                break;
            case 41:
                centerX = ((int[]) obj[0])[0];
                centerY = ((int[]) obj[0])[1];
                initSparkles();
                playSound(17);
                // Slot 20 of the particle arrays is set apart from the 20 sparkles filled in the
                // loop, so these arrays need at least 21 entries.
                sparkleX[20] = ((int[]) obj[5])[1];
                sparkleY[20] = ((int[]) obj[5])[2];
                for (int i4 = 0; i4 < 20; i4++) {
                    switch (((int[]) obj[5])[3]) {
                        case 0:
                            particleChar[i4] = 135 + randomInt(1);
                            break;
                        case 1:
                            particleChar[i4] = 136 + randomInt(3);
                            break;
                        case 2:
                            particleChar[i4] = 139 + randomInt(4);
                            break;
                        case 3:
                            particleChar[i4] = 143 + randomInt(3);
                            break;
                        case 4:
                            particleChar[i4] = 146 + randomInt(1);
                            break;
                        case 5:
                            particleChar[i4] = 147 + randomInt(1);
                            break;
                        // An unknown style leaves the earlier characters in place.
                        default:
                            continue;
                    }
                }
                particleChar[20] = 135;
                return;
            case 42:
                for (int i5 = 0; i5 < actorCount; i5++) {
                    Object[] entity = actors[i5];
                    if (entity != null && ((short[]) entity[3])[3] == ((int[]) obj[5])[1]) {
                        // Only an entity whose obj[5][0] is 13 or lower is engaged. Either way the
                        // search stops at the first id match.
                        if (((int[]) entity[5])[0] <= 13) {
                            aimAtTarget(entity);
                            ((int[]) entity[5])[10] = 0;
                            ((int[]) entity[5])[14] = 0;
                            setAnimation(entity, 12 + ((int[]) actors[i5][5])[2]);
                            setState(entity, 7);
                            isMoving = true;
                            aimOffset = 0;
                            holdTicks = 0;
                            ((int[]) playerActor[0])[0] = ((int[]) obj[0])[0];
                            ((int[]) playerActor[0])[1] = ((int[]) obj[0])[1];
                            snapToTileCenter(playerActor);
                            direction = getDirectionBetween(playerActor, entity);
                            offsetX = 0;
                            offsetY = 0;
                            changeScene(playerActor, 111);
                            // direction must be 0 to 3 to index dirDeltaX and dirDeltaY. The
                            // lookup is one tile (16 pixels, shifted into 8.8) past the trigger
                            // position in that direction.
                            attachedEntity = findBlockAt(((int[]) obj[0])[0] + (16 * dirDeltaX[direction] << 8), ((int[]) obj[0])[1] + (16 * dirDeltaY[direction] << 8));
                        }
                        return;
                    }
                }
                break;
            case 43:
                // In these states the trigger is unlatched and kept armed, so it is tried again on
                // each update while inside.
                if (gameState == 123 || gameState == 120 || ((short[]) playerActor[3])[0] == 129) {
                    ((int[]) obj[0])[6] &= -16385;
                    ((int[]) obj[0])[6] |= 4096;
                    return;
                }
                int itemIdx2 = findObjectSlotById(((int[]) obj[5])[2]);
                if (itemIdx2 != -1) {
                    eventItemId = ((int[]) obj[5])[3];
                    attachedEntity = allObjects[itemIdx2];
                    // Mode 0 moves the player to the middle of the area. In both modes the scene
                    // object sits 4096 (16 pixels) left of the player, and in mode 0 it is also
                    // 256 (1 pixel) lower.
                    if (((int[]) obj[5])[1] == 0) {
                        ((int[]) playerActor[0])[0] = (((int[]) obj[4])[0] + ((int[]) obj[4])[2]) / 2;
                        ((int[]) playerActor[0])[1] = (((int[]) obj[4])[1] + ((int[]) obj[4])[3]) / 2;
                        ((int[]) attachedEntity[0])[0] = ((int[]) playerActor[0])[0] - 4096;
                        ((int[]) attachedEntity[0])[1] = ((int[]) playerActor[0])[1] + 256;
                        startCompanionEvent(playerActor);
                    } else {
                        ((int[]) attachedEntity[0])[0] = ((int[]) playerActor[0])[0] - 4096;
                        ((int[]) attachedEntity[0])[1] = ((int[]) playerActor[0])[1];
                        startCutsceneEvent(playerActor);
                    }
                }
                break;
            case 44:
                int extra = ((int[]) obj[5])[3];
                // For -1 and -2 the latch is cleared and the arm bit set, so the event restarts on
                // every update inside the area with 2 passed on. While charging is set, -2 does
                // nothing and stays latched.
                if (extra == -1) {
                    ((int[]) obj[0])[6] &= -16385;
                    ((int[]) obj[0])[6] |= 4096;
                    extra = 2;
                } else if (extra == -2) {
                    if (charging) {
                        return;
                    }
                    ((int[]) obj[0])[6] &= -16385;
                    ((int[]) obj[0])[6] |= 4096;
                    extra = 2;
                }
                sendObjectEvent(((int[]) obj[5])[1], 40, ((int[]) obj[5])[2], extra);
                return;
            default:
                break;
        }
    }

    // Runs the trigger's action while the player (or the tracked object) is inside its area.
    private static void updateTrigger(Object[] obj) {
        // A type 33 trigger marks its bounds valid on every update, so getBounds keeps returning
        // the stored obj[4].
        if (((byte[]) obj[2])[3] == 33) {
            advanceOrStop(obj);
            ((boolean[]) obj[1])[0] = true;
        }
        if (((byte[]) obj[2])[3] == 35) {
            int[] iArr = (int[]) obj[5];
            iArr[1] = iArr[1] + 1;
        }
        // Only armed triggers (bit 0x1000) test their area. The counters above still advance while
        // a trigger is disarmed.
        if ((((int[]) obj[0])[6] & 4096) == 0) {
            return;
        }
        int playerX = ((int[]) playerActor[0])[0];
        int playerY = ((int[]) playerActor[0])[1];
        if (((byte[]) obj[2])[3] == 37) {
            // The tracked object's index is cached in obj[5][4]. It is looked up again by the id
            // in obj[5][2] when the slot is empty or now holds a different id.
            if (((int[]) obj[5])[4] == -1 || allObjects[((int[]) obj[5])[4]] == null || ((short[]) allObjects[((int[]) obj[5])[4]][3])[3] != ((int[]) obj[5])[2]) {
                ((int[]) obj[5])[4] = findObjectSlotById(((int[]) obj[5])[2]);
            }
            // With no such object the latch keeps its state and nothing fires this update.
            if (((int[]) obj[5])[4] == -1) {
                return;
            }
            Object[] entity = allObjects[((int[]) obj[5])[4]];
            playerX = ((int[]) entity[0])[0];
            playerY = ((int[]) entity[0])[1];
        }
        // The area test is inclusive on all four edges. Being outside clears the 0x4000 latch, so
        // the action can fire again on the next entry.
        if (playerX < ((int[]) obj[4])[0]) {
            ((int[]) obj[0])[6] &= -16385;
        } else if (playerX > ((int[]) obj[4])[2]) {
            ((int[]) obj[0])[6] &= -16385;
        } else if (playerY < ((int[]) obj[4])[1]) {
            ((int[]) obj[0])[6] &= -16385;
        } else if (playerY > ((int[]) obj[4])[3]) {
            ((int[]) obj[0])[6] &= -16385;
        } else {
            handleAction(obj);
        }
    }

    private static void drawExitMarker(Object[] obj, Graphics graphics) {
        // The marker is hidden under the same condition that makes case 30 of handleAction wait.
        if (gameState >= 20 && gameState <= 23 && levelIndex != 17) {
            return;
        }
        int screenX = ((((((int[]) obj[4])[0] + ((int[]) obj[4])[2]) / 2) + ((int[]) camera[0])[0]) >> 8) + viewOriginX;
        int screenY = ((((((int[]) obj[4])[1] + ((int[]) obj[4])[3]) / 2) + ((int[]) camera[0])[1]) >> 8) + viewOriginY;
        // The frame count of frame 31 is used for every marker variant 31 + obj[5][5].
        int frame = animTick % getFrameCount(spriteSheets[6], 31);
        drawAnimFrame(spriteSheets[6], graphics, 31 + ((int[]) obj[5])[5], frame, screenX, screenY, 0);
    }

    // Bounds are cached in obj[4] in 8.8 fixed point; obj[1][0] marks them valid.
    private static int[] getBounds(Object[] obj) {
        if (((boolean[]) obj[1])[0]) {
            return (int[]) obj[4];
        }
        if ((int[]) obj[4] == null) {
            obj[4] = new int[4];
        }
        // With no sprite (obj[2][0] of -1), the array is returned unfilled and not marked valid.
        // Whichever of obj[3][2], obj[3][0] or obj[3][1] is non-negative first decides how bounds
        // are measured. Bit 0x10000 is masked out of the flags passed on.
        if (((byte[]) obj[2])[0] != -1) {
            if (((short[]) obj[3])[2] >= 0) {
                measureSprite(spriteFrames[((byte[]) obj[2])[0]], (int[]) obj[4], ((short[]) obj[3])[0], ((short[]) obj[3])[1], ((int[]) obj[0])[0] >> 8, ((int[]) obj[0])[1] >> 8, ((int[]) obj[0])[6] & -65537);
            } else if (((short[]) obj[3])[0] >= 0) {
                measureFrames(spriteFrames[((byte[]) obj[2])[0]], (int[]) obj[4], ((short[]) obj[3])[0], ((int[]) obj[0])[0] >> 8, ((int[]) obj[0])[1] >> 8, ((int[]) obj[0])[6] & -65537);
            } else if (((short[]) obj[3])[1] >= 0) {
                measureTile(spriteFrames[((byte[]) obj[2])[0]], (int[]) obj[4], ((short[]) obj[3])[1], ((int[]) obj[0])[0] >> 8, ((int[]) obj[0])[1] >> 8, ((int[]) obj[0])[6] & -65537);
            }
            ((int[]) obj[4])[0] = (((int[]) obj[4])[0] << 8) - ((int[]) obj[0])[4];
            ((int[]) obj[4])[1] = (((int[]) obj[4])[1] << 8) - ((int[]) obj[0])[5];
            ((int[]) obj[4])[2] = (((int[]) obj[4])[2] << 8) - ((int[]) obj[0])[4];
            ((int[]) obj[4])[3] = (((int[]) obj[4])[3] << 8) - ((int[]) obj[0])[5];
            ((boolean[]) obj[1])[0] = true;
        }
        return (int[]) obj[4];
    }

    /**
     * Rects are {left, top, right, bottom} with inclusive edges, so rects that only touch count as
     * overlapping.
     */
    private static boolean intersects(int[] first, int[] second) {
        if (first[0] > second[2]) {
            return false;
        }
        if (first[2] < second[0]) {
            return false;
        }
        if (first[1] > second[3]) {
            return false;
        }
        if (first[3] < second[1]) {
            return false;
        }
        return true;
    }

    /**
     * Points on an edge count as inside.
     */
    private static boolean containsPoint(int x, int y, int[] rect) {
        if (x < rect[0]) {
            return false;
        }
        if (x > rect[2]) {
            return false;
        }
        if (y < rect[1]) {
            return false;
        }
        if (y > rect[3]) {
            return false;
        }
        return true;
    }


  public static int screen;
  public static int nextScreen = -1;
  public static int pressedKeys;
  public static int levelTimer;
  public static int walkCounter;
  public static int walkTimer;
  public static short stepCounter;
  public static Object[] selectedObject;
  public static int cameraTargetX;
  public static int cameraTargetY;
  public static final int FRAME_DELAY;
  public static Object[][] blocks;
  public static int blockCount;
  public static Object[][] personAndEnemyActors;
  public static int personAndEnemyCount;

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
  private static void snapToTileEndX(Object[] entity) {
    ((int[]) entity[0])[0] = (((int[]) entity[0])[0] >> 8) / 16 * 16 + 16 - 1 << 8;
  }

  /**
   * The first pixel of the tile: 37 px gives 32 px.
   */
  private static void snapToTileStartX(Object[] entity) {
    ((int[]) entity[0])[0] = (((int[]) entity[0])[0] >> 8) / 16 * 16 << 8;
  }

  /**
   * Area bounds are in the same 8.8 units as positions and are inclusive. An area of -1 never
   * contains anything.
   */
  private static boolean isInArea(Object[] entity, int area) {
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
    return isWalkable(entity, ((int[]) entity[0])[0] + DIRECTION_DX[direction] * 4096,
        ((int[]) entity[0])[1] + DIRECTION_DY[direction] * 4096, area);
  }

  /**
   * An area of -1 means no area bounds. Positions outside the map are always refused.
   */
  private static boolean isWalkable(Object[] entity, int x, int y, int area) {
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
        if ((tile = tileTypeAtIndex(column + row * mapWidth)) != 3 && tile != 4 && tile != 10 && tile != 12 && tile != 15
            && tile != 5) {
          // type 6 also keeps a quarter tile away from blocked tiles
          if (((byte[]) entity[2])[3] == 6) {
            if (tile == 6 || tile == 7) {
              return false;
            }
            // 1024 is 4 pixels in 8.8, so all four points a quarter tile away are tested.
            for (int direction = 0; direction < 4; direction++) {
              int neighbour;
              if ((neighbour = tileTypeAt(x + DIRECTION_DX[direction] * 1024, y + DIRECTION_DY[direction] * 1024)) == 3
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
  private static void resolveSlot(Object[] entity, int slot) {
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
  private static void drawGauge(Graphics graphics, int centerX, int bottomY, int width, int height, int value,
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
    return isActorOnTile(tileIndexAt(x, y));
  }

  private static boolean isActorOnTile(int tileIndex) {
    for (int index = 0; index < personAndEnemyCount; index++) {
      Object[] actor;
      // Null slots and actors with flag 0x40000 are skipped.
      if ((actor = personAndEnemyActors[index]) != null && (((int[]) actor[0])[6] & 0x40000) == 0
          && tileIndexAt(((int[]) actor[0])[0], ((int[]) actor[0])[1]) == tileIndex) {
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
    if ((ground = tileTypeAt(((int[]) block[0])[0], ((int[]) block[0])[1])) == 1) {
      ground = 0;
    }
    if (ground != 5) {
      ((int[]) block[5])[2] = ground;
    }
  }

  private static void setBlockState(Object[] block, int state) {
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
          if ((ground = tileTypeAt(((int[]) block[0])[0], ((int[]) block[0])[1])) != 13 && ground != 15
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
        if (mode == 4) {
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
    if (((short[]) block[3])[0] != -1 && !isMoving) {
      advanceOrStop(block);
    }
    switch (((int[]) block[5])[0]) {
      case 3:
        if (tileTypeAt(((int[]) block[0])[0], ((int[]) block[0])[1]) == 13) {
          ((byte[]) block[2])[3] = 0;
          return;
        }
        break;
      case 4:
        if (isAnimationEnd(block)) {
          setUpdateDelay(block, 100);
          return;
        }
        break;
      case 5:
        if (isAnimationEnd(block)) {
          setUpdateDelay(block, 100);
          return;
        }
        break;
      case 6:
        if (tileIndexAt(((int[]) player[0])[0], ((int[]) player[0])[1])
            == tileIndexAt(((int[]) block[0])[0], ((int[]) block[0])[1])) {
          setBlockState(block, 7);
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
          setTileNibble(tileIndexAt(((int[]) block[0])[0], ((int[]) block[0])[1]), ((int[]) block[5])[2]);
          return;
        }
        break;
      case 8:
        {
          // a sliding block that meets the player
          if (areObjectsInBox(block, player, 15) && gameState != 60 && gameState != 19) {
            // The player is ahead in the slide direction. Any block the player is pushing is
            // finished at once so it does not stay half moved, and then the player is carried
            // along.
            if (getDirectionBetween(block, player) == ((int[]) block[5])[4]) {
              if (gameState >= 110 && gameState <= 117 && attachedEntity != null) {
                while (!isAnimationEnd(attachedEntity)) {
                  nextFrame(attachedEntity);
                }
                snapToTileCenter(attachedEntity);
                setBlockState(attachedEntity, 0);
                attachedEntity = null;
              }
              direction = ((int[]) block[5])[4];
              pendingDirection = -1;
              offsetX = 0;
              offsetY = 0;
              changeScene(player, 3);
              setDirectionOffset(3);
              resetInput(3);
              int ahead;
              if (isSolidTileType(ahead = tileTypeAt(((int[]) player[0])[0] + 4096 * DIRECTION_DX[direction],
                  ((int[]) player[0])[1] + 4096 * DIRECTION_DY[direction])) || ahead == 13 || ahead == 12) {
                hitPlayer(player, 512, 100);
              }
            } else {
              ((int[]) player[0])[0] = ((int[]) player[0])[2];
              ((int[]) player[0])[1] = ((int[]) player[0])[3];
              if (isSolidAt(((int[]) player[0])[2], ((int[]) player[0])[3])) {
                hitPlayer(player, 512, 100);
              }
            }
          }
          if (tileTypeAt(((int[]) block[0])[0], ((int[]) block[0])[1]) == 13) {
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
          int frontTile = tileTypeAt(frontX, frontY);
          if (tileTypeAt(((int[]) block[0])[0], ((int[]) block[0])[1]) != 5 && frontTile != 5) {
            if (isSolidTileType(frontTile)) {
              setBlockState(block, 0);
              setTileNibble(tileIndexAt(((int[]) block[0])[0], ((int[]) block[0])[1]), 4);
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
          if (tileTypeAt(((int[]) block[0])[0], ((int[]) block[0])[1]) == 5) {
            ((int[]) block[0])[0] += 4096 * DIRECTION_DX[((int[]) block[5])[4]];
            ((int[]) block[0])[1] += 4096 * DIRECTION_DY[((int[]) block[5])[4]];
            return;
          }
          snapToTileCenter(block);
          setBlockState(block, 0);
          setTileNibble(tileIndexAt(((int[]) block[0])[0], ((int[]) block[0])[1]), 4);
          return;
        }
      case 9:
        if (isAnimationEnd(block)) {
          if (((int[]) block[5])[2] == 15) {
            setBlockState(block, 6);
            return;
          }
          setBlockState(block, 10);
          return;
        }
        break;
      case 10:
        // Each block spawns at most once per 50 ticks. Field 3 of block[3], taken mod 50, sets the
        // phase, so different blocks can spawn on different ticks.
        if (((short[]) block[3])[1] == 5 && isOnScreen(block, 1) && animTick % 50 == ((short[]) block[3])[3] % 50) {
          // createObject takes whole pixels, so the 8.8 position is shifted down.
          Object[] spawned = createGameObject((byte) 1, new int[]{2}, 26, ((int[]) block[0])[0] >> 8,
              ((int[]) block[0])[1] >> 8, -1);
          insertObject(spawned, (byte) 4);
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
    setTileNibble(tileIndex = tileIndexAt(((int[]) block[0])[0], ((int[]) block[0])[1]), 0);
    for (int index = 0; index < entityCount; index++) {
      Object[] object;
      if ((object = objects[index]) != null && ((byte[]) object[2])[3] == 89 && (((int[]) object[0])[6] & 0x40000) == 0
          && tileIndex == tileIndexAt(((int[]) object[0])[0], ((int[]) object[0])[1])) {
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
    setBlockState(block, 9);
    updateGroundType(block);
    setTileNibble(tileIndexAt(((int[]) block[0])[0], ((int[]) block[0])[1]), 0);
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
    selectTileRemap(animationSets[((byte[]) block[2])[0]], (int) ((byte[]) block[2])[4]);
    int screenX = (((int[]) block[0])[0] + ((int[]) camera[0])[0] - ((int[]) block[0])[4] >> 8) + viewX;
    int screenY = (((int[]) block[0])[1] + ((int[]) camera[0])[1] - ((int[]) block[0])[5] >> 8) + viewOriginY;
    if (((int[]) block[5])[1] == 5 && ((short[]) block[3])[0] != 8 && ((short[]) block[3])[0] != 2
        && ((short[]) block[3])[0] != 1) {
      if (((int[]) block[5])[1] == 5) {
        drawFrameAt(spriteSets[15], graphics, 3, screenX, screenY, 0);
      } else {
        drawFrameAt(spriteSets[15], graphics, 4, screenX, screenY, 0);
      }
    } else {
      if (((int[]) block[5])[0] == 7) {
        // sinking: clip the sprite at the bottom of its bounds
        int[] bounds = getBounds(block);
        // The countdown runs from 20 to 0, so the sprite sinks 0 to 4 pixels. For example, a count
        // of 12 gives (20 - 12) / 5 = 1 pixel.
        int sunk = (20 - ((int[]) block[5])[3]) / 5;
        int clipBottom;
        if ((clipBottom = (bounds[3] + ((int[]) camera[0])[1] >> 8) + viewOriginY - sunk) > viewOriginY + viewHeight) {
          clipBottom = viewOriginY + viewHeight;
        }
        screenY += sunk;
        // The clip is cut at the block's bottom less the sunk pixels, so the lowered sprite looks
        // as if it were going into the ground.
        graphics.setClip(viewX, viewOriginY, viewWidth, clipBottom - viewOriginY);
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
          if (((below = tileTypeAt(((int[]) block[0])[0], ((int[]) block[0])[1] + 4096)) != 5 || ignoreWater)
              && below != 3) {
            drawFrameAt(spriteSets[5], graphics, 13, baseX, baseY, 0);
          }
          int right;
          if (((right = tileTypeAt(((int[]) block[0])[0] + 4096, ((int[]) block[0])[1])) != 5 || ignoreWater)
              && right != 3) {
            drawFrameAt(spriteSets[5], graphics, 14, baseX, baseY, 0);
          }
          int belowRight;
          if (((belowRight = tileTypeAt(((int[]) block[0])[0] + 4096, ((int[]) block[0])[1] + 4096)) != 5
              || ignoreWater) && belowRight != 3) {
            drawFrameAt(spriteSets[5], graphics, 15, baseX, baseY, 0);
          }
        }
        if (((short[]) block[3])[0] == 1 || ((short[]) block[3])[1] == 1) {
          // The last pixel row of the tile: y = 40 px gives (2 + 1) * 16 - 1 = 47.
          int tileBottom = ((((int[]) block[0])[1] >> 8 >> 4) + 1 << 4) - 1;
          int clipBottom;
          if ((clipBottom = tileBottom + (((int[]) camera[0])[1] - ((int[]) block[0])[5] >> 8) + viewOriginY)
              > viewOriginY + viewHeight) {
            clipBottom = viewOriginY + viewHeight;
          }
          graphics.setClip(clipX, clipY, clipWidth, clipBottom - clipY);
        }
      }
      drawActorAt(block, graphics, screenX, screenY);
    }
    graphics.setClip(clipX, clipY, clipWidth, clipHeight);
  }

  // Returns the resting block standing on a type 5 tile at the given position.
  private static Object[] findBlockAt(int x, int y) {
    if (tileTypeAt(x, y) == 5) {
      int tileIndex = tileIndexAt(x, y);
      for (int index = 0; index < blockCount; index++) {
        Object[] block;
        if ((block = blocks[index]) != null && (((int[]) block[5])[0] == 0 || ((int[]) block[5])[0] == 1)
            && tileIndex == tileIndexAt(((int[]) block[0])[0], ((int[]) block[0])[1])) {
          return block;
        }
      }
    }
    return null;
  }


  public static int currentKey;
  public static int lastKeyCode = -1;
  public static int pendingKeyCode = -1;
  public static int keyRepeat = 0;
  public static int keysPressed;
  public static int keysReleased;
  public static int keysDown;
  public static int keysPrevious;
  public static Object[][] sprites;
  public static int nextObjectId = 32767;
  public static int playerTimer;
  public static int playerSpeedX;
  public static int playerSpeedY;
  public static int playerFlags;
  public static int launchVelocity;
  public static int launchStep;
  public static int launchOffset;
  public static int jumpHeight;
  public static int jumpTimer;
  public static int launchFrames;
  public static int invincibleTimer;
  public static short spawnCounter;
  public static int swingMeter;
  public static int swingAmplitude;
  public static boolean swingRising;
  public static boolean swingReleased;
  public static int swingLow;
  public static int swingHigh;
  public static int heldKey;
  public static boolean playerWasReady;
  public static int menuDelay;
  public static long soundResumeFrame;
  public static boolean justShown;
  public static long shownFrame;
  public static boolean exitRequested;
  public static boolean frameReady;
  public static Image frameImage;
  public static Graphics frameGraphics;
  public static Graphics renderGraphics;
    public static int cycleCounter;
  public static int[] gameScreen;
  public static int[] currentScreen;
  public static int[] currentMenu;
  public static int menuSelection;
  public static int subState;
  public static int loadStep;
  public static Image splashImage;
  public static int stageLoadStep;
  public static byte[][] levelData;
  public static short[] tileMap;
  public static boolean[] visitedFlags;
  public static Object[][] objectTemplates;
  public static Object[][] triggers;
  public static int zoneDrawLock;
  public static int launchTimer;
  public static boolean hasPendingSave;
  public static boolean recordStoreDirty;

  /**
   * Spawner states: 0 waits for the player to enter its area, and 1 counts down and then spawns.
   * Slot [5][7] keeps the id of the last object spawned.
   */
  private static void updateSpawner(Object[] spawner)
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
        byte kind = canSpawn != 0 ? spawnType : 0;
        int pixelX = ((int[])spawner[0])[0] >> 8;
        int pixelY = ((int[])spawner[0])[1] >> 8;
        int reusedId = -1;
        int objectId = ((int[])spawner[5])[8];

        // If the spawner's stored id is already in areaIds, that id is passed on as reusedId, and
        // the new object gets a fresh id counting down from 32767.
        for (int k = 0; k < areaCount; k++)
        {
          if (areaIds[k] == objectId)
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
            applyObjectState(spawned = createGameObject((byte)6, new int[] { -1, reusedId, variant, 0, 0 }, 22, spawnX, spawnY, objectId));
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
            setState(spawned = createGameObject((byte)13, new int[]{ 0, -1 }, 27, pixelX, pixelY - 16, objectId), 2);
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

  private static void drawSpawner(Object[] actor, Graphics graphics)
  {
    drawActorOnScreen(actor, graphics);
  }

  private static void drawActorFrame(Object[] actor, Graphics graphics)
  {
    // The camera value is added to the world position before the shift. For example, (5120 +
    // -2560) >> 8 gives 10 pixels, plus the screen offset.
    int screenX = (((int[])actor[0])[0] + ((int[])camera[0])[0] >> 8) + screenOffsetX;
    int screenY = (((int[])actor[0])[1] + ((int[])camera[0])[1] >> 8) + viewOriginY;
    // Frame 0 is used in state 0, and frame 1 in every other state.
    drawFrameAt(sprites[((byte[])actor[2])[0]], graphics, ((int[])actor[5])[0] == 0 ? 0 : 1, screenX, screenY, 0);
  }

  private static void drawActorSprite(Object[] actor, Graphics graphics)
  {
    int screenX = (((int[])actor[0])[0] + ((int[])camera[0])[0] >> 8) + screenOffsetX;
    int screenY = (((int[])actor[0])[1] + ((int[])camera[0])[1] >> 8) + viewOriginY;
    drawFrameAt(sprites[((byte[])actor[2])[0]], graphics, ((int[])actor[5])[0], screenX, screenY, 0);
  }

  private static void drawRoomSign(Object[] actor, Graphics graphics)
  {
    if (zoneDrawLock != 0)
    {
      return;
    }

    // [5][0] selects a zone whose bounds are areaMinX and areaMaxX for x, and areaMinY and
    // areaMaxY for y. The actor is drawn only while the player is inside them, with the edges
    // counting as inside.
    if (((int[])player[0])[0] < areaMinX[((int[])actor[5])[0]])
    {
      return;
    }

    if (((int[])player[0])[0] > areaMaxX[((int[])actor[5])[0]])
    {
      return;
    }

    if (((int[])player[0])[1] < areaMinY[((int[])actor[5])[0]])
    {
      return;
    }

    if (((int[])player[0])[1] > areaMaxY[((int[])actor[5])[0]])
    {
      return;
    }

    drawActorOnScreen(actor, graphics);
  }

  private static void updateSwing(Object[] chaser)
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

      // The swing value oscillates between 4 - spinLevel and 4 + spinLevel. The release
      // below needs it to reach 8, which happens only when the amplitude is at least 4.
      case 2:
        swingLow = 4 - spinLevel;
        swingHigh = swingLow + 4 - spinLevel;

        if (swingHigh > 4)
        {
          swingHigh = 4;
        }

        // swing back and forth around 4 within the current amplitude
        if (swingRising)
        {
          if (((short[])chaser[3])[1] >= 4 + spinLevel)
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
          if (((short[])chaser[3])[1] <= 4 - spinLevel)
          {
            swingRising = true;
          }
          else
          {
            ((short[])chaser[3])[1]--;
          }
        }

        if (((short[])chaser[3])[1] >= 8 && spinFullyCharged)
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
        if (gameState >= 110 && gameState <= 118)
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
              direction = 2;
              ((int[])player[0])[6] |= 1;
            }
            else
            {
              direction = 3;
            }

            ((int[])player[0])[0] = nearX;
            ((int[])player[0])[1] = ((int[])chaser[0])[1] + 256;
          }
          else if (Math.abs(farCheckX - ((int[])player[0])[0]) <= 6144)
          {
            setState(chaser, 5);

            if (farX > nearX)
            {
              direction = 2;
              ((int[])player[0])[6] |= 1;
            }
            else
            {
              direction = 3;
            }

            ((int[])player[0])[0] = farX;
            ((int[])player[0])[1] = ((int[])chaser[0])[1] + 256;
          }

          // State 5 here means a grab happened in this frame.
          if (((int[])chaser[5])[0] == 5)
          {
            launchTimer = 0;
            launchFrames = 0;
            balancePosition = 0;
            // The launch velocity is ±384 in a random direction, and its step is a quarter of
            // that, ±96.
            acceleration = randomInt(2) == 1 ? 384 : -384;
            balanceDrift = acceleration / 4;
            changeScene(player, 102);
            attachedEntity = chaser;
          }
        }

        break;
    }
  }

  private static void drawSwing(Object[] actor, Graphics graphics)
  {
    int screenX = (((int[])actor[0])[0] + ((int[])camera[0])[0] >> 8) + screenOffsetX;
    int screenY = (((int[])actor[0])[1] + ((int[])camera[0])[1] >> 8) + viewOriginY;
    // The sprite's cursor is restored after drawing, so other users of this sprite keep their
    // setting.
    int savedCursor = getPalette(sprites[((byte[])actor[2])[0]]);
    setPalette(sprites[((byte[])actor[2])[0]], 1);
    drawAnimFrame(sprites[((byte[])actor[2])[0]], graphics, 6, 0, screenX, screenY, 0);
    drawActorOnScreen(actor, graphics);
    setPalette(sprites[((byte[])actor[2])[0]], savedCursor);

    if (((int[])actor[5])[0] == 2)
    {
      drawGauge(graphics, screenX - 16, screenY, 4, 40, spinCharge, 32, 65280);
    }

    if (((int[])actor[5])[0] == 0)
    {
      int frames = getFrameCount(sprites[6], 20);
      drawAnimFrame(sprites[6], graphics, 20, animTick % frames, screenX, screenY - 30, 0);
    }
  }

  private static void startSwing(Object[] actor)
  {
    // The swing always starts centred at 4, rising, with amplitude and meter at zero.
    setState(actor, 2);
    setAnimation(actor, ((int[])actor[5])[1] + 1);
    ((short[])actor[3])[1] = 4;
    spinLevel = 0;
    swingRising = true;
    spinFullyCharged = false;
    swingHigh = -1;
    spinCharge = 0;
    // The player is placed 12 pixels (3072) beside the actor on the side it faces, and 2 pixels
    // lower.
    int offsetX = ((int[])actor[5])[1] == 11 ? 3072 : -3072;

    if (((int[])actor[5])[1] == 11)
    {
      direction = 2;
      ((int[])player[0])[6] |= 1;
    }
    else
    {
      direction = 3;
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
      ((int[])actor[5])[3] = findObjectSlotById(((int[])actor[5])[2]);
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
        int screenY = (((int[])actor[0])[1] + ((int[])camera[0])[1] >> 8) + viewOriginY;
        // [5][6] is the half-size of the box in screen pixels.
        litRects[base] = screenX - ((int[])actor[5])[6];
        litRects[base + 1] = screenY - ((int[])actor[5])[6];
        litRects[base + 2] = screenX + ((int[])actor[5])[6];
        litRects[base + 3] = screenY + ((int[])actor[5])[6];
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
    Display.getDisplay(GameMidlet.getMidlet()).setCurrent(this);
    (new Thread(this)).start();
  }

  public final void showNotify()
  {
    justShown = true;
    shownFrame = animTick;
    shown = true;
    Thread.yield();
    paused = false;
    heldKey = -1;
    resetInput(5);

    // resume the sound a short while after the canvas is shown again
    if (playerWasReady)
    {
      if ((getMode() == 2 && currentMenu == gameScreen && subState == 0) || (getMode() == 1 && loadProgress == -2))
      {
        soundResumeFrame = animTick;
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
    Display.getDisplay(GameMidlet.getMidlet()).setCurrent(this);
  }

  public static void pauseGame()
  {
    paused = true;
    heldKey = -1;

    // Once true, playerWasReady stays latched across later pauses.
    if (!playerWasReady)
    {
      playerWasReady = isSoundPlaying();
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
          menuDelay = 2;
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
    if (hasPendingSave)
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
        GameMidlet.getMidlet().destroyApp(true);
        return;
      }

      long frameStart = System.currentTimeMillis();
      Thread.yield();

      // While paused, the loop only yields. It does no update, rendering or waiting.
      if (paused)
      {
        continue;
      }

      pollKeys();
      // renderGame draws only after a full update has set frameReady. Because it clears the flag,
      // each update is rendered at most once.
      frameReady = false;
      updateFrame();
      frameReady = true;
      renderGame(screenGraphics);
      repaint();
      serviceRepaints();
      boolean throttle;

      // Modes 21 and 10, the first frame of mode 0, and mode 1 at stageLoadStep -2 skip the frame
      // wait and run again at once.
      if (!(throttle = mode != 21 && mode != 10 && (mode != 0 || modeFrames != 1) && (mode != 1 || loadProgress != -2)))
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

  private static synchronized void updateFrame()
  {
    // Any exception ends this frame's update without notice. run still sets frameReady afterwards.
    try
    {
      animTick++;
      modeFrames++;

      // For 5 frames after the canvas is shown, the held key stays cleared.
      if (justShown)
      {
        heldKey = -1;

        if (animTick > shownFrame + 5L)
        {
          justShown = false;
        }
      }

      // The sound restarts exactly 15 frames after showNotify, and only if the game or stage
      // screen is still current at that frame.
      if (soundResumeFrame != -1L)
      {
        if (animTick == soundResumeFrame + 15L)
        {
          if ((getMode() == 2 && currentMenu == gameScreen && subState == 0) || (getMode() == 1 && loadProgress == -2))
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
            updateSplash();
            break;

        case 1:
            updateStartupScreen();
            break;

        case 2:
            updateMenuScreen();
            break;

        case 4:
            updateGame();
            break;

        case 5:
            handleSoftKeys();
            break;

        case 6:
            updatePauseMenu();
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
            if ((pressedKeys & 0x8000) != 0)
            {
              key = 6;
            }
            else if ((pressedKeys & 0x10000) != 0)
            {
              key = 5;
            }
            else if ((pressedKeys & 0x4020) != 0)
            {
              key = 5;
            }
            else if ((pressedKeys & 0x404) != 0)
            {
              key = 1;
            }
            else if ((pressedKeys & 0x900) != 0)
            {
              key = 2;
            }
            else if ((pressedKeys & 0x1010) != 0)
            {
              key = 3;
            }
            else if ((pressedKeys & 0x2040) != 0)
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
            updateMessageScreen();
            break;

        case 100:
            updateEndingScreen();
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
    renderGraphics = graphics;

    // Without a buffer image nothing is drawn, but frameReady has already been cleared.
    if (frameImage != null)
    {
      renderGraphics = frameGraphics;
      Graphics target = frameGraphics;

      try
      {
        switch (mode)
        {
          case 0:
            paintSplash(target);
            break;

          case 1:
            paintStartupScreen(target);
            break;

          case 2:
            paintMenuScreen(target);
            break;

          case 4:
            renderFrame(target);
            break;

          case 5:
            paintConfirmDialog(target);
            break;

          case 6:
            paintMenuScreen(target);
            break;

          case 10:
            paintLevelLoading(target);
            break;

          case 21:
            PromptScreen.draw(target);
            break;

          case 23:
            paintInfoPages(target);
            break;

          case 24:
            drawMessageScreen(target);
            break;

          case 100:
            paintEndingScreen(target);
            break;

          case 101:
            paintImage(target);
            break;
        }
      }
      catch (Exception e)
      {
      }

      renderGraphics = null;
      return;
    }
  }

  public final void paint(Graphics graphics)
  {
    // The class lock is the one renderGame holds, so a frame being drawn is finished first.
    synchronized (GameCanvas.class)
    {
      if (frameImage != null)
      {
        // paint only copies the finished back buffer, so the screen never shows a half-drawn frame.
        graphics.drawImage(frameImage, 0, 0, 0);
      }
    }
  }

  private static void setMode(int newMode)
  {
    mode = newMode;
    // updateFrame increments modeFrames before dispatching, so -1 makes the first frame of the new
    // mode see 0.
    modeFrames = -1;
  }

  private static int getMode()
  {
    return mode;
  }



/**
 * Menus are int arrays: slots 1..length-3 hold entries, the last two hold the left and right
 * soft-key ids, and slot 0 is never read as an entry. An entry's low 16 bits are a string id, and
 * the bits 0x10000, 0x20000 and 0x80000 mark it disabled, hidden and non-selectable.
 */
    public static int coins2;
    public static int effectCounter;
    public static int redrawFlag;
    public static Object[] menuFont;
    public static int[] mainMenu;
    public static int[] levelSelectMenu;
    public static int[] settingsMenu;
    public static int selectedRow;
    public static int maxVisibleRows;
    public static int visibleEntryCount;
    public static int pickDelay;
    public static int[] stackModes;
    public static int[] stackRows;
    public static boolean menuOverGame;
    public static int caretX;
    public static boolean flagSet;
    public static int rightSoftKey;
    public static int confirmTextId;
    public static int confirmLeftKey;
    public static int confirmRightKey;
    public static boolean gameReady;
    public static short[] soundTable;
    public static Object[][] soundData;
    public static short[] visitedPageKeys;
    public static byte stateCode;
    public static int panelMode;
    public static int bestProgress;
    public static int backgroundColor;
    public static final int[] keyMasks;
    public static int holdIndex;
    public static int holdCounter;
    public static byte[][][] mapData;
    public static final int[] selectableLevels;
    public static boolean restoreCheckpoint;
    public static boolean takeCheckpoint;
    public static int chosenLevel;
    public static int unlockedLevelIndex;
    public static byte checkpointLevel;
    public static boolean soundEnabled;

    /**
     * The stack top is menuStackTop, which is -1 when empty. The index is bumped before storing, so
     * the new top holds the menu, row and mode being left. selectedRow is reset to 1 but the
     * layout is not rebuilt here; openMenu follows with layoutMenu.
     */
    private static void pushState() {
        menuStackTop++;
        stackModes[menuStackTop] = mode;
        stackSaves[menuStackTop] = currentMenu;
        stackRows[menuStackTop] = selectedRow;
        selectedRow = 1;
        modeFrames = 0;
    }

    private static void popState() {
        // mode is restored first and menuStackTop is dropped only afterwards, so the
        // menuOverGame scan inside layoutMenu still sees the entry being popped.
        mode = stackModes[menuStackTop];
        layoutMenu(stackSaves[menuStackTop], stackRows[menuStackTop]);
        menuStackTop--;
        modeFrames = 0;
    }

    private static void resetStack() {
        menuStackTop = -1;
        modeFrames = 0;
    }

    private static void openMenu(int[] menu) {
        pushState();
        layoutMenu(menu, 1);
    }

    /**
     * Only entry slots are searched, and flag bits are ignored when matching. Returns -1 when the
     * id is absent.
     */
    private static int findItem(int[] menu, int id) {
        for (int i = 1; i < menu.length - 2; i++) {
            if ((menu[i] & 0xFFFF) == id) {
                return i;
            }
        }
        return -1;
    }

    // Entry flags: 0x20000 hides an entry, 0x80000 makes it non-selectable, 0x10000 disables it.
    private static void layoutMenu(int[] menu, int hero) {
        holdIndex = 0;
        holdCounter = 0;

        menuOverGame = false;
        for (int i = 0; i <= menuStackTop; i++) {
            if (stackModes[i] == 4) {
                menuOverGame = true;
                break;
            }
        }
        if (menu == settingsMenu) {
            int reset;
            // 0x90000 is non-selectable plus disabled, so entry 8 stays greyed and skipped until
            // bestProgress reaches 2.
            if ((reset = findItem(menu, 8)) != -1 && bestProgress < 2) {
                menu[reset] |= 0x90000;
            } else {
                menu[reset] &= ~0x90000;
            }
        }
        if (menu == mainMenu) {
            int toggle;
            if ((toggle = findItem(menu, 2)) != -1) {
                // With checkpointLevel -1, entry 2 is hidden. Otherwise it shows, and when the menu
                // opens at the default row 1 the cursor starts on it.
                if (checkpointLevel == -1) {
                    menu[toggle] |= 0x20000;
                } else {
                    menu[toggle] &= ~0x20000;
                    if (hero == 1) {
                        hero = toggle;
                    }
                }
            }
            int unlock;
            if ((unlock = findItem(menu, 69)) != -1) {
                if (bestProgress < 2) {
                    menu[unlock] |= 0x90000;
                } else {
                    menu[unlock] &= ~0x90000;
                }
            }
        }

        for (int i = 0; i < extraLinesBefore.length; i++) {
            extraLinesBefore[i] = 0;
        }
        menuExtraLines = 0;

        int[] delims = new int[40];
        currentMenu = menu;
        selectedRow = hero;
        visibleEntryCount = 0;
        selectableRowCount = 0;
        // extraLinesBefore[i] is the running count of extra text lines up to entry i. A label that
        // findDelimiters splits into n pieces on byte 10 adds n-1, and menuExtraLines ends with the
        // running total.
        for (int i = 1; i <= currentMenu.length - 3; i++) {
            if ((currentMenu[i] & 0x20000) == 0) {
                visibleEntryCount++;
                if ((currentMenu[i] & 0x80000) == 0) {
                    selectableRowCount++;
                    int id;
                    byte[] label = getMenuLabel((id = currentMenu[i]) & 0xFFFF);
                    extraLinesBefore[i] = (byte) (extraLinesBefore[i - 1] + (findDelimiters(label, 0, label.length, 10, delims) - 1));
                    menuExtraLines = extraLinesBefore[i];
                }
            }
        }
        if (selectableRowCount > 0) {
            // Skips hidden or non-selectable rows (0xA0000), wrapping past the last entry to 1. The
            // selectableRowCount check keeps this from looping forever when nothing is selectable.
            while ((currentMenu[selectedRow] & 0xA0000) != 0) {
                selectedRow++;
                if (selectedRow > currentMenu.length - 3) {
                    selectedRow = 1;
                }
            }
        }
        // At most 9 rows fit; longer menus scroll through computeScrollOffset.
        maxVisibleRows = 9;
        computeScrollOffset();
        rightSoftKey = currentMenu[currentMenu.length - 2];
        leftSoftKey = currentMenu[currentMenu.length - 1];
    }

    private static void paintStatusBar(Graphics graphics) {
        // The clip limits drawing to the bottom 14-pixel strip, so the fill below only reaches
        // rows 194..207.
        graphics.setClip(0, 194, 208, 14);
        if (menuOverGame) {
            graphics.setColor(backgroundColor);
            graphics.fillRect(0, 176, 208, 32);
            return;
        }
        drawTitleBackground(graphics, 4, true);
    }

    private static void paintButtons(Graphics graphics, int rightKey, int leftKey) {
        // 38 means no soft key, so nothing is drawn. 36 and 40 are the Graphics anchors
        // BOTTOM|LEFT and BOTTOM|RIGHT, which pin the labels to the lower corners.
        if (leftKey != 38) {
            setPalette(textFont, 0);
            drawRow(textFont, graphics, getStringBytes(leftKey), 1, 207, 36);
        }
        if (rightKey != 38) {
            setPalette(textFont, 0);
            drawRow(textFont, graphics, getStringBytes(rightKey), 207, 207, 40);
        }
    }

    private static void paintItems(Graphics graphics) {
        setLineSpacing(menuFont, 1);

        // Example: 5 visible entries without extra lines give (5-1)*12 = 48, so listY = 137-24-12
        // = 101. Rows then fall at 113..161, centred on y 137.
        int listHeight = (visibleEntryCount - 1) * 12 + menuExtraLines * (getLineSpacing(menuFont) + (((byte[]) menuFont[7])[0] & 0xFF));
        // Beyond maxVisibleRows entries, the height is fixed at (9-1)*12 = 96 and the extra-line
        // term is dropped.
        if (visibleEntryCount > maxVisibleRows) {
            listHeight = (maxVisibleRows - 1) * 12;
        }
        int listY = 137 - listHeight / 2 - 12;
        if (menuOverGame) {
            // Over a gameplay view, the list is centred in that view instead of on 137.
            listY = viewOriginY + viewHeight / 2 - listHeight / 2 - 12;
        }
        int firstIndex = 1;
        int lastIndex = currentMenu.length - 3;
        if (visibleEntryCount > maxVisibleRows) {
            int scrollRows = 0;
            drawFrameAt(spriteSheets[6], graphics, 60, 104, listY + 12 - 3, 0);
            drawFrameAt(spriteSheets[6], graphics, 61, 104, listY + 12 + listHeight + 3, 0);
            caretX = -1;
            // While scrolling, only maxVisibleRows rows from menuScroll on are drawn, with arrows
            // above and below. caretX stays -1 unless entry 39 falls in that window.
            lastIndex = (firstIndex = menuScroll) + maxVisibleRows - 1;
        }
        int row = 1;
        for (int idx = firstIndex; idx <= lastIndex; idx++) {
            int entry;
            if (((entry = currentMenu[idx]) & 0x20000) != 0) {
                // hidden entries do not take up one of the visible rows
                if (visibleEntryCount > maxVisibleRows) {
                    lastIndex++;
                }
                continue;
            }

            // Choose font color.
            int style = (entry & 0x10000) != 0 ? 2 : ((entry & 0xFFFF) == 39 ? 3 : 0);

            setPalette(menuFont, style);
            int span;
            // A single-line label sits at its cumulative offset; a multi-line label is centred
            // across the lines it adds.
            if ((span = extraLinesBefore[idx] - extraLinesBefore[idx - 1]) == 0) {
                drawRow(menuFont, graphics, getMenuLabel(entry & 0xFFFF), 104, listY + row * 12 + extraLinesBefore[idx] * (getLineSpacing(menuFont) + ((byte[]) menuFont[7])[0] & 0xFF), 3);
            } else {
                drawRowCentered(menuFont, graphics, getMenuLabel(entry & 0xFFFF), 104, listY + row * 12 + extraLinesBefore[idx - 1] * (getLineSpacing(menuFont) + ((byte[]) menuFont[7])[0] & 0xFF) + span * (getLineSpacing(menuFont) + ((byte[]) menuFont[7])[0] & 0xFF) / 2, 3);
            }
            // This compares the full word, so an entry 39 with any flag set never records a marker
            // position.
            if (entry == 39) {
                caretX = listY + row * 12 + extraLinesBefore[idx - 1] * (getLineSpacing(menuFont) + ((byte[]) menuFont[7])[0] & 0xFF) + span * (getLineSpacing(menuFont) + ((byte[]) menuFont[7])[0] & 0xFF) / 2;
            }
            row++;
        }
    }

    private static void paintCursor(Graphics graphics) {
        if (selectableRowCount <= 0) {
            return;
        }
        setLineSpacing(menuFont, 1);

        int listHeight = (visibleEntryCount - 1) * 12 + menuExtraLines * (getLineSpacing(menuFont) + ((byte[]) menuFont[7])[0] & 0xFF);
        if (visibleEntryCount > maxVisibleRows) {
            listHeight = (maxVisibleRows - 1) * 12;
        }
        int listY = 137 - listHeight / 2 - 12;
        if (menuOverGame) {
            listY = viewOriginY + viewHeight / 2 - listHeight / 2 - 12;
        }

        int cursorEntry = currentMenu[selectedRow];
        int cursorPos = selectedRow;
        // Hidden entries between the window start and the cursor take no row, so they are
        // subtracted to find the cursor's screen row.
        for (int i = menuScroll; i < selectedRow; i++) {
            if ((currentMenu[i] & 0x20000) != 0) {
                cursorPos--;
            }
        }
        int row = cursorPos - (menuScroll - 1);
        int span = extraLinesBefore[row] - extraLinesBefore[row - 1];
        int unusedOffset = 0;
        int startX;
        int shift;
        if (span > 0) {
            startX = listY + row * 12 + extraLinesBefore[row - 1] * (getLineSpacing(menuFont) + ((byte[]) menuFont[7])[0] & 0xFF);
            shift = span * (getLineSpacing(menuFont) + ((byte[]) menuFont[7])[0] & 0xFF) / 2;
        } else {
            startX = listY + row * 12;
            shift = extraLinesBefore[row] * (getLineSpacing(menuFont) + ((byte[]) menuFont[7])[0] & 0xFF);
        }
        int cx = startX + shift;

        byte[] text = getMenuLabel(cursorEntry & 0xFFFF);
        measureText(menuFont, text);

        // Style 2 is used while a pick is counting down or for a disabled entry. Entry 39
        // otherwise always gets style 1.
        int style = pickDelay > 0 ? 2 : (cursorEntry & 0xFFFF) == 39 || (cursorEntry & 0x10000) == 0 ? 1 : 2;
        setPalette(menuFont, style);
        if (span > 0) {
            drawRowCentered(menuFont, graphics, text, 104, cx, 3);
        } else {
            drawRow(menuFont, graphics, text, 104, cx, 3);
        }

        // blinking marker next to entry 39
        if (currentMenu == mainMenu && !flagSet && IntegrityCheck.valid && animTick % 8 < 4 && caretX != -1) {
            measureText(menuFont, getStringBytes(39));
            drawFrameAt(spriteSheets[56], graphics, 0, 104 + measuredWidth / 2, caretX, 0);
        }
    }

    private static byte[] getMenuLabel(int index) {
        // String 6 labels the toggle while soundEnabled is on, and string 7 while it is off.
        if (index == 6) {
            return getStringBytes(soundEnabled ? index : index + 1);
        }
        return getStringBytes(index);
    }

    private static void paintMenuSoftKeys(Graphics graphics) {
        rightSoftKey = currentMenu[currentMenu.length - 2];
        leftSoftKey = currentMenu[currentMenu.length - 1];
        // A disabled entry under the cursor turns soft key 35 into 38. This hides its label and
        // stops updateListMenu from firing it.
        if ((currentMenu[selectedRow] & 0x10000) != 0) {
            if (rightSoftKey == 35) {
                rightSoftKey = 38;
            }
            if (leftSoftKey == 35) {
                leftSoftKey = 38;
            }
        }
        paintStatusBar(graphics);
        paintButtons(graphics, rightSoftKey, leftSoftKey);
    }

    private static void computeScrollOffset() {
        // With maxVisibleRows 9, half is 4. Up to 4 visible entries are kept above the cursor and
        // the odd row goes below. If fewer than 4 follow, the start moves back by the shortfall so
        // the last page stays full. Only a change of menuScroll sets redrawFlag.
        int half = maxVisibleRows / 2; // how many menu items should be visible on/under selected item
        {
            if (visibleEntryCount > maxVisibleRows) {
                int i;
                int countA = 0;
                for (i = selectedRow - 1; i > 0; i--) {
                    if (countA >= half) {
                        break;
                    }
                    if ((currentMenu[i] & 0x20000) != 0) {
                        continue;
                    }
                    countA++;
                }
                int startIdx = i + 1;
                int countB = 0;
                for (i = selectedRow + maxVisibleRows % 2; i <= currentMenu.length - 3; i++) {
                    if (countB >= half) {
                        break;
                    }
                    if ((currentMenu[i] & 0x20000) != 0) {
                        continue;
                    }
                    countB++;
                }
                if ((i = startIdx - (half - countB)) != menuScroll) {
                    menuScroll = i;
                    redrawFlag = 1;
                }
            } else {
                menuScroll = 1;
            }
        }
    }

    private static void updateListMenu() {
        // entering the full key sequence from keyMasks sets bestProgress to 10
        if ((pressedKeys & keyMasks[holdIndex]) != 0) {
            holdIndex++;
            if (holdIndex == keyMasks.length) {
                holdCounter = 10;
                holdIndex = 0;
                bestProgress = 10;
                layoutMenu(currentMenu, selectedRow);
                dirtyFlags = -1;
                redrawFlag = -1;
            }
            holdCounter = 10;
            return;
        }
        holdCounter--;
        if (holdCounter <= 0) {
            holdCounter = 10;
            holdIndex = 0;
        }
        // pick item
        if (pickDelay > 0) {
            pickDelay--;
            if (pickDelay == 0) {
                handleKey(currentMenu[selectedRow]);
            }
            return;
        }

        if (selectableRowCount > 0) {
            // Moves to the previous selectable entry, wrapping from 1 to the last slot.
            if ((pressedKeys & 0x404) != 0) {
                do {
                    selectedRow--;
                    if (selectedRow <= 0) {
                        selectedRow = currentMenu.length - 3;
                    }
                } while ((currentMenu[selectedRow] & 0xA0000) != 0);
                computeScrollOffset();
            } else if ((pressedKeys & 0x900) != 0) {
                do {
                    selectedRow++;
                    if (selectedRow > currentMenu.length - 3) {
                        selectedRow = 1;
                    }
                } while ((currentMenu[selectedRow] & 0xA0000) != 0);
                computeScrollOffset();
            }
        }
        // Soft-key id 38 is inert. Bit 0x4020 instead starts the 3-tick pick on an enabled entry.
        if ((pressedKeys & 0x408000) != 0) {
            if (rightSoftKey != 38) {
                handleKey(rightSoftKey);
                return;
            }
        } else if ((pressedKeys & 0x810000) != 0) {
            if (leftSoftKey != 38) {
                handleKey(leftSoftKey);
                return;
            }
        } else if ((pressedKeys & 0x4020) != 0 && (currentMenu[selectedRow] & 0x10000) == 0 && selectableRowCount > 0) {
            pickDelay = 3;
        }
    }

    private static void handleKey(int key) {
        if ((key & 0x10000) != 0) {
            return;
        }
        int code;
        // Ids 70..78 map to selectableLevels[0..8]. The chosen code is kept in chosenLevel so that
        // action 18 can start it after confirmation.
        if ((code = key & 0xFFFF) >= 70 && code <= 78) { // level buttons
            chosenLevel = selectableLevels[code - 70];
            if (checkpointLevel == -1) {
                startLevel(selectableLevels[code - 70]);
                return;
            }
            // openConfirmDialog takes the message id, then the right and the left soft-key ids.
            // Here, 18 on the left starts the level and 19 on the right pops back.
            openConfirmDialog(17, 19, 18);
            return;
        }
        boolean layout;
        switch (code) {
            case 0:
            case 36:
                openConfirmDialog(24, 26, 25);
                return;
            case 1:
                if (checkpointLevel == -1) {
                    pushState();
                    resetGame();
                    return;
                }
                openConfirmDialog(14, 16, 15);
                return;
            case 2:
                pushState();
                levelIndex = checkpointLevel;
                restoreCheckpoint = true;
                takeCheckpoint = false;
                loadDialogLinks();
                pickLoadingTexts();
                unlockedLevelIndex = -1;
                setMode(10);
                dirtyFlags = -1;
                redrawFlag = -1;
                return;
            case 3:
                openMenu(settingsMenu);
                return;
            case 4:
                openInfoPages(1, 0, 4);
                return;
            case 5:
                stopSound();
                openConfirmDialog(21, 23, 22);
                return;
            case 6:
                // Setting modeFrames to 0 makes paintMenuScreen rebuild the back buffer so the
                // toggle label flips.
                soundEnabled = !soundEnabled;
                if (soundEnabled) {
                    if (currentMenu == settingsMenu) {
                        playSound(6);
                    } else {
                        playSound(12);
                    }
                } else {
                    stopSound();
                }
                modeFrames = 0;
                return;
            case 8:
                stopSound();
                openConfirmDialog(10, 12, 11);
                return;
            case 9:
                openInfoPages(0, pageTitleIds.length, 9);
                return;
            case 11:
                bestProgress = 1;
                checkpointLevel = -1;
                for (int i = 0; i < visitedPageKeys.length; i++) {
                    visitedPageKeys[i] = 0;
                }
                resetInput(10);
                popState();
                showMessageScreen(13, true);
                return;
            case 12:
            case 23:
            case 34:
                if (currentMenu == settingsMenu) {
                    syncRecordStore(true);
                }
                resetInput(2);
                popState();
                dirtyFlags = -1;
                redrawFlag = -1;
                return;
            case 15:
                resetGame();
                return;
            case 16:
            case 19:
            case 26:
            case 33:
                popState();
                dirtyFlags = -1;
                redrawFlag = -1;
                resetInput(0);
                return;
            case 18:
                startLevel(chosenLevel);
                return;
            case 20:
                resetInput(0);
                popState();
                dirtyFlags = -1;
                redrawFlag = -1;
                return;
            case 22:
                exitRequested = true;
                return;
            case 25:
                clearEntities();
                // Unwinds every stacked menu, leaving menuStackTop at -1.
                while (menuStackTop >= 0) {
                    popState();
                }
                return;
            case 28:
                layout = true;
                break;
            case 29:
                layout = false;
                break;
            case 30:
                openConfirmDialog(31, 33, 32);
                return;
            case 32:
                // Two pops: one for the confirm screen and one for the menu it was opened from.
                popState();
                popState();
                restoreCheckpoint = true;
                takeCheckpoint = false;
                loadDialogLinks();
                pickLoadingTexts();
                unlockedLevelIndex = -1;
                setMode(10);
                dirtyFlags = -1;
                redrawFlag = -1;
                return;
            case 35:
                if (selectableRowCount > 0) {
                    pickDelay = 3;
                    return;
                }
                return;
            case 39: {
                stopSound();
                pushState();
                setMode(21);
                dirtyFlags = -1;
                redrawFlag = -1;
                flagSet = true;
                syncRecordStore(true);
                byte[] text;
                IntegrityCheck.verify(bytesToString(text = getStringBytes(42), 0, text.length));
                return;
            }
            case 69:
                for (int i = 1; i < levelSelectMenu.length - 2; i++) {
                    // Shows entries 1..bestProgress and hides the rest; with bestProgress 2, only
                    // slots 1 and 2 remain.
                    levelSelectMenu[i] = i < bestProgress + 1 ? (levelSelectMenu[i] & ~0x20000) : (levelSelectMenu[i] | 0x20000);
                }
                openMenu(levelSelectMenu);
                return;
            default:
                return;
        }
        // Cases 28 and 29 fall out of the switch to here, where the choice is stored, the stack
        // cleared and the mode switched.
        soundEnabled = layout;
        syncRecordStore(true);
        resetStack();
        setMode(1);
    }

    private static void renderBoard(boolean on) {
        backGraphics.setClip(0, 0, 208, 208);
        drawTitleBackground(backGraphics, 4, on);
    }

    private static void updateMenuScreen() {
        // On the first frame of mainMenu, sound 6 starts unless gameReady suppresses it once.
        if (modeFrames == 1 && currentMenu == mainMenu) {
            if (!gameReady && getCurrentSound() != 6) {
                playSound(6);
            }
            gameReady = false;
        }
        updateListMenu();
    }

    private static void updatePauseMenu() {
        updateListMenu();
    }

    private static void paintMenuScreen(Graphics graphics) {
        if (modeFrames == -1) {
            modeFrames = 0;
        }

        if (menuOverGame) {
            graphics.setClip(0, 0, 208, 208);

            // The scene underneath is repainted only while bit 0x40 is set, and the bit is cleared
            // afterwards.
            if ((dirtyFlags & 0x40) != 0) {
                drawMap(graphics);
                paintScene(graphics);
                paintSprites(graphics);
                drawPanels(graphics);
                paintEffects(graphics);
                dirtyFlags &= ~0x40;

                if (activeScreen == 2) {
                    setGraphics(graphics);
                }
            }
            graphics.setClip(0, 0, 208, 208);
            graphics.setColor(backgroundColor);
            if (activeScreen == 2) {
                graphics.fillRect(0, 0, 208, 40);
            } else {
                graphics.fillRect(0, 0, 208, 12);
            }
            graphics.fillRect(0, 176, 208, 32);

            // The 120x110 box spans x 44..163, centred on x 104, and is centred vertically in the
            // view.
            int boxY = viewOriginY + (viewHeight - 110) / 2;
            graphics.setColor(2117792);
            graphics.fillRect(44, boxY, 120, 110);

            graphics.setColor(16777215);
            graphics.drawRect(42, boxY - 1, 123, 111);
            graphics.drawRect(43, boxY - 2, 121, 113);

            paintItems(graphics);
            paintMenuSoftKeys(graphics);
        } else {
            // The menu is cached in backBuffer and rebuilt only after redrawFlag is set or while
            // modeFrames is 0. The cursor is drawn over it every frame.
            if (redrawFlag != 0 || modeFrames == 0) {
                renderBoard(true);

                paintItems(backGraphics);
                paintMenuSoftKeys(backGraphics);

                redrawFlag = 0;
            }

            // 20 is TOP|LEFT.
            graphics.drawImage(backBuffer, 0, 0, 20);
        }
        graphics.setClip(0, 0, 208, 208);
        paintCursor(graphics);
    }

    private static void openConfirmDialog(int one, int two, int three) {
        confirmLeftKey = three;
        confirmRightKey = two;
        confirmTextId = one;
        pushState();
        setMode(5);
        dirtyFlags = -1;
        redrawFlag = -1;
    }

    private static void paintConfirmDialog(Graphics graphics) {
        if (dirtyFlags != 0) {
            setGraphics(graphics);

            graphics.setClip(0, 0, 208, 208);

            int innerHeight = getGlyphHeight(menuFont);

            graphics.setColor(0);
            graphics.fillRect(0, 0, 208, 208);

            byte[] text = getStringBytes(confirmTextId);

            setPalette(menuFont, 0);
            setLineSpacing(menuFont, 1);

            short[] lines;
            // The box is (lines[0] + 3) steps tall and centred on y 104. For example, lines[0] = 2
            // with a 14-pixel step gives 70, spanning y 69..139.
            int boxH = ((lines = wrapTextLines(menuFont, text, 208))[0] + 3) * (getLineSpacing(menuFont) + innerHeight);
            graphics.setColor(-11887170);
            graphics.fillRect(0, (208 - boxH) / 2, 208, boxH);
            graphics.setColor(-1);
            graphics.drawLine(0, (208 - boxH) / 2, 208, (208 - boxH) / 2);
            graphics.drawLine(0, (208 + boxH) / 2, 208, (208 + boxH) / 2);
            drawLines(menuFont, text, lines, 104, 104, 0, -1, 3);

            drawText(textFont, getStringBytes(confirmLeftKey), 1, 207, 36);
            drawText(textFont, getStringBytes(confirmRightKey), 207, 207, 40);

            dirtyFlags = 0;
        }
    }

    private static void handleSoftKeys() {
        // Bit 0x10000 fires the left key and 0x8000 the right; at most one fires per tick.
        if ((pressedKeys & 0x10000) != 0) {
            handleKey(confirmLeftKey);
            return;
        }

        if ((pressedKeys & 0x8000) != 0) {
            handleKey(confirmRightKey);
            return;
        }
    }

	public static int nextPhase = -1;
	public static int tickCount = 0;
	public static final byte[] deltaTable = {-1, -4, 4, 3, -3, 7, -13, -10, -10, 13, 10, 10};
	public static int minValue = 32767;
	public static int limitX;
	public static int limitY;
	public static int stepCount;
	public static final int[] DIR_DELTA_X = {0, 0, -1, 1};
	public static final byte[] LEVEL_OFFSETS = {0, 5, 9, 13, 21, 25, 29, 37, 57};
	public static final byte[] BLOCKED_IDS = {50, 9, 17, 49, 48};
	public static String appVersion;
	public static String propertyKey;
	public static long baseTime;
	public static int extraB;
	public static final int[] gradientColors;
	public static final int[] tabIds;
	public static short[] entryParamA;
	public static byte[] entryParamC;
	public static short[] entryRanks;
	public static short[][][] dialogLinks;
	public static Object[] cameraTemplate;
	public static Object[] cameraObject;
	public static byte[] mapTiles;
	public static Object[][] loadedSprites;
	public static int loadedCount;
	public static short[][] animData;
	public static short[] sineTable;
	public static int resourceCount;

	private static void updateSplash() {

		long duration;
		switch (modeFrames) {
			case 5:
				{
					loadProgress++;
					loadResourceTable("/d12", false);
					for (int i = 0; i < 3; i++) {
						byte[] data;
						data = readResourceEntry(i * 2 + 1);
						// Odd entries hold the width and height bytes. The following even entry
						// holds that layer's cells. mapTileCount must be set before decodeLayer
						// reads mapTiles.
						mapWidth = data[0] & 0xff;
						mapHeight = data[1] & 0xff;
						mapTileCount = mapWidth * mapHeight;
						System.gc();
						mapTiles = readResourceEntry(i * 2);
						loadMapRows(i);
					}
					unloadResources();
					return;
				}
			case 6:
				{
					loadProgress++;
					loadResourceTable("/d1", true);
					spriteSheets[51] = createSprite();
					menuFont = spriteSheets[51];
					screenFont = menuFont;
					loadSprite(menuFont, readResourceEntry(0), 0);
					spriteSheets[52] = createSprite();
					textFont = spriteSheets[52];
					dialogFont = textFont;
					font = textFont;
					loadSprite(textFont, readResourceEntry(1), 0);
					menuFont[3] = readResourceEntry(2);
					// Both sheets share the same byte array from entry 2.
					textFont[3] = (byte[]) menuFont[3];
					return;
				}
			case 7:
				{
					loadProgress++;
					sineTable = new short[181];
					int index = 0;
					byte[] data;
					data = readResourceEntry(3);
					for (int i = 0; i < 181; i++) {
						// Each value is two bytes, low byte first, read as unsigned, so the entry
						// needs at least 362 bytes. Bytes 0x34, 0x12 give 0x1234. Sums above 32767
						// wrap negative when stored in a short.
						sineTable[i] = (short) ((data[index++] & 0xff) + ((data[index++] & 0xff) << 8));
					}
					unloadResources();
					loadResourceTable("/d2", true);
					return;
				}
			case 8:
				loadProgress++;
				spriteSheets[54] = createSprite();
				spriteSheets[55] = createSprite();
				loadSprite(spriteSheets[54], readResourceEntry(0), 0);
				loadSprite(spriteSheets[55], readResourceEntry(1), 0);
				if (isAllowed(54)) {
					buildPaletteImages(spriteSheets[54], 0, 0, -1, -1);
					buildPaletteImages(spriteSheets[55], 0, 0, -1, -1);
					releaseData(spriteSheets[54]);
					releaseData(spriteSheets[55]);
				}
				unloadResources();
				return;
			case 0:
				return;
			case 1:
				{
					try {
						splashImage = Image.createImage("/g");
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
					backGraphics.drawImage(splashImage, 104, 104, 3);
					splashImage = null;
					System.gc();
					splashStartTime = System.currentTimeMillis();
					return;
				}
			case 4:
				{
					spriteSheets = new Object[58][];
					// spriteFrames and spriteSheets name the same 58-slot array.
					spriteFrames = spriteSheets;
					spriteDefs = spriteSheets;
					spriteSets = spriteSheets;
					uiSprites = spriteSheets;
					animations = spriteSheets;
					animationSets = spriteSheets;
					sprites = spriteSheets;
					spriteSheets[53] = createSprite();
					loadResourceTable("/l", false);
					loadSprite(spriteSheets[53], readResourceEntry(0), 0);
					unloadResources();
					loadProgress = 0;
					syncRecordStore(false);
					return;
				}
			default:
				{
					// leave the splash after three seconds, or at once if the clock went back
					if (((duration = System.currentTimeMillis()) < splashStartTime) || (duration - splashStartTime > 3000)) {
						loadProgress = -1;
						loadResourceTable("/s", true);
						loadResource(0, readResourceEntry(0), readResourceEntry(1));
						unloadResources();
						setMode(101);
					}
				}
		}
	}

	private static void paintSplash(Graphics graphics) {

		if (modeFrames <= 2) {
			graphics.setColor(0);
			graphics.fillRect(0, 0, 208, 208);
			if (splashImage == null) {
				return;
			}
			graphics.drawImage(splashImage, 104, 104, 3);
		} else {
			drawProgressBar(backGraphics, 190, loadProgress, 4);
			graphics.drawImage(backBuffer, 0, 0, 20);
		}
	}

	private static void updateStartupScreen() {

		loadProgress++;
		switch (modeFrames) {
			case 0:
				backGraphics.setColor(0);
				backGraphics.fillRect(0, 0, 208, 208);
				break;
			case 1:
				appVersion = ((MIDlet) GameMidlet.getInstance()).getAppProperty(propertyKey);
				
				IntegrityCheck.check();
				if (!IntegrityCheck.valid) {
					for (int i = 0; i < mainMenu.length; i++) {
						if (mainMenu[i] == 39) {
							mainMenu[i] |= 0x20000;
						}
					}
				}
				
				loadSounds();
				break;
			case 2:
				initLineSpacing(textFont);
				buildPaletteImages(textFont, 0, 0, -1, -1);
				break;
			case 3:
				loadResourceTable("/a", true);
				spriteSheets[56] = createSprite();
				loadSprite(spriteSheets[56], readResourceEntry(0), 0);
				unloadResources();
				break;
			case 4:
				loadResourceTable("/d3", true);
				spriteSheets[0] = createSprite();
				loadSprite(spriteSheets[0], readResourceEntry(0), 0);
				break;
			case 5:
				{
					byte[][] resourceData = new byte[21][];
					// All 21 entries are read before any palette is set. Entry n becomes palette
					// n, for n from 1 to 21.
					for (int i = 0; i < 21; i++) {
						resourceData[i] = readResourceEntry(1 + i);
					}
					for (int i = 0; i < 21; i++) {
						setTileRemap(spriteSheets[0], i + 1, resourceData[i]);
					}
					if (isAllowed(0)) {
						buildPaletteImages(spriteSheets[0], 0, 0, -1, -1);
					}
					// Palette 0 is cleared only after the images are built from the loaded
					// palettes.
					setTileRemap(spriteSheets[0], 0, (byte[]) null);
					if (isAllowed(0)) {
						releaseData(spriteSheets[0]);
					}
				}
				return;
			case 6:
				{
					byte[][] resourceData2 = null;
					unloadResources();
					loadResourceTable("/d5", false);
					spriteSheets[15] = createSprite();
					loadSprite(spriteSheets[15], readResourceEntry(7), 0);
					resourceData2 = new byte[5][];
					for (int i = 0; i < 5; i++) {
						resourceData2[i] = readResourceEntry(8 + i);
					}
					// Here images are built before palettes 1 to 5 are added, unlike case 5.
					if (isAllowed(15)) {
						buildPaletteImages(spriteSheets[15], 0, 0, -1, -1);
					}
					setTileRemap(spriteSheets[15], 0, (byte[]) null);
					for (int i = 0; i < 5; i++) {
						setTileRemap(spriteSheets[15], i + 1, resourceData2[i]);
					}
					if (isAllowed(15)) {
						releaseData(spriteSheets[15]);
					}
					unloadResources();
					loadResourceTable("/d4", true);
					extraB = 1;
					return;
				}
			case 7:
				if (extraB < 7) {
					spriteSheets[extraB] = createSprite();
					loadSprite(spriteSheets[extraB], readResourceEntry(extraB - 1), 0);
					extraB++;
					// Undoes one step of modeFrames so this case runs again. Sheets 1 to 6 load
					// from entries 0 to 5, one per call.
					modeFrames--;
					return;
				}
				unloadResources();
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
							cacheModulePixels(assets, 0, 0, -1, -1);
							cacheModulePixels(assets, 1, 1, 1, -1);
							cacheModulePixels(assets, 2, 0, 0, -1);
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
					modeFrames--;
					return;
				}
				break;
			case 9:
				loadDialogLinks();
				if (isAllowed(1)) {
					buildPaletteImages(spriteSheets[1], 0, 0, 0, -1);
				}
				cameraObject = createBlankObject();
				camera = cameraObject;
				cameraEntity = camera;
				cameraTemplate = createGameObject((byte) 3, new int[]{0}, 0, 0, 0, -1);
				playerActor = cameraTemplate;
				player = playerActor;
				playerEntity = playerActor;
				drawTitleBackground(backGraphics, 0, true);
				loadProgress = -3;
				return;
			case 10:
				loadProgress = -3;
				playSound(6);
				return;
			case 11:
				loadProgress = -2;
				// Stays on this step until pressedKeys is nonzero. loadProgress -2 makes paintStartupScreen
				// blink its prompt.
				if (pressedKeys == 0) {
					modeFrames--;
					return;
				}
				break;
			case 12:
			case 13:
			case 14:
				loadProgress = -3;
				drawTitleBackground(backGraphics, modeFrames - 10, true);
				return;
			case 15:
				loadProgress = -3;
				gameReady = true;
				layoutMenu(mainMenu, 1);
				setMode(2);
				spriteSheets[55] = null;
			default:
				break;
		}
	}

	private static void drawTitleBackground(Graphics gfx, int selectedIndex, boolean highlightCursor) {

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
		
		setPalette(textFont, 0);
		drawRow(textFont, gfx, getStringBytes(46), 104, 198, 17);
		
		if (!highlightCursor) {
			return;
		}
		
		// Sheet 55 is dropped when the menu finishes, so it may be null here.
		if (spriteSheets[55] != null) {
			drawFrameAt(spriteSheets[55], gfx, 0, 104, 44 - (selectedIndex * 24), 0);
		}
		drawFrameAt(spriteSheets[54], gfx, 0, 104, 90 - (selectedIndex * 20), 0);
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

	private static void paintStartupScreen(Graphics graphics2) {

		if (modeFrames < 0) {
			return;
		}
		graphics2.fillRect(0, 0, 208, 208);
		graphics2.drawImage(backBuffer, 0, 0, 20);
		drawProgressBar(graphics2, 190, loadProgress, 21);
		// Sprite 41 is shown for 5 of every 10 ticks while loadProgress is -2.
		if ((loadProgress == -2) && (((animTick % 10) < 5))) {
			setPalette(menuFont, 0);
			drawTableString(menuFont, graphics2, 41, 104, 180, 3);
		}
	}

	private static void paintImage(Graphics graphics) {

		graphics.drawImage(backBuffer, 0, 0, 20);
	}

	private static void updateScreen() {

		if (modeFrames == 0) {
			backGraphics.setColor(16777215);
			backGraphics.fillRect(0, 0, 208, 208);
			setGraphics(backGraphics);
			drawFrame(spriteSheets[53], 0, 104, 104, 0);
			spriteSheets[53] = null;
			System.gc();
		}
		// Steps 0, 40 and 100 each trigger a one-time event. Other steps do nothing.
		if (modeFrames == 40) {
			backGraphics.setColor(0);
			backGraphics.fillRect(0, 0, 208, 208);
			setPalette(textFont, 0);
			setLineSpacing(textFont, 4);
			byte[] data;
			short[] dataLines = wrapTextLines(textFont, (data = getStringBytes(45)), 206);
			drawLines(textFont, data, dataLines, 104, 104, 0, -1, 3);
		}
		if (modeFrames == 100) {
			openConfirmDialog(27, 29, 28);
			soundEnabled = false;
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
			queuePickup(tabIds[tab]);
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
					showDialog(message, 20, 12, true);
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
			entryStates[i] = 0;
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
		objectiveEntryCount = 0;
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
			objectiveStep = entryIds[index] + 1;
		}
		dirtyFlags |= 2;
		// 2 marks a finished entry. addEntry stores 1 for an open one.
		entryStates[index] = 2;
	}

	private static void addEntry(byte id, byte type, short coordIndex, byte entityGroup, short entityId, byte rank, short forLevel) {

		if (objectiveEntryCount >= 50) {
			return;
		}
		if (id < 100) {
			objectiveStep = id;
		}
		// A duplicate id is ignored, but objectiveStep has already been updated above.
		for (int i = 0; i < objectiveEntryCount; i++) {
			if (entryIds[i] == id) {
				return;
			}
		}
		entryIds[objectiveEntryCount] = id;
		entryStates[objectiveEntryCount] = 1;
		entityType[objectiveEntryCount] = type;
		entryParamA[objectiveEntryCount] = coordIndex;
		entityGroups[objectiveEntryCount] = entityGroup;
		entityIds[objectiveEntryCount] = entityId;
		entryParamC[objectiveEntryCount] = rank;
		entryRanks[objectiveEntryCount] = forLevel;
		// The newest entry becomes the boss entry and the cursor target. This happens before
		// objectiveEntryCount grows, so bossIndex is its own slot.
		bossIndex = objectiveEntryCount;
		setCursorTarget(findEntryMatch(bossIndex), 0, 0);
		objectiveEntryCount++;
		dirtyFlags |= 2;
	}

	private static Object[] findEntryMatch(int index) {

		if (index == -1) {
			return null;
		}
		switch (entityType[index]) {
			case 4:
				// Only entries in the current levelIndex group resolve. An overlapping entity with
				// type byte 50 that is not in state 5 or 6 is preferred over the matched one.
				if (entityGroups[index] == levelIndex) {
					for (int i = 0; i < entityCount; i++) {
						if (((short[]) (entities[i][3]))[3] == entityIds[index]) {
							for (int j = 0; j < entityCount; j++) {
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
				if (entityGroups[index] == levelIndex) {
					for (int i = 0; i < entityCount; i++) {
						if (((short[]) (entities[i][3]))[3] == entityIds[index]) {
							return entities[i];
						}
					}
					for (int i = 0; i < staticObjectCount; i++) {
						if (((short[]) (itemSprites[i][3]))[3] == entityIds[index]) {
							return itemSprites[i];
						}
					}
				}
				break;
		}
		return null;
	}

	private static void loadDialogLinks() {

		loadResourceTable("/d11", true);
		short[] data = new short[1024];
		// Entries 0 to resourceCount-2 are read. Each record is one skipped byte followed by a 16-bit
		// type.
		for (int i = 0; i < resourceCount - 1; i++) {
			byte[] mapData;
			mapData = readResourceEntry(i);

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
			dialogLinks[time] = new short[25][];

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
						dialogLinks[time][layer] = new short[layerTile];
						System.arraycopy(data, 0, dialogLinks[time][layer], 0, layerTile);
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
				dialogLinks[time][layer] = new short[layerTile];
				System.arraycopy(data, 0, dialogLinks[time][layer], 0, layerTile);
			}
		}

	}

	private static boolean hasDialogLinks(Object[] entity) {

		if (((int[]) entity[0])[0] < 0) {
			return false;
		}
		// The x value must lie between 0 and mapWidth * 4096.
		if (((int[]) entity[0])[0] > (mapWidth * 4096)) {
			return false;
		}
		if (dialogLinks[objectiveStep] == null) {
			return false;
		}
		int i;
		if ((i = ((int[]) entity[5])[2]) < 0) {
			return false;
		}
		if (dialogLinks[objectiveStep][i] == null) {
			return false;
		}
		// True when the entity's layer has any tile other than -1.
		for (int j = 0; j < dialogLinks[objectiveStep][i].length; j++) {
			if (dialogLinks[objectiveStep][i][j] != -1) {
				return true;
			}
		}
		return false;
	}


   public static int gameStep;
   public static short[] eventQueue = new short[100];
   public static int queueHead = -1;
   public static int queueTail = -1;
   public static short[] mapCells = new short[16384];
   public static int mapCellCount = 0;
   public static int viewY;
   public static int frameTime;
   public static int pressTimer;
   public static final int TILE_SIZE;

   public static int currentAction;
   public static int actionStep;
   public static int actionTime;
   public static int actionId;
   public static int lineCharIndex;
   public static int currentLine;
   public static int firstLine;
   public static int linesOnScreen;
   public static int lineHeight;
   public static int nextDelay;

   public static int pendingLink;

   public static int itemTotal;
   public static short[] itemIds;
   public static byte[] itemSizes;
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
   public static Object[][] animFrames;

   public static int activeSlotCount;
   public static int activeSlotBase;

   public static boolean pageAlreadyLoaded;
   public static Object[] savedFollowTarget;

   public static int letterboxHeight;
   public static int linkIndex;
   public static short[] linkStack;
   public static short[] linkTargets;

   public static short currentTarget;
   public static Object[] cameraFollowTarget;
   public static int screenTimer;
    public static int currentStage;
   public static int hudOffset;
    public static byte[] hintText;
    public static int hintId;
   public static int extraCount;
   public static Object[][] extraObjects;

   private static void advanceText() {
      ++screenTimer;
      if (currentLine < pageLines.length) {
         // A confirm key shows the rest of the page at once
         if ((pressedKeys & 0xc020) != 0) {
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
      } else if ((pressedKeys & 0xc020) != 0) {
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
      if ((pressedKeys & 1028) != 0 && firstLine > 0) {
         --firstLine;
         dirtyFlags = 24;
      }

      if ((pressedKeys & 2304) != 0 && firstLine + linesOnScreen < pageLines.length) {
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
      setLineSpacing(textFont, 3);
      lineHeight = getLineSpacing(textFont) + getGlyphHeight(textFont);
      // For example, a lineHeight of 10 gives 3 visible lines.
      linesOnScreen = 32 / lineHeight;
      // breaks[0] is the line count and breaks[2k + 1] is where line k ends.
      short[] breaks = wrapTextLines(textFont, text, 158);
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
            drawMap(graphics);
            paintScene(graphics);
            paintSprites(graphics);
            drawPanels(graphics);
         }

         if ((dirtyFlags & 8) != 0) {
            dirtyFlags &= -9;
            graphics.setColor(backgroundColor);
            graphics.setClip(0, 0, 208, 208);
            // The strip below the view is at least 48 px tall. With viewOriginY 12 and viewHeight
            // 164 only 32 px remain, so y 160 to 208 is filled instead.
            if (48 > 208 - viewOriginY - viewHeight) {
               graphics.fillRect(0, 160, 208, 48);
            } else {
               graphics.fillRect(0, viewOriginY + viewHeight, 208, 208 - viewOriginY - viewHeight);
            }

            if (currentLine >= pageLines.length) {
               paintButtons(graphics, 37, 38);
            }

            if (linesOnScreen < pageLines.length) {
               if (firstLine > 0) {
                  drawFrameAt(spriteSheets[6], graphics, 60, nextDelay + 79, textY + 1, 0);
               }

               if (firstLine + linesOnScreen < pageLines.length) {
                  drawFrameAt(spriteSheets[6], graphics, 61, nextDelay + 79, textY + 48 - 2, 0);
               }
            }

            if (actionId >= 0) {
               drawFrameAt(spriteSheets[3], graphics, actionId, 0, 208, 0);
            } else if (actionId == -2) {
               setPalette(spriteSheets[4], 1);
               drawFrameAt(spriteSheets[4], graphics, 0, 0, 208, 0);
            } else if (actionId == -1) {
               if (levelIndex == 17) {
                  drawFrameAt(spriteSheets[3], graphics, 1, 0, 208, 0);
               } else {
                  setPalette(spriteSheets[4], 0);
                  drawFrameAt(spriteSheets[4], graphics, 0, 0, 208, 0);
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
                  setPalette(textFont, 0);
               } else {
                  setPalette(textFont, 1);
               }

               drawRow(textFont, graphics, lineText, nextDelay, lineY, 20);
               lineY += lineHeight;
            }
         }

         if ((dirtyFlags & 16) != 0) {
            dirtyFlags &= -17;
            // Only the line being typed is redrawn, up to the character before lineCharIndex.
            if (currentLine >= firstLine && currentLine < firstLine + linesOnScreen) {
               int lineY = textY + 8 + (currentLine - firstLine) * lineHeight;
               setPalette(textFont, 0);
               drawRow(textFont, graphics, copyRange(pageLines[currentLine], 0, lineCharIndex - 1), nextDelay, lineY, 20);
            }
         }

      }
   }

   private static void processLinks(Object[] obj) {
      linkCount = 0;
      linkIndex = 0;
      pendingLink = -1;
      int layer = (((int[])obj[5])[2]);

      for(int i = 0; i < dialogLinks[objectiveStep][layer].length; ++i) {
         if (dialogLinks[objectiveStep][layer][i] != -1) {
            short link;
            // Link entry bits: the low 12 bits are the target id. 4096 makes the entry one-shot,
            // 8192 takes the speaker from cameraTemplate instead of obj, and 16384 marks a link to
            // activate after all dialogs.
            if (((link = dialogLinks[objectiveStep][layer][i]) & 4096) != 0) {
               dialogLinks[objectiveStep][layer][i] = -1;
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

      for(int i = 0; i < objectiveEntryCount; ++i) {
         if (entryStates[i] == 1 && entityType[i] == 5 && entityGroups[i] == levelIndex && entityIds[i] == ((short[])obj[3])[3]) {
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
         queueScreen(112);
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
         if (activeScreen != 112) {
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
         drawMap(graphics);
         paintScene(graphics);

         for(int i = 0; i < entityCount; ++i) {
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
         for(i = 0; i < entityCount; ++i) {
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
         animFrames[objectIndex] = createGameObject((byte)1, new int[]{0}, (byte)commandId, 0, 0, -1);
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
               setBlockState(obj, 9);
            } else if (((short[])obj[3])[0] == 2) {
               setBlockState(obj, 3);
            } else {
               setBlockState(obj, 0);
            }

            applyObjectState(obj);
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
      if (activeScreen == 110) {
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
      queueScreen(-1);

      for(int i = 0; i < entityCount; ++i) {
         Object[] entity;
         if ((entity = entities[i]) != null && ((byte[])entity[2])[3] == 4) {
            ((int[])entity[5])[7] = 0;
         }
      }

      selectedIndex = -1;
      pageAlreadyLoaded = false;
      // The +1 keeps the key nonzero, since 0 marks a free slot in visitedPageKeys. For example,
      // levelIndex 2 and page 0 give 513.
      int pageKey = (levelIndex << 8) + pageIndex + 1;

      int slot;
      // visitedPageKeys is a list of at most 128 keys ended by the first 0. When it is full, the
      // page is not recorded.
      for(slot = 0; slot < 128 && visitedPageKeys[slot] != 0 && !pageAlreadyLoaded; ++slot) {
         if (pageKey == visitedPageKeys[slot]) {
            pageAlreadyLoaded = true;
         }
      }

      if (!pageAlreadyLoaded) {
         for(slot = 0; slot < 128 && visitedPageKeys[slot] != 0; ++slot) {
         }

         if (slot < 128) {
            visitedPageKeys[slot] = (short)pageKey;
         }
      }

      hudOffset = 0;
      letterboxHeight = 0;
      viewOriginY = 12;
      viewHeight = 164;
      currentTarget = -1;
      savedFollowTarget = cameraFollowTarget;
      cameraFollowTarget = null;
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

    public static int mapX;
    public static int mapY;
    public static Object[] menuObject;
    // Frame buffer for off-screen rendering
    public static Image backBuffer;

    // Scripted objects
    public static int objectCount;

    // Actor records: [0] int[] (x, y in 8.8 fixed point, flags at [6]), [1] boolean[],
    // [2] byte[] (kind at [0], layer at [2], type at [3]), [3] short[] (id at [3])
    public static Object[][] itemTable;

    // Camera
    public static Object[] cameraTarget;
    public static int cameraOffsetX;
    public static int cameraOffsetY;
    public static boolean inTransition;

    // Links
    public static int linkCount;
    public static int linkTimer;

    /**
     * Loads the link step at linkIndex. It resolves actionId from the camera template or the
     * matching entity, resets step timing and sets a 49 delay. It does nothing once all links are
     * used.
     */
    private static void loadNextStep() {
        // Load next state if available
        if (linkIndex >= linkCount) return;
        currentTarget = linkStack[linkIndex];
        actionId = -1;
        if (currentTarget == ((short[])cameraTemplate[3])[3]) {
            actionId = 0;
        } else {
            for (int _i = 0; _i < entityCount; _i++) {
                if (entities[_i] == null) continue;
                if (((byte[])entities[_i][2])[3] == 4 && ((short[])entities[_i][3])[3] == currentTarget) {
                    // Later matches overwrite earlier ones, so the last matching entity decides
                    // the id. Type-5 entities give -2.
                    actionId = ((int[])entities[_i][5])[2];
                } else if (((byte[])entities[_i][2])[3] == 5 && ((short[])entities[_i][3])[3] == currentTarget) {
                    actionId = -2;
                }
            }
        }
        // Ids above 6 are treated as no action.
        if (actionId > 6) actionId = -1;
        currentAction = linkTargets[linkIndex];
        actionStep = 1;
        actionTime = 0;
        loadPage();
        nextDelay = 49;
    }
    /**
     * Advances slot i by one frame: steps its item and animation records, then runs its script.
     * Returns true only when the script had already ended.
     */
    private static boolean updateSprite(int i) {
        if (itemTable[i] != null) {
            nextFrame(itemTable[i]);
            invalidateBounds(itemTable[i]);
        }
        if (animFrames[i] != null) {
            nextFrame(animFrames[i]);
            invalidateBounds(animFrames[i]);
        }
        // A script reports finished only on the call after the one that ran its last step, since
        // that call sets objectPc to -1 and returns false.
        if (objectPc[i] == -1) return true;
        objectFrame[i]++;
        short duration = readShort(scriptBytes, objectPc[i]);
        // Step times are absolute frame counts since the script began, because objectFrame is
        // never reset between steps. Each step's time must be greater than the previous one, or
        // this equality test never fires again.
        if (objectFrame[i] == duration) {
            int pc = objectPc[i] + 2;
            int cmdCount = scriptBytes[pc++] & 255;
            for (int c = 0; c < cmdCount; c++) {
                int cmd = scriptBytes[pc++] & 255;
                // Each case must advance pc by exactly its argument bytes, since the next opcode
                // is read right after. An opcode with no case consumes no arguments.
                switch (cmd) {
                case 11: { // move camera to (x, y)
                    short sVarX = readShort(scriptBytes, pc); pc += 2;
                    short sVarY = readShort(scriptBytes, pc); pc += 2;
                    // The camera stores its position negated in 8.8 fixed point. Setting it
                    // explicitly drops any follow target, so the next update does not override it.
                    // This only applies while activeScreen is 110.
                    if (activeScreen == 110) { ((int[])cameraObject[0])[0] = -(sVarX<<8); ((int[])cameraObject[0])[1] = -(sVarY<<8); cameraTarget = null; }
                    break;
                }
                case 12: { // center camera on (x, y)
                    short sVarX = readShort(scriptBytes, pc); pc += 2;
                    short sVarY = readShort(scriptBytes, pc); pc += 2;
                    // Centering subtracts half the view. For example, x 300 with a 208-wide view
                    // gives 196, which is stored as -50176.
                    if (activeScreen == 110) { int sWX = sVarX-viewWidth/2; int sWY = sVarY-viewHeight/2; ((int[])cameraObject[0])[0] = -(sWX<<8); ((int[])cameraObject[0])[1] = -(sWY<<8); cameraTarget = null; }
                    break;
                }
                case 13: { // camera offset from its target
                    // The byte before the two offsets is skipped.
                    pc++;
                    cameraOffsetX = readShort(scriptBytes, pc); pc += 2;
                    cameraOffsetY = readShort(scriptBytes, pc); pc += 2;
                    if (activeScreen == 110) { }
                    break;
                }
                case 41: { // place animation at (x, y)
                    short sPosX = readShort(scriptBytes, pc); pc += 2;
                    short sPosY = readShort(scriptBytes, pc); pc += 2;
                    ((int[])animFrames[i][0])[0] = sPosX<<8; ((int[])animFrames[i][0])[1] = sPosY<<8;
                    break;
                }
                case 42: { // set animation
                    int animId = scriptBytes[pc++] & 255;
                    setAnimation(animFrames[i], animId);
                    break;
                }
                case 43: { // set animation flags; bit 23 stands for the 0x40000 flag
                    int flag = readInt(scriptBytes, pc); pc += 4;
                    // The marker bit itself is never stored in the flags word; only the 0x40000
                    // bit is changed.
                    if((flag & 8388608)!=0){ ((int[])animFrames[i][0])[6] &= -262145; ((int[])animFrames[i][0])[6] |= 262144; }
                    else ((int[])animFrames[i][0])[6] |= flag;
                    break;
                }
                case 44: { // clear animation flags; bit 23 stands for the 0x40000 flag
                    int flag = readInt(scriptBytes, pc); pc += 4;
                    if((flag & 8388608)!=0){ ((int[])animFrames[i][0])[6] &= -262145; }
                    else ((int[])animFrames[i][0])[6] &= ~flag;
                    break;
                }
                case 104: {
                    short sLink = readShort(scriptBytes, pc); pc += 2;
                    short sTDir = readShort(scriptBytes, pc); pc += 2;
                    runScriptCommand(0xa0, sLink, sTDir);
                    break;
                }
                case 100: {
                    short sTime = readShort(scriptBytes, pc); pc += 2;
                    runScriptCommand(2, sTime, -1);
                    break;
                }
                case 101: {
                    short sAmount = readShort(scriptBytes, pc); pc += 2;
                    runScriptCommand(0, sAmount, -1);
                    break;
                }
                case 21: { // place item at (x, y)
                    // Placing an item also clears the first boolean of its record.
                    short sPosX = readShort(scriptBytes, pc); pc += 2;
                    short sPosY = readShort(scriptBytes, pc); pc += 2;
                    ((int[])itemTable[i][0])[0] = sPosX<<8; ((int[])itemTable[i][0])[1] = sPosY<<8; ((boolean[])itemTable[i][1])[0] = false;
                    break;
                }
                case 22: { // set item animation
                    int animId = scriptBytes[pc++] & 255;
                    setAnimation(itemTable[i], animId);
                    break;
                }
                case 23: { // set item flags; bit 23 stands for the 0x40000 flag
                    int mask = readInt(scriptBytes, pc); pc += 4;
                    // Type-89 items need refreshSpriteFlags after their 0x40000 bit changes.
                    if((mask & 8388608)!=0){ ((int[])itemTable[i][0])[6] |= 262144; if (((byte[])itemTable[i][2])[3] == 89) applyObjectState(itemTable[i]); }
                    else ((int[])itemTable[i][0])[6] |= mask;
                    break;
                }
                case 24: { // clear item flags; bit 23 stands for the 0x40000 flag
                    int mask = readInt(scriptBytes, pc); pc += 4;
                    if((mask & 8388608)!=0){ ((int[])itemTable[i][0])[6] &= -262145; if (((byte[])itemTable[i][2])[3] == 89) applyObjectState(itemTable[i]); }
                    else ((int[])itemTable[i][0])[6] &= ~mask;
                    break;
                }
                case 31: { // two ignored arguments
                    pc += 2; pc += 2;
                    break;
                }
                case 32: { // one ignored argument
                    pc += 2;
                    break;
                }
                case 103: {
                    short sHp = readShort(scriptBytes, pc); pc += 2;
                    short sShine = readShort(scriptBytes, pc); pc += 2;
                    short sDamage = readShort(scriptBytes, pc); pc += 2;
                    sendObjectEvent(sHp, 40, sShine, sDamage);
                    break;
                }
                case 34: {
                    short sX = readShort(scriptBytes, pc); pc += 2;
                    short sY = readShort(scriptBytes, pc); pc += 2;
                    sendObjectEvent(sX, sY, -1, -1);
                    break;
                }
                case 35: {
                    short sX = readShort(scriptBytes, pc); pc += 2;
                    short sY = readShort(scriptBytes, pc); pc += 2;
                    short sTaka = readShort(scriptBytes, pc); pc += 2;
                    sendObjectEvent(sX, sY, sTaka, -1);
                    break;
                }
                case 36: {
                    short sX = readShort(scriptBytes, pc); pc += 2;
                    short sY = readShort(scriptBytes, pc); pc += 2;
                    short sTaka = readShort(scriptBytes, pc); pc += 2;
                    short sHp = readShort(scriptBytes, pc); pc += 2;
                    sendObjectEvent(sX, sY, sTaka, sHp);
                    break;
                }
                case 37: {
                    short sEffect = readShort(scriptBytes, pc); pc += 2;
                    runScriptCommand(sEffect, -1, -1);
                    break;
                }
                case 38: {
                    short sEffect = readShort(scriptBytes, pc); pc += 2;
                    short sX = readShort(scriptBytes, pc); pc += 2;
                    runScriptCommand(sEffect, sX, -1);
                    break;
                }
                case 39: {
                    short sEffect = readShort(scriptBytes, pc); pc += 2;
                    short sX = readShort(scriptBytes, pc); pc += 2;
                    short sY = readShort(scriptBytes, pc); pc += 2;
                    runScriptCommand(sEffect, sX, sY);
                    break;
                }
                case 102: {
                    short sItem = readShort(scriptBytes, pc); pc += 2;
                    short sType = (short)scriptBytes[pc++];
                    runScriptCommand(31, sItem, sType);
                    break;
                }
                }
            }
            // Deltas are cleared before planning, so if the next step's first command is not a
            // matching placement, the object stays still until that step fires.
            objectDx[i] = 0; objectDy[i] = 0;
            objectStartPc[i] = objectPc[i];
            if (pc < objectEndPc[i]) { objectPc[i] = pc; int elapsed = objectFrame[i];
                // The next step begins with a 2-byte time and a 1-byte command count, so its first
                // opcode sits at pc+3 and its first two shorts at pc+4 and pc+6. Only that first
                // command is inspected to plan the glide.
                short targetTime = readShort(scriptBytes, pc);
                // per-frame step towards the next step's target position
                switch (objectType[i]) {
                case 1: {
                    if (cameraTarget != null) return false;
                    // Camera coordinates are negated, so the target is -tx and the delta runs
                    // towards it. No glide is planned while the camera follows a target.
                    if (scriptBytes[pc+3] == 11) { int tx = readShort(scriptBytes, pc+4)<<8; int ty = readShort(scriptBytes, pc+6)<<8; objectDx[i] = (-tx-((int[])cameraObject[0])[0])/(targetTime-elapsed); objectDy[i] = (-ty-((int[])cameraObject[0])[1])/(targetTime-elapsed); }
                    else if (scriptBytes[pc+3] == 12) { int wx = readShort(scriptBytes, pc+4)-viewWidth/2; int wy = readShort(scriptBytes, pc+6)-viewHeight/2; int tx = wx<<8, ty = wy<<8; objectDx[i] = (-tx-((int[])cameraObject[0])[0])/(targetTime-elapsed); objectDy[i] = (-ty-((int[])cameraObject[0])[1])/(targetTime-elapsed); }
                    return false;
                }
                case 2: {
                    if (scriptBytes[pc+3] == 21) { int tx = readShort(scriptBytes, pc+4)<<8; int ty = readShort(scriptBytes, pc+6)<<8; objectDx[i] = (tx-((int[])itemTable[i][0])[0])/(targetTime-elapsed); objectDy[i] = (ty-((int[])itemTable[i][0])[1])/(targetTime-elapsed); }
                    else return false;
                    break;
                }
                case 3: {
                    if (scriptBytes[pc+3] == 41) { int tx = readShort(scriptBytes, pc+4)<<8; int ty = readShort(scriptBytes, pc+6)<<8; objectDx[i] = (tx-((int[])animFrames[i][0])[0])/(targetTime-elapsed); objectDy[i] = (ty-((int[])animFrames[i][0])[1])/(targetTime-elapsed); }
                    else return false;
                    break;
                }
                default: return false;
                }
            } else {
                objectPc[i] = -1;
            }
        } else if ((objectFlags[i] & 1) != 0) {
            // Between steps, the planned delta is applied every frame only when flag bit 1 is set;
            // otherwise the object jumps at the next step.
            switch(objectType[i]){
            case 1: ((int[])cameraObject[0])[0] += objectDx[i]; ((int[])cameraObject[0])[1] += objectDy[i]; break;
            case 2: ((int[])itemTable[i][0])[0] += objectDx[i]; ((int[])itemTable[i][0])[1] += objectDy[i]; ((boolean[])itemTable[i][1])[0]=false; break;
            case 3: ((int[])animFrames[i][0])[0] += objectDx[i]; ((int[])animFrames[i][0])[1] += objectDy[i]; break;
            }
        }
        return false;
    }
    private static boolean updateAllSprites() {
        updateObjects();
        // The loop uses &= rather than && so every slot is advanced even after one reports
        // unfinished.
        boolean allEnded = true;
        for (int i = 0; i < activeSlotCount; i++)
            allEnded &= updateSprite(activeSlotBase + i);
        // Following a target overrides any scripted camera position each frame: camera = -(target
        // + offset).
        if (cameraTarget != null) { ((int[])cameraObject[0])[0] = -((int[])cameraTarget[0])[0]-cameraOffsetX; ((int[])cameraObject[0])[1] = -((int[])cameraTarget[0])[1]-cameraOffsetY; }
        for (int i = 0; i < entityCount; i++) invalidateBounds(entities[i]);
        return allEnded;
    }
    private static void updateActiveSprites() {
        // Finished objects with flag bit 2 stay visible; the rest are reset.
        for (int i = 0; i < objectCount; i++) {
            if (objectActive[i]) {
                boolean finished = updateSprite(i);
                if (finished) {
                    if ((objectFlags[i] & 2) != 0) setItemVisible(i, true);
                    else resetItem(i);
                }
            }
        }
    }
    private static void paintSprites(Graphics g) {
        for (int i = 0; i < objectCount; i++) {
            Object[] rec = animFrames[i];
            if (rec == null) continue;
            // Kind-18 records are drawn only on level 1.
            if (((byte[])rec[2])[0] == 18 && levelIndex != 1) continue;
            paintObject(rec, g);
        }
    }
    private static void updateCutscene() {
        inTransition = false;
        if (pageAlreadyLoaded && (pressedKeys & 1) != 0) {
            inTransition = true;
            // Runs the scripts to their end within one tick, dropping pending links on every pass
            // so none are played.
            while (!updateAllSprites()) { linkCount = 0; }
            resetCamera();
            endCutscene();
            inTransition = false;
        } else {
            // The bars grow by 2 px per tick until letterboxHeight reaches 16, leaving a 28 px top
            // bar and a 132 px view. The camera y moves by 512 (2 px) each tick to match the top
            // bar's growth.
            if (letterboxHeight < 16) { letterboxHeight += 2; hudOffset += 6; viewOriginY = 12+letterboxHeight; if (viewOriginY<12) viewOriginY=12; viewHeight = 164-2*letterboxHeight; ((int[])cameraObject[0])[1] -= 1*512; }
            // An action does not wait for the bars: they snap to full and the camera absorbs the
            // remaining shift. For example, letterboxHeight 10 gives d 6 and a 1536 move. Dirty bit
            // 1 asks paintCutscene to redraw the scene once.
            if (currentAction != -1 && 16 != letterboxHeight) { int d = 16-letterboxHeight; letterboxHeight = 16; hudOffset = 48; viewOriginY = 12+letterboxHeight; viewHeight = 164-2*letterboxHeight; ((int[])cameraObject[0])[1] -= d<<8; dirtyFlags |= 1; }
            if (linkIndex < linkCount) {
                if (currentAction == -1) loadNextStep();
                advanceText();
                // The step ends when activeScreen leaves 110. The index then advances, 110 is
                // restored and the next step is loaded at once.
                if (activeScreen != 110) { currentAction = -1; linkIndex++; setScreen(110); loadNextStep(); }
            } else {
                linkCount = 0;
                if (updateAllSprites()) resetCamera();
            }
        }
    }
    private static void paintLayers(Graphics g, boolean render) {
        for (int i = 0; i < objectCount; i++) {
            Object[] rec = animFrames[i];
            if (rec == null) continue;
            if (((byte[])rec[2])[0] == 18 && levelIndex != 1) continue;
            // Layers below 6 are painted under the scene; the rest are painted over it in the
            // second loop.
            if (((byte[])rec[2])[2] < 6) paintObject(rec, g);
        }
        paintScene(g);
        if (render) {
            for (int i = 0; i < entityCount; i++) {
                if (currentTarget != -1 && ((short[])entities[i][3])[3] == currentTarget)
                    drawLabel(entities[i], g, 6);
            }
        }
        for (int j = 0; j < objectCount; j++) {
            Object[] rec = animFrames[j];
            if (rec == null) continue;
            if (((byte[])rec[2])[0] == 18 && levelIndex != 1) continue;
            if (((byte[])rec[2])[2] >= 6) paintObject(rec, g);
        }
        drawPanels(g);
    }
    private static void paintCutscene(Graphics g) {
        if (currentAction != -1) {
            // During an action the scene is redrawn only once after the bars snap. Later frames
            // repaint just the top bar and the page inside the view clip.
            if ((dirtyFlags & 1) != 0) { drawMap(g); paintLayers(g, true); }
            dirtyFlags &= ~1;
            g.setClip(0, 0, 208, 208);
            g.setColor(backgroundColor);
            g.fillRect(0, 0, 208, viewOriginY);
            g.setClip(0, viewOriginY, 208, viewHeight);
            paintPage(g);
        } else {
            drawMap(g);
            g.setClip(0, 0, 208, 208);
            g.setColor(backgroundColor);
            g.fillRect(0, 0, 208, viewOriginY);
            // The bottom bar fills what remains below the view; with full bars, 208-28-132 leaves
            // 48 px.
            g.fillRect(0, viewOriginY + viewHeight, 208, 208 - viewOriginY - viewHeight);
            g.setClip(0, viewOriginY, 208, viewHeight);
            paintLayers(g, false);
            g.setClip(0, 0, 208, 208);
        }
        if (pageAlreadyLoaded && lives <= 0) {
            g.setClip(0, 0, 208, 208);
            setPalette(textFont, 0);
            // x 104 is half of the 208-pixel screen; the banner sits 16 px above the view's top
            // edge.
            drawRow(textFont, g, getStringBytes(53), 104, viewOriginY - 16, 17);
        }
    }

    public static short[] shortBuffer = new short[100];
    public static int highlightItem = -1;
    public static int scrollOffset = 0;
    public static final byte[] offsetTable = {-1, -4, 4, 3, -3, 7, -13, -10, -10, 13, 10, 10};
    public static int mapOffsetX;
    public static int mapOffsetY;
    public static int scoreValue;
    public static int levelNumber;
    public static int livesLeft;
    public static int pauseCounter;
    public static Image screenImage;
    public static int sliderX;
    public static int sliderTarget;
    public static int sliderVelocity;
    public static int sliderAccel;
    public static byte[] messageBytes;
    public static int[] roundTable;
    public static int roundIndex;
    public static boolean codeAccepted;
    public static int timeTicks;
    public static int countdownTicks;
    public static byte codeEntryIndex;
    public static byte pendingDigit;
    public static byte[] enteredCode;
    public static byte languageIndex;
    public static int minShimmer;
    public static int maxShimmer;
    public static int shimmerStep;
    public static int targetX2;
    public static int barColorStep;
    public static int beaconX;
    public static int beaconY;
    public static int offsetY2;
    public static int titleCounter;
    public static int entryThreshold;
    public static byte quakeTimer;
    public static byte quakeCount;
    public static int blinkCounter;
    public static int currentMap;
    public static int fadeAlpha;
    public static int fadeAlphaTarget;
    public static int flashTimer;

    /**
     * Runs script command n with arguments v and values. Unknown commands are ignored, and only
     * commands 121 and 122 reach the redraw flag at the end.
     */
    private static void runScriptCommand(final int n, final int v, final int values) {
        switch (n) {
            case -8: {
                initSparkles();
                return;
            }
            case -6: {
                quakeTimer = 15;
                // Every quake lasts 15 ticks; map 2 also sets quakeCount to 6.
                if (currentMap == 2) {
                    quakeCount = 6;
                    return;
                }
                return;
            }
            case -4: {
                clearSnow(false);
                return;
            }
            case -3: {
                initSnow();
                return;
            }
            case -1: {
                resetLevel();
                return;
            }
            case 0: {
                for (int i = linkCount; i < 20; ++i) {
                    linkStack[i] = (short) v;
                }
                return;
            }
            case 2: {
                linkTargets[linkCount] = (short) v;
                linkCount++;
                linkIndex = 0;
                return;
            }
            case 10: {
                addOrderEntry((byte) v);
                return;
            }
            case 15: {
                for (int i = 0; i < objectiveEntryCount; ++i) {
                    if (entryIds[i] == v) {
                        markEntryDirty(i);
                    }
                }
                return;
            }
            case 16: {
                // Entries are marked against the old threshold before v replaces it, so the order
                // of these two steps matters.
                for (int i = 0; i < objectiveEntryCount; ++i) {
                    if (entryIds[i] < entryThreshold) {
                        markEntryDirty(i);
                    }
                }
                entryThreshold = v;
                return;
            }
            case 30: {
                setCursorPosition(v, values);
                return;
            }
            case 31: {
                int textId = -1;
                // Any other values leave textId at -1.
                switch (values) {
                    case 0: {
                        textId = 64;
                        break;
                    }
                    case 1: {
                        textId = 65;
                        break;
                    }
                }
                loadText(v, 20, textId, false);
                return;
            }
            case 32: {
                clearCursor();
                return;
            }
            case 35: {
                for (int i = 0; i < activeSlotCount; ++i) {
                    resetItem(activeSlotBase + i);
                }
                // The loop does not stop at a match, so if several items share id v, the last one
                // decides the active slots. The previous active slots are reset before the new
                // range is chosen.
                for (int j = 0; j < itemTotal; ++j) {
                    if (itemIds[j] == v) {
                        currentAction = -1;
                        currentTarget = -1;
                        linkCount = 0;
                        for (int k = 0; k < 20; ++k) {
                            linkStack[k] = -1;
                        }
                        int slotBase = 0;
                        // The slot base is the sum of the sizes of all earlier items. With sizes
                        // {3, 2, 4} and j = 2, the base is 5 and the count is 4.
                        for (int l = 0; l < j; ++l) {
                            slotBase += itemSizes[l];
                        }
                        activeSlotBase = slotBase;
                        activeSlotCount = itemSizes[j];
                        for (int i2 = 0; i2 < activeSlotCount; ++i2) {
                            setItemVisible(activeSlotBase + i2, false);
                        }
                    }
                }
                return;
            }
            case 70: {
                fadeAlpha = 16711680;
                fadeAlphaTarget = 0;
                fadeStep = 0;
                darknessActive = true;
                return;
            }
            case 71: {
                fadeAlpha = 0;
                fadeAlphaTarget = 0;
                fadeStep = 0;
                darknessActive = false;
                return;
            }
            case 75: {
                darknessActive = true;
                // values 0 means jump straight to v shifted into the top byte, with no ramp.
                if (values == 0) {
                    fadeAlphaTarget = v << 24;
                    fadeAlpha = fadeAlphaTarget;
                    fadeStep = 0;
                    return;
                }
                fadeAlpha = 0;
                fadeAlphaTarget = 14680064;
                // Ramp from 0 toward 14680064 over values steps; for example, values = 4 gives a
                // step of 3670016.
                fadeStep = (fadeAlphaTarget - fadeAlpha) / values;
                return;
            }
            case 81: {
                // Selects entry 20, or the last entry when the list has 20 or fewer entries. An
                // empty list gives -1.
                int entry = 20;
                if (20 >= health) {
                    entry = health - 1;
                }
                takeDamage(cameraTemplate, entry);
                return;
            }
            case 100: {
                // Only the first entity whose type byte is 16 is activated.
                for (int j = 0; j < entityCount; ++j) {
                    final Object[] array;
                    if ((array = entities[j]) != null && ((byte[]) array[2])[3] == 16) {
                        captureHeldEntity(array);
                        return;
                    }
                }
                return;
            }
            case 110: {
                minShimmer = 0;
                maxShimmer = 4194304;
                barColorStep = 262144;
                return;
            }
            case 111: {
                minShimmer = 0;
                maxShimmer = 4194304;
                barColorStep = 524288;
                return;
            }
            case 112: {
                minShimmer = 0;
                maxShimmer = 0;
                barColorStep = 0;
                beaconX = -1;
                beaconY = -1;
                return;
            }
            case 113: {
                minShimmer = 0;
                maxShimmer = 4194304;
                barColorStep = 262144;
                // Targets are stored with 8 fractional bits, so v = 10 becomes 2560.
                beaconX = v << 8;
                beaconY = values << 8;
                return;
            }
            case 120: {
                selectTab(v, false);
                return;
            }
            case 121: {
                subtractTabCount(v, itemCounts[v]);
                break;
            }
            case 122: {
                if (v < 4 && itemCounts[v] > 0) {
                    activeTab = v;
                }
                break;
            }
            case 150: {
                queueScreen(2);
                return;
            }
            case 151: {
                // Sounds 4, 5 and 3 are muted while a transition runs.
                if (!inTransition) {
                    playSound(4);
                    return;
                }
                return;
            }
            case 152: {
                if (!inTransition) {
                    playSound(5);
                    return;
                }
                return;
            }
            case 153: {
                if (!inTransition) {
                    playSound(3);
                    return;
                }
                return;
            }
            case 160: {
                queueScreen(10);
                titleTextId = v;
                titleDelay = values;
                titlePhase = 0;
                titleCounter = 0;
                return;
            }
            case 170: {
                // Only the first call starts the 900-tick load timer. Later calls leave a running
                // timer alone.
                if (!codeTimerRunning) {
                    codeTimerRunning = true;
                    countdownTicks = 900;
                    return;
                }
                return;
            }
            case 171: {
                queueScreen(5);
                return;
            }
            case 180: {
                if (flashlightActive) {
                    // The cast wraps values above 127, so 200 becomes -56.
                    flashTimer = (byte) v;
                    return;
                }
                return;
            }
            case 181: {
                flashlightActive = false;
                return;
            }
            case 182: {
                beamVisible = true;
                return;
            }
            case 183: {
                beamVisible = false;
                return;
            }
            case 185: {
                beamVisible = false;
                blinkCounter = 0;
                queueScreen(8);
                return;
            }
            case 200: {
                saveState();
                setMessage(getStringBytes(44), 20);
                return;
            }
            default: {
                return;
            }
        }
        // Only the tab commands get here; they need a redraw.
        dirtyFlags |= 0x4;
    }
    
    private static void endCutscene() {
        updateObjects();
        letterboxHeight = (hudOffset = 0);
        viewOriginY = 12;
        viewHeight = 164;
        ((int[]) cameraObject[0])[1] -= 4096;
        // -1 sets every dirty bit, so the whole screen is redrawn.
        dirtyFlags = -1;
        setCameraTarget(cameraFollowTarget = savedFollowTarget);
        setScreen(0);
    }
    
    /**
     * With viewOriginY 12 and viewHeight 164, the background fills rows 0 to 11 and a 32-row band
     * from 176. The clip then keeps the scene inside rows 12 to 175.
     */
    private static void paintPlayfield(final Graphics graphics) {
        drawMap(graphics);
        graphics.setClip(0, 0, 208, 208);
        graphics.setColor(backgroundColor);
        graphics.fillRect(0, 0, 208, viewOriginY);
        graphics.fillRect(0, viewOriginY + viewHeight, 208, 208 - viewOriginY - viewHeight);
        graphics.setClip(0, viewOriginY, 208, viewHeight);
        paintScene(graphics);
        drawPanels(graphics);
    }
    
    /**
     * The entity, item and extra lists are searched in that order, and the first object whose id
     * matches n gets the event. itemSprites entries are read without a null check, so every index
     * below staticObjectCount must be filled.
     */
    private static void sendObjectEvent(final int n, final int n2, final int n3, final int n4) {
        for (int i = 0; i < entityCount; ++i) {
            if (entities[i] != null && ((short[])entities[i][3])[3] == n) {
                onScriptEvent(entities[i], n2, n3, n4);
                return;
            }
        }
        for (int j = 0; j < staticObjectCount; ++j) {
            if (((short[])itemSprites[j][3])[3] == n) {
                onScriptEvent(itemSprites[j], n2, n3, n4);
                return;
            }
        }
        for (int k = 0; k < extraCount; ++k) {
            if (extraObjects[k] != null && ((short[])extraObjects[k][3])[3] == n) {
                onScriptEvent(extraObjects[k], n2, n3, n4);
                return;
            }
        }
        // Slot areas are inclusive boxes: x from areaMinX to areaMaxX and y from areaMinY to
        // areaMaxY.
        for (int l = 0; l < areaCount; ++l) {
            if (areaIds[l] == n) {
                // The event goes to every entity standing inside this slot's area.
                for (int n6 = 0; n6 < entityCount; ++n6) {
                    final Object[] array;
                    if ((array = entities[n6]) != null) {
                        if (((int[])array[0])[0] >= areaMinX[l]) {
                            if (((int[])array[0])[0] <= areaMaxX[l]) {
                                if (((int[])array[0])[1] >= areaMinY[l]) {
                                    if (((int[])array[0])[1] <= areaMaxY[l]) {
                                        // Type 89 entities get events 60 and 61 as 20 and 21, and
                                        // type 80 entities get 62 and 63 the same way. Events 22
                                        // and 23 pass through unchanged to both types.
                                        if (((byte[])array[2])[3] == 89) {
                                            if (n2 == 60) {
                                                onScriptEvent(array, 20, -1, -1);
                                            }
                                            else if (n2 == 61) {
                                                onScriptEvent(array, 21, -1, -1);
                                            }
                                            else if (n2 == 22 || n2 == 23) {
                                                onScriptEvent(array, n2, n3, n4);
                                            }
                                        }
                                        if (((byte[])array[2])[3] == 80) {
                                            if (n2 == 62) {
                                                onScriptEvent(array, 20, -1, -1);
                                            }
                                            else if (n2 == 63) {
                                                onScriptEvent(array, 21, -1, -1);
                                            }
                                            else if (n2 == 22 || n2 == 23) {
                                                onScriptEvent(array, n2, n3, n4);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // Only the first slot with a matching id is used.
                return;
            }
        }
    }
    
    
    private static void beginPlayerInit() {
        blinkTimer = 50;
        resetPlayerState(cameraTemplate);
        screenTimer = 0;
        setScreen(2);
        sliderX = 10;
        // The target starts at 104 plus randomInt(52), so it is never left of screen center.
        sliderTarget = 104 + randomInt(52);
        sliderVelocity = (sliderAccel = 0);
        roundIndex = 0;
        messageBytes = null;
    }
    
    private static void updateRound() {
        if (blinkTimer > 0) {
            --blinkTimer;
        }
        // The round is settled only when the slider sits on the target with zero velocity. It must
        // stay so for more than 20 ticks, after which the next round entry is used.
        if (sliderX == sliderTarget && sliderVelocity == 0) {
            ++screenTimer;
            if (screenTimer > 20) {
                // Past the last round the index stays clamped and the result screen opens.
                // bestProgress only ever grows, and unlockedLevelIndex records the selectableLevels
                // index that matched levelIndex.
                if (++roundIndex >= roundTable.length) {
                    roundIndex = roundTable.length - 1;
                    setScreen(10);
                    titleTextId = 131;
                    titleDelay = 40;
                    titleCounter = (titlePhase = 0);
                    for (int i = 0; i < selectableLevels.length; ++i) {
                        if (selectableLevels[i] == levelIndex) {
                            if (bestProgress < i + 1) {
                                bestProgress = i + 1;
                                unlockedLevelIndex = i;
                            }
                            break;
                        }
                    }
                }
                screenTimer = 0;
            }
            return;
        }
        if (sliderVelocity != 0) {
            messageBytes = null;
        }
        // The cached message is rebuilt every 10 ticks and on every tick the slider moves, so its
        // random text keeps changing.
        if (animTick % 10 == 0) {
            messageBytes = null;
        }
        // Within 10 pixels of the target, acceleration feeds in at half rate for finer control
        // near the mark.
        if (Math.abs(sliderX - sliderTarget) < 10) {
            sliderX += sliderVelocity / 2;
            sliderVelocity += sliderAccel / 2;
        }
        else {
            sliderX += sliderVelocity / 2;
            sliderVelocity += sliderAccel;
        }
        // Both clamps stop all motion and keep the slider inside the 208-pixel screen at x 1 to
        // 206.
        if (sliderX < 1) {
            sliderVelocity = (sliderAccel = 0);
            sliderX = 1;
        }
        if (sliderX > 206) {
            sliderVelocity = (sliderAccel = 0);
            sliderX = 206;
        }
        // pressedKeys presses set a fixed velocity of 2 and return before the decay below, so they
        // override inputMask for that tick.
        if ((pressedKeys & 0x1010) != 0x0) {
            sliderVelocity = -2;
            sliderAccel = 0;
            return;
        }
        if ((pressedKeys & 0x2040) != 0x0) {
            sliderVelocity = 2;
            sliderAccel = 0;
            return;
        }
        if ((inputMask & 0x1010) != 0x0) {
            sliderAccel -= 4;
            return;
        }
        if ((inputMask & 0x2040) != 0x0) {
            sliderAccel += 4;
            return;
        }
        // With no key held, velocity and acceleration decay by 4/5 with integer truncation: 7, 5,
        // 4, 3, 2, 1, 0. Negative values truncate toward zero the same way, so both reach 0 and
        // the settle check above can pass.
        sliderVelocity = 4 * sliderVelocity / 5;
        sliderAccel = 4 * sliderAccel / 5;
    }
    
    private static void paintSlider(final Graphics graphics) {
        graphics.setClip(0, 0, 208, 208);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 208, 40);
        graphics.fillRect(0, viewOriginY + viewHeight, 208, 208 - viewOriginY - viewHeight);
        graphics.fillRect(0, 84, 208, 40);
        if (blinkTimer > 0) {
            final int n = (208 + viewOriginY + viewHeight) / 2;
            drawAnimFrame(spriteSheets[6], graphics, 15, blinkTimer % getFrameCount(spriteSheets[6], 15), 72, n, 0);
            drawAnimFrame(spriteSheets[6], graphics, 16, blinkTimer % getFrameCount(spriteSheets[6], 16), 136, n, 0);
        }
        setPalette(textFont, 0);
        graphics.setColor(8421504);
        for (int i = 86; i <= 106; i += 2) {
            // Maps values 86 to 106 onto x 20 to 188; for example, 96 lands at 20 + 168 * 10 / 20
            // = 104.
            final int n2 = 20 + 168 * (i - 86) / 20;
            graphics.drawLine(n2, 94, n2, 99);
            drawLabelText(textFont, graphics, Integer.toString(i), n2, 94, 33);
        }
        for (int j = 55; j <= 160; j += 10) {
            // Maps values 55 to 160 onto x 5 to 203; for example, 105 lands at 5 + 198 * 50 / 105
            // = 99.
            final int n3 = 5 + 198 * (j - 55) / 105;
            graphics.drawLine(n3, 114, n3, 109);
            drawLabelText(textFont, graphics, Integer.toString(j), n3, 114, 17);
        }
        drawFrameAt(spriteSheets[41], graphics, 0, 104, 152, 0);
        // Steps of 2 in k with angle k * 10 draw 18 dots around the dial centered at 104, 148.
        for (int k = 0; k < 36; k += 2) {
            final int n4 = 104 + 22 * cosFixed(k * 10) / 256;
            final int n5 = 148 + 22 * sinFixed(k * 10) / 256;
            graphics.setColor(16711680);
            graphics.fillRect(n4 - 1, n5 - 1, 2, 2);
            graphics.setColor(0);
            graphics.drawRect(n4 - 2, n5 - 2, 3, 3);
        }
        // The needle angle is 2 * sliderX, so the needle turns as the slider moves across the
        // screen.
        final int n6 = 104 + 8 * cosFixed(2 * sliderX) / 256;
        final int n7 = 148 + 8 * sinFixed(2 * sliderX) / 256 + 4;
        graphics.setColor(16711680);
        graphics.fillRect(n6 - 1, n7 - 1, 2, 2);
        int n8 = 8323072;
        if (sliderX == sliderTarget) {
            n8 = 32512;
        }
        final int abs = Math.abs(sliderX - sliderTarget);
        graphics.setColor(2 * n8);
        graphics.drawLine(sliderX, 85, sliderX, 122);
        graphics.setColor(n8);
        graphics.drawLine(sliderX - 1, 86, sliderX - 1, 121);
        graphics.drawLine(sliderX + 1, 86, sliderX + 1, 121);
        Object[] array;
        byte[] array2;
        short[] array3;
        if (abs == 0) {
            // The prompt is shown for 3 of every 6 ticks, giving a blink. It also stops the
            // blinking arrows by zeroing blinkTimer.
            if (animTick % 6 < 3) {
                measureText(textFont, getStringBytes(101));
                final int width = 16 + measuredWidth;
                graphics.setColor(16762368);
                graphics.drawRect((208 - width) / 2, 195, width, 15);
                setPalette(textFont, 0);
                drawRow(textFont, graphics, getStringBytes(101), 104, 202, 3);
                blinkTimer = 0;
            }
            final byte[] stringBytes = getStringBytes(roundTable[roundIndex]);
            final short[] wrapTextLines = wrapTextLines(textFont, stringBytes, 200);
            setPalette(textFont, 2);
            array = textFont;
            array2 = stringBytes;
            array3 = wrapTextLines;
        }
        else {
            if (messageBytes == null) {
                if (abs < 10) {
                    final byte[] stringBytes2 = getStringBytes(99);
                    final int[] array4 = new int[30];
                    final int findDelimiters = findDelimiters(stringBytes2, 0, stringBytes2.length, 32, array4);
                    messageBytes = "...".getBytes();
                    for (int l = 0; l < 1; ++l) {
                        // findDelimiters - 1 keeps randomInt + 1 inside the found delimiters, so
                        // array4[randomInt + 1] is always set. The loop runs once, picking one
                        // word.
                        final int randomInt = randomInt(findDelimiters - 1);
                        messageBytes = concatBytes(messageBytes, copyRange(stringBytes2, array4[randomInt], array4[randomInt + 1]));
                        messageBytes = concatBytes(messageBytes, "...");
                    }
                }
                else {
                    // Far from the target, 1 or more dots go on each side of string 97. Since the
                    // message is rebuilt often, sound 2 plays on each rebuild.
                    final byte[] array5 = new byte[randomInt(20) + 1];
                    for (int i2 = 0; i2 < array5.length; ++i2) {
                        array5[i2] = 46;
                    }
                    final byte[] array6 = new byte[randomInt(20) + 1];
                    for (int j2 = 0; j2 < array6.length; ++j2) {
                        array6[j2] = 46;
                    }
                    messageBytes = concatBytes(array5, getStringBytes(97));
                    playSound(2);
                    messageBytes = concatBytes(messageBytes, array6);
                }
            }
            final short[] wrapTextLines2 = wrapTextLines(textFont, messageBytes, 200);
            setPalette(textFont, (abs < 10) ? 2 : 0);
            array = textFont;
            array2 = messageBytes;
            array3 = wrapTextLines2;
        }
        drawLines(array, array2, array3, 104, 20, 0, -1, 3);
        if (isPausable()) {
            drawFrameAt(spriteSheets[1], graphics, 0, 207, 206, 0);
        }
    }
    
    private static void beginCodeEntry() {
        // Code entry opens only when codeTimerRunning is set.
        if (codeTimerRunning) {
            resetPlayerState(cameraTemplate);
            screenTimer = 0;
            setScreen(5);
            enteredCode = new byte[6];
            codeEntryIndex = 0;
            pendingDigit = -1;
            codeAccepted = false;
            pressedKeys = 0;
        }
    }
    
    private static void updateCodeEntry() {
        ++screenTimer;
        if (codeAccepted) {
            // After a match the screen holds for 25 ticks before leaving. codeTimerRunning is
            // cleared, so beginCodeEntry does nothing until command 170 sets it again.
            if (screenTimer > 25) {
                dirtyFlags = -1;
                setScreen(0);
                codeTimerRunning = (codeAccepted = false);
                screenTimer = 0;
                enterPage(0);
            }
            return;
        }
        byte n = -1;
        if ((pressedKeys & 0x3FF) != 0x0) {
            // The highest pressed digit key gives the digit.
            for (int bit = 1; bit <= 10; ++bit) {
                // The loop stops at the first bit index above every set bit. If any bit above bit
                // 10 is also set, no index matches and n stays -1.
                if (pressedKeys >> bit == 0) {
                    n = (byte)(bit - 1);
                    break;
                }
            }
        }
        else if ((pressedKeys & 0x8000) != 0x0) {
            if (codeEntryIndex == 0) {
                dirtyFlags = -1;
                setScreen(0);
                enteredCode = null;
                return;
            }
            // Backspace with no pending digit steps back one entry. If that entry had two digits,
            // its tens digit becomes pending again, so 15 turns into a pending 1.
            if (pendingDigit == -1) {
                --codeEntryIndex;
                if (enteredCode[codeEntryIndex] > 10) {
                    pendingDigit = (byte)(enteredCode[codeEntryIndex] / 10);
                    enteredCode[codeEntryIndex] = pendingDigit;
                    return;
                }
            }
            // With a digit pending, backspace clears only the current entry and keeps
            // codeEntryIndex where it is.
            pendingDigit = -1;
            enteredCode[codeEntryIndex] = 0;
            return;
        }
        else if ((pressedKeys & 0x10000) != 0x0 && codeEntryIndex >= 6) {
            if (isCodeMatch()) {
                codeAccepted = true;
                screenTimer = 0;
            }
            else {
                codeEntryIndex = 0;
                pendingDigit = -1;
                codeAccepted = false;
                for (int i = 0; i < 6; ++i) {
                    enteredCode[i] = 0;
                }
            }
            return;
        }
        if (n != -1 && codeEntryIndex < 6) {
            pendingDigit = n;
            // Digits 0 and 1 each take one digit; entries 2 to 5 take two. A first digit of 1 stays
            // pending in pendingDigit because 1 is not above 10, and a following 5 makes 15, which
            // advances. A first digit of 2 or more advances at once only in entries 0 and 1.
            enteredCode[codeEntryIndex] = (byte)(enteredCode[codeEntryIndex] * 10 + n);
            if (codeEntryIndex < 2 || enteredCode[codeEntryIndex] > 10) {
                ++codeEntryIndex;
                pendingDigit = -1;
            }
        }
    }
    
    private static void paintCodeEntry(final Graphics graphics) {
        graphics.setClip(0, 0, 208, 208);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 208, 208);
        setPalette(textFont, 2);
        int i = 40;
        drawLabelText(textFont, graphics, ">:", 10, 40, 20);
        int n = 18;
        for (int j = 0; j < codeEntryIndex; ++j) {
            drawLabelText(textFont, graphics, Integer.toString(enteredCode[j]), n, 40, 20);
            n += 8;
            // Entries from index 2 on get 4 extra pixels, separating the two-digit part of the
            // code from the single digits.
            if (j > 1) {
                n += 4;
            }
        }
        if (pendingDigit != -1) {
            drawLabelText(textFont, graphics, Integer.toString(pendingDigit), n, 40, 20);
            n += 4;
        }
        // After a match, a second prompt is drawn one text line lower and the cursor moves to it.
        if (codeAccepted) {
            i = 40 + (getLineSpacing(textFont) + (((byte[])textFont[7])[0] & 0xFF));
            drawLabelText(textFont, graphics, ">:", 10, i, 20);
            n = 18;
        }
        if (animTick % 8 < 4) {
            graphics.setColor(65280);
            graphics.fillRect(n, i, 4, 7);
        }
        // The buttons change with the stage: nothing entered, partly entered, and all six entries
        // filled.
        if (codeEntryIndex == 0) {
            paintButtons(graphics, 34, 38);
        }
        else if (codeEntryIndex < 6) {
            paintButtons(graphics, 103, 38);
        }
        else {
            paintButtons(graphics, 103, 102);
        }
    }
    

    public static final byte[] spriteOffsetsX = {-1, -4, 4, 3, -3, 7, -13, -10, -10, 13, 10, 10};
    public static final byte[] spriteOffsetsY = {-33, -29, -29, -15, -15, -15, -24, -27, -19, -24, -27, -19};
    public static int health2;
    public static int score2;
    public static int bossHp;
    public static int invincibleTime;
    public static short[] tileData;
    public static byte[] expectedCode;
    public static int menuType;
    public static boolean showMenuItems;
    public static int menuScrollY;
    public static int cameraDeltaX;
    public static int cameraDeltaY;
    public static Object[] cameraSnapTarget;
    public static int cameraCellX;
    public static int cameraCellY;
    public static int queuedScreen;
    public static boolean needsRedraw;
    public static byte jitterTimer;
    public static int jitterOffset;

    private static void drawTimer(Graphics g0) {
        int cX;
        int cY;
        int cW;
        int cH;
        // Shows the time as minutes padded to three digits and seconds to two. For example, 754
        // gives "012:34" and 6480 gives "108:00". While codeAccepted is set, a random value is
        // shown until screenTimer reaches 15.
        int t3 = countdownTicks / 10;
        if (codeAccepted) {
            t3 = screenTimer < 15 ? randomInt(10000) : 6480;
        }
        int t4 = t3 / 60;
        int t5 = t3 % 60;
        String t6 = "";
        if (t4 < 10)
            t6 = new StringBuffer().append(t6).append("00").toString();
        else if (t4 < 100) {
            t6 = new StringBuffer().append(t6).append("0").toString();
        }
        String t0 = new StringBuffer().append(t6).append(Integer.toString(t4)).append(":").toString();
        if (t5 < 10) {
            t0 = new StringBuffer().append(t0).append("0").toString();
        }
        String t7 = new StringBuffer().append(t0).append(Integer.toString(t5)).toString();
        setPalette(menuFont, t3 > 10 ? 0 : 1);
        cX = g0.getClipX();
        cY = g0.getClipY();
        cW = g0.getClipWidth();
        cH = g0.getClipHeight();
        g0.setColor(activeScreen != 5 ? backgroundColor : 0);
        g0.fillRect(85, 180, 38, 12);
        // The text is drawn twice with the clip split around row 186: rows above use baseline 185
        // and rows from 187 down use 187. The caller's clip is saved first and restored at the
        // end.
        g0.setClip(0, 0, 208, 186);
        drawLabelText(menuFont, g0, t7, 104, 185, 3);
        g0.setClip(0, 187, 208, 21);
        drawLabelText(menuFont, g0, t7, 104, 187, 3);
        g0.setClip(cX, cY, cW, cH);
    }

    private static boolean isCodeMatch() {
        // Both arrays must hold at least 6 bytes. Only the first 6 are compared.
        for (int n3 = 0; n3 < 6; n3++) {
            if (expectedCode[n3] != enteredCode[n3]) return false;
        }
        return true;
    }

    private static int tileIndexAt(int x2, int y) {
        int n4;
        int n5;
        // Positions are 8.8 fixed point and tiles are 16 px. Out-of-map positions are clamped to
        // the nearest edge tile, so the result is always a valid index.
        n4 = (x2 >> 8) / 16;
        n5 = (y >> 8) / 16;
        if (n4 < 0) n4 = 0;
        if (n4 >= mapWidth) n4 = mapWidth - 1;
        if (n5 < 0) n5 = 0;
        if (n5 >= mapHeight) n5 = mapHeight - 1;
        return n4 + n5 * mapWidth;
    }

    private static int tileTypeAt(int x4, int y0) {
        // The shift rounds down, so a point left of or above the map gives a negative tile.
        int x5 = x4 >> 12;
        int y1 = y0 >> 12;
        // Unlike tileIndexAt, this gives -1 outside the map, which isSolidTileType treats as not
        // solid. The tile type is the upper nibble of the attribute byte.
        if (x5 < 0 || x5 >= mapWidth) return -1;
        if (y1 < 0 || y1 >= mapHeight) return -1;
        return (tileAttrs[x5 + y1 * mapWidth] & 255) >> 4;
    }

    private static int tileTypeAtIndex(int i2) {
        // Bounded by mapTileCount, not by mapWidth * mapHeight.
        if (i2 < 0 || i2 >= mapTileCount) return -1;
        return (tileAttrs[i2] & 255) >> 4;
    }

    private static boolean isSolidTileType(int t0) {
        // Only types 3, 4 and 5 block.
        return t0 == 4 || t0 == 3 || t0 == 5;
    }

    private static boolean isSolidAt(int x6, int y2) {
        return isSolidTileType(tileTypeAt(x6, y2));
    }

    private static boolean isWithinRange(int x7, int y3, int x8, int y4, int t1) {
        int d3 = Math.abs(x7 - x8);
        int d4 = Math.abs(y3 - y4);
        // The squares are summed as long because a side of more than 46340 units (about 181 px)
        // would overflow int once squared. The shift by 16 drops the 8.8 scale from both factors,
        // so the result is in whole pixels squared.
        int d2 = (int) (
                sqrtFixed(((long) d3 * d3 + (long) d4 * d4) >> 16
                )
        );
        return d2 < t1;
    }

    private static boolean isWithinBox(int x9, int y5, int x10, int y6, int t2) {
        // t2 is in pixels and is shifted into 8.8 to match the coordinates. Both axes must be
        // strictly inside it.
        return Math.abs(x9 - x10) < t2 << 8 && Math.abs(y5 - y6) < t2 << 8;
    }

    /**
     * Compares only the distance between the two positions held in element 0 as {x, y}. No tiles
     * are tested.
     */
    private static boolean areObjectsInRange(Object[] srcObj2, Object[] tgtObj2, int t1) {
        return isWithinRange(((int[]) srcObj2[0])[0], ((int[]) srcObj2[0])[1], ((int[]) tgtObj2[0])[0], ((int[]) tgtObj2[0])[1], t1);
    }

    private static boolean areObjectsInBox(Object[] srcObj3, Object[] tgtObj3, int t2) {
        return isWithinBox(((int[]) srcObj3[0])[0], ((int[]) srcObj3[0])[1], ((int[]) tgtObj3[0])[0], ((int[]) tgtObj3[0])[1], t2);
    }

    private static int getDirectionBetween(Object[] srcObj0, Object[] tgtObj0) {
        // Picks the axis with the larger gap, and a tie goes horizontal. It returns 1 for a target
        // below or level with the source, 0 for above, 3 for right or same column, and 2 for left.
        if (Math.abs(((int[]) tgtObj0[0])[0] - ((int[]) srcObj0[0])[0]) < Math.abs(((int[]) tgtObj0[0])[1] - ((int[]) srcObj0[0])[1])) {
            return ((int[]) tgtObj0[0])[1] - ((int[]) srcObj0[0])[1] >= 0 ? 1 : 0;
        } else {
            return ((int[]) tgtObj0[0])[0] - ((int[]) srcObj0[0])[0] >= 0 ? 3 : 2;
        }
    }

    private static void openInfoPages(int a0, int a1, int a2) {
        pushState();
        dirtyFlags = -1;
        redrawFlag = -1;
        setMode(23);
        menuSelection = 0;
        menuItemCount = a1;
        menuType = a0;
        // For menu type 1 the a1 count is ignored. The page count is one more than the number of
        // '*' entries among strings 438 to 524.
        if (menuType == 1) {
            int byteNumber = 0;
            menuItemCount = 1;
            // An entry holding a single '*' separates two pages
            for (int n6 = 0; n6 < 87; ++n6) {
                byte[] bytes = getStringBytes(n6 + 438);
                if (bytes != null && bytes.length == 1) {
                    byteNumber = bytes[0];
                    if (byteNumber == 42) {
                        ++menuItemCount;
                    }
                }
            }
        }

        // The type 0 sheet is built only once and kept in spriteSheets[15]. The /d5 table is
        // loaded just for the header and the five items, then released.
        if (menuType == 0 && spriteSheets[15] == null) {
            loadResourceTable("/d5", false);
            spriteSheets[15] = createSprite();
            loadSprite(spriteSheets[15], readResourceEntry(7), 0);
            byte[][] menuItems = new byte[5][];
            for (int n7 = 0; n7 < 5; ++n7) {
                menuItems[n7] = readResourceEntry(n7 + 8);
            }

            buildPaletteImages(spriteSheets[15], 0, 0, -1, -1);
            setTileRemap(spriteSheets[15], 0, null);
            for (int n8 = 0; n8 < 5; ++n8) {
                setTileRemap(spriteSheets[15], n8 + 1, menuItems[n8]);
            }

            releaseData(spriteSheets[15]);
            unloadResources();
        }
    }

    private static void handleMenuInput() {
        if ((pressedKeys & 4112) != 0) {
            dirtyFlags = -1;
            redrawFlag = -1;
            // Moving up from the first item wraps to the last, and moving down from the last wraps
            // to the first.
            if (--menuSelection < 0) {
                menuSelection = menuItemCount - 1;
            }
        }

        if ((pressedKeys & 8256) != 0) {
            dirtyFlags = -1;
            redrawFlag = -1;
            if (++menuSelection >= menuItemCount) {
                menuSelection = 0;
            }
        }

        if ((pressedKeys & 4227072) != 0) {
            dirtyFlags = -1;
            redrawFlag = -1;
            needsRedraw = true;
            popState();
        }

        // Menu type 0 repaints every frame so the animated sprite in paintInfoPages keeps moving.
        if (menuType == 0) {
            dirtyFlags = -1;
        }
    }

    private static void paintInfoPages(Graphics g1) {
        // redrawFlag rebuilds the back buffer, while dirtyFlags only copies it to the screen.
        // Setting both to -1 does both.
        if (redrawFlag != 0) {
            redrawFlag = 0;
            backGraphics.setClip(0, 0, 208, 208);
            drawTitleBackground(backGraphics, 0, false);
            paintButtons(backGraphics, 34, 38);
            setLineSpacing(menuFont, 1);
            setPalette(menuFont, 0);
            switch (menuType) {
                default:
                    break;

                case 0:
                    paintSelectionMenu();
                    break;

                case 1:
                    setLineSpacing(menuFont, 1);
                    int ruleStart = 0;
                    int sepCount = 0;
                    // Page n starts at the entry after the n-th '*', and page 0 starts at entry 0.
                    if (menuSelection != 0) {
                        byte[] bytes = null;
                        int b = 0;
                        for (int n4 = 0; n4 < 87; ++n4) {
                            bytes = getStringBytes(n4 + 438);
                            if (bytes != null && bytes.length == 1) {
                                b = bytes[0];
                                if (b == 42 && ++sepCount == menuSelection) {
                                    ruleStart = n4 + 1;
                                    break;
                                }
                            }
                        }
                    }

                    int ruleEnd = 87;
                    byte[] bytes2 = null;
                    int b2 = 0;
                    // The page ends at the next '*' or after the last entry.
                    for (int n5 = ruleStart + 1; n5 < 87; ++n5) {
                        bytes2 = getStringBytes(n5 + 438);
                        if (bytes2 != null && bytes2.length == 1) {
                            b2 = bytes2[0];
                            if (b2 == 42) {
                                ruleEnd = n5;
                                break;
                            }
                        }
                    }

                    byte[] bytes5 = "".getBytes();
                    for (int n6 = ruleStart; n6 < ruleEnd; ++n6) {
                        byte[] bytes3 = concatBytes(bytes5, getStringBytes(n6 + 438));
                        // Entry 2 gets appVersion appended, and every entry except the last ends
                        // with a newline.
                        if (n6 == 2) {
                            bytes3 = concatBytes(bytes3, appVersion);
                        }

                        if (n6 != ruleEnd - 1) {
                            bytes3 = concatBytes(bytes3, "\n");
                        }
                        // Two bytes are appended after each entry and set to 1 and -1 for the text
                        // renderer.
                        bytes5 = concatBytes(bytes3, "  ");
                        bytes5[bytes5.length - 2] = 1;
                        bytes5[bytes5.length - 1] = -1;
                    }

                    short[] lines = wrapTextLines(menuFont, bytes5, 190);
                    drawLines(menuFont, bytes5, lines, 104, 109, 0, -1, 3);
                    break;
            }

            backGraphics.setColor(8437952);
            backGraphics.fillTriangle(1, 104, 4, 107, 4, 101);
            backGraphics.fillTriangle(203, 101, 203, 107, 206, 104);
        }

        if (dirtyFlags != 0) {
            dirtyFlags = 0;
            // Anchor 20 is TOP | LEFT.
            g1.drawImage(backBuffer, 0, 0, 20);
            if (menuType == 0) {
                // This sprite is drawn at menuScrollY, which layoutMenuItems records only in case
                // 5.
                if (pageTitleIds[menuSelection] == 435) {
                    int col = getFrameCount(spriteSheets[6], 18);
                    drawAnimFrame(spriteSheets[6], g1, 18, animTick % col, 104, menuScrollY, 0);
                }
            }
        }
    }

    private static int measureItemHeight(int id, int y) {
        byte[] bytes = getStringBytes(id);
        short[] lines = wrapTextLines(menuFont, bytes, 190);
        if (showMenuItems) {
            drawLines(menuFont, bytes, lines, 104, y, 0, -1, 17);
        }

        // lines[0] holds the line count, so the height is the line height times the count plus the
        // spacing between lines. For example, 3 lines with 10 and 2 give 34.
        return lines[0] * getGlyphHeight(menuFont) + (lines[0] - 1) * getLineSpacing(menuFont);
    }

    private static int layoutMenuItems(int y0) {
        switch (menuSelection) {
            case 0:
                if (showMenuItems) {
                    drawFrame(spriteSheets[6], 31, 68, y0, 0);
                    drawFrame(spriteSheets[6], 32, 92, y0, 0);
                    drawFrame(spriteSheets[6], 33, 116, y0, 0);
                    drawFrame(spriteSheets[6], 34, 140, y0, 0);
                }
                // Each block is a 9 px icon row, then the wrapped text, then a 12 px gap before
                // the next block.
                y0 += 9;
                y0 += measureItemHeight(418, y0);
                y0 += 12;
                if (showMenuItems) {
                    drawFrame(spriteSheets[6], 66, 68, y0, 0);
                    drawFrame(spriteSheets[6], 67, 92, y0, 0);
                    drawFrame(spriteSheets[6], 68, 116, y0, 0);
                    drawFrame(spriteSheets[6], 69, 140, y0, 0);
                }
                y0 += 9;
                y0 += measureItemHeight(419, y0);
                y0 += 12;
                if (showMenuItems) {
                    drawFrame(spriteSheets[6], 35, 104, y0, 0);
                }
                y0 += 9;
                y0 += measureItemHeight(420, y0);
                y0 += 12;
                if (showMenuItems) {
                    drawFrame(spriteSheets[6], 37, 104, y0, 0);
                }
                y0 += 9;
                y0 += measureItemHeight(421, y0);
                break;

            case 1:
                if (showMenuItems) {
                    drawFrame(spriteSheets[6], 70, 104, y0, 0);
                }
                y0 += 9;
                y0 += measureItemHeight(422, y0);
                y0 += 12;
                y0 += measureItemHeight(423, y0);
                y0 += 12;
                y0 += measureItemHeight(424, y0);
                break;

            case 2:
                if (showMenuItems) {
                    drawFrame(spriteSheets[6], 10, 104, y0, 0);
                }

                y0 += 9;
                y0 += measureItemHeight(426, y0);
                y0 += 12;
                if (showMenuItems) {
                    drawFrame(spriteSheets[6], 9, 104, y0, 0);
                }

                y0 += 9;
                y0 += measureItemHeight(427, y0);
                y0 += 12;
                if (showMenuItems) {
                    drawFrame(spriteSheets[6], 11, 104, y0, 0);
                }

                y0 += 9;
                y0 += measureItemHeight(428, y0);
                break;

            case 3:
                if (showMenuItems) {
                    drawFrame(spriteSheets[6], 14, 104, y0, 0);
                }

                y0 += 9;
                y0 += measureItemHeight(430, y0);
                y0 += 12;
                if (showMenuItems) {
                    drawFrame(spriteSheets[6], 13, 104, y0, 0);
                }

                y0 += 9;
                y0 += measureItemHeight(431, y0);
                y0 += 12;
                y0 += measureItemHeight(432, y0);
                break;

            case 4:
                y0 += 19;
                if (showMenuItems) {
                    selectTileRemap(spriteSheets[15], 0);
                    drawSpriteAt(spriteSheets[15], 0, 0, 104, y0, 0);
                }

                y0 += 9;
                y0 += measureItemHeight(434, y0);
                break;

            case 5:
                y0 += 19;
                // Unlike the other cases, this runs even in the measuring pass.
                selectTileRemap(spriteSheets[15], 0);
                menuScrollY = y0;
                y0 += 9;
                y0 += measureItemHeight(436, y0);
                break;

        }
        return y0;
    }

    private static void paintSelectionMenu() {
        setLineSpacing(menuFont, 2);
        setPalette(menuFont, 0);
        setGraphics(backGraphics);
        byte[] bytes = getStringBytes(pageTitleIds[menuSelection]);
        drawText(menuFont, bytes, 104, 8, 17);
        // First pass only measures the height, second pass draws centred
        showMenuItems = false;
        int y0 = layoutMenuItems(0);
        showMenuItems = true;
        // Centres the block on row 104. For example, a height of 80 starts at 64.
        layoutMenuItems(104 - y0 / 2);
    }

    private static void updateCameraFollowing() {
        if (cameraSnapTarget != null) {
            ((int[]) cameraObject[0])[0] = -((int[]) cameraSnapTarget[0])[0] + 26624;
            ((int[]) cameraObject[0])[1] = -((int[]) cameraSnapTarget[0])[1] + 25088;
            cameraSnapTarget = null;
        } else if (cameraFollowTarget == null) {
            return;
        } else {
            if (!followPlayer) return;
            // The deltas are in pixels. The sum is taken before the shift because >> binds looser
            // than +. The 16 added to Y matches the 25088 = (82 + 16) << 8 anchor used when
            // snapping.
            cameraDeltaX = 104 - (((int[]) cameraObject[0])[0] + ((int[]) cameraFollowTarget[0])[0] >> 8);
            cameraDeltaY = 82 - (((int[]) cameraObject[0])[1] + ((int[]) cameraFollowTarget[0])[1] >> 8) + 16;
            boolean bl2 = gameState == 115 || gameState == 114 || gameState == 30;
            // The camera eases toward cameraLookAheadX/cameraLookAheadY by 8 px a frame and never
            // overshoots. The easing is held while direction points the same way, except on levels
            // 115, 114 and 30, where it always runs.
            if (cameraDeltaX < cameraLookAheadX) {
                if (bl2 || direction != 2) {
                    cameraDeltaX += 8;
                    if (cameraDeltaX > cameraLookAheadX) cameraDeltaX = cameraLookAheadX;
                }
            } else if (cameraDeltaX > cameraLookAheadX && (bl2 || direction != 3)) {
                cameraDeltaX -= 8;
                if (cameraDeltaX < cameraLookAheadX) cameraDeltaX = cameraLookAheadX;
            }

            if (cameraDeltaY < cameraLookAheadY) {
                if (bl2 || direction != 0) {
                    cameraDeltaY += 8;
                    if (cameraDeltaY > cameraLookAheadY) cameraDeltaY = cameraLookAheadY;
                }
            } else if (cameraDeltaY > cameraLookAheadY && (bl2 || direction != 1)) {
                cameraDeltaY -= 8;
                if (cameraDeltaY < cameraLookAheadY) cameraDeltaY = cameraLookAheadY;
            }

            ((int[]) cameraObject[0])[0] = -((int[]) cameraFollowTarget[0])[0] + (104 - cameraDeltaX << 8);
            ((int[]) cameraObject[0])[1] = -((int[]) cameraFollowTarget[0])[1] + (82 - cameraDeltaY + 16 << 8);
        }
    }

    private static void updateCameraSmooth() {
        if (cameraFollowTarget == null) return;
        int n9 = -((int[]) cameraFollowTarget[0])[0] + 26624;
        int n10 = -((int[]) cameraFollowTarget[0])[1] + 20992 + 4096;
        int n11 = -((int[]) cameraObject[0])[0];
        int n12 = -((int[]) cameraObject[0])[1];
        if (cameraFollowTarget != null) {
            n11 = ((int[]) cameraFollowTarget[0])[0] - 0;
            n12 = ((int[]) cameraFollowTarget[0])[1] - 8192;
        }

        // Snap to the screen-sized cell the target is in (8.8 fixed point)
        int n13 = n11 / 49152 * 49152;
        int n14 = n12 / 40960 * 40960;
        // Entering a new cell forces a full redraw, scrolls to the cell origin in pixels and jumps
        // the camera straight to its goal, skipping the easing below.
        if (cameraCellX != n13 || cameraCellY != n14) {
            cameraCellX = n13;
            cameraCellY = n14;
            needsRedraw = true;
            scrollTo(n13 >> 8, n14 >> 8);
            ((int[]) cameraObject[0])[0] = n9;
            ((int[]) cameraObject[0])[1] = n10;
        }

        // Each frame closes a fixed share of the gap to the goal: 1/8 on level 0 and 1/4
        // elsewhere. For example, going from 0 toward 800 gives 100 on level 0 and 200 on other
        // levels.
        if (gameState == 0) {
            ((int[]) cameraObject[0])[0] = 7 * ((int[]) cameraObject[0])[0] + n9 >> 3;
            ((int[]) cameraObject[0])[1] = 7 * ((int[]) cameraObject[0])[1] + n10 >> 3;
        } else {
            ((int[]) cameraObject[0])[0] = 3 * ((int[]) cameraObject[0])[0] + n9 >> 2;
            ((int[]) cameraObject[0])[1] = 3 * ((int[]) cameraObject[0])[1] + n10 >> 2;
        }

        if (-((int[]) cameraObject[0])[0] < n13) ((int[]) cameraObject[0])[0] = -n13;
        if (-((int[]) cameraObject[0])[0] + 53248 > n13 + 49152) {
            ((int[]) cameraObject[0])[0] = -n13 - 49152 + 53248;
        }

    }

    private static void centerCamera() {
        int n15;
        int n16;
        if (cameraFollowTarget == null) {
            n15 = -cameraFollowOffsetX + 104 << 8;
            n16 = -cameraFollowOffsetY + 82 << 8;
        } else {
            n15 = -((int[]) cameraFollowTarget[0])[0] + 26624;
            n16 = -((int[]) cameraFollowTarget[0])[1] + 20992;
            n15 -= cameraFollowOffsetX << 8;
            n16 -= cameraFollowOffsetY << 8;
        }

        ((int[]) cameraObject[0])[0] = n15 + ((int[]) cameraObject[0])[0] >> 1;
        ((int[]) cameraObject[0])[1] = n16 + ((int[]) cameraObject[0])[1] >> 1;
    }

    private static void updateCamera() {
        // Screens 110 and 111 freeze the camera, including shakes and the map clamp.
        if (activeScreen == 110) {
        } else if (activeScreen == 111) {
        } else {
            switch (cameraMode) {
                default:
                    break;

                case 0:
                    updateCameraFollowing();
                    break;

                case 1:
                    updateCameraSmooth();
                    break;

                case 2:
                    // Mode 2 fires once: it centres a single step, drops back to following and
                    // retargets cameraTemplate.
                    cameraMode = 0;
                    centerCamera();
                    cameraFollowTarget = cameraTemplate;
                    break;

                case 3:
                    centerCamera();
                    break;

            }

            if (levelIndex == 23) {
                if (jitterTimer == 0 && animTick % 20 == 0 && randomInt(2) == 0) {
                    jitterTimer = (byte) (20 + randomInt(10));
                    jitterOffset = 0;
                }
            }

            // The jitter moves the view one pixel each way, switching every two frames. The
            // running total is taken back off when the timer ends, so the camera does not drift.
            if (jitterTimer > 0) {
                --jitterTimer;
                int n17 = animTick % 4 < 2 ? 256 : -256;
                ((int[]) cameraObject[0])[0] += n17;
                jitterOffset += n17;
                if (jitterTimer <= 0) {
                    ((int[]) cameraObject[0])[0] -= jitterOffset;
                }
            }

            if (quakeTimer > 0) {
                int n18 = quakeTimer % 2 == 0 ? 1 : -1;
                ((int[]) cameraObject[0])[0] += n18 * (quakeTimer << 7);
                --quakeTimer;
                if (quakeCount > 0) {
                    --quakeCount;
                    // While quakeCount lasts, each tick queues a command at a random spot about 69
                    // px around cameraTemplate.
                    int n19 = ((int[]) cameraTemplate[0])[0] >> 8;
                    int n20 = ((int[]) cameraTemplate[0])[1] >> 8;
                    n19 -= 69 - randomInt(69 * 2);
                    n20 -= 69 - randomInt(69 * 2);
                    Object[] object = createGameObject((byte) 1, new int[]{randomInt(2)}, 12, n19, n20, -1);
                    queueObject(object);
                }

                if (quakeTimer == 11) {
                    int n21 = randomInt(100);
                    if (isControllable()) {
                        changeScene(cameraTemplate, n21 < 5 ? 60 : 70);
                        aimTarget = null;
                    }
                }
            }

            // The camera offset is the negated view origin and is kept between -(map size - view
            // size) px and 0, so the view never leaves the map. This runs after the shakes, so
            // they cannot push it out either.
            int n22 = -(mapWidth * 16 - viewWidth << 8);
            int n23 = -(mapHeight * 16 - viewHeight << 8);
            if (((int[]) cameraObject[0])[0] > 0) ((int[]) cameraObject[0])[0] = 0;
            if (((int[]) cameraObject[0])[0] < n22) ((int[]) cameraObject[0])[0] = n22;
            if (((int[]) cameraObject[0])[1] > 0) ((int[]) cameraObject[0])[1] = 0;
            if (((int[]) cameraObject[0])[1] < n23) ((int[]) cameraObject[0])[1] = n23;
        }
    }

    private static void setCameraTarget(Object[] a0) {
        ((int[]) cameraObject[0])[0] = -((int[]) a0[0])[0] + 26624;
        ((int[]) cameraObject[0])[1] = -((int[]) a0[0])[1] + 25088;
    }

    private static void setScreen(int a0) {
        activeScreen = a0;
    }

    private static void queueScreen(int a0) {
        queuedScreen = a0;
    }

    private static boolean isPausable() {
        // Pausing is possible only when mode is 4, and then only on screen 2 or on screen
        // 0 with no lives left.
        if (mode != 4)
            return false;
        if (activeScreen == 1 || activeScreen == 112)
            return false;
        if (activeScreen == 110 || activeScreen == 10 || activeScreen == 9 || activeScreen == 111)
            return false;
        if (activeScreen == 5 || activeScreen == 11)
            return false;
        if (activeScreen == 2)
            return true;
        if (activeScreen == 0 && lives <= 0)
            return true;
        if (activeScreen != 8)
            return false;
        return false;
    }

    public static int previousIndex = -1;
    public static short[] workBuffer = new short[16384];
    public static int drawCount = 0;
    public static int stageNumber;
    public static int keysHeld;
    public static int checkpointX;
    public static int checkpointY;
    public static int respawnX;
    public static int respawnY;
    public static int dialogLine;
    public static int dialogCount;
    public static int soundId;
    public static int musicId;
    public static int volume;
    public static int killCount;
    public static int secretCount;
    public static int deathCount;
    public static int doorId;
    public static int spawnId;
    public static int bossHealth;
    public static int bossTimer;
    /**
     * Bits: 2 top bar, 4 bottom item bar, 0x20 health bar; -1 marks everything.
     */
    public static int dirtyFlags;
    public static Object[] font;
    public static int[] menuOptions;
    public static int loadTotal;
    public static int messageId;
    public static final int[] itemIcons;
    public static int cutsceneStep;
    public static Object[][] entityTemplates;
    public static boolean timerActive;
    public static boolean timerPaused;
    public static int timeLeft;
    public static byte languageId;
    public static boolean layerByBlock;
    public static int fadeTimer;
    public static final int[] cheatKeys;
    public static int cheatProgress;
    public static int cheatTimeout;
    public static int pickupQueued;
    public static int shownHealth;
	public static byte[] pendingData;
    public static byte[] pickupText;
    public static int pickupHold;
    public static int pickupSlide;
    public static byte[] currentTextBytes;
    public static int currentTextId;
    public static byte[] alertText;
    public static int alertTicks;
    public static int scrollPixelX;
    public static int scrollPixelY;
    /**
     * The map tile at the buffer's logical top-left. The buffer is 16x15 tiles of 16 px (256x240)
     * and wraps at bufferTileX/Y.
     */
    public static int tileOriginX;
    public static int tileOriginY;
    public static int scrollTileX;
    public static int scrollTileY;
    public static int bufferTileX;
    public static int bufferTileY;
    public static boolean fullRefresh;
    public static byte[] decorSet;
    public static byte[] decorFrame;
    public static short[] decorX;
    public static short[] decorY;
    public static boolean[] decorVisible;
    public static int[] layerCounts;
    public static short[] visibleDecor;
    public static int blockX;
    public static int blockY;
    public static short[][] blockDecor;

    /**
     * Returns false with no other effect when no menu is available, and updateGame then runs the
     * frame instead. Caches are released and a collection requested before the menu opens.
     */
    private static boolean openPauseMenu() {
        if (!isPausable()) {
            return false;
        }
        stopSound();
        System.gc();
        resetInput(0);
        openMenu(menuOptions);
        setMode(6);
        return true;
    }

    // Follows the key sequence in cheatKeys; completing it toggles the cheat flag
    private static void checkCheatCode() {
        // A matching key in the current frame advances the sequence and allows 10 more frames for
        // the next one. Ten frames without a match restart it. A key held across frames matches
        // again each frame. cheatProgress stays below cheatKeys.length because it resets on
        // reaching it.
        if ((pressedKeys & cheatKeys[cheatProgress]) != 0) {
            cheatProgress++;
            if (cheatProgress == cheatKeys.length) {
                cheatEnabled = !cheatEnabled;
                cheatProgress = 0;
            }
            cheatTimeout = 10;
            return;
        }
        cheatTimeout--;
        if (cheatTimeout <= 0) {
            cheatTimeout = 10;
            cheatProgress = 0;
        }
    }

    private static void updateGame() {
        if (menuDelay >= 0) {
            menuDelay--;
        }
        // && binds tighter than ||, so the frame runs normally when the pause key bit is clear and
        // menuDelay is not zero, or when openPauseMenu declines. The menu opens when the key is
        // held, or on the frame menuDelay counts down from 1 to exactly 0. Once menuDelay reaches
        // -1 it stops changing.
        if ((pressedKeys & 0x8000) == 0 && menuDelay != 0 || !openPauseMenu()) {
            if (alertTicks > 0) {
                alertTicks--;
                if (alertTicks == 0) {
                    alertText = null;
                }
            }
            if (beaconX != -1) {
                // The bar colour pulses faster the closer the player is to the beacon
                int dx = ((int[]) player[0])[0] - beaconX >> 8;
                int dy = ((int[]) player[0])[1] - beaconY >> 8;
                // Player and beacon positions are 8.8 fixed point, so dx and dy are in pixels, and
                // range is 640 squared. The step runs from 8 at the beacon down to 4 at 640 px or
                // more: 320 px gives 8 - 4 * 102400 / 409600 = 7.
                int distanceSq = dx * dx + dy * dy;
                int range = 409600;
                int step = distanceSq > range ? 4 : distanceSq == 0 ? 8 : 8 - 4 * distanceSq / range;
                // Keeps the current pulse direction. Shifting by 16 applies the step to the red
                // byte of the 0xRRGGBB colour.
                barColorStep = (barColorStep < 0 ? -step : step) << 16;
            }
            // barColor bounces between barColorMin and barColorMax, reversing direction at either
            // end.
            backgroundColor += barColorStep;
            if (backgroundColor >= maxShimmer) {
                backgroundColor = maxShimmer;
                barColorStep = -barColorStep;
            }
            if (backgroundColor <= minShimmer) {
                backgroundColor = minShimmer;
                barColorStep = -barColorStep;
            }
            // While a fade runs, all game logic waits. When it ends, both HUD bars (flags 2 and 4)
            // are marked for redraw.
            if (fadeTimer > 0) {
                fadeTimer--;
                if (fadeTimer <= 0) {
                    dirtyFlags |= 6;
                }
                return;
            }
            switch (activeScreen) {
                case 0:
                    if (codeTimerRunning && !codeAccepted) {
                        countdownTicks--;
                        if (countdownTicks < 0) {
                            startFailureScreen(40);
                        }
                    }
                    if (gameState != 5 && gameState != 6 && (pressedKeys & 0x40000) != 0) {
                        activeTab = findNextTab();
                        dirtyFlags |= 4;
                    }
                    updateActiveSprites();
                    updateObjects();
                    // -1 means no pending state change. States 2 and 5 go through their own setup
                    // instead of a direct assignment.
                    if (queuedScreen != -1) {
                        if (queuedScreen == 2) {
                            beginPlayerInit();
                        } else if (queuedScreen == 5) {
                            beginCodeEntry();
                        } else {
                            activeScreen = queuedScreen;
                        }
                        queuedScreen = 0;
                    }
                    updateCamera();
                    checkCheatCode();
                    break;
                case 1:
                    updateInventory();
                    break;
                case 2:
                    updateRound();
                    checkCheatCode();
                    break;
                case 5:
                    if (codeTimerRunning && !codeAccepted) {
                        countdownTicks--;
                        if (countdownTicks < 0) {
                            startFailureScreen(40);
                        }
                    }
                    updateCodeEntry();
                    checkCheatCode();
                    break;
                case 8:
                    updateGameOver();
                    break;
                case 9:
                    updateFadeOut();
                    break;
                case 10:
                    updateTitle();
                    break;
                // The message and ending states return before finishUpdate.
                case 11:
                    updateFailureScreen();
                    return;
                case 110:
                    updateCutscene();
                    break;
                case 111:
                    endCutscene();
                    break;
                case 112:
                    advanceLinks();
                    return;
                default:
                    break;
            }
            stepFade();
            return;
        }
    }

    /**
     * A repeated id adds to the count of its queued entry. A new id is dropped once pickupQueued
     * reaches pickupIds.length - 1, so the last slot is never filled.
     */
    private static void queuePickup(int itemId) {
        for (int index = 0; index < pickupQueued; index++) {
            if (pickupIds[index] == itemId) {
                pickupCounts[index]++;
                return;
            }
        }
        if (pickupQueued == pickupIds.length - 1) {
            return;
        }
        pickupIds[pickupQueued] = itemId;
        pickupCounts[pickupQueued] = 1;
        pickupQueued++;
    }

    private static void drawHud(Graphics graphics) {
        // Setting bits 2 and 4 here redraws the top and bottom bars on every call. Bit 0x20, the
        // health bar, is set again whenever the bottom bar is drawn.
        dirtyFlags |= 6;
        graphics.setClip(0, 0, 208, 208);
        setGraphics(graphics);
        if ((dirtyFlags & 2) != 0) {
            int specialArea = 0;
            if (((short[]) player[3])[0] >= 63 && ((short[]) player[3])[0] <= 68) {
                specialArea = 1;
            }
            if (gameState == 123 || gameState == 101) {
                specialArea = 1;
            }
            if (activeScreen != 110) {
                graphics.setColor(backgroundColor);
                graphics.fillRect(0, 0, 208, 12);
            }
            if (alertText != null) {
                // Alert text blinks while its timer runs
                if (alertTicks % 4 < 2) {
                    setPalette(font, 3);
                    drawText(font, alertText, 3, 2, 20);
                }
            } else {
                if (currentTextBytes != null && currentTextId != 94 && specialArea == 0 && activeScreen == 0 && fadeTimer <= 0) {
                    setPalette(font, 0);
                    drawText(font, currentTextBytes, 2, 5, 6);
                }
                dirtyFlags &= ~2;
            }
            if (specialArea != 0) {
                byte[] areaText = getStringBytes(67);
                setPalette(font, 0);
                measureText(font, areaText);
                drawText(font, areaText, 104, viewOriginY / 2, 3);
            }
            if (levelIndex == 10) {
                byte[] counterText = concatBytes(getStringBytes(68), new StringBuffer().append(" ").append(itemCounts[5]).append("/").append(3).toString());
                setLineSpacing(font, 2);
                setPalette(font, 0);
                drawText(font, counterText, 188, 5, 10);
            }
            if (currentTextId == 94) {
                measureText(font, getStringBytes(96));
                int barX = 6 + measuredWidth;
                int barOffset = 0;
                int barWidth = 208 - barX - 6;
                setPalette(font, 0);
                drawText(font, getStringBytes(96), 2, 5, 6);
                graphics.setColor(16777215);
                graphics.drawRect(barX, 3, barWidth + 1, 5);
                graphics.setColor(16711680);
                // The fill is proportional to a value out of 3, so 2 fills two thirds of barWidth.
                // barWidth leaves 6 px between the bar and the right edge.
                graphics.fillRect(barX + 1, 4, barWidth * ((int[]) activeBoss[5])[3] / 3, 4);
                dirtyFlags &= ~2;
            }
        }
        if (levelIndex == 10) {
            drawFrame(sprites[6], 12, 197, 8, 0);
        }
        if ((dirtyFlags & 4) != 0) {
            if (activeScreen != 110) {
                graphics.setColor(backgroundColor);
                graphics.fillRect(0, 176, 208, 32);
            }
            int showItems = 1;
            if (isMoving) {
                showItems = 0;
            }
            if ((((int[]) player[0])[6] & 0x80000) != 0) {
                showItems = 0;
            }
            if (gameState >= 120 && gameState <= 123) {
                showItems = 0;
            }
            if (showItems != 0) {
                if (activeTab != -1 && itemCounts[activeTab] > 0) {
                    drawFrame(sprites[1], itemIcons[activeTab], 132 + 2 * hudOffset, 191, 0);
                    if (itemCounts[activeTab] > 1) {
                        String countText = new StringBuffer().append("x").append(Integer.toString(itemCounts[activeTab])).toString();
                        setPalette(font, 0);
                        drawText(font, countText.getBytes(), 145 + 2 * hudOffset, 181, 3);
                    }
                }
                int nextItem;
                if ((nextItem = findNextTab()) != -1 && nextItem != activeTab) {
                    drawFrame(sprites[1], 6, 171 + hudOffset, 184, 0);
                    drawFrame(sprites[1], 1, 171 + hudOffset, 196, 0);
                }
            }
            if (isPausable()) {
                drawFrameAt(sprites[1], graphics, 0, 207, 206, 0);
            }
            dirtyFlags &= ~4;
            dirtyFlags |= 0x20;
        }
        if ((dirtyFlags & 0x20) != 0) {
            graphics.setColor(-9600847);
            graphics.drawRect(44, 180 + hudOffset, 4, 26);
            graphics.setColor(-10334915);
            graphics.fillRect(45, 181 + hudOffset, 3, 25);
            // On a health change the bar is drawn white on an even frame and shownHealth catches
            // up. Bit 0x20 stays set, so the next call redraws it in the normal or poisoned
            // colour.
            if (health != shownHealth && animTick % 2 == 0) {
                // Health bar flashes white when health changes
                shownHealth = health;
                graphics.setColor(-1);
            } else {
                Graphics target;
                int color;
                if (alarmActive) {
                    target = graphics;
                    color = -6291296;
                } else {
                    target = graphics;
                    color = -589787;
                }
                target.setColor(color);
                dirtyFlags &= ~0x20;
            }
            if (health > 0) {
                // The inner area is 25 px tall and the bar grows upward from its bottom. 100
                // health gives 1 + 24 = 25 px, 50 gives 13, and any positive health shows at least
                // 1 px.
                int barHeight = 1 + health * 24 / 100;
                graphics.fillRect(45, 181 + hudOffset + 25 - barHeight, 3, barHeight);
            }
        }
        if (sinkDepth > 0) {
            setPalette(sprites[3], 1);
        }
        drawFrame(sprites[3], 0, 0 - hudOffset, 208, 0);
        setPalette(sprites[3], 0);
        if (pickupSlide == 0 && pickupQueued > 0) {
            // Take the next queued pickup and show it as a sliding notice
            pickupText = concatBytes(pickupCounts[0] == 1 ? "+ " : new StringBuffer().append("+ ").append(pickupCounts[0]).append("x").toString(),
                    getStringBytes(pickupIds[0]));
            // Each notice holds for 20 frames, then slides down over 10. The queue head is removed
            // by shifting the rest forward. The next entry is taken only once the slide reaches 0.
            pickupHold = 20;
            pickupSlide = 10;
            pickupQueued--;
            for (int index = 0; index < pickupQueued; index++) {
                pickupIds[index] = pickupIds[index + 1];
                pickupCounts[index] = pickupCounts[index + 1];
            }
        }
        if (pickupSlide > 0) {
            if (pickupHold > 0) {
                pickupHold--;
            } else {
                pickupSlide--;
            }
            setPalette(font, 0);
            measureText(font, pickupText);
            graphics.setColor(backgroundColor);
            // The bar-colour rectangle erases the previous frame's text. At slide 0 it still
            // clears a 2-pixel strip and no text is drawn.
            graphics.fillRect(51, 208 + hudOffset - pickupSlide - 2, measuredWidth + 4, pickupSlide + 2);
            if (pickupSlide > 0) {
                drawText(font, pickupText, 53, 208 + hudOffset - pickupSlide, 20);
            }
        }
    }

    private static void drawPanels(Graphics graphics) {
        drawDarkness(graphics);
        drawFlashlight(graphics);
        updateFade();
        drawSpriteSwarm();
    }

    private static void renderFrame(Graphics graphics) {
        spriteDrawMode = 0;
        // fullRedraw marks every HUD part dirty and makes scrollTo rebuild the whole tile buffer.
        // It is cleared at the end of the frame.
        if (redrawFlag != 0) {
            dirtyFlags = -1;
        }
        if (redrawFlag != 0) {
            needsRedraw = true;
        }
        switch (activeScreen) {
            case 0:
                drawMap(graphics);
                paintCursor(graphics, true);
                paintScene(graphics);
                paintSprites(graphics);
                paintCursor(graphics, false);
                drawPanels(graphics);
                paintEffects(graphics);
                drawHud(graphics);
                if (codeTimerRunning) {
                    drawTimer(graphics);
                }
                break;
            case 1:
                drawInventory(graphics);
                break;
            case 2:
                // ~0 is all bits, so the scene behind the dialog is redrawn only while some redraw
                // flag is set. Every flag is then cleared.
                if ((dirtyFlags & ~0) != 0) {
                    drawMap(graphics);
                    paintScene(graphics);
                    paintSprites(graphics);
                    drawPanels(graphics);
                    dirtyFlags &= 0;
                }
                paintSlider(graphics);
                break;
            case 5:
                paintCodeEntry(graphics);
                drawTimer(graphics);
                break;
            case 8:
                drawGameOver(graphics);
                break;
            case 9:
                drawFadeOut(graphics);
                break;
            case 10:
                drawTitle(graphics);
                break;
            case 11:
                drawHud(graphics);
                paintFailureScreen(graphics);
                break;
            case 110:
                paintCutscene(graphics);
                paintEffects(graphics);
                if (bossIndex == -1) {
                    dirtyFlags &= ~2;
                    drawHud(graphics);
                }
                break;
            case 111:
                paintPlayfield(graphics);
                drawPanels(graphics);
                drawHud(graphics);
                break;
            case 112:
                paintFrame(graphics);
                break;
            default:
                break;
        }
        if (fadeTimer > 0) {
            drawFade(graphics);
        }
        redrawFlag = 0;
    }

    // Scrolls the tile buffer to the given pixel position, redrawing only the newly exposed strips
    private static void scrollTo(int newScrollX, int newScrollY) {
        boolean refreshAll;
        if (!(refreshAll = needsRedraw)) {
            int delta;
            int tiles;
            int startX;
            // Any negative delta rounds up to whole tiles: -5 gives 1 tile and -20 gives 2. A
            // positive delta must exceed 48, then moves (delta - 33) >> 4 tiles: 70 gives 2 tiles
            // and leaves the view 38 px into the buffer. A shift of 16 tiles or more rebuilds the
            // whole buffer.
            if ((delta = newScrollX - (tileOriginX << 4)) < 0) {
                if ((tiles = -delta + 15 >> 4) >= 16) {
                    refreshAll = true;
                } else {
                    tileOriginX -= tiles;
                    bufferTileX -= tiles;
                    if (bufferTileX < 0) {
                        bufferTileX += 16;
                    }
                    startX = tileOriginX;
                    redrawTiles(startX, tileOriginY, tiles, 15);
                }
            } else if (delta > 48) {
                if ((tiles = delta - 33 >> 4) >= 16) {
                    refreshAll = true;
                } else {
                    tileOriginX += tiles;
                    bufferTileX += tiles;
                    if (bufferTileX >= 16) {
                        bufferTileX -= 16;
                    }
                    // The newly exposed columns are the last tiles of the 16 now covered. Origin
                    // 10 after moving 2 gives columns 24 and 25.
                    startX = tileOriginX + 16 - tiles;
                    redrawTiles(startX, tileOriginY, tiles, 15);
                }
            }
        }
        if (!refreshAll) {
            int delta;
            int tiles;
            int startX;
            int startY;
            // Vertically the buffer has 15 rows and the same rule applies. Upward deltas round up
            // to whole rows. A downward delta must exceed 76, then moves (delta - 49) >> 4 rows,
            // so 100 gives 3. A shift of 15 or more rows forces a full rebuild.
            if ((delta = newScrollY - (tileOriginY << 4)) < 0) {
                if ((tiles = -delta + 15 >> 4) >= 15) {
                    refreshAll = true;
                } else {
                    tileOriginY -= tiles;
                    bufferTileY -= tiles;
                    if (bufferTileY < 0) {
                        bufferTileY += 15;
                    }
                    startX = tileOriginX;
                    startY = tileOriginY;
                    redrawTiles(startX, startY, 16, tiles);
                }
            } else if (delta > 76) {
                if ((tiles = delta - 49 >> 4) >= 15) {
                    refreshAll = true;
                } else {
                    tileOriginY += tiles;
                    bufferTileY += tiles;
                    if (bufferTileY >= 15) {
                        bufferTileY -= 15;
                    }
                    startX = tileOriginX;
                    startY = tileOriginY + 15 - tiles;
                    redrawTiles(startX, startY, 16, tiles);
                }
            }
        }
        if (refreshAll) {
            tileOriginX = newScrollX >> 4;
            tileOriginY = newScrollY >> 4;
            bufferTileX = 0;
            bufferTileY = 0;
            // Near the right or bottom map edge the origin is clamped so the 16x15 window stays
            // inside the map. The remainder goes into the wrap offset instead.
            if (tileOriginX > mapWidth - 16) {
                bufferTileX = tileOriginX - (mapWidth - 16);
                tileOriginX = mapWidth - 16;
            }
            if (tileOriginY > mapHeight - 15) {
                bufferTileY = tileOriginY - (mapHeight - 15);
                tileOriginY = mapHeight - 15;
            }
            redrawTiles(tileOriginX, tileOriginY, 16, 15);
        }
        // redrawTiles, drawTile and drawDecorations narrow this clip, so it is reset to the whole
        // 256x240 buffer.
        backGraphics.setClip(0, 0, 256, 240);
        needsRedraw = false;
        scrollPixelX = newScrollX;
        scrollPixelY = newScrollY;
    }

    // Redraws a rectangle of map tiles into the wrapping 16x15 tile buffer
    private static void redrawTiles(int tileX, int tileY, int width, int height) {
        if (!layerByBlock) {
            for (int index = 0; index < layerCounts[2]; index++) {
                decorVisible[visibleDecor[index]] = false;
            }
            layerCounts[2] = 0;
            // Decoration blocks cover 4x4 tiles, so the tile rectangle is rounded out to blocks,
            // e.g. 16x15 tiles becomes 4x4 blocks. The old layer-2 list is emptied and its
            // visibility flags cleared first.
            collectDecorations(2, tileX / 4, tileY / 4, (width + 4 - 1) / 4, (height + 4 - 1) / 4);
        }
        int endX = tileX + width;
        int endY = tileY + height;
        if (tileX < tileOriginX) {
            tileX = tileOriginX;
        }
        if (endX > tileOriginX + 16) {
            endX = tileOriginX + 16;
        }
        if (tileY < tileOriginY) {
            tileY = tileOriginY;
        }
        if (endY > tileOriginY + 15) {
            endY = tileOriginY + 15;
        }
        if (tileX < endX && tileY < endY) {
            backGraphics.setClip(0, 0, 256, 240);
            setGraphics(backGraphics);
            int rowOffset = tileY * mapWidth;
            // With origin 10, wrap offset 3 and tileX 20, (20 - 10 + 3) % 16 = 13, so x = 208. The
            // clamping above keeps the left operand non-negative.
            int bufferX = (tileX + (bufferTileX - tileOriginX)) % 16 << 4;
            int bufferY = (tileY + (bufferTileY - tileOriginY)) % 15 << 4;
            // Single-column and single-row strips skip the nested loop. drawY and drawX wrap at
            // 240 and 256 as they cross the buffer edge.
            if (width == 1) {
                int drawY = bufferY;
                for (int row = tileY; row < endY; row++) {
                    if (drawY >= 240) {
                        drawY -= 240;
                    }
                    drawTile(tileX + rowOffset, bufferX, drawY);
                    rowOffset += mapWidth;
                    drawY += 16;
                }
            } else if (height == 1) {
                int drawX = bufferX;
                for (int column = tileX; column < endX; column++) {
                    if (drawX >= 256) {
                        drawX -= 256;
                    }
                    drawTile(column + rowOffset, drawX, bufferY);
                    drawX += 16;
                }
            } else {
                int drawX = bufferX;
                for (int column = tileX; column < endX; column++) {
                    if (drawX >= 256) {
                        drawX -= 256;
                    }
                    int cellOffset = rowOffset;
                    int drawY = bufferY;
                    for (int row = tileY; row < endY; row++) {
                        if (drawY >= 240) {
                            drawY -= 240;
                        }
                        drawTile(column + cellOffset, drawX, drawY);
                        cellOffset += mapWidth;
                        drawY += 16;
                    }
                    drawX += 16;
                }
            }
            int fromColumn = (tileX + bufferTileX - tileOriginX) % 16;
            int toColumn = (endX - 1 + bufferTileX - tileOriginX) % 16 + 1;
            int fromRow = (tileY + bufferTileY - tileOriginY) % 15;
            int toRow = (endY - 1 + bufferTileY - tileOriginY) % 15 + 1;
            int clipX;
            int clipY;
            int clipWidth;
            int clipHeight;
            // The redrawn area may wrap around the buffer edges, so decorations are drawn per piece
            if (fromColumn < toColumn) {
                if (fromRow < toRow) {
                    clipX = fromColumn;
                    clipY = fromRow;
                    clipWidth = toColumn - fromColumn;
                    clipHeight = toRow - fromRow;
                } else {
                    drawDecorations(fromColumn, fromRow, toColumn - fromColumn, 15 - fromRow);
                    clipX = fromColumn;
                    clipY = 0;
                    clipWidth = toColumn - fromColumn;
                    clipHeight = toRow;
                }
            } else if (fromRow < toRow) {
                drawDecorations(fromColumn, fromRow, 16 - fromColumn, toRow - fromRow);
                clipX = 0;
                clipY = fromRow;
                clipWidth = toColumn;
                clipHeight = toRow - fromRow;
            } else {
                drawDecorations(fromColumn, fromRow, 16 - fromColumn, 15 - fromRow);
                drawDecorations(fromColumn, 0, 16 - fromColumn, toRow);
                drawDecorations(0, fromRow, toColumn, 15 - fromRow);
                clipX = 0;
                clipY = 0;
                clipWidth = toColumn;
                clipHeight = toRow;
            }
            drawDecorations(clipX, clipY, clipWidth, clipHeight);
            return;
        }
    }

    private static void drawDecorations(int tileX, int tileY, int width, int height) {
        int offsetX = bufferTileX - tileOriginX;
        // Clip pieces left of or above the wrap offset hold map tiles one buffer width further on.
        // Their map-to-buffer offset therefore shifts by a full 16 columns or 15 rows.
        if (tileX < bufferTileX) {
            offsetX -= 16;
        }
        int offsetY = bufferTileY - tileOriginY;
        if (tileY < bufferTileY) {
            offsetY -= 15;
        }
        backGraphics.setClip(tileX << 4, tileY << 4, width << 4, height << 4);
        int baseX = ((offsetX << 4 << 8) - 0 >> 8) + 0;
        // The -3072 and +12 cancel because 3072 >> 8 is 12. baseY is offsetY * 16, e.g. -32 for
        // offsetY -2.
        int baseY = ((offsetY << 4 << 8) - 3072 >> 8) + 12;
        int count = layerCounts[2];
        for (int index = 0; index < count; index++) {
            short decor = visibleDecor[index];
            drawFrame(sprites[decorSet[decor]], decorFrame[decor], baseX + decorX[decor], baseY + decorY[decor], 0);
        }
    }

    private static void drawTile(int tileIndex, int x, int y) {
        // Indices outside the map draw nothing. The tile byte is read unsigned, 0..255, as a frame
        // of sprites[57].
        if (tileIndex >= 0 && tileIndex < mapTileCount) {
            int tile = mapTiles[tileIndex] & 0xff;
            backGraphics.setClip(x, y, 16, 16);
            drawFrame(sprites[57], tile, x, y, 0);
            return;
        }
    }

    private static void drawMap(Graphics graphics) {
        ((int[]) camera[0])[0] = ((int[]) camera[0])[0] * 1 / 1;
        ((int[]) camera[0])[0] &= ~0xff;
        ((int[]) camera[0])[0] = ((int[]) camera[0])[0] * 1 / 1;
        ((int[]) camera[0])[1] = ((int[]) camera[0])[1] * 1 / 1;
        ((int[]) camera[0])[1] &= ~0xff;
        ((int[]) camera[0])[1] = ((int[]) camera[0])[1] * 1 / 1;
        // Camera coordinates are 8.8 fixed point and never positive. The low byte is cleared to
        // snap to whole pixels, then the value is clamped between minX and 0 so the view stays
        // inside the map. A 40-tile-wide map with a 208-pixel view gives minX = -(432 << 8).
        int minX = -(mapWidth * 16 - viewWidth << 8);
        int minY = -(mapHeight * 16 - viewHeight << 8);
        if (((int[]) camera[0])[0] > 0) {
            ((int[]) camera[0])[0] = 0;
        }
        if (((int[]) camera[0])[0] < minX) {
            ((int[]) camera[0])[0] = minX;
        }
        if (((int[]) camera[0])[1] > 0) {
            ((int[]) camera[0])[1] = 0;
        }
        if (((int[]) camera[0])[1] < minY) {
            ((int[]) camera[0])[1] = minY;
        }
        int pixelX = -(((int[]) camera[0])[0] >> 8);
        int pixelY = -(((int[]) camera[0])[1] >> 8);
        int column = pixelX / 64;
        int row = pixelY / 64;
        // Decoration lists are rebuilt whenever the camera enters another 64x64 block
        if (column != blockX || row != blockY) {
            blockX = column;
            blockY = row;
            collectDecorations(0, column, row, 4, 3);
            collectDecorations(1, column, row, 4, 3);
            // With layerByBlock set, layer 2 follows the block position here instead of being
            // rebuilt in redrawTiles.
            if (layerByBlock) {
                for (int index = 0; index < layerCounts[2]; index++) {
                    decorVisible[visibleDecor[index]] = false;
                }
                layerCounts[2] = 0;
                collectDecorations(2, column, row, 4, 3);
            }
        }
        for (int index = 0; index < entityCount; index++) {
            invalidateBounds(objects[index]);
        }
        // Any exception from scrolling or copying the buffer is dropped for this frame.
        // finishMapDraw and the view clip still run.
        try {
            scrollTo(pixelX, pixelY);
            drawScrolledBackground(graphics);
        } catch (Exception ignored) {}
        updateFloatingText();
        graphics.setClip(viewX, viewOriginY, viewWidth, viewHeight);
    }

    public static short[] scratchShorts = new short[100];
    public static int frameCounter = 0;
    public static int animFrame;
    public static final byte[] frameOffsetsX = {-1, -4, 4, 3, -3, 7, -13, -10, -10, 13, 10, 10};
    public static final byte[] frameOffsetsY = {-33, -29, -29, -15, -15, -15, -24, -27, -19, -24, -27, -19};
    public static int cameraStartX;
    public static int textScrollStep;
    public static int targetCount;
    public static final int[] directionDx = {-1, 1, 0, 0};
    public static int nextLevel;
    public static int textOffsetX;
    public static final byte[] levelThresholds = {0, 5, 9, 13, 21, 25, 29, 37, 57};
    public static int animTimer;
    public static int spawnTimer;
    public static Object[] screenFont;
    public static Object[] dialogFont;
    public static short[] tileAttributes;
    public static byte[] paletteMap;
    public static byte soundSetting;
    public static int pendingMode;
    public static byte[] dialogText;
    public static int dialogOffset;
    public static int dialogIcon;
    public static int dialogSlide;
    public static int dialogSlideStep;
    public static int titleTextId;
    public static int titleDelay;
    public static int titlePhase;
    public static int titleFade;
    public static int messageTextId;
    public static boolean messagePending;
    public static boolean endingShown;

    // Copies the 256x240 wrapping back buffer into the view, split where the scroll position wraps.
    private static void drawScrolledBackground(Graphics g) {
        // The back buffer wraps at 256 by 240 pixels. The source offset is folded back only once,
        // so it must stay below twice the buffer size.
        int scrollX = bufferTileX << 4;
        int scrollY = bufferTileY << 4;
        int srcX = (bufferTileX - tileOriginX << 4) + scrollPixelX;
        int srcY = (bufferTileY - tileOriginY << 4) + scrollPixelY;
        if (srcX > 256) srcX -= 256;
        if (srcY > 240) srcY -= 240;

        // A view is split only when its source start lies past the scroll origin and the view
        // would run over the buffer edge. For example, srcX 250 with viewWidth 208 gives a 6-pixel
        // strip from the right edge, then the rest from x 0.
        boolean fitsX = !(srcX >= scrollX && srcX > 256 - viewWidth);
        boolean fitsY = !(srcY >= scrollY && srcY > 240 - viewHeight);

        if (fitsX) {
            if (fitsY) {
                drawBackBufferClipped(g, viewX, viewOriginY, viewWidth, viewHeight, viewX - srcX, viewOriginY - srcY);
            } else {
                int h = 240 - srcY;
                drawBackBufferClipped(g, viewX, viewOriginY, viewWidth, h, viewX - srcX, viewOriginY - srcY);
                drawBackBufferClipped(g, viewX, viewOriginY + h, viewWidth, viewHeight - h, viewX - srcX, viewOriginY + h);
            }
        } else if (fitsY) {
            int w = 256 - srcX;
            drawBackBufferClipped(g, viewX, viewOriginY, w, viewHeight, viewX - srcX, viewOriginY - srcY);
            drawBackBufferClipped(g, viewX + w, viewOriginY, viewWidth - w, viewHeight, viewX + w, viewOriginY - srcY);
        } else {
            int w = 256 - srcX;
            int h = 240 - srcY;
            drawBackBufferClipped(g, viewX, viewOriginY, w, h, viewX - srcX, viewOriginY - srcY);
            drawBackBufferClipped(g, viewX + w, viewOriginY, viewWidth - w, h, viewX + w, viewOriginY - srcY);
            drawBackBufferClipped(g, viewX, viewOriginY + h, w, viewHeight - h, viewX - srcX, viewOriginY + h);
            drawBackBufferClipped(g, viewX + w, viewOriginY + h, viewWidth - w, viewHeight - h, viewX + w, viewOriginY + h);
        }
    }

    private static void drawBackBufferClipped(Graphics g, int clipX, int clipY, int clipW, int clipH, int imgX, int imgY) {
        g.setClip(clipX, clipY, clipW, clipH);
        g.drawImage(backBuffer, imgX, imgY, 0);
    }

    private static void triggerObjectById(int id) {
        // Entities are searched before items. Only the first match with this id at slot 3 is
        // triggered.
        for (int i = 0; i < entityCount; ++i) {
            if (((short[]) entities[i][3])[3] == id) {
                setCursorTarget(entities[i], 0, 0);
                return;
            }
        }
        for (int i = 0; i < staticObjectCount; ++i) {
            if (((short[]) itemSprites[i][3])[3] == id) {
                setCursorTarget(itemSprites[i], 0, 0);
                return;
            }
        }
    }

    private static void drawObjectAtTile(Object[] obj, int frame, int tile) {
        // Converts a linear tile index into pixels. For example, index 37 with width 10 gives
        // column 7 and row 3, so x 112 and y 48.
        int y = tile / mapWidth << 4;
        drawObjectWrapped(obj, frame, tile % mapWidth << 4, y);
    }

    // Draws an object into the wrapping back buffer, limited to the visible tile window.
    private static void drawObjectWrapped(Object[] obj, int frame, int x, int y) {
        // Camera coordinates are fixed point with 8 fraction bits, and a tile is 16 pixels, so the
        // shifts give a tile index. The visible window is then 13 by 10 tiles from there.
        int left = -(((int[]) cameraObject[0])[0] >> 8 >> 4);
        int top = -(((int[]) cameraObject[0])[1] >> 8 >> 4);
        int right = left + 13;
        int bottom = top + 10;
        // The window is clamped to the 16 by 15 tiles the back buffer holds, so nothing is drawn
        // outside the buffered area.
        if (left < tileOriginX) left = tileOriginX;
        if (right > tileOriginX + 16) right = tileOriginX + 16;
        if (top < tileOriginY) top = tileOriginY;
        if (bottom > tileOriginY + 15) bottom = tileOriginY + 15;

        if (left >= right || top >= bottom) return;

        backGraphics.setClip(0, 0, 256, 240);
        // Buffer tile columns wrap modulo 16 and rows modulo 15. When the start index is not below
        // the end index, the range crosses the buffer edge and is drawn as two or four pieces.
        int x0 = (left + bufferTileX - tileOriginX) % 16;
        int x1 = (right - 1 + bufferTileX - tileOriginX) % 16 + 1;
        int y0 = (top + bufferTileY - tileOriginY) % 15;
        int y1 = (bottom - 1 + bufferTileY - tileOriginY) % 15 + 1;
        if (x0 < x1) {
            if (y0 < y1) {
                drawObjectClipped(obj, frame, x, y, x0, y0, x1 - x0, y1 - y0);
            } else {
                drawObjectClipped(obj, frame, x, y, x0, y0, x1 - x0, 240 - y0);
                drawObjectClipped(obj, frame, x, y, x0, 0, x1 - x0, y1);
            }
        } else if (y0 < y1) {
            drawObjectClipped(obj, frame, x, y, x0, y0, 256 - x0, y1 - y0);
            drawObjectClipped(obj, frame, x, y, 0, y0, x1, y1 - y0);
        } else {
            drawObjectClipped(obj, frame, x, y, x0, y0, 256 - x0, 240 - y0);
            drawObjectClipped(obj, frame, x, y, x0, 0, 256 - x0, y1);
            drawObjectClipped(obj, frame, x, y, 0, y0, x1, 240 - y0);
            drawObjectClipped(obj, frame, x, y, 0, 0, x1, y1);
        }
    }

    private static void drawObjectClipped(Object[] obj, int frame, int x, int y, int clipX, int clipY, int clipW, int clipH) {
        int tileX = bufferTileX - tileOriginX;
        // Buffer columns left of the scroll start hold the wrapped part of the map, so their
        // source position is moved back a full buffer width of 16 tiles. Rows are moved back 15
        // tiles.
        if (clipX < bufferTileX) tileX -= 16;

        int tileY = bufferTileY - tileOriginY;
        if (clipY < bufferTileY) tileY -= 15;

        backGraphics.setClip(clipX << 4, clipY << 4, clipW << 4, clipH << 4);
        drawFrameAt(obj, backGraphics, frame,
                ((tileX << 4 << 8) >> 8) + x,
                ((tileY << 4 << 8) - 3072 >> 8) + 12 + y,
                0);
    }

    private static void setMessage(byte[] text, int param) {
        alertText = text;
        alertTicks = param;
        dirtyFlags |= 2;
    }

    private static void showDialog(byte[] text, int offset, int icon, boolean slide) {
        dialogText = text;
        dialogOffset = offset;
        dialogIcon = icon;
        if (slide) {
            dialogSlideStep = 10;
            // The slide starts at 10 pixels per half of offset and drops 10 per drawn frame. For
            // example, offset 7 gives 30, which is gone after three frames.
            dialogSlide = dialogSlideStep * (offset / 2);
            return;
        }
        dialogSlide = 0;
        dialogSlideStep = 0;
    }

    private static void loadText(int textId, int offset, int icon, boolean slide) {
        dialogText = getStringBytes(textId);
        dialogOffset = offset;
        dialogIcon = icon;
        if (slide) {
            dialogSlideStep = 10;
            dialogSlide = dialogSlideStep * (offset / 2);
        } else {
            dialogSlide = 0;
            dialogSlideStep = 0;
        }

        int sound;
        if (icon == 64) {
            // Icon 64 prefixes text 47 and keeps the bare text as the current text. Offset -1
            // suppresses the sound.
            dialogText = concatBytes(getStringBytes(47), "\n");
            dialogText = concatBytes(dialogText, getStringBytes(textId));
            currentTextId = textId;
            currentTextBytes = getStringBytes(textId);
            dirtyFlags |= 2;
            if (offset == -1) return;
            sound = 9;
        } else if (icon == 65) {
            // Text 80 is the icon-65 prefix itself, so it is not prefixed twice.
            if (textId == 80) {
                dialogText = getStringBytes(textId);
            } else {
                dialogText = concatBytes(getStringBytes(80), "\n");
                dialogText = concatBytes(dialogText, getStringBytes(textId));
            }
            currentTextBytes = null;
            currentTextId = -1;
            sound = 10;
        } else {
            // Icons other than 64 and 65 show the text without prefix or sound.
            return;
        }
        playSound(sound);
    }

    private static void drawDialog(Graphics g) {
        paintPlayfield(g);
        g.setColor(0);
        setLineSpacing(dialogFont, 4);

        int maxWidth = 200;
        // An icon takes 16 pixels of text width and moves the text centre 8 pixels right.
        if (dialogIcon != -1) maxWidth -= 16;
        short[] lines = wrapTextLines(dialogFont, dialogText, maxWidth);

        int centerX = 104;
        if (dialogIcon != -1) centerX += 8;

        // lines[0] is the line count. For example, 2 lines of height 12 with spacing 2 give 24 + 2
        // + 10 = 36.
        int boxH = lines[0] * getGlyphHeight(dialogFont) + (lines[0] - 1) * getLineSpacing(dialogFont) + 10;
        int boxY = viewOriginY + (viewHeight - boxH) / 2;
        g.fillRect(0, boxY, 208, boxH);
        setPalette(dialogFont, 0);
        drawLines(dialogFont, dialogText, lines, centerX + dialogSlide, boxY + boxH / 2 - 1, 0, -1, 3);

        if (dialogIcon != -1) {
            // widths of the wrapped lines are stored at every second entry after the line count
            short widest = 0;
            for (int i = 0, j = 2; i < lines[0]; ++i, j += 2) {
                if (lines[j] > widest) widest = lines[j];
            }
            int iconX = centerX - widest / 2 - 16 + dialogSlide;
            if (iconX < 8) iconX = 10;
            drawFrame(spriteSheets[6], dialogIcon, iconX, boxY + boxH / 2, 0);
        }

        // The slide advances after drawing, so the first frame is shown at the full offset.
        dialogSlide -= dialogSlideStep;
        if (dialogSlide <= 0) {
            dialogSlide = 0;
            dialogSlideStep = 0;
        }
    }

    private static void updateTitle() {
        switch (titlePhase) {
            case 0:
                titleCounter++;
                // Phase 0 shows black for 4 ticks. Phase 1 then fades in over 15 steps of alpha 16
                // each.
                if (titleCounter >= 4) {
                    titlePhase = 1;
                    titleFade = 15;
                }
                break;
            case 1:
                if (titleDelay > 0) titleDelay--;
                if (titleFade > 0) titleFade--;
                // Keys are ignored until the delay in titleDelay has counted down.
                if (titleDelay == 0 && (pressedKeys & 0xc020) != 0) {
                    titlePhase = 2;
                    titleCounter = 0;
                }
                break;
            case 2:
                titleCounter += 8;
                // The bars shrink 8 pixels per tick from 104, half the 208-pixel screen, so they
                // open in 13 ticks.
                if (titleCounter >= 104) {
                    setScreen(queuedScreen);
                    queuedScreen = -1;
                    dirtyFlags |= 6;
                }
                break;
            default:
        }
    }

    private static void updateFadeOut() {
        // fadeOutAlpha must not exceed 255, or the shift into the alpha byte overflows. From 255
        // the fade takes 32 ticks.
        fadeOutAlpha -= 8;
        if (fadeOutAlpha <= 0) {
            fadeOutAlpha = 0;
            setScreen(0);
        }
    }

    private static void drawFadeOut(Graphics g) {
        drawMap(g);
        paintScene(g);
        paintSprites(g);
        paintSprites(g);
        drawHud(g);
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        dg.setARGBColor(fadeOutAlpha << 24);
        g.fillRect(0, 0, 208, 208);
    }

    private static void updateGameOver() {
        blinkCounter++;
        if (blinkCounter >= 60) {
            beamVisible = true;
            setScreen(0);
            showTimedText(370, 30);
            needsRedraw = true;
            dirtyFlags |= 6;
        }
    }

    private static void drawFlashFrame(Graphics g) {
        drawMap(g);
        paintScene(g);
        paintSprites(g);
        paintSprites(g);
        // The back buffer is overwritten here, so the map must be rebuilt afterwards.
        needsRedraw = true;
        backGraphics.setColor(0);
        backGraphics.fillRect(0, 0, 208, 208);
        g.drawImage(backBuffer, 0, 0, 0);
    }

    private static void drawGameOver(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 208, 208);
        // The screen stays black for 20 ticks. Until tick 40, the flash frame then shows for 4
        // ticks out of every 8.
        if (blinkCounter < 20) return;

        if (blinkCounter < 40 && blinkCounter % 8 < 4) drawFlashFrame(g);
    }

    private static void drawTitle(Graphics g) {
        byte[] text = getStringBytes(titleTextId);
        short[] lines = wrapTextLines(screenFont, text, 204);
        switch (titlePhase) {
            case 0:
                g.setColor(0);
                g.fillRect(0, 0, 208, 208);
                break;
            case 1:
                g.setClip(0, 0, 208, 208);
                g.setColor(0);
                g.fillRect(0, 0, 208, 208);
                setPalette(screenFont, 0);
                drawWrappedTextOn(screenFont, g, text, lines, 104, 104, 0, -1, 3);
                // Phase 1 drawing keeps titleCounter at 0, so phase 2 always starts with closed
                // bars.
                titleCounter = 0;
                if (titleFade > 0) {
                    g.setClip(0, 0, 208, 208);
                    DirectUtils.getDirectGraphics(g).setARGBColor(titleFade * 16 << 24 | 0);
                    g.fillRect(0, 0, 208, 208);
                }
                if (titleDelay <= 0) paintButtons(g, 37, 38);
                break;
            case 2: {
                drawMap(g);
                paintCursor(g, true);
                paintScene(g);
                paintSprites(g);
                paintSprites(g);
                paintCursor(g, false);
                drawHud(g);
                // black bars opening from the middle
                int barH = 104 - titleCounter;
                g.setColor(0);
                g.setClip(0, 0, 208, barH);
                g.fillRect(0, 0, 208, barH);
                g.setClip(0, 208 - barH, 208, barH);
                g.fillRect(0, 208 - barH, 208, barH);
                break;
            }
            default:
        }
    }

    private static void showMessageScreen(int textId, boolean withMusic) {
        resetInput(0);
        messageTextId = textId;
        messagePending = withMusic;
        setMode(24);
        redrawFlag = -1;
    }

    private static void drawMessageScreen(Graphics g) {
        // The back buffer is repainted only when redrawFlag is set. Otherwise the cached picture
        // is copied.
        if (redrawFlag != 0) {
            redrawFlag = 0;
            backGraphics.setClip(0, 0, 208, 208);
            backGraphics.setColor(0);
            backGraphics.fillRect(0, 0, 208, 208);
            short[] lines = wrapTextLines(screenFont, getStringBytes(messageTextId), 204);
            setPalette(screenFont, 0);
            setLineSpacing(screenFont, 1);
            drawWrappedTextOn(screenFont, backGraphics, getStringBytes(messageTextId), lines, 104, 104, 0, -1, 3);
            // The prompt frame appears only from tick 5, and updateMessageScreen forces one
            // repaint at that tick to add it.
            if (modeFrames >= 5) {
                setPalette(dialogFont, 0);
                drawTableString(dialogFont, backGraphics, 41, 104, 180, 3);
            }
        }
        g.drawImage(backBuffer, 0, 0, 0);
    }

    private static void updateMessageScreen() {
        // Music starts once, on the first tick.
        if (modeFrames == 1 && messagePending) {
            messagePending = false;
            setMusicPlaying(true);
        }
        if (modeFrames < 5) return;

        if (modeFrames == 5) redrawFlag = -1;

        // Input is ignored for the first 5 ticks. After that, any key or tick 61 leaves the
        // screen.
        if (pressedKeys != 0 || modeFrames > 60) {
            redrawFlag = -1;
            leaveMessageScreen();
        }
    }

// === util ===========================================================================================================
    private static boolean isApproaching(Object[] sprite, Object[] other, int dir, int maxDist) {
        int dx = Math.abs(((int[]) sprite[0])[0] - ((int[]) other[0])[0]);
        int dy = Math.abs(((int[]) sprite[0])[1] - ((int[]) other[0])[1]);

        // 4096 is one tile (16 << 8), so sprites within a tile on both axes always count as
        // approaching.
        if (dx < 4096 && dy < 4096) return true;

        switch (dir) {
            // Each direction case requires the other sprite on that side, with the gap along that
            // axis larger than the sideways offset, and within maxDist pixels.
            case 0:
                if (((int[]) other[0])[1] < ((int[]) sprite[0])[1] && ((int[]) sprite[0])[1] - ((int[]) other[0])[1] > dx
                        && dy < maxDist << 8)
                    return true;
                break;
            case 1:
                if (((int[]) other[0])[1] > ((int[]) sprite[0])[1] && ((int[]) other[0])[1] - ((int[]) sprite[0])[1] > dx
                        && dy < maxDist << 8)
                    return true;
                break;
            case 2:
                if (((int[]) other[0])[0] < ((int[]) sprite[0])[0] && ((int[]) sprite[0])[0] - ((int[]) other[0])[0] > dy
                        && dx < maxDist << 8)
                    return true;
                break;
            case 3:
                if (((int[]) other[0])[0] > ((int[]) sprite[0])[0] && ((int[]) other[0])[0] - ((int[]) sprite[0])[0] > dy
                        && dx < maxDist << 8)
                    return true;
                break;
            default:
        }
        return false;
    }

    private static boolean isThreat(Object[] obj) {
        if (obj == null) return false;

        int dx = ((int[]) cameraTemplate[0])[0] - ((int[]) obj[0])[0] >> 8;
        int dy = ((int[]) cameraTemplate[0])[1] - ((int[]) obj[0])[1] >> 8;
        // 10816 is 104 squared, so only objects within a 104-pixel radius of the camera template
        // qualify.
        if (dx * dx + dy * dy > 10816) return false;

        if (((byte[]) obj[2])[3] == 6 && ((int[]) obj[5])[0] != 15
                && ((int[]) obj[5])[0] != 13 && isOnScreen(obj, 1))
            return true;

        if (((byte[]) obj[2])[3] == 13 && ((int[]) obj[5])[0] != 3 && isOnScreen(obj, 1))
            return true;

        if (((byte[]) obj[2])[3] == 8 && ((int[]) obj[5])[0] <= 3 && isOnScreen(obj, 1))
            if (tileTypeAt(((int[]) obj[0])[0], ((int[]) obj[0])[1]) != 6) return true;

        if (((byte[]) obj[2])[3] == 27 && ((int[]) obj[5])[0] != 2
                && (getDirectionBetween(cameraTemplate, obj) ^ direction) != 1 && isOnScreen(obj, 1))
            return true;

        if (((byte[]) obj[2])[3] == 28 && ((int[]) obj[5])[0] == 0 && isOnScreen(obj, 1)) return true;

        return false;
    }

    private static boolean hasLineOfSight(Object[] sprite, Object[] other, boolean bl) {
        int tx1 = ((int[]) sprite[0])[0] >> 8 >> 4;
        int ty1 = ((int[]) sprite[0])[1] >> 8 >> 4;
        int tx2 = ((int[]) other[0])[0] >> 8 >> 4;
        int ty2 = ((int[]) other[0])[1] >> 8 >> 4;

        int steps = Math.abs(tx1 - tx2);
        int stepY = Math.abs(ty1 - ty2);
        if (steps > stepY) {
            stepY = steps;
        }

        if (stepY == 0) return true;

        // The line is sampled at max(|dx|, |dy|) + 1 points in tile steps. Integer division can
        // leave the last sample slightly short of the other sprite.
        int dx = (((int[]) other[0])[0] - ((int[]) sprite[0])[0]) / stepY;
        int dy = (((int[]) other[0])[1] - ((int[]) sprite[0])[1]) / stepY;
        int cx = ((int[]) sprite[0])[0];
        int cy = ((int[]) sprite[0])[1];

        for (int i = 0; i <= stepY; ++i) {
            int t = tileTypeAt(cx, cy);
            // Tile type 4 blocks only when bl is set. Type 3 always blocks.
            if (bl && t == 4) return false;

            if (t == 3) return false;
            cx += dx;
            cy += dy;
        }
        return true;
    }

    private static void findNearestTarget() {
        aimTarget = null;
        int closest = 0;
        for (int i = 0; i < entityCount; ++i) {
            Object[] obj;
            if ((obj = entities[i]) == null || !isThreat(obj)) continue;

            int dx = ((int[]) cameraTemplate[0])[0] - ((int[]) obj[0])[0];
            int dy = ((int[]) cameraTemplate[0])[1] - ((int[]) obj[0])[1];
            if (Math.abs(dx) >= 208 << 8 || Math.abs(dy) >= 164 << 8) continue;

            if (!hasLineOfSight(cameraTemplate, obj, false)) continue;

            // isThreat already limits candidates to about 104 pixels, which keeps these squared
            // fixed-point distances inside int range. The wider 208 by 164 box alone would not.
            int d = dx * dx + dy * dy;
            if (aimTarget == null || d < closest) {
                aimTarget = obj;
                closest = d;
            }
        }

        int dir;
        // aimTarget may still be null here. direction only changes when collideDirection
        // returns something other than -1.
        if ((dir = collideDirection(cameraTemplate, aimTarget)) != -1) direction = dir;
    }

    // Returns a map row without its trailing run of the fill tile, or null if the row is empty.
    private static byte[] extractRow(int i) {
        byte[] row = null;
        int fillStart = mapWidth * i;
        int skip = mapTiles[0] & 255;
        int end = mapWidth;
        int fillEnd;
        // The loop stops at the row start, so the first entry is always kept and count is at least
        // 1. The fill value is the first byte of mapTiles.
        for (fillEnd = fillStart + end - 1; fillEnd > fillStart; --fillEnd)
            if ((mapTiles[fillEnd] & 255) != skip) break;

        int count = fillEnd - fillStart + 1;
        if (count > 0) {
            row = new byte[count];
            System.arraycopy(mapTiles, fillStart, row, 0, count);
        }
        return row;
    }

    private static void loadMapRows(int map) {
        for (int i = 0; i < 14; ++i) {
            // Row 0 of mapTiles is skipped. Map rows 0 to 13 come from mapTiles rows 1 to 14.
            mapData[map][i] = extractRow(i + 1);
        }
    }

    private static void setTile(int i, int map) {
        // Map row entries are never empty, because extractRow keeps at least one byte. This keeps
        // randomInt from receiving zero.
        byte[] tiles = mapData[currentMap][map];
        mapTiles[i] = tiles[randomInt(tiles.length)];

        byte t = paletteMap[mapTiles[i] & 255];
        setTileNibble(i, t);
        // Only the changed tile is redrawn, as a 1 by 1 region.
        redrawTiles(i % mapWidth, i / mapWidth, 1, 1);
    }


/**
 * Game state is kept in statics. runLoadStage builds a level over several calls.
 */
	public static int highlightIndex = -1;
	public static final int maxEntries;
	public static int stageTotal;
	public static int frameDelay;
	public static Image backImage;
	public static int overlayTimer;
	public static int overlayFrame;
	public static byte[] headerData;
	public static Object[][] objectTable;
	public static int previousLevel;
	public static int blinkIndex;
	public static int blinkCountdown;
	public static int fadeOutAlpha;
	public static final int[] levelFlags;
	public static final int[] levelGroups;
	public static final int[] progressLevels;
	public static byte[] eventScript;
	public static boolean refreshNeeded;
	public static int savedX;
	public static int savedY;
	public static int savedDirection;
	public static boolean isBossLevel;
	public static boolean isBonusLevel;
	public static byte[] loadingText;
	public static byte[] loadingSubText;
	public static long stageStartTime;
	public static boolean[] neededSheets;
	public static boolean hasHint;
	public static boolean levelActive;
	
	private static void updateTile(int index)
	{
		if(index < 0 || index >= mapTileCount) return;
		if(tileTypeAtIndex(index) != 6) return;
		// neighbour bits: 8 above, 4 left, 2 right, 1 below
		int mask = 0;
		if(tileTypeAtIndex(index - mapWidth) == 6) mask |= 8;
		if(tileTypeAtIndex(index - 1) == 6) mask |= 4;
		if(tileTypeAtIndex(index + 1) == 6) mask |= 2;
		if(tileTypeAtIndex(index + mapWidth) == 6) mask |= 1;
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
		// tileCode is used as a map index into mapTiles.
		byte code = mapTiles[tileCode];
		byte[] allowed = mapData[currentMap][pattern];
		for(int k=0; k<allowed.length; k++) if(code == allowed[k]) return true;
		return false;
	}
	
	private static void markTileArea(int tile, int type)
	{
		if(tile < 0 || tile >= mapTileCount) return;
		if(tileTypeAtIndex(tile) != 6) return;
		setTile(tile, type);
		if(tileTypeAtIndex(tile + mapWidth) == 7) setTile(tile + mapWidth, type);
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
	 * bytes, so at most 255; a 40×30 map gives mapTileCount 1200.
	 */
	private static void loadLevelHeader()
	{
		byte[] header = readResourceEntry(25 + levelIndex);
		mapWidth = header[0] & 0xFF;
		mapHeight = header[1] & 0xFF;
		mapTileCount = mapWidth * mapHeight;
		System.gc();
		mapTiles = readResourceEntry(0 + levelIndex);
		tileAttrs = new byte[mapTileCount];
		eventScript = readResourceEntry(50 + levelIndex);
		headerData = readResourceEntry(75 + levelIndex);
	}
	
	private static void initLevelData()
	{
		blinkIndex = 0;
		blinkCountdown = 0;
		needsRedraw = true;
		clearSparkles();
		loadScript(headerData);
		for(int index=0; index<mapTileCount; index++)
		{
			// Needs paletteMap from stage 0 and mapTiles from stage 2.
			setTileNibble(index, paletteMap[mapTiles[index] & 0xFF]);
		}
		resetLevel();
		runScriptCommand(112, -1, -1);
	}
	
	private static void setTileNibble(int index, int nibble)
	{
		// Replaces the upper nibble and keeps the lower one. For 0x3A with nibble 5, the result is
		// 0x5A.
		tileAttrs[index] = (byte) ((tileAttrs[index] & 0x0F) | ((nibble & 0x0F) << 4));
	}
	
	private static void enterScreen(int newPhase, int x, int y, int z)
	{
		previousLevel = levelIndex;
		boolean found = false;
		// An action pending from phase 5 carries over. Otherwise it is cleared.
		if(previousLevel != 5) unlockedLevelIndex = -1;
		for(int k=0; k<progressLevels.length; k++)
		{
			if(progressLevels[k] != newPhase) continue;
			// Phase 5 never counts as progress. bestProgress only rises, and unlockedLevelIndex becomes
			// the newly reached index, which paintLevelLoading uses to pick string 70+k.
			if(newPhase != 5)
			{
				found = true;
				if(bestProgress < k+1)
				{
					bestProgress = k+1;
					unlockedLevelIndex = k;
				}
				break;
			}
		}
		if(found)
		{
			shownHealth = health = 100;
		}
		if(levelIndex != newPhase)
		{
			alarmActive = false;
		}
		// Runs while levelIndex still holds the old level.
		syncRecordStore(true);
		// Target 1000 leaves levelIndex unchanged and switches to mode 100.
		if(newPhase == 1000)
		{
			checkpointLevel = -1;
			resetStack();
			setMode(100);
			endingSecondPage = false;
			dirtyFlags = -1;
			redrawFlag = -1;
			return;
		}
		levelIndex = newPhase;
		// Snaps to the 16-pixel grid, then shifts left by 8. For x=37: 32, then 8192. Java
		// division truncates toward zero, so -5 gives 0.
		savedX = (x/16*16)<<8;
		savedY = (y/16*16)<<8;
		savedDirection = z;
		pickLoadingTexts();
		setMode(10);
		takeCheckpoint = true;
		restoreCheckpoint = false;
		refreshNeeded = true;
		dirtyFlags = -1;
	}
	
	private static void resetGame()
	{
		resetState();
		previousLevel = -1;
		levelIndex = 0;
		codeTimerRunning = false;
		alarmActive = false;
		shownHealth = health = 100;
		takeCheckpoint = true;
		restoreCheckpoint = false;
		currentTextBytes = null;
		currentTextId = -1;
		resetLevelState();
	}
	
	private static void resetLevelState()
	{
		redrawFlag = dirtyFlags = -1;
		needsRedraw = true;
		cameraFollowTarget = cameraTemplate;
		cameraMode = 0;
		cameraFollowOffsetX = cameraFollowOffsetY = 0;
		lives = 0;
		pickLoadingTexts();
		unlockedLevelIndex = -1;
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
		currentTextId = -1;
		codeTimerRunning = false;
		while(menuStackTop >= 1) popState();
		pushState();
		resetState();
		previousLevel = -1;
		levelIndex = newPhase;
		takeCheckpoint = true;
		restoreCheckpoint = false;
		shownHealth = health = 100;
		alarmActive = false;
		resetLevelState();
		currentTextBytes = null;
		currentTextId = -1;
	}

	private static void pickLoadingTexts()
	{
		int slot = randomInt(13);
		// Each slot uses two consecutive strings. For slot 3, they are 110 and 111.
		loadingText = getStringBytes(104 + (slot*2));
		loadingSubText = getStringBytes(104 + (slot*2) + 1);
	}

	private static void paintLevelLoading(Graphics g)
	{
		g.setColor(0);
		g.setClip(0, 0, 208, 208);
		g.fillRect(0, 0, 208, 208);
		setPalette(textFont, 0);
		setLineSpacing(textFont, 3);
		int y = 69;
		if(unlockedLevelIndex != -1)
		{
			byte[] bytes = concatBytes(getStringBytes(79), getStringBytes(70 + unlockedLevelIndex));
			setPalette(menuFont, 0);
			setLineSpacing(menuFont, 3);
			short[] shorts = wrapTextLines(menuFont, bytes, 200);
			drawWrappedTextOn(menuFont, g, bytes, shorts, 104, 10, 0, -1, 17);
			// With a pending message shown, the layers start at 104 instead of 69.
			y += 104-69;
		}
		short[] shorts = wrapTextLines(textFont, loadingText, 200);
		int layerHeight = shorts[0] * (getGlyphHeight(textFont) + getLineSpacing(textFont));
		drawWrappedTextOn(textFont, g, loadingText, shorts, 104, y, 0, -1, 3);
		if(loadingSubText != null)
		{
			shorts = wrapTextLines(textFont, loadingSubText, 200);
			// The bottom layer starts half the top layer's height plus 16 below y.
			drawWrappedTextOn(textFont, g, loadingSubText, shorts, 204, y+(layerHeight/2)+16, 0, -1, 24);
		}
		setPalette(textFont, 0);
		drawTableString(textFont, g, 42, 104, 176, 3);
		drawProgressBar(g, 192, modeFrames, 12);
	}

	/**
	 * One stage runs per call, chosen by modeFrames. The stage order is 0 to 14. Stage 1 opens
	 * /d13, stage 2 reads from it, and stage 3 closes it before parsing.
	 */
	private static void runLoadStage()
	{
		switch(modeFrames)
		{
			case 0: {
				stageStartTime = System.currentTimeMillis();
				stopSound();
				for(int i=0; i<51; i++) neededSheets[i] = false;
				hasHint = false;
				neededSheets[1] = true;
				neededSheets[0] = true;
				neededSheets[5] = true;
				neededSheets[6] = true;
				// Items 10 and 11 are not unlocked in phases 8 and 9.
				if(levelIndex != 8 && levelIndex != 9)
				{
					neededSheets[10] = true;
					neededSheets[11] = true;
				}
				neededSheets[3] = true;
				neededSheets[4] = true;
				neededSheets[26] = true;
				neededSheets[12] = true;
				neededSheets[39] = true;
				neededSheets[15] = true;
				if(levelGroups[levelIndex] == 2) neededSheets[31] = true;
				releaseFlashlight();
				if(levelIndex == 22 || levelIndex == 24)
				{
					neededSheets[50] = true;
					initFlashlight();
				}
				if(levelIndex == 18) neededSheets[47] = true;
				if(levelIndex == 5) neededSheets[41] = true;
				// If this group's sheet 57 is already loaded, /d10 is skipped. /d10 entry 2g holds
				// the sprite data for group g and entry 2g+1 holds its palette map.
				if(levelGroups[levelIndex] == currentMap && spriteSheets[57] != null) break;
				loadResourceTable("/d10", true);
				spriteSheets[57] = createSprite();
				loadSprite(spriteSheets[57], readResourceEntry(2 * levelGroups[levelIndex]), 0);
				paletteMap = readResourceEntry(2 * levelGroups[levelIndex] + 1);
				unloadResources();
				return;
			}
			case 6: {
				if(neededSheets[15])
				{
					byte[][] bytes = new byte[5][];
					for(int i=0;i<5;i++) bytes[i] = readResourceEntry(8 + i);
					if(isAllowed(15)) buildPaletteImages(spriteSheets[15], 0, 0, -1, -1);
					setTileRemap(spriteSheets[15], 0, null);
					for(int i=0;i<5;i++) setTileRemap(spriteSheets[15], i+1, bytes[i]);
					if(isAllowed(15)) releaseData(spriteSheets[15]);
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
						neededSheets[args[1]] = true;
						if(args[1] == 8) neededSheets[9] = true;
						if(args[1] == 45) neededSheets[48] = true;
						if(args[1] == 21) neededSheets[49] = true;
						break;
					case 1:
						neededSheets[args[1]] = true;
						break;
					case 2:
						neededSheets[19] = true;
						break;
					case 3:
						neededSheets[18] = true;
						break;
					case 6:
						neededSheets[8] = true;
						break;
					case 4:
						neededSheets[16] = true;
						neededSheets[17] = true;
						break;
					case 5:
						neededSheets[44] = true;
						break;
					case 7:
						neededSheets[37] = true;
						break;
					case 8:
						neededSheets[38] = true;
						break;
					case 15:
						neededSheets[28] = true;
						break;
					case 22:
						neededSheets[7] = true;
						break;
					case 23:
						neededSheets[22] = true;
						break;
					case 24:
						neededSheets[30] = true;
						break;
					case 25:
						neededSheets[23] = true;
						break;
					case 27:
						neededSheets[24] = true;
						break;
					case 29:
						if(levelIndex == 9)
						{
							neededSheets[27] = true;
						}
						break;
					case 36:
						neededSheets[34] = true;
						break;
					case 37:
						neededSheets[35] = true;
						break;
					case 38:
						neededSheets[10] = true;
						break;
					case 39:
						neededSheets[2] = true;
						break;
					case 43:
						neededSheets[43] = true;
						break;
					case 44:
						neededSheets[42] = true;
						break;
					case 46:
						neededSheets[33] = true;
						break;
					case 50:
						neededSheets[8] = true;
						hasHint = true;
						break;
					case 51:
						neededSheets[15] = true;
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
					if(ij != 0) neededSheets[22] = true;
					if(ik != 0) neededSheets[27] = true;
					neededSheets[14] = true;

						break;
					}
				}
				// Sheets for items not unlocked are dropped. 8, 9 and 16 are always cleared so
				// stages 5 and 7 reload them, since stage 11 paints into those three.
				for(i=0; i<51; i++) if(!neededSheets[i]) spriteSheets[i] = null;
				spriteSheets[9] = spriteSheets[8] = spriteSheets[16] = null;
				System.gc();
				return;
			}
			case 7: {
				loadResourceTable("/d6", false);
				for(int i=0; i<6; i++)
				{
					if(neededSheets[16 + i] && spriteSheets[16 + i] == null)
					{
						spriteSheets[16 + i] = createSprite();
						loadSprite(spriteSheets[16 + i], readResourceEntry(i), 0);
					}
				}
				unloadResources();
				return;
			}

			case 12: {
				if(levelGroups[levelIndex] != currentMap)
				{
					if(isAllowed(57))
					{
						buildPaletteImages(spriteSheets[57], 0, 0, -1, -1);
						releaseData(spriteSheets[57]);
					}
					// Recording the group here makes stage 0 skip reloading /d10 on the next load
					// of the same group.
					currentMap = levelGroups[levelIndex];
				}
				System.gc();
				return;
			}
			case 4: {
				loadResourceTable("/d4", false);
				for(int i=0; i<7; i++)
				{
					if(neededSheets[1 + i] && spriteSheets[1 + i] == null)
					{
						spriteSheets[1 + i] = createSprite();
						loadSprite(spriteSheets[1 + i], readResourceEntry(i), 0);
					}
				}
				unloadResources();
				return;
			}
			case 5: {
				loadResourceTable("/d5", false);
				for(int i=0; i<8; i++)
				{
					if(neededSheets[8 + i] && spriteSheets[8 + i] == null)
					{
						spriteSheets[8 + i] = createSprite();
						loadSprite(spriteSheets[8 + i], readResourceEntry(i), 0);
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
					if(neededSheets[22 + i] && spriteSheets[22 + i] == null)
					{
						spriteSheets[22 + i] = createSprite();
						loadSprite(spriteSheets[22 + i], readResourceEntry(i), 0);
					}
				}
				unloadResources();
				return;
			}
			case 9: {
				loadResourceTable("/d8", false);
				for(int i=0; i<5; i++)
				{
					if(neededSheets[31 + i] && spriteSheets[31 + i] == null)
					{
						spriteSheets[31 + i] = createSprite();
						loadSprite(spriteSheets[31 + i], readResourceEntry(i), 0);
					}
				}
				unloadResources();
				return;
			}
			case 10: {
				loadResourceTable("/d9", false);
				for(int i=0; i<15; i++)
				{
					if(neededSheets[36 + i] && spriteSheets[36 + i] == null)
					{
						spriteSheets[36 + i] = createSprite();
						loadSprite(spriteSheets[36 + i], readResourceEntry(i), 0);
					}
				}
				if(neededSheets[38])
				{
					byte[][] bytes = new byte[1][];
					for(int i=0;i<1;i++) bytes[i] = readResourceEntry(15 + i);
					if(isAllowed(38)) buildPaletteImages(spriteSheets[38], 0, 0, -1, -1);
					setTileRemap(spriteSheets[38], 0, null);
					for(int i=0;i<1;i++) setTileRemap(spriteSheets[38], i+1, bytes[i]);
					if(isAllowed(38)) releaseData(spriteSheets[38]);
				}
				unloadResources();
				return;
			}
			case 11: {
				if(neededSheets[9] && !isAllowed(9)) setPalette(spriteSheets[9], levelGroups[levelIndex] == 1 ? 1 : 0);
				for(int i=1; i<51; i++)
				{
					if(spriteSheets[i] != null && (byte[])spriteSheets[i][29] != null && isAllowed(i))
					{
						if(i == 9)
						{
							if(levelGroups[levelIndex] == 1)
							{
								buildPaletteImages(spriteSheets[i], 1, 0, -1, -1);
								buildPaletteImages(spriteSheets[i], 0, 0, -1, 1);
							}
							else
							{
								buildPaletteImages(spriteSheets[i], 0, 0, -1, -1);
							}
						}
						else if(i == 8)
						{
							buildPaletteImages(spriteSheets[i], 0, 0, -1, -1);
							if(hasHint)
							{
								// The temporary buffer is sized from header field 2. It exists
								// only while cells 6 to 14 are stamped, with spriteDrawMode held at 3, and
								// is released afterwards.
								spriteSheets[i][8] = new byte[((int[])spriteSheets[i][0])[2]];
								spriteDrawMode = 3;
								for(int j=6; j<=14; j++)
								{
									int cellCount = getFrameCount(spriteSheets[i], j);
									for(int k=0; k<cellCount; k++)
									{
										drawSpriteAt(spriteSheets[i], j, k, 0, 0, 0);
									}
								}
								spriteDrawMode = 0;
								buildPaletteImages(spriteSheets[i], 1, 0, -1, -1);
								spriteSheets[i][8] = null;
								System.gc();
							}
						}
						else if(i == 16)
						{
							spriteSheets[i][8] = new byte[((int[])spriteSheets[i][0])[2]];
							spriteDrawMode = 3;
							if(levelIndex == 0)
							{
								drawFrame(spriteSheets[i], 0, 0, 0, 0);
								drawFrame(spriteSheets[i], 15, 0, 0, 0);
							}
							else if(levelIndex == 1)
							{
								drawFrame(spriteSheets[i], 1, 0, 0, 0);
								drawFrame(spriteSheets[i], 15, 0, 0, 0);
							}
							else for(int j=2; j<=12; j++) drawFrame(spriteSheets[i], j, 0, 0, 0);
							spriteDrawMode = 0;
							buildPaletteImages(spriteSheets[i], 0, 0, -1, -1);
							spriteSheets[i][8] = null;
							System.gc();
						}
						else if(i == 3) continue;
						else
						{
							for(int j=0; j<((int[])spriteSheets[i][0])[5]; j++)
							{
								buildPaletteImages(spriteSheets[i], j, 0, -1, -1);
							}
						}
						releaseData(spriteSheets[i]);
					}
				}
				if(neededSheets[50])
				{
					cacheModulePixels(spriteSheets[50], 0, 0, -1, -1);
					releaseData(spriteSheets[50]);
				}
				System.gc();
				return;
			}
			case 14: {
				long elapsed = System.currentTimeMillis() - stageStartTime;
				// When pressedKeys is 0, this stage repeats until 6 seconds have passed since stage
				// 0. A zero or negative elapsed time goes straight through.
				if(pressedKeys == 0 && elapsed > 0 && elapsed < 6000) 
				{
					modeFrames--;
					return;
				}
				stopSound();
				// Music restarts only when the level group differs from the previous level's
				// group.
				if(previousLevel < 0 || levelGroups[previousLevel] != levelGroups[levelIndex]) playSound(7);
				resetInput(4);
				setMode(4);
				setScreen(0);
				updateObjects();
				// Key 110 advances ticks until letterboxHeight reaches 16.
				if(activeScreen == 110) while(letterboxHeight < 16) updateCutscene();
				else updateActiveSprites();
				if(levelIndex != previousLevel)
				{
					if(levelIndex == 0)
					{
						queuedScreen = activeScreen;
						setScreen(10);
						titleTextId = 130;
						titleDelay = 40;
						titlePhase = 0;
						titleCounter = 0;
					}
					else if(levelIndex == 19)
					{
						queuedScreen = activeScreen;
						setScreen(10);
						titleTextId = 133;
						titleDelay = 40;
						titlePhase = 0;
						titleCounter = 0;
					}
					else if(levelIndex == 22)
					{
						queuedScreen = activeScreen;
						setScreen(10);
						titleTextId = 134;
						titleDelay = 40;
						titlePhase = 0;
						titleCounter = 0;
					}
					else if(levelIndex == 16)
					{
						fadeOutAlpha = 255;
						setScreen(9);
					}
					previousLevel = levelIndex;
				}
			}
		}
	}


    public static final byte[] jitterOffsets = {-1, -4, 4, 3, -3, 7, -13, -10, -10, 13, 10, 10};
    public static Object[] spareSprite; // number of slot records read from the level script

    public static int moveStep;
    public static int turnCounter;
    public static int rotation;
    public static int gaugeValue;
    public static int gaugeMax;
    public static boolean dirty;
    public static int animStep;
    public static int animPhase;
    public static int menuRow;
    public static int menuColumn;
    public static Object[][] menuTable;
    public static int failureTextId;

    public static boolean endingSecondPage;
    public static int deferredCount;
    public static Object[][] deferredObjects;
    public static Object[][] group3Objects;
    public static byte[] pickupKind;
    public static int[] drawOrder;
    public static short[][] entryTables;
    public static byte[] checkpointObjects;
    public static byte[] checkpointInventory;
    public static byte[] checkpointLevelState;
    public static byte[] checkpointTiles;

    public static boolean darknessActive;
    public static byte[][] byteTable;

    private static void resetLevel() {
        resetInput(4);
        releaseDarkness();
        clearSnow(true);
        viewOriginY = 12;
        viewHeight = 164;
        attachedEntity = null;
        aimTarget = null;
        hudOffset = 0;
        deferring = false;
        currentTarget = -1;
        actorCount = 0;
        blockCount = 0;
        group4Count = 0;
        isMoving = false;
        holdTicks = 0;
        int pos = 0;
        hitEntity = null;
        int[] args = new int[14];
        int[] points = new int[60];
        clearEntities();
        areaCount = 0;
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
                    obj = createGameObject((byte) 50, args, 19, x, y, extra);
                    break;
                case 3:
                    obj = createGameObject((byte) 51, args, 18, x, y, extra);
                    insertObject(obj, (byte) 2);
                    continue;
                case 4:
                    obj = createGameObject((byte) 52, args, 16, x, y, extra);
                    insertObject(obj, (byte) 7);
                    continue;
                case 5:
                    obj = createGameObject((byte) 55, args, 44, x, y, extra);
                    insertObject(obj, (byte) 2);
                    continue;
                case 6:
                    obj = createGameObject((byte) 24, args, 8, x, y, extra);
                    insertObject(obj, (byte) 2);
                    continue;
                case 7:
                    obj = createGameObject((byte) 4, args, 37, x, y, extra);
                    break;
                case 8:
                    obj = createGameObject((byte) 26, args, 38, x, y, extra);
                    break;
                case 9:
                    addStatic(createGameObject((byte) 41, args, -1, x, y, extra));
                    continue;
                case 10:
                    addStatic(createGameObject((byte) 30, args, -1, x, y, extra));
                    continue;
                case 11:
                    addStatic(createGameObject((byte) 31, args, -1, x, y, extra));
                    continue;
                case 12:
                    addStatic(createGameObject((byte) 32, args, -1, x, y, extra));
                    continue;
                case 13:
                    obj = createGameObject((byte) 33, args, 6, x, y, extra);
                    hitEntity = obj;
                    addStatic(obj);
                    continue;
                case 14:
                    obj = createGameObject((byte) 34, args, -1, x, y, extra);
                    hitEntity = obj;
                    addStatic(obj);
                    continue;
                case 15:
                    addStatic(createGameObject((byte) 35, args, -1, x, y, extra));
                    continue;
                case 16:
                    addStatic(createGameObject((byte) 36, args, -1, x, y, extra));
                    continue;
                case 17:
                    addStatic(createGameObject((byte) 37, args, -1, x, y, extra));
                    continue;
                case 18:
                    addStatic(createGameObject((byte) 38, args, -1, x, y, extra));
                    continue;
                case 19:
                    addStatic(createGameObject((byte) 39, args, -1, x, y, extra));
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
                    obj = createGameObject((byte) 4, args, 0, x, y, extra);
                    // An args[0] above 21 leaves the byte that createGameObject set.
                    if (args[0] <= 21) {
                        ((byte[]) obj[2])[4] = (byte) args[0];
                    }

                    byte kind = 6;
                    if (args[1] == 10) {
                        kind = 2;
                    }

                    insertObject(obj, kind);
                    // Listed with its kind for updateObjects, which fails the level (phase 51)
                    // once a kind-2 person is left more than 416 px behind.
                    loadedSprites[loadedCount] = obj;
                    pickupKind[loadedCount++] = kind;
                    continue;
                case 22:
                    obj = createGameObject((byte) 5, args, 0, x, y, extra);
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
                    obj = createGameObject((byte) 6, args, 22, x, y, extra);
                    actors[actorCount++] = obj;
                    break;
                case 24:
                    obj = createGameObject((byte) 7, args, 30, x, y, extra);
                    break;
                case 25:
                    obj = createGameObject((byte) 8, args, 23, x, y, extra);
                    break;
                case 26:
                    obj = createGameObject((byte) 9, args, 11, x, y, extra);
                    if (args[0] == 0) {
                        setAnimation(obj, 6);
                        insertObject(obj, (byte) 2);
                        continue;
                    }
                    break;
                case 27:
                    obj = createGameObject((byte) 10, args, 24, x, y, extra);
                    insertObject(obj, (byte) 2);
                    continue;
                case 28:
                    obj = createGameObject((byte) 11, args, 6, x, y, extra);
                    break;
                case 29:
                    obj = createGameObject((byte) 13, args, 27, x, y, extra);
                    break;
                case 36:
                    obj = createGameObject((byte) 87, args, 34, x, y, extra);
                    insertObject(obj, (byte) 2);
                    continue;
                case 37:
                    obj = createGameObject((byte) 88, args, 35, x, y, extra);
                    insertObject(obj, (byte) 7);
                    continue;
                case 38:
                    obj = createGameObject((byte) 89, args, 10, x, y, extra);
                    break;
                case 39:
                    obj = createGameObject((byte) 4, args, 2, x, y, extra);
                    break;
                case 43:
                    obj = createGameObject((byte) 29, args, 43, x, y, extra);
                    insertObject(obj, (byte) 4);
                    continue;
                case 44:
                    addStatic(createGameObject((byte) 40, args, -1, x, y, extra));
                    continue;
                case 45:
                    addStatic(createGameObject((byte) 42, args, -1, x, y, extra));
                    continue;
                case 46:
                    obj = createGameObject((byte) 27, args, 33, x, y, extra);
                    break;
                case 47:
                    obj = createGameObject((byte) 47, args, -1, x, y, extra);
                    break;
                case 48:
                    addStatic(createGameObject((byte) 44, args, -1, x, y, extra));
                    continue;
                case 49:
                    addStatic(createGameObject((byte) 43, args, -1, x, y, extra));
                    continue;
                case 50:
                    obj = createGameObject((byte) 70, args, 8, x, y, extra);
                    break;
                case 51:
                    obj = createGameObject((byte) 80, args, 15, x, y, extra);
                    // Inserted with the kind byte that createGameObject stored. It is then listed
                    // in group4 when args[0] is 3 or 4, and in group3 otherwise.
                    insertObject(obj, ((byte[]) obj[2])[2]);
                    if (args[0] == 3 || args[0] == 4) {
                        group4Objects[group4Count++] = obj;
                    } else {
                        group3Objects[blockCount++] = obj;
                    }
                    continue;
                case 60:
                    areaIds[areaCount] = extra;
                    areaMinX[areaCount] = x << 8;
                    areaMinY[areaCount] = y << 8;
                    // Addition binds before the shift. For example, x 10 with args[0] 5 gives 15
                    // << 8 = 3840, the point offset from the one stored above. At most 32 such
                    // records fit.
                    areaMaxX[areaCount] = x + args[0] << 8;
                    areaMaxY[areaCount] = y + args[1] << 8;
                    areaCount++;
                    continue;
                case 61:
                    obj = createGameObject((byte) 21, args, 6, x, y, extra);
                    insertObject(obj, (byte) 7);
                    continue;
                case 70:
                    obj = createGameObject((byte) 90, args, 14, x, y, extra);
                    insertObject(obj, (byte) 2);
                    continue;
                case 82:
                    obj = createGameObject((byte) 60, args, -1, x, y, extra);
                    break;
                default:
                    continue;
            }

            queueObject(obj);
        }

        if (levelIndex == 18) {
            initDarkness();
            darknessActive = false;
        }

        // On this path the blobs from saveState are unpacked after the script objects exist and
        // before applyObjectState runs on them. refreshNeeded is cleared here, so the
        // saved-position block below runs only if something later sets it again.
        if (restoreCheckpoint) {
            unpackTables(checkpointObjects);
            unpackState(checkpointInventory);
            unpackSaveData(checkpointLevelState);
            refreshNeeded = false;
        }

        // 514 is the size of allObjects. Every placed object gets applyObjectState once. Type 80
        // objects whose first state int is 9 also clear the tile nibble under them.
        for (int slot = 0; slot < 514; slot++) {
            Object[] obj;
            if ((obj = allObjects[slot]) != null) {
                applyObjectState(obj);
                if (((byte[]) obj[2])[3] == 80 && ((int[]) obj[5])[0] == 9) {
                    setTileNibble(tileIndexAt(((int[]) obj[0])[0], ((int[]) obj[0])[1]), 0);
                }
            }
        }

        buildCellGrid();
        if (restoreCheckpoint) {
            // Applied after buildCellGrid so the saved tile bytes replace the freshly built ones.
            applyTileTypes(checkpointTiles);
        }

        // Cleared so the next rebuild reads only the script, unless restoreCheckpoint is set again
        // (updateFailureScreen does this).
        restoreCheckpoint = false;
        // While the code timer runs, countdownTicks is kept at 300 or more.
        if (codeTimerRunning && countdownTicks < 300) {
            countdownTicks = 300;
        }

        resetPlayerState(cameraTemplate);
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
            direction = savedDirection;
            refreshNeeded = false;
            snapToTileCenter(cameraTemplate);
            setCameraTarget(cameraTemplate);
        }

        // The snapshot is taken right after a fresh build. updateFailureScreen sets
        // restoreCheckpoint and clears takeCheckpoint, so a rebuild after it restores this snapshot
        // instead of retaking it.
        if (takeCheckpoint) {
            saveState();
            takeCheckpoint = false;
        }

        cameraFollowTarget = cameraTemplate;
        cameraMode = 0;
        cameraFollowOffsetX = 0;
        cameraFollowOffsetY = 0;
    }

    /**
     * Packs the level into the four blobs that resetLevel unpacks when restoreCheckpoint is set.
     * checkpointTiles holds the tile bytes that are applied after buildCellGrid.
     */
    private static void saveState() {
        checkpointLevel = (byte) levelIndex;
        checkpointObjects = packTables();
        checkpointTiles = buildTileBytes();
        checkpointInventory = packState();
        checkpointLevelState = packSaveData();
    }

    private static void startFailureScreen(int param) {
        failureTextId = param;
        setMode(4);
        queuedScreen = -1;
        setScreen(11);
        screenTimer = 0;
        // Any nonzero value forces a repaint, because the painters test against 0.
        redrawFlag = -1;
        dirtyFlags = -1;
    }

    /**
     * The sound changes at tick 5. From tick 7 on, a nonzero pressedKeys rebuilds the level from
     * the saved blobs and switches to mode 10.
     */
    private static void updateFailureScreen() {
        screenTimer++;
        if (screenTimer == 5) {
            stopSound();
            playSound(8);
        }

        if (screenTimer > 6 && pressedKeys != 0) {
            restoreCheckpoint = true;
            takeCheckpoint = false;
            pickLoadingTexts();
            unlockedLevelIndex = -1;
            setMode(10);
            dirtyFlags = -1;
            redrawFlag = -1;
        }
    }

    private static void paintFailureScreen(Graphics screen) {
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
            setGraphics(backGraphics);
            setPalette(menuFont, 0);
            drawWholeText(menuFont, getStringBytes(failureTextId), 104, 94, 3);
        }

        if (dirty) {
            screen.setColor(0);
            screen.fillRect(0, 0, 208, 208);
            setPalette(menuFont, 0);
            drawWholeText(menuFont, getStringBytes(failureTextId), 104, 94, 3);
        } else {
            screen.drawImage(backBuffer, 0, 0, 0);
        }

        setGraphics(screen);
        // Alternates cursor 0 and 1 every 4 ticks, a blink with an 8-tick period.
        setPalette(textFont, animTick % 8 < 4 ? 0 : 1);
        drawText(textFont, getStringBytes(41), 104, 114, 3);
    }

    private static void paintEndingScreen(Graphics screen) {
        if (redrawFlag != 0) {
            backGraphics.setColor(0);
            backGraphics.fillRect(0, 0, 208, 208);
            byte[] text = getStringBytes(endingSecondPage ? 437 : 43);
            short[] lines = wrapTextLines(menuFont, text, 198);
            setPalette(menuFont, 0);
            drawWrappedTextOn(menuFont, backGraphics, text, lines, 104, 104, 0, -1, 3);
            if (screenTimer >= 30) {
                setPalette(textFont, 0);
                drawTableString(textFont, backGraphics, 41, 104, 180, 3);
            }
        }

        screen.drawImage(backBuffer, 0, 0, 0);
    }

    private static void updateEndingScreen() {
        screenTimer++;
        // At tick 30 the back buffer is redrawn so that paintEndingScreen adds the prompt sprite.
        if (screenTimer == 30) {
            redrawFlag = -1;
        }

        // The first nonzero pressedKeys after tick 30 switches the text to 437 and restarts the
        // count. The next one lays out the menu and enters mode 2.
        if (screenTimer >= 30 && pressedKeys != 0) {
            if (!endingSecondPage) {
                endingSecondPage = true;
                screenTimer = 0;
                redrawFlag = -1;
            } else {
                layoutMenu(mainMenu, 1);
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
    private static int findObjectSlotById(int id) {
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
            if (entityCount == 450) {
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
            int insertAt = entityCount;
            // Scans back only past entries of a higher kind, so a new object lands after existing
            // ones of the same kind. For example, kinds 2,2,6,7 plus a 6 gives 2,2,6,6,7.
            while (insertAt > 0 && ((byte[]) entities[insertAt - 1][2])[2] > kind) {
                insertAt--;
            }

            for (int j = entityCount; j > insertAt; j--) {
                entities[j] = entities[j - 1];
            }

            entities[insertAt] = obj;
            entityCount++;

            // drawOrder is reset to identity after every insertion.
            for (int i = 0; i < entityCount; i++) {
                drawOrder[i] = i;
            }

            // Types 4 and 5 are also tracked in personAndEnemyActors, capped at 64.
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
        if (staticObjectCount == 64) {
            return;
        }

        for (int i = 0; i < 514; i++) {
            if (allObjects[i] == null) {
                allObjects[i] = obj;
                break;
            }
        }

        itemSprites[staticObjectCount] = obj;
        staticObjectCount++;
    }

    private static void addSpawn(Object[] obj) {
        if (personAndEnemyCount == 64) {
            return;
        }

        personAndEnemyActors[personAndEnemyCount] = obj;
        personAndEnemyCount++;
    }

    private static void updateObjects() {
        int removed = 0;
        // While deferring is true, insertObject only queues, so objects spawned during
        // updateObject do not shift entities in this loop. They are inserted at the end with the
        // kind already stored in them.
        deferring = true;
        int i;
        Object[] obj;
        for (i = 0; i < entityCount; i++) {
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
        updatePlayer(cameraTemplate);
        if (actorCount > 1) {
            checkBeastCollisions();
        }

        // compact the entity list after removals
        if (removed > 0) {
            // Compaction keeps survivors in their relative order, so the kind sort still holds.
            // For example, A,null,B,null,C becomes A,B,C, and the count drops from 5 to 3.
            i = 0;

            int j;
            for (j = 0; j < entityCount; j++) {
                if (entities[j] == null) {
                    if (i <= j) {
                        i = j + 1;
                    }

                    while (i < entityCount && entities[i] == null) {
                        i++;
                    }

                    if (i == entityCount) {
                        break;
                    }

                    entities[j] = entities[i];
                    entities[i] = null;
                }
            }

            entityCount -= removed;

            for (j = 0; j < entityCount; j++) {
                drawOrder[j] = j;
            }
        }

        for (i = 0; i < staticObjectCount; i++) {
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
                    startFailureScreen(51);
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


/**
 * Canvas that paints the scene, cursor and effects from static state, and keeps a grid of 64-px
 * cells that lists which cell entries touch each cell.
 */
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

    public static int[] sortKeys;

    public static short cursorOffsetX, cursorOffsetY;

    public static int cellEntryCount;

    public static byte[] entryKind;

    public static byte[] entryIndex;

    public static byte[] entryLayer;

    public static short[] entryX, entryY;

    public static boolean[] entryListed;

    public static short[] cellItems;

    public static short[] cellStart;

    public static int[] listedEntryCounts;

    public static short[] extraIndices;
    public static int cachedTileX, cachedTileY;


    public static int gridWidth, gridHeight;

    public static short[][] patternTiles;


    private static void paintScene(Graphics graphics) {
        for (int index = 0; index < entityCount; index++) {
            drawOrder[index] = index;
        }
        // sort key: draw layer, then y, then x, then the low byte of the object's priority
        for (int index = 0; index < entityCount; index++) {
            // Positions are fixed point with 8 fractional bits, so >> 8 gives pixels. Example:
            // layer 1, y 20 px, x 10 px and priority 3 give 0x10000000 + 0x500000 + 0xA00 + 3. The
            // fields overlap once x or y reaches 1024 px or the layer reaches 8.
            sortKeys[index] = (((byte[]) entities[index][2])[2] << 28)
                    + (((int[]) entities[index][0])[1] >> 8 << 18)
                    + (((int[]) entities[index][0])[0] >> 8 << 8)
                    + (((short[]) entities[index][3])[3] & 0xff);
        }
        sortDrawOrder(0, entityCount - 1);

        // Items of kind 30 are held back and drawn last, above everything else.
        for (int index = 0; index < staticObjectCount; index++) {
            if (((byte[]) itemSprites[index][2])[3] != 30) {
                paintObject(itemSprites[index], graphics);
            }
        }
        for (int index = 0; index < entityCount; index++) {
            if (entities[index] != null
                    && ((byte[]) entities[index][2])[3] == 5
                    && isOnScreen(entities[index], 1)
                    && (((int[]) entities[index][0])[6] & 0x40000) == 0) {
                drawVisionCone(entities[index], graphics);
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
        int animCount = listedEntryCounts[0];
        int animPos = 0;
        int k;
        for (k = 0; k < entityCount; k++) {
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
            if (isOnScreen(obj, 1)) {
                paintObject(obj, graphics);
            }
        }
        // Cell entries left over lie below every entity and are drawn on top.
        for (; animPos < animCount; animPos++) {
            paintEntry(graphics, animList[animPos]);
        }
        final int extraTotal = listedEntryCounts[1];
        for (k = 0; k < extraTotal; k++) {
            paintEntry(graphics, extraIndices[k]);
        }
        for (k = 0; k < staticObjectCount; k++) {
            if (((byte[]) itemSprites[k][2])[3] == 30) {
                paintObject(itemSprites[k], graphics);
            }
        }
        // Marker colour is red by default, green at exactly 100 hp and orange above 40. Kind 28 is
        // raised 16 px and kind 27 gets no marker.
        if (aimTarget != null) {
            final int[] bounds = getBounds(aimTarget);
            int spriteX = (((int[]) cameraObject[0])[0] + ((int[]) aimTarget[0])[0] >> 8) + viewOriginX;
            int spriteY = (((int[]) cameraObject[0])[1] + (bounds[1] + bounds[3]) / 2 >> 8) + viewOriginY;
            int color = 0xFF0000;
            if (((byte[]) aimTarget[2])[3] == 28) {
                spriteY -= 16;
            } else if (((byte[]) aimTarget[2])[3] == 6 || ((byte[]) aimTarget[2])[3] == 5) {
                int hp;
                if ((hp = ((int[]) aimTarget[5])[1]) == 100) {
                    color = 0x00FF00;
                } else if (hp > 40) {
                    color = 0xFF8000;
                }
            }
            if (((byte[]) aimTarget[2])[3] != 27) {
                drawMarker(graphics, spriteX, spriteY, color, gameState == 6);
            }
        }
    }

    private static void paintEffects(Graphics graphics) {
        setPalette(textFont, 2);
        int index;
        Object[] obj;
        for (index = 0; index < entityCount; index++) {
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
        if (playerPopupTimer > 0) {
            drawPopup(cameraTemplate, graphics, popupTextId, popupTextWidth, popupTextHeight);
        }
    }


    private static void clearEntities() {
        for (int index = 0; index < entityCount; index++) {
            entities[index] = null;
        }
        // drawOrder is refilled in full, all 450 slots, and allObjects cleared in full, all 514,
        // whatever the counts.
        for (int index = 0; index < 450; index++) {
            drawOrder[index] = index;
        }
        for (int index = 0; index < staticObjectCount; index++) {
            itemSprites[index] = null;
        }
        for (int index = 0; index < loadedCount; index++) {
            loadedSprites[index] = null;
        }
        for (int index = 0; index < personAndEnemyCount; index++) {
            personAndEnemyActors[index] = null;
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
                entityCount =
                        staticObjectCount =
                                loadedCount =
                                        personAndEnemyCount =
                                                cellEntryCount =
                                                        extraCount = 0;
        for (int index = 0; index < 3; index++) {
            listedEntryCounts[index] = 0;
        }
        cursorVisible = false;
    }

    private static void setCursorTarget(Object[] target, int x, int y) {
        if (target == null) {
            return;
        }
        cursorVisible = true;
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
        cursorOffsetX = (short) x;
        cursorOffsetY = (short) y;
    }

    private static void setCursorPosition(int x, int y) {
        cursorVisible = true;
        activeObject = null;
        cursorOffsetX = (short) x;
        cursorOffsetY = (short) y;
    }

    private static void clearCursor() {
        cursorVisible = false;
    }

    private static void releaseCursorTarget(Object[] obj) {
        if (activeObject == obj) {
            cursorVisible = false;
        }
    }

    /**
     * With visible true only the on-screen cursor is drawn; with false, only the edge arrow. A
     * given position draws in just one of the two modes.
     */
    private static void paintCursor(Graphics graphics, boolean visible) {
        if (!cursorVisible) {
            return;
        }
        int px = (((int[]) cameraObject[0])[0] >> 8) + cursorOffsetX;
        int py = (((int[]) cameraObject[0])[1] >> 8) + cursorOffsetY;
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
            px += viewOriginX;
            py += viewOriginY;
            // Targets of kind 33 show no on-screen cursor.
            if (activeObject != null && ((byte[]) activeObject[2])[3] == 33) {
                return;
            }
            off = animTick % getFrameCount(spriteSheets[6], 29);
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
            px += viewOriginX;
            py += viewOriginY;
            // Arrow frames are 21 to 28 in sheet 6, in DIR_ order; frame 29 is the on-screen
            // cursor.
            off = animTick % getFrameCount(spriteSheets[6], 21 + dir);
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
        if (cellEntryCount == 368) {
            return;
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
        extraObjects[extraCount] = createGameObject((byte) 1, new int[]{data[2]}, data[1], x, y, layer);
        ((int[]) extraObjects[extraCount][0])[6] |= 0x10000;
        setUpdateDelay(extraObjects[extraCount], data[3]);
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
        blockX = blockY = -1;

        // Map size is in 16-px tiles, rounded up to whole cells. Example: 50 tiles is 800 px,
        // which gives (800 + 63) / 64 = 13 cells.
        gridWidth = (mapWidth * 16 + GRID_CELL_SIZE - 1) / GRID_CELL_SIZE;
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
                measureFrames(spriteSheets[entryKind[n]], cell, entryIndex[n], entryX[n], entryY[n], 0);
            } else {
                int[] bounds = getBounds(extraObjects[entryIndex[n]]);
                for (int k = 0; k < 4; k++) cell[k] = bounds[k] >> 8;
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
                measureFrames(spriteSheets[entryKind[n]], cell, entryIndex[n], entryX[n], entryY[n], 0);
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
            listedEntryCounts[n] = 0;
        }
        // 368 is the cell-entry cap in addCellEntry and addNode, so this clears every flag.
        for (int n = 0; n < 368; n++) {
            entryListed[n] = false;
        }
    }


    private static void collectDecorations(int layer, int x, int y, int w, int h) {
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
        for (n = 0; n < listedEntryCounts[layer]; n++) {
            entryListed[list[n]] = false;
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
                    if (entryLayer[item] == layer && !entryListed[item]) {
                        entryListed[item] = true;
                        list[m++] = item;
                    }
                }
                idx++;
            }
        }
        listedEntryCounts[layer] = m;
        // Sorted by y then x so paintScene can merge it with the entity order.
        sortCellItems(0, listedEntryCounts[layer] - 1, list, entryY, entryX);
    }

    private static void paintEntry(Graphics graphics, int index) {
        int drawX = (((int[]) cameraObject[0])[0] >> 8) + entryX[index] + viewOriginX;
        int drawY = (((int[]) cameraObject[0])[1] >> 8) + entryY[index] + viewOriginY;
        if (entryKind[index] >= 0) {
            drawFrameAt(spriteSheets[entryKind[index]], graphics, entryIndex[index], drawX, drawY, 0);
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

  public static int frameState;
  public static int selectedOption = -1;
  public static int previousOption = -1;
  public static int optionOffset = 0;
  public static Object[][] objectTables;
  public static int scrollStep;
  public static String recordStoreName;
  public static int clipLeft;
  public static int clipTop;
  public static Object[][] scriptTables;
  public static short scriptCursor;
  public static int headerBase;
  public static int[] particleBaseX;
  public static int[] particleBaseY;
  public static int[] particleTimer;
  public static int[] particleX;
  public static int[] particleY;
  public static int snowFadeLevel;
  public static int snowFadeTarget;
  public static int[] particleAge;
  public static byte fxState;
  public static byte fxTimer;

  // Reads a length-prefixed byte block; a zero length yields null
  private static byte[] readPrefixedBytes( byte [] bData, int iOffset )
  {
    short iLength = readShort( bData, iOffset );
    iOffset = iOffset + 2;

    if( iLength == 0 )
    {
      return null;
    }

    byte [] bResult = new byte [iLength];
    System.arraycopy( bData, iOffset, bResult, 0, iLength );

    return bResult;
  }

  private static void syncRecordStore( boolean bIsSave )
  {
    RecordStore rsStore = null;
    try
    {
      rsStore = RecordStore.openRecordStore( recordStoreName, true );
      RecordEnumeration reEnum = rsStore.enumerateRecords( null, null, false );
      if( bIsSave )
      {
        // 256 covers the 128 two-byte flags and 1 the checkpointLevel byte, so headerBase must
        // cover at least the three leading bytes written below.
        int iRequired = headerBase + 256 + 1;
        if( checkpointLevel != -1 )
        {
          // Each aux blob has a 2-byte length prefix. A null blob costs only the prefix and reads
          // back as null.
          iRequired += 2;
          if( checkpointObjects != null )
          {
            iRequired += checkpointObjects.length;
          }
          iRequired += 2;
          if( checkpointInventory != null )
          {
            iRequired += checkpointInventory.length;
          }
          iRequired += 2;
          if( checkpointLevelState != null )
          {
            iRequired += checkpointLevelState.length;
          }
          iRequired += 2;
          if( checkpointTiles != null )
          {
            iRequired += checkpointTiles.length;
          }
        }
        int iOffset = 0;
        byte [] bData = new byte [iRequired];
        // Version byte; on loading, a record whose first byte is not 2 is ignored.
        bData[ iOffset++ ] = 2;
        // Stored as one signed byte, so only -128..127 round-trips.
        bData[ iOffset++ ] = ( byte ) bestProgress;
        bData[ iOffset++ ] = ( byte ) ( flagSet ? 1 : 0 );
        for( int idx = 0; idx < 128; idx++ )
        {
          iOffset = writeShort( bData, iOffset, visitedPageKeys[ idx ] );
        }
        bData[ iOffset++ ] = checkpointLevel;
        if( checkpointLevel != -1 )
        {
          iOffset = writeBytes( bData, iOffset, checkpointObjects );
          iOffset = writeBytes( bData, iOffset, checkpointInventory );
          iOffset = writeBytes( bData, iOffset, checkpointLevelState );
          iOffset = writeBytes( bData, iOffset, checkpointTiles );
        }
        // Only the first record is used: it is overwritten when present and added otherwise.
        if( reEnum.hasNextElement() )
        {
          rsStore.setRecord( reEnum.nextRecordId(), bData, 0, bData.length );
        }
        else
        {
          rsStore.addRecord( bData, 0, bData.length );
        }
      }
      else
      {
        // This stays true when no record exists and after a full read. It ends false only if
        // reading a record throws partway, since the catch below swallows the error.
        hasPendingSave = true;
        if( reEnum.hasNextElement() )
        {
          hasPendingSave = false;
          byte [] bData = rsStore.getRecord( reEnum.nextRecordId() );
          int iOffset = 0;
          int iVersion = bData[ iOffset++ ];
          if( iVersion == 2 )
          {
            bestProgress = bData[ iOffset++ ];
            flagSet = bData[ iOffset++ ] == 1;
            for( int idx = 0; idx < 128; idx++ )
            {
              visitedPageKeys[ idx ] = readShort( bData, iOffset );
              iOffset = iOffset + 2;
            }
            checkpointLevel = bData[ iOffset++ ];
            if( checkpointLevel != -1 )
            {
              checkpointObjects = readPrefixedBytes( bData, iOffset );
              // Skip the 2-byte prefix, then the blob itself; the last blob needs no skip.
              iOffset = iOffset + 2;
              if( checkpointObjects != null )
              {
                iOffset += checkpointObjects.length;
              }
              checkpointInventory = readPrefixedBytes( bData, iOffset );
              iOffset = iOffset + 2;
              if( checkpointInventory != null )
              {
                iOffset += checkpointInventory.length;
              }
              checkpointLevelState = readPrefixedBytes( bData, iOffset );
              iOffset = iOffset + 2;
              if( checkpointLevelState != null )
              {
                iOffset += checkpointLevelState.length;
              }
              checkpointTiles = readPrefixedBytes( bData, iOffset );
            }
          }
          hasPendingSave = true;
        }
      }
      reEnum.destroy();
    }
    catch( Exception eAny )
    {
    }
    // Closing sits outside the first try so it is attempted even after a failed read or write.
    try
    {
      if( rsStore != null )
      {
        rsStore.closeRecordStore();
      }
    }
    catch( Exception eAny )
    {
    }
  }

  private static void resetState()
  {
    resetTabs();
    objectiveStep = 0;
    loadDialogLinks();
    resetEntries();
  }

  private static byte[] packTables()
  {
    int iSize = 0;
    byte [] bTemp = new byte [256];
    // This first pass writes each object into a 256-byte scratch at offset 0 only to measure it,
    // so one object's state must fit in 256 bytes.
    for( int i = 0; i < entityCount; i++ )
    {
      iSize += writeObjectState( entities[ i ], bTemp, 0 );
    }
    for( int i = 0; i < staticObjectCount; i++ )
    {
      iSize += writeObjectState( itemSprites[ i ], bTemp, 0 );
    }
    // With no entities or items this is an empty array.
    byte [] bData = new byte [iSize];
    int iOffset = 0;
    for( int i = 0; i < entityCount; i++ )
    {
      iOffset += writeObjectState( entities[ i ], bData, iOffset );
    }
    for( int i = 0; i < staticObjectCount; i++ )
    {
      iOffset += writeObjectState( itemSprites[ i ], bData, iOffset );
    }

    return bData;
  }

  private static void unpackTables( byte [] bData )
  {
    if( bData == null )
    {
      return ;
    }
    int iOffset = 0;
    // Negate every entity's flag; entities found in the data flip it back, the rest are cleared below
    for( int i = 0; i < entityCount; i++ )
    {
      ( ( byte[] ) entities[ i ][ 2 ] )[ 3 ] = ( byte ) -( ( byte [] ) entities[ i ][ 2 ] )[ 3 ];
    }
    while( iOffset < bData.length )
    {
      // Each entry is a 2-byte object id, one iActive byte, then data whose length readObjectState
      // returns.
      int iTarget = readShort( bData, iOffset );
      iOffset = iOffset + 2;
      int iActive = bData[ iOffset++ ];
      boolean bFound = false;
      for( int i = 0; i < entityCount; i++ )
      {
        if( ( ( short[] ) entities[ i ][ 3 ] )[ 3 ] == iTarget )
        {
          ( ( byte[] ) entities[ i ][ 2 ] )[ 3 ] = ( byte ) -( ( byte [] ) entities[ i ][ 2 ] )[ 3 ];
          iOffset += readObjectState( entities[ i ], bData, iOffset );
          bFound = true;
          // Setting i to the count stops at the first match.
          i = entityCount;
        }
      }
      if( !bFound )
      {
        for( int i = 0; i < staticObjectCount; i++ )
        {
          if( ( ( short[] ) itemSprites[ i ][ 3 ] )[ 3 ] == iTarget )
          {
            iOffset += readObjectState( itemSprites[ i ], bData, iOffset );
            bFound = true;
            i = staticObjectCount;
          }
        }
      }
      if( !bFound )
      {
        // An id matching no entity or item still gets a throwaway object built from iActive, so
        // readObjectState consumes its bytes and later entries stay aligned.
        iOffset += readObjectState( createGameObject( ( byte ) iActive, new int [ 10 ], 5 + 1, 0, 0, -1 ), bData, iOffset );
      }
    }
    // An entity negated above and never matched ends at 0. This relies on flags being non-negative
    // beforehand: a negative flag turns positive and survives, and an id listed twice flips back
    // to negative and is zeroed. Items take no part in this.
    for( int i = 0; i < entityCount; i++ )
    {
      if( ( ( byte[] ) entities[ i ][ 2 ] )[ 3 ] < 0 )
      {
        ( ( byte[] ) entities[ i ][ 2 ] )[ 3 ] = 0;
      }
    }
  }

  private static byte[] buildTileBytes()
  {
    byte [] bData = new byte [ mapTileCount ];
    for( int i = 0; i < mapTileCount; i++ )
    {
      int iTile = tileTypeAtIndex( i );
      bData[ i ] = ( byte ) iTile;
    }

    return bData;
  }

  private static void applyTileTypes( byte [] bData )
  {
    for( int i = 0; i < bData.length; i++ )
    {
      int iTile = tileTypeAtIndex( i );
      // A tile now of type 6 or 7 whose saved value is 0 or 7 goes through markTileArea instead of
      // taking the saved value.
      if( ( iTile == 6 || iTile == 7 ) && ( bData[ i ] == 0 || bData[ i ] == 7 ) )
      {
        markTileArea( i, 12 );
      }
      else
      {
        setTileNibble( i, bData[ i ] );
      }
    }
  }

  private static byte[] packState()
  {
    // activeTab plus six item counts, one signed byte each.
    byte [] bData = new byte [ 6 + 1 ];
    int iOffset = 0;
    bData[ iOffset++ ] = ( byte ) activeTab;
    for( int i = 0; i < 6; i++ )
    {
      bData[ iOffset++ ] = ( byte ) itemCounts[ i ];
    }

    return bData;
  }

  private static void unpackState( byte [] bData )
  {
    if( bData == null )
    {
      return ;
    }
    int iOffset = 0;
    activeTab = bData[ iOffset++ ];
    for( int i = 0; i < 6; i++ )
    {
      itemCounts[ i ] = bData[ iOffset++ ];
    }
  }

  private static byte[] packSaveData()
  {
    int iExtra = 0;
    // One byte per cell of each non-null layer in the boss level's 5x5 grid. The write loop below
    // and unpackSaveData must walk the same layers.
    if( bossIndex >= 0 )
    {
      byte iLevel = entryIds[ bossIndex ];
      if( dialogLinks[ iLevel ] != null )
      {
        for( int i = 0; i < 5 * 5; i++ )
        {
          if( dialogLinks[ iLevel ][ i ] != null )
          {
            iExtra += dialogLinks[ iLevel ][ i ].length;
          }
        }
      }
    }
    // The header is 27 bytes: a flag, three ints, a short, a flag, four shorts and three bytes.
    // Each of the 50 entries takes 12 bytes, and each boss-level cell takes one mask byte. With no
    // boss that is 627 bytes, and the writes below must fill exactly that.
    byte [] bData = new byte [ 16 + 4 + 2 + 2 + 2 + 1 + 50 * 12 + iExtra ];
    int iOffset = 0;
    bData[ iOffset++ ] = ( byte ) ( darknessActive ? 1 : 0 );
    iOffset = writeInt( bData, iOffset, fadeAlpha );
    iOffset = writeInt( bData, iOffset, fadeAlphaTarget );
    iOffset = writeInt( bData, iOffset, fadeStep );
    iOffset = writeShort( bData, iOffset, ( short ) currentTextId );
    bData[ iOffset++ ] = ( byte ) ( cursorVisible ? 1 : 0 );
    iOffset = writeShort( bData, iOffset, ( activeObject == null ? 0 : ( ( short[] ) activeObject[ 3 ] )[ 3 ] ) );
    iOffset = writeShort( bData, iOffset, cursorOffsetX );
    iOffset = writeShort( bData, iOffset, cursorOffsetY );
    // With no code timer running, countdownTicks is forced to -1 as a side effect, and
    // unpackSaveData derives codeTimerRunning from that sentinel.
    if( !codeTimerRunning )
    {
      countdownTicks = -1;
    }
    iOffset = writeShort( bData, iOffset, ( short ) countdownTicks );
    bData[ iOffset++ ] = ( byte ) objectiveEntryCount;
    bData[ iOffset++ ] = ( byte ) bossIndex;
    bData[ iOffset++ ] = ( byte ) objectiveStep;
    for( int i = 0; i < 50; i++ )
    {
      bData[ iOffset++ ] = entryIds[ i ];
      bData[ iOffset++ ] = exitIds[ i ];
      bData[ iOffset++ ] = entryStates[ i ];
      bData[ iOffset++ ] = entityType[ i ];
      iOffset = writeShort( bData, iOffset, entryParamA[ i ] );
      bData[ iOffset++ ] = entityGroups[ i ];
      iOffset = writeShort( bData, iOffset, entityIds[ i ] );
      bData[ iOffset++ ] = entryParamC[ i ];
      iOffset = writeShort( bData, iOffset, entryRanks[ i ] );
    }
    if( bossIndex >= 0 )
    {
      byte iLevel = entryIds[ bossIndex ];
      if( dialogLinks[ iLevel ] != null )
      {
        for( int i = 0; i < 5 * 5; i++ )
        {
          if( dialogLinks[ iLevel ][ i ] != null )
          {
            for( int j = 0; j < dialogLinks[ iLevel ][ i ].length; j++ )
            {
              // Only whether a cell is -1 is kept; other cell values come from loadDialogLinks when
              // reading.
              bData[ iOffset++ ] = ( byte ) ( dialogLinks[ iLevel ][ i ][ j ]==-1?1:0 );
            }
          }
        }
      }
    }

    return bData;
  }

  private static void unpackSaveData( byte [] bData )
  {
    if( bData == null )
    {
      return ;
    }
    // Fields are read in the exact order packSaveData writes them; a change to one must be
    // mirrored in the other.
    int iOffset = 0;
    darknessActive = bData[ iOffset++ ] == 1;
    fadeAlpha = readInt( bData, iOffset );
    iOffset = iOffset + 4;
    fadeAlphaTarget = readInt( bData, iOffset );
    iOffset = iOffset + 4;
    fadeStep = readInt( bData, iOffset );
    iOffset = iOffset + 4;
    currentTextId = readShort( bData, iOffset );
    iOffset = iOffset + 2;
    // -1 drops saveData; any other index reloads its text.
    if( currentTextId == -1 )
    {
      currentTextBytes = null;
    }
    else
    {
      loadText( currentTextId, -1, 64, false );
    }
    cursorVisible = bData[ iOffset++ ] == 1;
    int iTarget = readShort( bData, iOffset );
    iOffset = iOffset + 2;
    cursorOffsetX = readShort( bData, iOffset );
    iOffset = iOffset + 2;
    cursorOffsetY = readShort( bData, iOffset );
    iOffset = iOffset + 2;
    countdownTicks = readShort( bData, iOffset );
    iOffset = iOffset + 2;
    codeTimerRunning = countdownTicks!=-1;
    int idx = findObjectSlotById( iTarget );
    // If findObjectSlotById gives -1, activeObject is left null.
    activeObject = idx != -1 ? allObjects[ idx ] : null;
    objectiveEntryCount = bData[ iOffset++ ];
    bossIndex = bData[ iOffset++ ];
    objectiveStep = bData[ iOffset++ ];
    for( int i = 0; i < 50; i++ )
    {
      entryIds[ i ] = bData[ iOffset++ ];
      exitIds[ i ] = bData[ iOffset++ ];
      entryStates[ i ] = bData[ iOffset++ ];
      entityType[ i ] = bData[ iOffset++ ];
      entryParamA[ i ] = readShort( bData, iOffset );
      iOffset = iOffset + 2;
      entityGroups[ i ] = bData[ iOffset++ ];
      entityIds[ i ] = readShort( bData, iOffset );
      iOffset = iOffset + 2;
      entryParamC[ i ] = bData[ iOffset++ ];
      entryRanks[ i ] = readShort( bData, iOffset );
      iOffset = iOffset + 2;
    }
    if( bossIndex >= 0 )
    {
      // loadDialogLinks rebuilds the layers before the saved mask is applied. The non-null layers
      // and their lengths must match those at save time or every later byte is misread. Cells
      // marked 0 keep the loaded value.
      loadDialogLinks();
      byte iLevel = entryIds[ bossIndex ];
      if( dialogLinks[ iLevel ] != null )
      {
        for( int i = 0; i < 5 * 5; i++ )
        {
          if( dialogLinks[ iLevel ][ i ] != null )
          {
            for( int j = 0; j < dialogLinks[ iLevel ][ i ].length; j++ )
            {
              if( bData[ iOffset ] == 1 )
              {
                dialogLinks[ iLevel ][ i ][ j ] = -1;
              }
              iOffset++;
            }
          }
        }
      }
    }
  }

  private static short[] buildShadeTable( int radius, int dMin, int dMax )
  {
    // Only the top-left quadrant is stored, x and y running from -radius to -1, row by row.
    short [] sTable = new short [ radius * radius ];
    int i = 0;
    int iMinSq = dMin * dMin;
    int iMaxSq = dMax * dMax;
    for( int y = -radius; y < 0; y++ )
    {
      for( int x = -radius; x < 0; x++ )
      {
        int iDist = x * x + y * y;
        // Squared distances avoid a square root. Inside dMin alpha is 0, and up to dMax it ramps
        // from 0 to 13. Beyond dMax, 0xff shifted left 12 keeps only its low nibble in the short,
        // giving 0xF000. Example: radius 4, dMin 2, dMax 4 at x=y=-2 gives distance 8, and
        // 14*(8-4)/(16-4)=4 is stored as 0x4000.
        int iAlpha = ( iDist < iMinSq ? 0x00 : iDist < iMaxSq ? ( 14 * ( iDist - iMinSq ) / ( iMaxSq - iMinSq ) & 15 ) : 0xff );
        sTable[ i++ ] = ( short ) ( iAlpha << 12 );
      }
    }

    return sTable;
  }

  private static void initSnow()
  {
    particleBaseX = new int [10];
    particleBaseY = new int [10];
    particleTimer = new int [10];
    particleX = new int [200];
    particleY = new int [200];
    // At 4 per call, snow shows after 16 calls, when snowFadeLevel reaches 0x40.
    snowFadeTarget = 0x50;
    for( int i = 0; i < 10; i++ )
    {
      // Swarm sprites start outside the view and move into it when their frame counter first
      // wraps.
      particleBaseX[ i ] = -viewWidth;
      particleBaseY[ i ] = -viewHeight;
      particleTimer[ i ] = randomInt( 1 + 1 );
    }
    for( int i = 0; i < 200; i++ )
    {
      // x spans twice the view width because streaks drift left as they fall.
      particleX[ i ] = viewOriginX + randomInt( 2 * viewWidth );
      particleY[ i ] = viewOriginY + randomInt( viewHeight );
    }
  }

  private static void clearSnow( boolean bReset )
  {
    // Without bReset only the target drops, so updateFade fades out and frees the arrays itself.
    snowFadeTarget = 0;
    if( bReset )
    {
      snowFadeLevel = 0;
      particleBaseX = null;
      particleBaseY = null;
      particleTimer = null;
      particleX = null;
      particleY = null;
    }
  }

  private static void updateFade()
  {
    // Steps by 4 toward snowFadeTarget, clamped to land exactly on it.
    if( snowFadeLevel < snowFadeTarget )
    {
      snowFadeLevel += 0x04;
      if( snowFadeLevel > snowFadeTarget )
      {
        snowFadeLevel = snowFadeTarget;
      }
    }
    if( snowFadeLevel > snowFadeTarget )
    {
      snowFadeLevel -= 0x04;
      if( snowFadeLevel < snowFadeTarget )
      {
        snowFadeLevel = snowFadeTarget;
      }
      // Arrays are freed only once a fade out reaches 0. The return below then keeps drawSnow off
      // the nulled arrays.
      if( snowFadeLevel == 0 )
      {
        clearSnow( true );
      }
    }
    if( snowFadeLevel == 0 )
    {
      return ;
    }
    // iR2 becomes the top (alpha) byte of the ARGB value and iGB2 the low (blue) byte. Example:
    // snowFadeLevel 0x50 gives alpha 80*255>>8 = 79 and blue 176*170>>8 = 116.
    int iR2 = ( ( snowFadeLevel * 0xff + ( 0x100 - snowFadeLevel ) * 0x00 ) >> 8 ) & 0xff;
    int iGB2 = ( ( snowFadeLevel * 0x00 + ( 0x100 - snowFadeLevel ) * 0xaa ) >> 8 ) & 0xff;

    DirectGraphics gDirGfx= DirectUtils.getDirectGraphics(renderGraphics);
    gDirGfx.setARGBColor((iR2 << 24) | iGB2);
    renderGraphics.fillRect( viewOriginX, viewOriginY, viewWidth, viewHeight );
    drawSnow();
  }

  private static void drawSnow()
  {
    if( snowFadeLevel < 0x40 )
    {
      return ;
    }
    renderGraphics.setClip( viewOriginX, viewOriginY, viewWidth, viewHeight );
    DirectGraphics gDirGfx= DirectUtils.getDirectGraphics(renderGraphics);
    gDirGfx.setARGBColor((95 << 24) | 0x8f8f8f);
    for( int i = 0; i < 200 / 2; i++ )
    {
      renderGraphics.drawLine( particleX[ i ], particleY[ i ], particleX[ i ] - 1, particleY[ i ] + 3 );
    }
    gDirGfx.setARGBColor((95 << 24) | 0x727272);
    for( int i = 0; i < 200 / 2; i++ )
    {
      renderGraphics.drawLine( particleX[ i ] - 1, particleY[ i ] + 3, particleX[ i ] - 2, particleY[ i ] + 6 );
    }
    gDirGfx.setARGBColor((65 << 24) | 0xa9a9a9);
    for( int i = 200 / 2; i < 200; i++ )
    {
      renderGraphics.drawLine( particleX[ i ], particleY[ i ], particleX[ i ] - 2, particleY[ i ] + 6 );
    }
    gDirGfx.setARGBColor((95 << 24) | 0x969696);
    for( int i = 200 / 2; i < 200; i++ )
    {
      renderGraphics.drawLine( particleX[ i ] - 2, particleY[ i ] + 6, particleX[ i ] - 4, particleY[ i ] + 0x0c );
    }
    // Streaks move only on frames they are drawn: 5 px left and 18 px down. One that passes x 0 or
    // the view bottom respawns within 16 px above the view top.
    for( int i = 0; i < 200; i++ )
    {
      particleX[ i ] -= 5;
      particleY[ i ] += 18;
      if( particleX[ i ] < 0 || particleY[ i ] > viewOriginY + viewHeight )
      {
        particleX[ i ] = viewOriginX + randomInt( 2 * viewWidth );
        particleY[ i ] = viewOriginY + randomInt( 16 ) - 16;
      }
    }
    // The clip is reset to the fixed 208x208 area, not to the previous clip.
    renderGraphics.setClip( 0, 0, 208, 208 );
  }

  private static void drawSpriteSwarm()
  {
    if( snowFadeLevel < 0x40 )
    {
      return ;
    }
    renderGraphics.setClip( viewOriginX, viewOriginY, viewWidth, viewHeight );
    setPalette( spriteSheets[ 26 ], 1 );
    for( int i = 0; i < 10; i++ )
    {
      int iX = particleBaseX[ i ];
      int iY = particleBaseY[ i ];
      int iZ = particleTimer[ i ];
      // Camera coordinates are 8-bit fixed point and tiles are 16 px, giving a row-major tile
      // index. Sprites over type 3 tiles are skipped but still animate.
      int iMapX = ( iX - viewOriginX - ( ( ( ( int[] ) cameraObject[ 0 ] )[ 0 ] ) >> 8 ) >> 4 ) + ( ( ( iY - viewOriginY - ( ( ( ( int[] ) cameraObject[ 0 ] )[ 1 ] ) >> 8 ) >> 4 ) * mapWidth ) );
      if( tileTypeAtIndex( iMapX ) != 3 )
      {
        drawAnimFrame( spriteSheets[ 26 ], renderGraphics, 0, iZ, iX, iY, 0 );
      }
      iZ++;
      if( iZ == 2 )
      {
        particleBaseX[ i ] = viewOriginX + randomInt( viewWidth );
        particleBaseY[ i ] = viewOriginY + randomInt( viewHeight );
        iZ = 0;
      }
      particleTimer[ i ] = iZ;
    }
    setPalette( spriteSheets[ 26 ], 0 );
    renderGraphics.setClip( 0, 0, 208, 208 );
  }

  private static void clearSparkles()
  {
    fxTimer = 0;
    fxState = 0;
    sparkleX = null;
    sparkleY = null;
    particleChar = null;
    particleAge = null;
  }

  private static void initSparkles()
  {
    // 21 slots; the loop fills only the first 20.
    sparkleX = new int [ 20 + 1 ];
    sparkleY = new int [ 20 + 1 ];
    particleChar = new int [ 20 + 1 ];
    particleAge = new int [ 20 + 1 ];
    int iSpread = 0;
    for( int i = 0; i < 20; i++ )
    {
      // One random angle within each of 20 sectors of 18 degrees, so the ring has no large gaps.
      int iAngle = iSpread + randomInt( 360 / 20 );
      iSpread += 360 / 20;
      // Positions are 8-bit fixed point. (cosFixed*50)/256 is the whole-pixel offset on the ring,
      // plus randomInt(30) minus 15 px of jitter.
      sparkleX[ i ] = centerX + ( ( ( cosFixed( iAngle ) * 50 ) / ( 1 << 8 ) ) << 8 ) + ( ( randomInt( ( 50 * 3 ) / 5 ) - ( ( 50 * 3 ) / 10 ) ) << 8 );
      sparkleY[ i ] = centerY + ( ( ( sinFixed( iAngle ) * 50 ) / ( 1 << 8 ) ) << 8 ) + ( ( randomInt( ( 50 * 3 ) / 5 ) - ( ( 50 * 3 ) / 10 ) ) << 8 );
    }
    // Shuffle the positions by random pair swaps
    for( int i = 0; i < 15; i++ )
    {
      int iPos1 = randomInt( 20 );
      int iPos2 = randomInt( 20 );
      if( iPos1 != iPos2 )
      {
        int iSwap = sparkleX[ iPos1 ];
        sparkleX[ iPos1 ] = sparkleX[ iPos2 ];
        sparkleX[ iPos2 ] = iSwap;
        iSwap = sparkleY[ iPos1 ];
        sparkleY[ iPos1 ] = sparkleY[ iPos2 ];
        sparkleY[ iPos2 ] = iSwap;
      }
    }
    fxState = 1;
  }

    public static byte animFrame3;
    /**
     * Four ints per rectangle: x1, y1, x2, y2 in screen pixels. A slot with x1 >= x2 is empty and
     * can be reused.
     */
    public static int[] litRects;
  public static int keyMask;
    public static int rectCount;
    public static volatile boolean soundPending;
    public static int activePlayer;
    public static int inputLock;
    public static int keyPrevious;
    public static int idleTicks;
    public static int repeatTimer;
    public static int keyPressBits;
    public static int keyReleaseBits;
    /**
     * Ring buffer of mapped key bits. keyPressed wraps the head with & 0x1F, so it must hold 32
     * entries.
     */
    public static int[] keyQueue;
    public static int keyQueueHead;
    public static int keyQueueSize;
    public static short[][] resourceOffsets;
    public static String resourceName;
    public static int[] resourceStarts;
    public static byte[][] resourceCache;

    /**
     * Draws 21 rising text particles whose starts are staggered by index, and frees their arrays
     * once all have faded out.
     */
    private static void updateFloatingText() {
        if (fxState != 0) {
            int clear = 1;
            renderGraphics.setClip(viewOriginX, viewOriginY, viewWidth, viewHeight);
            for (int index = 0; index < 21; index++) {
                // The effective age is particleAge minus the index, so particle i starts i steps
                // after particle 0. A particle is drawn only for ages 1 to 20.
                if (particleAge[index] - index > 0 && particleAge[index] - index <= 20) {
                    fxState = 2;
                    clear = 0;
                    // Positions are fixed point with 8 fraction bits. The camera offset is added
                    // before shifting to pixels.
                    int x = (sparkleX[index] + ((int[]) cameraObject[0])[0] >> 8) + viewOriginX;
                    int y = (sparkleY[index] + ((int[]) cameraObject[0])[1] >> 8) + viewOriginY;
                    int alpha;
                    // Fades in over ages 1-10 and out over 11-20. Age 5 gives 127, age 10 gives
                    // 255, and age 15 gives 382, which folds to 130.
                    if ((alpha = 255 * (particleAge[index] - index) / 10) > 255) {
                        alpha = 512 - alpha;
                    }
                    DirectGraphics directGraphics;
                    (directGraphics = DirectUtils.getDirectGraphics(renderGraphics)).setARGBColor(alpha << 24 | 0xffffff);
                    Font font = Font.getFont(0, 0, 8);
                    // The last particle uses a different colour and a bold font.
                    if (index == 20) {
                        directGraphics.setARGBColor(alpha << 24 | 0xffff);
                        font = Font.getFont(0, 1, 0);
                    }
                    renderGraphics.setFont(font);
                    int callerPalette = getPalette(textFont);
                    // The palette is forced to 0 for this draw, and the caller's palette is
                    // restored after it.
                    setPalette(textFont, 0);
                    // Rises one pixel per age step.
                    drawString(textFont, new String(getStringBytes(particleChar[index])), x, y - (particleAge[index] - index), 0);
                    setPalette(textFont, callerPalette);
                }
            }
            renderGraphics.setClip(0, 0, 208, 208);
            // Ages advance only on frames where mode is 4.
            if (mode == 4) {
                fxTimer++;
                for (int index = 0; index < 21; index++) {
                    if (fxTimer > index * 20 / fxTimer * 2) {
                        particleAge[index]++;
                    }
                }
                // Cleanup waits until something has been drawn (fxState 2), so the effect does not
                // end before any particle has started.
                if (clear != 0 && fxState == 2) {
                    fxTimer = 0;
                    fxState = 0;
                    sparkleX = null;
                    sparkleY = null;
                    particleChar = null;
                    particleAge = null;
                    return;
                }
                return;
            }
            return;
        }
    }

    /**
     * Returns the first empty slot, otherwise appends one. Capacity is litRects.length / 4, which
     * is 16 after initDarkness.
     */
    private static int allocRect() {
        for (int i = 0; i < rectCount; i++) {
            if (litRects[i << 2] >= litRects[(i << 2) + 2]) {
                return i;
            }
        }
        rectCount++;
        return rectCount - 1;
    }

    /**
     * A slot is emptied by zeroing x1 and x2. When it was the last slot, trailing empty slots are
     * dropped so that rectCount ends just past the last used one.
     */
    private static void freeRect(int index) {
        litRects[index << 2] = 0;
        litRects[(index << 2) + 2] = 0;
        if (index == rectCount - 1) {
            for (int i = rectCount - 1; i >= 0 && litRects[i << 2] >= litRects[(i << 2) + 2]; i--) {
                rectCount--;
            }
        }
    }

    // Fills the rectangle except for the parts covered by the stored rectangles
    private static void fillRectClipped(int x1, int y1, int x2, int y2) {
        if (x1 >= x2 || y1 >= y2) {
            return;
        }
        int cursor = 0;
        for (int i = 0; i < rectCount; i++) {
            int rx1 = litRects[cursor++];
            int ry1 = litRects[cursor++];
            int rx2 = litRects[cursor++];
            int ry2 = litRects[cursor++];
            // On the first overlapping rectangle, the area is split into four bands around it and
            // each band is filled by recursion, so later rectangles are still excluded. Example:
            // area (0,0)-(100,100) with rectangle (20,30)-(60,70) gives top (0,0)-(100,30), left
            // (0,30)-(20,70), right (60,30)-(100,70) and bottom (0,70)-(100,100).
            if (rx1 < x2 && ry1 < y2 && rx2 > x1 && ry2 > y1) {
                if (rx1 < x1) {
                    rx1 = x1;
                }
                if (rx2 > x2) {
                    rx2 = x2;
                }
                if (ry1 < y1) {
                    ry1 = y1;
                }
                if (ry2 > y2) {
                    ry2 = y2;
                }
                fillRectClipped(x1, y1, x2, ry1);
                fillRectClipped(x1, ry1, rx1, ry2);
                fillRectClipped(rx2, ry1, x2, ry2);
                fillRectClipped(x1, ry2, x2, y2);
                return;
            }
        }
        // Reached only when no stored rectangle overlaps this piece.
        renderGraphics.fillRect(x1, y1, x2 - x1, y2 - y1);
    }

    /**
     * Shade tiles are quarter tiles, 24x24 or 56x56, with two variants of each size.
     */
    private static void initDarkness() {
        patternTiles = new short[4][];
        patternTiles[0] = new short[576];
        patternTiles[1] = new short[576];
        patternTiles[0] = buildShadeTable(24, 12, 24);
        patternTiles[1] = buildShadeTable(24, 8, 23);
        patternTiles[2] = new short[3136];
        patternTiles[3] = new short[3136];
        patternTiles[2] = buildShadeTable(56, 28, 56);
        patternTiles[3] = buildShadeTable(56, 20, 54);
        litRects = new int[64];
        rectCount = 0;
        // 0xFF0000. drawDarkness takes its alpha from bits 16-23, so the fade starts fully opaque.
        fadeAlpha = 16711680;
        fadeAlphaTarget = 0;
        fadeStep = 0;
        darknessActive = true;
    }

    private static void releaseDarkness() {
        if (!darknessActive) {
            return;
        }
        patternTiles = (short[][]) null;
        litRects = null;
        rectCount = 0;
        System.gc();
        darknessActive = false;
    }

    /**
     * Moves fadeAlpha by fadeStep toward fadeAlphaTarget. On reaching or passing the target it is
     * clamped there and the step is set to 0. A zero step does nothing.
     */
    private static void stepFade() {
        if (fadeStep > 0) {
            fadeAlpha += fadeStep;
            if (fadeAlpha <= fadeAlphaTarget) {
                return;
            }
        } else if (fadeStep >= 0 || (fadeAlpha += fadeStep) >= fadeAlphaTarget) {
            return;
        }
        fadeAlpha = fadeAlphaTarget;
        fadeStep = 0;
    }

    private static void drawDarkness(Graphics graphics) {
        if (!darknessActive) {
            return;
        }
        DirectGraphics directGraphics;
        (directGraphics = DirectUtils.getDirectGraphics(graphics)).setARGBColor((fadeAlpha & 0xff0000) << 8);
        // Darkens the whole view except the stored rectangles.
        fillRectClipped(viewOriginX, viewOriginY, viewOriginX + viewWidth, viewOriginY + viewHeight);
        graphics.setClip(viewOriginX, viewOriginY, viewWidth, viewHeight);
        int index = 0;
        for (int i = 0; i < rectCount; i++) {
            int x1 = litRects[index++];
            int y1 = litRects[index++];
            int x2 = litRects[index++];
            index++;
            if (x1 < x2) {
                // Half the window width. A size of 24 picks tile sets 0-1, and any other size
                // picks 2-3.
                int size = (x2 - x1) / 2;
                // The variant is picked again every frame, so the edges flicker.
                int tileSet = randomInt(2);
                // One quarter tile is drawn four times, unflipped, flipped horizontally (8192),
                // vertically (16384) and both ways (24576), to build a symmetric window. 4444 is
                // the 16-bit ARGB 4444 pixel format.
                directGraphics.drawPixels(patternTiles[(size == 24 ? 0 : 2) + tileSet], true, 0, size, x1, y1, size, size, 0, 4444);
                directGraphics.drawPixels(patternTiles[(size == 24 ? 0 : 2) + tileSet], true, 0, size, x1 + size, y1, size, size, 8192, 4444);
                directGraphics.drawPixels(patternTiles[(size == 24 ? 0 : 2) + tileSet], true, 0, size, x1, y1 + size, size, size, 16384,
                        4444);
                directGraphics.drawPixels(patternTiles[(size == 24 ? 0 : 2) + tileSet], true, 0, size, x1 + size, y1 + size, size, size, 24576,
                        4444);
            }
        }
        graphics.setClip(0, 0, 208, 208);
    }

    /**
     * A single rectangle: the lit window around the player.
     */
    private static void initFlashlight() {
        litRects = new int[4];
        rectCount = 1;
        flashlightActive = true;
        beamVisible = true;
    }

    private static void releaseFlashlight() {
        if (!flashlightActive) {
            return;
        }
        litRects = null;
        rectCount = 0;
        System.gc();
        flashlightActive = false;
        flashTimer = 0;
    }

    private static void drawFlashlight(Graphics graphics) {
        if (!flashlightActive) {
            return;
        }
        // Player position in fixed point with 8 fraction bits, converted to screen pixels.
        int x = (((int[]) cameraTemplate[0])[0] + ((int[]) cameraObject[0])[0] - ((int[]) cameraTemplate[0])[4] >> 8) + viewOriginX;
        int y = (((int[]) cameraTemplate[0])[1] + ((int[]) cameraObject[0])[1] - ((int[]) cameraTemplate[0])[5] >> 8) + viewOriginY;
        // Uncovered area around the player, extended toward the current direction
        switch (direction) {
            // Direction 0 reaches up, 1 down, 2 left and 3 right. The window is 132 pixels across
            // and reaches 96 ahead and 32 behind. Any other direction keeps the previous
            // rectangle.
            case 0:
                litRects[0] = x - 66;
                litRects[1] = y - 96;
                litRects[2] = x + 66;
                litRects[3] = y + 32;
                break;
            case 1:
                litRects[0] = x - 66;
                litRects[1] = y - 32;
                litRects[2] = x + 66;
                litRects[3] = y + 96;
                break;
            case 2:
                litRects[0] = x - 96;
                litRects[1] = y - 66;
                litRects[2] = x + 32;
                litRects[3] = y + 66;
                break;
            case 3:
                litRects[0] = x - 32;
                litRects[1] = y - 66;
                litRects[2] = x + 96;
                litRects[3] = y + 66;
                break;
        }
        DirectGraphics directGraphics;
        (directGraphics = DirectUtils.getDirectGraphics(graphics)).setARGBColor(-16777216);
        fillRectClipped(viewOriginX, viewOriginY, viewOriginX + viewWidth, viewOriginY + viewHeight);
        if (flashTimer > 0) {
            flashTimer--;
            // On randomly chosen frames, a translucent black layer with alpha 96 to 159 covers the
            // view.
            if (flashTimer % (randomInt(4) + 1) < 1) {
                directGraphics.setARGBColor(96 + randomInt(64) << 24 | 0);
                graphics.fillRect(viewOriginX, viewOriginY, viewWidth, viewHeight);
            }
        }
        // beamVisible, set by initFlashlight, enables the sprite from sheet 50 facing the current
        // direction.
        if (beamVisible) {
            graphics.setClip(viewOriginX, viewOriginY, viewWidth, viewHeight);
            drawFrameAt(spriteSheets[50], graphics, direction, x, y, 0);
            graphics.setClip(0, 0, 208, 208);
        }
    }

    /**
     * bound must be positive.
     */
    private static int randomInt(int bound) {
        return Math.abs(random.nextInt()) % bound;
    }

    /**
     * Angles are first normalized to 0..359, so -30 uses entry 30 and 200 uses entry 160. Entries
     * above 180 reuse 360 - angle, so sineTable needs 181 entries.
     */
    private static int sinFixed(int angle) {
        int index;
        if ((index = angle % 360) < 0) {
            index += 360;
        }
        if (index <= 180) {
            return sineTable[index];
        }
        return sineTable[360 - index];
    }

    /**
     * Looks up sinFixed at 90 - angle.
     */
    private static int cosFixed(int angle) {
        return sinFixed(90 - angle);
    }

    // Integer square root, one result bit per step
    private static long sqrtFixed(long value) {
        // Fixes the 16 result bits from the top down. The trial value (2r + b) << shift, with b =
        // 1 << shift, is how much r squared grows when bit b is added. Gives floor(sqrt(value))
        // for values below 2^32; for example, 1000000 gives 1000.
        long resultHigh = 0;
        long bitMask = 0x00008000;
        long remainingShift = 15;
        do {
            long currentRemainingShift = remainingShift--;
            long trial;
            if (value >= (trial = (resultHigh << 1) + bitMask << (int)currentRemainingShift)) {
                resultHigh += bitMask;
                value -= trial;
            }
        } while ((bitMask >>= 1) != 0);
        return resultHigh;
    }

    /**
     * Builds a realized player for each of the 18 entries of /snd. An entry that fails is skipped
     * silently and leaves a null player.
     */
    private static void loadSounds() {
        loadResourceTable("/snd", true);
        soundStreams = new ByteArrayInputStream[18];
        soundPlayers = new Player[18];
        for (int i = 0; i < 18; i++) {
            try {
                byte[] data = readResourceEntry(i);
                // The stream holds the data array, so the array stays reachable after
                // unloadResources drops the cache.
                soundStreams[i] = new ByteArrayInputStream(data);
                int n = 2;
                if (i >= 0) {
                    n = 2;
                } else if (i >= 0) {
                    n = 1;
                } else if (i >= 0) {
                    n = 0;
                }
                // The content type comes from helpLines[2] for every entry.
                soundPlayers[i] = Manager.createPlayer(soundStreams[i], helpLines[n]);
                soundPlayers[i].realize();
            } catch (Exception ex) {
            }
            System.gc();
        }
        unloadResources();
        new SoundPlayer();
    }

    /**
     * A queued request counts as playing, so startSound's checks apply to it too. State 400 is
     * Player.STARTED.
     */
    private static boolean isSoundPlaying() {
        if (soundPending) {
            return true;
        }
        if (activePlayer == -1) {
            return false;
        }
        if (soundPlayers[activePlayer] != null) {
            try {
                if (soundPlayers[activePlayer].getState() != 400) {
                    return false;
                }
                return true;
            } catch (Exception ex) {
                return false;
            }
        }
        return false;
    }

    private static int getCurrentSound() {
        if (isSoundPlaying()) {
            return currentSound;
        }
        // Returns -2 rather than -1 when nothing plays, because -1 means "no sound" to startSound.
        return -2;
    }

    private static void playSound(int sound) {
        startSound(sound, 1);
    }

    /**
     * Only queues the request, and only when soundEnabled is set and loadSounds has run.
     */
    private static void startSound(int sound, int loop) {
        if (sound == -1) {
            return;
        }
        if (soundEnabled && sound >= 0 && soundStreams != null) {
            if (isSoundPlaying()) {
                // While something plays, the same sound is not restarted, sound 0 is never
                // interrupted, and 14 does not replace 14 or 15.
                if (sound == currentSound) {
                    return;
                }
                if (currentSound == 0) {
                    return;
                }
                if (sound == 14 && (currentSound == 15 || currentSound == 14)) {
                    return;
                }
            }
            soundLoop = loop;
            currentSound = sound;
            soundPending = true;
        }
    }

    /**
     * stop() moves a started player to 300 (PREFETCHED), so both checks run in turn and its
     * resources are released. On any exception the active player is forgotten.
     */
    public static void stopSound() {
        if (activePlayer == -1) {
            return;
        }
        if (soundPlayers != null) {
            try {
                if (soundPlayers[activePlayer] != null) {
                    if (soundPlayers[activePlayer].getState() == 400) {
                        soundPlayers[activePlayer].stop();
                    }
                    if (soundPlayers[activePlayer].getState() == 300) {
                        soundPlayers[activePlayer].deallocate();
                    }
                }
                return;
            } catch (Exception ex) {
                activePlayer = -1;
                return;
            }
        }
    }

    /**
     * n is the number of ticks during which presses are ignored.
     */
    private static void resetInput(int n) {
        inputLock = n;
        inputMask = 0;
        pressedKeys = 0;
        keyPrevious = 0;
        keyPressBits = 0;
        keyReleaseBits = 0;
        keyQueueHead = 0;
        keyQueueSize = 0;
        repeatTimer = -1;
        doubleTapped = false;
    }

    @Override
    public final void keyPressed(int keyCode) {
        // Presses are dropped while inputLock runs. Releases are still recorded, so keys held
        // across the lock do not stick.
        if (inputLock > 0) {
            return;
        }
        int keyBits = mapKeyCode(keyCode);
        keyPressBits |= keyBits;
        keyQueue[keyQueueHead] = keyBits;
        keyQueueHead = (keyQueueHead + 1) & 0x1F;
        // When the queue is full, the oldest entry is overwritten and the size stays at 32.
        if (keyQueueSize < 32) {
            keyQueueSize++;
        }
    }

    @Override
    public final void keyRepeated(int keyCode) {
        if (inputLock > 0) {
            return;
        }
        keyPressBits |= mapKeyCode(keyCode);
    }

    @Override
    public final void keyReleased(int keyCode) {
        keyReleaseBits |= mapKeyCode(keyCode);
        idleTicks = 0;
    }

    /**
     * One bit per key, and unknown codes give 0. Negative codes other than -8 and -11 are folded
     * to positive first.
     * Digits '0'-'9' give bits 0-9, and '*' and '#' give bits 18 and 19.
     */
    private static int mapKeyCode(int keyCode) {
        if (keyCode < 0 && keyCode != -8 && keyCode != -11) {
            keyCode = -keyCode;
        }
        switch (keyCode) {
            case 48:
                return 1;
            case 49:
                return 2;
            case 50:
                return 4;
            case 51:
                return 8;
            case 52:
                return 16;
            case 53:
                return 32;
            case 54:
                return 64;
            case 55:
                return 128;
            case 56:
                return 256;
            case 57:
                return 512;
            case 1:
                return 1024;
            case 2:
                return 2048;
            case 3:
                return 4096;
            case 4:
                return 8192;
            case 5:
                return 16384;
            case 7:
                return 32768;
            case 6:
                return 65536;
            case 255:
                return 131072;
            case 42:
                return 262144;
            case 35:
                return 524288;
            case 10:
                return 1048576;
            case 11:
                return 2097152;
            case -8:
                return 8388608;
            case -11:
                return 4194304;
        }
        return 0;
    }

    private static void pollKeys() {
        if (inputLock > 0) {
            inputLock--;
        }
        // Releases are applied before presses, so a key pressed and released within one tick still
        // counts as held for that tick. Its release stays pending and takes effect on the next
        // tick.
        inputMask &= ~keyReleaseBits;
        inputMask |= keyPressBits;
        keyReleaseBits &= keyPressBits;
        keyPressBits = 0;
        // Keys that went down this tick.
        pressedKeys = inputMask & ~keyPrevious;
        keyPrevious = inputMask;
        // Counts ticks with any key held. keyReleased resets it to 0.
        if (inputMask != 0) {
            idleTicks++;
        }
        // Detects the same key pressed twice within a few ticks
        if (repeatTimer >= 0) {
            // After a new press, the next five ticks (repeatTimer 4 down to 0) watch for exactly
            // the same keys going down again. doubleTapped stays true until that window ends.
            repeatTimer--;
            if (pressedKeys == doubleTapKeys) {
                doubleTapped = true;
                return;
            }
            return;
        } else {
            doubleTapped = false;
            if (pressedKeys != 0) {
                repeatTimer = 4;
                doubleTapKeys = pressedKeys;
                return;
            }
            return;
        }
    }

    /**
     * With array2, offsets come as a little-endian 16-bit count followed by that many 16-bit
     * offsets. Without it, they are found by scanning.
     */
    private static void loadResource(int n, byte[] array, byte[] array2) {
        byteTable[n] = array;
        if (array2 != null) {
            int n2 = (array2[0] & 0xFF) | (array2[1] & 0xFF) << 8;
            resourceOffsets[n] = new short[n2];
            for (int i = 0; i < n2; i++) {
                resourceOffsets[n][i] = (short) ((array2[i * 2 + 2] & 0xFF) + ((array2[i * 2 + 3] & 0xFF) << 8));
            }
            return;
        }
        buildResourceOffsets(n);
    }

    /**
     * Works in two passes: count the 0 terminators, then record the index after each one, where
     * the next string starts. A byte 1 or 2 skips the following byte, so a 0 right after it is not
     * a terminator. Offsets are stored as short and read back with & 0xFFFF, so values up to 65535
     * work.
     */
    private static void buildResourceOffsets(int n) {
        int length = byteTable[n].length;
        int n2 = 0;
        for (int i = 0; i < length; i++) {
            byte b;
            if ((b = byteTable[n][i]) == 1 || b == 2) {
                i++;
            } else if (b == 0) {
                n2++;
            }
        }
        resourceOffsets[n] = new short[n2];
        int n3 = 0;
        for (int j = 0; j < length; j++) {
            byte b2;
            if ((b2 = byteTable[n][j]) == 1 || b2 == 2) {
                j++;
            } else if (b2 == 0) {
                resourceOffsets[n][n3++] = (short) (j + 1);
            }
        }
    }

    private static byte[] concatBytes(byte[] sourceA, byte[] sourceB) {
        int lengthA = 0;
        int lengthB = 0;
        if (sourceA != null) {
            lengthA = sourceA.length;
        }
        if (sourceB != null) {
            lengthB = sourceB.length;
        }
        byte[] result = new byte[lengthA + lengthB];
        if (sourceA != null) {
            System.arraycopy(sourceA, 0, result, 0, lengthA);
        }
        if (sourceB != null) {
            System.arraycopy(sourceB, 0, result, lengthA, lengthB);
        }
        return result;
    }

    /**
     * getBytes uses the platform default encoding.
     */
    private static byte[] concatBytes(String prefix, byte[] suffix) {
        return concatBytes(prefix.getBytes(), suffix);
    }

    private static byte[] concatBytes(byte[] prefix, String suffix) {
        return concatBytes(prefix, suffix.getBytes());
    }

    /**
     * end is inclusive, and both ends are clamped to the array. Example: start -3 and end 99 on 10
     * bytes copies all 10.
     */
    private static byte[] copyRange(byte[] source, int start, int end) {
        if (start < 0) {
            start = 0;
        }
        if (end >= source.length) {
            end = source.length - 1;
        }
        byte[] result = new byte[end - start + 1];
        System.arraycopy(source, start, result, 0, end - start + 1);
        return result;
    }

    /**
     * String i runs from the previous offset (0 for the first string) up to, but not including,
     * its terminator. With offsets [6, 10], string 0 is bytes 0-4 and string 1 is bytes 6-8. An
     * out-of-range index gives a single space, and an empty string gives null.
     */
    private static byte[] getStringBytes(int index) {
        if (byteTable[0] == null || index < 0 || index >= resourceOffsets[0].length) {
            byte[] fallback = new byte[1];
            fallback[0] = 32;
            return fallback;
        }
        int start = (index == 0) ? 0 : (resourceOffsets[0][index - 1] & 0xFFFF);
        int length = (resourceOffsets[0][index] & 0xFFFF) - start - 1;
        if (length == 0) {
            return null;
        }
        byte[] result = new byte[length];
        System.arraycopy(byteTable[0], start, result, 0, length);
        return result;
    }

    /**
     * Each byte becomes the char of the same value, 0-255, with no charset decoding.
     */
    private static String bytesToString(byte[] bytes, int offset, int length) {
        StringBuffer buffer = new StringBuffer(length);
        for (int i = offset; i < offset + length; i++) {
            buffer.append((char) (bytes[i] & 0xFF));
        }
        return buffer.toString();
    }

    private static void drawTableString(Object[] graphicsContext, Graphics graphics, int index, int x, int y, int anchor) {
        if (byteTable[0] == null || index < 0 || index >= resourceOffsets[0].length) {
            return;
        }
        int start = (index == 0) ? 0 : (resourceOffsets[0][index - 1] & 0xFFFF);
        int length = (resourceOffsets[0][index] & 0xFFFF) - start - 1;
        if (length == 0) {
            return;
        }
        // These bound drawText to this string's bytes within the whole table, and are reset to
        // -1 afterwards.
        ctxLineStart = start;
        ctxLineEnd = start + length;
        drawRow(graphicsContext, graphics, byteTable[0], x, y, anchor);
        ctxLineStart = -1;
        ctxLineEnd = -1;
    }

    /**
     * Layout: a little-endian 16-bit count, then that many little-endian 32-bit start offsets
     * measured from the end of this header, then the data. The last offset marks the end, so only
     * count - 1 entries exist. Returns false on any exception, including a missing resource, for
     * which getResourceAsStream gives null.
     */
    public static boolean loadResourceTable(String path, boolean loadFully) {
        unloadResources();
        resourceName = path;
        try {
            System.gc();
            InputStream stream = "a".getClass().getResourceAsStream(path);
            System.gc();
            resourceCount = (stream.read() & 0xFF);
            resourceCount += (stream.read() & 0xFF) << 8;
            resourceStarts = new int[resourceCount];
            for (int i = 0; i < resourceCount; i++) {
                resourceStarts[i] = (stream.read() & 0xFF);
                resourceStarts[i] += (stream.read() & 0xFF) << 8;
                resourceStarts[i] += (stream.read() & 0xFF) << 16;
                resourceStarts[i] += (stream.read() & 0xFF) << 24;
            }
            if (loadFully) {
                resourceCache = new byte[resourceCount][];
                // Entries are read back to back, which requires ascending, contiguous offsets.
                // Zero-size entries stay null.
                for (int i = 0; i < resourceCount - 1; i++) {
                    int size;
                    if (((size = (resourceStarts[i + 1] - resourceStarts[i])) > 0)) {
                        resourceCache[i] = new byte[size];
                        new DataInputStream(stream).readFully(resourceCache[i]);
                    }
                }
            }
            stream.close();
            System.gc();
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    public static void unloadResources() {
        resourceName = null;
        resourceStarts = null;
        resourceCache = (byte[][]) null;
        resourceCount = 0;
        System.gc();
    }

    /**
     * Returns null for out-of-range or zero-size entries. Without a cache, each call reopens the
     * resource and skips the 2 + 4 * resourceCount header bytes plus the entry's offset. A read
     * error leaves null.
     */
    public static byte[] readResourceEntry(int index) {
        if (index < 0 || index >= resourceCount - 1) {
            return null;
        }
        byte[] data = null;
        int size;
        if (((size = (resourceStarts[index + 1] - resourceStarts[index])) == 0)) {
            return null;
        }
        if (resourceCache != null) {
            data = resourceCache[index];
        } else {
            try {
                Object object = null;
                InputStream inputStream;
                (inputStream = "a".getClass().getResourceAsStream(resourceName)).skip(2 + 4 * resourceCount + resourceStarts[index]);
                data = new byte[size];
                inputStream.read(data);
                inputStream.close();
            } catch (Exception ex) {
            }
            System.gc();
        }
        return data;
    }

    /**
     * Draws a person-like actor (player, carried or talking NPC, guard, critter) after its caller
     * has drawn the ground shadow. Byte 4 of slot 2 is the actor's remap slot on its sheet (the
     * NPC outfits 1..21 and the guards' 20 on sheet 0), so it is selected for the draw and slot 0
     * is put back afterwards. A hit actor blinks: on a flash tick the sprite is left out and only
     * the shadow shows, as drawBeast does for the beast ("shadow, sprite, shadow, sprite").
     */
    private static void drawRemappedActor(Object[] actor, Graphics graphics, boolean flash) {
        if (flash) {
            return;
        }
        Object[] sheet = spriteSheets[((byte[]) actor[2])[0]];
        selectTileRemap(sheet, ((byte[]) actor[2])[4]);
        drawActorOnScreen(actor, graphics);
        selectTileRemap(sheet, 0);
    }

    /**
     * Draws a target marker centred on x, y in the given colour: a square ring 12 px wide around
     * a 2 px dot. paintScene passes true while the player strikes (state 6); the ring then closes
     * to 8 px.
     */
    private static void drawMarker(Graphics graphics, int x, int y, int color, boolean striking) {
        int half = striking ? 4 : 6;
        graphics.setColor(color);
        graphics.drawRect(x - half, y - half, half * 2, half * 2);
        graphics.fillRect(x - 1, y - 1, 2, 2);
    }

    // Hands a hit to the handler of the object's type byte obj[2][3]. The player, the guard and
    // the beast keep hit points and have their own handlers; the other types that can be hit have
    // none and go to their end state.
    private static void applyHit(Object[] obj, int damage) {
        switch (((byte[]) obj[2])[3]) {
            case 3:
                takeDamage(obj, damage);
                return;

            case 4:
                // State 11 plays animation 41, then fails the level with phase 51.
                setState(obj, 11);
                return;

            case 5:
                damageGuard(obj, damage);
                return;

            case 6:
                applyDamage(obj, damage);
                return;

            case 8:
                // States 4 and up are the end states (isThreat takes only 0 to 3); state 4 clears
                // the grass tile under it and then rests in state 5.
                if (((int[]) obj[5])[0] < 4) {
                    setState(obj, 4);
                }
                return;

            case 13:
                // State 3 plays animation 8 and then removes the object.
                setState(obj, 3);
                return;

            case 24:
                // Each hit moves the barrier on one stage; from stage 4 applyObjectState clears its
                // four tiles and marks the linked exit.
                if (((int[]) obj[5])[0] < 4) {
                    ((int[]) obj[5])[0]++;
                    applyObjectState(obj);
                }
                return;

            case 27:
                // A hit throws the lever, as tryInteract does for the player.
                if (((int[]) obj[5])[0] == 0) {
                    setState(obj, 1);
                }
                return;

            case 28:
                // A hit stops the barrel; state 1 plays its break animation and removes it.
                if (((int[]) obj[5])[0] == 0) {
                    setState(obj, 1);
                }
                return;

            default:
                return;
        }
    }

    // The off beat of the hit flash: while the blink counter is odd the actor is left out of the
    // picture, so it flickers.
    private static void drawActorFlash(Object[] actor, Graphics graphics) {
    }

    // Stops the player's own motion before the shot.
    private static void stopMovement() {
        velocityX = 0;
        velocityY = 0;
    }

    /**
     * Draws frame 'frame' of the shadow sheet 5 on the ground under the object. The frame offset
     * in [4], [5] is not subtracted, so the shadow stays on the object's position while the
     * sprite moves by its frame offsets. Sheet 5 keeps whatever palette the caller set on it.
     * Frame 0 is the small shadow, 1 the person-sized one, 3 and 4 the long one across and along.
     */
    private static void drawGroundShadow(Object[] obj, Graphics g, int frame) {
        int groundX = ((((int[]) obj[0])[0] + ((int[]) camera[0])[0]) >> 8) + viewOriginX;
        int groundY = ((((int[]) obj[0])[1] + ((int[]) camera[0])[1]) >> 8) + viewOriginY;
        drawFrameAt(spriteSheets[5], g, frame, groundX, groundY, 0);
    }

    /**
     * Draws the object as its ground shadow alone. drawBeast calls this in place of the sprite
     * while the hit counter in [5][9] is odd, so a hit actor blinks between shadow and sprite.
     * The shadow is the one drawBeast puts under it: frame 4 while facing up or down, 3 across.
     */
    private static void drawShadow(Object[] obj, Graphics g) {
        drawGroundShadow(obj, g, ((int[]) obj[5])[2] <= 1 ? 4 : 3);
    }

    /**
     * Ends the prompt screen once PromptScreen.handleKey reports it finished. Menu item 39 pushed
     * the main menu before it entered mode 21, so popping it brings back the menu and its mode;
     * popState also zeroes modeFrames, so updateMenuScreen starts sound 6 again on the menu's first
     * frame. The whole screen is redrawn and the keys still held on the prompt are dropped, as the
     * menu's own back actions do.
     */
    private static void leaveDialog() {
        popState();
        dirtyFlags = -1;
        redrawFlag = -1;
        resetInput(0);
    }

    /**
     * Sends event ev with arguments a and b to one object. Events a type does not know change
     * nothing.
     * 22: a script takes the object over. Bit 0x80000 stops its own update (it is still drawn), so
     *     only the script steps and moves it (updateSprite calls nextFrame on it itself).
     * 23: the script lets it go; resetItem then puts blocks and the player back in a state.
     * 18: a lever's signal to the blocks in its area, a = direction, b = speed in pixels per
     *     update. A resting type 80 block gives the ground back to its tile and slides in state 8,
     *     where updateBlock moves it until a solid tile stops it and marks its new tile solid.
     * 20 / 21: switch on / off. A type 89 hole shows or hides and applyObjectState sets its tile
     *     to match (as refreshSpriteFlags does after a script changes bit 0x40000). A type 80
     *     block rises to rest (state 0) or lowers (state 3), and applyObjectState sets its tile to
     *     match.
     * 40: a scripted hit of b.
     */
    private static void onScriptEvent(Object[] obj, int ev, int a, int b) {
        switch (ev) {
            case 22:
                ((int[]) obj[0])[6] |= 0x80000;
                return;

            case 23:
                ((int[]) obj[0])[6] &= ~0x80000;
                return;

            case 18:
                if (((byte[]) obj[2])[3] == 80 && ((int[]) obj[5])[0] == 0) {
                    ((int[]) obj[5])[4] = a;
                    ((int[]) obj[5])[5] = b;
                    // [5][2] is the ground recorded under the block (0 when never recorded).
                    setTileNibble(tileIndexAt(((int[]) obj[0])[0], ((int[]) obj[0])[1]), ((int[]) obj[5])[2]);
                    // Same as the block setState(8): state 8 has no setup of its own.
                    setState(obj, 8);
                }
                return;

            case 20:
            case 21:
                if (((byte[]) obj[2])[3] == 89) {
                    if (ev == 20) {
                        ((int[]) obj[0])[6] &= ~0x40000;
                    } else {
                        ((int[]) obj[0])[6] |= 0x40000;
                    }
                    applyObjectState(obj);
                } else if (((byte[]) obj[2])[3] == 80) {
                    // The block state setter (type 80), not the player's.
                    setBlockState(obj, ev == 20 ? 0 : 3);
                    applyObjectState(obj);
                }
                return;

            case 40:
                // A scripted hit goes through the damage dispatcher.
                applyHit(obj, b);
                return;

            default:
                return;
        }
    }

    /**
     * True while the object's bounds reach into the view, widened by margin pixels on every side.
     * Bounds are 8.8 map coordinates; adding the camera, which is stored negated, gives view
     * pixels, as in paintCursor. An empty frame leaves its bounds seeded inside out, so such an
     * object is never on screen.
     */
    private static boolean isOnScreen(Object[] obj, int margin) {
        int[] bounds = getBounds(obj);
        if ((bounds[2] + ((int[]) cameraObject[0])[0] >> 8) < -margin) {
            return false;
        }
        if ((bounds[3] + ((int[]) cameraObject[0])[1] >> 8) < -margin) {
            return false;
        }
        if ((bounds[0] + ((int[]) cameraObject[0])[0] >> 8) >= viewWidth + margin) {
            return false;
        }
        if ((bounds[1] + ((int[]) cameraObject[0])[1] >> 8) >= viewHeight + margin) {
            return false;
        }
        return true;
    }

    /**
     * Drops the object's cached bounds, so the next getBounds measures it where it now stands:
     * walking and sliding move an object without clearing them (a new frame or a push does). Run
     * for every object once the tick has moved it, and for the records a cutscene steps.
     */
    private static void invalidateBounds(Object[] obj) {
        ((boolean[]) obj[1])[0] = false;
    }

    // State 1, an item list over the game. No first-commit code enters it (nothing calls
    // setScreen(1)); isPausable keeps the pause menu away from it. '*' steps to the next item held,
    // as in play, and fire or either soft key goes back to play with the whole HUD redrawn.
    private static void updateInventory() {
        if ((pressedKeys & 0x40000) != 0) {
            activeTab = findNextTab();
            dirtyFlags |= 4;
        }
        // 0x4020 fire or 5, 0x8000 right soft key, 0x10000 left soft key.
        if ((pressedKeys & 0x1c020) != 0) {
            activeScreen = 0;
            dirtyFlags = -1;
        }
    }

    // The item bar of the HUD shows the selected item and its count over the last drawn scene.
    private static void drawInventory(Graphics graphics) {
        drawHud(graphics);
    }

    // Covers the screen in black while fadeTimer runs, lighter on each of the last 15 ticks like
    // the fade of the title card: 15 left gives alpha 240, 1 left gives 16. Nothing in the first
    // commit sets fadeTimer, so this is reached only once something does.
    private static void drawFade(Graphics graphics) {
        int alpha = fadeTimer > 15 ? 255 : fadeTimer * 16;
        graphics.setClip(0, 0, 208, 208);
        DirectUtils.getDirectGraphics(graphics).setARGBColor(alpha << 24 | 0);
        graphics.fillRect(0, 0, 208, 208);
    }

    // Leaves the message screen (mode 24) for the screen it was opened over: showMessageScreen
    // enters it with a plain setMode, over the Options menu that stays current, so only the mode
    // goes back to 2. Both flags repaint the menu.
    private static void leaveMessageScreen() {
        setMode(2);
        dirtyFlags = -1;
        redrawFlag = -1;
    }

    // The message screen's music: on starts the menu tune, sound 6, as the main menu and the sound
    // option do; off stops whatever plays.
    private static void setMusicPlaying(boolean on) {
        if (on) {
            playSound(6);
            return;
        }
        stopSound();
    }

    // Shows string textId as the alert text for the given number of ticks; updateGame counts the
    // timer down and drawHud blinks the text while it runs. showDialog and showDialogText are
    // the same pair of a text form and a string-id form.
    private static void showTimedText(int textId, int ticks) {
        setMessage(getStringBytes(textId), ticks);
    }
}
