package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connection;

/**
 * One frame on the connection, and the base class of the service codecs.
 *
 * Frame (big-endian): int32 body length, then the body: type:1, serviceId:int32, keyLen:int32,
 * key (UTF-8), payLen:int32, payload. The smallest body (no key, no payload) is HEADER_SIZE bytes.
 * Control packets (login 3, logout 5, client name 29, keep-alive 1) have service id 0 and no
 * key; service packets have type 0, the request key and the service id, and the payload written
 * by handler.
 *
 * The codecs name their message type type or kind, their decoded fields values, payload,
 * received or readValues, and the fields to encode fields, params, outgoing or writeValues;
 * encode() and sync() keep each group in step.
 */
public class Packet implements Streamable {

    public static final int HEADER_SIZE = 13;

    public int type;

    public byte kind;

    public Vector values;

    public Vector payload;

    public Vector received;

    public Vector readValues;

    public Vector fields;

    public Vector params;

    public Vector outgoing;

    public Vector writeValues;

    public int serviceId;

    public String key;

    /**
     * Writes the payload of an outgoing frame.
     */
    public Streamable handler;

    /**
     * The payload of a frame read from the connection.
     */
    public InputStream stream;

    /**
     * The connection a frame was read from; decoded packets carry it too.
     */
    public Connection connection;

    public Packet() {
    }

    public Packet(int type, Payload body) {
        this.type = type;
        this.kind = (byte) type;
        this.handler = body;
    }

    /**
     * Reads the body of the frame whose header the reader has just read.
     */
    public Packet(PacketReader reader) throws IOException {
        DataInputStream in = new DataInputStream(reader);
        type = in.readUnsignedByte();
        kind = (byte) type;
        serviceId = in.readInt();
        key = new String(readBlock(in, reader), "UTF-8");
        stream = new ByteArrayInputStream(readBlock(in, reader));
        connection = reader.connection;
    }

    private static byte[] readBlock(DataInputStream in, PacketReader reader) throws IOException {
        int len = in.readInt();
        if (len < 0 || len > reader.length) {
            throw new IOException("bad block length " + len);
        }
        byte[] data = new byte[len];
        in.readFully(data);
        return data;
    }

    /**
     * The byte is the packet type (0 for service packets).
     */
    public final void addString(byte type, String key) {
        this.type = type;
        this.key = key;
    }

    public final void addInt(byte type, int serviceId) {
        this.type = type;
        this.serviceId = serviceId;
    }

    /**
     * The whole frame, length header included, or null when the payload cannot be written.
     */
    public final byte[] toBytes() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            writeFrame(out);
        } catch (IOException e) {
            return null;
        }
        return out.toByteArray();
    }

    private void writeFrame(OutputStream out) throws IOException {
        byte[] k = key == null ? new byte[0] : key.getBytes("UTF-8");
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if (handler != null) {
            handler.writeTo(body);
        }
        byte[] p = body.toByteArray();
        DataOutputStream d = new DataOutputStream(out);
        d.writeInt(HEADER_SIZE + k.length + p.length);
        d.writeByte(type);
        d.writeInt(serviceId);
        d.writeInt(k.length);
        d.write(k);
        d.writeInt(p.length);
        d.write(p);
        d.flush();
    }

    /**
     * A plain packet writes itself as a frame; codecs write their message instead.
     */
    public void writeTo(OutputStream out) throws IOException {
        writeFrame(out);
    }

    /**
     * Codecs read their message here.
     */
    public Packet readFrom(InputStream in) throws IOException {
        return this;
    }

    public final Packet decode(InputStream in) throws IOException {
        readFrom(in);
        sync();
        return this;
    }

    /**
     * Sets the message type and the fields written by writeTo.
     */
    public final Packet encode(byte type, Vector fields) {
        this.type = type;
        this.kind = type;
        this.fields = this.params = this.outgoing = this.writeValues = fields;
        return this;
    }

    /**
     * After readFrom: gives type and kind the value the codec set, and every read-vector name
     * the vector it filled.
     */
    public final void sync() {
        if (kind != 0) {
            type = kind;
        } else {
            kind = (byte) type;
        }
        Vector v = values != null ? values : payload != null ? payload : received != null ? received : readValues;
        values = payload = received = readValues = v;
    }
}
