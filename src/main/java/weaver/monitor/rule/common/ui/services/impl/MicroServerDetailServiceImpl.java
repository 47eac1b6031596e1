package weaver.monitor.rule.common.ui.services.impl;

import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.rule.common.entity.install.MicroServerDetail;
import weaver.monitor.rule.common.ui.services.MicroServerDetailService;
import weaver.monitor.util.SpringContextUtil;

public class MicroServerDetailServiceImpl implements MicroServerDetailService {

    private static JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);

    private static final BeanPropertyRowMapper<MicroServerDetail> ROW_MAPPER = new BeanPropertyRowMapper<>(MicroServerDetail.class);

    @Override
    public MicroServerDetail selectByServerId(String serverId) {
        String sql = "select * from micro_server_detail where deleted = 0 and server_id = ?";
        List<MicroServerDetail> list = jdbcTemplate.query(sql, ROW_MAPPER, serverId);
        return list.isEmpty() ? null : list.get(0);
    }

    @Override
    public List<MicroServerDetail> selectByServerName(String serverName) {
        String sql = "select * from micro_server_detail where deleted = 0 and server_name = ?";
        return jdbcTemplate.query(sql, ROW_MAPPER, serverName);
    }

    @Override
    public List<MicroServerDetail> selectByDb(String dbName) {
        String sql = "select * from micro_server_detail where deleted = 0 and main_db = ?";
        return jdbcTemplate.query(sql, ROW_MAPPER, dbName);
    }

    @Override
    public List<MicroServerDetail> selectAll() {
        String sql = "select * from micro_server_detail where deleted = 0";
        return jdbcTemplate.query(sql, ROW_MAPPER);
    }

    @Override
    public String queryLastGroup() {
        String sql = "select group_name from micro_server_detail where deleted = 0 order by create_time desc";
        List<String> list = jdbcTemplate.query(sql, (resultSet, i) -> resultSet.getString(1));
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * A detail without an id gets a new one.
     */
    @Override
    public boolean saveDetail(MicroServerDetail detail) {
        if (detail.getId() == null) {
            detail.setId(UUID.randomUUID().toString());
        }
        String sql = "insert into micro_server_detail (id, server_id, data_id, server_name, main_db, group_name, server_name_parent, show_name, task_id) values (?,?,?,?,?,?,?,?,?)";
        return jdbcTemplate.update(sql, detail.getId(), detail.getServerId(), detail.getDataId(), detail.getServerName(),
                detail.getMainDb(), detail.getGroupName(), detail.getServerNameParent(), detail.getShowName(), detail.getTaskId()) > 0;
    }

    @Override
    public boolean updateDetailByServeId(MicroServerDetail detail) {
        String sql = "update micro_server_detail set data_id = ?, server_name = ?, main_db = ?, group_name = ?, server_name_parent = ?, show_name = ?, task_id = ?, update_time = ? where deleted = 0 and server_id = ?";
        return jdbcTemplate.update(sql, detail.getDataId(), detail.getServerName(), detail.getMainDb(), detail.getGroupName(),
                detail.getServerNameParent(), detail.getShowName(), detail.getTaskId(), new Date(), detail.getServerId()) > 0;
    }

    @Override
    public boolean updateDetailServeId(MicroServerDetail detail) {
        String sql = "update micro_server_detail set server_id = ?, update_time = ? where id = ?";
        return jdbcTemplate.update(sql, detail.getServerId(), new Date(), detail.getId()) > 0;
    }

    @Override
    public boolean deltedByServerId(String serverId) {
        String sql = "update micro_server_detail set deleted = 1, update_time = ? where deleted = 0 and server_id = ?";
        return jdbcTemplate.update(sql, new Date(), serverId) > 0;
    }
}
