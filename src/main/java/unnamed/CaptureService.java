package unnamed;

/**
 * Camera capture: viewfinder, snapshot and preview. PhotoCapture is the implementation.
 */
public interface CaptureService {
    boolean startVideo(ImageReceiver callback);

    void launchCapture();

    String getResolutionLabel();

    void showPreview(byte[] photoData);
}
