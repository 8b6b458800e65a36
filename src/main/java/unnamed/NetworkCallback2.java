/*
 * Callbacks and cache operations that transfers use: requesting a connection or url into a result
 * array, list and notify events, storing and loading by key, and snapshots.
 */
package unnamed;

public interface NetworkCallback2 {
    void onRequest(NetworkCallback callback, String name, int size, Object[] result);

    void onList(NetworkCallback callback, String[] names, int count);

    void onListRemoved(NetworkCallback callback, String[] names, int count);

    void onNotify(NetworkCallback callback, String url, int code, String path);

    void store(String key, Object[] result);

    void load(String key, Object[] result);

    void saveData(byte[] data, String key);

    byte[] getSnapshot();

    boolean isEnabled();
}
