package unnamed;

/**
 * The chat service switch. MainMenu turns it off when the home document has no page switcher.
 */
public final class ChatClient {
    private static ChatClient instance;

    public boolean enabled = true;

    private ChatClient() {
    }

    public static synchronized ChatClient getInstance() {
        if (instance == null) {
            instance = new ChatClient();
        }
        return instance;
    }
}
