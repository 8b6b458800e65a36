package unnamed;

import java.util.Vector;

/**
 * One contact lookup. results stays null until a provider delivers the contacts (a Vector of
 * OutMessage); finish() stores them and wakes a caller waiting on this object.
 */
public final class ContactQuery {
    public Vector results;

    public final synchronized void finish(Vector results) {
        this.results = results;
        this.notifyAll();
    }
}
