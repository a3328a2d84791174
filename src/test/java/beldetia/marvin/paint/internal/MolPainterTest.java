/*
 * Renders hand-built molecules, a reaction document and a bond set through MolPainter onto ARGB
 * images, then checks the drawing pixel by pixel. Fixture builds the test molecule. fittedPainter
 * fits a painter to it, paint draws it and screen maps its atoms to pixels through that same
 * painter. count, extent, inkRuns, runsAcross, wideness and columnInk then probe regions, lines
 * and columns near those pixels. A painter must be fitted before screen is called, because screen
 * reads the painter's current point calculator.
 */
package beldetia.marvin.paint.internal;

import beldetia.marvin.paint.constants.RenderingStyle;
import beldetia.marvin.paint.internal.util.BondDrawingUtil;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.graphics.MBracket;
import beldetia.struc.graphics.MRectangle;
import beldetia.struc.graphics.MTextBox;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import beldetia.struc.sgroup.SgroupBracketGenerator;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MolPainterTest {

    /**
     * One size serves both for fitting the painter and for allocating every image, so mapped
     * points land inside the image.
     */
    private static final Dimension SIZE = new Dimension(600, 450);

    /**
     * A substituted aromatic ring: OH on top, a nitrile below, a carboxylate (C=O and O-) upper
     * left, a stereocentre with an up wedge to NH3+ and a down wedge to CH3 upper right, and a
     * chain with a repeating unit bracket lower right.
     */
    private static class Fixture {
        final Molecule mol = new Molecule();
        final MolAtom[] ring = new MolAtom[6];
        MolAtom hydroxyO, nitrileC, nitrileN, carbonylC, carbonylO, oxideO, centre, ammoniumN, methyl;
        /**
         * Kept so the main test can read the bracket generated for the repeating unit.
         */
        RepeatingUnitSgroup sru;

        /**
         * The charged flag puts -1 on oxideO and +1 on ammoniumN, and the two fixtures are
         * otherwise identical, so tests can compare their images.
         */
        Fixture(boolean charged) {
            for (int i = 0; i < 6; i++) {
                // Starting at pi/2 puts ring[0] on top at (0, 1.54), with each next atom 60
                // degrees on. ring[1] is at about (-1.33, 0.77), ring[3] at (0, -1.54) and ring[5]
                // at (1.33, 0.77), so OH sits on top, the nitrile below, the carbonyl upper left
                // and the centre upper right.
                double a = Math.PI / 2 + i * Math.PI / 3;
                ring[i] = atom(6, 1.54 * Math.cos(a), 1.54 * Math.sin(a));
            }
            for (int i = 0; i < 6; i++) {
                // The modulo joins ring[5] back to ring[0], closing the hexagon.
                bond(ring[i], ring[(i + 1) % 6], MolBond.AROMATIC);
            }
            hydroxyO = atom(8, 0, 3.08);
            bond(ring[0], hydroxyO, 1);
            nitrileC = atom(6, 0, -3.08);
            bond(ring[3], nitrileC, 1);
            nitrileN = atom(7, 0, -4.62);
            bond(nitrileC, nitrileN, 3);
            carbonylC = atom(6, -2.67, 1.54);
            bond(ring[1], carbonylC, 1);
            carbonylO = atom(8, -2.67, 3.08);
            bond(carbonylC, carbonylO, 2);
            oxideO = atom(8, -4.0, 0.77);
            bond(carbonylC, oxideO, 1);
            centre = atom(6, 2.67, 1.54);
            bond(ring[5], centre, 1);
            ammoniumN = atom(7, 2.67, 3.08);
            // Sets the UP value within the wedge bits, so it changes only the wedge part of the
            // flags.
            bond(centre, ammoniumN, 1).setFlags(MolBond.UP, MolBond.WEDGE_MASK);
            methyl = atom(6, 4.0, 0.77);
            bond(centre, methyl, 1).setFlags(MolBond.DOWN, MolBond.WEDGE_MASK);
            MolAtom p1 = atom(6, 2.67, -1.54);
            bond(ring[4], p1, 1);
            MolAtom p2 = atom(6, 4.0, -0.77);
            bond(p1, p2, 1);
            MolAtom p3 = atom(6, 5.34, -1.54);
            bond(p2, p3, 1);
            bond(p3, atom(6, 6.67, -0.77), 1);
            sru = new RepeatingUnitSgroup(mol, "ht", Sgroup.ST_SRU);
            // Only p2 and p3 belong to the repeating unit; p1 and the last chain atom lie outside
            // it.
            sru.add(p2);
            sru.add(p3);
            mol.addSgroup(sru, true);
            // The bracket coordinates are generated after the sgroup is added, and the main test
            // reads them back to find where the bracket should appear.
            SgroupBracketGenerator.generateBracketCoords(sru, MBracket.T_SQUARE);
            if (charged) {
                oxideO.setCharge(-1);
                ammoniumN.setCharge(1);
            }
            mol.setDim(2);
            // The charges are set before this valence check, so hydrogen counts reflect them; the
            // charge test expects NH3+ against NH2.
            mol.valenceCheck();
        }

        private MolAtom atom(int atno, double x, double y) {
            MolAtom a = new MolAtom(atno, x, y, 0);
            // Adds the atom and returns it, so the constructor can keep references for later bonds
            // and screen lookups.
            mol.add(a);
            return a;
        }

        private MolBond bond(MolAtom a, MolAtom b, int type) {
            MolBond bond = new MolBond(a, b, type);
            mol.add(bond);
            // Returns the bond so that wedge flags can be set in the same statement.
            return bond;
        }
    }

    private static MolPainter fittedPainter(MolPainterCommon common, Molecule mol) {
        MolPainter painter = new MolPainter(common);
        // The steps run in order: bounds from the molecule, then the largest scale that fits SIZE,
        // then the screen. theFittedMoleculeFitsTheScreenCentred checks the outcome of this
        // sequence.
        painter.setCentralized(true);
        painter.setBoundsFor(mol, false, false);
        painter.setScale(painter.maxScale(SIZE));
        painter.setScreen(SIZE);
        return painter;
    }

    private static BufferedImage paint(MolPainter painter, Molecule mol, Color background) {
        // A new ARGB image starts as all zeros, fully transparent, which the transparency test
        // relies on when no background is given.
        BufferedImage img = new BufferedImage(SIZE.width, SIZE.height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        if (background != null) {
            g.setColor(background);
            g.fillRect(0, 0, SIZE.width, SIZE.height);
        }
        painter.paintMolecule(g, mol);
        g.dispose();
        return img;
    }

    private static Point screen(MolPainter painter, MolAtom atom) {
        // Maps model coordinates to pixels with whatever scale and screen the painter currently
        // holds.
        return painter.getGraphicalPointCalculator().calcGP(atom.getX(), atom.getY(), atom.getZ());
    }

    private static boolean isInk(int argb) {
        int a = argb >>> 24;
        int sum = ((argb >> 16) & 255) + ((argb >> 8) & 255) + (argb & 255);
        // Alpha must exceed 128 and the RGB sum must stay under 600 of the maximum 765. White
        // (765) and transparent pixels are not ink; pure red (255) is.
        return a > 128 && sum < 600;
    }

    private static boolean isRed(int argb) {
        // Red needs R above 150 with G and B both under 100.
        return ((argb >> 16) & 255) > 150 && ((argb >> 8) & 255) < 100 && (argb & 255) < 100;
    }

    private static boolean isBlue(int argb) {
        // Blue needs B above 100 with R and G both under 80.
        return (argb & 255) > 100 && ((argb >> 16) & 255) < 80 && ((argb >> 8) & 255) < 80;
    }

    /**
     * Lets isInk, isRed and isBlue be passed to count and extent as method references.
     */
    private interface PixelTest {
        boolean test(int argb);
    }

    private static int count(BufferedImage img, Rectangle r, PixelTest t) {
        int n = 0;
        // Both loops clamp the rectangle to the image, so boxes around atoms near an edge need no
        // care.
        for (int y = Math.max(0, r.y); y < Math.min(img.getHeight(), r.y + r.height); y++) {
            for (int x = Math.max(0, r.x); x < Math.min(img.getWidth(), r.x + r.width); x++) {
                if (t.test(img.getRGB(x, y))) {
                    n++;
                }
            }
        }
        return n;
    }

    /** Horizontal extent of the matching pixels in the rectangle, 0 if there are none. */
    private static int extent(BufferedImage img, Rectangle r, PixelTest t) {
        int min = Integer.MAX_VALUE;
        int max = -1;
        // These loops do not clamp as count does, so r must lie inside the image.
        for (int y = r.y; y < r.y + r.height; y++) {
            for (int x = r.x; x < r.x + r.width; x++) {
                if (t.test(img.getRGB(x, y))) {
                    min = Math.min(min, x);
                    max = Math.max(max, x);
                }
            }
        }
        // For example, matches at x 10 and 14 give 14 - 10 + 1 = 5.
        return max < 0 ? 0 : max - min + 1;
    }

    /**
     * Number of separate runs of ink met on the line from (x0, y0) to (x1, y1).
     */
    private static int inkRuns(BufferedImage img, double x0, double y0, double x1, double y1) {
        // Takes twice the larger axis span, rounded up first, so samples fall about every half
        // pixel. From (0,0) to (10,3) this gives 20 steps.
        int steps = (int) Math.ceil(Math.max(Math.abs(x1 - x0), Math.abs(y1 - y0))) * 2;
        int runs = 0;
        boolean in = false;
        for (int i = 0; i <= steps; i++) {
            int x = (int) Math.round(x0 + (x1 - x0) * i / steps);
            int y = (int) Math.round(y0 + (y1 - y0) * i / steps);
            boolean ink = isInk(img.getRGB(x, y));
            // A run is counted only where a sample turns from background to ink, so consecutive
            // ink samples make one run.
            if (ink && !in) {
                runs++;
            }
            in = ink;
        }
        return runs;
    }

    /**
     * Ink runs across the bond a-b, on the perpendicular through the point at fraction f from a,
     * half as long as the bond on each side.
     */
    private static int runsAcross(BufferedImage img, Point a, Point b, double f, double halfWidth) {
        double dx = b.x - a.x;
        double dy = b.y - a.y;
        double len = Math.hypot(dx, dy);
        double mx = a.x + dx * f;
        double my = a.y + dy * f;
        // (nx, ny) is the unit normal (-dy, dx) scaled to halfWidth, so the scan is 2 * halfWidth
        // long and centred on the bond. For a=(0,0), b=(30,0), f=0.3 and halfWidth 10, it runs
        // from (9,-10) to (9,10).
        double nx = -dy / len * halfWidth;
        double ny = dx / len * halfWidth;
        return inkRuns(img, mx - nx, my - ny, mx + nx, my + ny);
    }

    private static Rectangle around(Point p, double half) {
        int h = (int) Math.ceil(half);
        // Makes a square of side 2*ceil(half)+1 centred on p; for example, half 2.5 gives a 7 by 7
        // square starting 3 px up and left.
        return new Rectangle(p.x - h, p.y - h, 2 * h + 1, 2 * h + 1);
    }

    @Test
    void aMoleculeIsDrawnWithLabelsBondsWedgesRingAndBracket() {
        Fixture f = new Fixture(true);
        MolPainter painter = fittedPainter(new MolPainterCommon(), f.mol);
        BufferedImage img = paint(painter, f.mol, Color.white);
        // The scale is the on-screen length of a C-C bond, as the scale test shows, so this is the
        // bond length in pixels.
        double bond = painter.getScale();
        double font = painter.getFontSettings(null).getFont().getSize2D();

        // element labels in element colours; the hydroxy oxygen carries its H, the carbonyl one none
        Point oh = screen(painter, f.hydroxyO);
        Point co = screen(painter, f.carbonylO);
        assertTrue(count(img, around(screen(painter, f.nitrileN), font), MolPainterTest::isBlue) > 10);
        // Both rows start one font size left of the atom and run three font sizes wide, so a
        // hydrogen written to the right of O falls inside.
        Rectangle ohRow = new Rectangle(oh.x - (int) font, oh.y - (int) (font / 2), (int) (3 * font), (int) font);
        Rectangle coRow = new Rectangle(co.x - (int) font, co.y - (int) (font / 2), (int) (3 * font), (int) font);
        // An H beside the hydroxy O is expected in the oxygen's red, so the red span of OH must be
        // more than 1.5 times that of the lone carbonyl O.
        assertTrue(extent(img, ohRow, MolPainterTest::isRed) > 1.5 * extent(img, coRow, MolPainterTest::isRed));

        // bond multiplicity, counted across each bond near its carbon end
        assertEquals(3, runsAcross(img, screen(painter, f.nitrileC), screen(painter, f.nitrileN), 0.3, bond / 3));
        assertEquals(2, runsAcross(img, screen(painter, f.carbonylC), co, 0.3, bond / 3));
        assertEquals(1, runsAcross(img, screen(painter, f.ring[0]), oh, 0.3, bond / 3));

        // the up wedge widens towards N, the down wedge is a row of hashes
        Point c = screen(painter, f.centre);
        Point n = screen(painter, f.ammoniumN);
        // This is the ink width of a plain line at this scale, the baseline a wedge must exceed.
        double lineWidth = painter.getCommon().getLineThicknessForScale(bond);
        assertTrue(wideness(img, c, n, 0.6) > lineWidth);
        // At 60% along, the up wedge must be wider than a line and over 2 px wider than at 15%, so
        // it widens away from the stereocentre.
        assertTrue(wideness(img, c, n, 0.6) > wideness(img, c, n, 0.15) + 2);
        Point me = screen(painter, f.methyl);
        // From 20% to 80% along the down wedge, the scan must cross at least 3 separate ink runs,
        // one per hash.
        assertTrue(inkRuns(img, c.x + (me.x - c.x) * 0.2, c.y + (me.y - c.y) * 0.2,
                c.x + (me.x - c.x) * 0.8, c.y + (me.y - c.y) * 0.8) >= 3);

        // the aromatic ring has a circle between its centre and its bonds
        Point ringCentre = painter.getGraphicalPointCalculator().calcGP(0, 0, 0);
        assertFalse(isInk(img.getRGB(ringCentre.x, ringCentre.y)));
        // The ring's right-hand bond lies about 1.33 bond lengths right of the centre, beyond this
        // 0.7 scan, so the single run found must be the inner circle.
        assertEquals(1, inkRuns(img, ringCentre.x, ringCentre.y, ringCentre.x + 0.7 * bond, ringCentre.y));

        // the bracket and its "n"
        MBracket bracket = f.sru.getBrackets().get(0);
        // Each of the bracket's four points must have ink within a line width plus 2 px.
        for (int i = 0; i < 4; i++) {
            DPoint3 p = bracket.getPoint(i).getLocation();
            Point s = painter.getGraphicalPointCalculator().calcGP(p.x, p.y, p.z);
            assertTrue(count(img, around(s, lineWidth + 2), MolPainterTest::isInk) > 0, "bracket corner " + i);
        }
        DPoint3 sub = bracket.getPoint(2).getLocation();
        Point s = painter.getGraphicalPointCalculator().calcGP(sub.x, sub.y, sub.z);
        // The "n" is looked for in a font-sized square just below and right of bracket point 2,
        // since screen y grows downward.
        assertTrue(count(img, new Rectangle(s.x + 1, s.y + 1, (int) font, (int) font), MolPainterTest::isInk) > 5);
    }

    /** Width of the ink across the bond a-b at fraction f. */
    private static double wideness(BufferedImage img, Point a, Point b, double f) {
        double dx = b.x - a.x;
        double dy = b.y - a.y;
        double len = Math.hypot(dx, dy);
        double mx = a.x + dx * f;
        double my = a.y + dy * f;
        int ink = 0;
        // Samples every 0.25 px along the normal over plus or minus a third of the bond length, so
        // the count times 0.25 is the width in pixels; 12 ink samples give 3.0 px.
        for (double t = -len / 3; t <= len / 3; t += 0.25) {
            if (isInk(img.getRGB((int) Math.round(mx - dy / len * t), (int) Math.round(my + dx / len * t)))) {
                ink++;
            }
        }
        return ink * 0.25;
    }

    @Test
    void chargesAddSignsInTheAtomColour() {
        Fixture charged = new Fixture(true);
        // The two fixtures differ only in their charges, so both fit to the same layout and their
        // boxes around N can be compared.
        Fixture neutral = new Fixture(false);
        MolPainter chargedPainter = fittedPainter(new MolPainterCommon(), charged.mol);
        MolPainter neutralPainter = fittedPainter(new MolPainterCommon(), neutral.mol);
        double font = chargedPainter.getFontSettings(null).getFont().getSize2D();
        BufferedImage withCharge = paint(chargedPainter, charged.mol, Color.white);
        BufferedImage without = paint(neutralPainter, neutral.mol, Color.white);
        // The box is 2 font sizes on each side, wide enough to take in the hydrogens and the sign
        // beside the N.
        Rectangle chargedN = around(screen(chargedPainter, charged.ammoniumN), 2 * font);
        Rectangle neutralN = around(screen(neutralPainter, neutral.ammoniumN), 2 * font);
        // NH3+ against NH2: one more H and the plus sign
        assertTrue(count(withCharge, chargedN, MolPainterTest::isBlue)
                > count(without, neutralN, MolPainterTest::isBlue) + 5);
    }

    @Test
    void bondsStopAtLabelsAndTransparentPaintingLeavesNoPatch() {
        Fixture f = new Fixture(true);
        MolPainter painter = fittedPainter(new MolPainterCommon(), f.mol);
        painter.setTransparent(true);
        // With no background fill and transparent painting, any pixel the painter leaves alone
        // keeps alpha 0.
        BufferedImage img = paint(painter, f.mol, null);
        Point oh = screen(painter, f.hydroxyO);
        // nothing, not even the bond to the ring, fills the hole of the O
        assertEquals(0, img.getRGB(oh.x, oh.y) >>> 24);

        painter.setTransparent(false);
        painter.setBackground(Color.yellow);
        img = paint(painter, f.mol, null);
        // paint() passes no background here, so the exact yellow at the O's centre must come from
        // the painter itself.
        assertEquals(Color.yellow.getRGB(), img.getRGB(oh.x, oh.y));
    }

    @Test
    void theSecondLineOfARingDoubleBondIsInsideTheRing() {
        Molecule mol = new Molecule();
        MolAtom[] ring = new MolAtom[6];
        for (int i = 0; i < 6; i++) {
            double a = Math.PI / 2 + i * Math.PI / 3;
            ring[i] = new MolAtom(6, 1.54 * Math.cos(a), 1.54 * Math.sin(a), 0);
            mol.add(ring[i]);
        }
        for (int i = 0; i < 6; i++) {
            // Bonds 0-1, 2-3 and 4-5 are double, so the bond between ring[0] and ring[1] has a
            // second line.
            mol.add(new MolBond(ring[i], ring[(i + 1) % 6], i % 2 == 0 ? 2 : 1));
        }
        mol.setDim(2);
        MolPainter painter = fittedPainter(new MolPainterCommon(), mol);
        BufferedImage img = paint(painter, mol, Color.white);
        Point a = screen(painter, ring[0]);
        Point b = screen(painter, ring[1]);
        Point centre = painter.getGraphicalPointCalculator().calcGP(0, 0, 0);
        double mx = (a.x + b.x) / 2.0;
        double my = (a.y + b.y) / 2.0;
        double dx = centre.x - mx;
        double dy = centre.y - my;
        double d = Math.hypot(dx, dy);
        // The spacing is the pixel gap between the two lines of a double bond at this scale.
        double spacing = BondDrawingUtil.getBondSpacing(painter.getCommon(), painter.getScale());
        // towards the centre: the bond and its inner line; outwards: nothing
        assertEquals(2, inkRuns(img, mx, my, mx + dx / d * 1.6 * spacing, my + dy / d * 1.6 * spacing));
        // The outward scan starts 0.6 spacings out, past the bond's own line thickness, so any ink
        // there would be an outer second line.
        assertEquals(0, inkRuns(img, mx - dx / d * 0.6 * spacing, my - dy / d * 0.6 * spacing,
                mx - dx / d * 1.6 * spacing, my - dy / d * 1.6 * spacing));
    }

    @Test
    void theScaleIsTheScreenLengthOfACarbonCarbonBondAndYPointsDown() {
        MolPainter painter = new MolPainter(new MolPainterCommon());
        // No fitting is done; a bare scale of 40 is enough to check the transformation.
        painter.setScale(40);
        DPoint3 o = new DPoint3(0, 0, 0);
        DPoint3 x = new DPoint3(MolBond.CCLENGTH, 0, 0);
        DPoint3 y = new DPoint3(0, MolBond.CCLENGTH, 0);
        MolPainterTransformations t = painter.getTransformations();
        t.transform(o);
        t.transform(x);
        t.transform(y);
        assertEquals(40, x.x - o.x, 1e-9);
        // One C-C bond length along x becomes +40 px, while along y it becomes -40 px because
        // screen y points down. The negative determinant confirms the mirror.
        assertEquals(-40, y.y - o.y, 1e-9);
        assertTrue(t.getTransformMatrix().determinant() < 0);
    }

    @Test
    void theFittedMoleculeFitsTheScreenCentred() {
        Fixture f = new Fixture(true);
        MolPainter painter = fittedPainter(new MolPainterCommon(), f.mol);
        Rectangle r = painter.getBounds();
        // A 2 px slack on each limit allows for rounding. The fit must stay within SIZE and fill
        // it in at least one direction.
        assertTrue(r.width <= SIZE.width + 2 && r.height <= SIZE.height + 2, r.toString());
        assertTrue(r.width >= SIZE.width - 2 || r.height >= SIZE.height - 2, r.toString());
        // With centralised set, the bounds centre on (300, 225) within 2 px.
        assertEquals(SIZE.width / 2.0, r.getCenterX(), 2);
        assertEquals(SIZE.height / 2.0, r.getCenterY(), 2);
    }

    @Test
    void spaceFillDrawsAtomsAsBallsInElementColours() {
        Fixture f = new Fixture(false);
        MolPainterCommon common = new MolPainterCommon();
        common.setRenderingStyle(RenderingStyle.SPACEFILL);
        MolPainter painter = fittedPainter(common, f.mol);
        BufferedImage img = paint(painter, f.mol, Color.white);
        Point o = screen(painter, f.carbonylO);
        // A point 0.15 bond lengths right of the O centre lies inside its ball, so it must be red.
        Point p = new Point(o.x + (int) (0.15 * painter.getScale()), o.y);
        assertTrue(isRed(img.getRGB(p.x, p.y)), Integer.toHexString(img.getRGB(p.x, p.y)));
    }

    @Test
    void aDocumentIsDrawnWithItsReactionArrowTextBoxAndRectangle() {
        Molecule reactant = new Molecule();
        MolAtom a = new MolAtom(6, 0, 0, 0);
        MolAtom b = new MolAtom(8, 1.33, 0.77, 0);
        reactant.add(a);
        reactant.add(b);
        reactant.add(new MolBond(a, b, 1));
        Molecule product = new Molecule();
        MolAtom c = new MolAtom(6, 8, 0, 0);
        MolAtom d = new MolAtom(8, 9.33, 0.77, 0);
        product.add(c);
        product.add(d);
        product.add(new MolBond(c, d, 2));
        RxnMolecule rxn = new RxnMolecule();
        rxn.addComponent(reactant, RxnMolecule.REACTANTS);
        rxn.addComponent(product, RxnMolecule.PRODUCTS);
        // The arrow runs from (3, 0.4) to (6.5, 0.4) in model units; the checks below map these
        // same points to screen.
        rxn.setReactionArrow(new DPoint3[] {new DPoint3(3, 0.4, 0), new DPoint3(6.5, 0.4, 0)});
        rxn.setDim(2);
        reactant.valenceCheck();
        product.valenceCheck();
        MDocument doc = new MDocument(rxn);
        MTextBox text = new MTextBox();
        text.setCorners(new MPoint(2.5, 3, 0), new MPoint(7, 1.5, 0));
        text.setText("heat");
        doc.addObject(text);
        MRectangle rect = new MRectangle(new MPoint(-1, 4, 0), new MPoint(10.5, -1.5, 0), null, null);
        doc.addObject(rect);

        MolPainter painter = fittedPainter(new MolPainterCommon(), rxn);
        BufferedImage img = new BufferedImage(SIZE.width, SIZE.height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.white);
        g.fillRect(0, 0, SIZE.width, SIZE.height);
        // paintDocument draws the reaction together with the document's text box and rectangle.
        painter.paintDocument(g, doc, null);
        g.dispose();

        GraphicalPointCalculator gp = painter.getGraphicalPointCalculator();
        // the arrow: its shaft, and a head wider than the shaft
        Point tail = gp.calcGP(3, 0.4, 0);
        Point head = gp.calcGP(6.5, 0.4, 0);
        // The scan starts 5 px after the tail and stops 20 px before the head; a single run there
        // means an unbroken shaft.
        assertEquals(1, inkRuns(img, tail.x + 5, tail.y, head.x - 20, head.y));
        Point nearHead = gp.calcGP(5.95, 0.4, 0);
        Point nearTail = gp.calcGP(3.5, 0.4, 0);
        // x 5.95 lies near the head, so its 61 px column must hold more than 3 px more ink than a
        // column near the tail.
        assertTrue(columnInk(img, nearHead) > columnInk(img, nearTail) + 3);
        // the text inside the box, the rectangle's edges, the oxygen labels of both molecules
        Point t0 = gp.calcGP(2.5, 3, 0);
        Point t1 = gp.calcGP(7, 1.5, 0);
        // y is flipped, so the top corner (model y 3) has the smaller screen y and the height t1.y
        // - t0.y - 6 is positive; the 3 px inset keeps the box's own edges out of the count.
        assertTrue(count(img, new Rectangle(t0.x + 3, t0.y + 3, t1.x - t0.x - 6, t1.y - t0.y - 6),
                MolPainterTest::isInk) > 20);
        // The rectangle's left and right sides lie at x -1 and 10.5; both are sampled at model y
        // 1.
        Point left = gp.calcGP(-1, 1, 0);
        Point right = gp.calcGP(10.5, 1, 0);
        assertTrue(count(img, around(left, 2), MolPainterTest::isInk) > 0);
        assertTrue(count(img, around(right, 2), MolPainterTest::isInk) > 0);
        double font = painter.getFontSettings(null).getFont().getSize2D();
        // The oxygen labels at (1.33, 0.77) and (9.33, 0.77) must each show red pixels.
        assertTrue(count(img, around(gp.calcGP(1.33, 0.77, 0), font), MolPainterTest::isRed) > 10);
        assertTrue(count(img, around(gp.calcGP(9.33, 0.77, 0), font), MolPainterTest::isRed) > 10);
    }

    private static int columnInk(BufferedImage img, Point p) {
        // The column is 1 px wide and runs from 30 px above p to 30 px below it.
        return count(img, new Rectangle(p.x, p.y - 30, 1, 61), MolPainterTest::isInk);
    }

    @Test
    void aBondSetThicknessAppliesToItsBondOnly() {
        Molecule mol = new Molecule();
        MolAtom a = new MolAtom(6, 0, 0, 0);
        MolAtom b = new MolAtom(6, 1.54, 0, 0);
        MolAtom c = new MolAtom(6, 3.08, 0, 0);
        mol.add(a);
        mol.add(b);
        mol.add(c);
        MolBond thick = new MolBond(a, b, 1);
        MolBond plain = new MolBond(b, c, 1);
        mol.add(thick);
        mol.add(plain);
        thick.setSetSeq(3);
        MDocument doc = new MDocument(mol);
        // Only set 3 gets a thickness of 0.3, and only the first bond is in set 3.
        doc.setBondSetThickness(3, 0.3);
        MolPainterCommon common = new MolPainterCommon();
        double thin = BondDrawingUtil.getBondThickness(plain, common, 20);
        // At scale 20 the bond in the set comes out thicker than the plain one.
        assertTrue(BondDrawingUtil.getBondThickness(thick, common, 20) > thin);
        // The set thickness must not change the shared wire thickness.
        assertEquals(MolPainterCommon.DEFAULT_WIRE_THICKNESS, common.getWireThickness());
        // The plain bond's thickness is unchanged by the set setting.
        assertEquals(thin, BondDrawingUtil.getBondThickness(plain, common, 20));
    }
}
