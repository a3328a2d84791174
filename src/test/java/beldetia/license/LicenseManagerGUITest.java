/*
 * Drives the license manager window on a real display. It moves the dot directory to a temporary
 * home, then builds and shows the frame on the event thread and checks the topic tree. It then
 * types the example license path into the first text field, presses each button labelled Install,
 * and expects every row of the visible tables to read Invalid. The recursive find helper locates
 * widgets by class because the test holds no direct references to them.
 */
package beldetia.license;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreeModel;

import org.junit.jupiter.api.Test;

import static beldetia.license.LicenseTestSupport.exampleLicense;
import static beldetia.license.LicenseTestSupport.temporaryDotDir;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

class LicenseManagerGUITest {

    /**
     * Depth-first walk that adds c itself when it is of the given type and then recurses into
     * every child of a Container, so matches come in tree order. The same list is filled and
     * returned, which lets callers pass a fresh ArrayList and index into the result.
     */
    private static List find(Component c, Class type, List found) {
        if (type.isInstance(c)) {
            found.add(c);
        }
        if (c instanceof Container) {
            Component[] children = ((Container) c).getComponents();
            for (int i = 0; i < children.length; i++) {
                find(children[i], type, found);
            }
        }
        return found;
    }

    @Test
    void windowInstallsALicenseFileAndShowsItsEntriesAsInvalid() throws Exception {
        // The test is skipped rather than failed where no screen exists, because a JFrame cannot
        // be created in a headless JVM.
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
        temporaryDotDir();
        // One-element array so the lambda run on the event thread can hand the frame back, since a
        // captured local must be effectively final.
        final JFrame[] frame = new JFrame[1];
        SwingUtilities.invokeAndWait(() -> {
            frame[0] = LicenseManagerGUI.createFrame();
            frame[0].setVisible(true);
        });
        try {
            assertTrue(frame[0].isShowing());
            TreeModel topics = ((JTree) find(frame[0], JTree.class, new ArrayList()).get(0)).getModel();
            // Children 0 and 3 of the root are checked by index, so the tree must keep at least
            // four topics in this order.
            assertEquals("Install license file", topics.getChild(topics.getRoot(), 0).toString());
            assertEquals("Help", topics.getChild(topics.getRoot(), 3).toString());

            final String path = exampleLicense().getPath();
            // Typing and clicking happen on the event thread, and invokeAndWait returns only after
            // the click handlers have run.
            SwingUtilities.invokeAndWait(() -> {
                ((JTextField) find(frame[0], JTextField.class, new ArrayList()).get(0)).setText(path);
                List buttons = find(frame[0], JButton.class, new ArrayList());
                for (int i = 0; i < buttons.size(); i++) {
                    if ("Install".equals(((JButton) buttons.get(i)).getText())) {
                        ((JButton) buttons.get(i)).doClick();
                    }
                }
            });

            List statuses = new ArrayList();
            List tables = find(frame[0], JTable.class, new ArrayList());
            for (int i = 0; i < tables.size(); i++) {
                JTable table = (JTable) tables.get(i);
                // Only tables on screen count, so rows of hidden panels are left out. Column 1 of
                // each model holds the status.
                if (table.isShowing()) {
                    for (int row = 0; row < table.getRowCount(); row++) {
                        statuses.add(table.getModel().getValueAt(row, 1));
                    }
                }
            }
            // The example file has two entries and neither is signed, so both rows show Invalid.
            assertEquals(List.of("Invalid", "Invalid"), statuses);
        } finally {
            // Disposed in finally, on the event thread, so a failed assertion does not leave the
            // window open.
            SwingUtilities.invokeAndWait(() -> frame[0].dispose());
        }
    }
}
