package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Key/value strings for the script db.* calls. The key is the script's name plus the page URL.
 * save/load/clear persist all pairs in one record store (record store names are limited to 32
 * characters, too short for the keys); the mem* calls keep the pairs only in memory.
 */
public final class DbStore {
    private static final String STORE_NAME = "SCRIPT_DB";
    private static Hashtable stored;
    private static final Hashtable memory = new Hashtable();

    private static Hashtable stored() {
        if (stored == null) {
            stored = new Hashtable();
            byte[] data = PersistentStore.readStore(STORE_NAME);
            if (data != null) {
                try {
                    DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                    int count = in.readInt();
                    for (int i = 0; i < count; ++i) {
                        String key = in.readUTF();
                        stored.put(key, in.readUTF());
                    }
                } catch (Exception e) {
                    dzebb.MainMidlet.log("DB.L: " + e);
                }
            }
        }
        return stored;
    }

    private static void flush() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(stored.size());
            for (Enumeration keys = stored.keys(); keys.hasMoreElements();) {
                String key = (String)keys.nextElement();
                out.writeUTF(key);
                out.writeUTF((String)stored.get(key));
            }
            out.flush();
            PersistentStore.writeStore(STORE_NAME, bytes.toByteArray());
        } catch (Exception e) {
            dzebb.MainMidlet.log("DB.S: " + e);
        }
    }

    public static synchronized void save(String key, String value) {
        if (value == null) {
            stored().remove(key);
        } else {
            stored().put(key, value);
        }
        flush();
    }

    /**
     * "" when nothing is stored under the key.
     */
    public static synchronized String load(String key) {
        return StringUtil.nonNull((String)stored().get(key));
    }

    public static synchronized void clear(String key) {
        if (stored().remove(key) != null) {
            flush();
        }
    }

    public static void memSave(String key, String value) {
        if (value == null) {
            memory.remove(key);
        } else {
            memory.put(key, value);
        }
    }

    public static String memLoad(String key) {
        return StringUtil.nonNull((String)memory.get(key));
    }

    public static void memClear(String key) {
        memory.remove(key);
    }
}
