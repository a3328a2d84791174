/*
 * Tests the popup menu of a molecule panel on a small MolPanel subclass that holds one document,
 * clicking its items as a user would and checking the molecule, the painter settings, the user
 * settings, the page settings or the painted pixels. setUp builds a Kekule benzene ring by hand
 * and initialises the panel; choose builds a fresh popup menu for every click and follows a path
 * of submenu labels, so each lookup sees the state left by earlier actions. paint renders the
 * panel into a 300 by 200 image that the display and page tests inspect pixel by pixel.
 */
package beldetia.marvin.common.swing;

import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.PageSettings;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;

import javax.swing.AbstractButton;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

class MolPanelTest {

    /**
     * A panel showing one molecule.
     */
    static class OneMolPanel extends MolPanel {
        private static final long serialVersionUID = 1L;
        /**
         * Replaced by updateMol; the page tests reach its page settings directly.
         */
        MDocument doc;

        OneMolPanel(Molecule mol) {
            super(null);
            doc = new MDocument(mol);
        }

        @Override
        public int getMolCount() {
            return 1;
        }

        @Override
        public MDocument getDocument(int index) {
            // Only index 0 has a document; any other index gives null.
            return index == 0 ? doc : null;
        }

        @Override
        public void updateMol(int index, Molecule mol) {
            // Actions that produce a new molecule go through here, so the panel then shows a new
            // document and repaints.
            doc = new MDocument(mol);
            repaint();
        }

        @Override
        protected boolean isSketcher() {
            return false;
        }

        /**
         * Cut and paste do nothing in this panel.
         */
        @Override
        public void doCut() {
        }

        @Override
        public void doPaste() {
        }
    }

    private Molecule mol;
    private OneMolPanel panel;

    /** Benzene in Kekule form, a hexagon with 1.54 long bonds. */
    @BeforeEach
    void setUp() {
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
        mol = new Molecule();
        MolAtom[] ring = new MolAtom[6];
        for (int i = 0; i < 6; i++) {
            // The angle starts at 90 degrees and steps by 60, so atom 0 lies at (0, 1.54); in a
            // regular hexagon each side equals the radius, so every bond is 1.54 long.
            double a = Math.PI / 2 + i * Math.PI / 3;
            ring[i] = new MolAtom(6, 1.54 * Math.cos(a), 1.54 * Math.sin(a), 0);
            mol.add(ring[i]);
        }
        for (int i = 0; i < 6; i++) {
            // Bonds 0, 2 and 4 are double and the others single; (i + 1) % 6 closes the ring by
            // joining atom 5 back to atom 0.
            mol.add(new MolBond(ring[i], ring[(i + 1) % 6], i % 2 == 0 ? 2 : 1));
        }
        mol.setDim(2);
        panel = new OneMolPanel(mol);
        panel.setSize(300, 200);
        panel.init();
        // init runs twice on the same panel, so a second call has to leave it usable for the
        // tests.
        panel.init();
    }

    private static AbstractButton find(Container menu, String text) {
        // A JMenu keeps its items in its popup, which getMenuComponents returns and getComponents
        // does not.
        Component[] items = menu instanceof JMenu ? ((JMenu) menu).getMenuComponents() : menu.getComponents();
        for (Component c : items) {
            if (c instanceof JMenuItem && text.equals(((JMenuItem) c).getText())) {
                return (AbstractButton) c;
            }
            // Recursing into every container finds items nested in submenus or panels; the search
            // is depth-first and returns the first match.
            if (c instanceof Container) {
                AbstractButton b = find((Container) c, text);
                if (b != null) {
                    return b;
                }
            }
        }
        return null;
    }

    /** Chooses an item of a freshly built popup menu, as the user does. */
    private void choose(String... path) {
        Container menu = panel.createPopupMenu();
        for (int i = 0; i < path.length - 1; i++) {
            // Every label but the last names a submenu; the cast fails if it names a plain item.
            menu = (JMenu) find(menu, path[i]);
        }
        AbstractButton item = find(menu, path[path.length - 1]);
        assertNotNull(item, path[path.length - 1]);
        // doClick(0) fires the item's action without a pressed-state delay.
        item.doClick(0);
    }

    private BufferedImage paint() {
        // getRGB on an image of this type reports full alpha, so its pixels compare equal to
        // Color.getRGB values.
        BufferedImage image = new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        panel.paint(g);
        g.dispose();
        return image;
    }

    @Test
    void structureActionsOfThePopupMenuChangeTheShownMolecule() {
        choose("Structure", "Aromatize");
        for (int i = 0; i < mol.getBondCount(); i++) {
            // After Aromatize every bond of the ring is aromatic.
            assertEquals(MolBond.AROMATIC, mol.getBond(i).getType());
        }
        choose("Structure", "Dearomatize");
        assertNotEquals(MolBond.AROMATIC, mol.getBond(0).getType());

        for (int i = 0; i < mol.getAtomCount(); i++) {
            mol.getAtom(i).setXYZ(i * 0.1, 0, 0);
        }
        choose("Structure", "Clean 2D", "Clean");
        for (int i = 0; i < mol.getBondCount(); i++) {
            MolBond b = mol.getBond(i);
            assertEquals(MolBond.CCLENGTH, b.getAtom1().getLocation().distance(b.getAtom2().getLocation()), 0.05);
        }
    }

    @Test
    void displayActionsOfThePopupMenuChangeWhatIsPainted() {
        BufferedImage before = paint();
        // The corner of the untouched panel is white, the default background.
        assertEquals(Color.white.getRGB(), before.getRGB(0, 0));
        int drawn = 0;
        for (int x = 0; x < 300; x++) {
            for (int y = 0; y < 200; y++) {
                drawn += before.getRGB(x, y) != Color.white.getRGB() ? 1 : 0;
            }
        }
        // More than 100 non-white pixels show that the ring was drawn.
        assertTrue(drawn > 100, "the molecule is painted");

        choose("View", "Background", "Black");
        assertEquals(Color.black, panel.getMolbg());
        // The background choice is also stored in the user settings.
        assertEquals(Color.black, panel.getUserSettings().getViewMolbg2d());
        assertEquals(Color.black.getRGB(), paint().getRGB(0, 0));

        choose("View", "Color Scheme", "Monochrome");
        assertEquals("mono", panel.getPainterCommon().getColorScheme());
        assertEquals("mono", panel.getUserSettings().getViewColorScheme());

        choose("View", "Rendering", "Ball and Stick");
        assertEquals("ballstick", panel.getPainterCommon().getRenderingStyle().toString());

        // Atom Numbers starts unchecked; after it is chosen, a freshly built menu shows it
        // checked, so the menu reflects the current painter state.
        assertFalse(find(panel.createPopupMenu(), "Atom Numbers").isSelected());
        choose("View", "Misc", "Atom Numbers");
        assertEquals(1, panel.getPainterCommon().getAtomNumberingType());
        assertTrue(find(panel.createPopupMenu(), "Atom Numbers").isSelected(), "the menu shows the new state");

        choose("View", "Hydrogens", "Off");
        assertEquals("off", panel.getPainterCommon().getImplicitH());
    }

    @Test
    void pageActionsTurnThePagesOfAMultipageDocument() {
        PageSettings ps = panel.doc.getPageSettings();
        ps.setEnabled(true);
        ps.setRowCount(2);
        // A 2 by 2 layout gives four pages, indices 0 to 3, so Next at the last page stays at 3
        // and Previous at the first stays at 0.
        ps.setColumnCount(2);
        // built as the other menus of the popup: icon space, items without mnemonics
        assertNotNull(find(panel.createPopupMenu(), "Pages").getIcon());
        // A mnemonic of 0 means the item has none.
        assertEquals(0, find(find(panel.createPopupMenu(), "Pages"), "Next Page").getMnemonic());
        choose("Pages", "Next Page");
        assertEquals(1, ps.getSelectedPage());
        choose("Pages", "Last Page");
        assertEquals(3, ps.getSelectedPage());
        choose("Pages", "Next Page");
        assertEquals(3, ps.getSelectedPage());
        choose("Pages", "First Page");
        assertEquals(0, ps.getSelectedPage());
        choose("Pages", "Previous Page");
        assertEquals(0, ps.getSelectedPage());
        // The page field counts from 1: typing "3" selects page index 2.
        panel.getPageField().setText("3");
        panel.doGoToPage();
        assertEquals(2, ps.getSelectedPage());
        // Painting after the page changes must not throw.
        paint();
    }

    @Test
    void aboutActionExists() {
        assertNotNull(panel.getCommonActions().getAboutMarvin());
        assertNotNull(find(panel.createPopupMenu(), "About..."));
    }

    @Test
    void fitPageWidthKeepsTheTopOfATallPageInView() {
        PageSettings ps = panel.doc.getPageSettings();
        ps.setEnabled(true);
        // The page is four times taller than wide, so fitting its width leaves most of the page
        // below the 300 by 200 view.
        ps.setWidth(10);
        ps.setHeight(40);
        choose("Pages", "Fit Page Width");
        // the structure lies at the top left of its page
        int drawn = 0;
        BufferedImage image = paint();
        for (int x = 0; x < 300; x++) {
            for (int y = 0; y < 200; y++) {
                drawn += image.getRGB(x, y) == Color.black.getRGB() ? 1 : 0;
            }
        }
        // More than 20 black pixels show that the structure at the top of the page is still in
        // view.
        assertTrue(drawn > 20, "drawn pixels: " + drawn);
    }
}
