/*
 * Reads the whole remaining SKC input as a single record. The first call copies the stream into
 * memory, records the start and end positions, and builds a record whose text is the Base64 form
 * of the bytes and whose mol bytes are the raw bytes. Every later call returns null, and skipping
 * behaves the same as reading.
 */
package beldetia.marvin.io.formats.skc;

import beldetia.formats.MolInputStream;
import beldetia.license.Base64;
import beldetia.marvin.io.MRecord;
import beldetia.marvin.io.MRecordParseException;
import beldetia.marvin.io.formats.AbstractMRecordReader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A special implementation of MRecordReader for files containing a single SKC structure.
 */
public class SkcRecordReader extends AbstractMRecordReader {

    /**
     * Set after the first record, so every later call reports the end of input.
     */
    private boolean finished = false;

    public SkcRecordReader(InputStream in, String filename) throws IOException {
        super(in, filename);
    }

    @Override
    public MRecord nextRecord() throws MRecordParseException, IOException {
        if (finished) {
            return null;
        }
        long begsubpos = getFilePointer();

        MolInputStream stream = getMolInputStream();
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        // Reads one byte at a time until read returns -1, so the record includes everything left
        // in the stream.
        for (int x = stream.read(); x > -1; x = stream.read()) {
            os.write(x);
        }
        
        int begLine = getLineCount() - 1;
        long endsubpos = getFilePointer();

        int[] rawPointers = endRecord(false);
        finished = true;
        // Base64 encoding lets the binary content be kept as the record's string text.
        char[] chars = Base64.encode(os.toByteArray());
        MRecord mrec = new MRecord(begsubpos, endsubpos, begLine, new String(chars), null, rawPointers);
        mrec.setMolBytes(os.toByteArray());
        return mrec;
    }

    @Override
    public MRecord skipRecord() throws MRecordParseException, IOException {
        return nextRecord();
    }

}
