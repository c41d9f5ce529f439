package com.netease.lbd.log;

import java.util.logging.Logger;

/**
 * Hands out the library's logs.
 */
public class LogFactory {

    /**
     * @return the log named after clazz
     */
    public static Log getLog(Class<?> clazz) {
        // Each call wraps the logger of that class name in a new Log.
        return new Log(Logger.getLogger(clazz.getName()));
    }

}
