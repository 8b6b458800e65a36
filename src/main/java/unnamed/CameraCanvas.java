package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Full-screen viewfinder the camera video is drawn on. Any key or a tap takes the picture once.
 */
public final class CameraCanvas extends Canvas {
    private final PhotoCapture capture;
    private boolean capturing = false;

    public CameraCanvas(PhotoCapture capture) {
        this.capture = capture;
    }

    protected final void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
    }

    protected final void keyPressed(int keyCode) {
        takePicture();
    }

    protected final void pointerPressed(int x, int y) {
        takePicture();
    }

    private synchronized void takePicture() {
        if (!this.capturing) {
            this.capturing = true;
            this.capture.launchCapture();
        }
    }
}
