package weaver.monitor.rule.common.ui.util;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.util.SpringContextUtil;

/**
 * Install records of the tests: task ids start with "c_" and are removed by {@link #clean()}.
 * A task made here is the latest successful one until it is removed.
 */
public final class InstallRecordFixture {

    public static final String MASTER = MachineInfoManager.getInstance().getLocalMachine().getId();

    private InstallRecordFixture() {
    }

    public static JdbcTemplate jdbc() {
        return SpringContextUtil.getBean(JdbcTemplate.class);
    }

    /**
     * A successful task, newer than any other.
     */
    public static void task(String taskId, String deploy, String installType) {
        jdbc().update("insert into server_install_task(task_id, install_type, deploy, status, create_time, update_time) "
                + "values (?, ?, ?, 4, DATEADD('DAY', 1, CURRENT_TIMESTAMP), CURRENT_TIMESTAMP)", taskId, installType, deploy);
    }

    /**
     * A service installed on the master with status 4, and its micro_server row.
     */
    public static String server(String taskId, String type, String name, String installPath, String dataId) {
        String id = UUID.randomUUID().toString();
        jdbc().update("insert into server_machine(id, server_type, server_name, machine_id, status, task_id, install_path, enable, server_port) "
                + "values (?, ?, ?, ?, 4, ?, ?, 1, '8080')", id, type, name, MASTER, taskId, installPath);
        if (dataId != null) {
            jdbc().update("insert into micro_server(id, server_name, product_name, data_id, main_db, task_id) values (?, ?, ?, ?, ?, ?)",
                    UUID.randomUUID().toString(), name, name, dataId, "c_olddb", taskId);
        }
        return id;
    }

    public static File root(String name) {
        return new File(RuntimeUtil.E_MONITOR_ROOT_PATH, name);
    }

    /**
     * Writes a file of a service's local config centre.
     */
    public static File config(String installPath, String dataId, String content) throws Exception {
        File file = new File(installPath, "webapps/ROOT/WEB-INF/classes/weaver/config/config-center/" + dataId);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    public static void clean() {
        JdbcTemplate jdbc = jdbc();
        // server_machine 的触发器把服务同步到 server_info
        jdbc.update("delete from server_info where id in (select id from server_machine where task_id like 'c\\_%')");
        for (String table : new String[]{"server_install_task", "server_machine", "micro_server", "merge_module",
                "around_server", "server_install_db_info", "sql_file_log_info"}) {
            jdbc.update("delete from " + table + " where task_id like 'c\\_%'");
        }
        jdbc.update("delete from server_install_config where taskId like 'c\\_%'");
    }
}
