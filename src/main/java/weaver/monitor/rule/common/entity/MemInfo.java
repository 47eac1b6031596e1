package weaver.monitor.rule.common.entity;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 主机内存使用率的一次采集（表 MEM_INFO）
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class MemInfo {
    private int id;
    private String infoTime;
    private float memUsage;
    private float swapUsage;
}
