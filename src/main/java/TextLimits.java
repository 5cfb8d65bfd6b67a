/**
 * The boxes (packed as packRect packs them; only width and height are read) that the debug string
 * check measures each kind of string against: the box that kind of string is drawn in.
 */
final class TextLimits {
    /**
     * 68 wide and 26 high (the panel); x and y are 0 since only the size is read.
     */
    static final long limit5 = 68 << 16 | GameData.panelHeight;   // soft-key label beside the caps
    static final long limit31 = Layout.menu1Text;                 // value row of a type-1 list
    static final long limit33 = Layout.menuTextDefault;           // type-3 list item
    static final long limit89 = Layout.pageTextRegion;            // match-type name, paged screen
    static final long limit90 = Layout.pageTextRegion;
    static final long limit102 = Layout.statusArea;               // character-select status line
    /**
     * 188 = 214 - 26, the gap between the footer arrows.
     */
    static final long limit104 = 188 << 16 | Layout.footerHeight; // lock message between the arrows
    static final long limit105 = 188 << 16 | Layout.footerHeight;
    static final long limit106 = Layout.pageTextRegion;           // arena name, paged screen
    static final long limit111 = Layout.pageTextRegion;
    static final long limit113 = Layout.INFO;                     // paged description
    static final long limit116 = Layout.INFO;
    static final long limit130 = Layout.POPUP;                    // popup text
    static final long limit149 = Layout.dialogTextRegion;         // dialog text
    /**
     * The box scrolls, so its height is the text style's maximum rather than 2..4 lines.
     */
    static final long limit153 = GameData.messageTextWidth << 16 | TextStyle.maxHeight; // tutorial box, scrolls
    static final long limit155 = GameData.tickerRect;             // sequence dialog text
    static final long limit164 = 64 << 16 | 16;                   // fighter name in the fight HUD
    static final long limit175 = Layout.messageRegion;            // title, win or lose message
    static final long limit176 = Layout.menu0Text;                // menu item label
}
