package weaver.monitor.rule.common.serverOperation;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 机器上 CPU 占用最高的进程的一次采集（表 CPU_INFO）：总使用率、进程号、进程使用率和进程名
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CpuInfo {
    private Integer id;
    private Date infoTime;
    private Float totalCpu;
    private Integer pid;
    private Float pCpu;
    private String pName;
    private String ip;
}
