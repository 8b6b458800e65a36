package unnamed;

import dzebb.MainMidlet;

/**
 * Runs while a connection is up: polls the session for incoming frames and dispatches them, and
 * sends the keep-alive packet after PING_INTERVAL_MS. A read error halts the session, so its
 * worker reconnects.
 */
public final class KeepAliveTimer implements Runnable {

    public static final long PING_INTERVAL_MS = 60000L;

    public static final long POLL_INTERVAL_MS = 100L;

    private ChatSession2 session;

    private volatile Thread thread;

    public KeepAliveTimer(ChatSession2 session) {
        this.session = session;
    }

    public final synchronized void start() {
        if (thread != null) {
            return;
        }
        thread = new Thread(this);
        thread.start();
    }

    public final synchronized void stop() {
        thread = null;
    }

    public final void run() {
        Thread self = Thread.currentThread();
        long lastPing = System.currentTimeMillis();
        while (thread == self) {
            try {
                Packet p = session.readPacket();
                if (p != null) {
                    session.discardPacket();
                    PacketReader.dispatch(p);
                    continue;
                }
                long now = System.currentTimeMillis();
                if (now - lastPing >= PING_INTERVAL_MS) {
                    session.sendLeavePacket();
                    lastPing = now;
                }
                Thread.sleep(POLL_INTERVAL_MS);
            } catch (Throwable t) {
                MainMidlet.log("KA: " + t);
                if (thread == self) {
                    thread = null;
                    session.halt();
                }
                return;
            }
        }
    }
}
