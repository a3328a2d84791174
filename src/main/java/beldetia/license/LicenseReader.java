/*
 * Collects raw license text from several sources (a system property, an environment variable, a
 * bundled resource, a file and directory under the dot directory, or strings and files passed in
 * by callers), then verifies it and answers queries over the verified licenses. read() only
 * gathers text into licenseContents, with duplicates removed by content. fetch() must run
 * afterwards to pass each text through XMLVerifier and fill readLicenses, which the query and
 * report methods scan. All state lives in static fields, so the singleton and the static report
 * method see the same lists. clear() empties both lists so the sequence can be repeated.
 */
package beldetia.license;

import beldetia.common.util.BasicEnvironment;
import beldetia.util.DotfileUtil;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Logger;

public class LicenseReader {
    /**
     * Raw license texts waiting for fetch(); readLicenseContent adds a text only when no entry
     * with equal content is already present.
     */
    private static ArrayList licenseContents = new ArrayList();
    static final String licenseFileName = "license.cxl";
    static final String licensesDirName = "licenses";
    /**
     * Licenses that passed verification in fetch(); every query and report method reads this list.
     */
    private static ArrayList readLicenses = new ArrayList();
    /**
     * Created on the first verifyAndAddLicenses call and reused by later calls.
     */
    private static XMLVerifier verifier = null;
    /**
     * Most recently recorded source, used in warnings and in the exception raised when
     * verification fails.
     */
    private static String lastLicensePath = "";
    /**
     * Every recorded source joined by ';', for example recording a.cxl and then b.cxl gives
     * "a.cxl;b.cxl".
     */
    private static String fullLicensePath = "";
    /**
     * Largest value accepted by setJChemSearchPerMin so far; starts at 0.
     */
    private static int jchemSearchPerMin = 0;
    /**
     * The loading methods call logger without a null check, so setLoggers must run before read()
     * or setLicenseFile.
     */
    private static Logger logger = null;
    private static Logger verifierLogger = null;
    /**
     * Instance flag, unlike the static fields around it. Once cleared, only a "default" entry in a
     * source list sets it back, so a later read() with no such entry also skips the default
     * locations.
     */
    private boolean readDefaultLicenses = true;

    /**
     * A source-list entry equal to this re-enables the default locations instead of naming a file.
     */
    private static final String defaultKeyword = "default";

    private LicenseReader() {
    }

    /**
     * The holder class is initialised only on the first call, which is when the single instance is
     * created.
     */
    public static LicenseReader getInstance() {
        return SingletonHolder.instance;
    }

    private static class SingletonHolder {
        private static final LicenseReader instance = new LicenseReader();
    }

    public void setLoggers(Logger loggerIn, Logger verifierLoggerIn) {
        logger = loggerIn;
        verifierLogger = verifierLoggerIn;
    }

    /**
     * Empties both the raw and the verified lists and tells the exception handler that no license
     * has been read. Recorded paths, the stored limit and the defaults flag keep their values.
     */
    public void clear() {
        readLicenses.clear();
        licenseContents.clear();
        LicenseExceptionHandler.getInstance().setLicenseRead(false);
    }

    /**
     * Order matters: the system property is read first and can clear readDefaultLicenses, the
     * environment variable comes next, and only then are the defaults loaded. An explicit source
     * list without "default" therefore suppresses them. Only raw text is gathered here; fetch()
     * verifies it.
     */
    public void read() {
        loadFromSystemProperty();
        loadFromEnvironment();
        if (readDefaultLicenses) {
            loadBuiltInLicense();
            loadFromUserHome();
        }
    }

    /**
     * Verifies each gathered text in order and appends the resulting licenses to readLicenses. A
     * failing text throws and stops the loop, and licenses from earlier texts stay in place. Texts
     * remain in licenseContents, so a repeated call re-verifies them, and the contains check in
     * verifyAndAddLicenses keeps equal licenses from being added twice.
     */
    public void fetch() throws LicenseProcessingException {
        for (Iterator it = licenseContents.iterator(); it.hasNext();) {
            LicenseFileContent lfc = (LicenseFileContent) it.next();
            verifyAndAddLicenses(new ByteArrayInputStream ( lfc.getContent().getBytes() ),
                                 lfc.isCheckServerUse(), readLicenses);
        }
    }

    public synchronized int getJChemSearchPerMin() {
        return jchemSearchPerMin;
    }

    void setJChemSearchPerMin(String jchemsearchPerMinString) {
        // Exact, case-sensitive match; "Unlimited" overrides any earlier value with
        // Integer.MAX_VALUE.
        if ("Unlimited".equals(jchemsearchPerMinString)) {
            jchemSearchPerMin = Integer.MAX_VALUE;
        }
        else {
            // Keeps the largest number seen: after "50" and then "20" the value stays 50.
            // Unparsable text such as "abc" is ignored.
            try {
                int x = Integer.parseInt(jchemsearchPerMinString);
                if (x > jchemSearchPerMin) {
                    jchemSearchPerMin = x;
                }
            }
            catch (NumberFormatException nfe) {
            }
        }
    }

    /**
     * Queues the text with checkServerUse true, so fetch() drops licenses whose "Server Use"
     * restriction is "Not Allowed".
     */
    public synchronized void setLicense(String license) {
        licenseContents.add(new LicenseFileContent(license, true));
    }

    /**
     * Sets the full license file path, adds the license to the licenses list.
     *
     * @param licensePath path for the license file.
     */
    public synchronized void setLicenseFile(String licensePath)
        throws LicenseProcessingException {

        // The path is recorded before the open attempt, so it appears in fullLicensePath even when
        // the file turns out to be missing.
        setLastLicensePath(licensePath);
        logger.config("Setting license file: " + licensePath);
        // Tries a plain file, then a class-path resource, then a URL; null means all three failed.
        LicenseInputStream lis = openLicenseStream( licensePath );
        if (lis == null) {
            logger.warning("License file not found: " + licensePath);
            throw new LicenseProcessingException(3,
                                                 null,
                                                 licensePath);
        }

        try {
            // This only gathers the text, which is verified on the next fetch(). A resource or URL
            // stream marks the content for the server-use check.
            readLicenseContent(lis.getStream(), lis.isResource(), licenseContents);
        }
        catch (IOException ex) {
            logger.warning("Problem reading license file: " + licensePath);
            throw new LicenseProcessingException(2,
                                                 ex,
                                                 licensePath);
        }
    }

    /**
     * Reads and verifies one source on its own and returns its licenses without adding to
     * licenseContents or readLicenses. A source that cannot be opened yields an empty list rather
     * than an exception.
     */
    public synchronized ArrayList readLicensesFromFile( String fileSource )
        throws LicenseProcessingException {

        ArrayList licenseFileContents = new ArrayList();
        ArrayList licenses = new ArrayList();

        LicenseInputStream lis = openLicenseStream( fileSource );
        if (lis == null) {
            return licenses;
        }

        try {
            readLicenseContent(lis.getStream(), lis.isResource(), licenseFileContents);
            for (Iterator it = licenseFileContents.iterator(); it.hasNext();) {
                LicenseFileContent lfc = (LicenseFileContent) it.next();
                verifyAndAddLicenses(new ByteArrayInputStream ( lfc.getContent().getBytes() ),
                                     lfc.isCheckServerUse(), licenses);
            }
        }
        catch (Exception e) {
            // Read errors and verification failures alike are rewrapped with code 2 and the source
            // name.
            logger.warning("Problem reading license file: " + fileSource);
            throw new LicenseProcessingException(2,
                                                 e,
                                                 fileSource);
        }
        return licenses;
    }

    private void addLicensePath(String licenseFilePath) {
        // Appends with ';' only when something is already recorded, so the first path is stored
        // without a leading separator.
        fullLicensePath = "".equals(fullLicensePath)? licenseFilePath: fullLicensePath + ";" + licenseFilePath;
        lastLicensePath = licenseFilePath;
        LicenseExceptionHandler.getInstance().setLicensePath(licenseFilePath);
    }

    /**
     * Public twin of addLicensePath with the same effect; setLicenseFile records its path through
     * this method.
     */
    public void setLastLicensePath(String licensePath) {
        fullLicensePath = "".equals(fullLicensePath)? licensePath: fullLicensePath + ";" + licensePath;
        lastLicensePath = licensePath;
        LicenseExceptionHandler.getInstance().setLicensePath(licensePath);
    }

    public String getFullLicensePath() {
        return fullLicensePath;
    }

    public String getLastLicensePath() {
        return lastLicensePath;
    }

    /**
     * Returns a new list holding the same License objects. Callers can reorder or shrink it
     * freely, but changes to the objects themselves are seen through readLicenses.
     */
    public synchronized ArrayList getReadLicenses() {
        ArrayList list = new ArrayList();
        list.addAll(readLicenses);
        return list;
    }


    /**
     * The maxIndex == -1 test lets only the first non-expired license whose software matches
     * (ignoring case) be copied into a fresh License. Only licensee, term, software and expiration
     * date are copied. With no match an empty new License is returned.
     */
    public synchronized License getStrongestLicense(String software) {
        License maxLicense = new License();
        int maxIndex = -1;
        for (int i = 0; i < readLicenses.size(); i++) {
            License l = (License) readLicenses.get(i);
            if (l.getSoftware().toLowerCase().equals(software.toLowerCase()) &&
                !LicenseStateChecker.isExpired(l) && maxIndex == -1) {
                maxIndex = i;
                maxLicense.setLicensee(l.getLicensee());
                maxLicense.setLicenseTerm(l.getLicenseTerm());
                maxLicense.setSoftware(l.getSoftware());
                maxLicense.setExpirationDate(l.getExpirationDate());
            }
        }
        return maxLicense;
    }

    /**
     * A null argument disables that filter. Software is compared ignoring case and the term
     * exactly. Clones are returned rather than the stored objects, and if cloning fails the
     * matches gathered so far are returned.
     */
    public synchronized ArrayList getLicenses(String reportCond, String licTerm) {
        ArrayList licenses = new ArrayList();
        for (Iterator it = readLicenses.iterator(); it.hasNext(); ) {
            License l = (License) it.next();
            if ((reportCond == null ||
                 l.getSoftware().toLowerCase().equals(reportCond.toLowerCase()))
                &&
                (licTerm == null ||
                 l.getLicenseTerm().equals(licTerm))) {
                try {
                    licenses.add(l.clone());
                }
                catch (CloneNotSupportedException ex) {
                    return licenses;
                }
            }
        }
        return licenses;
    }

    /**
     * Looks for the "beldetia.license.url" system property in the JVM
     * (can be set with the -Dchemaxon.license.url=/path/to/license/file.cxl
     * runtime parameter).
     * If set, the default licenses are not read.
     */
    private void loadFromSystemProperty() {
        String properties = null;
        logger.config("Searching for license file given with Java system property: "
                      + "beldetia.license.url");
        try {
            properties = System.getProperty("beldetia.license.url");
            if (properties != null) {
                // Cleared before the list is loaded, so a "default" entry in the list can set it
                // back.
                readDefaultLicenses = false;
                loadLicenseSources(properties);
            }
        }
        catch (SecurityException ex) {
            logger.warning("Reading Java system property is not allowed: " +
                           properties);
        }
    }

    /**
     * Load the raw license data from semicolon sparated
     * sources, one by one. May contain as source an URL, a filename with
     * file path or the keyword "default".
     * This is called for a value of Java system property
     * "beldetia.license.url", or an environment variable
     * "BELDETIA_LICENSE_URL", if either is set.
     * @param sources a semicolon separated list of file paths, URLs,
     * or the keyword "default"
     */
    private void loadLicenseSources(String sources) {
        // Entries are taken literally, with no trimming, so "a.cxl; default" yields " default",
        // which does not match the keyword and is tried as a path.
        String[] splitted = sources.split(";");

        for (int i = 0; i < splitted.length; i++) {
            if (defaultKeyword.equals(splitted[i])) {
                this.addLicensePath(splitted[i]);
                this.readDefaultLicenses = true;
            }
            else {
                // Tries a URL first, then a plain file; unlike openLicenseStream, class-path
                // resources are not tried.
                LicenseInputStream in = openLicenseInput(splitted[i]);
                if (in != null) {
                    try {
                        // The path is recorded only after the content is read, so unreadable
                        // sources are left out of fullLicensePath.
                        readLicenseContent(in.getStream(), in.isResource(), licenseContents);
                        addLicensePath(splitted[i]);
                        logger.config("Reading license file from: " + splitted[i]);
                    }
                    catch (IOException ex) {
                        logger.warning("Reading file given as Java system property failed:" + splitted[i]);
                    }
                }
            }
        }
    }

    /**
     * Look for the "BELDETIA_LICENSE_URL" environment variable.
     * The value may contain multiple elements separated by
     * a semicolon, where an element may be a filepath, a URL,
     * or the keyword "default".
     */
    private void loadFromEnvironment() {
        String licenseUrls = null;
        logger.config("Searching for license file given with environment variable: "
                      + "BELDETIA_LICENSE_URL");
        try {
            licenseUrls = System.getenv("BELDETIA_LICENSE_URL");
            if (licenseUrls != null) {
                // The property has already been processed, so an empty last path means nothing was
                // recorded so far. Only then does the variable clear the flag, so a "default"
                // recorded from the property keeps the defaults on.
                if (readDefaultLicenses && "".equals(getLastLicensePath())) {
                    readDefaultLicenses = false;
                }
                loadLicenseSources(licenseUrls);
            }
        }
        catch (SecurityException ex) {
            logger.warning("Reading environment variable is not allowed: " +
                           licenseUrls);
        }
    }

    /**
     * Returns false when the resource is absent or cannot be read. The bundled text is queued
     * without the server-use check, and its path is not recorded.
     */
    private boolean loadBuiltInLicense() {
        boolean result;
        InputStream stream = null;
        try {
            stream = BasicEnvironment.getResourceAsStream(LicenseHandler.class, "/beldetia/license.cxl");
            if (stream == null) {
                result = false;
            }
            else {
                logger.fine("Reading built-in license.cxl");
                readLicenseContent(stream, false, licenseContents);
                result = true;
            }
        }
        catch (IOException ex) {
            result = false;
        }
        return result;
    }

    /**
     * This is the same location that loadFromUserHome reads first.
     */
    public String getDefaultLicensePath() {
        return DotfileUtil.getDotDir() + File.separator + licenseFileName;
    }

    /**
     * Reads license.cxl from the dot directory, then every entry in its licenses subdirectory.
     * Each goes through loadLicenseFile, so a failure on one file is only logged.
     */
    private void loadFromUserHome() {
        try {
            loadLicenseFile(DotfileUtil.getDotDir() + File.separator + licenseFileName);

            File licenseDir = new File(DotfileUtil.getDotDir() + File.separator + licensesDirName);

            if (licenseDir.exists() && licenseDir.isDirectory()) {
                // Entries are queued in whatever order listFiles returns. A subdirectory fails to
                // open as a file and is skipped with a log line.
                File dirContent[] = licenseDir.listFiles();
                for (int i = 0; i < dirContent.length; i++) {
                    loadLicenseFile(dirContent[i].getPath());
                }
            }
        } catch (SecurityException ex) {
            logger.warning("Reading license.cxl file from user home is not allowed: " +
                           lastLicensePath);
        }
    }

    private void loadLicenseFile(String licenseFile) {
        try {
            FileInputStream in = new FileInputStream(licenseFile);
            // The path is recorded once the file opens and before its content is read, so a read
            // error still leaves it in fullLicensePath.
            addLicensePath(licenseFile);
            readLicenseContent(in, false, licenseContents);
            logger.config("Reading license file from user home: " + licenseFile);
        }
        catch (IOException ex) {
            logger.config("Reading license file from user home failed: " + licenseFile);
        }
    }

    /**
     * The license is marked as read before reading, so the flag is set even if reading then fails.
     * Lines are rejoined with "\n", which turns "\r\n" endings into "\n" and adds a final newline,
     * so the same text with different line endings compares equal.
     */
    private void readLicenseContent(InputStream in, boolean checkServerUse, ArrayList contents) throws IOException {
        LicenseExceptionHandler.getInstance().setLicenseRead(true);
        String data = "";
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        String str = "";
        while ((str = reader.readLine()) != null) {
            data += str + "\n";
        }

        LicenseFileContent c = new LicenseFileContent(data, checkServerUse);
        // equals compares only the content, so a second copy of the same text is dropped even if
        // its checkServerUse flag differs, and the first copy's flag is kept.
        if (!contents.contains(c)) {
            contents.add(c);
        }

        reader.close();
        in.close();
    }

    /**
     * The order is plain file, then a class-path resource resolved against LicenseHandler, then a
     * URL. File streams are flagged false; resource and URL streams are flagged true.
     */
    private LicenseInputStream openLicenseStream( String filePath ) {
        try {
            // try to open file as a plain File
            final File file = new File( filePath );
            FileInputStream fis = new FileInputStream( file );
            logger.fine("Creating FileInputStream from " + filePath);
            return new LicenseInputStream( fis, false );
        }
        catch (FileNotFoundException ex) {
            // try to open as a resource (even in jar)
            InputStream is = BasicEnvironment.getResourceAsStream( LicenseHandler.class, filePath );
            if (is != null) {
                logger.fine("Creating ResourceStream from " + filePath);
                return new LicenseInputStream(is, true);
            }
            // try to open as URL
            logger.fine("Creating URLStream from " + filePath);
            return openUrlStream( filePath );
        }
        catch (SecurityException se) {
            return null;
        }
    }

    /**
     * Tries to open the provided license source first as a URL,
     * then as a file.
     *
     * @param licenseFilePath file location, may be a file path or a URL
     * @return a license stream, or null if neither a URL nor a file could be opened
     */
    private LicenseInputStream openLicenseInput(String licenseFilePath) {
        LicenseInputStream in = openUrlStream(licenseFilePath);
        if (in != null) {
            return in;
        }

        try {
            in = new LicenseInputStream(new FileInputStream(licenseFilePath), false);
            return in;
        }
        catch (FileNotFoundException ex) {
            logger.config("FileInputStream could not created from " +
                          licenseFilePath);
        }
        return null;
    }

    /**
     * Any failure, including a plain path with no URL scheme, is logged and returns null.
     */
    private LicenseInputStream openUrlStream(String urlPath) {
        try {
            URL licenseURL = new URL(urlPath);
            return new LicenseInputStream(
                licenseURL.openConnection().getInputStream(), true);
        }
        catch (Exception ex1) {
            logger.config("URL stream could not be created from " + urlPath);
        }
        return null;
    }

    /**
     * Pairs an opened stream with the flag that becomes the content's checkServerUse.
     */
    private final class LicenseInputStream {
        private InputStream stream;
        private boolean resource;

        private LicenseInputStream(InputStream stream, boolean resource) {
            this.stream = stream;
            this.resource = resource;
        }

        public InputStream getStream() {
            return stream;
        }

        public void setStream(InputStream stream) {
            this.stream = stream;
        }

        public boolean isResource() {
            return resource;
        }

        public void setResource(boolean resource) {
            this.resource = resource;
        }
    }

    /**
     * Raw license text plus whether licenses with a "Not Allowed" server-use restriction must be
     * dropped when it is verified.
     */
    private final class LicenseFileContent {
        private String content;
        private boolean checkServerUse;

        private LicenseFileContent ( String content, boolean checkServerUse ) {
            this.content = content;
            this.checkServerUse = checkServerUse;
        }

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public boolean isCheckServerUse() {
            return checkServerUse;
        }

        public void setCheckServerUse(boolean checkServerUse) {
            this.checkServerUse = checkServerUse;
        }

        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            LicenseFileContent that = (LicenseFileContent) o;

            if (content != null ? !content.equals(that.content) : that.content != null) return false;

            return true;
        }

        public int hashCode() {
            int result;
            result = (content != null ? content.hashCode() : 0);
            result = 31 * result + (checkServerUse ? 1 : 0);
            return result;
        }
    }

    /**
     * Runs one text through the shared XMLVerifier and adds each returned license that is not
     * already in the target list. When checkServerUse is set, licenses whose "Server Use"
     * restriction is "Not Allowed" are skipped. Accepted licenses are marked verified.
     */
    private synchronized void verifyAndAddLicenses( InputStream in, boolean checkServerUse, ArrayList licenses )
        throws LicenseProcessingException {

        if (verifier == null) {
            try {
                verifier = new XMLVerifier();
            } catch (NoSuchAlgorithmException ex) {
                logger.severe("Fatal error - required java cryptography algorithm is not available.");
                // The verifier stays null here, so the next call tries to construct it again.
                throw new LicenseProcessingException(4, ex);
            }
        }

        ArrayList verifiedLicenses = null;
        try {
            verifiedLicenses = verifier.verifyXML(in, verifierLogger);
        }
        catch (LicenseProcessingException ex) {
            logger.warning(ex.getMessage());
            throw ex;
        }
        catch (Exception ex) {
            logger.warning("Problem reading license file: " + lastLicensePath);
            // Other failures are wrapped with code 1 and lastLicensePath, which names the most
            // recently recorded source and not necessarily the text being verified.
            throw new LicenseProcessingException(1, ex, lastLicensePath);
        }

        for (int i = 0; i < verifiedLicenses.size(); i++) {
            License l = (License) verifiedLicenses.get(i);
            // contains relies on License.equals, so an equal license arriving from two sources is
            // kept once.
            if (!licenses.contains(l)) {
                if (!checkServerUse || !"Not Allowed".equals(l.getRestriction("Server Use"))) {
                    l.verified = true;
                    licenses.add(l);
                }
            }
        }
    }

    /**
     * One block of license data per verified license, each followed by a newline; returns an empty
     * string when there are none.
     */
    public synchronized String report() {
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < readLicenses.size(); i++) {
            buffer.append(((License) readLicenses.get(i)).getLicenseData());
            buffer.append("\n");
        }
        return buffer.toString();
    }

    /**
     * Static, so it reads the shared static list. Software is matched case-sensitively here,
     * unlike getLicenses, and a fixed message replaces an empty result.
     */
    public static synchronized String report(String reportCond, String licTerm) {
        StringBuffer buffer = new StringBuffer();
        for (Iterator it = readLicenses.iterator(); it.hasNext(); ) {
            License l = (License) it.next();
            if ((reportCond == null ||
                 l.getSoftware().equals(reportCond)) &&
                (licTerm == null ||
                 l.getLicenseTerm().equals(licTerm))) {
                buffer.append(l.toString());
                buffer.append("\n");
            }
        }
        if (buffer.length() == 0) {
            buffer.append("License is not found with the given condition.");
        }
        return buffer.toString();
    }

    /**
     * isExpired is asked about the license's software, not the license itself. With onlyExpired
     * true, a license is listed only when every license of that software has expired. With false,
     * an expired license is still listed if another license of the same software is current.
     */
    public synchronized String report(String reportCond, String licTerm,
                                         boolean onlyExpired) {
        StringBuffer buffer = new StringBuffer();
        for (Iterator it = readLicenses.iterator(); it.hasNext(); ) {
            License l = (License) it.next();
            if ((reportCond == null ||
                 l.getSoftware().equals(reportCond)) &&
                (licTerm == null ||
                 l.getLicenseTerm().equals(licTerm)) &&
                (isExpired(l.getSoftware()) == onlyExpired)) {
                buffer.append(l.toString());
                buffer.append("\n");
            }
        }
        if (buffer.length() == 0) {
            buffer.append("License is not found with the given condition.");
        }
        return buffer.toString();
    }

    /**
     * Returns false as soon as a non-expired matching license is not about to expire. It returns
     * true only when at least one non-expired match exists and all of them are about to expire.
     * With no non-expired match the result is false.
     */
    public synchronized boolean isAboutToExpire(String software) {
        boolean maxLicenseIsAboutToExpire = false;
        for (int i = 0; i < readLicenses.size(); i++) {
            License l = (License) readLicenses.get(i);
            if (l.getSoftware().toLowerCase().equals(software.toLowerCase()) && !LicenseStateChecker.isExpired(l)) {
                maxLicenseIsAboutToExpire = LicenseStateChecker.isAboutToExpire(l);
                if (!maxLicenseIsAboutToExpire) {
                    return false;
                }
            }
        }
        return maxLicenseIsAboutToExpire;
    }

    /**
     * All licenses are judged at one shared timestamp. The result is true when no matching license
     * (ignoring case) is unexpired, including when none match at all.
     */
    public synchronized boolean isExpired(String software) {
        boolean maxLicenseIsExpired = true;
        long currentTime = System.currentTimeMillis();
        for (int i = 0; i < readLicenses.size(); i++) {
            License l = (License) readLicenses.get(i);
            if (l.getSoftware().toLowerCase().equals(software.toLowerCase()) && !LicenseStateChecker.isExpired(l, currentTime)) {
                maxLicenseIsExpired = false;
                break;
            }
        }
        return maxLicenseIsExpired;
    }

    public String getValidationState(License license) {
        return getValidationState(license, System.currentTimeMillis());
    }

    /**
     * A time of 0 means now. Expiry is checked first, then about-to-expire, and only a license in
     * neither state is checked for membership in readLicenses. So an unverified license near
     * expiry is reported as "About to Expire" rather than "Invalid".
     */
    public String getValidationState(License license, long currentTime) {
        String validationState = "Valid";
        if (currentTime == 0L) {
            return getValidationState(license, System.currentTimeMillis());
        }
        if (LicenseStateChecker.isExpired(license, currentTime)) {
            validationState = "Expired";
        }
        else {
            if (LicenseStateChecker.isAboutToExpire(license, currentTime)) {
                validationState = "About to Expire";
            }
            else {
                if (!readLicenses.contains(license)) {
                    validationState = "Invalid";
                }
            }
        }
        return validationState;
    }
}
