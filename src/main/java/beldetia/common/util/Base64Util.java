/*
 * Encodes a byte array to a Base64 string through Base64OutputStream into memory, and decodes a
 * string through Base64InputStream into a ByteVector in chunks of up to 1024 bytes.
 */
package beldetia.common.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
* Base64 converter class.
*/
public class Base64Util {
	
	public static String encode(byte[] bytes) throws IOException {
		return encode(bytes, true);
	}
	
	public static String encode(byte[] bytes, boolean lineBreaks) throws IOException {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		Base64OutputStream o = new Base64OutputStream(bo, lineBreaks);
		
		try {
			o.write(bytes);
		} finally {
			// close() writes out the last one or two buffered bytes.
			o.close();
		}
		
		return bo.toString();
	}
	
	public static byte[] decode(String s) throws IOException {
		ByteArrayInputStream bi = new ByteArrayInputStream(s.getBytes());
		Base64InputStream i = new Base64InputStream(bi);
		ByteVector v = new ByteVector();
		
		try {
			int offset = 0;
			byte[] b = new byte[1024];
	
			// The loop ends once a read yields no bytes, so decoding stops after the first padded
			// group.
			while ((offset = i.read(b)) > 0) {
				v.addElements(b, 0, offset);
			}
		} finally {
			i.close();
		}

		return v.toArray();
	}
}
