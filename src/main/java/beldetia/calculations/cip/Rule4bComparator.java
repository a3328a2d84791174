/*
 * Orders two CIPObjects by whether each one's tetrahedral IUPAC value matches a reference pair
 * that the first qualifying comparison records. compare resolves each value either from a freshly
 * computed descriptor or from the object's auxiliary value. getMainIndex then assigns each object
 * to one of the two reference branches by its own index or an ancestor's. The reference is kept
 * across calls and nothing in this class clears it, so the first comparison fixes what all later
 * ones measure against.
 */
package beldetia.calculations.cip;

import beldetia.struc.CIPStereoDescriptorIface;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.TetrahedralStereoIUPACDescriptor;

import java.util.Comparator;

/**
 * Comparator for Rule4b.
 */
final class Rule4bComparator implements Comparator<CIPObject> {
    private final CIPRules.CIPRulesCollection rulesCollection;
    private final DigraphConstructor constructor;

    /**
     * Reference values, slot 0 taken from the first argument and slot 1 from the second; a null in
     * slot 0 makes the next qualifying call record a new pair.
     */
    private final CIPStereoDescriptorIface.CIPValue[] descriptorPairs
            = {null, null};               //{rl, rr}
    /**
     * Indexes of those same two objects, in the same slot order.
     */
    private final int[] atomIndexes = {0, 0}; //{l, r}

    /**
     * Constructor.
     *
     * @param rulesCollection a CIPRulesCollection instance.
     * @param constructor a DigraphConstructor instance.
     */
    public Rule4bComparator(CIPRules.CIPRulesCollection rulesCollection,
            DigraphConstructor constructor) {
        this.rulesCollection = rulesCollection;
        this.constructor = constructor;
    }

    /** {@inheritDoc} */
    @Override
    public int compare(final CIPObject cipObject0, final CIPObject cipObject1) {
        final CIPStereoDescriptorIface cd0 = cipObject0.getDescriptor();
        final CIPStereoDescriptorIface cd1 = cipObject1.getDescriptor();

        // Missing, non-tetrahedral or UNKNOWN descriptors tie at 0 and leave the reference
        // untouched.
        if (cd0 != null && cd0.getType() == CIPStereoDescriptorIface.CIPType.TETRAHEDRAL
                && cd1 != null && cd1.getType() == CIPStereoDescriptorIface.CIPType.TETRAHEDRAL
                && cd0.getStereoValue() != CIPStereoDescriptorIface.CIPValue.TetrahedralStereoValue.UNKNOWN
                && cd1.getStereoValue() != CIPStereoDescriptorIface.CIPValue.TetrahedralStereoValue.UNKNOWN) {

            final MoleculeGraph molecule = constructor.getMolecule();
            CIPStereoDescriptorIface.CIPValue.TetrahedralStereoIUPACValue TetrahedralStereoIUPACValue0;
            CIPStereoDescriptorIface.CIPValue.TetrahedralStereoIUPACValue TetrahedralStereoIUPACValue1;

            // A fresh descriptor is computed only when the indexes differ and this object is not a
            // symmetric ring object; otherwise getAuxTH supplies the value.
            if (cipObject0.getIndex() != cipObject1.getIndex() && !cipObject0.isSymmtericRingObject()) {
                TetrahedralStereoIUPACValue0
                        = ((TetrahedralStereoIUPACDescriptor) cipObject0.calculateTHDescriptor(molecule, constructor)).getStereoValue();
            } else {
                TetrahedralStereoIUPACValue0 = cipObject0.getAuxTH(rulesCollection, constructor);
            }

            if (cipObject0.getIndex() != cipObject1.getIndex() && !cipObject1.isSymmtericRingObject()) {
                TetrahedralStereoIUPACValue1
                        = ((TetrahedralStereoIUPACDescriptor) cipObject1.calculateTHDescriptor(molecule, constructor)).getStereoValue();
            } else {
                TetrahedralStereoIUPACValue1 = cipObject1.getAuxTH(rulesCollection, constructor);
            }

            //set the indexes according to the first time.
            if (descriptorPairs[0] == null) {
                // Recording still returns 0; if the value stored here is null, the next qualifying
                // call records again.
                descriptorPairs[0] = TetrahedralStereoIUPACValue0;
                descriptorPairs[1] = TetrahedralStereoIUPACValue1;
                atomIndexes[0] = cipObject0.getIndex();
                atomIndexes[1] = cipObject1.getIndex();
            } else {
                final int index0 = getMainIndex(cipObject0);
                final int index1 = getMainIndex(cipObject1);
                if (index0 == -1 || index1 == -1 || index0 == index1) {
                    return 0;
                }
                // The object that alone matches its branch's reference sorts first. With reference
                // {R, S}, an object on branch 0 at R against one on branch 1 at R gives -1, while
                // both matching or both differing gives 0.
                if (descriptorPairs[index0] == TetrahedralStereoIUPACValue0
                        && descriptorPairs[index1] != TetrahedralStereoIUPACValue1) {
                    return -1;
                }
                if (descriptorPairs[index0] != TetrahedralStereoIUPACValue0
                        && descriptorPairs[index1] == TetrahedralStereoIUPACValue1) {
                    return 1;
                }
            }
        } 

        return 0;
    }

    /**
     * Checks the object's own index, then each ancestor's up the getParent chain, against slot 0
     * before slot 1, and returns -1 if none match; with atomIndexes {5, 8}, an object indexed 12
     * whose parent is 8 maps to 1.
     */
    private int getMainIndex(final CIPObject cipObject) {
        int ret = -1;
        if (cipObject.getIndex() == atomIndexes[0]) {
            ret = 0;
        } else if (cipObject.getIndex() == atomIndexes[1]) {
            ret = 1;
        } else {
            CIPObject parent = cipObject.getParent();
            while (parent != null) {
                if (parent.getIndex() == atomIndexes[0]) {
                    return 0;
                } else if (parent.getIndex() == atomIndexes[1]) {
                    return 1;
                } else {
                    parent = parent.getParent();
                }
            }
        }

        return ret;
    }
}
