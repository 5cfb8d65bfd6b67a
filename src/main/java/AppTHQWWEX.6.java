import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class AppTHQWWEX extends MIDlet implements Runnable {

 private static final int SCREEN_MENU_MAIN = 8;

 static int frameDelay = 120;
 private static GameCanvas canvas;
 static AppTHQWWEX instance;
 private static int[] angleTable = new int[72];
 private static int clipDepth;
 private static final int[] eventQueue2 = new int[16];
 private static boolean keysLocked;
 private static int[] lastIds = {-1, -1, -1};
 private static String[] stringTable = new String[309];
 private static byte[] resourceData;
 private static boolean textsLoaded;
 private static byte[][] chunkData;
 private static Image[] images;
 private static boolean fullRepaint;
 private static byte[][][] fontCharMaps;
 private static byte[][][] fontCharMapsAlt;
 private static byte[][] charClasses;
 private static Font[] fonts;
 private static String charSet;
 private static int languageCount;
 private static String currentLanguage;
 private static int languageIndex;
 private static String languageCodes;
 private static int clipX;
 private static int clipY;
 private static int clipWidth;
 private static int clipHeight;
 private static final Animation[] layers;
 private static short[] faceIndices;
 private static char lineAlign;
 private static int maxLineWidth;
 private static int settingIndex;
 private static int exitChoice;
 private static int modeChoice;
 private static int cupChoice;
 private static int replayMode;
 private static int soundMode;
 private static int vibrateMode;
 private static int infoPage;
 private static int slotChoice;
 private static String[] labelLines;
 private static volatile boolean stopRequested;
 private static int[] cursorPositions;
 private static int currentScreen;
 private static int[] screenStack;
 private static Animation gameCanvas;
 private static boolean menuActive;
 private static int[] teamOrder;
 private static String userName;
 private static int[] scores;
 private static boolean soundLoaded;
 private static boolean vibraSupported;
 private static byte[] keyBuffer;
 static StringBuffer textBuffer;
 private static boolean gameStarted;
 private static boolean replayActive;
 static int levelOfDifficulty;
 private static int cupNum;
 static Player player;
 private static Player opponent;
 private static int messageId;
 private static byte[] recordData;
 private static int settingsPage;
 private static int gameModeIndex;
 private static String statusText;
 private static String passwordSettings2I;
 private static String helpText;
 private static String passwordSettings2II;
 private static String creditsText;

 // Builds a direction bit mask (1, 2, 4, 8) from the pressed keys for the given input mode.
 private static int getDirectionMask(int mode, int keyState) {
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
 private static void clearDirectionKeys(int mode) {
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
   long frameStart = Clock.now();
   canvas.repaint();

   long frameTime = Clock.now() - frameStart;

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
  selectLanguage(index);
  saveRecords("la");
  if (noLanguage == 0) {
   releaseImages();
   releaseFonts();
   // 309 is the size of stringTable.
   for (int i = 0; i < 309; i++) {
    stringTable[i] = null;
   }
   System.gc();
   textsLoaded = loadTexts() == 0;
  }
 }

 private static String getLocalizedLabel(int id) {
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
  int count = countFields(csv);
  for (int i = 0; i < count; i++) {
   String field;
   if ((field = splitCsvField(csv, i, ',')).equals(value)) {
    return i;
   }
  }
  return -1;
 }

 private static int countFields(String csv) {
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

 private static void detectLanguage() {
  String locale;
  if ((locale = getLocaleLanguage()) != null) {
   for (int i = 0; i < languageCount; i++) {
    String code;
    if ((code = splitCsvField(languageCodes, i, ',')).equals(locale)) {
     selectLanguage(i);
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

 private static void selectLanguage(int index) {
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

 private static void fillRectIfVisible(Graphics cr, int x, int y, int pw, int ph) {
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
  gameCanvas = sts;
  // A text id of 0 means the label is built per screen below; any other id maps to string textId +
  // 227.
  int textId = readChunkValue(0, currentScreen, 2) >> 16 & 0xff;

  if (textId == 0) {
   switch (currentScreen) {
    case 13:
     text = settingsPage == 0 ? getString(183 + settingIndex) : settingIndex == 0 ? getString(184) : getString(185);
     break;
    case 14:
     text = helpText;
     break;
    case 15:
     text = isNumberPassword() ? passwordSettings2I : passwordSettings2II;
     break;
    case 16:
     text = creditsText;
     break;
    case 19:
     if (infoPage == 0) {
      String version = instance.getAppProperty("MIDlet-Version");
      String name = instance.getAppProperty("MIDlet-Name");
      StringBuffer sb = new StringBuffer(getString(2));
      replaceIndexedArg(sb, 0, version);
      replaceIndexedArg(sb, 1, name);
      text = sb.toString();
      break;
     }
     text = getString(2 + infoPage);
     break;
    case 20:
     text = getString(84 + replayMode);
     break;
    case 21:
     text = getString(95 + soundMode);
     break;
    case 22:
     text = getString(113 + vibrateMode);
     break;
    case 27:
     text = getString(217);
     break;
    case 34: {
     formatText(getString(119));
     replaceIndexedArg(textBuffer, 0, player.name);
     replaceIndexedArg(textBuffer, 1, opponent.name);
     replaceIndexedArg(textBuffer, 2, getString(80 + gameModeIndex));
     replaceIndexedArg(textBuffer, 3, getString(88 + levelOfDifficulty));
     replaceIndexedArg(textBuffer, 4, getString(106 + cupNum));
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
  drawText(graphics, 0, y, width, height, s, headerFont, font, anchor, true);
 }

 private static void drawText(Graphics graphics, int x, int y, int width, int height, String s, int headerFont, int font, int anchor,
   boolean checkSoftBreaks) {
  boolean softBreaks = false;
  if (checkSoftBreaks) {
   softBreaks = hasSoftBreaks(s);
  }
  int textHeight = layoutLines(width, height, s, headerFont, font);
  int start = 0;
  int lineFont = -1;
  short len;
  // faceIndices holds the line lengths from layoutLines.
  for (int line = 0; line < 20 && (len = faceIndices[line]) >= 0; line++) {
   int lineH = lineHeight(lineFont = fontForLine(lineFont, s, start, headerFont, font));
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
 private static int layoutLines(int width, int maxHeight, String s, int headerFont, int font) {
  int height = 0;
  int pos = 0;
  int line = 0;
  int lineFont = -1;
  int length = s.length();
  while (line < 20 && pos < length && height < maxHeight) {
   int lineH = lineHeight(lineFont = fontForLine(lineFont, s, pos, headerFont, font));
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
   int x = 'i' == lineAlign ? ScreenSize.width / 10 : 0;
   while (forcedBreak == 0 && x < width && pos < length) {
    char ch;
    if ((ch = s.charAt(pos)) == '{') {
     pendingKern = 0;
     pos++;
     for (; ch != '}' && pos < length; pos++) {
      if ((ch = s.charAt(pos)) == 't') {
       // "{t}" jumps to the next tab stop at multiples of a tenth of the screen width. For
       // example, a width of 240 gives a tab of 24, so x 50 becomes 72.
       int tab = ScreenSize.width / 10;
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
     advance = charSpacing(charClasses[font], fontCharMaps[mapIndex], ch);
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
       ch = s.charAt(pos);
       pos++;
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
     rectWidth(clipDepth < 6 ? packRect(0, 0, ScreenSize.width, ScreenSize.height)
       : packRect(angleTable[clipDepth - 6], angleTable[clipDepth - 5], angleTable[clipDepth - 2], angleTable[clipDepth - 1])));
   y += lineHeight(lineFont);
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
      x += ScreenSize.width / 10;
     }
    }
   }
  }
  if ((anchor & 1) != 0) {
   // For example, width 240 and text width 100 give x += 70; after that the line is drawn
   // LEFT-anchored.
   x += width - substringWidth(font, s, start, visibleLen) >> 1;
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
    int tab = ScreenSize.width / 10;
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
  setupMenu(selector, 0, Layouts.SELECTOR, 1, 0, -128);
  setupMenu(newMenu(), 1, Layouts.TITLE, 1, 0, 11);
  setupMenu(newMenu(), 2, Layouts.TEXT, 1, 0, 11);
  setupMenu(newMenu(), 3, Layouts.INFO, 1, 0, 11);
  Animation popup = new Animation(0);
  popup.scrollable = true;
  setupMenu(popup, 4, Layouts.POPUP, 1, 0, 11);
 }

 private static int getStateValue() {
  switch (currentScreen) {
   case 12:
    return settingIndex;
   case 17:
    return exitChoice;
   case 28:
    return modeChoice;
   case 32:
    return cupChoice;
   case 44:
    return slotChoice;
   default:
    // Screens not listed keep their cursor in cursorPositions, indexed by screen number.
    return cursorPositions[currentScreen];
  }
 }

}
