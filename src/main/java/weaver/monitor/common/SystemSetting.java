package weaver.monitor.common;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.jdbc.BadSqlGrammarException;

import weaver.monitor.bean.JdbcTemplate;
import weaver.monitor.util.SpringContextUtil;

/**
 * 平台系统设置（开关、阈值、路径等），存于平台库表 monitor_system_settings（set_name, set_value），每次读取都查库。
 * getProperty 取生效值：没有记录或值为空白时取默认值；getRealProperty 取库中原值：只有没有记录（或值为 null）时取默认值。
 */
public class SystemSetting {
    private static final String SQL_QUERY = "SELECT set_value FROM monitor_system_settings WHERE set_name = ?";
    private static final String SQL_UPDATE = "UPDATE monitor_system_settings SET set_value = ? WHERE set_name = ?";
    private static final String SQL_INSERT = "INSERT INTO monitor_system_settings (set_name, set_value) VALUES (?, ?)";

    public static String getProperty(String key) {
        return getProperty(key, null);
    }

    public static String getProperty(String key, String defaultValue) {
        String value = getRealProperty(key);
        return StringUtils.isBlank(value) ? defaultValue : value;
    }

    public static String getRealProperty(String key) {
        return getRealProperty(key, null);
    }

    public static String getRealProperty(String key, String defaultValue) {
        List<String> values;
        try {
            values = jdbcTemplate().queryForList(SQL_QUERY, String.class, key);
        } catch (BadSqlGrammarException e) {
            // 启动建表（BaseDbService）之前表还不存在：没有记录
            return defaultValue;
        }
        return values.isEmpty() || values.get(0) == null ? defaultValue : values.get(0);
    }

    public static synchronized void setProperty(String key, String value) {
        JdbcTemplate jdbcTemplate = jdbcTemplate();
        if (jdbcTemplate.update(SQL_UPDATE, value, key) == 0) {
            jdbcTemplate.update(SQL_INSERT, key, value);
        }
    }

    private static JdbcTemplate jdbcTemplate() {
        return SpringContextUtil.getBean(JdbcTemplate.class);
    }
}
