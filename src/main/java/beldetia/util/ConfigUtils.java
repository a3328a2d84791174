package beldetia.util;

import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import java.io.File;
import java.io.IOException;
import java.io.Reader;

/**
 * Helpers for reading application configuration files.
 */
public class ConfigUtils {

    /** Length of the ".." separator of item lists. */
    public static final int ITEM_SEPARATOR_LENGTH = 2;

    public static final String lineSep = System.getProperty("line.separator");

    /**
     * Resolves a path relative to the given directory. Absolute paths, URLs
     * and paths without a directory are returned unchanged.
     */
    public static String getPath(String path, String baseDir) {
        if (baseDir == null || StringUtil.isURL(path) || new File(path).isAbsolute()) {
            return path;
        }
        return new File(baseDir, path).getPath();
    }

    /**
     * Reads all text from the reader and closes it.
     */
    public static String getContent(Reader reader) throws IOException {
        StringBuilder sb = new StringBuilder();
        char[] cbuf = new char[4096];
        try {
            for (int n; (n = reader.read(cbuf)) > 0;) {
                sb.append(cbuf, 0, n);
            }
        } finally {
            reader.close();
        }
        return sb.toString();
    }

    /**
     * Imports a molecule given in a configuration file.
     *
     * @param structure the molecule, or its path if <code>type</code> is "path"
     * @param type "path" or "string"
     * @param baseDir the directory of relative paths
     * @param aromatize whether to aromatize the molecule
     */
    public static Molecule getMolecule(String structure, String type, String baseDir, boolean aromatize)
            throws IOException {
        Molecule mol;
        if ("path".equalsIgnoreCase(type)) {
            MolImporter mi = new MolImporter(getPath(structure, baseDir));
            try {
                mol = mi.read();
            } finally {
                mi.close();
            }
            if (mol == null) {
                throw new IOException("No structure in " + structure);
            }
        } else {
            mol = MolImporter.importMol(structure);
        }
        if (aromatize) {
            mol.aromatize();
        }
        return mol;
    }
}
