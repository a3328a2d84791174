/*
 * Holds the display settings a molecule painter reads while drawing. Most on/off and enumerated
 * options are packed as bit fields into two ints, dispopts and dispoptsExt, and synchronized
 * accessors mask and shift the relevant bits. Per-set palettes of colors, fonts and line
 * thicknesses, indexed by atom or bond set number, are consulted only after the document's own
 * per-set values, so a document setting wins. Color and shade lookups combine those palettes with
 * a ColorCollection chosen by background color and cached in a lock-counted map. Static helpers
 * convert between point sizes, C-C bond length units and screen-resolution-corrected scales.
 */
package beldetia.marvin.paint.internal;

import beldetia.marvin.io.formats.dictionaries.Dictionaries;
import beldetia.marvin.modules.Threedim;
import beldetia.marvin.paint.DispOptConsts;
import beldetia.marvin.paint.constants.AnyBondStyle;
import beldetia.marvin.paint.constants.CoordinateBondOnMulticenterStyle;
import beldetia.marvin.paint.constants.CoordinateBondStyle;
import beldetia.marvin.paint.constants.RenderingStyle;
import beldetia.marvin.paint.internal.fontsettings.FontSettings;
import beldetia.marvin.paint.internal.fontsettings.FontSettingsFactory;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.graphics.MFont;
import beldetia.struc.sgroup.AminoAcidSgroup;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.util.StringUtil;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Display options shared by molecule painters.
 */
public class MolPainterCommon implements DispOptConsts, Serializable, Cloneable {

    private static final long serialVersionUID = 9050050555856708244L;

    public static final String DEFAULT_FONT_FAMILY = "SansSerif"; 

    /**
     * Base font at 10 pt, the same as BASE_FONT_SIZE; the no-argument constructor builds the
     * initial baseFontSettings from it.
     */
    public static final Font    DEFAULT_BASE_FONT = new Font(DEFAULT_FONT_FAMILY, Font.PLAIN, 10);
    public static final int BASE_FONT_SIZE            = 10;
    static final int BASE_SMALL_FONT_SIZE            = 8;
    static final int BASE_LABEL_FONT_SIZE            = 8;
    public static final int BASE_BIG_FONT_SIZE        = 16;

    public static final double DEFAULT_BOLD_BOND_WIDTH = 5.0;
    /**
     * Stored in C-C bond length units; getBondSpacing multiplies it by 1.54 before handing it out.
     */
    public static final double DEFAULT_BOND_SPACING = 0.18;
    public static final double DEFAULT_BOND_HASH_SPACING = 0.15;
    public static final double DEFAULT_WIRE_THICKNESS = 0.064;
    public static final double DEFAULT_STICK_THICKNESS = 0.1;
    public static final double DEFAULT_BALL_RADIUS = 0.5;

    /**
     * Equal to 1 << 6, the value of the two color-scheme bits (mask 0xc0) that getColor maps to
     * coloring by atomic number.
     */
    public static final int DEFAULT_COLOR_SCHEME = 64;
    /**
     * Fog levels on a 0 to 100 scale; fogFactor starts at MEDIUM_FOG and setDepthCueEnabled(false)
     * resets it to 0.
     */
    public static final int NO_FOG = 0;
    public static final int WEAK_FOG = 33;
    public static final int MEDIUM_FOG = 66;
    public static final int STRONG_FOG = 100;

    private boolean aminoAcidBondColoringEnabled = true;

    /**
     * isAtomNumbersVisible treats any value above 0 as visible, and setAtomNumbersVisible writes
     * only 1 or 0.
     */
    private int atomNumberingType = 0;
    /**
     * Initially references ColorCollection.ALL_ATOMSET_COLORS. Only if an
     * atom set color is changed, will it be replaced by a newly allocated
     * copy.
     */
    Color[][]      atomSetColors;
    /**
     * atomSetFonts (like {atom|bond}SetColors) is an array of user-defined Font
     * objects assignable to an atom set. For each set number, the corresponding
     * element can be null, representing a font definition which inherits family and
     * style from baseFontSettings.
     */
    private Font[] atomSetFonts;
    private boolean onButton = false;
    private double boldBondWidth = DEFAULT_BOLD_BOND_WIDTH;
    private double bondSpacing = DEFAULT_BOND_SPACING;
    private double bondHashSpacing = DEFAULT_BOND_HASH_SPACING;
    /**
     * Indexed by bond set number and sized 64 by the no-argument constructor; an entry of 0 means
     * no local thickness is set.
     */
    private double[] bondSetLineThicknesses; // in pts
    /**
     * Same two-row layout and copy-on-first-write rule as atomSetColors: row 0 serves dark
     * backgrounds and row 1 light ones.
     */
    Color[][]      bondSetColors;
    private double stickThickness = DEFAULT_STICK_THICKNESS;
    private double wireThickness = DEFAULT_WIRE_THICKNESS;
    private double ballRadius = DEFAULT_BALL_RADIUS;
    private boolean attachmentPointsVisible = true;
    
    private Color multipageMarginColor;
    
    /**
     * Preallocated buffers; both constructors fill every slot of scratchPoints with a DPoint3, so
     * readers never meet a null.
     */
    DPoint3[]      scratchPoints    = new DPoint3[5];
    double[]       scratchDepths    = new double[3];
    
    private FontSettings baseFontSettings;
    private boolean errorVisible              = false;
    private boolean valenceErrorVisible = true;
    private boolean valenceErrorVisibleInView = false;
    
    private boolean zeroBasedAtomIndexing = false;
    
    /** dispopts holds all the display preferences */
    private int dispopts = 335544662;

    /**
     * Not a bit in dispoptsExt; the deprecated depth-cue toggle zeroes it on disable but never
     * restores it.
     */
    private int fogFactor = MEDIUM_FOG;
    
    /**
     * The initializer names DEFAULT_BOND_LENGTH, declared further down; being a compile-time
     * constant it is already 28.0 here. getBondLengthScaleModifier divides the current value by
     * that default.
     */
    private double bondLength = DEFAULT_BOND_LENGTH;
    /**
     * Cache of one ColorCollection per background color, filled by reuseColorCollection and pruned
     * by removeColorCollectionFromMap.
     */
    Map<Color, ColorCollection> colorCollections;
   
    /** dispoptsExt holds additional display preferences */
    private int dispoptsExt = 1216;
    
    /** invisibleSets holds the list of currently invisible sets */
    public long invisibleSets = 0L;

    private boolean aminoAcidMode = false;
    private boolean mpVisible;
    // whether the setting to use transparent background in PNG export or not 
    private boolean pngTransparency;
    
    public static final double DEFAULT_SCREEN_RESOLUTION = 72;
    
    
    public static final double DEFAULT_MARGIN = 10.;
    public static final double DEFAULT_SCALE = 18;
    public static final double DEFAULT_ATOM_SIZE = 5.0 / 14.0;
    
    /**
     * Ratio of the screen's dots per inch to 72. In a headless environment the toolkit is not
     * queried and the ratio is 1. For example, a 96 dpi screen gives 96 / 72 ≈ 1.333, which makes
     * DEFAULT_PAINT_SCALE 1.333 × 18 = 24.
     */
    private static final double SCREEN_RESOLUTION_CORRECTION = GraphicsEnvironment.isHeadless() ? 
   																 1 : //get defaultToolKit won't work, just use the jtk style size
   																 Toolkit.getDefaultToolkit().getScreenResolution() / DEFAULT_SCREEN_RESOLUTION;
    public static final double DEFAULT_PAINT_SCALE = SCREEN_RESOLUTION_CORRECTION * DEFAULT_SCALE;
    public static final double DEFAULT_BOND_LENGTH = 28.0;
    
    /**
     * Starts from the shared ColorCollection set tables rather than copies. setAtomSetColor and
     * setBondSetColor swap in private copies on the first change, and clearSetPalette points back
     * at the shared tables. The font and thickness arrays each hold 64 entries.
     */
    public MolPainterCommon() {
        baseFontSettings = FontSettingsFactory.buildFromGraphicalFonts(DEFAULT_BASE_FONT, null);
        atomSetFonts = new Font[64];
        bondSetLineThicknesses = new double[64];
        // Each slot gets its own DPoint3 instance.
        for (int i = 0; i < scratchPoints.length; i++) {
            scratchPoints[i] = new DPoint3();
        }
        atomSetColors = ColorCollection.ALL_ATOMSET_COLORS;
        bondSetColors = ColorCollection.ALL_BONDSET_COLORS;
        multipageMarginColor = Color.lightGray;
        colorCollections = new HashMap<Color, ColorCollection>();
    }

    /**
     * Bond thicknesses and both color tables are copied row by row, so later set changes on either
     * object do not reach the other. ColorCollection instances are put into the new map by
     * reference, so both painters share them and their lock state.
     */
    public MolPainterCommon(MolPainterCommon other) {
        baseFontSettings = other.baseFontSettings;
        atomSetFonts = new Font[other.atomSetFonts.length];
        bondSetLineThicknesses = new double[other.bondSetLineThicknesses.length];
        System.arraycopy(other.bondSetLineThicknesses, 0, bondSetLineThicknesses, 0, other.bondSetLineThicknesses.length);
        atomSetColors = new Color[other.atomSetColors.length][];
        for (int i = 0; i < other.atomSetColors.length; i++) {
            atomSetColors[i] = new Color[other.atomSetColors[i].length];
            System.arraycopy(other.atomSetColors[i], 0, atomSetColors[i], 0, other.atomSetColors[i].length);
        }
        bondSetColors = new Color[other.bondSetColors.length][];
        for (int i = 0; i < other.bondSetColors.length; i++) {
            bondSetColors[i] = new Color[other.bondSetColors[i].length];
            System.arraycopy(other.bondSetColors[i], 0, bondSetColors[i], 0, other.bondSetColors[i].length);
        }
        // Relies on both scratchPoints arrays having the same length, 5 from the field
        // initializer.
        for (int i = 0; i < other.scratchPoints.length; i++) {
            scratchPoints[i] = new DPoint3(other.scratchPoints[i]);
        }
        multipageMarginColor = other.multipageMarginColor;
        colorCollections = new HashMap<Color, ColorCollection>();
        Iterator<Color> keyIter = other.colorCollections.keySet().iterator();
        while (keyIter.hasNext()) {
        	Color c = keyIter.next();
        	ColorCollection cc = other.colorCollections.get(c);
        	colorCollections.put(c, cc);
        }
        bondLength = other.bondLength;
        boldBondWidth = other.boldBondWidth;
        marginSize = other.marginSize;
    }
    
    @Override
    public MolPainterCommon clone() {
    	return new MolPainterCommon(this);
    }
    
    /**
     * A document color mode of 2 returns null, meaning "no set color", which lets getColor fall
     * through to the color scheme. Otherwise a document color wins. Without one, the local palette
     * row supplies it, with setNo wrapped by modulo: on a 64-entry row, set 70 would read entry 6.
     */
    public Color getAtomSetColor(int setNo, MDocument doc, ColorCollection cc) {
        Color result = null;
        if (doc != null) {
        	if (doc.getAtomSetColorMode(setNo) == 2) {
        		return null;
        	}
            result = doc.getAtomSetColor(setNo);
        }
        // Row 1 is used when the collection reports a light background, row 0 for a dark one.
        int cs = cc.isLight() ? 1 : 0;
        return result != null ? result : atomSetColors[cs][setNo % atomSetColors[cs].length];
    }

    /**
     * A document set font overrides the local atomSetFonts entry. With no document neither is
     * consulted, and only the peptide rule can supply a font. A found font is resized by scale /
     * DEFAULT_SCALE, so a 12 pt font at scale 36 becomes 24 pt. When no font is found, the
     * passed-in fontSettings is returned unchanged.
     */
    public synchronized FontSettings getAtomSetFontSettings(MolAtom atom, MDocument doc, double scale, Graphics2D g2, FontSettings fontSettings) {
        Font result = null;
        if (doc != null) {
            MFont font = doc.getAtomSetFont(atom.getSetSeq());
            result = font != null ? font.getAWTFont() :  atomSetFonts[atom.getSetSeq() % atomSetFonts.length];
        }
        
        result = getFontForPeptideIfPeptide(this, atom, result);
        FontSettings ret = fontSettings;
        if (result != null) {
            ret = FontSettingsFactory.buildFromGraphicalFonts(result.deriveFont(result.getSize2D() * (float) (scale / DEFAULT_SCALE)), g2);
        }
        return ret;
    }

    /**
     * The base font is derived at ptSize × scale points, capped at 1200. For example, 0.5 × 18
     * gives 9 pt, while 100 × 18 is clamped to 1200.
     */
    public FontSettings getFontSettingsFor(double ptSize, double scale, Graphics2D g2) {
    	 Font f = getBaseFontSettings().getFont();
    	 float f2 = (float)(ptSize * scale);
    	 f = f.deriveFont(f2 > 1200 ? 1200 : f2);
    	 return FontSettingsFactory.buildFromGraphicalFonts(f, g2);
    }

    
    /**
     * setNo must lie in 0..length-1 (64 after construction), otherwise an
     * ArrayIndexOutOfBoundsException is thrown; the getter instead wraps the number. The array is
     * replaced by a copy before the write, so the change lands in a fresh array object.
     */
    public synchronized void setAtomSetFont(int setNo, Font font) {
        Font[] newFontSet = new Font[atomSetFonts.length];
        System.arraycopy(atomSetFonts, 0, newFontSet, 0, newFontSet.length);
        atomSetFonts = newFontSet;
        atomSetFonts[setNo] = font;
    }
    
    /**
     * Returns the bond set line thickness in pt
     * @param setNo an integer
     * @param doc the MDocument containing the molecule
     * @return a double
     */
    public synchronized double getBondSetLineThickness(int setNo, MDocument doc) {
        double result = 0;
        if (doc != null) {
            result = doc.getBondSetThickness(setNo);
        }
        // A document thickness of 0 counts as unset and falls back to the local entry, wrapped by
        // modulo. That entry is itself 0 unless setBondSetLineThickness stored a value.
        return result != 0 ? result : bondSetLineThicknesses[setNo % bondSetLineThicknesses.length];
    }
    
    /**
     * Sets the bond set line thickness in pt
     * @param setNo an integer
     * @param lineThickness a double
     */
    public synchronized void setBondSetLineThickness(int setNo, double lineThickness) {
        // Copies before writing, like setAtomSetFont, with the same requirement that setNo lies
        // inside the array.
        double[] newBondSetLineThicknesses = new double[bondSetLineThicknesses.length];
        System.arraycopy(bondSetLineThicknesses, 0, newBondSetLineThicknesses, 0,
                newBondSetLineThicknesses.length);
        bondSetLineThicknesses = newBondSetLineThicknesses;
        bondSetLineThicknesses[setNo] = lineThickness;
    }
    
    /**
     * On the first change the shared ColorCollection table is copied into a private two-row table,
     * so the shared one is never written. The same color goes into both the dark and the light
     * row. The change test runs before the overwrite, so the result is true if either row held a
     * different color; null against null counts as unchanged.
     */
    public boolean setAtomSetColor(int setNo, Color color) {
        if (atomSetColors == ColorCollection.ALL_ATOMSET_COLORS) {
            int sz = atomSetColors[0].length;
            Color[][] newAtomSetColors = new Color[2][sz];
            System.arraycopy(atomSetColors[0], 0, newAtomSetColors[0], 0, sz);
            System.arraycopy(atomSetColors[1], 0, newAtomSetColors[1], 0, sz);
            atomSetColors = newAtomSetColors;
        }
        boolean changed = isAtomSetColorChanged(color, setNo);
        atomSetColors[0][setNo] = color;
        atomSetColors[1][setNo] = color;
        return changed;
    }

	/**
	 * Uses equals rather than identity, so a distinct Color object with the same RGB and alpha is
	 * not a change.
	 */
	private boolean isAtomSetColorChanged(Color color, int setNo) {
		return (atomSetColors[0][setNo] == null ? color != null : !atomSetColors[0][setNo].equals(color)) ||
				(atomSetColors[1][setNo] == null ? color != null : !atomSetColors[1][setNo].equals(color));
	}

	/**
	 * The same null-aware comparison as isAtomSetColorChanged, applied to the bond table.
	 */
	private boolean isBondSetColorChanged(Color color, int setNo) {
		return (bondSetColors[0][setNo] == null ? color != null : !bondSetColors[0][setNo].equals(color)) ||
				(bondSetColors[1][setNo] == null ? color != null : !bondSetColors[1][setNo].equals(color));
	}
    
    /**
     * Sets the bond set color
     * @param setNo an integer
     * @param color a color
     */
    public boolean setBondSetColor(int setNo, Color color) {
        // Copy-on-first-write as in setAtomSetColor; the shared bond table stays untouched.
        if (bondSetColors == ColorCollection.ALL_BONDSET_COLORS) {
            int sz = bondSetColors[0].length;
            Color[][] newBondSetColors = new Color[2][sz];
            System.arraycopy(bondSetColors[0], 0, newBondSetColors[0], 0, sz);
            System.arraycopy(bondSetColors[1], 0, newBondSetColors[1], 0, sz);
            bondSetColors = newBondSetColors;
        }
        boolean changed = isBondSetColorChanged(color, setNo);
        bondSetColors[0][setNo] = color;
        bondSetColors[1][setNo] = color;
        return changed;
    }

    /**
     * Mirrors getAtomSetColor for bonds: document mode 2 yields null, a document color wins, and
     * otherwise the local row for the background lightness is used, with setNo wrapped.
     */
    public Color getBondSetColor(int setNo, MDocument doc, ColorCollection cc) {
        Color result = null;
        if (doc != null) {
        	if (doc.getBondSetColorMode(setNo) == 2) {
        		return null;
        	}
            result = doc.getBondSetColor(setNo);
        }
        int cs = cc.isLight() ? 1 : 0;
        return result != null ? result : bondSetColors[cs][setNo % bondSetColors[cs].length];
    }
    
    /**
     * Sets the extra label set colors
     * @param setNo an integer
     * @param color a color
     * @deprecated has no effect
     */
    @Deprecated
    public synchronized void setExtraLabelSetColors(int setNo, Color color) {
    }
    
    /**
     * A null atom gets elemColors[0]. With set coloring on, a non-null set color wins. Otherwise
     * bits 6 and 7 of dispopts pick the scheme: 64 colors by atomic number, 128 by residue type
     * and 192 by residue sequence, while 0 falls back to elemColors[0]. For example, the "atomset"
     * scheme leaves those bits 0, so atoms without a set color get elemColors[0].
     */
    public synchronized Color getColor(MolAtom a, MDocument doc, ColorCollection cc) {
        if (a == null) {
            return cc.elemColors[0];
        }

        if (isSetColoringEnabled()) {
            Color cr = getAtomSetColor(a.getSetSeq(), doc, cc);
            if (cr != null) {
                return cr;
            }
        }
        switch (getDispopts() & 0xc0) {
        case 64:
            return cc.getElemColor(a.getAtno());
        case 128:
            return cc.getResidueTypeColor(a.getResidueType());
        case 192:
            return cc.getResidueSeqColor(a.getResidueSeq());
        default:
            return cc.elemColors[0];
        }
    }

    /**
     * Shades come from the collection for whatever color getColor resolves, so the same precedence
     * applies.
     */
    public Shades getShades(MolAtom a, MDocument doc, ColorCollection cc) {
        return cc.getShades(getColor(a, doc, cc));
    }
    
    /**
     * A bond with a set color gets shades of that color. Otherwise it takes the shades of its
     * first atom, and a null bond gets shades of elemColors[0].
     */
    public Shades getShades(MolBond b, MDocument doc, ColorCollection cc) {
        if (b != null && isSetColoringEnabled()) {
            Color cr = getBondSetColor(b.getSetSeq(), doc, cc);
            if (cr != null) {
                return cc.getShades(cr);
            }
        }
        if (b == null) {
            return cc.getShades(cc.elemColors[0]);
        }
        return getShades(b.getAtom1(), doc, cc);
    }

    /**
     * Fills in black (DARK) or white (LIGHT) set palettes to the document. It will only add
     * entries that don't already exist in the document. The modifications are saved in the document
     * @param mol The molecule whose document will be modified
     * @param bgColor The color to use as the background color
     */
    public void fillUnsetSetPaletteInDoc(Molecule mol, Color bgColor) {
    	MDocument doc = mol.getDocument();
    	// Without a document there is nothing to fill unless the molecule has atom or bond sets;
    	// in that case a new MDocument is built for it.
    	if(doc == null ) {
    		if(mol.hasAtomSet() || mol.hasBondSet()) {
    			doc = new MDocument(mol);
    		} else {
    			return; // nothing to modify
    		}
    	}
    	// The same light/dark row choice as getAtomSetColor, decided here from bgColor directly.
    	int colorScheme = ColorCollection.isLight(bgColor) ? 1 : 0;
    	
    	for (int i = 0; i < atomSetColors[colorScheme].length; i++) {
    		Color atomSetColor = atomSetColors[colorScheme][i];
    		int colorMode = doc.getAtomSetColorMode(i);
    		// Only entries in document color mode 0 that have a palette color are written, so
    		// values already present in the document are kept. The RGB is masked to 24 bits, which
    		// drops alpha: opaque red 0xFFFF0000 becomes 0xFF0000.
    		if (atomSetColor != null && colorMode == 0) {
    			doc.setAtomSetRGB(i, atomSetColor.getRGB() & 0xFFFFFF);
    		}
    	}
    	
    	for (int i = 0; i < bondSetColors[colorScheme].length; i++) {
    		Color bondSetColor = bondSetColors[colorScheme][i];
    		int colorMode = doc.getBondSetColorMode(i);
    		// Same rule for bond sets.
    		if (bondSetColor != null && colorMode == 0) {
    			doc.setBondSetRGB(i, bondSetColor.getRGB() & 0xFFFFFF);
    		}
    	}
    }

    public boolean isErrorVisible() {
        return errorVisible;
    }

    public void setErrorVisible(boolean errorVisible) {
        this.errorVisible = errorVisible;
    }

    public void setOnButton(boolean onButton) {
        this.onButton = onButton;
    }
    
    public boolean isOnButton() {
        return onButton;
    }
    
    public double getBoldBondWidth() {
        return boldBondWidth;
    }
    
    public double getBondLength() {
        return bondLength;
    }

    /**
     * With the default 0.18 this returns 0.18 × 1.54 = 0.2772.
     */
    public double getBondSpacing() {
        // scaled by the C-C bond length
        return bondSpacing * 1.54;
    }
    
    /**
     * Returns the stored value without the 1.54 factor.
     */
    public double getBondSpacingInCCLengthUnit() {
        return bondSpacing;
    }

    public double getBondHashSpacing() {
        return bondHashSpacing;
    }

    /**
     * The new settings are derived from the current ones through deriveWithNewBaseFont rather than
     * built from scratch.
     */
    public void setBaseFont(Font font, Graphics2D g2) {
        baseFontSettings = baseFontSettings.deriveWithNewBaseFont(font, g2);
    }

    public FontSettings getBaseFontSettings() {
        return baseFontSettings;
    }

    /**
     * @deprecated use {@link #getBaseFontSettings()} instead
     * @return the baseFontSettings.getFont()
     */
    @Deprecated
    public Font getBaseFont() {
        return baseFontSettings.getFont();
    }

    /**
     * @deprecated use {@link #getBaseFontSettings()} instead.
     * @return the baseFontSettings.getBoldFont()
     */
    @Deprecated
    public Font getBaseBoldFont() {
        return baseFontSettings.getBoldFont();
    }

    /**
     * @deprecated use {@link #getBaseFontSettings()} instead.
     * @return the baseFontSettings.getItalicFont()
     */
    @Deprecated
    public Font getBaseItalicFont() {
        return baseFontSettings.getItalicFont();
    }
    
    /**
     * Returns the baseFontSettings.getSmallFont()
     * @deprecated use getBaseFontSettings().{@see FontSettings}.getSmallFont instead
     * @return the smallFont
     */
    @Deprecated
    public Font getBaseSmallFont() {
        return baseFontSettings.getSmallFont();
    }
    
    /**
     * @deprecated use getBaseFontSettings().{@see FontSettings}.getSmallFont instead
     * @return the small font
     */
    @Deprecated
    public Font getBaseLabelFont() {
        return baseFontSettings.getSmallFont();
    }
    
    /**
     * @deprecated use getBaseFontSettings().{@see FontSettings}.getBigBoldFont instead
     * @return the big bold font
     */
    @Deprecated
    public Font getBaseBigBoldFont() {
        return baseFontSettings.getBigBoldFont();
    }

    
    /**
     * Returns the font used to draw charges, which is the base font.
     * @deprecated use getBaseFontSettings().{@see FontSettings}.getFont instead
     */
    @Deprecated
    public Font getChargeFont() {
        return baseFontSettings.getFont();
    }

    /**
     * The body is empty, so calling this changes nothing; charges are drawn with the base font, as
     * getChargeFont returns.
     */
    public void setChargeFont(Font cf, Graphics2D g2) {
    }
    
    /**
     * Returns the font size used to draw charges
     * 
     * @return the fontSize
     * @deprecated see getChargeFont()
     */
    @Deprecated
    public double getChargeFontSize() {
        // With the 10 pt default base font this gives 10 / 18 ≈ 0.556 C-C units.
        return baseFontSettings.getFont().getSize2D() / DEFAULT_SCALE;
    }
    
    /**
     * No longer has any effect.
     * 
     * @param fontSize a double
     * @deprecated see getChargeFont()
     */
    @Deprecated
    public void setChargeFontSize(double fontSize) {
    }
    
    public void setBoldBondWidth(double widestrip) {
        this.boldBondWidth = widestrip;
    }

    public void setBondLength(double bondLength) {
        this.bondLength = bondLength;
    }

    public void setBondSpacing(double bondSpacing) {
        this.bondSpacing = bondSpacing;
    }

    public void setBondHashSpacing(double bondHashSpacing) {
        this.bondHashSpacing = bondHashSpacing;
    }
    
    public double getWireThickness() {
        return wireThickness;
    }

	public void setWireThickness(double wireThickness) {
		// values equal to the default are stored as the exact default constant
		if (Double.compare(wireThickness, DEFAULT_WIRE_THICKNESS) == 0) {
			this.wireThickness = 0.064;
		} else {
			this.wireThickness = wireThickness;
		}

    }

    public double getStickThickness() {
        return stickThickness;
    }

    public void setStickThickness(double stickThickness) {
        this.stickThickness = stickThickness;
    }

    public double getBallRadius() {
        return ballRadius;
    }

    public void setBallRadius(double ballRadius) {
        this.ballRadius = ballRadius;
    }

    public synchronized int getDispopts() {
        return dispopts;
    }

    public synchronized void setDispopts(int dispopts) {
        this.dispopts = dispopts;
    }

    /**
     * Bits in mask are taken from val and all other bits keep their current value. For example,
     * dispopts 0b1010 with mask 0b0110 and val 0b0100 gives (0b1010 & 0b1001) | 0b0100 = 0b1100.
     */
    public synchronized void setDispopts(int val, int mask) {
        setDispopts((dispopts & ~mask) | (val & mask));
    }
    
    public synchronized int getDispoptsExt() {
        return dispoptsExt;
    }
    
    public synchronized void setDispoptsExt(int val) {
        this.dispoptsExt = val;
    }

    /**
     * The same masked merge as setDispopts(int, int), applied to dispoptsExt.
     */
    public synchronized void setDispoptsExt(int val, int mask) {
        this.setDispoptsExt((dispoptsExt & ~mask) | (val & mask));
    }
    
    public synchronized boolean isAtomSymbolsVisible3D() {
        return (dispopts & 0x400) != 0;
    }

    /**
     * Depends only on the rendering style, not on the implicitH bits; styles at or below STICKS by
     * RenderingStyle.lessOrEquals allow implicit hydrogens.
     */
    public synchronized boolean isImplicitHEnabled() {
        return getRenderingStyle().lessOrEquals(RenderingStyle.STICKS);
    }

    /**
     * True when either carbon-visibility bit (28 or 29) is set, that is, when the style index
     * behind getCarbonVisibility is not 0.
     */
    public synchronized boolean isImplicitHEnabledWhenCarbon() {
        return (dispopts & 0x30000000) > 0;
    }

    /**
     * The low two bits of dispopts index IMPLICITH_LEVELS; setImplicitH writes that index back
     * unshifted.
     */
    public synchronized String getImplicitH() {
        return IMPLICITH_LEVELS[dispopts & 3];
    }

    /**
     * The name is resolved first, so an unknown name throws IllegalArgumentException before
     * dispopts is touched. The inner synchronized block re-enters the monitor the method already
     * holds; Java monitors are reentrant.
     */
    public synchronized void setImplicitH(String implicitH) {
        int flags = getImplicitHFlagsOf(implicitH);

        synchronized (this) {
            dispopts = (dispopts & ~3) | flags;
        }
    }

    /**
     * Bits 6 and 7 shifted down give an index 0 to 3 into COLOR_SCHEMES.
     */
    public synchronized String getColorScheme() {
        return COLOR_SCHEMES[(dispopts & 0xc0) >> 6];
    }

    /**
     * A scheme name sets bits 6 and 7 to its array index and leaves the set-coloring bit 0x100 as
     * it was. The name "atomset" instead clears bits 6 and 7 and sets 0x100. Any other string
     * throws IllegalArgumentException, and a null name throws NullPointerException from s.equals.
     */
    public synchronized void setColorScheme(String s) {
        int i;

        for (i = COLOR_SCHEMES.length - 1; i >= 0; i--) {
            if (s.equals(COLOR_SCHEMES[i])) {
                synchronized (this) {
                    dispopts = (dispopts & ~0xc0) | (i << 6);
                }
                return;
            }
        }

        if (s.equals("atomset")) {
            dispopts = (dispopts & ~0xc0) | 0x100;

            return;
        }

        throw new IllegalArgumentException("setColorScheme(\"" + s +
                "\"): bad argument");
    }

    /**
     * Bit 0x100 is checked by getColor and getShades(MolBond) before the color scheme bits.
     */
    public synchronized boolean isSetColoringEnabled() {
        return (dispopts & 0x100) != 0;
    }

    public synchronized void setSetColoringEnabled(boolean val) {
        if (val) {
            dispopts = dispopts | 0x100;
        } else {
            dispopts = dispopts & ~0x100;
        }
    }

    public synchronized boolean isAbsLabelVisible() {
        return (dispopts & 0x2000000) != 0;
    }

    public synchronized void setAbsLabelVisible(boolean val) {
        if (val) {
            dispopts = dispopts | 0x2000000;
        } else {
            dispopts = dispopts & ~0x2000000;
        }
    }

    public synchronized boolean isRLogicVisible() {
        return (dispoptsExt & 0x10) != 0;
    }

    public synchronized void setRLogicVisible(boolean val) {
        if (val) {
            dispoptsExt = dispoptsExt | 0x10;
        } else {
            dispoptsExt = dispoptsExt & ~0x10;
        }
    }  

    /**
     * Returns the current rendering style
     * 
     * @return the current rendering style
     * @deprecated use getRenderingStyle instead
     */
    @Deprecated
    public synchronized String getRendering() {
        return getRenderingStyle().toString();
    }
    
    /**
     * Sets the rendering style
     * 
     * @param rendering
     * @deprecated use setRenderingStyle instead
     */
    @Deprecated
    public synchronized void setRendering(String rendering) {
        setRenderingStyle(RenderingStyle.toRenderingStyle(rendering));
    }

    /**
     * @return the rendering style
     */
    public RenderingStyle getRenderingStyle() {
    	// RenderingStyle decodes the style from dispopts, and setRenderingStyle writes it back
    	// through rs.set.
    	return RenderingStyle.get(dispopts);
    }

    /**
     * Sets the rendering style to the specified RenderingStyle 
     * @param rs
     */
	 public void setRenderingStyle(RenderingStyle rs) {
	 	synchronized (this) {
	        dispopts = rs.set(dispopts);
	    }
	}
	 
	

    /**
     * Bit 20 gives index 0 or 1 into DOWNWEDGE_MODES.
     */
    public synchronized String getDownWedge() {
        return DOWNWEDGE_MODES[(dispopts & 0x100000) >> 20];
    }

    /**
     * The loop stops at index 1 at the lowest, so a name that matches nothing ends with i at 0,
     * the same as matching entry 0. Index 1 sets 0x100000.
     */
    public synchronized void setDownWedge(String s) {
        int i;

        for (i = DOWNWEDGE_MODES.length - 1; (i > 0) &&
                !s.equals(DOWNWEDGE_MODES[i]); i--)
            /* skip */;

        synchronized (this) {
            dispopts = (dispopts & ~0x100000) | (i << 20);
        }
    }

    public boolean isValenceErrorVisible() {
        return valenceErrorVisible;
    }

    public void setValenceErrorVisible(boolean valenceErrorVisible) {
        this.valenceErrorVisible = valenceErrorVisible;
    }

    public boolean isValenceErrorVisibleInView() {
        return valenceErrorVisibleInView;
    }

    public void setValenceErrorVisibleInView(boolean valenceErrorVisibleInView) {
        this.valenceErrorVisibleInView = valenceErrorVisibleInView;
    }
    
    /**
     * Returns whether atom numbers are visible or not
     * @return true if atom numbers are visible false if they aren't
     * @deprecated use {@link #getAtomNumberingType()}
     */
    @Deprecated
    public boolean isAtomNumbersVisible() {
    	return getAtomNumberingType() > 0;
    }

    /**
     * Sets whether the atom numbers are visible or not
     * @param visible
     * @deprecated use {@link #setAtomNumberingType(int)}
     */
    @Deprecated
    public synchronized void setAtomNumbersVisible(boolean visible) {
        if (visible) {
        	setAtomNumberingType(1);
        } else {
        	setAtomNumberingType(0);
        }
    }

    public synchronized boolean isAtomPropertiesVisible() {
        return (dispoptsExt & 8) != 0;
    }

    public synchronized void setAtomPropertiesVisible(boolean visible) {
        dispoptsExt = visible ? dispoptsExt | 8 : dispoptsExt & ~8;
    }

    public synchronized boolean isAtomMappingVisible() {
        return (dispopts & 0x1000) != 0;
    }

    public synchronized void setAtomMappingVisible(boolean visible) {
        dispopts = visible ? dispopts | 0x1000 : dispopts & ~0x1000;
    }

    public synchronized boolean areLonePairsVisible() {
        return (dispopts & 0x1000000) != 0;
    }
    
    public synchronized boolean isBondLengthVisible() {
        return (dispopts & 0x2000) != 0;
    }
    
    public synchronized void setLonePairsVisible(boolean visible) {
        dispopts = visible ? dispopts | 0x1000000 : dispopts & ~0x1000000;
    }
    
    public synchronized void setBondLengthVisible(boolean visible) {
        dispopts = visible ? dispopts | 0x2000 : dispopts & ~0x2000;
    }

    public synchronized boolean areLonePairsAutoCalc() {
        return (dispopts & 0x8000000) != 0;
    }
    
    public synchronized void setLonePairsAutoCalc(boolean autoCalc) {
        dispopts = autoCalc ? dispopts | 0x8000000 : dispopts & ~0x8000000;
    }

    public synchronized boolean isGrinvVisible() {
        return (dispopts & 0x200) != 0;
    }

    public synchronized void setGrinvVisible(boolean visible) {
        dispopts = visible ? dispopts | 0x200 : dispopts & ~0x200;
    }
    
    /**
     * The any-bond style is decoded from and encoded into dispopts through AnyBondStyle.
     */
    public synchronized String getAnyBond() {
        return AnyBondStyle.get(dispopts).toString();
    }

    public synchronized void setAnyBond(String s) {
        dispopts = AnyBondStyle.toAnyBondStyle(s).set(dispopts);
    }

    /**
     * Bits 28 and 29 give index 0 to 3 into CARBON_VIS_STYLES. setCarbonVisibility stores
     * getCarbonVisibilityFlagsOf, which is already shifted into that position.
     */
    public synchronized String getCarbonVisibility() {
        return (CARBON_VIS_STYLES[(dispopts & 0x30000000) >> 28]);
    }

    public synchronized void setCarbonVisibility(String carbonVisibility) {
        int flags = getCarbonVisibilityFlagsOf(carbonVisibility);

        synchronized (this) {
            dispopts = (dispopts & ~0x30000000) | flags;
        }
    }

    /**
     * A set bit in invisibleSets means the set is hidden. A long shift uses only the low six bits
     * of setNo, so set 64 tests the same bit as set 0.
     */
    public boolean isSetVisible(int setNo) {
        return (invisibleSets & (1L << setNo)) == 0L;
    }
    
    /**
     * Bits 14 and 15 give a value 0 to 3.
     */
    public synchronized int getChiralitySupport() {
        return (dispopts & 0xc000) >> 14;
    }

    /**
     * The value is shifted without masking, so only 0 to 3 stays inside bits 14 and 15; for
     * example, 2 stores 0x8000.
     */
    public synchronized void setChiralitySupport(int showConfLabels) {
        dispopts = (dispopts & ~0xc000) | (showConfLabels << 14);
    }

    public synchronized boolean isEzVisible() {
        return (dispopts & 0x10000) != 0;
    }
    
    public synchronized void setEzVisible(boolean val) {
        dispopts = val ? dispopts | 0x10000 : dispopts & ~0x10000;
    }
    
    public synchronized boolean isRgDefinitionVisible() {
        return (dispopts & 0x4000000) != 0;
    }
    
    public synchronized void setRgDefinitionVisible(boolean val) {
        dispopts = val ? dispopts | 0x4000000 : dispopts & ~0x4000000;
    }
    
    public boolean areAttachmentPointsVisible() {
		return attachmentPointsVisible;
	}

	public void setAttachmentPointsVisible(boolean attachmentPointsVisible) {
		this.attachmentPointsVisible = attachmentPointsVisible;
	}

    /**
     * Delegates to Threedim.zsort while holding this object's monitor, so it never overlaps
     * another synchronized call on the same painter settings.
     */
    synchronized void sortByDepth(MoleculeGraph graph, DPoint3[] coordinates,
            int count, Object[] labels, CTransform3D tr) {
        Threedim.zsort(graph, coordinates, count, labels, tr);
    }

    /**
     * Returns the raw array index, which setImplicitH stores directly in bits 0 and 1; the name at
     * index 2 yields 2.
     */
    public static int getImplicitHFlagsOf(String name)
            throws IllegalArgumentException {
        int i;
        String[] arr = IMPLICITH_LEVELS;

        for (i = 0; i < arr.length; i++) {
            if (arr[i].equals(name)) {
                return i;
            }
        }

        throw new IllegalArgumentException("Illegal implicitH argument \"" +
                name + "\"");
    }

    /**
     * Returns the type of any bonds as an integer
     * 
     * @deprecated
     *      the enum value should be used directly to acquire the style.
     *      The enum value
     *      of the style can be parsed with
     *      {@link AnyBondStyle#toAnyBondStyle(String)} 
     * @param name the style name
     * @return the index of the enum value
     * @throws IllegalArgumentException
     */
    @Deprecated
    public static int getAnyBondFlagsOf(String name) throws IllegalArgumentException {
    	return AnyBondStyle.toAnyBondStyle(name).ordinal();
    }

    /**
     * Unlike getImplicitHFlagsOf, the index is returned already shifted into bits 28 and 29: index
     * 1 yields 0x10000000 and index 2 yields 0x20000000.
     */
    public static int getCarbonVisibilityFlagsOf(String name)
            throws IllegalArgumentException {
        int i;
        String[] arr = CARBON_VIS_STYLES;

        for (i = 0; i < arr.length; i++) {
            if (arr[i].equals(name)) {
                return i << 28;
            }
        }

        throw new IllegalArgumentException("Illegal carbonVisibility style \"" +
                name + "\"");
    }

    /**
     * Returns the rendering flags for the given
     * style.
     *
     * @param  name The rendering style
     * @return The flags
     *
     * @throws IllegalArgumentException thrown in case of invalid argument
     */
    public static int getRenderingFlagsOf(String name)
        throws IllegalArgumentException {
        return RenderingStyle.toRenderingStyle(name).toInt();
    }

    /**
     * Returns the masked dispopts bit: index 1 gives 0x100000, and index 0 or no match gives 0.
     * Each entry is compared with equals, so a null or non-String argument never matches.
     */
    public static int getDownWedgeOption(Object wedgeMode) {
        int i;

        for (i = 0; i < DOWNWEDGE_MODES.length; i++) {
            if (DOWNWEDGE_MODES[i].equals(wedgeMode)) {
                return (i << 20) & 0x100000;
            }
        }

        return 0;
    }

    /**
     * Resets fonts to null and thicknesses to 0 in place, then points both color tables back at
     * the shared ColorCollection tables, so the next setAtomSetColor or setBondSetColor copies
     * again.
     */
    synchronized public void clearSetPalette() {
        for (int i = 0; i < atomSetFonts.length; i++) {
            atomSetFonts[i] = null;
        }
        for (int i = 0; i < bondSetLineThicknesses.length; i++) {
            bondSetLineThicknesses[i] = 0;
        }
        atomSetColors = ColorCollection.ALL_ATOMSET_COLORS;
        bondSetColors = ColorCollection.ALL_BONDSET_COLORS;
    }

    public Color getMultipageMarginColor() {
    	return multipageMarginColor;
    }
    
    public void setMultipageMarginColor(Color c) {
    	multipageMarginColor = c;
    }
    
    /**
     * Returns the cached collection for this background, or creates and stores one, and locks it
     * on every call. removeColorCollectionFromMap unlocks it and drops the entry only once
     * isLocked reports false, so the entry survives while other lock holders remain.
     */
    public ColorCollection reuseColorCollection(Color bgColor) {
    	ColorCollection cc = colorCollections.get(bgColor);
    	if (cc == null) {
    		cc = new ColorCollection(bgColor);
    		colorCollections.put(bgColor, cc); 
    	}
    	cc.lock();
    	return cc;
    }
    
    /**
     * A null collection or a null map is ignored. The map entry is located by cc.getBackground(),
     * the color the collection was created with in reuseColorCollection.
     */
    public void removeColorCollectionFromMap(ColorCollection cc) {
    	if (cc == null || colorCollections == null) return;
		cc.unlock();
		if (!cc.isLocked()) {
			colorCollections.remove(cc.getBackground());
		}
    }

    /**
     * Returns the raw index, which setLigandOrderVisibility stores in bits 0 and 1 of dispoptsExt.
     */
    public static int getLigandOrderVisibilityFlagsOf(String name)
            throws IllegalArgumentException {
        int i;
        String[] arr = LIGAND_ORDER_STYLES;

        for (i = 0; i < arr.length; i++) {
            if (arr[i].equals(name)) {
                return i;
            }
        }

        throw new IllegalArgumentException("Illegal ligandOrderVisibility style \"" +
                name + "\"");
    }
    
    public synchronized String getLigandOrderVisibility() {
        return LIGAND_ORDER_STYLES[dispoptsExt & 3];
    }

    public synchronized void setLigandOrderVisibility(String visibility) {
        // An unknown name throws before dispoptsExt is touched.
        int flags = getLigandOrderVisibilityFlagsOf(visibility);

        synchronized (this) {
            dispoptsExt = (dispoptsExt & ~3) | flags;
        }
    }

    /**
     * Always returns false.
     * @return a boolean
     * @deprecated
     */
    @Deprecated
    public boolean isAutomaticFogEnabled() {
        return false;
     }

    /**
     * Sets whether the painter use the automatic fog or not
     * @param automaticFog
     * @deprecated
     */
    @Deprecated
    public synchronized void setAutomaticFogEnabled(boolean automaticFog) {
        // Writes bit 0x20 of dispoptsExt, the bit isDepthCueEnabled reads, even though
        // isAutomaticFogEnabled always returns false.
        dispoptsExt = automaticFog ? dispoptsExt | 0x20 : dispoptsExt & ~0x20;
    }

    /**
     * Returns whether the depth cueing is enabled or not
     * @return a boolean
     * @deprecated
     */
    @Deprecated
    public synchronized boolean isDepthCueEnabled() {
        return (dispoptsExt & 0x20) != 0;
    }

    /**
     * Sets whether the depth cueing is enabled or not
     * @param depthCue
     * @deprecated
     */
    @Deprecated
    public void setDepthCueEnabled(boolean depthCue) {
        // Disabling clears bit 0x20 and sets fogFactor to 0. Enabling sets the bit but leaves
        // fogFactor as it is, so a fog level cleared earlier is not restored.
        setAutomaticFogEnabled(depthCue);
        if (!depthCue) {
        	setFogFactor(0);
        }
    }
    
    public int getFogFactor() {
        return fogFactor;
    }

    public void setFogFactor(int fogFactor) {
        this.fogFactor = fogFactor;
    }

    public synchronized boolean isValencePropertyVisible() {
        return (dispoptsExt & 0x40) != 0;
    }
    
    public synchronized void setValencePropertyVisible(boolean showValence) {
        dispoptsExt = showValence ? dispoptsExt | 0x40 : dispoptsExt & ~0x40;
    }

    public boolean isLigandErrorVisible() {
        return (dispoptsExt & 0x80) != 0;
    }
    
    public synchronized void setLigandErrorVisible(boolean showLigandError) {
        dispoptsExt = showLigandError ? dispoptsExt | 0x80 : dispoptsExt & ~0x80;
    }
    
    public boolean isZeroBasedAtomIndexingEnabled() {
    	return zeroBasedAtomIndexing;
    }
    
    /**
     * Sets whether zero based atom indexing is enabled in render
     * @param zeroBasedAtomIndexing the new value of zeroBasedAtomIndexing;
     */
    public void setZeroBasedAtomIndexingEnabled( boolean zeroBasedAtomIndexing ) {
    	this.zeroBasedAtomIndexing = zeroBasedAtomIndexing;
    }

	/**
	 * Sets the type of atom numbering indicated will be used when exporting the image
	 * @param atomNumberingType
	 */
	public void setAtomNumberingType(int atomNumberingType) {
		this.atomNumberingType = atomNumberingType;
	}

	/**
	 * Returns the type of atom numbering
	 */
	public int getAtomNumberingType() {
		return atomNumberingType;
	}

    public synchronized String getCoordinateBondStyle() {
		return CoordinateBondStyle.get(dispoptsExt).toString();
	}

	public synchronized void setCoordinateBondStyle(String coordinateBondStyle) {
		// The name is upper-cased and parsed with Enum.valueOf, which throws
		// IllegalArgumentException for an unknown name; the enum's set method then writes its bits
		// into dispoptsExt.
		dispoptsExt = CoordinateBondStyle.valueOf(StringUtil.toUpperCase(coordinateBondStyle)).set(dispoptsExt);
	}
	
    public synchronized String getCoordinateBondStyleAtMulticenter() {
		return CoordinateBondOnMulticenterStyle.get(dispoptsExt).toString();
	}

	public synchronized void setCoordinateBondStyleAtMulticenter(String coordinateBondStyle) {
	    // Same parsing and writing as setCoordinateBondStyle, using the multicenter enum.
	    dispoptsExt = CoordinateBondOnMulticenterStyle.valueOf(StringUtil.toUpperCase(coordinateBondStyle)).set(dispoptsExt);
	}

	
	//==================================peptide handling
	/**
	 * Sets 3 letter peptide display setting
	 * @param multi the mode
	 */
	public synchronized void setPeptideDisplaySettings(String multi) {
		// Only the exact string "1-letter" clears bit 10. Any other string selects three-letter
		// display, and null throws NullPointerException.
		int toSet = multi.equals("1-letter") ? 0 : 1; 
		dispoptsExt = (dispoptsExt & ~0x400 ) | (toSet << 10);
	}
	
	private synchronized int getPeptideDisplayMode() {
		// Bit 10 read as 0 or 1; the one-letter and three-letter tests compare against these two
		// values.
		return (dispoptsExt & 0x400 ) >> 10;
	}
	
	public boolean isThreeLetterPeptideDisplay() {
		return getPeptideDisplayMode() == 1;
	}

	public boolean isOneLetterPeptideDisplay() {
		return getPeptideDisplayMode() == 0;
	}
	/**
	 * Filled once at class load from the amino acid dictionary and only read afterwards.
	 */
	private static HashMap<String, String> threeLetterToOneLetterPeptideMap;
	
	static {
		threeLetterToOneLetterPeptideMap = new HashMap<String, String>();
		
		// The raw cast lets the entry set be iterated without its generic type. Values that are
		// not AminoAcidSgroup are skipped, and when two groups share a three-letter name the later
		// one overwrites the earlier.
		for (Map.Entry x : (Set<Map.Entry>) (Set) Dictionaries.getAminoAcidDictionary(true).entrySet()) {
			if (x.getValue() instanceof AminoAcidSgroup) {
				AminoAcidSgroup aa = (AminoAcidSgroup) x.getValue();
			threeLetterToOneLetterPeptideMap.put(aa.getThreeLetterName(), aa.getOneLetterName());
			}
		}
		
	}
	
	/**
	 * Names without a mapping come back unchanged; getFontForPeptideIfPeptide relies on that to
	 * tell peptide symbols from others.
	 */
	public String getOneLetterFormatOfPeptide(String three) {
		if (threeLetterToOneLetterPeptideMap.containsKey(three)) {
			return threeLetterToOneLetterPeptideMap.get(three);
		} else {
			return three;
		}
	}
	

	public synchronized boolean isLonePairsAsLine() {
		return (dispoptsExt & 0x800 ) != 0;
	}

	public synchronized void setLonePairsAsLine(boolean asLonePair) {
		dispoptsExt = asLonePair ? dispoptsExt | 0x800 : dispoptsExt & ~0x800;
	}

	public synchronized boolean isChargeWithCircle() {
		return (dispoptsExt & 0x1000) != 0;
	}
	
	public synchronized void setChargeWithCircle(boolean circled) {
		dispoptsExt = circled ? dispoptsExt | 0x1000 : dispoptsExt & ~0x1000;
	}
	
	public void setAminoAcidMode(boolean aminoAcidMode) {
		this.aminoAcidMode = aminoAcidMode;
	}
	
	public boolean isAminoAcidModeOn() {
		return aminoAcidMode;
	}

	public void setAminoAcidBondColoringEnabled(boolean aminoAcidBondColoringEnabled) {
		this.aminoAcidBondColoringEnabled = aminoAcidBondColoringEnabled;
	}

	public boolean isAminoAcidBondColoringEnabled() {
		return aminoAcidBondColoringEnabled;
	}

	public boolean isMPVisible() {
		return mpVisible;
	}

	public void setMPVisible(boolean mpVisible) {
		this.mpVisible = mpVisible;
	}

	public static double convertAtomSizeToFontSize(double atomSize) {
		// The default atom size 5/14 maps to 10 pt, and atom size 0.5 gives 10 × 0.5 / (5/14) =
		// 14. A result within 0.00001 of 10 is snapped to exactly 10, so round trips through
		// convertFontSizeToAtomSize do not drift.
		double fontSize = BASE_FONT_SIZE * (atomSize/DEFAULT_ATOM_SIZE);
		if (Math.abs(fontSize - BASE_FONT_SIZE) < 0.00001) {
			fontSize = BASE_FONT_SIZE;
		}
		return fontSize;
	}

	public static double convertFontSizeToAtomSize(double fontSize) {
		// The inverse mapping: 14 pt gives 5/14 × 1.4 = 0.5, and near-default results snap to
		// exactly DEFAULT_ATOM_SIZE.
		double atomSize = DEFAULT_ATOM_SIZE * (fontSize/BASE_FONT_SIZE);
		if (Math.abs(atomSize - DEFAULT_ATOM_SIZE) < 0.00001) {
			atomSize = DEFAULT_ATOM_SIZE;
		}
		return atomSize;
	}

	/**
	 * At the default scale 18 pt equals one C-C unit, so 9 pt gives 0.5. This conversion and its
	 * inverse ignore the screen-resolution correction.
	 */
	public static double convertPtToCCUnitSize(double fontPtSize) {
		return fontPtSize / DEFAULT_SCALE;
	}
	
	public static double convertCCUnitToPtSize(double ccUnit) {
		return ccUnit * DEFAULT_SCALE; 
	}
	
	/**
	 * Same as {@link #convertAtomSizeToFontSize(double)}.
	 * @param ccUnitSize the size in C-C bond length units
	 * @return the font size
	 */
	public static double convertCCUniutSizeToFontSize(double ccUnitSize) {
		return convertAtomSizeToFontSize(ccUnitSize);
	}
	
	/**
	 * Same as {@link #convertFontSizeToAtomSize(double)}.
	 * @param ptSize the font size
	 * @return the size in C-C bond length units
	 */
	public static double convertFontSizeToCCUnitSize(double ptSize) {
		return convertFontSizeToAtomSize(ptSize);
	}

	public void setPngTransparency(boolean pngTransparency) {
		this.pngTransparency = pngTransparency;
	}

	public boolean getPngTransparency() {
		return pngTransparency;
	}

	/**
	 * Although declared among the methods, this is an ordinary instance field set to 10 before any
	 * constructor body runs; the copy constructor copies it.
	 */
	private double marginSize = DEFAULT_MARGIN;

	/**
	 * @return Bond length factor comparing to the {@link #DEFAULT_BOND_LENGTH}
	 */
	public double getBondLengthScaleModifier() {
		// For example, a bond length of 42 gives 42 / 28 = 1.5.
		return bondLength /  DEFAULT_BOND_LENGTH;
	}
	
	/**
	 * Uses the current wire thickness, stick thickness and rendering style read from dispopts.
	 */
	public double getLineThicknessForScale(double scale) {
		return getLineThickness(scale, getWireThickness(), getStickThickness(), getDispopts());
	}
	
	private static double getLineThickness(double scale, double wireThickness,
			double stickThickness, int dispOpts) {
		double lineThickness;
		// Styles up to WIREKNOBS use the wire thickness and heavier ones the stick thickness. At
		// scale 18 the defaults give 0.064 × 18 = 1.152 and 0.1 × 18 = 1.8, both left unchanged.
		if (RenderingStyle.get(dispOpts).lessOrEquals(RenderingStyle.WIREKNOBS)) {
			lineThickness = wireThickness * scale;
		} else {
			lineThickness = stickThickness * scale;
		}
		if (lineThickness < 1) {
			// thin lines are adjusted by a cubic polynomial
			double a = 0.85d;
			// With a = 0.85 the polynomial is t(3.8 − 5.6t + 2.8t²). It equals 1 at t = 1, so it
			// joins the unadjusted range without a jump, and 0 at t = 0. Thin lines are widened: t
			// = 0.5 becomes 0.85, and wire thickness at scale 10 (t = 0.64) becomes about 0.872.
			lineThickness = 
					(8*a - 3 + (8 - 16*a)*lineThickness + (8*a - 4)* lineThickness * lineThickness) * lineThickness;
		}
		return lineThickness;
	}

	/**
	 * Without a document every object is visible. An extra object is filtered only when the main
	 * graph is an RgMolecule and R-group definitions are hidden; it then counts as visible only if
	 * the root structure's objects contain it.
	 */
	public boolean isVisibleObject(MObject t, MDocument doc) {
		if (doc == null) {
			return true;
		}
		MoleculeGraph g = doc.getMainMoleculeGraph();
		if (doc.isExtraObject(t) && g instanceof RgMolecule && !isRgDefinitionVisible()) {
			return ((RgMolecule) g).getRoot().getAllObjects().contains(t);
		}
		return true;
	}

	public void setMarginSize(double margin) {
        marginSize = margin;
    }
    
    public double getMarginSize() {
        return marginSize;
    }

	/**
	 * A font is built only when no set font was found, the atom is an SgroupAtom, one-letter
	 * display is on and the symbol has a different one-letter form. The result is bold italic in
	 * the base family and size, which getAtomSetFontSettings then scales.
	 */
	static Font getFontForPeptideIfPeptide(MolPainterCommon p, MolAtom a, Font res) {
		String symbol = a.getSymbol();
		if (a instanceof SgroupAtom  && res == null && p.isOneLetterPeptideDisplay() && !symbol.equals(p.getOneLetterFormatOfPeptide(symbol))) {
			res = new Font(p.getBaseFontSettings().getFont().getName(), 
                    Font.BOLD | Font.ITALIC,
                    p.getBaseFontSettings().getFont().getSize());
		}
		return res;
	}
	
	/**
	 * The inverse of correctWithScreenResolution: on a 96 dpi screen a scale of 24 becomes 18.
	 */
	public static double removeResolutionCorrectionFromScale(double scale) {
		return scale / SCREEN_RESOLUTION_CORRECTION;
	}
	
	public static double correctWithScreenResolution(double base) {
		return base * SCREEN_RESOLUTION_CORRECTION;
	}

	
}
