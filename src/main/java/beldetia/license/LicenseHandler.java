/*
 * Keeps one process-wide licensing state and answers whether a named product may run. Construction
 * sets up logging, seeds two maps through LicenseConverter and asks LicenseReader to read; the
 * first check then calls init, which processes the read licenses once into licenseExpiries and
 * environmentLicenses. isLicensed tries, in order, the plain expiry map, environment classes found
 * on the current call stack by the nested SecurityManager subclass, the explicitly named
 * environment, and a fallback for the structure-to-name plugin. checkLicense refreshes once before
 * throwing, and runWithoutAnyLicenseExcept strips the maps while holding the shared static lock.
 */
package beldetia.license;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.logging.ConsoleHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
  * LicenseHandler is responsible for the runtime licensing of products and classes.
  *
  */
public class LicenseHandler {
    
    // products/classes that need license
    public static final String JCHEM = "JChem Base";
    public static final String INSTANT_JCHEM = "Instant JChem";
    public static final String INSTANT_JCHEM_VIZ = "Instant JChem VIZ";
    public static final String CARTRIDGE = "JChem Cartridge";
    public static final String STANDARDIZER = "Standardizer";
    public static final String SCREEN = "Screen";
    public static final String REACTOR = "Reactor";
    public static final String FRAGMENTER = "Fragmenter";
    public static final String JKLUSTOR = "JKlustor";
    public static final String METABOLIZER = "Metabolizer";
    public static final String MARKUSH_SEARCH = "Markush Search";
    public static final String NAME_TO_STRUCTURE = "Name to Structure";
    public static final String DOCUMENT_TO_STRUCTURE = "Document to Structure";
    public static final String JCHEM_FOR_EXCEL = "JChem for Excel";
    public static final String CALCULATIONS_PACK = "Calculations Pack";
    public static final String SOAP = "Web Services Server";
    public static final String SHAREPOINT = "SharePoint";
    public static final String STRUCTURE_CHECKER = "Structure Checker";
    public static final String ALIGNMENT = "3D Alignment";
    public static final String SCREEN_3D = "3D Screen";
    public static final String MCES = "MCES"; 
    public static final String MOLECULAR_DESCRIPTORS = "Molecular Descriptors";
    public static final String ECFP_FCFP = "ECFP/FCFP";
    public static final String REGISTRATION_SYSTEM = "Registration System";
    public static final String NMR = "NMR Predictor";
    
    /**
     * Group and plugin names share one string namespace with the product names above, and
     * isLicensed uses all of them as keys into the same maps.
     */
    public static final String PROTONATION_PLUGIN_GROUP = "Protonation Plugin Group";
    public static final String PARTITIONING_PLUGIN_GROUP = "Partitioning Plugin Group";
    public static final String CHARGE_PLUGIN_GROUP = "Charge Plugin Group";
    public static final String ISOMERS_PLUGIN_GROUP = "Isomers Plugin Group";
    public static final String CONFORMATION_PLUGIN_GROUP = "Conformation Plugin Group";
    public static final String GEOMETRY_PLUGIN_GROUP = "Geometry Plugin Group";
    public static final String HUCKEL_ANALYSIS_PLUGIN = "Huckel Analysis Plugin";
    public static final String REFRACTIVITY_PLUGIN = "Refractivity Plugin";
    public static final String HBDA_PLUGIN = "HBDA Plugin";
    public static final String MARKUSH_ENUM_PLUGIN = "Markush Enumeration Plugin";
    public static final String STRUCTURE_TO_NAME = "Structure to Name Plugin";
    public static final String IUPAC_NAMING_PLUGIN = "IUPAC Naming Plugin";
    public static final String STRUCTURAL_FRAMEWORKS = "Structural Frameworks Plugin";
    public static final String PREDICTOR_PLUGIN = "Predictor Plugin";
    public static final String FREE_PLUGIN = "Free Plugin";
    
    public static final String PHARMACOPHORE_RECOGNITION = "Pharmacophore Recognition";
    public static final String SYNTHESIZER = "Synthesizer";
    public static final String OPTIMIZE_METRICS = "Optimize Metrics";
    public static final String LIBRARY_MCS = "Library MCS";
    public static final String MOLSEARCH = "Structure Search";

    //message strings
    static final String noValidLicenseMessage = "No valid license has been found";
    static final String contactSalesMessage = 
        "Please contact sales@vendor.example to obtain the corresponding license.\n" +
        "Students and academic researchers are entitled of free use\n" + 
        "through our Academic Package, for more information\n" +
        "please visit: http://www.vendor.example/acpack_conditions.html";
    static final String contactSalesHtmlMessage =
        "Please contact <a href=\"mailto:sales@vendor.example\">sales@vendor.example</a> " +
        "to obtain the corresponding license.<br>\n" +
        "Students and academic researchers are entitled of free use through our " +
        "Academic Package, for more information\n" +
        "please visit: <a href=\"http://www.vendor.example/acpack_conditions.html\">http://www.vendor.example/acpack_conditions.html</a>\n";
    
    //registered products and plugins
    private static ArrayList productList = new ArrayList(Arrays.asList(LicenseConverter.softwareNames));
    private static ArrayList pluginList = new ArrayList(Arrays.asList(LicenseConverter.pluginNames));
    
    //structures used for storing the licenses processed
    private boolean initialized= false;
    /**
     * Read by rebuildLicenseMaps and by the REACTOR shortcut in isLicensed; setting it does not
     * rebuild the maps by itself.
     */
    boolean testLicensesEnabled= false;
    /**
     * Lets registerInternalLicense register products other than JCHEM; while false, registration
     * stops at the first such product.
     */
    boolean internalRegistrationAllowed = false;
    /**
     * Product name to a Long expiry in epoch millis; isQuickLicensed drops an entry once it finds
     * it past expiry.
     */
    private HashMap licenseExpiries= new HashMap();
    /**
     * Product name to a HashMap from environment class name to Long expiry millis; read both by
     * call-stack matching and by the explicit environment check.
     */
    private HashMap environmentLicenses= new HashMap();
    /**
     * A non-static inner instance, so it reads this handler's environmentLicenses directly.
     */
    private InternalLicenseUsageChecker usageChecker= new InternalLicenseUsageChecker();


    /**
     * The environment name the checks without an explicit environment use; "" for none.
     */
    private String globalLicenseEnvironment= "";

    /**
     * While true, isLicensed(String,String) returns false before init runs.
     */
    boolean readLicensesIgnored= false;
    /**
     * While true, checkLicense throws at the first failed check without refreshing.
     */
    boolean refreshIgnored= false;
    /**
     * Static and shared by isLicensed and runWithoutAnyLicenseExcept; getIsLicensedLock hands it
     * out so callers can group several checks under the same lock.
     */
    private static Object isLicensedLock = new Object();
    
    
    // FINER level is switched on by the beldetia.license.*.verbose system properties
    private static Logger installLogger = Logger.getLogger("cxl.license.install");
    private static Logger verifyLogger = Logger.getLogger("cxl.license.verify");
    
    
    /** Protected constructor; use {@link #getInstance()}. */
    protected LicenseHandler() {
        // Logging is configured before the reader receives the loggers, so verbose levels apply
        // from its first read.
        configureVerboseLogging();
        LicenseReader.getInstance().setLoggers(installLogger,verifyLogger);
        // Field initializers have already run, so testLicensesEnabled is still false here and this
        // seeding never includes test licenses.
        rebuildLicenseMaps();
        LicenseReader.getInstance().read();      
    }
    
    
    /**
      * Retrieves the <code>LicenseHandler</code> singleton instance.
      */
    public static LicenseHandler getInstance() {
        return SingletonHolder.instance;
    }
    
    
    /**
     * Processes the read licenses once and stores them.
     */
    public synchronized void init() {
        // Marks itself initialized even when process fails, so a bad file is logged once and not
        // retried here; later attempts come only through refresh, setLicenseFile or setLicense.
        if (!initialized) {
            try {
                process();
            }
            catch (LicenseProcessingException e) {
                installLogger.warning("Problem reading license file: "+LicenseReader.getInstance().getLastLicensePath());
            }
            initialized= true;
        }
    }


    public synchronized void process() throws LicenseProcessingException {
        // Fetching must come before getReadLicenses so that the conversion sees the newest read.
        LicenseReader.getInstance().fetch();
        addLicenses(LicenseReader.getInstance().getReadLicenses());
    }
    
    
    public synchronized void refresh() {
        // Unlike init, this reads again before processing, and it swallows failures with a warning
        // so checkLicense can simply re-test afterwards.
        LicenseReader.getInstance().read();
        try {
            process();
        }
        catch (LicenseProcessingException e) {
            installLogger.warning("Problem reading license file: "+LicenseReader.getInstance().getLastLicensePath());
        }
    }
    
    
    public void setLicenseFile(String uri) throws LicenseProcessingException {
        // Failures from process propagate to the caller here, unlike in init and refresh.
        LicenseReader.getInstance().setLicenseFile(uri);
        process();
    }
    
    
    public void setLicense(String xmlString) throws LicenseProcessingException {
        LicenseReader.getInstance().setLicense(xmlString);
        process();
    }
    
    
    /**
     * Registers the built-in licenses into the license maps.
     */
    private synchronized void rebuildLicenseMaps() {
        LicenseConverter.registerInternalLicenses(testLicensesEnabled,licenseExpiries,environmentLicenses);
    }
    
    
    private synchronized void configureVerboseLogging() {
        try {
            // Any non-null value, including an empty one, switches verbose logging on.
            if (System.getProperty("beldetia.license.install.verbose")!=null) {
                installLogger.setLevel(Level.FINER);
                addConsoleHandler(installLogger,installLogger.getHandlers());
            }
            if (System.getProperty("beldetia.license.verify.verbose")!=null) {
                verifyLogger.setLevel(Level.FINER);
                addConsoleHandler(verifyLogger,verifyLogger.getHandlers());
            }
        }
        catch (SecurityException e) {
            // do nothing
        }
    }
    
    private void addConsoleHandler(Logger logger,Handler[] handlers) {
        // getHandlers lists only this logger's own handlers; with none, a new console handler at
        // FINER is attached, otherwise only existing console handlers are lowered to FINER and
        // other handler types keep their level.
        if (handlers.length==0) {
            Handler consoleHandler = new ConsoleHandler();
            consoleHandler.setLevel(Level.FINER);
            try {
                logger.addHandler(consoleHandler);
            }
            catch (SecurityException e) {
                // do nothing
            }
        }
        else {
            for (int i=0;i<handlers.length;i++) {
                if (handlers[i] instanceof ConsoleHandler) {
                    handlers[i].setLevel(Level.FINER);
                }
            }
        }
    }
    
    
    public synchronized ArrayList getProductList(boolean includingPlugins) {        
        if (includingPlugins) {
            // With plugins, a fresh list is built so the shared lists stay unchanged; without
            // them, the shared list itself is returned.
            ArrayList allProducts= new ArrayList(productList);
            allProducts.addAll(pluginList);
            return allProducts;
        }
        else {
            return productList;
        }
    }
    
    
    public synchronized ArrayList getPluginList() {        
        return pluginList;
    }
    
    
    /** 
     * Returns the default message regarding missing license.
     */
    public String getLicenseExceptionMessage() {
        return LicenseExceptionHandler.getInstance().getLicenseExceptionMessage();
    }
    
    
    /** 
     * Returns the default message regarding a concrete product's missing license.
     */
    public String getLicenseExceptionMessage(String productName) {
        return LicenseExceptionHandler.getInstance().getLicenseExceptionMessage(productName);
    }
        
    
    public String getFullLicensePath() {
        return LicenseReader.getInstance().getFullLicensePath();
    }
    
    
    public String getLastLicensePath() {
        return LicenseReader.getInstance().getLastLicensePath();
    }
    
    
    synchronized void clearLicenses() {
        // Both maps are emptied before rebuilding so only what rebuildLicenseMaps registers
        // remains; initialized stays true, so init will not reprocess the read licenses
        // afterwards.
        LicenseReader.getInstance().clear();
        licenseExpiries.clear();
        environmentLicenses.clear();
        rebuildLicenseMaps();
    }
    
    
    public void runWithoutAnyLicense(Runnable runnable) {
        runWithoutAnyLicenseExcept(null,runnable);
    }    
    
    
    public void runWithoutAnyLicenseExcept(String exception,Runnable runnable) {
        // Other threads' isLicensed(String,String) calls take the same static lock, so none of
        // them run while the maps are stripped.
        synchronized(getIsLicensedLock()) {        
            try {
                // Refreshing first settles the current read state; ignoreRefresh(true) then makes
                // checkLicense fail at once instead of reloading licenses during the run.
                refresh();
                ignoreRefresh(true);
                LicenseReader.getInstance().clear();
                // Every expiry entry is removed except one whose key equals exception; with
                // exception null all go, so passing REACTOR keeps only the REACTOR entry, if one
                // exists.
                Iterator it = licenseExpiries.keySet().iterator();
                while(it.hasNext()) {
                    String product = (String)it.next();
                    if (exception == null || !exception.equals(product)) {
                        it.remove();
                    }
                }
                // clear all environment licenses
                environmentLicenses.clear(); 
                // Whatever rebuildLicenseMaps registers is available again while the runnable
                // runs.
                rebuildLicenseMaps();
                runnable.run();
            }
            finally {
                // Only the refresh flag is reset; the stripped maps and cleared reader stay so
                // until a later refresh or process adds licenses back.
                ignoreRefresh(false);
            }
        }
    }
    
    
    /**
        Returns true if the product is licensed or FALSE otherwise, in the global license environment.
     */
    public synchronized boolean isLicensed(String productName) {
        return isLicensed(productName,globalLicenseEnvironment);
    }
    
    /**
     * Returns true if the product is not licensed by a read license
     * but only through its calling environment.
     * Always false for the naming plugins.
     */   
    public synchronized boolean isDemoModePluginOnly(String productName) {
        if (NAME_TO_STRUCTURE.equals(productName) ||
            STRUCTURE_TO_NAME.equals(productName)) {
            return false;
        }

        // Example: a product absent from licenseExpiries but with an environment class on the call
        // stack whose expiry lies ahead gives true; one with an unexpired map entry gives false
        // whatever the stack holds.
        init();
        long millis = System.currentTimeMillis();
        return ( !isQuickLicensed(productName,millis) && 
            usageChecker.isLicensedInEnvironment(productName,millis)
        );
    }   
    
    
    public synchronized boolean isLicensed(String productName,String environmentClassName) {
        // Besides the monitor on this, the static lock is taken so this check cannot interleave
        // with runWithoutAnyLicenseExcept.
        synchronized (getIsLicensedLock()) {
            if (readLicensesIgnored) {
                return false;
            }
            
            init();
            
            long millis = System.currentTimeMillis();
            // For REACTOR, two call-stack cases decide the result on environment matching alone,
            // skipping the map, explicit-environment and fallback checks; the second applies only
            // with test licenses enabled.
            if (productName.equals(LicenseHandler.REACTOR)) {
                //quick licensing for cartridge licensing
                if (usageChecker.isOnCallStack("beldetia.jchem.cartridge.servlets.react.InteropReactor")) {
                    return usageChecker.isLicensedInEnvironment(LicenseHandler.REACTOR,millis);
                }
                //quick licensing when test licenses are enabled
                if (testLicensesEnabled && usageChecker.isOnCallStack("beldetia.license.util.CartridgeStub")) {
                    return usageChecker.isLicensedInEnvironment(LicenseHandler.REACTOR,millis);
                }
            }

            if (isQuickLicensed(productName,millis)) {
                if (verifyLogger.isLoggable(Level.FINE)) {
                    verifyLogger.fine("Quick check passed: "+productName);
                }
                return true;
            }
            
            // Call-stack matching comes before the explicit environment, so a registered
            // environment class anywhere on the stack is enough even when another environment name
            // is passed.
            if (usageChecker.isLicensedInEnvironment(productName,millis)) {
                return true;
            }
            else {
                if (isQuickLicensedInEnvironment(productName,environmentClassName,millis)) {
                    return true;
                }
                // return the check for Structure to Name Plugin in other cases
                return STRUCTURE_TO_NAME.equals(productName) && 
                    (isLicensed(IUPAC_NAMING_PLUGIN,environmentClassName) || 
                        isLicensed("Structure to Name",environmentClassName));
            }
        }
    }
                
    
    private boolean isQuickLicensed(String productName,long millis) {
        // An entry still counts at exactly its expiry millis; one found past expiry is removed, so
        // later checks skip the map for that product until processing adds it again.
        if (licenseExpiries.containsKey(productName)) {
            long expiresAt = ((Long)licenseExpiries.get(productName)).longValue();
            if (millis <= expiresAt) {
                return true; 
            }
            else {
                licenseExpiries.remove(productName);
            }
        }
        return false; 
    }

    
    private boolean isQuickLicensedInEnvironment(String productName,String environmentClassName,long millis) {
        if (environmentLicenses.containsKey(productName)) {
            HashMap environments = (HashMap)environmentLicenses.get(productName);
            if (environments.containsKey(environmentClassName)) {
                long expiresAt = ((Long)environments.get(environmentClassName)).longValue();
                if (millis <= expiresAt) {
                    if (verifyLogger.isLoggable(Level.FINE)) {
                        verifyLogger.fine("Quick check passed: "+productName+", "+environmentClassName);
                    }
                    return true; 
                }
                else {
                    // An expired environment entry removes the product's whole environment map, so
                    // other environments registered for the same product go too.
                    environmentLicenses.remove(productName);
                }
            }
        }
        return false;
    }
    
    
    /**
        Returns the {@link License} object of the product that expires the latest in licenses file.
        @param productName the name of the product
    */
    public synchronized License getStrongestLicense(String productName) {
        init();
        return LicenseReader.getInstance().getStrongestLicense(productName);
    }
    
    
    public synchronized int getJChemSearchPerMin() {
        init();
        return LicenseReader.getInstance().getJChemSearchPerMin();
    }
    
    
    public synchronized int getJChemSearchPerMin(String productName) {
        init();
        // One specific environment name gets Integer.MAX_VALUE; any other argument, null included,
        // gets the reader's value, since equals is called on the literal.
        return ("InstantJChemLicenseEnvironment".equals(productName)) ? Integer.MAX_VALUE : LicenseReader.getInstance().getJChemSearchPerMin();
    }
    

    /** Calls <code>checkLicense</code> with the global license environment. */
     public synchronized void checkLicense(String name) throws LicenseException {
         checkLicense(name,globalLicenseEnvironment);
     }
    
    
    /** Checks the license, refreshing the licenses once before failing unless refresh is ignored. */
     public final synchronized void checkLicense(String name,String environment) throws LicenseException {
         // Example: with refresh allowed, a failed first check re-reads the license file and
         // checks once more; only the second failure throws.
         if (!isLicensed(name,environment)) {
             if (refreshIgnored){
                 throw new LicenseException(name,environment);
             }
             refresh();
             if (!isLicensed(name,environment)) {
                 
                 // REACTOR inside the CARTRIDGE environment is reported with a " Professional"
                 // suffix on the name.
                 if (name.equals(LicenseHandler.REACTOR) && 
                        (environment != null) && (environment.equals(LicenseHandler.CARTRIDGE))) {
                     throw new LicenseException(name + " " + "Professional",environment);
                 }
                 else {

                     throw new LicenseException(name,environment);
                 }
             }
         }
     }
    
    /**
     * Registers an internal license for the given environment class.
     *
     */
    public synchronized void registerInternalLicense(String className,List products) {
        // Registration happens only when one of two specific classes is on the call stack;
        // otherwise the call does nothing.
        if (usageChecker.isOnCallStack("com.im.commons.misc.LicenseRegistration")) {
            Iterator it = products.iterator();
            while(it.hasNext()) {
                String product = (String)it.next();
                // Products are taken in list order; with internal registration off, the first
                // product other than JCHEM ends the loop, so later products are skipped even if
                // one of them is JCHEM.
                if (product.equals(LicenseHandler.JCHEM)) {
                    // registration allowed without further test
                }
                else {
                    if (internalRegistrationAllowed) {   
                        // registration allowed since internal registration is enabled
                    }
                    else {
                        break;
                    }
                }
                HashMap environments = (HashMap)environmentLicenses.get(product);
                if (environments == null) {
                    environments = new HashMap();
                }
                // Long.MAX_VALUE makes every millis <= expiry test pass for this environment.
                environments.put(className,new Long(Long.MAX_VALUE));
                environmentLicenses.put(product,environments);
            }
        }
        // when called from the license environment acceptance test
        else if (usageChecker.isOnCallStack("beldetia.license.LicenseEnvironmentAcceptanceTest")) {
            // This path registers every listed product without the JCHEM or
            // internalRegistrationAllowed restriction.
            Iterator it = products.iterator();
            while(it.hasNext()) {
                String product = (String)it.next();
                HashMap environments = (HashMap)environmentLicenses.get(product);
                if (environments == null) {
                    environments = new HashMap();
                }
                environments.put(className,new Long(Long.MAX_VALUE));
                environmentLicenses.put(product,environments);
            }
        }
    }
       
    
    public synchronized ArrayList getLicenses(String productName,String environmentClassName) {
        init();
        return LicenseReader.getInstance().getLicenses(productName, environmentClassName);
    }
    
    
    public synchronized String report() {
        init();
        return LicenseReader.getInstance().report();
    }
    
    
    public synchronized String report(String productName,String environmentClassName) {
        init();
        return LicenseReader.report(productName, environmentClassName);
    }
    
    
    public synchronized String report(String productName,String environmentClassName,boolean verbose) {
        init();
        return LicenseReader.getInstance().report(productName,environmentClassName,verbose);
    }
    
    
    public synchronized String techreport() {
        init();
        StringBuffer sb = new StringBuffer();
        return sb.toString();
    }
    
    
    public synchronized boolean isExpired(String productName) {
        init();
        return LicenseReader.getInstance().isExpired(productName);
    }

    
    public synchronized boolean isAboutToExpire(String productName) {
        init();
        return LicenseReader.getInstance().isAboutToExpire(productName);
    }
    
    
    /**
     * Sets the environment name used by isLicensed(String) and checkLicense(String). It matches
     * only licenses integrated with that name.
     */
    public void setGlobalLicenseEnvironment(String environment) {
        globalLicenseEnvironment= environment;
    }

    public void ignoreReadLicenses(boolean ignore){
        readLicensesIgnored = ignore;
    }
    
    public void ignoreRefresh(boolean ignore){
        refreshIgnored = ignore;
    }
    
    public Object getIsLicensedLock(){
        return isLicensedLock;
    }
    
    
    /**
     * Enables test licenses.
     */
    public void addTestLicenses(boolean enabled) {
        // Affects only the next rebuildLicenseMaps call, made by clearLicenses or
        // runWithoutAnyLicenseExcept, and at once the REACTOR call-stack shortcut.
        testLicensesEnabled= enabled;
    }

    
    /**
     * Converts the read licenses into the expiry and environment maps.
     */
    private void addLicenses(ArrayList newLicenses) {
        // Each entry is cast to License; anything else throws ClassCastException partway, leaving
        // earlier entries already converted.
        Iterator licenseIt= newLicenses.iterator();
        while (licenseIt.hasNext()) {
            LicenseConverter.convert((License) licenseIt.next(),licenseExpiries,environmentLicenses);
        }
    }
    

    public static void main(String[] args) {
        try {
            // Expects the license file location as the first argument; reports are logged at
            // FINER, so they appear only when the install verbose property is set.
            getInstance().setLicenseFile(args[0]);
            installLogger.finer(getInstance().report());
            installLogger.finer("----------");
            installLogger.finer(getInstance().techreport());
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }


	/**
	 * Inner static class to hold the singleton instance.
	 */
	private static class SingletonHolder {
	    private static final LicenseHandler instance = new LicenseHandler();
	}


    /**
     * Extends SecurityManager only to reach the protected getClassContext, which lists the classes
     * of the methods on the current thread's stack.
     */
    final class InternalLicenseUsageChecker extends SecurityManager {

        public boolean isLicensedInEnvironment(String productName,long millis) {            
            HashMap environments = (HashMap)environmentLicenses.get(productName);
            if (environments == null) {
                return false;
            }
            Iterator environmentsIt= environments.keySet().iterator();
            while (environmentsIt.hasNext()) {
                String environment= (String) environmentsIt.next();
                // Any one unexpired environment on the stack is enough, so HashMap iteration order
                // does not change the result.
                if (isOnCallStack(environment)) {
                    if (millis <= ((Long)environments.get(environment)).longValue()) {
                        verifyLogger.fine("License environment checker passed: "+productName);
                        return true;
                    }
                }
            }
            return false;
        }
        
        public boolean isOnCallStack(String className) {
            Vector context = getCallStack();
            // A LicenseThread adds the call stack it carries, so environments named there also
            // match.
            if (Thread.currentThread() instanceof LicenseThread) {
                context.addAll(((LicenseThread)Thread.currentThread()).getCallStack());
            }
            // Matching is by exact fully qualified class name; a package prefix never matches.
            return context.contains(className);
        }
        
        public Vector getCallStack() {
            Vector context = new Vector();
            // The class context includes this checker and the handler, so those frames are always
            // in the result.
            Class[] environments = super.getClassContext();
            for(int i = 0; i < environments.length; i++) {
                context.add(environments[i].getName());
            }
            return context;
        }
    }
    
    /**
     * Returns current call stack.
     */
    public Vector getCurrentCallStack() {
        // Each call builds a new Vector, so callers can change it without affecting later checks.
        return usageChecker.getCallStack();
    }
}
