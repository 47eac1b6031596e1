package weaver.monitor.rule.common.upgrade.entity;

import lombok.Data;

/**
 * 服务实例的明细（表 micro_server_detail）：所属父服务、数据源和主库
 */
@Data
public class UpMicroServerDetail {
    private String serverId;
    private String serverName;
    private String serverNameParent;
    private String dataId;
    private String mainDb;
}
