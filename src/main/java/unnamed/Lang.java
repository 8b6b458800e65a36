package unnamed;

/**
 * The string lookup under the name some callers use; see Strings.lookup.
 */
public final class Lang {
    public static String get(String key) { return Strings.lookup(key); }
}
