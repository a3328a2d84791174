/*
 * Computes auxiliary CIP labels for a stereo element seen from inside a CIP digraph: tetrahedral
 * R/S or r/s, cis-trans E/Z or seqCis/seqTrans, and axial M/P. Each method saves the calculation
 * count of the rules collection, resets it to 0, sorts children with the collection's comparators,
 * and puts the saved count back before returning, so this side calculation neither uses up nor
 * resets the caller's count. The label comes from combining the parity stored in the descriptor
 * with a parity found from the sorted child order. For the tetrahedral and cis-trans cases, the
 * flag returned by sortChildren picks the lowercase or seq form.
 */
package beldetia.calculations.cip;

import beldetia.calculations.cip.CIPRules.CIPRulesCollection;
import beldetia.struc.CIPStereoDescriptorIface;
import beldetia.struc.CIPStereoDescriptorIface.CIPValue;
import beldetia.struc.CIPStereoDescriptorIface.CIPValue.AxialStereoValue;
import beldetia.struc.CIPStereoDescriptorIface.CIPValue.CisTransStereoIUPACValue;
import beldetia.struc.CIPStereoDescriptorIface.CIPValue.CisTransStereoValue;
import beldetia.struc.CIPStereoDescriptorIface.CIPValue.TetrahedralStereoValue;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.TetrahedralStereoDescriptor;

import com.google.common.primitives.Ints;

final class AuxiliaryStereoCalculator {

    static CIPValue.TetrahedralStereoIUPACValue getAuxiliaryTetrahedral(final CIPObject object,
                                                                        final CIPStereoDescriptorIface descriptor,
                                                                        final CIPRulesCollection rulesCollection,
                                                                        final DigraphConstructor constructor) {
        // The auxiliary digraph is rooted at a new object built by the constructor, and its
        // children are ranked by every comparator in the collection.
        final CIPObject rootObject = DigraphConstructor.constructAuxiliary(constructor, object);

        final int calcCount = rulesCollection.getCalculationCount();
        rulesCollection.setCalculationCount(0);
        final boolean instable = CIPSorting.sortChildren(rootObject, rulesCollection.getComparators());
        int atomCount = 0;
        final MoleculeGraph origMol = constructor.getMolecule();
        // Children whose index is at least the atom count of the original molecule are phantom
        // atoms, so they are left out; the first pass counts the real atoms to size the array, and
        // the second pass fills it in sorted order.
        for (final CIPObject child : rootObject.getChildren()) {
            if (child.getIndex() < origMol.getAtomCount()) {
                atomCount++;
            }
        }
        final int[] ids = new int[atomCount];
        atomCount = 0;
        for (final CIPObject child : rootObject.getChildren()) {
            if (child.getIndex() < origMol.getAtomCount()) {
                ids[atomCount++] = child.getIndex();
            }
        }

        // An odd number of inversions relative to the explicit hydrogen index means the sorted
        // order flips the stored parity. For example, one inversion with a stored EVEN value gives
        // R, or r when the sort was instable.
        boolean r = CIPStereoCalculator.inversionCount(ids, ((TetrahedralStereoDescriptor) descriptor).getExplicitHydrogenIndex()) % 2 == 1;
        CIPValue.TetrahedralStereoIUPACValue ret = null;
        // Stereo values other than EVEN and ODD leave the result null.
        switch ((TetrahedralStereoValue) descriptor.getStereoValue()) {
            case EVEN:
                ret = r ? instable ? CIPValue.TetrahedralStereoIUPACValue.r : CIPValue.TetrahedralStereoIUPACValue.R : instable ? CIPValue.TetrahedralStereoIUPACValue.s : CIPValue.TetrahedralStereoIUPACValue.S;
                break;
            case ODD:
                ret = r ? instable ? CIPValue.TetrahedralStereoIUPACValue.s : CIPValue.TetrahedralStereoIUPACValue.S : instable ? CIPValue.TetrahedralStereoIUPACValue.r : CIPValue.TetrahedralStereoIUPACValue.R;
                break;
            default:
                break;

        }

        // The saved count is put back on the only exit path, so the caller's count is the same as
        // before the call.
        rulesCollection.setCalculationCount(calcCount);
        return ret;
    }

    static CisTransStereoIUPACValue getAuxiliaryCisTrans(final CIPObject object, final CIPStereoDescriptorIface descriptor, final CIPRulesCollection rulesCollection) {
        final int objIdx = object.getIndex();
        // endIdx selects the stereo-active part whose atom is this object, and otherEndIdx selects
        // the opposite end, which is searched for below the object.
        final int endIdx = descriptor.getStereoActiveParts()[0].getStereoActiveAtom() == objIdx ? 0 : 1;
        final int otherEndIdx = 1 - endIdx;

        final int pObjectParentIndex = object.getParent().getIndex();
        final int calcCount = rulesCollection.getCalculationCount();
        rulesCollection.setCalculationCount(0);
        CIPObject othEnd = findChildByIndex(object, descriptor.getStereoActiveParts()[otherEndIdx].getStereoActiveAtom());
        CIPValue.CisTransStereoIUPACValue ret = null;
        // When the other end is not found under this object the result stays null, and the
        // calculation count is still restored.
        if (othEnd != null) {
            final boolean instable = CIPSorting.sortChildren(othEnd, rulesCollection.getComparators());

            // The first child of the other end after sorting is taken as its top-ranked
            // substituent.
            final int priorlyEqualIdx = othEnd.getChildren()[0].getIndex();
            final int maxLigIdx1 = Ints.max(descriptor.getStereoActiveParts()[endIdx].getLigands());
            final boolean inv1 = maxLigIdx1 != pObjectParentIndex;
            final int maxLigIdx2 = Ints.max(descriptor.getStereoActiveParts()[otherEndIdx].getLigands());
            final boolean inv2 = maxLigIdx2 != priorlyEqualIdx;
            // inv1 holds when the highest-index ligand at this end is not the object's digraph
            // parent, and inv2 holds when the highest-index ligand at the other end is not the
            // top-ranked child. Exactly one mismatch flips the stored geometry; for example, inv1
            // true and inv2 false turn CIS into E, or seqTrans when instable.
            final boolean inv = inv1 ^ inv2;

            switch ((CisTransStereoValue) descriptor.getStereoValue()) {
                case CIS:
                    ret = inv ? instable ? CIPValue.CisTransStereoIUPACValue.seqTrans : CIPValue.CisTransStereoIUPACValue.E : instable ? CIPValue.CisTransStereoIUPACValue.seqCis : CIPValue.CisTransStereoIUPACValue.Z;
                    break;
                case TRANS:
                    ret = inv ? instable ? CIPValue.CisTransStereoIUPACValue.seqCis : CIPValue.CisTransStereoIUPACValue.Z : instable ? CIPValue.CisTransStereoIUPACValue.seqTrans : CIPValue.CisTransStereoIUPACValue.E;
                    break;
                default:
                    break;
            }
        }
        rulesCollection.setCalculationCount(calcCount);
        return ret;
    }


    /**
     * Checks every direct child first and skips phantoms when matching, then descends into each
     * child in order, phantoms included. A match at a shallower level is therefore preferred, and
     * null means the index does not occur as a real atom anywhere below.
     */
    private static CIPObject findChildByIndex(final CIPObject rootObject, final int index) {
        for (final CIPObject child : rootObject.getChildren()) {
            if (!child.isPhantom() && child.getIndex() == index) {
                return child;
            }
        }
        for (final CIPObject child : rootObject.getChildren()) {
            final CIPObject rObj = findChildByIndex(child, index);
            if (rObj != null) {
                return rObj;
            }
        }
        return null;
    }

    /**
     * Follows the same steps as the cis-trans case, but ignores the instability flag. ODD gives M
     * when inv holds and P otherwise, and EVEN gives the reverse.
     */
    public static CIPValue.AxialStereoIUPACValue getAuxiliaryAxial(final CIPObject object, final CIPStereoDescriptorIface descriptor, final CIPRulesCollection rulesCollection) {
        final int objIdx = object.getIndex();
        final int endIdx = descriptor.getStereoActiveParts()[0].getStereoActiveAtom() == objIdx ? 0 : 1;
        final int otherEndIdx = 1 - endIdx;

        final int pObjectParentIndex = object.getParent().getIndex();
        final int calcCount = rulesCollection.getCalculationCount();
        rulesCollection.setCalculationCount(0);
        CIPObject othEnd = findChildByIndex(object, descriptor.getStereoActiveParts()[otherEndIdx].getStereoActiveAtom());
        CIPValue.AxialStereoIUPACValue ret = null;
        if (othEnd != null) {
            CIPSorting.sortChildren(othEnd, rulesCollection.getComparators());

            final int priorlyEqualIdx = othEnd.getChildren()[0].getIndex();
            final int maxLigIdx1 = Ints.max(descriptor.getStereoActiveParts()[endIdx].getLigands());
            final boolean inv1 = maxLigIdx1 != pObjectParentIndex;
            final int maxLigIdx2 = Ints.max(descriptor.getStereoActiveParts()[otherEndIdx].getLigands());
            final boolean inv2 = maxLigIdx2 != priorlyEqualIdx;
            final boolean inv = inv1 ^ inv2;

            switch ((AxialStereoValue) descriptor.getStereoValue()) {
                case ODD:
                    ret = inv ? CIPValue.AxialStereoIUPACValue.M : CIPValue.AxialStereoIUPACValue.P;
                    break;
                case EVEN:
                    ret = inv ? CIPValue.AxialStereoIUPACValue.P : CIPValue.AxialStereoIUPACValue.M;
                    break;
                default:
                    break;
            }
        }
        rulesCollection.setCalculationCount(calcCount);
        return ret;
    }
}
