package unnamed;

import java.io.IOException;
import java.io.InputStream;

import dzebb.MainMidlet;

/**
 * Byte reading and error state for the bundled image decoder's header readers.
 */
public final class PngDecoder {
    /** The first error reported, or null. */
    public String error;

    public static int readByte(PngDecoder d, InputStream in) {
        try {
            int b = in.read();
            if (b < 0) {
                reportError(d, "ERROR: unexpected end of data");
                return 0;
            }
            return b;
        } catch (IOException e) {
            reportError(d, "ERROR: " + e);
            return 0;
        }
    }

    /** A big-endian 16-bit word. */
    public static int readWord(PngDecoder d, InputStream in) {
        return (readByte(d, in) << 8) | readByte(d, in);
    }

    public static void reportError(PngDecoder d, String message) {
        if (d.error == null) {
            d.error = message;
        }
        MainMidlet.log(message);
    }
}
