package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import dzebb.MainMidlet;

/**
 * Manages loading and storing of the MoConfig record.
 *
 */
public final class ConfigStore {

    /**
     * Every access locks on this table. Record layout: an int count, then each key as a small
     * block and each value as a block.
     */
    private static Hashtable cache = new Hashtable();
    private static boolean batching = false;

    private ConfigStore() {
    }

    /**
     * Load the configuration record, parse it and load it into the hashtable.
     */
    public static void loadConfig() {
        // Cleared first, so a missing or empty record leaves an empty configuration.
        synchronized (cache) {
            cache.clear();
            ByteArrayInputStream is = null;
            // Assume no data if we can't read it
            byte[] data;
            if ((data = PersistentStore.readStoreGuarded("MoConfig", true)) == null || data.length == 0) {
                return;
            }
            // Set up the stream to read from the record store
            is = new ByteArrayInputStream(data);
            try {
                // Read data into hashtable
                int size = IoUtil.readInt(is);
                // If a read error occurs partway, the entries read before it stay loaded.
                for (int i = 0; i < size; i++) {
                    String key = StringUtil.fromBytes(IoUtil.readSmallBlock(is));
                    String value = StringUtil.fromBytes(IoUtil.readBlock(is));
                    cache.put(key, value);
                }
            }
            catch (Exception e) {
                MainMidlet.log("CS.I: " + e);
            }
            // Close the stream
            try {
                is.close();
            }
            catch (Exception e) {
                // Ignore
            }
        }
    }

    /**
     * Start batching stores.
     */
    public static void beginBatch() {
        // While batching, putAndSave only updates memory, and endBatch writes the whole table
        // once.
        batching = true;
    }

    /**
     * Flush configs
     */
    public static void endBatch() {
        batching = false;
        flushConfig();
    }

    /**
     * Save the configuration record.
     */
    private static void flushConfig() {
        // The whole table is rewritten on every save. The count comes first and must match the
        // number of pairs written.
        synchronized (cache) {
            // Initialize streams
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            Enumeration enumeration = cache.keys();
            // Write data from hashtable to the output stream
            try {
                IoUtil.writeInt(os, cache.size());
                // Write key/value pairs
                while (enumeration.hasMoreElements()) {
                    String key = (String) enumeration.nextElement();
                    String value = (String) cache.get(key);
                    IoUtil.writeSmallBlock(os, StringUtil.toBytes(key));
                    IoUtil.writeBlock(os, StringUtil.toBytes(value));
                }
            }
            catch (Exception e) {
                MainMidlet.log("CS.S: " + e);
            }
            // Write the record
            try {
                PersistentStore.writeStoreGuarded("MoConfig", IoUtil.toByteArray(os), true);
            }
            catch (Exception e) {
                MainMidlet.log("CS.S2: " + e);
            }
        }
    }

    /**
     * Set an entry in the configuration and save it right away unless batching.
     */
    public static void putAndSave(String key, String value) {
        synchronized (cache) {
            cache.put(key, value);
            // If in batching mode, don't try to flush
            if (!batching) {
                flushConfig();
            }
        }
    }

    /**
     * Get a string value from the configuration, with the empty string
     * as default.
     */
    public static String getValue(String key) {
        return getValueOrDefault(key, "");
    }

    /**
     * Get a string value from the configuration, or the given default.
     */
    public static String getValueOrDefault(String key, String def) {
        String value;
        synchronized (cache) {
            // A missing key returns def.
            value = StringUtil.orDefault((String) cache.get(key), def);
        }
        return value;
    }
}
