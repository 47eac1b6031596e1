package weaver.monitor.rule.common.ui.util;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.rule.common.constant.InstallConfigConstant;
import weaver.monitor.rule.common.ui.manage.ServerInstallConfigManager;

/**
 * Reads one install setting. A task keeps its own settings in server_install_config; a key the
 * task does not hold, or a blank task id, falls back to install.properties.
 */
public class InstallConfigUtil {

    public static String getConfig(String taskId, String key) {
        if (StringUtils.isNotBlank(taskId)) {
            String value = ServerInstallConfigManager.getInstance().getValueByKey(key, taskId);
            if (value != null) {
                return value;
            }
        }
        return InstallConfigConstant.getValue(key);
    }
}
