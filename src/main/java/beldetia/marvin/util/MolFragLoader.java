package beldetia.marvin.util;

import beldetia.common.util.IntRange;
import beldetia.core.util.GeomUtil;
import beldetia.formats.MolImporter;
import beldetia.struc.MDocumentUtil;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Loads several records of a file as the fragments of one molecule, placed side by side.
 */
public class MolFragLoader {

    private final MolImporter importer;

    /**
     * The record numbers to load, counted from 1; an open end goes to the last record.
     */
    private IntRange range = new IntRange("1-");

    public MolFragLoader(MolImporter importer) {
        this.importer = importer;
    }

    public void setRange(IntRange range) {
        this.range = range;
    }

    /**
     * Reads the records of the range and fuses them into the first one.
     *
     * @return the molecule, empty if no record was read
     */
    public Molecule loadFrags() throws IOException {
        List<Molecule> mols = new ArrayList<Molecule>();
        range.reset();
        while (range.hasNext()) {
            int record = range.next();
            if (record < 1) {
                continue;
            }
            importer.seekRecord(record - 1, null);
            Molecule mol = importer.isEndReached() ? null : importer.read();
            if (mol == null) {
                break;
            }
            mols.add(mol);
        }
        if (mols.isEmpty()) {
            return new Molecule();
        }
        Molecule[] array = mols.toArray(new Molecule[mols.size()]);
        if (array.length > 1) {
            GeomUtil.arrangeMolecules(array, 2, -1);
        }
        for (int i = 1; i < array.length; i++) {
            array[0].fuse(array[i], false);
            MDocumentUtil.fuseSets(array[0].getDocument(), array[i].getDocument());
        }
        return array[0];
    }
}
