package weaver.monitor.core;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * 已加载的规则包：名称、所在目录和类加载器。
 */
@Getter
@AllArgsConstructor
public class RuleClusterInfo {
    private final String ruleName;
    private final String rulePath;
    private final ClassLoader ruleClassloader;
}
