package com.sd.wyx.utils;

/**
 * Quotes a table name for each dialect. Oracle, DM and Oscar store unquoted names in upper case,
 * PostgreSQL in lower case, so the quoted name is given that case.
 */
public class SqlFormatUtil {

    private SqlFormatUtil() {
    }

    public static String mysqlFormatTableName(String tableName) {
        return "`" + tableName.trim() + "`";
    }

    public static String oracleFormatTableName(String tableName) {
        return "\"" + tableName.trim().toUpperCase() + "\"";
    }

    public static String dmFormatTableName(String tableName) {
        return "\"" + tableName.trim().toUpperCase() + "\"";
    }

    public static String oscarFormatTableName(String tableName) {
        return "\"" + tableName.trim().toUpperCase() + "\"";
    }

    public static String postgresqlFormatTableName(String tableName) {
        return "\"" + tableName.trim().toLowerCase() + "\"";
    }
}
