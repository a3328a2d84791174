/*
 * Decodes standard Base64 text from a wrapped stream one byte at a time. read() takes four
 * characters, turns them into 6-bit values through the shared decodeTable, and packs them into up
 * to three bytes in decoded; later calls hand those bytes out in order, with position marking the
 * next one. A '=' pad stores -1 in the unused slots, which callers see as end of stream. decode()
 * does the same arithmetic on four characters it is given.
 */
package beldetia.common.util;

import java.io.IOException;
import java.io.InputStream;

/** 
* Base64 input stream.
*/
public class Base64InputStream extends InputStream {
	/** Decode table. */
	private static final int[] decodeTable = new int[256];
	
    /** Whether it is EOF. */
    private boolean eof = false;
    
    /** Decoded sequence. */
    private int[] decoded = new int[3];
    
    /** Current position in the decoded sequence. */
    private int position = 0;
        
    private InputStream src;
    
    static {
		// Fill the decode table
		String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
		
		// Every byte value starts as -1, so any character outside the alphabet, including white
		// space and '=', fails the checks on the looked-up values.
		for (int i = 0; i < 256; i++) {
			decodeTable[i] = -1;
		}
		
		for (int i = 0; i < 64; i++) {
			decodeTable[alphabet.charAt(i)] = i;
		}
    }
    
    public Base64InputStream(InputStream in) {
        src = in;
    }

    /**
    * Reads and decodes the next byte. Skips white space before each
    * group of four characters (implements MIME BASE64).
    */    
    public int read() throws IOException {
        // position 0 means no decoded bytes are pending, so a new four-character group must be
        // read.
        if (position == 0) {
            // Read next 4 chars avoiding white space
            int ch0;
            
            // White space is skipped only before the first character of a group; inside a group it
            // maps to -1 and throws. End of input reached here, on a group boundary, is a normal
            // -1.
            do {
                ch0 = src.read();
                
                if (ch0 < 0) {
                    return -1;
                }
                
            } while (ch0 == ' ' || ch0 == '\t' || ch0 == '\r' || ch0 == '\n');
            
            int ch1 = src.read();
            int ch2 = src.read();
            int ch3 = src.read();
            
            if (ch1 < 0 || ch2 < 0 || ch3 < 0) {
                throw new IOException("Unexpected end of file");
            }
            
            int v0 = decodeTable[ch0];
            int v1 = decodeTable[ch1];
            
            if (v0 < 0 || v1 < 0) {
                throw new IOException("Invalid character");
            }

            // Example: "TQ==" gives v0=19 and v1=16, so decoded[0] = 76 | 1 = 77, and the two -1
            // slots make the next two reads return -1.
            if (ch2 == '=') {
                decoded[0] = (v0 << 2 | v1 >> 4) & 0xFF;
                decoded[1] = -1;
                decoded[2] = -1;
                position = 1;
            } else if (ch3 == '=') {
                int v2 = decodeTable[ch2];
                
                if (v2 < 0) {
                    throw new IOException("Invalid character");
                }

                decoded[0] = (v0 << 2 | v1 >> 4) & 0xFF;
                decoded[1] = (v1 << 4 | v2 >> 2) & 0xFF;
                decoded[2] = -1;
                position = 1;
            } else {
                int v2 = decodeTable[ch2];
                int v3 = decodeTable[ch3];
                
                if (v2 >= 0 && v3 >= 0) {
                    // Example: values 19, 22, 5, 46 give 77, (352 | 1) & 0xFF = 97 and (320 | 46)
                    // & 0xFF = 110; the mask drops bits shifted above the low eight.
                    decoded[0] = (v0 << 2 | v1 >> 4) & 0xFF;
                    decoded[1] = (v1 << 4 | v2 >> 2) & 0xFF;
                    decoded[2] = (v2 << 6 | v3) & 0xFF;
                    position = 1;
                } else {
                    throw new IOException("Invalid character");
                }
            }
            
            return decoded[0];
        } else if (position == 2) {
            // The third byte ends the group, so position returns to 0 and the next call reads new
            // input.
            position = 0;
            
            return decoded[2];
        } else {
            // Reached only with position 1: returns decoded[1], which is -1 after "==" padding,
            // and moves on to 2.
            return decoded[position++];
        }
    }
    
    public void close() throws IOException {
    }
    
    /**
    * Decodes the given 4 bytes into decoded array.
    * @param ch0   the first byte.
    * @param ch1   the second byte.
    * @param ch2   the third byte.
    * @param ch3   the fourth byte.
    * @return The decoded array.
    */
    public int[] decode(int ch0, int ch1, int ch2, int ch3) throws IOException {
        // Writes into the same decoded array that read() uses but leaves position unchanged, so
        // calling it while read() still has bytes pending overwrites them; the array returned is
        // that field itself.
        if (ch0 < 0 || ch1 < 0 || ch2 < 0 || ch3 < 0) {
            throw new IOException("Unexpected end of file");
        }
        
        int v0 = decodeTable[ch0];
        int v1 = decodeTable[ch1];
        
        if (v0 < 0 || v1 < 0) {
            throw new IOException("Invalid character");
        }
        
        if (ch2 == '=') {
            decoded[0] = (v0 << 2 | v1 >> 4) & 0xFF;
            decoded[1] = -1;
            decoded[2] = -1;
        } else if (ch3 == '=') {
            int v2 = decodeTable[ch2];
            
            if (v2 < 0) {
                throw new IOException("Invalid character");
            }

            decoded[0] = (v0 << 2 | v1 >> 4) & 0xFF;
            decoded[1] = (v1 << 4 | v2 >> 2) & 0xFF;
            decoded[2] = -1;
        } else {
            int v2 = decodeTable[ch2];
            int v3 = decodeTable[ch3];
            
            if (v2 < 0 || v3 < 0) {
                throw new IOException("Invalid character");
            }
            
            decoded[0] = (v0 << 2 | v1 >> 4) & 0xFF;
            decoded[1] = (v1 << 4 | v2 >> 2) & 0xFF;
            decoded[2] = (v2 << 6 | v3) & 0xFF;
        }
        
        return decoded;        
    }
}
