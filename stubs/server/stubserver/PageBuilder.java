/*
 * Part of the stand-in chat server (see ChatServer and PageService): turns a page in the plain
 * form of stubs/pages/*.page into the page blob the client's DocumentScreen.loadStream reads,
 * with the client's own primitives (unnamed.IoUtil): a header field block, then one record per
 * widget (a type byte and its field block), a PageSwitcher last.
 *
 * Plain form, one line a part, "#" starts a comment line:
 *   url U                  the page answers requests for U (PageService; more than one allowed)
 *   header k=v ...         the header (BaseScreen.applyField); without it the header is empty
 *   KIND k=v ...           a widget; KIND and its keys are in KINDS below, numeric keys give the
 *                          field tag itself (string value), and "widget type=N" any type
 *   tabs                   a PageSwitcher, filled by the "tab k=v" lines that follow
 *   computed               where PageService puts the lines it computes for a request (else at
 *                          the end of the page)
 * A value is a word or "a quoted text" with \" \\ \n \t escapes. Encodings: s UTF-8 text,
 * b one byte, h short, i int, c colour RRGGBB (3 bytes), x hex bytes.
 */
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.IoUtil;

public final class PageBuilder {

    /** Field tags and encodings every widget reads (Widget.applyField). */
    private static final String COMMON = "id 80 s style 81 b align 82 b url 86 s group 87 s caption 101 s visible 105 b";

    /** KIND: widget type, then name, tag, encoding triples (the per-widget fields, pages.md 1.3). */
    static final Map<String, Object[]> KINDS = new HashMap<String, Object[]>();

    static {
        kind("header", -1, "title 1 s url 2 s flags 3 i linkcolor 4 c textcolor 5 c extra 6 s pending 7 s form 8 s default 9 s");
        kind("text", 6, "name 1 s text 2 s fill 3 b styles 4 b confirm 5 s bg 84 c color 85 c");
        kind("image", 2, "alt 1 s width 5 h height 6 h name 8 s value 9 s method 10 s src 11 s flags 12 b badge 14 s");
        kind("edit", 103, "name 1 s value 2 s label 3 s title 4 s max 5 i constraints 6 i rows 9 b hint 14 s");
        kind("checkbox", 101, "name 1 s text 2 s checked 3 b value 4 s bg 84 c color 85 c");
        kind("hidden", 109, "name 1 s value 2 s");
        kind("bar", 111, "kind 1 b color 3 c");
        kind("script", 7, "");
        kind("widget", 0, "");
        kind("tab", -1, "url 1 s icon 2 s selected 3 s pending 4 s");
    }

    private static void kind(String name, int type, String fields) {
        String[] f = ((fields.length() > 0 ? fields + " " : "") + (type >= 0 ? COMMON : "")).trim().split(" ");
        Map<String, String[]> m = new HashMap<String, String[]>();
        for (int i = 0; i + 2 < f.length; i += 3) {
            m.put(f[i], new String[] {f[i + 1], f[i + 2]});
        }
        KINDS.put(name, new Object[] {Integer.valueOf(type), m});
    }

    /** The URLs a page answers (its "url" lines). */
    public static List<String> urls(String page) {
        List<String> urls = new ArrayList<String>();
        for (String line : page.split("\n")) {
            line = line.trim();
            if (line.startsWith("url ")) {
                urls.add(line.substring(4).trim());
            }
        }
        return urls;
    }

    /** The page blob of a page in the plain form. */
    public static byte[] build(String page) throws IOException {
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        header.write(0);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        ByteArrayOutputStream tabs = null;
        int tabCount = 0;
        for (String line : page.split("\n")) {
            line = line.trim();
            if (line.length() == 0 || line.startsWith("#") || line.startsWith("url ")) {
                continue;
            }
            List<String> words = words(line);
            String kind = words.get(0);
            if (tabs != null && !kind.equals("tab")) {
                writeTabs(body, tabs.toByteArray(), tabCount);
                tabs = null;
            }
            if (kind.equals("tabs")) {
                tabs = new ByteArrayOutputStream();
                tabCount = 0;
            } else if (kind.equals("tab")) {
                tabs.write(fields("tab", words));
                tabCount++;
            } else if (kind.equals("header")) {
                header.reset();
                header.write(fields(kind, words));
            } else {
                Object[] k = KINDS.get(kind);
                if (k == null) {
                    throw new IOException("unknown line: " + line);
                }
                int type = (Integer) k[0];
                if (kind.equals("widget")) {
                    type = Integer.parseInt(value(words, "type"));
                }
                body.write(type);
                if (kind.equals("script")) {
                    body.write(script(unhex(value(words, "hex"))));
                } else {
                    body.write(fields(kind, words));
                }
            }
        }
        if (tabs != null) {
            writeTabs(body, tabs.toByteArray(), tabCount);
        }
        header.write(body.toByteArray());
        return header.toByteArray();
    }

    /** PageSwitcher (102): field 1 = a page count byte, then one field block a page (Page). */
    private static void writeTabs(ByteArrayOutputStream body, byte[] pages, int count) throws IOException {
        ByteArrayOutputStream f1 = new ByteArrayOutputStream();
        f1.write(count);
        f1.write(pages);
        body.write(102);
        body.write(1);
        body.write(1);
        IoUtil.writeBytes(body, f1.toByteArray());
    }

    /** The script bytes over fields 1 to 20 (MarqueeWidget joins them in order). */
    private static byte[] script(byte[] data) throws IOException {
        int n = Math.max(1, (data.length + 199) / 200);
        if (n > 20) {
            throw new IOException("script longer than 20 fields");
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(n);
        for (int i = 0; i < n; i++) {
            int from = i * 200;
            byte[] part = new byte[Math.min(200, data.length - from)];
            System.arraycopy(data, from, part, 0, part.length);
            out.write(i + 1);
            IoUtil.writeBytes(out, part);
        }
        return out.toByteArray();
    }

    /** A field block: a count byte, then a tag byte and the length-prefixed value a field. */
    @SuppressWarnings("unchecked")
    private static byte[] fields(String kind, List<String> words) throws IOException {
        Map<String, String[]> names = (Map<String, String[]>) KINDS.get(kind)[1];
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int count = 0;
        for (int i = 1; i < words.size(); i += 2) {
            String key = words.get(i);
            String v = words.get(i + 1);
            String[] f = names.get(key);
            if (key.equals("type") && kind.equals("widget")) {
                continue;
            }
            if (f == null && key.matches("\\d+")) {
                f = new String[] {key, "s"};
            }
            if (f == null) {
                throw new IOException("no field " + key + " in " + kind);
            }
            out.write(Integer.parseInt(f[0]));
            IoUtil.writeBytes(out, encode(f[1], v));
            count++;
        }
        byte[] b = out.toByteArray();
        byte[] block = new byte[b.length + 1];
        block[0] = (byte) count;
        System.arraycopy(b, 0, block, 1, b.length);
        return block;
    }

    private static byte[] encode(String enc, String v) throws IOException {
        if (enc.equals("s")) {
            return v.getBytes("UTF-8");
        }
        if (enc.equals("x")) {
            return unhex(v);
        }
        if (enc.equals("c")) {
            int c = Integer.parseInt(v, 16);
            return new byte[] {(byte) (c >> 16), (byte) (c >> 8), (byte) c};
        }
        int n = Integer.decode(v);
        if (enc.equals("b")) {
            return new byte[] {(byte) n};
        }
        if (enc.equals("h")) {
            return IoUtil.encodeShort((short) n);
        }
        return IoUtil.encodeInt(n);
    }

    private static byte[] unhex(String s) {
        s = s.replaceAll("\\s", "");
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    private static String value(List<String> words, String key) throws IOException {
        for (int i = 1; i + 1 < words.size(); i += 2) {
            if (words.get(i).equals(key)) {
                return words.get(i + 1);
            }
        }
        throw new IOException("no " + key + " in " + words);
    }

    /** The kind, then key and value in turn. */
    private static List<String> words(String line) throws IOException {
        List<String> w = new ArrayList<String>();
        int i = line.indexOf(' ');
        w.add(i < 0 ? line : line.substring(0, i));
        while (i >= 0 && i < line.length()) {
            while (i < line.length() && line.charAt(i) == ' ') {
                i++;
            }
            if (i >= line.length()) {
                break;
            }
            int eq = line.indexOf('=', i);
            if (eq < 0) {
                throw new IOException("no '=' in " + line);
            }
            w.add(line.substring(i, eq));
            i = eq + 1;
            StringBuilder v = new StringBuilder();
            if (i < line.length() && line.charAt(i) == '"') {
                for (i++; i < line.length() && line.charAt(i) != '"'; i++) {
                    char c = line.charAt(i);
                    if (c == '\\' && i + 1 < line.length()) {
                        c = line.charAt(++i);
                        c = c == 'n' ? '\n' : c == 't' ? '\t' : c;
                    }
                    v.append(c);
                }
                i++;
            } else {
                while (i < line.length() && line.charAt(i) != ' ') {
                    v.append(line.charAt(i++));
                }
            }
            w.add(v.toString());
        }
        return w;
    }

    /** A value in the plain form: quoted, with the escapes words() reads. */
    public static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\t", "\\t") + "\"";
    }
}
