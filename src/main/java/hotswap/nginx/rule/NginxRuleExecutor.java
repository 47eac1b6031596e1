/*
 * Applies a rule set to nginx config files on every server the scope resolves to. Rules run in
 * order on in-memory copies of matching files, so a later rule sees the text left by earlier ones.
 * Only files whose text changed are backed up and written, followed by one reload for that server.
 * Each server is handled on its own, and failures are collected and thrown together after all
 * servers have been tried.
 */
package hotswap.nginx.rule;

import cn.hutool.core.util.StrUtil;

import hotswap.nginx.model.NginxContentMatcher;
import hotswap.nginx.model.NginxContentMatcherType;
import hotswap.nginx.model.NginxRule;
import hotswap.nginx.model.NginxRuleSet;
import hotswap.nginx.model.NginxServerBlock;
import hotswap.nginx.model.NginxServerTarget;
import hotswap.nginx.model.NginxTargetSelector;
import hotswap.nginx.model.NginxTargetSelectorMode;
import hotswap.nginx.model.NginxValueResolver;
import hotswap.nginx.runtime.NginxConfigFileAccess;
import hotswap.nginx.runtime.NginxLiveConfigFileAccess;
import hotswap.nginx.runtime.NginxLiveServerReloader;
import hotswap.nginx.runtime.NginxLiveServerResolver;
import hotswap.nginx.runtime.NginxServerReloader;
import hotswap.nginx.runtime.NginxServerResolver;
import hotswap.nginx.text.NginxConfigTextEditor;
import hotswap.nginx.text.NginxTextPatchUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import weaver.monitor.rule.common.util.LoggerUtil;

public class NginxRuleExecutor {

    private final NginxServerResolver serverResolver;
    private final NginxConfigFileAccess configFileAccess;
    private final NginxServerReloader serverReloader;

    /**
     * Uses the live resolver, file access and reloader. The package-private constructor accepts
     * other implementations.
     */
    public NginxRuleExecutor() {
        this(new NginxLiveServerResolver(), new NginxLiveConfigFileAccess(), new NginxLiveServerReloader());
    }

    NginxRuleExecutor(NginxServerResolver serverResolver,
                      NginxConfigFileAccess configFileAccess,
                      NginxServerReloader serverReloader) {
        this.serverResolver = serverResolver;
        this.configFileAccess = configFileAccess;
        this.serverReloader = serverReloader;
    }

    /**
     * Normalization and validation run before servers are resolved. An empty or null server list
     * throws at once. Otherwise every server is attempted, and one exception joining all
     * per-server messages is thrown at the end; servers that succeeded keep their writes and
     * reloads.
     */
    public void execute(NginxRuleSet ruleSet) {
        NginxRuleNormalizer.normalize(ruleSet);
        NginxRuleValidator.validate(ruleSet, "direct");

        List<NginxServerTarget> serverTargets = serverResolver.resolve(ruleSet.getServerScope());
        if (serverTargets == null || serverTargets.isEmpty()) {
            throw new RuntimeException("未找到可执行规则的服务器，code=" + ruleSet.getCode());
        }

        List<String> errors = new ArrayList<String>();
        for (NginxServerTarget serverTarget : serverTargets) {
            try {
                executeOnServer(ruleSet, serverTarget);
            } catch (Exception e) {
                String error = String.format("服务器 %s 执行规则集 %s 失败: %s",
                        serverTarget.getIp(), ruleSet.getCode(), e.getMessage());
                LoggerUtil.writeErrorLog(e, error);
                errors.add(error);
            }
        }
        if (!errors.isEmpty()) {
            throw new RuntimeException("规则集执行存在失败:\n" + String.join("\n", errors));
        }
    }

    /**
     * Two maps keyed by file path hold the text as first read and the text after the rules so far.
     * Nothing is written until every rule has run, so a rule that throws leaves this server's
     * files untouched.
     */
    private void executeOnServer(NginxRuleSet ruleSet, NginxServerTarget serverTarget) {
        Map<String, String> originalContents = new LinkedHashMap<String, String>();
        Map<String, String> workingContents = new LinkedHashMap<String, String>();

        for (NginxRule rule : ruleSet.getRules()) {
            // Files are chosen against the working text, so a content matcher can see edits made
            // by earlier rules.
            List<String> targetFiles = resolveTargetFiles(serverTarget, rule, originalContents, workingContents);
            // An empty match is allowed unless failIfNoTarget is TRUE.
            if (targetFiles.isEmpty() && Boolean.TRUE.equals(rule.getFailIfNoTarget())) {
                throw new RuntimeException("规则未匹配到任何目标文件，ruleId=" + rule.getId());
            }

            for (String filePath : targetFiles) {
                // Every returned path was loaded into workingContents, so this lookup finds text.
                String currentContent = workingContents.get(filePath);
                String updatedContent = applyRule(rule, currentContent, filePath);
                // Exact comparison here, so any changed text is kept; whether it is written is
                // decided later by collectChangedFiles.
                if (!StrUtil.equals(currentContent, updatedContent)) {
                    workingContents.put(filePath, updatedContent);
                }
            }
        }

        List<String> changedFiles = collectChangedFiles(originalContents, workingContents);
        if (changedFiles.isEmpty()) {
            LoggerUtil.writeInfoLog("Nginx 规则集无需修改，服务器：" + serverTarget.getIp() + "，code=" + ruleSet.getCode());
            return;
        }

        // Files are written in the order they were first loaded, because LinkedHashMap keeps
        // insertion order; the reload follows only after every write succeeds.
        for (String filePath : changedFiles) {
            configFileAccess.backupAndWrite(serverTarget, filePath, workingContents.get(filePath));
        }

        serverReloader.reload(serverTarget);
    }

    /**
     * Lists conf files afresh for every rule and filters by name first, so content is loaded only
     * for files that pass. The content matchers then decide; a file whose read returns null is
     * skipped.
     */
    private List<String> resolveTargetFiles(NginxServerTarget serverTarget,
                                            NginxRule rule,
                                            Map<String, String> originalContents,
                                            Map<String, String> workingContents) {
        NginxTargetSelector selector = rule.getTargetSelector();
        String confDir = serverTarget.resolveConfDir();
        List<String> files = configFileAccess.listConfFiles(serverTarget, confDir);
        List<String> matchedFiles = new ArrayList<String>();
        for (String filePath : files) {
            if (!matchesTargetFile(selector, confDir, filePath)) {
                continue;
            }
            String content = loadContent(serverTarget, filePath, originalContents, workingContents);
            if (content == null || !matchesContentMatchers(selector, content)) {
                continue;
            }
            matchedFiles.add(filePath);
        }
        return matchedFiles;
    }

    private boolean matchesContentMatchers(NginxTargetSelector selector, String content) {
        if (selector == null || content == null) {
            return false;
        }
        if (selector.getContentMatchers() == null || selector.getContentMatchers().isEmpty()) {
            return true;
        }
        for (NginxContentMatcher contentMatcher : selector.getContentMatchers()) {
            if (!matchesContentMatcher(content, contentMatcher)) {
                return false;
            }
        }
        return true;
    }

    private boolean matchesContentMatcher(String content, NginxContentMatcher contentMatcher) {
        // A missing type or blank value makes the matcher fail instead of matching everything.
        if (content == null || contentMatcher == null || contentMatcher.getType() == null || StrUtil.isBlank(contentMatcher.getValue())) {
            return false;
        }
        if (contentMatcher.getType() == NginxContentMatcherType.CONTAINS) {
            return content.contains(contentMatcher.getValue());
        }
        if (contentMatcher.getType() == NginxContentMatcherType.REGEX) {
            // Compiled on every call and tested with find, so the pattern can match anywhere:
            // listen\s+443 matches a file containing "listen 443". An invalid pattern throws
            // PatternSyntaxException and aborts this server.
            return Pattern.compile(contentMatcher.getValue()).matcher(content).find();
        }
        if (contentMatcher.getType() == NginxContentMatcherType.LOCATION_EXISTS) {
            return NginxConfigTextEditor.hasLocationInAnyServer(content, contentMatcher.getValue());
        }
        // Reached only by a type added to the enum without a branch here.
        throw new IllegalArgumentException("不支持的 contentMatcher.type：" + contentMatcher.getType());
    }

    private boolean matchesTargetFile(NginxTargetSelector selector, String confDir, String filePath) {
        // A missing selector or mode selects nothing, and any mode other than FIXED_FILE is
        // treated as a suffix scan.
        if (selector == null || selector.getMode() == null) {
            return false;
        }
        if (selector.getMode() == NginxTargetSelectorMode.FIXED_FILE) {
            return matchesFixedFile(filePath, confDir, selector.getFixedRelativePath());
        }
        return matchesScanPattern(filePath, selector.getScanPattern());
    }

    /**
     * Example with confDir /etc/nginx/conf.d and file /etc/nginx/conf.d/site/a.conf: expected
     * site/a.conf matches the relative path, a.conf matches the bare name, and
     * /etc/nginx/conf.d/site/a.conf matches as an absolute path.
     */
    private boolean matchesFixedFile(String filePath, String confDir, String fixedRelativePath) {
        if (StrUtil.isBlank(filePath) || StrUtil.isBlank(fixedRelativePath)) {
            return false;
        }
        String normalizedFilePath = normalizePath(filePath);
        String normalizedConfDir = normalizePath(confDir);
        String normalizedExpected = normalizePath(fixedRelativePath);
        // A leading slash means an absolute path, compared with the whole file path.
        if (normalizedExpected.startsWith("/")) {
            return StrUtil.equals(normalizedFilePath, normalizedExpected);
        }
        String relativePath = normalizedFilePath;
        String confPrefix = normalizedConfDir.endsWith("/") ? normalizedConfDir : normalizedConfDir + "/";
        // Files outside confDir keep their full path here, so for them only the bare-name test can
        // still match.
        if (relativePath.startsWith(confPrefix)) {
            relativePath = relativePath.substring(confPrefix.length());
        }
        // Accept a match on the path relative to confDir or on the bare file name
        return StrUtil.equals(relativePath, normalizedExpected)
                || StrUtil.equals(relativePath.substring(Math.max(relativePath.lastIndexOf('/') + 1, 0)), normalizedExpected);
    }

    private boolean matchesScanPattern(String filePath, String scanPattern) {
        // Plain suffix test: .conf matches default.conf, and a blank pattern matches every listed
        // file.
        return StrUtil.isBlank(scanPattern) || filePath.endsWith(scanPattern);
    }

    /**
     * Turns null into an empty string and backslashes into slashes, so Windows-style and
     * Unix-style paths compare alike.
     */
    private String normalizePath(String filePath) {
        return StrUtil.nullToEmpty(filePath).replace('\\', '/');
    }

    private String loadContent(NginxServerTarget serverTarget,
                               String filePath,
                               Map<String, String> originalContents,
                               Map<String, String> workingContents) {
        // Working text takes precedence, so later rules see earlier edits. A null read is not
        // cached, so the next rule tries the file again.
        if (workingContents.containsKey(filePath)) {
            return workingContents.get(filePath);
        }
        String content = configFileAccess.readFile(serverTarget, filePath);
        if (content == null) {
            return null;
        }
        // Both maps get the first-read text. originalContents is never updated afterwards, which
        // makes it the baseline for change detection.
        originalContents.put(filePath, content);
        workingContents.put(filePath, content);
        return content;
    }

    /**
     * Null content passes through unchanged. An unknown type throws and aborts this server.
     */
    private String applyRule(NginxRule rule, String content, String filePath) {
        if (content == null) {
            return null;
        }
        switch (rule.getType()) {
            case TEXT_REPLACE:
                return applyTextReplaceRule(rule, content);
            case ADD_LOCATION_AFTER_ANCHOR:
                return applyAddLocationRule(rule, content, filePath);
            default:
                throw new IllegalArgumentException("不支持的规则类型：" + rule.getType());
        }
    }

    private String applyTextReplaceRule(NginxRule rule, String content) {
        return NginxTextPatchUtil.applyTextReplacements(content, rule.getTextPatchMode(), rule.getReplacements());
    }

    /**
     * The editor calls back with a server block, and the template is rendered from that block, so
     * different blocks can get different values.
     */
    private String applyAddLocationRule(final NginxRule rule, String content, final String filePath) {
        return NginxConfigTextEditor.insertLocationAfterAnchorInMatchingServers(content, rule.getAnchorPath(), rule.getLocationPath(), new NginxConfigTextEditor.ServerLocationRenderer() {
            @Override
            public String render(NginxServerBlock serverBlock) {
                return renderTemplate(rule, serverBlock, filePath);
            }
        });
    }

    /**
     * Without resolvers the template is returned as is, even if it contains ${...}. Each resolved
     * value replaces every occurrence of its placeholder: root resolving to /data/www turns "root
     * ${root};" into "root /data/www;". Blank results are collected, so one error names all the
     * missing placeholders.
     */
    private String renderTemplate(NginxRule rule, NginxServerBlock serverBlock, String filePath) {
        String rendered = rule.getTemplate();
        if (rule.getValueResolvers() == null || rule.getValueResolvers().isEmpty()) {
            return rendered;
        }
        Set<String> unresolved = new LinkedHashSet<String>();
        for (NginxValueResolver valueResolver : rule.getValueResolvers()) {
            String resolvedValue = resolveValue(serverBlock, valueResolver);
            if (StrUtil.isBlank(resolvedValue)) {
                unresolved.add(valueResolver.getPlaceholder());
                continue;
            }
            rendered = StrUtil.replace(rendered, "${" + valueResolver.getPlaceholder() + "}", resolvedValue);
        }
        if (!unresolved.isEmpty()) {
            // Throwing here aborts the whole server before anything is written.
            throw new RuntimeException("未能解析模板变量 " + unresolved + "，文件：" + filePath);
        }
        return rendered;
    }

    /**
     * Tries sourceLocationPaths in order, skipping blank entries, and returns the first non-blank
     * directive value. It returns null when the list is empty or nothing is found.
     */
    private String resolveValue(NginxServerBlock serverBlock, NginxValueResolver resolver) {
        List<String> candidateLocations = resolver.getSourceLocationPaths();
        if (candidateLocations == null || candidateLocations.isEmpty()) {
            return null;
        }
        for (String locationPath : candidateLocations) {
            if (StrUtil.isBlank(locationPath)) {
                continue;
            }
            String value = resolveDirectiveValue(serverBlock, locationPath, resolver.getDirectiveName());
            if (StrUtil.isNotBlank(value)) {
                return value;
            }
        }
        return null;
    }

    private String resolveDirectiveValue(NginxServerBlock serverBlock, String locationPath, String directiveName) {
        return NginxConfigTextEditor.findDirectiveInServerLocation(serverBlock, locationPath, directiveName);
    }

    /**
     * Lists, in first-load order, each loaded file whose working text differs from its first-read
     * text by the patch utility's comparison. Files whose read returned null never enter either
     * map.
     */
    private List<String> collectChangedFiles(Map<String, String> originalContents, Map<String, String> workingContents) {
        List<String> changedFiles = new ArrayList<String>();
        for (Map.Entry<String, String> entry : workingContents.entrySet()) {
            String filePath = entry.getKey();
            String originalContent = originalContents.get(filePath);
            String updatedContent = entry.getValue();
            if (!NginxTextPatchUtil.equalsIgnoreLineSeparators(originalContent, updatedContent)) {
                changedFiles.add(filePath);
            }
        }
        return changedFiles;
    }
}
