import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Mesh;
import javax.microedition.midlet.MIDlet;

public class AppTHQWWEX extends MIDlet implements Runnable {
    private static Graphics screenGraphics;
    private static int areaWidth;
    private static int areaHeight;
    private static int[] layoutValues = new int[72];
    private static final int[] paletteValues = new int[16];
    private static boolean[] optionFlags = {false, true, false};
    private static int[] optionValues = {0, 3, 0};
    private static int[] optionSlots = {-1, -1, -1};
    private static int[] valueTable = new int[129];
    private static int[] indexTable;
    private static byte[] byteBuffer;
    private static int[] auxValues;
    private static boolean stateFlag;
    private static boolean modeFlag;
    private static boolean updateFlag;
    private static byte[][][] spriteFrames;
    private static byte[][][] frameTables;
    private static String statusText;
    private static long lastTickTime;
    private static int[] menuValues;
    private static String titleText;
    private static int[] menuOffsets;
    private static int currentScreen;
    private static int pendingState;
    private static int[] queueValues;
    private static boolean inputBlocked;
    private static boolean contentVisible;
    private static int[] rowValues;
    private static String headerText;
    private static int[] tempValues;
    private static Mesh mesh;
    private static Appearance appearance;
    private static Image2D textureImage;
    private static Camera camera;
    private static Image2D backgroundImage;
    private static boolean menuReady;
    private static int[] itemTypes;
    static StringBuffer textBuffer;
    private static String extraLabel;
    private static int gameResult;
    static Participant localParticipant;
    private static Participant winningParticipant;
    private static boolean settingsFlag;
    private static boolean overlayVisible;
    private static int[] cacheValues;
    private static int[] eventValues;
    static int[] frameValues;
    private static int[] groupValues;
    private static int[] heightValues;
    private static boolean resultShown;
    private static int[] jumpTable;
    private static int[] offsetTable;
    private static int[] queueTable;
    private static int lastSelected;
    private static int lastScreen;
    private static int listCursor;
    private static int firstVisible;
    private static int visibleCount;
    private static boolean selectionChanged;
    private static String lockedLabel;
    private static String hiddenLabel;
    private static String linkLabel;
    private static int entryState;

    // Draws the frame, the active popup and its scroll arrows; a zero frame region skips the frame.
    private static void drawPopup(long frameRegion, long upArrowRegion, long downArrowRegion, boolean flag) {
        Popup popup = getActivePopup();
        if (frameRegion != 0L) {
            pushRegion(frameRegion, 0, 0);
            drawFrame();
            popRegion();
        }
        // Scroll arrows are drawn only when a popup is active, each in its own pushed region.
        if (popup != null) {
            popup.paint(screenGraphics, 0, 0);
            if (Popup.canScrollDown()) {
                pushRegion(downArrowRegion, 0, 0);
                drawPageArrow(4, false);
                popRegion();
            }
            if (Popup.canScrollUp()) {
                pushRegion(upArrowRegion, 0, 0);
                drawPageArrow(1, false);
                popRegion();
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
        int count = getItemCount();
        if (step != 0 && count > 0) {
            // Adding count before the modulo keeps the result non-negative when stepping back from
            // 0. Example: count 5, index 0, step -1 gives 4. This assumes the step is never larger
            // than count.
            setSelectedIndex((getSelectedIndex() + step + count) % count);
        }
        refreshSelection();
        lastTickTime = 0L;
        resetKeyRepeat();
        requestRepaint(false);
    }

    // Cycles value through 0..count-1 on a horizontal key press.
    private static int cycleValue(int count, int value, int state) {
        int step;
        if ((step = getHorizontalStep(getPressedKey(0))) != 0) {
            // count must be positive. A zero count with a key press makes the modulo throw
            // ArithmeticException.
            value = (value + step + count) % count;
            clearKeys(0);
            pendingState = state;
        }
        return value;
    }

    // True when the text does not fit on one line of the item's text region.
    private static boolean needsWrap(int menuType, String text) {
        long textRegion = getItemTextRegion(menuType, false);
        int lineHeight = getFontHeight(0);
        int width;
        int textHeight;
        // The width comes from bits 16..31 of the single-line text region, even when the item
        // would be drawn wrapped. Text is measured against a line of font 0.
        if ((textHeight = measureText(width = (int) (textRegion >> 16) & 0xffff, TextStyle.maxHeight, text, 0, 0)) > lineHeight) {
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
            return linkLabel;
        }
        if (isLockedItem(index)) {
            return lockedLabel;
        }
        if (isHiddenItem(index)) {
            return hiddenLabel;
        }
        if (getItemType(index) == 34) {
            return extraLabel;
        }
        return getItemLabel(index);
    }

    private static void resetListCursor() {
        listCursor = 0;
    }

    private static void updateEntryState() {
        // entryState is 2 when entry 50 exists and 0 otherwise.
        if (findEntry(50, 0) != null) {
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
        if ((selected = getSelectedIndex()) != lastSelected) {
            selectionChanged = true;
        }
        lastSelected = selected;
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
        int current = getSelectedIndex();
        int count = getItemCount();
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
        pushRegion(frameRegion, 0, offsetY);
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
            pushRegion(backgroundRegion, 0, 0);
            drawFrame();
            popRegion();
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
            pushRegion(upArrowRegion, 0, 0);
            drawScrollArrow(1, false);
            popRegion();
        }
        if (firstVisible + visibleCount < getItemCount()) {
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
            pushRegion(downArrowRegion, 0, menuType <= 2 ? -spare : 0);
            drawScrollArrow(4, false);
            popRegion();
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
            if (index == lastSelected) {
                if (getItemType(index) == 31 && optionValues[1] > 0) {
                    long decreaseRegion;
                    switch (menuType) {
                        case 6:
                            decreaseRegion = Layout.menu6DecreaseArrow;
                            break;
                        default:
                            decreaseRegion = Layout.decreaseArrowDefault;
                            break;
                    }
                    pushRegion(decreaseRegion, 0, y);
                    drawScrollArrow(8, false);
                    popRegion();
                }
                if (getItemType(index) == 31 && optionValues[1] < 4) {
                    long increaseRegion;
                    switch (menuType) {
                        case 6:
                            increaseRegion = Layout.menu6IncreaseArrow;
                            break;
                        default:
                            increaseRegion = Layout.increaseArrowDefault;
                            break;
                    }
                    pushRegion(increaseRegion, 0, y);
                    drawScrollArrow(2, false);
                    popRegion();
                }
            }
            y = menuType == 6 ? y - getItemHeight(menuType, getItemText(index)) : y + getItemHeight(menuType, getItemText(index));
        }
        // Draws the item held back in the type 6 loop, if there was one.
        if (menuType == 6 && deferredIndex >= 0 && deferredY >= 0) {
            drawMenuItem(menuType, deferredIndex, deferredY, deferredIndex == selected);
        }
        popRegion();
    }

    private static void drawFrame() {
        Graphics graphics = screenGraphics;
        // The clip leaves out the top and bottom rows, so the gradient never paints over the
        // border lines drawn after it.
        saveClip(graphics);
        clipRect(graphics, 0, 1, areaWidth, areaHeight - 2);
        drawGradient(2565927, 6118749, 1, areaHeight - 2, false);
        restoreClip(graphics);
        graphics.setColor(7368816);
        // A one-pixel light top edge and a dark bottom edge, each one pixel short at both ends.
        // The single pixels beside them round off the corners.
        fillRectangle(graphics, 1, 0, areaWidth - 2, 1);
        fillRectangle(graphics, 0, 1, 1, 1);
        fillRectangle(graphics, areaWidth - 1, 1, 1, 1);
        graphics.setColor(2829099);
        fillRectangle(graphics, 1, areaHeight - 1, areaWidth - 2, 1);
        fillRectangle(graphics, 0, areaHeight - 2, 1, 1);
        fillRectangle(graphics, areaWidth - 1, areaHeight - 2, 1, 1);
    }

    private static void drawMenuItem(int menuType, int index, int y, boolean selected) {
        String text = getItemText(index);
        int valueFlags;
        switch (currentScreen) {
            case 28:
                // Checked items get 2 and unchecked get 1. Both have a zero top nibble, so the
                // text takes the plain branch and only flag 1 draws an icon.
                valueFlags = isItemChecked(index) ? 2 : 1;
                break;
            case 32:
            case 44:
                valueFlags = 0;
                break;
            default:
                // Packs the option value into the low 12 bits and a kind marker into the top
                // nibble. 0x2 in the top nibble marks a level value. Bits 12..15 are cleared again
                // by the 0xfff mask, so the level is optionValues[1] itself.
                valueFlags = getItemType(index) == 31 ? 0x20005000 | optionValues[1] : 0;
                break;
        }
        boolean wrapped = needsWrap(menuType, text);
        pushRegion(getItemRegion(menuType, wrapped), 0, y);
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
            pushRegion(highlightRegion, 0, 0);
            // Hidden and locked items get frame style 3. Other items get style 0.
            drawSelectionFrame(selected, wrapped, !isHiddenItem(index) && !isLockedItem(index) ? 0 : 3);
            popRegion();
        } else if (selected) {
            drawSelectionFrame(selected, wrapped, 1);
        }
        pushRegion(getItemTextRegion(menuType, wrapped), 0, 0);
        int textWidth = getTextWidth(0, (Object) text);
        // Used only by the plain single-line branch. Type 6 text is left-aligned and moves 16
        // pixels right when selected. Other types centre the text.
        int x = menuType == 6 ? selected ? 16 : 0 : areaWidth / 2 - textWidth / 2;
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
            replaceParam(textBuffer, 0, text);
            replaceParam(textBuffer, 1, valueText);
            if (wrapped) {
                drawWrappedText(screenGraphics, 0, 0, areaWidth, areaHeight, textBuffer.toString(), 0, 0, 3, true);
            } else {
                drawText(0, textBuffer.toString(), areaWidth >> 1, areaHeight >> 1, 3);
            }
        } else if ((valueFlags & 0xf0000000) == 268435456) {
            // Item with an on/off value shown next to its text.
            int state = valueFlags & 1;
            textBuffer.setLength(0);
            textBuffer.append(getString(221));
            String stateText = state == 0 ? getString(223) : getString(222);
            replaceParam(textBuffer, 0, text);
            replaceParam(textBuffer, 1, stateText);
            if (wrapped) {
                drawWrappedText(screenGraphics, 0, 0, areaWidth, areaHeight, textBuffer.toString(), 0, 0, 3, true);
            } else {
                drawText(0, textBuffer.toString(), areaWidth >> 1, areaHeight >> 1, 3);
            }
        } else {
            int shift = 0;
            if (menuType <= 2 && selected) {
                // Selected text in types 0..2 is raised 2 pixels. A wrapped block loses 4 pixels
                // of height instead.
                shift = -2;
            }
            if (wrapped) {
                drawWrappedText(screenGraphics, 0, 0, areaWidth, areaHeight + (shift << 1), text, 0, 0, 3, true);
            } else {
                drawText(0, text, x, (areaHeight >> 1) + shift, 6);
            }
        }
        popRegion();
        if (valueFlags == 1) {
            pushRegion(getItemIconRegion(menuType, wrapped), 0, 0);
            drawIcon(screenGraphics, 10, areaWidth >> 1, areaHeight >> 1, selected ? 1 : 0);
            popRegion();
        } else if (valueFlags == 3) {
            pushRegion(getItemIconRegion(menuType, wrapped), 0, 0);
            drawIcon(screenGraphics, -1, areaWidth >> 1, areaHeight >> 1, selected ? 1 : 0);
            popRegion();
        }
        // Closes the item region pushed before the highlight. Every pushRegion in this method has
        // a matching popRegion.
        popRegion();
    }

    private static void drawBackground(int style) {
        switch (style) {
            case 0:
                fillArea(0);
                return;
            case 1:
            case 2:
                drawTile(screenGraphics, 50, 0, 0);
                // Four tiles form a 2x2 grid with a 208-pixel pitch.
                drawTile(screenGraphics, 51, 208, 0);
                drawTile(screenGraphics, 52, 0, 208);
                drawTile(screenGraphics, 53, 208, 208);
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
                drawGameScene(false, true);
                return;
            case 9:
                {
                    fillArea(16777215);
                    int bannerTop = areaHeight >> 1;
                    int bannerHeight = Layout.bannerHeight;
                    Graphics graphics = screenGraphics;
                    // The stripe count is bannerHeight/8, clamped to 1..25.
                    int steps = max(1, min(bannerHeight >> 3, 25));
                    pushArea(0, bannerTop, areaWidth, bannerHeight);
                    // The +1 makes neighbouring stripes overlap, so integer division leaves no
                    // gaps. Example: height 80 gives 10 steps, 11 stripes at y = 80*i/11, each 9
                    // high. The last stripe starts at 72 and reaches 81.
                    int stripeHeight = bannerHeight / steps + 1;
                    // Vertical gradient drawn as horizontal stripes.
                    for (int i = 0; i <= steps; i++) {
                        int stripeY = bannerHeight * i / (steps + 1);
                        graphics.setColor(blendColor(16777215, steps - i, 12961221, i));
                        fillRectangle(graphics, 0, stripeY, areaWidth, stripeHeight);
                    }
                    popRegion();
                    int belowY = bannerTop + Layout.bannerHeight;
                    // Fills below the banner with the colour set for the last stripe, which is
                    // fully weighted toward the second colour.
                    fillRectangle(screenGraphics, 0, belowY, areaWidth, areaHeight - belowY);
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
        pushRegion(Layout.messageRegion, 0, 0);
        drawWrappedText(screenGraphics, 0, 0, areaWidth, areaHeight, message, 0, 0, 3, true);
        popRegion();
    }

    private static void drawDialog(String message) {
        Graphics graphics = screenGraphics;
        pushRegion(Layout.dialogRegion, 0, 0);
        fillBackground(14935011);
        graphics.setColor(16777215);
        fillRectangle(graphics, 2, 0, areaWidth - 4, 1);
        fillRectangle(graphics, 1, 1, 1, 1);
        fillRectangle(graphics, areaWidth - 2, 1, 1, 1);
        // The bottom highlight line is inset by the frame size less the frame inset, plus one
        // pixel, on each side.
        int inset = Layout.dialogFrameSize - Layout.dialogFrameInset + 1;
        fillRectangle(graphics, inset, areaHeight - 4, areaWidth - (inset << 1), 1);
        pushRegion(Layout.dialogGradientRegion, 0, 0);
        drawGradient(2565927, 6118749, 0, areaHeight, false);
        graphics.setColor(14935011);
        // Paints the gradient's corner pixels in the dialog colours to round them.
        fillRectangle(graphics, areaWidth - 1, 0, 1, 1);
        fillRectangle(graphics, 0, 0, 1, 1);
        graphics.setColor(16777215);
        fillRectangle(graphics, 0, areaHeight - 1, 1, 1);
        fillRectangle(graphics, areaWidth - 1, areaHeight - 1, 1, 1);
        pushRegion(Layout.dialogTextRegion, 0, 0);
        int textHeight = measureText(areaWidth, areaHeight, message, 0, 0);
        // Passes 1 instead of 0 when the measured text is at least as tall as the text region.
        drawWrappedText(screenGraphics, 0, 0, areaWidth, areaHeight, message, 0, textHeight < areaHeight ? 0 : 1, 3, true);
        // The three pops close the text, gradient and dialog regions, in reverse order of their
        // pushes.
        popRegion();
        popRegion();
        popRegion();
    }

    private static void clearScreenArea() {
        pushRegion(Layout.fullScreenRegion, 0, 0);
        fillArea(0);
        popRegion();
    }

    private static void showMainMenu(String title, int style) {
        drawBackground(2);
        drawMessage(title);
        // Menu type 0 is used only on screen 2 with the wide layout. Every other case uses type 1.
        if (Layout.wideMainMenu && currentScreen == 2) {
            drawMenuList(0, 0);
        } else {
            drawMenuList(1, 0);
        }
        finishScreen(false);
    }

    private static void showListScreen(String title, int style) {
        drawBackground(style);
        drawMenuList(3, 0);
        drawMessage(title);
        finishScreen(false);
    }

    private static void showPopupScreen(String title, int style, boolean flag) {
        drawBackground(style);
        drawPopup(Layout.popupFrame, Layout.popupUpArrow, Layout.popupDownArrow, false);
        drawMessage(title);
        finishScreen(false);
    }

    private static void showResultScreen(int style) {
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
        finishScreen(false);
    }

    private static final void drawResultMessage() {
        // Compares references: string 174 shows only when the winner is the local participant
        // object itself.
        drawMessage(winningParticipant == localParticipant ? getString(174) : getString(175));
    }

    private static void showPagedText(String title, String text, int page, int pageCount, int style) {
        drawBackground(style);
        drawPopup(Layout.popupFrame, Layout.pagedPopupUpArrow, Layout.popupDownArrow, false);
        textBuffer.setLength(0);
        textBuffer.append(getString(211));
        // page is zero-based and is shown one-based. Example: page 0 of 3 shows 1 and 3.
        replaceParam(textBuffer, 0, "" + (page + 1));
        replaceParam(textBuffer, 1, "" + pageCount);
        pushRegion(Layout.pageNumberRegion, 0, 0);
        drawTextAnchored(0, textBuffer.toString(), 3);
        popRegion();
        pushRegion(Layout.pageTextRegion, 0, 0);
        drawWrappedText(screenGraphics, 0, 0, areaWidth, areaHeight, text, 0, 0, 3, true);
        popRegion();
        // The previous arrow is hidden on the first page and the next arrow on the last.
        if (page > 0) {
            pushRegion(Layout.previousPageArrow, 0, 0);
            drawPageArrow(8, false);
            popRegion();
        }
        if (page < pageCount - 1) {
            pushRegion(Layout.nextPageArrow, 0, 0);
            drawPageArrow(2, false);
            popRegion();
        }
        drawMessage(title);
        finishScreen(false);
    }

    private static void showStatusScreen(String title, int style) {
        drawBackground(style);
        drawMessage(title);
        drawSoftKeys(Popup.isShowing());
        finishScreen(false);
    }

    private static void showInfoMessage(int unused, int style) {
        showTextScreen(null, 197, style);
    }
}
