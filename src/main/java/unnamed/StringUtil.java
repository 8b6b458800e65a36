package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * String helpers. Text travels as UTF-8 bytes; null strings count as empty.
 */
public final class StringUtil {
    public static final String EMPTY = "";
    /** Language code of the loaded strings, set by Strings.setLanguage. */
    public static String language = "en";
    public static String clientLanguage = "en";
    public static String defaultValue = "";
    /** Pixels kept free at the right of a text line. */
    public static int textMargin = 2;

    // ---- null handling

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static String nonNull(Object o) {
        return o == null ? "" : o.toString();
    }

    public static String normalize(String s) { return nonNull(s); }
    public static String nullToEmpty(String s) { return nonNull(s); }
    public static String orEmpty(String s) { return nonNull(s); }
    public static String decode(String s) { return nonNull(s); }
    public static String toText(String s) { return nonNull(s); }

    public static String orDefault(String s, String def) {
        return isEmpty(s) ? def : s;
    }

    public static String firstOf(String a, String b) {
        return orDefault(a, b);
    }

    public static String firstNonEmpty(String[] values) {
        for (int i = 0; i < values.length; i++) {
            if (!isEmpty(values[i])) {
                return values[i];
            }
        }
        return null;
    }

    public static void clearArray(String[] a) {
        for (int i = 0; i < a.length; i++) {
            a[i] = "";
        }
    }

    // ---- comparison

    public static boolean textEquals(String a, String b, boolean ignoreCase) {
        if (a == null || b == null) {
            return a == b;
        }
        return ignoreCase ? a.equalsIgnoreCase(b) : a.equals(b);
    }

    public static boolean isEqual(String a, String b) { return textEquals(a, b, false); }
    public static boolean isSame(String a, String b) { return textEquals(a, b, false); }
    public static boolean equal(String a, String b) { return textEquals(a, b, false); }
    public static boolean areEqual(String a, String b) { return textEquals(a, b, false); }
    public static boolean sameText(String a, String b) { return textEquals(a, b, false); }
    public static boolean equalsIgnoreCase(String a, String b) { return textEquals(a, b, true); }
    public static boolean sameText(String a, String b, boolean ignoreCase) { return textEquals(a, b, ignoreCase); }
    public static boolean matches(String a, String b, boolean ignoreCase) { return textEquals(a, b, ignoreCase); }
    public static boolean equalsIgnoreCase(String a, String b, boolean ignoreCase) { return textEquals(a, b, ignoreCase); }

    /** Case-insensitive order; null sorts as empty. */
    public static int compare(String a, String b) {
        return nonNull(a).toLowerCase().compareTo(nonNull(b).toLowerCase());
    }

    public static boolean startsWith(String s, String prefix) {
        return s != null && prefix != null && s.startsWith(prefix);
    }

    public static boolean hasPrefix(String s, String prefix) {
        return startsWith(s, prefix);
    }

    public static boolean startsWith(byte[] data, byte[] prefix, int offset) {
        if (data == null || offset < 0 || data.length - offset < prefix.length) {
            return false;
        }
        for (int i = 0; i < prefix.length; i++) {
            if (data[offset + i] != prefix[i]) {
                return false;
            }
        }
        return true;
    }

    public static int indexOf(String s, String sub, int from) {
        return s == null || sub == null ? -1 : s.indexOf(sub, from);
    }

    // ---- editing

    /** s without a trailing suffix. */
    public static String strip(String s, String suffix) {
        if (s != null && !isEmpty(suffix) && s.endsWith(suffix)) {
            return s.substring(0, s.length() - suffix.length());
        }
        return s;
    }

    /** The user name as typed, without the given domain suffix (the form shows that separately). */
    public static String ensureSuffix(String s, String suffix) {
        return strip(s, suffix);
    }

    public static String truncate(String s, int max) {
        return s != null && max >= 0 && s.length() > max ? s.substring(0, max) : s;
    }

    public static String trimText(String s) {
        return nonNull(s).trim();
    }

    public static String repeat(char c, int n) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < n; i++) {
            sb.append(c);
        }
        return sb.toString();
    }

    /** Replaces every occurrence; a null or empty pattern leaves s unchanged. */
    public static String replace(String s, String from, String to) {
        if (s == null || isEmpty(from)) {
            return s;
        }
        to = nonNull(to);
        StringBuffer sb = new StringBuffer();
        int start = 0;
        int i;
        while ((i = s.indexOf(from, start)) >= 0) {
            sb.append(s.substring(start, i)).append(to);
            start = i + from.length();
        }
        return sb.append(s.substring(start)).toString();
    }

    /** Splits at each separator; empty parts are kept, so positions stay stable. */
    public static String[] split(String s, String sep) {
        Vector parts = new Vector();
        if (s != null) {
            int start = 0;
            int i;
            while (!isEmpty(sep) && (i = s.indexOf(sep, start)) >= 0) {
                parts.addElement(s.substring(start, i));
                start = i + sep.length();
            }
            parts.addElement(s.substring(start));
        }
        String[] a = new String[parts.size()];
        parts.copyInto(a);
        return a;
    }

    public static String join(Vector parts, String sep) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < parts.size(); i++) {
            if (i > 0) {
                sb.append(nonNull(sep));
            }
            sb.append(nonNull(parts.elementAt(i)));
        }
        return sb.toString();
    }

    public static String combine(String a, String b) {
        if (isEmpty(a)) {
            return nonNull(b);
        }
        return isEmpty(b) ? a : a + "_" + b;
    }

    public static String buildKey(String id, String size) {
        return combine(id, size);
    }

    public static String fileName(String path) {
        path = nonNull(path);
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /** Letters, digits and . _ - @, starting with a letter or digit. */
    public static boolean isValidUsername(String s) {
        if (isEmpty(s)) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            boolean alnum = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9');
            if (!alnum && (i == 0 || "._-@".indexOf(c) < 0)) {
                return false;
            }
        }
        return true;
    }

    // ---- numbers and parameters

    /** Parses s in the radix ("#" or "0x" allowed before hex); def when absent or malformed. */
    public static int parseInt(String s, int radix, int def) {
        if (isEmpty(s)) {
            return def;
        }
        s = s.trim();
        if (radix == 16) {
            if (s.startsWith("#")) {
                s = s.substring(1);
            } else if (s.startsWith("0x") || s.startsWith("0X")) {
                s = s.substring(2);
            }
        }
        try {
            return Integer.parseInt(s, radix);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public static int parseIntOrDefault(String s, int radix, int def) {
        return parseInt(s, radix, def);
    }

    /** Puts each "key=value" part of s (parts split at sep) into table. */
    public static void parseParams(String s, Hashtable table, String sep) {
        String[] parts = split(s, sep);
        for (int i = 0; i < parts.length; i++) {
            int eq = parts[i].indexOf('=');
            if (eq > 0) {
                table.put(parts[i].substring(0, eq), parts[i].substring(eq + 1));
            }
        }
    }

    public static void parseInto(String s, Hashtable table, String sep) {
        parseParams(s, table, sep);
    }

    // ---- UTF-8

    public static byte[] toBytes(String s) {
        s = nonNull(s);
        int n = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            n += c < 0x80 ? 1 : c < 0x800 ? 2 : 3;
        }
        byte[] b = new byte[n];
        int j = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c < 0x80) {
                b[j++] = (byte) c;
            } else if (c < 0x800) {
                b[j++] = (byte) (0xC0 | (c >> 6));
                b[j++] = (byte) (0x80 | (c & 0x3F));
            } else {
                b[j++] = (byte) (0xE0 | (c >> 12));
                b[j++] = (byte) (0x80 | ((c >> 6) & 0x3F));
                b[j++] = (byte) (0x80 | (c & 0x3F));
            }
        }
        return b;
    }

    public static byte[] toUtf8(String s) { return toBytes(s); }
    public static byte[] toUtf8Bytes(String s) { return toBytes(s); }

    public static String fromBytes(byte[] b, int off, int len) {
        if (b == null) {
            return "";
        }
        StringBuffer sb = new StringBuffer(len);
        int end = off + len;
        int i = off;
        while (i < end) {
            int c = b[i++] & 0xFF;
            if (c >= 0xE0 && i + 1 < end) {
                c = ((c & 0x0F) << 12) | ((b[i] & 0x3F) << 6) | (b[i + 1] & 0x3F);
                i += 2;
            } else if (c >= 0xC0 && i < end) {
                c = ((c & 0x1F) << 6) | (b[i++] & 0x3F);
            }
            sb.append((char) c);
        }
        return sb.toString();
    }

    public static String fromBytes(byte[] b) {
        return fromBytes(b, 0, b == null ? 0 : b.length);
    }

    public static String bytesToString(byte[] b) { return fromBytes(b); }
    public static String decode(byte[] b) { return fromBytes(b); }
    public static String toStr(byte[] b) { return fromBytes(b); }
    public static String toText(byte[] b) { return fromBytes(b); }
    public static String fromUtf8(byte[] b) { return fromBytes(b); }

    /** Percent-encodes the UTF-8 bytes of s, keeping letters, digits and - _ . ~ */
    public static String urlEncode(String s) {
        byte[] b = toBytes(s);
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < b.length; i++) {
            int c = b[i] & 0xFF;
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || "-_.~".indexOf(c) >= 0) {
                sb.append((char) c);
            } else {
                sb.append('%').append("0123456789ABCDEF".charAt(c >> 4)).append("0123456789ABCDEF".charAt(c & 15));
            }
        }
        return sb.toString();
    }

    public static String encode(String s) {
        return urlEncode(s);
    }

    // ---- text layout

    /** The end index of the longest part of text[from, to) that fits in width pixels. */
    public static int fitChars(String text, int from, int to, Font font, int width, Object unused) {
        int end = from;
        while (end < to && font.substringWidth(text, from, end + 1 - from) <= width) {
            end++;
        }
        return end;
    }

    /** Draws text[from, to) at x, y, cut with "..." where it passes width. */
    public static void drawSegment(String text, int from, int to, int width, Graphics g, int x, int y, int style) {
        Font font = g.getFont();
        int room = width - x;
        if (font.substringWidth(text, from, to - from) > room) {
            to = fitChars(text, from, to, font, room - font.stringWidth("..."), null);
            g.drawString(text.substring(from, to) + "...", x, y, Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawSubstring(text, from, to - from, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }
}
