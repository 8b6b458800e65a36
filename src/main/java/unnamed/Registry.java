package unnamed;

import java.util.Hashtable;

/**
 * Maps page URLs to the ScreenEntry of the document showing them.
 */
public final class Registry {
    private static Registry instance;
    public Hashtable entries = new Hashtable();

    public static synchronized Registry getInstance() {
        if (instance == null) {
            instance = new Registry();
        }
        return instance;
    }
}
