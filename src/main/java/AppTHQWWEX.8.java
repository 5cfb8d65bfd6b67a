import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Texture2D;
import javax.microedition.midlet.MIDlet;

public class AppTHQWWEX extends MIDlet implements Runnable {
    static AppTHQWWEX instance;
    private static Object lock = new Object();
    private static byte[] data;
    private static Graphics graphics;
    private static int screenWidth;
    private static int screenHeight;
    private static int[] angleTable = new int[72];
    /**
     * Fixed at 16 slots; live entries are kept packed at the front and eventCount counts them.
     */
    private static final int[] eventQueue2 = new int[16];
    private static int eventCount;
    private static SoundLayer[] layers2 = new SoundLayer[1];
    private static boolean audioLoaded;
    private static boolean[] dirty2 = new boolean[3];
    private static int[] lastIds = new int[] { -1, -1, -1 };
    static String baseUrl;
    private static int[] frameTable = new int[129];
    private static int[] progress;
    private static byte[] readBuffer;
    private static DataInputStream resourceStream;
    private static byte[] buffer;
    private static int[] counters;
    private static boolean musicOn;
    private static boolean ready;
    private static boolean audioReady;
    private static boolean imagesLoaded;
    private static boolean audioLoaded2;
    private static byte[][] levelData;
    private static byte[][] alphaData;
    private static boolean paused2;
    private static boolean ready2;
    private static byte[][] charClasses;
    private static byte[][][] animData;
    private static char[] charBuffer;
    private static String charSet;
    private static int loadIndex;
    private static int loadStep;
    private static long frameStartTime;
    private static long keyDownBits;
    private static long heldKeys;
    private static byte[] dirBitsX;
    private static byte[] dirBitsY;
    private static byte[] clearMask;
    private static byte[][] chunkData;
    private static int languageCount;
    private static int languageIndex;
    private static int gameIndex;
    private static int demoStage;
    private static int counter;
    private static int frameTimer;
    private static int loadProgress;
    private static int listScroll;
    private static int lastChoice;
    private static int splashIndex;
    private static boolean active;
    private static int splashTimer;
    private static int frameCounter;
    private static Clock renderer;
    private static int currentScreen;
    private static int endTime;
    private static int nowTime;
    private static boolean soundOn;
    private static boolean flagT2;
    private static boolean flagU2;
    private static Animation activeScreen;
    private static boolean flagV2;
    private static boolean flagW;
    private static boolean flagX;
    private static String caption;
    private static String labelText;
    private static boolean flagZ;
    private static Image2D atlasImage;
    private static Camera camera;
    private static Texture2D frontTexture;
    private static boolean demoModeEnabled;
    private static boolean flagF;
    private static boolean flagG;
    static boolean gameOver;
    static boolean paintPending;
    static int cameraDistance;
    private static int aiProfile;
    private static int aiBaseRate;
    static FighterAi player;
    private static FighterAi opponent;
    private static boolean moveQueued;
    private static boolean pauseRequested;
    private static boolean wasPressed;
    private static boolean flagO;
    private static boolean flagQ;
    private static boolean flagR;
    private static int menuPending;
    private static boolean flagS;
    private static Animation backgroundAnim;
    private static boolean flagU;
    private static String headerText;
    private static int lastSteer;
    private static boolean promptShown;
    private static boolean canMove;
    private static int choiceIndex;
    private static boolean acFlag;
    private static int menuType;
    private static String menuHeader;
    private static String labelTwo;
    private static String bannerText;
    private static String labelFour;
    private static boolean clearFlag;
    private static boolean flagAg;
    private static String[] catalogueImageUrls;
    private static Image[] catalogueImages;
    private static int itemIndex;
    private static int menuScrollPrev;
    private static int scrollRows;
    private static int scrollOffset;
    private static int phaseIndex;
    private static Image splashImage;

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
                            SoundLayer layer;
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
                            dirty2[i] = false;
                    }
                    renderer.tick();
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
                        finishFrame();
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
                nowTime = renderer.now();
                // A full repaint happens only when the screen's field-1 low byte is nonzero, when
                // the one-shot soundOn request is set, or while paused. Otherwise the previous
                // picture stays and only the overlays below are drawn.
                if((readChunkValue(0, currentScreen, 1) & 255) != 0
                   || soundOn
                   || isPaused()) {
                    soundOn = false;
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
                                areaHeight = DrawBounds.height - GameData.headerHeight - GameData.arrowGap - GameData.footerHeight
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
                            if(mainMenu) top = (DrawBounds.height >> 1) - (listHeight >> 1);
                            // Scrolling moves only when the selection changed, and only far enough
                            // to bring it into the visible window.
                            if(lastChoice != selected) {
                                if(selected < listScroll) listScroll = selected;
                                if(selected >= listScroll + visibleRows) listScroll = selected - visibleRows + 1;
                            }
                            if(listScroll + visibleRows > count) listScroll = max(0, visibleRows - visibleRows);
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
                                else label = getOptionLabel(row + listScroll);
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
                            drawTitle(9);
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
                            else if(-scrollRows * scrollOffset < DrawBounds.width + GameData.catalogueGap >> 1) {
                                item = menuScrollPrev;
                                offsetX = scrollOffset;
                            }
                            else {
                                item = itemIndex;
                                offsetX = scrollRows * (DrawBounds.width + GameData.catalogueGap) + scrollOffset;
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
                            drawTitle(2);
                            drawHeading(heading);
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
                                    done = isSplashDone(3000, renderer.now() - splashTimer);
                                    break;
                                case 1:
                                    done = isSplashDone(3000, renderer.now() - splashTimer);
                                    break;
                                case 2:
                                    done = isSplashDone(3000, renderer.now() - splashTimer);
                                    break;
                                case 3:
                                    done = isSplashDone(3000, renderer.now() - splashTimer);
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
                                drawTitleText(1, getString(219), 17);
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
                            drawTitle(3);
                            drawLines(GameData.resultsX, GameData.resultsFrame, GameData.resultsY, false);
                            drawLabels(false);
                            break;
                        case 43:
                            drawPanel(4);
                            break;
                        case 44:
                            drawPanel(4);
                            break;
                        case 45: {
                            Graphics target = graphics;
                            drawBackdrop(false);
                            drawPacked(GameData.centerRect, 0, 0);
                            target.setColor(0);
                            fillRectIfVisible(target, 0, 0, screenWidth, screenHeight >> 3);
                            fillRectIfVisible(target, 0, screenHeight - (screenHeight >> 3), screenWidth, screenHeight >> 3);
                            restoreClip();
                            // The banner is drawn only while less than 3300 ms have passed since
                            // lastSteer.
                            if(lastSteer > currentTime() - 3300) {
                                // Banner slides in for 300 ms, stays, then slides out for the last 300 ms
                                int elapsed = currentTime() - lastSteer;
                                int slide;
                                // Worked values: elapsed 100 gives slide 200, 1500 gives 0, 2850
                                // gives 150 and 3300 gives 600, so the exit starts at 2700 ms and
                                // ends twice the entry offset away.
                                if(elapsed < 300) {
                                    slide = 300 - elapsed;
                                }
                                else {
                                    int left = 3000 - elapsed;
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
                                pushOffset(GameData.bannerOrigin, -shift, 0);
                                drawSpriteAt(graphics, 44, 0, 0);
                                drawPacked(GameData.bannerTextRect, 0, 0);
                                // The low bit of lastSteer picks the name: even shows the
                                // opponent, odd the player.
                                drawString(0, (lastSteer & 1) == 0 ? opponent.name : player.name, screenWidth >> 1, 0, 1);
                                restoreClip();
                                restoreClip();
                            }
                            if(aiProfile == 0) {
                                int centerX = GameData.gaugeX + (GameData.gaugeW >> 1);
                                int centerY = GameData.gaugeY + (GameData.gaugeH >> 1);
                                // Over six frames from aiBaseRate the outer sprites close from 55
                                // pixels out to the centre while the 34 sprites move from the
                                // centre out to 64. At step 3 spread is 27 and reach is 32; min
                                // holds the final pose once six frames have passed.
                                int step = min(6, frameCounter - aiBaseRate);
                                int spread = 55 * (6 - step) / 6;
                                int reach = step * 64 / 6;
                                drawSprite(target, 28, centerX - spread, centerY, 0);
                                drawSprite(target, 30, centerX + spread, centerY, 0);
                                drawSpriteAt(target, 22, centerX, centerY);
                                drawSprite(target, 27, centerX - spread, centerY, 0);
                                drawSprite(target, 27, centerX + spread, centerY, 2);
                                drawSprite(target, 34, centerX + reach, centerY, 1);
                                drawSprite(target, 34, centerX - reach, centerY, 0);
                                drawSpriteAt(target, 22, centerX, centerY);
                                drawGauge(centerX, centerY, cameraDistance);
                                drawSpriteAt(target, 25, centerX, centerY);
                            }
                            if(menuPending != -1) {
                                // The pose is forced to 6 on every painted frame while a menu is
                                // pending.
                                player.pose = 6;
                            }
                            if(flagU && Animation.getCurrent() != null) {
                                if(!wasPressed && !flagO) {
                                    requestUpdate(true);
                                    drawPacked(GameData.tickerRect, 0, 0);
                                    backgroundAnim.paint(graphics, 0, 0);
                                    restoreClip();
                                    drawString(0, headerText, GameData.tickerX, GameData.tickerY - fontHeight(0) / 3, 20);
                                }
                                else {
                                    requestUpdate(true);
                                    drawPacked(GameData.tickerFrameRect, 0, 0);
                                    // 14935011 is 0xE3E3E3 for the frame, then 1118481 (0x111111)
                                    // for what follows.
                                    setDrawColor(14935011);
                                    drawRegion(1, 1, screenWidth - 2, screenHeight - 2);
                                    setDrawColor(1118481);
                                    restoreClip();
                                    restoreClip();
                                    drawPacked(GameData.tickerRect, 0, 0);
                                    backgroundAnim.paint(graphics, 0, 0);
                                    restoreClip();
                                }
                            }
                            if(wasPressed) {
                                drawOverlay(5, 0);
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
                            pushClip(graphics);
                            // The fill width runs from one eighth of progressWidth at loaded 0 to
                            // the full width at 20. With width 160 and loaded 10 it is (160 + 560)
                            // / 8 = 90. pushClip and popClip keep the outer clip intact for
                            // restoreClip.
                            setClipRect(graphics, 0, 0, (GameData.progressWidth + GameData.progressWidth * 7 * loaded / 20) / 8, GameData.progressHeight);
                            drawFrameDecor(true, false);
                            popClip(graphics);
                            restoreClip();
                            break;
                        }
                        case 52: {
                            Graphics target = graphics;
                            if(isActive()) {
                                drawPacked(GameData.screenRect, 0, 0);
                                fillClipRect(16777215);
                                drawPacked(GameData.logoRect, 0, 0);
                                drawSpriteAt(target, 69, screenWidth / 2, screenHeight / 2);
                                restoreClip();
                                drawPacked(GameData.loadingTextRect, 0, 0);
                                int layout = getLayoutIndex(true, false);
                                drawString(layout, ".", 2048, 2048, 0);
                                drawText(target, 0, 0, screenWidth, screenHeight, getMessage(1), layout, layout, 17);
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
                finishFrame2();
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
                fillRectIfVisible(g, 0, 0, width, height);
                int textHeight = fontHeight(loadIndex) * 20;
                drawText(g, 0, -loadStep * DrawBounds.height / 2, width, textHeight, charSet, loadIndex,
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
                    fillRectIfVisible(g, 0, 0, width, height >> 1);
                }
            }
        }
    }
}
