/*
 * Turns an object read from the clipboard into an InputStream, chosen by its runtime type. Streams
 * pass through, strings become UTF-8 bytes, byte arrays are wrapped, a StringReader is read as a
 * URL whose connection stream is returned, and a BufferedImage is encoded as BMP. Any other type,
 * null, or a failed conversion gives null.
 */
package beldetia.marvin.modules.datatransfer;

import beldetia.marvin.logger.MarvinLogger;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;

import javax.imageio.ImageIO;

public class IOUtil {

	/**
	 * The checked types are disjoint, so at most one branch assigns in.
	 */
	public static InputStream getInputStreamFromClipboardObject(final Object ob) {
		InputStream in = null;
		if (ob instanceof InputStream) {
			in = handleInputStreamTypeData(ob);
		}
		if (ob instanceof String) {
			in = handleStringTypeData(ob);
		}
		if (ob instanceof byte[]) {
			in = handleByteArrayTypeData(ob);
		}
		if (ob instanceof StringReader) {
			in = handleStringReaderTypeData(ob);
		}
		if(ob instanceof BufferedImage) {
			in = handlerImageTypeData(ob);
		}
		return in;
	}

	/**write the image into a bmp.
	 * 
	 * @param ob
	 * @return
	 */
	private static InputStream handlerImageTypeData(final Object ob) {
		BufferedImage img = (BufferedImage) ob;
		// An image with alpha is drawn onto a white background in an RGB copy, so transparent
		// pixels become white before BMP encoding.
		if (img.getColorModel().hasAlpha()) {
			final BufferedImage rgb = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_RGB);
			rgb.createGraphics().drawImage(img, 0, 0, Color.WHITE, null);
			img = rgb;
		}
		final ByteArrayOutputStream out0 = new ByteArrayOutputStream();
		try {
			ImageIO.write(img, "bmp", out0);
			return new ByteArrayInputStream(out0.toByteArray());
		} catch (IOException e) {
			MarvinLogger.getMarvinLogger().throwing(IOUtil.class.getName(), "handlerImageTypeData(Object)" , e);
		}
		return null;
	}

	private static InputStream handleStringReaderTypeData(final Object ob) {
		final StringReader reader = (StringReader) ob;

		try {
			final StringBuilder sb = new StringBuilder();
			int c = -1;
			while ((c = reader.read()) != -1) {
				sb.append((char) c);
			}
			// The whole reader content is taken as a URL. A malformed URL or a failed connection
			// is logged and gives null.
			return new URL(sb.toString()).openConnection().getInputStream();
		} catch (IOException e) {
			MarvinLogger.getMarvinLogger().throwing(IOUtil.class.getName(), "handleStringReaderTypeData(Object)" , e);
		}
		return null;
	}

	private static InputStream handleByteArrayTypeData(final Object ob) {
		return new ByteArrayInputStream((byte[]) ob);
	}

	private static InputStream handleStringTypeData(final Object ob) {
		InputStream in;
		// Falls back to the platform default charset only if UTF-8 is reported as unsupported.
		try {
			in = new ByteArrayInputStream(((String) ob).getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			in = new ByteArrayInputStream(((String) ob).getBytes());
		}
		return in;
	}

	private static InputStream handleInputStreamTypeData(final Object ob) {
		return  (InputStream) ob;
	}
}
