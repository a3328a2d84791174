package beldetia.util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.logging.LogManager;
import java.util.logging.Logger;

/**
 * Logging utility class. It initializes the logging configuration from a default
 * configuration stored in the beldetia user directory (as defined by
 * {@link DotfileUtil}), e.g. <tt>/home/beldetia/logging.properties</tt> or
 * <tt>c:\Documents and Settings\All Users\chemaxon\logging.properties</tt>
 */

/*
 * Logging levels in a nutshell (from LoggingPermission):
 * 
 *  - FINEST : a highly detailed tracing message.
 *  - FINER  : a fairly detailed tracing message.
 *  - FINE   : a tracing message.
 *  - CONFIG : a static configuration message.
 *  - INFO   : an informational message.
 *  - WARNING: a potential problem. 
 *  - SEVERE : a serious failure.
 *  
 * For most Logger functions, the default functionality is that a suitably primed LogRecord
 * is constructed and passed to the Logger.log method. 
 *  
 *  
 * The logging configuration is read from:
 * 
 * 1) <code>java.util.logging.config.file</code> system property. (filename)
 * 2) <code>java.util.logging.config.class</code> system property. (fully qualified name of the configuration class.)
 * 3) Lib/logging.properties in the JRE directory. (JRE/lib/logging.properties)
 *  
 * The JDK's default logging configuration file, <tt>jre/lib/logging.properties</tt> is:
 
# Default Logging Configuration File
#
# You can use a different file by specifying a filename
# with the java.util.logging.config.file system property.  
# For example java -Djava.util.logging.config.file=myfile
############################################################
#       Global properties
############################################################

# "handlers" specifies a comma separated list of log Handler 
# classes.  These handlers will be installed during VM startup.
# Note that these classes must be on the system classpath.
# By default we only configure a ConsoleHandler, which will only
# show messages at the INFO and above levels.
handlers= java.util.logging.ConsoleHandler

# To also add the FileHandler, use the following line instead.
#handlers= java.util.logging.FileHandler, java.util.logging.ConsoleHandler

# Default global logging level.
# This specifies which kinds of events are logged across
# all loggers.  For any given facility this global level
# can be overriden by a facility specific level
# Note that the ConsoleHandler also has a separate level
# setting to limit messages printed to the console.
.level= INFO

############################################################
# Handler specific properties.
# Describes specific configuration info for Handlers.
############################################################

# default file output is in user's home directory.
java.util.logging.FileHandler.pattern = %h/java%u.log
java.util.logging.FileHandler.limit = 50000
java.util.logging.FileHandler.count = 1
java.util.logging.FileHandler.formatter = java.util.logging.XMLFormatter

# Limit the message that are printed on the console to INFO and above.
java.util.logging.ConsoleHandler.level = INFO
java.util.logging.ConsoleHandler.formatter = java.util.logging.SimpleFormatter


############################################################
# Facility specific properties.
# Provides extra control for each logger.
############################################################

# For example, set the com.xyz.foo logger to only log SEVERE
# messages:
#com.xyz.foo.level = SEVERE
 * 
 */
public class LoggingUtil {

    public static Logger getLogger(Class<?> cls) {
        initLogging();
        return Logger.getLogger(cls.getName());
    }

    public static Logger getLogger(String name) {
        initLogging();
        return Logger.getLogger(name);
    }

    private static boolean                  initialized                  = false;
    private static File                     beldetiaLoggingProperties;

    /**
     * Runs once. The BeldeTia file is read only when neither standard JUL system property is set,
     * so those take precedence. The defaults are streamed before the user file, so keys in the
     * user file override the default FileHandler pattern.
     */
    private static synchronized void initLogging() {
        if (!initialized) {
            boolean read = false;
            if (System.getProperty("java.util.logging.config.file") == null
                    && System.getProperty("java.util.logging.config.class") == null) {
                beldetiaLoggingProperties = DotfileUtil.getDotFile("logging.properties");
                if (beldetiaLoggingProperties.exists()) {
                    try {

                        FileInputStream fis = new FileInputStream(beldetiaLoggingProperties);
                        SequenceInputStream sis = new SequenceInputStream(defaultLoggingProperties(), fis);
                        LogManager.getLogManager().readConfiguration(sis);
                        read = true;
                    } catch (IOException e) {
                        System.err.println("Error initializing logging properties: ");
                        e.printStackTrace();
                    }
                }
            }
            // Set even when reading fails, so a failed read is not retried.
            initialized = true;
            Logger logger = Logger.getLogger(LoggingUtil.class.getName());
            String msg = "Logging initialized";
            // The field is null when a system property supplied the configuration.
            if (beldetiaLoggingProperties != null) {
                msg += ": " + beldetiaLoggingProperties.getAbsolutePath();
                msg += (read ? " read" : " NOT read");
            }
            logger.fine(msg);

        }
    }

    private static InputStream defaultLoggingProperties() {
        StringBuffer sb = new StringBuffer();
        // Backslashes are doubled because the properties format treats them as escapes, e.g. in
        // Windows paths. The %u in the file name is replaced by FileHandler with its unique
        // number.
        sb.append(filePattern + " = ").append(DotfileUtil.getDotFile("log%u.txt").getAbsolutePath().replace("\\", "\\\\"))
                .append("\r\n");

        return new ByteArrayInputStream(sb.toString().getBytes());
    }

    private static String                   filePattern                  = "java.util.logging.FileHandler.pattern";

    public static void readConfiguration(InputStream ins) throws SecurityException,
            IOException {
        // reset() drops all handlers and levels before the new configuration is read.
        LogManager.getLogManager().reset();
        LogManager.getLogManager().readConfiguration(ins);
        resetLevelForExistingLoggers();
    }

    private static void resetLevelForExistingLoggers() {
        // The names are copied first because Logger.getLogger below can register new loggers while
        // the enumeration is still being walked.
        List<String> loggers = new ArrayList<String>();
        for (Enumeration<String> eloggers = LogManager.getLogManager().getLoggerNames(); eloggers.hasMoreElements();) {
            loggers.add(eloggers.nextElement());
        }
        for (String logger : loggers) {
            resetLevelForExistingLogger(logger);
        }
    }

    private static void resetLevelForExistingLogger(String logger) {
        // Creating each ancestor logger lets LogManager apply any level configured for that
        // package name, which children without their own level inherit.
        for (String pack : parentPackages(logger)) {
            Logger.getLogger(pack);
        }
    }

    private static List<String> parentPackages(String pack) {
        List<String> result = new ArrayList<String>();
        // Walks dots right to left, e.g. "a.b.C" gives ["a.b", "a"]. A name with no dot gives an
        // empty list.
        for (int i = pack.lastIndexOf('.'); i != -1; i = pack.lastIndexOf('.', i - 1)) {
            result.add(pack.substring(0, i));
        }
        return result;

    }

    public static void main(String[] args) {
        initLogging();
        File defaultFile = DotfileUtil.getDotFile("logging.properties");
        System.out.println("Default logging file: " + defaultFile.getAbsolutePath());
        System.out.println("Exists: " + defaultFile.exists());
    }

}
