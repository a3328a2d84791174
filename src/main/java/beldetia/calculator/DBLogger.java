/*
 * Writes each entry of the calculator logger as a row of the calculator_log table over JDBC
 * instead of to a stream. The constructor opens one connection and runs the schema script before
 * any entry is written. Each write inserts one row under the object's lock, so inserts over the
 * shared connection run one at a time, and close releases that connection. Failures while opening
 * become an IllegalStateException; failures while writing or closing are only printed to standard
 * error.
 */
package beldetia.calculator;

import beldetia.struc.Molecule;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;

/**
 * Logs into the calculator_log table of a database reached through JDBC, one row per entry, the
 * molecule in SMILES. The table is created from calculator_log.sql beside this class when it is
 * missing.
 */
public class DBLogger extends CalculatorLogger {

    private static final String SCHEMA = "calculator_log.sql";
    private static final String INSERT = "INSERT INTO calculator_log"
            + " (logged_at, command_line, calculation, log_level, molecule, message)"
            + " VALUES (?, ?, ?, ?, ?, ?)";

    private Connection connection;

    /**
     * Connects and creates the table if needed.
     * @param url the JDBC URL of the database
     * @throws IllegalStateException if the database cannot be used
     */
    public DBLogger(String url, String user, String password) {
        // No stream is passed because entries go to the database; the second argument names the
        // format the molecule column is written in.
        super((PrintStream) null, "smiles");
        try {
            connection = DriverManager.getConnection(url, user, password);
            try {
                // If the table cannot be created, the connection is closed before the error is
                // rethrown so it is not left open; a failure to close is attached as suppressed,
                // keeping the first cause.
                createTable();
            } catch (IOException | SQLException e) {
                try {
                    connection.close();
                } catch (SQLException ce) {
                    e.addSuppressed(ce);
                }
                throw e;
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Could not open the log database " + url + ": " + e.getMessage(), e);
        } catch (IOException e) {
            throw new IllegalStateException("Could not read " + SCHEMA + ": " + e.getMessage(), e);
        }
    }

    private void createTable() throws IOException, SQLException {
        // The script is read from the classpath beside this class; a missing resource is turned
        // into an IOException, which the constructor reports as an unreadable schema.
        InputStream is = DBLogger.class.getResourceAsStream(SCHEMA);
        if (is == null) {
            throw new IOException("not found");
        }
        String sql;
        try {
            sql = new String(is.readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            is.close();
        }
        Statement statement = connection.createStatement();
        try {
            // Comment lines starting with -- are removed and one trailing semicolon is dropped, so
            // a script such as "-- log" then "CREATE TABLE ...;" becomes the single statement
            // "CREATE TABLE ...".
            statement.execute(sql.replaceAll("(?m)^--.*$", "").trim().replaceAll(";$", ""));
        } finally {
            statement.close();
        }
    }

    /**
     * Inserts the entry. A failed insert is reported on standard error.
     */
    @Override
    protected synchronized void write(Molecule mol, String name, String levelName, String message) {
        try {
            PreparedStatement ps = connection.prepareStatement(INSERT);
            try {
                ps.setTimestamp(1, new Timestamp(System.currentTimeMillis()));
                // A known command line is stored joined by spaces, so {"calc", "-a"} becomes "calc
                // -a"; otherwise SQL NULL is stored.
                ps.setString(2, (commandLine == null) ? null : String.join(" ", commandLine));
                ps.setString(3, name);
                ps.setString(4, levelName);
                // A null molecule or a null export stores SQL NULL; otherwise surrounding
                // whitespace, such as a trailing line break, is trimmed off.
                String molecule = (mol == null) ? null : export(mol);
                ps.setString(5, (molecule == null) ? null : molecule.trim());
                ps.setString(6, message);
                ps.executeUpdate();
            } finally {
                ps.close();
            }
        } catch (SQLException e) {
            // The error is printed, not thrown, so a failed insert does not end the calculation
            // that logged it.
            System.err.println("Could not write the log entry into the database: " + e.getMessage());
        }
    }

    @Override
    public void close() {
        try {
            connection.close();
        } catch (SQLException e) {
            System.err.println("Could not close the log database: " + e.getMessage());
        }
    }
}
