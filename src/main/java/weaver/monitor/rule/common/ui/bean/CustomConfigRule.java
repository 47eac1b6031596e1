package weaver.monitor.rule.common.ui.bean;

import lombok.Data;

/**
 * One rule of customConfigRule.json for merging the customer's config with an upgrade package.
 * configKey is a key, or a regex when keyMatchRule is "正则匹配"; relConfigFile names the files
 * it applies to (blank: all); customModifyType is "强制覆盖" (refVal wins), "依升级包替换",
 * "依客户环境替换" or "删除".
 */
@Data
public class CustomConfigRule {

    private String configKey;

    private String keyMatchRule;

    private String relConfigFile;

    private String customModifyType;

    private String refVal;
}
