import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * The game's canvas: it runs the loop, reads the keys, paints the current screen and holds the
 * state that the other classes share.
 */
public final class GameCanvas extends Canvas implements Runnable {
    static int[] aboutLines;
    static String aboutText;
    static int accumulator;
    static int ackTimer;
    static int actionScale;
    static Object activeCar;
    static int[][] activeRows;
    static int activeTab;
    static int[][] activeTable;
    static Actor[] actors = new Actor[72];
    static boolean altMenu;
    static int animFrames;
    static int animStep;
    static int frameMs;
    static boolean animating;
    static int answerIndex;
    static Object backdropImage;
    static int bannerFrames;
    static int bannerX;
    static int bannerY;
    static int barIndex;
    static int barTicks;
    static int barWidth;
    static int barWidthBase;
    static int barX;
    static int sixHourWaitMs;
    static int bestStreak;
    static int bestTime;
    static int bezierScale;
    static int blinkFrame;
    static int blinkTicks;
    static int[][] boardCells;
    static int boardIndex;
    /** The 6-hour test (screen 69): the sum of the values dropped into each of the five boxes, by type. */
    static int[] boxTotals;
    static int bonusA;
    static int bonusB;
    static int[][] bonusData;
    static boolean bonusFlag;
    static boolean bonusShown;
    static int[][] bossRules = {};
    static byte[] buffer;
    static int buttonOffsetX;
    static int buttonOffsetY;
    static int buttonWidth;
    static int buttonX;
    static int cacheKey;
    static int cameraY;
    static boolean canContinue;
    static boolean dayTestOpen;
    static int cardCount;
    static int cardSpacing = 41;
    static byte[][] cardTable;
    static int cardTop;
    static int[][] cardValues;
    static int cellCount;
    static int windowBottom;
    static int cellHeight;
    static int cellSize;
    static int[] cellTypes;
    static int windowTop;
    static int cellWidth;
    static boolean chargingShot;
    static boolean cheatEnabled;
    static boolean cheatOn;
    static int[][] chestRules = {{0, 11}, {0, 14}, {0, 37}};
    static int chosenSlot;
    static int[][] chunkData = new int[39][];
    static int clipLevel;
    static Object colorGrid;
    static int colorPattern;
    static Object colorTargets;
    static int columnStep;
    static int columns;
    static int combo;
    static int comboCount;
    static boolean configPending;
    static int cooldown;
    static int[] counterA = new int[42];
    static int[] counterB = new int[42];
    /** The choices of the exit dialog 50: yes, no. */
    static int[] yesNoOptions = {26, 27};
    static Object currentKey;
    static int currentLevel;
    static Object currentLevelName;
    static int currentMenuState;
    static int currentPage;
    static int currentPhase;
    static Sprite middleWalker;
    static int currentSlot;
    static int currentNode;
    static int currentValue;
    static int cursor;
    static int cursorColumn;
    static int cursorH;
    static int cursorIndex;
    static int cursorOffset;
    static int cursorRow;
    static int cursorW;
    static int cursorX;
    static int cursorY;
    /**
     * Two values per sound clip: its kind and its channel priority. Clips 0 to 9 are music (stopMusic
     * stops those), the others effects. A smaller priority number is not replaced while it plays, so
     * an effect waits for the music to end; the options screen stops the music before its sample.
     */
    static int[] clipTable = {
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
    static int[] dateDigits;
    static int dateField;
    static int[] dateValues = new int[3];
    static int defaultChoice;
    static Object dialogData;
    static Object dialogText;
    static int difficulty;
    static int digitCount;
    static int displayLevel;
    static int displayScore;
    static int[][] doorRules = {};
    static boolean dailyWaiting;
    static int earlyHits;
    /** The ten pairs of the five 6-hour test types; pair k is summary result 5 + k (recordSixHourResult). */
    static int[][] edgePairs = {{0, 1}, {0, 2}, {0, 3}, {0, 4}, {1, 2}, {1, 3}, {1, 4}, {2, 3}, {2, 4}, {3, 4}};
    static int elapsedMinutes;
    static long elapsedTicks;
    static int dailyWaitMs;
    static int[] emptyList = {};
    static int endTick;
    static int[][] enemyRects;
    static int[][] enemyRules = {{0, 9}, {0, 20}};
    static int enemySpeed;
    static int enteredDigits;
    static int enteredValue;
    static int[][] entries;
    static int entryCount;
    static Object entryGroups;
    static Object entryImages;
    static Object entryLinks;
    static int[] equation;
    static short[] eventBuffer;
    static int eventLayer;
    static short[][][] layoutRecords;
    static boolean eventsReady;
    /** The options: music, sound effects, and the language, which enterState removes (one language). */
    static int[] exitCodes = {201, 917, 927, 415, 56};
    static int expectedLevel;
    static Animation[] extraFrames;
    static int[][] extraRows;
    static boolean fadeIn;
    static int[] difficultyStartLevels = {0, 33, 66, 100};
    static boolean fadeOut;
    static boolean fadeOut2;
    static boolean failed;
    static int filledCount;
    static int[] filledSlots;
    static boolean firePressed;
    static int[] firstPattern;
    static int nextExtraFrameSlot;
    static int flags;
    static int fontHeight;
    static long frameCounter;
    static int frameDelay;
    static short[][][] layoutTemplates;
    static int frameTicks;
    static Animation[] listRowAnimations;
    static boolean framesBound;
    static int messageBoxPhase;
    static boolean fromCredits;
    static boolean fromHelp;
    static Object galleryData;
    static Object galleryImages;
    static boolean gameActive;
    static int gameMode;
    static int cursorFrozen;
    static boolean gameOver;
    static int gameStarted = 1;
    static ObjectPool ringPool;
    static int cellShiftX;
    static int gaugeValue;
    static int dailyStageIndex;
    static Graphics graphics;
    static int[] gravityTable = {3, 11, 5, 15, 21, 2};
    static int gridHeight;
    static int gridLeft;
    static int gridWidth;
    static int gridX;
    static int gridY;
    static boolean hasDrawn = true;
    static boolean hasError;
    static boolean hasExtra;
    static boolean pulseGrowing;
    static boolean dayTestDone;
    static boolean effectsOn;
    static boolean hasSave;
    static boolean hasStopped;
    static boolean musicOn;
    static boolean helpShown;
    static int hiddenIndex;
    static int[][] highlightRects;
    static int highlightedItem;
    static int screenCommand;
    static int[] screenFrameCounts = new int[16];
    static int historyIndex;
    static boolean hitPending;
    static int hitRating;
    static int hits;
    static int homeX;
    static int homeY;
    static int hoverIndex;
    static int hoverSlot;
    static int hoverTime;
    static int hudFrameA;
    static int hudFrameB;
    static int iconCount;
    static int iconFrame;
    static int[] iconIds;
    static int messageSlide;
    static boolean initialized;
    static boolean inputConfirmed;
    static int inputFlags;
    static boolean inputReady;
    static boolean inputSeen;
    static int introFrame;
    static int[] introIcons;
    static boolean aboutExitsToMenu;
    static boolean isDemo;
    static boolean pulseShrinking;
    static boolean isFlipped;
    static boolean[] isHeld = new boolean[8];
    static boolean isLocked;
    static boolean isPaused;
    static boolean isTransitioning;
    static int[] itemFlags;
    static int itemIds;
    static int itemIndex;
    /** The list of screen 89: options, ranking, the paged text, about, and the language (removed). */
    static int[] moreMenu = {202, 841, 843, 988, 927};
    static int itemOffset;
    static int[][] itemRules = {{0, 0}, {1, 0}, {2, 0}, {12, 0}, {13, 0}, {7, 0}, {0, 1}, {0, 9}, {0, 20}};
    /** The choices of the dialogs on screen 68: yes, no. */
    static int[] dialogOptions = {26, 27};
    static int jumpCol;
    static int resultsPhase;
    static int jumpRow;
    static long jumpTimer;
    static char[][] keyGrid = {"ABCDEFGHIJ".toCharArray(), "KLMNOPQRST".toCharArray(), "UVWXYZ".toCharArray()};
    static int keyGridColumns;
    static int keyGridRows;
    static int keyGridX;
    static int keyHeight;
    static boolean keyItemLoaded;
    static int[][] keyMap = {{3, 3, 16, 16, 18, 18, 1, 1}, {11, 11, 20, 20, 19, 19}, {5, 5, 34, 34, 35, 35}, {15, 15, 17, 17, 14, 14}, {21, 21, 0, 0, 9, 9}, {2, 2, 4, 4, 7, 7}, {13, 13, 12, 12, 6, 6}, {13, 13, 12, 12, 6, 6}};
    static int[][] keyRules = {{0, 32}, {0, 36}, {0, 42}};
    static int keyWidth;
    static byte[] keysPressed = new byte[20];
    static byte[] keysReleased = new byte[20];
    static int laneIndex;
    static int[] lanePositions;
    static int languageIndex;
    static int entryTag;
    static int lastOverallScore;
    static int lastFlashType;
    static int lastGroup;
    static int lastHitResult;
    static int lastKey;
    static int lastLevel;
    static int lastLevelState;
    static int answerResult;
    static boolean lastPlanDirection;
    static int lastQuestionId;
    static int commandScreen;
    static int lastSlot;
    static int lastStage;
    static int listLayoutId;
    static long roundClockMs;
    static long lastTime;
    static String messageText;
    static int lateHits;
    static Actor[] layerActors;
    static Object layerFlags;
    static Object layerImages;
    static boolean[] layerLoaded;
    static boolean leftPressed;
    static int level;
    static int levelBase;
    static int[][] levelData;
    static int levelGroup;
    static int levelIndex;
    static int levelLimit = 50;
    static boolean levelLoaded;
    static int[][] levelRows;
    static int[][] levelStages = {{3, 16, 18, 1}, {11, 20, 19}, {5, 34, 35}, {15, 17, 14}, {21, 0, 9}, {2, 4, 7}, {13, 12, 6}, {13, 12, 6}};
    static int levelState;
    static int levelState2;
    static int limitValue;
    static Object linkImage;
    static int[][] linkItems;
    static Object linkOrder;
    static Object linkState;
    static boolean listChanged;
    static boolean listReset;
    static int litCount;
    static int groupBlinks;
    static int loadPriority;
    static int loadStep;
    static int loadedResourceId;
    static Animation logoAnimation;
    static Object logoImage;
    static int logoWidth;
    static int logoX;
    static int logoY;
    static int loseCount;
    static short[][] listRowCommands;
    static short[][] listLabelRecords;
    static short[][] textWidthSlots = new short[70][];
    static int markedCell;
    static Animation markerAnimation;
    static int markerSlot;
    static boolean markerVisible;
    static int matchCount;
    static int highestScoreGroup;
    static int maxLevel;
    static int lowestScore;
    static int cupCount;
    static int[][] mazeExits;
    static int[] mazeGrid;
    static Object mazeImage;
    static java.util.Vector mazePath;
    static boolean[] mazeVisited;
    static int[] mazeWalls;
    static int menuAnimDone;
    static int menuChoice;
    static boolean menuConfirmed;
    static boolean menuEnabled;
    static int menuIndex;
    static int menuItemId;
    static boolean menuPressed;
    static boolean menuReady;
    static int[][] menuRules = {};
    static int menuSection;
    static int menuSelection;
    static boolean menuVisible;
    static String messageB;
    static int messageId;
    static int messagesLeft;
    static GloftBRC4 midlet;
    static int lowestScoreGroup;
    static int[][] mirrorTable = {{3, 16, 18, 1, 3}, {11, 20, 19, 11, 11}, {5, 34, 35, 5, 5}, {15, 17, 14, 15, 15}, {21, 0, 9, 21, 21}, {2, 4, 7, 2, 2}, {13, 12, 6, 13, 13}, {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}};
    static int misses;
    /** The tab items of screen 93 (rewards, ranks, items); tabIcons is the same list. */
    static int[] modes = {0, 1, 2};
    static int moveDirection;
    static boolean moved;
    static String[] labelTokens;
    static boolean needsRedraw;
    static boolean needsReset;
    static boolean needsSetup;
    static int messageTextId;
    static Object noteHits;
    static Object noteImage;
    static Object noteLanes;
    static Object noteTimes;
    static Object noteTrack;
    static int onTimeHits;
    static boolean optionsChanged;
    static int[] orderValues;
    static int dialogId;
    static int originX;
    static Animation overlay;
    static int overlayCount;
    static short[][] overlayData;
    static int overlayScreen;
    static int pageCount;
    static int pageIndex;
    /** The items of each page of the item tab of screen 93 (three a page, the last four), by page; row 7 is group 7. */
    static int[][] pageItems = {{0, 1, 2}, {3, 4, 5}, {6, 7, 8}, {9, 10, 11}, {12, 13, 14}, {15, 16, 17}, {18, 19, 20, 21}, {0, 1, 2}};
    static int pageNumber;
    static int[] pairTable = {0, 4, 1, 0, 2, 5, 3, 0, 4, 5, 5, 2, 6, 6, 7, 5, 8, -1, 9, 4, 10, -1, 11, 1, 12, 6, 13, 6, 14, 3, 15, 3, 16, 0, 17, 3, 18, 0, 19, 1, 20, 1, 21, 4, 22, -1, 23, -1, 24, -1, 25, -1, 26, -1, 27, -1, 28, -1, 29, -1, 30, -1, 31, -1, 32, -1, 33, -1, 34, 2, 35, 2};
    /**
     * Background gradients of fillBackground, two colours (top, bottom) per id: 0 the menus, 1 to 8 the
     * groups (fillBackground takes the group, or the group plus one).
     */
    static int[] paletteColors = {
        0x203060, 0x000010, 0x503010, 0x100800, 0x105030, 0x001008, 0x401050, 0x080010,
        0x505010, 0x101000, 0x104050, 0x000810, 0x501020, 0x100004, 0x305010, 0x081000,
        0x404040, 0x080808};
    static int[] ringState;
    static int[] ringItems;
    static ObjectPool particlePool;
    static int[][] pathNodes;
    static boolean pathReady;
    static int pathCursor;
    static int[] pathSegments;
    static int[][] pairMasks;
    static int patternCursor;
    static int patternTicks;
    static boolean sixHourWaiting;
    static int[][] pegBoard;
    static boolean penaltyShown;
    static int pendingAction = 0;
    static int pendingFlag;
    static int pendingKey;
    static int leftSoftKey;
    static boolean pendingLoss;
    static int rightSoftKey;
    static Object pendingText;
    static int phase;
    static long phaseStartTime;
    static int pickedCard;
    static int playCount;
    static Sprite leftWalker;
    static Sprite rightWalker;
    static boolean playerMoved;
    static String playerName;
    static int[] playerRect;
    static Sprite playerRunner;
    static int playerSfxId;
    static boolean playerShowName;
    static int playerY;
    static int[][] pointTable = new int[36][];
    static int pollPeriod;
    static int[][] portalRules = {};
    static int[][] powerupRules = {};
    static boolean practiceMode;
    static int prevIndex;
    static int dialogChoice;
    static int prevScreenId;
    static int previousScreen;
    static int primaryColor;
    static int progressLevel;
    static int pulse;
    static int questionTotal;
    static int rankIndex;
    static int rawScore;
    static boolean redrawRequested;
    static int repeatCount;
    static boolean resetFlag;
    static int resultCode;
    static byte[] resultHistory;
    static int[] resultTable;
    static int resultTicks;
    static int resultType;
    static int returnGroup;
    static int returnPhase;
    static int returnSlot;
    static int returnStep;
    static int rewardCount;
    static int rewardIndex;
    static int[] rewardOrder;
    static int[] rewardTable;
    static int[] rewardTimes;
    static int roundMode;
    static int roundTime;
    static int rowCount;
    static int rowCursor;
    static int[][] rowIndices = {{0, 1, 2, 99, 99}, {0, 1, 99, 99, 99}, {0, 1, 99, 99, 99}, {0, 1, 99, 99, 99}, {0, 1, 99, 99, 99}, {0, 1, 99, 99, 99}};
    static int rowOffsetY;
    static int rowStep;
    static byte[] chainBoardBytes;
    static byte[] strokeFigureBytes;
    static Animation goalMarker;
    static int savedClipH;
    static int savedClipW;
    static int savedClipX;
    static int savedClipY;
    static int savedItem;
    static int savedScreen;
    static Animation walkerIdle;
    static Animation walkerStep;
    static int roundScore;
    static boolean scoreFalling;
    static boolean scoreRising;
    static int scoreValue;
    static short[] scratchBuffer = new short[700];
    static int[] screenHistory = new int[16];
    static int screenId;
    static byte[] scriptBytes;
    static int scriptPos;
    static int[][][] scriptTable = new int[36][][];
    static int scrollA;
    static int scrollB;
    static int scrollLimit;
    static int scrollLine;
    static int scrollOffset;
    static int scrollPixels;
    static int scrollRow;
    static int scrollSpeed;
    static int[] secondPattern;
    static int secondaryColor;
    static int[][] secondaryRows;
    static int selectedColumn;
    static int awardCode;
    static int selectedIndex;
    static int selectedItem;
    static int selectedMode;
    static int selectedOption;
    static int selectedRow;
    static int selectedSlot;
    static Object selectedTextA;
    static Object selectedTextB;
    static int selectedValue;
    static int selection;
    static int sequenceIndex;
    static int sessionFlag;
    static int sessionMinutes;
    static long sessionStart;
    static Object shapeGrid;
    static Object shapeImage;
    static Object shapeMask;
    static Object shapeOrder;
    static boolean showCursor;
    static boolean showHint;
    static int shownScore;
    static int shuffleState;
    static int sinQuarter = 256;
    static boolean skipAllowed;
    static boolean skipEnabled;
    /** A sixth of a turn (sinFull is 1024): the angle between the six places of screen 22. */
    static int sliceWidth = 170;
    static int slideOffset;
    static int slotCount;
    static int slotCursor;
    static int[] slotOrder;
    static int slotRefresh;
    static int slotSpacing;
    static int slotTimer;
    static boolean[] slotUsed;
    static int[] slotX;
    static int[] slotY;
    static int softKeyIcons;
    static boolean soundOn;
    static int soundStarted;
    static int[] spareCells;
    static int[] spareState;
    static int spawnCount;
    static int[] spawnX;
    static int[] spawnY;
    static int specialEvent;
    static int speedLevel;
    static Object splashImage;
    static int spreadTicks;
    static Sprite[] ringSprites;
    static int[] groupActorIds = {16, 17, 18, 19, 21, 22, 24, 25};
    static int stageCount;
    static int stageId;
    static boolean stageStarted;
    static Object starField;
    static int startTick;
    static long startTime;
    static int[] startValues;
    static int statA;
    static int statB;
    static int statC;
    static int statD;
    static int statE;
    static int statF;
    static int stateGame = 1;
    static int stateOver = 3;
    static int stateTicks;
    static int stateTitle = 2;
    static int statusBase;
    static int statusFrame;
    static int statusVariant;
    static boolean stepActive;
    static int stepCount;
    static int stepIndex;
    static int[] stepPattern = new int[41];
    static int[] stepTable;
    static int[] strokeFigures;
    static long stepTimeMillis;
    static int[] stepValues;
    static boolean stopLocked;
    static int stopTime;
    static int streak;
    static int streakCount;
    static int subPhase;
    static int subStep;
    static int[] swapIndices;
    static int swapsLeft;
    static int swingPosition;
    static Animation[] tabAnimations;
    static int[] tabIcons = {0, 1, 2};
    static boolean tableScrolled;
    static Object tallyImage;
    static Object tallyLabels;
    static Object tallyOrder;
    static Object tallyTargets;
    static Object tallyValues;
    static int targetCount;
    static int targetLit;
    static int targetNumber;
    static int targetScore;
    static int targetSlot;
    static int[] targetSlots;
    static int targetTime;
    static int targetValue;
    static boolean textEnabled = true;
    static int textVariant;
    static boolean textVisible;
    static int textWidth;
    static short[] textWidths;
    static int themeColor;
    /** The board colour of screen 13 for each themeIndex (0 or 1). */
    static int[] themeColors = {0x40C0FF, 0xFFC040};
    static int themeIndex;
    static Sprite thirdSprite;
    static int highestScore;
    static int[][] tileCosts = new int[36][];
    static int[] phaseScreenIds = {12, 13, 15, 17, 22, 23, 24, 27, 0, 29, 0, 30, 31, 38, 39, 40, 45, 46, 47, 48, 49, 51, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 25, 52};
    static int[] tileOps;
    static int[] tileValues;
    static int timeFormat;
    static int timeLimit;
    static long timeoutTicks;
    static int timer;
    static long[] times = new long[8];
    static int tipCount;
    static int tipIndex;
    static String tipLabel;
    static int tipTextId;
    static long tipTime;
    static boolean tipsReady;
    static int titleHeight;
    static Object titleImage;
    static int titleSize;
    static int titleSteps;
    static int titleTick;
    static int titleWidth;
    static int titleX;
    static int titleY;
    static int totalRows;
    static int touchFrames;
    static int[][] trailCells;
    static int trailCount;
    static int trailCursor;
    static Sprite[] trailHeads;
    static int[] trailLengths;
    static int[][] trapRules = {};
    static int tutorialStep;
    static boolean musicForced;
    static int[] categoryScores;
    static int valueIndex;
    static boolean valueVisible;
    static int visibleCount;
    static int waitCounter;
    static boolean waitingInput;
    static boolean wasLoaded;
    static int waveCount;
    static int waveIndex;
    static int waveSize;
    static int weightCount;
    static int[] weightTotals;
    static int[] weightValues;
    static int winCount;
    static int winPercent;
    static StringBuffer wordBuffer;
    static String[] wordList;
    static int[] wordOrder;
    static boolean[] wordState;
    static boolean zeroStart;
    static int[][] zoneRanges = new int[36][];

    /** Every phase: timing limits in ms and points, each at level 0 and 100 (mode 2 columns after), the hit
     *  points of the three difficulty tiers (then mode 2's),
     *  the three difficulty icons, and the rows its load script brings in (its level table, the /8 actors). */
    static {
        for (int p = 0; p < 39; p++) {
            chunkData[p] = new int[] {1, 1, 1};
            // chunkData has 39 rows but the other tables only 36, so phases 36 to 38 get chunkData
            // alone.
            if (p >= 36) continue;
            zoneRanges[p] = new int[] {4000, 9000, 2500, 6000, 3000, 7000, 2000, 5000};
            pointTable[p] = new int[] {50, 150, 80, 200};
            tileCosts[p] = new int[] {100, 150, 200, 150, 200, 250};
            scriptTable[p] = new int[27][];
            scriptTable[p][0] = new int[] {7, 2};
            // Row 0 of each script is {7, 2}; rows 1 to 26 are {14, 0} to {14, 25}.
            for (int i = 0; i < 26; i++) scriptTable[p][i + 1] = new int[] {14, i};
        }
    }

    static int angleScale = 1024;
    static int ballSpeed;
    static int ballY;
    static int barLevel;
    static int baseDay;
    static int baseMonth;
    static int baseYear;
    static int bezierX;
    static int bezierY;
    static int[][] board;
    static int boardX;
    static int bonusCount;
    static boolean[] cellFlags;
    static int[] cellStates;
    static int[] cellTargets;
    static int cols;
    static int elapsedSteps;
    static int[] entryTextIds;
    static int fadeAlpha;
    static String firstMessage;
    static int[] flagStates;
    static int[] flagTimers;
    /** A step this long or longer (a stall, not play) does not count against the round clock. */
    static int frameLimit = 1000;
    static int GAME_BOSS_COUNT;
    static int nextTextSlot;
    static long gameStartTime_0;
    static int gapH;
    static int gapV;
    static int[] goalOrder;
    static int goalY;
    static int[] groupIds = {0, 1, 2, 3, 4, 5};
    static int headerH;
    static int highlightIndex;
    static int hitCount;
    /** The two texts screen 65 draws from after text 103: the unused ids beside it. */
    static int stateOneText = 102;
    static int stateTwoText = 104;
    static int awardRevealStage;
    static int itemCount;
    static int itemGap;
    static int[] itemIdList;
    /** The tab items of screen 92 (categories, history, figures). */
    static int[] itemListIds = {0, 1, 2};
    static int itemStartX;
    static int itemWidth;
    static int lastCommand;
    static int lastIndex;
    static int lastLayoutId;
    static int layoutCounter;
    static byte[] levelArchive;
    static byte[] levelBytes;
    static int[] levelOffsets;
    static boolean loadComplete;
    static int loadPaused;
    static int mapOffset;
    static int listEntryId;
    static int[][] markerRows;
    static int[] markerSlots;
    static int markerX;
    static int markerY;
    static int maxY;
    static boolean awardShowing;
    /** The pause menu: resume, retry, change game (removed in modes 1, 3 and 4), help, options, quit. */
    static int[] menuEntries = {29, 32, 30, 34, 202, 39};
    static int menuItemIndex;
    static int menuTop;
    static int messageCount;
    static int minY;
    static int modeIndex;
    static int moveCount;
    static int labelCount;
    static int labelLayoutId;
    static int numberStyle;
    static int offsetA;
    static int offsetB;
    static int offsetX;
    static int offsetY;
    static Animation awardAnimation;
    static int pageA;
    static int pageB;
    static int pairCount;
    static int[][] pairCodes;
    static long playTimeBase;
    static int prevLevel;
    static int labelFirstEntry;
    static java.util.Random random = new java.util.Random();
    static int randomLevelIndex;
    static javax.microedition.rms.RecordEnumeration recordEnumerator;
    static javax.microedition.rms.RecordStore recordStore;
    static boolean redrawPending;
    static int retries;
    static int rows;
    static int savedYear;
    static Animation landingAnimation;
    static int sceneId;
    static int[] scoreBuffer = new int[10];
    static int scrollX;
    static String secondMessage;
    static int selectedCell;
    static int selectedLevel;
    static boolean showMarkers;
    static int sinFull = 1024;
    static int sinHalf = 512;
    static int sinScale = 128;
    static int sinThreeQuarter = 768;
    static boolean[] slotActive;
    static int[] slotValues;
    static int[][] spriteSlots;
    static boolean[] spriteUsed;
    static int stackTop;
    static int stackValue;
    static int starCount;
    static long startFrame;
    static int startIndex;
    /** The label texts of the ten figures of the statistics tab 2, stringList[0..9] (placeholder ids). */
    static int[] statLabelIds = {865, 866, 867, 868, 869, 870, 871, 872, 873, 874};
    static String[] stringList;
    static int swingRange;
    static int swingSpeed;
    static int targetId;
    static int testMode;
    static int tier;
    static int[][] tiles;
    static int[] tokenIds;
    static int topLimit;
    static int ballX;
    static int[][] unloadListExtra;
    /** The game status bytes from 578 that count as games in the statistics: all 42, in seven rows. */
    static boolean[][] unlockGrid = {{true, true, true, true, true, true}, {true, true, true, true, true, true}, {true, true, true, true, true, true}, {true, true, true, true, true, true}, {true, true, true, true, true, true}, {true, true, true, true, true, true}, {true, true, true, true, true, true}};
    static boolean updateEnabled;
    static int[] valueStack;
    static int waitLimit;
    static int WIN_FORM_HEIGHT;
    static int barCount;
    static Sprite[] barHoles;

    private static byte[] pack;
    private static int[] packEnds;
    private static String[] texts;
    private static final boolean[] held = new boolean[20];
    private static final byte[] pressedSinceFrame = new byte[20];
    private static final byte[] releasedSinceFrame = new byte[20];
    private static final int[] pressedOn = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
    private static boolean busy;
    private static long loopLast;
    private Display display;

    GameCanvas(GloftBRC4 midlet, Display display) {
        GameCanvas.midlet = midlet;
        this.display = display;
        // Full screen mode is set before the canvas is shown, so the first paint has the whole
        // display.
        setFullScreenMode(true);
        display.setCurrent(this);
    }

    void startLoop() {
        // The first screen is queued before the thread starts, so the first step already enters
        // it.
        GameEngine.queueSetScreen(0);
        new Thread(this).start();
    }

    void onShow() {
        display.setCurrent(this);
        requestRedraw();
    }

    static void requestRedraw() {
        redrawRequested = true;
        clipLevel = 2;
    }

    /** Back on screen: the paused music plays on. */
    protected void showNotify() {
        requestRedraw();
        Animation.resumeAll();
    }

    /** The system took the screen: the music pauses. */
    protected void hideNotify() {
        requestRedraw();
        Animation.pauseAll();
    }

    public void run() {
        loopLast = System.currentTimeMillis();
        // prepareExit sets pendingAction to -1; the loop then ends after the current frame and the
        // midlet is destroyed.
        while (pendingAction != -1) {
            long now = System.currentTimeMillis();
            // A long stall (a paused app, a slow load) advances the game by at most 200 ms in one
            // step.
            step((int) Math.min(200L, now - loopLast));
            loopLast = now;
            repaint();
            serviceRepaints();
            long spent = System.currentTimeMillis() - now;
            try {
                // The loop aims at one frame every 50 ms but always sleeps at least 5 ms: a 30 ms
                // frame sleeps 20 ms, a 60 ms frame sleeps 5 ms.
                Thread.sleep(Math.max(5L, 50L - spent));
            } catch (InterruptedException e) {
            }
        }
        midlet.notifyDestroyed();
    }

    /** One frame: latch the keys, perform the queued screen change, then run the current screen's update. */
    static void step(int ms) {
        frameMs = ms;
        frameCounter++;
        synchronized (held) {
            // The copy and the clearing happen under the same lock as press(), so a key event from
            // the system thread lands either in this frame or in the next one, never in neither.
            System.arraycopy(pressedSinceFrame, 0, keysPressed, 0, 20);
            System.arraycopy(releasedSinceFrame, 0, keysReleased, 0, 20);
            for (int i = 0; i < 20; i++) pressedSinceFrame[i] = releasedSinceFrame[i] = 0;
        }
        // A key's release counts only on the screen that saw its press.
        for (int i = 0; i < 20; i++) {
            if (keysPressed[i] != 0) pressedOn[i] = screenId;
            else if (keysReleased[i] != 0 && pressedOn[i] != screenId) keysReleased[i] = 0;
        }
        GameEngine.runPendingCommand();
        Display2.updateScreen();
        // screenFrameCounts has 16 entries, so historyIndex must stay below 16.
        screenFrameCounts[historyIndex]++;
    }

    protected void paint(Graphics g) {
        graphics = g;
        // Nothing is painted until actor 0 is loaded; drawText measures text through it.
        if (actors[0] == null) return;
        // requestRedraw sets clipLevel to 2, so the screen is painted fully for two paints; a
        // stray repaint still paints once.
        if (clipLevel <= 0) clipLevel = 1;
        Display2.paintScreen();
        if (clipLevel > 0) clipLevel--;
    }

    /** Maps a phone key onto the game's indices: 1-4 directions, 5 fire, 6-15 digits, 16 '*', 17 '#', 18 and 19 the soft keys. */
    private int keyIndex(int keyCode) {
        // Digit keys are tested before the game actions, so 2, 4, 6 and 8 arrive as digits (8, 10,
        // 12, 14), never as directions; update reads 8 and 14 as the keypad's up and down.
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) return 6 + keyCode - KEY_NUM0;
        if (keyCode == KEY_STAR) return 16;
        if (keyCode == KEY_POUND) return 17;
        // Raw codes -6 and -21 are the left soft key, -7 and -22 the right one, on the phones this
        // maps.
        if (keyCode == -6 || keyCode == -21) return 18;
        if (keyCode == -7 || keyCode == -22) return 19;
        int action;
        try {
            // getGameAction throws for a code the device does not know, and such a key is ignored.
            action = getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            return -1;
        }
        switch (action) {
        case UP: return 1;
        case DOWN: return 2;
        case LEFT: return 3;
        case RIGHT: return 4;
        case FIRE: return 5;
        default: return -1;
        }
    }

    protected void keyPressed(int keyCode) {
        press(keyIndex(keyCode), true);
    }

    protected void keyReleased(int keyCode) {
        press(keyIndex(keyCode), false);
    }

    protected void keyRepeated(int keyCode) {
        // An auto-repeat counts as a fresh press on every repeat.
        press(keyIndex(keyCode), true);
    }

    static void press(int idx, boolean down) {
        // Keys that keyIndex does not map (-1) are dropped; index 0 is never produced, which is
        // why the find methods start at 1.
        if (idx < 0) return;
        synchronized (held) {
            held[idx] = down;
            if (down) pressedSinceFrame[idx] = 1;
            else releasedSinceFrame[idx] = 1;
        }
    }

    static boolean isKeyJustPressed(int idx) {
        return keysPressed[idx] != 0;
    }

    static boolean isKeyReleased(int idx) {
        return keysReleased[idx] != 0;
    }

    static boolean isKeyHeld(int idx) {
        return held[idx];
    }

    static int findFirstPressed() {
        for (int i = 1; i < 20; i++) if (keysPressed[i] != 0) return i;
        return -1;
    }

    static int findFirstReleased() {
        for (int i = 1; i < 20; i++) if (keysReleased[i] != 0) return i;
        return -1;
    }

    static void clearKeyStates() {
        synchronized (held) {
            for (int i = 0; i < 20; i++) {
                // The pending latches are cleared too, so a key pressed just before the call is
                // not seen on the next frame.
                keysPressed[i] = keysReleased[i] = pressedSinceFrame[i] = releasedSinceFrame[i] = 0;
                held[i] = false;
            }
        }
    }

    // ---- save record helpers (little-endian) ----

    static byte readByte(byte[] a, int off) {
        return a[off];
    }

    static void writeByte(byte[] a, int off, byte v) {
        a[off] = v;
    }

    static short readShort(byte[] a, int off) {
        // The low byte is masked and the high byte keeps its sign, so the result is a signed
        // short: bytes 0x34, 0x12 give 0x1234, bytes 0xFF, 0xFF give -1.
        return (short) ((a[off] & 255) | (a[off + 1] << 8));
    }

    static void writeShort(byte[] a, int off, short v) {
        a[off] = (byte) v;
        // Only the low 16 bits of v are stored.
        a[off + 1] = (byte) (v >> 8);
    }

    static int readIntLE(byte[] a, int off) {
        // The low half is masked to 16 bits so a negative low short does not spread its sign into
        // the high half.
        return (readShort(a, off) & 0xFFFF) | (readShort(a, off + 2) << 16);
    }

    static void writeIntLE(byte[] a, int off, int v) {
        writeShort(a, off, (short) v);
        writeShort(a, off + 2, (short) (v >> 16));
    }

    /** The total play time in ms, kept at bytes 1780-1787. */
    static long readPlayTime(byte[] a) {
        // The low word is taken unsigned; only the high word carries the sign.
        return (readIntLE(a, 1780) & 0xFFFFFFFFL) | ((long) readIntLE(a, 1784) << 32);
    }

    static void writePlayTime(byte[] a, long v) {
        writeIntLE(a, 1780, (int) v);
        writeIntLE(a, 1784, (int) (v >> 32));
    }

    static void copyArray(short[] src, short[] dst, int n) {
        // Copies no more than either array holds; a negative n throws.
        System.arraycopy(src, 0, dst, 0, Math.min(n, Math.min(src.length, dst.length)));
    }

    static boolean isBusy() {
        return busy;
    }

    static void setBusy() {
        busy = true;
    }

    // ---- packs and text ----

    /** Opens pack path: u16 count, u16 cumulative entry ends, then the entries, each a tag byte and its data. */
    static void openResource(String path) {
        try {
            java.io.InputStream in = GameCanvas.class.getResourceAsStream(path);
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] b = new byte[4096];
            // A missing resource gives a null stream; the read then throws and the catch below
            // leaves no pack open.
            for (int n; (n = in.read(b)) > 0;) out.write(b, 0, n);
            in.close();
            pack = out.toByteArray();
            packEnds = new int[readShort(pack, 0) & 0xFFFF];
            // The ends are counted from the first byte after this table: with count 2 and ends 5
            // and 9, entry 0 is bytes 6 to 10 and entry 1 bytes 11 to 14.
            for (int i = 0; i < packEnds.length; i++) packEnds[i] = readShort(pack, 2 + 2 * i) & 0xFFFF;
        } catch (Exception e) {
            // With no pack every loadEntry returns null until another pack opens.
            pack = null;
            packEnds = new int[0];
        }
    }

    /** Entry i of the open pack without its tag, which is left in entryTag; null when there is no such entry. */
    static byte[] loadEntry(int i) {
        if (pack == null || i < 0 || i >= packEnds.length) return null;
        // The data begins after the 2-byte count and the 2 bytes per entry of the end table.
        int start = 2 + 2 * packEnds.length + (i == 0 ? 0 : packEnds[i - 1]);
        int len = packEnds[i] - (i == 0 ? 0 : packEnds[i - 1]);
        // An empty entry gives null and leaves entryTag as it was; a one-byte entry gives an empty
        // array.
        if (len <= 0) return null;
        entryTag = pack[start] & 255;
        byte[] r = new byte[len - 1];
        System.arraycopy(pack, start + 1, r, 0, r.length);
        return r;
    }

    /** Entry i decoded by its tag: 2 is u16 n and n shorts, 3 is u16 rows, each u16 len and len shorts. */
    static Object loadData(int i) {
        byte[] d = loadEntry(i);
        if (d == null) return null;
        if (entryTag == 2) {
            short[] r = new short[readShort(d, 0) & 0xFFFF];
            for (int k = 0; k < r.length; k++) r[k] = readShort(d, 2 + 2 * k);
            return r;
        }
        // Any tag other than 2 is read as a table of rows; the shorts are signed.
        int[][] rows = new int[readShort(d, 0) & 0xFFFF][];
        int p = 2;
        for (int k = 0; k < rows.length; k++) {
            rows[k] = new int[readShort(d, p) & 0xFFFF];
            p += 2;
            for (int j = 0; j < rows[k].length; j++, p += 2) rows[k][j] = readShort(d, p);
        }
        return rows;
    }

    static void finishLoading() {
        // After this loadEntry returns null, so every entry must be read before the pack is
        // dropped.
        pack = null;
        packEnds = null;
    }

    static void releaseResources() {
        finishLoading();
    }

    static void releaseSlot(int slot) {
        // The slot is emptied even when it held nothing.
        if (actors[slot] != null) actors[slot].release();
        actors[slot] = null;
    }

    static Actor loadActor(int id, int mask, boolean build, boolean cache) {
        byte[] d = loadEntry(id);
        // Null when the open pack has no entry id.
        return d == null ? null : new Actor(d);
    }

    /** Text entries hold UTF-8 strings, each ended by a zero byte. */
    private static String[] readTexts(byte[] d) {
        java.util.Vector v = new java.util.Vector();
        int start = 0;
        // Bytes after the last zero are not a string and are dropped; a null entry gives an empty
        // list.
        for (int i = 0; d != null && i < d.length; i++) {
            if (d[i] == 0) {
                try {
                    v.addElement(new String(d, start, i - start, "UTF-8"));
                } catch (java.io.UnsupportedEncodingException e) {
                    // Without UTF-8 support the bytes fall back to the platform's default
                    // encoding.
                    v.addElement(new String(d, start, i - start));
                }
                start = i + 1;
            }
        }
        String[] r = new String[v.size()];
        v.copyInto(r);
        return r;
    }

    static void loadLanguage(String path, int part) {
        // Clearing first makes the part's texts start again at id 0.
        texts = null;
        loadLanguagePart(path, part);
    }

    /** Adds entry part of the language pack to the text table. */
    static void loadLanguagePart(String path, int part) {
        openResource(path);
        String[] more = readTexts(loadEntry(part));
        finishLoading();
        if (texts == null) {
            texts = more;
            return;
        }
        // Text ids of the added part follow on after those already loaded, so parts must be added
        // in the same order every time.
        String[] all = new String[texts.length + more.length];
        System.arraycopy(texts, 0, all, 0, texts.length);
        System.arraycopy(more, 0, all, texts.length, more.length);
        texts = all;
    }

    /** Pack /4 entry 0 holds the tokens that buildLabel replaces. */
    static void loadTextResource(String path) {
        openResource(path);
        labelTokens = readTexts(loadEntry(0));
        finishLoading();
    }

    static String getText(int id) {
        // An id out of range or before any language is loaded gives null; callers draw an empty
        // string for it.
        return texts != null && id >= 0 && id < texts.length ? texts[id] : null;
    }

    /** The MIME type of a sound clip's format id. */
    static String getMimeType(int format) {
        // Any id other than 1 and 2 is played as MIDI.
        return format == 1 ? "audio/x-wav" : format == 2 ? "audio/amr" : "audio/midi";
    }

    /** Replaces each %n in text with args[n]. */
    static String format(String text, String[] args) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Only one digit follows %, so at most ten arguments; a %n with no args[n] is copied
            // as written. "%0 of %1" with "3" and "5" gives "3 of 5".
            if (c == '%' && i + 1 < text.length() && Character.isDigit(text.charAt(i + 1)) && text.charAt(i + 1) - '0' < args.length) {
                sb.append(args[text.charAt(++i) - '0']);
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /** Groups the thousands of value with a comma, or a dot for number style 1. */
    static String formatNumber(int value, int style) {
        String s = String.valueOf(Math.abs(value));
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            // A separator goes before each digit with a multiple of three digits after it: 1234567
            // gives "1,234,567", or "1.234.567" in style 1.
            if (i > 0 && (s.length() - i) % 3 == 0) sb.append(style == 1 ? '.' : ',');
            sb.append(s.charAt(i));
        }
        return (value < 0 ? "-" : "") + sb.toString();
    }

    // ---- random and math ----

    static int randomRange(int min, int max) {
        // max is exclusive; the unsigned shift makes the random value non-negative before the
        // modulo. A range with max not above min always gives min.
        return max <= min ? min : min + (random.nextInt() >>> 1) % (max - min);
    }

    /** Sine of an angle in 1024ths of a turn, scaled by 256. */
    static int sinLookup(int angle) {
        // Rounded to the nearest: angle 256 gives 256, angle 512 gives 0, angle 768 gives -256.
        return (int) Math.floor(Math.sin(angle * Math.PI * 2 / sinFull) * 256 + 0.5);
    }

    /** Tangent times 256 of table index idx, the angle in 1024ths of a turn. */
    static int tanLookup(int idx) {
        return (int) Math.floor(Math.tan(idx * Math.PI * 2 / sinFull) * 256 + 0.5);
    }

    /** The table index of the first quarter whose tangent times 256 reaches tan256. */
    static int findIndexFor(int tan256) {
        int i = 0;
        while (i < sinQuarter - 1 && tanLookup(i) < tan256) i++;
        return i;
    }

    // ---- drawing ----

    static void drawSprite(int actor, int frame, int x, int y) {
        if (actors[actor] != null) actors[actor].draw(graphics, frame, x, y, 0, 0, 0);
    }

    static void drawLine(Graphics g, int x1, int y1, int x2, int y2) {
        g.drawLine(x1, y1, x2, y2);
    }

    static void setClipRect(Graphics g, int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
    }

    static int getClipX(Graphics g) {
        return g.getClipX();
    }

    static int getClipY(Graphics g) {
        return g.getClipY();
    }

    static int getClipWidth(Graphics g) {
        return g.getClipWidth();
    }

    static int getClipHeight(Graphics g) {
        return g.getClipHeight();
    }

    /** Fills a rectangle in steps bands blending from colour a to colour b, top to bottom. */
    static void fillGradient(Graphics g, int x, int y, int w, int h, int steps, int a, int b, int mode) {
        for (int i = 0; i < steps; i++) {
            int c = 0;
            // Each of the three 8-bit channels is blended on its own; the last band gets colour b
            // exactly, and with one step the whole rectangle is colour a.
            for (int s = 0; s < 24; s += 8) c |= (((a >> s) & 255) + (((b >> s) & 255) - ((a >> s) & 255)) * i / Math.max(1, steps - 1)) << s;
            g.setColor(c);
            // Each band starts where the one above ended, so rounding leaves no gaps and the bands
            // fill exactly h rows.
            int y0 = y + h * i / steps;
            g.fillRect(x, y0, w, y + h * (i + 1) / steps - y0);
        }
    }

    /** A header line of text centred at y. */
    static void drawText(String text, int y, boolean unused) {
        // The text is centred on x 64 whatever the third argument.
        GameEngine.drawAlignedText(text, 64, y, 0x10);
    }

    /** Draws text at x,y with the anchor; with hasDrawn clear it only measures into textWidth. */
    static void drawText(String text, int x, int y, int anchor, int maxWidth) {
        actors[0].setText(text, null);
        // textWidth is set whether or not the text is drawn.
        textWidth = Actor.width;
        // With hasDrawn clear the call only measures.
        if (hasDrawn) GameEngine.drawAlignedText(text, x, y, anchor);
    }

    static void drawTextById(int id, int x, int y, boolean anchor, boolean unused) {
        String s = getText(id);
        GameEngine.drawAlignedText(s == null ? "" : s, x, y, anchor ? 0x10 : 0);
    }

    static int listId;
    static boolean scrollable;
    static int hintTimer;
    /**
     * The list of the main menu (section 0), by text id; the top bit marks an item disabled. Sections
     * 1 and 2, the daily test and the 6-hour test, sit above it; left and right choose the section.
     */
    static int[] mainMenu = {72, 68, 37, 28, 35, 38, 36, 621, 40};
    static int[] panelBox = new int[4];
    /** The six categories in the order of the ranking screen 88. */
    static int[] rankOrder = {0, 1, 2, 3, 4, 5};

    /**
     * Opens the text panel, dialogText, that Display2.drawPanelAndSoftKeys draws in panelBox. Entering
     * a screen clears dialogText, so a panel stays with the screen that opened it.
     */
    static void showMessage(String text, int x, int y, int w, int h, int unused, int style) {
        dialogText = text;
        // Each call makes a new box, so a box held from an earlier panel keeps its old values.
        panelBox = new int[] {x, y, w, h};
    }

    static void showTextById(int textId, int dy, int x, int y, int w, int h, int unused, int style) {
        String s = getText(textId);
        showMessage(s == null ? "" : s, x, y + dy, w, h, unused, style);
    }

    static void openTextPanel(String text, int dy, int unused, int x, int y, int w, int h, int unused2, int style) {
        showMessage(text == null ? "" : text, x, y + dy, w, h, unused2, style);
    }

    /** Opens the message of the entry screens 60 to 62. */
    static void showMessage(int textId) {
        showTextById(textId, 0, 10, 20, 108, 40, 0, 5);
    }

    static void showHint(int textId, int y) {
        showTextById(textId, 0, 10, y, 108, 30, 0, 5);
    }

    static void setTitle(String text, boolean tip) {
        Display2.showMessage(text);
    }

    static void drawLabelStep(String text, boolean tip) {
        if (text != null) GameEngine.drawAlignedText(text, 64, 146, 0x10);
    }

    /**
     * The soft-key labels at the bottom corners: select on the left, back on the right. Over the
     * placeholder art a mark shows each: frame 4 (select) a green box, 25 (pause) two bars, any
     * other (back) a red box.
     */
    static void drawSoftKeys(boolean unused, int left, int right) {
        if (leftSoftKey >= 0) {
            drawSprite(20, leftSoftKey, 2, 150);
            drawSoftKeyMark(leftSoftKey, 2);
        }
        if (rightSoftKey >= 0) {
            drawSprite(20, rightSoftKey, 118, 150);
            drawSoftKeyMark(rightSoftKey, 118);
        }
    }

    private static void drawSoftKeyMark(int frame, int x) {
        if (frame == 25) {
            graphics.setColor(0xFFFFFF);
            graphics.fillRect(x + 1, 150, 3, 8);
            graphics.fillRect(x + 5, 150, 3, 8);
            return;
        }
        graphics.setColor(frame == 4 ? 0x40C040 : 0xC04040);
        graphics.fillRect(x, 151, 8, 7);
    }

    /** A flash of the given length in ms, shown by vibrating the phone. */
    static void startVibration(int ms) {
        // The vibration happens only while music is on.
        if (musicOn) javax.microedition.lcdui.Display.getDisplay(midlet).vibrate(ms);
    }

    static void drawCornerIcon(int frame) {
        drawSprite(9, frame, 0, 0);
    }

    /** Draws one layout record: 204 text, 205 an animated widget, others the widget's frame. */
    static void drawObject(int layer, short[] rec, int dx, int dy, boolean selected) {
        if (rec == null) return;
        // Record layout as read here: 0 the kind, 2 and 3 the position, 5 the anchor or widget id,
        // 8 the text id or frame, 17 the extraFrames slot.
        int x = rec[2] + dx, y = rec[3] + dy;
        if (rec[0] == 204) {
            String s = getText(rec[8]);
            // A selected text gets bit 1 added to its anchor.
            if (s != null) GameEngine.drawAlignedText(s, x, y, rec[5] | (selected ? 1 : 0));
        } else if (rec[0] == 205 && rec.length > 17 && rec[17] >= 0 && extraFrames != null && extraFrames[rec[17]] != null) {
            extraFrames[rec[17]].paint();
        } else {
            Actor a = GameEngine.getWidgetForId(rec[5]);
            if (a != null) a.draw(graphics, rec.length > 8 ? rec[8] : 0, x, y, 0, 0, 0);
            // A list box (206) holds its visible row count at 8, not a text.
            if (rec[0] != 205 && rec[0] != 206 && rec.length > 8 && rec[8] >= 0 && a == null) {
                String s = getText(rec[8]);
                if (s != null) GameEngine.drawAlignedText(s, x, y, 0x10 | (selected ? 1 : 0));
            }
        }
    }

    static void drawListRecord(int layer, short[] rec, int dx, int dy) {
        // Selection is by identity: the row is selected only when it is the very array registered
        // for the current slot.
        drawObject(layer, rec, dx, dy, listRowCommands != null && currentSlot < listRowCommands.length && rec == listRowCommands[currentSlot]);
    }

    static void drawRecord(int layer, short[] rec) {
        drawObject(layer, rec, 0, 0, false);
    }

    /** A copy of template placed at x,y, showing the label of list row row. */
    static short[] placeListRecord(int layer, int row, int x, int y, short[] template) {
        // At least 21 shorts, so indices 8 and 17 exist even for a short or missing template.
        short[] r = new short[Math.max(21, template == null ? 0 : template.length)];
        if (template != null) System.arraycopy(template, 0, r, 0, template.length);
        r[2] = (short) x;
        r[3] = (short) y;
        // The flag bits above bit 27 are masked off, and the cast keeps the low 16 bits as the
        // text id.
        if (itemFlags != null && row >= 0 && row < itemFlags.length) r[8] = (short) (itemFlags[row] & 0xFFFFFFF);
        return r;
    }

    static short[] makeDrawCommand(int layer, int x, int y, short[] layout, short[] template) {
        return placeListRecord(layer, -1, x, y, template);
    }

    /** Registers the command of list row row; the list is drawn from listRowCommands. */
    static void setListRowCommand(int row, short[] cmd) {
        if (listRowCommands != null && row < listRowCommands.length) listRowCommands[row] = cmd;
    }

    /**
     * Moves the focus of the list of layer with the up and down keys. On the main menu (layer 2)
     * left chooses section 1 (the daily test, on the left), right section 2 (the 6-hour test), and
     * up or down returns to section 0, the list.
     */
    static void update(boolean enabled, int layer) {
        if (!enabled || slotCount <= 0) return;
        if (layer == 2) {
            if (isKeyJustPressed(3)) menuSection = 1;
            else if (isKeyJustPressed(4)) menuSection = 2;
            else if (menuSection != 0 && (isKeyJustPressed(1) || isKeyJustPressed(2))) {
                // Leaving a section consumes the key, so the list focus does not move on the same
                // press.
                menuSection = 0;
                clipLevel = 2;
                return;
            }
            if (menuSection != 0) {
                clipLevel = 2;
                return;
            }
        }
        // The focus wraps: with five slots, up from slot 0 goes to slot 4.
        if (isKeyJustPressed(1) || isKeyJustPressed(8)) currentSlot = (currentSlot + slotCount - 1) % slotCount;
        else if (isKeyJustPressed(2) || isKeyJustPressed(14)) currentSlot = (currentSlot + 1) % slotCount;
        else return;
        // The visible window follows the focus: with visibleCount 4 and the focus moved to slot 6,
        // itemOffset becomes 3.
        if (currentSlot < itemOffset) itemOffset = currentSlot;
        if (visibleCount > 0 && currentSlot >= itemOffset + visibleCount) itemOffset = currentSlot - visibleCount + 1;
        // The list keeps its cursor for the next time it is built.
        if (listId >= 0 && listId < scoreBuffer.length) scoreBuffer[listId] = currentSlot;
        clipLevel = 2;
    }

    /** Advances the text panel: it counts as shown (2) after two frames. */
    static void updateScroll(int ms) {
        animFrames++;
        if (menuAnimDone < 2) menuAnimDone++;
    }

    /** The statistics category in view (the GE name of previewSlot). */
    static void updateSliderRow(int row) {
        selectedItem = row;
    }

    static void previewSlot(int slot) {
        selectedItem = slot;
        clipLevel = 2;
    }

    /** Writes the point at time t (0..256) of the quadratic Bezier curve into bezierX and bezierY. */
    static void quadraticBezier(int x0, int y0, int x1, int y1, int x2, int y2, int t) {
        int u = 256 - t;
        // The three weights add up to 65536, hence the shift: t 128 gives a quarter of p0, a half
        // of p1 and a quarter of p2. Coordinates must stay below 32768 in size or the products
        // overflow.
        bezierX = (u * u * x0 + 2 * u * t * x1 + t * t * x2) >> 16;
        bezierY = (u * u * y0 + 2 * u * t * y1 + t * t * y2) >> 16;
    }

    /**
     * True when the va cells of pattern a and the vb cells of pattern b fill the 3x3 grid without
     * overlap, as the two cards of a twin do.
     */
    static boolean isTwinPair(int a, int b, int va, int vb) {
        // Every one of the nine cells must match exactly one of the two patterns; a cell both or
        // neither fills rules the pair out.
        for (int i = 0; i < 9; i++) if ((pairMasks[a][i] == va) == (pairMasks[b][i] == vb)) return false;
        return true;
    }

    /** [0] how many boxes of the 6-hour test share the largest total, [1] the fullest box's type. */
    static int[] findFullestBox() {
        int best = 0, count = 0;
        for (int i = 0; i < 5; i++) {
            // Box 0 counts itself on the first pass. Totals 3, 5, 5, 1, 0 give count 2 and type 1;
            // a tie keeps the lower type.
            if (boxTotals[i] > boxTotals[best]) {
                best = i;
                count = 1;
            } else if (boxTotals[i] == boxTotals[best]) {
                count++;
            }
        }
        return new int[] {count, best};
    }

    /**
     * In how many of the six daily-test groups stage reward is open (byte 578 + group * 5 + stage
     * is 2): at 6, checkAchievement opens the same stage of the seventh group.
     */
    static int countActiveFlags(int reward) {
        int n = 0;
        // Stage reward must be 0 to 4, the five bytes of one group.
        for (int g = 0; g < 6; g++) if (buffer[578 + g * 5 + reward] == 2) n++;
        return n;
    }

    /** Rank option (0-4) of the collection is reached when a higher star code 2001-2005 is unlocked. */
    static boolean isRewardUnlocked(int option) {
        // Option 4 needs code 2005; option 0 is reached by any of 2001 to 2005.
        for (int star = 5; star > option; star--) {
            if (GameEngine.isCodeUnlocked(2000 + star)) return true;
        }
        return false;
    }

    static int getSlotValue(int slot) {
        // The status byte is signed.
        return buffer[578 + slot];
    }

    static int getPhaseCellType(int phase) {
        return phase;
    }

    static int getScreenId() {
        return screenId;
    }

    /** Clears what a game counts over its rounds, before a game or a daily stage. */
    static void resetScores() {
        rawScore = displayScore = winCount = loseCount = bestStreak = levelState = 0;
    }

    static void prepareExit() {
        // The save is written before the loop is told to stop, because the loop ends by destroying
        // the midlet.
        GameEngine.syncSaveRecord(true);
        pendingAction = -1;
    }

    /** Plays sound id through its channel priority; the loop count goes to the player. */
    static void playWithPriority(int priority, int id, int loop) {
        Animation.queuePlay(id, loop, priority);
    }

    static void loopMusic(int music) {
        ObjectPool.setMusic(music, 0);
    }

    static void stopSound(int id) {
        // A clip other than the one playing is left alone.
        if (Animation.getCurrentClip() == id) Animation.stopAll();
    }

    /** Keeps the music (805) and sound effects (806) choices in the save at once. */
    static void saveSoundChoices() {
        buffer[805] = (byte) (musicOn ? 1 : 0);
        buffer[806] = (byte) (effectsOn ? 1 : 0);
        GameEngine.syncSaveRecord(true);
    }

    static void playSoundIfEnabled(int id) {
        if (effectsOn) GameEngine.playSound(id);
    }
}
