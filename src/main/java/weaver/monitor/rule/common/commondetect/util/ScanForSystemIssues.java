/*
 * Runs host-level checks for a monitored deployment and returns its findings as message lists or
 * ServerDetInfo rows. The checks are: whether required external tools answer a version command on
 * the machines that host given services; whether the normal machines share one OS time zone, and
 * whether the application config and the database time zones match it; and whether machines have a
 * UTF-8 locale installed and configured. Commands run in-process on the master monitor machine
 * through CommandUtil, and on other machines by posting to the agent's execSystemCommand endpoint
 * through HttpClient. Config values come from NacosUtil, and locale files are checked, read and
 * rewritten through RemoteFileUtil. The time-zone path builds a TimeZoneInfo per machine, elects a
 * majority baseline, and compares machines, config keys and database connections against it.
 * timezoneDet then turns those raw messages into display text.
 */
package weaver.monitor.rule.common.commondetect.util;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.text.CharSequenceUtil;
import cn.hutool.core.util.ArrayUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.system.SystemUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.net.URLDecoder;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.ActionType;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.commondetect.constant.ConfigPath;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.constant.DBTypeEnum;
import weaver.monitor.rule.common.entity.ServerDetInfo;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.ui.manage.MicroServerManager;
import weaver.monitor.rule.common.ui.util.NacosUtil;
import weaver.monitor.rule.common.util.CommandUtil;
import weaver.monitor.rule.common.util.ContainerUtil;
import weaver.monitor.rule.common.util.LoggerUtil;
import weaver.monitor.rule.common.util.RemoteFileUtil;
import weaver.monitor.util.PropUtil;

/**
 * 系统问题扫描工具
 *
 */
/**
 * 系统运行时隐患扫描规则（系统时区一致性用）
 */
/**
 * 检测系统软件安装情况
 */
public class ScanForSystemIssues {
    /**
     * 检测槽位的libreoffice软件安装情况
     */
    public static List<ServerDetInfo> libreofficeDet() {
        // SystemUtil reports the OS this monitor runs on, not the target's. On Windows or a
        // container deployment the caller gets an empty list, which means no finding at all.
        if (SystemUtil.getOsInfo().isWindows() || ContainerUtil.isContainerDeploy()) {
            return new ArrayList<>();
        }

        MicroServerManager microServerManager = MicroServerManager.getInstance();
        String printsService = "weaver-prints-service";
        // The logical service name is mapped by MicroServerManager to the name that ServerInfo
        // records carry. The filter below compares with exact equals, so a name that maps
        // differently selects no servers and produces no findings.
        String finalServiceName = microServerManager.getFinalServiceName(printsService);
        ServerInfoManager serverInfoManager = ServerInfoManager.getInstance(ActionType.UPGRADE);
        List<ServerInfo> serverInfos = serverInfoManager.getAllServerInfos();
        // Only instances of the service are kept. A machine hosting several instances is probed
        // once per instance and can get several identical findings.
        List<ServerInfo> collect = serverInfos.stream().filter(serverInfo -> finalServiceName.equals(serverInfo.getServerName())).collect(Collectors.toList());
        // The five commands are tried in order. The first one whose joined output contains the
        // marker string checked below (case-sensitive here, unlike detectSoftware) ends the search
        // for that server.
        List<String> cmdList = CollUtil.newArrayList("libreoffice --version", "libreoffice5.3 --version", "libreoffice5.4 --version", "/usr/bin/libreoffice5.4/program/soffice --version", "docker exec libreoffice /opt/libreoffice5.4/program/soffice --version");

        List<ServerDetInfo> serverDetInfos = new ArrayList<>();
        for (ServerInfo serverInfo : collect) {
            MachineInfo machineInfo = serverInfo.getMachineInfo();
            String installPath = serverInfo.getInstallPath();
            String serverName = serverInfo.getServerName();
            String ip = machineInfo.getIp();
            // isMaster picks the execution channel: the master monitor machine runs the commands
            // itself, and every other machine is reached through the agent endpoint on its ip.
            Boolean isMaster = MachineInfoManager.getInstance().isMasterMonitor(machineInfo.getId());
            // 检测版本：主控机本地执行，其他机器通过代理执行
            if(isMaster) {
                // count holds the number of commands that failed to show the marker. A finding is
                // added only when it reaches cmdList.size(), that is, after the fifth command also
                // failed.
                int count =0;
                for (String cmd : cmdList) {
                    // The output lines are joined with spaces, so the marker is found wherever it
                    // appears in multi-line output.
                    List<String> outputs = CommandUtil.execSystemCommand(cmd, installPath, true);
                    String output = ArrayUtil.join(outputs.toArray(), " ").trim();
                    if(output.contains("LibreOffice")) {
                        break;
                    }
                    count++;
                    // break exits on success, so equality can only happen on the last iteration.
                    // With all five commands failing, count runs 1..5 and the finding is added
                    // when it hits 5.
                    if(cmdList.size() == count) {
                        serverDetInfos.add(ServerDetInfo.builder().serverName(serverName).ip(ip).msg("未检测到libreoffice安装").build());
                    }
                }
            } else {
                int count =0;
                for (String cmd : cmdList) {
                    Map<String, Object> params = new HashMap<>();
                    params.put("command", cmd);
                    // The command travels as the "command" parameter of the agent's
                    // execSystemCommand call. The two numeric arguments sit where
                    // executeRemoteCommand passes its socket and connect timeouts.
                    String resp = HttpClient.doPostSecurity("execSystemCommand", "e-monitor-robot-server", ip, params, 889032704, 889032704);
                    // This throw is outside any try, so a blank agent reply aborts the whole scan
                    // and propagates to the caller instead of becoming a per-server finding.
                    if (StringUtils.isBlank(resp)) {
                        throw new RuntimeException(ip + "代理连通异常");
                    }
                    JSONObject result = JSON.parseObject(resp);
                    // The agent reply is read as JSON whose "data" array holds the command's
                    // output lines.
                    List<String> lines = result.getJSONArray("data").toJavaList(String.class);
                    String output = ArrayUtil.join(lines.toArray(), " ").trim();
                    if(output.contains("LibreOffice")) {
                        break;
                    }
                    count++;
                    if(cmdList.size() == count) {
                        serverDetInfos.add(ServerDetInfo.builder().serverName(serverName).ip(ip).msg("未检测到libreoffice安装").build());
                    }
                }
            }
        }
        return serverDetInfos;
    }

    /**
     * 通用软件检测方法
     * @param serviceName    Nacos 服务名称
     * @param cmdList        命令列表
     * @param keyword        版本关键字（如 "wkhtmltopdf"/"chrome"）
     * @param errorMsg       未检测到的错误提示（如 "未检测到wkhtmltopdf安装"）
     * @param skipWindows    是否跳过 Windows 环境（容器环境始终跳过）
     * @return               服务检测异常信息列表
     */
    private static List<ServerDetInfo> detectSoftware(String serviceName, List<String> cmdList, String keyword, String errorMsg, boolean skipWindows) {
        // 环境校验：容器环境跳过；skipWindows 为 true 时同时跳过 Windows
        if (ContainerUtil.isContainerDeploy() || (skipWindows && SystemUtil.getOsInfo().isWindows())) {
            return new ArrayList<>();
        }

        // 1. 初始化微服务信息
        MicroServerManager microServerManager = MicroServerManager.getInstance();
        // As in libreofficeDet, the service name is first mapped to the deployed name before
        // filtering ServerInfo records by exact equality.
        String finalServiceName = microServerManager.getFinalServiceName(serviceName);
        ServerInfoManager serverInfoManager = ServerInfoManager.getInstance(ActionType.UPGRADE);
        List<ServerInfo> serverInfos = serverInfoManager.getAllServerInfos();
        List<ServerInfo> filteredServers = serverInfos.stream()
                .filter(serverInfo -> finalServiceName.equals(serverInfo.getServerName()))
                .collect(java.util.stream.Collectors.toList());

        List<ServerDetInfo> serverDetInfos = new ArrayList<>();

        // 2. 遍历服务器执行检测
        for (ServerInfo serverInfo : filteredServers) {
            MachineInfo machineInfo = serverInfo.getMachineInfo();
            String installPath = serverInfo.getInstallPath();
            String serverName = serverInfo.getServerName();
            String ip = machineInfo.getIp();
            // The master monitor runs the probe locally with the instance's installPath; other
            // machines go through the agent, which receives no path.
            Boolean isMaster = MachineInfoManager.getInstance().isMasterMonitor(machineInfo.getId());

            // The helpers swallow per-command errors, so this catch only sees failures outside
            // their loops. Such a failure becomes a "检测失败" finding for this server, and the loop
            // moves on to the next one.
            try {
                if (isMaster) {
                    checkLocalInstallation(cmdList, keyword, errorMsg, serverName, ip, installPath, serverDetInfos);
                } else {
                    checkRemoteInstallation(cmdList, keyword, errorMsg, serverName, ip, serverDetInfos);
                }
            } catch (Exception e) {
                serverDetInfos.add(ServerDetInfo.builder()
                        .serverName(serverName)
                        .ip(ip)
                        .msg("检测失败: " + e.getMessage())
                        .build());
            }
        }

        return serverDetInfos;
    }

    /**
     * 在本机执行命令检测软件安装
     */
    private static void checkLocalInstallation(List<String> cmdList, String keyword, String errorMsg, String serverName, String ip, String installPath, List<ServerDetInfo> serverDetInfos) {
        // count tracks commands that gave no valid answer; a thrown exception counts the same as
        // bad output. With two commands where the first throws and the second prints an error
        // text, count ends at 2 and errorMsg is reported.
        int count = 0;
        for (String cmd : cmdList) {
            try {
                // installPath is passed through to CommandUtil together with the command; the
                // result is the list of output lines.
                List<String> outputs = CommandUtil.execSystemCommand(cmd, installPath, true);
                // Lowercasing here plus inside isValidCommandOutput makes the keyword match
                // case-insensitive, so output "Wkhtmltopdf 0.x" still matches keyword
                // "wkhtmltopdf".
                String output = ArrayUtil.join(outputs.toArray(), " ").trim().toLowerCase();
                if (isValidCommandOutput(output, keyword)) {
                    return; // 本地检测成功，直接返回
                }
            } catch (Exception e) {
                // 单个命令失败不抛异常，继续检测下一个命令
            }
            count++;
        }
        // Success returns early, so this condition holds whenever the loop runs to the end. An
        // empty cmdList also gives 0 == 0 and reports errorMsg.
        if (count == cmdList.size()) {
            serverDetInfos.add(ServerDetInfo.builder().serverName(serverName).ip(ip).msg(errorMsg).build());
        }
    }

    /**
     * 通过代理在远程服务器执行命令检测软件安装
     */
    private static void checkRemoteInstallation(List<String> cmdList, String keyword, String errorMsg, String serverName, String ip, List<ServerDetInfo> serverDetInfos) {
        int count = 0;
        for (String cmd : cmdList) {
            try {
                Map<String, Object> params = new HashMap<>();
                params.put("command", cmd);
                // Both numeric arguments are 60*60*1000 = 3,600,000, so an unresponsive agent can
                // hold this loop for a long time on each command.
                String resp = HttpClient.doPostSecurity("execSystemCommand", "e-monitor-robot-server", ip, params, 60 * 60 * 1000, 60 * 60 * 1000);
                // Unlike libreofficeDet, this exception is caught just below and only counts as
                // one failed command, so the next command is still tried.
                if (StringUtils.isBlank(resp)) {
                    throw new RuntimeException(ip + "代理连通异常");
                }

                JSONObject result = JSON.parseObject(resp);
                // If the reply lacks a "data" array, the call chain throws, is caught, and counts
                // as a failed command.
                List<String> lines = result.getJSONArray("data").toJavaList(String.class);
                String output = ArrayUtil.join(lines.toArray(), " ").trim().toLowerCase();
                if (isValidCommandOutput(output, keyword)) {
                    return; // 远程检测成功，直接返回
                }
            } catch (Exception e) {
                // 单个命令失败不抛异常，继续检测下一个命令
            }
            count++;
        }
        if (count == cmdList.size()) {
            serverDetInfos.add(ServerDetInfo.builder().serverName(serverName).ip(ip).msg(errorMsg).build());
        }
    }

    /**
     * 检测wkhtmltopdf软件
     */
    public static List<ServerDetInfo> pdfDet() throws Exception {
        // The service name also names the properties dataId "<service>.properties" read from the
        // DEFAULT_GROUP config group.
        String wkhtmltopdf = "weaver-convert-topdf-service";
        String prop = NacosUtil.getProp("DEFAULT_GROUP", wkhtmltopdf + ".properties");
        // 本地检测参数
        String wkpath = PropUtil.getProperties(prop, "weaver.convert.topdf.wkpath");
        // 容器检测参数
        String commonProp = NacosUtil.getProp("DEFAULT_GROUP", "weaver-emonitor-deployment.properties");
        // The container image id and in-container path come from the shared deployment properties.
        // If a key is unset, String.format writes "null" into the command, which then fails like
        // any other miss.
        String pdfImageId = PropUtil.getProperties(commonProp, "weaver.wkhtmltopdf.imageId");
        String pdfContainerPath = PropUtil.getProperties(commonProp, "weaver.wkhtmltopdf.containerDeployPath");

        // 拼接检测命令
        List<String> cmdList = new ArrayList<>();
        // The OS branch follows the monitor's own OS, and the chosen command list is applied to
        // every target server. skipWindows=false below keeps Windows monitors scanning with the
        // .exe path.
        if (SystemUtil.getOsInfo().isWindows()) {
            cmdList.add(String.format("%s\\bin\\wkhtmltopdf.exe --version", wkpath));
        } else {
            cmdList.add(String.format("%s/bin/wkhtmltopdf --version", wkpath));
            // On non-Windows the host binary is tried first, then the container exec form. Success
            // on either one suppresses the finding.
            cmdList.add(String.format("docker exec %s %s --version", pdfImageId, pdfContainerPath));
        }

        // 调用共用方法，传入wkhtmltopdf的专属参数
        return detectSoftware(wkhtmltopdf, cmdList, "wkhtmltopdf", "未检测到wkhtmltopdf安装", false);
    }

    /**
     * 检测Chrome软件
     */
    public static List<ServerDetInfo> chromeDet() throws Exception {
        // Same pattern as pdfDet: the chrome path comes from the ebatch service's properties, and
        // the container image id and path come from the shared deployment properties.
        String ebatch = "weaver-ebatch-service";
        String prop = NacosUtil.getProp("DEFAULT_GROUP", ebatch + ".properties");
        // 本地检测参数
        String chromePath = PropUtil.getProperties(prop, "weaver.ebatch.chromePath");
        // 容器检测参数
        String commonProp = NacosUtil.getProp("DEFAULT_GROUP", "weaver-emonitor-deployment.properties");
        // Chrome uses skipWindows=true, so a Windows monitor returns an empty list, while pdfDet
        // still runs there.
        String chromeImageId = PropUtil.getProperties(commonProp, "weaver.chrome.imageId");
        String chromeContainerPath = PropUtil.getProperties(commonProp, "weaver.chrome.containerDeployPath");

        // 拼接检测命令
        List<String> cmdList = CollUtil.newArrayList(
                String.format("%s --version", chromePath),
                String.format("docker exec %s %s --version", chromeImageId, chromeContainerPath)
        );

        // 调用共用方法，传入Chrome的专属参数
        return detectSoftware(ebatch, cmdList, "chrome", "未检测到Chrome浏览器安装", true);
    }

    /**
     * Captures a dotted quad at the start of a message (group 1) and the remaining text (group 2).
     * \b rejects a fourth group that runs into more digits, such as "x.x.x.1234". Octets are not
     * range-checked.
     */
    private static final Pattern LEADING_IPV4_MESSAGE_PATTERN = Pattern.compile("^((?:\\d{1,3}\\.){3}\\d{1,3})\\b\\s*(.*)$");
    /**
     * Captures the host list written by appendConnLabel/appendDbHosts after "数据库IP:" (ASCII or
     * full-width colon), up to the next closing parenthesis of either width.
     */
    private static final Pattern DB_IP_MESSAGE_PATTERN = Pattern.compile("数据库IP[:：]\\s*([^）)]*)");
    /**
     * Same idea for the "连接:" label suffix that appendConnLabel adds.
     */
    private static final Pattern CONNECTION_LABEL_PATTERN = Pattern.compile("连接[:：]\\s*([^）)]*)");
    private static final String ZONEINFO_PREFIX = "/usr/share/zoneinfo/";
    /**
     * Marker echoed by captureTimezoneCommandExitCode and removed by filterTimezoneCommandOutput.
     * Both spell this literal out directly, so a change here must be made there too.
     */
    private static final String TIMEZONE_COMMAND_FAILED_PREFIX = "__TIMEZONE_CMD_FAILED__:";
    /**
     * 30 s socket and 5 s connect timeouts used by executeRemoteCommandWithCapture; execCmdSafe
     * passes the same numbers as literals.
     */
    private static final int TIMEZONE_COMMAND_SOCKET_TIMEOUT_MS = 30000;
    private static final int TIMEZONE_COMMAND_CONNECT_TIMEOUT_MS = 5000;

    /**
     * 不传入数据库连接，使用默认选项执行时区检测。
     */
    public static List<String> detectServerTimezone() {
        // An empty connection list makes resolveDbConnections return nothing, so database checks
        // are skipped. An empty dbType also skips the serverTimezone URL check.
        return detectServerTimezone(Collections.emptyList(), "", TimezoneDetectionOptions.defaultOptions());
    }

    /**
     * 时区检测
     *
     * @return 疑似异常的服务器
     */
    public static List<ServerDetInfo> timezoneDet() {
        if (SystemUtil.getOsInfo().isWindows() || ContainerUtil.isContainerDeploy()) {
            LoggerUtil.writeInfoLog("检测到Windows或容器环境，跳过时区检测");
            return new ArrayList<>();
        }

        // Opens a JDBC connection from weaver.properties for the database checks. Problems met
        // while doing so travel in runtimeDbContext.issues and are listed before the OS findings.
        RuntimeTimezoneDbContext runtimeDbContext = resolveRuntimeTimezoneDbContext();
        List<String> timezoneIssues = new ArrayList<>();
        timezoneIssues.addAll(runtimeDbContext.issues);
        // try/finally closes the connections this method opened, even when detection throws.
        // Callers that pass their own connections to detectServerTimezone keep ownership of them.
        try {
            timezoneIssues.addAll(detectServerTimezone(runtimeDbContext.connectionCandidates, runtimeDbContext.dbType));
        } finally {
            runtimeDbContext.close();
        }

        List<ServerDetInfo> serverDetInfos = new ArrayList<>();
        if (CollUtil.isEmpty(timezoneIssues)) {
            return serverDetInfos;
        }

        // For each raw message, the ip column gets the "数据库IP" host list when present, otherwise
        // the leading IPv4 address. msg gets display text built by formatTimezoneWarningMessage.
        for (String issue : timezoneIssues) {
            // serverName 留空，msg 承载最终展示文案。
            if (StrUtil.isBlank(issue)) {
                continue;
            }
            // serverName is left empty because a time-zone finding describes a machine, config
            // file or database rather than a service instance.
            serverDetInfos.add(ServerDetInfo.builder()
                    .ip(extractTimezoneWarningIp(issue))
                    .serverName("")
                    .msg(formatTimezoneWarningMessage(issue))
                    .build());
        }
        return serverDetInfos;
    }

    public static List<String> detectServerTimezone(List<Map<String, Object>> eteamsConnections, String dbType) {
        return detectServerTimezone(eteamsConnections, dbType, TimezoneDetectionOptions.defaultOptions());
    }

    /**
     * One majority-vote candidate. zoneKey (a lowercase region) or offset identifies it, firstIp
     * is the first machine that voted for it, and count is its votes. totalDetected is set after
     * counting to the votes across all candidates, for logging.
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
     * Result of resolveRuntimeTimezoneDbContext. connectionCandidates uses the map keys that
     * resolveDbConnections reads, ownedConnections lists what close() must release, and issues
     * collects messages for the user.
     */
    private static class RuntimeTimezoneDbContext {
        String dbType = "";
        final List<Map<String, Object>> connectionCandidates = new ArrayList<>();
        final List<Connection> ownedConnections = new ArrayList<>();
        final List<String> issues = new ArrayList<>();

        /**
         * Each owned connection is closed in turn, and failures are only logged, so one failing
         * close does not leave the rest open.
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

    /**
     * Holds the values read from weaver.properties together with the key each one came from.
     * Messages can then name the exact spring.datasource.* or commondb.spring.datasource.* key
     * that is missing.
     */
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
     * Main time-zone pass. Phase one checks each machine, phase two elects a baseline and flags
     * deviators, and phase three checks config keys and database connections against that
     * baseline.
     */
    public static List<String> detectServerTimezone(List<Map<String, Object>> eteamsConnections, String dbType,
            TimezoneDetectionOptions options) {
        // A null options argument behaves like defaultOptions, so the SYSTEM fallback warnings
        // stay on.
        TimezoneDetectionOptions effectiveOptions = options == null ? TimezoneDetectionOptions.defaultOptions()
                : options;
        // Repeated here because this public overload can be called directly, bypassing
        // timezoneDet's own check.
        if (SystemUtil.getOsInfo().isWindows() || ContainerUtil.isContainerDeploy()) {
            LoggerUtil.writeInfoLog("检测到Windows或容器环境，跳过时区检测");
            return new ArrayList<>();
        }

        MachineInfoManager machineInfoManager = MachineInfoManager.getInstance();
        // Only machines that MachineInfoManager reports as normal take part in detection and in
        // the baseline vote.
        List<MachineInfo> machineInfos = machineInfoManager.getAllNormalMachineInfos();
        List<String> errorInfos = new ArrayList<>();

        // An empty machine list returns a one-element list, so the caller shows it as an issue
        // rather than as a clean result.
        if (CollUtil.isEmpty(machineInfos)) {
            errorInfos.add("未找到可用的机器进行时区检测");
            return errorInfos;
        }

        String callerDbType = dbType == null ? "" : dbType.trim();
        LoggerUtil.writeInfoLog("TimezoneCheck: 调用方提供的数据库类型=" + callerDbType);

        // The LinkedHashMap keeps machine order, which decides ties in resolveBaselineTimezone and
        // the order of messages. Keys are ips, so two machines sharing an ip keep only the last
        // result.
        Map<String, TimeZoneInfo> machineTz = new LinkedHashMap<>();
        LoggerUtil.writeInfoLog("TimezoneCheck: 开始时区检测，目标机器数量=" + machineInfos.size());
        for (MachineInfo machineInfo : machineInfos) {
            try {
                boolean isMaster = machineInfoManager.isMasterMonitor(machineInfo.getId());
                // Exceptions are caught per machine. A failing machine gets a failure message and
                // is left out of machineTz, so it takes no part in the vote.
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
            // A remote machine whose agent was unreachable and which yielded no data is skipped
            // with only a log line, so an agent outage does not raise time-zone alarms for it.
            if (tz.commandChannelUnavailable && !tz.isDetected()) {
                LoggerUtil.writeInfoLog("TimezoneCheck.OS: ip=" + ip + " 代理链路不可用，跳过该机器时区检测，reason="
                        + StrUtil.emptyToDefault(tz.commandChannelUnavailableReason, "未知原因"));
                continue;
            }
            // Command failures from execCmdSafe/filterTimezoneCommandOutput and Ubuntu config
            // mismatches are reported with the machine ip in front.
            if (CollUtil.isNotEmpty(tz.configIssues)) {
                for (String issue : tz.configIssues) {
                    if (StrUtil.isNotBlank(issue)) {
                        errorInfos.add(ip + " " + issue);
                    }
                }
            }
            // isDetected is true when any of zoneName, offset or abbr is non-blank, so even a bare
            // abbreviation from date counts as detected.
            if (!tz.isDetected()) {
                errorInfos.add(ip + " 无法检测到有效时区信息，请检查timedatectl、date配置文件");
                continue;
            }
            // DST is flagged when timedatectl reported yes or the abbreviation ends with "DT". For
            // example, abbr "CDT" is flagged even if no DST line was parsed.
            if (Boolean.TRUE.equals(tz.dstActive)
                    || (StrUtil.isNotBlank(tz.abbr) && tz.abbr.toUpperCase().endsWith("DT"))) {
                errorInfos.add(ip + " 检测到启用夏令时(DST): " + tz.humanReadable() + "，请使用非DST的标准时区");
            }
            if (StrUtil.isNotBlank(tz.zoneName)) {
                String zn = tz.zoneName.trim();
                String lower = zn.toLowerCase();
                // "UTC+8" style names are rejected. Etc/GMT- names are rejected because the POSIX
                // sign in Etc/GMT is inverted: Etc/GMT-8 is eight hours ahead of UTC.
                if (lower.startsWith("utc+") || lower.startsWith("utc-")) {
                    errorInfos.add(ip + " 服务器时区命名不合规: " + zn + "，请使用标准地区名或GMT±H格式");
                }
                if (lower.startsWith("etc/gmt-")) {
                    errorInfos.add(ip + " 服务器时区命名不合规: " + zn + "（Etc/GMT±N方向与预期相反）");
                }
            }
            if (StrUtil.isNotBlank(tz.abbr)) {
                String ab = tz.abbr.trim();
                // "CST" without a Region/City zone name is flagged because the abbreviation alone
                // names several different zones.
                if ("CST".equalsIgnoreCase(ab)
                        && (StrUtil.isBlank(tz.zoneName) || !tz.zoneName.contains("/"))) {
                    errorInfos.add(ip + " 服务器时区缩写含糊不清: " + ab + ", 请显式设置地区名（如 Asia/Shanghai）");
                }
            }
        }

        // Majority vote over the detected machines; see resolveBaselineTimezone for the ordering
        // rule.
        BaselineTimezone baseline = resolveBaselineTimezone(machineTz);
        if (baseline == null) {
            // Tells "every machine skipped for agent outage" (existing messages returned, no extra
            // alarm) apart from "nothing usable detected" (adds a baseline failure message).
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
        // Phase two. Machines with null or undetected info were already reported in phase one and
        // are skipped here.
        for (Map.Entry<String, TimeZoneInfo> entry : machineTz.entrySet()) {
            String ip = entry.getKey();
            TimeZoneInfo tz = entry.getValue();
            if (tz == null || !tz.isDetected()) {
                continue;
            }
            // Names are compared when both sides have a region, otherwise offsets are compared.
            // See matchesBaseline for a worked case.
            if (!matchesBaseline(tz, baselineZoneKey, baselineOffset)) {
                errorInfos.add(ip + " 服务器时区与基线不一致: 当前=" + tz.humanReadable() + ", 基线="
                        + (StrUtil.isNotBlank(baselineZoneKey) ? baselineZoneKey : baselineOffset));
            }
        }

        LoggerUtil.writeInfoLog("TimezoneCheck: OS时区一致性检查完成，开始校验应用与数据库时区");
        // Only the connections passed in by the caller are checked; this method opens none of its
        // own.
        List<DbConnContext> dbConnContexts = resolveDbConnections(eteamsConnections);
        validateAppAndDbTimezone(errorInfos, baselineZoneKey, baselineOffset, callerDbType, dbConnContexts,
                effectiveOptions);

        LoggerUtil.writeInfoLog("TimezoneCheck: 完成，errorCount=" + errorInfos.size());
        return errorInfos;
    }

    /**
     * True only for a non-empty map in which every entry is non-null, undetected and marked
     * command-channel-unavailable. Two agent-down machines give true; one machine with any
     * detected value gives false.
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

    private static BaselineTimezone resolveBaselineTimezone(Map<String, TimeZoneInfo> machineTz) {
        if (machineTz == null || machineTz.isEmpty()) {
            return null;
        }
        // Candidates are keyed "zone:<lowercase region>" or "offset:<±HH:MM>". A machine that
        // reports both Asia/Shanghai and +08:00 votes for the region, so region-less machines with
        // the same offset form a separate candidate.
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
            // A machine with neither a Region/City name nor a parsable offset, for example only
            // abbr "CST", detects something but casts no vote.
            if (StrUtil.isBlank(zoneKey) && StrUtil.isBlank(offset)) {
                continue;
            }
            totalDetected++;
            // Offsets are normalized first, so "+0800" and "+08:00" land in the same candidate.
            String key = StrUtil.isNotBlank(zoneKey) ? "zone:" + zoneKey : "offset:" + offset;
            BaselineTimezone candidate = candidates.get(key);
            if (candidate == null) {
                candidate = new BaselineTimezone(zoneKey, offset, ip);
                candidates.put(key, candidate);
            }
            candidate.count++;
        }
        BaselineTimezone selected = null;
        // Strictly greater keeps the earlier candidate on ties. Machines voting
        // zone:asia/shanghai, offset:+09:00, zone:asia/shanghai, offset:+09:00 give 2–2, and the
        // Shanghai candidate wins because it was seen first.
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
        // Null info never matches, but callers skip null or undetected entries before calling.
        if (tz == null) {
            return false;
        }
        // 名称优先：双方都有地区名时按名称比较
        String zoneKey = normalizeZoneKey(tz.zoneName);
        // Example with baseline zone "asia/shanghai" and offset "+08:00": a machine with zone
        // Asia/Shanghai matches by name. A machine whose zoneName is blank but whose offset is
        // "+0800" normalizes to "+08:00" and matches by offset.
        if (StrUtil.isNotBlank(baselineZoneKey) && StrUtil.isNotBlank(zoneKey)) {
            return baselineZoneKey.equals(zoneKey);
        }
        // 若缺失名称，则按偏移比较
        return Objects.equals(baselineOffset, normalizeOffset(tz.offset));
    }

    private static String normalizeZoneKey(String zoneName) {
        // Only names containing "/" count as region keys. "UTC", "CST" or blank give null, so such
        // machines are compared and voted by offset.
        if (StrUtil.isBlank(zoneName)) {
            return null;
        }
        if (zoneName.contains("/")) {
            return zoneName.trim().toLowerCase();
        }
        return null;
    }

    private static RuntimeTimezoneDbContext resolveRuntimeTimezoneDbContext() {
        RuntimeTimezoneDbContext context = new RuntimeTimezoneDbContext();
        RuntimeDbConfig config = readRuntimeDbConfig();
        // A null config means the config center was unreachable or no database keys exist at all;
        // both cases are skipped without adding an issue.
        if (config == null) {
            return context;
        }
        // The type is resolved in this order: the configured dbType, then the JDBC URL prefix,
        // then the driver class name.
        context.dbType = resolveDbTypeForTimezone(config.dbType, config.url, config.driver);
        if (StrUtil.isBlank(context.dbType)) {
            context.issues.add("无法识别数据库类型，无法检测数据库全局/会话时区");
            LoggerUtil.writeInfoLog("TimezoneCheck.DB: 无法识别数据库类型，dbType=" + config.dbType
                    + ", url.present=" + StrUtil.isNotBlank(config.url) + ", driver=" + config.driver);
            return context;
        }
        // An unsupported type is only logged, not reported, since there is nothing to check.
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
        // A configured driver wins; otherwise it is looked up from DBTypeEnum by type. A type with
        // no known driver leads to the missing-driver issue below.
        String driver = StrUtil.isNotBlank(config.driver) ? config.driver.trim() : inferDriverForTimezoneDb(context.dbType);
        if (StrUtil.isBlank(driver)) {
            context.issues.add("weaver.properties 中缺少 " + config.driverKey + " 配置，无法建立数据库连接进行时区检测");
            return context;
        }

        // Hosts are parsed before connecting, so a failed connection can still name the database
        // IPs in its message.
        List<String> dbHosts = parseJdbcHosts(config.url);
        try {
            // Loading the class by name lets a JDBC 4 driver register itself with DriverManager
            // before getConnection.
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
            // The connection is registered as owned before anything else can fail, so
            // RuntimeTimezoneDbContext.close releases it.
            context.ownedConnections.add(connection);
            Map<String, Object> candidate = new HashMap<>();
            candidate.put("connection", connection);
            // The candidate map uses the keys resolveDbConnections reads. The label is the URL key
            // such as "spring.datasource.url", which formatTimezoneWarningMessage later hides
            // because it ends in ".url".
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

    private static RuntimeDbConfig readRuntimeDbConfig() {
        RuntimeDbConfig runtimeDbConfig = new RuntimeDbConfig();
        ConfigFetchResult dbTypeRes = fetchConfigValue("weaver.properties", "spring.datasource.dbType");
        ConfigFetchResult primaryUrlRes = fetchConfigValue("weaver.properties", "spring.datasource.url");
        ConfigFetchResult secondaryUrlRes = fetchConfigValue("weaver.properties", "commondb.spring.datasource.url");
        // A fetch that threw (config center error) marks the result unavailable, and then the
        // whole runtime precheck is skipped.
        if (hasConfigUnavailable(dbTypeRes, primaryUrlRes, secondaryUrlRes)) {
            LoggerUtil.writeInfoLog("TimezoneCheck.DB: weaver.properties 暂不可用，跳过运行期数据库连接预检测");
            return null;
        }
        // When none of the three keys exists, for example before weaver.properties is generated,
        // the precheck is skipped quietly.
        if (dbTypeRes.missing && primaryUrlRes.missing && secondaryUrlRes.missing) {
            LoggerUtil.writeInfoLog("TimezoneCheck.DB: 未读取到 weaver.properties 数据库基础配置，跳过运行期数据库连接预检测");
            return null;
        }
        runtimeDbConfig.dbType = dbTypeRes.value;
        // The commondb URL is used only when the primary URL is blank and commondb's is set. The
        // prefix then picks username, password and driver keys from the same family; with only
        // commondb.spring.datasource.url set, the username key is
        // commondb.spring.datasource.username.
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
        // A driver-class-name key that is absent (not failed) falls back to the ".driver" key of
        // the same prefix.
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
     * True when any non-null result failed to fetch. A null array or null entries count as
     * available.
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

    /**
     * Aliases are folded to the short codes used elsewhere. Other values come back trimmed and
     * lowercased, for example "MySQL" → "mysql", so an unknown type reaches
     * isSupportedDbTimezoneType as-is.
     */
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
        return dbTypeLower;
    }

    private static String inferDbTypeFromJdbcUrl(String jdbcUrl) {
        if (StrUtil.isBlank(jdbcUrl)) {
            return "";
        }
        // Only three prefixes are recognized. Any other URL gives "", letting the driver name
        // decide.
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
        // Substring checks run in this order, so a driver class whose name contains both "mysql"
        // and another marker resolves to "mysql".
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

    private static boolean isSupportedDbTimezoneType(String dbType) {
        // "postgre" is accepted next to "pg" because normalizeDbTypeForTimezone maps only
        // "postgresql"/"postgres", so a configured "postgre" stays as written.
        return "mysql".equals(dbType)
                || "ob".equals(dbType)
                || "pg".equals(dbType)
                || "postgre".equals(dbType);
    }

    private static String inferDriverForTimezoneDb(String dbType) {
        // Lookup by name through DBTypeEnum. When that yields no driver, "postgre" falls back to
        // the PG driver and anything else gives "".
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
        // No caller-supplied list means database checks are skipped.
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
            // Candidate maps are read by key: "connection", "address", "label", "dbName" (a label
            // fallback) and "hosts". Values of the wrong type are treated as absent.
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
            // Hosts from the "hosts" entry come first, then hosts parsed from "address",
            // deduplicated in that order.
            List<String> hosts = resolveCandidateHosts(address, hostsObj);
            String dbHosts = displayDbHosts(hosts);
            // Remembers the host list of the last candidate that had one; it is used only for the
            // placeholder returned below when no connection is usable.
            lastAddress = StrUtil.isNotBlank(dbHosts) ? dbHosts : lastAddress;
            if (connection == null) {
                LoggerUtil.writeInfoLog("TimezoneCheck.DB: 跳过无效的数据库连接，address=" + formatAddressForLog(dbHosts));
                continue;
            }
            try {
                // Closed connections are skipped with a log line. A SQLException from isClosed is
                // also logged and the candidate skipped.
                if (connection.isClosed()) {
                    LoggerUtil.writeInfoLog("TimezoneCheck.DB: 传入的数据库连接已关闭，address=" + formatAddressForLog(dbHosts));
                    continue;
                }
                LoggerUtil.writeInfoLog("TimezoneCheck.DB: 使用调用方提供的数据库连接，address=" + formatAddressForLog(dbHosts));
                // The label falls back to the host list, then to "candidate#N" where N is the
                // 1-based position in the input list.
                contexts.add(new DbConnContext(connection, address,
                        StrUtil.isNotBlank(label) ? label : resolveCandidateLabel(dbHosts, candidateIndex), hosts));
            } catch (SQLException e) {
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
        // The placeholder context carries no connection, so validateAppAndDbTimezone's
        // hasUsableConnection filter leaves it out of the database checks.
        if (StrUtil.isNotBlank(lastAddress)) {
            return Collections.singletonList(new DbConnContext(null, lastAddress,
                    resolveCandidateLabel(lastAddress, candidateIndex), resolveCandidateHosts(lastAddress, null)));
        }
        return Collections.emptyList();
    }

    private static String resolveCandidateLabel(String address, int candidateIndex) {
        // Example: hosts "h1、h2" give that string as label; with no hosts, the third candidate
        // gets "candidate#3".
        if (StrUtil.isNotBlank(address)) {
            return address;
        }
        return "candidate#" + candidateIndex;
    }

    private static String appendConnLabel(String base, DbConnContext ctx) {
        if (ctx == null) {
            return base;
        }
        // Builds the suffixes that DB_IP_MESSAGE_PATTERN and CONNECTION_LABEL_PATTERN parse later.
        // For base "数据库会话时区获取为空", hosts [h1] and label "spring.datasource.url", the result is base
        // + "（数据库IP: h1）（连接: spring.datasource.url）".
        String label = ctx.displayLabel();
        String dbHosts = ctx.displayDbHosts();
        StringBuilder suffix = new StringBuilder();
        if (StrUtil.isNotBlank(dbHosts)) {
            suffix.append("（数据库IP: ").append(dbHosts).append("）");
        }
        // The label is omitted when it repeats the host list or is a JDBC URL, so URLs never
        // appear in the suffix.
        if (StrUtil.isNotBlank(label) && !label.equals(dbHosts) && !isJdbcUrl(label)) {
            suffix.append("（连接: ").append(label).append("）");
        }
        if (suffix.length() == 0) {
            return base;
        }
        return base + suffix;
    }

    /**
     * Same host suffix as appendConnLabel, without a label; used when no DbConnContext exists yet.
     */
    private static String appendDbHosts(String base, List<String> hosts) {
        String dbHosts = displayDbHosts(hosts);
        if (StrUtil.isBlank(dbHosts)) {
            return base;
        }
        return base + "（数据库IP: " + dbHosts + "）";
    }

    private static List<String> resolveCandidateHosts(String address, Object hostsObj) {
        // The LinkedHashSet drops duplicate hosts while keeping first-seen order; every entry
        // passes through normalizeDbHost.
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

    /**
     * A JDBC URL is parsed by parseJdbcHosts; anything else is treated as a comma-separated host
     * list.
     */
    private static List<String> parseAddressHosts(String address) {
        if (StrUtil.isBlank(address)) {
            return Collections.emptyList();
        }
        String value = address.trim();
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

    /**
     * Examples: "h1:3306/db" is cut at the slash to "h1:3306", and its single colon strips the
     * port to "h1". "[fe80::1]:3306" gives "fe80::1". A bare "fe80::1" has two colons and is left
     * unchanged.
     */
    private static String normalizeDbHost(String host) {
        if (StrUtil.isBlank(host)) {
            return "";
        }
        String value = host.trim();
        if (isJdbcUrl(value)) {
            // A JDBC URL contributes only its first host here; parseAddressHosts is the path that
            // keeps all of them.
            List<String> parsed = parseJdbcHosts(value);
            return CollUtil.isEmpty(parsed) ? "" : parsed.get(0);
        }
        int slash = value.indexOf('/');
        if (slash >= 0) {
            value = value.substring(0, slash);
        }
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

    /**
     * Hosts are joined with "、". DB_IP_MESSAGE_PATTERN stops only at a closing parenthesis, so the
     * whole list is captured back.
     */
    private static String displayDbHosts(List<String> hosts) {
        if (CollUtil.isEmpty(hosts)) {
            return "";
        }
        return CollUtil.join(hosts, "、");
    }

    private static boolean isJdbcUrl(String value) {
        return StrUtil.isNotBlank(value) && value.trim().toLowerCase().startsWith("jdbc:");
    }

    private static String formatAddressForLog(String address) {
        return StrUtil.isNotBlank(address) ? address : "未知";
    }

    private static TimeZoneInfo detectTimeZoneForMachine(boolean isMaster, String ip) {
        // One TimeZoneInfo gathers the results of all five methods along with command issues and
        // the agent-unavailable flag. Later methods fill only what earlier ones left blank, except
        // date, which always runs.
        TimeZoneInfo res = new TimeZoneInfo();
        // The Ubuntu check runs first because Ubuntu hosts use their own /etc/localtime and
        // /etc/timezone logic, and method 2 is disabled for them.
        boolean isUbuntu = isUbuntuServer(isMaster, ip, res);
        // method 1: timedatectl
        List<String> tdc = execCmdSafe(isMaster, ip,
                "timedatectl 2>/dev/null || timedatectl status 2>/dev/null || true", res.configIssues,
                "timedatectl 时区读取", res);
        // The trailing "|| true" keeps the exit status zero, and this command is not wrapped by
        // captureTimezoneCommandExitCode, so a missing timedatectl just yields empty output.
        if (CollUtil.isNotEmpty(tdc)) {
            parseTimedatectlOutput(tdc, res);
            if (res.isDetected()) {
                LoggerUtil.writeInfoLog("TimezoneCheck.OS: ip=" + ip + " source=timedatectl zone="
                        + (res.zoneName == null ? "" : res.zoneName) + " abbr=" + (res.abbr == null ? "" : res.abbr)
                        + " offset=" + (res.offset == null ? "" : res.offset));
            }
        }
        // For Ubuntu, config mismatches are always added as issues. The zone name is borrowed from
        // /etc/localtime first and /etc/timezone second, and only when timedatectl gave none.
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
            // readlink -f resolves the link to its zoneinfo target; the ls -l fallback yields an
            // "a -> b" line that parseZoneFromLocaltime also understands.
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
            // Reads ZONE= from /etc/sysconfig/clock. Only a value containing "/" is accepted, so
            // ZONE="UTC" is ignored.
            List<String> clk = execCmdSafe(isMaster, ip,
                    "test -f /etc/sysconfig/clock && grep -E '^ZONE=' /etc/sysconfig/clock | cut -d= -f2 | tr -d '\"' 2>/dev/null || true",
                    res.configIssues, "/etc/sysconfig/clock 时区读取", res);
            if (CollUtil.isNotEmpty(clk)) {
                String v = clk.get(0).trim();
                if (v.contains("/")) {
                    res.zoneName = v;
                    res.source = "/etc/sysconfig/clock";
                    LoggerUtil.writeInfoLog("TimezoneCheck.OS: ip=" + ip + " source=/etc/sysconfig/clock zone=" + res.zoneName);
                }
            }
        }
        // method 4: env TZ
        if (StrUtil.isBlank(res.zoneName)) {
            // TZ is read from the environment of the shell that runs the command (local process or
            // agent). As above, it must contain "/".
            List<String> tz = execCmdSafe(isMaster, ip, "printenv TZ 2>/dev/null || true", res.configIssues,
                    "TZ 环境变量读取", res);
            if (CollUtil.isNotEmpty(tz)) {
                String v = tz.get(0).trim();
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
        // date always runs and overwrites abbr and offset even when timedatectl set them. Output
        // "CST +0800" gives abbr "CST" and offset "+0800"; normalizeOffset converts that to
        // "+08:00" later.
        if (CollUtil.isNotEmpty(dc)) {
            String line = ArrayUtil.join(dc.toArray(), " ").trim();
            String[] parts = line.split("\\s+");
            // Output with fewer than two tokens leaves abbr and offset as they were.
            if (parts.length >= 2) {
                res.abbr = parts[0].trim();
                res.offset = parts[1].trim();
            }
            if (StrUtil.isNotBlank(res.abbr) && res.abbr.toUpperCase().endsWith("DT")) {
                res.dstActive = true;
            }
            // source becomes "date" whenever date printed something, even when zoneName came from
            // another source, so humanReadable then shows "src=date".
            if (StrUtil.isNotBlank(res.abbr) || StrUtil.isNotBlank(res.offset)) {
                res.source = "date";
                LoggerUtil.writeInfoLog("TimezoneCheck.OS: ip=" + ip + " source=date abbr="
                        + (res.abbr == null ? "" : res.abbr) + " offset=" + (res.offset == null ? "" : res.offset));
            }
        }
        return res;
    }

    /**
     * localtimeZone and timezoneFileZone are the zones read from each file; issues collects
     * Ubuntu-only mismatch messages for the caller to merge.
     */
    private static class UbuntuTimezoneConfig {
        String localtimeZone;
        String timezoneFileZone;
        List<String> issues = new ArrayList<>();
    }

    private static boolean isUbuntuServer(boolean isMaster, String ip, TimeZoneInfo info) {
        // /etc/os-release is read only if it exists; a non-zero exit of cat is turned into an
        // issue by filterTimezoneCommandOutput.
        List<String> osRelease = execCmdSafe(isMaster, ip,
                "if [ -f /etc/os-release ]; then " + captureTimezoneCommandExitCode("cat /etc/os-release 2>/dev/null") + "; fi",
                info.configIssues, "/etc/os-release 读取", info);
        if (CollUtil.isEmpty(osRelease)) {
            return false;
        }
        // ID=ubuntu (any case) or a NAME containing "ubuntu" identifies Ubuntu. NAME="Ubuntu" is
        // unquoted first and then matches.
        for (String raw : osRelease) {
            String line = raw == null ? "" : raw.trim();
            if (StrUtil.isBlank(line) || !line.contains("=")) {
                continue;
            }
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

    private static String unquoteOsReleaseValue(String value) {
        if (value == null) {
            return "";
        }
        String v = value.trim();
        // Strips one pair of matching quotes: "\"ubuntu\"" and "'ubuntu'" both give "ubuntu",
        // while a mismatched pair such as "\"ubuntu'" is kept whole.
        if (v.length() >= 2) {
            char first = v.charAt(0);
            char last = v.charAt(v.length() - 1);
            if ((first == '"' && last == '"') || (first == '\'' && last == '\'')) {
                return v.substring(1, v.length() - 1).trim();
            }
        }
        return v;
    }

    private static UbuntuTimezoneConfig detectUbuntuTimezoneConfig(boolean isMaster, String ip, String detectedZone, TimeZoneInfo info) {
        // Issues here go into result.issues rather than info.configIssues;
        // detectTimeZoneForMachine merges them afterwards.
        UbuntuTimezoneConfig result = new UbuntuTimezoneConfig();
        List<String> localtimeOut = execCmdSafe(isMaster, ip,
                "if [ -e /etc/localtime ]; then " + captureTimezoneCommandExitCode("readlink -f /etc/localtime 2>/dev/null || ls -l /etc/localtime 2>/dev/null") + "; fi",
                result.issues, "Ubuntu /etc/localtime 读取", info);
        result.localtimeZone = parseZoneFromLocaltime(localtimeOut);

        List<String> timezoneOut = execCmdSafe(isMaster, ip,
                "if [ -f /etc/timezone ]; then " + captureTimezoneCommandExitCode("cat /etc/timezone 2>/dev/null") + "; fi",
                result.issues, "Ubuntu /etc/timezone 读取", info);
        result.timezoneFileZone = parseTimezoneFileZone(timezoneOut);
        // Valid means it contains "/", normalizes without error to a region, and ZoneId.of accepts
        // it. "Asia/Shanghai" and "Etc/UTC" pass; "UTC" fails for lack of a slash, and
        // "Asia/Nowhere" fails the ZoneId lookup.
        boolean timezoneFileValid = isValidRegionTimezone(result.timezoneFileZone);
        if (!timezoneFileValid) {
            result.issues.add("Ubuntu /etc/timezone 内容不是正确的时区配置，当前值="
                    + StrUtil.emptyToDefault(result.timezoneFileZone, "空")
                    + "，请配置为 " + "/usr/share/zoneinfo/" + " 下对应的 Region/City 名称");
        } else {
            LoggerUtil.writeInfoLog("TimezoneCheck.OS: ip=" + ip + " source=ubuntu-timezone zone=" + result.timezoneFileZone);
        }

        // When /etc/localtime is a plain copy rather than a symlink, readlink yields no zoneinfo
        // path. A byte comparison with the zone file named in /etc/timezone can then confirm the
        // zone.
        if (StrUtil.isBlank(result.localtimeZone) && timezoneFileValid && localtimeMatchesZoneFile(isMaster, ip, result.timezoneFileZone, result.issues, info)) {
            result.localtimeZone = result.timezoneFileZone;
            LoggerUtil.writeInfoLog("TimezoneCheck.OS: ip=" + ip + " source=ubuntu-localtime-content zone=" + result.localtimeZone);
        }

        // A missing localtime zone is forgiven when timedatectl reports the same valid zone as
        // /etc/timezone; otherwise an issue asks to check /etc/localtime.
        if (StrUtil.isBlank(result.localtimeZone)) {
            boolean hasTimedatectlTimezoneAgreement = StrUtil.isNotBlank(detectedZone)
                    && timezoneFileValid
                    && sameTimezoneValue(detectedZone, result.timezoneFileZone);
            if (!hasTimedatectlTimezoneAgreement) {
                result.issues.add("Ubuntu /etc/localtime 未能解析或确认标准时区，请确认其内容与 /usr/share/zoneinfo/Region/City 一致");
            }
        } else {
            LoggerUtil.writeInfoLog("TimezoneCheck.OS: ip=" + ip + " source=ubuntu-localtime zone=" + result.localtimeZone);
        }

        if (StrUtil.isNotBlank(result.localtimeZone) && timezoneFileValid
                && !sameTimezoneValue(result.localtimeZone, result.timezoneFileZone)) {
            result.issues.add("Ubuntu /etc/localtime 与 /etc/timezone 不一致: localtime=" + result.localtimeZone
                    + ", timezone=" + result.timezoneFileZone);
        }

        // timedatectl's zone is cross-checked against both files. The comparison goes through
        // normalizeTzString, so case and aliases such as "PRC" versus "Asia/Shanghai" do not count
        // as differences.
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
        // The zone is validated before it is placed into a shell path.
        if (!isValidRegionTimezone(timezone)) {
            return false;
        }
        String zonePath = "/usr/share/zoneinfo/" + timezone.trim();
        // The path and the echoed name are quoted with quoteShellArg. The command prints the zone
        // name only when the zone file exists and cmp finds it byte-identical to /etc/localtime;
        // "|| true" keeps the exit status zero.
        List<String> output = execCmdSafe(isMaster, ip,
                "if [ -f " + quoteShellArg(zonePath) + " ] && cmp -s /etc/localtime " + quoteShellArg(zonePath)
                        + "; then echo " + quoteShellArg(timezone.trim()) + "; fi || true",
                issues, "Ubuntu /etc/localtime 内容校验", info);
        // Comparing the echoed line against the requested zone guards against unrelated output
        // being taken as a match.
        return CollUtil.isNotEmpty(output) && sameTimezoneValue(output.get(0), timezone);
    }

    // Wraps the value in single quotes for the shell, escaping embedded single quotes.
    private static String quoteShellArg(String value) {
        if (value == null) {
            return "''";
        }
        // Example: a'b becomes 'a'"'"'b' — close the quote, emit a double-quoted single quote,
        // reopen.
        return "'" + value.replace("'", "'\"'\"'") + "'";
    }

    private static void parseTimedatectlOutput(List<String> lines, TimeZoneInfo info) {
        if (CollUtil.isEmpty(lines)) return;
        // Matches e.g. "Time zone: Asia/Shanghai (CST, +0800)", which yields zone Asia/Shanghai,
        // abbr CST and offset +0800 from the parenthesized pair split on the comma.
        Pattern pZoneEn = Pattern.compile("^\\s*Time\\s*zone:\\s*([\\w_./+-]+)");
        // Same layout with the Chinese label and either colon width, for localized timedatectl
        // output.
        Pattern pZoneZh = Pattern.compile("^\\s*时区[:：]\\s*([\\w_./+-]+)");
        // Matches "DST active: yes" or "DST enabled: no"; group 2 carries the yes/no answer.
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
            // DST lines are checked only on lines that are not zone lines; the last matching line
            // wins.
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

    private static String parseZoneFromLocaltime(List<String> linkLines) {
        // Handles readlink -f output such as "/usr/share/zoneinfo/Asia/Shanghai" →
        // "Asia/Shanghai", and ls -l lines ending in "-> .../usr/share/zoneinfo/Asia/Shanghai".
        if (CollUtil.isEmpty(linkLines)) return null;
        for (String l : linkLines) {
            String line = l.trim();
            int idx = line.indexOf("/usr/share/zoneinfo/");
            if (idx >= 0) {
                String suffix = line.substring(idx + "/usr/share/zoneinfo/".length());
                // The suffix must contain "/", so a link to "/usr/share/zoneinfo/UTC" yields
                // nothing and later methods are tried.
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

    private static String parseTimezoneFileZone(List<String> lines) {
        // Returns the first non-blank, non-comment line with any trailing comment removed:
        // "Asia/Shanghai # set" → "Asia/Shanghai". No such line gives null.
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

    private static boolean isValidRegionTimezone(String timezone) {
        // The cheap checks come first, so ZoneId.of runs only on names that already normalized to
        // a region.
        if (StrUtil.isBlank(timezone) || !timezone.contains("/")) {
            return false;
        }
        NormalizedTz normalizedTz = normalizeTzString(timezone);
        return normalizedTz != null && !normalizedTz.hasError()
                && StrUtil.isNotBlank(normalizedTz.region)
                && isKnownZoneId(timezone);
    }

    private static boolean isKnownZoneId(String timezone) {
        // ZoneId.of throws for unknown or malformed IDs, which is read as "not known".
        try {
            ZoneId.of(timezone.trim());
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static boolean sameTimezoneValue(String left, String right) {
        // Both sides go through normalizeTzString, so "asia/shanghai" equals "Asia/Shanghai" and
        // "PRC" equals "Asia/Shanghai". A blank side never matches.
        if (StrUtil.isBlank(left) || StrUtil.isBlank(right)) {
            return false;
        }
        return normalizedEquals(normalizeTzString(left), normalizeTzString(right));
    }

    private static String extractLeadingIp(String message) {
        // Returns the dotted quad that starts the message, or "" when the message does not start
        // with one.
        if (StrUtil.isBlank(message)) {
            return "";
        }
        Matcher matcher = LEADING_IPV4_MESSAGE_PATTERN.matcher(message.trim());
        if (matcher.find()) {
            return matcher.group(1);
        }
        return "";
    }

    private static String extractTimezoneWarningIp(String message) {
        // A "数据库IP" suffix wins over a leading ip, so database findings show the database hosts in
        // the ip column.
        String dbHosts = extractDbHostsFromMessage(message);
        if (StrUtil.isNotBlank(dbHosts)) {
            return dbHosts;
        }
        return extractLeadingIp(message);
    }

    private static String formatTimezoneWarningMessage(String issue) {
        // Worked example: "<ip> 服务器时区与基线不一致: 当前=Asia/Tokyo JST +0900 src=date, 基线=asia/shanghai"
        // becomes "服务器IP：<ip>，服务器时区与基准时区不一致\n当前：Asia/Tokyo JST +0900，基准：Asia/Shanghai".
        String message = StrUtil.emptyToDefault(issue, "").trim();
        if (StrUtil.isBlank(message)) {
            return "检测结果为空";
        }

        String dbHosts = extractDbHostsFromMessage(message);
        String connLabel = extractConnectionLabel(message);
        // The metadata suffixes are read first and then removed, so they appear only in the prefix
        // and never inside the body text.
        message = removeTimezoneWarningMeta(message);

        String leadingIp = extractLeadingIp(message);
        // The leading ip is cut off the body here and shown in the "服务器IP" prefix instead, unless
        // a database host list takes that slot.
        if (StrUtil.isNotBlank(leadingIp)) {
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
        // Labels that are JDBC URLs or end with ".url" (config key names such as
        // spring.datasource.url) are not shown.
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
        // Only the first "数据库IP" occurrence counts; its text runs up to the next closing
        // parenthesis.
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
        // Removing the matched text leaves "（）" behind, which the next steps delete; whitespace
        // runs are then collapsed to one space.
        String result = DB_IP_MESSAGE_PATTERN.matcher(message).replaceAll("");
        result = CONNECTION_LABEL_PATTERN.matcher(result).replaceAll("");
        result = result.replace("（）", "");
        result = result.replaceAll("\\s+", " ").trim();
        return result;
    }

    private static String formatTimezoneIssueBody(String message, boolean databaseIssue, boolean serverIssue) {
        // The formatters are tried in order and the first non-blank result wins. Comparison comes
        // first because config mismatches also carry "当前=", and they get a config title through
        // the extracted config item.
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

    private static String formatCurrentBaselineIssue(String message, boolean databaseIssue, boolean serverIssue) {
        // Accepts both the raw "基线=" and the already cleaned "基准=" marker. The baseline must come
        // after the current value, otherwise this formatter declines.
        int currentIndex = findFirstIndex(message, "当前=", "当前偏移=");
        int baselineIndex = findFirstIndex(message, "基线=", "基准=");
        if (currentIndex < 0 || baselineIndex <= currentIndex) {
            return "";
        }

        String currentKey = message.startsWith("当前偏移=", currentIndex) ? "当前偏移=" : "当前=";
        String baselineKey = message.startsWith("基准=", baselineIndex) ? "基准=" : "基线=";
        // Example: "weaver.time-zone 与服务器时区不一致: 当前=+09:00, 基线=asia/shanghai" gives subject
        // "weaver.time-zone 与服务器时区不一致", current "+09:00" and baseline "asia/shanghai". The output
        // is "配置文件时区与基准时区不一致\n配置项：weaver.time-zone，当前：+09:00，基准：Asia/Shanghai".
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

    private static String resolveTimezoneComparisonTitle(String subject, boolean databaseIssue, boolean serverIssue, String configItem) {
        // Title precedence: config item or config wording, then database, then server, and finally
        // the cleaned subject itself.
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

        /**
         * Lower numbers rank first: summarizeIssues keeps the issue with the smallest priority, so
         * agent trouble outranks permission, command and unknown issues.
         */
        IssueCategory(int priority) {
            this.priority = priority;
        }

        // 返回该分类优先级。
        int priority() {
            return priority;
        }
    }

    private static String formatDbGlobalSessionIssue(String message) {
        // Example: "数据库全局时区与会话时区不一致: 全局=+08:00, 会话=utc" becomes
        // "数据库默认时区与当前连接时区不一致\n默认：+08:00，当前连接：UTC".
        int globalIndex = message.indexOf("全局=");
        int sessionIndex = message.indexOf("会话=");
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
        // Example detail "h1=asia/shanghai, h2=+09:00" becomes "当前：h1=Asia/Shanghai，h2=+09:00";
        // the detail starts after the first colon of either width.
        String prefix = "多个数据库服务器的系统时区不一致";
        if (!message.startsWith(prefix)) {
            return "";
        }
        String detail = "";
        int colonIndex = findFirstIndex(message, ":", "：");
        if (colonIndex >= 0 && colonIndex + 1 < message.length()) {
            detail = message.substring(colonIndex + 1).trim();
        }
        if (StrUtil.isBlank(detail)) {
            return prefix;
        }
        return prefix + "\n当前：" + formatDbHostTimezonePairs(detail);
    }

    private static String formatConfigTimezoneIssue(String message) {
        // Recognizes config messages by key or file wording. The missing case gets its own
        // wording, and other cases are prefixed with the config file and item names.
        if (!isConfigTimezoneMessage(message)) {
            return "";
        }
        String configItem = extractTimezoneConfigItem(message);
        String configFile = extractConfigFileName(message);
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
        // Example: "weaver.properties 中缺少 weaver.time-zone 配置" gives
        // "配置文件：weaver.properties，配置项：weaver.time-zone，缺少配置".
        String prefix = formatConfigPrefix(configFile, configItem);
        if (message.contains("serverTimezone 参数")) {
            return prefix + "缺少 serverTimezone 参数（MySQL/OB 必须配置）";
        }
        // For the combined URL message the item prefix is dropped, because the message names two
        // alternative keys.
        if (message.contains("spring.datasource.url/commondb.spring.datasource.url")) {
            String reason = message.contains("无法检测数据库全局/会话时区")
                    ? "缺少数据库连接配置，无法检测数据库时区"
                    : "缺少数据库连接配置，无法校验 serverTimezone";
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
        // Only messages starting with "数据库" are handled; comparisons and the global/session
        // mismatch were already taken by earlier formatters.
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
        // Matches the phase-one server messages. formatTimezoneValue removes the "src=..." token
        // from the detail, so only zone, abbreviation and offset remain.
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
        // Example: file "weaver.properties" and item "weaver.time-zone" give
        // "配置文件：weaver.properties，配置项：weaver.time-zone，"; with both blank the result is "".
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
        return CollUtil.join(parts, "，") + "，";
    }

    private static boolean isConfigTimezoneMessage(String message) {
        if (StrUtil.isBlank(message)) {
            return false;
        }
        // Plain substring tests on key names and config wording used by the messages built in this
        // class.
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
        // More specific keys come first, so "spring.datasource.url.serverTimezone" wins over
        // "spring.datasource.url", and "commondb.spring.datasource.url" wins over the key it
        // contains.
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
        // The first "*.properties" token wins, e.g. "weaver-data-search-service.properties".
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
        // Examples: "asia/shanghai" → "Asia/Shanghai", "+08：00" → "+08:00" (full-width colon
        // between digits), "Asia/Tokyo JST +0900 src=date" → "Asia/Tokyo JST +0900", "utc" →
        // "UTC".
        String result = stripTrailingSeparators(value);
        result = result.replaceAll("(?<=\\d)：(?=\\d)", ":");
        result = result.replaceAll("\\s*src=[^\\s，,]+", "");
        result = result.trim();
        if (result.matches("(?i)^[a-z_]+/[a-z0-9_+\\-]+(?:/[a-z0-9_+\\-]+)?$")) {
            return formatZoneName(result);
        }
        if ("utc".equalsIgnoreCase(result)) {
            return "UTC";
        }
        return result;
    }

    private static String formatZoneName(String zoneName) {
        // Each slash part has its underscore parts title-cased: "america/argentina/buenos_aires" →
        // "America/Argentina/Buenos_Aires". The -1 split limit keeps empty parts, so "__" survives
        // the join.
        String[] parts = zoneName.trim().split("/");
        List<String> formatted = new ArrayList<>();
        for (String part : parts) {
            if (StrUtil.isBlank(part)) {
                continue;
            }
            String[] subParts = part.split("_", -1);
            for (int i = 0; i < subParts.length; i++) {
                if (StrUtil.isBlank(subParts[i])) {
                    continue;
                }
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
        // Splits on either comma width. Pairs without "=" are only cleaned; for the others, the
        // value after "=" is formatted as a zone.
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
        // Maps internal wording to display wording. The colon rule skips colons between digits, so
        // "+08:00" survives while "非法: x, 原始值=y" becomes "非法：x，原始值=y".
        String result = message.trim();
        result = result.replace("DB主机OS时区", "数据库服务器时区");
        result = result.replace("数据库全局时区", "数据库默认时区");
        result = result.replace("数据库会话时区", "数据库当前连接时区");
        result = result.replace("服务器时区与基线不一致", "服务器时区与基准时区不一致");
        result = result.replace("基线=", "基准=");
        result = result.replace(": ", "：");
        result = result.replaceAll("(?<!\\d):(?!\\d)", "：");
        result = result.replace(", ", "，");
        return result;
    }

    private static String detailAfterSeparator(String message) {
        // The detail is the text after the first colon of either width; a message with nothing
        // after the colon gives "".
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
        // Returns the smallest index found among the needles, or -1 when none occurs or the inputs
        // are null.
        int result = -1;
        for (String needle : needles) {
            int index = value.indexOf(needle);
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
        // Loops, so mixed trailing separators all go: "abc,：" → "abc".
        while (result.endsWith(",") || result.endsWith("，")
                || result.endsWith(":") || result.endsWith("：")) {
            result = result.substring(0, result.length() - 1).trim();
        }
        return result;
    }

    // 追加 shell 片段：命令以非零码退出时输出失败标记和退出码。
    private static String captureTimezoneCommandExitCode(String cmd) {
        // Example: "cat /etc/timezone 2>/dev/null" exiting with 1 prints
        // "__TIMEZONE_CMD_FAILED__:1" as an extra line. $? is read straight after the command,
        // before anything else can reset it.
        return cmd
                + "; _timezone_cmd_code=$?; if [ $_timezone_cmd_code -ne 0 ]; then echo \""
                + "__TIMEZONE_CMD_FAILED__:"
                + "\"$_timezone_cmd_code; fi";
    }

    private static List<String> execCmdSafe(boolean isMaster, String ip, String cmd, List<String> issues, String detectItem, TimeZoneInfo info) {
        // Runs locally on the master, or through the agent with 30 s socket and 5 s connect
        // timeouts; either way the output passes through filterTimezoneCommandOutput.
        try {
            if (isMaster) {
                return filterTimezoneCommandOutput(CommandUtil.execSystemCommand(cmd, true), issues, detectItem);
            } else {
                return filterTimezoneCommandOutput(executeRemoteCommand(cmd, ip, 30000, 5000), issues, detectItem);
            }
        } catch (Exception e) {
            // Only remote failures classified as agent-unreachable mark the channel unavailable,
            // and they add no issue. Every other failure, local ones included, becomes "<item>失败:
            // <detail>". The method then returns an empty list.
            String detail = sanitizeDetail(e.getMessage());
            IssueCategory category = classifyIssueByMessage(detail);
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
        // Lines starting with the failure marker become issues and are removed; example
        // "__TIMEZONE_CMD_FAILED__:2" with item "date 时区读取" gives "date 时区读取失败: 命令退出码=2". Null or
        // empty input is returned unchanged.
        if (CollUtil.isEmpty(lines)) {
            return lines;
        }
        List<String> filtered = new ArrayList<>();
        for (String line : lines) {
            String trimmed = line == null ? "" : line.trim();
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
        // An exact duplicate is not added twice, so repeated failures of one command are reported
        // once per list.
        if (issues != null && StrUtil.isNotBlank(issue) && !issues.contains(issue)) {
            issues.add(issue);
        }
    }

    private static List<ServerDetInfo> detectSystemToolInstallation(List<String> cmdList, String toolName, String errorMsg) {
        // Unlike detectSoftware, this scans every normal machine rather than the hosts of one
        // service, and records findings by ip only.
        MachineInfoManager machineInfoManager = MachineInfoManager.getInstance();
        List<MachineInfo> machineInfos = machineInfoManager.getAllNormalMachineInfos();
        List<ServerDetInfo> serverDetInfos = new ArrayList<>();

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
        /**
         * state is the verdict, hasReadableLang tells whether a LANG value was read, and messages
         * are the detail lines for the summary.
         */
        final LangCheckState state;
        final boolean hasReadableLang;
        final List<String> messages;

        private LangCheckResult(LangCheckState state, boolean hasReadableLang, List<String> messages) {
            this.state = state;
            this.hasReadableLang = hasReadableLang;
            this.messages = messages;
        }

        /**
         * A null message list is replaced by an empty one, so callers can iterate without checks.
         */
        static LangCheckResult of(LangCheckState state, boolean hasReadableLang, List<String> messages) {
            return new LangCheckResult(state, hasReadableLang,
                    messages == null ? Collections.emptyList() : messages);
        }

        /**
         * Verdict for an absent file; summarizeLangCheckResults does not count it as an issue.
         */
        static LangCheckResult skipped() {
            return of(LangCheckState.SKIPPED, false, Collections.emptyList());
        }
    }

    /**
     * CharsetDetectionResult聚合locale -a的可用字符集和命令问题。
     */
    private static final class CharsetDetectionResult {
        /**
         * Keys are the four canonical names used in the priority list; values are the spelling
         * found in the locale -a output, which is what gets written into the files.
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
         * Blank details are dropped, and an issue with the same category and detail as an existing
         * one is not added twice.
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
        // The "closeServerEncodingCheck" setting from ConfigPath.PARAM_PATH disables the scan when
        // it is "1"; a missing value counts as "0".
        String closeServerEncodingCheck = StrUtil.emptyToDefault(SharedUtility.getSetting(ConfigPath.PARAM_PATH, "closeServerEncodingCheck"), "0");
        if ("1".equals(closeServerEncodingCheck)) {
            LoggerUtil.writeInfoLog("关闭编码检测");
            return new ArrayList<>();
        }
        // Only Windows is skipped here; container deployments are still scanned.
        if (SystemUtil.getOsInfo().isWindows()) {
            LoggerUtil.writeInfoLog("检测到Windows系统，跳过编码检测");
            return new ArrayList<>();
        }
        // Priority order for picking a charset when LANG names no family: the English forms before
        // the Chinese ones, and the "UTF-8" spelling before "utf8".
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

        if (CollUtil.isEmpty(machineInfos)) {
            LoggerUtil.writeInfoLog("未找到可用的机器进行编码检测");
            return Collections.singletonList("未找到可用的机器进行编码检测");
        }

        List<String> errorInfos = new ArrayList<>();
        for (MachineInfo machineInfo : machineInfos) {
            // A machine without ip or id cannot be reached by either channel, so it is reported as
            // incomplete and skipped.
            if (StrUtil.isEmpty(machineInfo.getIp()) || StrUtil.isEmpty(machineInfo.getId())) {
                errorInfos.add("MachineInfo 信息不完整");
                continue;
            }
            boolean isMaster = machineInfoManager.isMasterMonitor(machineInfo.getId());
            String ip = machineInfo.getIp();
            String machineId = machineInfo.getId();
            try {
                // Findings for one machine arrive as a single line; an exception becomes an
                // "编码检测失败" line for that ip.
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
        // The charset map may be empty while issues exist, for example when the agent failed.
        Map<String, String> availableCharsets = detectionResult.getAvailableCharsets();
        List<String> machineMessages = new ArrayList<>();
        // File access is checked once up front, and the result decides later existence, read and
        // write calls. Its immediate messages (read or agent problems) are reported even if
        // everything else is fine.
        LocalePermissionContext permissionContext = collectLocalePermissionContext(machineId, isMaster);
        if (permissionContext != null) {
            machineMessages.addAll(permissionContext.getMessages());
        }

        if (CollUtil.isNotEmpty(availableCharsets)) {
            ConfiguredLocaleInfo configuredLocale = detectConfiguredLocaleInfo(machineId, permissionContext);
            LocaleFamily configuredFamily = configuredLocale == null ? null : configuredLocale.family;
            String configuredFamilyCharset = selectCharsetForFamily(configuredFamily, availableCharsets, priorityCharsetList);
            // LANG names a family, but no charset of that family is installed. Example:
            // LANG=zh_CN.UTF-8 with only en_US.utf8 listed gives the install-charset message, and
            // no file is rewritten.
            if (configuredFamily != null && StrUtil.isBlank(configuredFamilyCharset)) {
                String displayLang = configuredLocale == null ? "" : StrUtil.emptyToDefault(configuredLocale.displayLang, "");
                if (StrUtil.isBlank(displayLang)) {
                    displayLang = configuredFamily.name();
                }
                machineMessages.add("系统未检测到与当前 LANG 匹配的UTF-8字符集（当前 LANG=" + displayLang + "），请安装对应字符集");
            } else {
                // The target is a charset of LANG's own family when one is installed. Otherwise it
                // is the first installed charset in priority order, written with the spelling
                // locale -a used.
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
            // Command issues from locale -a are appended even when charsets were found, so partial
            // failures stay visible.
            String issueSummary = summarizeIssues(detectionResult.getIssues());
            if (StrUtil.isNotBlank(issueSummary)) {
                machineMessages.add(issueSummary);
            }
        } else {
            String issueSummary = summarizeIssues(detectionResult.getIssues());
            if (StrUtil.isNotBlank(issueSummary)) {
                machineMessages.add(issueSummary);
            } else {
                // No charsets and no command issues means the commands ran cleanly but listed
                // nothing matching, so the missing-charset message is given.
                machineMessages.add("服务器缺少必需的UTF-8字符集(en_US.utf-8/zh_CN.utf-8)，请先安装字符集");
            }
        }

        if (CollUtil.isNotEmpty(machineMessages)) {
            // All messages for one machine are joined with "；" behind the ip.
            errorInfos.add(ip + " " + String.join("；", machineMessages));
        }
    }

    private static ConfiguredLocaleInfo detectConfiguredLocaleInfo(String machineId,
                                                                   LocalePermissionContext permissionContext) {
        // /etc/locale.conf wins if its LANG resolves to a family; otherwise /etc/default/locale is
        // tried. With neither resolving, the first info found is returned, and it carries a null
        // family.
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

    private static ConfiguredLocaleInfo detectConfiguredLocaleInfoFromFile(String path,
                                                                          String machineId,
                                                                          LocalePermissionContext permissionContext,
                                                                          boolean isLocaleConf) {
        // A missing file gives null; an unreadable, empty or unparsable file gives an info with a
        // null family. Exceptions are logged and treated the same way.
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
            String displayLang = StrUtil.firstNonBlank(config.langRaw, config.lang);
            return new ConfiguredLocaleInfo(config.langFamily, path, displayLang);
        } catch (Exception e) {
            LoggerUtil.writeInfoLog(String.format("LocaleCheck: 读取 %s 失败: %s", path, sanitizeDetail(e.getMessage())));
            return new ConfiguredLocaleInfo(null, path, null);
        }
    }

    private static String selectCharsetForFamily(LocaleFamily family,
                                                 Map<String, String> availableCharsets,
                                                 List<String> priorityCharsetList) {
        // Priority keys of the wanted family come first, then any installed key of that family.
        // Example: family ZH_CN with only "zh_CN.utf8" installed returns "zh_CN.utf8". The
        // returned value is the spelling from locale -a.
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

    /**
     * family is the LANG family found in the file (null when unknown), sourcePath the file it came
     * from, and displayLang the LANG text to show in messages.
     */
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

            // With neither file present nothing is rewritten or validated and no message is
            // returned.
            if (!localeConfExists && !defaultLocaleExists) {
                LoggerUtil.writeInfoLog(String.format("LocaleCheck: %s 未发现 %s 或 %s，检测已跳过" , ip, localeConfPath, defaultLocalePath));
                return "";
            }
            logMissingLocaleFile(localeConfExists, localeConfPath, ip);
            logMissingLocaleFile(defaultLocaleExists, defaultLocalePath, ip);
            // readLocaleFile returns null for an unreadable file, and parsing null gives null. The
            // file is then treated as invalid, but writeLocaleFile refuses when the context denies
            // writing.
            LocaleConfig localeConfConfig = localeConfExists
                    ? parseLocaleConfFile(readLocaleFile(localeConfPath, machineId, permissionContext)) : null;
            LocaleConfig defaultLocaleConfig = defaultLocaleExists
                    ? parseDefaultLocaleFile(readLocaleFile(defaultLocalePath, machineId, permissionContext)) : null;

            boolean fixed = false;
            // A file is rewritten only when its LANG family differs from the target's. The new
            // content replaces the whole file, so other keys in it are not kept.
            if (localeConfExists && !isValidCharsetConfig(localeConfConfig, actualCharset)) {
                String content = generateLocaleConfContent(actualCharset);
                if (writeLocaleFile(localeConfPath, content, machineId, permissionContext)) {
                    LoggerUtil.writeInfoLog(String.format("LocaleCheck: %s 已重写 %s", ip, localeConfPath));
                    // The file is re-read after writing so localeConfConfig reflects what is
                    // actually on disk.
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

            // Validation re-reads both files, so its verdict reflects the state after any rewrite;
            // a failed or refused write shows up here as a mismatch.
            String validationMessage = validateLocaleLangConfig(actualCharset, localeConfPath, defaultLocalePath, machineId, permissionContext);
            if (StrUtil.isNotBlank(validationMessage)) {
                return validationMessage;
            }

            if (fixed) {
                LoggerUtil.writeInfoLog(String.format("LocaleCheck: %s 编码配置已同步为 %s", ip, actualCharset));
            }
            return "";

        } catch (Exception e) {
            // Any failure while checking or fixing becomes a single "编码配置修复失败" message with the
            // detail cut to 180 characters.
            String detail = sanitizeDetail(e.getMessage());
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
        // A recorded access check answers without another remote call; RemoteFileUtil is asked
        // only when no result exists for the path.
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
        if (context != null && !context.canRead(path)) {
            return null;
        }
        return RemoteFileUtil.read(path, machineId);
    }

    /**
     * 写入locale配置文件（无写权限时返回false）
     */
    private static boolean writeLocaleFile(String path, String content, String machineId, LocalePermissionContext context) {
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
        // Existence and contents are fetched again instead of reusing detectAndFixLocaleFiles'
        // parse, so both files are judged as they are now.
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

    /**
     * Whole-value match of two letters, "_" or "-", two letters, and "utf8" or "utf-8", in any
     * case. normalizeLocaleValue uses it to turn "en-US.UTF8" into "en_us.utf-8".
     */
    private static final Pattern LOCALE_NAME_PATTERN =
            Pattern.compile("([a-z]{2})[_-]([a-z]{2})\\.(utf-?8)", Pattern.CASE_INSENSITIVE);

    /**
     * LANG 校验状态
     */
    private enum LangCheckState {
        /**
         * MATCH and SKIPPED (file absent) are not issues; MISMATCH means LANG is missing or of
         * another family; UNAVAILABLE means the file could not be read or parsed.
         */
        MATCH,
        MISMATCH,
        UNAVAILABLE,
        SKIPPED
    }

    /**
     * The two locale families the checks accept; values of other languages or non-UTF-8 charsets
     * resolve to null.
     */
    enum LocaleFamily {
        EN_US,
        ZH_CN
    }

    /**
     * One parsed KEY=VALUE line: the upper-cased key, the value as written (comment removed), its
     * normalized form and the family that form resolves to.
     */
    private static final class LocaleKeyValue {
        String key;
        String rawValue;
        String normalizedValue;
        LocaleFamily localeFamily;
    }

    /**
     * 命令执行输出，包含正常结果与异常信息
     */
    private static final class CommandExecutionOutcome {
        private final List<String> lines;
        private final CommandExecutionIssue issue;

        private CommandExecutionOutcome(List<String> lines, CommandExecutionIssue issue) {
            // A null line list becomes an empty list, so callers can iterate without null checks.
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

    private static String summarizeLangCheckResults(String actualCharset, LangCheckResult localeConfResult,
                                                    LangCheckResult defaultLocaleResult) {
        // Only MISMATCH and UNAVAILABLE count as issues; a null result counts as none.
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
        // A mismatch summary outranks "unavailable". Example: locale.conf MISMATCH with
        // "/etc/locale.conf 当前 LANG=C（目标 en_US.UTF-8）" and default SKIPPED gives "LANG 未配置为
        // en_US.UTF-8；/etc/locale.conf 当前 LANG=C（目标 en_US.UTF-8）".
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
        // The hint is added only when the context denies writing; the deferred
        // NO_WRITE/NO_PARENT_WRITE message is preferred over the generic text.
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
        // An absent file is SKIPPED. An unreadable file or null parse result is UNAVAILABLE, with
        // a one-line reason naming the path.
        if (!exists) {
            return LangCheckResult.skipped();
        }
        boolean canRead = permissionContext == null || permissionContext.canRead(path);
        if (!canRead) {
            return LangCheckResult.of(LangCheckState.UNAVAILABLE, false,
                    Collections.singletonList(path + " 无法读取"));
        }
        if (config == null) {
            return LangCheckResult.of(LangCheckState.UNAVAILABLE, false,
                    Collections.singletonList(path + " 内容解析失败"));
        }
        // langValue is null when LANG is missing or normalizes to "", e.g. LANG="". The raw text
        // is still shown when present, marked as an invalid value.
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
        LocaleFamily actualFamily = resolveLocaleFamily(actualCharset);
        LocaleFamily configFamily = config.langFamily;
        // Families are compared, not spellings: LANG=zh_CN.utf8 against target zh_CN.UTF-8 is a
        // MATCH. LANG=C resolves to no family and is a MISMATCH.
        if (actualFamily != null && configFamily != null && actualFamily == configFamily) {
            return LangCheckResult.of(LangCheckState.MATCH, true, Collections.emptyList());
        }
        String message = path + " 当前 LANG=" + StrUtil.nullToEmpty(displayLang) + "（目标 " + actualCharset + "）";
        message = appendWriteHint(message, path, permissionContext);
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
        // No result, no issue type, or no issue means no message; the switch maps each issue type
        // to its Chinese text with the detail or a fallback in parentheses.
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
     * Example: fallback "权限不足" with a blank detail gives "（权限不足）". A non-blank detail replaces the
     * fallback.
     */
    private static String formatPermissionDetail(String fallback, String detail) {
        String content = StrUtil.isNotBlank(detail) ? detail : fallback;
        if (StrUtil.isBlank(content)) {
            return "";
        }
        return "（" + content + "）";
    }

    /**
     * "/etc/default/locale" gives "/etc/default". A path without a parent, or one Paths cannot
     * parse, is returned unchanged.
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
        // Only the two locale files are checked; without a machine id no context is built, and
        // every later access check falls back to RemoteFileUtil.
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
        // Lines are split on "\n", and trim removes a trailing "\r". Later keys override earlier
        // ones. Content without any key line still yields a config whose fields are null.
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
     * 解析default/locale文件内容，提取字符集配置
     *
     * @param content default/locale文件内容
     * @return 字符集配置，内容为空时返回null
     */
    private static LocaleConfig parseDefaultLocaleFile(String content) {
        // Same parsing as parseLocaleConfFile; the two files differ only in the content generated
        // for them.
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
     * Example: `lang="zh_CN.UTF-8" # default` gives key "LANG", raw "\"zh_CN.UTF-8\"", normalized
     * "zh_cn.utf-8" and family ZH_CN. A line without "=" or with an empty key gives null.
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
     * Strips one pair of quotes and all whitespace. Locale-shaped values are canonicalized to
     * lowercase with "_" and ".utf-8": "'en_US.utf8'" → "en_us.utf-8". Other values such as
     * "C.UTF-8" are returned unchanged.
     */
    static String normalizeLocaleValue(String value) {
        if (value == null) {
            return null;
        }
        String candidate = value.trim();
        if (candidate.isEmpty()) {
            return "";
        }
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
     * Only values whose normalized form ends in ".utf-8" and starts with en_us. or zh_cn. get a
     * family: "zh_CN.UTF8" → ZH_CN, "en_US.ISO-8859-1" → null.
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
     * A '#' inside single or double quotes is kept: `"a#b" # c` → `"a#b"`.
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
        // Example target "zh_CN.utf8" produces "LANG=zh_CN.utf8\nLC_ALL=zh_CN.utf8\n".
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
        // Values are double-quoted, and LANGUAGE is written as well: LANG, LANGUAGE and LC_ALL all
        // get the target.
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
        // Valid means LANG is set and resolves to the same family as the target; a target without
        // a family is never valid.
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
        // Both configs must be present and both LANG families must equal the target's family.
        if (config1 == null || config2 == null) {
            return false;
        }

        LocaleFamily actualFamily = resolveLocaleFamily(actualCharset);
        if (actualFamily == null) {
            return false;
        }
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
            // The command runs without LOCPATH in its environment; extractCommandName strips this
            // prefix again when naming the command in summaries.
            cmd = "env -u LOCPATH " + cmd; // 去掉 LOCPATH 环境变量后执行
            // Local and remote outcomes share one shape; a failure still goes on to process
            // whatever lines were returned, which are empty for failures.
            CommandExecutionOutcome outcome = isMaster
                    ? executeLocalCommand(cmd)
                    : executeRemoteCommandWithCapture(cmd, ip);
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
                    // Warning and error lines in the output become classified issues instead of
                    // charset candidates.
                    CommandExecutionIssue issueFromOutput =
                            CommandExecutionIssue.of(cmd, classifyIssueByMessage(trimmedLine), trimmedLine);
                    result.addIssue(issueFromOutput);
                    continue;
                }

                // 在原始输出中查找目标字符集，并保留原始格式
                if (lowerLine.contains("en_us.utf-8")) {
                    // The four checks are independent: a line "zh_CN.utf8" contains only
                    // "zh_cn.utf8" and fills key "zh_CN.utf8" with the value "zh_CN.utf8" as
                    // written.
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

        // Keyword substrings on an already lowercased line; "locale:" catches messages that locale
        // prints about itself.
        for (String keyword : errorKeywords) {
            if (lowerLine.contains(keyword)) {
                return true;
            }
        }

        return false;
    }

    private static String extractCharsetFromLine(String line, String targetPattern) {
        // Lines containing "/" or ":" or longer than 50 characters are rejected as paths or
        // diagnostics rather than bare locale names.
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

        // CASE_INSENSITIVE makes the four patterns behave as two. A hit is accepted only when it
        // equals the target after dropping "-". Line "en_US.UTF-8" with target "en_us.utf-8"
        // returns "en_US.UTF-8".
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
            // Fallback for lines the patterns missed: a whitespace-separated token equal to the
            // target, with or without its "-", is returned as written.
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

    private static String findBestCharset(Set<String> availableCharsetKeys, List<String> priorityCharsetList) {
        // Returns the first priority key present, or null when none is.
        for (String charset : priorityCharsetList) {
            if (availableCharsetKeys.contains(charset)) {
                return charset;
            }
        }
        return null;
    }

    /**
     * 汇总 locale 相关权限检测结果，供检测阶段后续复用。
     */
    private static final class LocalePermissionContext {
        /**
         * accessMap keeps the raw check per path. Read and agent problems go to immediateMessages
         * at once, while write problems wait in deferredWriteMessages until appendWriteHint needs
         * them.
         */
        private final Map<String, RemoteFileUtil.FileAccessCheckResult> accessMap = new HashMap<>();
        private final List<String> immediateMessages = new ArrayList<>();
        private final Map<String, String> deferredWriteMessages = new HashMap<>();

        void add(String path, RemoteFileUtil.FileAccessCheckResult result) {
            if (result == null) {
                return;
            }
            accessMap.put(path, result);
            RemoteFileUtil.FileAccessIssueType issueType = result.getIssueType();
            // NONE and NOT_FOUND produce no message; a missing file is handled by the existence
            // checks instead.
            if (issueType == null || issueType == RemoteFileUtil.FileAccessIssueType.NONE || issueType == RemoteFileUtil.FileAccessIssueType.NOT_FOUND) {
                return;
            }
            String message = buildPermissionMessage(path, result);
            if (StrUtil.isBlank(message)) {
                return;
            }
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
         * No recorded result means the file is assumed readable; NOT_FOUND, AGENT_ERROR and
         * UNKNOWN count as unreadable along with NO_READ.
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
         * Same default as canRead; the parent-directory problem and the three failure types count
         * as unwritable.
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

        List<String> getMessages() {
            return immediateMessages;
        }

        String getWriteIssueMessage(String path) {
            return deferredWriteMessages.get(path);
        }
    }

    /**
     * Both error texts contain "代理", so classifyIssueByMessage puts them in AGENT_UNREACHABLE and
     * execCmdSafe marks the command channel unavailable.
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

    private static CommandExecutionOutcome executeLocalCommand(String cmd) {
        try {
            // CommandUtil's lines are wrapped unchanged; an exception becomes a classified
            // failure, so one bad command does not stop the other locale commands.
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
        int socketTime = TIMEZONE_COMMAND_SOCKET_TIMEOUT_MS;
        int connectTime = TIMEZONE_COMMAND_CONNECT_TIMEOUT_MS;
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
            // Only an explicit success=false counts as failure; a reply without the flag goes on
            // to the data check.
            if (successFlag != null && !successFlag) {
                String message = sanitizeDetail(result.getString("message"));
                IssueCategory category = classifyIssueByMessage(message);
                String summary = StrUtil.isNotBlank(message) ? message : "远程命令执行失败";
                CommandExecutionIssue issue = CommandExecutionIssue.of(cmd, category, summary);
                LoggerUtil.writeInfoLog(String.format("Locale 命令执行异常(远程 %s) %s: %s", ip, cmd, issue.getDetail()));
                return CommandExecutionOutcome.failure(issue);
            }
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
     * Categories are tried in order agent, permission, command, and the first keyword hit wins.
     * "sh: locale: command not found" is COMMAND_ERROR, and any message containing "http" is
     * AGENT_UNREACHABLE.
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

    private static String summarizeIssues(List<CommandExecutionIssue> issues) {
        if (CollUtil.isEmpty(issues)) {
            return "";
        }
        // The issue with the smallest priority value is reported. Issues [COMMAND_ERROR,
        // AGENT_UNREACHABLE "代理响应为空"] give "编码检测失败：代理连通异常（代理响应为空）".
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
     * "env -u LOCPATH locale -a | grep zh_CN" → "locale"; a blank command gives the generic word
     * "命令".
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
     * Line breaks are folded into spaces; text longer than 180 characters is cut to 177 plus
     * "...", exactly 180 characters.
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

    private static final class CommandExecutionIssue {
        private final String command;
        private final IssueCategory category;
        private final String detail;

        /**
         * A null category becomes UNKNOWN and a null detail becomes "", so callers can format
         * without null checks.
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
     * Any error phrase vetoes the keyword. "which: no unzip in (...)" contains "unzip" but also
     * "no unzip", so it is not a valid answer.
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

    public static List<ServerDetInfo> unzipDet() {
        //不考虑windows和容器部署环境
        if (!SystemUtil.getOsInfo().isWindows() && !ContainerUtil.isContainerDeploy()) {
            // Three probes: the tool's own version flag, then two ways of finding it on PATH; the
            // first valid answer ends the search for a machine.
            List<String> cmdList = CollUtil.newArrayList("unzip -v", "which unzip", "command -v unzip");
            return detectSystemToolInstallation(cmdList, "unzip", "未检测到unzip安装");
        } else {
            return new ArrayList<>();
        }
    }

    public static List<ServerDetInfo> tarDet() {
        //不考虑windows和容器部署环境
        if (!SystemUtil.getOsInfo().isWindows() && !ContainerUtil.isContainerDeploy()) {
            // Same probe set as unzipDet, for tar.
            List<String> cmdList = CollUtil.newArrayList("tar --version", "which tar", "command -v tar");
            return detectSystemToolInstallation(cmdList, "tar", "未检测到tar安装");
        } else {
            return new ArrayList<>();
        }
    }

    private static void checkLocalToolInstallation(List<String> cmdList, String toolName, String errorMsg, String ip, List<ServerDetInfo> serverDetInfos) {
        // Unlike checkLocalInstallation, no install path is passed, so the commands run with
        // CommandUtil's defaults.
        int count = 0;
        for (String cmd : cmdList) {
            try {
                List<String> strings = CommandUtil.execSystemCommand(cmd, true);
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

    /**
     * 在远程主机上依次执行检测命令，所有命令均未检测到工具时记录错误信息
     */
    private static void checkRemoteToolInstallation(List<String> cmdList, String toolName, String errorMsg, String ip, List<ServerDetInfo> serverDetInfos) {
        // Both numeric arguments are 3,600,000 (one hour). break leaves count below
        // cmdList.size(), so a success reports nothing.
        int count = 0;
        for (String cmd : cmdList) {
            try {
                Map<String, Object> params = new HashMap<>();
                params.put("command", cmd);
                String resp = HttpClient.doPostSecurity("execSystemCommand", "e-monitor-robot-server", ip, params, 3600000, 3600000);
                // A blank reply is thrown and caught just below, so it counts as one failed probe.
                if (StringUtils.isBlank(resp)) throw new RuntimeException(ip + "代理连通异常");
                JSONObject result = JSON.parseObject(resp);
                List<String> lines = result.getJSONArray("data").toJavaList(String.class);
                String str = ArrayUtil.join(lines.toArray(), " ").trim().toLowerCase();
                if(isValidCommandOutput(str,toolName)) break;
            } catch (Exception e) {}
            count += 1;
        }
        if(count == cmdList.size())
            serverDetInfos.add(ServerDetInfo.builder().ip(ip).msg(errorMsg).build());
    }

    /**
     * Core config: a missing file is logged as not generated or unavailable rather than optional.
     */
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

    private static ConfigFetchResult fetchConfigValue(String dataId, String key, boolean optionalConfigFile) {
        // There are three outcomes. An exception gives failed, which is both missing and
        // unavailable. A null value gives missing. Anything else gives of, and the value may still
        // be a blank string.
        String value = null;
        try {
            value = NacosUtil.getSingleConfigByDataIdOrThrow(dataId, key);
        } catch (Exception e) {
            String detail = sanitizeDetail(e.getMessage());
            // A "not found"-style detail is only logged at info level; other exceptions are logged
            // as errors. The result is a failed fetch either way.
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
     * Case-insensitive substring tests that separate an absent dataId or key from other
     * config-center errors.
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
        // A primary URL that is present but blank still wins over the commondb URL, and it leads
        // to the blank-URL branch further down.
        String jdbcUrl = jdbcPrimaryRes.value != null ? jdbcPrimaryRes.value : jdbcSecondaryRes.value;
        boolean jdbcConfigUnavailable = hasConfigUnavailable(jdbcPrimaryRes, jdbcSecondaryRes);
        boolean jdbcConfigMissing = jdbcPrimaryRes.missing && jdbcSecondaryRes.missing && !jdbcConfigUnavailable;
        String dbTypeLower = StrUtil.isBlank(dbType) ? "" : dbType.trim().toLowerCase();
        String dsTz = dsTzRes.value;
        boolean dsConfigMissing = dsTzRes.missing;

        // unavailable and missing are skipped quietly; a key present with a blank value is
        // reported as missing config.
        if (weaverTzRes.configUnavailable()) {
            LoggerUtil.writeInfoLog("TimezoneCheck.Config: weaver.time-zone 配置暂不可用，跳过该项校验");
        } else if (weaverTzRes.missing) {
            LoggerUtil.writeInfoLog("TimezoneCheck.Config: 跳过 weaver.time-zone 校验（配置文件缺失或未拉取）");
        } else if (StrUtil.isBlank(weaverTz)) {
            errorInfos.add("weaver.properties 中缺少 weaver.time-zone 配置");
            LoggerUtil.writeInfoLog("TimezoneCheck.Config: 缺少 weaver.time-zone");
        } else {
            // normalizeTzString gives a region or an offset. "GMT+8" becomes offset "+08:00" and
            // matches a baseline whose offset is "+08:00".
            NormalizedTz n = normalizeTzString(weaverTz);
            LoggerUtil.writeInfoLog("TimezoneCheck.Config: weaver.time-zone raw=" + weaverTz + ", norm=" + n.display());
            if (n.hasError()) errorInfos.add("weaver.time-zone 非法: " + n.errorMsg);
            // Example with baseline zone "asia/tokyo" and offset "+09:00": "Asia/Tokyo" matches by
            // region. "Asia/Seoul" has a different region and a null offset, since only four China
            // regions get one, so it is reported.
            if (!matchesBaseline(n, baselineZoneKey, baselineOffset)) {
                errorInfos.add("weaver.time-zone 与服务器时区不一致: 当前=" + n.display() + concatBaseline(baselineZoneKey, baselineOffset));
            }
        }

        if (!jacksonTzRes.missing && StrUtil.isNotBlank(jacksonTz)) {
            // A ${key} placeholder is resolved once against weaver.properties; null means reading
            // the reference failed, and the key is skipped.
            String jacksonResolved = resolveInnerRef("weaver.properties", jacksonTz);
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

        // Recorded only for the skip log line at the end.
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
            // serverTimezone is required only for mysql and ob. Example:
            // "...?useSSL=false&serverTimezone=Asia%2FShanghai" yields "Asia%2FShanghai", which
            // normalizeTzString URL-decodes to asia/shanghai.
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

        // Contexts without a live connection, such as resolveDbConnections' placeholder, are left
        // out here.
        List<DbConnContext> usableContexts = new ArrayList<>();
        if (CollUtil.isNotEmpty(dbConnContexts)) {
            for (DbConnContext context : dbConnContexts) {
                if (context != null && context.hasUsableConnection()) {
                    usableContexts.add(context);
                }
            }
        }

        boolean supportedDb = "mysql".equals(dbTypeLower) || "ob".equals(dbTypeLower) || "pg".equals(dbTypeLower) || "postgre".equals(dbTypeLower);
        if (CollUtil.isEmpty(usableContexts)) {
            LoggerUtil.writeInfoLog("TimezoneCheck.DB: 未获取到可用数据库连接，已跳过数据库时区校验");
        } else if (supportedDb) {
            // Each connection is validated separately, and all messages go into the shared list
            // with their connection suffix.
            for (DbConnContext context : usableContexts) {
                validateDatabaseTimezone(errorInfos, baselineZoneKey, baselineOffset, dbTypeLower, jdbcUrl, context, options);
            }
        } else {
            LoggerUtil.writeInfoLog("TimezoneCheck.DB: 跳过数据库全局/会话时区校验, 条件 - dsTimezonePresent=" + dsTimezonePresent + ", dbType=" + dbTypeLower);
        }
    }

    private static DbHostTz resolveDbHostTimezone(String jdbcUrl, DbConnContext dbConnContext, List<String> errorInfos) {
        // Hosts come from the connection context and the config URL. Only IP-looking hosts that
        // MachineInfoManager knows are probed with full OS detection; host names are skipped.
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
            // Hosts whose OS zone could not be detected are left out; their command issues are not
            // added to errorInfos here.
            if (tz == null || !tz.isDetected()) {
                continue;
            }
            DbHostTz d = new DbHostTz();
            d.host = host;
            // The region is lowercased to match the baseline key format, and the offset is
            // normalized to ±HH:MM.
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

        // Hosts that disagree give one message listing every host's zone. The first resolved host
        // is still returned as the representative.
        if (!isSameDbHostTimezone(resolvedHosts)) {
            addIssue(errorInfos, appendConnLabel("多个数据库服务器的系统时区不一致: " + formatDbHostTimezones(resolvedHosts), dbConnContext));
        }
        return resolvedHosts.get(0);
    }

    private static List<String> resolveDbHostCandidates(String jdbcUrl, DbConnContext dbConnContext) {
        // The context's hosts come first, then hosts from jdbcUrl, which is the weaver.properties
        // URL passed down by validateAppAndDbTimezone and so is added for every connection.
        LinkedHashSet<String> hosts = new LinkedHashSet<>();
        if (dbConnContext != null && CollUtil.isNotEmpty(dbConnContext.hosts)) {
            hosts.addAll(dbConnContext.hosts);
        }
        for (String host : parseAddressHosts(jdbcUrl)) {
            addHostCandidate(hosts, host);
        }
        return new ArrayList<>(hosts);
    }

    private static class DbConnContext {
        final Connection connection;
        final String address;
        final String label; // 展示给用户的连接名（优先），若无则用地址
        final List<String> hosts; // DB 主机列表，可能为空

        DbConnContext(Connection connection, String address, String label, List<String> hosts) {
            this.connection = connection;
            this.address = address;
            this.label = label;
            // hosts is copied into a new list; a null becomes an empty list.
            this.hosts = hosts == null ? Collections.emptyList() : new ArrayList<>(hosts);
        }

        boolean hasUsableConnection() {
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

        /**
         * Uses the "、" join, matching appendDbHosts, so DB_IP_MESSAGE_PATTERN reads both the same
         * way.
         */
        String displayDbHosts() {
            return ScanForSystemIssues.displayDbHosts(hosts);
        }
    }

    /**
     * Result of probing one database host: its ip, its lowercase region (if it has a slash name)
     * and its ±HH:MM offset.
     */
    private static class DbHostTz {
        String host;
        String zoneKey; // 如 Asia/Shanghai
        String offset; // 如 +08:00
    }

    private static class NormalizedTz {
        String region; // 典型形如 Asia/Shanghai 或 Etc/GMT...（如果能从IANA归一化）
        String offset; // 统一格式如 +08:00
        String errorMsg; // 非法时的描述

        /**
         * A NormalizedTz with an error has neither region nor offset set, since normalizeTzString
         * returns at the error.
         */
        boolean hasError() {
            return StrUtil.isNotBlank(errorMsg);
        }

        String display() {
            // display prefers the region; with neither region nor offset it gives "", which the
            // messages show as an empty current value.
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
            // Hosts are compared only against the first, so the first host acts as the reference.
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
        // Example: left zoneKey "asia/shanghai" with offset "+08:00" and right with only offset
        // "+08:00" fall back to the offset check and are equal.
        if (left == null || right == null) {
            return false;
        }
        if (StrUtil.isNotBlank(left.zoneKey) && StrUtil.isNotBlank(right.zoneKey)) {
            return left.zoneKey.equalsIgnoreCase(right.zoneKey);
        }
        return Objects.equals(left.offset, right.offset);
    }

    /**
     * Example output "h1=asia/shanghai, h2=+09:00"; formatMultiDbHostIssue later splits it back on
     * the commas.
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

    /**
     * The ", 基线=" marker is what formatCurrentBaselineIssue searches for when it rebuilds the
     * message.
     */
    private static String concatBaseline(String baselineZoneKey, String baselineOffset) {
        final String baseline = StrUtil.isNotBlank(baselineZoneKey) ? baselineZoneKey : baselineOffset;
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

    /**
     * The IPv4 check limits each octet to 0–255, so "x.x.x.256" and "db.local" are rejected. Any
     * value containing ":" is accepted as IPv6 without further checks.
     */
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
        // The label is used in log lines; messages get their suffix from appendConnLabel.
        final String connLabel = dbConnContext != null ? dbConnContext.displayLabel() : "未知连接";
        LoggerUtil.writeInfoLog("TimezoneCheck.DB: 开始针对连接=" + connLabel + " 进行数据库时区检测");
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
            // The option only suppresses the two SYSTEM fallback messages; the comparison with the
            // application baseline still runs.
            final boolean ignoreSystemHostMissing = options != null && options.ignoreSystemTimezoneWhenHostMissing();
            if (dbHostTz != null) {
                LoggerUtil.writeInfoLog("TimezoneCheck.DBHost: host=" + dbHostTz.host + ", zone=" + (dbHostTz.zoneKey == null ? "" : dbHostTz.zoneKey) + ", offset=" + (dbHostTz.offset == null ? "" : dbHostTz.offset));
            } else {
                LoggerUtil.writeInfoLog("TimezoneCheck.DBHost: 未能解析DB主机或未找到对应代理节点，降级使用应用服务器基线");
            }
            String globalTz = null;
            String sessionTz = null;
            if ("mysql".equals(dbTypeLower) || "ob".equals(dbTypeLower)) {
                // A MySQL/OB value of "SYSTEM" means the server follows its OS zone. It is
                // replaced below by the database host's zone, by an offset derived from NOW(), or
                // by the application baseline.
                globalTz = querySingleString(conn, "SELECT @@global.time_zone");
                sessionTz = querySingleString(conn, "SELECT @@session.time_zone");
                final boolean globalSystem = StrUtil.equalsIgnoreCase("SYSTEM", globalTz);
                final boolean sessionSystem = StrUtil.equalsIgnoreCase("SYSTEM", sessionTz);
                String currentOffset = null;
                // The NOW()-based offset is queried only when a SYSTEM value needs it and the
                // database host could not be resolved.
                if ((globalSystem || sessionSystem) && dbHostTz == null) {
                    // 未解析出DB主机时区时，通过数据库当前时间推导偏移
                    currentOffset = queryMysqlCurrentOffset(conn);
                }
                // NOW() is evaluated in the session time zone, so the derived offset stands for
                // the global value only when the session is SYSTEM too.
                if (globalSystem) {
                    if (dbHostTz != null && (StrUtil.isNotBlank(dbHostTz.zoneKey) || StrUtil.isNotBlank(dbHostTz.offset))) {
                        globalTz = StrUtil.isNotBlank(dbHostTz.zoneKey) ? dbHostTz.zoneKey : dbHostTz.offset;
                        LoggerUtil.writeInfoLog("TimezoneCheck.DB(MySQL/OB): global is SYSTEM, using DB host baseline=" + globalTz);
                    } else if (sessionSystem && StrUtil.isNotBlank(currentOffset)) {
                        globalTz = currentOffset;
                        LoggerUtil.writeInfoLog("TimezoneCheck.DB(MySQL/OB): global is SYSTEM, using DB current offset=" + globalTz);
                    } else {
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
                // PostgreSQL: pg_settings gives the configured TimeZone and SHOW gives the
                // session's. EXTRACT(timezone FROM now()) gives the session offset in seconds, for
                // example 28800 → "+08:00".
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
                // A blank value usually means the query failed, since querySingleString returns
                // null on any error.
                errorInfos.add(appendConnLabel("数据库全局时区获取为空", dbConnContext));
            } else {
                NormalizedTz n = normalizeTzString(globalTz);
                LoggerUtil.writeInfoLog("TimezoneCheck.DB: globalNorm=" + n.display());
                if (n.hasError()) {
                    // A PG zone name that normalizeTzString cannot read, such as "PST8PDT", is
                    // judged by the session offset instead of being reported as invalid.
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
                // A value that failed normalization has neither region nor offset. This comparison
                // then fails unless the baseline offset is null, so a second message follows the
                // invalid-value one.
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
            // Global and session are compared by normalizedEquals. MySQL SYSTEM values that were
            // both replaced by the same host zone therefore agree.
            if (StrUtil.isNotBlank(globalTz) && StrUtil.isNotBlank(sessionTz)) {
                NormalizedTz g = normalizeTzString(globalTz);
                NormalizedTz s = normalizeTzString(sessionTz);
                if (!normalizedEquals(g, s)) {
                    errorInfos.add(appendConnLabel("数据库全局时区与会话时区不一致: 全局=" + g.display() + ", 会话=" + s.display(), dbConnContext));
                }
            }
        } catch (Exception e) {
            LoggerUtil.writeErrorLog(e, "数据库时区检测异常");
            // Any unexpected failure for this connection becomes one message with its suffix;
            // other connections are still checked by the caller.
            errorInfos.add(appendConnLabel("数据库时区检测异常: " + e.getMessage(), dbConnContext));
        }
    }

    private static String queryMysqlCurrentOffset(Connection conn) {
        // Seconds between UTC_TIMESTAMP() and NOW(), e.g. 28800 → "+08:00". A null result makes
        // secondsToOffset return null.
        String seconds = querySingleString(conn, "SELECT TIMESTAMPDIFF(SECOND, UTC_TIMESTAMP(), NOW())");
        String offset = secondsToOffset(seconds);
        if (StrUtil.isNotBlank(offset)) {
            LoggerUtil.writeInfoLog("TimezoneCheck.DB(MySQL/OB): current offset inferred by NOW/UTC_TIMESTAMP=" + offset);
            return offset;
        }
        LoggerUtil.writeInfoLog("TimezoneCheck.DB(MySQL/OB): 未能通过 NOW/UTC_TIMESTAMP 推导数据库当前时区偏移");
        return null;
    }

        /**
         * 将秒级偏移转为 ±HH:MM。
         * 例如: -28800 -> -08:00, 19800 -> +05:30
         */
        private static String secondsToOffset(String secondsStr) {
            // Rounds to whole minutes first: 19799.6 s → 329.99 → 330 min → "+05:30". Zero gives
            // "+00:00", and null or non-numeric input gives null.
            try {
                double secD = Double.parseDouble(secondsStr.trim());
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
                // URL-decoding handles values copied from JDBC query strings such as
                // "Asia%2FShanghai". "+08:00" decodes to " 08:00", yet normalizeOffset treats an
                // unsigned value as "+", so the result is still "+08:00".
                s = URLDecoder.decode(s, "UTF-8");
            } catch (Exception ignore) {}
            String lower = s.toLowerCase();
            // 将常见别名/公认写法映射到标准 IANA：
            // 1) PRC → Asia/Shanghai
            // 2) Asia/Calcutta → Asia/Kolkata
            // 映射表：别名/公认写法 → 标准键
            Map<String, String> tzAlias = new HashMap<>();
            // Aliases map to IANA names before any check: "PRC" → Asia/Shanghai, "Zulu" → UTC,
            // "UTC" then becoming "+00:00" below.
            tzAlias.put("prc", "Asia/Shanghai");
            tzAlias.put("hongkong", "Asia/Hong_Kong");
            tzAlias.put("roc", "Asia/Taipei");
            tzAlias.put("japan", "Asia/Tokyo");
            tzAlias.put("zulu", "UTC");
            tzAlias.put("uct", "UTC");
            tzAlias.put("gmt0", "UTC");
            tzAlias.put("greenwich", "UTC");
            tzAlias.put("universal", "UTC");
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
                // "UTC+8" style values are rejected outright rather than converted.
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
                // The region is stored lowercase. Only four China regions also get "+08:00"; other
                // regions have a null offset, so offset-only comparisons fail for them.
                n.region = lower;
                // 尝试设置偏移量
                if ("asia/shanghai".equals(n.region) || "asia/chongqing".equals(n.region) || "asia/urumqi".equals(n.region) || "asia/harbin".equals(n.region)) {
                    n.offset = "+08:00";
                }
                return n;
            }

            // 处理 GMT±H、+hh:mm、±hhmm 等偏移量格式
            if (lower.startsWith("gmt")) {
                // "GMT+8" → remainder "+8" → "+08:00". A bare "GMT" leaves a blank remainder,
                // which fails normalizeOffset and is reported.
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
            // Direct offsets: "+0530" → "+05:30" and "-5" → "-05:00".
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
         * Returns the trimmed first column of the first row. A missing row, a null value or any
         * failure gives null, and a 5-second query timeout is applied when the driver supports it.
         */
        private static String querySingleString(java.sql.Connection conn, String sql) {
            java.sql.ResultSet rs = null; java.sql.Statement st = null;
            try {
                st = conn.createStatement();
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

        /**
         * Regions are compared when both sides have one, otherwise offsets are. "Asia/Tokyo" (null
         * offset) against "+09:00" is therefore unequal.
         */
        private static boolean normalizedEquals(NormalizedTz a, NormalizedTz b) {
            if (a == null || b == null) return false;
            if (StrUtil.isNotBlank(a.region) && StrUtil.isNotBlank(b.region)) {
                return a.region.equalsIgnoreCase(b.region);
            }
            return java.util.Objects.equals(a.offset, b.offset);
        }

        /**
         * A region match ends the check; otherwise the offsets must be equal. When the baseline
         * offset and the value's offset are both null, they count as matching.
         */
        private static boolean matchesBaseline(NormalizedTz n, String baselineZoneKey, String baselineOffset) {
            if (n == null) return false;
            if (StrUtil.isNotBlank(baselineZoneKey) && StrUtil.isNotBlank(n.region)
                    && baselineZoneKey.equalsIgnoreCase(n.region)) {
                return true;
            }
            return java.util.Objects.equals(baselineOffset, n.offset);
        }

        /**
         * 将偏移值规范化为 ±HH:MM 格式
         * 支持格式：+8:00 → +08:00 / +8 → +08:00 / +0530 → +05:30 / -05:30 → -05:30
         */
        private static String normalizeOffset(String raw) {
            // Examples: "+5" → "+05:00", "0800" → "+08:00", "-0500" → "-05:00", "8:" → "+08:00".
            // Text with letters, such as "abc", gives null.
            if (StrUtil.isBlank(raw)) return null;
            String s = raw.trim();
            // 宽松匹配 [+-]H[:MM] 或 [+-]HHMM
            Pattern p = Pattern.compile("^([+-]?)(\\d{1,2})(:?)(\\d{0,2})$");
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
            // The query string is split on "&" or ";" and the key matched case-insensitively; the
            // first match wins. "serverTimezone=" with no value returns "", which the caller
            // reports as missing.
            if (StrUtil.isBlank(url)) return null;
            try {
                String u = url;
                // 查询参数位置
                int q = u.indexOf('?');
                if (q < 0) return null;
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
            // Example: "${weaver.time-zone:Asia/Shanghai}" reads key "weaver.time-zone" from the
            // same dataId. The ":default" part is ignored, and a blank value returns the raw
            // placeholder.
            if (StrUtil.isBlank(raw)) return raw;
            String s = raw.trim();
            if (s.startsWith("${") && s.endsWith("}")) {
                // 若为 ${env.xxx} 引用，原样返回
                if (s.startsWith("${env.")) return raw;
                try {
                    // 简单解析 ${...} 或 ${...:default}
                    String inner = s.substring(2, s.length() - 1);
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

        /**
         * zoneName, offset, abbr and dstActive are the raw detected values, source the method that
         * set them last, and configIssues the command and config messages.
         * commandChannelUnavailable and its reason record an unreachable agent.
         */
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
                // True as soon as any of the three fields is set, so a machine with only an
                // abbreviation counts as detected.
                return StrUtil.isNotBlank(zoneName) || StrUtil.isNotBlank(offset) || StrUtil.isNotBlank(abbr);
            }

            /**
             * Only the first reason is kept, so later failures do not overwrite the original
             * cause.
             */
            void markCommandChannelUnavailable(String reason) {
                commandChannelUnavailable = true;
                if (StrUtil.isBlank(commandChannelUnavailableReason)) {
                    commandChannelUnavailableReason = sanitizeDetail(reason);
                }
            }

            /**
             * Example: "Asia/Shanghai CST +0800 src=date"; formatTimezoneValue later removes the
             * src token.
             */
            String humanReadable() {
                List<String> parts = new ArrayList<>();
                if (StrUtil.isNotBlank(zoneName)) parts.add(zoneName);
                if (StrUtil.isNotBlank(abbr)) parts.add(abbr);
                if (StrUtil.isNotBlank(offset)) parts.add(offset);
                if (StrUtil.isNotBlank(source)) parts.add("src=" + source);
                return CollUtil.join(parts, " ");
            }

            /**
             * A lowercase region when the name has a slash, otherwise the offset as detected (not
             * normalized), otherwise null.
             */
            String getConsistencyKey() {
                // 优先使用IANA区域名
                if (StrUtil.isNotBlank(zoneName) && zoneName.contains("/")) return zoneName.toLowerCase();
                // 如果没有区域名，则返回偏移量作为备选
                if (StrUtil.isNotBlank(offset)) return offset;
                return null;
            }
        }

        /**
         * There are three states: a value was read (of), the key is absent (missing), or the fetch
         * threw (failed, which is both missing and unavailable). Callers test configUnavailable
         * before missing to tell a failure from absence.
         */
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

        /**
         * 时区检测扫描选项，用于表达是否采用系统默认时区作为判定依据。
         */
        public static class TimezoneDetectionOptions {
            /**
             * Read only by validateDatabaseTimezone, where true suppresses the two "SYSTEM but
             * database host unresolved" messages.
             */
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
}
