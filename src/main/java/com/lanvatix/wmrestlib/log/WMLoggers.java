/*
 * Routes info, debug and error messages to one of two sinks fixed at construction: a
 * java.util.logging Logger found by name, or a WMILogger supplied by the caller. Each method
 * checks callerLogger first, so the named Logger is used only when no caller logger was given.
 */
package com.lanvatix.wmrestlib.log;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Sends messages either to the java.util.logging Logger of a name, or to the caller's own
 * WMILogger.
 */
public class WMLoggers {
    private Logger logger;
    private WMILogger callerLogger;

    public WMLoggers(String loggerName) {
        this.logger = Logger.getLogger(loggerName);
    }

    /**
     * The argument is cast to WMILogger, so an object of any other type fails here with
     * ClassCastException.
     */
    public WMLoggers(Object logger) {
        this.callerLogger = (WMILogger) logger;
    }

    public void info(Object message) {
        if (callerLogger != null)
            callerLogger.info(message);
        else
            logger.log(Level.INFO, String.valueOf(message));
    }

    public void debug(Object message) {
        // debug maps to Level.FINE, which java.util.logging drops under its default INFO
        // threshold.
        if (callerLogger != null)
            callerLogger.debug(message);
        else
            logger.log(Level.FINE, String.valueOf(message));
    }

    public void error(Object message, Throwable throwable) {
        if (callerLogger != null)
            callerLogger.error(message, throwable);
        else
            logger.log(Level.SEVERE, String.valueOf(message), throwable);
    }
}
