/*
 * Discovers running applications for the monitor and keeps their server, machine and agent records
 * in step with what it finds. When the class loads, init prepares the database, tool jars, scan
 * managers and background sync threads. Each scheduled process call then runs one traced cycle, on
 * either the container path or the normal path. In a container deployment, each enabled and
 * installed server machine is checked, and for Kubernetes-deployed services the pods are listed
 * and matched against stored records. Otherwise the scan rule groups for the current OS run
 * through ServerInfoFactory, incomplete or uninstalled results are dropped, and the rest are
 * stored through ServerInfoManager.
 */
package weaver.monitor.rule.common.base;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.util.CollectionUtils;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.ActionType;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.common.SystemSetting;
import weaver.monitor.core.RuleRecorder;
import weaver.monitor.executor.ExecutorFactory;
import weaver.monitor.k8s.BaseTools;
import weaver.monitor.k8s.K8s;
import weaver.monitor.k8s.kubectl.KubectlTools;
import weaver.monitor.log.Logger;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.manager.MonitorAgentManager;
import weaver.monitor.rule.common.base.helper.ContainerScanAppHelper;
import weaver.monitor.rule.common.base.scan.factory.ServerInfoFactory;
import weaver.monitor.rule.common.base.scan.manager.ScanAdapterManager;
import weaver.monitor.rule.common.base.scan.manager.ScanModeManager;
import weaver.monitor.rule.common.base.scan.manager.ScanRuleGroup;
import weaver.monitor.rule.common.base.scan.manager.ScanRuleGroupManager;
import weaver.monitor.rule.common.base.scan.manager.ScanRuleGui;
import weaver.monitor.rule.common.base.scan.manager.ScanRuleManager;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.base.scan.trace.ScanTraceContext;
import weaver.monitor.rule.common.base.scan.trace.ScanTraceManager;
import weaver.monitor.rule.common.base.scan.trace.ScanTracePhase;
import weaver.monitor.rule.common.base.scan.trace.ScanTraceStep;
import weaver.monitor.rule.common.bus.complexOpe.ServerAction;
import weaver.monitor.rule.common.cluster.SyncServerIdService;
import weaver.monitor.rule.common.constant.ContainerType;
import weaver.monitor.rule.common.db.BaseDbService;
import weaver.monitor.rule.common.entity.MonitorVersionLogs;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.entity.ServerMachine;
import weaver.monitor.rule.common.mapper.MonitorVersionLogsMapper;
import weaver.monitor.rule.common.service.MonitorCheckService;
import weaver.monitor.rule.common.ui.manage.MicroServerManager;
import weaver.monitor.rule.common.ui.manage.ServerMachineManager;
import weaver.monitor.rule.common.ui.util.ServiceUtil;
import weaver.monitor.rule.common.util.FileUtil;
import weaver.monitor.rule.common.util.XcUtils;
import weaver.monitor.rule.template.SimpleScheduleExecutableTemplate;
import weaver.monitor.util.ContainerUtil;
import weaver.monitor.util.SpringContextUtil;

/**
 * Scheduled rule that the template drives through process. The static state below is shared by
 * every instance and by static callers such as scanInContainerEnvForServer.
 */
public class ScanAppRule extends SimpleScheduleExecutableTemplate {
    /**
     * Shares the scan trace logger, so scan messages and trace lines go to the same log.
     */
    private static final Logger logger = ScanTraceManager.logger;

    public static String getJPSMV() {
        return null;
    }

    public static String getWMIC() {
        return null;
    }
    /**
     * These fields are looked up from the Spring context when the class loads. They run before the
     * static block below because they appear earlier, and init relies on the mapper already being
     * set when it queries version logs.
     */
    private static MonitorVersionLogsMapper monitorVersionLogsMapper = (MonitorVersionLogsMapper) SpringContextUtil.getBean(MonitorVersionLogsMapper.class);
    private static JdbcTemplate jdbcTemplate = (JdbcTemplate) SpringContextUtil.getBean(JdbcTemplate.class);
    /**
     * Reflective handles cached by hadInstall. Both start null and are filled on its first call.
     */
    private static Class<?> classInstance = null;
    private static Method method = null;
    private static String classname = "weaver.monitor.rule.common.ui.services.InstallBaseService";
    static {
        // Runs init once, when the class is first loaded.
        init();
    }

    public static void init() {

        try {
            BaseDbService.getInstance();
            // The tool-jar update runs only while the updateToolJars setting is not "2". Setting
            // it to "2" afterwards makes later init calls skip the update.
            String fileBeatInit = SystemSetting.getProperty("updateToolJars");
            if (!"2".equals(fileBeatInit)) {
                new XcUtils().updateToolJarsCur();
                SystemSetting.setProperty("updateToolJars", "2");
            }
            MonitorCheckService.deleteAll();
            // Managers are initialised in this order: modes, adapters, rules, then groups.
            // scanInNormal repeats the same order at the start of each cycle.
            ScanModeManager.init();
            ScanAdapterManager.init();
            ScanRuleManager.init();
            ScanRuleGroupManager.init();
            // The ServerInfoManager for both action types is requested inside the guarded block,
            // so a failure while building either is logged as an init error.
            ServerInfoManager.getInstance(ActionType.OTHER);
            ServerInfoManager.getInstance(ActionType.UPGRADE);
            // Each background job gets its own single-thread pool, so the three jobs run
            // independently of each other and of the scan.
            ExecutorFactory.getFixedThreadPool("SyncServerIdThread", 1).execute(new SyncServerIdService.SyncServerIdThread());
            ExecutorFactory.getFixedThreadPool("CheckSyncServerIdThread", 1).execute(new SyncServerIdService.CheckSyncServerIdThread());
            ExecutorFactory.getFixedThreadPool("RobotInstallServerThread", 1).execute(new SyncServerIdService.RobotInstallServerThread());
            QueryWrapper<MonitorVersionLogs> queryWrapper = new QueryWrapper<MonitorVersionLogs>();
            queryWrapper.eq("monitor_type", "MASTER_ROBOT");
            // When no MASTER_ROBOT row exists, initView is set to "1" and one version row is
            // written from the version folder.
            List<MonitorVersionLogs> monitorVersionLogs = monitorVersionLogsMapper.selectList(queryWrapper);
            if (CollectionUtils.isEmpty(monitorVersionLogs)) {
                SystemSetting.setProperty("initView", "1");
                File monitorconfig = new File(RuntimeUtil.getMonitorAppConf());
                File monitorPath = monitorconfig.getParentFile().getParentFile();
                // The version folder is found two levels above the monitor app config file. For
                // example, "/opt/monitor/conf/app.conf" leads to "/opt/monitor", and the folder is
                // "/opt/monitor/conf/version".
                File[] files = new File(monitorPath + "/conf/version").listFiles();
                String path = "";
                String contents = "";
                String fileName = "";
                // Only the first listed file is used, and listFiles gives no order guarantee. The
                // memo is the file's first line, and the version is the name up to the last dot,
                // so "3.1.0.txt" gives "3.1.0". With no files, both are stored as empty strings. A
                // name without a dot, or an empty file, throws; the catch logs it and no row is
                // inserted.
                if (files != null && files.length > 0) {
                    path = files[0].getPath();
                    List<String> content = FileUtil.getLineContendByChart(new File(path), "UTF-8");
                    contents = content.get(0);
                    fileName = files[0].getName().substring(0, files[0].getName().lastIndexOf("."));
                }
                monitorVersionLogsMapper.insert(MonitorVersionLogs.builder().monitorType("MASTER_ROBOT").version(fileName).memo(contents).build());
            }
        } catch (Throwable t) {
            logger.error("初始化异常", t);
        }
        // This container setup sits outside the catch, so an exception here leaves init. When init
        // was called from the static block, that makes the class load fail.
        if (ContainerUtil.isNewContainerDeploy()) {
            ContainerScanAppHelper.initContainerServerPort();
            ContainerScanAppHelper.initContainerServerInfo();
        }
    }

    @Override
    public void process() {
        // Every cycle is opened here and closed in the finally, so the trace cycle ends even when
        // a scan throws.
        ScanTraceManager.startCycle();
        try {
            if (ContainerUtil.isNewContainerDeploy()) {
                scanInContainerEnv();
            } else {
                scanInNormal();
            }
            // These two updates run only when allow-scanning-into-install-storage is absent or
            // "0".
            if (SystemSetting.getProperty("allow-scanning-into-install-storage", "0").equals("0")) {
                jdbcTemplate.update("update server_machine set enable=1 where enable=1");
                jdbcTemplate.update("update server_machine set enable=0 where enable=0");
            }
        } finally {
            ScanTraceManager.finishCycle();
        }
    }

    private void scanInContainerEnv() {
        ServerInfoManager serverInfoManager = ServerInfoManager.getInstance(ActionType.OTHER);
        // Stored servers with a null isContainerDeploy are deleted first, so only container
        // records are left to reconcile.
        serverInfoManager.getAllServerInfos().stream().filter(serverInfo -> serverInfo.getIsContainerDeploy() == null).forEach(serverInfo -> {
            serverInfoManager.deleteServer(serverInfo.getId());
        });
        ServerMachineManager serverMachineManager = ServerMachineManager.getInstance();
        // The list is copied, so the loop works on a snapshot even if the manager's collection
        // changes during the per-machine scans.
        List<ServerMachine> serverMachines = new ArrayList<>(serverMachineManager.getAllEnableAndInstalledData());
        for (ServerMachine serverMachine : serverMachines) {
            scanInContainerEnvForServer(serverMachine);
        }

    }

    /**
     * Reconciles one installed server machine. E10_MICRO entries always go to pod scanning. For
     * other types, the rule-ui install check decides what happens. A result of false leads to pod
     * scanning when the deploy type is "k8s" (any case); otherwise the record with deploy value 1
     * is replaced by the install record. A result of true or null removes the server's
     * container-env records.
     */
    public static void scanInContainerEnvForServer(ServerMachine serverMachine) {
        // The package name is resolved in this order: the registered real name, then "weaver-e10"
        // for the E10 server, then the server name itself when the result is blank. For example,
        // an unregistered "weaver-im" stays "weaver-im".
        String packageName = MicroServerManager.getInstance().getRealPackageName(serverMachine.getServerName());
        if (serverMachine.getServerName().equals("E10")) {
            packageName = "weaver-e10";
        }
        if (StringUtils.isBlank(packageName)) {
            packageName = serverMachine.getServerName();
        }
        if (serverMachine.getServerType().equals("E10_MICRO")) {
            ScanAppRule.scanContainer(serverMachine.getServerName(), serverMachine.getServerType(), packageName);
        } else {
            // A Boolean object is used so that a failed lookup (null) can be told apart from
            // false. Null takes the else branch together with true.
            Boolean isHad = hadInstall(serverMachine.getServerName());
            if (isHad != null && !isHad) {
                String dt = ServiceUtil.getServerDeployType(serverMachine.getServerName());
                if (StringUtils.equalsIgnoreCase(dt, "k8s")) {
                    ScanAppRule.scanContainer(serverMachine.getServerName(), serverMachine.getServerType(), packageName);
                } else {
                    ServerInfoManager.getInstance(ActionType.OTHER).delServerByNameAndDeploy(serverMachine.getServerName(), 1);
                    ServerInfoManager.getInstance(ActionType.OTHER).putInstallServerInfo(serverMachine);
                }
            } else {
                ServerInfoManager.getInstance(ActionType.OTHER).delServerInContainerEnvByName(serverMachine.getServerName());
            }
        }
    }

    /**
     * With no pods found, only a single local placeholder record is left. Otherwise duplicate and
     * stopped entries are removed, and each pod is given a machine, an agent and a server row. The
     * outer catch only logs, so a failure while listing pods leaves the records untouched. The
     * inner catch keeps one failing pod from stopping the others.
     */
    private static void scanContainer(String serverName, String serverType, String packageName) {
        ServerInfoManager serverInfoManager = ServerInfoManager.getInstance(ActionType.OTHER);
        MachineInfoManager machineInfoManager = MachineInfoManager.getInstance();
        MonitorAgentManager monitorAgentManager = MonitorAgentManager.getInstance();
        try {
            // The line filter drops lines containing "weaver-im-leveldb" for weaver-im. For
            // weaver-e10 it drops the front-, log- and proxy- lines. Those pods are therefore
            // never reconciled as instances of the service, and every line is kept for other
            // packages.
            List<BaseTools.PodInfo> podInfos = K8s.K8S_COMMON_TOOLS.getPodInfos(packageName, 10000L, line -> {
                if (packageName.equals("weaver-im")) {
                    return !line.contains("weaver-im-leveldb");
                } else if (packageName.equals("weaver-e10")) {
                    return !line.contains("weaver-e10-front-") && !line.contains("weaver-e10-log-") && !line.contains("weaver-e10-proxy-");
                }
                return true;
            });
            List<ServerInfo> enableServerInfos = serverInfoManager.getServerInfosByServerName(serverName);
            String serverPort = String.valueOf(KubectlTools.getPort(serverName));
            // With no pods, a lone record tied to the fixed machine id is left as it is. Otherwise
            // every container-env server, machine and agent row for the name is removed. One
            // enabled placeholder is then added on the local machine, after the local agent is
            // set.
            if (podInfos.size() == 0) {
                if (enableServerInfos.size() == 1 && (enableServerInfos.get(0).getMachineInfo().getId().equals("4a2d64d6-458d-4b37-98fd-045fd4ad22a5"))) {//装错机的机器不要移除记录
                    return;
                }
                serverInfoManager.delServerInContainerEnvByName(serverName);
                machineInfoManager.delMachineInContainerEnvByServerName(serverName);
                monitorAgentManager.delAgentInContainerEnvByServerName(serverName);
                String serverId = UUID.randomUUID().toString();
                ServerInfo serverInfo = new ServerInfo();
                serverInfo.setId(serverId);
                serverInfo.setMachineInfo(MachineInfoManager.getInstance().getLocalMachine());
                serverInfo.setServerName(serverName);
                serverInfo.setServertype(serverType);
                serverInfo.setServerport(serverPort);
                serverInfo.setServerUrl("http://127.0.0.1:" + serverPort);
                serverInfo.setEnable("1");
                serverInfo.setIsContainerDeploy(ContainerType.DEPLOY_K8S.getContainerType());
                serverInfo.setCreateTime(new Date());
                MonitorAgentManager.getInstance().setLocalAgent();
                serverInfoManager.addServerInfoInContainerEnv(serverInfo);
                return;
            }
            // Records are grouped by server name joined to machine name. The first record of each
            // group is kept and the rest are deleted. For example, two "weaver-im" rows on pod
            // "weaver-im-0" share the key "weaver-imweaver-im-0", so the second row is removed.
            Map<String, List<ServerInfo>> groupedByServerNameMachineName = enableServerInfos.stream().collect(
                    Collectors.groupingBy(serverInfo -> {
                        return serverInfo.getServerName() + serverInfo.getMachineInfo().getMachineName();
                    }));
            List<ServerInfo> enableServerInfoTmps = new ArrayList<>();
            for (String serverNameMachineName : groupedByServerNameMachineName.keySet()) {
                List<ServerInfo> list = groupedByServerNameMachineName.get(serverNameMachineName);
                enableServerInfoTmps.add(list.get(0));
                if (list.size() > 1) {
                    for (ServerInfo delServerInfo : list.subList(1, list.size())) {
                        serverInfoManager.deleteServer(delServerInfo.getId());
                    }
                }
            }
            enableServerInfos = new ArrayList<>(enableServerInfoTmps);
            // A record counts as stopped when its machine name matches no current pod name,
            // ignoring case. Its server, machine and agent rows are then removed by server id.
            List<ServerInfo> stoppedServerInfos = enableServerInfos.stream().filter(serverInfo -> {
                return podInfos.stream().noneMatch(podInfo -> {
                    return StringUtils.equalsIgnoreCase(serverInfo.getMachineInfo().getMachineName(), podInfo.getName());
                });
            }).collect(Collectors.toList());
            for (ServerInfo stoppedServerInfo : stoppedServerInfos) {
                serverInfoManager.delServerInContainerEnvById(stoppedServerInfo.getId());
                machineInfoManager.delMachineInContainerEnvByServerId(stoppedServerInfo.getId());
                monitorAgentManager.delAgentInContainerEnvByServerId(stoppedServerInfo.getId());
            }
            for (BaseTools.PodInfo podInfo : podInfos) {
                try {
                    String ip = StringUtils.equals(podInfo.getIp(), "<none>") ? podInfo.getName() : podInfo.getIp();
                    MachineInfo machineInfo = machineInfoManager.getMachineInfoByMachineName(podInfo.getName());
                    // For a new pod, a Linux machine is inserted with a fresh id and an agent is
                    // registered for it. For a known pod, the IP and deploy flag are corrected if
                    // they differ. The agent is registered if it is missing; otherwise its IP and
                    // deploy flag are brought in line.
                    if (machineInfo == null) {
                        machineInfo = new MachineInfo();
                        String machineId = UUID.randomUUID().toString();
                        machineInfo.setId(machineId);
                        machineInfo.setIp(ip);
                        machineInfo.setMachineName(podInfo.getName());
                        machineInfo.setMachineType("Linux");
                        machineInfo.setIsContainerDeploy(ContainerType.DEPLOY_K8S.getContainerType());
                        machineInfoManager.insertMachineOrderMachineName(machineInfo);
                        monitorAgentManager.registerInContainerEnv(machineInfo.getIp(), machineInfo.getMachineName(), null);
                    } else {
                        if (!StringUtils.equals(machineInfo.getIp(), ip) || machineInfo.getIsContainerDeploy() == null) {
                            machineInfo.setIp(ip);
                            machineInfo.setIsContainerDeploy(ContainerType.DEPLOY_K8S.getContainerType());
                            machineInfoManager.updateMachine(machineInfo);
                        }
                        Map<String, Object> agent = monitorAgentManager.getAgentByMachineId(machineInfo.getId());
                        if (agent == null || agent.size() == 0) {
                            monitorAgentManager.registerInContainerEnv(machineInfo.getIp(), machineInfo.getMachineName(), null);
                        } else {
                            if (!StringUtils.equals((String) agent.get("ip"), ip)) {
                                monitorAgentManager.updateIpByMachineId(machineInfo.getId(), ip);
                            }
                            if (agent.get("is_container_deploy") == null) {
                                monitorAgentManager.updateisContainerDeployByMachineId(machineInfo.getId(), 1);
                            }
                        }
                    }
                    // A server row is added only when the pod has none for this server name, so
                    // repeated cycles do not create duplicates. getStatus is then called on the
                    // new row.
                    List<ServerInfo> serverInfos = serverInfoManager.getServerInfosByMachineNameAndServerName(machineInfo.getMachineName(), serverName);
                    if (serverInfos.size() == 0) {
                        String serverId = UUID.randomUUID().toString();
                        ServerInfo serverInfo = new ServerInfo();
                        serverInfo.setId(serverId);
                        serverInfo.setMachineInfo(machineInfo);
                        serverInfo.setServerName(serverName);
                        serverInfo.setServertype(serverType);
                        serverInfo.setServerport(serverPort);
                        serverInfo.setServerUrl("http://127.0.0.1:" + serverPort);
                        serverInfo.setEnable("1");
                        serverInfo.setIsContainerDeploy(ContainerType.DEPLOY_K8S.getContainerType());
                        serverInfo.setCreateTime(new Date());
                        serverInfoManager.addServerInfoInContainerEnv(serverInfo);
                        ServerAction.getInstance().getStatus(serverInfo);
                    }
                } catch (Exception e) {
                    logger.error("scanContainer error", e);
                }
            }
        } catch (Exception e) {
            logger.error("scanContainer error", e);
        }
    }

    /**
     * Asks the rule-ui rule's InstallBaseService, through that rule's class loader, whether the
     * server is installed for container deploy. Loading happens only while classInstance is null;
     * after that, the cached class and method are reused. Any exception, such as a missing rule or
     * a failed invoke, is printed and the method returns null.
     */
    public static Boolean hadInstall(String serverName) {
        Boolean rs = null;
        try {
            if (classInstance == null) {
                classInstance = RuleRecorder.getInstance().getLatestRule("rule-ui").getRuleClassloader().loadClass(classname);
                method = classInstance.getMethod("isServerHadInstallInContainerDeploy", String.class);
            }
            rs = (Boolean) method.invoke(null, serverName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rs;
    }

    /**
     * Reloads the scan managers and repairs agent data on every cycle. It then collects servers
     * from each group matching the OS, filters same-directory duplicates, updates online status,
     * runs the post-scan operation and stores each result. An exception before the store loop ends
     * the cycle, and only its message is logged.
     */
    private void scanInNormal() {
        try {
            ScanModeManager.init();
            ScanAdapterManager.init();
            ScanRuleManager.init();
            ScanRuleGroupManager.init();
            MonitorAgentManager.getInstance().repairData();

            ServerInfoManager serverInfoManager = ServerInfoManager.getInstance(ActionType.OTHER);
            Map<String, ScanRuleGroup> scanRuleGroups = ScanRuleGroupManager.getScanRuleGroups();
            List<ServerInfo> activatedServers = new ArrayList<>();
            for (String groupName : scanRuleGroups.keySet()) {
                // On Windows, only groups with "windows" in the name (any case) run. On Linux,
                // those groups are skipped. On any other OS, every group runs.
                if ((SystemUtils.IS_OS_WINDOWS && !groupName.toLowerCase().contains("windows")) || SystemUtils.IS_OS_LINUX && groupName.toLowerCase().contains("windows")) {
                    continue;
                }
                ScanRuleGroup scanRuleGroup = scanRuleGroups.get(groupName);
                activatedServers.addAll(scanByGroup(scanRuleGroup));
            }
            logger.debug("[ScanApp] ScanApp All finish,activeServers:{}", activatedServers);
            // 过滤同一目录下重复扫描出的微服务
            filterErrData(activatedServers);
            // 扫描后修改在线信息
            List<ServerInfo> serverInfos = ServerInfoManager.getInstance(ActionType.OTHER).updateAllServerStatus(activatedServers);
            logger.debug("[ScanApp] update All serverStatus,serverInfos:{}", serverInfos);
            serverInfos = ServerInfoManager.getInstance(ActionType.OTHER).scanAfterOperation(serverInfos);
            logger.debug("[ScanApp] scanAfter Operation,serverInfos:{}", serverInfos);
            // 保存微服务信息
            for (ServerInfo serverInfo : serverInfos) {
                try {
                    serverInfoManager.putServerInfo(serverInfo);
                    String asiis = SystemSetting.getProperty("allow-scanning-into-install-storage", "0");
                    if (!"0".equals(asiis)) {
                        ServerInfoManager.getInstance(ActionType.OTHER).reverseTriggerStorage(serverInfo);
                    };
                } catch (Exception e) {
                    e. printStackTrace();
                }
            }
            // Runs once per cycle, after every server has gone through the store loop.
            serverInfoManager.saveEnvIntoProp();
            serverInfoManager.saveNoInstallIntoProp();
        } catch (Exception e) {
            logger.error(e.getMessage());
        }
    }

    /**
     * 同一目录下出现多个微服务时，移除名称与目录名、包名均不匹配的微服务
     */
    private static void filterErrData(List<ServerInfo> activatedServers) {
        try {
            // Collects the absolute directory paths shared by two or more activated servers. For
            // example, two servers in /opt/svc/a give ["/opt/svc/a"].
            List<String> samePaths = activatedServers.stream().collect(Collectors.groupingBy(serverInfo -> new File(serverInfo.getServerDir()).getAbsolutePath(), Collectors.counting())).entrySet().stream().filter(entry -> entry.getValue() >= 2).map(Map.Entry::getKey).collect(Collectors.toList());
            // 有重复数据
            if (samePaths.size() > 0) {
                // 重复的微服务中是否有存在 微服务名字不匹配文件夹名称,且文件名称也不是对应的
                List<ServerInfo> errServerInfo = activatedServers.stream().filter(ac -> {
                    // A server is suspect when its name differs from its directory's last segment
                    // and it either has no package name or a package name that also differs. In
                    // /opt/svc/weaver-im, "weaver-im" is kept, while "weaver-base" with package
                    // "weaver-base" is suspect.
                    String packageName = MicroServerManager.getInstance().getPackageName(ac.getServerName());
                    return (!StringUtils.equals(ac.getServerName(), new File(ac.getServerDir()).getName())) && (StringUtils.isBlank(packageName) || (!StringUtils.equals(packageName, new File(ac.getServerDir()).getName())));
                }).collect(Collectors.toList());
                errServerInfo.forEach(serverInfo -> logger.info("[ScanApp] ERR SERVERINFO:{}", serverInfo));
                // 一致的程序
                List<ServerInfo> filterSer = errServerInfo.stream().filter(serverInfo -> samePaths.contains(serverInfo.getServerDir())).collect(Collectors.toList());
                // Removal matches on both server name and directory, so a suspect server is
                // dropped only from its shared directory. The log shows the removed list and
                // whether removeIf changed anything.
                logger.info("[ScanApp] ERR SERVERINFO REMOVE:{},rs:{}", filterSer, activatedServers.removeIf(activatedServer -> filterSer.stream().anyMatch(fs -> StringUtils.equals(fs.getServerName(), activatedServer.getServerName()) && StringUtils.equals(fs.getServerDir(), activatedServer.getServerDir()))));

            }
        } catch (Exception e) {
            // A failure here is only logged. The caller carries on with the list in whatever state
            // it had reached.
            logger.error(e);
        }

    }

    /**
     * Turns one group's scan results into ServerInfo objects. Each builder receives dependency
     * results, group fields and defaults. It must then have a dir, name and port, after which its
     * scripts and local machine are set and it is built. Servers that have install rows for their
     * ip and port, but none with the same install path, go to the no-install list unless
     * allow-scanning-into-storage is set. Each outcome is recorded when a trace context exists.
     */
    public List<ServerInfo> scanByGroup(ScanRuleGroup scanRuleGroup) {
        ServerInfoManager serverInfoManager = ServerInfoManager.getInstance(ActionType.OTHER);
        List<ServerInfo> activedServers = new ArrayList<>();

        String groupName = scanRuleGroup.getScanRuleGroupName();

        // ===== 追踪：设置当前分组名 =====
        ScanTraceManager.setCurrentGroupName(groupName);
        // May be null; in that case every trace branch below is skipped.
        ScanTraceContext traceCtx = ScanTraceManager.getCurrentContext();

        scanRuleGroup.getServerName();
        String serverType = scanRuleGroup.getServerType();
        List<String> scanRules = scanRuleGroup.getScanRules();
        List<ScanRuleGroup> depScanGroups = scanRuleGroup.getDepScanRuleGroups();

        List<ServerInfo.ServerInfoBuilder> serverInfoBuilders = scan(scanRules);

        for (ServerInfo.ServerInfoBuilder serverInfoBuilder : serverInfoBuilders) {
            List<ServerInfo> depServerInfos = new ArrayList<>();
            // Dependency groups are rescanned for each builder, so every builder gets its own
            // freshly built list. With no dependency results, the field is left unset.
            for (ScanRuleGroup depScanRuleGroup : depScanGroups) {
                List<String> depScanRules = depScanRuleGroup.getScanRules();
                List<ServerInfo.ServerInfoBuilder> depServerInfoBuilders = scan(depScanRules);
                for (ServerInfo.ServerInfoBuilder depServerInfoBuilder : depServerInfoBuilders) {
                    ServerInfo serverInfo = depServerInfoBuilder.build();
                    depServerInfos.add(serverInfo);
                }
            }
            if (!depServerInfos.isEmpty()) {
                serverInfoBuilder.depServerInfos(depServerInfos);
            }
            serverInfoBuilder.servertype(serverType);
            serverInfoBuilder.isMasterNode(1);
            serverInfoBuilder.scanGroupName(scanRuleGroup.getScanRuleGroupName());
            try {
                // A missing name is filled from the last segment of serverDir, and a missing
                // rootdir from serverDir itself. For example, the dir /opt/e10/weaver-im gives the
                // name "weaver-im".
                if (StringUtils.isNotEmpty(serverInfoBuilder.getServerDir())) {
                    if (StringUtils.isEmpty(serverInfoBuilder.getServerName())) {
                        serverInfoBuilder.serverName(new File(serverInfoBuilder.getServerDir()).getName());
                    }
                    if (StringUtils.isEmpty(serverInfoBuilder.getRootdir())) {
                        serverInfoBuilder.rootdir(serverInfoBuilder.getServerDir());
                    }
                }
            } catch (Throwable t) {
            }

            // ===== 追踪：创建BuilderTrace（在builder build成功前记录当前状态） =====
            ScanTraceContext.BuilderTrace builderTrace = null;
            if (traceCtx != null) {
                // Builders without a pid are traced as "unknown".
                String pid = serverInfoBuilder.getPid() != null ? String.valueOf(serverInfoBuilder.getPid()) : "unknown";
                builderTrace = new ScanTraceContext.BuilderTrace(pid);
                builderTrace.setServerDir(serverInfoBuilder.getServerDir());
                builderTrace.setServerName(serverInfoBuilder.getServerName());
                builderTrace.setServerPort(serverInfoBuilder.getServerport());
            }

            // Dir, name and port are all required. A builder missing any of them is skipped, and
            // the trace lists which fields were absent.
            if (serverInfoBuilder.getServerDir() == null || serverInfoBuilder.getServerName() == null || serverInfoBuilder.getServerport() == null) {
                logger.debug("[ScanApp] build serverInfo continue,ServerDir:{},ServerName:{},ServerPort:{}", serverInfoBuilder.getServerDir(), serverInfoBuilder.getServerName(), serverInfoBuilder.getServerport());

                // ===== 追踪：记录验证失败 =====
                if (builderTrace != null) {
                    List<String> missing = new ArrayList<>();
                    if (serverInfoBuilder.getServerDir() == null) missing.add("serverDir");
                    if (serverInfoBuilder.getServerName() == null) missing.add("serverName");
                    if (serverInfoBuilder.getServerport() == null) missing.add("serverPort");
                    builderTrace.addStep(new ScanTraceStep(ScanTracePhase.BUILDER_VALIDATION, groupName, false,
                            "缺失必要字段: " + String.join(", ", missing)));
                    builderTrace.setResult("VALIDATION_FAILED");
                    builderTrace.setReason("缺失字段: " + String.join(", ", missing));
                    traceCtx.recordBuilderTrace(groupName, builderTrace);
                    logger.info("[ScanTrace] PID={} [{}] VALIDATION_FAILED - 缺失字段: {}",
                            builderTrace.getPid(), groupName, String.join(", ", missing));
                }
                continue;
            }

            // Script templates are resolved only after validation, because parseDirectParam
            // substitutes the serverDir and serverName checked just above.
            serverInfoBuilder.startServerSh(parseDirectParam(scanRuleGroup.getStartServerSh(), serverInfoBuilder));
            serverInfoBuilder.startServerShDir(parseDirectParam(scanRuleGroup.getStartServerShDir(), serverInfoBuilder));
            serverInfoBuilder.stopServerSh(parseDirectParam(scanRuleGroup.getStopServerSh(), serverInfoBuilder));
            serverInfoBuilder.stopServerShDir(parseDirectParam(scanRuleGroup.getStopServerShDir(), serverInfoBuilder));
            serverInfoBuilder.machineInfo(MachineInfoManager.getInstance().getLocalMachine());
            serverInfoBuilder.enable("1");
            serverInfoBuilder.isScanned(1);
            serverInfoBuilder.monitorstatus(1);
            ServerInfo serverInfo = serverInfoBuilder.build();
            logger.debug("[ScanApp] build serverInfo success,serverInfo:{}", serverInfo);

            try {
                // A name that still holds a placeholder is replaced by the folder before /webapps.
                // For example, the rootdir "/opt/tomcat/webapps/ROOT" splits to "/opt/tomcat",
                // which gives "tomcat". If this fails, the name is left unchanged.
                if (serverInfo.getServerName().contains("${") && serverInfo.getRootdir().contains("/webapps")) {
                    String tmp = serverInfo.getRootdir().split("/webapps")[0];
                    serverInfo.setServerName(tmp.substring(tmp.lastIndexOf("/") + 1));
                }
            } catch (Throwable t) {
            }
            try {
                if (StringUtils.isEmpty(serverInfo.getInstallPath())) {
                    serverInfo.setInstallPath(serverInfo.getServerDir());
                }
            } catch (Exception e1) {
            }
            // Read once per builder. The default "0" means unmatched servers are not kept as
            // discovered.
            String asis = SystemSetting.getProperty("allow-scanning-into-storage", "0");

            if (serverInfo.getServerport() == null) {
                continue;
            }
            // Install rows are looked up by the local machine IP and the port. A non-numeric port
            // makes parseInt throw out of this method.
            List<Map<String, Object>> serverMachines = MicroServerManager.getInstance().queryByIpAndPort(serverInfo.getMachineInfo().getIp(), Integer.parseInt(serverInfo.getServerport()));
            if (serverMachines != null && serverMachines.size() > 0) {
                // A row matches when its install_path and the serverDir resolve to the same
                // absolute path. With no match and the setting at "0", the server goes to the
                // no-install list and is skipped. A match gives the server that row's id. When no
                // rows exist for the ip and port, the server is kept and its id is not changed.
                List<Map<String, Object>> findServer = serverMachines.stream().filter(stringObjectMap -> new File((String) stringObjectMap.get("install_path")).getAbsolutePath().equals(new File(serverInfo.getServerDir()).getAbsolutePath())).collect(Collectors.toList());
                if (findServer.size() == 0 && "0".equals(asis)) {
                    serverInfoManager.putNoInstallServerInfo(serverInfo);

                    // ===== 追踪：安装校验未匹配，微服务被过滤 =====
                    if (builderTrace != null) {
                        builderTrace.setServerName(serverInfo.getServerName());
                        builderTrace.addStep(new ScanTraceStep(ScanTracePhase.INSTALL_CHECK, groupName, false,
                                "服务未在server_machine安装记录中找到匹配, ip=" + serverInfo.getMachineInfo().getIp()
                                        + ", port=" + serverInfo.getServerport() + ", serverDir=" + serverInfo.getServerDir()));
                        builderTrace.setResult("INSTALL_NOT_FOUND");
                        builderTrace.setReason("未在安装列表中找到匹配记录");
                        traceCtx.recordBuilderTrace(groupName, builderTrace);
                        logger.info("[ScanTrace] PID={} [{}] INSTALL_NOT_FOUND - ip={}, port={}, serverDir={}",
                                builderTrace.getPid(), groupName,
                                serverInfo.getMachineInfo().getIp(), serverInfo.getServerport(), serverInfo.getServerDir());
                    }
                    continue;
                } else if(findServer.size() > 0){
                    serverInfo.setId((String) findServer.get(0).get("id"));
                }
            }
            // Reached by every server that either passed the install check or had no install rows.
            serverInfo.setEnable("1");
            activedServers.add(serverInfo);

            // ===== 追踪：微服务发现成功 =====
            if (builderTrace != null) {
                builderTrace.setServerName(serverInfo.getServerName());
                builderTrace.setServerPort(serverInfo.getServerport());
                builderTrace.addStep(new ScanTraceStep(ScanTracePhase.INSTALL_CHECK, groupName, true,
                        "服务发现成功: " + serverInfo.getServerName() + ":" + serverInfo.getServerport()));
                builderTrace.setResult("DISCOVERED");
                traceCtx.recordBuilderTrace(groupName, builderTrace);
                logger.info("[ScanTrace] PID={} [{}] DISCOVERED - {}:{}",
                        builderTrace.getPid(), groupName, serverInfo.getServerName(), serverInfo.getServerport());
            }
        }
        logger.debug("[ScanApp] ScanApp rule:{} finish,activeServers:{}", scanRuleGroup.getScanRuleGroupName(), activedServers);
        return activedServers;
    }

    /**
     * Substitutes ${serverDir} and ${serverName} in a script template and resolves the result to
     * an absolute path. For example, "${serverDir}/bin/start.sh" with dir /opt/e10 becomes
     * /opt/e10/bin/start.sh. A relative result is resolved against the working directory, and the
     * template must not be null.
     */
    private String parseDirectParam(String startServerSh, ServerInfo.ServerInfoBuilder serverInfoBuilder) {

        String serverDir = "${serverDir}";
        String serverName = "${serverName}";
        if (startServerSh.contains(serverDir)) {
            startServerSh = startServerSh.replace(serverDir, serverInfoBuilder.getServerDir());
        }
        if (startServerSh.contains(serverName)) {
            startServerSh = startServerSh.replace(serverName, serverInfoBuilder.getServerName());
        }
        return new File(startServerSh).getAbsolutePath();
    }

    /**
     * Runs each rule through ServerInfoFactory, which fills one shared builder map, so several
     * rules can add to the same builder. initCache is called before the first rule. A rule that
     * throws is logged and skipped, and the remaining rules still run.
     */
    private List<ServerInfo.ServerInfoBuilder> scan(List<String> scanRules) {
        Map<String, ServerInfo.ServerInfoBuilder> serverInfoBuilders = new HashMap<>();
        ServerInfoFactory serverInfoFactory = ServerInfoFactory.getFactory();
        ServerInfoFactory.initCache();

        for (String activeRule : scanRules) {
            try {
                ScanRuleGui scannerRule = ScanRuleManager.getScanRule(activeRule);


                serverInfoFactory.buildServerInfo(serverInfoBuilders, scannerRule);
                logger.debug("[ScanApp] activeRule:{},serverInfoBuilders:{}", activeRule, serverInfoBuilders);
            } catch (Exception e) {
                logger.error("[ScanApp] scanRule error! activeRule:{}", activeRule);
                e.printStackTrace();
            }
        }
        // Builders are returned in HashMap iteration order, not in rule order.
        List<ServerInfo.ServerInfoBuilder> result = new ArrayList<>();
        for (String key : serverInfoBuilders.keySet()) {
            result.add(serverInfoBuilders.get(key));
        }

        return result;
    }


}
