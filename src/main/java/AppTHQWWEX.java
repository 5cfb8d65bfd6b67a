import java.io.DataInputStream;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.AnimationController;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.World;
import javax.microedition.midlet.MIDlet;
import java.io.InputStream;
import java.io.IOException;
import javax.microedition.rms.RecordStore;
import javax.microedition.m3g.Loader;
import javax.microedition.lcdui.Canvas;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Transformable;

public class AppTHQWWEX extends MIDlet implements Runnable {
    static int frameDelay = 120;
    private static GameCanvas canvas;
    private static Display display;
    static AppTHQWWEX instance;
	/**
	 * Provides synchronization whenever the app is started or paused
	 */
    private static Object lock = new Object();
    private static byte[] data;
    private static int timeMark;
    private static Graphics graphics;
    private static int screenWidth;
    private static int screenHeight;
    private static int originX;
    private static int originY;
    // Saved clip frames: x, y, offsetX, offsetY, width, height per pushed frame.
    private static int[] clipStack = new int[72];
    private static int clipStackTop;
    /**
     * Fixed at 16 slots; live entries are kept packed at the front and eventCount counts them.
     */
    private static final int[] eventQueue2 = new int[16];
    private static int eventCount;
    protected static final Object[] loadedData = new Object[38];
    private static Entity[] entities = new Entity[38];
    private static Layer[] layers2 = new Layer[1];
    private static boolean[] channelOn = {false, true, false};
    private static boolean audioLoaded;
    private static boolean paused;
	/**
	 * Per-channel volume, 0 while the channel is off; savedVolumes holds the volume to restore.
	 */
    private static int[] channelVolumes = {0, 3, 0};
    private static int[] savedVolumes = {0, 3, 0};
    private static boolean[] dirtyChannels = new boolean[3];
	/**
	 * -1 means no current sound on that channel.
	 */
    private static int[] lastIds = {-1, -1, -1};
    private static String[] stringTable = new String[309];
    private static final int[] stringOffsets = new int[309];
    static String baseUrl;
    // Quarter-wave sine table
    private static int[] sineTable = new int[129];
    private static int loadState;
    private static int[] progress;
    /**
     * Shared scratch for checksum, readEntry and readResourceRecord; each call overwrites what the
     * last one left.
     */
    private static byte[] readBuffer;
    private static DataInputStream resourceStream;
    private static byte[] buffer;
    private static byte[] dataBuffer;
    private static byte[] currentMapData;
    private static int imageIndex;
    private static int audioOffset;
    private static int[] activeTodoList;
    private static int pendingCount;
    private static int loadSteps;
    private static boolean musicOn;
    private static boolean ready;
    private static boolean loadingStringsLoaded;
    private static boolean imagesLoaded;
    private static boolean soundPagesLoaded;
    private static boolean dataLoaded;
    private static boolean setupStepsDone;
    private static long loadStartTime;
    private static short[][] outfitData;
    private static byte[][] frameData;
    private static byte[][] levelData;
    private static byte[][] alphaData;
    private static Image[] images;
    private static byte[] imageNeeded;
    private static int outfitCount;
    private static boolean pixelDataSkip;
    private static byte[] pixelData;
    private static int imageWidth;
    private static int imageHeight;
    private static boolean pixelDataReady;
    private static byte[][][] fontCharMaps;
    private static byte[][][] fontCharMapsAlt;
    private static byte[][] charClasses;
    private static byte[][][] animData;
    private static Font[] fonts;
    private static char[] charBuffer;
    private static String charSet;
    private static int loadIndex;
    private static int loadStep;
    private static int keyBuffer;
    private static long frameStartTime;
    private static long keyDownBits;
    private static long heldKeys;
    private static byte[] dirBitsX;
    private static byte[] dirBitsY;
    private static byte[] clearMask;
    private static int lastKeyCode;
    private static int lastKeyTime;
    private static short[] eventQueue;
    private static byte[] pressedKeyBits;
    private static int queueHead;
    private static int queueTail;
	/**
	 * no. of chunks in *.db
	 */
    private static int entryCount;
	/**
	 * no. of alt-chunks in *.db
	 */
    private static int altEntryCount;
    private static byte[][] chunkData;
	/**
	 * meta data of chunks
	 */
    private static byte[][] chunkDims;
    private static short[] chunkOffsets;
    private static byte[] chunkFlags;
    private static int[] rgbBuffer;
	/**
	 * How many language options do we have?
	 */
    private static int languageCount;
    private static String currentLanguage;
	/**
	 * Selected language index
	 */
    private static int languageIndex;
	/**
	 * Comma separated list of the supported language codes
	 */
    private static String languageCodes;
    private static boolean dirty3;
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    private static final Animation[] layers;
    static short[] faceIndices;
    private static char lineAlign;
    private static int settingIndex;
    private static int[] crcTable;
    private static int languageOption;
    private static int menuIndex;
    private static int currentItem;
    private static int gameIndex;
    private static int demoStage;
    private static int counter;
    private static int frameTimer;
    private static int pendingValueC;
    private static int pendingValueD;
    private static int focusIndex;
    private static Thread[] threads;
	/**
	 * Current load percentage.
	 */
    private static int loadProgress;
	/**
	 * These are per language
	 */
    private static String[] labelLines;
    private static int listScroll;
    private static int lastChoice;
	/**
	 * Splash progress
	 */
    private static int splashIndex;
    private static boolean active;
    private static int splashTimer;
    private static int frameCounter;
    private static volatile int gameState;
    private static boolean busy;
    private static volatile boolean running;
    private static byte[][] selectionMasks;
    private static int[] cursorPositions;
    // The game clock
    private static final GameClock clock;
    // The current in-game screen being displayed
    private static int currentScreen;
    private static int errorCode;
    private static int[] angleTable2;
    private static int[] menuIndexes;
	/**
	 * Default option count.
	 */
    private static int defaultOptionCount;
    private static int startTime;
    private static int endTime;
    private static int nowTime;
    private static boolean redrawRequested;
    private static boolean flagT2;
    private static boolean flagU2;
    private static Animation activeScreen;
    private static int oLimit;
    private static int oMarker;
    private static boolean flagV2;
    private static boolean flagW;
    private static boolean flagX;
    private static boolean flagY;
    private static int lastSelected;
    private static int[] actions;
    private static String messageText;
    private static int randomSeed;
	/**
	 * Current required 3D model .m3g file
	 */
    private static String mainModelUrl;
    private static String weaponsModelPath;
    private static String stageModelPath;
    private static String caption;
    private static String stageTexturePath;
    private static int appearanceFlags;
    private static int appearanceMask;
    private static int[] altTable;
    private static int[] activeTable;
    private static int tableHash;
    private static int tableVariant;
    private static boolean flagZ;
    private static Transform transform;
    private static Graphics3D graphics3D;
    private static World world;
    private static Background background;
    private static Mesh mesh;
    private static Appearance appearance;
    private static Image2D atlasImage;
    private static int savedVariant;
    private static Camera camera;
    private static Mesh characterMesh;
    private static Mesh[] meshes;
    private static Appearance appearance2;
    private static Texture2D frontTexture;
    private static long frontChecksum;
    private static Image2D backgroundImage;
    private static Texture2D altTexture;
    private static long altKey;
    private static Image2D backImage;
    private static Texture2D activeTexture;
    private static Image2D textureImage;
    private static AnimationController[] animControllers;
    private static Mesh groundMesh;
    private static Appearance groundAppearance;
    private static boolean loaded;
    private static int characterIndex;
    private static boolean loadingTexture;
    /**
     * decodeImage draws here with row stride imageWidth2, and both texture loaders upload its
     * first 64x64 pixels.
     */
    private static byte[] atlasPixels;
    private static int[] auxTable;
    private static short[] offsets;
    private static String buildLabel;
    private static int resourceIndex;
    private static int imageWidth2;
    private static boolean alphaMode;
    private static boolean skipEntry;
    private static byte[] auxBytesB;
    private static byte[] iconData;
    static StringBuffer textBuffer;
    private static boolean demoModeEnabled;
    private static String titleText;
    private static String demoUrl;
    private static int groupId;
    private static boolean flagF;
    private static byte savedEffect;
    private static boolean savedCameraMoved;
    private static byte demoState;
    static int cinematicMode;
    static int tick;
    static int moveKeys;
    static int moveDirection;
    static int runKeys;
    static int itemFlags;
    private int heldButtons;
    private int dragCount;
    private int dragStartX;
    private int dragStartY;
    private int dragDeltaX;
    private int dragLastX;
    private int dragLastY;
    static boolean specialPending;
    static boolean attackPending;
    static int holdStartTick;
    static int eventType2;
    static int eventPeriod;
    static int struggleMeter;
    private static int aiProfile;
    private static int aiBaseRate;
    private static int cameraHeight;
    private static int aiSpeedRate;
    private static int rotateStep;
    private static int fastRate;
    private static boolean menuActive;
    static int pinCount;
    private static int inputState;
    static int entityCount;
    static int[] codeTable;
    static int[] coordA;
    static int[] coordB;
    private static int[] coordC;
    private static int[] entityAngle;
    static int[] entityStart;
    private static int phase;
    private static int phaseDuration;
    private static int phaseStart;
    private static int phaseProgress;
    private static boolean finishedLap;
    static int matchType;
    private static int arenaIndex;
    static int recoveryCount;
    private static int bonusCount;
    static int penaltyCount;
    static FighterAi player;
    private static FighterAi opponent;
    private static FighterAi winningFighter;
    static int reversalPower;
    private static int steerBudgetB;
    private static int steerBudgetC;
    private static int steerPhase;
    private static int messageId;
    static int countdownPopup;
    private static int lastCollisionA;
    private static int lastCollisionB;
    private static boolean collisionPending;
    private static int matchId;
    private static boolean playerTurn;
    private static boolean announcerActive;
    private static boolean announcerTurn;
    private static int stepCount;
    private static int climaxStep;
    private static int stepLimit;
    private static int textBase;
    private static int sequenceType;
    private static boolean sequenceActive;
    private static boolean announcerLine;
    private static boolean slideAllowed;
    private static int sequenceStep;
    private static int stepStartTime;
    private static int stepDuration;
    private static int lastHitTime;
    private static boolean fightersSwapped;
    private static boolean introVariant;
    private static Animation dialogBox;
    private static boolean flagU;
    private static String speakerName;
    private static int lastSteer;
    // AI action scores and the ticks until each action may be chosen again
    private static int[] aiScores;
    private static int[] aiCooldowns;
    static int aiAction;
    private static int lastMoveTick;
    static int aiAttackFlags;
    static int targetUnit;
    private static int[] cacheC;
    private static int[] cacheD;
    static int[] fTable;
    private static int[] gTable;
    private static int[] cacheE;
    static int openCount;
    static int selectedCell;
    private static int targetCol;
    private static int targetRow;
    private static int lastStart;
    private static int lastGoal;
    static int overlayActive;
    private static int lastStageTick;
    private static int menuState;
    private static int overlayProgress;
    private static int overlayOffset;
    private static int messageId2;
    private static int timeoutTick;
    private static boolean flagV;
    private static boolean flagW2;
    private static boolean soundPaused;
    private static boolean cheatEnabled;
    private static boolean cameraMoved;
    private static int[] eventSerial;
    private static byte[] scratchBytes;
    private static int[] eventStart;
    private static byte[] byteTable;
    private static int[] eventParam1;
    private static int[] eventParam2;
    private static int[] eventParam3;
    private static int[] eventParam4;
    private static int[] eventProgress;
    private static String[] eventText;
    private static int freeSlot;
    private static int maxActiveSlot;
    private static int nextSerial;
    private static int choiceIndex;
    private static GameClock boutClock;
    private static GameClock musicAux;
    private static byte effectType;
    static boolean aiEnabled;
    private static int progressOffset;
    private static int viewM02;
    private static int viewM12;
    private static int viewM22;
    private static int viewM00;
    private static int viewM10;
    private static int viewM20;
    private static int viewM01;
    private static int viewM11;
    private static int viewM21;
    private static int focalLength;
    private static int animTick;
    private static int projM00;
    private static int projM10;
    private static int projM20;
    private static int projOffsetX;
    private static int projM01;
    private static int projM11;
    private static int projM21;
    private static int projOffsetY;
    private static int projM02;
    private static int projM12;
    private static int projM22;
    private static int projOffsetZ;
    private static int currentStage;
    private static int camX;
    private static int camY;
    private static int camZ;
    private static int targetX;
    private static int targetY;
    private static int targetZ;
    private static int camAngle;
    private static int[] introParams;
    private static float[] matrixBuffer;
    private static int scrollTarget;
    private static int scrollBase;
    private static int cameraDistance3;
    private static int projectedX;
    private static int projectedY;
    static int chargeLevel;
    private static int attackModeFlag;
    private static int attackMode;
    static int lastHitMask;
    private static int lastCountdown;
    private static int scrollY;
    private static int scrollDir;
    private static int scrollTimer;
    private static int[] qTable;
    private static int lastMoveType;
    private static int animFrame;
    private static int lastRoll;
    private static int playerMeterPulse;
    private static int opponentMeterPulse;
    private static int[] barFlash;
    private static int savedCount;
    private static int lastScreen;
    private static int listCursor;
    private static int hintX;
    private static int hintY;
    private static int firstVisible;
    private static int visibleCount;
    private static boolean selectionChanged;
    private static int aiLevel;
    private static boolean acFlag;
    private static int connectionState;
    private static int focusIndex2;
    private static int blinkDeadline;
    private static int confirmedItem;
    private static boolean blinkOn;
    private static int messageId3;
    private static int animStart;
    private static int[][] characterTable;
    private static int mapOffset;
    private static int cameraHeight2;
    private static int cameraDistance2;
    private static int rotationAngle;
    private static int targetHeight;
    private static int[] stepTable;
    private static int menuStartTime;
    private static int menuType;
    private static String menuHeader;
    private static String labelTwo;
    private static String bannerText;
    private static String helpText;
    private static String labelFour;
    private static String aboutText;
    private static int dialogState;
    private static boolean hasPendingTrigger;
    private static boolean simpleMoreGamesEnabled;
    private static String errorText;
    private static String simpleMoreGamesUrl;
    private static boolean simpleMoreGamesOpened;
    private static int moreGamesResult;
    private static boolean catalogueEnabled;
    private static String catalogueMenuItem;
    private static String[] catalogueImageUrls;
    private static Image[] catalogueImages;
    private static String[] catalogueUrls;
    private static int itemIndex;
    private static int menuScrollPrev;
    private static int swipeStartTick;
    private static int scrollRows;
    private static int scrollOffset;
    private static int confirmIndex;
    private static boolean networkAvailable;
    private static boolean freeContentEnabled;
    private static String freeContentMenuItem;
    private static String freeContentUrl;
    private static int dialogChoice;
    private static int phaseIndex;
    private static Image splashImage;
    private static String[][] configEntries;
    private static int configCount;
 private static final int SCREEN_MENU_MAIN = 8;
 private static int maxLineWidth;
    private static int introLayout;
    private static int eventType;
  private static int timedValue;
  private static int timedValueStart;
    private static int gameResult;
    static Participant localParticipant;
    private static Participant winningParticipant;
    private static String lockedLabel;
    private static String hiddenLabel;
    private static int entryState;
    private static int progressScreen;
    // Ticks the get-up prompt stays up, and the tick at which the action hint shows.
    static int promptTimer;
    static int hintTick;
    static final PlayerInput input = new PlayerInput();

    static {
        // Quarter-wave sine table, built by rotating a unit vector in 24-bit fixed point.
        long sin = 0L;
        long cos = 16777216L;
        long cosStep = 1263L;
        long sinStep = 205882L;
        for (int index = 0; index < 128; index++) {
            long previousCos = cos;
            cos -= (cosStep * cos >> 24) + (sinStep * sin >> 24);
            sin += (sinStep * previousCos >> 24) - (cosStep * sin >> 24);
            sineTable[index + 1] = (int) (sin >> 8);
        }
        progress = new int[2];
        readBuffer = new byte[101230];
        charClasses = new byte[6][];
        fonts = new Font[6];
        loadIndex = -1;
        loadStep = 0;
        keyBuffer = -1;
        dirBitsX = new byte[64];
        dirBitsY = new byte[64];
        clearMask = new byte[64];
        eventQueue = new short[16];
        pressedKeyBits = new byte[64];
        queueHead = -1;
        char[] noGlyphs = {};
        int[] noCodes = {};
        rgbBuffer = new int[47628];
        layers = new Animation[5];
        faceIndices = new short[20];
        threads = new Thread[6];
        labelLines = new String[17];
        gameState = 0;
        selectionMasks = new byte[64][9];
        cursorPositions = new int[64];
        clock = new GameClock(null);
        currentScreen = 0;
        errorCode = -1;
        angleTable2 = new int[6];
        menuIndexes = new int[16];
        endTime = Integer.MAX_VALUE;
        flagY = false;
        lastSelected = -128;
        actions = new int[64];
        mainModelUrl = resourcePath("/character.m3g");
        resourcePath("/game-character.m3g");
        weaponsModelPath = resourcePath("/weapons.m3g");
        stageModelPath = resourcePath("/stage.m3g");
        resourcePath("/stage-alpha.m3g");
        caption = resourcePath("/character.tex");
        stageTexturePath = resourcePath("/stage.tex");
        int[] noEntries = {};
        // The stage texture: image and tint pairs; entry 13 takes the arena colour.
        altTable = new int[]{0, -1, 1, -1, 2, -1, 3, -1, 4, -1, 5, -1, 6, 0};
        tableVariant = 96;
        savedVariant = -1;
        meshes = new Mesh[4];
        frontChecksum = -1L;
        altKey = -1L;
        atlasPixels = new byte[49152];
        auxTable = new int[256];
        textBuffer = new StringBuffer(1000);
        eventPeriod = 40;
        codeTable = new int[2];
        coordA = new int[2];
        coordB = new int[2];
        coordC = new int[2];
        entityAngle = new int[2];
        entityStart = new int[2];
        player = new FighterAi(true);
        opponent = new FighterAi(false);
        winningFighter = null;
        player.opponent = opponent;
        opponent.opponent = player;
        aiScores = new int[13];
        aiCooldowns = new int[13];
        cacheC = new int[169];
        cacheD = new int[169];
        fTable = new int[169];
        gTable = new int[169];
        cacheE = new int[169];
        lastStart = -1;
        lastGoal = -1;
        menuState = -1;
        eventSerial = new int[59];
        scratchBytes = new byte[59];
        eventStart = new int[59];
        byteTable = new byte[59];
        eventParam1 = new int[59];
        eventParam2 = new int[59];
        eventParam3 = new int[59];
        eventParam4 = new int[59];
        eventProgress = new int[59];
        eventText = new String[59];
        boutClock = new GameClock(clock);
        introParams = new int[7];
        matrixBuffer = new float[16];
        cameraDistance3 = 256;
        scrollY = 0;
        scrollDir = 1;
        qTable = new int[5];
        barFlash = new int[4];
        lastScreen = -1;
        // Two rows a wrestler: model index and scale, then the texture's image and tint pairs.
        characterTable = new int[][]{{0, 1}, {0, -1}, {1, 1}, {0, -1}, {2, 1}, {0, -1}, {3, 1}, {0, -1},
                {0, 1}, {0, -1}, {1, 1}, {0, -1}, {2, 1}, {0, -1}, {3, 1}, {0, -1},
                {0, 1}, {0, -1}, {1, 1}, {0, -1}, {2, 1}, {0, -1}};
        cameraHeight2 = 100;
        cameraDistance2 = 250;
        rotationAngle = 200;
        targetHeight = 100;
        char[] noKeys = {};
        stepTable = new int[]{};
        int[] noSteps = {};
    }

    private static void applyOption(String option) {
        if (option.equals("")) {
            languageIndex = -1;
            return;
        }
        if (option.equals("")) {
            applyDefaults();
            return;
        }
        if (!option.equals("")) {
            option.equals("");
        }
    }

    private static void exitApp() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
    }

    // Pushes a clip frame from a rectangle packed as x, y, width, height in 16-bit fields.
    static final void drawPacked(long rect, int dx, int dy) {
        int height = (int) rect & 0xffff;
        int width = (int) (rect >> 16) & 0xffff;
        int y = ((int) (rect >> 32) & 0xffff) - originY;
        int x = ((int) (rect >> 48) & 0xffff) - originX;
        pushClip(x + dx, y + dy, width, height, x, y);
    }

    private static void drawRegion(int x, int y, int width, int height) {
        pushClip(x, y, width, height, x, y);
    }

    static final void restoreClip() {
        clipStackTop -= 2;
        int offsetY = clipStack[--clipStackTop];
        int offsetX = clipStack[--clipStackTop];
        int y = clipStack[--clipStackTop];
        int x = clipStack[--clipStackTop];
        int height = screenHeight = clipStack[clipStackTop - 1];
        int width = screenWidth = clipStack[clipStackTop - 2];
        graphics.translate(-x, -y);
        setClipRect(graphics, 0, 0, width, height);
        originX -= offsetX;
        originY -= offsetY;
    }

    private static void fillClipRect(int color) {
        graphics.setColor(color);
        fillRect(graphics, 0, 0, screenWidth, screenHeight);
    }

    // Resolves the anchor point inside the current clip and draws the text there.
    private static int drawAlignedString(int font, String text, int anchor) {
        if (text == null) {
            return 0;
        }
        int x = 0;
        int y = 0;
        if ((anchor & 8) != 0) {
            x = screenWidth;
        } else if ((anchor & 1) != 0) {
            x = screenWidth >> 1;
        }
        if ((anchor & 0x20) != 0) {
            y = screenHeight;
        } else if ((anchor & 2) != 0) {
            y = screenHeight >> 1;
        } else if ((anchor & 0x40) != 0) {
            byte fontType = charClasses[font][0];
            if (fontType == 0) {
                y = fonts[font].getBaselinePosition() + charClasses[font][6];
            } else if (fontType == 1) {
                byte[] info = charClasses[font];
                y = getCellHeight(getGlyphSprite(info)) + info[3] + charClasses[font][5];
            } else {
                y = 0;
            }
        }
        return drawString(font, text, x, y, anchor);
    }

    private static long packRect(int x, int y, int width, int height) {
        return (long) x << 48 | (long) y << 32 | width << 16 | height;
    }

    static final int rectWidth(long rect) {
        return (int) (rect >> 16) & 0xffff;
    }

    static final int rectHeight(long rect) {
        return (int) rect & 0xffff;
    }

    private static void initScreen(Graphics g) {
        graphics = g;
        clipStackTop = 0;
        originX = 0;
        originY = 0;
        screenWidth = clipStack[clipStackTop++] = GameCanvas.WIDTH;
        screenHeight = clipStack[clipStackTop++] = GameCanvas.HEIGHT;
        setClipRect(graphics, 0, 0, GameCanvas.WIDTH, GameCanvas.HEIGHT);
    }

    private static void drawLoadingScreen() {
        if (timeMark > 0) {
            if (timeMark >= clock.now() - 2500) {
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, GameCanvas.WIDTH, GameCanvas.HEIGHT);
                graphics.setColor(0);
                graphics.drawString(new StringBuffer().append("").append(data != null).toString(), GameCanvas.WIDTH / 2, GameCanvas.HEIGHT / 2, 17);
                requestUpdate(true);
            } else {
                timeMark = 0;
            }
        }
        graphics = null;
    }

    private static final void pushClip(int x, int y, int width, int height, int offsetX, int offsetY) {
        clipStack[clipStackTop++] = x;
        clipStack[clipStackTop++] = y;
        clipStack[clipStackTop++] = offsetX;
        clipStack[clipStackTop++] = offsetY;
        clipStack[clipStackTop++] = width;
        screenWidth = width;
        clipStack[clipStackTop++] = height;
        screenHeight = height;
        graphics.translate(x, y);
        graphics.clipRect(0, 0, width, height);
        originX += offsetX;
        originY += offsetY;
    }


	private static void playCue(int slot, int unused, int value) {
		int index = slot;
		int flag = 1;
		// Queues a channel-1 play (type 2) with index 100, only for entities on channel 1.
		if ((entities[index] != null && (entities[index].getChannel() == 1 ? 1 : 0) != 0 ? 1 : 0) != 0)
			enqueue(2, slot, 100, value);
	}

	private static void queueSound(int value) {
		// Type 5 with id 63 stops every channel-1 sound, and value is passed to stop.
		enqueue(5, 63, 0, value);
	}

	private static void queueStopAll() {
		enqueue(7, 63, 0, 0);
	}

	/**
	 * Volume 0 turns channel 1 off and keeps the old volume. A non-zero volume after 0 is saved
	 * first so setChannelState restores it. Changes between non-zero volumes only mark the channel
	 * dirty.
	 */
	private static void setChannelVolume(int volume) {
		int flag = 1;
		int value = volume;
		if (channelVolumes[1] != value) {
			int previous = channelVolumes[1];
			if (value == 0 && previous != 0) {
				setChannelState(false, 1);
				channelVolumes[1] = value;
			} else if (value != 0 && previous == 0) {
				savedVolumes[1] = value;
				setChannelState(true, 1);
			} else {
				dirtyChannels[1] = true;
				channelVolumes[1] = value;
			}
		}
	}

	private static boolean isAnyChannelOn() {
		if (!channelOn[1] && !channelOn[2] && !channelOn[0])
			return false;
		else
			return true;
	}

	static final boolean isChannelOneOn() {
		return channelOn[1];
	}

	private static final void enqueue(int type, int id, int index, int value) {
		int encoded = encodeEvent(type, id, index, value);
		// Events beyond 16 are dropped silently.
		if (eventCount < 16)
			eventQueue2[eventCount++] = encoded;
	}

	// Packs type (4 bits), id (6 bits), index (7 bits) and value (15 bits) into one event word.
	private static final int encodeEvent(int type, int id, int index, int value) {
		// Fields are not masked, so a value above 32767 or an index above 127 spills into the
		// field above. Example: encodeEvent(2, 5, 100, 0) is 0x21720000. Types used here stay
		// within 1 to 7, which keeps the top bit clear for the signed shifts that decode them.
		return type << 28 | id << 22 | index << 15 | value;
	}

	private static final void clearEvents(int count, int type, int id) {
		// -1 for type or id matches anything. Cleared entries become 0 and still count in
		// eventCount.
		for (int k = 0; k < count; k++)
			if ((type == -1 || (eventQueue2[k] & 0xf0000000) >> 28 == type) && (id == -1 || (eventQueue2[k] & 0xfc00000) >> 22 == id))
				eventQueue2[k] = 0;

	}

	private static final void resetChannelOne() {
		for (int slot = 0; slot < 1; slot++)
			if (layers2[0] != null && layers2[0].isPlaying(true))
				layers2[0].stop(0);
		lastIds[1] = -1;
	}

	/**
	 * Kinds 1 to 3 play on channels 0 to 2. The value field arrives as arg1 and the index field as
	 * arg2. A dropped event also returns true: missing entity, channel 0 while paused, outranked,
	 * or a non-resumable sound that cannot play. A resumable sound that cannot start gives false.
	 */
	private static final boolean playEvent(int event) {
		int id = (event & 0xfc00000) >> 22;
		int arg2 = (event & 0x3f8000) >> 15;
		int arg1 = event & 0x7fff;
		int kind;
		int slot = (kind = (event & 0xf0000000) >> 28) - 1;
		if (entities[id] == null) return true;
		if (kind == 1) {
			if (paused) return true;
		} else

		if (id == lastIds[1] || id == lastIds[2]) {
			if (paused) return false;
			Layer layer;
			if ((layer = findActiveSlot(id)) != null) {
				layer.apply(arg1, arg2);
				return true;
			}
			return false;


		} else {
			for (int idx = 0; idx < 1; idx++) {
				if (layers2[0] != null && layers2[0].isPlaying(true) && layers2[0].getEntity().getId() == id) {
					findActiveSlot(id).apply(arg1, arg2);
					lastIds[slot] = id;
					return true;
				}
			}
		}

		if (!paused && channelOn[slot] && channelVolumes[slot] != 0) {
			// On channels 1 and 2, a current sound of higher priority keeps playing and the new
			// event is dropped with true.
			if (slot != 0 && lastIds[slot] != -1 && findActiveSlot(lastIds[slot]) != null && findActiveSlot(lastIds[slot]).getPriority() > entities[id].getPriority())
				return true;
			Layer layer = null;
			Layer candidate;
			// An idle layer that already holds this entity is restarted without setEntity.
			for (int idx = 0; idx < 1; idx++) {
				if ((candidate = layers2[0]) != null && !candidate.isPlaying(true))
					if (candidate.getEntity() == entities[id]) {
						if (candidate.start(arg1, arg2)) {
							if (slot != 0) lastIds[slot] = id;
							return true;
						}
						return false;
					} else
						layer = candidate;
			}

			if (layer == null) {
				Entity entity;
				int entityCost = (entity = entities[id]).getPriority();
				int entityW = entity.getChannel();
				int pick = -1;
				int bestCost = Integer.MAX_VALUE;
				for (int idx = 0; idx < 1; idx++) {
					int cost;
					int activeChannel;
					if (layers2[0] != null && layers2[0].isPlaying(true)) {
						cost = layers2[0].getPriority();
						// With one layer bestCost stays at Integer.MAX_VALUE, so only the test
						// against the new entity's priority matters. A channel-0 sound gives way
						// at equal or lower priority. A channel 1 or 2 sound gives way at equal
						// priority only to another channel 1 or 2 sound, and otherwise only to a
						// strictly higher one.
						if ((activeChannel = layers2[0].getEntity().getChannel()) == 0 && cost <= entityCost && cost <= bestCost || activeChannel != 0 && entityW == 0 && cost < entityCost && cost < bestCost || activeChannel != 0 && entityW != 0 && cost <= entityCost && cost < bestCost)
							pick = 0;
					}
				}

				if (pick != -1) {
					boolean resumable = layers2[0].getEntity().isResumable();
					int activeId = layers2[0].getEntity().getId();
					int activeChannel = layers2[0].getEntity().getChannel();
					int position = layers2[0].getPosition();
					// The stop (type channel + 4) for the displaced sound is applied at once, not
					// queued.
					applyEvent(encodeEvent(activeChannel + 4, activeId, 0, 0));
					// A displaced resumable sound is requeued at its position only when it sits on
					// a different channel. It is skipped if a stop-all, a stop for it or a play
					// for it is already queued, so it is neither started twice nor restarted
					// against a pending stop.
					if (resumable && activeChannel != entityW) {
						int noPending = 1;
						for (int q = 0; q < eventCount; q++) {
							int queuedType = (eventQueue2[q] & 0xf0000000) >> 28;
							int queuedId = (eventQueue2[q] & 0xfc00000) >> 22;
							if (queuedType == 7 || queuedType == activeChannel + 4 && (queuedId == 63 || queuedId == activeId) || queuedType == activeChannel + 1 && queuedId == activeId) {
								noPending = 0;
								break;
							}
						}

						// Requeue the interrupted sound so it resumes later.
						if (noPending != 0)
							enqueue(activeChannel + 1, activeId, position, 0);

					}
					candidate = layers2[0];
				} else
					candidate = null;
				layer = candidate;
			}

			if (layer != null) {
				layer.setEntity(entities[id]);
				if (layer.start(arg1, arg2)) {
					if (slot != 0) lastIds[slot] = id;
					return true;
				}
				return false;
			}

			return false;
		}

		if (!entities[id].isResumable())
			return true;
		else
			return false;
	}

	private static final void applyEvent(int event) {
		int id = (event & 0xfc00000) >> 22;
		int arg = event & 0x7fff;
		int kind;
		// Kinds 4 to 6 stop channels 0 to 2. Id 63 matches every sound on the channel, and the
		// value field is passed to stop. Only channels 1 and 2 keep a current id to clear.
		int type = (kind = (event & 0xf0000000) >> 28) - 4;
		for (int slot = 0; slot < 1; slot++)
			if (layers2[0] != null && layers2[0].isPlaying(true) && layers2[0].getEntity().getChannel() == type && (id == 63 || layers2[0].getEntity().getId() == id))
				layers2[0].stop(arg);

		if (type != 0)
			lastIds[type] = -1;
	}

	static boolean isDirty(int channel) {
		return dirtyChannels[channel];
	}

	private static void loadAudioIndex() {
		if (audioLoaded)
			return;
		try {
			InputStream resourceAsStream = AppTHQWWEX.instance.getClass().getResourceAsStream(resourcePath("/audio"));
			// Layout is 3 header bytes, an entry count, then per entry a presence flag and, when
			// present, 6 bytes of fields. A shared byte of -1 means the entry's own data follows
			// as an int length plus bytes. Any other value names an earlier entry, whose entity
			// must already exist.
			DataInputStream stream;
			int offset;
			(stream = new DataInputStream(resourceAsStream)).skipBytes(3);
			int readUnsignedByte = stream.readUnsignedByte();
			offset = 4;
			for (int index = 0; index < readUnsignedByte; index++) {
				offset++;
				if (stream.readBoolean()) {
					boolean readBoolean = stream.readBoolean();
					int readUnsignedByte1 = stream.readUnsignedByte();
					int readUnsignedByte2 = stream.readUnsignedByte();
					int readUnsignedByte3 = stream.readUnsignedByte();
					boolean readBoolean1 = stream.readBoolean();
					byte readByte = stream.readByte();
					// offset now points at the int length of this entry's data. Example: a present
					// first entry goes from 4 to 5 to 11, so startOffset is 11 and the next entry
					// starts at 15 plus the length.
					offset += 6;
					int target = readByte;
					if (readByte == -1)
						target = index;

					// Entries that share another entry's data reuse its offset.
					int startOffset = offset;
					if (target != index)
						startOffset = entities[target].getOffset();

					entities[index] = new Entity(index, readUnsignedByte1, readUnsignedByte2, readUnsignedByte3, readBoolean, readBoolean1, target, startOffset);
					if (readByte == -1) {
						int readInt = stream.readInt();
						stream.skipBytes(readInt);
						offset += readInt + 4;
					}
				}
			}
			stream.close();
			for (int index = 0; index < 1; index++)
				layers2[index] = new NullSlot();
		} catch (Exception e) {
		}
		// This is set even after a failed read, so the index is never reread. layers2 is filled
		// only when the whole read succeeded.
		audioLoaded = true;
	}

	private static final byte[] readPageData(Entity entity) {
		try {
			// The stream only moves forward, and audioOffset is its position, so entities must be
			// read in increasing offset order. Any error gives null.
			resourceStream.skipBytes(entity.getOffset() - audioOffset);
			int length;
			byte[] bytes = new byte[length = resourceStream.readInt()];
			readFullyInto(resourceStream, bytes, 0, length);
			audioOffset = entity.getOffset() + 4 + length;
			return bytes;
		} catch (Exception e) {
			return null;
		}
	}

	private static final boolean isPendingLoad(int type, int index) {
		if (loadedData[index] == null && entities[index] != null && entities[index].getSourceId() == type)
			return true;
		else
			return false;
	}

	/**
	 * Handles one entry per call and returns true once all 38 are done, closing the stream. Data
	 * is read when this slot is needed or when a later unloaded entry names this index as its
	 * source. All of those slots then share the same array.
	 */
	private static boolean loadNextPage() {
		if (imageIndex < 38) {
			boolean pageNeeded = isPageNeeded(imageIndex);
			int needLoad = loadedData[imageIndex] == null && pageNeeded ? 1 : 0;
			int current;
			int next = (current = imageIndex) + 1;
			int shared;
			while (true) {
				if (next >= 38) {
					shared = 0;
					break;
				}
				if (isPendingLoad(current, next)) {
					shared = 1;
					break;
				}
				next++;
			}
			int hasShared = shared;
			if (needLoad != 0 || hasShared != 0) {
				Object value;
				if (needLoad == 0 && (hasShared == 0 || loadedData[imageIndex] != null)) {
					value = loadedData[imageIndex];
				} else {
					int slot = imageIndex;
					value = readPageData(entities[slot]);
				}
				if (needLoad != 0) {
					int slot = imageIndex;
					loadedData[slot] = value;
				}
				if (hasShared != 0) {
					for (int other = imageIndex + 1; other < 38; other++) {
						if (isPendingLoad(imageIndex, other))
							loadedData[other] = value;
					}
				}
			}
			if (pageNeeded)
				progress[1]++;
			imageIndex++;
		}
		if (imageIndex == 38) {
			if (resourceStream != null) {
				try {
					resourceStream.close();
				} catch (Exception e) {
				}
				resourceStream = null;
			}
			return true;
		} else {
			return false;
		}
	}

	static final void stopChannel(int channel) {
		if (channel != 1 && channel != 2) return;
		int id;
		if ((id = lastIds[channel]) == -1) return;
		Entity entity;
		if ((entity = entities[id]) == null) return;
		Layer layer;
		if ((layer = findActiveSlot(id)) == null) return;
		int position = layer.getPosition();
		// The stop is queued before the resume event, so a resumable sound restarts from its
		// position after the stop.
		enqueue(channel + 4, 63, 0, 0);
		if (entity.isResumable()) enqueue(channel + 1, id, position, 0);
	}

	private static boolean isPageNeeded(int index) {
		int chunk;
		if (entities[index] != null && testBits(chunk = readChunkValue(7, index, 0), buffer))
			return true;
		else
			return false;
	}

	private static final Layer findActiveSlot(int id) {
		for (int slot = 0; slot < 1; slot++) {
			Layer layer;
			if ((layer = layers2[0]) != null && layer.getEntity() != null && layer.getEntity().getId() == id && layer.isPlaying(true)) return layer;
		}

		return null;
	}

	/**
	 * Switching on restores the saved volume, or 3 if none was saved. Channel 0 is turned off by a
	 * queued stop for that channel. Channels 1 and 2 suspend or resume the layer directly, setting
	 * dirty on resume and clearing it on suspend.
	 */
	private static final void setChannelState(boolean on, int channel) {
		if (on != channelOn[channel]) {
			channelOn[channel] = on;
			if (on) {
				if (savedVolumes[channel] != 0)
					channelVolumes[channel] = savedVolumes[channel];
				else
					channelVolumes[channel] = 3;
				if (channel != 0) {
					for (int slot = 0; slot < 1; slot++)
						if (layers2[0] != null && layers2[0].getEntity() != null && layers2[0].getEntity().getChannel() == channel) {
							layers2[0].resume();
							dirtyChannels[channel] = true;
						}
					return;
				}
			} else {
				savedVolumes[channel] = channelVolumes[channel];
				channelVolumes[channel] = 0;
				if (channel == 0) {
					enqueue(4, 63, 0, 0);
					return;
				}
				for (int slot = 0; slot < 1; slot++)
					if (layers2[0] != null && layers2[0].getEntity() != null && layers2[0].getEntity().getChannel() == channel) {
						layers2[0].suspend(false);
						dirtyChannels[channel] = false;
					}

			}
		}
	}

	static final int getVolume(int channel) {
		return channelVolumes[channel];
	}

	static final String getString(int index) {
		if (index < 0)
			return null;
		return stringTable[index];
	}

	private static String getLabelText(int index) {
		// Index 53 and up goes to getGeneratedString from 3, e.g. 53 gives 3; lower indices read
		// stringTable from 17.
		if (index >= 53)
			return getLocalizedString(index + 3 - 53);
		return stringTable[index + 17];
	}

	private static void loadStringOffsets() {
		try {
			DataInputStream stream;
			(stream = new DataInputStream(AppTHQWWEX.instance.getClass().getResourceAsStream(new StringBuffer().append("/wwex").append(currentLanguage).toString()))).readUnsignedByte();
			stream.readUnsignedByte();
			stream.readUnsignedByte();
			int entries = stream.readUnsignedShort();
			int offset = 5;
			for (int index = 0; index < entries; index++) {
				int key = stream.readUnsignedShort();
				// The header is 3 bytes plus a count, so the first key sits at offset 5. Each
				// stored offset points at the entry's length short, which loadNextString reads
				// before a readUTF record. Real offsets are therefore 7 or more, and 0 marks a
				// missing key. Example: a first entry of length 10 stores 7, and the next key sits
				// at 19.
				stringOffsets[key] = offset += 2;
				int len = stream.readUnsignedShort();
				stream.skipBytes(len);
				offset += len + 2;
			}
			// Any read error, including a key of 309 or more, ends the scan with the table partly
			// filled.
			stream.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Drops strings whose selection bit is clear, and counts selected, unloaded strings that have
	 * an offset.
	 */
	private static int countLoadedStrings() {
		int count = 0;
		for (int index = 0; index < 309; index++) {
			int chunk;
			if (testBits(chunk = readChunkValue(5, index, 0), buffer)) {
				if (stringTable[index] == null && stringOffsets[index] != 0)
					count++;
			} else
				stringTable[index] = null;
		}
		return count;
	}

	private static void openStringStream() {
		if (resourceStream != null)
			return;
		resourceStream = new DataInputStream(AppTHQWWEX.instance.getClass().getResourceAsStream(new StringBuffer().append("/wwex").append(currentLanguage).toString()));
		audioOffset = 0;
		// Starting at -1 lets advanceStringIndex land on the first selected index that has an
		// offset.
		imageIndex = -1;
		advanceStringIndex();
	}

	/**
	 * Loads at most one string per call, skipping strings already present by their length. Returns
	 * true once past the last index and closes the stream.
	 */
	private static boolean loadNextString() {
		int loaded = 0;
		while (imageIndex < 309 && loaded == 0) {
			try {
				resourceStream.skipBytes(stringOffsets[imageIndex] - audioOffset);
				int readUnsignedShort = resourceStream.readUnsignedShort();
				if (stringTable[imageIndex] == null) {
					stringTable[imageIndex] = resourceStream.readUTF();
					progress[1]++;
					loaded = 1;
				} else
					resourceStream.skipBytes(readUnsignedShort);
				audioOffset = stringOffsets[imageIndex] + 2 + readUnsignedShort;
				advanceStringIndex();
			} catch (Exception e) {
				advanceStringIndex();
			}
		}
		if (imageIndex == 309) {
			try {
				resourceStream.close();
			} catch (Exception e) {
			}
			resourceStream = null;
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Calls alternate: if a result from the previous call is held, it is cleared and an update
	 * requested instead of checking. Otherwise record 48 is swapped in as the selection, its
	 * strings are loaded and tested, then buffer is restored and the original selection reloaded.
	 */
	static final void checkStrings() {
		if (baseUrl != null) {
			baseUrl = null;
			requestUpdate(true);
			return;
		}
		dataBuffer = buffer;
		buffer = readRecord6(48);
		countLoadedStrings();
		openStringStream();
		while (!loadNextString())
			;
		StringBuffer result = new StringBuffer();
		StringBuffer line = new StringBuffer();
		try {
			DataInputStream stream;
			for (short key = (stream = new DataInputStream(AppTHQWWEX.instance.getClass().getResourceAsStream(resourcePath("/$check")))).readShort(); key != -1; key = stream.readShort()) {
				byte count = stream.readByte();
				for (int index = 0; index < count; index++) {
					byte mode = stream.readByte();
					int kind = stream.readUnsignedByte();
					byte second;
					byte third;
					third = second = stream.readByte();
					if (mode != 0)
						third = stream.readByte();
					String string = getString(key);
					line.setLength(0);
					if (string != null) {
						boolean exact = mode == 2;
						int hasMode = mode != 0 ? 1 : 0;
						int kindCode = kind;
						byte a2 = second;
						byte a3 = third;
						String text = string;
						int copy = kindCode;
						long value;
						// Kinds without a limit get -1L, which unpacks to 65535 for both limits.
						switch (kindCode) {
							case 5:
								value = TextLimits.limit5;
								break;
							case 164:
								value = TextLimits.limit164;
								break;
							case 106:
								value = TextLimits.limit106;
								break;
							case 89:
								value = TextLimits.limit89;
								break;
							case 111:
								value = TextLimits.limit111;
								break;
							case 104:
								value = TextLimits.limit104;
								break;
							case 130:
								value = TextLimits.limit130;
								break;
							case 113:
								value = TextLimits.limit113;
								break;
							case 155:
								value = TextLimits.limit155;
								break;
							case 102:
								value = TextLimits.limit102;
								break;
							case 175:
								value = TextLimits.limit175;
								break;
							case 33:
								value = TextLimits.limit33;
								break;
							case 105:
								value = TextLimits.limit105;
								break;
							case 153:
								value = TextLimits.limit153;
								break;
							case 90:
								value = TextLimits.limit90;
								break;
							case 176:
								value = TextLimits.limit176;
								break;
							case 149:
								value = TextLimits.limit149;
								break;
							case 116:
								value = TextLimits.limit116;
								break;
							case 31:
								value = TextLimits.limit31;
								break;
							default:
								value = -1L;
								break;
						}
						// Low 16 bits hold the height limit, the next 16 bits the width limit.
						long packed = value;
						int lo = (int) value & 0xffff;
						int hi = (int) (packed >> 16) & 0xffff;
						int code;
						check:
						{
							// Codes are 2 for a glyph missing from the font, 3 for a break after a
							// non-break character, 4 for wider than hi, 5 for taller than lo, 6
							// for too many lines and 0 for a pass. A zero limit skips the width
							// and height tests that check for it.
							if (hasMode != 0) {
								if (!exact) {
									int r;
									if ((r = wrapLines(hi, lo, text, a3, a2)) > lo) {
										code = 5;
										break check;
									}
								} else {
									int limit;
									if ((limit = fontHeight(text.indexOf("{h}") >= 0 ? (int) a3 : (int) a2)) > lo && lo > 0) {
										code = 5;
										break check;
									}
								}
								int r;
								if ((r = measureText(text, hi, a3, a2, exact)) != 0)
									code = r;
								else
									code = 0;
							} else if (charClasses[a2][0] == 1 && containsMissingGlyph(text, 0, text.length(), a2))
								code = 2;
							else if (textWidth((int) a2, (Object) text) > hi && hi > 0)
								code = 4;
							else if (fontHeight(a2) > lo && lo > 0)
								code = 5;
							else
								code = 0;
						}
						int reason = code;
						if (code != 0) {
							if (line.length() != 0)
								line.append(",");
							line.append(index);
							line.append(":");
							line.append(reason);
						}
					}
				}
				// The result reads as key=index:code parts joined by "; ", e.g. "12=2:5; 40=0:4".
				if (line.length() != 0) {
					if (result.length() != 0)
						result.append("; ");
					result.append(key);
					result.append("=");
					result.append((Object) line);
				}
			}
			stream.close();
			// Gives the collector a chance before the original strings are reloaded.
			System.gc();
			try {
				Thread.sleep(50L);
			} catch (Exception e) {
			}

		} catch (Exception e) {
		}
		buffer = dataBuffer;
		countLoadedStrings();
		openStringStream();
		while (!loadNextString()) ;
		baseUrl = result.toString();
	}

	private static void advanceStringIndex() {
		++imageIndex;
		int chunk;
		// Skips indices that are not selected or have no stored offset.
		while (imageIndex < 309 && (!testBits(chunk = readChunkValue(5, imageIndex, 0), buffer) || stringOffsets[imageIndex] == 0))
			imageIndex++;
	}

	private static final int measureText(String s, int width, int start, int id, boolean exact) {
		int length = s.length();
		int pos = 0;
		int segment = -1, advance;
		int lines = 0;
		while (pos < length && (advance = measureLine(segment = fontForLine(segment, s, pos, start, id), width, s, pos)) != 0) {
			++lines;
			if (charClasses[segment][0] == 1 && containsMissingGlyph(s, pos, advance, segment))
				return 2;
			if ((pos += advance) >= length)
				break;
			char charAt;
			// A line may only end after a space, hyphen, soft hyphen, zero-width space or '|'.
			if ((charAt = s.charAt(pos - 1)) != ' ' && charAt != '-' && charAt != '\u00ad' && charAt != '\u200b' && charAt != '|')
				return 3;
		}
		// Exact mode allows up to 256 lines, otherwise 20.
		if (exact && lines > 256 || !exact && lines > 20)
			return 6;
		return 0;
	}

	private static int signum(int value) {
		if (value == 0)
			return 0;
		else if (value < 0)
			return -1;
		else
			return 1;
	}

	static final int abs(int value) {
		if (value < 0)
			return -value;
		else
			return value;
	}

	static final int max(int a, int b) {
		if (a > b)
			return a;
		else
			return b;
	}

	static final int min(int a, int b) {
		if (a < b)
			return a;
		else
			return b;
	}

	static final int clamp(int value, int low, int high) {
		if (value < low)
			return low;
		else if (value > high)
			return high;
		else
			return value;
	}

	// Integer square root, one result bit per step.
	private static int isqrt(int value) {
		int result = 0;
		// 1 << 28 is the highest power of four below the sign bit. Example: isqrt(10) is 3, and
		// negative input gives 0.
		int bit = 268435456;
		while (bit != 0) {
			int trial = result + bit;
			result >>= 1;
			if (trial <= value) {
				value -= trial;
				result += bit;
			}
			bit >>= 2;
		}
		return result;
	}

	// A quarter turn ahead of sin.
	static final int cos(int angle) {
		return sin(angle + 128);
	}

	static final int dirX(int angle, int scale) {
		// Same 128 shift as cos, so a full turn is 512 angle units.
		return dirY(angle + 128, scale);
	}


    // Sine lookup with 512 steps per full turn, built from the quarter-wave table.
    static final int sin(int a) {
        int i = 0;
        // a is reduced to 0..511 and a >> 7 picks the quadrant; the mirrored indexes stay in
        // 0..128 of the 129-entry table, e.g. a = 200 reads entry 56 and a = 384 gives
        // -sineTable[128].
        switch ((a &= 0x1FF) >> 7) {
            case 0: i = AppTHQWWEX.sineTable[a]; break;
            case 1: i = AppTHQWWEX.sineTable[256 - a]; break;
            case 2: i = -AppTHQWWEX.sineTable[a - 256]; break;
            case 3: i = -AppTHQWWEX.sineTable[512 - a]; break;
        }
        return i;
    }

    static final int dirY(int a, int b) {
        a &= 0x1FF;
        long i = 0L;
        switch (a >> 7) {
            case 0: i = AppTHQWWEX.sineTable[a]; break;
            case 1: i = AppTHQWWEX.sineTable[256 - a]; break;
            case 2: i = -AppTHQWWEX.sineTable[a - 256]; break;
            case 3: i = -AppTHQWWEX.sineTable[512 - a]; break;
        }
        // The long product keeps i * b from overflowing before the 16-bit shift; e.g. i = 32768, b
        // = 100 gives 50.
        return (int) (i * b >> 16);
    }

    static final int random(int bound) {
        return abs(GameClock.random()) % bound;
    }

    // Replaces every "{index}" placeholder in buf with str.
    static final void replaceIndexedArg(StringBuffer buf, int index, String str) {
        // Only the three characters after '{' are scanned, and they must include the closing '}',
        // so indexes run 0..99; "{}" counts as index 0.
        for (int j = 0; j < buf.length(); j++) {
            if (buf.charAt(j) == '{') {
                int d = 0;
                int k = j + 1;
                while (k < j + 4 && k < buf.length()) {
                    int i = buf.charAt(k) - '0';
                    if (i >= 0 && i < 10) {
                        d = d * 10 + i;
                        k++;
                        continue;
                    } else if (i == '}' - '0') {
                        if (d == index) {
                            buf.delete(j, ++k);
                            buf.insert(j, str);
                            // Moves j to the last inserted character so the inserted text is not
                            // scanned again; with an empty str the same position is checked again.
                            j += str.length() - 1;
                        }
                        break;
                    } else break;
                }
            }
        }
    }

    // Returns the comma-separated field at the given index, or null if there is none.
    private static String splitCsvField(String str, int index, char c) {
        int k = str.length();
        int j;
        // Splitting uses character 44 (',') whatever c is. "a,,b" at index 1 gives "", but "a," at
        // index 1 gives null because the loop ends at the string's end; an empty string or
        // negative index also gives null.
        for (int i = 0; i <= k - 1; index--, i = j + 1) {
            j = str.indexOf(44, i);
            if (j == -1) j = k;
            if (index == 0) return str.substring(i, j);
        }
        return null;
    }

    static final int bitCount(int a) {
        int i = 0;
        while (a != 0) {
            // Clears the lowest set bit, so the loop runs once per set bit and also ends for
            // negative values; e.g. 12 -> 8 -> 0 gives 2.
            a &= a - 1;
            i++;
        }
        return i;
    }

    private static int getHorizontalStep(int dir) {
        // Bit 2 gives +1 and bit 8 gives -1, cancelling to 0 when both are set; e.g. dir 6 gives
        // (1, 1), dir 9 gives (-1, -1).
        return ((dir & 2) >> 1) - ((dir & 8) >> 3);
    }

    private static int getVerticalStep(int dir) {
        return ((dir & 4) >> 2) - (dir & 1);
    }

    private static long packLong(int hi, int lo) {
        // The mask stops a negative lo from sign-extending over hi; e.g. packLong(1, -1) is
        // 0x00000001FFFFFFFF.
        return (long) hi << 32 | (long) lo & 0xFFFFFFFFL;
    }

    static int pointX(long l) {
        // The arithmetic shift keeps the sign of the high half.
        return (int) (l >> 32);
    }

    static int pointY(long l) {
        return (int) l;
    }

    /**
     * x is in the high half and y in the low half; the result is packed the same way.
     */
    private static long rotateVector(long vector, int angle) {
        long vectorCopy = vector;
        int x = (int) (vector >> 32);
        long vectorCopy2 = vector;
        int y = (int) vector;
        return packLong(dirX(angle, x) - dirY(angle, y), dirX(angle, y) + dirY(angle, x));
    }

    private static boolean loadResourceBlock(int recordIndex) {
        return loadLevelData(readRecord6(recordIndex), null);
    }

    /**
     * A state machine to call once per frame until it returns true: state 0 sets up progress, 1
     * counts pending steps, 2 works out which images, pages and strings are needed, then loaders
     * run within a time budget and the progress bar fills.
     */
    private static boolean loadLevelData(byte[] mapData, int[] extraIds) {
        int loadCount;

        if (loadState == 0) {
            queueSound(1000);
            progress[0] = 1;
            progress[1] = 0;
            loadState = 1;
        }

        currentMapData = new byte[mapData.length];
        for (loadCount = 0; loadCount < mapData.length; loadCount++) {
            currentMapData[loadCount] = mapData[loadCount];
        }

        testBits(3, mapData);

        boolean layerBusy = false;
        for (int layerIndex = 0; layerIndex < 1; layerIndex++) {
            // If the layer is still busy, this call does nothing else and the state advances on a
            // later call.
            if (layers2[layerIndex] != null && layers2[layerIndex].tryLoad(true)) {
                layerBusy = true;
                break;
            }
        }

        boolean isLoaded = false;
        if (!layerBusy) {
            long now = GameClock.millis();
            if (loadState == 1) {
                loadStartTime = now;
                loadChunks(mapData);

                for (loadCount = 0; loadCount < 25; loadCount++) {
                    // A trigger left from an earlier load is cleared here, before step 20 can set
                    // it again in this load.
                    if (loadCount == 20 && hasPendingTrigger) {
                        hasPendingTrigger = false;
                    }
                    if (testBits(readChunkValue(9, loadCount, 0), currentMapData)) {
                        pendingCount++;
                    }
                }

                // Both flags are true only when no step is pending; otherwise the pending count
                // becomes the progress total.
                setupStepsDone = dataLoaded = pendingCount == 0;
                if (!dataLoaded) {
                    progress[0] = pendingCount;
                }
                loadState = 2;
            } else if (loadState == 2) {
                buffer = mapData;
                if (extraIds != null) {
                    if (activeTodoList == null || activeTodoList.length != extraIds.length) {
                        activeTodoList = new int[extraIds.length];
                    }
                    System.arraycopy(extraIds, 0, activeTodoList, 0, extraIds.length);
                } else {
                    activeTodoList = null;
                }

                // Drops the 1 set in state 0 so the total is built only from what still has to
                // load.
                if (dataLoaded) {
                    progress[0] = 0;
                }

                int imagesNeededCount = 0;

                for (loadCount = 0; loadCount < outfitCount; loadCount++) {
                    imageNeeded[loadCount] = (byte) 0;
                }

                for (loadCount = 0; loadCount < 70; loadCount++) {
                    boolean shouldProcess;
                    // An outfit is needed if its mask hits the map data or its id is in
                    // activeTodoList; every image slot it uses is then marked.
                    if ((outfitData[loadCount] != null)) {
                        int typeId = loadCount;
                        int val = readChunkValue(6, typeId, 0);
                        if (testBits(val, buffer)) {
                            shouldProcess = true;
                        } else {
                            shouldProcess = false;
                            if (activeTodoList != null) {
                                int k = activeTodoList.length;
                                while (--k >= 0) {
                                    if (activeTodoList[k] == typeId) {
                                        shouldProcess = true;
                                        break;
                                    }
                                }
                            }
                        }
                    } else {
                        shouldProcess = false;
                    }
                    if (shouldProcess) {
                        int frameCount = getFrameSlotCount(loadCount);
                        short[] imgData = outfitData[loadCount];
                        for (int j = 0; j < frameCount; j++) {
                             int index = glyphFrame(imgData, j);
                             imageNeeded[index] = (byte) 1;
                        }
                    }
                }

                for (loadCount = 0; loadCount < outfitCount; loadCount++) {
                    if (imageNeeded[loadCount] == 0) {
                        // Images that are no longer needed are released; needed ones already
                        // loaded are kept and not counted.
                        images[loadCount] = null;
                    } else if (images[loadCount] == null) {
                        imagesNeededCount++;
                    }
                }

                imageIndex = 0;
                pixelDataSkip = true;
                pixelDataReady = false;

                imagesLoaded = (imagesNeededCount == 0);

                int pagesNeededCount = 0;
                for (int imgIndex = 0; imgIndex < 38; imgIndex++) {
                    boolean pageLoaded;
                    if (pageLoaded = isPageNeeded(imgIndex)) {
                        pagesNeededCount++;
                    }

                    if (!pageLoaded) {
                        loadedData[imgIndex] = null;
                        for (int j = 0; j < 1; j++)
                        {
                            if (layers2[j] != null && layers2[j].getEntity() != null
                                    && layers2[j].getEntity().getId() == imgIndex) {
                                layers2[j].release();
                                layers2[j].entity = null;
                            }
                        }
                    }
                }

                soundPagesLoaded = (pagesNeededCount == 0);

                int stringsNeededCount = countLoadedStrings();
                loadingStringsLoaded = (stringsNeededCount == 0);

                progress[0] += imagesNeededCount + pagesNeededCount + stringsNeededCount;
                // With nothing to load the total becomes 100, so the bar still has a range to fill
                // before the load completes.
                if (progress[0] == 0) {
                    progress[0] = 100;
                }
                loadState = 3;
            } else if (!loadingStringsLoaded || !imagesLoaded || !soundPagesLoaded || !dataLoaded) {
                int timeBudget = frameDelay;
                // Always does at least one unit of work, then stops once frameDelay has elapsed;
                // the order is first-pass steps, images, sound pages, strings, second-pass steps.
                do {
                    if (!setupStepsDone) {
                        setupStepsDone = runStepsFrom(true);
                        if (pendingCount == 0) {
                            dataLoaded = true;
                        }
                    } else if (!imagesLoaded) {
                        imagesLoaded = loadNextImage();
                    } else if (!soundPagesLoaded) {
                        // loadNextImage nulls the shared stream when it finishes, so the audio
                        // stream is opened only after images are done.
                        if (resourceStream == null) {
                            resourceStream = new DataInputStream(instance.getClass().getResourceAsStream(resourcePath("/audio")));
                            audioOffset = 0;
                            imageIndex = 0;
                        }
                        soundPagesLoaded = loadNextPage();
                    } else if (!loadingStringsLoaded) {
                        openStringStream();
                        loadingStringsLoaded = loadNextString();
                    } else if (!dataLoaded) {
                        dataLoaded = runStepsFrom(false);
                    } else {
                        break;
                    }
                } while (!(GameClock.millis() - now >= timeBudget));
            } else if (progress[1] < progress[0]) {
                // The increment is elapsed time since the start divided by 10, so it grows each
                // call; e.g. 500 later adds 50 per call.
                progress[1] += (now - loadStartTime) / 10L;
            } else if (now - loadStartTime >= 1000L) {
                isLoaded = true;
            }
        }

        if (isLoaded) {
            // Back to state 0 so the next call starts a new load.
            loadState = 0;
            errorCode = 92;
            musicOn = false;
            return true;
        }

        return false;
    }

    private static int readResourceBytes(String path) {
        int available = 0;
        try {
            DataInputStream resourceStream = new DataInputStream(instance.getClass().getResourceAsStream(path));
            // Reads until readBuffer is full or the resource ends; any exception gives what was
            // read before it.
            for (int n; available < readBuffer.length && (n = resourceStream.read(readBuffer, available, readBuffer.length - available)) > 0; available += n) {
            }
            resourceStream.close();
        } catch (Exception e) {
        }
        return available;
    }

    private static int readResourceRecord(String path, int track, boolean next) {
        int n = 0;
        try {
            DataInputStream resourceStream = new DataInputStream(instance.getClass().getResourceAsStream(path));
            n = resourceStream.readUnsignedShort();

            int index = 0;
            // Records are unsigned-short length prefixes followed by data; a length of 0 ends the
            // list. Returns the length of record track, or 0 when the list ends first or the
            // stream cannot be opened.
            while (n > 0) {
                if (index == track) {
                    resourceStream.readFully(readBuffer, 0, n);
                    break;
                }
                resourceStream.skipBytes(n);
                n = resourceStream.readUnsignedShort();
                index++;
            }
            resourceStream.close();
        } catch (Exception e) {
        }
        return n;
    }

    private static int readFullyInto(DataInputStream stream, byte[] buffer, int offset, int len) throws IOException {
        stream.readFully(buffer, offset, len);
        return len;
    }

    /**
     * Only the first six bytes are compared; true as soon as one byte shares a set bit. A null
     * mask never matches.
     */
    private static boolean testBits(int index, byte[] mask) {
        if (mask == null) {
            return false;
        }
        byte[] tmp = readRecord6(index);
        for (int i = 0; i < 6; i++) {
            tmp[i] = (byte) (tmp[i] & mask[i]);
            if (tmp[i] != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes the OR into mask itself and returns that same array.
     */
    private static byte[] orBits(byte[] mask, int index) {
        byte[] tmp = readRecord6(index);
        byte[] result = mask;
        for (int i = 0; i < 6; i++) {
            result[i] = (byte) (mask[i] | tmp[i]);
        }
        return result;
    }

    // Runs at most one pending load step, starting at loadSteps; returns true once all are done.
    private static boolean runStepsFrom(boolean firstPass) {
        for (int step = loadSteps; step < 25; step++) {
            loadSteps = step;
            if (!testBits(readChunkValue(9, step, 0), currentMapData)) {
                continue;
            }

            boolean stepSuccess = false;
            if (firstPass) {
                switch (step) {
                    default:
                        break;
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                        stepSuccess = true;
                        break;
                    case 9:
                        if (countLoadSteps(true) > 0) {
                            ready = true;
                        }
                        stepSuccess = true;
                        break;
                    case 10:
                        if (loadTextures(true) > 0) {
                            ready = true;
                        }
                        stepSuccess = true;
                        break;
                    case 11:
                        if (loadMeshes(true) > 0) {
                            ready = true;
                        }
                        stepSuccess = true;
                        break;
                    case 12:
                        if (loadAnimations(true) > 0) {
                            ready = true;
                        }
                        stepSuccess = true;
                        break;
                    case 14:
                        {
                            AppTHQWWEX app = instance;
                            app.setLanguage(languageOption);
                            loadCatalogueMoreGames();
                            loadFreeContent();
                            loadSimpleMoreGames();
                            loadDemoMode();
                            stepSuccess = true;
                            break;
                        }
                }
            } else {
                switch (step) {
                    default:
                        break;
                    case 0:
                        saveRecords("gd");
                        stepSuccess = true;
                        break;
                    case 1:
                        loadRecords("gd");
                        stepSuccess = true;
                        break;
                    case 2:
                        saveRecords("wwexgf");
                        stepSuccess = true;
                        break;
                    case 3:
                        stepSuccess = true;
                        break;
                    case 4:
                        loadRecords("wwexgf");
                        stepSuccess = true;
                        break;
                    case 13:
                        saveState();
                        saveRecords("gd");
                        stepSuccess = true;
                        break;
                    case 15:
                        {
                        	AppTHQWWEX app = instance;
                        	splashImage = loadImage(resourcePath("/splash-thq.png"));
                        	stepSuccess = true;
                        	break;
                        }
                    case 16:
                        saveRecords("gd");
                        saveRecords("wwexgf");
                        stepSuccess = true;
                        break;
                    case 17:
                        saveRecords("wwexnu");
                        stepSuccess = true;
                        break;
                    case 18:
                        loadRecords("wwexnu");
                        stepSuccess = true;
                        break;
                    case 19:
                        loadSimpleMoreGames();
                        stepSuccess = true;
                        break;
                    case 20:
                        hasPendingTrigger = true;
                        stepSuccess = true;
                        break;
                    case 21:
                        loadCatalogueMoreGames();
                        stepSuccess = true;
                        break;
                    case 22:
                        for (int i = 0; i < catalogueImageUrls.length; i++) {
                            catalogueImages[i] = loadImage(resourcePath(catalogueImageUrls[i]));
                        }
                        stepSuccess = true;
                        break;
                    case 23:
                        loadFreeContent();
                        stepSuccess = true;
                        break;
                    case 24:
                        loadDemoMode();
                        stepSuccess = true;
                }
            }

            // A loader that reports work left (>0) sets loadStep, so the loop stops without
            // advancing and the same step runs again on the next call.
            if (ready) {
                ready = false;
                break;
            } else if (stepSuccess) {
                progress[1]++;
                loadSteps++;
                pendingCount--;
                break;
            }
        }

        // Reads as (firstPass && loadSteps == 24) ? true : pendingCount == 0. If the loop runs off
        // the end without a break, loadSteps holds 24, which ends the first pass while second-pass
        // steps still count as pending.
        boolean allDone = firstPass && loadSteps == 24 ? true : pendingCount == 0;
        if (allDone) {
            // Reset so the second pass starts scanning from step 0.
            loadSteps = 0;
        }
        return allDone;
    }


    /**
     * Gives exactly one leading slash: "audio" and "/audio" both become "/audio".
     */
    private static String resourcePath(String path) {
        if (path.startsWith("/"))
            path = path.substring(1);
        return new StringBuffer().append("/").append(path).toString();
    }


    private static void drawFrame(Graphics g, int sprite, int x, int y) {
        drawSprite(g, sprite, x, y, 0);
    }

    private static int getFrameCount(int frame) {
        return outfitData[frame][7] & 0xFFFF;
    }

    private static int getCellHeight(int frame) {
        return outfitData[frame][6] & 0xFFFF;
    }

    private static Image getFrameImage(int frame, int param) {
        int imageIndex = glyphFrame(outfitData[frame], 0);
        return images[imageIndex];
    }

    /**
     * Any exception leaves the tables partly filled; e.g. more than 70 outfit frames throws when
     * indexing outfitData and the rest of the file is not read.
     */
    private static void loadOutfits() { 
        try {
            int e;

            outfitData = new short[70][];

            DataInputStream dis = new DataInputStream(instance.getClass().getResourceAsStream(resourcePath("/outfits")));
            dis.skipBytes(3);
            outfitCount = dis.readUnsignedShort();
            frameData = new byte[outfitCount][];
            imageNeeded = new byte[outfitCount];
            images = new Image[outfitCount];
            for (int i = 0; i < outfitCount; i++) {
                // The three bytes read go to positions 2..4 (transform, then big-endian flags);
                // bytes 0..1 are filled below from the owning outfit.
                byte[] buff = new byte[5];
                readFullyInto(dis, buff, 2, 3);
                frameData[i] = buff;
            }


            int outfitFrames = dis.readUnsignedShort();
            dis.readByte();
            for (int i = 0; i < outfitFrames; i++) {
                byte[] buffA = new byte[14];
                readFullyInto(dis, buffA, 0, 14);
                int len = dis.readUnsignedShort();
                // len * 4 shorts take len * 8 bytes; e.g. len 3 reads 24 bytes.
                byte[] buffB = new byte[len * 4 << 1];
                readFullyInto(dis, buffB, 0, len * 4 << 1);
                int gen = dis.readUnsignedShort();
                byte[] buffC = new byte[gen << 1];
                readFullyInto(dis, buffC, 0, gen << 1);
                // Layout: 7 header shorts, len at [7], len*4 entries, gen at [8 + len*4], then gen
                // slot entries; e.g. len 2 puts gen at index 16.
                short[] buff = new short[8 + len * 4 + 1 + gen];
                outfitData[i] = buff;
                for (e = 0; e < 7; e++)
                    buff[e] = readShort2(buffA, e << 1);
                buff[7] = (short) len;

                for (e = 0; e < len * 4; e++)
                    buff[e + 8] = readShort2(buffB, e << 1);
                buff[8 + len * 4] = (short) gen;

                for (e = 0; e < gen; e++) {
                    buff[8 + len * 4 + 1 + e] = readShort2(buffC, e << 1);
                }
                int slots = getFrameSlotCount(i);
                for (e = 0; e < slots; e++) {
                    int index = glyphFrame(buff, e);
                    // A slot used by several outfits keeps the texture index of the last one read.
                    frameData[index][0] = buffA[0];
                    frameData[index][1] = buffA[1];
                }
            }
            
            int textureCount = dis.readUnsignedShort();
            levelData = new byte[textureCount][];
            alphaData = new byte[textureCount][];
            for (e = 0; e < textureCount; e++) {
                byte[] buffA = new byte[dis.readUnsignedShort() * 3];
                readFullyInto(dis, buffA, 0, buffA.length);
                levelData[e] = buffA;

                int alphaLen = dis.readUnsignedShort();
                // A zero length leaves the alpha entry null, which later makes an image without
                // alpha.
                if (alphaLen > 0) {
                    byte[] buffB = new byte[alphaLen];
                    readFullyInto(dis, buffB, 0, alphaLen);
                    alphaData[e] = buffB;
                }
            }

            dis.close();
        } catch (Exception ex) {
        }
    }

    private static boolean loadNextImage() {
        boolean pctLimiter = false;

        while (imageIndex < outfitCount && !pctLimiter) {
            pctLimiter = decodeImageRecord();
        }

        // Closes and nulls the shared stream so the next loader opens its own.
        if (imageIndex == outfitCount) {
            try {
                resourceStream.close();
            } catch (Exception e) {
            }
            resourceStream = null;
            return true;
        }
        return false;
    }

    /**
     * Decodes one image slot per call; the index always advances, even on a skipped slot or a
     * caught exception, so a failed record is never retried. Slots with equal flags form a group
     * that shares one pixel block (width, height, then width*height bytes) in the stream after a
     * 5-byte header.
     */
    private static boolean decodeImageRecord() {
        boolean loaded = false;
        try {
            if (resourceStream == null) {
                resourceStream = new DataInputStream(instance.getClass().getResourceAsStream(resourcePath("/images")));
                resourceStream.skipBytes(5);
            }
            int flag = getFrameFlags(imageIndex);
            // At a group boundary the previous group's block is skipped if nothing read it
            // (pixelDataSkip still true), so the stream stays aligned; e.g. a 16x8 block skips 4 +
            // 128 bytes in all.
            if (imageIndex != 0 && flag != getFrameFlags(imageIndex - 1)) {
                pixelDataReady = false;
                if (pixelDataSkip) {
                    imageWidth = resourceStream.readUnsignedShort();
                    imageHeight = resourceStream.readUnsignedShort();
                    int imagePixelCount = imageWidth * imageHeight;
                    resourceStream.skipBytes(imagePixelCount);
                }
                pixelDataSkip = true;
            }
            // A later needed slot in the same group reuses the pixels already in readBuffer;
            // reading the block a second time would misalign the stream.
            boolean pixelEarlier = hasEarlierFrame(flag, imageIndex);
            if (imageNeeded[imageIndex] == 1 && images[imageIndex] == null) {
                pixelDataSkip = false;
                Image[] frames = images;
                int nIndex = imageIndex;
                boolean blinker = pixelEarlier;
                boolean bTransform = pixelEarlier;
                byte[] infoBuff = frameData[imageIndex];
                int idx = ((infoBuff[0] & 0xFF) << 8) | (infoBuff[1] & 0xFF);
                int transform = infoBuff[2] & 0xFF;
                if (!bTransform) {
                    imageWidth = resourceStream.readUnsignedShort();
                    imageHeight = resourceStream.readUnsignedShort();
                    pixelDataReady = true;
                    // readBuffer must hold width*height bytes and rgbBuffer width*height ints for the
                    // largest image.
                    pixelData = readBuffer;
                    readFullyInto(resourceStream, pixelData, 0, imageWidth * imageHeight);
                }

                byte[] lvls = levelData[idx];
                byte[] alphas = alphaData[idx];

                boolean bRotate = transformImagePixels(rgbBuffer, pixelData, imageWidth, imageHeight, lvls, alphas, transform);

                // When transformImagePixels reports a rotation, width and height swap; alpha is
                // used only for textures that have an alpha table.
                Image loadedImage = Image.createRGBImage(rgbBuffer, bRotate ? imageHeight : imageWidth, bRotate ? imageWidth : imageHeight, alphas != null);

                progress[1]++;

                frames[nIndex] = loadedImage;

                loaded = true;
            }
        } catch (Exception e) {
        }

        imageIndex++;
        return loaded;
    }

    private static boolean hasEarlierFrame(int flags, int index) {

        // Only true while this group's pixels are in readBuffer and an earlier slot of the same
        // group holds an image.
        while (pixelDataReady && index > 0 && flags == getFrameFlags(index - 1)) {
            if (images[index - 1] != null) {
                return true;
            }
            index--;
        }
        return false;
    }


    private static int getFrameFlags(int frame) {
        byte[] data = frameData[frame];
        return ((data[3] & 0xFF) << 8) | (data[4] & 0xFF);
    }

    private static int getFrameSlotCount(int frame) {
        int count = getFrameCount(frame);
        // Reads gen from the layout built in loadOutfits.
        return outfitData[frame][8 + (count << 2)];
    }


    private static final int glyphFrame(short[] ds, int frame) {
        // Frame entries are 4 shorts each from index 8, so the image list starts right after them:
        // ds[base] is the image count and the indices follow. With 3 frames base is 20, and frame
        // 5 with ds[20] = 2 reads ds[22].
        int base = 8 + ((ds[7] & 0xFFFF) << 2);
        return ds[base + 1 + frame % ds[base]];
    }

    private static void drawSprite(Graphics graphics, int sprite, int x, int y, int frame) {
        short[] ds = outfitData[sprite];
        int drawX = x + ds[3];
        int drawY = y + ds[4];
        int cellWidth = ds[5] & 0xFFFF;
        int cellHeight = ds[6] & 0xFFFF;
        short anchor = ds[1];
        int frameCount = ds[7] & 0xFFFF;
        short delayCode = ds[2];
        // Bit 0x80 scales the delay by ten: 0x85 gives 50 and 0x05 gives 5.
        int frameDelay = ((delayCode & 0x80) != 0) ? ((delayCode & 0x7F) * 10) : (delayCode & 0x7F);
        int imageFrame = frame;
        short transform = 0;
        if (frameCount > 0) {
            // The frame number is divided by the delay and then wrapped over the frame count.
            // Frame 23 with delay 5 and 3 frames selects frame 1, whose entry starts at index 12.
            int entry = 8 + (frame / frameDelay % frameCount << 2);
            transform = ds[entry + 1];
            drawX += ds[entry + 2];
            drawY += ds[entry + 3];
            imageFrame = ds[entry + 0] & 0xFFFF;
        }
        // A single image holding all frames as a grid of cells
        boolean useStrip = true;
        Image image = null;
        // With more than four image indices after the frame table (length above frameCount*4 +
        // 13), each frame has its own image and no strip is used.
        if (ds.length > (frameCount << 2) + 13) {
            useStrip = false;
        } else {
            image = images[glyphFrame(ds, 0)];
            int width = image.getWidth();
            int height = image.getHeight();
            // A strip is used only when the image is larger than one cell in both the normal and
            // the rotated orientation. A zero cell size always falls back to whole images.
            if (cellWidth == 0 || cellHeight == 0 || width <= cellWidth && height <= cellHeight
                    || height <= cellWidth && width <= cellHeight) {
                useStrip = false;
            }
        }
        if (useStrip) {
            if ((anchor & 8) > 0) {
                drawX -= cellWidth;
            } else if ((anchor & 1) > 0) {
                drawX -= cellWidth >> 1;
            }
            if ((anchor & 0x20) > 0) {
                drawY -= cellHeight;
            } else if ((anchor & 2) > 0) {
                drawY -= cellHeight >> 1;
            }
            int stripWidth = image.getWidth();
            // The column count is at least 1, so the modulo below never divides by zero. A 64-wide
            // strip with 16-wide cells has 4 columns, so frame 6 is taken from x 32 in the second
            // row.
            int columns = (cellWidth > stripWidth ? cellWidth : stripWidth) / cellWidth;
            // The anchor offsets were already applied above, so the region is drawn with TOP|LEFT
            // (20).
            drawImageRegion(graphics, image, imageFrame % columns * cellWidth, imageFrame / columns * cellHeight,
                    cellWidth, cellHeight, transform, drawX, drawY, 20);
            return;
        }
        Image frameImage = images[glyphFrame(ds, imageFrame)];
        if (transform == 0) {
            graphics.drawImage(frameImage, drawX, drawY, anchor);
            return;
        }
        drawImageRegion(graphics, frameImage, 0, 0, frameImage.getWidth(), frameImage.getHeight(), transform, drawX, drawY, anchor);
    }

    /**
     * Builds a 7-byte system-font record: byte 0 is type 0, bytes 2 to 4 are the RGB color, byte 5
     * is letter spacing and byte 6 is the y offset. It uses the default system face, plain style,
     * medium size.
     */
    private static void initFont(int n, int n2) {
        (charClasses[n] = new byte[7])[0] = 0;
        charClasses[n][1] = 0;
        charClasses[n][2] = (byte)(n2 >> 16);
        charClasses[n][3] = (byte)(n2 >> 8);
        charClasses[n][4] = (byte)n2;
        charClasses[n][5] = 0;
        charClasses[n][6] = 0;
        fonts[n] = Font.getFont(0, 0, 0);
    }

    private static int drawString(int n, String s, int k, int n5, int l) {
        return drawTextLine(n, graphics, s, k, n5, l);
    }

    private static int drawSubstring(int fontIndex, Graphics graphics, Object char_source, int offset, int length, int x, int y, int anchor) {
        byte classIndex = charClasses[fontIndex][0];
        if (classIndex == 0) {
            if (length == 0) {
                return 0;
            }

            byte[] font = charClasses[fontIndex];

            int color = (font[2] & 0xFF) << 16 |
                    (font[3] & 0xFF) << 8 |
                    font[4] & 0xFF;
            graphics.setColor(color);

            Font fontLogic = fonts[fontIndex];
            graphics.setFont(fontLogic);

            // MIDP text calls do not accept VCENTER. It is swapped for TOP and the y position is
            // moved up by half the font height.
            if ((anchor & 2) != 0) {
                anchor ^= 2;
                anchor |= 16;

                y -= fontHeight(fontIndex) / 2;
            }

            int baseY = y + font[6];

            boolean isString = char_source instanceof String;
            byte letterSpacing = font[5];
            if (letterSpacing != 0) {
                int startX = x;

                for (; length > 0; --length) {
                    char word = isString ? ((String) char_source).charAt(offset) : ((char[]) char_source)[offset];
                    graphics.drawChar(word, x, baseY, anchor);
                    x += fontLogic.charWidth(word) + letterSpacing;
                    ++offset;
                }
                // The spacing added after the last character is removed: three 5-wide characters
                // with spacing 1 give 17.
                return x - startX - letterSpacing;
            }

            if (isString) {
                String text = (String) char_source;

                if (charBuffer == null || charBuffer.length < text.length()) {
                    charBuffer = new char[max(1000, text.length())];
                }

                // The whole string is copied so that offset indexes the buffer the same way as the
                // string. The buffer is never smaller than 1000 chars, which avoids reallocating
                // it for short strings.
                text.getChars(0, text.length(), charBuffer, 0);

                graphics.drawChars(charBuffer, offset, length, x, baseY, anchor);

                return fontLogic.substringWidth(text, offset, length);
            } else {
                char[] chars = (char[]) char_source;

                graphics.drawChars(chars, offset, length, x, baseY, anchor);

                return fontLogic.charsWidth(chars, offset, length);
            }
        } else if (classIndex == 1) {
            if (length == 0) {
                return 0;
            }

            byte[] fontData = charClasses[fontIndex];

            int drawY = y + fontData[3];
            int spriteIndex = getGlyphSprite(fontData);
            int lineHeight = getFontLineHeight(fontIndex);
            byte overlayOffset = fontData[6];

            // Horizontal alignment
            if ((anchor & 8) > 0) {
                x -= measureText(fontIndex, char_source, offset, length);
            } else if ((anchor & 1) > 0) {
                x -= measureText(fontIndex, char_source, offset, length) >> 1;
            }

            // Vertical alignment
            if ((anchor & 32) > 0) {
                drawY -= lineHeight;
            } else if ((anchor & 2) > 0) {
                drawY -= lineHeight >> 1;
            } else if ((anchor & 64) > 0) {
                // Bit 64 is BASELINE, measured as the line height minus byte 4.
                drawY -= lineHeight - fontData[4];
            }

            int origDestX = x;
            byte mapIndex = fontData[13];
            boolean proportional = fontData[12] != 0;

            byte[][] font = fontCharMaps[mapIndex];
            byte[][] charMapping = animData[fontIndex];
            byte[][] altChars2 = fontCharMapsAlt[mapIndex];

            // Second glyph layer drawn over each character
            boolean hasOverlay = fontData[9] != 0;
            int overlaySprite;
            if (hasOverlay) {
                overlaySprite = getOverlaySprite(fontData);
            } else {
                overlaySprite = 0;
            }

            byte charGap = fontData[14];
            boolean isString = char_source instanceof String;
            String str = null;
            char[] chars = null;

            if (isString) {
                str = (String) char_source;
            } else {
                chars = (char[]) char_source;
            }

            int end = length + offset;
            int prevIndex = -1;

            for (; offset < end; offset++) {
                char txt = isString ? str.charAt(offset) : chars[offset];

                // Soft hyphens are neither drawn nor advanced.
                if (txt != '\u00AD') {
                    // Soft hyphens, zero-width spaces and markup braces are ignored. Only a
                    // character whose glyph lookup returns -2 counts as missing; spaces return -1.
                    int advance = getCharAdvance(fontData, charMapping, txt, proportional);
                    int charIndex = getCharIndex(font, txt);

                    switch (charIndex) {
                        // A character with no glyph is drawn as a red box one glyph cell wide.
                        case -2:
                            graphics.setColor(0xFF0000);
                            fillRect(graphics, x, drawY, outfitData[spriteIndex][5] & 0xFFFF, lineHeight);
                            break;
                        case -1:
                            // A space gives back the gap that was subtracted after the previous
                            // glyph. A leading space, or a second space in a row, adds nothing.
                            if (prevIndex != -1) {
                                x += charGap;
                            }
                            break;
                        default: {
                            drawSprite(graphics, spriteIndex, x, drawY, charIndex);
                            if (hasOverlay) {
                                int block = txt >> 6;
                                byte overlay = block < altChars2.length && altChars2[block] != null
                                        ? altChars2[block][txt & 0x3f]
                                        : (byte) -1;

                                // -1 is the fill value of the overlay map and marks characters
                                // with no overlay glyph.
                                if (overlay != -1) {
                                    drawSprite(graphics, overlaySprite, x, drawY + overlayOffset, overlay);
                                }
                            }
                            // Glyphs overlap by charGap, except after the last character.
                            if (offset != end - 1) {
                                x -= charGap;
                            }
                            break;
                        }
                    }

                    x = x + advance + getCharSpacing(fontData, font, txt);
                    prevIndex = charIndex;
                }
            }

            return x - origDestX;
        }

        return 0;
    }

    private static int drawTextLine(int n, Graphics graphics, String char_source, int n3, int n4, int n5) {
        return drawSubstring(n, graphics, char_source, 0, char_source.length(), n3, n4, n5);
    }

    private static int charWidth(int n, char c) {
        byte fontType = charClasses[n][0];
        if (fontType == 0) {
            return fonts[n].charWidth(c);
        }
        if (fontType == 1) {
            boolean proportional = charClasses[n][12] != 0;
            return getCharAdvance(charClasses[n], animData[n], c, proportional);
        }
        return 0;
    }

    private static int textWidth(int n, Object char_source) {
        if (char_source instanceof String) {
            return textWidthRange(n, char_source, 0, ((String)char_source).length());
        }
        return textWidthRange(n, char_source, 0, ((char[])char_source).length);
    }

    private static int textWidthRange(int n, Object obj, int offset, int count) {
        byte fontType = charClasses[n][0];
        if (fontType == 0) {
            if (count == 0) {
                return 0;
            }
            boolean isString = obj instanceof String;
            int end = offset + count;
            char ch = isString ? ((String)obj).charAt(offset) : ((char[])obj)[offset];
            // Skip leading {...} markup blocks
            boolean inBraces = ch == '{';
            while (offset < end && inBraces) {
                offset++;
                ch = isString ? ((String)obj).charAt(offset) : ((char[])obj)[offset];
                inBraces = ch != '}';
                if (!inBraces && ++offset < end) {
                    ch = isString ? ((String)obj).charAt(offset) : ((char[])obj)[offset];
                    inBraces = ch == '{';
                }
            }

            // The length excludes any leading {...} markup blocks and one trailing space. Letter
            // spacing is added between characters: four characters with spacing 2 add 6.
            int length = end - offset;
            ch = isString ? ((String)obj).charAt(offset + length - 1) : ((char[])obj)[offset + length - 1];
            if (ch == ' ') {
                length--;
            }
            byte spacing = charClasses[n][5];
            return (obj instanceof String ? fonts[n].substringWidth((String)obj, offset, length) : fonts[n].charsWidth((char[])obj, offset, length)) + spacing * (length - 1);
        }
        if (fontType == 1) {
            return measureText(n, obj, offset, count);
        }
        return 0;
    }

    private static boolean containsMissingGlyph(String s, int n, int n2, int n3) {
        byte mapIndex = charClasses[n3][13];
        byte[][] map = fontCharMaps[mapIndex];
        for (int k = n; k < n + n2; k++) {
            char c = s.charAt(k);
            if (c != '{' && c != '}' && c != '|' && c != '\u00AD' && c != '\u200B') {
                int l = getCharIndex(map, c);
                if (l == -2) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Layout: a short block count, then per 64-char block a length byte. A nonzero length is
     * followed by a start byte and that many entries, placed from start onward. Unlisted entries
     * get flagSet, and zero-length blocks stay null. For example, length 10 with start 32 fills
     * entries 32 to 41. Returns the offset after the map.
     */
    private static final int loadCharMap(int fontIndex, byte[][][] destF, int srcOffset, int flagSet) {
        short cn = readShort2(readBuffer, srcOffset);
        srcOffset += 2;

        if (cn > 0) {
            destF[fontIndex] = new byte[cn][];

            for (int block = 0; block < cn; block++) {
                int length = readBuffer[srcOffset++] & 0xFF;

                if (length != 0) {
                    int start = readBuffer[srcOffset++] & 0xFF;

                    byte[] localArray = new byte[64];
                    destF[fontIndex][block] = localArray;

                    for (int i = 0; i < 64; i++) {
                        localArray[i] = (byte) flagSet;
                    }

                    System.arraycopy(readBuffer, srcOffset, localArray, start, length);
                    srcOffset += length;
                }
            }
        }

        return srcOffset;
    }

    private static void loadFonts() {
        readResourceBytes(resourcePath("/fnt"));

        // Skips a 3-byte header before the font count. Each font record is also preceded by 2
        // skipped bytes.
        int offset = 3;

        int fontCount = readBuffer[offset++];

        fontCharMaps = new byte[fontCount][][];
        fontCharMapsAlt = new byte[fontCount][][];

        for (int f = 0; f < fontCount; f++) {
            offset += 2;

            // Load Charmap
            offset = loadCharMap(f, fontCharMaps, offset, -2);

            // Load Alternate Charmap
            offset = loadCharMap(f, fontCharMapsAlt, offset, -1);

            // Per-language character entries
            for (int l = 0; l < languageCount; l++) {
                int count = readBuffer[offset];
                offset++;

                for (int j = 0; j < count; ++j) {
                    // Each entry is 4 bytes: a big-endian char, a glyph index and an overlay
                    // index. Only the current language's entries are applied to the maps.
                    if (l == languageIndex) {
                        char value = (char) (readBuffer[offset] << 8 | readBuffer[offset + 1] & 0xFF);
                        offset += 2;

                        byte index = readBuffer[offset];
                        ++offset;
                        byte alt_index = readBuffer[offset];

                        ++offset;

                        // The glyph map uses fill -2 (missing glyph) and the overlay map uses fill
                        // -1 (no overlay), matching the fills used when loading.
                        putCharMapEntry(value, fontCharMaps[f], index, -2);
                        putCharMapEntry(value, fontCharMapsAlt[f], alt_index, -1);
                    } else {
                        offset += 4;
                    }
                }
            }

        }

        int animCount = readBuffer[offset++];
        animData = new byte[animCount][][];

        for (int a = 0; a < animCount; a++) {
            offset += 2;

            short classCount = readShort2(readBuffer, offset);
            offset += 2;

            // Replaces the record built by initFont with the one from the resource.
            charClasses[a] = new byte[classCount];
            System.arraycopy(readBuffer, offset, charClasses[a], 0, classCount);
            offset += classCount;

            // An advance table is loaded only for proportional bitmap fonts. Its fill value is the
            // default advance in byte 1.
            if (charClasses[a][0] == 1 && charClasses[a][12] == 1) {
                offset = loadCharMap(a, animData, offset, charClasses[a][1]);
            }
        }

        // Assumes at least six font records. MIDP face, style and size constants occupy the masks
        // 0x60, 0x7 and 0x18 of byte 1.
        for (int f = 0; f < 6; f++) {
            if (charClasses[f][0] == 0) {
                byte flags = charClasses[f][1];
                fonts[f] = Font.getFont(flags & 0x60, flags & 0x7, flags & 0x18);
            }
        }
    }

    private static final void putCharMapEntry(char char_value, byte[][] cmap, byte index, int fillValue) {
        // cmap must already have a block slot for char_value >> 6. Missing blocks are created on
        // demand, filled with fillValue.
        if (cmap[char_value >> 6] == null) {
            cmap[char_value >> 6] = new byte[64];
            for (int i = 0; i < 64; i++) {
                cmap[char_value >> 6][i] = (byte) fillValue;
            }
        }
        cmap[char_value >> 6][char_value & 0x3f] = index;
    }

    private static final int getOverlaySprite(byte[] fontClassData) {
        return (fontClassData[10] & 0xFF) | ((fontClassData[11] & 0xFF) << 8);
    }

    private static final int getGlyphSprite(byte[] fontClassData) {
        return ((fontClassData[7] & 0xFF) | ((fontClassData[8] & 0xFF) << 8));
    }

    private static final int getCharIndex(byte[][] charMapData, char char_value) {
        // Space is handled before any lookup. -1 means space and -2 means no glyph.
        if (char_value == 32) {
            return -1;
        }
        int block = char_value >> 6;
        if (block < charMapData.length && charMapData[block] != null) {
            return charMapData[block][char_value & 63];
        }
        return -2;
    }

    private static final int getCharAdvance(byte[] fontClassData, byte[][] fontCharMap, char char_value, boolean charset_value) {
        if (char_value == 32) {
            // A space has no advance of its own; its width comes from byte 2 through
            // getCharSpacing.
            return 0;
        } else if (charset_value) {
            int block = char_value >> 6;
            return block >= fontCharMap.length || fontCharMap[block] == null ? fontClassData[1] : (int) fontCharMap[block][char_value & 63];
        } else {
            return fontClassData[1];
        }
    }

    private static final int getCharSpacing(byte[] fontClassData, byte[][] fontCharMap, char char_value) {
        int block = char_value >> 6;
        // Byte 2 is added only for spaces and for characters whose block has no map.
        return char_value == 32 || block >= fontCharMap.length || fontCharMap[block] == null ? fontClassData[2] : 0;
    }

    private static final int measureText(int fontIndex, Object char_source, int offset, int count) {
        if (count == 0) {
            return 0;
        } else {
            int width = 0;
            byte[] fontClass = charClasses[fontIndex];

            byte i4 = fontClass[14];
            byte fontClassClassification = fontClass[13];

            boolean charset_value = fontClass[12] != 0;
            byte[][] fontCharMap = animData[fontIndex];
            byte[][] fontAltCharMap = fontCharMaps[fontClassClassification];

            boolean isString = char_source instanceof String;
            char prev = ' ';

            for (int i2 = 0; i2 < count; i2++) {
                char char_value = isString ? ((String) char_source).charAt(offset + i2) : ((char[]) char_source)[offset + i2];
                // Mirrors the drawing loop. '|' and {...} markup add no width, and the glyph
                // overlap is subtracted except after the last character and after spaces.
                if (char_value != '|') {
                    if (char_value == '{') {
                        // Skip a {...} markup block
                        do {
                            i2++;
                            char_value = isString ? ((String) char_source).charAt(offset + i2) : ((char[]) char_source)[offset + i2];
                        } while (char_value != '}' && i2 < count);
                        continue;
                    }
                    if (char_value == 173 || char_value == 8203) {
                        continue;
                    }
                    width += getCharAdvance(fontClass, fontCharMap, char_value, charset_value) + getCharSpacing(fontClass, fontAltCharMap, char_value);

                    if (char_value != ' ' && i2 < count - 1) {
                        width -= i4;
                    } else if (char_value == ' ' && prev != ' ') {
                        width += i4;
                    }
                    prev = char_value;
                }
            }

            return width;
        }
    }

    static final int fontHeight(int fontacu) {
        byte fontType = charClasses[fontacu][0];
        if (fontType == 0) {
            return fonts[fontacu].getHeight();
        }
        if (fontType == 1) {
            return getFontLineHeight(fontacu);
        }
        return 0;
    }

    private static final int getFontLineHeight(int fontIndex) {
        byte[] charClass = charClasses[fontIndex];
        int l = getGlyphSprite(charClass);

        l = getCellHeight(l);
        l += charClass[3] + charClass[4];

        return l;
    }

    private static void advanceFontLoad() {
        do {
            loadIndex++;
            loadStep = 0;

            // Past the sixth font the scan ends: loadIndex returns to -1 and charSet is cleared.
            if (loadIndex >= 6) {
                loadIndex = -1;
                charSet = null;
                requestUpdate(true);
                return;
            }
        } while (charClasses[loadIndex][0] != 1 ||
                getFrameImage(getGlyphSprite(charClasses[loadIndex]), 0) == null ||
                getFrameImage(getOverlaySprite(charClasses[loadIndex]), 0) == null);

        byte b = charClasses[loadIndex][13];
        byte[][] map = fontCharMaps[b];

        StringBuffer sb = new StringBuffer();

        for (int i = 0; i < map.length; i++) {
            if (map[i] != null) {
                for (int c = 0; c < 64; c++) {
                    char ch = (char) ((i << 6) + c);

                    int gi = getCharIndex(map, ch);

                    // charSet collects every character that has a real glyph; spaces and missing
                    // glyphs are left out.
                    if (gi != -1 && gi != -2) {
                        sb.append(ch);
                    }
                }
            }
        }

        charSet = sb.toString();
    }

    private static void popKeyEvent() {
        // The lock is held so that the key bits and the head index change as one step for other
        // code synchronizing on lock.
        synchronized (lock) {
            int v = peekKeyType();
            int n = peekKeyCode();

            // Only codes from -255 to 255 are tracked. n & 0xFF folds negative codes into the
            // 32-byte range: -1 maps to byte 31, bit 7.
            if (n != 0 && n >= -255 && n <= 255) {
                if (v == 1) {
                    pressedKeyBits[(n & 0xFF) >> 3] |= 1 << (n & 7);
                } else if (v == 2) {
                    pressedKeyBits[(n & 0xFF) >> 3] &= ~(1 << (n & 7));
                }
            }
            // eventQueue is a ring of 16 entries, and queueHead -1 means empty. The queue becomes
            // empty when the head catches up with queueTail.
            if (queueHead >= 0) {
                queueHead++;

                if (queueHead >= 16) {
                    queueHead = 0;
                }
                if (queueHead == queueTail) {
                    queueHead = -1;
                }
            }
        }
    }

    private static int peekKeyType() {
        if (queueHead == -1) {
            return 0;
        } else {
            // Bit 0x4000 marks a press (1), otherwise a release (2).
            return (eventQueue[queueHead] & 0x4000) != 0 ? 1 : 2;
        }
    }

    private static int peekKeyCode() {
        if (queueHead == -1) {
            return 0;
        }

        // The low 14 bits hold the magnitude and bit 0x8000 makes the code negative.
        int n = eventQueue[queueHead] & 0x3FFF;
        int n2 = (eventQueue[queueHead] & 0x8000) != 0 ? 1 : 0;

        return n2 != 0 ? -n : n;
    }

    private static void clearKeyQueue() {
        synchronized (lock) {
            queueHead = -1;
            queueTail = 0;
        }
    }

    private static boolean isKeyHeld(int key) {
        if (key >= -255 && key <= 255) {
            // & 0x1FF maps -255 to 255 onto 0 to 511, that is bytes 0 to 63. Key -7 becomes 505,
            // which is byte 63, bit 1.
            if ((dirBitsX[(key & 0x1FF) >> 3] & (1 << (key & 7))) != 0) {
                return true;
            }
        }

        return false;
    }

    private static boolean isActionHeld(int key) {
        // frameStartTime is used here as a bit set of pressed keys, one bit per key number.
        return (frameStartTime & (1L << key)) > 0L;
    }

    private static void clearAction(int key) {
        frameStartTime &= ~(1L << key);
    }

    private static void clearKey(int key) {
        if (key >= -255 && key <= 255) {
            dirBitsX[(key & 0x1FF) >> 3] &= ~(1 << (key & 7));
        }
    }

    static final void clearKeys() {
        frameStartTime = 0L;
    }

    static final void releaseHeldKeys() {
        // Every held key that has no bit in clearMask is passed to enqueueKey before all 64
        // held-key bytes are cleared.
        for (int n = -255; n <= 255; n++) {
            boolean bl = (dirBitsX[(n & 0x1FF) >> 3] & (1 << (n & 7))) != 0;
            boolean bl2 = (clearMask[(n & 0x1FF) >> 3] & (1 << (n & 7))) != 0;

            if (bl && !bl2) {
                enqueueKey(n, true, true);
            }
        }

        int n2 = 64;

        while (--n2 >= 0) {
            dirBitsX[n2] = 0;
        }
    }

    static final int getLastKeyCode() {
        return lastKeyCode;
    }

    static final int getLastKeyValue(int key, int time) {
        int currentTimeMillis = clock.now();

        boolean releasing = ((key == lastKeyCode && (lastKeyCode < lastKeyTime ||
                currentTimeMillis - lastKeyCode < 800)));

        return releasing ? -lastKeyCode : lastKeyCode;
    }

/**
 * Both key callbacks hold lock while they update the shared static key state.
 */
    final static void onKeyPress(int key) {
        synchronized (lock) {
            int gameAction;
            boolean handled;
            enqueueKey(key, false, false);
            if (key == 0)
                return;
            lastKeyCode = clock.now();
            if (key >= -((1 << 8) - 1) && key <= (1 << 8) - 1) {
                // Key codes -255 to 255 map onto a 512-bit set through key & 511. Positive codes
                // fill bits 0 to 255 and negative ones wrap to 256 to 511, so these byte arrays
                // need 64 entries. For key -6, -6 & 511 is 506, which gives byte 63 and bit 1 <<
                // 2.
                int idx = (key & 511) >> 3;
                byte bit = (byte) (1 << (key & 7));
                dirBitsY[idx] |= bit;
                dirBitsX[idx] |= bit;
                clearMask[idx] &= ~bit;
            }
            // While paused, every key is consumed and only the left soft key resumes. enqueueKey
            // has already dropped the event.
            if (isPaused()) {
                if (key == -6)
                    resume(false);
                handled = true;
            } else if (key == -6) { // left soft key
                // The second slot is tried only when the first one does not take the key.
                handled = useSlot(0) || useSlot(5);
            } else if (key == -7) { // right soft key
                handled = useSlot(1) || useSlot(3);
            } else if (key == 0) {
                handled = useSlot(3);
            } else {
                handled = false;
            }
            if (handled)
                return;
            // Action 8 from the key map (key 0 or -5) is discarded here. Fire is set only when
            // computeFlags reports the key.
            if ((gameAction = getGameAction(key)) == 8) {
                gameAction = 0;
            }
            if (computeFlags(1, key) != 0) {
                gameAction = 8;
            }
            if (gameAction != 0) {
                // A press sets both keyDownBits and frameStartTime and cancels any release already
                // recorded in heldKeys for this action.
                keyDownBits |= 1L << gameAction;
                frameStartTime |= 1L << gameAction;
                heldKeys &= ~(1L << gameAction);
            }
            // '*' starts a typed code, digits extend it, '#' submits it
            switch (key) {
            default:
                if (key >= 48 && key <= 57)
                    keyBuffer = (keyBuffer <<= 4) | (key - 48);
                break;
            case 42:
                keyBuffer = 0;
                break;
            case 35: {
                if (keyBuffer == 0) {
                    // -1 marks that no code is being typed. Up to seven digits shifted onto it
                    // keep the value negative, so none of the codes below can match.
                    keyBuffer = -1;
                } else {
                    if (cheatEnabled) {
                        boolean used = true;
                        switch (keyBuffer) {
                        case 8819:
                        case 10375:
                        case 12899:
                        case 12902:
                        case 12903:
                        case 26440:
                            break;
                        case 26679:
                            if (currentScreen == 41 && cinematicMode == 1) {
                                if (matchType >= 7 && matchType <= 9) {
                                    handleLockedCheat();
                                    break;
                                }
                                setWinner(false);
                            }
                            break;
                        case 37990:
                            if (currentScreen == 41 && cinematicMode == 1) {
                                if (matchType >= 7 && matchType <= 9) {
                                    handleLockedCheat();
                                    break;
                                }
                                setWinner(true);
                            }
                            break;
                        default:
                            used = false;
                            break;
                        }
                        // Any code recognised while cheatEnabled is set turns on cameraMoved,
                        // which saveRecords stores as the second byte of the "gd" record.
                        cameraMoved |= used;
                    }
                    if (keyBuffer == 2168) {
                        // Each entry of this code flips data between a fresh 2048-byte array and
                        // null.
                        data = (null == data) ? new byte[2048] : null;
                        timeMark = clock.now();
                        requestUpdate(true);
                    } else if (keyBuffer == 1927 && null != currentLanguage) {
                        checkStrings();
                    } else if (keyBuffer == 872) {
                        advanceFontLoad();
                    } else if (keyBuffer == 13954) {
                        loadStep++;
                    } else if (keyBuffer == 13960) {
                        loadStep--;
                    }
                    keyBuffer = -1;
                }
                break;
            }
            }
            if (applyPending())
                return;
            if (gameAction != 0) {
                if ((gameAction == 8 && tryUse(5)) || (gameAction == -8 && tryUse(4)) || activate(-gameAction)) {
                    return;
                }
            }
            activate(65);
        }
    }
    final static void onKeyRelease(int key) {
        synchronized (lock) {
            int gameAction;
            enqueueKey(key, true, false);
            if (key == 0)
                return;
            lastKeyTime = clock.now();
            if (key >= -((1 << 8) - 1) && key <= (1 << 8) - 1) {
                int idx = (key & 511) >> 3;
                byte bit = (byte) (1 << (key & 7));
                // While the press bit in dirBitsY is still set, the release is only recorded in
                // clearMask and dirBitsX keeps the key down. dirBitsX is cleared directly only
                // when that press bit is already clear.
                if ((dirBitsY[idx] & bit) != 0) {
                    clearMask[idx] |= bit;
                } else {
                    dirBitsX[idx] &= ~bit;
                }
            }
            if ((gameAction = getGameAction(key)) == 8) {
                gameAction = 0;
            }
            if (computeFlags(1, key) != 0) {
                gameAction = 8;
            }
            if (gameAction != 0) {
                // Game actions follow the same pattern. A release whose keyDownBits bit is still
                // set is recorded in heldKeys; otherwise the bit in frameStartTime is dropped at
                // once.
                if ((keyDownBits & 1L << gameAction) != 0) {
                    heldKeys |= 1L << gameAction;
                } else {
                    frameStartTime &= ~(1L << gameAction);
                }
            }
        }
    }
    private static void enqueueKey(int key, boolean isRelease, boolean checkPause) {
        // Both key handlers pass false, so events are dropped while paused.
        if (!checkPause && isPaused())
            return;
        // Head equal to tail means the ring is full, and the event is dropped.
        if (queueTail == queueHead)
            return;
        // A head of -1 marks an empty queue. The first event becomes its head.
        if (queueHead == -1) {
            queueHead = queueTail;
        }
        // sign in bit 15, press flag in bit 14, key magnitude below
        short val = (short) ((key < 0 ? 1 << 15 : 0) | (isRelease ? 0 : 1 << 14) | (abs(key) & (1 << 14) - 1));
        // A release of -6 is stored as 0x8006, and a press of key 53 as 0x4035.
        eventQueue[queueTail++] = val;
        // The ring wraps at 16, so eventQueue must hold at least 16 entries.
        if (queueTail >= 16) {
            queueTail = 0;
        }
    }
    /**
     * Codes 49, 51, 55 and 57 are the '1', '3', '7' and '9' keys. Both key handlers discard action
     * 8 returned here.
     */
    private static int getGameAction(int key) {
        if (key == 0)
            return 8;
        if (key == -6) // left soft key
            return 0;
        if (key == -7) // right soft key
            return 0;
        if (key == 55)
            return 9;
        if (key == 57)
            return 10;
        if (key == 49)
            return 11;
        if (key == 51)
            return 12;
        if (key == -5)
            return 8;
        if (key == -1)
            return 1;
        if (key == -2)
            return 6;
        if (key == -3)
            return 2;
        if (key == -4)
            return 5;
        return 0;
    }
    /**
     * Reads record 1 of store "wwex" + st into readBuffer. A missing store, an empty store or any
     * exception falls back to applyOption(st).
     */
    private static void loadRecords(String st) {
        String rec = ("wwex" + st);
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(rec, false);
            if (rs == null) {
                applyOption(st);
            } else if (rs.getNumRecords() == 0) {
                applyOption(st);
                rs.closeRecordStore();
            } else {
                rs.getRecord(1, readBuffer, 0);
                int pos = 0;
                if (st.equals("la")) {
                    languageIndex = readBuffer[pos++];
                } else if (st.equals("gd")) {
                    // The "gd" layout is effect byte, cameraMoved flag, then channel volume, the
                    // order saveRecords writes.
                    effectType = readBuffer[pos++];
                    cameraMoved = (0 != readBuffer[pos++]);
                    // The on/off state is captured before the volume changes and reapplied after
                    // it.
                    boolean on = isAnyChannelOn();
                    setChannelVolume(readBuffer[pos++]);
                    setChannelState(on, 1);
                } else if (st.equals("wwexgf")) {

                } else if (st.equals("wwexnu")) {

                }
                rs.closeRecordStore();
            }
        } catch (Exception e) {
            applyOption(st);
            try {
                if (rs != null) rs.closeRecordStore();
            } catch (Exception ignored) {
            }
            return;
        }
    }
    /**
     * Writes the fields for st into readBuffer and stores them as record 1, adding it if the store
     * has no records. Any failure is silently ignored.
     */
    private static void saveRecords(String st) {
        String rec = ("wwex" + st);
        try {
            int pos = 0;
            if (st.equals("la")) {
                pos = writeByte(readBuffer, pos, languageIndex);
            } else if (st.equals("gd")) {
                pos = writeByte(readBuffer, pos, effectType);
                pos = writeByte(readBuffer, pos, cameraMoved ? 1 : 0);
                pos = writeByte(readBuffer, pos, channelVolumes[1]);
                flagF = false;
            } else if (st.equals("wwexgf")) {

            } else if (st.equals("wwexnu")) {

            }
            int len = pos;
            RecordStore rs = RecordStore.openRecordStore(rec, true);
            if (rs.getNumRecords() == 0) {
                rs.addRecord(readBuffer, 0, len);
            } else {
                rs.setRecord(1, readBuffer, 0, len);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }
    private static short readShort2(byte[] src, int i) {
        // This is a big-endian signed 16-bit read. readUnsignedShort2 gives 0 to 65535 instead.
        return (short) (src[i] << 8 | src[i + 1] & 0xFF);
    }
    private static int readUnsignedShort2(byte[] src, int i) {
        return (src[i] & 0xFF) << 8 | src[i + 1] & 0xFF;
    }
    private static int writeByte(byte[] dest, int i, int val) {
        dest[i++] = (byte) val;
        return i;
    }
    /**
     * A chunk stores its columns one after another. Column d holds elemCount big-endian values of
     * dims[d] bytes each. With dims {1, 2} and 10 elements, dim 1 index 3 starts at byte 10 * 1 +
     * 3 * 2 = 16. An element size of 0 returns 0.
     */
    final static int readChunkValue(int chunk, int index, int dim) {
        byte[] src;
        byte[] dims;
        int elemCount;
        byte elemSize;
        int base;
        int i;
        int result;
        src = chunkData[chunk];
        elemCount = chunkOffsets[chunk] & 0xFFFF;
        elemSize = (dims = chunkDims[chunk])[(dim)];
        base = chunkOffset(chunk, elemCount, dim)
                + index * elemSize;
        result = 0;
        for (i = 0; i < elemSize; i++) {
            // only the leading byte keeps its sign
            int part = src[base + i];
            if (i > 0) {
                part &= 0xFF;
            }
            result = (result << 8) | part;
        }
        return result;
    }
    private static byte[] readRecord6(int index) {
        byte[] src = chunkData[8];
        // chunkOffset with dim 0 is always 0, so this copies the index-th 6-byte slot from the
        // start of chunk 8.
        int start = chunkOffset(8, chunkOffsets[8] & 0xFFFF, 0) + index * 6;
        byte[] out = new byte[6];
        for (int i = 0; i < 6; i++) {
            out[i] = src[start++];
        }
        return out;
    }
    /**
     * The resource starts with 4 header bytes, then holds one entry per chunk: an unsigned
     * big-endian 2-byte length followed by that many bytes. A null fileList loads "/db" into slots
     * 0 to entryCount - 1; otherwise "/dbgame" fills the slots after them. readBuffer must hold
     * the whole file.
     */
    private static void loadChunks(byte[] fileList) {
        String path;
        int startIdx;
        boolean listed;
        int count;
        int offset;
        int idx;
        int readOffset;
        byte[] chunkBytes;
        int i;
        if (fileList == null) {
            count = entryCount;
            offset = 0;
            path = "/db";
        } else {
            count = altEntryCount;
            offset = entryCount;
            path = "/dbgame";
        }
        startIdx = 0;
        readOffset = 4;
        for (i = 0; i < count; i++) {
            // Chunks with flag 0 are always loaded. Others are loaded only when testBits accepts
            // them against fileList.
            listed = chunkFlags[offset + i] == 0 || testBits(chunkFlags[offset + i], fileList);
            if (chunkData[offset + i] == null && listed) {
                // The file is read only when the first missing chunk is found. The entries before
                // it are then skipped to catch up.
                if (startIdx == 0) {
                    readResourceBytes(resourcePath(path));
                    startIdx = 1;
                    for (idx = 0; idx < i; idx++) {
                        readOffset += readUnsignedShort2(readBuffer, readOffset) + 2;
                    }
                }
                int size;
                chunkBytes = new byte[size = readUnsignedShort2(readBuffer, readOffset)];
                System.arraycopy(readBuffer, readOffset + 2, chunkBytes, 0, size);
                chunkData[offset + i] = chunkBytes;
            } else if (!listed) {
                chunkData[offset + i] = null;
            }
            // Once the file is read, every entry is stepped over whether or not it was copied,
            // which keeps readOffset aligned.
            if (startIdx != 0) {
                readOffset += readUnsignedShort2(readBuffer, readOffset) + 2;
            }
        }
    }
    /**
     * The byte offset of column dim is the widths of the earlier columns times the element count.
     */
    private static final int chunkOffset(int chunk, int index, int dim) {
        int sum = 0;
        for (int i = 0; i < dim; i++) {
            sum += index * chunkDims[chunk][i];
        }
        return sum;
    }
    /**
     * Values are 20.12 fixed point, with 4096 as 1.0. The arithmetic shift floors, so -1 gives -1
     * and 6143 gives 1.
     */
    static final int toCoarse(int v) {
        return v >> 12;
    }
    static final int stepLength(int i) {
        return i << 12;
    }
    /**
     * The long product avoids 32-bit overflow. 1.5 * 2.0 is 6144 * 8192 >> 12 = 12288, that is
     * 3.0.
     */
    static final private int fixedMul(int a, int b) {
        return (int) (((long) a) * ((long) b) >> 12);
    }
    /**
     * A b of 0 throws ArithmeticException. Results beyond the int range are truncated by the cast.
     */
    static final private int fixedDiv(int a, int b) {
        return (int) ((((long) a << 12) / ((long) b)));
    }
    /**
     * This is a bit-by-bit integer square root of v << 12, which is the root in 20.12: 16384 (4.0)
     * gives 8192 (2.0). 1 << 42 is the largest power of four a non-negative int shifted by 12 can
     * reach. A negative v returns 0.
     */
    static final int sqrt(int v) {
        long rem = ((long) v << 12);
        long root = 0;
        for (long bit = 1l << 42; bit != 0; bit = (bit >> 2)) {
            long in = (root + bit);
            root >>= 1;
            if ((in <= rem)) {
                rem -= in;
                root += bit;
            }
        }
        return (int) root;
    }
    // cubic polynomial approximation in 20.12 fixed point
    private static int fixedAtan(int x) {
        // The products use int arithmetic, so x * x overflows when |x| is above 46340.
        return -((65519 * (x * (x * x >> 12) >> 12) >> 12) - (x * 327664 >> 12)) >> 12;
    }
    /**
     * Any failure, including a missing resource, yields null, and callers must check for it.
     */
    static private Image loadImage(String path) {
        Image result = null;
        try {
            result = Image.createImage(path);
        } catch (Exception e) {
            result = null;
        }
        return result;
    }
    final static private void drawImageRegion(Graphics g, Image src, int x_src, int y_src, int width, int height, int transform, int x_dest, int y_dest, int anchor) {
        g.drawRegion(src, x_src, y_src, width, height, transform, x_dest, y_dest, anchor);
    }
    /**
     * src holds one palette index per pixel in rows srcW wide, and palette holds 3 bytes (R, G, B)
     * per index. Transform bits 0 and 1 pick the rotation; the bits worth 8 and 4 add flips after
     * it. The method returns true when width and height swap, in which case dest rows are srcH
     * wide. dest needs srcW * srcH entries.
     */
    final static private boolean transformImagePixels(int[] dest, byte[] src, int srcW, int srcH, byte[] palette, byte[] mask, int transform) {
        int transparentColor = 0;
        if (null != mask) {
            // The first four mask bytes, big-endian, give how many low indices take their alpha
            // from mask[8 + index]; higher indices are opaque. With a null mask the count is 0, so
            // every pixel is opaque and mask is never read.
            transparentColor = ((mask[0] & 0xff) << 24 | (mask[1] & 0xff) << 16 | (mask[2] & 0xff) << 8 | mask[3] & 0xff);
        }
        int srcPixel = 0;
        boolean trans = (transform & 3) == 1 || (transform & 3) == 3;
        int destW = trans ? srcH : srcW;
        int destH = trans ? srcW : srcH;
        final byte[] pixels;
        if (transform == 0) {
            // With no transform, src is read in place. Any other transform works on a copy, so src
            // is never changed.
            pixels = src;
        } else {
            pixels = new byte[srcW * srcH];
            switch (transform & 3) {
            // Source row i, column j lands at row j, column destW - 1 - i.
            case 3: // quarter turn, transposing the sides
                for (int i = 0; i < srcH; i++) {
                    for (int j = 0; j < srcW; j++) {
                        pixels[j * destW - i + (destW - 1)] = src[srcPixel++];
                    }
                }
                break;
            case 2: // half turn
                for (int i = 0; i < srcH; i++) {
                    for (int j = 0; j < srcW; j++) {
                        pixels[(srcH - i - 1) * srcW + (srcW - j - 1)] = src[srcPixel++];
                    }
                }
                break;
            // Source row i, column j lands at row destH - 1 - j, column i.
            case 1: // quarter turn the other way
                for (int i = 0; i < srcH; i++) {
                    for (int j = 0; j < srcW; j++) {
                        pixels[i + destW * (destH - j - 1)] = src[srcPixel++];
                    }
                }
                break;
            default:
                System.arraycopy(src, 0, pixels, 0, srcW * srcH);
                break;
            }
            if ((transform & 8) != 0) { // vertical flip
                int max = destH >> 1;
                for (int i = 0; i < destW; i++) {
                    for (int j = 0; j < max; j++) {
                        byte lo = pixels[i + j * destW];
                        byte rr = pixels[i + (destH - j - 1) * destW];
                        pixels[i + j * destW] = rr;
                        pixels[i + (destH - j - 1) * destW] = lo;
                    }
                }
            }
            if ((transform & 4) != 0) { // horizontal flip
                int max = destW >> 1;
                for (int i = 0; i < destH; i++) {
                    for (int j = 0; j < max; j++) {
                        byte lo = pixels[j + i * destW];
                        byte hi = pixels[(destW - j - 1) + i * destW];
                        pixels[j + i * destW] = hi;
                        pixels[(destW - j - 1) + i * destW] = lo;
                    }
                }
            }
        }
        for (int i = 0; i < destH; i++) {
            for (int j = 0; j < destW; j++) {
                int index = (pixels[i * destW + j] & 0xff);
                int alpha = index < transparentColor ? ((int) mask[index + 8] & 255) << 24 : (255 << 24);
                dest[i * destW + j] = alpha | (int) (palette[3 * index + 0] & 255) << 16 | (int) (palette[3 * index + 1] & 255) << 8 | (int) (palette[3 * index + 2] & 255);
            }
        }
        return trans;
    }
    /**
     * Inputs 0 to 4 are up, down, left, right and fire. Each matches its raw key, its game action,
     * or a key code equal to that action. Inputs 5 to 14 are digit keys '0' to '9', 15 is '*' and
     * 16 is '#'. matchesInput and clearInput use the same numbering and must stay in step.
     */
    private static boolean isInputHeld(int input) {
        switch (input) {
        case 0:
            return isKeyHeld(-1) || isActionHeld(1) || isKeyHeld(1);
        case 1:
            return isKeyHeld(-2) || isActionHeld(6) || isKeyHeld(6);
        case 2:
            return isKeyHeld(-3) || isActionHeld(2) || isKeyHeld(2);
        case 3:
            return isKeyHeld(-4) || isActionHeld(5) || isKeyHeld(5);
        case 4:
            return isKeyHeld(-5) || isActionHeld(8) || isKeyHeld(8);
        case 5:
            return isKeyHeld(48);
        case 6:
            return isKeyHeld(49);
        case 7:
            return isKeyHeld(50);
        case 8:
            return isKeyHeld(51);
        case 9:
            return isKeyHeld(52);
        case 10:
            return isKeyHeld(53);
        case 11:
            return isKeyHeld(54);
        case 12:
            return isKeyHeld(55);
        case 13:
            return isKeyHeld(56);
        case 14:
            return isKeyHeld(57);
        case 15:
            return isKeyHeld(42);
        case 16:
            return isKeyHeld(35);
        default:
            return false;
        }
    }
    private static boolean isKeyPressed(int input, int keyCode) {
        switch (input) {
        case 0:
            return -1 == keyCode || 1 == getGameAction(keyCode) || 1 == keyCode;
        case 1:
            return -2 == keyCode || 6 == getGameAction(keyCode) || 6 == keyCode;
        case 2:
            return -3 == keyCode || 2 == getGameAction(keyCode) || 2 == keyCode;
        case 3:
            return -4 == keyCode || 5 == getGameAction(keyCode) || 5 == keyCode;
        case 4:
            return -5 == keyCode || 8 == getGameAction(keyCode) || 8 == keyCode;
        case 5:
            return 48 == keyCode;
        case 6:
            return 49 == keyCode;
        case 7:
            return 50 == keyCode;
        case 8:
            return 51 == keyCode;
        case 9:
            return 52 == keyCode;
        case 10:
            return 53 == keyCode;
        case 11:
            return 54 == keyCode;
        case 12:
            return 55 == keyCode;
        case 13:
            return 56 == keyCode;
        case 14:
            return 57 == keyCode;
        case 15:
            return 42 == keyCode;
        case 16:
            return 35 == keyCode;
        default:
            return false;
        }
    }
    /**
     * This always returns false.
     */
    private static boolean consumeKey(int input) {
        switch (input) {
        case 0:
            clearKey(-1);
            clearAction(1);
            clearKey(1);
            break;
        case 1:
            clearKey(-2);
            clearAction(6);
            clearKey(6);
            break;
        case 2:
            clearKey(-3);
            clearAction(2);
            clearKey(2);
            break;
        case 3:
            clearKey(-4);
            clearAction(5);
            clearKey(5);
            break;
        case 4:
            clearKey(-5);
            clearAction(8);
            clearKey(8);
            break;
        case 5:
            clearKey(48);
            break;
        case 6:
            clearKey(49);
            break;
        case 7:
            clearKey(50);
            break;
        case 8:
            clearKey(51);
            break;
        case 9:
            clearKey(52);
            break;
        case 10:
            clearKey(53);
            break;
        case 11:
            clearKey(54);
            break;
        case 12:
            clearKey(55);
            break;
        case 13:
            clearKey(56);
            break;
        case 14:
            clearKey(57);
            break;
        case 15:
            clearKey(42);
            break;
        case 16:
            clearKey(35);
            break;
        default:
            break;
        }
        return false;
    }
    // modes 0 and 2: direction bits (1 up, 2 right, 4 down, 8 left); modes 1 and 3: fire bit
    static int getPressedKey(int mode) {
        switch (mode) {
        case 0:
            // Digit keys '2', '8', '4' and '6' (inputs 7, 13, 9, 11) act as up, down, left and
            // right alongside the direction inputs.
            return (isInputHeld(0) ? 1 : 0) | (isInputHeld(7) ? 1 : 0) | (isInputHeld(1) ? 4 : 0) | (isInputHeld(13) ? 4 : 0) | (isInputHeld(2) ? 8 : 0)
                    | (isInputHeld(9) ? 8 : 0) | (isInputHeld(3) ? 2 : 0) | (isInputHeld(11) ? 2 : 0);
        case 1:
            // The '5' key (input 10) acts as fire alongside input 4.
            return (isInputHeld(4) ? 1 : 0) | (isInputHeld(10) ? 1 : 0);
        case 2:
            // This yields the same bits as mode 0, only combined in a different order.
            return (isInputHeld(2) ? 8 : 0) | (isInputHeld(9) ? 8 : 0) | (isInputHeld(0) ? 1 : 0) | (isInputHeld(7) ? 1 : 0) | (isInputHeld(3) ? 2 : 0)
                    | (isInputHeld(11) ? 2 : 0) | (isInputHeld(1) ? 4 : 0) | (isInputHeld(13) ? 4 : 0);
        case 3:
            return (isInputHeld(4) ? 1 : 0) | (isInputHeld(10) ? 1 : 0);
        default:
            return 0;
        }
    }


 // Builds a direction bit mask (1, 2, 4, 8) from the pressed keys for the given input mode.
 private static int computeFlags(int mode, int keyState) {
  switch (mode) {
   case 0:
    return (isKeyPressed(0, keyState) ? 1 : 0) | (isKeyPressed(7, keyState) ? 1 : 0) | (isKeyPressed(1, keyState) ? 4 : 0) | (isKeyPressed(13, keyState) ? 4 : 0)
     | (isKeyPressed(2, keyState) ? 8 : 0) | (isKeyPressed(9, keyState) ? 8 : 0) | (isKeyPressed(3, keyState) ? 2 : 0) | (isKeyPressed(11, keyState) ? 2 : 0);
   case 1:
    return (isKeyPressed(4, keyState) ? 1 : 0) | (isKeyPressed(10, keyState) ? 1 : 0);
   case 2:
    return (isKeyPressed(2, keyState) ? 8 : 0) | (isKeyPressed(9, keyState) ? 8 : 0) | (isKeyPressed(0, keyState) ? 1 : 0) | (isKeyPressed(7, keyState) ? 1 : 0)
     | (isKeyPressed(3, keyState) ? 2 : 0) | (isKeyPressed(11, keyState) ? 2 : 0) | (isKeyPressed(1, keyState) ? 4 : 0) | (isKeyPressed(13, keyState) ? 4 : 0);
   case 3:
    return (isKeyPressed(4, keyState) ? 1 : 0) | (isKeyPressed(10, keyState) ? 1 : 0);
   default:
    return 0;
  }
 }

 /**
  * The same eight keys getDirectionMask reads for modes 0 and 2 are consumed for every mode.
  */
 static void clearKeys(int mode) {
  consumeKey(0);
  consumeKey(7);
  consumeKey(1);
  consumeKey(13);
  consumeKey(2);
  consumeKey(9);
  consumeKey(3);
  consumeKey(11);
 }

 private static void runFrameLoop() {
  while (!isNotCurrentThread(4)) {
   long frameStart = GameClock.millis();
   canvas.repaint();

   long frameTime = GameClock.millis() - frameStart;

   // Pads each frame to frameDelay ms, with at least 10 ms of sleep. For example, a 30 ms frame
   // sleeps 90 ms, and a 115 ms frame still sleeps 10 ms.
   int delay = max(10, frameDelay - (int) frameTime);

   try {
    Thread.sleep(delay);
   } catch (Exception ex) {
   }
  }
 }

 private static int getLanguageIndex() {
  return languageIndex;
 }

 private static boolean isMainMenu() {
  if (currentScreen == SCREEN_MENU_MAIN) {
   return true;
  }
  return false;
 }

 // Switches the language; texts already loaded for a previous language are released and reloaded.
 private void setLanguage(int index) {
  // Checked before selectLanguage sets currentLanguage, so the first selection does not release
  // and reload anything.
  int noLanguage = currentLanguage == null ? 1 : 0;
  setLanguageIndex(index);
  saveRecords("la");
  if (noLanguage == 0) {
   releaseImages();
   releaseFonts();
   // 309 is the size of stringTable.
   for (int i = 0; i < 309; i++) {
    stringTable[i] = null;
   }
   System.gc();
   loadingStringsLoaded = loadTexts() == 0;
  }
 }

 private static String getLocalizedString(int id) {
  int lang;
  if (currentLanguage == null) {
   lang = 0;
  } else {
   lang = indexOfField("en,de,es,fr,it", currentLanguage);
  }
  return splitCsvField(labelLines[id], lang, ',');
 }

 private static String[] getLanguageNames() {
  String[] names = new String[languageCount];
  for (int i = 0; i < languageCount; i++) {
   // Codes in languageCodes may be in any order; each is mapped to its position in
   // "en,de,es,fr,it" to pick the native name.
   names[i] = splitCsvField("English,Deutsch,Espa\u00f1ol,Fran\u00e7ais,Italiano", indexOfField("en,de,es,fr,it", splitCsvField(languageCodes, i, ',')), ',');
  }
  return names;
 }

 private static int indexOfField(String csv, String value) {
  int count = countItems(csv);
  for (int i = 0; i < count; i++) {
   String field;
   if ((field = splitCsvField(csv, i, ',')).equals(value)) {
    return i;
   }
  }
  return -1;
 }

 private static int countItems(String csv) {
  int count = 0;
  int pos = -1;
  do {
   // Counts commas plus one, so "en,de,es,fr,it" gives 5 and "" gives 1. A comma at index 0 is not
   // counted.
   if ((pos = csv.indexOf(",", pos + 1)) != 0) {
    count++;
   }
  } while (pos != -1);
  return count;
 }

 private static void detectLocale() {
  String locale;
  if ((locale = getLocaleLanguage()) != null) {
   for (int i = 0; i < languageCount; i++) {
    String code;
    if ((code = splitCsvField(languageCodes, i, ',')).equals(locale)) {
     setLanguageIndex(i);
     return;
    }
   }
  }
  // -1 means no language matched the device locale.
  languageIndex = -1;
 }

 // Returns the supported language code of the device locale, or null.
 private static String getLocaleLanguage() {
  String locale = null;
  try {
   locale = System.getProperty("microedition.locale");
  } catch (Exception ex) {
  }
  if (locale != null && !locale.equals("")) {
   int separator;
   // 45 is '-' and 95 is '_', so "en-US" and "en_GB" both become "en".
   if ((separator = locale.indexOf(45)) == -1) {
    separator = locale.indexOf(95);
   }
   if (separator != -1) {
    locale = locale.substring(0, separator);
   }
   if (!locale.equals("") && "en,de,es,fr,it".indexOf(locale) != -1) {
    if (locale.equals("ml")) {
     locale = "en";
    }
    return locale;
   }
  }
  return null;
 }

 private static void setLanguageIndex(int index) {
  // Wraps in both directions: -1 goes to the last language and languageCount goes to 0.
  if (index < 0) {
   index = languageCount - 1;
  }
  if (index >= languageCount) {
   index = 0;
  }
  languageIndex = index;
  currentLanguage = splitCsvField(languageCodes, languageIndex, ',');
 }

 private static void saveClip(Graphics cr) {
  clipX = cr.getClipX();
  clipY = cr.getClipY();
  clipWidth = cr.getClipWidth();
  clipHeight = cr.getClipHeight();
 }

 private static void restoreClip(Graphics cr) {
  setClipRect(cr, clipX, clipY, clipWidth, clipHeight);
 }

 private static void setClipRect(Graphics cr, int x, int y, int cw, int ch) {
  cr.setClip(x, y, cw, ch);
 }

 private static void fillRect(Graphics cr, int x, int y, int pw, int ph) {
  if ((pw <= 0) || (ph <= 0)) {
   return;
  }
  cr.fillRect(x, y, pw, ph);
 }

 private static void drawHLine(Graphics g, int x1, int y, int x2) {
  g.drawLine(x1, y, x2, y);
 }

 private static void drawVLine(Graphics g, int x, int y1, int y2) {
  g.drawLine(x, y1, x, y2);
 }

 private static int blendColor(int colorA, int sizeA, int colorB, int sizeB) {
  // Alpha is colorB's share in 1/256 steps. For example, sizes 1 and 3 give 768 / 4 = 192, which
  // is three quarters of the way to colorB. sizeA + sizeB must not be 0.
  int alpha = (sizeB << 8) / (sizeA + sizeB);
  return mixRgb(colorA, colorB, alpha);
 }

 private static int mixRgb(int colorA, int colorB, int alpha) {
  // Red and blue are blended in one multiply under mask 0xFF00FF; the blue product needs at most
  // 16 bits, so it stays below red in bits 16–23. Green is blended on its own. Alpha 0 gives
  // colorA and 256 gives colorB.
  return (colorA & 0xFF00FF) + (((colorB & 0xFF00FF) - (colorA & 0xFF00FF)) * alpha >> 8) & 0xFF00FF |
   (colorA & 0xFF00) + (((colorB & 0xFF00) - (colorA & 0xFF00)) * alpha >> 8) & 0xFF00;
 }

 // Returns the menu of the current screen, or null if the screen has none.
 static final Animation getActiveMenu() {
  // Per-screen chunk value: the low byte 1 marks a menu, bits 8–15 give the layer index, and bits
  // 16–23 give a text id. For example, 0x030201 means layer 2 and string 3 + 227 = 230.
  int v = readChunkValue(0, currentScreen, 2);
  if ((v & 255) != 1)
   return null;
  return layers[v >> 8 & 255];
 }

 static final void refreshMenuLabel() {
  String text;
  Animation sts = getActiveMenu();
  Animation itm = sts;
  activeScreen = sts;
  // A text id of 0 means the label is built per screen below; any other id maps to string textId +
  // 227.
  int textId = readChunkValue(0, currentScreen, 2) >> 16 & 0xff;

  if (textId == 0) {
   switch (currentScreen) {
    case 13:
     text = choiceIndex == 0 ? getString(183 + settingIndex) : settingIndex == 0 ? getString(184) : getString(185);
     break;
    case 14:
     text = helpText;
     break;
    case 15:
     text = isNumberPassword() ? labelTwo : labelFour;
     break;
    case 16:
     text = aboutText;
     break;
    case 19:
     if (frameTimer == 0) {
      String version = instance.getAppProperty("MIDlet-Version");
      String name = instance.getAppProperty("MIDlet-Name");
      StringBuffer sb = new StringBuffer(getString(2));
      replaceIndexedArg(sb, 0, version);
      replaceIndexedArg(sb, 1, name);
      text = sb.toString();
      break;
     }
     text = getString(2 + frameTimer);
     break;
    case 20:
     text = getString(84 + gameIndex);
     break;
    case 21:
     text = getString(95 + demoStage);
     break;
    case 22:
     text = getString(113 + counter);
     break;
    case 27:
     text = getString(217);
     break;
    case 34: {
     formatText(getString(119));
     replaceIndexedArg(textBuffer, 0, player.name);
     replaceIndexedArg(textBuffer, 1, opponent.name);
     replaceIndexedArg(textBuffer, 2, getString(80 + aiLevel));
     replaceIndexedArg(textBuffer, 3, getString(88 + matchType));
     replaceIndexedArg(textBuffer, 4, getString(106 + arenaIndex));
     text = textBuffer.toString();
     break;
    }
    case 42:
     text = getString(messageId);
     break;
    case 47:
     text = getString(75);
     break;
    case 49:
     text = getString(73);
     break;
    case 54:
     text = getString(216);
     break;
    case 62:
     text = getString(76);
     break;
    case 63:
     text = getString(212);
     break;
    default:
     text = null;
     break;
   }
  } else {
   text = getString(textId + 227);
  }

  itm.setLabel(text);
 }

 private static void setupMenu(Animation stm, int idx, long data, int flags, int index, int align) {
  stm.configure(data, 1, 0, align);
  layers[idx] = stm;
 }

 private static void drawText(Graphics graphics, int x, int y, int width, int height, String s, int headerFont, int font, int anchor) {
  drawWrappedText(graphics, x, y, width, height, s, headerFont, font, anchor, true);
 }

 private static void drawWrappedText(Graphics graphics, int x, int y, int width, int height, String s, int headerFont, int font, int anchor,
   boolean checkSoftBreaks) {
  boolean softBreaks = false;
  if (checkSoftBreaks) {
   softBreaks = hasSoftBreaks(s);
  }
  int textHeight = wrapLines(width, height, s, headerFont, font);
  int start = 0;
  int lineFont = -1;
  short len;
  // faceIndices holds the line lengths from layoutLines.
  for (int line = 0; line < 20 && (len = faceIndices[line]) >= 0; line++) {
   int lineH = fontHeight(lineFont = fontForLine(lineFont, s, start, headerFont, font));
   if (line == 0) {
    // Vertical centering or bottom alignment is resolved once and turned into top alignment.
    if ((anchor & 2) != 0) {
     // Runs on line 0 only, once the total height is known. For example, height 100 and text
     // height 40 move y down by 30. 0x10 is Graphics.TOP.
     y += height - textHeight >> 1;
     anchor = (anchor & ~2) | 0x10;
    } else if ((anchor & 0x20) != 0) {
     y = y + height - textHeight;
     anchor = (anchor & ~0x20) | 0x10;
    }
   }
   drawTextLine(graphics, lineFont, s, start, len, -1, x, y, anchor, softBreaks, width);
   y += lineH;
   start += len;
  }
 }

 // Splits the text into at most 20 lines; returns the total height, or maxHeight + 1 if it does not fit.
 static int wrapLines(int width, int maxHeight, String s, int headerFont, int font) {
  int height = 0;
  int pos = 0;
  int line = 0;
  int lineFont = -1;
  int length = s.length();
  while (line < 20 && pos < length && height < maxHeight) {
   int lineH = fontHeight(lineFont = fontForLine(lineFont, s, pos, headerFont, font));
   faceIndices[line] = (short) measureLine(lineFont, width, s, pos);
   height += lineH;
   pos += faceIndices[line];
   line++;
  }
  // With 20 lines used, there is no -1 terminator and maxHeight + 1 reports overflow. Otherwise
  // the unused entries are set to -1 so drawText stops.
  if (line >= 20) {
   return maxHeight + 1;
  }
  for (; line < 20; line++) {
   faceIndices[line] = -1;
  }
  return height;
 }

 // Returns how many characters from start fit on one line of the given width.
 static final int measureLine(int font, int width, String s, int start) {
  int length;
  if ((length = s.length()) >= 1 && start < length) {
   int breakPos = -1;
   int forcedBreak = 0;
   int pos = start;
   int spacing = 0;
   byte pendingKern = 0;
   byte fontKern = 0;
   // Kerning is used only for fonts below 6 whose class byte 0 is 1; it is read from byte 14.
   if (font < 6 && charClasses[font][0] == 1) {
    fontKern = charClasses[font][14];
   }
   findLineAlign(s, start - 2);
   int x = 'i' == lineAlign ? GameCanvas.WIDTH / 10 : 0;
   while (forcedBreak == 0 && x < width && pos < length) {
    char ch;
    if ((ch = s.charAt(pos)) == '{') {
     pendingKern = 0;
     pos++;
     for (; ch != '}' && pos < length; pos++) {
      if ((ch = s.charAt(pos)) == 't') {
       // "{t}" jumps to the next tab stop at multiples of a tenth of the screen width. For
       // example, a width of 240 gives a tab of 24, so x 50 becomes 72.
       int tab = GameCanvas.WIDTH / 10;
       x = (x / tab + 1) * tab;
      }
     }
     continue;
    }
    int prevX = x + spacing;
    byte fontType;
    int advance;
    if ((fontType = charClasses[font][0]) != 0 && fontType == 1) {
     byte mapIndex = charClasses[font][13];
     advance = getCharSpacing(charClasses[font], fontCharMaps[mapIndex], ch);
    } else {
     advance = 0;
    }
    spacing = advance;
    x = prevX + charWidth(font, ch);
    if (ch != ' ' && ch != '\t') {
     if (pos > 0 && ch == '-' && x < width) {
      pendingKern = 0;
      char prev;
      if ((prev = s.charAt(pos - 1)) != ' ' && prev != '}') {
       breakPos = pos;
       if (x > maxLineWidth) {
        maxLineWidth = x;
       }
      }
      pos++;
      continue;
     }
     // A soft hyphen or zero width space that no longer fits is measured like an ordinary
     // character.
     if (ch != '\u00ad' && ch != '\u200b' || x >= width) {
      if (ch == '|') {
       pendingKern = 0;
       forcedBreak = 1;
       pos++;
       continue;
      }
      // Characters are taken only while x stays inside (0, width). pendingKern pulls each
      // character after the first in a run back by the font's kerning byte; it resets at spaces,
      // tags and breaks.
      if (x > 0 && x < width) {
       x -= pendingKern;
       pendingKern = fontKern;
       pos++;
      }
      continue;
     }
     // Soft hyphen or zero width space: a possible break that takes no room.
     pendingKern = 0;
     breakPos = pos;
     if (x > maxLineWidth) {
      maxLineWidth = x;
     }
     pos++;
     // Removes this character's width and spacing again, so the possible break takes no room.
     x -= charWidth(font, ch) + spacing;
     continue;
    }
    pendingKern = 0;
    // A space before a digit is a break only if the character before it is not a digit, which
    // keeps "1 000" together. A space before ':', '?' or '!' is never a break. A final space
    // always is.
    if (pos < length - 1) {
     char next;
     if ((next = s.charAt(pos + 1)) >= '0' && next <= '9') {
      char prev;
      if (pos > 0 && ((prev = s.charAt(pos - 1)) < '0' || prev > '9')) {
       breakPos = pos;
       if (x > maxLineWidth) {
        maxLineWidth = x;
       }
      }
     } else if (next != ':' && next != '?' && next != '!') {
      breakPos = pos;
      if (x > maxLineWidth) {
       maxLineWidth = x;
      }
     }
    } else {
     breakPos = pos;
     if (x > maxLineWidth) {
      maxLineWidth = x;
     }
    }
    pos++;
   }
   // On overflow at a space, the trailing spaces are taken into this line so the next line starts
   // on a word. Otherwise the line ends just after the last break position. With no break
   // position, it is cut at the overflowing character.
   trailing: {
    if (forcedBreak == 0 && pos < length) {
     char ch;
     if ((ch = s.charAt(pos)) == ' ' || ch == '\t') {
      while (true) {
       if (ch != ' ' && ch != '\t' || pos >= length) {
        break trailing;
       }
       pos++;
       ch = pos < length ? s.charAt(pos) : ' ';
      }
     }
     if (breakPos > -1) {
      pos = breakPos + 1;
     }
    }
   }
   if (x < width && x > maxLineWidth) {
    maxLineWidth = x;
   }
   return pos - start;
  }
  return 0;
 }

 static final void drawLines(Graphics graphics, int x, int y, String s, int start, short[] lengths, int maxLen, int firstLine, int lineCount,
   int headerFont, int font, int anchor, boolean softBreaks) {
  int pos = start;
  int lineFont = -1;
  for (int line = 0; line < lineCount; line++) {
   short len = lengths[firstLine + line];
   findLineAlign(s, pos + len - 2);
   lineFont = fontForLine(lineFont, s, pos, headerFont, font);
   // The width is the full screen until clipDepth reaches 6; after that it comes from the
   // rectangle stored in angleTable.
   drawTextLine(graphics, lineFont, s, pos, len, maxLen, 0, y, anchor, softBreaks,
     rectWidth(clipStackTop < 6 ? packRect(0, 0, GameCanvas.WIDTH, GameCanvas.HEIGHT)
       : packRect(clipStack[clipStackTop - 6], clipStack[clipStackTop - 5], clipStack[clipStackTop - 2], clipStack[clipStackTop - 1])));
   y += fontHeight(lineFont);
   pos += len;
  }
 }

 // A line starting with "{h}" uses the header font; other lines use the normal font.
 static final int fontForLine(int lineFont, String s, int start, int headerFont, int font) {
  int length = s.length();
  // With no previous font, it scans back to the paragraph start ('|' or index 0) for an opening
  // "{h}"; next and afterNext track the two characters after i.
  if (lineFont < 0) {
   if (length - start > 2) {
    char next = s.charAt(start + 1);
    char afterNext = s.charAt(start + 2);
    for (int i = start; i >= 0; i--) {
     char ch;
     if ((ch = s.charAt(i)) == '{' && next == 'h' && afterNext == '}'
       && (i == 0 || s.charAt(i - 1) == '|')) {
      return headerFont;
     }
     if (ch == '|') {
      return font;
     }
     afterNext = next;
     next = ch;
    }
   }
   return font;
  }
  // A line that does not start a paragraph keeps the previous line's font.
  if (start > 0 && s.charAt(start - 1) != '|') {
   return lineFont;
  }
  if (length - start > 2 && s.charAt(start) == '{' && s.charAt(start + 1) == 'h' && s.charAt(start + 2) == '}') {
   return headerFont;
  }
  return font;
 }

 static final int findTag(String s, char tag, int from, int to) {
  // The whole three-character tag must lie before `to`; after a miss, the search resumes three
  // characters further on.
  for (int open = s.indexOf(123, from); open >= from && open < to - 2; open = s.indexOf(123, open + 3)) {
   if (s.charAt(open + 1) == tag && s.charAt(open + 2) == '}') {
    return open;
   }
  }
  return -1;
 }

 static final boolean hasSoftBreaks(String s) {
  // 173 is U+00AD, the soft hyphen, and 8203 is U+200B, the zero width space, the same characters
  // measureLine treats as breaks.
  if (s.indexOf(173) < 0 && s.indexOf(8203) < 0) {
   return false;
  }
  return true;
 }

 private static final void drawTextLine(Graphics graphics, int font, String s, int start, int len, int maxLen, int x, int y, int anchor,
   boolean softBreaks, int width) {
  int visibleLen;
  char ch;
  // visibleLen leaves out trailing spaces, tabs and '|', so centering uses only the drawn width.
  for (visibleLen = len; visibleLen > 0 && ((ch = s.charAt(start + visibleLen - 1)) == ' ' || ch == '\t' || ch == '|'); visibleLen--) {}
  // A maxLen of 0 or more replaces the drawn length; -1 keeps len.
  if (maxLen >= 0) {
   len = maxLen;
  }
  char last;
  for (; len > 0 && ((last = s.charAt(start + len - 1)) == ' ' || last == '\t' || last == '|'); len--) {}
  if (softBreaks) {
   // Soft breaks are dropped; one ending the line becomes a hyphen or a space.
   StringBuffer buffer = new StringBuffer();
   for (int i = 0; i < len; i++) {
    char c;
    if ((c = s.charAt(start + i)) != '\u00ad' && c != '\u200b') {
     buffer.append(c);
    } else if (i == len - 1) {
     if (c == '\u00ad') {
      buffer.append('-');
     } else {
      buffer.append(' ');
     }
    }
   }
   s = buffer.toString();
   start = 0;
   visibleLen = len = s.length();
  }
  int end = start + len;
  int rightTag;
  if ((rightTag = findTag(s, 'r', start, end)) >= start) {
   end = rightTag + 3;
  }
  if (lineAlign != '\0') {
   if (lineAlign == 'c') {
    // 'c' forces HCENTER and clears LEFT and RIGHT (0xc). Otherwise LEFT is forced and HCENTER and
    // RIGHT are cleared (9).
    anchor = (anchor | 1) & ~0xc;
   } else {
    anchor = (anchor | 4) & ~9;
    if (lineAlign == 'i') {
     int indexOf = s.indexOf("{i}", start);
     int tagged;
     if ((tagged = start < indexOf && indexOf < start + len ? s.charAt(indexOf - 1) != '}' ? 1 : 0 : 0) == 0) {
      x += GameCanvas.WIDTH / 10;
     }
    }
   }
  }
  if ((anchor & 1) != 0) {
   // For example, width 240 and text width 100 give x += 70; after that the line is drawn
   // LEFT-anchored.
   x += width - textWidthRange(font, s, start, visibleLen) >> 1;
   anchor = (anchor & ~1) | 4;
  } else if ((anchor & 8) != 0) {
   x += width;
  }
  int pos = start;
  // Tags are skipped rather than drawn; "{t}" moves x to the next tab stop as in measureLine.
  for (int open = s.indexOf(123, pos); open >= 0 && open < end; open = s.indexOf(123, pos)) {
   x += drawSubstring(font, graphics, s, pos, open - pos, x, y, anchor);
   if ((pos = s.indexOf(125, pos)) < 0 || pos >= end) {
    pos = end;
    break;
   }
   if (s.charAt(pos - 1) == 't') {
    int tab = GameCanvas.WIDTH / 10;
    x = (x / tab + 1) * tab;
   }
   pos++;
  }
  drawSubstring(font, graphics, s, pos, end - pos, x, y, anchor);
  if (end < start + len) {
   // The part after a "{r}" tag is drawn right aligned.
   char savedAlign = lineAlign;
   // Cleared so the right-aligned part keeps anchor 24 (RIGHT | TOP); it is restored afterwards.
   lineAlign = '\0';
   drawTextLine(graphics, font, s, end, len + start - end, maxLen, 0, y, 24, softBreaks, width);
   lineAlign = savedAlign;
  }
 }

 // Finds the alignment tag ({l}, {c} or {i}) that applies at the given position.
 private static final void findLineAlign(String s, int from) {
  // Alignment never carries past a '|', so each paragraph starts unaligned.
  for (int i = from; i >= 0; i--) {
   char ch;
   if ((ch = s.charAt(i)) == '|') {
    lineAlign = '\0';
    return;
   }
   char tag;
   if (ch == '}' && i > 1 && s.charAt(i - 2) == '{'
     && ((tag = s.charAt(i - 1)) == 'l' || tag == 'c' || tag == 'i')) {
    lineAlign = tag;
    return;
   }
  }
  lineAlign = '\0';
 }

 private static Animation newMenu() {
  return new Animation(0);
 }

 static void initMenus() {
  Animation selector = new Animation(1);
  selector.setSelectable(true);
  selector.wrapAround = true;
  selector.showArrows = true;
  // Layer indices 0–4 are the ones getActiveMenu reads from bits 8–15.
  setupMenu(selector, 0, Layout.SELECTOR, 1, 0, -128);
  setupMenu(newMenu(), 1, Layout.TITLE, 1, 0, 11);
  setupMenu(newMenu(), 2, Layout.TEXT, 1, 0, 11);
  setupMenu(newMenu(), 3, Layout.INFO, 1, 0, 11);
  Animation popup = new Animation(0);
  popup.scrollable = true;
  setupMenu(popup, 4, Layout.POPUP, 1, 0, 11);
 }

 private static int getStateValue() {
  switch (currentScreen) {
   case 12:
    return settingIndex;
   case 17:
    return languageOption;
   case 28:
    return menuIndex;
   case 32:
    return currentItem;
   case 44:
    return pendingValueD;
   default:
    // Screens not listed keep their cursor in cursorPositions, indexed by screen number.
    return cursorPositions[currentScreen];
  }
 }

	
	
	/**
	 * Reads the old cursor before storing so refresh() runs only when the option actually changes.
	 * Screens 12, 17, 28, 32 and 44 keep their choice in their own field; every other screen uses
	 * cursorPositions and reapplies options.
	 */
	private static void setOption(int option)
	{
		int previous = getStateValue();
		switch(currentScreen)
		{
		case 12:
			settingIndex = option;
			break;
		case 17:
			languageOption = option;
			break;
		case 28:
			menuIndex = option;
			break;
		case 32:
			currentItem = option;
			break;
		case 44:
			pendingValueD = option;
			break;
		default:
			cursorPositions[currentScreen] = option;
			applyOptions(false);
			break;
		}
		if(option != previous)
		{
			refresh();
		}
	}
	
	/**
	 * Must stay in step with getOptionText: each count here bounds the indexes that method accepts
	 * for the same screen.
	 */
	private static int getOptionCount()
	{
		switch(currentScreen)
		{
		case 12:
			if(choiceIndex == 0)
			{
				return 3;
			}
			return 2;
		case 17:
			return languageCount;
		case 28:
			return 3;
		case 32:
			return 11 + effectType;
		case 44:
			return 2;
		default:
			return defaultOptionCount;
		}
	}
	
	private static String getItemLabel(int index)
	{
		switch(currentScreen)
		{
		// With optionVariant 0 the three options map to strings 180..182; otherwise only two are
		// offered, 181 and 182.
		case 12:
			if(choiceIndex == 0)
			{
				return getString(index + 180);
			}
			if(index == 0)
			{
				return getString(181);
			}
			return getString(182);
		case 17:
			return getLanguageNames()[index];
		case 28:
			return getString(index + 122);
		case 32:
			return getMenuLabel(index);
		case 44:
			return getString(index + 172);
		default:
			return getLabelText(menuIndexes[index]);
		}
	}


	/**
	 * Handler for all thread invocations
	 */
	public final void run()
	{
		// Each worker finds its job by looking itself up in threads, so a thread not registered in
		// slots 0..5 does nothing.
		if(threads == null)
			return;
		int slot;
		synchronized(threads)
		{
			slot = -1;
			Thread currThread = Thread.currentThread();
			
			for(int i = 0; i < 6; ++i)
			{
				if(threads[i] == currThread)
				{
					slot = i;
					break;
				}
			}
			
			if(slot == -1)
				return;
		}
		
		try
		{
			switch(slot)
			{
				case 3:
				{
					// The loader waits half a second before it starts work.
					try
					{
						Thread.sleep(500);
					}
					catch(Exception e)
					{
					}
					
					String languages = ((MIDlet) instance).getAppProperty("Multi-Language-Options");
					
					if(languages == null)
					{
						languageCodes = "en,de,es,fr,it";
					}
					else
					{
						// Keeps only codes found in the supported list, in the order the property
						// gives them, comma separated with no trailing comma.
						languages = languages.trim();
						
						final int languageOptionCount = countItems(languages);
						
						// remove any invalid languages
						final StringBuffer langBuffer = new StringBuffer();
						for(int i = 0; i < languageOptionCount; ++i)
						{
							final String language = splitCsvField(languages, i, ',');
							if(indexOfField("en,de,es,fr,it", language) != -1)
							{
								if(langBuffer.length() != 0)
									langBuffer.append(",");
								langBuffer.append(language);
							}
						}
						languageCodes = langBuffer.toString();
					}
					
					languageCount = countItems(languageCodes);
					languageIndex = -1;
					
					// If only one language, select and continue, else select in language screen
					if(languageCount == 1)
					{
						setLanguageIndex(0);
						dirty3 = false;
					}
					else
					{
						// loadRecords may restore a saved languageIndex; a value outside
						// 0..languageCount-1 is treated as not saved.
						loadRecords("la");
						
						if(languageIndex >= 0 && languageIndex < languageCount)
						{
							setLanguageIndex(languageIndex);
							dirty3 = false;
						}
						else
						{
							// dirty3 ends up true only when the language came from the locale or
							// the fallback to 0, never from a single option or a saved choice.
							detectLocale();
							
							if(languageIndex == -1)
								setLanguageIndex(0);
							
							dirty3 = true;
						}
					}
					
					// loadProgress is a step counter, not a percentage of bytes: 1..7 for the
					// fixed steps, then 7..19 while blocks load, and 20 when done.
					loadProgress = 1;
					loadFonts();
					loadProgress = 2;
					loadOutfits();
					loadProgress = 3;
					initMenus();
					loadProgress = 4;
					loadAudioIndex();
					loadProgress = 5;
					loadStringOffsets();
					loadProgress = 6;
					loadProgress = 7;
					
					// progress[1] of progress[0] blocks are done
					while(!loadResourceBlock(1))
					{
						// Multiplying before dividing keeps integer precision; with 6 blocks and 3
						// done this gives 7 + 36 / 6 = 13. progress[0] must be nonzero, since a
						// division by zero would end the loader through the outer catch with
						// running still false.
						loadProgress = 7 + 12 * progress[1] / progress[0];
						try
						{
							Thread.sleep(10);
						}
						catch(Exception e)
						{
						}
					}
					loadProgress = 20;
					// Mark game ready
					running = true;
					refresh();
					break;
				}
				case 4:
				{
					runFrameLoop();
					break;
				}
				case 5:
				{
					// The model only needs to be loaded once
					if(loaded == false)
					{
						// Set before loading, so a load that throws is not retried on later calls.
						loaded = true;
						try
						{
							if(characterIndex == 0)
							{
								// load main model file
								Loader.load(mainModelUrl);
							}
							else
							{
								Loader.load(resourcePath("/character" + characterIndex + ".m3g"));
							}
						}
						catch(final Exception e)
						{
						}
					}
					
					break;
				}
			}
		}
		catch(Exception ex)
		{
		}
		
		// Clear the slot unless another thread has taken it over
		if(threads == null)
			return;
		// Clears the slot only if this thread still owns it, so a newer thread started into the
		// same slot is not wiped out.
		synchronized(threads)
		{
			if(!isNotCurrentThread(slot))
				clearThread(slot);
		}
	}
	
	
	private static boolean isNotCurrentThread(int slot)
	{
		// With no thread table every caller is treated as not owning a slot.
		if(threads == null)
			return true;
		boolean result = false;
		synchronized(threads)
		{
			result = threads[slot] != Thread.currentThread();
		}
		return result;
	}
	
	
	private static void clearThread(int slot)
	{
		synchronized(threads)
		{
			threads[slot] = null;
		}
	}
	
	private static void startThread(int threadID)
	{
		// The thread is stored in its slot before start(), otherwise run() could look itself up
		// too early and return without doing its job.
		Thread t = new Thread(instance);
		t.setPriority(Thread.MIN_PRIORITY);
		synchronized(threads)
		{
			threads[threadID] = t;
		}
		t.start();
	}
		
	public void destroyApp(final boolean unconditional)
	{
		synchronized(lock)
		{
			// Clearing slot 4 takes ownership away from the frame-loop thread, so its end-of-run
			// cleanup leaves the slot alone.
			clock.stop();
			clearThread(4);
			
			// Before the loader has finished, audio and channel teardown is skipped.
			if(!running)
				return;
			
			resetChannelOne();
			
			deactivateChannels();
			
			busy = true;
			
			openPlatformUrl();
		}
	}

	  
	/**
	 * MIDlet startup
	 */
	public void startApp()
	{
		// Synchronize with pauseApp
		synchronized(lock)
		{
			// Make sure this block only runs once
			if(gameState == 0)
			{
				gameState = 2;
				
				instance = this;
				display = Display.getDisplay(this);
				
				canvas = new GameCanvas();
				
				// Each line lists one translation per language, in the same order as the
				// "en,de,es,fr,it" list, so a translation can never contain a comma.
				labelLines[0] = "Game suspended,Spiel unterbrochen,Partida suspendida,Jeu interrompu,Gioco sospeso";
				labelLines[1] = "Enable Sounds?,Ton an?,¿Activar sonido?,Activer le son ?,Abilitare il suono?";
				labelLines[2] = "Loading,Laden,Cargando,Chargement,Caricamento";
				labelLines[3] = "Select,Wählen,Selec.,Sélect.,Selez.";
				labelLines[4] = "Exit,Been.,Salir,Quit.,Esci";
				labelLines[5] = "Continue,Weiter,Continúa,Contin.,Continua";
				labelLines[6] = "Yes,Ja,Sí,Oui,Sì";
				labelLines[7] = "No,Nein,No,Non,No";
				labelLines[8] = "More,Mehr,Más,Plus,Altro";
				labelLines[9] = "Back,Zurück,Atrás,Retour,Ind.";
				labelLines[10] = "Accept,Akzept,Aceptar,Accepter,Accetta";
				labelLines[11] = "Start,Start,Com.,Lancer,Avvia";
				labelLines[12] = "The game is not playable in this mode. Please rotate your display.,In diesem Format ist das Spiel nicht spielbar. Bitte das Bildschirmformat wechseln.,No es posible jugar en este modo. Por favor cambia a vista normal.,Le jeu ne fonctionne pas dans ce mode. Basculer l'affichage S.V.P.,Non è possibile usare il gioco in questa modalità. Ruota lo schermo per continuare.";
				labelLines[13] = "st,.,º,er,º";
				labelLines[14] = "nd,.,º,e,º";
				labelLines[15] = "rd,.,º,e,º";
				labelLines[16] = "th,.,º,e,º";
				
				initFont(4, 27302);
				initFont(5, 16777215);
				
				// skip version
				readResourceBytes(resourcePath("/dbmeta"));
				// The first three bytes of dbmeta are skipped; both counts are unsigned bytes, so
				// each is 0..255.
				int index = 3;
				
				// entryCount, altEntryCount
				entryCount = readBuffer[index++] & 0xff;
				altEntryCount = readBuffer[index++] & 0xff;
				
				int MapCountD = entryCount + altEntryCount;
				
				chunkDims = new byte[MapCountD][];
				
				chunkOffsets = new short[MapCountD];
				// per chunk: length-prefixed dims followed by a 16-bit offset
				for(int i = 0; i < MapCountD; ++i)
				{
					int count = readBuffer[index++] & 0xff;
					
					byte[] result = new byte[count];
					
					for(int j = 0; j < count; ++j)
					{
						result[j] = readBuffer[index++];
					}
					
					chunkDims[i] = result;
					
					// Big-endian 16-bit offset: bytes 0x01 0x2C give 300. Values above 0x7FFF come
					// out negative once cast to short.
					chunkOffsets[i] = (short) (((readBuffer[index++] & 0xff) << 8) | (readBuffer[index++] & 0xff));
				}
				
				// Flags follow all the dims and offsets, one byte per chunk, so the per-chunk loop
				// above must consume exactly its bytes.
				chunkFlags = new byte[MapCountD];
				for(int i = 0; i < MapCountD; ++i)
				{
					chunkFlags[i] = readBuffer[index++];
				}
				
				chunkData = new byte[MapCountD][];
				loadChunks(null);
				
				resume(true);
				
				display.setCurrent(canvas);
				
				clearSelection();
				
				// The byte casts are needed for masks of 0x80 and above, because Java bytes are
				// signed.
				selectionMasks[1][0] = (byte) 0xC0;
				selectionMasks[1][2] = 0x02;
				selectionMasks[1][3] = (byte) 0x80;
				selectionMasks[1][5] = (byte) 0x80;
				
				selectionMasks[2][0] = 0x40;
				selectionMasks[2][1] = 0x02;
				selectionMasks[2][4] = 0x1C;
				selectionMasks[2][5] = 0x3F;
				
				selectionMasks[6][0] = 0x40;
				selectionMasks[6][2] = 0x03;
				selectionMasks[6][3] = (byte) 0x80;
				selectionMasks[6][5] = 0x10;
				selectionMasks[6][6] = 0x0C;
				
				selectionMasks[8][6] = 0x60;
				
				selectionMasks[10][1] = 0x01;
				selectionMasks[10][2] = 0x08;
				
				selectionMasks[12][0] = (byte) 0x80;
				selectionMasks[12][2] = 0x04;
				
				selectionMasks[13][0] = (byte) 0X80;
				
				selectionMasks[14][0] = 0x18;
				
				selectionMasks[15][0] = 0x01;
				selectionMasks[16][0] = 0x18;
				
				selectionMasks[17][0] = (byte) 0xC0;
				selectionMasks[19][0] = (byte) 0x80;
				
				selectionMasks[20][0] = (byte) 0xC0;
				
				selectionMasks[21][0] = (byte) 0xC0;
				selectionMasks[22][0] = (byte) 0xC0;
				
				selectionMasks[26][0] = 0x01;
				selectionMasks[27][0] = 0x18;
				selectionMasks[28][0] = (byte) 0xC0;
				selectionMasks[29][0] = (byte) 0xC0;
				selectionMasks[29][4] = (byte) 0xE0;
				selectionMasks[30][0] = 0x01;
				
				selectionMasks[32][0] = (byte) 0xC0;
				selectionMasks[32][1] = (byte) 0x80;
				
				selectionMasks[34][0] = (byte) 0x80;
				selectionMasks[34][3] = 0x10;
				selectionMasks[37][7] = 0x20;
				
				selectionMasks[41][1] = 0x10;
				selectionMasks[41][2] = 0x60;
				selectionMasks[41][3] = 0x20;
				
				selectionMasks[42][3] = 0x02;
				selectionMasks[43][1] = 0x04;
				selectionMasks[44][0] = 0x40;
				selectionMasks[45][1] = 0x04;
				selectionMasks[45][3] = 0x02;
				
				selectionMasks[47][1] = (byte) 0x80;
				selectionMasks[47][2] = 0x10;
				
				selectionMasks[49][1] = (byte) 0x80;
				selectionMasks[49][2] = 0x08;
				
				selectionMasks[52][7] = 0x03;
				
				selectionMasks[54][0] = 0x18;
				
				selectionMasks[62][1] = 0x02;
				selectionMasks[62][2] = 0x08;
				
				selectionMasks[63][0] = 0x18;
				
				switchTo(11, false);
			}
		}
	}
	
	private static void startLoaderThread()
	{
		startThread(3);
	}
	
	private static void checkLoadProgress()
	{
		// Sets error 88 only once loading has completed and at least 200 time units remain.
		if(running && (getScreenTime() >= 200))
		{
			errorCode = 88;
		}
	}
	
	private static final void drawLoadingBar()
	{
		if(isActive())
		{
			drawPacked(GameData.screenRect, 0, 0);
			
			fillClipRect(0x00ffffff);
			
			restoreClip();
		}
	}
	
	private static void enableSound()
	{
		setChannelState(true, 1);
	}
	
	private static void disableSound()
	{
		setChannelState(false, 1);
	}
	
	private static void resetDialogState()
	{
		drawDialog(false, null, null, false, false);
	}
	
	private static boolean drawDialog(boolean scoringEnabled, String newLabelText, String newTitleText,
			boolean dialogChanged, boolean hitDialogOverride)
	{
		// Yields 2..5: 4 or 5 when dialogChanged is set, 2 or 3 otherwise, picking the lower one
		// when scoringEnabled is true.
		int fontIndex = getLayoutIndex(true, dialogChanged);
		
		String labelText;
		String titleText;
		if(scoringEnabled)
		{
			labelText = newLabelText;
			titleText = newTitleText;
		}
		else
		{
			labelText = getLeftKeyText();
			titleText = getRightKeyText();
		}
		
		int newItemHeight = 0;
		if(hitDialogOverride)
		{
			newItemHeight = fontHeight(fontIndex) + 14;
		}
		
		// left-aligned banner
		if(labelText != null)
		{
			int W = textWidth(fontIndex, labelText) + (GameData.marginRight - GameData.marginLeft);
			// dY is never positive, so a banner taller than panelHeight grows upward by the difference.
			int dY = min(0, GameData.panelHeight - max(newItemHeight, GameData.panelHeight));
			
			drawBannerText(dialogChanged, packRect(GameData.panelX, GameData.panelY + dY, W, max(newItemHeight, GameData.panelHeight)), labelText);
		}
		
		// right-aligned banner
		if(titleText != null)
		{
			int W = textWidth(fontIndex, titleText) + (GameData.marginRight - GameData.marginLeft);
			int dY = min(0, GameData.panelHeight - max(newItemHeight, GameData.panelHeight));
			
			// The right banner ends at panelX + panelWidth, so its left edge moves left as the
			// text gets wider.
			drawBannerText(dialogChanged, packRect(GameData.panelX + GameData.panelWidth - W, GameData.panelY + dY, W, max(newItemHeight, GameData.panelHeight)), titleText);
		}
		
		return false;
	}
	
	private static boolean drawBannerText(boolean vertAlign, long pos2, String name)
	{
		drawPacked(pos2, 0, 0);
		
		drawFrameDecor(false, false);
		
		drawAlignedString(getLayoutIndex(true, vertAlign), name, 3);
		
		restoreClip();
		
		return false;
	}
	
	private static final boolean drawLines(long newPos, long pos2, int clrGame, boolean up)
	{
		drawPacked(newPos, 0, clrGame);
		
		drawFrameDecor(false, false);
		
		final Graphics g = graphics;
		drawPacked(pos2, 0, 0);
		
		final int midX = screenWidth / 2;
		final int y0 = up ? 0 : (screenHeight - 1);
		// Only the low 16 bits of pos2 give the triangle height in rows.
		int height = (int) pos2 & 0xFFFF;
		int i;
		
		// widening triangle, one line per row
		for(i = 0; i < height; ++i)
		{
			final int x0 = midX - i;
			final int x1 = midX + i;
			final int yi = (up ? i : -i);
			g.setColor(0x00219ad9);
			drawHLine(g, x0, y0 + yi, x1);
			// From row 1 on, a darker line is drawn one pixel inside, so only the two end pixels
			// keep the lighter edge color.
			if(i > 0)
			{
				g.setColor(0x000071b2);
				drawHLine(g, x0 + 1, y0 + yi, x1 - 1);
			}
		}
		
		// Two restores, one for each drawPacked call above.
		restoreClip();
		restoreClip();
		
		return false;
	}

	
	/**
	 * Draws a gradient decoration frame over the current clip area
	 */
	private static final void drawFrameDecor(boolean useDefaultColor, boolean softFade)
	{
		final Graphics g = graphics;
		
		// draw outer border
		g.setColor(0x00d9e2f1);
		drawVLine(g, 0, 6, screenHeight - 4);
		drawVLine(g, 1, 4, screenHeight - 2);
		drawVLine(g, 2, screenHeight - 4, screenHeight - 2);
		drawVLine(g, 3, screenHeight - 3, screenHeight - 3);
		
		drawVLine(g, screenWidth - 1, 6, screenHeight - 4);
		drawVLine(g, screenWidth - 2, 4, screenHeight - 2);
		drawVLine(g, screenWidth - 3, screenHeight - 4, screenHeight - 2);
		drawVLine(g, screenWidth - 4, screenHeight - 3, screenHeight - 3);
		
		fillRect(g, 3, screenHeight - 2, screenWidth - 6, 2);
		
		// draw soft shadow
		g.setColor(0x00adc0e2);
		fillRect(g, 4, screenHeight - 4, screenWidth - 8, 2);
		drawVLine(g, 3, screenHeight - 5, screenHeight - 4);
		drawVLine(g, screenWidth - 4, screenHeight - 5, screenHeight - 4);
		drawVLine(g, 2, screenHeight - 6, screenHeight - 5);
		drawVLine(g, screenWidth - 3, screenHeight - 6, screenHeight - 5);
		
		// corner points
		g.setColor(useDefaultColor ? 0x0061a9de : 0x00c3e9f9);
		fillRect(g, 2, screenHeight - 7, 1, 1);
		fillRect(g, screenWidth - 3, screenHeight - 7, 1, 1);
		fillRect(g, 4, screenHeight - 5, 1, 1);
		fillRect(g, screenWidth - 5, screenHeight - 5, 1, 1);
		
		g.setColor(useDefaultColor ? 0x0061beeb : 0x00c3f0ff);
		fillRect(g, 2, 2, 1, 1);
		fillRect(g, screenWidth - 3, 2, 1, 1);
		fillRect(g, 4, 0, 1, 1);
		fillRect(g, screenWidth - 5, 0, 1, 1);
		
		// body
		g.setColor(useDefaultColor ? 0x000071b2 : 0x009fe5ff);
		fillRect(g, 5, 0, screenWidth - 10, 1);
		fillRect(g, 3, 1, screenWidth - 6, 2);
		fillRect(g, 2, 3, screenWidth - 4, screenHeight - 10);
		fillRect(g, 3, screenHeight - 7, screenWidth - 6, 2);
		fillRect(g, 5, screenHeight - 5, screenWidth - 10, 1);
		
		// highlight along the top edge
		g.setColor(useDefaultColor ? 0x00219ad9 : 0x00c3f0ff);
		fillRect(g, 7, 1, screenWidth - 14, 1);
		fillRect(g, 6, 2, screenWidth - 12, 2);
		
		// softFade draws four more narrowing highlight rows and returns; without it two shorter
		// rows finish the edge.
		if(softFade)
		{
			fillRect(g, 7, 4, screenWidth - 14, 2);
			fillRect(g, 8, 6, screenWidth - 16, 1);
			fillRect(g, 10, 7, screenWidth - 20, 1);
			fillRect(g, 14, 8, screenWidth - 28, 1);
			return;
		}
		fillRect(g, 7, 4, screenWidth - 14, 1);
		fillRect(g, 9, 5, screenWidth - 18, 1);
	}


	private static int getLayoutIndex(boolean scoringEnabled, boolean dialogChanged)
	{
		if(dialogChanged)
		{
			return scoringEnabled ? 4 : 5;
		}
		else
		{
			return scoringEnabled ? 2 : 3;
		}
	}
	
	private void loadSplashImage()
	{
		switch(splashIndex)
		{
		case 0:
			splashImage = loadImage(resourcePath("/splash-thq.png"));
			break;
		case 1:
			splashImage = loadImage(resourcePath("/splash-uni.png"));
			break;
		case 2:
			splashImage = loadImage(resourcePath("/splash-licensor.png"));
			break;
		case 3:
			// This splash is loaded by its plain path, without resourcePath.
			splashImage = loadImage("/splash-game.png");
			break;
		}
		
		// splashTimer records when the current splash was loaded.
		splashTimer = clock.now();
	}
	
	private void releaseSplashImage()
	{
		switch(splashIndex)
		{
		case 0:
			splashImage = null;
			break;
		case 1:
			splashImage = null;
			break;
		case 2:
			splashImage = null;
			break;
		case 3:
			splashImage = null;
			break;
		}
	}

	
	protected void pauseApp()
	{
		// Synchronize with startApp
		synchronized(lock)
		{
			pause();
		}
	}


	static final void syncLock()
	{
		// Holds no state; entering the empty block only waits until any startApp, pauseApp or
		// destroyApp holding mutex has finished.
		synchronized(lock)
		{
		}
	}


	static final void syncPause()
	{
		synchronized(lock)
		{
			pause();
		}
	}


    /**
     * Draws one frame. While paused only the paused picture is painted; otherwise audio events,
     * screen commands and input latches are processed before the current screen is drawn, and the
     * text overlays are laid on top in both cases.
     */
    static final void paintFrame(Graphics g, int width, int height) {
        // The whole frame runs under lock; the inner synchronized on the same lock is reentrant
        // and cannot block this thread.
        synchronized(lock) {
            if(isPaused()) {
                initScreen(g);
                paint(g);
                drawLoadingScreen();
            }
            else {
                // Frame counting, the event queue and layer polling run only while not paused.
                if(!isPaused()) {
                    synchronized(lock) {
                        // Counts unpaused frames only; it drives sprite frames and the gauge
                        // animation timing.
                        frameCounter++;
                        // Three passes over the queue: superseded entries are cleared walking
                        // newest first, the rest are dispatched, then handled slots are squeezed
                        // out. Channel 63 is passed on as -1, the same value type 7 passes for
                        // both type and channel.
                        if(eventCount != 0) {
                            // Bits 28-31 hold the event type, bits 22-27 the channel (63 means none)
                            for(int i = eventCount - 1; i >= 0; i--) {
                                int channel;
                                if((channel = (eventQueue2[i] & 0xfc00000) >> 22) == 63) channel = -1;
                                // The type comes from a signed shift, so an entry with bit 31 set
                                // gives a negative type and matches no case here or in the
                                // dispatch below; only types 0 to 7 can be acted on.
                                switch((eventQueue2[i] & 0xf0000000) >> 28) {
                                    case 2:
                                        clearEvents(i, 2, channel);
                                        break;
                                    case 5:
                                        clearEvents(i, 2, -1);
                                        clearEvents(i, 5, channel);
                                        break;
                                    case 7:
                                        clearEvents(i, -1, -1);
                                        break;
                                    default:
                                        break;
                                }
                            }
                            // The count is fixed before dispatch so the loop covers only entries
                            // present at this point.
                            int queued = eventCount;
                            for(int i = 0; i < queued; i++) {
                                switch((eventQueue2[i] & 0xf0000000) >> 28) {
                                    case 2:
                                        // A type-2 entry stays queued when playEvent returns false
                                        // and is tried again on the next unpaused frame; types 5
                                        // and 7 are always consumed. Zero marks a handled slot, so
                                        // an encoded event equal to zero is dropped by the
                                        // compaction.
                                        if(playEvent(eventQueue2[i])) eventQueue2[i] = 0;
                                        break;
                                    case 5:
                                        applyEvent(eventQueue2[i]);
                                        eventQueue2[i] = 0;
                                        break;
                                    case 7:
                                        resetChannelOne();
                                        eventQueue2[i] = 0;
                                        break;
                                    default:
                                        break;
                                }
                            }
                            // Drop handled events and close the gaps
                            int remaining = eventCount;
                            eventCount = 0;
                            for(int i = 0; i < remaining; i++) {
                                if(eventQueue2[i] == 0) {
                                    for(int j = i + 1; j < remaining; j++)
                                        eventQueue2[j - 1] = eventQueue2[j];
                                    eventQueue2[remaining - 1] = 0;
                                    remaining--;
                                    // Stepping i back rechecks the slot that just received the
                                    // shifted entry. With [A, 0, B] the zero is removed, B moves
                                    // to slot 1 and is counted, leaving eventCount 2 and slot 2
                                    // zeroed.
                                    i--;
                                }
                                else eventCount++;
                            }
                        }
                        for(int index = 0; index < 1; index++) {
                            Layer layer;
                            if((layer = layers2[index]) != null && layer.source != null && layer.isEnabled() && layer.source.hasEvent()) {
                                int command = layer.source.getCommand();
                                int channel = layer.source.getChannel();
                                int level = layer.getLevel();
                                // Layer events skip the queue: the command is applied first, then
                                // played at the layer's level, within the same frame.
                                applyEvent(encodeEvent(command + 4, channel, 0, 0));
                                playEvent(encodeEvent(command + 1, channel, level, 0));
                            }
                            // A finished stream with getRemaining of -1 pauses the game. The break
                            // leaves only the layer loop, so the dirty flags below are still
                            // cleared.
                            if(layer != null
                               && layer.getStream() != null
                               && layer.isDone(false)
                               && layer.getRemaining() == -1L) {
                                pause();
                                break;
                            }
                            // A layer done in looping mode is rewound to play again.
                            if(layer != null && layer.isDone(true)) layer.rewind();
                        }
                        for(int i = 0; i < 3; i++)
                            dirtyChannels[i] = false;
                    }
                    clock.tick();
                    // nowTime was sampled after the previous frame's update, so this deadline
                    // check runs one frame behind the clock.
                    if(nowTime >= endTime) {
                        activate(64);
                    }
                    // Field 0 of the screen entry: the low byte is a command run every frame. The
                    // top byte, read with an unsigned shift, runs once while flagV2 stays set, and
                    // only after flagX is set at the end of a full repaint, so it fires on the
                    // frame after the screen first draws.
                    int commands = readChunkValue(0, currentScreen, 0);
                    handleCommand(commands & 255);
                    if(flagX) {
                        if(!flagV2) {
                            flagV2 = true;
                            handleCommand(commands >>> 24);
                        }
                        if(!flagW) {
                            flagW = true;
                            int threadId;
                            // Bits 8 to 15 of field 1 name a thread to start once while flagW
                            // stays set; 255 means none.
                            if((threadId = readChunkValue(0, currentScreen, 1) >> 8 & 255) != 255) startThread(threadId);
                        }
                    }
                    int record = readChunkValue(0, currentScreen, 2);
                    // Field 2 with low byte 3 selects a record by bits 8 to 15. Screens 46 and 59
                    // always transform it; 55 and 56 set bit 47 only in demo mode.
                    if((record & 255) == 3) {
                        byte[] bs = readRecord6(record >> 8 & 255);
                        switch(currentScreen) {
                            case 46:
                                bs = instance.applyVariantTransform(bs);
                                break;
                            case 55:
                                if(demoModeEnabled) bs = orBits(bs, 47);
                                break;
                            case 56:
                                if(demoModeEnabled) bs = orBits(bs, 47);
                                break;
                            case 59:
                                bs = instance.applyVariantTransform(bs);
                                break;
                            default:
                                break;
                        }
                        if(loadLevelData(bs, null) && testBits(3, bs)) System.gc();
                    }
                    if(activeScreen != null) {
                        activeScreen.update();
                        updateSelection();
                    }
                    // Input bits gathered since the last update are cleared here so each one is
                    // seen by a single update. The loop needs dirBitsX, dirBitsY and clearMask to
                    // hold at least 64 entries.
                    frameStartTime &= ~heldKeys;
                    heldKeys = 0L;
                    keyDownBits = 0L;
                    for(int i = 64; --i >= 0;) {
                        dirBitsX[i] &= ~clearMask[i];
                        clearMask[i] = 0;
                        dirBitsY[i] = 0;
                    }
                }
                setClipRect(g, 0, 0, width, height);
                // Sampled after the update; this is the value compared with endTime on the next
                // frame.
                nowTime = clock.now();
                // A full repaint happens only when the screen's field-1 low byte is nonzero, when
                // the one-shot redrawRequested request is set, or while paused. Otherwise the previous
                // picture stays and only the overlays below are drawn.
                if((readChunkValue(0, currentScreen, 1) & 255) != 0
                   || redrawRequested
                   || isPaused()) {
                    redrawRequested = false;
                    // flagU2 carries flagT2 through this repaint and is cleared once drawing
                    // finishes.
                    flagU2 = flagT2;
                    flagT2 = false;
                    initScreen(g);
                    switch(currentScreen) {
                        case 1:
                            showPrompt(getString(201), 2);
                            break;
                        case 2:
                            showNotice(demoModeEnabled ? getString(72) : null, 2);
                            break;
                        case 3:
                            showHelp(197, 2);
                            break;
                        case 4:
                            showHelp(197, 2);
                            break;
                        case 6:
                            showPrompt(getString(196), 3);
                            break;
                        case 8: {
                            // The list is not redrawn when inactive and the selection matches the
                            // one drawn last.
                            if(!isActive() && (isMainMenu() ? languageIndex : getStateValue()) == lastChoice) {
                                break;
                            }
                            drawPacked(GameData.screenRect, 0, 0);
                            // 16777215 is 0xFFFFFF, white.
                            fillClipRect(16777215);
                            restoreClip();
                            boolean mainMenu = isMainMenu();
                            int count = getOptionCount();
                            int selected = getStateValue();
                            int areaHeight = GameData.listHeight;
                            int rowHeight = GameData.rowHeight;
                            int top = GameData.listTop;
                            if(mainMenu) {
                                count = languageCount;
                                selected = languageIndex;
                                areaHeight = GameCanvas.HEIGHT - GameData.headerHeight - GameData.arrowGap - GameData.footerHeight
                                             - (GameData.arrowZone - (GameData.arrowBlock + GameData.listHeight) << 1) - 2;
                                if(GameData.hasBanner) areaHeight -= GameData.bannerHeight;
                                rowHeight = GameData.compactRowHeight;
                            }
                            int rowStep = rowHeight + GameData.rowSpacing;
                            // With rowHeight 20 and rowSpacing 4 the step is 24; an area of 100
                            // fits 4 rows, and with 6 options the list is 4 * 24 - 4 = 92 high,
                            // since the last row has no trailing spacing.
                            int visibleRows = areaHeight / rowStep;
                            int listHeight = min(visibleRows, count) * rowStep - GameData.rowSpacing;
                            // The main menu list is centred vertically.
                            if(mainMenu) top = (GameCanvas.HEIGHT >> 1) - (listHeight >> 1);
                            // Scrolling moves only when the selection changed, and only far enough
                            // to bring it into the visible window.
                            if(lastChoice != selected) {
                                if(selected < listScroll) listScroll = selected;
                                if(selected >= listScroll + visibleRows) listScroll = selected - visibleRows + 1;
                            }
                            if(listScroll + visibleRows > count) listScroll = max(0, count - visibleRows);
                            int shown = min(visibleRows, count);
                            if(listScroll > 0) {
                                int arrowBase = top - (GameData.arrowBlock - (GameData.arrowHeight + GameData.arrowGap)) - GameData.arrowGap;
                                int arrowY = arrowBase - GameData.arrowHeight;
                                drawLines(GameData.upArrowX, GameData.upArrowFrame, arrowY, true);
                            }
                            if(listScroll + visibleRows < count) {
                                int arrowBase = top + listHeight + (GameData.arrowZone - (GameData.arrowBlock + GameData.listHeight));
                                int arrowY = arrowBase - GameData.arrowZone;
                                drawLines(GameData.downArrowX, GameData.downArrowFrame, arrowY, false);
                            }
                            for(int row = 0; row < shown; row++) {
                                long rowRect = packRect(GameData.rowX, top + row * rowStep, GameData.rowWidth, rowHeight);
                                String label;
                                if(mainMenu) label = getLanguageNames()[row + listScroll];
                                else label = getItemLabel(row + listScroll);
                                int index = row + listScroll;
                                drawPacked(rowRect, 0, 0);
                                boolean highlighted = index == selected;
                                drawFrameDecor(highlighted, true);
                                drawString(getLayoutIndex(!highlighted, false), label, screenWidth / 2,
                                           screenHeight / 2, 3);
                                restoreClip();
                            }
                            // Remembered so the next frame can skip an unchanged list and detect
                            // moves.
                            lastChoice = selected;
                            resetDialogState();
                            break;
                        }
                        case 9:
                            showHelp(197, 2);
                            break;
                        case 10: {
                            drawBackground(9);
                            Graphics target = graphics;
                            int item;
                            int offsetX;
                            // At rest both arrows are drawn; during a slide they are left out.
                            if(scrollRows == 0) {
                                item = itemIndex;
                                offsetX = 0;
                                int arrowY = (screenHeight >> 1) - 15;
                                drawRegion(GameData.leftArrowX, arrowY, GameData.leftArrowHalfW << 1, GameData.leftArrowHalfH << 1);
                                drawSprite(target, 45, 0, 0, 0);
                                restoreClip();
                                drawRegion(GameData.rightArrowX - GameData.rightArrowHalfW, arrowY, GameData.rightArrowHalfW << 1, GameData.rightArrowHalfH << 1);
                                drawSprite(target, 45, screenWidth - 18 - 1, 0, 1);
                                restoreClip();
                            }
                            else if(-scrollRows * scrollOffset < GameCanvas.WIDTH + GameData.catalogueGap >> 1) {
                                item = menuScrollPrev;
                                offsetX = scrollOffset;
                            }
                            else {
                                item = itemIndex;
                                offsetX = scrollRows * (GameCanvas.WIDTH + GameData.catalogueGap) + scrollOffset;
                            }
                            int imageY = 0;
                            int imageHeight = 0;
                            if(catalogueImages[item] != null) {
                                imageHeight = catalogueImages[item].getHeight();
                                // Centred vertically but never above 8 pixels; anchor 17 is
                                // HCENTER | TOP.
                                imageY = max(8, (screenHeight >> 1) - (imageHeight >> 1));
                                int imageX = GameData.catalogueX + (GameData.catalogueGap >> 1);
                                target.drawImage(catalogueImages[item], offsetX + imageX, imageY, 17);
                            }
                            // The caption is drawn only under the last catalogue item.
                            if(item == catalogueImageUrls.length - 1) {
                                drawRegion(GameData.captionX + offsetX, imageY + (imageHeight >> 1), GameData.captionW,
                                           GameData.captionH);
                                drawWrappedText(target, 0, 0, screenWidth, screenHeight, getString(179), 0, 0,
                                                17, true);
                                restoreClip();
                            }
                            drawLabels(true);
                            break;
                        }
                        case 11:
                            drawLoadingBar();
                            break;
                        case 12: {
                            // Two lines when the first choice is selected, three otherwise.
                            int lines = choiceIndex == 0 ? 2 : 3;
                            showPrompt(getString(61), lines);
                            break;
                        }
                        case 13: {
                            int lines = choiceIndex == 0 ? 2 : 3;
                            showAlert(getString(203), lines, false);
                            break;
                        }
                        case 14:
                            showInfo(null, menuType);
                            break;
                        case 15:
                            showInfo(null, menuType);
                            break;
                        case 16:
                            showInfo(null, menuType);
                            break;
                        case 17:
                            showPrompt(getString(64), 2);
                            break;
                        case 18:
                            drawProgressBar(getString(201), 197, 2);
                            break;
                        case 19:
                            showPage(getString(204), getString(frameTimer + 0), frameTimer, 2, 2);
                            break;
                        case 20:
                            showPage(getString(205), getString(gameIndex + 80), gameIndex, 4, 6);
                            break;
                        case 21:
                            showPage(getString(208), getString(demoStage + 88), demoStage, 7, 6);
                            if(isDemoRunning()) drawMessage(105);
                            break;
                        case 22:
                            showPage(getString(209), getString(counter + 106), counter, 6, 6);
                            if(isDemoNotFinished()) drawMessage(105);
                            break;
                        case 23:
                            showPage(getString(-1), getString(0 - 1), 0, 0, 7);
                            break;
                        case 24:
                            showPage(getString(-1), getString(0 - 1), 0, 0, 7);
                            break;
                        case 25:
                            showLoading();
                            break;
                        case 26:
                            showInfo(null, 0);
                            break;
                        case 27:
                            showInfo(getString(196), 3);
                            break;
                        case 28:
                            showNotice(getString(129), 2);
                            break;
                        case 29:
                            showNotice(getString(129), 2);
                            break;
                        case 30: {
                            String heading = getString(129);
                            String body = getString(125);
                            drawBackground(2);
                            drawMessage(heading);
                            drawBody(body);
                            drawLabels(false);
                            break;
                        }
                        case 31:
                            showHelp(197, phaseIndex);
                            break;
                        case 32:
                            drawScene(true, true);
                            drawLabels(false);
                            break;
                        case 33:
                            drawScene(false, false);
                            drawPacked(GameData.centerRect, 0, 0);
                            drawSprite(graphics, 64, screenWidth >> 1, screenHeight >> 1, frameCounter);
                            restoreClip();
                            break;
                        case 34:
                            showAlert(getString(210), 6, false);
                            break;
                        case 35:
                            drawLoadingBar();
                            break;
                        case 36:
                            drawLoadingBar();
                            break;
                        case 37: {
                            AppTHQWWEX app = instance;
                            boolean done = false;
                            switch(splashIndex) {
                                case 0:
                                    // Each of the four splashes stays 3000 ms from splashTimer; an
                                    // index above 3 never completes.
                                    done = isSplashDone(3000, clock.now() - splashTimer);
                                    break;
                                case 1:
                                    done = isSplashDone(3000, clock.now() - splashTimer);
                                    break;
                                case 2:
                                    done = isSplashDone(3000, clock.now() - splashTimer);
                                    break;
                                case 3:
                                    done = isSplashDone(3000, clock.now() - splashTimer);
                                    break;
                                default:
                                    break;
                            }
                            if(done) {
                                if(splashIndex < 3) {
                                    // The current image is released before the next is loaded, so
                                    // the two are not held together.
                                    app.releaseSplashImage();
                                    splashIndex++;
                                    requestUpdate(true);
                                    app.loadSplashImage();
                                    break;
                                }
                                // After the last splash, active is set once and resolveConflicts
                                // runs only on that transition.
                                if(!active) {
                                    active = true;
                                    resolveConflicts();
                                }
                            }
                            break;
                        }
                        case 38:
                            if(isActive()) {
                                drawPacked(GameData.centerRect, 0, 0);
                                fillClipRect(0);
                                restoreClip();
                            }
                            break;
                        case 39:
                            fillClipRect(16777215);
                            break;
                        case 40:
                            if(isActive()) {
                                showLoading();
                            }
                            if(isActive()) {
                                if(isActive()) {
                                    drawRegion(0, GameData.splashY, GameData.splashW, GameData.splashH);
                                    graphics.drawImage(splashImage, screenWidth / 2, screenHeight / 2, 3);
                                    restoreClip();
                                }
                                drawPacked(GameData.splashTitleRect, 0, 0);
                                drawAlignedString(1, getString(219), 17);
                                restoreClip();
                                drawPacked(GameData.splashFooterRect, 0, 0);
                                fillClipRect(0);
                                drawPacked(GameData.splashTextRect, 0, 0);
                                drawWrappedText(graphics, 0, 0, screenWidth, screenHeight, getString(220), 0, 1, 3, true);
                                restoreClip();
                                restoreClip();
                            }
                            break;
                        case 41:
                            drawBackdrop(true);
                            drawLabels(false);
                            break;
                        case 42:
                            drawBackground(3);
                            drawLines(GameData.resultsX, GameData.resultsFrame, GameData.resultsY, false);
                            drawLabels(false);
                            break;
                        case 43:
                            showResult(4);
                            break;
                        case 44:
                            showResult(4);
                            break;
                        case 45: {
                            Graphics target = graphics;
                            drawBackdrop(false);
                            drawPacked(GameData.centerRect, 0, 0);
                            target.setColor(0);
                            fillRect(target, 0, 0, screenWidth, screenHeight >> 3);
                            fillRect(target, 0, screenHeight - (screenHeight >> 3), screenWidth, screenHeight >> 3);
                            restoreClip();
                            // The banner is drawn only while less than 3300 ms have passed since
                            // lastSteer.
                            if(lastSteer > currentTime() - 3300) {
                                // Banner slides in for 300 ms, stays, then slides out for the last 300 ms
                                int elapsed = currentTime() - lastSteer;
                                int slide;
                                // Worked values: elapsed 100 gives slide 200, 1500 gives 0, 3150
                                // gives 150 and 3300 gives 300, so the exit starts at 3000 ms and
                                // ends the entry offset away.
                                if(elapsed < 300) {
                                    slide = 300 - elapsed;
                                }
                                else {
                                    int left = 3300 - elapsed;
                                    if(left > 300) {
                                        slide = 0;
                                    }
                                    else {
                                        slide = -left + 300;
                                    }
                                }
                                // A slide of 300 maps to the full bannerSlide; the offset is
                                // negated so the banner moves left.
                                int shift = slide * GameData.bannerSlide / 300;
                                drawPacked(GameData.bannerOrigin, -shift, 0);
                                drawFrame(graphics, 44, 0, 0);
                                drawPacked(GameData.bannerTextRect, 0, 0);
                                // The low bit of lastSteer picks the name: even shows the
                                // opponent, odd the player.
                                drawString(0, (lastSteer & 1) == 0 ? opponent.name : player.name, screenWidth >> 1, 0, 1);
                                restoreClip();
                                restoreClip();
                            }
                            if(aiProfile == 0) {
                                int centerX = GameData.viewX + (GameData.viewW >> 1);
                                int centerY = GameData.viewY + (GameData.viewH >> 1);
                                // Over six frames from aiBaseRate the outer sprites close from 55
                                // pixels out to the centre while the 34 sprites move from the
                                // centre out to 64. At step 3 spread is 27 and reach is 32; min
                                // holds the final pose once six frames have passed.
                                int step = min(6, frameCounter - aiBaseRate);
                                int spread = 55 * (6 - step) / 6;
                                int reach = step * 64 / 6;
                                drawSprite(target, 28, centerX - spread, centerY, 0);
                                drawSprite(target, 30, centerX + spread, centerY, 0);
                                drawFrame(target, 22, centerX, centerY);
                                drawSprite(target, 27, centerX - spread, centerY, 0);
                                drawSprite(target, 27, centerX + spread, centerY, 2);
                                drawSprite(target, 34, centerX + reach, centerY, 1);
                                drawSprite(target, 34, centerX - reach, centerY, 0);
                                drawFrame(target, 22, centerX, centerY);
                                drawFacingSprite(centerX, centerY, struggleMeter);
                                drawFrame(target, 25, centerX, centerY);
                            }
                            if(sequenceStep != -1) {
                                // The pose is forced to 6 on every painted frame while a menu is
                                // pending.
                                player.animation = 6;
                            }
                            if(flagU && Animation.getCurrent() != null) {
                                if(!announcerActive && !announcerTurn) {
                                    requestUpdate(true);
                                    drawPacked(GameData.tickerRect, 0, 0);
                                    dialogBox.paint(graphics, 0, 0);
                                    restoreClip();
                                    drawString(0, speakerName, GameData.tickerX, GameData.tickerY - fontHeight(0) / 3, 20);
                                }
                                else {
                                    requestUpdate(true);
                                    drawPacked(GameData.tickerFrameRect, 0, 0);
                                    // 14935011 is 0xE3E3E3 for the frame, then 1118481 (0x111111)
                                    // for what follows.
                                    fillBackground(14935011);
                                    drawRegion(1, 1, screenWidth - 2, screenHeight - 2);
                                    fillBackground(1118481);
                                    restoreClip();
                                    restoreClip();
                                    drawPacked(GameData.tickerRect, 0, 0);
                                    dialogBox.paint(graphics, 0, 0);
                                    restoreClip();
                                }
                            }
                            if(announcerActive) {
                                drawMenuList(5, 0);
                            }
                            drawLabels(false);
                            break;
                        }
                        case 46:
                            drawBackdrop(true);
                            drawLabels(false);
                            drawPacked(GameData.centerRect, 0, 0);
                            drawSprite(graphics, 64, screenWidth >> 1, screenHeight >> 1, frameCounter);
                            restoreClip();
                            break;
                        case 47:
                            showInfo(getString(72), 2);
                            break;
                        case 48:
                            showHelp(197, 0);
                            break;
                        case 49:
                            showInfo(getString(72), 2);
                            break;
                        case 50:
                            showHelp(197, 2);
                            break;
                        case 51: {
                            drawLoadingBar();
                            int loaded = loadProgress;
                            drawPacked(GameData.progressRect, 0, 0);
                            drawFrameDecor(false, false);
                            saveClip(graphics);
                            // The fill width runs from one eighth of progressWidth at loaded 0 to
                            // the full width at 20. With width 160 and loaded 10 it is (160 + 560)
                            // / 8 = 90. pushClip and popClip keep the outer clip intact for
                            // restoreClip.
                            setClipRect(graphics, 0, 0, (GameData.progressWidth + GameData.progressWidth * 7 * loaded / 20) / 8, GameData.progressHeight);
                            drawFrameDecor(true, false);
                            restoreClip(graphics);
                            restoreClip();
                            break;
                        }
                        case 52: {
                            Graphics target = graphics;
                            if(isActive()) {
                                drawPacked(GameData.screenRect, 0, 0);
                                fillClipRect(16777215);
                                drawPacked(GameData.logoRect, 0, 0);
                                drawFrame(target, 69, screenWidth / 2, screenHeight / 2);
                                restoreClip();
                                drawPacked(GameData.loadingTextRect, 0, 0);
                                int layout = getLayoutIndex(true, false);
                                drawString(layout, ".", 2048, 2048, 0);
                                drawText(target, 0, 0, screenWidth, screenHeight, getLocalizedString(1), layout, layout, 17);
                                restoreClip();
                                resetDialogState();
                                restoreClip();
                            }
                            break;
                        }
                        case 53:
                            showHelp(197, 2);
                            break;
                        case 54:
                            showInfo(getString(196), 3);
                            break;
                        case 55:
                            showHelp(197, 0);
                            break;
                        case 56:
                            showHelp(197, phaseIndex);
                            break;
                        case 57:
                            showHelp(197, 0);
                            break;
                        case 58:
                            showHelp(197, 0);
                            break;
                        case 59:
                            showHelp(197, 0);
                            break;
                        case 60:
                            drawProgressBar(getString(57), 198, 2);
                            break;
                        case 61:
                            showHelp(197, 2);
                            break;
                        case 62:
                            showInfo(getString(72), 2);
                            break;
                        case 63:
                            showInfo(getString(196), 2);
                            break;
                        default:
                            break;
                    }
                    drawLoadingScreen();
                    flagU2 = false;
                    flagX = true;
                }
                popKeyEvent();
                // The pause state is checked again after the frame, so a pause that took effect
                // during it is painted over the frame just drawn.
                if(isPaused()) {
                    initScreen(g);
                    paint(g);
                    drawLoadingScreen();
                }
            }
            // Drawn after the frame so it covers it: a 0x666666 fill with 20 lines of text,
            // shifted up half the screen per loadStep.
            if(charSet != null) {
                g.setColor(6710886);
                fillRect(g, 0, 0, width, height);
                int textHeight = fontHeight(loadIndex) * 20;
                drawText(g, 0, -loadStep * GameCanvas.HEIGHT / 2, width, textHeight, charSet, loadIndex,
                         loadIndex, 6);
            }
            // A nonempty value is shown as text on a 0xFF0000 fill; otherwise the top half turns
            // 0x00FF00.
            if(baseUrl != null) {
                if(baseUrl.length() > 0) {
                    Graphics saved = graphics;
                    // The static graphics is swapped to g so helpers that draw through it target
                    // g, then restored.
                    graphics = g;
                    drawPacked(GameData.screenRect, 0, 0);
                    fillClipRect(16711680);
                    int layout = getLayoutIndex(true, true);
                    drawText(g, 0, 0, screenWidth, screenHeight, baseUrl, layout, layout, 20);
                    restoreClip();
                    graphics = saved;
                }
                else {
                    g.setColor(65280);
                    fillRect(g, 0, 0, width, height >> 1);
                }
            }
        }
    }


    private static final void paint(final Graphics graphics) {
        // The caller's Graphics is swapped in so the helpers draw to it, then the previous one is
        // restored.
        final Graphics graphics2 = AppTHQWWEX.graphics;
        AppTHQWWEX.graphics = graphics;
        drawRegion(0, 0, GameCanvas.WIDTH, GameCanvas.HEIGHT);
        fillClipRect(16777215);
        final int forColor = getLayoutIndex(true, true);
        drawText(AppTHQWWEX.graphics, 0, 0, AppTHQWWEX.screenWidth, AppTHQWWEX.screenHeight, getLocalizedString(0), forColor, forColor, 3);
        drawDialog(true, getLocalizedString(5), null, true, true);
        restoreClip();
        AppTHQWWEX.graphics = graphics2;
    }

    private static boolean isPaused() {
        return AppTHQWWEX.gameState == 2;
    }

    private static void resume(final boolean b) {
        AppTHQWWEX.frameStartTime = 0L;
        releaseHeldKeys();
        // Time and held keys are reset even when the game was not paused.
        if (AppTHQWWEX.gameState == 2) {
            AppTHQWWEX.gameState = 1;
            AppTHQWWEX.clock.start();
            startThread(4);
            AppTHQWWEX.paused = false;
            for (int i = 0; i < 1; ++i) {
                if (AppTHQWWEX.layers2[0] != null) {
                    AppTHQWWEX.layers2[0].resume();
                }
            }
            requestUpdate(true);
            ((Canvas) AppTHQWWEX.canvas).repaint();
        }
    }

    private static void setLocked(final boolean busy) {
        AppTHQWWEX.busy = busy;
    }

    private static void pause() {
        // Ignored while setLocked(true) holds, and only a running game (state 1) can pause.
        if (!AppTHQWWEX.busy && AppTHQWWEX.gameState == 1) {
            AppTHQWWEX.gameState = 2;
            AppTHQWWEX.frameStartTime = 0L;
            releaseHeldKeys();
            AppTHQWWEX.paused = true;
            for (int i = 0; i < 1; ++i) {
                if (AppTHQWWEX.layers2[0] != null) {
                    AppTHQWWEX.layers2[0].pause(true);
                }
            }
            requestUpdate(true);
            AppTHQWWEX.clock.pause();
            clearThread(4);
            ((Canvas) AppTHQWWEX.canvas).repaint();
        }
    }

    static final int currentTime() {
        return AppTHQWWEX.clock.now();
    }

    private static int getScreenTime() {
        // Elapsed time since the screen started, capped at its span, e.g. start 1000, end 4000 and
        // clock 5000 give 3000.
        return min(AppTHQWWEX.clock.now() - AppTHQWWEX.startTime, AppTHQWWEX.endTime - AppTHQWWEX.startTime);
    }

    /**
     * -128 marks an empty slot; slot 0 falls back to slot 5, and null means both are empty.
     */
    private static String getLeftKeyText() {
        int value = AppTHQWWEX.angleTable2[0];
        if (value == -128) {
            value = AppTHQWWEX.angleTable2[5];
        }
        if (value == -128) {
            return null;
        }
        return getLabelText(value);
    }

    /**
     * Slot 1 falls back to slot 3, with the same -128 empty marker.
     */
    private static String getRightKeyText() {
        int value = AppTHQWWEX.angleTable2[1];
        if (value == -128) {
            value = AppTHQWWEX.angleTable2[3];
        }
        if (value == -128) {
            return null;
        }
        return getLabelText(value);
    }

    private static boolean useSlot(final int n) {
        final int value = AppTHQWWEX.angleTable2[n];
        if (value == -128) {
            return false;
        }
        activate(value);
        return true;
    }

    private static int currentFrame() {
        return AppTHQWWEX.cursorPositions[AppTHQWWEX.currentScreen];
    }

    private static int getItemType(final int n) {
        // Indexes past the option count report the same empty marker as an unused slot.
        if (AppTHQWWEX.defaultOptionCount <= n) {
            return -128;
        }
        return AppTHQWWEX.menuIndexes[n];
    }

    static final void requestUpdate(final boolean b) {
        AppTHQWWEX.redrawRequested = true;
        // A true argument raises flagT2, but a false one never clears it.
        AppTHQWWEX.flagT2 = (b || AppTHQWWEX.flagT2);
    }

    static final boolean isActive() {
        return AppTHQWWEX.flagU2 || isPaused();
    }

    private static final void switchTo(final int currentScreen, final boolean b) {
        final int currentScreen2 = AppTHQWWEX.currentScreen;
        // Keep the chain of back links between screens up to date
        if (!b) {
            // If the target screen already has a back link, this is a return: the links are
            // cleared from the current screen back toward the target, stopping early at screen 0.
            if (AppTHQWWEX.actions[currentScreen] != 0) {
                int i = currentScreen2;
                while (i != currentScreen) {
                    if (i == 0) {
                        break;
                    }
                    final int n = AppTHQWWEX.actions[i];
                    AppTHQWWEX.actions[i] = 0;
                    i = n;
                }
            }
            else {
                // A first visit records the screen it was entered from, so 0 in actions means no
                // back link.
                AppTHQWWEX.actions[currentScreen] = currentScreen2;
            }
        }
        else {
            AppTHQWWEX.actions[currentScreen2] = 0;
        }
        // flagY stays true while the switch is in progress.
        AppTHQWWEX.flagY = true;
        // Read before currentScreen changes, so the leaving commands come from the old screen; its
        // top byte runs only once until flagV2 is cleared below.
        final int n2 = readChunkValue(0, AppTHQWWEX.currentScreen, 0);
        if (!AppTHQWWEX.flagV2) {
            handleCommand(n2 >>> 24);
            AppTHQWWEX.flagV2 = true;
        }
        handleCommand(n2 >> 8 & 0xFF);
        if (AppTHQWWEX.activeScreen != null) {
            Animation.stopAll();
        }
        AppTHQWWEX.activeScreen = null;
        AppTHQWWEX.oLimit = 0;
        AppTHQWWEX.oMarker = 0;
        clearSelection();
        AppTHQWWEX.lastKeyCode = 0;
        AppTHQWWEX.lastKeyTime = 0;
        clearKeyQueue();
        AppTHQWWEX.currentScreen = currentScreen;
        AppTHQWWEX.flagV2 = false;
        AppTHQWWEX.flagX = false;
        AppTHQWWEX.flagW = false;
        // Bits 16 to 23 of the new screen's word are its entry command, run after currentScreen is
        // updated.
        handleCommand(readChunkValue(0, AppTHQWWEX.currentScreen, 0) >> 16 & 0xFF);
        final int n3 = readChunkValue(0, AppTHQWWEX.currentScreen, 2) & 0xFF;
        if (n3 == 1) {
            refreshMenuLabel();
        }
        else if (n3 == 2) {
            AppTHQWWEX.oLimit = getOptionCount();
            // Clamp the selected option to the last available one
            if ((AppTHQWWEX.oMarker = getStateValue()) >= AppTHQWWEX.oLimit) {
                // With no options oLimit is 0, so a non-negative marker becomes -1.
                setOption(AppTHQWWEX.oMarker = AppTHQWWEX.oLimit - 1);
            }
        }
        propagateAll();
        AppTHQWWEX.clock.reset();
        AppTHQWWEX.startTime = AppTHQWWEX.clock.now();
        // When the condition fails, endTime keeps its value from the previous screen.
        if (checkCondition(lookupFlags(64) & 0xFF)) {
            // The unsigned top 16 bits give the time limit, e.g. 3000 with startTime 500 gives
            // endTime 3500; 0 means no limit.
            final int n4 = readChunkValue(0, AppTHQWWEX.currentScreen, 1) >>> 16;
            if (n4 > 0) {
                AppTHQWWEX.endTime = AppTHQWWEX.startTime + n4;
            }
            else {
                AppTHQWWEX.endTime = Integer.MAX_VALUE;
            }
        }
        AppTHQWWEX.flagY = false;
        // The stronger update is requested only when the screen actually changed.
        requestUpdate(currentScreen2 != currentScreen);
    }

    private static final boolean tryUse(final int n) {
        if (AppTHQWWEX.angleTable2[n] != -128) {
            useSlot(n);
            releaseHeldKeys();
            return true;
        }
        return false;
    }

    private static void setPending(final int errorCode) {
        AppTHQWWEX.errorCode = errorCode;
    }

    private static boolean applyPending() {
        return AppTHQWWEX.errorCode != -1 && activate(AppTHQWWEX.errorCode);
    }

    private static boolean activate(final int slot) {
        // Clearing the pending slot first means applyPending can fire a slot at most once.
        AppTHQWWEX.errorCode = -1;
        // Re-activating the slot already showing restarts it instead of running its commands
        // again.
        if (AppTHQWWEX.activeScreen != null && AppTHQWWEX.activeScreen.getId() == slot) {
            AppTHQWWEX.activeScreen.restart();
            resetState();
            return true;
        }
        final int currentScreen = AppTHQWWEX.currentScreen;
        final int lookupFlags = lookupFlags(slot);
        // The low byte is a condition, bits 8 to 15 a command, and the signed bits from 16 up go
        // to runCommand.
        if (!checkCondition(lookupFlags & 0xFF)) {
            return false;
        }
        handleCommand(lookupFlags >> 8 & 0xFF);
        // The command must not have switched to another screen
        return currentScreen == AppTHQWWEX.currentScreen && runCommand(lookupFlags >> 16);
    }

/**
 * This is the MIDlet and its worker. All state is static, and instance holds the running MIDlet.
 */

	private static final boolean runCommand(int paramInt1) {

		// 0 does nothing and reports false. -3 does nothing and reports true.
		if (paramInt1 == 0)
			return false;
		if (paramInt1 == -3)
			return true;
		if (paramInt1 == -2) {
			int i = cursorPositions[currentScreen];
			activate(menuIndexes[i]);
		} else if (paramInt1 == -1) {
			currentScreen = 0;
			clearSelection();
			AppTHQWWEX.exitApp();
		} else if (paramInt1 == -4) {
			int i = actions[currentScreen];
			switchTo(i, true);
		} else if (paramInt1 >= 64) {
			// Commands from 64 up index chunk 2, which gives the first row in chunk 3. Each chunk
			// 3 row holds a condition in bits 0-7, a command in bits 8-15 and a follow-up command
			// in bits 16-31, which runs recursively.
			paramInt1 -= 64;
			int i = readChunkValue(2, paramInt1, 0);

			// scan the command chain until an entry whose condition holds
			while (true) {
				paramInt1 = i;
				int j = readChunkValue(3, paramInt1, 0);
				// A condition byte of 0 always holds, because checkCondition returns true for
				// unlisted codes.
				if (checkCondition(j & 0xFF)) {

					handleCommand((j >> 8) & 0xFF);

					paramInt1 = (j >>> 16);
					boolean v1 = runCommand(paramInt1);
					return true;
				}
				i++;
			}
		} else {
			switchTo(paramInt1, false);
		}

		return true;
	}

	private static final boolean checkCondition(final int paramInt) {

		boolean v1 = true;

		// Only the low 7 bits choose the test. Any code not listed here, including 0, counts as
		// true.
		switch (paramInt & 127) {
			case 1:
				v1 = flagX;
				break;
			case 2:
				v1 = catalogueEnabled;
				break;
			case 30:
				v1 = isFirstPlayer();
				break;
			case 22:
				v1 = isDemoNotFinished();
				break;
			case 18:
				v1 = (connectionState == 2);
				break;
			case 19:
				v1 = (connectionState > 0);
				break;
			case 29:
				v1 = isPlayerTurn();
				break;
			case 36:
				v1 = isMenuActive(groupId);
				break;
			case 34:
				v1 = (choiceIndex == 2);
				break;
			case 12:
				v1 = labelFour != null;
				break;
			case 11:
				v1 = isDialogConfirmed();
				break;
			case 16:
				{
					int stateValue = AppTHQWWEX.getStateValue();
					v1 = stateValue == 2;
				}
				break;
			case 13:
				v1 = languageCount > 1;
				break;
			case 4:
				{
					int i = cursorPositions[currentScreen];
					int j = getItemType(i);
					v1 = j == 31 || j == 32 || j == 33;
				}
				break;
			case 3:
				v1 = isMenuActive(dialogChoice);
				break;
			case 37:
				v1 = simpleMoreGamesOpened;
				break;
			case 5:
				v1 = dirty3;
				break;
			case 38:
				v1 = isMenuActive(moreGamesResult);
				break;
			case 35:
			case 40:
				v1 = simpleMoreGamesEnabled;
				break;
			case 8:
				v1 = isMenuActive(confirmIndex);
				break;
			case 20:
				v1 = isBlockedItem(currentItem);
				break;
			case 41:
			case 25:
			case 9:
			case 23:
				v1 = true;
				break;
			case 24:
				v1 = running && active;
				break;
			case 26:
				v1 = pendingValueD == 0;
				break;
			case 17:
				v1 = menuIndex == 0;
				break;
			case 15:
				v1 = !isBitClear(menuIndex);
				break;
			case 6:
			case 31:
			case 39:
			case 10:
				v1 = false;
				break;
			case 7:
				v1 = freeContentEnabled;
				break;
			case 21:
				v1 = isDemoRunning();
				break;
			case 32:
				v1 = flagU;
				break;
			case 33:
				v1 = !isFireKey(matchId);
				break;
			case 28:
				v1 = player.canLeaveRing();
				break;
			case 14:
				v1 = (AppTHQWWEX.getStateValue() != languageIndex);
				break;
			case 27:
				v1 = player.canEnterRing();
				break;
		}

		// codes above 127 test the negated condition
		if (paramInt > 0x7F) {
			if (!v1) {
				return true;
			} else {
				return false;
			}
		}

		return v1;
	}

	private static void updateSelection() {
		if (activeScreen != null) {
			final int v1 = activeScreen.selectedIndex();
			if (lastSelected != v1) {
				removeSelected(angleTable2[0]);
				removeSelected(angleTable2[5]);
				if (v1 != -128) {
					lastSelected = v1;
					addSelected(v1);
				} else {
					lastSelected = -128;
					resolveConflicts();
				}
				requestUpdate(true);
			}

		}
	}

	final static void resolveConflicts() {

		if (flagY) {
			return;
		}

		final byte v1[] = selectionMasks[currentScreen];
		int v2 = 0;
		int v3 = 0;

		// The 9 mask bytes cover 72 slots, and slot = byte * 8 + bit, so byte 2 bit 3 is slot 19.
		// The screen is rebuilt as soon as one masked slot's selection disagrees with its
		// condition.
		label: while (v2 < 9) {

			final int v4 = v1[v2];

			int v5 = v2 << 3;

			for (int v6 = 0; v6 < 8; ++v6, ++v5) {
				if ((v4 & (1 << v6)) == 0) {
					continue;
				}

				final int v7 = lookupFlags(v5);

				if (checkCondition(v7 & 0xFF)) {
					if (!isSelected(v5)) {
						v3 = 1;
						break label;
					}

					continue;
				}

				if (!isSelected(v5)) {
					continue;
				}

				v3 = 1;
				break label;
			}

			++v2;
		}

		if (v3 != 0) {
			clearSelection();
			propagateAll();
			requestUpdate(true);
		}
	}

	private static final int lookupFlags(final int i1) {

		int v1 = -1;
		int v2 = 0;
		// The key packs the screen into the low 16 bits and the slot above them. A slot with no
		// row yields 0, a condition that always holds.
		final int v3 = currentScreen | ((i1) << 16);
		final int v4 = ((chunkOffsets[4] & 0xFFFF));

		for (int v5 = 0; v5 < v4; ++v5) {
			final int v6 = readChunkValue(4, v5, 0);
			if (v6 == v3) {
				v2 = v5;
				v1 = v2;
				break;
			}
		}

		int v7 = v1;

		if (v1 == -1)
			return 0;
		else
			return readChunkValue(4, v7, 1);
	}

	private static final void propagateAll() {

		// The first pass adds type-2 slots (menu options) and the second adds the rest. The cursor
		// is clamped between the two passes, once the option count is final.
		int i = 1;

		do {
			final byte v1[] = selectionMasks[currentScreen];
			int v2 = 0;

			while (v2 < 9) {
				final int v3 = v1[v2];
				int v5 = v2 << 3;

				int v7 = 0;
				while (v7 < 8) {
					int v8 = v3 & (1 << v7);
					if (v8 != 0) {
						final int v9 = readChunkValue(1, v5, 0);

						int v10;
						if (v9 == 2) {
							v10 = 1;
						} else {
							v10 = 0;
						}

						if ((i != 0 && v10 != 0 || i == 0 && v10 == 0)) {
							if (checkCondition(lookupFlags(v5) & 0xFF)) {
								addSelected(v5);
							}
						}
					}
					v7++;
					v5++;
				}

				++v2;
			}

			if (i == 0)
				break;
			final int v11 = cursorPositions[currentScreen];

			if (v11 > 0 && v11 > defaultOptionCount - 1) {
				cursorPositions[currentScreen] = max(defaultOptionCount - 1, 0);
			}

			i = 0;
		} while (true);

		// -128 differs from any real index, so updateSelection is forced to reapply the canvas
		// selection.
		lastSelected = -128;
		updateSelection();
	}

	/**
	 * Type 2 appends to the option list. Any other type owns the single entry angleTable2[type],
	 * so a new slot of that type replaces the old one.
	 */
	private static void addSelected(final int i1) {

		final int v1 = readChunkValue(1, i1, 0);
		if (v1 == 2) {
			menuIndexes[defaultOptionCount++] = i1;
		} else {
			angleTable2[v1] = i1;
		}
	}

	private static void removeSelected(final int i1) {

		// -128 marks an empty entry.
		if (i1 == -128) {
			return;
		}

		final int v1 = readChunkValue(1, i1, 0);

		if (v1 == 2) {
			for (int v2 = 0; v2 < defaultOptionCount; ++v2) {
				if (menuIndexes[v2] == i1) {
					// This shifts the remaining entries left by one so the option list stays
					// contiguous.
					System.arraycopy(menuIndexes, v2 + 1, menuIndexes, v2, menuIndexes.length - (v2 + 1));

					--defaultOptionCount;
					break;
				}
			}
		} else {
			angleTable2[v1] = -128;
		}
	}

	private static final boolean isSelected(int v5) {

		final int v1 = readChunkValue(1, v5, 0);

		if (v1 == 2) {
			int v3 = 0;

			while (v3 < defaultOptionCount) {
				if (menuIndexes[v3] == v5) {

					boolean v4 = true;
					return v4;

				} else {
					++v3;
				}
			}
		} else if (angleTable2[v1] == v5) {
			return true;
		}

		return false;
	}

	private static final void clearSelection() {

		defaultOptionCount = 0;

		for (int v1 = 0; v1 < angleTable2.length; ++v1) {
			angleTable2[v1] = -128;
		}
	}

	private static void openPlatformUrl() {
		// A null messageText does nothing, and a failed platform request is ignored.
		if (messageText != null)
			try {
				MIDlet midlet = AppTHQWWEX.instance;
				midlet.platformRequest(messageText);
			} catch (Exception v1) {
			}
	}

	static int unpackX(final int i1) {

		// Bits 0-8 hold the magnitude and bit 9 the sign, scaled by 8, so values run from -4088 to
		// 4088. For example, 0x205 gives -40.
		final int v1 = ((i1) & 0x1FF) << 3;

		if ((i1 & 1 << 9) == 0) {
			return v1;
		} else {
			return -v1;
		}
	}

	private static int unpackZ(final int i1) {

		// Same layout as unpackX, using bits 10-18 with the sign in bit 19.
		final int v1 = ((i1 >> 10) & 0x1FF) << 3;

		if ((i1 & 1 << 19) == 0) {
			return v1;
		} else {
			return -v1;
		}
	}

	static int unpackY(final int i1) {

		// Same layout as unpackX, using bits 20-28 with the sign in bit 29.
		final int v1 = ((i1 >> 20) & 0x1FF) << 3;

		if ((i1 & 1 << 29) == 0) {
			return v1;
		} else {
			return -v1;
		}
	}

	private static boolean isNear(int x1, int y1, int x2, int y2, int rangeX, int rangeY) {
		// Both ranges are exclusive.
		if(abs(x2 - x1) < rangeX && abs(y2 - y1) < rangeY) {
			return true;
		} else {
			return false;
		}
	}

	static int snapHeading(final int i1) {
		// A full turn is 512 units, and this rounds to the nearest quarter turn. For example, 200
		// gives 256, and 500 wraps to 0.
		return ((i1 + 64 >> 7) & 3) << 7;
	}

	static boolean isNear(int x1, int z1, int x2, int z2, int radius) {
		// Shifting by 6 before squaring keeps the products in int range, at the cost of 64-unit
		// precision. The bound is strict.
		int dx = (x1 - x2) >> 6;
		int dz = (z1 - z2) >> 6;
		if (dx * dx + dz * dz < (radius >> 6) * (radius >> 6)) {
			return true;
		}
		return false;
	}

	/**
	 * The result is in 512-units-per-turn, and a negative low half mirrors it to 512 - angle. A
	 * packed value of 0 gives 0.
	 */
	static final int angle(int x, int z) {
		long v3 = packLong(x, z);

		if (v3 == 0) {
			return 0;
		}

		int hi = (int) (v3 >> 32);

		int lo = (int) v3;
		int absLo = lo < 0 ? -lo : lo;

		int angle;
		if (hi >= 0) {
			angle = 64 - fixedAtan(fixedDiv(hi - absLo, hi + absLo));
		} else {
			angle = 192 - fixedAtan(fixedDiv(hi + absLo, absLo - hi));
		}

		if (lo < 0) {
			angle = 512 - angle;
		}

		return angle;
	}

	/**
	 * The result is in (-256, 256], the shortest signed turn. For example, a=10 and b=500 give 22.
	 */
	static final int angleDiff(final int a, final int b) {
		final int v2 = a - b;

		if (v2 > 256) {
			return v2 - 512;
		}

		if (v2 > -256) {
			return v2;
		}

		return v2 + 512;
	}

	/**
	 * This returns i1 when it is positive and 0 otherwise. For example, 7 gives 7 and -5 gives 0.
	 */
	static final int ease(final int i1) {
		return i1 & (-i1 >> 31);
	}

	static final int setBits(final int i1, final int i2, final boolean z1) {
		if (z1) {
			return i1 | i2;
		} else {
			return i1 & ~i2;
		}
	}

	/**
	 * The seed advances on every call, and the mask keeps the value non-negative, so the result is
	 * in [0, i1). i1 must be positive.
	 */
	private static int nextRandom(final int i1) {

		++randomSeed;
		return (((randomSeed ^ 0xDEECE66D) * -554899859 + 11 & 0x7FFFFFFF) % i1);
	}

	private static void advanceStage() {
		final int v1 = countLoadSteps(false);

		setRy(v1);
	}

	/**
	 * A missing array always counts as stale.
	 */
	private static boolean isStale(final int[] i1, final long l1) {

		if (i1 == null) {
			return true;
		}

		final long v1 = checksum(i1);

		if (v1 != l1) {
			return true;
		}

		return false;
	}

	private static void refreshScene() {
		if (isStale(player.trail, frontChecksum)) {
			frontTexture = null;
		}

		if (isStale(opponent.trail, altKey)) {
			altTexture = null;
		}

		int v1 = 0;

		switch (arenaIndex) {
			case 0:
				v1 = 11670546;
				break;
			case 1:
				v1 = 6652394;
				break;
			case 2:
				v1 = 6439302;
				break;
			case 3:
				v1 = 3176050;
				break;
			case 4:
				v1 = 4485000;
				break;
			case 5:
				v1 = 15758341;
				break;
			case 6:
				v1 = 10919315;
				break;
		}

		// Re-pointing to altTable or changing entry 13 drops activeTexture, so loadTextures
		// rebuilds it. A cupIndex outside 0..6 stores 0.
		if (tableHash != 269598984 || activeTable[13] != v1) {
			tableHash = 269598984;
			activeTable = altTable;
			activeTable[13] = v1;
			activeTexture = null;
		}

		final int v2 = loadTextures(false);

		final int v3 = loadMeshes(false);

		final int v4 = loadAnimations(false);

		// The remaining weight of all stages is passed to setRy.
		final int v5 = (v2 + v3) + v4;
		setRy(v5);
	}

	private static int countLoadSteps(final boolean z1) {

		final int v1;

		if (z1) {
			v1 = 0;
		} else {
			v1 = 1;
		}

		// Counting starts at 1 to suppress loading, so that 1 is taken off again. For example, if
		// only the world is missing, loadScene(1) gives 2 and this returns 1.
		return loadScene(v1) - v1;
	}

	private static int loadTextures(final boolean z1) {

		final int v1;

		if (z1) {
			v1 = 0;
		} else {
			v1 = 1;
		}

		int v2 = v1;

		if (tableVariant != arenaIndex) {

			if (v2 == 0) {
				tableVariant = arenaIndex;
				loadResource(stageTexturePath, false, 128);
				decodeImage(0, -1);
				decodeImage(1, -1);

				switch (arenaIndex) {
					case 0:
						decodeImage(2, -1);
						decodeImage(3, -1);
						decodeImage(4, -1);
						break;
					case 1:
						decodeImage(5, -1);
						decodeImage(6, -1);
						break;
					case 2:
						decodeImage(7, -1);
						decodeImage(8, -1);
						break;
					case 3:
						decodeImage(9, -1);
						decodeImage(10, -1);
						decodeImage(11, -1);
						decodeImage(12, -1);
						break;
					case 4:
						decodeImage(13, -1);
						decodeImage(14, -1);
						break;
					case 5:
						decodeImage(6, -1);
						decodeImage(15, -1);
						decodeImage(16, -1);
						break;
					case 6:
						decodeImage(17, -1);
						decodeImage(18, -1);
						break;
				}
				switch (arenaIndex) {
					case 0:
					case 1:
					case 2:
						// Cups 0-2 use mask 14 and the rest use 2.
						appearanceMask = 14;
						break;
					case 3:
						appearanceMask = 2;
						break;
					case 4:
						appearanceMask = 2;
						break;
					case 5:
						appearanceMask = 2;
						break;
					case 6:
						appearanceMask = 2;
						break;
				}
				if (atlasImage == null) {
					// An RGB image: atlasPixels must hold at least 128 * 128 * 3 bytes.
					atlasImage = new Image2D(Image2D.RGB, 128, 128);
				}

				atlasImage.set(0, 0, 128, 128, atlasPixels);

				final Texture2D v3 = new Texture2D(atlasImage);
				// Texels are drawn without lighting or alpha blending.
				v3.setBlending(Texture2D.FUNC_REPLACE);
				appearance.setTexture(0, v3);
				final PolygonMode v4 = new PolygonMode();
				v4.setPerspectiveCorrectionEnable(false);
				appearance.setPolygonMode(v4);
				final CompositingMode v5 = new CompositingMode();
				v5.setBlending(CompositingMode.REPLACE);
				appearance.setCompositingMode(v5);

				if (groundAppearance == null) {
					groundAppearance = groundMesh.getAppearance(0);
				}
				groundAppearance.setTexture(0, v3);

				final int v6 = progress[1];
				progress[1] = v6 + 15;

			}

			v2 += 1 * 15;
		}

		if (activeTable != null && activeTexture == null) {
			if (v2 == 0) {
				// The first call only starts loading, and later calls poll loadSegments until it
				// finishes. Only then is busy cleared.
				if (!loadingTexture) {
					loadingTexture = true;
					loadStartScreen();
				} else if (loadSegments(activeTable)) {
					loadingTexture = false;

					if (textureImage == null) {
						textureImage = new Image2D(Image2D.RGB, 64, 64);
					}
					textureImage.set(0, 0, 64, 64, atlasPixels);
					activeTexture = new Texture2D(new Image2D(Image2D.RGB, 64, 64, atlasPixels));
					activeTexture.setBlending(Texture2D.FUNC_REPLACE);

				}
				final int v7 = progress[1];
				progress[1] = v7 + 15;
			}

			// This is 15 per pair of table entries, plus 15. For example, a 28-entry table weighs
			// 225.
			v2 += ((activeTable.length / 2 * 15) + (1 * 15));

		}
		return v2 - v1;
	}

	private static int loadMeshes(final boolean z1) {
		final int v1;
		if (z1) {
			v1 = 0;
		} else {
			v1 = 1;
		}

		return loadMeshSteps(v1) - v1;
	}

	private static int loadAnimations(final boolean z1) {
		final int v1;

		if (z1) {
			v1 = 0;
		} else {
			v1 = 1;
		}

		return loadAnimationSteps(v1) - v1;
	}

	private static void swapIfUnflipped() {
		if (!flagZ)
			swapBuffers();
	}

	private static void swapIfFlipped() {
		if (flagZ)
			swapBuffers();
	}

	/**
	 * This exchanges the table hash, the variant and the texture with the CPU unit, and flagZ
	 * records which side is active. The two wrappers above call it only when flagZ is in the wrong
	 * state.
	 */
	private static void swapBuffers() {
		flagZ = !flagZ;

		int tmpHash = opponent.lastStepTime;
		opponent.lastStepTime = tableHash;
		tableHash = tmpHash;

		int tmpVariant = opponent.tickCounter;
		opponent.tickCounter = savedVariant;
		savedVariant = tmpVariant;

		Texture2D tmpTex = altTexture;
		altTexture = activeTexture;
		activeTexture = tmpTex;
	}

	// performs the next pending load step when phase is 0; returns the remaining step weight
	private static int loadScene(int phase) {
		try {

			if (camera == null) {
				if (phase == 0) {
					transform = new Transform();
					graphics3D = Graphics3D.getInstance();
					camera = new Camera();
					background = new Background();
					final int v4 = progress[1];
					progress[1] = v4 + 5;
				}
				phase += 5;
			}

			if (mesh == null) {
				if (phase == 0) {
					final Object3D[] v4 = Loader.load(stageModelPath);

					mesh = (Mesh) v4[0].find(10);
					appearance = mesh.getAppearance(0);

					final int v5 = progress[1];
					progress[1] = v5 + 45;
				}

				phase += 45;
			}

			if (meshes[meshes.length - 1] == null) {
				if (phase == 0) {
					Object3D[] v4;
					if (characterIndex == 0) {
						v4 = Loader.load(mainModelUrl);
					} else {
						// Character 0 comes from mainModelUrl, and character n from "/character" +
						// n + ".m3g".
						v4 = Loader.load(resourcePath(
								new StringBuffer().append("/character").append(characterIndex).append(".m3g")
										.toString()));
					}
					characterMesh = (Mesh) v4[0].find(1);

					// The first character loaded creates the one appearance that all characters
					// share.
					if (appearance2 == null) {
						appearance2 = characterMesh.getAppearance(0);

						CompositingMode v6 = new CompositingMode();
						v6.setBlending(CompositingMode.REPLACE);
						appearance2.setCompositingMode(v6);
						PolygonMode v7 = new PolygonMode();
						v7.setCulling(PolygonMode.CULL_BACK);
						v7.setPerspectiveCorrectionEnable(false);
						appearance2.setPolygonMode(v7);

					}
					characterMesh.setAppearance(0, appearance2);

					meshes[characterIndex] = characterMesh;

					// characterIndex advances so the next call loads the next character, and
					// characterMesh is reset to the first one.
					characterMesh = meshes[0];

					characterIndex += 1;

					final int v5 = progress[1];
					progress[1] = v5 + 30;
				}

				phase += 30 * meshes.length;
			}

			if (animControllers == null) {
				if (phase == 0) {
					animControllers = new AnimationController[111];

					for (int v7 = 0; v7 < animControllers.length; ++v7) {
						Object3D v4 = null;

						for (int v8 = 0; v8 < meshes.length; ++v8) {
							// The first mesh containing the ID wins, and that mesh becomes the
							// controller's user object.
							v4 = ((Object3D) meshes[v8]).find(readChunkValue(10, v7, 0));

							if (v4 != null && (v4 instanceof AnimationController)) {
								v4.setUserObject(meshes[v8]);
								break;
							}
						}
						if (v4 instanceof AnimationController) {
							animControllers[v7] = (AnimationController) v4;
						}
					}
					// missing controllers fall back to a shared one
					for (int v9 = 0; v9 < animControllers.length; ++v9) {
						if (animControllers[v9] == null) {

							int v2 = 0;
							switch (v9) {
								case 1:
									v2 = 0;
									break;
								case 3:
								case 4:
									v2 = 36;
									break;
								case 6:
								case 7:
								case 80:
								case 87:
								case 88:
									v2 = 5;
									break;
								case 9:
								case 11:
									v2 = 8;
									break;
								case 13:
									v2 = 12;
									break;
								case 15:
									v2 = 14;
									break;
								case 82:
								case 85:
									v2 = 32;
									break;
								case 84:
									v2 = 83;
									break;

								case 91:
								case 92:
								case 93:
								case 94:
								case 95:
								case 96:
								case 97:
								case 98:
								case 99:
								case 100:
								case 101:
								case 102:
								case 103:
								case 104:
								case 105:
								case 106:
								case 107:
								case 108:
								case 109:
								case 110:
									// Even indices in 91..110 share slot 90 and odd ones share
									// slot 89.
									v2 = (v9 & 1) == 0 ? 90 : 89;
									break;
							}

							animControllers[v9] = animControllers[v2];
						}
					}

					final int v6 = progress[1];
					progress[1] = v6 + 5;
				}

				phase += 5;
			}

			if (groundMesh == null) {
				if (phase == 0) {
					final Object3D[] v4 = Loader.load(weaponsModelPath);

					groundMesh = (Mesh) v4[0].find(1);

					final int v5 = progress[1];
					progress[1] = v5 + 25;
				}

				phase += 1 * 25;
			}

			if (world == null) {
				if (phase == 0) {
					world = new World();
					world.setBackground(background);
					((Group) world).addChild(mesh);
					((Group) world).addChild(camera);
					world.setActiveCamera(camera);

				}
				phase += 1;
			}
		} catch (Exception v1) {
		}

		return phase;
	}


    // CRC-32 over the big-endian bytes of the array
    private static long checksum(int[] array)
    {
        // readBuffer must hold four bytes per element; packing overwrites whatever it held.
        int i2 = 0;
        for (int i1 = 0; i1 < array.length; i1++) {
            readBuffer[i2++] = (byte) (array[i1] >> 24);
            readBuffer[i2++] = (byte) (array[i1] >> 16);
            readBuffer[i2++] = (byte) (array[i1] >> 8);
            readBuffer[i2++] = (byte) array[i1];
        }
        int i = i2;
        int j = 0;
        byte[] array2 = readBuffer;
        // The register starts as all ones and is inverted at the end, as CRC-32 requires.
        int k = -1;
        // The table is built on first use and then kept; 0xEDB88320 is the reflected CRC-32
        // polynomial.
        if (crcTable == null) {
            crcTable = new int[256];
            for (int entry = 0; entry < 256; entry++) {
                int j1 = entry;
                for (int bit = 7; bit >= 0; bit--) {
                    if ((j1 & 1) != 0)
                        j1 = 0xEDB88320 ^ j1 >>> 1;
                    else
                        j1 >>>= 1;
                }
                crcTable[entry] = j1;
            }
        }
        while (--i >= 0)
            k = crcTable[(k ^ array2[j++]) & 0xFF] ^ k >>> 8;
        // Masking keeps the 32-bit result non-negative in the long.
        return ~k & 0xFFFFFFFFL;
    }

    /**
     * Builds the player's trail texture one piece per call, and only a call with step 0 does work.
     * The first call opens the start-screen resource, each later one decodes one index/tint pair,
     * and the last builds the texture. Returns step plus a fixed estimate of 15 + 15 per pair,
     * e.g. 60 for a six-entry trail, or step unchanged once the texture exists.
     */
    private static int loadMeshSteps(int step) {
        try {
            if (frontTexture == null) {
                if (step == 0) {
                    if (!loadingTexture) {
                        loadingTexture = true;
                        loadStartScreen();
                        skipEntry = false;
                    } else if (loadSegments(player.trail)) {
                        // Records the CRC of the trail this texture was built from.
                        frontChecksum = checksum(player.trail);
                        loadingTexture = false;
                        // The 64x64 image is created once and refilled. 64 matches the width
                        // loadStartScreen passes, which is the row stride decodeImage used.
                        if (backgroundImage == null)
                            backgroundImage = new Image2D(Image2D.RGB, 64, 64);
                        backgroundImage.set(0, 0, 64, 64,
                                            AppTHQWWEX.atlasPixels);
                        Texture2D texture2D;
                        (texture2D = new Texture2D(backgroundImage))
                            .setBlending(Texture2D.FUNC_REPLACE);
                        frontTexture = texture2D;
                        appearance2.setTexture(0, frontTexture);
                    }
                    progress[1] += 15;
                }
                step += 15 + player.trail.length / 2 * 15;
            }
        } catch (Exception _ex) {
        }
        return step;
    }

    /**
     * Same steps as loadNextTexture, for the opponent trail, filling backImage, altTexture and
     * altKey.
     */
    private static int loadAnimationSteps(int step) {
        try {
            if (altTexture == null) {
                if (step == 0) {
                    if (!loadingTexture) {
                        loadingTexture = true;
                        loadStartScreen();
                        skipEntry = false;
                    } else if (loadSegments(opponent.trail)) {
                        AppTHQWWEX.altKey = checksum(opponent.trail);
                        loadingTexture = false;
                        if (backImage == null)
                            backImage = new Image2D(Image2D.RGB, 64, 64);
                        backImage.set(0, 0, 64, 64,
                                      AppTHQWWEX.atlasPixels);
                        Texture2D texture2D;
                        (texture2D = new Texture2D(backImage))
                            .setBlending(Texture2D.FUNC_REPLACE);
                        altTexture = texture2D;
                        appearance2.setTexture(0, altTexture);
                    }
                    progress[1] += 15;
                }
                step += 15 + opponent.trail.length / 2 * 15;
            }
        } catch (Exception _ex) {
        }
        return step;
    }

    private static void loadStartScreen() {
        loadResource(caption, false, 64);
    }

    /**
     * Decodes the index/tint pair at resourceIndex, one pair per call. Returns true only when the
     * index lands exactly on the array length, so segments must hold an even, nonzero count. A
     * failed decode still advances.
     */
    private static boolean loadSegments(int[] segments)
    {
        try {
            decodeImage(segments[resourceIndex],
                        segments[resourceIndex + 1]);
        } catch (Exception _ex) {
        }
        if ((resourceIndex += 2) == segments.length)
            return true;
        return false;
    }

    /**
     * Per-decode state is reset on every call, but the offset table is reread only when name
     * differs from the last label loaded.
     */
    private static void loadResource(String name, boolean flag, int width)
    {
        skipEntry = false;
        alphaMode = false;
        resourceIndex = 0;
        AppTHQWWEX.imageWidth2 = width;
        if (name.equals(buildLabel))
            return;
        buildLabel = name;
        int numBytes = readResourceRecord(name, 0, false);
        // One short per two bytes of the index record; an odd trailing byte is dropped.
        offsets = new short[numBytes >> 1];
        for (int index = 0; index < offsets.length; index++)
            offsets[index] = readShort2(readBuffer, index << 1);
    }

    /**
     * data is a run of records, each an unsigned-short length followed by that many bytes, ended
     * by a zero length. Copies record number index into readBuffer and returns its length, or 0 if
     * the list ends first. With lengths 3, 2, 0 and index 1, it copies the second record and
     * returns 2.
     */
    private static int readEntry(byte[] data, int index)
    {
        int offset = 0;
        int offset2 = 0;
        int entryLen = readUnsignedShort2(data, offset2);
        offset2 += 2;
        while (entryLen > 0) {
            if (offset == index) {
                System.arraycopy(data, offset2, readBuffer, 0, entryLen);
                break;
            }
            offset2 += entryLen;
            entryLen = readUnsignedShort2(data, offset2);
            offset2 += 2;
            offset++;
        }
        return entryLen;
    }

    private static void decodeImage(int index, int tint)
    {
        if (skipEntry && index == 81)
            return;
        boolean withAlpha = alphaMode;
        if (index >= offsets.length)
            return;
        byte data[];
        // Decoded file bytes are cached per source. auxBytesB holds them when buildLabel is the
        // very caption object, and iconData holds them for any other label. This is a reference
        // test, so it works because loadResource stores the caller's string into buildLabel. An
        // equal but distinct caption string would land in iconData.
        if ((data = buildLabel == caption ? auxBytesB : iconData) == null)
            try {
                DataInputStream stream = new DataInputStream((instance.getClass()).getResourceAsStream(buildLabel));
                int len = stream.available();
                data = new byte[len];
                stream.readFully(data, 0, len);
                stream.close();
            } catch (Exception _ex) {
            }
        if (buildLabel == caption)
            auxBytesB = data;
        else
            iconData = data;
        int size = readEntry(data, offsets[index]);
        // Zero means the entry was not found, so nothing is drawn.
        if (size == 0)
            return;
        // The record header is five bytes: palette size, base red, base green, base blue, then
        // layer count.
        int[] stats = new int[5];
        int off2 = 0;
        for (int i = 0; i < stats.length; i++)
            stats[i] = readBuffer[off2++] & 0xFF;
        byte[] image = atlasPixels;
        int r1 = tint >> 16 & 0xFF;
        int g1 = tint >> 8 & 0xFF;
        int b1 = tint & 0xFF;
        for (int color = 0; color < stats[0]; color++) {
            int red = readBuffer[off2++] & 0xFF;
            int green = readBuffer[off2++] & 0xFF;
            int blue = readBuffer[off2++] & 0xFF;
            // With a tint, each palette channel moves by tint minus base and is clamped to 0..255.
            // Base red 100, tint red 150 and palette red 120 give 170. A tint of -1 keeps the
            // palette as stored.
            if (tint != -1) {
                red = clamp(r1 + red - stats[1], 0, 255);
                green = clamp(g1 + green - stats[2], 0, 255);
                blue = clamp(b1 + blue - stats[3], 0, 255);
            }
            auxTable[color] = red << 16 | green << 8 | blue;
        }
        // The palette must already be copied into auxTable here, because readResourceRecord below
        // overwrites readBuffer with each layer record.
        int bpp = withAlpha ? 4 : 3;
        for (int layer = 1; layer <= stats[4]; layer++) {
            off2 = 0;
            // Each layer is its own record following the header record. It starts with left and
            // top as unsigned shorts, then width and height as single bytes.
            readResourceRecord(buildLabel, offsets[index] + layer, false);
            int left = readUnsignedShort2(readBuffer, off2);
            off2 += 2;
            int top  = readUnsignedShort2(readBuffer, off2);
            off2 += 2;
            int width = readBuffer[off2++] & 0xFF;
            int height = readBuffer[off2++] & 0xFF;
            for (int row = top; row < top + height; row++) {
                // after a 255 marker, bytes are plain palette indices until the next 255
                boolean literal = false;
                // The atlas offset uses row stride imageWidth2. With width 64, row 2, left 5 and
                // three bytes per pixel, it is 417.
                int pixelIndex = (row * AppTHQWWEX.imageWidth2 + left) * bpp;
                for (int column = left; column < left + width; column++) {
                    int op = readBuffer[off2++] & 0xFF;
                    if (literal) {
                        if (op == 255) {
                            literal = false;
                            // The closing 255 takes the next byte as a fresh op in the same
                            // column. That op skips the literal-mode entry test, so a 255 here
                            // writes one opaque pixel without reopening literal mode.
                            op = readBuffer[off2++] & 0xFF;
                        } else {
                            int rgb = auxTable[op];
                            image[pixelIndex]     = (byte) (rgb >> 16);
                            image[pixelIndex + 1] = (byte) (rgb >> 8);
                            image[pixelIndex + 2] = (byte) rgb;
                            if (withAlpha)
                                image[pixelIndex + 3] = (byte) -1;
                            pixelIndex += bpp;
                            continue;
                        }
                    } else if (op == 255)
                        literal = true;
                    // Outside literal mode every op takes a parameter byte. 0 skips, 255 writes
                    // palette[param] opaque and starts literal mode, and any other value blends.
                    int param = readBuffer[off2++] & 0xFF;
                    if (op == 0) {
                        // This skips param + 1 pixels, counting the loop increment, and leaves
                        // those atlas bytes untouched. Param 3 moves four pixels.
                        column += param;
                        pixelIndex += param * bpp;
                        pixelIndex += bpp;
                    } else {
                        int rgb;
                        if (op == 255) {
                            rgb = auxTable[param];
                        } else {
                            // The blend weight is op and the other input is the pixel already in
                            // the atlas, so later layers draw over earlier ones.
                            int current = (image[pixelIndex] & 0xFF) << 16;
                            current |= (image[pixelIndex + 1] & 0xFF) << 8;
                            current |= image[pixelIndex + 2] & 0xFF;
                            rgb = mixRgb(current, auxTable[param], op);
                        }
                        image[pixelIndex]     = (byte) (rgb >> 16);
                        image[pixelIndex + 1] = (byte) (rgb >> 8);
                        image[pixelIndex + 2] = (byte) rgb;
                        if (withAlpha)
                            image[pixelIndex + 3] = (byte) op;
                        pixelIndex += bpp;
                    }
                }
            }
        }
    }

    /**
     * The mesh's user object remembers the controller at full weight. That controller is silenced,
     * then the one with the given controller's user ID is looked up inside the mesh and made the
     * only active one. That ID must exist in the mesh as an AnimationController, or this throws.
     */
    private static void setActiveAnimation(Mesh mesh,
                          AnimationController animationController)
    {
        AnimationController current;
        if ((current = (AnimationController) mesh.getUserObject())
            != null)
            current.setWeight(0.0F);
        current
         = (AnimationController) mesh.find
         (animationController.getUserID());
        current.setWeight(1.0F);
        mesh.setUserObject(current);
    }

    private static void updateState() {
        showMenuMessage(menuState);
        if (flagU)
            showDialog();
    }
    /**
     * Reuses the single shared textBuffer, so the next call overwrites the result; null yields an
     * empty buffer.
     */
    final static StringBuffer formatText(String text) {
        textBuffer.setLength(0);
        if (text != null)
            textBuffer.append(text);
        return textBuffer;
    }
    private static StringBuffer setArgument(StringBuffer buffer, int width, int value) {
        replaceIndexedArg(buffer, 0, Integer.toString(value));
        return buffer;
    }
    static int keyToHeading(int value) {
        // value & -value keeps only the lowest set bit; zero stays zero.
        value &= -value;
        return bitCount(value - 1) << 6;
    }
    private static void initSound() {
        playCue(0, 100, 1000);
    }
    private static void initMenu() {
        groupId = startMenu
            (2,
             demoUrl, null,
             getString(4),
             getString(77),
             getString(78));
    }
    private static void clearMenu() {
        groupId = -1;
    }
    private static boolean isGameOver() {
        return demoModeEnabled;
    }
    private static void resetCounters() {
        menuIndex = 0;
        counter = 2;
        demoStage = 0;
    }
    private static void toggleSound() {
        flagF = true;
        // enable is true only when no channel is on.
        boolean enable = !isAnyChannelOn();
        setChannelState(enable, 1);
        requestUpdate(false);
    }
    private static void saveState() {
        // Saved before clearing so the previous effect and camera flag can be restored.
        savedEffect = effectType;
        savedCameraMoved = cameraMoved;
        effectType = 0;
        cameraMoved = false;
        gameIndex = 0;
        counter = 0;
        demoStage = 0;
    }
    private static boolean isBitClear(int bit) {
        if ((demoState & 1 << bit) == 0)
            return true;
        return false;
    }
    final void resetPositions() {
        dragCount = 0;
        // MIN_VALUE marks that no position has been recorded yet.
        dragStartX = dragStartY = Integer.MIN_VALUE;
        dragDeltaX = 0;
        dragLastX = dragLastY = Integer.MIN_VALUE;
    }
    static void setWinner(boolean flag) {
        cinematicMode = flag ? 2 : 3;
    }
    static void endMatch() {
        if (!finishedLap)
            finishedLap = true;
    }
    private static void setPeriod(int event) {
        // Durations are scaled by 36/1000 with truncation: 1000 gives 36, 700 gives 25, 600 gives
        // 21 and 300 gives 10. Other events leave eventPeriod as it was.
        switch (event) {
        case 256:
            eventPeriod = 1000 * 36 / 1000;
            break;
        case 512:
        case 2048:
            eventPeriod = 600 * 36 / 1000;
            break;
        case 4:
        case 1:
            eventPeriod = 1000 * 36 / 1000;
            break;
        case 2:
            eventPeriod = 300 * 36 / 1000;
            break;
        case 16777216:
            eventPeriod = 700 * 36 / 1000;
            break;
        }
    }
    private boolean handleEvent(int action) {

        if (action == 1) {
            attackPending = false;
            specialPending = true;
            holdStartTick = tick;
            // Only an exact single-flag match counts. A mix of masked flags changes no state and
            // keeps the old period.
            if ((eventType2 = player.actionFlags & 0x1403b27) == 2048
                || eventType2 == 512
                || eventType2 == 256) {
                player.setState(8);
            }
            if (eventType2 == 16777216)
                player.setState(3);
            else if (eventType2 == 2
                     && player.state == 2)
                player.setState(3);
            setPeriod(eventType2);
            return false;
        } else if (action == 2 && specialPending) {
            specialPending = false;
            return true;
        }

        return false;
    }
    final static int reversalCost(int rate) {
        return 300 / max(1, rate);
    }
    private static void initParticle(int index) {
        for (;;) {
            // The low nine bits give an angle from 0 to 511.
            int angle = GameClock.random() & 0x1ff;
            int radius = 63488;
            coordA[index] = dirX(angle, radius);
            coordB[index] = abs(dirY(angle, radius));
            // Pushes the larger coordinate out to ±radius so the point lies on a square's edge; x
            // >> 31 | 1 is -1 for negatives and 1 otherwise. coordB is never negative.
            if (abs(coordA[index]) > abs(coordB[index]))
                coordA[index] = radius * (coordA[index] >> 31 | 1);
            else
                coordB[index] = radius * (coordB[index] >> 31 | 1);
            if (entityCount <= 1)
                break;
            // retry until no other particle lies within distance 10
            boolean particleValid = true;
            for (int other = 0; other < entityCount; other++) {
                if (other == index)
                    continue;
                int distX = coordA[index] - coordA[other];
                distX = distX >> 12;
                int distY = coordB[index] - coordB[other];
                distY = distY >> 12;
                // Compared in whole units after >> 12, so radius 63488 is 15.5 of them.
                int dist = distX * distX + distY * distY;
                if (dist < 100) {
                    particleValid = false;
                    break;
                }
            }
            if (!particleValid)
                continue;
            break;
        }
        codeTable[index] = 1;
        entityStart[index] = 20480;
    }
    static void dropWeapon(int index, int x, int y, int z, boolean flag, int angle) {
        coordA[index] = x;
        coordB[index] = y;
        coordC[index] = z;
        codeTable[index] = flag ? 4 : 3;
        entityStart[index] = clock.now();
        entityAngle[index] = angle;
    }
    static void startPin(boolean forOpponent) {
        announceMove(matchType == 3 ? 155 : forOpponent ? 150 : 151);
        // Health is squared over 1000, so 500 becomes 250.
        int health = (forOpponent ? opponent
                    : player).health
            * (forOpponent ? opponent
               : player).health / 1000;
        struggleMeter = forOpponent ? 999 : 1;
        aiProfile = random(4);
        aiBaseRate = tick;
        // Integer math truncates toward zero. Squared health 250 gives 151 - 34 = 117 for the
        // opponent and 21 + 26 = 47 for the player.
        if (forOpponent)
            cameraHeight = 151 + health * -137 / 1000;
        else
            cameraHeight = 21 + health * 105 / 1000;
        fastRate = forOpponent ? -52 : 252;
        aiSpeedRate = forOpponent ? -203 : 68;
        // Division binds before the shift, so each rate becomes (1000 / x) << 2: -76 and -16 for
        // the opponent, 12 and 56 for the player.
        fastRate = 1000 / fastRate << 2;
        aiSpeedRate = 1000 / aiSpeedRate << 2;
        rotateStep = fastRate;
        pinCount = 0;
    }
    static void startSubmission(boolean forOpponent) {
        int diff = matchType;
        announceMove
            (diff != 3
             && diff != 5
             ? forOpponent ? 152
             : 153
             : 154);
        int health = forOpponent ? opponent.health
            : player.health;
        diff = forOpponent ? opponent.attributes[2] - player.attributes[2]
            : player.attributes[2] - opponent.attributes[2];
        // The attribute gap weighs 12 per point. Health 600 with gap 10 gives 720, which squared
        // over 1000 is 518.
        diff = clamp(health + diff * 12, 0, 1000);
        diff = diff * diff / 1000;
        struggleMeter = 500;
        aiProfile = random(4);
        aiBaseRate = tick;
        if (forOpponent)
            cameraHeight = 86 + diff * -72 / 1000;
        else
            cameraHeight = 43 + diff * 57 / 1000;
        fastRate = forOpponent ? 64 : 54;
        aiSpeedRate = forOpponent ? -97 : -90;
        // Same shape as setupBattle with a negated dividend: -60 and 40 for the opponent, -72 and
        // 44 for the player.
        fastRate = -1000 / fastRate << 2;
        aiSpeedRate = -1000 / aiSpeedRate << 2;
        rotateStep = fastRate;
    }
    private void updatePhase() {

        boutClock.tick();
        int now = clock.now();
        switch (phase) {
        case 0:
            // In demo mode enterDefeat leaves phase at 0, so this repeats on every update after
            // the timeout.
            if (now - phaseStart > phaseDuration) {
                enterDefeat();
            }
            // Rotation follows the clock at 36 per 1000 clock units, scaled by 256.
            winningFighter.animTime = (clock.now() * 36 / 1000 << 8);

            break;
        case 1:
            if (phaseProgress < 255) {
                // The ramp reaches 255 after three quarters of the phase. With duration 2000 the
                // divisor is 1500, so 750 elapsed gives 128. The timeout is checked only once the
                // ramp is full.
                phaseProgress = min((clock.now() - phaseStart << 8) / (phaseDuration * 3 >> 2),
                                    255);
            } else if (now - phaseStart > phaseDuration) {
                enterDefeat();
            }
            winningFighter.animTime = (clock.now() * 36 / 1000 << 8);

            break;
        case 2:
        case 3:
            player.animTime = (clock.now() * 36 / 1000 << 8);

            break;
        }

        updateSceneCamera(256);
        refreshState();
    }
    private void enterDefeat() {
        if (demoModeEnabled) {
            errorCode = 84;
            return;
        }
        setPhase(3);
        errorCode = 87;
    }
    private static final void setPhase(int phase) {
        AppTHQWWEX.phase = phase;
        switch (phase) {
        case 0:
            phaseDuration = 4000;
            phaseStart = clock.now();
            formatText(getString(157));
            replaceIndexedArg(textBuffer, 0, winningFighter.name);
            messageId = addEventText(textBuffer.toString(),
                                   2500,
                                   -1);
            endMatch();
            winningFighter.loadAnimation(32);
            break;
        case 1:
            phaseProgress = 0;
            phaseStart = clock.now();
            phaseDuration = 2000;
            break;
        case 3:
        case 2:
            setupScene(17, 256);
            player.x = 0;
            player.y = 0;
            player.z = 15872;
            player.setHeading(128);
            player.loadAnimation(player == winningFighter
                                 ? 32
                                 : 2);
            opponent.visible = false;
            break;
        }
    }
    private void resumeGame() {
        if (demoModeEnabled)
            errorCode = 84;
        else {
            setPhase(3);
            errorCode = 87;
        }

        int slot;
        // A negative slot means the message is no longer queued.
        if ((slot = findEventSlot(messageId)) >= 0)
            finishEvent(slot);
    }
    private static boolean isFireKey(int key) {
        if (29 <= key && key <= 31)
            return true;
        return false;
    }
    private static void startSequence(int newMode) {
        sequenceType = newMode;
        // Cleared for every mode; modes outside 0..3 only clear it.
        dialogBox = null;
        switch (sequenceType) {
        case 0:
        case 1:
            enterStep(0);
            break;
        case 2:
            enterStep(16);
            break;
        case 3:
            enterStep(26);
            break;
        }
    }

    /**
     * Starts the given step of the current scripted sequence.
     * */
    private static void enterStep(int sequenceStep) {
        // The step restarts its timer and closes any open dialog. Cases below set stepDuration
        // only when the step should last; otherwise 0 makes stepProgress report completion at
        // once.
        AppTHQWWEX.sequenceStep = sequenceStep;
        stepStartTime = clock.now();
        stepDuration = 0;
        sequenceActive = true;
        hideDialog();
        steps: switch (sequenceType) {
            case 0:
            case 1:
                {
                    FighterAi actor = fightersSwapped ? opponent : player;
                    FighterAi partner = fightersSwapped ? player : opponent;
                    switch (AppTHQWWEX.sequenceStep) {
                        case 0:
                            {
                                stepDuration = 5000;
                                entranceCamera();
                                opponent.loadAnimation(83);
                                // The start point is packed and read back with unpackX, unpackY
                                // and unpackZ. Layout 0 outside arena 6 takes the first value and
                                // layout 1 the second. Other layouts except 2, outside arena 6,
                                // take the third, and everything else takes the last.
                                int start = introLayout == 0 && arenaIndex != 6 ? 573600496
                                        : introLayout == 1 ? 592474852 : introLayout != 2 && arenaIndex != 6 ? 573600501 : 1078025;
                                setPosition(new int[]{unpackX(start), unpackY(start), unpackZ(start)}, player);
                                setPosition(new int[]{0, 0, 124}, opponent);
                                opponent.setOpacity(128);
                                playSound(0, 256);
                                break steps;
                            }
                        case 1:
                            stepDuration = 5000;
                            showDialog();
                            playSound(1, 256);
                            break steps;
                        case 2:
                            {
                                vibrate(0);
                                if (introVariant) {
                                    playSound(7, 256);
                                } else {
                                    playSound(9, 256);
                                }
                                // Same choice as step 0, so without a swap the path begins where
                                // step 0 placed the player.
                                int start = introLayout == 0 && arenaIndex != 6 ? 573600496
                                        : introLayout == 1 ? 592474852 : introLayout != 2 && arenaIndex != 6 ? 573600501 : 1078025;
                                int middle = introLayout == 0 && arenaIndex != 6 ? 550531819
                                        : introLayout == 1 ? 572551900 : introLayout != 2 && arenaIndex != 6 ? 554726118 : 537948913;
                                int endChoice;
                                if (introLayout != 0 || arenaIndex == 6) {
                                    if (introLayout == 1) {
                                        endChoice = 555774669;
                                    } else if (introLayout == 2 || arenaIndex == 6) {
                                        endChoice = 538997468;
                                    } else {
                                        endChoice = 538997468;
                                    }
                                } else {
                                    endChoice = 538997468;
                                }
                                int end = endChoice;
                                // Four points; the last, (-1546, 0, 226), is where step 8's path
                                // begins.
                                setPosition(new int[]{unpackX(start), unpackY(start), unpackZ(start), unpackX(middle), unpackY(middle), unpackZ(middle), unpackX(end), unpackY(end),
                                        unpackZ(end), -1546, 0, 226}, actor);
                                if (introVariant) {
                                    ringCamera();
                                    stepDuration = 1000;
                                    // Parks the partner at the lowest int coordinates instead of
                                    // fading it as the other branch does.
                                    partner.x = Integer.MIN_VALUE;
                                    partner.y = Integer.MIN_VALUE;
                                    partner.lastX = partner.x;
                                    partner.lastY = partner.y;
                                } else {
                                    stepDuration = 1000;
                                    partner.setOpacity(128);
                                }
                                FighterAi current = actor;
                                int index;
                                // Each group of fighters has its own entrance cue
                                if ((index = actor.index) != 0 && index != 1 && index != 3 && index != -1) {
                                    if (index != 2 && index != 4 && index != 10 && index != -1 && index != -1) {
                                        if (index != 5 && index != 6 && index != -1 && index != -1) {
                                            if (index != 7 && index != 8 && index != 9 && index != -1) {
                                                playCue(32, 100, 0);
                                                break steps;
                                            }
                                            playCue(36, 100, 0);
                                            // A plain break leaves only the step switch, and the
                                            // return after it then ends the method, just as break
                                            // steps does.
                                            break;
                                        }
                                        playCue(35, 100, 0);
                                        break;
                                    }
                                    playCue(34, 100, 0);
                                    break;
                                }
                                playCue(33, 100, 0);
                                break;
                            }
                        case 3:
                            stepDuration = 4000;
                            break steps;
                        case 4:
                            {
                                stepDuration = 6000;
                                FighterAi current = actor;
                                // Restarts the path from step 2 at its first point, as setPosition
                                // does, but keeps the existing path array.
                                actor.x = current.path[0] << 7;
                                current.y = current.path[1] << 7;
                                current.z = current.path[2] << 7;
                                current.lastX = current.x;
                                current.lastY = current.y;
                                current.pathSegment = 0;
                                current.segmentLength = computeDistance(current, 0);
                                actor.loadAnimation(81);
                                if (!fightersSwapped) {
                                    opponent.loadAnimation(0);
                                }
                                playSound(2, 256);
                                break steps;
                            }
                        case 5:
                            stepDuration = 1000;
                            break steps;
                        case 6:
                            stepDuration = 3000;
                            playSound(9, 256);
                            break steps;
                        case 7:
                            {
                                actor.loadAnimation(82);
                                FighterAi current = actor;
                                int[] moves = new int[3];
                                switch (current.index) {
                                    case -1:
                                    case 10:
                                        moves[0] = 1;
                                        moves[1] = 2;
                                        break;
                                    case 0:
                                    case 1:
                                    case 3:
                                        moves[0] = 1;
                                        moves[1] = 2;
                                        break;
                                    case 2:
                                    case 4:
                                        moves[0] = 0;
                                        moves[1] = 1;
                                        break;
                                    case 5:
                                    case 6:
                                        moves[0] = 2;
                                        moves[1] = 3;
                                        break;
                                    case 7:
                                    case 8:
                                    case 9:
                                        moves[0] = 0;
                                        moves[1] = 3;
                                        break;
                                    default:
                                        moves[0] = 0;
                                        moves[1] = 1;
                                        moves[2] = 3;
                                        break;
                                }
                                stepDuration = 3000;
                                break steps;
                            }
                        case 8:
                            {
                                int playerLeads = !fightersSwapped ? 1 : 0;
                                int delay = 1500;
                                // The lowest bit of the cue time tells who leads
                                lastSteer = currentTime() + 1500 & 0x7ffffffe;
                                if (playerLeads != 0) {
                                    lastSteer |= 1;
                                }
                                // Begins at step 2's end point and ends at (-1140, 0, 163), where
                                // step 9 resumes.
                                setPosition(new int[]{-1546, 0, 226, -1360, 0, 226, -1140, 0, 163}, actor);
                                actor.loadAnimation(chooseNextStand(actor));
                                playSound(10, 256);
                                break steps;
                            }
                        case 9:
                            if (!isStand(actor.animation)) {
                                actor.loadAnimation(chooseNextStand(actor));
                            }
                            ringCamera();
                            if (!fightersSwapped) {
                                opponent.animSpeed = 256;
                            }
                            // Sequence type 1 keeps z at 0 along the walk; otherwise the walk
                            // continues from step 8's end.
                            setPosition(new int[]{-1140, 0, sequenceType == 1 ? 0 : 163, -779, 0, sequenceType == 1 ? 0 : 63}, actor);
                            playSound(sequenceType == 1 ? 19 : 7, 256);
                            break steps;
                        case 10:
                            // Starts at step 9's end point for either sequence type.
                            setPosition(new int[]{-779, 0, sequenceType == 1 ? 0 : 63, -545, -30, sequenceType == 1 ? 0 : -4, -392, -30, 0}, actor);
                            playSound(3, 256);
                            break steps;
                        case 11:
                            actor.loadAnimation(68);
                            break steps;
                        case 12:
                            stepDuration = 500;
                            actor.loadAnimation(81);
                            if (fightersSwapped) {
                                if (introVariant) {
                                    setPosition(new int[]{-261, 0, 124, 115, 0, 124}, actor);
                                    break steps;
                                }
                                // A swap without introVariant detours through y -150 before the
                                // final point.
                                setPosition(new int[]{-261, 0, 124, -124, -150, 124, 115, 0, 124}, actor);
                                break steps;
                            }
                            setPosition(new int[]{-261, 0, 124, -124, 0, 124}, actor);
                            break steps;
                        case 13:
                            stepDuration = 3000;
                            // 128 is half the 256 used for the opponent in step 9.
                            actor.animSpeed = 128;
                            actor.loadAnimation(85);
                            playSound(4, 256);
                            break steps;
                        case 14:
                            stepDuration = 2000;
                            actor.loadAnimation(0);
                            // Vibrates for half this step's duration, which is 1000 here.
                            vibrate(stepDuration >> 1);
                            break;
                        default:
                            break;
                    }
                    return;
                }
            case 2:
                switch (AppTHQWWEX.sequenceStep) {
                    case 16:
                        stepDuration = 3000;
                        playSound(16, 256);
                        break;
                    case 17:
                        // At the limit the dialogue ends: state 92 is requested, and a zero
                        // duration completes the step at once.
                        if (stepCount >= stepLimit) {
                            int state = 92;
                            errorCode = 92;
                            stepDuration = 0;
                            break;
                        }
                        // Sounds 12 and 13 are chosen only when getRandomBelow(100) is under 50
                        // and the announcer is inactive; otherwise 14 or 15 plays.
                        if (random(100) < 50 && !announcerActive) {
                            if (playerTurn) {
                                playSound(12, 256);
                            } else {
                                playSound(13, 256);
                            }
                        } else if (playerTurn) {
                            playSound(14, 256);
                        } else {
                            playSound(15, 256);
                        }
                        showDialog();
                        stepDuration = 4000;
                        break;
                    case 18:
                        stepCount++;
                        playerTurn = !playerTurn;
                        // The nested call for step 20 runs in full, including the animation choice
                        // below, before this call finishes its own. Step 20 has no case here, so
                        // it only restarts timing and hides the dialog.
                        if (stepCount == climaxStep) {
                            playSound(12, 256);
                            int state = 86;
                            errorCode = 86;
                            enterStep(20);
                        }
                        break;
                    case 19:
                        playerTurn = false;
                        break;
                    case 21:
                        announcerActive = true;
                        showDialog();
                        break;
                    case 23:
                        announcerActive = false;
                        showDialog();
                        break;
                    case 25:
                        playerTurn = false;
                        playSound(13, 256);
                        showDialog();
                        break;
                    default:
                        break;
                }
                // The fighter whose turn it is talks, the other one stays idle
                if (!announcerTurn && !announcerActive) {
                    if (playerTurn) {
                        player.loadAnimation(86);
                        opponent.loadAnimation(0);
                        // Each break here leaves the outer switch and ends the method.
                        break;
                    }
                    opponent.loadAnimation(86);
                    player.loadAnimation(0);
                    break;
                }
                opponent.loadAnimation(0);
                player.loadAnimation(0);
                return;
            case 3:
                switch (AppTHQWWEX.sequenceStep) {
                    case 26:
                        // Sound 13 plays on this step only for a match with an entrance theme and
                        // cheering enabled.
                        if (hasEntranceTheme(matchId) && flagW2) {
                            playSound(13, 256);
                            return;
                        }
                        break steps;
                    case 27:
                        showDialog();
                        break;
                    case 28:
                        if (stepCount >= stepLimit) {
                            int state = 92;
                            errorCode = 92;
                            return;
                        }
                        showDialog();
                        return;
                    case 29:
                        break;
                    default:
                        break steps;
                }
                // Only steps 27 and 29 reach this; step 26, step 28 and any other step leave
                // without counting.
                stepCount++;
                break;
            default:
                break;
        }
    }

    /** Builds and shows the dialog box for the current sequence step. */
    private static void showDialog() {
        // Only match 3 at stepCount 1 gives the line to the announcer. Announcer lines use box
        // style 0 and fighter lines style 2.
        if (matchId == 3 && stepCount == 1) {
            announcerTurn = true;
        } else {
            announcerTurn = false;
        }
        flagU = true;
        if (!announcerTurn && !announcerActive) {
            AppTHQWWEX.dialogBox = new Animation(2);
        } else {
            AppTHQWWEX.dialogBox = new Animation(0);
        }
        // Image slot 11 is the one hideDialog frees.
        AppTHQWWEX.dialogBox.configure(GameData.tickerRect, 1, 1, 11);
        Animation dialogBox;
        activeScreen = dialogBox = AppTHQWWEX.dialogBox;
        Animation textTarget = AppTHQWWEX.dialogBox;
        switch (sequenceType) {
            case 0:
            case 1:
                {
                    if (isSpecialMatch()) {
                        speakerName = new StringBuffer().append(getString(-1)).append(":").toString();
                    } else {
                        speakerName = new StringBuffer().append(getString(186)).append(":").toString();
                    }
                    int textId = -1;
                    // Only match ids 0 and 32 get intro text, taken from string 187 onward via
                    // getRandomBelow(3). All other ids leave textId at -1 and show empty text.
                    if (matchId != 0 && matchId != 32) {
                        if (matchId == 4) {
                            textId = -1;
                        } else if (matchId != 8 && matchId != 11) {
                            if (matchId == 14) {
                                textId = -1;
                            } else if (matchId == 15) {
                                textId = -1;
                            } else if (matchId == 19) {
                                textId = -1;
                            } else if (matchId == 20) {
                                textId = -1;
                            } else if (matchId == 24) {
                                textId = -1;
                            } else if (matchId == 25) {
                                textId = -1;
                            }
                        } else {
                            textId = -1;
                        }
                    } else {
                        textId = 187 + random(3);
                    }
                    if (textId != -1) {
                        formatText(getString(textId));
                        replaceIndexedArg(AppTHQWWEX.textBuffer, 0, player.name);
                        replaceIndexedArg(AppTHQWWEX.textBuffer, 1, opponent.name);
                        // Origins and arenas both index the strings from 106, and match types
                        // index those from 88.
                        replaceIndexedArg(AppTHQWWEX.textBuffer, 2, getString(106 + player.origin));
                        replaceIndexedArg(AppTHQWWEX.textBuffer, 3, getString(106 + opponent.origin));
                        replaceIndexedArg(AppTHQWWEX.textBuffer, 4, getString(106 + arenaIndex));
                        replaceIndexedArg(AppTHQWWEX.textBuffer, 5, getString(88 + matchType));
                        StringBuffer textBuffer = AppTHQWWEX.textBuffer;
                        int origin = player.origin;
                        replaceIndexedArg(textBuffer, 6, getString(-1));
                        break;
                    }
                    formatText("");
                    break;
                }
            case 2:
                // Event types 13 and 15 give the line to the announcer or the opponent; every
                // other event type gives it to the player.
                if (eventType != 13 && eventType != 15) {
                    speakerName = new StringBuffer().append(player.name).append(":").toString();
                } else if (announcerLine) {
                    if (isSpecialMatch()) {
                        speakerName = new StringBuffer().append(getString(-1)).append(":").toString();
                    } else {
                        speakerName = new StringBuffer().append(getString(186)).append(":").toString();
                    }
                } else {
                    speakerName = new StringBuffer().append(opponent.name).append(":").toString();
                }
                // When buildStepText is skipped, the box shows whatever textBuffer already holds.
                if (currentScreen != -1 && !announcerActive) {
                    buildStepText();
                }
                break;
            case 3:
                buildStepText();
                if (playerTurn) {
                    speakerName = new StringBuffer().append(player.name).append(":").toString();
                    break;
                }
                speakerName = new StringBuffer().append(opponent.name).append(":").toString();
                break;
            default:
                break;
        }
        textTarget.setLabel(AppTHQWWEX.textBuffer.toString());
        requestUpdate(true);
    }

    private static void hideDialog() {
        flagU = false;
        Object none = null;
        activeScreen = null;
        freeImage(11);
        requestUpdate(true);
    }

    private static void endSequence() {
        // Matches 27 and 28 end on the entrance camera, and all others on the ring camera.
        if ((matchId != 27 && matchId != 28 ? 0 : 1) != 0) {
            entranceCamera();
        } else {
            ringCamera();
        }
        if (hasEntranceTheme(matchId)) {
            playSound(5, 256);
            flagV = false;
        }
        hideDialog();
    }

    private static void advanceSequence() {
        int next;
        // Finishing the last step, 14, requests state 92.
        if ((next = sequenceStep + 1) == 15) {
            int state = 92;
            errorCode = 92;
            return;
        }
        if (sequenceType == 1 && sequenceStep == 1) {
            next = 9;
        }
        enterStep(next);
    }

    private static boolean isSpecialMatch() {
        // Match ids 4 to 7 inclusive.
        if (4 <= matchId && matchId <= 7) {
            return true;
        }
        return false;
    }

    private static int stepElapsed() {
        return clock.now() - stepStartTime;
    }

    /** Progress of the current step, from 0 to 1024. */
    private static int stepProgress() {
        // A zero duration counts as already finished and keeps the division below from dividing by
        // zero.
        if (stepDuration < 1) {
            return 1024;
        }
        // Elapsed time is multiplied by 1024 before dividing, so integer division keeps precision.
        // With stepDuration 4000 and 1000 elapsed this gives 1024000 / 4000 = 256.
        return clamp((clock.now() - stepStartTime << 10) / stepDuration, 0, 1024);
    }

    static final boolean isSequenceScreen() {
        // Screen 45 and -1 both count as sequence screens.
        if (currentScreen != 45 && currentScreen != -1 && currentScreen != -1 && currentScreen != -1) {
            return false;
        }
        return true;
    }

    private static boolean isStand(int animation) {
        if (animation != 80 && animation != 87 && animation != 88) {
            return false;
        }
        return true;
    }

    /** Picks a stand animation, preferring one the fighter is not already playing. */
    private static int chooseNextStand(FighterAi fighter) {
        int rando;
        if ((rando = random(100)) < 33 && fighter.animation != 80) {
            return 80;
        }
        if (rando < 66 && fighter.animation != 87) {
            return 87;
        }
        if (fighter.animation != 88) {
            return 88;
        }
        if (rando < 84) {
            return 80;
        }
        return 87;
    }

    private static boolean isNormalHp(FighterAi fighter) {
        // currentHealth loses its low 8 bits before being compared with 3.6 percent of maxHealth,
        // rounded down. With maxHealth 1000 the threshold is 36, so currentHealth must be at least
        // 37 << 8 = 9472.
        if (fighter.animTime >> 8 > fighter.animDuration * 36 / 1000) {
            return true;
        }
        return false;
    }

    /**
     * Places the fighter at the first point of the given path of (x, y, z)
     * triples and makes it follow that path.
     * */
    private static void setPosition(int[] path, FighterAi fighter) {
        // Path points are in whole units, and positions carry 7 extra bits, so (3, 0, 4) puts the
        // fighter at x 384 and z 512. The path is kept by reference and its length must be a
        // multiple of 3. A single point gives a segment length of 0.
        fighter.x = path[0] << 7;
        fighter.y = path[1] << 7;
        fighter.z = path[2] << 7;
        fighter.lastX = fighter.x;
        fighter.lastY = fighter.y;
        fighter.pathSegment = 0;
        fighter.path = path;
        fighter.segmentLength = computeDistance(fighter, 0);
    }

    /**
     * Length of the path segment from point j to point j + 1, scaled down by 8.
     * Returns 0 when the path has fewer than two points.
     * */
    private static int computeDistance(FighterAi fighter, int j) {
        if (fighter.path.length / 3 - 1 < 1) {
            return 0;
        }
        // Each coordinate gains 7 bits and the difference loses 3 before squaring, so the result
        // is in sixteenths of a path unit. From (0, 0, 0) to (3, 0, 4) the parts are 48, 0 and 64,
        // giving isqrt(6400) = 80, which is 5 units times 16. Point j + 1 must exist in the path.
        int x = (fighter.path[j * 3] << 7) - (fighter.path[(j + 1) * 3] << 7) >> 3;
        int y = (fighter.path[j * 3 + 1] << 7) - (fighter.path[(j + 1) * 3 + 1] << 7) >> 3;
        int z = (fighter.path[j * 3 + 2] << 7) - (fighter.path[(j + 1) * 3 + 2] << 7) >> 3;
        return isqrt(x * x + y * y + z * z);
    }

    private static void buildStepText() {
        // Each step's line is string textBase plus stepCount, so advancing stepCount moves to the
        // next line.
        formatText(getString(textBase + stepCount));
        replaceIndexedArg(textBuffer, 0, player.name);
        replaceIndexedArg(textBuffer, 1, getString(106 + player.origin));
        // Origin 1 gives string 106, and any other origin gives 107.
        replaceIndexedArg(textBuffer, 2, getString(player.origin == 1 ? 106 : 107));
    }

    private static void resetAi() {
        aiAction = 0;
        lastMoveTick = 0;
        clearAiHistory();
        // There are thirteen action slots, so aiScores and aiCooldowns must hold at least 13
        // entries.
        for (int slot = 0; slot < 13; slot++) {
            aiCooldowns[slot] = 0;
        }
    }

    /** Scores each of the opponent's possible actions for the current tick. */
    private static void scoreAiActions() {
        FighterAi opponent = AppTHQWWEX.opponent;
        for (int slot = 0; slot < 13; slot++) {
            aiScores[slot] = 0;
        }
        // Before tick 72, only slot 0 is scored.
        if (tick < 72) {
            aiScores[0] = 1;
            return;
        }
        // controlMode 6 likewise limits the opponent to slot 0.
        if (opponent.actionKind == 6) {
            aiScores[0] = 1;
            return;
        }
        // The lead is the percentage by which the opponent's momentum exceeds the player's,
        // measured against the opponent's own. Opponent 500 and player 200 give 60; opponent 200
        // and player 500 give -150. A zero opponent momentum yields -100 instead of dividing by
        // zero.
        int lead = opponent.health != 0 ? (opponent.health - player.health) * 100 / opponent.health : -100;
        if (tick > aiCooldowns[0]) {
            // An idle opponent keeps idling until it has idled for 36 ticks, or 108 ticks at
            // aiLevel 0. Beyond 72 ticks, idling is scored -1 instead of 0.
            if (aiAction == 0 && !aiIdleLongerThan(36 * (aiLevel == 0 ? 3 : 1))) {
                aiScores[0] = 1;
                return;
            }
            if (aiAction == 0 && aiIdleLongerThan(72)) {
                aiScores[0] = -1;
            }
        }
        if (tick > aiCooldowns[1]) {
            if (opponent.hasStatusFlag(4) && opponent.hasStance(1) == player.hasStance(1)) {
                // Returns without clearing the other slots, so slot 0 may still hold -1 from the
                // idle check.
                aiScores[1] = 1;
                return;
            }
            if (opponent.style == 0 || opponent.style == 2) {
                aiScores[1] += 20;
            }
            if (player.health > 800) {
                aiScores[1] += 50;
            }
            if (player.stamina < 200) {
                aiScores[1] += 50;
            }
            if (opponent.hasStatusFlag(1)) {
                aiScores[1] += 30;
            }
            if (player.state == 47 || player.state == 46) {
                aiScores[1] += 30;
            }
            if (player.state == 2 || player.state == 7) {
                aiScores[1] = 0;
            }
        }
        if (tick > aiCooldowns[2]) {
            if (player.state == 8) {
                aiScores[2] += 20;
            }
            if (!opponent.hasStatusFlag(1)) {
                aiScores[2] += 30;
            }
            if (opponent.stamina < player.stamina >> 1) {
                aiScores[2] += 30;
            }
            if (player.state == 39 || player.state == 40) {
                aiScores[2] += 30;
            }
            if (aiIdleLongerThan(144) || !opponent.hasStance(1)) {
                aiScores[2] = 0;
            }
        }
        if (tick > aiCooldowns[3] && !opponent.hasStatusFlag(32)) {
            if ((player.state == 2 || player.state == 7) && player.stunUntil > tick) {
                // A forced choice zeroes every slot first, since earlier slots may already hold
                // points. Only slot 3 is left at 1.
                for (int slot = 0; slot < 13; slot++) {
                    aiScores[slot] = 0;
                }
                aiScores[3] = 1;
                return;
            }
            if (player.hasStance(16384) && opponent.hasStance(1)) {
                aiScores[3] += 20;
            }
            if (opponent.style == 5 || opponent.style == 1) {
                aiScores[3] += 30;
            }
            if (!opponent.hasStance(1) || opponent.hasStatusFlag(4)) {
                aiScores[3] = 0;
            }
            // Only the lowest bit of facing is compared; when the two fighters differ there, slot
            // 3 is ruled out.
            if (((player.stance ^ AppTHQWWEX.opponent.stance) & 1) != 0) {
                aiScores[3] = 0;
            }
        }
        if (tick > aiCooldowns[4]) {
            if (opponent.hasStance(30) && opponent.state != 40) {
                aiScores[4] += 20;
            }
            if (!player.hasStatusFlag(1)) {
                aiScores[4] += 20;
            }
            if (player.hasStatusFlag(64)) {
                aiScores[4] += 20;
            }
            if (opponent.style == 1) {
                aiScores[4] += 20;
            }
            if (player.state == 47 || player.state == 46) {
                aiScores[4] += 20;
            }
            if (opponent.hasStatusFlag(4) || !opponent.hasStance(1) || player.state == 39 || player.state == 40) {
                aiScores[4] = 0;
            }
        }
        if (tick > aiCooldowns[5]) {
            if (player.hasStatusFlag(1) && opponent.hasStatusFlag(1) && opponent.state != 8) {
                aiScores[5] += 40;
            }
            if (player.hasStatusFlag(64)) {
                aiScores[5] += 30;
            }
            if (opponent.power == 1000) {
                aiScores[5] += 40;
            }
            if (opponent.hasStatusFlag(4) || !player.hasStatusFlag(1) || player.state == 2 || player.state == 7) {
                aiScores[5] = 0;
            }
        }
        // targetUnit becomes the first entity flagged 1. With none flagged, slot 6 gets nothing
        // and targetUnit keeps its old value.
        if (tick > aiCooldowns[6] && !opponent.hasStatusFlag(4) && (opponent.opponent.actionFlags & 0x1000) == 0) {
            for (int slot = 0; slot < entityCount; slot++) {
                if (codeTable[slot] == 1) {
                    targetUnit = slot;
                    if (opponent.style == 6) {
                        aiScores[6] += 30;
                    }
                    if (matchType == 1) {
                        aiScores[6] += 30;
                    }
                    if (lead < -80) {
                        aiScores[6] += 50;
                    }
                    break;
                }
            }
        }
        if (tick > aiCooldowns[7] && opponent.power < 1000 && !opponent.hasStatusFlag(4)) {
            aiScores[7] += 10;
            if (!player.hasStatusFlag(1)) {
                aiScores[7] += 10;
            }
            if (opponent.style == 3) {
                aiScores[7] += 10;
            }
        }
        if (tick > aiCooldowns[8] && (opponent.actionFlags & 4) != 0 && !opponent.hasStatusFlag(4)) {
            // Lower stamina raises this score. Stamina 300 adds 70 and stamina 1000 adds 0;
            // stamina above 1000 makes it negative.
            aiScores[8] += 100 - opponent.stamina / 10;
        }
        // Match type 6 never scores slots 9 and 10. Types 1 and 2 always may. Types 0, 3, 4, 5, 7
        // and 8 need the player to carry flag 1, and any other type is excluded. The opponent must
        // also have status 1.
        if (matchType != 6 && (matchType == 1 || matchType == 2
                || (matchType == 0 || matchType == 3 || matchType == 4 || matchType == 5 || matchType == 7 || matchType == 8) && player.hasStance(1)) && opponent.hasStatusFlag(1)) {
            // Slot 9 needs player state 23 and a match type other than 4 or 5; match type 3 then
            // forces it.
            if (matchType != 4 && matchType != 5 && player.state == 23 && tick > aiCooldowns[9]) {
                if (matchType == 3) {
                    // As with slot 3, earlier points are wiped so that only slot 9 remains.
                    for (int slot = 0; slot < 13; slot++) {
                        aiScores[slot] = 0;
                    }
                    aiScores[9] = 1;
                    return;
                }
                aiScores[9] += 10;
                // A lead above 20 adds 20, and above 40 a further 30. So a lead of 50 with player
                // momentum under 100 totals 10 + 20 + 30 + 70 = 130.
                if (lead > 20) {
                    aiScores[9] += 20;
                    if (lead > 40) {
                        aiScores[9] += 30;
                    }
                }
                if (player.health < 100) {
                    aiScores[9] += 70;
                }
            } else if (player.state == 24 && tick > aiCooldowns[10]) {
                // Reached only when slot 9's conditions fail. Because && binds tighter than ||,
                // match types 5 and 3 force slot 10, and type 4 forces it only when the player's
                // momentum is 0.
                if (matchType == 5 || matchType == 4 && player.health == 0 || matchType == 3) {
                    for (int slot = 0; slot < 13; slot++) {
                        aiScores[slot] = 0;
                    }
                    aiScores[10] = 1;
                    return;
                }
                aiScores[10] += 10;
                if (lead > 20) {
                    aiScores[10] += 20;
                    if (lead > 40) {
                        aiScores[10] += 30;
                    }
                }
                if (player.health < 100) {
                    aiScores[10] += 70;
                }
            }
        }
        if (tick > aiCooldowns[11]) {
            if (opponent.lastHitTime != -1 && tick - opponent.lastHitTime > 253) {
                // 16777215 (2^24 - 1) far exceeds any other score built here, unless flag 1 below
                // zeroes the slot. A lastAttackTick of -1 skips this boost.
                aiScores[11] += 16777215;
            }
            if (opponent.hasStatusFlag(4)) {
                aiScores[11] += 100;
            }
            if (opponent.hasStance(1)) {
                aiScores[11] = 0;
            }
        }
    }

    static void aiWait(int ticks) {
        // Checks use a strict >, so with currentTime 100 and 36 ticks the action stays blocked
        // until tick 137.
        aiCooldowns[aiAction] = tick + ticks;
    }

    static boolean aiIdleLongerThan(int ticks) {
        if (tick - lastMoveTick > ticks) {
            return true;
        }
        return false;
    }

    /** Keeps the targeted entity if still flagged, else picks the first flagged one. */
    static void aiPickWeapon() {
        // targetUnit must index entityFlags. When no entity is flagged, the current action gets a
        // 36-tick cooldown.
        if (codeTable[targetUnit] == 1) {
            return;
        }
        for (int slot = 0; slot < entityCount; slot++) {
            if (codeTable[slot] == 1) {
                targetUnit = slot;
                return;
            }
        }
        aiWait(36);
    }


	static void setAiState(int screen) {
		if (aiAction != screen) {
			if (screen == 4) {
				int dx = -1024 * 40;
				int dy = -1024 * 40;

				if (random(100) < 50) {
					dx = -dx;
				}
				if (random(100) < 50) {
					dy = -dy;
				}
				// At +/-40960 with inner=true, each axis clamps to column or row 3 or 9. This
				// picks one of the inner block's corner cells at random: 42, 48, 120 or 126.
				aiMoveTo(dx, dy, true);
			}
		}
		aiAction = screen;
		lastMoveTick = tick;
	}

	// A* search over the 13x13 grid from the opponent's cell to the selected
	// cell; the resulting path is left in fTable, goal first.
	static void aiUpdatePath() {
		int start = opponent.sector;
		int goal = selectedCell;
		// A cached path is reused whenever start and goal are unchanged, even if player.sector has
		// moved since.
		if (goal != lastGoal || start != lastStart) {
			buildTerrain();
			int index = 169;
			while (--index >= 0) {
				cacheD[index] = 0;
				cacheE[index] = 0;
			}
			lastStart = start;
			lastGoal = goal;
			targetCol = goal % 13;
			targetRow = goal / 13;
			openCount = 1;
			fTable[0] = start;
			gTable[start] = -1;
			expandNode(start);
			// The start must be in the open list, which is why fTable[0] is seeded, before it can
			// be closed. Once closed it is never re-added, so gTable[start] stays -1 and the walk
			// back from the goal ends.
			closeNode(start);
			int nextNode = popBestNode();
			do {
				expandNode(nextNode);
				nextNode = popBestNode();
			} while (cacheD[goal] != 2);
			int node = lastGoal;
			openCount = 0;
			int parent;
			// This reuses fTable as the output list, and openCount becomes the path length.
			for (; node != -1; node = parent) {
				parent = gTable[node];
				fTable[openCount++] = node;
			}
		}
	}

	static void aiMoveToSector(int cell) {
		selectedCell = cell;
	}

	static void aiMoveToPoint(int x, int y) {
		boolean inner = abs(x) < 1024 * 40 && abs(y) < 1024 * 40;
		aiMoveTo(x, y, inner);
	}

	static void aiMoveTo(int x, int y, boolean inner) {
		selectedCell = pointToCell(x, y, inner);
	}

	// Terrain kinds: 0 outside the central 7x7 block, 1 its border, 2 its core.
	private static void buildTerrain() {
		int index = 0;
		for (int row = 0; row < 13; ++row) {
			for (int col = 0; col < 13; ++col, ++index) {
				// Kind 1 is only the three outer cells of each 2x2 corner of the block, such as
				// (3,3), (3,4) and (4,3). Cell (4,4) is core, and rows or columns 5..7 stay core
				// right out to the block's edge.
				if (row >= 3 && col >= 3 && row <= 9 && col <= 9) {
					if (row > 4 && row < 8 || col > 4 && col < 8
							|| (row == 4 || row == 8) && (col == 4 || col == 8))
						cacheC[index] = 2;
					else
						cacheC[index] = 1;
				} else {
					cacheC[index] = 0;
				}
			}
		}
	}

	private static void expandNode(int node) {
		int nodeCol = node % 13;
		int nodeRow = node / 13;
		int diagonal = 0;
		for (int ny = nodeRow - 1; ny <= nodeRow + 1; ++ny) {
			for (int nx = nodeCol - 1; nx <= nodeCol + 1; ++nx) {
				// alternates over the 3x3 neighbourhood so the corners count as diagonal
				diagonal ^= 1;
				// The toggle has to run before the bounds and centre skips. If it ran after them,
				// cells beside the grid edge would flip the straight and diagonal pattern.
				if (ny < 0 || ny >= 13 || nx < 0 || nx >= 13 || nx == nodeCol
						&& ny == nodeRow)
					continue;
				int n = ny * 13 + nx;
				if (cacheD[n] == 2)
					continue;
				int cost = diagonal != 0 ? 14 : 10;
				// Between different kinds, diagonal steps are never allowed and 0<->1 is blocked.
				// 0<->2 and 1<->2 are allowed at six times the cost, so a straight step costs 60.
				if (cacheC[n] != cacheC[node]) {
					if (diagonal != 0 || (cacheC[n] == 0) ^ (cacheC[node] == 0)
							&& ((cacheC[n] | cacheC[node]) & 1) != 0)
						continue;
					cost *= 6;
				}
				// Passing through the player's cell costs ten times as much, 100 straight or 140
				// diagonal, unless that cell is the goal. Routes therefore go around the player.
				if (n == player.sector && n != selectedCell)
					cost *= 10;

				// The step cost is added twice on top of the parent's cacheE value. With a parent
				// at 50, a straight step gives 70 before the estimate is added.
				int total = cost + (cacheE[node] + cost);
				int dx = Math.abs(nx - targetCol);
				int dy = Math.abs(ny - targetRow);
				if (dy <= dx) {
					int tmp = dx;
					dx = dy;
					dy = tmp;
				}
				// The estimate uses dx <= dy after the swap. For dx=4 and dy=6 it is 2*14 + 6*10 =
				// 88.
				int g = total + ((dx >> 1) * 14 + dy * 10);
				if (cacheD[n] == 0) {
					cacheD[n] = 1;
					fTable[openCount++] = n;
					gTable[n] = node;
					cacheE[n] = g;
					continue;
				}
				if (cacheD[n] == 1 && cacheE[n] > g) {
					cacheE[n] = g;
					gTable[n] = node;
					continue;
				}
			}
		}
	}

	/**
	 * Ties keep the first entry found. An empty open list returns -1, and closing -1 changes
	 * nothing.
	 */
	private static int popBestNode() {
		int best = 0x7fffffff;
		int bestNode = -1;
		for (int k = 0; k < openCount; ++k) {
			if (cacheE[fTable[k]] >= best)
				continue;
			best = cacheE[fTable[k]];
			bestNode = fTable[k];
		}
		closeNode(bestNode);
		return bestNode;
	}

	private static void closeNode(int node) {
		for (int k = 0; k < openCount; ++k) {
			if (fTable[k] != node)
				continue;
			// The last entry is swapped into the hole, so open-list order is not kept.
			fTable[k] = fTable[--openCount];
			cacheD[node] = 2;
			break;
		}
	}

	// The inner flag maps onto the central 7x7 block of the 13x13 grid.
	static int pointToCell(int x, int y, boolean inner) {
		// On the outer grid the step is exactly 159744/13 = 12288, so x=0 gives (79872*13)/159744
		// = 6, the centre column. Integer division truncates toward zero, so points just below
		// -span still give 0 before clamping.
		int span = inner ? 34816 : 79872;
		int cells = inner ? 7 : 13;
		int gx = (x + span) * cells / (span << 1);
		int gy = (y + span) * cells / (span << 1);

		if (inner) {
			gx += 3;
			gy += 3;
		}
		int col;
		int row;
		if (inner) {
			col = clamp(gx, 3, 9);
			row = clamp(gy, 3, 9);
		} else {
			col = clamp(gx, 0, 12);
			row = clamp(gy, 0, 12);
			if (col >= 3 && col <= 9 && row >= 3 && row <= 9) {
				col = x < 0 ? 2 : 10;
				row = y < 0 ? 2 : 10;
			}
		}
		return row * 13 + col;
	}

	static long pathPoint(int cell) {
		boolean inner = isInnerCell(cell);
		int span = inner ? 34816 : 79872;
		int cells = inner ? 7 : 13;
		int col = cell % 13;
		int row = cell / 13;

		if (inner) {
			col -= 3;
			row -= 3;
		}
		// The inner step 69632/7 truncates to 9947, so inner centres sit slightly off true centre.
		// Inner column 6 gives 29839, which still maps back to column 9.
		int step = (span << 1) / cells;
		return packLong(-span + step * col + (step >> 1),
				-span + step * row + (step >> 1));
	}

	static boolean isInnerCell(int cell) {
		int col = cell % 13;
		int row = cell / 13;

		if (col >= 3 && row >= 3 && col <= 9 && row <= 9)
			return true;
		return false;
	}

	private static void startStage() {
		timeoutTick = Integer.MAX_VALUE;
		// Any other difficulty enters scene 0, which leaves overlayActive 0. updateStage and
		// updateActionFlags then do nothing.
		enterScene(matchType == 9 ? 21
				: matchType == 8 ? 13 : matchType == 7 ? 1 : 0);
		overlayProgress = 0;
		flagW2 = true;
		soundPaused = true;
		if (matchType == 7 || matchType == 8) {
			opponent.health >>= 1;
			opponent.reserve >>= 1;
		}
		setupScene(1, 256);
	}

	private static void updateStage() {
		if (overlayActive == 0)
			return;
		reversalPower = -1;
		steerBudgetB = -1;
		steerBudgetC = -1;
		if (timeoutTick < tick) {
			// Except in scenes 1 and 9, an expired deadline first fades the overlay out in steps
			// of 128, 8 ticks from 1024, before advancing.
			if (overlayActive != 1 && overlayActive != 9 && overlayProgress > 0) {
				overlayProgress -= 128;
			} else {
				timeoutTick = Integer.MAX_VALUE;
				switch (overlayActive) {
				case 12:
				case 20:
				case 23:
					clearPendingMessage();
					break;
				default:
					enterScene(overlayActive + 1);
					break;
				}
			}
		} else if (!specialPending && flagV) {
			if (overlayProgress > 0) {
				overlayProgress -= 128;
			} else if (player.state == 0 || player.state == 1
					|| player.state == 2 || player.state == 3
					|| player.state == 23 || player.state == 24
					|| player.state == 8) {
				errorCode = 85;
				if (player.state == 1 || player.state == 2
						|| player.state == 3) {
					player.setState(0);
				}
			}
		} else if (overlayProgress < 1024) {
			overlayProgress += 128;
		}
		switch (overlayActive) {
		case 4:
			player.stunUntil = 0;
			if (player.state == 11) {
				setDeadline(72);
				player.morale = 1000;
			}
			break;
		case 7:
			if (player.power >= 1000 && player.state != 50) {
				setDeadline(72);
			}
			break;
		case 12:
		case 20:
		case 23:
			setDeadline(36);
			break;
		case 17:
			if (player.state == 41) {
				setDeadline(108);
				player.morale = 100;
				player.setStatusFlag(32, true);
			}
		// Scene 17 falls through, so it also sets lastRegenTick like scene 18.
		case 18:
			player.lastRegenTick = tick + 36;
			break;
		case 15:
			if (player.state == 0)
				setDeadline(36);
			break;
		case 21:
			if (player.state == 75 || player.state == 76 || player.state == 79
					|| player.state == 81) {
				showMenuMessage(-1);
				break;
			}
			if (player.state != 51) {
				if (timeoutTick == Integer.MAX_VALUE) {
					if (opponent.hasStatusFlag(64)) {
						showMenuMessage(295);
					} else {
						showMenuMessage(294);
					}
				}
				break;
			}
			showMenuMessage(-1);
			break;
		case 22:
			if (timeoutTick == Integer.MAX_VALUE) {
				if (player.hasStance(1) && !player.hasStatusFlag(4)) {
					showMenuMessage(298);
				} else if (!player.hasStatusFlag(4)) {
					showMenuMessage(300);
					messageId2 = 303;
				} else if (!player.hasStance(1)) {
					showMenuMessage(301);
				} else {
					showMenuMessage(302);
				}
			}
		}
	}

	static void updateController(FighterAi fighter) {
		if (overlayActive == 0)
			return;
		if (fighter.isPlayer) {
			if (overlayProgress == 0)
				fighter.actionFlags = 0;
			switch (overlayActive) {
			case 1:
			case 2:
			case 3:
				// While a deadline is pending, the player gets no actions in most scenes. Scenes
				// 15 and 21 keep their mask regardless.
				if (timeoutTick != Integer.MAX_VALUE) {
					fighter.actionFlags = 0;
				}
				fighter.actionFlags &= 512;
				break;

			case 5:
				if (timeoutTick != Integer.MAX_VALUE) {
					fighter.actionFlags = 0;
				}
				fighter.actionFlags &= 983680;
				break;

			case 6:
				if (timeoutTick != Integer.MAX_VALUE) {
					fighter.actionFlags = 0;
				}
				fighter.actionFlags &= 1;
				break;

			case 7:
				if (timeoutTick != Integer.MAX_VALUE) {
					fighter.actionFlags = 0;
				}
				// Bit 128 is allowed only while the opponent lacks status 64 and is not stunned.
				fighter.actionFlags &= 985633
						| (!fighter.opponent.hasStatusFlag(64)
								&& fighter.opponent.stunUntil <= tick ? 128
								: 0);
				break;

			case 8:
				if (timeoutTick != Integer.MAX_VALUE
						|| fighter.opponent.hasStatusFlag(64)
						|| fighter.opponent.stunUntil > tick) {
					fighter.actionFlags = 0;
				}
				fighter.actionFlags &= 8389120;
				break;

			case 9:
			case 10:
				if (timeoutTick != Integer.MAX_VALUE) {
					fighter.actionFlags = 0;
				}
				fighter.actionFlags &= 2048;
				break;

			case 11:
				if (timeoutTick != Integer.MAX_VALUE) {
					fighter.actionFlags = 0;
				}
				fighter.actionFlags &= 2064;
				break;

			case 13:
				if (timeoutTick != Integer.MAX_VALUE) {
					fighter.actionFlags = 0;
				}
				fighter.actionFlags &= 2;
				break;

			case 14:
				if (timeoutTick != Integer.MAX_VALUE) {
					fighter.actionFlags = 0;
				}
				fighter.actionFlags &= 16777248;
				break;

			case 15:
				fighter.actionFlags &= 32;
				break;

			case 16:
				if (timeoutTick != Integer.MAX_VALUE) {
					fighter.actionFlags = 0;
				}
				fighter.actionFlags &= 42;
				break;

			case 17:
				if (timeoutTick != Integer.MAX_VALUE) {
					fighter.actionFlags = 0;
				}
				fighter.actionFlags &= 8229;
				break;

			case 18:
				if (timeoutTick != Integer.MAX_VALUE) {
					fighter.actionFlags = 0;
				}
				fighter.actionFlags &= 36;
				break;

			case 19:
				if (timeoutTick != Integer.MAX_VALUE) {
					fighter.actionFlags = 0;
				}
				fighter.actionFlags &= 2144;
				break;

			case 21:
				fighter.actionFlags &= 7389824;
				break;

			case 22:
				if (timeoutTick != Integer.MAX_VALUE) {
					fighter.actionFlags = 0;
				}
				fighter.actionFlags &= 4385;
				break;

			default:
				fighter.actionFlags = 0;
				break;
			}
		} else {
			switch (overlayActive) {
			case 4:
				fighter.actionFlags &= 544;
				break;

			case 5:
			case 6:
			case 7:
			case 8:
			case 16:
			case 22:
				fighter.actionFlags &= 32;
				break;

			default:
				fighter.actionFlags = 0;
				break;
			}
		}
		// A kind-1 action is dropped once no action flags remain.
		if (fighter.actionKind == 1 && fighter.actionFlags == 0) {
			fighter.actionKind = 0;
		}
	}

	static boolean challengeBlocksMove(int input) {
		switch (overlayActive) {
		case 19:
			if (input == 512) {
				player.setState(12);
				opponent.setState(11);
				return true;
			}
			if (input == 64) {
				showMenuMessage(290);
			}
			break;
		case 11:
			if (input == 2048) {
				// The early false returns here and for 512 in scene 21 leave the steer budgets
				// untouched. All other unconsumed input zeroes them.
				return false;
			}
			if (input == 16) {
				showMenuMessage(261);
			}
			break;
		case 21:
			if (input == 512) {
				return false;
			}
			if ((input & 3194880) != 0) {
				showMenuMessage(-1);
				setDeadline(72);
			}
			break;
		case 8:
		case 5:
			if (input == 512) {
				player.setState(12);
				opponent.setState(11);
				return true;
			}
			if (input == 8388608) {
				setDeadline(180);
			} else if ((input & 983040) != 0) {
				setDeadline(72);
			}
			break;

		case 22:
			if (input == 4096) {
				messageId2 = -1;
			}
			break;
		}
		steerBudgetB = reversalPower = steerBudgetC = 0;
		return false;
	}

	static void challengeRecordMove(boolean held, int eventMask, int eventValue) {
		switch (overlayActive) {
		case 1:
			setDeadline(0);
			opponent.setState(10);
			break;

		case 2:
			if (eventValue > 2048) {
				setDeadline(0);
			}
			opponent.setState(10);
			break;

		case 3:
			player.setState(8);
			opponent.tryReversal();
			setDeadline(36);
			break;

		case 6:
			setDeadline(player.stateDuration + 36);
			break;

		case 4:
			if (!held) {
				player.setState(10);
			} else {
				setDeadline(72);
			}
			break;

		case 9:
			opponent.setState(33);
			setDeadline(36);
			break;

		case 10:
			if (eventMask == 2048) {
				setDeadline(72);
			}
			break;

		case 13:
			if (opponent.state == 16) {
				setDeadline(72);
			}
			break;

		case 16:
			if (opponent.state == 66) {
				setDeadline(72);
			}
			break;

		case 14:
			if (opponent.state == 19) {
				setDeadline(72);
			}
			break;

		case 15:
			setDeadline(36);
			break;

		case 18:
			if (eventMask == 4) {
				setDeadline(player.stateDuration + 72);
				opponent.setState(29);
			}
			break;

		case 21:
			if (player.state == 50) {
				player.setState(54);
				opponent.setState(11);
			}
			break;

		case 22:
			if (eventMask == 256 && codeTable[0] != 2) {
				opponent.stunUntil = tick;
				opponent.cooldownUntil = tick + 10;
				setDeadline(108);
			}
			break;
		}
	}

	private static void enterScene(int scene) {
		boolean start = true;
		stepLimit = 0;
		messageId2 = -1;
		flagW2 = true;
		soundPaused = true;
		flagV = false;

		switch (scene) {
		case 1:
			start = false;
			player.power = 500;
		// Scene 1 falls through to share scene 3's message and follow-up. Only the prompt differs.
		case 3:
			showMenuMessage(232);
			if (scene == 1) {
				setPrompt(229, 2);
			} else {
				setPrompt(231, 1);
			}
			messageId2 = 233;
			break;

		case 4:
			showMenuMessage(240);
			setPrompt(238, 2);
			messageId2 = 241;
			break;

		case 5:
			showMenuMessage(244);
			setPrompt(242, 2);
			messageId2 = 245;
			break;

		case 6:
			showMenuMessage(250);
			setPrompt(246, 3);
			messageId2 = 252;
			break;

		case 7:
			showMenuMessage(251);
			setPrompt(249, 1);
			messageId2 = 252;
			break;

		case 11:
			flagW2 = false;
			soundPaused = false;
			showMenuMessage(260);
			// overlayActive is assigned only after this switch, so here it still holds the
			// previous scene.
			if (overlayActive == scene - 1) {
				setPrompt(256, 2);
			} else {
				setPrompt(258, 1);
			}
			messageId2 = 262;
			break;

		case 8:
			showMenuMessage(254);
			setPrompt(253, 1);
			messageId2 = 255;
			break;

		case 20:
			player.setStatusFlag(32, false);
			opponent.setStatusFlag(32, false);
			showMenuMessage(-1);
			setPrompt(288, 1);
			setDeadline(36);
			start = false;
			break;

		case 12:
			opponent.setState(30);
			showMenuMessage(-1);
			setPrompt(259, 1);
			start = false;
			break;

		case 9:
			flagW2 = false;
			soundPaused = false;
			setPrompt(234, 2);
		// Scene 9 falls through to share scene 10's message and follow-up.
		case 10:
			showMenuMessage(236);
			messageId2 = 237;
			start = false;
			break;

		case 13:
			showMenuMessage(267);
			setPrompt(263, 4);
			messageId2 = 268;
			start = false;
			break;

		case 14:
			player.setState(0);
			releaseHeldKeys();
			frameStartTime = 0L;
			flagW2 = false;
			soundPaused = false;
			showMenuMessage(270);
			setPrompt(269, 1);
			messageId2 = 271;
			break;

		case 15:
			flagW2 = false;
			soundPaused = false;
			showMenuMessage(272);
			setPrompt(274, 1);
			messageId2 = 273;
			break;

		case 16:
			flagW2 = false;
			soundPaused = false;
			showMenuMessage(275);
			messageId2 = 276;
			break;

		case 17:
			flagW2 = false;
			soundPaused = false;
			showMenuMessage(278);
			setPrompt(277, 1);
			messageId2 = 279;
			break;

		case 18:
			flagW2 = false;
			soundPaused = false;
			showMenuMessage(282);
			setPrompt(280, 2);
			messageId2 = 283;
			break;

		case 19:
			flagW2 = false;
			soundPaused = false;
			showMenuMessage(289);
			setPrompt(284, 3);
			messageId2 = 291;
			break;

		case 21:
			showMenuMessage(295);
			setPrompt(292, 2);
			start = false;
			break;

		case 22:
			flagW2 = false;
			soundPaused = false;
			entityCount = 1;
			initParticle(0);
			showMenuMessage(298);
			setPrompt(296, 2);
			messageId2 = 299;
			break;

		case 23:
			showMenuMessage(-1);
			setPrompt(304, 3);
			start = false;
			break;

		default:
			start = false;
			break;
		}
		overlayActive = scene;
		lastStageTick = tick;
		// Scenes 11, 14-19 and 22 clear flagW2 and soundPaused, so the fighter reset only happens
		// for scenes 3-8.
		if (start && flagW2 && soundPaused) {
			player.setState(0);
			player.stunUntil = tick;
			player.setStatusFlag(64, false);
			opponent.setState(0);
			opponent.stunUntil = tick;
			opponent.setStatusFlag(64, false);
		}
	}

	static void setDeadline(int ticks) {
		// Only the first deadline is kept. Later calls are ignored until updateStage sets
		// timeoutTick back to MAX_VALUE.
		if (timeoutTick == Integer.MAX_VALUE) {
			timeoutTick = tick + ticks;
		}
	}

	private static void clearPendingMessage() {
		menuState = -1;
		errorCode = 83;
	}

	static void showMenuMessage(int msg) {
		int previous = menuState;
		menuState = msg;
		if (msg != -1) {
			overlayOffset = wrapLines(GameData.messageTextWidth, TextStyle.maxHeight, getString(msg), 0, 1);
			if (previous != msg && overlayProgress != 0) {
				overlayProgress = 512;
			}
		}
	}

	static void setPrompt(int promptId, int promptStyle) {
		stepCount = 0;
		flagV = true;
		textBase = promptId;
		stepLimit = promptStyle;
	}

	private static boolean canProceed() {
		if (overlayActive != 0 && messageId2 != -1 && !player.canEnterRing()
				&& !player.canLeaveRing())
			return true;
		return false;
	}

	static void announceMove(int value) {
		allocEvent((byte) 65, (byte) 4, value, 2000, 0, 0, 0);
	}

	private static int addEventText(String str, int delay, int mode) {
		int slot = 0;
		for (int idx = 0; idx < eventText.length; ++idx) {
			if (eventText[idx] != null)
				continue;
			slot = idx;
			break;
		}
		// When no slot is free, slot stays 0 and slot 0's text is overwritten.
		eventText[slot] = str;
		return allocEvent((byte) 66, (byte) 4, slot, delay, mode, 0, 0);
	}

	static int showPopup(String str, int delay) {
		return addEventText(str, delay, -1);
	}

	static int recordHit(byte type, int delay, int param, int waitEvent,
			int priority) {
		FighterAi actor;
		if (type == 2
				&& (actor = waitEvent == 1 ? player : opponent)
						.hasStatusFlag(4)) {
			actor.setStatusFlag(4, false);
			dropWeapon(actor.targetIndex, actor.x,
					actor.y,
					actor.z, false, actor.displayHeading);
		}
		// The delay in milliseconds is converted at 36 ticks per 1000, with a minimum of 1. 500
		// gives 18, and 10 gives 1.
		return allocEvent(type, (byte) 2, max(1, delay * 36 / 1000), param,
				waitEvent, priority, 0);
	}

	private static void resetEventBuffer() {
		freeSlot = 0;
		// This clears entries 0..58.
		int index = 59;
		while (--index >= 0)
			scratchBytes[index] = 0;
		nextSerial = 0;
	}


   // Returns the serial number of the new event, or -1 when every slot is taken.
   private static int allocEvent(byte type, byte layers, int param1, int param2, int param3, int param4, int unused) {
      int slot;
      // Scans from the free-slot hint rather than slot 0. This is valid because finishEvent lowers
      // the hint whenever it frees a slot below it.
      for(slot = freeSlot; slot < 59; ++slot) {
         if (scratchBytes[slot] == 0) {
            freeSlot = slot + 1;
            break;
         }
      }

      if (slot < 59) {
         if (slot > maxActiveSlot) {
            maxActiveSlot = slot;
         }

         // Serials keep rising, so a stale serial for a slot that was later reused does not match
         // in findEventSlot.
         eventSerial[slot] = nextSerial++;
         scratchBytes[slot] = type;
         byteTable[slot] = layers;
         eventStart[slot] = eventDuration(type);
         eventParam1[slot] = param1;
         eventParam2[slot] = param2;
         eventParam3[slot] = param3;
         eventParam4[slot] = param4;
         eventProgress[slot] = 0;
         return eventSerial[slot];
      } else {
         return -1;
      }
   }

   /**
    * Matches only live slots. A negative serial, such as the -1 from a failed allocEvent, returns
    * -1.
    */
   private static int findEventSlot(int serial) {
      if (serial >= 0) {
         for(int slot = 58; slot >= 0; --slot) {
            if (scratchBytes[slot] != 0 && eventSerial[slot] == serial) {
               return slot;
            }
         }
      }

      return -1;
   }

   private static void finishEvent(int slot) {
      switch(scratchBytes[slot]) {
      case 1:
         (eventParam3[slot] == 1 ? player : opponent).applyHit(eventParam2[slot]);
         break;
      case 2:
         (eventParam3[slot] == 1 ? player : opponent).applyAttack(eventParam2[slot], eventParam4[slot]);
         break;
      case 62:
         random(20);
         break;
      case 66:
         // Only type-66 events with param3 28 switch to cinematic mode and drop queued keys.
         if (eventParam3[slot] >= 0 && eventParam3[slot] == 28) {
            cinematicMode = 1;
            clearKeyQueue();
         }

         // Releases the string this event displayed; eventParam1 indexes stringTable.
         eventText[eventParam1[slot]] = null;
         break;
      default:
         break;
      }

      // The slot is freed only after the type-specific effect above has read its parameters.
      scratchBytes[slot] = 0;
      // Keeps freeSlot at or below the lowest free slot, so allocEvent never skips a hole.
      if (slot < freeSlot) {
         freeSlot = slot;
      }

      // When the highest live slot is freed, the bound moves down to the next live slot. It
      // becomes -1 when none are left, so updateEvents visits nothing.
      if (slot == maxActiveSlot) {
         while (--slot >= 0 && scratchBytes[slot] == 0) {
         }

         maxActiveSlot = slot;
      }

   }

   /**
    * Despite the name, this returns the current time on the clock a type runs on: elapsedTime,
    * clock or boutClock. The start stamp in allocEvent and the progress reading in updateEvents
    * must use the same clock, or progress jumps.
    */
   private static int eventDuration(int type) {
      switch(type) {
      case 1:
      case 2:
         return tick;
      case 3:
      case 4:
      case 5:
      case 6:
      case 7:
      case 8:
      case 9:
      case 10:
      case 62:
      case 63:
      case 64:
         return clock.now();
      default:
         return boutClock.now();
      }
   }

   private static void updateEvents(int layerMask) {
      for(int slot = 0; slot <= maxActiveSlot; ++slot) {
         byte type;
         if ((type = scratchBytes[slot]) != 0) {
            int duration;
            switch(type) {
            case 1:
            case 2:
               duration = eventParam1[slot];
               break;
            case 3:
            case 7:
               duration = eventParam3[slot];
               break;
            case 4:
            case 6:
               duration = eventParam2[slot];
               break;
            case 5:
            case 8:
               duration = eventParam2[slot] + eventProgress[slot];
               break;
            case 9:
            case 10:
               duration = eventParam2[slot];
               break;
            case 62:
               duration = eventProgress[slot];
               break;
            case 63:
               duration = 2000;
               break;
            case 64:
               duration = 1200;
               break;
            case 65:
               duration = eventParam2[slot];
               break;
            case 66:
               duration = eventParam2[slot];
               break;
            case 67:
               duration = 200;
               break;
            default:
               duration = -1;
               break;
            }

            int progress;
            if (duration <= 0) {
               progress = 0;
            } else if ((progress = (eventDuration(type) - eventStart[slot] << 10) / duration) >= 1024) {
               progress = 1024;
            }

            // Drawing is filtered by layer, but the finish check below runs for every live event.
            // A masked-out event still expires.
            if ((layerMask & byteTable[slot]) > 0) {
               switch(type) {
               case 63: {
                  Graphics g = graphics;
                  // Reseeds from the start time and slot so every frame redraws the same particle
                  // pattern, and so two bursts in different slots differ.
                  randomSeed = eventStart[slot] + (slot << 6);
                  int point = eventParam1[slot];
                  projectPoint(unpackX(point) << 7, unpackY(point) << 7, unpackZ(point) << 7);
                  int baseX = projectedX;
                  int baseY = projectedY;
                  projectPoint((unpackX(point) << 7) + (viewM01 << 4), (unpackY(point) << 7) + (viewM21 << 4),
                        (unpackZ(point) << 7) + (viewM11 << 4));
                  int dx = baseX - projectedX;
                  int dy = baseY - projectedY;
                  // Scale is the screen length of a short up vector at the burst point, so
                  // particles shrink with distance from the camera.
                  int scale = isqrt(dx * dx + dy * dy) << 5 >> 1;
                  int originX = baseX << 10;
                  int originY = baseY << 10;
                  int angle = eventParam3[slot];
                  // Spread narrows from 1024 to 512 over the event.
                  int spread = clamp(1024 - (progress >> 1), 0, 1024);

                  for(int n = 0; n < 30; ++n) {
                     // Each particle lives for 1 to 3 times the event progress; a particle whose
                     // life reaches 1024 is skipped.
                     int life = progress * (1024 + nextRandom(2048)) >> 10;
                     int sprite = nextRandom(10) >= 5 ? eventParam4[slot] : eventProgress[slot];
                     if (life < 1024) {
                        // Direction is angle with a jitter of -17..+17.
                        int direction = angle - 17 + nextRandom(35);
                        int speed = 8192 + nextRandom(32768);
                        drawSprite(g, sprite + 13,
                              originX
                              + (((((sin(direction) >> 5) * spread >> 10) * speed >> 7) * progress >> 10) * scale >> 10)
                              >> 10,
                              originY
                              + (((((cos(direction) >> 5) * spread >> 10) * speed >> 7) * progress >> 10) * scale >> 10)
                              + ((32768 * (progress * progress >> 8) >> 10) * scale >> 10) >> 10, life * 5 >> 10);
                     } else {
                        // keep the random sequence in step with the two draws a drawn particle makes
                        randomSeed += 2;
                     }
                  }
                  break;
               }
               case 64:
                  if (currentScreen == -1) {
                  }
                  break;
               case 65: {
                  int stringId = eventParam1[slot];
                  Graphics g = graphics;
                  // Drawn only on screen 41 while choiceIndex is 2, which startBoutClock sets; stopBoutClock
                  // sets it to 0.
                  if (currentScreen == 41 && choiceIndex == 2) {
                     int offset = 0;
                     if (progress < 200) {
                        int distance;
                        // Quadratic slide in over the first 200. With screenHeight 320 and
                        // progress 100, distance is 160 and the offset is 160 * 160 / 320 = 80.
                        offset = (distance = (200 - progress) * screenHeight / 200) * distance / screenHeight;
                     } else if (progress > 824) {
                        int distance;
                        // Past 824 the distance is negative, and dividing by -screenHeight makes
                        // the offset negative, so the text slides out the opposite way.
                        offset = (distance = (824 - progress) * screenHeight / 200) * distance / -screenHeight;
                     }

                     int y = offset + GameData.baseY;
                     int style = stringId < 139 ? 1 : 0;
                     drawWrappedText(g, 0, y, screenWidth, screenHeight, getString(stringId), style, style, 17, false);
                  }
                  break;
               }
               case 66: {
                  int stringIndex = eventParam1[slot];
                  Graphics g = graphics;
                  int x;
                  // Held at x = 0 between 262 and 762. Outside that window the x offset is derived
                  // from screenWidth through sinMul.
                  if (262 < progress && progress < 762) {
                     x = 0;
                  } else if (progress <= 262) {
                     x = screenWidth - dirY(interpolate(0, progress, 262, 0, 128), screenWidth);
                  } else {
                     x = -screenWidth + dirY(interpolate(762, progress, 1024, 128, 256), screenWidth);
                  }

                  drawWrappedText(g, x, 0, screenWidth, screenHeight, eventText[stringIndex], 0, 0, 3, false);
                  break;
               }
               case 67: {
                  int x = eventParam1[slot];
                  int y = eventParam2[slot];
                  int direction = eventParam3[slot];
                  switch(direction) {
                  case 0:
                     // Over the whole event the sprite moves up to 1024 / 15 = 68 pixels.
                     // Direction 0 moves right, 1 up, 2 left and 3 down.
                     x += progress / 15;
                     break;
                  case 1:
                     y -= progress / 15;
                     break;
                  case 2:
                     x -= progress / 15;
                     break;
                  case 3:
                     y += progress / 15;
                     break;
                  default:
                     break;
                  }

                  drawSprite(graphics, -1, x, y, direction);
                  break;
               }
               default:
                  break;
               }
            }

            if (progress >= 1024) {
               finishEvent(slot);
            }
         }
      }

   }

   private void startBoutClock() {
      boutClock.start();
      if (demoModeEnabled) {
         musicAux.start();
      }

      choiceIndex = 2;
      queueSound(1000);
   }

   private static void stopBoutClock() {
      boutClock.stop();
      if (demoModeEnabled) {
         musicAux.stop();
      }

      choiceIndex = 0;
   }

   private void updateScene() {
      initSound();
   }

   private static void resetFrameTimer() {
      frameTimer = 0;
   }

   /**
    * Linear map of value from [from, to] onto [low, high], clamped. For example interpolate(0,
    * 131, 262, 0, 128) = 64. The call divides by zero when from equals to.
    */
   private static int interpolate(int from, int value, int to, int low, int high) {
      return clamp(low + (high - low) * (value - from) / (to - from), low, high);
   }

   private static void updateSceneCamera(int blend) {
      // The stage-5 branch writes its goal into the array getStageParams returns before
      // applyCamera reads it.
      int[] target = getStageParams(currentStage);
      int progress = stepProgress();
      switch(currentStage) {
      case 0:
         introParams[2] -= stepProgress() * 100 >> 10;
         introParams[3] = 0;
         introParams[4] = 246;
         introParams[5] = -2;
         break;
      case 1:
      case 2:
      case 3:
      case 4:
      case 7:
      case 10:
      case 19:
         introParams[3] = -10;
         introParams[4] = 291;
         introParams[5] = -2;
         if (stepElapsed() > 100) {
            blend = 2;
            introParams[6] = 1024;
         }
         break;
      case 5: {
         int lift = 0;
         if (!player.hasStance(1) && player.y < 0 && abs(player.x) < 34816) {
            lift = (32768 - (-player.y - 47104)) / 100;
         }

         if (!opponent.hasStance(1) && opponent.y < 0 && abs(opponent.x) < 34816) {
            lift = max(lift, (32768 - (-opponent.y - 47104)) / 100);
         }

         lift += 100;
         target[0] = player.x * 7 / 850;
         target[2] = (max(player.y, opponent.y) + max(35000, abs((player.x - opponent.x) * cameraDistance3 >> 8))) * 7 / 1000
               + 500 * GameCanvas.HEIGHT / GameCanvas.WIDTH;
         target[1] = (player.z + opponent.z >> 1) * 7 / 1000 + 200 + abs(player.x - opponent.x) / 500 + lift;
         // Damps vertical moves by keeping 200/256 of the difference from the current camera
         // height.
         target[1] += (camY - target[1]) * 200 >> 8;
         target[3] = (player.x + opponent.x >> 1) * 7 / 1000;
         target[5] = (player.y + opponent.y >> 1) * 7 / 1000;
         target[4] = (player.z + opponent.z >> 1) * 7 / 1000 + 100;
         target[6] = 10240;
         projectPoint(player.x, player.y, player.z + 12000);
         int playerX = projectedX;
         int playerY = projectedY;
         projectPoint(opponent.x, opponent.y, opponent.z + 12000);
         int cpuX = projectedX;
         int cpuY = projectedY;
         int previousDistance = cameraDistance3;
         // zoom out when a fighter leaves the inner 90% of the screen, zoom in when both are inside 85%
         if (isNear(playerX, playerY, GameCanvas.WIDTH >> 1, GameCanvas.HEIGHT >> 1, GameCanvas.WIDTH * 90 >> 8, GameCanvas.HEIGHT * 90 >> 8)
               && isNear(cpuX, cpuY, GameCanvas.WIDTH >> 1, GameCanvas.HEIGHT >> 1, GameCanvas.WIDTH * 90 >> 8, GameCanvas.HEIGHT * 90 >> 8)) {
            if (isNear(playerX, playerY, GameCanvas.WIDTH >> 1, GameCanvas.HEIGHT >> 1, GameCanvas.WIDTH * 85 >> 8, GameCanvas.HEIGHT * 85 >> 8)
                  && isNear(cpuX, cpuY, GameCanvas.WIDTH >> 1, GameCanvas.HEIGHT >> 1, GameCanvas.WIDTH * 85 >> 8, GameCanvas.HEIGHT * 85 >> 8)) {
               cameraDistance3 -= 4;
            }
         } else {
            cameraDistance3 += 4;
         }

         // A zoom step that would bring the scaled fighter separation under 35000 is undone, so
         // the camera stops closing in on fighters standing near each other.
         if (abs((player.x - opponent.x) * cameraDistance3 >> 8) < 35000) {
            cameraDistance3 = previousDistance;
         }

         // The distance factor stays within 100..400 whatever the zoom steps did.
         cameraDistance3 = clamp(cameraDistance3, 100, 400);
         if (player.state == 89 || opponent.state == 89) {
            // Swings the camera around the look point as the state-89 move plays out, lifting it
            // and easing blend up from 10.
            int remaining = 4096 - player.elapsedFraction(player.stateDuration);
            long rotated = rotateVector(packLong(target[0] - target[3], target[2] - target[5]),
                  fixedMul(140, 4096 - ((4096 - remaining) * (4096 - remaining) >> 12)));
            target[0] = (int)(rotated >> 32) + target[3];
            target[2] = (int)rotated + target[5];
            target[1] += fixedMul(130, remaining);
            blend = 10 + fixedMul(40, 4096 - remaining);
         }

         if (player.state == 61 || opponent.state == 61 || player.state == 57 || opponent.state == 57) {
            long rotated = rotateVector(packLong(target[0] - target[3], target[2] - target[5]), 30);
            target[0] = (int)(rotated >> 32) + target[3];
            target[2] = (int)rotated + target[5];
            target[1] += 50;
            blend = 30;
         }

         if (player.state == 41 || player.state == 40 || opponent.state == 41 || opponent.state == 40) {
            long rotated = rotateVector(packLong(target[0] - target[3], target[2] - target[5]), -30);
            target[0] = (int)(rotated >> 32) + target[3];
            target[2] = (int)rotated + target[5];
            target[1] -= 50;
            blend = 30;
         }
         break;
      }
      case 9: {
         if (!introVariant && (sequenceStep == 2 || sequenceStep == 3)) {
            introParams[3] = -1546;
            introParams[4] = 306;
            introParams[5] = 0;
            introParams[6] = 20480;
            introParams[1] -= 200 - clamp(animTick << 1, 0, 200);
            break;
         }

         // Phase 7 forces the end of the easing, holding the camera at its final sweep.
         if (sequenceStep == 7) {
            progress = 1024;
         }

         introParams[3] = -1546;
         introParams[4] = 356;
         introParams[5] = 0;
         // Cosine ease from 0 to 1024 over the stage progress.
         int ease = 1024 - ((cos(progress >> 2) >> 6) + 1024 >> 1);
         introParams[6] += ease * 9216 >> 10;
         break;
      }
      case 12:
         introParams[3] = -86;
         introParams[4] = 246;
         introParams[5] = -3;
         introParams[6] -= progress * 1536 >> 10;
         break;
      case 13:
         introParams[3] = 75;
         introParams[4] = 251;
         introParams[5] = 0;
         introParams[6] -= progress * 1536 >> 10;
         break;
      case 14:
      case 15:
      case 16:
         if (currentStage != 16) {
            if (currentStage == 14) {
               introParams[3] = player.x * 7 / 1000;
               introParams[4] = player.z * 7 / 1000;
               introParams[5] = player.y * 7 / 1000;
               introParams[0] += 600;
               introParams[0] += progress * 200 >> 10;
               introParams[6] = 1024;
            } else {
               introParams[3] = opponent.x * 7 / 1000;
               introParams[4] = opponent.z * 7 / 1000;
               introParams[5] = opponent.y * 7 / 1000;
               introParams[0] -= 1500;
               introParams[0] -= progress * 200 >> 10;
               introParams[6] = 768;
            }

            introParams[1] -= 200;
            introParams[4] += 160;
            break;
         }

         introParams[3] = 0;
         introParams[4] = 246;
         introParams[5] = -2;
         introParams[6] = 6400;
         introParams[6] -= progress * 512 >> 10;
         break;
      case 17: {
         int swing = -20 + dirY(clock.now() >> 4, 50);
         introParams[0] = dirY(swing, 200);
         introParams[1] = 250;
         introParams[2] = dirX(swing, 200);
         introParams[3] = player.x;
         introParams[4] = player.z * 15 / 1000;
         introParams[5] = player.y;
         introParams[6] = 12800;
         break;
      }
      case 18: {
         int swing = 40 + dirY(clock.now() >> 5, 50);
         introParams[0] = dirY(swing, 1100);
         introParams[1] = 800;
         introParams[2] = dirX(swing, 1100);
         introParams[3] = 0;
         introParams[4] = 300;
         introParams[5] = 0;
         introParams[6] = 12800;
         break;
      }
      default:
         break;
      }

      applyCamera(target[0], target[1], target[2], target[3], target[4], target[5], target[6], blend);
      ++animTick;
   }

   private static void setupScene(int stage, int unused) {
      // Marks the stage as unset so the next updateSceneCamera uses getStageParams(-1) until a
      // stage is chosen.
      currentStage = -1;
      int[] params;
      applyCamera((params = getStageParams(stage))[0], params[1], params[2], params[3], params[4], params[5], params[6], 256);
      animTick = 0;
   }

   private static void projectPoint(int x, int y, int z) {
      // Inputs are shifted down by 4 so the products with the 4096-scaled terms stay within int
      // range.
      int px = x >> 4;
      int py = y >> 4;
      int pz = z >> 4;
      int viewX = projM00 * px + projM10 * pz + projM20 * py + projOffsetX >> 12;
      int viewY = projM01 * px + projM11 * pz + projM21 * py + projOffsetY >> 12;
      int depth;
      // At depth 0 the method returns without writing, so callers read the projectedX and
      // projectedY of the previous call.
      if ((depth = projM02 * px + projM12 * pz + projM22 * py + projOffsetZ >> 12) == 0) {
         return;
      }

      // Points behind the camera are mirrored rather than rejected.
      if (depth < 0) {
         depth = -depth;
      }

      int scale = focalLength / depth;
      projectedX = (viewX * scale >> 14) + (GameCanvas.WIDTH >> 1);
      // Y is negated because screen y grows downward.
      projectedY = (viewY * -scale >> 14) + (GameCanvas.HEIGHT >> 1);
   }

   private static void resetScroll() {
      scrollTarget = 0;
      scrollBase = 0;
   }

   /**
    * Opens a shake window that starts delay after the current elapsedTime and lasts length.
    */
   static void shakeCamera(int delay, int length) {
      scrollTarget = (scrollBase = tick + delay) + length;
   }

   /**
    * Each call moves every camera value blend/256 of the way toward its goal. With camX 0, x 1000
    * and blend 64, camX becomes 250. A blend of 256 snaps, which is how setupScene places the
    * camera at once.
    */
   private static void applyCamera(int x, int y, int z, int lookX, int lookY, int lookZ, int angle, int blend) {
      camX += (x - camX) * blend >> 8;
      camY += (y - camY) * blend >> 8;
      camZ += (z - camZ) * blend >> 8;
      targetX += (lookX - targetX) * blend >> 8;
      targetY += (lookY - targetY) * blend >> 8;
      targetZ += (lookZ - targetZ) * blend >> 8;
      int sinAngle;
      // The scaled angle is a table index whose low 8 bits are a fraction, used to interpolate
      // linearly between adjacent sin entries; cos below is read the same way.
      int sinValue = sin((sinAngle = (camAngle += (angle - camAngle) * blend >> 8) * 364 >> 8) >> 8);
      int sinInterpolated = sinValue + ((sin((sinAngle >> 8) + 1) - sinValue) * (sinAngle & 255) >> 8) << 12;
      int cosAngle;
      int cosValue = cos((cosAngle = camAngle * 364 >> 8) >> 8);
      // focalLength is derived from the ratio of the interpolated sin and cos and then rescaled by
      // the view height.
      focalLength = sinInterpolated / (cosValue + ((cos((cosAngle >> 8) + 1) - cosValue) * (cosAngle & 255) >> 8));
      focalLength = (GameCanvas.HEIGHT << 16) / focalLength << 10;
      int shakeX = 0;
      int shakeY = 0;
      int remaining;
      // Shake applies only in cinematic mode, outside screen 6, within the window setScroll
      // opened. The amplitude grows with the time still remaining, so the shake dies out as the
      // window closes.
      if (currentScreen != 6 && cinematicMode == 1 && (remaining = scrollTarget - tick) > 0 && tick > scrollBase) {
         shakeX = random(remaining << 2) - remaining << 1;
         shakeY = random(remaining << 2) - remaining << 1;
      }

      camera.setPerspective(camAngle / 256.0F, (float)GameCanvas.WIDTH / GameCanvas.HEIGHT, 1.0F, 1000.0F);
      setLookAt(transform, (camX + shakeX) * 0.01F, (camY + shakeY) * 0.01F, camZ * 0.01F, (targetX - camX) * 0.01F,
            (targetY - camY) * 0.01F, (targetZ - camZ) * 0.01F, 0.0F, 1.0F, 0.0F);
      ((Transformable)camera).setTransform(transform);
      float[] matrix = matrixBuffer;
      // Matrix entries become fixed point with 4096 meaning 1.0, for the integer projection in
      // projectPoint.
      viewM02 = (int)(4096.0F * matrix[2]);
      viewM12 = (int)(4096.0F * matrix[6]);
      viewM22 = (int)(4096.0F * matrix[10]);
      viewM00 = (int)(4096.0F * matrix[0]);
      viewM10 = (int)(4096.0F * matrix[4]);
      viewM20 = (int)(4096.0F * matrix[8]);
      viewM01 = (int)(4096.0F * matrix[1]);
      viewM11 = (int)(4096.0F * matrix[5]);
      viewM21 = (int)(4096.0F * matrix[9]);
      projM00 = viewM00 * 1258 >> 10;
      projM10 = viewM10 * 1258 >> 10;
      projM20 = viewM20 * 1258 >> 10;
      projOffsetX = -(projM00 * camX + projM10 * camY + projM20 * camZ >> 12) * 34133;
      projM01 = viewM01 * 1258 >> 10;
      projM11 = viewM11 * 1258 >> 10;
      projM21 = viewM21 * 1258 >> 10;
      projOffsetY = -(projM01 * camX + projM11 * camY + projM21 * camZ >> 12) * 34133;
      projM02 = viewM02 * 1258 >> 10;
      projM12 = viewM12 * 1258 >> 10;
      projM22 = viewM22 * 1258 >> 10;
      projOffsetZ = -(projM02 * camX + projM12 * camY + projM22 * camZ >> 12) * 34133;
   }


    // Fills the camera parameters for the given stage: [0..2] eye, [3..5] target, [6] distance-related value.
    private static int[] getStageParams(int stage) {
        FighterAi unit = isSequenceScreen() ? (fightersSwapped ? opponent : player) : player;
        // Coordinates are scaled by 7/1000 (x = 10000 gives 70). Slot 4 takes z and slot 5 takes
        // y, so world z is the camera's vertical axis.
        introParams[3] = unit.x * 7 / 1000;
        introParams[4] = unit.z * 7 / 1000;
        introParams[5] = unit.y * 7 / 1000;
        switch (stage) {
            case 0:
                appearanceFlags = 6;
                introParams[0] = 1499;
                introParams[1] = 1523;
                introParams[2] = 2340;
                introParams[6] = 6400;
                break;
            case 1:
                appearanceFlags = 2;
                introParams[0] = 134;
                introParams[1] = 600;
                introParams[2] = 2300;
                introParams[6] = 2048;
                break;
            case 5: {
                appearanceFlags = 2;
                int bonus = 0;
                if (!player.hasStance(1) && player.y < 0 && abs(player.x) < 34816) {
                    // Worked number: y = -50000 gives (32768 - 2896) / 100 = 298 extra camera
                    // height.
                    bonus = ((1 << 15) - (-player.y - 47104)) / 100;
                }
                if (!opponent.hasStance(1) && opponent.y < 0 && abs(opponent.x) < 34816) {
                    bonus = max(bonus, ((1 << 15) - (-opponent.y - 47104)) / 100);
                }
                bonus += 100;
                introParams[0] = player.x * 7 / 850;
                introParams[2] = (max(player.y, opponent.y)
                        + max(35000, abs((player.x - opponent.x) * cameraDistance3 >> 8))) * 7 / 1000
                        + 500 * GameCanvas.HEIGHT / GameCanvas.WIDTH;
                introParams[1] = ((player.z + opponent.z) >> 1) * 7 / 1000 + 200 + abs(player.x - opponent.x)
                        / 500 + bonus;
                // Eases the height toward camY by 200/256. Example: camY 300 and a value of 200
                // give 200 + (100 * 200 >> 8) = 278.
                introParams[1] += (camY - introParams[1]) * 200 >> 8;
                // The + binds tighter than >>, so this is the fighters' midpoint halved, not
                // opponent.x shifted.
                introParams[3] = (player.x + opponent.x >> 1) * 7 / 1000;
                introParams[5] = (player.y + opponent.y >> 1) * 7 / 1000;
                introParams[4] = ((player.z + opponent.z) >> 1) * 7 / 1000 + 100;
                introParams[6] = 10240;
                projectPoint(player.x, player.y, player.z + 12000);
                int px = projectedX;
                int py = projectedY;
                projectPoint(opponent.x, opponent.y, opponent.z + 12000);
                int px2 = projectedX;
                int py2 = projectedY;
                int distance = cameraDistance3;
                // Zoom out when a fighter leaves the inner screen area, zoom in when both are well inside it
                if (isNear(px, py, GameCanvas.WIDTH >> 1, GameCanvas.HEIGHT >> 1, GameCanvas.WIDTH * 90 >> 8,
                        GameCanvas.HEIGHT * 90 >> 8)
                        && isNear(px2, py2, GameCanvas.WIDTH >> 1, GameCanvas.HEIGHT >> 1,
                                GameCanvas.WIDTH * 90 >> 8, GameCanvas.HEIGHT * 90 >> 8)) {
                    if (isNear(px, py, GameCanvas.WIDTH >> 1, GameCanvas.HEIGHT >> 1, GameCanvas.WIDTH * 85 >> 8,
                            GameCanvas.HEIGHT * 85 >> 8)
                            && isNear(px2, py2, GameCanvas.WIDTH >> 1, GameCanvas.HEIGHT >> 1,
                                    GameCanvas.WIDTH * 85 >> 8, GameCanvas.HEIGHT * 85 >> 8)) {
                        cameraDistance3 -= 4;
                    }
                } else {
                    cameraDistance3 += 4;
                }
                // Close fighters undo this frame's zoom step, so the 35000 floor used for the eye
                // distance governs instead.
                if (abs((player.x - opponent.x) * cameraDistance3 >> 8) < 35000) {
                    cameraDistance3 = distance;
                }
                // Holds the zoom factor between 100 and 400, which is 100/256 to 400/256 of the
                // fighters' separation.
                cameraDistance3 = clamp(cameraDistance3, 100, 400);
                break;
            }
            case 6:
                appearanceFlags = 14;
                introParams[0] = -539;
                introParams[1] = 222;
                introParams[2] = 205;
                introParams[6] = 20480;
                break;
            case 12:
                appearanceFlags = 14;
                introParams[0] = 303;
                introParams[1] = 291;
                introParams[2] = 75;
                introParams[6] = 8960;
                break;
            case 13:
                appearanceFlags = 6;
                introParams[0] = -317;
                introParams[1] = 291;
                introParams[2] = 79;
                introParams[6] = 8960;
                break;
            case 14:
            case 15:
            case 16:
                appearanceFlags = 14;
                introParams[0] = 134;
                introParams[1] = 600;
                introParams[2] = 2300;
                introParams[6] = 5120;
                break;
            case 18:
                appearanceFlags = 14;
                break;
            default:
                break;
        }
        // Appearances are reassigned only when the stage changes, not every frame.
        if (currentStage != stage) {
            int mask = appearanceFlags & appearanceMask;
            for (int i = 0; i < mesh.getSubmeshCount(); i++) {
                // Submesh i tests bit i+1. Mask 6 (binary 110) shows submeshes 0 and 1 and hides
                // submesh 2.
                mesh.setAppearance(i, ((mask >> i) & 2) == 0 ? null : appearance);
            }
            currentStage = stage;
        }
        return introParams;
    }

    // Builds a look-at camera matrix; the up vector is always taken as (0, 1, 0), upX/upY/upZ are ignored.
    private static void setLookAt(Transform tran, float positionX, float positionY, float positionZ, float directionX, float directionY, float directionZ, float upX, float upY, float upZ) {

        float length = (float) Math.sqrt(directionX * directionX
                + directionY * directionY + directionZ * directionZ);
        // These length checks skip the division when the length is zero, so zero vectors stay zero
        // instead of becoming NaN.
        if (length != 0.0f) {
            directionX /= length;
            directionY /= length;
            directionZ /= length;
        }
        // Right vector = direction x (0, 1, 0) = (-dz, 0, dx). A direction along the y axis makes
        // it zero.
        float vx = directionY * 0.0f - directionZ;
        float vy = directionZ * 0.0f - directionX * 0.0f;
        float vz = directionX - directionY * 0.0f;

        length = (float) Math.sqrt(vx * vx + vy * vy + vz * vz);
        if (length != 0.0f) {
            vx /= length;
            vy /= length;
            vz /= length;
        }
        // The up vector is right x direction. It is renormalized only to absorb float error.
        float ux = vy * directionZ - vz * directionY;
        float uy = vz * directionX - vx * directionZ;
        float uz = vx * directionY - vy * directionX;

        length = (float) Math.sqrt(ux * ux + uy * uy + uz * uz);
        if (length != 0.0f) {
            ux /= length;
            uy /= length;
            uz /= length;
        }
        // Transform.set reads row-major order. The columns are right, up, the negated direction
        // (M3G cameras look down -Z) and the position.
        matrixBuffer[0] = vx;
        matrixBuffer[1] = ux;
        matrixBuffer[2] = -directionX;
        matrixBuffer[3] = positionX;
        matrixBuffer[4] = vy;
        matrixBuffer[5] = uy;
        matrixBuffer[6] = -directionY;
        matrixBuffer[7] = positionY;
        matrixBuffer[8] = vz;
        matrixBuffer[9] = uz;
        matrixBuffer[10] = -directionZ;
        matrixBuffer[11] = positionZ;
        matrixBuffer[12] = 0.0f;
        matrixBuffer[13] = 0.0f;
        matrixBuffer[14] = 0.0f;
        matrixBuffer[15] = 1.0f;

        tran.set(matrixBuffer);
    }


    private static void drawBackdrop(boolean showHud) {
        if (!isSequenceScreen()) {
            // The camera is left untouched while a menu is active.
            updateSceneCamera(100);
        }
        drawPacked(GameData.screenRect, 0, 0);
        Graphics g2 = graphics;
        try {
            graphics3D.bindTarget(g2, true, 2);
            background.setColor(987151);
            background.setColorClearEnable(true);
            graphics3D.render(world);
            drawUnit(player);
            drawUnit(opponent);
            for (int slot = 0; slot < entityCount; slot++) {
                if (codeTable[slot] == 1) {
                    transform.setIdentity();
                    // Entity coordinates are fixed-point; 7.5e-05 scales them to world units, so
                    // 10000 becomes 0.75.
                    transform.postTranslate(coordA[slot] * 7.5e-05F, 0.0f, coordB[slot] * 7.5e-05F);
                    AnimationController ac = (AnimationController) ((Object3D) groundMesh).find(10);
                    setActiveAnimation(groundMesh, ac);
                    ((Object3D) groundMesh).animate((frameCounter * 36) % ac.getActiveIntervalEnd());
                    graphics3D.render(groundMesh, transform);
                } else if (codeTable[slot] == 3 || codeTable[slot] == 4) {
                    transform.setIdentity();
                    transform.postTranslate(coordA[slot] * 7.5e-05F, coordC[slot] * 7.5e-05F, coordB[slot] * 7.5e-05F);
                    // Angles use 512 units per turn, so 128 units gives 90 degrees and the
                    // rotation becomes 0.
                    transform.postRotate(90 - ((entityAngle[slot] * 360) >> 9), 0.0f, 1.0f, 0.0f);
                    AnimationController ac2 = (AnimationController) ((Object3D) groundMesh).find(codeTable[slot] == 3 ? 5 : 6);
                    setActiveAnimation(groundMesh, ac2);
                    // the clip plays once and holds on its last frame
                    int fe = ac2.getActiveIntervalEnd();
                    int am = min(fe - 1, clock.now() - entityStart[slot]);
                    ((Object3D) groundMesh).animate(am);
                    graphics3D.render(groundMesh, transform);
                    // am stays at fe - 1 once the clip is held, so initParticle is called on every
                    // frame after the clip ends, not just once.
                    if (am == fe - 1) {
                        initParticle(slot);
                    }
                }
            }
        } catch (Exception e) {
            // a failed 3D pass leaves the frame as it is
        } finally {
            // The release sits in finally so every bindTarget is paired with a release even when
            // render throws; a target still bound would break later 2D drawing on the same
            // Graphics.
            graphics3D.releaseTarget();
        }
        updateEvents(1);
        if (showHud) {
            Graphics g3 = graphics;
            g3.setColor(1973790);
            fillRect(g3, 0, 0, screenWidth, 7);
            g3.setColor(12634061);
            fillRect(g3, 0, 7, screenWidth, 1);
            int hx = 2 + (screenWidth >> 1) + 9;
            drawSprite(g3, 43, (screenWidth >> 1) - 54, 0, 0);
            drawSprite(g3, 43, screenWidth >> 1, 0, 1);
            if (matchType == 3 || matchType == 5) {
                // remaining round time as m:ss
                int rem = tick > 4320 ? 0 : (4320 - tick) / 36;
                // Digits are drawn right to left, 18 pixels apart, starting 11 pixels right of
                // centre; the last argument 10 is the separator, with the minutes digit 9 pixels
                // further left.
                drawSprite(g3, 42, hx, 0, rem % 10);
                int rem2 = rem / 10;
                hx -= 18;
                drawSprite(g3, 42, hx, 0, rem2 % 6);
                int rem3 = rem2 / 6;
                hx -= 18;
                drawSprite(g3, 42, hx, 0, 10);
                drawSprite(g3, 42, hx -= 9, 0, rem3 % 10);
            }
            int barX = (screenWidth >> 1) - 54 + 9;
            int rightBarX = screenWidth - 2 - barX;
            int leftY = fontHeight(1);
            drawUnitBars(g3, 2, leftY, barX, true, player, 0);
            leftY += 12;
            drawUnitBars(g3, 2, leftY, barX + 12, false, player, 2);
            leftY += 23;
            drawMeter(g3, 12, leftY, barX, player.comboCount, true, false);
            int rightY = fontHeight(1);
            drawUnitBars(g3, rightBarX, rightY, barX, true, opponent, 1);
            rightY += 12;
            drawUnitBars(g3, rightBarX - 12, rightY, barX + 12, false, opponent, 3);
            rightY += 23;
            drawMeter(g3, rightBarX + barX - 10, rightY, barX, opponent.comboCount, false, true);
            drawTextLine(1, g3, player.name, 2, 0, 0);
            drawTextLine(1, g3, opponent.name, screenWidth - 2, 0, 8);
            if (player.lastHitTime == -1 && opponent.lastHitTime == -1) {
                lastCountdown = -1;
            } else {
                int lt;
                int seconds;
                // The gap since the last hit is capped at 360 ticks (10 s), so seconds stays
                // within 1..10. lastCountdown stops the same second from opening a second popup.
                if ((lt = min(360, tick - max(opponent.lastHitTime, player.lastHitTime))) > 0
                        && (seconds = lt / 36) >= 1 && lastCountdown != seconds && seconds <= 10) {
                    formatText(getString(171));
                    replaceIndexedArg(textBuffer, 0, Integer.toString(seconds));
                    String tips = textBuffer.toString();
                    countdownPopup = addEventText(tips, 1300, -1);
                    lastCountdown = seconds;
                }
            }
            // animFrame runs 0..6. It restarts at 1 when leaving move type 0, drops to 0 when
            // returning to it, and otherwise starts at 3; it then advances by one per frame up to
            // 6.
            if (lastMoveType != player.actionKind) {
                if (lastMoveType == 0) {
                    animFrame = 1;
                } else if (player.actionKind == 0) {
                    animFrame = 0;
                } else {
                    animFrame = 3;
                }
                lastMoveType = player.actionKind;
                if (lastMoveType == 6) {
                    // Bits 1, 4, 2 and 8 of promptKeys seed slots 1..4. Each slot starts at 0 or 1
                    // and is then stepped toward 0 or 6 below.
                    qTable[1] = (opponent.promptKeys & 1) != 0 ? 1 : 0;
                    qTable[2] = (opponent.promptKeys & 4) != 0 ? 1 : 0;
                    qTable[3] = (opponent.promptKeys & 2) != 0 ? 1 : 0;
                    qTable[4] = (opponent.promptKeys & 8) != 0 ? 1 : 0;
                }
            } else if (animFrame < 6) {
                animFrame++;
            }
            Graphics g4 = graphics;
            int centerX = GameData.viewX + (GameData.viewW >> 1);
            int centerY = GameData.viewY + (GameData.viewH >> 1);
            int overlaySprite = 26;
            if (lastMoveType == 0 || lastMoveType == 6) {
                // In the idle layouts the frame falls back by 2 per call, clamped at 0, so the
                // slide-in retreats about twice as fast as it opens.
                if (animFrame > 0 && (animFrame = animFrame - 2) < 0) {
                    animFrame = 0;
                }
                int af3 = animFrame;
                // At frame 3 the frame sprite sits 27 pixels right of centre and the icon 36
                // pixels left; neither is drawn at 0 or 6.
                int x4 = (55 * (6 - af3)) / 6;
                int y4 = (af3 * 72) / 6;
                if (af3 != 6 && af3 != 0) {
                    drawSprite(g4, 32, centerX + x4, centerY, 0);
                    drawSprite(g4, 33, centerX - y4, centerY, bitCount(lastRoll - 1));
                }
            }
            // && binds tighter than ||, so attack modes 2 and 3 enter this block whatever the move
            // type.
            if (lastMoveType == 6 && player.canReverse() || attackMode == 2 || attackMode == 3) {
                int x1 = (opponent.promptKeys & 1) != 0 ? 4 : -1;
                int x2 = (opponent.promptKeys & 4) != 0 ? 4 : -1;
                int y1 = (opponent.promptKeys & 2) != 0 ? 4 : -1;
                int y2 = (opponent.promptKeys & 8) != 0 ? 4 : -1;
                int total = 0;
                // Each slot moves 4 toward 6 when its bit is set and toward 0 when it is clear,
                // then is clamped to 0..6. A slot seeded at 1 reaches 5, then 6.
                if (attackMode != 2 && attackMode != 3) {
                    if (x1 != -1) {
                        qTable[1] = qTable[1] + 4;
                    } else {
                        qTable[1] = qTable[1] - 4;
                    }
                    if (x2 != -1) {
                        qTable[2] = qTable[2] + 4;
                    } else {
                        qTable[2] = qTable[2] - 4;
                    }
                    if (y1 != -1) {
                        qTable[3] = qTable[3] + 4;
                    } else {
                        qTable[3] = qTable[3] - 4;
                    }
                    if (y2 != -1) {
                        qTable[4] = qTable[4] + 4;
                    } else {
                        qTable[4] = qTable[4] - 4;
                    }
                    for (int j2 = 1; j2 < 5; j2++) {
                        qTable[j2] = clamp(qTable[j2], 0, 6);
                        total += qTable[j2];
                    }
                } else {
                    // In attack modes 2 and 3 every slot fades by 4 per frame. When all reach 0,
                    // total is 0 and the mode is reset to 0 below.
                    for (int j3 = 1; j3 < 5; j3++) {
                        qTable[j3] = qTable[j3] - 4;
                        if (qTable[j3] < 0) {
                            qTable[j3] = 0;
                        }
                        total += qTable[j3];
                    }
                    overlaySprite = attackMode == 2 ? 36 : 37;
                }
                if (total != 0) {
                    int x12 = (55 * (6 - qTable[1])) / 6;
                    int x22 = (68 * qTable[1]) / 6;
                    int y12 = (55 * (6 - qTable[2])) / 6;
                    int y22 = (68 * qTable[2]) / 6;
                    int x23 = (55 * (6 - qTable[3])) / 6;
                    int x24 = (68 * qTable[3]) / 6;
                    int y23 = (55 * (6 - qTable[4])) / 6;
                    int y24 = (68 * qTable[4]) / 6;
                    // The direction just hit is drawn even when its bit is clear; it uses frame
                    // offset 0 instead of 4.
                    switch (lastHitMask) {
                        case 1:
                            x1 = x1 == -1 ? 0 : x1;
                            break;
                        case 2:
                            y1 = y1 == -1 ? 0 : y1;
                            break;
                        case 4:
                            x2 = x2 == -1 ? 0 : x2;
                            break;
                        case 8:
                            y2 = y2 == -1 ? 0 : y2;
                            break;
                    }
                    // The order of the three passes sets the layering: backgrounds, then arrows,
                    // then icons on top.
                    if (qTable[1] != 0 && x1 != -1) {
                        drawSprite(g4, 28, centerX - x12, centerY, 0);
                    }
                    if (qTable[2] != 0 && x2 != -1) {
                        drawSprite(g4, 30, centerX + y12, centerY, 0);
                    }
                    if (qTable[3] != 0 && y1 != -1) {
                        drawSprite(g4, 29, centerX, centerY - x23, 0);
                    }
                    if (qTable[4] != 0 && y2 != -1) {
                        drawSprite(g4, 31, centerX, centerY + y23, 0);
                    }
                    if (qTable[1] != 0 && x1 != -1) {
                        drawSprite(g4, 27, centerX - x12, centerY, 0);
                    }
                    if (qTable[2] != 0 && x2 != -1) {
                        drawSprite(g4, 27, centerX + y12, centerY, 2);
                    }
                    if (qTable[3] != 0 && y1 != -1) {
                        drawSprite(g4, 27, centerX, centerY - x23, 1);
                    }
                    if (qTable[4] != 0 && y2 != -1) {
                        drawSprite(g4, 27, centerX, centerY + y23, 3);
                    }
                    if (qTable[1] != 0 && x1 != -1) {
                        drawSprite(g4, 35, centerX + x22, centerY, x1 + 2);
                    }
                    if (qTable[2] != 0 && x2 != -1) {
                        drawSprite(g4, 35, centerX - y22, centerY, x2 + 0);
                    }
                    if (qTable[3] != 0 && y1 != -1) {
                        drawSprite(g4, 35, centerX, centerY + x24, y1 + 1);
                    }
                    if (qTable[4] != 0 && y2 != -1) {
                        drawSprite(g4, 35, centerX, centerY - y24, y2 + 3);
                    }
                } else {
                    setPromptMode(0);
                }
            }
            if (lastMoveType != 0 && lastMoveType != 6) {
                int leftFlag = 0;
                int upFlag = 0;
                int rightFlag = 0;
                int downFlag = 0;
                int centerFlag = 0;
                if (lastMoveType == 1) {
                    rightFlag = player.actionFlags & 0x8000d8;
                    centerFlag = player.actionFlags & 0x1403b27;
                    if (rightFlag != 0 && specialPending && attackPending) {
                        centerFlag = rightFlag;
                        rightFlag = 0;
                    }
                    if (qTable[3] != rightFlag && rightFlag != 0) {
                        animFrame = 1;
                    }
                    if (qTable[3] != 0) {
                        lastRoll = qTable[3];
                    }
                    if (rightFlag == 0 && (animFrame = animFrame - 2) < 0) {
                        animFrame = 0;
                    }
                    int iconOffset = 0;
                    int stunFlag = player.actionFlags & 0x80;
                    if (stunFlag != 0 && player.isOpponentStunned()) {
                        // stunFlag can only be 0x80, so bitCount(0x7F) is 7 and the offset is 18.
                        iconOffset = 25 - bitCount(stunFlag - 1);
                    }
                    int frame = animFrame;
                    int slideIn = (55 * (6 - frame)) / 6;
                    int slideOut = (frame * 72) / 6;
                    int shake = 0;
                    // While this flag holds, the centre shakes between 0 and 2 pixels on alternate
                    // frames.
                    if ((player.actionFlags & 0x400000) != 0 && player.state != 75 && tick > 72) {
                        shake = (frameCounter & 1) << 1;
                    }
                    drawFrame(g4, 22, centerX + shake, centerY);
                    if (frame != 6 && frame != 0) {
                        drawSprite(g4, 32, centerX + slideIn, centerY, 0);
                        if (rightFlag != 0) {
                            drawSprite(g4, 33, centerX - slideOut, centerY, bitCount(rightFlag - 1) + iconOffset);
                        } else {
                            drawSprite(g4, 33, centerX - slideOut, centerY, bitCount(lastRoll - 1) + iconOffset);
                        }
                    }
                    if ((centerFlag & 0x1000b02) != 0) {
                        // Hold progress is scaled to 0..512 over eventPeriod - 3 ticks. With
                        // eventPeriod 35, 16 ticks in gives 256. It is capped at 512.
                        chargeLevel = min(512, specialPending ? (((tick + 1) - holdStartTick) << 9) / (eventPeriod - 3) : 0);
                        drawLine(g4, centerX, centerY, 23, 24, 78, chargeLevel);
                        drawFrame(g4, 25, centerX, centerY);
                    } else if (attackPending) {
                        drawLine(g4, centerX, centerY, 23, 24, 78, 512);
                        drawFrame(g4, 25, centerX, centerY);
                    } else {
                        drawFrame(g4, 22, centerX + shake, centerY);
                    }
                    if (centerFlag != 0) {
                        drawSprite(g4, 33, centerX + shake, centerY, bitCount(centerFlag - 1));
                    } else {
                        g4.setColor(0);
                        // With no centre flag the middle is filled with a black disc of radius 17.
                        g4.fillArc(centerX - 17, centerY - 17, 34, 34, 0, 360);
                    }
                    if (rightFlag != 0 && frame == 6) {
                        drawSprite(g4, 32, centerX + slideIn, centerY, 0);
                        drawSprite(g4, 33, centerX - slideOut, centerY, bitCount(rightFlag - 1) + iconOffset);
                    }
                } else {
                    int af33 = animFrame;
                    if (lastMoveType == 4 || lastMoveType == 5) {
                        // For move types 4 and 5 the slide follows the AI timer instead: it opens
                        // over the first 6 ticks after aiBaseRate, then closes as the next reroll
                        // nears.
                        if (tick - aiBaseRate < 6) {
                            af33 = tick - aiBaseRate;
                        } else if (aiBaseRate < tick - cameraHeight + 4) {
                            af33 = 3 - (tick - cameraHeight - aiBaseRate);
                        }
                    }
                    int x5 = (55 * (6 - af33)) / 6;
                    int y52 = (af33 * 64) / 6;
                    int iconSprite = 33;
                    if (lastMoveType == 3 || lastMoveType == 2) {
                        // split the pending flags into their lowest set bits
                        int pending = player.actionFlags & 0x3fc000;
                        // x & -x keeps only the lowest set bit. The first three set bits go to
                        // left, up and right, and downFlag keeps every bit left over. For example,
                        // 0x3C000 gives 0x4000, 0x8000, 0x10000 and 0x20000.
                        leftFlag = pending & (-pending);
                        int rest = pending & (~leftFlag);
                        upFlag = rest & (-rest);
                        int rest2 = rest & (~upFlag);
                        rightFlag = rest2 & (-rest2);
                        downFlag = rest2 & (~rightFlag);
                        // After 72 ticks in the same state, the icons jitter by one or two pixels
                        // on alternate frames.
                        if (tick - player.stateStartTime > 72) {
                            x5 += (frameCounter & 1) << 1;
                            y52 -= frameCounter & 1;
                        }
                    } else if (lastMoveType == 4 || lastMoveType == 5) {
                        switch (aiProfile) {
                            case 0:
                                leftFlag = 4;
                                break;
                            case 1:
                                upFlag = 2;
                                break;
                            case 2:
                                rightFlag = 1;
                                break;
                            case 3:
                                downFlag = 8;
                                break;
                        }
                        if (!menuActive) {
                            // Shifting by 4 moves the bitCount(flag - 1) frame index up by 4. For
                            // example, 4 gives frame 2, and 64 gives frame 6.
                            leftFlag <<= 4;
                            upFlag <<= 4;
                            rightFlag <<= 4;
                            downFlag <<= 4;
                        }
                        iconSprite = 35;
                    }
                    if (af33 != 0) {
                        if (leftFlag != 0) {
                            drawSprite(g4, 28, centerX - x5, centerY, 0);
                        }
                        if (rightFlag != 0) {
                            drawSprite(g4, 30, centerX + x5, centerY, 0);
                        }
                        if (upFlag != 0) {
                            drawSprite(g4, 29, centerX, centerY - x5, 0);
                        }
                        if (downFlag != 0) {
                            drawSprite(g4, 31, centerX, centerY + x5, 0);
                        }
                    }
                    drawFrame(g4, 22, centerX, centerY);
                    if (af33 != 0) {
                        if (leftFlag != 0) {
                            drawSprite(g4, 27, centerX - x5, centerY, 0);
                        }
                        if (rightFlag != 0) {
                            drawSprite(g4, 27, centerX + x5, centerY, 2);
                        }
                        if (upFlag != 0) {
                            drawSprite(g4, 27, centerX, centerY - x5, 1);
                        }
                        if (downFlag != 0) {
                            drawSprite(g4, 27, centerX, centerY + x5, 3);
                        }
                        if (leftFlag != 0) {
                            drawSprite(g4, iconSprite, centerX + y52, centerY, bitCount(leftFlag - 1));
                        }
                        if (rightFlag != 0) {
                            drawSprite(g4, iconSprite, centerX - y52, centerY, bitCount(rightFlag - 1));
                        }
                        if (upFlag != 0) {
                            drawSprite(g4, iconSprite, centerX, centerY + y52, bitCount(upFlag - 1));
                        }
                        if (downFlag != 0) {
                            drawSprite(g4, iconSprite, centerX, centerY - y52, bitCount(downFlag - 1));
                        }
                    }
                }
                if (lastMoveType == 2 || lastMoveType == 3) {
                    drawFrame(g4, 23, centerX, centerY);
                    drawFrame(g4, 25, centerX, centerY);
                }
                if (lastMoveType != 4 && lastMoveType != 5) {
                    if (lastMoveType == 2 || lastMoveType == 3) {
                        drawFrame(g4, 26, centerX, centerY);
                    }
                } else {
                    drawFacingSprite(centerX, centerY, 1000 - struggleMeter);
                    if (aiBaseRate < tick - cameraHeight) {
                        // pick a direction different from the current one
                        int roll;
                        // Only one of the four values is excluded, so this loop ends, provided
                        // randomBelow(4) yields 0..3.
                        while ((roll = random(4)) == aiProfile) {
                        }
                        aiProfile = roll;
                        aiBaseRate = tick;
                        if (lastMoveType == 5) {
                            if (player.state == 57) {
                                // The step works out to signum * 72: the rate grows by 72 in
                                // magnitude, and a rate of 0 never changes.
                                fastRate += ((signum(fastRate) * 36) << 2) / 2;
                            } else if (tick % 8 == 0) {
                                aiSpeedRate += ((signum(aiSpeedRate) * 36) << 2) / 2;
                            }
                        }
                    }
                    drawSprite(g4, 25, centerX, centerY, 0);
                }
                // These are kept for the next frame. qTable[3] is compared at the start of the
                // move type 1 branch to restart the slide when the right flag changes.
                qTable[0] = centerFlag;
                qTable[1] = leftFlag;
                qTable[2] = upFlag;
                qTable[3] = rightFlag;
                qTable[4] = downFlag;
            } else {
                drawFrame(g4, 22, centerX, centerY);
                if (overlaySprite != 26) {
                    drawFrame(g4, overlaySprite, centerX, centerY);
                } else {
                    drawSprite(g4, 33, centerX, centerY, 26);
                }
            }
        }
        updateEvents(6);
        restoreClip();
        Graphics g5 = graphics;
        if (overlayActive != 0 && menuState != -1) {
            // message box grows in and shrinks out with an eased scale
            int w2 = 1024;
            if (overlayProgress < 1024) {
                // The first quarter of the timer eases in quadratically: 512 gives 256 of 1024.
                // Between 3072 and 4096 it eases out, so 3584 gives 768 and 4096 gives 0.
                w2 = (overlayProgress * overlayProgress) >> 10;
            } else if (overlayProgress > 3072) {
                w2 = 1024 - (((1024 - (4096 - overlayProgress)) * (1024 - (4096 - overlayProgress))) >> 10);
            }
            int h2 = fontHeight(1);
            long box = packRect(GameData.messageBoxX, GameData.messageBoxY, GameData.messageBoxWidth, clamp(overlayOffset, h2 << 1, h2 << 2) + ((GameData.messageTextY - GameData.messageBoxY) << 1));
            int boxW = rectWidth(box);
            // The box is shrunk around its centre. Half of the missing width and height, ((1024 -
            // w2) >> 11), is added to x and y.
            drawRegion(((int) (box >> 48) & 65535) + ((boxW * (1024 - w2)) >> 11), ((int) (box >> 32) & 65535) + (((((int) box) & 65535) * (1024 - w2)) >> 11), (boxW * w2) >> 10, (w2 * (((int) box) & 65535)) >> 10);
            fillBackground(14935011);
            drawRegion(1, 1, screenWidth - 2, screenHeight - 2);
            fillBackground(1118481);
            restoreClip();
            // Text is laid out only once the box is fully open, so it never overflows a partly
            // scaled frame.
            if (w2 == 1024) {
                int dx = GameData.messageTextX - GameData.messageBoxX;
                int dy = GameData.messageTextY - GameData.messageBoxY;
                drawRegion(dx, dy, screenWidth - (dx << 1), screenHeight - dy);
                drawWrappedText(g5, 0, scrollY, screenWidth, TextStyle.maxHeight, getString(menuState), 0, 1, 20, true);
                int textBottom = overlayOffset + scrollY;
                // When the text bottom rises past the screen while scrolling up, the direction
                // reverses to one font line per step after a 108-tick (3 s) pause.
                if (textBottom < screenHeight && scrollDir < 0) {
                    scrollDir = fontHeight(1);
                    scrollTimer = tick + 108;
                } else if (scrollY >= 0 && scrollDir > 0) {
                    scrollDir = -1;
                    scrollTimer = tick + 108;
                } else if (tick >= scrollTimer) {
                    // While scrolling up it pauses again each time (scrollY - 1) is a multiple of
                    // the screen height, showing the text a page at a time.
                    if (tick == scrollTimer || scrollY == 0 || (scrollY - 1) % screenHeight != 0 || scrollDir >= 0) {
                        scrollY += scrollDir;
                    } else {
                        scrollTimer = tick + 108;
                    }
                }
                restoreClip();
            }
            restoreClip();
        }
    }


  private static void drawUnit(FighterAi ai) {
    if (!ai.visible) {
      return;
    }

    transform.setIdentity();

    Mesh myMesh = (Mesh) animControllers[ai.animation].getUserObject();
    AnimationController myAnimController = animControllers[ai.animation];
    setActiveAnimation(myMesh, myAnimController);
    int animLength = myAnimController.getActiveIntervalEnd();
    // map the elapsed animation time onto the controller's frame range
    int position = (ai.animTime * animLength >> 8) / max(1, ai.animDuration * 36 / 1000);
    if (ai.animLoops) {
      position %= animLength;
    } else {
      if (position >= animLength) {
        position = animLength - 1;
      }
    }
    // Java's % keeps the sign of the dividend, so a negative looping position is counted back from
    // the end of the interval instead.
    if (position < 0) {
      position = animLength + position;
    }
    int endFrame = min(animLength - 1, position);
    // Animations 1, 13 and 15 always show their last frame, whatever the elapsed time.
    switch (ai.animation) {
      case 1:
      case 13:
      case 15:
        endFrame = animLength - 1;
        break;
      default:
        break;
    }
    ((Object3D) myMesh).animate(endFrame);
    // Game units are scaled into world space, and the axes are swapped: ai.z drives the 3D y axis
    // and ai.y drives the z axis.
    transform.postTranslate(ai.x * 7.7e-05F, ai.z * 7.7e-05F, ai.y * 7.7e-05F);
    // Angles use 512 units per full turn, so angle 128 is 90 degrees and gives a rotation of 0.
    transform.postRotate(90 - (ai.displayHeading * 360 >> 9), 0.0F, 1.0F, 0.0F);
    appearance2.setTexture(0, ai.isPlayer ? frontTexture : altTexture);
    myMesh.getVertexBuffer().setDefaultColor(ai.opacity << 24 | 0xffffff);
    graphics3D.render(myMesh, transform);
    // Status flag 4 layers an effect mesh over the body, using the same transform. Body animations
    // with no entry below draw no effect.
    if (ai.hasStatusFlag(4)) {
      int effectAnimID = -1;
      switch (ai.animation) {
        case 0:
        case 2:
          effectAnimID = 11;
          break;
        case 5:
          effectAnimID = 12;
          break;
        case 6:
          effectAnimID = 7;
          break;
        case 7:
          effectAnimID = 14;
          break;
        case 24:
        case 37:
          effectAnimID = 2;
          break;
        case 25:
        case 38:
          effectAnimID = 3;
          break;
        case 39:
          effectAnimID = 4;
          break;
        case 68:
          effectAnimID = 8;
          break;
        case 69:
          effectAnimID = 9;
          break;
        default:
          break;
      }
      if (effectAnimID != -1) {
        AnimationController effectAnim =
            (AnimationController) ((Object3D) groundMesh).find(effectAnimID);
        setActiveAnimation(groundMesh, effectAnim);
        ((Object3D) groundMesh).animate(min(effectAnim.getActiveIntervalEnd() - 1, endFrame));
        graphics3D.render(groundMesh, transform);
      }
    }
  }

  static void setPromptMode(int mode) {
    attackMode = mode;
    // The flag marks that a new mode is pending.
    attackModeFlag = 1;
  }

  private static void drawFacingSprite(int monid, int face, int facing) {
    Graphics g = graphics;
    {
      drawFrame(g, 36, monid, face);
    }
    int halfWidth = (facing * 50 / 1000);
    saveClip(g);
    int fk = aiProfile;
    {
      int x0 = 0;
      int y0 = 0;
      switch (fk) {
        case 0:
        case 2:
          x0 = -25 + (fk == 0 ? -halfWidth : halfWidth);
          y0 = -25;
          break;
        case 1:
        case 3:
          x0 = -25;
          y0 = -25 + (fk == 1 ? -halfWidth : halfWidth);
          break;
        default:
          break;
      }
      setClipRect(g, monid + x0, face + y0, 50, 50);
    }
    drawFrame(g, 37, monid, face);
    int cost = cos(fk << 7) >> 8;
    int sint = sin(fk << 7) >> 8;
    int w = 50;
    int h = 50;
    int fpm = abs(sin(facing >> 2) >> 8);
    fpm = 256 - ((256 - fpm) * (256 - fpm) >> 8);
    switch (fk) {
      case 0:
      case 2:
        h = max(6, fpm * 50 >> 8);
        break;
      case 1:
      case 3:
        w = max(6, fpm * 50 >> 8);
        break;
      default:
        break;
    }
    setClipRect(g, monid - (w >> 1), face - (h >> 1), w, h);
    drawSprite(
        g,
        38, monid - ((cost * halfWidth >> 8) - (cost * 50 >> 9)) - (fk == 0 ? 1 : fk == 2 ? -1 : 0),
        face - ((sint * halfWidth >> 8) - (sint * 50 >> 9)) - (fk == 1 ? 1 : fk == 3 ? -1 : 0),
        fk
    );
    restoreClip(g);
  }

  private static void drawMeter(
      Graphics g, int x, int y, final int width, int damage, final boolean side, final boolean drawshadow
  ) {
    final int segments = width / 20 + 1;
    final boolean drawpulse = damage > 999;
    int pulsePos = 0;
    int combo = -1;
    int drawwidth2 = 0;
    if (drawpulse) {
      // Any damage above 999 shows a sweeping pulse instead of a level. It moves one position
      // every 2 frames over segments*4 positions, so it spends three quarters of the cycle past
      // the end. It starts at -1 so it enters from the edge.
      pulsePos = (frameCounter >> 1) % (segments << 2) - 1;
    } else {
      if (side) {
        // The pulse state is -1 when idle. It starts when shownPower lags power, walks one segment
        // every 2 frames, and on passing the last segment syncs shownPower and goes idle again.
        if (playerMeterPulse == -1) {
          if (player.shownPower < player.power) {
            playerMeterPulse = 0;
          }
        } else if (playerMeterPulse > segments) {
          player.shownPower = player.power;
          playerMeterPulse = -1;
        } else if (frameCounter % 2 == 0) {
          playerMeterPulse++;
        }
        combo = playerMeterPulse;
        drawwidth2 = player.power << 4;
      } else {
        if (opponentMeterPulse == -1) {
          if (opponent.shownPower < opponent.power) {
            opponentMeterPulse = 0;
          }
        } else if (opponentMeterPulse > segments) {
          opponent.shownPower = opponent.power;
          opponentMeterPulse = -1;
        } else if (frameCounter % 2 == 0) {
          opponentMeterPulse++;
        }
        combo = opponentMeterPulse;
        drawwidth2 = opponent.power << 4;
      }
    }
    int drawWidth = damage << 4;
    // width must be at least 20. Otherwise segments - 1 is zero. Values from 0 to 1000 are scaled
    // by 16 to match step. Example: width 100 gives 6 segments and a step of 3200; damage 500
    // gives 8000, which lights segments 0 to 2.
    int step = 16000 / (segments - 1);
    int threshold2 = -step;
    for (int j = 0; j < segments; j++) {
      threshold2 += step;
      int meterSprIndex;
      if (drawpulse && j >= pulsePos - 1 && j <= pulsePos + 1) {
        meterSprIndex = j == pulsePos ? 4 : 3;
      } else if (drawWidth != 0 && drawWidth >= threshold2) {
        meterSprIndex = 2;
      } else {
        meterSprIndex = 0;
      }
      if (drawwidth2 > threshold2) {
        if (threshold2 >= drawWidth && (j <= combo || combo == -1)) {
          meterSprIndex = 3;
        }
        if (combo == j) {
          meterSprIndex = 3;
        }
      }
      drawSprite(g, 41, x, y, meterSprIndex);
      // drawshadow draws the segments leftward from x.
      x += drawshadow ? -20 : 20;
    }
  }

  private static void drawUnitBars(
      Graphics g, int x, int y, int width,
      boolean health, FighterAi ri, int flags
  ) {
    int index;
    int shown;
    int flashFrom;
    int flashTo;
    if (health) {
      index = ri.isPlayer ? (0) : (2);
      int monidh = ri.health - ri.reserve;
      if (ri.reserve < ri.health) {
        // While health is above reserve, reserve climbs by a quarter of the gap, at least 1 and at
        // most 99 per call. Example: a gap of 200 moves it by 50.
        ri.reserve += signum(monidh) * clamp(abs(monidh) >> 2, 1, 99);
      } else if (ri.reserve > ri.health && barFlash[index] == 0) {
        barFlash[index] = 6;
      }
      if (barFlash[index] > 0) {
        barFlash[index]--;
        if (barFlash[index] == 0) {
          ri.reserve = ri.health;
        }
        shown = ri.health;
      } else {
        shown = ri.reserve;
      }
      flashFrom = ri.reserve;
      flashTo = ri.health;
    } else {
      index = ri.isPlayer ? (1) : (3);
      int monidh = ri.morale - ri.stamina;
      if (ri.stamina < ri.morale) {
        ri.stamina += signum(monidh) * clamp(abs(monidh) >> 2, 1, 99);
      } else if (ri.stamina > ri.morale && barFlash[index] == 0) {
        barFlash[index] = 6;
      }
      if (barFlash[index] > 0) {
        barFlash[index]--;
        if (barFlash[index] == 0) {
          ri.stamina = ri.morale;
        }
        shown = ri.morale;
      } else {
        // With status flag 32, the flash retriggers every 64 ticks even without a drop.
        if (ri.hasStatusFlag(32) && tick % 64 < 2) {
          barFlash[index] = 6;
        }
        shown = ri.stamina;
      }
      if (ri.hasStatusFlag(32)) {
        flashTo = ri.morale;
        // Under flag 32 the flash spans from morale up to full, rather than from the old stamina.
        flashFrom = 1000;
      } else {
        flashTo = ri.morale;
        flashFrom = ri.stamina;
      }
    }
    saveClip(g);
    // Bit 0 of flags mirrors the bar so that it fills from the right edge. The remaining bits are
    // a frame offset for the fill sprites.
    boolean mirrored = (flags & 1) != 0;
    int face = flags & (~1);
    g.setColor(0);
    fillRect(g, x + 30, y, width - 60, 9);
    drawSprite(g, 39, x, y, mirrored ? 3 : 0);
    drawSprite(g, 39, x + width - 30, y, mirrored ? 2 : 1);
    // Bar values run from 0 to 1000 across width - 2 pixels.
    int draw2 = (width - 2) * shown / 1000;
    setClipRect(g, x + (mirrored ? width - draw2 - 1 : 1), y + 1, draw2, 6);
    drawSprite(g, 40, x + 1, y + 1, mirrored ? face + 5 : face);
    int fillColor = face == 0 ? 15020568 : 16562727;
    int shineColor = face == 0 ? 16020778 : 16638589;
    int filly = y + 1;
    int shineY = y + 6;
    g.setColor(fillColor);
    fillRect(g, x + 61 + 1, filly, width - 122 - 2, 5);
    g.setColor(shineColor);
    fillRect(g, x + 61 + 1, shineY, width - 122 - 2, 1);
    drawSprite(g, 40, x + width - 61 - 1, filly, mirrored ? face + 4 : face + 1);
    restoreClip(g);
    if (barFlash[index] > 0) {
      int drawwidth2 = (width - 2) * flashFrom / 1000;
      int monx = drawwidth2 - (width - 2) * flashTo / 1000;
      // The flash strength is 500*barFlash/6 clamped to 255. Flash 6 to 4 give full strength, 3
      // gives 250 and 1 gives 83, so it fades over the last frames.
      g.setColor(mixRgb(0,
          (ri.hasStatusFlag(32) && !health) ? 8268348 : 16777215,
          clamp(500 * barFlash[index] / 6, 0, 255)
      ));
      int flashX = x + (mirrored ? width - drawwidth2 - 1 : drawwidth2 + 1 - monx);
      if (mirrored) {
        // These adjustments keep the flash strip inside the bar's end caps, 6 pixels from the
        // edge.
        int overflow = flashX - (x + 6);
        if (overflow < 0) {
          flashX -= overflow;
          monx = clamp(monx + overflow, 0, 99999);
        }
      } else {
        int overflow = x + width - 6 - (flashX + monx - 2);
        if (overflow < 0) {
          monx = clamp(monx + overflow, 0, 99999);
        }
      }
      fillRect(g, flashX, filly, monx, 6);
    }
  }

  private static void drawLine(
      Graphics g, int x0, int y0, int vector, int height, int facing, int warp
  ) {
    // Below 2 only frame 23 shows, and from 512 up only frame 24. Between them the warp is
    // recentred to -254..255, and frame 24 is revealed through clip strips traced along the line.
    if (warp < 2) {
      drawFrame(g, 23, x0, y0);
      return;
    }
    if (warp >= 256 << 1) {
      drawFrame(g, 24, x0, y0);
      return;
    }
    warp -= 256;
    int sint = (dirX(warp, 36));
    int cost = (dirY(warp, 36));
    int heightReal = (dirY(warp, 30));
    saveClip(g);
    drawFrame(g, 23, x0, y0);
    // The step is the x advance per row in 12-bit fixed point. The loop below does not run when
    // cost is 0, so the 1 only guards the division.
    int step = (sint << 12) / (cost == 0 ? 1 : abs(cost));
    int inc = signum(cost);
    int x1 = (x0 << 12);
    int run = abs(heightReal);
    x1 += run * step;
    int yp = (y0 + run * inc);
    int xpp = (x1 - step) >> 12;
    int remaining = abs(heightReal - cost);
    // reveal the second frame strip by strip along the line
    while (remaining-- >= 0 && cost != 0) {
      // Rows that stay on the same pixel column are merged into one strip, so frame 24 is drawn
      // once per column change rather than once per row.
      if (remaining >= 0 && (x1 >> 12) == xpp) {
        run++;
      } else {
        int xp = x1 >> 12;
        if (warp < -(256 >> 1)) {
          setClipRect(g, 0, yp, max(xp, xpp), run + 1);
        } else if (cost < 0) {
          setClipRect(g, 0, yp, min(xp, xpp), run + 1);
        } else {
          if (warp < 256 >> 1) {
            setClipRect(g, min(xpp, xp), yp - run, GameCanvas.WIDTH, run + 1);
          } else {
            setClipRect(g, max(xpp, xp), yp - run, GameCanvas.WIDTH, run + 1);
          }
        }
        xpp = xp;
        drawFrame(g, 24, x0, y0);
        run = 0;
      }
      x1 += step;
      yp += inc;
    }
    if (warp >= -(256 >> 1)) {
      if (warp < 0) {
        setClipRect(g, 0, 0, GameCanvas.WIDTH, cost + y0);
        drawFrame(g, 24, x0, y0);
      } else if (warp < 256 >> 1) {
        setClipRect(g, 0, 0, GameCanvas.WIDTH, y0);
        drawFrame(g, 24, x0, y0);
      } else {
        setClipRect(g, 0, y0 + cost, GameCanvas.WIDTH, 78);
        drawFrame(g, 24, x0, y0);
        setClipRect(g, 0, 0, GameCanvas.WIDTH, y0);
        drawFrame(g, 24, x0, y0);
      }
    }
    restoreClip(g);
    g.setColor(0);
    {
      g.drawLine((x0), (y0), (x0 + sint), (y0 + cost));
    }
  }

  private static void drawGradient(int x0, int y0, int base, int height, boolean flag) {
    Graphics g = graphics;
    {
      // This gives between 1 and 25 bands, with amount + 1 bands drawn in all. Each band is one
      // pixel taller than the spacing so that no gaps show. Example: height 100 gives 25 bands
      // placed every 100/26 pixels, each 5 pixels tall.
      int amount = max(1, min(height >> 1, 25));
      int size = height / amount + 1;
      for (int i = 0; i <= amount; i++) {
        int t = base + (height * i) / (amount + 1);
        int rgb = blendColor(
            x0, amount - i,
            y0, i);
        g.setColor(rgb);
        {
          fillRect(g, (0), t, screenWidth, size);
        }
      }
      // flag also fills the area above with x0 and the area below with y0.
      if (flag) {
        int argb = x0;
        g.setColor(argb);
        {
          fillRect(g, 0, 0, screenWidth, base);
        }
        argb = y0;
        g.setColor(argb);
        {
          fillRect(g, 0, base + height, screenWidth, screenHeight - (base + height));
        }
      }
    }
  }

  private static void fillBackground(int argb) {
    Graphics g = graphics;
    {
      final int offset = 2;
      g.setColor(argb);
      {
        // These two overlapping rectangles leave the 2x2 corners unpainted, which gives the fill
        // notched corners.
        fillRect(g, 0, (offset), screenWidth, screenHeight - (offset << 1));
      }
      {
        fillRect(g, (offset), (0), (screenWidth - (offset << 1)), screenHeight);
      }
    }
  }

  private static void drawScrollArrow(int key, boolean pressed) {
    int spriteId = -1;
    switch (key) {
      case 1:
        spriteId = 0;
        break;
      case 2:
        spriteId = 3;
        break;
      case 4:
        spriteId = 1;
        break;
      case 8:
        spriteId = 2;
        break;
      default:
        break;
    }
    drawSprite(
        graphics,
        spriteId, screenWidth >> 1, screenHeight >> 1,
        0
    );
  }

  private static void drawDirectionDown(int key, boolean pressed, int x0, int y0) {
    int spriteId = -1;
    switch (key) {
      case 2:
        spriteId = 5;
        break;
      case 8:
        spriteId = 4;
        break;
      default:
        break;
    }
    drawSprite(
        graphics,
        spriteId,
        x0, y0,
        1
    );
  }

  static void drawPageArrow(int key, boolean pressed) {
    int spriteId = -1;
    switch (key) {
      case 1:
        spriteId = 6;
        break;
      case 2:
        spriteId = 9;
        break;
      case 4:
        spriteId = 7;
        break;
      case 8:
        spriteId = 8;
        break;
      default:
        break;
    }
    drawSprite(
        graphics,
        spriteId, screenWidth >> 1, screenHeight >> 1,
        0
    );
  }

  public static void refresh() {
    updateState();
  }

  private static void setTimedValue(int v) {
    // clockTime is stored with the value so its age can be measured later.
    timedValue = v;
    timedValueStart = nowTime;
  }

  private static void drawTopBar(boolean flag) {
    Graphics g = graphics;
    final int spacing = 24;
    {
      drawSprite(g, 62, 0, 0, flag ? 2 : 0);
      {
        // Example: screenWidth 240 gives 1 + 192/24 = 9 middle tiles, at x 24 to 216. The right
        // cap is then drawn at 216.
        int count = 1
            + (screenWidth - ((spacing) << 1)) / (spacing);
        for (int i = 0; i < count; i++) {
          drawSprite(g, 63, (i + 1) * (spacing),
              0, flag ? 1 : 0
          );
        }
      }
      drawSprite(
          g, 62, (screenWidth - spacing), (0),
          flag ? 3 : 1
      );
    }
  }

  private static void drawSelectionFrame(boolean flag, boolean vertical, int id) {
    Graphics g = graphics;
    int cornerHeight, cornerId, sideId, edgeHeight, edgeId, fillId;
    // Ids 0 and 3 use the 41-pixel frame set, with 3 choosing alternate sprites. All other ids use
    // the 38-pixel set.
    if (id != 0 && id != 3) {
      cornerHeight = 38;
      cornerId = 60;
      sideId = 61;
      edgeHeight = 38;
      edgeId = 58;
      fillId = 59;
    } else {
      cornerHeight = 41;
      cornerId = id == 3 ? 48 : 56;
      sideId = id == 3 ? 49 : 57;
      edgeHeight = 41;
      edgeId = id == 3 ? 46 : 54;
      fillId = id == 3 ? 47 : 55;
    }
    if (vertical) {
      saveClip(g);
      // Each corner sprite is split at half its height so that the side tiles can be drawn between
      // its top and bottom.
      setClipRect(g, 0, 0, 24, (cornerHeight >> 1) - 1);
      drawSprite(g, cornerId, 0, 0, flag ? 2 : 0);
      restoreClip(g);
      int size = screenHeight - cornerHeight;
      int endY = size + (cornerHeight >> 1);
      saveClip(g);
      setClipRect(g, 0, (cornerHeight >> 1) - 1, 24, endY - (cornerHeight >> 1));
      drawSprite(g, sideId, 0, (cornerHeight >> 1) - 1, flag ? 2 : 0);
      drawSprite(g, sideId, 0, (cornerHeight >> 1) - 1 + 24, flag ? 2 : 0);
      restoreClip(g);
      saveClip(g);
      setClipRect(g, 0, endY - 1, 24, (cornerHeight >> 1) + 2);
      drawSprite(g, cornerId, 0, size, flag ? 2 : 0);
      restoreClip(g);
      int count = countTiles(screenWidth - (24 << 1), 24);
      saveClip(g);
      setClipRect(g, 0, 0, screenWidth, edgeHeight >> 1);
      for (int i = 0; i < count; i++) {
        drawSprite(g, edgeId, 24 + i * 24, 0, flag ? 1 : 0);
      }
      restoreClip(g);
      int edgeY = screenHeight - edgeHeight;
      int edgeEnd = edgeY + (edgeHeight >> 1);
      saveClip(g);
      setClipRect(g, 0, edgeHeight >> 1, screenWidth, edgeEnd - (edgeHeight >> 1));
      for (int j = 0; j < 2; j++) {
        for (int i = 0; i < count; i++) {
          drawSprite(g, fillId, 24 + i * 24, (edgeHeight >> 1) + j * 24, flag ? 1 : 0);
        }
      }
      restoreClip(g);
      saveClip(g);
      setClipRect(g, 0, edgeEnd, screenWidth, (edgeHeight >> 1) + 1);
      for (int i = 0; i < count; i++) {
        drawSprite(g, edgeId, 24 + i * 24, edgeY, flag ? 1 : 0);
      }
      restoreClip(g);
      saveClip(g);
      setClipRect(g, screenWidth - 24, 0, 24, (cornerHeight >> 1) - 1);
      drawSprite(g, cornerId, screenWidth - 24, 0, flag ? 3 : 1);
      restoreClip(g);
      saveClip(g);
      setClipRect(g, screenWidth - 24, (cornerHeight >> 1) - 1, 24, endY - (cornerHeight >> 1));
      drawSprite(g, sideId, screenWidth - 24, (cornerHeight >> 1) - 1, flag ? 3 : 1);
      drawSprite(g, sideId, screenWidth - 24, (cornerHeight >> 1) - 1 + 24, flag ? 3 : 1);
      restoreClip(g);
      saveClip(g);
      setClipRect(g, screenWidth - 24, endY - 1, 24, (cornerHeight >> 1) + 2);
      drawSprite(g, cornerId, screenWidth - 24, size, flag ? 3 : 1);
      restoreClip(g);
      return;
    }
    int edgeFrame = 0;
    int edgeFrames = getFrameCount(edgeId);
    // The highlighted frames are used only when the sprite has them. Otherwise it falls back to
    // the normal frames.
    if (flag && edgeFrames > 1) {
      edgeFrame = 1;
    }
    int count = countTiles(screenWidth - (24 << 1), 24);
    int tileX = 24;
    for (int i = 0; i < count; i++) {
      drawSprite(g, edgeId, tileX, 0, edgeFrame);
      tileX += 24;
    }
    int cornerFrames = getFrameCount(cornerId);
    int leftFrame;
    if (flag && cornerFrames > 2) {
      leftFrame = 2;
    } else {
      leftFrame = 0;
    }
    drawSprite(g, cornerId, 0, 0, leftFrame);
    int rightFrame;
    if (flag && cornerFrames > 3) {
      rightFrame = 3;
    } else {
      rightFrame = 1;
    }
    drawSprite(g, cornerId, screenWidth - 24, 0, rightFrame);
  }

  private static int countTiles(int span, int tile2px) {
    // This rounds up to whole 24-pixel tiles. Example: a span of 192 gives 8 and 200 gives 9.
    int count = (span + 24 - 1) / 24;
    return count;
  }

  private static void drawLabels(boolean side) {
    int pad = 0;
    String titlestr = null, labelstr = null;
    titlestr = getLeftKeyText();
    labelstr = getRightKeyText();
    // The title is anchored at panelX, and the label is right-aligned to panelX + panelWidth. Each
    // is as wide as its text plus the margin difference.
    if (titlestr != null) {
      pad = textWidth(0, (Object) titlestr) + (GameData.marginRight
          - GameData.marginLeft);
      drawPanel(false, packRect(GameData.panelX, GameData.panelY, pad, GameData.panelHeight), titlestr);
    }
    if (labelstr != null) {
      pad = textWidth(0, (Object) labelstr) + (GameData.marginRight
          - GameData.marginLeft);
      drawPanel(false, packRect(GameData.panelX + GameData.panelWidth
          - pad, GameData.panelY, pad, GameData.panelHeight), labelstr);
    }
  }

  private static boolean drawPanel(boolean flag, long rect, String s) {
    int face = 0;
    if (flag) {
      face = getLayoutIndex(true, flag);
    }
    drawPacked(rect, 0, 0);
    Graphics g = graphics;
    {
      final int scale = 24;
      int h = 41 - screenHeight;
      {
        saveClip(g);
        {
          setClipRect(g, 0, 0, screenWidth, screenHeight - h);
          drawSprite(g, 56, 0, 0, 0);
        }
        restoreClip(g);
      }
      {
        saveClip(g);
        {
          setClipRect(g, 0, screenHeight - h, screenWidth, h);
          drawSprite(g, 56, 0, -h, 0);
        }
        restoreClip(g);
      }
      {
        int w = (screenWidth - scale) / scale;
        {
          saveClip(g);
          {
            setClipRect(g, 0, 0, screenWidth - scale, screenHeight - h);
            for (int i = 0; i < w; i++) {
              drawSprite(g, 54, scale + i * scale, 0, 0);
            }
          }
          restoreClip(g);
        }
        {
          saveClip(g);
          {
            setClipRect(g, 0, screenHeight - h, screenWidth - scale, h);
            for (int i = 0; i < w; i++) {
              drawSprite(g, 54, scale + i * scale, -h, 0);
            }
          }
          restoreClip(g);
        }
      }
      {
        saveClip(g);
        {
          setClipRect(g, 0, 0, screenWidth, screenHeight - h);
          drawSprite(g, 56, screenWidth - scale, 0, 1);
        }
        restoreClip(g);
      }
      {
        saveClip(g);
        {
          setClipRect(g, 0, screenHeight - h, screenWidth, h);
          drawSprite(g, 56, screenWidth - scale, -h, 1);
        }
        restoreClip(g);
      }
      drawAlignedString(face, s, 3);
    }
    restoreClip();
    // This method always returns false.
    return false;
  }


    // Draws the frame, the active popup and its scroll arrows; a zero frame region skips the frame.
    private static void drawPopup(long frameRegion, long upArrowRegion, long downArrowRegion, boolean flag) {
        Animation popup = getActiveMenu();
        if (frameRegion != 0L) {
            drawPacked(frameRegion, 0, 0);
            drawFrame();
            restoreClip();
        }
        // Scroll arrows are drawn only when a popup is active, each in its own pushed region.
        if (popup != null) {
            popup.paint(graphics, 0, 0);
            if (Animation.canScrollDown()) {
                drawPacked(downArrowRegion, 0, 0);
                drawPageArrow(4, false);
                restoreClip();
            }
            if (Animation.canScrollUp()) {
                drawPacked(upArrowRegion, 0, 0);
                drawPageArrow(1, false);
                restoreClip();
            }
        }
    }

    // Regions are packed longs: bits 16..31 hold the width, the low 16 bits the height.
    private static long getItemRegion(int menuType, boolean wrapped) {
        if (wrapped) {
            switch (menuType) {
                case 0:
                    return Layout.menu0ItemTall;
                case 1:
                    return Layout.menu1ItemTall;
                case 2:
                    return Layout.menu2ItemTall;
                case 4:
                    return Layout.menu4ItemTall;
                default:
                    return Layout.menuItemTallDefault;
            }
        }
        switch (menuType) {
            case 0:
                return Layout.menu0Item;
            case 1:
                return Layout.menu1Item;
            case 2:
                return Layout.menu2Item;
            case 4:
                return Layout.menu4Item;
            case 5:
                return Layout.menu5Item;
            default:
                return Layout.menuItemDefault;
        }
    }

    private static long getItemTextRegion(int menuType, boolean wrapped) {
        if (wrapped) {
            switch (menuType) {
                case 0:
                    return Layout.menu0TextTall;
                case 1:
                    return Layout.menu1TextTall;
                case 2:
                    return Layout.menu2TextTall;
                case 4:
                    return Layout.menu4TextTall;
                default:
                    return Layout.menuTextTallDefault;
            }
        }
        switch (menuType) {
            case 0:
                return Layout.menu0Text;
            case 1:
                return Layout.menu1Text;
            case 2:
                return Layout.menu2Text;
            case 4:
                return Layout.menu4Text;
            case 5:
                return Layout.menu5Text;
            default:
                return Layout.menuTextDefault;
        }
    }

    private static long getItemIconRegion(int menuType, boolean wrapped) {
        if (wrapped) {
            switch (menuType) {
                case 1:
                    return Layout.menu1IconTall;
                case 4:
                    return Layout.menu4IconTall;
                default:
                    return Layout.menuIconTallDefault;
            }
        }
        switch (menuType) {
            case 1:
                return Layout.menu1Icon;
            case 4:
                return Layout.menu4Icon;
            default:
                return Layout.menuIconDefault;
        }
    }

    private static void updateListSelection() {
        int step = getVerticalStep(getPressedKey(0));
        int count = getOptionCount();
        if (step != 0 && count > 0) {
            // Adding count before the modulo keeps the result non-negative when stepping back from
            // 0. Example: count 5, index 0, step -1 gives 4. This assumes the step is never larger
            // than count.
            setOption((getStateValue() + step + count) % count);
        }
        resolveConflicts();
        frameStartTime = 0L;
        releaseHeldKeys();
        requestUpdate(false);
    }

    // Cycles value through 0..count-1 on a horizontal key press.
    private static int cycleValue(int count, int value, int state) {
        int step;
        if ((step = getHorizontalStep(getPressedKey(0))) != 0) {
            // count must be positive. A zero count with a key press makes the modulo throw
            // ArithmeticException.
            value = (value + step + count) % count;
            clearKeys(0);
            errorCode = state;
        }
        return value;
    }

    // True when the text does not fit on one line of the item's text region.
    private static boolean needsWrap(int menuType, String text) {
        long textRegion = getItemTextRegion(menuType, false);
        int lineHeight = fontHeight(0);
        int width;
        int textHeight;
        // The width comes from bits 16..31 of the single-line text region, even when the item
        // would be drawn wrapped. Text is measured against a line of font 0.
        if ((textHeight = wrapLines(width = (int) (textRegion >> 16) & 0xffff, TextStyle.maxHeight, text, 0, 0)) > lineHeight) {
            return true;
        }
        return false;
    }

    private static int getItemHeight(int menuType, String text) {
        if (needsWrap(menuType, text)) {
            return getRowHeight(menuType, true);
        }
        return getRowHeight(menuType, false);
    }

    private static int getRowHeight(int menuType, boolean wrapped) {
        // The row height is the low 16 bits of the item region. Example: 0x00F00018 gives width
        // 240 and height 24.
        return (int) getItemRegion(menuType, wrapped) & 0xffff;
    }

    private static String getItemText(int index) {
        // The order decides which label wins. A type 43 item shows linkLabel even if it is locked
        // or hidden, and a locked item shows lockedLabel before the hidden check.
        if (getItemType(index) == 43) {
            return catalogueMenuItem;
        }
        if (isLockedItem(index)) {
            return lockedLabel;
        }
        if (isHiddenItem(index)) {
            return hiddenLabel;
        }
        if (getItemType(index) == 34) {
            return titleText;
        }
        return getItemLabel(index);
    }

    private static void resetListCursor() {
        listCursor = 0;
    }

    private static void updateEntryState() {
        // entryState is 2 when entry 50 exists and 0 otherwise.
        if (getFrameImage(50, 0) != null) {
            entryState = 2;
            return;
        }
        entryState = 0;
    }

    /**
     * Computes the visible window of the list, then draws its frame, scroll arrows and items. The
     * window is kept in firstVisible and visibleCount across frames.
     */
    private static void drawMenuList(int menuType, int offsetY) {
        // A new screen always starts scrolled to the top.
        if (lastScreen != currentScreen) {
            firstVisible = 0;
            lastScreen = currentScreen;
        }
        int selected;
        if ((selected = getStateValue()) != savedCount) {
            selectionChanged = true;
        }
        savedCount = selected;
        long listRegion;
        switch (menuType) {
            case 0:
                listRegion = Layout.menu0List;
                break;
            case 1:
                listRegion = Layout.menu1List;
                break;
            case 2:
                listRegion = Layout.menu2List;
                break;
            case 4:
                listRegion = Layout.menu4List;
                break;
            case 5:
                listRegion = Layout.menu5List;
                break;
            default:
                listRegion = Layout.menuListDefault;
                break;
        }
        int available = (int) listRegion & 0xffff;
        int current = getStateValue();
        int count = getOptionCount();
        // If the selection moved above the window, scroll up so it becomes the first visible item.
        if (selectionChanged && firstVisible > current) {
            firstVisible = current;
        }
        int used = 0;
        visibleCount = 0;
        for (int index = firstVisible; index < count; index++) {
            int height = getItemHeight(menuType, getItemText(index));
            // Stops at the first item that does not fit. After a selection change it keeps adding
            // items up to the selected one, so that item is inside the window; the overflow is
            // trimmed next.
            if (used + height > available && (!selectionChanged || index > current)) {
                break;
            }
            used += height;
            visibleCount++;
        }
        // Drops items from the top until the window fits, which leaves the selected item at the
        // bottom. Example: 100 available, items 30 high, firstVisible 0, selected 4: used reaches
        // 150, items 0 and 1 are dropped, leaving 2..4 with 90 used.
        while (used > available) {
            used -= getItemHeight(menuType, getItemText(firstVisible));
            firstVisible++;
            visibleCount--;
        }
        // Fill remaining space with items before and after the visible range.
        boolean grew = true;
        // Each pass first tries one item above, then one below, and stops once neither fits.
        while (used < available && grew) {
            grew = false;
            if (firstVisible > 0) {
                int height = getItemHeight(menuType, getItemText(firstVisible - 1));
                if (used + height <= available) {
                    used += height;
                    firstVisible--;
                    visibleCount++;
                    grew = true;
                }
            }
            if (firstVisible + visibleCount < count) {
                int height = getItemHeight(menuType, getItemText(firstVisible + visibleCount));
                if (used + height <= available) {
                    used += height;
                    visibleCount++;
                    grew = true;
                }
            }
        }
        // Leftover height is split evenly. For types 0..2 the whole frame moves down by half of it
        // and the offsetY argument is ignored. Other types keep the frame in place and start the
        // items lower. Example: 100 available, 90 used: spare 10, shift 5.
        int spare = available - used;
        int startY;
        if (menuType <= 2) {
            offsetY = 0 + (spare >> 1);
            startY = 0;
        } else {
            startY = spare >> 1;
        }
        long frameRegion;
        switch (menuType) {
            case 0:
                frameRegion = Layout.menu0Frame;
                break;
            case 1:
                frameRegion = Layout.menu1Frame;
                break;
            case 2:
                frameRegion = Layout.menu2Frame;
                break;
            case 4:
                frameRegion = Layout.menu4Frame;
                break;
            case 5:
                frameRegion = Layout.menu5Frame;
                break;
            default:
                frameRegion = Layout.menuFrameDefault;
                break;
        }
        drawPacked(frameRegion, 0, offsetY);
        // Only types 3, 4 and 5 draw a panel behind their items.
        if (2 < menuType && menuType < 6) {
            long backgroundRegion;
            switch (menuType) {
                case 4:
                    backgroundRegion = Layout.menu4Background;
                    break;
                case 5:
                    backgroundRegion = Layout.menu5Background;
                    break;
                default:
                    backgroundRegion = Layout.menu3Background;
                    break;
            }
            drawPacked(backgroundRegion, 0, 0);
            drawFrame();
            restoreClip();
        }
        // The up arrow shows only when items are hidden above the window, and the down arrow only
        // when items are hidden below it.
        if (firstVisible > 0) {
            long upArrowRegion;
            switch (menuType) {
                case 0:
                    upArrowRegion = Layout.menu0UpArrow;
                    break;
                case 1:
                    upArrowRegion = Layout.menu1UpArrow;
                    break;
                case 4:
                    upArrowRegion = Layout.menu4UpArrow;
                    break;
                case 6:
                    upArrowRegion = Layout.menu6UpArrow;
                    break;
                default:
                    upArrowRegion = Layout.menuUpArrowDefault;
                    break;
            }
            drawPacked(upArrowRegion, 0, 0);
            drawScrollArrow(1, false);
            restoreClip();
        }
        if (firstVisible + visibleCount < getOptionCount()) {
            long downArrowRegion;
            switch (menuType) {
                case 0:
                    downArrowRegion = Layout.menu0DownArrow;
                    break;
                case 1:
                    downArrowRegion = Layout.menu1DownArrow;
                    break;
                case 4:
                    downArrowRegion = Layout.menu4DownArrow;
                    break;
                case 6:
                    downArrowRegion = Layout.menu6DownArrow;
                    break;
                default:
                    downArrowRegion = Layout.menuDownArrowDefault;
                    break;
            }
            // For types 0..2 the frame already sits spare/2 lower, so this places the down arrow
            // spare/2 above its layout position.
            drawPacked(downArrowRegion, 0, menuType <= 2 ? -spare : 0);
            drawScrollArrow(4, false);
            restoreClip();
        }
        int lastIndex = firstVisible + visibleCount - 1;
        int y = startY;
        // Menu type 6 is laid out bottom-up.
        if (menuType == 6) {
            // The starting y is the sum of the heights of the visible items above the last one, so
            // drawing can walk upward from the last item.
            for (int index = lastIndex - 1; index >= firstVisible; index--) {
                y += getItemHeight(menuType, getItemText(index));
            }
        }
        int deferredIndex = -1;
        int deferredY = -1;
        for (int index = menuType == 6 ? lastIndex : firstVisible; menuType == 6 ? index >= firstVisible : index <= lastIndex; index = menuType == 6
                ? index - 1 : index + 1) {
            if (menuType == 6 && index == selected) {
                // The selected item is drawn last so it stays on top.
                deferredIndex = index;
                deferredY = y;
            } else {
                drawMenuItem(menuType, index, y, index == selected);
            }
            // lastSelected equals selected here. The value arrows of a type 31 item keep
            // optionValues[1] within 0..4: the decrease arrow shows only above 0, the increase
            // arrow only below 4.
            if (index == savedCount) {
                if (getItemType(index) == 31 && channelVolumes[1] > 0) {
                    long decreaseRegion;
                    switch (menuType) {
                        case 6:
                            decreaseRegion = Layout.menu6DecreaseArrow;
                            break;
                        default:
                            decreaseRegion = Layout.decreaseArrowDefault;
                            break;
                    }
                    drawPacked(decreaseRegion, 0, y);
                    drawScrollArrow(8, false);
                    restoreClip();
                }
                if (getItemType(index) == 31 && channelVolumes[1] < 4) {
                    long increaseRegion;
                    switch (menuType) {
                        case 6:
                            increaseRegion = Layout.menu6IncreaseArrow;
                            break;
                        default:
                            increaseRegion = Layout.increaseArrowDefault;
                            break;
                    }
                    drawPacked(increaseRegion, 0, y);
                    drawScrollArrow(2, false);
                    restoreClip();
                }
            }
            y = menuType == 6 ? y - getItemHeight(menuType, getItemText(index)) : y + getItemHeight(menuType, getItemText(index));
        }
        // Draws the item held back in the type 6 loop, if there was one.
        if (menuType == 6 && deferredIndex >= 0 && deferredY >= 0) {
            drawMenuItem(menuType, deferredIndex, deferredY, deferredIndex == selected);
        }
        restoreClip();
    }

    private static void drawFrame() {
        Graphics graphics = AppTHQWWEX.graphics;
        // The clip leaves out the top and bottom rows, so the gradient never paints over the
        // border lines drawn after it.
        saveClip(graphics);
        setClipRect(graphics, 0, 1, screenWidth, screenHeight - 2);
        drawGradient(2565927, 6118749, 1, screenHeight - 2, false);
        restoreClip(graphics);
        graphics.setColor(7368816);
        // A one-pixel light top edge and a dark bottom edge, each one pixel short at both ends.
        // The single pixels beside them round off the corners.
        fillRect(graphics, 1, 0, screenWidth - 2, 1);
        fillRect(graphics, 0, 1, 1, 1);
        fillRect(graphics, screenWidth - 1, 1, 1, 1);
        graphics.setColor(2829099);
        fillRect(graphics, 1, screenHeight - 1, screenWidth - 2, 1);
        fillRect(graphics, 0, screenHeight - 2, 1, 1);
        fillRect(graphics, screenWidth - 1, screenHeight - 2, 1, 1);
    }

    private static void drawMenuItem(int menuType, int index, int y, boolean selected) {
        String text = getItemText(index);
        int valueFlags;
        switch (currentScreen) {
            case 28:
                // Checked items get 1 and unchecked get 2. Both have a zero top nibble, so the
                // text takes the plain branch and only flag 1 draws an icon.
                valueFlags = isItemChecked(index) ? 1 : 2;
                break;
            case 32:
            case 44:
                valueFlags = 0;
                break;
            default:
                // Packs the option value into the low 12 bits and a kind marker into the top
                // nibble. 0x2 in the top nibble marks a level value. Bits 12..15 are cleared again
                // by the 0xfff mask, so the level is optionValues[1] itself.
                valueFlags = getItemType(index) == 31 ? 0x20005000 | channelVolumes[1] : 0;
                break;
        }
        boolean wrapped = needsWrap(menuType, text);
        drawPacked(getItemRegion(menuType, wrapped), 0, y);
        if (menuType <= 2) {
            long highlightRegion;
            if (wrapped) {
                switch (menuType) {
                    case 0:
                        highlightRegion = Layout.menu0HighlightTall;
                        break;
                    case 2:
                        highlightRegion = Layout.menu2HighlightTall;
                        break;
                    default:
                        highlightRegion = Layout.menu1HighlightTall;
                        break;
                }
            } else {
                switch (menuType) {
                    case 0:
                        highlightRegion = Layout.menu0Highlight;
                        break;
                    case 2:
                        highlightRegion = Layout.menu2Highlight;
                        break;
                    default:
                        highlightRegion = Layout.menu1Highlight;
                        break;
                }
            }
            drawPacked(highlightRegion, 0, 0);
            // Hidden and locked items get frame style 3. Other items get style 0.
            drawSelectionFrame(selected, wrapped, !isHiddenItem(index) && !isLockedItem(index) ? 0 : 3);
            restoreClip();
        } else if (selected) {
            drawSelectionFrame(selected, wrapped, 1);
        }
        drawPacked(getItemTextRegion(menuType, wrapped), 0, 0);
        int textWidth = textWidth(0, (Object) text);
        // Used only by the plain single-line branch. Type 6 text is left-aligned and moves 16
        // pixels right when selected. Other types centre the text.
        int x = menuType == 6 ? selected ? 16 : 0 : screenWidth / 2 - textWidth / 2;
        if ((valueFlags & 0xf0000000) == 536870912) {
            // Item with a level value shown next to its text.
            int level;
            String valueText;
            // Level 0 uses string 223. Levels 1..4 map through level*4/5 onto strings 224..227:
            // level 1 gives 224 and level 4 gives 227.
            if ((level = valueFlags & 0xfff) == 0) {
                valueText = getString(223);
            } else {
                valueText = getString(level * 4 / 5 + 224);
            }
            textBuffer.setLength(0);
            textBuffer.append(getString(221));
            replaceIndexedArg(textBuffer, 0, text);
            replaceIndexedArg(textBuffer, 1, valueText);
            if (wrapped) {
                drawWrappedText(graphics, 0, 0, screenWidth, screenHeight, textBuffer.toString(), 0, 0, 3, true);
            } else {
                drawString(0, textBuffer.toString(), screenWidth >> 1, screenHeight >> 1, 3);
            }
        } else if ((valueFlags & 0xf0000000) == 268435456) {
            // Item with an on/off value shown next to its text.
            int state = valueFlags & 1;
            textBuffer.setLength(0);
            textBuffer.append(getString(221));
            String stateText = state == 0 ? getString(223) : getString(222);
            replaceIndexedArg(textBuffer, 0, text);
            replaceIndexedArg(textBuffer, 1, stateText);
            if (wrapped) {
                drawWrappedText(graphics, 0, 0, screenWidth, screenHeight, textBuffer.toString(), 0, 0, 3, true);
            } else {
                drawString(0, textBuffer.toString(), screenWidth >> 1, screenHeight >> 1, 3);
            }
        } else {
            int shift = 0;
            if (menuType <= 2 && selected) {
                // Selected text in types 0..2 is raised 2 pixels. A wrapped block loses 4 pixels
                // of height instead.
                shift = -2;
            }
            if (wrapped) {
                drawWrappedText(graphics, 0, 0, screenWidth, screenHeight + (shift << 1), text, 0, 0, 3, true);
            } else {
                drawString(0, text, x, (screenHeight >> 1) + shift, 6);
            }
        }
        restoreClip();
        if (valueFlags == 1) {
            drawPacked(getItemIconRegion(menuType, wrapped), 0, 0);
            drawSprite(graphics, 10, screenWidth >> 1, screenHeight >> 1, selected ? 1 : 0);
            restoreClip();
        } else if (valueFlags == 3) {
            drawPacked(getItemIconRegion(menuType, wrapped), 0, 0);
            drawSprite(graphics, -1, screenWidth >> 1, screenHeight >> 1, selected ? 1 : 0);
            restoreClip();
        }
        // Closes the item region pushed before the highlight. Every pushRegion in this method has
        // a matching popRegion.
        restoreClip();
    }

    private static void drawBackground(int style) {
        switch (style) {
            case 0:
                fillClipRect(0);
                return;
            case 1:
            case 2:
                drawFrame(AppTHQWWEX.graphics, 50, 0, 0);
                // Four tiles form a 2x2 grid with a 208-pixel pitch.
                drawFrame(AppTHQWWEX.graphics, 51, 208, 0);
                drawFrame(AppTHQWWEX.graphics, 52, 0, 208);
                drawFrame(AppTHQWWEX.graphics, 53, 208, 208);
                return;
            case 3:
                drawPanelBackground(true);
                return;
            case 4:
                drawPanelBackground(false);
                return;
            case 5:
                return;
            case 6:
                drawSplash();
                return;
            case 7:
                return;
            case 8:
                drawScene(false, true);
                return;
            case 9:
                {
                    fillClipRect(16777215);
                    int bannerTop = screenHeight >> 1;
                    int bannerHeight = Layout.bannerHeight;
                    Graphics graphics = AppTHQWWEX.graphics;
                    // The stripe count is bannerHeight/8, clamped to 1..25.
                    int steps = max(1, min(bannerHeight >> 3, 25));
                    drawRegion(0, bannerTop, screenWidth, bannerHeight);
                    // The +1 makes neighbouring stripes overlap, so integer division leaves no
                    // gaps. Example: height 80 gives 10 steps, 11 stripes at y = 80*i/11, each 9
                    // high. The last stripe starts at 72 and reaches 81.
                    int stripeHeight = bannerHeight / steps + 1;
                    // Vertical gradient drawn as horizontal stripes.
                    for (int i = 0; i <= steps; i++) {
                        int stripeY = bannerHeight * i / (steps + 1);
                        graphics.setColor(blendColor(16777215, steps - i, 12961221, i));
                        fillRect(graphics, 0, stripeY, screenWidth, stripeHeight);
                    }
                    restoreClip();
                    int belowY = bannerTop + Layout.bannerHeight;
                    // Fills below the banner with the colour set for the last stripe, which is
                    // fully weighted toward the second colour.
                    fillRect(AppTHQWWEX.graphics, 0, belowY, screenWidth, screenHeight - belowY);
                    break;
                }
            default:
                break;
        }
    }

    private static void drawMessage(String message) {
        if (message == null) {
            return;
        }
        drawPacked(Layout.messageRegion, 0, 0);
        drawWrappedText(graphics, 0, 0, screenWidth, screenHeight, message, 0, 0, 3, true);
        restoreClip();
    }

    private static void drawBody(String message) {
        Graphics graphics = AppTHQWWEX.graphics;
        drawPacked(Layout.dialogRegion, 0, 0);
        fillBackground(14935011);
        graphics.setColor(16777215);
        fillRect(graphics, 2, 0, screenWidth - 4, 1);
        fillRect(graphics, 1, 1, 1, 1);
        fillRect(graphics, screenWidth - 2, 1, 1, 1);
        // The bottom highlight line is inset by the frame size less the frame inset, plus one
        // pixel, on each side.
        int inset = Layout.dialogFrameSize - Layout.dialogFrameInset + 1;
        fillRect(graphics, inset, screenHeight - 4, screenWidth - (inset << 1), 1);
        drawPacked(Layout.dialogGradientRegion, 0, 0);
        drawGradient(2565927, 6118749, 0, screenHeight, false);
        graphics.setColor(14935011);
        // Paints the gradient's corner pixels in the dialog colours to round them.
        fillRect(graphics, screenWidth - 1, 0, 1, 1);
        fillRect(graphics, 0, 0, 1, 1);
        graphics.setColor(16777215);
        fillRect(graphics, 0, screenHeight - 1, 1, 1);
        fillRect(graphics, screenWidth - 1, screenHeight - 1, 1, 1);
        drawPacked(Layout.dialogTextRegion, 0, 0);
        int textHeight = wrapLines(screenWidth, screenHeight, message, 0, 0);
        // Passes 1 instead of 0 when the measured text is at least as tall as the text region.
        drawWrappedText(AppTHQWWEX.graphics, 0, 0, screenWidth, screenHeight, message, 0, textHeight < screenHeight ? 0 : 1, 3, true);
        // The three pops close the text, gradient and dialog regions, in reverse order of their
        // pushes.
        restoreClip();
        restoreClip();
        restoreClip();
    }

    private static void showLoading() {
        drawPacked(Layout.fullScreenRegion, 0, 0);
        fillClipRect(0);
        restoreClip();
    }

    private static void showNotice(String title, int style) {
        drawBackground(2);
        drawMessage(title);
        // Menu type 0 is used only on screen 2 with the wide layout. Every other case uses type 1.
        if (Layout.wideMainMenu && currentScreen == 2) {
            drawMenuList(0, 0);
        } else {
            drawMenuList(1, 0);
        }
        drawLabels(false);
    }

    private static void showPrompt(String title, int style) {
        drawBackground(style);
        drawMenuList(3, 0);
        drawMessage(title);
        drawLabels(false);
    }

    private static void showAlert(String title, int style, boolean flag) {
        drawBackground(style);
        drawPopup(Layout.popupFrame, Layout.popupUpArrow, Layout.popupDownArrow, false);
        drawMessage(title);
        drawLabels(false);
    }

    private static void showResult(int style) {
        drawBackground(4);
        // Results 0 and 1 draw only the background. Result 3 also shows a type 5 list below the
        // message.
        switch (gameResult) {
            case 0:
            case 1:
                break;
            case 3:
                {
                    drawResultMessage();
                    drawMenuList(5, 0);
                    break;
                }
            default:
                drawResultMessage();
                break;
        }
        drawLabels(false);
    }

    private static final void drawResultMessage() {
        // Compares references: string 174 shows only when the winner is the local participant
        // object itself.
        drawMessage(winningParticipant == localParticipant ? getString(174) : getString(175));
    }

    private static void showPage(String title, String text, int page, int pageCount, int style) {
        drawBackground(style);
        drawPopup(Layout.popupFrame, Layout.pagedPopupUpArrow, Layout.popupDownArrow, false);
        textBuffer.setLength(0);
        textBuffer.append(getString(211));
        // page is zero-based and is shown one-based. Example: page 0 of 3 shows 1 and 3.
        replaceIndexedArg(textBuffer, 0, "" + (page + 1));
        replaceIndexedArg(textBuffer, 1, "" + pageCount);
        drawPacked(Layout.pageNumberRegion, 0, 0);
        drawAlignedString(0, textBuffer.toString(), 3);
        restoreClip();
        drawPacked(Layout.pageTextRegion, 0, 0);
        drawWrappedText(graphics, 0, 0, screenWidth, screenHeight, text, 0, 0, 3, true);
        restoreClip();
        // The previous arrow is hidden on the first page and the next arrow on the last.
        if (page > 0) {
            drawPacked(Layout.previousPageArrow, 0, 0);
            drawPageArrow(8, false);
            restoreClip();
        }
        if (page < pageCount - 1) {
            drawPacked(Layout.nextPageArrow, 0, 0);
            drawPageArrow(2, false);
            restoreClip();
        }
        drawMessage(title);
        drawLabels(false);
    }

    private static void showInfo(String title, int style) {
        drawBackground(style);
        drawMessage(title);
        drawStatusPopup(Animation.isShowing());
        drawLabels(false);
    }

    private static void showHelp(int unused, int style) {
        drawProgressBar(null, 197, style);
    }


    private static void drawProgressBar(String s, int text, int title) {
        drawBackground(title);
        if (s != null) {
            drawMessage(s);
        }
        int x = progress[1];
        int y = progress[0];
        if (currentScreen == progressScreen) {
            y += progressOffset;
        }

        // A zero total would divide by zero below, so it is shown as a complete bar.
        if (y == 0) {
            y = x = 1;
        }
        if (text >= 0) {
            drawPacked(Layout.progressTextArea, 0, 0);
            drawAlignedString(0, getString(text), 3);
            restoreClip();
        }
        drawPacked(Layout.progressBarArea, 0, 0);
        drawTopBar(false);
        // Operators bind as (barWidth + barWidth*7*x/y) >> 3, so the fill runs from 1/8 of the bar
        // at x = 0 to the full bar at x = y. With barWidth 80: 0 done gives 10, all done gives
        // (80+560)>>3 = 80.
        y = Layout.barWidth + Layout.barWidth * 7 * x / y >> 3;
        saveClip(graphics);
        setClipRect(graphics, 0, 0, y, Layout.barHeight);
        drawTopBar(true);
        if (y < Layout.barWidth - 6) {
            graphics.setColor(11184895);
            fillRect(graphics, y - 1, 0, 1, screenHeight);
        }
        restoreClip(graphics);
        restoreClip();
    }

    private static void initCharacterIfValid(FighterAi fighter, int character) {
        // Only indices 0-10 have a name string (ids 6-16) and table rows.
        if (character < 11) {
            setCharacterData(fighter, character);
        }
    }

    private static boolean isDemoRunning() {
        return demoModeEnabled ? (boolean)(demoStage != 0) : false;
    }

    private static boolean isDemoNotFinished() {
        return demoModeEnabled ? (boolean)(counter != 2) : false;
    }

    private static void drawScene(boolean drawOverlays, boolean animate) {
        clearScreen();
        // The angle wraps at 512 steps per turn.
        int targetAngle = rotationAngle = rotationAngle + 2 & 511;
        // Each value moves about 30/256 of the way to its target per frame. Height 0 becomes 11
        // after one frame. The shift rounds down, so from below a value stops up to 8 units short
        // of its target (8*30 = 240 < 256).
        cameraHeight2 += (100 - cameraHeight2) * 30 >> 8;
        cameraDistance2 += (250 - cameraDistance2) * 30 >> 8;
        rotationAngle += (targetAngle - rotationAngle) * 30 >> 8;
        targetHeight += (100 - targetHeight) * 30 >> 8;
        mapOffset = 0;
        if (animate) {
            boolean buttonPressed = !isFirstPlayer() && focusIndex == effectType + 1 - 1 || isFirstPlayer() && isBlockedItem(currentItem);
            float ly = targetHeight;
            float lx = dirX(rotationAngle - 128, cameraDistance2);
            float lz = cameraHeight2;
            float lxRef = dirY(rotationAngle - 128, cameraDistance2);
            float fovy = 60.0F;
            float aspect = (float) GameCanvas.WIDTH / GameCanvas.HEIGHT;
            float near = 1.0F;
            camera.setPerspective(fovy, aspect, near, 1000.0F);
            float upx = 0.0F;
            float upy = 1.0F;
            float upz = 0.0F;
            // The eye sits on a circle of radius cameraDistance2 at height cameraHeight2. The
            // direction vector aims it at (0, targetHeight, 0).
            setLookAt(transform, lx, lz, lxRef, 0.0F - lx, ly - lz, 0.0F - lxRef, upx, upy, upz);
            graphics3D.setCamera(camera, transform);
            AnimationController controller;
            if ((controller = animControllers[0]) != null) {
                int end = controller.getActiveIntervalEnd();
                int rate = 3;
                // The active interval end must be positive or the modulo throws. This runs outside
                // the try below, so that exception is not caught here. The min keeps the frame
                // strictly inside the interval.
                int time = clock.now() / rate % end;
                characterMesh = (Mesh) ((Object3D) controller).getUserObject();
                setActiveAnimation(characterMesh, controller);
                ((Object3D) characterMesh).animate(min(time, controller.getActiveIntervalEnd() - 1));
            }
            // The color buffer is not cleared, so the 2D grid drawn by clearScreen stays behind
            // the model. clearScreen must therefore run first.
            background.setColorClearEnable(false);
            int topColorRef = 13421772;
            background.setColor(topColorRef);
            try {
                int depthSortEnable = 10;
                // The third argument is the M3G hint mask: 10 is ANTIALIAS (2) | TRUE_COLOR (8).
                // The true enables the depth buffer.
                graphics3D.bindTarget(graphics, true, depthSortEnable);
                graphics3D.clear(background);
                transform.setIdentity();
                float sx = player.tickCounter;
                float sy = player.tickCounter;
                float sz = player.tickCounter;
                transform.postScale(sx, sy, sz);
                Texture2D texture = appearance2.getTexture(0);
                int defaultColor = -3618616;

                // A blocked or taken fighter is drawn untextured in a flat vertex color. The
                // texture is put back after rendering so later frames show it again.
                if (buttonPressed) {
                    appearance2.setTexture(0, (Texture2D) null);
                    characterMesh.getVertexBuffer().setDefaultColor(defaultColor);
                }
                graphics3D.render(characterMesh, transform);
                if (buttonPressed) {
                    appearance2.setTexture(0, texture);
                }
            } catch (Exception e) {
            } finally {
                // Every bindTarget must be paired with releaseTarget, even when rendering fails,
                // or the Graphics stays bound to M3G.
                graphics3D.releaseTarget();
            }
        }

        drawPacked(Layout.buttonsArea, 0, 0);
        drawButtons(1, 0, false, 3);
        restoreClip();
        drawPacked(Layout.statusArea, 0, 0);
        drawString(0, connectionState == 0 ? getString(102) : getString(103), screenWidth >> 1, screenHeight >> 1, 3);
        restoreClip();

        if (acFlag) {
            drawPacked(Layout.itemButtonsArea, 0, 0);
            drawButtons(11 + effectType, currentItem, true, 3);
            restoreClip();
        }

        if (isBlockedItem(currentItem)) {
            drawMessage(messageId3);
        }

        // The arrows are drawn only when the visible list has more than one entry.
        if (drawOverlays && ((acFlag && 11 + effectType > 1) || (!acFlag && effectType + 1 > 1))) {
            long leftDirectionPako = Layout.leftArrowArea;
            int lx = Layout.leftArrowX + (Layout.leftArrowWidth >> 1);
            int ly = Layout.footerY + (Layout.footerHeight >> 1);
            drawPacked(leftDirectionPako, 0, 0);
            restoreClip();
            drawDirectionDown(8, false, lx, ly);

            long rightDirectionPako = Layout.rightArrowArea;
            int rx = Layout.rightArrowX + (Layout.rightArrowWidth >> 1);
            int ry = Layout.rightArrowY + (Layout.rightArrowHeight >> 1);
            drawPacked(rightDirectionPako, 0, 0);
            restoreClip();
            drawDirectionDown(2, false, rx, ry);
        }

        if (acFlag) {
            drawPacked(Layout.itemNameArea, 0, 0);
            String s = getMenuLabel(currentItem);
            int w = textWidth(0, (Object) s);
            if (w > screenWidth) {
                int slide = w - screenWidth + 1;
                int theta = currentScreen == -1 ? -90 + (getScreenTime() >> 5) : currentScreen == -1 ? 135 + (getScreenTime() >> 5) : 135 + (clock.now() - animStart >> 5);

                // The text is right-anchored (10 = RIGHT | VCENTER), and x is clamped to
                // screenWidth .. screenWidth + slide. The text's right end therefore swings
                // between the screen edge and a position where its left end sits at x = 1,
                // revealing both ends of an over-long name.
                int x = screenWidth + (slide >> 1) + min(slide >> 1, max(-(slide >> 1), dirY(theta, slide * 7 / 11)));
                drawString(0, s, x, screenHeight >> 1, 10);
            } else {
                drawString(0, s, screenWidth >> 1, screenHeight >> 1, 3);
            }
            restoreClip();
        }
    }

    private static void drawMessage(int id) {
        graphics.setColor(0);
        fillRect(graphics, 0, Layout.footerY, GameCanvas.WIDTH, Layout.footerHeight);
        drawString(0, getString(id), GameCanvas.WIDTH >> 1, Layout.footerY + (Layout.footerHeight >> 1), 3);
    }

    /**
     * This sets messageId3 as a side effect, which drawMessage then shows. Callers must call this
     * before drawMessage.
     */
    private static boolean isBlockedItem(int item) {
        // In demo mode only items 1, 6 and 10 can be picked. This check comes first, so its
        // message 105 wins over 104.
        if (demoModeEnabled && item != 1 && item != 6 && item != 10) {
            messageId3 = 105;
            return true;
        }
        if (connectionState > 0 && item == focusIndex2) {
            messageId3 = 104;
            return true;
        }
        return false;
    }

    private static boolean isFirstPlayer() {
        return menuIndex == 0 ? true : false;
    }

    private static boolean isPlayerTurn() {
        // In list mode the first player picks with currentItem; otherwise focusIndex is used. An
        // item already confirmed cannot be picked again.
        int item = acFlag && isFirstPlayer() ? currentItem : focusIndex;
        return !isBlockedItem(item) && confirmedItem != item;
    }

    private static void initCurrentCharacter(FighterAi fighter) {
        if (currentItem <= 10) {
            setCharacterData(fighter, currentItem);
        }
    }

    private static void setCharacterData(FighterAi fighter, int index) {
        String string = getString(index + 6);
        // An equal name is kept rather than reallocated.
        if (fighter.name == null || !fighter.name.equals(string)) {
            fighter.name = new String(string);
        }
        fighter.index = index;
        // Indices 0-4 go to group 0, 5-9 to group 1, 10 to group 2, anything else to group 6.
        if (5 <= index && index <= 9) {
            fighter.origin = 1;
        } else if (index >= 0 && index <= 4) {
            fighter.origin = 0;
        } else if (10 <= index && index <= 10) {
            fighter.origin = 2;
        } else {
            fighter.origin = 6;
        }
        fighter.state = 0;
        fighter.style = (byte) readChunkValue(11, index, 1);
        for (int i = 0; i < 8; i++) {
            // The byte cast applies to the table value before scaling, so table values over 127
            // turn negative. The multiplier is halved: with fixedStats it is 2, which leaves the
            // stat unchanged. Otherwise statLevel 0 halves the stat and statLevel 2 gives 1.5x; a
            // table value of 10 at statLevel 2 gives 30>>1 = 15.
            fighter.attributes[i] = (byte) readChunkValue(11, index, 2 + i) * (!fighter.isPlayer ? aiLevel + 1 : 2) >> 1;
        }
        // characterTable holds two rows per character. Row 2i holds the model index and the scale
        // used by drawScene; row 2i+1 holds the texture trail.
        fighter.modelIndex = characterTable[index << 1][0];
        fighter.tickCounter = characterTable[index << 1][1];
        fighter.trail = characterTable[(index << 1) + 1];
    }

    private static int getItemCount() {
        return effectType + 1;
    }

    private static int getListItemCount() {
        return 11 + effectType;
    }

    private static String getMenuLabel(int item) {
        return item < 11 ? getString(item + 6) : null;
    }

    private static void clearScreen() {
        drawGradient(2171169, 13158600, 0, screenHeight, true);
    }

    private static void resetCamera() {
        cameraHeight2 = 100;
        cameraDistance2 = 250;
        rotationAngle = 200;
        targetHeight = 100;
    }

    private static void drawButtons(int count, int selected, boolean disabled, int type) {
        // The row of count buttons, 22 px apart, is centered on the screen. For 4 buttons they sit
        // at center-33, -11, +11, +33; for 3 at center-22, 0, +22.
        int startX = count % 2 == 0 ? (screenWidth >> 1) - 11 - (count - 1 >> 1) * 22 : (screenWidth >> 1) - (count - 1 >> 1) * 22;

        for (int i = 0; i < count; i++) {
            int x = startX + i * 22;
            boolean isSelected = i == selected;
            // Types 0 and 1 draw nothing.
            if (type == 0 || type == 1) {
                continue;
            }

            if (type == 2 || type == 4) {
                boolean force = type == 4;
                boolean firstInactiveIfDisabled = i != 0 && disabled;
                drawSprite(graphics, force || firstInactiveIfDisabled ? 11 : 12, x, 0, isSelected ? 1 : 0);
                continue;
            }

            drawSprite(graphics, disabled && !isBlockedItem(i) ? 11 : 12, x, 0, isSelected ? 1 : 0);
        }
    }

    private static int startMenu(int id, String description, String mainMenuItemLabel, String thisGamePageUrl, String moreGames, String cancel) {
        menuStartTime = clock.now();
        menuType = 2;
        menuHeader = description;
        labelTwo = mainMenuItemLabel;
        bannerText = thisGamePageUrl;
        helpText = getString(5);
        labelFour = moreGames;
        aboutText = cancel;
        // The start time doubles as the menu's handle; isMenuActive compares it.
        return menuStartTime;
    }

    private static boolean isMenuActive(int active) {
        return menuStartTime == active;
    }

    private static final void setMessage(String s) {
        messageText = s;
        exitApp();
        dialogState = 2;
    }

    private static final boolean isDialogConfirmed() {
        return dialogState == 1 ? true : false;
    }

    private static boolean isStarPressed(int type) {
        return getItemType(type) == 42;
    }

    private static void showSimpleMoreGames() {
        moreGamesResult = startMenu(2, simpleMoreGamesUrl, getString(176), getString(4), getString(177), getString(178));
    }

    private static void hideMoreGames() {
        moreGamesResult = -1;
    }

    private static boolean isHashPressed(int type) {
        return getItemType(type) == 41;
    }

    private static boolean isSplashDone(int check, int type) {
        if (isActive()) {
            drawPacked(Layout.splashArea, 0, 0);
            fillClipRect(0);
            graphics.drawImage(splashImage, screenWidth / 2, screenHeight / 2, 3);
            drawLabels(false);
            restoreClip();
        }
        // The splash is drawn only while active. The result depends only on type reaching 3000.
        return type >= 3000 ? true : false;
    }

    private static void loadSimpleMoreGames() {
        boolean success = loadConfigFile("/get-more-games-simple.txt");
        if (!success) {
            // On a failed load the enabled flags keep their earlier values.
            errorCode = 67;
            return;
        }
        // The match is case-sensitive. A missing key gives null, which leaves the feature off.
        simpleMoreGamesEnabled = "TRUE".equals(getConfigValue("GetMoreGamesSimpleEnabled"));
        if (simpleMoreGamesEnabled) {
            String locale = currentLanguage;
            // The keys are localized by suffixing the language code, e.g. "Url-" +
            // currentLanguage.
            formatText("MenuItem-");
            textBuffer.append(locale);
            errorText = getConfigValue(textBuffer.toString());
            formatText("Url-");
            textBuffer.append(locale);
            simpleMoreGamesUrl = getConfigValue(textBuffer.toString());
            simpleMoreGamesOpened = false;
        }
    }

    private static void loadCatalogueMoreGames() {
        boolean success = loadConfigFile("/get-more-games-catalogue.txt");
        if (!success) {
            errorCode = 67;
            return;
        }
        catalogueEnabled = "TRUE".equals(getConfigValue("GetMoreGamesCatalogueEnabled"));
        if (catalogueEnabled) {
            String locale = currentLanguage;
            formatText("MenuItem-");
            textBuffer.append(locale);
            catalogueMenuItem = getConfigValue(textBuffer.toString());
            // A missing NumberOfPages makes parseInt throw NumberFormatException, which is not
            // caught here.
            int count = Integer.parseInt(getConfigValue("NumberOfPages"));
            catalogueImageUrls = new String[count];
            catalogueImages = new Image[count];
            catalogueUrls = new String[count];
            for (int i = 0; i < count; i++) {
                // Pages are numbered from 1 in the file, so index 0 reads "Page-1-Image".
                formatText("Page-{0}-Image");
                setArgument(textBuffer, 0, i + 1);
                catalogueImageUrls[i] = getConfigValue(textBuffer.toString());
                formatText("Page-{0}-Url-{1}");
                setArgument(textBuffer, 0, i + 1);
                replaceIndexedArg(textBuffer, 1, locale);
                catalogueUrls[i] = getConfigValue(textBuffer.toString());
            }
        }
    }

    // The catalogue's frame: Left and Right slide to the page before or after it, wrapping at the
    // ends, in 300 ms; the open key opens the page shown.
    private static void turnCataloguePage() {
        int step = getHorizontalStep(getPressedKey(0));
        if (scrollRows == 0 && step != 0) {
            menuScrollPrev = itemIndex;
            itemIndex = cycleValue(catalogueUrls.length, itemIndex, -1);
            scrollRows = step;
            swipeStartTick = currentTime();
        }
        if (scrollRows != 0) {
            int elapsed = min(300, currentTime() - swipeStartTick);
            scrollOffset = -scrollRows * (GameCanvas.WIDTH + GameData.catalogueGap) * elapsed / 300;
            if (elapsed == 300) {
                scrollRows = scrollOffset = 0;
            }
        }
        menuHeader = catalogueUrls[itemIndex];
    }

    private static void loadFreeContent() {
        boolean success = loadConfigFile("/free-content.txt");
        if (!success) {
            errorCode = 67;
            return;
        }
        freeContentEnabled = "TRUE".equals(getConfigValue("FreeContentEnabled"));
        if (freeContentEnabled) {
            String locale = currentLanguage;
            formatText("MenuItem-");
            textBuffer.append(locale);
            freeContentMenuItem = getConfigValue(textBuffer.toString());
            formatText("Url-");
            textBuffer.append(locale);
            freeContentUrl = getConfigValue(textBuffer.toString());
        }
    }

    private static void loadDemoMode() {
        boolean success = loadConfigFile("/demo-mode.txt");
        if (!success) {
            errorCode = 67;
            return;
        }
        demoModeEnabled = "TRUE".equals(getConfigValue("DemoModeEnabled"));
        // The menu item and URL are read even when demo mode is off.
        String locale = currentLanguage;
        formatText("MenuItem-").append(locale);
        String menuItem = getConfigValue(textBuffer.toString());
        titleText = menuItem;
        formatText("Url-").append(locale);
        demoUrl = getConfigValue(textBuffer.toString());
        musicAux = new GameClock(clock);
        if (demoModeEnabled) {
            demoState = 2;
        } else {
            demoState = 0;
        }
    }

    private static byte[] applyVariantTransform(byte[] data) {
        switch (matchType) {
            // Only difficulties 7, 8 and 9 change the data; any other value returns it unchanged.
            case 7:
                data = orBits(data, 19);
                break;
            case 8:
                data = orBits(data, 20);
                break;
            case 9:
                data = orBits(data, 21);
                break;
        }
        return data;
    }

    private static boolean loadConfigFile(String fileName) {
        if (configEntries == null) {
            // The table is allocated once and reused by every config file; each load writes from
            // index 0 and holds at most 64 entries.
            configEntries = new String[64][2];
        }
        configCount = 0;
        InputStream is = null;
        try {
            is = instance.getClass().getResourceAsStream(resourcePath(fileName));
            // The whole file must arrive in one read and fit in readBuffer. An empty resource
            // gives count -1, and the String constructor then throws, which the IOException
            // handler does not catch.
            int count = is.read(readBuffer);
            is.close();
            String firstLine = new String(readBuffer, 0, count);

            // Decode backslash-u escape sequences into characters
            String originalString = firstLine;
            String findWhat = "\\u";
            StringBuffer result = new StringBuffer();
            if (originalString != null) {

                int findWhatPosition = originalString.indexOf(findWhat);
                int findWhatLength = findWhat.length();
                // A foundAt of -2 means no escape has been seen yet, so the whole text is copied
                // unchanged.
                int foundAt = -2;
                int start = 0;
                int charInt = 0;
                int mutableLenght = originalString.length();
                while (findWhatPosition < mutableLenght && findWhatPosition >= 0) {
                    if (findWhatPosition > 0) {
                        if (foundAt >= 0) {
                            start = foundAt + 4 + findWhatLength;
                        }
                        result.append(originalString.substring(start, findWhatPosition));
                    }
                    final String charStr = originalString.substring(findWhatPosition + findWhatLength, findWhatPosition + findWhatLength + 4);
                    // Each escape needs exactly 4 hex digits. parseShort rejects values above 7FFF
                    // with NumberFormatException.
                    charInt = Short.parseShort(charStr.trim(), 16);

                    result.append(String.valueOf((char) charInt));
                    foundAt = findWhatPosition;
                    findWhatPosition = originalString.indexOf(findWhat, foundAt + 1);
                }
                if (foundAt >= 0) {
                    result.append(originalString.substring(foundAt + findWhatLength + 4));
                } else if (foundAt == -2) {
                    result.append(originalString);
                }
            }

            // Parse key=value lines; lines starting with '!' are skipped
            String escapedString = result.toString();
            int totalLength = escapedString.length();
            int lineStart = 0;
            int nEntries = 0;
            boolean lastLine = false;
            int lineLength;

            do {
                int lineEnd = escapedString.indexOf('\n', lineStart);
                if (lineEnd == -1) {
                    lineEnd = totalLength;
                    lastLine = true;
                }
                String line = escapedString.substring(lineStart, min(lineEnd, totalLength));
                lineLength = 0;
                if (line != null) {
                    lineLength = line.length();
                    int separatorPos;
                    // Empty lines and lines without '=' are skipped. trim also drops a trailing
                    // '\r' from CRLF files.
                    if (!line.equals("") && line.charAt(0) != '!' && (separatorPos = line.indexOf('=')) != -1) {
                        String key = line.substring(0, separatorPos).trim();
                        String value = line.substring(separatorPos + 1, lineLength).trim();
                        configEntries[nEntries][0] = key;
                        configEntries[nEntries][1] = value;
                        nEntries++;
                    }
                } else {
                    lastLine = true;
                }
            } while ((lineStart += lineLength + 1) < totalLength && !lastLine);
            configCount = nEntries + 1;
            return true;
        } catch (IOException e) {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ignored) {}
            }
            return false;
        }
    }

    private static String getConfigValue(String key) {
        if (key == null) {
            return null;
        }
        for (int i = 0; i < configCount; i++) {
            // With duplicate keys the first entry wins. Lookup is case-sensitive, and null is
            // returned when the key is absent.
            if (key.equals(configEntries[i][0])) {
                return configEntries[i][1];
            }
        }
        return null;
    }


    // Settings of the "gd" record when none is stored: no effect, camera not moved, volume 3.
    private static void applyDefaults() {
        effectType = 0;
        cameraMoved = false;
        channelVolumes[1] = 3;
    }

    // A generic menu cursor moved: the screen is drawn again and its slots follow the cursor.
    private static void applyOptions(boolean full) {
        requestUpdate(full);
    }

    // Forgets the cached path, so the next search starts afresh.
    private static void clearAiHistory() {
        lastStart = -1;
        lastGoal = -1;
    }

    private static void deactivateChannels() {
        for (int channel = 0; channel < 3; channel++) {
            setChannelState(false, channel);
        }
    }

    // The debug switch is the one cheat 2168 flips.
    static boolean isDebugMode() {
        return data != null;
    }

    static int debugFrame() {
        return frameCounter;
    }

    private static void drawPanelBackground(boolean highlight) {
        drawFrameDecor(highlight, true);
    }

    // The text widget of a status screen, with its scroll arrows.
    private static void drawStatusPopup(boolean scrolling) {
        drawPopup(0L, Layout.popupUpArrow, Layout.popupDownArrow, scrolling);
    }

    private static void drawSplash() {
        graphics.drawImage(splashImage, screenWidth / 2, screenHeight / 2, 3);
    }

    private static void entranceCamera() {
        setupScene(6, 256);
    }

    private static void ringCamera() {
        setupScene(5, 256);
    }

    private static void freeImage(int index) {
        images[index] = null;
    }

    // The win and lose cheats end a challenge as a win or a loss instead of the match.
    private static void handleLockedCheat() {
        setDeadline(0);
    }

    // Matches with an entrance theme: every match but the special ones.
    private static boolean hasEntranceTheme(int match) {
        return !isSpecialMatch();
    }

    private static boolean isLockedItem(int index) {
        return currentScreen == 32 && isBlockedItem(index);
    }

    private static boolean isHiddenItem(int index) {
        return currentScreen == 32 && index > 10;
    }

    private static boolean isItemChecked(int index) {
        return getStateValue() == index;
    }

    private static boolean isNumberPassword() {
        return labelTwo != null;
    }

    // Indexes the current language's strings; returns how many selected strings the load in
    // progress still has to read.
    private static int loadTexts() {
        loadStringOffsets();
        return countLoadedStrings();
    }

    // Lets the images go; the load this runs in decodes the needed ones again.
    private static void releaseImages() {
        for (int i = 0; i < images.length; i++) {
            images[i] = null;
        }
        imagesLoaded = false;
    }

    // loadFonts builds the character maps again, for the current language.
    private static void releaseFonts() {
        loadFonts();
    }

    // Plays sound id on its entity's channel at once.
    private static void playSound(int id, int value) {
        if (entities[id] != null) {
            playEvent(encodeEvent(entities[id].getChannel() + 1, id, 100, value));
        }
    }

    private static void vibrate(int duration) {
        display.vibrate(duration);
    }

    private static void refreshState() {
        requestUpdate(false);
    }

    // The screen starts over: its timing restarts and it is drawn in full.
    private static void resetState() {
        clock.reset();
        startTime = clock.now();
        requestUpdate(true);
    }

    static void resetRunKeys() {
        runKeys = 0;
    }

    // The remaining load weight is added to the progress bar of the current screen.
    private static void setRy(int weight) {
        progressOffset = weight;
        progressScreen = currentScreen;
    }

    static boolean isPromptActive() {
        return attackMode == 1;
    }

    /**
     * Runs the command byte that the data chunks hold: the screen commands of chunk 0 (on enter,
     * on leave, every frame, after the first draw) and the slot commands of chunks 3 and 4. 0 does
     * nothing.
     */
    private static void handleCommand(int command) {
        switch (command) {
            case 1:
                queueStopAll();
                break;
            case 2:
                startLoaderThread();
                break;
            case 3:
                checkLoadProgress();
                break;
            case 4:
                enableSound();
                break;
            case 5:
                disableSound();
                break;
            case 6:
                advanceStage();
                break;
            case 7:
                refreshScene();
                break;
            case 8:
                swapIfUnflipped();
                break;
            case 9:
                swapIfFlipped();
                break;
            case 10:
                initMenu();
                break;
            case 11:
                clearMenu();
                break;
            case 12:
                resetCounters();
                break;
            case 13:
                toggleSound();
                break;
            case 14:
                instance.resetPositions();
                break;
            case 15:
                instance.updatePhase();
                break;
            case 16:
                instance.resumeGame();
                break;
            case 17:
                endSequence();
                break;
            case 18:
                advanceSequence();
                break;
            case 19:
                resetAi();
                break;
            case 20:
                scoreAiActions();
                break;
            case 21:
                startStage();
                break;
            case 22:
                updateStage();
                break;
            case 23:
                resetEventBuffer();
                break;
            case 24:
                instance.startBoutClock();
                break;
            case 25:
                stopBoutClock();
                break;
            case 26:
                instance.updateScene();
                break;
            case 27:
                resetFrameTimer();
                break;
            case 28:
                resetScroll();
                break;
            case 29:
                updateListSelection();
                break;
            case 30:
                resetListCursor();
                break;
            case 31:
                updateEntryState();
                break;
            case 32:
                resetCamera();
                break;
            case 33:
                showSimpleMoreGames();
                break;
            case 34:
                hideMoreGames();
                break;
            case 35:
                applyPending();
                break;
            case 36:
                refreshMenuLabel();
                break;
            case 37:
                instance.loadSplashImage();
                break;
            // Left and right turn the pages of a paged screen; its text follows the page.
            case 38:
                frameTimer = cycleValue(2, frameTimer, -1);
                refreshMenuLabel();
                break;
            case 39:
                gameIndex = cycleValue(4, gameIndex, -1);
                refreshMenuLabel();
                break;
            case 40:
                demoStage = cycleValue(7, demoStage, -1);
                refreshMenuLabel();
                break;
            case 41:
                counter = cycleValue(6, counter, -1);
                refreshMenuLabel();
                break;
            case 42:
                setChannelVolume(max(0, channelVolumes[1] - 1));
                break;
            case 43:
                setChannelVolume(min(4, channelVolumes[1] + 1));
                break;
            case 44:
                startMatch();
                break;
            case 45:
                updateMatch();
                break;
            case 46:
                beginBout();
                break;
            case 47:
                player.crossRopes();
                break;
            case 48:
                setMessage(menuHeader);
                break;
            case 49:
                turnCataloguePage();
                break;
            // The entrance before a bout: its steps follow each other as their time runs out, and
            // its soft keys follow the dialog.
            case 50:
                startSequence(0);
                break;
            case 51:
                if (stepProgress() == 1024) {
                    advanceSequence();
                }
                resolveConflicts();
                applyPending();
                break;
            default:
                break;
        }
    }

    // The choices of the paged screens and the character list set up the match and its wrestlers.
    private static void startMatch() {
        matchType = demoStage;
        arenaIndex = counter;
        aiLevel = gameIndex;
        initCurrentCharacter(player);
        initCharacterIfValid(opponent, (currentItem + 1 + random(10)) % 11);
    }

    // The bout starts: both wrestlers are placed, the AI, the events and the match clock start
    // afresh, and play opens when the "Fight!" caption ends.
    private static void beginBout() {
        player.init();
        opponent.init();
        resetAi();
        resetEventBuffer();
        tick = 0;
        cinematicMode = 0;
        finishedLap = false;
        winningFighter = null;
        localParticipant = new Participant();
        boutClock.stop();
        instance.startBoutClock();
        addEventText(getString(189), 1300, 28);
    }

    // The match screen's frame: the ticks the frame spans (36 a second), then the end of the
    // match once it is decided (a pin, a submission or a cheat gave it a winner), and the pending
    // event.
    private static void updateMatch() {
        for (int i = frameDelay * 36 / 1000; i > 0 && winningFighter == null; i--) {
            matchTick();
        }
        if (cinematicMode > 1 && winningFighter == null) {
            winningFighter = cinematicMode == 2 ? player : opponent;
            gameResult = 3;
            winningParticipant = winningFighter == player ? localParticipant : null;
            setPhase(0);
        }
        if (winningFighter != null) {
            instance.updatePhase();
        }
        applyPending();
    }

    // One tick of the match: the player's keys, the opponent's choice of action, then both
    // wrestlers.
    static void matchTick() {
        tick++;
        int keys = getPressedKey(0);
        input.update(keys, angle(getHorizontalStep(keys), getVerticalStep(keys)), tick);
        if (cinematicMode == 1) {
            playerAction(keys);
        }
        scoreAiActions();
        int best = 0;
        for (int slot = 1; slot < 13; slot++) {
            if (aiScores[slot] > aiScores[best]) {
                best = slot;
            }
        }
        if (best != aiAction) {
            setAiState(best);
        }
        player.update();
        opponent.update();
    }

    // What the keys do depends on what the player is offered: fire strikes or grapples (held to
    // charge, a full charge gives the move on the right of the wheel), a direction picks a hold,
    // the shown direction is held in a pin or a submission, and the prompted directions reverse.
    private static void playerAction(int keys) {
        int pressed = input.pressed;
        boolean fire = getPressedKey(1) != 0;
        switch (player.actionKind) {
            case 2:
            case 3: {
                // the offered holds in the order the wheel shows them: left, up, right, down
                int left = player.actionFlags & 0x3fc000 & -(player.actionFlags & 0x3fc000);
                int rest = player.actionFlags & 0x3fc000 & ~left;
                int up = rest & -rest;
                int right = rest & ~up & -(rest & ~up);
                int move = (pressed & 8) != 0 ? left : (pressed & 1) != 0 ? up : (pressed & 2) != 0 ? right : (pressed & 4) != 0 ? rest & ~up & ~right : 0;
                player.triggerAction(move, 0x1000);
                break;
            }
            case 4:
            case 5:
                rotateStep = (keys & (aiProfile == 0 ? 8 : aiProfile == 1 ? 1 : aiProfile == 2 ? 2 : 4)) != 0 ? aiSpeedRate : fastRate;
                struggleMeter = clamp(struggleMeter + (rotateStep >> 2), 0, 1000);
                break;
            case 6:
                // the directions answer the prompt; they do not walk
                moveKeys = 0;
                if (lastHitMask == 0 && input.promptHits > 0) {
                    input.promptHits = 0;
                }
                int hit = (pressed & 8) != 0 ? 1 : (pressed & 1) != 0 ? 2 : (pressed & 2) != 0 ? 4 : (pressed & 4) != 0 ? 8 : 0;
                if (hit != 0 && input.promptHits >= 0) {
                    input.promptHits = (opponent.promptKeys & hit) != 0 ? input.promptHits | hit : -1;
                    lastHitMask = hit;
                    if (input.promptHits == opponent.promptKeys && player.canReverse()) {
                        player.tryReversal();
                    }
                }
                break;
            default:
                input.promptHits = 0;
                if (fire && !specialPending) {
                    instance.handleEvent(1);
                } else if (!fire && specialPending && instance.handleEvent(2)) {
                    int right = player.actionFlags & 0x8000d8;
                    player.triggerAction(attackPending && right != 0 ? right : eventType2, chargeLevel << 3);
                }
                if (specialPending) {
                    attackPending = chargeLevel >= 512;
                }
                break;
        }
    }
}
