package weaver.monitor.rule.common.upgrade.mapper;

import java.util.List;

import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.rule.common.upgrade.entity.UpMicroServerDetail;
import weaver.monitor.util.SpringContextUtil;

/**
 * Reads micro_server_detail for the upgrade centre, the most recently updated row first.
 */
public class UpMicroServerDetailMapper {

    private static JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);

    public List<UpMicroServerDetail> queryByServerId(String serverId) {
        String sql = "select * from micro_server_detail where deleted = 0 and server_id = ? order by update_time desc";
        return jdbcTemplate.query(sql, new BeanPropertyRowMapper<>(UpMicroServerDetail.class), serverId);
    }
}
