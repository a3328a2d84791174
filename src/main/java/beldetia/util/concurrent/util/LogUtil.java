package beldetia.util.concurrent.util;

import beldetia.util.LoggingUtil;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.Logger;

/**
 * Logging helpers of the concurrency classes.
 */
public class LogUtil {

	public static Logger getLogger(Class<?> cls) {
		return LoggingUtil.getLogger(cls);
	}

	/**
	 * Returns the stack trace of the given throwable as printed by printStackTrace.
	 */
	public static String stackTrace(Throwable t) {
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}
}
