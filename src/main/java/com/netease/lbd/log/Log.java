package com.netease.lbd.log;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A log of the library, named after the class that writes to it, over java.util.logging: debug
 * lines go out at FINE and errors at SEVERE.
 */
public class Log {

    private Logger logger;

    Log(Logger logger) {
        this.logger = logger;
    }

    /**
     * True when FINE passes the logger's level, so callers can skip building a debug message that
     * would be dropped.
     */
    public boolean isDebugEnabled() {
        return logger.isLoggable(Level.FINE);
    }

    public void debug(String msg) {
        // Names the log as the source, not this class.
        logger.logp(Level.FINE, logger.getName(), null, msg);
    }

    public void error(String msg) {
        logger.logp(Level.SEVERE, logger.getName(), null, msg);
    }

}
