package weaver.monitor.rule.common.entity;

import lombok.Data;

/**
 * 生成配置时无法自动取值、需由安装人员处理的一项：所在配置文件、配置键、原注释与按规则给出的说明
 */
@Data
public class UnKownConfigInfo {
    private String configName;
    private String configkey;
    private String rawComment;
    private String ruleComment;
}
