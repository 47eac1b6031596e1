package weaver.monitor.rule.common.entity;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 配置中心配置文件中的一个配置项。
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class NacosValueDTO {
    private String configKey;
    private String configValue;
}
