package beldetia.struc.builders;

import beldetia.core.builders.AttachedDataBuilder;
import beldetia.core.builders.ExpandedAbbreviationBuilder;
import beldetia.core.builders.LeavingGroupBuilder;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds an expanded superatom S-group of atoms already in the molecule; the atoms are held as
 * they are.
 */
public class DefaultExpandedAbbreviationBuilder implements ExpandedAbbreviationBuilder<MolAtom, MolBond> {

    protected final SuperatomSgroup sgroup;
    private final List<MolAtom> atoms = new ArrayList<MolAtom>();

    /**
     * @param sgroup the S-group, of the molecule holding the atoms
     */
    public DefaultExpandedAbbreviationBuilder(SuperatomSgroup sgroup) {
        this.sgroup = sgroup;
    }

    @Override
    public MolAtom addAtom(MolAtom atom) {
        atoms.add(atom);
        return atom;
    }

    /**
     * Puts the collected atoms into the S-group.
     */
    private void addAtoms() {
        Molecule molecule = sgroup.getParentMolecule();
        for (MolAtom atom : atoms) {
            molecule.setSgroupParent(atom, sgroup, true);
        }
        atoms.clear();
    }

    @Override
    public void setLabel(String label) {
        sgroup.setSubscript(label);
    }

    @Override
    public LeavingGroupBuilder createAttachment(MolAtom atom, int order) {
        addAtoms();
        sgroup.addAttachmentPoint(atom, order);
        return new DefaultLeavingGroupBuilder(sgroup, order);
    }

    @Override
    public AttachedDataBuilder<MolAtom> createAttachedDataBuilder() {
        return new DefaultAttachedDataBuilder(sgroup.getParentMolecule(), sgroup);
    }

    @Override
    public void add() {
        addAtoms();
    }
}
