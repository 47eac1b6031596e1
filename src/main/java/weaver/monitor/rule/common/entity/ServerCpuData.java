package weaver.monitor.rule.common.entity;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 服务进程的 CPU 使用率的一次采集（表 server_cpu_data）
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ServerCpuData {
    private Long id;
    private String serverId;
    private String cpuPercent;
    private Date createTime;
    private Date updateTime;
}
