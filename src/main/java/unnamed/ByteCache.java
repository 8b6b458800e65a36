package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import dzebb.MainMidlet;

/**
 * Image bytes of one page kept across runs, spread over up to maxSize() record stores (slots).
 * Each record is the image URL (UTF) followed by the raw image data as received (4 bytes, then
 * the PNG/JPEG data).
 */
public final class ByteCache {
    private static final int SLOTS = 4;
    private final String name;
    private RecordStore store;

    private ByteCache(String url) {
        this.name = "bc" + Integer.toHexString(url.hashCode());
    }

    public static int maxSize() {
        return SLOTS;
    }

    public static ByteCache open(String url) {
        if (StringUtil.isEmpty(url)) {
            return null;
        }
        return new ByteCache(url);
    }

    /**
     * Opens slot as the store that put writes into, closing the previous one.
     */
    public final void setLimit(int slot) {
        release();
        try {
            store = RecordStore.openRecordStore(name + "_" + slot, true);
        } catch (Exception e) {
            MainMidlet.log("BC.O: " + e);
            store = null;
        }
    }

    /**
     * Bytes still free in the open slot.
     */
    public final int size() {
        try {
            return store == null ? 0 : store.getSizeAvailable();
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Empties every slot of this page.
     */
    public final void reset() {
        release();
        for (int i = 0; i < SLOTS; i++) {
            try {
                RecordStore.deleteRecordStore(name + "_" + i);
            } catch (Exception e) {
            }
        }
    }

    public final void put(String key, byte[] data) {
        if (store == null || key == null || data == null) {
            return;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeUTF(key);
            out.write(data);
            out.close();
            byte[] record = bytes.toByteArray();
            store.addRecord(record, 0, record.length);
        } catch (Exception e) {
            MainMidlet.log("BC.P: " + e);
        }
    }

    public final void release() {
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
            }
            store = null;
        }
    }

    public final boolean hasEntry(String key) {
        Hashtable found = new Hashtable();
        Vector keys = new Vector();
        keys.addElement(key);
        scan(keys, found, false);
        return !found.isEmpty();
    }

    /**
     * Decodes the cached images of pageUrl whose URL is in keys into out. cached is left for the
     * caller.
     */
    public static void fetch(String pageUrl, Vector keys, Hashtable out, Hashtable cached) {
        ByteCache cache = open(pageUrl);
        if (cache != null) {
            cache.scan(keys, out, true);
        }
    }

    /**
     * Puts each record whose key is in keys into out, as a decoded Image or, without decode, as
     * its raw bytes.
     */
    private void scan(Vector keys, Hashtable out, boolean decode) {
        for (int i = 0; i < SLOTS; i++) {
            RecordStore rs = null;
            try {
                rs = RecordStore.openRecordStore(name + "_" + i, false);
                RecordEnumeration e = rs.enumerateRecords(null, null, false);
                while (e.hasNextElement()) {
                    byte[] record = e.nextRecord();
                    DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
                    String key = in.readUTF();
                    if (!keys.contains(key) || out.containsKey(key)) {
                        continue;
                    }
                    int offset = record.length - in.available();
                    byte[] data = new byte[record.length - offset];
                    System.arraycopy(record, offset, data, 0, data.length);
                    if (decode) {
                        Image image = DocumentScreen.loadImage(key, data, true);
                        if (image != null) {
                            out.put(key, image);
                        }
                    } else {
                        out.put(key, data);
                    }
                }
                e.destroy();
            } catch (Exception e) {
                // A missing slot ends nothing: later slots may still exist.
            } finally {
                if (rs != null) {
                    try {
                        rs.closeRecordStore();
                    } catch (Exception e) {
                    }
                }
            }
        }
    }
}
