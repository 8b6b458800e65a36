package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * A file attached to a feed post, read from a field block: 1 name, 2 url, 3 size in bytes.
 * initTitle runs once the whole post is read and builds the shown title "name (N KB)".
 */
public final class FileRecord implements PacketListener {
    private final PostForm post;
    public String name;
    public String url;
    public int size = -1;
    public String title;
    private final Vector fields = new Vector();

    public FileRecord(PostForm post, ByteArrayInputStream in) {
        this.post = post;
        IoUtil.readInto(in, this);
    }

    public final void applyField(byte tag, byte[] data) throws IOException {
        this.fields.addElement(new Object[] {new Byte(tag), data});
        switch (tag) {
        case 1:
            this.name = StringUtil.decode(data);
            break;
        case 2:
            this.url = StringUtil.decode(data);
            break;
        case 3:
            this.size = IoUtil.decodeInt(data);
            break;
        }
    }

    public final void initTitle() {
        String shown = this.name != null ? this.name : (this.url != null ? this.url : this.post.title);
        this.title = this.size < 0 ? shown
                : new StringBuffer().append(shown).append(" (").append(IoUtil.toKb(this.size)).append(" KB)").toString();
    }

    public final void writeTo(ByteArrayOutputStream out) {
        PostFields.write(out, this.fields);
    }
}
