package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * A status or log message for services 18 and 42: the type byte, the value count, then each
 * value as a tag byte and its data (1 byte, 2 int, 3 long, 4 UTF-8 string with int length,
 * 5 bytes with int length, 6 boolean, 7 short). Other objects are sent as their string.
 * readFrom reads the same layout into values (an answer on service 18).
 */
public final class MessageBuilder extends Packet {

    public final MessageBuilder build(byte type, Vector values) {
        encode(type, values);
        return this;
    }

    public final void writeTo(OutputStream out) throws IOException {
        DataOutputStream d = new DataOutputStream(out);
        d.writeByte(type);
        int n = fields == null ? 0 : fields.size();
        d.writeByte(n);
        for (int i = 0; i < n; i++) {
            Object v = fields.elementAt(i);
            if (v instanceof Byte) {
                d.writeByte(1);
                d.writeByte(((Byte) v).byteValue());
            } else if (v instanceof Integer) {
                d.writeByte(2);
                d.writeInt(((Integer) v).intValue());
            } else if (v instanceof Long) {
                d.writeByte(3);
                d.writeLong(((Long) v).longValue());
            } else if (v instanceof byte[]) {
                d.writeByte(5);
                d.writeInt(((byte[]) v).length);
                d.write((byte[]) v);
            } else if (v instanceof Boolean) {
                d.writeByte(6);
                d.writeBoolean(((Boolean) v).booleanValue());
            } else if (v instanceof Short) {
                d.writeByte(7);
                d.writeShort(((Short) v).shortValue());
            } else {
                byte[] s = String.valueOf(v).getBytes("UTF-8");
                d.writeByte(4);
                d.writeInt(s.length);
                d.write(s);
            }
        }
        d.flush();
    }

    public final Packet readFrom(InputStream in) throws IOException {
        DataInputStream d = new DataInputStream(in);
        type = d.readUnsignedByte();
        values = new Vector();
        for (int n = d.readUnsignedByte(); n > 0; n--) {
            int tag = d.readByte();
            if (tag == 1) {
                values.addElement(new Byte(d.readByte()));
            } else if (tag == 2) {
                values.addElement(new Integer(d.readInt()));
            } else if (tag == 3) {
                values.addElement(new Long(d.readLong()));
            } else if (tag == 6) {
                values.addElement(new Boolean(d.readBoolean()));
            } else if (tag == 7) {
                values.addElement(new Short(d.readShort()));
            } else {
                byte[] b = new byte[d.readInt()];
                d.readFully(b);
                values.addElement(tag == 5 ? (Object) b : new String(b, "UTF-8"));
            }
        }
        return this;
    }
}
