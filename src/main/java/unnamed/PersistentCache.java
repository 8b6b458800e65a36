package unnamed;

import dzebb.MainMidlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Vector;

/**
 * Keeps a persistent list of key/value entries. Disregards duplicates.
 * Access should be synchronized on the entries Vector.
 */
public final class PersistentCache implements Callback {

    /**
     * Single instance. The constructor assigns and registers itself, and getInstance is
     * synchronized so only one is built.
     */
    private static PersistentCache instance;

    private String storeName = "";

    /**
     * Cached entries
     */
    public Vector entries = new Vector();

    private PersistentCache() {
        instance = this;
        // Registered as a callback so onComplete can write the entries to the store.
        MainMidlet.callbacks.add(this);
    }

    public static synchronized PersistentCache getInstance() {
        if (instance == null) {
            new PersistentCache();
        }
        return instance;
    }

    /**
     * Clears the entries and selects the store for the given suffix.
     */
    public final void open(final String suffix) {
        synchronized (entries) {
            entries.removeAllElements();
        }
        // Only selects the store. Entries stay empty until load is called.
        storeName = "PCacheEx" + suffix;
    }

    /**
     * Remove all entries whose value matches the given name.
     */
    public final void removeByName(final String name) {
        if (MainMidlet.cacheDisabled) return;

        synchronized (entries) {
            for (int i = 0; i < entries.size(); i++) {
                KeyValuePair entry = (KeyValuePair) entries.elementAt(i);
                // Stepping i back makes the element that shifted into slot i get checked too.
                if (StringUtil.sameText(entry.value, name)) {
                    entries.removeElementAt(i);
                    i--;
                }
            }
        }
    }

    /**
     * Records an entry, or updates the value of an equal one already present.
     */
    public final void addEntry(final KeyValuePair entry) {
        if (MainMidlet.cacheDisabled) return;
        // If either field is blank, just return
        if (StringUtil.isEmpty(entry.key) || StringUtil.isEmpty(entry.value))
            return;

        // Don't bother adding duplicate
        synchronized (entries) {
            KeyValuePair existing = null;
            int index;
            if ((index = entries.indexOf(entry)) >= 0) {
                existing = (KeyValuePair) entries.elementAt(index);
            }
            // Add to list only if it's new
            if (existing == null) {
                entries.addElement(entry);
            }
            else {
                // Delete the store of the replaced value
                if (!StringUtil.isEmpty(existing.value) &&
                        !existing.value.equals(entry.value)) {
                    // When an existing entry's value changes, the store named by the old value is
                    // deleted before the value is replaced. An unchanged value keeps its store.
                    PersistentStore.deleteStoreGuarded(existing.value, true);
                }
                existing.value = entry.value;
            }
        }
    }

    public final void onComplete() {
        if (MainMidlet.cacheDisabled) return;

        synchronized (entries) {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            // Write the records
            for (int i = 0; i < entries.size(); i++) {
                KeyValuePair entry = (KeyValuePair) entries.elementAt(i);
                // Entries are written back to back with no count; load reads until the stream is
                // exhausted.
                entry.writeTo(os);
            }

            // Write the cache contents to store
            PersistentStore.writeStoreGuarded(storeName, os.toByteArray(), true);
        }
    }

    /**
     * Reads the entries back from the store and registers each one.
     */
    public final void load() {
        if (MainMidlet.cacheDisabled) return;

        synchronized (entries) {
            final long startTime = System.currentTimeMillis();
            byte[] data;
            if ((data = PersistentStore.readStoreGuarded(storeName, true)) == null || data.length <= 0) {
                return;
            }

            ByteArrayInputStream is = new ByteArrayInputStream(data);

            while (is.available() > 0) {
                KeyValuePair entry;
                // Entries with an empty key or value are dropped on load.
                if (!StringUtil.isEmpty((entry = new KeyValuePair(is)).key) &&
                        !StringUtil.isEmpty(entry.value)) {

                    entries.addElement(entry);
                    RecordCache.register(entry.key, entry.value);
                }
            }
            // Trimmed once, after every entry has been registered.
            RecordCache.trimAll();
            final long elapsed = System.currentTimeMillis() - startTime;
            MainMidlet.log("PBFS: " + elapsed);
        }
    }
}
