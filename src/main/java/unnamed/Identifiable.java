package unnamed;

/**
 * Handler for the URL schemes it registered with BaseScreen.registerHandler.
 */
public interface Identifiable {
    /**
     * Returns true when the url was handled.
     */
    public boolean handleUrl(String url);
}
