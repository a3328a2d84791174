/*
 * Runs the open and save dialogs of a molecule panel and does the file reads and writes behind
 * them. Commands arrive through callback as an Object array indexed by the I_ constants. A
 * one-shot Swing timer hands them to actionPerformed, which shows a chooser and resolves the file
 * and format. The work then either runs in place or in a child LoadSave that copies this
 * instance's state and runs on its own thread. Saving renders header, body and footer (text or
 * bytes) in prepareSave, which also picks an action code that writeOutput carries out. After a
 * finished load or save-as, the child reschedules itself on the event thread to copy file, format
 * and molecule back to its parent and notify the panel.
 */
package beldetia.marvin.common.swing.modules;

import beldetia.common.util.IntRange;
import beldetia.common.util.IntVector;
import beldetia.common.util.LongVector;
import beldetia.formats.MFileFormat;
import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.formats.MolInputStream;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.common.swing.MoleculeViewAccessory;
import beldetia.marvin.common.swing.MoleculeViewer;
import beldetia.marvin.io.Encoding;
import beldetia.marvin.io.MHeaderReader;
import beldetia.marvin.io.MRecordImporter;
import beldetia.marvin.io.MRecordReader;
import beldetia.marvin.io.MolExportModule;
import beldetia.marvin.io.formats.cml.MrvExport;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.Environment;
import beldetia.marvin.util.MolFragLoader;
import beldetia.marvin.util.MolLoader;
import beldetia.struc.MDocument;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.util.ImageExportUtil;

import com.jgoodies.forms.factories.FormFactory;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;
import com.jgoodies.forms.layout.Sizes;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;

import javax.swing.BorderFactory;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ProgressMonitorInputStream;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.filechooser.FileFilter;
import javax.swing.plaf.basic.BasicFileChooserUI;

/**
 * One class plays several roles: callback target for the panel, listener of its own one-shot
 * timer, and Runnable body both for worker threads and for the later hand-back on the event
 * thread; the same type is used for the controlling instance and its short-lived child copies.
 */
public class LoadSave extends LoadSaveBase implements CallbackIface, ActionListener, Runnable {
    /**
     * Indexes into the option list of the multi-structure dialog in prepareSave; the second choice
     * means one file with the structures converted separately, the third means one file per
     * structure.
     */
    private static final int CHOICE_FIRST = 0;
    private static final int CHOICE_SECOND = 1;
    private static final int CHOICE_THIRD = 2;

    /**
     * Action codes returned by prepareSave and confirmOverwrite, kept in action and dispatched by
     * the switch in writeOutput; SAVE_AS_AGAIN and CANCEL never reach a write, SAVE_AS_AGAIN makes
     * the dialog loops show the chooser again.
     */
    private static final int CANCEL = 0;
    private static final int SAVE_AS_AGAIN = 1;
    private static final int OVERWRITE_SELECTED = 2;
    private static final int REPLACE_FILE = 3;
    private static final int APPEND_RECORD = 4;
    private static final int OVERWRITE_ONE = 5;
    private static final int SAVE_SEPARATE_FILES = 6;

    /**
     * Line ending used when an existing file being edited contains no line break from which its
     * own convention could be read.
     */
    private static final String LINE_SEPARATOR = System.getProperty("line.separator");

    /**
     * Set only in child instances made by the private constructor; the deferred second run copies
     * its results into this object.
     */
    private LoadSave parent = null;
    /**
     * False on the first run; set to true just before invokeLater so that the second pass of run
     * on the event thread does the hand-back instead of loading or saving again.
     */
    private boolean deferred = false;
    /**
     * Zero-based record of a multi-record file that was loaded or last overwritten, or -1 when
     * none; loadFile resets it, askRecordRange sets it when a single number is entered, and
     * overwriteRecord and the append path update it.
     */
    private int recordIndex = -1;
    private File currentFile = null;
    private File cwd = null;
    private String format = null;
    private Molecule molecule = null;
    private boolean reaction = false;
    private boolean multiSave = false;
    /**
     * When true, setCommand goes through the timer and loads or saves run in a child thread; when
     * false they run on the calling thread.
     */
    private boolean inNewThread = true;
    /**
     * When false, prepareSave skips rendering and runSaveDialog keeps the rendered output, so the
     * next save-as round writes what was already converted; it is cleared when the user picks
     * "Save changes to another file" in the single-record overwrite dialog.
     */
    private boolean refreshOutput = true;
    /**
     * Rendered output of prepareSave: the text parts are filled for text formats, the byte parts
     * for binary ones, and writeOutput tests body for null to tell which set to use.
     */
    private String header = null;
    private String body = null;
    private String footer = null;
    private byte[] headerBytes = null;
    private byte[] bodyBytes = null;
    private byte[] footerBytes = null;
    /**
     * One complete output (header, body and footer joined) per structure, filled only for the
     * separate-files choice and written as numbered files.
     */
    private Object[] multiOutputs = null;
    private int action = CANCEL;
    /**
     * Layout set by I_FILE to I_MOLCOUNT: target file, format, command name, molecule and molecule
     * count; the array length also matters, since a length of 4 on open makes a child load the
     * file.
     */
    protected Object[] command;
    private int debugLevel = 0;
    /**
     * Sorted zero-based record indexes picked in the saveMore dialog; null means no selection, and
     * actionPerformed clears it before each command.
     */
    private int[] selectedIndexes = null;
    /**
     * Record position reported by the chooser's preview accessory, passed on to preselect a record
     * in the range dialog; -1 when no position was reported.
     */
    private int defaultRecord = -1;
    /**
     * Set by the silentMode message; adjustFormat then turns the name format into its
     * error-ignoring variant.
     */
    private boolean silentMode = false;

    /**
     * Positions within the command array described above.
     */
    protected static final int I_FILE = 0;
    protected static final int I_FMT = 1;
    protected static final int I_CMD = 2;
    protected static final int I_MOL = 3;
    protected static final int I_MOLCOUNT = 4;

    /**
     * Starts in the platform default directory; the panel must still be supplied through the
     * setMolPanel message before any dialog is shown.
     */
    public LoadSave() {
        cwd = defaultDirectory();
    }

    /**
     * Copies every piece of state that a load or save needs; arrays such as command,
     * selectedIndexes and multiOutputs are shared by reference with the parent. The thread is
     * started last so that run sees the copied fields, and the parent may then clear its own
     * molecule or output fields without affecting this child.
     */
    private LoadSave(final LoadSave parent, final File file, final int defaultRecord) {
        this.parent = parent;
        molPanel = parent.molPanel;
        debugLevel = parent.debugLevel;
        setCurrentFile(file);
        cwd = defaultDirectory();
        updateCwd(file);
        setFormat(parent.getFormat());
        command = parent.command;
        molecule = parent.molecule;
        reaction = parent.reaction;
        multiSave = parent.multiSave;
        selectedIndexes = parent.selectedIndexes;
        header = parent.header;
        body = parent.body;
        footer = parent.footer;
        headerBytes = parent.headerBytes;
        bodyBytes = parent.bodyBytes;
        footerBytes = parent.footerBytes;
        multiOutputs = parent.multiOutputs;
        recordIndex = parent.recordIndex;
        action = parent.action;
        this.defaultRecord = defaultRecord;
        (new Thread(this)).start();
    }

    /**
     * Uses the user's home directory on macOS when a code base is known, otherwise the process
     * working directory; returns null when reading the property throws a SecurityException.
     */
    static File defaultDirectory() {
        File directory = null;
        try {
            String cwd;

            if (Environment.MACOS && (Environment.getCodeBase() != null)) {
                cwd = System.getProperty("user.home"); //$NON-NLS-1$
            } else {
                cwd = System.getProperty("user.dir"); //$NON-NLS-1$
            }

            directory = new File(cwd);
        } catch (SecurityException e) {
        }
        return directory;
    }

    /**
     * Dispatches on the message string; only getFile, getCwd and getMol return a value, every
     * other message, known or not, returns null.
     */
    @Override
    public Object callback(final String msg, final Object arg) {
        if (msg.equals("setMolPanel")) { //$NON-NLS-1$
            molPanel = (MolPanel) arg;
            if (molPanel != null) {
                debugLevel = ((Integer) (molPanel.callback("getDebug", null))).intValue(); //$NON-NLS-1$
            } else {
                debugLevel = 0;
            }
        } else if (msg.equals("setFile")) { //$NON-NLS-1$
            final File file = (File) arg;
            // A directory passed as the file clears the current file, but updateCwd still makes
            // that directory the starting directory.
            setCurrentFile(((file != null) && file.isDirectory()) ? null : file);
            updateCwd(file);
        } else if (msg.equals("setInNewThread")) { //$NON-NLS-1$
            inNewThread = ((Boolean) arg).booleanValue();
        } else if (msg.equals("getFile")) { //$NON-NLS-1$
            return getCurrentFile();
        } else if (msg.equals("getCwd")) { //$NON-NLS-1$
            return cwd;
        } else if (msg.equals("setCwd")) { //$NON-NLS-1$
            final File file = (File) arg;
            // A directory argument first sets cwd to null and then updateCwd sets it to the
            // directory; for a plain file, cwd becomes its parent, or stays the file itself when
            // it has no parent.
            cwd = ((file != null) && file.isDirectory()) ? null : file;
            updateCwd(file);
        } else if (msg.equals("getMol")) { //$NON-NLS-1$
            return molecule;
        } else if (msg.equals("setCommand")) { //$NON-NLS-1$
            // With inNewThread the command is stored and a non-repeating 20 ms timer calls
            // actionPerformed later on the event thread, which reads this.command. Without it,
            // only save and saveAs are carried out at once; open, saveAll and saveMore are ignored
            // here.
            command = (Object[]) arg;
            if (inNewThread) {
                final Timer timer = new Timer(20, this);
                timer.setRepeats(false);
                timer.start();
            } else {
                if (command[I_CMD].equals("saveAs")) { //$NON-NLS-1$
                    saveAsCommand(command);
                } else if (command[I_CMD].equals("save")) { //$NON-NLS-1$
                    saveCommand(command);
                }
            }
        } else if (msg.equals("silentMode")) {
            silentMode = Boolean.TRUE.equals(arg);
        } else if (msg.equals("simpleWrite")) {
            // The argument is {file, String or byte[], Boolean append}; content of any other type
            // leaves both variables null, so the byte overload receives null.
            final Object[] oarg = (Object[]) arg;
            final File file = (File) oarg[0];
            String str = null;
            byte[] bytes = null;
            if (oarg[1] instanceof String) {
                str = (String) oarg[1];
            } else if (oarg[1] instanceof byte[]) {
                bytes = (byte[]) oarg[1];
            }
            final boolean doAppend = ((Boolean) oarg[2]).booleanValue();
            if (str != null) {
                simpleWrite(file, str, doAppend);
            } else {
                simpleWrite(file, bytes, doAppend);
            }
        }
        return null;
    }

    /**
     * Creates a file chooser for file based operations
     *
     * @param listener listens to dialog change events
     * @param selectedSize number of items to be saved
     * @return file chooser
     */
    protected JFileChooser makeChooser(final PropertyChangeListener listener, final int selectedSize) {
        // open is true exactly when no listener is given, which is how the save paths call this;
        // the listener-bearing call from the open command gets the molecule preview accessory
        // instead of the preselected file and the extension handler.
        final boolean open = (listener == null);
        final JFileChooser chooser = new JFileChooser(cwd);
        chooser.putClientProperty("FileChooser.readOnly", Boolean.TRUE);

        // The returned file may carry an extension swapped by alternateFormat; it is applied only
        // on the listenerless chooser.
        final File selectedFile = configureChooser(chooser, open, selectedSize);

        if ((selectedFile != null) && open) {
            chooser.setSelectedFile(selectedFile);
        }
        if (!open) {
            final MoleculeViewAccessory accessory = new MoleculeViewAccessory(chooser);
            accessory.addPropertyChangeListener("molPosition", listener); //$NON-NLS-1$
            chooser.setAccessory(accessory);
        }
        if (open) {
            chooser.addPropertyChangeListener(new ExtensionHandler());
        }

        return chooser;
    }

    /**
     * Builds the filter list from the registered formats whose flags fit the bit mask, and picks
     * which filter starts selected; it may also return the current file renamed to the alternate
     * format's extension.
     */
    private File configureChooser(final JFileChooser chooser, final boolean open, final int selectedSize) {
        File selectedFile = getCurrentFile();

        // format flag bits of the listed formats
        long operations = 0;
        // The bit values come from the format flags: the listenerless chooser asks for 1 plus 0x40
        // or 0x20 depending on the reaction flag, plus 0x800 when more than one item is saved, and
        // the other chooser asks for 2.
        if (open) {
            if (reaction) {
                operations |= 0x40L;
            } else {
                operations |= 0x20L;
            }
            operations |= 1L;
            if (selectedSize > 1) {
                operations |= 0x800L;
            }
        } else {
            operations |= 2L;
        }

        FileFilter selectedFilter = chooser.getAcceptAllFileFilter();
        boolean fmtMatch = false;

        String format = getFormat();
        final String defaultSaveFormat = molPanel.getUserSettings().getDefaultSaveFormat();

        if (format != null) {
            // Example: a reaction with format "mol" and current file "a.mol" gets format "rxn" and
            // file "a.rxn", because "." plus "mol" matches the end of the path, the last three
            // characters are cut and "rxn" is appended.
            final String fmt = alternateFormat(format, reaction);
            if (!fmt.equals(format)) {
                final String path = (selectedFile != null) ? selectedFile.getPath() : "";
                if (path.endsWith("." + format)) {
                    selectedFile = new File(path.substring(0, path.length() - format.length()) + fmt);
                }
                format = fmt;
            }
        }
        // The molecule's own input format takes part in choosing the preselected filter below; it
        // stays null when there is no molecule.
        String inputFormat = null;
        if (molecule != null) {
            inputFormat = molecule.getInputFormat();
        }

        chooser.resetChoosableFileFilters();
        if (!open) {
            chooser.addChoosableFileFilter(new MolFileFilter("ALL_STRUCTURE_FILES")); //$NON-NLS-1$
        }

        // The second mask passed to findFormats is the requested bits widened by 0x80 and 0x100.
        final MFileFormat[] fmts = MFileFormatUtil.findFormats(null, operations, operations | 0x80L | 0x100L);
        for (int i = 0; i < fmts.length; ++i) {
            MolFileFilter filter = new MolFileFilter(fmts[i]);
            final String filterFormat = filter.getFormat();

            // The inchi filter is left out whenever Environment.UNTRUSTED is set.
            if (filterFormat.equals("inchi") && Environment.UNTRUSTED) {
                continue;
            }

            chooser.addChoosableFileFilter(filter);
            // The first matching filter is selected; once one has matched, a later filter replaces
            // it only if its format equals the wanted format exactly. A filter matches when the
            // wanted format is a sub-format of it, when no format is known and it is the default
            // save format (listenerless chooser) or ALL_STRUCTURE_FILES (other chooser), or, on
            // the listenerless chooser, when it is a sub-format of both the wanted and the input
            // format.
            if ((!fmtMatch || filterFormat.equals(format)) &&
                ((format != null) && MFileFormatUtil.isSubFormatOf(format, filterFormat) ||
                (open && (format == null) && filterFormat.equals(defaultSaveFormat)) || (!open && (format == null) && filterFormat.equals("ALL_STRUCTURE_FILES")) || //$NON-NLS-1$
                (open && MFileFormatUtil.isSubFormatOf(filterFormat, format) && MFileFormatUtil.isSubFormatOf(filterFormat, inputFormat)))) {
                selectedFilter = filter;
                fmtMatch = true;
            }
        }

        // The GZIP filter is added after the loop, so it takes no part in the preselection.
        if (!open) {
            chooser.addChoosableFileFilter(new MolFileFilter(MFileFormat.GZIP));
        }

        // When nothing matched, the accept-all filter fetched at the start stays selected.
        chooser.setFileFilter(selectedFilter);

        // The listenerless chooser drops the accept-all filter; any Throwable from that call is
        // swallowed and the chooser keeps it.
        if (open) {
            try {
                chooser.setAcceptAllFileFilterUsed(false);
            } catch (Throwable t) {
            }
        }

        return selectedFile;

    }

    /**
     * Maps a format to its counterpart for reactions or for plain molecules, such as sdf to rdf
     * when reaction is true and rdf back to sdf when it is false; a format without a counterpart,
     * or one already of the right kind, is returned unchanged.
     */
    private static String alternateFormat(final String format, final boolean reaction) {
        if (reaction) {
            if (format.equals("mol") || format.equals("rgf")) { //$NON-NLS-1$ //$NON-NLS-2$
                return "rxn"; //$NON-NLS-1$
            } else if (format.equals("sdf")) { //$NON-NLS-1$
                return "rdf"; //$NON-NLS-1$
            } else if (format.equals("csmol")) { //$NON-NLS-1$
                return "csrxn"; //$NON-NLS-1$
            } else if (format.equals("cssdf")) { //$NON-NLS-1$
                return "csrdf"; //$NON-NLS-1$
            }
        } else {
            if (format.equals("rxn") || format.equals("rgf")) { //$NON-NLS-1$ //$NON-NLS-2$
                return "mol"; //$NON-NLS-1$
            } else if (format.equals("rdf")) { //$NON-NLS-1$
                return "sdf"; //$NON-NLS-1$
            } else if (format.equals("csrxn")) { //$NON-NLS-1$
                return "csmol"; //$NON-NLS-1$
            } else if (format.equals("csrdf")) { //$NON-NLS-1$
                return "cssdf"; //$NON-NLS-1$
            }
        }
        return format;
    }

    /**
     * Makes cwd the directory itself, or the parent of a file; a null file or a file name without
     * a parent leaves cwd as it was.
     */
    private void updateCwd(final File file) {
        if (file != null) {
            if (file.isDirectory()) {
                cwd = file;
            } else {
                final String dir = file.getParent();
                if (dir != null) {
                    cwd = new File(dir);
                }
            }
        }
    }

    /**
     * A null molecule in the command is replaced by an empty one so the later steps always have a
     * molecule; the chooser is shown again for as long as the last round set SAVE_AS_AGAIN.
     */
    private void saveAsCommand(final Object[] command) {
        Molecule mol = (Molecule) command[I_MOL];
        if (mol == null) {
            mol = new Molecule();
        }
        molecule = mol;
        reaction = mol.isReaction();
        refreshOutput = true;

        final JFileChooser chooser = makeChooser(null, 1);
        // Applied before the first round only, so a repeated round starts from what the user last
        // chose.
        preselectMrvName(chooser);
        do {
            runSaveDialog(chooser);
        } while (action == SAVE_AS_AGAIN);
    }

    /**
     * Only when no format is known or the format is d2s: the default name gets ".mrv" appended
     * unless it already ends with it, and the filter whose format is mrv is selected. Example:
     * current file "/data/a.sdf" yields "/data/a.sdf.mrv". If several filters report mrv the last
     * one wins; if none does, null is passed on.
     */
    private void preselectMrvName(final JFileChooser chooser) {

        if (getFormat() == null || "d2s".equals(getFormat())) {
            String f = defaultFileName();
            chooser.setSelectedFile(new File(f + (f.endsWith(".mrv") ? "" : ".mrv")));
            FileFilter[] choosableFileFilters = chooser.getChoosableFileFilters();
            FileFilter correctFilter = null;
            for (FileFilter fileFilter : choosableFileFilters) {
                if (fileFilter instanceof MolFileFilter && ((MolFileFilter) fileFilter).getFormat().equals("mrv")) {
                    correctFilter = fileFilter;
                }
            }
            chooser.setFileFilter(correctFilter);
        }

    }

    /**
     * Uses the current file's absolute path; otherwise the fixed default name inside cwd when that
     * is an existing directory, or the bare default name when it is not.
     */
    private String defaultFileName() {
        String result;
        if (getCurrentFile() != null && getCurrentFile().getAbsolutePath() != null && !getCurrentFile().getAbsolutePath().isEmpty()) {
            result = getCurrentFile().getAbsolutePath();
        } else {
            if (cwd != null && cwd.isDirectory()) {
                result = cwd.getAbsolutePath() + File.separator + "untitled_molecule_file.mrv";
            } else {
                result = "untitled_molecule_file.mrv";
            }
        }
        return result;
    }

    /**
     * d2s cannot be written: after the warning, the command is turned into saveAs and re-entered
     * through setCommand, which either schedules the timer or runs saveAs at once, depending on
     * inNewThread.
     */
    private void saveCommand(final Object[] command) {
        if ("d2s".equals(getFormat())) {
            JOptionPane.showMessageDialog(molPanel, "Cannot save in " + getFormat().toUpperCase() + " format. Please select another one.", "Warning",
                    JOptionPane.WARNING_MESSAGE);
            command[I_CMD] = "saveAs";
            callback("setCommand", command);
            return;
        }

        Molecule mol = (Molecule) command[I_MOL];
        if (mol == null) {
            mol = new Molecule();
        }

        molecule = mol;
        reaction = mol.isReaction();
        refreshOutput = true;
        // With a known file, prepareSave renders the output and picks the action first;
        // SAVE_AS_AGAIN switches to the chooser loop, and CANCEL stops without writing.
        if (getCurrentFile() != null) {
            action = prepareSave(getCurrentFile());
            if (action == SAVE_AS_AGAIN) {
                command[I_CMD] = "saveAs"; //$NON-NLS-1$
                final JFileChooser chooser = makeChooser(null, 1);
                do {
                    runSaveDialog(chooser);
                } while (action == SAVE_AS_AGAIN);
                return;
            } else if (action == CANCEL) {
                return;
            }
            // The child copies the molecule reference in its constructor before this instance
            // drops its own, so that order has to stay.
            if (inNewThread) {
                new LoadSave(this, getCurrentFile(), -1);
                molecule = null;
            } else {
                run();
            }
        } else {
            // No filename known: select one first
            command[I_CMD] = "saveAs"; //$NON-NLS-1$
            callback("setCommand", command); //$NON-NLS-1$
        }
    }

    /**
     * Runs the command scheduled by the timer started in
     * <code>callback("setCommand", ...)</code>.
     *
     * @param evt the action event
     */
    @Override
    public void actionPerformed(final ActionEvent evt) {
        // Only timer events are handled; selection and multiSave are reset for each command, so
        // saveMore state does not leak into a later save.
        if (evt.getSource() instanceof Timer) {
            final Object[] command = this.command;
            selectedIndexes = null;
            multiSave = false;
            if (command[I_CMD].equals("open")) { //$NON-NLS-1$
                final MolPositionListener listener = new MolPositionListener();
                File file = null;
                // A File already in the command skips the chooser; otherwise the format is cleared
                // for the dialog, so filter preselection follows the defaults, and the old format
                // is put back if the dialog is cancelled.
                if ((command[I_FILE] != null) && (command[I_FILE] instanceof File)) {
                    file = (File) command[I_FILE];
                } else {
                    final String saveFormat = getFormat();
                    setFormat((String) null);
                    final JFileChooser chooser = makeChooser(listener, 1);
                    final int action = chooser.showOpenDialog(molPanel);
                    if (action == JFileChooser.APPROVE_OPTION) {
                        file = chooser.getSelectedFile();
                        final FileFilter filter = chooser.getFileFilter();
                        // A chosen concrete filter fixes the load format; with ALL_STRUCTURE_FILES
                        // or any other filter the format stays null and loadFile works it out from
                        // the file.
                        if (filter instanceof MolFileFilter) {
                            final String fmt = ((MolFileFilter) filter).getFormat();
                            if ((fmt != null) && !fmt.equals("ALL_STRUCTURE_FILES")) { //$NON-NLS-1$
                                setFormat(fmt);
                            }
                        }
                    } else {
                        setFormat(saveFormat);
                    }
                }
                if (file != null) {
                    // A 4-element command makes a child load the file, passing the record position
                    // from the preview accessory (or -1 when the file came from the command). Any
                    // other length only records the file and lets the panel take it over through
                    // setFileFromLoadSave.
                    if (this.command.length == 4) {
                        new LoadSave(this, file, listener.getPosition());
                    } else {
                        setCurrentFile(file);
                        molPanel.callback("setFileFromLoadSave", this); //$NON-NLS-1$
                    }
                }
            } else if (command[I_CMD].equals("saveAs")) { //$NON-NLS-1$
                saveAsCommand(command);
            } else if (command[I_CMD].equals("save")) { //$NON-NLS-1$
                saveCommand(command);
            } else if (command[I_CMD].equals("saveAll") || command[I_CMD].equals("saveMore")) { //$NON-NLS-1$ //$NON-NLS-2$
                multiSave = true;
                int molCount = ((Integer) command[I_MOLCOUNT]).intValue();
                // saveMore keeps asking until askRecordsToSave returns true; a true result with no
                // selection means the dialog was cancelled, and a false result (empty or invalid
                // input) shows it again. The molecule count then becomes the number of selected
                // records.
                if (command[I_CMD].equals("saveMore")) { //$NON-NLS-1$
                    while (true) {
                        if (askRecordsToSave(molCount) == true) {
                            if (selectedIndexes == null) {
                                return;
                            }
                            molCount = selectedIndexes.length;
                            break;
                        }
                    }
                }
                // The reaction flag is taken from the command's molecule only when a single
                // molecule is saved; otherwise it keeps its previous value.
                if ((molCount == 1) && (command[I_MOL] != null)) {
                    reaction = ((Molecule) command[I_MOL]).isReaction();
                }
                // The count goes to the chooser so that flag 0x800 is requested when more than one
                // structure is saved.
                final JFileChooser chooser = makeChooser(null, molCount);
                preselectMrvName(chooser);
                do {
                    runSaveDialog(chooser);
                } while (action == SAVE_AS_AGAIN);
            }
        }
    }

    /**
     * Takes a one-element array so it can replace the chosen file when it appends an extension.
     * With a filter, a missing extension, or one no format claims, gets the filter's extension:
     * "mol1" under a filter with extension "mrv" becomes "mol1.mrv". Without a filter and with no
     * extension, the format name itself is appended. Returns the extension in lower case, or null
     * when nothing could be found.
     */
    private String resolveExtension(final File[] file, final MolFileFilter selectedFilter) {
        String format = getFormat();
        String extension = MFileFormatUtil.getFileExtensionLC(file[0]);

        if (selectedFilter != null) {
            format = selectedFilter.getFormat();

            if ((extension == null) || (MFileFormatUtil.getMostLikelyMolFormat("." + extension) == null)) { //$NON-NLS-1$
                extension = selectedFilter.getExtension();
                file[0] = new File(file[0].getPath() + "." + extension); //$NON-NLS-1$
            }
        }

        if ((extension == null) && (format != null)) {
            extension = format;
            file[0] = new File(file[0].getPath() + "." + extension); //$NON-NLS-1$
        }
        return extension;
    }

    /**
     * The selected filter's format wins over the stored one, unless the file has an extension that
     * the filter does not accept. In that case the extension decides, except that a .mol file
     * stays in sybyl format when sybyl was chosen.
     */
    private String resolveFormat(final String extension, final File file, final MolFileFilter selectedFilter) {
        String format = getFormat();

        if (selectedFilter != null) {
            format = selectedFilter.getFormat();
        }

        if ((extension != null) && ((selectedFilter == null) || !selectedFilter.accept(file))
            && ((format == null) || !format.equals("sybyl") || !extension.equals("mol"))) { //$NON-NLS-1$ //$NON-NLS-2$
            // Set format according to the extension
            format = MFileFormatUtil.getMostLikelyMolFormat("." + extension); //$NON-NLS-1$
            MFileFormat mfmt = null;
            if (format != null) {
                mfmt = MFileFormatUtil.getFormat(format);
            }

            // Example: for "x.A.B" where B's format has flag bit 0x80, ".B" is cut off, the format
            // of A is looked up, and the result becomes B's format followed by ":" and A's format.
            if ((mfmt != null) && (((mfmt.getFlags() & 0x80L) != 0))) {
                // Take the sub-format from the extension before the last one
                final String ext = MFileFormatUtil.getFileExtensionLC(new File(file.getPath().substring(0, file.getPath().length() - 1 - extension.length())));
                final String subFormat = MFileFormatUtil.getMostLikelyMolFormat("." + ext); //$NON-NLS-1$
                if (subFormat != null) {
                    format += ":" + subFormat; //$NON-NLS-1$
                }
            }
        }
        return format;
    }

    /**
     * action is reset to CANCEL right after the dialog returns, so a closed or cancelled dialog
     * ends the do-while loops of the callers.
     */
    private void runSaveDialog(final JFileChooser chooser) {
        final int showSaveDialogReturnValue = chooser.showSaveDialog(molPanel);
        action = CANCEL;
        if (showSaveDialogReturnValue == JFileChooser.APPROVE_OPTION) {
            File[] file = new File[1];
            file[0] = chooser.getSelectedFile();
            if (file[0] != null) {
                updateCwd(file[0]);
                final FileFilter fileFilter = chooser.getFileFilter();
                MolFileFilter selectedFilter = null;
                if (fileFilter instanceof MolFileFilter) {
                    selectedFilter = (MolFileFilter) fileFilter;
                }

                String extension = resolveExtension(file, selectedFilter);

                String format = resolveFormat(extension, file[0], selectedFilter);
                // An extension that maps to no format shows an error and asks for another name;
                // the early return also keeps the rendered output.
                if (format == null) {
                    JOptionPane.showMessageDialog(null,
                                                  "Cannot determine output format from extension for file " + file[0].getName(),
                                                  "Unknown output file format", JOptionPane.ERROR_MESSAGE);
                    action = SAVE_AS_AGAIN;
                    return;
                } else {
                    // The raw format is stored first because adjustFormat reads it back through
                    // getFormat.
                    setFormat(format);
                    setFormat(adjustFormat(getFormat()));

                    // For saveAll and saveMore only an overwrite confirmation is needed; the panel
                    // renders the records itself when run passes the command on.
                    if (multiSave) {
                        action = confirmOverwrite(file[0]);
                    } else {
                        action = prepareSave(file[0]);
                    }
                    if ((action != CANCEL) && (action != SAVE_AS_AGAIN)) {
                        if (inNewThread) {
                            new LoadSave(this, file[0], -1);
                        } else {
                            setCurrentFile(file[0]);
                            this.run();
                        }
                    }
                }
                // Dropped after each round unless refreshOutput was cleared by the "another file"
                // choice; a child created above already holds its own references, so this does not
                // affect its write.
                if (refreshOutput) {
                    header = body = footer = null;
                    headerBytes = bodyBytes = footerBytes = null;
                    multiOutputs = null;
                }
            }
        }
    }

	/**
	 * In silent mode the name format is turned into "name:ignoreErrors"; every other format is
	 * returned unchanged.
	 */
	private String adjustFormat(final String format) {
		return silentMode && "name".equals(format) ? "name:ignoreErrors" : format;
    }

    /**
     * Loads or saves the file of the current command, possibly in a
     * different thread.<p>
     * When run again after a finished load or save as, it passes the
     * results back to the parent instance.
     */
    @Override
    public void run() {
        // Second pass, run by invokeLater on the event thread in a child: copies the results into
        // the parent, then passes this child to the panel through setFileFromLoadSave.
        if (deferred) {
            parent.setCurrentFile(currentFile);
            parent.setFormat(format);
            parent.cwd = cwd;
            parent.command = command;
            parent.molecule = molecule;
            parent.reaction = reaction;
            parent.recordIndex = recordIndex;
            molPanel.callback("setFileFromLoadSave", this); //$NON-NLS-1$
        } else {
            final String cmd = (String) command[I_CMD];
            if (cmd.equals("open")) { //$NON-NLS-1$
                // loadFile reports true for successful loads and also after errors it has already
                // shown (with the current file cleared), so the hand-back runs in both cases; only
                // a cancelled record-range dialog returns false and skips it.
                final boolean result = loadFile(getCurrentFile());
                if (result == true) {
                    deferred = true;
                    SwingUtilities.invokeLater(this);
                }
            } else if (cmd.startsWith("save")) { //$NON-NLS-1$
                // Multi-record saves are delegated to the panel under the original command name,
                // with a 5-element array of file, format, this instance, molecule and the selected
                // record indexes.
                if (multiSave) {
                    final Object[] newCommand = new Object[5];
                    newCommand[0] = getCurrentFile();
                    newCommand[1] = getFormat();
                    newCommand[2] = this;
                    newCommand[3] = molecule;
                    newCommand[4] = selectedIndexes;
                    molPanel.callback((String) command[I_CMD], newCommand);
                } else {
                    final boolean result = writeOutput(getCurrentFile());
                    refreshOutput = true;
                    molecule = null;
                    molPanel.callback("savePerformed", this);
                    // After a write, the hand-back runs only on a worker thread, when the write
                    // succeeded, for commands other than plain save, and when the panel holds at
                    // most one molecule.
                    if (inNewThread && result && !cmd.equals("save") && ((molPanel.getMolCount() <= 1))) { //$NON-NLS-1$
                        deferred = true;
                        SwingUtilities.invokeLater(this);
                    }
                }
            }
        }
    }

    /**
     * Reads the file in two passes over one RandomAccessFile: the first detects format and record
     * offsets, the second, after seek(0), imports one record, a range of records, or the whole
     * content. The RandomAccessFile is closed in the finally block on every return.
     */
    private boolean loadFile(final File file1) {
        recordIndex = -1;
        updateCwd(file1);
        Molecule mol = new RgMolecule();

        MolInputStream inStream = null;
        MRecordImporter importer = null;
        File file = file1;
        final String filePath = file.getPath();
        // The path may carry format options after the file name; when it does, the plain file name
        // is used for I/O and the options are split into format and importer options.
        final String[] fileAndOptions = MFileFormatUtil.splitFileAndOptions(filePath);
        String[] fmtParts;

        if (fileAndOptions[1] != null) {
            fmtParts = MFileFormatUtil.splitFormatAndOptions(fileAndOptions[1]);
            file = new File(fileAndOptions[0]);
        } else {
            fmtParts = new String[2];
        }

        // With no format in the path, getUnguessableFormat on the plain name fills it; it may
        // still leave it null.
        if (fmtParts[0] == null) {
            // Try to recognize file format if it's not given
            fmtParts[0] = MFileFormatUtil.getUnguessableFormat(fileAndOptions[0]);
        }

        RandomAccessFile raf = null;
        try {
        try {
            // Both passes wrap the same file descriptor, so the seek(0) before the second pass
            // rewinds the stream that the second MolInputStream reads.
            raf = new RandomAccessFile(file.getPath(), "r"); //$NON-NLS-1$
            final FileInputStream in_fis = new FileInputStream(raf.getFD());
            final ProgressMonitorInputStream in_pmis = new ProgressMonitorInputStream(molPanel,
                                                                                      "Examining " + file.getPath(), //$NON-NLS-1$
                                                                                      in_fis);
            final InputStream in = new BufferedInputStream(in_pmis);
            // The stream's recognized format is stored; a format containing ':' is split, and its
            // parts fill only the format or option slots the path left empty.
            inStream = new MolInputStream(in, fmtParts[0], null, file.getPath());
            setFormat(inStream.getFormat());

            final String[] defFmt;
            if (getFormat().indexOf(':') < 0) { // not meta/container format
                defFmt = new String[2];
                defFmt[0] = getFormat();
                defFmt[1] = null;
            } else {
                defFmt = MFileFormatUtil.splitFormatAndOptions(getFormat());
            }

            if (fmtParts[0] == null) {
                fmtParts[0] = defFmt[0];
            }
            if (fmtParts[1] == null) {
                fmtParts[1] = defFmt[1];
            }

            try {
                importer = MolLoader.createImporter(inStream, fmtParts[1], debugLevel);
            } catch (final SecurityException e) {
                molPanel.getErrorDisplay().firewallError(e, "file");
                setCurrentFile(null);
                return true;
            } catch (final IncompatibleClassChangeError e) {
                molPanel.getErrorDisplay().error(e);
                setCurrentFile(null);
                return true;
            }
        } catch (final FileNotFoundException e) {
            JOptionPane.showMessageDialog(molPanel, "File " + file.getName() + " not found", //$NON-NLS-1$ //$NON-NLS-2$
                                          "File not found", JOptionPane.ERROR_MESSAGE); //$NON-NLS-1$
            molecule = null;
            setCurrentFile(null);
            molPanel.removeRecentFile(file);
            return true;
        } catch (final IOException e) {
            molPanel.getErrorDisplay().error("Cannot import file " + file.getName(), e); //$NON-NLS-1$
            molecule = null;
            setCurrentFile(null);
            molPanel.removeRecentFile(file);
            return true;
        }

        LongVector offsets = new LongVector();
        IntVector lengths = new IntVector();
        try {
            // detectRecords stores two offsets per record, start and end, so record counts are the
            // vector size divided by two; lengths receives one entry per record.
            offsets = detectRecords(importer, lengths, true);
        } catch (final IOException e) {
            final int number_of_records = offsets.size() / 2;
            String message;
            if (number_of_records == 0) {
                message = "Cannot read file " + file.getName(); //$NON-NLS-1$
            } else {
                message = "Read error after molecule " + number_of_records; //$NON-NLS-1$
            }
            molPanel.getErrorDisplay().error(message, e);
            molPanel.removeRecentFile(file);
            if (number_of_records == 0) {
                setCurrentFile(null);
                return true;
            }
        }
        final int molCount = offsets.size() / 2;
        String records = null;

        // An empty file is still recorded as the current file, in this instance and in the panel,
        // after the warning.
        if (molCount == 0) {
            // no data on the input
            JOptionPane.showMessageDialog(molPanel,
                                          "Cannot read molecule from empty file", "Empty file", JOptionPane.WARNING_MESSAGE);
            setCurrentFile(file);
            molPanel.setFile(file);
            return true;

        } else if (molCount > 1) {
            final String question = "The file contains " + molCount + " molecules.\n\n" //$NON-NLS-1$ //$NON-NLS-2$
                                    + "Please enter molecule record numbers\n" + "and/or ranges to load.\n" //$NON-NLS-1$ //$NON-NLS-2$
                                    + "(eg.: 5, -3, 4-7, 2-)\n\n" //$NON-NLS-1$
                                    + "Leave it empty to load all molecules.\n\n" //$NON-NLS-1$
                                    + "Maximum number of records to load: 100";
            records = askRecordRange(question, "Molecule records to load", molCount, (defaultRecord < 0) ? 0 : defaultRecord); //$NON-NLS-1$
            if (records == null) {
                return false;
            }
        }

        long offset = 0;
        int length = 0;
        // recordIndex is set only when a single number was entered; the import then starts at that
        // record. Example: entering "3" gives recordIndex 2, offset offsets.get(4) and length
        // lengths.get(2).
        if (recordIndex != -1) {
            offset = (offsets.size() > 0) ? offsets.get(2 * recordIndex) : 0;
            length = (lengths.size() > 0) ? lengths.get(recordIndex) : 0;
        }
        try {
            raf.seek(0);
            final FileInputStream in_fis = new FileInputStream(raf.getFD());

            // The format handed to the second stream is "format:options" when both are known, else
            // the format alone.
            String ftmp;
            if (fmtParts[0] != null && fmtParts[1] != null) {
                ftmp = fmtParts[0] + ":" + fmtParts[1]; //$NON-NLS-1$;
            } else {
                ftmp = fmtParts[0];
            }

            final InputStream in = in_fis;
            inStream = new MolInputStream(in, ftmp, null, file.getPath());

            // Load global GUI properties from MRV header if requested
            if (molPanel.getUserSettings().getSaveGUIPropertiesInMRV()) {
                final MPropertyContainer guiProps = importer.getGlobalProperties();
                if ((guiProps != null) && (guiProps.size() > 0) &&
                    (JOptionPane.showConfirmDialog(molPanel,
                                                   "The input file includes GUI settings for Marvin.\n" +
                                                   "Are you sure to overwrite current settings with the input file stored ones?",
                                                   "Overwrite GUI settings",
                                                   JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)) {
                    molPanel.setGlobalGUIProperties(guiProps);
                }
            }

            if (molCount > 1) {
                // A single chosen record is read alone by seeking the new importer's reader to its
                // offset, and the file stays current, so a later save can target that record.
                if (recordIndex != -1) {
                    importer = MolLoader.createImporter(inStream, fmtParts[1], debugLevel);
                    importer.getRecordReader().seek(offset, length, recordIndex);
                    final FreeLoadSave fload = new FreeLoadSave();
                    final MDocument mdoc = fload.readDocument(importer);
                    if (mdoc != null) {
                        mol = (Molecule) mdoc.getMainMoleculeGraph();
                    }

                    setCurrentFile(file);
                    molPanel.setFile(file);
                } else { // no record specified
                    // A range loads the listed records as fragments of one molecule, and no
                    // current file is kept, in this instance or in the panel.
                    final MolImporter mi = new MolImporter(inStream, ftmp);

                    final MolFragLoader mfl = new MolFragLoader(mi);

                    final IntRange range;
                    // An empty entry means every record, as "1-" plus the count; records cannot be
                    // null here, because a null answer returned earlier.
                    if (!records.equals("")) { //$NON-NLS-1$
                        range = new IntRange(records);
                    } else {
                        range = new IntRange("1-" + molCount); //$NON-NLS-1$
                    }
                    mfl.setRange(range);
                    mol = mfl.loadFrags();

                    mi.close();

                    setCurrentFile(null);
                    molPanel.setFile(null);
                }
            } else {
                // A file with a single record is read as one document whose main molecule graph
                // becomes the result.
                importer = MolLoader.createImporter(inStream, fmtParts[1], debugLevel);

                final FreeLoadSave fload = new FreeLoadSave();
                final MDocument mdoc = fload.readDocument(importer);
                if (mdoc != null) {
                    mol = (Molecule) mdoc.getMainMoleculeGraph();
                }
                setCurrentFile(file);
                molPanel.setFile(file);
            }
        } catch (final Exception e) {
            molPanel.getErrorDisplay().error("Cannot read molecule " + filePath + ". " + records, e); //$NON-NLS-1$ //$NON-NLS-2$
            setCurrentFile(null);
            if (molCount == 1) {
                molPanel.removeRecentFile(file);
            }
            return true;
        }
        // Only a successful import reaches this point: the molecule is stored, prepared by the
        // panel, and its reaction flag is recorded.
        this.molecule = mol;
        molPanel.prepareMol(this.molecule);
        reaction = mol.isReaction();

        return true;
        } finally {
            closeQuietly(raf);
        }
    }

    /**
     * Counts the molecules in a file.
     *
     * @param file the file to examine
     * @return the number of records, or -1 if the file cannot be read
     */
    private long countRecords(final File file) {
        // Has a side effect: when no format is set, the format guessed from the file name is
        // stored for later use.
        LongVector offsets = new LongVector();
        FileInputStream in_fis = null;
        try {
            in_fis = new FileInputStream(file);
            final ProgressMonitorInputStream in_pmis = new ProgressMonitorInputStream(molPanel,
                                                                                      "Examining " + file.getPath(), //$NON-NLS-1$
                                                                                      in_fis);
            if (getFormat() == null) {
                setFormat(MFileFormatUtil.getUnguessableFormat(file.getPath()));
            }
            final InputStream in = in_pmis;
            final MolInputStream inStream = new MolInputStream(in, getFormat(), null, file.getPath());
            final MRecordImporter importer = MolLoader.createImporter(inStream, null, debugLevel);
            offsets = detectRecords(importer, null, false);

            // Two offsets per record, so the vector size divided by two is the count; an
            // IOException yields -1, and the stream is closed in every case.
            return offsets.size() / 2;
        } catch (final IOException e) {
            System.err.println("Cannot count records in the file");
            return -1;
        } finally {
            closeQuietly(in_fis);
        }
    }

    /**
     * With refreshOutput set, converts the molecule into header, body and footer, or into
     * per-structure outputs, clearing earlier output first; then decides, from whether the file
     * exists and what the user chooses, how writeOutput will write it. With refreshOutput cleared,
     * the earlier output is reused and only the decision is made.
     */
    private int prepareSave(final File file) {
        byte[] contentAsByteArray;
        byte[] content;
        if (refreshOutput) {
            final Molecule mol = molecule;

            header = body = footer = null;
            headerBytes = bodyBytes = footerBytes = null;
            multiOutputs = null;
            // Without a chosen format, the molecule's own input format is used.
            if (getFormat() == null) {
                setFormat(mol.getInputFormat());
            }
            // Molecules of dimension 2 or lower in xyz or pov format need confirmation: Yes
            // continues, No asks for another file, and Cancel or closing the dialog stops.
            if ((mol.getDim() <= 2)
                    && (getFormat().equals("xyz") || getFormat().equals("pov"))) { //$NON-NLS-1$
                final String message = "Are you sure you want to save this 2D structure in " + getFormat().toUpperCase() + " format?!?"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                final int choice = JOptionPane.showConfirmDialog(molPanel, message, "Don't save a 2D molecule in a 3D format", //$NON-NLS-1$
                        JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
                if (choice != JOptionPane.YES_OPTION) {
                    return (choice == JOptionPane.NO_OPTION) ? SAVE_AS_AGAIN : CANCEL;
                }
            }
            try {
                MolExportModule module = MFileFormatUtil.createExportModule(getFormat());

                if (module == null) {
                    // A missing export module is thrown as an exception so that the Throwable
                    // handler below reports it and returns CANCEL.
                    throw new Exception("Cannot load export module for `" + getFormat() + "'"); //$NON-NLS-1$ //$NON-NLS-2$
                }
                int choice = CHOICE_FIRST;

                // GUI properties are embedded only for MRV export and only when the panel is set
                // to save them.
                if (molPanel.getSaveGlobalGUIProperties() && (module instanceof MrvExport)) {
                    final MPropertyContainer guiProps = molPanel.getGlobalGUIProperties();
                    ((MrvExport) module).setGlobalGUIProperties(guiProps);
                }

                Object headerObj;
                // PDF export gets image parameters from the user settings, GUI properties and
                // panel bounds appended to the format string.
                if (getFormat().equals("pdf")) { //$NON-NLS-1$
                    headerObj = module.open(getFormat() + createExporterParameter(getFormat(), mol));
                } else {
                    headerObj = module.open(getFormat());
                }

                Object bodyObj = null;
                if (getFormat().equals(MFileFormat.NAME.getName()) && (mol.getFragCount(1) == 1)) {
                    FreeLoadSave fls = new FreeLoadSave();
                    bodyObj = fls.convert(module, mol);
                }
                // With more than one fragment the user chooses how to store them; the option for
                // one file with separately converted structures is offered only when
                // isFlagSet(6144L) holds for the format. A result of -1 cancels.
                if ((bodyObj == null) && (mol.getFragCount(1) > 1)) {
                    final List<String> options = new ArrayList<String>();
                    options.add("Save as a single file containing all structures together");
                    if (MFileFormatUtil.getFormat(getFormat()).isFlagSet(6144L)) {
                        options.add("Save as a single file containing all structures separately");
                    }
                    options.add("Save all structures as separate files (if filename_idx.format exists this option will overwrite it!)");
                    choice = MessagePanel.showOptionDialog(molPanel, "Saving multiple structures...", //$NON-NLS-1$
                                                           "The canvas contains multiple structures, please select how to handle them.", //$NON-NLS-1$
                                                           options.toArray(new String[0]), options.get(CHOICE_FIRST));

                    if (choice == -1) {
                        return CANCEL;

                        // without the second option, index 1 means separate files
                    } else if ((options.size() == 2) && (choice == CHOICE_SECOND)) {
                        choice = CHOICE_THIRD;
                    }
                }

                // first option: put all coordinates in one file together
                if (choice == CHOICE_FIRST) {
                    bodyObj = module.convert(mol);
                }
                // second option: convert the structures one by one into a single file
                if (choice == CHOICE_SECOND) {
                    bodyObj = null;
                    final Molecule[] frags = (Molecule[]) mol.cloneMoleculeWithDocument().findFrags(mol.getClass(), 1);
                    for (int i = 0; i < frags.length; ++i) {
                        MolExportModule localModule = null;
                        try {
                            localModule = MFileFormatUtil.createExportModule(getFormat());
                            if (getFormat().equals("pdf")) { //$NON-NLS-1$
                                localModule.open(getFormat() + createExporterParameter(getFormat(), mol));
                            } else {
                                localModule.open(getFormat());
                            }
                            final Object fragment = localModule.convert(frags[i]);

                            if (fragment instanceof String) {
                                if (bodyObj == null) {
                                    bodyObj = new String();
                                }
                                bodyObj = ((String) bodyObj).concat((String) module.convert(frags[i]));
                            } else if (fragment instanceof byte[]) {
                                if (bodyObj == null) {
                                    bodyObj = new byte[0];
                                }

                                contentAsByteArray = new byte[((byte[]) bodyObj).length + ((byte[]) fragment).length];

                                System.arraycopy(bodyObj, 0, contentAsByteArray, 0, ((byte[]) bodyObj).length);
                                System.arraycopy(fragment, 0, contentAsByteArray, ((byte[]) bodyObj).length, ((byte[]) fragment).length);

                                bodyObj = contentAsByteArray;
                            }

                        } finally {
                            // Each per-fragment module is closed even if conversion throws; its
                            // footer is discarded on this path.
                            if (localModule != null) {
                                localModule.close();
                            }
                        }
                    }
                }

                // third option: put every structure in a separate file i.e.: filename_idx.format
                if (choice == CHOICE_THIRD) {
                    final Molecule[] frags = (Molecule[]) mol.cloneMoleculeWithDocument().findFrags(mol.getClass(), 1);
                    multiOutputs = new Object[frags.length];
                    for (int i = 0; i < frags.length; ++i) {
                        MolExportModule localModule = null;
                        Object fragHeader = null;
                        Object fragBody = null;
                        Object fragFooter = null;
                        try {
                            localModule = MFileFormatUtil.createExportModule(getFormat());
                            if (molPanel.getSaveGlobalGUIProperties() && (localModule instanceof MrvExport)) {
                                final MPropertyContainer guiProps = molPanel.getGlobalGUIProperties();
                                ((MrvExport) localModule).setGlobalGUIProperties(guiProps);
                            }
                            if (getFormat().equals("pdf")) { //$NON-NLS-1$
                                fragHeader = localModule.open(getFormat() + createExporterParameter(getFormat(), mol));
                            } else {
                                fragHeader = localModule.open(getFormat());
                            }

                            fragBody = localModule.convert(frags[i]);

                        } finally {
                            if (localModule != null) {
                                fragFooter = localModule.close();
                            }
                        }
                        // Null header or footer parts become empty, so the concatenation never
                        // contains the text "null".
                        if (fragBody instanceof String) {
                            if (fragFooter == null) {
                                fragFooter = "";
                            }
                            if (fragHeader == null) {
                                fragHeader = "";
                            }

                            StringBuilder temp = new StringBuilder();
                            temp.append(fragHeader).append(fragBody).append(fragFooter);
                            multiOutputs[i] = temp.toString();
                        } else if (fragBody instanceof byte[]) {
                            if (fragFooter == null) {
                                fragFooter = new byte[0];
                            }
                            if (fragHeader == null) {
                                fragHeader = new byte[0];
                            }

                            // Example: a 10-byte header, 200-byte body and 5-byte footer give a
                            // 215-byte array, with the body copied at offset 10 and the footer at
                            // offset 210.
                            content = new byte[((byte[]) fragHeader).length + ((byte[]) fragBody).length + ((byte[]) fragFooter).length];

                            System.arraycopy(fragHeader, 0, content, 0, ((byte[]) fragHeader).length);
                            System.arraycopy(fragBody, 0, content, ((byte[]) fragHeader).length, ((byte[]) fragBody).length);
                            System.arraycopy(fragFooter, 0, content, ((byte[]) fragHeader).length + ((byte[]) fragBody).length, ((byte[]) fragFooter).length);
                            multiOutputs[i] = content;
                        }
                    }
                    return SAVE_SEPARATE_FILES;
                }
                final Object footerObj = module.close();
                // A body that is not a String is treated as binary. When bytes are present, null
                // header or footer become empty arrays so that joinBytes can rely on all three.
                if ((bodyObj == null) || !(bodyObj instanceof String)) {
                    headerBytes = (byte[]) headerObj;
                    bodyBytes = (byte[]) bodyObj;
                    footerBytes = (byte[]) footerObj;
                    if (bodyBytes != null) {
                        if (headerBytes == null) {
                            headerBytes = new byte[0];
                        }
                        if (footerBytes == null) {
                            footerBytes = new byte[0];
                        }
                    }
                } else {
                    header = (String) headerObj;
                    body = (String) bodyObj;
                    footer = (String) footerObj;
                }

            } catch (SecurityException e) {
                molPanel.getErrorDisplay().firewallError(e, null);
                molPanel.callback("setFileFromLoadSave", this); //$NON-NLS-1$
                molecule = null;
                return CANCEL;
            } catch (Throwable e) {
                molPanel.getErrorDisplay().error("Cannot convert molecule to `" + getFormat() + "' format", e); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                molPanel.callback("setFileFromLoadSave", this); //$NON-NLS-1$
                molecule = null;
                return CANCEL;
            }
        }
        if (file.exists()) {
            final String format = getFormat();
            // Only these record-based text formats get the replace, overwrite or append choices;
            // for them the file is counted first, and any format that fails to parse is treated as
            // a single record.
            if (format.equals("cml") || format.equals("mrv") || format.equals("sdf") || //$NON-NLS-1$
                    format.equals("cssdf") //$NON-NLS-1$
                    || format.equals("rdf") || format.equals("csrdf") //$NON-NLS-1$ //$NON-NLS-2$
                    || format.equals("smiles") //$NON-NLS-1$
                    || format.equals("abbrevgroup") //$NON-NLS-1$
                    || format.equals("smarts") //$NON-NLS-1$
                    || format.equals("cxsmiles") //$NON-NLS-1$
                    || format.equals("cxsmarts") //$NON-NLS-1$
                    || format.equals("inchi") //$NON-NLS-1$
                    || format.equals("name")) { //$NON-NLS-1$
                final long count = countRecords(file);
                String message = "The file " + file.getName() + " already exists.\n\nDo you want to:"; //$NON-NLS-1$ //$NON-NLS-2$
                final String[] options;
                if (count > 1) {
                    message = "The file " + file.getName() + " is an existing multimolecule file.\n" + //$NON-NLS-1$ //$NON-NLS-2$
                              "\nDo you want to:"; //$NON-NLS-1$
                    // If the existing multi-record file is the one currently loaded, overwriting
                    // "the current structure" becomes possible: dialog indexes 0 to 4 map to
                    // REPLACE_FILE, OVERWRITE_ONE, OVERWRITE_SELECTED, APPEND_RECORD and
                    // SAVE_AS_AGAIN.
                    if (file.equals(getCurrentFile())) {
                        options = new String[] { "Replace the whole file", //$NON-NLS-1$
                            "Overwrite the current structure in the file", //$NON-NLS-1$
                            "Overwrite another structure in the file", //$NON-NLS-1$
                            "Append structure to the existing file", //$NON-NLS-1$
                            "Save changes to another file", }; //$NON-NLS-1$
                        switch (MessagePanel.showOptionDialog(molPanel, "Overwrite", message, options, options[0])) { //$NON-NLS-1$
                            case 0:
                                return REPLACE_FILE;
                            case 1:
                                return OVERWRITE_ONE;
                            case 2:
                                return OVERWRITE_SELECTED;
                            case 3:
                                return APPEND_RECORD;
                            case 4:
                                return SAVE_AS_AGAIN;
                        }
                    } else {
                        // Another multi-record file: indexes 0 to 3 map to REPLACE_FILE,
                        // OVERWRITE_SELECTED, APPEND_RECORD and SAVE_AS_AGAIN; any other result
                        // falls through to CANCEL.
                        options = new String[] { "Replace the whole file", //$NON-NLS-1$
                            "Overwrite a single structure in the file", //$NON-NLS-1$
                            "Append structure to the existing file", //$NON-NLS-1$
                            "Save changes to another file" }; //$NON-NLS-1$
                        switch (MessagePanel.showOptionDialog(molPanel, "Overwrite", message, options, options[0])) { //$NON-NLS-1$
                            case 0:
                                return REPLACE_FILE;
                            case 1:
                                return OVERWRITE_SELECTED;
                            case 2:
                                return APPEND_RECORD;
                            case 3:
                                return SAVE_AS_AGAIN;
                        }
                    }
                } else {
                    options = new String[] { "Replace existing file", //$NON-NLS-1$
                        "Save changes to another file", "Append structure to existing file" }; //$NON-NLS-1$ //$NON-NLS-2$
                    // The second option asks for another file name and keeps the rendered output
                    // for that round by clearing refreshOutput.
                    final int result = MessagePanel.showOptionDialog(molPanel, "Overwrite", message, options, options[0]); //$NON-NLS-1$
                    if (result == 1) {
                        refreshOutput = false;
                    }
                    switch (result) {
                        case 0:
                            return REPLACE_FILE;
                        case 1:
                            return SAVE_AS_AGAIN;
                        case 2:
                            return APPEND_RECORD;
                    }
                }
                return CANCEL;
            }
            // Other formats cannot hold several records: saveAs asks before overwriting and No
            // leads to another file name, while a plain save overwrites without asking.
            if (command[I_CMD].equals("saveAs")) { //$NON-NLS-1$
                final int replace = JOptionPane.showConfirmDialog(molPanel, "File " + file.getName() + " exists. Overwrite?", //$NON-NLS-1$ //$NON-NLS-2$
                                                                  "File exists", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE); //$NON-NLS-1$
                return (replace == JOptionPane.YES_OPTION) ? OVERWRITE_SELECTED : SAVE_AS_AGAIN;
            }
            return OVERWRITE_SELECTED;
        }
        // File does not exist
        return REPLACE_FILE;
    }

    /**
     * Accepts null and ignores any IOException from close, so it can be called in finally blocks
     * after an earlier close.
     */
    private static void closeQuietly(final Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (final IOException e) {
            }
        }
    }

    /**
     * The format argument is passed through to the image parameter builder together with the
     * molecule's document.
     */
    private String createExporterParameter(final String format, final Molecule mol) {
        return ImageExportUtil.createImageExporterParameter(ImageExportUtil.mergeProperties(molPanel.getUserSettings(),
                                                                                            molPanel.getGlobalGUIProperties(),
                                                                                            molPanel.getBounds()),
                                                            format, mol.getDocument());
    }

    /**
     * Used for multi-record saves, which offer no record choices: Yes overwrites, anything else
     * asks for another file name.
     */
    private int confirmOverwrite(final File file) {
        if (file.exists()) {
            final int replace = JOptionPane.showConfirmDialog(
                                                              molPanel, "File " + file.getName() + " exists. Overwrite?", //$NON-NLS-1$ //$NON-NLS-2$
                                                              "File exists", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE); //$NON-NLS-1$

            if (replace == JOptionPane.YES_OPTION) {
                return OVERWRITE_SELECTED;
            }
            return SAVE_AS_AGAIN;
        }
        // File does not exist
        return REPLACE_FILE;
    }

    /**
     * Expects all three byte arrays to be non-null, which prepareSave ensures whenever the body
     * bytes are present.
     */
    private byte[] joinBytes() {
        final int mergedlength = headerBytes.length + bodyBytes.length + footerBytes.length;
        final byte[] mergedBytes = new byte[mergedlength];

        System.arraycopy(headerBytes, 0, mergedBytes, 0, headerBytes.length);
        System.arraycopy(bodyBytes, 0, mergedBytes, headerBytes.length, bodyBytes.length);
        System.arraycopy(footerBytes, 0, mergedBytes, headerBytes.length + bodyBytes.length, footerBytes.length);

        return mergedBytes;
    }

    private boolean writeOutput(final File file) {
        final StringBuffer output = new StringBuffer();

        // PDF output always replaces the whole file, whatever the user chose.
        if (format.equals("pdf")) { //$NON-NLS-1$
            action = REPLACE_FILE;
        }
        switch (action) {
            case OVERWRITE_ONE:
            // Both overwrite actions replace one record; text output is used when a text body
            // exists, otherwise the joined bytes.
            case OVERWRITE_SELECTED:
                if (body != null) {
                    return overwriteRecord(file, body, null);
                }
                return overwriteRecord(file, null, joinBytes());
            case REPLACE_FILE:
                // Non-null text parts are written in order, replacing the file; binary output is
                // joined first.
                if (body != null) {
                    if (header != null) {
                        output.append(header);
                    }
                    if (body != null) {
                        output.append(body);
                    }
                    if (footer != null) {
                        output.append(footer);
                    }
                    return simpleWrite(file, output.toString(), false);
                } else {
                    return simpleWrite(file, joinBytes(), false);
                }
            case APPEND_RECORD:
                // Appending from a child to a file other than the parent's current one makes
                // recordIndex the target's record count, the zero-based index of the appended
                // record: a target with 4 records gives 4. A failed count gives -1.
                if ((parent != null) && (parent.getCurrentFile() != null)) {
                    if (file != null && !file.equals(parent.getCurrentFile())) {
                        final long count = countRecords(file);
                        recordIndex = Math.round(count);
                    }
                }
                if (body != null) {
                    // Append molecule at the end of the file
                    if (footer == null) {
                        RandomAccessFile raf = null;
                        String newLine = null;
                        try {
                            raf = new RandomAccessFile(file, "r");
                            if (raf.length() != 0) {
                                newLine = readLineEnding(raf);
                                if (newLine != null) {
                                    raf.seek(raf.length() - newLine.length());
                                    final byte[] lastsCharAsByteArray = new byte[newLine.length()];
                                    final int k = raf.read(lastsCharAsByteArray);
                                    if (k == -1 || !(new String(lastsCharAsByteArray).endsWith(newLine))) {
                                        output.append("\n");
                                    }
                                } else {
                                    output.append("\n");
                                }
                                raf.close();
                            }
                        } catch (final IOException e) {
                            e.printStackTrace();
                        } finally {
                            closeQuietly(raf);
                        }
                        output.append(body);

                        if (newLine != null) {
                            return simpleWrite(file, output.toString(), true, newLine);
                        }
                        return simpleWrite(file, output.toString(), true);
                    }
                    // Append to the header part of e.g. CML
                    final boolean singleFormat = ((MFileFormatUtil.findFormats(getFormat(), 0, 0)[0].getFlags() & 0x4000L) != 0);
                    if (singleFormat) {
                        return mergeIntoXml(file);
                    }
                    return false;
                } else if (footerBytes.length == 0) {
                    // No footer: append the body
                    return simpleWrite(file, bodyBytes, true);
                } else {
                    throw new RuntimeException("saving binary format with footer is not supported");
                }
            // Example: "/d/out.mrv" with three outputs writes "/d/out_1.mrv", "/d/out_2.mrv" and
            // "/d/out_3.mrv"; a path without any dot gets "_1", "_2" and so on appended.
            case SAVE_SEPARATE_FILES:
                byte[] content;
                int i;
                for (i = 0; i < multiOutputs.length; i++) {
                    String absPath = file.getAbsolutePath();
                    String sdst = "";
                    if (absPath.lastIndexOf(".") != -1) {
                        sdst = absPath.substring(0, absPath.lastIndexOf(".")) + "_" + (i + 1) + absPath.substring(absPath.lastIndexOf("."));
                    } else {
                        sdst = absPath + "_" + (i + 1);
                    }

                    File dst = new File(sdst);
                    String strContent = null;
                    content = null;
                    if (multiOutputs[i] instanceof String) {
                        strContent = (String) multiOutputs[i];
                    } else if (multiOutputs[i] instanceof byte[]) {
                        content = (byte[]) multiOutputs[i];
                    }
                    if (strContent != null) {
                        if (!simpleWrite(dst, strContent, false)) {
                            break;
                        }
                    } else if (content != null) {
                        if (!simpleWrite(dst, content, false)) {
                            break;
                        }
                    }
                }
                // The loop stops at the first failed write, so false means some numbered files may
                // already exist.
                if (i < multiOutputs.length) {
                    return false;
                }
                return true;
        }
        return false;
    }

    /**
     * First scans the existing file for record offsets, then edits it in place: an XML header may
     * be inserted at the top, and the new record (with the footer unless the root element is cml)
     * goes after the last record, before the next '<'. The file's own line ending is used for the
     * inserted text.
     */
    private boolean mergeIntoXml(final File file) {
        RandomAccessFile raf = null;
        LongVector mfloffsets = new LongVector();
        try {
            final FileInputStream in_fis = new FileInputStream(file);
            final ProgressMonitorInputStream in_pmis = new ProgressMonitorInputStream(molPanel, "Examining " + file.getPath(), in_fis);
            final InputStream in = in_pmis;
            final MolInputStream inStream = new MolInputStream(in, getFormat(), null, file.getPath());
            final MRecordImporter importer = MolLoader.createImporter(inStream, null, debugLevel);
            mfloffsets = detectRecords(importer, null, false);
            in_fis.close();
            raf = new RandomAccessFile(file, "rw");
            raf.seek(0);
            String lineEnd = readLineEnding(raf);
            if (lineEnd == null) {
                lineEnd = LINE_SEPARATOR;
            }
            raf.seek(0);
            int c;
            if (importer.getRecordReader() instanceof MHeaderReader) {
                final MHeaderReader headerReader = (MHeaderReader) importer.getRecordReader();
                // Add header at the beginning
                final String xmlHeader = headerReader.getXmlDeclarationHeader();
                final StringBuffer outputHeader = new StringBuffer();
                final String rootElement = headerReader.getRootElement();
                long offset = 0;
                // Example: a 21-character declaration followed by one newline makes the scan read
                // the declaration's last character and the newline, so offset reaches 23; it stops
                // at the '<' at index 22, and the decrement gives 22, so "<cml>" is inserted just
                // before that '<'.
                if ((xmlHeader != null) && (xmlHeader.length() > 0)) {
                    if (rootElement == null) {
                        offset = xmlHeader.length();
                        raf.seek(offset - 1);
                        c = -1;
                        while (((c = raf.read()) != -1) && ((char) c != '<')) {
                            offset++;
                        }
                        if (offset > xmlHeader.length()) {
                            --offset; // restore the last position out of the header
                        }
                        outputHeader.append("<cml>\n");
                    }
                } else {
                    if (rootElement == null) {
                        outputHeader.append(header);
                    } else {
                        final int idx = header.indexOf("<cml");
                        outputHeader.append(header.substring(0, idx));
                    }
                }
                final String encodingName = Encoding.DEFAULT.name();
                // The file size is taken before the header insert so that the end of the last
                // record can be shifted by the number of bytes inserted.
                final long fsizeBefore = raf.length();
                if (outputHeader.length() > 0) {
                    replaceFileContents(raf, offset, offset, convertNewlines(outputHeader.toString(), lineEnd).toString().getBytes(encodingName), false);
                }
                offset = mfloffsets.get(mfloffsets.size() - 1) + (raf.length() - fsizeBefore);
                final long eofpos = raf.length();
                // If the last record does not end at end of file, the new record is inserted
                // before the next '<' after it, with a newline first when that '<' follows at
                // once. Otherwise body and footer are appended after the file is closed.
                if (offset != eofpos) {
                    long pos = offset;
                    raf.seek(pos);
                    c = -1;
                    while (((c = raf.read()) != -1) && ((char) c != '<')) {
                        pos++;
                    }
                    // Add molecule and footer before position pos
                    final StringBuffer outputFooter = new StringBuffer();
                    if (pos == offset) {
                        outputFooter.append("\n");
                    }
                    outputFooter.append(body);
                    if ((rootElement == null) || !rootElement.equals("cml")) {
                        outputFooter.append(footer);
                    }
                    offset = pos;
                    replaceFileContents(raf, offset, offset, convertNewlines(outputFooter.toString(), lineEnd).toString().getBytes(encodingName), false);
                } else {
                    final StringBuffer outputFooter = new StringBuffer();
                    outputFooter.append(body);
                    outputFooter.append(footer);
                    raf.close();
                    simpleWrite(file, outputFooter.toString(), true, lineEnd);
                }
                return true;
            }
        } catch (final Exception e) {
            if (JOptionPane.showConfirmDialog(molPanel, "Cannot read file " + file.getName() + " in " + getFormat() + " format.\n" + "Overwrite?", "Cannot read file",
                                              JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION) {
                return false;
            }
            if (raf != null) {
                try {
                    raf.close();
                } catch (final IOException ioe) {
                }
            }
            return simpleWrite(file, body, false);
        } finally {
            closeQuietly(raf);
        }
        return true;
    }

    /**
     * Overwrites a record of the file with the given text or binary content.
     *
     * @param file the file to write
     * @param content the text content, or null for binary content
     * @param contentAsByte the binary content
     * @return true if the file was written
     */
    private boolean overwriteRecord(final File file, final String content, final byte[] contentAsByte) {
        RandomAccessFile raf = null;
        byte[] bytes;
        LongVector offsets = new LongVector();
        boolean printSingleRecord = false;
        try {
            final FileInputStream in_fis = new FileInputStream(file);
            final ProgressMonitorInputStream in_pmis = new ProgressMonitorInputStream(molPanel, "Examining " + file.getPath(), in_fis);
            if (getFormat() == null) {
                setFormat(MFileFormatUtil.getUnguessableFormat(file.getPath()));
            }
            final InputStream in = in_pmis;
            final MolInputStream inStream = new MolInputStream(in, getFormat(), null, file.getPath());
            final MRecordImporter importer = MolLoader.createImporter(inStream, null, debugLevel);
            offsets = detectRecords(importer, null, false);
            in_fis.close();
            // A reader with an encapsulated reader marks formats whose binary records cannot be
            // replaced one by one.
            printSingleRecord = (importer.getRecordReader().getEncapsulatedReader() != null);

            // Open file for writing
            raf = new RandomAccessFile(file, "rw"); //$NON-NLS-1$
            raf.seek(0);
            if (content != null) { // i.e. not binary formats
                // Record ends are different in different platforms: \n, \r, \r\n
                String lineEnd = readLineEnding(raf);
                if (lineEnd == null) {
                    lineEnd = LINE_SEPARATOR;
                }
                // Example: content "A\nB" in a file using "\r\n" becomes "A\r\nB\r\n"; for header
                // readers the trailing line end is removed again, giving "A\r\nB".
                final StringBuffer outputBuffer = convertNewlines(content, lineEnd);
                if (importer.getRecordReader() instanceof MHeaderReader) {
                    outputBuffer.setLength(outputBuffer.length() - lineEnd.length());
                }
                final String outputTxt = outputBuffer.toString();
                bytes = outputTxt.getBytes(Encoding.DEFAULT.name()); //$NON-NLS-1$
            } else {
                bytes = contentAsByte;
            }
        } catch (final Exception e) {
            final int replace = JOptionPane.showConfirmDialog(molPanel, "Cannot read file " + file.getName() + " in " + //$NON-NLS-1$ //$NON-NLS-2$
                                                              getFormat() + " format.\n" + "Overwrite?", //$NON-NLS-1$ //$NON-NLS-2$
                                                              "Cannot read file", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE); //$NON-NLS-1$
            if (replace == JOptionPane.YES_OPTION) {
                if (raf != null) {
                    try {
                        raf.close();
                    } catch (final IOException ioe) {
                    }
                }
                if (content != null) {
                    return simpleWrite(file, content, false);
                } else {
                    return simpleWrite(file, contentAsByte, false);
                }
            }
            return false;
        }

        // Binary content in an encapsulated format: the whole file is overwritten
        if ((printSingleRecord) && (contentAsByte != null)) {
            closeQuietly(raf);
            if (offsets.size() <= 2) {
                return simpleWrite(file, contentAsByte, false);
            }
            final int replace = JOptionPane.showConfirmDialog(
                                                              molPanel, "Overwriting a single structure in an existing " + getFormat() + " file is not implemented.\n" + //$NON-NLS-1$ //$NON-NLS-2$
                                                               "You will lose " + (offsets.size() / 2) + " records " + "by overwriting the file.\n" + //$NON-NLS-1$ //$NON-NLS-2$
                                                               "Proceed?", //$NON-NLS-1$
                                                               "Cannot save into multimolecule file", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE); //$NON-NLS-1$
            if (replace == JOptionPane.YES_OPTION) {
                return simpleWrite(file, contentAsByte, false);
            }
            return false;
        }
        int posToSave = 0;
        final int numOfRecords = offsets.size() / 2;
        // The record defaults to recordIndex when saving the loaded file, otherwise to none.
        // OVERWRITE_SELECTED asks the user with that preselected, OVERWRITE_ONE keeps it, and a
        // negative result returns without writing. A file with a single record uses record 0.
        if (numOfRecords > 1) {
            String question = "\nThe file contains " + numOfRecords + " molecules.\n\n" + "Please enter molecule record number\nto overwrite"; //$NON-NLS-1$ //$NON-NLS-2$
            if (command[I_CMD].equals("save") || file.equals(((parent != null) ? parent : this).getCurrentFile())) { //$NON-NLS-1$
                posToSave = recordIndex;
            } else {
                posToSave = -1;
            }
            if (action == OVERWRITE_SELECTED) {
                question += " (1-" + numOfRecords + ")"; //$NON-NLS-1$ //$NON-NLS-2$
                posToSave = askRecordNumber(question, "Enter position", numOfRecords, posToSave); //$NON-NLS-1$
            }
            if (posToSave < 0) {
                closeQuietly(raf);
                return false;
            }
        }
        long offset = 0;
        long endpos = 0;
        // The byte range from the record's start to its end offset is replaced; a file without
        // records gets the content inserted at position 0. The last argument is whether the format
        // has flag bit 8.
        if (numOfRecords > 0) {
            offset = offsets.get(posToSave * 2);
            endpos = offsets.get(posToSave * 2 + 1);
        }
        try {
            replaceFileContents(raf, offset, endpos, bytes, MFileFormatUtil.getFormat(getFormat()).isFlagSet(8L));
            raf.close();
        } catch (final IOException e) {
            molPanel.getErrorDisplay().error("Cannot write file " + file.getName(), e); //$NON-NLS-1$
            return false;
        }
        // Remembered so that the next save of the same file targets the same record.
        recordIndex = posToSave;
        return true;
    }

    /**
     * Example: "A\nB" with "\r\n" gives "A\r\nB\r\n"; every newline is replaced, and one line end
     * is added when the content does not end with a newline. Carriage returns already in the
     * content stay as they are.
     */
    private StringBuffer convertNewlines(final String content, final String lineEnd) {
        final StringBuffer outputBuffer = new StringBuffer();
        for (int couner = 0; couner < content.length(); couner++) {
            final char c = content.charAt(couner);
            outputBuffer.append((c == '\n') ? lineEnd : (String.valueOf(c)));
        }
        if (!content.endsWith("\n")) {
            outputBuffer.append(lineEnd);
        }
        return outputBuffer;
    }

    /**
     * Reads from the current position up to the first line-break character and returns it, or the
     * two-character pair when the next character is the other break character. Example: "abc\r\nx"
     * gives "\r\n", while "abc\n\nx" gives "\n". One character past the break is consumed; null
     * means no break was found.
     */
    private String readLineEnding(final RandomAccessFile raf) throws IOException {
        String lineEnd = "";
        int c;
        while ((c = raf.read()) != -1) {
            if ((c == '\r') || (c == '\n')) {
                lineEnd = lineEnd + String.valueOf((char) c);
                final int next = raf.read();
                if ((next == '\r') || (next == '\n')) {
                    if (next != c) {
                        lineEnd = lineEnd + String.valueOf((char) next);
                    }
                }
                break;
            }
        }
        if (lineEnd.length() == 0) {
            lineEnd = null;
        }
        return lineEnd;
    }

    private String showPreviewDialog(final String message, final String title, final int recordNumber) {
        // The field shows the record 1-based, so a zero-based record 4 appears as "5"; a negative
        // record leaves it empty.
        final String item = (recordNumber >= 0) ? String.valueOf(recordNumber + 1) : null;
        String ret = null;
        final JPanel panel = new JPanel();
        final CellConstraints cc = new CellConstraints();

        final FormLayout layout = new FormLayout(new ColumnSpec[] { new ColumnSpec(ColumnSpec.FILL, Sizes.DEFAULT, 1.0), FormFactory.RELATED_GAP_COLSPEC, FormFactory.DEFAULT_COLSPEC },
                                                 new RowSpec[] { new RowSpec(RowSpec.FILL, Sizes.DEFAULT, 0.0), FormFactory.LINE_GAP_ROWSPEC, FormFactory.DEFAULT_ROWSPEC, FormFactory.LINE_GAP_ROWSPEC,
                                                                new RowSpec(RowSpec.CENTER, Sizes.DEFAULT, 1.0) });

        panel.setLayout(layout);

        // text area
        final JTextArea text = new JTextArea();
        text.setText(message);
        text.setEditable(false);
        text.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        panel.add(text, cc.xy(1, 1));

        // jtext field for input
        final JTextField field = new JTextField();
        field.setText(item);

        panel.add(field, cc.xy(1, 3));

        // Falls back to the panel's file for the preview, and stores it as the current file.
        if (getCurrentFile() == null) {
            setCurrentFile(molPanel.getFile());
        }

        MoleculeViewer viewer = null;
        if (recordNumber >= 0) {
            viewer = new MoleculeViewer(getCurrentFile().getPath(), recordNumber);
        } else {
            viewer = new MoleculeViewer(getCurrentFile().getPath());
        }

        panel.add(viewer, cc.xywh(3, 1, 1, 5));

        // Returns the text exactly as typed on OK, or null on Cancel or close; the preview viewer
        // is cleared in both cases.
        final int retValue = JOptionPane.showConfirmDialog(molPanel, panel, title, JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null);

        if (retValue == JOptionPane.OK_OPTION) {
            ret = field.getText();
        }
        viewer.clear();
        return ret;
    }

    /**
     * Returns true with no selection on cancel, false on empty or invalid input, and true with
     * selectedIndexes filled when at least one record was chosen. Example for 10 records:
     * "4-7,9,12" gives indexes 3, 4, 5, 6 and 8, plus a warning for 12.
     */
    private boolean askRecordsToSave(final int maxNumber) {
        boolean ok = true;
        String records;
        selectedIndexes = null;

        records = showPreviewDialog("\nThe file contains " + maxNumber + " molecules.\n\n" + "Please enter molecule record numbers\n" + "to save (min: 1 max: " + maxNumber + ").\n\n" //$NON-NLS-1$ //$NON-NLS-2$
                                     + "( e.g.: 4-7,9,11 )", //$NON-NLS-1$
                                    "Molecule record to save", -1); //$NON-NLS-1$

        if (records == null) {
            return true;
        }
        final StringTokenizer tokenizer = new StringTokenizer(records, ","); //$NON-NLS-1$
        try {
            // The sorted set drops duplicates and orders the indexes, so "5,2,5" gives 1 and 4.
            final Set set = new TreeSet();
            while (tokenizer.hasMoreTokens()) {
                String value = tokenizer.nextToken();
                int k = value.indexOf("-"); //$NON-NLS-1$
                if (k > -1) {
                    // Range bounds are clamped into 0 to maxNumber-1, so "8-15" with 10 records
                    // gives 7, 8 and 9; a reversed range adds nothing.
                    int min = Integer.parseInt(value.substring(0, k)) - 1;
                    int max = Integer.parseInt(value.substring(k + 1)) - 1;
                    min = (min < 0) ? 0 : min;
                    max = (max >= maxNumber) ? maxNumber - 1 : max;
                    for (int i = min; i <= max; i++) {
                        set.add(i);
                    }
                } else {
                    int number = (Integer.decode(value)).intValue() - 1;
                    if ((0 <= number) && (number < maxNumber)) {
                        set.add(number);
                    } else {
                        System.err.println("Warning:" + (number + 1) + " is out of range (1-" + maxNumber + ")."); //$NON-NLS-1$ //$NON-NLS-2$
                    }
                }
            }
            if (set.size() <= 0) {
                ok = false;
            } else {
                selectedIndexes = new int[set.size()];
                final Iterator iterator = set.iterator();
                for (int i = 0; i < selectedIndexes.length; i++) {
                    selectedIndexes[i] = ((Integer) iterator.next()).intValue();
                }
            }
        } catch (final NumberFormatException nfe) {
            JOptionPane.showMessageDialog(null, "Invalid input number(s)", "Input warning", JOptionPane.WARNING_MESSAGE);
            ok = false;
        }
        return ok;
    }

    /**
     * Asks until a number from 1 to maxNumber is entered and returns it zero-based, so "3" gives
     * 2; a non-number or an out-of-range value asks again, and Cancel returns -1.
     */
    private int askRecordNumber(final String question, final String title, final int maxNumber, final int recordNumber) {
        int number = -1;
        do {
            String value;
            try {
                value = showPreviewDialog(question, title, recordNumber);
                if (value == null) {
                    return -1;
                }
                number = Integer.parseInt(value) - 1;
            } catch (final NumberFormatException nfe) {
                number = -1;
            }
        } while ((number < 0) || (number >= maxNumber));
        return number;
    }

    /**
     * Validates each comma-separated number or range against 1 to moleculeNumber, asking again on
     * errors. A single plain number also sets recordIndex. Returns the raw text, in which an empty
     * entry means all records.
     */
    private String askRecordRange(final String question, final String name, final int moleculeNumber, final int recordNumber) {
        String value = null;
        boolean ok;
        do {
            ok = true;
            try {
                value = showPreviewDialog(question, name, recordNumber);
                if (value == null) {
                    return null;
                }
                final StringTokenizer tokenizer = new StringTokenizer(value, ","); //$NON-NLS-1$
                String intervalStart, intervalEnd;
                int min;
                // if there is only only one item and there is no dash
                if ((tokenizer.countTokens() == 1)) {
                    intervalStart = tokenizer.nextToken().trim();
                    final int k = intervalStart.indexOf("-"); //$NON-NLS-1$
                    if (k < 0) {
                        min = (Integer.decode(intervalStart)).intValue();
                        if ((min <= 0) || (moleculeNumber < min)) {
                            JOptionPane.showMessageDialog(null, "Warning: "+ min + " is out of range (1-" + moleculeNumber + ").", "Input warning", JOptionPane.WARNING_MESSAGE);
                            ok = false;
                        } else {
                            recordIndex = min - 1;
                        }
                    } else {
                        intervalEnd = intervalStart.substring(0, k);
                        int max;
                        min = (intervalEnd.length() > 0) ? Integer.parseInt(intervalEnd) : 1;
                        if (min > moleculeNumber) {
                            JOptionPane.showMessageDialog(null, "Warning: " + min + " is out of range (1-" + moleculeNumber + ").", "Input warning", JOptionPane.WARNING_MESSAGE);
                            ok = false;
                        } else {
                            intervalEnd = intervalStart.substring(k + 1);
                            max = (intervalEnd.length() > 0) ? Integer.parseInt(intervalEnd) : moleculeNumber;
                            if ((min <= 0) || (max > moleculeNumber)) {
                                JOptionPane.showMessageDialog(null, "Warning: " + min + " is out of range (1-" + moleculeNumber + ").", "Input warning", JOptionPane.WARNING_MESSAGE);
                                ok = false;
                            }
                        }
                    }
                }
                while (tokenizer.hasMoreTokens() && (ok)) {
                    intervalStart = tokenizer.nextToken().trim();
                    final int k = intervalStart.indexOf("-"); //$NON-NLS-1$
                    if (k > -1) {
                        intervalEnd = intervalStart.substring(0, k);
                        int max;
                        min = (intervalEnd.length() > 0) ? Integer.parseInt(intervalEnd) : 1;

                        intervalEnd = intervalStart.substring(k + 1);
                        max = (intervalEnd.length() > 0) ? Integer.parseInt(intervalEnd) : moleculeNumber;

                        if ((min <= 0) || (max > moleculeNumber)) {
                            JOptionPane.showMessageDialog(null, "Warning: " + min + " is out of range (1-" + moleculeNumber + ").", "Input warning", JOptionPane.WARNING_MESSAGE);
                            ok = false;
                        }
                    } else {
                        min = (Integer.decode(intervalStart)).intValue();
                        if ((min <= 0) || (moleculeNumber < min)) {
                            JOptionPane.showMessageDialog(null, "Warning: " + min + " is out of range (1-" + moleculeNumber + ").", "Input warning", JOptionPane.WARNING_MESSAGE);
                            ok = false;
                        }
                    }
                }
                // More than 100 selected records, including an empty entry for a file with more
                // than 100 molecules, is rejected and the dialog shown again.
                if (ok) {
                    final IntRange range;
                    if (value.equals("")) { //$NON-NLS-1$
                        range = new IntRange("1-" + moleculeNumber); //$NON-NLS-1$
                    } else {
                        range = new IntRange(value);
                        range.setMaxCount(moleculeNumber);
                    }
                    if (range.size() > 100) {
                        JOptionPane.showMessageDialog(null, "Warning: the number of records you specified is too high; the maximum number of molcules to load is 100.", "Input warning", JOptionPane.WARNING_MESSAGE);
                        ok = false;
                    }
                }
            } catch (final NumberFormatException nfe) {
                JOptionPane.showMessageDialog(null, "Invalid input number(s). ", "Input warning", JOptionPane.WARNING_MESSAGE);
                ok = false;
            }
        } while (!ok);
        return value;
    }

    /**
     * Detects records in the in stream.
     *
     * @param importer the importer
     * @param recordLengths an int vector which can be used for storing record lengths (if not null)
     * @param setFormat <code>true</code> if we intend to use the <code>format</code> field after reading
     */
    private LongVector detectRecords(final MRecordImporter importer, final IntVector recordLengths, final boolean setFormat) throws MolFormatException, IOException {
        final MRecordReader reader = importer.getRecordReader();
        final LongVector recordOffsets = reader.detectRecordPositions(recordLengths);
        if (setFormat) {
            MRecordReader recReader = reader;
            while (recReader != null) {
                setFormat(recReader.getRecognizedFormat());
                recReader = recReader.getEncapsulatedReader();
            }
        }
        return recordOffsets;
    }

    private File getCurrentFile() {
        return currentFile;
    }

    private void setCurrentFile(final File currentFile) {
        this.currentFile = currentFile;
    }

    /**
     * Returns the format of molecule loading/saving.
     *
     * @return the format
     */
    private String getFormat() {
        return format;
    }

    /**
     * Sets the format that the molecule is going to be loaded/saved in.
     * @param format such as <code>"pdb"</code>
     */
    private void setFormat(String format) {
        this.format = format;
    }

    /*
     * This class listens to the molPosition change event of the JFileChooser which determines the position of the selected molecule
     * in a multiple molecule document
     */
    private static class MolPositionListener implements PropertyChangeListener {
        static final int NO_POSITION = -1;
        private int position = NO_POSITION;

        public int getPosition() {
            return position;
        }

        @Override
        public void propertyChange(final PropertyChangeEvent event) {
            if ("molPosition".equals(event.getPropertyName())) {
                position = Integer.parseInt(event.getNewValue().toString());
            }
        }
    }

    /*
     * If the name of the selected file is not accepted by the just selected
     * filter but by another one, its extension is replaced with the one
     * of the just selected filter.
     */
    private static class ExtensionHandler implements PropertyChangeListener {
        @Override
        public void propertyChange(final PropertyChangeEvent event) {
            final JFileChooser dialog = (JFileChooser) event.getSource();
            if ("fileFilterChanged".equals(event.getPropertyName())) {
                final String fileName = currentFileName(dialog);

                if (fileName == null) {
                    return;
                }

                final String prevExtension = MFileFormatUtil.getFileExtensionLC(fileName);
                if (prevExtension == null) {
                    return;
                }

                final FileFilter filter = dialog.getFileFilter();
                final File file = new File(dialog.getCurrentDirectory(), fileName);

                if ((filter instanceof MolFileFilter) && !dialog.getFileFilter().accept(file)) {
                    if (hasOtherAcceptingFilter(dialog, file)) {
                        final String newExtension = ((MolFileFilter) filter).getExtension();
                        dialog.setSelectedFile(new File(dialog.getCurrentDirectory(), fileName.substring(0, fileName.length() - prevExtension.length() - 1) + "." + newExtension));
                    }
                }
            }
        }

        /**
         * The accept-all filter does not count, as it accepts any name.
         */
        private boolean hasOtherAcceptingFilter(final JFileChooser dialog, final File file) {
            final FileFilter[] filters = dialog.getChoosableFileFilters();
            for (int index = 0; index < filters.length; index++) {
                if ((filters[index] != dialog.getAcceptAllFileFilter()) && filters[index].accept(file)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Tries the selected file, if it is not a directory, then the file name text of a
         * BasicFileChooserUI, then a public getFileName method on any other UI class found by
         * reflection; a method with the wrong return type or any reflection failure gives null.
         */
        private String currentFileName(final JFileChooser dialog) {
            final File currentFile = dialog.getSelectedFile();
            if ((currentFile != null) && !currentFile.isDirectory()) {
                return currentFile.getName();
            }
            if ((currentFile == null) && (dialog.getUI() instanceof BasicFileChooserUI)) {
                return ((BasicFileChooserUI) dialog.getUI()).getFileName();
            }

            try {
                final Method getFileName = dialog.getUI().getClass().getMethod("getFileName");
                if (getFileName.getReturnType() != String.class) {
                    return null;
                }
                return (String) getFileName.invoke(dialog.getUI());

            } catch (SecurityException e) {
                return null;
            } catch (NoSuchMethodException e) {
                return null;
            } catch (IllegalArgumentException e) {
                return null;
            } catch (IllegalAccessException e) {
                return null;
            } catch (InvocationTargetException e) {
                return null;
            }
        }
    }
}
