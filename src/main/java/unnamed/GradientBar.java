/*
 * Draws vertical color gradients as horizontal lines, and builds gradient color arrays or
 * 1-pixel-thick images. drawGradient keeps up to 30 computed arrays in a shared cache keyed by the
 * two colors, height and shading, and drops the oldest first. createGradient steps each RGB
 * channel linearly from the start color toward the end color and, when shaded, lightens the upper
 * half toward white.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GradientBar {
	private int startColor, endColor, height;
	private boolean shaded;
	private int[] colors;

	private static Vector cache = new Vector();

	private GradientBar(int startColor, int endColor, int height,
                        boolean shaded, int[] colors) {
		this.startColor = startColor;
		this.endColor = endColor;
		this.height = height;
		this.shaded = shaded;
		this.colors = colors;
	}

	private boolean matches(int startColor, int endColor, int height,
                            boolean shaded) {
		if (startColor == this.startColor && endColor == this.endColor
				&& height == this.height && shaded == this.shaded) {
			return true;
		}
		return false;
	}

	public static void drawGradient(Graphics g, int x, int y, int width,
                                    int height, int color) {
		// A single color still gets a lightened top half, because shaded is passed as true.
		drawGradient(g, x, y, width, height, color, color, true);
	}

	public static void drawGradient(Graphics g, int x, int y, int width,
			int height, int startColor, int endColor, boolean shaded) {
		GradientBar bar = null;
		// The cache is shared, so lookup and insertion happen under its lock. Drawing uses the
		// found array after the lock is released.
		synchronized (cache) {
			for (int i = 0; i < cache.size(); i++) {
				GradientBar entry = (GradientBar) cache.elementAt(i);
				// The drawn x width is not part of the key.
				if (entry.matches(startColor, endColor, height, shaded)) {
					bar = entry;
					break;
				}
			}
			if (bar == null) {
				bar = new GradientBar(startColor, endColor, height, shaded,
                        (int[]) GradientBar.createGradient(startColor, endColor, height, shaded, true, false));
				cache.addElement(bar);
				while (cache.size() > 30) {
					cache.removeElementAt(0);
				}
			}
		}
		// Each array entry fills one line, so the drawn height is the array's length and each line
		// runs from x to x + width.
		for (int i = 0; i < bar.colors.length; i++) {
			g.setColor(bar.colors[i]);
			g.drawLine(x, y + i, x + width, y + i);
		}
	}

	public static Object createGradient(int startColor, int endColor,
                                        int length, boolean shaded, boolean vertical,
                                        boolean asImage) {
		int gradient[] = null;
		// A non-positive length gives Theme.blankImage, or an empty array when asImage is false.
		if (length <= 0) {
			// A non-positive length stops here, before any array of that length is allocated.
			return asImage ? Theme.blankImage : new int[0];
		}

		gradient = new int[length];
		if (startColor == endColor) {
			for (int i = 0; i < length; i++) {
				gradient[i] = startColor;
			}
		} else {
			int r1 = (startColor & 0xff0000) >> 16;
			int g1 = (startColor & 0xff00) >> 8;
			int b1 = startColor & 0xff;

			int r2 = (endColor & 0xff0000) >> 16;
			int g2 = (endColor & 0xff00) >> 8;
			int b2 = endColor & 0xff;

			int rDiff = r2 - r1;
			int gDiff = g2 - g1;
			int bDiff = b2 - b1;

			for (int i = 0; i < length; i++) {
				// Integer steps go from start toward end and never reach the end color. For
				// example, red 0 to 255 over 4 lines gives 0, 63, 127 and 191.
				int r = r1 + rDiff * i / length;
				int g = g1 + gDiff * i / length;
				int b = b1 + bDiff * i / length;
				r = r & 0xff;
				g = g & 0xff;
				b = b & 0xff;
				gradient[i] = (r << 16) | (g << 8) | b;
			}
		}

		if (shaded) {
			// lighten the upper half towards white
			int half = length / 2;
			for (int i = 0; i < half; i++) {
				int c = gradient[i];
				int r = (c & 0xff0000) >> 16;
				int g = (c & 0xff00) >> 8;
				int b = c & 0xff;

				gradient[i] = blend(45 + (half - i), r, g, b);
			}
		}

		if (asImage) {
			int[] pixels = gradient;
			int width = length;
			int height = 1;
			// vertical gives a 1-pixel-wide column, and otherwise a 1-pixel-high row.
			if (vertical) {
				width = 1;
				height = length;
			}
			return Image.createRGBImage(pixels, width, height, false);
		}

		return gradient;
	}

	private static int blend(int alpha, int r, int g, int b) {
		// Mixes each channel toward white: alpha 0 keeps it and 255 gives 255. For example, 100
		// with alpha 51 gives (100*204+255*51)/255 = 131.
		r = (r * (255 - alpha) + 255 * alpha) / 255;
		g = (g * (255 - alpha) + 255 * alpha) / 255;
		b = (b * (255 - alpha) + 255 * alpha) / 255;

		return (r << 16) | (g << 8) | b;
	}
}
