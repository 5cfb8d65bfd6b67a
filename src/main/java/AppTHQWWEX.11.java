import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.AnimationController;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.Texture2D;
import javax.microedition.midlet.MIDlet;

public class AppTHQWWEX extends MIDlet implements Runnable {
    static AppTHQWWEX instance;
    private static Graphics graphics;
    private static int[] angleTable = new int[72];
    private static final int[] eventQueue2 = new int[16];
    private static String[] stringTable = new String[309];
    private static final int[] stringOffsets = new int[309];
    static String baseUrl;
    private static int[] progress;
    /**
     * Shared scratch for checksum, readEntry and readResourceRecord; each call overwrites what the
     * last one left.
     */
    private static byte[] readBuffer;
    private static byte[] buffer;
    private static byte[] dataBuffer;
    private static boolean resourceFlag;
    private static byte[][] alphaData;
    private static final Animation[] animations;
    private static char pendingChar;
    private static int[] crcTable;
    private static int menuIndex;
    private static int gameIndex;
    private static int demoStage;
    private static int counter;
    private static final Clock clock;
    private static int errorCode;
    private static boolean suspended;
    private static boolean musicOn;
    private static boolean soundOn;
    private static String caption;
    private static boolean optionFlag;
    private static Appearance appearance2;
    private static Texture2D frontTexture;
    private static long frontChecksum;
    private static Image2D backgroundImage;
    private static Texture2D altTexture;
    private static long altKey;
    private static Image2D backImage;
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
    private static String demoUrl;
    private static int groupId;
    private static boolean started;
    private static byte savedEffect;
    private static boolean savedCameraMoved;
    private static byte demoState;
    static int cinematicMode;
    static int elapsedTime;
    private int dragCount;
    private int dragStartX;
    private int dragStartY;
    private int dragDeltaX;
    private int dragLastX;
    private int dragLastY;
    static boolean holding;
    static boolean bonusActive;
    static int holdStartTick;
    static int eventType2;
    static int eventPeriod;
    static int cameraDistance;
    private static int aiProfile;
    private static int aiBaseRate;
    private static int cameraHeight;
    private static int aiSpeedRate;
    private static int rotateStep;
    private static int fastRate;
    static int cameraShift;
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
    static int difficulty;
    static Fighter player;
    private static Fighter opponent;
    private static Fighter currentMenu;
    private static int messageId;
    private static boolean inputLocked;
    private static boolean pendingExit;
    private static boolean overlayShown;
    private static int mode;
    private static boolean quitRequested;
    private static Animation backgroundAnim;
    private static boolean autoRefresh;
    private static int[] cacheA;
    private static int[] cacheB;
    private static int[] cacheC;
    private static int[] cacheD;
    private static int[] cacheE;
    private static int menuState;
    private static boolean cameraMoved;
    private static Clock musicMain;
    private static byte effectType;
    private static boolean dirty;
    private static boolean clearRequested;
    private static boolean layoutDirty;
    private static boolean catalogueEnabled;
    private static boolean hasNetwork;
    private static boolean freeContentEnabled;
    private static boolean settingsLoaded;
    private static String menuTitle;
    private static boolean menuVisible;
    private static boolean menuLocked;
    private static String menuCaption;
    private static String menuHint;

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
    private static int loadNextTexture(int step) {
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
                            backgroundImage = new Image2D(99, 64, 64);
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
    private static int loadSecondTexture(int step) {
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
                            backImage = new Image2D(99, 64, 64);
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
        showMenu(menuState);
        if (autoRefresh)
            refreshScreen();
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
    private static StringBuffer appendInt(StringBuffer buffer, int width, int value) {
        replaceIndexedArg(buffer, 0, Integer.toString(value));
        return buffer;
    }
    static int getBitOffset(int value) {
        // value & -value keeps only the lowest set bit; zero stays zero.
        value &= -value;
        return bitCount(value - 1) << 6;
    }
    private static void initSound() {
        queueLoad(0, 100, 1000);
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
    private static void startGame() {
        started = true;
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
    static void setOrientation(boolean flag) {
        cinematicMode = flag ? 2 : 3;
    }
    static void setReady() {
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
            bonusActive = false;
            holding = true;
            holdStartTick = elapsedTime;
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
        } else if (action == 2 && holding) {
            holding = false;
            return true;
        }

        return false;
    }
    final static int getFrameDelay(int rate) {
        return 300 / max(1, rate);
    }
    private static void initParticle(int index) {
        for (;;) {
            // The low nine bits give an angle from 0 to 511.
            int angle = Clock.nextBits() & 0x1ff;
            int radius = 63488;
            coordA[index] = sinPhase(angle, radius);
            coordB[index] = abs(sinMul(angle, radius));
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
    static void setParticle(int index, int x, int y, int z, boolean flag, int angle) {
        coordA[index] = x;
        coordB[index] = y;
        coordC[index] = z;
        codeTable[index] = flag ? 4 : 3;
        entityStart[index] = clock.now();
        entityAngle[index] = angle;
    }
    static void setupBattle(boolean forOpponent) {
        setCameraView(difficulty == 3 ? 155 : forOpponent ? 150 : 151);
        // Health is squared over 1000, so 500 becomes 250.
        int health = (forOpponent ? opponent
                    : player).health
            * (forOpponent ? opponent
               : player).health / 1000;
        cameraDistance = forOpponent ? 999 : 1;
        aiProfile = randomBelow(4);
        aiBaseRate = elapsedTime;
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
        cameraShift = 0;
    }
    static void setupRetreat(boolean forOpponent) {
        int diff = difficulty;
        setCameraView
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
        cameraDistance = 500;
        aiProfile = randomBelow(4);
        aiBaseRate = elapsedTime;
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

        musicMain.advance();
        int now = clock.now();
        switch (phase) {
        case 0:
            // In demo mode enterDefeat leaves phase at 0, so this repeats on every update after
            // the timeout.
            if (now - phaseStart > phaseDuration) {
                enterDefeat();
            }
            // Rotation follows the clock at 36 per 1000 clock units, scaled by 256.
            currentMenu.turnSpeed = (clock.now() * 36 / 1000 << 8);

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
            currentMenu.turnSpeed = (clock.now() * 36 / 1000 << 8);

            break;
        case 2:
        case 3:
            player.turnSpeed = (clock.now() * 36 / 1000 << 8);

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
            replaceIndexedArg(textBuffer, 0, currentMenu.name);
            messageId = addMessage(textBuffer.toString(),
                                   2500,
                                   -1);
            setReady();
            currentMenu.loadAnimation(32);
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
            player.loadAnimation(player == currentMenu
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
    private static void setMode(int newMode) {
        mode = newMode;
        // Cleared for every mode; modes outside 0..3 only clear it.
        backgroundAnim = null;
        switch (mode) {
        case 0:
        case 1:
            enterPhase(0);
            break;
        case 2:
            enterPhase(16);
            break;
        case 3:
            enterPhase(26);
            break;
        }
    }
}
