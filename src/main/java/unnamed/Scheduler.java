package unnamed;

import dzebb.MainMidlet;

/**
 * Gets an image for an upload: from the camera when the device can capture (or an image source
 * is set), otherwise, or when the camera fails to start, from the file picker.
 */
public final class Scheduler {
    private static final String[] IMAGE_TYPES = {"jpg", "jpeg", "png", "gif"};

    public static void schedule(Uploadable upload) {
        if (MainMidlet.imageSource != null || "true".equals(System.getProperty("supports.video.capture"))) {
            if (new PhotoCapture().startVideo(upload)) {
                return;
            }
        }
        NetworkCallback2 files = CacheSession.getClient(true);
        if (files != null) {
            files.onList(upload, IMAGE_TYPES, 0);
        }
    }
}
