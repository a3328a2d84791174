package beldetia.marvin.view.swing;

import beldetia.calculations.clean.Cleaner;
import beldetia.common.util.MProgressMonitor;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.util.text.EncodingUtil;
import beldetia.marvin.view.MDocStorage;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * The structure panel of the viewer: a grid of cells, each showing the document of one record of
 * its {@link MDocStorage}, with a label, a check box and buttons under the structure and a tool
 * tip over it. Clicking a cell selects it; mouse events reach the listeners of the panel in its
 * coordinates; dragging in a cell zooms, moves or turns its picture as the navigation mode says.
 * The panel can animate its molecules: it then shows the non-empty cells one after another in its
 * whole area.
 * <p>
 * Parameters, besides those of {@link MolPanel}:
 * <ul>
 * <li>rows, cols: the size of the grid; by default one row with a cell for each molecule given,
 * the rows grow to hold all of them;</li>
 * <li>mol: molecules in any recognized format for the cells from the first one on, one record
 * each;</li>
 * <li>cell0, cell1, ...: the molecule of a cell.</li>
 * </ul>
 * Molecule parameters may be URI encoded after the "@javascript-URI-encoded@" prefix.
 * <p>
 * Property changes: "selectedIndex" when a cell is selected, "actionB" when a button is pressed
 * (value "cell,text"), "actionC" when a check box is clicked (value "cell,checked").
 */
public class ViewPanel extends MolPanel {

    private static final long serialVersionUID = 7166014213458931590L;

    /** Frame delay of the animation in milliseconds when none is given. */
    private static final int DEFAULT_FRAME_DELAY = 500;

    private static final Color SELECTED_BORDER = new Color(0x3366cc);
    private static final Color CELL_BORDER = Color.lightGray;

    private final JApplet applet;
    private final int dim;
    private final MDocStorage storage;
    private final ViewHandler viewHandler = new ViewHandler(this);
    private final List<Cell> cells = new ArrayList<Cell>();
    private final ButtonGroup checkBoxGroup = new ButtonGroup();
    private int cols = 1;
    private int selectedIndex = 0;
    private MarvinModule javaScripter = null;
    private String animated = null;
    private Timer animationTimer = null;
    private int frame = 0;

    /**
     * @param applet the applet the panel is shown in, or null
     * @param dim the dimension (2 or 3) molecules without coordinates are cleaned in
     * @param storage the documents to show, or null to start empty
     */
    public ViewPanel(JApplet applet, int dim, MDocStorage storage) {
        super(applet);
        this.applet = applet;
        this.dim = dim;
        this.storage = storage != null ? storage : new MDocStorage();
        setLayout(new GridLayout(0, 1));
    }

//--------------------------- MOLPANEL --------------------------

    /**
     * Initializes the panel as {@link MolPanel#init(int)} does; the first phase 0 creates the
     * cells from the parameters and the storage.
     */
    @Override
    public void init(int phase) {
        super.init(phase);
        if (phase == 0 && cells.isEmpty()) {
            createCells();
        }
    }

    @Override
    public int getMolCount() {
        return cells.size();
    }

    @Override
    public MDocument getDocument(int index) {
        try {
            return storage.getDoc(index, null);
        } catch (MDocStorage.RecordUnavailableException e) {
            return null;
        }
    }

    /**
     * Shows a molecule in a cell.
     *
     * @param index 0-based cell index
     * @param mol the molecule, or null to empty the cell
     */
    @Override
    public void updateMol(int index, Molecule mol) {
        checkIndex(index);
        MDocument doc = null;
        if (mol != null) {
            doc = mol.getDocument() != null ? mol.getDocument() : new MDocument(mol);
        }
        storage.setDoc(index, doc);
        cells.get(index).canvas.repaint();
    }

    @Override
    protected boolean isSketcher() {
        return false;
    }

    @Override
    protected int getCurrentMolIndex() {
        return selectedIndex;
    }

    /**
     * Copies the molecule of the selected cell and empties the cell.
     */
    public void doCut() {
        doCopy();
        updateMol(selectedIndex, null);
    }

    /**
     * Shows the molecule on the clipboard in the selected cell.
     */
    public void doPaste() {
        try {
            Molecule mol = getMolFromClipboard();
            if (mol == null) {
                getErrorDisplay().error("The clipboard holds no molecule", null);
                return;
            }
            prepare(mol);
            updateMol(selectedIndex, mol);
        } catch (IOException e) {
            getErrorDisplay().error("Cannot read the clipboard", e);
        }
    }

    /**
     * Paints the background between the cells; the cells paint themselves.
     */
    @Override
    protected void paintComponent(Graphics g) {
        g.setColor(getBackground());
        g.fillRect(0, 0, getWidth(), getHeight());
    }

//--------------------------- MOLECULES --------------------------

    /**
     * Imports a molecule into a cell. Molecules without coordinates are cleaned.
     *
     * @param pos 0-based cell index; -1 for the selected cell, -2 for the cell after the last
     *        non-empty one (a row of cells is added when there is none)
     * @param molstr the molecule in any recognized format
     * @param options the format and import options ("format:options"), or null to recognize
     *        the format
     */
    public void setM(int pos, String molstr, String options) {
        int index = pos == -1 ? selectedIndex : pos == -2 ? getFirstFreeIndex() : pos;
        if (index == cells.size() && pos == -2) {
            onEdt(new Runnable() {
                public void run() {
                    addCells(cols);
                }
            });
        }
        checkIndex(index);
        try {
            Molecule mol = MolImporter.importMol(molstr, options);
            prepare(mol);
            updateMol(index, mol);
        } catch (MolFormatException e) {
            getErrorDisplay().error("Cannot import the molecule of cell " + index, e);
        }
    }

    /**
     * Selects or deselects all atoms of the molecule of a cell.
     */
    public void selectAllAtoms(int pos, boolean value) {
        Molecule mol = getMol(pos);
        if (mol != null) {
            for (int i = 0; i < mol.getAtomCount(); i++) {
                mol.getAtom(i).setSelected(value);
            }
            molChanged(pos);
        }
    }

    /**
     * Selects or deselects an atom of the molecule of a cell.
     *
     * @param pos 0-based cell index
     * @param idx 0-based atom index
     */
    public void selectAtom(int pos, int idx, boolean value) {
        Molecule mol = getMol(pos);
        if (mol != null && idx >= 0 && idx < mol.getAtomCount()) {
            mol.getAtom(idx).setSelected(value);
            molChanged(pos);
        }
    }

    public ViewHandler getViewHandler() {
        return viewHandler;
    }

//--------------------------- CELLS --------------------------

    public int getCellCount() {
        return cells.size();
    }

    public int getSelectedCellIndex() {
        return selectedIndex;
    }

    /**
     * Selects a cell: the current molecule of copy, cut, paste and the source window.
     */
    public void setSelectedCellIndex(final int index) {
        checkIndex(index);
        int old = selectedIndex;
        selectedIndex = index;
        onEdt(new Runnable() {
            public void run() {
                updateBorders();
            }
        });
        firePropertyChange("selectedIndex", old, index);
    }

    /**
     * @return the text of the label of a cell, "" if it has none
     */
    public String getL(int pos) {
        checkIndex(pos);
        JLabel label = cells.get(pos).label;
        return label != null ? label.getText() : "";
    }

    /**
     * Sets the text of the label under a cell.
     */
    public void setL(final int pos, final String text) {
        checkIndex(pos);
        onEdt(new Runnable() {
            public void run() {
                Cell cell = cells.get(pos);
                if (cell.label == null) {
                    cell.label = new JLabel();
                    cell.addToBar(cell.label, 0);
                }
                cell.label.setText(text != null ? text : "");
            }
        });
    }

    /**
     * @return whether the check box of a cell is checked, false if it has none
     */
    public boolean getC(int pos) {
        checkIndex(pos);
        JCheckBox box = cells.get(pos).checkBox;
        return box != null && box.isSelected();
    }

    /**
     * Checks or unchecks the check box of a cell; a cell without one gets one with no text.
     */
    public void setC(final int pos, final boolean checked) {
        checkIndex(pos);
        onEdt(new Runnable() {
            public void run() {
                JCheckBox box = getCheckBox(pos);
                if (!checked && box.isSelected() && checkBoxGroup.isSelected(box.getModel())) {
                    checkBoxGroup.clearSelection();
                } else {
                    box.setSelected(checked);
                }
            }
        });
    }

    /**
     * Adds a button under a cell.
     *
     * @param pos 0-based cell index
     * @param text the label of the button
     */
    public void setActionB(final int pos, final String text) {
        checkIndex(pos);
        onEdt(new Runnable() {
            public void run() {
                JButton button = new JButton(text);
                button.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        firePropertyChange("actionB", null, pos + "," + text);
                    }
                });
                cells.get(pos).addToBar(button, -1);
            }
        });
    }

    /**
     * Sets the text of the check box of a cell, and whether it belongs to the group of check
     * boxes of which only one can be checked.
     *
     * @param posAndGroup the 0-based cell index shifted left by one, the group flag in bit 0
     * @param text the text of the check box
     */
    public void setActionC(int posAndGroup, final String text) {
        final int pos = posAndGroup >> 1;
        final boolean group = (posAndGroup & 1) != 0;
        checkIndex(pos);
        onEdt(new Runnable() {
            public void run() {
                JCheckBox box = getCheckBox(pos);
                box.setText(text);
                if (group) {
                    checkBoxGroup.add(box);
                } else {
                    checkBoxGroup.remove(box);
                }
            }
        });
    }

    /**
     * @return the tool tip of a cell, "" if it has none
     */
    public String getT(int pos) {
        checkIndex(pos);
        String t = cells.get(pos).canvas.getToolTipText();
        return t != null ? t : "";
    }

    /**
     * Sets the tool tip of a cell; null or "" removes it.
     */
    public void setT(final int pos, final String text) {
        checkIndex(pos);
        onEdt(new Runnable() {
            public void run() {
                cells.get(pos).canvas.setToolTipText(text != null && text.length() > 0 ? text : null);
            }
        });
    }

//--------------------------- SETS --------------------------

    public boolean isAtomSetVisible(int setNum) {
        return getPainterCommon().isSetVisible(setNum);
    }

    /**
     * Shows or hides the atoms of an atom set, and their bonds.
     */
    public void setAtomSetVisible(int setNum, boolean value) {
        MolPainterCommon common = getPainterCommon();
        if (value) {
            common.invisibleSets &= ~(1L << setNum);
        } else {
            common.invisibleSets |= 1L << setNum;
        }
        repaint();
    }

    /**
     * Sets the colour of an atom set, shown when set colouring is enabled.
     */
    public void setAtomSetColor(int setNum, Color color) {
        getPainterCommon().setAtomSetColor(setNum, color);
        repaint();
    }

    /**
     * Sets the colour of a bond set, shown when set colouring is enabled.
     */
    public void setBondSetColor(int setNum, Color color) {
        getPainterCommon().setBondSetColor(setNum, color);
        repaint();
    }

//--------------------------- SCALE --------------------------

    /**
     * @return the scale (screen length of a C-C bond) a cell is painted at: its best scale, but
     *         no more than the default scale; 0 for an empty cell
     */
    public double getTabScale(int pos) {
        return Math.min(getBestTabScale(pos), MolPainterCommon.DEFAULT_PAINT_SCALE);
    }

    /**
     * @return the largest scale at which the molecule of a cell fits the cell, 0 for an empty or
     *         hidden cell
     */
    public double getBestTabScale(int pos) {
        Molecule mol = getMol(pos);
        Dimension size = pos >= 0 && pos < cells.size() ? cells.get(pos).canvas.getSize() : null;
        if (mol == null || mol.getAtomCount() == 0 || size == null || size.width <= 0 || size.height <= 0) {
            return 0;
        }
        MolPainter painter = new MolPainter(getPainterCommon());
        painter.setCentralized(true);
        painter.setScreen(size);
        painter.setBoundsFor(mol, false, false);
        return painter.maxScale(size);
    }

    /**
     * @param pm progress monitor, or null
     * @return the largest scale at which the molecules of all cells fit their cells, 0 if no
     *         cell shows one
     */
    public double getBestTabScale(MProgressMonitor pm) {
        if (pm != null) {
            pm.initProgressMonitor("Cell %k of %M", 0, cells.size());
        }
        double best = 0;
        for (int i = 0; i < cells.size(); i++) {
            double s = getBestTabScale(i);
            if (s > 0 && (best == 0 || s < best)) {
                best = s;
            }
            if (pm != null && !pm.setProgressValue(i + 1)) {
                break;
            }
        }
        return best;
    }

//--------------------------- ANIMATION --------------------------

    /**
     * Starts or stops the animation: the non-empty cells are shown one after another in the whole
     * panel.
     *
     * @param param "off" to stop; "on" to start, or the delay between the frames in milliseconds
     */
    public void animate(String param) {
        if (param == null) {
            return;
        }
        final String p = param.trim();
        if (p.equalsIgnoreCase("off")) {
            onEdt(new Runnable() {
                public void run() {
                    stopAnimation();
                }
            });
            return;
        }
        final int delay = p.equalsIgnoreCase("on") ? DEFAULT_FRAME_DELAY : Integer.parseInt(p);
        animated = p;
        onEdt(new Runnable() {
            public void run() {
                stopAnimation();
                animationTimer = new Timer(delay, new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        frame = nextFrame(frame);
                        layoutCells();
                    }
                });
                frame = nextFrame(cells.size() - 1);
                layoutCells();
                animationTimer.start();
            }
        });
    }

    /**
     * @return the animation set by {@link #animate(String)}, also when it has been switched off;
     *         null if none was set
     */
    public String getAnimated() {
        return animated;
    }

    private void stopAnimation() {
        if (animationTimer != null) {
            animationTimer.stop();
            animationTimer = null;
            layoutCells();
        }
    }

    /**
     * @return the index of the next non-empty cell after a cell, in a cycle; the given one if no
     *         other is non-empty
     */
    private int nextFrame(int index) {
        for (int i = 1; i <= cells.size(); i++) {
            int k = (index + i) % cells.size();
            if (getMol(k) != null && getMol(k).getAtomCount() > 0) {
                return k;
            }
        }
        return Math.max(0, Math.min(index, cells.size() - 1));
    }

//--------------------------- JAVASCRIPT --------------------------

    /**
     * Runs a script in the page of the applet through the JavaScripter module.
     *
     * @param s the script after a three character prefix, as "js:mouseEvent('leftClick')"
     */
    public void js(String s) {
        if (applet == null) {
            return;
        }
        synchronized (this) {
            if (javaScripter == null) {
                javaScripter = (MarvinModule) MarvinModule.load("view.JavaScripter", null);
                javaScripter.modfunc(getErrorDisplay());
                javaScripter.modfunc(applet);
            }
        }
        javaScripter.modfunc(s);
    }

//--------------------------- HELPERS --------------------------

    /**
     * Creates the cells from the parameters and the storage.
     */
    private void createCells() {
        int rows = parseCount(getParameter("rows"));
        int c = parseCount(getParameter("cols"));
        TreeMap<Integer, Molecule> given = new TreeMap<Integer, Molecule>();
        String s = EncodingUtil.decodeJs(getParameter("mol"));
        if (s != null) {
            List<Molecule> mols = importRecords(s);
            for (int i = 0; i < mols.size(); i++) {
                given.put(i, mols.get(i));
            }
        }
        for (int i = 0; i < rows * c || getParameter("cell" + i) != null; i++) {
            String src = EncodingUtil.decodeJs(getParameter("cell" + i));
            if (src != null) {
                try {
                    given.put(i, MolImporter.importMol(src));
                } catch (MolFormatException e) {
                    getErrorDisplay().error("Cannot import the molecule of cell " + i, e);
                }
            }
        }
        int count = Math.max(storage.getSize(), given.isEmpty() ? 1 : given.lastKey() + 1);
        if (c == 0) {
            c = rows > 0 ? (count + rows - 1) / rows : count;
        }
        cols = c;
        addCells(Math.max(rows, (count + c - 1) / c) * c);
        for (Map.Entry<Integer, Molecule> e : given.entrySet()) {
            prepare(e.getValue());
            updateMol(e.getKey(), e.getValue());
        }
    }

    private List<Molecule> importRecords(String s) {
        List<Molecule> mols = new ArrayList<Molecule>();
        try {
            MolImporter mi = new MolImporter(new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8)), null);
            try {
                Molecule mol;
                while ((mol = mi.read()) != null) {
                    mols.add(mol);
                }
            } finally {
                mi.close();
            }
        } catch (IOException e) {
            getErrorDisplay().error("Cannot import the molecules of the mol parameter", e);
        }
        return mols;
    }

    private static int parseCount(String s) {
        try {
            return s != null ? Math.max(0, Integer.parseInt(s.trim())) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Cleans a molecule without coordinates in the dimension of the panel.
     */
    private void prepare(Molecule mol) {
        if (mol.getDim() == 0 && mol.getAtomCount() > 0) {
            Cleaner.clean(mol, dim, dim == 3 ? getUserSettings().getClean3dOpts() : getUserSettings().getClean2dOpts());
        }
    }

    /**
     * @return the index of the cell after the last non-empty one
     */
    private int getFirstFreeIndex() {
        int i = cells.size();
        while (i > 0 && (getMol(i - 1) == null || getMol(i - 1).getAtomCount() == 0)) {
            i--;
        }
        return i;
    }

    private void addCells(int n) {
        for (int i = 0; i < n; i++) {
            cells.add(new Cell());
        }
        layoutCells();
    }

    /**
     * Puts the cells in the grid, or, while animating, the cell of the frame in the whole panel.
     */
    private void layoutCells() {
        removeAll();
        if (animationTimer != null) {
            setLayout(new GridLayout(1, 1));
            add(cells.get(frame));
        } else {
            setLayout(new GridLayout(0, cols));
            for (Cell cell : cells) {
                add(cell);
            }
        }
        updateBorders();
        revalidate();
        repaint();
    }

    /**
     * Marks the selected cell when there are several.
     */
    private void updateBorders() {
        for (int i = 0; i < cells.size(); i++) {
            boolean marked = i == selectedIndex && cells.size() > 1 && animationTimer == null;
            cells.get(i).setBorder(BorderFactory.createLineBorder(marked ? SELECTED_BORDER : CELL_BORDER, 2));
        }
    }

    private JCheckBox getCheckBox(final int pos) {
        final Cell cell = cells.get(pos);
        if (cell.checkBox == null) {
            cell.checkBox = new JCheckBox();
            cell.checkBox.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    firePropertyChange("actionC", null, pos + "," + cell.checkBox.isSelected());
                }
            });
            cell.addToBar(cell.checkBox, cell.label != null ? 1 : 0);
        }
        return cell.checkBox;
    }

    private void checkIndex(int index) {
        if (index < 0 || index >= cells.size()) {
            throw new IllegalArgumentException("Invalid cell index " + index + ", the panel has " + cells.size() + " cells");
        }
    }

    /**
     * A cell: the structure, and under it a bar with the label, the check box and the buttons
     * (hidden while empty).
     */
    private class Cell extends JPanel {

        private static final long serialVersionUID = -4021373926000398413L;

        final CellCanvas canvas = new CellCanvas(this);
        final JPanel bar = new JPanel(new FlowLayout(FlowLayout.CENTER, 4, 0));
        JLabel label = null;
        JCheckBox checkBox = null;

        Cell() {
            super(new BorderLayout());
            add(canvas, BorderLayout.CENTER);
            add(bar, BorderLayout.SOUTH);
            bar.setVisible(false);
        }

        void addToBar(JComponent c, int index) {
            bar.add(c, index);
            bar.setVisible(true);
            revalidate();
            repaint();
        }
    }

    /**
     * Paints the document of a cell, selects the cell when pressed, hands the mouse events on to
     * the listeners of the panel, and changes the view of the cell as the mouse is dragged in it.
     */
    private class CellCanvas extends JComponent {

        private static final long serialVersionUID = 2204632563227389961L;

        private final Cell cell;
        private Point dragFrom = null;
        private Point pressedAt = null;

        CellCanvas(Cell cell) {
            this.cell = cell;
            setPreferredSize(new Dimension(200, 160));
            addMouseListener(new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent e) {
                    int i = cells.indexOf(CellCanvas.this.cell);
                    if (i >= 0 && i != selectedIndex) {
                        setSelectedCellIndex(i);
                    }
                    dragFrom = e.getPoint();
                    pressedAt = e.getPoint();
                    forward(e);
                }

                @Override
                public void mouseReleased(MouseEvent e) {
                    int i = cells.indexOf(CellCanvas.this.cell);
                    if (i >= 0 && SwingUtilities.isLeftMouseButton(e)) {
                        releaseView(i, pressedAt, e.getPoint(), getSize());
                    }
                    forward(e);
                }

                @Override
                public void mouseClicked(MouseEvent e) {
                    forward(e);
                }
            });
            addMouseMotionListener(new MouseMotionAdapter() {
                @Override
                public void mouseDragged(MouseEvent e) {
                    int i = cells.indexOf(CellCanvas.this.cell);
                    if (i >= 0 && SwingUtilities.isLeftMouseButton(e)) {
                        dragView(i, dragFrom, e.getPoint(), getSize());
                    }
                    dragFrom = e.getPoint();
                }
            });
        }

        private void forward(MouseEvent e) {
            ViewPanel.this.dispatchEvent(SwingUtilities.convertMouseEvent(this, e, ViewPanel.this));
        }

        @Override
        protected void paintComponent(Graphics g) {
            int i = cells.indexOf(cell);
            if (i >= 0) {
                paintDocument((Graphics2D) g, i, new Rectangle(0, 0, getWidth(), getHeight()));
            }
        }
    }
}
