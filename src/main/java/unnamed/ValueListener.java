package unnamed;

/**
 * Receives the text entered in a TextInputScreen, with the data given when the input was opened.
 */
public interface ValueListener {
    void onValue(String value, Object data);
}
