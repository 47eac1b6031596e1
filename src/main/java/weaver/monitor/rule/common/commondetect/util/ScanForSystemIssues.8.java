package weaver.monitor.rule.common.commondetect.util;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.util.ArrayUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.system.SystemUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.entity.ServerDetInfo;
import weaver.monitor.rule.common.util.CommandUtil;
import weaver.monitor.rule.common.util.ContainerUtil;
import weaver.monitor.rule.common.util.LoggerUtil;
import weaver.monitor.rule.common.util.RemoteFileUtil;

public class ScanForSystemIssues {

    /**
     * Returns the token from one line of locale output that equals targetPattern, ignoring case
     * and hyphens, or null if there is none. Lines holding "/" or ":", or longer than 50 chars,
     * are rejected before any matching. For example, target "zh_CN.UTF-8" and line "zh_CN.utf8"
     * both normalize to "zh_cn.utf8", so "zh_CN.utf8" is returned in its original case.
     */
    private static String extractCharsetFromLine(String line, String targetPattern) {
        String lowerLine = line.toLowerCase();
        String lowerTarget = targetPattern.toLowerCase();

        // 提取独立的字符集名称
        if (line.contains("/") || line.contains(":") || line.length() > 50) {
            return null; // 路径或代码行
        }

        // 对于完整的字符集名称，尝试匹配完整的模式
        String[] patterns = {
                "\\ben_US\\.utf-?8\\b",
                "\\ben_US\\.UTF-?8\\b",
                "\\bzh_CN\\.utf-?8\\b",
                "\\bzh_CN\\.UTF-?8\\b"
        };

        // Each pattern takes only its first match in the line. A match that normalizes to a
        // different locale does not end the search; the next pattern is tried.
        for (String pattern : patterns) {
            Pattern regex = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
            Matcher matcher = regex.matcher(line);
            if (matcher.find()) {
                String found = matcher.group();
                // 标准化输出（保持原始大小写）
                String normalizedFound = found.toLowerCase().replace("-", "");
                String normalizedTarget = lowerTarget.replace("-", "");
                if (normalizedFound.equals(normalizedTarget)) {
                    return found;
                }
            }
        }

        // 如果上面的匹配失败，使用简单的包含检查
        if (lowerLine.contains(lowerTarget)) {
            // 尝试提取完整的内容
            String[] parts = line.split("\\s+");
            // Fallback path: only the target has its hyphens stripped, so a token with a hyphen
            // matches only when it equals the target exactly, ignoring case.
            for (String part : parts) {
                String cleanPart = part.trim();
                if (cleanPart.toLowerCase().equals(lowerTarget) ||
                        cleanPart.toLowerCase().equals(lowerTarget.replace("-", ""))) {
                    return cleanPart;
                }
            }
        }

        return null;
    }

    /**
     * Returns the first entry of priorityCharsetList found in availableCharsetKeys, so list order
     * sets the preference. Returns null when nothing matches or the list is empty.
     */
    private static String findBestCharset(Set<String> availableCharsetKeys, List<String> priorityCharsetList) {
        for (String charset : priorityCharsetList) {
            if (availableCharsetKeys.contains(charset)) {
                return charset;
            }
        }
        return null;
    }

    /**
     * Locale 所属系列。
     */
    enum LocaleFamily {
        EN_US,
        ZH_CN
    }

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

    private enum LangCheckState {
        MATCH,
        MISMATCH,
        UNAVAILABLE,
        SKIPPED
    }

    private static final class LangCheckResult {
        final LangCheckState state;
        final boolean hasReadableLang;
        final List<String> messages;

        private LangCheckResult(LangCheckState state, boolean hasReadableLang, List<String> messages) {
            this.state = state;
            this.hasReadableLang = hasReadableLang;
            this.messages = messages;
        }

        /**
         * null messages become Collections.emptyList(), which is immutable, so callers must not
         * add to messages from such a result.
         */
        static LangCheckResult of(LangCheckState state, boolean hasReadableLang, List<String> messages) {
            return new LangCheckResult(state, hasReadableLang, messages == null ? Collections.emptyList() : messages);
        }

        static LangCheckResult skipped() {
            return of(LangCheckState.SKIPPED, false, Collections.emptyList());
        }
    }

    /**
     * 汇总 locale 相关权限检测结果，供检测阶段后续复用。
     */
    private static final class LocalePermissionContext {
        private final Map<String, RemoteFileUtil.FileAccessCheckResult> accessMap = new HashMap<>();
        private final List<String> immediateMessages = new ArrayList<>();
        private final Map<String, String> deferredWriteMessages = new HashMap<>();

        /**
         * Every non-null result is stored in accessMap, including NONE and NOT_FOUND, so canRead
         * and canWrite see it. Messages are built only for the other issue types, and blank ones
         * are dropped.
         */
        void add(String path, RemoteFileUtil.FileAccessCheckResult result) {
            if (result == null) {
                return;
            }
            accessMap.put(path, result);
            RemoteFileUtil.FileAccessIssueType issueType = result.getIssueType();
            if (issueType == null || issueType == RemoteFileUtil.FileAccessIssueType.NONE || issueType == RemoteFileUtil.FileAccessIssueType.NOT_FOUND) {
                return;
            }
            String message = buildPermissionMessage(path, result);
            if (StrUtil.isBlank(message)) {
                return;
            }
            // Write issues are kept per path, with the first message winning, and are read back
            // through getWriteIssueMessage. All other issues go straight to immediateMessages,
            // which keeps repeats if a path is added twice.
            if (issueType == RemoteFileUtil.FileAccessIssueType.NO_WRITE ||
                    issueType == RemoteFileUtil.FileAccessIssueType.NO_PARENT_WRITE) {
                deferredWriteMessages.putIfAbsent(path, message);
            } else {
                immediateMessages.add(message);
            }
        }

        RemoteFileUtil.FileAccessCheckResult get(String path) {
            return accessMap.get(path);
        }

        /**
         * A path never added, or one with a null issue type, counts as readable. Write-only issues
         * do not block reading.
         */
        boolean canRead(String path) {
            RemoteFileUtil.FileAccessCheckResult result = accessMap.get(path);
            if (result == null || result.getIssueType() == null) {
                return true;
            }
            switch (result.getIssueType()) {
                case NO_READ:
                case NOT_FOUND:
                case AGENT_ERROR:
                case UNKNOWN:
                    return false;
                default:
                    return true;
            }
        }

        /**
         * NOT_FOUND blocks writing as well as reading, even though add() builds no message for it.
         */
        boolean canWrite(String path) {
            RemoteFileUtil.FileAccessCheckResult result = accessMap.get(path);
            if (result == null || result.getIssueType() == null) {
                return true;
            }
            switch (result.getIssueType()) {
                case NO_WRITE:
                case NO_PARENT_WRITE:
                case NOT_FOUND:
                case AGENT_ERROR:
                case UNKNOWN:
                    return false;
                default:
                    return true;
            }
        }

        /**
         * Returns the internal list itself, so changes made by a caller show up in this context.
         */
        List<String> getMessages() {
            return immediateMessages;
        }

        String getWriteIssueMessage(String path) {
            return deferredWriteMessages.get(path);
        }
    }

    /**
     * Unlike executeRemoteCommandWithCapture, this throws RuntimeException with the ip in the
     * text. It ignores the success flag and checks only for a data array.
     */
    private static List<String> executeRemoteCommand(String cmd, String ip, int socketTime, int connectTime) {
        Map<String, Object> params = new HashMap<>();
        params.put("command", cmd);
        String resp = HttpClient.doPostSecurity("execSystemCommand", "e-monitor-robot-server", ip, params, socketTime, connectTime);
        if (StringUtils.isBlank(resp)) {
            throw new RuntimeException(ip + " 代理响应为空");
        }
        JSONObject result = JSON.parseObject(resp);
        if (result != null && result.getJSONArray("data") != null) {
            return result.getJSONArray("data").toJavaList(String.class);
        }
        String message = result == null ? "" : result.getString("message");
        throw new RuntimeException(ip + " 代理返回数据格式错误" + (StrUtil.isBlank(message) ? "" : ": " + message));
    }

    /**
     * CommandUtil exceptions are turned into a failure outcome whose category comes from the
     * exception message; they are not rethrown.
     */
    private static CommandExecutionOutcome executeLocalCommand(String cmd) {
        try {
            return CommandExecutionOutcome.success(CommandUtil.execSystemCommand(cmd, true));
        } catch (Exception e) {
            String detail = sanitizeDetail(e.getMessage());
            IssueCategory category = classifyIssueByMessage(detail);
            LoggerUtil.writeInfoLog(String.format("Locale 命令执行异常(本地) %s: %s", cmd, detail));
            return CommandExecutionOutcome.failure(CommandExecutionIssue.of(cmd, category, detail));
        }
    }

    /**
     * 执行远程命令；响应为空、success=false、缺少 data 或出现异常时，返回带问题分类的失败结果。
     */
    private static CommandExecutionOutcome executeRemoteCommandWithCapture(String cmd, String ip) {
        Map<String, Object> params = new HashMap<>();
        params.put("command", cmd);
        int socketTime = 889032704;
        int connectTime = 864000000;
        try {
            String resp = HttpClient.doPostSecurity("execSystemCommand", "e-monitor-robot-server", ip, params, socketTime, connectTime);
            if (StringUtils.isBlank(resp)) {
                CommandExecutionIssue issue = CommandExecutionIssue.of(cmd, IssueCategory.AGENT_UNREACHABLE, "代理响应为空");
                LoggerUtil.writeInfoLog(String.format("Locale 命令执行异常(远程 %s) %s: %s", ip, cmd, issue.getDetail()));
                return CommandExecutionOutcome.failure(issue);
            }
            JSONObject result = JSON.parseObject(resp);
            if (result == null) {
                CommandExecutionIssue issue = CommandExecutionIssue.of(cmd, IssueCategory.AGENT_UNREACHABLE, "代理返回空JSON");
                LoggerUtil.writeInfoLog(String.format("Locale 命令执行异常(远程 %s) %s: %s", ip, cmd, issue.getDetail()));
                return CommandExecutionOutcome.failure(issue);
            }
            // 可能存在 success / message / data 结构
            Boolean successFlag = result.getBoolean("success");
            // Only an explicit success=false counts as failure. A missing flag falls through to
            // the data check.
            if (successFlag != null && !successFlag) {
                String message = sanitizeDetail(result.getString("message"));
                IssueCategory category = classifyIssueByMessage(message);
                String summary = StrUtil.isNotBlank(message) ? message : "远程命令执行失败";
                CommandExecutionIssue issue = CommandExecutionIssue.of(cmd, category, summary);
                LoggerUtil.writeInfoLog(String.format("Locale 命令执行异常(远程 %s) %s: %s", ip, cmd, issue.getDetail()));
                return CommandExecutionOutcome.failure(issue);
            }
            // A response without a data array fails as AGENT_UNREACHABLE whatever its message
            // says. The agent's message is used only as the summary text.
            if (result.getJSONArray("data") == null) {
                String message = sanitizeDetail(result.getString("message"));
                String summary = StrUtil.isNotBlank(message) ? message : "代理返回数据格式错误";
                CommandExecutionIssue issue = CommandExecutionIssue.of(cmd, IssueCategory.AGENT_UNREACHABLE, summary);
                LoggerUtil.writeInfoLog(String.format("Locale 命令执行异常(远程 %s) %s: %s", ip, cmd, issue.getDetail()));
                return CommandExecutionOutcome.failure(issue);
            }
            List<String> lines = result.getJSONArray("data").toJavaList(String.class);
            return CommandExecutionOutcome.success(lines);
        } catch (Exception e) {
            String detail = sanitizeDetail(e.getMessage());
            IssueCategory category = classifyIssueByMessage(detail);
            String summary = StrUtil.isNotBlank(detail) ? detail : "远程命令执行异常";
            CommandExecutionIssue issue = CommandExecutionIssue.of(cmd, category, summary);
            LoggerUtil.writeInfoLog(String.format("Locale 命令执行异常(远程 %s) %s: %s", ip, cmd, issue.getDetail()));
            return CommandExecutionOutcome.failure(issue);
        }
    }

    /**
     * Keyword groups are checked in the order agent, then permission, then command, and the first
     * hit wins. "HTTP 500: permission denied" is therefore AGENT_UNREACHABLE, and any text
     * containing "http" lands there. A blank message is UNKNOWN.
     */
    private static IssueCategory classifyIssueByMessage(String message) {
        if (StrUtil.isBlank(message)) {
            return IssueCategory.UNKNOWN;
        }
        String lower = message.toLowerCase();
        String[] agentKeywords = {"代理", "timeout", "time out", "timed out", "连接超时", "connection reset", "http"};
        for (String keyword : agentKeywords) {
            if (lower.contains(keyword)) {
                return IssueCategory.AGENT_UNREACHABLE;
            }
        }
        String[] permissionKeywords = {
                "permission denied",
                "operation not permitted",
                "errno 13",
                "access denied",
                "权限不足",
                "权限不够"
        };
        for (String keyword : permissionKeywords) {
            if (lower.contains(keyword)) {
                return IssueCategory.PERMISSION_DENIED;
            }
        }
        String[] commandKeywords = {
                "command not found",
                "locale:",
                "no such file",
                "not found",
                "找不到",
                "不存在"
        };
        for (String keyword : commandKeywords) {
            if (lower.contains(keyword)) {
                return IssueCategory.COMMAND_ERROR;
            }
        }
        return IssueCategory.UNKNOWN;
    }

    /**
     * Reports one issue with the lowest priority value, so an agent problem hides permission and
     * command problems. A null or empty list gives "".
     */
    private static String summarizeIssues(List<CommandExecutionIssue> issues) {
        if (CollUtil.isEmpty(issues)) {
            return "";
        }
        CommandExecutionIssue top = issues.stream()
                .min((o1, o2) -> Integer.compare(o1.getCategory().priority(), o2.getCategory().priority()))
                .orElse(null);
        if (top == null) {
            return "";
        }
        String commandName = extractCommandName(top.getCommand());
        String detail = sanitizeDetail(top.getDetail());
        switch (top.getCategory()) {
            case AGENT_UNREACHABLE:
                return String.format("编码检测失败：代理连通异常（%s）", StrUtil.isNotBlank(detail) ? detail : "未知原因");
            case PERMISSION_DENIED:
                return String.format("编码检测失败：%s 命令无执行权限（%s）", commandName, StrUtil.isNotBlank(detail) ? detail : "权限不足");
            case COMMAND_ERROR:
                return String.format("编码检测失败：%s 命令执行错误（%s）", commandName, StrUtil.isNotBlank(detail) ? detail : "命令异常");
            default:
                return String.format("编码检测失败：%s", StrUtil.isNotBlank(detail) ? detail : "出现未知错误");
        }
    }

    /**
     * Strips a leading "env -u LOCPATH" so that "env -u LOCPATH locale -a" yields "locale". A
     * blank command gives "命令", and a command that is exactly the prefix gives "".
     */
    private static String extractCommandName(String command) {
        if (StrUtil.isBlank(command)) {
            return "命令";
        }
        String trimmed = command.trim();
        if (trimmed.startsWith("env -u LOCPATH")) {
            trimmed = trimmed.substring("env -u LOCPATH".length()).trim();
        }
        int spaceIdx = trimmed.indexOf(' ');
        if (spaceIdx > 0) {
            return trimmed.substring(0, spaceIdx);
        }
        return trimmed;
    }

    /**
     * Runs of CR/LF become one space and the text is trimmed. Anything over 180 chars is cut to
     * 177 plus "...", so the result is at most 180 chars. null gives "".
     */
    private static String sanitizeDetail(String detail) {
        if (detail == null) {
            return "";
        }
        String sanitized = detail.replaceAll("[\\r\\n]+", " ").trim();
        if (sanitized.length() > 180) {
            return sanitized.substring(0, 177) + "...";
        }
        return sanitized;
    }

    /**
     * A lower priority value means summarizeIssues reports that category first.
     */
    private enum IssueCategory {
        AGENT_UNREACHABLE(0),
        PERMISSION_DENIED(1),
        COMMAND_ERROR(2),
        UNKNOWN(3);

        private final int priority;

        IssueCategory(int priority) {
            this.priority = priority;
        }

        int priority() {
            return priority;
        }
    }

    /**
     * lines is never null. A failure always carries an empty list, and a success has a null issue.
     */
    private static final class CommandExecutionOutcome {
        private final List<String> lines;
        private final CommandExecutionIssue issue;

        private CommandExecutionOutcome(List<String> lines, CommandExecutionIssue issue) {
            this.lines = lines == null ? new ArrayList<String>() : lines;
            this.issue = issue;
        }

        static CommandExecutionOutcome success(List<String> lines) {
            return new CommandExecutionOutcome(lines, null);
        }

        static CommandExecutionOutcome failure(CommandExecutionIssue issue) {
            return new CommandExecutionOutcome(new ArrayList<String>(), issue);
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
         * Issues with blank detail are dropped. Two issues with the same category and detail count
         * as duplicates even if their commands differ.
         */
        void addIssue(CommandExecutionIssue issue) {
            if (issue == null || StrUtil.isBlank(issue.getDetail())) {
                return;
            }
            for (CommandExecutionIssue existing : issues) {
                if (existing.getCategory() == issue.getCategory() && StrUtil.equals(existing.getDetail(), issue.getDetail())) {
                    return;
                }
            }
            issues.add(issue);
        }
    }

    private static final class CommandExecutionIssue {
        private final String command;
        private final IssueCategory category;
        private final String detail;

        /**
         * A null category becomes UNKNOWN and a null detail becomes "". Through of(), the detail
         * is always single-line and capped by sanitizeDetail.
         */
        private CommandExecutionIssue(String command, IssueCategory category, String detail) {
            this.command = command;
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
     * True only when the output contains the keyword and none of the error patterns, compared
     * ignoring case. Any occurrence of a pattern, even inside normal text such as "error" or
     * "failed", rejects the output.
     */
    private static boolean isValidCommandOutput(String output, String keyword) {
        // 常见的错误输出模式
        List<String> errorPatterns = Arrays.asList(
                "not found", "no such", "is a directory", "找不到",
                "不存在", "没有那个文件或目录", "权限不足", "权限不够",
                "permission denied", "command not found", "无法找到",
                "错误", "error", "failed", "no unzip", "no tar"
        );
        boolean hasError = errorPatterns.stream().anyMatch(pattern -> output.toLowerCase().contains(pattern.toLowerCase()));
        return !hasError && output.toLowerCase().contains(keyword.toLowerCase());
    }

    /**
     * Windows and container deployments return an empty list, so no issue is reported for them.
     */
    public static List<ServerDetInfo> unzipDet() {
        //不考虑windows和容器部署环境
        if (!SystemUtil.getOsInfo().isWindows() && !ContainerUtil.isContainerDeploy()) {
            List<String> cmdList = CollUtil.newArrayList("unzip -v", "which unzip", "command -v unzip");
            return detectSystemToolInstallation(cmdList, "unzip", "未检测到unzip安装");
        } else {
            return new ArrayList<>();
        }
    }

    public static List<ServerDetInfo> tarDet() {
        //不考虑windows和容器部署环境
        if (!SystemUtil.getOsInfo().isWindows() && !ContainerUtil.isContainerDeploy()) {
            List<String> cmdList = CollUtil.newArrayList("tar --version", "which tar", "command -v tar");
            return detectSystemToolInstallation(cmdList, "tar", "未检测到tar安装");
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * Tries the commands in order and returns at the first whose output passes
     * isValidCommandOutput; an exception counts as a failed probe. The error entry is added only
     * when every probe fails. An empty cmdList also adds it, because 0 == 0.
     */
    private static void checkLocalToolInstallation(List<String> cmdList, String toolName, String errorMsg, String ip, List<ServerDetInfo> serverDetInfos) {
        int count = 0;
        for (String cmd : cmdList) {
            try {
                List<String> strings = CommandUtil.execSystemCommand(cmd, true);
                // Output lines are joined with spaces, so the keyword and error checks run over
                // the whole output at once.
                String str = ArrayUtil.join(strings.toArray(), " ").trim().toLowerCase();

                if (isValidCommandOutput(str, toolName)) {
                    return;
                }
            } catch (Exception e) {
                // 执行失败，继续尝试下一个命令
            }
            count++;
        }
        if (count == cmdList.size()) {
            serverDetInfos.add(ServerDetInfo.builder().ip(ip).msg(errorMsg).build());
        }
    }

}
