/*
 * Checks that FileLoader hands a three-record SD file to a content adaptor in two ways: the static
 * openFile, which fuses every record into one structure, and an instance whose chooser dialog is
 * answered in code with a record selection. Content only records the molecule or map it is given,
 * and TypingFactory builds the chooser and fills in the file and the "Select" text. threeRecords
 * writes the file into a fresh temporary directory before each test.
 */
package beldetia.common.swing.io.input;

import beldetia.common.swing.io.FileContentAdaptor;
import beldetia.common.swing.io.input.handler.OpenInputHandler;
import beldetia.common.swing.io.input.ui.OpenFileChooserFactory;
import beldetia.common.swing.io.ui.MoleculeFileChooserComposit;
import beldetia.common.swing.io.ui.accessory.MoleculeFileChooserAccessory;
import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import javax.swing.JTextField;
import javax.swing.filechooser.FileFilter;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

class FileLoaderTest {

    /**
     * JUnit creates and injects a new directory for each test.
     */
    @TempDir
    Path dir;

    private File sdf;

    /** Records what a panel is given. */
    static class Content implements FileContentAdaptor {
        /**
         * Set by setMoleculesFromFile and null until that is called; the remaining callbacks
         * ignore their input.
         */
        Map<Integer, Molecule> molecules;
        boolean structureOnly;
        /**
         * Set by setMoleculeFromFile, the path the static openFile takes.
         */
        Molecule molecule;

        public void appendMolecule(Molecule mol) {
        }

        public void appendMolecules(List<Molecule> mols) {
        }

        public void setLoadCwdToUserSettings(File file) {
        }

        public void setMoleculeFromFile(File file, Molecule mol) {
            molecule = mol;
        }

        public void setMoleculesFromFile(File file, Map<Integer, Molecule> mols, boolean structureOnly) {
            this.molecules = mols;
            this.structureOnly = structureOnly;
        }

        public void setLoadedGUIProperties(MPropertyContainer props) {
        }
    }

    /**
     * The open chooser, assembled as the factory does, whose dialog answers at once: the user
     * picks the file and types the records into the "Select" field.
     */
    static class TypingFactory extends OpenFileChooserFactory {
        final File file;
        final String records;

        TypingFactory(File file, String records) {
            super(null);
            this.file = file;
            this.records = records;
        }

        @Override
        public MoleculeFileChooserComposit createFileChooser(File currentDir) {
            // Overriding showDialog means no modal window opens: it selects the file, fills the
            // field, and returns true as though the user had confirmed.
            MoleculeFileChooserComposit c = new MoleculeFileChooserComposit() {
                @Override
                public boolean showDialog(Component parent) {
                    setSelectedFile(file);
                    field((Container) getComponent()).setText(records);
                    return true;
                }
            };
            c.setAccessory((MoleculeFileChooserAccessory) createAccessory());
            for (FileFilter f : createFileFilters()) {
                c.addChoosableFileFilter(f);
            }
            setUpChooser(c);
            return c;
        }

        /**
         * Depth-first search for the first JTextField whose direct parent's class has the simple
         * name "MoleculeChooserComponent". It returns null if there is none, and the setText call
         * in showDialog would then throw a NullPointerException.
         */
        private static JTextField field(Container c) {
            for (Component child : c.getComponents()) {
                // The match is tested before recursing, so a matching field is returned without
                // searching inside it.
                if (child instanceof JTextField && child.getParent().getClass().getSimpleName().equals("MoleculeChooserComponent")) {
                    return (JTextField) child;
                }
                if (child instanceof Container) {
                    JTextField f = field((Container) child);
                    if (f != null) {
                        return f;
                    }
                }
            }
            return null;
        }
    }

    @BeforeEach
    void threeRecords() throws Exception {
        StringBuilder sb = new StringBuilder();
        // Ethanol C2H6O, benzene C6H6 and acetic acid C2H4O2, which together give the C10H16O3
        // checked below.
        for (String smiles : new String[] {"CCO", "c1ccccc1", "CC(=O)O"}) {
            // Each molecule is exported as its own SD record, and the records are concatenated
            // into one file.
            sb.append(MolExporter.exportToFormat(MolImporter.importMol(smiles), "sdf"));
        }
        sdf = dir.resolve("three.sdf").toFile();
        Files.write(sdf.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void opensAllRecordsOfAnSdFile() throws Exception {
        Content content = new Content();
        FileLoader.openFile(content, sdf, new OpenInputHandler(), null, null, null);
        // Three records fused into one molecule show up as three fragments.
        assertEquals(3, content.molecule.getFragCount(1), "the records fused into one structure");
        assertEquals("C10H16O3", content.molecule.getFormula());
        // The records come from SMILES without coordinates, so the loaded structure ends up in 2D.
        assertEquals(2, content.molecule.getDim(), "read without coordinates, cleaned in 2D");
    }

    @Test
    void opensTheChosenRecord() throws Exception {
        Content content = new Content();
        // The text "3" selects the third record, acetic acid, which arrives under key 2, so the
        // map keys are zero-based.
        FileLoader loader = new FileLoader(new TypingFactory(sdf, "3"), new OpenInputHandler(), content);
        loader.openFile(dir.toFile(), null, null);
        assertFalse(loader.isCanceled());
        // Only the selected record is delivered.
        assertEquals(1, content.molecules.size());
        assertFalse(content.structureOnly);
        assertEquals("C2H4O2", content.molecules.get(2).getFormula());
    }
}
