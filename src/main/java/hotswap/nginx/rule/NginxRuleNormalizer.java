/*
 * Rewrites a parsed rule set in place into the forms the rest of the rule code expects. A
 * selector's requiredLocation becomes a LOCATION_EXISTS content matcher. Resolver presets supply
 * missing directive names, and single or fallback location paths are merged into
 * sourceLocationPaths. Missing defaults are filled in. A null rule set or rule list is returned
 * unchanged, null rules and resolvers are skipped, and the same instance is returned.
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
import hotswap.nginx.model.NginxValueResolver;

import java.util.ArrayList;
import java.util.List;

final class NginxRuleNormalizer {

    private NginxRuleNormalizer() {
    }

    static NginxRuleSet normalize(NginxRuleSet ruleSet) {
        if (ruleSet == null || ruleSet.getRules() == null) {
            return ruleSet;
        }

        for (NginxRule rule : ruleSet.getRules()) {
            if (rule == null) {
                continue;
            }
            normalizeTargetSelector(rule.getTargetSelector());
            normalizeValueResolvers(rule.getValueResolvers());
            normalizeRuleDefaults(rule);
        }
        return ruleSet;
    }

    private static void normalizeRuleDefaults(NginxRule rule) {
        if (rule == null) {
            return;
        }
        // Only TEXT_REPLACE and ADD_LOCATION_AFTER_ANCHOR rules get a default, and only when the
        // value is null. An explicit true or false from JSON is kept, and other rule types stay
        // null.
        if ((rule.getType() == NginxRuleType.TEXT_REPLACE
                || rule.getType() == NginxRuleType.ADD_LOCATION_AFTER_ANCHOR)
                && rule.getFailIfNoTarget() == null) {
            rule.setFailIfNoTarget(Boolean.FALSE);
        }
        if (rule.getTargetSelector() != null
                && rule.getTargetSelector().getMode() == NginxTargetSelectorMode.CONF_DIR_SCAN
                && StrUtil.isBlank(rule.getTargetSelector().getScanPattern())) {
            // A blank scan pattern in CONF_DIR_SCAN mode becomes ".conf", the same value the
            // presets set explicitly.
            rule.getTargetSelector().setScanPattern(".conf");
        }
    }

    private static void normalizeTargetSelector(NginxTargetSelector selector) {
        if (selector == null || StrUtil.isBlank(selector.getRequiredLocation())) {
            return;
        }

        List<NginxContentMatcher> contentMatchers = selector.getContentMatchers();
        // Looks for a LOCATION_EXISTS matcher with the same value, so a rule giving both forms
        // does not get a duplicate. The comparison is exact, so "/build" and "/build/" count as
        // different.
        boolean alreadyContains = false;
        if (contentMatchers != null) {
            for (NginxContentMatcher matcher : contentMatchers) {
                if (matcher == null) {
                    continue;
                }
                if (matcher.getType() == NginxContentMatcherType.LOCATION_EXISTS
                        && StrUtil.equals(matcher.getValue(), selector.getRequiredLocation())) {
                    alreadyContains = true;
                    break;
                }
            }
        }

        if (!alreadyContains) {
            // Copies the list instead of adding in place, which keeps this working when the
            // existing list is fixed-size, as singletonList and Arrays.asList lists are.
            List<NginxContentMatcher> mergedMatchers = contentMatchers == null
                    ? new ArrayList<>()
                    : new ArrayList<>(contentMatchers);
            mergedMatchers.add(new NginxContentMatcher(
                    NginxContentMatcherType.LOCATION_EXISTS,
                    selector.getRequiredLocation()
            ));
            selector.setContentMatchers(mergedMatchers);
        }
        // Clearing requiredLocation makes a second normalize pass return early at the blank check.
        selector.setRequiredLocation(null);
    }

    private static void normalizeValueResolvers(List<NginxValueResolver> valueResolvers) {
        if (valueResolvers == null) {
            return;
        }
        for (NginxValueResolver resolver : valueResolvers) {
            if (resolver == null) {
                continue;
            }
            // An explicit directive name takes precedence; the preset's directive name is used
            // only when none was given. The result is trimmed either way.
            if (resolver.getPreset() != null && StrUtil.isBlank(resolver.getDirectiveName())) {
                resolver.setDirectiveName(resolver.getPreset().getDirectiveName());
            }
            if (StrUtil.isNotBlank(resolver.getDirectiveName())) {
                resolver.setDirectiveName(StrUtil.trim(resolver.getDirectiveName()));
            }
            // When sourceLocationPaths is already non-empty, the legacy sourceLocationPath and
            // fallbackLocationPaths are ignored, and the existing entries are not trimmed.
            if (resolver.getSourceLocationPaths() != null && !resolver.getSourceLocationPaths().isEmpty()) {
                continue;
            }

            // Merge order is the primary path first, then fallbacks as listed, with blanks
            // dropped. For example, " /login " with fallbacks ["", "/signup"] gives ["/login",
            // "/signup"]. With nothing set, the list becomes empty rather than null.
            List<String> sourceLocationPaths = new ArrayList<>();
            if (StrUtil.isNotBlank(resolver.getSourceLocationPath())) {
                sourceLocationPaths.add(StrUtil.trim(resolver.getSourceLocationPath()));
            }
            if (resolver.getFallbackLocationPaths() != null) {
                for (String fallbackLocationPath : resolver.getFallbackLocationPaths()) {
                    if (StrUtil.isNotBlank(fallbackLocationPath)) {
                        sourceLocationPaths.add(StrUtil.trim(fallbackLocationPath));
                    }
                }
            }
            resolver.setSourceLocationPaths(sourceLocationPaths);
        }
    }
}
