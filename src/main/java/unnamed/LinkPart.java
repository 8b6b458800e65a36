package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * One link of a feed post, read from a field block: 1 text, 2 url, 3 kind (0 = icon size, else a
 * share of the row in 1/10000), 4 flags. writeTo gives back the fields, with the url as it is now.
 */
public final class LinkPart implements PacketListener {
    public String text;
    public String url;
    public int kind;
    public int flags;
    private final Vector fields = new Vector();

    public LinkPart(InputStream in) {
        IoUtil.readInto(in, this);
    }

    public final void applyField(byte tag, byte[] data) throws IOException {
        switch (tag) {
        case 1:
            this.text = StringUtil.decode(data);
            break;
        case 2:
            this.url = StringUtil.decode(data);
            return;
        case 3:
            this.kind = IoUtil.decodeInt(data);
            break;
        case 4:
            this.flags = IoUtil.decodeInt(data);
            break;
        }
        this.fields.addElement(new Object[] {new Byte(tag), data});
    }

    public final void writeTo(ByteArrayOutputStream out) {
        Vector all = new Vector();
        for (int i = 0; i < this.fields.size(); i++) {
            all.addElement(this.fields.elementAt(i));
        }
        if (this.url != null) {
            all.addElement(new Object[] {new Byte((byte) 2), StringUtil.toBytes(this.url)});
        }
        PostFields.write(out, all);
    }
}
