package weaver.monitor.rule.common.commondetect.service.iml;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * MySQL（及 GoldenDB）参数检测：表名大小写、事务隔离级别、sql_mode、group_concat_max_len，
 * 每个库的默认字符集。要求值可在配置中用 &lt;项&gt;.required 改写。
 */
public class MySqlDetector extends ParamQueryDetector {

    public MySqlDetector() {
        super("mysql", null);
    }

    MySqlDetector(String configType, String fallbackType) {
        super(configType, fallbackType);
    }

    @Override
    void checkInstance(String address, Statement statement) throws SQLException {
        String lowerCase = querySingle(statement, "lower.case.table.names");
        String lowerCaseRequired = config("lower.case.table.names.required", "1");
        if (!lowerCaseRequired.equals(StringUtils.trim(lowerCase))) {
            errorParameter.add("数据库,lower_case_table_names 配置不符合要求," + address + ":lower_case_table_names 当前值：" + lowerCase + "，要求值：" + lowerCaseRequired);
        }

        String isolation;
        try {
            isolation = querySingle(statement, "transaction.isolation");
        } catch (SQLException e) {
            // 旧版本 MySQL 只有 tx_isolation
            isolation = querySingle(statement, "transaction.isolation2");
        }
        String isolationRequired = config("transaction.isolation.required", "READ-COMMITTED");
        if (!isolationRequired.equalsIgnoreCase(StringUtils.trim(isolation))) {
            errorParameter.add("数据库,事务隔离级别配置不符合要求," + address + ":transaction_isolation 当前值：" + isolation + "，要求值：" + isolationRequired);
        }

        String sqlMode = querySingle(statement, "sql.mode");
        String sqlModeForbidden = config("sql.mode.forbidden", "ONLY_FULL_GROUP_BY");
        if (StringUtils.containsIgnoreCase(sqlMode, sqlModeForbidden)) {
            warningParameter.add("数据库,sql_mode 配置不符合要求," + address + ":sql_mode 不应包含 " + sqlModeForbidden + "，当前值：" + sqlMode);
        }

        String groupConcat = querySingle(statement, "group.concat.max.len");
        long groupConcatRequired = NumberUtils.toLong(config("group.concat.max.len.required", "102400"));
        if (NumberUtils.toLong(StringUtils.trim(groupConcat)) < groupConcatRequired) {
            warningParameter.add("数据库,group_concat_max_len 配置偏小," + address + ":group_concat_max_len 当前值：" + groupConcat + "，要求不小于：" + groupConcatRequired);
        }
    }

    @Override
    void checkDatabase(String address, String dbName, Statement statement) throws SQLException {
        String characterRequired = config("character.required", "utf8mb4");
        try (ResultSet resultSet = statement.executeQuery(config("default.character", null))) {
            while (resultSet.next()) {
                String character = resultSet.getString(1);
                if (!characterRequired.equalsIgnoreCase(character)) {
                    errorParameter.add("数据库,字符集配置不符合要求," + address + "/" + dbName + ":默认字符集当前值：" + character + "，要求值：" + characterRequired);
                }
            }
        }
    }
}
