package weaver.monitor.log;

import org.slf4j.LoggerFactory;

/**
 * 运维平台日志：按类或按日志类型取得，写入平台日志。
 */
public class Logger {
    private final org.slf4j.Logger log;

    private Logger(org.slf4j.Logger log) {
        this.log = log;
    }

    public static Logger getLogger(Class<?> clazz) {
        return new Logger(LoggerFactory.getLogger(clazz));
    }

    public static Logger getLogger(String name) {
        return new Logger(LoggerFactory.getLogger(name));
    }

    public static Logger getLogger(LoggerType type) {
        return LoggerUtil.createNewTypeLog(type);
    }

    public void info(String msg, Object... args) {
        log.info(msg, args);
    }

    public void info(Object msg) {
        log.info(String.valueOf(msg));
    }

    public void warn(String msg, Object... args) {
        log.warn(msg, args);
    }

    public void debug(String msg, Object... args) {
        log.debug(msg, args);
    }

    public void error(String msg, Object... args) {
        log.error(msg, args);
    }

    public void error(Throwable t) {
        log.error(t.getMessage(), t);
    }
}
