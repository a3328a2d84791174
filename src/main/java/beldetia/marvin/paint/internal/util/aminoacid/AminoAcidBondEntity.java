/*
 * Describes one bond between two Sgroup atoms as a polyline of four or six points, whose shape
 * depends on the bond type and is rebuilt whenever the shift count changes. The points feed the
 * paint bounds in getBoundingRectangle and the hit tests in the two getDistanceTo methods, which
 * measure against each consecutive pair of points. Highlight, color and shift are display state,
 * while clone and updateReferences let an entity follow a copied document.
 */
package beldetia.marvin.paint.internal.util.aminoacid;

import beldetia.marvin.sketch.util.geometry.DistanceCalculations;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.graphics.MChemicalStruct;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.util.MDocumentCloneable;

import java.awt.Color;

public class AminoAcidBondEntity implements MDocumentCloneable {

    public static final int BOND_CYCLIC = 0;
    public static final int BOND_INLINE_BRIDGE = 1;
    public static final int BOND_CROSSLINE_BRIDGE = 2;
    private static final double BRAKEPOINT_BASE_DISTANCE = 0.2;
    private static final double STEP_X = 0.8;
    private static final double STEP_Y = 0.3;
    private static final double STEP_Y_CROSSLINE = 0.5;
    private static final double SHIFT_DISTANCE = 0.3;
    private int type;
    private DPoint3[] points;
    private SgroupAtom from;
    private SgroupAtom to;
    /* Number of times the bond was shifted up. */
    private int shift = 0;
    private boolean highlighted = false;
    private MolBond bond;
    private Color color;

    public AminoAcidBondEntity(SgroupAtom from, SgroupAtom to, int type, MolBond bond) {
        this.from = from;
        this.to = to;
        this.type = type;
        this.bond = bond;
        this.color = Color.BLACK;
        // The points are built once here and again on shiftUp only, so later moves of the end
        // atoms are not reflected until then.
        updatePoints();
    }

    public int getType() {
        return type;
    }

    public DPoint3[] getPoints() {
        return points;
    }

    public SgroupAtom getFrom() {
        return this.from;
    }

    public SgroupAtom getTo() {
        return this.to;
    }

    public MolBond getBond() {
        return bond;
    }

    public Color getColor() {
        return color;
    }

    public void setColor(Color color) {
        this.color = color;
    }

    /**
     * Throws IllegalStateException for any type other than the three constants, which also makes
     * the constructor reject such types.
     */
    private void updatePoints() {
        if (type == BOND_CYCLIC) {
            this.points = buildCyclicPoints();
        } else if (type == BOND_INLINE_BRIDGE) {
            this.points = buildInlinePoints();
        } else if (type == BOND_CROSSLINE_BRIDGE) {
            points = buildCrosslinePoints();
        } else {
            throw new IllegalStateException("Invalid AminoAcidBondType");
        }
    }

    /**
     * Example with from at (0, 0) and to at (3, 1): the points are (0, 0.2), (0, 0.7), (0.8, 0.7),
     * (0.8, 1.7), (3, 1.7) and (3, 1.2). The line rises from both atoms and meets on a vertical
     * 0.8 to the right of the start. The shift count is not used here.
     */
    private DPoint3[] buildCrosslinePoints() {
        DPoint3[] ret = new DPoint3[6];
        ret[0] = this.from.getLocation();
        ret[0].y += BRAKEPOINT_BASE_DISTANCE;
        ret[1] = new DPoint3(ret[0].x, ret[0].y + STEP_Y_CROSSLINE, ret[0].z);
        ret[2] = new DPoint3(ret[1].x + STEP_X, ret[1].y, ret[1].z);
        ret[5] = this.to.getLocation();
        ret[5].y += BRAKEPOINT_BASE_DISTANCE;
        ret[4] = new DPoint3(ret[5].x, ret[5].y + STEP_Y_CROSSLINE, ret[5].z);
        ret[3] = new DPoint3(ret[2].x, ret[4].y, ret[4].z);
        return ret;
    }

    /**
     * Example with from at (0, 0), to at (2, 0) and shift 1: the points are (0, 0.2), (0, 0.8),
     * (2, 0.8) and (2, 0.2), a bracket whose height grows by 0.3 per shift.
     */
    private DPoint3[] buildInlinePoints() {
        DPoint3[] ret = new DPoint3[4];
        ret[0] = this.from.getLocation();
        ret[0].y += BRAKEPOINT_BASE_DISTANCE;
        ret[1] = new DPoint3(ret[0].x, ret[0].y + STEP_Y + shift * SHIFT_DISTANCE, ret[0].z);
        ret[3] = this.to.getLocation();
        ret[3].y += BRAKEPOINT_BASE_DISTANCE;
        ret[2] = new DPoint3(ret[3].x, ret[3].y + STEP_Y + shift * SHIFT_DISTANCE, ret[3].z);
        return ret;
    }

    /**
     * Example with from at (5, 0) and to at (0, 0): the points are (4.2, 0), (3.4, 0), (3.4,
     * -0.6), (1.6, -0.6), (1.6, 0) and (0.8, 0). The line leaves toward smaller x from the start
     * atom, reaches the end atom from larger x, and runs 0.6 lower in y between them.
     */
    private DPoint3[] buildCyclicPoints() {
        DPoint3[] ret = new DPoint3[6];
        ret[0] = this.from.getLocation();
        ret[0].x -= STEP_X;
        ret[1] = new DPoint3(ret[0].x - STEP_X, ret[0].y, ret[0].z);
        ret[2] = new DPoint3(ret[1].x, ret[1].y - STEP_Y * 2, ret[1].z);
        ret[5] = this.to.getLocation();
        ret[5].x += STEP_X;
        ret[4] = new DPoint3(ret[5].x + STEP_X, ret[5].y, ret[5].z);
        ret[3] = new DPoint3(ret[4].x, ret[4].y - STEP_Y * 2, ret[4].z);
        return ret;
    }

    /**
     * Each point is copied before transforming, so the stored points stay unchanged. The result is
     * {minX - e, minY - e, maxX + 2e, maxY + 2e}, where e is the absolute value of paintExtension.
     */
    public double[] getBoundingRectangle(CTransform3D transform, double paintExtension) {
        double maxX = Double.NEGATIVE_INFINITY;
        double minX = Double.POSITIVE_INFINITY;
        double maxY = Double.NEGATIVE_INFINITY;
        double minY = Double.POSITIVE_INFINITY;
        for (DPoint3 original : points) {
            DPoint3 it = new DPoint3(original);
            if (transform != null) {
                transform.transform(it);
            }
            maxX = Math.max(it.x, maxX);
            minX = Math.min(it.x, minX);
            maxY = Math.max(it.y, maxY);
            minY = Math.min(it.y, minY);
        }
        double extension = Math.abs(paintExtension);
        return new double[]{
                    minX - extension,
                    minY - extension,
                    maxX + 2 * extension,
                    maxY + 2 * extension
                };
    }

    public void shiftUp() {
        shift++;
        updatePoints();
    }

    @Override
    public boolean equals(Object obj) {
        // An entity also matches a MolBond whose two atoms are its end atoms, in either order.
        if (obj instanceof MolBond) {
            return from == ((MolBond) obj).getAtom1() && to == ((MolBond) obj).getAtom2()
                    || from == ((MolBond) obj).getAtom2() && to == ((MolBond) obj).getAtom1();
        } else if (obj instanceof AminoAcidBondEntity) {
            return ((AminoAcidBondEntity) obj).type == this.type
                    && ((AminoAcidBondEntity) obj).from == this.from
                    && ((AminoAcidBondEntity) obj).to == this.to;
        }
        return false;
    }

    /**
     * Returns 1 for every instance, so objects that are equal always share a hash.
     */
    @Override
    public int hashCode() {
        int hash = 1;
        return hash;
    }
    
    /**
     * Takes the smallest distance over all consecutive point pairs, with each point copied before
     * it is handed to the distance calculation.
     */
    public synchronized double getDistanceTo(final MolAtom atom, final CTransform3D transform) {
        double min = Double.MAX_VALUE;
        for (int i = 1; i < points.length; i++) {
            final double distance = DistanceCalculations.distanceFromLineSegment(
                    new DPoint3(points[i - 1]), new DPoint3(points[i]), transform, atom);
            if (distance < min) {
                min = distance;
            }
        }
        return min;
    }
    
    public synchronized double getDistanceTo(final double x, final double y, final CTransform3D transform) {
        double min = Double.MAX_VALUE;
        for (int i = 1; i < points.length; i++) {
            final double distance = DistanceCalculations.distanceFromLineSegment(
                    new DPoint3(points[i - 1]), new DPoint3(points[i]), new DPoint3(x, y, 0), transform);
            if (distance < min) {
                min = distance;
            }
        }
        return min;
    }

    public boolean isHighlighted() {
        return highlighted;
    }

    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }

    public int getShiftValue() {
        return shift;
    }

    /**
     * Counts as selected only when both end atoms are selected.
     */
    public boolean isSelected() {
        return from.isSelected() && to.isSelected();
    }
    
    /**
     * The point array and its points are copied, while the end atoms, bond and color are shared
     * with the original.
     */
    @Override
    public AminoAcidBondEntity clone() {
        try {
            AminoAcidBondEntity ret = (AminoAcidBondEntity) super.clone();
            ret.points = new DPoint3[points.length];
            for (int i = 0; i < points.length; i++) {
                ret.points[i] = new DPoint3(points[i]);
            }
            return ret;
        } catch (CloneNotSupportedException ex) {
            throw new IllegalStateException(ex);
        }
    }

    private MoleculeGraph findGraphUnion(MDocument document) {
        for (int i = 0; i < document.getObjectCount(); ++i) {
            MObject o = document.getObject(i);
            if (o instanceof MChemicalStruct) {
                return ((MChemicalStruct) o).getMoleculeGraph().getGraphUnion();
            }
        }
        return null;
    }

    /**
     * Both documents must contain an MChemicalStruct, otherwise a NullPointerException is thrown.
     * The end atoms are swapped for the atoms at the same indices in the new graph union, and only
     * when both are found in the old one. The new atoms are cast to SgroupAtom, and the stored
     * points are not rebuilt.
     */
    @Override
    public void updateReferences(MDocument oldDoc, MDocument newDoc) {
        MoleculeGraph oldGraphUnion = findGraphUnion(oldDoc);
        MoleculeGraph newGraphUnion = findGraphUnion(newDoc);
        int fromIndex = oldGraphUnion.indexOf(from);
        int toIndex = oldGraphUnion.indexOf(to);
        if (fromIndex > -1 && toIndex > -1) {
            from = (SgroupAtom) newGraphUnion.getAtom(fromIndex);
            to = (SgroupAtom) newGraphUnion.getAtom(toIndex);
        }
    }
}
