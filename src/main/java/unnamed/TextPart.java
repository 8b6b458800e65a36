package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * One text run of a feed post, read from a field block: 1 text, 2 url, 3 style, 4 flags, 5 size
 * (font size or -1 for the style's default). writeTo gives back the fields as read.
 */
public final class TextPart implements PacketListener {
    public String text;
    public String url;
    public int style;
    public byte flags;
    public int size = -1;
    private final Vector fields = new Vector();

    public TextPart(InputStream in) {
        IoUtil.readInto(in, this);
    }

    public final void applyField(byte tag, byte[] data) throws IOException {
        this.fields.addElement(new Object[] {new Byte(tag), data});
        switch (tag) {
        case 1:
            this.text = StringUtil.decode(data);
            break;
        case 2:
            this.url = StringUtil.decode(data);
            break;
        case 3:
            this.style = IoUtil.decodeInt(data);
            break;
        case 4:
            this.flags = data.length > 0 ? data[0] : 0;
            break;
        case 5:
            this.size = IoUtil.decodeInt(data);
            break;
        }
    }

    public final void writeTo(ByteArrayOutputStream out) {
        PostFields.write(out, this.fields);
    }
}
