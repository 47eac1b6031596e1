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

/**
 * 按配置的查询语句检测数据库参数的检测器的共同流程：实例级的检测只在公共库（eteams）连接上做，
 * 库级的检测在公共库和各服务库上都做；不符合要求的说明收进 errorParameter、warningParameter。
 * 查询语句取自 databaseQuery/&lt;configType&gt;.properties，没有时取 fallbackType 的。
 */
abstract class ParamQueryDetector implements DatabaseDetector {

    List<String> errorParameter = new ArrayList<>();
    List<String> warningParameter = new ArrayList<>();

    private final String configType;
    private final String fallbackType;

    ParamQueryDetector(String configType, String fallbackType) {
        this.configType = configType;
        this.fallbackType = fallbackType;
    }

    /**
     * 实例级检测（公共库连接）
     */
    abstract void checkInstance(String address, Statement statement) throws SQLException;

    /**
     * 库级检测（每个库）
     */
    abstract void checkDatabase(String address, String dbName, Statement statement) throws SQLException;

    @Override
    public MethodResultDTO<Map<String, List<String>>> parameterDetect() {
        List<Map<String, Object>> eteamsConnection = DatabaseDetUtil.getInstanceConnections();
        if (CollectionUtils.isEmpty(eteamsConnection)) {
            throw new ApiException(ApiErrorCode.Internal.DB_INTERNAL_ERROR, "没有查到需要检测的eteams数据库");
        }
        return detect(DatabaseDetUtil.getAllDatabaseInfos(), eteamsConnection);
    }

    @Override
    public MethodResultDTO<Map<String, List<String>>> parameterDetect(List<Map<String, Object>> e10Connection, List<Map<String, Object>> eteamsConnection) {
        if (CollectionUtils.isEmpty(eteamsConnection)) {
            throw new ApiException(ApiErrorCode.Internal.DB_INTERNAL_ERROR, "没有查到需要检测的eteams数据库");
        }
        return detect(e10Connection, eteamsConnection);
    }

    private MethodResultDTO<Map<String, List<String>>> detect(List<Map<String, Object>> e10Connection, List<Map<String, Object>> eteamsConnection) {
        List<Map<String, Object>> allConnection = new ArrayList<>();
        allConnection.addAll(eteamsConnection);
        allConnection.addAll(e10Connection);
        eteamsConnection.forEach(map -> {
            String address = "";
            try {
                Connection connection = (Connection) map.get("connection");
                address = (String) map.get("address");
                checkInstance(address, connection.createStatement());
            } catch (Exception e) {
                LoggerUtil.writeErrorLog(e, "检验{}数据库失败", address);
                SharedUtility.closeConnections(allConnection);
                throw new RuntimeException("检验数据库发生异常", e);
            }
        });
        allConnection.forEach(map -> {
            String address = "";
            String dbName = "";
            try {
                Connection connection = (Connection) map.get("connection");
                address = (String) map.get("address");
                dbName = (String) map.get("dbName");
                if (StrUtil.isEmpty(dbName)) {
                    dbName = DbNameUtil.getDatabaseName(connection);
                }
                checkDatabase(address, dbName, connection.createStatement());
            } catch (Exception e) {
                LoggerUtil.writeErrorLog(e, "检验{}/{}数据库实例失败", address, dbName);
                SharedUtility.closeConnections(allConnection);
                throw new RuntimeException("检验数据库发生异常", e);
            }
        });
        SharedUtility.closeConnections(allConnection);
        Map<String, List<String>> resultMap = new HashMap<>();
        resultMap.put("error", SharedUtility.removeDuplicate(errorParameter));
        resultMap.put("warning", SharedUtility.removeDuplicate(warningParameter));
        if (CollectionUtils.isEmpty(errorParameter)) {
            return MethodResultDTO.buildSuccess("数据库校验通过！", resultMap);
        }
        return MethodResultDTO.buildFailed("数据库校验不通过！", resultMap);
    }

    /**
     * 配置项的值：本类型的配置没有时取 fallbackType 的，再没有时取 defaultValue
     */
    String config(String key, String defaultValue) {
        String value = DatabaseQueryConfigLoader.getConfigValue(configType, key);
        if (value == null && fallbackType != null) {
            value = DatabaseQueryConfigLoader.getConfigValue(fallbackType, key);
        }
        return value == null ? defaultValue : value;
    }

    /**
     * 执行配置的查询，取第一行第一列；没有行时为 null
     */
    String querySingle(Statement statement, String key) throws SQLException {
        try (ResultSet resultSet = statement.executeQuery(config(key, null))) {
            return resultSet.next() ? resultSet.getString(1) : null;
        }
    }

    /**
     * 执行列为 参数名、要求值、当前值、MESSAGE 的参数检测语句，MESSAGE 不是“符合要求”的行记为错误
     */
    void checkParamRows(String address, Statement statement, String key) throws SQLException {
        try (ResultSet result = statement.executeQuery(config(key, null))) {
            while (result.next()) {
                String paramName = result.getString("参数名");
                String currentValue = result.getString("当前值");
                String requireValue = result.getString("要求值");
                String message = result.getString("MESSAGE");
                if (!"符合要求".equalsIgnoreCase(message)) {
                    errorParameter.add("数据库,配置参数" + paramName + "(" + address + ")不符合要求，" + paramName + " 当前值：" + currentValue + "，要求值：" + requireValue);
                }
            }
        }
    }
}
