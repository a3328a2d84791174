/*
 * Atropisomer descriptor whose value is EVEN, ODD, UNKNOWN or WIGGLY. equals compares the value
 * and the two active parts in either order. equalsTo compares under an atom-index mapping and
 * flips the expected parity when the mapping reverses the numeric order of a part's two ligands.
 * hashCode adds the part hashes, so it does not depend on part order and stays consistent with
 * equals.
 */
package beldetia.struc;

/**
 * Intermediate class representing atropisomeric center with one
 * of the enum-s of type AtropStereoValue
 */
public class AtropStereoDescriptor extends AbstractAtropStereoDescriptor<CIPStereoDescriptorIface.CIPValue.AtropStereoValue> {

    /**
     * Creates CIP representation of atropisomeric center with one of the enum-s
     * representing forms of atropo stereoisomers
     *
     * @param stereoValue the stereo value
     * @param part1 the first active part
     * @param part2 the second active part
     */
    public AtropStereoDescriptor(CIPValue.AtropStereoValue stereoValue, StereoActivePart part1, StereoActivePart part2) {
        super(stereoValue, part1, part2);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object obj) {
        // Two descriptors are equal when their values are identical and their parts match
        // pairwise, either directly or swapped.
        if (obj != null && obj instanceof AtropStereoDescriptor) {
            AtropStereoDescriptor sobj = (AtropStereoDescriptor) obj;
            return getStereoValue() == sobj.getStereoValue()
                    && ((getStereoActiveParts()[0].equals(sobj.getStereoActiveParts()[0]) && getStereoActiveParts()[1].equals(sobj.getStereoActiveParts()[1]))
                    || (getStereoActiveParts()[1].equals(sobj.getStereoActiveParts()[0]) && getStereoActiveParts()[0].equals(sobj.getStereoActiveParts()[1])));
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equalsTo(Object obj, int[] atomMap) {
        // atomMap translates this descriptor's atom indices into obj's numbering; the parts must
        // correspond under it, in either order.
        if (obj != null && obj instanceof AtropStereoDescriptor) {
            AtropStereoDescriptor sobj = (AtropStereoDescriptor) obj;
            if (getStereoActiveParts()[0].equalsTo(sobj.getStereoActiveParts()[0], atomMap) && getStereoActiveParts()[1].equalsTo(sobj.getStereoActiveParts()[1], atomMap)
                    || getStereoActiveParts()[1].equalsTo(sobj.getStereoActiveParts()[0], atomMap) && getStereoActiveParts()[0].equalsTo(sobj.getStereoActiveParts()[1], atomMap)) {
                // UNKNOWN and WIGGLY carry no parity, so only a matching pair of them returns true
                // here. A mixed pair such as UNKNOWN against EVEN falls through, and the parity
                // branches then return true only for EVEN/ODD pairs, so it ends false.
                if ((getStereoValue() == CIPValue.AtropStereoValue.UNKNOWN && sobj.getStereoValue() == CIPValue.AtropStereoValue.UNKNOWN)
                        || (getStereoValue() == CIPValue.AtropStereoValue.WIGGLY && sobj.getStereoValue() == CIPValue.AtropStereoValue.WIGGLY)) {
                    return true;
                }
                // Reads ligands[0] and ligands[1] of each part, which requires at least two
                // ligands; lgen holds the larger index and lgenid the smaller.
                int[] lignads1 = getStereoActiveParts()[0].getLigands();
                int lgen1 = lignads1[0] > lignads1[1] ? lignads1[0] : lignads1[1];
                int lgenid1 = lignads1[0] > lignads1[1] ? lignads1[1] : lignads1[0];
                int[] lignads2 = getStereoActiveParts()[1].getLigands();
                int lgen2 = lignads2[0] > lignads2[1] ? lignads2[0] : lignads2[1];
                int lgenid2 = lignads2[0] > lignads2[1] ? lignads2[1] : lignads2[0];
                int i = 0;
                // i counts the parts whose two ligands swap numeric order after mapping. For
                // example, ligands {3,5} with atomMap[3]=4 and atomMap[5]=1 give 1 < 4, so i
                // becomes 1.
                if (atomMap[lgen1] < atomMap[lgenid1]) {
                    i++;
                }
                if (atomMap[lgen2] < atomMap[lgenid2]) {
                    i++;
                }
                // With zero or two swaps the parity is kept, so the values must be equal; with one
                // swap it is reversed, so EVEN must pair with ODD.
                if (i % 2 == 0) {
                    // atom mapping changes numbering of ligands,
                    // although it doesn't change spatial order

                    if (getStereoValue() == CIPValue.AtropStereoValue.EVEN && sobj.getStereoValue() == CIPValue.AtropStereoValue.EVEN
                            || getStereoValue() == CIPValue.AtropStereoValue.ODD && sobj.getStereoValue() == CIPValue.AtropStereoValue.ODD) {
                        return true;
                    }
                } else {
                    if (getStereoValue() == CIPValue.AtropStereoValue.EVEN && sobj.getStereoValue() == CIPValue.AtropStereoValue.ODD
                            || getStereoValue() == CIPValue.AtropStereoValue.ODD && sobj.getStereoValue() == CIPValue.AtropStereoValue.EVEN) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        // The base of 107 is scaled by value (EVEN 214, ODD 107, UNKNOWN 321, WIGGLY 428), then
        // each part's hash is added.
        int summand = 107;
        switch (stereoValue) {
            case EVEN:
                summand *= 2;
                break;
            case ODD:
                break;
            case UNKNOWN:
                summand *= 3;
                break;
            case WIGGLY:
                summand *= 4;
                break;
            default:
                break;
        }
        for (StereoActivePart ap : activeParts) {
            summand += ap.hashCode();
        }
        return summand;
    }
}
