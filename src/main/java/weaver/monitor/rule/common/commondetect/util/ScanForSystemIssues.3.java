package weaver.monitor.rule.common.commondetect.util;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.util.ArrayUtil;
import cn.hutool.core.util.StrUtil;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import weaver.monitor.rule.common.constant.DBTypeEnum;
import weaver.monitor.rule.common.util.LoggerUtil;

/**
 * 系统问题扫描工具
 *
 */
public class ScanForSystemIssues {
    private static class UbuntuTimezoneConfig {
        String localtimeZone;
        String timezoneFileZone;
        List<String> issues = new ArrayList<>();
    }

    private static RuntimeDbConfig readRuntimeDbConfig() {
        RuntimeDbConfig runtimeDbConfig = new RuntimeDbConfig();
        ConfigFetchResult dbTypeRes = fetchConfigValue("weaver.properties", "spring.datasource.dbType");
        ConfigFetchResult primaryUrlRes = fetchConfigValue("weaver.properties", "spring.datasource.url");
        ConfigFetchResult secondaryUrlRes = fetchConfigValue("weaver.properties", "commondb.spring.datasource.url");
        // Null means the runtime check is skipped. That happens when the file is unavailable or
        // none of the three base keys exists; one present key is enough to continue.
        if (hasConfigUnavailable(dbTypeRes, primaryUrlRes, secondaryUrlRes)) {
            LoggerUtil.writeInfoLog("TimezoneCheck.DB: weaver.properties 暂不可用，跳过运行期数据库连接预检测");
            return null;
        }
        if (dbTypeRes.missing && primaryUrlRes.missing && secondaryUrlRes.missing) {
            LoggerUtil.writeInfoLog("TimezoneCheck.DB: 未读取到 weaver.properties 数据库基础配置，跳过运行期数据库连接预检测");
            return null;
        }
        runtimeDbConfig.dbType = dbTypeRes.value;
        // The commondb prefix is used only when the primary URL is blank and the secondary one is
        // not. Username, password and driver then all come from that same prefix, while dbType is
        // always read from spring.datasource.dbType.
        boolean useSecondary = StrUtil.isBlank(primaryUrlRes.value) && StrUtil.isNotBlank(secondaryUrlRes.value);
        runtimeDbConfig.url = useSecondary ? secondaryUrlRes.value : primaryUrlRes.value;
        String prefix = useSecondary ? "commondb.spring.datasource" : "spring.datasource";
        runtimeDbConfig.urlKey = prefix + ".url";
        runtimeDbConfig.usernameKey = prefix + ".username";
        runtimeDbConfig.passwordKey = prefix + ".password";
        runtimeDbConfig.driverKey = prefix + ".driver-class-name";
        ConfigFetchResult usernameRes = fetchConfigValue("weaver.properties", runtimeDbConfig.usernameKey);
        ConfigFetchResult passwordRes = fetchConfigValue("weaver.properties", runtimeDbConfig.passwordKey);
        ConfigFetchResult driverRes = fetchConfigValue("weaver.properties", runtimeDbConfig.driverKey);
        // The ".driver" key is tried only when "driver-class-name" is absent. A failed fetch is
        // kept as is, so the availability check below returns null.
        if (driverRes.missing && !driverRes.fetchFailed()) {
            runtimeDbConfig.driverKey = prefix + ".driver";
            driverRes = fetchConfigValue("weaver.properties", runtimeDbConfig.driverKey);
        }
        if (hasConfigUnavailable(usernameRes, passwordRes, driverRes)) {
            LoggerUtil.writeInfoLog("TimezoneCheck.DB: weaver.properties 数据库连接配置暂不可用，跳过运行期数据库连接预检测");
            return null;
        }
        runtimeDbConfig.username = usernameRes.value;
        runtimeDbConfig.password = passwordRes.value;
        runtimeDbConfig.driver = driverRes.value;
        return runtimeDbConfig;
    }

    /**
     * Returns true if any non-null result reports its config unavailable. A null array or null
     * entries count as available.
     */
    private static boolean hasConfigUnavailable(ConfigFetchResult... results) {
        if (results == null) {
            return false;
        }
        for (ConfigFetchResult item : results) {
            if (item != null && item.configUnavailable()) {
                return true;
            }
        }
        return false;
    }

    private static class RuntimeDbConfig {
        String dbType;
        String url;
        String urlKey;
        String driver;
        String driverKey;
        String username;
        String usernameKey;
        String password;
        String passwordKey;
    }

    private static class DbConnContext {
        final Connection connection;
        final String address;
        final String label;
        final List<String> hosts;

        DbConnContext(Connection connection, String address, String label, List<String> hosts) {
            this.connection = connection;
            this.address = address;
            this.label = label;
            // hosts is copied, so later changes to the caller's list do not alter this context. A
            // null list becomes an empty list.
            this.hosts = hosts == null ? Collections.emptyList() : new ArrayList<>(hosts);
        }

        boolean hasUsableConnection() {
            // This is false for the placeholder context returned by resolveDbConnections when no
            // connection was usable.
            return connection != null;
        }

        String displayLabel() {
            if (StrUtil.isNotBlank(label)) {
                return label;
            }
            if (StrUtil.isNotBlank(address)) {
                return address;
            }
            return "未知";
        }

        String displayDbHosts() {
            return ScanForSystemIssues.displayDbHosts(hosts);
        }
    }

    /**
     * The configured type wins over the JDBC URL prefix, which wins over a substring of the driver
     * name. Returns "" when none matches.
     */
    private static String resolveDbTypeForTimezone(String configuredDbType, String jdbcUrl, String driver) {
        String normalized = normalizeDbTypeForTimezone(configuredDbType);
        if (StrUtil.isNotBlank(normalized)) {
            return normalized;
        }
        normalized = inferDbTypeFromJdbcUrl(jdbcUrl);
        if (StrUtil.isNotBlank(normalized)) {
            return normalized;
        }
        return inferDbTypeFromDriver(driver);
    }

    private static String normalizeDbTypeForTimezone(String configuredDbType) {
        if (StrUtil.isBlank(configuredDbType)) {
            return "";
        }
        String dbTypeLower = configuredDbType.trim().toLowerCase();
        if ("postgresql".equals(dbTypeLower) || "postgres".equals(dbTypeLower)) {
            return "pg";
        }
        if ("oceanbase".equals(dbTypeLower)) {
            return "ob";
        }
        // Other values pass through trimmed and lowercased, so " MySQL " gives "mysql".
        return dbTypeLower;
    }

    private static String inferDbTypeFromJdbcUrl(String jdbcUrl) {
        if (StrUtil.isBlank(jdbcUrl)) {
            return "";
        }
        String urlLower = jdbcUrl.trim().toLowerCase();
        if (urlLower.startsWith("jdbc:mysql:")) {
            return "mysql";
        }
        if (urlLower.startsWith("jdbc:oceanbase:")) {
            return "ob";
        }
        if (urlLower.startsWith("jdbc:postgresql:")) {
            return "pg";
        }
        return "";
    }

    private static String inferDbTypeFromDriver(String driver) {
        if (StrUtil.isBlank(driver)) {
            return "";
        }
        String driverLower = driver.trim().toLowerCase();
        if (driverLower.contains("mysql")) {
            return "mysql";
        }
        if (driverLower.contains("oceanbase")) {
            return "ob";
        }
        if (driverLower.contains("postgresql")) {
            return "pg";
        }
        return "";
    }

    /**
     * "postgre" is accepted alongside "pg". inferDriverForTimezoneDb maps it to the PG driver when
     * the enum lookup gives none.
     */
    private static boolean isSupportedDbTimezoneType(String dbType) {
        return "mysql".equals(dbType)
                || "ob".equals(dbType)
                || "pg".equals(dbType)
                || "postgre".equals(dbType);
    }

    private static String inferDriverForTimezoneDb(String dbType) {
        DBTypeEnum type = DBTypeEnum.nameOf(dbType);
        if (type != null && StrUtil.isNotBlank(type.driver())) {
            return type.driver();
        }
        if ("postgre".equals(dbType)) {
            return DBTypeEnum.PG.driver();
        }
        return "";
    }

    private static List<DbConnContext> resolveDbConnections(List<Map<String, Object>> dbConnectionList) {
        if (CollUtil.isEmpty(dbConnectionList)) {
            LoggerUtil.writeInfoLog("TimezoneCheck.DB: 未提供数据库连接，安装阶段跳过数据库时区检测");
            return Collections.emptyList();
        }
        List<DbConnContext> contexts = new ArrayList<>();
        boolean hasProvidedCandidate = false;
        String lastAddress = null;
        int candidateIndex = 0;
        for (Map<String, Object> candidate : dbConnectionList) {
            candidateIndex++;
            hasProvidedCandidate = true;
            if (candidate == null) {
                continue;
            }
            Object connectionObj = candidate.get("connection");
            Object addressObj = candidate.get("address");
            Object labelObj = candidate.get("label");
            Object dbNameObj = candidate.get("dbName");
            Object hostsObj = candidate.get("hosts");
            Connection connection = connectionObj instanceof Connection ? (Connection) connectionObj : null;
            String address = addressObj instanceof String ? (String) addressObj : null;
            String label = labelObj instanceof String ? (String) labelObj : null;
            if (StrUtil.isBlank(label) && dbNameObj instanceof String) {
                label = (String) dbNameObj;
            }
            List<String> hosts = resolveCandidateHosts(address, hostsObj);
            String dbHosts = displayDbHosts(hosts);
            // Hosts are tracked from every candidate, including those skipped below, for the
            // fallback after the loop.
            lastAddress = StrUtil.isNotBlank(dbHosts) ? dbHosts : lastAddress;
            if (connection == null) {
                LoggerUtil.writeInfoLog("TimezoneCheck.DB: 跳过无效的数据库连接，address=" + formatAddressForLog(dbHosts));
                continue;
            }
            try {
                if (connection.isClosed()) {
                    LoggerUtil.writeInfoLog("TimezoneCheck.DB: 传入的数据库连接已关闭，address=" + formatAddressForLog(dbHosts));
                    continue;
                }
                LoggerUtil.writeInfoLog("TimezoneCheck.DB: 使用调用方提供的数据库连接，address=" + formatAddressForLog(dbHosts));
                // The label falls back from label, to dbName, to the joined hosts, to
                // "candidate#N". N is 1-based and also counts null entries.
                contexts.add(new DbConnContext(connection, address,
                        StrUtil.isNotBlank(label) ? label : resolveCandidateLabel(dbHosts, candidateIndex), hosts));
            } catch (SQLException e) {
                // If the closed-state check throws, the candidate is logged and skipped, and the
                // remaining candidates are still checked.
                LoggerUtil.writeInfoLog("TimezoneCheck.DB: 检测数据库连接状态失败，address=" + formatAddressForLog(dbHosts)
                        + ", err=" + e.getMessage());
            }
        }
        if (CollUtil.isNotEmpty(contexts)) {
            return contexts;
        }
        if (hasProvidedCandidate) {
            LoggerUtil.writeInfoLog("TimezoneCheck.DB: 未找到可用数据库连接，安装阶段跳过数据库时区检测");
        } else {
            LoggerUtil.writeInfoLog("TimezoneCheck.DB: 提供的连接列表为空，安装阶段跳过数据库时区检测");
        }
        // If no connection was usable, a placeholder context with a null connection is returned so
        // the hosts seen can still be reported. lastAddress is the host list of the last candidate
        // that had any, even if that candidate was skipped.
        if (StrUtil.isNotBlank(lastAddress)) {
            return Collections.singletonList(new DbConnContext(null, lastAddress,
                    resolveCandidateLabel(lastAddress, candidateIndex), resolveCandidateHosts(lastAddress, null)));
        }
        return Collections.emptyList();
    }

    private static String resolveCandidateLabel(String address, int candidateIndex) {
        if (StrUtil.isNotBlank(address)) {
            return address;
        }
        return "candidate#" + candidateIndex;
    }

    private static String appendConnLabel(String base, DbConnContext ctx) {
        if (ctx == null) {
            return base;
        }
        String label = ctx.displayLabel();
        String dbHosts = ctx.displayDbHosts();
        StringBuilder suffix = new StringBuilder();
        if (StrUtil.isNotBlank(dbHosts)) {
            suffix.append("（数据库IP: ").append(dbHosts).append("）");
        }
        if (StrUtil.isNotBlank(label) && !label.equals(dbHosts) && !isJdbcUrl(label)) {
            suffix.append("（连接: ").append(label).append("）");
        }
        if (suffix.length() == 0) {
            return base;
        }
        return base + suffix;
    }

    private static String appendDbHosts(String base, List<String> hosts) {
        String dbHosts = displayDbHosts(hosts);
        if (StrUtil.isBlank(dbHosts)) {
            return base;
        }
        return base + "（数据库IP: " + dbHosts + "）";
    }

    private static List<String> resolveCandidateHosts(String address, Object hostsObj) {
        // Explicit hosts come first, then hosts parsed from address. The LinkedHashSet drops
        // duplicates and keeps first-seen order.
        LinkedHashSet<String> hosts = new LinkedHashSet<>();
        if (hostsObj instanceof Collection) {
            for (Object obj : (Collection<?>) hostsObj) {
                addHostCandidate(hosts, obj == null ? null : String.valueOf(obj));
            }
        } else if (hostsObj instanceof String) {
            for (String host : parseAddressHosts((String) hostsObj)) {
                addHostCandidate(hosts, host);
            }
        }
        for (String host : parseAddressHosts(address)) {
            addHostCandidate(hosts, host);
        }
        return new ArrayList<>(hosts);
    }

    private static List<String> parseAddressHosts(String address) {
        if (StrUtil.isBlank(address)) {
            return Collections.emptyList();
        }
        String value = address.trim();
        // A JDBC URL goes to parseJdbcHosts; any other text is treated as a comma-separated host
        // list.
        if (isJdbcUrl(value)) {
            return parseJdbcHosts(value);
        }
        List<String> hosts = new ArrayList<>();
        String[] parts = value.split(",");
        for (String part : parts) {
            addHostCandidate(hosts, part);
        }
        return hosts;
    }

    private static void addHostCandidate(Collection<String> hosts, String host) {
        if (hosts == null || StrUtil.isBlank(host)) {
            return;
        }
        String normalized = normalizeDbHost(host);
        if (StrUtil.isNotBlank(normalized)) {
            hosts.add(normalized);
        }
    }

    private static String normalizeDbHost(String host) {
        if (StrUtil.isBlank(host)) {
            return "";
        }
        String value = host.trim();
        if (isJdbcUrl(value)) {
            List<String> parsed = parseJdbcHosts(value);
            // A JDBC URL contributes only its first parsed host.
            return CollUtil.isEmpty(parsed) ? "" : parsed.get(0);
        }
        // Everything from the first '/' on is dropped, so "db.local:3306/app" becomes
        // "db.local:3306" before the port is handled.
        int slash = value.indexOf('/');
        if (slash >= 0) {
            value = value.substring(0, slash);
        }
        // A bracketed IPv6 address yields the text inside the brackets, so "[fe80::1]:5432" gives
        // "fe80::1".
        if (value.startsWith("[") && value.contains("]")) {
            return value.substring(1, value.indexOf(']')).trim();
        }
        int firstColon = value.indexOf(':');
        int lastColon = value.lastIndexOf(':');
        if (firstColon > 0 && firstColon == lastColon) {
            value = value.substring(0, firstColon);
        }
        return value.trim();
    }

    private static String displayDbHosts(List<String> hosts) {
        if (CollUtil.isEmpty(hosts)) {
            return "";
        }
        // Hosts are joined with "、", so ["a","b"] shows as "a、b". An empty list gives "".
        return CollUtil.join(hosts, "、");
    }

    private static boolean isJdbcUrl(String value) {
        return StrUtil.isNotBlank(value) && value.trim().toLowerCase().startsWith("jdbc:");
    }

    private static String formatAddressForLog(String address) {
        return StrUtil.isNotBlank(address) ? address : "未知";
    }

    private static TimeZoneInfo detectTimeZoneForMachine(boolean isMaster, String ip) {
        TimeZoneInfo res = new TimeZoneInfo();
        boolean isUbuntu = isUbuntuServer(isMaster, ip, res);
        // method 1: timedatectl
        List<String> tdc = execCmdSafe(isMaster, ip,
                "timedatectl 2>/dev/null || timedatectl status 2>/dev/null || true", res.configIssues,
                "timedatectl 时区读取", res);
        // timedatectl is tried first. Later methods fill the zone name only while it is still
        // blank.
        if (CollUtil.isNotEmpty(tdc)) {
            parseTimedatectlOutput(tdc, res);
            if (res.isDetected()) {
                LoggerUtil.writeInfoLog("TimezoneCheck.OS: ip=" + ip + " source=timedatectl zone="
                        + (res.zoneName == null ? "" : res.zoneName) + " abbr=" + (res.abbr == null ? "" : res.abbr)
                        + " offset=" + (res.offset == null ? "" : res.offset));
            }
        }
        // On Ubuntu, the config files are checked against the zone from timedatectl, and any
        // issues found are added. /etc/localtime, then /etc/timezone, supply the zone only if
        // timedatectl gave none.
        if (isUbuntu) {
            UbuntuTimezoneConfig ubuntuTimezoneConfig = detectUbuntuTimezoneConfig(isMaster, ip, res.zoneName, res);
            res.configIssues.addAll(ubuntuTimezoneConfig.issues);
            if (StrUtil.isBlank(res.zoneName)) {
                if (StrUtil.isNotBlank(ubuntuTimezoneConfig.localtimeZone)) {
                    res.zoneName = ubuntuTimezoneConfig.localtimeZone;
                    res.source = "/etc/localtime";
                    LoggerUtil.writeInfoLog("TimezoneCheck.OS: ip=" + ip + " source=/etc/localtime zone=" + res.zoneName);
                } else if (StrUtil.isNotBlank(ubuntuTimezoneConfig.timezoneFileZone)) {
                    res.zoneName = ubuntuTimezoneConfig.timezoneFileZone;
                    res.source = "/etc/timezone";
                    LoggerUtil.writeInfoLog("TimezoneCheck.OS: ip=" + ip + " source=/etc/timezone zone=" + res.zoneName);
                }
            }
        }
        // method 2: /etc/localtime
        if (!isUbuntu && StrUtil.isBlank(res.zoneName)) {
            // Method 2 runs only off Ubuntu, since the Ubuntu branch above has already read the
            // local config files.
            List<String> link = execCmdSafe(isMaster, ip,
                    "readlink -f /etc/localtime 2>/dev/null || ls -l /etc/localtime 2>/dev/null || true",
                    res.configIssues, "/etc/localtime 时区读取", res);
            String z = parseZoneFromLocaltime(link);
            if (StrUtil.isNotBlank(z)) {
                res.zoneName = z;
                res.source = "/etc/localtime";
                LoggerUtil.writeInfoLog("TimezoneCheck.OS: ip=" + ip + " source=/etc/localtime zone=" + res.zoneName);
            }
        }
        // method 3: /etc/sysconfig/clock
        if (StrUtil.isBlank(res.zoneName)) {
            List<String> clk = execCmdSafe(isMaster, ip,
                    "test -f /etc/sysconfig/clock && grep -E '^ZONE=' /etc/sysconfig/clock | cut -d= -f2 | tr -d '\"' 2>/dev/null || true",
                    res.configIssues, "/etc/sysconfig/clock 时区读取", res);
            if (CollUtil.isNotEmpty(clk)) {
                String v = clk.get(0).trim();
                // Only the first output line is read, and it is accepted only if it contains '/',
                // as in "Asia/Shanghai"; values like "UTC" are ignored.
                if (v.contains("/")) {
                    res.zoneName = v;
                    res.source = "/etc/sysconfig/clock";
                    LoggerUtil.writeInfoLog("TimezoneCheck.OS: ip=" + ip + " source=/etc/sysconfig/clock zone=" + res.zoneName);
                }
            }
        }
        // method 4: env TZ
        if (StrUtil.isBlank(res.zoneName)) {
            List<String> tz = execCmdSafe(isMaster, ip, "printenv TZ 2>/dev/null || true", res.configIssues,
                    "TZ 环境变量读取", res);
            if (CollUtil.isNotEmpty(tz)) {
                String v = tz.get(0).trim();
                // As with the clock file, only a first line containing '/' is taken as the zone
                // name.
                if (v.contains("/")) {
                    res.zoneName = v;
                    res.source = "env.TZ";
                    LoggerUtil.writeInfoLog("TimezoneCheck.OS: ip=" + ip + " source=env.TZ zone=" + res.zoneName);
                }
            }
        }
        // method 5: date
        List<String> dc = execCmdSafe(isMaster, ip, captureTimezoneCommandExitCode("date +\"%Z %z\" 2>/dev/null"),
                res.configIssues, "date 时区读取", res);
        // Unlike methods 2–4, date always runs. Its output lines are joined before splitting, and
        // a two-token result replaces any abbr or offset taken from timedatectl.
        if (CollUtil.isNotEmpty(dc)) {
            String line = ArrayUtil.join(dc.toArray(), " ").trim();
            String[] parts = line.split("\\s+");
            // Output "CST +0800" gives abbr "CST" and offset "+0800". With fewer than two tokens,
            // the abbr and offset already set are kept.
            if (parts.length >= 2) {
                res.abbr = parts[0].trim();
                res.offset = parts[1].trim();
            }
            // An abbreviation ending in "DT" (for example "EDT") marks daylight saving as active.
            // The flag is only ever set here and never cleared.
            if (StrUtil.isNotBlank(res.abbr) && res.abbr.toUpperCase().endsWith("DT")) {
                res.dstActive = true;
            }
            if (StrUtil.isNotBlank(res.abbr) || StrUtil.isNotBlank(res.offset)) {
                // This runs whenever date yields an abbreviation or offset. So source ends as
                // "date" even when the zone name came from an earlier method.
                res.source = "date";
                LoggerUtil.writeInfoLog("TimezoneCheck.OS: ip=" + ip + " source=date abbr="
                        + (res.abbr == null ? "" : res.abbr) + " offset=" + (res.offset == null ? "" : res.offset));
            }
        }
        return res;
    }

}
