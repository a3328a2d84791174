/*
 * Records molecule-level features: a name, any properties, the absolute-stereo flag, and stereo
 * beyond plain double-bond cis/trans. The last check runs only for molecules with non-zero
 * dimension. It asks CIPStereoRecognizer for descriptors of every CIP type, then inspects them in
 * two passes.
 */
package beldetia.struc.features;

import beldetia.core.calculations.stereo.CIPStereoRecognizer;
import beldetia.struc.AbstractAtropStereoDescriptor;
import beldetia.struc.AbstractAxialStereoDescriptor;
import beldetia.struc.AbstractCisTransStereoDescriptor;
import beldetia.struc.CIPStereoDescriptorIface;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.StereoActivePart;

import java.util.Collection;
import java.util.EnumSet;

/**
 * {@link MoleculeFeatureCollector} is responsible for collecting {@link MoleculeFeature}s.
 * 
 */
class MoleculeFeatureCollector {

    public static EnumSet<MoleculeFeature> collectFeatures(Molecule m) {
        EnumSet<MoleculeFeature> retval = EnumSet.noneOf(MoleculeFeature.class);
        // Using "".equals instead of calling isEmpty on the name means a null name also adds NAME
        // here.
        if (!"".equals(m.getName())) {
            retval.add(MoleculeFeature.NAME);
        }
        if (m.getPropertyCount() > 0) {
            retval.add(MoleculeFeature.PROPERTY);
        }
        if (m.isAbsStereo()) {
            retval.add(MoleculeFeature.ABSOLUTE_STEREO);
        }
        // The dimension test comes first, so the stereo calculation is skipped entirely for
        // molecules of dimension 0.
        if (m.getDim() != 0 && hasHigherOrderStereo(m)) {
            retval.add(MoleculeFeature.HIGHER_ORDER_STEREO);
        }
        return retval;
    }

    private static boolean hasHigherOrderStereo(Molecule m) {
        Collection<CIPStereoDescriptorIface> descriptors = CIPStereoRecognizer.calculateCIPStereoDescriptors(m,
                EnumSet.allOf(CIPStereoDescriptorIface.CIPType.class));
        // A single atropisomeric or axial descriptor is enough. Otherwise the cis/trans
        // descriptors are searched for one that is not on a double bond.
        return containsAtropOrAxial(descriptors) || hasNonDoubleBondCisTrans(m, descriptors);
    }

    private static boolean containsAtropOrAxial(Collection<CIPStereoDescriptorIface> descriptors) {
        for (CIPStereoDescriptorIface pwc : descriptors) {
            if (pwc instanceof AbstractAtropStereoDescriptor || pwc instanceof AbstractAxialStereoDescriptor) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasNonDoubleBondCisTrans(Molecule m, Collection<CIPStereoDescriptorIface> descriptors) {
        boolean retval = false;
        for (CIPStereoDescriptorIface pwc : descriptors) {
            if (pwc instanceof AbstractCisTransStereoDescriptor) {
                // Only the first two stereo-active parts are read, and the bond looked up between
                // their two atoms decides the case.
                StereoActivePart part1 = pwc.getStereoActiveParts()[0];
                StereoActivePart part2 = pwc.getStereoActiveParts()[1];
                int[] stereoAtomIndices = { part1.getStereoActiveAtom(), part2.getStereoActiveAtom() };
                MolBond bond = m.getAtom(stereoAtomIndices[0]).getBondTo(m.getAtom(stereoAtomIndices[1]));
                // bond type 2: double bond
                if (bond != null && bond.getType() == 2) {
                    continue;
                } else if (part1.getLigands().length == 0 || part2.getLigands().length == 0) {
                    continue;
                } else {
                    return true;
                }
            }
        }
        // This is reached only when no descriptor qualified.
        return retval;
    }
}
