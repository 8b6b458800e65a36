/*
 * Timer task that asks the owner's RefreshHandler to refresh on every tick, skipping ticks while
 * the application is suspended.
 */
package unnamed;

import dzebb.MainMidlet;

import java.util.TimerTask;

public final class PollTask extends TimerTask {
    private final RefreshHandler owner;

    public PollTask(RefreshHandler owner) {
        this.owner = owner;
    }

    public final void run() {
        if (!MainMidlet.app.suspended) {
            RefreshHandler.getOwner(this.owner).refresh();
        }

    }
}
