/*
 * Breaks ties between two CIPObjects by the IUPAC stereo value of their descriptors, but only when
 * both carry descriptors of the same type. compare dispatches on that type to checkTetrahedral,
 * checkCisTrans or checkAxial. Each of these resolves one value per object, either from a freshly
 * computed descriptor or from the object's auxiliary value, and then orders the single opposite
 * pair it recognises. Any other combination, including descriptors of different types, returns 0.
 */
package beldetia.calculations.cip;

import beldetia.struc.AxialStereoIUPACDescriptor;
import beldetia.struc.CIPStereoDescriptorIface;
import beldetia.struc.CisTransStereoIUPACDescriptor;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.TetrahedralStereoIUPACDescriptor;

import java.util.Comparator;

/**
 * Rule 5 comparator.
 */
final class Rule5Comparator implements Comparator<CIPObject> {
    private final CIPRules.CIPRulesCollection rulesCollection;
    private final DigraphConstructor constructor;

    /**
     * Constructor.
     *
     * @param rulesCollection a CIPRulesCollection instance.
     * @param constructor a DigraphConstructor instance.
     */
    public Rule5Comparator(CIPRules.CIPRulesCollection rulesCollection, DigraphConstructor constructor) {
        this.rulesCollection = rulesCollection;
        this.constructor = constructor;
    }

    /** {@inheritDoc} */
    @Override
    public int compare(final CIPObject cipObject0, final CIPObject cipObject1) {
        final CIPStereoDescriptorIface cd0 = cipObject0.getDescriptor();
        final CIPStereoDescriptorIface cd1 = cipObject1.getDescriptor();

        // A missing descriptor on either side, or two descriptors of different types, leaves the
        // pair tied.
        if (cd0 != null && cd1 != null && cd0.getType() == cd1.getType()) {
            switch (cd0.getType()) {
            case TETRAHEDRAL:
                // The tetrahedral check is skipped only when both values are UNKNOWN; a single
                // UNKNOWN still reaches checkTetrahedral.
                if (!(cd0.getStereoValue() == CIPStereoDescriptorIface.CIPValue.TetrahedralStereoValue.UNKNOWN
                      && cd1.getStereoValue() == CIPStereoDescriptorIface.CIPValue.TetrahedralStereoValue.UNKNOWN)) {
                    return checkTetrahedral(cipObject0, cipObject1);
                }
                break;
            // Cis-trans and axial descriptors are passed on without any UNKNOWN test.
            case CISTRANS:
                return checkCisTrans(cipObject0, cipObject1);
            case AXIAL:
                return checkAxial(cipObject0, cipObject1);
            default:
                // do nothing
            }
        }

     // Reached for types outside the three cases and for a tetrahedral pair whose values are both
     // UNKNOWN.
     return 0;
    }

    /**
     * Returns -1 when the first object resolves to seqCis and the second to seqTrans, 1 for the
     * reverse, and 0 for equal, null or any other values.
     */
    private int checkCisTrans(final CIPObject cipObject0, final CIPObject cipObject1) {
        final MoleculeGraph molecule = constructor.getMolecule();
        CIPStereoDescriptorIface.CIPValue.CisTransStereoIUPACValue cisTransStereoIUPACValue0;
        CIPStereoDescriptorIface.CIPValue.CisTransStereoIUPACValue cisTransStereoIUPACValue1;

        // All three helpers share this selection rule: a fresh descriptor only when the indexes
        // differ and this object is not a symmetric ring object, else the auxiliary value. Here
        // the auxiliary getter takes only the rules collection, unlike getAuxTH.
        if (cipObject0.getIndex() != cipObject1.getIndex()
                && !cipObject0.isSymmtericRingObject()) {
            cisTransStereoIUPACValue0 = ((CisTransStereoIUPACDescriptor) cipObject0.calculateCTDescriptor(molecule, constructor)).getStereoValue();
        } else {
            cisTransStereoIUPACValue0 = cipObject0.getAuxCT(rulesCollection);
        }

        if (cipObject0.getIndex() != cipObject1.getIndex()
                && !cipObject1.isSymmtericRingObject()) {
            cisTransStereoIUPACValue1 = ((CisTransStereoIUPACDescriptor) cipObject1.calculateCTDescriptor(molecule, constructor)).getStereoValue();
        } else {
            cisTransStereoIUPACValue1 = cipObject1.getAuxCT(rulesCollection);
        }


        if (cisTransStereoIUPACValue0 == CIPStereoDescriptorIface.CIPValue.CisTransStereoIUPACValue.seqTrans
            && cisTransStereoIUPACValue1 == CIPStereoDescriptorIface.CIPValue.CisTransStereoIUPACValue.seqCis) {
            return 1;
        }
        if (cisTransStereoIUPACValue0 == CIPStereoDescriptorIface.CIPValue.CisTransStereoIUPACValue.seqCis
            && cisTransStereoIUPACValue1 == CIPStereoDescriptorIface.CIPValue.CisTransStereoIUPACValue.seqTrans) {
            return -1;
        }
        return 0;

    }

    /**
     * Orders only uppercase R and S: R against S gives -1 and S against R gives 1, so lowercase r
     * or s values always tie here.
     */
    private int checkTetrahedral(final CIPObject cipObject0, final CIPObject cipObject1) {
        final MoleculeGraph molecule = constructor.getMolecule();
        CIPStereoDescriptorIface.CIPValue.TetrahedralStereoIUPACValue tetrahedralStereoIUPACValue0;
        CIPStereoDescriptorIface.CIPValue.TetrahedralStereoIUPACValue tetrahedralStereoIUPACValue1;

        if (cipObject0.getIndex() != cipObject1.getIndex()
                && !cipObject0.isSymmtericRingObject()) {
            // The cast requires calculateTHDescriptor to return a
            // TetrahedralStereoIUPACDescriptor; any other runtime type throws ClassCastException.
            tetrahedralStereoIUPACValue0 = ((TetrahedralStereoIUPACDescriptor) cipObject0.calculateTHDescriptor(molecule, constructor)).getStereoValue();
        } else {
            tetrahedralStereoIUPACValue0 = cipObject0.getAuxTH(rulesCollection, constructor);
        }

        if (cipObject0.getIndex() != cipObject1.getIndex()
                && !cipObject1.isSymmtericRingObject()) {
            tetrahedralStereoIUPACValue1 = ((TetrahedralStereoIUPACDescriptor) cipObject1.calculateTHDescriptor(molecule, constructor)).getStereoValue();
        } else {
            tetrahedralStereoIUPACValue1 = cipObject1.getAuxTH(rulesCollection, constructor);
        }


        if (tetrahedralStereoIUPACValue0 == CIPStereoDescriptorIface.CIPValue.TetrahedralStereoIUPACValue.S
            && tetrahedralStereoIUPACValue1 == CIPStereoDescriptorIface.CIPValue.TetrahedralStereoIUPACValue.R) {
            return 1;
        }
        if (tetrahedralStereoIUPACValue0 == CIPStereoDescriptorIface.CIPValue.TetrahedralStereoIUPACValue.R
            && tetrahedralStereoIUPACValue1 == CIPStereoDescriptorIface.CIPValue.TetrahedralStereoIUPACValue.S) {
            return -1;
        }
        return 0;

    }

    /**
     * Orders axial values M before P: M against P gives -1, P against M gives 1, and every other
     * pairing, including equal or null values, gives 0.
     */
    private int checkAxial(final CIPObject cipObject0, final CIPObject cipObject1) {
        final MoleculeGraph molecule = constructor.getMolecule();
        CIPStereoDescriptorIface.CIPValue.AxialStereoIUPACValue axialStereoIUPACValue0;
        CIPStereoDescriptorIface.CIPValue.AxialStereoIUPACValue axialStereoIUPACValue1;

        if (cipObject0.getIndex() != cipObject1.getIndex()
                && !cipObject0.isSymmtericRingObject()) {
            // As with the other helpers, the cast to AxialStereoIUPACDescriptor fails with
            // ClassCastException if calculateAXDescriptor returns another type.
            axialStereoIUPACValue0 = ((AxialStereoIUPACDescriptor) cipObject0.calculateAXDescriptor(molecule, constructor)).getStereoValue();
        } else {
            axialStereoIUPACValue0 = cipObject0.getAuxAX(rulesCollection);
        }

        if (cipObject0.getIndex() != cipObject1.getIndex()
                && !cipObject1.isSymmtericRingObject()) {
            axialStereoIUPACValue1 = ((AxialStereoIUPACDescriptor) cipObject1.calculateAXDescriptor(molecule, constructor)).getStereoValue();
        } else {
            axialStereoIUPACValue1 = cipObject1.getAuxAX(rulesCollection);
        }


        if (axialStereoIUPACValue0 == CIPStereoDescriptorIface.CIPValue.AxialStereoIUPACValue.P
            && axialStereoIUPACValue1 == CIPStereoDescriptorIface.CIPValue.AxialStereoIUPACValue.M) {
            return 1;
        }
        if (axialStereoIUPACValue0 == CIPStereoDescriptorIface.CIPValue.AxialStereoIUPACValue.M
            && axialStereoIUPACValue1 == CIPStereoDescriptorIface.CIPValue.AxialStereoIUPACValue.P) {
            return -1;
        }
        return 0;

    }

}
