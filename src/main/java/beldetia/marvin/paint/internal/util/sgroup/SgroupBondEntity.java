package beldetia.marvin.paint.internal.util.sgroup;

import beldetia.core.calculations.DefaultSGroupChain;
import beldetia.core.calculations.SGroupChain;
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

/**
 * Model class for a SGroup Bond. SGroup bonds are used for highlighting crossing bonds, 
 * cyclic bonds and highlighting sub-chains of a S-Group chain.
 */
public class SgroupBondEntity implements MDocumentCloneable {

    /**
     * This type of SGroup bond highlights cyclic bonds.
     */
    public static final int BOND_CYCLIC = 0;
    /**
     * This type of SGroup bond highlights inline bridges.
     */
    public static final int BOND_INLINE_BRIDGE = 1;
    /**
     * This type of SGroup bond highlights crossline bridges.
     */
    public static final int BOND_CROSSLINE_BRIDGE = 2;
    /**
     * This type of SGroup bond highlights bridges between two chains.
     */
    public static final int BOND_NEW_LINE = 3;

    // distance constants
    private static final double BRAKEPOINT_BASE_DISTANCE = 0.2;
    /**
     * Horizontal leg length shared by the cyclic, new-line and crossline shapes; a change widens
     * all three.
     */
    private static final double STEP_X = 0.8;
    private static final double STEP_Y = 0.3;
    private static final double STEP_Y_CROSSLINE = 0.5;
    /**
     * Extra inline-bridge height per shift step: shiftValue 2 lifts the bridge by 0.6 on top of
     * STEP_Y.
     */
    private static final double SHIFT_DISTANCE = 0.3;

    // physical location of the bond along Y axis. Higher values means higher Y as well.
    private int shiftValue = 0;
    // type of the bond
    private int type;
    // all points of the path
    private DPoint3[] points;
    // source of the bond
    private SgroupAtom from;
    // target of the bond
    private SgroupAtom to;

    // flag indicating whether this bond is highlighted
    private boolean highlighted = false;

    /**
     * Used as the hash code, while equals compares the end atoms.
     */
    private MolBond bond;
    private Color color;

    /**
     * Constructor for an SGroup bond.
     * @param from  source atom
     * @param to    target atom
     * @param type  bond type to determine point generation logic
     * @param bond  parent bond instance
     */
    public SgroupBondEntity(SgroupAtom from, SgroupAtom to, int type, MolBond bond) {
        this.from = from;
        this.to = to;
        this.type = type;
        this.bond = bond;
        this.color = Color.BLACK;
        // The path is built here, so a type outside the four constants makes the constructor
        // throw.
        updatePoints();
    }

    /**
     * Getter method for bond type.
     * @return  type of the bond
     */
    public int getType() {
        return type;
    }

    /**
     * Getter method for generated bond points.
     * @return    brakepoints of the bond
     */
    public DPoint3[] getPoints() {
        return points;
    }

    /**
     * Getter method for {@link SgroupAtom} source.
     * @return  source of the bond
     */
    public SgroupAtom getFrom() {
        return from;
    }

    /**
     * Getter method for {@link SgroupAtom} target.
     * @return  target of the bond
     */
    public SgroupAtom getTo() {
        return to;
    }

    /**
     * Getter method for the bond's {@link MolBond} instance.
     * @return  MolBond instance of this bond
     */
    public MolBond getBond() {
        return bond;
    }

    /**
     * Returns the color of the bond.
     * @return color of the bond
     */
    public Color getColor() {
        return color;
    }

    /**
     * Sets a color for this bond.
     * @param color color to be set
     */
    public void setColor(Color color) {
        this.color = color;
    }

    /**
     * Update the bond's points to redraw.
     */
    private void updatePoints() {
        // Only these four type values are accepted; shiftUp and the constructor both rely on this
        // dispatch.
        if (this.type == BOND_CYCLIC) {
            points = createCyclic();
        } else if (this.type == BOND_INLINE_BRIDGE) {
            points = createInlineBridge();
        } else if (this.type == BOND_CROSSLINE_BRIDGE) {
            points = createCrosslineBridge();
        } else if (this.type == BOND_NEW_LINE) {
            points = createNewLine();
        } else {
            throw new IllegalStateException("Invalid SgroupBondType");
        }
    }

    /**
     * Generate points for a crossline bridge graphic on the assigned bond.
     * @return virtual points of the path
     */
    private DPoint3[] createCrosslineBridge() {
        // Path order is 0 to 5: up from the source, across, vertically to the target's height,
        // across, then down to the target.
        DPoint3[] points = new DPoint3[6];

        points[0] = new DPoint3(from.getLocation());
        points[0].y += BRAKEPOINT_BASE_DISTANCE;

        points[1] = new DPoint3(points[0].x, points[0].y + STEP_Y_CROSSLINE, points[0].z);

        points[2] = new DPoint3(points[1].x + STEP_X, points[1].y, points[1].z);

        points[5] = new DPoint3(to.getLocation());
        points[5].y += BRAKEPOINT_BASE_DISTANCE;

        points[4] = new DPoint3(points[5].x, points[5].y + STEP_Y_CROSSLINE, points[5].z);

        // Shares x with points[2] and y with points[4], so legs 2-3 and 3-4 are axis-aligned. E.g.
        // from (0,0) and to (3,-2) give points[2] (0.8,0.7), points[4] (3,-1.3) and points[3]
        // (0.8,-1.3).
        points[3] = new DPoint3(points[2].x, points[4].y, points[4].z);

        return points;
    }

    /**
     * Calculate points for an inline bridge graphic on the assigned bond.
     * @return calculated points of a bridge shape
     */
    private DPoint3[] createInlineBridge() {
        // When both atoms share X the signum is 0, so the angle is 0 and no rotation is applied.
        double signum = Math.signum(to.getX() - from.getX());

        double angle = bondAngle() * signum;
        CTransform3D t = new CTransform3D();
        t.setRotation(0, 0, 1, angle);

        DPoint3[] points = new DPoint3[4];

        points[0] = new DPoint3(this.from.getLocation());
        points[0].y += BRAKEPOINT_BASE_DISTANCE;
        t.setRotationCenter(from.getLocation());
        // Each point is rotated about the point it hangs from, so points[1] must be computed from
        // the already rotated points[0].
        t.transform(points[0]);

        // Height grows with shiftValue: 0.3 at shift 0, 0.6 at shift 1, so stacked bridges do not
        // overlap.
        points[1] = new DPoint3(points[0].x, points[0].y + (STEP_Y + shiftValue * SHIFT_DISTANCE), points[0].z);
        t.setRotationCenter(points[0]);
        t.transform(points[1]);

        points[3] = new DPoint3(to.getLocation());
        points[3].y += BRAKEPOINT_BASE_DISTANCE;
        t.setRotationCenter(to.getLocation());
        t.transform(points[3]);

        points[2] = new DPoint3(points[3].x, points[3].y + (STEP_Y + shiftValue * SHIFT_DISTANCE), points[3].z);
        t.setRotationCenter(points[3]);
        t.transform(points[2]);

        return points;
    }

    /**
     * Calculate points for a cyclic graphic on the assigned bond.
     * @return calculated points of a cyclic shape
     */
    private DPoint3[] createCyclic() {
        // Every offset below is multiplied by this signum, so atoms with equal X collapse all six
        // points onto the two atom locations.
        double signum = Math.signum(to.getX() - from.getX());

        double angle = bondAngle() * signum;
        CTransform3D preRotation = new CTransform3D();
        preRotation.setRotation(0, 0, 1, angle);

        DPoint3[] points = new DPoint3[6];

        points[0] = new DPoint3(this.from.getLocation());
        points[0].x -= STEP_X * signum;
        preRotation.setRotationCenter(from.getLocation());
        preRotation.transform(points[0]);

        points[1] = new DPoint3(points[0].x - STEP_X * signum, points[0].y, points[0].z);
        preRotation.setRotationCenter(points[0]);
        preRotation.transform(points[1]);

        // The 0.6 vertical leg flips direction with the left/right order of the atoms.
        points[2] = new DPoint3(points[1].x, points[1].y - (STEP_Y * 2) * signum, points[1].z);
        preRotation.setRotationCenter(points[1]);
        preRotation.transform(points[2]);

        points[5] = new DPoint3(to.getLocation());
        points[5].x += STEP_X * signum;
        preRotation.setRotationCenter(to.getLocation());
        preRotation.transform(points[5]);

        points[4] = new DPoint3(points[5].x + STEP_X * signum, points[5].y, points[5].z);
        preRotation.setRotationCenter(points[5]);
        preRotation.transform(points[4]);

        points[3] = new DPoint3(points[4].x, points[4].y - (STEP_Y * 2) * signum, points[4].z);
        preRotation.setRotationCenter(points[4]);
        preRotation.transform(points[3]);

        return points;
    }

    /**
     * Create points for a bridge shape from two different chains.
     * @return generated points on the assigned bond
     */
    private DPoint3[] createNewLine() {
        double angle = bondAngle();

        CTransform3D preRotation = new CTransform3D();
        preRotation.setRotation(0, 0, 1, angle);

        double syncPoint = 2.1d;
        // Reversed compared with the other shapes (from minus to), so the legs run outward from
        // each end.
        double signum = Math.signum(from.getX() - to.getX());

        DPoint3[] points = new DPoint3[6];

        points[0] = new DPoint3(this.from.getLocation());
        points[0].x += STEP_X * signum;
        preRotation.setRotationCenter(from.getLocation());
        preRotation.transform(points[0]);

        points[1] = new DPoint3(points[0].x + STEP_X * signum, points[0].y, points[0].z);
        preRotation.setRotationCenter(points[0]);
        preRotation.transform(points[1]);

        // The two vertical legs split the measured offset before rotation: half of syncPoint
        // (1.05) on this side and the rest on the other, e.g. an offset of 3.0 gives 1.05 and
        // 1.95, so points[2] and points[3] can meet at one height.
        points[2] = new DPoint3(points[1].x, points[1].y - (syncPoint / 2d) * signum, points[1].z);
        preRotation.setRotationCenter(points[1]);
        preRotation.transform(points[2]);

        points[5] = new DPoint3(to.getLocation());
        points[5].x -= STEP_X * signum;
        preRotation.setRotationCenter(to.getLocation());
        preRotation.transform(points[5]);

        points[4] = new DPoint3(points[5].x - STEP_X * signum, points[5].y, points[5].z);
        preRotation.setRotationCenter(points[5]);
        preRotation.transform(points[4]);

        // measureVerticalOffset leaves the rotation center at the atoms' midpoint, so it has to
        // run before the setRotationCenter on the next line.
        points[3] = new DPoint3(points[4].x, points[4].y + ((measureVerticalOffset(preRotation) - syncPoint / 2d) * signum), points[4].z);
        preRotation.setRotationCenter(points[4]);
        preRotation.transform(points[3]);

        return points;
    }

    /**
     * Measures the vertical distance of the two end atoms after undoing the assigned rotation
     * around their middle point. The transform is inverted back before returning.
     * @param    transform rotation to undo
     * @return   absolute difference of the Y coordinates of the end atoms
     */
    private double measureVerticalOffset(CTransform3D transform) {
        // Mutates the caller's transform: it is inverted here and inverted back before returning,
        // and the rotation center stays at the midpoint.
        transform.invert();
        DPoint3 from = new DPoint3(this.from.getLocation());
        DPoint3 to = new DPoint3(this.to.getLocation());

        // Copies of the atom locations are rotated, so the atoms themselves are not moved.
        DPoint3 middlePoint = new DPoint3((from.x + to.x) / 2d, (from.y + to.y) / 2d, (from.z + to.z) / 2d);
        transform.setRotationCenter(middlePoint);

        transform.transform(from);
        transform.transform(to);
        transform.invert();
        return Math.abs(from.y - to.y);
    }

    /**
     * Creates a bounding rectangle of a bond
     * @param transform transform to apply on generated points
     * @param margin    margin around the bounding rectangle
     * @return          double array containing minimum x and y reduced by the margin,
     *                  maximum x and y increased by twice the margin
     */
    public double[] getBoundingRectangle(CTransform3D transform, double margin) {
        double maxX = Double.NEGATIVE_INFINITY;
        double minX = Double.POSITIVE_INFINITY;
        double maxY = Double.NEGATIVE_INFINITY;
        double minY = Double.POSITIVE_INFINITY;

        // With a null transform the untransformed points are counted.
        for (DPoint3 point : points) {
            DPoint3 dest = new DPoint3(point);
            if (transform != null) {
                transform.transform(dest);
            }
            maxX = Math.max(dest.x, maxX);
            minX = Math.min(dest.x, minX);
            maxY = Math.max(dest.y, maxY);
            minY = Math.min(dest.y, minY);
        }
        // A negative margin is treated as positive. E.g. x in [1,3] with margin 0.5 gives 0.5 and
        // 4.0.
        margin = Math.abs(margin);
        return new double[] {minX - margin, minY - margin, maxX + 2*margin, maxY + 2*margin};
    }

    /**
     * Calculates bond angle between two SgroupAtoms.
     * @return calculated angle's measure in radians.
     */
    public double bondAngle() {
        SgroupAtom fMin = from;
        SgroupAtom fMax = to;

        SGroupChain owner = DefaultSGroupChain.buildChainFromSgroup(fMin.getSgroup());
        // When the two atoms lie in different lanes, the angle is taken from the source and its
        // first ligand in the source's lane, ordered by X, so the bridge follows the source's lane
        // instead of the bond.
        if (!owner.isInSameLane(fMin.getSgroup(), fMax.getSgroup())) {
            MolAtom[] ligands = fMin.getLigands();
            for (MolAtom lig : ligands) {
                if (lig instanceof SgroupAtom) {
                    if (owner.isInSameLane(fMin.getSgroup(), ((SgroupAtom)lig).getSgroup())) {
                        if (lig.getX() < fMin.getX()) {
                            fMin = (SgroupAtom)lig;
                            fMax = from;
                        } else {
                            fMin = from;
                            fMax = (SgroupAtom)lig;
                        }
                        break;
                    }
                }
            }
        }

        // asin of rise over planar distance stays in [-pi/2, pi/2]. E.g. (0,0) to (3,4) gives
        // asin(0.8), about 0.927 rad. If the two atoms coincide, this is 0/0 and the angle is NaN.
        return Math.asin((fMax.getY() - fMin.getY()) / (fMin.getLocation().distance2D(fMax.getLocation())));
    }

    /**
     * Shift this bond's physical location for better bond drawing.
     */
    public void shiftUp() {
        // Only the inline bridge uses shiftValue, but every type is rebuilt.
        shiftValue++;
        updatePoints();
    }

    @Override
    public boolean equals(Object obj) {
        // A MolBond matches when it joins the same two atom instances in either order.
        if (obj instanceof MolBond) {
            MolBond bond = (MolBond)obj;
            return (this.from == bond.getAtom1() && this.to == bond.getAtom2()) || (this.from == bond.getAtom2() && this.to == bond.getAtom1());
        }
        if (obj instanceof SgroupBondEntity) {
            SgroupBondEntity entity = (SgroupBondEntity)obj;
            // Entities match by type and by identity of the ordered end atoms; points, color and
            // shift are ignored.
            return entity.type == this.type && entity.from == this.from && entity.to == this.to;
        }
        return false;
    }

    @Override
    public int hashCode() {
        return this.bond.hashCode();
    }

    /**
     * Calculates the minimum distance from the assigned point in the assigned virtual destination.
     * @param point     point to measure distance to
     * @param transform virtual location where the point is situated
     * @return          shortest measured distance
     */
    public synchronized double getDistanceTo(MolAtom point, CTransform3D transform) {
        double shortest = Double.MAX_VALUE;
        // Checks each consecutive segment of the path. With fewer than two points the result is
        // Double.MAX_VALUE.
        for (int idx = 1; idx < points.length; idx++) {
            DPoint3 startPoint = new DPoint3(points[idx - 1]);
            DPoint3 endPoint = new DPoint3(points[idx]);
            double measured = DistanceCalculations.distanceFromLineSegment(startPoint, endPoint, transform, point);
            if (measured < shortest) {
                shortest = measured;
            }
        }
        return shortest;
    }

    /**
     * Calculates the minimum distance form the given locations.
     * @param x         x coordinate
     * @param y         y coordinate
     * @param transform transform apllied on locations
     * @return          shortest measured distance
     */
    public synchronized double getDistanceTo(double x, double y, CTransform3D transform) {
        double shortest = Double.MAX_VALUE;
        for (int idx = 1; idx < points.length; idx++) {
            DPoint3 startPoint = new DPoint3(points[idx - 1]);
            DPoint3 endPoint = new DPoint3(points[idx]);
            double measured = DistanceCalculations.distanceFromLineSegment(startPoint, endPoint, new DPoint3(x, y, 0), transform);
            if (measured < shortest) {
                shortest = measured;
            }
        }
        return shortest;
    }

    /**
     * Returns a boolean flag whether this model is highlighted or not.
     * @return true if the SgroupBondEntity is highlighted
     */
    public boolean isHighlighted() {
        return highlighted;
    }

    /**
     * Sets the assigned boolean flag to this model's highlighted property.
     * @param highlighted boolean value to set highlighted
     */
    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }

    /**
     * Returns the shiftValue of the SgroupBondEntity.
     * @return  times as much the shift distance should be multiplied
     */
    public int getShiftValue() {
        return shiftValue;
    }

    /**
     * Returns true if both end atoms of the BondEntity are selected.
     * @return true, if both {@link SgroupAtom} are selected
     */
    public boolean isSelected() {
        return from.isSelected() && to.isSelected();
    }

    @Override
    public SgroupBondEntity clone() {
        try {
            SgroupBondEntity cloned = (SgroupBondEntity) super.clone();
            // super.clone shares the points array, so the array and each point are copied. The
            // atoms, bond and color stay shared.
            cloned.points = new DPoint3[this.points.length];
            for (int p1 = 0; p1 < this.points.length; p1++) {
                cloned.points[p1] = new DPoint3(this.points[p1]);
            }
            return cloned;
        } catch (CloneNotSupportedException ex) {
            throw new IllegalStateException(ex);
        }

    }

    private MoleculeGraph findMoleculeGraph(MDocument doc) {
        for (int i = 0; i < doc.getObjectCount(); i++) {
            MObject obj = doc.getObject(i);
            if (obj instanceof MChemicalStruct) {
                return ((MChemicalStruct)obj).getMoleculeGraph().getGraphUnion();
            }
        }
        return null;
    }

    @Override
    public void updateReferences(MDocument document, MDocument docClone) {
        MoleculeGraph mgFrom = findMoleculeGraph(document);
        MoleculeGraph mgTo = findMoleculeGraph(docClone);
        int ix1 = mgFrom.indexOf(this.from);
        int ix2 = mgFrom.indexOf(this.to);
        // The atoms are remapped by their index in the graph union of each document, and only when
        // both are found. Otherwise the old references stay.
        if (ix1 > -1 && ix2 > -1) {
            from = (SgroupAtom)mgTo.getAtom(ix1);
            to = (SgroupAtom)mgTo.getAtom(ix2);
        }
    }
}
