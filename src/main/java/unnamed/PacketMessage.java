/*
 * Encodes and decodes protocol packets whose first byte is a type. readFrom fills received with
 * typed values in a fixed order for each type, and writeTo serialises outgoing after the type byte
 * and a zero byte. Callers must place or read vector elements at the positions each type case
 * uses. Types with no case read nothing and write only the two header bytes.
 */
package unnamed;

import dzebb.MainMidlet;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public final class PacketMessage extends Packet {
    /**
     * Parsed as hexadecimal from the "MCSI" application property, with "E" as the default, which
     * gives 14.
     */
    public static int tagBase = Integer.parseInt(MainMidlet.app.getProperty("MCSI", "E"), 16);
    public static final byte[] MARKER_A = new byte[]{1};
    public static final byte[] MARKER_B = new byte[]{2};

    /**
     * The type byte is read from the raw stream before IoUtil.openPayload wraps it; the rest is
     * read from the wrapped stream. An unknown type leaves received empty.
     */
    public final Packet readFrom(InputStream stream) throws IOException {
        this.type = (byte)stream.read();
        MainMidlet.log("FP.RFS: " + this.type);
        stream = IoUtil.openPayload(stream);
        this.received = new Vector();
        int count;
        int index;
        switch(this.type) {
        case 1:
            this.received.addElement(new Integer(IoUtil.readInt(stream)));
            // The second int is read and discarded only to keep the stream aligned; received gets
            // the first int, a byte and a block.
            IoUtil.readInt(stream);
            this.received.addElement(new Byte((byte)stream.read()));
            this.received.addElement(IoUtil.readBlock(stream));
            break;
        case 7:
            this.received.addElement(new ChatSession(stream));
            break;
        case 64:
            this.received.addElement(new Integer(IoUtil.readInt(stream)));
            IoUtil.readInt(stream);
            this.received.addElement(StringUtil.toText(IoUtil.readData(stream)));
            this.received.addElement(new Byte((byte)stream.read()));
            this.received.addElement(new ByteKeyedTable(stream));
            break;
        case 65:
            this.received.addElement(new Integer(IoUtil.readInt(stream)));
            IoUtil.readInt(stream);
            this.received.addElement(StringUtil.toText(IoUtil.readData(stream)));
            this.received.addElement(new Byte((byte)stream.read()));
            break;
        case 66:
            this.received.addElement(new Integer(IoUtil.readInt(stream)));
            IoUtil.readInt(stream);
            this.received.addElement(StringUtil.toText(IoUtil.readData(stream)));
            this.received.addElement(new Byte((byte)stream.read()));
            break;
        case 102:
            // Here the count is a full int, while types 103 and 114 read a single byte and so
            // allow at most 255 entries.
            count = IoUtil.readInt(stream);

            for(index = 0; index < count; ++index) {
                this.received.addElement(new ChatSession(stream));
            }
            break;
        case 103:
            count = stream.read();

            for(index = 0; index < count; ++index) {
                this.received.addElement(new Integer(IoUtil.readInt(stream)));
            }
            break;
        case 105:
            this.received.addElement(new Byte((byte)stream.read()));
            this.received.addElement(new ChatSession(stream));
            // The trailing text is optional and is read only when bytes remain, so received has
            // two or three elements.
            if (stream.available() > 0) {
                this.received.addElement(StringUtil.toText(IoUtil.readBlock(stream)));
            }
            break;
        case 106:
            this.received.addElement(new ChatSession(stream));
            break;
        case 111:
            MenuCommand.readInto(Client.current(), stream, this.received, -1000);
            break;
        case 113:
            this.received.addElement(new Integer(IoUtil.readInt(stream)));
            IoUtil.readInt(stream);
            // The unsigned value is scaled by 1000 and stored as a Long; for example, 5 becomes
            // 5000.
            this.received.addElement(new Long(1000L * IoUtil.readUnsigned(stream)));
            this.received.addElement(new Byte((byte)stream.read()));
            this.received.addElement(IoUtil.readBlock(stream));
            break;
        case 114:
            count = stream.read();

            for(index = 0; index < count; ++index) {
                // Each entry gets its position in the list as a short index.
                this.received.addElement(new IndexedEntry(stream, (short)index));
            }
            break;
        case 115:
            // pairs of an id and the list of entries that belong to it
            count = IoUtil.readCount(stream);

            // received alternates an Integer id with the Vector of its ListEntry items, so it
            // holds twice as many elements as count.
            for(index = 0; index < count; ++index) {
                this.received.addElement(new Integer(IoUtil.readInt(stream)));
                Vector entries = new Vector();
                this.received.addElement(entries);
                int entryCount = IoUtil.readCount(stream);

                for(int j = 0; j < entryCount; ++j) {
                    entries.addElement(new ListEntry(stream));
                }
            }
            break;
        default:
            break;
        }

        return this;
    }

    /**
     * Every packet starts with the type byte and a zero byte, followed by the body for that type.
     */
    public final void writeTo(OutputStream stream) throws IOException {
        stream.write(this.type);
        stream.write(0);

        int intValue;
        switch(this.type) {
        case 1:
            // A zero int precedes the id, then come the byte code and the length-prefixed block
            // from outgoing positions 1 and 2.
            IoUtil.writeInt(stream, 0);
            IoUtil.writeInt(stream, ((Integer)this.outgoing.elementAt(0)).intValue());
            stream.write(((Byte)this.outgoing.elementAt(1)).byteValue());
            IoUtil.writeBlock(stream, (byte[])this.outgoing.elementAt(2));
            return;
        case 5:
        case 8:
        case 107:
        case 108:
        case 117:
            // These types carry a single int from outgoing position 0, which is written after the
            // switch.
            intValue = ((Integer)this.outgoing.elementAt(0)).intValue();
            break;
        case 64:
            IoUtil.writeInt(stream, 0);
            IoUtil.writeInt(stream, ((Integer)this.outgoing.elementAt(0)).intValue());
            // The string is passed through toText and toBytes before writing, unlike types 65 and
            // 66, which convert it directly.
            IoUtil.writeData(stream, StringUtil.toBytes(StringUtil.toText((String)this.outgoing.elementAt(1))));
            stream.write(((Byte)this.outgoing.elementAt(2)).byteValue());
            ((ByteKeyedTable)this.outgoing.elementAt(3)).writeTo(stream);
            return;
        case 65:
            IoUtil.writeInt(stream, 0);
            IoUtil.writeInt(stream, ((Integer)this.outgoing.elementAt(0)).intValue());
            IoUtil.writeData(stream, StringUtil.toBytes((String)this.outgoing.elementAt(1)));
            stream.write(((Byte)this.outgoing.elementAt(2)).byteValue());
            return;
        case 66:
            IoUtil.writeInt(stream, 0);
            IoUtil.writeInt(stream, ((Integer)this.outgoing.elementAt(0)).intValue());
            IoUtil.writeData(stream, StringUtil.toBytes((String)this.outgoing.elementAt(1)));
            stream.write(((Byte)this.outgoing.elementAt(2)).byteValue());
            return;
        case 101:
            stream.write(((Byte)this.outgoing.elementAt(0)).byteValue());
            return;
        case 104:
            // Type 104 takes no input and always writes the constant 63 through the same int tail.
            intValue = 63;
            break;
        case 105:
            IoUtil.writeData(stream, StringUtil.toBytes((String)this.outgoing.elementAt(0)));
            return;
        case 109:
            IoUtil.writeBlock(stream, StringUtil.toBytes((String)this.outgoing.elementAt(0)));
            // The count excludes element 0, the name, so outgoing ["x", 3, 7] writes "x", then 2,
            // then the ints 3 and 7.
            IoUtil.writeCount(stream, this.outgoing.size() - 1);

            for(int index = 1; index < this.outgoing.size(); ++index) {
                IoUtil.writeInt(stream, ((Integer)this.outgoing.elementAt(index)).intValue());
            }
            return;
        case 110:
            // Raw bytes are written with no length prefix, so the reader must know where they end.
            stream.write((byte[])this.outgoing.elementAt(0));
            return;
        case 111:
            IoUtil.writeData(stream, StringUtil.toBytes(StringUtil.defaultValue));
            return;
        case 114:
            IoUtil.writeData(stream, StringUtil.toBytes(StringUtil.defaultValue));
            return;
        case 115:
            // Writes a fixed 10000, then 5 or 10 depending on whether MainMidlet.service is set.
            IoUtil.writeCount(stream, 10000);
            IoUtil.writeCount(stream, MainMidlet.service == null ? 5 : 10);
            return;
        default:
            return;
        }

        IoUtil.writeInt(stream, intValue);
    }
}
