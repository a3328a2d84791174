/*
 * Drives the viewer and the sketcher applets in real windows through the applet host, then
 * exercises open, save, image export and clipboard actions by posting panel calls to the event
 * thread and answering the dialogs they raise from the test thread. Each test starts applets with
 * start, which records their frames so that close can shut them afterwards, and startView or
 * startSketch then polls until a molecule is shown. Answering a dialog follows a fixed order: act
 * posts the action without blocking, dialog polls the open windows until the dialog appears, and
 * chooseFile or answer fill it in and confirm it on the event thread. Results are checked by
 * reading written files back with MolImporter or by comparing molecular formulas.
 */
package beldetia.marvin.applet;

import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.common.swing.modules.MolFileFilter;
import beldetia.marvin.modules.datatransfer.ClipboardHandler;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.filechooser.FileFilter;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

/**
 * Clipboard, image saving and file open and save of the viewer and the sketcher started by the
 * applet host, with their dialogs answered as a user answers them (run under a display, e.g.
 * Xvfb).
 */
class PanelFilesTest {

    /**
     * JUnit creates a fresh directory for each test and removes it afterwards, so the sdf fixture
     * and every saved file start over for each test.
     */
    @TempDir
    Path dir;

    /**
     * Frames of every applet started in the current test; close sends each one a closing event, so
     * windows of one test are not left showing for the next.
     */
    private final List<JFrame> frames = new ArrayList<JFrame>();
    private JMView view;
    private JMSketch sketch;
    /**
     * The three-record file written before each test; the open tests pick records from it by
     * number and the save test appends to it.
     */
    private File sdf;

    /** Three records: ethanol, benzene, acetic acid. */
    @BeforeEach
    void threeRecords() throws Exception {
        // Skips rather than fails without a display, since every test opens frames or dialogs.
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
        StringBuilder sb = new StringBuilder();
        // Each SMILES becomes one sdf record, and concatenating them keeps the order ethanol,
        // benzene, acetic acid that the record numbers typed later rely on.
        for (String smiles : new String[] {"CCO", "c1ccccc1", "CC(=O)O"}) {
            sb.append(MolExporter.exportToFormat(MolImporter.importMol(smiles), "sdf"));
        }
        sdf = dir.resolve("three.sdf").toFile();
        Files.write(sdf.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
    }

    @AfterEach
    void close() throws Exception {
        for (final JFrame f : frames) {
            // The event is delivered on the event thread as a click on the close button would be,
            // and invokeAndWait lets it be handled before the next frame or test.
            SwingUtilities.invokeAndWait(() -> f.dispatchEvent(new WindowEvent(f, WindowEvent.WINDOW_CLOSING)));
        }
    }

    /** Starts an applet in the host and returns it; its window is the newest of its title. */
    private AbstractMarvinApplet start(Class<?> type, String... params) throws Exception {
        // The host receives the applet class name followed by the parameters, so
        // start(JMSketch.class, "mol=C") passes the sketcher's full class name and then "mol=C".
        String[] args = new String[params.length + 1];
        args[0] = type.getName();
        System.arraycopy(params, 0, args, 1, params.length);
        AppletHost.main(args);
        Frame[] all = Frame.getFrames();
        // Scanning from the end picks the last listed showing frame whose title is the applet's
        // simple name; the frame is not polled for, so it has to be showing once main returns.
        for (int i = all.length - 1; i >= 0; i--) {
            if (all[i].isShowing() && type.getSimpleName().equals(all[i].getTitle())) {
                frames.add((JFrame) all[i]);
                // The cast assumes the host places the applet as the first component of the
                // frame's content pane.
                return (AbstractMarvinApplet) frames.get(frames.size() - 1).getContentPane().getComponent(0);
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " window");
    }

    /** Starts the viewer and waits until its first cell shows its molecule. */
    private void startView(String... cells) throws Exception {
        view = (JMView) start(JMView.class, cells);
        // The formula stays empty until the first cell has a document, so this waits for the cell0
        // parameter to load.
        waitFor(() -> formula(view.getPanel(), 0).length() > 0);
    }

    private void startSketch(String mol) throws Exception {
        sketch = (JMSketch) start(JMSketch.class, "mol=" + mol);
        waitFor(() -> sketch.getAtomCount() > 0);
    }

    /**
     * Returns an empty string while there is no document, so that waitFor can poll before loading
     * finishes without failing.
     */
    private static String formula(MolPanel panel, int index) {
        MDocument doc = panel.getDocument(index);
        return doc != null ? doc.getMainMoleculeGraph().getFormula() : "";
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 50 ms at most 400 times, about 20 s; the assertion checks once more, so a
        // condition that becomes true during the last sleep still passes.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean(), "waited 20 s");
    }

    /** Runs a panel action on the event thread without waiting, as a menu item runs it. */
    private static void act(Runnable action) {
        // invokeLater rather than invokeAndWait, because the action may open a modal dialog that
        // would block the test thread before it could answer it.
        SwingUtilities.invokeLater(action);
    }

    /**
     * Waits for a dialog holding a component of the type and returns the component, once the
     * event that the dialog is shown, which resets the value of an option pane, has been queued.
     */
    private static <T> T dialog(Class<T> type) throws Exception {
        // Searches only showing dialogs, every 50 ms for at most about 20 s, and takes the first
        // component of the type found in any of them.
        for (int i = 0; i < 400; i++) {
            for (Window w : Window.getWindows()) {
                T c = w instanceof Dialog && w.isShowing() ? find(w, type, null) : null;
                if (c != null) {
                    // An empty invokeAndWait returns only after the events queued before it have
                    // run, including the dialog's shown event, so the value reset happens before
                    // the caller sets its answer.
                    SwingUtilities.invokeAndWait(() -> { });
                    return c;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no dialog with a " + type.getSimpleName());
    }

    /**
     * Depth-first search that returns the first match; when text is given, only components whose
     * button text equals it match, so the type must then be a button type for the cast to hold.
     */
    private static <T> T find(Container c, Class<T> type, String text) {
        for (Component child : c.getComponents()) {
            if (type.isInstance(child) && (text == null || text.equals(((AbstractButton) child).getText()))) {
                return type.cast(child);
            }
            T found = child instanceof Container ? find((Container) child, type, text) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Picks a file in the file dialog, after the filter of a format if one is given. */
    private static void chooseFile(final File file, final String format) throws Exception {
        final JFileChooser chooser = dialog(JFileChooser.class);
        SwingUtilities.invokeAndWait(() -> {
            // Selects the filter whose format equals the given one; with a null format nothing
            // matches and the chooser keeps its current filter, and if several match the last one
            // wins.
            for (FileFilter f : chooser.getChoosableFileFilters()) {
                if (f instanceof MolFileFilter && ((MolFileFilter) f).getFormat().equals(format)) {
                    chooser.setFileFilter(f);
                }
            }
            chooser.setSelectedFile(file);
            // Approving acts like the dialog's confirm button: the chooser closes and the panel
            // action continues with the selected file.
            chooser.approveSelection();
        });
    }

    /** Answers a question of the file module: types into its field or picks an option, then OK. */
    private static void answer(final String typed, final String option) throws Exception {
        final JOptionPane pane = dialog(JOptionPane.class);
        SwingUtilities.invokeAndWait(() -> {
            // A typed answer goes into the pane's text field, such as a record number; otherwise
            // the button labelled with the option is clicked.
            if (typed != null) {
                find(pane, JTextField.class, null).setText(typed);
            } else {
                find(pane, AbstractButton.class, option).doClick(0);
            }
            // Setting the value closes the pane's dialog and returns OK to the code that showed
            // it.
            pane.setValue(Integer.valueOf(JOptionPane.OK_OPTION));
        });
    }

    /**
     * Reads every record of the file, first asserting that the importer detects the expected
     * format; the importer is closed even if that assertion fails.
     */
    private static List<Molecule> read(File f, String format) throws Exception {
        List<Molecule> mols = new ArrayList<Molecule>();
        MolImporter mi = new MolImporter(f.getPath());
        try {
            assertEquals(format, mi.getFormat());
            // read returns null at the end of the input.
            for (Molecule m; (m = mi.read()) != null;) {
                mols.add(m);
            }
        } finally {
            mi.close();
        }
        return mols;
    }

    @Test
    void opensOneRecordAndAllRecordsOfAnSdFileInTheViewerAndTheSketcher() throws Exception {
        startView("cell0=C");
        final MolPanel viewer = view.getPanel();
        act(() -> viewer.openMolfile(sdf, null));
        // Typing "2" selects the second record, so the first cell of the viewer shows benzene,
        // C6H6.
        answer("2", null);
        waitFor(() -> formula(viewer, 0).equals("C6H6"));
        // The panel remembers the file it opened from.
        assertEquals(sdf, viewer.getFile());
        act(() -> viewer.openMolfile(sdf, null));
        // An empty answer loads all records at once.
        answer("", null);
        // All three records end up in one molecule, so the formula is the sum C2H6O + C6H6 +
        // C2H4O2 = C10H16O3.
        waitFor(() -> formula(viewer, 0).equals("C10H16O3"));

        startSketch("C");
        act(() -> sketch.getPanel().openMolfile(sdf, null));
        // Record 3 is acetic acid, C2H4O2.
        answer("3", null);
        waitFor(() -> sketch.getMolFormula().equals("C2H4O2"));
        act(() -> sketch.getPanel().openMolfile(sdf, null));
        answer("", null);
        waitFor(() -> sketch.getMolFormula().equals("C10H16O3"));
    }

    @Test
    void aFileThatHoldsNoMoleculeIsReportedAsNotImported() throws Exception {
        startSketch("CC");
        final File bad = dir.resolve("bad.smi").toFile();
        // The unclosed ring and branch make the SMILES unreadable, so no molecule can be imported.
        Files.write(bad.toPath(), "C1CC(".getBytes(StandardCharsets.UTF_8));
        act(() -> sketch.getPanel().openMolfile(bad, null));
        final JOptionPane pane = dialog(JOptionPane.class);
        assertTrue(String.valueOf(pane.getMessage()).startsWith("Cannot import file bad.smi"), String.valueOf(pane.getMessage()));
        // The message dialog is disposed directly, because no answer is needed.
        SwingUtilities.invokeAndWait(() -> SwingUtilities.getWindowAncestor(pane).dispose());
        // The failed import leaves the sketch as it was: CC is still C2H6.
        assertEquals("C2H6", sketch.getMolFormula());
    }

    @Test
    void savesTheSketchAsMolAndMrvAndInAnotherFormatAndAppendsToAnSdFile() throws Exception {
        startSketch("CC(=O)O");
        final MolPanel panel = sketch.getPanel();
        final File mol = dir.resolve("acid.mol").toFile();
        act(() -> panel.saveMolfile("saveAs"));
        // With no format the current filter stays, and the .mol name gives the format, which read
        // then checks as "mol".
        chooseFile(mol, null);
        waitFor(() -> mol.equals(panel.getFile()));
        assertEquals("C2H4O2", read(mol, "mol").get(0).getFormula());
        // a plain save writes the file of the panel again, without a dialog
        sketch.setMol("CCO");
        act(() -> panel.saveMolfile("save"));
        // The formula changes from C2H4O2 to C2H6O once the rewrite has reached the file.
        waitFor(() -> formulaOf(mol).equals("C2H6O"));

        final File mrv = dir.resolve("ethanol.mrv").toFile();
        act(() -> panel.saveMolfile("saveAs"));
        chooseFile(mrv, null);
        waitFor(() -> mrv.equals(panel.getFile()));
        assertEquals("C2H6O", read(mrv, "mrv").get(0).getFormula());

        // no extension: the format of the filter chosen gives it
        final File smiles = dir.resolve("ethanol.smiles").toFile();
        act(() -> panel.saveMolfile("saveAs"));
        // The selected name has no extension, and the file is expected as ethanol.smiles, holding
        // the SMILES CCO.
        chooseFile(dir.resolve("ethanol").toFile(), "smiles");
        waitFor(() -> smiles.equals(panel.getFile()));
        assertEquals("CCO", new String(Files.readAllBytes(smiles.toPath()), StandardCharsets.UTF_8).trim());

        act(() -> panel.saveMolfile("saveAs"));
        chooseFile(sdf, null);
        // Choosing a file that exists makes the file module ask what to do; this option adds the
        // sketch as a new record.
        answer(null, "Append structure to the existing file");
        waitFor(() -> sdf.equals(panel.getFile()));
        List<Molecule> records = read(sdf, "sdf");
        // Three fixture records plus the appended sketch: acetic acid keeps index 2 and the
        // ethanol sketch is last, at index 3.
        assertEquals(4, records.size());
        assertEquals("C2H4O2", records.get(2).getFormula());
        assertEquals("C2H6O", records.get(3).getFormula());
    }

    @Test
    void aSaveAsAfterSavingChangesToAnotherFileWritesTheNewSketch() throws Exception {
        startSketch("CC(=O)O");
        final MolPanel panel = sketch.getPanel();
        final File one = dir.resolve("one.sdf").toFile();
        // one.sdf already exists and holds methane, so choosing it raises the question about the
        // existing file.
        Files.write(one.toPath(), MolExporter.exportToFormat(MolImporter.importMol("C"), "sdf").getBytes(StandardCharsets.UTF_8));
        final File acid = dir.resolve("acid.sdf").toFile();
        act(() -> panel.saveMolfile("saveAs"));
        chooseFile(one, null);
        answer(null, "Save changes to another file");
        // After that option a second file dialog asks for the other file, and the panel's file
        // becomes acid.sdf.
        chooseFile(acid, null);
        waitFor(() -> acid.equals(panel.getFile()));

        sketch.setMol("CCO");
        final File ethanol = dir.resolve("ethanol.sdf").toFile();
        act(() -> panel.saveMolfile("saveAs"));
        chooseFile(ethanol, null);
        waitFor(() -> ethanol.equals(panel.getFile()));
        // acid.sdf still holds the acetic acid, so the second save-as wrote the new sketch only to
        // ethanol.sdf.
        assertEquals("C2H4O2", formulaOf(acid));
        assertEquals("C2H6O", formulaOf(ethanol));
    }

    /**
     * Imports the whole file content as one molecule; any failure, such as a missing or
     * half-written file, gives an empty string, so waitFor can poll a file while it is being
     * written.
     */
    private static String formulaOf(File f) {
        try {
            return MolImporter.importMol(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)).getFormula();
        } catch (Exception e) {
            return "";
        }
    }

    @Test
    void theViewerSavesAllItsCellsIntoOneFile() throws Exception {
        startView("cols=2", "cell0=CCO", "cell1=c1ccccc1");
        final File all = dir.resolve("cells.sdf").toFile();
        // "saveAll" writes every cell of the viewer into the one chosen file.
        act(() -> view.getPanel().saveMolfile("saveAll"));
        chooseFile(all, null);
        // exists alone could be true before any record is written, so this also waits for readable
        // content.
        waitFor(() -> all.exists() && formulaOf(all).length() > 0);
        List<Molecule> records = read(all, "sdf");
        assertEquals(2, records.size());
        // Cells are written in order, so the second record is the benzene of cell1.
        assertEquals("C6H6", records.get(1).getFormula());
    }

    @Test
    void savesTheImageOfTheSketchToAPngFile() throws Exception {
        startSketch("c1ccccc1O");
        final File png = dir.resolve("phenol.png").toFile();
        act(() -> sketch.getPanel().doSaveImage());
        chooseFile(png, null);
        waitFor(() -> png.length() > 0);
        BufferedImage image = ImageIO.read(png);
        // The saved image has the size of the panel.
        assertEquals(sketch.getPanel().getWidth(), image.getWidth());
        assertEquals(sketch.getPanel().getHeight(), image.getHeight());
        int white = 0;
        int dark = 0;
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                // The mask drops the alpha byte so that only the colour is compared.
                int rgb = image.getRGB(x, y) & 0xffffff;
                white += rgb == 0xffffff ? 1 : 0;
                // A pixel counts as dark when its blue part is below 100, which includes black and
                // red drawing.
                dark += (rgb & 0xff) < 100 ? 1 : 0;
            }
        }
        // More than half of the pixels must be exactly white.
        assertTrue(white > image.getWidth() * image.getHeight() / 2, "white background");
        assertTrue(dark > 100, "the bonds are drawn: " + dark);
    }

    @Test
    void aMoleculeCopiedInOnePanelIsPastedIntoTheOther() throws Exception {
        startView("cols=2", "cell0=c1ccccc1O", "cell1=C");
        startSketch("CC");
        // Copy and paste run with invokeAndWait because they open no dialog, so the result can be
        // asserted right away.
        SwingUtilities.invokeAndWait(() -> view.getPanel().doCopy());
        SwingUtilities.invokeAndWait(() -> sketch.getPanel().doPaste());
        // The pasted phenol is added to the ethane of the sketch: C6H6O + C2H6 = C8H12O.
        assertEquals("C8H12O", sketch.getMolFormula());

        sketch.setMol("CC(=O)O");
        SwingUtilities.invokeAndWait(() -> sketch.getPanel().doCopy());
        // The viewer pastes into the selected cell, here the second one, which holds methane.
        view.getPanel().setSelectedCellIndex(1);
        SwingUtilities.invokeAndWait(() -> view.getPanel().doPaste());
        // The cell is replaced, not merged: methane plus the acid would give C3H8O2.
        assertEquals("C2H4O2", formula(view.getPanel(), 1));
        // off Windows the OLE copy and paste are not available and stay silent
        for (Window w : Window.getWindows()) {
            assertFalse(w instanceof Dialog && w.isShowing(), "no error dialog");
        }
    }

    @Test
    void copySmilesPutsTheSmilesAsText() throws Exception {
        startSketch("OC(=O)c1ccccc1");
        SwingUtilities.invokeAndWait(() -> sketch.getPanel().doCopySMILES());
        // The copied text is expected to be the same SMILES string the sketch was started with.
        assertEquals("OC(=O)c1ccccc1", ClipboardHandler.getStringFromClipboard());
    }

    @Test
    void copyAsOffersTheClipboardFormatsWithoutOleOffWindows() throws Exception {
        startView("cell0=CC(=O)O");
        act(() -> view.getPanel().doCopyAs());
        // Copy As shows a dialog with a combo box of clipboard formats.
        final JComboBox<?> formats = dialog(JComboBox.class);
        final List<Object> offered = new ArrayList<Object>();
        SwingUtilities.invokeAndWait(() -> {
            for (int i = 0; i < formats.getItemCount(); i++) {
                offered.add(formats.getItemAt(i));
            }
            formats.setSelectedItem("MDL Molfile");
            // The OK button is found by the look-and-feel label for OK, so the lookup follows the
            // current locale.
            find(SwingUtilities.getWindowAncestor(formats), AbstractButton.class,
                    UIManager.getString("OptionPane.okButtonText")).doClick(0);
        });
        assertTrue(offered.contains("SMILES") && offered.contains("Image"), offered.toString());
        assertFalse(offered.contains("OLE"));
        // a molfile only, no text
        waitFor(() -> ClipboardHandler.getStringFromClipboard() == null);
        // The chosen format is kept in the panel's user settings.
        assertEquals("MDL Molfile", view.getPanel().getUserSettings().getCopyAsFormat());
        startSketch("C");
        SwingUtilities.invokeAndWait(() -> sketch.getPanel().doPaste());
        // The pasted acetic acid is added to the methane of the new sketch: CH4 + C2H4O2 = C3H8O2.
        assertEquals("C3H8O2", sketch.getMolFormula());
    }
}
