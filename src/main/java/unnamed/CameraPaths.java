package unnamed;

/**
 * Snapshot type of the second attempt: null asks the camera for its default format.
 */
public final class CameraPaths {
    public static String fallbackPath = null;
}
