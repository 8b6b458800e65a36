package unnamed;

import java.util.TimerTask;

/**
 * Fires on its timer even while the app is suspended, but refreshes only when it is not.
 */
public final class PollTask extends TimerTask {
    private final RefreshHandler owner;

    public PollTask(RefreshHandler owner) {
        this.owner = owner;
    }

    public final void run() {
        if (!dzebb.AppCore.app.suspended) {
            RefreshHandler.getOwner(this.owner).refresh();
        }

    }
}
