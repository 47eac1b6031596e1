package weaver.monitor.rule.common.upgrade.mapper;

import java.util.List;

import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.rule.common.upgrade.entity.ServerInfoExtra;
import weaver.monitor.util.SpringContextUtil;

/**
 * Reads the extra server entries of the upgrade centre (table up_server_info).
 */
public class ServerInfoExtraMapper {

    private static JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);

    public List<ServerInfoExtra> queryAll() {
        String sql = "select * from up_server_info";
        return jdbcTemplate.query(sql, new BeanPropertyRowMapper<>(ServerInfoExtra.class));
    }

    public List<ServerInfoExtra> queryByServerName(String serverName) {
        String sql = "select * from up_server_info where server_name = ?";
        return jdbcTemplate.query(sql, new BeanPropertyRowMapper<>(ServerInfoExtra.class), serverName);
    }

    public List<ServerInfoExtra> queryById(String id) {
        String sql = "select * from up_server_info where id = ?";
        return jdbcTemplate.query(sql, new BeanPropertyRowMapper<>(ServerInfoExtra.class), id);
    }
}
