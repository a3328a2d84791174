/*
 * Builds a Markush structure as an RgMolecule around a root that must be a Molecule, since the
 * constructor casts it. Each member builder returned by createRgroupMemberBuilder fills a fresh
 * molecule and adds it to the R-group of its id only when its construct() runs, after the base
 * builder has contracted its abbreviations. The R-logic setters find the R-group by id, so they
 * fit after the members of that R-group are constructed. construct() sets the dimension to 2 and
 * returns the same RgMolecule on each call.
 */
package beldetia.struc.builders;

import beldetia.core.builders.MarkushStructureBuilder;
import beldetia.core.builders.MoleculeBuilder;
import beldetia.core.structure.MarkushStructureForBuilder;
import beldetia.core.structure.StructureForBuilder;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

/**
 * Builds an {@link RgMolecule} around a built root: each member builder adds its molecule to its
 * R-group when constructed.
 */
public class DefaultMarkushStructureBuilder implements MarkushStructureBuilder<MolAtom, MolBond> {

    protected final RgMolecule markush = new RgMolecule();
    private final MDocument document;

    /**
     * @param root the root molecule or reaction
     * @param document the document holding the atom and bond sets
     */
    public DefaultMarkushStructureBuilder(StructureForBuilder root, MDocument document) {
        this.document = document;
        markush.setRoot((Molecule) root);
    }

    @Override
    public MoleculeBuilder<MolAtom, MolBond> createRgroupMemberBuilder(final int rgroupId) {
        return new DefaultMoleculeBuilder(new Molecule(), document) {
            @Override
            public <T> T construct() {
                T member = super.construct();
                markush.addRgroup(rgroupId, molecule);
                return member;
            }
        };
    }

    @Override
    public void setRLogic(int rgroupId, int ifThen, boolean restH) {
        // Only the id bits of the stored logic survive the mask, so an earlier if-then link or
        // rest-H flag is cleared before the new ones are set; for ifThen 3 the result is the old
        // id bits, the flag and 3 shifted left by RG_ID2_OFF, while ifThen 0 or less sets no link.
        int index = markush.findRgroupIndex(rgroupId);
        int rlogic = markush.getRlogic(index) & RgMolecule.RG_ID_MASK;
        if (ifThen > 0) {
            rlogic |= RgMolecule.RG_ID2_FLAG | (ifThen << RgMolecule.RG_ID2_OFF);
        }
        if (restH) {
            rlogic |= RgMolecule.RG_RESTH;
        }
        markush.setRlogic(index, rlogic);
    }

    @Override
    public void setRLogicRange(int rgroupId, String range) {
        markush.setRlogicRange(markush.findRgroupIndex(rgroupId), range);
    }

    @Override
    public void setName(String name) {
        markush.setName(name);
    }

    @Override
    public MarkushStructureForBuilder construct() {
        markush.setDim(2);
        return markush;
    }
}
