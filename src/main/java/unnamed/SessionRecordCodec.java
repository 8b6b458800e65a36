/*
 * Reads and writes session-related records. Each record starts with a kind byte, and readFrom
 * parses the rest from a sub-stream so it stays inside that record's body. Incoming data goes into
 * values as boxed numbers, strings, samples, ByteKeyedTable entries or ChatSession objects.
 * writeTo takes outgoing data from fields and writes the kind and a 0 byte before the body.
 */
package unnamed;

import dzebb.MainMidlet;


import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public final class SessionRecordCodec extends Packet {
    /**
     * Parsed as hexadecimal from the GCSI property, so the default "7C" gives 124.
     */
    public static int tagBase = Integer.parseInt(MainMidlet.app.getProperty("GCSI", "7C"), 16);

    public final Packet readFrom(InputStream in) throws IOException {
        byte code = (byte) in.read();
        kind = code;
        InputStream body = IoUtil.readSubStream(in);
        values = new Vector();
        switch (code) {
            case 40:
                values.addElement(new Byte((byte) body.read()));
                // this block is read but not kept
                IoUtil.readBlock(body);
                values.addElement(new Integer(IoUtil.readInt(body)));
                values.addElement(new Long(IoUtil.readLong(body)));
                values.addElement(new Integer(IoUtil.readInt(body)));
                return this;

            case 41:
                // Two counts come first, then a third count that says how many (long, int) samples
                // follow.
                values.addElement(new Integer(IoUtil.readCount(body)));
                values.addElement(new Integer(IoUtil.readCount(body)));
                int sampleCount = IoUtil.readCount(body);
                for (int i = 0; i < sampleCount; i++) {
                    values.addElement(new Sample(IoUtil.readLong(body), IoUtil.readInt(body)));
                }
                return this;

            case 47:
                values.addElement(new Integer(IoUtil.readInt(body)));
                values.addElement(new Long(IoUtil.readLong(body)));
                values.addElement(StringUtil.toStr(IoUtil.readBlock(body)));
                values.addElement(new Byte((byte) body.read()));
                return this;

            case 46:
                values.addElement(new Integer(IoUtil.readInt(body)));
                values.addElement(new Long(IoUtil.readLong(body)));
                values.addElement(StringUtil.toStr(IoUtil.readBlock(body)));
                values.addElement(new Byte((byte) body.read()));
                // The key table is parsed directly from the remaining body bytes.
                values.addElement(new ByteKeyedTable(body));
                return this;

            case 48:
            case 45:
            case 43:
                values.addElement(new Integer(IoUtil.readInt(body)));
                values.addElement(new Long(IoUtil.readLong(body)));
                int sessionCount = IoUtil.readCount(body);
                for (int i = 0; i < sessionCount; i++) {
                    // Every session read here has its state set through apply((byte) 3, true)
                    // before it is added.
                    ChatSession session = new ChatSession(body);
                    session.state.apply((byte) 3, true);
                    values.addElement(session);
                }
                return this;
        }
        return this;
    }

    public final void writeTo(OutputStream out) throws IOException {
        out.write(kind);
        // The second byte is always 0, whatever the kind.
        out.write(0);
        switch (kind) {
            case 46:
                // A constant 0 is written where readFrom expects the leading int, and the long
                // timestamp comes from the first field.
                IoUtil.writeInt(out, 0);
                IoUtil.writeLong(out, ((Long) fields.elementAt(0)).longValue());
                IoUtil.writeChunk(out, StringUtil.toBytes(StringUtil.normalize((String) fields.elementAt(1))));
                out.write(((Byte) fields.elementAt(2)).byteValue());
                ((ByteKeyedTable) fields.elementAt(3)).writeTo(out);
                return;

            case 42:
                IoUtil.writeLong(out, ((Long) fields.elementAt(0)).longValue());
                // Field 0 is a long, and each later field is a ChatSession whose last-seen time is
                // written after the count. Example: 4 fields give a count of 3 and three longs.
                IoUtil.writeCount(out, fields.size() - 1);
                int i = 1;
                while (true) {
                    if (i >= fields.size()) {
                        return;
                    }
                    IoUtil.writeLong(out, ((ChatSession) fields.elementAt(i)).getLastSeen());
                    i++;
                }

            case 44:
            case 43:
                IoUtil.writeLong(out, ((Long) fields.elementAt(0)).longValue());
                return;

            case 47:
                IoUtil.writeInt(out, 0);
                IoUtil.writeLong(out, ((Long) fields.elementAt(0)).longValue());
                IoUtil.writeChunk(out, StringUtil.toBytes(StringUtil.normalize((String) fields.elementAt(1))));
                out.write(((Byte) fields.elementAt(2)).byteValue());
                return;

            // Any other kind writes only the kind byte and the 0 byte.
            default:
        }
    }
}
