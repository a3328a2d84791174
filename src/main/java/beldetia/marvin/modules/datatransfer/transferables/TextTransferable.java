package beldetia.marvin.modules.datatransfer.transferables;

import beldetia.formats.MolExporter;

import java.awt.datatransfer.DataFlavor;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Transfers a molecule as text: SMILES as plain text by default. A subclass may set another
 * format and flavors; a flavor of an input stream class gets the text in UTF-8.
 */
public class TextTransferable extends BasicTransferable {

    public TextTransferable() {
        format = "smiles";
        flavor = DataFlavor.stringFlavor;
    }

    @Override
    protected Object export(DataFlavor f) throws IOException {
        String s = MolExporter.exportToFormat(molecule, format);
        if (s == null) {
            throw new IOException("Cannot export the molecule in " + format + " format");
        }
        if (InputStream.class.isAssignableFrom(f.getRepresentationClass())) {
            return new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8));
        }
        return s;
    }
}
