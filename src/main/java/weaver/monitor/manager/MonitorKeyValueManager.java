package weaver.monitor.manager;

import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.util.SpringContextUtil;

/**
 * 运维平台记录的键值（表 key_value），如 nginx 下线节点时所在的 upstream
 */
public class MonitorKeyValueManager {

    private static class MonitorKeyValueManagerHolder {
        private static final MonitorKeyValueManager HOLDER = new MonitorKeyValueManager();
    }

    public static MonitorKeyValueManager getInstance() {
        return MonitorKeyValueManagerHolder.HOLDER;
    }

    private MonitorKeyValueManager() {
    }

    private JdbcTemplate jdbcTemplate() {
        return SpringContextUtil.getBean(JdbcTemplate.class);
    }

    /**
     * 键对应的值，没有时为 null
     */
    public String getValue(String key) {
        List<String> values = jdbcTemplate().queryForList("select m_value from key_value where m_key=?", String.class, key);
        return values.isEmpty() ? null : values.get(0);
    }

    /**
     * 写入键值，已有该键时覆盖
     */
    public synchronized void updateKeyValue(String key, String value) {
        if (jdbcTemplate().update("update key_value set m_value=? where m_key=?", value, key) == 0) {
            jdbcTemplate().update("insert into key_value(m_key, m_value) values(?, ?)", key, value);
        }
    }
}
