package weaver.monitor.rule.common.ui.manage;

import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.rule.common.entity.install.ServerInstallTask;
import weaver.monitor.util.SpringContextUtil;

/**
 * Reads server_install_task, the plan of each install task (status 0 new or being configured,
 * 1 running, 4 succeeded, 5 failed). Deleted rows are never read, and "latest" means the newest
 * create_time.
 */
public class ServerInstallTaskManager {

    private static JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);

    private static final int SUCCESS = 4;

    private ServerInstallTaskManager() {
    }

    public static class ServerInstallTaskManagerInstance {
        private static final ServerInstallTaskManager serverInstallTaskManager = new ServerInstallTaskManager();
    }

    public static ServerInstallTaskManager getInstance() {
        return ServerInstallTaskManagerInstance.serverInstallTaskManager;
    }

    public ServerInstallTask queryByTid(String taskId) {
        String sql = "select * from server_install_task where deleted = 0 and task_id = ?";
        List<ServerInstallTask> list = jdbcTemplate.query(sql, new BeanPropertyRowMapper<>(ServerInstallTask.class), taskId);
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * Oldest first, so a caller that folds the tasks into one map lets the newest task win.
     */
    public List<ServerInstallTask> queryByStatus(int status) {
        String sql = "select * from server_install_task where deleted = 0 and status = ? order by create_time, id";
        return jdbcTemplate.query(sql, new BeanPropertyRowMapper<>(ServerInstallTask.class), status);
    }

    /**
     * 最近一次安装成功的任务，没有时为null
     */
    public ServerInstallTask getSuccessTask() {
        String sql = "select * from server_install_task where deleted = 0 and status = ? order by create_time desc, id desc";
        List<ServerInstallTask> list = jdbcTemplate.query(sql, new BeanPropertyRowMapper<>(ServerInstallTask.class), SUCCESS);
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * 最近一次安装成功的任务id，没有时为""
     */
    public String getSuccessTaskId() {
        ServerInstallTask successTask = getSuccessTask();
        return successTask == null ? "" : successTask.getTaskId();
    }

    /**
     * The latest task of any status as a column map, or null when there is no task.
     */
    public Map<String, Object> getCurrentTask() {
        String sql = "select * from server_install_task where deleted = 0 order by create_time desc, id desc";
        List<Map<String, Object>> list = jdbcTemplate.queryForList(sql);
        return list.isEmpty() ? null : list.get(0);
    }

    public String getCurrentInstallTaskId() {
        Map<String, Object> currentTask = getCurrentTask();
        return currentTask == null ? "" : (String) currentTask.get("task_id");
    }

    public String getLastInstallTaskId() {
        return getCurrentInstallTaskId();
    }

    public List<String> queryAllTaskId() {
        String sql = "select task_id from server_install_task where deleted = 0 order by create_time";
        return jdbcTemplate.query(sql, (resultSet, i) -> resultSet.getString(1));
    }

    /**
     * The latest task with this status and deploy mode, or "" when there is none.
     */
    public String queryFinalyTaskId(int status, String deploy) {
        String sql = "select task_id from server_install_task where deleted = 0 and status = ? and deploy = ? order by create_time desc, id desc";
        List<String> list = jdbcTemplate.query(sql, (resultSet, i) -> resultSet.getString(1), status, deploy);
        return list.isEmpty() ? "" : list.get(0);
    }
}
