package beldetia.marvin.paint.internal.util.sgroup;

import beldetia.core.calculations.DefaultSGroupChain;
import beldetia.core.calculations.SGroupChain;
import beldetia.marvin.paint.internal.ColorCollection;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.util.DistantColorCreator;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocumentUtil;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.sgroup.AttachmentPoint;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroupUtil;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.util.LinkedList;
import java.util.List;

/**
 * Helper class for managing SGroup bonds. These bonds are drawn to cross atom chains to highlight crossing
 * bonds and cyclic bonds. They also indicate relation between sub-chains of a chain.
 */
public class SgroupBondHelper {

    /**
     * Key for the document's temporary objects to store the assigned SgroupBondContainer
     * for calculation and drawing operations.
     */
    public static String BOND_LIST = "bondList";
    /**
     * Atom temporary-object key read by checkDrawingBond.
     */
    public static final String ATOMIC_NUMBER_FLAG = "atomicNumberFlag";
    
    // assigned bond entity container
    private SgroupBondContainer container = null;
    // list of known SGroupChains
    private List<SGroupChain> chains;
    // assigned MolPainter that belongs to the parent Paint component
    private MolPainterCommon painter;
    // ColorCollection of the parent MolPainter
    private ColorCollection colors;
    // color palette to find a color for bonds between two different chains
    private List<Color> palette = new LinkedList<Color>();
    /**
     * Generates new bridge colors against the palette, which grows with every color handed out.
     */
    private DistantColorCreator colorCreator = new DistantColorCreator();

    /**
     * Constructor for a new helper class.
     * @param molecule  parent molecule instance
     * @param painter   molPainter instance that fires the layout of this helper
     * @param transform transform need for rotation calculations
     * @param colors    color collection to get color information from
     */
    public SgroupBondHelper(Molecule molecule, MolPainterCommon painter, CTransform3D transform, ColorCollection colors) {
        // The container comes from the document, so helpers for the same document share one
        // container.
        initContainer(molecule);
        this.painter = painter;
        this.colors = colors;
        this.chains = DefaultSGroupChain.getChainsOfMolecule(molecule);
        for (SGroupChain chain : chains) {
            chain.setTransform(transform);
        }
        
        // add basic colors to palette
        palette.add(Color.WHITE);
        // These seed colors go into every color request made in registerSgroupBond.
        palette.add(Color.BLACK);
        palette.add(Color.YELLOW);
        palette.add(Color.GRAY);
    }

    /**
     * Initialize the bond container for the assigned MoleculeGraph.
     * @param molecule  parent mol instance
     */
    private void initContainer(Molecule molecule) {
        MDocumentUtil util = new MDocumentUtil(molecule.getDocument());
        // Without a document, a fresh container is made and not stored, so it lives only in this
        // helper.
        container = molecule.getDocument() != null ? (SgroupBondContainer) util.getTemporaryObject(BOND_LIST) : null;
        if (container == null) {
            container = new SgroupBondContainer();
            if (molecule.getDocument() != null) {
                util.storeTemporaryObject(BOND_LIST, container);
            }
        }
    }

    /**
     * Registers and creates a new {@link SgroupBondEntity} from the two assigned {@link SgroupAtom} if
     * there is a suitable {@link SgroupBondEntity} for the two atoms. The decision for the bond type is made by
     * the containing {@link SGroupChain} instances and bond types of the two atoms.
     * 
     * @param from  first SGroupAtom
     * @param to    second SGroupAtom
     * @param bond  MolBond instance that holds the assigned atoms as end points
     * @return      false if no suitable {@link SgroupBondEntity} exists for the bond, true otherwise
     */
    public boolean registerSgroupBond(SgroupAtom from, SgroupAtom to, MolBond bond) {
        // Bold bonds and bonds with any 0x3f0 flag bit are reported as handled without creating an
        // entity.
        if (bond.isBold() || (bond.getFlags() & 0x3f0) > 0) {
            return true;
        }

        // pickLeftAtom decides the order; pickRightAtom returns the other atom, so the pair is
        // always the two inputs.
        SgroupAtom fMin = pickLeftAtom(from, to);
        SgroupAtom fMax = pickRightAtom(from, to);

        // chains
        SGroupChain chainLeft = findChain(fMin);
        SGroupChain chainRight = findChain(fMax);

        // find bond type
        int bondType = SgroupBondEntity.BOND_INLINE_BRIDGE;


        // Both ends must belong to real chains; otherwise the bond gets no entity.
        if (chainLeft == null || !chainLeft.isRealChain() || chainRight == null || !chainRight.isRealChain()) {
            return false;
        }

        if (chainLeft.equals(chainRight)) {
            // An attachment order above 2 on either end marks a multiple-bond crossing. Order 0
            // means the bond does not cross that S-group.
            if (this.getCrossingBondOrder(bond, fMin) > 2 || this.getCrossingBondOrder(bond, fMax) > 2) {
                // with multiple bond
                if (chainLeft.isInSameLane(fMin.getSgroup(), fMax.getSgroup())) {
                    // in same lane
                    bondType = SgroupBondEntity.BOND_INLINE_BRIDGE;
                } else {
                    // in different lane
                    bondType = SgroupBondEntity.BOND_CROSSLINE_BRIDGE;
                }
            } else {

                // Only the chain's own cyclic bond, compared by identity, is drawn as cyclic.
                if (chainLeft.isCyclic() && chainLeft.getCyclicBond() == bond) {
                    // cyclic bond
                    if (chainLeft.isInSameLane(fMin.getSgroup(), fMax.getSgroup())) {
                        // in same lane
                        bondType = SgroupBondEntity.BOND_CYCLIC;
                    } else {
                        // in different lane
                        bondType = SgroupBondEntity.BOND_CROSSLINE_BRIDGE;
                    }
                } else {
                    // get left side if it is left
                    if ((getCrossingBondOrder(bond, fMin) == 2 && getCrossingBondOrder(bond, fMax) == 1) || (getCrossingBondOrder(bond, fMin) == 1 && getCrossingBondOrder(bond, fMax) == 2)) {
                        // An order-1/order-2 pair is a new-line bridge only across lanes. Within
                        // one lane it is an end-to-end link and is not drawn.
                        if (!chainLeft.isInSameLane(fMin.getSgroup(), fMax.getSgroup())) {
                            // connecting two different chains
                            bondType = SgroupBondEntity.BOND_NEW_LINE;
                        } else {
                            // end to end in same chain
                            return false;
                        }
                    } else {
                        // crossing bond in same chain
                        return false;
                    }
                }
            }

        } else {
            // Between different chains, only a multiple-bond crossing or a link from the left
            // chain's left end to the right chain's right end is drawn.
            if (this.getCrossingBondOrder(bond, fMin) > 2 || this.getCrossingBondOrder(bond, fMax) > 2) {
                // with multiple bond
                // in different chain
                bondType = SgroupBondEntity.BOND_CROSSLINE_BRIDGE;
            } else {
                // connecting two different chains means double crossing bonds
                if (chainLeft.getLeftEnd().getSuperAtom().equals(fMin) && chainRight.getRightEnd().getSuperAtom().equals(fMax)) {
                    bondType = SgroupBondEntity.BOND_CROSSLINE_BRIDGE;
                } else {
                    return false;
                }
            }
        }

        SgroupBondEntity bondEntity  = new SgroupBondEntity(fMin, fMax, bondType, bond);
        
        // indexOf matches by type and end atoms. A new crossline bridge takes a fresh color, which
        // is added to the palette so later bridges avoid it.
        if (container.indexOf(bondEntity) < 0) {
            if (bondType == SgroupBondEntity.BOND_CROSSLINE_BRIDGE) {
                List<Color> colors = colorCreator.generateColors(1, palette);
                palette.add(colors.get(0));
                bondEntity.setColor(colors.get(0));
            }
        } else {
            // A re-registered entity keeps its earlier color, and that color is added to the
            // palette again.
            bondEntity.setColor(container.get(container.indexOf(bondEntity)).getColor());
            palette.add(container.get(container.indexOf(bondEntity)).getColor());
        }
        // The container is keyed by MolBond here: a known bond's entry is updated, not duplicated.
        // Shifts are recomputed after every change.
        if (!container.contains(bond)) {
            container.add(bondEntity, bond);
            updateShifts();
        } else {
            container.updated(bondEntity, bond);
            updateShifts();
        }

        return true;
    }

    /**
     * Returns the atom that is left side of the entire structure.
     * @param fMin  source SgroupAtom resource
     * @param fMax  target SgroupAtom resource
     * @return      atom determined to pe located on left side of the others
     */
    private SgroupAtom pickLeftAtom(SgroupAtom fMin, SgroupAtom fMax) {
        SGroupChain chainLeft = findChain(fMin);
        boolean isLeft = false;
        if (chainLeft != null && chainLeft.getLaneCount() > 1 && chainLeft.containsSgroup(fMax.getSgroup())) {
            isLeft = (chainLeft.getLaneIndexOfSgroup(fMin.getSgroup()) <= chainLeft.getLaneIndexOfSgroup(fMax.getSgroup()));
        }

        // The atom with smaller or equal X is left, and so is the one in the lower or equal lane
        // of a multi-lane chain. Either test is enough, and ties keep the first argument.
        if (fMin.getX() <= fMax.getX() || isLeft) {
            return fMin;
        }
        return fMax;
    }

    /**
     * Returns the atom that is right side of the entire structure.
     * @param fMin  source SgroupAtom resource
     * @param fMax  target SgroupAtom resource
     * @return      atom determined to pe located on right side of the others
     */
    private SgroupAtom pickRightAtom(SgroupAtom fMin, SgroupAtom fMax) {
        SgroupAtom left = pickLeftAtom(fMin, fMax);
        // Identity check: this returns whichever input was not picked as left.
        if (left == fMin) {
            return fMax;
        }
        return fMin;
    }

    /**
     * Find chain containing the SgroupAtom instance assigned.
     * @param atom  SgroupAtom instance to pick chain with
     * @return      SGroupChain instance matching the SgroupAtom
     */
    private SGroupChain findChain(SgroupAtom atom) {
        return DefaultSGroupChain.findChainOfSgroup(atom.getSgroup(), this.chains);
    }

    /**
     * Returns the order of the attachment point through which the bond crosses the atom's S-group.
     * @param bond  MolBond instance that will be checked.
     * @param atom  SgroupAtom whose S-group is checked
     * @return      order of the attachment point, or 0 if there is none
     */
    private int getCrossingBondOrder(MolBond bond, SgroupAtom atom) {
        AttachmentPoint apCross = SuperatomSgroupUtil.getAttachmentPointOfCrossingBond(atom.getSgroup(), bond);
        return apCross != null ? apCross.getOrder() : 0;
    }

    /**
     * Paint callback method to draw the bond graphics.
     * @param g         Graphics without any ancestor scaling
     * @param transform molecule scaling instance
     */
    public void paint(Graphics2D g, CTransform3D transform) {
        // Unmarked entities are dropped before drawing, so only bonds registered since the last
        // marking are painted.
        this.container.removeUnmarkedBonds();
        Object provider = null;
        for (SgroupBondEntity entity : this.container) {
            // Selection color overrides every other color.
            Color plotColor = entity.isSelected() ? colors.getSelectionColor() : getEntityColor(entity, container);

            drawPolyline(g, transform, entity.getPoints(), plotColor);
            if (entity.isHighlighted()) {
                drawHighlight(g, transform, entity.getPoints(), Color.BLUE);
            }
        }
    }

    /**
     * Returns the color of a {@link SgroupBondEntity} in {@link SgroupBondContainer} based on the surrounding component.
     * @param entity    SgroupBondEntity instance
     * @param container container of the bond
     * @return          color value for the entity
     */
    private Color getEntityColor(SgroupBondEntity entity, SgroupBondContainer container) {
        int ix = container.indexOf(entity);
        if (ix < 0) {
            return Color.BLACK;
        }
        MolBond bond = container.getMolBond(ix);
        // A bond in a nonzero bond set takes the document's set color, ahead of the entity's own
        // color.
        if (bond != null && bond.getSetSeq() != 0 && bond.getParent() != null && bond.getParent().getDocument() != null) {
            return bond.getParent().getDocument().getBondSetColor(bond.getSetSeq());
        }
        // The entity color is used only when amino-acid bond coloring is on. Otherwise the bond is
        // black.
        return entity.getColor() != null && painter.isAminoAcidBondColoringEnabled() ? entity.getColor() : Color.BLACK;
    }

    /**
     * Clear method to remove all bonds form the container.
     */
    public void clear() {
        this.container.clear();
    }

    /**
     * Checks if the assigned bond is suitable for creating {@link SgroupBondEntity} with its atoms.
     * Returns true for bonds that are not bold and have none of the 0x3f0 flags set, and whose
     * both atoms carry the atomic number flag 135.
     * @param bond  Bond instance
     * @return      boolean flag that indicates if the bond suits to create a new SgroupBondEntity
     */
    public boolean checkDrawingBond(MolBond bond) {
        // Mirrors the early exit in registerSgroupBond, but here such bonds are rejected.
        if (bond.isBold() || (bond.getFlags() & 0x3f0) > 0) {
            return false;
        }
        if (bond.getAtom1().getTemporaryObject(ATOMIC_NUMBER_FLAG) == null || bond.getAtom2().getTemporaryObject(ATOMIC_NUMBER_FLAG) == null) {
            return false;
        }
        // Object.equals with an int argument compares against a boxed Integer, so a flag stored as
        // another numeric type never matches.
        if (bond.getAtom1().getTemporaryObject(ATOMIC_NUMBER_FLAG).equals(0x87) && bond.getAtom2().getTemporaryObject(ATOMIC_NUMBER_FLAG).equals(0x87)) {
            return true;
        }
        return false;
    }

    /**
     * Shifts all bonds in the container for better visibility.
     */
    private void updateShifts() {
        // Runs after each registration, so shifts always reflect the whole container.
        new SgroupBondShifter(container, chains).shiftUntilStable();
    }

    private void drawPolyline(Graphics2D g, CTransform3D transform, DPoint3[] points, Color color) {
        Color backup = g.getColor();
        Stroke oldStroke = g.getStroke();
        
        g.setColor(color);
        // abs keeps the stroke width positive when the transform scale is negative.
        g.setStroke(new BasicStroke((float) Math.abs(painter.getWireThickness() * transform.getScale())));
        
        DPoint3 lastPoint = null;
        for (DPoint3 p : points) {
            DPoint3 dest = new DPoint3(p);
            transform.transform(dest);
            // The first point only starts the path; n points draw n-1 segments.
            if (lastPoint == null) {
                lastPoint = dest;
            } else {
                g.draw(new Line2D.Double(dest.x, dest.y, lastPoint.x, lastPoint.y));
                lastPoint = dest;
            }
        }
        // Stroke and color are restored so later painting is unaffected.
        g.setStroke(oldStroke);
        g.setColor(backup);
    }

    private void drawHighlight(Graphics2D g, CTransform3D transform, DPoint3[] points, Color color) {
        Color backup = g.getColor();
        Stroke oldStroke = g.getStroke();
        g.setColor(color);
        g.setStroke(new BasicStroke((float) Math.abs(painter.getWireThickness() * transform.getScale())));
        // Circle diameter is twice the scaled bond spacing, centered on each path point.
        double diam = 2 * Math.abs(painter.getBondSpacing() * transform.getScale());

        for (DPoint3 p : points) {
            DPoint3 dest = new DPoint3(p);
            transform.transform(dest);
            g.draw(new Ellipse2D.Double(dest.x - diam / 2.0, dest.y - diam / 2.0, diam, diam));
        }
        g.setStroke(oldStroke);
        g.setColor(backup);
    }
}
