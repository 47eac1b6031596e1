package weaver.monitor.rule.common.commondetect.util;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.util.ArrayUtil;
import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.entity.ServerDetInfo;
import weaver.monitor.rule.common.ui.util.NacosUtil;
import weaver.monitor.rule.common.util.LoggerUtil;

public class ScanForSystemIssues {

    private static class DbConnContext {
        final Connection connection;
        final String address;
        final String label;
        final List<String> hosts;

        DbConnContext(Connection connection, String address, String label, List<String> hosts) {
            this.connection = connection;
            this.address = address;
            this.label = label;
            // Copies the list so later changes by the caller are not seen. A null list becomes an
            // empty, unmodifiable list.
            this.hosts = hosts == null ? Collections.emptyList() : new ArrayList<>(hosts);
        }

        boolean hasUsableConnection() {
            return connection != null;
        }

        /**
         * Prefers the label, then the address, and falls back to "未知" when both are blank.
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
        String zoneKey;
        String offset;
    }

    /**
     * 时区检测选项
     */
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

    private static class NormalizedTz {
        String region;
        String offset;
        String errorMsg;

        boolean hasError() {
            return StrUtil.isNotBlank(errorMsg);
        }

        String display() {
            // Prefers the region name. Without one it shows the offset, and an empty string when
            // neither is set.
            return StrUtil.isNotBlank(region) ? region : (offset == null ? "" : offset);
        }
    }

    /**
     * 在远程主机上依次执行检测命令，所有命令均未检测到工具时记录错误信息
     */
    private static void checkRemoteToolInstallation(List<String> cmdList, String toolName, String errorMsg, String ip, List<ServerDetInfo> serverDetInfos) {
        // Counts the commands that did not confirm the tool. A confirming command breaks out
        // before the increment, so the error is recorded only when every command fails or throws.
        // An empty list also records the error, because 0 equals the list size.
        int count = 0;
        for (String cmd : cmdList) {
            try {
                Map<String, Object> params = new HashMap<>();
                params.put("command", cmd);
                // Both timeouts are 3600000 ms, which is one hour per command, so a slow agent can
                // hold this loop for a long time.
                String resp = HttpClient.doPostSecurity("execSystemCommand", "e-monitor-robot-server", ip, params, 3600000, 3600000);
                // A blank reply is thrown and swallowed by the catch below, so an unreachable
                // agent counts the same as a missing tool.
                if (StringUtils.isBlank(resp)) throw new RuntimeException(ip + "代理连通异常");
                JSONObject result = JSON.parseObject(resp);
                List<String> lines = result.getJSONArray("data").toJavaList(String.class);
                // The output lines are joined with spaces, trimmed and lower-cased before the
                // check. A reply without a "data" array fails here and also counts as a miss.
                String str = ArrayUtil.join(lines.toArray(), " ").trim().toLowerCase();
                if(isValidCommandOutput(str,toolName)) break;
            } catch (Exception e) {}
            count += 1;
        }
        if(count == cmdList.size())
            serverDetInfos.add(ServerDetInfo.builder().ip(ip).msg(errorMsg).build());
    }

    private static ConfigFetchResult fetchConfigValue(String dataId, String key) {
        return fetchConfigValue(dataId, key, false);
    }

    /**
     * 读取可选 Nacos 配置项。
     *
     * <p>对于 weaver-data-search-service.properties 这类非核心配置文件，
     * 配置文件不存在时仅记录日志并跳过该项检测。</p>
     */
    private static ConfigFetchResult fetchOptionalConfigValue(String dataId, String key) {
        return fetchConfigValue(dataId, key, true);
    }

    /**
     * Every outcome returns a result instead of throwing. A thrown read becomes "failed", and a
     * null value becomes "missing". The optional flag only changes the log wording, not the
     * result.
     */
    private static ConfigFetchResult fetchConfigValue(String dataId, String key, boolean optionalConfigFile) {
        String value = null;
        try {
            value = NacosUtil.getSingleConfigByDataIdOrThrow(dataId, key);
        } catch (Exception e) {
            String detail = sanitizeDetail(e.getMessage());
            // Known "not found" style messages are logged at info level. Any other failure is
            // logged as an error with the stack trace.
            if (isMissingConfigException(detail)) {
                LoggerUtil.writeInfoLog("TimezoneCheck.Config: dataId=" + dataId + ", key=" + key
                        + (optionalConfigFile
                        ? " 可选配置文件未找到，跳过该项检测，detail="
                        : " 配置文件未生成或暂不可用，跳过该项检测，detail=")
                        + StrUtil.emptyToDefault(detail, "未知错误"));
            } else {
                LoggerUtil.writeErrorLog(e, "TimezoneCheck.Config: 读取Nacos配置失败，dataId=" + dataId + ", key=" + key);
            }
            return ConfigFetchResult.failed(dataId, key, detail);
        }
        if (value == null) {
            LoggerUtil.writeInfoLog("TimezoneCheck.Config: dataId=" + dataId + ", key=" + key + " 未找到，跳过该项检测");
            return ConfigFetchResult.missing(dataId, key);
        }
        return ConfigFetchResult.of(dataId, key, value);
    }

    /**
     * Classifies by substring only, so these markers depend on the message text NacosUtil
     * produces. A blank message never counts as missing.
     */
    private static boolean isMissingConfigException(String detail) {
        if (StrUtil.isBlank(detail)) {
            return false;
        }
        String lower = detail.toLowerCase();
        return lower.contains("不存在")
                || lower.contains("not found")
                || lower.contains("file not found")
                || lower.contains("无法获取服务");
    }

    private static void validateAppAndDbTimezone(List<String> errorInfos,
                                                 String baselineZoneKey,
                                                 String baselineOffset,
                                                 String dbType,
                                                 List<DbConnContext> dbConnContexts,
                                                 TimezoneDetectionOptions options) {
        ConfigFetchResult weaverTzRes = fetchConfigValue("weaver.properties", "weaver.time-zone");
        ConfigFetchResult jacksonTzRes = fetchConfigValue("weaver.properties", "spring.jackson.time-zone");
        ConfigFetchResult jdbcPrimaryRes = fetchConfigValue("weaver.properties", "spring.datasource.url");
        ConfigFetchResult jdbcSecondaryRes = fetchConfigValue("weaver.properties", "commondb.spring.datasource.url");
        ConfigFetchResult dsTzRes = fetchOptionalConfigValue("weaver-data-search-service.properties", "weaver.datasearch.serverTimezone");

        String weaverTz = weaverTzRes.value;
        String jacksonTz = jacksonTzRes.value;
        // The secondary URL is used only when the primary value is null. A blank primary value is
        // kept and is reported as empty further down.
        String jdbcUrl = jdbcPrimaryRes.value != null ? jdbcPrimaryRes.value : jdbcSecondaryRes.value;
        boolean jdbcConfigUnavailable = hasConfigUnavailable(jdbcPrimaryRes, jdbcSecondaryRes);
        // Counts as "not generated yet" only when both keys are missing and neither read failed.
        boolean jdbcConfigMissing = jdbcPrimaryRes.missing && jdbcSecondaryRes.missing && !jdbcConfigUnavailable;
        String dbTypeLower = StrUtil.isBlank(dbType) ? "" : dbType.trim().toLowerCase();
        String dsTz = dsTzRes.value;
        boolean dsConfigMissing = dsTzRes.missing;

        // Unavailable is checked before missing. Only a present but blank value is reported as an
        // error for this key.
        if (weaverTzRes.configUnavailable()) {
            LoggerUtil.writeInfoLog("TimezoneCheck.Config: weaver.time-zone 配置暂不可用，跳过该项校验");
        } else if (weaverTzRes.missing) {
            LoggerUtil.writeInfoLog("TimezoneCheck.Config: 跳过 weaver.time-zone 校验（配置文件缺失或未拉取）");
        } else if (StrUtil.isBlank(weaverTz)) {
            errorInfos.add("weaver.properties 中缺少 weaver.time-zone 配置");
            LoggerUtil.writeInfoLog("TimezoneCheck.Config: 缺少 weaver.time-zone");
        } else {
            NormalizedTz n = normalizeTzString(weaverTz);
            LoggerUtil.writeInfoLog("TimezoneCheck.Config: weaver.time-zone raw=" + weaverTz + ", norm=" + n.display());
            if (n.hasError()) errorInfos.add("weaver.time-zone 非法: " + n.errorMsg);
            // A value that fails normalization can still be compared, so one key may add both an
            // "illegal" and a "mismatch" message.
            if (!matchesBaseline(n, baselineZoneKey, baselineOffset)) {
                errorInfos.add("weaver.time-zone 与服务器时区不一致: 当前=" + n.display() + concatBaseline(baselineZoneKey, baselineOffset));
            }
        }

        // Unlike weaver.time-zone, a missing or blank Jackson time zone is skipped without an
        // error.
        if (!jacksonTzRes.missing && StrUtil.isNotBlank(jacksonTz)) {
            String jacksonResolved = resolveInnerRef("weaver.properties", jacksonTz);
            // A null result means the referenced entry could not be resolved, so the check is
            // skipped instead of comparing the raw placeholder.
            if (jacksonResolved == null) {
                LoggerUtil.writeInfoLog("TimezoneCheck.Config: spring.jackson.time-zone 引用配置暂不可用，跳过该项校验");
            } else {
                if (!Objects.equals(jacksonResolved, jacksonTz)) {
                    LoggerUtil.writeInfoLog("TimezoneCheck.Config: spring.jackson.time-zone detected placeholder, resolvedTo=" + jacksonResolved);
                }
                NormalizedTz n = normalizeTzString(jacksonResolved);
                LoggerUtil.writeInfoLog("TimezoneCheck.Config: spring.jackson.time-zone raw=" + jacksonTz + ", norm=" + n.display());
                if (n.hasError()) {
                    errorInfos.add("spring.jackson.time-zone 非法: " + n.errorMsg);
                }
                if (!matchesBaseline(n, baselineZoneKey, baselineOffset)) {
                    errorInfos.add("spring.jackson.time-zone 与服务器时区不一致: 当前=" + n.display() + concatBaseline(baselineZoneKey, baselineOffset));
                }
            }
        }

        boolean dsTimezonePresent = false;
        if (dsTzRes.configUnavailable()) {
            LoggerUtil.writeInfoLog("TimezoneCheck.Config: weaver.datasearch.serverTimezone 配置暂不可用，跳过该项校验");
        } else if (dsConfigMissing) {
            LoggerUtil.writeInfoLog("TimezoneCheck.Config: weaver.datasearch.serverTimezone 配置文件缺失，跳过该项校验");
        } else if (StrUtil.isBlank(dsTz) || StrUtil.isBlank(dsTz.trim())) {
            LoggerUtil.writeInfoLog("TimezoneCheck.Config: weaver.datasearch.serverTimezone 未配置或空白，已跳过该项与DB时区校验");
        } else {
            NormalizedTz n = normalizeTzString(dsTz);
            LoggerUtil.writeInfoLog("TimezoneCheck.Config: weaver.datasearch.serverTimezone raw=" + dsTz + ", norm=" + n.display());
            if (n.hasError()) errorInfos.add("weaver.datasearch.serverTimezone 非法: " + n.errorMsg);
            if (!matchesBaseline(n, baselineZoneKey, baselineOffset)) {
                errorInfos.add("weaver.datasearch.serverTimezone 与服务器时区不一致: 当前=" + n.display() + concatBaseline(baselineZoneKey, baselineOffset));
            }
            dsTimezonePresent = true;
        }

        LoggerUtil.writeInfoLog("TimezoneCheck.Config: dbType=" + dbTypeLower + ", jdbcUrl.present=" + (jdbcUrl != null));
        if (jdbcUrl == null) {
            if (jdbcConfigUnavailable) {
                LoggerUtil.writeInfoLog("TimezoneCheck.Config: JDBC URL 配置暂不可用，跳过 serverTimezone 校验");
            } else if (jdbcConfigMissing) {
                LoggerUtil.writeInfoLog("TimezoneCheck.Config: JDBC URL 配置尚未生成，跳过 serverTimezone 校验");
            } else {
                errorInfos.add("weaver.properties 中缺少 spring.datasource.url/commondb.spring.datasource.url 配置，无法校验 serverTimezone");
                LoggerUtil.writeInfoLog("TimezoneCheck.Config: 缺少 JDBC URL");
            }
        } else if (StrUtil.isNotBlank(jdbcUrl)) {
            // serverTimezone in the URL is required only for MySQL and OB. Other database types
            // skip the URL check.
            if ("mysql".equals(dbTypeLower) || "ob".equals(dbTypeLower)) {
                String stz = extractServerTimezone(jdbcUrl);
                if (StrUtil.isBlank(stz)) {
                    errorInfos.add("spring.datasource.url 缺少 serverTimezone 参数（MySQL/OB 必须配置）");
                    LoggerUtil.writeInfoLog("TimezoneCheck.Config: serverTimezone 缺失（MySQL/OB 必填）");
                } else {
                    NormalizedTz n = normalizeTzString(stz);
                    LoggerUtil.writeInfoLog("TimezoneCheck.Config: serverTimezone raw=" + stz + ", norm=" + n.display());
                    if (n.hasError()) errorInfos.add("spring.datasource.url.serverTimezone 非法: " + n.errorMsg + ", 原始值=" + stz);
                    if (!matchesBaseline(n, baselineZoneKey, baselineOffset)) {
                        errorInfos.add("spring.datasource.url.serverTimezone 与服务器时区不一致: 当前=" + n.display() + concatBaseline(baselineZoneKey, baselineOffset));
                    }
                }
            }
        } else {
            errorInfos.add("weaver.properties 中缺少 spring.datasource.url/commondb.spring.datasource.url 配置，无法校验 serverTimezone");
            LoggerUtil.writeInfoLog("TimezoneCheck.Config: JDBC URL 为空");
        }

        // Null contexts and contexts without a connection are dropped before any database query.
        List<DbConnContext> usableContexts = new ArrayList<>();
        if (CollUtil.isNotEmpty(dbConnContexts)) {
            for (DbConnContext context : dbConnContexts) {
                if (context != null && context.hasUsableConnection()) {
                    usableContexts.add(context);
                }
            }
        }

        // The live database check also accepts "pg" and "postgre", which the URL check above does
        // not cover.
        boolean supportedDb = "mysql".equals(dbTypeLower) || "ob".equals(dbTypeLower) || "pg".equals(dbTypeLower) || "postgre".equals(dbTypeLower);
        if (CollUtil.isEmpty(usableContexts)) {
            LoggerUtil.writeInfoLog("TimezoneCheck.DB: 未获取到可用数据库连接，已跳过数据库时区校验");
        } else if (supportedDb) {
            for (DbConnContext context : usableContexts) {
                validateDatabaseTimezone(errorInfos, baselineZoneKey, baselineOffset, dbTypeLower, jdbcUrl, context, options);
            }
        } else {
            LoggerUtil.writeInfoLog("TimezoneCheck.DB: 跳过数据库全局/会话时区校验, 条件 - dsTimezonePresent=" + dsTimezonePresent + ", dbType=" + dbTypeLower);
        }
    }

    /**
     * Returns null when no host resolves. Only IP-looking hosts registered in MACHINE_INFO with a
     * detected zone are used. When hosts disagree, an issue is recorded but the first resolved
     * host is still returned as the reference.
     */
    private static DbHostTz resolveDbHostTimezone(String jdbcUrl, DbConnContext dbConnContext, List<String> errorInfos) {
        MachineInfoManager manager = MachineInfoManager.getInstance();
        List<String> hosts = resolveDbHostCandidates(jdbcUrl, dbConnContext);
        LoggerUtil.writeInfoLog("TimezoneCheck.DBHost: parsedHosts=" + JSON.toJSONString(hosts));
        if (CollUtil.isEmpty(hosts)) {
            LoggerUtil.writeInfoLog("TimezoneCheck.DBHost: 未解析到数据库主机");
            return null;
        }

        List<DbHostTz> resolvedHosts = new ArrayList<>();
        for (String host : hosts) {
            if (StrUtil.isBlank(host)) {
                continue;
            }
            if (!looksLikeIp(host)) {
                LoggerUtil.writeInfoLog("TimezoneCheck.DBHost: skip non-ip host=" + host);
                continue;
            }
            MachineInfo mi = manager.getMachineInfoByIp(host);
            if (mi == null) {
                LoggerUtil.writeInfoLog("TimezoneCheck.DBHost: host=" + host + " not found in MACHINE_INFO");
                continue;
            }
            boolean isMaster = manager.isMasterMonitor(mi.getId());
            LoggerUtil.writeInfoLog("TimezoneCheck.DBHost: resolve ip=" + host + " machineId=" + mi.getId() + " isMaster=" + isMaster);
            TimeZoneInfo tz = detectTimeZoneForMachine(isMaster, host);
            if (tz == null || !tz.isDetected()) {
                continue;
            }
            DbHostTz d = new DbHostTz();
            d.host = host;
            // Only region-style names containing "/" (e.g. "Asia/Shanghai" becomes
            // "asia/shanghai") are kept as a zone key. Other names leave it null, so only the
            // offset is compared.
            if (StrUtil.isNotBlank(tz.zoneName) && tz.zoneName.contains("/")) {
                d.zoneKey = tz.zoneName.toLowerCase();
            }
            d.offset = normalizeOffset(tz.offset);
            LoggerUtil.writeInfoLog("TimezoneCheck.DBHost: tzResolved zoneKey=" + (d.zoneKey == null ? "" : d.zoneKey) + " offset=" + (d.offset == null ? "" : d.offset) + " src=" + (tz.source == null ? "" : tz.source));
            resolvedHosts.add(d);
        }

        if (CollUtil.isEmpty(resolvedHosts)) {
            return null;
        }

        if (!isSameDbHostTimezone(resolvedHosts)) {
            addIssue(errorInfos, appendConnLabel("多个数据库服务器的系统时区不一致: " + formatDbHostTimezones(resolvedHosts), dbConnContext));
        }
        return resolvedHosts.get(0);
    }

    /**
     * LinkedHashSet removes duplicates and keeps order. Context hosts come first, then hosts
     * parsed from the URL, and the first entry decides the reference zone returned above.
     */
    private static List<String> resolveDbHostCandidates(String jdbcUrl, DbConnContext dbConnContext) {
        LinkedHashSet<String> hosts = new LinkedHashSet<>();
        if (dbConnContext != null && CollUtil.isNotEmpty(dbConnContext.hosts)) {
            // Context hosts are added as they are, while URL hosts go through addHostCandidate.
            hosts.addAll(dbConnContext.hosts);
        }
        for (String host : parseAddressHosts(jdbcUrl)) {
            addHostCandidate(hosts, host);
        }
        return new ArrayList<>(hosts);
    }

}
