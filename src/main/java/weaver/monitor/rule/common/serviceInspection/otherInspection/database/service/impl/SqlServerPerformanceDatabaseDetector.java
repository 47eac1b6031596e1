package weaver.monitor.rule.common.serviceInspection.otherInspection.database.service.impl;

import java.util.ArrayList;
import java.util.List;

import weaver.monitor.rule.common.serviceInspection.inspection.StaticConfig;
import weaver.monitor.rule.common.serviceInspection.otherInspection.database.service.PerformanceDatabaseDetector;
import weaver.monitor.rule.common.upgrade.util.UpDBUtils;

/**
 * SQL Server：当前库的排序规则、是否开启 read committed snapshot、是否有备份记录、数据与日志文件是否按比例扩展、
 * 日志文件大小（须小于 30720MB），以及是否为 Express 版本。符合要求的项记为 "检查通过"，否则记实际情况。
 */
public class SqlServerPerformanceDatabaseDetector implements PerformanceDatabaseDetector {

    private static final String PASS = "检查通过";

    @Override
    public List<StaticConfig> detect(String serverId) {
        List<StaticConfig> result = new ArrayList<>();
        UpDBUtils db = new UpDBUtils();
        if (db.executeQuery(serverId, "select convert(varchar(100), databasepropertyex(db_name(), 'Collation'))") && db.next()) {
            result.add(item("sqlserver_sortrule", db.getString(1)));
        }
        if (db.executeQuery(serverId, "select is_read_committed_snapshot_on from sys.databases where name = db_name()") && db.next()) {
            result.add(item("sqlserver_transaction", "1".equals(db.getString(1)) || "true".equalsIgnoreCase(db.getString(1)) ? PASS : "未开启read committed snapshot"));
        }
        if (db.executeQuery(serverId, "select count(*) from msdb.dbo.backupset where database_name = db_name()") && db.next()) {
            result.add(item("sqlserver_db_backup", db.getInt(1) > 0 ? PASS : "没有备份记录"));
        }
        if (db.executeQuery(serverId, "select type_desc, is_percent_growth, size from sys.database_files")) {
            boolean dataPercent = false;
            boolean logPercent = false;
            long logPages = 0;
            while (db.next()) {
                boolean percent = "1".equals(db.getString(2)) || "true".equalsIgnoreCase(db.getString(2));
                if ("LOG".equalsIgnoreCase(db.getString(1))) {
                    logPercent |= percent;
                    logPages += db.getInt(3);
                } else {
                    dataPercent |= percent;
                }
            }
            result.add(item("sqlserver_datafile_extension", dataPercent ? "按比例扩展" : PASS));
            result.add(item("sqlserver_logfile_extension", logPercent ? "按比例扩展" : PASS));
            long logMb = logPages * 8 / 1024;
            result.add(item("sqlserver_transactionloglength", logMb < 30720 ? PASS : logMb + "MB"));
        }
        if (db.executeQuery(serverId, "select convert(varchar(200), serverproperty('Edition'))") && db.next()) {
            String edition = db.getString(1);
            result.add(item("sqlserver_express", edition != null && edition.toLowerCase().contains("express") ? edition : PASS));
        }
        return result;
    }

    private static StaticConfig item(String itemName, String value) {
        return new StaticConfig("-", "sqlserver", "-", itemName, value);
    }
}
