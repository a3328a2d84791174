/*
 * Keeps the transform that maps a molecule's logical coordinates to screen space, and computes the
 * molecule's bounds in that space. Setters for scale, screen size, corner, centering and the
 * molecule call applyTransform, which rebuilds the shared MolPainterTransformations in two passes:
 * first it scales and offsets by the corner, then it measures the bounds and shifts so they land
 * at the corner, optionally centered. Font settings depend on atom size and scale, are loaded
 * lazily and are cleared whenever either changes. Most shared state is guarded by locking on
 * molPainterCommon, and getMaxScaleFor searches for a fitting scale on scratch transforms without
 * changing the live one.
 */
package beldetia.marvin.paint.internal;

import beldetia.marvin.paint.internal.fontsettings.FontSettings;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

public class DefaultMoleculeBoundProvder implements MoleculeBoundProvider {

    /**
     * The max-scale search stops once a step changes the scale by less than this amount.
     */
    private static final double BOUND_MAXSCALE_OSCILLATION_TRESHOLD = 0.1;
    /**
     * Upper limit on fitting passes in computeMaxScale, so a scale that keeps oscillating still
     * ends.
     */
    private static final int    BOUND_MAXSCALE_OSCILLATION_REPETITON_COUNT = 4;

    private final MolPainterTransformations transformations;
    private final AtomLabeller atomLabeller;
    private final ExtraLabelCalculator extraLabelCalculator;
    private final MolPainterCommon molPainterCommon;
    /**
     * This point is final and is updated in place by setCorner, never replaced.
     */
    private final Point2D corner;

    private boolean centralized = false;
    private Dimension screen = new Dimension(0, 0);
    private double scale = MolPainterCommon.DEFAULT_PAINT_SCALE;
    /**
     * Relative atom label size passed to getFontSettingsFor, about 0.357.
     */
    private double atomSize = 25. / 70.;

    private BoundCalculationSettings boundSettings = null;
    /**
     * Cached for the current boundSettings; setBoundsFor resets it to null so it is rebuilt with
     * new settings.
     */
    private BoundCalculator boundCalculator = null;
    private MoleculeGraph moleculeGraph = null;
    private FontSettings fontSettings;


    public DefaultMoleculeBoundProvder(MolPainterCommon molPainterCommon, MolPainterTransformations transformations, AtomLabeller atomLabeller, ExtraLabelCalculator extraLabelCalculator) {
        this.transformations = transformations;
        this.atomLabeller = atomLabeller;
        this.extraLabelCalculator = extraLabelCalculator;
        this.molPainterCommon = molPainterCommon;
        this.corner = new Point2D.Double(0, 0);
        // At this point no molecule is set, so this takes the else branch: the bounds are an empty
        // rectangle and the transform is only scaled and offset by the corner.
        applyTransform();
    }

    @Override
    public Rectangle getBoundsFor(MDocument aDoc) {
        // Rectangle2D.getBounds rounds outward to the smallest integer rectangle that encloses the
        // double bounds.
        return getBoundsFor(aDoc.getPrimaryMolecule()).getBounds();
    }

    @Override
    public Rectangle2D getBoundsFor(MoleculeGraph mol) {
        BoundCalculationSettings settings = new BoundCalculationSettings();
        settings.setCalcDoc(true);
        settings.setCalcAbs(hasAbsStereo(mol));
        return new BoundCalculator(molPainterCommon, settings, atomLabeller, extraLabelCalculator).calculateBounds(
            mol, transformations.getTransformMatrix(), transformations.getTransformScale(), fontSettings
        );
    }

    @Override
    public Rectangle2D getBoundsWithoutRLogicFor(MoleculeGraph mol) {
        BoundCalculationSettings settings = new BoundCalculationSettings();
        settings.setCalcDoc(false);
        settings.setCalcRlogic(false);
        double tmpMargin = molPainterCommon.getMarginSize();
        // The margin is set to zero so the result leaves out the padding; the previous value is
        // put back right after the calculation.
        molPainterCommon.setMarginSize(0.0);
        Rectangle2D result = new BoundCalculator(molPainterCommon, settings, atomLabeller, extraLabelCalculator).calculateBounds(
            mol, transformations.getTransformMatrix(), transformations.getTransformScale(), fontSettings
        );
        molPainterCommon.setMarginSize(tmpMargin);
        return result;
    }

    @Override
    public Rectangle2D getSimpleBoundsFor(MoleculeGraph mol, BoundCalculationSettings settings) {
        return new BoundCalculator(molPainterCommon, settings, atomLabeller, extraLabelCalculator).calculateBounds(
            mol, transformations.getTransformMatrix(), transformations.getTransformScale(), fontSettings
        );
    }

    @Override
    public double[] preCalcBounds(MoleculeGraph mol, boolean isTemplate, boolean is3dRotEnabled) {
        FontSettings fontSettings = this.fontSettings;
        if (fontSettings == null) {
            // When nothing is cached, these fonts are used for this call only and are not stored
            // in the field.
            fontSettings = molPainterCommon.getFontSettingsFor(atomSize, scale, null);
        }
        BoundCalculationSettings settings = new BoundCalculationSettings();
        settings.setTemplate(isTemplate);
        // Enlargement for 3D rotation is requested exactly when 3D rotation is enabled.
        settings.setEnlargeFor3dRot(is3dRotEnabled);
        settings.setCalcDoc(true);
        settings.setCalcAbs(hasAbsStereo(mol));
        Rectangle2D bounds = new BoundCalculator(molPainterCommon, settings, atomLabeller, extraLabelCalculator).calculateBounds(
            mol, transformations.getTransformMatrix(), Math.abs(transformations.getTransformMatrix().getScale()), fontSettings
        );
        // Laid out as {minX, minY, 0, maxX, maxY, 0}.
        return toBoundsArray(bounds);
    }

    private double[] toBoundsArray(Rectangle2D bounds) {
        DPoint3 min = new DPoint3(bounds.getMinX(), bounds.getMinY(), 0.0);
        DPoint3 max = new DPoint3(bounds.getMaxX(), bounds.getMaxY(), 0.0);
        return new double[]{min.x, min.y, min.z, max.x, max.y, max.z};
    }

    @Override
    public void setCorner(Point2D corner) {
        // the corner point represents the graphical point where the left top point of the molecule's bound should be painted.
        synchronized (molPainterCommon) {
            // The coordinates are copied, so later changes to the caller's point do not move the
            // molecule.
            this.corner.setLocation(corner.getX(), corner.getY());
            applyTransform();
        }
    }

    private void applyTransform() {
        synchronized (molPainterCommon) {
            applyTransformLocked();
        }
    }

    /**
     * Runs while holding both the molPainterCommon lock and this object's lock; applyTransform
     * always takes the outer one first.
     */
    private synchronized void applyTransformLocked() {
        if (Math.abs(scale) < 1e-10) {
            // setScale itself reapplies the transform through setCentralized; the re-entrant locks
            // allow the nested call.
            setScale(MolPainterCommon.DEFAULT_PAINT_SCALE);
        }
        if (hasBoundSettings()) {
            double scaleUsed = scale * molPainterCommon.getBondLengthScaleModifier();
            transformations.resetTransform();
            transformations.scaleTransform(scaleUsed);
            transformations.translateTransform(-corner.getX(), -corner.getY(), 0);
            transformations.finishTransform();
            // These bounds are measured with the scale-only transform built just above, so label
            // sizes match the final scale before the offset is chosen.
            Rectangle2D bounds = calcCurrentBounds();
            double tx = 0;
            double ty = 0;
            if (centralized) {
                // Centering gap: with a 400-wide screen and 100-wide bounds, tx = 150.
                tx = (screen.getWidth() - bounds.getWidth()) / 2;
                ty = (screen.getHeight() - bounds.getHeight()) / 2;
            }
            transformations.resetTransform();
            transformations.scaleTransform(scaleUsed);
            // The bounds origin is subtracted so the molecule's top-left lands at the corner plus
            // any centering gap.
            transformations.translateTransform(tx - bounds.getX() - corner.getX(), ty - bounds.getY() - corner.getY(), 0);
            transformations.finishTransform();
        } else {
            // With no molecule set the bounds are an empty rectangle at the origin, so only the
            // scale and corner offset take effect.
            Rectangle2D bounds = calcCurrentBounds();
            double scaleUsed = scale * molPainterCommon.getBondLengthScaleModifier();
            transformations.resetTransform();
            transformations.scaleTransform(scaleUsed);
            transformations.translateTransform(-bounds.getX() - corner.getX(), -bounds.getY() - corner.getY(), 0);
            transformations.finishTransform();
        }
    }

    @Override
    public void setCentralized(boolean isCentralized) {
        this.centralized = isCentralized;
        applyTransform();
    }

    private Rectangle2D calcCurrentBounds() {
        Rectangle2D bounds;
        // Returns an empty rectangle at the origin until setBoundsFor has stored both a molecule
        // and its settings.
        if (boundSettings == null || moleculeGraph == null) {
            bounds = new Rectangle2D.Double(0, 0, 0, 0);
        } else {
            ensureFontSettings();
            if (boundCalculator == null) {
                boundCalculator = new BoundCalculator(molPainterCommon, boundSettings, atomLabeller, extraLabelCalculator);
            }
            // Uses whatever transform is currently in transformations, which during
            // applyTransformLocked is the first-pass scale-only transform.
            bounds = boundCalculator.calculateBounds(
                moleculeGraph, transformations.getTransformMatrix(), transformations.getTransformScale(), fontSettings
            );
        }
        return bounds;
    }

    private boolean hasBoundSettings() {
        synchronized (molPainterCommon) {
            return moleculeGraph != null && boundSettings != null;
        }
    }

    @Override
    public void setScale(double scale) {
        // Only changes in absolute value larger than 1e-6 count, so flipping just the sign (2 to
        // -2) leaves everything untouched.
        if ((Math.abs(Math.abs(scale) - Math.abs(this.scale)) > 1e-06)) {
            this.scale = scale;
            clearFontSettings();
            // Font settings are scale dependent, so they are dropped before the transform is
            // rebuilt.
            setCentralized(centralized);
        }
    }

    private void clearFontSettings() {
        fontSettings = null;
    }

    @Override
    public void setScreen(Dimension screen) {
        if ((this.screen.width != screen.width) || (this.screen.height != screen.height)) {
            // setSize copies the width and height into this object's own Dimension instead of
            // keeping the caller's instance.
            this.screen.setSize(screen);
            setCentralized(centralized);
        }
    }

    private void ensureFontSettings() {
        // A negative scale is replaced by the default before fonts are loaded for it.
        if (scale < 0.0) {
            setScale(MolPainterCommon.DEFAULT_PAINT_SCALE);
        }
        if (fontSettings == null) {
            loadFontSettings();
        }
    }

    private void loadFontSettings() {
        setFontSettings(molPainterCommon.getFontSettingsFor(atomSize, scale, null));
    }

    @Override
    public void setAtomSize(double atomSize) {
        synchronized (molPainterCommon) {
            this.atomSize = atomSize;
            // Only the fonts are dropped here; the transform is not rebuilt until a later setter,
            // updateBounds or bounds call.
            clearFontSettings();
        }
    }

    @Override
    public void setFontSettings(FontSettings fontSettings) {
        this.fontSettings = fontSettings;
    }

    @Override
    public void recalcFonts(FontSettings fontSettings) {
        // Either branch clears the cached fonts; the next bound calculation reloads them through
        // ensureFontSettings.
        if (fontSettings == null) {
            setFontSettings(null);
        } else {
            setFontSettings(null);
        }
    }

    @Override
    public void updateBounds() {
        applyTransform();
    }

    @Override
    public void setBoundsFor(MoleculeGraph mol, boolean isTemplate, boolean paintingForToolbar, boolean calcHighlight) {
        // A null molecule is ignored and the previous molecule and settings stay in place.
        if (mol != null) {
            ensureFontSettings();
            BoundCalculationSettings settings = new BoundCalculationSettings();
            settings.setTemplate(isTemplate);
            settings.setInToolbar(paintingForToolbar);
            // Unlike preCalcBounds, room for 3D rotation is always reserved here.
            settings.setEnlargeFor3dRot(true);
            settings.setCalcDoc(true);
            settings.setCalcAbs(hasAbsStereo(mol));
            settings.setCalcHighlight(calcHighlight);
            settings.setCacheAtoms(true);
            this.boundSettings = settings;
            this.moleculeGraph = mol;
            // Dropping the cached calculator makes the next calcCurrentBounds build one with the
            // new settings.
            this.boundCalculator = null;
            setCentralized(centralized);
        }
    }

    private boolean hasAbsStereo(MoleculeGraph moleculeGraph) {
        if (!molPainterCommon.isAbsLabelVisible()) {
            return false;
        } else {
            boolean hasAbsStereo = false;
            // For an R-group molecule inside a reaction, the ABS flag of every reaction fragment
            // is checked; outside a reaction, or for other graphs, only the graph's own flag
            // counts.
            if (moleculeGraph instanceof RgMolecule) {
                RxnMolecule rxn = RxnMolecule.getReaction(moleculeGraph);
                if (rxn != null) {
                    Molecule[] fragments = rxn.getAllFragments();
                    for (Molecule fragment : fragments) {
                        hasAbsStereo = hasAbsStereo || fragment.isAbsStereo();
                    }
                } else {
                    hasAbsStereo = hasAbsStereo || moleculeGraph.isAbsStereo();
                }
            } else {
                hasAbsStereo = hasAbsStereo || moleculeGraph.isAbsStereo();
            }
            return hasAbsStereo;
        }
    }

    @Override
    public double getMaxScaleFor(Dimension view) {
        synchronized (molPainterCommon) {
            return computeMaxScale(view, BOUND_MAXSCALE_OSCILLATION_TRESHOLD);
        }
    }

    private double computeMaxScale(Dimension view, double treshold) {
        // A view with zero width or height gives a scale of 0 without measuring anything.
        if (view.height==0 || view.width == 0) {
            return 0;
        }

        double scale     = this.scale;
        MolPainterTransformations transform = this.transformations;

        // Fit example: scale 20 gives bounds 200x100 in a 400x400 view, so scalex = 2, scaley = 4,
        // and the smaller ratio gives 40. The change of 20 exceeds the threshold, so bounds are
        // measured again at 40, because labels do not grow in proportion to the scale.
        for (int counter = 0; counter < BOUND_MAXSCALE_OSCILLATION_REPETITON_COUNT; counter++) {
            double oldScale = scale;
            Rectangle2D bound = calcBoundsFor(oldScale, transform);
            double w = bound.getWidth();
            double h = bound.getHeight();
            if (w == 0.0) {
                // A zero extent is treated as 1 so that the ratio below does not divide by zero.
                w = 1.0;
            }
            if (h == 0.0) {
                h = 1.0;
            }
            double scalex = view.width / w;
            double scaley = view.height / h;
            scale = oldScale * (scalex > scaley ? scaley : scalex);
            if (Math.abs(scale - oldScale) < treshold) {
                break;
            }
            // Each new guess gets a scratch transform, so the live transformations and this.scale
            // stay unchanged by the search.
            transform = buildTransformations(scale);
        }

        return scale;
    }

    /**
     * Repeats the two-pass layout of applyTransformLocked on a new MolPainterTransformations,
     * measuring with fonts for the candidate scale instead of the cached ones.
     */
    private MolPainterTransformations buildTransformations(double scaleUsed) {
        MolPainterTransformations transform = new MolPainterTransformations();
        double scaleUsedModified = scaleUsed * molPainterCommon.getBondLengthScaleModifier();
        transform.resetTransform();
        transform.scaleTransform(scaleUsedModified);
        transform.translateTransform(-corner.getX(), -corner.getY(), 0);
        transform.finishTransform();
        Rectangle2D bounds = calcBoundsFor(scaleUsed, transform);
        double tx = 0;
        double ty = 0;
        if (centralized) {
            tx = (screen.getWidth() - bounds.getWidth()) / 2;
            ty = (screen.getHeight() - bounds.getHeight()) / 2;
        }
        transform.resetTransform();
        transform.scaleTransform(scaleUsedModified);
        transform.translateTransform(tx - bounds.getX() - corner.getX(), ty - bounds.getY() - corner.getY(), 0);
        transform.finishTransform();
        return transform;
    }

    /**
     * A new calculator and fonts for the given scale are made on every call and are not cached, so
     * a trial scale never replaces the stored fonts.
     */
    private Rectangle2D calcBoundsFor(double scale, MolPainterTransformations transformations) {
        BoundCalculator calculator = new BoundCalculator(molPainterCommon, boundSettings, atomLabeller, extraLabelCalculator);
        FontSettings fontSettings = molPainterCommon.getFontSettingsFor(atomSize, scale, null);
        return calculator.calculateBounds(moleculeGraph, transformations.getTransformMatrix(), transformations.getTransformScale(), fontSettings);
    }

    @Override
    public Rectangle2D getBounds() {
        synchronized (molPainterCommon) {
            ensureFontSettings();
            // Measures with the live transform and the cached fonts, loaded first if they were
            // cleared.
            return new BoundCalculator(molPainterCommon, boundSettings, atomLabeller, extraLabelCalculator).calculateBounds(
                    moleculeGraph, transformations.getTransformMatrix(), transformations.getTransformScale(), fontSettings
            );
        }
    }

    @Override
    public Point2D getCorner() {
        // A copy is returned so callers cannot move the internal corner without going through
        // setCorner.
        return new Point2D.Double(corner.getX(), corner.getY());
    }

    @Override
    public MolPainterCommon getMolPainterCommon() {
        return molPainterCommon;
    }



}
