/*
 * Maps single-byte keys to values held in two parallel arrays of equal length, read from or
 * written to a stream as a count byte followed by key and value pairs.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class ByteKeyedTable {
    private byte[] keys;
    private Object[] values;

    public ByteKeyedTable(InputStream in) throws IOException {
        int count = in.read();
        keys = new byte[count];
        values = new Object[count];
        for (int i = 0; i < count; ++i) {
            keys[i] = (byte) in.read();
            values[i] = IoUtil.readObject(in);
        }
    }

    public ByteKeyedTable(byte[] keys, Object[] values) {
        this.keys = keys;
        this.values = values;
    }

    public void writeTo(OutputStream out) throws IOException {
        // The count goes out as one byte, so the stream format holds up to 255 entries.
        out.write(keys.length);
        for (int i = 0; i < keys.length; ++i) {
            out.write(keys[i]);
            // Every value must be a byte array here, or the cast fails.
            IoUtil.writeBytes(out, (byte[]) values[i]);
        }
    }

    public byte[] get(int key) {
        // Uses a linear scan where the first matching key wins, and returns null when no key
        // matches.
        for (int i = 0; i < values.length; ++i) {
            if (keys[i] == key) {
                return (byte[]) values[i];
            }
        }

        return null;
    }
}
