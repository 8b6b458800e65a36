package unnamed;

import java.util.Vector;

/**
 * Receives pushed messages (RecordSetCodec types 50 and 52). Each one is kept and its header
 * (name) is passed to the push handler of the page script of the current screen.
 */
public final class ChatService {
    private static ChatService instance;
    public final Vector messages = new Vector();

    public static synchronized ChatService getInstance() {
        if (instance == null) {
            instance = new ChatService();
        }
        return instance;
    }

    public final void handle(RecordSetCodec codec) {
        StoredMessage message = (StoredMessage) codec.values.firstElement();
        messages.addElement(message);
        Object screen = BaseScreen.player.currentScreen;
        if (screen instanceof DocumentScreen && ((DocumentScreen) screen).scriptVm != null) {
            ((DocumentScreen) screen).scriptVm.firePush(message.name);
        }
    }
}
