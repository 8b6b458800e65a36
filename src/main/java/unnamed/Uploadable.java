package unnamed;

/**
 * Something that uploads an image once one is given: the camera delivers it through accept
 * (ImageReceiver), the file picker through onFilePicked (NetworkCallback).
 */
public interface Uploadable extends NetworkCallback, ImageReceiver {
}
