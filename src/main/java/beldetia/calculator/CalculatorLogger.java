package beldetia.calculator;

import beldetia.formats.MolExporter;
import beldetia.struc.Molecule;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.util.Locale;

/**
 * Logs the errors, warnings and run times of calculations, one entry per molecule and
 * calculation. An entry is the molecule in the log format with the calculation name, the level
 * and the message in its CALCULATION, LOG_LEVEL and MESSAGE properties; a one-line format (such as
 * SMILES) gets them on its line instead, tab-separated.
 */
public class CalculatorLogger {

    /**
     * The log levels, each logging what the ones before it log: OFF nothing, ERROR the errors,
     * WARNING the errors and the warnings.
     */
    public enum Level {
        OFF, ERROR, WARNING
    }

    /** The level of run time entries. */
    private static final String TIME = "TIME";

    private static final String CALCULATION_PROP = "CALCULATION";
    private static final String LEVEL_PROP = "LOG_LEVEL";
    private static final String MESSAGE_PROP = "MESSAGE";
    private static final String lineSep = System.getProperty("line.separator");

    private PrintStream out;
    private boolean ownStream;
    private String format;
    private Level level = Level.ERROR;
    private boolean timeLogging = false;
    private long timeLimit = 0;
    protected String[] commandLine = null;

    /**
     * Logs to standard error in SMILES.
     */
    public CalculatorLogger() {
        this(System.err, "smiles");
    }

    /**
     * @param out    where the entries go
     * @param format the molecule format of the entries
     */
    public CalculatorLogger(PrintStream out, String format) {
        this.out = out;
        this.format = format;
    }

    /**
     * Logs to a new file.
     * @throws UncheckedIOException if the file cannot be created
     */
    public CalculatorLogger(String fileName, String format) {
        this(openFile(fileName), format);
        ownStream = true;
    }

    private static PrintStream openFile(String fileName) {
        try {
            return new PrintStream(new FileOutputStream(fileName), true);
        } catch (FileNotFoundException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void setCommandLineParameters(String[] args) {
        commandLine = args;
    }

    /**
     * @param level error, warning or off, in any case
     */
    public void setLogLevel(String level) {
        this.level = Level.valueOf(level.toUpperCase(Locale.ROOT));
    }

    public void setTimeLogging(boolean timeLogging) {
        this.timeLogging = timeLogging;
    }

    public boolean isTimeLoggingOn() {
        return timeLogging;
    }

    /**
     * Sets the shortest run time, in milliseconds, that time logging writes.
     */
    public void setTimeLimit(long timeLimit) {
        this.timeLimit = timeLimit;
    }

    /**
     * Logs the run time of a calculation when time logging is on and the time reaches the limit.
     */
    public void log(Molecule mol, String name, long time) {
        if (timeLogging && (level != Level.OFF) && (time >= timeLimit)) {
            write(mol, name, TIME, time + " ms");
        }
    }

    /**
     * Logs messages about a result at the warning level.
     */
    public void log(Molecule mol, String name, String[] messages) {
        if (level == Level.WARNING) {
            write(mol, name, Level.WARNING.toString(), String.join(" ", messages));
        }
    }

    /**
     * Logs the error of a calculation.
     */
    public void log(Molecule mol, String name, Throwable th) {
        if (level != Level.OFF) {
            write(mol, name, Level.ERROR.toString(), String.valueOf(th));
        }
    }

    /**
     * Writes one entry.
     * @param levelName ERROR, WARNING or TIME
     */
    protected synchronized void write(Molecule mol, String name, String levelName, String message) {
        String entry = null;
        if (mol != null) {
            Molecule m = mol.cloneMolecule();
            m.setProperty(CALCULATION_PROP, name);
            m.setProperty(LEVEL_PROP, levelName);
            m.setProperty(MESSAGE_PROP, message);
            entry = export(m);
        }
        if ((entry == null) || (entry.trim().indexOf('\n') < 0)) {
            entry = ((entry == null) ? "" : entry.trim()) + "\t" + name + "\t" + levelName + "\t" + message + lineSep;
        }
        out.print(entry);
        out.flush();
    }

    /**
     * The molecule in the log format, or null if it cannot be written so.
     */
    protected String export(Molecule mol) {
        try {
            return MolExporter.exportToFormat(mol, format);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Closes a log file; standard error is only flushed.
     */
    public void close() {
        if (ownStream) {
            out.close();
        } else if (out != null) {
            out.flush();
        }
    }
}
