/*
 * Loads a tab-separated amino acid dictionary into parallel arrays of three-letter names,
 * one-letter names, SMILES and two attach-point indices, and mirrors them into export vectors. The
 * bundled resource is read first, then an optional custom file in the user's dot directory, and
 * the custom entries are appended because makeArray grows the existing arrays. One instance is
 * built in the static initializer, and the static alreadyInitialized flag stops later
 * constructions from loading again. getExportMols parses the stored SMILES into Molecule objects
 * on its first call and keeps them.
 */
package beldetia.marvin.io.formats.peptide;

import beldetia.common.util.BasicEnvironment;
import beldetia.marvin.io.formats.smiles.CxsmilesImport;
import beldetia.struc.Molecule;
import beldetia.util.DotfileUtil;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Array;
import java.security.AccessControlException;
import java.util.StringTokenizer;
import java.util.Vector;

@Deprecated
public class AminoAcidSource {
    protected static final String defaultDictPath = "/beldetia/aminoacids.dict";
    private static AminoAcidSource instance = null;
    /**
     * Static, so it is shared by every instance: it is set once the dictionaries load, and a
     * failed load leaves it false.
     */
    protected static boolean alreadyInitialized = false;
    protected static String customDictionaryPath = null;
    /**
     * The import arrays are parallel, so index i of each describes the same dictionary entry.
     */
    protected String[] IMPORT_3_LETTERS;
    protected String[] IMPORT_1_LETTER;
    protected String[] IMPORT_SMILES;
    protected int[] IMPORT_1ST_ATTACH_POINT;
    protected int[] IMPORT_2ND_ATTACH_POINT;
    /**
     * The export vectors match the import arrays by index; EXPORT_MOLS holds SMILES strings until
     * getExportMols replaces them with Molecule objects.
     */
    protected Vector<String> EXPORT_SHORT_NAMES = new Vector<String>();
    protected Vector<String> EXPORT_LONG_NAMES = new Vector<String>();
    protected Vector EXPORT_MOLS = new Vector();

    static {
        customDictionaryPath = DotfileUtil.getDotDir().toString() + File.separator + "custom_aminoacids.dict";
        instance = new AminoAcidSource();
    }

    public static synchronized AminoAcidSource getInstance() {
        return instance;
    }

    /**
     * A failed load resets the fields, so the instance shows null arrays and empty vectors rather
     * than partly loaded data.
     */
    protected AminoAcidSource() {
        if (!alreadyInitialized) {
            alreadyInitialized = this.initDictionary();
        }

        if (!alreadyInitialized) {
            this.clearDataFields();
        }

    }

    protected void clearDataFields() {
        this.IMPORT_1_LETTER = null;
        this.IMPORT_3_LETTERS = null;
        this.IMPORT_SMILES = null;
        this.IMPORT_1ST_ATTACH_POINT = null;
        this.IMPORT_2ND_ATTACH_POINT = null;
        this.EXPORT_LONG_NAMES = new Vector();
        this.EXPORT_SHORT_NAMES = new Vector();
        this.EXPORT_MOLS = new Vector();
    }

    protected InputStream getDefaultDictionary() {
        return BasicEnvironment.getResourceAsStream(AminoAcidSource.class, "/beldetia/aminoacids.dict");
    }

    protected InputStream getCustomDictionary() throws FileNotFoundException {
        return new FileInputStream(customDictionaryPath);
    }

    protected boolean isCustomDicitonary() {
        return customDictionaryPath != null;
    }

    /**
     * Returns false when the bundled resource is missing, fails to read or fails to close. A
     * custom file that cannot be opened is ignored and the default result is kept, but a read
     * error inside it makes the result false.
     */
    protected boolean initDictionary() {
        boolean result = false;
        // Clearing first means the custom load later in this call appends to arrays that hold only
        // the default entries.
        this.clearDataFields();
        InputStream defaultDictionary = this.getDefaultDictionary();
        if (defaultDictionary == null) {
            System.err.println("Cannot find /beldetia/aminoacids.dict");
            return false;
        } else {
            result = this.loadDictionary(defaultDictionary);

            try {
                defaultDictionary.close();
            } catch (IOException e) {
                result = false;
                e.printStackTrace();
            }

            // isCustomDicitonary only checks that a path is set, and the static initializer always
            // sets one, so custom entries load only if the file opens.
            if (result && this.isCustomDicitonary()) {
                try {
                    InputStream customDictionary = this.getCustomDictionary();
                    try {
                        result = this.loadDictionary(customDictionary);
                    } finally {
                        customDictionary.close();
                    }
                } catch (AccessControlException | IOException e) {
                }
            }

            return result;
        }
    }

    /**
     * Skips lines starting with # and needs at least five tab-separated fields: an optional
     * molName= field, then the three-letter name, one-letter name, SMILES and first attach point.
     * Among the fields after these, the first that is not leavingGroup=, alternativeName= or
     * crossingBondType= is the second attach point; e.g. "Xaa, X, smi, 3, 5" gives attach points 3
     * and 5.
     */
    private boolean loadDictionary(InputStream dictionary) {
        boolean result = true;
        DataInputStream in = new DataInputStream(dictionary);
        BufferedReader br = new BufferedReader(new InputStreamReader(in));
        Vector importNames3Letters = new Vector();
        Vector importNames1Letter = new Vector();
        Vector importSMILES = new Vector();
        Vector importsFirstAttachPoints = new Vector();
        Vector importsSecondAttachPoints = new Vector();

        try {
            String line;
            while((line = br.readLine()) != null) {
                if (!line.startsWith("#")) {
                    StringTokenizer names = new StringTokenizer(line, "\t");
                    if (names.countTokens() >= 5) {
                        boolean secondAttachPointFound = false;
                        String structure = names.nextToken();
                        if (structure.startsWith("molName=")) {
                            importNames3Letters.add(names.nextToken());
                        } else {
                            importNames3Letters.add(structure);
                        }

                        importNames1Letter.add(names.nextToken());
                        importSMILES.add(names.nextToken());
                        importsFirstAttachPoints.add(names.nextToken());

                        while(names.hasMoreTokens()) {
                            structure = names.nextToken();
                            if (!structure.startsWith("leavingGroup=") && !structure.startsWith("alternativeName=") && !structure.startsWith("crossingBondType=")) {
                                if (!secondAttachPointFound) {
                                    secondAttachPointFound = true;
                                    importsSecondAttachPoints.add(structure);
                                }
                            }
                        }

                        // A line with no second attach point is dropped from all four lists, which
                        // keeps the five lists equal in length.
                        if (!secondAttachPointFound) {
                            importNames3Letters.remove(importNames3Letters.size() - 1);
                            importNames1Letter.remove(importNames1Letter.size() - 1);
                            importSMILES.remove(importSMILES.size() - 1);
                            importsFirstAttachPoints.remove(importsFirstAttachPoints.size() - 1);
                        }
                    }
                }
            }

            // Every array is sized by the three-letter count, which matches the other lists
            // because of the removal above.
            this.IMPORT_3_LETTERS = (String[])makeArray(this.IMPORT_3_LETTERS, importNames3Letters.size(), String.class, importNames3Letters);
            this.IMPORT_1_LETTER = (String[])makeArray(this.IMPORT_1_LETTER, importNames3Letters.size(), String.class, importNames1Letter);
            this.IMPORT_SMILES = (String[])makeArray(this.IMPORT_SMILES, importNames3Letters.size(), String.class, importSMILES);
            this.IMPORT_1ST_ATTACH_POINT = (int[])makeArray(this.IMPORT_1ST_ATTACH_POINT, importNames3Letters.size(), Integer.TYPE, importsFirstAttachPoints);
            this.IMPORT_2ND_ATTACH_POINT = (int[])makeArray(this.IMPORT_2ND_ATTACH_POINT, importNames3Letters.size(), Integer.TYPE, importsSecondAttachPoints);

            // Starting at the current export size means a second load appends only the entries
            // just added to the arrays.
            for(int index = this.EXPORT_MOLS.size(); index < this.IMPORT_3_LETTERS.length; ++index) {
                String shortname = this.IMPORT_1_LETTER[index];
                String longname = this.IMPORT_3_LETTERS[index];
                this.EXPORT_SHORT_NAMES.add(shortname);
                this.EXPORT_LONG_NAMES.add(longname);
                this.EXPORT_MOLS.add(this.IMPORT_SMILES[index]);
            }
        } catch (IOException e) {
            e.printStackTrace();
            result = false;
        }

        return result;
    }

    @Deprecated
    public String[] getImportNamesWithThreeLetters() {
        return this.IMPORT_3_LETTERS;
    }

    @Deprecated
    public String[] getImportNamesWithOneLetter() {
        return this.IMPORT_1_LETTER;
    }

    @Deprecated
    public String[] getImportSMILES() {
        return this.IMPORT_SMILES;
    }

    @Deprecated
    public Vector<String> getSMILESVector() {
        Vector smilesVector = new Vector();

        for(int i = 0; i < this.IMPORT_SMILES.length; ++i) {
            smilesVector.add(this.IMPORT_SMILES[i]);
        }

        return smilesVector;
    }

    @Deprecated
    public int[] getImportFirtsAttachPoints() {
        return this.IMPORT_1ST_ATTACH_POINT;
    }

    @Deprecated
    public int[] getImportSecondAttachPoints() {
        return this.IMPORT_2ND_ATTACH_POINT;
    }

    @Deprecated
    public Vector<String> getExportShortNames() {
        return this.EXPORT_SHORT_NAMES;
    }

    @Deprecated
    public Vector<String> getExportLongNames() {
        return this.EXPORT_LONG_NAMES;
    }

    /**
     * With no old array, builds a new array of newSize from v and parses strings to int when the
     * component type is int. Otherwise it returns a new array of the old length plus newSize,
     * holding the old entries followed by the first newSize elements of v; e.g. old length 20 with
     * 3 new entries gives length 23, with v at indexes 20 to 22.
     */
    protected static Object makeArray(Object oldArray, int newSize, Class aComponentType, Vector v) {
        Object result;
        int startPosition;
        if (oldArray == null && newSize >= 0) {
            result = Array.newInstance(aComponentType, newSize);
            if (aComponentType == Integer.TYPE) {
                for(startPosition = 0; startPosition < newSize; ++startPosition) {
                    ((int[])result)[startPosition] = Integer.parseInt((String)v.elementAt(startPosition));
                }
            } else {
                v.copyInto((Object[])result);
            }
        } else {
            startPosition = Array.getLength(oldArray);
            int endPosition = startPosition + newSize;
            result = Array.newInstance(aComponentType, endPosition);
            System.arraycopy(oldArray, 0, result, 0, startPosition);
            int i;
            int j;
            if (aComponentType == Integer.TYPE) {
                i = startPosition;

                for(j = 0; i < endPosition; ++j) {
                    ((int[])result)[i] = Integer.parseInt((String)v.elementAt(j));
                    ++i;
                }
            } else {
                i = startPosition;

                for(j = 0; i < endPosition; ++j) {
                    ((Object[])result)[i] = v.elementAt(j);
                    ++i;
                }
            }
        }

        return result;
    }

    @Deprecated
    public synchronized Vector getExportMols() {
        // Requires a non-empty EXPORT_MOLS, since firstElement throws NoSuchElementException
        // otherwise; after the first call the elements are Molecule objects, so the conversion
        // runs only once.
        if (this.EXPORT_MOLS.firstElement() instanceof String) {
            CxsmilesImport cci = new CxsmilesImport();

            for(int i = 0; i < this.EXPORT_MOLS.size(); ++i) {
                String smi = (String)this.EXPORT_MOLS.elementAt(i);
                Molecule mol = new Molecule();

                try {
                    cci.readMol(smi, mol);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // The Molecule replaces the string even when parsing failed, so later calls find
                // no strings to convert.
                this.EXPORT_MOLS.set(i, mol);
            }
        }

        return this.EXPORT_MOLS;
    }

    @Deprecated
    public Vector<Molecule> getExportMols(boolean setNames) {
        Vector mols = this.getExportMols();
        if (setNames) {
            for(int i = 0; i < mols.size(); ++i) {
                ((Molecule)mols.get(i)).setProperty("short", this.getExportShortNames().get(i).toString());
                ((Molecule)mols.get(i)).setProperty("long", this.getExportLongNames().get(i).toString());
                ((Molecule)mols.get(i)).getAtom(this.getImportFirtsAttachPoints()[i] - 1).setAttach(1);
                ((Molecule)mols.get(i)).getAtom(this.getImportSecondAttachPoints()[i] - 1).setAttach(2);
            }
        }

        return mols;
    }
}
