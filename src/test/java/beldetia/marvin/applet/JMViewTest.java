/*
 * Drives the viewer applet through the host with two cells side by side, ethanol on the left and
 * benzoic acid on the right. start sends System.out both to the console and to the page buffer, so
 * tests can read the JavaScript calls the applet prints; close restores System.out. Tests call
 * public methods directly and check drawing with Robot screen captures of the panel. The pixel
 * helpers split each capture into halves for cell 0 and cell 1 and skip a 4-pixel border. Robot
 * mouse input opens popup menus and performs drags, and idle waits for queued events and painting
 * between steps.
 */
package beldetia.marvin.applet;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;

import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

/**
 * The viewer applet started by the applet host with two molecules, with its public methods called
 * as the page calls them (run under a display, e.g. Xvfb).
 */
class JMViewTest {

    private JFrame frame;
    private JMView view;
    /**
     * Collects everything written to System.out during the test, where the applet's page calls
     * appear as text.
     */
    private final ByteArrayOutputStream page = new ByteArrayOutputStream();
    /**
     * The original System.out, used to echo output and restored in close; null until start runs.
     */
    private PrintStream out;

    /** Starts the viewer in the host with ethanol and benzoic acid; the page output is kept. */
    private void start() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
        out = System.out;
        // Each byte goes both to the buffer and to the original stream, with autoflush on.
        final PrintStream both = new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                page.write(b);
                out.write(b);
            }
        }, true);
        System.setOut(both);
        // cols=2 puts the two cells in one row, which is the left and right halves that
        // cellOnScreen and the pixel helpers assume.
        AppletHost.main(new String[] {JMView.class.getName(), "cols=2", "cell0=CCO",
            "cell1=c1ccc(cc1)C(=O)O", "listenpropertychange=true", "width=600", "height=300"});
        for (Frame f : Frame.getFrames()) {
            if (f.isShowing() && f instanceof JFrame && "JMView".equals(f.getTitle())) {
                frame = (JFrame) f;
                view = (JMView) frame.getContentPane().getComponent(0);
            }
        }
        idle();
    }

    @AfterEach
    void close() throws Exception {
        if (frame != null) {
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
                }
            });
        }
        if (out != null) {
            System.setOut(out);
        }
    }

    /** Waits until the events and paintings queued so far are done. */
    private static void idle() throws Exception {
        // Two rounds of an empty task through the event queue, each followed by 200 ms, so work
        // queued during the first round and the repaints after it also finish.
        for (int i = 0; i < 2; i++) {
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                }
            });
            Thread.sleep(200);
        }
    }

    /**
     * A cell's rectangle on screen: half the panel's width per cell, shrunk by 4 pixels on each
     * side. With a panel 600 pixels wide, cell 1 spans x from 304 to 596 relative to the panel.
     */
    private Rectangle cellOnScreen(int cell) {
        Point p = view.getPanel().getLocationOnScreen();
        int w = view.getPanel().getWidth() / 2;
        return new Rectangle(p.x + cell * w + 4, p.y + 4, w - 8, view.getPanel().getHeight() - 8);
    }

    /** Counts the pixels of a cell on the screen whose colour the test accepts. */
    private int count(BufferedImage image, int cell, java.util.function.IntPredicate accepted) {
        int n = 0;
        // Same cell split as cellOnScreen, applied to the capture; the alpha byte is masked off so
        // the predicate sees plain 0xRRGGBB.
        for (int x = cell * image.getWidth() / 2 + 4; x < (cell + 1) * image.getWidth() / 2 - 4; x++) {
            for (int y = 4; y < image.getHeight() - 4; y++) {
                n += accepted.test(image.getRGB(x, y) & 0xffffff) ? 1 : 0;
            }
        }
        return n;
    }

    private BufferedImage screen() throws Exception {
        idle();
        Point p = view.getPanel().getLocationOnScreen();
        // Captures exactly the panel's area after idle, so the image's (0,0) is the panel's
        // top-left corner and painting has finished.
        return new Robot().createScreenCapture(new Rectangle(p, view.getPanel().getSize()));
    }

    private static boolean dark(int rgb) {
        // Dark means red, green and blue are each below 128, half of their 0 to 255 range.
        return ((rgb >> 16) & 0xff) < 128 && ((rgb >> 8) & 0xff) < 128 && (rgb & 0xff) < 128;
    }

    @Test
    void theTwoMoleculesAreDrawnInTwoCells() throws Exception {
        start();
        BufferedImage image = screen();
        // The capture is also written as a PNG to the system temp directory and left there.
        ImageIO.write(image, "png", new File(System.getProperty("java.io.tmpdir"), "JMViewTest-cells.png"));
        assertEquals(2, view.getCellCount());
        int left = count(image, 0, JMViewTest::dark);
        int right = count(image, 1, JMViewTest::dark);
        // Benzoic acid has more atoms and bonds than ethanol, so the right cell must hold more
        // dark pixels than the left one.
        assertTrue(left > 20 && right > left, "drawn pixels: " + left + ", " + right);
    }

    @Test
    void cellsMoleculesAndAtomsThroughThePublicMethods() throws Exception {
        start();
        // Cell 1 now holds pyridine, C5H5N, while cell 0 still holds ethanol.
        view.setM(1, "c1ccncc1");
        assertEquals("C5H5N", view.getMolFormula(1));
        assertEquals(46.07, view.getMolMass(0), 0.01);
        assertEquals("C2H6O", view.getMolFormula(0));

        view.setL(0, "ethanol");
        view.setC(1, true);
        view.setT(0, "a solvent");
        assertEquals("ethanol", view.getL(0));
        assertTrue(view.getC(1));
        assertFalse(view.getC(0));
        assertEquals("a solvent", view.getT(0));

        assertTrue(view.selectAtom(0, 2, true));
        assertTrue(view.isSelected(0, 2));
        assertFalse(view.isSelected(0, 1));

        // Counts pixels of exactly 0x00aa00 in cell 0 before any colouring, so green already
        // present does not count.
        int green = count(screen(), 0, rgb -> rgb == 0x00aa00);
        assertTrue(view.setAtomSetSeq(0, 0, 1));
        view.setAtomSetColor(1, 0x00aa00);
        // The atom set just coloured must add more than 10 pixels of exactly that green to cell 0.
        assertTrue(count(screen(), 0, rgb -> rgb == 0x00aa00) > green + 10);

        // Adds a button labelled Show to cell 1; clicking it must print a propertyChange call
        // carrying actionB=1 and Show.
        view.setActionB(1, "Show");
        idle();
        final JButton[] button = new JButton[1];
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                // The one-element array hands the button found on the event thread out of the
                // anonymous class.
                button[0] = find(view.getPanel(), "Show");
                button[0].doClick();
            }
        });
        idle();
        assertTrue(page.toString().contains("propertyChange('actionB=1,Show')"), page.toString());
    }

    /**
     * Depth-first search for a button with the exact text. A container that holds a match is
     * searched a second time to return it; null when no button matches.
     */
    private static JButton find(Container c, String text) {
        for (Component child : c.getComponents()) {
            if (child instanceof JButton && text.equals(((JButton) child).getText())) {
                return (JButton) child;
            } else if (child instanceof Container && find((Container) child, text) != null) {
                return find((Container) child, text);
            }
        }
        return null;
    }

    @Test
    void aClickOnACellReachesThePage() throws Exception {
        start();
        Rectangle r = cellOnScreen(1);
        Robot robot = new Robot();
        // Points 10 pixels below the inner top edge of cell 1, halfway across.
        robot.mouseMove(r.x + r.width / 2, r.y + 10);
        robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
        robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
        idle();
        assertEquals(1, view.getSelectedIndex());
        String js = page.toString();
        // The click selects cell 1, and the page receives it twice: as a selectedIndex property
        // change and as a mouse event.
        assertTrue(js.contains("JavaScript eval: js:propertyChange('selectedIndex=1')"), js);
        assertTrue(js.contains("JavaScript eval: mouseEvent('leftClick,x:"), js);
    }

    @Test
    void theAnimationShowsTheCellsOneAfterAnother() throws Exception {
        start();
        // During the animation the panel holds one cell component at a time.
        view.animate("100");
        final java.util.Set<Component> shown = new java.util.HashSet<Component>();
        // Polls every 30 ms, up to 100 times, and stops once two different components have been
        // seen in that single slot.
        for (int i = 0; i < 100 && shown.size() < 2; i++) {
            Thread.sleep(30);
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    assertEquals(1, view.getPanel().getComponentCount());
                    shown.add(view.getPanel().getComponent(0));
                }
            });
        }
        assertEquals(2, shown.size());
        // off stops the animation, and both cells are back in the panel.
        view.animate("off");
        idle();
        assertEquals(2, view.getPanel().getComponentCount());
    }

    @Test
    void validateMoleculeStrTellsWhetherTheStringImports() throws Exception {
        start();
        // 0 means the string imports and 1 means it does not; C(C leaves a branch open.
        assertEquals(0, view.validateMoleculeStr("CCO"));
        assertEquals(1, view.validateMoleculeStr("C(C"));
    }

    /** Right-clicks a cell and chooses an item of its popup menu, as the user does. */
    private void choose(int cell, final String... path) throws Exception {
        // A right click near the top middle of the cell opens its popup; idle gives the menu time
        // to appear.
        Rectangle r = cellOnScreen(cell);
        Robot robot = new Robot();
        robot.mouseMove(r.x + r.width / 2, r.y + 10);
        robot.mousePress(InputEvent.BUTTON3_DOWN_MASK);
        robot.mouseRelease(InputEvent.BUTTON3_DOWN_MASK);
        idle();
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                // The first element of the selection path is the popup that just opened. Each text
                // then descends one level, into a JMenu's items or the popup's own children.
                Component menu = (Component) MenuSelectionManager.defaultManager().getSelectedPath()[0];
                for (String text : path) {
                    Component[] items = menu instanceof JMenu ? ((JMenu) menu).getMenuComponents() : ((Container) menu).getComponents();
                    menu = null;
                    // If several items share a text the last one is kept; the assertion message
                    // names a text that was not found.
                    for (Component c : items) {
                        if (c instanceof JMenuItem && text.equals(((JMenuItem) c).getText())) {
                            menu = c;
                        }
                    }
                    assertTrue(menu != null, text);
                }
                ((JMenuItem) menu).doClick(0);
                // Clearing the selection path closes every open menu, so the next choose starts
                // with none.
                MenuSelectionManager.defaultManager().clearSelectedPath();
            }
        });
        idle();
    }

    /**
     * Read afresh on each call, so it returns the molecule the cell's document holds at that
     * moment.
     */
    private Molecule mol(int cell) {
        return (Molecule) view.getPanel().getDocument(cell).getMainMoleculeGraph();
    }

    @Test
    void aStructureActionActsOnTheCellWhoseMenuWasOpened() throws Exception {
        start();
        // Puts every atom of both cells on the x axis, 0.1 apart, so a cleaned layout is easy to
        // tell from this setup.
        for (int cell = 0; cell < 2; cell++) {
            for (int i = 0; i < mol(cell).getAtomCount(); i++) {
                mol(cell).getAtom(i).setXYZ(i * 0.1, 0, 0);
            }
        }
        choose(1, "Structure", "Clean 2D", "Clean");
        MolBond b = mol(1).getBond(0);
        assertEquals(MolBond.CCLENGTH, b.getAtom1().getLocation().distance(b.getAtom2().getLocation()), 0.1);
        // Atom 1 of cell 0 keeps its x of 1 * 0.1, so the clean acted only on cell 1.
        assertEquals(0.1, mol(0).getAtom(1).getX(), 1e-9);
    }

    @Test
    void theHydrogenItemsAddAndRemoveInTheCellWhoseMenuWasOpened() throws Exception {
        start();
        // Ethanol's 3 heavy atoms plus 6 hydrogens give 9 in cell 0, while cell 1 keeps its 9
        // heavy atoms.
        choose(0, "Structure", "Add", "Explicit Hydrogens");
        assertEquals(9, mol(0).getAtomCount());
        assertEquals(9, mol(1).getAtomCount());
        choose(0, "Structure", "Remove", "Explicit Hydrogens");
        // Removing them brings cell 0 back to its 3 heavy atoms.
        assertEquals(3, mol(0).getAtomCount());
    }

    /** Tells whether a cell looks the same in two screen shots (its border left out). */
    private static boolean same(BufferedImage a, BufferedImage b, int cell) {
        // Only the inner part of one half is compared, 4 pixels in from each edge, so the border
        // and the other cell are ignored; both images must be at least as large as a.
        for (int x = cell * a.getWidth() / 2 + 4; x < (cell + 1) * a.getWidth() / 2 - 4; x++) {
            for (int y = 4; y < a.getHeight() - 4; y++) {
                if (a.getRGB(x, y) != b.getRGB(x, y)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Drags with the left button from a point by a distance, in ten steps. */
    private static void drag(Robot robot, int x, int y, int dx, int dy) {
        robot.mouseMove(x, y);
        robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
        for (int i = 1; i <= 10; i++) {
            // Integer arithmetic splits the distance into tenths, so dy of -50 moves 5 pixels per
            // step and ends exactly at y - 50; the 20 ms pauses give the applet a series of drag
            // events.
            robot.mouseMove(x + dx * i / 10, y + dy * i / 10);
            robot.delay(20);
        }
        robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
    }

    @Test
    void draggingInACellZoomsMovesOrTurnsThatCellOnly() throws Exception {
        start();
        choose(1, "Reset View"); // selects the cell, as the drags do
        // The reference capture after the reset, used for every mode below.
        BufferedImage before = screen();
        Rectangle r = cellOnScreen(1);
        int cx = r.x + r.width / 2;
        int cy = r.y + r.height / 2;
        Robot robot = new Robot();
        for (String mode : new String[] {"Zoom", "Translate", "Rotate in Plane"}) {
            choose(1, "View", "Mouse Navigation", mode);
            // Drags from right of and below the centre of cell 1, by 20 left and 50 up, staying
            // inside that cell.
            drag(robot, cx + 30, cy + 20, -20, -50);
            BufferedImage after = screen();
            // Each mode must change cell 1, leave cell 0 unchanged, and be undone by Reset View.
            assertFalse(same(before, after, 1), mode);
            assertTrue(same(before, after, 0), mode);
            choose(1, "Reset View");
            assertTrue(same(before, screen(), 1), mode);
        }
    }

    /** The width and height of what is drawn in a cell, a colour other than the background's. */
    private static Rectangle drawn(BufferedImage image, int cell) {
        // Grows a bounding box over every non-white pixel in the cell's inner part; it stays null
        // when the cell is all white.
        Rectangle r = null;
        for (int x = cell * image.getWidth() / 2 + 4; x < (cell + 1) * image.getWidth() / 2 - 4; x++) {
            for (int y = 4; y < image.getHeight() - 4; y++) {
                if ((image.getRGB(x, y) & 0xffffff) != 0xffffff) {
                    r = r == null ? new Rectangle(x, y, 1, 1) : r.union(new Rectangle(x, y, 1, 1));
                }
            }
        }
        return r;
    }

    @Test
    void rotateIn3dNarrowsAndZoomToRectangleEnlarges() throws Exception {
        start();
        choose(1, "Reset View");
        BufferedImage before = screen();
        Rectangle shown = drawn(before, 1);
        Rectangle r = cellOnScreen(1);
        int cx = r.x + r.width / 2;
        int cy = r.y + r.height / 2;
        Robot robot = new Robot();
        choose(1, "View", "Mouse Navigation", "Rotate in 3D");
        // A 100-pixel horizontal drag in 3D rotation must shrink the drawn width below 70 percent
        // while the height stays within 3 pixels.
        drag(robot, cx - 50, cy, 100, 0);
        Rectangle turned = drawn(screen(), 1);
        assertTrue(turned.width < 0.7 * shown.width, shown + " " + turned);
        assertEquals(shown.height, turned.height, 3);
        choose(1, "Reset View");
        assertTrue(same(before, screen(), 1));

        choose(1, "View", "Mouse Navigation", "Zoom to Rectangle");
        // Zooming to a 60 by 40 rectangle around the cell centre must make the drawing wider than
        // before, while cell 0 stays unchanged.
        drag(robot, cx - 30, cy - 20, 60, 40);
        BufferedImage zoomed = screen();
        assertTrue(drawn(zoomed, 1).width > shown.width, shown + " " + drawn(zoomed, 1));
        assertTrue(same(before, zoomed, 0));
        choose(1, "Reset View");
        assertTrue(same(before, screen(), 1));
    }
}
