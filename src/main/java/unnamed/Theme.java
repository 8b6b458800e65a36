package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Fonts, metrics and images of the user interface. Images are PNG resources loaded on first use
 * and cached; a missing resource gives a generated stand-in, never null.
 */
public final class Theme
{
    /** 0 small, 1 medium, 2 large; saved as FONT_SIZE_IDX. */
    public static int fontSizeIndex = 1;

    public static Font font;
    public static Font defaultFont;
    public static Font primaryFont;
    public static Font secondaryFont;
    public static Font labelFont;
    public static Font smallFont;
    public static Font boldFont;
    public static Font altFont;
    public static Font buttonFont;

    public static int lineHeight;
    public static int LINE_HEIGHT;
    public static int baseY;
    public static int baselineOffset;
    public static int baselineY;
    public static int barHeight;
    public static int labelOffsetY;
    public static int snapshotHeight;
    public static int textBaseline;
    public static int textOffset;

    public static int pendingColor = 0xff9900;
    public static int stripColor = 0x3366cc;

    // image resource names
    public static final String LOGO = "/img/logo.png";
    public static final String ICON_FILE = "/img/file.png";
    public static final String ICON_FAILED = "/img/failed.png";
    public static final String ICON_RECEIVING = "/img/receiving.png";
    public static final String ICON_DONE = "/img/done.png";
    public static final String ICON_PHOTO = "/img/photo.png";
    public static final String ICON_CONTACT = "/img/contact.png";
    public static final String FONT_SMALL = "/img/small.png";
    public static final String fileId = ICON_FILE;
    public static final String failedId = ICON_FAILED;
    public static final String sendingId = "/img/sending.png";
    public static final String completedId = ICON_DONE;
    public static final String checkedId = "/img/checked.png";
    public static final String uncheckedId = "/img/unchecked.png";
    public static final String addAccountId = "/img/addaccount.png";
    public static final String activeIcon = "/img/active.png";
    public static final String idleIcon = "/img/idle.png";
    public static final int defaultTheme = 0;

    public static Image background;
    public static Image blankImage;
    public static Image brokenImage;
    public static Image placeholder;
    public static Image placeholderIcon;
    public static Image placeholderImage;
    public static Image scrollImage;
    public static Image addAccountIcon;
    public static Image defaultIcon;
    public static Image defaultStatusIcon;
    public static Image errorImage;
    public static Image noImage;
    public static Image loadingImage;

    private static final Hashtable cache = new Hashtable();

    static
    {
        fontSizeIndex = Integer.parseInt(ConfigStore.getValueOrDefault("FONT_SIZE_IDX", "1"));
        reloadFonts();
        blankImage = solid(1, 1, 0xffffff);
        placeholderIcon = solid(1, 1, 0xffffff);
        placeholder = solid(20, 20, 0xdddddd);
        placeholderImage = solid(16, 16, 0xdddddd);
        brokenImage = loadOr("/img/broken.png", 16, 16, 0xcccccc);
        errorImage = brokenImage;
        noImage = placeholderImage;
        loadingImage = loadOr("/img/loading.png", 16, 16, 0xeeeeee);
        background = loadOr("/img/background.png", 1, 1, 0x808080);
        scrollImage = loadOr("/img/scroll.png", 1, 3, 0x3366cc);
        addAccountIcon = image(addAccountId);
        defaultIcon = loadOr("/img/default.png", 16, 16, 0xcccccc);
        defaultStatusIcon = loadOr("/img/status.png", 12, 12, 0x999999);
    }

    /** Picks the fonts for fontSizeIndex and recomputes the metrics. */
    public static void reloadFonts()
    {
        int size = fontSizeIndex <= 0 ? Font.SIZE_SMALL : (fontSizeIndex == 1 ? Font.SIZE_MEDIUM : Font.SIZE_LARGE);
        int smaller = fontSizeIndex <= 1 ? Font.SIZE_SMALL : Font.SIZE_MEDIUM;
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, size);
        defaultFont = font;
        primaryFont = font;
        secondaryFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, smaller);
        labelFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, size);
        smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        boldFont = labelFont;
        altFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_ITALIC, size);
        buttonFont = font;
        lineHeight = font.getHeight();
        LINE_HEIGHT = lineHeight;
        baseY = font.getBaselinePosition();
        baselineOffset = baseY;
        baselineY = baseY;
        barHeight = lineHeight + 4;
        labelOffsetY = (lineHeight - labelFont.getHeight()) / 2;
        snapshotHeight = lineHeight * 4;
        textBaseline = 0;
        textOffset = 2;
    }

    public static Image image(String name)
    {
        Image img = (Image) cache.get(name);
        if (img == null)
        {
            img = loadOr(name, 16, 16, 0xcccccc);
            cache.put(name, img);
        }
        return img;
    }

    public static Image icon(String name)
    {
        return image(name);
    }

    public static Image get(String name)
    {
        return image(name);
    }

    public static Image getImage(String name)
    {
        return image(name);
    }

    public static Image loadImage(Object name)
    {
        return image(String.valueOf(name));
    }

    private static Image loadOr(String name, int w, int h, int color)
    {
        try
        {
            return Image.createImage(name);
        }
        catch (Exception e)
        {
            return solid(w, h, color);
        }
    }

    private static Image solid(int w, int h, int color)
    {
        int[] rgb = new int[w * h];
        for (int i = 0; i < rgb.length; i++)
        {
            rgb[i] = 0xFF000000 | color;
        }
        return Image.createRGBImage(rgb, w, h, false);
    }
}
