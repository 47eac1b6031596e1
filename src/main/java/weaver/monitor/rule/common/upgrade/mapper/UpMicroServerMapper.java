package weaver.monitor.rule.common.upgrade.mapper;

import java.util.List;

import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.rule.common.upgrade.entity.UpMicroServer;
import weaver.monitor.util.SpringContextUtil;

/**
 * Reads micro_server for the upgrade centre.
 */
public class UpMicroServerMapper {

    private static JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);

    public List<UpMicroServer> queryByServerName(String serverName) {
        String sql = "select * from micro_server where deleted = 0 and server_name = ?";
        return jdbcTemplate.query(sql, new BeanPropertyRowMapper<>(UpMicroServer.class), serverName);
    }
}
