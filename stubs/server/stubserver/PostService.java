/*
 * Part of the stand-in chat server (see ChatServer): the feed-post service ESI (0x2E), as the
 * client's ScreenManager and ProtocolMessage use it. A text post (type 11: the text) or an image
 * post (type 12: a count of triples, then title, a second string and the image bytes to the end)
 * is answered to its author with the same type, status 0 and a record naming the new post; the
 * post itself goes to each of the author's friends (stubs/friends.txt) as a type 5 push holding
 * its PostForm blob (author, text, the time; an image post also a link sized as a picture box,
 * whose image URL PageService answers with the posted bytes, and the image as a file).
 */
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import unnamed.IoUtil;
import unnamed.Packet;
import unnamed.StringUtil;

final class PostService implements ChatServer.Service {

    static final int ID = 0x2E;

    private final Friends friends;
    private long lastId = 5000;
    /** The posted images by their URL's name, "post" and the post id. */
    private final Map<String, byte[]> images = new ConcurrentHashMap<String, byte[]>();

    PostService(Friends friends) {
        this.friends = friends;
    }

    public void handle(ClientLink from, Packet p) throws IOException {
        DataInputStream in = new DataInputStream(p.stream);
        int type = in.read();
        String text;
        String title = null;
        byte[] image = null;
        if (type == 11) {
            text = string(in);
        } else if (type == 12) {
            in.readInt();
            title = string(in);
            text = string(in);
            image = ClientLink.readAll(in);
        } else {
            from.server.event("post-unknown " + from.user() + " " + type);
            return;
        }
        long id;
        synchronized (this) {
            id = ++lastId;
        }
        Friends.Account author = friends.account(from.user());
        from.server.event("post " + from.user() + " " + type + " " + (type == 11 ? text : title + " " + image.length));
        if (image != null) {
            images.put("post" + id, image);
        }
        // the answer: status 0, then a section (plain) with one record: "id", the post id, no data
        ByteArrayOutputStream a = new ByteArrayOutputStream();
        a.write(type);
        a.write(0);
        a.write(0);
        IoUtil.writeCount(a, 1);
        IoUtil.writeBytes(a, StringUtil.toUtf8("id"));
        IoUtil.writeBytes(a, StringUtil.toUtf8(String.valueOf(id)));
        IoUtil.writeBytes(a, new byte[0]);
        from.send(Friends.packet(p.key, ID, a.toByteArray()));
        // the push: one post blob, then an empty section of records
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(5);
        new DataOutputStream(b).writeInt(1);
        IoUtil.writeBytes(b, blob(id, author, text, title, image));
        b.write(0);
        IoUtil.writeCount(b, 0);
        for (String f : author.friends) {
            friends.deliver(f, Friends.packet("", ID, b.toByteArray()));
            from.server.event("post-pushed " + f + " " + id);
        }
    }

    /** The image of a post for PageService's image requests, or no data. */
    static byte[] image(ClientLink from, String name) {
        ChatServer.Service s = from.server.service(ID);
        byte[] b = s instanceof PostService ? ((PostService) s).images.get(name) : null;
        return b == null ? new byte[0] : b;
    }

    private static String string(DataInputStream in) throws IOException {
        return new String(IoUtil.readBytes(in), "UTF-8");
    }

    /** The post as PostForm reads it: a field block (count byte, then tag and bytes per field). */
    static byte[] blob(long id, Friends.Account author, String text, String title, byte[] image) throws IOException {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        field(o, 1, IoUtil.encodeLong(id));
        field(o, 2, StringUtil.toUtf8(author.name));
        // text parts: one part, field 1 its text
        ByteArrayOutputStream parts = new ByteArrayOutputStream();
        IoUtil.writeCount(parts, 1);
        parts.write(1);
        field(parts, 1, StringUtil.toUtf8(image == null ? text : title));
        field(o, 3, parts.toByteArray());
        // links: for an image a picture box of half the row; field 1 is the picture's URL, which
        // PageService serves from images
        ByteArrayOutputStream links = new ByteArrayOutputStream();
        IoUtil.writeCount(links, image == null ? 0 : 1);
        if (image != null) {
            links.write(3);
            field(links, 1, StringUtil.toUtf8("post" + id));
            field(links, 2, StringUtil.toUtf8("photo?id=" + id));
            field(links, 3, IoUtil.encodeInt(5000));
        }
        field(o, 4, links.toByteArray());
        field(o, 6, IoUtil.encodeInt(image == null ? 1 : 2));
        field(o, 7, IoUtil.encodeInt(0));
        field(o, 11, IoUtil.encodeInt(0));
        // files: a count byte, then each file's field block (1 name, 2 url, 3 size)
        ByteArrayOutputStream files = new ByteArrayOutputStream();
        files.write(image == null ? 0 : 1);
        if (image != null) {
            files.write(3);
            field(files, 1, StringUtil.toUtf8(title + ".jpg"));
            field(files, 2, StringUtil.toUtf8("photo?id=" + id));
            field(files, 3, IoUtil.encodeInt(image.length));
        }
        field(o, 13, files.toByteArray());
        field(o, 127, IoUtil.encodeInt((int) (System.currentTimeMillis() / 1000L)));
        field(o, 10, new byte[0]);
        // flags 1: likes are shown, 4: no icon before the time (the stand-in has none)
        field(o, 12, new byte[] {1 | 4});
        if (image != null) {
            field(o, 14, IoUtil.encodeInt(240));
        }
        field(o, 15, new byte[0]);
        field(o, 17, new byte[] {32});
        byte[] fields = o.toByteArray();
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        all.write(image == null ? 13 : 14);
        all.write(fields);
        return all.toByteArray();
    }

    private static void field(ByteArrayOutputStream o, int tag, byte[] value) throws IOException {
        o.write(tag);
        IoUtil.writeBytes(o, value);
    }
}
