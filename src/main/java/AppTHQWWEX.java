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

public class AppTHQWWEX extends MIDlet implements Runnable {
    static int frameDelay = 120;
    private static GameCanvas canvas;
    private static Display display;
    static AppTHQWWEX instance;
    private static Object lock = new Object();
    private static byte[] data;
    private static int timeMark;
    private static Graphics graphics;
    private static int viewWidth;
    private static int viewHeight;
    private static int originX;
    private static int originY;
    // Saved clip frames: x, y, offsetX, offsetY, width, height per pushed frame.
    private static int[] clipStack = new int[72];
    private static int clipStackTop;
    private static final int[] layerDepths = new int[16];
    private static int layerCount;
    protected static final Object[] resources = new Object[38];
    private static FontBank[] entities = new FontBank[38];
    private static FontSource[] fontSources = new FontSource[1];
    private static boolean[] channelOn = {false, true, false};
    private static boolean audioLoaded;
    private static boolean paused;
    private static int[] pageFlags = {0, 3, 0};
    private static int[] defaultPageFlags = {0, 3, 0};
    private static boolean[] dirtyChannels = new boolean[3];
    private static int[] lastIds = {-1, -1, -1};
    private static String[] stringTable = new String[309];
    private static final int[] stringOffsets = new int[309];
    static String baseUrl;
    private static int[] sineTable = new int[129];
    private static int loadState;
    private static int[] progress;
    private static byte[] readBuffer;
    private static DataInputStream resourceStream;
    private static byte[] buffer;
    private static byte[] dataBuffer;
    private static byte[] labelData;
    private static int imageIndex;
    private static int audioOffset;
    private static int[] counters;
    private static int pendingCount;
    private static int stepIndex;
    private static boolean musicOn;
    private static boolean ready;
    private static boolean audioReady;
    private static boolean imagesLoaded;
    private static boolean soundLoaded;
    private static boolean dataLoaded;
    private static boolean configLoaded;
    private static long loadStartTime;
    private static short[][] outfitData;
    private static byte[][] frameData;
    private static byte[][] levelData;
    private static byte[][] alphaData;
    private static Image[] images;
    private static byte[] imageNeeded;
    private static int outfitCount;
    private static boolean suspended;
    private static byte[] pixelBuffer;
    private static int imageWidth;
    private static int imageHeight;
    private static boolean pixelsReady;
    private static byte[][][] fontCharMaps;
    private static byte[][][] fontCharMapsAlt;
    private static byte[][] fontInfo;
    private static byte[][][] animData;
    private static Font[] fonts;
    private static char[] charBuffer;
    private static String charSet;
    private static int loadIndex;
    private static int loadStep;
    private static int keyBuffer;
    private static long frameStartTime;
    private static long keyStates;
    private static long keyDownBits;
    private static byte[] dirBitsX;
    private static byte[] dirBitsY;
    private static byte[] clearMask;
    private static int lastKeyCode;
    private static int lastKeyTime;
    private static short[] eventQueue;
    private static byte[] frameOffsetTable;
    private static int queueHead;
    private static int queueTail;
    private static int entryCount;
    private static int altEntryCount;
    private static byte[][] chunkData;
    private static byte[][] chunkDims;
    private static short[] chunkOffsets;
    private static byte[] chunkFlags;
    private static int[] rgbBuffer;
    private static int languageCount;
    private static String currentLanguage;
    private static int languageIndex;
    private static String languageName;
    private static boolean textDirty;
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    private static final Animation[] layers;
    private static short[] faceIndices;
    private static char pendingChar;
    private static int messageType;
    private static int[] crcTable;
    private static int pendingValueA;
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
    private static int loadProgress;
    private static String[] labelLines;
    private static int spareIndexA;
    private static int spareIndexB;
    private static int splashIndex;
    private static boolean active;
    private static int splashTimer;
    private static int phrasePick;
    private static volatile int gameState;
    private static boolean busy;
    private static volatile boolean running;
    private static byte[][] selectionMasks;
    private static int[] cursorPositions;
    private static final GameClock clock;
    private static int currentScreen;
    private static int errorCode;
    private static int[] slotTable;
    private static int[] menuIndexes;
    private static int defaultOptionCount;
    private static int startTime;
    private static int endTime;
    private static int timeLimit;
    private static boolean soundOn;
    private static boolean vibrateOn;
    private static boolean lightOn;
    private static Animation currentAnimation;
    private static int scrollLimit;
    private static int scrollMarker;
    private static boolean menuVisible;
    private static boolean menuLocked;
    private static boolean menuChanged;
    private static boolean menuReady;
    private static int lastSelected;
    private static int[] actions;
    private static String messageText;
    private static int randomSeed;
    private static String characterModelPath;
    private static String weaponsModelPath;
    private static String stageModelPath;
    private static String characterTexturePath;
    private static String stageTexturePath;
    private static int appearanceFlags;
    private static int appearanceMask;
    private static int[] altTable;
    private static int[] activeTable;
    private static int tableHash;
    private static int tableVariant;
    private static boolean sceneReady;
    private static Transform transform;
    private static Graphics3D graphics3D;
    private static World world;
    private static Background background;
    private static Mesh mesh;
    private static Appearance appearance;
    private static Image2D atlasImage;
    private static int loadedLevel;
    private static Camera camera;
    private static Mesh characterMesh;
    private static Mesh[] meshes;
    private static Appearance characterAppearance;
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
    private static boolean characterLoaded;
    private static byte[] atlasPixels;
    private static int[] auxTable;
    private static short[] meshOffsets;
    private static String buildLabel;
    private static int resourceIndex;
    private static int atlasWidth;
    private static boolean animationsReady;
    private static boolean animationsPaused;
    private static byte[] auxBytes;
    private static byte[] iconData;
    static StringBuffer textBuffer;
    private static boolean demoModeEnabled;
    private static String titleText;
    private static String demoUrl;
    private static int groupId;
    private static boolean demoPlaying;
    private static byte savedEffect;
    private static boolean effectPending;
    private static byte demoState;
    static int cinematicMode;
    static int elapsedTime;
    static int steerInput;
    static int driftAngle;
    static int collectedItems;
    static int itemFlags;
    private int heldButtons;
    private int dragCount;
    private int dragStartX;
    private int dragStartY;
    private int dragDeltaX;
    private int dragLastX;
    private int dragLastY;
    static boolean debugEnabled;
    static boolean bonusActive;
    static int holdStartTick;
    static int pendingEventType;
    static int eventPeriod;
    static int cameraDistance;
    private static int aiProfile;
    private static int aiBaseRate;
    private static int cameraHeight;
    private static int aiSpeedRate;
    private static int rotateStep;
    private static int fastRate;
    private static boolean compact;
    static int cameraShift;
    private static int inputState;
    static int entityCount;
    static int[] codeTable;
    static int[] coordA;
    static int[] coordB;
    private static int[] coordC;
    private static int[] entityAngle;
    static int[] entityStart;
    private static int phaseCount;
    private static int phaseDuration;
    private static int phaseStart;
    private static int phaseProgress;
    private static boolean finishedLap;
    static int difficulty;
    private static int cupIndex;
    static int recoveryCount;
    private static int bonusCount;
    static int penaltyCount;
    static FighterAi player;
    private static FighterAi opponent;
    private static FighterAi currentFighter;
    static int steerBudgetA;
    private static int steerBudgetB;
    private static int steerBudgetC;
    private static int steerPhase;
    private static int messageId;
    static int cameraTarget;
    private static int lastCollisionA;
    private static int lastCollisionB;
    private static boolean collisionPending;
    private static int pendingCode;
    private static boolean roundOver;
    private static boolean roundStarted;
    private static boolean roundPaused;
    private static int phaseTimer;
    private static int phaseTarget;
    private static int phaseLimit;
    private static int phaseOffset;
    private static int mode;
    private static boolean driftAllowed;
    private static boolean boostAllowed;
    private static boolean slideAllowed;
    private static int hitCount;
    private static int comboCount;
    private static int comboTimer;
    private static int lastHitTime;
    private static boolean comboActive;
    private static boolean finisherReady;
    private static Animation backgroundAnim;
    private static boolean overlayVisible;
    private static String headerText;
    private static int lastSteer;
    private static int[] rowCache;
    private static int[] colCache;
    static int activeItem;
    private static int lastMoveTick;
    static int pendingCell;
    static int targetUnit;
    private static int[] cellParent;
    private static int[] cellState;
    static int[] cellCost;
    private static int[] cellEstimate;
    private static int[] cellOrder;
    static int openCount;
    static int selectedCell;
    private static int startRow;
    private static int startCol;
    private static int goalRow;
    private static int goalCol;
    static int pathLength;
    private static int pathIndex;
    private static int lastStart;
    private static int lastGoal;
    private static int searchSteps;
    private static int sceneStage;
    private static int lastStageTick;
    private static int menuState;
    private static int overlayProgress;
    private static boolean eventsDirty;
    private static boolean eventsPaused;
    private static boolean eventsVisible;
    private static boolean eventsLocked;
    private static boolean eventsFinished;
    private static int[] eventSerial;
    private static byte[] eventType;
    private static int[] eventStart;
    private static byte[] eventFlags;
    private static int[] eventParam1;
    private static int[] eventParam2;
    private static int[] eventParam3;
    private static int[] eventParam4;
    private static int[] eventProgress;
    private static String[] eventText;
    private static int savedState;
    private static int selectedVisibleEntry;
    private static int savedEntry;
    private static int savedTop;
    private static GameClock gameClock;
    private static GameClock auxClock;
    private static byte effectType;
    static boolean aiEnabled;
    private static int difficultyLevel;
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
    private static int[] pitchTable;
    private static float[] matrixBuffer;
    private static int scrollTarget;
    private static int scrollBase;
    private static int cameraZoom;
    private static int projectedX;
    private static int projectedY;
    static int barWidth;
    private static int pendingRank;
    private static int attackMode;
    static int lastHitMask;
    private static int lastCountdown;
    private static int scrollY;
    private static int scrollDir;
    private static int scrollTimer;
    private static int[] frameQueue;
    private static int lastMoveType;
    private static int animFrame;
    private static int lastRoll;
    private static int leftAnimStep;
    private static int rightAnimStep;
    private static int[] flashTimers;
    private static int savedCount;
    private static int lastScreen;
    private static int hintTimer;
    private static int hintX;
    private static int hintY;
    private static int firstVisible;
    private static int visibleCount;
    private static boolean listDirty;
    private static int aiLevel;
    private static boolean aiActive;
    private static int connectionState;
    private static int secondFocus;
    private static int blinkDeadline;
    private static int lastSelectedItem;
    private static boolean blinkOn;
    private static int messageId2;
    private static int animStart;
    private static int[][] cursorTable;
    private static int mapOffset;
    private static int orbitHeight;
    private static int orbitDistance;
    private static int orbitAngle;
    private static int targetHeight;
    private static int[] stepTable;
    private static int menuStartTime;
    private static int menuType;
    private static String menuHeader;
    private static String menuTitle;
    private static String bannerText;
    private static String helpText;
    private static String menuFooter;
    private static String aboutText;
    private static int dialogState;
    private static boolean clearFlag;
    private static boolean dirtyLayout;
    private static String errorText;
    private static String linkUrl;
    private static boolean linkDeclined;
    private static int linkResult;
    private static boolean linksEnabled;
    private static String linksLabel;
    private static String[] iconPaths;
    private static Image[] iconImages;
    private static String[] linkTargets;
    private static int itemIndex;
    private static int menuScrollPrev;
    private static int swipeStartTick;
    private static int scrollRows;
    private static int scrollOffset;
    private static int confirmIndex;
    private static boolean networkAvailable;
    private static boolean extraEnabled;
    private static String extraLabel;
    private static String extraTarget;
    private static int dialogChoice;
    private static int phaseIndex;
    private static Image splashImage;
    private static String[][] configEntries;
    private static int configCount;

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
        fontInfo = new byte[6][];
        fonts = new Font[6];
        loadIndex = -1;
        loadStep = 0;
        keyBuffer = -1;
        dirBitsX = new byte[64];
        dirBitsY = new byte[64];
        clearMask = new byte[64];
        eventQueue = new short[16];
        frameOffsetTable = new byte[64];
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
        slotTable = new int[6];
        menuIndexes = new int[16];
        endTime = Integer.MAX_VALUE;
        menuReady = false;
        lastSelected = -128;
        actions = new int[64];
        characterModelPath = resourcePath("/character.m3g");
        resourcePath("/game-character.m3g");
        weaponsModelPath = resourcePath("/weapons.m3g");
        stageModelPath = resourcePath("/stage.m3g");
        resourcePath("/stage-alpha.m3g");
        characterTexturePath = resourcePath("/character.tex");
        stageTexturePath = resourcePath("/stage.tex");
        int[] noEntries = {};
        altTable = new int[]{};
        tableVariant = 96;
        loadedLevel = -1;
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
        currentFighter = null;
        player.opponent = opponent;
        opponent.opponent = player;
        rowCache = new int[13];
        colCache = new int[13];
        cellParent = new int[169];
        cellState = new int[169];
        cellCost = new int[169];
        cellEstimate = new int[169];
        cellOrder = new int[169];
        goalRow = -1;
        goalCol = -1;
        lastStart = -1;
        eventSerial = new int[59];
        eventType = new byte[59];
        eventStart = new int[59];
        eventFlags = new byte[59];
        eventParam1 = new int[59];
        eventParam2 = new int[59];
        eventParam3 = new int[59];
        eventParam4 = new int[59];
        eventProgress = new int[59];
        eventText = new String[59];
        gameClock = new GameClock(clock);
        pitchTable = new int[7];
        matrixBuffer = new float[16];
        cameraZoom = 256;
        scrollY = 0;
        scrollDir = 1;
        frameQueue = new int[5];
        flashTimers = new int[4];
        lastScreen = -1;
        cursorTable = new int[][]{};
        orbitHeight = 100;
        orbitDistance = 250;
        orbitAngle = 200;
        targetHeight = 100;
        char[] noKeys = {};
        stepTable = new int[]{};
        int[] noSteps = {};
    }

    private static void handleOption(String option) {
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
    static final void pushClip(long rect, int dx, int dy) {
        int height = (int) rect & 0xffff;
        int width = (int) (rect >> 16) & 0xffff;
        int y = ((int) (rect >> 32) & 0xffff) - originY;
        int x = ((int) (rect >> 48) & 0xffff) - originX;
        pushClip(x + dx, y + dy, width, height, x, y);
    }

    private static void pushClip(int x, int y, int width, int height) {
        pushClip(x, y, width, height, x, y);
    }

    static final void popClip() {
        clipStackTop -= 2;
        int offsetY = clipStack[--clipStackTop];
        int offsetX = clipStack[--clipStackTop];
        int y = clipStack[--clipStackTop];
        int x = clipStack[--clipStackTop];
        int height = viewHeight = clipStack[clipStackTop - 1];
        int width = viewWidth = clipStack[clipStackTop - 2];
        graphics.translate(-x, -y);
        setClip(graphics, 0, 0, width, height);
        originX -= offsetX;
        originY -= offsetY;
    }

    private static void fillClip(int color) {
        graphics.setColor(color);
        fillRect(graphics, 0, 0, viewWidth, viewHeight);
    }

    // Resolves the anchor point inside the current clip and draws the text there.
    private static int drawAligned(int font, String text, int anchor) {
        if (text == null) {
            return 0;
        }
        int x = 0;
        int y = 0;
        if ((anchor & 8) != 0) {
            x = viewWidth;
        } else if ((anchor & 1) != 0) {
            x = viewWidth >> 1;
        }
        if ((anchor & 0x20) != 0) {
            y = viewHeight;
        } else if ((anchor & 2) != 0) {
            y = viewHeight >> 1;
        } else if ((anchor & 0x40) != 0) {
            byte fontType = fontInfo[font][0];
            if (fontType == 0) {
                y = fonts[font].getBaselinePosition() + fontInfo[font][6];
            } else if (fontType == 1) {
                byte[] info = fontInfo[font];
                y = scaleMetric(glyphHeight(info)) + info[3] + fontInfo[font][5];
            } else {
                y = 0;
            }
        }
        return drawText(font, text, x, y, anchor);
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

    private static void beginPaint(Graphics g) {
        graphics = g;
        clipStackTop = 0;
        originX = 0;
        originY = 0;
        viewWidth = clipStack[clipStackTop++] = Screen.width;
        viewHeight = clipStack[clipStackTop++] = Screen.height;
        setClip(graphics, 0, 0, Screen.width, Screen.height);
    }

    private static void endPaint() {
        if (timeMark > 0) {
            if (timeMark >= clock.now() - 2500) {
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, Screen.width, Screen.height);
                graphics.setColor(0);
                graphics.drawString(new StringBuffer().append("").append(data != null).toString(), Screen.width / 2, Screen.height / 2, 17);
                flushScreen(true);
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
        viewWidth = width;
        clipStack[clipStackTop++] = height;
        viewHeight = height;
        graphics.translate(x, y);
        graphics.clipRect(0, 0, width, height);
        originX += offsetX;
        originY += offsetY;
    }
}
