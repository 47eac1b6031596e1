package weaver.monitor.rule.common.ui.vo.leveldb;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * leveldb 从节点（当前机器为 slave 的节点）及其连接的主节点
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class WeaverImLeveldbSlave {
    private String serverName;
    private String identity;
    private Integer nodeId;
    private String ip;
    private Integer machineOrder;
    private Integer slavePort;
    private String slaveConnMasterIp;
    private Integer slaveConnMasterPort;
}
