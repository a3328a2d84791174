/*
 * Builds one shared instance of each sequence dictionary when the class is first initialized and
 * returns it from static getters. The amino-acid getter picks the three-letter or one-letter
 * instance by its flag.
 */
package beldetia.marvin.io.formats.dictionaries;

public class Dictionaries {

    private Dictionaries() { }

    private static AminoAcidDictionary aaDict3Letter;

    private static AminoAcidDictionary aaDict1Letter;

    private static FastaRNADictionary rnaDict;

    private static FastaDNADictionary dnaDict;

    static {
        // The AminoAcidDictionary constructor loads its entries, so initializing this class reads
        // the dictionary resource twice, once per letter mode.
        aaDict3Letter = new AminoAcidDictionary(true);
        aaDict1Letter = new AminoAcidDictionary(false);
        rnaDict = new FastaRNADictionary();
        dnaDict = new FastaDNADictionary();
    }

    public static AminoAcidDictionary getAminoAcidDictionary(boolean threeLetters) {
        return threeLetters ? aaDict3Letter : aaDict1Letter;
    }

    public static FastaRNADictionary getFastaRNADictionary() {
        return rnaDict;
    }

    public static FastaDNADictionary getFastaDNADictionary() {
        return dnaDict;
    }
}
