package weaver.monitor.rule.common.serviceInspection.otherInspection.database.service.impl;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.rule.common.serviceInspection.inspection.StaticConfig;
import weaver.monitor.rule.common.serviceInspection.otherInspection.database.service.PerformanceDatabaseDetector;
import weaver.monitor.rule.common.upgrade.util.UpDBUtils;

/**
 * Oracle：自动维护任务的状态（dba_autotask_client），内存与会话参数（v$parameter），表空间与 FRA 的最高使用率，
 * 以及当前用户是否设置了过期时间。
 */
public class OraclePerformanceDatabaseDetector implements PerformanceDatabaseDetector {

    @Override
    public List<StaticConfig> detect(String serverId) {
        List<StaticConfig> result = new ArrayList<>();
        UpDBUtils db = new UpDBUtils();
        if (db.executeQuery(serverId, "select client_name, status from dba_autotask_client")) {
            while (db.next()) {
                result.add(item("dba_autotask_client", "oracle_" + db.getString(1).trim().toLowerCase().replace(' ', '_'), db.getString(2)));
            }
        }
        if (db.executeQuery(serverId, "select name, value from v$parameter where name in ('sga_target','pga_aggregate_target','processes','open_cursors')")) {
            while (db.next()) {
                result.add(item("v$parameter", "oracle_" + db.getString(1), db.getString(2)));
            }
        }
        if (db.executeQuery(serverId, "select round(max(used_percent)) from dba_tablespace_usage_metrics") && db.next()) {
            result.add(item("dba_tablespace_usage_metrics", "oracle_table_space", db.getString(1)));
        }
        if (db.executeQuery(serverId, "select round(space_used * 100 / space_limit) from v$recovery_file_dest where space_limit > 0") && db.next()) {
            result.add(item("v$recovery_file_dest", "oracle_fra", db.getString(1)));
        }
        if (db.executeQuery(serverId, "select username, expiry_date from dba_users where username = user") && db.next()) {
            String expiry = db.getString(2);
            result.add(item("dba_users", "oracle_user_expiry_date", StringUtils.isBlank(expiry)
                    ? "ECOLOGY用户没有设置过期时间" : db.getString(1) + "用户过期时间:" + expiry));
        }
        return result;
    }

    private static StaticConfig item(String fileName, String itemName, String value) {
        return new StaticConfig("-", "oracle", fileName, itemName, value);
    }
}
