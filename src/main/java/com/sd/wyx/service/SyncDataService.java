/*
 * Copies table structure and row data from a source database to a target database for one sync
 * task, with branches for the DBType values MYSQL, ORACLE, OSCAR, SQLSERVER, DM and POSTGRESQL.
 * createTask builds a SyncDataTask and runs initTask. initTask creates both DataSource objects and
 * stores them on the task. For each table it then brings the target columns in line with the
 * source (compareDescTableStru) and runs the index and trigger statements that DataBaseParseUtil
 * derives. startTask then calls insertBatch, which chooses a copy mode from
 * SyncDataConfig.getTerm(): whole table, key-ordered pages, rows filtered by a custom field, or
 * rows from a custom SQL template. Each insertBatch* method reads rows on a source connection,
 * closes it, and replays them as one JDBC batch on a target connection, so initTask must run
 * before startTask.
 */
package com.sd.wyx.service;

import com.sd.wyx.constants.DBType;
import com.sd.wyx.constants.SqlWordConstant;
import com.sd.wyx.entity.ColumnInfo;
import com.sd.wyx.entity.DataSourceInfo;
import com.sd.wyx.entity.InsertSqlInfo;
import com.sd.wyx.entity.SyncDataConfig;
import com.sd.wyx.entity.SyncDataTask;
import com.sd.wyx.entity.TableStructureInfo;
import com.sd.wyx.log.Logger;
import com.sd.wyx.log.LoggerType;
import com.sd.wyx.utils.DBUtil;
import com.sd.wyx.utils.Data2SqlMysqlUtil;
import com.sd.wyx.utils.DataBaseParseUtil;
import com.sd.wyx.utils.SqlFormatUtil;

import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.util.TableFieldCheckUtil;

/**
 * Holds no instance fields, so one instance can serve many tasks. Everything a task needs between
 * calls (both data sources, the table column cache and the config) is read from and written to the
 * SyncDataTask passed in. Most methods catch and log their own exceptions and report through a
 * boolean. The DDL methods compareDescTableStru and syncDescTableStru report true even after they
 * have logged a failure.
 */
public class SyncDataService {

    /**
     * General progress logger for task creation, initialisation and the per-table result lines. It
     * is public and static, so other classes can write to the same SPLIT_SERVER_LOGGER channel.
     */
    public static Logger logger = Logger.getLogger(LoggerType.SPLIT_SERVER_LOGGER);

    /**
     * Separate channel for the SQL and DDL text actually run, batch results and caught exceptions,
     * so the details of a failed sync are written here rather than to the general logger.
     */
    private static Logger sqlLogger = Logger.getLogger(LoggerType.SPLIT_SERVER_SQL_LOGGER);


    /**
     * Builds a ready task in one call. The task gets a fresh id, and the config is attached before
     * initTask runs. initTask's result is stored as the enable flag: 1 when initialisation got
     * past creating the data sources, 0 when it threw. The task is returned even with enable 0,
     * and in that case it may lack the data sources that startTask relies on.
     */
    public SyncDataTask createTask(SyncDataConfig syncDataConfig, DataSourceInfo srcDataSourceInfo, DataSourceInfo targetDataSourceInfo, DBType dbType, List<String> tables) {
        // A random UUID string that tags every log line of this task, so the lines of different
        // tasks on the same tables can be told apart.
        String taskId = UUID.randomUUID().toString();
        logger.debug("创建同步任务{},设置:{}", taskId, syncDataConfig);
        logger.debug("创建同步任务{},源数据源:{}", taskId, srcDataSourceInfo);
        logger.debug("创建同步任务{},目标数据源:{}", taskId, targetDataSourceInfo);
        logger.debug("创建同步任务{},数据库类型:{}", taskId, dbType.getName());
        logger.debug("创建同步任务{},同步表:{}", taskId, tables);

        SyncDataTask syncDataTask = new SyncDataTask(taskId, dbType, srcDataSourceInfo, targetDataSourceInfo, tables);
        syncDataTask.setSyncDataConfig(syncDataConfig);
        syncDataTask.setEnable(initTask(syncDataTask) ? 1 : 0);
        return syncDataTask;
    }

    /**
     * Runs only the data copy and initialises nothing itself. The task must already have gone
     * through createTask or initTask, which put the source and target DataSource objects on the
     * task for insertBatch to read. The boolean returned by insertBatch is discarded here.
     */
    public void startTask(SyncDataTask syncDataTask) {
        insertBatch(syncDataTask);
    }


    /**
     * Returns false only when something outside the per-table try throws, such as building either
     * DataSource. A failure while handling one table is logged and the loop moves on, so true does
     * not mean every table was prepared. Example: with tables A and B, if reading A's structure
     * throws, B is still processed and the method still returns true.
     */
    public boolean initTask(SyncDataTask syncDataTask) {
        try {
            logger.debug("初始化同步任务开始{}", syncDataTask.getTaskId());
            DataSource srcDataSource = DBUtil.createdDataSource(syncDataTask.getSrcDataSourceInfo().getDriver(),
                    syncDataTask.getSrcDataSourceInfo().getUrl(),
                    syncDataTask.getSrcDataSourceInfo().getUsername(),
                    syncDataTask.getSrcDataSourceInfo().getPassword(),
                    syncDataTask.getSrcDataSourceInfo().getDatasourceName());
            DataSource targetDataSource = DBUtil.createdDataSource(syncDataTask.getTargetDataSourceInfo().getDriver(),
                    syncDataTask.getTargetDataSourceInfo().getUrl(),
                    syncDataTask.getTargetDataSourceInfo().getUsername(),
                    syncDataTask.getTargetDataSourceInfo().getPassword(),
                    syncDataTask.getTargetDataSourceInfo().getDatasourceName());
            // The data sources are stored before the table loop because compareDescTableStru,
            // synchronizeIndexes and synchronizeTriggers read the target DataSource from the task,
            // not from a parameter.
            syncDataTask.setSrcDataSource(srcDataSource);
            syncDataTask.setTargetDataSource(targetDataSource);
            for (String tableName : syncDataTask.getTables()) {
                try {
                    // The source column layout is read with the task passed in. The result is the
                    // desired structure that the target table is brought in line with.
                    List<ColumnInfo> columnInfos = DataBaseParseUtil.getTableStruValue(tableName, srcDataSource, syncDataTask);
                    TableStructureInfo tableStructureInfo = new TableStructureInfo();
                    tableStructureInfo.setColumnInfos(columnInfos);
                    tableStructureInfo.setTableName(tableName);
                    // Order matters: the table is created or altered first, and indexes and
                    // triggers follow, because their statements run against the table as it now
                    // stands on the target. An exception from the index step skips the trigger
                    // step, but only for this table.
                    compareDescTableStru(tableStructureInfo, syncDataTask);
                    synchronizeIndexes(tableStructureInfo.getTableName(), syncDataTask);
                    synchronizeTriggers(tableStructureInfo.getTableName(), syncDataTask);
                } catch (Exception e) {
                    sqlLogger.error("初始化同步任务" + syncDataTask + ",异常", e);
                }
            }
            return true;
        } catch (Exception e) {
            sqlLogger.error("初始化同步任务" + syncDataTask + ",异常", e);
            return false;
        }
    }

    /**
     * Makes the target table match the source columns in tableStructureInfo. When the target has
     * no known columns, it issues a CREATE TABLE for the task's DBType. Otherwise it drops
     * target-only columns, adds source-only columns, modifies differing ones and re-adds primary
     * keys. Each DDL statement is its own call on the target DataSource, and statements already
     * run are not undone here. Any exception ends the method with a log entry. The method returns
     * true on every path that ends without an Error.
     */
    public Boolean compareDescTableStru(TableStructureInfo tableStructureInfo, SyncDataTask syncDataTask) {
        try {
            DBType dbType = syncDataTask.getDbType();
            List<ColumnInfo> pColumnInfos = tableStructureInfo.getColumnInfos();
            String tableName = tableStructureInfo.getTableName();

            // Target columns are looked up in the task's cache first, keyed by the table name as
            // given, so a table handled earlier in the same task is not read from the target
            // again.
            List<ColumnInfo> sColumnInfos = syncDataTask.getTableColumnInfoCache().get(tableName);

            // On a cache miss the target is read only if DataBaseParseUtil reports that the table
            // exists there, and the fresh result is cached. If the table is absent, sColumnInfos
            // stays null or empty and the create branch below is taken.
            if (sColumnInfos == null || sColumnInfos.size() == 0) {
                if (DataBaseParseUtil.isIncludeTable(tableName, syncDataTask.getTargetDataSourceInfo(), syncDataTask.getDbType())) {
                    sColumnInfos = DataBaseParseUtil.getTableStruValue(tableName, syncDataTask.getTargetDataSource(), syncDataTask);
                    syncDataTask.getTableColumnInfoCache().put(tableName, sColumnInfos);
                }
            }

            // Source primary-key columns, in source column order. The count decides how the key is
            // written: exactly one key column is declared inline, more than one is added
            // afterwards as a composite key.
            List<String> pris = new ArrayList<String>();

            for (ColumnInfo columnInfo : pColumnInfos) {
                // Each non-blank source column name, and after the loop the table name, goes
                // through TableFieldCheckUtil.checkTableOrFieldName before any DDL is built. If
                // that call throws, the outer catch logs it and no statement is run for this
                // table.
                if (StringUtils.isNotBlank(columnInfo.getField())) {
                    TableFieldCheckUtil.checkTableOrFieldName(columnInfo.getField());
                }
                if ("PRI".equals(columnInfo.getKye())) {
                    pris.add(columnInfo.getField());
                }
            }

            TableFieldCheckUtil.checkTableOrFieldName(tableName);

            // Create path: every source column becomes one definition, in source order, joined by
            // commas, and the last definition closes the parenthesis.
            if (sColumnInfos == null || sColumnInfos.size() == 0) {

                String createSql = "";
                // Example for columns id int (isNull NO, PRI, no default) and name varchar(20)
                // (isNull YES, default x) with a single key: CREATE TABLE <formatted name>  (`id`
                // int NOT NULL PRIMARY KEY ,`name` varchar(20) DEFAULT 'x' ). Only this MYSQL
                // branch writes DEFAULT clauses in the CREATE statement.
                if (dbType == DBType.MYSQL) {
                    createSql = "CREATE TABLE " + SqlFormatUtil.mysqlFormatTableName(tableName) + "  (";


                    int i = 0;
                    for (ColumnInfo columnInfo : pColumnInfos) {
                        i++;
                        String isNull = columnInfo.getIsNull();
                        String key = columnInfo.getKye();
                        String dft = columnInfo.getDefauleValue();

                        String fieldStr = "`" + columnInfo.getField() + "` " + columnInfo.getType() + " ";

                        if (isNull != null && isNull.equals("NO")) {
                            fieldStr += "NOT NULL ";
                        }

                        // PRIMARY KEY is written inline only when the source has exactly one PRI
                        // column. With a composite key, no column gets an inline key in this
                        // branch.
                        if (key != null && key.equals("PRI") && pris.size() == 1) {
                            fieldStr += "PRIMARY KEY ";
                        }

                        // Numeric defaults, and words found in SqlWordConstant.SQL_WORD after
                        // trimming and upper-casing, are written bare; everything else is
                        // single-quoted. StringUtils.isNumeric accepts digits only, so 0 gives
                        // DEFAULT 0 while -1 and 1.5 give DEFAULT '-1' and DEFAULT '1.5'. An empty
                        // default gives DEFAULT '' and a null default writes no clause.
                        if (dft != null) {
                            fieldStr += "DEFAULT " + ((!dft.equals("") && (StringUtils.isNumeric(dft) || SqlWordConstant.SQL_WORD.contains(dft.trim().toUpperCase()))) ? dft : "'" + dft + "' ");
                        }

                        // i counts from 1, so the column whose i equals the list size gets the
                        // closing parenthesis and every earlier column gets a comma. With three
                        // columns the pieces end in ',', ',' and ')'.
                        if (i == pColumnInfos.size()) {
                            createSql += fieldStr + ")";
                        } else {
                            createSql += fieldStr + ",";
                        }

                    }
                } else if (dbType == DBType.ORACLE) {
                    // Unlike the MYSQL branch, column names are not wrapped by default. A name is
                    // double-quoted, keeping its case, only when its upper-cased form is in
                    // SqlWordConstant.SQL_WORD.
                    createSql = "CREATE TABLE " + SqlFormatUtil.oracleFormatTableName(tableName) + "  (";
                    int i = 0;
                    for (ColumnInfo columnInfo : pColumnInfos) {
                        i++;
                        String isNull = columnInfo.getIsNull();

                        String key = columnInfo.getKye();
                        String fieldStr = "";
                        if (SqlWordConstant.SQL_WORD.contains(columnInfo.getField().toUpperCase())) {
                            fieldStr = "\"" + columnInfo.getField() + "\" " + columnInfo.getType() + " ";
                        } else {
                            fieldStr = columnInfo.getField() + " " + columnInfo.getType() + " ";
                        }

                        if (isNull != null && isNull.equals("NO")) {
                            fieldStr += "NOT NULL ";
                        }

                        if (key != null && key.equals("PRI") && pris.size() == 1) {
                            fieldStr += "PRIMARY KEY ";
                        }

                        if (i == pColumnInfos.size()) {
                            createSql += fieldStr + ")";
                        } else {
                            createSql += fieldStr + ",";
                        }

                    }
                } else if (dbType == DBType.OSCAR) {
                    // Same as the ORACLE branch, except that a listed column name is quoted in
                    // upper case: a column named order would be written "ORDER" if ORDER is in
                    // SQL_WORD.
                    createSql = "CREATE TABLE " + SqlFormatUtil.oscarFormatTableName(tableName) + "  (";
                    int i = 0;
                    for (ColumnInfo columnInfo : pColumnInfos) {
                        i++;
                        String isNull = columnInfo.getIsNull();

                        String key = columnInfo.getKye();
                        String fieldStr = "";
                        if (SqlWordConstant.SQL_WORD.contains(columnInfo.getField().toUpperCase())) {
                            fieldStr = "\"" + columnInfo.getField().toUpperCase() + "\" " + columnInfo.getType() + " ";
                        } else {
                            fieldStr = columnInfo.getField() + " " + columnInfo.getType() + " ";
                        }

                        if (isNull != null && isNull.equals("NO")) {
                            fieldStr += "NOT NULL ";
                        }

                        if (key != null && key.equals("PRI") && pris.size() == 1) {
                            fieldStr += "PRIMARY KEY ";
                        }

                        if (i == pColumnInfos.size()) {
                            createSql += fieldStr + ")";
                        } else {
                            createSql += fieldStr + ",";
                        }

                    }
                } else if (dbType == DBType.SQLSERVER) {
                    // Table and column names go in unformatted and unquoted. Instead of the
                    // pris.size() check, the flag puts PRIMARY KEY on the first PRI column only.
                    // With key columns a and b, only a gets PRIMARY KEY.
                    createSql = "CREATE TABLE " + tableName + "  (";
                    int i = 0;
                    boolean flag = true;//防止同时出现多个主键，导致建表报错
                    for (ColumnInfo columnInfo : pColumnInfos) {
                        i++;
                        String isNull = columnInfo.getIsNull();

                        String key = columnInfo.getKye();
                        String fieldStr = columnInfo.getField() + " " + columnInfo.getType() + " ";

                        if (isNull != null && isNull.equals("NO")) {
                            fieldStr += "NOT NULL ";
                        }

                        if (key != null && key.equals("PRI") && flag) {
                            fieldStr += "PRIMARY KEY ";
                            flag = false;
                        }

                        if (i == pColumnInfos.size()) {
                            createSql += fieldStr + ")";
                        } else {
                            createSql += fieldStr + ",";
                        }

                    }
                } else if (dbType == DBType.DM) {
                    // Same quoting and key rules as the OSCAR branch; the table name is formatted
                    // by SqlFormatUtil.dmFormatTableName.
                    createSql = "CREATE TABLE " + SqlFormatUtil.dmFormatTableName(tableName) + "  (";
                    int i = 0;
                    for (ColumnInfo columnInfo : pColumnInfos) {
                        i++;
                        String isNull = columnInfo.getIsNull();

                        String key = columnInfo.getKye();
                        String fieldStr = "";
                        if (SqlWordConstant.SQL_WORD.contains(columnInfo.getField().toUpperCase())) {
                            fieldStr = "\"" + columnInfo.getField().toUpperCase() + "\" " + columnInfo.getType() + " ";
                        } else {
                            fieldStr = columnInfo.getField() + " " + columnInfo.getType() + " ";
                        }

                        if (isNull != null && isNull.equals("NO")) {
                            fieldStr += "NOT NULL ";
                        }

                        if (key != null && key.equals("PRI") && pris.size() == 1) {
                            fieldStr += "PRIMARY KEY ";
                        }

                        if (i == pColumnInfos.size()) {
                            createSql += fieldStr + ")";
                        } else {
                            createSql += fieldStr + ",";
                        }

                    }
                } else if (dbType == DBType.POSTGRESQL) {
                    // Same quoting and key rules as the OSCAR branch; the table name is formatted
                    // by SqlFormatUtil.postgresqlFormatTableName.
                    createSql = "CREATE TABLE " + SqlFormatUtil.postgresqlFormatTableName(tableName) + "  (";
                    int i = 0;
                    for (ColumnInfo columnInfo : pColumnInfos) {
                        i++;
                        String isNull = columnInfo.getIsNull();

                        String key = columnInfo.getKye();
                        String fieldStr = "";
                        if (SqlWordConstant.SQL_WORD.contains(columnInfo.getField().toUpperCase())) {
                            fieldStr = "\"" + columnInfo.getField().toUpperCase() + "\" " + columnInfo.getType() + " ";
                        } else {
                            fieldStr = columnInfo.getField() + " " + columnInfo.getType() + " ";
                        }

                        if (isNull != null && isNull.equals("NO")) {
                            fieldStr += "NOT NULL ";
                        }

                        if (key != null && key.equals("PRI") && pris.size() == 1) {
                            fieldStr += "PRIMARY KEY ";
                        }

                        if (i == pColumnInfos.size()) {
                            createSql += fieldStr + ")";
                        } else {
                            createSql += fieldStr + ",";
                        }

                    }
                }
                // A failed CREATE is logged with its full SQL and the method still returns true,
                // so initTask goes on to run the index and trigger statements for this table.
                try {
                    DBUtil.executeDDLSql(createSql, syncDataTask.getTargetDataSource());

                    sqlLogger.debug("建表:{},url:{}", createSql, syncDataTask.getTargetDataSourceInfo().getUrl());
                } catch (Exception e) {
                    sqlLogger.error("初始化同步任务" + syncDataTask + ",表:" + tableStructureInfo + ",sql:" + createSql + ",异常", e);
                }

                return true;
            } else {


                logger.info("表:{},ptableStruInfoList:{},url:{}", tableName, pColumnInfos, syncDataTask.getTargetDataSourceInfo().getUrl());
                logger.info("表:{},stableStruInfoList:{},url:{}", tableName, sColumnInfos, syncDataTask.getTargetDataSourceInfo().getUrl());

                // Exits early when both column lists print the same text, ignoring case. This
                // depends on ColumnInfo.toString covering the attributes being compared. A
                // difference in column order alone changes the text and falls through to the
                // per-column diff.
                if (pColumnInfos.toString().equalsIgnoreCase(sColumnInfos.toString())) return true;

                List<ColumnInfo> modifyList = new ArrayList<ColumnInfo>();//需要修改的指列表
                List<ColumnInfo> addList = new ArrayList<ColumnInfo>();//需要添加的字段列表
                List<String> pfieldList = new ArrayList<String>();//本地表字段列表
                List<String> deletefieldlist = new ArrayList<String>();//需要删除的指列表
                List<String> sfieldList = new ArrayList<String>();//目标表字段列表


                for (ColumnInfo columnInfo : pColumnInfos) {
                    pfieldList.add(columnInfo.getField());
                }


                for (ColumnInfo columnInfo : sColumnInfos) {
                    sfieldList.add(columnInfo.getField());
                }


                // Nested diff of each source column against all target columns. A target column
                // whose name is missing from the source names is queued once for dropping. A name
                // match ignoring case with different toString text queues the source column for
                // MODIFY. A source name absent from the target names is queued for ADD. The
                // contains checks on pfieldList and sfieldList are case-sensitive; the pairing
                // match ignores case.
                for (int i = 0; i < pColumnInfos.size(); ++i) {
                    ColumnInfo columnInfo = pColumnInfos.get(i);
                    String pfield = columnInfo.getField();
                    for (ColumnInfo sColumnInfo : sColumnInfos) {
                        String sfield = sColumnInfo.getField();

                        //目标表中的字段在主表中，不存在的情况，记这个字段需要删除
                        if (!pfieldList.contains(sfield)) {
                            if (!deletefieldlist.contains(sfield)) {
                                deletefieldlist.add(sfield);
                            }
                            continue;
                        }


                        if (pfield != null && pfield.equalsIgnoreCase(sfield)) {
                            if (!columnInfo.toString().equalsIgnoreCase(sColumnInfo.toString())) {
                                modifyList.add(columnInfo);
                                logger.info("表:{},修改字段:{},url:{}", tableName, columnInfo, syncDataTask.getTargetDataSourceInfo().getUrl());
                            }
                        }
                    }
                    // 本地表中的字段在目标表中不存在的情况
                    if (!sfieldList.contains(pfield)) {
                        // An added column records the source column just before it, so MYSQL can
                        // place it with AFTER. For source columns a, b, c with c missing on the
                        // target, beforeField is b. A missing first column gets no beforeField and
                        // is appended.
                        if (i > 0) {
                            columnInfo.setBeforeField(pColumnInfos.get(i - 1).getField());
                        }
                        addList.add(columnInfo);
                    }
                }

                // 删除字段
                if (deletefieldlist.size() > 0) {
                    // Drops run before adds and modifies. Each drop is its own statement with
                    // unquoted names, and an exception here skips all later adds, modifies and key
                    // steps for this table.
                    for (String deleteStr : deletefieldlist) {
                        String deleteFieldsql = "ALTER TABLE " + tableName + " DROP " + deleteStr;
                        DBUtil.executeDDLSql(deleteFieldsql, syncDataTask.getTargetDataSource());
                    }
                }

                //执行添加字段
                if (addList.size() > 0) {
                    for (ColumnInfo columnInfo : addList) {
                        String Field = columnInfo.getField();
                        String type = columnInfo.getType();
                        String beforeField = columnInfo.getBeforeField();
                        String addFieldsql = "";

                        // Only MYSQL gets an AFTER clause, for example ALTER TABLE t ADD c
                        // varchar(10) AFTER b; other types append the column at the end. The
                        // source type text is used as it is, and no NOT NULL or DEFAULT is added
                        // in this step.
                        if (dbType == DBType.MYSQL) {
                            if (beforeField == null || beforeField.isEmpty()) {
                                addFieldsql = "ALTER TABLE " + tableName + " ADD " + Field + " " + type + "";
                            } else {
                                addFieldsql = "ALTER TABLE " + tableName + " ADD " + Field + " " + type + " AFTER " + beforeField + "";
                            }
                        } else {
                            addFieldsql = "ALTER TABLE " + tableName + " ADD " + Field + " " + type + "";
                        }


                        DBUtil.executeDDLSql(addFieldsql, syncDataTask.getTargetDataSource());
                    }
                }

                //执行修改字段
                if (modifyList.size() > 0) {
                    for (ColumnInfo columnInfo : modifyList) {
                        String Field = columnInfo.getField();
                        String key = columnInfo.getKye();

                        logger.info("表:{},同步字段结构：{},url:{}", tableName, columnInfo, syncDataTask.getTargetDataSourceInfo().getUrl());
                        // The statement text comes from modifyFieldSql, which chooses the form for
                        // each DBType. It runs before any key is added for this column.
                        String modifyFieldSql = modifyFieldSql(tableName, columnInfo, dbType);

                        DBUtil.executeDDLSql(modifyFieldSql, syncDataTask.getTargetDataSource());

                        // After a column of a single-column key is modified, the primary key is
                        // added again. SQLSERVER names the constraint pk_table_key, and MYSQL
                        // wraps the table name in backticks. An exception from this statement ends
                        // the method through the outer catch.
                        if (key != null && syncDataTask.getDbType() != null && key.equalsIgnoreCase("PRI") && pris.size() == 1) {
                            String addKeySql = "";
                            if (dbType == DBType.SQLSERVER) {
                                addKeySql = "ALTER TABLE " + tableName + " ADD constraint pk_table_key PRIMARY KEY(" + Field + ")";
                            } else {
                                addKeySql = "ALTER TABLE " + (dbType == DBType.MYSQL ? "`" + tableName + "`" : tableName) + " ADD PRIMARY KEY(" + Field + ")";
                            }


                            DBUtil.executeDDLSql(addKeySql, syncDataTask.getTargetDataSource());

                        }

                    }
                }

                // A composite source key is added on every pass that reaches this point, whether
                // or not any column changed. The key columns are joined by commas, so keys a and b
                // give PRIMARY KEY(a,b).
                if (pris.size() > 1) {
                    String addKeySql = "";
                    if (dbType == DBType.SQLSERVER) {
                        addKeySql = "ALTER TABLE " + tableName + " ADD constraint pk_table_key PRIMARY KEY(" + String.join(",", pris) + ")";
                    } else {
                        addKeySql = "ALTER TABLE " + (dbType == DBType.MYSQL ? "`" + tableName + "`" : tableName) + " ADD PRIMARY KEY(" + String.join(",", pris) + ")";
                    }


                    DBUtil.executeDDLSql(addKeySql, syncDataTask.getTargetDataSource());
                }
            }
        } catch (Exception e) {
            sqlLogger.error("初始化同步任务" + syncDataTask + ",表:" + tableStructureInfo + ",异常", e);
        }

        return true;
    }


    /**
     * Diff variant that takes the target structure and connection as parameters instead of a task.
     * Like compareDescTableStru, it adds and modifies columns and re-adds keys, but it drops no
     * columns and creates no table. When tableStructureInfo has no columns, the desired list is
     * read from the target itself. It returns true on every path that ends without an Error and
     * logs any exception.
     */
    public Boolean syncDescTableStru(TableStructureInfo tableStructureInfo, List<ColumnInfo> sColumnInfos, DataSourceInfo targetDataSourceInfo, DataSource targetDataSource, DBType dbType) {
        try {
            List<ColumnInfo> columnInfos = tableStructureInfo.getColumnInfos();
            String tableName = tableStructureInfo.getTableName();

            if (columnInfos == null || columnInfos.size() == 0) {
                if (DataBaseParseUtil.isIncludeTable(tableName, targetDataSourceInfo, dbType)) {
                    columnInfos = DataBaseParseUtil.getTableStruValue(tableName, targetDataSource, dbType, targetDataSourceInfo.getDatasourceName());
                }
            }
            // Key columns come from the desired list, with the same single-versus-composite rule
            // as compareDescTableStru.
            List<String> pris = new ArrayList<String>();
            for (ColumnInfo tableStruInfo : columnInfos) {
                if ("PRI".equals(tableStruInfo.getKye())) {
                    pris.add(tableStruInfo.getField());
                }
            }

            logger.info("表:{},ptableStruInfoList:{},url:{}", tableName, columnInfos, targetDataSourceInfo.getUrl());
            logger.info("表:{},stableStruInfoList:{},url:{}", tableName, sColumnInfos, targetDataSourceInfo.getUrl());

            // A null sColumnInfos throws here and is only logged by the outer catch. An empty one
            // marks every desired column for adding.
            if (columnInfos.toString().equalsIgnoreCase(sColumnInfos.toString())) return true;

            List<ColumnInfo> modifyList = new ArrayList<ColumnInfo>();//需要修改的指列表
            List<ColumnInfo> addList = new ArrayList<ColumnInfo>();//需要添加的字段列表
            List<String> pfieldList = new ArrayList<String>();//本地表字段列表
            List<String> sfieldList = new ArrayList<String>();//目标表字段列表


            for (ColumnInfo columnInfo : columnInfos) {
                pfieldList.add(columnInfo.getField());
            }


            for (ColumnInfo columnInfo : sColumnInfos) {
                sfieldList.add(columnInfo.getField());
            }


            for (int i = 0; i < columnInfos.size(); ++i) {
                ColumnInfo columnInfo = columnInfos.get(i);
                String pfield = columnInfo.getField();
                for (ColumnInfo sColumnInfo : sColumnInfos) {
                    String sfield = sColumnInfo.getField();

                    // A target-only column is skipped here rather than queued for dropping.
                    // Otherwise the pairing works as in compareDescTableStru.
                    if (pfieldList.contains(sfield)) {
                        if (pfield != null && pfield.equalsIgnoreCase(sfield)) {
                            if (!columnInfo.toString().equalsIgnoreCase(sColumnInfo.toString())) {
                                modifyList.add(columnInfo);
                                logger.info("表:{},修改字段:{},url:{}", tableName, columnInfo, targetDataSourceInfo.getUrl());
                            }
                        }
                    }
                }
                // 本地表中的字段在目标表中不存在的情况
                if (!sfieldList.contains(pfield)) {
                    if (i > 0) {
                        columnInfo.setBeforeField(columnInfos.get(i - 1).getField());
                    }
                    addList.add(columnInfo);
                }
            }

            // Names are checked here, just before any DDL is built: the table name, then each
            // added column and its beforeField, then each modified column. A check that throws
            // stops all remaining statements.
            TableFieldCheckUtil.checkTableOrFieldName(tableName);
            //执行添加字段
            if (addList.size() > 0) {
                for (ColumnInfo columnInfo : addList) {
                    String Field = columnInfo.getField();
                    String type = columnInfo.getType();
                    String beforeField = columnInfo.getBeforeField();
                    String addFieldsql = "";

                    TableFieldCheckUtil.checkTableOrFieldName(Field);
                    TableFieldCheckUtil.checkTableOrFieldName(beforeField);

                    if (dbType == DBType.MYSQL) {
                        if (beforeField == null || beforeField.isEmpty()) {
                            addFieldsql = "ALTER TABLE " + tableName + " ADD " + Field + " " + type + "";
                        } else {
                            addFieldsql = "ALTER TABLE " + tableName + " ADD " + Field + " " + type + " AFTER " + beforeField + "";
                        }
                    } else {
                        addFieldsql = "ALTER TABLE " + tableName + " ADD " + Field + " " + type + "";
                    }


                    DBUtil.executeDDLSql(addFieldsql, targetDataSource);
                }
            }

            //执行修改字段
            if (modifyList.size() > 0) {
                for (ColumnInfo columnInfo : modifyList) {
                    String Field = columnInfo.getField();
                    String key = columnInfo.getKye();

                    TableFieldCheckUtil.checkTableOrFieldName(Field);

                    logger.info("表:{},同步字段结构：{},url:{}", tableName, columnInfo, targetDataSourceInfo.getUrl());
                    String modifyFieldSql = modifyFieldSql(tableName, columnInfo, dbType);

                    DBUtil.executeDDLSql(modifyFieldSql, targetDataSource);

                    if (key != null && dbType != null && key.equalsIgnoreCase("PRI") && pris.size() == 1) {
                        String addKeySql = "";
                        if (dbType == DBType.SQLSERVER) {
                            addKeySql = "ALTER TABLE " + tableName + " ADD constraint pk_table_key PRIMARY KEY(" + Field + ")";
                        } else {
                            addKeySql = "ALTER TABLE " + (dbType == DBType.MYSQL ? "`" + tableName + "`" : tableName) + " ADD PRIMARY KEY(" + Field + ")";
                        }


                        DBUtil.executeDDLSql(addKeySql, targetDataSource);

                    }

                }
            }
            // For every DBType other than SQLSERVER, the composite key statement wraps the table
            // name in backticks, for example ALTER TABLE `t` ADD PRIMARY KEY(a,b).
            if (pris.size() > 1) {
                String addKeySql = "";
                if (dbType == DBType.SQLSERVER) {
                    addKeySql = "ALTER TABLE " + tableName + " ADD constraint pk_table_key PRIMARY KEY(" + String.join(",", pris) + ")";
                } else {
                    addKeySql = "ALTER TABLE `" + tableName + "` ADD PRIMARY KEY(" + String.join(",", pris) + ")";
                }


                DBUtil.executeDDLSql(addKeySql, targetDataSource);
            }

        } catch (Exception e) {
            sqlLogger.error("初始化同步任务" + targetDataSourceInfo + ",表:" + tableStructureInfo + ",异常", e);
        }

        return true;
    }

    /**
     * 按数据库类型生成修改字段的sql，只有MySQL使用MODIFY加反引号的写法
     */
    public static String modifyFieldSql(String tableName, ColumnInfo columnInfo, DBType dbType) {
        // Builds one statement per DBType. SQLSERVER gets ALTER COLUMN with the type and an
        // optional NOT NULL but no default. POSTGRESQL chains ALTER COLUMN clauses for the type,
        // NOT NULL and the default. Other non-MYSQL types get MODIFY with the type and default but
        // no NOT NULL. MYSQL gets all three parts.
        String Field = columnInfo.getField();
        String type = columnInfo.getType();
        String dft = columnInfo.getDefauleValue();
        // Same bare-or-quoted rule as the CREATE path, without the trailing space: default 5 gives
        // 5, abc gives 'abc', and an empty default gives ''. dftStr stays null when there is no
        // default and is read only when dft is not null.
        String dftStr = dft == null ? null : ((!dft.equals("") && (StringUtils.isNumeric(dft) || SqlWordConstant.SQL_WORD.contains(dft.trim().toUpperCase()))) ? dft : "'" + dft + "'");
        boolean notNull = "NO".equals(columnInfo.getIsNull());

        if (dbType == DBType.SQLSERVER) {
            return "ALTER TABLE " + tableName + " ALTER COLUMN " + Field + " " + type + (notNull ? " NOT NULL" : "");
        } else if (dbType == DBType.POSTGRESQL) {
            return "ALTER TABLE " + tableName + " ALTER COLUMN " + Field + " TYPE " + type + (notNull ? ", ALTER COLUMN " + Field + " SET NOT NULL" : "") + (dft != null ? ", ALTER COLUMN " + Field + " SET DEFAULT " + dftStr : "");
        } else if (dbType != DBType.MYSQL) {
            return "ALTER TABLE " + tableName + " MODIFY " + Field + " " + type + (dft != null ? " DEFAULT " + dftStr : "");
        }
        // MYSQL form for the same column with type int: ALTER TABLE t MODIFY `age` int NOT NULL
        // DEFAULT 0. The table name itself is not quoted.
        String fieldStr = "`" + Field + "` " + type + " ";
        if (notNull) {
            fieldStr += "NOT NULL ";
        }
        if (dft != null) {
            fieldStr += "DEFAULT " + dftStr;
        }
        return "ALTER TABLE " + tableName + " MODIFY " + fieldStr;
    }

    /**
     * Runs each statement returned by DataBaseParseUtil.getTableIndexSqls against the task's
     * target DataSource, in list order. The first failing statement propagates and the rest are
     * skipped. The method returns true whenever it does not throw.
     */
    public boolean synchronizeIndexes(String tableName, SyncDataTask syncDataTask) throws Exception {
        List<String> createIndexSqls = DataBaseParseUtil.getTableIndexSqls(tableName, syncDataTask.getSrcDataSourceInfo(), syncDataTask.getTargetDataSourceInfo(), syncDataTask.getDbType());
        for (String sql : createIndexSqls) {
            DBUtil.executeDDLSql(sql, syncDataTask.getTargetDataSource());
        }

        return true;
    }

    /**
     * Same as the task overload, with the source info, target info, target DataSource and DBType
     * passed in separately for callers that have no SyncDataTask.
     */
    public boolean synchronizeIndexes(String tableName, DataSourceInfo srcDataSourceInfo, DataSourceInfo targetDataSourceInfo, DataSource targetDataSource, DBType dbType) throws Exception {
        List<String> createIndexSqls = DataBaseParseUtil.getTableIndexSqls(tableName, srcDataSourceInfo, targetDataSourceInfo, dbType);
        for (String sql : createIndexSqls) {
            DBUtil.executeDDLSql(sql, targetDataSource);
        }

        return true;
    }


    /**
     * Runs each statement from DataBaseParseUtil.getTableTriggers, which is given only the source
     * info, against the task's target DataSource. A failure propagates and the remaining
     * statements are skipped.
     */
    public boolean synchronizeTriggers(String tableName, SyncDataTask syncDataTask) throws Exception {
        List<String> createTriggerSqls = DataBaseParseUtil.getTableTriggers(tableName, syncDataTask.getSrcDataSourceInfo(), syncDataTask.getDbType());
        for (String sql : createTriggerSqls) {
            DBUtil.executeDDLSql(sql, syncDataTask.getTargetDataSource());
        }

        return true;
    }

    /**
     * Same as the task overload, with the source info, target DataSource and DBType passed in
     * directly.
     */
    public boolean synchronizeTriggers(String tableName, DataSourceInfo srcDataSourceInfo, DataSource targetDataSource, DBType dbType) throws Exception {
        List<String> createTriggerSqls = DataBaseParseUtil.getTableTriggers(tableName, srcDataSourceInfo, dbType);
        for (String sql : createTriggerSqls) {
            DBUtil.executeDDLSql(sql, targetDataSource);
        }

        return true;
    }

    /**
     * Dispatches on SyncDataConfig.getTerm(): 1 copies each table whole, 2 pages large tables by a
     * unique key, 3 copies rows filtered by a custom field, and 4 copies rows from a custom SQL
     * template. Tables are handled one after another and the per-table insert results are ignored.
     * Instead, source and target row counts are compared for each table afterwards. Any other term
     * value returns false before anything is copied or counted.
     */
    public boolean insertBatch(SyncDataTask syncDataTask) {
        logger.debug("执行同步表{}开始{}", syncDataTask.getTables(), syncDataTask.getTaskId());
        // Taken once for the whole run, so the time in each table's result line is the time since
        // this call began. It includes copying all tables and the earlier count queries.
        Long start = System.currentTimeMillis();
        SyncDataConfig syncDataConfig = syncDataTask.getSyncDataConfig();
        if (syncDataConfig.getTerm() == 1) {
            for (String table : syncDataTask.getTables()) {
                insertBatchAll(syncDataTask.getTaskId(),table, syncDataTask.getSrcDataSource(), syncDataTask.getTargetDataSource(), syncDataTask.getDbType());
            }
        } else if (syncDataConfig.getTerm() == 2) {
            // In term 2 the same value is both the threshold and the page size. A null count or a
            // count below size copies the table whole: with size 1000 and count 400,
            // insertBatchAll is called once.
            Long size = syncDataConfig.getLimitSelectSize();
            for (String table : syncDataTask.getTables()) {
                Long count = DataBaseParseUtil.getTableCount(table, syncDataTask.getSrcDataSource(), syncDataTask.getDbType());
                if (count == null || count < size) {
                    insertBatchAll(syncDataTask.getTaskId(),table, syncDataTask.getSrcDataSource(), syncDataTask.getTargetDataSource(), syncDataTask.getDbType());
                    continue;
                }
                // Paging needs an ordering column. A table for which getTableUniqueKey returns an
                // empty key is copied whole, however large it is.
                String uniqueKey = DataBaseParseUtil.getTableUniqueKey(table, syncDataTask.getSrcDataSourceInfo(), syncDataTask.getDbType());
                if (StringUtils.isEmpty(uniqueKey)) {
                    insertBatchAll(syncDataTask.getTaskId(), table, syncDataTask.getSrcDataSource(), syncDataTask.getTargetDataSource(), syncDataTask.getDbType());
                } else {
                    // Offsets step by size from 0 up to the count taken above: count 2500 and size
                    // 1000 call insertBatchByLimit with start 0, 1000 and 2000. A failed page is
                    // logged inside insertBatchByLimit and the loop continues.
                    for (long i = 0; i < count; i += size) {
                        insertBatchByLimit(syncDataTask.getTaskId(),table, uniqueKey, i, size, syncDataTask.getSrcDataSource(), syncDataTask.getTargetDataSource(), syncDataTask.getDbType());
                    }
                }


            }
        } else if (syncDataConfig.getTerm() == 3) {
            // Term 3 uses the same value list, column name and reverse flag for every table, so
            // each table's query refers to that same column.
            for (String table : syncDataTask.getTables()) {
                insertBatchByCustomField(syncDataTask.getTaskId(),table, syncDataConfig.getCustomFieldValuesString(), syncDataConfig.getCustomFieldName(), syncDataConfig.isNon(), syncDataTask.getSrcDataSource(), syncDataTask.getTargetDataSource(), syncDataTask.getDbType());
            }

        } else if (syncDataConfig.getTerm() == 4) {
            // Term 4 passes the same SQL template and value list for every table; the table name
            // is used only on the insert and duplicate-lookup side.
            for (String table : syncDataTask.getTables()) {
                insertBatchByCustomSql(syncDataTask.getTaskId(), table, syncDataConfig.getCustomFieldValuesString(), syncDataConfig.getCustomSql(), syncDataConfig.isNon(), syncDataTask.getSrcDataSource(), syncDataTask.getTargetDataSource(), syncDataTask.getDbType());
            }

        } else {
            return false;
        }

        // Verification pass: both sides are counted again with the task's DBType.
        for (String tableName : syncDataTask.getTables()) {
            Long srcDataNum = DataBaseParseUtil.getTableCount(tableName, syncDataTask.getSrcDataSource(), syncDataTask.getDbType());
            Long targetDataNum = DataBaseParseUtil.getTableCount(tableName, syncDataTask.getTargetDataSource(), syncDataTask.getDbType());
            if (srcDataNum != null && targetDataNum != null) {
                // The success or failure label is filled in only for terms 1 and 2, and success
                // means the two counts are equal: 1200 and 1200 gives success, 1200 and 1199 gives
                // failure. Terms 3 and 4 copy a subset, so the label is left blank and only the
                // counts are printed. A null count on either side logs a failure line with both
                // URLs instead.
                logger.info("执行同步表[{}]结果:" + (syncDataTask.getSyncDataConfig().getTerm() == 1||syncDataTask.getSyncDataConfig().getTerm() == 2? (srcDataNum.equals(targetDataNum) ? "成功" : "失败") :"")+",源数据库[{}]表数据量:{},目标数据库[{}]表数据量:{},耗时{}ms", tableName, syncDataTask.getSrcDataSourceInfo().getDatasourceName(), srcDataNum, syncDataTask.getTargetDataSourceInfo().getDatasourceName(), targetDataNum, (System.currentTimeMillis() - start));
            } else {
                logger.info("执行同步表[{}]结果:失败,未查询到结果,源数据库:{},目标数据库:{}", tableName, syncDataTask.getSrcDataSourceInfo().getUrl(), syncDataTask.getTargetDataSourceInfo().getUrl());
            }
        }
        return true;
    }

    /**
     * Copies one page of rows. The page is read from the source ordered by primaryKey, turned into
     * InsertSqlInfo rows by Data2SqlMysqlUtil.getInsertForCompare, and written to the target as
     * one JDBC batch. start is a zero-based row offset and size is the page length. Returns true
     * when the batch ran, even if some rows reported no update, and false after logging any
     * exception. A DBType outside the five branches reads nothing.
     */
    public boolean insertBatchByLimit(String taskId, String sourcetableName, String primaryKey, Long start, Long size, DataSource dataSource, DataSource targetDataSource, DBType dbType) {
        Connection dbConnection = null;
        PreparedStatement ps = null;
        // The name is upper-cased before the check and the query, so both the formatted source
        // name and the later duplicate lookup use the upper-case form.
        sourcetableName = sourcetableName.toUpperCase();
        TableFieldCheckUtil.checkTableOrFieldName(sourcetableName);
        TableFieldCheckUtil.checkTableOrFieldName(primaryKey);
        String sql = "";
        String targetUserName = null;
        String url = null;
        List<InsertSqlInfo> insertSqlList = new ArrayList<InsertSqlInfo>();
        try {
            // The source connection is closed in its own finally before the target connection is
            // opened, so the method holds only one of them at a time.
            Connection conn = dataSource.getConnection();
            try {


                if (dbType == DBType.MYSQL) {
                    // MYSQL uses LIMIT offset, count: start 2000 and size 1000 bind as LIMIT 2000,
                    // 1000, which returns rows 2001 to 3000 in ascending key order.
                    sql = "SELECT * FROM " + SqlFormatUtil.mysqlFormatTableName(sourcetableName) + " ORDER BY " + primaryKey + " LIMIT ?, ?";
                    PreparedStatement sm = conn.prepareStatement(sql);
                    sm.setLong(1, start);
                    sm.setLong(2, size);
                    insertSqlList = Data2SqlMysqlUtil.getInsertForCompare(sm, sql, sourcetableName, dbType);

                } else if (dbType == DBType.ORACLE) {
                    // ROWNUM is assigned as rows are produced, so the query nests twice. The inner
                    // query keeps the first start + size rows in descending key order and labels
                    // them RN_WYX; the outer query drops the first start. Start 2000 and size 1000
                    // bind 3000 and 2000, giving rows 2001 to 3000. The key is double-quoted, so
                    // its case must match the stored column name.
                    sql = "SELECT * FROM (SELECT A.*, ROWNUM RN_WYX FROM (SELECT * FROM " + SqlFormatUtil.oracleFormatTableName(sourcetableName) + " ORDER BY \"" + primaryKey.trim() + "\" DESC) A WHERE ROWNUM <= ?" + ") WHERE RN_WYX > ?";
                    PreparedStatement sm = conn.prepareStatement(sql);
                    sm.setLong(1, start + size);
                    sm.setLong(2, start);
                    insertSqlList = Data2SqlMysqlUtil.getInsertForCompare(sm, sql, sourcetableName, dbType);

                } else if (dbType == DBType.DM) {
                    // The DM and OSCAR branches use the ORACLE query shape and bind order; only
                    // the formatting of the table name differs.
                    sql = "SELECT * FROM (SELECT A.*, ROWNUM RN_WYX FROM (SELECT * FROM " + SqlFormatUtil.dmFormatTableName(sourcetableName) + " ORDER BY \"" + primaryKey.trim() + "\" DESC) A WHERE ROWNUM <= ?" + ") WHERE RN_WYX > ?";
                    PreparedStatement sm = conn.prepareStatement(sql);
                    sm.setLong(1, start + size);
                    sm.setLong(2, start);
                    insertSqlList = Data2SqlMysqlUtil.getInsertForCompare(sm, sql, sourcetableName, dbType);

                } else if (dbType == DBType.OSCAR) {
                    sql = "SELECT * FROM (SELECT A.*, ROWNUM RN_WYX FROM (SELECT * FROM " + SqlFormatUtil.oscarFormatTableName(sourcetableName) + " ORDER BY \"" + primaryKey.trim() + "\" DESC) A WHERE ROWNUM <= ?" + ") WHERE RN_WYX > ?";
                    PreparedStatement sm = conn.prepareStatement(sql);
                    sm.setLong(1, start + size);
                    sm.setLong(2, start);
                    insertSqlList = Data2SqlMysqlUtil.getInsertForCompare(sm, sql, sourcetableName, dbType);

                } else if (dbType == DBType.POSTGRESQL) {
                    // POSTGRESQL binds size first for LIMIT and start second for OFFSET, the
                    // reverse of the MYSQL order. Start 2000 and size 1000 bind LIMIT 1000 OFFSET
                    // 2000.
                    sql = "SELECT * FROM " + SqlFormatUtil.postgresqlFormatTableName(sourcetableName.trim()) + " ORDER BY " + primaryKey.trim() + " LIMIT ? OFFSET ?";
                    PreparedStatement sm = conn.prepareStatement(sql);
                    sm.setLong(1, size);
                    sm.setLong(2, start);
                    insertSqlList = Data2SqlMysqlUtil.getInsertForCompare(sm, sql, sourcetableName, dbType);

                }

                if (insertSqlList.size() > 0) {
                    sqlLogger.info("查询:{},数据量:{}", sql, insertSqlList.size());
                }

            } finally {
                conn.close();
            }


            // In this method the user name and URL for the result log come from the target
            // connection. Metadata errors are ignored and leave both values null.
            dbConnection = targetDataSource.getConnection();
            try {
                targetUserName = dbConnection.getMetaData().getUserName();
                url = dbConnection.getMetaData().getURL();
            } catch (Exception e) {

            }
            // Every row in the batch is bound to the first row's SQL text, so all InsertSqlInfo
            // entries from one query must share the same insert statement and parameter order.
            if (insertSqlList.size() > 0) {
                sql = insertSqlList.get(0).getSql();
            }

            ps = dbConnection.prepareStatement(sql);
            // Each row's object list is bound by position starting at index 1, so its order must
            // match the placeholders of the shared insert text.
            for (int i = 0; i < insertSqlList.size(); ++i) {
                InsertSqlInfo insertSqlInfo = insertSqlList.get(i);
                List<Object> objectList = insertSqlInfo.getObjectList();
                int idx = 1;
                for (Object o : objectList) {
                    ps.setObject(idx, o);
                    ++idx;
                }
                ps.addBatch();
            }

            int[] rs = new int[0];
            try {
                // rs holds one entry per batched row, in the order the rows were added, and the
                // loop below pairs it with insertSqlList by index.
                rs = ps.executeBatch();
                int successCount = 0;
                for (int i = 0; i < insertSqlList.size(); ++i) {
                    InsertSqlInfo insertSql = insertSqlList.get(i);
                    // Only an update count of exactly 1 counts as success. Any other entry, such
                    // as Statement.SUCCESS_NO_INFO (-2), counts as a failure in the non-ORACLE
                    // summary. The ORACLE branch logs completion without comparing counts.
                    if (rs[i] == 1) {
                        successCount++;
                    }

                    sqlLogger.debug("插入:{},参数:{},结果:{}", insertSql.getSql(), insertSql.getObjectList(), rs[i]);
                }
                if (dbType == DBType.ORACLE) {
                    if (insertSqlList.size() > 0) {
                        sqlLogger.info("插入:{},库:{},url:{},完成", sql, targetUserName, url);
                    }
                } else {
                    if (successCount == insertSqlList.size()) {
                        if (insertSqlList.size() > 0) {
                            sqlLogger.info("插入:{},库:{},url:{},全部成功", sql, targetUserName, url);
                        }
                    } else {
                        sqlLogger.info("插入:{},库:{},url:{},失败:{}条", sql, targetUserName, url, insertSqlList.size() - successCount);
                    }
                }
                return true;
            } catch (BatchUpdateException e) {
                if (dbType == DBType.MYSQL) {
                    if (e.getMessage().contains("PRIMARY") && e.getMessage().contains("Duplicate" + " entry")) {
                        // The clashing value is cut from the driver message between "Duplicate
                        // entry" and the next "for", then trimmed and stripped of single quotes. A
                        // message such as Duplicate entry '42' for key 'PRIMARY' yields 42.
                        String entry = e.getMessage().split("Duplicate entry")[1].split("for")[0].trim().replace("'", "");
                        int keyIndex = -1;
                        InsertSqlInfo newDataInsertInfo = null;
                        // The first non-null value whose text equals the clashing value, searched
                        // row by row and then column by column, decides both the offending row and
                        // the column position keyIndex.
                        outter:
                        for (InsertSqlInfo insertSqlInfo : insertSqlList) {
                            for (int i = 0; i < insertSqlInfo.getObjectList().size(); ++i) {
                                if (insertSqlInfo.getObjectList().get(i) != null && String.valueOf(insertSqlInfo.getObjectList().get(i)).equals(entry)) {
                                    keyIndex = i;
                                    newDataInsertInfo = insertSqlInfo;
                                    break outter;
                                }
                            }
                        }
                        // The column name is taken from the first parenthesised group of the
                        // insert text, lower-cased and stripped of backticks. For INSERT INTO `T`
                        // (`ID`,`NAME`) VALUES (?,?) with keyIndex 0, this gives id. This depends
                        // on the column list being the first parenthesis and on its order matching
                        // the object list.
                        String key = insertSqlList.get(0).getSql().toLowerCase().split("\\(")[1].split("\\)")[0].replace("`", "").split(",")[keyIndex].trim();
                        TableFieldCheckUtil.checkTableOrFieldName(key);
                        String selectOldSql = "SELECT * FROM " + sourcetableName + " WHERE " + key + " = ?";
                        // The existing row is looked up on the target connection, using the
                        // upper-case table name as it stands and the clashing value bound as a
                        // string. It is converted with the same helper so that both rows print in
                        // the same form.
                        PreparedStatement sm = dbConnection.prepareStatement(selectOldSql);
                        sm.setString(1, entry);
                        List<InsertSqlInfo> oldDataInsertSqlList = Data2SqlMysqlUtil.getInsertForCompare(sm, selectOldSql, sourcetableName, dbType);
                        sqlLogger.error("执行同步任务{},sql:{},主键冲突。新数据:{},旧数据:{}", taskId, sql, newDataInsertInfo.getObjectList(), oldDataInsertSqlList.get(0).getObjectList());
                    } else {
                        sqlLogger.error("执行同步任务" + taskId + ",sql:" + sql + ",参数:" + insertSqlList + ",异常", e);
                    }

                } else {
                    sqlLogger.error("执行同步任务" + taskId + ",sql:" + sql + ",参数:" + insertSqlList + ",异常", e);
                }
                return false;
            } catch (SQLException sqlException) {
                sqlLogger.error("执行同步任务" + taskId + ",sql:" + sql + ",参数:" + insertSqlList + ",异常", sqlException);
                return false;
            }

        } catch (Exception e) {
            sqlLogger.error("执行同步任务" + taskId + ",sql:" + sql + ",参数:" + insertSqlList + ",异常", e);
            return false;
        } finally {
            // Cleanup ignores its own errors, so a failed close cannot replace the boolean already
            // chosen. The batch is cleared before the statement is closed.
            if (ps != null) {
                try {
                    ps.clearBatch();
                } catch (Exception e) {

                }

                try {
                    ps.close();
                } catch (Exception e) {

                }
            }

            if (dbConnection != null) {
                try {
                    dbConnection.close();
                } catch (Exception e) {

                }
            }
        }
    }

    /**
     * Copies a table whole: one select of every source row, then one JDBC batch on the target. An
     * empty source table ends early with true after the source connection is closed. On a MYSQL
     * primary-key clash, this variant also compares the two rows and logs success when they match,
     * but it still returns false after any BatchUpdateException.
     */
    public boolean insertBatchAll(String taskId, String sourcetableName, DataSource dataSource, DataSource targetDataSource, DBType dbType) {
        Connection dbConnection = null;
        PreparedStatement ps = null;
        sourcetableName = sourcetableName.toUpperCase();
        TableFieldCheckUtil.checkTableOrFieldName(sourcetableName);
        String sql = "";
        String targetUserName = null;
        String url = null;
        List<InsertSqlInfo> insertSqlList = new ArrayList<InsertSqlInfo>();
        try {
            Connection conn = dataSource.getConnection();
            try {
                try {
                    // In this method the user name and URL logged with the insert results are read
                    // from the source connection, not the target.
                    targetUserName = conn.getMetaData().getUserName();
                    url = conn.getMetaData().getURL();

                } catch (Exception e) {

                }
                Statement sm = conn.createStatement();

                // Default query with the bare upper-case name. The five named types replace it
                // with a formatted name, so any other DBType, such as SQLSERVER, keeps this form.
                sql = "select * from " + sourcetableName;
                if (dbType == DBType.MYSQL) {
                    sql = "select * from " + SqlFormatUtil.mysqlFormatTableName(sourcetableName);
                } else if (dbType == DBType.ORACLE) {
                    sql = "select * from " + SqlFormatUtil.oracleFormatTableName(sourcetableName);
                } else if (dbType == DBType.DM) {
                    sql = "select * from " + SqlFormatUtil.dmFormatTableName(sourcetableName);
                } else if (dbType == DBType.OSCAR) {
                    sql = "select * from " + SqlFormatUtil.oscarFormatTableName(sourcetableName);
                } else if (dbType == DBType.POSTGRESQL) {
                    sql = "select * from " + SqlFormatUtil.postgresqlFormatTableName(sourcetableName);
                }
                // A plain Statement is passed here, while the paged and filtered variants pass a
                // PreparedStatement with bound values.
                insertSqlList = Data2SqlMysqlUtil.getInsertForCompare(sm, sql, sourcetableName, dbType);

                if (insertSqlList.size() > 0) {
                    sqlLogger.info("查询:{},数据量:{}", sql, insertSqlList.size());
                } else {
                    // An empty result counts as a finished copy: it is logged under the insert
                    // label and returns true without opening the target connection.
                    sqlLogger.info("插入:{},库:{},url:{},完成", sql, targetUserName, url);
                    return true;
                }

            } finally {
                conn.close();
            }


            dbConnection = targetDataSource.getConnection();
            if (insertSqlList.size() > 0) {
                sql = insertSqlList.get(0).getSql();
            }

            ps = dbConnection.prepareStatement(sql);
            for (int i = 0; i < insertSqlList.size(); ++i) {
                InsertSqlInfo insertSqlInfo = insertSqlList.get(i);
                List<Object> objectList = insertSqlInfo.getObjectList();
                int idx = 1;
                for (Object o : objectList) {
                    ps.setObject(idx, o);
                    ++idx;
                }
                ps.addBatch();
            }

            int[] rs = new int[0];
            try {
                rs = ps.executeBatch();
                int successCount = 0;
                for (int i = 0; i < insertSqlList.size(); ++i) {
                    InsertSqlInfo insertSql = insertSqlList.get(i);
                    if (rs[i] == 1) {
                        successCount++;
                    }

                    sqlLogger.debug("插入:{},参数:{},结果:{}", insertSql.getSql(), insertSql.getObjectList(), rs[i]);
                }
                if (dbType == DBType.ORACLE) {
                    if (insertSqlList.size() > 0) {
                        sqlLogger.info("插入:{},库:{},url:{},完成", sql, targetUserName, url);
                    }
                } else {
                    if (successCount == insertSqlList.size()) {
                        if (insertSqlList.size() > 0) {
                            sqlLogger.info("插入:{},库:{},url:{},全部成功", sql, targetUserName, url);
                        }
                    } else {
                        sqlLogger.info("插入:{},库:{},url:{},失败:{}条", sql, targetUserName, url, insertSqlList.size() - successCount);
                    }
                }
                return true;
            } catch (BatchUpdateException e) {
                if (dbType == DBType.MYSQL) {

                    if (e.getMessage().contains("PRIMARY") && e.getMessage().contains("Duplicate" + " entry")) {
                        String entry = e.getMessage().split("Duplicate entry")[1].split("for")[0].trim().replace("'", "");
                        int keyIndex = -1;
                        InsertSqlInfo newDataInsertInfo = null;
                        outter:
                        for (InsertSqlInfo insertSqlInfo : insertSqlList) {
                            for (int i = 0; i < insertSqlInfo.getObjectList().size(); ++i) {
                                if (insertSqlInfo.getObjectList().get(i) != null && String.valueOf(insertSqlInfo.getObjectList().get(i)).equals(entry)) {
                                    keyIndex = i;
                                    newDataInsertInfo = insertSqlInfo;
                                    break outter;
                                }
                            }
                        }
                        String key = insertSqlList.get(0).getSql().toLowerCase().split("\\(")[1].split("\\)")[0].replace("`", "").split(",")[keyIndex].trim();
                        String selectOldSql = "SELECT * FROM " + sourcetableName + " WHERE " + key + " = ?";
                        PreparedStatement sm = dbConnection.prepareStatement(selectOldSql);
                        sm.setString(1, entry);
                        List<InsertSqlInfo> oldDataInsertSqlList = Data2SqlMysqlUtil.getInsertForCompare(sm, selectOldSql, sourcetableName, dbType);
                        // Rows whose printed values match exactly are treated as already copied
                        // and logged as a full success; any difference logs both rows as a
                        // primary-key conflict. For example, new [42, a] and existing [42, a]
                        // match, while [42, a] and [42, b] do not.
                        if (newDataInsertInfo.getObjectList().toString().equals(oldDataInsertSqlList.get(0).getObjectList().toString())) {
                            sqlLogger.info("插入:{},库:{},url:{},全部成功", sql, targetUserName, url);
                        } else {
                            sqlLogger.error("执行同步任务{},sql:{},主键冲突。新数据:{},旧数据:{}", taskId, sql, newDataInsertInfo.getObjectList(), oldDataInsertSqlList.get(0).getObjectList());
                        }


                    } else {
                        sqlLogger.error("执行同步任务" + taskId + ",sql:" + sql + ",参数:" + insertSqlList + ",异常", e);
                    }


                } else {
                    sqlLogger.error("执行同步任务" + taskId + ",sql:" + sql + ",参数:" + insertSqlList + ",异常", e);
                }
                return false;
            } catch (SQLException sqlException) {
                sqlLogger.error("执行同步任务" + taskId + ",sql:" + sql + ",参数:" + insertSqlList + ",异常", sqlException);
                return false;
            }

        } catch (Exception e) {
            sqlLogger.error("执行同步任务" + taskId + ",sql:" + sql + ",参数:" + insertSqlList + ",异常", e);
            return false;
        } finally {
            if (ps != null) {
                try {
                    ps.clearBatch();
                } catch (Exception e) {

                }

                try {
                    ps.close();
                } catch (Exception e) {

                }
            }

            if (dbConnection != null) {
                try {
                    dbConnection.close();
                } catch (Exception e) {

                }
            }
        }
    }

    /**
     * Copies the rows whose keyStr column equals one of the values in a quoted, comma-separated
     * list, or with reverse matches none of them, and writes them to the target as one batch. The
     * table and column names go through TableFieldCheckUtil.checkTableOrFieldName before use. The
     * values are bound as string parameters in both branches.
     */
    public boolean insertBatchByCustomField(String taskId, String sourcetableName, String values, String keyStr, boolean reverse, DataSource dataSource, DataSource targetDataSource, DBType dbType) {
        Connection dbConnection = null;
        PreparedStatement ps = null;
        sourcetableName = sourcetableName.toUpperCase();
        TableFieldCheckUtil.checkTableOrFieldName(sourcetableName);
        TableFieldCheckUtil.checkTableOrFieldName(keyStr);
        String sql = "";
        String targetUserName = null;
        String url = null;
        List<InsertSqlInfo> insertSqlList = new ArrayList<InsertSqlInfo>();
        try {
            // A null or empty value list skips the source query. insertSqlList stays empty and the
            // target steps below still run.
            if (values != null && !values.isEmpty()) {

                Connection conn = dataSource.getConnection();
                try {
                    try {
                        targetUserName = conn.getMetaData().getUserName();
                        url = conn.getMetaData().getURL();
                    } catch (Exception e) {

                    }
                    // Query errors are caught as Throwable and only logged, so the method moves on
                    // to the target phase. If the read itself failed, insertSqlList is still
                    // empty.
                    try {
                        // 标准化处理值 - 去除首尾空格
                        values = values.trim();

                        // A single value is trimmed text that starts and ends with a quote and
                        // contains no ',' separator: 'A01' becomes the bound value A01 in an =
                        // test, or a != test with reverse.
                        PreparedStatement sm = null;

                        // 检查是否为单个值
                        if (values.startsWith("'") && values.endsWith("'") && !values.contains("','")) {
                            // 单个值处理 - 去除引号
                            String cleanValue = values.substring(1, values.length() - 1);

                            // Only MYSQL and ORACLE format the table name; every other DBType uses
                            // the trimmed upper-case name as it is.
                            if (reverse) {
                                if (dbType.equals(DBType.MYSQL)) {
                                    sql = "SELECT * FROM " + SqlFormatUtil.mysqlFormatTableName(sourcetableName) + " WHERE " + keyStr + " != ?";
                                } else if (dbType.equals(DBType.ORACLE)) {
                                    sql = "SELECT * FROM " + SqlFormatUtil.oracleFormatTableName(sourcetableName) + " WHERE " + keyStr + " != ?";
                                } else {
                                    sql = "SELECT * FROM " + sourcetableName.trim() + " WHERE " + keyStr + " != ?";
                                }
                            } else {
                                if (dbType.equals(DBType.MYSQL)) {
                                    sql = "SELECT * FROM " + SqlFormatUtil.mysqlFormatTableName(sourcetableName) + " WHERE " + keyStr + " = ?";
                                } else if (dbType.equals(DBType.ORACLE)) {
                                    sql = "SELECT * FROM " + SqlFormatUtil.oracleFormatTableName(sourcetableName) + " WHERE " + keyStr + " = ?";
                                } else {
                                    sql = "SELECT * FROM " + sourcetableName.trim() + " WHERE " + keyStr + " = ?";
                                }
                            }

                            sm = conn.prepareStatement(sql);
                            sm.setString(1, cleanValue);
                        } else {
                            // 多个值 - 分割并生成占位符
                            String[] valueArray = values.split("','");

                            // 生成占位符字符串 (?,?,...)
                            StringBuilder placeholders = new StringBuilder();
                            // The list is split on quote-comma-quote, and one placeholder is made
                            // per piece. 'A01','B02','C03' splits into 'A01, B02 and C03' and
                            // gives (?,?,?), with NOT IN used when reverse is set. Text without
                            // quotes, such as A01,B02, does not split and is bound as the single
                            // value A01,B02.
                            for (int i = 0; i < valueArray.length; i++) {
                                if (i > 0) placeholders.append(",");
                                placeholders.append("?");
                            }

                            if (reverse) {
                                if (dbType.equals(DBType.MYSQL)) {
                                    sql = "SELECT * FROM " + SqlFormatUtil.mysqlFormatTableName(sourcetableName) + " WHERE " + keyStr + " NOT IN (" + placeholders + ")";
                                } else if (dbType.equals(DBType.ORACLE)) {
                                    sql = "SELECT * FROM " + SqlFormatUtil.oracleFormatTableName(sourcetableName) + " WHERE " + keyStr + " NOT IN (" + placeholders + ")";
                                } else {
                                    sql = "SELECT * FROM " + sourcetableName.trim() + " WHERE " + keyStr + " NOT IN (" + placeholders + ")";
                                }
                            } else {
                                if (dbType.equals(DBType.MYSQL)) {
                                    sql = "SELECT * FROM " + SqlFormatUtil.mysqlFormatTableName(sourcetableName) + " WHERE " + keyStr + " IN (" + placeholders + ")";
                                } else if (dbType.equals(DBType.ORACLE)) {
                                    sql = "SELECT * FROM " + SqlFormatUtil.oracleFormatTableName(sourcetableName) + " WHERE " + keyStr + " IN (" + placeholders + ")";
                                } else {
                                    sql = "SELECT * FROM " + sourcetableName.trim() + " WHERE " + keyStr + " IN (" + placeholders + ")";
                                }
                            }

                            sm = conn.prepareStatement(sql);

                            // 设置参数值
                            for (int i = 0; i < valueArray.length; i++) {
                                // 去除每个值的引号和空格
                                String val = valueArray[i].trim();
                                // After splitting, only the leading quote of the first piece and
                                // the trailing quote of the last piece remain, and these two
                                // checks strip them. Quotes inside a value are kept.
                                if (val.startsWith("'")) val = val.substring(1);
                                if (val.endsWith("'")) val = val.substring(0, val.length() - 1);
                                sm.setString(i + 1, val);
                            }
                        }

                        // The same helper used by the other copy methods turns the selected rows
                        // into insert statements for the upper-case table name.
                        insertSqlList = Data2SqlMysqlUtil.getInsertForCompare(sm, sql, sourcetableName, dbType);

                        if (insertSqlList.size() > 0) {
                            sqlLogger.info("查询:{},数据量:{}", sql, insertSqlList.size());
                        }
                    } catch (Throwable e) {
                        sqlLogger.error("查询:{},错误:{}", sql, e.getMessage(), e);
                    }
                } finally {
                    conn.close();
                }
            }

            // The target phase runs whether or not any rows were read. From here, the batch write,
            // result logging and MYSQL duplicate handling match insertBatchByLimit, except that
            // the logged user name and URL come from the source connection.
            dbConnection = targetDataSource.getConnection();

            if (insertSqlList.size() > 0) {
                sql = insertSqlList.get(0).getSql();
            }


            ps = dbConnection.prepareStatement(sql);
            for (int i = 0; i < insertSqlList.size(); ++i) {
                InsertSqlInfo insertSqlInfo = insertSqlList.get(i);
                List<Object> objectList = insertSqlInfo.getObjectList();
                int idx = 1;
                for (Object o : objectList) {
                    ps.setObject(idx, o);
                    ++idx;
                }
                ps.addBatch();
            }

            int[] rs = new int[0];
            try {
                rs = ps.executeBatch();
                int successCount = 0;
                for (int i = 0; i < insertSqlList.size(); ++i) {
                    InsertSqlInfo insertSql = insertSqlList.get(i);
                    if (rs[i] == 1) {
                        successCount++;
                    }

                    sqlLogger.debug("插入:{},参数:{},结果:{}", insertSql.getSql(), insertSql.getObjectList(), rs[i]);
                }
                if (dbType.equals(DBType.ORACLE)) {
                    if (insertSqlList.size() > 0) {
                        sqlLogger.info("插入:{},库:{},url:{},完成", sql, targetUserName, url);
                    }
                } else {
                    if (successCount == insertSqlList.size()) {
                        if (insertSqlList.size() > 0) {
                            sqlLogger.info("插入:{},库:{},url:{},全部成功", sql, targetUserName, url);
                        }
                    } else {
                        sqlLogger.info("插入:{},库:{},url:{},失败:{}条", sql, targetUserName, url, insertSqlList.size() - successCount);
                    }
                }
                return true;
            } catch (BatchUpdateException e) {
                if (dbType == DBType.MYSQL) {
                    if (e.getMessage().contains("PRIMARY") && e.getMessage().contains("Duplicate" + " entry")) {
                        String entry = e.getMessage().split("Duplicate entry")[1].split("for")[0].trim().replace("'", "");
                        int keyIndex = -1;
                        InsertSqlInfo newDataInsertInfo = null;
                        outter:
                        for (InsertSqlInfo insertSqlInfo : insertSqlList) {
                            for (int i = 0; i < insertSqlInfo.getObjectList().size(); ++i) {
                                if (insertSqlInfo.getObjectList().get(i) != null && String.valueOf(insertSqlInfo.getObjectList().get(i)).equals(entry)) {
                                    keyIndex = i;
                                    newDataInsertInfo = insertSqlInfo;
                                    break outter;
                                }
                            }
                        }
                        String key = insertSqlList.get(0).getSql().toLowerCase().split("\\(")[1].split("\\)")[0].replace("`", "").split(",")[keyIndex].trim();
                        TableFieldCheckUtil.checkTableOrFieldName(key);
                        String selectOldSql = "SELECT * FROM " + sourcetableName + " WHERE " + key + " = ?";
                        PreparedStatement sm = dbConnection.prepareStatement(selectOldSql);
                        sm.setString(1, entry);
                        List<InsertSqlInfo> oldDataInsertSqlList = Data2SqlMysqlUtil.getInsertForCompare(sm, selectOldSql, sourcetableName, dbType);
                        sqlLogger.error("执行同步任务{},sql:{},主键冲突。新数据:{},旧数据:{}", taskId, sql, newDataInsertInfo.getObjectList(), oldDataInsertSqlList.get(0).getObjectList());

                    } else {
                        sqlLogger.error("执行同步任务" + taskId + ",sql:" + sql + ",参数:" + insertSqlList + ",异常", e);
                    }

                } else {
                    sqlLogger.error("执行同步任务" + taskId + ",sql:" + sql + ",参数:" + insertSqlList + ",异常", e);
                }
                return false;
            } catch (SQLException sqlException) {
                sqlLogger.error("执行同步任务" + taskId + ",sql:" + sql + ",参数:" + insertSqlList + ",异常", sqlException);
                return false;
            }

        } catch (Exception e) {
            sqlLogger.error("执行同步任务" + taskId + ",sql:" + sql + ",参数:" + insertSqlList + ",异常", e);
            return false;
        } finally {
            if (ps != null) {
                try {
                    ps.clearBatch();
                } catch (Exception e) {

                }

                try {
                    ps.close();
                } catch (Exception e) {

                }
            }

            if (dbConnection != null) {
                try {
                    dbConnection.close();
                } catch (Exception e) {

                }
            }
        }
    }

    /**
     * Copies rows selected by a caller-supplied SQL template instead of a generated query. The
     * template's %s is replaced by one placeholder per value, the values are bound as strings, and
     * the rows are written to the target as one batch. The sql parameter holds the working
     * statement text and is later replaced by the insert text.
     */
    public boolean insertBatchByCustomSql(String taskId, String sourcetableName, String values, String sql, boolean reverse, DataSource dataSource, DataSource targetDataSource, DBType dbType) {
        Connection dbConnection = null;
        PreparedStatement ps = null;
        sourcetableName = sourcetableName.toUpperCase();
        String targetUserName = null;
        String url = null;
        List<InsertSqlInfo> insertSqlList = new ArrayList<InsertSqlInfo>();
        try {
            // As in insertBatchByCustomField, a null or empty value list skips the source query
            // and leaves insertSqlList empty.
            if (values != null && !values.isEmpty()) {
                Connection conn = dataSource.getConnection();
                try {
                    try {
                        targetUserName = conn.getMetaData().getUserName();
                        url = conn.getMetaData().getURL();
                    } catch (Exception e) {

                    }
                    try {
                        PreparedStatement sm = null;

                        values = values.trim();
                        // reverse is rejected with a RuntimeException. The Throwable catch below
                        // only logs it, so the call continues to the target phase with no rows.
                        if (reverse) {
                            throw new RuntimeException("自定义sql拆分表反向查询暂不支持");
                        } else {
                            String[] valueArray = values.split("','");

                            // 生成占位符字符串 (?,?,...)
                            StringBuilder placeholders = new StringBuilder();
                            for (int i = 0; i < valueArray.length; i++) {
                                if (i > 0) placeholders.append(",");
                                placeholders.append("?");
                            }
                            // String.format fills in the template, so it needs a %s where the
                            // placeholders belong, and any other percent sign must be written as
                            // %%. Template SELECT * FROM T WHERE CODE IN (%s) with values 'a','b'
                            // becomes SELECT * FROM T WHERE CODE IN (?,?).
                            sql = String.format(sql, placeholders.toString());

                            sm = conn.prepareStatement(sql);

                            // 设置参数值
                            for (int i = 0; i < valueArray.length; i++) {
                                // 去除每个值的引号和空格
                                String val = valueArray[i].trim();
                                if (val.startsWith("'")) val = val.substring(1);
                                if (val.endsWith("'")) val = val.substring(0, val.length() - 1);
                                sm.setString(i + 1, val);
                            }
                        }

                        // sourcetableName is passed to the helper together with the query. In this
                        // method the table name is used only here and in the duplicate lookup.
                        insertSqlList = Data2SqlMysqlUtil.getInsertForCompare(sm, sql, sourcetableName, dbType);

                        if (insertSqlList.size() > 0) {
                            sqlLogger.info("查询:{},数据量:{}", sql, insertSqlList.size());
                        }
                    } catch (Throwable e) {
                        sqlLogger.error("查询:{},错误:{}", sql, e.getMessage(), e);
                    }
                } finally {
                    conn.close();
                }
            }

            // From here, the write, result logging and MYSQL duplicate handling are the same as in
            // insertBatchByCustomField.
            dbConnection = targetDataSource.getConnection();

            if (insertSqlList.size() > 0) {
                sql = insertSqlList.get(0).getSql();
            }


            ps = dbConnection.prepareStatement(sql);
            for (int i = 0; i < insertSqlList.size(); ++i) {
                InsertSqlInfo insertSqlInfo = insertSqlList.get(i);
                List<Object> objectList = insertSqlInfo.getObjectList();
                int idx = 1;
                for (Object o : objectList) {
                    ps.setObject(idx, o);
                    ++idx;
                }
                ps.addBatch();
            }

            int[] rs = new int[0];
            try {
                rs = ps.executeBatch();
                int successCount = 0;
                for (int i = 0; i < insertSqlList.size(); ++i) {
                    InsertSqlInfo insertSql = insertSqlList.get(i);
                    if (rs[i] == 1) {
                        successCount++;
                    }

                    sqlLogger.debug("插入:{},参数:{},结果:{}", insertSql.getSql(), insertSql.getObjectList(), rs[i]);
                }
                if (dbType == DBType.ORACLE) {
                    if (insertSqlList.size() > 0) {
                        sqlLogger.info("插入:{},库:{},url:{},完成", sql, targetUserName, url);
                    }
                } else {
                    if (successCount == insertSqlList.size()) {
                        if (insertSqlList.size() > 0) {
                            sqlLogger.info("插入:{},库:{},url:{},全部成功", sql, targetUserName, url);
                        }
                    } else {
                        sqlLogger.info("插入:{},库:{},url:{},失败:{}条", sql, targetUserName, url, insertSqlList.size() - successCount);
                    }
                }
                return true;
            } catch (BatchUpdateException e) {
                if (dbType == DBType.MYSQL) {
                    if (e.getMessage().contains("PRIMARY") && e.getMessage().contains("Duplicate" + " entry")) {
                        String entry = e.getMessage().split("Duplicate entry")[1].split("for")[0].trim().replace("'", "");
                        int keyIndex = -1;
                        InsertSqlInfo newDataInsertInfo = null;
                        outter:
                        for (InsertSqlInfo insertSqlInfo : insertSqlList) {
                            for (int i = 0; i < insertSqlInfo.getObjectList().size(); ++i) {
                                if (insertSqlInfo.getObjectList().get(i) != null && String.valueOf(insertSqlInfo.getObjectList().get(i)).equals(entry)) {
                                    keyIndex = i;
                                    newDataInsertInfo = insertSqlInfo;
                                    break outter;
                                }
                            }
                        }
                        String key = insertSqlList.get(0).getSql().toLowerCase().split("\\(")[1].split("\\)")[0].replace("`", "").split(",")[keyIndex].trim();
                        String selectOldSql = "SELECT * FROM " + sourcetableName + " WHERE " + key + " = ?";
                        PreparedStatement sm = dbConnection.prepareStatement(selectOldSql);
                        sm.setString(1, entry);
                        List<InsertSqlInfo> oldDataInsertSqlList = Data2SqlMysqlUtil.getInsertForCompare(sm, selectOldSql, sourcetableName, dbType);
                        sqlLogger.error("执行同步任务{},sql:{},主键冲突。新数据:{},旧数据:{}", taskId, sql, newDataInsertInfo.getObjectList(), oldDataInsertSqlList.get(0).getObjectList());

                    } else {
                        sqlLogger.error("执行同步任务" + taskId + ",sql:" + sql + ",参数:" + insertSqlList + ",异常", e);
                    }

                } else {
                    sqlLogger.error("执行同步任务" + taskId + ",sql:" + sql + ",参数:" + insertSqlList + ",异常", e);
                }
                return false;
            } catch (SQLException sqlException) {
                sqlLogger.error("执行同步任务" + taskId + ",sql:" + sql + ",参数:" + insertSqlList + ",异常", sqlException);
                return false;
            }

        } catch (Exception e) {
            sqlLogger.error("执行同步任务" + taskId + ",sql:" + sql + ",参数:" + insertSqlList + ",异常", e);
            return false;
        } finally {
            if (ps != null) {
                try {
                    ps.clearBatch();
                } catch (Exception e) {

                }

                try {
                    ps.close();
                } catch (Exception e) {

                }
            }

            if (dbConnection != null) {
                try {
                    dbConnection.close();
                } catch (Exception e) {

                }
            }
        }
    }


}
