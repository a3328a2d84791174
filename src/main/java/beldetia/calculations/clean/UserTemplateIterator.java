/*
 * Reads molecules record by record from a stream for MoleculeIterator, via a MolInputStream
 * wrapped by an MRecordImporter. Record parse errors from next and skip are rethrown as
 * IOException, with the parse exception as the cause.
 */
package beldetia.calculations.clean;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MRecordImporter;
import beldetia.marvin.io.MRecordParseException;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.io.InputStream;

public class UserTemplateIterator implements MoleculeIterator {

    private MolInputStream in;
    private MRecordImporter rimport;

    public UserTemplateIterator(InputStream ins) throws IOException {
        in = new MolInputStream(ins);
        rimport = new MRecordImporter(in, null);
    }

    public Molecule next() throws MolFormatException, IOException {
        // An empty molecule is obtained from the importer and then filled by readMol.
        Molecule mol = rimport.createMol();
        try {
            return rimport.readMol(mol);
        } catch (MRecordParseException ex) {
            throw new IOException(ex);
        }
    }

    public boolean skip() throws MolFormatException, IOException {
        try {
            // Returns true only when skipRecord yields a non-null result.
            return (rimport.skipRecord() != null);
        } catch (MRecordParseException ex) {
            throw new IOException(ex);
        }
    }
}
