/*
 * Part of the stand-in chat server (see ChatServer): stands in for the page server behind
 * service BSI (0x1d), which the client's HttpRequest reaches through RecordSetCodec packets on
 * the chat session. It answers
 *   type 1 (open a page) with the page file of stubs/pages that lists the URL (PageBuilder),
 *     and the lines computed for the request (extra);
 *   type 2 and 15 (submit) with a page (or, for 15, a text) built from the values received,
 *   type 9 (images) with the PNG files of stubs/pages named by the last part of each image URL,
 *     or the image of a feed post (PostService);
 *     a missing file is sent as no image data, which the client shows as its broken image.
 *   type 5 (data) with the PNG file of stubs/pages named by the URL's last part; none for another.
 * Each request is noted as a server event: "page U", "submit U METHOD name=value ...",
 * "images U1 U2 ...", "image U".
 */
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.IoUtil;
import unnamed.Packet;
import unnamed.Payload;

public final class PageService implements ChatServer.Service {

    public static final int ID = 0x1d;

    private static final String ADD_ACCOUNT = "moim:AddAccount";
    private static final String MAIL_TO = "moemail:MailTo";

    private final File dir;
    /** The IM accounts received from the account form, "type id" by user. */
    public final Map<String, List<String>> imAccounts = new HashMap<String, List<String>>();

    public PageService(File dir) {
        this.dir = dir;
    }

    public void handle(ClientLink from, Packet p) throws IOException {
        InputStream in = p.stream;
        int type = in.read();
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        reply.write(type);
        switch (type) {
            case 1: {
                // RecordSetCodec.writeTo 1: the URL, a count byte, tagged values (screen facts)
                String url = IoUtil.readString(in);
                skipTagged(in);
                from.server.event("page " + url);
                reply.write(page(url, extra(from, url)));
                break;
            }
            case 2:
            case 15: {
                // DocumentScreen.writeSubmit: the URL, the method without a length, tagged
                // values (4 = the form page's URL), then title and value of each item sent
                String url = IoUtil.readString(in);
                StringBuilder method = new StringBuilder();
                in.mark(1);
                for (int c; (c = in.read()) >= 'A' && c <= 'Z'; in.mark(1)) {
                    method.append((char) c);
                }
                in.reset();
                String base = skipTagged(in);
                String accountId = null;
                StringBuilder seen = new StringBuilder();
                StringBuilder page = new StringBuilder("header title=" + PageBuilder.quote("Received") + "\n");
                page.append("text style=2 text=" + PageBuilder.quote(method + " " + url) + "\n");
                while (in.available() > 0) {
                    String name = IoUtil.readString(in);
                    String value = "mosnapshot:".equals(name) ? PhotoService.snapshot(in) : IoUtil.readString(in);
                    seen.append(' ').append(name).append('=').append(value);
                    if ("AccountID".equals(name)) {
                        accountId = value;
                    }
                    page.append("bar kind=3\n");
                    page.append("text style=2 text=" + PageBuilder.quote(name + " = " + value) + "\n");
                }
                if (base.startsWith(ADD_ACCOUNT) && accountId != null) {
                    // the IM account form (account.page): the server keeps "type id" for the user
                    String imType = base.substring(ADD_ACCOUNT.length()).split("\\?")[0];
                    synchronized (imAccounts) {
                        if (!imAccounts.containsKey(from.user())) {
                            imAccounts.put(from.user(), new ArrayList<String>());
                        }
                        if (!imAccounts.get(from.user()).contains(imType + " " + accountId)) {
                            imAccounts.get(from.user()).add(imType + " " + accountId);
                            ImAccounts.added(from, imType, accountId);
                        }
                        page.append("text style=2 text=" + PageBuilder.quote("IM accounts: " + imAccounts.get(from.user())) + "\n");
                        page.append(ImAccounts.links(imAccounts.get(from.user())));
                    }
                }
                page.append("bar kind=0\n");
                // "_:" opens the form's URL as a page (a bare "form" would go to the platform)
                page.append("text style=2 text=" + PageBuilder.quote("Back to the form") + " url=" + PageBuilder.quote("_:" + base) + "\n");
                from.server.event("submit " + url + " " + method + seen);
                if (type == 2) {
                    reply.write(PageBuilder.build(page.toString()));
                } else {
                    IoUtil.writeBytes(reply, url.getBytes("UTF-8"));
                    IoUtil.writeBytes(reply, ("Received:" + seen).getBytes("UTF-8"));
                }
                break;
            }
            case 9: {
                // RecordSetCodec.writeTo 9: width, quality, content id, mode, n URLs, n codes
                IoUtil.readCount(in);
                in.read();
                byte[] contentId = IoUtil.readBytes(in);
                in.read();
                int n = IoUtil.readCount(in);
                String[] urls = new String[n];
                StringBuilder seen = new StringBuilder("images");
                for (int i = 0; i < n; i++) {
                    urls[i] = IoUtil.readString(in);
                    seen.append(' ').append(urls[i]);
                }
                from.server.event(seen.toString());
                // reply: the content id, the count, a plain-encoding byte, then URL and data an
                // image; the data starts with 4 bytes the client skips
                IoUtil.writeBytes(reply, contentId);
                IoUtil.writeCount(reply, n);
                reply.write(0);
                for (String url : urls) {
                    File f = new File(dir, url.substring(Math.max(url.lastIndexOf('/'), url.lastIndexOf(':')) + 1));
                    byte[] png = f.isFile() && f.getName().endsWith(".png") ? Files.readAllBytes(f.toPath()) : PostService.image(from, f.getName());
                    byte[] data = new byte[4 + png.length];
                    System.arraycopy(png, 0, data, 4, png.length);
                    IoUtil.writeBytes(reply, url.getBytes("UTF-8"));
                    IoUtil.writeBytes(reply, data);
                }
                break;
            }
            case 5: {
                // RecordSetCodec.writeTo 5 (photo.save): size, quality, base URL, URL
                IoUtil.readCount(in);
                in.read();
                IoUtil.readString(in);
                String url = IoUtil.readString(in);
                File f = new File(dir, url.substring(url.lastIndexOf('/') + 1));
                from.server.event("image " + url);
                if (!f.isFile() || !f.getName().endsWith(".png")) {
                    return;
                }
                IoUtil.writeBytes(reply, url.getBytes("UTF-8"));
                IoUtil.writeBytes(reply, "image/png".getBytes("UTF-8"));
                IoUtil.writeBytes(reply, Files.readAllBytes(f.toPath()));
                break;
            }
            case 11: ScriptRequests.answer(from, in, reply); break;
            default:
                from.server.event("page-request " + type);
                return;
        }
        Packet r = new Packet();
        r.addString((byte) 0, p.key);
        r.addInt((byte) 0, ID);
        r.handler = new Payload(reply.toByteArray());
        from.send(r);
    }

    /** Reads a count byte and that many tagged values; returns value 4 (the base URL), or "". */
    private static String skipTagged(InputStream in) throws IOException {
        int n = in.read();
        String base = "";
        for (int i = 0; i < n; i++) {
            int tag = in.read();
            byte[] v = IoUtil.readBytes(in);
            if (tag == 4) {
                base = new String(v, "UTF-8");
            }
        }
        return base;
    }

    /**
     * The lines computed for a request: the account form lists the accounts kept, each with its
     * Delete link; the account info page the user's name and id; the mail form the address of
     * the URL in its To field.
     */
    private String extra(ClientLink from, String url) {
        if (url.startsWith(ADD_ACCOUNT)) {
            return ImAccounts.links(imAccounts.get(from.user()));
        }
        if (url.equals("setting:AccountInfo")) {
            Friends.Account a = from.server.friends.account(from.user());
            return "text style=2 text=" + PageBuilder.quote("Name: " + a.name + " (" + a.user + ")") + "\n"
                    + "text style=2 text=" + PageBuilder.quote("Id: " + a.id) + "\n";
        }
        if (url.startsWith(MAIL_TO)) {
            return "edit name=to title=To value=" + PageBuilder.quote(url.substring(MAIL_TO.length()).replaceFirst("^\\?", "")) + " max=64 group=m\n";
        }
        return "";
    }

    /**
     * The blob of the page file that lists url with the lines extra (where the page has a line
     * "computed", else at its end), or a page saying that there is none.
     */
    byte[] page(String url, String extra) throws IOException {
        String key = url;
        // the query and the anchor are not part of the page's name
        if (key.indexOf('#') >= 0) {
            key = key.substring(0, key.indexOf('#'));
        }
        if (key.indexOf('?') >= 0) {
            key = key.substring(0, key.indexOf('?'));
        }
        // http://host/path is looked up as path
        if (key.indexOf("://") >= 0) {
            int slash = key.indexOf('/', key.indexOf("://") + 3);
            key = slash < 0 ? "" : key.substring(slash + 1);
        }
        File[] files = dir.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            if (files[i].getName().endsWith(".page")) {
                String text = new String(Files.readAllBytes(files[i].toPath()), "UTF-8");
                if (PageBuilder.urls(text).contains(key)) {
                    String[] parts = text.split("(?m)^computed$", 2);
                    return PageBuilder.build(parts[0] + "\n" + extra + (parts.length > 1 ? parts[1] : ""));
                }
            }
        }
        return PageBuilder.build("header title=" + PageBuilder.quote("Not found") + "\ntext text="
                + PageBuilder.quote("No page for " + url) + "\n");
    }
}
