package unnamed;

/**
 * Told when the server session opens or closes.
 */
public interface SessionListener {
    public void onSessionOpened();

    public void onSessionClosed();
}
