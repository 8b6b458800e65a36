package unnamed;

import java.util.Timer;
import java.util.TimerTask;

import dzebb.MainMidlet;

/**
 * Runs while a connection is up: a thread takes the incoming frames off the connection and
 * dispatches them, and a timer sends the keep-alive packet every PING_INTERVAL_MS. A read error,
 * or the server closing the connection, halts the session, so its worker reconnects.
 */
public final class KeepAliveTimer implements Runnable {

    public static final long PING_INTERVAL_MS = 60000L;

    private ChatSession2 session;

    private volatile Thread thread;

    private Timer timer;

    public KeepAliveTimer(ChatSession2 session) {
        this.session = session;
    }

    public final synchronized void start() {
        if (thread != null) {
            return;
        }
        thread = new Thread(this);
        thread.start();
        timer = new Timer();
        timer.schedule(new TimerTask() {
            public void run() {
                session.sendLeavePacket();
            }
        }, PING_INTERVAL_MS, PING_INTERVAL_MS);
    }

    public final synchronized void stop() {
        thread = null;
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    public final void run() {
        Thread self = Thread.currentThread();
        // the reader of the connection just logged in on; closing the connection ends the wait
        PacketReader reader = session.reader;
        while (thread == self) {
            try {
                reader.waitData();
                if (thread != self) {
                    return;
                }
                Packet p = session.readPacket();
                if (p != null) {
                    session.discardPacket();
                    PacketReader.dispatch(p);
                }
            } catch (Throwable t) {
                MainMidlet.log("KA: " + t);
                if (thread == self) {
                    session.halt();
                }
                return;
            }
        }
    }
}
