package weaver.monitor.rule.common.commondetect.service.iml;

import java.sql.SQLException;
import java.sql.Statement;

/**
 * SQL Server 参数检测：实例不能是 Express 版，每个库的排序规则要符合要求。
 * 语句返回 CHECK_RESULT，“检查通过”以外的都记为错误。
 */
public class SqlServerDetector extends ParamQueryDetector {

    private static final String PASSED = "检查通过";

    public SqlServerDetector() {
        super("sqlserver", null);
    }

    @Override
    void checkInstance(String address, Statement statement) throws SQLException {
        if (!PASSED.equals(querySingle(statement, "express.check"))) {
            errorParameter.add("数据库,SQL Server 版本不符合要求," + address + ":不支持 Express 版本");
        }
    }

    @Override
    void checkDatabase(String address, String dbName, Statement statement) throws SQLException {
        if (!PASSED.equals(querySingle(statement, "collation.name"))) {
            errorParameter.add("数据库,排序规则配置不符合要求," + address + "/" + dbName + ":排序规则当前值：" + querySingle(statement, "sort.rule"));
        }
    }
}
