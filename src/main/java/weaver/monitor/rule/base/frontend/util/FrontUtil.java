package weaver.monitor.rule.base.frontend.util;

import weaver.monitor.common.SystemSetting;
import weaver.monitor.rule.common.util.StringUtils;

/**
 * 前端升级的模块目录与版本管理设置
 */
public class FrontUtil {
    /** 每个模块保留的历史版本数 */
    private static final String FILE_VERSION_COUNT = "front.fileVersionCount";
    /** 历史版本保留天数 */
    private static final String HISTORY_FILE_RETENTION_DAY = "front.historyFileRetentionDay";

    private FrontUtil() {
    }

    /**
     * 模块标识即前端安装目录下的模块目录名；空标识返回 null
     */
    public static String getModuleDirByKey(String moduleKey) {
        if (StringUtils.isBlank(moduleKey)) {
            return null;
        }
        return moduleKey.trim();
    }

    public static int getFileVersionCountConfig() {
        return getIntSetting(FILE_VERSION_COUNT, 5);
    }

    public static int getHistoryFileRetentionDayConfig() {
        return getIntSetting(HISTORY_FILE_RETENTION_DAY, 30);
    }

    private static int getIntSetting(String key, int defaultValue) {
        return Integer.parseInt(SystemSetting.getProperty(key, String.valueOf(defaultValue)).trim());
    }
}
