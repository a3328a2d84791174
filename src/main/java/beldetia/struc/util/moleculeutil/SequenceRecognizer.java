package beldetia.struc.util.moleculeutil;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.sgroup.AminoAcidSgroup;
import beldetia.struc.sgroup.LeavingGroupAtom;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;

public final class SequenceRecognizer {

    /**
     * Prohibits creating instances
     */
    private SequenceRecognizer() {
    }

    /**
     * Decides if the molecule is consist of amino acid Sgroups ordered in sequence
     *
     * @param molecule the molecule to check
     * @return true only if all sgroups are AminoAcidSGroups arranged in sequence
     */
    public static boolean isContractedAminoAcidSgroupSequence(Molecule molecule) {
        return isSequenceOfClass(molecule, AminoAcidSgroup.class);
    }

    public static boolean isContractedSuperatomSgroupSequence(Molecule molecule) {
        return isSequenceOfClass(molecule, SuperatomSgroup.class);
    }

    public static boolean isAbbreviationMolecule(Molecule molecule) {
        for (MolAtom atom : molecule.getAtomArray()) {
            // A molecule with no atoms passes this loop and counts as an abbreviation molecule.
            if (!isPotentialLeavingAtom(atom) && !(atom instanceof SgroupAtom)) {
                return false;
            }
        }
        return true;
    }

    private static boolean isSequenceOfClass(Molecule molecule, Class<?> instanceClass) {
        // Needs at least one S-group and a single fragment.
        if (molecule.getSgroupCount() == 0 || molecule.getFragCount(1) != 1) {
            return false;
        }
        int retainLegacyUsageCount = 0;
        for (MolAtom atom : molecule.getAtomArray()) {
            // Every atom must be a potential leaving atom or an SgroupAtom whose S-group is an
            // instance of instanceClass.
            if (!isPotentialLeavingAtom(atom)
                    && (!(atom instanceof SgroupAtom) || !instanceClass.isInstance(((SgroupAtom) atom).getSgroup()))) {
                return false;
            }
            if (atom instanceof SgroupAtom) {
                // Each SgroupAtom may touch at most two others. Exactly two must touch only one,
                // which marks the two ends of a chain. A-B-C gives 2; a three-membered ring gives
                // 0; a lone SgroupAtom gives 0, so it is rejected.
                int connectedSgroupAtomCount = 0;
                for (MolAtom ligand : atom.getLigands()) {
                    if (ligand instanceof SgroupAtom) {
                        ++connectedSgroupAtomCount;
                    }
                }
                if (connectedSgroupAtomCount > 2) {
                    return false;
                } else if (connectedSgroupAtomCount == 1) {
                    //an end of the sequence
                    ++retainLegacyUsageCount;
                }
            }
        }
        return retainLegacyUsageCount == 2;
    }

    /**
     * Determines whether the given atom is possible to be a leaving group or not: it is either a
     * LeavingGroupAtom, or a nitrogen, hydrogen or oxygen atom having exactly one bond.
     *
     * @param atom an atom that potentially can be a leaving atom
     * @return true if the atom is a potential leaving atom
     */
    private static boolean isPotentialLeavingAtom(MolAtom atom) {
        return atom instanceof LeavingGroupAtom
                || (((atom.getAtno() == 7) || (atom.getAtno() == 1) || (atom.getAtno() == 8)) && atom.getBondCount() == 1);
    }

}
