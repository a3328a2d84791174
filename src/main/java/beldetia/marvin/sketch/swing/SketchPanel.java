package beldetia.marvin.sketch.swing;

import beldetia.calculations.clean.Cleaner;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.marvin.common.swing.CommonActions;
import beldetia.marvin.common.swing.MolButton;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.io.formats.fasta.DictionaryUtil;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.RectangleSelectSM;
import beldetia.marvin.sketch.SketchMode;
import beldetia.marvin.sketch.tool.LabelEditorSM;
import beldetia.marvin.swing.BasicActions;
import beldetia.marvin.swing.MAction;
import beldetia.marvin.swing.action.SelectAllAction;
import beldetia.marvin.util.text.EncodingUtil;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.JApplet;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

/**
 * The structure panel of the sketcher: the molecule on an editing canvas ({@link SketchCanvas})
 * in a scroll pane, with the "M" button above it. The panel puts itself into the content pane of
 * the root pane it gets.
 * <p>
 * The canvas starts with rectangle selection ({@link RectangleSelectSM}); a double click on an
 * atom edits its label in place ({@link LabelEditorSM}). Labels may name the abbreviation groups
 * of {@link #getAbbrevGroup}. The panel keeps the molecule after each of its own edits (a new
 * molecule, a label, a clean, the structure actions of the menu, cut and paste) for undo and
 * redo. The "M" button moves the canvas into a window of its own and back.
 * <p>
 * Parameters, besides those of {@link MolPanel}:
 * <ul>
 * <li>mol: the molecule shown first, in any recognized format; it may be URI encoded after the
 * "@javascript-URI-encoded@" prefix;</li>
 * <li>molFormat: the format of the mol parameter, recognized if not given;</li>
 * <li>imageSaveURL: where {@link #actionPerformed} posts the image of the molecule to;</li>
 * <li>imageShowURL: the page shown after the image was posted.</li>
 * </ul>
 */
public class SketchPanel extends MolPanel implements ActionListener, BasicActions.SelectAllListener {

    private static final long serialVersionUID = -8154420812590394277L;

    /** Loader flag: the molecule loaded becomes the piece, not the molecule of the panel. */
    private static final long LOAD_PIECE = 0x20000L;

    /** Action command of posting the image, followed by the image format ("postimgPNG"). */
    private static final String POST_IMAGE = "postimg";

    /** Free space around the molecule when it is larger than the view, in pixels. */
    private static final int MARGIN = 20;

    /** The abbreviation groups, one a line: name, atoms, bonds and attachment atom. */
    private static final String ABBREV_GROUPS = "abbrevgroups.dict";

    private static int totalInstanceNumber = 0;
    private static int liveInstanceNumber = 0;

    private final JApplet applet;
    private final int dim;
    private final SketchCanvas canvas;
    private final JScrollPane scrollPane;
    private final JPanel toolBarArea = new JPanel(new BorderLayout());
    private final MolButton mButton = new MolButton("M", MolButton.TWOSTATE);
    private JFrame window;
    private SketchMode previousMode = null;
    private volatile Molecule piece = null;
    private final LinkedList<Molecule> undoList = new LinkedList<Molecule>();
    private final LinkedList<Molecule> redoList = new LinkedList<Molecule>();
    /** A copy of the molecule as it was after the last edit. */
    private Molecule lastState;
    private Map<String, String[]> abbrevGroups = null;
    private boolean destroyed = false;
    private MAction selectAllAction = null;

    /**
     * @param applet the applet the panel is shown in, or null
     * @param dim the dimension (2 or 3) molecules without coordinates are cleaned in
     * @param winmode 1 to start with the canvas in its own window, any other value to start with
     *        it in the panel
     * @param rootPane the root pane the panel is put into, or null
     * @param window the window of the canvas in window mode, or null to create one when needed
     */
    public SketchPanel(JApplet applet, int dim, int winmode, JRootPane rootPane, JFrame window) {
        super(applet);
        this.applet = applet;
        this.dim = dim;
        this.window = window;
        synchronized (SketchPanel.class) {
            totalInstanceNumber++;
            liveInstanceNumber++;
        }
        canvas = new SketchCanvas(this, getPainterCommon());
        canvas.setSketchMode(new RectangleSelectSM(canvas));
        scrollPane = new JScrollPane(canvas);
        setLayout(new BorderLayout());
        add(scrollPane, BorderLayout.CENTER);
        JToolBar bar = new JToolBar();
        bar.setFloatable(false);
        bar.add(mButton);
        toolBarArea.add(bar, BorderLayout.WEST);
        add(toolBarArea, BorderLayout.NORTH);
        if (applet instanceof MouseListener) {
            mButton.addMouseListener((MouseListener) applet);
        } else {
            mButton.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseReleased(MouseEvent e) {
                    setWinmode(mButton.isSelected());
                }
            });
        }
        getSaveImageTool().setImageSaveURL(toURL(getParameter("imageSaveURL")));
        getSaveImageTool().setImageShowURL(toURL(getParameter("imageShowURL")));
        if (rootPane != null) {
            Container c = rootPane.getContentPane();
            c.setLayout(new BorderLayout());
            c.add(this, BorderLayout.CENTER);
        }
        lastState = canvas.getMol().cloneMoleculeWithDocument();
        if (winmode == 1) {
            setWinmode(true);
        }
    }

    private URL toURL(String s) {
        if (s == null) {
            return null;
        }
        try {
            return applet != null ? new URL(applet.getDocumentBase(), s) : new URL(s);
        } catch (MalformedURLException e) {
            getErrorDisplay().error("Invalid URL " + s, e);
            return null;
        }
    }

    public static synchronized int getTotalInstanceNumber() {
        return totalInstanceNumber;
    }

    public static synchronized int getLiveInstanceNumber() {
        return liveInstanceNumber;
    }

//--------------------------- MOLPANEL --------------------------

    @Override
    public int getMolCount() {
        return 1;
    }

    @Override
    public MDocument getDocument(int index) {
        return index == 0 ? canvas.getMol().getDocument() : null;
    }

    /**
     * Shows a molecule for editing; molecules without coordinates are cleaned.
     */
    @Override
    public void updateMol(int index, Molecule mol) {
        setMolecule(mol);
    }

    @Override
    protected boolean isSketcher() {
        return true;
    }

    /**
     * Records the structure action as an edit.
     */
    @Override
    protected void molChanged(int index) {
        recordEdit();
    }

    /**
     * Copies the molecule and empties the canvas.
     */
    public void doCut() {
        doCopy();
        setMolecule(new Molecule());
    }

    /**
     * Adds the molecule on the clipboard, or the piece if the clipboard is empty, to the right of
     * the molecule of the panel.
     */
    public void doPaste() {
        Molecule m = null;
        try {
            m = getMolFromClipboard();
            if (m == null && piece != null) {
                m = piece.cloneMoleculeWithDocument();
            }
        } catch (IOException e) {
            getErrorDisplay().error("Cannot paste the clipboard", e);
        }
        if (m == null) {
            return;
        }
        prepare(m);
        Molecule mol = canvas.getMol();
        MoleculeGraph graph = mol.getGraphUnion();
        if (graph.getAtomCount() > 0) {
            double right = Double.NEGATIVE_INFINITY;
            for (int i = 0; i < graph.getAtomCount(); i++) {
                right = Math.max(right, graph.getAtom(i).getX());
            }
            double left = Double.POSITIVE_INFINITY;
            for (int i = 0; i < m.getAtomCount(); i++) {
                left = Math.min(left, m.getAtom(i).getX());
            }
            for (int i = 0; i < m.getAtomCount(); i++) {
                MolAtom a = m.getAtom(i);
                a.setXYZ(a.getX() + right - left + 2 * MolBond.CCLENGTH, a.getY(), a.getZ());
            }
        }
        mol.fuse(m);
        canvas.setMol(mol);
        recordEdit();
    }

    /**
     * Selects every atom.
     */
    public void doSelectAll() {
        MoleculeGraph graph = canvas.getMol().getGraphUnion();
        for (int i = 0; i < graph.getAtomCount(); i++) {
            MolEditor.selectAtom(graph.getAtom(i), canvas.getSelectionMolecule());
        }
        canvas.repaint();
    }

    /**
     * Builds the popup menu of {@link MolPanel} with cut, paste and select all after copy.
     */
    @Override
    protected JPopupMenu createPopupMenu() {
        JPopupMenu popup = super.createPopupMenu();
        CommonActions ca = getCommonActions();
        if (selectAllAction == null) {
            selectAllAction = new SelectAllAction(BasicActions.getResourceBundle(BasicActions.class.getName()), this);
        }
        MAction[] actions = {ca.getCutAction(), ca.getPasteAction(), selectAllAction};
        for (int i = 0; i < actions.length; i++) {
            Component c = actions[i].addTo(popup, MAction.AUTORM | MAction.NO_MNEMONIC | MAction.IN_POPUP);
            popup.remove(c);
            popup.insert(c, 1 + i);
        }
        return popup;
    }

    /**
     * Paints the molecule only while the canvas is in its own window; otherwise the canvas
     * covers the panel.
     */
    @Override
    protected void paintComponent(Graphics g) {
        if (scrollPane.getParent() != this) {
            super.paintComponent(g);
        } else {
            g.setColor(getBackground());
            g.fillRect(0, 0, getWidth(), getHeight());
        }
    }

    @Override
    public void destroy() {
        if (!destroyed) {
            destroyed = true;
            synchronized (SketchPanel.class) {
                liveInstanceNumber--;
            }
        }
        setWinmode(false);
        if (window != null) {
            window.dispose();
        }
        super.destroy();
    }

//--------------------------- EDITOR --------------------------

    public MolEditor getEditor() {
        return canvas;
    }

    public SketchCanvas getCanvas() {
        return canvas;
    }

    /**
     * @return the current sketch mode of the canvas
     */
    public SketchMode getTool() {
        return canvas.getSketchMode();
    }

    /**
     * Makes a mode the current one of the canvas.
     *
     * @param mode the mode
     * @param clearSelection whether the atoms are deselected first
     * @param temporary whether the mode ends with {@link #restoreSketchMode()}, which brings back
     *        the current one
     * @param requestFocus whether the canvas takes the keyboard focus
     * @param repaint whether the panel is repainted
     */
    public void setSketchMode(SketchMode mode, boolean clearSelection, boolean temporary,
            boolean requestFocus, boolean repaint) {
        SketchMode old = canvas.getSketchMode();
        if (clearSelection) {
            canvas.clearSelection();
        }
        canvas.setSketchMode(mode);
        previousMode = temporary ? old : null;
        if (requestFocus) {
            canvas.requestFocusInWindow();
        }
        if (repaint) {
            repaint();
        }
    }

    /**
     * Ends a temporary sketch mode: the mode that was current before it comes back.
     */
    public void restoreSketchMode() {
        if (previousMode != null) {
            SketchMode m = previousMode;
            previousMode = null;
            setSketchMode(m, false, false, true, true);
        }
    }

    /**
     * Opens the label editor over an atom.
     */
    public void editAtomLabel(MolAtom atom) {
        LabelEditorSM sm = new LabelEditorSM(this, atom);
        setSketchMode(sm, true, true, false, true);
        sm.open();
    }

    /**
     * Shows the tool bar of a sketch mode above the canvas, or removes it.
     *
     * @param toolBar the tool bar, or null
     */
    public void setEditorToolBar(JComponent toolBar) {
        BorderLayout layout = (BorderLayout) toolBarArea.getLayout();
        if (layout.getLayoutComponent(BorderLayout.CENTER) != null) {
            toolBarArea.remove(layout.getLayoutComponent(BorderLayout.CENTER));
        }
        if (toolBar != null) {
            toolBarArea.add(toolBar, BorderLayout.CENTER);
        }
        toolBarArea.revalidate();
        toolBarArea.repaint();
    }

    /**
     * Returns a new molecule of an abbreviation group: a superatom S-group of all its atoms,
     * named after the group, with one attachment point. The groups are read from the
     * abbrevgroups.dict resource beside this class.
     *
     * @param name the name of the group, such as "Ph"
     * @return the molecule, or null if there is no group of that name
     */
    public Molecule getAbbrevGroup(String name) {
        String[] row = getAbbrevGroups().get(name);
        if (row == null) {
            return null;
        }
        Molecule mol = new Molecule();
        mol.setName(name);
        SuperatomSgroup sgroup = new SuperatomSgroup(mol);
        sgroup.setSubscript(name);
        try {
            DictionaryUtil.readResidue(mol, sgroup, row[0], row[1], new String[] {row[2]});
        } catch (MolFormatException e) {
            getErrorDisplay().error("Wrong abbreviation group " + name, e);
            return null;
        }
        Cleaner.clean(mol, 2, null);
        mol.valenceCheck();
        return mol;
    }

    private synchronized Map<String, String[]> getAbbrevGroups() {
        if (abbrevGroups == null) {
            abbrevGroups = new HashMap<String, String[]>();
            InputStream in = SketchPanel.class.getResourceAsStream(ABBREV_GROUPS);
            if (in == null) {
                getErrorDisplay().error("The abbreviation groups (" + ABBREV_GROUPS + ") are missing", null);
                return abbrevGroups;
            }
            try {
                BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                try {
                    String line;
                    while ((line = r.readLine()) != null) {
                        String[] f = line.split("\t");
                        if (!line.startsWith("#") && f.length == 4) {
                            abbrevGroups.put(f[0], new String[] {f[1], f[2], f[3]});
                        }
                    }
                } finally {
                    r.close();
                }
            } catch (IOException e) {
                getErrorDisplay().error("Cannot read the abbreviation groups", e);
            }
        }
        return abbrevGroups;
    }

//--------------------------- MOLECULE --------------------------

    /**
     * Imports a molecule and shows it.
     *
     * @param s the molecule in any recognized format
     * @param title the name the molecule gets, or null to keep its own
     */
    public void setMol(String s, String title) {
        try {
            Molecule m = MolImporter.importMol(s);
            if (title != null) {
                m.setName(title);
            }
            setMolecule(m);
        } catch (MolFormatException e) {
            getErrorDisplay().error("Cannot import the molecule", e);
        }
    }

    private void setMolecule(final Molecule m) {
        prepare(m);
        onEdt(new Runnable() {
            public void run() {
                canvas.setMol(m);
                recordEdit();
                setScrollbars();
            }
        });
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
     * @return the piece: the molecule last set by the loader to be pasted, or null
     */
    public Molecule getPiece() {
        return piece;
    }

    /**
     * Starts the mol parameter loading in the loader.
     */
    public void startPreload() {
        String s = EncodingUtil.decodeJs(getParameter("mol"));
        if (s != null) {
            startLoader(s, getParameter("molFormat"), 0, false);
        }
    }

    /**
     * Imports a molecule in a thread of its own and shows it, or makes it the piece.
     *
     * @param s the molecule
     * @param format its format and import options ("format:options"), or null or "" to
     *        recognize it
     * @param flags 0x20000 to make the molecule the piece, 0 to show it
     * @param wait whether the call returns only after the molecule was loaded; a molecule to
     *        show is shown on the event dispatch thread, so that thread must not wait for it
     */
    public void startLoader(final String s, final String format, final long flags, boolean wait) {
        Thread loader = new Thread("SketchPanel loader") {
            @Override
            public void run() {
                try {
                    Molecule m = MolImporter.importMol(s, format == null || format.length() == 0 ? null : format);
                    if ((flags & LOAD_PIECE) != 0) {
                        prepare(m);
                        piece = m;
                    } else {
                        setMolecule(m);
                    }
                } catch (MolFormatException e) {
                    getErrorDisplay().error("Cannot import the molecule", e);
                }
            }
        };
        loader.start();
        if (wait) {
            try {
                loader.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

//--------------------------- UNDO --------------------------

    /**
     * Records the molecule after an edit: the state before it becomes the last undo step, and
     * the redo steps are dropped.
     */
    public void recordEdit() {
        undoList.push(lastState);
        redoList.clear();
        lastState = canvas.getMol().cloneMoleculeWithDocument();
        repaint();
        canvas.moleculeChanged();
    }

    /**
     * Takes back the last edit.
     */
    public void undo() {
        restoreState(undoList, redoList);
    }

    /**
     * Makes the last edit taken back again.
     */
    public void redo() {
        restoreState(redoList, undoList);
    }

    /**
     * Shows the state on top of <code>from</code>, keeping the current one on <code>to</code>;
     * nothing happens if <code>from</code> is empty.
     */
    private void restoreState(final LinkedList<Molecule> from, final LinkedList<Molecule> to) {
        onEdt(new Runnable() {
            public void run() {
                if (!from.isEmpty()) {
                    to.push(lastState);
                    lastState = from.pop();
                    canvas.setMol(lastState.cloneMoleculeWithDocument());
                    setScrollbars();
                }
            }
        });
    }

    /**
     * Cleans the molecule in 2D with the clean options of the user settings.
     */
    public void clean2D() {
        onEdt(new Runnable() {
            public void run() {
                doClean(2);
            }
        });
    }

    /**
     * Cleans the molecule in 3D with the clean options of the user settings.
     */
    public void clean3D() {
        onEdt(new Runnable() {
            public void run() {
                doClean(3);
            }
        });
    }

//--------------------------- VIEW --------------------------

    /**
     * @return the scale: the screen length of a C-C bond
     */
    public double getScale() {
        onEdt(new Runnable() {
            public void run() {
                canvas.placeMolecule();
            }
        });
        return canvas.getScale();
    }

    /**
     * Sets the scale, the screen length of a C-C bond; auto scale is switched off.
     */
    public void setScale(final double scale) {
        onEdt(new Runnable() {
            public void run() {
                canvas.setScale(scale);
                setScrollbars();
            }
        });
    }

    public boolean getAutoScale() {
        return canvas.isAutoScale();
    }

    /**
     * Switches auto scale on or off: with it on, the molecule is shown as large as it fits in
     * the canvas, but not larger than the default scale.
     */
    public void setAutoScale(final boolean auto) {
        onEdt(new Runnable() {
            public void run() {
                canvas.setAutoScale(auto);
                setScrollbars();
            }
        });
    }

    /**
     * Sizes the canvas to the molecule at the scale set, so the scroll bars show when it is
     * larger than the view. With auto scale the canvas fills the view.
     */
    public void setScrollbars() {
        Dimension d = new Dimension(1, 1);
        if (!canvas.isAutoScale()) {
            canvas.placeMolecule();
            Rectangle b = canvas.getPainter().getBounds();
            d = new Dimension(b.width + 2 * MARGIN, b.height + 2 * MARGIN);
        }
        canvas.setPreferredSize(d);
        scrollPane.revalidate();
        scrollPane.repaint();
    }

    public MolButton getMButton() {
        return mButton;
    }

    /**
     * Moves the canvas into a window of its own, or back into the panel.
     */
    public void setWinmode(boolean on) {
        boolean inWindow = scrollPane.getParent() != this;
        if (on == inWindow) {
            return;
        }
        if (on) {
            if (window == null) {
                window = new JFrame("Sketch");
                window.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
                window.addWindowListener(new WindowAdapter() {
                    @Override
                    public void windowClosing(WindowEvent e) {
                        setWinmode(false);
                    }
                });
            }
            remove(scrollPane);
            window.getContentPane().add(scrollPane, BorderLayout.CENTER);
            window.setSize(Math.max(getWidth(), 400), Math.max(getHeight(), 300));
            window.setVisible(true);
        } else {
            window.getContentPane().remove(scrollPane);
            window.setVisible(false);
            add(scrollPane, BorderLayout.CENTER);
        }
        mButton.setSelected(on);
        revalidate();
        repaint();
    }

//--------------------------- IMAGE --------------------------

    /**
     * Handles "postimg" followed by an image format ("postimgPNG"): the image of the canvas is
     * posted to the image save URL, then the image show URL is shown.
     */
    public void actionPerformed(ActionEvent e) {
        String cmd = e.getActionCommand();
        if (cmd != null && cmd.startsWith(POST_IMAGE)) {
            postImage(cmd.substring(POST_IMAGE.length()).toLowerCase());
        }
    }

    private void postImage(String format) {
        URL url = getSaveImageTool().getImageSaveURL();
        if (url == null) {
            getErrorDisplay().error("No URL to post the image to (parameter imageSaveURL)", null);
            return;
        }
        BufferedImage image = new BufferedImage(Math.max(canvas.getWidth(), 1), Math.max(canvas.getHeight(), 1),
                BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        try {
            canvas.paint(g);
        } finally {
            g.dispose();
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            if (!ImageIO.write(image, format, bytes)) {
                getErrorDisplay().error("Unknown image format " + format, null);
                return;
            }
            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            c.setDoOutput(true);
            c.setRequestMethod("POST");
            c.setRequestProperty("Content-Type", "image/" + format);
            OutputStream out = c.getOutputStream();
            try {
                out.write(bytes.toByteArray());
            } finally {
                out.close();
            }
            if (c.getResponseCode() / 100 != 2) {
                getErrorDisplay().error("Posting the image failed: " + c.getResponseCode() + " " + c.getResponseMessage(), null);
                return;
            }
            c.getInputStream().close();
        } catch (IOException ex) {
            getErrorDisplay().error("Cannot post the image to " + url, ex);
            return;
        }
        URL show = getSaveImageTool().getImageShowURL();
        if (show != null && applet != null && applet.getAppletContext() != null) {
            applet.getAppletContext().showDocument(show, "_blank");
        }
    }
}
