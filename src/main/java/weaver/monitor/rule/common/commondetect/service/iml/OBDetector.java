package weaver.monitor.rule.common.commondetect.service.iml;

/**
 * OceanBase（MySQL 模式）参数检测：检测项同 MySQL，查询语句取 databaseQuery/ob.properties，没有时用 MySQL 的
 */
public class OBDetector extends MySqlDetector {

    public OBDetector() {
        super("ob", "mysql");
    }
}
