/*
 * Compares two objects by their cis-trans descriptors. Z against E returns -1 and E against Z
 * returns 1. Pairs where either object lacks a CISTRANS descriptor tie, as do pairs with any other
 * combination of values. Full descriptors are computed from the molecule when the objects have
 * different indexes and at least one of them is not a symmetric ring object. Otherwise each
 * object's auxiliary value is taken from the rules collection.
 */
package beldetia.calculations.cip;

import beldetia.calculations.cip.CIPRules.CIPRulesCollection;
import beldetia.struc.CIPStereoDescriptorIface;
import beldetia.struc.CIPStereoDescriptorIface.CIPType;
import beldetia.struc.CIPStereoDescriptorIface.CIPValue.CisTransStereoIUPACValue;
import beldetia.struc.MoleculeGraph;

import java.util.Comparator;

final class Rule3Comparator implements Comparator<CIPObject> {

    private final CIPRulesCollection rulesCollection;
    private final DigraphConstructor constructor;

    public Rule3Comparator(final CIPRulesCollection rulesCollection, final DigraphConstructor constructor) {
        this.rulesCollection = rulesCollection;
        this.constructor = constructor;
    }

    @Override
    public int compare(final CIPObject o1, final CIPObject o2) {
        CIPStereoDescriptorIface desc1 = o1.getDescriptor();
        CIPStereoDescriptorIface desc2 = o2.getDescriptor();
        if (desc1 == null || desc1.getType() != CIPType.CISTRANS || desc2 == null || desc2.getType() != CIPType.CISTRANS) {
            return 0;
        }
        CisTransStereoIUPACValue cip1;
        CisTransStereoIUPACValue cip2;
        final MoleculeGraph mol = constructor.getMolecule();
        // The full calculation is used for distinct atoms unless both are symmetric ring objects;
        // the same atom or a symmetric ring pair falls back to the auxiliary value.
        if (o1.getIndex() != o2.getIndex() && (!o1.isSymmtericRingObject() || !o2.isSymmtericRingObject())) {
            CIPStereoDescriptorIface cisTransDescriptor1 = o1.calculateCTDescriptor(mol, constructor);
            CIPStereoDescriptorIface cisTransDescriptor2 = o2.calculateCTDescriptor(mol, constructor);
            cip1 = (CisTransStereoIUPACValue) cisTransDescriptor1.getStereoValue();
            cip2 = (CisTransStereoIUPACValue) cisTransDescriptor2.getStereoValue();
        } else {
            cip1 = o1.getAuxCT(rulesCollection);
            cip2 = o2.getAuxCT(rulesCollection);
        }

        // Only the Z/E pairing decides the order; for example, seqCis against E, or a null value,
        // returns 0.
        if (cip1 == CisTransStereoIUPACValue.Z && cip2 == CisTransStereoIUPACValue.E) {
            return -1;
        }
        if (cip1 == CisTransStereoIUPACValue.E && cip2 == CisTransStereoIUPACValue.Z) {
            return 1;
        }

        return 0;
    }
}
