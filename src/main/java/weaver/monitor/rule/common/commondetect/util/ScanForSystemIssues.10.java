package weaver.monitor.rule.common.commondetect.util;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.util.StrUtil;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import weaver.monitor.rule.common.util.LoggerUtil;

public class ScanForSystemIssues {
    /**
     * Holds one connection to check and what is shown for it in messages; a null connection is
     * allowed and makes the check skip it.
     */
    private static class DbConnContext {
        final Connection connection;
        final String address;
        final String label; // 展示给用户的连接名（优先），若无则用地址
        final List<String> hosts; // DB 主机列表，可能为空

        DbConnContext(Connection connection, String address, String label, List<String> hosts) {
            this.connection = connection;
            this.address = address;
            this.label = label;
            // Copies the host list so later changes to the caller's list don't show up here; null
            // becomes an immutable empty list.
            this.hosts = hosts == null ? Collections.emptyList() : new ArrayList<>(hosts);
        }

        boolean hasUsableConnection() {
            return connection != null;
        }

        /**
         * Picks the label first, then the address, then "未知", so messages always name something.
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

    private static class DbHostTz {
        String host;
        String zoneKey; // 如 Asia/Shanghai
        String offset; // 如 +08:00
    }

    public static class TimezoneDetectionOptions {
        private final boolean ignoreSystemTimezoneWhenHostMissing;

        private TimezoneDetectionOptions(boolean ignoreSystemTimezoneWhenHostMissing) {
            this.ignoreSystemTimezoneWhenHostMissing = ignoreSystemTimezoneWhenHostMissing;
        }

        /**
         * The default is false, so SYSTEM time zones whose host OS zone can't be resolved are
         * reported as errors.
         */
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

    private static class NormalizedTz {
        String region; // 典型形如 Asia/Shanghai 或 Etc/GMT...（如果能从IANA归一化）
        String offset; // 统一格式如 +08:00
        String errorMsg; // 非法时的描述

        boolean hasError() {
            return StrUtil.isNotBlank(errorMsg);
        }

        String display() {
            // Uses the region name first, then the offset, then an empty string, so it never
            // returns null.
            return StrUtil.isNotBlank(region) ? region : (offset == null ? "" : offset);
        }
    }

    /**
     * 判断多个库主机时区是否一致（以首个主机时区为基准）
     *
     * @param resolvedHosts DB 主机时区解析结果列表
     * @return true 表示多主机时区一致；false 表示存在不一致
     */
    private static boolean isSameDbHostTimezone(List<DbHostTz> resolvedHosts) {
        // 为空或者只有一个库，直接返回true
        if (CollUtil.isEmpty(resolvedHosts) || resolvedHosts.size() == 1) {
            return true;
        }
        final DbHostTz first = resolvedHosts.get(0);
        for (int i = 1; i < resolvedHosts.size(); i++) {
            final DbHostTz current = resolvedHosts.get(i);
            // 如果解析不一致，直接返回false.
            if (!sameDbHostTimezone(first, current)) {
                return false;
            }
        }
        // 走到这里说明没问题.
        return true;
    }

    /**
     * 比较两个库的时区是否一致。
     * 1. 两个库都有zoneKey则按zoneKey比较(忽略大小写).
     * 2. 一个为空则按offset比较.
     *
     * @param left  DB1的时区信息
     * @param right BD2的时区信息
     * @return DB1的时区跟BD2的时区是否一致:true 一致, false 不一致
     */
    private static boolean sameDbHostTimezone(DbHostTz left, DbHostTz right) {
        if (left == null || right == null) {
            return false;
        }
        // Zone names are compared only when both sides have one. Otherwise offsets are compared,
        // and two null offsets count as equal.
        if (StrUtil.isNotBlank(left.zoneKey) && StrUtil.isNotBlank(right.zoneKey)) {
            return left.zoneKey.equalsIgnoreCase(right.zoneKey);
        }
        return Objects.equals(left.offset, right.offset);
    }

    /**
     * Skips entries with no host. For example, two hosts give "db1=Asia/Shanghai, db2=+08:00", and
     * a host with neither zone nor offset shows "未知".
     */
    private static String formatDbHostTimezones(List<DbHostTz> resolvedHosts) {
        if (CollUtil.isEmpty(resolvedHosts)) {
            return "";
        }
        List<String> values = new ArrayList<>();
        for (DbHostTz hostTz : resolvedHosts) {
            if (hostTz == null || StrUtil.isBlank(hostTz.host)) {
                continue;
            }
            final String timezone = StrUtil.isNotBlank(hostTz.zoneKey) ? hostTz.zoneKey : hostTz.offset;
            values.add(hostTz.host + "=" + StrUtil.emptyToDefault(timezone, "未知"));
        }
        return CollUtil.join(values, ", ");
    }

    private static String concatBaseline(String baselineZoneKey, String baselineOffset) {
        final String baseline = StrUtil.isNotBlank(baselineZoneKey) ? baselineZoneKey : baselineOffset;
        // The leading ", " lets this be appended straight onto an error message.
        return ", 基线=" + baseline;
    }

    /**
     * 从JDBC URL中尽可能提取主机列表（支持多主机以逗号分隔，支持 IPv6 [addr]，忽略端口，忽略用户信息）
     */
    private static List<String> parseJdbcHosts(String url) {
        try {
            String s = url.trim();
            int idx = s.indexOf("://");
            if (idx < 0) {
                return new ArrayList<>();
            }
            String rest = s.substring(idx + 3);
            int slash = rest.indexOf('/');
            int q = rest.indexOf('?');
            // The host section ends at the first '/' or '?', whichever comes first, or at the end
            // of the string.
            int end = -1;
            if (slash >= 0 && q >= 0) {
                end = Math.min(slash, q);
            } else if (slash >= 0) {
                end = slash;
            } else if (q >= 0) {
                end = q;
            } else {
                end = rest.length();
            }
            String hostPorts = rest.substring(0, end);
            // 去除可能的 user:pass@ 前缀
            int at = hostPorts.lastIndexOf('@');
            if (at >= 0) {
                hostPorts = hostPorts.substring(at + 1);
            }
            // 以逗号分割多主机
            String[] parts = hostPorts.split(",");
            List<String> hosts = new ArrayList<>();
            for (String p : parts) {
                String hp = p.trim();
                if (hp.isEmpty()) {
                    continue;
                }
                // IPv6 形式 [addr]:port
                if (hp.startsWith("[")) {
                    int r = hp.indexOf(']');
                    // "[]" gives r == 1 and is dropped.
                    if (r > 1) {
                        hosts.add(hp.substring(1, r));
                    }
                } else {
                    int colon = hp.indexOf(':');
                    hosts.add(colon > 0 ? hp.substring(0, colon) : hp);
                }
            }
            return hosts;
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }

    private static boolean looksLikeIp(String host) {
        if (StrUtil.isBlank(host)) {
            return false;
        }
        String h = host.trim();
        // 简化判断：含冒号视作IPv6，否则按IPv4格式校验
        if (h.contains(":")) {
            return h.contains(":");
        }
        return h.matches("^(25[0-5]|2[0-4]\\d|[01]?\\d?\\d)(\\.(25[0-5]|2[0-4]\\d|[01]?\\d?\\d)){3}$");
    }

    /**
     * 负责具体的数据库时区检测逻辑，包括全局时区和会话时区
     */
    private static void validateDatabaseTimezone(List<String> errorInfos, String baselineZoneKey, String baselineOffset, String dbTypeLower, String jdbcUrl,
                                                 DbConnContext dbConnContext, TimezoneDetectionOptions options) {
        final String connLabel = dbConnContext != null ? dbConnContext.displayLabel() : "未知连接";
        LoggerUtil.writeInfoLog("TimezoneCheck.DB: 开始针对连接=" + connLabel + " 进行数据库时区检测");
        // The type must already be lower case and match exactly. Other types return without adding
        // any error.
        if (!("mysql".equals(dbTypeLower) || "ob".equals(dbTypeLower) || "pg".equals(dbTypeLower) || "postgre".equals(dbTypeLower))) {
            LoggerUtil.writeInfoLog("TimezoneCheck.DB: 非受支持数据库类型，已跳过数据库时区检测, dbType=" + dbTypeLower);
            return;
        }
        Connection conn = dbConnContext != null ? dbConnContext.connection : null;
        if (conn == null) {
            LoggerUtil.writeInfoLog("TimezoneCheck.DB: 未提供可用数据库连接，已跳过数据库时区检测, connLabel=" + connLabel);
            return;
        }
        try {
            String pgSessionOffset = null;
            // DB host 时区
            final DbHostTz dbHostTz = resolveDbHostTimezone(jdbcUrl, dbConnContext, errorInfos);
            // A null options object is treated the same as the default: warnings are reported.
            final boolean ignoreSystemHostMissing = options != null && options.ignoreSystemTimezoneWhenHostMissing();
            if (dbHostTz != null) {
                LoggerUtil.writeInfoLog("TimezoneCheck.DBHost: host=" + dbHostTz.host + ", zone=" + (dbHostTz.zoneKey == null ? "" : dbHostTz.zoneKey) + ", offset=" + (dbHostTz.offset == null ? "" : dbHostTz.offset));
            } else {
                LoggerUtil.writeInfoLog("TimezoneCheck.DBHost: 未能解析DB主机或未找到对应代理节点，降级使用应用服务器基线");
            }
            String globalTz = null;
            String sessionTz = null;
            if ("mysql".equals(dbTypeLower) || "ob".equals(dbTypeLower)) {
                globalTz = querySingleString(conn, "SELECT @@global.time_zone");
                sessionTz = querySingleString(conn, "SELECT @@session.time_zone");
                final boolean globalSystem = StrUtil.equalsIgnoreCase("SYSTEM", globalTz);
                final boolean sessionSystem = StrUtil.equalsIgnoreCase("SYSTEM", sessionTz);
                String currentOffset = null;
                // The offset is queried only when there is no host zone and at least one value is
                // SYSTEM, to avoid an extra query otherwise.
                if ((globalSystem || sessionSystem) && dbHostTz == null) {
                    // 未解析出DB主机时区时，通过数据库当前时间推导偏移
                    currentOffset = queryMysqlCurrentOffset(conn);
                }
                // A global SYSTEM value is resolved in this order: DB host OS zone, then the
                // offset derived from NOW() (used only when the session is also SYSTEM), then the
                // app baseline.
                if (globalSystem) {
                    if (dbHostTz != null && (StrUtil.isNotBlank(dbHostTz.zoneKey) || StrUtil.isNotBlank(dbHostTz.offset))) {
                        globalTz = StrUtil.isNotBlank(dbHostTz.zoneKey) ? dbHostTz.zoneKey : dbHostTz.offset;
                        LoggerUtil.writeInfoLog("TimezoneCheck.DB(MySQL/OB): global is SYSTEM, using DB host baseline=" + globalTz);
                    } else if (sessionSystem && StrUtil.isNotBlank(currentOffset)) {
                        globalTz = currentOffset;
                        LoggerUtil.writeInfoLog("TimezoneCheck.DB(MySQL/OB): global is SYSTEM, using DB current offset=" + globalTz);
                    } else {
                        // Falling back to the baseline makes the later comparison pass
                        // automatically, so a separate message records that the value is not
                        // really known.
                        globalTz = StrUtil.isNotBlank(baselineZoneKey) ? baselineZoneKey : baselineOffset;
                        LoggerUtil.writeInfoLog("TimezoneCheck.DB(MySQL/OB): global is SYSTEM, fallback to app baseline=" + globalTz);
                        if (ignoreSystemHostMissing) {
                            LoggerUtil.writeInfoLog("TimezoneCheck.DB(MySQL/OB): 根据配置忽略未解析DB主机OS时区的全局SYSTEM告警");
                        } else {
                            errorInfos.add(appendConnLabel("数据库全局时区为SYSTEM，但未能解析DB主机OS时区，已降级为应用服务器基线进行比对", dbConnContext));
                        }
                    }
                }
                if (sessionSystem) {
                    if (dbHostTz != null && (StrUtil.isNotBlank(dbHostTz.zoneKey) || StrUtil.isNotBlank(dbHostTz.offset))) {
                        sessionTz = StrUtil.isNotBlank(dbHostTz.zoneKey) ? dbHostTz.zoneKey : dbHostTz.offset;
                        LoggerUtil.writeInfoLog("TimezoneCheck.DB(MySQL/OB): session is SYSTEM, using DB host baseline=" + sessionTz);
                    } else if (StrUtil.isNotBlank(currentOffset)) {
                        sessionTz = currentOffset;
                        LoggerUtil.writeInfoLog("TimezoneCheck.DB(MySQL/OB): session is SYSTEM, using DB current offset=" + sessionTz);
                    } else {
                        sessionTz = StrUtil.isNotBlank(baselineZoneKey) ? baselineZoneKey : baselineOffset;
                        LoggerUtil.writeInfoLog("TimezoneCheck.DB(MySQL/OB): session is SYSTEM, fallback to app baseline=" + sessionTz);
                        if (ignoreSystemHostMissing) {
                            LoggerUtil.writeInfoLog("TimezoneCheck.DB(MySQL/OB): 根据配置忽略未解析DB主机OS时区的会话SYSTEM告警");
                        } else {
                            errorInfos.add(appendConnLabel("数据库会话时区为SYSTEM，但未能解析DB主机OS时区，已降级为应用服务器基线进行比对", dbConnContext));
                        }
                    }
                }
                LoggerUtil.writeInfoLog("TimezoneCheck.DB(MySQL/OB): globalRaw=" + globalTz + ", sessionRaw=" + sessionTz);
            } else if ("pg".equals(dbTypeLower) || "postgre".equals(dbTypeLower)) {
                globalTz = querySingleString(conn, "SELECT setting FROM pg_settings WHERE name='TimeZone'");
                sessionTz = querySingleString(conn, "SHOW TimeZone");
                LoggerUtil.writeInfoLog("TimezoneCheck.DB(PG): globalRaw=" + globalTz + ", sessionRaw=" + sessionTz);
                // 查询pg时区偏移量
                String sec = querySingleString(conn, "SELECT EXTRACT(timezone FROM now())");
                if (StrUtil.isNotBlank(sec)) {
                    String off = secondsToOffset(sec);
                    if (StrUtil.isNotBlank(off)) {
                        LoggerUtil.writeInfoLog("TimezoneCheck.DB(PG): sessionOffset=" + off);
                        pgSessionOffset = off;
                    }
                }
            }
            // 检验全局时区
            if (StrUtil.isBlank(globalTz)) {
                errorInfos.add(appendConnLabel("数据库全局时区获取为空", dbConnContext));
            } else {
                NormalizedTz n = normalizeTzString(globalTz);
                LoggerUtil.writeInfoLog("TimezoneCheck.DB: globalNorm=" + n.display());
                if (n.hasError()) {
                    // For PG, a name that can't be recognized is judged by the numeric offset
                    // instead of being reported as illegal.
                    if (("pg".equals(dbTypeLower) || "postgre".equals(dbTypeLower)) && StrUtil.isNotBlank(pgSessionOffset)) {
                        NormalizedTz n2 = new NormalizedTz();
                        n2.offset = pgSessionOffset;
                        if (!matchesBaseline(n2, baselineZoneKey, baselineOffset)) {
                            errorInfos.add(appendConnLabel("数据库全局时区无法识别，且与服务器时区偏移不一致: 当前偏移=" + n2.display() + concatBaseline(baselineZoneKey, baselineOffset), dbConnContext));
                        }
                    } else {
                        errorInfos.add(appendConnLabel("数据库全局时区非法: " + n.errorMsg + ", 原始值=" + globalTz, dbConnContext));
                    }
                }
                boolean match = matchesBaseline(n, baselineZoneKey, baselineOffset);
                LoggerUtil.writeInfoLog("TimezoneCheck.DB: global compare result=" + match + ", withBaseline=" + (StrUtil.isNotBlank(baselineZoneKey) ? baselineZoneKey : baselineOffset));
                if (!match) {
                    errorInfos.add(appendConnLabel("数据库全局时区与服务器时区不一致: 当前=" + n.display() + concatBaseline(baselineZoneKey, baselineOffset), dbConnContext));
                }
            }
            // 检验会话时区
            if (StrUtil.isBlank(sessionTz)) {
                errorInfos.add(appendConnLabel("数据库会话时区获取为空", dbConnContext));
            } else {
                NormalizedTz n = normalizeTzString(sessionTz);
                LoggerUtil.writeInfoLog("TimezoneCheck.DB: sessionNorm=" + n.display());
                if (n.hasError()) {
                    if (("pg".equals(dbTypeLower) || "postgre".equals(dbTypeLower)) && StrUtil.isNotBlank(pgSessionOffset)) {
                        NormalizedTz n2 = new NormalizedTz();
                        n2.offset = pgSessionOffset;
                        if (!matchesBaseline(n2, baselineZoneKey, baselineOffset)) {
                            errorInfos.add(appendConnLabel("数据库会话时区无法识别，且与服务器时区偏移不一致: 当前偏移=" + n2.display() + concatBaseline(baselineZoneKey, baselineOffset), dbConnContext));
                        }
                    } else {
                        errorInfos.add(appendConnLabel("数据库会话时区非法: " + n.errorMsg + ", 原始值=" + sessionTz, dbConnContext));
                    }
                }
                boolean matchSess = matchesBaseline(n, baselineZoneKey, baselineOffset);
                LoggerUtil.writeInfoLog("TimezoneCheck.DB: session compare result=" + matchSess + ", withBaseline=" + (StrUtil.isNotBlank(baselineZoneKey) ? baselineZoneKey : baselineOffset));
                if (!matchSess) {
                    errorInfos.add(appendConnLabel("数据库会话时区与服务器时区不一致: 当前=" + n.display() + concatBaseline(baselineZoneKey, baselineOffset), dbConnContext));
                }
            }
            // Each value is normalized again here, so a global and session pair is compared even
            // when both also differ from the baseline.
            if (StrUtil.isNotBlank(globalTz) && StrUtil.isNotBlank(sessionTz)) {
                NormalizedTz g = normalizeTzString(globalTz);
                NormalizedTz s = normalizeTzString(sessionTz);
                if (!normalizedEquals(g, s)) {
                    errorInfos.add(appendConnLabel("数据库全局时区与会话时区不一致: 全局=" + g.display() + ", 会话=" + s.display(), dbConnContext));
                }
            }
        } catch (Exception e) {
            LoggerUtil.writeErrorLog(e, "数据库时区检测异常");
            errorInfos.add(appendConnLabel("数据库时区检测异常: " + e.getMessage(), dbConnContext));
        }
    }

    private static String queryMysqlCurrentOffset(Connection conn) {
        // For example, a database whose NOW() is eight hours ahead of UTC returns 28800. Null is
        // returned when no offset can be derived.
        String seconds = querySingleString(conn, "SELECT TIMESTAMPDIFF(SECOND, UTC_TIMESTAMP(), NOW())");
        String offset = secondsToOffset(seconds);
        if (StrUtil.isNotBlank(offset)) {
            LoggerUtil.writeInfoLog("TimezoneCheck.DB(MySQL/OB): current offset inferred by NOW/UTC_TIMESTAMP=" + offset);
            return offset;
        }
        LoggerUtil.writeInfoLog("TimezoneCheck.DB(MySQL/OB): 未能通过 NOW/UTC_TIMESTAMP 推导数据库当前时区偏移");
        return null;
    }

}
