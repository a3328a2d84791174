/*
 * Turns each license into expiration timestamps stored in two maps that the caller supplies. One
 * map goes from a product or plugin-group name to an expiry; the other goes from a name to an
 * inner map of integrating class or environment name to expiry. convert picks a handler by the
 * license's software name, and each handler records its own product plus the names bundled with
 * it; all of these pass through recordProductExpiration into recordExpiration or
 * recordExpirationFor, which keep the latest expiry per key. registerInternalLicenses fills the
 * same maps with never-expiring grants for built-in classes, and both entry points store the maps
 * in static fields before any helper runs.
 */
package beldetia.license;

import java.util.HashMap;

public class LicenseConverter {

    static String[] softwareNames = {
        "Marvin Applets",
        "Marvin Beans",
        "Instant JChem",
        "Instant JChem VIZ",
        "JChem Base",
        "JChem Cartridge",
        "Standardizer",
        "Screen",
        "Reactor",
        "Fragmenter",
        "JKlustor",
        "Metabolizer",
        "Markush Search",
        "Name to Structure",
        "Document to Structure",
        "JChem for Excel",
        "Calculations Pack",
        "Web Services Server",
        "SharePoint",
        "Structure Checker",
        "3D Alignment",
        "3D Screen",
        "Molecular Descriptors",
        "ECFP/FCFP",
        "Registration System"
    };

    /**
     * Plugin-group license keys granted as a set by recordPluginGroupLicenses and
     * addAllPluginGroups. There are 15 entries, so a full grant records 15 keys and a grant with
     * one excluded group records 14.
     */
    static String[] pluginNames = {
        "Protonation Plugin Group",
        "Partitioning Plugin Group",
        "Charge Plugin Group",
        "Isomers Plugin Group",
        "Conformation Plugin Group",
        "3D Alignment",
        "Geometry Plugin Group",
        "Huckel Analysis Plugin",
        "Refractivity Plugin",
        "HBDA Plugin",
        "Markush Enumeration Plugin",
        "Structure to Name Plugin",
        "Structural Frameworks Plugin",
        "Predictor Plugin",
        "Free Plugin"
    };

    /**
     * Global map from name to Long expiry, written by recordExpiration. It is null until convert
     * or registerInternalLicenses assigns it, so the recording helpers cannot run first.
     */
    private static HashMap expirations;
    /**
     * Map from name to a HashMap of integrating class or environment name to Long expiry. It is
     * assigned together with expirations and written only by recordExpirationFor.
     */
    private static HashMap integratedExpirations;

    /**
     * The class names below are used as keys of the inner maps in integratedExpirations, so an
     * expiry is recorded for a product per using class.
     */
    private static final String reactorClassName = "beldetia.reaction.Reactor";
    private static final String interopReactorClassName = "beldetia.jchem.cartridge.servlets.react.InteropReactor";
    private static final String standardizerClassName = "beldetia.reaction.Standardizer";
    private static final String metabolizerClassName = "beldetia.metabolizer.Metabolizer";

    private static final String sketchPanelClassName = "beldetia.marvin.sketch.swing.SketchPanel";
    private static final String viewPanelClassName = "beldetia.marvin.view.swing.ViewPanel";
    private static final String sketchCanvasClassName = "beldetia.marvin.sketch.swing.SketchCanvas";
    private static final String editMolfileFrameClassName = "beldetia.marvin.common.swing.modules.EditMolfileFrame";
    private static final String freeLoadSaveClassName = "beldetia.marvin.common.swing.modules.FreeLoadSave";
    private static final String dndClassName = "beldetia.marvin.common.swing.DnD";
    private static final String structureDataClassName = "beldetia.marvin.io.formats.name.nameimport.parse.data.Structure";
    private static final String systematicNameConverterClassName = "beldetia.naming.n2s.SystematicNameConverter";

    private static final String mSpacePluginAlignmentClassName = "beldetia.marvin.space.MSpacePluginAlignment";
    private static final String alignmentPluginDisplayClassName = "beldetia.marvin.calculations.AlignmentPluginDisplay";
    private static final String alignmentMoleculeFactoryClassName = "beldetia.marvin.alignment.AlignmentMoleculeFactory";
    private static final String gaussianSumClassName = "beldetia.marvin.alignment.GaussianSum";
    private static final String recentPiecesActionClassName = "beldetia.marvin.sketch.swing.actions.RecentPiecesAction";

    private static final String logPPluginClassName = "beldetia.marvin.calculations.logPPlugin";

    private static final String moleculeViewerClassName = "beldetia.marvin.common.swing.MoleculeViewer";
    private static final String pasteActionClassName = "beldetia.marvin.swing.action.PasteAction";

    private static final String graphicSceneClassName = "beldetia.marvin.space.GraphicScene";
    private static final String checkerStatusbarClassName = "beldetia.marvin.sketch.swing.modules.checker.CheckerStatusbarComponent";

    private static final String bcutClassName = "beldetia.descriptors.BCUT";
    private static final String pharmacophoreFingerprintClassName = "beldetia.descriptors.PharmacophoreFingerprint";

    private static final String ecfpClassName = "beldetia.descriptors.ECFP";

    private static final String pKaPluginClassName = "beldetia.marvin.calculations.pKaPlugin";
    private static final String majorMicrospeciesPluginClassName = "beldetia.marvin.calculations.MajorMicrospeciesPlugin";

    private static final String molAlignerClassName = "beldetia.util.MolAligner";

    private static final String reactionSearchClassName = "beldetia.sss.search.ReactionSearch";

    /**
     * synchronized, so one conversion finishes writing through the static map fields before
     * another call to convert can rebind them. The caller keeps both maps and reads the results
     * from them.
     */
    public synchronized static void convert(License license, HashMap expirations, HashMap integratedExpirations) {
        LicenseConverter.expirations = expirations;
        LicenseConverter.integratedExpirations = integratedExpirations;

        String restriction = license.getRestriction("Integrated With");
        // A missing "Integrated With" restriction becomes the empty string, which
        // recordProductExpiration treats as a global grant; any other value becomes the inner-map
        // key.
        String integratedWith = (restriction == null)?"":restriction;

        // Exact, case-sensitive match on the software name. Only the first matching branch runs,
        // and each handler records its own product plus the names bundled with it.
        if (license.getSoftware().equals("Screen")) {
            recordScreenLicenses(license, integratedWith);
        } else if (license.getSoftware().equals("Reactor")) {
            recordReactorLicenses(license, integratedWith);
        } else if (license.getSoftware().equals("JKlustor")) {
            recordJKlusterLicenses(license, integratedWith);
        } else if (license.getSoftware().equals("Standardizer")) {
            recordStandardizerLicenses(license, integratedWith);
        } else if (license.getSoftware().equals("Fragmenter")) {
            recordFragmenterLicenses(license, integratedWith);
        } else if (license.getSoftware().equals("Metabolizer")) {
            recordMetabolizerLicenses(license, integratedWith);
        } else if (license.getSoftware().equals("JChem Base")) {
            recordJChemBaseLicenses(license, integratedWith);
        } else if (license.getSoftware().equals("JChem Cartridge")) {
            recordJChemCartridgeLicenses(license, integratedWith);
        } else if (license.getSoftware().equals("Structure Search")) {
            recordStructureSearchLicenses(license, integratedWith);
        } else if (license.getSoftware().equals("Instant JChem")) {
            recordInstantJChemLicenses(license, integratedWith);
        } else if (license.getSoftware().equals("JChem for Excel")) {
            recordJChemForExcelLicenses(license, integratedWith);
        } else if (license.getSoftware().equals("Markush Search")) {
            recordMarkushSearchLicenses(license, integratedWith);
        } else if (license.getSoftware().equals("Calculations Pack")) {
            recordCalculationsPackLicenses(license, integratedWith);
        } else if (license.getSoftware().equals("SharePoint")) {
            recordSharePointLicenses(license, integratedWith);
        } else if (license.getSoftware().equals("Document to Structure")) {
            recordDocumentToStructureLicenses(license, integratedWith);
        } else if (license.getSoftware().equals("3D Screen")) {
            recordThreeDLicenses(license, integratedWith);
        } else if (license.getSoftware().equals("ECFP/FCFP")) {
            recordECFPLicenses(license, integratedWith);
        } else if (license.getSoftware().equals("Molecular Descriptors")) {
            recordMolecularDescriptorsLicenses(license, integratedWith);
        } else if (license.getSoftware().equals("Registration System")) {
            recordRegistrationLicenses(license, integratedWith);
        } else {
            // Any software name without its own branch gets exactly one grant, recorded under that
            // same name.
            recordProductExpiration(license, license.getSoftware(), integratedWith);
        }
    }

    /**
     * Grants Long.MAX_VALUE, which means never expiring, to built-in classes and environment
     * names, and rebinds the static maps the same way convert does. recordExpirationFor keeps the
     * larger value, so a later license for the same key cannot shorten these grants.
     */
    static void registerInternalLicenses(boolean internal, HashMap expirations, HashMap integratedExpirations) {
        LicenseConverter.expirations = expirations;
        LicenseConverter.integratedExpirations = integratedExpirations;

        // all plugin groups
        addAllPluginGroups(sketchPanelClassName);
        addAllPluginGroups(viewPanelClassName);
        ((HashMap)LicenseConverter.integratedExpirations.get("Structure to Name Plugin")).remove(viewPanelClassName);

        // Markush Enumeration Plugin for sketcher and viewer
        recordExpirationFor("Markush Enumeration Plugin", sketchPanelClassName, Long.MAX_VALUE);
        recordExpirationFor("Markush Enumeration Plugin", viewPanelClassName, Long.MAX_VALUE);

        // Structure to Name Plugin for few things
        recordExpirationFor("Structure to Name Plugin", sketchPanelClassName, Long.MAX_VALUE);
        recordExpirationFor("Structure to Name Plugin", sketchCanvasClassName, Long.MAX_VALUE);
        recordExpirationFor("Structure to Name Plugin", editMolfileFrameClassName, Long.MAX_VALUE);
        recordExpirationFor("Structure to Name Plugin", freeLoadSaveClassName, Long.MAX_VALUE);
        recordExpirationFor("Structure to Name Plugin", recentPiecesActionClassName, Long.MAX_VALUE);
        recordExpirationFor("Structure to Name Plugin", alignmentPluginDisplayClassName, Long.MAX_VALUE);
        recordExpirationFor("Structure to Name Plugin", mSpacePluginAlignmentClassName, Long.MAX_VALUE);

        // Name to Structure for few things
        recordExpirationFor("Name to Structure", sketchPanelClassName, Long.MAX_VALUE);
        recordExpirationFor("Name to Structure", pasteActionClassName, Long.MAX_VALUE);
        recordExpirationFor("Name to Structure", editMolfileFrameClassName, Long.MAX_VALUE);
        recordExpirationFor("Name to Structure", moleculeViewerClassName, Long.MAX_VALUE);
        recordExpirationFor("Name to Structure", freeLoadSaveClassName, Long.MAX_VALUE);
        recordExpirationFor("Name to Structure", dndClassName, Long.MAX_VALUE);

        // Geometry Plugin Group for few things
        recordExpirationFor("Geometry Plugin Group", structureDataClassName, Long.MAX_VALUE);
        recordExpirationFor("Geometry Plugin Group", alignmentMoleculeFactoryClassName, Long.MAX_VALUE);
        recordExpirationFor("Geometry Plugin Group", gaussianSumClassName, Long.MAX_VALUE);

        recordExpirationFor("Isomers Plugin Group", logPPluginClassName, Long.MAX_VALUE);
        recordExpirationFor("Charge Plugin Group", graphicSceneClassName, Long.MAX_VALUE);
        recordExpirationFor("Structure Checker", checkerStatusbarClassName, Long.MAX_VALUE);

        // Standardizer for few things
        recordExpirationFor("Structure Checker", standardizerClassName, Long.MAX_VALUE);
        recordExpirationFor("Isomers Plugin Group", standardizerClassName, Long.MAX_VALUE);
        recordExpirationFor("Structure Checker", standardizerClassName, Long.MAX_VALUE);

        // BCUT and PharmacophoreFingerprint
        recordExpirationFor("HBDA Plugin", bcutClassName, Long.MAX_VALUE);
        recordExpirationFor("Charge Plugin Group", bcutClassName, Long.MAX_VALUE);
        recordExpirationFor("Isomers Plugin Group", bcutClassName, Long.MAX_VALUE);
        recordExpirationFor("HBDA Plugin", pharmacophoreFingerprintClassName, Long.MAX_VALUE);
        recordExpirationFor("Protonation Plugin Group", pharmacophoreFingerprintClassName, Long.MAX_VALUE);
        recordExpirationFor("Charge Plugin Group", pharmacophoreFingerprintClassName, Long.MAX_VALUE);
        recordExpirationFor("Standardizer", pharmacophoreFingerprintClassName, Long.MAX_VALUE);

        recordExpirationFor("Isomers Plugin Group", pKaPluginClassName, Long.MAX_VALUE);
        recordExpirationFor("Isomers Plugin Group", majorMicrospeciesPluginClassName, Long.MAX_VALUE);

        recordExpirationFor("Structure Checker", systematicNameConverterClassName, Long.MAX_VALUE);

        // Keys do not have to be class names: these plain strings are stored in the same way as
        // the class names above.
        recordExpirationFor("Isomers Plugin Group", "LicenseEnvironmentForFreeIsomersInternalUsage", Long.MAX_VALUE);
        recordExpirationFor("Markush Enumeration Plugin", "FreeMarkushEnumerationForInternalUseLicenseEnvironment", Long.MAX_VALUE);
        recordExpirationFor("Structure Search", "StructureSearchForInternalMolSearchLicenseEnvironment", Long.MAX_VALUE);
        recordExpirationFor("3D Alignment", molAlignerClassName, Long.MAX_VALUE);
        recordExpirationFor("3D Alignment", "beldetia.marvin.space.gui.DockingForMSpace", Long.MAX_VALUE);
        recordExpirationFor("3D Alignment", "beldetia.marvin.space.gui.AlignmentForMSpace", Long.MAX_VALUE);
        recordExpirationFor("Reactor", reactionSearchClassName, Long.MAX_VALUE);

        // The two extra never-expiring grants are recorded only when internal is true. After this
        // block, "Free Plugin" is granted globally rather than per class.
        if (internal) {
            recordExpirationFor("Reactor", "beldetia.license.LicenseEnvironmentAcceptanceTest", Long.MAX_VALUE);
            recordExpirationFor("Structure to Name Plugin", "beldetia.license.NameLicenserTest", Long.MAX_VALUE);
        }

        // free plugin for everything
        recordExpiration("Free Plugin", Long.MAX_VALUE);
    }

    /**
     * Builds a new array on each call, so a caller that changes it does not affect this class. It
     * lists 17 of the class-name constants.
     */
    public static String[] getInternalProductUserClasses() {
        return new String[] {
            reactorClassName,
            interopReactorClassName,
            standardizerClassName,
            metabolizerClassName,
            sketchPanelClassName,
            sketchCanvasClassName,
            viewPanelClassName,
            editMolfileFrameClassName,
            freeLoadSaveClassName,
            recentPiecesActionClassName,
            alignmentPluginDisplayClassName,
            mSpacePluginAlignmentClassName,
            logPPluginClassName,
            moleculeViewerClassName,
            pasteActionClassName,
            graphicSceneClassName,
            checkerStatusbarClassName
        };
    }

    /**
     * Keeps the later of the stored and new expiry: with 200 stored, a new 100 leaves 200 and a
     * new 300 replaces it; equal values are not rewritten. Throws NullPointerException if
     * expirations has not been set.
     */
    private static void recordExpiration(String name, long expiration) {
        Long existing = (Long)expirations.get(name);
        if (existing == null || expiration > existing.longValue()) {
            expirations.put(name, new Long(expiration));
        }
    }

    private static void recordExpirationFor(String pluginName, String className, long expiration) {
        // The inner map is created when a name is seen for the first time. It is added to
        // integratedExpirations together with its first value, which is always stored because
        // existing is null at that point.
        HashMap map = (HashMap)integratedExpirations.get(pluginName);
        if (map == null) {
            map = new HashMap();
        }

        Long existing = (Long)map.get(className);
        // Applies the same keep-the-latest rule as recordExpiration, but per name and class, so a
        // grant for one class never changes the expiry of another class.
        if (existing == null || expiration > existing.longValue()) {
            map.put(className, new Long(expiration));
            integratedExpirations.put(pluginName, map);
        }
    }

    /**
     * records the expiration of a product, globally or for the given integrating environment
     */
    private static void recordProductExpiration(License license, String product, String integratedWith) {
        // setExpirationTime is asked for the expiry again on each call, so a handler that records
        // several names asks once per name.
        long expiration = LicenseStateChecker.setExpirationTime(license);
        // An empty environment means a global grant. A non-empty one, whether it comes from the
        // license or is fixed by a handler, limits the grant to that key.
        if ("".equals(integratedWith)) {
            recordExpiration(product, expiration);
        } else {
            recordExpirationFor(product, integratedWith, expiration);
        }
    }

    /**
     * The second grant reuses the same license and environment, so both names share one expiry.
     */
    private static void recordThreeDLicenses(License license, String integratedWith) {
        recordProductExpiration(license, "3D Screen", integratedWith);
        recordProductExpiration(license, "3D Alignment", integratedWith);
    }

    private static void recordScreenLicenses(License license, String integratedWith) {
        recordProductExpiration(license, "Screen", integratedWith);
        recordProductExpiration(license, "Optimize Metrics", integratedWith);
    }

    /**
     * The product grant is always recorded; the edition restriction decides whether the bundled
     * grants follow.
     */
    private static void recordReactorLicenses(License license, String integratedWith) {
        recordProductExpiration(license, "Reactor", integratedWith);

        String restriction = license.getRestriction("B/S/P/E");
        // "B/S/P/E" is read first, then "B/S/P". If neither is present the license counts as
        // "Professional", so the bundled grants are still given.
        if (restriction == null) {
            restriction = license.getRestriction("B/S/P");
            if (restriction == null) {
                restriction = "Professional";
            }
        }

        if (restriction.equals("Professional")) {
            recordProductExpiration(license, "Synthesizer", integratedWith);
            // These per-class grants, including the plugin groups, are keyed by reactorClassName
            // whatever integratedWith is, so they apply to global and integrated licenses alike.
            long expiration = LicenseStateChecker.setExpirationTime(license);
            recordExpirationFor("Standardizer", reactorClassName, expiration);
            recordExpirationFor("Structure Search", reactorClassName, expiration);
            recordExpirationFor("Reactor", "beldetia.jchem.cartridge.servlets.react.InteropReactor", expiration);
            
            recordPluginGroupLicenses(license, reactorClassName, null);

            // Stub grants are added only while the handler's testLicensesEnabled flag is set at
            // conversion time, and they never expire.
            if (LicenseHandler.getInstance().testLicensesEnabled) {
                recordExpirationFor("Reactor", "beldetia.license.util.CartridgeStub", Long.MAX_VALUE);
                recordExpirationFor("Structure Search", "beldetia.license.util.ReactorStub", Long.MAX_VALUE);
            }
        }
    }

    private static void recordJKlusterLicenses(License license, String integratedWith) {
        recordProductExpiration(license, "JKlustor", integratedWith);
        recordProductExpiration(license, "Molecular Descriptors", integratedWith);

        // Unlike the reactor handler there is no default edition: if both restrictions are absent,
        // restriction stays null and only the two base grants are recorded.
        String restriction = license.getRestriction("B/S/P/E");
        if (restriction == null) {
            restriction = license.getRestriction("B/S/P");
        }

        // Only the exact value "Standard" adds the three extra grants; any other edition string
        // adds none.
        if (restriction != null && restriction.equals("Standard")) {
            recordProductExpiration(license, "Pharmacophore Recognition", integratedWith);
            recordProductExpiration(license, "Library MCS", integratedWith);
            recordProductExpiration(license, "Structure Search", integratedWith);
        }
    }

    private static void recordStandardizerLicenses(License license, String integratedWith) {
        recordProductExpiration(license, "Standardizer", integratedWith);
        // Besides the product grant, standardizerClassName gets the isomers group with the same
        // expiry, keyed by that class rather than by integratedWith.
        recordExpirationFor("Isomers Plugin Group", standardizerClassName, LicenseStateChecker.setExpirationTime(license));

        license.getRestriction("B/S/P/E");
    }

    private static void recordFragmenterLicenses(License license, String integratedWith) {
        recordProductExpiration(license, "Fragmenter", integratedWith);
        recordProductExpiration(license, "Structure Search", integratedWith);
    }

    private static void recordStructureSearchLicenses(License license, String integratedWith) {
        recordProductExpiration(license, "Structure Search", integratedWith);
        recordProductExpiration(license, "MCES", integratedWith);
    }

    private static void recordJChemBaseLicenses(License license, String integratedWith) {
        // The Search/Min restriction is passed to the reader before any expiry is recorded, and it
        // can be null when the license lacks it.
        LicenseReader.getInstance().setJChemSearchPerMin(license.getRestriction("Search/Min"));

        // Uses the license's own software name, which is the exact string that convert matched.
        recordProductExpiration(license, license.getSoftware(), integratedWith);
        recordProductExpiration(license, "Structure Search", integratedWith);
        recordProductExpiration(license, "MCES", integratedWith);
    }

    private static void recordRegistrationLicenses(License license, String integratedWith) {
        recordProductExpiration(license, "Registration System", integratedWith);
        recordProductExpiration(license, "JChem Base", integratedWith);
    }

    private static void recordJChemCartridgeLicenses(License license, String integratedWith) {
        recordProductExpiration(license, "JChem Cartridge", integratedWith);
        recordProductExpiration(license, "Structure Search", integratedWith);
        recordProductExpiration(license, "MCES", integratedWith);
    }

    private static void recordJChemForExcelLicenses(License license, String integratedWith) {
        recordProductExpiration(license, "JChem for Excel", integratedWith);
        recordProductExpiration(license, "Structure Search", integratedWith);
        // The bundled base grant always goes to a fixed environment name instead of
        // integratedWith, so it never becomes global.
        recordProductExpiration(license, "JChem Base", "JChemForExcelLicenseEnvironment");
    }

    private static void recordInstantJChemLicenses(License license, String integratedWith) {
        recordProductExpiration(license, "Instant JChem", integratedWith);
        recordProductExpiration(license, "JChem Base", "InstantJChemLicenseEnvironment");
        recordProductExpiration(license, "Structure Search", integratedWith);

        license.getRestriction("B/S/P/E");
        recordProductExpiration(license, "MCES", integratedWith);
    }

    private static void recordMarkushSearchLicenses(License license, String integratedWith) {
        recordProductExpiration(license, "Markush Search", integratedWith);
        recordProductExpiration(license, "Structure Search", integratedWith);
    }

    private static void recordCalculationsPackLicenses(License license, String integratedWith) {
        // Sets a flag on the shared LicenseHandler instance before recording. Nothing here clears
        // it, so it stays set for later conversions.
        LicenseHandler.getInstance().internalRegistrationAllowed = true;

        recordProductExpiration(license, "Calculations Pack", integratedWith);
        
        recordProductExpiration(license, "Standardizer", "InstantJChemLicenseEnvironment");
        recordProductExpiration(license, "Standardizer", "JChemForExcelLicenseEnvironment");

        // The first fixed environment gets every group except "Conformation Plugin Group" (14 of
        // 15 names), and the second gets all 15. Both are fixed names, so integratedWith has no
        // effect on these grants.
        recordPluginGroupLicenses(license, "InstantJChemLicenseEnvironment", "Conformation Plugin Group");
        recordPluginGroupLicenses(license, "JChemForExcelLicenseEnvironment", null);
    }

    private static void recordECFPLicenses(License license, String integratedWith) {
        recordProductExpiration(license, "ECFP/FCFP", integratedWith);
        // Grants every plugin group to ecfpClassName, whatever integratedWith is.
        recordPluginGroupLicenses(license, ecfpClassName, null);
    }

    private static void recordMolecularDescriptorsLicenses(License license, String integratedWith) {
        recordProductExpiration(license, "Molecular Descriptors", integratedWith);
        recordProductExpiration(license, "Pharmacophore Recognition", integratedWith);
        recordProductExpiration(license, "Structure Search", integratedWith);
    }

    private static void recordMetabolizerLicenses(License license, String integratedWith) {
        recordProductExpiration(license, "Metabolizer", integratedWith);

        // Fetches one expiry value and reuses it for the three per-class grants to
        // metabolizerClassName.
        long expiration = LicenseStateChecker.setExpirationTime(license);
        recordExpirationFor("Standardizer", metabolizerClassName, expiration);
        recordExpirationFor("Structure Search", metabolizerClassName, expiration);
        recordExpirationFor("Reactor", metabolizerClassName, expiration);
        
        recordPluginGroupLicenses(license, metabolizerClassName, null);

        // As in the reactor handler, the stub grants depend on testLicensesEnabled, but here they
        // use the license's expiry instead of Long.MAX_VALUE.
        if (LicenseHandler.getInstance().testLicensesEnabled) {
            recordProductExpiration(license, "Reactor", "beldetia.license.util.MetabolizerStub");
            recordProductExpiration(license, "Charge Plugin Group", "beldetia.license.util.MetabolizerStub");
        }
    }

    private static void recordSharePointLicenses(License license, String integratedWith) {
        recordProductExpiration(license, "SharePoint", integratedWith);
        recordProductExpiration(license, "JChem Base", integratedWith);
        recordProductExpiration(license, "Structure Search", integratedWith);
    }

    private static void recordDocumentToStructureLicenses(License license, String integratedWith) {
        recordProductExpiration(license, "Document to Structure", integratedWith);
        recordProductExpiration(license, "Name to Structure", integratedWith);
    }

    /**
     * A null excludedGroup grants every name; otherwise only the one equal name is skipped. Each
     * grant passes through recordProductExpiration, and every caller in this class passes a
     * non-empty integratedWith, so these grants are always per environment.
     */
    private static void recordPluginGroupLicenses(License license, String integratedWith, String excludedGroup) {
        for (int i = 0 ; i < pluginNames.length ; i++) {
            if (excludedGroup == null || !pluginNames[i].equals(excludedGroup)) {
                recordProductExpiration(license, pluginNames[i], integratedWith);
            }
        }
    }
    
    /**
     * Grants every plugin group to one class with no expiry. registerInternalLicenses relies on
     * this call to create the inner maps.
     */
    private static void addAllPluginGroups(String className) {
        for (int i = 0 ; i < pluginNames.length ; i++) {
            recordExpirationFor(pluginNames[i], className, Long.MAX_VALUE);
        }
    }
}
