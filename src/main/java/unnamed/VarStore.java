package unnamed;

import java.util.Hashtable;

/**
 * Typed values of one owner, each kept under a byte key. A missing value reads as 0, false or
 * null.
 */
public final class VarStore {
    private final Object owner;
    private final Hashtable bytes = new Hashtable();
    private final Hashtable ints = new Hashtable();
    private final Hashtable longs = new Hashtable();
    private final Hashtable bools = new Hashtable();
    private final Hashtable strings = new Hashtable();
    private final Hashtable objects = new Hashtable();

    public VarStore(Object owner) {
        this.owner = owner;
    }

    private static Byte key(byte k) {
        return new Byte(k);
    }

    private static void put(Hashtable table, byte k, Object value) {
        synchronized (table) {
            if (value == null) {
                table.remove(key(k));
            } else {
                table.put(key(k), value);
            }
        }
    }

    public final byte getByte(byte k) {
        Byte v = (Byte) bytes.get(key(k));
        return v == null ? 0 : v.byteValue();
    }

    public final void setByte(byte k, byte value) {
        put(bytes, k, new Byte(value));
    }

    public final int getInt(byte k) {
        Integer v = (Integer) ints.get(key(k));
        return v == null ? 0 : v.intValue();
    }

    public final boolean hasInt(byte k) {
        return ints.containsKey(key(k));
    }

    public final void setInt(byte k, int value) {
        put(ints, k, new Integer(value));
    }

    public final long getLong(byte k) {
        Long v = (Long) longs.get(key(k));
        return v == null ? 0L : v.longValue();
    }

    public final void setLong(byte k, long value) {
        put(longs, k, new Long(value));
    }

    public final boolean getBool(byte k) {
        return bools.containsKey(key(k));
    }

    public final void setBool(byte k, boolean value) {
        put(bools, k, value ? Boolean.TRUE : null);
    }

    public final String getString(byte k) {
        return (String) strings.get(key(k));
    }

    public final void setString(byte k, String value) {
        put(strings, k, value);
    }

    public final Object getObject(byte k) {
        return objects.get(key(k));
    }

    public final void setObject(byte k, Object value) {
        put(objects, k, value);
    }
}
