package beldetia.util;

import beldetia.formats.MolFormatException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Expands compressed SMILES text, the input of the SMILES import option 'Z' once its base64 is
 * decoded. The data are a zlib (deflate) stream of the ASCII text.
 */
public class SmilesCompressor {

    /**
     * Expands the data.
     *
     * @param data the compressed bytes
     * @return the bytes of the text
     * @throws MolFormatException if the data are not a complete zlib stream
     */
    public byte[] decompress(byte[] data) throws IOException {
        Inflater inflater = new Inflater();
        inflater.setInput(data);
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length * 4);
        byte[] buffer = new byte[1024];
        try {
            while (!inflater.finished()) {
                int n = inflater.inflate(buffer);
                // No output while input is wanted means the stream was cut short.
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    throw new MolFormatException("Compressed SMILES data are incomplete");
                }
                out.write(buffer, 0, n);
            }
        } catch (DataFormatException e) {
            throw new MolFormatException("Compressed SMILES data are not valid", e);
        } finally {
            inflater.end();
        }
        return out.toByteArray();
    }
}
