package weaver.monitor.rule.common.entity;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 服务器检测结果的一条提示
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ServerDetInfo {
    private String serverName;
    private String ip;
    private String msg;
}
