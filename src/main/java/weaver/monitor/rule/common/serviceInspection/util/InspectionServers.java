package weaver.monitor.rule.common.serviceInspection.util;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.common.ActionType;
import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.ui.manage.MicroServerManager;
import weaver.monitor.rule.common.ui.util.NacosUtil;
import weaver.monitor.rule.common.util.RemoteFileUtil;

/**
 * 巡检项读取配置时共用的做法：按类型、名称选出服务，按机器去重，在服务所在机器上执行命令、读文件。
 * 命令和读文件失败时只记日志，返回空串或 null，使一台机器的失败不影响其余的检查。
 */
public class InspectionServers {

    private static final Logger logger = Logger.getLogger(InspectionServers.class);

    public static final String AROUND_SERVER = "around_server";

    public static final String E10_MICRO = "E10_MICRO";

    private InspectionServers() {
    }

    public static List<ServerInfo> all() {
        return ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos().stream()
                .filter(s -> s.getMachineInfo() != null && StringUtils.isNotBlank(s.getMachineInfo().getIp()))
                .collect(Collectors.toList());
    }

    /**
     * 名称为 name（不分大小写）的周边服务，如 redis、nginx、kafka
     */
    public static List<ServerInfo> around(String name) {
        return all().stream().filter(s -> AROUND_SERVER.equals(s.getServertype()) && name.equalsIgnoreCase(s.getServerName()))
                .collect(Collectors.toList());
    }

    public static List<ServerInfo> byType(String type) {
        return all().stream().filter(s -> type.equals(s.getServertype())).collect(Collectors.toList());
    }

    /**
     * 每台机器（按 ip）取其上的第一个服务，用于按机器检查
     */
    public static List<ServerInfo> perMachine() {
        Map<String, ServerInfo> machines = new LinkedHashMap<>();
        for (ServerInfo serverInfo : all()) {
            machines.putIfAbsent(serverInfo.getMachineInfo().getIp(), serverInfo);
        }
        return new ArrayList<>(machines.values());
    }

    public static boolean isWindows(ServerInfo serverInfo) {
        String type = serverInfo.getMachineInfo().getMachineType();
        return type != null && type.toLowerCase().contains("windows");
    }

    public static String ip(ServerInfo serverInfo) {
        return serverInfo.getMachineInfo().getIp();
    }

    /**
     * 在服务所在机器上执行命令行，返回去掉首尾空白的输出；失败时为空串
     */
    public static String shell(ServerInfo serverInfo, String cmd) {
        try {
            return StringUtils.trimToEmpty(ExecShellUtil.execShell(serverInfo, cmd, "inspection"));
        } catch (Exception e) {
            logger.error("巡检命令执行失败,ip:{},cmd:{}", ip(serverInfo), cmd, e);
            return "";
        }
    }

    /**
     * 服务所在机器上的文件内容；文件不存在或读取失败时为 null
     */
    public static String read(ServerInfo serverInfo, String path) {
        try {
            return RemoteFileUtil.readUtf8(path, serverInfo.getMachineInfo().getId());
        } catch (Exception e) {
            logger.error("巡检读取文件失败,ip:{},path:{}", ip(serverInfo), path, e);
            return null;
        }
    }

    public static Properties properties(String content) {
        Properties properties = new Properties();
        if (content != null) {
            try {
                properties.load(new StringReader(content));
            } catch (IOException e) {
                logger.error("解析配置内容失败", e);
            }
        }
        return properties;
    }

    /**
     * 服务进程的启动用户和命令行（"用户 命令行"）：有 pid 时按 pid 取，否则取命令行含服务目录的第一个进程；找不到时为空串
     */
    public static String processLine(ServerInfo serverInfo) {
        if (serverInfo.getPid() != null && serverInfo.getPid() > 0) {
            String line = shell(serverInfo, "ps -o user=,args= -p " + serverInfo.getPid());
            if (StringUtils.isNotEmpty(line)) {
                return line;
            }
        }
        if (StringUtils.isBlank(serverInfo.getServerDir())) {
            return "";
        }
        return shell(serverInfo, "ps -eo user=,args= | grep -F '" + serverInfo.getServerDir() + "' | grep -v grep | head -1");
    }

    /**
     * processLine 的第一列，即进程的启动用户
     */
    public static String processUser(ServerInfo serverInfo) {
        String line = processLine(serverInfo);
        return line.isEmpty() ? "" : line.split("\\s+")[0];
    }

    /**
     * 微服务的配置（配置中心中其各 dataId 的配置合并，禁用 Nacos 时为本地配置文件）；没有登记或读取失败时为空
     */
    public static Map<String, Object> serviceConfig(String serverName) {
        Map<String, Object> config = new LinkedHashMap<>();
        Map<String, Object> micro = MicroServerManager.getInstance().queryMicroByServerName(serverName);
        String dataIds = micro == null ? null : (String) micro.get("data_id");
        if (StringUtils.isBlank(dataIds)) {
            return config;
        }
        for (String dataId : dataIds.split(",")) {
            try {
                config.putAll(NacosUtil.getAllConfigByDataId(dataId.trim()));
            } catch (Exception e) {
                logger.error("读取服务{}的配置{}失败", serverName, dataId, e);
            }
        }
        return config;
    }

    /**
     * 名称各不相同的微服务，每个名称取第一个
     */
    public static List<ServerInfo> distinctMicroServers() {
        Map<String, ServerInfo> servers = new LinkedHashMap<>();
        for (ServerInfo serverInfo : byType(E10_MICRO)) {
            servers.putIfAbsent(serverInfo.getServerName(), serverInfo);
        }
        return new ArrayList<>(servers.values());
    }
}
