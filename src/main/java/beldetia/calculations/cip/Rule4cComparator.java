/*
 * Ranks two CIPObjects by the kind of their tetrahedral IUPAC value. When both carry known
 * tetrahedral descriptors, an uppercase R or S sorts ahead of a lowercase r or s, and r sorts
 * ahead of s. When they do not both carry tetrahedral descriptors, an object with a tetrahedral
 * descriptor sorts ahead of one with none. Unlike the Rule 4b comparator, it keeps no state
 * between calls, so each result depends only on the two arguments.
 */
package beldetia.calculations.cip;

import beldetia.struc.CIPStereoDescriptorIface;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.TetrahedralStereoIUPACDescriptor;

import java.util.Comparator;

/**
 * Comparator for Rule4c.
 */
final class Rule4cComparator implements Comparator<CIPObject> {
    private final CIPRules.CIPRulesCollection rulesCollection;
    private final DigraphConstructor constructor;

    /**
     * Constructor.
     *
     * @param rulesCollection a CIPRulesCollection instance.
     * @param constructor a DigraphConstructor instance.
     */
    public Rule4cComparator(CIPRules.CIPRulesCollection rulesCollection, DigraphConstructor constructor) {
        this.rulesCollection = rulesCollection;
        this.constructor = constructor;
    }

    /** {@inheritDoc} */
    @Override
    public int compare(final CIPObject cipObject0, final CIPObject cipObject1) {
        final CIPStereoDescriptorIface cd0 = cipObject0.getDescriptor();
        final CIPStereoDescriptorIface cd1 = cipObject1.getDescriptor();

        // Both descriptors must be tetrahedral for the value comparison; if either is missing or
        // of another type, control goes to the presence check in the else branch.
        if (cd0 != null && cd0.getType() == CIPStereoDescriptorIface.CIPType.TETRAHEDRAL && cd1 != null
                && cd1.getType() == CIPStereoDescriptorIface.CIPType.TETRAHEDRAL) {

            final MoleculeGraph molecule = constructor.getMolecule();
            CIPStereoDescriptorIface.CIPValue.TetrahedralStereoIUPACValue TetrahedralStereoIUPACValue0;
            CIPStereoDescriptorIface.CIPValue.TetrahedralStereoIUPACValue TetrahedralStereoIUPACValue1;

            // If either stereo value is UNKNOWN, no value is resolved and the pair ties at 0.
            if (cd0.getStereoValue() != CIPStereoDescriptorIface.CIPValue.TetrahedralStereoValue.UNKNOWN
                    && cd1.getStereoValue() != CIPStereoDescriptorIface.CIPValue.TetrahedralStereoValue.UNKNOWN) {
                // The value comes from a freshly computed descriptor only when the indexes differ
                // and the object is not a symmetric ring object, and from getAuxTH otherwise, so
                // two objects with the same index both use their auxiliary values.
                if (cipObject0.getIndex() != cipObject1.getIndex()
                        && !cipObject0.isSymmtericRingObject()) {
                    TetrahedralStereoIUPACValue0 = ((TetrahedralStereoIUPACDescriptor) cipObject0.calculateTHDescriptor(molecule, constructor)).getStereoValue();
                } else {
                    TetrahedralStereoIUPACValue0 = cipObject0.getAuxTH(rulesCollection, constructor);
                }

                if (cipObject0.getIndex() != cipObject1.getIndex()
                        && !cipObject1.isSymmtericRingObject()) {
                    TetrahedralStereoIUPACValue1 = ((TetrahedralStereoIUPACDescriptor) cipObject1.calculateTHDescriptor(molecule, constructor)).getStereoValue();
                } else {
                    TetrahedralStereoIUPACValue1 = cipObject1.getAuxTH(rulesCollection, constructor);
                }

                // R or S against r or s gives -1, and r or s against R or S gives 1.
                if ((TetrahedralStereoIUPACValue0 == CIPStereoDescriptorIface.CIPValue.TetrahedralStereoIUPACValue.R
                        || TetrahedralStereoIUPACValue0 == CIPStereoDescriptorIface.CIPValue.TetrahedralStereoIUPACValue.S)
                    && (TetrahedralStereoIUPACValue1 == CIPStereoDescriptorIface.CIPValue.TetrahedralStereoIUPACValue.r
                        || TetrahedralStereoIUPACValue1 == CIPStereoDescriptorIface.CIPValue.TetrahedralStereoIUPACValue.s)) {
                    return -1;
                }
                if ((TetrahedralStereoIUPACValue1 == CIPStereoDescriptorIface.CIPValue.TetrahedralStereoIUPACValue.R
                        || TetrahedralStereoIUPACValue1 == CIPStereoDescriptorIface.CIPValue.TetrahedralStereoIUPACValue.S)
                    && (TetrahedralStereoIUPACValue0 == CIPStereoDescriptorIface.CIPValue.TetrahedralStereoIUPACValue.r
                        || TetrahedralStereoIUPACValue0 == CIPStereoDescriptorIface.CIPValue.TetrahedralStereoIUPACValue.s)) {
                    return 1;
                }
                // Among lowercase values r sorts before s; equal values, R against S, and any null
                // value all reach the final 0.
                if (TetrahedralStereoIUPACValue0 == CIPStereoDescriptorIface.CIPValue.TetrahedralStereoIUPACValue.r
                        && TetrahedralStereoIUPACValue1 == CIPStereoDescriptorIface.CIPValue.TetrahedralStereoIUPACValue.s) {
                    return -1;
                }
                if (TetrahedralStereoIUPACValue0 == CIPStereoDescriptorIface.CIPValue.TetrahedralStereoIUPACValue.s
                        && TetrahedralStereoIUPACValue1 == CIPStereoDescriptorIface.CIPValue.TetrahedralStereoIUPACValue.r) {
                    return 1;
                }
            }
        } else {
            // Only a tetrahedral descriptor paired with no descriptor at all decides here; a
            // tetrahedral descriptor against a non-null descriptor of another type stays at 0.
            if (cd0 != null && cd1 == null
                    && cd0.getType() == CIPStereoDescriptorIface.CIPType.TETRAHEDRAL) {
                return -1;
            }

            if (cd0 == null && cd1 != null
                    && cd1.getType() == CIPStereoDescriptorIface.CIPType.TETRAHEDRAL) {
                return 1;
            }
        }

        return 0;
    }
}
