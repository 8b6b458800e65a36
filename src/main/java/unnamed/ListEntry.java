package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * One entry of an MCSI 115 list (the entries kept for one id): a message-style record of keyed
 * values, in the ByteKeyedTable format.
 */
public final class ListEntry {
    public ByteKeyedTable fields;

    public ListEntry(InputStream in) throws IOException {
        this.fields = new ByteKeyedTable(in);
    }
}
