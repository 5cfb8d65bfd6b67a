import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class AppTHQWWEX extends MIDlet implements Runnable {
    private static Object lock = new Object();
    private static Graphics graphics;
    private static int[] angleTable = new int[72];
    private static final int[] intTable = new int[16];
    private static Entity[] entities = new Entity[38];
    private static Layer[] layers2 = new Layer[1];
    private static boolean[] channelOn = new boolean[]{false, true, false};
    private static String[] stringTable = new String[309];
    private static byte[] readBuffer;
    private static byte[] buffer;
    private static short[][] outfitData;
    private static byte[][] alphaData;
    private static Image[] images;
    private static boolean flagB;
    private static byte[][][] fontCharMaps;
    private static byte[][][] fontCharMapsAlt;
    private static byte[][] charClasses;
    private static byte[][][] animData;
    private static Font[] fonts;
    private static char[] charBuffer;
    private static String charSet;
    private static int loadIndex;
    private static int loadStep;
    private static long frameStartTime;
    private static byte[] dirBitsX;
    private static byte[] clearMask;
    private static int lastKeyCode;
    private static int lastKeyTime;
    private static short[] eventQueue;
    private static byte[] keyDownBits;
    private static int queueHead;
    private static int queueTail;
    private static int languageCount2;
    private static int languageIndex2;
    private static boolean dirty3;
    private static final Clock clock;
    private static boolean flagS;
    private static boolean flagW;
    private static boolean flagX;
    private static boolean flagY;
    private static boolean flagZ;
    private static boolean flagA;
    private static boolean flagB2;
    private static byte[] auxBytesA;
    private static byte[] auxBytesB;
    private static String titleText;
    private static String demoUrl;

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

    private static int drawTextCore(int fontIndex, Graphics graphics, Object char_source, int offset, int length, int x, int y, int anchor) {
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
            int spriteIndex = getMaxHeight(fontData);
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
                overlaySprite = getMaxWidth(fontData);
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
                            fillRectIfVisible(graphics, x, drawY, outfitData[spriteIndex][5] & 0xFFFF, lineHeight);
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
        return drawTextCore(n, graphics, char_source, 0, char_source.length(), n3, n4, n5);
    }

    private static int charWidth2(int n, char c) {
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
            for (int l = 0; l < languageCount2; l++) {
                int count = readBuffer[offset];
                offset++;

                for (int j = 0; j < count; ++j) {
                    // Each entry is 4 bytes: a big-endian char, a glyph index and an overlay
                    // index. Only the current language's entries are applied to the maps.
                    if (l == languageIndex2) {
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
                        offset += count << 2;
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

    private static final int getMaxWidth(byte[] fontClassData) {
        return (fontClassData[10] & 0xFF) | ((fontClassData[11] & 0xFF) << 8);
    }

    private static final int getMaxHeight(byte[] fontClassData) {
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
                        i2++;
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
        int l = getMaxHeight(charClass);

        l = getFrameOffset(l);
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
                getFrameImage(getMaxHeight(charClasses[loadIndex]), 0) == null ||
                getFrameImage(getMaxWidth(charClasses[loadIndex]), 0) == null);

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

    private static void processKeyEvent() {
        // The lock is held so that the key bits and the head index change as one step for other
        // code synchronizing on lock.
        synchronized (lock) {
            int v = peekKeyType();
            int n = peekKeyCode();

            // Only codes from -255 to 255 are tracked. n & 0xFF folds negative codes into the
            // 32-byte range: -1 maps to byte 31, bit 7.
            if (n != 0 && n >= -255 && n <= 255) {
                if (v == 1) {
                    keyDownBits[(n & 0xFF) >> 3] |= 1 << (n & 7);
                } else if (v == 2) {
                    keyDownBits[(n & 0xFF) >> 3] &= ~(1 << (n & 7));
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

    private static boolean isKeyPressed(int key) {
        // frameStartTime is used here as a bit set of pressed keys, one bit per key number.
        return (frameStartTime & (1L << key)) > 0L;
    }

    private static void clearKeyPressed(int key) {
        frameStartTime &= ~(1L << key);
    }

    private static void clearKeyHeld(int key) {
        if (key >= -255 && key <= 255) {
            dirBitsX[(key & 0x1FF) >> 3] &= ~(1 << (key & 7));
        }
    }

    static final void resetPressedKeys() {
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
        int currentTimeMillis = clock.getTime();

        boolean releasing = ((key == lastKeyCode && (lastKeyCode < lastKeyTime ||
                currentTimeMillis - lastKeyCode < 800)));

        return releasing ? -lastKeyCode : lastKeyCode;
    }

}
