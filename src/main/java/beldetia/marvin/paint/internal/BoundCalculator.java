/*
 * Computes the rectangle a molecule graph covers once transformed and painted. calculateBounds
 * picks the atoms to measure, either all of them or cached ones, and expands reactions and
 * R-groups into separate graphs for calculateGraphsBounds. That method grows the bounds field
 * through addRectBounds with data S-group labels, document objects, S-group bonds, no-structure
 * labels, the absolute-stereo label, atoms, R-logic text and registration numbers. It then falls
 * back to the transformed origin and pads by a scaled margin; bounds and atoms are rewritten by
 * each call, so concurrent calculations on one instance would share them.
 */
package beldetia.marvin.paint.internal;

import beldetia.common.util.tex.FontType;
import beldetia.marvin.paint.internal.fontsettings.FontSettings;
import beldetia.marvin.paint.internal.texgraphics.TeXGraphics;
import beldetia.marvin.paint.internal.texgraphics.TeXGraphicsConfiguration;
import beldetia.marvin.paint.internal.texgraphics.TeXGraphicsFactory;
import beldetia.marvin.paint.internal.util.sgroup.SgroupBondContainer;
import beldetia.marvin.paint.internal.util.sgroup.SgroupBondEntity;
import beldetia.marvin.paint.internal.util.sgroup.SgroupBondUtil;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MObjectContainer;
import beldetia.struc.MSelectionDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.NoStructure;
import beldetia.struc.RgMolecule;
import beldetia.struc.RgMoleculeGraphIface;
import beldetia.struc.RxnMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.SgroupType;
import beldetia.struc.graphics.MBracket;
import beldetia.struc.graphics.MChemicalStruct;
import beldetia.struc.sgroup.DataSgroup;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

class BoundCalculator {
    /**
     * Extremes in the order min x, min y, max x, max y; the mins start at the largest double and
     * the maxes at its negative, so any real coordinate replaces them. addObjectBounds clones it
     * per object, keeping these values for the next one.
     */
    private static final double[] EXTREMAL_MIN_MAX_ARRAY = new double[]{Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};

    private final MolPainterCommon painter;
    private final AtomLabeller atomLabeller;
    private final ExtraLabelCalculator extraLabelCalculator;
    private BoundCalculationSettings calcSettings = new BoundCalculationSettings();

    /**
     * Union of every rectangle added so far; null until the first one, and cleared at the start of
     * each calculation.
     */
    private Rectangle2D bounds = null;
    /**
     * Kept across calls while atom caching is on; created in calculateBounds and filled by
     * addAtomBounds.
     */
    private BorderAtomCache atomCache = null;
    /**
     * Atoms that addAtomBounds measures, chosen by calculateBounds or set directly by the nested
     * calculator in addAbsStereoBounds.
     */
    private MolAtom[] atoms = null;

    BoundCalculator(MolPainterCommon painter, BoundCalculationSettings calcSettings, AtomLabeller atomLabeller, ExtraLabelCalculator extraLabelCalculator){
        this.painter = painter;
        this.calcSettings = calcSettings;
        this.atomLabeller = atomLabeller;
        this.extraLabelCalculator = extraLabelCalculator;
    }

    /**
     * A null graph gives an empty rectangle at the origin; any other graph must be a
     * SelectionMolecule or a Molecule, since resetSgroupXStates casts it.
     */
    Rectangle2D calculateBounds(MoleculeGraph graph, CTransform3D transform, double scale, FontSettings fontMetrics){
        this.bounds = null;
        if (graph == null) {
            return new Rectangle2D.Double(0, 0, 0, 0);
        }
        this.atoms = null;
        resetSgroupXStates(graph);

        // With caching on and a valid cache, only the atoms stored by the previous call are
        // measured; if any of them has left the graph, every atom of the graph is measured
        // instead.
        if (calcSettings.isCacheAtoms()) {
            if (atomCache != null && atomCache.isValid()) {
                atoms = atomCache.getAtoms().toArray(new MolAtom[]{});

                for (MolAtom atom : atoms) {
                    if (!graph.contains(atom)) {
                        atoms = graph.getAtomArray();
                        break;
                    }
                }

                // Emptied after its atoms are copied out, so addAtomBounds can register fresh
                // atom-to-bounds pairs for the next call.
                atomCache.reset();
            } else {
                // First use or an invalid cache: start a new one and measure all atoms, which
                // addAtomBounds then records in it.
                atomCache = new BorderAtomCache();
                atoms = graph.getAtomArray();
            }
        } else {
            atoms = graph.getAtomArray();
        }

        // Null for a graph that is not a Molecule; the graph alone is then measured below.
        List<MoleculeGraph> graphs = collectGraphs(graph);
        if (graphs != null) {
            if (graph instanceof MObjectContainer &&
                    !(graph instanceof RgMolecule) &&
                    calcSettings.isCalcDoc() &&
                    !graphs.contains(graph)) {
                //RgMolecule is excluded from this logic
                graphs.add(graph);
            }
            return calculateGraphsBounds(graphs.toArray(new MoleculeGraph[0]), transform, scale, fontMetrics);
        } else {
            return calculateGraphsBounds(new MoleculeGraph[]{graph}, transform, scale, fontMetrics);
        }
    }

    /**
     * Per-graph labels, objects and the absolute-stereo label come first, then atoms of all graphs
     * together, and only then R-logic and registration-number text, which are placed relative to
     * the bounds gathered so far. The margin comes last so it pads the whole box.
     */
    private Rectangle2D calculateGraphsBounds(MoleculeGraph[] graphs, CTransform3D transform, double scale, FontSettings fontMetrics){
        bounds = null;
        fontMetrics = getFontSettingsOrDefault(fontMetrics);
        for (int i = 0; i < graphs.length; i++) {
            MoleculeGraph graph = graphs[i];

            resetSgroupXStates(graph);

            addMoleculeSgroupBounds(graph, transform, fontMetrics);
            // Objects are added when document calculation is on and the graph has a document, or
            // whenever the graph is an MObjectContainer; collectObjects limits the latter to
            // brackets if document calculation is off.
            if (
                    ((graph.getDocument() != null) && calcSettings.isCalcDoc())||
                            graph instanceof MObjectContainer
            ) {
                addDocumentBounds(transform, graph, scale, fontMetrics);
            }

            if (calcSettings.isCalcAbs() && graph.isAbsStereo()) {
                addAbsStereoBounds(fontMetrics, graph, transform, scale);
            }
        }


        // Runs once over all graphs, each atom being matched to the first graph that contains it.
        addAtomBounds(graphs, transform, fontMetrics, scale);
        if (calcSettings.isCalcRlogic()) {
            addRlogicBounds(graphs, fontMetrics);
        }

        String[] regNo = graphs.length  != 0 ? MoleculePaintingUtil.decodeRegno(graphs[0]) : null;
        if (regNo != null) {
            // With nothing else measured, the box is the union of the text bounds of each
            // registration-number line and of the string "fq".
            if (bounds == null) {
                for (int i = 0; i < regNo.length; i++) {
                    addRectBounds(fontMetrics.getBounds(regNo[i], FontType.Normal));
                }
                addRectBounds(fontMetrics.getBounds("fq", FontType.Normal));
            } else {
                // Otherwise the box grows downward by the ascent of "f": a box at y 0 and 100
                // high, with an ascent of 12, becomes 112 high.
                addRectBounds(new Rectangle2D.Double(bounds.getX(), bounds.getY(), bounds.getWidth(), bounds.getHeight() + fontMetrics.getAscent("f", FontType.Normal)));
            }
        }

        // isEmpty is also true for zero width or zero height, so a flat box is replaced too, by a
        // zero-size box at the transformed origin.
        if (bounds == null || bounds.isEmpty()) {
            DPoint3 point = new DPoint3();
            transform.transform(point);
            bounds = new Rectangle2D.Double(point.x, point.y, 0, 0);
        }

        addMarginBounds(scale);
        return bounds;
    }

    /**
     * Reaction components are collected as reactants, agents, then products, followed by the
     * R-group root and members of the graph itself; if nothing was collected the graph alone is
     * returned, so the list never comes back empty.
     */
    private List<MoleculeGraph> collectGraphs(MoleculeGraph parentGraph){
        if (parentGraph == null || !(parentGraph instanceof Molecule)) {
            return null;
        }

        List<MoleculeGraph> list = new ArrayList<>();
        RxnMolecule reaction = RxnMolecule.getReaction(parentGraph);
        if (reaction != null) {
            addReactionGraphs(list, reaction);
        }
        if (parentGraph instanceof RgMoleculeGraphIface) {
            addRgroupGraphs(list, (RgMoleculeGraphIface) parentGraph);
        }

        if (list.isEmpty()) {
            list.add(parentGraph);
        }

        return list;
    }

    private void addReactionGraphs(List<MoleculeGraph> list, RxnMolecule reaction) {
        for (Molecule react : reaction.getReactants()) {
            addMoleculeGraphs(list, react);
        }
        for (Molecule ag : reaction.getAgents()) {
            addMoleculeGraphs(list, ag);
        }
        for (Molecule prod : reaction.getProducts()) {
            addMoleculeGraphs(list, prod);
        }
    }

    private void addMoleculeGraphs(List<MoleculeGraph> list, Molecule mol) {
        if (mol instanceof RgMoleculeGraphIface) {
            addRgroupGraphs(list, (RgMoleculeGraphIface)mol);
        } else {
            list.add(mol);
        }
    }

    private void addRgroupGraphs(List<MoleculeGraph> list, RgMoleculeGraphIface rgroupIface) {
        Molecule rootG = (Molecule) rgroupIface.getRootG();
        if (rootG != null && !rootG.isEmpty()) {
            list.add(rgroupIface.getRootG());
        }
        // R-group members are only collected when the 0x4000000 display option is set
        for (int i = 0; i < rgroupIface.getRgroupCount() && (painter.getDispopts() & 0x4000000) != 0; i++) {
            for (int k = 0; k < rgroupIface.getRgroupMemberCount(i); k++) {
                MoleculeGraph rGraph = rgroupIface.getRgroupMemberG(i, k);
                if (rGraph != null && !rGraph.isEmpty()) {
                    list.add(rGraph);
                }
            }
        }
    }

    private void resetSgroupXStates(MoleculeGraph graph) {
        if (graph instanceof SelectionMolecule) {
            return;
        }

        Sgroup[] array = ((Molecule) graph).getSgroupArray();
        for (Sgroup sg: array) {
            // x-state 3 is turned back to 2
            if (sg.getXState() == 3) {
                sg.setXState(2);
            }
        }
    }

    /**
     * Measures the graph with a nested calculator whose absolute-stereo and document flags are
     * off, so it cannot recurse here, and with the painter margin at zero so the graph box is
     * unpadded; it gets the atoms directly and builds no cache.
     */
    private void addAbsStereoBounds(FontSettings fontMetrics, MoleculeGraph graph, CTransform3D t, double scale) {
        BoundCalculationSettings settings = new BoundCalculationSettings();
        settings.setCalcAbs(false);
        settings.setCalcDoc(false);
        double oldMargin = painter.getMarginSize();
        painter.setMarginSize(0);
        BoundCalculator calc = new BoundCalculator(painter, settings, atomLabeller, extraLabelCalculator);
        calc.atoms = graph.getAtomArray();
        Rectangle2D graphBounds = calc.calculateGraphsBounds(new MoleculeGraph[]{graph}, t, scale, fontMetrics);

        // The painter margin is shared, so it is restored before the outer calculation adds its
        // own margin.
        painter.setMarginSize(oldMargin);

        TeXGraphicsConfiguration absTeXGraphicsStr = new TeXGraphicsConfiguration(null, "\\bold{Absolute}", fontMetrics);
        TeXGraphics absTeXStr = TeXGraphicsFactory.getTeXGraphics(absTeXGraphicsStr);
        Rectangle2D absBounds = absTeXStr.getBounds2D(new Point2D.Double());

        // A negative determinant means a mirroring transform, which flips the label to the other
        // side; a zero determinant gives 0, leaving the box at max y.
        double mirror = Math.signum(t.determinant());

        // Right-aligned to the graph and offset by twice the label height: with max y 100 and a
        // label 10 high the box starts at y 120; mirrored with min y 0, at y -20.
        double graphY = mirror < 0 ? graphBounds.getMinY() : graphBounds.getMaxY();
        addRectBounds(new Rectangle2D.Double(graphBounds.getMaxX()-absBounds.getWidth(), graphY + mirror * 2*absBounds.getHeight(), absBounds.getWidth(), absBounds.getHeight()));
    }

    private void addMoleculeSgroupBounds(MoleculeGraph graph, CTransform3D t, FontSettings fontMetrics) {
        if (graph instanceof Molecule) {
            Molecule molecule = (Molecule) graph;
            addDataSgroupBounds(molecule, fontMetrics, t);
        }
    }

    private void addDocumentBounds(CTransform3D t, MoleculeGraph graph, double scale, FontSettings fontMetrics) {
        addObjectBounds(t, graph);
        addSgroupBondBounds(graph.getDocument(), t, scale);
        addNoStructureBounds(graph.getDocument(), fontMetrics, t);
    }

    /**
     * Each no-structure label is laid out as TeX text at its transformed location.
     */
    private void addNoStructureBounds(MDocument document, FontSettings fontMetrics, CTransform3D t){
        List<NoStructure> noList = NoStructure.getAllFromDocument(document);

        for (NoStructure noStr : noList) {
            TeXGraphicsConfiguration noStrStr = new TeXGraphicsConfiguration(null, noStr.getLabel(), fontMetrics);
            TeXGraphics teXGraphics = TeXGraphicsFactory.getTeXGraphics(noStrStr);
            DPoint3 pos = noStr.getLocation();
            t.transform(pos);
            Rectangle2D noGraphBounds = teXGraphics.getBounds2D(pos.toPoint2D());
            addRectBounds(noGraphBounds);
        }
    }

    private void addObjectBounds(CTransform3D t, MoleculeGraph graph) {
        List<MObject> list = collectObjects(graph);

        for (MObject obj : list) {
            // Chemical-structure objects and objects the painter would not show are skipped.
            if (obj instanceof MChemicalStruct || !painter.isVisibleObject(obj, graph.getDocument())) {
                continue;
            }
            double[] extremes = EXTREMAL_MIN_MAX_ARRAY.clone();
            obj.updateBoundingRect(extremes, t);
            addCoordinateBounds(extremes[0], extremes[1], extremes[2], extremes[3]);
        }
    }

    /**
     * Document calculation on: all objects of the graph's document, or of the graph itself when it
     * has none but is a container. Off: only the brackets of a container graph. Otherwise an empty
     * list.
     */
    private List<MObject> collectObjects(MoleculeGraph graph){
        if (graph.getDocument() != null && calcSettings.isCalcDoc()) {
            return graph.getDocument().getAllObjects();
        } else if (graph instanceof MObjectContainer && calcSettings.isCalcDoc()) {
            return ((MObjectContainer) graph).getAllObjects();
        } else if (graph instanceof MObjectContainer && !calcSettings.isCalcDoc()) {
            return collectBracketObjects(graph);
        }
        return new ArrayList<>();
    }

    private List<MObject> collectBracketObjects(MoleculeGraph graph) {
        List<MObject> list = new ArrayList<>();
        for (MObject o : ((MObjectContainer) graph).getAllObjects()) {
            if (o instanceof MBracket) {
                list.add(o);
            }
        }
        return list;
    }

    private void addMarginBounds(double scale) {
        // The margin scales with the absolute scale over 18, so a margin size of 0.5 at scale 36
        // pads each side by 1. The padded box is unioned in, so a negative margin leaves the
        // bounds unchanged.
        double margin = painter.getMarginSize() * Math.abs(scale / 18.0);
        Rectangle2D rect = new Rectangle2D.Double(
                bounds.getX()-margin,
                bounds.getY()-margin,
                bounds.getWidth()+margin*2,
                bounds.getHeight()+margin*2);
        bounds.add(rect.getBounds2D());
    }

    /**
     * Null atoms add nothing, and atoms outside every graph are skipped. Registering relies on
     * calculateBounds having created atomCache whenever caching is on.
     */
    private void addAtomBounds(MoleculeGraph[] graphs, CTransform3D t, FontSettings fontMetrics, double scale) {
        //atoms includes molecule, reaction parts, rgroup
        if (atoms == null) {
            return;
        }
        for (int i = 0; i < atoms.length; i++) {
            MoleculeGraph graph = findGraphContaining(atoms[i], graphs);
            if (graph == null) {
                continue;
            }
            AtomBoundCalculator calculator = new AtomBoundCalculator(atoms[i],
                    graph,
                    t,
                    fontMetrics,
                    painter,
                    atomLabeller,
                    extraLabelCalculator,
                    calcSettings.isTemplate(), //isTemplate
                    scale
            );

            AtomToBoundPair pair = new AtomToBoundPair(atoms[i], calculator.calculateBounds());
            if (calcSettings.isCacheAtoms()) {
                atomCache.registerAtom(pair);
            }
            addRectBounds(pair.getBounds());
        }
    }

    /**
     * Linear search in array order, so when graphs share an atom the earliest wins.
     */
    private MoleculeGraph findGraphContaining(MolAtom atom, MoleculeGraph[] graphs) {
        for (MoleculeGraph graph : graphs) {
            if (graph.contains(atom)) {
                return graph;
            }
        }
        return null;
    }

    private void addDataSgroupBounds(Molecule molecule, FontSettings fontMetrics, CTransform3D t) {
        // For an RgMolecule whose R-group definitions are hidden only the root's S-groups are
        // scanned; otherwise the molecule's own.
        Molecule molecule2D = getDisplayRoot(molecule);
        for(int i=0; i<molecule2D.getSgroupCount(); i++) {

            if(molecule2D.getSgroup(i).getSgroupType().equals(SgroupType.DATA)) {

                addDataSgroupLabelBounds(fontMetrics, t, (DataSgroup) molecule2D.getSgroup(i));
            }
        }
    }

    /**
     * The label box is shifted by the data location, transformed unless the transform is null.
     */
    private void addDataSgroupLabelBounds(FontSettings fontMetrics, CTransform3D t, DataSgroup dsg) {
        Rectangle2D dataLabelBounds = DataSgroupPaintingUtil.getDoublePreciseDataLabelBounds(dsg, fontMetrics);
        DPoint3 loc = DataSgroupPaintingUtil.calcDataLocation(dsg);
        if(t!=null)
            t.transform(loc);
        dataLabelBounds.setRect(dataLabelBounds.getX()+loc.x, dataLabelBounds.getY()+loc.y, dataLabelBounds.getWidth(), dataLabelBounds.getHeight());
        addRectBounds(dataLabelBounds);
    }

    private Molecule getDisplayRoot(Molecule molecule) {
        Molecule molVisible2D = null;
        if(molecule instanceof RgMolecule && !painter.isRgDefinitionVisible())
            molVisible2D = ((RgMolecule)molecule).getRoot();
        else
            molVisible2D = molecule;
        return molVisible2D;
    }

    /**
     * Nothing is added when no container is built. In a selection document only selected entities
     * count. Each entity array, read as min x, min y, max x, max y, becomes a rectangle sized by
     * the differences.
     */
    private void addSgroupBondBounds(MDocument document, CTransform3D transform, double scale) {
        SgroupBondContainer container = SgroupBondUtil.initBondContainerFromDocument(document, transform, painter);
        if (container != null) {
            for (SgroupBondEntity entity : container) {
                if (document instanceof MSelectionDocument && entity.isSelected() || !(document instanceof MSelectionDocument)) {
                    double[] boundingRectangle = entity.getBoundingRectangle(transform,
                            painter.getLineThicknessForScale(scale));

                    addRectBounds(new Rectangle2D.Double(
                            boundingRectangle[0],
                            boundingRectangle[1],
                            boundingRectangle[2]-boundingRectangle[0],
                            boundingRectangle[3]-boundingRectangle[1]));
                }
            }
        }
    }

    private FontSettings getFontSettingsOrDefault(FontSettings fontMetrics) {
        FontSettings ret = fontMetrics;
        if (ret == null) {
            //fall back to the painter's base font settings
            ret = painter.getBaseFontSettings();
        }
        return ret;
    }

    private void addRectBounds(Rectangle2D rect) {
        if (bounds == null) {
            // The first rectangle is copied, so later unions never change the caller's object.
            bounds = new Rectangle2D.Double(rect.getX(), rect.getY(), rect.getWidth(), rect.getHeight());
        } else {
            bounds.add(rect);
        }
    }

    private void addCoordinateBounds(double xMin, double yMin, double xMax, double yMax) {
        // Extremes 2, 3, 8, 7 give x 2, y 3, width 6, height 4.
        addRectBounds(new Rectangle2D.Double(xMin, yMin, xMax - xMin, yMax - yMin));
    }

    /**
     * Only when the painter shows R-logic: the first graph that is, or whose parent is, an R-group
     * graph with an R-group sizes the text. Its box sits its own width left of the bounds and
     * below them: bounds at x 10, max y 50 and a 30 by 8 box give x -20, y 58. Nothing is added
     * without prior bounds.
     */
    private void addRlogicBounds(MoleculeGraph[] graphs, FontSettings fontMetrics) {
        Rectangle2D rlogicBound = null;

        if (painter.isRLogicVisible()) {
            RLogicPainter rlogicPainter = new RLogicPainter(bounds, fontMetrics);
            for (MoleculeGraph graph : graphs) {
                if (graph instanceof RgMoleculeGraphIface && ((RgMoleculeGraphIface) graph).getRgroupCount() > 0) {
                    rlogicBound = rlogicPainter.getRlogicBounds((RgMoleculeGraphIface) graph);
                    break;
                }
                if (graph.getParent() instanceof RgMoleculeGraphIface && ((RgMoleculeGraphIface) graph.getParent()).getRgroupCount() > 0) {
                    rlogicBound = rlogicPainter.getRlogicBounds((RgMoleculeGraphIface) graph.getParent());
                    break;
                }
            }

            if (rlogicBound != null && bounds != null) {
                addRectBounds(new Rectangle2D.Double(bounds.getX()-rlogicBound.getWidth(),
                        bounds.getMaxY() + rlogicBound.getHeight(),
                        rlogicBound.getWidth(), rlogicBound.getHeight()));
            }
        }
    }


}
