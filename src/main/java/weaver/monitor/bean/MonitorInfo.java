package weaver.monitor.bean;

import java.math.BigDecimal;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 代理（监控端）信息：monitoragent 与 machine_info 关联得到，也用作代理操作进度推送给页面的消息。
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class MonitorInfo {
    private String ip;
    private String port;
    private String machineId;
    private String machineName;
    private String serverId;
    private String monitorDir;
    /**
     * 代理状态，取值见 MonitorStatusEnum
     */
    private Integer monitorStatus;
    private Integer nettyStatus;
    private String version;
    private List<AgentCheckItem> checkItems;
    private String errorMessage;
    /**
     * 推送给页面的进度消息、进度和类型
     */
    private String message;
    private BigDecimal percent;
    private Integer type;
}
