/*
 * Turns byte arrays into images, returning Theme.brokenImage instead of throwing when decoding
 * fails. Data that begins with the PNG signature goes only to the platform decoder. Any other data
 * is tried on the platform first and then on the bundled ImageDecoder.
 */
package unnamed;

import dzebb.MainMidlet;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Image;


public final class ImageLoader {
	private static final byte[] PNG_SIGNATURE = {-119, 80, 78, 71, 13, 10,
			26, 10};

	/**
	 * True when the bytes starting at offset match the stored signature.
	 */
	public static boolean isPng(byte[] data, int offset) {
		return StringUtil.startsWith(data, PNG_SIGNATURE, offset);
	}

	// Decodes with the bundled decoder when the platform cannot read the data.
	private static Image decodeImage(byte[] data, int offset, int length,
			DecodeOptions options) {
		Image image = null;
		try {
			MainMidlet.app.reserveMemory(length);
			ImageDecoder decoder = new ImageDecoder();
			if (options != null) {
				decoder.options = options;
			}
			image = decoder.decode(new ByteArrayInputStream(data, offset,
					length), -1);
		} catch (Throwable err) {
			// After an OutOfMemoryError a collection is requested; any error leaves image null,
			// which becomes the broken image.
			if (err instanceof OutOfMemoryError) {
				System.gc();
			}
			MainMidlet.log("ICCI: " + err);

		}
		if (image == null) {
			image = Theme.brokenImage;
		}
		return image;
	}

	public static Image loadImage(byte[] data) {
		if (data == null) {
			return Theme.brokenImage;
		}
		return loadImage(data, 0, data.length);
	}

	/**
	 * PNG data never reaches the bundled decoder: a platform failure on it gives the broken image
	 * at once.
	 */
	public static Image loadImage(byte[] data, int offset, int length) {
		if (isPng(data, offset)) {
			try {
				return Image.createImage(data, offset, length);
			} catch (Throwable err) {
				return Theme.brokenImage;
			}
		}
		return createImage(data, offset, length);
	}

	public static Image createImage(byte[] data, int offset, int length) {
		return createImageWithFallback(data, offset, length, null);
	}

	private static Image createImageWithFallback(byte[] data, int offset,
			int length, DecodeOptions options) {
		try {
			return Image.createImage(data, offset, length);
		} catch (Throwable err) {
			try {
				MainMidlet.log("CIFJ1: " + err);
				return decodeImage(data, offset, length, options);
			} catch (Throwable err2) {
				MainMidlet.log("CIFJ2: " + err2);
			}
			return Theme.brokenImage;
		}
	}
}
