/*
 * Part of the stand-in chat server (see ChatServer): stands in for the web service's file
 * storage behind service BSI (0x1d), the download chunks the client's script file calls send as
 * RecordSetCodec packets, in front of the upload service (PhotoService) and the page service:
 *   12 upload chunk (URL, name, name, total size, offset, bytes): the bytes are kept under the
 *      URL, and the packet goes on (PhotoService answers it);
 *   14 download chunk (URL, offset, length) -> 14 with status 0, the offset, the total size and
 *      the bytes, from what was uploaded to the URL, else from the file of the stubs/pages folder
 *      named by the URL's last part; status 1 when there is neither.
 * Other packets of the service go on. Event: "download URL OFFSET LEN".
 */
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import unnamed.IoUtil;
import unnamed.Packet;

public final class WebFiles implements ChatServer.Service {

    private final ChatServer.Service pages;
    private final File dir;
    private final Map<String, byte[]> files = new HashMap<String, byte[]>();

    public WebFiles(ChatServer.Service pages, File dir) {
        this.pages = pages;
        this.dir = dir;
    }

    public void handle(ClientLink from, Packet p) throws IOException {
        InputStream in = p.stream;
        in.mark(Integer.MAX_VALUE);
        int type = in.read();
        if (type == 12) {
            String url = IoUtil.readString(in);
            IoUtil.readString(in);
            IoUtil.readString(in);
            int total = IoUtil.readInt(in);
            int offset = IoUtil.readInt(in);
            byte[] data = IoUtil.readBytes(in);
            if (offset >= 0 && offset + data.length <= total) {
                synchronized (files) {
                    byte[] f = files.get(url);
                    if (f == null || f.length != total) {
                        files.put(url, f = new byte[total]);
                    }
                    System.arraycopy(data, 0, f, offset, data.length);
                }
            }
        }
        if (type != 14) {
            in.reset();
            pages.handle(from, p);
            return;
        }
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        reply.write(type);
        String url = IoUtil.readString(in);
        {
            int offset = IoUtil.readInt(in);
            int length = IoUtil.readInt(in);
            byte[] f;
            synchronized (files) {
                f = files.get(url);
            }
            File local = new File(dir, url.substring(Math.max(url.lastIndexOf('/'), url.lastIndexOf(':')) + 1));
            if (f == null && local.isFile()) {
                f = Files.readAllBytes(local.toPath());
            }
            int n = f == null ? 0 : Math.max(0, Math.min(length, f.length - offset));
            from.server.event("download " + url + " " + offset + " " + n);
            reply.write(f == null ? 1 : 0);
            IoUtil.writeInt(reply, offset);
            IoUtil.writeInt(reply, f == null ? 0 : f.length);
            byte[] data = new byte[n];
            if (n > 0) {
                System.arraycopy(f, offset, data, 0, n);
            }
            IoUtil.writeBytes(reply, data);
        }
        from.send(Friends.packet(p.key, PageService.ID, reply.toByteArray()));
    }
}
