/*
 * Prints license reports through LicenseHandler or installs a license file, depending on the
 * command-line arguments. main first calls processCmdLine, which stores the filters and the file
 * path in static fields; main then reads those fields to choose a mode. If any of -t, -p or -l is
 * given, a report is printed and the path is ignored. Otherwise install is called: it reads an XML
 * license file from a local path or a URL, appends its entries to those already in license.cxl and
 * rewrites that file. A path ending in licenses.dat instead goes to installLicensesDat, which
 * appends raw bytes.
 */
package beldetia.license;

import beldetia.util.CLQ;
import beldetia.util.DotfileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

/**
 * Helper class for LicenseHandler's tool mode.
 * Available options:
 * &lt;file path&gt;
 *     Installs a license file.
 * -l &lt;all|valid|invalid&gt;   or   --list &lt;all|valid|invalid&gt;
 *     Lists the licenses filtered by their validity.
 * -t &lt;license term&gt;   or   --term &lt;license term&gt;
 *     Filters the products having licenses by license term
 *     and prints out the result to the standard output.
 * -p &lt;product name&gt;   or   --product &lt;product name&gt;
 *     Filters the products having licenses by product name and prints out
 *     the result to the standard output.
 * -h   or   --help
 *     Writes a help text into standard output.
 * @see beldetia.license.LicenseHandler
 */
public class LicenseManagerTool {

    private static final String lineSeparator = System.getProperty("line.separator");

    private static final String helpText =
            lineSeparator +
                    "LicenseHandler, (C) 1998-2008 Examplesoft Ltd," + lineSeparator +
                    "This will install Examplesoft license files, or lists the available Examplesoft licenses with their statuses." +
                    lineSeparator +
                    lineSeparator +
                    "Usage:" + lineSeparator +
                    "  license {hltp} [license file path]" + lineSeparator +
                    lineSeparator +
                    "Options:" + lineSeparator +
                    "  -h, --help                     print this help message" + lineSeparator +
                    "  -l, --list <all|valid|invalid> list available licenses" + lineSeparator +
                    "                                   all: all licenses" + lineSeparator +
                    "                                   valid: valid licenses only" + lineSeparator +
                    "                                   invalid: expired licenses only" + lineSeparator +
                    "                                   (default: all)" + lineSeparator +
                    "  -t, --term <license term>      list license(s) of the given term" + lineSeparator +
                    "  -p, --product <product name>   list license(s) of the given product" + lineSeparator +
                    "  <license file path>            install a license file from the given path" + lineSeparator +
                    "  Installation merges the contains of the given license file with the already existing one," + lineSeparator +
                    "  the merged file will be saved to user_home/beldetia/license.cxl" + lineSeparator +
                    lineSeparator +
                    "Example 1: install a license file:" + lineSeparator +
                    "  license c:/Temp/license.cxl" + lineSeparator +
                    "Example 2: list all valid licenses of Standardizer:" + lineSeparator +
                    "  license -p Standardizer" + lineSeparator +
                    "Example 3: list all Evaluation licenses:" + lineSeparator +
                    "  license -t Evaluation" + lineSeparator +
                    "Example 4: list all expired Evaluation licenses:" + lineSeparator +
                    "  license -l invalid -t Evaluation";

    /**
     * These four fields are set by processCmdLine and read by main, so they are valid only after
     * processCmdLine has returned true.
     */
    private static String productFilter = null; // -p
    private static String termFilter = null; // -t
    private static String listFilter = null; // -l
    private static String licenseFilePath = null;

    /**
     * Replaced on every install with the entries read from the new file, after any
     * server-restricted ones are dropped.
     */
    static ArrayList licenses = new ArrayList();


    public static void main(String[] args) throws IOException {
        if (processCmdLine(args)) {
            if ((termFilter != null) || (productFilter != null) || (listFilter != null)) {
                // A null or "all" list filter uses the two-argument report. "valid" and "invalid"
                // pass onlyInvalids false and true. For example, "-l invalid -t Evaluation" calls
                // report(null, "Evaluation", true).
                if ((listFilter == null) || (listFilter.equals("all"))) {
                    System.out.println(LicenseHandler.getInstance().report(productFilter, termFilter));
                } else {
                    boolean onlyInvalids = listFilter.equals("invalid");
                    System.out.println(LicenseHandler.getInstance().report(productFilter, termFilter, onlyInvalids));
                }
            } else {
                // Install failures are only printed, so the tool still exits normally.
                try {
                    install(licenseFilePath);
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
        }
    }

    /**
     * Installs a licenses.dat by appending it to the existing one.
     * @param licenseFilePath the ABSOLUTE (!!!) path of licenses.dat.
     * @throws Exception
     */
    public static synchronized void installLicensesDat(String licenseFilePath) throws Exception {
        // If the given file does not exist, the method returns without touching licenses.dat.
        InputStream in = null;
        File f = new File(licenseFilePath);
        if (f.exists()) {
            in = new FileInputStream(f);
        }
        if (in == null) {
            return;
        }
        ArrayList data = new ArrayList();
        try {
            // Existing bytes are read first. If opening or reading throws an IOException, the old
            // content is treated as empty, and the result holds only the new file's bytes.
            InputStream existingIn = DotfileUtil.open("licenses.dat");
            int b;
            while ((b = existingIn.read()) != -1) {
                data.add(new Integer(b));
            }
            existingIn.close();
        } catch (IOException e) {
            // do nothing
        }
        // The new bytes follow the old ones, so the result is the old content followed by the new
        // content, with nothing removed.
        int b;
        while ((b = in.read()) != -1) {
            data.add(new Integer(b));
        }
        in.close();
        // All bytes are already in memory when the target file is created, so the old content is
        // no longer being read while it is rewritten.
        OutputStream out = DotfileUtil.create("licenses.dat");
        for (int i = 0; i < data.size(); i++) {
            out.write(((Integer) data.get(i)).intValue());
        }
        out.close();
    }

    /**
     * Installs a new license file.
     * The parameter can be an url or an absolute file path.
     * @param licenseFilePath the absolute path or the url of a license file
     * @throws Exception
     */
    public static synchronized void install(String licenseFilePath) throws Exception {
        // The check is only on the suffix. "/tmp/old_licenses.dat" also takes the byte-append
        // route instead of the XML merge.
        if (licenseFilePath.endsWith("licenses.dat")) {
            installLicensesDat(licenseFilePath);
            return;
        }
        InputStream fin = null;
        boolean fromServer = false;
        // fromServer marks input from a URL so that the filter below runs only for that input.
        if (isUrl(licenseFilePath)) {
            URL url = new URL(licenseFilePath);
            URLConnection urlConn = url.openConnection();
            fin = urlConn.getInputStream();
            fromServer = true;
        } else {
            File f = new File(licenseFilePath);
            if (f.exists()) {
                fin = new FileInputStream(f);
            }
        }
        // A missing local file ends the install silently, and license.cxl is not rewritten.
        if (fin == null) {
            return;
        }
        XMLReader reader = new XMLReader();
        ArrayList origFileData = new ArrayList();
        try {
            // If the existing license.cxl cannot be opened or parsed, the merge starts from an
            // empty list.
            origFileData = reader.readXML(DotfileUtil.open("license.cxl"));
        } catch (Exception e) {
            // do nothing
        }
        licenses = reader.readXML(fin);
        fin.close();
        if (fromServer) {
            // licenses fetched from a URL must not contain server-use-restricted entries
            for (int i = 0; i < licenses.size(); i++) {
                // After a removal, i is stepped back so the element that shifted into slot i is
                // also checked. For example, with [A, B] both "Not Allowed": A is removed at i=0,
                // i becomes -1, and the loop checks B at i=0.
                License licenseData = (License) licenses.get(i);
                if ("Not Allowed".equals(licenseData.getRestriction("Server Use"))) {
                    licenses.remove(i);
                    i--;
                }
            }
        }
        // Existing entries come first and new ones are appended with no duplicate check, so
        // installing the same file twice stores its entries twice.
        origFileData.addAll(licenses);
        OutputStream fout = DotfileUtil.create("license.cxl");
        XMLWriter writer = new XMLWriter();
        writer.writeXML(origFileData, fout);
        fout.close();
    }

    private static boolean isUrl(String str) {
        return str.startsWith("http:/") ||
                str.startsWith("https:/") ||
                str.startsWith("ftp:/") ||
                str.startsWith("file:/");
    }

    protected static boolean processCmdLine(String[] args) {
        // With no arguments, help is printed and false is returned, so main does nothing.
        if ((args == null) || (args.length == 0)) {
            System.out.println(helpText);
            return false;
        }
        CLQ clq = new CLQ(args, null);
        try {
            // Help is checked first and overrides every other option.
            if (clq.lookup("-h", "--help", "", 1, false, false) != null) {
                System.out.println(helpText);
                return false;
            }
            CLQ.Parameter p;
            p = clq.lookup("-t", "--term", "", 2, false, false);
            termFilter = (p != null) ? p.getString() : null;
            p = clq.lookup("-p", "--product", "", 2, false, false);
            productFilter = (p != null) ? p.getString() : null;
            p = clq.lookup("-l", "--list", "", 2, false, false);
            // Only the list value is lowercased, so "-l VALID" is accepted while term and product
            // filters keep their case.
            listFilter = (p != null) ? p.getString().toLowerCase() : null;
            if ((listFilter != null) && (!listFilter.equals("all")) && (!listFilter.equals("valid")) &&
                    (!listFilter.equals("invalid"))) {
                System.out.println("Invalid list option: " + listFilter);
                return false;
            }
            // Whatever clq.notUsed returns becomes the path that install receives when no filter
            // is set.
            licenseFilePath = clq.notUsed();
            return true;
        } catch (Exception e) {
            // Parse errors are printed and fall through to return false, so main neither reports
            // nor installs.
            e.printStackTrace();
        }
        return false;
    }

}
