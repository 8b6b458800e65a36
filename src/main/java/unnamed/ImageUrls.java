package unnamed;

/**
 * Snapshot type for VideoControl.getSnapshot; PhotoCapture.buildSizeQuery appends the size.
 */
public final class ImageUrls {
    public static String baseUrl = "encoding=jpeg";
}
