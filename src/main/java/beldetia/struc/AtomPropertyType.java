package beldetia.struc;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Atom property values used when structures are built.
 */
public class AtomPropertyType {

    /** Three letter codes of the amino acids, as atom labels. */
    public static final Set<String> aminoAcids = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
            "Ala", "Arg", "Asn", "Asp", "Cys", "Gln", "Glu", "Gly", "His", "Ile",
            "Leu", "Lys", "Met", "Phe", "Pro", "Ser", "Thr", "Trp", "Tyr", "Val")));

    /** Generic group labels of the MDL (Beilstein) generic atom set. */
    public static final Set<String> belsteinGeneric = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
            "M", "AH", "QH", "XH", "MH", "G", "G*", "GH", "GH*", "ACY", "ACH", "ABC", "ABH", "AYL", "AYH", "ALK",
            "ALH", "AEL", "AEH", "AHC", "AHH", "AOX", "AOH", "CYC", "CYH", "CBC", "CBH", "ARY", "ARH", "CAL", "CAH",
            "CEL", "CEH", "CHC", "CHH", "HAR", "HAH", "CXX", "CXH")));

    /**
     * Enhanced stereo group types; the ordinal is the stereo group type code of MolAtom.
     */
    public enum EnhancedStereo {
        NONE, ABS, OR, AND
    }

    /**
     * Query and special atom kinds.
     */
    public enum QueryAtom {
        /** any atom */
        A,
        /** any atom or H */
        AH,
        /** any heteroatom */
        Q,
        /** any heteroatom or H */
        QH,
        /** any halogen */
        X,
        /** any halogen or H */
        XH,
        /** any metal */
        M,
        /** any metal or H */
        MH,
        /** any atom, drawn as a star */
        STAR,
        /** R-group atom */
        R,
        /** pseudo atom with an alias */
        PSEUDO,
        /** atom list */
        LIST,
        /** negated atom list */
        NOTLIST,
        /** generic group of the Beilstein set */
        BEILSTEINGENERIC
    }
}
