/*
 * Checks whether Oracle databases meet installation requirements and reports each shortfall as a
 * text message. Each parameterDetect first runs instance-level checks (PROCESSES and version) on
 * the eteams connections. It then runs per-database checks (character set, system privileges,
 * roles and the V_$DATABASE grant) on the eteams connections together with the other connections.
 * The queries for the instance checks and the character-set check come from
 * DatabaseQueryConfigLoader. Every check appends to shared instance lists instead of returning a
 * value, so the verdict depends only on whether the error list is empty after both passes.
 */
package weaver.monitor.rule.common.commondetect.service.iml;

import cn.hutool.core.util.StrUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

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

public class OracleDetector implements DatabaseDetector {

    /**
     * Both lists are shared by every check method and are read at the end of parameterDetect. They
     * are not cleared between calls, so messages from an earlier call on the same instance stay in
     * them.
     */
    List<String> errorParameter = new ArrayList<>();
    List<String> warningParameter = new ArrayList<>();

    /**
     * Finds its own connections. It throws if there are no eteams connections. The result is
     * failed whenever any error was collected, and in that case the map holds only the
     * deduplicated "error" list.
     */
    @Override
    public MethodResultDTO<Map<String, List<String>>> parameterDetect() {
        List<Map<String, Object>> eteamsConnection = DatabaseDetUtil.getInstanceConnections();
        if (CollectionUtils.isEmpty(eteamsConnection)) {
            throw new ApiException(ApiErrorCode.Internal.DB_INTERNAL_ERROR, "没有查到需要检测的eteams数据库");
        }

        // A checked SQLException cannot leave a forEach lambda, so any failure is wrapped in a
        // RuntimeException and stops the whole run. Before that, the eteams connections are closed
        // here, because this pass runs outside the try/finally below.
        eteamsConnection.forEach(map -> {
            String address = "";
            try {
                Connection connection = (Connection) map.get("connection");
                address = (String) map.get("address");
                Statement statement = connection.createStatement();
                processesCheck(address, statement);
                versionCheck(address, statement);
            } catch (Exception e) {
                LoggerUtil.writeErrorLog(e, "检验{}数据库失败", address);
                SharedUtility.closeConnections(eteamsConnection);
                throw new RuntimeException("检验数据库发生异常", e);
            }
        });



        // The per-database pass covers the eteams connections plus every other configured
        // database. The eteams entries therefore get both the instance checks and the database
        // checks.
        List<Map<String, Object>> e10Connection = DatabaseDetUtil.getAllDatabaseInfos();
        List<Map<String, Object>> allConnection = new ArrayList<>();
        allConnection.addAll(eteamsConnection);
        allConnection.addAll(e10Connection);
        try {
        allConnection.forEach(map -> {
            String address = "";
            String dbName = "";
            try {
                Connection connection = (Connection) map.get("connection");
                address = (String) map.get("address");
                dbName = (String) map.get("dbName");
                // The map may carry no dbName. In that case it is read from the connection,
                // because the privilege queries use it, upper-cased, as the grantee.
                if (StrUtil.isEmpty(dbName)) {
                    dbName = DbNameUtil.getDatabaseName(connection);
                }
                Statement statement = connection.createStatement();
                defaultCharacterCheck(address, statement);
                // An empty taskId makes checkUserRight resolve the eteams database name without a
                // task.
                checkUserRight(address, connection, dbName, "");
                checkUserRole(address, connection, dbName);
                checkTabPrivs(address, connection, dbName);
            } catch (Exception e) {
                LoggerUtil.writeErrorLog(e, "检验{}/{}数据库实例失败", address,dbName);
                throw new RuntimeException("检验数据库发生异常", e);
            }
        });
        } finally {
            SharedUtility.closeConnections(allConnection);
        }
        // Success needs an empty error list. Duplicates are removed because the same shortfall can
        // be reported once per connection that shares an instance or user.
        if (!CollectionUtils.isEmpty(errorParameter)) {
            Map<String,List<String>> resultMap = new HashMap<>();
            resultMap.put("error", SharedUtility.removeDuplicate(errorParameter));
            return MethodResultDTO.buildFailed("数据库校验不通过",resultMap);
        }
        Map<String,List<String>> resultMap = new HashMap<>();
        resultMap.put("error", SharedUtility.removeDuplicate(errorParameter));
        resultMap.put("warning", SharedUtility.removeDuplicate(warningParameter));
        if(CollectionUtils.isEmpty(errorParameter)) {
            return MethodResultDTO.buildSuccess("数据库校验通过！",resultMap);
        } else {
            return MethodResultDTO.buildFailed("数据库校验不通过！",resultMap);
        }
    }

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
                processesCheck(address, statement);
                versionCheck(address, statement);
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
                    // The taskId decides which database name counts as the eteams database in
                    // checkUserRight.
                    taskId = (String) map.get("taskId");
                    Statement statement = connection.createStatement();
                    defaultCharacterCheck(address, statement);
                    checkUserRight(address, connection, dbName, taskId);
                    checkUserRole(address, connection, dbName);
                    checkTabPrivs(address, connection, dbName);
                } catch (Exception e) {
                    LoggerUtil.writeErrorLog(e, "检验{}/{}数据库实例失败", address, dbName);
                    throw new RuntimeException("检验数据库发生异常", e);
                }
            });
            // Connections are closed only after the loop has finished normally.
            SharedUtility.closeConnections(allConnection);
            Map<String, List<String>> resultMap = new HashMap<>();
            resultMap.put("error", errorParameter);
            resultMap.put("warning", warningParameter);
            if (CollectionUtils.isEmpty(errorParameter)) {
                return MethodResultDTO.buildSuccess("数据库校验通过！", resultMap);
            } else {
                return MethodResultDTO.buildFailed("数据库校验不通过！", resultMap);
            }
        }


    /**
     * The configured query must return a VER column. Any row whose value is not "ok" (in any case)
     * adds one version error for this address.
     */
    private void versionCheck(String address, Statement statement) throws SQLException {
        String sql = DatabaseQueryConfigLoader.getConfigValue("oracle", "oracle.version.check");
        ResultSet result = statement.executeQuery(sql);
        while (result.next()){
            String version = result.getString("VER");
            if(!"ok".equalsIgnoreCase(version)){
                errorParameter.add("数据库,Oracle 数据库版本不符合要求," + address + ":Oracle 数据库版本应该为 11.2.0.4 及以上");
            }
        }
    }

    /**
     * Each row of the configured query is one verdict. CHECK_RESULT holds the pass marker string,
     * and CHECK_VALUE is copied into the error text when the row does not pass.
     */
    private void processesCheck(String address, Statement statement) throws SQLException {
        String sql = DatabaseQueryConfigLoader.getConfigValue("oracle", "oracle.processes.check");
        ResultSet processesResult = statement.executeQuery(sql);
        while (processesResult.next()) {
            String value = processesResult.getString("CHECK_RESULT");
            String message = processesResult.getString("CHECK_VALUE");
            if(!"检查通过".equalsIgnoreCase(value)){
                errorParameter.add("数据库,Oracle PROCESSES 配置不符合要求," + address + ":" + message);
            }
        }
    }

    private void defaultCharacterCheck(String address, Statement statement) throws SQLException {
        String sql = DatabaseQueryConfigLoader.getConfigValue("oracle", "oracle.character.check");
        ResultSet defaultCharacterResult = statement.executeQuery(sql);

        while (defaultCharacterResult.next()) {
            String value = defaultCharacterResult.getString("VALUE");
            // The required charset comes from configuration and defaults to AL32UTF8. For example,
            // a VALUE of ZHS16GBK against the default adds an error naming AL32UTF8.
            String requiredCharset = DatabaseQueryConfigLoader.getConfigValue("oracle", "character.required", "AL32UTF8");
            if (!requiredCharset.equalsIgnoreCase(value)) {
                errorParameter.add("数据库,Oracle 字符集配置不符合要求," + address + ":字符集应该为 " + requiredCharset);
            }
        }
    }

    private void checkUserRight(String address, Connection conn, String dbName, String taskId) {
        // Setting the checkUserRight property to "0" skips this check. The role and table-grant
        // checks read the same property, so one setting turns off all three.
        String checkUserRight = PropUtil.getProperties(InstallConstant.CHECK_DB_PROP_PATH, "checkUserRight");
        if("0".equals(checkUserRight)) {
            return;
        }
        // The Oracle user is taken to have the same name as the database, so the grantee bound
        // below is dbName in upper case.
        String sql = "select privilege from dba_sys_privs where grantee= ?";
        LogUtil.writeLog("checkDbProp", "", "");
        LogUtil.writeLog("checkDbProp", "", "开始验证用户的权限,dbName=" + dbName + "，sql=" + sql);
        ResultSet paramResult = null;
        String[] right = {"SELECT ANY TABLE","CREATE VIEW"};
        // the eteams database user only needs CREATE VIEW
        if(dbName.equalsIgnoreCase(DBUtil.getFinalDB(taskId,"eteams"))){
            right = new String[]{"CREATE VIEW"};
        }
        // Required privileges must all appear among the granted ones. Extra grants are ignored.
        List<String> rightList = Arrays.stream(right).collect(Collectors.toList());
        try {
            if (StringUtils.isBlank(taskId)) {
                taskId = ServerInstallTaskManager.getInstance().getSuccessTaskId();
            }
            // A blank taskId is first replaced with the id of the last successful task.
            paramResult = JdbcUtil.executeQuery(conn, sql, dbName.toUpperCase());
            List<String> getRightList = new ArrayList<>();
            while (paramResult.next()) {
                String paramValue = paramResult.getString("PRIVILEGE");
                LogUtil.writeLog("checkDbProp", "", "执行结果，paramValue=" + paramValue);
                if (StringUtils.isBlank(paramValue)) {
                    errorParameter.add("用户权限检测，dbName= " + dbName + "(" + address + ")不符合要求，获取到的值为空");
                }
                getRightList.add(paramValue.toUpperCase());
            }
            // Example: for a non-eteams user granted CREATE VIEW and CREATE SESSION, SELECT ANY
            // TABLE is missing, so one error lists both the granted and the required privileges.
            if (!getRightList.containsAll(rightList)) {
                errorParameter.add("用户权限检测，dbName= " + dbName + "(" + address + ")不符合要求，获取到的值为"+String.join(",",getRightList)+"，要求的值为：" + String.join(",",rightList));
            }
        } catch (SQLException e) {
            LogUtil.writeErrorLog("checkDbProp", "checkUserRight执行sql发生异常，原因：", e);
            errorParameter.add("checkUserRight发生异常，dbName= " + dbName + "(" + address + ")，原因：" + e.getMessage());
        }
    }
    private void checkUserRole(String address, Connection conn, String dbName) {
        String checkUserRight = PropUtil.getProperties(InstallConstant.CHECK_DB_PROP_PATH, "checkUserRight");
        if("0".equals(checkUserRight)) {
            return;
        }
        String sql = "select granted_role from dba_role_privs where grantee=?";
        LogUtil.writeLog("checkDbProp", "", "");
        LogUtil.writeLog("checkDbProp", "", "开始验证用户的角色,dbName=" + dbName + "，sql=" + sql);
        ResultSet paramResult = null;
        // either role set is accepted
        String[] role = {"CONNECT", "RESOURCE", "SELECT_CATALOG_ROLE"};
        String[] role2 = {"CONNECT", "RESOURCE", "DATAPUMP_EXP_FULL_DATABASE"};
        List<String> roleList = Arrays.stream(role).collect(Collectors.toList());
        List<String> roleList2 = Arrays.stream(role2).collect(Collectors.toList());
        try {
            paramResult = JdbcUtil.executeQuery(conn, sql, dbName.toUpperCase());
            List<String> getRoleList = new ArrayList<>();
            while (paramResult.next()) {
                String paramValue = paramResult.getString("granted_role");
                LogUtil.writeLog("checkDbProp", "", "执行结果，paramValue=" + paramValue);
                if (StringUtils.isBlank(paramValue)) {
                    errorParameter.add("用户角色检测，dbName= " + dbName + "(" + address + ")不符合要求，获取到的值为空");
                }
                getRoleList.add(paramValue);
            }
            // Passes if either set is fully granted. For example, CONNECT, RESOURCE and
            // DATAPUMP_EXP_FULL_DATABASE pass through the second set, while CONNECT and RESOURCE
            // alone fail. Role names are compared as returned, without case folding, and the
            // message names only the first set.
            if (!getRoleList.containsAll(roleList) && !getRoleList.containsAll(roleList2)) {
                errorParameter.add("用户角色检测，dbName= " + dbName + "(" + address + ")不符合要求，获取到的值为"+String.join(",",getRoleList)+"，要求的值为：" + String.join(",",roleList));
            }
        } catch (SQLException e) {
            LogUtil.writeErrorLog("checkDbProp", "checkUserRole执行sql发生异常，原因：", e);
            errorParameter.add("checkRole发生异常，dbName= " + dbName + "(" + address + ")，原因：" + e.getMessage());
        }
    }
    private void checkTabPrivs(String address, Connection conn, String dbName) {
        String checkUserRight = PropUtil.getProperties(InstallConstant.CHECK_DB_PROP_PATH, "checkUserRight");
        if("0".equals(checkUserRight)) {
            return;
        }
        // Looks for a direct grant on V_$DATABASE to this user. Grants that reach the user only
        // through a role are not matched by this query.
        String sql = "select grantee from dba_tab_privs where table_name='V_$DATABASE'and grantee=?";
        LogUtil.writeLog("checkDbProp", "", "");
        LogUtil.writeLog("checkDbProp", "", "开始检测dba_tab_privs,dbName=" + dbName + "，sql=" + sql);
        ResultSet paramResult = null;
        try {
            paramResult = JdbcUtil.executeQuery(conn, sql, dbName.toUpperCase());
            // With no matching row the user has no such grant, so the check records an error and
            // stops.
            if (!paramResult.next()) {
                errorParameter.add("dba_tab_privs检测，dbName= " + dbName + "(" + address + ")不符合要求，获取到的值为空");
                return;
            }
            // The first row was already consumed by the next() call above, so this loop checks
            // only the later rows for a blank grantee.
            while (paramResult.next()) {
                String paramValue = paramResult.getString("grantee");
                LogUtil.writeLog("checkDbProp", "", "执行结果，paramValue=" + paramValue);
                if (StringUtils.isBlank(paramValue)) {
                    errorParameter.add("dba_tab_privs检测，dbName= " + dbName + "(" + address + ")不符合要求，获取到的值为空");
                }
            }
        } catch (SQLException e) {
            LogUtil.writeErrorLog("checkDbProp", "checkTabPrivs执行sql发生异常，原因：", e);
            errorParameter.add("dba_tab_privs检测异常，dbName= " + dbName + "(" + address + ")，原因：" + e.getMessage());
        }
    }
}
