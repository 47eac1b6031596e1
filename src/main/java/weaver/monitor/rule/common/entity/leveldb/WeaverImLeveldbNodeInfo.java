package weaver.monitor.rule.common.entity.leveldb;

import java.util.Date;
import java.util.Objects;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * weaver-im-leveldb 主从部署中的一个节点（表 weaver_im_leveldb_node_info），由 weaver-im-leveldb-nodeInfo.yml 导入；
 * enable 为 1 的记录是当前生效的部署方式
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@TableName("weaver_im_leveldb_node_info")
public class WeaverImLeveldbNodeInfo {
    @TableId(type = IdType.ASSIGN_ID)
    private Long id;
    private String serverId;
    private String machineId;
    private String nodeType;
    private String masterIp;
    private Integer machineOrder;
    private Integer masterPort;
    private Integer masterSport;
    private String slaveIp;
    private Integer slavePort;
    private String slaveServerId;
    private Integer nodeId;
    private Date createTime;
    private Date updateTime;
    private Integer enable;

    /**
     * 是否为同一个节点的相同配置：服务、顺序、节点类型和号、主从 ip 及端口都相同
     */
    public boolean compare(WeaverImLeveldbNodeInfo other) {
        return other != null && Objects.equals(serverId, other.serverId) && Objects.equals(machineOrder, other.machineOrder)
                && Objects.equals(nodeType, other.nodeType) && Objects.equals(nodeId, other.nodeId)
                && Objects.equals(masterIp, other.masterIp) && Objects.equals(masterPort, other.masterPort)
                && Objects.equals(masterSport, other.masterSport) && Objects.equals(slaveIp, other.slaveIp)
                && Objects.equals(slavePort, other.slavePort);
    }
}
