package beldetia.marvin.paint.internal;

import beldetia.marvin.paint.internal.fontsettings.FontSettings;
import beldetia.struc.MDocument;
import beldetia.struc.MoleculeGraph;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * Measures molecules on the screen and places them: it keeps the scale, the screen size and the
 * corner point, and sets the painter's transformations so that the molecule given to
 * {@link #setBoundsFor} is painted at the corner, or centred on the screen.
 */
public interface MoleculeBoundProvider {

    Rectangle getBoundsFor(MDocument doc);

    Rectangle2D getBoundsFor(MoleculeGraph mol);

    Rectangle2D getBoundsWithoutRLogicFor(MoleculeGraph mol);

    Rectangle2D getSimpleBoundsFor(MoleculeGraph mol, BoundCalculationSettings settings);

    /**
     * @return xmin, ymin, zmin, xmax, ymax, zmax of the molecule on the screen
     */
    double[] preCalcBounds(MoleculeGraph mol, boolean isTemplate, boolean is3dRotEnabled);

    void setCorner(Point2D corner);

    Point2D getCorner();

    void setCentralized(boolean isCentralized);

    void setScale(double scale);

    void setScreen(Dimension screen);

    void setAtomSize(double atomSize);

    void setFontSettings(FontSettings fontSettings);

    void recalcFonts(FontSettings fontSettings);

    void updateBounds();

    void setBoundsFor(MoleculeGraph mol, boolean isTemplate, boolean paintingForToolbar, boolean calcHighlight);

    double getMaxScaleFor(Dimension view);

    /**
     * @return the screen bounds of the molecule given to {@link #setBoundsFor}
     */
    Rectangle2D getBounds();

    MolPainterCommon getMolPainterCommon();
}
