package unnamed;

/**
 * Keeps the home pages fresh: owns the HeartbeatTask that refreshes the page view, and the status
 * text shown on the active screen. While disabled nothing is refreshed.
 */
public final class SessionManager {
    private static SessionManager instance;

    public boolean enabled = true;
    private HeartbeatTask heartbeat;

    private SessionManager() {
    }

    public static synchronized SessionManager getInstance() {
        if (instance == null) {
            instance = new SessionManager();
        }
        return instance;
    }

    public final void setStatus(String text) {
        BaseScreen screen = BaseScreen.active;
        if (screen != null) {
            screen.setStatus(text);
        }
    }

    /**
     * Starts the heartbeat, or wakes it so the refresh happens now.
     */
    public final synchronized void refresh() {
        if (!enabled) {
            return;
        }
        if (heartbeat == null) {
            heartbeat = new HeartbeatTask();
            heartbeat.start();
            return;
        }
        synchronized (heartbeat.lock) {
            heartbeat.lock.notifyAll();
        }
    }

    /**
     * Stops the heartbeat and starts a new one.
     */
    public final synchronized void reload() {
        reset();
        refresh();
    }

    public final synchronized void reset() {
        if (heartbeat != null) {
            heartbeat.stop();
            heartbeat = null;
        }
    }
}
