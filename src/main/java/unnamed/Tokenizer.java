package unnamed;

/**
 * Splits a string at any of the delimiter characters; empty tokens are skipped.
 */
public final class Tokenizer {
    private final String text;
    private final String delimiters;
    private int pos;

    public Tokenizer(String text, String delimiters) {
        this.text = StringUtil.nonNull(text);
        this.delimiters = delimiters;
        skipDelimiters();
    }

    private void skipDelimiters() {
        while (pos < text.length() && delimiters.indexOf(text.charAt(pos)) >= 0) {
            pos++;
        }
    }

    public boolean hasMoreElements() {
        return pos < text.length();
    }

    public String nextToken() {
        int start = pos;
        while (pos < text.length() && delimiters.indexOf(text.charAt(pos)) < 0) {
            pos++;
        }
        String token = text.substring(start, pos);
        skipDelimiters();
        return token;
    }
}
