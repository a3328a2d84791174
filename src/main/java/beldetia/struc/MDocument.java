package beldetia.struc;

import beldetia.common.util.LongVector;
import beldetia.core.spi.StructureExporterIface;
import beldetia.core.spi.StructureImporterIface;
import beldetia.core.structure.DocumentForBuilder;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.graphics.MChemicalStruct;
import beldetia.struc.graphics.MEFlow;
import beldetia.struc.graphics.MElectronContainer;
import beldetia.struc.graphics.MFont;
import beldetia.struc.graphics.MMoleculeMovie;
import beldetia.struc.graphics.MRectangle;
import beldetia.struc.sgroup.SuperatomSgroup;
import beldetia.struc.util.MDocumentCloneable;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Class representing a chemical document.
 * <p>
 * A MDocument contains a <i>main molecule</i>.
 * Optionally, a MDocument instance may also contain a <i>molecule movie</i>,
 * which is a collection of chemical structures (whereas a MoleculeGraph
 * instance only may represent a single structure).
 * In addition, any chemical document may contain additional objects, like
 * explicit text, polylines, curved arrows <i>etc</i>.
 *
 * @see     MoleculeGraph
 */
public class MDocument
    implements DocumentForBuilder, MTransformable, Serializable {

    private static final long serialVersionUID = 553557622036381832L;

    /**
     * Set color mode: the default color is used.
     */
    public static final int SETCOLOR_DEFAULT = 0;

    /**
     * Set color mode: a specified color is used.
     */
    public static final int SETCOLOR_SPECIFIED = 1;

    /**
     * Set color mode: no color is used.
     */
    public static final int SETCOLOR_COLORLESS = 2;

    /**
     * A set of marked atoms and bonds drawn with a given color.
     */
    public static class CheckerMark {
        final MolAtom[] atoms;
        final MolBond[] bonds;
        final Color color;

        /**
         * Creates a checker mark.
         * @param atoms the atoms
         * @param bonds the bonds
         * @param color the color
         */
        public CheckerMark(MolAtom[] atoms, MolBond[] bonds, Color color) {
            // The arrays are stored as given, without copying, and the getters return the same
            // arrays.
            this.atoms = atoms;
            this.bonds = bonds;
            this.color = color;
        }

        /**
         * Get a list of marked atoms.
         * @return array of atoms in the mark
         */
        public MolAtom[] getAtoms() {
            return atoms;
        }

        /**
         * Get a list of marked bonds.
         * @return array of bonds in the mark
         */
        public MolBond[] getBonds() {
            return bonds;
        }

        /**
         * Get the marking color.
         * @return the color of the mark
         */
        public java.awt.Color getColor() {
            return color;
        }
    }

    /**
     * The <code>MProp</code> representation of this document.
     *
     */
    public class Prop extends MProp {

        /**
         * The size of the array is <code>-1</code>
         *
         * @return <code>-1</code>
         */
        @Override
        public int getPropArraySize() {
            // -1 is returned for a document, which is not an array value.
            return -1;
        }

        /**
         * Returns the string representation of the <code>MDocument</code> object.
         *
         * @param format string identifying the structure format.
         * @param param the format options
         * @return the string representation of the <code>MDocument</code> object
         * @throws IllegalArgumentException when exeption occurs
         * @deprecated see {@link beldetia.formats.StructureExporterUtil}
         */
        @Override
        @Deprecated
		public String convertToString(String format, int param)
            throws IllegalArgumentException
        {
            return convertDocumentToString(format, param);
        }

        /**
         * Returns the value of the MDocument property as <code>Object</code>. In
         * this case returns this object<code>Prop</code>.
         *
         * @return this object
         */
        @Override
        public Object getPropValue() {
            return this;
        }

        /**
         * Retuns the string <code>"MDocument"</code>.
         *
         * @return <code>"MDocument"</code>
         */
        @Override
        public String getPropType() {
            return "MDocument";
        }

        /**
         * Returns the string <code>"ENTITY"</code>
         *
         * @return <code>"ENTITY"</code>
         */
        @Override
        public String getPropXSDType() {
            return "ENTITY";
        }


        /**
         * Clones the <code>MDocument</code> object.
         *
         * @return a clone of the current <code>MDocument</code> and returns this as <code>MProp</code> object
         */
        @Override
        public final MProp cloneProp() {
            // Cloning the property deep-clones the whole document.
            return cloneDocument().getMProp();
        }
    }

    /**
     * Internal boolean which holds if the structure is being serialized.
     */
    private transient boolean serializing = false;

    /** List of all objects contained in this document. */
    protected transient ArrayList<MObject> objects;

    /** Stores the mandatory main MChemicalStruct object. */
    protected transient MChemicalStruct mainMChemicalStruct;

    /**
     * Stores the optional MMoleculeMovie object. If there is no MMoleculeMovie
     * in the document, then the value is <code>null</code>.
     */
    protected transient MMoleculeMovie mainMMoleculeMovie;

    /** List of highlighted objects. */
    private transient List<MObject> highlightedObjects;

    /** The focused object in this doucment. */
    private transient MObject focusedObject;

    /** The dragged object. */
    private transient MObject draggedObject;

    /** The structure format of the document. */
    private transient String inputFormat;

    /** The object containing selection. */
    protected transient MObject objectContainingSelection;

    /** The <code>MProp</code> of this document. */
    private transient Prop property;

    /** The <code>MPropertyContainer</code> of this document. */
    private transient MPropertyContainer propertyContainer;

    /** The <code>MPropertyContainer</code> used for GUI. */
    private transient MPropertyContainer guiPropertyContainer;

    /**
     * <code>atomSetColorMode[i]</code> stores what type of color
     * the i-th entry represents, it is one of the
     * <code>SETCOLOR_*<code> constants defined in this class.
     */
    private transient byte[] atomSetColorMode = null;

    /**
     * <code>bondSetColorMode[i]</code> stores what type of color
     * the i-th entry represents, it is one of the
     * <code>SETCOLOR_*<code> constants defined in this class.
     */
    private transient byte[] bondSetColorMode = null;

    /** Stores the RGB values of every atom color set. */
    private transient int[] atomSetRGBs = null;

    /** Stores the RGB values of every bond color set. */
    private transient int[] bondSetRGBs = null;

    /** Stores the colors of every atom color set. */
    private transient Color[] atomSetColors = null;

    /** Stores the colors of every bond color set. */
    private transient Color[] bondSetColors = null;

    /** Stores the atom color sets. */
    private transient MFont[] atomSetFonts = null;

    /** Stores the bond thickness sets. */
    private transient double[] bondSetThickness = null;

    // extra label sets

    /**
     * <code>extraLabelSetColorMode[i]</code> stores what type of color
     * the i-th entry represents, it is one of the
     * <code>SETCOLOR_*<code> constants defined in this class.
     */
    private transient byte[] extraLabelSetColorMode = null;

    /** Stores the extra label RGB values. */
    private transient long[] extraLabelSetRGBs = null;

    /** Stores the extra label sets. */
    private transient MFont[] extraLabelSetFonts = null;

    /** The page settings of the document. */
    private transient PageSettings pageSettings = null;

    /** Stores the GrinvCC when the chekerMarks were initiated. */
    private transient long checkerMarksGrinvCC = 0;

    /** Stores the checker marks. */
    private transient List<CheckerMark> checkerMarks = null;

    /** The start position in the given file. */
    private transient long fileStartPosition;

    /** The end position in the given file. */
    private transient long fileEndPosition;

    /**
     * Common store for temporary data needed during recursice document cloning.
     * It can also be used to share data with objects between cloned and original
     * documents.
     */
    protected transient Map<String, MDocumentCloneable> temporaryObjects = null;

    /**
     * Returns the <code>MProp</code> object containing the value of this
     * document.
     *
     * @return the <code>MProp</code> object containing the value of this
     *         document.
     */
    public MProp getMProp() {
        return property;
    }

    /**
     * Returns the property container belonging to this document.
     *
     * @return the property container belonging to this document
     */
    public MPropertyContainer properties() {
        return propertyContainer;
    }

    /**
     * Get atom color set.
     * @param index index of the atom color set
     * @return an <code>MFont</code> object describing the color of the atom
     * color set.
     */
    public MFont getAtomSetFont(int index) {
        // Null for unset or out-of-range indexes.
        return (atomSetFonts != null && index >= 0 &&
            index < atomSetFonts.length) ? atomSetFonts[index] : null;
    }

    /**
     * Set the color of an atom color set.
     * @param index index of the atom color set
     * @param font an <code>MFont</code> describing the
     * new color of the atom color set
     * @see #getAtomSetFont
     */
    public void setAtomSetFont(int index, MFont font) {
        // The font array is created lazily with 64 entries. Out-of-range indexes are ignored, and
        // getAtomSetFont returns null for them.
        if (atomSetFonts == null) { // not allocated yet
            atomSetFonts = new MFont[64]; //init.
        }
        if (0 <= index && index < atomSetFonts.length) {
            atomSetFonts[index] = font;
        }
    }

    /**
     * Returns atom color mode, which is one of the three SETCOLOR_x values
     * defined by the <code>MDocument</code> class.
     */
    public int getAtomSetColorMode(int index) {
        // Once the array is allocated there is no range check, so index must be below its length.
        // Before any set exists, every index reports SETCOLOR_DEFAULT.
        return atomSetColorMode != null ? atomSetColorMode[index] : SETCOLOR_DEFAULT;
    }

    /**
     * Sets atom color mode, which must be one of the three SETCOLOR_x values
     * defined by the MDocument class.
     */
    public void setAtomSetColorMode(int index, int mode) {
        // The mode array is created lazily with 64 entries, and set 0 is marked colorless. Indexes
        // outside 0..63 are ignored.
        if (atomSetColorMode == null) { // not allocated yet
            atomSetColorMode = new byte[64];
            atomSetColorMode[0] = SETCOLOR_COLORLESS;
        }
        if (0 <= index && index < atomSetColorMode.length) {
            atomSetColorMode[index] = (byte)mode;
            // When the RGB array is allocated here, every entry is -1, meaning no explicit color.
            if (atomSetRGBs == null) { //allocate
                atomSetRGBs = new int[atomSetColorMode.length];
                for (int i = 0; i < atomSetRGBs.length; i++) {
                    atomSetRGBs[i] = -1;
                }
            } else if (index >= atomSetRGBs.length) { //resize
                int[] arr = new int[index+1];
                System.arraycopy(atomSetRGBs,
                                 0,
                                 arr,
                                 0,
                                 atomSetRGBs.length);
                atomSetRGBs = arr;
            }
        }
    }

    /**
     * Returns <code>true</code> if atom color mode is set, <code>false</code>
     * oterwise.
     * @return <code>true</code> if atom color mode
     *         is set, <code>false</code> otherwise
     */
    public boolean isAtomSetColorModeSet() {
        return atomSetColorMode != null;
    }

    // extra label sets

    /**
     * Sets extra label color mode, which must be one of the three SETCOLOR_x values
     * defined by the MDocument class.
     */
    public void setExtraLabelSetColorMode(int index, int mode) {
        // There is no range check: index must be in 0..63 once the array exists.
        if (extraLabelSetColorMode == null) { // not allocated yet
            extraLabelSetColorMode = new byte[64];
            extraLabelSetColorMode[0] = SETCOLOR_COLORLESS;
        }
        extraLabelSetColorMode[index] = (byte)mode;
    }

    /**
     * Get the size of the atom sets (and the RGB set for atoms).
     */
    public int getAtomSetSize() {
        // The RGB array length is preferred over the font array length. Both are 64 when allocated
        // here, but deserialized arrays keep their stored lengths.
        if (atomSetRGBs != null) {
            return atomSetRGBs.length;
        }
        if (atomSetFonts != null) {
            return atomSetFonts.length;
        }
        return 0;
    }

    // extra label sets

    /**
     * Get the size of the extra label sets
     */
    public int getExtraLabelSetSize() {
        // Only the RGB array counts, so a document with only label modes reports 0.
        return extraLabelSetRGBs == null ? 0 : extraLabelSetRGBs.length;
    }

    /**
     * Returns the RGB value of an atom color set.
     */
    public int getAtomSetRGB(int index) {
        byte mode = atomSetColorMode != null ? atomSetColorMode[index] :
                    SETCOLOR_DEFAULT;
        // Default and colorless modes both yield -1, whatever RGB is stored, so -1 means "no
        // explicit color" to callers such as getFreeAtomSetIndex.
        if (mode == SETCOLOR_DEFAULT || mode == SETCOLOR_COLORLESS) {
            return -1;
        }

        return atomSetRGBs != null ? atomSetRGBs[index] : -1;
    }

    // extra label sets

    /**
     * Returns the RGB value of an extra label set.
     */
    public long getExtraLabelSetRGBs(int index) {
        byte mode = extraLabelSetColorMode != null ?
                    extraLabelSetColorMode[index] : SETCOLOR_DEFAULT;
        // Default and colorless modes both yield -1.
        if (mode == SETCOLOR_DEFAULT || mode == SETCOLOR_COLORLESS) {
            return -1;
        }

        return extraLabelSetRGBs != null ? extraLabelSetRGBs[index] : -1;
    }

    /**
     * Get the color mode of an extra label set
     */
    public int getExtraLabelSetColorMode(int index) {
        return extraLabelSetColorMode != null ?
               extraLabelSetColorMode[index] : SETCOLOR_DEFAULT;
    }

    /**
     * Get the font of an extra label set.
     */
    public MFont getExtraLabelSetFont(int index) {
        return (extraLabelSetFonts != null && index >= 0 &&
                    index < extraLabelSetFonts.length) ?
                    extraLabelSetFonts[index] : null;
    }

    // extra label sets

    /**
     * Builds the extra label sets from the extra label colors of the atoms.
     */
    public void setExtraLabelColorsForDocument(Molecule mol) {
        // The first loop stops at the first atom whose label color is above 0. If there is none,
        // the sets are dropped and every atom goes back to set 0.
        boolean usedLabel = false;
        for (int i = 0; i < mol.getAtomCount() && !usedLabel; i++) {
            usedLabel = mol.getAtom(i).getExtraLabelColor() > 0L;
        }
        // if label is used we make the needed extralabel set
        // based on the used atom label colors
        if (usedLabel) {
            LongVector labels = new LongVector();
            long label;
            for (int i = 0; i < mol.getAtomCount(); i++) {
                label = mol.getAtom(i).getExtraLabelColor();
                if (!labels.contains(label)) {
                    labels.add(label);
                }
            }
            // Sorted ascending, so a set index follows the color value. Example: colors 0,
            // 0xFF0000 and 0x00FF00 map to sets 0, 2 and 1.
            labels.sort();
            // The arrays are replaced with fresh 64-entry arrays, so at most 64 distinct colors
            // fit. extraLabelSetFonts is left as it is.
            extraLabelSetColorMode = new byte[64];
            extraLabelSetRGBs = new long[64];
            for (int i = 0; i < labels.size(); i++) {
                label = labels.get(i);
                // Color 0 means the atom has no label color, so its set keeps the default mode.
                if (label == 0) {
                    extraLabelSetColorMode[i] = SETCOLOR_DEFAULT;
                } else {
                    extraLabelSetColorMode[i] = SETCOLOR_SPECIFIED;
                }
                extraLabelSetRGBs[i] = label;
                for (int j = 0; j < mol.getAtomCount(); j++) {
                    MolAtom atom = mol.getAtom(j);
                    if (atom.getExtraLabelColor() == label) {
                        // Each atom gets the set index of its own color.
                        atom.setExtraLabelSetSeq(i);
                    }
                }
            }
        } else {
            // Only the modes are dropped here; extraLabelSetRGBs is left as it is.
            extraLabelSetColorMode = null;
            for (int j = 0; j < mol.getAtomCount(); j++) {
                MolAtom atom = mol.getAtom(j);
                atom.setExtraLabelSetSeq(0);
            }
        }
    }

    /**
     * Set the RGB parameters of an atom color set.
     */
    public void setAtomSetRGB(int index, int rgb) {
        // Allocates the missing arrays on demand: set 0 is colorless and the RGB entries are -1.
        // Setting an RGB value always switches the set to SETCOLOR_SPECIFIED. Out-of-range indexes
        // are ignored.
        if (atomSetColorMode == null) { // not allocated yet
            atomSetColorMode = new byte[64];
            atomSetColorMode[0] = SETCOLOR_COLORLESS;
        }
        if (atomSetRGBs == null) { // not allocated yet
            atomSetRGBs = new int[64];
            for (int i = 0; i < atomSetRGBs.length; i++) {
                atomSetRGBs[i] = -1;
            }
        }
        if (0 <= index && index < atomSetRGBs.length) {
            atomSetColorMode[index] = SETCOLOR_SPECIFIED;
            atomSetRGBs[index] = rgb;
            // The cached Color is dropped so that getAtomSetColor rebuilds it from the new RGB
            // value.
            if (atomSetColors != null) { //remove cached color
                atomSetColors[index] = null;
            }
        }
    }

    /**
     * Set the RGB parameters of an extra label set.
     */
    public void setExtraLabelSetRGBs(int index, int rgb) {
        this.setExtraLabelSetRGBs(index, rgb, 0);
    }

    /**
     * Set the RGB + alpha parameters of an extra label set.
     */
    public void setExtraLabelSetRGBs(int index, int rgb, int alpha) {
        // Allocates on demand like the atom sets, with set 0 colorless and unset RGB entries at
        // -1. index must be in 0..63.
        if (extraLabelSetColorMode == null) { // not allocated yet
            extraLabelSetColorMode = new byte[64];
            extraLabelSetColorMode[0] = SETCOLOR_COLORLESS;
        }
        if (extraLabelSetRGBs == null) { // not allocated yet
            extraLabelSetRGBs = new long[64];
            for (int i = 0; i < extraLabelSetRGBs.length; i++) {
                extraLabelSetRGBs[i] = -1;
            }
        }
        extraLabelSetColorMode[index] = SETCOLOR_SPECIFIED;
        // Alpha goes into the upper 32 bits. Example: alpha 255 with rgb 0x00FF00 gives
        // 0x000000FF0000FF00. The two-argument overload passes alpha 0.
        extraLabelSetRGBs[index] = (((long)alpha) << 32) | (rgb & 0xFFFFFFFFL);
    }

    /**
     * Get the color of an atom color set.
     */
    public java.awt.Color getAtomSetColor(int index) {
        byte mode = atomSetColorMode != null ? atomSetColorMode[index] :
                    SETCOLOR_DEFAULT;
        if (mode == SETCOLOR_DEFAULT || mode == SETCOLOR_COLORLESS) {
            return null;
        }

        // Color objects are cached per index, and the cache is sized from the RGB array. new
        // Color(int) uses the low 24 bits and is opaque; for example, 0x00FF00 gives opaque green.
        Color color = atomSetColors != null ? atomSetColors[index] : null;
        if (color == null && atomSetRGBs != null) {
            // cache color
            if (atomSetColors == null) { // not allocated yet
                atomSetColors = new Color[atomSetRGBs.length];
            }
            atomSetColors[index] = color = new Color(atomSetRGBs[index]);
        }
        return color;
    }

    /**
     * Get the size of the bond sets (and the RGB set for bonds).
     */
    public int getBondSetSize() {
        if (bondSetRGBs != null) {
            return bondSetRGBs.length;
        }
        if (bondSetThickness != null) {
            return bondSetThickness.length;
        }
        return 0;
    }

    /**
     * Unset or out-of-range indexes give 0. getFreeBondSetIndex treats 0.0 as a free slot.
     */
    public double getBondSetThickness(int index) {
        return (bondSetThickness != null && index >= 0 &&
            index < bondSetThickness.length) ? bondSetThickness[index] : 0;
    }

    /**
     * The thickness array is created lazily with 64 entries, and out-of-range indexes are ignored.
     */
    public void setBondSetThickness(int index, double thickness) {
        if (bondSetThickness == null) { // not allocated yet
            bondSetThickness = new double[64]; //init.
        }
        if (0 <= index &&
            index < bondSetThickness.length)
        {
            bondSetThickness[index] = thickness;
        }
    }

    /**
     * Returns bond color mode, which is one of the three SETCOLOR_x values
     * defined by the <code>MDocument</code> class.
     */
    public int getBondSetColorMode(int index) {
        return bondSetColorMode != null ? bondSetColorMode[index] : SETCOLOR_DEFAULT;
    }

    /**
     * Sets bond color mode, which must be one of the three SETCOLOR_x values
     * defined by the MDocument class.
     */
    public void setBondSetColorMode(int index, int mode) {
        if (bondSetColorMode == null) { // not allocated yet
            bondSetColorMode = new byte[64];
            bondSetColorMode[0] = SETCOLOR_COLORLESS;
        }
        if (0 <= index && index < bondSetColorMode.length) {
            bondSetColorMode[index] = (byte)mode;
            if (bondSetRGBs == null) { //allocate
                bondSetRGBs = new int[bondSetColorMode.length];
            } else if (index >= bondSetRGBs.length) { //resize
                int[] arr = new int[index+1];
                System.arraycopy(bondSetRGBs,
                                 0,
                                 arr,
                                 0,
                                 bondSetRGBs.length);
                bondSetRGBs = arr;
            }
        }
    }

    /**
     * Returns the RGB value of a bond color set.
     */
    public int getBondSetRGB(int index) {
        byte mode = bondSetColorMode != null ? bondSetColorMode[index] :
                    SETCOLOR_DEFAULT;
        if (mode == SETCOLOR_DEFAULT || mode == SETCOLOR_COLORLESS) {
            return -1;
        }

        return bondSetRGBs != null ? bondSetRGBs[index] : -1;
    }

    /**
     * Set the RGB parameters of a bond color set.
     */
    public void setBondSetRGB(int index, int rgb) {
        // Same scheme as setAtomSetRGB: set 0 is colorless, unset RGB entries are -1, and a set
        // RGB value forces SETCOLOR_SPECIFIED.
        if (bondSetColorMode == null) { // not allocated yet
            bondSetColorMode = new byte[64];
            bondSetColorMode[0] = SETCOLOR_COLORLESS;
        }
        if (bondSetRGBs == null) { // not allocated yet
            bondSetRGBs = new int[64];
            for (int i = 0; i < bondSetRGBs.length; i++) {
                bondSetRGBs[i] = -1;
            }
        }
        if (0 <= index && index < bondSetRGBs.length) {
            bondSetColorMode[index] = SETCOLOR_SPECIFIED;
            bondSetRGBs[index] = rgb;
            if (bondSetColors != null) { //remove cached color
                bondSetColors[index] = null;
            }
        }
    }

    /**
     * Get the color of a bond color set.
     */
    public java.awt.Color getBondSetColor(int index) {
        byte mode = bondSetColorMode != null ? bondSetColorMode[index] :
                    SETCOLOR_DEFAULT;
        if (mode == SETCOLOR_DEFAULT || mode == SETCOLOR_COLORLESS) {
            return null;
        }

        // Cached like the atom colors; the cache is dropped in setBondSetRGB.
        Color color = bondSetColors != null ? bondSetColors[index] : null;
        if (color == null && bondSetRGBs != null) {
            // cache color
            if (bondSetColors == null) { // not allocated yet
                bondSetColors = new Color[bondSetRGBs.length];
            }
            bondSetColors[index] = color = new Color(bondSetRGBs[index]);
        }
        return color;
    }

    /**
     * Clear all checker marks.
     */
    public void clearCheckerMarks() {
        checkerMarks = null;
    }

    /**
     * Returns the checker marks, or <code>null</code> if there are none or
     * the primary molecule has changed since they were added.
     */
    public CheckerMark[] getCheckerMarks() {
        // Marks are tied to the primary molecule's change counter as recorded at the last add. Any
        // change since then discards them all. Each call returns a new array, or null when there
        // are none.
        long newCC = getPrimaryMolecule().getGrinvCC();
        if (checkerMarksGrinvCC != newCC) {
            checkerMarks = null; //remove all old refs
        }
        return (checkerMarks == null) ? null :
                checkerMarks.toArray(new CheckerMark[0]);
    }

    /**
     * Adds a checker mark.
     */
    public void addCheckerMark(CheckerMark checkMark) {
        // Recording the current counter keeps the marks valid until the primary molecule changes
        // again.
        checkerMarksGrinvCC = getPrimaryMolecule().getGrinvCC();
        if (checkerMarks == null) {
            checkerMarks = new ArrayList();
        }
        checkerMarks.add(checkMark);
    }

    void replaceAtomInGraphicsObjects(MolAtom oldAtom, MolAtom newAtom) {
        // Every top-level object is asked to swap the atom; embedded objects are not visited here.
        for (int i = getObjectCount() - 1; i >= 0; i--) {
            getObject(i).replaceAtom(oldAtom, newAtom);
        }
    }


    private String convertDocumentToString(String format, int param)
            throws IllegalArgumentException
    {
        try {
            // The exporter is loaded by class name at run time through MarvinModule. An
            // IOException is rethrown as IllegalArgumentException, so this method throws no
            // checked exception.
            StructureExporterIface exporter = (StructureExporterIface) MarvinModule.load(
                    "beldetia.formats.StructureExporterUtil");
            return exporter.convertToString(this, format, param);
        } catch (IOException ex) {
            throw new IllegalArgumentException(ex);
        }
    }

//// ------------------------------------------------------------------- constructors

    /**
     * Constructor. Creates a new document which contains the specified
     * molecule graph as the main molecule.
     *
     * @param graph The main molecule graph of the document.
     */
    public MDocument(MoleculeGraph graph) {
        super();
        // A graph with a parent is rejected; the document must be built on the parent.
        if (graph.parentGraph != null) {
            throw new IllegalArgumentException(
                    "The given molecule has a parent. Set the new document "+
                    "to the parent of the given molecule.");
        }
        property = new Prop();
        objects = new ArrayList();
        mainMMoleculeMovie = null;
        propertyContainer = new MPropertyContainer();
        graph.setDocument(this);
        mainMChemicalStruct = new MChemicalStruct(graph);
        pageSettings = new PageSettings();
        objects.add(mainMChemicalStruct);
    }

    /**
     * Constructor. Creates a new document, which contains
     * an empty molecular graph as the main graph, and an MMoleculeMovie
     * specified by the parammeter.
     *
     * @param molecules the molecules of the movie
     */
    public MDocument(Molecule[] molecules) {
        super();
        property = new Prop();
        objects = new ArrayList();
        // The main graph stays empty, so getPrimaryMolecule returns the movie's current molecule.
        Molecule mol = new Molecule(); // empty molecule graph
        mainMChemicalStruct = new MChemicalStruct(mol);
        mainMMoleculeMovie = new MMoleculeMovie(molecules);
        propertyContainer = new MPropertyContainer();
        pageSettings = new PageSettings();
        mol.setDocument(this);
        for (int i = 0; i < molecules.length; i++) {
            molecules[i].setDocument(this);
        }
        // The structure comes first in the list and the movie second.
        objects.add(mainMChemicalStruct);
        objects.add(mainMMoleculeMovie);
    }

    /**
     * Clones a document
     *
     * @param document chemical document
     */
    public MDocument(MDocument document) {
        this(document, true);
    }

    /**
     * cloneObjects true makes a deep copy. false makes a new list holding the same objects, and
     * shares the main objects, the property container and the set arrays, so in-place edits of a
     * set through one document show in the other.
     */
    protected MDocument(MDocument document, boolean cloneObjects) {
        super();
        property = new Prop();
        // Page settings are cloned, not shared, in both modes. The source must have page settings.
        pageSettings = (PageSettings) document.pageSettings.clone();
        inputFormat = document.inputFormat;
        fileStartPosition = document.fileStartPosition;
        fileEndPosition = document.fileEndPosition;
        serializing = document.serializing;
        if (document.checkerMarks != null) {
            // The list is copied, but the marks and their atom and bond arrays are shared and
            // still refer to the source's atoms. The counter is copied, so the marks stay until
            // the clone's primary molecule changes.
            checkerMarks = new ArrayList(document.checkerMarks);
            checkerMarksGrinvCC = document.checkerMarksGrinvCC;
        }

        if (cloneObjects) {
            //clone objects and other stuffs
            objects = new ArrayList(document.objects.size());
            MObject[] objArray;
            // The source is locked only while its list is copied to an array; cloning then works
            // on that snapshot.
            synchronized (document) {
                objArray = new MObject[document.objects.size()];
                document.objects.toArray(objArray);
            }
            MObject[] clObjArray = new MObject[objArray.length];
            boolean specObjs = false; //special objects
            for (int i = 0; i < objArray.length; i++) {
                MObject mobj = objArray[i]; //get original object
                MObject clobj = mobj.clone(); //clone
                clObjArray[i] = clobj;
                // The main fields are set here, before addObject runs. addObject then sees the
                // clones as the current main objects and appends them instead of treating them as
                // replacements. Molecules that belonged to the source are repointed to this
                // document.
                if (clobj instanceof MChemicalStruct) {
                        setMChemicalStruct((MChemicalStruct) mobj,
                                           (MChemicalStruct) clobj,
                                           document);
                } else if (clobj instanceof MMoleculeMovie) {
                        setMMoleculeMovie((MMoleculeMovie) mobj,
                                          (MMoleculeMovie) clobj,
                                          document);
                } else {
                    specObjs = true;
                }
            }
            if (specObjs) {
                // fixClonedPoints is only needed when the document holds graphics objects other
                // than structures and movies.
                fixGraphicObjects(clObjArray, objArray);
            }

            // propertyContainer
            propertyContainer = (MPropertyContainer)document.propertyContainer.clone();

            //finish cloning for objects
            for (int i=0; i<clObjArray.length; i++) {
                // finishCloning runs on every clone before any clone is added, so addNotify only
                // sees completed objects.
                clObjArray[i].finishCloning(document, this);
            }

            for (int i = 0; i < clObjArray.length; i++) {
                addObject(clObjArray[i]);
            }

            // clone referenced objects
            MObject obj = document.objectContainingSelection;
            // The selection container is mapped to the clone at the same position. If it is not
            // found, it is cloned on its own.
            if (obj != null) {
                int index = document.indexOf(obj);
                if (index >= 0) {
                    objectContainingSelection = getObject(index);
                } else {
                    objectContainingSelection = obj.clone();
                }
            }
            // Set arrays are copied so that edits do not leak back to the source. Temporary
            // objects are cloned and re-pointed at this document.
            cloneSets(document);
            cloneTemporraryObjects(document);
        } else { // not clone objects
            objects = new ArrayList(document.objects);
            // shallow copy
            mainMChemicalStruct = document.mainMChemicalStruct;
            mainMMoleculeMovie = document.mainMMoleculeMovie;
            propertyContainer = document.propertyContainer;
            objectContainingSelection = document.objectContainingSelection;
            // the sets
            atomSetColorMode = document.atomSetColorMode;
            atomSetRGBs = document.atomSetRGBs;
            atomSetColors = document.atomSetColors;
            bondSetColorMode = document.bondSetColorMode;
            bondSetRGBs = document.bondSetRGBs;
            atomSetFonts = document.atomSetFonts;
            bondSetThickness = document.bondSetThickness;
            // labelSet
            extraLabelSetColorMode = document.extraLabelSetColorMode;
            extraLabelSetFonts = document.extraLabelSetFonts;
            extraLabelSetRGBs = document.extraLabelSetRGBs;
        }
    }

    public MChemicalStruct getMChemicalStruct() {
        return mainMChemicalStruct;
    }

    protected void cloneTemporraryObjects(MDocument origDoc) {
        if (origDoc.temporaryObjects != null) { //nothing to do?
            for (Map.Entry<String,MDocumentCloneable> entry :
                    origDoc.temporaryObjects.entrySet()) {
                // Each value is cloned and stored under the same key. updateReferences gets both
                // documents so it can move the clone's references from the original to this one.
                MDocumentCloneable tmpClone = entry.getValue().clone();
                this.storeTemporayObject(entry.getKey(), tmpClone);
                tmpClone.updateReferences(origDoc, this);
            }
        }
    }

    /**
     * Fixes cloned points of graphics object after the document
     * has been cloned.
     * @param graphicsClone set of cloned objects
     * @param graphicsOrig original objects
     */
    private void fixGraphicObjects(MObject[] graphicsClone,
                                   MObject[] graphicsOrig)
    {
        // The arrays are parallel: graphicsClone[i] is the clone of graphicsOrig[i].
        // fixRectanglePointClones gets the whole arrays on every pass.
        for (int i = 0; i < graphicsClone.length; i++) {
            graphicsOrig[i].fixClonedPoints(graphicsOrig, graphicsClone, i);
            // make shallow clones of content in MRectangle objects
            MRectangle.fixRectanglePointClones(graphicsOrig, graphicsClone);
        }
    }

    /**
     * Clones all sets. Used internally.
     */
    public void cloneSets(MDocument mdocorig) {
        // A null source leaves the sets untouched. Arrays that are null in the source leave the
        // current values here in place.
        if (mdocorig == null) {
                return;
        }

        byte[] tmp1 = mdocorig.atomSetColorMode;
        if (tmp1 != null) {
            System.arraycopy(tmp1, 0, this.atomSetColorMode=new byte[tmp1.length], 0, tmp1.length);
        }
        int[] tmp2 = mdocorig.atomSetRGBs;
        if (tmp2 != null) {
            System.arraycopy(tmp2, 0, this.atomSetRGBs=new int[tmp2.length], 0, tmp2.length);
        }
        // The Color cache is dropped rather than copied; getAtomSetColor rebuilds it from
        // atomSetRGBs.
        this.atomSetColors = null; // may cache
        MFont[] tmp2b = mdocorig.atomSetFonts;
        if (tmp2b != null) {
            System.arraycopy(tmp2b, 0, this.atomSetFonts=new MFont[tmp2b.length], 0,
                             tmp2b.length);
        }
        tmp1 = mdocorig.bondSetColorMode;
        if (tmp1 != null) {
            System.arraycopy(tmp1, 0, this.bondSetColorMode=new byte[tmp1.length], 0, tmp1.length);
        }
        tmp2 = mdocorig.bondSetRGBs;
        if (tmp2 != null) {
            System.arraycopy(tmp2, 0, this.bondSetRGBs=new int[tmp2.length], 0, tmp2.length);
        }
        this.bondSetColors = null; // may cache
        double[] tmp3 = mdocorig.bondSetThickness;
        if (tmp3 != null) {
            System.arraycopy(tmp3, 0, this.bondSetThickness=new double[tmp3.length], 0, tmp3.length);
        }
        // labelSets
        tmp1 = mdocorig.extraLabelSetColorMode;
        if (tmp1 != null) {
            System.arraycopy(tmp1, 0, this.extraLabelSetColorMode=new byte[tmp1.length], 0, tmp1.length);
        }
        long[] tmp2l = mdocorig.extraLabelSetRGBs;
        if (tmp2l != null) {
            System.arraycopy(tmp2l, 0, this.extraLabelSetRGBs=new long[tmp2l.length], 0, tmp2l.length);
        }
        MFont[] tmp2bz = mdocorig.extraLabelSetFonts;
        if (tmp2bz != null) {
            System.arraycopy(tmp2bz, 0, this.extraLabelSetFonts=new MFont[tmp2bz.length], 0,
                             tmp2bz.length);
        }
    }

    /**
     * Constructs a new MDocument instance by parsing the given
     * string according to MRV file format syntax rules.
     *
     * @param mrv a string value containing the data of the document in MRV format
     * @return An <code>MDocument</code> instance representing the obtained
     *          chemical document
     * @throws java.io.IOException if any I/O exception occurs during the import
     * @deprecated see {@link beldetia.formats.StructureImporterUtil}
     */
    @Deprecated
	public static MDocument parseMRV(String mrv) throws IOException {
        StructureImporterIface importer = (StructureImporterIface) MarvinModule.load(
                "beldetia.formats.StructureImporterUtil");
        return importer.parseMRV(mrv);
    }

    /**
     * Create an exact copy of the document.
     *
     * @return a new MDocument instance as a copy of the current document
     */
    public MDocument cloneDocument() {
        return new MDocument(this);
    }

    /**
     * Create an exact copy of the molecule document. The returned molecule will
     * be the main molecule of the cloned document.
     *
     * @return a clone copy of the main molecule
     */
    public final Molecule cloneMainMolecule() {
        return (Molecule) cloneMainMoleculeGraph();
    }

    /**
     * Create an exact copy of the molecule document.
     * The returned moleculeGraph will be the mainMoleculeGraph of the cloned
     * document.
     *
     * @return a clone copy of the main molecule graph
     */
    public final MoleculeGraph cloneMainMoleculeGraph() {
        return cloneDocument().getMainMoleculeGraph();
    }

    /**
     * Clones the document.
     *
     * @return The same result as the <code>cloneDocument</code> returns.
     * @see #cloneDocument()
     */
    @Override
    public final Object clone() {
        return cloneDocument();
    }

    public void removeAtomFromGraphs(MolAtom atom) {
        MoleculeGraph mol;
        // The atom is removed from every structure and from every movie molecule, then from the
        // main structure's electron containers.
        for (int i = 0; i < getObjectCount(); i++) //get all objects
        {
         MObject obj = getObject(i);
            if (obj instanceof MChemicalStruct) {
                 mol = ((MChemicalStruct)obj).getMoleculeGraph();
                mol.removeAtom(atom);
            } else if (obj instanceof MMoleculeMovie) {
                 MMoleculeMovie mov = (MMoleculeMovie)obj;
                for (int j = 0; j < mov.getMoleculeCount(); j++) //get all molecules
                {
                    mol = mov.getMolecule(j);
                    mol.removeAtom(atom); //remove it
                }
            }
        }
        removeElectronsOf(atom);
    }

    /**
     * Sets the given selection state to all the objects.
     */
    public void selectAllObjects(boolean state) {
        for (int i = 0; i < getObjectCount(); i++) // get all objects
        {
            MObject mobj = getObject(i);
            mobj.setSelected(state);
        }
    }

    /**
     * Sets the given selection state to all the objects, including the
     * embedded ones.
     */
    public void selectAllConnectedObjects(boolean state) {
        // Includes the objects embedded in the main graph, unlike selectAllObjects.
        List objs = getAllObjects();
        for (int i = objs.size() - 1; i >= 0; i--) // get all objects
        {
            MObject mobj = (MObject) objs.get(i);
            mobj.setSelected(state);
        }
    }

    public MObject getObjectContainingSelection() {
        return objectContainingSelection;
    }

    /**
     * Set the object containing the selection. It might be a single object (e.g. text, bracket) or
     * a containor object. If the containor objects is set,
     * all the other objects' selection state set to none.
     */
    public void setObjectContainingSelection(MObject objectContainingSelection) {
        // A non-null container deselects every top-level object, while null leaves their selection
        // flags alone. In both cases every object except the container gets its contents
        // unselected.
        for (int i = 0; i < getObjectCount(); i++) { // get all objects
            MObject obj = getObject(i);
            if (objectContainingSelection != null) {
                obj.setSelected(false);
            }
            if (obj != objectContainingSelection) {
                obj.unselectContents();
            }
        }
        this.objectContainingSelection = objectContainingSelection;
    }

//--------------------------------------------------------------------- Highlighting

    /**
    Returns if the given object is highlighted in this document.
    @return <code>false</code> if there aren't any highlighted objects.
    */
    public boolean isHighlighted(MObject mobj) {
        return highlightedObjects == null ? false : highlightedObjects.contains(mobj);
    }

    /**
    Highlights the object in the document.
    @param mobj Marks <i>mobj</i> as highlighted.
    */
    public void highlight(MObject mobj) {
        List lst = highlightedObjects;
        if (lst == null) {
            // The list is created lazily, and duplicates are ignored.
            lst = highlightedObjects = new ArrayList();
        }
        if (!lst.contains(mobj)) {
            lst.add(mobj);
        }
    }

    /**
    Strikes out the object in the document.
    @param mobj Strikes out <i>mobj</i> and unmarks as highlighted.
    */
    public void unhighlight(MObject mobj) {
        List lst = highlightedObjects;
        if (lst != null) {
            int idx = lst.indexOf(mobj);
            if (idx >= 0) {
                lst.remove(idx);
            }
            // The list is dropped when it becomes empty, so null stays the only "nothing
            // highlighted" state.
            if (lst.size() == 0) {
                highlightedObjects = null;
            }
        }
    }

    /**
    Strikes out all highlighted objects.
    */
    public void unhighlightAll() {
        highlightedObjects = null;
    }

//--------------------------------------------------------------------- focus management

    /**
     * Returns the dragged object.
     * @return the dragged object.
     */
    public MObject getDraggedObject() {
        return draggedObject;
    }

    /**
     * Sets the dragged object.
     * @param mobj The new dragged object.
     */
    public void setDraggedObject(MObject mobj) {
        draggedObject = mobj;
    }

    /**
     * Returns the object which has focus.
     * @return the object which has focus.
     */
    public MObject getFocus() {
        return focusedObject;
    }

    /**
     * Sets the given object as the focused object.
     * @param mobj The new focused object.
     */
    public void setFocus(MObject mobj) {
        focusedObject = mobj;
    }

//--------------------------------------------------------------------- mainMoleculeGraph management

    /**
     * Returns the main MoleculeGraph belonging to the this document.
     * @return the object's main molecule graph.
     */
    public MoleculeGraph getMainMoleculeGraph() {
        // Null after the main structure has been removed.
        return (mainMChemicalStruct==null ?
                    null : mainMChemicalStruct.getMoleculeGraph());
    }

    /**
     * Sets the given molecule graph to be the new main molecule graph (overwriting the main
     * molecule graph). Graphics objects referring to atoms of the old graph are
     * updated to the cloned atoms, or removed if they became invalid.
     * @param mol The new molecule graph.
     */
    public void setMainMoleculeGraph(MoleculeGraph mol) {
        // Graphs that have a parent are rejected. Passing the current graph skips the replacement
        // but still revalidates the graphics objects.
        if (mol.parentGraph != null) {
            throw new IllegalArgumentException(
                    "The given molecule has a parent. Set the new main molecule "+
                    "to the parent of the given molecule.");
        }
        if (mol != mainMChemicalStruct.getMoleculeGraph()) { // different
            // The new structure takes the old structure's position in the list. A main structure
            // must exist.
            int idx = indexOf(mainMChemicalStruct);
            mol.setDocument(this);
            mainMChemicalStruct = new MChemicalStruct(mol);
            objects.set(idx, mainMChemicalStruct); // replace old MChemicalStruct
        }

        List objs = new ArrayList(); // list of objects
        // Walks backwards because removeObject(i) shifts the later entries.
        for (int i = getObjectCount() - 1; i >= 0; i--) {
            MObject mobj = getObject(i); //get a MObject
            // checkValidity fills objs with the atoms an invalid object refers to. Each such atom
            // is replaced by its clone in the new graph when one is found.
            if (!mobj.checkValidity(this, objs)) { // if is not valid
                for (int j = 0; j < objs.size(); j++) { // get indexes
                    MolAtom oldAtom = (MolAtom)objs.get(j); // get atoms
                    MolAtom newAtom = mol.findAtomClone(oldAtom);
                    if (newAtom != oldAtom && newAtom != null) { //fix it
                        replaceAtomInGraphicsObjects(oldAtom, newAtom);
                    }
                }
                objs.clear(); // clear list
                // Checked again after the repair. Objects that are still invalid are removed only
                // when the document has an input format, and electron flow arrows are kept when
                // that format starts with "mrv".
                if (!mobj.checkValidity(this, null) && inputFormat != null
                    && (!inputFormat.startsWith("mrv") || !(mobj instanceof MEFlow))) {
                    // check with objects, and it's not valid
                    removeObject(i); // remove it
                }
            }
        }
    }

    /**
     * Returns the MMoleculeMovie describing the list of molecules.
     * @return the molecule movie which is the optional part of document
     * if there is no molecule movie in oblect document will return null.
     */
    public MMoleculeMovie getMoleculeMovie() {
        return mainMMoleculeMovie;
    }

    /**
     * Returns the primary Molecule object of the document.
     * @return the primary Molecule object of the document.
     */
    public Molecule getPrimaryMolecule() {
        MoleculeGraph mainMolGraph = mainMChemicalStruct.getMoleculeGraph();
        // An empty main graph with a movie present yields the movie's current molecule. A main
        // graph that is not a Molecule yields a new empty Molecule that is not attached to this
        // document, so edits to it do not reach the document.
        if (mainMolGraph.isEmpty() && mainMMoleculeMovie != null) {
            return mainMMoleculeMovie.getCurrentMolecule();
        } else {
            return ((mainMolGraph instanceof Molecule) ?
                    (Molecule) mainMolGraph : new Molecule());
        }
    }

    /**
     * Returns the array of the primary Molecules.
     * If the primary molecule graph is empty and a molecule movie is present,
     * then its molecules are returned.
     * @return the array of Molecules belongs to the object document.
     */
    public Molecule[] getPrimaryMolecules() {
        MoleculeGraph mainMolGraph = mainMChemicalStruct.getMoleculeGraph();
        if (mainMolGraph.isEmpty() && mainMMoleculeMovie != null) {
            return mainMMoleculeMovie.getMolecules();
        } else {
            // Always exactly one element in this branch.
            Molecule mols[] = new Molecule[1];
            mols[0] = (mainMolGraph instanceof Molecule) ?
                      (Molecule)mainMolGraph : new Molecule();
            return mols;
        }
    }

    /**
     * Returns the array of the all Molecules.
     * @return the array of Molecules belongs to the object document.
     */
    public Molecule[] getAllMolecules() {
        // Two passes, the first to count and the second to fill; both must use the same filter or
        // the array size will not match. Main graphs that are not a Molecule are skipped, and
        // every movie molecule is included, even an empty one.
        int count = 0;
        for (int i = 0; i < getObjectCount(); i++) {
            MObject mobj = getObject(i);
            if (mobj instanceof MChemicalStruct) {
                MoleculeGraph mg = ((MChemicalStruct)mobj).getMoleculeGraph();
                if (mg instanceof Molecule) {
                    count++;
                }
            } else if (mobj instanceof MMoleculeMovie) {
                count += ((MMoleculeMovie)mobj).getMoleculeCount();
            }
        }
        Molecule[] mols = new Molecule[count];
        count = 0;
        for (int i = 0; i < getObjectCount(); i++) {
            MObject mobj = getObject(i);
            if (mobj instanceof MChemicalStruct) {
                MoleculeGraph mg = ((MChemicalStruct)mobj).getMoleculeGraph();
                if (mg instanceof Molecule) {
                    mols[count++] = (Molecule)mg;
                }
            } else if (mobj instanceof MMoleculeMovie) {
                MMoleculeMovie movie = (MMoleculeMovie)mobj;
                for (int j=0; j<movie.getMoleculeCount(); j++) {
                    Molecule mol = movie.getMolecule(j);
                    mols[count++] = mol;
                }
            }
        }
        return mols;
    }

    /**
     * Returns the array of the all Molecules which has not empty graph.
     * @return the array of Molecules belongs to the object document.
     */
    public Molecule[] getAllNonEmptyMolecules() {
        // Same two-pass scheme as getAllMolecules, keeping only non-empty molecules.
        int count = 0;
        for (int i = 0; i < getObjectCount(); i++) {
            MObject mobj = getObject(i);
            if (mobj instanceof MChemicalStruct) {
                MoleculeGraph mg = ((MChemicalStruct)mobj).getMoleculeGraph();
                if (mg instanceof Molecule && !mg.isEmpty()) {
                    count++;
                }
            } else if (mobj instanceof MMoleculeMovie) {
                MMoleculeMovie movie = (MMoleculeMovie)mobj;
                for (int j = 0; j < movie.getMoleculeCount(); j++) {
                    Molecule mol = movie.getMolecule(j);
                    if (!mol.isEmpty()) {
                        count++;
                    }
                }
            }
        }
        Molecule[] mols = new Molecule[count];
        count = 0;
        for (int i = 0; i < getObjectCount(); i++) {
            MObject mobj = getObject(i);
            if (mobj instanceof MChemicalStruct) {
                MoleculeGraph mg = ((MChemicalStruct)mobj).getMoleculeGraph();
                if (mg instanceof Molecule && !mg.isEmpty()) {
                    mols[count++] = (Molecule)mg;
                }
            } else if (mobj instanceof MMoleculeMovie) {
                MMoleculeMovie movie = (MMoleculeMovie)mobj;
                for (int j = 0; j < movie.getMoleculeCount(); j++) {
                    Molecule mol = movie.getMolecule(j);
                    if (!mol.isEmpty()) {
                        mols[count++] = mol;
                    }
                }
            }
        }
        return mols;
    }

    private void setMChemicalStruct(MChemicalStruct mobj,
                                    MChemicalStruct clobj,
                                    MDocument mdocorig)
    {
        // Only a graph that belonged to the source document is repointed; others keep their own
        // document.
        if (mobj.getMoleculeGraph().getDocument() == mdocorig) {
            clobj.getMoleculeGraph().setDocument(this);
        }
        if (mobj == mdocorig.mainMChemicalStruct) {
            mainMChemicalStruct = clobj;
        }
    }

    private void setMMoleculeMovie(MMoleculeMovie mobj,
                                   MMoleculeMovie clobj,
                                   MDocument mdocorig)
    {
        // Each movie molecule is repointed only if it belonged to the source document.
        for (int j = 0; j < mobj.getMoleculeCount(); j++) {
            if (mobj.getMolecule(j).getDocument() == mdocorig) {
                clobj.getMolecule(j).setDocument(this);
            }
            if (mobj == mdocorig.mainMMoleculeMovie) {
                mainMMoleculeMovie = clobj;
            }
        }
    }

    /**
     * Set MoleculeMovie in document.
     * If document already contain one, replace it.
     * If parameter is null if will remove old MoleculeMovie out of document
     * if there is any.
     * @param mov The MMoleculeMovie to set in document.
     */
    public void setMoleculeMovie(MMoleculeMovie mov) {
        // The old movie's index is taken before the field changes; it is used to put the new movie
        // in the same slot or to remove the old one.
        int idx = indexOf(mainMMoleculeMovie);
        mainMMoleculeMovie = mov;
        if (mov != null) {
            for (int i = 0; i < mov.getMoleculeCount(); i++) {
                mov.getMolecule(i).setDocument(this);
            }
            if (idx >= 0) { // if already contain one
                setObject(mainMMoleculeMovie, idx);
            } else { // if don't
                addObject(mainMMoleculeMovie);
            }
        } else if (idx >= 0) { // removey old MoleculeMovie
            removeObject(idx);
        }

        // fix atom references of the graphics objects
        List objs = new ArrayList(); // list of objects
        for (int i = getObjectCount() - 1; i >= 0; i--) {
            MObject mobj = getObject(i); //get a MObject
            if (!mobj.checkValidity(this, objs)) { // if is not valid
                if (mov != null) {
                    for (int j = 0; j < objs.size(); j++) { // get indexes
                        MolAtom oldAtom = (MolAtom)objs.get(j); // get atoms
                        MolAtom newAtom = null;
                        int k = mov.getMoleculeCount();
                        // The first movie molecule that has a clone of the atom wins.
                        for (int l = 0; l < k && newAtom == null; l++) {
                            // find the clone from all molecules
                            Molecule mol = mov.getMolecule(l);
                            newAtom = mol.findAtomClone(oldAtom);
                        }
                        if (newAtom != oldAtom && newAtom != null) { //fix it
                            replaceAtomInGraphicsObjects(oldAtom, newAtom);
                        }
                    }
                }
                objs.clear(); // clear list
                // Unlike setMainMoleculeGraph, objects that stay invalid are removed whatever the
                // input format.
                if (!mobj.checkValidity(this, null)) { // check with objects, and it's not valid
                    removeObject(i); // remove it
                }
            }
        }
    }

//--------------------------------------------------------------------- accessing objects in the
//                                                                      document by MObjects

    /**
     * Returns the index of the object in the document.
     * Note that the object may still contain other embedded
     * objects which are not visible in the GUI level
     *
     * @param mobj the object to look for
     * @return the index of object, or -1 if the object is not found
     */
    public int indexOf(MObject mobj) {
        // Top-level objects get their list position. Objects embedded in the main graph get their
        // position in the container's list plus the top-level count, so the two ranges never
        // overlap. Example: with 3 top-level objects, an embedded object at container position 1
        // yields 4. Returns -1 when the object is in neither list.
        int index = objects.indexOf(mobj);
        if (index == -1) {
            if (getMainMoleculeGraph() instanceof MObjectContainer) {
                index = ((MObjectContainer)getMainMoleculeGraph()).
                        getAllObjects().indexOf(mobj);
            }
            if (index != -1) {
                index += objects.size(); //put this out of the range of existing object
            }
        }
        return index;
    }

    /**
     * Move an object to the given index.
     *
     * @param mobj the object to move
     * @param index the new index of the object
     */
    public void moveObject(MObject mobj, int index) {
        // The index counts positions after the removal. An object not yet in the list is inserted
        // anyway.
        objects.remove(mobj);
        objects.add(index, mobj);
    }

    /**
     * Move the main <code>MoleculeGraph</code> of the document to be the last
     * object.
     */
    public void moveMainMoleculeGraphToFront() {
        // Moves the main structure to the end of the list. Does nothing when it is absent or
        // already last.
        int index = objects.indexOf(mainMChemicalStruct);
        if (0 <= index && index < objects.size() - 1) {
            objects.remove(index);
            objects.add(mainMChemicalStruct);
        }
    }

    /**
     * Move the <code>MoleculeMovie</code> of the document to be the last
     * object;
     */
    public void moveMoleculeMovieToFront() {
        if (mainMMoleculeMovie != null) {
            int index = objects.indexOf(mainMMoleculeMovie);
            if (0 <= index && index < objects.size() - 1) {
                objects.remove(index);
                objects.add(mainMMoleculeMovie);
            }
        }
    }

    /**
     * Returns whether this document contains the given object.
     * @return if this doument contains the given object.
     */
    public boolean contains(MObject obj) {
        return objects.contains(obj);
    }

    /**
     * Returns whether this document contains the entire content of
     * the given document.
     * @return if this doument contains the given document.
     */
    public boolean contains(MDocument doc) {
        // Every object of doc must be here, either as the same object or, for a structure, inside
        // the graph of some structure here. A document with no objects is always contained.
        for (int i = 0; i < doc.getObjectCount(); i++) {
            MObject mo = doc.getObject(i);
            boolean found = contains(mo);
            if (!found && mo instanceof MChemicalStruct) {
                MoleculeGraph mg = ((MChemicalStruct)mo).getMoleculeGraph();
                for (int j = 0; j < getObjectCount() && !found; j++) {
                    mo = getObject(j);
                    if (mo instanceof MChemicalStruct) {
                        found = ((MChemicalStruct)mo).getMoleculeGraph().contains(mg);
                    }
                }
            }
            if (!found) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns whether the document contains exactly one non-empty object
     * and it is an instance of the given class.
     * @param cl the class to check
     */
    public boolean containsOnlyOne(Class cl) {
        // Empty objects are ignored. The first non-empty object of another class gives false.
        // Example: an empty main structure plus one non-empty object of class cl gives true.
        int count = 0;
        for (int i = 0; i < getObjectCount(); i++) {
            MObject mobj = getObject(i);
            if (!mobj.isEmpty()) {
                if (cl.isInstance(mobj)) {
                    count++;
                } else {
                    return false;
                }
            }
        }
        return count == 1;
    }

//--------------------------------------------------------------------- basic document
//                                                                      operations

    /**
     * Add an object to the end of the document.
     * Adding a molecule graph and molecule movie
     * will replace the old main molecule graph and molecule movie.
     * Objects embedded in the main molecule graph are not added.
     */
    public void addObject(MObject mobj) {
        // Embedded objects already belong to the document through the main graph; adding them at
        // top level would list them twice.
        if (isExtraObject(mobj)) {
            return;
        }
        // A new structure takes the list slot of the old main structure, and the old graph is
        // detached. Any movie is removed, so the document keeps at most one main structure, and a
        // structure evicts the movie.
        if (mobj instanceof MChemicalStruct && mainMChemicalStruct != mobj) {
            if (mainMChemicalStruct != null) {
                mainMChemicalStruct.getMoleculeGraph().setDocument(null);
            // detach the old graph from this document
                int index = indexOf(mainMChemicalStruct);
                objects.set(index, mobj);
            } else {
                objects.add(mobj);
            }
            if (mainMMoleculeMovie != null) {
                removeObject(indexOf(mainMMoleculeMovie));
            }
            mainMChemicalStruct = (MChemicalStruct) mobj;
            mainMChemicalStruct.getMoleculeGraph().setDocument(this);
        } else if (mobj instanceof MMoleculeMovie && mainMMoleculeMovie != mobj) {
            // A new movie replaces a non-empty main structure with an empty one at the same index.
            // getPrimaryMolecule only falls back to the movie when the main graph is empty.
            if (mainMChemicalStruct != null && !mainMChemicalStruct.isEmpty()) {
            // clear old MolGraph
                int index = indexOf(mainMChemicalStruct);
                MChemicalStruct mchem = new MChemicalStruct(new MoleculeGraph());
                objects.set(index, mchem);
                mainMChemicalStruct = mchem;
            }
            // The old movie's molecules are detached, and the new movie takes the old movie's
            // slot.
            if (mainMMoleculeMovie != null) {
                for (int i = 0; i < mainMMoleculeMovie.getMoleculeCount(); i++) {
                // detach the old molecules from this document
                    mainMMoleculeMovie.getMolecule(i).setDocument(null);
                }
                int index = indexOf(mainMMoleculeMovie);
                objects.set(index, mobj);
            } else {
                objects.add(mobj);
            }
            mainMMoleculeMovie = (MMoleculeMovie) mobj;
            for (int i = 0; i < mainMMoleculeMovie.getMoleculeCount(); i++) {
                mainMMoleculeMovie.getMolecule(i).setDocument(this);
            }
        } else if (!objects.contains(mobj)) {
            objects.add(mobj);
        }
        // Notifications are sent even when the object was already present, for example when the
        // current main structure is added again.
        mobj.addNotify();
        mobj.addNotify(this);
    }

    /**
     * Returns whether the given object is one of the objects embedded
     * in the main molecule graph.
     *
     * @param mobj The object to be tested.
     * @return <code>true</code> if this document contains the object as an
     * embedded object
     */
    public boolean isExtraObject(MObject mobj) {
        // True only for objects reachable solely through the main graph's embedded list. addObject
        // ignores these, and removeObject forwards them to the container.
        return objects.indexOf(mobj) == -1 && indexOf(mobj) != -1;
    }

    /**
     * Remove the givin object from the document.
     * @param mobj The object to remove.
     */
    public void removeObject(MObject mobj) {
        // Three cases: a top-level object, an object embedded in the main graph, or a child of
        // some other object.
        int index = objects.indexOf(mobj);
        if (index >= 0) {
            removeObject(index);
        } else if (isExtraObject(mobj)) {
            if (getMainMoleculeGraph() instanceof MObjectContainer) {
                ((MObjectContainer)getMainMoleculeGraph()).removeObject(mobj);
            }
        } else { //maybe it's child object;
            // Walks the full object list backwards. A parent left empty after losing the child is
            // removed as well.
            List objs = getAllObjects();
            for (int i = objs.size() - 1; i >= 0; i--) { // get all Objects
                MObject mo = (MObject) objs.get(i);
                if (mobj.isChildOf(mo)) {
                    mo.removeChild(mobj);
                    if (mo.isEmpty()) {
                        removeObject(i);
                    }
                }
            }
        }
    }

    /**
     * Removes the object indicated by the given index. Params must be
     * in the right way: 0 &lt;= idx &lt;= {@link #getObjectCount} - 1.
     * @param idx: the index of the object.
     */
    public void removeObject(int idx) {
        // idx must be a top-level index in 0 .. getObjectCount()-1. Removing the main structure
        // leaves mainMChemicalStruct null. getPrimaryMolecule, clear and setMainMoleculeGraph
        // dereference it, so they need a main structure again first.
        MObject mobj = getObject(idx);
        if (mobj == mainMChemicalStruct) {
            mainMChemicalStruct.getMoleculeGraph().setDocument(null);
        // detach the graph from this document
            mainMChemicalStruct = null;
        } else if (mobj == mainMMoleculeMovie) {
            for (int j = 0; j < mainMMoleculeMovie.getMoleculeCount(); j++) {
            // detach the molecules from this document
                mainMMoleculeMovie.getMolecule(j).setDocument(null);
            }
            mainMMoleculeMovie = null;
        }
        // Both notifications are sent before the object leaves the list.
        mobj.removeNotify();
        mobj.removeNotify(this);
        objects.remove(idx);
        // Dropped from the highlight list and from focus so that no stale reference to the removed
        // object remains.
        unhighlight(mobj); // remove it from there
        if (mobj == focusedObject) {
            focusedObject = null;
        }
    }

    /**
     * Returns the number of object in the document.
     * Note that the object may still contain other embedded
     * objects which are not visible in the GUI level
     *
     * @return the number of object in the document
     */
    public int getObjectCount() {
        return objects.size();
    }

    /**
     * Returns the number of object in the document plus the
     * embedded objects within the objects.
     *
     * @return the total number of object in the document, including
     * mainMoleculeGraph
     */
    public int getConnectedObjectCount() {
        int count = 0;
        // Adds the number of objects embedded in the main graph, when it is a container.
        if (mainMChemicalStruct != null && getMainMoleculeGraph() instanceof MObjectContainer) {
            count = ((MObjectContainer)getMainMoleculeGraph()).getObjectCount();
        }
        return objects.size() + count;
    }

    /**
     * Returns the mobj-th object.
     *
     * @param mobj the index of the object
     * @return the mobj-th object
     */
    public MObject getObject(int mobj) {
        return objects.get(mobj);
    }

    /**
     * Returns the whole structure as one list of MObjects when there are
     * embedded objects in  container objects (Like target arrows).
     *
     * @param idx the index of the object
     * @return the idx-th object
     */
    public MObject getConnectedObject(int idx) {
        // Rebuilds the combined list on every call: top-level objects first, then embedded ones,
        // the same numbering that indexOf uses.
        return getAllObjects().get(idx);
    }

    /**
     * Get all the MObjects of the MDocument.
     */
    public List<MObject> getAllObjects() {
        // Always a new list, so callers may remove objects from the document while iterating it.
        List res = new ArrayList();
        res.addAll(objects);
        if (getMainMoleculeGraph() instanceof MObjectContainer) {
            res.addAll(((MObjectContainer)getMainMoleculeGraph()).getAllObjects());
        }
        return res;
    }

    /**
     * Sets the mobj-th object to newobj. The new object must be
     * a valid {@link MObject} object. If the replacable object is
     * a {@link MChemicalStruct} or a {@link MMoleculeMovie} we must
     * be careful and also set the {@link #mainMChemicalStruct} or
     * {@link #mainMMoleculeMovie} references.
     * @param newobj The new object
     * @param idx The index of the object changed
     */
    public void setObject(MObject newobj, int idx) {
        MObject oldobj = getObject(idx);
        if (oldobj != newobj) {
            if (oldobj != null) { // have been contained
                oldobj.removeNotify();
                oldobj.removeNotify(this);
                unhighlight(oldobj);
            }
            // addObject appends ordinary objects at the end, so they are moved to idx afterwards.
            // A structure or movie instead stays in the main slot that addObject chose.
            addObject(newobj);
            if (!(newobj instanceof MMoleculeMovie) &&
                !(newobj instanceof MChemicalStruct)) {
                objects.remove(newobj);
                objects.set(idx, newobj);
            }
            // addNotify(this) has already been sent by addObject and is sent again here.
            newobj.addNotify(this);
        }
    }

    /**
     * Remove the atom from this document. If there is a link in, it will be removed
     * together with the atom.
     *
     * @param mat the atom to remove
     */
    public void removeAtom(MolAtom mat) {
        removeAtom(mat, -161);
    }

    /**
     * Remove the atom from this document, but you may set up, whether to remove related
     * linknodes and/or electronobjects.
     * @param mat the atom to remove
     * @param resolve options concerning the treatment of linknodes relatings to the atom emoved
     * @see beldetia.struc.MoleculeGraph#removeAtom(MolAtom, int)
     */
    public void removeAtom(MolAtom mat, int resolve) {
        MObject mobj;
        MoleculeGraph mol;
        for (int i = getObjectCount() - 1; i >= 0; i--) {
            // removing an atom may have removed objects meanwhile
            if (i < getObjectCount()) {
                mobj = getObject(i); //get all objects
                // Structures get the atom removed with the same resolve options. Other objects
                // that contain the atom are removed only when bit 4 of resolve is set.
                if (mobj instanceof MChemicalStruct) {
                    mol = ((MChemicalStruct) mobj).getMoleculeGraph();
                    mol.removeAtom(mat, resolve);
                } else if ((resolve & 4)
                                      != 0) {
                    // removing objects containing the atom
                    if (mobj.containsAtom(mat)) {
                        removeObject(i);
                    }
                }
            }
            // remove the electron containers belonging to the atom
            removeElectronsOf(mat);
        }
    }

    /**
     * True only while writeObject is running on this document. The clone constructor copies the
     * flag.
     */
    boolean isBeingSerialized() {
        return serializing;
    }

    /**
     * Resets the document into the original empty state,
     * like the object just created.
     */
    public void clear() {
        // The main structure is kept and emptied, not replaced, so references to it stay valid.
        // The movie and every other object are dropped. A main structure must be present.
        objectContainingSelection = null;
        for (int i = 0; i < getObjectCount(); i++) {
            getObject(i).removeNotify();
            getObject(i).removeNotify(this);
        }
        objects.clear();
        if (temporaryObjects != null) {
            temporaryObjects.clear();
        }
        // Re-added after the list is cleared, and notified again because removeNotify has just run
        // on it.
        objects.add(mainMChemicalStruct);
        mainMChemicalStruct.addNotify(this);
        mainMChemicalStruct.getMoleculeGraph().removeAll();
        if (getMainMoleculeGraph() instanceof MObjectContainer) {
            ((MObjectContainer)getMainMoleculeGraph()).clearObjects();
        }
        clearSets();
        unhighlightAll();
    }

    /**
     * Clears the sets of the document.
     */
    public void clearSets() {
        atomSetColorMode = null;
        bondSetColorMode = null;
        atomSetRGBs = null;
        bondSetRGBs = null;
        atomSetColors = null;
        bondSetColors = null;
        atomSetFonts = null;
        bondSetThickness = null;
        // labelSets
        extraLabelSetColorMode = null;
        extraLabelSetFonts = null;
        extraLabelSetRGBs = null;
    }

//--------------------------------------------------------------------- translation,
//                                                                      rotation etc...

    /**
     * Whether the document is empty. A document
     * is empty if and only if:
     * <ol>
     * <li>It only contains a mainMoleculeGraph object.
     * <li>The mainMoleculeGraph contains no embedded objects.
     * <li>No object containing selection.
     * <li>The mainMoleculeGraph is empty.
     * <li>There is no NoStructure in the document.
     * </ol>
     * @return <code>true</code> if this document is empty
     *         according the definition; otherwise returns <code>false</code>
     */
    public boolean isEmpty() {
        MoleculeGraph mg = getMainMoleculeGraph();
        // getConnectedObjectCount() == 1 also rules out objects embedded in the main graph.
        return getObjectCount() == 1 && mg.isEmpty() &&
               objectContainingSelection == null &&
               getConnectedObjectCount() == 1 &&
               !NoStructure.hasNoStructureInDocument(this);
    }

    /**
     * Returns whether the document is actually only a simple <code>Molecule</code>.
     * @return <code>true</code> iff the document only contains an
     * <code>MChemicalStruct</code> and no sets; otherwise returns <code>false</code>
     */
    public boolean isSimpleMolecule() {
        // Any allocated set array disqualifies the document, even one holding only default
        // entries.
        return getObjectCount() == 1 && getObject(0) instanceof MChemicalStruct &&
                atomSetColorMode == null && bondSetColorMode == null &&
                atomSetRGBs == null && bondSetRGBs == null &&
                atomSetColors == null && bondSetColors == null &&
                atomSetFonts == null && bondSetThickness == null &&
                extraLabelSetColorMode  == null && extraLabelSetFonts == null &&
                extraLabelSetRGBs == null;
    }

    /**
     * Simplifies the main molecule using
     * {@link Molecule#getMostSimplifiedMolecule()}.
     */
    public void simplifyMolecule() {
        // Only the main structure is simplified.
        int objectCount = getObjectCount();
        for (int i = 0; i < objectCount; i++) {
            if (getObject(i) == mainMChemicalStruct) {
                MoleculeGraph mg = mainMChemicalStruct.getMoleculeGraph();
                if (mg instanceof Molecule) {
                    ((Molecule) mg).getMostSimplifiedMolecule();
                }
            }
        }
    }

    /**
     * @param transformer the transformation to apply
     */
    @Override
    public void transform(CTransform3D transformer) {
        transform(transformer, 0, null);
    }

    /**
     * @param tr the transformation to apply
     * @param mode the transformation mode
     */
    public void transform(CTransform3D tr, int mode) {
        transform(tr, mode, null);
    }

    /**
     * Transforms all objects of the document and its NoStructure objects.
     * @param tr the transformation to apply
     * @param mode the transformation mode
     * @param original the original transformation
     */
    public void transform(CTransform3D tr, int mode,
                          CTransform3D original)
    {
        for (int i = 0; i < getObjectCount(); i++) {
            MObject mo = getObject(i);
            mo.transform(tr, mode, original);
        }
        for (NoStructure noStruc : NoStructure.getAllFromDocument(this)) {
            noStruc.transform(tr);
        }
    }

    /**
     * Calculate the center position of all the objects belonging to the document
     * Note that an MChemicalStructure object contains data on the entire
     * molecule graph.
     * @return the center point of all objects within the document
     */
    public DPoint3 calcCenter() {
        return calcCenter(null);
    }

    public DPoint3 calcCenter(CTransform3D tr) {
        double sumX = 0, sumY = 0, sumZ = 0;
        int count = 0;
        DPoint3 tPoint = new DPoint3(0, 0, 0);
        // An unweighted mean of the object centers. Example: two objects centered at (0,0,0) and
        // (4,2,0) give (2,1,0). With no counted object the origin is returned.
        for (int i = 0; i < getObjectCount(); i++) {
            MObject mobj = getObject(i);
            // Empty structures do not count toward the mean.
            if (!(mobj instanceof MChemicalStruct) ||
                  !((MChemicalStruct)mobj).getMoleculeGraph().isEmpty()) {
                // if is a chemical struct, and it's empty, don't calculate the center
                mobj.calcCenter(tPoint, tr);
                sumX += tPoint.x;
                sumY += tPoint.y;
                sumZ += tPoint.z;
                count++;
            }
        }
        //works even when count==0
        return (count != 0) ?
                new DPoint3(sumX/count, sumY/count, sumZ/count) :
                new DPoint3(0, 0, 0);
    }

    /**
     * Get the starting position of the file.
     * @return fileStartPosition
     */
    public long getStartPosition() {
        return fileStartPosition;
    }

    /**
     * Set the start position of the file
     * @param fileStartPosition start position of the file
     */
    public void setStartPosition(long fileStartPosition) {
        this.fileStartPosition = fileStartPosition;
    }

    /**
     * Get the end position of the file.
     * @return fileEndPosition
     */
    public long getEndPosition() {
        return fileEndPosition;
    }

    /**
     * Set the end position of the file
     * @param fileEndPosition end position of the file
     */
    public void setEndPosition(long fileEndPosition) {
        this.fileEndPosition = fileEndPosition;
    }

// -------------------------------------------------------- exporting and importing

    /**
     * Returns the input structure format of the input molecule.
     * @return the input structure format, if the input format is <code>null</code>,
     * it will retrun the input format of the primary molecule.
     */
    public final String getInputFormat() {
        // A format set on the document wins over the primary molecule's format.
        if (inputFormat != null) {
            return inputFormat;
        }
        return getPrimaryMolecule().getInputFormat();
    }

    /**
     * Sets the input format of the document.
     * @param format the input format
     */
    public void setInputFormat(String format) {
        inputFormat = format;
    }

    /**
     * Convert this document to a String in the given exportFormat and given options
     * string.
     *
     * @param exportFormat The format to convert to. Strings should be used here.
     * @return The converted document in the given format.
     * @exception IOException If any error occurs during export.
     * @deprecated see {@link beldetia.formats.StructureExporterUtil}
     */
    @Deprecated
	public final String exportToFormat(String exportFormat) throws IOException {

        StructureExporterIface exporter = (StructureExporterIface) MarvinModule.load(
                "beldetia.formats.StructureExporterUtil");
        return exporter.exportToFormat(this, exportFormat);
    }

    /**
     * Convert this molecule to an array of bytes in the binary <code>exportFormat</code>
     * format.
     *
     * @param exportFormat format of the molecule that is intended to convert
     * @return the corresponding array of <code>byte</code>s stucturing the molecule
     * @exception IOException If any error occurs during export.
     * @deprecated see {@link beldetia.formats.StructureExporterUtil}
     */
    @Deprecated
	public final byte[] exportToBinFormat(String exportFormat)
        throws IOException
    {
        StructureExporterIface exporter = (StructureExporterIface) MarvinModule.load(
                "beldetia.formats.StructureExporterUtil");
        return exporter.exportToBinFormat(this, exportFormat);
    }

    /**
     * Convert this molecule to a java native <code>Object</code> in the
     * <code>exportFormat</code> format.
     *
     * @param exportFormat format of the molecule that is intended to convert
     * @return the exported java object
     * @exception IOException If any I/O error occurs during export
     * @deprecated see {@link beldetia.formats.StructureExporterUtil}
     */
    @Deprecated
	public Object exportToObject(String exportFormat) throws IOException {
        StructureExporterIface exporter = (StructureExporterIface) MarvinModule.load(
                "beldetia.formats.StructureExporterUtil");
        return exporter.exportToObject(this, exportFormat);
    }

    /**
     * Returns the page settings of the document.
     * @return PageSettings instance
     */
    public PageSettings getPageSettings() {
        return pageSettings;
    }

    /**
     * Sets the page settings of the document.
     * @param psSettings The new pageSettings to set.
     */
    public void setPageSettings(PageSettings psSettings) {
        pageSettings = psSettings;
    }

    // ------------------------------------------------------------ serializing object

    /** Write this object to the given <code>ObjectOutputStream</code> */
    private void writeObject(ObjectOutputStream out) throws IOException {
        // Write format, read back by readObject in exactly this order: version byte 4, property
        // container, object count, each object, index of the main structure, input format, start
        // and end positions, highlighted indexes, an int of flag bits, then one optional block per
        // set bit. Any change to this sequence needs a new version number and a matching branch in
        // readObject.
        serializing = true;
        int flags = 0;

        // basic fields
        out.writeByte(4);
        propertyContainer.writeExternal(out);
        int len = getObjectCount();

        out.writeInt(len);
        int idxOfMain = -1;
        for (int i = 0; i < len; i++) {
            MObject mobj = getObject(i);
            out.writeObject(mobj);
            if (mobj == mainMChemicalStruct) {
                idxOfMain = i;
            }
        }
        // -1 when no top-level object is the main structure, for example after the main structure
        // was removed.
        out.writeInt(idxOfMain);

        out.writeObject(inputFormat);
        out.writeLong(fileStartPosition);
        out.writeLong(fileEndPosition);

        // store highlighted
        len = highlightedObjects == null ? 0 : highlightedObjects.size();
        out.writeInt(len);
        for (int i = 0; i < len; i++) {
            // indexOf returns the list position for a top-level object, or a position past the
            // top-level count for an object embedded in the main graph.
            out.writeInt(indexOf(highlightedObjects.get(i)));
        }

        // Flag bits: 1 selection container, 2 atom color sets, 4 bond color sets, 8 atom fonts, 16
        // bond thickness, 32 page settings. Extra label sets, cached Color objects, checker marks,
        // focus, the dragged object and the GUI property container are never written.
        if (objectContainingSelection != null) {
            flags |= 1;
        }
        if (atomSetColorMode != null) {
            flags |= 2;
        }
        if (bondSetColorMode != null) {
            flags |= 4;
        }
        if (atomSetFonts != null) {
            flags |= 8;
        }
        if (bondSetThickness != null) {
            flags |= 16;
        }
        if (pageSettings != null) {
            flags |= 32;
        }
        out.writeInt(flags);

        // atom flags
        if ((flags & 1) != 0) {
            out.writeObject(objectContainingSelection);
        }

        if ((flags & 2) != 0) {
            // The block length comes from the mode array, and each entry writes its RGB and then
            // its mode. atomSetRGBs must therefore be at least as long as atomSetColorMode.
            len = atomSetColorMode.length;
            out.writeInt(len);
            for (int i = 0; i < len; i++) {
                out.writeInt(atomSetRGBs[i]);
                out.writeByte(atomSetColorMode[i]);
            }
        }

        // bond flags
        if ((flags & 4) != 0) {
            len = bondSetColorMode.length;
            out.writeInt(len);
            for (int i = 0; i < len; i++) {
                out.writeInt(bondSetRGBs[i]);
                out.writeByte(bondSetColorMode[i]);
            }
        }

        if ((flags & 8) != 0) {
            len = atomSetFonts.length;
            out.writeInt(len);
            for (int i = 0; i < len; i++) {
                out.writeObject(atomSetFonts[i]);
            }
        }

        if ((flags & 16) != 0) {
            len = bondSetThickness.length;
            out.writeInt(len);
            for (int i = 0; i < len; i++) {
                out.writeDouble(bondSetThickness[i]);
            }
        }

        // page settings
        if ((flags & 32) != 0) {
            pageSettings.writeExternal(out);
        }
        // Reset so that isBeingSerialized reports false once writing has finished.
        serializing = false;
        // temporary objects are never serialized
    }

    /** Reads an document object from the given stream. */
    private void readObject(ObjectInputStream in)
        throws ClassNotFoundException, IOException
    {
        // Versions 2 to 4 are accepted. Version 2 has no property container block. Versions below
        // 4 store the flags as a single byte and store no color modes, so the modes are derived
        // from the RGB values.
        byte ver = in.readByte(); // version
        if (ver < 2) {
            throw new IOException("Cannot deserialize " +
                                  "document stored in obsolete format (" + ver + ")");
        } else if (ver > 4) {
            throw new IOException(
                    "Cannot deserialize " + "document with future version (" +
                    ver + ")");
        }
        property = new Prop();
        propertyContainer = new MPropertyContainer();
        if (ver > 2) {
            propertyContainer.readExternal(in);
        }
        // basic fields
        int numObjects = in.readInt();
        objects = new ArrayList();
        for (int i = 0; i < numObjects; i++) {
            // Each object goes through addObject, so structures and movie molecules get their
            // document link set just as when a document is built by hand.
            addObject((MObject) in.readObject());
        }
        int idxOfMain = in.readInt();
        // The main structure is reassigned from the stored index only after all objects are in,
        // overriding whatever addObject picked along the way. A stored -1 leaves the choice made
        // by addObject.
        if (idxOfMain >= 0) {
            mainMChemicalStruct = (MChemicalStruct) objects.get(idxOfMain);
        }

        inputFormat = (String) in.readObject();
        fileStartPosition = in.readLong();
        fileEndPosition = in.readLong();

        // read highlighted
        int len = in.readInt();
        // Null rather than an empty list when nothing was highlighted, which matches the
        // convention kept by unhighlight.
        highlightedObjects = len != 0 ? new ArrayList() : null;
        for (int i = 0; i < len; i++) {
            int idx = in.readInt();
            // The index was produced by indexOf at write time and is resolved here against the
            // same combined numbering of top-level and embedded objects.
            highlightedObjects.add(getConnectedObject(idx));
        }

        // read flags
        int flags;
        if (ver < 4) {
            // readByte sign-extends into the int, but only the low flag bits 1 to 32 are tested
            // below.
            flags = in.readByte(); // retval signExtended to integer
        } else {
            flags = in.readInt();
        }
        if ((flags & 1) != 0) {
            objectContainingSelection = (MObject) in.readObject();
        }
        if ((flags & 2) != 0) {
            len = in.readInt();
            atomSetColorMode = new byte[len];
            atomSetRGBs = new int[len];
            for (int i = 0; i < len; i++) {
                int rgb = in.readInt();
                atomSetRGBs[i] = rgb;
                byte mode;
                // Example: a stored rgb of -1 becomes SETCOLOR_DEFAULT, and 0x00FF00 becomes
                // SETCOLOR_SPECIFIED.
                if (ver < 4) { // rgb of -1 was the default type; others were specified
                    mode = (byte)(rgb == -1 ? SETCOLOR_DEFAULT : SETCOLOR_SPECIFIED);
                } else {
                    mode = in.readByte();
                }
                atomSetColorMode[i] = mode;
            }
        }
        if ((flags & 4) != 0) {
            len = in.readInt();
            bondSetColorMode = new byte[len];
            bondSetRGBs = new int[len];
            for (int i = 0; i < len; i++) {
                int rgb = in.readInt();
                bondSetRGBs[i] = rgb;
                byte mode = ver < 4 ?
                            (byte) (rgb == -1 ? SETCOLOR_DEFAULT :
                                                SETCOLOR_SPECIFIED) :
                            in.readByte();
                bondSetColorMode[i] = mode;
            }
        }

        if ((flags & 8) != 0) {
            len = in.readInt();
            atomSetFonts = new MFont[len];
            for (int i = 0; i < len; i++) {
                atomSetFonts[i] = (MFont) in.readObject();
            }
        }

        if ((flags & 16) != 0) {
            len = in.readInt();
            bondSetThickness = new double[len];
            for (int i = 0; i < len; i++) {
                bondSetThickness[i] = in.readDouble();
            }
        }

        // page settings
        if ((flags & 32) != 0) {
            // When bit 32 is clear, pageSettings stays null after deserialization, because
            // transient fields are not restored.
            pageSettings = new PageSettings();
            pageSettings.readExternal(in);
        }
    }


    /** The guiProperties are not stored in the MDocument */
    public void setGUIPropertyContainer(MPropertyContainer guiPropertyContainer) {
        this.guiPropertyContainer = guiPropertyContainer;
    }
    
    /**
     * The guiProperties are not stored in the MDocument
     * @deprecated use {@link #setGUIPropertyContainer(MPropertyContainer)}
     * @param guiPropertyContainer the GUI property container
     */
    @Deprecated
    public void setGUIProperyContainer(MPropertyContainer guiPropertyContainer) {
        this.setGUIPropertyContainer(guiPropertyContainer);
    }

    /** The guiProperties are not stored in the MDocument */
    public MPropertyContainer getGUIPropertyContainer() {
        return guiPropertyContainer;
    }

    /**
     * Returns the smallest free atom set index, or 1 if there is none.
     */
    public int getFreeAtomSetIndex() {
        int count = 1; //reserve for label set
        // Scanning starts at 1. With no sets, or with no free slot, 1 is returned even if it is in
        // use. Example: sets 1 to 3 colored and 4 empty gives 4.
        for (int i = count; i < getAtomSetSize(); i++) {
            if (getAtomSetColor(i) == null && getAtomSetRGB(i) == -1 &&
                getAtomSetColorMode(i) == MDocument.SETCOLOR_DEFAULT &&
                getAtomSetFont(i) == null) {
                // a free index has no color, no rgb, default color mode
                // and no font
                count = i;
                break;
            }
        }
        return count;
    }

    /**
     * Returns the smallest free bond set index, or 1 if there is none.
     */
    public int getFreeBondSetIndex() {
        int count = 1; //default value for thickness
        // Same rule as getFreeAtomSetIndex, with zero thickness as part of a free slot.
        for (int i = count; i < getBondSetSize(); i++) {
            if (getBondSetColor(i) == null && this.getBondSetRGB(i) == -1 &&
                getBondSetColorMode(i) == MDocument.SETCOLOR_DEFAULT &&
                getBondSetThickness(i) == 0.0) {
                // a free index has no color, no rgb, default color mode
                // and zero thickness
                count = i;
                break;
            }

        }
        return count;
    }

    /**
     * Removes all color information from molecules.
     * Remove any existing color and sets.
     */
    public void removeColorsFromMolecules() {
        // Only top-level structures are handled; movie molecules keep their set indexes.
        for (final MObject object : objects) {
            if (object instanceof MChemicalStruct) {
                removeColorsFromMolecule(((MChemicalStruct) object).getMoleculeGraph());
            }
        }

        removeColorSets();
    }

    /**
     * Atoms, bonds, S-group atoms and bonds, and superatoms are all reset to set 0.
     */
    private void removeColorsFromMolecule(MoleculeGraph molecule) {
        removeAtomColors(molecule.getAtomArray());
        removeBondColors(molecule.getBondArray());
        if (molecule instanceof Molecule) {
            for (final Sgroup sgroup : ((Molecule) molecule).getSgroupArray()) {
                removeAtomColors(sgroup.getAtomArray());
                removeBondColors(sgroup.getBondArray());
                if (sgroup instanceof SuperatomSgroup) {
                    removeAtomColors(((SuperatomSgroup) sgroup).getSuperAtom());
                }
            }
        }
    }

    private static void removeAtomColors(MolAtom... atoms) {
        for (final MolAtom atom : atoms) {
            atom.setSetSeq(0);
            atom.setExtraLabelSetSeq(0);
        }
    }

    private static void removeBondColors(MolBond... bonds) {
        for (final MolBond bond : bonds) {
            bond.setSetSeq(0);
        }
    }

    /**
     * Unlike clearSets, the atom fonts, the bond thickness and the label fonts are kept.
     */
    private void removeColorSets() {
        atomSetColorMode = null;
        bondSetColorMode = null;

        atomSetRGBs = null;
        bondSetRGBs = null;
        atomSetColors = null;
        bondSetColors = null;

        extraLabelSetColorMode = null;
        extraLabelSetRGBs = null;
    }

    /**
     * Stores a key-value pair in this document. Currently, one key may be bound
     * only with one value. The stored pairs are not serialized.
     * If a value was already bount to the key, the old one is replaced.
     * @param key Unique object identifier
     * @param value the stored object
     */
    void storeTemporayObject(String key, MDocumentCloneable value) {
        // The map is created lazily, and a second value for the same key replaces the first.
        if (temporaryObjects == null) {
            temporaryObjects = new HashMap();
        }
        temporaryObjects.put(key, value);
    }

    /**
     * Removes a pair from this document
     * @param key identifier of the object to remove
     */
    void removeTemporaryObject(String key) {
        if (temporaryObjects != null) {
            temporaryObjects.remove(key);
        }
    }

    /**
     * Returns an object stored earlier in ths document
     * @param key identifier of the stored object
     * @return the object or null if no object is stored with this key
     */
    MDocumentCloneable getTemporaryObject(String key) {
        return (temporaryObjects == null)
                    ? null
                    : temporaryObjects.get(key);
    }
    
    // -------  Functions for electronContainers

    /**
     * Removes all electronContainer objects belonging to a MolAtom
     * @param atom the atom from the main MoleculeGraph object of the document
     */
    public void removeElectronsOf(MolAtom atom) {
        List electrons = null;

        // Only the main structure's containers are removed, walking backwards through the returned
        // list.
        if ((getMChemicalStruct() != null) &&
            ((electrons = getMChemicalStruct().getElectronContainersOf(atom)) != null)) {
            for (int i = electrons.size() - 1; i >= 0; i--) {
               removeObject((MObject) electrons.get(i));
            }
        }
    }
    
    public static void fixElectronContainers(MDocument doc, boolean considerPairProp, boolean considerPairs) {
        // Does nothing for a null document, structure or graph.
        if (doc != null && doc.getMChemicalStruct() != null && doc.getMChemicalStruct().getMoleculeGraph() != null) {
            MoleculeGraph mg = doc.getMChemicalStruct().getMoleculeGraph().getGraphUnion();
            for (MolAtom atom : mg.getAtomArray()) {
                int pairs = 0;
                int radicals = 0;
                int maxPairs;
                // 0 when considerPairs is false, so every lone pair of the atom is removed.
                int allowedPairs = countPossibleLonePairs(considerPairProp, considerPairs, mg, atom);
                
                // getAllObjects returns a new list, so removing objects inside this loop does not
                // disturb the iteration.
                for (MObject e : doc.getAllObjects()) {
                    if (e instanceof MElectronContainer) {
                       // Containers whose atom is not in the graph are removed. This check repeats
                       // for every atom.
                       if (!mg.contains(((MElectronContainer)e).getAtom())) {
                            doc.removeObject(e);
                        } else {
                            if (((MElectronContainer)e).getAtom() == atom) {
                                if (((MElectronContainer)e).isLonePair()) {
                                    // Lone pairs are counted in the order they are met, and those
                                    // beyond the allowed count are removed. Example: 2 allowed and
                                    // 3 present removes the third.
                                    pairs++;
                                    if (pairs > allowedPairs) {
                                        doc.removeObject(e);
                                    }
                                } else if (((MElectronContainer)e).isRadical()) {
                                    // Radicals are counted by points. Example: a radical count of
                                    // 1 with two one-point containers removes the second.
                                    radicals += ((MElectronContainer)e).getPointCount();
                                    maxPairs = atom.getRadicalCount();
                                    if (radicals > maxPairs) {
                                       doc.removeObject(e);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            
            for (MObject o : doc.getAllObjects()) {
                if (o instanceof MEFlow) {
                    MEFlow flo = (MEFlow)o;
                    if (flo.sourceIsAtom()) {
                        // For an atom-sourced flow, maxPairs is the number of the source atom's
                        // containers minus 1.
                        int maxPairs = 0;
                        if (doc.getMChemicalStruct().getElectronContainersOf(flo.getSourceAtom()) != null) {
                            maxPairs = doc.getMChemicalStruct().getElectronContainersOf(flo.getSourceAtom()).size() - 1;
                        }
                        
                        // A flow without a base container gets one when its source atom has at
                        // least two containers.
                        if (maxPairs != 0 && flo.getBaseElectronContainerIndex() < 0) {
                            flo.setBaseElectronContainer(flo.getSourceAtom(), doc);
                        }
                        // Without such containers, the count is estimated from possible lone pairs
                        // plus radical containers.
                        if (maxPairs == 0) {
                            maxPairs = countPossibleLonePairs(considerPairProp, considerPairs, mg, flo.getSourceAtom())+
                                radToPossibleContainer(flo.getSourceAtom()); 
                        }
                        
                        if ((maxPairs > 0) && (flo.getBaseElectronContainerIndex() <= maxPairs && flo.getBaseElectronContainerIndex() < 0)) {
                        }
                    }
                }
            }
        }
    }
    
    private static int radToPossibleContainer(MolAtom atom) {
        // Radical codes 6 and 7 map to 1 and 2 containers; every other code uses
        // getRadicalCount().
        if (atom.getRadical() == 6) {
            return 1;
        } else if (atom.getRadical() == 7) {
            return 2;
        } else {
            return atom.getRadicalCount();
        }
    }
    
    private static int countPossibleLonePairs(boolean considerPairProp, boolean considerPairs, MoleculeGraph mg, MolAtom atom) {
        int ret = 0;
        // Returns 0 unless considerPairs is set. considerPairProp chooses the graph's lone pair
        // count over the atom's electron property.
        if (considerPairs) {
           ret = considerPairProp ? mg.getLonePairCount(mg.indexOf(atom)): atom.getElectronProp();
        }
        return ret;
    }
    
    public boolean hasExplicitLonePairs() {
        // Only top-level objects are checked. A container of any kind counts if its atom has a
        // non-zero electron property.
        for(MObject o: objects) {
            if (o instanceof MElectronContainer && 
            ((MElectronContainer)o).getAtom().getElectronProp() != 0) return true;
        }
        return false;
    }
    
    public int getExplicitLonePairCount() {
        int ret = 0;
        // Counts the same containers as hasExplicitLonePairs, top-level only.
        for(MObject o: objects) {
            if (o instanceof MElectronContainer && 
            ((MElectronContainer)o).getAtom().getElectronProp() != 0) ret++;
        }
        return ret;
    }

    public int getLonePairCount() {
        int ret = 0;
        for(MObject o: objects) {
            if (o instanceof MElectronContainer && 
            ((MElectronContainer)o).isLonePair()) ret++;
        }
        return ret;
    }
    
    public boolean hasRadicals() {
        for(MObject o: objects) {
            if (o instanceof MElectronContainer && 
            ((MElectronContainer)o).isRadical()) return true;
        }
        return false;
    }
    
    public int getRadicalCount() {
        int ret = 0;
        for(MObject o: objects) {
            if (o instanceof MElectronContainer) {
                MElectronContainer e = (MElectronContainer) o;
                if (e.isRadical()) {
                    // Radicals are summed by points, not by containers.
                    ret += e.getPointCount();
                }
            }
        }
        return ret;
    }
    
    public boolean hasElectrons() {
        for (MObject o : objects) {
            if (o instanceof MElectronContainer) {
                return true;
            }
        }
        return false;
    }
    
    public int getElectronCount() {
        int ret = 0;
        for(MObject o: objects) {
            if (o instanceof MElectronContainer) {
                ret += ((MElectronContainer)o).getPointCount();
            }
        }
        return ret;
    }
}
