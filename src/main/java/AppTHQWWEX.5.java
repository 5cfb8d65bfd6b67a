import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Both key callbacks hold lock while they update the shared static key state.
 */
public class AppTHQWWEX extends MIDlet implements Runnable {
    private static Object lock = new Object();
    private static byte[] data;
    private static int timeMark;
    private static int[] angleTable = new int[72];
    private static final int[] eventQueue2 = new int[16];
    private static Entity[] entities = new Entity[38];
    private static Layer[] layers2 = new Layer[1];
    private static boolean audioLoaded;
    private static boolean paused;
    private static int[] pageFlags = { 0, 3, 0 };
    private static String[] stringTable = new String[309];
    private static final int[] stringIds = new int[309];
    static String baseUrl;
    private static int[] frameTable = new int[128 + 1];
    private static byte[] readBuffer;
    private static DataInputStream resourceStream;
    private static byte[] buffer;
    private static short[][] outfitData;
    private static byte[][] frameData;
    private static byte[][] levelData;
    private static int loadStep;
    private static int keyBuffer;
    private static long frameStartTime;
    private static long keyDownBits;
    private static long heldKeys;
    private static byte[] dirBitsX;
    private static byte[] dirBitsY;
    private static byte[] clearMask;
    private static int lastPressTime;
    private static int lastReleaseTime;
    private static short[] eventQueue;
    private static int queueHead;
    private static int queueTail;
    private static int entryCount;
    private static int altEntryCount;
    private static byte[][] chunkData;
    private static byte[][] chunkDims;
    private static short[] chunkOffsets;
    private static byte[] chunkFlags;
    private static String currentLanguage;
    private static int languageIndex;
    private static boolean active;
    private static boolean busy;
    private static volatile boolean running;
    private static int[] cursorPositions;
    private static final Clock clock;
    private static int currentScreen;
    private static int[] angleTable2;
    private static boolean soundOn;
    private static boolean flagT2;
    private static boolean flagX;
    private static boolean flagZ;
    private static byte[] atlasPixels;
    private static byte[] auxBytesA;
    private static byte[] auxBytesB;
    private static String titleText;
    private static String demoUrl;
    private static boolean flagF;
    static int cinematicMode;
    static int difficulty;
    private static String headerText;
    private static boolean cheatEnabled;
    private static boolean cameraMoved;
    private static byte[] byteTable;
    private static byte effectType;
    private static String labelTwo;
    private static String helpText;
    private static String labelFour;
    final static void onKeyPress(int key) {
        synchronized (lock) {
            int gameAction;
            boolean handled;
            enqueueKey(key, false, false);
            if (key == 0)
                return;
            lastPressTime = clock.now();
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
                                if (difficulty >= 7 && difficulty <= 9) {
                                    handleLockedCheat();
                                    break;
                                }
                                setOrientation(false);
                            }
                            break;
                        case 37990:
                            if (currentScreen == 41 && cinematicMode == 1) {
                                if (difficulty >= 7 && difficulty <= 9) {
                                    handleLockedCheat();
                                    break;
                                }
                                setOrientation(true);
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
                        setDebugMode(true);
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
            lastReleaseTime = clock.now();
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
        try {
            RecordStore rs = RecordStore.openRecordStore(rec, false);
            if (rs == null) {
                applyOption(st);
            } else if (rs.getNumRecords() == 0) {
                applyOption(st);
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
                pos = writeByte(readBuffer, pos, pageFlags[1]);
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
            listed = chunkFlags[i] == 0 || testBits(chunkFlags[i], fileList);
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
    static final int fixedToInt(int v) {
        return v >> 12;
    }
    static final int intToFixed(int i) {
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
    static final int fixedSqrt(int v) {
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
    private static int fixedSin(int x) {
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
    private static boolean matchesInput(int input, int keyCode) {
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
    private static boolean clearInput(int input) {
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
    static int getInputBits(int mode) {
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
}
