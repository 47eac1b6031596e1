package weaver.monitor.rule.common.ui.manage;

import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.util.SpringContextUtil;

/**
 * Reads around_server, the surrounding services (nacos, nginx, redis, elasticsearch, mongodb, ...)
 * that an install task uses: their address, account and install_type (0 ansible, 1 provided from
 * outside, 2 container). Rows come as column maps, newest first, without deleted ones.
 */
public class AroundServerManager {

    private static JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);

    private AroundServerManager() {
    }

    public static class AroundServerManagerInstance {
        private static final AroundServerManager aroundServerManager = new AroundServerManager();
    }

    public static AroundServerManager getInstance() {
        return AroundServerManagerInstance.aroundServerManager;
    }

    public List<Map<String, Object>> queryAll() {
        String sql = "select * from around_server where deleted = 0 order by create_time desc";
        return jdbcTemplate.queryForList(sql);
    }

    public List<Map<String, Object>> queryByType(String type) {
        String sql = "select * from around_server where deleted = 0 and type = ? order by create_time desc";
        return jdbcTemplate.queryForList(sql, type);
    }

    public List<Map<String, Object>> getServiceByTid(String taskId, String type) {
        String sql = "select * from around_server where deleted = 0 and task_id = ? and type = ? order by create_time desc";
        return jdbcTemplate.queryForList(sql, taskId, type);
    }
}
