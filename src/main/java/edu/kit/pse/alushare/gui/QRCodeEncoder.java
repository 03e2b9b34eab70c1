package edu.kit.pse.alushare.gui;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

/**
 * Encodes a String as a black and white barcode image.
 * 
 */
public class QRCodeEncoder {
	private String contents;
	private BarcodeFormat format;
	private int dimension;

	/**
	 * Creates an encoder for the given contents.
	 * 
	 * @param contents
	 *            the text to encode
	 * @param bundle
	 *            extra data; not used for encoding text
	 * @param type
	 *            the type of the contents; not used for encoding text
	 * @param format
	 *            the name of the {@link BarcodeFormat}, e.g. "QR_CODE"
	 * @param dimension
	 *            the width and height of the bitmap in pixels
	 */
	public QRCodeEncoder(String contents, Bundle bundle, String type,
			String format, int dimension) {
		this.contents = contents;
		this.format = BarcodeFormat.valueOf(format);
		this.dimension = dimension;
	}

	/**
	 * Encodes the contents into a square bitmap of the given dimension, with
	 * black modules on white.
	 * 
	 * @return the barcode bitmap
	 * @throws WriterException
	 *             if the contents can not be encoded in the format
	 */
	public Bitmap encodeAsBitmap() throws WriterException {
		BitMatrix result = new MultiFormatWriter().encode(contents, format,
				dimension, dimension);
		int width = result.getWidth();
		int height = result.getHeight();
		int[] pixels = new int[width * height];
		for (int y = 0; y < height; y++) {
			int offset = y * width;
			for (int x = 0; x < width; x++) {
				pixels[offset + x] = result.get(x, y) ? Color.BLACK : Color.WHITE;
			}
		}

		Bitmap bitmap = Bitmap.createBitmap(width, height,
				Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
		return bitmap;
	}
}
