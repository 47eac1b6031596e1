package weaver.monitor.rule.common.commondetect.service.iml;

import java.sql.SQLException;
import java.sql.Statement;

/**
 * OceanBase（Oracle 模式）参数检测：数据库字符集。查询语句取 databaseQuery/oboracle.properties，没有时用 Oracle 的
 */
public class OBOracleDetector extends ParamQueryDetector {

    public OBOracleDetector() {
        super("oboracle", "oracle");
    }

    @Override
    void checkInstance(String address, Statement statement) throws SQLException {
        String character = querySingle(statement, "oracle.character.check");
        String characterRequired = config("character.required", "AL32UTF8");
        if (!characterRequired.equalsIgnoreCase(character)) {
            errorParameter.add("数据库,OceanBase 字符集配置不符合要求," + address + ":字符集应该为 " + characterRequired);
        }
    }

    @Override
    void checkDatabase(String address, String dbName, Statement statement) {
    }
}
