package weaver.monitor.rule.common.commondetect.service.iml;

import java.sql.SQLException;
import java.sql.Statement;

/**
 * 神通参数检测：执行 databaseQuery/shentong.properties 的 param.check，结果不是“符合要求”的参数记为错误
 */
public class ShenTongDetector extends ParamQueryDetector {

    public ShenTongDetector() {
        super("shentong", null);
    }

    @Override
    void checkInstance(String address, Statement statement) throws SQLException {
        checkParamRows(address, statement, "param.check");
    }

    @Override
    void checkDatabase(String address, String dbName, Statement statement) {
    }
}
