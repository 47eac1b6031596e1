package weaver.monitor.rule.common.ui.manage;

import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.util.SpringContextUtil;

/**
 * Reads server_install_config, the settings an install task keeps per key (column taskId). The
 * newest non-deleted row of a key wins; a key the task does not hold gives null.
 */
public class ServerInstallConfigManager {

    private static JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);

    /**
     * 配置中心加密配置所用秘钥在安装配置中的 key
     */
    private static final String CONFIG_SECRET_KEY = "secretKey";

    private ServerInstallConfigManager() {
    }

    public static class ServerInstallConfigManagerInstance {
        private static final ServerInstallConfigManager serverInstallConfigManager = new ServerInstallConfigManager();
    }

    public static ServerInstallConfigManager getInstance() {
        return ServerInstallConfigManagerInstance.serverInstallConfigManager;
    }

    public String getValueByKey(String key, String taskId) {
        String sql = "select config_value from server_install_config where deleted = 0 and config_key = ? and taskId = ? order by id desc";
        List<String> values = jdbcTemplate.query(sql, (resultSet, i) -> resultSet.getString(1), key, taskId);
        return values.isEmpty() ? null : values.get(0);
    }

    /**
     * 最近一次安装成功的任务中配置中心的秘钥，没有时为null
     */
    public String getConfigSecretkey() {
        return getValueByKey(CONFIG_SECRET_KEY, ServerInstallTaskManager.getInstance().getSuccessTaskId());
    }
}
