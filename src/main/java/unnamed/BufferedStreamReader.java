/*
 * Serves the bytes of another stream one at a time from a 5000-byte buffer. It refills the whole
 * buffer only after every buffered byte has been handed out. available and close go straight to
 * the wrapped source, so available does not count bytes still waiting in the buffer.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class BufferedStreamReader extends InputStream {
    public InputStream source;
    public byte[] buffer = new byte[5000];
    public int count = 0;
    public int position = 0;

    public BufferedStreamReader(InputStream in) {
        source = in;
    }

    public final int available() throws IOException {
        return source.available();
    }

    public final int read() throws IOException {
        // position == count means the buffer is used up. count == 0 covers the first call, before
        // anything has been read.
        if (count == 0 || position == count) {
            position = 0;
            count = 0;
            int read;
            // refill the whole buffer until it is full or the source ends
            for (read = 0; count < buffer.length && (read = source.read(buffer, count, buffer.length - count)) >= 0; count += read) ;
            // nothing left in the source: end of stream
            if (count == 0) {
                return -1;
            }
        }
        return IoUtil.toUnsigned(buffer[position++]);
    }

    public final void close() throws IOException {
        source.close();
        // Clearing the field makes any later read or available call fail with a
        // NullPointerException instead of reaching the closed source.
        source = null;
    }
}
