package weaver.monitor.common;

/**
 * 运维平台数据库的类型，由 PlatformDBHelper.getDbType() 按数据源 URL 判断。
 */
public enum PlatformDBType {
    H2,
    MYSQL,
    ORACLE,
    PG
}
