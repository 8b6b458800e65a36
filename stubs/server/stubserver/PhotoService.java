/*
 * Part of the stand-in chat server (see ChatServer): stands in for the photo album and image
 * upload server behind service BSI (0x1d). It sits in front of PageService and takes
 *   type 15 submits to mophoto2:JSONAPI/CreatePhoto?albumId=..[&title=..] (PhotoUpload): the body
 *     is "mosnapshot:" and the raw image bytes; the photo is stored under a new id and the JSON
 *     reply is {"ret":1,"photoId":"<id>"}, or {"ret":2,"msg":".."} for a photo larger than
 *     MAX_PHOTO bytes (the size the client's PhotoUpload shrinks to, IoUtil.resize 65535),
 *   type 12 upload chunks (UploadTask: url, name, name, total, offset, data): the chunks are
 *     joined per URL; status 0, or 1 for a chunk out of order or an image over MAX_PHOTO,
 *   type 5 data requests (photo.view) for a stored photo, by "photoId=<id>" in the URL or by the
 *     URL an image was uploaded to: the image bytes;
 * and hands everything else on to PageService. snapshot() reads the image of a "mosnapshot:"
 * page item for PageService. Events: "photo ID album=A title=T N bytes", "photo-refused album=A
 * N bytes", "upload URL NAME OFFSET+LEN/TOTAL", "upload-refused URL ...", "view URL N bytes".
 */
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import unnamed.IoUtil;
import unnamed.Packet;
import unnamed.Payload;

public final class PhotoService implements ChatServer.Service {

    public static final String CREATE = "mophoto2:JSONAPI/CreatePhoto";
    public static final int MAX_PHOTO = 65535;

    private final ChatServer.Service next;
    private int lastId;
    /** Stored photos by id, and uploaded images by URL. */
    private final Map<String, byte[]> photos = new HashMap<String, byte[]>();
    private final Map<String, ByteArrayOutputStream> uploads = new HashMap<String, ByteArrayOutputStream>();

    public PhotoService(ChatServer.Service next) {
        this.next = next;
    }

    public void handle(ClientLink from, Packet p) throws IOException {
        InputStream in = p.stream;
        in.mark(Integer.MAX_VALUE);
        int type = in.read();
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        reply.write(type);
        boolean mine = false;
        if (type == 15) {
            String url = IoUtil.readString(in);
            if (url.startsWith(CREATE)) {
                mine = true;
                IoUtil.writeBytes(reply, url.getBytes("UTF-8"));
                IoUtil.writeBytes(reply, createPhoto(from, url, in).getBytes("UTF-8"));
            }
        } else if (type == 12) {
            mine = true;
            reply.write(upload(from, in));
        } else if (type == 5) {
            IoUtil.readCount(in);
            in.read();
            IoUtil.readString(in);
            String url = IoUtil.readString(in);
            byte[] img = find(url);
            if (img != null) {
                mine = true;
                from.server.event("view " + url + " " + img.length + " bytes");
                IoUtil.writeBytes(reply, url.getBytes("UTF-8"));
                IoUtil.writeBytes(reply, "image/jpeg".getBytes("UTF-8"));
                IoUtil.writeBytes(reply, img);
            }
        }
        if (!mine) {
            in.reset();
            next.handle(from, p);
            return;
        }
        Packet r = new Packet();
        r.addString((byte) 0, p.key);
        r.addInt((byte) 0, PageService.ID);
        r.handler = new Payload(reply.toByteArray());
        from.send(r);
    }

    /** DocumentScreen.writeSubmit after the URL: the method, tagged values, then the item. */
    private String createPhoto(ClientLink from, String url, InputStream in) throws IOException {
        // the method's letters; the count byte of the tagged values ends them
        in.mark(1);
        while (in.read() >= 'A') {
            in.mark(1);
        }
        in.reset();
        String album = param(url, "albumId");
        String title = param(url, "title");
        byte[] img = new byte[0];
        skipTaggedFrom(in);
        if (in.available() > 0 && "mosnapshot:".equals(IoUtil.readString(in))) {
            img = ClientLink.readAll(in);
        }
        if (img.length > MAX_PHOTO) {
            from.server.event("photo-refused album=" + album + " " + img.length + " bytes");
            return "{\"ret\":2,\"msg\":\"Photo too large: " + img.length + " bytes, at most " + MAX_PHOTO + ".\"}";
        }
        String id;
        synchronized (this) {
            id = String.valueOf(++lastId);
            photos.put(id, img);
        }
        from.server.event("photo " + id + " album=" + album + " title=" + title + " " + img.length + " bytes");
        return "{\"ret\":1,\"photoId\":\"" + id + "\"}";
    }

    /** RecordSetCodec.writeTo 12: url, name, name, total, offset, data. Returns the status byte. */
    private int upload(ClientLink from, InputStream in) throws IOException {
        String url = IoUtil.readString(in);
        String name = IoUtil.readString(in);
        IoUtil.readString(in);
        int total = IoUtil.readInt(in);
        int offset = IoUtil.readInt(in);
        byte[] data = IoUtil.readBytes(in);
        String seen = url + " " + name + " " + offset + "+" + data.length + "/" + total;
        synchronized (this) {
            ByteArrayOutputStream b = uploads.get(url);
            if (offset == 0 || b == null) {
                uploads.put(url, b = new ByteArrayOutputStream());
            }
            if (offset != b.size() || total > MAX_PHOTO) {
                from.server.event("upload-refused " + seen);
                return 1;
            }
            b.write(data);
        }
        from.server.event("upload " + seen);
        return 0;
    }

    private synchronized byte[] find(String url) {
        String id = param(url, "photoId");
        if (id != null) {
            return photos.get(id);
        }
        ByteArrayOutputStream b = uploads.get(url);
        return b == null ? null : b.toByteArray();
    }

    /** The decoded value of name in url's query, or null. */
    static String param(String url, String name) {
        int q = url.indexOf('?');
        for (String kv : url.substring(q + 1).split("&")) {
            if (q >= 0 && kv.startsWith(name + "=")) {
                try {
                    return URLDecoder.decode(kv.substring(name.length() + 1), "UTF-8");
                } catch (IOException e) {
                    return kv.substring(name.length() + 1);
                }
            }
        }
        return null;
    }

    /** The image of a "mosnapshot:" page item: the rest of the submit, raw (ImageItem.write). */
    public static String snapshot(InputStream in) throws IOException {
        return "image of " + ClientLink.readAll(in).length + " bytes";
    }

    private static void skipTaggedFrom(InputStream in) throws IOException {
        int n = in.read();
        for (int i = 0; i < n; i++) {
            in.read();
            IoUtil.readBytes(in);
        }
    }
}
