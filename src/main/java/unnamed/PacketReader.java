package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.io.Connection;

import dzebb.MainMidlet;

/**
 * Reads frames off the connection (see Packet for the layout) and hands each service packet to
 * the decoder registered for its service id.
 *
 * After readHeader, length is the number of body bytes not read yet; reads through this stream
 * never go past the current frame.
 */
public final class PacketReader extends InputStream {

    private static Hashtable decoders = new Hashtable();

    private InputStream in;

    public Connection connection;

    public int length;

    public int bytesRead;

    public DecodeOptions options;

    /**
     * A byte taken off the stream by waitData and not read yet, or -1.
     */
    private int peeked = -1;

    public PacketReader(InputStream in, Connection connection) {
        this.in = in;
        this.connection = connection;
    }

    public static void register(int serviceId, MessageDecoder decoder) {
        decoders.put(new Integer(serviceId), decoder);
    }

    /**
     * Decodes the payload with the decoder of the packet's service id, stamps the result with
     * the connection it came from and passes it to the decoder's handle with the request key.
     * Packets without a decoder, and payloads that fail to decode, are logged and dropped.
     */
    public static void dispatch(Packet p) {
        MessageDecoder decoder = (MessageDecoder) decoders.get(new Integer(p.serviceId));
        if (decoder == null) {
            MainMidlet.log("PR.ND: " + p.type + "/" + p.serviceId);
            return;
        }
        Packet decoded;
        try {
            decoded = decoder.decode(p.serviceId, p.stream);
        } catch (Exception e) {
            MainMidlet.log("PR.DE: " + p.serviceId + " " + e);
            return;
        }
        if (decoded == null) {
            return;
        }
        decoded.sync();
        decoded.serviceId = p.serviceId;
        decoded.key = p.key;
        decoded.connection = p.connection;
        decoder.handle(p.key, decoded, p.serviceId);
    }

    /**
     * Does not block.
     */
    public final boolean hasData() throws IOException {
        return peeked >= 0 || in.available() > 0;
    }

    /**
     * Blocks until the next frame starts; the end of the stream (the server closed the
     * connection) throws EOFException.
     */
    public final void waitData() throws IOException {
        if (peeked < 0) {
            peeked = in.read();
            if (peeked < 0) {
                throw new EOFException();
            }
        }
    }

    /**
     * Reads the 4-byte body length of the next frame.
     */
    public final void readHeader() throws IOException {
        length = 0;
        int n = 0;
        for (int i = 0; i < 4; i++) {
            int b = peeked >= 0 ? peeked : in.read();
            peeked = -1;
            if (b < 0) {
                throw new EOFException();
            }
            bytesRead++;
            n = (n << 8) | b;
        }
        length = n;
    }

    public final int read() throws IOException {
        if (length <= 0) {
            return -1;
        }
        int b = in.read();
        if (b < 0) {
            length = 0;
            return -1;
        }
        bytesRead++;
        length--;
        return b;
    }

    public final int read(byte[] b, int off, int len) throws IOException {
        if (length <= 0) {
            return -1;
        }
        if (len > length) {
            len = length;
        }
        int n = in.read(b, off, len);
        if (n < 0) {
            length = 0;
            return -1;
        }
        bytesRead += n;
        length -= n;
        return n;
    }

    public final int available() throws IOException {
        int a = in.available();
        return a < length ? a : length;
    }

    /**
     * Blocks until n bytes of the frame are skipped or the stream ends.
     */
    public final long skip(long n) throws IOException {
        byte[] buf = new byte[512];
        long left = n;
        while (left > 0) {
            int r = read(buf, 0, left < buf.length ? (int) left : buf.length);
            if (r < 0) {
                break;
            }
            left -= r;
        }
        return n - left;
    }

    public final void close() throws IOException {
        in.close();
    }
}
