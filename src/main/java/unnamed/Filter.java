package unnamed;

/**
 * What a list is filtered by: a Byte (account type) or a String (text in the first label). A
 * null filter or value lets every element through.
 */
public final class Filter {
    public Object value;

    public Filter(Object value) {
        this.value = value;
    }

    public static boolean matchesAll(Filter filter) {
        return filter == null || filter.value == null;
    }
}
