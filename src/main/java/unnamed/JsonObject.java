/*
 * A small JSON reader and writer that keeps one container's members as {key, value} pairs in a
 * Vector, in order, plus a Hashtable from each key to that same pair. Parsing runs from the public
 * constructor into parseEntry and parseValue, which build Strings, Integers and nested
 * JsonObjects; nested containers recurse through the private constructor, which reports how far it
 * read. Values of any other kind are skipped and not stored. Callers read pairs with getEntry or
 * getEntryByKey, then use the static helpers on the pair. toString writes the tree back as text,
 * choosing array or object brackets from the keys.
 */
package unnamed;

import dzebb.MainMidlet;

import java.util.Hashtable;
import java.util.Vector;

public final class JsonObject
{
    /**
     * Entries as {key, value} pairs in insertion order; the key is null for array items.
     */
    private Vector entries;
    /**
     * Maps each key to the same pair instance held in entries, so a pair found here can be removed
     * from entries by identity and edited in place.
     */
    private Hashtable byKey;

    public JsonObject() {
        this.entries = new Vector();
        this.byKey = new Hashtable();
    }

    public JsonObject(String data) {
        this(data, null);
    }

    /**
     * When endPos is non-null, it receives the index just past the closing bracket, counted within
     * data; if no closing bracket is found, it is left as the caller set it.
     */
    private JsonObject(String data, int[] endPos) {
        int pos;
        this.entries = new Vector();
        this.byKey = new Hashtable();
        if (StringUtil.isEmpty(data)) {
            return;
        }
        pos = skipWhitespace(data, 0);
        // Text that does not open with a bracket leaves the container empty.
        if (!isCharIn(data, pos, "{[")) {
            return;
        }
        // Inside an array entries have no keys.
        final boolean array = data.charAt(pos) == '[';
        pos = skipWhitespace(data, pos + 1);
        if (isCharIn(data, pos, "}]")) {
            if (endPos != null) {
                endPos[0] = pos + 1;
            }
            return;
        }
        // A comma starts the next entry, and either closing bracket ends the loop, whichever
        // bracket opened it. Any other character is handed back to parseEntry, which for an object
        // returns str.length() and so ends parsing.
        while (pos < data.length()) {
            pos = parseEntry(data, pos, array);
            pos = skipWhitespace(data, pos);
            if (pos < data.length()) {
                switch (data.charAt(pos)) {
                    case ',': {
                        ++pos;
                        continue;
                    }
                    case ']':
                    case '}': {
                        if (endPos != null) {
                            endPos[0] = pos + 1;
                        }
                        pos = data.length();
                        continue;
                    }
                }
            }
        }
    }

    /**
     * Returns the index of the closing quote, or str.length() if there is no opening or closing
     * quote. For the text "a\"b" the quote at 3 follows a backslash and is skipped, so the result
     * is 5.
     */
    private int findStringEnd(String str, final int pos) {
        final int start = skipWhitespace(str, pos);
        if (!isCharIn(str, start, "\"")) {
            return str.length();
        }
        int end = start;
        // Skip quotes preceded by a backslash
        while (end >= 0 && (end = str.indexOf('"', end + 1)) >= 0 && str.charAt(end - 1) == '\\') {
        }
        if (end < 0) {
            end = str.length();
        }
        return end;
    }

    /**
     * Returns the position after the value, usually at the next delimiter. An object entry may
     * begin with ':' instead of a key, and then it is stored without a key.
     */
    private int parseEntry(final String str, final int pos, final boolean isArray) {
        int rawPos = skipWhitespace(str, pos);
        if (!isArray && !isCharIn(str, rawPos, ":\"")) {
            return str.length();
        }
        String key = null;
        if (!isArray) {
            if (str.charAt(rawPos) == '\"') {
                final int end = findStringEnd(str, rawPos);
                key = new String(unescape(str.substring(rawPos + 1, end)));
                rawPos = end + 1;
            }
            rawPos = skipWhitespace(str, rawPos);
            if (!isCharIn(str, rawPos, ":")) {
                return str.length();
            }
            rawPos = skipWhitespace(str, rawPos + 1);
        }
        if (rawPos >= str.length()) {
            return str.length();
        }
        final int[] posRef = { rawPos };
        final Object value = parseValue(str, posRef);
        final int nextPos = posRef[0];
        // Values that parse to null are dropped, but the position still moves past them.
        if (value != null) {
            final Object[] entry = { key, value };
            if (key != null) {
                final Object old;
                // A repeated key replaces the earlier pair, and the new pair goes to the end of
                // the order.
                if ((old = this.byKey.get(key)) != null) {
                    this.entries.removeElement(old);
                }
                this.byKey.put(key, entry);
            }
            this.entries.addElement(entry);
        }
        return nextPos;
    }

    /**
     * posRef holds the start position on entry and the position after the value on return.
     */
    private Object parseValue(final String str, final int[] posRef) {
        Object value = null;
        final char ch = str.charAt(posRef[0]);
        if (ch == '\"') {
            final int end = findStringEnd(str, posRef[0]);
            value = new String(unescape(str.substring(posRef[0] + 1, end)));
            posRef[0] = end + 1;
            // Anything between the closing quote and the next delimiter is skipped.
            posRef[0] = indexOfAnyChar(str, posRef[0], ",}]");
        }
        else if (ch == '-' || (ch >= '0' && ch <= '9')) {
            final int end = indexOfAnyChar(str, posRef[0], ",}]");
            try {
                // Decimals or numbers outside int range fail here, are logged and become null, so
                // parseEntry drops them.
                value = Integer.valueOf(str.substring(posRef[0], end).trim());
            }
            catch (Exception ex) {
                MainMidlet.instance.log("Array: " + ex + " " + str.substring(posRef[0], end));
            }
            posRef[0] = end;
        }
        else if (ch == '{' || ch == '[') {
            // Without a closing bracket the nested value runs to the end of str.
            final int[] jsonEnd = { str.length() - posRef[0] };
            value = new JsonObject(str.substring(posRef[0]), jsonEnd);
            posRef[0] += jsonEnd[0];
        }
        else {
            // true, false, null and other bare tokens are skipped up to the next delimiter.
            value = null;
            posRef[0] = indexOfAnyChar(str, posRef[0], ",}]");
        }
        return value;
    }

    public int size() {
        return this.entries.size();
    }

    public boolean hasKey(final String key) {
        return key != null && this.byKey.containsKey(key);
    }

    public static String keyOf(final Object[] entry) {
        if (entry != null && entry[0] instanceof String) {
            return (String)entry[0];
        }
        return null;
    }

    /**
     * Codes: 0 for no pair, a null value or an unknown type; 1 String; 2 Integer; 3 JsonObject.
     */
    public static byte typeCode(final Object[] entry) {
        if (entry == null || entry[1] == null) {
            return 0;
        }
        if (entry[1] instanceof String) {
            return 1;
        }
        if (entry[1] instanceof Integer) {
            return 2;
        }
        if (entry[1] instanceof JsonObject) {
            return 3;
        }
        return 0;
    }

    public static String stringValue(final Object[] entry) {
        if (entry != null && entry[1] instanceof String) {
            return (String)entry[1];
        }
        return null;
    }

    /**
     * Throws if the value is not an Integer, so check typeCode first; the same holds for
     * objectValue.
     */
    public static int intValue(final Object[] entry) {
        return ((Integer)entry[1]).intValue();
    }

    public static JsonObject objectValue(final Object[] entry) {
        return (JsonObject)entry[1];
    }

    /**
     * Returns str.length() when none of the characters occurs.
     */
    private static int indexOfAnyChar(final String str, final int fromPos, final String chars) {
        int pos;
        for (pos = fromPos; pos < str.length(); ++pos) {
            if (chars.indexOf(str.charAt(pos)) >= 0) {
                break;
            }
        }
        return pos;
    }

    private static int skipWhitespace(final String str, final int fromPos) {
        int pos;
        for (pos = fromPos; pos < str.length(); ++pos) {
            if (" \t\r\n".indexOf(str.charAt(pos)) < 0) {
                break;
            }
        }
        return pos;
    }

    private static boolean isCharIn(final String str, final int pos, final String validChars) {
        return pos < str.length() && validChars.indexOf(str.charAt(pos)) >= 0;
    }

    public Object[] getEntry(final int index) {
        if (index >= 0 && index < this.entries.size()) {
            return (Object[])this.entries.elementAt(index);
        }
        return null;
    }

    public Object[] getEntryByKey(final String key) {
        return (Object[])this.byKey.get(key);
    }

    /**
     * An existing key keeps its place and only its value changes; a new key is appended.
     */
    public void put(final String key, final Object value) {
        if (key == null) {
            return;
        }
        synchronized (this) {
            Object[] entry = (Object[])this.byKey.get(key);
            if (entry == null) {
                entry = new Object[] { key, value };
                this.byKey.put(key, entry);
                this.entries.addElement(entry);
            }
            else {
                entry[1] = value;
            }
        }
    }

    /**
     * The slot becomes a pair without a key, so its old key is also removed from byKey.
     */
    public void setAt(final int i, final Object value) {
        final Object[] entry = (Object[])this.entries.elementAt(i);
        if (entry != null && entry[0] != null) {
            this.byKey.remove(entry[0]);
        }
        this.entries.setElementAt(new Object[] { null, value }, i);
    }

    public void add(final Object value) {
        this.entries.addElement(new Object[] { null, value });
    }

    public void insert(final int i, final Object value) {
        this.entries.insertElementAt(new Object[] { null, value }, i);
    }

    public void removeAt(final int index) {
        synchronized (this) {
            if (index >= 0 && index < this.entries.size()) {
                final Object[] entry = (Object[])this.entries.elementAt(index);
                if (entry != null && entry[0] != null) {
                    this.byKey.remove(entry[0]);
                }
            }
        }
        // The range check only guards the key cleanup; removeElementAt still throws for an index
        // out of range.
        this.entries.removeElementAt(index);
    }

    public void removeKey(final String key) {
        if (key == null) {
            return;
        }
        synchronized (this) {
            // Hashtable.remove returns the pair, or null for an unknown key, and that same pair is
            // then removed from entries.
            this.entries.removeElement(this.byKey.remove(key));
        }
    }

    public String toString() {
        final StringBuffer sb = new StringBuffer();
        this.writeTo(sb);
        return sb.toString();
    }

    /**
     * Only double quotes are escaped; backslashes and control characters are written as they are.
     */
    private static String escape(final String s) {
        return StringUtil.replace(s, "\"", "\\\"");
    }

    private static String unescape(final String s) {
        return StringUtil.replace(s, "\\\"", "\"");
    }

    private void writeTo(final StringBuffer stringBuffer) {
        synchronized (this) {
            // A container with no keyed pairs, including an empty one, is written as an array.
            boolean allArray = true;
            for (int i = 0; i < this.entries.size(); ++i) {
                final Object[] entry = (Object[])this.entries.elementAt(i);
                if (entry[0] != null) {
                    allArray = false;
                    break;
                }
            }
            stringBuffer.append(allArray ? '[' : '{');
            for (int i = 0; i < this.entries.size(); ++i) {
                final Object[] entry = (Object[])this.entries.elementAt(i);
                if (!allArray) {
                    // A keyless pair inside an object is written as ":value".
                    if (entry[0] != null) {
                        stringBuffer.append('\"').append(escape((String)entry[0])).append('\"');
                    }
                    stringBuffer.append(':');
                }
                // Values of any other type write nothing, so {a: null} comes out as {"a":}.
                if (entry[1] instanceof Integer) {
                    stringBuffer.append(entry[1]);
                }
                else if (entry[1] instanceof String) {
                    stringBuffer.append('\"').append(escape((String)entry[1])).append('\"');
                }
                else if (entry[1] instanceof JsonObject) {
                    ((JsonObject)entry[1]).writeTo(stringBuffer);
                }
                stringBuffer.append(',');
            }
            // The buffer may be shared with outer containers, but the last character is a comma
            // only if this container appended one; an empty container ends in its own opening
            // bracket. For a:1 and b:"x" the output is {"a":1,"b":"x"}.
            if (stringBuffer.length() > 1 && stringBuffer.charAt(stringBuffer.length() - 1) == ',') {
                stringBuffer.deleteCharAt(stringBuffer.length() - 1);
            }
            stringBuffer.append(allArray ? ']' : '}');
        }
    }
}
