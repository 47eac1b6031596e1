package weaver.monitor.rule.common.commondetect.util;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.system.SystemUtil;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.util.ContainerUtil;
import weaver.monitor.rule.common.util.LoggerUtil;

/**
 * Timezone detection across the monitored machines. It picks a majority baseline from the OS
 * results and then checks the application and database timezones against it.
 */
public class ScanForSystemIssues {
    /**
     * One vote bucket in the baseline election. count is the number of machines in this bucket.
     * totalDetected is the same on every bucket and is only used for logging.
     */
    private static class BaselineTimezone {
        final String zoneKey;
        final String offset;
        final String firstIp;
        int count;
        int totalDetected;

        BaselineTimezone(String zoneKey, String offset, String firstIp) {
            this.zoneKey = zoneKey;
            this.offset = offset;
            this.firstIp = firstIp;
        }
    }

    /**
     * Holds JDBC connections opened from weaver.properties. The caller must call close(), which
     * closes only ownedConnections. connectionCandidates refer to the same Connection objects, so
     * they are unusable after close().
     */
    private static class RuntimeTimezoneDbContext {
        String dbType = "";
        final List<Map<String, Object>> connectionCandidates = new ArrayList<>();
        final List<Connection> ownedConnections = new ArrayList<>();
        final List<String> issues = new ArrayList<>();

        /**
         * A failed close is logged and the loop moves on, so one bad connection does not leave the
         * others open.
         */
        void close() {
            for (Connection connection : ownedConnections) {
                if (connection == null) {
                    continue;
                }
                try {
                    connection.close();
                } catch (SQLException e) {
                    LoggerUtil.writeErrorLog(e, "TimezoneCheck.DB: 关闭运行期数据库连接失败");
                }
            }
        }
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

    /**
     * hosts is copied, and null becomes an empty immutable list, so later changes to the caller's
     * list are not seen here.
     */
    private static class DbConnContext {
        final Connection connection;
        final String address;
        final String label;
        final List<String> hosts;

        DbConnContext(Connection connection, String address, String label, List<String> hosts) {
            this.connection = connection;
            this.address = address;
            this.label = label;
            this.hosts = hosts == null ? Collections.<String>emptyList() : new ArrayList<>(hosts);
        }

        /**
         * Only checks for null. A closed or broken connection still counts as usable.
         */
        boolean hasUsableConnection() {
            return connection != null;
        }

        /**
         * Falls back from label to address, then to a fixed placeholder, so messages never show a
         * blank name.
         */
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

    public static class TimezoneDetectionOptions {
        private final boolean ignoreSystemTimezoneWhenHostMissing;

        private TimezoneDetectionOptions(boolean ignoreSystemTimezoneWhenHostMissing) {
            this.ignoreSystemTimezoneWhenHostMissing = ignoreSystemTimezoneWhenHostMissing;
        }

        public static TimezoneDetectionOptions defaultOptions() {
            return new TimezoneDetectionOptions(false);
        }

        public static TimezoneDetectionOptions create(boolean ignoreSystemTimezoneWhenHostMissing) {
            return new TimezoneDetectionOptions(ignoreSystemTimezoneWhenHostMissing);
        }

        public boolean ignoreSystemTimezoneWhenHostMissing() {
            return ignoreSystemTimezoneWhenHostMissing;
        }
    }

    public static List<String> detectServerTimezone(List<Map<String, Object>> eteamsConnections, String dbType,
            TimezoneDetectionOptions options) {
        // A null options object behaves like defaultOptions(), which does not ignore the system
        // timezone when the host is missing.
        TimezoneDetectionOptions effectiveOptions = options == null ? TimezoneDetectionOptions.defaultOptions()
                : options;
        // These environments return an empty list, so they report no issues rather than an error.
        if (SystemUtil.getOsInfo().isWindows() || ContainerUtil.isContainerDeploy()) {
            LoggerUtil.writeInfoLog("检测到Windows或容器环境，跳过时区检测");
            return new ArrayList<>();
        }

        MachineInfoManager machineInfoManager = MachineInfoManager.getInstance();
        List<MachineInfo> machineInfos = machineInfoManager.getAllNormalMachineInfos();
        List<String> errorInfos = new ArrayList<>();

        if (CollUtil.isEmpty(machineInfos)) {
            errorInfos.add("未找到可用的机器进行时区检测");
            return errorInfos;
        }

        String callerDbType = dbType == null ? "" : dbType.trim();
        LoggerUtil.writeInfoLog("TimezoneCheck: 调用方提供的数据库类型=" + callerDbType);

        Map<String, TimeZoneInfo> machineTz = new LinkedHashMap<>();
        LoggerUtil.writeInfoLog("TimezoneCheck: 开始时区检测，目标机器数量=" + machineInfos.size());
        // Each machine is tried on its own, so one failure does not stop the others. A machine
        // that throws gets no entry in machineTz, which keeps it out of the baseline vote. Results
        // are keyed by IP, so a repeated IP overwrites the earlier result.
        for (MachineInfo machineInfo : machineInfos) {
            try {
                boolean isMaster = machineInfoManager.isMasterMonitor(machineInfo.getId());
                TimeZoneInfo info = detectTimeZoneForMachine(isMaster, machineInfo.getIp());
                machineTz.put(machineInfo.getIp(), info);
                LoggerUtil
                        .writeInfoLog("TimezoneCheck: 机器=" + machineInfo.getIp() + ", zoneName="
                                + (info == null ? "" : info.zoneName) + ", offset=" + (info == null ? "" : info.offset)
                                + ", abbr=" + (info == null ? "" : info.abbr) + ", dstActive="
                                + (info == null ? "" : String.valueOf(info.dstActive)));
            } catch (Exception e) {
                errorInfos.add(machineInfo.getIp() + " 时区检测失败: " + e.getMessage());
                LoggerUtil.writeErrorLog(e, "时区检测失败：" + machineInfo.getIp());
            }
        }

        for (Map.Entry<String, TimeZoneInfo> entry : machineTz.entrySet()) {
            String ip = entry.getKey();
            TimeZoneInfo tz = entry.getValue();
            if (tz == null) {
                errorInfos.add(ip + " 时区检测失败: 未返回检测结果");
                continue;
            }
            // If the agent channel is down and nothing was detected, the machine is skipped
            // without an error. isOnlyCommandChannelUnavailable relies on this to stay quiet.
            if (tz.commandChannelUnavailable && !tz.isDetected()) {
                LoggerUtil.writeInfoLog("TimezoneCheck.OS: ip=" + ip + " 代理链路不可用，跳过该机器时区检测，reason="
                        + StrUtil.emptyToDefault(tz.commandChannelUnavailableReason, "未知原因"));
                continue;
            }
            // Config issues are reported before the detected check, so they appear even for
            // machines whose timezone is unknown.
            if (CollUtil.isNotEmpty(tz.configIssues)) {
                for (String issue : tz.configIssues) {
                    if (StrUtil.isNotBlank(issue)) {
                        errorInfos.add(ip + " " + issue);
                    }
                }
            }
            if (!tz.isDetected()) {
                errorInfos.add(ip + " 无法检测到有效时区信息，请检查timedatectl、date配置文件");
                continue;
            }
            // DST counts as active if the flag is set or the abbreviation ends in "DT" in any
            // case, for example "EDT".
            if (Boolean.TRUE.equals(tz.dstActive)
                    || (StrUtil.isNotBlank(tz.abbr) && tz.abbr.toUpperCase().endsWith("DT"))) {
                errorInfos.add(ip + " 检测到启用夏令时(DST): " + tz.humanReadable() + "，请使用非DST的标准时区");
            }
            if (StrUtil.isNotBlank(tz.zoneName)) {
                String zn = tz.zoneName.trim();
                String lower = zn.toLowerCase();
                if (lower.startsWith("utc+") || lower.startsWith("utc-")) {
                    errorInfos.add(ip + " 服务器时区命名不合规: " + zn + "，请使用标准地区名或GMT±H格式");
                }
                // Only the Etc/GMT- prefix is flagged. Etc/GMT+N names pass this check.
                if (lower.startsWith("etc/gmt-")) {
                    errorInfos.add(ip + " 服务器时区命名不合规: " + zn + "（Etc/GMT±N方向与预期相反）");
                }
            }
            if (StrUtil.isNotBlank(tz.abbr)) {
                String ab = tz.abbr.trim();
                // CST is accepted only together with a region name containing "/". A blank name or
                // one like "CST6CDT" is reported.
                if ("CST".equalsIgnoreCase(ab)
                        && (StrUtil.isBlank(tz.zoneName) || !tz.zoneName.contains("/"))) {
                    errorInfos.add(ip + " 服务器时区缩写含糊不清: " + ab + ", 请显式设置地区名（如 Asia/Shanghai）");
                }
            }
        }

        // With no baseline, the DB checks never run. The "cannot determine" error is suppressed
        // only when every machine failed because of the agent channel.
        BaselineTimezone baseline = resolveBaselineTimezone(machineTz);
        if (baseline == null) {
            if (isOnlyCommandChannelUnavailable(machineTz)) {
                LoggerUtil.writeInfoLog("TimezoneCheck: 所有机器均因代理链路不可用未采集到时区，跳过本次时区检测结果告警");
                return errorInfos;
            }
            errorInfos.add("无法确定服务器基准时区（未能获取到任何有效时区或偏移）");
            return errorInfos;
        }

        String baselineZoneKey = baseline.zoneKey;
        String baselineOffset = baseline.offset;
        LoggerUtil.writeInfoLog("TimezoneCheck: 已按多数派确定基线，baselineZone="
                + (StrUtil.isNotBlank(baselineZoneKey) ? baselineZoneKey : "")
                + ", baselineOffset="
                + (StrUtil.isNotBlank(baselineOffset) ? baselineOffset : "")
                + ", count=" + baseline.count
                + ", totalDetected=" + baseline.totalDetected
                + ", firstIp=" + baseline.firstIp);
        for (Map.Entry<String, TimeZoneInfo> entry : machineTz.entrySet()) {
            String ip = entry.getKey();
            TimeZoneInfo tz = entry.getValue();
            if (tz == null || !tz.isDetected()) {
                continue;
            }
            // Machines that were not detected were already reported in the first loop, so they are
            // not compared here.
            if (!matchesBaseline(tz, baselineZoneKey, baselineOffset)) {
                errorInfos.add(ip + " 服务器时区与基线不一致: 当前=" + tz.humanReadable() + ", 基线="
                        + (StrUtil.isNotBlank(baselineZoneKey) ? baselineZoneKey : baselineOffset));
            }
        }

        LoggerUtil.writeInfoLog("TimezoneCheck: OS时区一致性检查完成，开始校验应用与数据库时区");
        List<DbConnContext> dbConnContexts = resolveDbConnections(eteamsConnections);
        validateAppAndDbTimezone(errorInfos, baselineZoneKey, baselineOffset, callerDbType, dbConnContexts,
                effectiveOptions);

        LoggerUtil.writeInfoLog("TimezoneCheck: 完成，errorCount=" + errorInfos.size());
        return errorInfos;
    }

    /**
     * True only for a non-empty map in which every entry is non-null, undetected and marked
     * channel-unavailable. A single null or detected entry makes it false.
     */
    private static boolean isOnlyCommandChannelUnavailable(Map<String, TimeZoneInfo> machineTz) {
        if (machineTz == null || machineTz.isEmpty()) {
            return false;
        }
        boolean hasUnavailable = false;
        for (TimeZoneInfo tz : machineTz.values()) {
            if (tz == null) {
                return false;
            }
            if (tz.isDetected()) {
                return false;
            }
            if (!tz.commandChannelUnavailable) {
                return false;
            }
            hasUnavailable = true;
        }
        return hasUnavailable;
    }

    /**
     * Machines with a region name vote under "zone:<lowercased name>". The rest vote by normalized
     * offset. For example, two "Asia/Shanghai" machines and one name-less machine give count 2
     * against 1, totalDetected 3. Returns null when no machine has a usable name or offset.
     */
    private static BaselineTimezone resolveBaselineTimezone(Map<String, TimeZoneInfo> machineTz) {
        if (machineTz == null || machineTz.isEmpty()) {
            return null;
        }
        Map<String, BaselineTimezone> candidates = new LinkedHashMap<>();
        int totalDetected = 0;
        for (Map.Entry<String, TimeZoneInfo> entry : machineTz.entrySet()) {
            String ip = entry.getKey();
            TimeZoneInfo tz = entry.getValue();
            if (tz == null || !tz.isDetected()) {
                continue;
            }
            String zoneKey = normalizeZoneKey(tz.zoneName);
            String offset = normalizeOffset(tz.offset);
            if (StrUtil.isBlank(zoneKey) && StrUtil.isBlank(offset)) {
                continue;
            }
            totalDetected++;
            String key = StrUtil.isNotBlank(zoneKey) ? "zone:" + zoneKey : "offset:" + offset;
            BaselineTimezone candidate = candidates.get(key);
            if (candidate == null) {
                candidate = new BaselineTimezone(zoneKey, offset, ip);
                candidates.put(key, candidate);
            }
            candidate.count++;
        }
        BaselineTimezone selected = null;
        // LinkedHashMap keeps the order machines were inserted, so on a tie the bucket seen first
        // wins.
        for (BaselineTimezone candidate : candidates.values()) {
            candidate.totalDetected = totalDetected;
            // 多数派决策：优先票数更高，票数相同时保留第一个出现的候选
            if (selected == null || candidate.count > selected.count) {
                selected = candidate;
            }
        }
        return selected;
    }

    private static boolean matchesBaseline(TimeZoneInfo tz, String baselineZoneKey, String baselineOffset) {
        if (tz == null) {
            return false;
        }
        // 名称优先：双方都有地区名时按名称比较
        String zoneKey = normalizeZoneKey(tz.zoneName);
        if (StrUtil.isNotBlank(baselineZoneKey) && StrUtil.isNotBlank(zoneKey)) {
            return baselineZoneKey.equals(zoneKey);
        }
        // 若缺失名称，则按偏移比较
        return Objects.equals(baselineOffset, normalizeOffset(tz.offset));
    }

    /**
     * Names without "/" (such as "UTC" or "CST") give null, so those machines vote and compare by
     * offset instead.
     */
    private static String normalizeZoneKey(String zoneName) {
        if (StrUtil.isBlank(zoneName)) {
            return null;
        }
        if (zoneName.contains("/")) {
            return zoneName.trim().toLowerCase();
        }
        return null;
    }

    /**
     * Always returns a context and never null. A failure adds to issues and leaves
     * connectionCandidates empty. An unsupported DB type returns without adding any issue.
     */
    private static RuntimeTimezoneDbContext resolveRuntimeTimezoneDbContext() {
        RuntimeTimezoneDbContext context = new RuntimeTimezoneDbContext();
        RuntimeDbConfig config = readRuntimeDbConfig();
        if (config == null) {
            return context;
        }
        context.dbType = resolveDbTypeForTimezone(config.dbType, config.url, config.driver);
        if (StrUtil.isBlank(context.dbType)) {
            context.issues.add("无法识别数据库类型，无法检测数据库全局/会话时区");
            LoggerUtil.writeInfoLog("TimezoneCheck.DB: 无法识别数据库类型，dbType=" + config.dbType
                    + ", url.present=" + StrUtil.isNotBlank(config.url) + ", driver=" + config.driver);
            return context;
        }
        if (!isSupportedDbTimezoneType(context.dbType)) {
            LoggerUtil.writeInfoLog("TimezoneCheck.DB: 数据库类型不支持全局/会话时区检测，dbType=" + context.dbType);
            return context;
        }
        if (StrUtil.isBlank(config.url)) {
            context.issues.add("weaver.properties 中缺少 spring.datasource.url/commondb.spring.datasource.url 配置，无法检测数据库全局/会话时区");
            return context;
        }
        if (StrUtil.isBlank(config.username)) {
            context.issues.add("weaver.properties 中缺少 " + config.usernameKey + " 配置，无法建立数据库连接进行时区检测");
            return context;
        }
        // An explicitly configured driver, trimmed, takes priority over the one inferred from
        // dbType.
        String driver = StrUtil.isNotBlank(config.driver) ? config.driver.trim() : inferDriverForTimezoneDb(context.dbType);
        if (StrUtil.isBlank(driver)) {
            context.issues.add("weaver.properties 中缺少 " + config.driverKey + " 配置，无法建立数据库连接进行时区检测");
            return context;
        }

        List<String> dbHosts = parseJdbcHosts(config.url);
        try {
            // Loading the class lets a driver that registers itself in a static initializer be
            // found by DriverManager.
            Class.forName(driver);
        } catch (Exception e) {
            String detail = sanitizeDetail(e.getMessage());
            context.issues.add("数据库驱动加载失败: " + driver + ", " + StrUtil.emptyToDefault(detail, "未知错误"));
            LoggerUtil.writeErrorLog(e, "TimezoneCheck.DB: 加载数据库驱动失败，driver=" + driver);
            return context;
        }

        try {
            Connection connection = DriverManager.getConnection(config.url, config.username,
                    StrUtil.emptyToDefault(config.password, ""));
            // The connection is added to ownedConnections right after it opens, so close() still
            // covers it if building the candidate fails.
            context.ownedConnections.add(connection);
            // Readers of the candidate look up these exact keys. The address is the hosts joined
            // by "," or "" when there are none.
            Map<String, Object> candidate = new HashMap<>();
            candidate.put("connection", connection);
            candidate.put("address", CollUtil.isEmpty(dbHosts) ? "" : CollUtil.join(dbHosts, ","));
            candidate.put("hosts", dbHosts);
            candidate.put("label", config.urlKey);
            context.connectionCandidates.add(candidate);
            LoggerUtil.writeInfoLog("TimezoneCheck.DB: 已基于 weaver.properties 建立数据库连接，dbType=" + context.dbType
                    + ", urlKey=" + config.urlKey + ", address=" + formatAddressForLog((String) candidate.get("address")));
        } catch (Exception e) {
            String detail = sanitizeDetail(e.getMessage());
            context.issues.add(appendDbHosts("数据库连接建立失败，无法检测数据库全局/会话时区: "
                    + StrUtil.emptyToDefault(detail, "未知错误"), dbHosts));
            LoggerUtil.writeErrorLog(e, "TimezoneCheck.DB: 建立数据库连接失败，urlKey=" + config.urlKey);
        }
        return context;
    }

}
