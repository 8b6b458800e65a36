package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Stored-message reads, hit tests and record ids, plus the list of forms waiting for recipients.
 */
public final class BufferPool {
    private static BufferPool instance;
    private static int lastId;

    /** Forms that asked for recipients, in order. */
    public final Vector waiting = new Vector();

    public static synchronized BufferPool getInstance() {
        if (instance == null) {
            instance = new BufferPool();
        }
        return instance;
    }

    public void register(SmsSender sender) {
        if (!waiting.contains(sender)) {
            waiting.addElement(sender);
        }
    }

    public static synchronized int nextId() {
        return ++lastId;
    }

    public static boolean inside(int px, int py, int x, int y, int w, int h) {
        return IoUtil.contains(px, py, x, y, w, h);
    }

    public static boolean isInside(int px, int py, int x, int y, int w, int h) {
        return IoUtil.contains(px, py, x, y, w, h);
    }

    public static void load(InputStream in, PageSwitcher target) {
        IoUtil.readInto(in, target);
    }

    /** A name: small bytes (1-byte length). */
    public static byte[] readHeader(InputStream in) throws IOException {
        return IoUtil.readSmallBlock(in);
    }

    /** A payload: long bytes (int length). */
    public static byte[] readBytes(InputStream in) throws IOException {
        return IoUtil.readLongBytes(in);
    }

    /** A text: bytes (varint length). */
    public static byte[] readText(InputStream in) throws IOException {
        return IoUtil.readBytes(in);
    }
}
