package beldetia.marvin.io.formats.skc;

import beldetia.formats.AbstractBinaryImporter;
import beldetia.formats.BinaryImporter;
import beldetia.formats.Format;
import beldetia.formats.ImportOptions;
import beldetia.struc.Molecule;

/**
 * Provides methods to import a molecule or a document from byte array.
 * @see beldetia.formats.AbstractBinaryImporter
 */
@Format(name = "skc")
public class SkcImporter extends AbstractBinaryImporter implements BinaryImporter<Molecule>, ImportOptions {}
