/**
 * Layout constants of the menus, popups, dialogs, progress and character-select screens for the
 * 240 x 320 screen (GameCanvas.WIDTH/HEIGHT). Rectangles are packed as packRect packs them,
 * (long)x<<48 | (long)y<<32 | w<<16 | h, in absolute screen coordinates.
 *
 * pushClip intersects a pushed rect with its parent clip, so every rect below lies inside the rect it
 * is pushed in: list frame > arrows, items; item > highlight, text, icon; dialog > gradient > text.
 * Item, highlight, text, icon and value-arrow rects describe the FIRST row; drawMenuList shifts them.
 *
 * Screen bands (y): title 4..40 | content 44..292 (list frame, popup, dialog) | soft keys 294..320.
 *
 * Sprite sizes this layout assumes (w x h; anchor = the point drawSprite's x,y lands on):
 *   0..3   scroll arrows up, down, left, right ...... 16 x 10 (up/down), 10 x 16 (left/right), centre
 *   4, 5   character-select arrows left, right (fr 1) 12 x 18, centre
 *   6..9   page arrows up, down, left, right ........ as 0..3, centre
 *   10     check/radio icon (fr 0/1) ................ 16 x 16, centre
 *   11, 12 buttons (fr 0/1) ......................... 20 x 20, top-centre (22-px pitch, 11 fit in 240)
 *   46..49 locked-item frame set (style 3) .......... 41 px: 46 edge 24x41, 47 fill 24x24,
 *                                                    48 corner 24x41 (fr 0 L,1 R,2/3 selected), 49 side 24x24
 *   54..57 normal frame set (style 0) ............... as 46..49 (56 also the soft-key panel caps)
 *   58..61 list selection set (style 1) ............. 38 px: 58 edge 24x38, 59 fill, 60 corner, 61 side
 *   50..53 background tiles ......................... 208 x 208, top-left (2 x 2 grid)
 *   62     progress caps (fr 0 L,1 R empty; 2 L,3 R full) 24 x 16, top-left
 *   63     progress middle tile (fr 0 empty, 1 full)   24 x 16, top-left
 * All frame sets are 24 px wide tiles drawn from the top-left of the clip.
 */
final class Layout {
    private static final int W = GameCanvas.WIDTH;
    private static final int H = GameCanvas.HEIGHT;

    private static long rect(int x, int y, int w, int h) {
        // Same packing as GameData.rect: w below 32768 and h in 0..65535 keep the int part from
        // spilling into x and y.
        return (long) x << 48 | (long) y << 32 | w << 16 | h;
    }

    static final long fullScreenRegion = rect(0, 0, W, H);
    static final long splashArea = fullScreenRegion;   // drawLabels runs inside it, so no smaller
    // Title / message band: 2 lines of font 0.
    static final long messageRegion = rect(8, 4, W - 16, 36);

    // ---- menu lists (drawMenuList) ----
    // Types 0..2: rows 41 high (the style 0/3 frame is 41 px), 5 rows in the 208-px list.
    // Types 3..6: rows 38 high (style 1 frame), 5 rows. Tall = wrapped, 2 lines of font 0.
    // Every frame holds its up arrow (46..60) and down arrow (274..288). Types 0..2 move the frame
    // by spare/2 and the down arrow by -spare, so both arrows stay next to the items.
    // Type 0: main menu (screen 2), no icons, text centred.
    static final boolean wideMainMenu = true;   // screen 2 uses the icon-less type 0 layout
    /**
     * Spans y 44..292, the content band.
     */
    static final long menu0Frame = rect(0, 44, W, 248);
    /**
     * 5 rows of 41 = 205 of 208 px: spare 3, so types 0..2 move the frame by 1 and the down arrow
     * by -3.
     */
    static final long menu0List = rect(8, 62, W - 16, 208);
    static final long menu0Item = rect(8, 62, W - 16, 41);
    /**
     * Two lines of font 0; only 3 such rows (174 px) fit the 208-px list.
     */
    static final long menu0ItemTall = rect(8, 62, W - 16, 58);
    static final long menu0Highlight = menu0Item;
    static final long menu0HighlightTall = menu0ItemTall;
    /**
     * x 32..208, between the caps at 8..32 and 208..232.
     */
    static final long menu0Text = rect(32, 62, W - 64, 41);      // inside the 24-px end caps
    static final long menu0TextTall = rect(32, 62, W - 64, 58);
    /**
     * y 46..60 and 274..288: inside the frame (44..292) and clear of the list (62..270).
     */
    static final long menu0UpArrow = rect(104, 46, 32, 14);
    static final long menu0DownArrow = rect(104, 274, 32, 14);
    // Type 1: other showMainMenu lists (screens 28, 29): as type 0 plus a check icon on the right.
    static final long menu1Frame = menu0Frame;
    static final long menu1List = menu0List;
    static final long menu1Item = menu0Item;
    static final long menu1ItemTall = menu0ItemTall;
    static final long menu1Highlight = menu0Highlight;
    static final long menu1HighlightTall = menu0HighlightTall;
    /**
     * Ends at 184, where the 24-px icon (184..208) starts, left of the right cap.
     */
    static final long menu1Text = rect(32, 62, 152, 41);
    static final long menu1TextTall = rect(32, 62, 152, 58);
    static final long menu1Icon = rect(184, 62, 24, 41);
    static final long menu1IconTall = rect(184, 62, 24, 58);
    static final long menu1UpArrow = menu0UpArrow;
    static final long menu1DownArrow = menu0DownArrow;
    // Type 2 (unused): as type 0; its arrows are the Default ones.
    static final long menu2Frame = menu0Frame;
    static final long menu2List = menu0List;
    static final long menu2Item = menu0Item;
    static final long menu2ItemTall = menu0ItemTall;
    static final long menu2Highlight = menu0Highlight;
    static final long menu2HighlightTall = menu0HighlightTall;
    static final long menu2Text = menu0Text;
    static final long menu2TextTall = menu0TextTall;
    // Default = type 3 (showListScreen) and type 6; the Default arrows/icon also serve 2, 3, 5.
    static final long menuFrameDefault = rect(8, 44, W - 16, 248);
    static final long menu3Background = menuFrameDefault;
    /**
     * 5 rows of 38 = 190 of 208 px.
     */
    static final long menuListDefault = rect(12, 62, W - 24, 208);
    static final long menuItemDefault = rect(12, 62, W - 24, 38);
    static final long menuItemTallDefault = rect(12, 62, W - 24, 56);
    /**
     * x 36..204, inside the caps at 12..36 and 204..228.
     */
    static final long menuTextDefault = rect(36, 62, W - 72, 38);
    static final long menuTextTallDefault = rect(36, 62, W - 72, 56);
    static final long menuIconDefault = rect(180, 62, 24, 38);
    static final long menuIconTallDefault = rect(180, 62, 24, 56);
    static final long menuUpArrowDefault = rect(104, 46, 32, 14);
    static final long menuDownArrowDefault = rect(104, 274, 32, 14);
    // Volume -/+ arrows (item type 31), left and right end of the first row (any list type).
    static final long decreaseArrowDefault = rect(8, 62, 24, 40);
    static final long increaseArrowDefault = rect(W - 32, 62, 24, 40);
    // Type 4 (unused): as type 3 with an icon.
    static final long menu4Frame = menuFrameDefault;
    static final long menu4Background = menuFrameDefault;
    static final long menu4List = menuListDefault;
    static final long menu4Item = menuItemDefault;
    static final long menu4ItemTall = menuItemTallDefault;
    static final long menu4Text = rect(36, 62, 144, 38);
    static final long menu4TextTall = rect(36, 62, 144, 56);
    static final long menu4Icon = rect(180, 62, 24, 38);
    static final long menu4IconTall = rect(180, 62, 24, 56);
    static final long menu4UpArrow = menuUpArrowDefault;
    static final long menu4DownArrow = menuDownArrowDefault;
    // Type 5: result list (3 rows) under the win/lose message. The frame stays the Default one
    // because type 5 uses the Default arrows, which must lie inside it.
    static final long menu5Frame = menuFrameDefault;
    /**
     * y 128..290, inside the Default frame 44..292.
     */
    static final long menu5Background = rect(8, 128, W - 16, 162);
    /**
     * 136 px: 3 rows of 38 = 114, with 22 spare.
     */
    static final long menu5List = rect(12, 134, W - 24, 136);
    static final long menu5Item = rect(12, 134, W - 24, 38);
    static final long menu5Text = rect(36, 134, W - 72, 38);
    // Type 6 (bottom-up list): Default geometry.
    static final long menu6UpArrow = menuUpArrowDefault;
    static final long menu6DownArrow = menuDownArrowDefault;
    static final long menu6DecreaseArrow = decreaseArrowDefault;
    static final long menu6IncreaseArrow = increaseArrowDefault;

    // ---- popups (drawPopup) and paged text ----
    static final long popupFrame = rect(8, 44, W - 16, 246);
    static final long popupUpArrow = rect(104, 46, 32, 14);
    static final long popupDownArrow = rect(104, 274, 32, 14);
    // Paged header: "n/m" over the page name, flanked by the previous/next arrows.
    static final long pageNumberRegion = rect(40, 48, 160, 16);
    static final long pageTextRegion = rect(40, 64, 160, 20);
    static final long previousPageArrow = rect(16, 48, 24, 36);
    static final long nextPageArrow = rect(W - 40, 48, 24, 36);
    /**
     * y 84..96, right under the header that ends at 84.
     */
    static final long pagedPopupUpArrow = rect(104, 84, 32, 12);   // below the paged header

    // ---- widget layers (setupMenu; Animation.configure) ----
    static final long SELECTOR = menu0List;                      // selectable list area
    static final long TITLE = messageRegion;
    /**
     * y 48..288.
     */
    static final long TEXT = rect(12, 48, W - 24, 240);          // status-screen text
    /**
     * y 98..272: below the paged up arrow (84..96) and above the down arrow at 274.
     */
    static final long INFO = rect(16, 98, W - 32, 174);          // text under the paged header
    /**
     * y 62..272, between the popup arrows at 46..60 and 274..288.
     */
    static final long POPUP = rect(16, 62, W - 32, 210);         // between the popup arrows

    // ---- dialog (drawDialog(String)) ----
    static final int dialogFrameSize = 4;
    static final int dialogFrameInset = 1;   // bottom highlight inset 4-1+1 = 4; gradient inset 3
    static final long dialogRegion = rect(8, 48, W - 16, 240);
    // Inset by frameSize-frameInset on the left, right and top; it ends right above the white
    // highlight line at dialog height - 4.
    static final long dialogGradientRegion = rect(8 + 3, 48 + 3, W - 16 - 6, 240 - 7);
    /**
     * x 16..224, y 56..280, inside the gradient 11..229 by 51..284.
     */
    static final long dialogTextRegion = rect(16, 56, W - 32, 224);

    // ---- style-9 background (catalogue screen 10): gradient band from H/2 ----
    static final int bannerHeight = 80;

    // ---- progress screen (drawProgressBar) ----
    static final long progressTextArea = rect(0, 176, W, 20);
    static final int barWidth = 192;         // 8 tiles of 24
    static final int barHeight = 16;         // height of sprites 62/63
    /**
     * x = (240 - 192) / 2 = 24, y 200..216.
     */
    static final long progressBarArea = rect((W - barWidth) / 2, 200, barWidth, barHeight);

    // ---- character select (drawScene) and footer message ----
    static final long statusArea = rect(0, 4, W, 20);
    static final long buttonsArea = rect(0, 26, W, 20);
    static final long itemButtonsArea = rect(0, 224, W, 20);
    /**
     * x 28..212, between the footer arrows at 2..26 and 214..238.
     */
    static final long itemNameArea = rect(28, 248, W - 56, 22);
    static final int footerHeight = 22;
    /**
     * 320 - 26 - 22 = 272, so the band is 272..294.
     */
    static final int footerY = H - GameData.panelHeight - footerHeight;   // right above the soft keys
    static final int leftArrowX = 2;
    static final int leftArrowWidth = 24;
    // drawScene centres the left arrow on the footer band (footerY/footerHeight), so the right
    // arrow uses the same band.
    static final int rightArrowWidth = 24;
    static final int rightArrowHeight = footerHeight;
    /**
     * 240 - 2 - 24 = 214: the right arrow spans 214..238, mirroring the left one at 2..26.
     */
    static final int rightArrowX = W - leftArrowX - rightArrowWidth;
    static final int rightArrowY = footerY;
    static final long leftArrowArea = rect(leftArrowX, footerY, leftArrowWidth, footerHeight);
    static final long rightArrowArea = rect(rightArrowX, rightArrowY, rightArrowWidth, rightArrowHeight);
}
