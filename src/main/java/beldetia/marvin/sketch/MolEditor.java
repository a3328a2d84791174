package beldetia.marvin.sketch;

import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.struc.MDocument;
import beldetia.struc.MSelectionDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.SelectionMolecule;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;

/**
 * The editing canvas: it holds the molecule being edited and its selection, paints the molecule
 * with its {@link MolPainter} and hands the mouse events to the current {@link SketchMode}.
 * <p>
 * The selection is kept twice: in the selected flag of the atoms, which the painter shows, and in
 * a {@link SelectionMolecule} of the selected atoms and the bonds between them, the main graph of
 * the selection document. {@link #selectAtom} keeps the two in step.
 * <p>
 * The molecule is centred in the canvas. With auto scale on (the default) it is drawn as large as
 * it fits, but not larger than the default scale; otherwise at the scale set.
 */
public class MolEditor extends JComponent {

    private static final long serialVersionUID = -3538744134985232017L;

    /**
     * An atom is hit within this part of the bond length, but at least within MIN_HIT_RADIUS
     * pixels.
     */
    private static final double HIT_RADIUS = 0.3;
    private static final double MIN_HIT_RADIUS = 6;

    private final MolPainter painter;
    private Molecule mol = new Molecule();
    private SelectionMolecule selection = new SelectionMolecule();
    private MSelectionDocument selectionDocument = new MSelectionDocument(selection);
    private SketchMode sketchMode = null;
    private double scale = MolPainterCommon.DEFAULT_PAINT_SCALE;
    private boolean autoScale = true;
    /** What the molecule was last placed for: null if it is to be placed anew. */
    private Molecule placedMol = null;
    private final Dimension placedSize = new Dimension();
    private int placedDispopts = 0;

    public MolEditor(MolPainter painter) {
        this.painter = painter;
        new MDocument(mol);
        setLayout(null);
        setFocusable(true);
        MouseAdapter ma = new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                requestFocusInWindow();
                if (sketchMode != null && !e.isPopupTrigger()) {
                    sketchMode.mousePressed(e);
                }
            }

            @Override
            public void mouseDragged(MouseEvent e) {
                if (sketchMode != null) {
                    sketchMode.mouseDragged(e);
                }
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                if (sketchMode != null && !e.isPopupTrigger()) {
                    sketchMode.mouseReleased(e);
                }
            }

            @Override
            public void mouseClicked(MouseEvent e) {
                if (sketchMode != null) {
                    sketchMode.mouseClicked(e);
                }
            }
        };
        addMouseListener(ma);
        addMouseMotionListener(ma);
    }

    public MolPainter getPainter() {
        return painter;
    }

    public Molecule getMol() {
        return mol;
    }

    /**
     * Shows a molecule for editing. It gets a document if it has none; the selection is taken
     * from the selected flags of its atoms.
     */
    public void setMol(Molecule m) {
        if (m.getDocument() == null) {
            new MDocument(m);
        }
        mol = m;
        takeSelection();
        if (sketchMode != null) {
            sketchMode.reset();
        }
        repaint();
    }

    public SelectionMolecule getSelectionMolecule() {
        return selection;
    }

    public MSelectionDocument getSelectionDocument() {
        return selectionDocument;
    }

    /**
     * Selects an atom: sets its flag and adds it to the selection with its bonds to the atoms
     * selected already.
     */
    public static void selectAtom(MolAtom a, SelectionMolecule sel) {
        a.setSelected(true);
        if (sel.indexOf(a) < 0) {
            sel.add(a, true);
        }
    }

    /**
     * Deselects every atom.
     */
    public void clearSelection() {
        MoleculeGraph graph = mol.getGraphUnion();
        for (int i = 0; i < graph.getAtomCount(); i++) {
            graph.getAtom(i).setSelected(false);
        }
        takeSelection();
        repaint();
    }

    /**
     * Builds the selection anew from the selected flags of the atoms.
     */
    private void takeSelection() {
        selection = new SelectionMolecule();
        selectionDocument = new MSelectionDocument(selection);
        MoleculeGraph graph = mol.getGraphUnion();
        for (int i = 0; i < graph.getAtomCount(); i++) {
            if (graph.getAtom(i).isSelected()) {
                selectAtom(graph.getAtom(i), selection);
            }
        }
    }

    public SketchMode getSketchMode() {
        return sketchMode;
    }

    /**
     * Makes a mode the current one; the work of the former mode is dropped.
     */
    public void setSketchMode(SketchMode mode) {
        if (sketchMode != null && sketchMode != mode) {
            sketchMode.reset();
        }
        sketchMode = mode;
        repaint();
    }

    public double getScale() {
        return scale;
    }

    /**
     * Sets the scale, the screen length of a C-C bond; auto scale is switched off.
     */
    public void setScale(double scale) {
        this.scale = scale;
        autoScale = false;
        repaint();
    }

    public boolean isAutoScale() {
        return autoScale;
    }

    public void setAutoScale(boolean autoScale) {
        this.autoScale = autoScale;
        placedMol = null;
        repaint();
    }

    /**
     * Edits the label of an atom in place. The plain editor has no label editor and does
     * nothing.
     */
    public void editAtomLabel(MolAtom atom) {
    }

    /**
     * Tells the editor that its molecule was edited: it is placed anew when painted next.
     */
    public void moleculeChanged() {
        placedMol = null;
        repaint();
    }

    /**
     * Places the molecule in the canvas: sets the painter to the size of the canvas and the
     * scale, which auto scale computes first. The place is kept while the molecule, the size of
     * the canvas, the display options and the scale stay, so the molecule does not move when
     * atoms are selected.
     */
    public void placeMolecule() {
        Dimension size = getSize();
        int dispopts = painter.getCommon().getDispopts();
        if (placedMol == mol && placedSize.equals(size) && placedDispopts == dispopts
                && Math.abs(painter.getScale() - scale) < 1e-9) {
            return;
        }
        placedMol = mol;
        placedSize.setSize(size);
        placedDispopts = dispopts;
        painter.setCentralized(true);
        painter.setScreen(size);
        painter.setBoundsFor(mol, false, false);
        if (autoScale && mol.getAtomCount() > 0 && size.width > 0 && size.height > 0) {
            double max = painter.maxScale(size);
            if (max > 0 && !Double.isInfinite(max)) {
                scale = Math.min(max, MolPainterCommon.DEFAULT_PAINT_SCALE);
            }
        }
        painter.setScale(scale);
    }

    /**
     * @return the place of an atom in the canvas, as the molecule was placed last
     */
    public Point getScreenPoint(MolAtom a) {
        return painter.getGraphicalPointCalculator().calcGP(a.getX(), a.getY(), a.getZ());
    }

    /**
     * @return the atom nearest to a point of the canvas, or null if no atom is that near
     */
    public MolAtom findAtom(int x, int y) {
        placeMolecule();
        double r = Math.max(MIN_HIT_RADIUS, scale * HIT_RADIUS);
        MolAtom found = null;
        MoleculeGraph graph = mol.getGraphUnion();
        for (int i = 0; i < graph.getAtomCount(); i++) {
            MolAtom a = graph.getAtom(i);
            Point p = painter.getGraphicalPointCalculator().calcGP(a.getX(), a.getY(), a.getZ());
            double d = p.distance(x, y);
            if (d <= r) {
                r = d;
                found = a;
            }
        }
        return found;
    }

    @Override
    protected void paintComponent(Graphics g) {
        Graphics2D g2 = (Graphics2D) g;
        g2.setColor(painter.getBackground());
        g2.fillRect(0, 0, getWidth(), getHeight());
        placeMolecule();
        painter.paintDocument(g2, mol.getDocument(), null);
        if (sketchMode != null) {
            sketchMode.paint(g2);
        }
    }
}
