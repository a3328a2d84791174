package beldetia.marvin.io.image.exporter;

import beldetia.calculations.clean.Cleaner;
import beldetia.common.util.ColorParser;
import beldetia.common.util.MProgressMonitor;
import beldetia.formats.MolExporter;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.marvin.io.image.ImageExportIface;
import beldetia.marvin.modules.CreateImage;
import beldetia.marvin.paint.DispOptConsts;
import beldetia.marvin.paint.constants.AnyBondStyle;
import beldetia.marvin.paint.constants.RenderingStyle;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.util.GUIContracter;
import beldetia.marvin.util.MolImageSize;
import beldetia.marvin.util.text.MStringTokenizer;
import beldetia.struc.MDocument;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.graphics.MFont;
import beldetia.util.StringUtil;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Transparency;
import java.io.IOException;

/**
 * Image export base class: reads display options, lays out a molecule at a fitted scale and paints
 * it. Subclasses produce the bytes in doExportImage and may override makeImage.
 */
public class ImageExport extends MolExportModule
            implements ImageExportIface
{

    private static final String HEADLESSPARAM = "headless";

    /**
     *  the default pixel size of the image
     * */
    protected final int DEFAULT_SIZE = 200;

    /*
     * clean (=background) rgb
     */
    protected Color backgroundColor;
    protected boolean headless;
    /**
     * When true, preconvert stores the structure as MRV text in molSource, and an export failure
     * then fails the conversion.
     */
    public boolean saveSource = true;
    public boolean compressionEnabled = false;
    /**
     * Set by compressionLevel_ without a range check.
     */
    public int qualityValue = 90;
    private boolean aminoAcidBondColoringEnabled;
    private boolean absLabelVisible;
    private AnyBondStyle anyBondStyle;
    private MFont baseFont;
    private boolean atomMappingVisible;
    private int atomNumberingType;
    private boolean atomPropertiesVisible;
    private Color[] atomSetColors;
    private double atomSize;
    private boolean atomSymbolVisible;
    /**
     * -1 is 0xFFFFFFFF, opaque white.
     */
    private int backgroundRgb;
    private double ballRadius;
    private boolean bondLengthVisible;
    private Color[] bondSetColors;
    private double boldBondWidth;
    private double bondLength;
    private double bondSpacing;
    private double bondHashSpacing;
    private int carbonVisibilityStyle;
    protected boolean chargeWithCircle;
    private int chiralitySupportMask;
    private int colorScheme;
    private String coordBondStyle;
    private String coordBondStyleAtMulticenter;
    private boolean downWedgeMdl;
    private Color[] extraLabelSetColors;
    private boolean stereoEzVisible;
    private boolean mpVisible;
    private double marginSize;
    private int fogFactor;
    private boolean grinvVisible;
    /**
     * -1 means not given; initPainter overwrites it with the scale used.
     */
    protected double imageScale;
    /**
     * -1 marks an unset side; open() fills it in.
     */
    private Rectangle imageSize;
    private int implicitHydrogenLevel;
    private boolean oneLetterPeptideDisplay;
    private boolean ligandErrorVisible;
    private String ligandOrderVisibility;
    private boolean lonePairsAutoCalc;
    private boolean lonePairsAsLine;
    private boolean lonePairsVisible;
    /**
     * Zero or less means no upper limit on the scale.
     */
    private double maxScale = 0.0;
    private String molSource = "";
    private RenderingStyle renderingStyle;
    private boolean rGroupsVisible;
    private boolean rLogicVisible;
    private boolean hasSetColors;
    private double stickThickness;
    protected boolean transparency;
    private boolean valenceErrorVisible;
    private boolean valencePropertyVisible;
    private double wireThickness;

    private boolean zeroBasedAtomIndexing;

    /**
     * Opens the export module: resets the options to their defaults and
     * parses the given options.
     *
     * @param param the optional argument (could be null)
     * @param parent the given property container
     * @return null
     */
    @Override
    public Object open(String param, MPropertyContainer parent) throws MolExportException
    {
        // Every option is reset before super.open(), which parses the options. Parsed values then
        // override these defaults, and nothing carries over from an earlier open() on the same
        // instance.
        aminoAcidBondColoringEnabled = true;
        absLabelVisible = false;
        anyBondStyle = AnyBondStyle.AUTO;
        baseFont = null;
        atomNumberingType = 0;
        atomSetColors = null;
        atomSize = 0.4;
        atomSymbolVisible = true;
        atomMappingVisible = false;
        atomPropertiesVisible = false;
        backgroundColor = null;
        backgroundRgb = -1;
        ballRadius = 0.5;
        bondLengthVisible = false;
        bondSetColors = null;
        boldBondWidth = 5.0;
        bondLength = 28.0;
        bondSpacing = 0.18;
        bondHashSpacing = 0.15;
        // Equals 1 << 28, the value a cv_ option naming the second entry of
        // DispOptConsts.CARBON_VIS_STYLES stores.
        carbonVisibilityStyle = 0x10000000;
        chargeWithCircle = false;
        chiralitySupportMask = 0;
        colorScheme = -1;
        coordBondStyle = "arrow";
        coordBondStyleAtMulticenter = "hashed";
        downWedgeMdl = true;
        extraLabelSetColors = null;
        stereoEzVisible = false;
        mpVisible = false;
        marginSize = 10;
        fogFactor = 0;
        grinvVisible = false;
        headless = false;
        imageScale = -1.0;
        imageSize = new Rectangle(-1, -1);
        implicitHydrogenLevel = -1;
        oneLetterPeptideDisplay = false;
        ligandErrorVisible = false;
        ligandOrderVisibility = "showOnlyWithDefinition";
        lonePairsAutoCalc = true;
        lonePairsAsLine = false;
        lonePairsVisible = false;
        renderingStyle = null;
        rGroupsVisible = true;
        rLogicVisible = true;
        hasSetColors = false;
        stickThickness = 0.1;
        transparency = false;
        valenceErrorVisible = false;
        valencePropertyVisible = false;
        wireThickness = 0.064;
        zeroBasedAtomIndexing = false;

        super.open(param, parent);

        Rectangle size = imageSize;

        // A single given side makes the image square: "w300" alone gives 300x300.
        if (size.width < 0 && size.height >= 0) {
            size.width = size.height;
        }

        if (size.height < 0 && size.width >= 0) {
            size.height = size.width;
        }

        // With neither side nor a scale the image is 200x200. With only a scale, the size stays
        // -1x-1 and initPainter sizes the image from the molecule bounds.
        if (size.width < 0 && imageScale < 0) {
            size.height = DEFAULT_SIZE;
            size.width = DEFAULT_SIZE;
        }

        return null;
    }

    /**
     * Parse substring of the given string to get out the value of the option.
     *
     * @param srcStr String to parse
     * @param srcIdx The starting position of the option.
     * @return the next position in parsing after successful parsing, or the
     *    starting position if parsing was not successful
     * @throws IllegalArgumentException if some parameter (e.g. image size)
     *     was bad
     */
    @Override
    protected int parseOption(String srcStr, int srcIdx)
        throws IllegalArgumentException
    {
        // The option token runs up to the next space, comma, newline, carriage return or tab.
        // Returning srcIdx means the option was not recognized here.
        int idx = srcIdx;

        while (idx < srcStr.length() && " ,\n\r\t".indexOf(srcStr.charAt(idx))
            < 0
        ) {
            ++idx;
        }

        String optstr = srcStr.substring(srcIdx, idx);
        int pos;

        // An unknown H_ value returns srcIdx at once, without trying the checks below or the
        // superclass.
        if (optstr.startsWith("H_")) {
            if ((pos = findArrayIndex(optstr.substring(2),
                DispOptConsts.IMPLICITH_LEVELS))
                >= 0
            ) {
                implicitHydrogenLevel = pos;
                return srcIdx + optstr.length();
            } else {
                return srcIdx;
            }
        }

        if (
            (pos = findArrayIndex(optstr, DispOptConsts.COLOR_SCHEMES)) >= 0
        ) {
            // The stored value is the index shifted left by 6: index 1 gives 64, index 2 gives
            // 128.
            colorScheme = (pos >= 0) ? (pos << 6) : -1;
            return srcIdx + optstr.length();
        }

        if ((pos = findArrayIndex(optstr, RenderingStyle.styles())) >= 0) {
            // Relies on RenderingStyle.styles() listing names in the same order as
            // RenderingStyle.values().
            renderingStyle = (pos >= 0) ? RenderingStyle.values()[pos] : null;
            return srcIdx + optstr.length();
        }

        // Checked before the bare "setcolors" flag below. Tokens alternate a set reference and a
        // color, e.g. "setcolors:a1:<color>:b2:<color>". A set reference is a, b or l followed by
        // a set number from 0 to 63. A larger number throws ArrayIndexOutOfBoundsException and a
        // non-numeric one throws NumberFormatException. Each setcolors: option replaces all three
        // arrays, so only the last one takes effect.
        if (optstr.startsWith("setcolors:")) {
            hasSetColors = true;

            MStringTokenizer tok =
                new MStringTokenizer(optstr.substring(10), ':', '\0');

            atomSetColors = new Color[64];
            bondSetColors = new Color[64];
            extraLabelSetColors = new Color[64];

            while (tok.hasMoreTokens()) {
                String command = tok.nextToken();

                if (command.startsWith("a")) {
                    int setNum = readSetSeq(command);
                    Color col = ColorParser.parseColor(tok.nextToken());
                    atomSetColors[setNum] = col;
                } else if (command.startsWith("b")) {
                    int setNum = readSetSeq(command);
                    Color col = ColorParser.parseColor(tok.nextToken());
                    bondSetColors[setNum] = col;
                } else if (command.startsWith("l")) {
                    int setNum = readSetSeq(command);
                    Color col = ColorParser.parseColor(tok.nextToken());
                    extraLabelSetColors[setNum] = col;
                } else {
                    throw new IllegalArgumentException(
                        "setcolors:" + command
                        + " is neither an atom (a) nor a bond (b) set color"
                        + " definition"
                    );
                }
            }

            return srcIdx + optstr.length();
        }

        int nextIdx;

        // The bare word only sets the flag and leaves the color arrays untouched.
        if ((nextIdx = nextOpt(srcStr, srcIdx, "setcolors")) > srcIdx) {
            hasSetColors = true;
            return nextIdx;
        }

        if (optstr.startsWith("chiral_")) {
            int chiralSupport = -1;
            String val = optstr.substring(7); // 7 = length("chiral_")

            for (int i = 0; i < DispOptConsts.RS_OPTIONS.length; ++i) {
                if (DispOptConsts.RS_OPTIONS[i].equals(val)) {
                    // Index shifted left by 14: index 1 gives 0x4000. An unknown value throws
                    // instead of returning srcIdx.
                    chiralSupport = i << 14;

                    break;
                }
            }

            if (chiralSupport < 0) {
                throw new IllegalArgumentException(
                    "Bad chirality support value \"" + val + "\""
                );
            } else {
                chiralitySupportMask = chiralSupport;
                return srcIdx + optstr.length();
            }
        }

        if (optstr.startsWith("anybond_")) {
            anyBondStyle =
                AnyBondStyle.toAnyBondStyle(optstr.substring("anybond_".
                length()));
            return srcIdx + optstr.length();
        }

        if (optstr.startsWith("downwedge_")) {
            String val = optstr.substring("downwedge_".length());

            if (val.equals("mdl")) {
                downWedgeMdl = true;
            } else if (val.equals("daylight")) {
                downWedgeMdl = false;
            } else {
                throw new IllegalArgumentException(
                    "Bad down wedge style value \"" + val + "\""
                );
            }

            return srcIdx + optstr.length();
        }

        if (optstr.startsWith("maxscale")) {
            try {
                // There is no range check. Zero or a negative value disables the cap, since
                // initPainter applies maxScale only when it is positive.
                maxScale = Double.valueOf(optstr.substring(8));

                return srcIdx + optstr.length();
            } catch (NumberFormatException ex) {
                throw new IllegalArgumentException(
                    "Bad maxscale parameter \"" + optstr.substring(8) + "\""
                );
            }
        }

        if (optstr.startsWith("scale")) {
            try {
                double param = Double.valueOf(optstr.substring(5));

                // Zero, negative and unparsable values all reach the throw below.
                if (param > 0.0) {
                    imageScale = param;
                    return srcIdx + optstr.length();
                }
            } catch (NumberFormatException ex) {
            }

            throw new IllegalArgumentException(
                "Bad scale parameter \"" + optstr.substring(5) + "\""
            );
        }

        if (optstr.startsWith("atsiz")) {
            String num;
            boolean isPoints = false;

            // A "pt" suffix gives the size in font points, which is converted to the atom size
            // unit, as in "atsiz12pt" versus "atsiz0.5". The positive check applies after
            // conversion.
            if (optstr.endsWith("pt")) {
                num = optstr.substring(5, optstr.length() - 2);
                isPoints = true;
            } else {
                num = optstr.substring(5);
            }

            try {
                double param = Double.valueOf(num);

                if (isPoints) {
                    param = MolPainterCommon.convertFontSizeToAtomSize(param);
                }

                if (param > 0.0) {
                    atomSize = param;
                    return srcIdx + optstr.length();
                }
            } catch (NumberFormatException ex) {
            }

            throw new IllegalArgumentException(
                "Bad atom size (atsiz) parameter \"" + optstr.substring(5)
                + "\""
            );
        }

        if (optstr.startsWith("fogFactor")) {
            try {
                int param = Integer.valueOf(optstr.substring(9));

                // Inclusive range 0..100.
                if (param >= 0 && param <= 100) {
                    fogFactor = param;
                    return srcIdx + optstr.length();
                }
            } catch (NumberFormatException ex) {
            }

            throw new IllegalArgumentException(
                "Bad fogFactor parameter: \"" + optstr.substring(9)
                + "\". It has to be between 0 and 100"
            );
        }

        if (optstr.startsWith("boldbondw")) {
            try {
                double param =
                    Double.valueOf(optstr.substring("boldbondw".length()));

                if (param > 0) {
                    boldBondWidth = param;
                    return srcIdx + optstr.length();
                }
            } catch (NumberFormatException ex) {
            }

            throw new IllegalArgumentException(
                "Bad bold bond width (boldbondw) parameter \""
                + optstr.substring("boldbondw".length()) + "\""
            );
        }

        if (optstr.startsWith("bondl")) {
            try {
                double param =
                    Double.valueOf(optstr.substring("bondl".length()));

                if (param > 0) {
                    bondLength = param;
                    return srcIdx + optstr.length();
                }
            } catch (NumberFormatException ex) {
            }

            throw new IllegalArgumentException(
                "Bad bond length (bondl) parameter \""
                + optstr.substring("bondl".length()) + "\""
            );
        }

        if (optstr.startsWith("bondw")) {
            try {
                double param = Double.valueOf(optstr.substring(5));

                if (param > 0) {
                    bondSpacing = param;
                    return srcIdx + optstr.length();
                }
            } catch (NumberFormatException ex) {
            }

            throw new IllegalArgumentException(
                "Bad bond width (bondw) parameter \""
                + optstr.substring(5) + "\""
            );
        }

        if (optstr.startsWith("marginSize")) {
            try {
                double param =
                    Double.valueOf(optstr.substring("marginSize".length()));

                // Unlike the other sizes, zero is accepted here.
                if (param >= 0) {
                    marginSize = param;
                    return srcIdx + optstr.length();
                }
            } catch (NumberFormatException ex) {
            }

            throw new IllegalArgumentException(
                "Bad margin size (margin) parameter \""
                + optstr.substring("marginSize".length()) + "\""
            );
        }

        if (optstr.startsWith("bondHashSpacing")) {
            try {
                double param =
                    Double.valueOf(optstr.substring("bondHashSpacing".
                        length()));

                if (param > 0) {
                    bondHashSpacing = param;
                    return srcIdx + optstr.length();
                }
            } catch (NumberFormatException ex) {
            }

            throw new IllegalArgumentException(
                "Bad bond hash spacing (bondHashSpacing) parameter \""
                + optstr.substring("bondHashSpacing".length()) + "\""
            );
        }

        if (optstr.startsWith("wireThickness")) {
            int prefix_length = "wireThickness".length();

            try {
                double wt = Double.valueOf(optstr.substring(prefix_length));

                if (wt > 0) {
                    wireThickness = wt;
                    return srcIdx + optstr.length();
                }
            } catch (NumberFormatException ex) {
            }

            throw new IllegalArgumentException(
                "Bad bond thickness in wireframe mode (wireThickness)"
                + " parameter \"" + optstr.substring(prefix_length) + "\""
            );
        }

        if (optstr.startsWith("stickThickness")) {
            int prefix_length = "stickThickness".length();

            try {
                double wt = Double.valueOf(optstr.substring(prefix_length));

                if (wt > 0) {
                    stickThickness = wt;
                    return srcIdx + optstr.length();
                }
            } catch (NumberFormatException ex) {
            }

            throw new IllegalArgumentException(
                "Bad stick diamater for ball and stick mode (stickThickness)"
                + " parameter \"" + optstr.substring(prefix_length) + "\""
            );
        }

        if (optstr.startsWith("ballRadius")) {
            int prefix_length = "ballRadius".length();

            try {
                double wt = Double.valueOf(optstr.substring(prefix_length));

                if (wt > 0) {
                    ballRadius = wt;
                    return srcIdx + optstr.length();
                }
            } catch (NumberFormatException ex) {
            }

            throw new IllegalArgumentException(
                "Bad ball radius for ball and stick mode (ballRadius)"
                + " parameter \"" + optstr.substring(prefix_length) + "\""
            );
        }

        if ((nextIdx = nextOpt(srcStr, srcIdx, "transbg")) > srcIdx) {
            transparency = true;
            return nextIdx;
        }

        if (
            (nextIdx = nextOpt(srcStr, srcIdx, "noantialias")) > srcIdx
        ) {
            return nextIdx;
        }

        if ((nextIdx = nextOpt(srcStr, srcIdx, "amap")) > srcIdx) {
            atomMappingVisible = true;
            return nextIdx;
        }

        if ((nextIdx = nextOpt(srcStr, srcIdx, "noatsym")) > srcIdx) {
            atomSymbolVisible = false;
            return nextIdx;
        }

        if (
            (nextIdx = nextOpt(srcStr, srcIdx, "disableAminoAcidBondColoring"))
            > srcIdx
        ) {
            aminoAcidBondColoringEnabled = false;
            return nextIdx;
        }

        if ((nextIdx = nextOpt(srcStr, srcIdx, "anum")) > srcIdx) {
            atomNumberingType = 1;
            return nextIdx;
        }

        if (
            (nextIdx = nextOpt(srcStr, srcIdx, "atomNumberingType")) > srcIdx){
            try {
                int param =
                    Integer.valueOf(optstr.substring("atomNumberingType".
                        length()));

                // Only 0, 1 or 2 are accepted; "anum" above is shorthand for 1.
                if (param >= 0 && param < 3) {
                    atomNumberingType = param;
                    return srcIdx + optstr.length();
                }
            } catch (NumberFormatException ex) {
            }

            throw new IllegalArgumentException(
                "Bad atom numbering type (atomNumberingType) parameter \""
                + optstr.substring("atomNumberingType".length()) + "\""
            );
        }

        if ((nextIdx = nextOpt(srcStr, srcIdx, "aprop")) > srcIdx) {
            atomPropertiesVisible = true;
            return nextIdx;
        }

        if ((nextIdx = nextOpt(srcStr, srcIdx, "valprop")) > srcIdx) {
            valencePropertyVisible = true;

            return nextIdx;
        }

        if (
            (nextIdx = nextOpt(srcStr, srcIdx, "liganderr")) > srcIdx
        ) {
            ligandErrorVisible = true;
            return nextIdx;
        }

        // Lone pairs are shown and not calculated automatically.
        if ((nextIdx = nextOpt(srcStr, srcIdx, "lpexpl")) > srcIdx) {
            lonePairsAutoCalc = false;
            lonePairsVisible = true;

            return nextIdx;
        }

        if ((nextIdx = nextOpt(srcStr, srcIdx, "lp")) > srcIdx) {
            lonePairsVisible = true;
            return nextIdx;
        }

        if ((nextIdx = nextOpt(srcStr, srcIdx, "ez")) > srcIdx) {
            stereoEzVisible = true;
            return nextIdx;
        }

        if ((nextIdx = nextOpt(srcStr, srcIdx, "mp")) > srcIdx) {
            mpVisible = true;
            return nextIdx;
        }

        if ((nextIdx = nextOpt(srcStr, srcIdx, "grinvVisible")) > srcIdx) {
            grinvVisible = true;
            return nextIdx;
        }

        if ((nextIdx = nextOpt(srcStr, srcIdx, "bondLengthVisible")) > srcIdx) {
            bondLengthVisible = true;
            return nextIdx;
        }

        if ((nextIdx = nextOpt(srcStr, srcIdx, "valenceErrorVisible")) > srcIdx) {
            valenceErrorVisible = true;
            return nextIdx;
        }

        if ((nextIdx = nextOpt(srcStr, srcIdx, "absLabelVisible")) > srcIdx) {
            absLabelVisible = true;
            return nextIdx;
        }

        if ((nextIdx = nextOpt(srcStr, srcIdx, "noRGroups")) > srcIdx) {
            rGroupsVisible = false;
            return nextIdx;
        }

        if ((nextIdx = nextOpt(srcStr, srcIdx, "noRLogic")) > srcIdx) {
            rLogicVisible = false;
            return nextIdx;
        }

        if (
            (nextIdx = nextOpt(srcStr, srcIdx, "zeroBasedAtomIndexing")) > srcIdx
        ) {
            zeroBasedAtomIndexing = true;
            return nextIdx;
        }

        if (optstr.startsWith("atomFont:")) {
            nextIdx = srcIdx + optstr.length();

            // a font name may contain spaces: read on until the next separator
            if (nextIdx < srcStr.length()
                && srcStr.charAt(nextIdx) == " ".charAt(0)) {
                nextIdx = nextIdx;

                while (
                    nextIdx < srcStr.length()
                    && ",\n\r\t".indexOf(srcStr.charAt(nextIdx)) < 0
                ) {
                    ++nextIdx;
                }
            }

            String val = srcStr.substring(srcIdx + "atomFont".length()
                    + 1,
                    nextIdx);

            // Only a value containing '-' becomes a font; any other value selects the default font
            // (null).
            if (val.indexOf("-") >= 0) {
                baseFont = new MFont(val);
            } else { // formatSystem == Default
                baseFont = null;
            }

            return nextIdx;
        }

        if (optstr.startsWith("cv_")) {
            int carbonVisibilityStyle = -1;
            String val = optstr.substring("cv_".length());

            for (int i = 0; i < DispOptConsts.CARBON_VIS_STYLES.length; ++i) {
                if (DispOptConsts.CARBON_VIS_STYLES[i].equals(val)) {
                    // Index shifted left by 28: index 1 gives 0x10000000, the open() default.
                    carbonVisibilityStyle = i << 28;

                    break;
                }
            }

            if (carbonVisibilityStyle < 0) {
                throw new IllegalArgumentException(
                    "Incorrect carbon visibility style value \"" + val + "\""
                );
            } else {
                this.carbonVisibilityStyle = carbonVisibilityStyle;
                return srcIdx + optstr.length();
            }
        }

        if (optstr.startsWith("ligandOrderVisibility_")) {
            String val = optstr.substring("ligandOrderVisibility_".length());

            // "withDef" in any case is shorthand; other values are stored as given, without
            // checking.
            if (val.equalsIgnoreCase("withDef")) {
                val = "showOnlyWithDefinition";
            }

            ligandOrderVisibility = val;
            return srcIdx + optstr.length();
        }

        if (optstr.startsWith("coordBondStyle_")) {
            String val = optstr.substring("coordBondStyle_".length());

            // Any value other than "solid" (in any case) becomes "arrow"; the result is stored in
            // lower case.
            if (!val.equalsIgnoreCase("solid")) {
                val = "arrow";
            }

            coordBondStyle = StringUtil.toLowerCase(val);
            return srcIdx + optstr.length();
        }

        if (optstr.startsWith("coordBondStyleAtMulticenter_")) {
            String val = optstr.substring("coordBondStyleAtMulticenter_".length());

            // Any value other than "solid" (in any case) becomes "hashed"; the result is stored in
            // lower case.
            if (!val.equalsIgnoreCase("solid")) {
                val = "hashed";
            }

            coordBondStyleAtMulticenter = StringUtil.toLowerCase(val);
            return srcIdx + optstr.length();
        }

        if(optstr.equals("compressionEnabled")) {
            this.compressionEnabled = true;
            return srcIdx + optstr.length();
        } else if(optstr.startsWith("compressionLevel_")) {
            this.qualityValue = Integer.parseInt(optstr.substring("compressionLevel_".length()));
            return srcIdx + optstr.length();
        } else if(optstr.equals("lonePairsAsLine")) {
            this.lonePairsAsLine = true;
            return srcIdx + optstr.length();
        } else if(optstr.equals("chargeWithCircle")) {
            switchOnChargeWithCircle();
            return srcIdx + optstr.length();
        } else if(optstr.equals("oneLetterPeptideDisplay")) {
            this.oneLetterPeptideDisplay = true;
            return srcIdx + optstr.length();
        } else if(optstr.startsWith("chargeFont:")){
            // As with atomFont, a value followed by a space runs on to the next comma, newline,
            // carriage return or tab.
            int endindex = srcIdx + optstr.length();
            if (endindex < srcStr.length() && srcStr.charAt(endindex) == " ".charAt(0) )
            {
                endindex = idx;
                while( endindex < srcStr.length() && ",\n\r\t".indexOf( srcStr.charAt( endindex ))< 0 )
                {
                    ++endindex;
                }
            }
            // the charge font value is read but not used
            srcStr.substring(srcIdx+"chargeFont".length()+1, endindex );
            return endindex;
        } else if (optstr.equals(HEADLESSPARAM)) {
            this.headless = true;
            return srcIdx + optstr.length();
        } else if (optstr.startsWith("chargeFontSize")) {
        	// A positive value is accepted and ignored; anything else falls through to the
        	// superclass.
        	int prefix_length = "chargeFontSize".length();        	
            try {
            	double fs = Double.valueOf(optstr.substring(prefix_length));
            	if(fs > 0) {
            		return srcIdx + optstr.length();
            	}
            } catch (NumberFormatException ex) {}
        }
        
        // Superclass options are tried before the one-letter w, h and # forms, so they take
        // precedence.
        if ((idx = super.parseOption(srcStr, srcIdx)) != srcIdx) {
            return idx;
        }

        char opt = srcStr.charAt(srcIdx);

        if (opt == "w".charAt(0)) {
            // Only decimal digits count; if there are none, readLong throws "argument is missing".
            idx = findEndInt(srcStr, srcIdx + 1);

            long ival = readLong(srcStr, srcIdx + 1, idx, 10, "Image width (w)");

            if (ival < 0) {
                throw new IllegalArgumentException(
                    "Negative image width (w)"
                );
            }

            imageSize.width = (int) ival;
        } else if (opt == "h".charAt(0)) {
            idx = findEndInt(srcStr, srcIdx + 1);

            long ival = readLong(srcStr, srcIdx + 1, idx, 10, "Image height (h)");

            if (ival < 0) {
                throw new IllegalArgumentException(
                    "Negative image height (h)"
                );
            }

            imageSize.height = (int) ival;
        } else if (opt == "#".charAt(0)) {
            // 6 hex digits are RGB and get opaque alpha; 8 digits carry alpha in the top byte.
            // "#FF0000" gives 0xFFFF0000, and "#80FF0000" keeps alpha 0x80.
            idx = findEndHex(srcStr, srcIdx + 1);

            long ival = readLong(srcStr, srcIdx + 1, idx, 16, "Color");
            int hexlen = idx - srcIdx - 1;

            if (
                (ival < 0)
                || ((hexlen != 6) && (hexlen != 8)) || (ival > 0xFFFFFFFFL)
            ) {
                throw new IllegalArgumentException(
                    "Invalid color specification \"" +
                    srcStr.substring(srcIdx, idx) + "\""
                );
            }

            // Keeps the low 32 bits as an int. An 8-digit value above 0x7FFFFFFF becomes negative,
            // which Color reads with alpha in bits 24-31.
            backgroundRgb = (int) (ival & ~0L);

            if (hexlen == 6) {
                backgroundRgb |= 0xff000000;
            }

            backgroundColor = new Color(backgroundRgb, hexlen != 6);
        } else {
            return srcIdx;
        }

        return idx;
    }

    protected void switchOnChargeWithCircle()
    {
        this.chargeWithCircle = true;
    }
    /*let the subclass modify the format to its own need (default implementation returns the original format)*/
    public String modifyFormat(String format){
        return format;
    };

    /*the subclass must overwrite it*/
    public byte[] doExportImage(Object image,MProgressMonitor tracker) throws MolExportException {
        return null;
    }

    /*
     * This is the template method
     */
    protected Object makeImage(Dimension size) {
        // Fills with backgroundRgb, which initPainter sets, so this must run after initPainter.
        return CreateImage.createEmptyBackground(size, backgroundRgb);
    }

    /**
     * @return The Image buffer (eg. BufferedImage)
     * @throws MolExportException in case of an invalid molecule or
     * invalid export options
     */
    @Override
    public Object convert(Molecule root) throws MolExportException {
        // Order matters: initPainter computes the image size and the final background color that
        // makeImage uses.
        Molecule mol = preconvert(root);
        MolPainterCommon cm = new MolPainterCommon();
        cm.setAttachmentPointsVisible(false);
        MolPainter mp = new MolPainter(cm);
        Dimension size = initPainter(mp, mol);
        Object image = makeImage(size);
        paint(mol, mp, image, size);
        return image;
    }

    /**
     * Calculates the size of the image which will be
     * generated from the molecule with the given export options.
     *
     * <p>If a different output format is chosen then the image size
     * could be different! (due to screen / printer DPI difference).
     *
     * @param root The molecule to generate the image from
     * @param molOpts Comma separated list of the export options
     * @return MolImageSize Dimension of the image in printer points
     * (72 dpi) + scale of the rendering
     * @throws MolExportException in case of an invalid molecule or
     * invalid export options
     * @deprecated
     */
    @Override
    @Deprecated
    public MolImageSize getImageSize(Molecule root, String molOpts)
        throws MolExportException
    {
        Molecule mol = preconvert(root);
        this.open(molOpts);

        MolPainterCommon cm = new MolPainterCommon();
        cm.setAttachmentPointsVisible(false);
        MolPainter mp = new MolPainter(cm);

        Dimension size = initPainter(mp, mol);

        // The scale returned is the painter's final one, after fitting.
        return new MolImageSize(size.width, size.height,
            mp.getScale());
    }

    /**
     * Draws a molecule to a Graphics2D object with the given export options.
     *
     * <p>The coordinates of the molecule's atoms will be discarded!
     *
     * <p>If the image size is fixed (height and width with the options
     * <code>w</code> and <code>h</code>) and the Graphics2D object is
     * a BufferedImage then it is expected to be created with that size.
     *
     * @param screen The image buffer which implements Graphics2D interface
     * (eg. {@link java.awt.image.BufferedImage})
     * @param root The molecule to generate the image from
     * @param molOpts Comma separated list of the export options
     * @throws MolExportException in case of an invalid molecule
     * or invalid export options
     * @deprecated
     */
    @Override
    @Deprecated
    public void drawMolecule(Graphics2D screen, Molecule root, String molOpts)
        throws MolExportException
    {
        Molecule mol = preconvert(root);
        // preconvert runs before open(), so it uses the saveSource value already set; open() does
        // not reset saveSource.
        this.open(molOpts);

        MolPainterCommon cm = new MolPainterCommon();
        cm.setAttachmentPointsVisible(false);
        MolPainter mp = new MolPainter(cm);

        initPainter(mp, mol);

        MDocument doc = mol.getDocument();

        if (doc != null) {
            mp.paintDocument(screen, doc, null);
        } else {
            mp.paintMolecule(screen, mol);
        }
    }

    /**
     * Draws a document to a Graphics2D object with the given export options.
     *
     * <p>The coordinates of the document's atoms will be discarded!
     *
     * <p>If the image size is fixed (height and width with the options
     * <code>w</code> and <code>h</code>) and the Graphics2D object is
     * a BufferedImage then it is expected to be created with that size.
     *
     * @param screen The image buffer which implements Graphics2D interface
     * (eg. {@link java.awt.image.BufferedImage})
     * @param doc The molecule to generate the image from
     * @param molOpts Comma separated list of the export options
     * @throws MolExportException in case of an invalid molecule
     * or invalid export options
     * @deprecated
     */
    @Override
    @Deprecated
    public void drawDocument(Graphics2D screen, MDocument doc, String molOpts)
        throws MolExportException
    {
        // Bounds and scale come from the pre-converted main molecule, while the given document is
        // painted.
        Molecule mol = preconvert((Molecule)doc.getMainMoleculeGraph());
        this.open(molOpts);

        MolPainterCommon cm = new MolPainterCommon();
        cm.setAttachmentPointsVisible(false);
        MolPainter mp = new MolPainter(cm);

        initPainter(mp, mol);

        mp.paintDocument(screen, doc, null);
    }

    public void setMolSource(String s)
    {
        this.molSource = s;
    }

    public String getMolSource()
    {
        return this.molSource;
    }

    /**
     * Pre-process the Molecule.
     * If {@link #saveSource} is true then the <code>molSource</code>
     * object member is generated, depending on the type of the molecule.
     *
     * @param root  <code>Molecule</code> to pre-process
     * @return the pre-processed <code>Molecule</code>
     */
    @Override
    protected Molecule preconvert(Molecule root)
    {
        Molecule mol = super.preconvert(root, false);

        if (this.saveSource) {
            try {
                this.setMolSource(MolExporter.exportToFormat(mol, "mrv"));
            } catch (IOException ex) {
                throw new IllegalArgumentException(
                    "The molecule source can not be added to the Image, structure can not be exported to mrv format. Please fix the structure, or disable source exporting to image with the \"nosource\".",
                    ex
                );
            }
        } else {
            // clearing the previously stored molSource otherwise
            // the saveSource=false does not disable this field for subsequent
            // conversions
            this.setMolSource("");
        }

        // An MDocument is created for an R-group molecule whose root is a reaction and which has
        // no document.
        if (
            mol.getDocument() == null && (mol instanceof RgMolecule)
        ) {
            RgMolecule rgm = (RgMolecule)mol;

            if (rgm.getRoot() instanceof RxnMolecule) {
                new MDocument(rgm);
                ((RxnMolecule)rgm.getRoot()).getReactionArrow(true).setType(0);
            }
        }

        if (mol.getSgroupCount() != 0) {
            // Cloned only while mol is still the caller's molecule, so contracting S-groups never
            // changes the input. The clone is taken from its document when it has one.
            if (mol == root) {
                MDocument doc = root.getDocument();
                mol = (doc != null) ? doc.cloneMainMolecule()
                                    : root.clone();
            }

            GUIContracter.setContracted(mol);
        }

        // A molecule with fewer than 2 dimensions gets 2D coordinates on a copy, cloned the same
        // way. A molecule already copied above is cleaned directly.
        if (mol.getDim() < 2) {
            if (mol == root) {
                MDocument doc = root.getDocument();
                mol = (doc != null) ? doc.cloneMainMolecule()
                                    : root.clone();
            }

            Cleaner.clean(mol, 2, null);
        }

        return mol;
    }

    /**
     * Paint the given molecule with a MolPainter to the specified image buffer.
     *
     * @param mol a molecule ready for a clean molfile export
     * @param painter an initialized MolPainter
     * @param screen a graphics object or im image
     * @param size the size of the image onto which paint() is called
     */
    protected void paint(Molecule mol, MolPainter painter, Object screen,
        Dimension size)
    {
        Graphics g;

        // screen is either a Graphics or an Image; anything else throws ClassCastException.
        if (screen instanceof Graphics) {
            g = (Graphics)screen;
        } else {
            g = ((Image)screen).getGraphics();
        }

        ((Graphics2D)g).setBackground(painter.getBackground());

        MDocument doc = mol.getDocument();
        MolPainterCommon cm = painter.getCommon();

        // attachment points are not shown in image export
        cm.setAttachmentPointsVisible(false);

        cm.fillUnsetSetPaletteInDoc(mol, painter.getBackground());

        // With no clip set, painting is clipped to the image size.
        if (g.getClip() == null) {
            g.setClip(0, 0, size.width, size.height);
        }

        if (doc != null) {
            painter.paintDocument((Graphics2D)g, doc, null);
        } else {
            painter.paintMolecule((Graphics2D)g, mol);
        }

        if (!(screen instanceof Graphics)) {
            g.dispose();
        }
    }

    /**
     *  Setup the given MolPainter for the given molecule.
     *
     * @param mp a MolPainter
     * @param mol already pre-converted Molecule
     * @return Dimension size of the image onto which paint() is called
     */
    protected final Dimension initPainter(MolPainter mp, Molecule mol)
    {
        MolPainterCommon cm = mp.getCommon();

        // With no '#' color the background is opaque white 0xFFFFFFFF, or 0x00FFFFFF (white with
        // zero alpha) under transbg. Under transbg a given opaque color keeps its RGB and gets
        // alpha 0. A given color with its own alpha is kept as is. backgroundRgb is updated here,
        // so makeImage and isAlphaChannelEnabled see the final value only after this method has
        // run.
        Color bg = backgroundColor;

        if (bg == null) {
            backgroundRgb = 0xFFFFFFFF;

            if (transparency) {
                backgroundRgb = 0xFFFFFF;
            }

            bg = new Color(backgroundRgb, true);
        } else {
            if (transparency && (bg.getTransparency() == Transparency.OPAQUE)) {
                bg = new Color(bg.getRed(), bg.getGreen(), bg.getBlue(), 0);
                backgroundRgb = bg.getRGB() | 0;
            }
        }

        mp.setBackground(bg);
        mp.setTransparent(transparency);

        int ishift = 0;

        // With no H_ option, index 2 of DispOptConsts.IMPLICITH_LEVELS is used, the same value
        // parseOption would store for that entry.
        if (implicitHydrogenLevel < 0) {
            ishift = 2 | ishift;
        } else {
            ishift = implicitHydrogenLevel | ishift;
        }

        // 64 equals 1 << 6, the value parseOption stores for the second entry of
        // DispOptConsts.COLOR_SCHEMES.
        if (colorScheme < 0) { // in case no color scheme was given
            ishift = 64 | ishift;
        } else {
            ishift = colorScheme | ishift;
        }

        // set colors flag
        if (hasSetColors) {
            ishift |= 0x100;
        } else {
            ishift &= ~0x100;
        }

        int displopt;

        if (renderingStyle == null) {
            displopt = RenderingStyle.WIREFRAME.set(ishift);
        } else {
            displopt = renderingStyle.set(ishift);
        }

        displopt = displopt | this.chiralitySupportMask;

        // Bit 0x10000 is cleared before being set from stereoEzVisible because a chirality value
        // shifted by 14 can reach it (index 4 << 14 == 0x10000). Only the "ez" option decides this
        // bit.
        displopt &= ~0x10000; // switch off stereoEz.
        displopt |= stereoEzVisible ? 0x10000 : 0;

        displopt |= anyBondStyle.toInt();

        displopt |= carbonVisibilityStyle;

        // atom symbol flag, replaced below by atomSymbolVisible
        displopt |= 0x400;

        if(rGroupsVisible) {
            displopt |= 0x4000000;
        }

        cm.setDispopts(
            (displopt & ~0x400) |
            (atomSymbolVisible ? 0x400 : 0),
            0x401c4c3 | AnyBondStyle.getDispOptsMask() |
            RenderingStyle.getDispOptsMask() | 0x30000000 | 0x100);

        cm.setAminoAcidBondColoringEnabled(this.aminoAcidBondColoringEnabled);
        cm.setRLogicVisible(this.rLogicVisible);
        cm.setBoldBondWidth(this.boldBondWidth);
        cm.setBondLength(this.bondLength);
        cm.setBondSpacing(this.bondSpacing);
        cm.setBondHashSpacing(this.bondHashSpacing);
        cm.setMarginSize(this.marginSize);
        cm.setWireThickness(this.wireThickness);
        cm.setStickThickness(this.stickThickness);
        cm.setBallRadius(this.ballRadius);

        cm.setFogFactor(this.fogFactor);

        cm.setDownWedge(this.downWedgeMdl ? "mdl" : "daylight");

        cm.setAtomMappingVisible(atomMappingVisible);
        cm.setAtomNumberingType(atomNumberingType);
        cm.setAtomPropertiesVisible(atomPropertiesVisible);
        cm.setValencePropertyVisible(this.valencePropertyVisible);
        cm.setLigandErrorVisible(this.ligandErrorVisible);
        cm.setLonePairsVisible(this.lonePairsVisible);
        cm.setLonePairsAutoCalc(this.lonePairsAutoCalc);
        cm.setGrinvVisible(this.grinvVisible);
        cm.setLigandOrderVisibility(this.ligandOrderVisibility);
        cm.setLigandErrorVisible(this.ligandErrorVisible);
        cm.setCoordinateBondStyle(this.coordBondStyle);
        cm.setCoordinateBondStyleAtMulticenter(this.coordBondStyleAtMulticenter);
        cm.setLonePairsAsLine(this.lonePairsAsLine);
        cm.setChargeWithCircle(this.chargeWithCircle);
        cm.setPeptideDisplaySettings(
            this.oneLetterPeptideDisplay ? "1-letter" : "3-letter");
        // bond length visibility
        cm.setDispopts(this.bondLengthVisible ? 0x2000 : 0x0,
            0x2000);
        if (this.valenceErrorVisible) {
            cm.setErrorVisible(true);
        }
        cm.setValenceErrorVisible(this.valenceErrorVisible);
        cm.setAbsLabelVisible(this.absLabelVisible);
        cm.setZeroBasedAtomIndexingEnabled(this.zeroBasedAtomIndexing);
        cm.setMPVisible(mpVisible);

        if (this.baseFont != null) {
            cm.setBaseFont(baseFont.getAWTFont(), null);
        }

        // If the molecule has no document, one is created so the set colors can be stored in it as
        // well as in the painter. Set numbers without a color are skipped.
        if (this.atomSetColors != null) {
            MDocument doc = mol.getDocument();

            if (doc == null) {
                doc = new MDocument(mol);
            }

            for (int i = 0; i < atomSetColors.length; ++i) {
                if (atomSetColors[i] != null) {
                    cm.setAtomSetColor(i, atomSetColors[i]);
                    doc.setAtomSetRGB(i, atomSetColors[i].getRGB());
                }
            }
        }

        if (this.bondSetColors != null) {
            MDocument doc = mol.getDocument();

            if (doc == null) {
                doc = new MDocument(mol);
            }

            for (int i = 0; i < bondSetColors.length; ++i) {
                if (bondSetColors[i] != null) {
                    cm.setBondSetColor(i, bondSetColors[i]);
                    doc.setBondSetRGB(i, bondSetColors[i].getRGB());
                }
            }
        }

        // Extra label colors go only to the document; the painter gets none of them.
        if (this.extraLabelSetColors != null) {
            MDocument doc = mol.getDocument();

            if (doc == null) {
                doc = new MDocument(mol);
            }

            for (int i = 0; i < extraLabelSetColors.length; ++i) {
                if (extraLabelSetColors[i] != null) {
                    doc.setExtraLabelSetRGBs(i, extraLabelSetColors[i].getRGB());
                }
            }
        }

        mp.setAtomSize(atomSize);
        mp.setCentralized(true);

        // attachment points are not shown in image export
        cm.setAttachmentPointsVisible(false);

        // Ensures a positive scale before the bounds are computed below; 18 is used when the
        // painter reports none.
        if (mp.getScale() <= 0.0) {
            mp.setScale(18.0);
        }

        mp.setBoundsFor(mol, false, false);

        Dimension size = new Dimension(imageSize.width, imageSize.height);
        boolean givenScale = (imageScale > 0.0);

        // A positive "scale" option wins; otherwise the largest scale that fits the requested size
        // is used. A positive maxscale caps either one; zero or a negative maxscale means no cap.
        double imgsz = (givenScale ? imageScale : mp.maxScale(size));

        if ((maxScale > 0.0) && (imgsz > maxScale)) {
            imgsz = maxScale;
        }

        // From here on imageScale holds the scale actually used, not the option value. Running
        // initPainter again without a new open() treats it as a given scale.
        imageScale = imgsz;

        mp.setScale(imageScale);

        // With no width (scale-only mode), the screen is sized to the molecule's bounds at the
        // chosen scale.
        if (imageSize.width < 0) {
            Rectangle r = mp.getBounds();
            mp.setScreen(size = new Dimension(r.width, r.height));
        } else {
            mp.setScreen(size);
        }

        // Rounding error can lead to violation of the given width and height
        // we compensate it by decreasing the scale linearly.
        size = new Dimension(imageSize.width, imageSize.height);

        imageScale = (imageScale < 0.0) ? mp.maxScale(size) : imageScale;

        if ((maxScale > 0.0) && (imageScale > maxScale)) {
            imageScale = maxScale;
        }

        mp.setScale(imageScale);

        // both samll and large images can overshoot at most by 1 pixel
        // in w or h dimensions due to rounding to int from double.
        // We do a final trial+error cycle to get the width w and height h
        // right.
        if ((imageSize.width > 0) || (imageSize.height > 0)) {
            Rectangle r = mp.getBounds();

            // When w or h was given, the scale shrinks by 10% per step until the bounds fit inside
            // the requested size, because rounding to whole pixels can overshoot by one. For
            // example, bounds of 202x150 at scale 20 for a 200x200 image are retried at scale 18.
            // open() fills both sides once one is given, so neither limit is -1 here.
            while (
                (r.width > imageSize.width) || (r.height > imageSize.height)
            ) {
                mp.setScale(mp.getScale() * 0.9);
                r = mp.getBounds();
            }

            imageScale = mp.getScale();
        } else if (givenScale) {
            Rectangle r = mp.getBounds();
            size = new Dimension(r.width, r.height);

            // With a given scale and no size, the screen grows by 10% per step, truncated to whole
            // pixels, until the painter's fitting scale reaches the requested one, so the
            // requested scale is never cut down. Example: 100x80 becomes 110x88, then 121x96.
            while (mp.maxScale(size) < imageScale) {
                size = new Dimension((int)(size.width * 1.1),
                        (int)(size.height * 1.1));
                mp.setScreen(size);
            }
        } else {
            if (imageSize.width < 0) {
                Rectangle r = mp.getBounds();
                mp.setScreen(size = new Dimension(r.width, r.height));
            } else {
                mp.setScreen(size);
            }
        }

        return size;
    }

    // = = = = = = = = = = = = = = = = = = = = = = =
    // Helper methods
    // = = = = = = = = = = = = = = = = = = = = = = =
    /**
     * Finds the end of an integer number in a String, starting from a
     * given position. The parameter <code>srcStr</code> can not be
     * null.
     *
     * @param srcStr Source String
     * @param start The starting position to search for the integer
     */
    protected static int findEndInt(String srcStr, int start)
    {
        // Returns the index of the first non-digit, or the string length if digits run to the end.
        // It returns start itself when there are no digits.
        for (int i = start; i < srcStr.length(); ++i) {
            char ch = srcStr.charAt(i);

            if ((ch < "0".charAt(0)) || (ch > "9".charAt(0))) {
                return i;
            }
        }

        return srcStr.length();
    }

    /**
     * Finds the end of an hexa number in a String, starting from a
     * given position. The parameter <code>srcStr</code> can not be
     * null.
     *
     * @param srcStr Source String
     * @param start The starting position to search for the number
     */
    protected static int findEndHex(String srcStr, int start)
    {
        for (int i = start; i < srcStr.length(); ++i) {
            char ch = srcStr.charAt(i);

            if (
                (ch >= "0".charAt(0) && ch <= "9".charAt(0))
                || (ch >= "a".charAt(0) && ch <= "f".charAt(0))
                || (ch >= "A".charAt(0) && ch <= "F".charAt(0))
            ) {
                continue;
            }

            return i;
        }

        return srcStr.length();
    }

    /**
     * Reads an integer value between 'start' and 'end'. 'name' is the name for
     * the to be read value for error reporting.
     *
     * @param srcStr Source String
     * @param start starting position
     * @param end position after the end of integer
     * @param radix radix for the number
     * @param name name of the value
     * @return the long value (long is used for values up to 0xFFFFFFFF)
     * @throws IllegalArgumentException if missing or not integer
     */
    protected static long readLong(String srcStr, int start, int end, int radix,
        String name)
        throws IllegalArgumentException
    {
        String str = "";

        // An empty range throws "argument is missing"; a parse failure throws with the text read.
        if (end > start) {
            str = srcStr.substring(start, end);

            try {
                long ival = Long.parseLong(str, radix);

                return ival;
            } catch (NumberFormatException ex) {
                throw new IllegalArgumentException(name + " argument \"" +
                    str + "\" is not a decimal integer");
            }
        }

        throw new IllegalArgumentException(name + " argument is missing");
    }

    /**
     * Search for an <code>item</code> in the
     * <code>array</code>. Lineral search is performed.
     *
     * If there are more then one occurance
     * of the given <code>item</code>, the first is returned.
     *
     * @param item what to search
     * @param array the given array
     * @return the <code>item</code>'s index in the given
     * <code>array</code>. If no occurance found, it returns <code>
     * -1 </code>.
     *
     */
    protected static int findArrayIndex(String item, String[] array)
    {
        // Comparison is exact and case-sensitive; a null item gives -1.
        for (int i = 0; i < array.length; ++i) {
            if (array[i].equals(item)) {
                return i;
            }
        }

        return -1;
    }

    private static int readSetSeq(String command)
    {
        // "a12" gives 12; no number after the letter throws NumberFormatException.
        return Integer.parseInt(command.substring(1));
    }

    /**
     * With transparency.TRANSLUCENT / BITMASK, the <code>ColorModel</code> must support
     * an alpha channel otherwise
     * <code>
     * java.lang.IllegalArgumentException: This raster is incompatible with
     * the ColorModel.
     * at java.awt.image.BufferedImage.<init>(BufferedImage.java:98)
     * at java.awt.image.BufferedImage.<init>(BufferedImage.java:54)
     * </code>
     *  is thrown
     *
     * @return <code>true</code> if the transparency color <b>may</b> contain a
     * valid alpha channel
     */
    protected boolean isAlphaChannelEnabled()
    {
        // True under transbg or when backgroundRgb has alpha below 255. The default -1
        // (0xFFFFFFFF) is opaque, so only transbg or an 8-digit '#' color enables it.
        Color green = new Color(backgroundRgb, true);

        return transparency || !(Transparency.OPAQUE == green.getTransparency());
    }
}
