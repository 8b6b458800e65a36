package unnamed;

import java.util.Hashtable;

/**
 * Decoded images kept by name so each is decoded once; the debug screen shows the count.
 */
public final class DecodedImageCache {
    private static final Hashtable images = new Hashtable();

    private DecodedImageCache() {
    }

    public static int getCount() {
        return images.size();
    }
}
