import javax.microedition.lcdui.Graphics;

/**
 * The text widget of the menu layers, popups and dialogs. It lays its label out in a packed
 * rectangle with the game's rich-text helpers (at most 20 lines), draws the lines that fit from
 * its first visible line, and scrolls by whole lines: a scrollable or selectable widget follows the
 * up and down keys, a wrap-around one goes from the last line back to the first. The widget last
 * updated or painted is the current one.
 */
final class Animation {
    private static Animation current;
    boolean wrapAround;
    boolean showArrows;
    boolean scrollable;
    // Style 2 draws its own panel behind the text; the others draw on what is behind them.
    private final int style;
    private boolean selectable;
    private long rect;
    private int headerFont;
    private int font;
    private int anchor;
    private String text = "";
    private final short[] lengths = new short[20];
    private int lineCount;
    private int firstLine;

    Animation(int style) {
        this.style = style;
    }

    static Animation getCurrent() {
        return current;
    }

    static void stopAll() {
        current = null;
    }

    static boolean canScrollUp() {
        return current != null && current.firstLine > 0;
    }

    static boolean canScrollDown() {
        // Reads the current widget, so it answers for the one last updated or painted, not for any
        // given instance.
        return current != null && current.firstLine + current.visibleLines(current.firstLine) < current.lineCount;
    }

    // A scrollable popup is on screen.
    static boolean isShowing() {
        return current != null && current.scrollable;
    }

    void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    void configure(long rect, int headerFont, int font, int anchor) {
        this.rect = rect;
        this.headerFont = headerFont;
        this.font = font;
        // Only the centring bits place the text; the widget's other flags do not.
        this.anchor = anchor & 3;
        setLabel(text);
    }

    void setLabel(String label) {
        text = label == null ? "" : label;
        AppTHQWWEX.wrapLines(AppTHQWWEX.rectWidth(rect), TextStyle.maxHeight, text, headerFont, font);
        // Copies line lengths up to the first negative entry; lines past the 20th are dropped and
        // never shown.
        for (lineCount = 0; lineCount < 20 && (lengths[lineCount] = AppTHQWWEX.faceIndices[lineCount]) >= 0; lineCount++) {
        }
        restart();
    }

    // The widget stands for no slot of its own.
    int getId() {
        return -128;
    }

    // It picks no slot either: its lines carry none.
    int selectedIndex() {
        return -128;
    }

    void restart() {
        firstLine = 0;
    }

    // How many lines from the given one fit in the rectangle.
    private int visibleLines(int from) {
        int height = 0;
        int count = 0;
        // Counts only lines whose full height fits: a 240-px rect with a 16-px font shows 15
        // lines, and a partly fitting line is left out.
        while (from + count < lineCount && (height += AppTHQWWEX.fontHeight(font)) <= AppTHQWWEX.rectHeight(rect)) {
            count++;
        }
        return count;
    }

    void update() {
        // Must come before the key handling, since canScrollDown reads current.
        current = this;
        if (!scrollable && !selectable) {
            return;
        }
        int keys = AppTHQWWEX.getPressedKey(0);
        int line = firstLine;
        if ((keys & 1) != 0) {
            // Up on the first line wraps to the last page, which starts visibleLines(0) lines
            // before the end.
            line = line > 0 ? line - 1 : wrapAround ? lineCount - visibleLines(0) : 0;
        } else if ((keys & 4) != 0) {
            line = canScrollDown() ? line + 1 : wrapAround ? 0 : line;
        }
        // The pressed keys are cleared even when the widget does not move.
        AppTHQWWEX.clearKeys(0);
        if (line != firstLine) {
            // The wrap jump is negative when all lines fit on one page; clamping keeps the first
            // line at 0.
            firstLine = Math.max(0, line);
            AppTHQWWEX.requestUpdate(true);
        }
    }

    void paint(Graphics g, int dx, int dy) {
        current = this;
        AppTHQWWEX.drawPacked(rect, dx, dy);
        if (style == 2) {
            g.setColor(1118481);
            g.fillRect(0, 0, AppTHQWWEX.rectWidth(rect), AppTHQWWEX.rectHeight(rect));
        }
        int shown = visibleLines(firstLine);
        int start = 0;
        // Character offset of the first shown line, the sum of the lengths above it.
        for (int line = 0; line < firstLine; line++) {
            start += lengths[line];
        }
        int y = 0;
        // Centres vertically only when everything fits: 3 lines of 16 px in 240 px give y = (240 -
        // 48) >> 1 = 96.
        if ((anchor & 2) != 0 && firstLine == 0 && shown == lineCount) {
            y = AppTHQWWEX.rectHeight(rect) - shown * AppTHQWWEX.fontHeight(font) >> 1;
        }
        AppTHQWWEX.drawLines(g, 0, y, text, start, lengths, -1, firstLine, shown, headerFont, font, anchor, AppTHQWWEX.hasSoftBreaks(text));
        if (showArrows && firstLine > 0) {
            AppTHQWWEX.drawPageArrow(1, false);
        }
        if (showArrows && firstLine + shown < lineCount) {
            AppTHQWWEX.drawPageArrow(4, false);
        }
        AppTHQWWEX.restoreClip();
    }
}
