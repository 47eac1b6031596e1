package com.sd.wyx.log;

/**
 * Log types of the data-sync part; Logger.getLogger(type) names the logger after the type.
 */
public enum LoggerType {
    /** the sync tasks */
    SPLIT_SERVER_LOGGER,
    /** the SQL that the sync runs */
    SPLIT_SERVER_SQL_LOGGER
}
