package unnamed;

import javax.microedition.lcdui.Graphics;

public final class GraphicsUtil {
    /** Fills a rectangle in colour 0xRRGGBB; a negative colour draws nothing. */
    public static void fillRect(Graphics g, int x, int y, int w, int h, int color) {
        if (color >= 0) {
            g.setColor(color);
            g.fillRect(x, y, w, h);
        }
    }
}
