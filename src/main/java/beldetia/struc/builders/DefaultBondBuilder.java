/*
 * Gathers bond properties through setters, converting each one at once to its MolBond flag value,
 * and add() ORs them into the flags of one new bond between the two given atoms. Unset properties
 * stay 0 and add no bits. Colour and thickness are kept apart and resolved to a document bond set
 * when the bond is added.
 */
package beldetia.struc.builders;

import beldetia.core.builders.graphical.GraphicalBondBuilder;
import beldetia.struc.BondPropertyType;
import beldetia.struc.BondType;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.StereoType;

import java.awt.Color;

/**
 * Builds a {@link MolBond}; every property becomes a part of its flags. Colour and thickness go
 * to a bond set of the document.
 */
public class DefaultBondBuilder implements GraphicalBondBuilder<MolBond> {

    private final Molecule molecule;
    private final MDocument document;
    private final MolAtom first;
    private final MolAtom second;
    /**
     * Single unless setType is called; its ordinal is the base value of the flags.
     */
    private BondType type = BondType.SINGLE;
    private int stereo;
    private int doubleBondStereo;
    private int stereoCare;
    private int reactingCenter;
    private int topology;
    private int displayMode;
    private double thickness;
    private Color color;

    public DefaultBondBuilder(Molecule molecule, MDocument document, MolAtom first, MolAtom second) {
        this.molecule = molecule;
        this.document = document;
        this.first = first;
        this.second = second;
    }

    @Override
    public void setType(BondType type) {
        this.type = type;
    }

    @Override
    public void setStereo(StereoType stereo) {
        // UP and DOWN map to their MolBond values; any other value, null included, gives WAVY.
        this.stereo = stereo == StereoType.UP ? MolBond.UP : stereo == StereoType.DOWN ? MolBond.DOWN : MolBond.WAVY;
    }

    @Override
    public void setDoubleBondStereo(BondPropertyType.DoubleBondStereo stereo) {
        this.doubleBondStereo = stereo.getInt();
    }

    @Override
    public void setStereoSearch() {
        this.stereoCare = MolBond.STEREO2_CARE;
    }

    @Override
    public void setReactingCenter(BondPropertyType.ReactingCenter center) {
        // Each listed ReactingCenter value picks its MolBond code; any other value gets
        // RC_MAKE_AND_CHANGE.
        switch (center) {
            case CENTER:
                reactingCenter = MolBond.RC_REACTING_CENTER;
                break;
            case NOT_CENTER:
                reactingCenter = MolBond.RC_NOT_CENTER;
                break;
            case NOT_CHANGE:
                reactingCenter = MolBond.RC_NOT_MODIFIED;
                break;
            case MAKE_OR_BREAK:
                reactingCenter = MolBond.RC_MAKE_OR_BREAK;
                break;
            case CHANGE:
                reactingCenter = MolBond.RC_CHANGE;
                break;
            default:
                reactingCenter = MolBond.RC_MAKE_AND_CHANGE;
                break;
        }
    }

    @Override
    public void setTopology(BondPropertyType.Topology topology) {
        // RING gives the ring flag and every other value gives the chain flag.
        this.topology = topology == BondPropertyType.Topology.RING ? MolBond.TOPOLOGY_RING : MolBond.TOPOLOGY_CHAIN;
    }

    @Override
    public void setDisplayMode(DisplayMode mode) {
        // Display modes other than BOLD and HASHED add no bits.
        this.displayMode = mode == DisplayMode.BOLD ? MolBond.BOLD : mode == DisplayMode.HASHED ? MolBond.HASHED : 0;
    }

    @Override
    public void setThickness(double thickness) {
        this.thickness = thickness;
    }

    @Override
    public void setColor(Color color) {
        this.color = color;
    }

    @Override
    public MolBond add() {
        // The flags are combined with bitwise OR, e.g. a single bond with UP stereo gets the
        // ordinal of SINGLE OR MolBond.UP, with every unset property adding 0.
        MolBond bond = new MolBond(first, second, type.ordinal() | stereo | doubleBondStereo | stereoCare
                | reactingCenter | topology | displayMode);
        molecule.add(bond);
        // The set index is assigned after the bond has joined the molecule.
        bond.setSetSeq(bondSet());
        return bond;
    }

    /**
     * Finds or makes the bond set of the colour and the thickness.
     */
    private int bondSet() {
        // No colour and a thickness of 0 need no set, so the index is 0.
        if (color == null && thickness == 0) {
            return 0;
        }
        int rgb = color != null ? color.getRGB() & 0xffffff : -1;
        // Reuses the first set, from index 1, with the same masked colour (-1 when none was given)
        // and an exactly equal thickness.
        for (int i = 1; i < document.getBondSetSize(); i++) {
            if (document.getBondSetRGB(i) == rgb && document.getBondSetThickness(i) == thickness) {
                return i;
            }
        }
        // Otherwise a free set gets the colour only if one was given, and the thickness always.
        int set = document.getFreeBondSetIndex();
        if (color != null) {
            document.setBondSetRGB(set, rgb);
        }
        document.setBondSetThickness(set, thickness);
        return set;
    }
}
