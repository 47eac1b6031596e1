package weaver.monitor.rule.common.commondetect.service.iml;

import java.sql.SQLException;
import java.sql.Statement;

/**
 * 达梦参数检测：执行 databaseQuery/dameng.properties 的 param.check，结果不是“符合要求”的参数记为错误
 */
public class DaMengDetector extends ParamQueryDetector {

    public DaMengDetector() {
        super("dameng", null);
    }

    @Override
    void checkInstance(String address, Statement statement) throws SQLException {
        checkParamRows(address, statement, "param.check");
    }

    @Override
    void checkDatabase(String address, String dbName, Statement statement) {
    }
}
