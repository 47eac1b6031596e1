/*
 * Serves a monitoring UI's container pages. It lists Kubernetes deployments and statefulsets along
 * with plain and Docker-hosted servers, works out per-service health, and starts, stops, rescales,
 * restarts and describes workloads. Listing methods return rows whose health says checking. The
 * batchCheck methods then compute real health on pool threads and push each updated row through
 * sendSocket. sendSocket only puts the row on the shared ServerActionCache queue, and a background
 * task started by the constructor takes rows off that queue and sends each one over a WebSocket.
 * Start and stop calls wait for the cluster call, re-pushing a progress row every 500 ms, then
 * rescan the service and queue a fresh health check.
 */
package weaver.monitor.rule.common.ui.services.container;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.thread.ThreadUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.cache.ServerActionCache;
import weaver.monitor.common.ActionType;
import weaver.monitor.common.SystemSetting;
import weaver.monitor.controller.UIController;
import weaver.monitor.executor.ExecutorFactory;
import weaver.monitor.k8s.BaseTools;
import weaver.monitor.k8s.K8s;
import weaver.monitor.k8s.kubectl.KubectlTools;
import weaver.monitor.log.Logger;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.manager.MonitorSettingManager;
import weaver.monitor.model.BaseException;
import weaver.monitor.rule.common.base.ScanAppRule;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.bus.complexOpe.ServerAction;
import weaver.monitor.rule.common.cluster.AppClusterConfig;
import weaver.monitor.rule.common.constant.ContainerType;
import weaver.monitor.rule.common.constant.container.DeploymentOperation;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.entity.ServerMachine;
import weaver.monitor.rule.common.operationLog.api.OperationLogUtil;
import weaver.monitor.rule.common.operationLog.entity.OperationLog;
import weaver.monitor.rule.common.ui.manage.MergeModuleManager;
import weaver.monitor.rule.common.ui.manage.ServerMachineManager;
import weaver.monitor.rule.common.ui.util.ServiceUtil;
import weaver.monitor.vo.container.ContainerHealthVO;
import weaver.monitor.vo.container.OperationDeploymentVO;
import weaver.monitor.vo.container.ServerDeployVO;
import weaver.monitor.websocket.WebSocketSender;

/**
 * Singleton reached through getInstance. The instance methods share the two manager fields below,
 * while the static methods fetch their own managers and cluster tools. Building the instance also
 * starts the queue consumer, so no WebSocket push happens until getInstance has been called once.
 */
public class ContainerEnvService {
    private static Logger logger = Logger.getLogger(ContainerEnvService.class);

    //在类中用一个private的static内部类来维护单例
    private static class ContainerEnvServiceHolder {
        /**
         * The JVM initializes this holder class only on the first getInstance call, and class
         * initialization runs once under a lock, so the private constructor and its consumer task
         * run exactly once.
         */
        private static final ContainerEnvService HOLDER = new ContainerEnvService();
    }

    //通过static方法，获取唯一的类实例
    public static ContainerEnvService getInstance() {
        return ContainerEnvService.ContainerEnvServiceHolder.HOLDER;
    }

    /**
     * Fetched once when the singleton is built and reused by every instance method; the static
     * methods call ServerInfoManager.getInstance(ActionType.OTHER) themselves.
     */
    ServerInfoManager serverInfoManager = ServerInfoManager.getInstance(ActionType.OTHER);
    ServerMachineManager serverMachineManager = ServerMachineManager.getInstance();

    /**
     * Hosts the constructor's consumer loop. That task never returns, so it occupies a thread of
     * this executor for the life of the process.
     */
    private static final Executor serverActionsSocketThreadPool =
            ExecutorFactory.getSingleDiscardPolicyThreadExecutor("containerServerActionsSocketThreadPool");

    /**
     * The try only guards handing the loop to the executor; errors inside the loop are caught per
     * step there.
     */
    private ContainerEnvService() {
        try {
            serverActionsSocketThreadPool.execute(() -> {
                ServerDeployVO serverDeployVO = null;
                try {
                    // take blocks until the first row is queued. If the wait is interrupted the
                    // variable stays null, and the loop below skips sending for that pass.
                    serverDeployVO = ServerActionCache.container_e10_msgQueue.take();
                } catch (InterruptedException e) {
                    logger.error("服务状态消息消费失败", e);
                }
                // Runs forever: each pass sends the current row, if there is one, and then blocks
                // for the next row. A send exception is logged and the loop goes on, so one bad
                // row does not stop later pushes.
                while (true) {
                    if (serverDeployVO != null) {
                        try {
                            // Rows whose server name is one of these fixed infrastructure names go
                            // to ContainerDeployment_around_server; every other name goes to the
                            // other ContainerDeployment_ target. Matching uses contains, so it is
                            // exact and case-sensitive.
                            List<String> aroundServerNames = CollectionUtil.newArrayList("redis", "rabbitmq",
                                    "nacos", "mongodb", "elasticsearch", "nginx", "e10-front");
                            String target = "ContainerDeployment_" + (aroundServerNames.contains(serverDeployVO.getServerName()) ? "around_server" : "e10");
                            new WebSocketSender().send(serverDeployVO, target);
                        } catch (Exception e) {
                            logger.error("推送服务消息失败", e);
                        }
                    }
                    try {
                        serverDeployVO = ServerActionCache.container_e10_msgQueue.take();
                    } catch (InterruptedException e) {
                        logger.error("服务状态消息消费失败", e);
                    }
                }
            });
        } catch (Exception e) {
            logger.error("初始化ContainerEnvService异常", e);
        }
    }

    /**
     * 获取容器部署清单
     */
    public List<ServerDeployVO> getContainerDeploymentList() {
        List<ServerMachine> serverMachines = serverMachineManager.getAllEnableAndInstalledData().stream().filter(serverMachine -> StringUtils.equalsIgnoreCase(serverMachine.getServerType(), "E10_MICRO")).collect(Collectors.toList());
        // distinct keeps one name when several machines share it. The list is later trimmed with
        // removeIf inside the static listing method, so it has to be mutable.
        List<String> serverNames = serverMachines.stream().map(ServerMachine::getServerName).distinct().collect(Collectors.toList());
        List<ServerDeployVO> rs = ContainerEnvService.getContainerDeploymentList(serverNames, true);
        // Adds the merged-module include info for each row on the calling thread, after the
        // cluster queries have finished.
        rs.forEach(containerWorkLoadsVO -> containerWorkLoadsVO.setIncludeServers(MergeModuleManager.getInstance().queryRealServiceIncludeInfoByServerName(containerWorkLoadsVO.getServerName())));
        return rs;
    }

    /**
     * Same machine selection as above but for the given server type. The plain and Docker rows for
     * that type are then appended after the Kubernetes rows.
     */
    public List<ServerDeployVO> getAroundServerDeploymentList(String serverType) {
        List<ServerMachine> serverMachines = serverMachineManager.getAllEnableAndInstalledData().stream().filter(serverMachine -> StringUtils.equalsIgnoreCase(serverMachine.getServerType(), serverType)).collect(Collectors.toList());
        List<String> serverNames = serverMachines.stream().map(ServerMachine::getServerName).distinct().collect(Collectors.toList());
        List<ServerDeployVO> rs = ContainerEnvService.getContainerDeploymentList(serverNames, true);
        rs.addAll(ContainerEnvService.getVmDeploymentList(serverType));
        return rs;
    }

    /**
     * Returns the live status of every instance of a service and marks which ones the page may
     * pick. For start, only status 1 is optional; for stop, only statuses 5, 6 or 7; any other
     * operation text leaves optional as getStatus returned it. The operation text is compared
     * ignoring case, so STOP and stop behave the same.
     */
    public List<ServerInfo> getOperationVmServerList(String serverName, String operation) {
        List<ServerInfo> serverInfos = serverInfoManager.getServerInfosByServerName(serverName);
        List<ServerInfo> realServerInfos = new ArrayList<>();
        for (ServerInfo serverInfo : serverInfos) {
            // The object returned by getStatus is collected instead of the input, so the optional
            // flag is set on those returned objects.
            realServerInfos.add(ServerAction.getInstance().getStatus(serverInfo));
        }
        if (StringUtils.equalsIgnoreCase("start", operation)) {
            realServerInfos.forEach(serverInfo -> serverInfo.setOptional(serverInfo.getServerstatus() == 1 ? 1 : 0));
        } else if (StringUtils.equalsIgnoreCase("stop", operation)) {
            realServerInfos.forEach(serverInfo -> serverInfo.setOptional(serverInfo.getServerstatus() == 5 || serverInfo.getServerstatus() == 6 || serverInfo.getServerstatus() == 7 ? 1 : 0));
        }
        return realServerInfos;
    }

    /**
     * 根据servername获取容器部署清单
     *
     * @param includeNotDeployed 当服务未部署容器时，是否展示
     */
    public static List<ServerDeployVO> getContainerDeploymentList(List<String> serverNames, boolean includeNotDeployed) {
        // Starts an application scan in the background on every call without waiting for it; the
        // listing below uses whatever the cluster queries return now.
        ExecutorFactory.getSingleDiscardPolicyThreadExecutor("http-scanApp").execute(() -> new ScanAppRule().process());
        List<ServerDeployVO> rs = new ArrayList<>();
        // Both workload lists are fetched once per call, with the argument 10000L used throughout
        // this class, and shared by every name instead of querying per service.
        List<BaseTools.DeploymentInfo> deploymentInfos = K8s.K8S_COMMON_TOOLS.getDeploymentInfos(10000L);
        List<BaseTools.StatefulsetsInfo> statefulsetsInfos = K8s.K8S_COMMON_TOOLS.getStatefulsetsInfos(10000L);
        // Names for which ScanAppRule.hadInstall is true are removed from the caller's list, so
        // the caller sees the list shrink afterwards.
        serverNames.removeIf(ScanAppRule::hadInstall);
        for (String serverName : serverNames) {
            //find in deployment
            if (!ServiceUtil.isK8sDeploy(serverName)) continue;
            // && short-circuits, so the statefulset lookup runs only when no deployment matched;
            // each find method appends its own row to rs when it matches.
            if (
                    !findDepoymentInfos(rs, deploymentInfos, serverName)
                            && !findStatefulsetsInfos(rs, statefulsetsInfos, serverName)) {
                if (includeNotDeployed) {
                    // Placeholder row: ready and images show the none marker, health is
                    // not-deployed, colour 0, and no operation is allowed.
                    rs.add(ServerDeployVO.preBuilder(ContainerType.DEPLOY_K8S.getContainerType())
                            .serverName(serverName)
                            .ready("无")
                            .images("无")
                            .health(ContainerHealthVO.NOT_DEPLOYED())
                            .allowOp(false)
                            .healthColor(0)
                            .build());
                }
            }
        }
        return rs;
    }

    /**
     * Rolls the named workload with restartDeployment when a deployment matches, else with
     * restartStatefulsets when only a statefulset matches. It does nothing for non-Kubernetes
     * names or names matching neither. The local rs list only receives the rows the find methods
     * append.
     */
    public static void restart(String serverName) {
        String podNameTemp = serverName;
        // One service name has a different workload name in the cluster, so it is substituted
        // before the restart call; the find methods apply the same substitution themselves.
        if (serverName.equals("E10")) {
            podNameTemp = "weaver-e10";
        }
        List<ServerDeployVO> rs = new ArrayList<>();
        List<BaseTools.DeploymentInfo> deploymentInfos = K8s.K8S_COMMON_TOOLS.getDeploymentInfos(10000L);
        List<BaseTools.StatefulsetsInfo> statefulsetsInfos = K8s.K8S_COMMON_TOOLS.getStatefulsetsInfos(10000L);
        // Runs after the two cluster fetches; for a non-Kubernetes name the method returns here
        // without restarting anything.
        if (!ServiceUtil.isK8sDeploy(serverName)) return;
        if (
                findDepoymentInfos(rs, deploymentInfos, serverName)
        ) {
            K8s.K8S_COMMON_TOOLS.restartDeployment(podNameTemp);
        } else if (
                findStatefulsetsInfos(rs, statefulsetsInfos, serverName)
        ) {
            K8s.K8S_COMMON_TOOLS.restartStatefulsets(podNameTemp);
        }
    }

    /**
     * Builds rows for plain and Docker instances whose server type equals serverType, ignoring
     * case, with instances grouped by server name.
     */
    public static List<ServerDeployVO> getVmDeploymentList(String serverType) {
        List<ServerDeployVO> rs = new ArrayList<>();
        List<ServerInfo> vmServers = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosInDeploy(ContainerType.DEPLOY_NORMAL, ContainerType.DEPLOY_DOCKER)
                .stream()
                .filter(serverInfo -> StringUtils.equalsIgnoreCase(serverType, serverInfo.getServertype()))
                .collect(Collectors.toList());

        // Every group produced by groupingBy has at least one element, which the helper relies on
        // when it reads the first instance.
        Map<String, List<ServerInfo>> serverNameMaps = vmServers.stream().collect(Collectors.groupingBy(ServerInfo::getServerName));
        return getVmDeploymentList(rs, serverNameMaps);
    }

    /**
     * Same as above but selects instances whose server name is in the given list. Names with no
     * plain or Docker instance produce no row.
     */
    public static List<ServerDeployVO> getVmDeploymentList(List<String> serverNames) {
        List<ServerDeployVO> rs = new ArrayList<>();
        List<ServerInfo> vmServers = ServerInfoManager.getInstance(ActionType.OTHER)
                .getServerInfosInDeploy(ContainerType.DEPLOY_NORMAL, ContainerType.DEPLOY_DOCKER)
                .stream()
                .filter(serverInfo -> serverNames.contains(serverInfo.getServerName()))
                .collect(Collectors.toList());

        Map<String, List<ServerInfo>> serverNameMaps = vmServers.stream().collect(Collectors.groupingBy(ServerInfo::getServerName));
        return getVmDeploymentList(rs, serverNameMaps);
    }

    /**
     * Emits one row per service name. The pod count is the number of instances, and the port is
     * set only when every instance reports the same non-blank port, compared ignoring case.
     * Example: ports 8080 and 8080 give 8080; 8080 and 8081 give null. Row order follows the
     * HashMap key order from groupingBy, not input order. Rows are appended to rs, which is also
     * returned.
     */
    private static List<ServerDeployVO> getVmDeploymentList(List<ServerDeployVO> rs, Map<String, List<ServerInfo>> serverNameMaps) {
        for (String serverName : serverNameMaps.keySet()) {
            List<ServerInfo> sameServers = serverNameMaps.get(serverName);
            String firstServerPort = sameServers.get(0).getServerport();
            boolean portSame = sameServers.stream().allMatch(serverInfo -> StringUtils.equalsIgnoreCase(serverInfo.getServerport(), firstServerPort));
            // The Docker or plain type is decided once per name by ServiceUtil.isDockerDeploy, not
            // per instance.
            rs.add(ServerDeployVO.preBuilder(ServiceUtil.isDockerDeploy(serverName) ? ContainerType.DEPLOY_DOCKER.getContainerType() : ContainerType.DEPLOY_NORMAL.getContainerType())
                    .serverName(serverName)
                    .ready("无")
                    .images("无")
                    .podNum((long) sameServers.size())
                    .port(portSame && StringUtils.isNotBlank(firstServerPort) ? Integer.parseInt(firstServerPort) : null)
                    .health(ContainerHealthVO.CHECKING())
                    .allowOp(false)
                    .healthColor(1)
                    .build());
        }
        return rs;
    }

    /**
     * Looks up a deployment for the service name. When one is found and rs is not null, it appends
     * a Kubernetes row with the ready text, the up-to-date count as pod count, images, the port
     * from KubectlTools and a checking health whose only operation is DETAIL. Passing null for rs
     * makes it a pure existence test. Returns whether a deployment exists.
     */
    private static boolean findDepoymentInfos(List<ServerDeployVO> rs, List<BaseTools.DeploymentInfo> deploymentInfos, String serverName) {
        String podNameTemp = serverName;
        // Same name substitution as in restart, so callers pass the service name, not the workload
        // name.
        if (serverName.equals("E10")) {
            podNameTemp = "weaver-e10";
        }
        BaseTools.DeploymentInfo deploymentInfo = K8s.K8S_COMMON_TOOLS.getDeploymentInfoByName(podNameTemp, deploymentInfos);
        if (deploymentInfo == null) {
            return false;
        } else {
            if (rs != null) {
                rs.add(ServerDeployVO.preBuilder(ContainerType.DEPLOY_K8S.getContainerType()).serverName(serverName)
                        .ready(deploymentInfo.getReady())
                        .podNum(deploymentInfo.getUpToDate())
                        .images(deploymentInfo.getImages())
                        .port(KubectlTools.getIntPort(serverName))
                        .health(ContainerHealthVO.CHECKING())
                        .allowOp(false)
                        .healthColor(1)
                        .operations(CollectionUtil.newArrayList(DeploymentOperation.DETAIL))
                        .build());
            }
            return true;
        }
    }

    /**
     * Statefulset counterpart of findDepoymentInfos. The name is used unchanged, with no
     * substitution. Pod count is the number after the slash in the ready text, so ready 1/3 gives
     * 3; the text must have a number after a slash or parsing throws.
     */
    private static boolean findStatefulsetsInfos(List<ServerDeployVO> rs, List<BaseTools.StatefulsetsInfo> statefulsetsInfos, String serverName) {
        BaseTools.StatefulsetsInfo statefulsetsInfo = K8s.K8S_COMMON_TOOLS.getStatefulsetsInfoByName(serverName, statefulsetsInfos);
        if (statefulsetsInfo == null) {
            return false;
        } else {
            if (rs != null) {
                rs.add(ServerDeployVO.preBuilder(ContainerType.DEPLOY_K8S.getContainerType()).serverName(serverName)
                        .ready(statefulsetsInfo.getReady())
                        .podNum(Long.parseLong(statefulsetsInfo.getReady().split("/")[1]))
                        .images(statefulsetsInfo.getImages())
                        .port(KubectlTools.getIntPort(serverName))
                        .health(ContainerHealthVO.CHECKING())
                        .allowOp(false)
                        .healthColor(1)
                        .operations(CollectionUtil.newArrayList(DeploymentOperation.DETAIL))
                        .build());
            }
            return true;
        }
    }

    /**
     * Resolves the names to Kubernetes rows, leaving out undeployed services, and submits one
     * health check per row to the pool named batchCheckContainerDeploymentStatus with size
     * argument 10. It returns at once, and each result reaches the page later through sendSocket,
     * so rows can arrive in any order. The names list is trimmed in place by the listing call.
     */
    public void batchCheckDeploymentHealth(String targetPage, List<String> serverNames) {
        List<ServerDeployVO> deploymentList =
                ContainerEnvService.getContainerDeploymentList(serverNames, false);
        for (ServerDeployVO workLoadsVO : deploymentList) {
            ExecutorFactory
                    .getFixedThreadPool("batchCheckContainerDeploymentStatus",
                            10)
                    .execute(() -> {
                        checkDeploymentHealth(targetPage, workLoadsVO);
                    });
        }
    }

    /**
     * VM counterpart of batchCheckDeploymentHealth, using the same pool name. The rows come from
     * the plain and Docker listing, and each is refreshed by checkVmHealth.
     */
    public void batchCheckVmHealth(String targetPage, List<String> serverNames) {
        List<ServerDeployVO> deploymentList =
                ContainerEnvService.getVmDeploymentList(serverNames);
        for (ServerDeployVO workLoadsVO : deploymentList) {
            ExecutorFactory
                    .getFixedThreadPool("batchCheckContainerDeploymentStatus",
                            10)
                    .execute(() -> {
                        checkVmHealth(targetPage, workLoadsVO);
                    });
        }
    }

    /**
     * Refreshes one Kubernetes row. It rescans the service, reads the live status of each
     * non-master instance, builds an HTML summary, picks the health state, colour and allowed
     * operations, appends the ok/total count to the label, and pushes the row. Any exception
     * instead marks the row check-error with colour 0 and no operations allowed, and still pushes
     * it, so the page gets an answer either way.
     */
    private void checkDeploymentHealth(String targetPage, ServerDeployVO workLoadsVO) {
        try {

            List<ServerMachine> serverMachines =
                    ServerMachineManager.getInstance().getAllEnableByServerName(workLoadsVO.getServerName());
            // Uses the first enabled machine of the service; the rescan refreshes the instance
            // records read on the next line. An empty machine list throws here and ends up in the
            // catch.
            ScanAppRule.scanInContainerEnvForServer(serverMachines.get(0));
            List<ServerInfo> serverInfos = serverInfoManager.getServerInfosByServerName(workLoadsVO.getServerName());
            //过滤master
            serverInfos.removeIf(serverInfo -> MachineInfoManager.getInstance().isMasterMonitor(serverInfo.getMachineInfo().getId()));
            List<ServerInfo> statusServerInfos = new ArrayList<>();
            // Starts as the micro-service type and after the loop holds the last instance's type.
            // Only the value around_server changes which operations are offered.
            String serverType = "E10_MICRO";
            for (ServerInfo serverInfo : serverInfos) {
                serverType = serverInfo.getServertype();
                statusServerInfos.add(ServerAction.getInstance().getStatus(serverInfo));
            }
            // Status 6 counts as ok and status 3 as starting; every other status counts only in
            // the total.
            long okNum = statusServerInfos.stream().filter(serverInfo -> serverInfo.getServerstatus() == 6).count();
            long podNum = statusServerInfos.size();
            List<ServerInfo> startingServers = statusServerInfos.stream().filter(serverInfo -> serverInfo.getServerstatus() == 3).collect(Collectors.toList());
            //拼接详细信息
            StringBuilder healthDetailBuilder = new StringBuilder();
            if (statusServerInfos.size() > 0) {
                healthDetailBuilder.append("<b>容器状态</b>").append("<br>");
                // Prints one line per container status and one per server status with its count.
                // groupingBy returns a HashMap, so the line order is not fixed.
                Map<String, List<ServerInfo>> containerStatusMap = statusServerInfos.stream().collect(Collectors.groupingBy(ServerInfo::getContainerStatus));
                for (String containerStatus : containerStatusMap.keySet()) {
                    healthDetailBuilder.append("&ensp;").append("&ensp;").append(containerStatus).append("&ensp;").append("：").append("&ensp;").append(containerStatusMap.get(containerStatus).size()).append("<br>");
                }
                healthDetailBuilder.append("<b>服务状态</b>").append("<br>");
                Map<Integer, List<ServerInfo>> serverStatusMap = statusServerInfos.stream().collect(Collectors.groupingBy(ServerInfo::getServerstatus));
                for (Integer serverStatus : serverStatusMap.keySet()) {
                    healthDetailBuilder.append("&ensp;").append("&ensp;").append(ServerInfo.parseStatus(serverStatus)).append("&ensp;").append("：").append("&ensp;").append(serverStatusMap.get(serverStatus).size()).append("<br>");
                }
            }
            healthDetailBuilder.append("<br>");
            healthDetailBuilder.append("点击查看节点列表");

            // Decision order: all ok with zero instances is not-started; all ok otherwise is
            // normal; if every non-ok instance is starting, the row is starting; none ok is error;
            // some ok is partial. Example: statuses 6, 3, 3 give okNum 1 and two starting, which
            // equals 3 minus 1, so the row is starting (1/3). Since okNum can never exceed podNum,
            // one branch always matches.
            ContainerHealthVO health = ContainerHealthVO.UNKNOWN();
            if (podNum == okNum) {
                if (podNum == 0) {
                    health = ContainerHealthVO.NOT_STARTED();
                    workLoadsVO.setHealthColor(0);
                    // around_server rows never get LOG_DOWNLOAD. Not-started rows offer START,
                    // while every other state below offers STOP instead.
                    if (StringUtils.equalsIgnoreCase(serverType, "around_server")) {
                        workLoadsVO.setOperations(CollectionUtil.newArrayList(
                                DeploymentOperation.START,
                                DeploymentOperation.DETAIL
                        ));
                    } else {
                        workLoadsVO.setOperations(CollectionUtil.newArrayList(
                                DeploymentOperation.START,
                                DeploymentOperation.LOG_DOWNLOAD,
                                DeploymentOperation.DETAIL
                        ));
                    }
                } else {
                    health = ContainerHealthVO.newNormalHealth(healthDetailBuilder.toString());
                    workLoadsVO.setHealthColor(1);
                    if (StringUtils.equalsIgnoreCase(serverType, "around_server")) {
                        workLoadsVO.setOperations(CollectionUtil.newArrayList(
                                DeploymentOperation.STOP,
                                DeploymentOperation.DETAIL
                        ));
                    } else {
                        workLoadsVO.setOperations(CollectionUtil.newArrayList(
                                DeploymentOperation.STOP,
                                DeploymentOperation.LOG_DOWNLOAD,
                                DeploymentOperation.DETAIL
                        ));
                    }
                }

            } else if (startingServers.size() == podNum - okNum) {
                // Zero ok with all instances starting lands here rather than in the error branch,
                // because this test comes first.
                health = ContainerHealthVO.newStartingHealth(startingServers.size(), healthDetailBuilder.toString());
                workLoadsVO.setHealthColor(1);
                if (StringUtils.equalsIgnoreCase(serverType, "around_server")) {
                    workLoadsVO.setOperations(CollectionUtil.newArrayList(
                            DeploymentOperation.STOP,
                            DeploymentOperation.DETAIL
                    ));
                } else {
                    workLoadsVO.setOperations(CollectionUtil.newArrayList(
                            DeploymentOperation.STOP,
                            DeploymentOperation.LOG_DOWNLOAD,
                            DeploymentOperation.DETAIL
                    ));
                }
                // Starts a watcher that re-runs this check every 2 seconds while the label
                // contains the starting text; this call does not wait for it.
                watchDeployStarting(targetPage, workLoadsVO);
            } else if (okNum == 0) {
                health = ContainerHealthVO.newErrorHealth(healthDetailBuilder.toString());
                workLoadsVO.setHealthColor(0);
                if (StringUtils.equalsIgnoreCase(serverType, "around_server")) {
                    workLoadsVO.setOperations(CollectionUtil.newArrayList(
                            DeploymentOperation.STOP,
                            DeploymentOperation.DETAIL
                    ));
                } else {
                    workLoadsVO.setOperations(CollectionUtil.newArrayList(
                            DeploymentOperation.STOP,
                            DeploymentOperation.LOG_DOWNLOAD,
                            DeploymentOperation.DETAIL
                    ));
                }
            } else if (okNum < podNum) {
                health = ContainerHealthVO.newPartHealth(healthDetailBuilder.toString());
                workLoadsVO.setHealthColor(1);
                if (StringUtils.equalsIgnoreCase(serverType, "around_server")) {
                    workLoadsVO.setOperations(CollectionUtil.newArrayList(
                            DeploymentOperation.STOP,
                            DeploymentOperation.DETAIL
                    ));
                } else {
                    workLoadsVO.setOperations(CollectionUtil.newArrayList(
                            DeploymentOperation.STOP,
                            DeploymentOperation.LOG_DOWNLOAD,
                            DeploymentOperation.DETAIL
                    ));
                }
            }
            workLoadsVO.setAllowOp(true);
            // Appends the count, for example （2/3）. This full label is what the watchers search
            // for the starting text.
            health.setShowName(health.getShowName() + "（" + okNum + "/" + podNum + "）");
            workLoadsVO.setHealth(health);
            // Only queues the row; the constructor's consumer thread delivers it.
            sendSocket(targetPage, workLoadsVO);
        } catch (Exception e) {
            logger.error("checkDeploymentHealth error", e);
            workLoadsVO.setAllowOp(false);
            workLoadsVO.setHealthColor(0);
            workLoadsVO.setHealth(ContainerHealthVO.CHECK_ERROR());
            sendSocket(targetPage, workLoadsVO);
        }
    }

    /**
     * VM counterpart of checkDeploymentHealth, with no rescan, no master filter and no
     * container-status section. All ok is normal and offers STOP; none ok is error and offers
     * START; some ok is partial and offers STOP. LOG_DOWNLOAD is added unless the type is
     * around_server, and DETAIL is never offered. With zero instances both counts are 0, so the
     * row is normal with label (0/0).
     */
    public void checkVmHealth(String targetPage, ServerDeployVO workLoadsVO) {
        try {
            List<ServerInfo> serverInfos = serverInfoManager.getServerInfosByServerName(workLoadsVO.getServerName());
            List<ServerInfo> statusServerInfos = new ArrayList<>();
            String serverType = "E10_MICRO";
            for (ServerInfo serverInfo : serverInfos) {
                serverType = serverInfo.getServertype();
                statusServerInfos.add(ServerAction.getInstance().getStatus(serverInfo));
            }
            long okNum = statusServerInfos.stream().filter(serverInfo -> serverInfo.getServerstatus() == 6).count();
            long podNum = statusServerInfos.size();
            //拼接详细信息
            StringBuilder healthDetailBuilder = new StringBuilder();
            if (statusServerInfos.size() > 0) {
                healthDetailBuilder.append("<b>服务状态</b>").append("<br>");
                Map<Integer, List<ServerInfo>> serverStatusMap = statusServerInfos.stream().collect(Collectors.groupingBy(ServerInfo::getServerstatus));
                for (Integer serverStatus : serverStatusMap.keySet()) {
                    healthDetailBuilder.append("&ensp;").append("&ensp;").append(ServerInfo.parseStatus(serverStatus)).append("&ensp;").append("：").append("&ensp;").append(serverStatusMap.get(serverStatus).size()).append("<br>");
                }
            }
            healthDetailBuilder.append("<br>");
            healthDetailBuilder.append("点击查看节点列表");

            // There is no starting branch here, so this check never launches a watcher.
            ContainerHealthVO health = ContainerHealthVO.UNKNOWN();
            if (podNum == okNum) {
                {
                    health = ContainerHealthVO.newNormalHealth(healthDetailBuilder.toString());
                    workLoadsVO.setHealthColor(1);
                    if (StringUtils.equalsIgnoreCase(serverType, "around_server")) {
                        workLoadsVO.setOperations(CollectionUtil.newArrayList(
                                DeploymentOperation.STOP
                        ));
                    } else {
                        workLoadsVO.setOperations(CollectionUtil.newArrayList(
                                DeploymentOperation.STOP,
                                DeploymentOperation.LOG_DOWNLOAD
                        ));
                    }
                }
            } else if (okNum == 0) {
                health = ContainerHealthVO.newErrorHealth(healthDetailBuilder.toString());
                workLoadsVO.setHealthColor(0);
                if (StringUtils.equalsIgnoreCase(serverType, "around_server")) {
                    workLoadsVO.setOperations(CollectionUtil.newArrayList(
                            DeploymentOperation.START
                    ));
                } else {
                    workLoadsVO.setOperations(CollectionUtil.newArrayList(
                            DeploymentOperation.START,
                            DeploymentOperation.LOG_DOWNLOAD
                    ));
                }
            } else if (okNum < podNum) {
                health = ContainerHealthVO.newPartHealth(healthDetailBuilder.toString());
                workLoadsVO.setHealthColor(1);
                if (StringUtils.equalsIgnoreCase(serverType, "around_server")) {
                    workLoadsVO.setOperations(CollectionUtil.newArrayList(
                            DeploymentOperation.STOP
                    ));
                } else {
                    workLoadsVO.setOperations(CollectionUtil.newArrayList(
                            DeploymentOperation.STOP,
                            DeploymentOperation.LOG_DOWNLOAD
                    ));
                }
            }
            workLoadsVO.setAllowOp(true);
            health.setShowName(health.getShowName() + "（" + okNum + "/" + podNum + "）");
            workLoadsVO.setHealth(health);
            sendSocket(targetPage, workLoadsVO);
        } catch (Exception e) {
            logger.error(e);
            workLoadsVO.setAllowOp(false);
            workLoadsVO.setHealthColor(0);
            workLoadsVO.setHealth(ContainerHealthVO.CHECK_ERROR());
            sendSocket(targetPage, workLoadsVO);
        }
    }

    /**
     * Re-runs checkDeploymentHealth every 2 seconds on an executor named after the service, while
     * the row's label contains the starting text. The loop ends as soon as a check writes a label
     * without that text. An interrupt during sleep ends the task with a RuntimeException.
     */
    public void watchDeployStarting(String targetPage, ServerDeployVO workLoadsVO) {
        String threadName = workLoadsVO.getServerName() + "-deploy-start-WatchDog";
        ExecutorService executorService = ExecutorFactory.getSingleDiscardPolicyThreadExecutor(threadName);
        executorService.execute(
                () -> {
                    while (workLoadsVO.getHealth().getShowName().contains("正在启动")) {
                        try {
                            Thread.sleep(2000);
                        } catch (InterruptedException e) {
                            throw new RuntimeException(e);
                        }
                        checkDeploymentHealth(targetPage, workLoadsVO);
                    }
                }
        );

    }

    /**
     * Same polling as watchDeployStarting, but each round re-runs checkVmHealth and the executor
     * name uses a vm suffix.
     */
    public void watchVMStarting(String targetPage, ServerDeployVO workLoadsVO) {
        String threadName = workLoadsVO.getServerName() + "-vm-start-WatchDog";
        ExecutorService executorService = ExecutorFactory.getSingleDiscardPolicyThreadExecutor(threadName);
        executorService.execute(
                () -> {
                    while (workLoadsVO.getHealth().getShowName().contains("正在启动")) {
                        try {
                            Thread.sleep(2000);
                        } catch (InterruptedException e) {
                            throw new RuntimeException(e);
                        }
                        checkVmHealth(targetPage, workLoadsVO);
                    }
                }
        );

    }

    /**
     * Rejects the whole batch when any requested node count exceeds container.maxPodNum, default
     * 20. It first queues a health refresh for those rows so the page shows their current state,
     * then throws a 500 BaseException. Otherwise each start runs on a shared pool sized by
     * START_BATCH_MAX_NUM, default 50. The method returns true without waiting, so true means the
     * starts were submitted, not finished.
     */
    public boolean batchStartDeployments(String targetPage, List<OperationDeploymentVO> startDeploymentVOList) {
        // A non-numeric setting makes parseInt throw before any work is done.
        int max = Integer.parseInt(SystemSetting.getProperty("container.maxPodNum", "20"));
        if (startDeploymentVOList.stream().anyMatch(startDeploymentVO -> startDeploymentVO.getNodeNum() > max)) {
            batchCheckDeploymentHealth(targetPage, startDeploymentVOList.stream().map(OperationDeploymentVO::getServerName).collect(Collectors.toList()));
            throw new BaseException("500", "启动容器数默认最大允许启动数(" + max + ")");
        }
        ExecutorService executorService = ExecutorFactory.getFixedThreadPool("batchOpDeploymentServerStatus",
                Integer.parseInt(MonitorSettingManager.getInstance().getSetting(MonitorSettingManager.MonitorSettingsName.START_BATCH_MAX_NUM, "50")));
        for (OperationDeploymentVO startDeploymentVO : startDeploymentVOList) {
            CompletableFuture.supplyAsync(() -> {
                // getInstance returns this same singleton, so this is an ordinary call on the pool
                // thread.
                return ContainerEnvService.getInstance().startDeployment(targetPage, startDeploymentVO.getServerName(), startDeploymentVO.getNodeNum());
            }, executorService);
        }
        return true;
    }

    /**
     * Scales one service up through the cluster tools. It picks deployment or statefulset by
     * whether a deployment with the substituted name exists. While the cluster call runs, it
     * re-pushes a starting row every 500 ms; then it rescans the service, waits 2 seconds and
     * queues a fresh health check. The future's outcome is not inspected, so the method returns
     * true even if startServer threw.
     */
    public boolean startDeployment(String targetPage, String serverName, Integer podNum) {
        String podNameTemp = serverName;
        if (serverName.equals("E10")) {
            podNameTemp = "weaver-e10";
        }
        List<BaseTools.DeploymentInfo> deploymentInfos = K8s.K8S_COMMON_TOOLS.getDeploymentInfos(10000L);
        BaseTools.DeploymentInfo deploymentInfo = K8s.K8S_COMMON_TOOLS.getDeploymentInfoByName(podNameTemp, deploymentInfos);
        if (deploymentInfo != null) {
            //deployment
            ServerDeployVO containerDeploymentVO = ServerDeployVO.build(serverName, deploymentInfo, ContainerHealthVO.STARTING(), false, DeploymentOperation.DETAIL);
            sendSocket(targetPage, containerDeploymentVO);
            // supplyAsync without an executor runs on the common ForkJoinPool; the calling thread
            // only polls isDone in the loop below.
            CompletableFuture<Object> objectCompletableFuture = CompletableFuture.supplyAsync(() -> {
                K8s.K8S_COMMON_TOOLS.startServer("E10".equals(serverName) ? "weaver-e10" : serverName, podNum, BaseTools.PodControl.deployment);
                return true;
            });
            // The same row is re-sent so the page keeps showing the starting state until the call
            // completes; the calling pool thread stays busy for the whole operation.
            while (!objectCompletableFuture.isDone()) {
                sendSocket(targetPage, containerDeploymentVO);
                ThreadUtil.sleep(500);
            }
            List<ServerMachine> serverMachines =
                    ServerMachineManager.getInstance().getAllEnableByServerName(serverName);
            ScanAppRule.scanInContainerEnvForServer(serverMachines.get(0));
        } else {
            // When no deployment matches, the service is handled as a statefulset with its name
            // unchanged.
            List<BaseTools.StatefulsetsInfo> statefulsetsInfos = K8s.K8S_COMMON_TOOLS.getStatefulsetsInfos(10000L);
            BaseTools.StatefulsetsInfo statefulsetsInfo = K8s.K8S_COMMON_TOOLS.getStatefulsetsInfoByName(serverName, statefulsetsInfos);
            ServerDeployVO containerDeploymentVO = ServerDeployVO.build(serverName, statefulsetsInfo, ContainerHealthVO.STARTING(), false, DeploymentOperation.DETAIL);
            sendSocket(targetPage, containerDeploymentVO);
            CompletableFuture<Object> objectCompletableFuture = CompletableFuture.supplyAsync(() -> {
                K8s.K8S_COMMON_TOOLS.startServer(serverName, podNum, BaseTools.PodControl.statefulset);
                return true;
            });
            while (!objectCompletableFuture.isDone()) {
                sendSocket(targetPage, containerDeploymentVO);
                ThreadUtil.sleep(500);
            }
            List<ServerMachine> serverMachines =
                    ServerMachineManager.getInstance().getAllEnableByServerName(serverName);
            ScanAppRule.scanInContainerEnvForServer(serverMachines.get(0));
        }
        // Pauses 2 seconds before the follow-up check, which is itself queued on another pool.
        ThreadUtil.sleep(2000);
        batchCheckDeploymentHealth(targetPage, CollectionUtil.newArrayList(serverName));
        return true;
    }

    /**
     * Submits one stopDeployment per entry to the same named pool used for starts and returns true
     * immediately. Unlike starts, there is no node-count limit.
     */
    public boolean batchStopDeployments(String targetPage, List<OperationDeploymentVO> stopDeploymentVOList) {
        ExecutorService executorService = ExecutorFactory.getFixedThreadPool("batchOpDeploymentServerStatus",
                Integer.parseInt(MonitorSettingManager.getInstance().getSetting(MonitorSettingManager.MonitorSettingsName.START_BATCH_MAX_NUM, "50")));
        for (OperationDeploymentVO stopDeploymentVO : stopDeploymentVOList) {
            CompletableFuture.supplyAsync(() -> {
                return ContainerEnvService.getInstance().stopDeployment(targetPage, stopDeploymentVO.getServerName(), stopDeploymentVO.getNodeNum());
            }, executorService);
        }
        return true;
    }

    /**
     * Records an operation log, then scales the service down by podNum nodes, pushing a stopping
     * label with that count every 500 ms until the cluster call finishes. Finally it rescans and
     * queues a health check. Apart from the log and the missing 2-second pause, it mirrors
     * startDeployment.
     */
    public boolean stopDeployment(String targetPage, String serverName, Integer podNum) {
        // Uses the operation log held by UIController. When that is null, a system log entry with
        // the local intranet IP is built instead.
        OperationLog operationLog = UIController.operationLog.get();
        if (operationLog == null) {
            operationLog = new OperationLog("system_operation", AppClusterConfig.getInstance().getLOCAL_INTRANET_IP_USE(), "auto_stopserver", "系统自动停止服务", null, "system");
        }
        // The entry is written only when its operation name is not yet stopDeployment.json. The
        // name is set before it is added, so an entry that already carries that name is not logged
        // again.
        if (!operationLog.getOperationName().equals("stopDeployment.json")) {
            operationLog.setOperationName("stopDeployment.json");
            operationLog.setLogTime(new Date());
            operationLog.setIntroduce(serverName);
            OperationLogUtil.getInstance().addLog(operationLog);
        }
        String podNameTemp = serverName;
        if (serverName.equals("E10")) {
            podNameTemp = "weaver-e10";
        }
        List<BaseTools.DeploymentInfo> deploymentInfos = K8s.K8S_COMMON_TOOLS.getDeploymentInfos(10000L);
        BaseTools.DeploymentInfo deploymentInfo = K8s.K8S_COMMON_TOOLS.getDeploymentInfoByName(podNameTemp, deploymentInfos);
        if (deploymentInfo != null) {
            // A new row is built for each push here, whereas startDeployment reuses one row
            // object.
            sendSocket(targetPage, ServerDeployVO.build(serverName, deploymentInfo, ContainerHealthVO.newHealth("正在停止" + podNum + "个节点"), false, DeploymentOperation.DETAIL));
            CompletableFuture<Object> objectCompletableFuture = CompletableFuture.supplyAsync(() -> {
                K8s.K8S_COMMON_TOOLS.stopServer("E10".equals(serverName) ? "weaver-e10" : serverName, podNum, BaseTools.PodControl.deployment);
                return true;
            });
            while (!objectCompletableFuture.isDone()) {
                sendSocket(targetPage, ServerDeployVO.build(serverName, deploymentInfo, ContainerHealthVO.newHealth("正在停止" + podNum + "个节点"), false, DeploymentOperation.DETAIL));
                ThreadUtil.sleep(500);
            }
            List<ServerMachine> serverMachines =
                    ServerMachineManager.getInstance().getAllEnableByServerName(serverName);
            ScanAppRule.scanInContainerEnvForServer(serverMachines.get(0));
            batchCheckDeploymentHealth(targetPage, CollectionUtil.newArrayList(serverName));
            return true;
        } else {
            List<BaseTools.StatefulsetsInfo> statefulsetsInfos = K8s.K8S_COMMON_TOOLS.getStatefulsetsInfos(10000L);
            BaseTools.StatefulsetsInfo statefulsetsInfo = K8s.K8S_COMMON_TOOLS.getStatefulsetsInfoByName(serverName, statefulsetsInfos);
            sendSocket(targetPage, ServerDeployVO.build(serverName, statefulsetsInfo, ContainerHealthVO.newHealth("正在停止" + podNum + "个节点"), false, DeploymentOperation.DETAIL));
            CompletableFuture<Object> objectCompletableFuture = CompletableFuture.supplyAsync(() -> {
                K8s.K8S_COMMON_TOOLS.stopServer(serverName, podNum, BaseTools.PodControl.statefulset);
                return true;
            });
            while (!objectCompletableFuture.isDone()) {
                sendSocket(targetPage, ServerDeployVO.build(serverName, statefulsetsInfo, ContainerHealthVO.newHealth("正在停止" + podNum + "个节点"), false, DeploymentOperation.DETAIL));
                ThreadUtil.sleep(500);
            }
            List<ServerMachine> serverMachines =
                    ServerMachineManager.getInstance().getAllEnableByServerName(serverName);
            ScanAppRule.scanInContainerEnvForServer(serverMachines.get(0));
            batchCheckDeploymentHealth(targetPage, CollectionUtil.newArrayList(serverName));
            return true;
        }
    }

    /**
     * Moves each service to a target node count. An equal count is skipped, a lower target stops
     * the difference, and a higher target calls startDeployment with the target itself. Example:
     * current 3, target 1 stops 2 nodes; current 3, target 5 passes 5. The same max-pod check as
     * batchStartDeployments applies to targets. Both workload lists are fetched once before the
     * loop.
     */
    public boolean batchChangeDeployments(String targetPage, List<OperationDeploymentVO> changeDeploymentVOList) {
        List<BaseTools.DeploymentInfo> deploymentInfos = K8s.K8S_COMMON_TOOLS.getDeploymentInfos(10000L);
        List<BaseTools.StatefulsetsInfo> statefulsetsInfos = K8s.K8S_COMMON_TOOLS.getStatefulsetsInfos(10000L);
        int max = Integer.parseInt(SystemSetting.getProperty("container.maxPodNum", "20"));
        if (changeDeploymentVOList.stream().anyMatch(changeDeploymentVO -> changeDeploymentVO.getNodeNum() > max)) {
            batchCheckDeploymentHealth(targetPage, changeDeploymentVOList.stream().map(OperationDeploymentVO::getServerName).collect(Collectors.toList()));
            throw new BaseException("500", "启动容器数默认最大允许启动数(" + max + ")");
        }
        ExecutorService executorService = ExecutorFactory.getFixedThreadPool("batchOpDeploymentServerStatus",
                Integer.parseInt(MonitorSettingManager.getInstance().getSetting(MonitorSettingManager.MonitorSettingsName.START_BATCH_MAX_NUM, "50")));
        for (OperationDeploymentVO changeDeploymentVO : changeDeploymentVOList) {
            BaseTools.DeploymentInfo deploymentInfo = K8s.K8S_COMMON_TOOLS.getDeploymentInfoByName("E10".equals(changeDeploymentVO.getServerName()) ? "weaver-e10" : changeDeploymentVO.getServerName(), deploymentInfos);
            BaseTools.StatefulsetsInfo statefulsetsInfo = K8s.K8S_COMMON_TOOLS.getStatefulsetsInfoByName(changeDeploymentVO.getServerName(), statefulsetsInfos);
            // A deployment's current count is its up-to-date count. A statefulset's count is the
            // part after "/" in its ready text, so "2/3" gives 3. If the name matches neither,
            // statefulsetsInfo is null here. The deployment lookup maps "E10" to "weaver-e10",
            // as startDeployment and stopDeployment do.
            Long nowNodeNum = deploymentInfo != null ? deploymentInfo.getUpToDate() : Long.parseLong(statefulsetsInfo.getReady().split("/")[1]) ;
            // longValue compares the Integer target with the Long current count by value.
            // nowNodeNum is effectively final in each iteration, so the lambdas below can read it.
            if (changeDeploymentVO.getNodeNum().longValue() == nowNodeNum) {
                continue;
            } else if (changeDeploymentVO.getNodeNum() < nowNodeNum) {
                CompletableFuture.supplyAsync(() -> {
                    // The long difference becomes an int through its decimal text; for example 3
                    // minus 1 gives the text 2 and then the int 2.
                    return ContainerEnvService.getInstance().stopDeployment(targetPage, changeDeploymentVO.getServerName(), Integer.parseInt(String.valueOf(nowNodeNum - changeDeploymentVO.getNodeNum())));
                }, executorService);
            } else {
                CompletableFuture.supplyAsync(() -> {
                    return ContainerEnvService.getInstance().startDeployment(targetPage, changeDeploymentVO.getServerName(), changeDeploymentVO.getNodeNum());
                }, executorService);
            }
        }
        return true;
    }

    /**
     * Returns the cluster's description text for the service's deployment, else for its
     * statefulset. The find methods get null, so they only test for existence. A name matching
     * neither is logged and raises a 500 BaseException.
     */
    public String getDeploymentDetail(String serverName) {
        List<BaseTools.DeploymentInfo> deploymentInfos = K8s.K8S_COMMON_TOOLS.getDeploymentInfos(10000L);
        List<BaseTools.StatefulsetsInfo> statefulsetsInfos = K8s.K8S_COMMON_TOOLS.getStatefulsetsInfos(10000L);
        if (
                findDepoymentInfos(null, deploymentInfos, serverName)
        ) {
            return K8s.K8S_COMMON_TOOLS.describeDeploy("E10".equals(serverName) ? "weaver-e10" : serverName);
        } else if (
                findStatefulsetsInfos(null, statefulsetsInfos, serverName)
        ) {
            return K8s.K8S_COMMON_TOOLS.describeStatefulsets(serverName);
        } else {
            logger.error("未找到{}服务部署信息", serverName);
            throw new BaseException("500", "未找到服务部署信息");
        }
    }

    /**
     * Same lookup order and error handling as getDeploymentDetail, returning the workload YAML
     * instead.
     */
    public String getDeployYaml(String serverName) {
        List<BaseTools.DeploymentInfo> deploymentInfos = K8s.K8S_COMMON_TOOLS.getDeploymentInfos(10000L);
        List<BaseTools.StatefulsetsInfo> statefulsetsInfos = K8s.K8S_COMMON_TOOLS.getStatefulsetsInfos(10000L);
        if (
                findDepoymentInfos(null, deploymentInfos, serverName)
        ) {
            return K8s.K8S_COMMON_TOOLS.getDeployYaml("E10".equals(serverName) ? "weaver-e10" : serverName);
        } else if (
                findStatefulsetsInfos(null, statefulsetsInfos, serverName)
        ) {
            return K8s.K8S_COMMON_TOOLS.getStatefulsetsYaml(serverName);
        } else {
            logger.error("未找到{}服务部署信息", serverName);
            throw new BaseException("500", "未找到服务部署信息");
        }
    }

    /**
     * Passes the pod name straight to the cluster tools, with no lookup or name substitution.
     */
    public String getPodYaml(String podName) {
        return K8s.K8S_COMMON_TOOLS.getPodYaml(podName);
    }

    /**
     * 批量重启容器
     */
    public boolean restartPods(String targetPage, List<String> serverList) {
        // Only the first ServerInfo for each id is used, and its machine name serves as the pod
        // name. An id with no record throws here, before any pod is deleted.
        List<ServerInfo> serverInfos = serverList.stream().map(id -> ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID(id).get(0))
                .collect(Collectors.toList());
        List<String> serverNames = serverInfos.stream().map(ServerInfo::getServerName).distinct().collect(Collectors.toList());

        // The instance count read before deletion is the number the polling loop waits to see
        // again.
        List<ServerInfo> oldServerInfos = new ArrayList<>();
        for (String serverName : serverNames) {
            oldServerInfos.addAll(serverInfoManager.getServerInfosByServerName(serverName));
        }
        ExecutorService executorService = ExecutorFactory.getFixedThreadPool("batchRestartPods",
                Integer.parseInt(MonitorSettingManager.getInstance().getSetting(MonitorSettingManager.MonitorSettingsName.START_BATCH_MAX_NUM, "50")));
        for (ServerInfo serverInfo : serverInfos) {
            // Deletions run in parallel and are not awaited; the fixed 5-second sleep below is the
            // only gap before the first check.
            CompletableFuture.runAsync(() -> {
                K8s.K8S_COMMON_TOOLS.deletePod(serverInfo.getMachineInfo().getMachineName());
            }, executorService);
        }

        ThreadUtil.sleep(5000);
        batchCheckDeploymentHealth(targetPage, serverNames);

        List<ServerInfo> realServerInfos = new ArrayList<>();
        for (String serverName : serverNames) {
            realServerInfos.addAll(serverInfoManager.getServerInfosByServerName(serverName));
        }

        // At most 12 rounds of 5 seconds, about one minute. Work is done only while the count is
        // below the old one; when it is higher, neither branch runs and the remaining rounds pass
        // without waiting.
        for (int i = 0; i < 12; i++) {
            if (realServerInfos.size() == oldServerInfos.size()) {
                break;
            } else if (realServerInfos.size() < oldServerInfos.size()) {
                batchCheckDeploymentHealth(targetPage, serverNames);
                ThreadUtil.sleep(5000);
                realServerInfos = new ArrayList<>();
                for (String serverName : serverNames) {
                    realServerInfos.addAll(serverInfoManager.getServerInfosByServerName(serverName));
                }
            }
        }

        return true;
    }

    /**
     * Only queues the row. Delivery and the choice of target happen on the consumer thread started
     * by the constructor, so callers do not wait on the WebSocket send.
     */
    public static void sendSocket(String targetPage, ServerDeployVO workLoadsVO) {
        ServerActionCache.container_e10_msgQueue.offer(workLoadsVO);
    }

}
