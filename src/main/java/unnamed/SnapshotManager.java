package unnamed;

import javax.microedition.media.Manager;

/**
 * Camera snapshots for "mosnapshot:" image items, taken through PhotoCapture.
 */
public final class SnapshotManager {
    private static SnapshotManager instance;

    public static boolean isSupported() {
        String supported = System.getProperty("supports.video.capture");
        if (supported != null && !"true".equals(supported)) {
            return false;
        }
        String[] types = Manager.getSupportedContentTypes("capture");
        return types != null && types.length > 0;
    }

    public static synchronized SnapshotManager getSnapshots() {
        if (instance == null) {
            instance = new SnapshotManager();
        }
        return instance;
    }

    /**
     * Opens the camera viewfinder; a key or tap on it takes the picture (CameraCanvas), which
     * comes back through item.accept.
     */
    public final void requestSnapshot(ImageItem item) {
        new PhotoCapture().startVideo(item);
    }
}
