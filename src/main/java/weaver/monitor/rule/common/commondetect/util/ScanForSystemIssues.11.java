package weaver.monitor.rule.common.commondetect.util;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.util.StrUtil;

import java.net.URLDecoder;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import weaver.monitor.rule.common.ui.util.NacosUtil;
import weaver.monitor.rule.common.util.LoggerUtil;

/**
 * 系统运行时隐患扫描规则（系统时区一致性用）
 */
public class ScanForSystemIssues {
        /**
         * 将秒级偏移转为 ±HH:MM。
         * 例如: -28800 -> -08:00, 19800 -> +05:30
         */
        private static String secondsToOffset(String secondsStr) {
            try {
                double secD = Double.parseDouble(secondsStr.trim());
                // The value is rounded to the nearest minute, so fractional input works: 19800.0 s
                // gives 330 min, which prints as +05:30. Anything that rounds to 0 minutes, even a
                // small negative value, prints "+00:00". Null or non-numeric input returns null.
                int totalMinutes = (int) Math.round(secD / 60.0);
                int sign = totalMinutes >= 0 ? 1 : -1;
                int minutes = Math.abs(totalMinutes);
                int hh = minutes / 60;
                int mm = minutes % 60;
                String hhs = (hh < 10 ? "0" : "") + hh;
                String mms = (mm < 10 ? "0" : "") + mm;
                return (sign < 0 ? "-" : "+") + hhs + ":" + mms;
            } catch (Exception ignore) {
                return null;
            }
        }
        /**
         * 规范化时区字符串，转换为区域名或偏移量。
         * 规则：
         * - 区域名现在只支持IANA格式
         * - 支持 ZoneId，如 "Asia/Shanghai"
         * - GMT/+hh/±hhmm 转为偏移量，如 "+08:00"
         * - 不允许 UTC±H 格式及 Etc/GMT-H 格式
         */
        private static NormalizedTz normalizeTzString(String raw) {
            NormalizedTz n = new NormalizedTz();
            if (StrUtil.isBlank(raw)) {
                n.errorMsg = "值为空";
                return n;
            }
            String s = raw.trim();
            try {
                // URLDecoder turns a literal '+' into a space, so "+08:00" arrives as " 08:00" and
                // "GMT+8" as "GMT 8". The trim and the unsigned-means-plus rule in normalizeOffset
                // keep both positive, and '-' passes decoding unchanged. A malformed escape leaves
                // the text undecoded.
                s = URLDecoder.decode(s, "UTF-8");
            } catch (Exception ignore) {}
            String lower = s.toLowerCase();
            // 将常见别名/公认写法映射到标准 IANA：
            // 1) PRC → Asia/Shanghai
            // 2) Asia/Calcutta → Asia/Kolkata
            // 映射表：别名/公认写法 → 标准键
            Map<String, String> tzAlias = new HashMap<>();
            tzAlias.put("prc", "Asia/Shanghai");
            tzAlias.put("hongkong", "Asia/Hong_Kong");
            tzAlias.put("roc", "Asia/Taipei");
            tzAlias.put("japan", "Asia/Tokyo");
            tzAlias.put("zulu", "UTC");
            tzAlias.put("uct", "UTC");
            tzAlias.put("gmt0", "UTC");
            tzAlias.put("greenwich", "UTC");
            tzAlias.put("universal", "UTC");
            // Aliases are resolved before the rejection checks, so "zulu", "uct", "greenwich" and
            // the others reach the "utc" branch below as +00:00.
            if (tzAlias.containsKey(lower)) {
                String mapped = tzAlias.get(lower);
                LoggerUtil.writeInfoLog("TimezoneCheck.Normalize: alias '" + s + "' -> '" + mapped + "'");
                s = mapped;
                lower = s.toLowerCase();
            }
            if ("asia/calcutta".equals(lower)) {
                LoggerUtil.writeInfoLog("TimezoneCheck.Normalize: alias 'Asia/Calcutta' -> 'Asia/Kolkata'");
                s = "Asia/Kolkata";
                lower = s.toLowerCase();
            }
            // 不允许 UTC±H 格式（统一按IANA处理）
            if (lower.startsWith("utc+") || lower.startsWith("utc-")) {
                n.errorMsg = "不允许UTC±H格式";
                return n;
            }

            // 不允许 Etc/GMT-H 格式（符号方向相反）
            if (lower.startsWith("etc/gmt-")) {
                n.errorMsg = "不允许Etc/GMT-形式（符号方向相反）";
                return n;

            }

            // 不允许歧义缩写 CST
            if ("cst".equalsIgnoreCase(s)) {
                n.errorMsg = "不允许使用歧义缩写CST";
                return n;
            }

            // 别名映射（已提前处理 PRC / Asia/Calcutta）
            if ("prc".equalsIgnoreCase(s)) {
                s = "Asia/Shanghai";
                lower = s.toLowerCase();
            }

            // 检查是否为 IANA 区域名
            // 不进行额外别名映射（仅做大小写归一化）
            if (lower.contains("/")) {
                // Regions are kept lowercased so they compare with TimeZoneInfo.getConsistencyKey.
                // Only the four listed China zones get an offset. Any other region keeps a null
                // offset, so it never equals an offset-only value such as "+09:00".
                n.region = lower;
                // 尝试设置偏移量
                if ("asia/shanghai".equals(n.region) || "asia/chongqing".equals(n.region) || "asia/urumqi".equals(n.region) || "asia/harbin".equals(n.region)) {
                    n.offset = "+08:00";
                }
                return n;
            }

            // 处理 GMT±H、+hh:mm、±hhmm 等偏移量格式
            if (lower.startsWith("gmt")) {
                // Bare "GMT" leaves an empty remainder and ends as a parse error. "gmt0" has
                // already become UTC through the alias table.
                String remain = s.substring(3); // 去掉 GMT
                String off = normalizeOffset(remain);
                if (off == null) {
                    n.errorMsg = "GMT偏移解析失败: " + s;
                    return n;
                }
                n.offset = off;
                return n;
            }

            // 处理 +08:00 / -05:00 / +0530 等直接偏移
            String off = normalizeOffset(s);
            if (off != null) {
                n.offset = off;
                return n;
            }

            // UTC 视为 +00:00
            if ("utc".equalsIgnoreCase(s)) {
                n.offset = "+00:00";
                return n;
            }

            // SYSTEM 不可判断（提示模糊）
            if ("system".equalsIgnoreCase(s)) {
                n.errorMsg = "SYSTEM 值不可直接比对，请改为明确时区";
                return n;
            }

            n.errorMsg = "无法识别的时区值: " + s;
            return n;
        }

        /**
         * Returns the trimmed first column of the first row, or null for no row, an SQL NULL or
         * any error. The statement and result set are closed here. The connection stays open and
         * belongs to the caller.
         */
        private static String querySingleString(java.sql.Connection conn, String sql) {
            java.sql.ResultSet rs = null; java.sql.Statement st = null;
            try {
                st = conn.createStatement();
                // A driver that rejects a query timeout is tolerated, and the query then runs
                // without one.
                try { st.setQueryTimeout(5); } catch (Exception ignore) {}
                rs = st.executeQuery(sql);
                if (rs.next()) {
                    String v = rs.getString(1);
                    return v == null ? null : v.trim();
                }
            } catch (Exception ignore) {
            } finally {
                try { if (rs != null) rs.close(); } catch (Exception ignore) {}
                try { if (st != null) st.close(); } catch (Exception ignore) {}
            }
            return null;
        }

        private static boolean normalizedEquals(NormalizedTz a, NormalizedTz b) {
            if (a == null || b == null) return false;
            if (StrUtil.isNotBlank(a.region) && StrUtil.isNotBlank(b.region)) {
                return a.region.equalsIgnoreCase(b.region);
            }
            // When either side lacks a region, the offsets decide, and two null offsets count as
            // equal.
            return java.util.Objects.equals(a.offset, b.offset);
        }

        private static boolean matchesBaseline(NormalizedTz n, String baselineZoneKey, String baselineOffset) {
            if (n == null) return false;
            if (StrUtil.isNotBlank(baselineZoneKey) && StrUtil.isNotBlank(n.region)
                    && baselineZoneKey.equalsIgnoreCase(n.region)) {
                return true;
            }
            // Same rule as normalizedEquals: without a region match the offsets decide, and null
            // equals null.
            return java.util.Objects.equals(baselineOffset, n.offset);
        }

        /**
         * 将偏移值规范化为 ±HH:MM 格式
         * 支持格式：+8:00 → +08:00 / +8 → +08:00 / +0530 → +05:30 / -05:30 → -05:30
         */
        private static String normalizeOffset(String raw) {
            if (StrUtil.isBlank(raw)) return null;
            String s = raw.trim();
            // 宽松匹配 [+-]H[:MM] 或 [+-]HHMM
            Pattern p = Pattern.compile("^([+-]?)(\\d{1,2})(:?)(\\d{0,2})$");
            // The regex caps hours at two digits, so "+0530" splits into hours "05" and minutes
            // "30". "8" gives "+08:00" and "-5:30" gives "-05:30". A single minute digit is
            // left-padded, so "+5:3" gives "+05:03". Hours are not range-checked.
            Matcher m = p.matcher(s.replace(" ", ""));
            if (m.find()) {
                String sign = m.group(1);
                String hh = m.group(2);
                String colon = m.group(3);
                String mm = m.group(4);
                if (StrUtil.isBlank(sign)) sign = s.startsWith("-") ? "-" : "+"; // 无符号按 +
                if (StrUtil.isBlank(mm)) {
                    // 可能是 +8 或 +0530 形式
                    if (":".equals(colon)) {
                        mm = "00"; // +8:00 的情况
                    } else if (hh.length() > 2) {
                        // +0530
                        mm = hh.substring(hh.length() - 2);
                        hh = hh.substring(0, hh.length() - 2);
                    } else {
                        // +8
                        mm = "00";
                    }
                }
                // 规范补零
                if (hh.length() == 1) hh = "0" + hh;
                if (mm.length() == 1) mm = "0" + mm;
                return ("-".equals(sign) ? "-" : "+") + hh + ":" + mm;
            }
            // 已经规范格式
            if (s.matches("^[+-]\\d{2}:\\d{2}$")) return s;
            return null;
        }

        /**
         * 从 DB URL 提取 servertimezone 参数值（若无返回 null）。
         */
        private static String extractServerTimezone(String url) {
            if (StrUtil.isBlank(url)) return null;
            try {
                String u = url;
                // 查询参数位置
                int q = u.indexOf('?');
                if (q < 0) return null;
                // Only the text after the first '?' is scanned, split on '&' or ';'. The key match
                // ignores case and the first hit wins. The value comes back still URL-encoded:
                // "serverTimezone=Asia%2FShanghai" yields "Asia%2FShanghai". A key that is present
                // with an empty value returns "".
                String qs = u.substring(q + 1);
                String[] parts = qs.split("[&;]");
                for (String p : parts) {
                    String[] kv = p.split("=", 2);
                    if (kv.length == 2) {
                        if ("servertimezone".equalsIgnoreCase(kv[0].trim())) {
                            return kv[1].trim();
                        }
                    }
                }
            } catch (Exception ignore) {}
            return null;
        }

        /**
         * 解析 ${key} 或 ${key:default} 形式的引用：从指定 DataId 读取 key 对应的配置值。
         * 若输入不是引用语法或为 ${env.*} 引用，原样返回。
         * 若读取到的值为空，原样返回；读取失败时返回 null。
         * 引用语法内部仅允许单层展开，不递归解析。
         */
        private static String resolveInnerRef(String dataId, String raw) {
            if (StrUtil.isBlank(raw)) return raw;
            String s = raw.trim();
            if (s.startsWith("${") && s.endsWith("}")) {
                // 若为 ${env.xxx} 引用，原样返回
                if (s.startsWith("${env.")) return raw;
                try {
                    // 简单解析 ${...} 或 ${...:default}
                    String inner = s.substring(2, s.length() - 1);
                    // Only the part before the first ':' is looked up, so the default in
                    // "${tz:UTC}" is never used. A blank lookup returns the reference text
                    // untouched and a failed lookup returns null, so callers can tell the two
                    // apart.
                    String key = inner.split(":", 2)[0];
                    if (StrUtil.isBlank(key)) return raw;
                    String v = NacosUtil.getSingleConfigByDataIdOrThrow(dataId, key);
                    return StrUtil.isBlank(v) ? raw : v;
                } catch (Exception e) {
                    LoggerUtil.writeErrorLog(e, "TimezoneCheck.Config: 读取Nacos引用配置失败，dataId=" + dataId + ", raw=" + raw);
                    return null;
                }
            }
            return raw;
        }

        private static class TimeZoneInfo {
            String zoneName;   // e.g. Asia/Shanghai
            String offset;     // e.g. +08:00
            String abbr;       // e.g. CST
            Boolean dstActive; // null表示未知
            String source;     // 采集来源
            List<String> configIssues = new ArrayList<>();
            boolean commandChannelUnavailable;
            String commandChannelUnavailableReason;

            boolean isDetected() {
                // Any one of name, offset or abbreviation counts as detected.
                return StrUtil.isNotBlank(zoneName) || StrUtil.isNotBlank(offset) || StrUtil.isNotBlank(abbr);
            }

            void markCommandChannelUnavailable(String reason) {
                commandChannelUnavailable = true;
                // Only the first reason is kept; later calls only set the flag.
                if (StrUtil.isBlank(commandChannelUnavailableReason)) {
                    commandChannelUnavailableReason = sanitizeDetail(reason);
                }
            }

            String humanReadable() {
                List<String> parts = new ArrayList<>();
                if (StrUtil.isNotBlank(zoneName)) parts.add(zoneName);
                if (StrUtil.isNotBlank(abbr)) parts.add(abbr);
                if (StrUtil.isNotBlank(offset)) parts.add(offset);
                if (StrUtil.isNotBlank(source)) parts.add("src=" + source);
                return CollUtil.join(parts, " ");
            }

            String getConsistencyKey() {
                // 优先使用IANA区域名
                if (StrUtil.isNotBlank(zoneName) && zoneName.contains("/")) return zoneName.toLowerCase();
                // 如果没有区域名，则返回偏移量作为备选
                if (StrUtil.isNotBlank(offset)) return offset;
                return null;
            }
        }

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

        private static class UbuntuTimezoneConfig {
            String localtimeZone;
            String timezoneFileZone;
            List<String> issues = new ArrayList<>();
        }

        private static class RuntimeTimezoneDbContext {
            String dbType = "";
            final List<Map<String, Object>> connectionCandidates = new ArrayList<>();
            final List<Connection> ownedConnections = new ArrayList<>();
            final List<String> issues = new ArrayList<>();

            void close() {
                // Only owned connections are closed; candidates are left alone. A failing close is
                // logged and the remaining connections are still closed.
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

        private static class DbConnContext {
            final Connection connection;
            final String address;
            final String label;
            final List<String> hosts;

            DbConnContext(Connection connection, String address, String label, List<String> hosts) {
                this.connection = connection;
                this.address = address;
                this.label = label;
                // The host list is copied, so the caller's later changes don't show here. Null
                // becomes an immutable empty list.
                this.hosts = hosts == null ? Collections.emptyList() : new ArrayList<>(hosts);
            }

            boolean hasUsableConnection() {
                return connection != null;
            }

            String displayLabel() {
                if (StrUtil.isNotBlank(label)) return label;
                if (StrUtil.isNotBlank(address)) return address;
                return "未知";
            }

            String displayDbHosts() {
                return ScanForSystemIssues.displayDbHosts(hosts);
            }
        }

        private static class ConfigFetchResult {
            final String dataId;
            final String key;
            final String value;
            final boolean missing;
            final String errorMsg;
            final boolean configUnavailable;

            private ConfigFetchResult(String dataId, String key, String value, boolean missing, String errorMsg, boolean configUnavailable) {
                this.dataId = dataId;
                this.key = key;
                this.value = value;
                this.missing = missing;
                this.errorMsg = errorMsg;
                this.configUnavailable = configUnavailable;
            }

            static ConfigFetchResult missing(String dataId, String key) {
                return new ConfigFetchResult(dataId, key, null, true, null, false);
            }

            static ConfigFetchResult failed(String dataId, String key, String errorMsg) {
                // A failed fetch is also flagged as missing, so code that checks only missing
                // treats failures as absent. fetchFailed and configUnavailable tell the two cases
                // apart.
                return new ConfigFetchResult(dataId, key, null, true, errorMsg, true);
            }

            static ConfigFetchResult of(String dataId, String key, String value) {
                return new ConfigFetchResult(dataId, key, value, false, null, false);
            }

            boolean fetchFailed() {
                return StrUtil.isNotBlank(errorMsg);
            }

            boolean configUnavailable() {
                return configUnavailable;
            }
        }

        private static class DbHostTz {
            String host; String zoneKey; String offset;
        }

        /**
         * 时区检测扫描选项，用于表达是否采用系统默认时区作为判定依据。
         */
        public static class TimezoneDetectionOptions {
            private final boolean ignoreSystemTimezoneWhenHostMissing;

            private TimezoneDetectionOptions(boolean ignoreSystemTimezoneWhenHostMissing) {
                this.ignoreSystemTimezoneWhenHostMissing = ignoreSystemTimezoneWhenHostMissing;
            }

            /**
             * 默认选项（不忽略系统时区，即采用默认时区参与判定）。
             *
             * @return 默认选项
             */
            public static TimezoneDetectionOptions defaultOptions() {
                return new TimezoneDetectionOptions(false);
            }

            /**
             * 创建时区检测选项。
             *
             * @param ignoreSystemTimezoneWhenHostMissing 主机信息缺失时是否忽略系统时区
             * @return 时区检测选项
             */
            public static TimezoneDetectionOptions create(boolean ignoreSystemTimezoneWhenHostMissing) {
                return new TimezoneDetectionOptions(ignoreSystemTimezoneWhenHostMissing);
            }

            /**
             * 是否在主机信息缺失时忽略系统时区作为判定依据。
             *
             * @return true 忽略系统时区；false 采用默认时区参与判定
             */
            public boolean ignoreSystemTimezoneWhenHostMissing() {
                return ignoreSystemTimezoneWhenHostMissing;
            }
        }

        private static class NormalizedTz {
            String region;  // 区域名，如 Asia/Shanghai
            String offset;  // 偏移量，如 +08:00
            String errorMsg;// 错误信息

            boolean hasError() { return StrUtil.isNotBlank(errorMsg); }

            String display() {
                // The region is preferred, then the offset. A value that holds only an error shows
                // as "".
                return StrUtil.isNotBlank(region) ? region : (offset == null ? "" : offset);
            }
        }
}
