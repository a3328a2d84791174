/*
 * Drives the sketcher applet end to end: each test calls start, which launches the host with the
 * benzoic acid SMILES as the mol parameter plus any extra parameters, finds the host's frame and
 * the applet inside it, and waits until the molecule has loaded. Tests then call the applet's
 * public methods from the test thread, and send synthetic mouse and key events to its canvas on
 * the event dispatch thread through onEdt. Results are read back through getters and re-imported
 * with MolImporter. The frame and sketch fields are shared by start, the helpers and close, which
 * shuts the window after each test; without a display every test is skipped.
 */
package beldetia.marvin.applet;

import beldetia.formats.MolImporter;
import beldetia.marvin.sketch.swing.SketchCanvas;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

/**
 * The sketcher applet started by the applet host, with its public methods called as the page
 * calls them.
 */
class JMSketchTest {

    /**
     * Seven carbons and two oxygens; start and the undo test expect the loaded sketch to report
     * these 9 heavy atoms.
     */
    private static final String BENZOIC_ACID = "c1ccc(cc1)C(=O)O";

    /**
     * Set by start from a showing frame titled JMSketch; it stays null when start was skipped, so
     * close then does nothing.
     */
    private JFrame frame;
    /**
     * The applet is taken as the first component of the frame's content pane.
     */
    private JMSketch sketch;

    /** Starts the sketcher in the host and waits until the mol parameter is shown. */
    private void start(String... params) throws Exception {
        // Skips the test instead of failing it when no display exists, since the host opens a real
        // window.
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
        // Two slots come before the extra parameters: the applet class name, then the mol
        // parameter. For example, one extra parameter gives an array of 3 with that parameter at
        // index 2.
        String[] args = new String[params.length + 2];
        args[0] = JMSketch.class.getName();
        args[1] = "mol=" + BENZOIC_ACID;
        System.arraycopy(params, 0, args, 2, params.length);
        AppletHost.main(args);
        // Every frame of the process is scanned; if several match, the last one found is kept.
        for (Frame f : Frame.getFrames()) {
            if (f.isShowing() && f instanceof JFrame && "JMSketch".equals(f.getTitle())) {
                frame = (JFrame) f;
                sketch = (JMSketch) frame.getContentPane().getComponent(0);
            }
        }
        // The molecule may load after main returns, so this polls up to 100 times at 50 ms (about
        // five seconds) and stops once any atom appears. The assertion after it fails if nothing
        // loaded in that time.
        for (int i = 0; i < 100 && sketch.getAtomCount() == 0; i++) {
            Thread.sleep(50);
        }
        assertEquals(9, sketch.getAtomCount());
    }

    @AfterEach
    void close() throws Exception {
        if (frame != null) {
            // Closing goes through a WINDOW_CLOSING event, so the frame's own close handling runs
            // as when a user closes it. invokeAndWait returns only after that handling has run.
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
                }
            });
        }
    }

    private SketchCanvas canvas() {
        return sketch.getPanel().getCanvas();
    }

    /**
     * Blocks until the block has run on the event thread; an assertion error thrown inside comes
     * back wrapped in an InvocationTargetException and still fails the test.
     */
    private void onEdt(Runnable r) throws Exception {
        SwingUtilities.invokeAndWait(r);
    }

    /**
     * Parses a string in any format MolImporter recognizes and counts its atoms, so an export is
     * checked by reading it back.
     */
    private static int atomCount(String s) throws Exception {
        return MolImporter.importMol(s).getAtomCount();
    }

    @Test
    void theMolParameterIsDrawn() throws Exception {
        start();
        // Painting goes into an off-screen image, so the check does not depend on where the real
        // window is or how large it is.
        final BufferedImage image = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
        onEdt(new Runnable() {
            public void run() {
                // Sizing the canvas first gives paint a known 400 by 300 area that matches the
                // image.
                canvas().setSize(400, 300);
                Graphics2D g = image.createGraphics();
                canvas().paint(g);
                g.dispose();
            }
        });
        // Counts pixels whose colour differs from the top-left corner, which is taken as the
        // background; more than 200 of them means a molecule was drawn, not just a blank fill.
        int drawn = 0;
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                drawn += image.getRGB(x, y) != image.getRGB(0, 0) ? 1 : 0;
            }
        }
        assertTrue(drawn > 200, "drawn pixels: " + drawn);
    }

    @Test
    void getMolWritesMolSmilesAndMrv() throws Exception {
        start();
        // The molfile form is recognized by its V2000 tag and its M  END terminator.
        String mol = sketch.getMol("mol");
        assertTrue(mol.contains("V2000") && mol.contains("M  END"), mol);
        assertEquals(9, atomCount(mol));
        // SMILES carries no markers to check, so the round trip through the importer is the whole
        // test.
        assertEquals(9, atomCount(sketch.getMol("smiles")));
        String mrv = sketch.getMol("mrv");
        // The mrv export must be CML-style XML holding an atomArray.
        assertTrue(mrv.contains("<cml") && mrv.contains("atomArray"), mrv);
        assertEquals(9, atomCount(mrv));
    }

    @Test
    void setMolThenUndoAndRedo() throws Exception {
        start();
        // Each setMol is an undoable step, so the history here is the start molecule (9 atoms),
        // then CCO (3), then CCCC (4).
        sketch.setMol("CCO");
        assertEquals(3, sketch.getAtomCount());
        sketch.setMol("CCCC");
        assertEquals(4, sketch.getAtomCount());
        sketch.undo();
        assertEquals(3, sketch.getAtomCount());
        sketch.redo();
        assertEquals(4, sketch.getAtomCount());
        // Two undos from CCCC go back past CCO to the molecule of the mol parameter, so that load
        // is the base of the history.
        sketch.undo();
        sketch.undo();
        assertEquals(9, sketch.getAtomCount());
        // An empty string clears the sketch rather than failing to import.
        sketch.setMol("");
        assertTrue(sketch.isEmpty());
    }

    @Test
    void atomsSelectedByIndexAndByRectangleGiveTheSelectedMolecule() throws Exception {
        start();
        sketch.setMol("CCO");
        // The second argument adds to the selection. Atoms 0 and 1 of CCO are the two carbons, so
        // the exported fragment has 2 atoms and the single bond between them.
        sketch.selectAtom(0, true);
        sketch.selectAtom(1, true);
        assertTrue(sketch.isAtomSelected(1));
        assertFalse(sketch.isAtomSelected(2));
        Molecule selected = MolImporter.importMol(sketch.getSelectedMol("mol"));
        assertEquals(2, selected.getAtomCount());
        assertEquals(1, selected.getBondCount());
        // false deselects every atom before the rectangle drag.
        sketch.selectAllAtoms(false);
        assertFalse(sketch.isAtomSelected(0));

        // a rectangle around the last two atoms
        onEdt(new Runnable() {
            public void run() {
                SketchCanvas c = canvas();
                // Placing the molecule first makes getScreenPoint return the positions that the
                // events below will hit.
                c.placeMolecule();
                // The smallest rectangle holding atoms 1 and 2, grown by 5 pixels on each side so
                // both centres lie inside it; the assertion after the drag checks that atom 0
                // stays outside.
                Rectangle r = new Rectangle(c.getScreenPoint(c.getMol().getAtom(1)));
                r.add(c.getScreenPoint(c.getMol().getAtom(2)));
                r.grow(5, 5);
                // A press at the top-left corner, a drag to the middle, a drag to the opposite
                // corner, then a release: the canvas sees a full rubber-band gesture.
                mouse(MouseEvent.MOUSE_PRESSED, r.x, r.y, 1);
                mouse(MouseEvent.MOUSE_DRAGGED, r.x + r.width / 2, r.y + r.height / 2, 0);
                mouse(MouseEvent.MOUSE_DRAGGED, r.x + r.width, r.y + r.height, 0);
                mouse(MouseEvent.MOUSE_RELEASED, r.x + r.width, r.y + r.height, 1);
            }
        });
        assertFalse(sketch.isAtomSelected(0));
        assertTrue(sketch.isAtomSelected(1) && sketch.isAtomSelected(2));
        selected = MolImporter.importMol(sketch.getSelectedMol("mol"));
        assertEquals(2, selected.getAtomCount());
        // Atoms 1 and 2 of CCO are the second carbon and the oxygen, and they export in that
        // order.
        assertEquals("C-O", selected.getAtom(0).getSymbol() + "-" + selected.getAtom(1).getSymbol());
        // a click with Shift adds the atom to the selection, one without it selects only the atom
        onEdt(new Runnable() {
            public void run() {
                Point p = canvas().getScreenPoint(canvas().getMol().getAtom(0));
                // Shift adds atom 0 to the rectangle's selection, so atom 2 stays selected as
                // well.
                click(p, InputEvent.SHIFT_DOWN_MASK);
            }
        });
        assertTrue(sketch.isAtomSelected(0) && sketch.isAtomSelected(2));
        onEdt(new Runnable() {
            public void run() {
                // A plain click on atom 1 replaces the whole selection with that atom.
                click(canvas().getScreenPoint(canvas().getMol().getAtom(1)), 0);
            }
        });
        assertFalse(sketch.isAtomSelected(0) || sketch.isAtomSelected(2));
        assertTrue(sketch.isAtomSelected(1));
        // the atoms of the sketch stay in its molecule
        Molecule mol = sketch.getPanel().getEditor().getMol();
        assertTrue(mol.getAtom(1).getParent() == mol);
    }

    @Test
    void selectedAtomsGetTheHydrogensOfTheSelection() throws Exception {
        start();
        // Atom 0 of this SMILES is the oxygen; exporting just O shows the ring atoms are left out
        // of the selected molecule.
        sketch.setMol("Oc1ccccc1");
        sketch.selectAtom(0, true);
        assertEquals("O", sketch.getSelectedMol("smiles"));
        // the selection handler keeps atom 0 and selects it again
        sketch.setMol("CCCO");
        // With atom 0 kept and atom 1 added, the first two carbons of CCCO export as CC.
        sketch.selectAtom(1, true);
        assertEquals("CC", sketch.getSelectedMol("smiles"));
    }

    /**
     * Sends a press with button 1 down plus the given modifiers, then a release with only the
     * modifiers. No MOUSE_CLICKED event is sent, so the canvas has to act on the press and
     * release.
     */
    private void click(Point p, int mods) {
        canvas().dispatchEvent(new MouseEvent(canvas(), MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
                mods | InputEvent.BUTTON1_DOWN_MASK, p.x, p.y, 1, false, MouseEvent.BUTTON1));
        canvas().dispatchEvent(new MouseEvent(canvas(), MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(),
                mods, p.x, p.y, 1, false, MouseEvent.BUTTON1));
    }

    /**
     * Button 1 is in the modifiers for press, drag and click events and left out of a release,
     * because the button is no longer down then.
     */
    private void mouse(int id, int x, int y, int clicks) {
        int mods = id == MouseEvent.MOUSE_RELEASED ? 0 : InputEvent.BUTTON1_DOWN_MASK;
        canvas().dispatchEvent(new MouseEvent(canvas(), id, System.currentTimeMillis(), mods, x, y, clicks,
                false, MouseEvent.BUTTON1));
    }

    /** Double clicks an atom, types a label into the editor that opens and presses a key. */
    private void editLabel(final int atom, final String label, final int key) throws Exception {
        onEdt(new Runnable() {
            public void run() {
                SketchCanvas c = canvas();
                c.placeMolecule();
                Point p = c.getScreenPoint(c.getMol().getAtom(atom));
                // Two press-release-click rounds, the second with a click count of 2, so the
                // canvas sees a double click on the atom.
                mouse(MouseEvent.MOUSE_PRESSED, p.x, p.y, 1);
                mouse(MouseEvent.MOUSE_RELEASED, p.x, p.y, 1);
                mouse(MouseEvent.MOUSE_CLICKED, p.x, p.y, 1);
                mouse(MouseEvent.MOUSE_PRESSED, p.x, p.y, 2);
                mouse(MouseEvent.MOUSE_RELEASED, p.x, p.y, 2);
                mouse(MouseEvent.MOUSE_CLICKED, p.x, p.y, 2);
                // The label editor is a text pane added inside the canvas, so it is found by
                // searching the canvas's children.
                JTextPane editor = find(c, JTextPane.class);
                assertNotNull(editor, "the label editor is open");
                editor.setText(label);
                // The key press carries no character; Enter commits the label and Escape cancels
                // it, and after either one the editor must be gone.
                editor.dispatchEvent(new KeyEvent(editor, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0,
                        key, KeyEvent.CHAR_UNDEFINED));
                assertEquals(null, find(c, JTextPane.class), "the label editor is closed");
            }
        });
    }

    /**
     * Depth-first: a child's subtree is searched before its later siblings. Returns the first
     * component of the type, or null when none is in the tree.
     */
    private static <T> T find(Container c, Class<T> type) {
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) {
                return type.cast(child);
            }
            if (child instanceof Container) {
                T found = find((Container) child, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    void editedAtomLabelsChangeTheMolecule() throws Exception {
        start();
        sketch.setMol("CCC");
        // Atom 2 of CCC becomes a nitrogen, so the formula goes from C3H8 to C2H7N.
        editLabel(2, "N", KeyEvent.VK_ENTER);
        assertEquals("N", sketch.getAtomSymbol(2));
        assertEquals("C2H7N", sketch.getMolFormula());
        // Escape cancels the edit, so atom 1 keeps its carbon symbol.
        editLabel(1, "O", KeyEvent.VK_ESCAPE);
        assertEquals("C", sketch.getAtomSymbol(1));

        // Ph turns atom 0 into one group atom, so the count stays 3. The formula swaps that CH3
        // for C6H5: C2H7N becomes C7H9N. Expanding the group gives 2 + 6 = 8 heavy atoms.
        editLabel(0, "Ph", KeyEvent.VK_ENTER);
        assertEquals(3, sketch.getAtomCount());
        assertEquals("C7H9N", sketch.getMolFormula());
        Molecule expanded = MolImporter.importMol(sketch.getMol("mol"));
        expanded.expandSgroups();
        assertEquals(8, expanded.getAtomCount());

        // One undo removes the whole group edit and restores the formula from before it.
        sketch.undo();
        assertEquals("C2H7N", sketch.getMolFormula());
    }

    @Test
    void clean2DBendsAStraightChain() throws Exception {
        start();
        sketch.setMol("CCO");
        // SMILES has no coordinates, so the shown molecule must be laid out, with its first bond
        // at the standard carbon–carbon length within 0.05.
        Molecule shown = MolImporter.importMol(sketch.getMol("mol"));
        assertEquals(MolBond.CCLENGTH, shown.getAtom(0).getLocation().distance(shown.getAtom(1).getLocation()), 0.05,
                "a molecule without coordinates is shown cleaned");

        // A molfile with three atoms on a straight line, 0.1 apart.
        sketch.setMol("\n  test\n\n  3  2  0  0  0  0            999 V2000\n"
                + "    0.0000    0.0000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
                + "    0.1000    0.0000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
                + "    0.2000    0.0000    0.0000 O   0  0  0  0  0  0  0  0  0  0  0  0\n"
                + "  1  2  1  0  0  0  0\n  2  3  1  0  0  0  0\nM  END\n");
        sketch.clean2D();
        Molecule mol = MolImporter.importMol(sketch.getMol("mol"));
        assertEquals(MolBond.CCLENGTH, mol.getAtom(0).getLocation().distance(mol.getAtom(1).getLocation()), 0.05);
        // A straight chain would put the ends two bond lengths apart; the assertion requires less
        // than 2.8 between atoms 0 and 2, which the assertion message calls a bend at atom 1.
        assertTrue(mol.getAtom(0).getLocation().distance(mol.getAtom(2).getLocation()) < 2.8, "bent at the middle atom");
        sketch.undo();
        mol = MolImporter.importMol(sketch.getMol("mol"));
        // After undo the assertion expects the straight chain back with its ends two standard bond
        // lengths apart, not the 0.2 of the molfile.
        assertEquals(2 * MolBond.CCLENGTH, mol.getAtom(0).getLocation().distance(mol.getAtom(2).getLocation()), 0.05);
    }

    @Test
    void massFormulaValenceChargeAndRadical() throws Exception {
        start();
        sketch.setMol("CCO");
        // The average mass uses standard atomic weights and the exact mass monoisotopic ones,
        // hence 46.07 against 46.042 for C2H6O.
        assertEquals(46.07, sketch.getMolMass(), 0.01);
        assertEquals(46.042, sketch.getMolExactMass(), 0.001);
        assertEquals("C2H6O", sketch.getMolFormula());
        assertFalse(sketch.hasValenceError());
        // Atom 2 of CCO is the oxygen, which gets a charge of -1.
        sketch.setAtomCharge(2, -1);
        assertEquals(-1, sketch.getAtomCharge(2));
        sketch.setAtomRadicalState(0, 1);
        assertEquals(1, sketch.getAtomRadicalState(0));
        // The second carbon here has five carbon neighbours, more than its valence, which
        // hasValenceError must report.
        sketch.setMol("CC(C)(C)(C)(C)C");
        assertTrue(sketch.hasValenceError());
    }

    @Test
    void setScaleIsTakenAndSwitchesAutoScaleOff() throws Exception {
        start();
        assertTrue(sketch.getAutoScale());
        // setScale runs on a separate thread under a preemptive ten-second limit, so a call that
        // blocks fails the test instead of hanging it.
        assertTimeoutPreemptively(Duration.ofSeconds(10), new org.junit.jupiter.api.function.Executable() {
            public void execute() {
                sketch.setScale(40);
            }
        });
        // The scale is taken exactly, and automatic scaling, on after start, is now off.
        assertEquals(40, sketch.getScale(), 1e-9);
        assertFalse(sketch.getAutoScale());
    }

    @Test
    void theMButtonMovesTheCanvasIntoAWindowAndBack() throws Exception {
        start();
        // The first click moves the canvas into a window other than the host frame, and the second
        // brings it back.
        clickMButton();
        assertNotEquals(frame, SwingUtilities.getWindowAncestor(canvas()));
        clickMButton();
        assertEquals(frame, SwingUtilities.getWindowAncestor(canvas()));
    }

    private void clickMButton() throws Exception {
        onEdt(new Runnable() {
            public void run() {
                AbstractButton m = sketch.getPanel().getMButton();
                // Press and release at (2,2), inside the button's bounds, with button 1 down only
                // during the press.
                m.dispatchEvent(new MouseEvent(m, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
                        InputEvent.BUTTON1_DOWN_MASK, 2, 2, 1, false, MouseEvent.BUTTON1));
                m.dispatchEvent(new MouseEvent(m, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(),
                        0, 2, 2, 1, false, MouseEvent.BUTTON1));
            }
        });
        // the applet switches the window mode in a later event
        onEdt(new Runnable() {
            // An empty task queued behind that later event returns only after it has run, so the
            // window has switched when clickMButton returns.
            public void run() {
            }
        });
    }

    @Test
    void imageShowUrlIsTheParameter() throws Exception {
        // Extra parameters are appended after the mol parameter, so the host receives both.
        start("imageShowURL=http://localhost/show.html");
        assertEquals("http://localhost/show.html", sketch.getImageShowURL());
    }

    @Test
    void postImageSendsThePictureToTheImageSaveUrl() throws Exception {
        final ByteArrayOutputStream posted = new ByteArrayOutputStream();
        // Port 0 lets the system pick a free loopback port; the real port is read back for the
        // imageSaveURL parameter.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/save", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                // The whole request body is kept as the posted picture; 200 with a length of -1
                // answers with no body.
                ex.getRequestBody().transferTo(posted);
                ex.sendResponseHeaders(200, -1);
                ex.close();
            }
        });
        server.start();
        try {
            start("imageSaveURL=http://localhost:" + server.getAddress().getPort() + "/save");
            // The body is read only after the server stops, so the test needs postImage to finish
            // the request before it returns.
            sketch.postImage("png", "page");
        } finally {
            server.stop(0);
        }
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(posted.toByteArray()));
        assertNotNull(image, "a PNG image is posted");
        // The posted image must be as wide as the canvas.
        assertEquals(canvas().getWidth(), image.getWidth());
    }

    @Test
    void popupMenuActionsChangeTheMoleculeAndAreUndoable() throws Exception {
        start();
        // Kekulé SMILES with alternating double bonds; Aromatize must turn it into the lowercase
        // aromatic form.
        sketch.setMol("C1=CC=CC=C1");
        choose("Structure", "Aromatize");
        assertEquals("c1ccccc1", sketch.getMol("smiles"));
        sketch.undo();
        assertNotEquals("c1ccccc1", sketch.getMol("smiles"));

        // Select All, Cut and Paste are chosen from the popup. The undo takes back only the paste,
        // leaving the sketch empty as the cut left it.
        choose("Select All");
        assertTrue(sketch.isAtomSelected(0) && sketch.isAtomSelected(5));
        choose("Cut");
        assertTrue(sketch.isEmpty());
        choose("Paste");
        assertEquals(6, sketch.getAtomCount());
        sketch.undo();
        assertTrue(sketch.isEmpty());
    }

    /** Opens the popup menu over the canvas, as a right click does, and chooses an item. */
    private void choose(final String... path) throws Exception {
        onEdt(new Runnable() {
            public void run() {
                SketchCanvas c = canvas();
                // A right-button press at (10,10) with the popup-trigger flag set.
                c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
                        InputEvent.BUTTON3_DOWN_MASK, 10, 10, 1, true, MouseEvent.BUTTON3));
                // The popup is searched for in the frame's layered pane, where it is expected to
                // appear.
                JPopupMenu popup = find(frame.getLayeredPane(), JPopupMenu.class);
                assertNotNull(popup, "the popup menu is shown");
                Component[] items = popup.getComponents();
                // Every name but the last opens a submenu, and the last is clicked. For example,
                // Structure, Aromatize descends into Structure and clicks Aromatize.
                for (int i = 0; i < path.length - 1; i++) {
                    items = ((JMenu) item(items, path[i])).getMenuComponents();
                }
                ((AbstractButton) item(items, path[path.length - 1])).doClick(0);
                // Hiding the popup keeps it from staying open into the next choose call.
                popup.setVisible(false);
            }
        });
    }

    /**
     * Looks at one menu level only and matches the exact item text; returns null when no item has
     * it.
     */
    private static Component item(Component[] items, String text) {
        for (Component c : items) {
            if (c instanceof JMenuItem && text.equals(((JMenuItem) c).getText())) {
                return c;
            }
        }
        return null;
    }
}
