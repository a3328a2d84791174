/*
 * Keeps CIP stereo descriptors consistent with a molecule whose s-groups may be contracted
 * (x-state 2). handleDescriptorsInContractedSgroups walks the descriptors once. A descriptor whose
 * stereo-active atom lies in a contracted s-group is removed from the collection. For any other
 * descriptor, each ligand index that points into a contracted superatom s-group is rewritten to
 * that superatom's index in the molecule. Atoms are looked up through gcip by index. Nothing
 * changes unless mol is a Molecule with at least one s-group.
 */
package beldetia.calculations.cip.recognizer;

import beldetia.struc.CIPStereoDescriptorIface;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.Sgroup;
import beldetia.struc.StereoActivePart;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.util.Collection;
import java.util.Iterator;

/**
 * A set of method for treating CIP stereo descriptors to keep them consistent
 * with the actual state of the Molecule. (Currently only collapsed s-groups
 * are handled.)
 *
 */
public class CIPStereoUtil {

    public static void handleDescriptorsInContractedSgroups(MoleculeGraph mol, MoleculeGraph gcip, Collection<CIPStereoDescriptorIface> descs) {
        if (!(mol instanceof Molecule)) {
            return;
        }
        final Molecule m = (Molecule) mol;
        if (m.getSgroupCount() == 0) {
            return;
        }
        // The iterator is handed on so that removeContractedStereoActiveAtoms can delete the
        // current descriptor in place. Ligands are remapped only for descriptors that survive the
        // removal check.
        for (Iterator itr = descs.iterator(); itr.hasNext(); ) {
            final CIPStereoDescriptorIface desc = (CIPStereoDescriptorIface) itr.next();
            if (!removeContractedStereoActiveAtoms(m, gcip, itr, desc)) {
                mapStereoLigandsToSgroupAtoms(m, gcip, desc);
            }
        }
    }

    private static void mapStereoLigandsToSgroupAtoms(Molecule mol, MoleculeGraph gcip, CIPStereoDescriptorIface desc) {
        final StereoActivePart[] parts = desc.getStereoActiveParts();
        for (int i = 0; i < parts.length; i++) {
            final StereoActivePart part = parts[i];
            final int[] ligands = part.getLigands();
            for (int j = 0; j < ligands.length; ++j) {
                final MolAtom ma = gcip.getAtom(ligands[j]);
                final Sgroup sg = getContractedAttachSgroup(mol, ma);
                if (sg != null) {
                    if (sg instanceof SuperatomSgroup) {
                        // The entry in the array returned by getLigands is overwritten with the
                        // superatom's index in mol. Ligands in s-groups of other kinds, or in
                        // s-groups that are not contracted, keep their gcip index.
                        ligands[j] = mol.indexOf(((SuperatomSgroup) sg).getSuperAtom());
                    }
                }
            }
        }
    }

    private static boolean removeContractedStereoActiveAtoms(Molecule mol, MoleculeGraph gcip, Iterator<CIPStereoDescriptorIface> itr, CIPStereoDescriptorIface desc) {
        final StereoActivePart[] parts = desc.getStereoActiveParts();
        // The first part's centre is checked for every descriptor type. This assumes parts holds
        // at least one element, and at least two for non-tetrahedral types, whose second centre is
        // checked below.
        if (isAtomInContractedSgroup(mol, gcip.getAtom(parts[0].getStereoActiveAtom()))) {
            itr.remove();
            return true;
        }
        if (desc.getType() != CIPStereoDescriptorIface.CIPType.TETRAHEDRAL) {
            if (isAtomInContractedSgroup(mol, gcip.getAtom(parts[1].getStereoActiveAtom()))) {
                itr.remove();
                return true;
            }
        }
        return false;
    }

    private static boolean isAtomInContractedSgroup(Molecule mol, MolAtom a) {
        return getContractedAttachSgroup(mol, a) != null;
    }

    private static Sgroup getContractedAttachSgroup(Molecule mol, MolAtom a) {
        final Sgroup parent = a.getAttachParentSgroup();
        if (parent != null) {
            // The s-group's index comes from the atom's own parent molecule. The s-group at that
            // same index in mol is the one tested and returned. A negative index yields null.
            final int sgIdx = ((Molecule) a.getParent()).indexOf(parent);
            // x-state 2 means contracted
            return sgIdx >= 0 ? ((mol.getSgroup(sgIdx).getXState() == 2) ? mol.getSgroup(sgIdx) : null) : null;
        }
        return null;
    }

}
