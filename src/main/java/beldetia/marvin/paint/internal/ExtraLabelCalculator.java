package beldetia.marvin.paint.internal;

import beldetia.core.util.GeomUtil;
import beldetia.marvin.paint.constants.RenderingStyle;
import beldetia.marvin.paint.internal.fontsettings.FontSettings;
import beldetia.marvin.paint.internal.fontsettings.FontSettingsFactory;
import beldetia.marvin.paint.internal.texgraphics.TeXGraphics;
import beldetia.marvin.paint.internal.texgraphics.TeXGraphicsConfiguration;
import beldetia.marvin.paint.internal.texgraphics.TeXGraphicsFactory;
import beldetia.marvin.sketch.modules.SgroupUtil;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.util.moleculeutil.RingSearchUtil;

import java.awt.Color;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

/**
 * Computes positions, fonts and colors of atom extra labels. The ring area of the molecule is
 * cached between calls.
 */
public class ExtraLabelCalculator {

    private final MolPainterCommon painter;
    private final MolPainterTransformations transformations;
    /**
     * Built in the graphical coordinates current at first use. Cleared only by reset().
     */
    private Area area;

    /**
     * Read-only class for containing data to paint the extra labels.
     */
    class ExtraLabelData {
        final TeXGraphicsConfiguration configuration;
        final Color color;
        final Point2D position;

        public ExtraLabelData(TeXGraphicsConfiguration configuration, Color color, Point2D position) {
            this.configuration = configuration;
            this.color = color;
            this.position = position;
        }

        @Override
        public String toString() {
            return configuration.toString() + "\t" + color + "\t" + position;
        }
    }

    public ExtraLabelCalculator(MolPainterCommon painter, MolPainterTransformations transformations) {
        this.painter = painter;
        this.transformations = transformations;
        this.area = null;
    }

    /**
     * Builds the configurations from which graphics can be built for the extra label, together with
     * their colors and positions.
     * <p/>
     * If the extra label contains a |, it is split into two TeX labels painted side by side with a
     * separator between them; otherwise a single label is displayed.
     * The colors of the two labels are taken from the atom's extra label colors at index 0 and 1.
     *
     * @param atom         the atom whose extra label is to be painted
     * @param key          the TeX code of the label
     * @param colors       the color collection supplying the default colors
     * @param bounds       the bounds the label is placed around
     * @param fontSettings the font settings the label font is derived from
     * @param scale        the scaling of the molecule to be painted
     * @return the data of the labels to be painted
     */
    List<ExtraLabelData> buildExtraLabels(MolAtom atom, String key, ColorCollection colors, Rectangle2D bounds, FontSettings fontSettings, double scale) {
        List<ExtraLabelData> labels = new ArrayList<ExtraLabelData>();

        // Extra labels use 80% of the given font size. For example, 10 pt becomes 8 pt.
        FontSettings derivedFontSettings = FontSettingsFactory.buildFromGraphicalFonts(fontSettings.getFont().deriveFont(fontSettings.getFont().getSize2D() * 0.8f), null);
        TeXGraphicsConfiguration conf = new TeXGraphicsConfiguration(atom, key, derivedFontSettings);
        TeXGraphics tex = TeXGraphicsFactory.getTeXGraphics(conf);

        DPoint3 center = new DPoint3(bounds.getCenterX(), bounds.getCenterY(), 0);
        // The position is derived from the key's label bounds, including when the label is later
        // split.
        Point2D position = calcLabelPosition(atom, bounds, tex.getBounds2D(new Point2D.Double()), center, scale);

        String extraLabel = atom.getExtraLabel();

        // An empty key, or one equal to the wrapped extra label, paints the atom's own label with
        // its colors. Any other key is painted as given, in the default extra label color.
        if (key.equals("") || key.equals("\\{" + extraLabel + "}")) {
            if ((extraLabel != null) && (!"".equals(extraLabel))) {
                int pos = extraLabel.indexOf("|");
                if (pos == -1) {
                    conf = new TeXGraphicsConfiguration(atom, "\\{" + extraLabel + "}", derivedFontSettings);
                    // A stored color of 0 means the default extra label color is used.
                    Color fc = (atom.getExtraLabelColor(0) == 0) ? colors.getExtraLabelColor() : new Color(atom.getExtraLabelColor(0));
                    labels.add(new ExtraLabelData(conf, fc, position));
                } else {
                    // Splits at the first |, so any later | stays in the second part.
                    int separatorPos = extraLabel.indexOf("|");

                    conf = new TeXGraphicsConfiguration(atom, "\\{" + extraLabel.substring(0, separatorPos) + "}", derivedFontSettings);
                    Color fc = (atom.getExtraLabelColor(0) == 0) ? colors.getExtraLabelColor() : new Color(atom.getExtraLabelColor(0));
                    labels.add(new ExtraLabelData(conf, fc, position));
                    tex = TeXGraphicsFactory.getTeXGraphics(conf);
                    double thisWidth = tex.getBounds2D(new Point2D.Double()).getWidth();

                    conf = new TeXGraphicsConfiguration(atom, "\\{;}", derivedFontSettings);
                    tex = TeXGraphicsFactory.getTeXGraphics(conf);
                    double separatorWidth = tex.getBounds2D(new Point2D.Double()).getWidth();
                    // Positions are label centers. The separator sits half of each width right of
                    // the first label. For example, widths 20 and 6 give x + 13.
                    labels.add(new ExtraLabelData(conf, colors.getForeground(), new Point2D.Double(position.getX() + (thisWidth / 2) + (separatorWidth / 2), position.getY())));

                    conf = new TeXGraphicsConfiguration(atom, "\\{" + extraLabel.substring(separatorPos + 1) + "}", derivedFontSettings);
                    fc = (atom.getExtraLabelColor(1) == 0) ? colors.getExtraLabelColor() : new Color(atom.getExtraLabelColor(1));
                    tex = TeXGraphicsFactory.getTeXGraphics(conf);
                    double nextWidth = tex.getBounds2D(new Point2D.Double()).getWidth();
                    // The second label sits after the full separator width plus 10 extra units.
                    labels.add(new ExtraLabelData(conf, fc, new Point2D.Double(position.getX() + (thisWidth / 2) + (separatorWidth) + (nextWidth / 2) + 10, position.getY())));
                }
            }
        } else {
            labels.add(new ExtraLabelData(conf, colors.getExtraLabelColor(), position));
        }
        return labels;
    }

    /**
     * Calculates the position of the TeX label next to an atom.
     *
     * @param atom  the atom whose extra label is calculated
     * @param bound the bounds the label is placed around
     * @param tb    the bounds of the TeX label
     * @param a2    the center of the bounds in graphical coordinates
     * @param scale the scaling of the molecule to be painted
     *
     * @return the position of the label
     */
    private Point2D calcLabelPosition(MolAtom atom, Rectangle2D bound, Rectangle2D tb, DPoint3 a2, double scale) {
        double x = a2.x;
        double y = a2.y;
        double angle = 0.0;
        // An atom without bonds gets its label one label height below the center.
        if (atom.getBondCount() > 0) {
            double radiusY = bound.getHeight() * 0.6;
            double radiusX = bound.getWidth() * 0.6;
            double topsize = tb.getHeight();
            double rightsize = tb.getWidth();
            double[] angles = GeomUtil.getLargestBondAngle2D(atom);
            double minAngle = angles[0];
            double maxAngle = angles[1];
            // The preferred direction is derived from the two angles returned. It is turned a
            // further quarter of the second angle when the atom has free attachment points.
            angle = minAngle + (maxAngle / 2.0);
            if (!SgroupUtil.getFreeAttachmentPoints(atom).isEmpty()) {
                angle += maxAngle / 4.0;
            }


            // Radius of an ellipse with semi-axes of 0.6 times the bounds, taken along the angle.
            // At angle 0 it equals radiusX.
            double size = radiusY * radiusX / Math.sqrt(Math.pow(radiusX, 2) * Math.pow(Math.sin(angle), 2) +
                    Math.pow(radiusY, 2) * Math.pow(Math.cos(angle), 2)); //ellipsis equation
            size = Math.max(topsize * 0.5, size); // min: 0.5 of the textlabel
            if (area == null) {
                area = buildMoleculeArea(atom.getParent());
            }


            // NEGATIVE_INFINITY marks the first pass. Up to 6 directions are tried, stepping by a
            // full turn divided by the bond count, until the label center falls outside every
            // ring. The last tried position is kept if none does.
            double n = Double.NEGATIVE_INFINITY;
            double step = 2 * Math.PI / atom.getBondCount();
            double xp = x;
            double yp = y;
            int maxn = 6; //maximum 6 steps away from the priority angle
            while ((n == Double.NEGATIVE_INFINITY ||
                    (area.contains(x + (tb.getCenterX()), y + (tb.getCenterY())) && Math.abs(n - angle) > 0.1)
            ) && maxn > 0) {
                x = xp;
                y = yp;
                if (n == Double.NEGATIVE_INFINITY) {
                    n = angle;
                }
                x += size * Math.cos(n) + xOffset(rightsize, n);
                y += yOffset(topsize, n) - size * Math.sin(n);
                n += step;
                // Keeps the angle within (-pi, pi].
                if (n > Math.PI) {
                    n -= 2 * Math.PI;
                }
                maxn--;
            }
        } else {
            y = a2.y + tb.getHeight(); //fallback solution
        }
        RenderingStyle drawStyle = RenderingStyle.get(painter.getDispopts());
        if (drawStyle.equals(RenderingStyle.BALLSTICK)) {
            // In ball-and-stick style the label is pushed outward by half the scaled ball radius.
            double rad = painter.getBallRadius() * scale / 2.0;
            x += Math.cos(angle) * rad;
            y -= Math.sin(angle) * rad;
        }

        return new Point2D.Double(x, y);
    }

    /**
     * Zero on the axes and largest on the diagonals; negative when pointing up. For example,
     * height 10 at pi/4 gives -5.
     */
    private double yOffset(double height, double angle) {
        boolean gt0 = Math.sin(angle) > 0;
        if (gt0) { //up
            return -height * 0.5 * Math.abs(Math.abs(Math.sin(angle + Math.PI / 4.)) - Math.abs(Math.cos(angle + Math.PI / 4.)));
        } else {
            return height * 0.5 * Math.abs(Math.abs(Math.sin(angle + Math.PI / 4.)) - Math.abs(Math.cos(angle + Math.PI / 4.)));
        }
    }

    /**
     * Shifts by half the width times |cos| toward the side pointed at. For example, width 20 at
     * angle 0 gives 10.
     */
    private double xOffset(double width, double angle) {
        boolean gt0 = Math.cos(angle) > 0;
        if (gt0) { //right
            return width * 0.5 * Math.abs(Math.cos(angle));
        } else {
            return -(width * 0.5 * Math.abs(Math.cos(angle)));
        }
    }

    private Area buildMoleculeArea(MoleculeGraph mol) {
        Area a = new Area();
        // Ring search runs on a clone, and ring atoms are looked up in that same clone.
        MoleculeGraph ringer = mol.clone();
        // Aromatic and aliphatic rings are united into one area.
        a.add(buildRingArea(ringer, RingSearchUtil.getAromaticSSSR(ringer, 1)));
        a.add(buildRingArea(ringer, RingSearchUtil.getAliphaticSSSR(ringer, 1)));
        return a;
    }

    private Area buildRingArea(MoleculeGraph mol, int[][] atomInRings) {
        Area a = new Area();
        for (int[] aBond : atomInRings) {
            Path2D p = new GeneralPath();
            for (int atomIds : aBond) {
                MolAtom a0 = mol.getAtom(atomIds);
                DPoint3 loc0 = new DPoint3(a0.getLocation());
                transformations.transform(loc0);
                // The first ring atom starts the path and the rest are joined by lines. The Area
                // treats the path as closed.
                if (p.getCurrentPoint() != null) {
                    p.lineTo(loc0.x, loc0.y);
                } else {
                    p.moveTo(loc0.x, loc0.y);
                }
            }
            a.add(new Area(p));
        }
        return a;
    }

    public void reset() {
        area = null;
    }


}
