/*
 * Reads table metadata from a source database over JDBC and turns it into what a sync task needs:
 * column descriptions, table lists, row counts, a unique key column, whether a table exists, and
 * MySQL index and trigger statements. Each static method branches on the DBType it is given and
 * runs that dialect's catalog queries, and a type with no branch gets an empty list, null or
 * false. getTableStruValue borrows a connection from the caller's DataSource and closes it itself.
 * getTableUniqueKey, isIncludeTable, getTableIndexSqls and getTableTriggers instead build a pool
 * from a DataSourceInfo through DBUtil.createdDataSource. No state is kept between calls.
 */
package com.sd.wyx.utils;

import com.alibaba.druid.pool.DruidDataSource;
import com.sd.wyx.constants.DBType;
import com.sd.wyx.entity.ColumnInfo;
import com.sd.wyx.entity.DataSourceInfo;
import com.sd.wyx.entity.SyncDataTask;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.util.TableFieldCheckUtil;

public class DataBaseParseUtil {

    /**
     * Takes the dialect from the task and passes the source data source's name as the database
     * name, which is then recorded on every returned column and handed to the structure query.
     */
    public static List<ColumnInfo> getTableStruValue(String sourcetableName, DataSource dataSource, SyncDataTask syncDataTask) throws SQLException {
        return getTableStruValue(sourcetableName,dataSource,syncDataTask.getDbType(),syncDataTask.getSrcDataSourceInfo().getDatasourceName());
    }

    /**
     * Builds one ColumnInfo per row of the dialect's structure query, in the order the rows
     * arrive. Except for MySQL, a primary key query runs first on the same connection, and the
     * column whose name matches it case-insensitively gets key "PRI". SQL errors propagate as
     * SQLException only after the finally block has closed the statement, result set and
     * connection.
     */
    public static List<ColumnInfo> getTableStruValue(String sourcetableName, DataSource dataSource, DBType dbType,String dbName) throws SQLException {
        List<ColumnInfo> columeStrList = new ArrayList<ColumnInfo>();
        Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        // Runs before the try block, so if the check throws, no connection has been taken yet.
        TableFieldCheckUtil.checkTableOrFieldName(sourcetableName);
        try {
            conn = dataSource.getConnection();
            // The structure SQL is built here from the name as passed in, before the Oracle, DM
            // and Oscar branches uppercase the local name and the PostgreSQL branch lowercases it.
            // Only the key lookup and the table stored on each ColumnInfo see the converted case.
            String sql = SqlParseUtil.getTableStructureSql(sourcetableName,dbName,dbType);
            if (dbType == DBType.MYSQL) {
                pstmt = conn.prepareStatement(sql);
                rs = pstmt.executeQuery();
                while (rs.next()) {
                    // These labels are those of MySQL's DESCRIBE output, so the structure query
                    // must return columns under exactly these names.
                    String field = rs.getString("Field");
                    String type = rs.getString("Type");
                    String isNull = rs.getString("Null");
                    String defaultValue = rs.getString("Default");
                    String key = rs.getString("Key");
                    ColumnInfo tableStruInfo = new ColumnInfo();
                    tableStruInfo.setField(field);
                    tableStruInfo.setDatabase(dbName);
                    tableStruInfo.setTable(sourcetableName);
                    tableStruInfo.setType(type);
                    tableStruInfo.setDefauleValue(defaultValue);
                    // A column in a unique (UNI) or non-unique (MUL) index is recorded as nullable
                    // whatever its Null column says. For example, a NOT NULL column whose Key is
                    // "UNI" gets isNull "YES", while a "PRI" column keeps its real value.
                    if (key.equals("MUL") || key.equals("UNI")) {
                        tableStruInfo.setIsNull("YES");
                    } else {
                        tableStruInfo.setIsNull(isNull);
                    }
                    // The raw Key text is kept, for example "PRI", "UNI" or "MUL".
                    tableStruInfo.setKye(key);
                    columeStrList.add(tableStruInfo);
                }
            } else if (dbType == DBType.ORACLE) {
                // When the key query returns several rows, as for a composite key, each row
                // overwrites pkField. Only the last column read is then marked PRI.
                String pkField = "";
                //查询主键
                sourcetableName = sourcetableName.toUpperCase();
                String getKeySql = "select a.column_name key\n" +
                        "from user_cons_columns a, user_constraints b \n" +
                        "where a.constraint_name = b.constraint_name \n" +
                        "and b.constraint_type = 'P' and a.table_name = ?";
                // The table name is bound as a parameter here instead of being concatenated into
                // the SQL text.
                pstmt = conn.prepareStatement(getKeySql);
                pstmt.setString(1, sourcetableName);
                rs = pstmt.executeQuery();
                while (rs.next()) {
                    pkField = rs.getString("KEY");
                }
                // The key query's result set and statement are closed before the variables are
                // reused. The finally block only closes whatever was assigned last.
                rs.close();
                pstmt.close();
                pstmt = conn.prepareStatement(sql);
                rs = pstmt.executeQuery();
                while (rs.next()) {
                    String field = rs.getString("Field");
                    // This dialect's structure query returns only a name (label "Field") and
                    // DATA_TYPE, so nullability, default value and non-primary key are not set on
                    // these entries.
                    String type = rs.getString("DATA_TYPE");
                    ColumnInfo tableStruInfo = new ColumnInfo();
                    tableStruInfo.setField(field);
                    tableStruInfo.setDatabase(dbName);
                    tableStruInfo.setTable(sourcetableName);
                    tableStruInfo.setType(type);
                    if (field.equalsIgnoreCase(pkField)) {
                        tableStruInfo.setKye("PRI");
                    }
                    columeStrList.add(tableStruInfo);
                }
            } else if (dbType == DBType.SQLSERVER) {
                // INFORMATION_SCHEMA.KEY_COLUMN_USAGE lists the columns of every key constraint on
                // the table: primary, unique and foreign. The loop keeps the last COLUMN_NAME
                // read, so that column is the one marked PRI. The table name keeps its case here,
                // with no conversion.
                String pkField = "";
                //查询主键
                String getKeySql = "SELECT COLUMN_NAME FROM INFORMATION_SCHEMA.KEY_COLUMN_USAGE " +
                        "where TABLE_NAME = ?";
                pstmt = conn.prepareStatement(getKeySql);
                pstmt.setString(1, sourcetableName);
                rs = pstmt.executeQuery();
                while (rs.next()) {
                    pkField = rs.getString("COLUMN_NAME");
                }
                rs.close();
                pstmt.close();
                pstmt = conn.prepareStatement(sql);
                rs = pstmt.executeQuery();
                while (rs.next()) {
                    // These labels match the result of SQL Server's sp_columns procedure, so the
                    // structure query must return them.
                    String field = rs.getString("COLUMN_NAME");
                    String type= rs.getString("TYPE_NAME");
                    String precision = rs.getString("PRECISION");
                    ColumnInfo tableStruInfo = new ColumnInfo();
                    tableStruInfo.setField(field);
                    tableStruInfo.setDatabase(dbName);
                    tableStruInfo.setTable(sourcetableName);
                    // Exact numerics carry both precision and scale. For example, TYPE_NAME
                    // "decimal" with PRECISION 10 and SCALE 2 becomes "decimal(10,2)".
                    if(type.equalsIgnoreCase("decimal")||type.equalsIgnoreCase("numeric")){
                        tableStruInfo.setType(type+"("+precision+","+rs.getString("SCALE")+")");
                    }else if(type.toLowerCase().matches("n?(var)?char|(var)?binary")){
                        // Only character and binary types take a length, e.g. type "varchar" with
                        // precision 50 gives "varchar(50)"; a length over 8000 is a max column.
                        tableStruInfo.setType(type+"("+(rs.getLong("PRECISION")>8000?"max":precision)+")");
                    }else{
                        // Every other type, such as int or datetime, keeps its bare name with no
                        // length.
                        tableStruInfo.setType(type);
                    }
                    // Only the single column remembered from the key query gets marked. Every
                    // other entry keeps an unset key.
                    if (field.equalsIgnoreCase(pkField)) {
                        tableStruInfo.setKye("PRI");
                    }
                    columeStrList.add(tableStruInfo);
                }
            } else if(dbType == DBType.DM){
                // The DM branch follows the Oracle branch step for step: it uppercases the name,
                // looks up the primary key in user_cons_columns and user_constraints, then reads
                // "Field" and DATA_TYPE.
                String pkField = "";
                //查询主键
                sourcetableName = sourcetableName.toUpperCase();
                String getKeySql = "select a.column_name key\n" +
                        "from user_cons_columns a, user_constraints b \n" +
                        "where a.constraint_name = b.constraint_name \n" +
                        "and b.constraint_type = 'P' and a.table_name = ?";
                // The table name is bound as a parameter. The key query's result set and statement
                // are closed below before the variables are reused.
                pstmt = conn.prepareStatement(getKeySql);
                pstmt.setString(1, sourcetableName);
                rs = pstmt.executeQuery();
                while (rs.next()) {
                    pkField = rs.getString("KEY");
                }
                rs.close();
                pstmt.close();
                pstmt = conn.prepareStatement(sql);
                rs = pstmt.executeQuery();
                while (rs.next()) {
                    String field = rs.getString("Field");
                    String type = rs.getString("DATA_TYPE");
                    ColumnInfo tableStruInfo = new ColumnInfo();
                    tableStruInfo.setField(field);
                    tableStruInfo.setDatabase(dbName);
                    tableStruInfo.setTable(sourcetableName);
                    tableStruInfo.setType(type);
                    if (field.equalsIgnoreCase(pkField)) {
                        tableStruInfo.setKye("PRI");
                    }
                    columeStrList.add(tableStruInfo);
                }
            } else if(dbType == DBType.OSCAR){
                // The Oscar branch also repeats the Oracle steps: it uppercases the name, queries
                // the primary key through the user_ dictionary views, and marks the matching
                // column PRI.
                String pkField = "";
                //查询主键
                sourcetableName = sourcetableName.toUpperCase();
                String getKeySql = "select a.column_name key\n" +
                        "from user_cons_columns a, user_constraints b \n" +
                        "where a.constraint_name = b.constraint_name \n" +
                        "and b.constraint_type = 'P' and a.table_name = ?";
                // The key query's result set and statement are closed below before pstmt and rs
                // are reused, since finally only closes the last ones assigned.
                pstmt = conn.prepareStatement(getKeySql);
                pstmt.setString(1, sourcetableName);
                rs = pstmt.executeQuery();
                while (rs.next()) {
                    pkField = rs.getString("KEY");
                }
                rs.close();
                pstmt.close();
                pstmt = conn.prepareStatement(sql);
                rs = pstmt.executeQuery();
                while (rs.next()) {
                    String field = rs.getString("Field");
                    String type = rs.getString("DATA_TYPE");
                    ColumnInfo tableStruInfo = new ColumnInfo();
                    tableStruInfo.setField(field);
                    tableStruInfo.setDatabase(dbName);
                    tableStruInfo.setTable(sourcetableName);
                    tableStruInfo.setType(type);
                    if (field.equalsIgnoreCase(pkField)) {
                        tableStruInfo.setKye("PRI");
                    }
                    columeStrList.add(tableStruInfo);
                }
            } else if(dbType == DBType.POSTGRESQL){
                // PostgreSQL folds unquoted identifiers to lowercase, so the name is lowercased to
                // match pg_class.relname.
                String pkField = "";
                //查询主键
                sourcetableName = sourcetableName.toLowerCase();
                // The join uses conkey[1], so only the first column of the primary key constraint
                // is returned. The match is on relname alone across all schemas, so same-named
                // tables in other schemas also add rows, and the last row read wins.
                String getKeySql = "SELECT\n" +
                        "\tpg_attribute.attname AS KEY \n" +
                        "FROM\n" +
                        "\tpg_constraint\n" +
                        "\tINNER JOIN pg_class ON pg_constraint.conrelid = pg_class.oid\n" +
                        "\tINNER JOIN pg_attribute ON pg_attribute.attrelid = pg_class.oid \n" +
                        "\tAND pg_attribute.attnum = pg_constraint.conkey [ 1 ]\n" +
                        "\tINNER JOIN pg_type ON pg_type.oid = pg_attribute.atttypid \n" +
                        "WHERE\n" +
                        "\tpg_class.relname = ? \n" +
                        "\tAND pg_constraint.contype = 'p'\n";
                // The lowercased name is bound as the relname parameter.
                pstmt = conn.prepareStatement(getKeySql);
                pstmt.setString(1, sourcetableName);
                rs = pstmt.executeQuery();
                while (rs.next()) {
                    pkField = rs.getString("KEY");
                }
                rs.close();
                pstmt.close();
                pstmt = conn.prepareStatement(sql);
                rs = pstmt.executeQuery();
                while (rs.next()) {
                    // The structure query must return the name under "Field" and the type under
                    // DATA_TYPE. Nullability and default are not set for this dialect.
                    String field = rs.getString("Field");
                    String type = rs.getString("DATA_TYPE");
                    ColumnInfo tableStruInfo = new ColumnInfo();
                    tableStruInfo.setField(field);
                    tableStruInfo.setTable(sourcetableName);
                    tableStruInfo.setDatabase(dbName);
                    tableStruInfo.setType(type);
                    if (field.equalsIgnoreCase(pkField)) {
                        tableStruInfo.setKye("PRI");
                    }
                    columeStrList.add(tableStruInfo);
                }
            }
        } finally {
            // Closes in reverse order of opening: result set, statement, then connection, which
            // goes back to its pool if the DataSource is pooled. If a close throws here, that
            // exception replaces any exception already in flight from the try block.
            if (rs != null) {
                rs.close();
            }
            if (pstmt != null) {
                pstmt.close();
            }
            if (conn != null) {
                conn.close();
            }
        }
        // The list is empty for a dialect with no branch or a table whose structure query returns
        // no rows.
        return columeStrList;
    }

    /**
     * Lists table names in one schema or owner. Any exception is printed and the list built so far
     * is returned. The list is empty when the query itself fails, and also for SQL Server.
     */
    public static List<String> getAllTableNames(String dbName, DataSource dataSource, DBType dbType) {
        List<String> mrs = new ArrayList<String>();
        try {
            // The template gets a connection from the given DataSource for each query and releases
            // it afterward, so nothing is held past this call.
            JdbcTemplate jdbcTemplate = new JdbcTemplate(dataSource);
            if (dbType == DBType.MYSQL) {
                String sql = "SELECT TABLE_NAME FROM information_schema.tables WHERE TABLE_SCHEMA = ? ORDER BY TABLE_NAME";
                // Spring's queryForList binds dbName to the ? placeholder. Each row comes back as
                // a map whose keys are case-insensitive column labels.
                List<Map<String, Object>> rs = jdbcTemplate.queryForList(sql,new Object[]{dbName});
                for (Map<String, Object> m : rs) {
                    // Concatenating with "" turns a null value into the text "null", which then
                    // passes the filter below. The filter drops names containing "(deleted)" and
                    // empty names.
                    String tableName = m.get("TABLE_NAME") + "";
                    if (!tableName.contains("(deleted)") && !tableName.equals("")) {
                        mrs.add(tableName);
                    }
                }
            }  else if (dbType == DBType.ORACLE) {
                String sql = "SELECT TABLE_NAME FROM all_tables WHERE OWNER = ? ORDER BY TABLE_NAME";
                // Oracle stores unquoted owner names in uppercase, so the schema name is
                // uppercased before it is bound.
                List<Map<String, Object>> rs = jdbcTemplate.queryForList(sql,new Object[]{dbName.toUpperCase()});
                for (Map<String, Object> m : rs) {
                    String tableName = m.get("TABLE_NAME") + "";
                    if (!tableName.contains("(deleted)") && !tableName.equals("")) {
                        mrs.add(tableName);
                    }
                }
            } else if(dbType == DBType.SQLSERVER){
                //不需要查找
            } else if(dbType == DBType.DM){
                String sql = "select table_name from all_tables where owner=? ORDER BY table_name";
                // Unlike the Oracle and Oscar branches, the owner is bound as given. The lowercase
                // key "table_name" still finds the value because the row map ignores case.
                List<Map<String, Object>> rs = jdbcTemplate.queryForList(sql,new Object[]{dbName});
                for (Map<String, Object> m : rs) {
                    String tableName = m.get("table_name") + "";
                    if (!tableName.contains("(deleted)") && !tableName.equals("")) {
                        mrs.add(tableName);
                    }
                }
            } else if(dbType == DBType.OSCAR){
                String sql = "select TABLE_NAME from all_tables where owner=? ORDER BY table_name";
                List<Map<String, Object>> rs = jdbcTemplate.queryForList(sql,new Object[]{dbName.toUpperCase()});
                for (Map<String, Object> m : rs) {
                    String tableName = m.get("TABLE_NAME") + "";
                    if (!tableName.contains("(deleted)") && !tableName.equals("")) {
                        mrs.add(tableName);
                    }
                }
            } else if(dbType == DBType.POSTGRESQL){
                // The schema name is matched against pg_tables.schemaname. This query has no ORDER
                // BY, unlike the other branches, so the order is whatever the server returns.
                String sql = "SELECT tablename FROM pg_tables WHERE schemaname = ?";
                List<Map<String, Object>> rs = jdbcTemplate.queryForList(sql,new Object[]{dbName});
                for (Map<String, Object> m : rs) {
                    String tableName = m.get("tablename") + "";
                    if (!tableName.contains("(deleted)") && !tableName.equals("")) {
                        mrs.add(tableName);
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return mrs;
    }

    /**
     * Runs count(*) on the table and returns the count as a Long. The method returns null for SQL
     * Server, for a dialect with no branch, and after any printed exception, so callers must tell
     * null apart from a real count of 0.
     */
    public static Long getTableCount(String tableName, DataSource dataSource, DBType dbType) {
        try {
            JdbcTemplate jdbcTemplate = new JdbcTemplate(dataSource);
            if (dbType == DBType.MYSQL) {
                TableFieldCheckUtil.checkTableOrFieldName(tableName);
                // Identifiers cannot be bind parameters, so the name is checked on the line above
                // and then formatted into the SQL text by the dialect's SqlFormatUtil helper.
                String sql = "select count(*) from " + SqlFormatUtil.mysqlFormatTableName(tableName);
                return (Long) jdbcTemplate.queryForObject(sql, Long.class);
            }  else if (dbType == DBType.ORACLE) {
                TableFieldCheckUtil.checkTableOrFieldName(tableName);
                String sql = "select count(*) from " + SqlFormatUtil.oracleFormatTableName(tableName);
                return (Long) jdbcTemplate.queryForObject(sql, Long.class);
            } else if(dbType == DBType.SQLSERVER){
                return null;
            } else if(dbType == DBType.DM){
                TableFieldCheckUtil.checkTableOrFieldName(tableName);
                String sql = "select count(*) from " + SqlFormatUtil.dmFormatTableName(tableName);
                return (Long) jdbcTemplate.queryForObject(sql, Long.class);
            } else if(dbType == DBType.OSCAR){
                TableFieldCheckUtil.checkTableOrFieldName(tableName);
                String sql = "select count(*) from " + SqlFormatUtil.oscarFormatTableName(tableName);
                return (Long) jdbcTemplate.queryForObject(sql, Long.class);
            } else if(dbType == DBType.POSTGRESQL){
                TableFieldCheckUtil.checkTableOrFieldName(tableName);
                String sql = "select count(*) from " + SqlFormatUtil.postgresqlFormatTableName(tableName);
                return (Long) jdbcTemplate.queryForObject(sql, Long.class);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns one column name from a unique index, or null if none is found, for SQL Server, or on
     * any failure, since exceptions are printed and swallowed. Each call builds a pool from
     * sourceDB. If createdDataSource returns something other than a DruidDataSource, the cast
     * throws and the method also ends in null.
     */
    public static String getTableUniqueKey(String tableName,DataSourceInfo sourceDB,DBType dbType) {
        try {
            DruidDataSource druidDataSource = (DruidDataSource) DBUtil.createdDataSource(sourceDB.getDriver(), sourceDB.getUrl(),
                    sourceDB.getUsername(), sourceDB.getPassword(), sourceDB.getDatasourceName());
            JdbcTemplate jdbcTemplate = new JdbcTemplate(druidDataSource);
            if (dbType == DBType.MYSQL) {
                TableFieldCheckUtil.checkTableOrFieldName(tableName);
                // SHOW INDEX filtered on Non_unique=0 lists every column of every unique index,
                // including PRIMARY. The loop returns the first PRIMARY row's column at once.
                // Without a primary key, it returns the column of the last unique-index row read.
                // The lowercase map keys match Key_name and Column_name because the row map
                // ignores case.
                String sql = "show index from "+SqlFormatUtil.mysqlFormatTableName(tableName)+" where Non_unique=0";
                String rs = null;
                List<Map<String, Object>> sqlRs = jdbcTemplate.queryForList(sql);
                if(sqlRs!=null&&sqlRs.size()>0){
                    for (Map<String, Object> index : sqlRs) {
                        if(index.get("key_name").equals("PRIMARY")){
                            return index.get("column_name").toString();
                        }
                        rs = index.get("column_name").toString();
                    }
                }
                return rs;
            } else if (dbType == DBType.ORACLE) {
                TableFieldCheckUtil.checkTableOrFieldName(tableName);
                // Joining user_ind_columns to user_indexes with uniqueness 'UNIQUE' also finds the
                // index behind a primary key. The loop keeps the last row, so with several unique
                // columns the answer depends on row order.
                String sql = "select t.column_name from user_ind_columns t," +
                        "user_indexes i where t.index_name=i.index_name and " +
                        "t.table_name=i.table_name and i.uniqueness='UNIQUE' " +
                        "and t.table_name=?";
                String rs = null;
                // The name is uppercased to match the stored case of unquoted Oracle identifiers.
                List<Map<String, Object>> sqlRs = jdbcTemplate.queryForList(sql,new Object[]{tableName.toUpperCase()});
                if(sqlRs!=null&&sqlRs.size()>0){
                    for (Map<String, Object> index : sqlRs) {
                        rs = index.get("COLUMN_NAME").toString();
                    }
                }
                return rs;
            } else if(dbType == DBType.SQLSERVER){
                //不需要查找
            } else if(dbType == DBType.DM){
                TableFieldCheckUtil.checkTableOrFieldName(tableName);
                // This is the same dictionary query as Oracle, on DM. The lowercase "column_name"
                // key works because the row map ignores case.
                String sql = "select t.column_name from user_ind_columns t," +
                        "user_indexes i where t.index_name=i.index_name and " +
                        "t.table_name=i.table_name and i.uniqueness='UNIQUE' " +
                        "and t.table_name=?";
                String rs = null;
                List<Map<String, Object>> sqlRs = jdbcTemplate.queryForList(sql,new Object[]{tableName.toUpperCase()});
                if(sqlRs!=null&&sqlRs.size()>0){
                    for (Map<String, Object> index : sqlRs) {
                        rs = index.get("column_name").toString();
                    }
                }
                return rs;
            } else if(dbType == DBType.OSCAR){
                TableFieldCheckUtil.checkTableOrFieldName(tableName);
                // This is the same dictionary query as Oracle, on Oscar. The table name is
                // uppercased when it is bound below, and the last matching row wins.
                String sql = "select t.COLUMN_NAME from user_ind_columns t," +
                        "user_indexes i where t.index_name=i.index_name and " +
                        "t.table_name=i.table_name and i.uniqueness='UNIQUE' " +
                        "and t.table_name=?";
                String rs = null;
                List<Map<String, Object>> sqlRs = jdbcTemplate.queryForList(sql,new Object[]{tableName.toUpperCase()});
                if(sqlRs!=null&&sqlRs.size()>0){
                    for (Map<String, Object> index : sqlRs) {
                        rs = index.get("COLUMN_NAME").toString();
                    }
                }
                return rs;
            } else if(dbType == DBType.POSTGRESQL){
                TableFieldCheckUtil.checkTableOrFieldName(tableName);
                // pg_indexes exposes each index as its CREATE statement in indexdef. The name is
                // bound as given here, without the lowercasing that getTableStruValue applies.
                String sql = "select * from pg_indexes where tablename = ?";
                String rs = null;
                List<Map<String, Object>> sqlRs = jdbcTemplate.queryForList(sql,new Object[]{tableName});
                if(sqlRs!=null&&sqlRs.size()>0){
                    for (Map<String, Object> index : sqlRs) {
                        String indexdef = (String) index.get("indexdef");
                        if(indexdef!=null&&indexdef.toUpperCase().contains("UNIQUE INDEX")){
                            // This takes the text between the first "(" and the next ")". For
                            // example, "CREATE UNIQUE INDEX t_pkey ON public.t USING btree (id)"
                            // gives "id", and a two-column index "(a, b)" gives "a, b". A later
                            // unique index overwrites an earlier one.
                            rs = indexdef.split("\\(")[1].split("\\)")[0].trim();
                        }
                    }
                }
                return rs;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Reports whether the table exists by counting matching catalog rows. Unlike the other
     * lookups, failures propagate to the caller. SQL Server and any dialect with no branch return
     * false. The table name is bound as given while the owner is uppercased, so for Oracle, DM and
     * Oscar the caller must pass the name in its stored case.
     */
    public static boolean isIncludeTable(String tableName, DataSourceInfo sourceDB,DBType dbType) throws Exception {
        DruidDataSource druidDataSource = (DruidDataSource) DBUtil.createdDataSource(sourceDB.getDriver(), sourceDB.getUrl(),
                sourceDB.getUsername(), sourceDB.getPassword(),sourceDB.getDatasourceName());
        // Setting the DataSource after construction has the same effect as passing it to the
        // constructor.
        JdbcTemplate jdbcTemplate = new JdbcTemplate();
        jdbcTemplate.setDataSource(druidDataSource);
        if (dbType == DBType.MYSQL) {
            TableFieldCheckUtil.checkTableOrFieldName(tableName);
            String sql = "select count(*) from information_schema.tables where table_name=? and table_schema=?";
            // count(*) always returns exactly one row, so queryForObject has one value to unbox
            // and compare with 0.
            return jdbcTemplate.queryForObject(sql,new Object[]{tableName,sourceDB.getDatasourceName()},Integer.class)>0;
        } else if (dbType == DBType.ORACLE) {
            TableFieldCheckUtil.checkTableOrFieldName(tableName);
            String sql = "SELECT count(*) FROM all_tables WHERE TABLE_NAME=? and OWNER=?";
            return jdbcTemplate.queryForObject(sql,new Object[]{tableName,sourceDB.getDatasourceName().toUpperCase()},Integer.class)>0;
        } else if(dbType == DBType.SQLSERVER){
            //不需要查找
        } else if(dbType == DBType.DM){
            TableFieldCheckUtil.checkTableOrFieldName(tableName);
            String sql = "SELECT count(*) FROM all_tables WHERE TABLE_NAME=? and OWNER=?";
            return jdbcTemplate.queryForObject(sql,new Object[]{tableName,sourceDB.getDatasourceName().toUpperCase()},Integer.class)>0;
        } else if(dbType == DBType.OSCAR){
            TableFieldCheckUtil.checkTableOrFieldName(tableName);
            String sql = "SELECT count(*) FROM all_tables WHERE TABLE_NAME=? and OWNER=?";
            return jdbcTemplate.queryForObject(sql,new Object[]{tableName,sourceDB.getDatasourceName().toUpperCase()},Integer.class)>0;
        } else if(dbType == DBType.POSTGRESQL){
            TableFieldCheckUtil.checkTableOrFieldName(tableName);
            String sql = "SELECT count(*) FROM pg_tables WHERE tablename=? and schemaname = ?";
            // The source data source's name serves as the PostgreSQL schema, and both values are
            // bound as given.
            return jdbcTemplate.queryForObject(sql,new Object[]{tableName,sourceDB.getDatasourceName()},Integer.class)>0;
        }
        return false;
    }

    /**
     * Returns statements that recreate the source table's secondary indexes in the target schema
     * for MySQL, and an empty list for every other type.
     */
    public static List<String> getTableIndexSqls(String tableName, DataSourceInfo sourceDB,DataSourceInfo targetDB, DBType dbType) throws Exception {
        DruidDataSource druidDataSource = (DruidDataSource) DBUtil.createdDataSource(sourceDB.getDriver(), sourceDB.getUrl(),
                sourceDB.getUsername(), sourceDB.getPassword(),sourceDB.getDatasourceName());
        JdbcTemplate jdbcTemplate = new JdbcTemplate();
        jdbcTemplate.setDataSource(druidDataSource);
        if (dbType == DBType.MYSQL) {
            TableFieldCheckUtil.checkTableOrFieldName(tableName);
            // The query emits one ALTER TABLE per non-primary index in the source schema, aimed at
            // the target schema. MAX(non_unique)=0 selects ADD UNIQUE INDEX, and columns are
            // joined in seq_in_index order. For example, a non-unique index idx_ab on (a, b) of
            // table t, with target tgt, gives "ALTER TABLE `tgt`.`t` ADD INDEX `idx_ab`
            // (`a`,`b`);".
            String sql = "SELECT " +
                    "CONCAT('ALTER TABLE `',?,'`.`',table_name,IF(MAX(non_unique)=0,'` ADD UNIQUE INDEX `','` ADD INDEX `'),index_name,'` (`'," +
                    "GROUP_CONCAT(column_name ORDER BY seq_in_index SEPARATOR '`,`'), '`);') AS 'query'\n" +
                    "FROM information_schema.statistics\n" +
                    "WHERE table_schema = ? AND table_name=? AND index_name != 'PRIMARY'\n" +
                    "GROUP BY table_name, index_name;";
            // The bound values follow the placeholders in order: the target name fills the CONCAT,
            // then the source schema and the table fill the WHERE clause.
            return jdbcTemplate.queryForList(sql,new Object[]{targetDB.getDatasourceName(),sourceDB.getDatasourceName(),tableName},String.class);
        } else if (dbType == DBType.ORACLE) {
            // TODO
        } else if(dbType == DBType.SQLSERVER){
            // TODO
        } else if(dbType == DBType.DM){
            // TODO
        } else if(dbType == DBType.OSCAR){
            // TODO
        } else if(dbType == DBType.POSTGRESQL){
            // TODO
        }
        return new ArrayList<String>();
    }

    /**
     * Returns trigger definitions for the table in the source schema for MySQL, and an empty list for
     * every other type.
     */
    public static List<String> getTableTriggers(String tableName, DataSourceInfo sourceDB, DBType dbType) throws Exception {
        // Each call builds a pool from sourceDB through DBUtil.createdDataSource, and the cast
        // expects a DruidDataSource.
        DruidDataSource druidDataSource = (DruidDataSource) DBUtil.createdDataSource(sourceDB.getDriver(), sourceDB.getUrl(),
                sourceDB.getUsername(), sourceDB.getPassword(),sourceDB.getDatasourceName());
        JdbcTemplate jdbcTemplate = new JdbcTemplate();
        jdbcTemplate.setDataSource(druidDataSource);
        if (dbType == DBType.MYSQL) {
            TableFieldCheckUtil.checkTableOrFieldName(tableName);
            // Each trigger becomes one CREATE TRIGGER statement. For example, trigger trg BEFORE
            // INSERT on t with body "SET NEW.x = 1" gives "CREATE TRIGGER trg BEFORE INSERT ON t
            // FOR EACH ROW SET NEW.x = 1;". The table name is not schema-qualified, so the
            // statement applies to whichever schema is current where it runs.
            String sql = "SELECT " +
                    "CONCAT('CREATE TRIGGER ', TRIGGER_NAME, ' ', ACTION_TIMING, ' ', EVENT_MANIPULATION, " +
                    "' ON ', EVENT_OBJECT_TABLE, ' FOR EACH ROW ', ACTION_STATEMENT, ';') AS trigger_statement\n" +
                    "FROM information_schema.triggers\n" +
                    "WHERE trigger_schema = ? AND EVENT_OBJECT_TABLE=?;";
            // The source schema and the table are bound in placeholder order, and the result has
            // one String per trigger.
            return jdbcTemplate.queryForList(sql,new Object[]{sourceDB.getDatasourceName(),tableName},String.class);
        } else if (dbType == DBType.ORACLE) {
            // TODO
        } else if(dbType == DBType.SQLSERVER){
            // TODO
        } else if(dbType == DBType.DM){
            // TODO
        } else if(dbType == DBType.OSCAR){
            // TODO
        } else if(dbType == DBType.POSTGRESQL){
            // TODO
        }
        return new ArrayList<String>();
    }
}
