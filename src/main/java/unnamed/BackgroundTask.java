/*
 * A Runnable that passes its owner midlet and item Vector, both fixed at construction, to
 * MainMidlet.processItems each time it runs.
 */
package unnamed;

import java.util.Vector;

import dzebb.MainMidlet;

public final class BackgroundTask implements Runnable {
    private final Vector items;
    private final MainMidlet owner;

    public BackgroundTask(final MainMidlet mainMidlet, final Vector items) {
        this.owner = mainMidlet;
        this.items = items;
    }

    public final void run() {
        MainMidlet.processItems(this.owner, this.items);
    }
}
