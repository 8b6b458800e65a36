package unnamed;

/**
 * Opens a file or URL with another application (JSR-211); ContentLauncher is the implementation.
 */
public interface ContentOpener {
    void openContent(String url);
}
