/*
 * Reloads the main menu over and over on a background thread, logging before and after each
 * reload. Between reloads it waits on the shared lock for the poll interval from settings, or for
 * 90 seconds once the active view exists and reports its images ready. stop clears running and
 * wakes the waiting thread. start replaces the thread reference.
 */
package unnamed;

import dzebb.MainMidlet;

final public class HeartbeatTask implements Runnable {
    public Object lock = new Object();
    public volatile boolean running = true;
    // the thread of the latest start; an older thread still waking from stop leaves
    private volatile Thread thread;

    final public void start() {
        running = true;
        (thread = new Thread(this)).start();
    }

    final public void stop() {
        synchronized (lock) {
            running = false;
            lock.notifyAll();
        }
    }
        
    final public void run() {
        int n = 0;

        while (running && thread == Thread.currentThread()) {
            n++;
            MainMidlet.core.log("P" + n + "-1");
            MainMenu.getInstance().reload();
            MainMidlet.core.log("P" + n + "-2");

            synchronized (lock) {
                try {
                    long interval;
                    if (MainMenu.getInstance().getActiveView() == null || !MainMenu.getInstance().getActiveView().imagesReady()) {
                        interval = MainMidlet.core.settings.pollInterval;
                    } else {
                        interval = 90000;
                    }
                    lock.wait(interval);
                } catch (Exception e) {
                }
            }

            // Checked again after the wait, so a stop or a newer start ends the loop before
            // another reload.
            if (!running || thread != Thread.currentThread()) {
                break;
            }
        }
    }
}
