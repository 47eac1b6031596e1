package weaver.monitor.rule.common.mainWarning.vo;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 运维平台自身的一条告警：告警名、事件描述、所在服务器 IP 与发现时间（毫秒）
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class MainWarningVO {
    private String warn_name;
    private String EVENT_DESC;
    private String IP;
    private Long INFO_TIME;
}
