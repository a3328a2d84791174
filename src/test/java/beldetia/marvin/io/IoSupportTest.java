/*
 * Tests the line reading, encoding detection and property text conversion that the record readers
 * use. A UTF-32 little-endian byte order mark must be recognised as UTF-32 and its lines read from
 * it. PositionedInputStream must split lines on CRLF, CR and LF, and keep the line count and byte
 * offset right through mark, putBackLine, reset and seek. MPropHandler must write a double array
 * as space-separated text, parse it back, and parse an integer scalar.
 */
package beldetia.marvin.io;

import beldetia.struc.MProp;
import beldetia.struc.prop.MDoubleArrayProp;
import beldetia.struc.prop.MIntegerProp;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

/**
 * Lines, encodings and property texts that the record readers rest on.
 */
class IoSupportTest {

    @Test
    void utf32LittleEndianByteOrderMarkIsNotTakenForUtf16() throws IOException {
        // The UTF-32LE mark begins with the same two bytes as the UTF-16LE mark, FF FE, so only
        // the two zero bytes after them tell the encodings apart.
        byte[] b = "\uFEFFC\nO".getBytes("UTF-32LE");
        assertEquals("UTF-32", Encoding.recognizeByBOM(b, 0, b.length).name());
        // No charset is given here, so the stream must find the encoding from the mark itself for
        // the lines to come out as "C" and "O".
        PositionedInputStream in = new PositionedInputStream(new ByteArrayInputStream(b));
        assertEquals("C", in.readLine());
        assertEquals("O", in.readLine());
        assertNull(in.readLine());
    }

    @Test
    void linesArePutBackAndPositionsKept() throws IOException {
        PositionedInputStream in = new PositionedInputStream(
                new ByteArrayInputStream("a\r\nbb\rc\n".getBytes(StandardCharsets.US_ASCII)));
        assertEquals("a", in.readLine());
        in.mark(0);
        assertEquals("bb", in.readLine());
        assertEquals("c", in.readLine());
        // After putBackLine, "c" counts as unread. The line count falls back to 2, and the pointer
        // to 6: 3 bytes of "a\r\n" plus 3 of "bb\r".
        in.putBackLine();
        assertEquals(2, in.getLineCount());
        assertEquals(6, in.getFilePointer());
        // reset returns to the mark set after line one, so the count is 1 again and "bb" is read a
        // second time.
        in.reset();
        assertEquals(1, in.getLineCount());
        assertEquals("bb", in.readLine());
        // seek with both arguments zero returns to the very start, so the first line "a" comes out
        // again.
        in.seek(0, 0);
        assertEquals("a", in.readLine());
    }

    @Test
    void propertiesConvertToTextAndBack() throws Exception {
        MProp array = new MDoubleArrayProp(new double[] {1.5, -2});
        String text = MPropHandler.convertToString(array, "mol");
        // The whole number -2 is written as "-2.0". createArray reads the text back as 2 doubles
        // split on the space.
        assertEquals("1.5 -2.0", text);
        assertArrayEquals(new double[] {1.5, -2},
                ((MDoubleArrayProp) MPropHandler.createArray("double", text, 2, ' ')).getDoubleArray());
        assertEquals(7, ((MIntegerProp) MPropHandler.stringToScalar("xsd:integer", "7")).intValue());
    }
}
