package unnamed;

/**
 * A Registry entry: the URL, the document screen showing it and the resolved pending URL.
 */
public final class ScreenEntry {
    public String url;
    public DocumentScreen screen;
    public String pendingUrl;

    public ScreenEntry(String url, DocumentScreen screen, String pendingUrl) {
        this.url = url;
        this.screen = screen;
        this.pendingUrl = pendingUrl;
    }
}
