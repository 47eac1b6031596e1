package weaver.monitor.rule.common.commondetect.util;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.text.CharSequenceUtil;
import cn.hutool.core.util.StrUtil;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import weaver.monitor.rule.common.util.RemoteFileUtil;

public class ScanForSystemIssues {

    /**
     * Full-match only, case-insensitive, "-" or "_" between the two-letter parts, and "utf8" or
     * "utf-8" after the dot. For example "EN-us.UTF8" matches, but "en_US.UTF-8@euro" and
     * "C.UTF-8" do not.
     */
    private static final Pattern LOCALE_NAME_PATTERN =
            Pattern.compile("([a-z]{2})[_-]([a-z]{2})\\.(utf-?8)", Pattern.CASE_INSENSITIVE);

    /**
     * LANG 校验状态
     */
    private enum LangCheckState {
        /**
         * MATCH and SKIPPED (file absent) are not issues. MISMATCH means LANG is missing, invalid
         * or in another family. UNAVAILABLE means the file could not be read or parsed.
         */
        MATCH,
        MISMATCH,
        UNAVAILABLE,
        SKIPPED
    }

    /**
     * Only UTF-8 locales of these two languages are recognized. Any other locale resolves to no
     * family.
     */
    enum LocaleFamily {
        EN_US,
        ZH_CN
    }

    /**
     * The raw fields hold the value as written, minus comments, and are used for display. The
     * other fields hold the normalized form. A family is kept only for LANG.
     */
    private static class LocaleConfig {
        String lang;
        String langRaw;
        LocaleFamily langFamily;
        String lcAll;
        String lcAllRaw;
        String language;
        String languageRaw;

        @Override
        public String toString() {
            return "LocaleConfig{" +
                    "lang='" + lang + '\'' +
                    ", langRaw='" + langRaw + '\'' +
                    ", langFamily=" + langFamily +
                    ", lcAll='" + lcAll + '\'' +
                    ", lcAllRaw='" + lcAllRaw + '\'' +
                    ", language='" + language + '\'' +
                    ", languageRaw='" + languageRaw + '\'' +
                    '}';
        }
    }

    private static final class LocaleKeyValue {
        String key;
        String rawValue;
        String normalizedValue;
        LocaleFamily localeFamily;
    }

    /**
     * locale 配置文件校验结果
     */
    private static final class LangCheckResult {
        final LangCheckState state;
        final boolean hasReadableLang;
        final List<String> messages;

        private LangCheckResult(LangCheckState state, boolean hasReadableLang, List<String> messages) {
            this.state = state;
            this.hasReadableLang = hasReadableLang;
            this.messages = messages;
        }

        static LangCheckResult of(LangCheckState state, boolean hasReadableLang, List<String> messages) {
            // A null message list is replaced with an empty one, so callers can read messages
            // without a null check.
            return new LangCheckResult(state, hasReadableLang, messages == null ? Collections.emptyList() : messages);
        }

        static LangCheckResult skipped() {
            return of(LangCheckState.SKIPPED, false, Collections.emptyList());
        }
    }

    /**
     * 命令执行输出，包含正常结果与异常信息
     */
    private static final class CommandExecutionOutcome {
        private final List<String> lines;
        private final CommandExecutionIssue issue;

        /**
         * lines is never null. A failure outcome always carries an empty list.
         */
        private CommandExecutionOutcome(List<String> lines, CommandExecutionIssue issue) {
            this.lines = lines == null ? new ArrayList<>() : lines;
            this.issue = issue;
        }

        static CommandExecutionOutcome success(List<String> lines) {
            return new CommandExecutionOutcome(lines, null);
        }

        static CommandExecutionOutcome failure(CommandExecutionIssue issue) {
            return new CommandExecutionOutcome(new ArrayList<>(), issue);
        }

        List<String> getLines() {
            return lines;
        }

        CommandExecutionIssue getIssue() {
            return issue;
        }

        boolean hasIssue() {
            return issue != null;
        }
    }

    /**
     * 字符集探测结果，包含可用字符集与命令执行异常信息
     */
    private static final class CharsetDetectionResult {
        private final Map<String, String> availableCharsets = new HashMap<>();
        private final List<CommandExecutionIssue> issues = new ArrayList<>();

        Map<String, String> getAvailableCharsets() {
            return availableCharsets;
        }

        List<CommandExecutionIssue> getIssues() {
            return issues;
        }

        /**
         * Issues with a blank detail are dropped. Duplicates are judged by category and detail
         * only, so the same message from a second command is not added and the first command is
         * kept.
         */
        void addIssue(CommandExecutionIssue issue) {
            if (issue == null || StrUtil.isBlank(issue.getDetail())) {
                return;
            }
            for (CommandExecutionIssue existing : issues) {
                if (existing.category == issue.category && StrUtil.equals(existing.detail, issue.detail)) {
                    return;
                }
            }
            issues.add(issue);
        }
    }

    /**
     * 命令执行问题描述
     */
    private static final class CommandExecutionIssue {
        private final String command;
        private final IssueCategory category;
        private final String detail;

        private CommandExecutionIssue(String command, IssueCategory category, String detail) {
            this.command = command;
            // A null category becomes UNKNOWN and a null detail becomes "", so the dedup
            // comparison in addIssue never sees nulls.
            this.category = category == null ? IssueCategory.UNKNOWN : category;
            this.detail = detail == null ? "" : detail;
        }

        static CommandExecutionIssue of(String command, IssueCategory category, String detail) {
            return new CommandExecutionIssue(command, category, sanitizeDetail(detail));
        }

        String getCommand() {
            return command;
        }

        IssueCategory getCategory() {
            return category;
        }

        String getDetail() {
            return detail;
        }
    }

    /**
     * Returns "" when neither result is an issue. Null, MATCH and SKIPPED results are not issues.
     * The summary prefers "not configured" over "cannot verify" when both kinds occur. It then
     * precedes the detail messages, joined with a full-width "；", and blank messages are dropped.
     */
    private static String summarizeLangCheckResults(String actualCharset, LangCheckResult localeConfResult,
                                                    LangCheckResult defaultLocaleResult) {
        boolean localeIssue = localeConfResult != null && localeConfResult.state != LangCheckState.MATCH
                && localeConfResult.state != LangCheckState.SKIPPED;
        boolean defaultIssue = defaultLocaleResult != null && defaultLocaleResult.state != LangCheckState.MATCH
                && defaultLocaleResult.state != LangCheckState.SKIPPED;
        if (!localeIssue && !defaultIssue) {
            return "";
        }
        List<String> details = new ArrayList<>();
        if (localeIssue && CollUtil.isNotEmpty(localeConfResult.messages)) {
            details.addAll(localeConfResult.messages);
        }
        if (defaultIssue && CollUtil.isNotEmpty(defaultLocaleResult.messages)) {
            details.addAll(defaultLocaleResult.messages);
        }
        boolean mismatch = (localeIssue && localeConfResult.state == LangCheckState.MISMATCH)
                || (defaultIssue && defaultLocaleResult.state == LangCheckState.MISMATCH);
        boolean unavailable = (localeIssue && localeConfResult.state == LangCheckState.UNAVAILABLE)
                || (defaultIssue && defaultLocaleResult.state == LangCheckState.UNAVAILABLE);
        String summary;
        if (mismatch) {
            summary = "LANG 未配置为 " + actualCharset;
        } else if (unavailable) {
            summary = "无法验证 LANG 是否为 " + actualCharset;
        } else {
            summary = "LANG 校验未通过";
        }
        if (details.isEmpty()) {
            return summary;
        }
        details.add(0, summary);
        return details.stream().filter(CharSequenceUtil::isNotBlank).collect(Collectors.joining("；"));
    }

    /**
     * 无写权限时追加写权限提示
     *
     * @param base        原始描述
     * @param path        文件路径
     * @param permissionContext 权限上下文
     * @return 拼接后的描述
     */
    private static String appendWriteHint(String base, String path, LocalePermissionContext permissionContext) {
        // A null context means no permission data was collected. In that case no hint is added,
        // and evaluateLangConfig likewise treats the file as readable.
        if (permissionContext == null || permissionContext.canWrite(path)) {
            return base;
        }
        String writeIssue = permissionContext.getWriteIssueMessage(path);
        if (StrUtil.isNotBlank(writeIssue)) {
            return base + "；" + writeIssue;
        }
        return base + "；无法写入（权限不足）";
    }

    /**
     * 评估 locale 配置文件是否满足预期字符集，文件不可读或无法解析时返回 UNAVAILABLE
     *
     * @param path        文件路径
     * @param exists      文件是否存在
     * @param config      文件内容解析结果
     * @param actualCharset 目标字符集
     * @param permissionContext 权限上下文
     * @return 校验结果
     */
    private static LangCheckResult evaluateLangConfig(String path, boolean exists, LocaleConfig config,
                                                      String actualCharset,
                                                      LocalePermissionContext permissionContext) {
        // The order matters. A missing file is skipped rather than reported, unreadable comes
        // before parse failure, and only then is LANG compared.
        if (!exists) {
            return LangCheckResult.skipped();
        }
        boolean canRead = permissionContext == null || permissionContext.canRead(path);
        if (!canRead) {
            return LangCheckResult.of(LangCheckState.UNAVAILABLE, false,
                    Collections.singletonList(path + " 无法读取"));
        }
        // A null config comes from empty content. A file holding only comments parses to a config
        // with no LANG and is reported as "未设置 LANG" below.
        if (config == null) {
            return LangCheckResult.of(LangCheckState.UNAVAILABLE, false,
                    Collections.singletonList(path + " 内容解析失败"));
        }
        // An empty normalized value, for example from LANG="", is treated as not set. The raw text
        // is still shown when it is non-blank, with the "无效值" marker.
        String langValue = StrUtil.emptyToNull(config.lang);
        String displayLang = StrUtil.firstNonBlank(config.langRaw, config.lang);
        if (langValue == null) {
            String message;
            if (StrUtil.isNotBlank(displayLang)) {
                message = path + " 当前 LANG=" + displayLang + "（无效值）";
            } else {
                message = path + " 未设置 LANG";
            }
            message = appendWriteHint(message + "（目标 " + actualCharset + "）", path, permissionContext);
            return LangCheckResult.of(LangCheckState.MISMATCH, false, Collections.singletonList(message));
        }
        // A match needs both families to be known and equal. If actualCharset has no family, every
        // file with a LANG value is reported as a mismatch.
        LocaleFamily actualFamily = resolveLocaleFamily(actualCharset);
        LocaleFamily configFamily = config.langFamily;
        if (actualFamily != null && configFamily != null && actualFamily == configFamily) {
            return LangCheckResult.of(LangCheckState.MATCH, true, Collections.emptyList());
        }
        String message = path + " 当前 LANG=" + StrUtil.nullToEmpty(displayLang) + "（目标 " + actualCharset + "）";
        message = appendWriteHint(message, path, permissionContext);
        // hasReadableLang is true here because a LANG value was read, even though it is not the
        // target.
        return LangCheckResult.of(LangCheckState.MISMATCH, true, Collections.singletonList(message));
    }

    /**
     * 根据权限检测结果构建中文提示
     *
     * @param path   被检测的文件路径
     * @param result 权限检测结果
     * @return 可直接展示的提示文案，若不存在异常返回 null
     */
    private static String buildPermissionMessage(String path, RemoteFileUtil.FileAccessCheckResult result) {
        // Returns null when there is no issue or no issue type. Any issue type not listed below
        // also gives null.
        if (result == null || result.getIssueType() == null || !result.hasIssue()) {
            return null;
        }
        String detail = StrUtil.emptyToDefault(result.getDetail(), "");
        switch (result.getIssueType()) {
            case NO_READ:
                return String.format("无法读取 %s%s", path, formatPermissionDetail("权限不足", detail));
            case NO_WRITE:
                return String.format("无法写入 %s%s", path, formatPermissionDetail("权限不足", detail));
            case NO_PARENT_WRITE:
                return String.format("无法在 %s 创建 %s%s", resolveParentPath(path), path,
                        formatPermissionDetail("缺少写权限", detail));
            case NOT_FOUND:
                // For NOT_FOUND the message names the parent directory, not the file.
                return String.format("目录 %s 不存在", resolveParentPath(path));
            case AGENT_ERROR:
                return String.format("%s 权限检测失败%s", path, formatPermissionDetail("未知原因", detail));
            case UNKNOWN:
                return String.format("%s 权限检测未知异常%s", path, formatPermissionDetail("未知原因", detail));
            default:
                return null;
        }
    }

    /**
     * A non-blank detail takes precedence over the fallback text. The result is wrapped in
     * full-width parentheses, or is "" if both are blank.
     */
    private static String formatPermissionDetail(String fallback, String detail) {
        String content = StrUtil.isNotBlank(detail) ? detail : fallback;
        if (StrUtil.isBlank(content)) {
            return "";
        }
        return "（" + content + "）";
    }

    /**
     * Falls back to the path itself when there is no parent or the string is not a valid path. For
     * example "/etc/locale.conf" gives "/etc", while "locale.conf" gives "locale.conf".
     */
    private static String resolveParentPath(String path) {
        try {
            Path parent = Paths.get(path).getParent();
            return parent != null ? parent.toString() : path;
        } catch (Exception e) {
            return path;
        }
    }

    private static LocalePermissionContext collectLocalePermissionContext(String machineId, boolean isMaster) {
        // An empty machineId yields null, and callers then skip every permission-based check and
        // hint.
        if (StrUtil.isEmpty(machineId)) {
            return null;
        }
        LocalePermissionContext context = new LocalePermissionContext();
        context.add("/etc/locale.conf", RemoteFileUtil.checkFileReadWriteAccess("/etc/locale.conf", machineId));
        context.add("/etc/default/locale", RemoteFileUtil.checkFileReadWriteAccess("/etc/default/locale", machineId));
        return context;
    }

    /**
     * 解析locale.conf文件内容，提取字符集配置
     *
     * @param content locale.conf文件内容
     * @return 字符集配置，内容为空时返回null
     */
    private static LocaleConfig parseLocaleConfFile(String content) {
        if (StrUtil.isEmpty(content)) {
            return null;
        }

        LocaleConfig config = new LocaleConfig();
        // Splitting on "\n" alone is enough because trim removes a trailing "\r". If a key appears
        // more than once, the last line wins.
        String[] lines = content.split("\n");

        for (String line : lines) {
            line = line.trim();
            // 忽略注释行和空行
            if (line.startsWith("#") || line.isEmpty()) {
                continue;
            }

            LocaleKeyValue keyValue = parseLocaleLine(line);
            if (keyValue == null) {
                continue;
            }
            if ("LANG".equals(keyValue.key)) {
                config.lang = keyValue.normalizedValue;
                config.langRaw = keyValue.rawValue;
                config.langFamily = keyValue.localeFamily;
            } else if ("LC_ALL".equals(keyValue.key)) {
                config.lcAll = keyValue.normalizedValue;
                config.lcAllRaw = keyValue.rawValue;
            } else if ("LANGUAGE".equals(keyValue.key)) {
                config.language = keyValue.normalizedValue;
                config.languageRaw = keyValue.rawValue;
            }
        }

        return config;
    }

    /**
     * 解析default/locale文件内容，提取字符集配置
     *
     * @param content default/locale文件内容
     * @return 字符集配置，内容为空时返回null
     */
    private static LocaleConfig parseDefaultLocaleFile(String content) {
        if (StrUtil.isEmpty(content)) {
            return null;
        }

        LocaleConfig config = new LocaleConfig();
        String[] lines = content.split("\n");

        for (String line : lines) {
            line = line.trim();
            // 忽略注释行和空行
            if (line.startsWith("#") || line.isEmpty()) {
                continue;
            }

            LocaleKeyValue keyValue = parseLocaleLine(line);
            if (keyValue == null) {
                continue;
            }
            if ("LANG".equals(keyValue.key)) {
                config.lang = keyValue.normalizedValue;
                config.langRaw = keyValue.rawValue;
                config.langFamily = keyValue.localeFamily;
            } else if ("LC_ALL".equals(keyValue.key)) {
                config.lcAll = keyValue.normalizedValue;
                config.lcAllRaw = keyValue.rawValue;
            } else if ("LANGUAGE".equals(keyValue.key)) {
                config.language = keyValue.normalizedValue;
                config.languageRaw = keyValue.rawValue;
            }
        }

        return config;
    }

    /**
     * The key is the text before the first "=", upper-cased, and the value is everything after it.
     * A value that is empty after removing comments still yields an entry, with an empty
     * normalized value and a null family.
     */
    private static LocaleKeyValue parseLocaleLine(String line) {
        if (StrUtil.isBlank(line) || line.startsWith("#")) {
            return null;
        }
        int equalsIndex = line.indexOf('=');
        if (equalsIndex < 0) {
            return null;
        }
        String key = line.substring(0, equalsIndex).trim();
        if (StrUtil.isEmpty(key)) {
            return null;
        }
        String valuePart = line.substring(equalsIndex + 1);
        String sanitizedValue = stripInlineComment(valuePart);
        String trimmedValue = sanitizedValue == null ? "" : sanitizedValue.trim();
        LocaleKeyValue keyValue = new LocaleKeyValue();
        keyValue.key = key.toUpperCase();
        keyValue.rawValue = trimmedValue;
        keyValue.normalizedValue = normalizeLocaleValue(trimmedValue);
        keyValue.localeFamily = resolveLocaleFamily(keyValue.normalizedValue);
        return keyValue;
    }

    /**
     * Strips one pair of matching outer quotes and removes all whitespace. A value of the form
     * xx_yy.utf8 or xx-yy.UTF-8 becomes lowercase "xx_yy.utf-8", so "\"en_US.UTF8\"" gives
     * "en_us.utf-8". Any other value is returned unchanged apart from that, so "C" stays "C".
     * Running it twice gives the same result, which resolveLocaleFamily relies on.
     */
    static String normalizeLocaleValue(String value) {
        if (value == null) {
            return null;
        }
        String candidate = value.trim();
        if (candidate.isEmpty()) {
            return "";
        }
        // The length > 1 check keeps a lone quote character from being treated as an opening and
        // closing pair. That would make substring(1, 0) throw.
        if ((candidate.startsWith("\"") && candidate.endsWith("\"") && candidate.length() > 1)
                || (candidate.startsWith("'") && candidate.endsWith("'") && candidate.length() > 1)) {
            candidate = candidate.substring(1, candidate.length() - 1);
        }
        candidate = candidate.trim();
        if (candidate.isEmpty()) {
            return "";
        }
        candidate = candidate.replaceAll("\\s+", "");
        Matcher matcher = LOCALE_NAME_PATTERN.matcher(candidate);
        if (matcher.matches()) {
            String lang = matcher.group(1).toLowerCase(Locale.ROOT);
            String region = matcher.group(2).toLowerCase(Locale.ROOT);
            return lang + "_" + region + ".utf-8";
        }
        return candidate;
    }

    /**
     * Only en_US and zh_CN UTF-8 locales map to a family. "POSIX", "C.UTF-8", "de_DE.UTF-8" and
     * blank values all give null, and null never counts as a match in the checks below.
     */
    static LocaleFamily resolveLocaleFamily(String value) {
        if (StrUtil.isBlank(value)) {
            return null;
        }
        String normalized = normalizeLocaleValue(value);
        if (StrUtil.isBlank(normalized)) {
            return null;
        }
        String lower = normalized.toLowerCase(Locale.ROOT);
        if (!lower.endsWith(".utf-8")) {
            return null;
        }
        if (lower.startsWith("en_us.")) {
            return LocaleFamily.EN_US;
        }
        if (lower.startsWith("zh_cn.")) {
            return LocaleFamily.ZH_CN;
        }
        return null;
    }

    /**
     * Cuts at the first "#" outside quotes, so LANG="a#b" # note keeps "\"a#b\"". A quote of the
     * other kind inside a quoted span is not treated as a delimiter. If a quote is left unclosed,
     * the rest of the line is kept.
     */
    private static String stripInlineComment(String value) {
        if (value == null) {
            return null;
        }
        boolean inSingle = false;
        boolean inDouble = false;
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '\'' && !inDouble) {
                inSingle = !inSingle;
            } else if (c == '"' && !inSingle) {
                inDouble = !inDouble;
            } else if (c == '#' && !inSingle && !inDouble) {
                return value.substring(0, i).trim();
            }
        }
        return value.trim();
    }

    /**
     * 生成locale.conf文件内容
     *
     * @param actualCharset 实际字符集，如 "en_US.UTF-8"
     * @return locale.conf文件内容
     */
    private static String generateLocaleConfContent(String actualCharset) {
        StringBuilder content = new StringBuilder();
        content.append("LANG=").append(actualCharset).append("\n");
        content.append("LC_ALL=").append(actualCharset).append("\n");
        return content.toString();
    }

    /**
     * 生成default/locale文件内容
     *
     * @param actualCharset 实际字符集，如 "en_US.UTF-8"
     * @return default/locale文件内容
     */
    private static String generateDefaultLocaleContent(String actualCharset) {
        StringBuilder content = new StringBuilder();
        content.append("LANG=\"").append(actualCharset).append("\"\n");
        content.append("LANGUAGE=\"").append(actualCharset).append("\"\n");
        content.append("LC_ALL=\"").append(actualCharset).append("\"\n");
        return content.toString();
    }

    /**
     * 检查 LANG 配置是否与实际字符集属于同一 locale 族
     *
     * @param config        字符集配置
     * @param actualCharset 实际的字符集
     * @return true-有效，false-无效
     */
    private static boolean isValidCharsetConfig(LocaleConfig config, String actualCharset) {
        // Only LANG is compared. LC_ALL and LANGUAGE are parsed but play no part in validity.
        if (config == null || StrUtil.isBlank(config.lang)) {
            return false;
        }

        LocaleFamily actualFamily = resolveLocaleFamily(actualCharset);
        if (actualFamily == null) {
            return false;
        }
        return config.langFamily != null && config.langFamily == actualFamily;
    }

    /**
     * 检查两个文件的 LANG 是否都与实际字符集属于同一 locale 族
     *
     * @param config1 第一个配置
     * @param config2 第二个配置
     * @param actualCharset 实际的字符集
     * @return true-一致，false-不一致
     */
    private static boolean isCharsetConsistent(LocaleConfig config1, LocaleConfig config2, String actualCharset) {
        if (config1 == null || config2 == null) {
            return false;
        }

        LocaleFamily actualFamily = resolveLocaleFamily(actualCharset);
        if (actualFamily == null) {
            return false;
        }
        // Both files must resolve to the target family. A file whose LANG has no recognized family
        // never counts as consistent.
        return config1.langFamily == actualFamily && config2.langFamily == actualFamily;
    }

    /**
     * 检测系统可用字符集，保留原始格式
     *
     * @param cmdList  命令列表
     * @param isMaster 是否是主节点
     * @param ip       目标机器IP地址
     * @return 字符集检测结果对象，包含字符集映射和命令执行问题
     */
    private static CharsetDetectionResult detectAvailableCharsetsWithOriginalFormat(
            List<String> cmdList, boolean isMaster, String ip) {

        CharsetDetectionResult result = new CharsetDetectionResult();
        Map<String, String> availableCharsets = result.getAvailableCharsets();

        for (String cmd : cmdList) {
            // Unsetting LOCPATH makes the locale data lookup use the system default directories
            // rather than a path inherited from the environment.
            cmd = "env -u LOCPATH " + cmd; // 去掉 LOCPATH 环境变量后执行
            // The master node runs the command locally; other nodes run it on the remote machine
            // at ip.
            CommandExecutionOutcome outcome = isMaster
                    ? executeLocalCommand(cmd)
                    : executeRemoteCommandWithCapture(cmd, ip);
            // Recording the issue does not stop processing. A failed outcome carries an empty line
            // list, so the loop simply moves on to the next command.
            if (outcome.hasIssue()) {
                result.addIssue(outcome.getIssue());
            }
            List<String> lines = outcome.getLines();

            if (CollUtil.isEmpty(lines)) {
                continue;
            }

            for (String line : lines) {
                String trimmedLine = line.trim();
                if (StrUtil.isEmpty(trimmedLine)) {
                    continue;
                }

                String lowerLine = trimmedLine.toLowerCase();

                // 错误、警告行记录为问题后跳过
                if (isErrorOrWarningLine(lowerLine)) {
                    CommandExecutionIssue issueFromOutput =
                            CommandExecutionIssue.of(cmd, classifyIssueByMessage(trimmedLine), trimmedLine);
                    result.addIssue(issueFromOutput);
                    continue;
                }

                // 在原始输出中查找目标字符集，并保留原始格式
                if (lowerLine.contains("en_us.utf-8")) {
                    String extractedCharset = extractCharsetFromLine(trimmedLine, "en_us.utf-8");
                    if (extractedCharset != null) {
                        availableCharsets.put("en_US.UTF-8", extractedCharset);
                    }
                }
                if (lowerLine.contains("en_us.utf8")) {
                    String extractedCharset = extractCharsetFromLine(trimmedLine, "en_us.utf8");
                    if (extractedCharset != null) {
                        availableCharsets.put("en_US.utf8", extractedCharset);
                    }
                }
                if (lowerLine.contains("zh_cn.utf-8")) {
                    String extractedCharset = extractCharsetFromLine(trimmedLine, "zh_cn.utf-8");
                    if (extractedCharset != null) {
                        availableCharsets.put("zh_CN.UTF-8", extractedCharset);
                    }
                }
                if (lowerLine.contains("zh_cn.utf8")) {
                    String extractedCharset = extractCharsetFromLine(trimmedLine, "zh_cn.utf8");
                    if (extractedCharset != null) {
                        availableCharsets.put("zh_CN.utf8", extractedCharset);
                    }
                }
            }
        }

        return result;
    }

    /**
     * 判断是否为错误、警告或系统提示行
     *
     * @param lowerLine 小写的行内容
     * @return 如果是需要排除的行返回true，否则返回false
     */
    private static boolean isErrorOrWarningLine(String lowerLine) {
        // 排除各种警告和错误信息
        String[] errorKeywords = {
                "warning:",
                "error:",
                "cannot change locale",
                "cannot set lc_",
                "no such file or directory",
                "/bin/bash:",
                "locale:",
                "perl:",
                "failed to set locale"
        };

        for (String keyword : errorKeywords) {
            if (lowerLine.contains(keyword)) {
                return true;
            }
        }

        return false;
    }

}
