package beldetia.marvin.io.formats.dictionaries;

import beldetia.marvin.io.formats.fasta.DictionaryUtil;
import beldetia.struc.DefaultDictionary;

/**
 * <code>DefaultDictionary</code> of the DNA nucleotides, referenced by their one-letter FASTA
 * codes. Each residue is a 2'-deoxynucleoside 5'-monophosphate unit: attachment point 1 is on
 * the phosphorus (leaving group OH), attachment point 2 on the 3' oxygen (leaving group H).
 */
public class FastaDNADictionary extends DefaultDictionary {
    private static final long serialVersionUID = 6143067260717236121L;

    /** Phosphate and 2-deoxyribose: P, OP1, OP2, O5', C5', C4', O4', C3', O3', C2', C1'. */
    private static final String BACKBONE_ATOMS = "P O O O C C O C O C C ";
    private static final String BACKBONE_BONDS = "1=2 1-3 1-4 4-5 5-6 6-7 6-8 8-9 8-10 10-11 11-7 ";

    /**
     * Code, base atoms and base bonds (the base joined by its N9 or N1 to C1', atom 11).
     */
    private static final String[][] NUCLEOTIDES = {
        {"A", "N C N C C N N C N C",
            "11-12 12-13 13=14 14-15 15-16 16-17 16=18 18-19 19=20 20-21 21-12 21=15"},
        {"C", "N C O N C N C C",
            "11-12 12-13 13=14 13-15 15=16 16-17 16-18 18=19 19-12"},
        {"G", "N C N C C O N C N N C",
            "11-12 12-13 13=14 14-15 15-16 16=17 16-18 18-19 19-20 19=21 21-22 22-12 22=15"},
        {"T", "N C O N C O C C C",
            "11-12 12-13 13=14 13-15 15-16 16=17 16-18 18-19 18=20 20-12"},
    };

    FastaDNADictionary() {
        for (String[] n : NUCLEOTIDES) {
            put(n[0], DictionaryUtil.createResidue(n[0], BACKBONE_ATOMS + n[1], BACKBONE_BONDS + n[2], "1", "9"));
        }
    }
}
