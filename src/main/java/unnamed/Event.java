package unnamed;

import java.util.Vector;

/**
 * A queue of (listener, token) pairs served in order by its own thread, which is started on the
 * first post and ends when the queue is empty.
 */
public final class Event implements Runnable {
    private final Vector queue = new Vector();
    private Thread worker;

    public final void post(EventListener listener, Object token) {
        synchronized (queue) {
            queue.addElement(new PairKey(listener, token));
            start();
        }
    }

    /**
     * Posts the pair unless an equal one is still queued. With replace, the queued one is dropped
     * and the new one goes to the end instead.
     */
    public final void postUnique(EventListener listener, Object token, boolean replace) {
        synchronized (queue) {
            for (int i = 0; i < queue.size(); i++) {
                if (((PairKey) queue.elementAt(i)).matches(listener, token)) {
                    if (!replace) {
                        return;
                    }
                    queue.removeElementAt(i--);
                }
            }
            queue.addElement(new PairKey(listener, token));
            start();
        }
    }

    private void start() {
        if (worker == null) {
            worker = new Thread(this);
            worker.start();
        }
    }

    public final void run() {
        while (true) {
            PairKey pair;
            synchronized (queue) {
                if (queue.isEmpty()) {
                    worker = null;
                    return;
                }
                pair = (PairKey) queue.elementAt(0);
                queue.removeElementAt(0);
            }
            try {
                pair.first.handleEvent(this, pair.second);
            }
            catch (Throwable e) {
                dzebb.MainMidlet.log("EV: " + e);
            }
        }
    }
}
