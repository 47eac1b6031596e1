package weaver.monitor.rule.common.ui.util;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.rule.common.constant.InstallConfigConstant;
import weaver.monitor.util.SpringContextUtil;

/**
 * Reads one install setting. A task keeps its own settings in server_install_config; a key the
 * task does not hold, or a blank task id, falls back to install.properties.
 */
public class InstallConfigUtil {

    public static String getConfig(String taskId, String key) {
        if (StringUtils.isNotBlank(taskId)) {
            JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
            String sql = "select config_value from server_install_config where deleted = 0 and config_key = ? and taskId = ? order by id desc";
            List<String> values = jdbcTemplate.query(sql, (resultSet, i) -> resultSet.getString(1), key, taskId);
            if (!values.isEmpty() && values.get(0) != null) {
                return values.get(0);
            }
        }
        return InstallConfigConstant.getValue(key);
    }
}
