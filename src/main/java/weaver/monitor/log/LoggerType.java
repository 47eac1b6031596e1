package weaver.monitor.log;

/**
 * 分类日志：每类写入平台 log 目录下自己的文件（同时写入平台日志）。
 */
public enum LoggerType {
    SERVER_OPERATION("serverOperation"),
    CREATE_SERVER("createServer"),
    SCAN_APP_LOGGER("scanApp"),
    WARN_LOGGER("warn"),
    ES_SEARCH("esSearch"),
    NACOS_CONFIG_LOGGER("nacosConfig"),
    BACKUP_MONITOR_LOGGER("backupMonitor");

    private final String fileName;

    LoggerType(String fileName) {
        this.fileName = fileName;
    }

    public String getFileName() {
        return fileName;
    }
}
