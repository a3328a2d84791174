package beldetia.marvin.common;

/**
 * The string values, not the field names, are the parameter keys, and several differ from the
 * field names. For example, ATOM_SIZE is "atomsize", MOLECULE_BACKGROUND is "molbg" and
 * NAME_IO_WEB_SERVICE is "namingWebServiceURL". Renaming a field keeps the key, while editing a
 * value changes which parameter it names. USE_ADVANCED_SAVE has no public modifier, so it is
 * visible only inside beldetia.marvin.common.
 */
public class ParameterConstants {
    /**
     * If this setting is false then the Save, SaveAs, and SaveSelectionAs will
     * behave in the old manner: they will only call the LastFormatSaver to
     * save the current molecule to the clipboard. If this setting is true,
     * then the new Save/SaveAs/SaveSelectionAs asynchronous functions will be
     * used. For more information see the SaveHandler source code.
     * <p>
     * <p>
     * You have to set this to true if you want to enable the Copy button of
     * the Toolbar or the Show3D button of the AdvancedToolBar since they
     * depend on the present version of the Save/SaveAs/SaveSelectionAs
     * commands.
     */
    static final String USE_ADVANCED_SAVE = "useAdvancedSave";

    /**
     * If this setting is false then the sketcher will show only the
     * serious plugin warnings. Otherwise, you'll see the SKETCH_HELP
     * and SKETCH_QUICK_HELP messages as well.
     * <p>
     * Default true.
     */
    public static final String USE_WARNINGS = "useWarnings";
    /**
     * The settings, if the user is allowed to add or delete hydrogen
     * atoms "on hand".
     * Default true.
     */
    public static final String ADD_REMOVE_H_ATOMS_ENABLED =
            "addRemoveHatomsEnabled";
    /**
     * A string constant for the dispQuality (display quality) property. This
     * is a possible value for the QualityBox parameter as well.
     * <p>
     * dispQuality not used anymore. Left here for compatibility reasons. Rely
     * in MolExport and MolImport constructors!
     */
    @Deprecated
    public static final String DISPLAY_QUALITY = "dispQuality";

    /**
     * Color of the molecule background (applet display). See MolBg
     * for possible values.
     */
    public static final String MOLECULE_BACKGROUND = "molbg";
    /**
     * These three keys share the transferButton prefix and differ only in the Icon, Text and
     * Visible suffix.
     */
    public static final String TRANSFER_BUTTON_ICON = "transferButtonIcon";
    public static final String TRANSFER_BUTTON_TEXT = "transferButtonText";
    public static final String TRANSFER_BUTTON_VISIBLE = "transferButtonVisible";
    /**
     * Display the bonds of the Standard Amino acids in the Standard Amino
     * acid color if the colorscheme property is -1, power molecule view/draw
     * plugins only.
     */
    public static final String AMINOACID_BOND_COLORING_ENABLED =
            "aminoAcidBondColoringEnabled";

    /**
     * The parameter key for the anybond property of the MarvinSketch.
     * <p>
     * No longer used. The property is replaced by viewAnyBond and
     * sketchAnyBond.
     */
    public static final String ANY_BOND = "anybond";
    /**
     * The size of this font is a separate key, ATOM_FONT_SIZE.
     */
    public static final String ATOM_FONT = "atomFont";
    /**
     * size of font of atom symbols
     */
    public static final String ATOM_FONT_SIZE = "atomFontSize";
    public static final String ATOM_MAPPING_VISIBLE = "atomMappingVisible";
    /**
     * Controls if the atom numbers are shown or not.
     * This option was renamed: ATOM_NUMBERING_TYPE should have been used!
     * <p>
     * This property is deprecated and it is only used for save/restore.
     */
    @Deprecated
    public static final String ATOM_NUMBERS_VISIBLE = "atomNumbersVisible";

    /**
     * Give the type of the atom numbering (0-no numbers, 1-from the site of selected
     * atom, 2 - numbers with sets.
     */
    public static final String ATOM_NUMBERING_TYPE = "atomNumberingType";
    /**
     * "atomsize" is written entirely in lower case, unlike its neighbours. A lookup must use this
     * exact spelling.
     */
    public static final String ATOM_PROPERTIES_VISIBLE = "atomPropertiesVisible";
    public static final String ATOM_SIZE = "atomsize";
    public static final String ATOM_SYMBOLS_VISIBLE = "atomSymbolsVisible";
    /**
     * This is a separate key from atomSymbolsVisible: it uses the singular "Symbol" and carries a
     * 3D suffix.
     */
    public static final String ATOM_SYMBOL_VISIBLE_3D = "atomSymbolVisible3D";
    /**
     * Controls, whether or not the fog's depth-of-field is set depending on
     * the molecule size.
     */
    public static final String AUTOMATIC_FOG_ENABLED = "automaticFogEnabled";

    /**
     * Bond line thickness when the bond has double or triple order.
     */
    public static final String BOLD_BOND_WIDTH = "boldBondWidth";

    public static final String BOND_LENGTH_VISIBLE = "bondLengthVisible";
    /**
     * According to the BOND_HASH_SPACING note, bondSpacing takes effect only when wedgeType is not
     * -1.
     */
    public static final String BOND_SPACING = "bondSpacing";

    /**
     * Define the spacing of the dashline hash elements. (Similar to
     * <tt>bondSpacing</tt>, it is valid only if the <tt>wedgeType</tt>
     * property is not -1.)
     *
     * @see #BOND_SPACING
     */
    public static final String BOND_HASH_SPACING = "bondHashSpacing";

    /**
     * Define the relative length of the bonds. The value relative to ArtRez
     * fixed size labels (26px). For example: 1 means the 1/26 size of the
     * label.  (default: 0.25).
     */
    public static final String BOND_LENGTH = "bondLength";
    public static final String CHARGE_WITH_CIRCLE = "chargeWithCircle";
    public static final String CHIRALITY_SUPPORT = "chiralitySupport";

    /**
     * Atom coloring schema. See ColorBox for possible values.
     */
    public static final String COLOR_SCHEME = "colorScheme";

    /**
     * How the coordinate bonds are drawn, by using single arrows or by using
     * double arrows.
     * True value implies single arrow.
     */
    public static final String COORDINATE_BOND_STYLE = "coordinateBondStyle";

    /**
     * How the coordinate bonds are drawn at a multicenter atom, by using
     * plain arrows or by using double set arrows. True value implies plain
     * arrow.
     */
    public static final String COORDINATE_BOND_STYLE_AT_MULTICENTER =
            "coordinateBondStyleAtMulticenter";

    /**
     * Definition of the width of the down-wedge bonds in the 3D view. This
     * parameter specifies the width below the line through the atom on the
     * angle bisector of neighbor atoms properties, but this is difficult to
     * ensure on the UI because of the rendering technique. The best effect
     * seems to be 1/3 of the bond length. The powerful 2D layout algorithm
     * ensures that the stereocenters surrounding with four different atoms
     * have tetrahedral geometry in 3D relating to 2D, otherwise the
     * down/hatch bonds will be rendered incorrectly.
     */
    public static final String DOWN_WEDGE = "downWedge";

    /**
     * Similar to IMPLICIT_H, but this value is required by plugins.
     */
    @Deprecated
    public static final String EXPLICIT_H = "explicitH";

    /**
     * This key starts with an upper-case "EZ", unlike the other keys that begin in lower case.
     */
    public static final String EZ_VISIBLE = "EZVisible";
    public static final String MP_VISIBLE = "mpVisible";


    /**
     * Fog factor (see Java3D) value. Values are 0.01, 0.05, 0.10, 0.20....
     */
    public static final String FOG_FACTOR = "fogFactor";

    /**
     * Display the attached hydrogen atoms as implicit H.  Otherwise
     * display hydrogens as a normal atom if not use the '[]' notation.
     */
    public static final String IMPLICIT_H = "implicitH";

    public static final String INVISIBLE_SETS = "invisibleSets";
    public static final String LIGAND_ERROR_VISIBLE = "ligandErrorVisible";
    public static final String LONE_PAIRS_VISIBLE = "lonePairsVisible";

    /**
     * The lone pairs are represented by one (0.0) or two (1.0) lines.
     */
    public static final String LONE_PAIRS_AS_LINE = "lonePairsAsLine";

    public static final String MARGIN_SIZE = "marginSize";


    /**
     * Specify if R-Groups are visible or not. (see RGroupsInfo)
     */
    public static final String R_GROUPS_VISIBLE = "rgroupsVisible";

    /**
     * The saveproperties parameter.  If true, saving properties (for
     * example names) are enabled, if false then their saving is ignored.
     */
    public static final String SAVE_PROPERTIES = "saveproperties";

    public static final String SHOW_SETS = "showSets";

    // GUI
    public static final String SKETCH_ANY_BOND = "sketchAnyBond";
    public static final String VALENCE_PROPERTY_VISIBLE = "valencePropertyVisible";

    /**
     * The AnyBond PopUp will allow/forbid any bond drawing at double/triple bond.
     */
    public static final String VIEW_ANY_BOND = "viewAnyBond";

    /**
     * Similar to IMPLICIT_H, but this value is required by plugins.
     */
    @Deprecated
    public static final String VIEW_EXPLICIT_H = "viewExplicitH";

    /**
     * 2D navigation mode for the viewer.
     */
    public static final String VIEW_NAVIGATION_MODE_2D = "viewNavMode2d";

    /**
     * 3D navigation mode for viewer.
     */
    public static final String VIEW_NAVIGATION_MODE_3D = "viewNavMode3d";

    /**
     * If this setting is false the atom indexing is 1-based, otherwise it is
     * 0-based.
     */
    public static final String ZERO_BASED_ATOM_INDEXING = "zeroBasedAtomIndexing";

    /**
     * Color of the Atom Set in hex format (e.g. FF 00 00 FF for red).
     */
    public static final String ATOM_SET_COLOR = "atomSetColor";

    /**
     * Color of the Bond Set in hex format (e.g. 00 ff 00 ff for green).
     */
    public static final String BOND_SET_COLOR = "bondSetColor";

    /**
     * The cleaning keys are abbreviated ("clean2dOpts", "cleanDim" and so on). The 2D and 3D
     * option strings are separate keys from the general "cleanOpts".
     */
    public static final String CLEANING_2D_OPTIONS = "clean2dOpts";
    public static final String CLEANING_3D_OPTIONS = "clean3dOpts";
    public static final String CLEANING_DIMENSION = "cleanDim";
    public static final String CLEANING_OPTIONS = "cleanOpts";
    public static final String IMPORT_CONVERSION = "importConv";
    /**
     * Sets the indicator whether the set coloring is enabled. For the
     * details see ReactionBox.
     */
    public static final String SET_COLORING_ENABLED = "setColoringEnabled";


    ///////////////////////////////////////////////////////////
    //{{ The constants for the parameter names listed below //
    ///////////////////////////////////////////////////////////


    // general properties

    public static final String COPY_AS_FORMAT = "copyAsFormat";

    /**
     * All export options in a single string.
     */
    @Deprecated
    public static final String COPY_OPTIONS = "copyOpts";

    /**
     * Switches the debug informations on/off.
     */
    public static final String DEBUG = "debug";
    /**
     * The default save format, if none of the save options are available
     * (save, saveas, toolbar)
     */
    public static final String DEFAULT_SAVE_FORMAT = "defaultSaveFormat";
    public static final String ESCAPE_CHAR = "escapeChar";
    /**
     * The key is the short form "molFormat", and the related keys below are "mol" and "loadMols".
     */
    public static final String MOLECULE_FORMAT = "molFormat";

    /**
     * These text resources will be normally used when the
     * <tt>onlySubmitList</tt> property is <tt>true</tt> (e.g.: Title text
     * resource of a <tt>DetailedList</tt>, tooltip of function buttons,
     * OK/Cancel button texts...), so these will be strongly connected to
     * these text resources (<tt>DetailedList</tt>) instead of the
     * <tt>SketchHelp</tt> possibilities. Of course the original texts with
     * addition can be available always. (Just push the <i>New</i> button or
     * <i>Cancel</i> on the <i>SearchL</i> in <i>Molecule Properties</i>
     * window.)
     */
    public static final String SKETCH_HELP = "sketchHelp";

    /**
     * Move mouse on the canvas in sketch mode to display context-dependent
     * short help message in the status bar.
     */
    public static final String SKETCH_QUICK_HELP = "sketchQuickHelp";
    /**
     * These are the viewer counterparts of SKETCH_HELP and SKETCH_QUICK_HELP.
     */
    public static final String VIEW_HELP = "viewHelp";
    public static final String VIEW_QUICK_HELP = "viewQuickHelp";

    //  3D properties

    /**
     * Ball's radius for void like shape of ball and stick. Values: 0.
     * < = ballratio < 1.  A ball with ballratio 0. is a point, and 1 gives a
     * ball with stick diameter.
     */
    public static final String BALL_RADIUS = "ballRadius";

    /**
     * Definition of the 3D rendering engine (image) quality.
     * <br>
     * To create the constant values that MolGL can use for 3D molecule
     * rendering, do it by the following ways. For GraphicsConfiguration:
     * <pre>
     *    GraphicsEnvironment localGE =
     *    GraphicsEnvironment.getLocalGraphicsEnvironment();
     *    GraphicsDevice defaultGD = localGE.getDefaultScreenDevice();
     *    GraphicsConfiguration defaultGC =
     * defaultGD.getDefaultConfiguration();
     *    int ii = defaultGC.getColorModel().getPixelSize();
     *    model = "" + max(12, ii); // min value of 12
     * </pre>
     * For Font:
     * <pre>
     *    model = "" + capabilities;
     * </pre>
     * or
     * <pre>
     *    model = "" + Math.max(2, antialiasing);
     * </pre>
     * For texturing (via <i>JoGL</i>):
     * <pre>
     *    GLCapabilities caps = null;
     *    try {
     *        GLProfile prof = GLProfile.get(GLProfile.GL2);
     *        caps = new GLCapabilities(prof);
     *    } catch (GLException uve) {
     *        caps = new GLCapabilities(null);
     *    }
     *
     *    boolean texturingSupport = caps.getHardwareAccelerated();
     * </pre>
     * And concatenate these constant values:
     * <pre>
     *   final String RENDERING = "rendering";
     *   rendering =
     *   ((String <i>Font constant</i>) + "," +
     *   (String <i>Texturing</i>) + "," +
     *   (String <i>Model</i>);
     * </pre>
     */
    public static final String RENDERING = "rendering";

    /**
     * Defines the stick diameter of the molecule view.
     * Set 0 for to minimize sticks, or 1 to enlarge.
     */
    public static final String STICK_THICKNESS = "stickThickness";

    /**
     * Wireframe's or any-polygon's thickness (size of wires) of the molecule
     * view. Set -1 fo normal, 0 for to minimize sticks, or 1 to enlarge.
     */
    public static final String WIRE_THICKNESS = "wireThickness";

    /**
     * Caching the molecules if true. Default false: no cache will be used.
     */
    public static final String CACHE_MOLECULES = "cacheMols";


    /**
     * These four charge keys are deprecated, and no replacement is named here. Any reference to
     * them compiles with a deprecation warning.
     */
    @Deprecated
    public static final String CIRCLED_CHARGE_FONT = "circledChargeFont";

    @Deprecated
    public static final String CHARGE_FONT = "chargeFont";

    @Deprecated
    public static final String CIRCLED_CHARGE_SIZE = "circledChargeSize";

    @Deprecated
    public static final String CHARGE_SIZE = "chargeSize";

    /** URL of Image Import Web Service. */
    public static final String IMAGE_IMPORT_SERVICE_URL = "imageImportServiceURL";
    /** Text field for specifying the license string. */
    public static final String LICENSE = "license";

    /**
     * Text field for specifying the URL of the beldetia.license file.
     */
    public static final String LICENSE_FILE = "licenseFile";

    /**
     * "listenpropertychange" is entirely lower case, so a camel-case spelling would be a different
     * key.
     */
    public static final String LISTEN_PROPERTY_CHANGE = "listenpropertychange";
    public static final String LOAD_MOLECULES = "loadMols";
    public static final String MOLECULE = "mol";

    /**
     * URL of Name IO Web Service.
     */
    public static final String NAME_IO_WEB_SERVICE = "namingWebServiceURL";

    public static final String PEPTIDE_DISPLAY_TYPE = "peptideDisplayType";
    public static final String SKIN = "skin";

    /**
     * URL pointing to a jar file that contains the actual splash screen image.
     */
    public static final String SPLASH_SCREEN_IMAGE = "splashScreenImage";

    /**
     * The constructor is protected rather than private, so subclasses can be declared. Any
     * construction still throws AssertionError, including through a subclass's super() call.
     */
    protected ParameterConstants() {
        throw new AssertionError("Do not instantiate utility class.");
    }

}
