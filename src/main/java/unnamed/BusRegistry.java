package unnamed;

/**
 * Access to the file service (CacheSession) for code that stores files or reads the cache from
 * it.
 */
public final class BusRegistry {
    private static BusRegistry instance;

    private BusRegistry() {
    }

    public static synchronized BusRegistry getInstance() {
        if (instance == null) {
            instance = new BusRegistry();
        }
        return instance;
    }

    public static boolean isAvailable() {
        return CacheSession.available();
    }

    public static NetworkCallback2 getBus() {
        return CacheSession.getClient(true);
    }

    /**
     * Writes data to a file called name in the photos folder.
     */
    public final void save(byte[] data, String name) {
        CacheSession.getInstance().saveData(data, name);
    }
}
