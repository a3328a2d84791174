/*
 * Renders structures and the graphics objects of their documents onto a Graphics2D. Both entry
 * points work on a copy of the caller's graphics with a colour collection chosen from the
 * background, paint each structure through paintStructure, which splits reactions and R-group
 * molecules into graphs, and hand other objects to painters looked up by class. For each graph a
 * view of every atom (screen point, colour, label shape) is built first, and bonds, solid models
 * and all texts are drawn from these views. Scale and atom size live both here and in the bound
 * provider, so they must be changed through their setters.
 */
package beldetia.marvin.paint.internal;

import beldetia.common.util.tex.FontType;
import beldetia.marvin.modules.ChargeContext;
import beldetia.marvin.modules.ChargePainter;
import beldetia.marvin.modules.ChargePositionCalculator;
import beldetia.marvin.modules.ChargeSignFactory;
import beldetia.marvin.modules.LonePairCalculator;
import beldetia.marvin.paint.GraphicalPropertyKey;
import beldetia.marvin.paint.constants.AnyBondStyle;
import beldetia.marvin.paint.constants.RenderingStyle;
import beldetia.marvin.paint.internal.fontsettings.FontSettings;
import beldetia.marvin.paint.internal.fontsettings.FontSettingsFactory;
import beldetia.marvin.paint.internal.texgraphics.TeXGraphics;
import beldetia.marvin.paint.internal.texgraphics.TeXGraphicsConfiguration;
import beldetia.marvin.paint.internal.texgraphics.TeXGraphicsFactory;
import beldetia.marvin.paint.internal.util.BondDrawingUtil;
import beldetia.marvin.paint.internal.util.FontUtil;
import beldetia.marvin.paint.internal.util.GraphicsUtil;
import beldetia.marvin.paint.internal.util.sgroup.SgroupBondHelper;
import beldetia.struc.AtomProperty;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMoleculeGraphIface;
import beldetia.struc.RxnMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.graphics.MBracket;
import beldetia.struc.graphics.MChemicalStruct;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.stereo.EZConfiguration;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.MultipleGradientPaint;
import java.awt.Paint;
import java.awt.RadialGradientPaint;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Draws molecules, reactions, R-group molecules and documents on a Graphics2D.
 * <p>
 * The painter keeps its display options in a {@link MolPainterCommon}, and the placement of the
 * structure (scale, screen size, corner) in its bound provider: {@link #setBoundsFor} names the
 * structure that is fitted, {@link #setScale}, {@link #setScreen} and {@link #setCentralized}
 * place it. The scale is the screen length of a C-C bond (1.54 angstroms).
 * <p>
 * Bonds are drawn first, cut back where atom labels are; then the aromatic ring circles, the atom
 * labels, charges, extra labels, lone pairs and radicals, then the S-group texts and the graphics
 * objects (brackets, arrows, text boxes and the other document objects) through their own
 * painters. The rendering styles sticks, ball and stick and space fill draw the atoms and bonds
 * back to front.
 */
public class MolPainter {

    /**
     * Bond lines leave this many line widths free around an atom label.
     */
    private static final double LABEL_GAP = 1.0;

    /**
     * Stands for a graphics without clip where an area is cut out of the clip.
     */
    private static final Rectangle2D UNCLIPPED = new Rectangle2D.Double(-1e6, -1e6, 2e6, 2e6);

    /**
     * Display options read throughout painting; the same instance is given to the labeller, the
     * calculators and the bound provider built in the constructor, and to every graphics painter.
     */
    private final MolPainterCommon common;
    /**
     * Its transform matrix turns model coordinates into screen coordinates for atoms, S-group
     * points and objects; the calculators and the bound provider share it, so they all see the
     * same placement.
     */
    private final MolPainterTransformations transformations;
    /**
     * Holds per-molecule state, so paintGraph resets it and sets the molecule before each graph.
     */
    private final AtomLabeller atomLabeller;
    private final ExtraLabelCalculator extraLabelCalculator;
    /**
     * Owns the placement (scale, atom size, screen, centring) and the bounds used for R-logic,
     * R-group labels and the registry number.
     */
    private final MoleculeBoundProvider boundProvider;
    private final GraphicalPointCalculator pointCalculator;
    /**
     * Has no instance fields of its own, so one per painter is enough.
     */
    private final GraphicsPresentationChooser presentationChooser = new GraphicsPresentationChooser();

    /**
     * Fills the patch behind atom labels in wire styles and selects the colour collection at the
     * start of each paint.
     */
    private Color background = Color.white;
    private boolean transparent = false;
    /**
     * Screen length of a C-C bond; line widths, bond spacing, hash spacing, stick width and label
     * fonts are all derived from it.
     */
    private double scale = MolPainterCommon.DEFAULT_PAINT_SCALE;
    /**
     * Label size in C-C bond lengths; together with the scale it fixes the font of the atom
     * labels.
     */
    private double atomSize = MolPainterCommon.DEFAULT_ATOM_SIZE;

    /**
     * What is drawn for one atom of the structure being painted.
     */
    private static class AtomView {
        /**
         * The atom this view is for; bonds look their views up by their end atoms.
         */
        MolAtom atom;
        /** screen position */
        DPoint3 p;
        /**
         * Starts as the selection, valence error or scheme colour and may be shaded by fog; bond
         * halves, knobs, balls, charges and radical dots are drawn in it.
         */
        Color color;
        FontSettings fontSettings;
        /**
         * Bit flags from AtomLabeller; only SYMBOL_VISIBLE and H_VISIBLE are tested here.
         */
        int visibility;
        /**
         * True only if the symbol is visible, the atom has implicit hydrogens and the labeller
         * allows them; it changes the label text and is passed on to the lone pair calculation.
         */
        boolean hydrogensShown;
        /** the symbol graphics, null if the symbol is not shown */
        TeXGraphics symbol;
        /** the area of the symbol, null if the symbol is not shown */
        Area patch;
    }

    public MolPainter(MolPainterCommon common) {
        this.common = common;
        // Transformations are created first because the calculators and the bound provider are
        // built around the same instance.
        this.transformations = new MolPainterTransformations();
        this.atomLabeller = new AtomLabeller(common);
        this.extraLabelCalculator = new ExtraLabelCalculator(common, transformations);
        this.boundProvider = new DefaultMoleculeBoundProvder(common, transformations, atomLabeller,
                extraLabelCalculator);
        this.pointCalculator = new GraphicalPointCalculator(common, transformations);
        // The bound provider gets the starting scale and atom size so it agrees with the fields
        // before any setter is called.
        boundProvider.setScale(scale);
        boundProvider.setAtomSize(atomSize);
    }

    //------------------------------------------------------------------ settings

    public MolPainterCommon getCommon() {
        return common;
    }

    public MolPainterTransformations getTransformations() {
        return transformations;
    }

    public GraphicalPointCalculator getGraphicalPointCalculator() {
        return pointCalculator;
    }

    public Color getBackground() {
        return background;
    }

    public void setBackground(Color background) {
        this.background = background;
    }

    /**
     * With a transparent background the atom labels get no background patch; the bond lines are
     * cut back around the labels either way.
     */
    public void setTransparent(boolean transparent) {
        this.transparent = transparent;
    }

    /**
     * Sets the size of the atom labels, in C-C bond lengths.
     */
    public void setAtomSize(double atomSize) {
        this.atomSize = atomSize;
        // The field feeds the font lookup of getFontSettings and the provider's copy feeds the
        // bounds; setting both keeps labels and bounds in step.
        boundProvider.setAtomSize(atomSize);
    }

    public void setCentralized(boolean centralized) {
        // Only the bound provider keeps this flag.
        boundProvider.setCentralized(centralized);
    }

    /**
     * @return the screen length of a C-C bond
     */
    public double getScale() {
        return scale;
    }

    public void setScale(double scale) {
        this.scale = scale;
        // The painting code reads the field and the bounds read the provider's copy; both must
        // change together or the drawing and its computed bounds would disagree.
        boundProvider.setScale(scale);
    }

    public void setScreen(Dimension screen) {
        boundProvider.setScreen(screen);
    }

    /**
     * Names the structure whose bounds place the drawing.
     *
     * @param mol the structure
     * @param isTemplate whether the structure is a template (its implicit hydrogens are not shown)
     * @param inToolbar whether the structure is painted on a toolbar button
     */
    public void setBoundsFor(MoleculeGraph mol, boolean isTemplate, boolean inToolbar) {
        // The fourth argument is always false from here.
        boundProvider.setBoundsFor(mol, isTemplate, inToolbar, false);
    }

    /**
     * @return the largest scale at which the structure named by {@link #setBoundsFor} fits the
     * given size
     */
    public double maxScale(Dimension size) {
        return boundProvider.getMaxScaleFor(size);
    }

    /**
     * @return the screen bounds of the structure named by {@link #setBoundsFor}
     */
    public Rectangle getBounds() {
        // The provider's rectangle is turned into the smallest integer rectangle that contains it.
        return boundProvider.getBounds().getBounds();
    }

    /**
     * Returns the fonts of the atom labels at the current atom size and scale.
     *
     * @param g the graphics the fonts are measured on, may be null
     */
    public FontSettings getFontSettings(Graphics2D g) {
        // Measured against g when one is given; paintMolecule and paintDocument pass null.
        return common.getFontSettingsFor(atomSize, scale, g);
    }

    //------------------------------------------------------------------ painting

    /**
     * Paints a molecule, a reaction or an R-group molecule with its brackets and its reaction
     * arrow. Other objects of its document are not painted.
     */
    public void paintMolecule(Graphics2D g, Molecule mol) {
        // A null molecule paints nothing.
        if (mol == null) {
            return;
        }
        // All painting goes to a copy, so the antialiasing, clip, colour, font and stroke set
        // below never reach the caller's graphics; the copy is disposed in the finally block.
        Graphics2D g2 = (Graphics2D) g.create();
        // The colour collection built for this background is removed again in the finally block,
        // also when painting throws.
        ColorCollection cc = common.reuseColorCollection(background);
        try {
            GraphicsUtil.setAntialias(g2, true);
            // Fonts are taken without a graphics, so every graph of the call is measured the same
            // way.
            FontSettings fs = getFontSettings(null);
            MDocument doc = mol.getDocument();
            // The structure is painted first so the brackets, arrows and other objects lie over
            // it.
            paintStructure(g2, mol, doc, cc, fs);
            // MChemicalStruct entries and objects the options hide are dropped inside paintObject.
            paintObjects(g2, mol.getAllObjects(), doc, cc);
        } finally {
            common.removeColorCollectionFromMap(cc);
            g2.dispose();
        }
    }

    /**
     * Paints a document: its structure where its {@link MChemicalStruct} stands in the object
     * order, and its other objects.
     *
     * @param g the graphics
     * @param doc the document
     * @param clip the part of the graphics to paint, or null for all of it
     */
    public void paintDocument(Graphics2D g, MDocument doc, Rectangle clip) {
        // A null document paints nothing.
        if (doc == null) {
            return;
        }
        Graphics2D g2 = (Graphics2D) g.create();
        if (clip != null) {
            // The clip intersects any clip the copy already has, so only the overlap is painted.
            g2.clip(clip);
        }
        ColorCollection cc = common.reuseColorCollection(background);
        try {
            GraphicsUtil.setAntialias(g2, true);
            FontSettings fs = getFontSettings(null);
            List<MObject> objects = doc.getAllObjects();
            // Objects are painted in document order, the structure at the place of its
            // MChemicalStruct, so objects listed before it lie under the atoms and those after it
            // over them.
            for (MObject obj : objects) {
                if (obj instanceof MChemicalStruct) {
                    MoleculeGraph graph = ((MChemicalStruct) obj).getMoleculeGraph();
                    // A struct without a graph is skipped.
                    if (graph != null) {
                        paintStructure(g2, graph, doc, cc, fs);
                    }
                } else {
                    paintObject(g2, obj, doc, cc);
                }
            }
            // Lone pairs and radicals calculated while the structure was painted are new objects.
            List<MObject> added = doc.getAllObjects();
            // Removing everything seen before leaves only what painting the structures added;
            // these are painted last.
            added.removeAll(objects);
            paintObjects(g2, added, doc, cc);
        } finally {
            common.removeColorCollectionFromMap(cc);
            g2.dispose();
        }
    }

    private void paintObjects(Graphics2D g, List<MObject> objects, MDocument doc, ColorCollection cc) {
        for (MObject obj : objects) {
            paintObject(g, obj, doc, cc);
        }
    }

    private void paintObject(Graphics2D g, MObject obj, MDocument doc, ColorCollection cc) {
        // Structures are painted by paintStructure; objects the options hide are not painted.
        if (obj instanceof MChemicalStruct || !common.isVisibleObject(obj, doc)) {
            return;
        }
        // Looked up by the object's runtime class, falling back to the nearest superclass that has
        // a painter.
        GraphicsPainter painter = presentationChooser.getGraphicsPainter(obj.getClass());
        // doc may be null here; then nothing is highlighted and the painter gets a null highlight
        // colour.
        Color hilight = (doc != null && doc.isHighlighted(obj)) ? cc.getHighlightColor() : null;
        // The highlight flag is false for every object painted here.
        painter.paint(obj, g, transformations.getTransformMatrix(), common, false,
                cc.getForeground(), cc.getSelectionColor(), hilight);
    }

    /**
     * Paints the atoms and bonds of a structure and the texts that belong to it as a whole.
     */
    private void paintStructure(Graphics2D g, MoleculeGraph graph, MDocument doc, ColorCollection cc,
            FontSettings fs) {
        // Each graph is painted completely, bonds through texts, before the next, so a later graph
        // can cover an earlier one.
        List<MoleculeGraph> parts = collectParts(graph);
        for (MoleculeGraph part : parts) {
            paintGraph(g, part, doc, cc, fs);
        }
        if (graph instanceof RgMoleculeGraphIface) {
            RgMoleculeGraphIface rg = (RgMoleculeGraphIface) graph;
            // R-group labels and R-logic are drawn after all graphs, so they lie over the atoms.
            if (common.isRgDefinitionVisible()) {
                paintRgroupLabels(g, rg, cc, fs);
            }
            if (common.isRLogicVisible() && rg.getRgroupCount() > 0) {
                // The R-logic is laid out against the structure's bounds that leave the R-logic
                // itself out.
                new RLogicPainter(boundProvider.getBoundsWithoutRLogicFor(graph), fs)
                        .paintRlogic(g, rg, cc.getForeground());
            }
        }
        if (common.isAbsLabelVisible()) {
            // The absolute stereo label is drawn in bold by the string painter, whose y is the top
            // of the text.
            new AbsStereoPainter(common, createStringPainter(fs, cc.getForeground()))
                    .showAbsStereoLabel(fs, g, graph, boundProvider);
        }
        // Called for every structure; it returns at once when the graph has no registry number.
        paintRegno(g, graph, cc, fs);
    }

    /**
     * The graphs whose atoms are painted: the components of a reaction, the root and (when R-group
     * definitions are shown) the members of an R-group molecule, or the graph itself.
     */
    private List<MoleculeGraph> collectParts(MoleculeGraph graph) {
        List<MoleculeGraph> parts = new ArrayList<MoleculeGraph>();
        // A reaction contributes the parts of each fragment, found by the same rules.
        if (graph instanceof RxnMolecule) {
            for (Molecule m : ((RxnMolecule) graph).getAllFragments()) {
                parts.addAll(collectParts(m));
            }
        } else if (graph instanceof RgMoleculeGraphIface) {
            RgMoleculeGraphIface rg = (RgMoleculeGraphIface) graph;
            parts.add(rg.getRootG());
            // Members are listed only when definitions are visible, the same condition under which
            // paintStructure draws their R1= labels.
            if (common.isRgDefinitionVisible()) {
                for (int i = 0; i < rg.getRgroupCount(); i++) {
                    for (int j = 0; j < rg.getRgroupMemberCount(i); j++) {
                        parts.add(rg.getRgroupMemberG(i, j));
                    }
                }
            }
        } else {
            // Any other graph is painted as it is.
            parts.add(graph);
        }
        return parts;
    }

    /**
     * Paints one graph: bonds, aromatic circles, atoms and their texts, S-group texts.
     */
    private void paintGraph(Graphics2D g, MoleculeGraph m, MDocument doc, ColorCollection cc,
            FontSettings fs) {
        MolAtom[] atoms = m.getAtomArray();
        MolBond[] bonds = m.getBondArray();
        // A graph without atoms paints nothing, not even its S-group texts or attachment points.
        if (atoms.length == 0) {
            return;
        }
        CTransform3D t = transformations.getTransformMatrix();
        // The labeller and the extra label calculator keep per-molecule state, so they are reset
        // and pointed at this graph before any label is asked for.
        atomLabeller.reset();
        atomLabeller.setMol(m);
        extraLabelCalculator.reset();

        // Keyed by identity, so lookups go by the atom object itself whatever its equals does.
        Map<MolAtom, AtomView> views = new IdentityHashMap<MolAtom, AtomView>();
        // Indexed like the atom array; AromatiCalc and the attachment point painter read screen
        // points by atom index.
        DPoint3[] coords = new DPoint3[atoms.length];
        // The depth range of the screen points, needed for fog.
        double minZ = Double.MAX_VALUE;
        double maxZ = -Double.MAX_VALUE;
        for (int i = 0; i < atoms.length; i++) {
            AtomView v = prepareAtom(atoms[i], doc, cc, fs, t);
            views.put(atoms[i], v);
            coords[i] = v.p;
            minZ = Math.min(minZ, v.p.z);
            maxZ = Math.max(maxZ, v.p.z);
        }
        // Fog applies only to 3D graphs with a nonzero fog factor; the factor is a percentage, so
        // 40 becomes 0.4, and the shade asked for is 1 minus the computed fog.
        if (m.getDim() == 3 && common.getFogFactor() != 0) {
            for (AtomView v : views.values()) {
                double fog = GraphicsUtil.calcFogFactor(v.p.z, minZ, maxZ, common.getFogFactor() / 100.0);
                v.color = cc.getShades(v.color).getColor(1.0 - fog);
            }
        }

        // Styles ordered at or below WIREKNOBS are drawn as lines; every other style as sticks,
        // balls or spheres.
        RenderingStyle style = common.getRenderingStyle();
        if (style.lessOrEquals(RenderingStyle.WIREKNOBS)) {
            paintWireBonds(g, m, bonds, coords, views, doc, cc);
            if (style == RenderingStyle.WIREKNOBS) {
                // Knobs come after the bonds so they sit on the bond ends.
                paintKnobs(g, atoms, views);
            }
        } else {
            paintSolidModel(g, m, atoms, bonds, views, style);
        }

        // Texts come after every bond and ball of the graph, so label patches and charges cover
        // lines; atoms of hidden sets get no texts, and the atom index is passed on for the
        // labeller.
        for (int i = 0; i < atoms.length; i++) {
            AtomView v = views.get(atoms[i]);
            if (common.isSetVisible(atoms[i].getSetSeq())) {
                paintAtomTexts(g, i, v, doc, cc, t);
            }
        }
        // Bond lengths and E/Z labels come after the atom texts.
        paintBondTexts(g, m, bonds, views, cc, fs);
        if (m instanceof Molecule) {
            // Only a Molecule has S-groups whose texts are drawn here.
            paintSgroupTexts(g, (Molecule) m, cc, fs, t);
        }
        if (common.areAttachmentPointsVisible()) {
            // Math.abs keeps the size positive when the matrix scale is negative.
            new SgroupAttachmentPainter(g, cc.getForeground(), fs, t, Math.abs(t.getScale()), coords, m)
                    .paintSgroupAttachmentPoints();
        }
    }

    private AtomView prepareAtom(MolAtom atom, MDocument doc, ColorCollection cc, FontSettings fs,
            CTransform3D t) {
        AtomView v = new AtomView();
        v.atom = atom;
        // The location is transformed in place into screen coordinates, which the view keeps.
        v.p = atom.getLocation();
        t.transform(v.p);
        // Fonts may depend on the atom's set, so they are looked up per atom and kept in the view
        // for its charge, extra labels and radical dots.
        v.fontSettings = common.getAtomSetFontSettings(atom, doc, scale, null, fs);
        v.color = atomColor(atom, doc, cc);
        v.visibility = atomLabeller.getLabelVisibility(atom);
        if ((v.visibility & AtomLabeller.SYMBOL_VISIBLE) != 0) {
            v.hydrogensShown = atom.getImplicitHcount() > 0
                    && (v.visibility & AtomLabeller.H_VISIBLE) != 0;
            // The arrays and transform passed here are fresh and not read afterwards; only the
            // returned text is used.
            String label = AtomLabeller.getAtomSymbol(atom, v.hydrogensShown, new double[7],
                    new CTransform3D());
            label = AtomLabeller.fixPeptideSymbol(label, atom, common);
            // An empty label leaves symbol and patch null, so bonds run to the atom point and a
            // WIREKNOBS knob may be drawn there.
            if (label.length() > 0) {
                v.symbol = TeXGraphicsFactory.getTeXGraphics(
                        new TeXGraphicsConfiguration(atom, label, v.fontSettings));
                // The patch, at the screen point, is what bonds are clipped around, where a
                // coordinate bond arrow stops and what charges and radicals are placed against.
                v.patch = v.symbol.getPatch(new Point2D.Double(v.p.x, v.p.y));
            }
        }
        return v;
    }

    private Color atomColor(MolAtom atom, MDocument doc, ColorCollection cc) {
        // Selection wins over a valence error, which wins over the colour scheme: a selected atom
        // with a valence error is drawn in the selection colour.
        if (atom.isSelected()) {
            return cc.getSelectionColor();
        }
        if (isValenceErrorShown(atom)) {
            return Color.red;
        }
        return common.getColor(atom, doc, cc);
    }

    private boolean isValenceErrorShown(MolAtom atom) {
        // Shown when the atom has a valence error and either both error options are on or the
        // in-view option is on.
        return ((common.isValenceErrorVisible() && common.isErrorVisible())
                || common.isValenceErrorVisibleInView()) && atom.hasValenceError();
    }

    //------------------------------------------------------------------ wire frame bonds

    private void paintWireBonds(Graphics2D g, MoleculeGraph m, MolBond[] bonds,
            DPoint3[] coords, Map<MolAtom, AtomView> views, MDocument doc, ColorCollection cc) {
        // The ring painter is asked per bond whether a ring circle marks it, and paints its
        // circles after all bonds.
        AromaticRingPainter ringPainter = new AromaticRingPainter(m, common, scale, pointCalculator, cc);
        // Works on the screen points, so the side of a double bond's second line follows the
        // drawing.
        AromatiCalc sides = new AromatiCalc(coords, m);
        // The SSSR rings and each atom's ring indexes are computed once and shared by all bonds of
        // the graph.
        int[][] ringAtoms = m.getSSSR();
        int[][] atomRings = m.getSSSRIdxesForAtoms();
        // Bonds between two contracted S-groups of a chain (as amino acids) are drawn by the
        // S-group bond helper.
        SgroupBondHelper sgroupBonds = null;
        for (MolBond b : bonds) {
            AtomView v1 = views.get(b.getAtom1());
            AtomView v2 = views.get(b.getAtom2());
            // Bonds to atoms outside this graph, or to atoms of a hidden set, are not drawn.
            if (v1 == null || v2 == null || !common.isSetVisible(b.getAtom1().getSetSeq())
                    || !common.isSetVisible(b.getAtom2().getSetSeq())) {
                continue;
            }
            // For a bond between two S-group atoms the helper is created once per graph on first
            // need; when it takes the bond, the helper draws it after the rings instead of here.
            if (m instanceof Molecule && b.getAtom1() instanceof SgroupAtom && b.getAtom2() instanceof SgroupAtom) {
                if (sgroupBonds == null) {
                    sgroupBonds = new SgroupBondHelper((Molecule) m, common, transformations.getTransformMatrix(), cc);
                }
                if (sgroupBonds.registerSgroupBond((SgroupAtom) b.getAtom1(), (SgroupAtom) b.getAtom2(), b)) {
                    continue;
                }
            }
            paintWireBond(g, m, b, v1, v2, sides, ringAtoms, atomRings, ringPainter, doc, cc);
        }
        // The ring painter cuts its circles out of the clip, so it needs one.
        Graphics2D ringGraphics = (Graphics2D) g.create();
        // A null clip means unclipped; the 2e6-wide rectangle around the origin covers any
        // drawing, and the copy keeps this clip away from later drawing.
        if (ringGraphics.getClip() == null) {
            ringGraphics.setClip(UNCLIPPED);
        }
        // Rings get the same spacing as double bond lines.
        ringPainter.paintRings(ringGraphics, BondDrawingUtil.getBondSpacing(common, scale));
        ringGraphics.dispose();
        if (sgroupBonds != null) {
            sgroupBonds.paint(g, transformations.getTransformMatrix());
        }
    }

    private void paintWireBond(Graphics2D g, MoleculeGraph m, MolBond b, AtomView v1, AtomView v2,
            AromatiCalc sides, int[][] ringAtoms, int[][] atomRings, AromaticRingPainter ringPainter,
            MDocument doc, ColorCollection cc) {
        DPoint3 a = v1.p;
        DPoint3 c = v2.p;
        double dx = c.x - a.x;
        double dy = c.y - a.y;
        double len = Math.sqrt(dx * dx + dy * dy);
        // Atoms that fall on the same screen point give no direction; the bond is skipped before
        // the division below.
        if (len < 1e-6) {
            return;
        }
        // unit vector along the bond and the normal that AromatiCalc calls side +1
        double ux = dx / len;
        double uy = dy / len;
        // (uy, -ux) turns the bond direction a quarter turn; for a bond pointing right, (1, 0),
        // the normal is (0, -1), which is up on the screen.
        double nx = uy;
        double ny = -ux;

        double lw = BondDrawingUtil.getBondThickness(b, common, scale);
        double spacing = BondDrawingUtil.getBondSpacing(common, scale);
        // The bold width option is scaled like a bond: bold width times scale over the default
        // bond length.
        double boldWidth = common.getBoldBondWidth() * scale / MolPainterCommon.DEFAULT_BOND_LENGTH;
        Stroke solid = new BasicStroke((float) lw, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
        // Butt caps with dash and gap each 2.5 line widths; with a width of 2 the line is 5 px on,
        // 5 px off.
        Stroke dashed = new BasicStroke((float) lw, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND, 10f,
                new float[] {(float) (2.5 * lw), (float) (2.5 * lw)}, 0f);

        // strokes and strokeTypes are parallel lists, one stroke per line at the same index; fills
        // are filled shapes drawn after the lines.
        List<Shape> strokes = new ArrayList<Shape>();
        List<Stroke> strokeTypes = new ArrayList<Stroke>();
        List<Shape> fills = new ArrayList<Shape>();
        Line2D axis = new Line2D.Double(a.x, a.y, c.x, c.y);

        int type = b.getType();
        int wedge = b.getFlags() & MolBond.WEDGE_MASK;
        // Wedges and crossed double bonds are drawn only for 2D graphs; a 3D graph shows such
        // bonds with the rules further down.
        boolean twoD = m.getDim() != 3;
        // A single bond with wedge bits: UP is a solid wedge, DOWN a hashed wedge, any other value
        // a wavy line.
        if (type == 1 && wedge != 0 && twoD) {
            if (wedge == MolBond.UP) {
                fills.add(wedgeShape(a, c, nx, ny, boldWidth));
            } else if (wedge == MolBond.DOWN) {
                // With daylight the hashes grow from the second atom to the first, so the wide end
                // is at the first atom; otherwise they grow from the first atom.
                boolean wideAtFirst = "daylight".equals(common.getDownWedge());
                addHashes(fills, wideAtFirst ? c : a, wideAtFirst ? a : c, nx, ny, boldWidth, lw, true);
            } else {
                strokes.add(axis);
                // The wavy line's two sizes come from the bond spacing, half and two thirds of it.
                strokeTypes.add(new ZigZagStroke(new BasicStroke((float) lw, BasicStroke.CAP_ROUND,
                        BasicStroke.JOIN_ROUND), (float) (spacing / 2), (float) (spacing / 1.5)));
            }
        } else if (b.isHashed()) {
            // A hashed bond that is not a 2D single wedge gets hashes of constant width.
            addHashes(fills, a, c, nx, ny, boldWidth, lw, false);
        } else if (b.isBold() && type == 1) {
            strokes.add(axis);
            strokeTypes.add(new BasicStroke((float) boldWidth, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND));
        } else if (type == MolBond.AROMATIC && ringPainter.isRingBond(b)) {
            strokes.add(axis);
            strokeTypes.add(solid);
        } else if (type == 2 || type == MolBond.AROMATIC || type == MolBond.SINGLE_OR_DOUBLE
                || type == MolBond.SINGLE_OR_AROMATIC || type == MolBond.DOUBLE_OR_AROMATIC
                || type == MolBond.CONJUGATED) {
            // A plain double bond may be centred at a terminal labelled atom; the other types get
            // side 0 only from an explicit CENTER alignment.
            int side = doubleBondSide(b, v1, v2, sides, ringAtoms, atomRings, type == 2);
            // Query, aromatic and conjugated types dash their second line; a double bond uses two
            // solid lines, the first bold when the bond is bold.
            Stroke second = type == 2 ? solid : dashed;
            Stroke first = (type == 2 && b.isBold()) ? new BasicStroke((float) boldWidth) : solid;
            // Each line runs from one side at the first atom to the other side at the second, so
            // the pair crosses at the bond's midpoint.
            if (type == 2 && (b.getFlags() & 0x1c0) == 0xc0 && twoD) {
                // either cis or trans: the two lines cross
                double ox = nx * spacing / 2;
                double oy = ny * spacing / 2;
                strokes.add(new Line2D.Double(a.x + ox, a.y + oy, c.x - ox, c.y - oy));
                strokes.add(new Line2D.Double(a.x - ox, a.y - oy, c.x + ox, c.y + oy));
                strokeTypes.add(solid);
                strokeTypes.add(solid);
            } else if (side == 0) {
                // Centred: each line lies half a spacing from the axis, so the two lines are one
                // spacing apart.
                double ox = nx * spacing / 2;
                double oy = ny * spacing / 2;
                strokes.add(new Line2D.Double(a.x + ox, a.y + oy, c.x + ox, c.y + oy));
                strokes.add(new Line2D.Double(a.x - ox, a.y - oy, c.x - ox, c.y - oy));
                strokeTypes.add(first);
                strokeTypes.add(second);
            } else {
                // Sided: the axis line plus an inner line a full spacing to the chosen side,
                // shortened at each end by innerLineCut.
                strokes.add(axis);
                strokeTypes.add(first);
                double ox = side * nx * spacing;
                double oy = side * ny * spacing;
                double cut1 = innerLineCut(b, v1, sides, side, spacing, len);
                double cut2 = innerLineCut(b, v2, sides, side, spacing, len);
                strokes.add(new Line2D.Double(a.x + ox + ux * cut1, a.y + oy + uy * cut1,
                        c.x + ox - ux * cut2, c.y + oy - uy * cut2));
                strokeTypes.add(second);
            }
        } else if (type == MolBond.TRIPLE) {
            strokes.add(axis);
            strokeTypes.add(solid);
            // Triple: the axis line plus one line a spacing to each side.
            for (int s = -1; s <= 1; s += 2) {
                double ox = s * nx * spacing;
                double oy = s * ny * spacing;
                strokes.add(new Line2D.Double(a.x + ox, a.y + oy, c.x + ox, c.y + oy));
                strokeTypes.add(solid);
            }
        } else if (type == MolBond.ANY) {
            // The style comes from the display option bits; AUTO lets the bond's own properties
            // decide.
            AnyBondStyle anyStyle = AnyBondStyle.get(common.getDispopts());
            if (anyStyle == AnyBondStyle.AUTO) {
                anyStyle = AnyBondStyle.getStyleFromPropertiesOf(b);
            }
            strokes.add(axis);
            strokeTypes.add(anyStyle == AnyBondStyle.SOLID ? solid : dashed);
        } else if (type == MolBond.COORDINATE) {
            strokes.add(axis);
            // Atomic number 137 at either end selects the multicentre style option, dashed for
            // "hashed", and no arrow head is added.
            if (b.getAtom1().getAtno() == 137 || b.getAtom2().getAtno() == 137) {
                strokeTypes.add("hashed".equals(common.getCoordinateBondStyleAtMulticenter()) ? dashed : solid);
            } else {
                strokeTypes.add(solid);
                if ("arrow".equals(common.getCoordinateBondStyle())) {
                    // The arrow head points at the second atom.
                    fills.add(arrowHead(v2, a, c, ux, uy, nx, ny, spacing, lw));
                }
            }
        } else if (type == MolBond.HYDROGEN) {
            strokes.add(axis);
            // A zero-length dash with round caps draws dots, one every 2.5 line widths.
            strokeTypes.add(new BasicStroke((float) lw, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 10f,
                    new float[] {0f, (float) (2.5 * lw)}, 0f));
        } else {
            // Single bonds and any other type are one solid line.
            strokes.add(axis);
            strokeTypes.add(solid);
        }

        Color c1 = v1.color;
        Color c2 = v2.color;
        Color setColor = bondSetColor(b, doc, cc);
        // Both ends selected gives the selection colour; otherwise a set colour of the bond;
        // otherwise each half takes its atom's colour, so a C-O bond is drawn half in each element
        // colour.
        if (b.getAtom1().isSelected() && b.getAtom2().isSelected()) {
            c1 = c2 = cc.getSelectionColor();
        } else if (setColor != null) {
            c1 = c2 = setColor;
        }
        drawBondParts(g, strokes, strokeTypes, fills, v1, v2, c1, c2, lw);
    }

    private Color bondSetColor(MolBond b, MDocument doc, ColorCollection cc) {
        // Set 0 or disabled set colouring returns null, which keeps the atom colours.
        if (b.getSetSeq() == 0 || !common.isSetColoringEnabled()) {
            return null;
        }
        return common.getBondSetColor(b.getSetSeq(), doc, cc);
    }

    /**
     * The side of the second line of a double bond: +1 or -1 as {@link AromatiCalc} counts them, 0
     * for a centred pair. A bond's own alignment property takes precedence.
     */
    private int doubleBondSide(MolBond b, AtomView v1, AtomView v2, AromatiCalc sides, int[][] ringAtoms,
            int[][] atomRings, boolean isDouble) {
        Object alignment = b.getProperty(GraphicalPropertyKey.BOND_ALIGNMENT.toString());
        // An alignment ending in LEFT gives +1, RIGHT -1, CENTER 0; any other value falls through
        // to the computed side.
        if (alignment != null) {
            String name = alignment.toString();
            if (name.endsWith("LEFT")) {
                return 1;
            } else if (name.endsWith("RIGHT")) {
                return -1;
            } else if (name.endsWith("CENTER")) {
                return 0;
            }
        }
        if (isDouble) {
            // The side is computed by AromatiCalc from the screen points and the ring data.
            int side = sides.calcDoubleBondSidedness(b, b.getAtom1(), b.getAtom2(), v1.p, v2.p, ringAtoms, atomRings);
            // a double bond to a labelled terminal atom, as C=O, is drawn centred
            if (side != 0 && b.getAtom1().getBondCount() > 1 && b.getAtom2().getBondCount() == 1
                    && v2.symbol != null && !isRingBond(b)) {
                return 0;
            }
            // The same rule with the terminal labelled atom first; neither rule centres a ring
            // bond or changes a side that is already 0.
            if (side != 0 && b.getAtom2().getBondCount() > 1 && b.getAtom1().getBondCount() == 1
                    && v1.symbol != null && !isRingBond(b)) {
                return 0;
            }
            return side;
        }
        // Aromatic and query types never come out centred here: a computed 0 becomes +1.
        int side = sides.calcAromaticBondSidedness(b, b.getAtom1(), b.getAtom2(), v1.p, v2.p, ringAtoms, atomRings);
        return side == 0 ? 1 : side;
    }

    private static boolean isRingBond(MolBond b) {
        MoleculeGraph parent = b.getParent();
        // A bond with no parent graph counts as not in a ring.
        return parent != null && parent.isRingBond(parent.indexOf(b));
    }

    /**
     * How far the inner line of a double bond starts from the atom along the bond: where it meets
     * the inner line of the neighbouring bond, or a tenth of the bond at a terminal atom. Labelled
     * atoms cut the line anyway.
     */
    private static double innerLineCut(MolBond b, AtomView v, AromatiCalc sides, int side, double spacing,
            double len) {
        if (v.symbol != null) {
            return 0;
        }
        // A positive line end is in spacings and capped at a third of the bond: spacing 6 and 1.2
        // give 7.2, below the cap of 10 on a 30 px bond.
        double cut = sides.calcLineEnd(b, v.atom, side);
        if (cut > 0) {
            return Math.min(spacing * cut, len / 3);
        }
        // With no line end found, a tenth of the bond: 3 on a 30 px bond.
        return len / 10;
    }

    /**
     * A filled wedge from its tip at {@code a} to its wide end at {@code c}.
     */
    private static Shape wedgeShape(DPoint3 a, DPoint3 c, double nx, double ny, double width) {
        GeneralPath path = new GeneralPath();
        path.moveTo((float) a.x, (float) a.y);
        // The wide end has the full width, centred on c across the bond.
        path.lineTo((float) (c.x + nx * width / 2), (float) (c.y + ny * width / 2));
        path.lineTo((float) (c.x - nx * width / 2), (float) (c.y - ny * width / 2));
        path.closePath();
        return path;
    }

    /**
     * Hash lines across the bond, growing from {@code a} to {@code c} for a wedge, of constant
     * width otherwise. The lines are spaced by the bond hash spacing.
     */
    private void addHashes(List<Shape> fills, DPoint3 a, DPoint3 c, double nx, double ny, double width,
            double lw, boolean wedge) {
        double dx = c.x - a.x;
        double dy = c.y - a.y;
        double len = Math.sqrt(dx * dx + dy * dy);
        // At least two line widths apart, so neighbouring hashes do not touch.
        double step = Math.max(common.getBondHashSpacing() * scale, 2 * lw);
        // At least two hashes, one at each end, which also keeps count - 1 above 0; a 30 px bond
        // with a step of 6 gives round(5) + 1 = 6 hashes at 0, 0.2, ..., 1 of the way.
        int count = Math.max(2, (int) Math.round(len / step) + 1);
        BasicStroke hashStroke = new BasicStroke((float) lw, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER);
        for (int i = 0; i < count; i++) {
            double f = (double) i / (count - 1);
            // A wedge hash is width times the fraction along, but never narrower than a line
            // width, so the first hash is a short stub.
            double w = wedge ? Math.max(lw, width * f) : width;
            double x = a.x + dx * f;
            double y = a.y + dy * f;
            Line2D hash = new Line2D.Double(x + nx * w / 2, y + ny * w / 2, x - nx * w / 2, y - ny * w / 2);
            // Each hash is turned into a filled outline so it joins the fills.
            fills.add(hashStroke.createStrokedShape(hash));
        }
    }

    /**
     * The arrow head of a coordinate bond at its second atom, outside the atom label.
     */
    private static Shape arrowHead(AtomView target, DPoint3 a, DPoint3 c, double ux, double uy, double nx,
            double ny, double spacing, double lw) {
        double len = Math.sqrt((c.x - a.x) * (c.x - a.x) + (c.y - a.y) * (c.y - a.y));
        // Without a label patch the tip is at the second atom itself.
        double back = 0;
        if (target.patch != null) {
            // step back along the bond until the tip leaves the label
            while (back < len / 2 && target.patch.contains(c.x - ux * back, c.y - uy * back)) {
                back += lw;
            }
            back += LABEL_GAP * lw;
        }
        double tipX = c.x - ux * back;
        double tipY = c.y - uy * back;
        // The head is two spacings long and 1.2 spacings wide at its base.
        double headLength = 2 * spacing;
        double baseX = tipX - ux * headLength;
        double baseY = tipY - uy * headLength;
        GeneralPath path = new GeneralPath();
        path.moveTo((float) tipX, (float) tipY);
        path.lineTo((float) (baseX + nx * spacing * 0.6), (float) (baseY + ny * spacing * 0.6));
        path.lineTo((float) (baseX - nx * spacing * 0.6), (float) (baseY - ny * spacing * 0.6));
        path.closePath();
        return path;
    }

    /**
     * Draws the lines and filled shapes of a bond, the half at the first atom in the first colour,
     * the other half in the second, and leaves out the labels of the two atoms.
     */
    private void drawBondParts(Graphics2D g, List<Shape> strokes, List<Stroke> strokeTypes, List<Shape> fills,
            AtomView v1, AtomView v2, Color c1, Color c2, double lw) {
        Shape oldClip = g.getClip();
        Stroke oldStroke = g.getStroke();
        // The free area starts from the current clip, or the large rectangle when there is none.
        Area free = new Area(oldClip != null ? oldClip : UNCLIPPED);
        // A stroke 2·LABEL_GAP·lw wide reaches LABEL_GAP·lw beyond the patch outline, so with
        // width 2 the lines stop 2 px short of the label.
        BasicStroke gap = new BasicStroke((float) (2 * LABEL_GAP * lw));
        for (AtomView v : new AtomView[] {v1, v2}) {
            if (v.patch != null) {
                free.subtract(v.patch);
                free.subtract(new Area(gap.createStrokedShape(v.patch)));
            }
        }
        // Equal colours need one pass; different ones are drawn twice, each clipped to its atom's
        // side of the perpendicular bisector.
        if (c1.equals(c2)) {
            g.setClip(free);
            drawShapes(g, strokes, strokeTypes, fills, c1);
        } else {
            Area half1 = halfPlane(v1.p, v2.p);
            Area clip1 = new Area(free);
            clip1.intersect(half1);
            g.setClip(clip1);
            drawShapes(g, strokes, strokeTypes, fills, c1);
            Area clip2 = new Area(free);
            clip2.subtract(half1);
            g.setClip(clip2);
            drawShapes(g, strokes, strokeTypes, fills, c2);
        }
        // Clip and stroke are restored; the colour is left as last set.
        g.setClip(oldClip);
        g.setStroke(oldStroke);
    }

    private static void drawShapes(Graphics2D g, List<Shape> strokes, List<Stroke> strokeTypes, List<Shape> fills,
            Color color) {
        g.setColor(color);
        for (int i = 0; i < strokes.size(); i++) {
            g.setStroke(strokeTypes.get(i));
            g.draw(strokes.get(i));
        }
        for (Shape s : fills) {
            g.fill(s);
        }
    }

    /**
     * The half of the plane on the side of {@code a} of the perpendicular bisector of a-c.
     */
    private static Area halfPlane(DPoint3 a, DPoint3 c) {
        double mx = (a.x + c.x) / 2;
        double my = (a.y + c.y) / 2;
        double dx = c.x - a.x;
        double dy = c.y - a.y;
        double len = Math.sqrt(dx * dx + dy * dy);
        // A distance of 1e5 makes the shape a rectangle large enough to cover any drawing on that
        // side.
        double far = 1e5;
        double ux = dx / len * far;
        double uy = dy / len * far;
        GeneralPath path = new GeneralPath();
        // The first and last corners lie on the bisector, the other two far back toward a, so the
        // rectangle covers a's side.
        path.moveTo((float) (mx - uy), (float) (my + ux));
        path.lineTo((float) (mx - uy - ux), (float) (my + ux - uy));
        path.lineTo((float) (mx + uy - ux), (float) (my - ux - uy));
        path.lineTo((float) (mx + uy), (float) (my - ux));
        path.closePath();
        return new Area(path);
    }

    private void paintKnobs(Graphics2D g, MolAtom[] atoms, Map<MolAtom, AtomView> views) {
        // Knob radius is 1.5 line thicknesses; only atoms without a shown symbol and in a visible
        // set get one.
        double r = 1.5 * common.getLineThicknessForScale(scale);
        for (MolAtom atom : atoms) {
            AtomView v = views.get(atom);
            if (v.symbol == null && common.isSetVisible(atom.getSetSeq())) {
                g.setColor(v.color);
                g.fill(new Ellipse2D.Double(v.p.x - r, v.p.y - r, 2 * r, 2 * r));
            }
        }
    }

    //------------------------------------------------------------------ sticks, balls

    /**
     * Paints sticks, ball and stick or space fill models back to front.
     */
    private void paintSolidModel(Graphics2D g, MoleculeGraph m, MolAtom[] atoms, MolBond[] bonds,
            Map<MolAtom, AtomView> views, RenderingStyle style) {
        double tscale = Math.abs(transformations.getTransformMatrix().getScale());
        List<Object> items = new ArrayList<Object>();
        List<DPoint3> depths = new ArrayList<DPoint3>();
        // Space fill draws no bonds and sticks draws no atoms; ball and stick draws both.
        if (style != RenderingStyle.SPACEFILL) {
            for (MolBond b : bonds) {
                AtomView v1 = views.get(b.getAtom1());
                AtomView v2 = views.get(b.getAtom2());
                if (v1 != null && v2 != null) {
                    items.add(b);
                    // A bond is sorted at its midpoint with the smaller z of its two ends.
                    depths.add(new DPoint3((v1.p.x + v2.p.x) / 2, (v1.p.y + v2.p.y) / 2,
                            Math.min(v1.p.z, v2.p.z)));
                }
            }
        }
        if (style != RenderingStyle.STICKS) {
            for (MolAtom atom : atoms) {
                items.add(atom);
                depths.add(new DPoint3(views.get(atom).p));
            }
        }
        DPoint3[] coords = depths.toArray(new DPoint3[0]);
        Object[] labels = items.toArray();
        // Bonds and atoms are sorted together with their depth points; drawing then follows the
        // order of the labels array.
        common.sortByDepth(m, coords, coords.length, labels, null);

        double stick = common.getStickThickness() * scale;
        Stroke oldStroke = g.getStroke();
        for (Object item : labels) {
            if (item instanceof MolBond) {
                MolBond b = (MolBond) item;
                AtomView v1 = views.get(b.getAtom1());
                AtomView v2 = views.get(b.getAtom2());
                double mx = (v1.p.x + v2.p.x) / 2;
                double my = (v1.p.y + v2.p.y) / 2;
                g.setStroke(new BasicStroke((float) stick, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                // Each half of a stick takes its atom's colour, split at the midpoint.
                g.setColor(v1.color);
                g.draw(new Line2D.Double(v1.p.x, v1.p.y, mx, my));
                g.setColor(v2.color);
                g.draw(new Line2D.Double(mx, my, v2.p.x, v2.p.y));
            } else {
                MolAtom atom = (MolAtom) item;
                AtomView v = views.get(atom);
                // Covalent radius times the transform scale; ball and stick scales it further by
                // the ball radius option.
                double r = MolAtom.covalentRadiusOf(atom.getAtno(), 1) * tscale;
                if (style == RenderingStyle.BALLSTICK) {
                    r *= common.getBallRadius();
                }
                Paint oldPaint = g.getPaint();
                // The gradient radius is kept at least 0.5 because RadialGradientPaint rejects a
                // radius that is not positive; the focus moved r/3 up and left gives a highlight,
                // running from the colour fogged toward white, to the colour at 0.7, to a darker
                // colour at the edge.
                g.setPaint(new RadialGradientPaint(new Point2D.Double(v.p.x, v.p.y), (float) Math.max(r, 0.5),
                        new Point2D.Double(v.p.x - r / 3, v.p.y - r / 3), new float[] {0f, 0.7f, 1f},
                        new Color[] {GraphicsUtil.applyFog(v.color, Color.white, 0.7), v.color, v.color.darker()},
                        MultipleGradientPaint.CycleMethod.NO_CYCLE));
                g.fill(new Ellipse2D.Double(v.p.x - r, v.p.y - r, 2 * r, 2 * r));
                g.setPaint(oldPaint);
            }
        }
        g.setStroke(oldStroke);
    }

    //------------------------------------------------------------------ atom texts

    /**
     * Paints the symbol of an atom, its charge, extra labels, R/S label, lone pairs and radicals.
     */
    private void paintAtomTexts(Graphics2D g, int index, AtomView v, MDocument doc,
            ColorCollection cc, CTransform3D t) {
        MolAtom atom = v.atom;
        Point2D center = new Point2D.Double(v.p.x, v.p.y);
        // Any solid style counts as on a ball.
        boolean onBall = !common.getRenderingStyle().lessOrEquals(RenderingStyle.WIREKNOBS);
        // No background patch is painted with a transparent background or over a solid model.
        Color patchColor = (transparent || onBall) ? null : background;
        if (v.symbol != null) {
            // On balls the symbol uses the foreground colour, elsewhere the atom colour.
            v.symbol.paintComponent(center, g, onBall ? cc.getForeground() : v.color, patchColor);
        }
        // Without a symbol a 1×1 rectangle at the atom point is the area that the charge and
        // radicals are placed around.
        Area labelArea = v.patch != null ? v.patch
                : new Area(new Rectangle2D.Double(v.p.x, v.p.y, 1.0, 1.0));

        Area chargeSign = null;
        if (atom.getCharge() != 0 && ChargePainter.isChargeVisible(atom)) {
            // The sign uses the small font and may be circled per option; ChargePositionCalculator
            // then places it beside the label area.
            chargeSign = ChargeSignFactory.createChargeSign(atom.getCharge(), v.fontSettings.getSmallFont(),
                    FontUtil.getFontMetrics(v.fontSettings.getSmallFont(), null).getFontRenderContext(),
                    common.isChargeWithCircle());
            Area positioned = new ChargePositionCalculator(new ChargeContext(atom, t, chargeSign, labelArea))
                    .getPositionedChargeArea();
            g.setColor(v.color);
            g.fill(positioned);
        }

        String labels = atomLabeller.getExtraLabels(atom, index);
        int chiralitySupport = common.getChiralitySupport();
        // A positive chirality option puts the formatted chirality label in front of the other
        // extra labels.
        if (chiralitySupport > 0) {
            StringBuilder sb = new StringBuilder();
            AtomLabeller.appendFormattedChiralityLabelBasedOnOption(sb, atom, new double[2], chiralitySupport);
            labels = sb.toString() + labels;
        }
        if (labels.length() > 0) {
            // Extra labels use 85% of the atom font: 20 pt becomes 17 pt.
            FontSettings extraFonts = FontSettingsFactory.buildFromGraphicalFonts(
                    v.fontSettings.getFont().deriveFont(v.fontSettings.getFont().getSize2D() * 0.85f), null);
            Rectangle2D area = v.symbol != null ? v.symbol.getBounds2D(center)
                    : new Rectangle2D.Double(v.p.x, v.p.y, 1.0, 1.0);
            for (ExtraLabelCalculator.ExtraLabelData data : extraLabelCalculator.buildExtraLabels(atom, labels, cc,
                    area, extraFonts, scale)) {
                TeXGraphicsFactory.getTeXGraphics(data.configuration).paintComponent(data.position, g,
                        data.color, null);
            }
        }

        boolean radical = !AtomProperty.Radical.NO_RADICAL.equals(atom.getRadicalValue());
        boolean lonePairs = common.areLonePairsVisible() && common.areLonePairsAutoCalc();
        if (radical || lonePairs) {
            // With a document the calculator handles lone pairs and radicals, with a lone pair
            // count of 0 unless automatic lone pairs are shown; without a document only radical
            // dots are drawn and lone pairs are left out.
            if (doc != null) {
                LonePairCalculator.calculateLonePairsAndRadicals(g, atom, this,
                        lonePairs ? atom.getLonePairCount() : 0, v.hydrogensShown, labelArea, chargeSign);
            } else if (radical) {
                paintRadicalDots(g, v, labelArea);
            }
        }
    }

    /**
     * Radical electrons of an atom outside a document, as dots above its label.
     */
    private void paintRadicalDots(Graphics2D g, AtomView v, Area labelArea) {
        int count = v.atom.getRadicalCount();
        // Dot radius is 7% of the font size, at least 1: 1.4 for a 20 pt font.
        double r = Math.max(1.0, 0.07 * v.fontSettings.getFont().getSize2D());
        Rectangle2D b = labelArea.getBounds2D();
        double y = b.getMinY() - 2 * r;
        // Dots are 3r apart and centred on the atom, 2r above the label's top: two dots of radius
        // 1.4 sit 2.1 left and right of it.
        double x0 = v.p.x - (count - 1) * 1.5 * r;
        g.setColor(v.color);
        for (int i = 0; i < count; i++) {
            double x = x0 + i * 3 * r;
            g.fill(new Ellipse2D.Double(x - r, y - r, 2 * r, 2 * r));
        }
    }

    /**
     * Bond lengths and E/Z labels at the middle of the bonds, when these are shown.
     */
    private void paintBondTexts(Graphics2D g, MoleculeGraph m, MolBond[] bonds, Map<MolAtom, AtomView> views,
            ColorCollection cc, FontSettings fs) {
        boolean lengths = common.isBondLengthVisible();
        boolean ez = common.isEzVisible();
        // Nothing to write when neither option is on.
        if (!lengths && !ez) {
            return;
        }
        g.setFont(fs.getSmallFont());
        g.setColor(cc.getExtraLabelColor());
        for (MolBond b : bonds) {
            AtomView v1 = views.get(b.getAtom1());
            AtomView v2 = views.get(b.getAtom2());
            if (v1 == null || v2 == null) {
                continue;
            }
            StringBuilder text = new StringBuilder();
            if (lengths) {
                // Two decimals in the default locale.
                text.append(String.format("%.2f", b.getLength()));
            }
            if (ez && b.getType() == 2) {
                EZConfiguration conf = m.getEZStereo(b);
                if (conf == EZConfiguration.E || conf == EZConfiguration.Z) {
                    // E or Z is added in parentheses, after a space when a length is there: "1.34
                    // (E)".
                    text.append(text.length() > 0 ? " " : "").append('(').append(conf.name()).append(')');
                }
            }
            if (text.length() > 0) {
                String s = text.toString();
                Rectangle2D r = fs.getBounds(s, FontType.Small);
                double x = (v1.p.x + v2.p.x) / 2 - r.getWidth() / 2;
                // Centred horizontally, with the baseline raised by the descent plus 2 px above
                // the bond midpoint so the text sits above the bond.
                double y = (v1.p.y + v2.p.y) / 2 - fs.getDescent(s, FontType.Small) - 2;
                g.drawString(s, (float) x, (float) y);
            }
        }
    }

    //------------------------------------------------------------------ S-groups, R-groups

    /**
     * The subscript and superscript of the S-group brackets and the text of the data S-groups.
     */
    private void paintSgroupTexts(Graphics2D g, Molecule mol, ColorCollection cc, FontSettings fs,
            CTransform3D t) {
        for (Sgroup sg : mol.getSgroupArray()) {
            // Hidden S-groups and S-groups without visible brackets get no text; data S-groups
            // draw their data instead.
            if (!sg.isVisible()) {
                continue;
            }
            if (sg instanceof DataSgroup) {
                paintDataSgroup(g, (DataSgroup) sg, cc, fs, t);
                continue;
            }
            List<MBracket> brackets = sg.getBrackets();
            if (brackets == null || brackets.isEmpty() || !sg.isBracketVisible()) {
                continue;
            }
            // Texts go at the last bracket; the colour follows whether the first bracket is
            // selected.
            MBracket last = brackets.get(brackets.size() - 1);
            Color color = sg.getBrackets().get(0).isSelected() ? cc.getSelectionColor() : cc.getForeground();
            g.setColor(color);
            g.setFont(fs.getFont());
            String sub = sg.getSubscript();
            if (sub != null && sub.length() > 0) {
                // The subscript's baseline is one ascent below the bracket's point 2, the
                // superscript's on point 1, both shifted right by a quarter ascent.
                DPoint3 p = last.getPoint(2).getLocation();
                t.transform(p);
                g.drawString(sub, (float) (p.x + fs.getAscent(sub, FontType.Normal) / 4),
                        (float) (p.y + fs.getAscent(sub, FontType.Normal)));
            }
            String sup = sg.getSuperscript();
            if (sup != null && sup.length() > 0) {
                DPoint3 p = last.getPoint(1).getLocation();
                t.transform(p);
                g.drawString(sup, (float) (p.x + fs.getAscent(sup, FontType.Normal) / 4), (float) p.y);
            }
        }
    }

    private void paintDataSgroup(Graphics2D g, DataSgroup dsg, ColorCollection cc, FontSettings fs,
            CTransform3D t) {
        DPoint3 loc = DataSgroupPaintingUtil.calcDataLocation(dsg);
        // Without a data location nothing is drawn.
        if (loc == null) {
            return;
        }
        t.transform(loc);
        int count = dsg.getDataLineCount();
        // A displayed line count of 0 shows every line; otherwise it caps them: 5 lines with 2
        // displayed draw 2.
        if (dsg.getDisplayedLines() != 0 && count > dsg.getDisplayedLines()) {
            count = dsg.getDisplayedLines();
        }
        g.setColor(cc.getForeground());
        g.setFont(fs.getFont());
        double y = loc.y;
        for (int i = 0; i < count; i++) {
            String line = dsg.getLineOnScreen(i);
            g.drawString(line, (float) loc.x, (float) y);
            // Each line moves the baseline down by its own height.
            y += fs.getHeight(line, FontType.Normal);
        }
    }

    /**
     * "R1=" to the left of the members of each R-group.
     */
    private void paintRgroupLabels(Graphics2D g, RgMoleculeGraphIface rg, ColorCollection cc, FontSettings fs) {
        g.setColor(cc.getForeground());
        g.setFont(fs.getFont());
        for (int i = 0; i < rg.getRgroupCount(); i++) {
            Rectangle2D members = null;
            for (int j = 0; j < rg.getRgroupMemberCount(i); j++) {
                MoleculeGraph member = rg.getRgroupMemberG(i, j);
                // Null and empty members add nothing; an R-group with none gets no label.
                if (member == null || member.isEmpty()) {
                    continue;
                }
                BoundCalculationSettings settings = new BoundCalculationSettings();
                settings.setCalcRlogic(false);
                double margin = common.getMarginSize();
                // The margin is set to 0 for the call so the bounds hug the member, then restored.
                common.setMarginSize(0);
                Rectangle2D r = boundProvider.getSimpleBoundsFor(member, settings);
                common.setMarginSize(margin);
                if (members == null) {
                    members = r;
                } else {
                    // All members of one R-group are united into one rectangle.
                    members.add(r);
                }
            }
            if (members != null) {
                String label = rg.getRgroupDisplayLabel(i) + "=";
                Rectangle2D r = fs.getBounds(label, FontType.Normal);
                // The label's right edge is half an ascent left of the members and its baseline
                // half an ascent below their middle.
                g.drawString(label, (float) (members.getX() - r.getWidth() - fs.getAscent(label, FontType.Normal) / 2),
                        (float) (members.getCenterY() + fs.getAscent(label, FontType.Normal) / 2));
            }
        }
    }

    /**
     * The registry number of a structure read from an RDfile, below the structure.
     */
    private void paintRegno(Graphics2D g, MoleculeGraph graph, ColorCollection cc, FontSettings fs) {
        String[] regno = MoleculePaintingUtil.decodeRegno(graph);
        // No registry number, nothing drawn.
        if (regno == null) {
            return;
        }
        BoundCalculationSettings settings = new BoundCalculationSettings();
        settings.setCalcRlogic(false);
        // An empty graph has no bounds; the text then starts at the screen point of the model
        // origin.
        Rectangle2D bounds = graph.isEmpty() ? null : boundProvider.getSimpleBoundsFor(graph, settings);
        g.setColor(cc.getForeground());
        g.setFont(fs.getFont());
        double x;
        double y;
        if (bounds == null) {
            DPoint3 origin = new DPoint3();
            transformations.transform(origin);
            x = origin.x;
            y = origin.y;
        } else {
            x = bounds.getX();
            y = bounds.getMaxY();
        }
        for (String line : regno) {
            // Each line's baseline moves down by its ascent, so the first line starts just below
            // the structure's bottom edge.
            y += fs.getAscent(line, FontType.Normal);
            g.drawString(line, (float) x, (float) y);
        }
    }

    /**
     * Draws a text in bold with its upper left corner at the given point.
     */
    private static StringPainter createStringPainter(final FontSettings fs, final Color color) {
        return new StringPainter() {
            @Override
            public void drawString(Graphics2D g, String str, int x, int y) {
                g.setColor(color);
                g.setFont(fs.getBoldFont());
                // Adding the ascent turns the given y, the top of the text, into the baseline.
                g.drawString(str, x, y + fs.getAscent(str, FontType.Bold));
            }
        };
    }
}
