package weaver.monitor.vo.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 服务在页面上的状态（ServerState 的取值）；状态为告警时带上服务的 ip、端口、名称和最近的告警。
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class WaringMessageDTO {
    private String status;
    private String ip;
    private String port;
    private String serverName;
    private List<WaringMessage> messages;
}
