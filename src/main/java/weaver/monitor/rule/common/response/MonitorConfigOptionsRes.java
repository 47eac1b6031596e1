package weaver.monitor.rule.common.response;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * catalina.sh 中的一项配置：id 为序号，configName=configValue
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class MonitorConfigOptionsRes {
    private Integer id;
    private String configName;
    private String configValue;
}
