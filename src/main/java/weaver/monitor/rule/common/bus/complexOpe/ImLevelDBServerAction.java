/*
 * Monitors weaver-im-leveldb services and keeps the platform's stored leveldb master/slave layout
 * in step with a YAML node file. A lazily built singleton loads that YAML into the node-info table
 * when it is constructed. It also starts an hourly task that runs the leveldb binary with -v and
 * caches, per server id, whether the version calls for connect-based port checks. getStatus picks
 * a Linux, container or Windows path, resolves the service's ports through getImLevelDBServers and
 * ImServerAction, and sets monitor status 0 or 1 and server status 1, 5 or 6. The remaining public
 * methods read the node table to build views, resolve start-script names, and compare the stored
 * layout with the YAML deployed on a server.
 */
package weaver.monitor.rule.common.bus.complexOpe;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.collection.ListUtil;
import cn.hutool.core.comparator.VersionComparator;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.lang.Dict;
import cn.hutool.core.thread.ThreadUtil;
import cn.hutool.core.util.IdUtil;
import cn.hutool.setting.yaml.YamlUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.util.CollectionUtils;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.ActionType;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.executor.ExecutorFactory;
import weaver.monitor.k8s.BaseTools;
import weaver.monitor.k8s.K8s;
import weaver.monitor.log.Logger;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.model.BaseException;
import weaver.monitor.rule.common.base.scan.exception.RobotStatusException;
import weaver.monitor.rule.common.base.scan.helper.OshiScanHelper;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.entity.ServerInfoIm;
import weaver.monitor.rule.common.entity.ServerMachine;
import weaver.monitor.rule.common.entity.leveldb.WeaverImLeveldbNodeInfo;
import weaver.monitor.rule.common.mapper.ServerInfoMapper;
import weaver.monitor.rule.common.mapper.WeaverImLeveldbNodeInfoMapper;
import weaver.monitor.rule.common.ui.manage.MicroServerManager;
import weaver.monitor.rule.common.ui.manage.ServerMachineManager;
import weaver.monitor.rule.common.ui.vo.leveldb.WeaverImLeveldbMaster;
import weaver.monitor.rule.common.ui.vo.leveldb.WeaverImLeveldbServer;
import weaver.monitor.rule.common.ui.vo.leveldb.WeaverImLeveldbSlave;
import weaver.monitor.rule.common.ui.vo.leveldb.WeaverImLeveldbVO;
import weaver.monitor.rule.common.util.PortUtil;
import weaver.monitor.rule.common.util.RemoteFileUtil;
import weaver.monitor.rule.common.util.RemoteShellUtils;
import weaver.monitor.util.ContainerUtil;
import weaver.monitor.util.PropUtil;
import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.util.UtilShell;

public class ImLevelDBServerAction {

    private static Logger logger = Logger.getLogger(ImLevelDBServerAction.class);
    /**
     * File name of the node YAML, used in the monitor conf dir, under a service's config-center
     * dir, and as the local name for a downloaded copy.
     */
    public static final String LEVEL_DB_NODE_INFO_FILE_NAME = "weaver-im-leveldb-nodeInfo.yml";
    /**
     * Maps server id to whether the connect-based port check applies. Only putLeveldbCheckCache
     * writes it and newCheckMode reads it; the refresh thread and status-check callers share it,
     * hence the concurrent map.
     */
    private static Map<String, Boolean> leveldbCheckCache = new ConcurrentHashMap<>();

    /**
     * Runs once, when the holder first builds the singleton: it loads the YAML node file into the
     * table, then starts the version refresh loop. Each step has its own catch, so a failing node
     * import still lets the refresh thread start, and neither failure stops getInstance from
     * returning.
     */
    private ImLevelDBServerAction() {
        try {
            initLeveldbNodeInfo();
        }
        catch (Exception e) {
            logger.error("初始化leveldb节点部署方式错误", e);
        }
        try {
            startUpdateLeveldbCheckCache();
        }
        catch (Exception e) {
            logger.error("", e);
        }
    }


    /**
     * Submits one endless task to a two-thread pool. Each pass lists the weaver-im-leveldb
     * servers, builds the version command for each and refreshes its cache entry, then sleeps
     * 3,600,000 ms, one hour. An exception for any server ends that pass early; it is logged and
     * the next pass starts after the sleep.
     */
    private void startUpdateLeveldbCheckCache() {
        ExecutorService executorService = ExecutorFactory.getFixedDiscardPolicyThreadPool("update-leveldb-checkCache", 2);
        executorService.execute(() -> {
            while (true) {
                try {
                // Servers are re-listed on every pass, so services added later get a cache entry
                // within about an hour.
                List<ServerInfo> serverInfos = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("weaver-im-leveldb");
                for (ServerInfo serverInfo : serverInfos) {
                    ServerInfoIm serverInfoIm = getImLevelDBServers(serverInfo.getMachineInfo().getId(), serverInfo);
                    // The library path is the parent of the leveldb dir plus bin/libc. For
                    // example, serverDir /opt/im/weaver-im-leveldb prepends /opt/im/bin/libc/ to
                    // LD_LIBRARY_PATH before running bin/weaver-im-leveldbd -v.
                    String weaverImPath = new File(serverInfoIm.getServerDir()).getParentFile().getAbsolutePath();
                    Path levedbBinPath = Paths.get(serverInfoIm.getServerDir(), "bin");
                    String cmd= "export LD_LIBRARY_PATH=" + weaverImPath + "/bin/libc/:$LD_LIBRARY_PATH;" +  levedbBinPath + "/weaver-im-leveldbd -v";
                    putLeveldbCheckCache(serverInfo, levedbBinPath, cmd);
                }
                }
                catch (Exception e) {
                    logger.error("", e);
                }
                ThreadUtil.sleep(3600000);
            }
        });
    }

    /**
     * Runs the version command on the server's machine with a 60,000 ms timeout and finds the
     * first line that starts, after trimming, with "gitbranchname" in any case and contains tag_v_
     * and a ')'. The text between tag_v_ and the next ')' is the version: "gitBranchName":
     * "(tag_v_10.0.2503.01)" gives 10.0.2503.01, which compares at least 10.0.2501.01 and stores
     * true. Blank output or no such line stores false; the return value tells whether a version
     * was found.
     */
    private static boolean putLeveldbCheckCache(ServerInfo serverInfo, Path levedbBinPath, String cmd) {
        String leveldbVRs = RemoteShellUtils.executeCommand(levedbBinPath.toString(), CollectionUtil.newArrayList("/bin/sh", "-c", cmd), "leveldb",  60000, serverInfo.getMachineInfo().getId());
        if (StringUtils.isNotBlank(leveldbVRs)) {
            List<String> lines = new ArrayList<>(Arrays.asList(leveldbVRs.split("\n")));
            String version = null;
            for (String line : lines) {
                if (StringUtils.startsWithIgnoreCase(line.trim(), "\"gitbranchname\"") && StringUtils.containsIgnoreCase(line, "tag_v_") && StringUtils.containsIgnoreCase(line, ")")) {
                    version = line.split("tag_v_")[1].split("\\)")[0];
                    break;
                }
            }
            if (version != null) {
                leveldbCheckCache.put(serverInfo.getId(), VersionComparator.INSTANCE.compare(version, "10.0.2501.01") >= 0);
                return true;
            }
        }
        leveldbCheckCache.put(serverInfo.getId(), false);
        return false;
    }

    /**
     * Initialization-on-demand holder: the singleton is built on the first getInstance call. By
     * then this class's static fields, such as mapper and jdbcTemplate, are already set, and the
     * constructor's node import needs them.
     */
    private static class ImServerActionHolder {
        private static final ImLevelDBServerAction SERVER = new ImLevelDBServerAction();
    }

    public static ImLevelDBServerAction getInstance() {
        return ImLevelDBServerAction.ImServerActionHolder.SERVER;
    }

    /**
     * Resolved once, when this class is initialized, and shared by the static node-table methods.
     */
    private static WeaverImLeveldbNodeInfoMapper mapper = SpringContextUtil.getBean(WeaverImLeveldbNodeInfoMapper.class);
    /**
     * Supplies the <serverName>.startShell and <serverName>.startShell.win script names that
     * getImLevelDbScript uses when no master/slave layout is stored.
     */
    private static Properties properties = PropUtil.getProperties(new File(RuntimeUtil.getMonitorAppConf() + File.separator + "aroundServerShell.properties"));
    private ServerInfoMapper serverInfoMapper = (ServerInfoMapper) SpringContextUtil.getBean(ServerInfoMapper.class);
    /**
     * Fixed columns: type E10_MICRO, name and product weaver-im-leveldb, status 4, deleted 0,
     * db_bind and enable 1. The seven placeholders are, in order, id, machine id, task id, create
     * time, update time, server port and install path.
     */
    private static final String insertServerMachineSql = "INSERT INTO server_machine (id, server_type, server_name, machine_id, status, task_id, create_time, update_time, deleted, product_name, server_port, dubbo_port, db_id, db_url, install_path, db_bind, enable) VALUES (?, 'E10_MICRO', 'weaver-im-leveldb', ?, 4, ?, ?, ?, 0, 'weaver-im-leveldb', ?, null, null, null, ?, 1, 1)";
    private static JdbcTemplate jdbcTemplate = (JdbcTemplate) SpringContextUtil.getBean(JdbcTemplate.class);


    /**
     * Builds the ServerInfoIm for one leveldb service and fills its ports with one of two parsers.
     * When isNewPortParseMode returns false it has already filled the ports from start scripts.
     * When it returns true, ImServerAction's new-mode parser fills them from
     * weaver-im-fix.properties, the leveldb type and an optional slice count. Callers rely on
     * serverDir being set, and the container branch may set it on the passed ServerInfo as a side
     * effect.
     */
    public ServerInfoIm getImLevelDBServers(String machineId, ServerInfo serverInfo) {
        MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoById(machineId);
        // In container deployments with no stored dir, the dir comes from the pod's path. If that
        // path already ends in the server name it is used as is; otherwise the name is appended.
        // So /app gives /app/weaver-im-leveldb, and /app/weaver-im-leveldb stays unchanged.
        if (ContainerUtil.isNewContainerDeploy() && StringUtils.isBlank(serverInfo.getServerDir())) {
            String pwd = K8s.K8S_COMMON_TOOLS.getServerPathInPod(machineInfo.getMachineName());
            File pwdFile = new File(pwd);
            if (pwdFile.getName().equals(serverInfo.getServerName())) {
                serverInfo.setServerDir(pwd);
            }
            else {
                serverInfo.setServerDir(new File(pwd, serverInfo.getServerName()).getAbsolutePath());
            }
        }
        // Only id, dir and name are set here; the ports are filled by whichever parser runs below.
        ServerInfoIm serverInfoIm = ServerInfoIm.builder().serverId(serverInfo.getId()).serverDir(serverInfo.getServerDir()).serverName(serverInfo.getServerName()).build();
        if (isNewPortParseMode(serverInfoIm, machineInfo)) {
            Properties imFixProperties = ImServerAction.getImProperties("weaver-im-fix.properties");
            Properties imProperties = ImServerAction.getImProperties("weaver-im.properties");
            String type = imProperties.getProperty("weaver.im.leveldb.type");
            // auto match node num;
            Properties imBaseProperties = ImServerAction.getImProperties("weaver-im-base.properties");
            // The slice-count key is matched ignoring case, so Weaver.Im.Default.Slice.Num also
            // counts. When it is absent, nodeNum stays null and is passed on as null; a
            // non-numeric value makes parseInt throw NumberFormatException.
            List<Object> findNumKey = imBaseProperties.keySet().stream().filter(key -> StringUtils.equalsIgnoreCase((String) key, "weaver.im.default.slice.num")).collect(Collectors.toList());
            Integer nodeNum = null;
            if (findNumKey.size() > 0) {
                 nodeNum = Integer.parseInt(imBaseProperties.getProperty((String) findNumKey.get(0)));
            }
            ImServerAction.getInstance().parseLeveldbPortNewMode(machineInfo, imFixProperties, type, serverInfoIm, nodeNum);
        }
        return serverInfoIm;
    }

    /**
     * Decides the port parsing mode and, in the old mode, fills the ports as a side effect.
     * pollProp(false) runs first so the IM properties directory is current before
     * weaver-im.properties is looked up.
     */
    public boolean isNewPortParseMode(ServerInfoIm imServer, MachineInfo machineInfo) {
        ImServerAction.pollProp(false);
        String imPath = new File(ImServerAction.IMPORT_PROP_PATH, "weaver-im.properties").getAbsolutePath();
        File imFile = new File(imPath);
        // Without weaver-im.properties only the script parser is available. If it yields neither a
        // TCP nor an HTTP port, the service cannot be checked, so an ImPropException is thrown
        // instead of returning false.
        if (!imFile.exists()) {
            parsePort(imServer, machineInfo);
            if (!StringUtils.isNotBlank(imServer.getServerTcpPort()) && !StringUtils.isNotBlank(imServer.getServerport())) {
                throw new ImServerAction.ImPropException("im解析错误，无法获取到weaver-im.properties配置");
            }
            return false;
        }
        Properties imProperties = PropUtil.getProperties(imFile);
        String newMode = imProperties.getProperty("weaver.im.param.replace");
        // Only the exact value 1 for weaver.im.param.replace selects the new mode. A missing key,
        // 0 or any other text falls back to parsing the start scripts.
        boolean rs = StringUtils.equals("1", newMode);
        if (!rs) {
            parsePort(imServer, machineInfo);
        }
        return rs;
    }

    /**
     * Collects the server dir, start_custom.sh and start.sh, and checks which of them exist: on
     * the remote machine, or in container mode inside the pod named after the machine. It hands
     * the path-to-exists map to ImServerAction.parseChildServerPort, which writes the ports into
     * imServer.
     */
    private void parsePort(ServerInfoIm imServer, MachineInfo machineInfo) {
        List<String> filePaths = new ArrayList<>();
        filePaths.add(imServer.getServerDir());
        File startSh = new File(imServer.getServerDir(), "start_custom.sh");
        filePaths.add(startSh.getAbsolutePath());
        startSh = new File(imServer.getServerDir(), "start.sh");
        filePaths.add(startSh.getAbsolutePath());
        Map<String, Boolean> existFiles;
        if (!ContainerUtil.isNewContainerDeploy()) {
            existFiles = RemoteFileUtil.checkFilesExsits(filePaths, machineInfo.getId());
        }
        else {
            existFiles = new HashMap<>(K8s.K8S_FILE_TOOLS.existsInPod(filePaths, machineInfo.getMachineName()));
        }
        ImServerAction.getInstance().parseChildServerPort(machineInfo, existFiles, imServer);
    }

    private Map<String, String> parsePortsFromFile(File shFile, MachineInfo machineInfo) {
        Map<String, String> rs = new HashMap<>();
        Set<String> tcpPort = new HashSet<>();
        Set<String> httpPort = new HashSet<>();
        try {
            String fileContent = RemoteFileUtil.read(shFile.getAbsolutePath(), machineInfo.getId());
            List<String> lines = new ArrayList<>(Arrays.asList(fileContent.split("\\n"))).stream().filter(line -> !line.trim().startsWith("#")).collect(Collectors.toList());
            fileContent = String.join("\\n", lines);
            List<String> fileContents = new ArrayList<>(Arrays.asList(fileContent.split("\\s+")));
            for (String content : fileContents) {
                if (content.equals("-p")) {
                    tcpPort.add(fileContents.get(fileContents.indexOf("-p") + 1));
                }
                if (content.equals("-hp")) {
                    httpPort.add(fileContents.get(fileContents.indexOf("-hp") + 1));
                }
            }
            if (tcpPort.size() == 0 && httpPort.size() == 0) {
                // fall back to the -p= / -sp= / -hp= form
                for (String content : fileContents) {
                    if (content.startsWith("-p=")) {
                        tcpPort.add(content.replace("-p=", ""));
                    }
                    if (content.startsWith("-sp=")) {
                        tcpPort.add(content.replace("-sp=", ""));
                    }
                    if (content.startsWith("-hp=")) {
                        httpPort.add(content.replace("-hp=", ""));
                    }
                }
            }
        }
        catch (Exception e) {
            BaseException exception = new BaseException("39902", "解析im脚本错误" + shFile.getAbsolutePath() + "," + machineInfo.getIp());
            if (!ContainerUtil.isNewContainerDeploy()) {
                throw exception;
            }
            else {
                logger.error(exception);
            }
        }
        rs.put("tcpPort", String.join(",", tcpPort));
        rs.put("httpPort", String.join(",", httpPort));
        return rs;
    }


    /**
     * Entry point for a status scan. Monitor status 1 means the check itself ran and 0 that it
     * could not; server status 1 is not started, 5 started and 6 reachable. Non-Linux hosts take
     * the Windows path. On the non-container paths the result is saved through updateServerStatus
     * before returning.
     */
    public ServerInfo getStatus(ServerInfo serverInfo, String targetPage) {
        if (SystemUtils.IS_OS_LINUX) {
            if (ContainerUtil.isNewContainerDeploy()) {
                //通过容器的运行状态判断是否要获得其他状态
                List<BaseTools.PodInfo> podInfos = K8s.K8S_COMMON_TOOLS.getPodInfos(serverInfo.getMachineInfo().getMachineName(), 10000L, null);
                serverInfo.setMonitorstatus(1);
                if (podInfos.size() == 0) {
                    //容器没有启动
                    serverInfo.setServerstatus(1);
                    ServerInfoManager.getInstance(ActionType.OTHER).updateServerStatus(serverInfo);
                    return serverInfo;
                }
                else {
                    BaseTools.PodInfo podInfo = podInfos.get(0);
                    serverInfo.setContainerStatus(podInfo.getShowStatus());
                    getStatusOnContainer(serverInfo, podInfo.getName(), targetPage);
                    // In container mode only a reachable result (6) reaches the updateServerStatus
                    // call below. Statuses 1 and 5 return here, with the container status and
                    // server status set on the object only.
                    if (serverInfo.getServerstatus() != 6) {
                        return serverInfo;
                    }
                }
            }
            else {
                getStatusOnLinux(serverInfo, targetPage);
            }
        }
        else {
            getStatusOnWindows(serverInfo, targetPage);
        }
        ServerInfoManager.getInstance(ActionType.OTHER).updateServerStatus(serverInfo);
        return serverInfo;
    }

    /**
     * Lists processes whose command line contains the server dir, then derives the status from the
     * matching lines. The listing runs locally when this machine is the master monitor, and
     * otherwise through the robot's EXEC_SCRIPT_NORMAL endpoint.
     */
    private ServerInfo getStatusOnLinux(ServerInfo serverInfo, String targetPage) {
        MachineInfo machineInfo = serverInfo.getMachineInfo();
        List<String> cmdParam = new ArrayList<>();
        cmdParam.add("/bin/sh");
        cmdParam.add("-c");
        cmdParam.add("ps -ef| grep " + serverInfo.getServerDir());

        String scanResult = null;
        // The same mark is passed both to the local shell helper and in the robot request.
        String mark = "ps_ef" + serverInfo.getServerDir();
        if (MachineInfoManager.getInstance().isMasterMonitor(machineInfo.getId())) {
            serverInfo.setMonitorstatus(1);
            scanResult = UtilShell.getInstance().doLinuxShell(cmdParam, null, "\n", 60000, mark);
        }
        else {
            // The remote robot receives the command as one string, with its arguments joined by
            // ##monitor-split##. The shell run is given 60,000 ms, and the HTTP call itself gets
            // 600,000 and 5,000 ms as its timeouts.
            String monitorSplit = "##monitor-split##";
            String cmdString = "/bin/sh" + monitorSplit + "-c" + monitorSplit + "ps -ef| grep " + serverInfo.getServerDir() + "";
            Map<String, Object> paramMap = new HashMap<>();
            paramMap.put("shellPath", cmdString);
            paramMap.put("execPath", null);
            paramMap.put("overTime", 60000);
            paramMap.put("mark", mark);
            paramMap.put("targetPage", "");
            paramMap.put("dataType", "");
            String response = HttpClient.doPostSecurityByIp("EXEC_SCRIPT_NORMAL", "e-monitor-robot-server", machineInfo.getIp(), paramMap, 600000, 5000);
            if (StringUtils.isEmpty(response)) {
                // 接口异常，标记监控状态为0
                serverInfo.setMonitorstatus(0);
                serverInfo.setServerstatus(1);
                return serverInfo;
            }
            serverInfo.setMonitorstatus(1);
            // The robot's reply is JSON whose data field holds the ps output. A missing field
            // gives null, which is handled just below like a failed local run.
            JSONObject jsonObject = JSON.parseObject(response);
            scanResult = jsonObject.getString("data");
        }
        if (scanResult == null) {
            serverInfo.setServerstatus(1);
            serverInfo.setMonitorstatus(0);
            return serverInfo;
        }
        List<String> lines = Arrays.asList(scanResult.split("\n"));
        List<String> tmp = new ArrayList<>();
        for (String line : lines) {
            // Drops the grep process itself and any tail -f on the dir, since both contain the dir
            // path without being the service.
            if (!line.contains(" grep ") && !line.contains("tail -f")) {
                //ps grep不清，linux上weaver-im可能匹配到其他进程
                //bin/2884 ro 241g -d -f /etc/2884 /etc
                if (serverInfo.getServerName().equalsIgnoreCase("weaver-im") && line.contains("/bin") && line.contains("d -f") && line.contains("/etc/")) {
                    tmp.add(line);
                }
                else {
                    tmp.add(line);
                }
            }
        }
        if (tmp.size() > 0) {
            // Ports are resolved only after some process matched, so services that are plainly
            // down skip the property and script parsing.
            ServerInfoIm serverInfoIm = getImLevelDBServers(machineInfo.getId(), serverInfo);
            logger.debug("serverInfoIm:{}", serverInfoIm);
            for (String tmpstring : tmp) {
                logger.debug("serverInfoIm-tmp:{}", tmpstring);
            }
            // A process counts only if its line contains the absolute <serverDir>/bin path, so a
            // process started from elsewhere under the dir matches grep but not this test. Each
            // miss is appended to imLevelDBServerStatus.txt in the monitor conf dir.
            if (tmp.stream().noneMatch(l -> l.contains(new File(serverInfoIm.getServerDir(), "bin").getAbsolutePath()))) {
                FileUtil.writeLines(ListUtil.toList("Not started:" + machineInfo.getIp() + "," + serverInfoIm.getServerName() + "," + serverInfoIm.getServerDir()), new File(RuntimeUtil.getMonitorConf(), "imLevelDBServerStatus.txt"), "utf-8", true);
                serverInfo.setServerstatus(1);  // 未启动
            }
            else {
                serverInfo.setServerstatus(5);  // 已启动
                // Status 5 is set before the port check, so a failed check still leaves the
                // service marked as started.
                if (getAccess(serverInfo, targetPage, serverInfoIm)) {
                    serverInfo.setServerstatus(6);  // 服务可访问
                }
            }
        }
        else {
            serverInfo.setServerstatus(1);
        }
        return serverInfo;
    }

    /**
     * Same flow as the Linux path, but inside the pod: ps is grepped against the pod's working
     * directory, and reachability is checked with netstat in the pod rather than from this host.
     */
    private ServerInfo getStatusOnContainer(ServerInfo serverInfo, String podName, String targetPage) {
        MachineInfo machineInfo = serverInfo.getMachineInfo();
        String scanResult = String.join("\n", K8s.K8S_COMMON_TOOLS.doCommandInPod("ps -ef| grep `pwd`", podName, 10000L));
        // Output that is blank or has no '/' cannot contain a process path. The service then
        // counts as not started, while monitoring itself is marked as working.
        if (StringUtils.isBlank(scanResult) || !StringUtils.contains(scanResult, "/")) {
            serverInfo.setServerstatus(1);
            serverInfo.setMonitorstatus(1);
            return serverInfo;
        }
        List<String> lines = Arrays.asList(scanResult.split("\n"));
        List<String> tmp = new ArrayList<>();
        for (String line : lines) {
            if (!line.contains(" grep ") && !line.contains("tail -f")) {
                tmp.add(line);
            }
        }
        if (tmp.size() > 0) {
            ServerInfoIm serverInfoIm = getImLevelDBServers(machineInfo.getId(), serverInfo);
            logger.debug("serverInfoImLeveldb:{}", serverInfoIm);
            for (String tmpstring : tmp) {
                logger.debug("serverInfoImLeveldb-tmp:{}", tmpstring);
            }
            if (tmp.stream().noneMatch(l -> l.contains(new File(serverInfoIm.getServerDir(), "bin").getAbsolutePath()))) {
                FileUtil.writeLines(ListUtil.toList("Not started:" + machineInfo.getIp() + "," + serverInfoIm.getServerName() + "," + serverInfoIm.getServerDir()), new File(RuntimeUtil.getMonitorConf(), "imLevelDBServerStatus.txt"), "utf-8", true);
                serverInfo.setServerstatus(1);  // 未启动
            }
            else {
                serverInfo.setServerstatus(5);  // 已启动
                if (getAccessOnContainer(serverInfoIm, podName)) {
                    serverInfo.setServerstatus(6);  // 服务可访问
                }
            }
        }
        else {
            serverInfo.setServerstatus(1);
        }
        return serverInfo;
    }

    /**
     * Matches a running process by the absolute server dir through the Oshi helper. A service
     * named filebeat skips the socket test and counts as reachable; any other service needs a TCP
     * connect to its serverport.
     */
    private ServerInfo getStatusOnWindows(ServerInfo serverInfo, String targetPage) {
        MachineInfo machineInfo = serverInfo.getMachineInfo();
        try {
            serverInfo.setMonitorstatus(1);
            if (OshiScanHelper.getInstance().processIsRunningByProcessPath(new File(serverInfo.getServerDir()).getAbsolutePath(), machineInfo, null)) {
                serverInfo.setServerstatus(5);
                if ("filebeat".equals(serverInfo.getServerName())) {
                    serverInfo.setServerstatus(6);
                }
                else if (getAccess(serverInfo, targetPage)) {
                    serverInfo.setServerstatus(6);
                }
            }
            else {
                serverInfo.setServerstatus(1);
            }
        }
        catch (RobotStatusException e) {
            // 监控异常打上标签
            serverInfo.setMonitorstatus(0);
        }
        // Clears the Oshi helper's thread-local after the check, so a pooled thread does not carry
        // it into a later scan. A RobotStatusException leaves server status as it was and only
        // sets monitor status 0.
        OshiScanHelper.osProcessThreadLocal.remove();
        return serverInfo;
    }


    /**
     * Plain TCP reachability: opens a socket to the machine IP and serverport with a 5,000 ms
     * connect timeout, and closes it whether or not the connect succeeded. targetPage is not used.
     * A null or non-numeric port makes parseInt throw NumberFormatException, which this method
     * does not catch.
     */
    public boolean getAccess(ServerInfo serverInfo, String targetPage) {
        MachineInfo machineInfo = serverInfo.getMachineInfo();
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(machineInfo.getIp(), Integer.parseInt(serverInfo.getServerport())), 5000);
        }
        catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        finally {
            try {
                socket.close();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    /**
     * Chooses the leveldb port check from the cached version flag. Servers flagged true use
     * ImServerAction's connect check, which counts only when its result reports both parse and
     * flag true. Servers flagged false, or not yet cached, use netstat. Both branches append a
     * line naming the mode and the HTTP and TCP ports to imLevelDBServerStatus.txt.
     */
    public boolean getAccess(ServerInfo serverInfo, String targetPage, ServerInfoIm serverInfoIm) {
        boolean newCheckMode = newCheckMode(serverInfo);
        if (newCheckMode) {
            File logFile = new File(RuntimeUtil.getMonitorConf(), "imLevelDBServerStatus.txt");
            MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoById(serverInfo.getMachineInfo().getId());
            FileUtil.writeLines(ListUtil.toList("Im server:" + machineInfo.getIp() +
                    ",check:connect," + serverInfoIm.getServerName() + "," + serverInfoIm.getServerDir() + ",HTTP:" + serverInfoIm.getServerport() + ",TCP:" + serverInfoIm.getServerTcpPort()), logFile, "utf-8", true);
            ImServerAction.CheckImPortResult checkImPortResult = ImServerAction.getInstance().checkImPortWithConnect(serverInfo.getMachineInfo(), serverInfoIm);
            return checkImPortResult.parse && checkImPortResult.flag;
        }
        else {
            return checkWithNetStat(serverInfo, serverInfoIm);
        }
    }

    /**
     * A missing entry means the hourly refresh has not yet handled the server, so it defaults to
     * the netstat check.
     */
    private boolean newCheckMode(ServerInfo serverInfo) {
        Boolean rs = leveldbCheckCache.get(serverInfo.getId());
        if (rs == null) { // version not cached yet
            return false;
        }
        return rs;
    }

    /**
     * TCP ports are checked before HTTP ports, and a TCP failure returns false without checking
     * HTTP, so both must pass. The finally block clears PortUtil.netstatTulnCacheRobot, so the
     * next check on this thread starts without it.
     */
    private boolean checkWithNetStat(ServerInfo serverInfo, ServerInfoIm serverInfoIm) {
        try {
            File logFile = new File(RuntimeUtil.getMonitorConf(), "imLevelDBServerStatus.txt");
            MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoById(serverInfo.getMachineInfo().getId());
            FileUtil.writeLines(ListUtil.toList("Im server:" + machineInfo.getIp() +
                    ",check:netstat," + serverInfoIm.getServerName() + "," + serverInfoIm.getServerDir() + ",HTTP:" + serverInfoIm.getServerport() + ",TCP:" + serverInfoIm.getServerTcpPort()), logFile, "utf-8", true);

            if (!ImServerAction.getInstance().checkPortWithNetStat(serverInfoIm.getServerTcpPort(), machineInfo, logFile)) {
                return false;
            }
            if (ImServerAction.getInstance().checkPortWithNetStat(serverInfoIm.getServerport(), machineInfo, logFile)) {
                return true;
            }
            return false;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            PortUtil.netstatTulnCacheRobot.remove();
        }
        return true;
    }

    /**
     * Container form of the netstat check: it logs the pod and ports, then requires the TCP ports
     * and then the HTTP ports to pass the in-pod test, stopping at the first failing group.
     */
    public boolean getAccessOnContainer(ServerInfoIm serverInfoIm, String podName) {
        try {
            FileUtil.writeLines(ListUtil.toList("Im server:" + podName +
                    "," + serverInfoIm.getServerName() + "," + serverInfoIm.getServerDir() + ",Http:" + serverInfoIm.getServerport() + ",Tcp:" + serverInfoIm.getServerTcpPort()), new File(RuntimeUtil.getMonitorConf(), "imLevelDBServerStatus.txt"), "utf-8", true);
            if (!checkPortOnContainer(serverInfoIm.getServerTcpPort(), podName)) {
                return false;
            }
            if (checkPortOnContainer(serverInfoIm.getServerport(), podName)) {
                return true;
            }
            return false;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            PortUtil.netstatTulnCacheRobot.remove();
        }
        return true;
    }


    /**
     * Builds the master and slave view for one server. Masters are enabled rows whose serverId is
     * this server; slaves are enabled rows whose slaveIp equals this machine's IP. Both views
     * report this server's name and IP. get(0) throws IndexOutOfBoundsException when no server
     * matches the id.
     */
    public WeaverImLeveldbVO getLeveldbNodesByServerId(String serverId) {

        ServerInfo serverInfo = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID(serverId).get(0);
        //当前机器作为master的节点
        List<WeaverImLeveldbNodeInfo> masters = mapper.selectList(new LambdaQueryWrapper<WeaverImLeveldbNodeInfo>().eq(WeaverImLeveldbNodeInfo::getServerId, serverId)
                .eq(WeaverImLeveldbNodeInfo::getEnable, 1));

        //当前机器作为salve的节点
        List<WeaverImLeveldbNodeInfo> slaves = mapper.selectList(new LambdaQueryWrapper<WeaverImLeveldbNodeInfo>().eq(WeaverImLeveldbNodeInfo::getSlaveIp, serverInfo.getMachineInfo().getIp())
                .eq(WeaverImLeveldbNodeInfo::getEnable, 1));

        // Each stored master row becomes one view entry carrying its own order, node id and both
        // master ports.
        List<WeaverImLeveldbMaster> masterList = masters.stream().map(master -> WeaverImLeveldbMaster.builder().serverName(serverInfo.getServerName())
                .identity("master")
                .nodeId(master.getNodeId())
                .ip(serverInfo.getMachineInfo().getIp())
                .machineOrder(master.getMachineOrder())
                .masterPort(master.getMasterPort())
                .masterSport(master.getMasterSport())
                .build()
        ).collect(Collectors.toList());

        // Slave entries report the master IP and master sport they connect to, taken from the same
        // row.
        List<WeaverImLeveldbSlave> slaveList = slaves.stream().map(slave -> WeaverImLeveldbSlave.builder().serverName(serverInfo.getServerName())
                .identity("slave")
                .nodeId(slave.getNodeId())
                .ip(serverInfo.getMachineInfo().getIp())
                .machineOrder(slave.getMachineOrder())
                .slavePort(slave.getSlavePort())
                .slaveConnMasterIp(slave.getMasterIp())
                .slaveConnMasterPort(slave.getMasterSport())
                .build()).collect(Collectors.toList());

        return WeaverImLeveldbVO.builder().masters(masterList).slaves(slaveList).build();
    }

    /**
     * 对比实际存储的配置与服务器上的配置文件是否一致
     *
     * @return 一致返回null, 不一致 返回不一致的主从节点信息
     */
    public List<WeaverImLeveldbNodeInfo> compareWeaverImLeveldbConfig(ServerInfo serverInfo) {
        //初始化运维平台存储的节点信息
        initLeveldbNodeInfo();

        // initLeveldbNodeInfo runs first, so the comparison uses stored rows freshly synced from
        // the monitor's YAML. With no enabled rows there is no master/slave layout, and null is
        // returned as nothing to compare.
        if (!isMasterSalveDeploy()) return null;

        //1.读取server机器上 weaver-im-leveldb-nodeInfo.yml
        String path = new File(serverInfo.getServerDir(), "/webapps/ROOT/WEB-INF/classes/weaver/config/config-center/" + LEVEL_DB_NODE_INFO_FILE_NAME).getAbsolutePath();
        // The YAML is expected under the service's
        // webapps/ROOT/WEB-INF/classes/weaver/config/config-center dir; if it is absent, that is
        // an error, not a match.
        if (!RemoteFileUtil.existsForMachineId(path, serverInfo.getMachineInfo().getId())){
            throw new BaseException("500", "未找到weaver-im-leveldb主从节点信息配置文件（" + path + "）");
        }
        // readLevelNodeConfig inserts server_machine rows only when the path starts with the
        // monitor conf dir, so reading a service copy elsewhere only parses the file and resolves
        // servers.
        List<WeaverImLeveldbNodeInfo> realConfig = readLevelNodeConfig(path, serverInfo.getMachineInfo().getId());
        //2.获取运维平台存储数据
        List<WeaverImLeveldbNodeInfo> masters = mapper.selectList(new LambdaQueryWrapper<WeaverImLeveldbNodeInfo>()
                .eq(WeaverImLeveldbNodeInfo::getEnable, 1));

        //3.对比当前存储数据是否与服务器上一致
        //3.1对比server中数据是否存在运维平台没有存储或者不一致的数据
        List<WeaverImLeveldbNodeInfo> rs = realConfig.stream()
                .filter(rc -> masters.stream().noneMatch(master -> master.compare(rc)))
                .collect(Collectors.toList());
        // The first direction returns file entries for which no enabled stored row's compare
        // returns true. The second runs only when the first is empty and returns stored rows that
        // no file entry's compare matches. An empty result in both directions gives null.
        if (!CollectionUtils.isEmpty(rs)) return rs;
        //3.2对比kms中的数据是否完全存在server中
        rs = masters.stream()
                .filter(master -> realConfig.stream().noneMatch(rc -> rc.compare(master)))
                .collect(Collectors.toList());
        if (!CollectionUtils.isEmpty(rs)) return rs;
        return null;
    }

    /**
     * True when at least one enabled node row exists; this class uses that as its test for a
     * master/slave deployment.
     */
    public static boolean isMasterSalveDeploy() {
        return mapper.selectCount(new LambdaQueryWrapper<WeaverImLeveldbNodeInfo>()
                .eq(WeaverImLeveldbNodeInfo::getEnable, 1)) > 0;
    }

    /**
     * Splits a comma-separated port list and removes one empty entry and one "0" entry. An empty
     * result, as from "" or "0", counts as passing. Ports that fail the in-pod netstat test are
     * appended to the status file, and every remaining port must pass.
     */
    private boolean checkPortOnContainer(String port, String podName) {
        List<String> ports = new ArrayList<>(Arrays.asList(port.split(",")));
        ports.remove("");
        ports.remove("0");
        if (ports.size() == 0) {
            return true;
        }
        FileUtil.writeLines(ports.stream().filter(p -> !PortUtil.checkPortByNetStatOnPod(p, podName)).map(p -> "Port is not available:" + podName + "," + p).collect(Collectors.toList()), new File(RuntimeUtil.getMonitorConf(), "imLevelDBServerStatus.txt"), "utf-8", true);
        return ports.stream().allMatch(p -> PortUtil.checkPortByNetStatOnPod(p, podName));
    }

    /**
     * Throws, with the machine IP in the message, when compareWeaverImLeveldbConfig reports any
     * difference; null or an empty list passes.
     */
    public static void checkImLevelDbNode(ServerInfo serverInfo) {
        List<WeaverImLeveldbNodeInfo> weaverImLeveldbNodeInfos = getInstance().compareWeaverImLeveldbConfig(serverInfo);
        if (!CollectionUtils.isEmpty(weaverImLeveldbNodeInfos)) {
            throw new BaseException("500", "ip:" + serverInfo.getMachineInfo().getIp() + "，weaver-im配置的leveldb集群部署方式和运维平台存储的不一致");
        }
    }


    /**
     * Fails with the service's ip/port label and the path when the start script from
     * getImLevelDbScript does not exist on the service's machine.
     */
    @Deprecated
    public static void checkImLevelDbScript(ServerInfo serverInfo) {
        String scriptFilePath = getImLevelDbScript(serverInfo);
        if (!RemoteFileUtil.existsForMachineId(scriptFilePath, serverInfo.getMachineInfo().getId())) {
            throw new BaseException("500", "weaver-im-leveldb(" + serverInfo.getIpPortServer() + ")服务未找到启动脚本（" + scriptFilePath + "）");
        }
    }


    /**
     * The OS test is this JVM's own. Without a stored layout, the script name comes from
     * aroundServerShell.properties keyed by server name. With a layout it is
     * start-<ip>-<order>.sh, or .bat off Linux, with the order from getMachineOrderByServer, e.g.
     * start-<ip>-master-2.sh. A server with no node rows gets a null order and so
     * start-<ip>-null.sh.
     */
    @Deprecated
    public static String getImLevelDbScript(ServerInfo serverInfo) {
        if (SystemUtils.IS_OS_LINUX) {
            if (!isMasterSalveDeploy()) {
                return serverInfo.getServerDir() + File.separator + properties.get(serverInfo.getServerName() + ".startShell");
            }
            return new File(serverInfo.getServerDir(), "/start-" + serverInfo.getMachineInfo().getIp() + "-" + getInstance().getMachineOrderByServer(serverInfo.getId()) + ".sh").getAbsolutePath();
        }
        else {//windows
            if (!isMasterSalveDeploy()) {
                return new File(String.valueOf(serverInfo.getServerDir()), String.valueOf(properties.get(serverInfo.getServerName() + ".startShell.win"))).getAbsolutePath();
            }
            return new File(serverInfo.getServerDir(), "/start-" + serverInfo.getMachineInfo().getIp() + "-" + getInstance().getMachineOrderByServer(serverInfo.getId()) + ".bat").getAbsolutePath();
        }
    }

    /**
     * Returns master-<order> from the first enabled row naming this server as master, otherwise
     * slave-<order> from the first enabled row naming it as slave server; machineOrder 2 as master
     * gives master-2. No rows, or a query failure that is printed, gives null.
     */
    public String getMachineOrderByServer(String serverId) {
        try {
            List<WeaverImLeveldbNodeInfo> masters = mapper.selectList(new LambdaQueryWrapper<WeaverImLeveldbNodeInfo>().eq(WeaverImLeveldbNodeInfo::getServerId, serverId)
                    .eq(WeaverImLeveldbNodeInfo::getEnable, 1));

            List<WeaverImLeveldbNodeInfo> slaves = mapper.selectList(new LambdaQueryWrapper<WeaverImLeveldbNodeInfo>().eq(WeaverImLeveldbNodeInfo::getSlaveServerId, serverId)
                    .eq(WeaverImLeveldbNodeInfo::getEnable, 1));

            if (masters.size() <= 0 && slaves.size() <= 0) {
                return null;
            }
            if (masters.size() > 0) {
                return "master-" + masters.get(0).getMachineOrder();
            }
            return "slave-" + slaves.get(0).getMachineOrder();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Flat list of this server's nodes for display: master rows are found by server id and slave
     * rows by slave IP, and slave entries also report their slave port as masterPort. Any failure
     * is printed, and whatever was collected so far is returned, possibly an empty list.
     */
    public List<WeaverImLeveldbServer> getLeveldbServersByServerId(String serverId) {
        List<WeaverImLeveldbServer> rs = new ArrayList<>();
        try {
            ServerInfo serverInfo = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID(serverId).get(0);
            //当前机器作为master的节点
            List<WeaverImLeveldbNodeInfo> masters = mapper.selectList(new LambdaQueryWrapper<WeaverImLeveldbNodeInfo>().eq(WeaverImLeveldbNodeInfo::getServerId, serverId)
                    .eq(WeaverImLeveldbNodeInfo::getEnable, 1));

            //当前机器作为salve的节点
            List<WeaverImLeveldbNodeInfo> slaves = mapper.selectList(new LambdaQueryWrapper<WeaverImLeveldbNodeInfo>().eq(WeaverImLeveldbNodeInfo::getSlaveIp, serverInfo.getMachineInfo().getIp())
                    .eq(WeaverImLeveldbNodeInfo::getEnable, 1));

            rs.addAll(masters.stream().map(master -> WeaverImLeveldbServer.builder().serverName(serverInfo.getServerName())
                    .identity("master")
                    .ip(serverInfo.getMachineInfo().getIp())
                    .machineOrder(master.getMachineOrder())
                    .nodeType(master.getNodeType())
                    .nodeId(master.getNodeId())
                    .masterPort(master.getMasterPort())
                    .masterSport(master.getMasterSport())
                    .build()).collect(Collectors.toList()));
            rs.addAll(slaves.stream().map(slave -> WeaverImLeveldbServer.builder().serverName(serverInfo.getServerName())
                    .identity("slave")
                    .ip(serverInfo.getMachineInfo().getIp())
                    .machineOrder(slave.getMachineOrder())
                    .nodeType(slave.getNodeType())
                    .nodeId(slave.getNodeId())
                    .slavePort(slave.getSlavePort())
                    .slaveConnMasterIp(slave.getMasterIp())
                    .slaveConnMasterPort(slave.getMasterSport())
                    .masterPort(slave.getSlavePort())
                    .build()).collect(Collectors.toList()));
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return rs;
    }

    /**
     * Parses the leveldb node YAML into one enabled row per node entry. The file is read in place
     * when the machine id is the master monitor. Otherwise it is downloaded from that machine's
     * agent into the web app root under the same file name, with 30 * 60 * 1000 = 1,800,000 ms
     * timeouts, and a failed download throws.
     */
    public static List<WeaverImLeveldbNodeInfo> readLevelNodeConfig(String path, String machineId) {
        Dict dict;
        if (MachineInfoManager.getInstance().isMasterMonitor(machineId)) {
            dict = YamlUtil.loadByPath(path);
        }
        else {
            MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoById(machineId);
            File tempFile = new File(RuntimeUtil.getWebAppRootPath(), LEVEL_DB_NODE_INFO_FILE_NAME);
            boolean status = HttpClient.postDownLoadSecurity(machineInfo.getIp(), path, tempFile.getAbsolutePath(), 30 * 60 * 1000, 30 * 60 * 1000);
            if (!status) {
                logger.error("从代理" + machineInfo.getIp() + "下载" + path + "失败！");
                throw new BaseException("500", "从代理" + machineInfo.getIp() + "下载" + path + "失败！");
            }
            dict = YamlUtil.loadByPath(tempFile.getAbsolutePath());
        }
        // Expected layout: nodeInfos is a list of maps with machine, slave_ip, order and nodes.
        // nodes maps each node type to a list of maps holding id, master_port, master_sport and
        // slave_port as integers; path and slave_path are read by insertServerMachineData. Values
        // that are not integers fail the casts with ClassCastException.
        List<Map<String, Object>> nodeInfos = (List<Map<String, Object>>) dict.get("nodeInfos");

        // Only the platform's own copy under the monitor conf dir registers missing server_machine
        // rows, and this happens before the per-entry server lookups below.
        if (path.startsWith(RuntimeUtil.getMonitorConf())) {
            insertServerMachineData(nodeInfos);
        }
        List<WeaverImLeveldbNodeInfo> weaverImLeveldbNodeInfos = new ArrayList<>();
        for (Map<String, Object> nodeInfo : nodeInfos) {
            String ip = (String) nodeInfo.get("machine");
            String slaveIp = (String) nodeInfo.get("slave_ip");

            // Both the master and the slave IP must host a weaver-im-leveldb service; the first
            // match supplies the ids, and a missing one throws with that IP.
            List<ServerInfo> serverInfos = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByIp(ip).stream().filter(serverInfo1 -> serverInfo1.getServerName().equals("weaver-im-leveldb")).collect(Collectors.toList());
            List<ServerInfo> salveServerInfos = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByIp(slaveIp).stream().filter(serverInfo1 -> serverInfo1.getServerName().equals("weaver-im-leveldb")).collect(Collectors.toList());

            if (CollectionUtils.isEmpty(serverInfos)) {
                throw new BaseException("500", "ip:" + ip + ",服务器上没有weaver-im-leveldb服务");
            }
            if (CollectionUtils.isEmpty(salveServerInfos)) {
                throw new BaseException("500", "ip:" + slaveIp + ",服务器上没有weaver-im-leveldb服务");
            }
            ServerInfo serverInfo = serverInfos.get(0);
            ServerInfo salveServerInfo = salveServerInfos.get(0);


            Integer order = (Integer) nodeInfo.get("order");
            Map<String, Object> nodes = (Map<String, Object>) nodeInfo.get("nodes");
            // Each type key under nodes yields one row per listed entry, all sharing the entry's
            // order and master and slave IPs. For example, one entry whose group list holds ids 1
            // and 2 yields two rows, with nodeId 1 and 2.
            for (String type : nodes.keySet()) {
                List<Map<String, Object>> masterInfos = (List<Map<String, Object>>) nodes.get(type);
                for (Map<String, Object> masterInfo : masterInfos) {
                    Integer masterPort = (Integer) masterInfo.get("master_port");
                    Integer masterSport = (Integer) masterInfo.get("master_sport");
                    Integer slavePort = (Integer) masterInfo.get("slave_port");
                    Integer id = (Integer) masterInfo.get("id");

                    weaverImLeveldbNodeInfos.add(WeaverImLeveldbNodeInfo.builder().serverId(serverInfo.getId())
                            .machineId(serverInfo.getMachineInfo().getId())
                            .nodeType(type).machineOrder(order)
                            .masterIp(ip)
                            .masterPort(masterPort)
                            .masterSport(masterSport)
                            .slaveIp(slaveIp)
                            .slavePort(slavePort)
                            .slaveServerId(salveServerInfo.getId())
                            .enable(1)
                            .nodeId(id)
                            .build());
                }
            }
        }
        return weaverImLeveldbNodeInfos;
    }


    /**
     * Registers server_machine rows for leveldb machines not yet known. The task id is taken from
     * an existing leveldb deployment, otherwise from the latest micro-service task; if neither
     * exists, the import fails.
     */
    private static void insertServerMachineData(List<Map<String, Object>> nodeInfos) {
        String taskId = ServerMachineManager.getInstance().getTidBySname("weaver-im-leveldb");
        if (StringUtils.isEmpty(taskId)) {
            logger.info("readLevelNodeConfig:未部署过leveldb");
            taskId = MicroServerManager.getInstance().getLastTaskId();
            if (StringUtils.isEmpty(taskId)) {
                throw new BaseException("500", "生成新节点leveldb数据错误，未查询到可用taskId");
            }
        }
        List<ServerMachine> allEnableServerMachine = ServerMachineManager.getInstance().getAllEnableServerMachine();
        Set<String> insertedMachineIds = new HashSet<>();
        for (Map<String, Object> nodeInfo : nodeInfos) {
            String ip = (String) nodeInfo.get("machine");
            String serverPath = (String) nodeInfo.get("path");
            String slaveIp = (String) nodeInfo.get("slave_ip");
            String salvePath = (String) nodeInfo.get("slave_path");

            Map<String, Object> nodes = (Map<String, Object>) nodeInfo.get("nodes");
            // Only the group list is read here, and only its entry with id 1 creates rows, using
            // that entry's master_port and slave_port.
            List<Map<String, Object>> masterInfos = (List<Map<String, Object>>) nodes.get("group");
            MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoByIp(ip);
            MachineInfo salveMachineInfo = MachineInfoManager.getInstance().getMachineInfoByIp(slaveIp);
            if (machineInfo == null) {
                throw new BaseException("500", "leveldb节点" + ip + "为未知服务器，请先将该服务器添加至运维平台（请前往菜单：安装部署>机器总览>添加服务器资源，添加服务器）。");
            }
            // insertedMachineIds.add returns false for an id already seen in this call. So when A
            // is slaved to B and B to A, the first entry inserts both, and the second inserts
            // nothing; each machine keeps the path and port from its first appearance.
            for (Map<String, Object> masterInfo : masterInfos) {
                if ((Integer) masterInfo.get("id") != 1) {
                    continue;
                }
                // Existence is checked against the snapshot taken before the loop, by server name
                // and machine id, and against the machines already inserted in this loop.
                if (allEnableServerMachine.stream().noneMatch(serverMachine -> serverMachine.getServerName().equals("weaver-im-leveldb")
                        && serverMachine.getMachineId().equals(machineInfo.getId())) && insertedMachineIds.add(machineInfo.getId())) {
                    Integer masterPort = (Integer) masterInfo.get("master_port");
                    insertNodeInfo(taskId, serverPath, machineInfo, masterPort);
                }
                if (allEnableServerMachine.stream().noneMatch(serverMachine -> serverMachine.getServerName().equals("weaver-im-leveldb")
                        && serverMachine.getMachineId().equals(salveMachineInfo.getId())) && insertedMachineIds.add(salveMachineInfo.getId())) {
                    Integer slavePort = (Integer) masterInfo.get("slave_port");
                    insertNodeInfo(taskId, salvePath, salveMachineInfo, slavePort);
                }
            }
        }
    }

    /**
     * Inserts one server_machine row with a fresh dashless UUID, using the current time as both
     * create and update time. Any failure is printed and rethrown as a BaseException, which stops
     * the caller's import.
     */
    private static void insertNodeInfo(String taskId, String serverPath, MachineInfo machineInfo, Integer port) {
        String now = DateUtil.now();
        try {
            jdbcTemplate.update(insertServerMachineSql,
                    IdUtil.simpleUUID(),
                    machineInfo.getId(),
                    taskId,
                    now, now,
                    port, serverPath);
        }
        catch (Exception e) {
            e.printStackTrace();
            throw new BaseException("500", "生成新节点leveldb数据错误，插入server_machine数据错误");
        }
    }


    /**
     * Syncs the node table with the YAML in the monitor conf dir; without that file nothing
     * changes. The fixed id passed to readLevelNodeConfig selects the local read when
     * isMasterMonitor accepts it. Parse errors are rethrown with a prefixed message.
     */
    private static void initLeveldbNodeInfo() {
        File leveldbNodeFile = new File(RuntimeUtil.getMonitorConf(), LEVEL_DB_NODE_INFO_FILE_NAME);
        if (leveldbNodeFile.exists()) {
            List<WeaverImLeveldbNodeInfo> leveldbNodeInfos = null;
            try {
                leveldbNodeInfos = readLevelNodeConfig(leveldbNodeFile.getAbsolutePath(), "4a2d64d6-458d-4b37-98fd-045fd4ad22a5");
            }
            catch (BaseException e) {
                e.setMessage("初始化运维平台存储的leveldb部署信息错误," + e.getMessage());
                throw e;
            }
            // A change is assumed when no enabled rows exist, or when a parsed entry has no
            // enabled row equal on order, server id, master IP, slave IP, node id and type. Stored
            // rows that are absent from the file do not by themselves mark a change.
            boolean isChanged = false;
            //判断目录中是否有主从关系, 是否与kms中的一致
            if (mapper.selectCount(new LambdaQueryWrapper<WeaverImLeveldbNodeInfo>()
                    .eq(WeaverImLeveldbNodeInfo::getEnable, 1)) > 0) {
                for (WeaverImLeveldbNodeInfo leveldbNodeInfo : leveldbNodeInfos) {
                    if (mapper.selectCount(new LambdaQueryWrapper<WeaverImLeveldbNodeInfo>()
                            .eq(WeaverImLeveldbNodeInfo::getEnable, 1)
                            .eq(WeaverImLeveldbNodeInfo::getMachineOrder, leveldbNodeInfo.getMachineOrder())
                            .eq(WeaverImLeveldbNodeInfo::getServerId, leveldbNodeInfo.getServerId())
                            .eq(WeaverImLeveldbNodeInfo::getMasterIp, leveldbNodeInfo.getMasterIp())
                            .eq(WeaverImLeveldbNodeInfo::getSlaveIp, leveldbNodeInfo.getSlaveIp())
                            .eq(WeaverImLeveldbNodeInfo::getNodeId, leveldbNodeInfo.getNodeId())
                            .eq(WeaverImLeveldbNodeInfo::getNodeType, leveldbNodeInfo.getNodeType())) == 0) {
                        isChanged = true;
                        logger.info("leveldb主从节点部署方式发生变化,重新写入数据");
                        break;
                    }
                }
            }
            else {
                isChanged = true;
            }
            // On a change, every row is disabled by an update with no filter before the parsed
            // rows are inserted. Only the new layout stays enabled, and the old rows stay in the
            // table with enable 0.
            if (isChanged) {
                mapper.update(new WeaverImLeveldbNodeInfo(), new LambdaUpdateWrapper<WeaverImLeveldbNodeInfo>()
                        .set(WeaverImLeveldbNodeInfo::getEnable, 0)
                );
                for (WeaverImLeveldbNodeInfo leveldbNodeInfo : leveldbNodeInfos) {
                    mapper.insert(leveldbNodeInfo);
                    logger.info("leveldb主从节点部署方式发生变化,重新写入数据：{}", leveldbNodeInfo);
                }
            }
            else {
                // Without a change the layout keys already match, so only the master sport, master
                // port and slave port of each matching enabled row are refreshed from the file.
                for (WeaverImLeveldbNodeInfo leveldbNodeInfo : leveldbNodeInfos) {
                    //更新主从端口信息
                    mapper.update(new WeaverImLeveldbNodeInfo(), new LambdaUpdateWrapper<WeaverImLeveldbNodeInfo>()
                            .set(WeaverImLeveldbNodeInfo::getMasterSport, leveldbNodeInfo.getMasterSport())
                            .set(WeaverImLeveldbNodeInfo::getMasterPort, leveldbNodeInfo.getMasterPort())
                            .set(WeaverImLeveldbNodeInfo::getSlavePort, leveldbNodeInfo.getSlavePort())
                            .eq(WeaverImLeveldbNodeInfo::getEnable, 1)
                            .eq(WeaverImLeveldbNodeInfo::getMachineOrder, leveldbNodeInfo.getMachineOrder())
                            .eq(WeaverImLeveldbNodeInfo::getServerId, leveldbNodeInfo.getServerId())
                            .eq(WeaverImLeveldbNodeInfo::getMasterIp, leveldbNodeInfo.getMasterIp())
                            .eq(WeaverImLeveldbNodeInfo::getSlaveIp, leveldbNodeInfo.getSlaveIp())
                            .eq(WeaverImLeveldbNodeInfo::getNodeId, leveldbNodeInfo.getNodeId())
                            .eq(WeaverImLeveldbNodeInfo::getNodeType, leveldbNodeInfo.getNodeType())
                    );
                    logger.info("leveldb主从节点部署方式更新数据：{}", leveldbNodeInfo);
                }
            }
        }
    }

}
