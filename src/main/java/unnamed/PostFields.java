package unnamed;

import java.io.ByteArrayOutputStream;
import java.util.Vector;

/**
 * Writes a field block: one count byte, then per field its tag byte and length-prefixed bytes
 * (the form IoUtil.readInto reads). Each entry is {Byte tag, byte[] value}.
 */
final class PostFields {
    static void write(ByteArrayOutputStream out, Vector fields) {
        out.write(fields.size());
        for (int i = 0; i < fields.size(); i++) {
            Object[] f = (Object[]) fields.elementAt(i);
            out.write(((Byte) f[0]).byteValue());
            try {
                IoUtil.writeBytes(out, (byte[]) f[1]);
            } catch (java.io.IOException e) {
                // a ByteArrayOutputStream does not throw
            }
        }
    }
}
