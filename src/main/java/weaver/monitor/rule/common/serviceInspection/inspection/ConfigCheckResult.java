package weaver.monitor.rule.common.serviceInspection.inspection;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 一项配置的检查结果（表 config_check_result）：检查组、项目、实际配置、推荐值、说明，
 * flag 为 right 或 wrong，color 为页面显示颜色。
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ConfigCheckResult {
    private String group;
    private String project;
    private StaticConfig staticConfig;
    private String recommendedValue;
    private String msg;
    private String flag;
    private String color;
}
