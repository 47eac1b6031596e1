package weaver.monitor.rule.common.serviceInspection.inspection;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 读到的一项实际配置：所在机器 ip、服务名、配置文件（或来源）、配置项名与值。
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class StaticConfig {
    private String ip;
    private String serverName;
    private String fileName;
    private String itemName;
    private String itemValue;
}
