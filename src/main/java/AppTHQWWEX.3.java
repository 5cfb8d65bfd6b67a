import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Mesh;
import javax.microedition.midlet.MIDlet;

public class AppTHQWWEX extends MIDlet implements Runnable {

    static int frameDelay = 120;
    static AppTHQWWEX instance;
    private static int[] intTable = new int[72];

    protected static final Object[] loadedData = new Object[38];
    private static Entity[] entities = new Entity[38];
    private static Layer[] layers2 = new Layer[1];
    private static boolean[] channelOn = {false, true, false};
    private static String[] languageStrings = new String[309];
    private static final int[] stringOffsets = new int[309];

    // Quarter-wave sine table
    private static int[] frameTable = (int[]) new int[128 + 1];

    private static int loadState;
    private static int[] progress;
    private static byte[] readBuffer;
    private static DataInputStream resourceStream;
    private static byte[] currentMapDataNext;
    private static byte[] auxData;
    private static byte[] currentMapData;
    private static int currentImageIndex;
    private static int currentPageNumber;
    private static int[] activeTodoList;
    private static int pendingCount;
    private static int loadSteps;
    private static boolean musicOn;
    private static boolean loadStep;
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
    private static byte[] rawBytes;
    private static byte[] tempBytes;
    private static byte[] workBytes;
    private static byte[] scratchBytes;
    private static byte[] extraBytes;
    private static int[] pbrgb;
    private static String auxText;
    private static int[] intBuffer;
    private static int npcSeq;
    private static int errorCode;
    private static boolean stateFlag;
    private static boolean modeFlag;
    private static int[] intValues;
    private static boolean extraFlag;
    private static Mesh mesh;
    private static boolean hasPendingTrigger;
    private static String[] catalogueImageUrls;
    private static Image[] catalogueImages;
    private static boolean featureFlag;
    private static Image imageSplash;

    // Sine lookup with 512 steps per full turn, built from the quarter-wave table.
    static final int sin(int a) {
        int i = 0;
        // a is reduced to 0..511 and a >> 7 picks the quadrant; the mirrored indexes stay in
        // 0..128 of the 129-entry table, e.g. a = 200 reads entry 56 and a = 384 gives
        // -frameTable[128].
        switch ((a &= 0x1FF) >> 7) {
            case 0: i = AppTHQWWEX.frameTable[a]; break;
            case 1: i = AppTHQWWEX.frameTable[256 - a]; break;
            case 2: i = -AppTHQWWEX.frameTable[a - 256]; break;
            case 3: i = -AppTHQWWEX.frameTable[512 - a]; break;
        }
        return i;
    }

    static final int sinMul(int a, int b) {
        a &= 0x1FF;
        long i = 0L;
        switch (a >> 7) {
            case 0: i = AppTHQWWEX.frameTable[a]; break;
            case 1: i = AppTHQWWEX.frameTable[256 - a]; break;
            case 2: i = -AppTHQWWEX.frameTable[a - 256]; break;
            case 3: i = -AppTHQWWEX.frameTable[512 - a]; break;
        }
        // The long product keeps i * b from overflowing before the 16-bit shift; e.g. i = 32768, b
        // = 100 gives 50.
        return (int) (i * b >> 16);
    }

    static final int randomBelow(int bound) {
        return abs(Clock.random()) % bound;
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

    private static int dirX(int dir) {
        // Bit 2 gives +1 and bit 8 gives -1, cancelling to 0 when both are set; e.g. dir 6 gives
        // (1, 1), dir 9 gives (-1, -1).
        return ((dir & 2) >> 1) - ((dir & 8) >> 3);
    }

    private static int dirY(int dir) {
        return ((dir & 4) >> 2) - (dir & 1);
    }

    private static long packLong(int hi, int lo) {
        // The mask stops a negative lo from sign-extending over hi; e.g. packLong(1, -1) is
        // 0x00000001FFFFFFFF.
        return (long) hi << 32 | (long) lo & 0xFFFFFFFFL;
    }

    static int highInt(long l) {
        // The arithmetic shift keeps the sign of the high half.
        return (int) (l >> 32);
    }

    static int lowInt(long l) {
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
        return packLong(sinPhase(angle, x) - sinMul(angle, y), sinPhase(angle, y) + sinMul(angle, x));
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
            long now = Clock.currentTime();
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
                currentMapDataNext = mapData;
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
                        if (testBits(val, currentMapDataNext)) {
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

                currentImageIndex = 0;
                pixelDataSkip = true;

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
                            if (layers2[j] != null && layers2[j].getAnimation() != null
                                    && layers2[j].getAnimation().getId() == imgIndex) {
                                layers2[j].release();
                                layers2[j].animation = null;
                            }
                        }
                    }
                }

                soundPagesLoaded = (pagesNeededCount == 0);

                int stringsNeededCount = loadStringsHash();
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
                            currentPageNumber = 0;
                            currentImageIndex = 0;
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
                } while (!(Clock.currentTime() - now >= timeBudget));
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
            // A single read of up to readBuffer.length bytes; an empty resource gives -1 and any
            // exception gives 0.
            available = resourceStream.read(readBuffer);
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
                            loadStep = true;
                        }
                        stepSuccess = true;
                        break;
                    case 10:
                        if (loadTextures(true) > 0) {
                            loadStep = true;
                        }
                        stepSuccess = true;
                        break;
                    case 11:
                        if (loadMeshes(true) > 0) {
                            loadStep = true;
                        }
                        stepSuccess = true;
                        break;
                    case 12:
                        if (loadAnimations(true) > 0) {
                            loadStep = true;
                        }
                        stepSuccess = true;
                        break;
                    case 14:
                        {
                            AppTHQWWEX app = instance;
                            app.setLanguage(npcSeq);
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
                        	imageSplash = loadImage(resourcePath("/splash-thq.png"));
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
            if (loadStep) {
                loadStep = false;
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


    private static void drawFrame(Graphics g, int x, int y, int frame) {
        drawSprite(g, x, y, frame, 0);
    }

    private static int getFrameCount(int frame) {
        return outfitData[frame][7] & 0xFFFF;
    }

    private static int getFrameOffset(int frame) {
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

        while (currentImageIndex < outfitCount && !pctLimiter) {
            pctLimiter = decodeImageRecord();
        }

        // Closes and nulls the shared stream so the next loader opens its own.
        if (currentImageIndex == outfitCount) {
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
            int flag = getFrameFlags(currentImageIndex);
            // At a group boundary the previous group's block is skipped if nothing read it
            // (pixelDataSkip still true), so the stream stays aligned; e.g. a 16x8 block skips 4 +
            // 128 bytes in all.
            if (currentImageIndex != 0 && flag != getFrameFlags(currentImageIndex - 1)) {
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
            boolean pixelEarlier = hasEarlierFrame(flag, currentImageIndex);
            if (imageNeeded[currentImageIndex] == 1 && images[currentImageIndex] == null) {
                pixelDataSkip = false;
                Image[] frames = images;
                int nIndex = currentImageIndex;
                boolean blinker = pixelEarlier;
                boolean bTransform = pixelEarlier;
                byte[] infoBuff = frameData[currentImageIndex];
                int idx = ((infoBuff[0] & 0xFF) << 8) | (infoBuff[1] & 0xFF);
                int transform = infoBuff[2] & 0xFF;
                if (!bTransform) {
                    imageWidth = resourceStream.readUnsignedShort();
                    imageHeight = resourceStream.readUnsignedShort();
                    pixelDataReady = true;
                    // readBuffer must hold width*height bytes and pbrgb width*height ints for the
                    // largest image.
                    pixelData = readBuffer;
                    readFullyInto(resourceStream, pixelData, 0, imageWidth * imageHeight);
                }

                byte[] lvls = levelData[idx];
                byte[] alphas = alphaData[idx];

                boolean bRotate = transformImagePixels(pbrgb, pixelData, imageWidth, imageHeight, lvls, alphas, transform);

                // When transformImagePixels reports a rotation, width and height swap; alpha is
                // used only for textures that have an alpha table.
                Image loadedImage = Image.createRGBImage(pbrgb, bRotate ? imageHeight : imageWidth, bRotate ? imageWidth : imageHeight, alphas != null);

                progress[1]++;

                frames[nIndex] = loadedImage;

                loaded = true;
            }
        } catch (Exception e) {
        }

        currentImageIndex++;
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
}
