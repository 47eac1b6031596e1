package weaver.monitor.rule.common.ui.manage;

import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.util.SpringContextUtil;

/**
 * Reads server_install_db_info, which maps each database of an install task (db_name) to the name
 * it was deployed under (new_db_name), with its user and password. Each lookup returns the
 * newest matching non-deleted row's value, or null when there is none.
 */
public class ServerInstallDbInfoManager {

    private static JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);

    private ServerInstallDbInfoManager() {
    }

    public static class ServerInstallDbInfoManagerInstance {
        private static final ServerInstallDbInfoManager serverInstallDbInfoManager = new ServerInstallDbInfoManager();
    }

    public static ServerInstallDbInfoManager getInstance() {
        return ServerInstallDbInfoManagerInstance.serverInstallDbInfoManager;
    }

    public String getNewDbByDb(String taskId, String dbName) {
        return queryColumn("new_db_name", "db_name", taskId, dbName);
    }

    public String getDbByNewDb(String taskId, String newDbName) {
        return queryColumn("db_name", "new_db_name", taskId, newDbName);
    }

    public String getUserByDb(String taskId, String dbName) {
        return queryColumn("db_user", "db_name", taskId, dbName);
    }

    public String getUserByNewDb(String taskId, String newDbName) {
        return queryColumn("db_user", "new_db_name", taskId, newDbName);
    }

    public String getPasswordByUser(String taskId, String userName) {
        return queryColumn("db_password", "db_user", taskId, userName);
    }

    /**
     * Both column names are constants of this class, never caller text.
     */
    private String queryColumn(String column, String byColumn, String taskId, String value) {
        String sql = "select " + column + " from server_install_db_info where deleted = 0 and task_id = ? and " + byColumn + " = ? order by id desc";
        List<String> values = jdbcTemplate.query(sql, (resultSet, i) -> resultSet.getString(1), taskId, value);
        return values.isEmpty() ? null : values.get(0);
    }
}
