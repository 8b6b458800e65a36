package unnamed;

/**
 * One capture request of a PhotoCapture: show() takes the snapshot on its own thread, which then
 * hands the bytes to the capture's preview.
 */
public final class CaptureScreen {
    private final PhotoCapture capture;

    public CaptureScreen(PhotoCapture capture) {
        this.capture = capture;
    }

    public final void show() {
        new SnapshotThread(this).start();
    }

    public static PhotoCapture getCapture(CaptureScreen screen) {
        return screen.capture;
    }
}
