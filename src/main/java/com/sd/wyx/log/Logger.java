package com.sd.wyx.log;

import org.slf4j.LoggerFactory;

/**
 * Logger of the data-sync and upgrade parts: by class, or by log type (the type's name is the
 * logger name). A trailing Throwable argument is logged as the exception.
 */
public class Logger {

    private final org.slf4j.Logger log;

    private Logger(org.slf4j.Logger log) {
        this.log = log;
    }

    public static Logger getLogger(Class<?> clazz) {
        return new Logger(LoggerFactory.getLogger(clazz));
    }

    public static Logger getLogger(LoggerType type) {
        return new Logger(LoggerFactory.getLogger(type.name()));
    }

    public void debug(String msg, Object... args) {
        log.debug(msg, args);
    }

    public void info(String msg, Object... args) {
        log.info(msg, args);
    }

    public void error(String msg, Object... args) {
        log.error(msg, args);
    }
}
