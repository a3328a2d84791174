/*
 * Paints the inner circles of aromatic rings and keeps them from running over bond lines. The
 * constructor has AromaticRingCalculations find the aromatic ring bonds once; isRingBond answers
 * from that set. paintRings computes the ring circles and intersects every bond line with every
 * circle. It then cuts a small disc around each crossing out of the clip and draws each circle
 * with its own colour and thickness. Per-ring thickness works by temporarily changing the shared
 * MolPainterCommon wire thickness, which getLineThickness reads, and restoring it after each use.
 */
package beldetia.marvin.paint.internal;

import beldetia.marvin.paint.internal.graphicselement.bond.calculation.BondGeometry;
import beldetia.marvin.paint.internal.graphicselement.bond.calculation.aromatics.AromaticRingCalculations;
import beldetia.marvin.paint.internal.graphicselement.bond.calculation.aromatics.RingData;
import beldetia.struc.DPoint3;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

class AromaticRingPainter {

    private final Set<MolBond> ringBonds = new HashSet<MolBond>();
    private AromaticRingCalculations ringCalculations = null;
    private final MoleculeGraph graph;
    private final MolPainterCommon molPainter;
    private final double scale;
    private final GraphicalPointCalculator pointCalculator;
    private final ColorCollection colors;

    public AromaticRingPainter(MoleculeGraph graph, MolPainterCommon molPainter, double scale, GraphicalPointCalculator pointCalculator, ColorCollection colors) {
        this.graph = graph;
        this.molPainter = molPainter;
        this.scale = scale;
        this.pointCalculator = pointCalculator;
        this.colors = colors;
        ringCalculations = new AromaticRingCalculations(graph);
        ringBonds.addAll(ringCalculations.getAromaticRingBonds());
    }

    public void paintRings(Graphics2D atomLayersGraphics, double margin) {
        // Works on a copy so that clip and stroke changes never reach the caller's graphics; the
        // copy is disposed at the end.
        Graphics2D g = (Graphics2D) atomLayersGraphics.create();
        List<RingData> ringCircles = ringCalculations.calculateAromaticRingCircles(pointCalculator);
        List<Point2D> ringClipPoints = collectRingClipPoints(ringCircles, margin);

        // With no clip there is nothing to subtract from, so the device bounds become the clip.
        // The transform is cleared first so those bounds are taken in device space, then put back.
        if (g.getClip() == null) {
            AffineTransform transform = g.getTransform();
            g.setTransform(new AffineTransform());
            g.setClip(g.getDeviceConfiguration().getBounds());
            g.setTransform(transform);
        }
        Shape originalClip = g.getClip();

        g.setClip(subtractPointsFrom(ringClipPoints, originalClip));

        paintRingCircles(g, ringCircles);

        g.setClip(originalClip);
        g.dispose();
    }

    private void paintRingCircles(Graphics2D atomLayersGraphics, List<RingData> ringCircles) {
        for (RingData ringData : ringCircles) {
            Graphics2D g = (Graphics2D) atomLayersGraphics.create();
            // The ring's thickness must be in place before the stroke width and the shape are
            // read, because both depend on the shared wire thickness; it is restored once the
            // circle is drawn.
            double oldWireThicknessFromMolPainter = applyRingThickness(ringData);
            g.setStroke(new BasicStroke((float) getLineThickness()));
            setRingColor(ringData, g);
            g.draw(getRingShape(ringData));
            molPainter.setWireThickness(oldWireThicknessFromMolPainter);
            g.dispose();
        }
    }

    private Shape getRingShape(RingData ringCircle) {
        return ringCircle.getEllipse(getRingRadius(), getLineThickness());
    }

    /**
     * Selection colour wins over the ring's own colour, which wins over the foreground.
     */
    private void setRingColor(RingData ringData, Graphics2D g) {
        if (ringData.isSelected()) {
            g.setColor(colors.getSelectionColor());
        } else if (ringData.getColor() != null) {
            g.setColor(ringData.getColor());
        } else {
            g.setColor(colors.getForeground());
        }
    }

    /**
     * A null ring thickness keeps the current value; the previous value is always returned so
     * callers can restore it.
     */
    private double applyRingThickness(RingData ringData) {
        double oldWireThicknessFromMolPainter = molPainter.getWireThickness();
        Double ringThick = ringData.getThickness();
        if (ringThick != null) {
            molPainter.setWireThickness(ringThick);
        }
        return oldWireThicknessFromMolPainter;
    }

    private List<Point2D> collectRingClipPoints(List<RingData> ringCircles, double margin) {
        List<Point2D> clipPoints = new ArrayList<Point2D>();

        // Every bond in the graph is tested, not only the aromatic ring bonds.
        for (MolBond bond : graph.getBondArray()) {
            clipPoints.addAll(intersectBondWithRings(ringCircles, bond, margin));
        }
        return clipPoints;
    }

    private Area subtractPointsFrom(List<Point2D> points, Shape originalClip) {
        Area result = null;
        if (originalClip == null) {
            // A null clip starts from an empty Area, so subtracting leaves nothing drawable.
            result = new Area();
        } else {
            result = new Area(originalClip);
        }
        double t = getLineThickness();

        // Each disc has diameter 4t and is centred on the crossing; e.g. t = 1.5 removes a disc
        // spanning p.x-3 to p.x+3.
        for (Point2D p : points) {
            result.subtract(new Area(
                    new Ellipse2D.Double(
                    p.getX() - t * 2,
                    p.getY() - t * 2,
                    4 * t,
                    4 * t)));
        }
        return result;
    }

    private List<Point2D> intersectBondWithRings(List<RingData> ringCircles, MolBond bond, double margin) {
        List<Point2D> result = new ArrayList<Point2D>();
        DPoint3 a1 = bond.getAtom1().getLocation();
        DPoint3 a2 = bond.getAtom2().getLocation();
        // Both end points go through calcGP before the line is built, so the bond line shares the
        // ring shapes' coordinate space.
        pointCalculator.calcGP(a1);
        pointCalculator.calcGP(a2);
        Line2D.Double bondLine = new Line2D.Double(a1.x, a1.y, a2.x, a2.y);
        for (RingData ringData : ringCircles) {
            // The ring shape depends on line thickness, so each ring's thickness is applied before
            // intersecting; this matches the shape later drawn.
            double oldWireThicknessFromMolPainter = applyRingThickness(ringData);
            result.addAll(BondGeometry.getIntersectionPoints(getRingShape(ringData), bondLine, margin));
            molPainter.setWireThickness(oldWireThicknessFromMolPainter);
        }
        return result;
    }

    private double getRingRadius() {
        // The radius grows linearly with scale; e.g. scale 20 gives 5.4.
        return 0.27 * scale;
    }

    private double getLineThickness() {
        synchronized (molPainter) {
            return molPainter.getLineThicknessForScale(scale);
        }
    }

    public boolean isRingBond(MolBond bond) {
        return ringBonds.contains(bond);
    }
}
