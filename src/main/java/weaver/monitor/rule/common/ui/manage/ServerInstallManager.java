package weaver.monitor.rule.common.ui.manage;

import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.util.SpringContextUtil;

/**
 * Reads server_install, the services that each install task installs.
 */
public class ServerInstallManager {

    private static JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);

    private ServerInstallManager() {
    }

    public static class ServerInstallManagerInstance {
        private static final ServerInstallManager serverInstallManager = new ServerInstallManager();
    }

    public static ServerInstallManager getInstance() {
        return ServerInstallManagerInstance.serverInstallManager;
    }

    /**
     * 任务安装的服务名，每个只出现一次
     */
    public List<String> queryAllInstalledService(String taskId) {
        String sql = "select distinct server_name from server_install where task_id = ? and server_name is not null";
        return jdbcTemplate.query(sql, (resultSet, i) -> resultSet.getString(1), taskId);
    }
}
