package unnamed;

import java.util.Vector;

/**
 * Receives the reply of a network-error retry. A parsed page is shown (HttpRequest has already
 * given it the menu items); without one, the error screen's prompt is refreshed and the error
 * screen shown again.
 */
public final class ConnectTask implements DataHandler {
    private final NetworkErrorScreen screen;
    private final Vector menuItems;

    public ConnectTask(NetworkErrorScreen screen, Vector menuItems) {
        this.screen = screen;
        this.menuItems = menuItems;
    }

    public final void handleData(Object user, DocumentScreen parsed, byte[] raw) {
        if (parsed != null) {
            BaseScreen.navigator.show(parsed);
            return;
        }
        screen.refreshPrompt();
        BaseScreen.navigator.show(screen, 0);
    }
}
