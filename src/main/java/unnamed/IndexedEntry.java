package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * One entry of an MCSI 114 list: its position in the list, an id and a label.
 */
public final class IndexedEntry {
    public short index;
    public int id;
    public String label;

    public IndexedEntry(InputStream in, short index) throws IOException {
        this.index = index;
        this.id = IoUtil.readInt(in);
        this.label = StringUtil.decode(IoUtil.readBytes(in));
    }
}
