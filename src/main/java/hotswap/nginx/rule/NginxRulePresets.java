/*
 * Builds the built-in rule sets that hooks fall back to, plus rule sets generated from raw
 * location blocks. Each set carries a version code and a server scope. Text-replace rules patch
 * literal strings or a regex. Add-location rules all use a selector that scans ".conf" files
 * containing a "/build" location, with that path as their anchor. Templates use ${name}
 * placeholders whose names match the attached value resolvers. Every rule sets failIfNoTarget to
 * false.
 */
package hotswap.nginx.rule;

import hotswap.nginx.model.NginxContentMatcher;
import hotswap.nginx.model.NginxContentMatcherType;
import hotswap.nginx.model.NginxRule;
import hotswap.nginx.model.NginxRuleSet;
import hotswap.nginx.model.NginxRuleType;
import hotswap.nginx.model.NginxServerScope;
import hotswap.nginx.model.NginxTargetSelector;
import hotswap.nginx.model.NginxTargetSelectorMode;
import hotswap.nginx.model.NginxTextPatchMode;
import hotswap.nginx.model.NginxTextReplacement;
import hotswap.nginx.model.NginxValueResolver;
import hotswap.nginx.model.NginxValueResolverPreset;
import hotswap.nginx.text.NginxConfigTextEditor;
import hotswap.nginx.text.NginxLocationBlockNormalizer;
import hotswap.nginx.text.NginxTextPatchUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * 当前已接入规则执行框架的版本规则。
 *
 * 这些规则不直接做真正的文件改写，它们只负责给出：
 * <ul>
 *     <li>目标文件筛选方式</li>
 *     <li>内容匹配条件</li>
 *     <li>动态值解析来源</li>
 * </ul>
 */
public final class NginxRulePresets {

    /**
     * Used both by the selector's LOCATION_EXISTS matcher and by each rule's anchorPath, so a file
     * is selected only if it contains the location the new block is anchored to.
     */
    private static final String BUILD_ANCHOR_PATH = "/build";

    private NginxRulePresets() {
    }

    /**
     * 250301：健康检查接口路径迁移。
     */
    public static NginxRuleSet rule250301() {
        NginxTargetSelector selector = new NginxTargetSelector();
        selector.setMode(NginxTargetSelectorMode.FIXED_FILE);
        // FIXED_FILE targets the single relative path e10.conf. Both old health paths are replaced
        // literally with the same new path.
        selector.setFixedRelativePath("e10.conf");

        NginxRule rule = new NginxRule();
        rule.setId("replace-healthcheck-endpoint");
        rule.setType(NginxRuleType.TEXT_REPLACE);
        rule.setTextPatchMode(NginxTextPatchMode.LITERAL);
        rule.setTargetSelector(selector);
        rule.setReplacements(Arrays.asList(
                new NginxTextReplacement("/actuator/health", "/sapi/framework/health"),
                new NginxTextReplacement("/api/ecode/serverless/schedule/health", "/sapi/framework/health")
        ));
        rule.setFailIfNoTarget(Boolean.FALSE);
        return new NginxRuleSet("250301", NginxServerScope.NGINX, Collections.singletonList(rule));
    }

    /**
     * 250320：补充 {@code /visitstatic/} 静态资源访问配置。
     *
     * 依赖一个动态别名解析器：
     * 从现有 {@code location /api/file/visitstatic/} 的 alias 中推导真实路径。
     */
    public static NginxRuleSet rule250320() {
        NginxValueResolver resolver = new NginxValueResolver();
        resolver.setPlaceholder("visitstaticAlias");
        resolver.setPreset(NginxValueResolverPreset.ALIAS_FROM_ANY_LOCATION);
        // Set directly as a list, so the normalizer leaves it as it is.
        resolver.setSourceLocationPaths(Collections.singletonList("/api/file/visitstatic/"));

        NginxRule rule = buildBuildAnchorLocationRule(
                "add-visitstatic-location",
                "/visitstatic/",
                "location /visitstatic/ {\n        alias ${visitstaticAlias};\n    }",
                Collections.singletonList(resolver)
        );
        return new NginxRuleSet("250320", NginxServerScope.FRONT_AND_NGINX, Collections.singletonList(rule));
    }

    /**
     * 250901：兼容旧 OPTIONS CORS 语义，并补一个 CalDAV location。
     */
    public static NginxRuleSet rule250901() {
        NginxTargetSelector replaceSelector = new NginxTargetSelector();
        replaceSelector.setMode(NginxTargetSelectorMode.CONF_DIR_SCAN);
        replaceSelector.setScanPattern(".conf");

        NginxRule replaceRule = new NginxRule();
        replaceRule.setId("replace-old-options-204");
        replaceRule.setType(NginxRuleType.TEXT_REPLACE);
        replaceRule.setTextPatchMode(NginxTextPatchMode.REGEX);
        replaceRule.setTargetSelector(replaceSelector);
        NginxTextReplacement oldOptionsReplacement = NginxTextPatchUtil.buildOldOptionsCorsReplacement();
        replaceRule.setReplacements(Collections.singletonList(oldOptionsReplacement));
        // The content matcher reuses the replacement's own regex, so the scan selects only files
        // in which the old OPTIONS pattern occurs.
        replaceSelector.setContentMatchers(Collections.singletonList(new NginxContentMatcher(
                NginxContentMatcherType.REGEX,
                oldOptionsReplacement.getFrom()
        )));
        replaceRule.setFailIfNoTarget(Boolean.FALSE);

        // Passes no resolvers, since this template has no placeholders.
        NginxRule addRule = buildBuildAnchorLocationRule(
                "add-caldav-location",
                "/.well-known/caldav",
                "location /.well-known/caldav {\n        proxy_pass http://weaver-gateway/papi/ebcalendar/.well-known/caldav;\n    }",
                null
        );
        return new NginxRuleSet("250901", NginxServerScope.FRONT_AND_NGINX, Arrays.asList(replaceRule, addRule));
    }

    /**
     * 251201：统一 intauthclient 安全补丁 location。
     *
     * 依赖一个动态根目录解析器，从现有登录相关 location 的 root 中推导路径。
     */
    public static NginxRuleSet rule251201() {
        NginxValueResolver resolver = new NginxValueResolver();
        resolver.setPlaceholder("loginRoot");
        resolver.setPreset(NginxValueResolverPreset.ROOT_FROM_ANY_LOCATION);
        // Several login-related locations are given as possible sources for the root; the
        // normalizer keeps them in this order untrimmed.
        resolver.setSourceLocationPaths(Arrays.asList(
                "/login",
                "/adminlogin",
                "/customlogin",
                "/signup",
                "/passport"
        ));

        NginxRule rule = buildBuildAnchorLocationRule(
                "add-intauthclient-location",
                "/mapping/intauthclient",
                "location /mapping/intauthclient {\n        root ${loginRoot};\n        try_files /$uri /build/intauthclient/verify/index.html;\n        add_header Cache-Control $my_Cache_Control;\n    }",
                Collections.singletonList(resolver)
        );
        return new NginxRuleSet("251201", NginxServerScope.FRONT_AND_NGINX, Collections.singletonList(rule));
    }

    /**
     * Turns free-form location blocks into one add-after-/build rule per block for the given
     * version code. The text is normalized and parsed into a path-to-block map. Each entry becomes
     * a rule whose template is the block text as parsed, with no resolvers. Input that yields no
     * blocks throws IllegalArgumentException, and rule order follows the map's iteration order.
     */
    public static NginxRuleSet buildLocationSyncRuleSet(String code, String locationBlocksConfig) {
        String normalizedConfig = NginxLocationBlockNormalizer.normalize(locationBlocksConfig);
        Map<String, String> locationBlocks = NginxConfigTextEditor.parseLocationBlocks(normalizedConfig);
        if (locationBlocks.isEmpty()) {
            throw new IllegalArgumentException("location 配置不能为空");
        }

        List<NginxRule> rules = new ArrayList<>();
        for (Map.Entry<String, String> entry : locationBlocks.entrySet()) {
            rules.add(buildBuildAnchorLocationRule(
                    buildLocationSyncRuleId(entry.getKey()),
                    entry.getKey(),
                    entry.getValue(),
                    null
            ));
        }
        return new NginxRuleSet(code, NginxServerScope.FRONT_AND_NGINX, rules);
    }

    /**
     * 构造以 {@code /build} location 为锚点插入新 location 的规则。
     */
    private static NginxRule buildBuildAnchorLocationRule(String ruleId,
                                                          String locationPath,
                                                          String template,
                                                          List<NginxValueResolver> valueResolvers) {
        // Each call gets a new selector from buildBuildAnchorSelector, so normalizing one rule's
        // selector cannot change another's.
        NginxRule rule = new NginxRule();
        rule.setId(ruleId);
        rule.setType(NginxRuleType.ADD_LOCATION_AFTER_ANCHOR);
        rule.setTargetSelector(buildBuildAnchorSelector());
        rule.setAnchorPath(BUILD_ANCHOR_PATH);
        rule.setLocationPath(locationPath);
        rule.setTemplate(template);
        rule.setValueResolvers(valueResolvers);
        rule.setFailIfNoTarget(Boolean.FALSE);
        return rule;
    }

    private static NginxTargetSelector buildBuildAnchorSelector() {
        NginxTargetSelector selector = new NginxTargetSelector();
        selector.setMode(NginxTargetSelectorMode.CONF_DIR_SCAN);
        selector.setScanPattern(".conf");
        // This matcher list is fixed-size; the normalizer copies it before adding, so the two stay
        // compatible.
        selector.setContentMatchers(Collections.singletonList(
                new NginxContentMatcher(NginxContentMatcherType.LOCATION_EXISTS, BUILD_ANCHOR_PATH)
        ));
        return selector;
    }

    private static String buildLocationSyncRuleId(String locationPath) {
        // Each run of non-alphanumeric characters becomes one hyphen, and hyphens at either end
        // are trimmed. For example, "/.well-known/caldav" gives "sync-well-known-caldav", while
        // "/" or null gives "sync-location". Distinct paths such as "/a/b" and "/a-b" both give
        // "sync-a-b".
        String normalized = locationPath == null ? "" : locationPath.replaceAll("[^a-zA-Z0-9]+", "-");
        normalized = normalized.replaceAll("^-+", "").replaceAll("-+$", "");
        if (normalized.length() == 0) {
            normalized = "location";
        }
        return "sync-" + normalized;
    }
}
