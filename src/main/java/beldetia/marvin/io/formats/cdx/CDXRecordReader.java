/*
 * Reads the whole CDX input as one record. A call made while getFilePointer is non-zero returns
 * null. Otherwise the call drains the stream byte by byte and parses the bytes with CDXParser to
 * get the Name property. It then wraps the raw bytes and their Base64 text in an MRecord.
 */
package beldetia.marvin.io.formats.cdx;

import beldetia.license.Base64;
import beldetia.marvin.io.MRecord;
import beldetia.marvin.io.MRecordParseException;
import beldetia.marvin.io.formats.AbstractMRecordReader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class CDXRecordReader extends AbstractMRecordReader {

    public CDXRecordReader(InputStream input, String defaultEncoding) throws IOException {
        super(input, defaultEncoding);
    }


    @Override
    public MRecord nextRecord() throws MRecordParseException, IOException {
        long offset = 0;
        offset = getFilePointer();
        if (offset != 0) {
            return  null;
        }
        ByteArrayOutputStream myBuff = new ByteArrayOutputStream();
        int num = 0;
        while (num > -1) {
            num = getMolInputStream().read();
            if (num > -1) {
                myBuff.write(num);
            }
        }
        CDXObject obj = CDXParser.parseCDX(myBuff.toByteArray());
        byte[] bs = myBuff.toByteArray();
        long endoffset = getFilePointer();
        int[] counter = new int[1];
        counter[0] = 0;
        char[] encodedString = Base64.encode(bs);
        // The record spans from offset, which is zero here, to the pointer after draining, and
        // carries the Base64 text, a one-element counter set to zero and the parsed Name.
        MRecord myRecord = new MRecord(offset, endoffset, 0, new String(encodedString), null, counter, 0, (String) obj.getProperty("Name"));
        myRecord.setMolBytes(bs);

        return myRecord;
    }


    @Override
    public MRecord skipRecord() throws MRecordParseException, IOException {
        // Skipping parses exactly as reading does, so it also consumes the rest of the input.
        return nextRecord();
    }

}
