/*
 * Turns a table-structure comparison result into DDL text for the target database, without running
 * it. generationTableStructureSyncSql passes the four difference lists of the comparison to four
 * private builders. Missing tables become CREATE TABLE statements. Missing, modified and surplus
 * columns become ADD, MODIFY and DROP statements, grouped into one TableStructureSyncSql entry per
 * table. Each builder picks its syntax from the target DBType and concatenates names into the SQL
 * after passing them to TableFieldCheckUtil.checkTableOrFieldName. The builders are static and
 * share no state, so each call returns freshly built lists.
 */
package com.sd.wyx.service.generation;

import com.sd.wyx.constants.DBType;
import com.sd.wyx.constants.SqlWordConstant;
import com.sd.wyx.entity.ColumnInfo;
import com.sd.wyx.entity.ColumnInfoSyncSql;
import com.sd.wyx.entity.DataSourceInfo;
import com.sd.wyx.entity.TableStructureCompareResult;
import com.sd.wyx.entity.TableStructureInfo;
import com.sd.wyx.entity.TableStructureSqlGenerationResult;
import com.sd.wyx.entity.TableStructureSyncSql;
import com.sd.wyx.service.SyncDataService;
import com.sd.wyx.utils.SqlFormatUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.util.TableFieldCheckUtil;

/**
 * A single instance is held through the lazy holder idiom; the class has no fields, so that
 * instance carries nothing from one call to the next.
 */
public class TableStructureSqlGenerationService {
    /**
     * Private, so getInstance is the only way to obtain the object.
     */
    private TableStructureSqlGenerationService() {
    }

    /**
     * The JVM initializes this nested class, and so creates HOLDER, on the first getInstance call;
     * class initialization runs once even when several threads call at the same moment.
     */
    private static class TableStructureSqlGenerationServiceHolder {
        private final static TableStructureSqlGenerationService HOLDER = new TableStructureSqlGenerationService();
    }

    /**
     * Returns the same instance on every call.
     */
    public static TableStructureSqlGenerationService getInstance() {
        return TableStructureSqlGenerationServiceHolder.HOLDER;
    }

    /**
     * 根据表结构比对结果生成目标库的同步sql
     */
    public TableStructureSqlGenerationResult generationTableStructureSyncSql(
            TableStructureCompareResult tableStructureCompareResult,
            DataSourceInfo srcDataSourceInfo,
            DataSourceInfo targetDataSourceInfo) {
        // 获取目标db类型
        DBType dbType = targetDataSourceInfo.getDbType();

        TableStructureSqlGenerationResult rs = new TableStructureSqlGenerationResult();

        // Only the target's type and name are used here: dbType selects the dialect, and the
        // datasource name ends up as the database of every generated entry in all four lists.
        rs.setAddTables(genCreateTableSql(tableStructureCompareResult.getLackOfTables(), dbType, targetDataSourceInfo.getDatasourceName()));
        rs.setAddColumns(genAddColumnSql(tableStructureCompareResult.getLackOfColumns(), dbType, targetDataSourceInfo.getDatasourceName()));
        rs.setModifyColumns(genModifyColumnSql(tableStructureCompareResult.getModifiedColumns(), dbType, targetDataSourceInfo.getDatasourceName()));
        // Columns in the comparison's added-column list are the ones that receive DROP statements,
        // so they are removed from the target.
        rs.setDropColumns(genDropColumnSql(tableStructureCompareResult.getAddedColumns(), dbType, targetDataSourceInfo.getDatasourceName()));
        return rs;
    }

    /**
     * Builds one DROP statement per column, grouped by table in order of first appearance. For
     * input t1.a, t2.b, t1.c the result is t1 with entries a and c, then t2 with b. The statement
     * text is the same for every database type.
     */
    private static List<TableStructureSyncSql> genDropColumnSql(List<ColumnInfo> columnInfos, DBType dbType, String targetDbName) {

        List<TableStructureSyncSql> tableStructureSyncSqls = new ArrayList<>();
        for (ColumnInfo columnInfo : columnInfos) {
            /**
             * 防止sql注入
             */
            TableFieldCheckUtil.checkTableOrFieldName(columnInfo.getTable());
            TableFieldCheckUtil.checkTableOrFieldName(columnInfo.getField());
            // Grouping compares table names with equals, so names that differ only in case form
            // separate entries; the result list is searched again for each column.
            List<TableStructureSyncSql> findTableStructure =
                    tableStructureSyncSqls.stream().filter(tableStructureSyncSql -> tableStructureSyncSql.getTable()
                            .equals(columnInfo.getTable())).collect(Collectors.toList());
            // A new entry starts with the column's own database; that value is replaced by
            // targetDbName a few lines below.
            TableStructureSyncSql tableStructureSyncSql =
                    findTableStructure.size() > 0 ? findTableStructure.get(0) : TableStructureSyncSql.builder()
                            .table(columnInfo.getTable()).database(columnInfo.getDatabase())
                            .columnInfoSyncSqls(new ArrayList<>()).database(columnInfo.getDatabase()).build();
            // Only a new entry is appended. A found entry is the same object already in the list,
            // so adding to its column list updates it in place.
            if (findTableStructure.size() == 0){
                tableStructureSyncSqls.add(tableStructureSyncSql);
            }


            List<ColumnInfoSyncSql> dropColumnSqls = tableStructureSyncSql.getColumnInfoSyncSqls();
            List<String> sqls = new ArrayList<>();

            // Example: table t1 and field a give ALTER TABLE t1 DROP a, with neither name quoted.
            String deleteFieldsql = "ALTER TABLE " + columnInfo.getTable() + " DROP " + columnInfo.getField();
            sqls.add(deleteFieldsql);
            dropColumnSqls.add(ColumnInfoSyncSql.builder().database(targetDbName)
                    .column(columnInfo.getField()).table(columnInfo.getTable()).sqls(sqls).build());
            tableStructureSyncSql.setColumnInfoSyncSqls(dropColumnSqls);
            // Overwrites the database taken from the ColumnInfo, so each entry names the target
            // datasource.
            tableStructureSyncSql.setDatabase(targetDbName);
            tableStructureSyncSql.setTable(columnInfo.getTable());
        }
        return tableStructureSyncSqls;
    }


    /**
     * Builds, per modified column, a MODIFY statement and, where it applies, an ADD PRIMARY KEY
     * statement, grouped by table. Two passes are needed because the key statement for a column
     * depends on every PRI column of its table, and those may appear later in the list.
     */
    private static List<TableStructureSyncSql> genModifyColumnSql(List<ColumnInfo> columnInfos, DBType dbType, String targetDbName) {
        // priColumns collects the PRI columns of every table in the list; each entry below counts
        // only those of its own table.
        List<ColumnInfo> priColumns = new ArrayList<>();
        for (ColumnInfo columnInfo : columnInfos) {
            // The PRI field is checked before it is collected because it is joined into the key
            // statements unchecked.
            if ("PRI".equals(columnInfo.getKye())) {
                /**
                 * 防止sql注入
                 */
                TableFieldCheckUtil.checkTableOrFieldName(columnInfo.getField());
                priColumns.add(columnInfo);
            }
        }

        List<TableStructureSyncSql> tableStructureSyncSqls = new ArrayList<>();
        for (ColumnInfo columnInfo : columnInfos) {
            // pris keeps input order, so pris.get(0) below is the table's first PRI column as
            // listed in columnInfos. Example: t1.id PRI, t1.name, t1.code PRI gives pris [id,
            // code].
            List<String> pris = priColumns.stream().filter(pri -> pri.getTable().equals(columnInfo.getTable()))
                    .map(ColumnInfo::getField).collect(Collectors.toList());
            /**
             * 防止sql注入
             */
            TableFieldCheckUtil.checkTableOrFieldName(columnInfo.getTable());
            TableFieldCheckUtil.checkTableOrFieldName(columnInfo.getField());
            List<TableStructureSyncSql> findTableStructure =
                    tableStructureSyncSqls.stream().filter(tableStructureSyncSql -> tableStructureSyncSql.getTable()
                            .equals(columnInfo.getTable())).collect(Collectors.toList());
            // Unlike the add and drop builders, a new entry is not appended here; it is appended
            // at the end of the loop, after any earlier copy has been removed.
            TableStructureSyncSql tableStructureSyncSql =
                    findTableStructure.size() > 0 ? findTableStructure.get(0) : TableStructureSyncSql.builder()
                            .table(columnInfo.getTable()).database(columnInfo.getDatabase())
                            .columnInfoSyncSqls(new ArrayList<>()).database(columnInfo.getDatabase()).build();

            List<ColumnInfoSyncSql> modifyColumnSqls = tableStructureSyncSql.getColumnInfoSyncSqls();
            List<String> sqls = new ArrayList<>();
            String Field = columnInfo.getField();
            String type = columnInfo.getType();
            String key = columnInfo.getKye();
            String dft = columnInfo.getDefauleValue();
            String isNull = columnInfo.getIsNull();
            // This MODIFY prefix and fieldStr are used only for MySQL; other types take their
            // whole statement from SyncDataService.modifyFieldSql.
            String modifyFieldSql = "ALTER TABLE " + columnInfo.getTable() + " MODIFY ";
            //拼接字段和类型
            String fieldStr = "`" + columnInfo.getField() + "` " + columnInfo.getType() + " ";
            //拼接字段空值约束
            if (isNull != null && isNull.equals("NO")) {
                fieldStr += "NOT NULL ";
            }
            //拼接默认值
            if (dft != null) {
                // The default is written bare when it is non-empty and either all digits or, once
                // trimmed and uppercased, in SQL_WORD; otherwise it is quoted. Example: "0" gives
                // DEFAULT 0, "abc" gives DEFAULT 'abc' and "" gives DEFAULT ''. "-1" and "1.5" are
                // quoted because StringUtils.isNumeric accepts only digits.
                fieldStr += "DEFAULT " +
                        (!dft.equals("") && (StringUtils.isNumeric(dft) || SqlWordConstant.SQL_WORD.contains(dft.trim().toUpperCase())) ?
                                dft : "'" + dft + "'");
            }


            // 只有MySQL使用MODIFY加反引号的写法, 其它库按各自的语法修改字段
            modifyFieldSql = dbType == DBType.MYSQL ? modifyFieldSql + fieldStr : SyncDataService.modifyFieldSql(columnInfo.getTable(), columnInfo, dbType);
            // The column statement is added to sqls before any key statement, so the column is
            // altered before the key is added.
            sqls.add(modifyFieldSql);

            // With exactly one PRI column in the table, only that column's entry gets an ADD
            // PRIMARY KEY statement. With more than one, only the entry of the table's first PRI
            // column gets the composite statement built from all of pris.
            if (key != null && key.equalsIgnoreCase("PRI") && pris.size() == 1) {
                String addKeySql = "";
                // SQL Server gets a named constraint, and the name pk_table_key is the same for
                // every table. MySQL wraps the table name in backticks and other types use it as
                // given. The key column is not quoted.
                if (dbType == DBType.SQLSERVER){
                    addKeySql =
                            "ALTER TABLE " + columnInfo.getTable() + " ADD constraint pk_table_key PRIMARY KEY(" + Field + ")";
                }else {
                    addKeySql =
                            "ALTER TABLE " + (dbType == DBType.MYSQL ? "`" + columnInfo.getTable() + "`" : columnInfo.getTable()) + " ADD PRIMARY KEY(" + Field + ")";
                }

                sqls.add(addKeySql);
            } else if (pris.size() > 1 && Field.equals(pris.get(0))){
                String addKeySql = "";
                if (dbType == DBType.SQLSERVER){
                    addKeySql =
                            "ALTER TABLE " + columnInfo.getTable() + " ADD constraint pk_table_key PRIMARY KEY(" + String.join(",", pris) + ")";
                }else {
                    addKeySql =
                            "ALTER TABLE " + (dbType == DBType.MYSQL ? "`" + columnInfo.getTable() + "`" : columnInfo.getTable()) + " ADD PRIMARY KEY(" + String.join(",", pris) + ")";
                }

                sqls.add(addKeySql);
            }

            modifyColumnSqls.add(ColumnInfoSyncSql.builder().database(targetDbName)
                    .column(columnInfo.getField())
                    .table(columnInfo.getTable()).sqls(sqls).build());
            tableStructureSyncSql.setColumnInfoSyncSqls(modifyColumnSqls);
            tableStructureSyncSql.setDatabase(targetDbName);
            tableStructureSyncSql.setTable(columnInfo.getTable());

            // Removing and re-appending moves the table's entry to the end, so entries end up
            // ordered by each table's last column in the input: t1.a, t2.b, t1.c yields t2 then
            // t1. The entry object and its column list are kept across the move.
            if (findTableStructure.size() != 0) {
                tableStructureSyncSqls.removeIf(tableStructureSyncSql1 -> tableStructureSyncSql1.getTable().equals(columnInfo.getTable()));
            }
            tableStructureSyncSqls.add(tableStructureSyncSql);
        }
        return tableStructureSyncSqls;
    }

    /**
     * 生成新增字段的sql, 按表分组
     */
    private static List<TableStructureSyncSql> genAddColumnSql(List<ColumnInfo> columnInfos, DBType dbType, String targetDbName) {
        // Grouping works as in the drop builder: one entry per table name, in order of first
        // appearance, each holding one ADD statement per column.
        List<TableStructureSyncSql> tableStructureSyncSqls = new ArrayList<>();
        // 核心: 遍历差异字段
        for (ColumnInfo columnInfo : columnInfos) {
            /**
             * 如果当前字段的table属性和已经保存的tableStructureSyncSql的table属性相等, 直接过滤取出第一个对象
             */
            List<TableStructureSyncSql> findTableStructure =
                    tableStructureSyncSqls.stream().filter(tableStructureSyncSql1 -> tableStructureSyncSql1.getTable().equals(columnInfo.getTable())).collect(Collectors.toList());
            TableStructureSyncSql first =
                    findTableStructure.size() > 0 ? findTableStructure.get(0) : TableStructureSyncSql.builder()
                            .table(columnInfo.getTable()).database(columnInfo.getDatabase())
                            .columnInfoSyncSqls(new ArrayList<>()).database(columnInfo.getDatabase()).build();
            if (findTableStructure.size() == 0) {
                tableStructureSyncSqls.add(first);
            }
            List<ColumnInfoSyncSql> addColumnSqls = first.getColumnInfoSyncSqls();
            List<String> sqls = new ArrayList<>();
            String Field = columnInfo.getField();
            String type = columnInfo.getType();
            String beforeField = columnInfo.getBeforeField();

            String addFieldsql = null;
            /**
             * 防止sql注入
             */
            TableFieldCheckUtil.checkTableOrFieldName(columnInfo.getTable());
            TableFieldCheckUtil.checkTableOrFieldName(Field);
            // Only MySQL uses the position: when beforeField is set, the column is placed AFTER
            // it, and beforeField is checked first because it goes into the SQL. An empty
            // beforeField, and every other database type, give a plain ADD.
            if (dbType == DBType.MYSQL) {
                // mysql 和 oracle语法的区别
                if (beforeField != null && !beforeField.isEmpty()) {
                    TableFieldCheckUtil.checkTableOrFieldName(beforeField);
                    // Example: table t, field b, type int and beforeField a give ALTER TABLE t ADD
                    // b int AFTER a.
                    addFieldsql =
                            "ALTER TABLE " + columnInfo.getTable() + " ADD " + Field + " " + type + " AFTER " + beforeField + "";
                } else {
                    addFieldsql = "ALTER TABLE " + columnInfo.getTable() + " ADD " + Field + " " + type + "";

                }
            } else {
                addFieldsql =
                        "ALTER TABLE " + columnInfo.getTable() + " ADD " + Field + " " + type + "";

            }

            sqls.add(addFieldsql);
            addColumnSqls.add(ColumnInfoSyncSql.builder().database(targetDbName)
                    .column(columnInfo.getField())
                    .table(columnInfo.getTable()).sqls(sqls).build());
            first.setColumnInfoSyncSqls(addColumnSqls);
            first.setDatabase(targetDbName);
            first.setTable(columnInfo.getTable());
        }
        return tableStructureSyncSqls;
    }


    /**
     * Builds one CREATE TABLE statement per missing table, one entry each with the table name and
     * target database; unlike the column builders, these entries carry sql instead of a column
     * list.
     */
    private static List<TableStructureSyncSql> genCreateTableSql(List<TableStructureInfo> lackOfTables, DBType dbType, String targetDbName) {
        List<TableStructureSyncSql> addTables = new ArrayList<>();
        for (TableStructureInfo lackOfTable : lackOfTables) {
            String createSql = null;
            /**
             * 防止sql注入
             */
            String tableName = lackOfTable.getTableName();
            TableFieldCheckUtil.checkTableOrFieldName(tableName);
            List<ColumnInfo> pColumnInfos = lackOfTable.getColumnInfos();
            // Every field name is checked and PRI columns (exact match on "PRI") are collected
            // before any SQL is built, because each branch needs the count of key columns while it
            // writes the first column.
            List<String> pris = new ArrayList<>();
            for (ColumnInfo columnInfo : pColumnInfos) {
                TableFieldCheckUtil.checkTableOrFieldName(columnInfo.getField());
                if ("PRI".equals(columnInfo.getKye())) {
                    pris.add(columnInfo.getField());
                }
            }

            // Each branch appends columns with a trailing comma and closes the list after the
            // column whose counter i equals the column count. With an empty column list the loop
            // never runs, and the statement is left ending at "(".
            if (dbType == DBType.MYSQL) {
                createSql = "CREATE TABLE " + SqlFormatUtil.mysqlFormatTableName(tableName) + "  (";
                int i = 0;

                // Example: id int NOT NULL PRI and name varchar(10), both without defaults, give
                // `id` int NOT NULL PRIMARY KEY ,`name` varchar(10) ) after the opening. With two
                // PRI columns a and b, the last column is followed by ,PRIMARY KEY(`a`,`b`).
                for (ColumnInfo columnInfo : pColumnInfos) {
                    i++;
                    String isNull = columnInfo.getIsNull();
                    String key = columnInfo.getKye();
                    String dft = columnInfo.getDefauleValue();
                    String fieldStr = "`" + columnInfo.getField() + "` " + columnInfo.getType() + " ";
                    //Null
                    if (isNull != null && isNull.equals("NO")) {
                        fieldStr += "NOT NULL ";
                    }
                    //Key
                    if (key != null && key.equals("PRI") && pris.size() == 1) {
                        fieldStr += "PRIMARY KEY ";
                    }

                    //Default
                    if (dft != null) {
                        // Same bare-or-quoted rule as in genModifyColumnSql, except that a quoted
                        // default gets a trailing space. Only the MySQL branch writes defaults.
                        fieldStr += "DEFAULT " +
                                (!dft.equals("") && (StringUtils.isNumeric(dft) || SqlWordConstant.SQL_WORD.contains(dft.trim().toUpperCase())) ?
                                        dft : "'" + dft + "' ");
                    }


                    // 连接
                    if (i == pColumnInfos.size()) {
                        // 最后一个字段结尾加括号
                        createSql += fieldStr + (pris.size() > 1 ? ",PRIMARY KEY(`" + String.join("`,`", pris) + "`)" : "") + ")";
                    } else {
                        // 中间的正常拼接
                        createSql += fieldStr + ",";
                    }
                }
            } else if (dbType == DBType.ORACLE) {
                createSql = "CREATE TABLE " + SqlFormatUtil.oracleFormatTableName(tableName) + "  (";
                int i = 0;


                for (ColumnInfo columnInfo : pColumnInfos) {
                    i++;
                    String isNull = columnInfo.getIsNull();
                    String key = columnInfo.getKye();
                    String fieldStr = "";

                    //拼接字段和类型
                    if (SqlWordConstant.SQL_WORD.contains(columnInfo.getField().toUpperCase())) {
                        // Oracle quotes a field whose uppercase form is in SQL_WORD but keeps its
                        // case, so the composite key clause is built with upperQuoted false to
                        // match.
                        fieldStr += "\"" + columnInfo.getField() + "\" " + columnInfo.getType() + " ";
                    } else {
                        fieldStr += columnInfo.getField() + " " + columnInfo.getType() + " ";
                    }

                    //拼接字段空值约束
                    if (isNull != null && isNull.equals("NO")) {
                        fieldStr += "NOT NULL ";
                    }
                    // A single PRI column is marked PRIMARY KEY inline; a composite key is added
                    // after the last column. The Oscar, DM and PostgreSQL branches follow the same rule.
                    if (key != null && key.equals("PRI") && pris.size() == 1) {
                        fieldStr += "PRIMARY KEY ";
                    }

                    if (i == pColumnInfos.size()) {
                        createSql += fieldStr + compositeKeyClause(pris, false) + ")";
                    } else {
                        createSql += fieldStr + ",";
                    }
                }

            } else if (dbType == DBType.OSCAR) {
                createSql = "CREATE TABLE " + SqlFormatUtil.oscarFormatTableName(tableName) + "  (";
                int i = 0;
                for (ColumnInfo columnInfo : pColumnInfos) {
                    i++;
                    String isNull = columnInfo.getIsNull();
                    String key = columnInfo.getKye();
                    String fieldStr = "";
                    //拼接字段和类型
                    if (SqlWordConstant.SQL_WORD.contains(columnInfo.getField().toUpperCase())) {
                        // Oscar quotes such a field in uppercase and passes true to
                        // compositeKeyClause, so the key names match the quoted column names.
                        fieldStr += "\"" + columnInfo.getField().toUpperCase() + "\" " + columnInfo.getType() + " ";
                    } else {
                        fieldStr += columnInfo.getField() + " " + columnInfo.getType() + " ";
                    }

                    //拼接字段空值约束
                    if (isNull != null && isNull.equals("NO")) {
                        fieldStr += "NOT NULL ";
                    }
                    if (key != null && key.equals("PRI") && pris.size() == 1) {
                        fieldStr += "PRIMARY KEY ";
                    }

                    if (i == pColumnInfos.size()) {
                        createSql += fieldStr + compositeKeyClause(pris, true) + ")";
                    } else {
                        createSql += fieldStr + ",";
                    }
                }

            } else if (dbType == DBType.SQLSERVER) {
                // SQL Server uses the table and field names as given, with no formatting or
                // quoting.
                createSql = "CREATE TABLE " + tableName + "  (";
                int i = 0;
                // flag limits the inline PRIMARY KEY to a single column of this table.
                boolean flag = true;
                for (ColumnInfo columnInfo : pColumnInfos) {
                    i++;
                    String isNull = columnInfo.getIsNull();
                    String key = columnInfo.getKye();
                    String fieldStr = "";
                    //拼接字段和类型
                    fieldStr += columnInfo.getField() + " " + columnInfo.getType() + " ";
                    //拼接字段空值约束
                    if (isNull != null && isNull.equals("NO")) {
                        fieldStr += "NOT NULL ";
                    }
                    // A single PRI column is marked PRIMARY KEY inline; a composite key is added
                    // as a table constraint after the last column.
                    if (key != null && key.equals("PRI") && pris.size() == 1 && flag) {
                        fieldStr += "PRIMARY KEY ";
                        flag = false;
                    }

                    if (i == pColumnInfos.size()) {
                        // The composite key here joins the names without any quoting.
                        createSql += fieldStr + (pris.size() > 1 ? ",PRIMARY KEY(" + String.join(",", pris) + ")" : "") + ")";
                    } else {
                        createSql += fieldStr + ",";
                    }
                }
            } else if (dbType == DBType.DM) {

                // Same as the Oscar branch apart from the table name formatter.
                createSql = "CREATE TABLE " + SqlFormatUtil.dmFormatTableName(tableName) + "  (";
                int i = 0;
                for (ColumnInfo columnInfo : pColumnInfos) {
                    i++;
                    String isNull = columnInfo.getIsNull();
                    String key = columnInfo.getKye();
                    String fieldStr = "";
                    //拼接字段和类型
                    if (SqlWordConstant.SQL_WORD.contains(columnInfo.getField().toUpperCase())) {
                        fieldStr += "\"" + columnInfo.getField().toUpperCase() + "\" " + columnInfo.getType() + " ";
                    } else {
                        fieldStr += columnInfo.getField() + " " + columnInfo.getType() + " ";
                    }

                    //拼接字段空值约束
                    if (isNull != null && isNull.equals("NO")) {
                        fieldStr += "NOT NULL ";
                    }
                    if (key != null && key.equals("PRI") && pris.size() == 1) {
                        fieldStr += "PRIMARY KEY ";
                    }

                    if (i == pColumnInfos.size()) {
                        createSql += fieldStr + compositeKeyClause(pris, true) + ")";
                    } else {
                        createSql += fieldStr + ",";
                    }
                }

            } else if (dbType == DBType.POSTGRESQL) {
                // Same as the DM branch apart from the table name formatter.
                createSql = "CREATE TABLE " + SqlFormatUtil.postgresqlFormatTableName(tableName) + "  (";
                int i = 0;
                for (ColumnInfo columnInfo : pColumnInfos) {
                    i++;
                    String isNull = columnInfo.getIsNull();
                    String key = columnInfo.getKye();
                    String fieldStr = "";
                    //拼接字段和类型
                    if (SqlWordConstant.SQL_WORD.contains(columnInfo.getField().toUpperCase())) {
                        fieldStr += "\"" + columnInfo.getField().toUpperCase() + "\" " + columnInfo.getType() + " ";
                    } else {
                        fieldStr += columnInfo.getField() + " " + columnInfo.getType() + " ";
                    }

                    //拼接字段空值约束
                    if (isNull != null && isNull.equals("NO")) {
                        fieldStr += "NOT NULL ";
                    }
                    if (key != null && key.equals("PRI") && pris.size() == 1) {
                        fieldStr += "PRIMARY KEY ";
                    }

                    if (i == pColumnInfos.size()) {
                        createSql += fieldStr + compositeKeyClause(pris, true) + ")";
                    } else {
                        createSql += fieldStr + ",";
                    }
                }

            }
            // A type outside the six handled branches leaves createSql null, and the entry is
            // still added with a null sql.
            addTables.add(TableStructureSyncSql.builder().database(targetDbName).table(tableName).sql(createSql).build());
        }
        return addTables;
    }

    /**
     * Returns the composite PRIMARY KEY clause with a leading comma so it can follow the last
     * column. The callers mark a single key column inline instead, so fewer than two names give an
     * empty string.
     */
    private static String compositeKeyClause(List<String> pris, boolean upperQuoted) {
        if (pris.size() < 2) {
            return "";
        }
        List<String> names = new ArrayList<>();
        for (String pri : pris) {
            // A name is double-quoted only when its uppercase form is in SQL_WORD, which matches
            // how the calling branch wrote the column. Example with upperQuoted true, supposing
            // USER is in SQL_WORD: [id, user] gives ,PRIMARY KEY(id,"USER").
            names.add(SqlWordConstant.SQL_WORD.contains(pri.toUpperCase())
                    ? "\"" + (upperQuoted ? pri.toUpperCase() : pri) + "\"" : pri);
        }
        return ",PRIMARY KEY(" + String.join(",", names) + ")";
    }

}
