package beldetia.struc.builders;

import beldetia.core.builders.graphical.GraphicalAbbreviationAtomBuilder;
import beldetia.struc.MolAtom;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;

/**
 * Places a built abbreviation into a molecule; the molecule builder contracts it to its
 * superatom at the coordinates given here.
 */
public class DefaultAbbreviationAtomBuilder extends PlacedAtomBuilder implements GraphicalAbbreviationAtomBuilder<MolAtom> {

    private final DefaultMoleculeBuilder moleculeBuilder;
    private final SgroupAtom superAtom;
    private String leftName;
    private String rightName;

    /**
     * @param moleculeBuilder the builder of the molecule to place the abbreviation into
     * @param superAtom the superatom of the abbreviation
     */
    public DefaultAbbreviationAtomBuilder(DefaultMoleculeBuilder moleculeBuilder, SgroupAtom superAtom) {
        this.moleculeBuilder = moleculeBuilder;
        this.superAtom = superAtom;
    }

    SuperatomSgroup getSgroup() {
        return superAtom.getSgroup();
    }

    @Override
    public void setLeftName(String name) {
        this.leftName = name;
    }

    @Override
    public void setRightName(String name) {
        this.rightName = name;
    }

    @Override
    public MolAtom add() {
        moleculeBuilder.addAbbreviation(this);
        return superAtom;
    }

    /**
     * Contracts the abbreviation, its bonds now made, and styles its superatom.
     */
    void contract() {
        getSgroup().contract(2);
        superAtom.setXY(x, y);
        superAtom.setLeftName(leftName);
        superAtom.setRightName(rightName);
        superAtom.setSetSeq(DefaultAtomBuilder.atomSet(moleculeBuilder.document, color, font));
    }
}
