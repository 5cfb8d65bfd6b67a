import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.AnimationController;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.midlet.MIDlet;

public class AppTHQWWEX extends MIDlet implements Runnable {
    static AppTHQWWEX instance;
    private static Graphics graphics;
    private static int screenWidth;
    private static int screenHeight;
    private static int[] stateTable = new int[72];
    private static Entity[] entities = new Entity[1];
    private static int[] selectedSlots = {-1, -1, -1};
    private static final int[] lookupTable = new int[309];
    private static int[] valueTable = new int[129];
    private static int[] progress;
    private static byte[] readBuffer;
    private static byte[] byteBuffer;
    private static byte[] extraBytes;
    private static int[] intBuffer;
    private static boolean redrawPending;
    private static boolean inputLocked;
    private static boolean resourcesLoaded;
    private static byte[][] byteTables;
    private static boolean pauseRequested;
    private static byte[][] extraTables;
    private static String currentLanguage;
    private static char lastChar;
    private static int menuIndex;
    private static int currentItem;
    private static int demoStage;
    private static int counter;
    private static int focusIndex;
    private static final Clock clock;
    private static int currentScreen;
    private static int errorCode;
    private static boolean soundReady;
    private static String messageText;
    private static Transform transform;
    private static Graphics3D graphics3D;
    private static Background background;
    private static Camera camera;
    private static Mesh characterMesh;
    private static Mesh[] meshes;
    private static Appearance appearance2;
    private static Texture2D characterTexture;
    private static Image2D textureImage;
    private static AnimationController[] animControllers;
    private static int[] slots;
    static StringBuffer textBuffer;
    private static boolean demoModeEnabled;
    private static String titleText;
    private static String demoUrl;
    private static byte demoState;
    static int difficulty;
    static FighterAi player;
    private static boolean flagU;
    private static boolean flagW2;
    private static Clock musicAux;
    private static byte effectType;
    private static int progressOffset;
    private static int progressScreen;
    private static int statLevel;
    private static boolean acFlag;
    private static int connectionState;
    private static int focusIndex2;
    private static int confirmedItem;
    private static int messageId3;
    private static int animStart;
    private static int[][] characterTable;
    private static int mapOffset;
    private static int cameraHeight2;
    private static int cameraDistance2;
    private static int rotationAngle;
    private static int targetHeight;
    private static int menuStartTime;
    private static int menuType;
    private static String menuHeader;
    private static String labelTwo;
    private static String bannerText;
    private static String helpText;
    private static String labelFour;
    private static String aboutText;
    private static int dialogState;
    private static boolean moreGamesPending;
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
    private static boolean freeContentEnabled;
    private static String freeContentMenuItem;
    private static String freeContentUrl;
    private static Image splashImage;
    private static String[][] configEntries;
    private static int configCount;

    private static void drawProgressBar(String s, int text, int title) {
        drawTitle(title);
        if (s != null) {
            showLoadingText(s);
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
            fillRectIfVisible(graphics, y - 1, 0, 1, screenHeight);
        }
        restoreGraphicsClip(graphics);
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
            float lx = sinPhase(rotationAngle - 128, cameraDistance2);
            float lz = cameraHeight2;
            float lxRef = sinMul(rotationAngle - 128, cameraDistance2);
            float fovy = 60.0F;
            float aspect = (float) Layout.viewWidth / Layout.viewHeight;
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
                int time = clock.getTime() / rate % end;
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
                int theta = currentScreen == -1 ? -90 + (getRemainingTime() >> 5) : currentScreen == -1 ? 135 + (getRemainingTime() >> 5) : 135 + (clock.getTime() - animStart >> 5);

                // The text is right-anchored (10 = RIGHT | VCENTER), and x is clamped to
                // screenWidth .. screenWidth + slide. The text's right end therefore swings
                // between the screen edge and a position where its left end sits at x = 1,
                // revealing both ends of an over-long name.
                int x = screenWidth + (slide >> 1) + min(slide >> 1, max(-(slide >> 1), sinMul(theta, slide * 7 / 11)));
                drawString(0, s, x, screenHeight >> 1, 10);
            } else {
                drawString(0, s, screenWidth >> 1, screenHeight >> 1, 3);
            }
            restoreClip();
        }
    }

    private static void drawMessage(int id) {
        graphics.setColor(0);
        fillRectIfVisible(graphics, 0, Layout.footerY, Layout.viewWidth, Layout.footerHeight);
        drawString(0, getString(id), Layout.viewWidth >> 1, Layout.footerY + (Layout.footerHeight >> 1), 3);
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

    private static boolean canSelectItem() {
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
            fighter.group = 1;
        } else if (index >= 0 && index <= 4) {
            fighter.group = 0;
        } else if (10 <= index && index <= 10) {
            fighter.group = 2;
        } else {
            fighter.group = 6;
        }
        fighter.state = 0;
        fighter.baseStat = (byte) tableValue(11, index, 1);
        for (int i = 0; i < 8; i++) {
            // The byte cast applies to the table value before scaling, so table values over 127
            // turn negative. The multiplier is halved: with fixedStats it is 2, which leaves the
            // stat unchanged. Otherwise statLevel 0 halves the stat and statLevel 2 gives 1.5x; a
            // table value of 10 at statLevel 2 gives 30>>1 = 15.
            fighter.stats[i] = (byte) tableValue(11, index, 2 + i) * (!fighter.fixedStats ? statLevel + 1 : 2) >> 1;
        }
        // characterTable holds two rows per character. Row 2i holds the model index and the scale
        // used by drawScene; row 2i+1 holds the attributes.
        fighter.modelIndex = characterTable[index << 1][0];
        fighter.tickCounter = characterTable[index << 1][1];
        fighter.attributes = characterTable[(index << 1) + 1];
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
        drawGrid(2171169, 13158600, 0, screenHeight, true);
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
        menuStartTime = clock.getTime();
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
        return slotAt(type) == 42;
    }

    private static void showSimpleMoreGames() {
        moreGamesResult = startMenu(2, simpleMoreGamesUrl, getString(176), getString(4), getString(177), getString(178));
    }

    private static void hideMoreGames() {
        moreGamesResult = -1;
    }

    private static boolean isHashPressed(int type) {
        return slotAt(type) == 41;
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
                setArgumentText(textBuffer, 1, locale);
                catalogueUrls[i] = getConfigValue(textBuffer.toString());
            }
        }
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
        musicAux = new Clock(clock);
        if (demoModeEnabled) {
            demoState = 2;
        } else {
            demoState = 0;
        }
    }

    private static byte[] applyVariantTransform(byte[] data) {
        switch (difficulty) {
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
}
