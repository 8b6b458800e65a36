package unnamed;

/**
 * The string lookup under the names some callers use; see Strings.lookup.
 */
public final class LocalizedText {
    /** Stripped from chat-room addresses before they are shown. */
    public static String addressSuffix = Strings.defaultDomain;
    public static String homeTitle = Strings.appName;
    public static String productName = Strings.appName;

    public static String get(String key) { return Strings.lookup(key); }
    public static String localize(String key) { return Strings.lookup(key); }
    public static String translate(String key) { return Strings.lookup(key); }
}
