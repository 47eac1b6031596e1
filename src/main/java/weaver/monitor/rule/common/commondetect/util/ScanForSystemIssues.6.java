package weaver.monitor.rule.common.commondetect.util;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.system.SystemUtil;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.commondetect.constant.ConfigPath;
import weaver.monitor.rule.common.util.LoggerUtil;
import weaver.monitor.rule.common.util.RemoteFileUtil;

/**
 * Checks each normal machine for an installed UTF-8 locale and rewrites /etc/locale.conf and
 * /etc/default/locale to use it. Any problems are returned as one message line per host.
 */
public class ScanForSystemIssues {

    /**
     * LocaleFamily表示语言族，用于区分中文/英文语言配置。
     */
    enum LocaleFamily {
        EN_US,
        ZH_CN;
    }

    /**
     * LocaleConfig保存locale.conf或/etc/default/locale中的LANG等配置。
     */
    private static class LocaleConfig {
        String lang;              // 解析后的LANG值
        String langRaw;           // 原始LANG行中的值
        LocaleFamily langFamily;  // LANG所属语言族
        String lcAll;             // 解析后的LC_ALL
        String lcAllRaw;          // 原始LC_ALL值
        String language;          // 解析后的LANGUAGE
        String languageRaw;       // 原始LANGUAGE值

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

    /**
     * LangCheckResult保存语言配置检测结论和需要上报的消息。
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

        /**
         * A null message list becomes an empty list, so callers can iterate the messages without a
         * null check.
         */
        static LangCheckResult of(LangCheckState state, boolean hasReadableLang, List<String> messages) {
            return new LangCheckResult(state, hasReadableLang,
                    messages == null ? Collections.emptyList() : messages);
        }

        static LangCheckResult skipped() {
            return of(LangCheckState.SKIPPED, false, Collections.emptyList());
        }
    }

    /**
     * CharsetDetectionResult聚合locale -a的可用字符集和命令问题。
     */
    private static final class CharsetDetectionResult {
        /**
         * Maps a locale key to the spelling it had in the locale -a output. Callers fall back to
         * the key when the value is empty.
         */
        private final Map<String, String> availableCharsets = new HashMap<>();
        private final List<CommandExecutionIssue> issues = new ArrayList<>();

        Map<String, String> getAvailableCharsets() {
            return availableCharsets;
        }

        List<CommandExecutionIssue> getIssues() {
            return issues;
        }

        /**
         * Drops null or blank issues. It also drops an issue whose category (compared by identity)
         * and detail match one already stored, so a failure repeated across the three commands is
         * reported once.
         */
        void addIssue(CommandExecutionIssue issue) {
            if (issue == null || StrUtil.isBlank(issue.getDetail())) {
                return;
            }
            for (CommandExecutionIssue existing : issues) {
                if (existing.getCategory() == issue.getCategory()
                        && StrUtil.equals(existing.getDetail(), issue.getDetail())) {
                    return;
                }
            }
            issues.add(issue);
        }
    }


    /**
     * 检测服务器编码配置（入口方法）
     *
     * @return 错误信息列表
     */
    public static List<String> detectServerEncoding() {
        // A missing or empty setting defaults to "0", so the check runs unless the setting is
        // exactly "1".
        String closeServerEncodingCheck = StrUtil.emptyToDefault(SharedUtility.getSetting(ConfigPath.PARAM_PATH, "closeServerEncodingCheck"), "0");
        if ("1".equals(closeServerEncodingCheck)) {
            LoggerUtil.writeInfoLog("关闭编码检测");
            return new ArrayList<>();
        }
        if (SystemUtil.getOsInfo().isWindows()) {
            LoggerUtil.writeInfoLog("检测到Windows系统，跳过编码检测");
            return new ArrayList<>();
        }
        // Order is the preference: en_US before zh_CN, and the "UTF-8" spelling before "utf8"
        // within each language.
        List<String> priorityCharsetList = CollUtil.newArrayList(
                "en_US.UTF-8", "en_US.utf8", "zh_CN.UTF-8",
                "zh_CN.utf8"
        );


        // 需要执行的命令
        List<String> cmdList = CollUtil.newArrayList(
                "locale -a | grep -i utf",
                "locale -a | grep zh_CN",
                "locale -a | grep en_US"
        );


        // 获取所有服务器信息
        MachineInfoManager machineInfoManager = MachineInfoManager.getInstance();
        List<MachineInfo> machineInfos = machineInfoManager.getAllNormalMachineInfos();

        // Returns a message instead of an empty list, so callers don't read "no machines" as "no
        // problems".
        if (CollUtil.isEmpty(machineInfos)) {
            LoggerUtil.writeInfoLog("未找到可用的机器进行编码检测");
            return Collections.singletonList("未找到可用的机器进行编码检测");
        }

        List<String> errorInfos = new ArrayList<>();
        for (MachineInfo machineInfo : machineInfos) {
            // A machine without an IP or id gets a generic message and is skipped; the remaining
            // machines are still checked.
            if (StrUtil.isEmpty(machineInfo.getIp()) || StrUtil.isEmpty(machineInfo.getId())) {
                errorInfos.add("MachineInfo 信息不完整");
                continue;
            }
            boolean isMaster = machineInfoManager.isMasterMonitor(machineInfo.getId());
            String ip = machineInfo.getIp();
            String machineId = machineInfo.getId();
            // Failures are caught per machine so one unreachable host doesn't stop the loop. The
            // message is keyed by IP.
            try {
                processServer(machineId, ip, cmdList, errorInfos, priorityCharsetList, isMaster);

            } catch (Exception e) {
                errorInfos.add(ip + " 编码检测失败: " + e.getMessage());
                LoggerUtil.writeErrorLog(e, "编码检测失败：" + ip);
            }
        }

        return errorInfos;
    }

    /**
     * 处理单台服务器的编码检测
     *
     * @param ip         服务器IP
     */
    private static void processServer(String machineId, String ip, List<String> cmdList,
                                      List<String> errorInfos, List<String> priorityCharsetList,
                                      boolean isMaster) {
        LoggerUtil.writeInfoLog(String.format("LocaleCheck: 开始检测主机 %s (isMaster=%s)", ip, String.valueOf(isMaster)));
        // 检测可用的UTF字符集
        CharsetDetectionResult detectionResult = detectAvailableCharsetsWithOriginalFormat(cmdList, isMaster, ip);
        Map<String, String> availableCharsets = detectionResult.getAvailableCharsets();
        List<String> machineMessages = new ArrayList<>();
        // Collected before any file access, because existence, read and write calls below use it
        // when it is not null. When it is null they go straight to the remote file calls.
        LocalePermissionContext permissionContext = collectLocalePermissionContext(machineId, isMaster);
        if (permissionContext != null) {
            machineMessages.addAll(permissionContext.getMessages());
        }

        if (CollUtil.isNotEmpty(availableCharsets)) {
            ConfiguredLocaleInfo configuredLocale = detectConfiguredLocaleInfo(machineId, permissionContext);
            LocaleFamily configuredFamily = configuredLocale == null ? null : configuredLocale.family;
            String configuredFamilyCharset = selectCharsetForFamily(configuredFamily, availableCharsets, priorityCharsetList);
            // LANG names a language family, but no charset of that family is installed. This is
            // reported instead of switching the files to another language.
            if (configuredFamily != null && StrUtil.isBlank(configuredFamilyCharset)) {
                String displayLang = configuredLocale == null ? "" : StrUtil.emptyToDefault(configuredLocale.displayLang, "");
                if (StrUtil.isBlank(displayLang)) {
                    displayLang = configuredFamily.name();
                }
                machineMessages.add("系统未检测到与当前 LANG 匹配的UTF-8字符集（当前 LANG=" + displayLang + "），请安装对应字符集");
            } else {
                // A charset matching the configured family wins. Without a configured family, the
                // first available entry in priority order is used.
                String targetCharset;
                if (StrUtil.isNotBlank(configuredFamilyCharset)) {
                    targetCharset = configuredFamilyCharset;
                } else {
                    // 直接使用优先级列表查找最佳字符集
                    String bestCharsetKey = findBestCharset(availableCharsets.keySet(), priorityCharsetList);
                    targetCharset = StrUtil.isBlank(bestCharsetKey) ? null
                            : StrUtil.emptyToDefault(availableCharsets.get(bestCharsetKey), bestCharsetKey);
                }
                if (StrUtil.isBlank(targetCharset)) {
                    machineMessages.add("服务器缺少必需的UTF-8字符集(en_US.utf-8/zh_CN.utf-8)，请先安装字符集");
                } else {
                    String fixResult = detectAndFixLocaleFiles(targetCharset, ip, machineId, permissionContext);
                    if (StrUtil.isNotEmpty(fixResult)) {
                        machineMessages.add(fixResult);
                    }
                }
            }
            // Command problems from locale -a are reported even when some charsets were found.
            String issueSummary = summarizeIssues(detectionResult.getIssues());
            if (StrUtil.isNotBlank(issueSummary)) {
                machineMessages.add(issueSummary);
            }
        } else {
            // With no charsets found, a command failure explains the empty result better, so it
            // replaces the "missing charset" message.
            String issueSummary = summarizeIssues(detectionResult.getIssues());
            if (StrUtil.isNotBlank(issueSummary)) {
                machineMessages.add(issueSummary);
            } else {
                machineMessages.add("服务器缺少必需的UTF-8字符集(en_US.utf-8/zh_CN.utf-8)，请先安装字符集");
            }
        }

        if (CollUtil.isNotEmpty(machineMessages)) {
            // All messages for a host become one entry, joined by the full-width semicolon. Hosts
            // with no messages add nothing.
            errorInfos.add(ip + " " + String.join("；", machineMessages));
        }
    }

    /**
     * /etc/locale.conf is checked first. A file whose LANG resolves to a family wins. Otherwise
     * the locale.conf result (family null) is returned if that file exists, and null only when
     * neither file exists.
     */
    private static ConfiguredLocaleInfo detectConfiguredLocaleInfo(String machineId,
                                                                   LocalePermissionContext permissionContext) {
        if (StrUtil.isBlank(machineId)) {
            return null;
        }
        String localeConfPath = "/etc/locale.conf";
        String defaultLocalePath = "/etc/default/locale";

        ConfiguredLocaleInfo fromLocaleConf = detectConfiguredLocaleInfoFromFile(localeConfPath, machineId,
                permissionContext, true);
        if (fromLocaleConf != null && fromLocaleConf.family != null) {
            return fromLocaleConf;
        }
        ConfiguredLocaleInfo fromDefaultLocale = detectConfiguredLocaleInfoFromFile(defaultLocalePath, machineId,
                permissionContext, false);
        if (fromDefaultLocale != null && fromDefaultLocale.family != null) {
            return fromDefaultLocale;
        }
        return fromLocaleConf != null ? fromLocaleConf : fromDefaultLocale;
    }

    /**
     * Returns null only when the file does not exist. An existing file that is unreadable, blank,
     * unparsable or fails to load gives an info with a null family. Failures are logged, not
     * thrown.
     */
    private static ConfiguredLocaleInfo detectConfiguredLocaleInfoFromFile(String path,
                                                                          String machineId,
                                                                          LocalePermissionContext permissionContext,
                                                                          boolean isLocaleConf) {
        try {
            boolean exists = existsLocaleFile(path, machineId, permissionContext);
            if (!exists) {
                return null;
            }
            if (permissionContext != null && !permissionContext.canRead(path)) {
                return new ConfiguredLocaleInfo(null, path, null);
            }
            String content = readLocaleFile(path, machineId, permissionContext);
            if (StrUtil.isBlank(content)) {
                return new ConfiguredLocaleInfo(null, path, null);
            }
            LocaleConfig config = isLocaleConf ? parseLocaleConfFile(content) : parseDefaultLocaleFile(content);
            if (config == null) {
                return new ConfiguredLocaleInfo(null, path, null);
            }
            // Shows LANG as written in the file when available.
            String displayLang = StrUtil.firstNonBlank(config.langRaw, config.lang);
            return new ConfiguredLocaleInfo(config.langFamily, path, displayLang);
        } catch (Exception e) {
            LoggerUtil.writeInfoLog(String.format("LocaleCheck: 读取 %s 失败: %s", path, sanitizeDetail(e.getMessage())));
            return new ConfiguredLocaleInfo(null, path, null);
        }
    }

    /**
     * Priority entries of the family come first. Otherwise any available entry of the family is
     * taken, in HashMap iteration order, which is unspecified. Example: family ZH_CN with only
     * "zh_CN.utf8" available skips "zh_CN.UTF-8" and returns the stored spelling of "zh_CN.utf8".
     */
    private static String selectCharsetForFamily(LocaleFamily family,
                                                 Map<String, String> availableCharsets,
                                                 List<String> priorityCharsetList) {
        if (family == null || CollUtil.isEmpty(availableCharsets)) {
            return null;
        }
        if (CollUtil.isEmpty(priorityCharsetList)) {
            for (Map.Entry<String, String> entry : availableCharsets.entrySet()) {
                if (family == resolveLocaleFamily(entry.getKey())) {
                    return StrUtil.emptyToDefault(entry.getValue(), entry.getKey());
                }
            }
            return null;
        }
        for (String key : priorityCharsetList) {
            if (family != resolveLocaleFamily(key) || !availableCharsets.containsKey(key)) {
                continue;
            }
            return StrUtil.emptyToDefault(availableCharsets.get(key), key);
        }
        for (Map.Entry<String, String> entry : availableCharsets.entrySet()) {
            if (family == resolveLocaleFamily(entry.getKey())) {
                return StrUtil.emptyToDefault(entry.getValue(), entry.getKey());
            }
        }
        return null;
    }

    private static final class ConfiguredLocaleInfo {
        final LocaleFamily family;
        final String sourcePath;
        final String displayLang;

        private ConfiguredLocaleInfo(LocaleFamily family, String sourcePath, String displayLang) {
            this.family = family;
            this.sourcePath = sourcePath;
            this.displayLang = displayLang;
        }
    }

    /**
     * 检测并修复locale配置文件
     *
     * @param actualCharset 实际的字符集名称
     * @param ip            服务器IP
     * @return 错误信息，如果没有错误则返回空字符串
     */
    private static String detectAndFixLocaleFiles(String actualCharset, String ip,
                                                  String machineId,
                                                  LocalePermissionContext permissionContext) {
        if (StrUtil.isEmpty(actualCharset)) {
            return "无效的字符集配置";
        }

        String localeConfPath = "/etc/locale.conf";
        String defaultLocalePath = "/etc/default/locale";

        try {
            boolean localeConfExists = existsLocaleFile(localeConfPath, machineId, permissionContext);
            boolean defaultLocaleExists = existsLocaleFile(defaultLocalePath, machineId, permissionContext);

            // Neither file exists: nothing is reported, only logged.
            if (!localeConfExists && !defaultLocaleExists) {
                LoggerUtil.writeInfoLog(String.format("LocaleCheck: %s 未发现 %s 或 %s，检测已跳过" , ip, localeConfPath, defaultLocalePath));
                return "";
            }
            logMissingLocaleFile(localeConfExists, localeConfPath, ip);
            logMissingLocaleFile(defaultLocaleExists, defaultLocalePath, ip);
            LocaleConfig localeConfConfig = localeConfExists
                    ? parseLocaleConfFile(readLocaleFile(localeConfPath, machineId, permissionContext)) : null;
            LocaleConfig defaultLocaleConfig = defaultLocaleExists
                    ? parseDefaultLocaleFile(readLocaleFile(defaultLocalePath, machineId, permissionContext)) : null;

            boolean fixed = false;
            // Only files that exist and don't already match are rewritten. A refused or failed
            // write leaves fixed false and is left to the validation below to report.
            if (localeConfExists && !isValidCharsetConfig(localeConfConfig, actualCharset)) {
                String content = generateLocaleConfContent(actualCharset);
                if (writeLocaleFile(localeConfPath, content, machineId, permissionContext)) {
                    LoggerUtil.writeInfoLog(String.format("LocaleCheck: %s 已重写 %s", ip, localeConfPath));
                    localeConfConfig = parseLocaleConfFile(readLocaleFile(localeConfPath, machineId, permissionContext));
                    fixed = true;
                }
            }

            if (defaultLocaleExists && !isValidCharsetConfig(defaultLocaleConfig, actualCharset)) {
                String content = generateDefaultLocaleContent(actualCharset);
                if (writeLocaleFile(defaultLocalePath, content, machineId, permissionContext)) {
                    LoggerUtil.writeInfoLog(String.format("LocaleCheck: %s 已重写 %s", ip, defaultLocalePath));
                    defaultLocaleConfig = parseDefaultLocaleFile(readLocaleFile(defaultLocalePath, machineId, permissionContext));
                    fixed = true;
                }
            }

            // The validation re-reads both files from the machine, so its verdict reflects what is
            // on disk after any rewrite. Any non-blank result is the reported problem.
            String validationMessage = validateLocaleLangConfig(actualCharset, localeConfPath, defaultLocalePath, machineId, permissionContext);
            if (StrUtil.isNotBlank(validationMessage)) {
                return validationMessage;
            }

            if (fixed) {
                LoggerUtil.writeInfoLog(String.format("LocaleCheck: %s 编码配置已同步为 %s", ip, actualCharset));
            }
            return "";

        } catch (Exception e) {
            String detail = sanitizeDetail(e.getMessage());
            // Falls back to a generic text when the exception carries no usable detail.
            String errorMsg = String.format("编码配置修复失败：%s", StrUtil.isNotBlank(detail) ? detail : "未知错误");
            LoggerUtil.writeErrorLog(e, errorMsg);
            return errorMsg;
        }
    }

    /**
     * 判断locale配置文件是否存在（优先使用权限检查结果）
     */
    private static boolean existsLocaleFile(String path,
                                            String machineId,
                                            LocalePermissionContext context) {
        // Uses the cached permission-check result when it covers the path, to save a remote call.
        // Paths it doesn't cover fall back to a direct existence check.
        if (context != null) {
            RemoteFileUtil.FileAccessCheckResult result = context.get(path);
            if (result != null) {
                return result.isExists();
            }
        }
        return RemoteFileUtil.existsForMachineId(path, machineId);
    }

    /**
     * 读取locale配置文件（无读权限时返回null）
     */
    private static String readLocaleFile(String path, String machineId, LocalePermissionContext context) {
        // Without read permission, returns null instead of attempting the read.
        if (context != null && !context.canRead(path)) {
            return null;
        }
        return RemoteFileUtil.read(path, machineId);
    }

    /**
     * 写入locale配置文件（无写权限时返回false）
     */
    private static boolean writeLocaleFile(String path, String content, String machineId, LocalePermissionContext context) {
        // Without write permission, returns false and the file is not touched.
        if (context != null && !context.canWrite(path)) {
            return false;
        }
        return RemoteFileUtil.writeToFilePreservePermissions(path, content, machineId);
    }

    private static void logMissingLocaleFile(boolean exists, String path, String ip) {
        if (exists) {
            return;
        }
        LoggerUtil.writeInfoLog(String.format("LocaleCheck: %s %s 不存在，已跳过", ip, path));
    }

    /**
     * 校验locale配置文件中的语言是否与期望字符集匹配
     */
    private static String validateLocaleLangConfig(String actualCharset, String localeConfPath,
                                                   String defaultLocalePath, String machineId,
                                                   LocalePermissionContext permissionContext) {
        // Existence and content are fetched again instead of reusing the caller's values, so
        // rewrites done by the caller are seen.
        boolean localeConfExists = existsLocaleFile(localeConfPath, machineId, permissionContext);
        boolean defaultLocaleExists = existsLocaleFile(defaultLocalePath, machineId, permissionContext);

        LocaleConfig localeConfConfig = localeConfExists
                ? parseLocaleConfFile(readLocaleFile(localeConfPath, machineId, permissionContext)) : null;
        LocaleConfig defaultLocaleConfig = defaultLocaleExists
                ? parseDefaultLocaleFile(readLocaleFile(defaultLocalePath, machineId, permissionContext)) : null;

        LangCheckResult localeConfResult = evaluateLangConfig(localeConfPath, localeConfExists, localeConfConfig,
                actualCharset, permissionContext);
        LangCheckResult defaultLocaleResult = evaluateLangConfig(defaultLocalePath, defaultLocaleExists, defaultLocaleConfig,
                actualCharset, permissionContext);

        return summarizeLangCheckResults(actualCharset, localeConfResult, defaultLocaleResult);
    }

}
