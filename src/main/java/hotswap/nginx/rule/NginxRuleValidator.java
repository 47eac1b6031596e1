/*
 * Checks a parsed rule set before it is used and throws IllegalArgumentException at the first
 * problem it finds. Each message ends with the source string, and once a rule is reached, its id.
 * validate checks the set-level fields and then walks every rule. validateRule checks the fields
 * all rules share and the target selector. It then sends TEXT_REPLACE rules to the replacement
 * checks and every other type to the anchored-location checks. Regex values are compiled only to
 * prove they parse, and nothing is stored or changed.
 */
package hotswap.nginx.rule;

import cn.hutool.core.util.StrUtil;

import hotswap.nginx.model.NginxContentMatcher;
import hotswap.nginx.model.NginxContentMatcherType;
import hotswap.nginx.model.NginxRule;
import hotswap.nginx.model.NginxRuleSet;
import hotswap.nginx.model.NginxRuleType;
import hotswap.nginx.model.NginxTargetSelector;
import hotswap.nginx.model.NginxTargetSelectorMode;
import hotswap.nginx.model.NginxTextPatchMode;
import hotswap.nginx.model.NginxTextReplacement;
import hotswap.nginx.model.NginxValueResolver;

import java.util.List;
import java.util.regex.Pattern;

final class NginxRuleValidator {

    private NginxRuleValidator() {
    }

    /**
     * Rules are checked in list order, so the first bad rule stops the run and later rules are
     * never inspected.
     */
    static void validate(NginxRuleSet ruleSet, String source) {
        if (ruleSet == null) {
            throw new IllegalArgumentException("规则内容为空：" + source);
        }
        if (StrUtil.isBlank(ruleSet.getCode())) {
            throw new IllegalArgumentException("规则集 code 不能为空：" + source);
        }
        if (ruleSet.getServerScope() == null) {
            throw new IllegalArgumentException("规则集 serverScope 不能为空：" + source);
        }
        if (ruleSet.getRules() == null || ruleSet.getRules().isEmpty()) {
            throw new IllegalArgumentException("规则集 rules 不能为空：" + source);
        }
        for (NginxRule rule : ruleSet.getRules()) {
            validateRule(rule, source);
        }
    }

    private static void validateRule(NginxRule rule, String source) {
        if (rule == null) {
            throw new IllegalArgumentException("规则项不能为空：" + source);
        }
        if (StrUtil.isBlank(rule.getId())) {
            throw new IllegalArgumentException("规则 id 不能为空：" + source);
        }
        if (rule.getType() == null) {
            throw new IllegalArgumentException("规则 type 不能为空：" + source + "，ruleId=" + rule.getId());
        }
        // A selector with a null mode is rejected here, so validateTargetSelector can compare the
        // mode without a null check.
        if (rule.getTargetSelector() == null || rule.getTargetSelector().getMode() == null) {
            throw new IllegalArgumentException("规则 targetSelector 不能为空：" + source + "，ruleId=" + rule.getId());
        }
        validateTargetSelector(rule.getTargetSelector(), source, rule.getId());
        // The early return keeps TEXT_REPLACE rules out of the add-location checks below.
        if (rule.getType() == NginxRuleType.TEXT_REPLACE) {
            validateTextReplaceRule(rule, source);
            return;
        }
        // Any type other than TEXT_REPLACE lands here, so each such rule needs an anchorPath, a
        // locationPath and a template.
        validateAddLocationRule(rule, source);
    }

    private static void validateTargetSelector(NginxTargetSelector selector, String source, String ruleId) {
        // Each mode needs only its own field: FIXED_FILE needs fixedRelativePath and CONF_DIR_SCAN
        // needs scanPattern. Any other mode passes both checks.
        if (selector.getMode() == NginxTargetSelectorMode.FIXED_FILE && StrUtil.isBlank(selector.getFixedRelativePath())) {
            throw new IllegalArgumentException("FIXED_FILE 规则必须指定 fixedRelativePath：" + source + "，ruleId=" + ruleId);
        }
        if (selector.getMode() == NginxTargetSelectorMode.CONF_DIR_SCAN && StrUtil.isBlank(selector.getScanPattern())) {
            throw new IllegalArgumentException("CONF_DIR_SCAN 规则必须指定 scanPattern：" + source + "，ruleId=" + ruleId);
        }
        // Content matchers are optional; a null list or an empty list both pass.
        if (selector.getContentMatchers() == null) {
            return;
        }
        for (NginxContentMatcher matcher : selector.getContentMatchers()) {
            if (matcher == null || matcher.getType() == null || StrUtil.isBlank(matcher.getValue())) {
                throw new IllegalArgumentException("contentMatcher 配置非法：" + source + "，ruleId=" + ruleId);
            }
            if (matcher.getType() == NginxContentMatcherType.REGEX) {
                try {
                    // The compiled pattern is thrown away. Compiling only makes a bad expression
                    // fail here and not later, and the cause is kept on the wrapping exception.
                    Pattern.compile(matcher.getValue());
                } catch (Exception e) {
                    throw new IllegalArgumentException("contentMatcher 正则非法：" + source + "，ruleId=" + ruleId, e);
                }
            }
        }
    }

    private static void validateTextReplaceRule(NginxRule rule, String source) {
        if (rule.getTextPatchMode() == null) {
            throw new IllegalArgumentException("TEXT_REPLACE 规则必须指定 textPatchMode：" + source + "，ruleId=" + rule.getId());
        }
        List<NginxTextReplacement> replacements = rule.getReplacements();
        if (replacements == null || replacements.isEmpty()) {
            throw new IllegalArgumentException("TEXT_REPLACE 规则必须指定 replacements：" + source + "，ruleId="
                    + rule.getId());
        }
        for (NginxTextReplacement replacement : replacements) {
            // from must not be blank, but to is only checked for null, so an empty to is allowed
            // and deletes the matched text.
            if (replacement == null || StrUtil.isBlank(replacement.getFrom()) || replacement.getTo() == null) {
                throw new IllegalArgumentException("replacement 配置非法：" + source + "，ruleId=" + rule.getId());
            }
            // from is compiled only in REGEX patch mode; other modes leave it uncompiled.
            if (rule.getTextPatchMode() == NginxTextPatchMode.REGEX) {
                try {
                    Pattern.compile(replacement.getFrom());
                } catch (Exception e) {
                    throw new IllegalArgumentException("replacement 正则非法：" + source + "，ruleId=" + rule.getId(), e);
                }
            }
        }
    }

    private static void validateAddLocationRule(NginxRule rule, String source) {
        if (StrUtil.isBlank(rule.getAnchorPath())) {
            throw new IllegalArgumentException("ADD_LOCATION_AFTER_ANCHOR 规则必须指定 anchorPath：" + source
                    + "，ruleId=" + rule.getId());
        }
        if (StrUtil.isBlank(rule.getLocationPath())) {
            throw new IllegalArgumentException("ADD_LOCATION_AFTER_ANCHOR 规则必须指定 locationPath：" + source
                    + "，ruleId=" + rule.getId());
        }
        if (StrUtil.isBlank(rule.getTemplate())) {
            throw new IllegalArgumentException("ADD_LOCATION_AFTER_ANCHOR 规则必须指定 template：" + source
                    + "，ruleId=" + rule.getId());
        }
        // valueResolvers is optional, but each entry present must have a placeholder, at least one
        // source location path and a directive name.
        if (rule.getValueResolvers() == null) {
            return;
        }
        for (NginxValueResolver resolver : rule.getValueResolvers()) {
            if (resolver == null || StrUtil.isBlank(resolver.getPlaceholder())
                    || resolver.getSourceLocationPaths() == null || resolver.getSourceLocationPaths().isEmpty()
                    || StrUtil.isBlank(resolver.getDirectiveName())) {
                throw new IllegalArgumentException("valueResolver 配置非法：" + source + "，ruleId=" + rule.getId());
            }
            // A preset is optional. When one is set, its directive name must equal the resolver's
            // ignoring case, so "proxy_pass" and "PROXY_PASS" agree.
            if (resolver.getPreset() != null
                    && !StrUtil.equalsIgnoreCase(resolver.getDirectiveName(), resolver.getPreset().getDirectiveName())) {
                throw new IllegalArgumentException("preset 与 directiveName 配置冲突：" + source + "，ruleId="
                        + rule.getId());
            }
            // The name must start with a letter or underscore and contain only letters, digits and
            // underscores. For example, "proxy_pass" passes, while "proxy-pass" and "1abc" fail.
            if (!resolver.getDirectiveName().matches("^[a-zA-Z_][a-zA-Z0-9_]*$")) {
                throw new IllegalArgumentException("directiveName 配置非法：" + source + "，ruleId=" + rule.getId());
            }
        }
    }
}
