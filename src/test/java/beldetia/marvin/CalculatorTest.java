/*
 * Runs the Calculator command line end to end with the atomcount example plugin. It compares the
 * printed tables, SD and MRV output, error lines and log records. Most tests call Calculator.main
 * in this JVM with System.in, out and err swapped for byte buffers. Tests that need another plugin
 * or service configuration start a new JVM through runJava, whose class path begins with a
 * temporary folder holding xjars files or META-INF/services entries. The two log database tests
 * skip themselves when no connection can be opened.
 */
package beldetia.marvin;

import beldetia.calculator.CalculatorBuilder;
import beldetia.calculator.CalculatorRunner;
import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

/**
 * The Calculator command line with the example plugin of src/test/resources/xjars/calc.properties
 * (atomcount: atom count and formula), run in this JVM, or in a new one where the configuration
 * differs.
 */
class CalculatorTest {

    /**
     * JDBC URL of the log database. Tests that need it are skipped when it cannot be reached.
     */
    private static final String LOGDB_URL = "jdbc:postgresql://localhost/calclog";
    /**
     * A single SD record whose counts line declares no atoms and no bonds, ending with the $$$$
     * separator. atomcount rejects it with "The molecule has no atoms."
     */
    private static final String NO_ATOMS = "\n  empty\n\n  0  0  0  0  0  0            999 V2000\nM  END\n$$$$\n";

    /** Runs Calculator.main with the standard input given (none if null): [0] stdout, [1] stderr. */
    private static String[] run(String stdin, String... args) throws Exception {
        InputStream oldIn = System.in;
        PrintStream oldOut = System.out;
        PrintStream oldErr = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        // An empty stream when stdin is null, so a main that reads standard input sees end of
        // input at once instead of waiting on the console.
        System.setIn(new ByteArrayInputStream((stdin == null) ? new byte[0] : stdin.getBytes()));
        System.setOut(new PrintStream(out, true));
        System.setErr(new PrintStream(err, true));
        try {
            Calculator.main(args);
        } finally {
            // Restored in finally, so a main that throws, as in the logdb account test, does not
            // leave later tests writing into these buffers.
            System.setIn(oldIn);
            System.setOut(oldOut);
            System.setErr(oldErr);
        }
        // CRLF is turned into LF so the expected strings can use LF line endings on every
        // platform.
        return new String[] { out.toString().replace("\r\n", "\n"), err.toString().replace("\r\n", "\n") };
    }

    /**
     * Runs the Calculator in a new JVM whose class path starts with the folder given, and leaves
     * out the folders holding the example configuration if asked: [0] stdout, [1] stderr.
     */
    private static String[] runJava(File first, boolean withExampleConfig, String... args) throws Exception {
        // A mutable copy of this JVM's class path entries, split on the platform separator.
        List<String> entries = new ArrayList<String>(List.of(System.getProperty("java.class.path").split(File.pathSeparator)));
        // a launcher's class loader holding the test class path
        if (CalculatorTest.class.getClassLoader() instanceof URLClassLoader) {
            for (URL url : ((URLClassLoader) CalculatorTest.class.getClassLoader()).getURLs()) {
                entries.add(new File(url.toURI()).getPath());
            }
        }
        // The given folder goes first, so its xjars and META-INF files come before any of the same
        // name later on the path.
        StringBuilder classPath = new StringBuilder((first == null) ? "" : first.getPath());
        for (String entry : entries) {
            // When withExampleConfig is false, every entry holding xjars/calc.properties is
            // dropped, which leaves the child without the example plugin configuration.
            if (withExampleConfig || !new File(entry, "xjars/calc.properties").exists()) {
                classPath.append(File.pathSeparator).append(entry);
            }
        }
        List<String> command = new ArrayList<String>();
        command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        command.add("-cp");
        command.add(classPath.toString());
        command.add(Calculator.class.getName());
        command.addAll(List.of(args));
        File out = File.createTempFile("calc-out", ".txt");
        File err = File.createTempFile("calc-err", ".txt");
        Process p = new ProcessBuilder(command).redirectOutput(out).redirectError(err).start();
        // Closing the child's stdin gives it end of input at once.
        p.getOutputStream().close();
        // Fails the test if the child has not exited within 120 seconds.
        assertTrue(p.waitFor(120, TimeUnit.SECONDS));
        return new String[] { Files.readString(out.toPath()), Files.readString(err.toPath()) };
    }

    /**
     * Absolute file path of a test resource, so it can be passed on the command line.
     */
    private static String resource(String name) throws Exception {
        return new File(CalculatorTest.class.getResource(name).toURI()).getPath();
    }

    /** Writes xjars/services.xml into the folder with the service elements given. */
    private static void services(File dir, String elements) throws Exception {
        File xjars = new File(dir, "xjars");
        // mkdir just returns false when the folder already exists. writeString then creates or
        // overwrites services.xml either way.
        xjars.mkdir();
        Files.writeString(new File(xjars, "services.xml").toPath(), "<services>" + elements + "</services>");
    }

    /**
     * Reads molecules until read returns null at end of input, then closes the importer.
     */
    private static List<Molecule> readAll(String text) throws Exception {
        MolImporter importer = new MolImporter(new ByteArrayInputStream(text.getBytes()));
        List<Molecule> mols = new ArrayList<Molecule>();
        for (Molecule mol; (mol = importer.read()) != null;) {
            mols.add(mol);
        }
        importer.close();
        return mols;
    }

    @Test
    void helpListsTheExampleCommandAndItsOptions() throws Exception {
        // The expected text is matched exactly, including blank lines and two-space indentation.
        assertTrue(run(null, "-h")[0].contains("Available calculations:\n\n  \n\nElemental Analysis\n  atomcount\n"));
        String help = run(null, "atomcount", "-h")[0];
        assertTrue(help.contains("Calculator plugin: atomcount.\n\nAtom count and formula of the molecule\n"), help);
        assertTrue(help.contains("  -H, --hydrogens  count the implicit hydrogens too: true or false\n"
                + "                   (default: false)\n"), help);
    }

    @Test
    void smilesArgumentsGiveOneRowEach() throws Exception {
        // With -H true, hydrogens count: CCO gives 3 heavy atoms plus 6 H = 9, and benzene 6 + 6 =
        // 12. Rows are numbered from 1 in the id column.
        assertEquals("id\tatomCount\tformula\n1\t9\tC2H6O\n2\t12\tC6H6\n",
                run(null, "atomcount", "-H", "true", "CCO", "c1ccccc1")[0]);
    }

    @Test
    void logLevelIsTakenInATurkishLocale() throws Exception {
        Locale locale = Locale.getDefault();
        // In the Turkish locale, uppercasing "warning" yields a dotted capital İ, so a level name
        // compared through default-locale case changes would not match. The run must still print
        // the normal table.
        Locale.setDefault(new Locale("tr", "TR"));
        try {
            assertEquals("id\tatomCount\tformula\n1\t3\tC2H6O\n", run(null, "--log-level", "warning", "atomcount", "CCO")[0]);
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    void sdFileRowsAreNamedInTheIdFormat() throws Exception {
        // With -i smiles, the id column holds each record's SMILES instead of a running number.
        // Without -H only heavy atoms count: 7 for both records.
        assertEquals("smiles\tatomCount\tformula\nOCC(N)C(O)=O\t7\tC3H7NO3\nOC1=CC=CC=C1\t7\tC6H6O\n",
                run(null, "-i", "smiles", resource("/beldetia/marvin/mols.sdf"), "atomcount")[0]);
    }

    @Test
    void standardInputIsReadWhenNoInputIsGiven() throws Exception {
        // With no molecules and no file on the command line, one SMILES per line is read from
        // standard input: CCO gives 3 atoms, C=C gives 2.
        assertEquals("id\tatomCount\tformula\n1\t3\tC2H6O\n2\t2\tC2H4\n", run("CCO\nC=C\n", "atomcount")[0]);
    }

    @Test
    void sdfOutputHoldsTheResultsInTheTagOfTheCommand() throws Exception {
        // -S writes SD output, and the results go into one field named after the command in upper
        // case, one value per line: 6 and the formula for benzene.
        List<Molecule> mols = readAll(run(null, "-S", "atomcount", "CCO", "c1ccccc1")[0]);
        assertEquals(2, mols.size());
        assertEquals("6\nC6H6", mols.get(1).getProperty("ATOMCOUNT"));
        // No _MOLCOUNT field appears in the normal SD output, unlike in the --log file checked
        // below.
        assertNull(mols.get(1).getProperty("_MOLCOUNT"));
    }

    @Test
    void mrvOutputHoldsTheResultMolecules() throws Exception {
        String out = run(null, "-M", "atomcount", "CCO", "c1ccccc1")[0];
        assertTrue(out.startsWith("<?xml"), out);
        List<Molecule> mols = readAll(out);
        assertEquals(2, mols.size());
        assertEquals("C6H6", mols.get(1).getProperty("formula"));
        // Results are stored as properties under the plugin's own field names, and molecules built
        // from SMILES come out with 2D coordinates.
        assertEquals(2, mols.get(1).getDim());
    }

    @Test
    void unreadableRecordIsReportedAndOnlyWithIgnoreErrorSkipped() throws Exception {
        String broken = resource("/beldetia/marvin/broken.sdf");
        // Without -g the run stops at the unreadable second record: only record 1 is printed, and
        // the error names record 2.
        String[] stop = run(null, "atomcount", broken);
        assertEquals("id\tatomCount\tformula\n1\t7\tC3H7NO3\n", stop[0]);
        assertTrue(stop[1].startsWith("Error reading molecule: 2\n"), stop[1]);

        String[] skip = run(null, "-g", "atomcount", broken);
        // With -g, record 2 is skipped and the run goes on. Record 3 is printed, and record 4,
        // which has no atoms, gets a row holding only its id, with the plugin error at the end of
        // stderr.
        assertEquals("id\tatomCount\tformula\n1\t7\tC3H7NO3\n3\t7\tC6H6O\n4\t\n", skip[0]);
        assertTrue(skip[1].startsWith("Error reading molecule: 2\n"), skip[1]);
        assertTrue(skip[1].endsWith("\tatomcount\tERROR\tbeldetia.marvin.plugin.PluginException: The molecule has no atoms.\n"),
                skip[1]);
    }

    @Test
    void logFileGetsTheFailedCalculationInSdf(@TempDir File dir) throws Exception {
        File log = new File(dir, "log.sdf");

        // --log sends calculation failures to an SD file, so the no-atoms message is not written
        // to stderr.
        String[] result = run(null, "-g", "--log", log.getPath(), "atomcount", resource("/beldetia/marvin/broken.sdf"));

        assertTrue(result[0].endsWith("\n4\t\n"), result[0]);
        assertFalse(result[1].contains("no atoms"), result[1]);
        List<Molecule> entries = readAll(Files.readString(log.toPath()));
        assertEquals(1, entries.size());
        // The logged record is the failed input molecule, tagged with its record number, the
        // command name and the exception text.
        assertEquals("4", entries.get(0).getProperty("_MOLCOUNT"));
        assertEquals("atomcount", entries.get(0).getProperty("CALCULATION"));
        assertEquals("beldetia.marvin.plugin.PluginException: The molecule has no atoms.",
                entries.get(0).getProperty("MESSAGE"));
    }

    @Test
    void logDbWritesTheFailedCalculationIntoTheTable(@TempDir File dir) throws Exception {
        Connection connection;
        try {
            // Connection used afterwards to read the log table. If it cannot be opened, the test
            // is skipped.
            connection = DriverManager.getConnection(LOGDB_URL, "root", "<db-password>");
        } catch (Exception e) {
            assumeTrue(false, "no log database at " + LOGDB_URL + ": " + e.getMessage());
            // The failed assumption throws before this line is reached, but the return lets the
            // compiler see connection as definitely assigned below.
            return;
        }
        File input = new File(dir, "in.sdf");
        Files.writeString(input.toPath(), NO_ATOMS);

        String[] result = run(null, "--logdb", LOGDB_URL, "atomcount", input.getPath());

        assertEquals("id\tatomCount\tformula\n1\t\n", result[0]);
        PreparedStatement ps = connection.prepareStatement(
                "SELECT calculation, log_level, message FROM calculator_log WHERE command_line = ?");
        // Rows are matched by the command line as recorded, which is the arguments joined by
        // single spaces.
        ps.setString(1, "--logdb " + LOGDB_URL + " atomcount " + input.getPath());
        ResultSet rs = ps.executeQuery();
        assertTrue(rs.next());
        assertEquals("atomcount", rs.getString(1));
        assertEquals("ERROR", rs.getString(2));
        assertTrue(rs.getString(3).endsWith("The molecule has no atoms."));
        // Exactly one row is expected, so only the failed molecule is logged.
        assertFalse(rs.next());
        connection.close();
    }

    @Test
    void logDbAccountIsTakenFromTheSettings() throws Exception {
        try {
            DriverManager.getConnection(LOGDB_URL, "root", "<db-password>").close();
        } catch (Exception e) {
            assumeTrue(false, "no log database at " + LOGDB_URL + ": " + e.getMessage());
        }
        // The account name comes from this system property. With it set, the run is expected to
        // throw an IllegalStateException that names the account in quotes.
        System.setProperty("beldetia.calculator.logdb.user", "calclog_writer");
        try {
            IllegalStateException e = assertThrows(IllegalStateException.class,
                    () -> run(null, "--logdb", LOGDB_URL, "atomcount", "CCO"));
            assertTrue(e.getMessage().contains("\"calclog_writer\""), e.getMessage());
        } finally {
            // Cleared in finally so the setting does not reach other tests in this JVM.
            System.clearProperty("beldetia.calculator.logdb.user");
        }
    }

    @Test
    void withoutPluginConfigurationItSaysSoAndListsWhatItHas() throws Exception {
        // No extra folder and the example configuration left out, so the child finds no
        // calc.properties at all.
        String[] result = runJava(null, false, "-h");
        assertTrue(result[1].startsWith("Config file not found: /xjars/calc.properties"), result[1]);
        // Help is still printed: an empty list of calculations followed by the built-in examples.
        assertTrue(result[0].endsWith("Available calculations:\n\n  \n\nExamples:\n  cxcalc mols.sdf charge\n"
                + "  cxcalc -i smiles mols.sdf logP pKa\n  cxcalc -S -t myLOGP mols.sdf logp -t increments,logP -p 3\n"
                + "  cxcalc -t my mols.sdf logd -l 3 -u 7 -s 0.5 logp -t increments,logP -p 3\n\n"), result[0]);
    }

    @Test
    void entriesWithoutGroupOrTitleAreListedAndHelped(@TempDir File dir) throws Exception {
        File xjars = new File(dir, "xjars");
        xjars.mkdir();
        // short names only the plugin class; notitle adds more |-separated fields. The help
        // listing then shows short under the blank heading and notitle under the heading Last.
        Files.writeString(new File(xjars, "calc.properties").toPath(),
                "short=|beldetia.marvin.example.AtomCountPlugin\n"
                + "notitle=|beldetia.marvin.example.AtomCountPlugin|-|>Last|-|NT\n");
        assertTrue(runJava(dir, true, "-h")[0].contains("Available calculations:\n\n  short\n\nLast\n  notitle\n"));
        String help = runJava(dir, true, "notitle", "-h")[0];
        // notitle has no title of its own, so its help shows the name followed by "calculation".
        assertTrue(help.contains("notitle calculation\n"), help);
        assertTrue(help.contains("notitle options: \n  -h, --help             this help message\n"), help);
        assertEquals("id\tatomCount\tformula\n1\t3\tC2H6O\n", runJava(dir, true, "short", "CCO")[0]);
    }

    @Test
    void unavailableServiceFailsForEachMoleculeAndTheRunGoesOn(@TempDir File dir) throws Exception {
        // Registers a service named psa through xjars/services.xml, which the run expects to
        // report as unsupported.
        services(dir, "<service name=\"psa\" class=\"beldetia.marvin.example.PolarSurfacePlugin\" method=\"run\">"
                + "<description>Polar surface area</description></service>");

        String[] result = runJava(dir, true, "-g", "atomcount", "psa", "CCO", "C=C");

        // Every molecule gets psa:FAILED while atomcount still fills its columns. stderr is the
        // failure message if the table differs.
        assertEquals("id\tatomCount\tformula\tpsa\n1\t3\tC2H6O\tpsa:FAILED\n2\t2\tC2H4\tpsa:FAILED\n", result[0], result[1]);
        assertTrue(result[1].contains("\tpsa\tERROR\tbeldetia.marvin.services.ServiceException: Unsupported service:\n"
                + "Polar surface area\n"), result[1]);
    }

    @Test
    void calculatorCommandFailingIsReportedAndTheRunGoesOn(@TempDir File dir) throws Exception {
        File services = new File(dir, "META-INF/services");
        services.mkdirs();
        // A ServiceLoader provider file named after CalculatorBuilder lists ModelBuilder, so the
        // child offers it as the model command.
        Files.writeString(new File(services, CalculatorBuilder.class.getName()).toPath(), ModelBuilder.class.getName() + "\n");

        String[] result = runJava(dir, true, "-g", "atomcount", "model", "CCO", "C=C");

        assertEquals("id\tatomCount\tformula\tmodel\n1\t3\tC2H6O\tmodel:FAILED\n2\t2\tC2H4\tmodel:FAILED\n", result[0], result[1]);
        assertTrue(result[1].contains("\tmodel\tERROR\tjava.lang.IllegalStateException: no model file\n"), result[1]);
    }

    @Test
    void tagOptionNamesThePluginTagAndServicesKeepTheirNames(@TempDir File dir) throws Exception {
        // A service calling exportToFormat with the molecule and the fixed format smiles. Its
        // value lands in an SD field named after the service.
        services(dir, "<service name=\"smiles\" class=\"beldetia.formats.MolExporter\" method=\"exportToFormat\">"
                + "<argument name=\"mol\" type=\"beldetia.struc.Molecule\"/>"
                + "<argument name=\"format\" type=\"java.lang.String\" value=\"smiles\"/></service>");

        // -t COUNT renames the atomcount field from ATOMCOUNT to COUNT; the smiles service field
        // keeps its own name.
        String[] result = runJava(dir, true, "-S", "-t", "COUNT", "atomcount", "smiles", "CCO");

        // stderr is the failure message, so any error in the child shows up.
        assertTrue(result[0].endsWith("$$$$\n"), result[1]);
        List<Molecule> mols = readAll(result[0]);
        assertEquals(1, mols.size());
        assertEquals("3\nC2H6O", mols.get(0).getProperty("COUNT"));
        assertEquals("CCO", mols.get(0).getProperty("smiles"));
    }

    @Test
    void serviceFailingForAMoleculeIsReportedAndTheRunGoesOn(@TempDir File dir) throws Exception {
        // The plugin's checkMolecule method, taking the molecule as its only argument, is exposed
        // as the check service.
        services(dir, "<service name=\"check\" class=\"beldetia.marvin.example.AtomCountPlugin\" method=\"checkMolecule\">"
                + "<argument name=\"mol\" type=\"beldetia.struc.Molecule\"/></service>");
        File input = new File(dir, "in.sdf");
        Files.writeString(input.toPath(), NO_ATOMS);

        String[] result = runJava(dir, true, "-g", "atomcount", "check", input.getPath(), "CCO");

        // The no-atoms record gets empty atomcount columns and check:FAILED. CCO gets its counts
        // and an empty check column.
        assertEquals("id\tatomCount\tformula\tcheck\n1\t\tcheck:FAILED\n2\t3\tC2H6O\t\n", result[0], result[1]);
        // The service error wraps the plugin exception and prefixes it with the service name.
        assertTrue(result[1].contains("\tcheck\tERROR\tbeldetia.marvin.services.ServiceException: check: "
                + "beldetia.marvin.plugin.PluginException: The molecule has no atoms.\n"), result[1]);
    }

    /** A calculator command whose calculator cannot be built: its model file is missing. */
    public static class ModelBuilder implements CalculatorBuilder<Object> {
        public String getName() {
            return "model";
        }

        public String getGroup() {
            return "Models";
        }

        public String getHelpText() {
            return "model";
        }

        /**
         * No options, so the help for model lists none.
         */
        public CalculatorRunner.CalculatorParameter[] getParameters() {
            return new CalculatorRunner.CalculatorParameter[0];
        }

        /**
         * Ignores every name and value, since the command declares no parameters.
         */
        public void setParameter(String name, String value) {
        }

        public String getHeader() {
            return "model";
        }

        /**
         * Throws on every call, which makes each molecule's model column read FAILED in the test
         * above.
         */
        public Object build() {
            throw new IllegalStateException("no model file");
        }
    }
}
