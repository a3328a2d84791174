package beldetia.marvin.common.swing;

import beldetia.calculations.clean.Cleaner;
import beldetia.common.util.ColorParser;
import beldetia.common.util.ColorPrinter;
import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.license.LicenseManagerGUI;
import beldetia.marvin.common.UserSettings;
import beldetia.marvin.modules.datatransfer.ClipboardHandler;
import beldetia.marvin.modules.datatransfer.IOUtil;
import beldetia.marvin.paint.DispOptConsts;
import beldetia.marvin.paint.constants.RenderingStyle;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.marvin.swing.BasicActions;
import beldetia.marvin.swing.MAction;
import beldetia.marvin.swing.SaveImageTool;
import beldetia.marvin.swing.ToggleButtonActionGroup;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.ErrorDisplay;
import beldetia.marvin.util.HourglassHandler;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.util.SwingUtil;
import beldetia.marvin.version.VersionInfo;
import beldetia.struc.CTransform3D;
import beldetia.struc.MDocument;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.PageSettings;
import beldetia.struc.prop.MStringProp;
import beldetia.struc.sgroup.Expandable;
import beldetia.util.ImageExportUtil;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TreeMap;

import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

/**
 * Base of the structure panels of the viewer and the sketcher. It holds the display options,
 * the background colour, the user settings, the file and the actions of the panel, paints its
 * documents with {@link MolPainter}, and shows the popup menu built from {@link CommonActions}
 * (with {@link DispOptsActions} and {@link PagesActions}).
 * <p>
 * The display options are kept in the dispopts bit field of the painter options, laid out as
 * {@link DispOptConsts} describes, so {@link DispOptsActions#setDispOpts(int)} can bring the
 * actions in line with them. A display option chosen from the menu is stored in the user
 * settings too. Structure operations act on the current molecule ({@link #getCurrentMolIndex()}).
 * Mouse navigation ({@link #dragView}) changes the view of one document.
 * <p>
 * A subclass supplies the documents ({@link #getMolCount()}, {@link #getDocument(int)},
 * {@link #updateMol(int, Molecule)}), tells whether it is a sketcher ({@link #isSketcher()}),
 * and handles cut and paste.
 */
public abstract class MolPanel extends JPanel implements PagesActions.Listener,
        BasicActions.CCCPListener, CallbackIface, HourglassHandler, DispOptConsts, GuiPropertiesIface {

    private static final long serialVersionUID = -6050785286366361839L;

    private static final ResourceBundle resourceBundle = BasicActions.getResourceBundle(MolPanel.class.getName());

    /**
     * Menu item flags of the popup menu, the value the menu builders of the action collections
     * give when icons are visible: AUTORM | NO_MNEMONIC | IN_POPUP.
     */
    private static final int POPUP_FLAGS = MAction.AUTORM | MAction.NO_MNEMONIC | MAction.IN_POPUP;

    /**
     * Keys of the display toggles in the GUI properties and the parameters, in the order of the
     * toggle actions of DispOptsActions; TOGGLE_BITS holds their dispopts bits.
     */
    private static final String[] TOGGLE_KEYS = {
        setColoringEnabled, explicitH, atomSymbolVisible3D, grinvVisible, atomNumbersVisible,
        atomMappingVisible, lonePairsVisible, bondLengthVisible, rgroupsVisible, ezVisible,
        absLabelVisible
    };
    private static final int[] TOGGLE_BITS = {
        0x100, 0x4, 0x400, 0x200, 0x800, 0x1000, 0x1000000, 0x2000, 0x4000000, 0x10000, 0x2000000
    };
    private static final int T_EXPLICIT_H = 1;
    private static final int T_ATOM_NUMBERS = 4;
    private static final int T_EZ = 9;
    private static final int T_ABS_LABEL = 10;

    /** Dispopts bits of the navigation mode (an index of MM_MODES). */
    private static final int NAVMODE_MASK = 0x38;
    private static final int NAVMODE_OFFSET = 3;
    /** Dispopts bit of the display quality. */
    private static final int DISP_QUALITY_MASK = 0x800000;
    private static final int DISP_QUALITY_OFFSET = 23;

    /** Page fit modes. */
    private static final int FIT_PAGE = 0;
    private static final int FIT_PAGE_WIDTH = 1;
    private static final int FIT_PAGE_HEIGHT = 2;

    /** Format the source window shows first. */
    private static final String DEFAULT_FORMAT = "mrv";
    /** Formats offered by the source window. */
    private static final String[] FORMATS = {"mrv", "mol", "sdf", "smiles", "cxsmiles", "cml"};

//--------------------------------- FIELDS ------------------------------

    private final JApplet applet;
    protected int debug = 0;
    private UserSettings userSettings = null;
    private final MolPainterCommon painterCommon = new MolPainterCommon();
    private double atomLabelSize = MolPainterCommon.DEFAULT_ATOM_SIZE;
    private Color molbg = Color.white;
    private File file = null;
    private CommonActions commonActions = null;
    private JTextField pageField = null;
    private CallbackIface loadSave = null;
    private SaveImageTool saveImageTool = null;
    private final List<Window> windows = new ArrayList<Window>();
    private int initPhase = 0;
    private int pageFit = FIT_PAGE;
    /** The views of the documents by index; a document without one shows the whole of it. */
    private final Map<Integer, View> views = new TreeMap<Integer, View>();

    /**
     * How mouse navigation changed the picture of a document: zoomed, shifted on the screen and
     * turned about the centre of the structure (null if not turned).
     */
    private static class View {
        double zoom = 1.0;
        int offsetX = 0;
        int offsetY = 0;
        CTransform3D rotation = null;
    }

//--------------------------------CONSTRUCTOR------------------------------

    /**
     * @param applet the applet the panel is shown in, or null
     */
    protected MolPanel(JApplet applet) {
        this.applet = applet;
        addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                showPopupMenu(e);
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                showPopupMenu(e);
            }
        });
    }

//--------------------------- ABSTRACT METHODS --------------------------

    /**
     * Returns the number of documents (molecule places) of the panel.
     */
    public abstract int getMolCount();

    /**
     * Returns a document of the panel.
     *
     * @param index 0-based index
     * @return the document, or null if the place is empty
     */
    public abstract MDocument getDocument(int index);

    /**
     * Puts a molecule to a place of the panel.
     *
     * @param index 0-based index
     * @param mol the molecule
     */
    public abstract void updateMol(int index, Molecule mol);

    /**
     * Tells whether the panel is a sketcher. The sketcher and the viewer keep their colour
     * scheme, implicit H, rendering, background and recent files under different settings.
     */
    protected abstract boolean isSketcher();

//--------------------------- LIFECYCLE --------------------------

    /**
     * Returns the name and version of the panel.
     */
    public String getAppletInfo() {
        return getClass().getSimpleName() + " " + VersionInfo.MARVIN_VERSION
                + ", Java " + System.getProperty("java.version");
    }

    /**
     * Returns a parameter of the applet, or null if there is none or no applet.
     */
    public String getParameter(String name) {
        return applet != null ? applet.getParameter(name) : null;
    }

    /**
     * Tells whether a parameter value means true: "true", "on", "yes" or "1", in any case.
     */
    public static boolean isTrue(String s) {
        return s != null && (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("on")
                || s.equalsIgnoreCase("yes") || s.equals("1"));
    }

    /**
     * Runs the next initialization phase: the first call {@link #init(int) init(0)}, later calls
     * init(1).
     */
    public void init() {
        init(initPhase);
    }

    /**
     * Initializes the panel. Phase 0 reads the user settings and the parameters into the display
     * options; phase 1 creates the actions and brings them in line with the options.
     */
    public void init(int phase) {
        if (phase == 0) {
            String d = getParameter("debug");
            if (d != null) {
                try {
                    debug = Integer.parseInt(d.trim());
                } catch (NumberFormatException e) {
                    debug = 0;
                }
            }
            getUserSettings().setProperty("isSketcher", Boolean.toString(isSketcher()), false);
            applySettings();
            applyParameters();
            initPhase = 1;
        } else {
            syncActions();
        }
        repaint();
    }

    /**
     * Starts or stops the background work of the panel. The base panel runs none; it repaints
     * when started.
     */
    public void startstop(boolean stop) {
        if (!stop) {
            repaint();
        }
    }

    /**
     * Closes the windows opened by the panel, and, if asked, the window of the panel.
     */
    public void exit(boolean disposeWindow) {
        closeWindows();
        if (disposeWindow) {
            Window w = SwingUtilities.getWindowAncestor(this);
            if (w != null) {
                w.dispose();
            }
        }
    }

    /**
     * Closes the windows (source, preferences) opened by the panel.
     */
    public void closeWindows() {
        for (Window w : windows) {
            w.dispose();
        }
        windows.clear();
    }

    /**
     * Releases the windows, actions and modules of the panel.
     */
    public void destroy() {
        closeWindows();
        if (commonActions != null) {
            commonActions.cleanupActionGroups();
            commonActions = null;
        }
        loadSave = null;
        pageField = null;
    }

//--------------------------- SETTINGS --------------------------

    public UserSettings getUserSettings() {
        if (userSettings == null) {
            userSettings = new UserSettings();
        }
        return userSettings;
    }

    public ErrorDisplay getErrorDisplay() {
        return new ErrorDisplay(this);
    }

    public Color getMolbg() {
        return molbg;
    }

    /**
     * Sets the background colour of the molecules.
     */
    public void setMolbg(Color c) {
        Color old = molbg;
        molbg = c;
        firePropertyChange(molBackground, old, c);
        repaint();
    }

    /**
     * Returns the painter options of the panel, shared by all its paintings.
     */
    protected MolPainterCommon getPainterCommon() {
        return painterCommon;
    }

    /**
     * Returns the actions of the panel; they are created on first use.
     */
    protected CommonActions getCommonActions() {
        if (commonActions == null) {
            commonActions = new CommonActions(this, new int[] {0, 1, 2, 3, 4}, null);
        }
        return commonActions;
    }

    /**
     * Returns the display settings of the panel, as they are saved into a document.
     */
    public MPropertyContainer getGlobalGUIProperties() {
        MPropertyContainer props = new MPropertyContainer();
        props.set(colorScheme, new MStringProp(painterCommon.getColorScheme()));
        props.set(implicitH, new MStringProp(painterCommon.getImplicitH()));
        props.set(rendering, new MStringProp(painterCommon.getRenderingStyle().toString()));
        props.set(molBackground, new MStringProp(ColorPrinter.toString(molbg)));
        props.set(downWedge, new MStringProp(painterCommon.getDownWedge()));
        props.set(anyBond, new MStringProp(painterCommon.getAnyBond()));
        props.set(chiralitySupport, new MStringProp(Integer.toString(painterCommon.getChiralitySupport())));
        props.set(dispQuality, new MStringProp(Integer.toString(getDispQuality())));
        props.set(atomSize, new MStringProp(Double.toString(atomLabelSize)));
        for (int i = 0; i < TOGGLE_KEYS.length; i++) {
            props.set(TOGGLE_KEYS[i], new MStringProp(Boolean.toString(isToggleOn(i))));
        }
        return props;
    }

    /**
     * Applies display settings read from a document.
     */
    public void setGlobalGUIProperties(MPropertyContainer props) {
        Map<String, String> values = new TreeMap<String, String>();
        for (String key : props.getKeys()) {
            Object v = props.get(key).getPropValue();
            if (v != null) {
                values.put(key, v.toString());
            }
        }
        applyOptions(values);
        syncActions();
        repaint();
    }

    /**
     * Tells whether the display settings are saved into the documents written.
     */
    public boolean getSaveGlobalGUIProperties() {
        return Boolean.parseBoolean(getUserSettings().getProperty("saveGUIProperties"));
    }

//--------------------------- FILES --------------------------

    public File getFile() {
        return file;
    }

    /**
     * Sets the file of the panel and puts it first in the recent file list.
     */
    public void setFile(File f) {
        File old = file;
        file = f;
        if (f != null) {
            if (isSketcher()) {
                getUserSettings().addToSketchRecentFileList(f);
            } else {
                getUserSettings().addToViewRecentFileList(f);
            }
        }
        if (loadSave != null) {
            loadSave.callback("setFile", f);
        }
        firePropertyChange("file", old, f);
    }

    /**
     * Removes a file that cannot be read from the recent file list.
     */
    public void removeRecentFile(File f) {
        if (isSketcher()) {
            getUserSettings().removeSketchRecentFile(f);
        } else {
            getUserSettings().removeViewRecentFile(f);
        }
    }

    /**
     * Opens a molecule file through the file module; the molecule read comes back with the
     * "setFileFromLoadSave" callback.
     *
     * @param f the file
     * @param format the format, or null to recognize it
     */
    public void openMolfile(File f, String format) {
        CallbackIface ls = getLoadSave();
        if (ls == null) {
            getErrorDisplay().error("Cannot open " + f.getName() + ": the file module is not available", null);
            return;
        }
        ls.callback("setFile", f);
        ls.callback("setCommand", new Object[] {f, format, "open", null});
    }

    /**
     * Saves through the file module. "save" writes the current molecule into the file of the
     * panel, or asks for a file if there is none; "saveAs" asks for the file and its format;
     * "saveAll" and "saveMore" ask for a file, "saveMore" also for the records, and the panel
     * writes them (see {@link #callback}). The file module asks what to do with a file that
     * exists, such as append the molecule to it.
     *
     * @param command "save", "saveAs", "saveAll" or "saveMore"
     */
    public void saveMolfile(String command) {
        CallbackIface ls = getLoadSave();
        if (ls == null) {
            getErrorDisplay().error("Cannot save: the file module is not available", null);
            return;
        }
        Molecule mol = getMol(getCurrentMolIndex());
        ls.callback("setCommand", command.equals("saveAll") || command.equals("saveMore")
                ? new Object[] {getFile(), null, command, mol, Integer.valueOf(getMolCount())}
                : new Object[] {getFile(), null, command, mol});
    }

    private CallbackIface getLoadSave() {
        if (loadSave == null) {
            loadSave = (CallbackIface) MarvinModule.load("common.swing.LoadSave", this);
            if (loadSave != null) {
                loadSave.callback("setMolPanel", this);
            }
        }
        return loadSave;
    }

    /**
     * Prepares a molecule read from a file for showing: one without coordinates is cleaned in
     * 2D.
     */
    public void prepareMol(Molecule mol) {
        if (mol != null && mol.getDim() == 0 && mol.getAtomCount() > 0) {
            Cleaner.clean(mol, 2, getUserSettings().getClean2dOpts());
        }
    }

    /**
     * Answers the requests of the file module: "getDebug" gives the debug level,
     * "setFileFromLoadSave" shows the molecule and file it read, "savePerformed" records the file
     * written in the recent file list, "saveAll" and "saveMore" write the molecules of the panel,
     * all or those of the indexes given, into the file chosen ({file, format, file module,
     * molecule, indexes or null}).
     */
    public Object callback(String msg, Object arg) {
        if ("getDebug".equals(msg)) {
            return Integer.valueOf(debug);
        } else if ("setFileFromLoadSave".equals(msg)) {
            CallbackIface ls = (CallbackIface) arg;
            Molecule mol = (Molecule) ls.callback("getMol", null);
            if (mol != null) {
                updateMol(getCurrentMolIndex(), mol);
            }
            setFile((File) ls.callback("getFile", null));
        } else if ("savePerformed".equals(msg)) {
            File f = (File) ((CallbackIface) arg).callback("getFile", null);
            if (f != null && f.exists()) {
                if (isSketcher()) {
                    getUserSettings().addToSketchRecentFileList(f);
                } else {
                    getUserSettings().addToViewRecentFileList(f);
                }
            }
        } else if ("saveAll".equals(msg) || "saveMore".equals(msg)) {
            Object[] a = (Object[]) arg;
            if (saveMols((File) a[0], (String) a[1], (int[]) a[4])) {
                callback("savePerformed", a[2]);
            }
        }
        return null;
    }

    private boolean saveMols(File f, String format, int[] indexes) {
        try {
            MolExporter me = new MolExporter(f.getPath(), format);
            try {
                for (int i = 0; i < (indexes != null ? indexes.length : getMolCount()); i++) {
                    Molecule mol = getMol(indexes != null ? indexes[i] : i);
                    if (mol != null) {
                        me.write(mol);
                    }
                }
            } finally {
                me.close();
            }
            return true;
        } catch (IOException e) {
            getErrorDisplay().error("Cannot write file " + f.getName(), e);
            return false;
        }
    }

//--------------------------- HOURGLASS --------------------------

    public void beginHourglass() {
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    }

    public void endHourglass() {
        setCursor(Cursor.getDefaultCursor());
    }

//--------------------------- DISPLAY OPTION HANDLERS --------------------------

    public void doSetImplicitH(int index) {
        String old = painterCommon.getImplicitH();
        painterCommon.setImplicitH(IMPLICITH_LEVELS[index]);
        if (isSketcher()) {
            getUserSettings().setSketchImplicitH(IMPLICITH_LEVELS[index]);
        } else {
            getUserSettings().setViewImplicitH(IMPLICITH_LEVELS[index]);
        }
        optionChanged(implicitH, old, IMPLICITH_LEVELS[index]);
    }

    public void doSetColorScheme(int index) {
        String old = painterCommon.getColorScheme();
        painterCommon.setColorScheme(COLOR_SCHEMES[index]);
        if (isSketcher()) {
            getUserSettings().setSketchColorScheme(COLOR_SCHEMES[index]);
        } else {
            getUserSettings().setViewColorScheme(COLOR_SCHEMES[index]);
        }
        optionChanged(colorScheme, old, COLOR_SCHEMES[index]);
    }

    public void doSetRendering(int index) {
        String old = painterCommon.getRenderingStyle().toString();
        painterCommon.setRenderingStyle(RenderingStyle.toRenderingStyle(RENDERING_STYLES[index]));
        boolean dim3 = getCurrentDim() == 3;
        if (isSketcher()) {
            if (dim3) {
                getUserSettings().setSketchRendering3d(RENDERING_STYLES[index]);
            } else {
                getUserSettings().setSketchRendering2d(RENDERING_STYLES[index]);
            }
        } else if (dim3) {
            getUserSettings().setViewRendering3d(RENDERING_STYLES[index]);
        } else {
            getUserSettings().setViewRendering2d(RENDERING_STYLES[index]);
        }
        optionChanged(rendering, old, RENDERING_STYLES[index]);
    }

    public void doSetDispQuality(int index) {
        int old = getDispQuality();
        painterCommon.setDispopts(index << DISP_QUALITY_OFFSET, DISP_QUALITY_MASK);
        getUserSettings().setProperty(dispQuality, Integer.toString(index));
        optionChanged(dispQuality, Integer.valueOf(old), Integer.valueOf(index));
    }

    public void doSetChiralitySupport(int index) {
        int old = painterCommon.getChiralitySupport();
        painterCommon.setChiralitySupport(index);
        getUserSettings().setChiralitySupport(Integer.toString(index));
        optionChanged(chiralitySupport, Integer.valueOf(old), Integer.valueOf(index));
    }

    /**
     * Sets the mouse navigation mode, one of MM_MODES.
     */
    public void doSetNavmode(String mode) {
        if (indexOf(MM_MODES, mode) < 0) {
            return;
        }
        String old = getNavmode();
        painterCommon.setDispopts(indexOf(MM_MODES, mode) << NAVMODE_OFFSET, NAVMODE_MASK);
        if (getCurrentDim() == 3) {
            getUserSettings().setViewNavmode3d(mode);
        } else {
            getUserSettings().setViewNavmode2d(mode);
        }
        optionChanged("navmode", old, mode);
    }

    /**
     * Returns the mouse navigation mode, one of MM_MODES.
     */
    public String getNavmode() {
        return MM_MODES[(painterCommon.getDispopts() & NAVMODE_MASK) >> NAVMODE_OFFSET];
    }

    public void doSetSetColoringEnabled(boolean b) {
        setToggle(0, b);
    }

    public void doSetExplicitH(boolean b) {
        setToggle(T_EXPLICIT_H, b);
    }

    public void doSetAtomSymbolsVisible(boolean b) {
        setToggle(2, b);
    }

    public void doSetGrinvVisible(boolean b) {
        setToggle(3, b);
    }

    public void doSetAtomNumbersVisible(boolean b) {
        setToggle(T_ATOM_NUMBERS, b);
    }

    public void doSetAtomMappingVisible(boolean b) {
        setToggle(5, b);
    }

    public void doSetLonePairsVisible(boolean b) {
        setToggle(6, b);
    }

    public void doSetBondLengthVisible(boolean b) {
        setToggle(7, b);
    }

    public void doSetRgroupsVisible(boolean b) {
        setToggle(8, b);
    }

    public void doSetEzVisible(boolean b) {
        setToggle(T_EZ, b);
    }

    public void doSetAbsLabelVisible(boolean b) {
        setToggle(T_ABS_LABEL, b);
    }

    /**
     * Sets the background colour chosen from the menu and stores it in the user settings.
     */
    public void doBg(Color c) {
        setMolbg(c);
        boolean dim3 = getCurrentDim() == 3;
        if (isSketcher()) {
            if (dim3) {
                getUserSettings().setSketchMolbg3d(c);
            } else {
                getUserSettings().setSketchMolbg2d(c);
            }
        } else if (dim3) {
            getUserSettings().setViewMolbg3d(c);
        } else {
            getUserSettings().setViewMolbg2d(c);
        }
    }

    /**
     * Lets the user choose the background colour.
     */
    public void doChoosebg() {
        Color c = JColorChooser.showDialog(this, "Background Color", molbg);
        if (c != null) {
            doBg(c);
        }
    }

    /**
     * Brings the view of the current document back to the whole structure or page: no zoom, no
     * shift, no turn, whole page.
     */
    public void doResetView() {
        views.remove(getCurrentMolIndex());
        pageFit = FIT_PAGE;
        repaint();
    }

//--------------------------- STRUCTURE HANDLERS --------------------------

    /**
     * Aromatizes the current molecule with the method of the user settings, or dearomatizes it.
     */
    public void doAromatize(boolean aromatize) {
        int method = getUserSettings().getAromatizeMethod();
        int i = getCurrentMolIndex();
        Molecule mol = getMol(i);
        if (mol != null) {
            if (aromatize) {
                mol.aromatize(method);
            } else {
                mol.dearomatize();
            }
            molChanged(i);
        }
    }

    /**
     * Sets the aromatization method: MoleculeGraph.AROM_BASIC or AROM_GENERAL.
     */
    public void doAromatizeMethod(int method) {
        getUserSettings().setAromatizeMethod(method);
    }

    public void doRegenBonds() {
        int i = getCurrentMolIndex();
        Molecule mol = getMol(i);
        if (mol != null) {
            mol.regenBonds();
            molChanged(i);
        }
    }

    /**
     * Adds explicit hydrogens to the current molecule, or removes them.
     */
    public void doHydrogenize(boolean add) {
        int i = getCurrentMolIndex();
        Molecule mol = getMol(i);
        if (mol != null) {
            mol.hydrogenize(add);
            molChanged(i);
        }
    }

    /**
     * Contracts an S-group, or, if the target is not one, the S-groups of the current molecule.
     */
    public void doContractSgroup(Object target) {
        changeSgroups(target, true);
    }

    /**
     * Expands an S-group, or, if the target is not one, the S-groups of the current molecule.
     */
    public void doExpandSgroup(Object target) {
        changeSgroups(target, false);
    }

    private void changeSgroups(Object target, boolean contract) {
        if (target instanceof Expandable) {
            if (contract) {
                ((Expandable) target).contract(4);
            } else {
                ((Expandable) target).expand(4);
            }
            repaint();
            return;
        }
        int i = getCurrentMolIndex();
        Molecule mol = getMol(i);
        if (mol != null && (contract ? mol.contractSgroups() : mol.expandSgroups())) {
            molChanged(i);
        }
    }

    /**
     * Cleans the current molecule in 2D or 3D with the clean options of the user settings.
     */
    public void doClean(int dim) {
        String opts = dim == 3 ? getUserSettings().getClean3dOpts() : getUserSettings().getClean2dOpts();
        beginHourglass();
        try {
            int i = getCurrentMolIndex();
            Molecule mol = getMol(i);
            if (mol != null && mol.getAtomCount() > 0) {
                Cleaner.clean(mol, dim, opts);
                molChanged(i);
            }
        } finally {
            endHourglass();
        }
    }

    public void doSetClean2dOpts(String opts) {
        getUserSettings().setClean2dOpts(opts);
    }

    public void doSetClean3dOpts(String opts) {
        getUserSettings().setClean3dOpts(opts);
    }

    /**
     * Places the wedges of the current molecule anew from its stereo centres.
     */
    public void doClean2dWedgeBonds() {
        int i = getCurrentMolIndex();
        Molecule mol = getMol(i);
        if (mol != null && mol.getDim() == 2) {
            mol.stereoClean();
            molChanged(i);
        }
    }

    /**
     * Conformer selection needs a conformer module, which is not part of this program.
     */
    public void doClean3dSelConf() {
        getErrorDisplay().error("Conformer selection is not available.", null);
    }

    /**
     * Shows the molecules in the 3D viewer module, if it is installed.
     */
    public void doOpenMSpace() {
        Object space = MarvinModule.load("beldetia.marvin.space.MSpaceInstaller", this);
        if (space instanceof MarvinModule) {
            List<Molecule> mols = new ArrayList<Molecule>();
            for (int i = 0; i < getMolCount(); i++) {
                if (getMol(i) != null) {
                    mols.add(getMol(i));
                }
            }
            ((MarvinModule) space).modfunc(mols.toArray(new Molecule[mols.size()]));
        } else {
            getErrorDisplay().error("The 3D viewer is not available.", null);
        }
    }

//--------------------------- TRANSFER AND WINDOW HANDLERS --------------------------

    /**
     * Copies the current molecule to the clipboard in all the formats of a plain copy (MRV,
     * molfile, SMILES, image).
     */
    public void doCopy() {
        copy(null);
    }

    /**
     * Copies the current molecule as SMILES.
     */
    public void doCopySMILES() {
        copy("SMILES");
    }

    /**
     * Copies the current molecule in a clipboard format the user chooses from those Copy As
     * offers; the choice is kept in the user settings.
     */
    public void doCopyAs() {
        List<String> names = ClipboardHandler.getCopyAsTransferableNames();
        Object current = names.isEmpty() ? null : names.get(0);
        for (String name : names) {
            if (name.equalsIgnoreCase(getUserSettings().getCopyAsFormat())) {
                current = name;
            }
        }
        Object name = JOptionPane.showInputDialog(this, "Format:", "Copy As",
                JOptionPane.QUESTION_MESSAGE, null, names.toArray(), current);
        if (name != null) {
            getUserSettings().setCopyAsFormat((String) name);
            copy((String) name);
        }
    }

    /**
     * Puts the current molecule on the clipboard in a clipboard format of Copy As, or, for null,
     * in those of a plain copy. Images are drawn with the display settings of the panel.
     */
    private void copy(String transferable) {
        Molecule mol = getMol(getCurrentMolIndex());
        if (mol != null) {
            ClipboardHandler.putMoleculeToClipboard(mol,
                    ImageExportUtil.mergeProperties(getUserSettings(), getGlobalGUIProperties(), getBounds()), transferable);
        }
    }

    /**
     * Reads the molecule on the clipboard.
     *
     * @return the molecule, or null if the clipboard holds nothing
     * @throws IOException if what the clipboard holds cannot be read as a molecule
     */
    protected Molecule getMolFromClipboard() throws IOException {
        Object data = ClipboardHandler.getObjectFromClipboard();
        if (data == null || data instanceof Molecule) {
            return (Molecule) data;
        }
        InputStream in = IOUtil.getInputStreamFromClipboardObject(data);
        if (in == null) {
            return null;
        }
        MolImporter mi = new MolImporter(in);
        try {
            return mi.read();
        } finally {
            mi.close();
        }
    }

    /**
     * Returns the molecule in a format, or null if there is no molecule or it cannot be written
     * (the error is shown).
     */
    private String export(Molecule mol, String format) {
        if (mol == null) {
            return null;
        }
        try {
            return MolExporter.exportToFormat(mol, format);
        } catch (IOException e) {
            getErrorDisplay().error("Cannot write the molecule in " + format + " format", e);
            return null;
        }
    }

    /**
     * Shows the source of the current molecule in a window, in a format chosen there.
     */
    public void doSource() {
        final Molecule mol = getMol(getCurrentMolIndex());
        final JTextArea text = new JTextArea(25, 60);
        text.setEditable(false);
        final JComboBox<String> formats = new JComboBox<String>(FORMATS);
        formats.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                String s = export(mol, (String) formats.getSelectedItem());
                text.setText(s != null ? s : "");
                text.setCaretPosition(0);
            }
        });
        formats.setSelectedItem(DEFAULT_FORMAT);
        JPanel top = new JPanel();
        top.add(formats);
        JPanel content = new JPanel(new BorderLayout());
        content.add(top, BorderLayout.NORTH);
        content.add(new JScrollPane(text), BorderLayout.CENTER);
        showWindow("Source", content, false);
    }

    /**
     * Returns the tool that saves the images of the panel; it is created on first use.
     */
    public SaveImageTool getSaveImageTool() {
        if (saveImageTool == null) {
            saveImageTool = new SaveImageTool(this, this, this);
        }
        return saveImageTool;
    }

    /**
     * Saves the picture of the current molecule, as large as the panel, into an image file
     * chosen in the dialog of the image saving tool. The name of the file of the panel is
     * proposed.
     */
    public void doSaveImage() {
        String name = getFile() != null ? getFile().getPath() : null;
        if (name != null && name.lastIndexOf('.') > name.lastIndexOf(File.separatorChar)) {
            name = name.substring(0, name.lastIndexOf('.'));
        }
        SaveImageTool tool = getSaveImageTool();
        if (!tool.showFileChooser(name)) {
            return;
        }
        Dimension size = new Dimension(Math.max(getWidth(), 1), Math.max(getHeight(), 1));
        Object[] images = tool.createInitialImages(size, molbg, 1.0, 1);
        Graphics2D g = ((BufferedImage) images[0]).createGraphics();
        try {
            paintDocument(g, getCurrentMolIndex(), new Rectangle(size));
        } finally {
            g.dispose();
        }
        tool.exportImage(images);
    }

    /**
     * Shows the user settings in a table where their values can be changed.
     */
    public void doPreferences() {
        final UserSettings us = getUserSettings();
        Map<String, String> all = new TreeMap<String, String>(us.getPropertyMap());
        final DefaultTableModel model = new DefaultTableModel(new Object[] {"Setting", "Value"}, 0) {
            private static final long serialVersionUID = 1L;

            @Override
            public boolean isCellEditable(int row, int column) {
                return column == 1;
            }
        };
        for (Map.Entry<String, String> e : all.entrySet()) {
            model.addRow(new Object[] {e.getKey(), e.getValue()});
        }
        final JTable table = new JTable(model);
        JPanel content = new JPanel(new BorderLayout());
        content.add(new JScrollPane(table), BorderLayout.CENTER);
        JButton ok = new JButton("OK");
        JPanel buttons = new JPanel();
        buttons.add(ok);
        content.add(buttons, BorderLayout.SOUTH);
        final JDialog dialog = showWindow("Preferences", content, true);
        ok.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (table.isEditing()) {
                    table.getCellEditor().stopCellEditing();
                }
                try {
                    for (int i = 0; i < model.getRowCount(); i++) {
                        String key = (String) model.getValueAt(i, 0);
                        String value = (String) model.getValueAt(i, 1);
                        if (value != null && !value.equals(us.getProperty(key))) {
                            us.setProperty(key, value);
                        }
                    }
                    applySettings();
                    syncActions();
                    repaint();
                    dialog.dispose();
                } catch (RuntimeException ex) {
                    getErrorDisplay().error("Invalid setting", ex);
                }
            }
        });
        dialog.setVisible(true);
    }

    /**
     * Shows help: 0 the help contents and 1 the quick help (pages named by the parameters
     * viewHelp, viewQuickHelp, sketchHelp and sketchQuickHelp), 2 the licenses, 3 the version,
     * 4 the Java VM.
     */
    public void doHelp(int index) {
        switch (index) {
            case 0:
            case 1:
                String param = (isSketcher() ? "sketch" : "view") + (index == 0 ? "Help" : "QuickHelp");
                showDocument(getParameter(param), param);
                break;
            case 2:
                JPanel licenses = LicenseManagerGUI.createLicenseManagerPanel();
                licenses.setPreferredSize(new Dimension(640, 480));
                showWindow("Licenses", licenses, false);
                break;
            case 3:
                JOptionPane.showMessageDialog(this, getAppletInfo(), "About", JOptionPane.INFORMATION_MESSAGE);
                break;
            case 4:
                String[] keys = {"java.version", "java.vendor", "java.home", "os.name", "os.arch", "os.version"};
                StringBuilder sb = new StringBuilder();
                for (String key : keys) {
                    sb.append(key).append(": ").append(System.getProperty(key)).append('\n');
                }
                sb.append("max. memory: ").append(Runtime.getRuntime().maxMemory() / (1024 * 1024)).append(" MB");
                JOptionPane.showMessageDialog(this, sb.toString(), "About the Java VM", JOptionPane.INFORMATION_MESSAGE);
                break;
            default:
                break;
        }
    }

    private void showDocument(String address, String param) {
        if (address == null) {
            getErrorDisplay().error("No help page is set (parameter " + param + ").", null);
            return;
        }
        try {
            URL url = applet != null ? new URL(applet.getDocumentBase(), address) : new URL(address);
            if (applet != null && applet.getAppletContext() != null) {
                applet.getAppletContext().showDocument(url, "_blank");
            } else {
                Desktop.getDesktop().browse(url.toURI());
            }
        } catch (Exception e) {
            getErrorDisplay().error("Cannot show " + address, e);
        }
    }

    /**
     * Shows a component in a dialog of the panel; the dialog is closed by closeWindows.
     */
    private JDialog showWindow(String title, Component content, boolean modal) {
        Window owner = SwingUtilities.getWindowAncestor(this);
        JDialog dialog = new JDialog(owner, title);
        dialog.setModal(modal);
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        dialog.getContentPane().add(content);
        dialog.pack();
        dialog.setLocationRelativeTo(this);
        windows.add(dialog);
        if (!modal) {
            dialog.setVisible(true);
        }
        return dialog;
    }

//--------------------------- PAGES --------------------------

    public void doFitPage() {
        fitPage(FIT_PAGE);
    }

    public void doFitPageWidth() {
        fitPage(FIT_PAGE_WIDTH);
    }

    public void doFitPageHeight() {
        fitPage(FIT_PAGE_HEIGHT);
    }

    private void fitPage(int fit) {
        pageFit = fit;
        views.clear();
        repaint();
    }

    public void doNextPage() {
        turnPage(1, false);
    }

    public void doPreviousPage() {
        turnPage(-1, false);
    }

    public void doFirstPage() {
        turnPage(0, true);
    }

    public void doLastPage() {
        turnPage(Integer.MAX_VALUE, true);
    }

    /**
     * Asks the number of the page to show.
     */
    public void doGoToPageFromMenu() {
        String s = JOptionPane.showInputDialog(this, "Page number (1-" + getPageCount() + "):");
        if (s != null) {
            goToPage(s);
        }
    }

    /**
     * Shows the page whose number is in the page field.
     */
    public void doGoToPage() {
        goToPage(getPageField().getText());
    }

    /**
     * Returns the field of the page number, created by PagesActions on first use.
     */
    protected JTextField getPageField() {
        if (pageField == null) {
            pageField = getCommonActions().getPagesActions().createPageField();
        }
        return pageField;
    }

    private void goToPage(String s) {
        int page;
        try {
            page = Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            page = 0;
        }
        if (page < 1 || page > getPageCount()) {
            PagesActions.showErrorMessageDialog(this);
        } else {
            turnPage(page - 1, true);
        }
    }

    /**
     * Returns the largest page count of the multipage documents, 0 if there is none.
     */
    private int getPageCount() {
        int n = 0;
        for (int i = 0; i < getMolCount(); i++) {
            MDocument doc = getDocument(i);
            if (doc != null && doc.getPageSettings().isEnabled()) {
                PageSettings ps = doc.getPageSettings();
                n = Math.max(n, ps.getRowCount() * ps.getColumnCount());
            }
        }
        return n;
    }

    /**
     * Selects a page in every multipage document: the given one (absolute) or the one that
     * many pages away, kept within the pages of the document.
     */
    private void turnPage(int n, boolean absolute) {
        for (int i = 0; i < getMolCount(); i++) {
            MDocument doc = getDocument(i);
            if (doc != null && doc.getPageSettings().isEnabled()) {
                PageSettings ps = doc.getPageSettings();
                int count = ps.getRowCount() * ps.getColumnCount();
                long page = absolute ? n : (long) ps.getSelectedPage() + n;
                ps.setSelectedPage((int) Math.max(0, Math.min(count - 1, page)));
            }
        }
        if (pageField != null) {
            pageField.setText(Integer.toString(getSelectedPage() + 1));
        }
        repaint();
    }

    private int getSelectedPage() {
        for (int i = 0; i < getMolCount(); i++) {
            MDocument doc = getDocument(i);
            if (doc != null && doc.getPageSettings().isEnabled()) {
                return doc.getPageSettings().getSelectedPage();
            }
        }
        return 0;
    }

//--------------------------- POPUP MENU --------------------------

    private void showPopupMenu(MouseEvent e) {
        if (e.isPopupTrigger()) {
            createPopupMenu().show(this, e.getX(), e.getY());
        }
    }

    /**
     * Builds the popup menu of the panel from the action collections. Its items leave their
     * actions when it closes, so a new one is built for each showing.
     */
    protected JPopupMenu createPopupMenu() {
        CommonActions ca = getCommonActions();
        DispOptsActions da = ca.getDispOptsActions();
        JPopupMenu popup = new JPopupMenu();
        ca.getCopyAction().addTo(popup, POPUP_FLAGS);
        ca.getCopyAsAction().addTo(popup, POPUP_FLAGS);
        ca.getCopySMILES().addTo(popup, POPUP_FLAGS);
        ca.getSaveImageAction().addTo(popup, POPUP_FLAGS);
        ca.getSource().addTo(popup, POPUP_FLAGS);
        popup.addSeparator();

        JMenu view = SwingUtil.createMenu(resourceBundle, "view", false);
        view.add(groupMenu("colorScheme", da.getColorSchemeActions()));
        view.add(da.createHydrogenMenu(true));
        view.add(groupMenu("rendering", da.getRenderingActions()));
        view.add(groupMenu("dispQuality", da.getDispQualityActions()));
        view.add(groupMenu("navmode", da.getNavmodeActions()));
        da.getSetColoringEnabledAction().addTo(view, POPUP_FLAGS);
        da.getAtomSymbolsVisibleAction().addTo(view, POPUP_FLAGS);
        view.add(da.createMiscMenu(true));
        JMenu background = SwingUtil.createMenu(resourceBundle, "background", false);
        ca.getWhitebg().addTo(background, POPUP_FLAGS);
        ca.getBlackbg().addTo(background, POPUP_FLAGS);
        ca.getChoosebg().addTo(background, POPUP_FLAGS);
        view.add(background);
        popup.add(view);

        JMenu structure = SwingUtil.createMenu(resourceBundle, "structure", false);
        ca.getAromatize().addTo(structure, POPUP_FLAGS);
        ca.getDearomatize().addTo(structure, POPUP_FLAGS);
        structure.add(groupMenu("aromatizeMethod", ca.getAromatizeMethodActions()));
        ca.getRegenBondsAction().addTo(structure, POPUP_FLAGS);
        structure.addSeparator();
        // both hydrogen actions show hAtomsLabel: the submenu gives the verb
        JMenu add = SwingUtil.createMenu(resourceBundle, "add", false);
        ca.getHydrogenizeAction().addTo(add, POPUP_FLAGS);
        structure.add(add);
        JMenu remove = SwingUtil.createMenu(resourceBundle, "remove", false);
        ca.getDehydrogenizeAction().addTo(remove, POPUP_FLAGS);
        structure.add(remove);
        structure.addSeparator();
        ca.getContractSgroupAction().addTo(structure, POPUP_FLAGS);
        ca.getExpandSgroupAction().addTo(structure, POPUP_FLAGS);
        structure.addSeparator();
        JMenu clean2d = SwingUtil.createMenu(resourceBundle, "clean2d", false);
        ca.addClean2DMenuItems(clean2d, true);
        structure.add(clean2d);
        JMenu clean3d = SwingUtil.createMenu(resourceBundle, "clean3d", false);
        ca.addClean3DMenuItems(clean3d, true);
        structure.add(clean3d);
        ca.getOpenMSpaceAction().addTo(structure, POPUP_FLAGS);
        popup.add(structure);

        popup.add(ca.getPagesActions().createMenu(true));
        popup.addSeparator();
        ca.getResetViewAction().addTo(popup, POPUP_FLAGS);
        ca.getPreferences().addTo(popup, POPUP_FLAGS);
        JMenu help = SwingUtil.createMenu(resourceBundle, "help", false);
        ca.getHelpContents().addTo(help, POPUP_FLAGS);
        ca.getQuickHelp().addTo(help, POPUP_FLAGS);
        ca.getLicenses().addTo(help, POPUP_FLAGS);
        ca.getAboutJVM().addTo(help, POPUP_FLAGS);
        ca.getAboutMarvin().addTo(help, POPUP_FLAGS);
        popup.add(help);
        return popup;
    }

    private JMenu groupMenu(String key, ToggleButtonActionGroup group) {
        JMenu menu = SwingUtil.createMenu(resourceBundle, key, false);
        group.addTo(menu, 0, POPUP_FLAGS);
        return menu;
    }

//--------------------------- PAINTING --------------------------

    /**
     * Paints the documents side by side in equal parts of the panel.
     */
    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        int n = getMolCount();
        g.setColor(molbg);
        g.fillRect(0, 0, getWidth(), getHeight());
        for (int i = 0; i < n; i++) {
            int x0 = getWidth() * i / n;
            int x1 = getWidth() * (i + 1) / n;
            paintDocument((Graphics2D) g, i, new Rectangle(x0, 0, x1 - x0, getHeight()));
        }
    }

    /**
     * Paints a document of the panel into a rectangle on the molecule background, with the
     * display options of the panel. A structure is fitted into the rectangle (never enlarged
     * over the default scale); of a multipage document the selected page is fitted as the page
     * fit mode says. Explicit hydrogens are left out when they are not shown.
     *
     * @param g the graphics
     * @param index the index of the document
     * @param r the rectangle
     */
    protected void paintDocument(Graphics2D g, int index, Rectangle r) {
        MDocument doc = getDocument(index);
        Graphics2D g2 = (Graphics2D) g.create(r.x, r.y, r.width, r.height);
        try {
            g2.setColor(molbg);
            g2.fillRect(0, 0, r.width, r.height);
            if (doc == null || !(doc.getMainMoleculeGraph() instanceof Molecule) || r.isEmpty()) {
                return;
            }
            Molecule mol = (Molecule) doc.getMainMoleculeGraph();
            if (!isToggleOn(T_EXPLICIT_H) && hasHydrogenAtom(mol)) {
                mol = mol.cloneMoleculeWithDocument();
                mol.hydrogenize(false);
                doc = mol.getDocument();
            }
            View view = getView(index);
            if (view.rotation != null) {
                mol = mol.cloneMoleculeWithDocument();
                doc = mol.getDocument();
                CTransform3D t = new CTransform3D(view.rotation);
                t.setRotationCenter(doc.calcCenter());
                doc.transform(t);
            }
            MolPainter painter = new MolPainter(painterCommon);
            painter.setBackground(molbg);
            painter.setAtomSize(atomLabelSize);
            painter.setCentralized(true);
            painter.setScreen(r.getSize());
            painter.setBoundsFor(mol, false, false);
            g2.translate(view.offsetX, view.offsetY);
            PageSettings ps = doc != null ? doc.getPageSettings() : null;
            if (ps != null && ps.isEnabled()) {
                Rectangle2D page = placePage(painter, mol, ps, r.getSize(), view.zoom);
                g2.setColor(painterCommon.getMultipageMarginColor());
                g2.setStroke(new BasicStroke(1));
                g2.draw(page);
                g2.clip(page);
            } else {
                double scale = Math.min(painter.maxScale(r.getSize()), MolPainterCommon.DEFAULT_PAINT_SCALE);
                painter.setScale(scale * view.zoom);
            }
            if (doc != null) {
                painter.paintDocument(g2, doc, null);
            } else {
                painter.paintMolecule(g2, mol);
            }
        } finally {
            g2.dispose();
        }
    }

    /**
     * Sets the painter to show the selected page of a multipage document. The pages are laid
     * out in a grid whose top left corner is the top left corner of the atoms; a page is
     * width x height model units, enlarged by the zoom. Returns the page on the screen.
     */
    private Rectangle2D placePage(MolPainter painter, Molecule mol, PageSettings ps, Dimension size, double zoom) {
        double pw = ps.getWidth();
        double ph = ps.getHeight();
        double k;
        if (pageFit == FIT_PAGE_WIDTH) {
            k = size.width / pw;
        } else if (pageFit == FIT_PAGE_HEIGHT) {
            k = size.height / ph;
        } else {
            k = Math.min(size.width / pw, size.height / ph);
        }
        k *= zoom;
        double left = 0;
        double top = 0;
        MoleculeGraph graph = mol.getGraphUnion();
        for (int i = 0; i < graph.getAtomCount(); i++) {
            MolAtom a = graph.getAtom(i);
            left = i == 0 ? a.getX() : Math.min(left, a.getX());
            top = i == 0 ? a.getY() : Math.max(top, a.getY());
        }
        int page = ps.getSelectedPage();
        int col = page % Math.max(ps.getColumnCount(), 1);
        int row = page / Math.max(ps.getColumnCount(), 1);
        double x0 = (size.width - pw * k) / 2;
        // a page taller than the rectangle shows its top, where the structure is
        double y0 = Math.max(0, (size.height - ph * k) / 2);
        // screen x = k * x + tx, screen y = -k * y + ty (the screen y axis points down)
        double tx = x0 - k * (left + col * pw);
        double ty = y0 + k * (top - row * ph);
        painter.setScale(k * MolBond.CCLENGTH);
        MolPainterTransformations t = painter.getTransformations();
        t.resetTransform();
        t.scaleTransform(k * MolBond.CCLENGTH);
        t.translateTransform(tx, ty, 0);
        t.finishTransform();
        return new Rectangle2D.Double(x0, y0, pw * k, ph * k);
    }

    private static boolean hasHydrogenAtom(Molecule mol) {
        MoleculeGraph graph = mol.getGraphUnion();
        for (int i = 0; i < graph.getAtomCount(); i++) {
            if (graph.getAtom(i).getAtno() == 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Changes the view of a document as the mouse is dragged over its picture from one point to
     * another, as the navigation mode says: zoom (dragging up enlarges), translate, rotate in
     * the plane about the centre of the structure, or rotate in 3D about the screen axis at right
     * angles to the drag (100 pixels turn one radian).
     *
     * @param index the index of the document
     * @param size the size of its picture
     */
    protected void dragView(int index, Point from, Point to, Dimension size) {
        String mode = getNavmode();
        if (mode.equals("zoom")) {
            zoomView(index, Math.exp((from.y - to.y) / 100.0));
        } else if (mode.equals("translate")) {
            translateView(index, to.x - from.x, to.y - from.y);
        } else if (mode.equals("rotZ")) {
            double cx = size.width / 2.0 + getView(index).offsetX;
            double cy = size.height / 2.0 + getView(index).offsetY;
            // the screen y axis points down: a turn clockwise on the screen is a negative angle
            rotateView(index, 0, 0, 1, Math.atan2(from.y - cy, from.x - cx) - Math.atan2(to.y - cy, to.x - cx));
        } else if (mode.equals("rot3d")) {
            // the drag is (dx, -dy) in model coordinates; (dy, dx) is at right angles to it
            double dx = to.x - from.x;
            double dy = to.y - from.y;
            rotateView(index, dy, dx, 0, Math.hypot(dx, dy) / 100.0);
        }
    }

    /**
     * Ends a drag over the picture of a document. In Zoom to Rectangle mode the view is zoomed
     * and shifted so that the rectangle from the press to the release fills the picture.
     *
     * @param index the index of the document
     * @param size the size of its picture
     */
    protected void releaseView(int index, Point pressed, Point released, Dimension size) {
        Rectangle r = new Rectangle(pressed);
        r.add(released);
        if (!getNavmode().equals("zoomRect") || r.isEmpty()) {
            return;
        }
        View view = getView(index);
        double k = Math.min(size.getWidth() / r.width, size.getHeight() / r.height);
        // the picture is zoomed about the centre of the cell: the centre of the rectangle goes there
        view.zoom *= k;
        view.offsetX = (int) Math.round(k * (size.width / 2.0 + view.offsetX - r.getCenterX()));
        view.offsetY = (int) Math.round(k * (size.height / 2.0 + view.offsetY - r.getCenterY()));
        repaint();
    }

    /**
     * Zooms the view of a document by a factor.
     */
    protected void zoomView(int index, double factor) {
        getView(index).zoom *= factor;
        repaint();
    }

    /**
     * Shifts the view of a document by the given screen distances.
     */
    protected void translateView(int index, int dx, int dy) {
        getView(index).offsetX += dx;
        getView(index).offsetY += dy;
        repaint();
    }

    /**
     * Turns the view of a document about an axis of the model coordinates by an angle (radians,
     * counterclockwise looking against the axis), after its earlier turns.
     */
    protected void rotateView(int index, double x, double y, double z, double angle) {
        View view = getView(index);
        CTransform3D t = new CTransform3D();
        t.setRotation(x, y, z, angle);
        if (view.rotation != null) {
            t.mul(view.rotation);
        }
        view.rotation = t;
        repaint();
    }

    private View getView(int index) {
        return views.computeIfAbsent(index, i -> new View());
    }

//--------------------------- HELPERS --------------------------

    /**
     * Returns the index of the molecule that copy, copy as, the source window, save image, save
     * and the structure operations take. The base panel takes the first one.
     */
    protected int getCurrentMolIndex() {
        return 0;
    }

    /**
     * Called after a structure operation changed the molecule at an index in place. It repaints;
     * a subclass may record the change as well.
     */
    protected void molChanged(int index) {
        repaint();
    }

    /**
     * Returns the molecule of a document, or null.
     */
    protected Molecule getMol(int index) {
        MDocument doc = index >= 0 && index < getMolCount() ? getDocument(index) : null;
        MoleculeGraph graph = doc != null ? doc.getMainMoleculeGraph() : null;
        return graph instanceof Molecule ? (Molecule) graph : null;
    }

    /**
     * Runs a change of the components on the event dispatch thread and waits for it.
     */
    protected static void onEdt(Runnable r) {
        if (SwingUtilities.isEventDispatchThread()) {
            r.run();
            return;
        }
        try {
            SwingUtilities.invokeAndWait(r);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException) {
                throw (RuntimeException) e.getCause();
            }
            throw new IllegalStateException(e.getCause());
        }
    }

    private int getCurrentDim() {
        Molecule mol = getMol(getCurrentMolIndex());
        return mol != null ? mol.getDim() : 2;
    }

    private int getDispQuality() {
        return (painterCommon.getDispopts() & DISP_QUALITY_MASK) >> DISP_QUALITY_OFFSET;
    }

    private boolean isToggleOn(int i) {
        return (painterCommon.getDispopts() & TOGGLE_BITS[i]) != 0;
    }

    /**
     * Sets a display toggle, stores it in the user settings and repaints.
     */
    private void setToggle(int i, boolean on) {
        boolean old = isToggleOn(i);
        setToggleBit(i, on);
        UserSettings us = getUserSettings();
        if (i == T_EZ) {
            us.setEZVisible(on);
        } else if (i == T_ABS_LABEL) {
            us.setAbsoluteLabelVisible(Boolean.toString(on));
        } else {
            us.setProperty(getToggleSettingsKey(i), Boolean.toString(on));
        }
        optionChanged(TOGGLE_KEYS[i], Boolean.valueOf(old), Boolean.valueOf(on));
    }

    private void setToggleBit(int i, boolean on) {
        painterCommon.setDispopts(on ? TOGGLE_BITS[i] : 0, TOGGLE_BITS[i]);
        if (i == T_ATOM_NUMBERS) {
            painterCommon.setAtomNumberingType(on ? 1 : 0);
        }
    }

    private String getToggleSettingsKey(int i) {
        if (i == T_EXPLICIT_H && !isSketcher()) {
            return viewExplicitH;
        } else if (i == T_EZ) {
            return "EZVisible";
        }
        return TOGGLE_KEYS[i];
    }

    private void optionChanged(String name, Object old, Object value) {
        firePropertyChange(name, old, value);
        repaint();
    }

    /**
     * Reads the display options from the user settings.
     */
    private void applySettings() {
        UserSettings us = getUserSettings();
        boolean sketch = isSketcher();
        Map<String, String> values = new TreeMap<String, String>();
        values.put(colorScheme, sketch ? us.getSketchColorScheme() : us.getViewColorScheme());
        values.put(implicitH, sketch ? us.getSketchImplicitH() : us.getViewImplicitH());
        values.put(rendering, sketch ? us.getSketchRendering2d() : us.getViewRendering2d());
        values.put(anyBond, sketch ? us.getSketchAnyBond() : us.getViewAnyBond());
        Color bg = sketch ? us.getSketchMolbg2d() : us.getViewMolbg2d();
        values.put(molBackground, bg != null ? ColorPrinter.toString(bg) : null);
        values.put(downWedge, us.getDownWedge());
        values.put(chiralitySupport, us.getChiralitySupport());
        values.put(dispQuality, us.getProperty(dispQuality));
        values.put(atomSize, us.getProperty(atomSize));
        values.put(viewNavMode2d, us.getViewNavmode2d());
        for (int i = 0; i < TOGGLE_KEYS.length; i++) {
            values.put(TOGGLE_KEYS[i], i == T_ABS_LABEL ? us.getAbsoluteLabelVisible()
                    : us.getProperty(getToggleSettingsKey(i)));
        }
        applyOptions(values);
    }

    /**
     * Reads the display options given as parameters of the applet; they override the user
     * settings.
     */
    private void applyParameters() {
        Map<String, String> values = new TreeMap<String, String>();
        String[] keys = {colorScheme, implicitH, rendering, anyBond, molBackground, downWedge,
            chiralitySupport, dispQuality, atomSize, viewNavMode2d};
        for (String key : keys) {
            values.put(key, getParameter(key));
        }
        for (String key : TOGGLE_KEYS) {
            values.put(key, getParameter(key));
        }
        if (getParameter(viewExplicitH) != null && !isSketcher()) {
            values.put(explicitH, getParameter(viewExplicitH));
        }
        applyOptions(values);
    }

    /**
     * Applies display options given by their GUI property names; null values are skipped.
     */
    private void applyOptions(Map<String, String> values) {
        String v;
        if ((v = values.get(colorScheme)) != null) {
            painterCommon.setColorScheme(v);
        }
        if ((v = values.get(implicitH)) != null) {
            painterCommon.setImplicitH(v);
        }
        if ((v = values.get(rendering)) != null) {
            painterCommon.setRenderingStyle(RenderingStyle.toRenderingStyle(v));
        }
        if ((v = values.get(anyBond)) != null) {
            painterCommon.setAnyBond(v);
        }
        if ((v = values.get(downWedge)) != null) {
            painterCommon.setDownWedge(v);
        }
        if ((v = values.get(molBackground)) != null) {
            setMolbg(ColorParser.parseColor(v));
        }
        if ((v = values.get(chiralitySupport)) != null) {
            int cs = indexOf(RS_OPTIONS, v);
            painterCommon.setChiralitySupport(cs >= 0 ? cs : Integer.parseInt(v.trim()) & 3);
        }
        if ((v = values.get(dispQuality)) != null) {
            painterCommon.setDispopts((Integer.parseInt(v.trim()) & 1) << DISP_QUALITY_OFFSET, DISP_QUALITY_MASK);
        }
        if ((v = values.get(atomSize)) != null) {
            atomLabelSize = Double.parseDouble(v);
        }
        if ((v = values.get(viewNavMode2d)) != null && indexOf(MM_MODES, v) >= 0) {
            painterCommon.setDispopts(indexOf(MM_MODES, v) << NAVMODE_OFFSET, NAVMODE_MASK);
        }
        for (int i = 0; i < TOGGLE_KEYS.length; i++) {
            if ((v = values.get(TOGGLE_KEYS[i])) != null) {
                setToggleBit(i, isTrue(v));
            }
        }
    }

    /**
     * Brings the actions in line with the display options and the clean and aromatization
     * settings.
     */
    private void syncActions() {
        CommonActions ca = getCommonActions();
        ca.getDispOptsActions().setDispOpts(painterCommon.getDispopts());
        UserSettings us = getUserSettings();
        setGroupValue(ca.getClean2dOptActions(), us.getClean2dOpts());
        setGroupValue(ca.getClean3dOptActions(), us.getClean3dOpts() != null ? us.getClean3dOpts() : "");
        setGroupValue(ca.getAromatizeMethodActions(), Integer.valueOf(us.getAromatizeMethod()));
    }

    private static void setGroupValue(ToggleButtonActionGroup group, Object value) {
        try {
            group.setValue(value);
        } catch (IllegalArgumentException e) {
            group.setSelectedIndex(-1);
        }
    }

    private static int indexOf(String[] array, String s) {
        for (int i = 0; i < array.length; i++) {
            if (array[i].equals(s)) {
                return i;
            }
        }
        return -1;
    }
}
