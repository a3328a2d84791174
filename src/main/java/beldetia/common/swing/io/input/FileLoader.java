/*
 * Loads molecule structures from a file into a FileContentAdaptor by way of an InputHandler. The
 * static openFile path either shows an InputChooser for picking records and then reads them with
 * an importer opened in the given format, or, with no parent component, reads every record and
 * then the file's global properties in a second importer open. The instance openFile path shows a
 * chooser from the factory, reads the chosen or all records, and keeps the cancel flag, global
 * properties and chosen filter format in fields that persist between calls. Every importer is
 * closed in a finally block, and molecules of dimension 0 go to the cleaner before hand-off,
 * except on the static dialog path when no subset was chosen.
 */
package beldetia.common.swing.io.input;

import beldetia.calculations.clean.Cleaner;
import beldetia.common.swing.io.FileContentAdaptor;
import beldetia.common.swing.io.ui.AbstractFileChooserFactory;
import beldetia.common.swing.io.ui.MoleculeFileChooserComposit;
import beldetia.common.swing.io.ui.accessory.input.MoleculeFileChooserInputAccessory;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.marvin.common.swing.modules.MolFileFilter;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;

import java.awt.Component;
import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;

public class FileLoader {

    /**
     * Value reported by getFormat when no format-specific filter was used, and before any
     * successful instance load.
     */
    private static final String ALL_FILES = "AllFiles";

    private AbstractFileChooserFactory chooserFactory = null;
    private InputHandler inputHandler = null;
    /**
     * Global properties of the last file read on the instance path; written by readChosenMolecules
     * and passed to the handler in loadChosenFile.
     */
    private MPropertyContainer globalProperties = null;
    private MoleculeFileChooserComposit fileChooser = null;
    /**
     * Format of the filter active in the last successful instance load; null until then.
     */
    private String format = null;
    private FileContentAdaptor adaptor;

    /**
     * Set by each instance openFile call: true when the dialog returned no file, false after a
     * load completes; a load that throws leaves the previous value.
     */
    private boolean canceled = false;

    public FileLoader(
            final AbstractFileChooserFactory chooserFactory,
            final InputHandler inputHandler,
            final FileContentAdaptor adaptor) {
        this.chooserFactory = chooserFactory;
        this.inputHandler = inputHandler;
        this.adaptor = adaptor;
    }
    
    // opens a file with a selection dialog when a parent component is given,
    // otherwise reads all structures directly
    public static void openFile(
            final FileContentAdaptor adaptor,
            final File file,
            final InputHandler inputHandler,
            final Component parentComponent,
            final String fileFormat,
            final String cleanOptions
            )
            throws MolFormatException, IOException {

        // With a parent component the user picks records in a dialog; without one every record is
        // read and handed over with structureOnly true.
        if (parentComponent != null) {
            openFileWithDialog(adaptor, file, inputHandler, parentComponent, fileFormat, cleanOptions);
        } else {
            Map<Integer, Molecule> molecules = readAllFromFile(file, fileFormat, cleanOptions);
            // readGuiProperties is evaluated after the molecules are read and opens the file a
            // second time, by path and without the format, to get its global properties.
            inputHandler.handleInput(
                    adaptor,
                    molecules,
                    true,
                    file,
                    readGuiProperties(file));
        }
    }
    
    private static void openFileWithDialog(final FileContentAdaptor fileContentAdaptor, final File file, final InputHandler inputHandler,
            final Component parentComponent, final String fileFormat, final String cleanOptions) throws IOException,
            MolFormatException {

        final InputChooser chooser = AbstractFileChooserFactory
                .buildChooserGUI(parentComponent, file, true, false);

        // JOptionPane dialogs are modal, so setVisible(true) blocks until the user closes it; for
        // a file of exactly one molecule InputChooser shows nothing and getValue reports OK, so
        // loading goes ahead at once.
        chooser.setVisible(true);
        // it is loaded if the Dialog was sucessfully closed YES_OPTION (button
        // "OK" should be pushed)
        if (JOptionPane.YES_OPTION == chooser.getValue().intValue()) {
            // YES_OPTION and OK_OPTION share the value 0, so this accepts the OK button; Cancel or
            // closing the window skips the load without any message.
            doOpenFile(fileContentAdaptor, file, inputHandler, fileFormat, chooser, cleanOptions);
        }
    }

  
    /**
     * Opens the file with the given format and imports the chosen structures.
     * 
     * @throws MolFormatException
     * @throws IOException
     */
    private static void doOpenFile(
            final FileContentAdaptor fileContentAdaptor,
            final File file,
            final InputHandler inputHandler,
            final String fileFormat,
            final MoleculeFileChooserInputAccessory chooser,
            final String cleanOptions) throws IOException, MolFormatException {
        // Declared outside the try so the finally block can close whatever importer was opened; if
        // the constructor throws, mi stays null and nothing is closed.
        MolImporter mi = null;
        try {
            mi = new MolImporter(file, fileFormat);
            importStructures(fileContentAdaptor, file, inputHandler, chooser, mi, cleanOptions);
        } finally {
            if (null != mi) {
                mi.close();
            }
        }

    }

    /**
     * Reads either all records or the chosen ones from the open importer and hands them to the
     * handler with the importer's global properties, which are read here while doOpenFile still
     * holds the importer open.
     */
    private static void importStructures(final FileContentAdaptor fileContentAdaptor, final File file,
            final InputHandler inputHandler, final MoleculeFileChooserInputAccessory chooser, final MolImporter mi,
            final String cleanOptions) throws EOFException, IOException {
        final int[] selection = chooser.getSelectedStructureIndicies();
        Map<Integer, Molecule> molecules = null;
        // A null selection means every record, keyed 0, 1, 2 and so on in iteration order; these
        // are not cleaned here, unlike the selected ones.
        if (null == selection) {
            molecules = readMolecules(mi);
        } else {
            molecules = readSelectedMoleculesFromFile(selection, mi, cleanOptions);
        }

        // structureOnly comes from chooser.isSelected(), which InputChooser reports as false
        // whenever its dialog was not shown.
        inputHandler.handleInput(fileContentAdaptor, molecules, chooser.isSelected(), file, mi.getGlobalProperties());
    }

    public void openFile(
            final File file,
            final Component parentComponent,
            final String cleanOptions)
            throws MolFormatException, FileNotFoundException, IOException {
        // A new chooser is created on every call and stored, since loadChosenFile and updateFormat
        // read the selected file, accessory and filter from it.
        fileChooser = this.chooserFactory.createFileChooser(file);
        final boolean fileSelected = fileChooser.showDialog(parentComponent);
        // Cancel only sets the flag; nothing is read and format keeps its previous value.
        if (!fileSelected) {
            canceled = true;
        } else {
            loadChosenFile(cleanOptions);
        }
    }

    private void loadChosenFile(final String cleanOptions) throws MolFormatException, FileNotFoundException, IOException {

        // The accessory is cast to the input accessory type, so the factory's chooser must supply
        // one; a null selection means load every record.
        final int[] selection = ((MoleculeFileChooserInputAccessory) fileChooser.getMoleculeFileChooserAccessory())
                .getSelectedStructureIndicies();

        final File file = this.fileChooser.getSelectedFile();

        // Arguments evaluate left to right, so loadMolecules runs and refreshes globalProperties
        // before that field is read as the last argument; structureOnly is true exactly when no
        // selection was made.
        inputHandler.handleInput(
                this.adaptor,
                loadMolecules(selection, file, cleanOptions),
                null == selection,
                file,
                globalProperties);
        // Format is updated only after the handler returns, so a failing read or handler leaves
        // the previous format.
        updateFormat();

        canceled = false;
    }

    /**
     * Takes the format from a MolFileFilter if that is the active filter; any other filter yields
     * ALL_FILES.
     */
    private void updateFormat() {

        final FileFilter selectedFilter = this.fileChooser.getFileFilter();
        if (selectedFilter instanceof MolFileFilter) {
            format = ((MolFileFilter) selectedFilter).getFormat();
        } else {
            format = ALL_FILES;
        }
    }

   

   

    private Map<Integer, Molecule> loadMolecules(
            final int[] selection,
            final File file,
            final String cleanOptions)
            throws MolFormatException, FileNotFoundException, IOException {
        MolImporter mi = null;
        Map<Integer, Molecule> molecules = null;
        try {

            // Opened by absolute path with no format argument, unlike the static paths, which pass
            // the caller's format.
            mi = new MolImporter(file.getAbsolutePath());
            molecules = readChosenMolecules(selection, mi, cleanOptions);

        } finally {
            if (null != mi) {
                mi.close();
            }
        }

        return molecules;
    }

    /**
     * Dispatches through the overridable read methods, then stores the importer's global
     * properties and cleans dimension 0 molecules; the properties are read here, while the
     * importer is still open.
     */
    private Map<Integer, Molecule> readChosenMolecules(
            final int[] selection,
            final MolImporter mImporter,
            final String cleanOptions) throws EOFException, IOException {
        Map<Integer, Molecule> molecules = null;

        if (null == selection) {
            molecules = readAllMolecules(mImporter);
        } else {
            molecules = readSelectedMolecules(selection, mImporter, cleanOptions);
        }

        globalProperties = mImporter.getGlobalProperties();
        clean0DMolecules(molecules, cleanOptions);
        return molecules;
    }

    /**
     * Cleans in place: the map keeps the same Molecule objects, so callers see the cleaned
     * structures; molecules of any other dimension are left as read, and an empty map does
     * nothing.
     */
    private static void clean0DMolecules(final Map<Integer, Molecule> molecules, final String cleanOptions) {
        for (final Molecule molecule : molecules.values()) {
            if (molecule.getDim() == 0) {
                Cleaner.clean(molecule, 2, cleanOptions);
            }
        }
    }

    /**
     * Keys are the record indices from the selection, so a selection of {3, 7} yields keys 3 and
     * 7; a repeated index overwrites its earlier entry. Each pass seeks to the record, reads it,
     * then cleans the map built so far.
     */
    private static Map<Integer, Molecule> readSelectedMoleculesFromFile(final int[] selection,
            final MolImporter mImporter, final String cleanOptions) throws EOFException, IOException {
        final Map<Integer, Molecule> molecules = new HashMap<Integer, Molecule>();

        for (int i = 0; i < selection.length; ++i) {
            mImporter.seekRecord(selection[i], null);
            molecules.put(selection[i], mImporter.read());
            clean0DMolecules(molecules, cleanOptions);
        }
        return molecules;
    }

    /**
     * Overridable hook used only by the instance path; the static paths call
     * readSelectedMoleculesFromFile directly.
     */
    protected Map<Integer, Molecule> readSelectedMolecules(
            final int[] selection,
            final MolImporter mImporter,
            final String cleanOptions) throws EOFException, IOException {
        return readSelectedMoleculesFromFile(selection, mImporter, cleanOptions);
    }

    /**
     * Overridable hook used only by the instance path; it takes no clean options, as cleaning
     * follows in readChosenMolecules.
     */
    protected Map<Integer, Molecule> readAllMolecules(final MolImporter mImporter) {
        return readMolecules(mImporter);
    }

    /**
     * Used when openFile has no parent component: reads every record with the given format and
     * cleans dimension 0 molecules before the importer is closed.
     */
    private static Map<Integer, Molecule> readAllFromFile(
            final File file,
            final String format, 
            final String cleanOptions) throws MolFormatException, FileNotFoundException, IOException {

        MolImporter mi = null;
        Map<Integer, Molecule> molecules = null;
        try {

            mi = new MolImporter(file, format);
            molecules = readMolecules(mi);
            clean0DMolecules(molecules, cleanOptions);

        } finally {
            if (null != mi) {
                mi.close();
            }
        }
        return molecules;
    }

    /**
     * Keys follow iteration order starting at 0, so a file of three records gives keys 0, 1 and 2;
     * the index advances in the loop update, after each put.
     */
    private static HashMap<Integer, Molecule> readMolecules(final MolImporter importer) {
        final HashMap<Integer, Molecule> molecules = new HashMap<Integer, Molecule>();
        int index = 0;
        for (final Iterator iterator = importer.iterator(); iterator.hasNext(); ++index) {
            final Molecule molecule = (Molecule) iterator.next();
            molecules.put(index, molecule);
        }
        return molecules;
    }

    /**
     * Opens a separate importer by path, without a format, only to read the global properties, and
     * closes it even when reading them fails.
     */
    private static MPropertyContainer readGuiProperties(final File file) throws MolFormatException,
            FileNotFoundException, IOException {
        MolImporter mi = null;
        try {
            mi = new MolImporter(file.getAbsolutePath());
            return mi.getGlobalProperties();

        } finally {
            if (null != mi) {
                mi.close();
            }
        }
    }

    /**
     * Returns ALL_FILES until an instance load has set format.
     */
    public String getFormat() {
        if (null == format) {
            return ALL_FILES;
        } else {
            return format;
        }

    }

    public boolean isCanceled() {
        return canceled;
    }

}
