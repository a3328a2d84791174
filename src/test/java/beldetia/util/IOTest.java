/*
 * Checks IO stream helpers: fileInputStream picks decompression from the file extension, readBytes
 * and readString gather data across short reads, readerDetectingBOM strips a byte order mark, and
 * the readLines iterator stays exhausted after its last line. Short reads are forced by anonymous
 * stream subclasses that cap each read.
 */
package beldetia.util;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.util.Arrays;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.tukaani.xz.LZMA2Options;
import org.tukaani.xz.XZOutputStream;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

class IOTest {

	@Test
	void fileInputStreamUncompressesByExtension(@TempDir File dir) throws IOException {
		byte[] text = "CCO\nc1ccccc1\n".getBytes("US-ASCII");
		// The upper-case ".SMI.XZ" shows the extension match ignores case.
		File xz = new File(dir, "mols.SMI.XZ");
		OutputStream os = new XZOutputStream(new FileOutputStream(xz), new LZMA2Options());
		os.write(text);
		os.close();
		File gz = new File(dir, "mols.smi.gz");
		os = new GZIPOutputStream(new FileOutputStream(gz));
		os.write(text);
		os.close();
		File plain = new File(dir, "mols.smi");
		// The plain copy is written by IO.writeBytes with no compression, so fileInputStream must
		// pass it through unchanged.
		IO.writeBytes(text, plain);

		assertArrayEquals(text, IO.readBytes(IO.fileInputStream(xz)));
		assertArrayEquals(text, IO.readBytes(IO.fileInputStream(gz)));
		assertArrayEquals(text, IO.readBytes(IO.fileInputStream(plain)));
	}

	@Test
	void readBytesJoinsFullAndShortReads() throws IOException {
		final byte[] data = new byte[20000];
		for (int i = 0; i < data.length; i++) {
			// Bytes cycle through all 256 values, so a block joined at the wrong offset changes
			// the content.
			data[i] = (byte) i;
		}
		// at most 5000 bytes a read, so full blocks and short ones mix
		InputStream in = new ByteArrayInputStream(data) {
			@Override
			public synchronized int read(byte[] b, int off, int len) {
				// With the cap, the 20000 bytes arrive in four reads of 5000 each.
				return super.read(b, off, Math.min(len, 5000));
			}
		};
		assertArrayEquals(data, IO.readBytes(in));
		// Empty input gives a zero-length array, not null.
		assertEquals(0, IO.readBytes(new ByteArrayInputStream(new byte[0])).length);
	}

	@Test
	void readerDetectingBOMDropsOnlyTheMark() throws IOException {
		// The first three inputs each begin with a byte order mark followed by text in the
		// matching encoding; the result must hold the text alone.
		assertEquals("\u00e9a", read(new byte[] {(byte) 0xef, (byte) 0xbb, (byte) 0xbf, (byte) 0xc3, (byte) 0xa9, 'a'}));
		assertEquals("ab", read(new byte[] {(byte) 0xff, (byte) 0xfe, 'a', 0, 'b', 0}));
		assertEquals("ab", read(new byte[] {(byte) 0xfe, (byte) 0xff, 0, 'a', 0, 'b'}));
		// Without a mark, the bytes are read as they are.
		assertEquals("ab", read(new byte[] {'a', 'b'}));
	}

	@Test
	void readStringJoinsChunksAndStopsAtEndOfInput() throws IOException {
		// at most 2 chars a read, and fewer chars than asked for
		Reader r = new StringReader("CCO") {
			@Override
			public int read(char[] cbuf, int off, int len) throws IOException {
				// "CCO" arrives as 2 chars and then 1, and readString with limit 10 joins them and
				// stops at end of input.
				return super.read(cbuf, off, Math.min(len, 2));
			}
		};
		assertEquals("CCO", IO.readString(r, 10));
	}

	@Test
	void readLinesIteratorStaysAtEndAfterTheLastLine() {
		Iterator<String> it = IO.readLines(new BufferedReader(new StringReader("CCO\n"))).iterator();
		assertEquals("CCO", it.next());
		// hasNext is asked twice to show that it stays false, and next then throws
		// NoSuchElementException.
		assertFalse(it.hasNext());
		assertFalse(it.hasNext());
		assertThrows(NoSuchElementException.class, it::next);
	}

	private static String read(byte[] bytes) throws IOException {
		Reader r = IO.readerDetectingBOM(new ByteArrayInputStream(bytes));
		char[] buf = new char[10];
		// A single read into a 10-char buffer is enough for these short inputs; n is the count of
		// chars actually read.
		int n = r.read(buf);
		return new String(Arrays.copyOf(buf, n));
	}
}
