package weaver.monitor.rule.common.request;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 查询版本记录的请求，monitorLogType 为记录类型（monitor_type），为空时查全部
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class MonitorVersionLogsReq {
    private String monitorLogType;
}
