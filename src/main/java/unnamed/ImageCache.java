package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * Decoded images by URL, shared by all documents. release drops one entry.
 */
public final class ImageCache {
    private static final Hashtable images = new Hashtable();

    public static Image get(String url) {
        return url == null ? null : (Image) images.get(url);
    }

    public static void put(String url, Image image) {
        if (url != null && image != null) {
            images.put(url, image);
        }
    }

    public static void release(String url) {
        if (url != null) {
            images.remove(url);
        }
    }
}
