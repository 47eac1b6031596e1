package weaver.monitor.vo.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 服务状态中附带的一条告警：type 1 为服务自身的告警，0 为所在机器的告警；message 为告警名加标题。
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class WaringMessage {
    private Integer type;
    private String message;
}
