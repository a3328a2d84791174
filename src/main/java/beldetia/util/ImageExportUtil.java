/*
 * Turns export settings into the option string the image exporter reads, and keeps one shared
 * native EMF exporter. mergeProperties combines user settings, document properties and an optional
 * size into a Properties set, and createImageExporterParameter turns such a set into a
 * format-and-options string. The EMF exporter is warmed up on a low-priority background thread by
 * exporting an empty document. createEMF and generateEMFToFile first call ensureGeneratorState,
 * which starts that thread if needed and joins it before the shared exporter is used. Once
 * newEMFGeneratorEnabled is cleared, nothing in this class sets it back, so later EMF calls return
 * null or false.
 */
package beldetia.util;

import beldetia.common.util.ColorPrinter;
import beldetia.marvin.common.UserSettings;
import beldetia.marvin.io.MPropHandler;
import beldetia.marvin.modules.datatransfer.ClipboardHandler;
import beldetia.marvin.modules.win.Jacob;
import beldetia.marvin.modules.win.emf.EMFExporter;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.struc.MDocument;
import beldetia.struc.MPropertyContainer;

import java.awt.Rectangle;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * Stores the persmanent elements of image exporting classes. Should be closed
 * when application shut down.
 * 
 * 
 */
public class ImageExportUtil {

    /**
     * Maps a Properties key to the exporter option prefix that its value is glued onto, followed
     * by a comma; for example bondLength=1.54 becomes "bondl1.54,". Being a HashMap, the order of
     * these options in the output is unspecified.
     */
    private static final Map<String, String> EXPORT_PARAM_VALUED_KEYS = new HashMap<String, String>();
    /**
     * Maps a Properties key to an option emitted bare when the value reads as true under
     * Boolean.valueOf, which ignores case; for example atomMappingVisible=TRUE adds "amap,".
     */
    private static final Map<String, String> EXPORT_PARAM_SWITCH_KEYS;

    static {
        EXPORT_PARAM_VALUED_KEYS.put("imageScale", "scale");
        EXPORT_PARAM_VALUED_KEYS.put("maxScale", "maxscale");
        EXPORT_PARAM_VALUED_KEYS.put("atomsize", "atsiz");
        EXPORT_PARAM_VALUED_KEYS.put("atomFont", "atomFont:");
        EXPORT_PARAM_VALUED_KEYS.put("chargeFont", "chargeFont:");
        EXPORT_PARAM_VALUED_KEYS.put("chargeSize", "chargeFontSize");
        EXPORT_PARAM_VALUED_KEYS.put("boldBondWidth", "boldbondw");
        EXPORT_PARAM_VALUED_KEYS.put("bondLength", "bondl");
        EXPORT_PARAM_VALUED_KEYS.put("bondSpacing", "bondw");
        EXPORT_PARAM_VALUED_KEYS.put("bondHashSpacing", "bondHashSpacing");
        EXPORT_PARAM_VALUED_KEYS.put("wireThickness", "wireThickness");
        EXPORT_PARAM_VALUED_KEYS.put("stickThickness", "stickThickness");
        EXPORT_PARAM_VALUED_KEYS.put("ballRadius", "ballRadius");
        EXPORT_PARAM_VALUED_KEYS.put("atomNumberingType", "atomNumberingType");
        EXPORT_PARAM_VALUED_KEYS.put("downWedge", "downwedge_");
        EXPORT_PARAM_VALUED_KEYS.put("coordinateBondStyle", "coordBondStyle_");
        EXPORT_PARAM_VALUED_KEYS.put("coordinateBondStyleAtMulticenter", "coordBondStyleAtMulticenter_");
        EXPORT_PARAM_VALUED_KEYS.put("fogFactor", "fogFactor");
    }
    static {
        EXPORT_PARAM_SWITCH_KEYS = new HashMap<String, String>();
        EXPORT_PARAM_SWITCH_KEYS.put("noAntialias", "noantialias");
        EXPORT_PARAM_SWITCH_KEYS.put("atomMappingVisible", "amap");
        EXPORT_PARAM_SWITCH_KEYS.put("atomNumbersVisible", "anum");
        EXPORT_PARAM_SWITCH_KEYS.put("atomPropertiesVisible", "aprop");
        EXPORT_PARAM_SWITCH_KEYS.put("valencePropertyVisible", "valprop");
        EXPORT_PARAM_SWITCH_KEYS.put("ligandErrorVisible", "liganderr");
        EXPORT_PARAM_SWITCH_KEYS.put("EZVisible", "ez");
        EXPORT_PARAM_SWITCH_KEYS.put("mpVisible", "mp");
        EXPORT_PARAM_SWITCH_KEYS.put("grinvVisible", "grinvVisible");
        EXPORT_PARAM_SWITCH_KEYS.put("bondLengthVisible", "bondLengthVisible");
        EXPORT_PARAM_SWITCH_KEYS.put("absLabelVisible", "absLabelVisible");
        EXPORT_PARAM_SWITCH_KEYS.put("transbg", "transbg");
        EXPORT_PARAM_SWITCH_KEYS.put("lonePairsAsLine", "lonePairsAsLine");
        EXPORT_PARAM_SWITCH_KEYS.put("chargeWithCircle", "chargeWithCircle");
        EXPORT_PARAM_SWITCH_KEYS.put("zeroBasedAtomIndexing", "zeroBasedAtomIndexing");
    }
    // New generator enabled flag
    private static boolean newEMFGeneratorEnabled = true;

    /**
     * Written by the loader thread and read by the export methods only after ensureGeneratorState
     * has joined that thread; it is null before warm-up succeeds and after a release.
     */
    private static EMFExporter emfExporter;
    /**
     * Set as soon as the loader thread is launched, not when warm-up succeeds;
     * releaseNewEMFGenerator clears it so a later ensureGeneratorState starts again.
     */
    private static boolean emfExporterStarted = false;
    /*
     * Lock variable for waiting until initialization run is completed. 
     */
    private static Thread loader = null;
    
    private static Logger log = ClipboardHandler.getLog();

    /**
     * All members are static, so instances are not created.
     */
    private ImageExportUtil() {};
    
    /**
     * Creates an image exporter compatible parameter string for the given
     * exporter properties and the document. Properties and document could be
     * given as null and than will be not taken into account.
     * The given export properties can use Marvin style keywords. In this case
     * the keywords will be replaced to theie image exporter equivalent.
     * @param params
     * @param type
     * @param doc
     * @return 
     */
    public static String createImageExporterParameter(Properties params, String type, MDocument doc) {
        StringBuilder res = new StringBuilder();
        
        // A trailing comma is dropped only when there are no properties, so "png," becomes "png";
        // with properties the comma stays part of the format.
        String atitle = type;
        
        if (type.endsWith(",")
                && params == null) {
            atitle = type.substring(0, type.length() - 1);
        }
        
        // Splits off options already in the type; for "png:w100" the index is 3, giving format
        // "png:" and param "w100". When the colon is the last character or absent, the whole text
        // is kept as the format.
        int colonSepIndex = getSeparationIndexOfFormatString(atitle);
        String format = atitle;
        String param = "";
        if (colonSepIndex != atitle.length() - 1
                && colonSepIndex != -1) {
            format = atitle.substring(0, colonSepIndex + 1).trim();
            param = atitle.substring(colonSepIndex + 1).trim();
        }
        res.append(format);
        if (params != null) {
            // Kept aside because an explicit width or height removes imageScale from the caller's
            // Properties below; it is put back at the end.
            String imageScale = (params).getProperty("imageScale");
            // Adds the colon that separates format from options unless one is already there;
            // "base64:png" has one colon that belongs to the prefix, so it becomes "base64:png:".
            if (!atitle.contains(":") || (atitle.startsWith("base64:") && countOccurences(atitle, ":") == 1)) {
                res.append(":");
            }
            if ((params).get("width") != null) {
                res.append("w").append((params).get("width")).append(",");
                // Removing the scale keeps the valued-key loop below from emitting a scale option
                // next to an explicit size.
                params.remove("imageScale");
            }
            if ((params).get("height") != null) {
                res.append("h").append((params).get("height")).append(",");
                params.remove("imageScale");
            }
            if ((params).get("marginSize") != null) {
                res.append("marginSize").append((params).get("marginSize")).append(",");
            }

            // Boolean.valueOf gives false for a missing key, so amino acid bond coloring is
            // disabled unless the property is present and true.
            if (!Boolean.valueOf((String) (params).get("aminoAcidBondColoringEnabled"))) {
                res.append("disableAminoAcidBondColoring,");
            }

            // Emits "setcolors" followed by "a<i>:<color>:" for each colored atom set, then bond
            // sets "b<i>" and extra label sets "l<i>", with each color text produced by
            // ColorPrinter. Sets whose RGB is -1 are skipped.
            if ("true".equals((params).get("setColoringEnabled"))
                    && doc != null) {
                res.append("setcolors");
                if (doc.getAtomSetSize() > 0 || doc.getBondSetSize() > 0
                        || doc.getExtraLabelSetSize() > 0) {
                    res.append(":");
                }
                for (int i = 0; i < doc.getAtomSetSize(); i++) {
                    if (doc.getAtomSetRGB(i) != -1) {
                        res.append("a" + i + ":"
                                + ColorPrinter.toString(doc.getAtomSetRGB(i)) + ":");
                    }
                }
                for (int i = 0; i < doc.getBondSetSize(); i++) {
                    if (doc.getBondSetRGB(i) != -1) {
                        res.append("b" + i + ":"
                                + ColorPrinter.toString(doc.getBondSetRGB(i)) + ":");
                    }
                }
                for (int i = 0; i < doc.getExtraLabelSetSize(); i++) {
                    if (doc.getExtraLabelSetRGBs(i) != -1) {
                        res.append("l" + i + ":"
                                + ColorPrinter.toString((int) doc.getExtraLabelSetRGBs(i)) + ":");
                    }
                }
                // Drops the trailing colon; if every set was skipped, "setcolors:" becomes
                // "setcolors" and the whole option ends as "setcolors,".
                if (res.lastIndexOf(":") == res.length() - 1) {
                    res.deleteCharAt(res.length() - 1);
                }
                res.append(",");
            }
            try {
                // A missing value fails to parse and adds no chirality option.
                int chirality = Integer.parseInt((String) (params).get("chiralitySupport"));
                // Values other than 0 to 3 match no case and add nothing; non-numeric text is
                // caught below just like a missing value.
                switch (chirality) {
                    case 0:
                        res.append("chiral_off,");
                        break;
                    case 1:
                        res.append("chiral_selected,");
                        break;
                    case 2:
                        res.append("chiral_all,");
                        break;
                    case 3:
                        res.append("chiral_allPossible,");
                        break;
                }
            } catch (NumberFormatException ex) {
            }

            for (Map.Entry<String, String> e : EXPORT_PARAM_VALUED_KEYS.entrySet()) {
                // Keys that are absent are skipped, so only settings actually present reach the
                // option string.
                if (!(params).containsKey(e.getKey()) || (params).get(e.getKey()) == null) {
                    continue;
                }

                res.append(e.getValue()).append((params).get(e.getKey())).append(",");
            }

            if ("false".equals((params).get("rgroupsVisible"))) {
                res.append("noRGroups,");
            }
            if ("off".equals((params).get("rLogicVisible"))) {
                res.append("noRLogic,");
            }

            // The sketcher branch reads the sketch-prefixed keys and the other branch reads the
            // view-prefixed ones; both emit the same option names.
            if (Boolean.valueOf((String) (params).get("isSketcher"))) {
                // structure properties                
                if ((params).get("sketchImplicitH") != null) {
                    res.append("H_").append((params).get("sketchImplicitH")).append(",");
                }
                if ((params).get("sketchAnyBond") != null) {
                    res.append("anybond_").append((params).get("sketchAnyBond")).append(",");
                }
                if ((params).get("sketchCarbonVisibility") != null) {
                    res.append("cv_").append((params).get("sketchCarbonVisibility")).append(",");
                }
                // The sketcher uses the 2D background unless a dimension of 3 or more is given.
                boolean use3d = false;
                if ((params).get("dimension") != null) {
                    // A dimension that is not an integer throws NumberFormatException here, and it
                    // is not caught in this method.
                    if (Integer.parseInt((String) (params).get("dimension")) >= 3) {
                        use3d = true;
                    }
                }

                if (use3d) {
                    // A background color is emitted as a bare option only when it differs from the
                    // default, black for 3D and white for 2D; the comparison is exact, so
                    // "#FFFFFF" would still be emitted in 2D.
                    if ((params).get("sketchMolbg3d") != null
                            && !(params).get("sketchMolbg3d").equals("#000000")) {
                        res.append((params).get("sketchMolbg3d")).append(",");
                    }
                } else {
                    if ((params).get("sketchMolbg2d") != null
                            && !(params).get("sketchMolbg2d").equals("#ffffff")) {
                        res.append((params).get("sketchMolbg2d")).append(",");
                    }
                }
                if ("true".equals((params).get("valenceErrorVisible"))) {
                    res.append("valenceErrorVisible,");
                }
                if ((params).get("sketchLigandOrderVisibility") != null) {
                    String visib = (params).getProperty("sketchLigandOrderVisibility");
                    // Only this value is shortened, giving "ligandOrderVisibility_withDef,"; any
                    // other value passes through unchanged.
                    if (visib.equals("showOnlyWithDefinition")) {
                        visib = "withDef";
                    }
                    res.append("ligandOrderVisibility_").append(visib).append(",");
                }
                if ((params).get("sketchColorScheme") != null) {
                    // The color scheme name is appended bare, with no prefix.
                    res.append((params).get("sketchColorScheme")).append(",");
                }

            } else {
                // structure properties                
                if ((params).get("viewImplicitH") != null) {
                    res.append("H_").append((params).get("viewImplicitH")).append(",");
                }
                if ((params).get("viewAnyBond") != null) {
                    res.append("anybond_").append((params).get("viewAnyBond")).append(",");
                }
                if ((params).get("viewCarbonVisibility") != null) {
                    res.append("cv_").append((params).get("viewCarbonVisibility")).append(",");
                }
                // The viewer uses the 3D background unless a dimension below 3 is given.
                boolean use3d = true;
                if ((params).get("dimension") != null) {
                    // Same parsing as in the sketcher branch, so a non-integer dimension also
                    // throws here.
                    if (Integer.parseInt((String) (params).get("dimension")) < 3) {
                        use3d = false;
                    }
                }

                if (use3d) {
                    if ((params).get("viewMolbg3d") != null
                            && !(params).get("viewMolbg3d").equals("#000000")) {
                        res.append((params).get("viewMolbg3d")).append(",");
                    }
                } else {
                    if ((params).get("viewMolbg2d") != null
                            && !(params).get("viewMolbg2d").equals("#ffffff")) {
                        res.append((params).get("viewMolbg2d")).append(",");
                    }
                }
                if ("true".equals((params).get("valenceErrorVisibleInView"))) {
                    res.append("valenceErrorVisible,");
                }

                if ((params).get("viewLigandOrderVisibility") != null) {
                    String visib = (params).getProperty("viewLigandOrderVisibility");
                    if (visib.equals("showOnlyWithDefinition")) {
                        visib = "withDef";
                    }
                    res.append("ligandOrderVisibility_").append(visib).append(",");
                }
                if ((params).get("viewColorScheme") != null) {
                    res.append((params).get("viewColorScheme")).append(",");
                }
            }

            // Runs after the branch above, so switch options always follow the structure options
            // in the output.
            for (Map.Entry<String, String> e : EXPORT_PARAM_SWITCH_KEYS.entrySet()) {
                if (Boolean.valueOf((String) (params).get(e.getKey()))) {
                    res.append(e.getValue()).append(",");
                }
            }

            // Lone pairs produce "lp" when auto-calculation is on and "lpexpl" otherwise, which
            // includes the case where lonePairsAutoCalc is missing.
            if (Boolean.valueOf((String) (params).get("lonePairsVisible"))) {
                if (!Boolean.valueOf((String) (params).get("lonePairsAutoCalc"))) {
                    res.append("lpexpl").append(",");
                } else {
                    res.append("lp").append(",");
                }
            }

            if ((params).get("dimension") != null) {
                // Atom symbols are hidden only for dimensions above 2 with noAtomSymbols3D true; a
                // 2D document ignores that setting.
                if (Integer.parseInt((String) (params).get("dimension")) > 2
                        && Boolean.valueOf((String) (params).get("noAtomSymbols3D"))) {
                    res.append("noatsym").append(",");
                }
            }
            // The whole type is lowercased, options included, so the exact matches below hold only
            // for a bare format; for "png:w100" no bitrate is added, though the regex find for
            // nosource still matches.
            String lf = StringUtil.toLowerCase(type);
            if (null != (params).get("bitrate") && lf.equals("png")) {
                // Parsed and printed back in base 10, so a non-numeric bitrate throws
                // NumberFormatException instead of being copied through.
                int i = Integer.parseInt((params).getProperty("bitrate"));
                res.append("b").append(Long.toString(i, 10)).append(",");
            }

            if ("true".equals((params).getProperty("nosource"))) {
                Pattern p = Pattern.compile("(jpg|jpeg|png|svg|svgz)");
                if (p.matcher(lf).find()) {
                    res.append("nosource,");
                }
            }

            if ("true".equals((params).getProperty("useCompression"))
                    && lf.equals("svg")) {
                res.append("compressionEnabled,");
            }

            if ("true".equals((params).getProperty("headless"))
                    && lf.equals("svg")) {
                res.append("headless,");
            }

            if (null != (params).getProperty("compressionLevel")
                    && (lf.equals("jpeg") || lf.equals("jpg"))) {
                res.append("compressionLevel_").append((params).getProperty("compressionLevel")).append(",");
            }

            if ("1-letter".equals((params).getProperty("peptideDisplayType"))) {
                res.append("oneLetterPeptideDisplay").append(",");
            }

            // The rendering mode is always the last option and gets no trailing comma; "wireframe"
            // is used when the new generator is disabled or no rendering is set.
            if (newEMFGeneratorEnabled && (params).get("rendering") != null) {
                res.append((params).get("rendering"));
            } else {
                res.append("wireframe");
            }

            // Restore the image scale removed above.
            if (imageScale != null && !imageScale.isEmpty()) {
                (params).setProperty("imageScale", imageScale);
            }
        }
        
        // A comma is needed only when options that came with the type follow the generated ones.
        if (!"".equals(param)) {
            res.append(",");
        }
        
        res.append(param);
        
        return res.toString();
    }

    /**
     * Returns the index of the colon that separates format from options, or -1 when there is none.
     * Text with both "emf" and "ole" always gives -1. For base64 the first colon belongs to the
     * prefix, so "base64:png:w10" gives 10. Otherwise only exactly one colon counts, so zero or
     * several colons give -1.
     */
    private static int getSeparationIndexOfFormatString(String atitle) {
        if (atitle.contains("emf") && atitle.contains("ole")) {
            return -1;
        } else {
            int count = countOccurences(atitle, ":");
            if (atitle.contains("base64")) {
                if (count == 1) {
                    return -1;
                } else if (count == 2) {
                    return atitle.lastIndexOf(":");
                }
            }
            if (count == 1) {
                return atitle.lastIndexOf(":");
            }
        }
        
        return -1;
    }

    /**
     * Each match moves the start one character past the match, so overlapping matches count: "aaa"
     * with "aa" gives 2, and "a:b:" with ":" gives 2.
     */
    private static int countOccurences(String haystack, String needle) {
        if (!haystack.contains(needle)) {
            return 0;
        }
        int inx = -1, i = 0;
        while (i < haystack.length() && haystack.substring(i).contains(needle)) {
            i = i + haystack.substring(i).indexOf(needle) + 1;
            inx++;
        }
        return inx + 1;
    }

    /**
     * Merge UserSetting and document property data into a Properties file. The
     * document properties and the rectangle could be given as null, and those
     * parts of the merge will be not taken into account.
     * @param settings
     * @param curDoc
     * @param rect
     * @return 
     */
    public static Properties mergeProperties(UserSettings settings,
            MPropertyContainer curDoc, Rectangle rect) {
        Properties imageExportParams;
        imageExportParams = new Properties();
        // Every key and value is cast to String, so a non-String entry throws ClassCastException.
        Map<?, ?> propertyMap = settings.getPropertyMap();
        for (Map.Entry<?, ?> e : propertyMap.entrySet()) {
            imageExportParams.setProperty((String) e.getKey(), (String) e.getValue());
        }

        // Converts the stored scale to a value relative to DEFAULT_PAINT_SCALE times 18; a missing
        // scale defaults to DEFAULT_PAINT_SCALE and so gives "18.0", and twice that gives "36.0".
        // Non-numeric text throws NumberFormatException.
        imageExportParams.setProperty("imageScale",
                String.valueOf(Double.parseDouble(imageExportParams.getProperty("imageScale",
                String.valueOf(MolPainterCommon.DEFAULT_PAINT_SCALE))) / MolPainterCommon.DEFAULT_PAINT_SCALE * 18));
        
        // Document keys are copied after the scaling, so a document imageScale replaces the scaled
        // value without conversion, and any document key overrides a setting of the same name.
        if (curDoc != null) {
            String[] keys = curDoc.getKeys();
            for (int i = 0; i < keys.length; i++) {
                imageExportParams.setProperty(keys[i],
                        MPropHandler.convertToString(curDoc, keys[i]));
            }
        }
        
        // Set image size from the given rectangle.
        if (rect != null) {
            // The size is converted to scale 1 here.
                imageExportParams.setProperty("width",
                    Integer.toString((int)(rect.width * 18
                            / MolPainterCommon.DEFAULT_PAINT_SCALE)));
                // Uses the same 18 over DEFAULT_PAINT_SCALE ratio as the scale, truncated to an
                // int; a height equal to DEFAULT_PAINT_SCALE gives "18".
                imageExportParams.setProperty("height", 
                    Integer.toString((int)(rect.height * 18
                            / MolPainterCommon.DEFAULT_PAINT_SCALE)));
        }
        
        // If a color scheme is defined in the document properties then use it,
        // overriding the user settings.
        if (curDoc != null && curDoc.get("colorScheme") != null) {
            // Written to both keys so that either branch of createImageExporterParameter picks it
            // up; it is set after the copy loop, so it wins over the settings.
            imageExportParams.setProperty("sketchColorScheme", MPropHandler.convertToString(curDoc,"colorScheme"));
            imageExportParams.setProperty("viewColorScheme", MPropHandler.convertToString(curDoc,"colorScheme"));
        }

        return imageExportParams;
    }

    /**
     * Synchronized so that concurrent callers cannot launch two loader threads; a second call
     * returns early while the started flag is set.
     */
    public static synchronized void startEMFGenerator() {
        log.info("Starting native EMF generator infrastructure.");
        
        if (emfExporterStarted) {
            log.info("Native EMF generator has already started, returning.");
            return;
        }
        
        // Without Jacob support the generator is disabled here, and the check below then returns
        // before any thread is created.
        if (!Jacob.getInstance().isSupported()) {
            disableNewEmfGenerator();
        }

        if (!newEMFGeneratorEnabled) {
            log.fine("Native EMF generator failed and disabled, returning.");
            return;
        }
        
        // Create initialization task
        loader = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    log.fine("Starting native EMF generator infrastructure.");

                    // Run the generator start and EMF binary creation 
                    // enforcing the initialization of the needed native 
                    // components.
                    emfExporter = Jacob.getInstance().getEMFExporter();
                    // Exporting an empty MRV document with "emf" options makes the native side
                    // initialize before any real export needs it.
                    emfExporter.setFormat("mrv");
                    emfExporter.setMolecule("<?xml version=\"1.0\" ?>"
                            + "<cml><MDocument></MDocument></cml>");
                    emfExporter.setParams("emf");

                    log.fine("Starting export empty molecule to binary format.");
                    emfExporter.exportToEMFBinary();
                    log.fine("Success.");

                } catch (Throwable ex) {
                    // Any Throwable, including errors from native loading, ends up here; disabling
                    // calls releaseNewEMFGenerator from this same thread, which nulls the exporter
                    // so later callers see the failure.
                    log.throwing("ExportUtil", "startEMFGenerator", ex);
                    // Disable generator if any error occured so no other
                    // initialization calls are made.
                    ImageExportUtil.disableNewEmfGenerator();
                    log.fine("Failure.");
                }
            }
        });
        
        // Set initiazlization task priority and start
        loader.setPriority(Thread.MIN_PRIORITY);
        // The caller is not blocked; callers wait for the outcome through ensureGeneratorState,
        // which joins this thread.
        loader.start();
        log.fine("Initialization has been enqueued into a background thread.");
        
        emfExporterStarted = true;
    }

    // Disable the new emf generator and release its resources.
    public static void disableNewEmfGenerator() {
        // The exporter is released before the flag is cleared; once cleared, startEMFGenerator
        // will not create a new loader.
        log.info("Disabling native EMF generator.");
        releaseNewEMFGenerator();
        newEMFGeneratorEnabled = false;
        log.info("Native EMF generator disabled.");
    }

    /**
     * Create an EMFExport with the specified MRV document and parameters.
     *
     * @param mrv
     * @param params
     */
    public static byte[] createEMF(String mrv, String params) {
        log.info("Creating EMF representation from mrv source:" 
                + mrv + " with the following options:" + params);
        
        // The generator is initialized for image exporting, this call will
        // ensure that after this point the generator has been inited.
        ensureGeneratorState();

        // Checked after ensureGeneratorState, which may have cleared the flag when warm-up failed
        // or was interrupted.
        if (newEMFGeneratorEnabled) {
            try {
                log.fine("creating EMF");
                emfExporter.setFormat("mrv");
                emfExporter.setMolecule(mrv);
                emfExporter.setParams(params);
                return emfExporter.exportToEMFBinary();
            }catch (Throwable e) {
                log.throwing("ExportUtil", "createEMF", e);
                // A failed export clears the flag without releasing the exporter, so every later
                // call returns null.
                newEMFGeneratorEnabled = false;
            }
        }
        log.fine("Generator could not be initialized.");
        return null;
    }

    /**
     * Follows the same steps as createEMF but writes to the named file; it returns true on success
     * and false when disabled or on any Throwable, which is not logged.
     */
    public static boolean generateEMFToFile(String mrv, String params, String filename) {
        ensureGeneratorState();
        if (newEMFGeneratorEnabled) {
            try {
                emfExporter.setFormat("mrv");
                emfExporter.setMolecule(mrv);
                emfExporter.setParams(params);
                emfExporter.exportToFile(filename);
                return true;
            } catch (Throwable ex) {
                newEMFGeneratorEnabled = false;
            }
        }
        return false;
    }    
    
    /*
     * This method should be called in order to ensure the generator is initialized.
     * This will actually force make sure that the background thread starter thread
     * is joined and released. Makes sure that the environment does not parallelize
     * the EMF exporter operations.
     */
    private static void ensureGeneratorState() {
        log.info("Ensure that the native EMF generator is available.");
        
        if (!Jacob.getInstance().isSupported()) {
            disableNewEmfGenerator();
        }
        
        // Starting here lets callers export without first calling startEMFGenerator.
        if (!emfExporterStarted) {
            startEMFGenerator();
        }
        
        // Check emf exporter variable to make sure
        // that the background generator thread has finished
        // its initialization.
        try {
            
            if (loader != null) {
                // The loader thread is null if the generator was never started.
                log.fine("Waiting EMF generator initialization finish.");
                // Waits for warm-up to finish; loader is never reset to null here, so after the
                // first run this join returns at once.
                loader.join();
            }
            
            // A null exporter after the join means warm-up failed and released it, or a release
            // happened since.
            if (emfExporter == null) {
                log.fine("EMF generator could not be started.");
                newEMFGeneratorEnabled = false;
            } else {
                log.fine("EMF generator started.");
            }
            
        } catch (InterruptedException ex) {
            // The waiting thread was interrupted, so no image
            // can be generated in this environment.
            
            log.throwing("ExportUtil", "ensureGeneratorState" , ex);
            log.fine("Starting of new EMF generator has been cancelled.");
            
            // After an interrupt the warm-up result is unknown, so the generator is treated as
            // unavailable.
            newEMFGeneratorEnabled = false;
        }  
    }
    
    /**
     * Waits for any running warm-up before releasing, so the exporter is not freed while the
     * loader still uses it. Release errors are logged and swallowed. The enabled flag is left as
     * it is.
     */
    public static void releaseNewEMFGenerator() {
        log.info("Release reference to native EMF generator.");
        // The loader thread itself may release the generator on failure; it must not join itself.
        if (loader != null && loader != Thread.currentThread()) {
            try {
                // An interrupt while waiting is ignored and the release goes ahead anyway.
                loader.join();
            } catch (InterruptedException ex) {
            }
        }
        if (emfExporter != null) {
            try {
                emfExporter.release();
            } catch (Throwable e) {
                log.throwing("ImageExportUtil", "releasePermanentResources", e);
            }
        }
        // Cleared even when release threw, so the native object is not used again.
        emfExporter = null;
        // Resetting this lets a later ensureGeneratorState restart the generator, but only while
        // newEMFGeneratorEnabled is still true.
        emfExporterStarted = false;
        log.info("Native EMF generator released.");
    }    
}
