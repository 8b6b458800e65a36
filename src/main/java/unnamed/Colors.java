package unnamed;

/**
 * Colour scheme (0xRRGGBB; -1 means "none").
 */
public final class Colors
{
    public static int DEFAULT_TEXT = 0x000000;
    public static int SELECTED_TEXT = 0x000000;
    public static int HIGHLIGHT_TEXT = 0xffffff;
    public static int HIGHLIGHT_BG = 0x3366cc;

    public static int foreground = 0x000000;
    public static int borderColor = 0x999999;
    public static int defaultLabel = 0x444444;
    public static int selectedColor = 0x3366cc;
    public static int shadowColor = 0x888888;

    public static int focusBorder = 0x3366cc;
    public static int focusTopLeft = 0x3366cc;
    public static int focusBottomRight = 0x6699ff;
    public static int focusFill = 0xe6eeff;
    public static int focusStart = 0x6699ff;
    public static int focusEnd = 0x3366cc;
    public static int buttonFocus = 0x3366cc;
    public static int uneditableFill = 0xeeeeee;

    public static int textFocused = 0xffffff;
    public static int textNormal = 0x000000;
    public static int menuBackground = 0xf0f0f0;
    public static int menuText = 0x000000;

    public static int itemForeground = 0x000000;
    public static int itemBackground = 0xffffff;

    /** Alternating row colours. */
    public static int[] palette = new int[] { 0xffffff, 0xf4f4f4 };
}
