package beldetia.marvin.logger;

import beldetia.util.LoggingUtil;

import java.util.logging.Logger;

/**
 * The logger of the Marvin parts (panels, loaders, add-ons, data transfer). It is the
 * java.util.logging logger "beldetia.marvin", configured by {@link LoggingUtil}.
 */
public final class MarvinLogger {

    private MarvinLogger() {
    }

    /**
     * Gets the Marvin logger.
     *
     * @return the logger
     */
    public static Logger getMarvinLogger() {
        return LoggingUtil.getLogger("beldetia.marvin");
    }
}
