package weaver.monitor.rule.common.entity;

import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 机器的一个分区（df -h 的一行）：总大小、已用、使用率（0~1）、挂载点
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class MachineDfInfo {
    private String totalSize;
    private String usedSize;
    private BigDecimal useParent;
    private String mountedOn;
}
