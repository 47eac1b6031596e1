package weaver.monitor.rule.common.ui.services;

import java.util.List;

import weaver.monitor.rule.common.entity.install.MicroServerDetail;

/**
 * micro_server_detail: the sub-services (e-builder groups and the like) that run inside an
 * installed service, one row per server_machine id. Reads skip logically deleted rows.
 */
public interface MicroServerDetailService {

    MicroServerDetail selectByServerId(String serverId);

    List<MicroServerDetail> selectByServerName(String serverName);

    List<MicroServerDetail> selectByDb(String dbName);

    List<MicroServerDetail> selectAll();

    /**
     * group_name of the newest row
     */
    String queryLastGroup();

    boolean saveDetail(MicroServerDetail detail);

    /**
     * Writes the detail's fields onto the row of its server id.
     */
    boolean updateDetailByServeId(MicroServerDetail detail);

    /**
     * Moves the row with the detail's id to the detail's server id.
     */
    boolean updateDetailServeId(MicroServerDetail detail);

    /**
     * 逻辑删除该serverId的数据
     */
    boolean deltedByServerId(String serverId);
}
