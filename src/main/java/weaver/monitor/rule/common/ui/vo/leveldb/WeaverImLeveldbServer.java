package weaver.monitor.rule.common.ui.vo.leveldb;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * leveldb 服务的一个节点：identity 为 master 或 slave；slave 节点的 masterPort 为其 slavePort
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class WeaverImLeveldbServer {
    private String serverName;
    private String identity;
    private String ip;
    private Integer machineOrder;
    private String nodeType;
    private Integer nodeId;
    private Integer masterPort;
    private Integer masterSport;
    private Integer slavePort;
    private String slaveConnMasterIp;
    private Integer slaveConnMasterPort;
}
