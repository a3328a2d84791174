package beldetia.marvin.io.formats.dictionaries;

import beldetia.common.util.BasicEnvironment;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.formats.abbrevgroup.AminoAcidImport;
import beldetia.marvin.io.formats.fasta.DictionaryUtil;
import beldetia.struc.DefaultDictionary;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeUtil;
import beldetia.struc.sgroup.AminoAcidSgroup;
import beldetia.struc.sgroup.SuperatomSgroup;
import beldetia.util.DotfileUtil;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * <code>DefaultDictionary</code> for storing amino acids with their
 * <code>ABData</code>. The amino acid Sgroups are stored in a map, where the
 * key is the short name (3 or 1-letter) of the amino acid.
 */
public class AminoAcidDictionary
        extends DefaultDictionary {
    private static final long serialVersionUID = 2537841648695449863L;

    /**
     * Default value of the resource name of the default Amino acid dictionary
     */
    private static final String defaultDictPath = "/beldetia/aminoacids.dict";
    /**
     * Optional user file in the dot directory. If it cannot be opened, it is skipped without a
     * message.
     */
    private static String customDictPath;

    static {
        customDictPath = DotfileUtil.getDotDir().toString()
                + File.separator + "custom_aminoacids.dict";
    }

    /*
     * contains full names for the amino acids, given by their 1 and 3 letter codes
     */
    private static Map<String, String> fullNames = new HashMap<String, String>();

    /*
     * contains 3 and one letter names of an aminoacid unambigously.
     */
    private final Pairs<String> namePairs = new Pairs<String>();

    /**
     * Filled with entries whose key was already present in the dictionary (has1Name), instead of
     * the main dictionary.
     */
    private final Map<String, SuperatomSgroup> aromaticSgroups
            = new HashMap<>();

    private final Map<String, Molecule> threeLetterMolecules = new HashMap<>();
    private final Map<String, Molecule> oneLetterMolecules = new HashMap<>();

    private final boolean threeLetterMode;

    /**
     * Loads and parses the Amino acid dictionary from the file
     *
     * @param threeLetters true, if the dictionary should be referenced by the
     *                     3-letter names
     */
    AminoAcidDictionary(boolean threeLetters) {
        this.threeLetterMode = threeLetters;
        loadDictionaries(threeLetters);
    }

    /**
     * The custom file is read after the default one, so its entries replace earlier ones under the
     * same key in the maps kept here. If the default resource is missing, the method returns early
     * and the custom file is not read either.
     */
    private void loadDictionaries(boolean threeLetters) {
        InputStream inputStream = BasicEnvironment.getResourceAsStream
                (AminoAcidDictionary.class, defaultDictPath);

        if (inputStream == null) {
            System.err.println("Cannot find " + defaultDictPath);
            return;
        }

        try {
            loadEntries(inputStream, threeLetters);
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (customDictPath != null) {
            try (InputStream customStream = new FileInputStream(customDictPath)) {
                loadEntries(customStream, threeLetters);
            } catch (IOException e) {
            }
        }
    }

    /**
     * Lines are tab-separated and need at least 5 fields; lines starting with '#' are skipped.
     * "molName=X\tS\tK\ta\tb" gives name X, short name S, key K and data "S\ta\tb\t".
     * "A\tK\tc\td\te" gives name and short name A, key K and data "A\tc\td\te\t".
     */
    private void loadEntries(InputStream inputStream, boolean threeLetters) throws IOException {
        DataInputStream dis = new DataInputStream(inputStream);
        BufferedReader br = new BufferedReader(new InputStreamReader(dis));
        String strLine = null;
        StringTokenizer st = null;
        String key = null, abbrev = null, shortName = null;

        while ((strLine = br.readLine()) != null) {
            if (strLine.startsWith("#"))
                continue;

            st = new StringTokenizer(strLine, "\t");

            if (st.countTokens() >= 5) {
                StringBuffer abData = new StringBuffer();

                abbrev = st.nextToken();
                if (abbrev.startsWith("molName=")) {
                    abbrev = abbrev.substring("molName=".length());
                    shortName = st.nextToken();
                } else {
                    shortName = abbrev;
                }
                abData.append(shortName + '\t');
                key = st.nextToken();

                while (st.hasMoreTokens()) {
                    abData.append(st.nextToken() + '\t');
                }
                // The pair is registered before createSgroup, so getOtherAACode inside it can
                // already resolve this entry's other code.
                namePairs.put(key, shortName);

                boolean has1Name;
                // has1Name is true when get already returns an entry for the key. In three-letter
                // mode the short name is used as the key.
                if (threeLetters) {
                    has1Name = get(shortName) != null;
                    key = shortName;
                } else {
                    has1Name = get(key) != null;
                }

                SuperatomSgroup aminoAcidSgroup = createSgroup(key, abData.toString(), has1Name, abbrev);
                String aminoAcid = aminoAcidSgroup.getSubscript();

                // Both codes map to the same full name. fullNames is static, so both dictionary
                // instances write into it.
                fullNames.put(aminoAcid, abbrev);
                fullNames.put(getOtherAACode(aminoAcid), abbrev);
            }
        }
    }

    /**
     * @param code 1 or 3-letter code of an aminoacid
     * @return the other letter code of the aminoacid:
     * if a 3 letter code is given, it returns the 1 letter code,
     * if a 1 letter code is given, it returns the 3 letter code,
     * or null if the code is unknown
     */
    public String getOtherAACode(String code) {
        return namePairs.getPair(code);
    }

    /**
     * Represents 1-1 relationships between type T elements
     *
     * @param <T> the type of the Elements to be stored pairwise
     */
    private static class Pairs<T> {
        private final Map<T, T> map1;
        private final Map<T, T> map2;

        public Pairs() {
            map1 = new HashMap<>(32);
            map2 = new HashMap<>(32);
        }

        /**
         * Creates a pair between key and value. If an earlier pair existed which
         * also contained the value, that pair is removed.
         *
         * @param key the key
         * @param value the value
         */
        public void put(T key, T value) {
            // map1 holds key to value and map2 holds value to key. When the value was already
            // paired, its old key is dropped from map1, so the value maps back only to the newest
            // key.
            if (map1.containsValue(value)) {
                map1.remove(map2.get(value));
            }
            map1.put(key, value);
            map2.put(value, key);
        }

        /**
         * The forward map is tried first, so a string present both as a key and as a value
         * resolves forward.
         */
        public T getPair(T key) {
            if (map1.containsKey(key)) {
                return map1.get(key);
            } else if (map2.containsKey(key)) {
                return map2.get(key);
            }
            return null;
        }
    }

    private SuperatomSgroup createSgroup(String key, String abData, boolean has1Name, String shortName) {
        Molecule mol = new Molecule();
        mol.setName(shortName);

        try {
            AminoAcidImport io = new AminoAcidImport();
            MolInputStream molIS
                    = new MolInputStream(new ByteArrayInputStream(abData.getBytes()), "abbrevgroup");
            io.initMolImport(molIS);
            io.setOptions("noLG");
            io.readMol(mol);
            // The copy is taken before query properties are cleared and the group is contracted,
            // so the molecule maps hold the expanded, ungrouped structure.
            Molecule ungroupedCopy = mol.cloneMolecule();
            ungroupedCopy.ungroupSgroup((AminoAcidSgroup) MoleculeUtil.getAminoAcidSgroup(ungroupedCopy));
            if (threeLetterMode) {
                threeLetterMolecules.put(key, ungroupedCopy);
            } else {
                oneLetterMolecules.put(key, ungroupedCopy);
            }

            MolAtom[] atoms = mol.getAtomArray();
            for (MolAtom a : atoms) {
                a.clearQProps();
            }
            mol.setDim(2);
            mol.valenceCheck();
            AminoAcidSgroup asg = (AminoAcidSgroup) MoleculeUtil.getAminoAcidSgroup(mol);

            // Fills in whichever of the two names is missing, using the pair table. The result is
            // null if the code has no pair.
            if (asg.getOneLetterName().length() > 0) {
                asg.setThreeLetterName(getOtherAACode(asg.getOneLetterName()));
            } else {
                asg.setOneLetterName(getOtherAACode(asg.getThreeLetterName()));
            }
            asg.contract(0);

            // Leaving groups are added only when the first two attachment points are both empty.
            if (asg.getAttachmentPointCount() > 1 &&
                    asg.getAttachmentPoint(1).isEmpty() &&
                    asg.getAttachmentPoint(2).isEmpty()) {
                DictionaryUtil.addLeavingGroups(asg);
            }
            if (has1Name) {
                aromaticSgroups.put(key, asg);
            } else {
                this.put(key, asg);
            }
            return asg;
        } catch (MolFormatException e) {
            // Parse failures become unchecked exceptions that leave the constructor, because
            // loadEntries' caller catches only IOException.
            throw (IllegalArgumentException) new IllegalArgumentException(
                    "Can't fill dictionary from input " + abData).initCause(e);
        } catch (IOException e) {
            throw (IllegalArgumentException) new IllegalArgumentException(
                    "Can't fill dictionary from input " + abData).initCause(e);
        }
    }

    /**
     * @param acronym the acronym of the amino acid
     * @return the full(English) name of the amino acid
     */
    public static String getFullName(String acronym) {
        return fullNames.get(acronym);
    }

    /**
     * Returns a map of the aromatic form of the amino acid's Sgroups, accessible
     * through their acronyms.
     *
     * @return a copy of the map containing the aromatic forms of the Sgroups
     */
    public Map<String, SuperatomSgroup> getAromaticAASgroups() {
        // A shallow copy: callers cannot change the map itself, but the Sgroups are shared.
        return new HashMap<>(this.aromaticSgroups);
    }

    /**
     * Returns a map of the amino acids, accessible through their acronyms.
     *
     * @param threeLetters true to get the amino acids accessible through their 3 letter names
     * @return a copy of the map containing the amino acids
     */
    public Map<String, Molecule> getAminoAcidMolecules(boolean threeLetters) {
        // Shallow copy; the Molecule objects are shared with this dictionary.
        return threeLetters ? new HashMap<>(threeLetterMolecules) : new HashMap<>(oneLetterMolecules);
    }
}
