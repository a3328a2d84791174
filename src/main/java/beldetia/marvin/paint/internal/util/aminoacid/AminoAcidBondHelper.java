/*
 * Registers bonds between amino acid superatom groups in a container kept on the molecule's
 * document, and paints them as bent lines. The constructor fetches or creates that container,
 * collects the molecule's chains and gives each chain the painter's transform.
 * registerAminoAcidBond orders the two ends by x coordinate and classifies the bond as cyclic
 * same-lane (0), same-lane (1) or arc (2). It gives new arcs a distinct color, stores the entity
 * and then reruns resolveOverlaps over everything stored. paint drops unmarked bonds and draws the
 * rest, with selection and highlight colors on top.
 */
package beldetia.marvin.paint.internal.util.aminoacid;

import beldetia.core.calculations.DefaultSGroupChain;
import beldetia.core.calculations.SGroupChain;
import beldetia.marvin.paint.internal.LinePainter;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.util.DistantColorCreator;
import beldetia.struc.CTransform3D;
import beldetia.struc.MDocumentUtil;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.sgroup.AttachmentPoint;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroupUtil;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.LinkedList;
import java.util.List;

public class AminoAcidBondHelper {

    /**
     * Key under which the container is stored as a temporary object on the document.
     * AminoAcidBondUtil reads the container with the same key, so helpers and utilities for one
     * document share one container.
     */
    public static String BOND_LIST = "bondList";
    public static final String ATOMIC_NUMBER_FLAG = "atomicNumberFlag";

    private AminoAcidBondContainer container = null;
    /**
     * Chains of the molecule collected at construction; findChain searches only this list.
     */
    private List<SGroupChain> chains;
    private MolPainterCommon painter;
    private List<Color> colors = new LinkedList<Color>();  //colors already in use, new colors are generated distant from these
    private DistantColorCreator colorCreator = new DistantColorCreator();
    private LinePainter linePainter;

    public AminoAcidBondHelper(Molecule molecule, MolPainterCommon painter, CTransform3D transform) {
        initContainer(molecule);
        this.painter = painter;
        this.chains = DefaultSGroupChain.getChainsOfMolecule(molecule);
        for (SGroupChain group : this.chains) {
            group.setTransform(transform);
        }
        this.linePainter = new LinePainter(painter, null, 0.0, 0);
        // Seeding the used-color list keeps generated arc colors distant from white, black, yellow
        // and gray.
        colors.add(Color.WHITE);//0
        colors.add(Color.BLACK);//1
        colors.add(Color.YELLOW);//2
        colors.add(Color.GRAY);//3

    }

    /**
     * Reuses a container already stored on the document, so registrations carry over between
     * helper instances for the same document. Without a document, a fresh container is used that
     * is stored nowhere and lives only with this helper.
     */
    private void initContainer(Molecule molecule) {
        MDocumentUtil mdu = new MDocumentUtil(molecule.getDocument());
        container = molecule.getDocument() != null ? (AminoAcidBondContainer) mdu.getTemporaryObject(BOND_LIST) : null;
        if (container == null) {
            container = new AminoAcidBondContainer();
            if (molecule.getDocument() != null) {
                mdu.storeTemporaryObject(BOND_LIST, container);
            }
        }
    }

    /**
     * Returns false and stores nothing in three cases: either end is outside a real chain; both
     * ends are in one chain, both ends have order at most 2, and the bond is not that chain's
     * cyclic bond; or the ends are in two chains, both ends have order at most 2, and they are not
     * from's chain left end and to's chain right end. Example: two groups in one lane joined where
     * one end uses an attachment point of order 3 give type 1, and the same pair in different
     * lanes gives type 2.
     */
    public boolean registerAminoAcidBond(SgroupAtom atomFrom, SgroupAtom atomTo, MolBond bond) {
        SgroupAtom from = leftmostAtom(atomFrom, atomTo);
        SgroupAtom to = rightmostAtom(atomFrom, atomTo);
        SGroupChain chainFrom = findChain(from);
        SGroupChain chainTo = findChain(to);
        // entity types: 0 - cyclic end points in the same lane, 1 - same lane, 2 - arc
        int type;
        if (chainFrom == null || !chainFrom.isRealChain()
                || chainTo == null || !chainTo.isRealChain()) {
            return false;
        }
        if (chainFrom.equals(chainTo)) {
            // A missing attachment point gives order 0, so it also takes this branch.
            if (getCrossingBondOrder(bond, from) <= 2 && getCrossingBondOrder(bond, to) <= 2) {
                //in same chain, both ends at attachment points of order 2 or less
                if (chainFrom.isCyclic() && chainFrom.getCyclicBond() == bond) {
                    // The chain's closing bond stays within the lane when both ends share a lane;
                    // otherwise it is drawn as an arc.
                    if (chainFrom.isInSameLane(from.getSgroup(), to.getSgroup())) {//cyclic end points
                        type = 0;
                    } else {
                        type = 2;
                    }
                } else {
                    return false;
                }
            } else {
                // At least one end uses an attachment point of order above 2. Such bonds are kept
                // as type 1 within a lane or as an arc across lanes.
                if (chainFrom.isInSameLane(from.getSgroup(), to.getSgroup())) {
                    type = 1;
                } else {
                    type = 2;
                }
            }
        } else {
            if (getCrossingBondOrder(bond, from) <= 2 && getCrossingBondOrder(bond, to) <= 2) {
                //different chains, only the left end of one and the right end of the other can be connected
                if (chainFrom.getLeftEnd().getSuperAtom().equals(from) && chainTo.getRightEnd().getSuperAtom().equals(to)) {
                    type = 2;
                } else {
                    return false;
                }
            } else {
                // Between chains, a bond with an end of order above 2 is always an arc.
                type = 2;
            }
        }
        AminoAcidBondEntity bondEntity = new AminoAcidBondEntity(from, to, type, bond);
        // An entity equal to a stored one reuses the stored color, so repainting keeps colors
        // stable. That color is also added to the used list, so colors generated later stay
        // distant from it. Only new arcs get a generated color here.
        if (container.indexOf(bondEntity) < 0) {
            if (type == 2) {
                List<Color> newColors = colorCreator.generateColors(1, colors);
                colors.add(newColors.get(0));
                bondEntity.setColor(newColors.get(0));
            }
        } else {//already registered
            bondEntity.setColor(container.get(container.indexOf(bondEntity)).getColor());
            colors.add(container.get(container.indexOf(bondEntity)).getColor());
        }
        // Entries are keyed by bond, so a bond seen before has its entry replaced rather than
        // added twice.
        if (!container.contains(bond)) {
            container.add(bondEntity, bond);
        } else {//overwriting previous data
            container.updated(bondEntity, bond);
        }
        // Runs over the whole container, because the new entity can collide with any stored one.
        resolveOverlaps();
        return true;
    }

    /**
     * On equal x, leftmostAtom and rightmostAtom keep the argument order, so the two ends never
     * come out as the same atom.
     */
    private SgroupAtom leftmostAtom(SgroupAtom from, SgroupAtom to) {
        return from.getX() <= to.getX() ? from : to;
    }

    private SgroupAtom rightmostAtom(SgroupAtom from, SgroupAtom to) {
        return from.getX() <= to.getX() ? to : from;
    }

    private SGroupChain findChain(SgroupAtom atom) {
        SGroupChain result = DefaultSGroupChain.findChainOfSgroup(atom.getSgroup(), chains);
        return result;
    }

    /**
     * Order of the group's attachment point that this bond crosses, or 0 when none is found.
     */
    private int getCrossingBondOrder(MolBond crossingBond, SgroupAtom sgroupAtom) {
        AttachmentPoint ap = SuperatomSgroupUtil.getAttachmentPointOfCrossingBond(sgroupAtom.getSgroup(), crossingBond);
        return ap != null ? ap.getOrder() : 0;
    }

    public void paint(Graphics2D graphics, CTransform3D transformation) {
        // Unmarked bonds are purged before drawing. Selected entities are drawn green whatever
        // their own color, and highlighted ones get a blue highlight over the line.
        container.removeUnmarkedBonds();
        Color oldColor;
        for (AminoAcidBondEntity be : container) {
            if (be.isSelected()) {
                oldColor = Color.GREEN;
            } else {
                oldColor = getEntityColor(be, container);
            }
            linePainter.drawBentLine(graphics, transformation, be.getPoints(), oldColor);
            if (be.isHighlighted()) {
                linePainter.highlightBentLine(graphics, transformation, be.getPoints(), Color.BLUE);
            }
        }
    }

    /**
     * Returns the atombond color of this entity, if the entity belongs to a
     * marvin bond, we'll take the color of that bond.
     *
     * That is only needed if the molecule has document. That can be checked if
     * molbond's parent is not null.
     */
    private Color getEntityColor(AminoAcidBondEntity be, AminoAcidBondContainer container) {
        int index = container.indexOf(be);
        if (index < 0) {
            return Color.BLACK;
        }
        MolBond mb = container.getMolBond(index);
        // A bond with a nonzero set sequence whose molecule has a document takes the document's
        // bond set color, which overrides the entity color. Otherwise the entity color is used
        // only when the painter enables amino acid bond coloring.
        if (mb != null && mb.getSetSeq() != 0 && mb.getParent() != null) {
            if (mb.getParent().getDocument() != null) {
                return mb.getParent().getDocument().getBondSetColor(mb.getSetSeq());
            }
        }
        return (be.getColor() != null && painter.isAminoAcidBondColoringEnabled()) ? be.getColor() : Color.BLACK;
    }

    public void clear() {
        container.clear();
    }

    /**
     * Checks whether both atoms of the drawn bond carry the atomic number flag
     * with the value 135.
     */
    public boolean checkDrawingBond(MolBond mb) {
        // Both atoms need the flag; a missing flag on either one returns false before equals is
        // reached.
        if (mb.getAtom1().getTemporaryObject(ATOMIC_NUMBER_FLAG) != null
                && mb.getAtom2().getTemporaryObject(ATOMIC_NUMBER_FLAG) != null) {
            if (mb.getAtom1().getTemporaryObject(ATOMIC_NUMBER_FLAG).equals(135) && mb.getAtom2().getTemporaryObject(ATOMIC_NUMBER_FLAG).equals(135)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Repeats full passes over all pairs until a pass shifts nothing. Overlapping entities on the
     * same shift level are split: the one lying inside the other moves up, or else the one that
     * starts later in chain order does. Example: spans 2–6 and 4–9 on one level are not nested,
     * and 4 > 2, so 4–9 shifts up.
     */
    private void resolveOverlaps() {
        boolean changed = true;
        while (changed) {
            changed = false;
            for (AminoAcidBondEntity entity : container) {
                for (AminoAcidBondEntity otherEntity : container) {
                    if (areOverlapping(entity, otherEntity)) {
                        if (otherEntity.getShiftValue() == entity.getShiftValue()) {
                            if (isNested(entity, otherEntity)) {
                                entity.shiftUp();
                            } else if (isNested(otherEntity, entity)) {
                                otherEntity.shiftUp();
                            } else {
                                SGroupChain chain = findChain(entity.getFrom());
                                if (chain.getOrder(entity.getFrom()) < chain.getOrder(otherEntity.getFrom())) {
                                    otherEntity.shiftUp();
                                } else {
                                    entity.shiftUp();
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }
        }
    }

    /**
     * Only type 1 pairs whose starts share a lane can overlap. The test uses strict chain order
     * comparisons, so an entity never overlaps itself, and two spans starting at the same group do
     * not overlap.
     */
    private boolean areOverlapping(AminoAcidBondEntity e1, AminoAcidBondEntity e2) {
        if (e1.getType() == 1
                && e2.getType() == 1) {
            SGroupChain chain = findChain(e1.getFrom());
            if (chain != null) {
                if (chain.isInSameLane(e1.getFrom().getSgroup(), e2.getFrom().getSgroup())) {
                    return (chain.getOrder(e1.getFrom()) > chain.getOrder(e2.getFrom()) && chain.getOrder(e1.getFrom()) < chain.getOrder(e2.getTo())) || (chain.getOrder(e2.getFrom()) > chain.getOrder(e1.getFrom()) && chain.getOrder(e2.getFrom()) < chain.getOrder(e1.getTo()));
                }
            }
        }
        return false;
    }

    /**
     * True when e1 lies strictly inside e2 by chain order on both ends.
     */
    private boolean isNested(AminoAcidBondEntity e1, AminoAcidBondEntity e2) {
        if (e1.getType() == 1
                && e2.getType() == 1) {
            SGroupChain chain = findChain(e1.getFrom());
            if (chain.isInSameLane(e1.getFrom().getSgroup(), e2.getFrom().getSgroup())) {
                return (chain.getOrder(e1.getFrom()) > chain.getOrder(e2.getFrom()) && chain.getOrder(e1.getTo()) < chain.getOrder(e2.getTo()));
            }


        }
        return false;

    }
}
