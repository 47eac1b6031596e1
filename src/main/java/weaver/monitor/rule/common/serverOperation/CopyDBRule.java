/*
 * On each scheduled run, this rule backs up the platform's database when it is H2, unless the free
 * space reported for the monitor path is below 10. backUp() chooses by the h2.backup.type setting
 * between a plain file copy and an H2 BACKUP TO statement. executeSql() runs that statement on its
 * own JDBC connection. Each mode deletes the file the other mode leaves behind, so only one style
 * of backup is kept.
 */
package weaver.monitor.rule.common.serverOperation;

import com.alibaba.druid.pool.DruidDataSource;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import weaver.monitor.bean.JdbcTemplate;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.common.SystemSetting;
import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.template.CronScheduleRuleTemplate;
import weaver.monitor.rule.common.util.DiskUtil;
import weaver.monitor.util.JdbcTemplateUtil;
import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.util.UtilFile;

public class CopyDBRule extends CronScheduleRuleTemplate {
    protected static Logger logger = Logger.getLogger(CopyDBRule.class);

    private static JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
    private static final String dbPath = new File(RuntimeUtil.E_MONITOR_ROOT_PATH, "db").getAbsolutePath();

    @Override
    public void process() {
        try {
            logger.info("备份运维平台数据库文件!!!!");
            jdbcTemplate.queryForList("select * from machine_info");
            //查询磁盘空间
            Double freeDisk = DiskUtil.getFreeDiskSpace(RuntimeUtil.getMonitorPath());
            // A null disk reading skips this check and the backup goes ahead. A reading of 9.5
            // ends the run without a backup.
            if (freeDisk != null && freeDisk < 10) {
                logger.error("剩余磁盘空间不足10g,无法备份已退出！");
                return;
            }
            backUp();
        } catch (Exception e) {
            logger.error("备份运维平台数据库文件异常", e);
        }
    }

    /**
     * 备份
     */
    private void backUp() {
        // For any database other than H2, nothing is backed up and nothing is logged.
        if (JdbcTemplateUtil.DataBaseName.isH2()) {
            File dbCpBakPath = new File(RuntimeUtil.E_MONITOR_ROOT_PATH + File.separator + "db" + File.separator + "monitordb.mv.db.bak");
            File dbBackupPath = new File(dbPath + File.separator + "bak", "monitordb.mv.bak.zip");
            File winDbBackPath = new File(dbPath, "monitordb.mv.bak.zip");

            // The setting defaults to "cp" when unset. Any other value selects the BACKUP TO
            // statement.
            if (SystemSetting.getRealProperty("h2.backup.type", "cp").equals("cp")) {
                // This local variable shadows the dbPath field and names the live database file
                // that is being copied.
                File dbPath = new File(RuntimeUtil.E_MONITOR_ROOT_PATH + File.separator + "db" + File.separator + "monitordb.mv.db");
                try {
                    UtilFile.copyFile(dbPath.getAbsolutePath(), dbCpBakPath.getAbsolutePath());
                } catch (Exception e) {
                    logger.error("备份运维平台数据库文件异常", e);
                    // The statement is used as a fallback only when the copy failed and left no
                    // file or an empty one. That fallback zip goes into db itself, not into its
                    // bak subfolder.
                    if (!dbCpBakPath.exists() || dbCpBakPath.length() == 0) {
                        String sql = "BACKUP TO '" + winDbBackPath.getAbsolutePath() + "'";
                        executeSql(sql);
                    }
                }
                // Runs whether or not the copy succeeded, so the zip from the statement mode never
                // sits beside the copy.
                dbBackupPath.delete();
            } else {
                String sql = "BACKUP TO '" + dbBackupPath.getAbsolutePath() + "'";
                executeSql(sql);
                // Deletes the copied file so the zip is the only backup left after this mode.
                dbCpBakPath.delete();
            }
        }
    }

    private static void executeSql(String sql) {
        JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
        // The cast assumes the bean's data source is a Druid pool. It is used here only to read
        // the URL and credentials.
        DruidDataSource dataSource = (DruidDataSource) jdbcTemplate.getDataSource();
        Connection conn = null;
        Statement stmt = null;
        try {
            // Opens a separate connection through DriverManager instead of borrowing one from the
            // pool. Both the connection and the statement are closed in finally.
            conn = DriverManager.getConnection(dataSource.getUrl(), dataSource.getUsername(), dataSource.getPassword());
            stmt = conn.createStatement();
            //执行backup语句
            stmt.execute(sql);
            logger.info("Database backup completed.");
        } catch (Exception e) {
            logger.error("备份运维平台数据库文件异常1", e);
        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                }
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
