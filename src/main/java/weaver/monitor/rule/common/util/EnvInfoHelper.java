package weaver.monitor.rule.common.util;

import weaver.monitor.rule.common.commondetect.constant.ConfigPath;
import weaver.monitor.util.PropUtil;

/**
 * 当前环境的信息，取自配置中心的系统参数（ConfigPath.CONFIG_CENTER_SYSTEM_FILE）
 */
public class EnvInfoHelper {

    private EnvInfoHelper() {
    }

    /**
     * 是否为标准基线环境：系统参数 baseLine 为 0 或 false 时为定制环境，升级时不覆盖其 env 类配置；未设置时为基线环境
     */
    public static boolean getBaseLine() {
        String baseLine = PropUtil.getProperties(ConfigPath.CONFIG_CENTER_SYSTEM_FILE, "baseLine");
        return !("0".equals(baseLine) || "false".equalsIgnoreCase(baseLine));
    }
}
