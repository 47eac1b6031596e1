/*
 * Runs PostgreSQL configuration checks over a set of JDBC connections and gathers the problems it
 * finds into a map of error and warning messages. Each entry point first runs the configured
 * parameter check on every eteams connection, then merges the eteams and e10 connections and runs
 * the encoding, schema, search-path and cast checks on each database; the two-argument variant
 * also checks eteams schema usage rights. Failures from these checks are appended to two instance
 * lists that every call shares, and the result reports success only when the error list is empty.
 * An exception thrown while checking closes every connection and aborts the whole run.
 */
package weaver.monitor.rule.common.commondetect.service.iml;

import cn.hutool.core.util.StrUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.util.CollectionUtils;

import weaver.monitor.exception.ApiErrorCode;
import weaver.monitor.exception.ApiException;
import weaver.monitor.rule.common.commondetect.config.DatabaseQueryConfigLoader;
import weaver.monitor.rule.common.commondetect.response.MethodResultDTO;
import weaver.monitor.rule.common.commondetect.service.DatabaseDetector;
import weaver.monitor.rule.common.commondetect.util.DatabaseDetUtil;
import weaver.monitor.rule.common.commondetect.util.SharedUtility;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.ui.manage.ServerInstallTaskManager;
import weaver.monitor.rule.common.ui.util.DBUtil;
import weaver.monitor.rule.common.ui.util.JdbcUtil;
import weaver.monitor.rule.common.ui.util.LogUtil;
import weaver.monitor.rule.common.util.DbNameUtil;
import weaver.monitor.rule.common.util.LoggerUtil;
import weaver.monitor.util.PropUtil;

/**
 * @description: 数据库检测实现类
 */
public class PostgreDetector implements DatabaseDetector {

    /**
     * Error messages from every check on this instance; it is not cleared between calls, so a
     * second call on the same object also returns the messages of the first.
     */
    List<String> errorParameter = new ArrayList<>();
    /**
     * Returned under the "warning" key next to the error list; no check here adds to it.
     */
    List<String> warningParameter = new ArrayList<>();

    /**
     * @return: MethodResultDTO<Map < String, List < String>>,获取错误值和警告值参数的错误信息
     * @description: 参数方式检测数据库
     */
    @Override
    public MethodResultDTO<Map<String, List<String>>> parameterDetect() {
        // Each map is read for a "connection" (a java.sql.Connection) and an "address" string;
        // later steps also read "dbName".
        List<Map<String, Object>> eteamsConnection = DatabaseDetUtil.getInstanceConnections();
        // A null or empty list means no eteams database can be reached, so detection fails before
        // any check runs.
        if (CollectionUtils.isEmpty(eteamsConnection)) {
            throw new ApiException(ApiErrorCode.Internal.DB_INTERNAL_ERROR, new Object[]{"获取eteams数据库连接失败"});
        }
        // checkArgs runs once per eteams connection and only here, before the e10 connections are
        // fetched and merged, so e10 databases never get the parameter check.
        eteamsConnection.forEach(map -> {
            String address = "";
            try {
                Connection connection = (Connection) map.get("connection");
                address = (String) map.get("address");
                Statement statement = connection.createStatement();
                checkArgs(address, statement);
            } catch (Exception e) {
                // Only the eteams connections are closed here because the e10 list has not been
                // fetched yet; the rethrown exception stops forEach, so the remaining connections
                // are not checked.
                LoggerUtil.writeErrorLog(e, "检验{}数据库失败", address);
                SharedUtility.closeConnections(eteamsConnection);
                throw new RuntimeException("检验数据库发生异常", e);
            }
        });
        // Connections for the other databases are fetched only after every eteams check has
        // passed.
        List<Map<String, Object>> e10Connection = DatabaseDetUtil.getAllDatabaseInfos();

        // Eteams entries come first in the merged list, so their databases are checked before the
        // e10 ones.
        List<Map<String, Object>> allConnection = new ArrayList<>();
        allConnection.addAll(eteamsConnection);
        allConnection.addAll(e10Connection);
        allConnection.forEach(map -> {
            String address = "", dbName = "";
            try {
                Connection connection = (Connection) map.get("connection");
                address = (String) map.get("address");
                dbName = (String) map.get("dbName");
                // When the map carries no database name, it is read from the connection so that
                // messages can still name the database.
                if (StrUtil.isEmpty(dbName)) {
                    dbName = DbNameUtil.getDatabaseName(connection);
                }
                // One Statement is shared by all four checks; a SQLException in checkDbEncoding
                // aborts the run, while the other three record the failure as an error message and
                // carry on.
                Statement statement = connection.createStatement();
                checkDbEncoding(dbName, address, statement);
                checkSchemaCount(dbName, address, statement);
                checkPathCount(dbName, address, statement);
                checkCast(dbName, address, statement);
            } catch (Exception e) {
                // Any exception from one database closes every merged connection and ends the
                // loop, so the databases after it are not checked.
                LoggerUtil.writeErrorLog(e, "检验{}/{}数据库实例失败", address, dbName);
                SharedUtility.closeConnections(allConnection);
                throw new RuntimeException("检验数据库发生异常", e);
            }
        });
        // Without an exception, connections are closed only after every database has been
        // checked. Closing them earlier would break the statements that are still in use.
        SharedUtility.closeConnections(allConnection);
        // The two instance lists go into the result map as they are, not copies, so later calls
        // that add to them also change maps returned earlier.
        Map<String, List<String>> resultMap = new HashMap<>();
        resultMap.put("error", errorParameter);
        resultMap.put("warning", warningParameter);
        // Warnings never affect the outcome: the run passes when the error list is empty, whatever
        // the warning list holds.
        if (CollectionUtils.isEmpty(errorParameter)) {
            return MethodResultDTO.buildSuccess("数据库校验通过！", resultMap);
        }
        return MethodResultDTO.buildFailed("数据库校验不通过！", resultMap);
    }

    /**
     * @param e10Connection
     * @param eteamsConnection
     * @return: MethodResultDTO<Map < String, List < String>>,获取错误值和警告值参数的错误信息
     * @description: 参数方式检测数据库
     */
    @Override
    public MethodResultDTO<Map<String, List<String>>> parameterDetect(
            List<Map<String, Object>> e10Connection, List<Map<String, Object>> eteamsConnection) {
        // The caller supplies both lists; only an empty eteams list is rejected, while the e10
        // list is used even when it is empty.
        if (CollectionUtils.isEmpty(eteamsConnection)) {
            throw new ApiException(ApiErrorCode.Internal.DB_INTERNAL_ERROR, new Object[]{"没有查到需要检测的数据库"});
        }
        // Same parameter check as the no-argument variant, run on each caller-supplied eteams
        // connection before the merged checks.
        eteamsConnection.forEach(map -> {
            String address = "";
            try {
                Connection connection = (Connection) map.get("connection");
                address = (String) map.get("address");
                Statement statement = connection.createStatement();
                checkArgs(address, statement);
            } catch (Exception e) {
                LoggerUtil.writeErrorLog(e, "检验{}数据库失败", address);
                // Both caller-supplied lists are closed on failure, because here the e10
                // connections are already open.
                SharedUtility.closeConnections(eteamsConnection);
                SharedUtility.closeConnections(e10Connection);
                throw new RuntimeException("检验数据库发生异常", e);
            }
        });

        // Eteams and e10 entries are merged in that order; the maps may also carry a "taskId",
        // which is used only for the schema-rights check.
        List<Map<String, Object>> allConnection = new ArrayList<>();
        allConnection.addAll(eteamsConnection);
        allConnection.addAll(e10Connection);
        allConnection.forEach(map -> {
            String address = "", dbName = "", taskId = "";
            try {
                Connection connection = (Connection) map.get("connection");
                address = (String) map.get("address");
                dbName = (String) map.get("dbName");
                if (StrUtil.isEmpty(dbName)) {
                    dbName = DbNameUtil.getDatabaseName(connection);
                }
                // A missing taskId is left null here; checkEteamsRight then falls back to the task
                // id of the last successful install.
                taskId = (String) map.get("taskId");
                Statement statement = connection.createStatement();
                checkDbEncoding(dbName, address, statement);
                checkSchemaCount(dbName, address, statement);
                checkPathCount(dbName, address, statement);
                // The schema-rights check runs only in this variant, between the search-path and
                // cast checks, and it uses the Connection itself because it needs a bound
                // parameter.
                checkEteamsRight(dbName, address, connection, taskId);
                checkCast(dbName, address, statement);
            } catch (Exception e) {
                LoggerUtil.writeErrorLog(e, "检验{}/{}数据库实例失败", address, dbName);
                SharedUtility.closeConnections(allConnection);
                throw new RuntimeException("检验数据库发生异常", e);
            }
        });
        // As in the no-argument variant, connections stay open until every database has been
        // checked.
        SharedUtility.closeConnections(allConnection);
        Map<String, List<String>> resultMap = new HashMap<>();
        resultMap.put("error", errorParameter);
        resultMap.put("warning", warningParameter);
        // Success depends only on the shared error list, which may still hold errors from earlier
        // calls on this instance.
        if (CollectionUtils.isEmpty(errorParameter)) {
            return MethodResultDTO.buildSuccess("数据库校验通过！", resultMap);
        }
        return MethodResultDTO.buildFailed("数据库校验不通过！", resultMap);
    }

    /**
     * @param dbName
     * @param address
     * @param statement
     * @return: void
     * @description: 检验数据库字符集配置
     */
    private void checkDbEncoding(String dbName, String address, Statement statement) throws SQLException {
        // The query text comes from the "postgresql" query configuration; its result must have a
        // column named db_encoding.
        String dbEncodingSql = DatabaseQueryConfigLoader.getConfigValue(
                "postgresql", "postgres.check.dbEncoding");
        ResultSet resultSet = statement.executeQuery(dbEncodingSql);
        while (resultSet.next()) {
            String dbEncoding = resultSet.getString("db_encoding");
            // The value is compared with the literal "utf8", ignoring case, so "UTF8" passes; the
            // expected value named in the message is read separately from the ".required" key.
            if (!"utf8".equalsIgnoreCase(dbEncoding)) {
                // 字符集配置不符合要求
                errorParameter.add("数据库,字符集配置不符合要求," + address + "/" + dbName + ":db_encoding 配置应该为 "
                        + DatabaseQueryConfigLoader.getConfigValue("postgresql",
                        "postgres.check.dbEncoding.required"));
            }
        }
    }

    /**
     * @param address
     * @param statement
     * @return: void
     * @description: 检验数据库参数配置
     */
    private void checkArgs(String address, Statement statement) throws SQLException {
        // The first configured statement is executed without reading a result, and only then is
        // the query run, so the query can rely on whatever that statement sets up.
        String createFunctionSql =
                DatabaseQueryConfigLoader.getConfigValue("postgresql",
                        "postgres.check.args");
        String querySql = DatabaseQueryConfigLoader.getConfigValue("postgresql",
                "postgres.check.args.query");
        // Any SQLException from either statement propagates to the caller, which closes the
        // connections and aborts detection.
        statement.execute(createFunctionSql);
        ResultSet resultSet = statement.executeQuery(querySql);
        while (resultSet.next()) {
            String args_status = resultSet.getString("args_status");
            String args_name = resultSet.getString("args_name");
            String args_note = resultSet.getString("args_note");
            // Each row is one parameter; a status of "1" marks it as failing, and its name and
            // note go into the message together with the connection address.
            if (args_status.equalsIgnoreCase("1")) {
                errorParameter.add("数据库," + args_name + "配置不符合要求," + args_note + "  url=" + address);
            }
        }
    }

    /**
     * @param dbName
     * @param address
     * @param statement
     * @return: void
     * @description: 校验当前库下是否有同用户名的模式名
     */
    private void checkSchemaCount(String dbName, String address, Statement statement) {

        // Counts the schemas whose name equals the connecting user's name; anything other than
        // exactly 1 is recorded as an error.
        String sql = "select count(nspname) as schema_count from pg_namespace where nspname=current_user;";
        LogUtil.writeLog("checkDbProp", "", "");
        LogUtil.writeLog("checkDbProp", "", "开始校验当前库下是否有同用户名的模式名，sql=" + sql);

        ResultSet paramResult = null;
        try {
            paramResult = statement.executeQuery(sql);
            while (paramResult.next()) {
                String paramValue = paramResult.getString("schema_count");
                int schemaCount = Integer.parseInt(paramValue);
                LogUtil.writeLog("checkDbProp", "", "执行结果，schema_count=" + schemaCount);
                // For example, when user app connects to a database with no schema named app, the
                // count is 0 and an error is recorded.
                if (schemaCount != 1) {
                    String msg = "校验当前库下是否有同用户名的模式名，dbName= " + dbName + "(" + address + ")不符合要求，" + sql +
                            " 当前值：" + schemaCount + "，要求值：1";
                    errorParameter.add(msg);
                    LogUtil.writeLog("checkDbProp", "", msg);
                }
            }
        } catch (SQLException e) {
            // A failed query is recorded as an error for this database instead of being thrown, so
            // the remaining checks still run.
            errorParameter.add("校验当前库下是否有同用户名的模式名，dbName= " + dbName + "(" + address + ")不符合要求，" + sql +
                    "执行发生异常，原因:" + e.getMessage());
            LogUtil.writeErrorLog("checkDbProp", "checkSchemaCount执行sql发生异常，原因：", e);
        }
    }

    /**
     * @param dbName
     * @param address
     * @param statement
     * @return: void
     * @description: 检查当前用户的搜索路径
     */
    private void checkPathCount(String dbName, String address, Statement statement) {
        // The join on pg_roles yields at most one row, for the current user, and it counts only
        // when search_path starts with that user's name; a user app with search_path "app, public"
        // gives 1 and passes, while "public" gives 0 and fails.
        String sql = "select count(rolname) as path_count from pg_settings join pg_roles on rolname = current_user " +
                "where name = 'search_path' and setting like current_user||'%';";
        LogUtil.writeLog("checkDbProp", "", "");
        LogUtil.writeLog("checkDbProp", "", "开始确认当前用户的搜索路径，sql=" + sql);
        ResultSet paramResult = null;
        try {
            paramResult = statement.executeQuery(sql);
            while (paramResult.next()) {
                String paramValue = paramResult.getString("path_count");
                int pathCount = Integer.parseInt(paramValue);
                LogUtil.writeLog("checkDbProp", "", "执行结果，pathCount=" + pathCount);
                if (pathCount != 1) {
                    String msg = "确认当前用户的搜索路径，dbName= " + dbName + "(" + address + ")不符合要求，" + sql +
                            " 当前值：" + pathCount + "，要求值：1";
                    errorParameter.add(msg);
                    LogUtil.writeLog("checkDbProp", "", msg);
                }
            }
        } catch (SQLException e) {
            // As in the schema check, an SQL failure becomes an error message, and detection goes
            // on to the next check.
            errorParameter.add("确认当前用户的搜索路径，dbName= " + dbName + "(" + address + ")不符合要求，"
                    + sql + "执行发生异常，原因:" + e.getMessage());
            LogUtil.writeErrorLog("checkDbProp", "checkPathCount执行sql发生异常，原因：", e);
        }
    }

    /**
     * @param dbName
     * @param address
     * @param conn
     * @param taskId
     * @return: void
     * @description: 确认当前用户是否有对eteams模式的使用权限
     */
    private void checkEteamsRight(String dbName, String address, Connection conn, String taskId) {

        // 配置为0时不校验
        String checkUserRight =
                PropUtil.getProperties(InstallConstant.CHECK_DB_PROP_PATH, "checkEteamsRight");
        // Setting checkEteamsRight to "0" in the check properties turns this check off; any other
        // value, or none, keeps it on.
        if ("0".equals(checkUserRight)) {
            return;
        }

        // Without a task id from the caller, the id of the last successful install task is used to
        // resolve the database name.
        if (StringUtils.isBlank(taskId)) {
            taskId = ServerInstallTaskManager.getInstance().getSuccessTaskId();
        }

        // Resolves the actual name of the eteams schema for that task and falls back to "eteams"
        // when nothing is found.
        String finalEteams = DBUtil.getFinalDB(taskId, "eteams");
        if (StringUtils.isBlank(finalEteams)) {
            finalEteams = "eteams";
        }

        // The schema name is passed as a bind parameter to has_schema_privilege, which returns
        // true when the current user may use the schema.
        String sql = "select has_schema_privilege(current_user, ?,'usage') as usage_privilege;";
        LogUtil.writeLog("checkDbProp", "", "");
        LogUtil.writeLog("checkDbProp", "", "开始确认当前用户是否有对eteams模式的使用权限，sql=" + sql);
        ResultSet paramResult = null;
        try {
            paramResult = JdbcUtil.executeQuery(conn, sql, finalEteams);
            while (paramResult.next()) {
                Boolean paramValue = (Boolean) paramResult.getObject("usage_privilege");
                LogUtil.writeLog("checkDbProp", "", "执行结果，paramValue=" + paramValue);
                // A null result counts as a failure too, so only an explicit true passes.
                if (paramValue == null || (!paramValue)) {
                    String msg = "确认当前用户是否有对eteams模式的使用权限，dbName= " +
                            dbName + "(" + address + ")不符合要求，" + sql + " 当前值：" + paramValue + "，要求值：true";
                    errorParameter.add(msg);
                    LogUtil.writeLog("checkDbProp", "", msg);
                }
            }
        } catch (SQLException e) {
            // Any SQL failure here is recorded as an error message rather than thrown.
            errorParameter.add("确认当前用户是否有对eteams模式的使用权限，dbName= " + dbName + "(" + address + ")不符合要求，"
                    + sql + "执行发生异常，原因:" + e.getMessage());
            LogUtil.writeErrorLog("checkDbProp", "checkEteamsQuery执行sql发生异常，原因：", e);
        }
    }

    /**
     * @param dbName
     * @param address
     * @param statement
     * @return: void
     * @description: 检测数据库强制类型转换是否有异常
     */
    private void checkCast(String dbName, String address, Statement statement) {
        // 配置为0时不校验
        String checkUserRight =
                PropUtil.getProperties(InstallConstant.CHECK_DB_PROP_PATH, "checkCast");
        // Setting checkCast to "0" in the check properties skips the cast check.
        if ("0".equals(checkUserRight)) {
            return;
        }

        // Lists the casts from character and text types to double precision, integer and numeric
        // whose formatted "source->target" name matches one of the fifteen names in the IN list.
        String sql = "SELECT concat(format_type(st.oid,NULL),'->',format_type(tt.oid,tt.typtypmod)) as name\n" +
                "FROM pg_cast ca\n" +
                "JOIN pg_type st ON st.oid=castsource\n" +
                "JOIN pg_namespace ns ON ns.oid=st.typnamespace\n" +
                "JOIN pg_type tt ON tt.oid=casttarget\n" +
                "JOIN pg_namespace nt ON nt.oid=tt.typnamespace\n" +
                "LEFT JOIN pg_proc pr ON pr.oid=castfunc\n" +
                "LEFT JOIN pg_namespace np ON np.oid=pr.pronamespace\n" +
                "LEFT OUTER JOIN pg_description des ON (des.objoid=ca.oid AND des.objsubid=0 " +
                "AND des.classoid='pg_cast'::regclass)\n" +
                "WHERE concat(format_type(st.oid,NULL),'->',format_type(tt.oid,tt.typtypmod)) in\n" +
                "('bpchar->double precision',\n" +
                "'bpchar->integer',\n" +
                "'bpchar->numeric',\n" +
                "'character->double precision',\n" +
                "'character->integer',\n" +
                "'character->numeric',\n" +
                "'text->double precision',\n" +
                "'text->integer',\n" +
                "'text->numeric',\n" +
                "'character varying->double precision',\n" +
                "'character varying->integer',\n" +
                "'character varying->numeric',\n" +
                "'varchar->double precision',\n" +
                "'varchar->integer',\n" +
                "'varchar->numeric')\n" +
                "ORDER BY st.typname, tt.typname;";
        LogUtil.writeLog("checkDbProp", "", "");
        LogUtil.writeLog("checkDbProp", "", "开始验证cast，sql=" + sql);
        ResultSet paramResult = null;
        try {
            paramResult = statement.executeQuery(sql);
            // The names are collected before counting so that the error message can show every
            // matching cast.
            List<String> result = new ArrayList<>();
            while (paramResult.next()) {
                String paramValue = paramResult.getString("name");
                result.add(paramValue);
            }
            LogUtil.writeLog("checkDbProp", "", "执行结果，paramValue=" + String.join(",", result));
            // The check passes only with exactly 9 matching casts; 8 or 10 rows, for example, add
            // an error that lists the names found.
            if (result.size() != 9) {
                errorParameter.add("检测cast，dbName= " + dbName + "(" + address + ")不符合要求，" + sql +
                        "执行结果为" + String.join(",", result) + "不是9条结果");
            }
        } catch (SQLException e) {
            // A query failure is reported under the same "检测cast" heading as a wrong row count.
            errorParameter.add("检测cast，dbName= " + dbName + "(" + address + ")不符合要求，" + sql +
                    "执行发生异常，原因:" + e.getMessage());
            LogUtil.writeErrorLog("checkDbProp", "checkEteamsQuery执行sql发生异常，原因：", e);
        }
    }
}
