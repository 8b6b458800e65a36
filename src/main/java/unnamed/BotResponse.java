package unnamed;

/**
 * Turns a key into a record store name: RMS names are limited to 32 characters, so a longer key
 * keeps its first 23 characters and gets "_" plus its hash in hex.
 */
public final class BotResponse {
    private static final int MAX_NAME = 32;

    public final String encode(String key) {
        if (key == null || key.length() <= MAX_NAME) {
            return key;
        }
        String hash = Integer.toHexString(key.hashCode());
        return new StringBuffer().append(key.substring(0, MAX_NAME - 1 - hash.length())).append("_").append(hash).toString();
    }
}
