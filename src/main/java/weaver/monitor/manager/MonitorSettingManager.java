package weaver.monitor.manager;

import weaver.monitor.common.SystemSetting;

/**
 * 平台设置项（表 monitor_system_settings，设置名为 MonitorSettingsName 的名称）。
 */
public class MonitorSettingManager {

    public enum MonitorSettingsName {
        H2_CONSOLE_ENABLE,
        CMD_CONSOLE_ENABLE,
        BASE_DATA_CONSOLE_ENABLE,
        SYSTEM_SETTING_CONSOLE_ENABLE,
        CONSOLE_ENABLE,
        /**
         * 批量启停服务时同时操作的最大数量
         */
        START_BATCH_MAX_NUM
    }

    private static class MonitorSettingManagerHolder {
        private static final MonitorSettingManager HOLDER = new MonitorSettingManager();
    }

    public static MonitorSettingManager getInstance() {
        return MonitorSettingManagerHolder.HOLDER;
    }

    private MonitorSettingManager() {
    }

    /**
     * 设置项还没有时写入默认值，已有的值不变
     */
    public synchronized void addSetting(MonitorSettingsName name, String value) {
        if (SystemSetting.getRealProperty(name.name()) == null) {
            SystemSetting.setProperty(name.name(), value);
        }
    }

    public String getSetting(MonitorSettingsName name, String defaultValue) {
        return SystemSetting.getProperty(name.name(), defaultValue);
    }
}
