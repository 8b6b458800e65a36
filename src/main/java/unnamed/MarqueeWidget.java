/*
 * Gathers the payloads of fields 1 through 20 from a stream into one byte array, and passes every
 * other field to the Widget handling.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

final public class MarqueeWidget extends Widget implements Attributed, PacketListener {
    public byte[] data;
    private ByteArrayOutputStream buffer;

    private MarqueeWidget(BaseScreen screen) {
        super(screen, 0);
    }
    
    public MarqueeWidget(BaseScreen screen, InputStream in) throws IOException {
        this(screen);

        super.removeStyle(defaultStyle);
        buffer = new ByteArrayOutputStream();
        // readInto calls applyField once per field, so buffer must exist before this call and is
        // released only after it.
        IoUtil.readInto(in, this);
        data = IoUtil.toBytes(buffer);
        buffer = null;
    }
    
    public final void applyField(byte field, byte[] data) {
        try {
            if (field >= 1 && field <= 20) {
                buffer.write(data);
            } else {
                super.applyField(field, data);
            }
        } catch (Throwable thrown) {
            // IOException from the buffer write, or any throwable from super.applyField, leaves
            // unchanged and undeclared.
            throw sneakyThrow(thrown);
        }
    }

    // rethrows a checked exception without declaring it
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
        throw (E) thrown;
    }
}
