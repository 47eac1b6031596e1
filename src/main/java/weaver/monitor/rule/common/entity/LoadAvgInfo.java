package weaver.monitor.rule.common.entity;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 系统负载的一次采集（表 LOADAVG_INFO）：1、5、15 分钟平均负载，活动进程数/总进程数和最近的进程号
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class LoadAvgInfo {
    private int id;
    private String infoTime;
    private float loadAvg1;
    private float loadAvg5;
    private float loadAvg15;
    private int active;
    private int total;
    private int lastPid;
}
