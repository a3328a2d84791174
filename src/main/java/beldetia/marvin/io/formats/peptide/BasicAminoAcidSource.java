/*
 * Reads only the three-letter and one-letter names from the same dictionary format: the bundled
 * resource first, then an optional custom file whose entries are appended to the same lists. One
 * instance is created in the static initializer, and the static alreadyInitialized flag stops
 * later instances from loading again.
 */
package beldetia.marvin.io.formats.peptide;

import beldetia.common.util.BasicEnvironment;
import beldetia.util.DotfileUtil;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.AccessControlException;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

public class BasicAminoAcidSource {
    private static BasicAminoAcidSource instance = null;
    protected static boolean alreadyInitialized = false;
    protected static final String DEFAULT_DICT_PATH = "/beldetia/aminoacids.dict";
    protected static String customDictionaryPath = null;
    private Vector<String> threeLetterNames = null;
    private Vector<String> oneLetterNames = null;

    public static synchronized BasicAminoAcidSource getInstance() {
        return instance;
    }

    /**
     * A failed load clears both lists, so callers see empty lists rather than partial data.
     */
    protected BasicAminoAcidSource() {
        if (!alreadyInitialized) {
            alreadyInitialized = this.initDictionaries();
        }

        if (!alreadyInitialized) {
            this.clearData();
        }

    }

    private void clearData() {
        this.oneLetterNames.clear();
        this.threeLetterNames.clear();
    }

    private InputStream openDefaultDictionary() {
        return BasicEnvironment.getResourceAsStream(BasicAminoAcidSource.class, getDefaultDictPath());
    }

    private boolean initDictionaries() {
        this.threeLetterNames = new Vector();
        this.oneLetterNames = new Vector();
        InputStream stream = this.openDefaultDictionary();
        if (stream == null) {
            return false;
        } else {
            boolean ret = this.readDictionary(stream);

            try {
                stream.close();
            } catch (IOException e) {
                ret = false;
            }

            // A custom file that cannot be opened is ignored; when it does open, its read result
            // replaces the default one.
            if (ret && getCustomDictPath() != null) {
                try {
                    stream = new FileInputStream(getCustomDictPath());
                    ret = this.readDictionary(stream);
                } catch (FileNotFoundException | AccessControlException e) {
                }

                try {
                    stream.close();
                } catch (IOException e) {
                    ret = false;
                }
            }

            return ret;
        }
    }

    private boolean readDictionary(InputStream stream) {
        boolean ret = true;
        DataInputStream in = new DataInputStream(stream);
        BufferedReader br = new BufferedReader(new InputStreamReader(in));

        try {
            for(String line = br.readLine(); line != null; line = br.readLine()) {
                this.parseLine(line);
            }
        } catch (IOException e) {
            ret = false;
        }

        return ret;
    }

    /**
     * Accepts lines with more than four tab-separated fields and takes the first field, or the one
     * after a molName= field, as the three-letter name and the next field as the one-letter name.
     * No second attach point is needed, so these lists can hold entries that AminoAcidSource
     * drops.
     */
    private void parseLine(String line) {
        if (!line.startsWith("#")) {
            StringTokenizer names = new StringTokenizer(line, "\t");
            if (names.countTokens() > 4) {
                String structure = names.nextToken();
                if (structure.startsWith("molName=")) {
                    this.threeLetterNames.add(names.nextToken());
                } else {
                    this.threeLetterNames.add(structure);
                }

                this.oneLetterNames.add(names.nextToken());
            }
        }
    }

    public static String getDefaultDictPath() {
        return "/beldetia/aminoacids.dict";
    }

    public static String getCustomDictPath() {
        return customDictionaryPath;
    }

    /**
     * Returns the list itself, not a copy, so changes made by a caller affect the shared instance.
     */
    public List<String> getAminoAcid3Letter() {
        return this.threeLetterNames;
    }

    public List<String> getAminoAcid1Letter() {
        return this.oneLetterNames;
    }

    static {
        // This block comes after the static field initializers, so the constructor sees
        // alreadyInitialized as false and customDictionaryPath already set.
        customDictionaryPath = DotfileUtil.getDotDir().toString() + File.separator + "custom_aminoacids.dict";
        instance = new BasicAminoAcidSource();
    }
}
