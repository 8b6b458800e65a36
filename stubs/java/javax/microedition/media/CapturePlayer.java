// Stand-in for the device camera (JSR-135 capture player with its VideoControl), which
// MicroEmulator lacks; Manager.createPlayer("capture://...") hands it out. The lifecycle calls
// only move the state; the viewfinder is the canvas given to initDisplayMode (no video is drawn
// on it); a snapshot returns the bytes of the image file stubs/camera.jpg (relative to the working
// directory; the system property camera.image names another file). The camera has the one size
// of its file: a snapshot type that asks for a size ("&width=..") fails with a MediaException.
package javax.microedition.media;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.control.VideoControl;

public final class CapturePlayer implements Player, VideoControl {
    private int state = UNREALIZED;
    private int x, y;

    CapturePlayer() {
    }

    public void realize() { if (state < REALIZED) state = REALIZED; }
    public void prefetch() { if (state < PREFETCHED) state = PREFETCHED; }
    public void start() { state = STARTED; }
    public void stop() { if (state == STARTED) state = PREFETCHED; }
    public void deallocate() { if (state > REALIZED && state != CLOSED) state = REALIZED; }
    public void close() { state = CLOSED; }
    public long setMediaTime(long now) { return 0; }
    public long getMediaTime() { return TIME_UNKNOWN; }
    public int getState() { return state; }
    public long getDuration() { return TIME_UNKNOWN; }
    public String getContentType() { return "image/jpeg"; }
    public void setLoopCount(int count) { }
    public void addPlayerListener(PlayerListener l) { }
    public void removePlayerListener(PlayerListener l) { }

    public Control[] getControls() {
        return new Control[] {this};
    }

    /** The VideoControl (or GUIControl), by short or full name. */
    public Control getControl(String type) {
        String n = type.substring(type.lastIndexOf('.') + 1);
        return "VideoControl".equals(n) || "GUIControl".equals(n) ? this : null;
    }

    public Object initDisplayMode(int mode, Object arg) {
        return mode == USE_DIRECT_VIDEO ? null : arg;
    }

    public void setDisplayLocation(int x, int y) { this.x = x; this.y = y; }
    public int getDisplayX() { return x; }
    public int getDisplayY() { return y; }
    public void setVisible(boolean visible) { }
    public void setDisplayFullScreen(boolean full) { }
    public int getDisplayWidth() { return 0; }
    public int getDisplayHeight() { return 0; }

    /** The bytes of the camera's image file; null or a type without a size asks for its own. */
    public byte[] getSnapshot(String imageType) throws MediaException {
        if (state != STARTED) {
            throw new IllegalStateException("camera not started");
        }
        if (imageType != null && imageType.indexOf("width=") >= 0) {
            throw new MediaException("unsupported size: " + imageType);
        }
        try {
            InputStream in = new FileInputStream(System.getProperty("camera.image", "stubs/camera.jpg"));
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                for (int n; (n = in.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                }
                return out.toByteArray();
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new MediaException("camera: " + e.getMessage());
        }
    }
}
