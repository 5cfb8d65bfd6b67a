/**
 * Layout constants of the soft keys, option lists, catalogue, splash, progress, action wheel, fight and
 * sequence screens for the 240 x 320 screen (GameCanvas.WIDTH/HEIGHT). Rectangles are packed as
 * packRect packs them, (long)x<<48 | (long)y<<32 | w<<16 | h, in absolute screen coordinates.
 *
 * Screen bands used below (y ranges):
 *   fight HUD 0..~62 | caption 72.. | tutorial box 64..136 | action wheel centre (120,210), reach +-84
 *   soft-key panel 294..320 (all screens)
 *
 * Sprite sizes this layout assumes (w x h, anchor = the point drawSprite's x,y lands on):
 *   44  name plate of the sequence banner ........ 104 x 22, top-left
 *   45  catalogue page arrows (fr 0 left, 1 right)  18 x 30, top-left
 *   54  soft-key panel middle tile ................ 24 x 41, top-left
 *   56  soft-key panel end caps (fr 0 left, 1 right) 24 x 41, top-left (split at 41-h)
 *   64  loading spinner .......................... <= 48 x 48, centre
 *   69  logo on the sound prompt ................. <= 240 x 150, centre
 *   22..35 action wheel: 22/25/26 hub <= 40 x 40, 27 arrow heads and 28..31 direction pads
 *          <= 32 x 32, 32..35 icons <= 32 x 32, all centred (reach 55..72 px + half a sprite)
 */
final class GameData {
    private static final int W = GameCanvas.WIDTH;
    private static final int H = GameCanvas.HEIGHT;

    private static long rect(int x, int y, int w, int h) {
        // w must stay below 32768 and h in 0..65535, or the int part sign-extends over x and y.
        // E.g. rect(0, 294, 240, 26) is the soft-key panel.
        return (long) x << 48 | (long) y << 32 | w << 16 | h;
    }

    static final long screenRect = rect(0, 0, W, H);
    // 33/46 spinner at the centre, 38 black fill, 45 letterbox bars of H/8: the whole screen.
    static final long centerRect = screenRect;

    // ---- soft-key panel (drawLabels, drawDialog) ----
    // 21..41 (sprite 56 is 41 px and is split at 41-h); fits font 0 with room for the caps.
    static final int panelHeight = 26;
    static final int panelX = 0;
    /**
     * 320 - 26 = 294, the top of the panel band.
     */
    static final int panelY = H - panelHeight;
    static final int panelWidth = W;
    // A label is text width + (marginRight - marginLeft) = text + 52 wide: 24-px caps + 2 px each side.
    static final int marginLeft = -26;
    static final int marginRight = 26;

    // ---- language / option list, screen 8 ----
    static final int rowX = 24;
    static final int rowWidth = 192;
    static final int rowHeight = 24;
    static final int compactRowHeight = 24;    // row height of the language list
    static final int rowSpacing = 4;           // row step 28
    static final int listTop = 62;
    static final int listHeight = 196;         // 7 rows of 28 (the last has no spacing)
    static final int arrowHeight = 12;         // height of the arrow box
    static final int arrowGap = 2;             // gap between arrow box and list
    static final int arrowBlock = arrowHeight + arrowGap;   // up box top = list top - arrowBlock
    // Down box is drawn at its rect y + top + used - arrowBlock - listHeight, so its rect y is
    // arrowZone; then arrowZone - (arrowBlock + listHeight) = arrowGap.
    static final int arrowZone = arrowBlock + listHeight + arrowGap;
    // Language list: area = H - header - gap - footer - 2*gap - 2 = 232 (8 rows), centred on H/2,
    // so the arrow boxes stay inside 36..284 and clear the soft-key panel.
    static final int headerHeight = 40;
    static final int footerHeight = 40;
    static final boolean hasBanner = false;
    static final int bannerHeight = 0;         // unused while hasBanner is false
    // Arrow box (drawArcs frame) and its triangle (8 rows, <= 15 px wide); y is added to the dy.
    static final long upArrowX = rect(96, 0, 48, arrowHeight);
    static final long upArrowFrame = rect(108, 2, 24, 8);
    static final long downArrowX = rect(96, arrowZone, 48, arrowHeight);
    static final long downArrowFrame = rect(108, arrowZone + 2, 24, 8);

    // ---- screen 42: down-pointing "continue" arrow box above the panel ----
    static final long resultsX = rect(96, 0, 48, 12);
    static final long resultsFrame = rect(108, 2, 24, 8);
    /**
     * The 12-px box spans 276..288, clear of the panel at 294.
     */
    static final int resultsY = 276;

    // ---- catalogue, screen 10 (sprite 45 arrows at y H/2-15) ----
    static final int leftArrowX = 2;           // left edge of the left arrow box
    static final int leftArrowHalfW = 10;
    static final int leftArrowHalfH = 15;
    /**
     * 240 - 2 - 10 = 228, mirroring the left box (2..22, centre 12) about the screen centre.
     */
    static final int rightArrowX = W - 2 - 10; // centre x of the right arrow box
    static final int rightArrowHalfW = 10;
    static final int rightArrowHalfH = 15;
    static final int catalogueGap = 16;        // page pitch W + gap
    /**
     * (240 - 16) / 2 = 112.
     */
    static final int catalogueX = (W - catalogueGap) / 2;   // image centre = catalogueX + gap/2 = W/2
    static final int captionX = 8;
    static final int captionW = W - 16;
    static final int captionH = 120;           // from the image's middle (or y 0) downwards

    // ---- splash with text, screen 40 ----
    static final int splashY = 28;
    static final int splashW = W;
    static final int splashH = 216;
    static final long splashTitleRect = rect(0, 6, W, 20);          // string 219, font 1
    /**
     * Spans y 248..320, 72 px high.
     */
    static final long splashFooterRect = rect(0, 248, W, H - 248);  // black band
    /**
     * 252 + 64 = 316, inside the footer band.
     */
    static final long splashTextRect = rect(8, 252, W - 16, 64);    // inside the footer

    // ---- sound prompt, screen 52 ----
    static final long logoRect = rect(0, 24, W, 150);               // sprite 69 at its centre
    /**
     * 184 + 100 = 284, 10 px above the panel at 294.
     */
    static final long loadingTextRect = rect(8, 184, W - 16, 100);  // ends above the panel

    // ---- progress bar, screen 51: the same bar as Layout.progressBarArea ----
    static final long progressRect = Layout.progressBarArea;
    static final int progressWidth = Layout.barWidth;
    static final int progressHeight = Layout.barHeight;

    // ---- action wheel (renderScene, screen 45); the wheel is centred in this rect ----
    static final int viewX = 40;
    static final int viewY = 130;
    static final int viewW = 160;
    static final int viewH = 160;

    // ---- fight screen ----
    static final int baseY = 72;               // type-65 caption top, below the HUD bars
    // Tutorial message box; its height is 2..4 lines of font 1 + 2 * the text's inset.
    static final int messageBoxX = 8;
    static final int messageBoxY = 64;
    /**
     * 240 - 16 = 224.
     */
    static final int messageBoxWidth = W - 16;
    static final int messageTextX = messageBoxX + 6;   // text inset dx = 6
    static final int messageTextY = messageBoxY + 4;   // text inset dy = 4
    // The wrap width of that box's text (messageBoxWidth - 2*dx = 212), for showMenuMessage.
    static final int messageTextWidth = messageBoxWidth - ((messageTextX - messageBoxX) << 1);

    // ---- sequence screen 45 (letterbox bars 0..40 and 280..320) ----
    static final long tickerFrameRect = rect(4, 44, W - 8, 62);     // announcer frame
    static final long tickerRect = rect(10, 64, W - 20, 38);        // dialog text, 2 lines
    static final int tickerX = 10;             // speaker name, TOP|LEFT at tickerY - fontHeight(0)/3
    static final int tickerY = 52;
    static final long bannerOrigin = rect(0, 108, 104, 22);         // sprite 44 plate
    static final long bannerTextRect = rect(4, 111, 96, 16);        // name, inside the plate
    static final int bannerSlide = 120;        // >= plate width, so it starts off-screen
}
