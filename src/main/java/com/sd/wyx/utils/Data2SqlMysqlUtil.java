package com.sd.wyx.utils;

import com.sd.wyx.constants.DBType;
import com.sd.wyx.entity.InsertSqlInfo;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs a query on the source and turns each row into a parameterized INSERT of the same
 * columns into tableName, e.g. INSERT INTO `T` (`id`,`name`) VALUES (?,?) with the row's values.
 */
public class Data2SqlMysqlUtil {

    /** row-number column of the Oracle-style paging query, not a column of the table */
    private static final String PAGING_COLUMN = "RN_WYX";

    private Data2SqlMysqlUtil() {
    }

    /**
     * Runs the prepared query and closes the statement. sql is its text.
     */
    public static List<InsertSqlInfo> getInsertForCompare(PreparedStatement sm, String sql, String tableName, DBType dbType) throws SQLException {
        try (PreparedStatement statement = sm; ResultSet rs = statement.executeQuery()) {
            return toInsertSqlInfos(rs, tableName, dbType);
        }
    }

    /**
     * Runs sql on the statement and closes it.
     */
    public static List<InsertSqlInfo> getInsertForCompare(Statement sm, String sql, String tableName, DBType dbType) throws SQLException {
        try (Statement statement = sm; ResultSet rs = statement.executeQuery(sql)) {
            return toInsertSqlInfos(rs, tableName, dbType);
        }
    }

    private static List<InsertSqlInfo> toInsertSqlInfos(ResultSet rs, String tableName, DBType dbType) throws SQLException {
        List<InsertSqlInfo> insertSqlInfos = new ArrayList<>();
        ResultSetMetaData metaData = rs.getMetaData();
        List<Integer> columnIndexes = new ArrayList<>();
        StringBuilder columns = new StringBuilder();
        StringBuilder placeholders = new StringBuilder();
        for (int i = 1; i <= metaData.getColumnCount(); i++) {
            String column = metaData.getColumnLabel(i);
            if (PAGING_COLUMN.equalsIgnoreCase(column)) {
                continue;
            }
            if (columns.length() > 0) {
                columns.append(",");
                placeholders.append(",");
            }
            columns.append(quoteColumn(column, dbType));
            placeholders.append("?");
            columnIndexes.add(i);
        }
        String insertSql = "INSERT INTO " + formatTableName(tableName, dbType) + " (" + columns + ") VALUES (" + placeholders + ")";
        while (rs.next()) {
            List<Object> values = new ArrayList<>(columnIndexes.size());
            for (Integer index : columnIndexes) {
                values.add(rs.getObject(index));
            }
            insertSqlInfos.add(new InsertSqlInfo(insertSql, values));
        }
        return insertSqlInfos;
    }

    private static String quoteColumn(String column, DBType dbType) {
        if (dbType == DBType.MYSQL) {
            return "`" + column + "`";
        }
        if (dbType == DBType.SQLSERVER) {
            return "[" + column + "]";
        }
        return "\"" + column + "\"";
    }

    private static String formatTableName(String tableName, DBType dbType) {
        if (dbType == DBType.MYSQL) {
            return SqlFormatUtil.mysqlFormatTableName(tableName);
        } else if (dbType == DBType.ORACLE) {
            return SqlFormatUtil.oracleFormatTableName(tableName);
        } else if (dbType == DBType.DM) {
            return SqlFormatUtil.dmFormatTableName(tableName);
        } else if (dbType == DBType.OSCAR) {
            return SqlFormatUtil.oscarFormatTableName(tableName);
        } else if (dbType == DBType.POSTGRESQL) {
            return SqlFormatUtil.postgresqlFormatTableName(tableName);
        }
        return tableName.trim();
    }
}
