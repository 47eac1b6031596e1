package weaver.monitor.rule.common.ui.vo.leveldb;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * leveldb 主节点（当前服务为 master 的节点）
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class WeaverImLeveldbMaster {
    private String serverName;
    private String identity;
    private Integer nodeId;
    private String ip;
    private Integer machineOrder;
    private Integer masterPort;
    private Integer masterSport;
}
