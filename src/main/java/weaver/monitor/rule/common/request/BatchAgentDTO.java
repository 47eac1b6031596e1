package weaver.monitor.rule.common.request;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 批量操作代理时的一台代理
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class BatchAgentDTO {
    private String ip;
}
