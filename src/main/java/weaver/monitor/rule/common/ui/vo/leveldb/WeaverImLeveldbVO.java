package weaver.monitor.rule.common.ui.vo.leveldb;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 一个 leveldb 服务的主、从节点
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class WeaverImLeveldbVO {
    private List<WeaverImLeveldbMaster> masters;
    private List<WeaverImLeveldbSlave> slaves;
}
