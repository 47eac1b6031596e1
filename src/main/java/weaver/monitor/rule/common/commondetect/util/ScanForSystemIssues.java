package weaver.monitor.rule.common.commondetect.util;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.util.ArrayUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.system.SystemUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.ActionType;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.entity.ServerDetInfo;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.ui.manage.MicroServerManager;
import weaver.monitor.rule.common.ui.util.NacosUtil;
import weaver.monitor.rule.common.util.CommandUtil;
import weaver.monitor.rule.common.util.ContainerUtil;
import weaver.monitor.rule.common.util.LoggerUtil;
import weaver.monitor.util.PropUtil;

/**
 * 检测系统软件安装情况
 */
public class ScanForSystemIssues {

    private static class RuntimeTimezoneDbContext {
        String dbType = "";
        final List<Map<String, Object>> connectionCandidates = new ArrayList<>();
        final List<Connection> ownedConnections = new ArrayList<>();
        final List<String> issues = new ArrayList<>();

        /**
         * Each close failure is logged and the loop goes on, so one bad connection does not leave
         * the rest open. Only ownedConnections are closed; connectionCandidates are left as they
         * are.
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
     * Immutable; instances come only from the two factories. The default keeps
     * ignoreSystemTimezoneWhenHostMissing off.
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

    /**
     * 检测槽位的libreoffice软件安装情况
     */
    public static List<ServerDetInfo> libreofficeDet() {
        // Hosts on Windows or in containers get no LibreOffice check and an empty result.
        if (SystemUtil.getOsInfo().isWindows() || ContainerUtil.isContainerDeploy()) {
            return new ArrayList<>();
        }

        MicroServerManager microServerManager = MicroServerManager.getInstance();
        String printsService = "weaver-prints-service";
        String finalServiceName = microServerManager.getFinalServiceName(printsService);
        ServerInfoManager serverInfoManager = ServerInfoManager.getInstance(ActionType.UPGRADE);
        List<ServerInfo> serverInfos = serverInfoManager.getAllServerInfos();
        // Only servers whose name equals the resolved service name are checked; if none match, the
        // result is empty.
        List<ServerInfo> collect = serverInfos.stream().filter(serverInfo -> finalServiceName.equals(serverInfo.getServerName())).collect(Collectors.toList());
        List<String> cmdList = CollUtil.newArrayList("libreoffice --version", "libreoffice5.3 --version", "libreoffice5.4 --version", "/usr/bin/libreoffice5.4/program/soffice --version", "docker exec libreoffice /opt/libreoffice5.4/program/soffice --version");

        List<ServerDetInfo> serverDetInfos = new ArrayList<>();
        for (ServerInfo serverInfo : collect) {
            MachineInfo machineInfo = serverInfo.getMachineInfo();
            String installPath = serverInfo.getInstallPath();
            String serverName = serverInfo.getServerName();
            String ip = machineInfo.getIp();
            Boolean isMaster = MachineInfoManager.getInstance().isMasterMonitor(machineInfo.getId());
            // 检测版本：主控机本地执行，其他机器通过代理执行
            if(isMaster) {
                int count =0;
                for (String cmd : cmdList) {
                    List<String> outputs = CommandUtil.execSystemCommand(cmd, installPath, true);
                    String output = ArrayUtil.join(outputs.toArray(), " ").trim();
                    // This match is case-sensitive, unlike detectSoftware, which lowercases the
                    // output first.
                    if(output.contains("LibreOffice")) {
                        break;
                    }
                    count++;
                    // The missing-install entry is added only after the last command fails; a
                    // match on any earlier command stops the loop with no entry.
                    if(cmdList.size() == count) {
                        serverDetInfos.add(ServerDetInfo.builder().serverName(serverName).ip(ip).msg("未检测到libreoffice安装").build());
                    }
                }
            } else {
                int count =0;
                for (String cmd : cmdList) {
                    Map<String, Object> params = new HashMap<>();
                    params.put("command", cmd);
                    // A blank proxy reply throws here, and nothing in this method catches it, so
                    // one unreachable agent ends the whole scan instead of only marking that
                    // server.
                    String resp = HttpClient.doPostSecurity("execSystemCommand", "e-monitor-robot-server", ip, params, 889032704, 889032704);
                    if (StringUtils.isBlank(resp)) {
                        throw new RuntimeException(ip + "代理连通异常");
                    }
                    JSONObject result = JSON.parseObject(resp);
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
            Boolean isMaster = MachineInfoManager.getInstance().isMasterMonitor(machineInfo.getId());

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
        int count = 0;
        for (String cmd : cmdList) {
            try {
                List<String> outputs = CommandUtil.execSystemCommand(cmd, installPath, true);
                // The output is lowercased, so keywords passed in must be lowercase for the check
                // to match.
                String output = ArrayUtil.join(outputs.toArray(), " ").trim().toLowerCase();
                if (isValidCommandOutput(output, keyword)) {
                    return; // 本地检测成功，直接返回
                }
            } catch (Exception e) {
                // 单个命令失败不抛异常，继续检测下一个命令
            }
            count++;
        }
        // This is true whenever the loop ends without a return, including an empty cmdList, which
        // reports the software as missing.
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
                // Both timeouts are 60 * 60 * 1000 = 3,600,000 ms, one hour, so one slow agent can
                // hold the scan for up to an hour per command.
                String resp = HttpClient.doPostSecurity("execSystemCommand", "e-monitor-robot-server", ip, params, 60 * 60 * 1000, 60 * 60 * 1000);
                // This exception is caught below like any other, so an unreachable agent just
                // makes that command count as a miss.
                if (StringUtils.isBlank(resp)) {
                    throw new RuntimeException(ip + "代理连通异常");
                }

                JSONObject result = JSON.parseObject(resp);
                List<String> lines = result.getJSONArray("data").toJavaList(String.class);
                // The output is lowercased, so keywords passed in must be lowercase to match
                // ("chrome" matches "Google Chrome").
                String output = ArrayUtil.join(lines.toArray(), " ").trim().toLowerCase();
                if (isValidCommandOutput(output, keyword)) {
                    return; // 远程检测成功，直接返回
                }
            } catch (Exception e) {
                // 单个命令失败不抛异常，继续检测下一个命令
            }
            count++;
        }
        // This is true whenever the loop ends without a return, including an empty cmdList, which
        // reports the software as missing.
        if (count == cmdList.size()) {
            serverDetInfos.add(ServerDetInfo.builder().serverName(serverName).ip(ip).msg(errorMsg).build());
        }
    }

    /**
     * 检测wkhtmltopdf软件
     */
    public static List<ServerDetInfo> pdfDet() throws Exception {
        String wkhtmltopdf = "weaver-convert-topdf-service";
        String prop = NacosUtil.getProp("DEFAULT_GROUP", wkhtmltopdf + ".properties");
        // 本地检测参数
        String wkpath = PropUtil.getProperties(prop, "weaver.convert.topdf.wkpath");
        // 容器检测参数
        String commonProp = NacosUtil.getProp("DEFAULT_GROUP", "weaver-emonitor-deployment.properties");
        String pdfImageId = PropUtil.getProperties(commonProp, "weaver.wkhtmltopdf.imageId");
        String pdfContainerPath = PropUtil.getProperties(commonProp, "weaver.wkhtmltopdf.containerDeployPath");

        // 拼接检测命令
        List<String> cmdList = new ArrayList<>();
        // On Windows only the local executable is tried. Chrome passes skipWindows as true, but
        // this call passes false, so Windows hosts are still checked.
        if (SystemUtil.getOsInfo().isWindows()) {
            cmdList.add(String.format("%s\\bin\\wkhtmltopdf.exe --version", wkpath));
        } else {
            cmdList.add(String.format("%s/bin/wkhtmltopdf --version", wkpath));
            cmdList.add(String.format("docker exec %s %s --version", pdfImageId, pdfContainerPath));
        }

        // 调用共用方法，传入wkhtmltopdf的专属参数
        return detectSoftware(wkhtmltopdf, cmdList, "wkhtmltopdf", "未检测到wkhtmltopdf安装", false);
    }

    /**
     * 检测Chrome软件
     */
    public static List<ServerDetInfo> chromeDet() throws Exception {
        String ebatch = "weaver-ebatch-service";
        String prop = NacosUtil.getProp("DEFAULT_GROUP", ebatch + ".properties");
        // 本地检测参数
        String chromePath = PropUtil.getProperties(prop, "weaver.ebatch.chromePath");
        // 容器检测参数
        String commonProp = NacosUtil.getProp("DEFAULT_GROUP", "weaver-emonitor-deployment.properties");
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
     * Matches names such as "zh_CN.UTF-8" or "en-us.utf8"; group 1 is the language, group 2 the
     * region and group 3 the encoding.
     */
    private static final Pattern LOCALE_NAME_PATTERN = Pattern.compile("([a-z]{2})[_-]([a-z]{2})\\.(utf-?8)", Pattern.CASE_INSENSITIVE);
    private static final Pattern LEADING_IPV4_MESSAGE_PATTERN = Pattern.compile("^((?:\\d{1,3}\\.){3}\\d{1,3})\\b\\s*(.*)$");
    /**
     * Captures the text after the label up to the first full-width or ASCII closing parenthesis.
     */
    private static final Pattern DB_IP_MESSAGE_PATTERN = Pattern.compile("数据库IP[:：]\\s*([^）)]*)");
    private static final Pattern CONNECTION_LABEL_PATTERN = Pattern.compile("连接[:：]\\s*([^）)]*)");
    private static final String ZONEINFO_PREFIX = "/usr/share/zoneinfo/";
    private static final String TIMEZONE_COMMAND_FAILED_PREFIX = "__TIMEZONE_CMD_FAILED__:";
    /**
     * 30-second read timeout and 5-second connect timeout for the timezone commands.
     */
    private static final int TIMEZONE_COMMAND_SOCKET_TIMEOUT_MS = 30000;
    private static final int TIMEZONE_COMMAND_CONNECT_TIMEOUT_MS = 5000;

    /**
     * 不传入数据库连接，使用默认选项执行时区检测。
     */
    public static List<String> detectServerTimezone() {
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

        // Problems found while resolving connections are listed first, before the per-server
        // results.
        RuntimeTimezoneDbContext runtimeDbContext = resolveRuntimeTimezoneDbContext();
        List<String> timezoneIssues = new ArrayList<>();
        timezoneIssues.addAll(runtimeDbContext.issues);
        try {
            timezoneIssues.addAll(detectServerTimezone(runtimeDbContext.connectionCandidates, runtimeDbContext.dbType));
        } finally {
            runtimeDbContext.close();
        }

        List<ServerDetInfo> serverDetInfos = new ArrayList<>();
        if (CollUtil.isEmpty(timezoneIssues)) {
            return serverDetInfos;
        }

        for (String issue : timezoneIssues) {
            // serverName 留空，msg 承载最终展示文案。
            if (StrUtil.isBlank(issue)) {
                continue;
            }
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

}
