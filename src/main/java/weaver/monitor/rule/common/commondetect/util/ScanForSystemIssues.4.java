package weaver.monitor.rule.common.commondetect.util;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.util.StrUtil;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import weaver.monitor.rule.common.util.LoggerUtil;

public class ScanForSystemIssues {

    private static final Pattern LEADING_IPV4_MESSAGE_PATTERN = Pattern.compile("^((?:\\d{1,3}\\.){3}\\d{1,3})\\b\\s*(.*)$");
    private static final Pattern DB_IP_MESSAGE_PATTERN = Pattern.compile("数据库IP[:：]\\s*([^）)]*)");
    private static final Pattern CONNECTION_LABEL_PATTERN = Pattern.compile("连接[:：]\\s*([^）)]*)");

    /**
     * Holds the zone read from /etc/localtime and from /etc/timezone, plus the messages raised
     * while comparing them.
     */
    private static class UbuntuTimezoneConfig {
        String localtimeZone;
        String timezoneFileZone;
        List<String> issues = new ArrayList<>();
    }

    /**
     * display() prefers the region, falls back to the offset, and never returns null.
     */
    private static class NormalizedTz {
        String region;
        String offset;
        String errorMsg;

        boolean hasError() { return StrUtil.isNotBlank(errorMsg); }

        String display() {
            return StrUtil.isNotBlank(region) ? region : (offset == null ? "" : offset);
        }
    }

    /**
     * Only the first ID or NAME line that matches counts. A missing file or empty output means not
     * Ubuntu. Command failures are recorded in info.configIssues.
     */
    private static boolean isUbuntuServer(boolean isMaster, String ip, TimeZoneInfo info) {
        List<String> osRelease = execCmdSafe(isMaster, ip,
                "if [ -f /etc/os-release ]; then " + captureTimezoneCommandExitCode("cat /etc/os-release 2>/dev/null") + "; fi",
                info.configIssues, "/etc/os-release 读取", info);
        if (CollUtil.isEmpty(osRelease)) {
            return false;
        }
        for (String raw : osRelease) {
            String line = raw == null ? "" : raw.trim();
            if (StrUtil.isBlank(line) || !line.contains("=")) {
                continue;
            }
            // Splits on the first '=' so that values which contain '=' stay whole.
            String key = line.substring(0, line.indexOf('=')).trim();
            String value = unquoteOsReleaseValue(line.substring(line.indexOf('=') + 1));
            if ("ID".equals(key) && "ubuntu".equalsIgnoreCase(value)) {
                LoggerUtil.writeInfoLog("TimezoneCheck.OS: ip=" + ip + " detected Ubuntu by /etc/os-release");
                return true;
            }
            if ("NAME".equals(key) && StrUtil.isNotBlank(value) && value.toLowerCase().contains("ubuntu")) {
                LoggerUtil.writeInfoLog("TimezoneCheck.OS: ip=" + ip + " detected Ubuntu by /etc/os-release NAME");
                return true;
            }
        }
        return false;
    }

    /**
     * Strips one pair of quotes only when both ends use the same kind. For example, "\"Ubuntu\""
     * becomes Ubuntu, while "\"Ubuntu'" is left as it is.
     */
    private static String unquoteOsReleaseValue(String value) {
        if (value == null) {
            return "";
        }
        String v = value.trim();
        if (v.length() >= 2) {
            char first = v.charAt(0);
            char last = v.charAt(v.length() - 1);
            if ((first == '"' && last == '"') || (first == '\'' && last == '\'')) {
                return v.substring(1, v.length() - 1).trim();
            }
        }
        return v;
    }

    /**
     * Issues are added in a fixed order: timezone file, localtime, localtime against timezone,
     * then timedatectl against each. The detectedZone argument may be blank, in which case the
     * timedatectl checks are skipped.
     */
    private static UbuntuTimezoneConfig detectUbuntuTimezoneConfig(boolean isMaster, String ip, String detectedZone, TimeZoneInfo info) {
        UbuntuTimezoneConfig result = new UbuntuTimezoneConfig();
        List<String> localtimeOut = execCmdSafe(isMaster, ip,
                "if [ -e /etc/localtime ]; then " + captureTimezoneCommandExitCode("readlink -f /etc/localtime 2>/dev/null || ls -l /etc/localtime 2>/dev/null") + "; fi",
                result.issues, "Ubuntu /etc/localtime 读取", info);
        result.localtimeZone = parseZoneFromLocaltime(localtimeOut);

        List<String> timezoneOut = execCmdSafe(isMaster, ip,
                "if [ -f /etc/timezone ]; then " + captureTimezoneCommandExitCode("cat /etc/timezone 2>/dev/null") + "; fi",
                result.issues, "Ubuntu /etc/timezone 读取", info);
        result.timezoneFileZone = parseTimezoneFileZone(timezoneOut);
        boolean timezoneFileValid = isValidRegionTimezone(result.timezoneFileZone);
        if (!timezoneFileValid) {
            result.issues.add("Ubuntu /etc/timezone 内容不是正确的时区配置，当前值="
                    + StrUtil.emptyToDefault(result.timezoneFileZone, "空")
                    + "，请配置为 " + "/usr/share/zoneinfo/" + " 下对应的 Region/City 名称");
        } else {
            LoggerUtil.writeInfoLog("TimezoneCheck.OS: ip=" + ip + " source=ubuntu-timezone zone=" + result.timezoneFileZone);
        }

        // The byte comparison runs only when the symlink gave no zone and /etc/timezone holds a
        // usable name. This covers a copied /etc/localtime rather than a symlink.
        if (StrUtil.isBlank(result.localtimeZone) && timezoneFileValid && localtimeMatchesZoneFile(isMaster, ip, result.timezoneFileZone, result.issues, info)) {
            result.localtimeZone = result.timezoneFileZone;
            LoggerUtil.writeInfoLog("TimezoneCheck.OS: ip=" + ip + " source=ubuntu-localtime-content zone=" + result.localtimeZone);
        }

        if (StrUtil.isBlank(result.localtimeZone)) {
            // An unresolved /etc/localtime is tolerated only when timedatectl and a valid
            // /etc/timezone agree.
            boolean hasTimedatectlTimezoneAgreement = StrUtil.isNotBlank(detectedZone)
                    && timezoneFileValid
                    && sameTimezoneValue(detectedZone, result.timezoneFileZone);
            if (!hasTimedatectlTimezoneAgreement) {
                result.issues.add("Ubuntu /etc/localtime 未能解析或确认标准时区，请确认其内容与 /usr/share/zoneinfo/Region/City 一致");
            }
        } else {
            LoggerUtil.writeInfoLog("TimezoneCheck.OS: ip=" + ip + " source=ubuntu-localtime zone=" + result.localtimeZone);
        }

        // Reported only when both sides are usable. A blank localtime was already handled above,
        // so it is not reported twice.
        if (StrUtil.isNotBlank(result.localtimeZone) && timezoneFileValid
                && !sameTimezoneValue(result.localtimeZone, result.timezoneFileZone)) {
            result.issues.add("Ubuntu /etc/localtime 与 /etc/timezone 不一致: localtime=" + result.localtimeZone
                    + ", timezone=" + result.timezoneFileZone);
        }

        if (StrUtil.isNotBlank(detectedZone)) {
            if (StrUtil.isNotBlank(result.localtimeZone) && !sameTimezoneValue(detectedZone, result.localtimeZone)) {
                result.issues.add("Ubuntu timedatectl 时区与 /etc/localtime 不一致: timedatectl=" + detectedZone
                        + ", localtime=" + result.localtimeZone);
            }
            if (isValidRegionTimezone(result.timezoneFileZone) && !sameTimezoneValue(detectedZone, result.timezoneFileZone)) {
                result.issues.add("Ubuntu timedatectl 时区与 /etc/timezone 不一致: timedatectl=" + detectedZone
                        + ", timezone=" + result.timezoneFileZone);
            }
        }
        return result;
    }

    // Compares /etc/localtime byte-wise with the zoneinfo file of the given zone.
    private static boolean localtimeMatchesZoneFile(boolean isMaster, String ip, String timezone, List<String> issues, TimeZoneInfo info) {
        // Only names that pass the slash, normalizer and ZoneId checks are turned into a shell
        // path.
        if (!isValidRegionTimezone(timezone)) {
            return false;
        }
        String zonePath = "/usr/share/zoneinfo/" + timezone.trim();
        // Echo runs only when the zone file exists and cmp finds no difference. The trailing "||
        // true" keeps the exit status zero, so a mismatch gives empty output rather than a command
        // failure.
        List<String> output = execCmdSafe(isMaster, ip,
                "if [ -f " + quoteShellArg(zonePath) + " ] && cmp -s /etc/localtime " + quoteShellArg(zonePath)
                        + "; then echo " + quoteShellArg(timezone.trim()) + "; fi || true",
                issues, "Ubuntu /etc/localtime 内容校验", info);
        // The echoed name must match the requested zone, so unrelated output does not count as a
        // match.
        return CollUtil.isNotEmpty(output) && sameTimezoneValue(output.get(0), timezone);
    }

    // Wraps the value in single quotes for the shell, escaping embedded single quotes.
    private static String quoteShellArg(String value) {
        if (value == null) {
            return "''";
        }
        // For example, a'b becomes 'a'"'"'b'.
        return "'" + value.replace("'", "'\"'\"'") + "'";
    }

    /**
     * Handles both English and Chinese zone labels. For example, "Time zone: Asia/Shanghai (CST,
     * +0800)" sets zoneName Asia/Shanghai, abbr CST and offset +0800. Later matching lines
     * overwrite earlier values.
     */
    private static void parseTimedatectlOutput(List<String> lines, TimeZoneInfo info) {
        if (CollUtil.isEmpty(lines)) return;
        Pattern pZoneEn = Pattern.compile("^\\s*Time\\s*zone:\\s*([\\w_./+-]+)");
        Pattern pZoneZh = Pattern.compile("^\\s*时区[:：]\\s*([\\w_./+-]+)");
        Pattern pDstEn = Pattern.compile("\\bDST\\s*(active|enabled)[:：]?\\s*(yes|no)", Pattern.CASE_INSENSITIVE);
        Pattern pDstLongEn = Pattern.compile("Daylight saving time[:：]?\\s*(yes|no)", Pattern.CASE_INSENSITIVE);
        Pattern pOffsetInParen = Pattern.compile("\\(([^)]+)\\)");

        for (String raw : lines) {
            String line = raw.trim();
            Matcher m1 = pZoneEn.matcher(line);
            Matcher m1z = pZoneZh.matcher(line);
            if (m1.find()) {
                info.zoneName = m1.group(1);
                Matcher offM = pOffsetInParen.matcher(line);
                if (offM.find()) {
                    String inner = offM.group(1);
                    String[] parts = inner.split(",");
                    if (parts.length >= 1) {
                        info.abbr = parts[0].trim();
                    }
                    if (parts.length >= 2) {
                        info.offset = parts[1].trim();
                    }
                }
                info.source = "timedatectl";
                // A zone line is never also checked for DST.
                continue;
            }
            if (m1z.find()) {
                info.zoneName = m1z.group(1);
                Matcher offM = pOffsetInParen.matcher(line);
                if (offM.find()) {
                    String inner = offM.group(1);
                    String[] parts = inner.split(",");
                    if (parts.length >= 1) {
                        info.abbr = parts[0].trim();
                    }
                    if (parts.length >= 2) {
                        info.offset = parts[1].trim();
                    }
                }
                info.source = "timedatectl";
                continue;
            }
            Matcher d1 = pDstEn.matcher(line);
            if (d1.find()) {
                info.dstActive = "yes".equalsIgnoreCase(d1.group(2));
                continue;
            }
            Matcher d2 = pDstLongEn.matcher(line);
            if (d2.find()) {
                info.dstActive = "yes".equalsIgnoreCase(d2.group(1));
            }
        }
    }

    /**
     * Takes the path after /usr/share/zoneinfo/ from readlink or ls -l output. For example,
     * "/usr/share/zoneinfo/Asia/Shanghai" gives "Asia/Shanghai". The suffix must contain '/', so a
     * target like "UTC" yields null.
     */
    private static String parseZoneFromLocaltime(List<String> linkLines) {
        if (CollUtil.isEmpty(linkLines)) return null;
        for (String l : linkLines) {
            String line = l.trim();
            int idx = line.indexOf("/usr/share/zoneinfo/");
            if (idx >= 0) {
                String suffix = line.substring(idx + "/usr/share/zoneinfo/".length());
                if (suffix.contains("/")) return suffix;
            }
            if (line.contains("zoneinfo/")) {
                String[] parts = line.split("\\s+->\\s+");
                if (parts.length == 2) {
                    String target = parts[1].trim();
                    int i = target.indexOf("/usr/share/zoneinfo/");
                    if (i >= 0) {
                        String suffix = target.substring(i + "/usr/share/zoneinfo/".length());
                        if (suffix.contains("/")) return suffix;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns the first line that is neither blank nor a comment, with any trailing '#' comment
     * cut off. For example, "Asia/Shanghai # x" gives "Asia/Shanghai". It returns null when no
     * such line exists.
     */
    private static String parseTimezoneFileZone(List<String> lines) {
        if (CollUtil.isEmpty(lines)) {
            return null;
        }
        for (String raw : lines) {
            String line = raw == null ? "" : raw.trim();
            if (StrUtil.isBlank(line) || line.startsWith("#")) {
                continue;
            }
            int commentIndex = line.indexOf('#');
            if (commentIndex > 0) {
                line = line.substring(0, commentIndex).trim();
            }
            return line;
        }
        return null;
    }

    /**
     * A plain "UTC" or an offset such as "+08:00" is rejected here by the slash rule, even though
     * ZoneId accepts them.
     */
    private static boolean isValidRegionTimezone(String timezone) {
        if (StrUtil.isBlank(timezone) || !timezone.contains("/")) {
            return false;
        }
        NormalizedTz normalizedTz = normalizeTzString(timezone);
        return normalizedTz != null && !normalizedTz.hasError()
                && StrUtil.isNotBlank(normalizedTz.region)
                && isKnownZoneId(timezone);
    }

    /**
     * Any parse or unknown-region failure is treated as unknown rather than propagated.
     */
    private static boolean isKnownZoneId(String timezone) {
        try {
            ZoneId.of(timezone.trim());
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns false if either side is blank, including when both are blank.
     */
    private static boolean sameTimezoneValue(String left, String right) {
        if (StrUtil.isBlank(left) || StrUtil.isBlank(right)) {
            return false;
        }
        return normalizedEquals(normalizeTzString(left), normalizeTzString(right));
    }

    private static String extractLeadingIp(String message) {
        if (StrUtil.isBlank(message)) {
            return "";
        }
        Matcher matcher = LEADING_IPV4_MESSAGE_PATTERN.matcher(message.trim());
        if (matcher.find()) {
            return matcher.group(1);
        }
        return "";
    }

    /**
     * A database-host label takes priority over a leading server IP.
     */
    private static String extractTimezoneWarningIp(String message) {
        String dbHosts = extractDbHostsFromMessage(message);
        if (StrUtil.isNotBlank(dbHosts)) {
            return dbHosts;
        }
        return extractLeadingIp(message);
    }

    /**
     * Output is an optional IP or connection prefix, then the reformatted body. A blank input
     * gives a fixed placeholder.
     */
    private static String formatTimezoneWarningMessage(String issue) {
        String message = StrUtil.emptyToDefault(issue, "").trim();
        if (StrUtil.isBlank(message)) {
            return "检测结果为空";
        }

        String dbHosts = extractDbHostsFromMessage(message);
        String connLabel = extractConnectionLabel(message);
        // The labels must be read before this call, because it deletes them from the message.
        message = removeTimezoneWarningMeta(message);

        String leadingIp = extractLeadingIp(message);
        if (StrUtil.isNotBlank(leadingIp)) {
            // The IP is removed from the body so that it appears only in the prefix.
            Matcher matcher = LEADING_IPV4_MESSAGE_PATTERN.matcher(message);
            if (matcher.find()) {
                message = StrUtil.emptyToDefault(matcher.group(2), "").trim();
            }
        }
        message = formatTimezoneIssueBody(message, StrUtil.isNotBlank(dbHosts), StrUtil.isNotBlank(leadingIp));

        List<String> prefixParts = new ArrayList<>();
        if (StrUtil.isNotBlank(dbHosts)) {
            prefixParts.add("数据库IP：" + dbHosts);
        } else if (StrUtil.isNotBlank(leadingIp)) {
            prefixParts.add("服务器IP：" + leadingIp);
        }
        // Connection labels that are JDBC URLs or end in ".url" are left out of the prefix.
        if (StrUtil.isNotBlank(connLabel) && !isJdbcUrl(connLabel) && !connLabel.endsWith(".url")) {
            prefixParts.add("连接：" + connLabel);
        }

        if (CollUtil.isEmpty(prefixParts)) {
            return message;
        }
        return CollUtil.join(prefixParts, "，") + "，" + message;
    }

    private static String extractDbHostsFromMessage(String message) {
        if (StrUtil.isBlank(message)) {
            return "";
        }
        Matcher matcher = DB_IP_MESSAGE_PATTERN.matcher(message);
        if (!matcher.find()) {
            return "";
        }
        return StrUtil.emptyToDefault(matcher.group(1), "").trim();
    }

    private static String extractConnectionLabel(String message) {
        if (StrUtil.isBlank(message)) {
            return "";
        }
        Matcher matcher = CONNECTION_LABEL_PATTERN.matcher(message);
        if (!matcher.find()) {
            return "";
        }
        return StrUtil.emptyToDefault(matcher.group(1), "").trim();
    }

    private static String removeTimezoneWarningMeta(String message) {
        if (StrUtil.isBlank(message)) {
            return "";
        }
        String result = DB_IP_MESSAGE_PATTERN.matcher(message).replaceAll("");
        result = CONNECTION_LABEL_PATTERN.matcher(result).replaceAll("");
        // Removes the full-width paren pair left empty after the labels are stripped.
        result = result.replace("（）", "");
        result = result.replaceAll("\\s+", " ").trim();
        return result;
    }

    /**
     * The first formatter that returns non-blank text wins. The current/baseline comparison is
     * tried before the more general patterns, so reordering changes which text is produced.
     */
    private static String formatTimezoneIssueBody(String message, boolean databaseIssue, boolean serverIssue) {
        String comparison = formatCurrentBaselineIssue(message, databaseIssue, serverIssue);
        if (StrUtil.isNotBlank(comparison)) {
            return comparison;
        }
        String globalSession = formatDbGlobalSessionIssue(message);
        if (StrUtil.isNotBlank(globalSession)) {
            return globalSession;
        }
        String multiDbHost = formatMultiDbHostIssue(message);
        if (StrUtil.isNotBlank(multiDbHost)) {
            return multiDbHost;
        }
        String configIssue = formatConfigTimezoneIssue(message);
        if (StrUtil.isNotBlank(configIssue)) {
            return configIssue;
        }
        String dbIssue = formatDatabaseTimezoneIssue(message);
        if (StrUtil.isNotBlank(dbIssue)) {
            return dbIssue;
        }
        String serverTimezoneIssue = formatServerTimezoneIssue(message);
        if (StrUtil.isNotBlank(serverTimezoneIssue)) {
            return serverTimezoneIssue;
        }
        return cleanupTimezoneText(message);
    }

    /**
     * Returns empty unless a current marker comes before a baseline marker, which lets the next
     * formatter try. For example, "X 当前=+08:00，基线=+00:00" splits into subject "X", current
     * "+08:00" and baseline "+00:00".
     */
    private static String formatCurrentBaselineIssue(String message, boolean databaseIssue, boolean serverIssue) {
        int currentIndex = findFirstIndex(message, "当前=", "当前偏移=");
        int baselineIndex = findFirstIndex(message, "基线=", "基准=");
        if (currentIndex < 0 || baselineIndex <= currentIndex) {
            return "";
        }

        // Works out which key matched at the index so that its own length is skipped.
        String currentKey = message.startsWith("当前偏移=", currentIndex) ? "当前偏移=" : "当前=";
        String baselineKey = message.startsWith("基准=", baselineIndex) ? "基准=" : "基线=";
        String subject = stripTrailingSeparators(message.substring(0, currentIndex));
        String current = stripTrailingSeparators(message.substring(currentIndex + currentKey.length(), baselineIndex));
        String baseline = stripTrailingSeparators(message.substring(baselineIndex + baselineKey.length()));
        String configItem = extractTimezoneConfigItem(subject);
        String title = resolveTimezoneComparisonTitle(subject, databaseIssue, serverIssue, configItem);

        StringBuilder builder = new StringBuilder(title);
        builder.append("\n");
        if (StrUtil.isNotBlank(configItem)) {
            builder.append("配置项：").append(configItem).append("，");
        }
        builder.append("当前：").append(formatTimezoneValue(current))
                .append("，基准：").append(formatTimezoneValue(baseline));
        return builder.toString();
    }

    /**
     * Title precedence is config item, then database, then server. Otherwise the subject is reused
     * with its server wording rewritten to baseline wording.
     */
    private static String resolveTimezoneComparisonTitle(String subject, boolean databaseIssue, boolean serverIssue, String configItem) {
        if (StrUtil.isNotBlank(configItem) || isConfigTimezoneMessage(subject)) {
            return "配置文件时区与基准时区不一致";
        }
        if (databaseIssue || subject.contains("数据库")) {
            if (subject.contains("无法识别")) {
                return "数据库时区无法识别，且与基准时区不一致";
            }
            return "数据库时区与基准时区不一致";
        }
        if (serverIssue || subject.contains("服务器时区")) {
            return "服务器时区与基准时区不一致";
        }
        return cleanupTimezoneText(subject.replace("与服务器时区不一致", "与基准时区不一致"));
    }

}
