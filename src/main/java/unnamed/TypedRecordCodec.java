/*
 * Reads and writes typed records, each beginning with a kind byte. readFrom fills values with
 * ints, strings, single bytes and raw byte arrays in a fixed order for each known kind. writeTo
 * reads outgoing data from fields and writes the kind byte plus that kind's layout. A kind that is
 * not listed yields no fields when read and only the kind byte when written.
 */
package unnamed;

import dzebb.MainMidlet;


import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public final class TypedRecordCodec extends Packet {
    /**
     * Parsed as hexadecimal from the FTSI property, so the default "59" gives 89.
     */
    public static int CODE_BASE = Integer.parseInt(MainMidlet.app.getProperty("FTSI", "59"), 16);

    /**
     * A kind not listed here leaves values empty and reads nothing after the kind byte.
     */
    public final Packet readFrom(InputStream in) throws IOException {
        byte code = (byte) in.read();
        kind = code;
        values = new Vector();
        switch (code) {
            case 51:
                values.addElement(new Integer(IoUtil.readInt(in)));
                values.addElement(StringUtil.toStr(IoUtil.readChunk(in)));
                values.addElement(StringUtil.toStr(IoUtil.readChunk(in)));
                values.addElement(StringUtil.toStr(IoUtil.readChunk(in)));
                values.addElement(new Integer(IoUtil.readInt(in)));
                // The last chunk is kept as raw bytes instead of being turned into a string.
                values.addElement(IoUtil.readChunk(in));
                return this;

            case 4:
                values.addElement(new Byte((byte) in.read()));
                values.addElement(new Integer(IoUtil.readInt(in)));
                values.addElement(new Integer(IoUtil.readInt(in)));
                values.addElement(IoUtil.readBytes(in));
                return this;

            case 52:
                values.addElement(new Integer(IoUtil.readInt(in)));
                values.addElement(StringUtil.toStr(IoUtil.readChunk(in)));
                values.addElement(StringUtil.toStr(IoUtil.readChunk(in)));
                values.addElement(new Byte((byte) in.read()));
                // falls through: the last field is shared with type 55

            case 55:
                values.addElement(StringUtil.toStr(IoUtil.readChunk(in)));
                return this;

            case 53:
                // Kinds 53 and 54 read the same layout: int, three strings, int.
                values.addElement(new Integer(IoUtil.readInt(in)));
                values.addElement(StringUtil.toStr(IoUtil.readChunk(in)));
                values.addElement(StringUtil.toStr(IoUtil.readChunk(in)));
                values.addElement(StringUtil.toStr(IoUtil.readChunk(in)));
                values.addElement(new Integer(IoUtil.readInt(in)));
                return this;

            case 54:
                values.addElement(new Integer(IoUtil.readInt(in)));
                values.addElement(StringUtil.toStr(IoUtil.readChunk(in)));
                values.addElement(StringUtil.toStr(IoUtil.readChunk(in)));
                values.addElement(StringUtil.toStr(IoUtil.readChunk(in)));
                values.addElement(new Integer(IoUtil.readInt(in)));
                return this;

            case 3:
                values.addElement(new Byte((byte) in.read()));
                return this;
        }
        return this;
    }

    /**
     * Writes the kind byte first, then reads that kind's data from fields.
     */
    public final void writeTo(OutputStream out) throws IOException {
        out.write(kind);
        switch (kind) {
            case 1:
                // Kinds 1, 3 and 4 all start with an int followed by a string. Kind 1 then sends
                // an int and a framed byte array.
                IoUtil.writeInt(out, ((Integer) fields.elementAt(0)).intValue());
                IoUtil.writeBytes(out, StringUtil.toBytes((String) fields.elementAt(1)));
                IoUtil.writeBytes(out, StringUtil.toBytes((String) fields.elementAt(2)));
                IoUtil.writeInt(out, ((Integer) fields.elementAt(3)).intValue());
                IoUtil.writeBytes(out, (byte[]) fields.elementAt(4));
                return;

            case 3:
                IoUtil.writeInt(out, ((Integer) fields.elementAt(0)).intValue());
                IoUtil.writeBytes(out, StringUtil.toBytes((String) fields.elementAt(1)));
                IoUtil.writeInt(out, ((Integer) fields.elementAt(2)).intValue());
                IoUtil.writeInt(out, ((Integer) fields.elementAt(3)).intValue());
                // Kind 3 ends with a block-framed payload, and kind 4 is the same layout without
                // it.
                IoUtil.writeBlock(out, (byte[]) fields.elementAt(4));
                return;

            case 4:
                IoUtil.writeInt(out, ((Integer) fields.elementAt(0)).intValue());
                IoUtil.writeBytes(out, StringUtil.toBytes((String) fields.elementAt(1)));
                IoUtil.writeInt(out, ((Integer) fields.elementAt(2)).intValue());
                IoUtil.writeInt(out, ((Integer) fields.elementAt(3)).intValue());
                return;

            case 2:
                // Kind 2 sends a string and one byte, and kind 5 sends only a string.
                IoUtil.writeBytes(out, StringUtil.toBytes((String) fields.elementAt(0)));
                out.write(((Byte) fields.elementAt(1)).byteValue());
                return;

            case 5:
                IoUtil.writeBytes(out, StringUtil.toBytes((String) fields.elementAt(0)));
                return;
        }
    }
}
