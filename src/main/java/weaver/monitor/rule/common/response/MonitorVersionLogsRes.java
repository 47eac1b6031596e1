package weaver.monitor.rule.common.response;

import java.util.List;

import weaver.monitor.rule.common.entity.MonitorVersionLogs;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 版本记录列表，isCloud 为是否云上部署
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class MonitorVersionLogsRes {
    private List<MonitorVersionLogs> monitorVersionLogs;
    private Boolean isCloud;
}
