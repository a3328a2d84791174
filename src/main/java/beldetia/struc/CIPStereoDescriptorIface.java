package beldetia.struc;

/**
 * A CIP stereo descriptor: a stereo value together with the stereo active parts of the molecule
 * that it describes.
 */
public interface CIPStereoDescriptorIface {

    /**
     * The kind of stereo element a descriptor describes.
     */
    enum CIPType {
        /** tetrahedral stereo center */
        TETRAHEDRAL,
        /** cis/trans double bond */
        CISTRANS,
        /** axial chirality (allenes) */
        AXIAL,
        /** atropisomeric single bond */
        ATROP
    }

    /**
     * Marker of the stereo value enums.
     */
    interface CIPValue {

        /** Parity based tetrahedral values. */
        enum TetrahedralStereoValue implements CIPValue {
            EVEN, ODD, UNKNOWN, WIGGLY
        }

        /** IUPAC tetrahedral values; the lower case letters are the pseudo-asymmetric ones. */
        enum TetrahedralStereoIUPACValue implements CIPValue {
            R, S, r, s, UNKNOWN
        }

        /** Cis/trans values relative to the ligands of the stereo active parts. */
        enum CisTransStereoValue implements CIPValue {
            CIS, TRANS, UNKNOWN, WIGGLY
        }

        /** IUPAC double bond values; seqCis and seqTrans are the pseudo-asymmetric ones. */
        enum CisTransStereoIUPACValue implements CIPValue {
            E, Z, seqCis, seqTrans, UNKNOWN
        }

        /** Parity based axial values. */
        enum AxialStereoValue implements CIPValue {
            EVEN, ODD, UNKNOWN, WIGGLY
        }

        /** IUPAC axial values; the lower case letters are the pseudo-asymmetric ones. */
        enum AxialStereoIUPACValue implements CIPValue {
            M, P, m, p, UNKNOWN
        }

        /** Parity based atropisomeric values. */
        enum AtropStereoValue implements CIPValue {
            EVEN, ODD, UNKNOWN, WIGGLY
        }

        /** IUPAC atropisomeric values; the lower case letters are the pseudo-asymmetric ones. */
        enum AtropStereoIUPACValue implements CIPValue {
            M, P, m, p, UNKNOWN
        }
    }

    /**
     * @return the kind of the stereo element
     */
    CIPType getType();

    /**
     * @return the stereo active parts
     */
    StereoActivePart[] getStereoActiveParts();

    /**
     * @return the stereo value
     */
    CIPValue getStereoValue();

    /**
     * Compares this descriptor to another through an atom map.
     *
     * @param obj the other descriptor
     * @param atomMap maps the atom indexes of this descriptor to those of the other
     * @return true if the two describe the same stereo element with the same value
     */
    boolean equalsTo(Object obj, int[] atomMap);
}
