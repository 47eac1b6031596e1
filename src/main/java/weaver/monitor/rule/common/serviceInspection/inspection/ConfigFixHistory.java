package weaver.monitor.rule.common.serviceInspection.inspection;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 一项配置的修复记录（表 config_fix_history）：检查组、项目、修复的配置、推荐值与修复结果。
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ConfigFixHistory {
    private String group;
    private String project;
    private StaticConfig staticConfig;
    private String recommendedValue;
    private String result;
}
