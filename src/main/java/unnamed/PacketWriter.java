package unnamed;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connection;

/**
 * Two uses: the output stream of the connection, counting the bytes written (each array write is
 * one frame and is flushed at once); and, built with no stream, the envelope of a service request
 * (writeString key, writeInt service id, packet as the body) turned into a frame by toBytes.
 */
public final class PacketWriter extends OutputStream {

    private OutputStream out;

    public Connection connection;

    public int bytesWritten;

    public Packet packet;

    private Packet envelope;

    public PacketWriter() {
        envelope = new Packet();
    }

    public PacketWriter(OutputStream out, Connection connection) {
        this.out = out;
        this.connection = connection;
    }

    public final void write(int b) throws IOException {
        out.write(b);
        bytesWritten++;
    }

    public final void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
        out.flush();
        bytesWritten += len;
    }

    public final void flush() throws IOException {
        out.flush();
    }

    public final void close() throws IOException {
        out.close();
    }

    public final void writeString(byte type, String key) {
        envelope.addString(type, key);
    }

    public final void writeInt(byte type, int serviceId) {
        envelope.addInt(type, serviceId);
    }

    public final byte[] toBytes() {
        envelope.handler = packet;
        return envelope.toBytes();
    }
}
