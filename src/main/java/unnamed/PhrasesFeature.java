package unnamed;

import java.util.Vector;

/**
 * Stock phrases for text input. They are kept in the configuration value "PHRASES", one phrase a
 * line; the feature is available only when at least one phrase is stored.
 */
public final class PhrasesFeature {
    private PhrasesFeature() {
    }

    private static Vector phrases() {
        Vector result = new Vector();
        String all = ConfigStore.getValue("PHRASES");
        int start = 0;
        while (start < all.length()) {
            int end = all.indexOf('\n', start);
            if (end < 0) {
                end = all.length();
            }
            if (end > start) {
                result.addElement(all.substring(start, end));
            }
            start = end + 1;
        }
        return result;
    }

    public static boolean isAvailable() {
        return !phrases().isEmpty();
    }

    /**
     * Shows the phrases in a picker; the chosen one goes to the screen's onResult as a Phrase
     * whose code is the text to insert.
     */
    public static void showPicker(TextInputScreen screen) {
        Vector phrases = phrases();
        Vector items = new Vector();
        for (int i = 0; i < phrases.size(); i++) {
            items.addElement(new Phrase((String) phrases.elementAt(i), null));
        }
        new ChoiceListener(screen, Strings.lookup("Phrases"), items, false, false, -1, false, false).show();
    }
}
