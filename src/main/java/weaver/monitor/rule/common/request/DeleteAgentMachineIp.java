package weaver.monitor.rule.common.request;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 删除代理机器的请求
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DeleteAgentMachineIp {
    private String ip;
}
