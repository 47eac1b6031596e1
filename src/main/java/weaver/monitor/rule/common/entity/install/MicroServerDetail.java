package weaver.monitor.rule.common.entity.install;

import lombok.Data;

/**
 * 安装的微服务明细（表 micro_server_detail）：服务对应的配置 dataId、分组和主库
 */
@Data
public class MicroServerDetail {
    private String id;
    private String serverId;
    private String dataId;
    private String serverName;
    private String serverNameParent;
    private String showName;
    private String mainDb;
    private String groupName;
    private String taskId;
}
