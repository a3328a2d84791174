package beldetia.struc.builders;

import beldetia.core.builders.AbbreviationBuilder;
import beldetia.core.builders.LeavingGroupBuilder;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.sgroup.SuperatomSgroup;

/**
 * Builds a contracted abbreviation as a superatom S-group holding every atom of its own molecule;
 * {@link #construct()} gives the superatom, which the molecule builder of the whole structure
 * places.
 */
public class DefaultAbbreviationBuilder extends DefaultMoleculeBuilder implements AbbreviationBuilder<MolAtom, MolBond> {

    protected final SuperatomSgroup sgroup;

    /**
     * @param sgroup the S-group, in the molecule the group is built in
     * @param document the document holding the atom and bond sets
     */
    public DefaultAbbreviationBuilder(SuperatomSgroup sgroup, MDocument document) {
        super(sgroup.getParentMolecule(), document);
        this.sgroup = sgroup;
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

    /**
     * Puts every atom of the molecule into the S-group.
     */
    private void addAtoms() {
        for (int i = 0; i < molecule.getAtomCount(); i++) {
            if (!sgroup.hasAtom(molecule.getAtom(i))) {
                molecule.setSgroupParent(molecule.getAtom(i), sgroup, true);
            }
        }
    }

    /**
     * @return the superatom standing for the group
     */
    @Override
    @SuppressWarnings("unchecked")
    public <T> T construct() {
        super.construct();
        addAtoms();
        return (T) sgroup.getSuperAtom();
    }
}
