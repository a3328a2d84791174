/*
 * Computes the screen-space bounding box of one atom together with everything painted around it.
 * The constructor resolves font settings specific to this atom and transforms the atom's location
 * once. calculateBounds then unions the atom circle, the label or a small placeholder, extra
 * labels, the charge sign and any visible free attachment points. Each piece is also kept in
 * rects. Both bounds and rects accumulate, so a second calculateBounds call on the same instance
 * adds every piece again.
 */
package beldetia.marvin.paint.internal;

import beldetia.marvin.modules.ChargeContext;
import beldetia.marvin.modules.ChargePositionCalculator;
import beldetia.marvin.modules.ChargeSignFactory;
import beldetia.marvin.paint.constants.RenderingStyle;
import beldetia.marvin.paint.internal.fontsettings.FontSettings;
import beldetia.marvin.paint.internal.fontsettings.FontSettingsFactory;
import beldetia.marvin.paint.internal.texgraphics.TeXGraphics;
import beldetia.marvin.paint.internal.texgraphics.TeXGraphicsConfiguration;
import beldetia.marvin.paint.internal.texgraphics.TeXGraphicsFactory;
import beldetia.marvin.paint.internal.util.FontUtil;
import beldetia.marvin.sketch.modules.SgroupUtil;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;

import java.awt.Color;
import java.awt.geom.Area;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

class AtomBoundCalculator {

    private static final double NO_ATOM_LABEL_SIZE = 1.0;

    private final MolAtom atom;
    private final MoleculeGraph graph;
    private final int atomIndex;
    private final CTransform3D transform;
    private final FontSettings fontSettings;
    private final MolPainterCommon molPainter;
    private final DPoint3 location;
    private final AtomLabeller atomLabeller;
    private final ExtraLabelCalculator extraLabelCalculator;
    private final boolean hideImplicitH;
    private final double scale;
    /**
     * Null until the first addBounds; after that it holds the union of all added rectangles.
     */
    private Rectangle2D bounds;
    /**
     * Each added rectangle is stored here individually, in the order it was added.
     */
    private List<Rectangle2D> rects;

    AtomBoundCalculator(MolAtom atom,
                        MoleculeGraph graph, CTransform3D transform,
                        FontSettings fontSettings,
                        MolPainterCommon molPainter,
                        AtomLabeller atomLabeller,
                        ExtraLabelCalculator extraLabelCalculator,
                        boolean hideImplicitH,
                        double scale) {
        this.atom = atom;
        this.graph = graph;
        // This index is passed to the labeller when the extra labels are fetched.
        this.atomIndex = graph.indexOf(atom);
        this.transform = transform;
        this.molPainter = molPainter;
        this.scale = scale;
        this.fontSettings = molPainter.getAtomSetFontSettings(atom, graph.getDocument(), scale, null, fontSettings);
        this.atomLabeller = atomLabeller;
        this.extraLabelCalculator = extraLabelCalculator;
        this.hideImplicitH = hideImplicitH;
        this.location = atom.getLocation();
        // Every later bound is measured around this transformed location.
        transform.transform(location);
        this.rects = new ArrayList<Rectangle2D>();
    }


    Rectangle2D calculateBounds() {

        // getAtomSymbol fills this array; only its first two entries are tested below.
        double[] dims = new double[]{0.0, 0.0, 0.0, 0.0, 0.0,0.0, 0.0};

        // The labeller is reset and given the graph before any visibility or extra-label query on
        // this atom.
        atomLabeller.reset();
        atomLabeller.setMol(graph);

        int labelVisibilityFlags = atomLabeller.getLabelVisibility(atom);
        // Implicit hydrogens appear only if they are not hidden, the count is positive and bit 4
        // of the flags is set; e.g. flags 5 with one implicit H shows them.
        boolean showImplicitHydrogens = !hideImplicitH && atom.getImplicitHcount() > 0
                && (labelVisibilityFlags & 4) != 0;

        // The symbol is measured with an identity transform.
        String label = AtomLabeller.getAtomSymbol(atom, showImplicitHydrogens, dims, new CTransform3D());
        label = AtomLabeller.fixPeptideSymbol(label, atom, molPainter);

        // if there was no atom label, symbol, find symbol...
        if (dims[0] <= 0 && dims[1] <= 0) {
            AtomLabeller.findAtomSymbol(atom, label, dims, transform);
        }
        
        // The circle is added first and always, with zero size outside ball-and-stick and
        // space-fill styles. This ensures bounds is non-null before anything else and when it is
        // returned.
        addAtomCircleBounds();
        calcLabelBounds(label, labelVisibilityFlags);

        List allAttachmentPoints = SgroupUtil.getFreeAttachmentPoints(atom);

        if (molPainter.areAttachmentPointsVisible() && !allAttachmentPoints.isEmpty()) {
            // A copy of the location is passed, together with the transform's signed scale.
            addBounds(SgroupAttachmentPainter.calcSgroupAttachmentBounds(atom, allAttachmentPoints, location.clone(), transform, transform.getScale(), fontSettings));
        }

        return bounds;
    }

    private void addBounds(Rectangle2D rect) {
        if (bounds == null) {
            // The first rectangle is cloned so that later in-place unions do not alter the
            // rectangle also stored in rects.
            bounds = (Rectangle2D) rect.clone();
        } else {
            bounds.add(rect);
        }
        rects.add(rect);
    }

    private void addAtomCircleBounds() {
        double atomCircleRadius = calcAtomRadius(atom, transform);
        addBounds(new Rectangle2D.Double(
                location.x - atomCircleRadius,
                location.y - atomCircleRadius,
                atomCircleRadius * 2,
                atomCircleRadius * 2));
    }

    private double calcAtomRadius(MolAtom atom, CTransform3D transform) {
        double r = 0;
        // Ball-and-stick scales the covalent radius by the ball radius, while space-fill uses it
        // directly. The result is multiplied by the absolute transform scale; e.g. 0.77 × 0.5 × 20
        // gives 7.7.
        if (isBallStickStyle()) {
            r = molPainter.getBallRadius() * MolAtom.covalentRadiusOf(atom.getAtno(), 1);
        }
        if (isSpaceFillStyle()) {
            r = MolAtom.covalentRadiusOf(atom.getAtno(), 1);
        }
        r = r * (Math.abs(transform.getScale()));
        return r;
    }

    private Rectangle2D calcLabelBounds(String label, int labelVisibilityFlags) {

        // With bit 1 clear, a 1×1 square with its corner at the atom stands in for the label as
        // the anchor for extra labels and the charge.
        if ((labelVisibilityFlags & 1) == 0) {
            Rectangle2D.Double bound = new Rectangle2D.Double(location.x, location.y, NO_ATOM_LABEL_SIZE, NO_ATOM_LABEL_SIZE);
            addBounds(bound);
            addExtraLabelBounds(bound);
            addChargeBounds(new Area(bound));
            return bound;

        } else {
            Point2D.Double centerPoint = new Point2D.Double(location.x, location.y);
            TeXGraphics atomGraphics = TeXGraphicsFactory.getTeXGraphics(new TeXGraphicsConfiguration(atom, label, fontSettings));
            Rectangle2D atomLabelBound = atomGraphics.getBounds2D(centerPoint);
            addBounds(atomLabelBound);
            addExtraLabelBounds(atomLabelBound);
            // The charge is placed against the label's patch shape rather than its bounding
            // rectangle.
            addChargeBounds(atomGraphics.getPatch(centerPoint));
            return atomLabelBound;
        }
    }

    private void addExtraLabelBounds(Rectangle2D area) {
        String labels = atomLabeller.getExtraLabels(atom, atomIndex);
        // An empty string means there are no extra labels; otherwise they use 85% of the atom font
        // size, e.g. 12 becomes 10.2.
        if (!labels.equals("")) {
            FontSettings fontSettingsForExtralabel =
                    FontSettingsFactory.buildFromGraphicalFonts(
                    fontSettings.getFont().
                    deriveFont(fontSettings.getFont().getSize2D() * (float) 0.85), null);
            // Only the configuration and position of each result are used here, so the colours
            // passed in never reach the bounds.
            List<ExtraLabelCalculator.ExtraLabelData> datas = extraLabelCalculator.buildExtraLabels(atom, labels, new ColorCollection(Color.white), area,
                    fontSettingsForExtralabel, scale);
            for (ExtraLabelCalculator.ExtraLabelData extraLabelData : datas) {
                addBounds(TeXGraphicsFactory.getTeXGraphics(extraLabelData.configuration).getBounds2D(extraLabelData.position));
            }
        }
    }

    private void addChargeBounds(Area area) {
        // Neutral atoms add no charge bounds.
        if (atom.getCharge() == 0) {
            return;
        }

        Area chargeSign = ChargeSignFactory.createChargeSign(
                atom.getCharge(),
                fontSettings.getSmallFont(),
                FontUtil.getFontMetrics(fontSettings.getSmallFont(), null).getFontRenderContext(),
                molPainter.isChargeWithCircle());

        ChargeContext ctx = new ChargeContext(atom, transform, chargeSign, area);
        Area positionedChargeArea = new ChargePositionCalculator(ctx).getPositionedChargeArea();
        addBounds(positionedChargeArea.getBounds2D());
    }

    private boolean isBallStickStyle() {
        // A null rendering style counts as neither ball-and-stick nor space-fill, so the atom
        // radius stays 0.
        if (molPainter.getRenderingStyle() != null) {
            return molPainter.getRenderingStyle().equals(RenderingStyle.BALLSTICK);
        } else {
            return false;
        }
    }

    private boolean isSpaceFillStyle() {
        if (molPainter.getRenderingStyle() != null) {
            return molPainter.getRenderingStyle().equals(RenderingStyle.SPACEFILL);
        } else {
            return false;
        }
    }

    /**
     * Returns the live list, which keeps growing if calculateBounds is called again.
     */
    public List<Rectangle2D> getRects() {
        return rects;
    }
}
