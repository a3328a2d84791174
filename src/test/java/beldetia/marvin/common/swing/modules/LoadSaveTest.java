/*
 * Tests the file module LoadSave against a bare MolPanel whose updateMol only queues the molecules
 * it receives, so the test thread can take the result of an open with a timeout. open starts
 * openMolfile on the event thread, waits for the record question, types the answer and confirms
 * it; count sums the carbon atoms of what was loaded. A second test builds the module's file
 * chooser directly and checks how switching filters rewrites the extension of the selected file.
 */
package beldetia.marvin.common.swing.modules;

import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

/**
 * Open and save of a panel through the file module (run under a display, e.g. Xvfb).
 */
class LoadSaveTest {

    /** A viewer panel with one place, which reports the molecules it is given. */
    static class Panel extends MolPanel {
        private static final long serialVersionUID = 1L;
        /**
         * The blocking queue hands each molecule from the thread that calls updateMol to the test
         * thread, which waits for it with poll.
         */
        final BlockingQueue<Molecule> shown = new LinkedBlockingQueue<Molecule>();

        Panel() {
            super(null);
        }

        @Override
        public int getMolCount() {
            return 1;
        }

        @Override
        public MDocument getDocument(int index) {
            // The panel keeps no document; it only records what it is given.
            return null;
        }

        @Override
        public void updateMol(int index, Molecule mol) {
            shown.add(mol);
        }

        @Override
        protected boolean isSketcher() {
            return false;
        }

        @Override
        public void doCut() {
        }

        @Override
        public void doPaste() {
        }
    }

    @TempDir
    Path dir;

    private File sdf;

    @BeforeAll
    static void needsDisplay() {
        // Skips the whole class without a display, since the tests open dialogs and choosers.
        assumeFalse(GraphicsEnvironment.isHeadless());
    }

    /** Ten records; record n has n carbon atoms. */
    @BeforeEach
    void tenRecords() throws Exception {
        StringBuilder sb = new StringBuilder();
        String chain = "";
        // The chain grows by one carbon per record, so record n is the n-carbon alkane and record
        // 10 is decane, C10H22.
        for (int n = 1; n <= 10; n++) {
            chain += "C";
            sb.append(MolExporter.exportToFormat(MolImporter.importMol(chain), "sdf"));
        }
        sdf = dir.resolve("chains.sdf").toFile();
        Files.write(sdf.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Opens the file in the panel and answers the record question with the given text. */
    private Molecule open(final String records) throws Exception {
        final Panel panel = new Panel();
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                // The record question is looked for only after this call returns.
                panel.openMolfile(sdf, null);
            }
        });
        final JOptionPane pane = waitForOptionPane();
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                find(pane, JTextField.class).setText(records);
                // Setting OK closes the pane and lets the file module go on with the typed answer.
                pane.setValue(Integer.valueOf(JOptionPane.OK_OPTION));
            }
        });
        // Waits up to 20 s for the loaded molecule; null means nothing was shown, which fails the
        // assertion.
        Molecule mol = panel.shown.poll(20, TimeUnit.SECONDS);
        assertNotNull(mol);
        return mol;
    }

    @Test
    void opensTheTenthRecordAndAllRecords() throws Exception {
        assertEquals("C10H22", open("10").getFormula());
        // empty input loads all records, side by side in one molecule
        assertEquals(55, count(""));
    }

    private int count(String records) throws Exception {
        Molecule all = open(records);
        int carbons = 0;
        for (int i = 0; i < all.getAtomCount(); i++) {
            // Atomic number 6 is carbon; hydrogens and any other atoms are not counted.
            if (all.getAtom(i).getAtno() == 6) {
                carbons++;
            }
        }
        return carbons;
    }

    @Test
    void changingTheFilterReplacesAnUpperCaseExtension() throws Exception {
        final LoadSave ls = new LoadSave();
        // The callback attaches the panel to the module before its chooser is built.
        ls.callback("setMolPanel", new Panel());
        final File[] selected = new File[1];
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                JFileChooser chooser = ls.makeChooser(null, 1);
                chooser.setCurrentDirectory(dir.toFile());
                chooser.setFileFilter(filter(chooser, "sdf"));
                chooser.setSelectedFile(new File(dir.toFile(), "mols.SDF"));
                // The name was set with an upper-case .SDF under the sdf filter; switching to mrv
                // must still replace that extension, giving mols.mrv.
                chooser.setFileFilter(filter(chooser, "mrv"));
                selected[0] = chooser.getSelectedFile();
            }
        });
        assertEquals("mols.mrv", selected[0].getName());
    }

    /**
     * The cast expects every choosable filter to be a MolFileFilter; with no matching format the
     * result is null.
     */
    private static FileFilter filter(JFileChooser chooser, String format) {
        for (FileFilter f : chooser.getChoosableFileFilters()) {
            if (format.equals(((MolFileFilter) f).getFormat())) {
                return f;
            }
        }
        return null;
    }

    /**
     * Waits for an option pane, and until the event that its dialog is shown, which resets the
     * value of the pane, has been queued.
     */
    private static JOptionPane waitForOptionPane() throws Exception {
        // Polls every 100 ms, at most 200 times, about 20 s, and looks in any showing window, not
        // only dialogs.
        for (int i = 0; i < 200; i++) {
            for (Window w : Window.getWindows()) {
                JOptionPane pane = w.isShowing() ? find(w, JOptionPane.class) : null;
                if (pane != null) {
                    // Returns only after the events queued before it, including the dialog's shown
                    // event, have run, so the value set afterwards is not reset.
                    SwingUtilities.invokeAndWait(new Runnable() {
                        public void run() {
                        }
                    });
                    return pane;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no dialog");
    }

    /**
     * Depth-first search that returns the first component of the type, or null.
     */
    private static <T> T find(Container c, Class<T> type) {
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) {
                return type.cast(child);
            }
            if (child instanceof Container) {
                T t = find((Container) child, type);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }
}
