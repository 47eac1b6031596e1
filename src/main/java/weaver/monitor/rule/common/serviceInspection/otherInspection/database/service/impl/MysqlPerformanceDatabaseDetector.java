package weaver.monitor.rule.common.serviceInspection.otherInspection.database.service.impl;

import java.util.ArrayList;
import java.util.List;

import weaver.monitor.rule.common.serviceInspection.inspection.StaticConfig;
import weaver.monitor.rule.common.serviceInspection.otherInspection.database.service.PerformanceDatabaseDetector;
import weaver.monitor.rule.common.upgrade.util.UpDBUtils;

/**
 * MySQL：日志持久化设置 innodb_flush_log_at_trx_commit 与 sync_binlog（SHOW VARIABLES）。
 */
public class MysqlPerformanceDatabaseDetector implements PerformanceDatabaseDetector {

    @Override
    public List<StaticConfig> detect(String serverId) {
        List<StaticConfig> result = new ArrayList<>();
        UpDBUtils db = new UpDBUtils();
        if (db.executeQuery(serverId, "SHOW VARIABLES WHERE Variable_name IN ('innodb_flush_log_at_trx_commit','sync_binlog')")) {
            while (db.next()) {
                result.add(new StaticConfig("-", "mysql", "SHOW VARIABLES", "mysql_" + db.getString(1), db.getString(2)));
            }
        }
        return result;
    }
}
