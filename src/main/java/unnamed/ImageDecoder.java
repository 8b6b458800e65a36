package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Image;

/**
 * Decodes image bytes for ImageLoader when the plain path failed.
 */
public final class ImageDecoder {
    public DecodeOptions options;

    /** maxSize > 0 scales the result down to that width; -1 keeps it. */
    public Image decode(ByteArrayInputStream in, int maxSize) throws java.io.IOException {
        Image image = Image.createImage(in);
        return maxSize > 0 ? IoUtil.scaleImage(image, maxSize) : image;
    }
}
