package unnamed;

/**
 * Turns page URLs into URLs the platform can open.
 */
public final class UrlBuilder {
    public static UrlBuilder instance = new UrlBuilder();

    /** The URL for Connector.open: "http://" is added when no scheme is given. */
    public static String build(String url) {
        url = StringUtil.nonNull(url).trim();
        return url.indexOf("://") < 0 ? "http://" + url : url;
    }

    /** The URL for platformRequest, trimmed; null gives "". */
    public static String resolve(String url) {
        return StringUtil.nonNull(url).trim();
    }

    /** Shows the list of URL handlers. The handler list is not part of these files; nothing is shown yet. */
    public void showHandlerMenu() {
    }
}
