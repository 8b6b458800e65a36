package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Named images of the account screens, loaded and cached through Theme.
 */
public final class ImageStore {
    public static final String AVATAR = "/avatar.png";

    public static Image getImage(String name) {
        return Theme.image(name);
    }
}
