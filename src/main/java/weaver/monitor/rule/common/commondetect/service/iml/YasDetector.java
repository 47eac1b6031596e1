/*
 * Checks the yas database's configuration parameters and reports them as a MethodResultDTO whose
 * data maps "error" and "warning" to message lists. Each parameterDetect form runs the configured
 * check query on every eteams connection through checkArgs, which appends a message for each row
 * not marked 符合要求. It then walks the eteams and e10 connections together to resolve a database
 * name for each, closes all of them and builds the result. Messages collect in two instance lists
 * that both forms share and that nothing in this class clears, so one instance reports everything
 * found since it was created.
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

import org.springframework.util.CollectionUtils;

import weaver.monitor.exception.ApiErrorCode;
import weaver.monitor.exception.ApiException;
import weaver.monitor.rule.common.commondetect.config.DatabaseQueryConfigLoader;
import weaver.monitor.rule.common.commondetect.response.MethodResultDTO;
import weaver.monitor.rule.common.commondetect.service.DatabaseDetector;
import weaver.monitor.rule.common.commondetect.util.DatabaseDetUtil;
import weaver.monitor.rule.common.commondetect.util.SharedUtility;
import weaver.monitor.rule.common.util.DbNameUtil;
import weaver.monitor.rule.common.util.LoggerUtil;

public class YasDetector implements DatabaseDetector {

    /**
     * Holds one message per failing parameter row from checkArgs; each starts with "数据库," so the
     * public-detect formatter can split off its type.
     */
    List<String> errorParameter = new ArrayList<>();
    /**
     * Returned under "warning"; no method in this class adds to it.
     */
    List<String> warningParameter = new ArrayList<>();


    @Override
    public MethodResultDTO<Map<String, List<String>>> parameterDetect() {
        List<Map<String, Object>> eteamsConnection = DatabaseDetUtil.getInstanceConnections();
        // A null or empty list stops the check with an ApiException before any connection is used.
        if (CollectionUtils.isEmpty(eteamsConnection)) {
            throw new ApiException(ApiErrorCode.Internal.DB_INTERNAL_ERROR, "没有查到需要检测的eteams数据库");
        }
        // The first connection that fails is logged and rethrown. Later connections are then not
        // checked, and the eteams connections are closed before the rethrow.
        eteamsConnection.forEach(map -> {
            String address = "";
            try {
                // Each map must hold a Connection under "connection" and its address under
                // "address"; the error log below names that address.
                Connection connection = (Connection) map.get("connection");
                address = (String) map.get("address");
                Statement statement = connection.createStatement();
                checkArgs(address, statement);
            } catch (Exception e) {
                LoggerUtil.writeErrorLog(e, "检验{}数据库失败", address);
                SharedUtility.closeConnections(eteamsConnection);
                throw new RuntimeException("检验数据库发生异常", e);
            }
        });
        // e10 databases are fetched only after every eteams check has passed; eteams entries come
        // first, so the close at the end covers both groups.
        List<Map<String, Object>> e10Connection = DatabaseDetUtil.getAllDatabaseInfos();
        List<Map<String, Object>> allConnection = new ArrayList<>();
        allConnection.addAll(eteamsConnection);
        allConnection.addAll(e10Connection);
        allConnection.forEach(map -> {
            String address = "";
            String dbName = "";
            try {
                Connection connection = (Connection) map.get("connection");
                address = (String) map.get("address");
                dbName = (String) map.get("dbName");
                // When the map has no dbName, the name is read from the connection itself; a
                // failure is logged with the address and name read so far, all connections are
                // closed, and the run stops.
                if (StrUtil.isEmpty(dbName)) {
                    dbName = DbNameUtil.getDatabaseName(connection);
                }
                Statement statement = connection.createStatement();

            } catch (Exception e) {
                LoggerUtil.writeErrorLog(e, "检验{}/{}数据库实例失败", address, dbName);
                SharedUtility.closeConnections(allConnection);
                throw new RuntimeException("检验数据库发生异常", e);
            }
        });
        SharedUtility.closeConnections(allConnection);
        // When there is any error, the result holds only the de-duplicated "error" list with the
        // failure message, and warnings are left out.
        if (!CollectionUtils.isEmpty(errorParameter)) {
            Map<String, List<String>> resultMap = new HashMap<>();
            resultMap.put("error", SharedUtility.removeDuplicate(errorParameter));
            return MethodResultDTO.buildFailed("数据库校验不通过", resultMap);
        }
        // Here the error list is empty, so the map pairs an empty "error" list with the
        // de-duplicated warnings.
        Map<String, List<String>> resultMap = new HashMap<>();
        resultMap.put("error", SharedUtility.removeDuplicate(errorParameter));
        resultMap.put("warning", SharedUtility.removeDuplicate(warningParameter));
        if (CollectionUtils.isEmpty(errorParameter)) {
            return MethodResultDTO.buildSuccess("数据库校验通过！", resultMap);
        }
        return MethodResultDTO.buildFailed("数据库校验不通过！", resultMap);
    }

    /**
     * Runs the same checks on connections the caller supplies. Unlike the no-argument form, a
     * failure does not close them, and both lists are returned as they are, without
     * de-duplication.
     */
    @Override
    public MethodResultDTO<Map<String, List<String>>> parameterDetect(List<Map<String, Object>> e10Connection, List<Map<String, Object>> eteamsConnection) {
        if (CollectionUtils.isEmpty(eteamsConnection)) {
            throw new ApiException(ApiErrorCode.Internal.DB_INTERNAL_ERROR, "没有查到需要检测的eteams数据库");
        }
        eteamsConnection.forEach(map -> {
            String address = "";
            try {
                Connection connection = (Connection) map.get("connection");
                address = (String) map.get("address");
                Statement statement = connection.createStatement();
                checkArgs(address, statement);
            } catch (Exception e) {
                LoggerUtil.writeErrorLog(e, "检验{}数据库失败", address);
                throw new RuntimeException("检验数据库发生异常", e);
            }
        });
        List<Map<String, Object>> allConnection = new ArrayList<>();
        allConnection.addAll(eteamsConnection);
        allConnection.addAll(e10Connection);
        allConnection.forEach(map -> {
            String address = "";
            String dbName = "";
            String taskId = "";
            try {
                Connection connection = (Connection) map.get("connection");
                address = (String) map.get("address");
                dbName = (String) map.get("dbName");
                if (StrUtil.isEmpty(dbName)) {
                    dbName = DbNameUtil.getDatabaseName(connection);
                }
                taskId = (String) map.get("taskId");
                Statement statement = connection.createStatement();

            } catch (Exception e) {
                LoggerUtil.writeErrorLog(e, "检验{}/{}数据库实例失败", address, dbName);
                throw new RuntimeException("检验数据库发生异常", e);
            }
        });
        SharedUtility.closeConnections(allConnection);
        Map<String, List<String>> resultMap = new HashMap<>();
        resultMap.put("error", errorParameter);
        resultMap.put("warning", warningParameter);
        if (CollectionUtils.isEmpty(errorParameter)) {
            return MethodResultDTO.buildSuccess("数据库校验通过！", resultMap);
        }
        return MethodResultDTO.buildFailed("数据库校验不通过！", resultMap);
    }


    /**
     * Runs the SQL stored under the "yas" / "check.args" config key and reads the columns 参数名,
     * 当前值, 要求值 and MESSAGE from each row. A row passes only when MESSAGE equals 符合要求, ignoring
     * case; any other value, null included, adds an error. Example: parameter P, address
     * host:1688, current 10 and required 20 give "数据库,配置参数P(host:1688)不符合要求，P 当前值：10，要求值：20".
     */
    private void checkArgs(String address, Statement statement) throws SQLException {
        String createFunctionSql = DatabaseQueryConfigLoader.getConfigValue("yas", "check.args");
        ResultSet Result = statement.executeQuery(createFunctionSql);
        while (Result.next()) {
            String paramName = Result.getString("参数名");
            String currentValue = Result.getString("当前值");
            String requireValue = Result.getString("要求值");
            String message = Result.getString("MESSAGE");
            if (!"符合要求".equalsIgnoreCase(message)) {
                errorParameter.add("数据库,配置参数" + paramName + "(" + address + ")不符合要求，" + paramName + " 当前值：" + currentValue + "，要求值：" + requireValue);
            }
        }
    }


}
