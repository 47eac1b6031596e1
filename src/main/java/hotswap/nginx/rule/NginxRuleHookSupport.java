/*
 * Gives version hooks one way to run rules. Rules come from a classpath resource via
 * NginxRuleLoader, from a prebuilt NginxRuleSet, or from a resource with a built-in fallback. All
 * three forms go to one shared NginxRuleExecutor.
 */
package hotswap.nginx.rule;

import hotswap.nginx.model.NginxRuleSet;

/**
 * 供版本 hook 使用的统一入口。
 *
 * per-version hook 不需要关心“规则怎么加载 / 怎么校验 / 怎么执行 / 什么时候回退”，
 * 只需要给出版本对应的规则资源或内置回退规则。
 */
public final class NginxRuleHookSupport {

    private static final NginxRuleExecutor RULE_EXECUTOR = new NginxRuleExecutor();

    private NginxRuleHookSupport() {
    }

    /**
     * 按 classpath 资源执行规则。
     *
     * resourcePath 允许带前导 {@code /}，内部会自动标准化。
     */
    public static void execute(String resourcePath) {
        RULE_EXECUTOR.execute(NginxRuleLoader.loadFromResource(resourcePath));
    }

    /**
     * 优先读取规则资源；如果资源不存在，则回退到内置规则。
     */
    public static void execute(String resourcePath, NginxRuleSet fallbackRuleSet) {
        try {
            execute(resourcePath);
        } catch (IllegalArgumentException e) {
            // Only the loader's missing-resource message switches to the fallback. A blank path or
            // a JSON parse failure also raises IllegalArgumentException, but with other text, so
            // it is rethrown.
            if (e.getMessage() == null || !e.getMessage().contains("未找到规则资源")) {
                throw e;
            }
            RULE_EXECUTOR.execute(fallbackRuleSet);
        }
    }

    /**
     * 直接执行一份已经构造好的规则对象。
     */
    public static void execute(NginxRuleSet ruleSet) {
        RULE_EXECUTOR.execute(ruleSet);
    }
}
