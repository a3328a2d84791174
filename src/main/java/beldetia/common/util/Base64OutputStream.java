package beldetia.common.util;

import java.io.IOException;
import java.io.OutputStream;

/** 
* Base64 output stream.
*/
public class Base64OutputStream extends OutputStream {
	/** Encoding alphabet. */
    private static final byte[] alphabet;

	static {
		String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
		
		alphabet = new byte[64];
		
		for (int i = 0; i < 64; i++) {
			alphabet[i] = (byte) chars.charAt(i);
		}
	}

    // Destination stream
    private OutputStream out;
    
    // Buffers:
    // - input buffer contains binary octets
    // - output buffer contains the corresponding base64 characters
    private byte[] inputBuffer = new byte[3];
    private byte[] outputBuffer = new byte[4];
    
    // Number of binary octets currently stored in the input buffer
    private int bufferedCount = 0;
    
    // Number of base64 characters written so far.
    private long encodedLength = 0L;
    
    // True to insert line breaks.
    private boolean lineBreaks = true;
    
    public Base64OutputStream(OutputStream out) {
    	this(out, true);
    }
    
    /**
    * Creates a new base64 output stream.
    * @param out   the destination stream.
    * @param lineBreaks    true if line breaks are to be inserted.
    */
    public Base64OutputStream(OutputStream out, boolean lineBreaks) {
        this.out = out;
        this.lineBreaks = lineBreaks;
    }
    
    /**
    * Encodes a sequence of binary octets.
    * @param input   input octets.
    * @param n number of octets in the input buffer.
    * @return The output bytes (base64 alphabet has 64 characters).
    */
    public byte[] convertBase64(byte[] input, int n) {
    	// Reuses the shared outputBuffer, so the returned array is overwritten by the next group.
    	// n is 1, 2, or any other value for a full group of three. Example: the single byte 77
    	// gives "TQ==". This path does not count toward encodedLength.
    	byte[] o = outputBuffer;
    	int b1 = input[0] & 0xff;
    	
        o[0] = alphabet[b1 >> 2];
        
        if (n == 2) {
        	int b2 = input[1] & 0xff;
        	
            o[1] = alphabet[((b2 >> 4) & 0x0F) | ((b1 << 4) & 0x30)];
            o[2] = alphabet[((b2 << 2) & 0x3C)];
            o[3] = '=';
        } else if (n == 1) {
            o[1] = alphabet[((b1 << 4) & 0x30)];
            o[2] = '=';
            o[3] = '=';
        } else {
        	int b2 = input[1] & 0xff;
        	int b3 = input[2] & 0xff;
        	
            o[1] = alphabet[((b2 >> 4) & 0x0F) | ((b1 << 4) & 0x30)];
            o[2] = alphabet[((b3 >> 6) & 0x03) | ((b2 << 2) & 0x3C)];
            o[3] = alphabet[b3 & 0x3F];
        }
        
        return o;
    }

    public void write(int b) throws IOException {
        // Add next byte to the input buffer
        inputBuffer[bufferedCount++] = (byte) b;
        
        if (bufferedCount == 3) {
            // Convert bytes
            byte[] o = outputBuffer;
            int b1 = inputBuffer[0] & 0xff;
            int b2 = inputBuffer[1] & 0xff;
            int b3 = inputBuffer[2] & 0xff;
    
            o[0] = alphabet[b1 >> 2];
            o[1] = alphabet[((b2 >> 4) & 0x0F) | ((b1 << 4) & 0x30)];
            o[2] = alphabet[((b3 >> 6) & 0x03) | ((b2 << 2) & 0x3C)];
            o[3] = alphabet[b3 & 0x3F];
        
            out.write(o);
            // Reset buffer
            bufferedCount = 0;

            encodedLength += 4;

            // encodedLength grows by 4 and 76 is a multiple of 4, so each 76-character line ends
            // exactly on a group boundary.
            if (lineBreaks && encodedLength % 76 == 0) {
                out.write('\n');
            }
        }
    }
    
    /**
    * Writes the given byte sequence to the destination stream.
    * @param b          the source byte array.
    * @param off     the offset.
    * @param len      the length.
    */
    public void write(byte[] b, int off, int len) throws IOException {
    	// return if len is 0
    	if (len == 0) {
    		return;
    	}
    	
        // Fill the input buffer
        if (bufferedCount > 0) {
        	write(b[off++]);
        	--len;
            
            if (bufferedCount == 2) {
            	if (len == 0) {
            		return;
            	}
                
            	write(b[off++]);
            	--len;
            }
        }
        
    	if (len == 0) {
    		return;
    	}
    	
        // Number of bytes that form complete 3-byte groups
        int l = 3 * (len / 3);
        // Length of the output buffer
        int l2 = 4 * (len / 3);
        
        if (lineBreaks) {
            // Adds one slot for each 76-character boundary the bulk output will cross. Example:
            // encodedLength 72 and len 6 give 8 characters plus one newline, so l2 is 9.
            l2 += (encodedLength + l2) / 76 - encodedLength / 76;
        }
        
        byte[] bytes = convertBase64(off, b, l, l2, lineBreaks);
        
        out.write(bytes);
        
        // The remaining one or two bytes wait in inputBuffer for later writes or for close.
        if (len == l + 2) {
            write(b[off + l]);
            write(b[off + l + 1]);
        } else if (len == l + 1) {
            write(b[off + l]);
        }
    }
    
    /**
    * Closes the stream.
    */
    public void close() throws IOException {
        byte[] o = outputBuffer;
        
        // Flushes a partial group with '=' padding and ends the output with a newline, unless the
        // last full line already wrote one. The destination stream is left open.
        if (bufferedCount == 2) {
        	byte[] oo = convertBase64(inputBuffer, bufferedCount);
            bufferedCount = 0;
            
            out.write(oo);

            if (lineBreaks) {
                out.write('\n');
            }
        } else if (bufferedCount == 1) {
        	byte[] oo = convertBase64(inputBuffer, bufferedCount);
            bufferedCount = 0;
            
            out.write(oo);

            if (lineBreaks) {
                out.write('\n');
            }
        } else if (lineBreaks && encodedLength % 76 != 0) {
            out.write('\n');
        }
    }
    
    /**
    * Encodes a sequence of binary octets.
    * @param offset   the offset.
    * @param b   input octets.
    * @param l number of octets to be encoded.
    * @param l2 length of the output array.
    * @return The output bytes (base64 alphabet has 64 characters).
    */
    public byte[] convertBase64(int offset, byte[] b, int l, int l2, boolean lineBreaks) {
    	// l must be a multiple of 3, and l2 must already include the newline slots. encodedLength
    	// is advanced here as a side effect.
    	byte[] out = new byte[l2];
        int j = 0;
        
        for (int i = 0; i < l; i += 3) {
        	int b1 = b[offset + i] & 0xff;
        	int b2 = b[offset + i + 1] & 0xff;
        	int b3 = b[offset + i + 2] & 0xff;
        	
            out[j++] = alphabet[b1 >> 2];
            out[j++] = alphabet[((b2 >> 4) & 0x0F) | ((b1 << 4) & 0x30)];
            out[j++] = alphabet[((b3 >> 6) & 0x03) | ((b2 << 2) & 0x3C)];
            out[j++] = alphabet[b3 & 0x3F];

            encodedLength += 4;
            
            if (lineBreaks && encodedLength % 76 == 0) {
                out[j++] = '\n';
            }
        }
        
        return out;
    }
}
