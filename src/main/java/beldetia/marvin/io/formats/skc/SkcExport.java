/*
 * Converts a molecule to SKC bytes: the molecule is preconverted, written by SkcExportHelper, and
 * the written buffer is returned as a byte array.
 */
package beldetia.marvin.io.formats.skc;

import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.marvin.io.formats.skc.skcexport.SkcExportHelper;
import beldetia.struc.Molecule;

import java.io.ByteArrayOutputStream;

/**
 * a standard export module for the "skc" format
 */
public class SkcExport extends MolExportModule {

    @Override
    public Object convert(Molecule mol) throws MolExportException {
        mol = preconvert(mol, false);

        SkcExportHelper executer = new SkcExportHelper();
        // The cast expects the helper to return a ByteArrayOutputStream.
        ByteArrayOutputStream out = (ByteArrayOutputStream) executer.write(mol);

        return out.toByteArray();
    }
}
