/*
 * Checks FileSaver on three paths: plain saves to mol, mrv and sdf; appending to an existing SD
 * file through a chooser answered in code; and a preset format kept when the chooser lists a
 * filter of another kind. It also checks that a storage record that cannot be read makes the save
 * fail. AppendingFactory swaps the dialog for one that answers "Append", and read imports a file
 * back and checks which format was detected. Saves that go through the chooser run on the Swing
 * event thread.
 */
package beldetia.common.swing.io.output;

import beldetia.common.swing.io.output.ui.SaveAsFileChooserFactory;
import beldetia.common.swing.io.ui.MoleculeFileChooserComposit;
import beldetia.common.swing.io.ui.accessory.MoleculeFileChooserAccessory;
import beldetia.common.swing.io.util.SaveType;
import beldetia.formats.MolImporter;
import beldetia.marvin.view.MDocStorage;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class FileSaverTest {

    @TempDir
    Path dir;

    /**
     * The save-as chooser, assembled as the factory does, whose dialog answers at once: the user
     * keeps the proposed file and picks "Append".
     */
    static class AppendingFactory extends SaveAsFileChooserFactory {
        /**
         * The molecule is handed to the factory's own constructor.
         */
        AppendingFactory(Molecule mol) {
            super(mol);
        }

        @Override
        public MoleculeFileChooserComposit createFileChooser(File currentDir) {
            // showDialog never changes the selected file; it only sets APPEND and returns true as
            // though the user had confirmed.
            MoleculeFileChooserComposit c = new MoleculeFileChooserComposit() {
                @Override
                public boolean showDialog(Component parent) {
                    setPreferredSaveType(SaveType.APPEND);
                    return true;
                }
            };
            c.setCurrentDirectory(currentDir);
            c.setAccessory((MoleculeFileChooserAccessory) createAccessory());
            for (FileFilter f : createFileFilters()) {
                c.addChoosableFileFilter(f);
            }
            setUpChooser(c);
            return c;
        }
    }

    /**
     * Reads records until read returns null; the finally block closes the importer even if the
     * format assertion fails. That assertion compares the detected format with the file extension
     * the caller used.
     */
    static List<Molecule> read(File f, String format) throws Exception {
        List<Molecule> mols = new ArrayList<Molecule>();
        MolImporter mi = new MolImporter(f.getPath());
        try {
            assertEquals(format, mi.getFormat());
            for (Molecule m; (m = mi.read()) != null;) {
                mols.add(m);
            }
        } finally {
            mi.close();
        }
        return mols;
    }

    @Test
    void savesAsMolAndMrvAndAppendsToSdFile() throws Exception {
        Molecule mol = MolImporter.importMol("CC(=O)O");
        // Each format gets its own file and a new saver with no chooser factory, and each file
        // must read back as exactly one acetic acid record.
        for (String format : new String[] {"mol", "mrv", "sdf"}) {
            File f = dir.resolve("acid." + format).toFile();
            new FileSaver().preformSave(mol, f, null, null, null, false);
            List<Molecule> back = read(f, format);
            assertEquals(1, back.size());
            assertEquals("C2H4O2", back.get(0).getFormula());
        }

        // This is the acid.sdf written in the loop, so appending must leave acetic acid first and
        // ethanol second.
        File sdf = dir.resolve("acid.sdf").toFile();
        Molecule ethanol = MolImporter.importMol("CCO");
        FileSaver saver = new FileSaver();
        saver.setFileChooserFactory(new AppendingFactory(ethanol));
        // the chooser is a Swing component, used on the event thread as its directory loader is
        SwingUtilities.invokeAndWait(() -> {
            try {
                saver.preformSave(ethanol, sdf, null, null, null, false);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        List<Molecule> back = read(sdf, "sdf");
        assertEquals(2, back.size());
        assertEquals("C2H4O2", back.get(0).getFormula());
        assertEquals("C2H6O", back.get(1).getFormula());
    }

    @Test
    void aFormatIsSetBesideAFilterOfAnotherKind() throws Exception {
        Molecule ethanol = MolImporter.importMol("CCO");
        FileSaver saver = new FileSaver();
        // The format is fixed to sdf before the chooser is built, and the first filter offered is
        // then for txt files.
        saver.setFormat("sdf");
        saver.setFileChooserFactory(new AppendingFactory(ethanol) {
            @Override
            protected Collection<FileFilter> createFileFilters() {
                List<FileFilter> filters = new ArrayList<FileFilter>(super.createFileFilters());
                // Inserted at index 0, so the text-file filter comes ahead of the factory's own
                // filters.
                filters.add(0, new FileNameExtensionFilter("Text files", "txt"));
                return filters;
            }
        });
        File sdf = dir.resolve("ethanol.sdf").toFile();
        SwingUtilities.invokeAndWait(() -> {
            try {
                saver.preformSave(ethanol, sdf, null, null, null, false);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        // The file must still be written and detected as SD, not as the listed text filter.
        assertEquals("C2H6O", read(sdf, "sdf").get(0).getFormula());
    }

    @Test
    void aStorageRecordThatCannotBeReadFailsTheSave() throws Exception {
        // the cells of a viewer, the second one empty
        MDocStorage storage = new MDocStorage();
        // Documents sit at slots 0 and 2, and nothing is set at slot 1.
        storage.setDoc(0, new MDocument(MolImporter.importMol("CCO")));
        storage.setDoc(2, new MDocument(MolImporter.importMol("CCN")));
        File source = dir.resolve("cells.sdf").toFile();
        // createNewFile returns true only when the file did not exist, so the save starts from a
        // new empty file.
        assertTrue(source.createNewFile());
        FileSaver saver = new FileSaver();
        saver.setFileChooserFactory(new AppendingFactory(MolImporter.importMol("C.C")));
        // invokeAndWait wraps whatever the runnable throws in an InvocationTargetException, so the
        // expected cause is two levels down: the thrown exception's own cause must be
        // RecordUnavailableException.
        InvocationTargetException e = assertThrows(InvocationTargetException.class, () -> SwingUtilities.invokeAndWait(() -> {
            try {
                saver.saveStorage(new SelectableStorageHandler(storage), source, null, null);
            } catch (IOException ex) {
                throw new UncheckedIOException(ex);
            }
        }));
        assertTrue(e.getCause().getCause() instanceof MDocStorage.RecordUnavailableException);
    }
}
