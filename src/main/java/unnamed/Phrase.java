/*
 * Maps text smiley codes to 20-pixel images and splits message text into alternating text and
 * image items for display. SMILEY_CODES and SMILEY_IMAGES are parallel arrays filled at class
 * load. indexAt finds the code starting at a position, containsSmiley and appendWithSmileys scan
 * text with it, and showPicker offers every code as a Phrase row.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class Phrase extends ItemBase {

    public String code;

    public Image image;

    /**
     * Order matters: indexAt returns the first matching code, and index i selects the tile at x =
     * i * 20 in the image strip.
     */
    public static final String SMILEY_CODES[] = {":)", ":D", ":(", ":S", ":P", ";)", ":-O", "(H)", ":'(", ":@", ":|", "(L)", "(U)", "(K)", "(F)", "+o(", "|-)", "(?)", "\\please", "\\emm", "\\frozen", "\u2640", "\u2642"};

    public static final Image SMILEY_IMAGES[] = new Image[SMILEY_CODES.length];

    static {
        // Cuts the strip into 20x20 tiles. If anything fails, every entry gets Theme.placeholder,
        // so the array holds no nulls.
        try {
            Image src = Image.createImage("/misc/smileys.png");
            for (int i = 0; i < SMILEY_CODES.length; i++) {
                SMILEY_IMAGES[i] = Image.createImage(src, i * 20, 0, 20, 20, Sprite.TRANS_NONE);
            }
        } catch (Exception e) {
            for (int i = 0; i < SMILEY_CODES.length; i++) {
                SMILEY_IMAGES[i] = Theme.placeholder;
            }
        }
    }

    public static int indexAt(String text, int pos) {
        for (int i = 0; i < SMILEY_CODES.length; i++) {
            // The match ignores case, so "(h)" matches "(H)". regionMatches returns false when a
            // code would run past the end, so positions near the end give -1 rather than an
            // exception.
            if (text.regionMatches(true, pos, SMILEY_CODES[i], 0, SMILEY_CODES[i].length())) {
                return i;
            }
        }
        return -1;
    }

    public static boolean containsSmiley(String text) {
        for (int i = 0; i < text.length(); i++) {
            // The set holds the first character of every code and serves as a cheap filter before
            // indexAt.
            if (":;(+|\\\u2640\u2642".indexOf(text.charAt(i)) >= 0) {
                if (indexAt(text, i) >= 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Negative from or to stand for the text start and end. For example, "hi :) x" gives a text
     * item for "hi ", an image for ":)", and then " x".
     */
    public static void appendWithSmileys(BaseScreen parent, Vector items, String text, int from, int to, int flags, int align, int color, String altText, boolean selectable, Object data) {
        text = StringUtil.decode(text);
        if (from < 0) from = 0;
        if (to < 0) to = text.length();
        int segStart = from;
        for (int pos = from; pos < to && pos < text.length(); pos++) {
            if (":;(+|\\\u2640\u2642".indexOf(text.charAt(pos)) >= 0) {
                int idx = indexAt(text, pos);
                if (idx >= 0) {
                    if (pos > segStart) {
                        items.addElement(new TextItem2(parent, text, segStart, pos, flags, align, color, altText, selectable).setData(data));
                        // Bit 1 of flags is kept only for the first item emitted.
                        flags &= ~1;
                    }
                    items.addElement(new ImageItem(parent, SMILEY_CODES[idx], SMILEY_IMAGES[idx], flags, null, false, 0, 0, 0, 0).setWrap(false).setAlt(altText).setData(data));
                    flags &= ~1;
                    // With the loop's pos++, scanning resumes on the character after the code.
                    pos += SMILEY_CODES[idx].length() - 1;
                    segStart = pos + 1;
                }
            }
        }
        if (segStart < to) {
            // Text with no smiley is passed with -1 for both bounds instead of 0 and its length.
            if (segStart == 0 && to == text.length()) {
                to = -1;
                segStart = -1;
            }
            items.addElement(new TextItem2(parent, text, segStart, to, flags, align, color, altText, selectable).setData(data));
        }
    }

    public static void showPicker(ResultCallback listener) {
        Vector items = new Vector();
        for (int i = 0; i < SMILEY_CODES.length; i++) {
            // One Phrase per code, in table order, shown in a choice list that calls listener.
            items.addElement(new Phrase(SMILEY_CODES[i], SMILEY_IMAGES[i]));
        }
        ChoiceListener picker = new ChoiceListener(listener, Strings.lookup("Select a smiley"), items, false, false, -1, false, true);
        picker.show();
    }

    public Phrase(String code, Image image) {
        super(null);
        this.code = code;
        this.image = image;
        // what a picker list row shows
        this.text = code;
        this.icon = image;
    }

    public final Image getImage() {
        return image;
    }

    public final String getText(int i) {
        // The index is ignored; the code is always returned.
        return code;
    }

    public final byte getKind() {
        return 1;
    }

}
