/*
 * Builds a dictionary of amino acid superatom groups from tab-separated text entries: first from a
 * bundled resource, then from a custom file in the user's dot directory when the environment is
 * not untrusted. Each usable line is parsed into a molecule, reduced to its amino acid superatom
 * group and stored under its first or second column, depending on the constructor flag. The
 * pairing of the first two columns is kept in a two-way map, so either code can be looked up from
 * the other. Names already registered are skipped, so resource entries take precedence over custom
 * ones with the same name.
 */
package beldetia.marvin.io.formats.peptide;

import beldetia.common.util.BasicEnvironment;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.formats.abbrevgroup.AminoAcidImport;
import beldetia.marvin.io.formats.fasta.DictionaryUtil;
import beldetia.struc.DefaultDictionary;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeUtil;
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

public class AminoAcidDictionary extends DefaultDictionary {

    private static final long serialVersionUID = 2537841648695449863L;
    private static final String defaultDictPath = "/beldetia/aminoacids.dict";
    
    /**
     * Stays null in untrusted environments, which turns off loading of the custom file.
     */
    private static String customDictPath = null;

    // custom pair of 1 letter and 3 letter codes, key and other
    private Pairs<String> pairs = new Pairs<String>();

    static {
        if(!BasicEnvironment.UNTRUSTED) {
            customDictPath = 
                DotfileUtil.getDotDir().toString() + 
                File.separator + 
                "custom_aminoacids.dict";
        }
    }

    public AminoAcidDictionary(boolean firstIsKey) {
        loadDictionary(firstIsKey);
    }

    private void loadDictionary(boolean firstIsKey) {
        InputStream is = 
            BasicEnvironment.getResourceAsStream(
                AminoAcidDictionary.class,
                defaultDictPath
            );
        
        // A missing resource returns before the custom file is tried, so the dictionary stays
        // empty.
        if(is == null) {
            System.err.println("Cannot find " + defaultDictPath);
            return;
        }

        try {
            loadEntries(is, firstIsKey);
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        if(customDictPath != null) {
            InputStream stream = null;
            try {
                stream = new FileInputStream(customDictPath);
                // A missing custom file raises FileNotFoundException, an IOException, which is
                // silently ignored here.
                loadEntries(stream, firstIsKey);
            } catch (IOException e) {
            } finally {
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
    }

    private void loadEntries(InputStream is, boolean firstIsKey) throws IOException {
        DataInputStream in = new DataInputStream(is);
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        String line;
        String key = null, other = null;

        while ((line = reader.readLine()) != null) {
            if(line.startsWith("#")) {
                continue;
            }
            StringTokenizer st = new StringTokenizer(line, "\t");
            int tokenCnt = st.countTokens();
            // StringTokenizer merges consecutive tabs, so empty fields do not count towards the
            // five required.
            if (tokenCnt < 5) {
                continue;
            }

            StringBuffer sb = new StringBuffer();

            key = st.nextToken();
            if (firstIsKey && get(key) != null) {     // skip already registered names
                continue;
            }

            sb.append(key + '\t');
            
            other = st.nextToken();
            // With firstIsKey false, the lookup name is the second column, so duplicates are
            // checked on it instead.
            if (!firstIsKey && get(other) != null) {  // skip already registered names
                continue;
            }

            // Appends every token after the first two: with six tokens, i runs 3 to 6 and four are
            // added. The parser input is therefore the first column followed by columns three
            // onward, leaving out the second column.
            for (int i = 3; i <= tokenCnt; i++) {
                sb.append(st.nextToken() + '\t');
            }

            // Records second column to first regardless of firstIsKey, so getOtherAACode works in
            // both directions either way.
            pairs.put(other, key);
            readTo2DMolecule(firstIsKey ? key : other, sb.toString(), this);
        }
    }
    
    // returns registered 1 letter code or 3 letter code, null if there is no corresponding one
    public String getOtherAACode(String key) {
        return pairs.getPair(key);
    }

    // holds pairs, one of them is supposed to be the key
    private static class Pairs<T> {
        private Map<T, T> forward = new HashMap<T, T>(32);
        private Map<T, T> backward = new HashMap<T, T>(32);

        public void put(T key, T value) {
            // Keeps each value bound to one key: after put("A","Ala") then put("X","Ala"), A is
            // dropped from forward, backward maps Ala to X, and getPair("A") returns null.
            if (forward.containsValue(value)) {
                forward.remove(backward.get(value));
            }
        
            forward.put(key, value);
            backward.put(value, key);
        }
        
        public T getPair(T key) {
            // Forward is checked first, so a string present both as a key and as a value resolves
            // through forward.
            if (forward.containsKey(key)) {
                return forward.get(key);
            } else if (backward.containsKey(key)) {
                return backward.get(key);
            }
            return null;
        }
    }
    
    private static void readTo2DMolecule(String key, String input, DefaultDictionary dict) {
        Molecule m = new Molecule();
        try {
            AminoAcidImport im = new AminoAcidImport();
	    im.initMolImport(
                new MolInputStream(
                    new ByteArrayInputStream(input.getBytes()),
                    "abbrevgroup"
                )
            );
            im.readMol(m);
	    MolAtom[] atoms = m.getAtomArray();
	    for(MolAtom a: atoms) {
	        a.clearQProps();
	    }
	    m.setDim(2);
	    m.valenceCheck();
        } catch (MolFormatException e) {
            throw new IllegalArgumentException(
                "Can't fill dictionary from input " + input, e
            );
        } catch (IOException e) {
            throw new IllegalArgumentException(
                "Can't fill dictionary from input " + input, e
            );
        }

	// The group is contracted and given leaving groups before being stored under the lookup name.
	SuperatomSgroup sgroup = MoleculeUtil.getAminoAcidSgroup(m);
	sgroup.contract(0);
	DictionaryUtil.addLeavingGroups(sgroup);
	dict.put(key, sgroup);
    }
    
}
