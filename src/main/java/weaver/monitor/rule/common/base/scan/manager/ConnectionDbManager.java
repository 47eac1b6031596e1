package weaver.monitor.rule.common.base.scan.manager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.rule.common.entity.ConnectionDb;
import weaver.monitor.util.SpringContextUtil;

/**
 * 读取登记的数据库连接（表 connection_db）。
 */
public class ConnectionDbManager {

    private static final String COLUMNS = "id, ip, port, url, driver, db_instance, db_name, account, password, db_type, enable";

    private static JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);

    private ConnectionDbManager() {
    }

    private static class ConnectionDbManagerInstance {
        private static final ConnectionDbManager INSTANCE = new ConnectionDbManager();
    }

    public static ConnectionDbManager getInstance() {
        return ConnectionDbManagerInstance.INSTANCE;
    }

    /**
     * 连接的各列（键为列名，如 ip、port、driver、db_type、db_instance）；没有该连接时为空 Map
     */
    public Map<String, Object> getConnInfoById(String id) {
        List<Map<String, Object>> rows = jdbcTemplate.queryForList("select " + COLUMNS + " from connection_db where id = ?", id);
        return rows.isEmpty() ? new HashMap<>() : rows.get(0);
    }

    /**
     * 没有该连接时为 null
     */
    public ConnectionDb queryById(String id) {
        List<ConnectionDb> rows = jdbcTemplate.query("select " + COLUMNS + " from connection_db where id = ?", new BeanPropertyRowMapper<>(ConnectionDb.class), id);
        return rows.isEmpty() ? null : rows.get(0);
    }
}
