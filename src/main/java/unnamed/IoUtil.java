package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Stream and byte helpers shared by the packet, page and record codecs.
 *
 * Encodings (all big-endian); every alias below maps to exactly one of them:
 * - byte: 1 raw byte.
 * - short: 2 bytes. Counts (writeCount/readCount) use the varint below.
 * - int: 4 bytes. long: 8 bytes.
 * - varint: 7-bit groups, most significant first, bit 0x80 = more follows; a value is taken as
 *   unsigned 32 bits, so -1 takes 5 bytes. Values under 128 are one byte, equal to the value.
 * - bytes: varint length, then the data. This is also the field-value form, so
 *   writeByte(n) followed by n raw bytes reads back as one value.
 * - small bytes: 1-byte length (0-255), then the data.
 * - long bytes: int length, then the data.
 * - field block: 1-byte count, then count x (1-byte tag, bytes value) handed to applyField.
 * - section / payload: a 1-byte encoding flag (0 = plain) before the rest of the packet.
 */
public final class IoUtil {
    public static Runtime runtime = Runtime.getRuntime();

    private static final BoundedRandom random = new BoundedRandom();
    private static int requestId;
    private static String lastName;

    // ---- single-byte, short, int, long

    public static int readByte(InputStream in) throws IOException {
        int b = in.read();
        if (b < 0) {
            throw new EOFException();
        }
        return b;
    }

    public static void writeByte(OutputStream out, int b) throws IOException {
        out.write(b);
    }

    public static int readShort(InputStream in) throws IOException {
        return (readByte(in) << 8) | readByte(in);
    }

    public static void writeShort(OutputStream out, int v) throws IOException {
        out.write(v >> 8);
        out.write(v);
    }

    public static int readInt(InputStream in) throws IOException {
        return (readByte(in) << 24) | (readByte(in) << 16) | (readByte(in) << 8) | readByte(in);
    }

    public static void writeInt(OutputStream out, int v) throws IOException {
        out.write(v >> 24);
        out.write(v >> 16);
        out.write(v >> 8);
        out.write(v);
    }

    public static void writeInt(OutputStream out, Integer v) throws IOException {
        writeInt(out, v.intValue());
    }

    public static long readUnsigned(InputStream in) throws IOException {
        return readInt(in) & 0xFFFFFFFFL;
    }

    public static long readLong(InputStream in) throws IOException {
        return ((long) readInt(in) << 32) | (readInt(in) & 0xFFFFFFFFL);
    }

    public static void writeLong(OutputStream out, long v) throws IOException {
        writeInt(out, (int) (v >> 32));
        writeInt(out, (int) v);
    }

    public static void writeLength(OutputStream out, int length) throws IOException {
        writeInt(out, length);
    }

    // ---- varint and counts

    public static int readVarint(InputStream in) throws IOException {
        int value = 0;
        int b;
        do {
            b = readByte(in);
            value = (value << 7) | (b & 0x7F);
        } while ((b & 0x80) != 0);
        return value;
    }

    /** Reads a varint at pos[0] and advances pos[0] past it. */
    public static int readVarint(byte[] data, int[] pos) {
        int value = 0;
        int b;
        do {
            b = data[pos[0]++];
            value = (value << 7) | (b & 0x7F);
        } while ((b & 0x80) != 0);
        return value;
    }

    public static int readVarInt(byte[] data) {
        return readVarint(data, new int[1]);
    }

    public static void writeVarint(OutputStream out, int v) throws IOException {
        int shift = 28;
        while (shift > 0 && (v >>> shift) == 0) {
            shift -= 7;
        }
        for (; shift > 0; shift -= 7) {
            out.write(0x80 | ((v >>> shift) & 0x7F));
        }
        out.write(v & 0x7F);
    }

    /** A list of texts: a count, then each text as bytes. */
    public static String[] readStrings(byte[] data) throws IOException {
        ByteArrayInputStream in = new ByteArrayInputStream(data);
        String[] list = new String[readCount(in)];
        for (int i = 0; i < list.length; i++) {
            list[i] = StringUtil.fromBytes(readBytes(in));
        }
        return list;
    }

    public static int readCount(InputStream in) {
        try {
            return readVarint(in);
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
    }

    public static void writeCount(OutputStream out, int count) throws IOException {
        writeVarint(out, count);
    }

    public static int toLength(int available) {
        return Math.max(0, available);
    }

    // ---- length-prefixed byte arrays

    public static byte[] readBytes(InputStream in) throws IOException {
        byte[] data = new byte[readVarint(in)];
        readFully(in, data);
        return data;
    }

    public static void writeBytes(OutputStream out, byte[] data) throws IOException {
        if (data == null) {
            data = new byte[0];
        }
        writeVarint(out, data.length);
        out.write(data);
    }

    public static void writeBytes(OutputStream out, String s) throws IOException {
        writeBytes(out, StringUtil.toBytes(s));
    }

    public static String readString(InputStream in) throws IOException {
        return StringUtil.fromBytes(readBytes(in));
    }

    public static byte[] readSmallBlock(InputStream in) throws IOException {
        byte[] data = new byte[readByte(in)];
        readFully(in, data);
        return data;
    }

    public static void writeSmallBlock(OutputStream out, byte[] data) throws IOException {
        int n = data == null ? 0 : Math.min(255, data.length);
        out.write(n);
        if (n > 0) {
            out.write(data, 0, n);
        }
    }

    public static byte[] readLongBytes(InputStream in) throws IOException {
        byte[] data = new byte[readInt(in)];
        readFully(in, data);
        return data;
    }

    public static void writeLongBytes(OutputStream out, byte[] data) throws IOException {
        if (data == null) {
            data = new byte[0];
        }
        writeInt(out, data.length);
        out.write(data);
    }

    // Other names the codecs use for the "bytes" form.
    public static byte[] readChunk(InputStream in) throws IOException { return readBytes(in); }
    public static byte[] readBlock(InputStream in) throws IOException { return readBytes(in); }
    public static byte[] readData(InputStream in) throws IOException { return readBytes(in); }
    public static byte[] readText(InputStream in) throws IOException { return readBytes(in); }
    public static Object readObject(InputStream in) throws IOException { return readBytes(in); }
    public static void writeChunk(OutputStream out, byte[] data) throws IOException { writeBytes(out, data); }
    public static void writeBlock(OutputStream out, byte[] data) throws IOException { writeBytes(out, data); }
    public static void writeData(OutputStream out, byte[] data) throws IOException { writeBytes(out, data); }
    public static void writeText(OutputStream out, byte[] data) throws IOException { writeBytes(out, data); }
    public static void writeString(OutputStream out, byte[] data) throws IOException { writeBytes(out, data); }
    public static void writeLengthPrefixed(OutputStream out, byte[] data) throws IOException { writeBytes(out, data); }
    public static void writeSmallBytes(OutputStream out, byte[] data) throws IOException { writeSmallBlock(out, data); }

    public static void writeRaw(OutputStream out, byte[] data) throws IOException {
        if (data != null) {
            out.write(data);
        }
    }

    public static void readFully(InputStream in, byte[] buf) throws IOException {
        int off = 0;
        while (off < buf.length) {
            int n = in.read(buf, off, buf.length - off);
            if (n < 0) {
                throw new EOFException();
            }
            off += n;
        }
    }

    public static byte[] readRemaining(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[512];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    public static void skip(DataInputStream in, int count) throws IOException {
        while (count > 0) {
            long n = in.skip(count);
            if (n <= 0) {
                if (in.read() < 0) {
                    return;
                }
                n = 1;
            }
            count -= n;
        }
    }

    public static byte[] toByteArray(ByteArrayOutputStream out) {
        return out.toByteArray();
    }

    public static byte[] toBytes(ByteArrayOutputStream out) {
        return out.toByteArray();
    }

    public static byte[] allocate(int size) {
        return new byte[size];
    }

    // ---- sections: a flag byte before the packet body (0 = plain)

    public static InputStream unwrap(InputStream in) throws IOException {
        in.read();
        return in;
    }

    public static InputStream openPayload(InputStream in) throws IOException {
        return unwrap(in);
    }

    public static InputStream openSection(InputStream in) throws IOException {
        return unwrap(in);
    }

    public static InputStream readSubStream(InputStream in) throws IOException {
        return unwrap(in);
    }

    public static InputStream buffered(ByteArrayInputStream in) {
        return in;
    }

    // ---- typed vectors (AckWaiter): a count, then per element a type byte and its value

    public static void writeVector(OutputStream out, Vector v) throws IOException {
        writeCount(out, v.size());
        for (int i = 0; i < v.size(); i++) {
            Object o = v.elementAt(i);
            if (o instanceof Integer) {
                out.write(1);
                writeInt(out, ((Integer) o).intValue());
            } else if (o instanceof Long) {
                out.write(2);
                writeLong(out, ((Long) o).longValue());
            } else if (o instanceof Byte) {
                out.write(3);
                out.write(((Byte) o).byteValue());
            } else if (o instanceof String) {
                out.write(4);
                writeBytes(out, StringUtil.toBytes((String) o));
            } else if (o instanceof byte[]) {
                out.write(5);
                writeBytes(out, (byte[]) o);
            } else if (o instanceof Boolean) {
                out.write(6);
                out.write(((Boolean) o).booleanValue() ? 1 : 0);
            } else if (o instanceof ByteKeyedTable) {
                out.write(7);
                ((ByteKeyedTable) o).writeTo(out);
            } else {
                out.write(0);
            }
        }
    }

    public static void readVector(InputStream in, Vector v) throws IOException {
        int n = readVarint(in);
        for (int i = 0; i < n; i++) {
            Object o = null;
            switch (readByte(in)) {
                case 1: o = new Integer(readInt(in)); break;
                case 2: o = new Long(readLong(in)); break;
                case 3: o = new Byte((byte) readByte(in)); break;
                case 4: o = StringUtil.fromBytes(readBytes(in)); break;
                case 5: o = readBytes(in); break;
                case 6: o = new Boolean(readByte(in) != 0); break;
                case 7: o = new ByteKeyedTable(in); break;
            }
            v.addElement(o);
        }
    }

    // ---- field blocks

    /** Reads one field block into target (a Widget, a BaseScreen or a PacketListener); null skips it. */
    public static void readInto(InputStream in, Object target) {
        try {
            int count = readByte(in);
            for (int i = 0; i < count; i++) {
                byte tag = (byte) readByte(in);
                byte[] value = readBytes(in);
                if (target instanceof Widget) {
                    ((Widget) target).applyField(tag, value);
                } else if (target instanceof BaseScreen) {
                    ((BaseScreen) target).applyField(tag, value);
                } else if (target instanceof PacketListener) {
                    ((PacketListener) target).applyField(tag, value);
                }
            }
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
    }

    public static void readFields(InputStream in, Object target) {
        readInto(in, target);
    }

    public static void readProperties(InputStream in, Object target) {
        readInto(in, target);
    }

    public static void skipBlock(InputStream in, Object handler) {
        readInto(in, null);
    }

    /** Saves image bytes (photo.save's reply, a stored image) to a new file; screen reports it. */
    public static void loadInto(byte[] data, Object screen) {
        if (data != null && screen instanceof BaseScreen) {
            new ImageSaver(data, null, (BaseScreen) screen).start();
        }
    }

    // ---- numbers inside byte arrays (big-endian, any length)

    public static long toLong(byte[] b) {
        long v = 0;
        for (int i = 0; b != null && i < b.length; i++) {
            v = (v << 8) | (b[i] & 0xFF);
        }
        return v;
    }

    public static int toInt(byte[] b) { return (int) toLong(b); }
    public static int bytesToInt(byte[] b) { return toInt(b); }
    public static int decodeInt(byte[] b) { return toInt(b); }
    public static int decodeFlags(byte[] b) { return toInt(b); }
    public static int readInt(byte[] b) { return toInt(b); }
    public static long readLong(byte[] b) { return toLong(b); }
    public static long decodeLong(byte[] b) { return toLong(b); }
    public static long decodeSeconds(byte[] b) { return toLong(b); }

    /** The short at offset off. */
    public static int readShort(byte[] b, int off) {
        return (short) (((b[off] & 0xFF) << 8) | (b[off + 1] & 0xFF));
    }

    public static int bytesToIntAt(byte[] b, int off) {
        return readShort(b, off);
    }

    public static byte[] encodeShort(short v) {
        return new byte[] {(byte) (v >> 8), (byte) v};
    }

    public static byte[] shortToBytes(short v) {
        return encodeShort(v);
    }

    public static byte[] encodeInt(int v) {
        return new byte[] {(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v};
    }

    public static byte[] intToBytes(int v) {
        return encodeInt(v);
    }

    public static byte[] encodeLong(long v) {
        byte[] b = new byte[8];
        for (int i = 7; i >= 0; i--) {
            b[i] = (byte) v;
            v >>= 8;
        }
        return b;
    }

    public static int toUnsigned(byte b) {
        return b & 0xFF;
    }

    // ---- misc

    public static boolean bytesEqual(byte[] a, byte[] b) {
        if (a == null || b == null) {
            return a == b;
        }
        if (a.length != b.length) {
            return false;
        }
        for (int i = 0; i < a.length; i++) {
            if (a[i] != b[i]) {
                return false;
            }
        }
        return true;
    }

    public static boolean equal(Object a, Object b) {
        return a == b || (a != null && a.equals(b));
    }

    /** True when the packet came in on the given (current) connection; one that came over HTTP
     *  (Transport) has none, and is taken while there is no connection. */
    public static boolean isForConnection(Object packet, Object connection) {
        return packet instanceof Packet && ((Packet) packet).connection == connection;
    }

    public static void appendAll(Vector to, Vector from) {
        for (int i = 0; from != null && i < from.size(); i++) {
            to.addElement(from.elementAt(i));
        }
    }

    public static String getAt(String[] a, int i) {
        return a != null && i >= 0 && i < a.length ? a[i] : null;
    }

    public static int indexOfString(String[] a, String s) {
        for (int i = 0; a != null && i < a.length; i++) {
            if (StringUtil.isEqual(a[i], s)) {
                return i;
            }
        }
        return -1;
    }

    public static synchronized int nextRequestId() {
        return ++requestId;
    }

    public static int randomInt(int bound) {
        return bound > 0 ? random.nextBounded(bound) : 0;
    }

    public static int divide(int a, int b) {
        return b == 0 ? 0 : a / b;
    }

    public static int toKb(int bytes) {
        return (bytes + 1023) / 1024;
    }

    public static int toKilobytes(int bytes) {
        return toKb(bytes);
    }

    public static boolean contains(int px, int py, int x, int y, int w, int h) {
        return px >= x && py >= y && px < x + w && py < y + h;
    }

    /** Drops cached layout data before a batch of widget changes. */
    public static void clear() {
        System.gc();
    }

    public static BaseScreen screenOf(Object o) {
        return o instanceof BaseScreen ? (BaseScreen) o : null;
    }

    private static String pad2(int n) {
        return n < 10 ? "0" + n : String.valueOf(n);
    }

    /** The current time as HH:MM:SS. */
    public static String currentTime() {
        Calendar c = Calendar.getInstance();
        return pad2(c.get(Calendar.HOUR_OF_DAY)) + ":" + pad2(c.get(Calendar.MINUTE)) + ":" + pad2(c.get(Calendar.SECOND));
    }

    /** Free and total heap in KB, e.g. "M:120/512"; limit caps the free figure. */
    public static String formatStatus(int limit) {
        long free = Math.min(limit, runtime.freeMemory());
        return "M:" + (free / 1024) + "/" + (runtime.totalMemory() / 1024);
    }

    /** A file name from the current time, yyyyMMdd_HHmmss; remembered for lastName(). */
    public static String timestampName() {
        Calendar c = Calendar.getInstance();
        lastName = c.get(Calendar.YEAR) + pad2(c.get(Calendar.MONTH) + 1) + pad2(c.get(Calendar.DAY_OF_MONTH))
                + "_" + pad2(c.get(Calendar.HOUR_OF_DAY)) + pad2(c.get(Calendar.MINUTE)) + pad2(c.get(Calendar.SECOND));
        return lastName;
    }

    public static String lastName() {
        return lastName != null ? lastName : timestampName();
    }

    // ---- images

    /** Scales down (never up) to at most maxWidth, keeping the aspect ratio. */
    public static Image scaleImage(Image img, int maxWidth) {
        if (img == null || maxWidth <= 0 || img.getWidth() <= maxWidth) {
            return img;
        }
        return scaleToWidth(img, maxWidth);
    }

    /** Scales to the given width (nearest neighbour), keeping the aspect ratio. */
    public static Image scaleToWidth(Image img, int width) {
        if (img == null || width <= 0 || img.getWidth() == width) {
            return img;
        }
        int sw = img.getWidth();
        int sh = img.getHeight();
        int height = Math.max(1, sh * width / sw);
        int[] src = new int[sw];
        int[] dst = new int[width * height];
        for (int y = 0; y < height; y++) {
            img.getRGB(src, 0, sw, 0, y * sh / height, sw, 1);
            for (int x = 0; x < width; x++) {
                dst[y * width + x] = src[x * sw / width];
            }
        }
        return Image.createRGBImage(dst, width, height, true);
    }

    /**
     * Makes entry.icon a copy of the image in entry.data no wider or taller than maxSide. MIDP has
     * no image encoder, so entry.data itself stays as it is; maxBytes is not enforced.
     */
    public static void limitSize(FileEntry entry, int maxBytes, int maxSide) {
        if (entry == null || entry.data == null) {
            return;
        }
        try {
            Image img = Image.createImage(entry.data, 0, entry.data.length);
            int w = img.getWidth();
            int h = img.getHeight();
            if (w > maxSide || h > maxSide) {
                img = scaleToWidth(img, w >= h ? maxSide : Math.max(1, w * maxSide / h));
            }
            entry.icon = img;
        } catch (Throwable t) {
        }
    }

    public static void resize(FileEntry entry, int maxBytes, int maxSide) {
        limitSize(entry, maxBytes, maxSide);
    }

    // ---- drawing

    /** A box: fill, top/left edge, bottom/right edge and an inner top/left highlight; -1 skips a colour. */
    public static void drawBox(Graphics g, int x, int y, int w, int h, int topLeft, int bottomRight, int fill, int inner) {
        if (fill >= 0) {
            g.setColor(fill);
            g.fillRect(x, y, w, h);
        }
        if (topLeft >= 0) {
            g.setColor(topLeft);
            g.drawLine(x, y, x + w - 1, y);
            g.drawLine(x, y, x, y + h - 1);
        }
        if (bottomRight >= 0) {
            g.setColor(bottomRight);
            g.drawLine(x, y + h - 1, x + w - 1, y + h - 1);
            g.drawLine(x + w - 1, y, x + w - 1, y + h - 1);
        }
        if (inner >= 0) {
            g.setColor(inner);
            g.drawLine(x + 1, y + 1, x + w - 2, y + 1);
            g.drawLine(x + 1, y + 1, x + 1, y + h - 2);
        }
    }

    /** An outline (or -1 to skip) and a one-pixel shadow on the right and bottom. */
    public static void drawShadow(Graphics g, int x, int y, int w, int h, int border, int fill, int shadow) {
        if (fill >= 0) {
            g.setColor(fill);
            g.fillRect(x, y, w, h);
        }
        if (border >= 0) {
            g.setColor(border);
            g.drawRect(x, y, w - 1, h - 1);
        }
        if (shadow >= 0) {
            g.setColor(shadow);
            g.drawLine(x + 1, y + h, x + w, y + h);
            g.drawLine(x + w, y + 1, x + w, y + h);
        }
    }

    /** A spinner of eight dots in the middle of the screen, turning with the clock. */
    public static void drawSpinner(Graphics g, DocumentScreen screen) {
        int cx = BaseScreen.screenWidth / 2;
        int cy = BaseScreen.screenHeight / 2;
        int r = 10;
        int step = (int) ((System.currentTimeMillis() / 100) % 8);
        int[] dx = {0, 7, 10, 7, 0, -7, -10, -7};
        int[] dy = {-10, -7, 0, 7, 10, 7, 0, -7};
        for (int i = 0; i < 8; i++) {
            int shade = ((i - step + 8) % 8) * 28;
            g.setColor(shade, shade, shade);
            g.fillArc(cx + dx[i] * r / 10 - 2, cy + dy[i] * r / 10 - 2, 5, 5, 0, 360);
        }
    }
}
