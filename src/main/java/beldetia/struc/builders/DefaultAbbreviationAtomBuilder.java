package beldetia.struc.builders;

import beldetia.core.builders.graphical.GraphicalAbbreviationAtomBuilder;
import beldetia.struc.MolAtom;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.awt.Color;
import java.awt.Font;

/**
 * Places a built abbreviation into a molecule; the molecule builder contracts it to its
 * superatom at the coordinates given here.
 */
public class DefaultAbbreviationAtomBuilder implements GraphicalAbbreviationAtomBuilder<MolAtom> {

    private final DefaultMoleculeBuilder moleculeBuilder;
    private final SgroupAtom superAtom;
    private String leftName;
    private String rightName;
    private double x;
    private double y;
    private Color color;
    private Font font;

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
    public void setCoordinates(double x, double y) {
        this.x = x;
        this.y = y;
    }

    @Override
    public void setColor(Color color) {
        this.color = color;
    }

    @Override
    public void setFont(Font font) {
        this.font = font;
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
