/*
 * Adapts a Canvas to one PlayerState by forwarding painting, pointer and key callbacks and
 * showNotify to it, while hideNotify does nothing. onEvent must run before the canvas is shown or
 * touched, because until it stores the controller every forwarded callback would hit a null field.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class CanvasInputBridge extends Canvas implements InputListener {

    private PlayerState controller;

    public final void onEvent(PlayerState p) {
        controller = p;
        // Attaching this canvas hands the controller a reference back to it, so the two are linked
        // both ways.
        controller.attach(this);
    }

    public final void paint(Graphics g) {
        controller.paint(g);
    }

    public final void pointerReleased(int x, int y) {
        controller.onPointerReleased(x, y);
    }

    public final void pointerDragged(int x, int y) {
        controller.onPointerDragged(x, y);
    }

    public final void pointerPressed(int x, int y) {
        controller.onPointerPressed(x, y);
    }

    public final void keyPressed(int keyCode) {
        controller.onKeyPressed(keyCode);
    }

    public final void keyReleased(int keyCode) {
        controller.onKeyReleased(keyCode);
    }

    public final void showNotify() {
        controller.onShow();
    }

    public final void hideNotify() {

    }


}
