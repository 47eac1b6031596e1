package weaver.monitor.rule.common.commondetect.util;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.util.StrUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.entity.ServerDetInfo;
import weaver.monitor.rule.common.util.CommandUtil;
import weaver.monitor.rule.common.util.LoggerUtil;

/**
 * Turns raw timezone-detection messages into display text, and runs detection commands on the
 * local or remote machine.
 */
public class ScanForSystemIssues {

    // 问题分类枚举。
    private enum IssueCategory {
        // Agent 或基础命令链路不可达。
        AGENT_UNREACHABLE(0),
        // 权限不足导致的失败。
        PERMISSION_DENIED(1),
        // 命令执行错误。
        COMMAND_ERROR(2),
        // 未知错误，兜底分类。
        UNKNOWN(3);

        // 分类优先级。
        private final int priority;

        IssueCategory(int priority) {
            this.priority = priority;
        }

        // 返回该分类优先级。
        int priority() {
            return priority;
        }
    }

    /**
     * Each format* method returns "" when the message is not in its shape, so callers can try the
     * next formatter. Example: "数据库全局时区与会话时区不一致：全局=SYSTEM，会话=+08:00" gives default "SYSTEM" and
     * connection "+08:00".
     */
    private static String formatDbGlobalSessionIssue(String message) {
        int globalIndex = message.indexOf("全局=");
        int sessionIndex = message.indexOf("会话=");
        // "会话=" must come after "全局=", otherwise the substring range would be inverted.
        if (!message.contains("数据库全局时区与会话时区不一致")
                || globalIndex < 0 || sessionIndex <= globalIndex) {
            return "";
        }
        String global = stripTrailingSeparators(message.substring(globalIndex + "全局=".length(), sessionIndex));
        String session = stripTrailingSeparators(message.substring(sessionIndex + "会话=".length()));
        return "数据库默认时区与当前连接时区不一致\n默认：" + formatTimezoneValue(global)
                + "，当前连接：" + formatTimezoneValue(session);
    }

    private static String formatMultiDbHostIssue(String message) {
        String prefix = "多个数据库服务器的系统时区不一致";
        if (!message.startsWith(prefix)) {
            return "";
        }
        String detail = "";
        int colonIndex = findFirstIndex(message, ":", "：");
        // The index + 1 < length check keeps a colon that ends the message from yielding a detail.
        if (colonIndex >= 0 && colonIndex + 1 < message.length()) {
            detail = message.substring(colonIndex + 1).trim();
        }
        if (StrUtil.isBlank(detail)) {
            return prefix;
        }
        return prefix + "\n当前：" + formatDbHostTimezonePairs(detail);
    }

    private static String formatConfigTimezoneIssue(String message) {
        if (!isConfigTimezoneMessage(message)) {
            return "";
        }
        String configItem = extractTimezoneConfigItem(message);
        String configFile = extractConfigFileName(message);
        // "缺少" is tested before "非法", so a message containing both is formatted as a missing item.
        if (message.contains("缺少")) {
            return formatMissingConfigTimezoneIssue(message, configFile, configItem);
        }
        if (message.contains("非法")) {
            String detail = detailAfterSeparator(message);
            return formatConfigPrefix(configFile, configItem) + "配置文件时区不合法"
                    + (StrUtil.isBlank(detail) ? "" : "：" + cleanupTimezoneText(detail));
        }
        if (message.contains("配置读取失败") || message.contains("引用配置读取失败")) {
            return formatConfigPrefix(configFile, configItem) + cleanupTimezoneText(message);
        }
        return formatConfigPrefix(configFile, configItem) + cleanupTimezoneText(message);
    }

    private static String formatMissingConfigTimezoneIssue(String message, String configFile, String configItem) {
        String prefix = formatConfigPrefix(configFile, configItem);
        if (message.contains("serverTimezone 参数")) {
            return prefix + "缺少 serverTimezone 参数（MySQL/OB 必须配置）";
        }
        if (message.contains("spring.datasource.url/commondb.spring.datasource.url")) {
            String reason = message.contains("无法检测数据库全局/会话时区")
                    ? "缺少数据库连接配置，无法检测数据库时区"
                    : "缺少数据库连接配置，无法校验 serverTimezone";
            // The config item is left out here because the message already names both the plain
            // and the commondb url keys.
            return formatConfigPrefix(configFile, "") + reason;
        }
        if (StrUtil.isNotBlank(configItem)) {
            String suffix = message.contains("无法建立数据库连接进行时区检测")
                    ? "缺少配置，无法检测数据库时区"
                    : "缺少配置";
            return prefix + suffix;
        }
        return prefix + cleanupTimezoneText(message);
    }

    private static String formatDatabaseTimezoneIssue(String message) {
        // The "为SYSTEM" check comes first, so the SYSTEM wording wins over the generic branches.
        if (!message.startsWith("数据库")) {
            return "";
        }
        if (message.contains("为SYSTEM")) {
            return "数据库时区使用 SYSTEM，无法确认数据库服务器系统时区";
        }
        if (message.contains("获取为空")) {
            return "数据库时区获取为空";
        }
        if (message.contains("非法")) {
            String detail = detailAfterSeparator(message);
            return "数据库时区不合法"
                    + (StrUtil.isBlank(detail) ? "" : "：" + cleanupTimezoneText(detail));
        }
        if (message.contains("无法识别")) {
            String detail = detailAfterSeparator(message);
            return "数据库时区无法识别"
                    + (StrUtil.isBlank(detail) ? "" : "：" + cleanupTimezoneText(detail));
        }
        if (message.contains("检测异常")) {
            String detail = detailAfterSeparator(message);
            return "数据库时区检测异常"
                    + (StrUtil.isBlank(detail) ? "" : "：" + cleanupTimezoneText(detail));
        }
        return cleanupTimezoneText(message);
    }

    private static String formatServerTimezoneIssue(String message) {
        if (message.contains("检测到启用夏令时")) {
            String detail = detailAfterSeparator(message);
            return "服务器启用了夏令时(DST)"
                    + (StrUtil.isBlank(detail) ? "" : "\n当前：" + formatTimezoneValue(detail));
        }
        if (message.contains("服务器时区命名不合规")) {
            String detail = detailAfterSeparator(message);
            return "服务器时区命名不合规"
                    + (StrUtil.isBlank(detail) ? "" : "\n当前：" + cleanupTimezoneText(detail));
        }
        if (message.contains("服务器时区缩写含糊不清")) {
            String detail = detailAfterSeparator(message);
            return "服务器时区缩写不明确"
                    + (StrUtil.isBlank(detail) ? "" : "\n当前：" + cleanupTimezoneText(detail));
        }
        return "";
    }

    private static String formatConfigPrefix(String configFile, String configItem) {
        List<String> parts = new ArrayList<>();
        if (StrUtil.isNotBlank(configFile)) {
            parts.add("配置文件：" + configFile);
        }
        if (StrUtil.isNotBlank(configItem)) {
            parts.add("配置项：" + configItem);
        }
        if (CollUtil.isEmpty(parts)) {
            return "";
        }
        // The trailing "，" lets callers append text directly, e.g.
        // "配置文件：weaver.properties，配置项：weaver.time-zone，". Returns "" when neither value is
        // present.
        return CollUtil.join(parts, "，") + "，";
    }

    private static boolean isConfigTimezoneMessage(String message) {
        if (StrUtil.isBlank(message)) {
            return false;
        }
        return message.contains("weaver.properties 中")
                || message.contains("weaver.time-zone")
                || message.contains("spring.jackson.time-zone")
                || message.contains("weaver.datasearch.serverTimezone")
                || message.contains("spring.datasource.url")
                || message.contains("serverTimezone 参数")
                || message.contains("配置读取失败")
                || message.contains("引用配置读取失败");
    }

    private static String extractTimezoneConfigItem(String message) {
        if (StrUtil.isBlank(message)) {
            return "";
        }
        // The first key contained in the message wins, so "spring.datasource.url.serverTimezone"
        // and "commondb.spring.datasource.url" must stay ahead of "spring.datasource.url", which
        // both contain.
        List<String> keys = Arrays.asList(
                "spring.datasource.url.serverTimezone",
                "commondb.spring.datasource.url",
                "spring.datasource.url",
                "weaver.datasearch.serverTimezone",
                "spring.jackson.time-zone",
                "weaver.time-zone",
                "spring.datasource.username",
                "spring.datasource.driver-class-name",
                "spring.datasource.driver",
                "commondb.spring.datasource.username",
                "commondb.spring.datasource.driver-class-name",
                "commondb.spring.datasource.driver"
        );
        for (String key : keys) {
            if (message.contains(key)) {
                return key;
            }
        }
        return "";
    }

    private static String extractConfigFileName(String message) {
        if (StrUtil.isBlank(message)) {
            return "";
        }
        // Takes only the first *.properties token, e.g. "weaver.properties".
        Matcher matcher = Pattern.compile("([\\w.-]+\\.properties)").matcher(message);
        if (matcher.find()) {
            return matcher.group(1);
        }
        return "";
    }

    private static String formatTimezoneValue(String value) {
        if (StrUtil.isBlank(value)) {
            return "";
        }
        String result = stripTrailingSeparators(value);
        // Converts a full-width colon between digits back to ASCII, e.g. "+08：00" becomes
        // "+08:00". cleanupTimezoneText does the reverse only for colons not between digits.
        result = result.replaceAll("(?<=\\d)：(?=\\d)", ":");
        // Drops "src=..." tokens up to the next whitespace or comma.
        result = result.replaceAll("\\s*src=[^\\s，,]+", "");
        result = result.trim();
        // Only region/city shapes with one or two slashes get case normalisation, e.g.
        // "asia/shanghai" becomes "Asia/Shanghai".
        if (result.matches("(?i)^[a-z_]+/[a-z0-9_+\\-]+(?:/[a-z0-9_+\\-]+)?$")) {
            return formatZoneName(result);
        }
        if ("utc".equalsIgnoreCase(result)) {
            return "UTC";
        }
        return result;
    }

    private static String formatZoneName(String zoneName) {
        String[] parts = zoneName.trim().split("/");
        List<String> formatted = new ArrayList<>();
        for (String part : parts) {
            if (StrUtil.isBlank(part)) {
                continue;
            }
            // The -1 limit keeps empty segments, so leading, trailing or doubled underscores
            // survive the rejoin.
            String[] subParts = part.split("_", -1);
            for (int i = 0; i < subParts.length; i++) {
                if (StrUtil.isBlank(subParts[i])) {
                    continue;
                }
                // Safe to take the first character because blank segments were skipped above.
                subParts[i] = subParts[i].substring(0, 1).toUpperCase()
                        + subParts[i].substring(1).toLowerCase();
            }
            formatted.add(CollUtil.join(Arrays.asList(subParts), "_"));
        }
        return CollUtil.join(formatted, "/");
    }

    private static String formatDbHostTimezonePairs(String detail) {
        if (StrUtil.isBlank(detail)) {
            return "";
        }
        // Splits on ASCII or full-width commas, e.g. "db1=asia/shanghai，db2=utc" becomes
        // "db1=Asia/Shanghai，db2=UTC". Items with no "=" or a leading "=" are only cleaned up.
        String[] pairs = detail.split("[,，]");
        List<String> formatted = new ArrayList<>();
        for (String pair : pairs) {
            String item = pair.trim();
            if (StrUtil.isBlank(item)) {
                continue;
            }
            int equalIndex = item.indexOf('=');
            if (equalIndex <= 0) {
                formatted.add(cleanupTimezoneText(item));
            } else {
                formatted.add(item.substring(0, equalIndex).trim()
                        + "=" + formatTimezoneValue(item.substring(equalIndex + 1)));
            }
        }
        return CollUtil.join(formatted, "，");
    }

    private static String cleanupTimezoneText(String message) {
        if (StrUtil.isBlank(message)) {
            return "";
        }
        String result = message.trim();
        result = result.replace("DB主机OS时区", "数据库服务器时区");
        result = result.replace("数据库全局时区", "数据库默认时区");
        result = result.replace("数据库会话时区", "数据库当前连接时区");
        result = result.replace("服务器时区与基线不一致", "服务器时区与基准时区不一致");
        result = result.replace("基线=", "基准=");
        // ": " is replaced before the regex so the following space is consumed with the colon.
        result = result.replace(": ", "：");
        // The lookarounds keep times such as "08:00" intact.
        result = result.replaceAll("(?<!\\d):(?!\\d)", "：");
        result = result.replace(", ", "，");
        return result;
    }

    private static String detailAfterSeparator(String message) {
        int index = findFirstIndex(message, ":", "：");
        if (index >= 0 && index + 1 < message.length()) {
            return message.substring(index + 1).trim();
        }
        return "";
    }

    private static int findFirstIndex(String value, String... needles) {
        if (value == null || needles == null) {
            return -1;
        }
        int result = -1;
        for (String needle : needles) {
            int index = value.indexOf(needle);
            // Keeps the earliest match of any needle. For "a：b:c" this returns 1.
            if (index >= 0 && (result < 0 || index < result)) {
                result = index;
            }
        }
        return result;
    }

    private static String stripTrailingSeparators(String value) {
        if (value == null) {
            return "";
        }
        String result = value.trim();
        // Loops so that stacked separators are all removed, e.g. "UTC+8，：" becomes "UTC+8".
        while (result.endsWith(",") || result.endsWith("，")
                || result.endsWith(":") || result.endsWith("：")) {
            result = result.substring(0, result.length() - 1).trim();
        }
        return result;
    }

    // 追加 shell 片段：命令以非零码退出时输出失败标记和退出码。
    private static String captureTimezoneCommandExitCode(String cmd) {
        // $? is read immediately after cmd, because any later command would overwrite it. Success
        // adds no output. Exit code 2 adds the line "__TIMEZONE_CMD_FAILED__:2". The marker text
        // must match the prefix checked in filterTimezoneCommandOutput.
        return cmd
                + "; _timezone_cmd_code=$?; if [ $_timezone_cmd_code -ne 0 ]; then echo \""
                + "__TIMEZONE_CMD_FAILED__:"
                + "\"$_timezone_cmd_code; fi";
    }

    private static List<String> execCmdSafe(boolean isMaster, String ip, String cmd, List<String> issues, String detectItem, TimeZoneInfo info) {
        try {
            if (isMaster) {
                return filterTimezoneCommandOutput(CommandUtil.execSystemCommand(cmd, true), issues, detectItem);
            } else {
                return filterTimezoneCommandOutput(executeRemoteCommand(cmd, ip, 30000, 5000), issues, detectItem);
            }
        } catch (Exception e) {
            // Any exception yields a new empty list, never an exception, to the caller.
            String detail = sanitizeDetail(e.getMessage());
            IssueCategory category = classifyIssueByMessage(detail);
            // Only a remote agent-unreachable failure marks the channel as unavailable instead of
            // recording an issue. Local failures and all other categories always become issues.
            if (!isMaster && category == IssueCategory.AGENT_UNREACHABLE) {
                if (info != null) {
                    info.markCommandChannelUnavailable(detail);
                }
                LoggerUtil.writeInfoLog("TimezoneCheck.OS: ip=" + ip + ", item="
                        + StrUtil.emptyToDefault(detectItem, "") + ", cmd=" + cmd
                        + ", commandChannelUnavailable=" + StrUtil.emptyToDefault(detail, "未知错误"));
            } else {
                String issue = StrUtil.emptyToDefault(detectItem, "时区命令") + "失败: "
                        + StrUtil.emptyToDefault(detail, "未知错误");
                addIssue(issues, issue);
                LoggerUtil.writeInfoLog("TimezoneCheck.OS: ip=" + ip + ", item="
                        + StrUtil.emptyToDefault(detectItem, "") + ", cmd=" + cmd
                        + ", failed=" + StrUtil.emptyToDefault(detail, "未知错误"));
            }
            return new ArrayList<>();
        }
    }

    private static List<String> filterTimezoneCommandOutput(List<String> lines,
                                                            List<String> issues,
                                                            String detectItem) {
        // Null or empty input is returned as is, so the result can be null.
        if (CollUtil.isEmpty(lines)) {
            return lines;
        }
        List<String> filtered = new ArrayList<>();
        for (String line : lines) {
            String trimmed = line == null ? "" : line.trim();
            // Marker lines become issues and are removed, so output parsers never see them. For
            // example, "__TIMEZONE_CMD_FAILED__: 127" becomes "<item>失败: 命令退出码=127".
            if (trimmed.startsWith("__TIMEZONE_CMD_FAILED__:")) {
                String code = trimmed.substring("__TIMEZONE_CMD_FAILED__:".length()).trim();
                addIssue(issues, StrUtil.emptyToDefault(detectItem, "时区命令") + "失败: 命令退出码="
                        + StrUtil.emptyToDefault(code, "未知"));
            } else {
                filtered.add(line);
            }
        }
        return filtered;
    }

    private static void addIssue(List<String> issues, String issue) {
        // Ignores a null list and blank issues, and keeps insertion order without duplicates.
        if (issues != null && StrUtil.isNotBlank(issue) && !issues.contains(issue)) {
            issues.add(issue);
        }
    }

    private static List<ServerDetInfo> detectSystemToolInstallation(List<String> cmdList, String toolName, String errorMsg) {
        MachineInfoManager machineInfoManager = MachineInfoManager.getInstance();
        List<MachineInfo> machineInfos = machineInfoManager.getAllNormalMachineInfos();
        List<ServerDetInfo> serverDetInfos = new ArrayList<>();

        // Each machine is checked independently. An exception on one machine becomes a
        // ServerDetInfo entry for its ip, and the loop goes on with the rest.
        for (MachineInfo machineInfo : machineInfos) {
            String ip = machineInfo.getIp();
            boolean isMaster = MachineInfoManager.getInstance().isMasterMonitor(machineInfo.getId());
            try {
                if (isMaster) {
                    checkLocalToolInstallation(cmdList, toolName, errorMsg,ip,serverDetInfos);
                } else {
                    checkRemoteToolInstallation(cmdList, toolName, errorMsg,ip,serverDetInfos);
                }
            } catch (Exception e) {
                serverDetInfos.add(ServerDetInfo.builder()
                        .ip(ip)
                        .msg(String.format("检测%s失败: %s", toolName, e.getMessage()))
                        .build());
            }
        }
        return serverDetInfos;
    }
}
