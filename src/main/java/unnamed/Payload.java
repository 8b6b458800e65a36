package unnamed;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Raw bytes carried as the body of a control packet (login, client name, keep-alive).
 */
public final class Payload implements Streamable {
    public byte[] data;

    public Payload(byte[] data) {
        this.data = data;
    }

    public final void writeTo(OutputStream out) throws IOException {
        if (data != null) {
            out.write(data);
        }
    }
}
