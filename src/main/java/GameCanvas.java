import com.nokia.mid.ui.DirectGraphics;

import java.io.ByteArrayInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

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
    public static int scrollX;
    public static int scrollY;
    public static int viewWidth;
    public static int viewHeight;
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
    public static int gameState;
    public static int prevState;
    public static int stateTimer;
    public static int menuIndex;
    public static int menuCount;
    public static int menuTop;
    public static int menuScroll;
    public static int menuResult;
    public static boolean menuActive;
    public static int cameraX;
    public static int cameraY;
    public static int cameraZ;
    public static int targetX;
    public static int targetY;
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
    public static int levelTime;
    public static int frameCount;
    public static boolean paused;
    public static boolean gameOver = false;
    public static boolean levelComplete;
    public static boolean redrawAll;
    public static int keyStates;
    public static int keyPressed;
    public static int keyReleased;
    public static int lastKey;
    public static int keyRepeat;
    /**
     * dirX and dirY are parallel; index 0 gives (0,-1), 1 gives (0,1), 2 gives (-1,0) and 3 gives
     * (1,0).
     */
    public static final int[] dirX = new int[] {0, 0, -1, 1};
    public static final int[] dirY = new int[] {-1, 1, 0, 0};
    public static short messageTimer;
    public static short messageId;
    public static final int[] dirKeyMasks = new int[] {1028, 2304, 4112, 8256};
    public static int facing;
    public static int turnTimer;
    public static final int[] ringOrder = new int[] {0, 5, 3, 7, 1, 6, 2, 4};
    public static Object[] selectedActor;
    public static Object[] hoveredActor;
    /**
     * spiralOffsetX, spiralOffsetY, spiralLinkA and spiralLinkB are parallel tables of 57 entries
     * each and must stay the same length.
     */
    public static final byte[] spiralOffsetX = new byte[] {0, 0, 1, 0, -1, -1, 1, 1, -1, 0, 2, 0, -2, -1, 1, 2, 2, 1, -1, -2, -2, 0, 3, 0, -3, -2, 2, 2, -2, -1, 1, 3, 3, 1, -1, -3, -3, -2, 2, 3, 3, 2, -2, -3, -3, -1, 0, 1, 4, 4, 4, 1, 0, -1, -4, -4, -4};
    public static final byte[] spiralOffsetY = new byte[] {0, -1, 0, 1, 0, -1, -1, 1, 1, -2, 0, 2, 0, -2, -2, -1, 1, 2, 2, 1, -1, -3, 0, 3, 0, -2, -2, 2, 2, -3, -3, -1, 1, 3, 3, 1, -1, -3, -3, -2, 2, 3, 3, 2, -2, -4, -4, -4, -1, 0, 1, 4, 4, 4, 1, 0, -1};
    /**
     * From entry 5 on, both link values are always below the entry's own index. Entries 0-4 link
     * to 0.
     */
    public static final byte[] spiralLinkA = new byte[] {0, 0, 0, 0, 0, 1, 1, 3, 3, 1, 2, 3, 4, 1, 1, 2, 2, 3, 3, 4, 4, 9, 10, 11, 12, 20, 14, 16, 18, 13, 14, 15, 16, 17, 18, 19, 20, 25, 26, 26, 27, 27, 28, 28, 25, 29, 21, 30, 31, 22, 32, 33, 23, 34, 35, 24, 36};
    public static final byte[] spiralLinkB = new byte[] {0, 0, 0, 0, 0, 4, 2, 2, 4, 1, 2, 3, 4, 5, 6, 6, 7, 7, 8, 8, 5, 9, 10, 11, 12, 13, 15, 17, 19, 9, 9, 10, 10, 11, 11, 12, 12, 13, 14, 15, 16, 17, 18, 19, 20, 29, 21, 30, 31, 22, 32, 33, 23, 34, 35, 24, 36};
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
    public static Object[] playerTarget;
    public static boolean actorsLoaded;
    public static String version;
    public static String versionProperty;
    public static String lostText;
    public static GameCanvas instance;
    public static boolean running;
    public static int pendingScreen;
    public static boolean screenChanged;
    public static long lastFrameTime;
    public static boolean hideNotified;
    public static long pauseTime;
    public static boolean shown;
    public static boolean repaintPending;
    public static Image backBuffer;
    public static Graphics backGraphics;
    public static Image overlayImage;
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
    public static byte[] textBuffer;
    public static byte textLength;
    public static int textX;
    public static int textY;
    public static int textWidth;
    public static int textHeight;
    public static int textScroll;
    public static int[] layerIds;
    public static int[][] layerData;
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
    public static int fadeLevel;
    public static int fadeStep;
    public static final int[] fadeColors;
    public static int[] hudValues;
    public static int selectedWeapon;
    public static final int[] weaponSlots;
    public static final int[] weaponIcons;
    public static int currentWeapon;
    public static int weaponTimer;
    public static byte[] effectType;
    public static byte[] effectFrame;
    public static byte[] effectTimer;
    public static short[] effectX;
    public static byte[] effectLayer;
    public static short[] effectY;
    public static byte[] effectFlags;
    public static short[] effectZ;
    public static int effectCount;
    public static byte[] effectOwner;
    public static short[][][] effectPaths;
    public static int effectOriginX;
    public static int effectOriginY;
    public static int effectOriginZ;
    public static int effectRadius;
    public static byte[][] mapLayers;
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
    public static int[] spriteFrames;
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
    public static final int[] itemSprites;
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
    public static int[] particleX;
    public static int[] particleY;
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
    public static int objectCount;
    public static Object[][] enemies;
    public static int enemyCount;
    public static int enemyAlive;
    public static Object[][] items;
    public static Object[][] tiles;
    public static Object[][] heroes;
    public static int itemCount;
    public static Object[][] props;
    public static int propCount;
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
    public static ByteArrayInputStream[] soundStreams;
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
        version = "x.x.x";
        // MIDlet-Version is the standard MIDP application attribute name, usable as a key for
        // getAppProperty.
        versionProperty = "MIDlet-Version";
        lostText = "Lost";
        running = false;
        pendingScreen = -1;
        screenChanged = false;
        lastFrameTime = -1L;
        hideNotified = false;
        shown = false;
        mainMenuItems = new int[] {38, 1, 131074, 69, 39, 3, 9, 4, 5, 38, 35};
        optionsMenuItems = new int[] {38, 70, 71, 72, 73, 74, 75, 76, 77, 78, 34, 35};
        pauseMenuItems = new int[] {3, 6, 8, 34, 35};
        gameMenuItems = new int[] {38, 20, 30, 6, 9, 0, 5, 34, 35};
        textBuffer = new byte[40];
        layerIds = new int[8];
        // layerIds, layerData and layerSizes share a capacity of 8. The layerData rows start null
        // until a layer array is stored.
        layerData = new int[8][];
        layerSizes = new int[8];
        activeLayer = -1;
        fadeActive = false;
        fadeLevel = -1;
        // Packed 0xRRGGBB values that rise step by step and end on 0xFFFFFF twice.
        fadeColors = new int[] {12874550, 14059314, 14917950, 15184732, 15385736, 15850940, 16777215, 16777215};
        hudValues = new int[6];
        selectedWeapon = -1;
        weaponSlots = new int[] {-1, 2, 4, 3};
        int[] weaponSlotIds = new int[] {-1, 9, 10, 11};
        weaponIcons = new int[] {-1, 48, 49, 50, 38, 58};
        currentWeapon = -1;
        // The ten effect arrays are parallel with a capacity of 50, so an index is valid in all of
        // them or in none. effectPaths rows start null.
        effectType = new byte[50];
        effectFrame = new byte[50];
        effectTimer = new byte[50];
        effectX = new short[50];
        effectLayer = new byte[50];
        effectY = new short[50];
        effectFlags = new byte[50];
        effectZ = new short[50];
        effectOwner = new byte[50];
        effectPaths = new short[50][][];
        drawQueue = new short[128];
        lightX = new short[20];
        lightY = new short[20];
        doorTiles = new int[] {98, 99, 100};
        doorOpening = false;
        bonusValues = new byte[] {4, 8, 15, 16, 23, 42};
        itemSprites = new int[] {417, 417, 425, 429, 433, 435};
        int[] spreadX = new int[] {0, -6656, 6656, 0, -6656, 6656, -17664, -13312, -13312, 17664, 13312, 13312};
        int[] spreadY = new int[] {-13824, -10496, -10496, 13824, 10496, 10496, 0, -5120, 5120, 0, -5120, 5120};
        pickupPending = false;
        dragActor = null;
        dragTileX = -1;
        dragTileY = -1;
        dragging = false;
        dropTarget = -1;
        dropStep = 1;
        lastDropX = -1;
        lastDropY = -1;
        // keyOrderBackward is keyOrderForward in reverse, and both start and end with the same
        // mask.
        keyOrderForward = new int[] {262144, 128, 512, 8, 2, 262144};
        keyOrderBackward = new int[] {262144, 2, 8, 512, 128, 262144};
        particleX = new int[20];
        particleY = new int[20];
        particleImage = -1;
        weatherType = -1;
        vibrationEnabled = false;
        statusX = 0;
        statusY = 12;
        statusWidth = 208;
        statusHeight = 164;
        fontGlyphs = new byte[3][14][];
        cornerTiles = new int[] {7, 1, 6, 0, 8, 2, 7, 1, 7, 4, 6, 3, 8, 5, 7, 4};
        // There are 25 entries that never decrease, ranging from 0 up to 3.
        rankTable = new int[] {0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 2, 2, 2, 3, 3, 3};
        specialTiles = new int[] {0, 8, 4, 5, 6, 19, 22, 18, 16};
        cachedTile = -1;
        triggerActive = false;
        scriptRunning = false;
        scriptWaiting = false;
        gameFlags = new boolean[51];
        // objectIds, objects and objectOrder share a capacity of 450. objects rows stay null until
        // filled.
        objectIds = new int[450];
        objects = new Object[450][];
        enemies = new Object[64][];
        items = new Object[112][];
        tiles = new Object[514][];
        heroes = new Object[16][];
        props = new Object[128][];
        decals = new Object[96][];
        pickups = new Object[64][];
        // doors and doorStates are parallel with a capacity of 32.
        doors = new Object[32][];
        doorStates = new byte[32];
        objectOrder = new int[450];
        // The six cell arrays are parallel with a capacity of 368.
        cellType = new byte[368];
        cellHeight = new byte[368];
        cellShade = new byte[368];
        cellX = new short[368];
        cellY = new short[368];
        cellVisible = new boolean[368];
        groups = new Object[50][];
        routeLengths = new int[3];
        routes = new short[3][100];
        // These are aliases of rows in routes, not copies, so writes through either name are seen
        // by both. Storing a new array into routes[1] or routes[2] would leave the alias pointing
        // at the old row. They must be assigned after routes is created.
        thirdRoute = routes[2];
        secondRoute = routes[1];
        routeCount = 3;
        showGrid = false;
        showHud = true;
        miniMapMode = -1;
        colorRamps = new short[4][];
        colorsLoaded = false;
        resourcesLoaded = false;
        loadFailed = false;
        // Constructed without an explicit seed, so the sequence differs from run to run.
        random = new Random();
        soundOn = true;
        musicOn = false;
        currentSound = -2;
        playingSound = -1;
        // MIME content types in the form the Mobile Media API's Manager expects.
        soundTypes = new String[] {"audio/x-tone-seq", "audio/x-wav", "audio/midi"};
        pendingSound = -1;
        soundBusy = false;
        loadingQueue = new int[32];
        saveBuffers = new byte[2][];
        saveTables = new short[2][];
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
}
