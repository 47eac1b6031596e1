/*
 * Drives managed services through status checks, start, stop, batch start/stop/restart, soft
 * deletion with undo, and temporary registry route changes. Request methods load the ServerInfo by
 * id, log the operation and a ServerEvent, then branch by type and name to local scripts, the
 * robot agent, Kubernetes tooling or the im, leveldb, container and around-server actions.
 * Progress goes through sendSocket onto ServerActionCache.e10_msgQueue, which a loop started by
 * the constructor forwards to WebSocketSender. Static maps hold per-server state: startingState
 * blocks a second concurrent start, and the watchdog flags tell the named start and stop watcher
 * executors when to stop.
 */
package weaver.monitor.rule.common.bus.complexOpe;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.thread.ThreadUtil;
import cn.hutool.core.util.ObjectUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.zalmevel.framework.registrycenter.sdk.client.Instance;
import com.zalmevel.framework.registrycenter.sdk.client.RegistryCenterClient;

import io.kubernetes.client.openapi.ApiException;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.springframework.beans.BeanUtils;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

import oshi.software.os.OSProcess;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.cache.CacheManagerEntity;
import weaver.monitor.cache.MonitorCacheManager;
import weaver.monitor.cache.ServerActionCache;
import weaver.monitor.common.ActionType;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.common.SystemSetting;
import weaver.monitor.controller.UIController;
import weaver.monitor.core.PlatformConfigHelper;
import weaver.monitor.core.RuleRecorder;
import weaver.monitor.executor.ExecutorFactory;
import weaver.monitor.k8s.BaseTools;
import weaver.monitor.k8s.K8s;
import weaver.monitor.k8s.kubectl.KubectlTools;
import weaver.monitor.log.Logger;
import weaver.monitor.log.LoggerType;
import weaver.monitor.log.LoggerUtil;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.manager.MonitorAgentManager;
import weaver.monitor.manager.MonitorSettingManager;
import weaver.monitor.manager.ServerShowNameManager;
import weaver.monitor.model.BaseException;
import weaver.monitor.robot.RobotServerAction;
import weaver.monitor.rule.common.base.ScanAppRule;
import weaver.monitor.rule.common.base.helper.ServerStartScriptOpHelper;
import weaver.monitor.rule.common.base.helper.ServerlessRunScriptHelper;
import weaver.monitor.rule.common.base.scan.exception.RobotStatusException;
import weaver.monitor.rule.common.base.scan.helper.OshiScanHelper;
import weaver.monitor.rule.common.base.scan.manager.ScanRuleGroupManager;
import weaver.monitor.rule.common.base.scan.manager.ServerEventManager;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.bus.complexOpe.startBefore.CheckAroundServerStatusHelper;
import weaver.monitor.rule.common.bus.complexOpe.startBefore.CheckXCLicenseHelper;
import weaver.monitor.rule.common.bus.complexOpe.startBefore.RepairServerConfigHelper;
import weaver.monitor.rule.common.bus.complexOpe.startFailed.StartFailedHelper;
import weaver.monitor.rule.common.cluster.AppClusterConfig;
import weaver.monitor.rule.common.cluster.SyncServerIdService;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.constant.StartStatusContext;
import weaver.monitor.rule.common.constant.event.EventType;
import weaver.monitor.rule.common.db.BaseDbService;
import weaver.monitor.rule.common.db.EventInfo;
import weaver.monitor.rule.common.entity.OSProcessSimple;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.entity.XcShellResult;
import weaver.monitor.rule.common.entity.event.ServerEvent;
import weaver.monitor.rule.common.entity.event.ServerEventInfo;
import weaver.monitor.rule.common.entity.log.ServerDeleted;
import weaver.monitor.rule.common.mapper.ServerDeletedLogMapper;
import weaver.monitor.rule.common.mapper.ServerInfoMapper;
import weaver.monitor.rule.common.operationLog.api.OperationLogUtil;
import weaver.monitor.rule.common.operationLog.entity.OperationLog;
import weaver.monitor.rule.common.request.TemporaryReq;
import weaver.monitor.rule.common.serverOperation.AroundServerRepairRule;
import weaver.monitor.rule.common.ui.manage.AroundServerManager;
import weaver.monitor.rule.common.ui.services.NacosService;
import weaver.monitor.rule.common.ui.services.container.ContainerEnvService;
import weaver.monitor.rule.common.util.RemoteFileUtil;
import weaver.monitor.rule.common.util.RemoteShellUtils;
import weaver.monitor.rule.common.util.XcShellUtils;
import weaver.monitor.util.ContainerUtil;
import weaver.monitor.util.LinuxOP;
import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.util.UtilShell;
import weaver.monitor.vo.container.ContainerHealthVO;
import weaver.monitor.vo.container.ServerDeployVO;
import weaver.monitor.websocket.WebSocketSender;

/**
 * 服务启动动作
 *
 */
public class ServerAction {

    private static Logger logger = LoggerUtil.createNewTypeLog(LoggerType.SERVER_OPERATION);
    /**
     * Single executor from ExecutorFactory that hosts only the endless queue-draining loop
     * submitted in the constructor; that loop never returns, so this executor stays occupied by it
     * for the life of the process.
     */
    private static final  Executor serverActionsSocketThreadPool = ExecutorFactory.getSingleDiscardPolicyThreadExecutor("serverActionsSocketThreadPool");
    /**
     * Mapper and manager references are looked up from the Spring context once, when
     * ServerActionHolder builds the singleton.
     */
    private ServerInfoMapper serverInfoMapper = SpringContextUtil.getBean(ServerInfoMapper.class);
    private ServerDeletedLogMapper serverDeletedLogMapper = SpringContextUtil.getBean(ServerDeletedLogMapper.class);
    private ServerEventManager serverEventManager = ServerEventManager.getInstance();
    /**
     * Start-time statistics helper; it supplies the average start time and starting progress
     * pushed while waiting, and receives the per-start log written in startServer's finally block.
     */
    private ServerStartTimeLogManager serverStartTimeLogManager = ServerStartTimeLogManager.getInstance();
    //启动中的服务，没有结束启动一直为true
    private static ConcurrentHashMap<String,Boolean> startingState = new ConcurrentHashMap<>();
    /**
     * Static JdbcTemplate used for the raw soft-delete and restore updates in deleteServer and
     * cancelDeleteServer; it is resolved when the class is initialized.
     */
    private static JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);

    /**
     * Private so that only ServerActionHolder creates the instance; construction starts two
     * background jobs and returns without waiting for either.
     */
    private ServerAction(){
        try {
            // One-off thread: after a 10 second delay it refreshes the start-script charset and
            // then runs repareE10conf; an interrupted sleep is ignored and the work still runs.
            new Thread(() -> {
                try {
                    Thread.sleep(10000);//延迟执行
                } catch(Exception e1) {
                }
                // 刷新字符集
                try {
                    ServerStartScriptOpHelper.refreshCharSet();
                } catch (Exception e1) {
                    // A charset refresh failure is only printed, so repareE10conf still runs
                    // afterwards.
                    e1.printStackTrace();
                }
                repareE10conf();
            }).start();
            // Consumer side of the queue fed by sendSocket: it blocks on take, pushes each record
            // to the web page and loops forever. An InterruptedException is logged and the loop
            // keeps running, so the executor thread is never released.
            serverActionsSocketThreadPool.execute(() -> {
                ServerInfo serverInfo = null;
                try {
                    serverInfo = ServerActionCache.e10_msgQueue.take();
                } catch (InterruptedException e1) {
                    logger.error("服务状态消息消费失败",e1);
                }
                while (true) {
                    if (serverInfo != null) {
                        try {
                            // The target page comes from the server type alone, because sendSocket
                            // queues only the ServerInfo copy and not its targetPage: E10_MICRO
                            // records go to SystemMaintenance_e10 and every other type to
                            // SystemMaintenance_around_server. A failed send is logged and the
                            // next record is taken.
                            String target = "SystemMaintenance_"+(serverInfo.getServertype().equals("E10_MICRO") ? "e10" : "around_server");
                            new WebSocketSender().send(serverInfo, target);
                        } catch (Exception e1) {
                            logger.error("推送服务消息失败",e1);
                        }
                    }
                    try {
                        serverInfo = ServerActionCache.e10_msgQueue.take();
                    } catch (InterruptedException e1) {
                        logger.error("服务状态消息消费失败",e1);
                    }
                }
            });
        } catch (Exception e) {
            // Only failures while creating the thread or submitting the loop reach this catch;
            // errors inside the background jobs are handled there.
            logger.error("执行修正启动脚本异常", e);
        }
    }

    /**
     * Holder idiom: the JVM initializes this class on the first getInstance call, which builds the
     * singleton exactly once without explicit locking. The static block runs after SERVER is
     * assigned, so the constructor's background jobs are already started when
     * ServerlessRunScriptHelper.genRun executes.
     */
    private static class ServerActionHolder {
        private static final ServerAction SERVER = new ServerAction();

        static {
            ServerlessRunScriptHelper.genRun();
        }
    }

    public static ServerAction getInstance() {
        return ServerActionHolder.SERVER;
    }

    protected static final BaseDbService BASE_DB_SERVICE = BaseDbService.getInstance();

    /**
     * 是否正在启动中
     */
    public boolean isStarting(String serverId){
        // A missing key counts as not starting; the flag is present only between the putIfAbsent
        // and the outer finally block of startServer(String, Object, ServerInfo, ServerEvent).
        return startingState.get(serverId)!=null && startingState.get(serverId);
    }

    /**
     * Checks many servers in parallel and streams two pushes per server: a placeholder status -1
     * first, then the result of getStatus with targetPage, which may also start a watcher for a
     * server that is still booting.
     */
    public void batchCheckServerStatus(String targetPage, String[] arrAppId) {
        // 清除一下缓存，否则所有的全量监控都会走缓存。
        FileUtil.del(new File(RuntimeUtil.getMonitorConf(), "imServerStatus.txt"));
        int len = arrAppId.length;
        for (int i = 0; i < len; i++) {
            final String pid = arrAppId[i];
            // Pool size is 2 when fewer than 4 ids are given, otherwise half the id count with
            // integer division: 3 ids give 2 threads, 9 ids give 4. The pool is requested by name
            // on every iteration.
            final int threadCount = arrAppId.length < 4 ? 2 : arrAppId.length / 2;
            ExecutorFactory.getFixedThreadPool("batchCheckServerStatus",threadCount).execute(() -> {
                long start = System.currentTimeMillis();
                List<ServerInfo> serverInfos = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID(pid);
                // An id with no record makes get(0) throw inside the pool task, so that server
                // gets no pushes while the others continue.
                ServerInfo serverInfo = serverInfos.get(0);
                // Status -1 is pushed before the check so the page can show the server as being
                // checked while getStatus runs.
                serverInfo.setServerstatus(-1);
                sendSocket(targetPage, serverInfo);
                serverInfo = getInstance().getStatus(serverInfo,targetPage);
                sendSocket(targetPage, serverInfo);
            });
        }
    }

    public ServerInfo getStatus(Map<String, Object> requestBody) {
        // The id is turned into text by concatenation, so a missing id key is looked up as the
        // text null.
        return getStatus(requestBody.get("id")+"");
    }

    public ServerInfo getHistStatus(Map<String, Object> requestBody) {
        return getHistStatus(requestBody.get("id")+"");
    }

    /**
     * Looks up the current record by id. In new container deploy an empty result becomes a
     * BaseException asking for a page refresh; elsewhere an empty result makes get(0) throw
     * IndexOutOfBoundsException.
     */
    public ServerInfo getStatus(String serverId) {
        List<ServerInfo> servers = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID(serverId);
        if(servers.size()==0 && ContainerUtil.isNewContainerDeploy()){
            throw new BaseException("500","容器信息发生变化，请刷新页面!");
        }
        ServerInfo serverInfo = servers.get(0);
        return getStatus(serverInfo);
    }

    public ServerInfo getHistStatus(String serverId) {
        // Reads from the history list, but getStatus(ServerInfo, String) reloads the record by id
        // from the current list, so only the id of the history record is used and it must also
        // exist among current records.
        List<ServerInfo> servers = ServerInfoManager.getInstance(ActionType.OTHER).getHistoryServerByServerid(serverId);
        ServerInfo serverInfo = servers.get(0);
        return getStatus(serverInfo);
    }

    /**
     * On the master monitor node the answer comes from a fresh process scan with the record's scan
     * rule group: status 4 when a scanned process matches, 1 when none does; other nodes ask
     * RobotServerAction. Nothing is persisted here.
     */
    public ServerInfo getServerRunningState(ServerInfo serverInfo){
        if(MachineInfoManager.getInstance().isMasterMonitor(serverInfo.getMachineInfo().getId())){
            List<ServerInfo> scanServers = new ArrayList<>();
            try {
                // A failed scan is only logged; the list stays empty and the server is then
                // reported as 1.
                scanServers = new ScanAppRule().scanByGroup(ScanRuleGroupManager.getScanRuleGroupByName(serverInfo.getScanGroupName()));
            } catch (Exception e) {
                logger.error(e.getMessage());
            }

            boolean noSearch = true;
            for (ServerInfo serverInfo1 : scanServers) {
                // A process matches on equal id, or on equal port together with an identical
                // server directory string; unlike checkProcessStatusForNormal the directories are
                // not normalized to absolute paths.
                if(serverInfo1.getId().equals(serverInfo.getId()) || (serverInfo.getServerport().equals(serverInfo1.getServerport())&& serverInfo.getServerDir().equals(serverInfo1.getServerDir()))){//本节点存在此服务
                    noSearch = false;
                    break;
                }
            }
            if(noSearch){//本节点未找到当前serverInfo的进程
                serverInfo.setServerstatus(1);
                return serverInfo;
            }else{
                serverInfo.setServerstatus(4);
                return serverInfo;
            }
        }
        return RobotServerAction.getInstance().getServerRunningState(serverInfo);
    }

    /**
     * Central status check. It reloads the record, routes by type and name to the im, leveldb or
     * container actions, to the pod state, to a local process scan or to the robot, and for status
     * 5 inspects the app start state file. Every path, including a thrown exception, passes the
     * finally block that handles start-failure and last-start information.
     */
    public ServerInfo getStatus(ServerInfo serverInfo,String targetPage){
        try {
            AroundServerAction aroundServerAction = AroundServerAction.getInstance();
            ImServerAction imServerAction = ImServerAction.getInstance();
            ImLevelDBServerAction imLevelDBServerAction = ImLevelDBServerAction.getInstance();
            ContainerServerAction containerServerAction = ContainerServerAction.getInstance();
            // The argument is replaced by a fresh record from ServerInfoManager, so fields set
            // only on the argument are not carried into the result; startE10Server reapplies its
            // timing fields after each call.
            serverInfo = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID(serverInfo.getId()).get(0);
            // True only when the record's flag is exactly 1; a null flag counts as not container
            // deployed. Only the around_server branch consults it.
            boolean isContainerDeploy = serverInfo.getIsContainerDeploy()!=null && serverInfo.getIsContainerDeploy() == 1;
            if(StringUtils.isEmpty(serverInfo.getServerUrl())){
                serverInfo.setServerUrl("http://" + serverInfo.getMachineInfo().getIp() + ":" + serverInfo.getServerport());
                ServerInfoManager.getInstance(ActionType.OTHER).updateByServerId(serverInfo);
            }
            // For E10_MICRO the three special names are delegated with status preset to -1 and
            // return the delegate's result directly; all other names continue to the deploy-mode
            // checks below.
            if("E10_MICRO".equals(serverInfo.getServertype())){
                if("weaver-im".equals(serverInfo.getServerName())){
                    serverInfo.setServerstatus(-1);
                    return imServerAction.getStatus( serverInfo,targetPage);
                } else if("weaver-im-leveldb".equals(serverInfo.getServerName())){
                    serverInfo.setServerstatus(-1);
                    return imLevelDBServerAction.getStatus(serverInfo, targetPage);
                } else if("weaver-serverless".equals(serverInfo.getServerName())
                        || "ecode-ide".equals(serverInfo.getServerName())){
                    serverInfo.setServerstatus(-1);
                    return containerServerAction.getStatus( serverInfo,targetPage);
                }
                //容器化部署
                if(ContainerUtil.isNewContainerDeploy()){
                    // A non-null pod result is final (1 for a missing or not running pod or a
                    // failed lookup). A null result means the pod is running, so reachability
                    // decides the status through updateAccessStatusById.
                    ServerInfo podStatus = getStatusOnContainer(serverInfo);
                    if(podStatus != null){
                        return podStatus;
                    } else {
                        serverInfo = ServerInfoManager.getInstance(ActionType.OTHER).updateAccessStatusById(serverInfo);
                    }
                }
                //替补服务状态
                else if (MachineInfoManager.getInstance().isMasterMonitor(serverInfo.getMachineInfo().getId())) {
                    // Same contract on the master monitor: a non-null result means no matching
                    // process was found, and null means a process exists and the access check
                    // decides.
                    ServerInfo processStatus = checkProcessStatusForNormal(serverInfo);
                    if(processStatus != null){
                        return processStatus;
                    } else {
                        serverInfo = ServerInfoManager.getInstance(ActionType.OTHER).updateAccessStatusById(serverInfo);
                    }
                } else {
                    // On other nodes the robot agent answers for the remote machine.
                    serverInfo = RobotServerAction.getInstance().getStatus(serverInfo);
                }
                // Status 5 is reached when a process or pod exists but the service is not
                // reachable; the app state file then tells whether it is still starting, has
                // failed, or started and went down.
                if(serverInfo.getServerstatus().equals(5)){
                    File statusFile = new File(serverInfo.getRootdir(), "/WEB-INF/classes/weaver-app-stats.properties");
                    if(ContainerUtil.isNewContainerDeploy()){ //容器化部署
                        //最多等待30秒检查状态文件是否存在
                        boolean stateFileExist = false;
                        long start = System.currentTimeMillis();
                        // Container deploy polls for up to 30 seconds: a lookup that fails with an
                        // ApiException whose message contains Not Found sleeps 2 seconds and
                        // retries, while any other exception or any completed lookup, true or
                        // false, ends the loop at once.
                        while(System.currentTimeMillis()-start<30000){
                            try {
                                // In a pod the state file is looked for under
                                // webapps/ROOT/WEB-INF/classes inside the pod's server path, not
                                // under the record's rootdir used for non-container deploys.
                                stateFileExist = K8s.K8S_FILE_TOOLS.existInPod(new File(K8s.K8S_COMMON_TOOLS.getServerPathInPod(serverInfo.getMachineInfo().getMachineName()),"webapps/ROOT/WEB-INF/classes/weaver-app-stats.properties").getAbsolutePath(),serverInfo.getMachineInfo().getMachineName());
                                break;
                            }catch (Exception e) {
                                if(e.getCause()!=null&&e.getCause() instanceof ApiException&& StringUtils.contains(e.getCause().getMessage(),"Not Found")) {
                                    ThreadUtil.sleep(2000);
                                    continue;
                                }
                                break;
                            }
                        }

                        if(stateFileExist){
                            watchServerStart(serverInfo, targetPage);
                        }
                    }else{
                        // Non-container deploys check the file under rootdir on the machine that
                        // runs the server, through RemoteFileUtil.
                        if(RemoteFileUtil.existsForMachineId(statusFile.getAbsolutePath(),serverInfo.getMachineInfo().getId())){
                            watchServerStart(serverInfo, targetPage);
                        }
                    }
                }
            } else if("around_server".equals(serverInfo.getServertype()) || "E10_ELK".equals(serverInfo.getServertype())){
                // Around and ELK servers start from -1; a status is only assigned by the container
                // branch below or by AroundServerAction.getStatus.
                serverInfo.setServerstatus(-1);
                //容器化部署
                if(ContainerUtil.isNewContainerDeploy() && isContainerDeploy){
                    // For container-flagged around servers a null pod result means running, so
                    // status becomes 5 and is raised to 6 when reachable; filebeat is set to 6
                    // without an access check. The result is persisted with updateServerStatus.
                    ServerInfo aroundContainerStatus = getStatusOnContainer(serverInfo);
                    if(aroundContainerStatus == null) {
                        serverInfo.setServerstatus(5);
                        if ("filebeat".equals(serverInfo.getServerName())) {
                            serverInfo.setServerstatus(6);
                        } else if (aroundServerAction.getAccess(serverInfo, targetPage)) {
                            serverInfo.setServerstatus(6);
                        }
                        ServerInfoManager.getInstance(ActionType.OTHER).updateServerStatus(serverInfo);
                    }else{
                        return aroundContainerStatus;
                    }
                } else {
                    serverInfo = aroundServerAction.getStatus(serverInfo, targetPage);
                }
            }
            return serverInfo;
        } finally {
            try {
                // Runs after every return. Statuses 1, 5 and 7 get stored failure details attached
                // for display; status 6 calls saveStartFailedInfo with a null reason. Any
                // exception from these helpers is dropped so the status result is still returned.
                if (serverInfo.getServerstatus().equals(1) || serverInfo.getServerstatus().equals(5) || serverInfo.getServerstatus().equals(7)) {
                    StartFailedHelper.getInstance().setStartFailedInfoToServerInfo(serverInfo);
                } else if (serverInfo.getServerstatus().equals(6)) {
                    StartFailedHelper.getInstance().saveStartFailedInfo(serverInfo,null);
                }
            } catch (Exception e) {
            }
            // Statuses 5, 6 and 7 also refresh the last-start information kept by
            // serverStartTimeLogManager.
            if (serverInfo.getServerstatus().equals(6)||serverInfo.getServerstatus().equals(5)||serverInfo.getServerstatus().equals(7)) {
                serverStartTimeLogManager.setLastStartInfo(serverInfo);
            }
        }
    }

    /**
     * Derives status from the first pod found for the machine name. Returns the record when the
     * answer is final (1), or null when the pod is Running so the caller goes on to an access
     * check. Monitor status is set to 1 once the pod list is read, and the agent status for the
     * machine IP is set to 1 in the finally block, even after a failure.
     */
    private ServerInfo getStatusOnContainer(ServerInfo serverInfo){
        try{
            List<BaseTools.PodInfo> podInfos = K8s.K8S_COMMON_TOOLS.getPodInfos(serverInfo.getMachineInfo().getMachineName(), 10000L, null);
            serverInfo.setMonitorstatus(1);
            if(podInfos.size()==0){
                serverInfo.setServerstatus(1);
                ServerInfoManager.getInstance(ActionType.OTHER).updateServerStatus(serverInfo);
                return serverInfo;
            }else{
                BaseTools.PodInfo podInfo = podInfos.get(0);
                serverInfo.setContainerStatus(podInfo.getShowStatus());
                // The Java pid inside the pod is stored on the record and persisted with updatePid
                // before the status is decided.
                Integer pid = K8s.K8S_COMMON_TOOLS.getMasterJavaPid(podInfo.getName());
                serverInfo.setPid(pid);
                serverInfoMapper.updatePid(serverInfo);
                // A pod with no status or any status other than Running counts as stopped (1).
                if(podInfo.getStatus()==null || podInfo.getStatus()!=BaseTools.PodStatus.Running) {
                    serverInfo.setServerstatus(1);
                    ServerInfoManager.getInstance(ActionType.OTHER).updateServerStatus(serverInfo);
                    return serverInfo;
                }else if(!podInfo.getReady().equals("0/1")){
                    return null;
                }else{
                    serverInfo.setServerstatus(5);
                }
                ServerInfoManager.getInstance(ActionType.OTHER).updateServerStatus(serverInfo);
                return null;
            }
        }catch (Exception e){
            // Any failure while reading pod information is reported as stopped (1) and persisted.
            logger.error(e);
            serverInfo.setServerstatus(1);
            ServerInfoManager.getInstance(ActionType.OTHER).updateServerStatus(serverInfo);
            return serverInfo;
        } finally {
            MonitorAgentManager.getInstance().updateStatusByIp(serverInfo.getMachineInfo().getIp(), 1);
        }
    }

    /**
     * Process check used on the master monitor for non-container deploys. Returns the record set
     * to 1 when no process matches, otherwise copies the matching pid onto the record and returns
     * null so the caller checks reachability.
     */
    private ServerInfo checkProcessStatusForNormal(ServerInfo serverInfo){
        // Without a scan group name no scan can run, so the server is reported as stopped.
        if(serverInfo.getScanGroupName() == null){
            serverInfo.setServerstatus(1);
            return serverInfo;
        }
        List<ServerInfo> scanServers = new ArrayList<>();
        try {
            scanServers = new ScanAppRule().scanByGroup(ScanRuleGroupManager.getScanRuleGroupByName(serverInfo.getScanGroupName()));
        } catch (Exception e) {
            logger.error("检查服务进程异常", e);
        }
        if(serverInfo.getServerName().equals("weaver-gateway")){
            logger.debug("----gateway----->{}",serverInfo);
            logger.debug("----gateway-scan----->{}",scanServers);
        }

        boolean noSearch = true;
        for (ServerInfo serverInfo1 : scanServers) {
            // Matches on id, or on equal port plus equal absolute server directories, so a
            // relative and an absolute form of the same path still match.
            if(serverInfo1.getId().equals(serverInfo.getId()) ||
                    (
                            serverInfo.getServerport().equals(serverInfo1.getServerport())
                                    && new File(serverInfo.getServerDir()).getAbsolutePath().equals(new File(serverInfo1.getServerDir()).getAbsolutePath())
                    )
            ){//本节点存在此服务
                serverInfo.setPid(serverInfo1.getPid());
                noSearch = false;
                break;
            }
        }
        if(noSearch){//本节点未找到当前serverInfo的进程
            serverInfo.setServerstatus(1);
            // When the start state source already holds a failure reason, a missing process is
            // also recorded as a start failure; recording errors are printed and ignored.
            String failedReason = StartStatusContext.getServerReasonByConfig(serverInfo);
            try {
               if(StringUtils.isNotBlank(failedReason)){
                   // 尝试让其进入 启动失败
                   StartFailedHelper.getInstance().saveStartFailedInfo(serverInfo,failedReason);
               }
            }catch (Exception e){
                e.printStackTrace();
            }
            return serverInfo;
        }
        return null;
    }

    /**
     * Interprets the app start state for a server that has a process but is not reachable (status
     * 5). State, pid and failure reason are read through StartStatusContext; the state is used
     * only when the stored pid equals the record's pid, a check skipped in new container deploy.
     * The outcome is written on the record: 3 while starting, 7 on failure, or a down note after a
     * successful start.
     */
    private void watchServerStart(ServerInfo serverInfo, String targetPage) {
        final String state = StartStatusContext.getServerStataByConfig(serverInfo);
        final String pid = StartStatusContext.getServerPidByConfig(serverInfo);
        final String failedReason = StartStatusContext.getServerReasonByConfig(serverInfo);
        // Pids are compared as text: record pid 1234 and stored pid 1234 match; a null record pid
        // becomes the text null and matches no real pid.
        boolean pidSame = ContainerUtil.isNewContainerDeploy()||String.valueOf(serverInfo.getPid()).equals(pid);
        // With no state, no pid, or a pid from another process, the record keeps status 5 and only
        // a log line is written.
        if (state == null || pid == null || !pidSame) {
            logger.error("服务：{}，无法访问，暂无法确认启动状态：{}，state：{}，pid：{}，serverInfoPid：{}", serverInfo.getIpPortServerName(), state, pid,serverInfo.getPid());
        } else{
            if (StartStatusContext.isStarting(state)) {
                //正在启动中，需监听启动状态
                serverInfo.setServerstatus(3);
                // A watcher is started only when a target page is known; getStatus(ServerInfo)
                // passes null, so the internal polling loops never spawn watchers.
                if (StringUtils.isNotBlank(targetPage)) {
                    // Uses the same thread name as initStartWatchDog, so interruptStartWatchDog
                    // during a stop also reaches this watcher.
                    String threadName = String.format(SERVER_START_THREAD_NAME, serverInfo.getIpPortServerName());
                    ExecutorService  executorService = ExecutorFactory.getSingleDiscardPolicyThreadExecutor(threadName);
                    // One-element array so the lambda can hold and replace the reference; the
                    // watcher starts from the same ServerInfo object the caller received.
                    ServerInfo[] finalServerInfos = new ServerInfo[]{serverInfo};
                    executorService.execute(() -> {
                        ServerInfo finalServerInfo = finalServerInfos[0];
                        String finalState = StartStatusContext.getServerStataByConfig( finalServerInfo);
                        String finalPid = StartStatusContext.getServerPidByConfig(finalServerInfo);
                        List<OSProcessSimple> osProcessSimples = new ArrayList<>();
                        Date startTime = null;
                        Long avgStartTime  = null;
                        try {
                            // Clears the thread-local value left on this pool thread by any
                            // earlier task before scanning.
                            OshiScanHelper.osProcessThreadLocal.remove();
                            // Finds the process under the server directory whose pid equals the
                            // record's pid; its OS start time and the historical average start
                            // time drive the progress figures pushed while waiting. A robot status
                            // error leaves the list empty and both figures null.
                            osProcessSimples = OshiScanHelper.getInstance().getProcessByProcessPath(new File(finalServerInfo.getServerDir()).getAbsolutePath(), finalServerInfo.getMachineInfo(), osProcessSimple -> osProcessSimple.getProcessID().equals(serverInfo.getPid()));
                        } catch (RobotStatusException e) {
                            logger.error("监听启动状态异常", e);
                        }
                        if(!osProcessSimples.isEmpty()){
                            startTime = new Date(osProcessSimples.get(0).getStartTime());
                            avgStartTime =  serverStartTimeLogManager.getAvgStartTime(finalServerInfo);
                            serverStartTimeLogManager.setStartTimeParamsBeforeStart(finalServerInfo, startTime);
                        }

                        int i = 0;
                        // Loops while StartStatusContext.waitString reports the start as still in
                        // progress, pushing status 3 every 500 ms. Every 20 rounds, at least 10
                        // seconds, the real status is fetched; 6 or 1 ends the wait early after
                        // one push.
                        while (StartStatusContext.waitString(finalState, finalPid,String.valueOf(serverInfo.getPid()))) {
                            i++;
                            finalServerInfo.setServerstatus(3);
                            //设置启动启动中耗时
                            serverStartTimeLogManager.setStarting(finalServerInfo,startTime,avgStartTime);
                            sendSocket(targetPage, finalServerInfo);
                            finalState = StartStatusContext.getServerStataByConfig( finalServerInfo);
                            finalPid = StartStatusContext.getServerPidByConfig(finalServerInfo);
                            if (i % 20 == 0) {
                                finalServerInfo = getInstance().getStatus( finalServerInfo);
                                if (finalServerInfo.getServerstatus() == 6 || finalServerInfo.getServerstatus() == 1) {
                                    sendSocket(targetPage, finalServerInfo);
                                    break;
                                }
                            }
                            ThreadUtil.sleep(500);
                        }

                        // 启动完成后要再等 一分钟。
                        int wartCount = 30;

                        // xc特别慢 直接等5分钟
                        if(PlatformConfigHelper.isXC()){
                            wartCount = 150;
                        }
                        // After the state leaves starting, reachability is polled every 2 seconds:
                        // 30 rounds, 60 seconds, normally, or 150 rounds, 300 seconds, when
                        // PlatformConfigHelper.isXC is true. Status 6 opens node access and ends;
                        // 1 records a start failure and ends; 7 ends; anything else is pushed as 3
                        // with progress.
                        for (int c = 0; c < wartCount; c++){
                            ThreadUtil.sleep(2000);
                            finalServerInfo = getInstance().getStatus(finalServerInfo);
                            if (finalServerInfo.getServerstatus() == 6 ) {
                                startEndExitOperation(serverInfo);
                                sendSocket(targetPage, finalServerInfo);
                                return;
                            }
                            else if(finalServerInfo.getServerstatus() == 1){
                                try {
                                    // 尝试让其进入 启动失败
                                    StartFailedHelper.getInstance().saveStartFailedInfo(finalServerInfo,failedReason);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                 sendSocket(targetPage, finalServerInfo);
                                // 若未启动状态，当前启动则被打断，监听也不需要继续。
                                return;
                            }
                            else if(finalServerInfo.getServerstatus()==7){
                                sendSocket(targetPage, finalServerInfo);
                                return;
                            }else {
                                finalServerInfo.setServerstatus(3);
                                //设置启动启动中耗时
                                serverStartTimeLogManager.setStarting(finalServerInfo,startTime,avgStartTime);
                                sendSocket(targetPage, finalServerInfo);
                            }
                        }
                        // If no final status arrived within the window, the current real status is
                        // pushed once and the watcher ends.
                        finalServerInfo = getInstance().getStatus(finalServerInfo);
                        sendSocket(targetPage, finalServerInfo);
                    });
                }
            } else if (StartStatusContext.isStartFailed(state)) {
                //启动失败，失败原因在failedReason文件中
                serverInfo.setServerstatus(7);
                // The state says failed: the record becomes 7 and the reason from the state source
                // is stored; storage errors are printed.
                try {
                    StartFailedHelper.getInstance().saveStartFailedInfo(serverInfo,failedReason);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (StartStatusContext.isStartSuccess(state)) {
                //启动成功但无法访问，判定为宕机
                serverInfo.setAdditionalNotes("（宕机）");
                // The state says started while the service is unreachable: status stays 5 and only
                // the down note is added for display.
                logger.info("服务：{}，无法访问，启动状态正常：{}，判定为：宕机", serverInfo.getIpPortServerName(), state);
            }
        }
    }

    /**
     * 获取或更新服务在linux系统中的状态
     */
    public ServerInfo getStatus(ServerInfo serverInfo) {
        // Status check without a target page, so watchServerStart spawns no watcher.
        return getStatus(serverInfo,null);
    }

    public boolean getAccess(Map<String, Object> requestBody) {
        List<ServerInfo> servers = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID(requestBody.get("id")+"");
        ServerInfo serverInfo = servers.get(0);
        return getAccess(serverInfo);
    }

    /**
     * Reachability only: on the master monitor the access check is run and persisted, and true
     * means status 6; other nodes ask RobotServerAction.
     */
    public boolean getAccess(ServerInfo serverInfo) {
        if(MachineInfoManager.getInstance().isMasterMonitor(serverInfo.getMachineInfo().getId())){
            serverInfo = ServerInfoManager.getInstance(ActionType.OTHER).updateAccessStatusById(serverInfo);
            return serverInfo.getServerstatus() == 6;
        }
        else{
            return RobotServerAction.getInstance().getAccess(serverInfo);
        }
    }

    /**
     * 停止服务
     *
     * @param requestBody
     * @return
     */
    public boolean stopServer(Map<String, Object> requestBody) {
        // Stops one server by request id and pushes progress to the page; a missing targetPage
        // falls back to SystemMaintenance. Returns true when the server ends stopped or was
        // already stopped; the stop event is completed in the finally block with the measured
        // runtime.
        String targetPage = (String) requestBody.get("targetPage");
        if(targetPage==null){
            targetPage = "SystemMaintenance";
        }
        // An id with no record makes get(0) throw before any log or event is written.
        List<ServerInfo> servers = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID(requestBody.get("id")+"");
        ServerInfo serverInfo = servers.get(0);

        // The operation log and event are written before any check, so even a request that ends at
        // the pre-check below leaves an event.
        ServerEvent serverEvent = writeOpLogAndEvent("stop",requestBody,serverInfo);
        AroundServerAction aroundServerAction = AroundServerAction.getInstance();
        ImServerAction imServerAction = ImServerAction.getInstance();
        ImLevelDBServerAction imLevelDBServerAction = ImLevelDBServerAction.getInstance();
        ContainerServerAction containerServerAction = ContainerServerAction.getInstance();
        Date startTime = new Date();

        // Pre-check on live status: a stopped server with monitor status 0 means the agent cannot
        // be reached and the request fails; a stopped server with a reachable agent is reported as
        // already stopped and succeeds. Both returns happen before the try block, so no watchdog
        // is started and putStopServerEvent is not called.
        ServerInfo tmpServerInfo = getStatus( serverInfo);
        if(tmpServerInfo.getServerstatus() ==1){
            if(tmpServerInfo.getMonitorstatus() == 0){
                serverEvent.setInfo(JSON.toJSONString(ServerEventInfo.ServerStartStopEventInfo.getNewStopEventInfoBuilder().opStartTime(startTime).status("停止失败，代理失联!"+tmpServerInfo.getAccessStatus()).build()));
                return false;
            }else {
                serverEvent.setInfo(JSON.toJSONString(ServerEventInfo.ServerStartStopEventInfo.getNewStopEventInfoBuilder().opStartTime(startTime).opEndTime(startTime).status("服务已是停止状态").build()));
                ServerEventManager.getInstance().updateEvent(serverEvent);
                return true;
            }

        }
        // A stop overrides a start in progress: the start watchdog is flagged and shut down before
        // the stop watchdog begins pushing status 2.
        interruptStartWatchDog(serverInfo);
        initStopWatchDog(targetPage, serverInfo);

        try {
            if ("E10_MICRO".equals(serverInfo.getServertype())) {
                if ("weaver-im".equals(serverInfo.getServerName())) {
                    serverInfo.setMonitorstatus(1);
                    serverInfo.setServerstatus(2);
                    sendSocket(targetPage, serverInfo);
                    // im: up to 3 stop attempts; after each accepted attempt status is polled
                    // every 3 seconds for up to 60 rounds, 3 minutes, returning true as soon as it
                    // reads 1. After all attempts the result is whether the last status read is 1.
                    int count = 0;
                    while (count < 3) {
                        count++;
                        if (aroundServerAction.stopServer(serverInfo,targetPage)) {
                            serverInfo.setMonitorstatus(1);
                            serverInfo.setServerstatus(2);
                            sendSocket(targetPage, serverInfo);
                            for (int i = 0; i < 60; i++) {
                                ThreadUtil.sleep(3000);
                                serverInfo = imServerAction.getStatus( serverInfo,targetPage);
                                sendSocket(targetPage,serverInfo);
                                logger.info("im 已执行停止,状态:{}",serverInfo.getServerstatus().equals(1));
                                if (serverInfo.getServerstatus().equals(1)) {
                                    return true;
                                }
                            }
                        }
                    }
                    return serverInfo.getServerstatus().equals(1);
                }else if ("weaver-im-leveldb".equals(serverInfo.getServerName())) {
                    serverInfo.setMonitorstatus(1);
                    serverInfo.setServerstatus(2);
                    sendSocket(targetPage, serverInfo);
                    // Same as im but against the leveldb status check; when all attempts run out
                    // it returns false without a final status comparison.
                    int count = 0;
                    while (count < 3) {
                        count++;
                        if (aroundServerAction.stopServer(serverInfo, targetPage)) {
                            serverInfo.setMonitorstatus(1);
                            serverInfo.setServerstatus(2);
                            sendSocket(targetPage, serverInfo);
                            for (int i = 0; i < 60; i++) {
                                ThreadUtil.sleep(3000);
                                serverInfo = imLevelDBServerAction.getStatus(serverInfo, targetPage);
                                sendSocket(targetPage, serverInfo);
                                logger.info("imlevel 已执行停止,状态:{}", serverInfo.getServerstatus().equals(1));
                                if (serverInfo.getServerstatus().equals(1)) {
                                    return true;
                                }
                            }
                        }
                    }
                    return false;
                  } else if (serverInfo.getServerName().contains("ecode-ide")||  serverInfo.getServerName().contains("weaver-serverless")) {
                    // Container-based servers get a single stop attempt followed by the same 3
                    // minute poll for status 1.
                    if(containerServerAction.stopServer(serverInfo, targetPage)){
                        serverInfo.setMonitorstatus(1);
                        serverInfo.setServerstatus(2);
                        sendSocket(targetPage, serverInfo);
                        for (int i = 0; i < 60; i++) {
                            ThreadUtil.sleep(3000);
                            serverInfo = containerServerAction.getStatus( serverInfo,targetPage);
                            sendSocket(targetPage,serverInfo);
                            if (serverInfo.getServerstatus().equals(1)) {
                                return true;
                            }
                        }
                    }
                    return false;
                } else {
                    // All other E10_MICRO servers stop through stopServer(ServerInfo), which picks
                    // container, robot or local script handling.
                    serverInfo.setServerstatus(2);
                    sendSocket(targetPage, serverInfo);
                    boolean stopped = stopServer(serverInfo);
                    // Outside new container deploy, the record is reloaded from the request id
                    // before deciding. In container deploy, the result is the one
                    // stopServer(ServerInfo) returned.
                    if(!ContainerUtil.isNewContainerDeploy()){
                        serverInfo = getInstance().getStatus(requestBody);
                        sendSocket(targetPage, serverInfo);
                    } else {
                        return stopped;
                    }
                    return serverInfo.getServerstatus().equals(1);
                }
            }else if ("around_server".equals(serverInfo.getServertype()) || "E10_ELK".equals(serverInfo.getServertype())) {
                serverInfo.setServerstatus(2);
                sendSocket(targetPage, serverInfo);
                // AroundServerAction.stopServer returns null when the agent cannot be reached,
                // which is shown as monitor status 0 and a failed stop.
                Boolean stop = aroundServerAction.stopServer(serverInfo,targetPage);
                serverInfo.setServerstatus(2);
                sendSocket(targetPage, serverInfo);
                if(stop==null){
                    serverInfo.setMonitorstatus(0);
                    sendSocket(targetPage, serverInfo);
                    return false;
                }
                serverInfo.setMonitorstatus(1);
                if (stop) {
                    // Polls up to 10 times, 10 seconds apart; a reachable reading (6) is shown as
                    // stopping (2) since the stop was just issued. After the poll the stop call's
                    // result is returned, whatever status was last read; a false result falls
                    // through to return false.
                    for (int i = 0; i < 10; i++) {
                        serverInfo = aroundServerAction.getStatus(serverInfo, targetPage);
                        if(serverInfo.getServerstatus().equals(6)){
                            serverInfo.setServerstatus(2);
                        }
                        sendSocket(targetPage, serverInfo);
                        if (serverInfo.getServerstatus().equals(1)) {
                            break;
                        }
                        ThreadUtil.sleep(10000);
                    }
                    serverInfo = aroundServerAction.getStatus(serverInfo,targetPage);
                    sendSocket(targetPage, serverInfo);
                    return stop;
                }
            }
            return false;
        } finally {
            // Always runs, also after the returns inside try: records the stop event with runtime
            // in milliseconds and shuts the stop watchdog down, which ends its status-2 pushes.
            Date finishTime = new Date();
            long runtime = finishTime.getTime()-startTime.getTime();
            serverEventManager.putStopServerEvent(serverEvent,serverInfo,startTime,finishTime,runtime);
            interruptStopWatchDog(serverInfo);
        }
    }
    /**
     * 关闭启动监听
     *
     * @param serverInfo
     */
    private static void interruptStartWatchDog(ServerInfo serverInfo) {
        // Asks ExecutorFactory for the executor under the name initStartWatchDog and
        // watchServerStart used. The flag is set to true before shutdown, which ends start loops
        // and makes sendSocket drop status-3 pushes for this server until the flag is reset to
        // false.
        String threadName = String.format(SERVER_START_THREAD_NAME, serverInfo.getIpPortServerName());
        ExecutorService  executorService = ExecutorFactory.getSingleDiscardPolicyThreadExecutor(threadName);
        if (executorService != null && !executorService.isShutdown()) {
            logger.info("服务{}停止启动监控线程", serverInfo.getIpPortServer());
            // 停止push消息的线程
            startWatchDogCache.put(serverInfo.getId(), new AtomicBoolean(true));
            interruptWatchDog(executorService);
        }
    }
    /**
     * 关闭停止监控
     *
     * @param serverInfo
     */
    private static void interruptStopWatchDog(ServerInfo serverInfo) {

        // Stop counterpart: setting the stop flag to true ends the status-2 loop in
        // initStopWatchDog, which then pushes the real status up to three times.
        String threadName = String.format(SERVER_STOP_THREAD_NAME, serverInfo.getIpPortServerName());
        ExecutorService  executorService = ExecutorFactory.getSingleDiscardPolicyThreadExecutor(threadName);
        if (executorService != null && !executorService.isShutdown()) {
            logger.info("服务{}关闭停止监控线程", serverInfo.getIpPortServer());
            // 停止push消息的线程
            stopWatchDogCache.put(serverInfo.getId(), new AtomicBoolean(true));
            interruptWatchDog(executorService);
        }
    }

    private static void interruptWatchDog(ExecutorService pushMsgThread) {
        try {
            // Calls shutdownNow until the executor reports shut down; shutdownNow also interrupts
            // a running watcher task. Exceptions are ignored.
            while (!pushMsgThread.isShutdown()) {
                pushMsgThread.shutdownNow();
            }
        } catch (Exception e) {
        }
    }
    /**
     * 停止监听
     *
     * @param targetPage
     * @param serverInfo
     */
    private ExecutorService initStopWatchDog(String targetPage, ServerInfo serverInfo) {
        // The flag is reset to false for this run. The watcher pushes a clone, so the status-2
        // values it sets do not land on the ServerInfo the stop path is changing.
        stopWatchDogCache.put(serverInfo.getId(), new AtomicBoolean(false));
        ServerInfo[] serverInfoTmp =  new ServerInfo[]{ObjectUtil.clone(serverInfo)};
        String threadName = String.format(SERVER_STOP_THREAD_NAME, serverInfo.getIpPortServerName());
        ExecutorService executorService = ExecutorFactory.getSingleDiscardPolicyThreadExecutor(threadName);
        //容器化部署使用k8s监听服务停止状态
        if(ContainerUtil.isNewContainerDeploy()){
            // In new container deploy no watcher is submitted and null is returned; stopServer
            // does not use the return value.
            return null;
        }else{
            executorService.execute(() -> {
                // Pushes stopping (2) every 500 ms until interruptStopWatchDog sets the flag or
                // shuts the executor down, then checks the real status up to three times, pushing
                // 1 once it appears or 2 otherwise.
                while (!stopWatchDogCache.get(serverInfo.getId()).get() && (!executorService.isShutdown())) {
                    serverInfoTmp[0].setMonitorstatus(1);
                    serverInfoTmp[0].setServerstatus(2);//停止中
                    sendSocket(targetPage, serverInfoTmp[0]);
                    ThreadUtil.sleep(500);
                }
                for (int i = 0; i < 3; i++) {
                    serverInfoTmp[0] = getStatus( serverInfoTmp[0]);
                    if (serverInfoTmp[0].getServerstatus().equals(1)) {
                        sendSocket(targetPage, serverInfoTmp[0]);
                        break;
                    } else {
                        serverInfoTmp[0].setServerstatus(2);//停止中
                        sendSocket(targetPage, serverInfoTmp[0]);
                    }
                }
                // The stop watcher also clears the start flag at its end, so status-3 pushes are
                // accepted again for the next start.
                startWatchDogCache.put(serverInfo.getId(), new AtomicBoolean(false));
            });
        }
        return executorService;
    }

    /**
     * 批量停止服务
     *
     * @param requestBody
     * @return
     */
    public boolean batchStopserver(Map<String, Object> requestBody) {
        // Expects an operation log on the current request thread; its name is changed to
        // batchStopserver.json when different, and the log is added in either case.
        OperationLog operationLog = UIController.operationLog.get();
        if(!operationLog.getOperationName().equals("batchStopserver.json")){
            operationLog.setOperationName("batchStopserver.json");
            operationLog.setLogTime(new Date());
            operationLog.setIntroduce(JSON.toJSONString(requestBody));
            OperationLogUtil.getInstance().addLog(operationLog);
        }else{
            OperationLogUtil.getInstance().addLog(operationLog);
        }
        // serverIds is a comma-separated id list. An absent targetPage becomes the text null here,
        // which stopServer(Map) keeps, since it only replaces a real null.
        String serverIds = String.valueOf(requestBody.get("serverIds"));
        String targetPage = String.valueOf(requestBody.get("targetPage"));
        List<CompletableFuture<Object>> result = new ArrayList<>();
        List<ServerInfo> servers = new ArrayList<>();
        List<String> serverNames = new ArrayList<>();
        // Container deploy: the selected records are collected, their distinct server names used
        // to fetch deployment views, and each deployment shows a stopping message with the total
        // selected node count before work starts.
        if(ContainerUtil.isNewContainerDeploy()){
            List<String> serverIdList = new ArrayList<>(Arrays.asList(serverIds.split(",")));
            servers = ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos().stream().filter(serverInfo -> serverIdList.contains(serverInfo.getId())).collect(Collectors.toList());
            // 查询虚机列表，重复的去重
            serverNames = servers.stream().map(ServerInfo::getServerName).distinct().collect(Collectors.toList());
            List<ServerDeployVO> serverDeployVOList = ContainerEnvService.getVmDeploymentList(serverNames);
            for(ServerDeployVO serverDeployVO : serverDeployVOList){
                serverDeployVO.setHealth(ContainerHealthVO.newHealth("正在停止"+servers.size()+"个节点"));
                ContainerEnvService.sendSocket("ContainerDeployment_*",serverDeployVO);
            }
        }
        //如果设置了并发数，使用当前指定的
        ExecutorService executorService = ExecutorFactory.getFixedThreadPool("batchOpServerStatus",Integer.parseInt(MonitorSettingManager.getInstance().getSetting(MonitorSettingManager.MonitorSettingsName.START_BATCH_MAX_NUM,"50")));
        for (String serverId : serverIds.split(",")) {
            // Each id stops in its own task with a fresh request map; any Throwable is printed and
            // the task still completes with null, so one failed stop does not cancel the others.
            CompletableFuture<Object> objectCompletableFuture = CompletableFuture.supplyAsync(() -> {
                try {
                    Map<String,Object> rq = new HashMap<>();
                    rq.put("targetPage",targetPage);
                    rq.put("id",serverId);
                    stopServer(rq);
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
                return null;
            },executorService);
            result.add(objectCompletableFuture);
        }

        // join blocks until every stop task has finished and the collected list is discarded, so
        // the line acts as a barrier; in batchReStartserver all stops therefore finish before any
        // start begins.
        result.stream().map(CompletableFuture::join).filter(Objects::nonNull).collect(Collectors.toList());

        if(ContainerUtil.isNewContainerDeploy()){
            // Waits 2 seconds, then refreshes health for the affected deployments.
            ThreadUtil.sleep(2000);
            ContainerEnvService.getInstance().batchCheckVmHealth("ContainerDeployment_*",serverNames);
        }
        // Returns true regardless of individual stop results.
        return true;
    }

    /**
     * 停止服务
     *
     * @param serverInfo 服务信息
     * @return
     */
    public boolean stopServer(ServerInfo serverInfo) {
        // 清除缓存 并将当前服务从 nginx的配置剔除。
        ClusterEnvElegantShutdownAction.elegantShutdown(serverInfo);
        // Graceful shutdown has already run above, before the mode is chosen. Container deploy
        // stops through Kubernetes tooling, non-master nodes through the robot, and the master
        // monitor runs the stop script locally, kills the pid, kills Tomcat Bootstrap processes
        // and waits for status 1. The finally block offlines the node on every one of these paths.
        try {
            if (ContainerUtil.isNewContainerDeploy()) {
                return stopServerInContainerDeploy(serverInfo);
            }
            //如果作为替补节点，采用探针服务停止操作
            if (!MachineInfoManager.getInstance().isMasterMonitor(serverInfo.getMachineInfo().getId())) {
                return RobotServerAction.getInstance().stopServer( serverInfo);
            }
            //默认shell
            if (serverInfo.getStopServerSh() == null && !PlatformConfigHelper.isTomcat()) {
                // Without a configured script, non-Tomcat platforms default to
                // <serverDir>/script/stop.sh run from <serverDir>/script.
                serverInfo.setStopServerSh(serverInfo.getServerDir() + File.separator + "script" + File.separator + "stop.sh");
            }
            if (serverInfo.getStopServerShDir() == null && !PlatformConfigHelper.isTomcat()) {
                serverInfo.setStopServerShDir(serverInfo.getServerDir() + File.separator + "script");
            }
            // On Tomcat under Linux, gateway servers use <serverDir>/stop.sh; other Tomcat servers
            // keep their configured script.
            if(PlatformConfigHelper.isTomcat() && SystemUtils.IS_OS_LINUX){
                if(serverInfo.getServerName().contains("gateway")) {
                    serverInfo.setStopServerShDir(serverInfo.getServerDir());
                    serverInfo.setStopServerSh(serverInfo.getServerDir() + File.separator  + "stop.sh" );
                }
            }
            File script = new File(serverInfo.getStopServerSh());
            if (SystemUtils.IS_OS_LINUX) {
                // Linux fallback when the script is missing: a script inside a directory named
                // script falls back to <serverDir>/stop.sh, any other location to
                // <serverDir>/script/stop.sh, and either then to <serverDir>/bin/shutdown.sh.
                // Example: serverDir /opt/svc with script/stop.sh and stop.sh absent but
                // bin/shutdown.sh present runs shutdown.sh from /opt/svc/bin.
                if (!script.exists()) {
                    if (script.getParentFile().getName().equals("script")) {
                        File noScript = new File(serverInfo.getServerDir() + File.separator + "stop.sh");
                        if (noScript.exists()) {
                            script = noScript;
                        } else {
                            File shutdown = new File(serverInfo.getServerDir(), "/bin/shutdown.sh");
                            if (shutdown.exists()) {
                                script = shutdown;
                            }
                        }

                    } else {
                        File inScript = new File(serverInfo.getServerDir() + File.separator + "script" + File.separator + "stop.sh");
                        if (inScript.exists()) {
                            script = inScript;
                        } else {
                            File shutdown = new File(serverInfo.getServerDir(), "/bin/shutdown.sh");
                            if (shutdown.exists()) {
                                script = shutdown;
                            }
                        }
                    }
                }
                // The chosen path, found or not, is written back to the record so the log and the
                // shell call below use it.
                serverInfo.setStopServerShDir(script.getParentFile().getAbsolutePath());
                serverInfo.setStopServerSh(script.getAbsolutePath());
            }
            logger.info("停止服务:{}",serverInfo);
            // When no candidate exists, and Windows never tries fallbacks, the stop fails here;
            // the finally block still runs.
            if (!script.exists()) {
                String err = "doReadScriptLinuxShell error! script:" + serverInfo.getStopServerSh() + " not exists!!!";
                logger.error(err);
                //服务停止失败
                return false;
            }
            /*是否等待脚本停止结束*/
            if (SystemUtils.IS_OS_LINUX) {
                // Linux waits for the stop script with a 10 minute limit, 10 * 60 * 1000 = 600000
                // ms; Windows launches the batch file without waiting.
                UtilShell.getInstance().doLinuxShell(serverInfo.getStopServerSh(), new File(serverInfo.getStopServerShDir()), "", 10 * 60 * 1000L, "stop server");
            } else {
                UtilShell.getInstance().doWindowsBatNoWait(serverInfo.getStopServerSh());
            }
            // A process rescan runs after the script and before the kill.
            new ScanAppRule().process();
            logger.info("停止服务:{},kill:{}",serverInfo,serverInfo.getPid());
            // The recorded pid is killed for every server except gateway ones.
            if(!serverInfo.getServerName().contains("gateway")) {
                UtilShell.getInstance().killProcess(serverInfo.getPid());
            }
            // Tomcat layout: any Bootstrap process whose command line contains this server's conf
            // directory is killed with kill -9, with a one minute limit on the shell call.
            if(SystemUtils.IS_OS_LINUX
                    && new File(serverInfo.getServerDir(), "bin/catalina.sh").exists()) {
                List<String> cmdParam = new ArrayList<>();
                cmdParam.add("/bin/sh");
                cmdParam.add("-c");
                cmdParam.add("ps -ef | grep "+new File(serverInfo.getServerDir(),"conf").getAbsolutePath()+"| grep org.apache.catalina.startup.Bootstrap | grep -v grep |awk '{print $2}' |xargs kill -9");
                String killProcess = UtilShell.getInstance().doLinuxShell(cmdParam, null, "\n", 1 * 60 * 1000L, "kill serverProcess");
                logger.info("停止服务{},killProcess:{}",cmdParam,killProcess);
            }
            // Success needs status 1 within waitStopping's window; otherwise execution reaches the
            // failure log after the finally block.
            if(waitStopping(serverInfo)){
                return true;
            }
        } finally {
            // windows下等停止操作完成、可以拿到实际状态之后 再摘除 nginx上的服务
            if(SystemUtils.IS_OS_WINDOWS){
                ThreadUtil.sleep(3000);
            }
            // Runs for container, robot and local paths alike, including when the script was
            // missing.
            ClusterEnvElegantShutdownAction.offlineAfterStopping(serverInfo);
        }
        logger.info("停止服务:{},失败",serverInfo);
        return false;
    }

    /**
     * Container stop: K8S_COMMON_TOOLS.stopServer returns the stopped machine name, or null on
     * failure. The history record for that machine is pushed with containerDataControl 2 to a
     * fixed page id; then, when exactly one current record remains for the server name and its
     * machine id equals a fixed id, that record is pushed as stopped with containerDataControl 1.
     */
    private boolean stopServerInContainerDeploy(ServerInfo serverInfo) {
        String stopped = K8s.K8S_COMMON_TOOLS.stopServer(serverInfo.getMachineInfo().getMachineName());
        if (stopped == null) {
            return false;
        }
        // 走容器化部署流程 告知前端，表达即将停止，当前机器缓存。 放开其他机器缓存。
        // 不用重新查serverInfo。 但是要添加一个 containerDataControl=2
        //推送各个serverInfo。
        new ScanAppRule().process();
        String targetPage = "SystemMaintenance_e10_862f36dd-f033-4ee1-b131-d4b5e5e8e2ed";
        List<ServerInfo> stoppedServerInfos = ServerInfoManager.getInstance(ActionType.OTHER).getHistoryServerInfoByMachineName(stopped);
        // Without a history record the stop is reported as failed even though the stop call
        // returned a name.
        if (stoppedServerInfos.size() == 0) {
            logger.error("未查询到历史serverInfo:{}", stopped);
            return false;
        }
        ServerInfo stoppedServerInfo = stoppedServerInfos.get(0);

        stoppedServerInfo.setContainerDataControl(2);
        sendSocket(targetPage, stoppedServerInfo);

        List<ServerInfo> nowScannedServerInfos = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName(serverInfo.getServerName());
        // Any other count or machine id ends with true without the second push.
        if (nowScannedServerInfos.size() != 1 || !nowScannedServerInfos.get(0).getMachineInfo().getId().equals("4a2d64d6-458d-4b37-98fd-045fd4ad22a5")) {
            return true;
        }
        ServerInfo nowScannedServerInfo = nowScannedServerInfos.get(0);
        nowScannedServerInfo.setServerstatus(1);
        nowScannedServerInfo.setContainerDataControl(1);
        sendSocket(targetPage, nowScannedServerInfo);
        return true;
    }

    /**
     * Polls getStatus until status 1: Linux 3 rounds 2 seconds apart, Windows 12 rounds 10 seconds
     * apart (2 minutes), new container deploy when not on Windows 12 rounds of 2 seconds. Windows
     * is tested first, so it keeps its longer interval in any mode.
     */
    private boolean waitStopping(ServerInfo  serverInfo){
        logger.info("停止服务:{},rs:{}",serverInfo);
        int n = 3;
        int waitTime = 2000;
        if (SystemUtils.IS_OS_WINDOWS) {
            n = 12;
            waitTime = 10000;
        }else if(ContainerUtil.isNewContainerDeploy()) {
            n = 12;
        }
        for (int i = 0; i < n; i++) {
            serverInfo = getStatus( serverInfo);
            if (serverInfo.getServerstatus() == 1) {
                // After a confirmed stop a leftover bin/CATALINA_PID is removed; a failed delete
                // is only logged. startServer also checks this file before launching.
                File catalinaPidFile = new File(serverInfo.getServerDir(), "bin/CATALINA_PID");
                if (catalinaPidFile.exists()) {
                    if(!catalinaPidFile.delete()) {
                        logger.error("catalinaPid cannot be deleted!!!");
                    }
                }
                logger.info("停止服务:{},成功",serverInfo);
                return true;
            }
            ThreadUtil.sleep(waitTime);
        }
        return false;
    }

    /**
     * 启动完成之后做一些特定的操作
     * @param serverInfo
     */
    private static void startEndExitOperation(ServerInfo serverInfo) {
        // Called when a start finishes, successful or not, from startServer's finally block and
        // from the start watcher on status 6; it delegates to
        // ClusterEnvElegantShutdownAction.standAloneOpenNodeAccess.
        ClusterEnvElegantShutdownAction.standAloneOpenNodeAccess(serverInfo);
    }

    /**
     * Runs once from the constructor's delayed thread. In standalone mode with exactly one nginx
     * record, an upstream file that reads back as a single line containing a literal backslash
     * followed by n is taken as collapsed and replaced with the oldest backup under
     * <webRoot>/configTmp/nginxConf.
     */
    private static void repareE10conf(){
        if(NacosService.isStandAlone()){
            List<ServerInfo>  nginxs = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("nginx");
            if(nginxs.size()!=1){
                logger.info("nginx服务数量：{}",nginxs.size());
                return;
            }
            ServerInfo nginxServer = nginxs.get(0);
            MachineInfo machineInfo = nginxServer.getMachineInfo();
            // e10.conf is used, or upstream.conf when the monitor itself runs on Windows; both sit
            // in the nginx conf.d directory and are read through RemoteFileUtil on the nginx
            // machine.
            File conf = new File(nginxServer.getServerDir()+"/conf.d/", "e10.conf");
            if(SystemUtils.IS_OS_WINDOWS){
                conf = new File(nginxServer.getServerDir()+"/conf.d/", "upstream.conf");
            }
            List<String> confContents = RemoteFileUtil.readLines(conf.getAbsolutePath(),machineInfo.getId());
            if(confContents==null || confContents.isEmpty()){
                logger.error("未查询到nginx配置{}内容，跳过",conf.getAbsolutePath());
                return;
            }
            // The text checked is a backslash followed by the letter n, not a line break, so it
            // only appears when line breaks were written as escape text and the file reads back as
            // one line.
            if(confContents.size()==1 && confContents.get(0).contains("\\n")){//此问题特殊情况
                File confBackUpDir = new File(RuntimeUtil.getWebAppRootPath() +
                        File.separator + "configTmp" + File.separator + "nginxConf" + File.separator);
                Path oldestFile = null;
                try{
                    // Picks the regular file with the smallest last-modified time; a listing
                    // failure, such as a missing directory, is logged and leaves nothing to
                    // restore.
                    oldestFile = Files.list(confBackUpDir.toPath())
                            .filter(Files::isRegularFile) // 只考虑文件，不考虑文件夹
                            .min(Comparator.comparingLong(path -> {
                                try {
                                    return Files.getLastModifiedTime(path).toMillis();
                                } catch (Exception e) {
                                    throw new RuntimeException(e);
                                }
                            })).orElse(null);
                }catch (Exception e){
                    logger.error("",e);
                }
                if(oldestFile!=null){
                    File oldFile = oldestFile.toFile();
                    List<String> afterContents = FileUtil.readLines(oldFile,"utf-8");
                    // A backup with the same one-line form is not written back; otherwise its
                    // lines replace the conf file on the nginx machine.
                    if(afterContents.size()==1 && afterContents.get(0).contains("\\n")){
                        return;
                    }
                    RemoteFileUtil.writeLinesToFile(conf.getAbsolutePath(),afterContents,machineInfo.getId());
                }
            }
        }
    }

    /**
     * 开始服务
     *
     * @param requestBody
     * @return
     */
    public boolean startServer(Map<String, Object> requestBody) {
        // Entry for a single start by request id: targetPage defaults to SystemMaintenance, and
        // the event written first is completed by the start path.
        String targetPage = (String) requestBody.get("targetPage");
        if(targetPage==null){
            targetPage = "SystemMaintenance";
        }
        // runContainer is passed on unchanged; only startDockerServer reads it, by its text value.
        Object runContainer = requestBody.get("runContainer");
        // An id with no record makes get(0) throw before any log or event is written.
        List<ServerInfo> servers = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID(requestBody.get("id")+"");
        ServerInfo serverInfo = servers.get(0);
        //记录操作日志
        ServerEvent serverEvent = writeOpLogAndEvent("start",requestBody,serverInfo );
        return startServer(targetPage,runContainer,serverInfo,serverEvent);
    }

    public boolean startServer(String targetPage,Object runContainer,ServerInfo  serverInfo,ServerEvent serverEvent) {
        logger.info("执行启动服务startserver：{}",serverInfo.getIpPortServerName());
        // Pre-start repairs run before the duplicate-start guard; a BaseException from them
        // propagates from this call, before any starting flag or watchdog exists.
        startBeforeOperation(serverInfo, targetPage);
        //标记服务启动中，启动流程结束后移除
        if (startingState.putIfAbsent(serverInfo.getId(),true)!=null){
            logger.warn("服务 {} 正在启动中，忽略重复的启动请求",serverInfo.getIpPortServerName());
            return false;
        }
        boolean startState = false;//启动状态
        try {
            // Status 3 is pushed before the watchdog and the type-specific start begin.
            serverInfo.setServerstatus(3);
            sendSocket(targetPage, serverInfo);
            AroundServerAction aroundServerAction = AroundServerAction.getInstance();
            ImServerAction imServerAction = ImServerAction.getInstance();
            ImLevelDBServerAction imLevelDBServerAction = ImLevelDBServerAction.getInstance();
            ContainerServerAction containerServerAction = ContainerServerAction.getInstance();
            Date startTime = new Date();//启动前记录启动时间
            // Start time is recorded before the start command so the duration log and averages
            // cover the whole start.
            serverStartTimeLogManager.setStartTimeParamsBeforeStart(serverInfo, startTime);
            // The watchdog keeps pushing status 3 while the blocking start runs. In new container
            // deploy it returns an executor without a task; a null result ends the start with
            // false, and the inner finally is then skipped.
            ExecutorService pushMsgThread = initStartWatchDog(targetPage, serverInfo);
            if(pushMsgThread!=null){
                sendSocket(targetPage, serverInfo);
            }else{
                return false;
            }

            try {
                // Dispatch by type and name; a type that is neither E10_MICRO, around_server nor
                // E10_ELK starts nothing and returns false, still passing the logging finally
                // blocks.
                if ("E10_MICRO".equals(serverInfo.getServertype())) {
                    if ("weaver-im".equals(serverInfo.getServerName())) {
                        // im 启动。
                        startState = startImServer(targetPage, serverInfo, aroundServerAction, imServerAction);
                    } else if ("weaver-im-leveldb".equals(serverInfo.getServerName())) {
                        // im-level 启动。
                        startState = startImLevelDbServer(targetPage, serverInfo, aroundServerAction, imLevelDBServerAction);
                    } else if (serverInfo.getServerName().contains("ecode-ide") || serverInfo.getServerName().contains("weaver-serverless")) {
                        // docker方式启动服务。
                        startState = startDockerServer(targetPage, serverInfo, containerServerAction, runContainer);
                    }else {
                        startState = startE10Server( targetPage, serverInfo);
                    }
                }else if ("around_server".equals(serverInfo.getServertype()) || "E10_ELK".equals(serverInfo.getServertype())) {
                    //周边服务
                    startState = startAroundServer( targetPage, serverInfo, aroundServerAction);
                }
            } finally {
                try {
                    Date finishTime  = new Date();
                    logger.info("执行启动-server-out-startserver:{},返回：{}", serverInfo.getIpPortServerName(),startState);
                    // Each follow-up step has its own try, so a failure in node access, the
                    // start-time log or the event update does not skip the others; the nested
                    // finally always interrupts the start watchdog.
                    try {
                        startEndExitOperation(serverInfo);
                    } catch (Exception e) {
                        logger.error("流量切入异常",e);
                    }
                    // Runtime is wall-clock milliseconds from before the start command to the end
                    // of the type-specific start, including all waiting loops.
                    long runtime = finishTime.getTime() - startTime.getTime();
                    try {
                        serverStartTimeLogManager.putServerStartTimeLog(serverInfo,startState,startTime,finishTime,runtime);
                    } catch (Exception e) {
                        logger.error("记录启动时间日志异常",e);
                    }
                    try {
                        serverEventManager.putStartServerEvent(serverEvent,serverInfo,startTime,finishTime,runtime);
                    } catch (Exception e) {
                        logger.error("记录服务事件异常",e);
                    }
                }finally {
                    interruptStartWatchDog(serverInfo);
                }
            }
        }finally {
            //移除服务标记
            startingState.remove(serverInfo.getId());
        }
        return startState;
    }

    /**
     * 记录操作日志和事件
     * @param action
     * @param requestBody
     * @param serverInfo
     */
    private static ServerEvent writeOpLogAndEvent(String action,Map<String, Object> requestBody,ServerInfo serverInfo ){
        // Writes a ServerEvent on every call and, depending on the thread's operation log, at most
        // one operation log entry. Action start or stop, case-insensitive, picks the labels; any
        // other action leaves them null.
        String optionDetail = null;
        String optionName = null;
        String serverEventMsg = null;
        String event = null;
        if(StringUtils.equalsIgnoreCase(action,"start")){
            optionDetail = "系统自动启动服务";
            optionName = "startserver.json";
            event = "启动服务";
            serverEventMsg = "启动中";
        }else if(StringUtils.equalsIgnoreCase(action,"stop")){
            optionDetail = "系统自动停止服务";
            optionName = "stopserver.json";
            event = "停止服务";
            serverEventMsg = "停止中";
        }
        OperationLog operationLog = UIController.operationLog.get();
        // The operating user comes from the thread's operation log, or system when there is none;
        // the event starts with the in-progress status text and the current time.
        ServerEvent serverEvent = ServerEvent.builder()
                .serverId(serverInfo.getId())
                .eventTime(new Date())
                .eventType(EventType.START_AND_STOP)
                .operationUser(operationLog==null ? "system" : operationLog.getHandler())
                .info(JSON.toJSONString(ServerEventInfo.ServerStartStopEventInfo.builder().status(serverEventMsg)
                        .operation(event).opStartTime(new Date()).build())).build();
        ServerEventManager.getInstance().insertEvent(serverEvent);
        // Batch operations are not re-logged per server: when the current log's detail is one of
        // these batch names, the event is returned without a new log entry.
        List<String> notReWrite = CollectionUtil.newArrayList("batchReStartserver.json","batchStartserver.json","batchStopserver.json");
        //不需要重复覆盖
        if (operationLog!=null && notReWrite.contains(operationLog.getOperationDetail())) {
            return serverEvent;
        } else if(operationLog == null){
            // No log on this thread gives a new system_operation entry with the local intranet IP,
            // the request body as introduce and the event id.
            operationLog = new OperationLog("system_operation", AppClusterConfig.getInstance().getLOCAL_INTRANET_IP_USE(), optionName, optionDetail, null, "system");
            operationLog.setLogTime(new Date());
            operationLog.setIntroduce(JSON.toJSONString(requestBody));
            operationLog.setEventId(serverEvent.getId());
            OperationLogUtil.getInstance().addLog(operationLog);
        } else if(!StringUtils.equals(operationLog.getOperationName(), optionName)){
            // A log for a different operation is cloned, renamed and linked to the event; its
            // detail gains the start or stop detail after a full-width comma, or takes that detail
            // alone when it had none. A log already named for this action adds nothing.
            OperationLog tmpOperationLog = ObjectUtil.clone(operationLog);
            tmpOperationLog.setLogTime(new Date());
            tmpOperationLog.setOperationName(optionName);
            tmpOperationLog.setOperationDetail(operationLog.getOperationDetail()==null ? optionDetail : operationLog.getOperationDetail()+"，"+optionDetail);
            tmpOperationLog.setIntroduce(JSON.toJSONString(requestBody));
            tmpOperationLog.setEventId(serverEvent.getId());
            OperationLogUtil.getInstance().addLog(tmpOperationLog);
        }
        return serverEvent;
    }

    /**
     * 是否用户操作停止
     * @return
     */
    public boolean isUserOpStop(){
        // True only when the current log is a stop, batch stop or batch restart, its type is
        // server_option or normal, and its detail does not contain the upgrade text 升级; no thread
        // log means false.
        OperationLog operationLog = UIController.operationLog.get();
        if(operationLog == null){
            return false;
        }
        if(StringUtils.equalsIgnoreCase(operationLog.getOperationName(),"stopserver.json")
            || StringUtils.equalsIgnoreCase(operationLog.getOperationName(),"batchStopserver.json")
            || StringUtils.equalsIgnoreCase(operationLog.getOperationName(),"batchReStartserver.json")
        ){
            if(StringUtils.equalsIgnoreCase(operationLog.getOperationType(),"server_option")
                || StringUtils.equalsIgnoreCase(operationLog.getOperationType(),"normal")){
                if(StringUtils.containsIgnoreCase(operationLog.getOperationDetail(),"升级")){
                    return false;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * 启动E10应用服务
     *
     * @param targetPage
     * @param serverInfo
     * @return
     */
    private boolean startE10Server( String targetPage, ServerInfo serverInfo) {
        // Timing fields are kept aside because getStatus returns a reloaded record; they are put
        // back after each reload so sendSocket can compute the elapsed starting time.
        Long startTime = serverInfo.getStartTime();
        Long startAvgRunTime = serverInfo.getStartAvgRunTime();
        serverInfo.setServerstatus(3);
        sendSocket(targetPage, serverInfo);
        // startServer(ServerInfo) only launches the script and waits for a process; the rest of
        // this method waits for the service to become reachable.
        boolean startStatus = startServer( serverInfo);
        logger.info("执行启动-e10_micro-startserver:{},返回：{}", serverInfo.getIpPortServerName(), startStatus);
        if (startStatus) {
            serverInfo = getStatus( serverInfo);
            serverInfo.setStartTime(startTime);
            serverInfo.setStartAvgRunTime(startAvgRunTime);
            // Clears this server's APM agent entry from the AgentStatus cache before waiting.
            startEndOperation(serverInfo);
            File statusFile = new File(serverInfo.getRootdir(), "/WEB-INF/classes/weaver-app-stats.properties");
            // Two waiting strategies: with the app state file present, the state is followed until
            // it leaves starting; without it, reachability is polled directly.
            if (RemoteFileUtil.existsForMachineId(statusFile.getAbsolutePath(),serverInfo.getMachineInfo().getId())) {
                String state = null, pid = null,failedReason = null;
                int i = 0;
                while (true) {
                    // state and pid start as null and are first read inside the loop body, so the
                    // first waitString call sees null values.
                    if (!StartStatusContext.waitString(state, pid,String.valueOf(serverInfo.getPid())) ) {
                        break;
                    }
                    //如果被停止状态，则退出等待
                    if(startWatchDogCache.get(serverInfo.getId())!=null && startWatchDogCache.get(serverInfo.getId()).get()){
                        // A start watchdog interrupted by a stop request ends the start as failed
                        // without further pushes.
                        logger.info("启动过程中停止");
                        return false;
                    }
                    i++;
                    serverInfo.setServerstatus(3);
                    sendSocket(targetPage, serverInfo);
                    state = StartStatusContext.getServerStataByConfig(serverInfo);
                    pid = StartStatusContext.getServerPidByConfig( serverInfo);
                    failedReason = StartStatusContext.getServerReasonByConfig(serverInfo);
                    // Every 20 rounds, at least 10 seconds at 500 ms each, the real status is
                    // checked; a reading of 6 or 1 is checked again after 5 seconds, and only a
                    // repeated 6 or 1 ends the wait.
                    if (i % 20 == 0) {
                        serverInfo = getInstance().getStatus(serverInfo.getId());
                        serverInfo.setStartTime(startTime);
                        serverInfo.setStartAvgRunTime(startAvgRunTime);
                        logger.info("启动服务{}，等待状态：state:{},pid:{},serverStatus:{}", serverInfo.getIpPortServerName(), state, pid,serverInfo.getServerstatus());
                        if (serverInfo.getServerstatus() == 6 || serverInfo.getServerstatus() == 1) {
                            ThreadUtil.sleep(5000);
                            serverInfo = getInstance().getStatus(serverInfo.getId());
                            serverInfo.setStartTime(startTime);
                            serverInfo.setStartAvgRunTime(startAvgRunTime);
                            if (serverInfo.getServerstatus() == 6 || serverInfo.getServerstatus() == 1) {
                                sendSocket(targetPage, serverInfo);
                                break;
                            }
                        }
                    }
                    ThreadUtil.sleep(500);

                }
                logger.info("启动执行end1,appStat,serverInfo:{},state:{},pid:{}", serverInfo.getServerDir() + "_" + serverInfo.getPid(),state,pid);
                serverInfo = getInstance().getStatus(serverInfo.getId());
                serverInfo.setStartTime(startTime);
                serverInfo.setStartAvgRunTime(startAvgRunTime);
                // After the state wait: 6 succeeds, a failed state becomes 7 with its reason
                // stored, a stopped process is stored as a start failure, and anything else enters
                // the reachability wait.
                if (serverInfo.getServerstatus() == 6) {
                    sendSocket(targetPage, serverInfo);
                    return true;
                } else if(Boolean.TRUE.equals(StartStatusContext.isStartFailed(state))){
                    // A failed state is stored as 7, and the start counts as failed.
                    serverInfo.setServerstatus(7);
                    try {
                        // 尝试让其进入 启动失败
                        StartFailedHelper.getInstance().saveStartFailedInfo(serverInfo, failedReason);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    sendSocket(targetPage, serverInfo);
                    return false;
                }else if (serverInfo.getServerstatus() == 1) {
                    // 出现未知停止状态 不在等待直接结束。
                    serverInfo.setServerstatus(1);
                    try {
                        // 尝试让其进入 启动失败
                        StartFailedHelper.getInstance().saveStartFailedInfo(serverInfo, failedReason);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    sendSocket(targetPage, serverInfo);
                    return false;
                } else {
                    // Reachability wait after a successful state: Tomcat on Linux polls 48 times 5
                    // seconds, 4 minutes, others 120 times, 10 minutes; the log reports times * 5
                    // / 60, giving 4 or 10.
                    int times = (PlatformConfigHelper.isTomcat() && SystemUtils.IS_OS_LINUX ? 12 * 4 : 24*5);
                    for (int c = 0; c < times; c++) {
                        ThreadUtil.sleep(5000);
                        serverInfo = getInstance().getStatus(serverInfo.getId());
                        serverInfo.setStartTime(startTime);
                        serverInfo.setStartAvgRunTime(startAvgRunTime);
                        if (serverInfo.getServerstatus() == 6) {
                            sendSocket(targetPage, serverInfo);
                            return true;
                        } else if(serverInfo.getServerstatus() == 1){
                            logger.error("配置文件显示启动成功后，等待访问正常过程进程不存在，退出等待");
                            sendSocket(targetPage, serverInfo);
                            return false;
                        } else {
                            serverInfo.setServerstatus(3);
                            sendSocket(targetPage, serverInfo);
                        }
                    }
                    logger.error("执行启动:{},配置文件显示启动成功后，{}分钟超时无法访问", serverInfo.getIpPortServerName(),times * 5 / 60);
                    serverInfo = getInstance().getStatus(serverInfo.getId());
                    serverInfo.setStartTime(startTime);
                    serverInfo.setStartAvgRunTime(startAvgRunTime);
                    sendSocket(targetPage, serverInfo);
                    return false;
                }
            } else {
                logger.info("启动执行end2,state文件不存在,serverInfo:{}", serverInfo.getServerDir());
                // No state file: polls every 3 seconds, 300 rounds (15 minutes) on Tomcat under
                // Linux, else 600 rounds (30 minutes). The last round keeps the real status
                // instead of forcing 3, so the final push shows it.
                int times = (PlatformConfigHelper.isTomcat() && SystemUtils.IS_OS_LINUX ? 300 : 600);
                for (int i = 0; i < times; i++) {
                    ThreadUtil.sleep(3000);
                    serverInfo = getInstance().getStatus(serverInfo.getId());
                    serverInfo.setStartTime(startTime);
                    serverInfo.setStartAvgRunTime(startAvgRunTime);
                    if (serverInfo.getServerstatus() == 6) {
                        sendSocket(targetPage, serverInfo);
                        return true;
                    } else if (serverInfo.getServerstatus() == 1){
                        sendSocket(targetPage, serverInfo);
                        return false;
                    } else {
                        if(i!=times-1) {
                            serverInfo.setServerstatus(3);
                        }
                        sendSocket(targetPage, serverInfo);
                    }
                }
                sendSocket(targetPage, serverInfo);
                return false;
            }

        } else {
            // Launch failed: the real status is pushed, and the check below returns true only if
            // the service still reads 6.
            serverInfo = getInstance().getStatus(serverInfo.getId());
            serverInfo.setStartTime(startTime);
            serverInfo.setStartAvgRunTime(startAvgRunTime);
            sendSocket(targetPage, serverInfo);
        }
        if (serverInfo.getServerstatus() == 6) {
            sendSocket(targetPage, serverInfo);
            return true;
        }
        return false;
    }

    private ExecutorService initStartWatchDog(String targetPage, ServerInfo serverInfo) {
        // Resets the interrupt flag, then, outside new container deploy, submits a task that
        // pushes a clone as starting every 500 ms until the flag turns true or the executor is
        // shut down, then pushes the real status and resets the flag. The executor is returned in
        // both modes.
        startWatchDogCache.put(serverInfo.getId(), new AtomicBoolean(false));
        ServerInfo[] finalServerInfos = new ServerInfo[]{ObjectUtil.clone(serverInfo)};
        //使用执行器进行启动
        String threadName = String.format(SERVER_START_THREAD_NAME, serverInfo.getIpPortServerName());
        ExecutorService executorService = ExecutorFactory.getSingleDiscardPolicyThreadExecutor(threadName);
        if(ContainerUtil.isNewContainerDeploy()){
            return executorService;
        }
        executorService.execute(() -> {
            Thread.currentThread().setName(threadName);
            ServerInfo finalServerInfo = finalServerInfos[0];
            while (!startWatchDogCache.get(serverInfo.getId()).get() && (!executorService.isShutdown())) {
                finalServerInfo.setServerstatus(3);
                sendSocket(targetPage, finalServerInfo);
                ThreadUtil.sleep(500);
            }
            finalServerInfo = getStatus( finalServerInfo);
            sendSocket(targetPage, finalServerInfo);
            //启动监听线程结束
            startWatchDogCache.put(serverInfo.getId(), new AtomicBoolean(false));
        });
        return executorService;
    }

    /**
     * 启动Docker服务
     *
     * @param targetPage
     * @param serverInfo
     * @param containerServerAction
     * @param runContainer
     * @return
     */
    private boolean startDockerServer( String targetPage,ServerInfo serverInfo, ContainerServerAction containerServerAction, Object runContainer) {
        logger.info("执行启动-dockerserver-startserver:{},runContainer：{}", serverInfo.getIpPortServerName(), runContainer);
        // runContainer is compared by its text, so Integer 1 and String 1 both recreate the
        // container: it is removed and run anew, and both steps must succeed; otherwise a plain
        // start is made. Either way status is polled every 3 seconds up to 60 times: 6 succeeds, 1
        // fails, and a timeout is pushed as 1.
        if (runContainer != null && String.valueOf(runContainer).equals("1")) {
            boolean rm = containerServerAction.rmContainerServer( serverInfo,targetPage);
            boolean run = containerServerAction.runNewContainerServer( serverInfo,targetPage);
            logger.info("执行启动-dockerserver-startserver:{},rm：{},run：{}", serverInfo.getIpPortServerName(), rm, run);
            if (rm && run) {
                serverInfo.setMonitorstatus(1);
                serverInfo.setServerstatus(3);
                sendSocket(targetPage,serverInfo);
                for (int i = 0; i < 60; i++) {
                    ThreadUtil.sleep(3000);
                    serverInfo = containerServerAction.getStatus(serverInfo,targetPage);
                    if (serverInfo.getServerstatus() == 6) {
                        sendSocket(targetPage, serverInfo);
                        return true;
                    } else if (serverInfo.getServerstatus() == 1) {
                        sendSocket(targetPage, serverInfo);
                        return false;
                    }
                }
            }
            serverInfo.setServerstatus(1);
            sendSocket(targetPage, serverInfo);
            return false;
        } else {
            boolean startStatus = containerServerAction.startServer(serverInfo,targetPage);
            logger.info("执行启动-dockerserver-startserver:{},返回：{}", serverInfo.getIpPortServerName(), startStatus);
            if (startStatus) {
                serverInfo.setMonitorstatus(1);
                serverInfo.setServerstatus(3);
                sendSocket(targetPage, serverInfo);
                for (int i = 0; i < 60; i++) {
                    ThreadUtil.sleep(3000);
                    serverInfo = containerServerAction.getStatus(serverInfo,targetPage);
                    if (serverInfo.getServerstatus() == 6) {
                        sendSocket(targetPage, serverInfo);
                        return true;
                    } else if (serverInfo.getServerstatus() == 1) {
                        sendSocket(targetPage, serverInfo);
                        return false;
                    }
                }
            }
            serverInfo.setServerstatus(1);
            sendSocket(targetPage, serverInfo);
            return false;
        }
    }

    /**
     * 启动IM_leveldb 服务
     *
     * @param targetPage
     * @param serverInfo
     * @param imLevelDBServerAction
     * @return
     */
    private boolean startImLevelDbServer( String targetPage, ServerInfo serverInfo, AroundServerAction aroundServerAction, ImLevelDBServerAction imLevelDBServerAction) {
        // Started through AroundServerAction, then polled through the leveldb status check every 3
        // seconds for up to 3 minutes; a failed launch or a timeout is pushed as 1.
        boolean startStatus = aroundServerAction.startServer(serverInfo,targetPage);
        logger.info("执行启动IM-LEVELDB-startserver:{},返回：{}", serverInfo.getIpPortServerName(), startStatus);
        if (startStatus) {
            serverInfo.setMonitorstatus(1);
            serverInfo.setServerstatus(3);
            sendSocket(targetPage, serverInfo);
            for (int i = 0; i < 60; i++) {
                ThreadUtil.sleep(3000);
                serverInfo = imLevelDBServerAction.getStatus( serverInfo,targetPage);
                if (serverInfo.getServerstatus() == 6) {
                    sendSocket(targetPage, serverInfo);
                    return true;
                } else if (serverInfo.getServerstatus() == 1) {
                    sendSocket(targetPage, serverInfo);
                    return false;
                }
            }
        }
        serverInfo.setServerstatus(1);
        sendSocket(targetPage, serverInfo);
        return false;
    }

    /**
     * 启动服务--im服务
     *
     * @param targetPage
     * @param serverInfo
     * @param aroundServerAction
     * @param imServerAction
     * @return
     */
    private boolean startImServer( String targetPage, ServerInfo serverInfo, AroundServerAction aroundServerAction, ImServerAction imServerAction) {
        File startFile = null;
        // 新版im支持 /NOBREAK 指令，但旧版im脚本无法区分版本，所以在启动时修正脚本
        if (SystemUtils.IS_OS_LINUX) {
            // The script name comes from AroundServerAction.properties under
            // <serverName>.startShell on Linux, or <serverName>.startShell.win elsewhere, relative
            // to the server directory.
            startFile = new File(serverInfo.getServerDir(), (String) AroundServerAction.properties.get(serverInfo.getServerName() + ".startShell"));
        } else {
            startFile = new File(String.valueOf(serverInfo.getServerDir()), String.valueOf(AroundServerAction.properties.get(serverInfo.getServerName() + ".startShell.win")));
            // windows下修正im启动脚本，由开关控制
            if(serverInfo.getServerName().equals("weaver-im") && SystemUtils.IS_OS_WINDOWS && (SystemSetting.getRealProperty("modifyImScript","1").equals("1")) ){
                // Only for weaver-im on Windows with the modifyImScript setting at 1, the default:
                // a missing script throws a RuntimeException that ends the whole start.
                if(!RemoteFileUtil.existsForMachineId(startFile.getAbsolutePath(),serverInfo.getMachineInfo().getId())){
                    throw new RuntimeException(serverInfo.getIpPortServerName()+"启动脚本不存在");
                }
                String startContent = RemoteFileUtil.read(startFile.getAbsolutePath(),serverInfo.getMachineInfo().getId());
                // Rewrites waits for the Windows batch interpreter: timeout /T 5 /NOBREAK becomes
                // timeout /t 5 > nul. Every /T in the file becomes /t, not only timeout switches.
                if(startContent!=null && ( startContent.contains("/NOBREAK")|| startContent.contains("/T"))){
                    startContent = startContent.replace("/NOBREAK","> nul").replace("/T","/t");
                    RemoteFileUtil.writeToFile(startFile.getAbsolutePath(),startContent,serverInfo.getMachineInfo().getId());
                }
                // Every occurrence of pause is removed from the already rewritten content, so the
                // script may be written twice.
                if(startContent != null && startContent.contains("pause")){
                    startContent = startContent.replace("pause","").replace("pause;","");
                    RemoteFileUtil.writeToFile(startFile.getAbsolutePath(),startContent,serverInfo.getMachineInfo().getId());
                }

                // 进入其所有的子服务 包括_im_tm 、proxy 等 需要操作这些子服务下的
                List<String> childFileNames = RemoteFileUtil.fileList(serverInfo.getServerDir(),serverInfo.getMachineInfo().getId());
                // Each entry of the server directory is treated as a possible child service; its
                // start.bat, when present, gets the same /NOBREAK and /T rewrite but keeps any
                // pause.
                if(childFileNames!=null) {
                    String serverDir = serverInfo.getServerDir();
                    List<String> childStartBats = childFileNames.stream().map(fileName -> new File(serverDir + File.separator + fileName, "start.bat").getAbsolutePath()).collect(Collectors.toList());
                    for(String childStartBat: childStartBats){
                        if(RemoteFileUtil.existsForMachineId(childStartBat,serverInfo.getMachineInfo().getId())){
                            String childStartContent = RemoteFileUtil.read(childStartBat,serverInfo.getMachineInfo().getId());
                           if(childStartContent!=null && (childStartContent.contains("/NOBREAK") || childStartContent.contains("/T"))){
                               childStartContent = childStartContent.replace("/NOBREAK","> nul").replace("/T","/t");
                               RemoteFileUtil.writeToFile(childStartBat,childStartContent,serverInfo.getMachineInfo().getId());
                           }
                        }

                    }
                }

            }
        }


        // The resolved script path is passed explicitly, then status is polled every 3 seconds for
        // up to 3 minutes, as for the other im-type starts.
        boolean startStatus = aroundServerAction.startServer(serverInfo,targetPage,startFile.getAbsolutePath());
        logger.info("执行启动IM-startserver:{},启动脚本：{},返回：{}", serverInfo.getIpPortServerName(), startFile.getAbsolutePath(), startStatus);
        if (startStatus) {
            serverInfo.setMonitorstatus(1);
            serverInfo.setServerstatus(3);
            sendSocket(targetPage, serverInfo);
            for (int i = 0; i < 60; i++) {
                ThreadUtil.sleep(3000);
                serverInfo = imServerAction.getStatus( serverInfo,targetPage);
                if (serverInfo.getServerstatus() == 6) {
                    sendSocket(targetPage, serverInfo);
                    return true;
                } else if (serverInfo.getServerstatus() == 1) {
                    sendSocket(targetPage, serverInfo);
                    return false;
                }
            }
        }
        serverInfo.setServerstatus(1);
        sendSocket(targetPage, serverInfo);
        return false;
    }

    /**
     * 启动周边服务
     *
     * @param targetPage
     * @param serverInfo
     * @param aroundServerAction
     * @return
     */
    private boolean startAroundServer( String targetPage, ServerInfo serverInfo, AroundServerAction aroundServerAction) {
        // Status 3 is set before the agent directory is removed and the start issued; a null start
        // result means the agent could not be reached.
        serverInfo.setServerstatus(3);
        AroundServerRepairRule.deleteWeaverAgentDir(serverInfo);
        Boolean start = aroundServerAction.startServer( serverInfo,targetPage);
        logger.info("执行启动-aroundserver0-startserver:{},返回：{}", serverInfo.getIpPortServerName(), start);
        sendSocket(targetPage, serverInfo);
        if (start==null) {
            serverInfo.setMonitorstatus(0);//1或0，如果有输出或脚本路径存在，为1，无值且脚本路径不存在则为0
            sendSocket(targetPage, serverInfo);
            return false;
        }
        serverInfo.setMonitorstatus(1);
        // An accepted start: one status read, with a 1 second retry when it reads 1. A retry
        // result other than 6 or 1, or a first reading other than 1, continues to the access loop:
        // up to 30 checks 1 second apart, ending as 6 when reachable or 5 when not.
        if (start) {
            serverInfo = aroundServerAction.getStatus( serverInfo,targetPage);
            //当监控速度快时，有可能在程序还未启动时检测到未启动状态，此处进行延迟后的等值判断解决该问题
            if (serverInfo.getServerstatus().equals(1)) {
                ThreadUtil.sleep(1000);
                serverInfo = aroundServerAction.getStatus( serverInfo,targetPage);
                if (serverInfo.getServerstatus() == 6) {
                    sendSocket(targetPage, serverInfo);
                    return true;
                } else if (serverInfo.getServerstatus() == 1) {
                    sendSocket(targetPage, serverInfo);
                    return false;
                }
            }
            boolean accessStatus = false;
            for (int i = 0; i < 30; i++) {
                serverInfo.setServerstatus(3);
                sendSocket(targetPage, serverInfo);
                accessStatus = AroundServerAction.getInstance().getAccess(serverInfo,targetPage);
                if (accessStatus) {
                    break;
                }
                ThreadUtil.sleep(1000);
            }
            if (accessStatus) {
                serverInfo.setServerstatus(6);
            } else {
                serverInfo.setServerstatus(5);
            }
            sendSocket(targetPage, serverInfo);
            return accessStatus;
        }
        // A false start result returns false; the last push showed status 3.
        return false;
    }

    /**
     * 批量启动服务
     *
     * @param requestBody
     * @return
     */
    public boolean batchStartserver(Map<String, Object> requestBody) {
        // Like batchStopserver, it expects a thread operation log, renames it
        // batchStartserver.json when different and adds it. Starts are submitted asynchronously
        // and not joined here, so the call can return while starts still run; only the container
        // branch below keeps checking, for about 20 seconds.
        OperationLog operationLog = UIController.operationLog.get();
        if(!operationLog.getOperationName().equals("batchStartserver.json")){
            operationLog.setOperationName("batchStartserver.json");
            operationLog.setLogTime(new Date());
            operationLog.setOperationTime(new Date());
            operationLog.setIntroduce(JSON.toJSONString(requestBody));
            OperationLogUtil.getInstance().addLog(operationLog);
        }else{
            OperationLogUtil.getInstance().addLog(operationLog);
        }
        String serverIds = requestBody.get("serverIds") + "";
        String targetPage = requestBody.get("targetPage") + "";
        List<CompletableFuture<Object>> result = new ArrayList<>();
        Map<String, List<ServerInfo>> serverNameMaps = new HashMap<>();
        List<String> serverNames = new ArrayList<>();
        List<ServerDeployVO> serverDeployVOList = new ArrayList<>();
        if(ContainerUtil.isNewContainerDeploy()){
            List<String> serverIdList = new ArrayList<>(Arrays.asList(serverIds.split(",")));
            // Container deploy groups the selected records by server name to show per-deployment
            // node counts: 3 selected nodes of one server name show a starting message for 3 nodes
            // on that deployment.
            serverNameMaps = ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos().stream().filter(serverInfo -> serverIdList.contains(serverInfo.getId())).collect(Collectors.groupingBy(ServerInfo::getServerName));
            // 查询虚机列表，重复的去重
            serverNames = new ArrayList<>(serverNameMaps.keySet());
            serverDeployVOList = ContainerEnvService.getVmDeploymentList(serverNames);
            for(ServerDeployVO serverDeployVO : serverDeployVOList){
                serverDeployVO.setHealth(ContainerHealthVO.newHealth("正在启动"+serverNameMaps.get(serverDeployVO.getServerName()).size()+"个节点"));
                ContainerEnvService.sendSocket("ContainerDeployment_*", serverDeployVO);
            }
        }
        // Standalone mode orders E10 before weaver-intunifyauth-backserver: when both are
        // selected, E10 starts go into result, other servers start in a separate list, and
        // backserver starts wait for the E10 futures. If either group is absent, every id starts
        // in one batch.
        if(NacosService.isStandAlone()){
            // Every id must resolve to a record; an unknown id makes get(0) throw before any start
            // is submitted.
            List<ServerInfo> serverInfos = Arrays.stream(serverIds.split(",")).map(id -> ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID(id).get(0)).collect(Collectors.toList());
            List<ServerInfo> e10ServerInfos = serverInfos.stream().filter(serverInfo -> serverInfo.getServerName().equals("E10")).collect(Collectors.toList());
            List<ServerInfo> backserverServerInfos = serverInfos.stream().filter(serverInfo -> serverInfo.getServerName().equals("weaver-intunifyauth-backserver")).collect(Collectors.toList());
            List<ServerInfo> otherServerInfos = serverInfos.stream().filter(serverInfo -> !serverInfo.getServerName().equals("weaver-intunifyauth-backserver") && !serverInfo.getServerName().equals("E10")).collect(Collectors.toList());
            if(e10ServerInfos.isEmpty()||backserverServerInfos.isEmpty()){
                batchStartServer(Arrays.asList(serverIds.split(",")), targetPage, result);
            }else {
                batchStartServer(e10ServerInfos.stream().map(ServerInfo::getId).collect(Collectors.toList()), targetPage, result);
                batchStartServer(otherServerInfos.stream().map(ServerInfo::getId).collect(Collectors.toList()), targetPage, new ArrayList<>());
                batchStartBackServer(targetPage, result, backserverServerInfos);
            }
        }else{
            batchStartServer(Arrays.asList(serverIds.split(",")), targetPage, result);
        }

        if(ContainerUtil.isNewContainerDeploy()){
            // Up to 10 rounds 2 seconds apart: each deployment's selected nodes are re-read; when
            // a deployment has no node in 3 or 5, its health is checked and the method returns
            // true, otherwise a starting message is pushed.
            for(int i =0;i<10;i++){
                ThreadUtil.sleep(2000);
                for(ServerDeployVO serverDeployVO : serverDeployVOList){
                    List<ServerInfo> servers = serverNameMaps.get(serverDeployVO.getServerName());
                    List<ServerInfo> realStatusServers = servers.stream().map(serverInfo -> getInstance().getStatus(serverInfo)).collect(Collectors.toList());
                    List<ServerInfo> startingServers = realStatusServers.stream().filter(serverInfo -> serverInfo.getServerstatus()==3||serverInfo.getServerstatus()==5).collect(Collectors.toList());
                    if(startingServers.size()==0){
                        ContainerEnvService.getInstance().checkVmHealth("ContainerDeployment_*",serverDeployVO);
                        return true;
                    }else{
                        serverDeployVO.setHealth(ContainerHealthVO.newHealth("正在启动"+servers.size()+"个节点"));
                        ContainerEnvService.sendSocket("ContainerDeployment_*", serverDeployVO);
                    }
                }
            }
        }
        return true;
    }

    private void batchStartBackServer(String targetPage, List<CompletableFuture<Object>> result, List<ServerInfo> backserverServerInfos) {
        // Each backserver waits in its own task on a pool under a name separate from the start
        // pool. It loops while any future in result is unfinished or returned something other than
        // 1, pushing status 101 with a waiting message every second, then starts the backserver
        // only when checkOneE10Started finds an E10 at status 6.
        ExecutorService executorService = ExecutorFactory.getFixedThreadPool("batchOpBackServerServerStatus", Integer.parseInt(MonitorSettingManager.getInstance().getSetting(MonitorSettingManager.MonitorSettingsName.START_BATCH_MAX_NUM, "50")));
        for(ServerInfo serverInfo : backserverServerInfos){
            CompletableFuture.supplyAsync(() -> {
                try {
                    // batchStartServer futures always complete with 1, even after an error, so the
                    // loop ends once every E10 start has finished; a get failure is wrapped,
                    // caught by the outer catch, and ends this task without starting. These tasks
                    // are not added to result, so nothing waits on them.
                    while (!result.stream().allMatch((future) -> {
                        try {
                            return future.isDone() && future.get().equals("1");
                        } catch (InterruptedException | ExecutionException e) {
                            throw new RuntimeException(e);
                        }
                    })) {
                        Thread.sleep(1000L);
                        serverInfo.setServerstatus(101);
                        serverInfo.setShowStatus("正在等待E10启动，E10启动完成后将启动此服务");
                        sendSocket(targetPage, serverInfo);
                    }
                    // A null targetPage means these E10 checks spawn no watchers.
                    if (checkOneE10Started(null)) {
                        Map<String, Object> rq = new HashMap<>();
                        rq.put("targetPage", targetPage);
                        rq.put("id", serverInfo.getId());
                        startServer(rq);
                    }
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
                return null;
            }, executorService);
        }
    }

    private void batchStartServer(List<String> serverIds, String targetPage, List<CompletableFuture<Object>> result) {
        // Submits one start per id to the batch pool and appends each future to result; a caller
        // that does not need to wait passes a throwaway list.
        ExecutorService executorService = ExecutorFactory.getFixedThreadPool("batchOpServerStatus",Integer.parseInt(MonitorSettingManager.getInstance().getSetting(MonitorSettingManager.MonitorSettingsName.START_BATCH_MAX_NUM,"50")));
        for (String serverId : serverIds) {
            CompletableFuture<Object> objectCompletableFuture = CompletableFuture.supplyAsync(() -> {
                try {
                    Map<String, Object> rq = new HashMap<>();
                    rq.put("targetPage", targetPage);
                    rq.put("id", serverId);
                    startServer(rq);
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
                // 1 is the completion marker batchStartBackServer checks, returned whatever the
                // start result was.
                return "1";
            }, executorService);

            result.add(objectCompletableFuture);
        }
    }

    /**
     * 批量重启服务
     *
     * @param requestBody
     * @return
     */
    public boolean batchReStartserver(Map<String, Object> requestBody) {
        // Stops first and starts second; batchStopserver joins all stop tasks before returning, so
        // no start overlaps a stop from this batch. The thread operation log ends up named
        // batchStartserver.json, and both batch methods add it.
        batchStopserver(requestBody);
        batchStartserver(requestBody);
        return true;
    }

    /**
     * 启动前操作
     *
     * @param serverInfo
     * @param targetPage
     */
    private void startBeforeOperation(ServerInfo serverInfo, String targetPage) {
        // Pre-start hook run before the duplicate-start guard. A BaseException from any step marks
        // the start as failed (7) and is rethrown; other exceptions are printed and the start
        // continues.
        try {
            // 重启服务前先进行二开操作
            try{
                // Loads SecondevService from the latest rule-ui rule class loader and calls its
                // static beforeRestartSecondv with this record; any failure is logged and does not
                // stop the start.
                Class<?> secondevServerice =  RuleRecorder.getInstance().getLatestRule("rule-ui").getRuleClassloader().loadClass("weaver.monitor.rule.common.ui.services.secondev.SecondevService");
                Method method = secondevServerice.getMethod("beforeRestartSecondv", ServerInfo.class);
                method.invoke(null, serverInfo);
            } catch (Exception e) {
                logger.info(">>>> 启动服务前二开升级文件覆盖异常，请联系张三");
                e.printStackTrace();
            }
            // 先执行二开升级的 在进行启动脚本的写入。
            if (serverInfo.getServertype().equals("E10_MICRO") && (!serverInfo.getServerName().contains("weaver-im")) && (!serverInfo.getServerName().contains("ecode-ide")) && (!serverInfo.getServerName().contains("weaver-serverless"))&& (!serverInfo.getServerName().contains("gateway"))) {
                // For E10_MICRO servers whose names contain none of weaver-im, ecode-ide,
                // weaver-serverless or gateway: charset, config repair, around-server checks, the
                // license check when isXC is true, and the script permission check run in this
                // order; clearMark runs after them even when one throws.
                try {
                    // 写入 字符集设置
                    ServerStartScriptOpHelper.writeCharSet(serverInfo);
                    //修复服务配置
                    RepairServerConfigHelper.repairServerConfig(serverInfo);
                    //服务启动检查 周边服务状态
                    CheckAroundServerStatusHelper.aroundServerCheck(serverInfo);
                    //检测xc证书
                    if(PlatformConfigHelper.isXC()){
                        CheckXCLicenseHelper.checkXCLicense(serverInfo.getMachineInfo().getIp());
                    }
                    // Throws BaseException when the start script cannot be executed, which the
                    // catch below turns into status 7.
                    checkStartScriptPermission(serverInfo);
                } finally {
                    ClusterEnvElegantShutdownAction.clearMark(serverInfo);
                }
            } else if (serverInfo.getServerName().equals("weaver-im")) {
                //启动 im之前 做一次 修改 im下的默认配置。 再进行启动
                ImLevelDBServerAction.checkImLevelDbNode(serverInfo);
            } else if (serverInfo.getServerName().equals("weaver-im-leveldb")) {
                //修正im用的启动脚本
                ImLevelDBServerAction.checkImLevelDbScript(serverInfo);
            }  else if (serverInfo.getServerName().equals("weaver-serverless")) {
                // 启动服务之前 检查 serverless linux下 docker服务
                if(SystemSetting.getRealProperty("start.server.serverless.check.docker","1").equals("1") && SystemUtils.IS_OS_LINUX){
                    // serverless on Linux with the docker check setting at 1, the default: the
                    // systemd unit, default name weaver-docker, is queried on the server's machine
                    // and started when the status text is non-empty and lacks active (running).
                    // Empty output starts nothing.
                    String dockerSystemName = SystemSetting.getRealProperty("start.server.serverless.check.docker.name","weaver-docker");
                    String statusRs = RemoteShellUtils.executeCommand("sudo systemctl status " + dockerSystemName, "docker status", 60000L , serverInfo.getMachineInfo().getId());
                    logger.info("docker status:{}", statusRs);
                    if (!StringUtils.isEmpty(statusRs)  && !statusRs.contains("active (running)")){
                        String startRs = RemoteShellUtils.executeCommand("sudo systemctl start " + dockerSystemName, "docker start", 60000L, serverInfo.getMachineInfo().getId());
                        logger.info("docker start:{}", startRs);
                    }
                }
            }   else if (serverInfo.getServerName().contains("weaver-im")) {
                // Remaining names containing weaver-im reach this branch, since exact weaver-im
                // and weaver-im-leveldb were handled above; updateLeveldb is invoked reflectively
                // from the rule-ui class loader, and failures are only logged.
                try {
                    Class<?> classInstance =  RuleRecorder.getInstance().getLatestRule("rule-ui").getRuleClassloader().loadClass("weaver.monitor.rule.common.ui.imservice.service.ImConfigService");
                    Method method=classInstance.getMethod("updateLeveldb");
                    Object result = method.invoke(null);
                    logger.info("启动{}，执行updateLeveldb返回结果：{}", serverInfo.getIpPortServerName(),result);
                } catch (Exception e) {
                    logger.error("执行updateLeveldb错误", e);
                }
            }
        } catch (BaseException e) {
            // A blank error owner gets a default value before the exception is shown.
            if (StringUtils.isBlank(e.getErrName())) {
                e.setErrName("系统架构部-李四");
            }
            // The message gets the 启动失败！ prefix unless it already starts with 启动失败; the permission
            // message from checkStartScriptPermission already does and is kept. The stored failure
            // reason is always prefixed.
            if(!e.getMessage().startsWith("启动失败")){
                e.setMessage("启动失败！" + e.getMessage());
            }
            serverInfo.setServerstatus(7);
            try {
                StartFailedHelper.getInstance().saveStartFailedInfo(serverInfo,"启动失败！" + e.getMessage());
            }catch (Exception e1) {
                e1.printStackTrace();
            }
            sendSocket(targetPage, serverInfo);
            logger.error(e);
            // Rethrown so startServer stops before setting its starting flag.
            throw e;
        } catch (Exception e) {
            // Any other exception is printed and the start continues.
            e.printStackTrace();
        }
    }

    /**
     * 判断脚本是否有执行权限
     * @param serverInfo
     */
    private static void checkStartScriptPermission(ServerInfo serverInfo){
        // A null start script skips the check; otherwise canExecute is asked on the server's
        // machine, and a false answer becomes BaseException 500 naming the absolute script path.
        if(serverInfo.getStartServerSh() == null){
            return;
        }
        if(!RemoteFileUtil.canExecute(serverInfo.getMachineInfo().getId(),serverInfo.getStartServerSh())){
            throw new BaseException("500", "启动失败,脚本" + new File(serverInfo.getStartServerSh()).getAbsolutePath() + "没有执行权限！", "");
        }
    }

    /**
     * 获取启动开始或结束后需要执行的对应操作
     *
     * @param serverInfo 对应的服务
     */
    private void startEndOperation(ServerInfo serverInfo) {
        // Removes apmAgent_<serverId> from the AgentStatus cache map and stores the cache again.
        // Nothing is written when the map is absent or has no such key; any Throwable is ignored.
        try {
            MonitorCacheManager monitorCacheManager = MonitorCacheManager.getInstance();
            CacheManagerEntity cache = monitorCacheManager.getCacheByKey("AgentStatus");
            if (cache == null) {
                cache = new CacheManagerEntity(null);
            }
            Map<String, Boolean> agentStatus = (Map<String, Boolean>) cache.getDatas();
            if (agentStatus == null) {
                return;
            }
            if (agentStatus.get("apmAgent_" + serverInfo.getId()) != null) {
                agentStatus.remove("apmAgent_" + serverInfo.getId());
            } else {
                return;
            }
            cache.setDatas(agentStatus);
            monitorCacheManager.putCache("AgentStatus", cache);
        } catch (Throwable e) {
        }
    }

    /**
     * 启动服务
     *
     * @param serverInfo
     * @return
     */
    public boolean startServer( ServerInfo serverInfo) {
        //如果作为替补节点，采用探针服务启动服务操作
        if (MachineInfoManager.getInstance().isMasterMonitor(serverInfo.getMachineInfo().getId())) {
            // Master monitor only: local script start. Defaults match stopServer:
            // <serverDir>/script/start.sh on non-Tomcat platforms, <serverDir>/start.sh for Tomcat
            // gateways on Linux, and on Linux a missing script falls back to <serverDir>/start.sh
            // or <serverDir>/script/start.sh, then <serverDir>/bin/startup.sh.
            if (serverInfo.getStartServerSh() == null && !PlatformConfigHelper.isTomcat()) {
                serverInfo.setStartServerSh(serverInfo.getServerDir() + File.separator + "script" + File.separator + "start.sh");
            }
            if (serverInfo.getStartServerShDir() == null && !PlatformConfigHelper.isTomcat()) {
                serverInfo.setStartServerShDir(serverInfo.getServerDir() + File.separator + "script");
            }
            if(PlatformConfigHelper.isTomcat() && SystemUtils.IS_OS_LINUX){
                if(serverInfo.getServerName().contains("gateway")) {
                    serverInfo.setStartServerShDir(serverInfo.getServerDir());
                    serverInfo.setStartServerSh(serverInfo.getServerDir() + File.separator  + "start.sh" );
                }
            }
            File script = new File(serverInfo.getStartServerSh());
            if (SystemUtils.IS_OS_LINUX) {
                if (!script.exists()) {
                    if (script.getParentFile().getName().equals("script")) {
                        File noScript = new File(serverInfo.getServerDir() + File.separator + "start.sh");
                        if (noScript.exists()) {
                            script = noScript;
                        } else {
                            File startup = new File(serverInfo.getServerDir(), "/bin/startup.sh");
                            if (startup.exists()) {
                                script = startup;
                            }
                        }

                    } else {
                        File inScript = new File(serverInfo.getServerDir() + File.separator + "script" + File.separator + "start.sh");
                        if (inScript.exists()) {
                            script = inScript;
                        } else {
                            File startup = new File(serverInfo.getServerDir(), "/bin/startup.sh");
                            if (startup.exists()) {
                                script = startup;
                            }
                        }
                    }
                }
                serverInfo.setStartServerShDir(script.getParentFile().getAbsolutePath());
                serverInfo.setStartServerSh(script.getAbsolutePath());
            }
            // A missing script is stored as the start failure reason and the launch returns false.
            if (!script.exists()) {
                String err = "doReadScriptLinuxShell error! script:" + serverInfo.getStartServerSh() + " not exists!!!";
                logger.error(err);
                StartFailedHelper.getInstance().saveStartFailedInfo(serverInfo,"启动脚本" + serverInfo.getStartServerSh() + "不存在！");
                return false;
            }
            try {
                // Stale CATALINA_PID handling: a pid with no live process deletes the file; a live
                // process whose command line contains this server directory means the server
                // already runs and the launch returns false; a live process of something else also
                // deletes the file. Errors here are logged and the launch proceeds.
                File catalinaPidFile = new File(serverInfo.getServerDir(), "bin/CATALINA_PID");
                if (catalinaPidFile.exists()) {
                    String pid = FileUtil.readString(catalinaPidFile, StandardCharsets.UTF_8);
                    if(StringUtils.isNotBlank(pid)){
                        OSProcess process = OshiScanHelper.getRealProcessByPid(Integer.parseInt(StringUtils.trim(pid)));
                        if(process == null){
                            if(!catalinaPidFile.delete()) {
                                logger.error("catalinaPid文件中的进程pid:{}进程不存在，无法删除catalinaPid文件{}",pid,catalinaPidFile.getAbsolutePath());
                            }else {
                                logger.info("catalinaPid文件中的进程pid:{}进程不存在，已删除catalinaPid文件{}",pid,catalinaPidFile.getAbsolutePath());
                            }
                        }else{
                            if(process.getCommandLine().contains(new File(serverInfo.getServerDir()).getAbsolutePath())){
                                logger.info("catalinaPid文件中的进程pid:{}进程commandline:{}已存在，无法启动服务{}",pid,process.getCommandLine(),serverInfo.getIpPortServerName());
                                return false;
                            }
                            if(!catalinaPidFile.delete()) {
                                logger.error("catalinaPid文件中的进程pid:{}进程路径:{}，非自身服务，无法删除catalinaPid文件{}",pid,process.getPath(),serverInfo.getIpPortServerName());
                            }else {
                                logger.error("catalinaPid文件中的进程pid:{}进程路径:{}，非自身服务，已删除catalinaPid文件{}",pid,process.getPath(),serverInfo.getIpPortServerName());
                            }
                        }
                    }
                }
            } catch (Exception e) {
                logger.error("启动前删除CATALINA_PID异常:",e);
            }
            logger.info("执行启动服务{}命令：{}",serverInfo.getIpPortServerName(),script.getAbsolutePath());
            String shellRs = null;
            if (SystemUtils.IS_OS_LINUX) {
                //特殊处理，BES环境服务启动
                if(PlatformConfigHelper.isServicesBes955()){
                    // isServicesBes955 runs the script through XcShellUtils after unsetting
                    // BES_BASE, BES_ROOT, JAVA_OPTS and LD_LIBRARY_PATH; isServicesBes only unsets
                    // LD_LIBRARY_PATH; other Linux platforms use UtilShell with a one minute
                    // limit.
                    shellRs = XcShellUtils.doLinuxShell("unset BES_BASE;unset BES_ROOT;unset JAVA_OPTS;unset LD_LIBRARY_PATH; sh "+serverInfo.getStartServerSh()).getResult();
                }
                else if (PlatformConfigHelper.isServicesBes()) {
                    shellRs = XcShellUtils.doLinuxShell("unset LD_LIBRARY_PATH; sh "+serverInfo.getStartServerSh()).getResult();
                } else {
                    shellRs = UtilShell.getInstance().doLinuxShell(script.getAbsolutePath(), new File(serverInfo.getStartServerShDir()), "", 60 * 1000L, "start server");
                }
                logger.info("执行启动服务{}命令：{},结果：{}",serverInfo.getIpPortServerName(),script.getAbsolutePath(),shellRs);
            } else {
                // Windows launches without waiting, so no shell output is available for the
                // failure reason.
                UtilShell.getInstance().doWindowsBatNoWait(script.getAbsolutePath());
            }
            // Waits for a process, not for reachability: up to 20 checks 2 seconds apart (40
            // seconds), or 60 checks (2 minutes) for E10 on Windows. Status 3, 5 or 6 counts as
            // launched.
            int n = 20;
            if (serverInfo.getServerName().equals("E10") && SystemUtils.IS_OS_WINDOWS) {
                n = 60;
            }
            for (int i = 0; i < n; i++) {
                serverInfo = getStatus( serverInfo);
                logger.info("执行启动服务{}检查状态{}",serverInfo.getIpPortServerName()+serverInfo.getServerDir(),serverInfo.getServerstatus());
                if (serverInfo.getServerstatus() == 3 ||
                        serverInfo.getServerstatus() == 6 ||
                        serverInfo.getServerstatus() == 5) {
                    return true;
                }
                ThreadUtil.sleep(2000);
            }
            // The failure reason includes the script path and, when there was any, the shell
            // output.
            StartFailedHelper.getInstance().saveStartFailedInfo(serverInfo,"启动服务进程创建失败！\n脚本路径："+serverInfo.getStartServerSh() + (shellRs!=null?"\n执行结果："+shellRs:"") );
            logger.info("执行启动服务进程创建失败{}",serverInfo.getIpPortServerName());
            return false;
        }
        // Non-master nodes start through the robot agent.
        return RobotServerAction.getInstance().startServer( serverInfo);
    }

    /**
     * 重启服务服务 - 给其他项目用，注意入参
     *
     * @param serverInfo   服务信息
     * @param restartCount 重启次数
     */
    public void reStartServer(ServerInfo serverInfo, int restartCount) {
        // Makes restartCount + 1 attempts: restartCount 2 allows 3. Each attempt stops, starts and
        // then polls reachability every 3 seconds up to 30 times (90 seconds), returning on the
        // first success. No event, operation log or duplicate-start flag is involved, and an
        // exception moves on to the next attempt.
        for (int i = 0; i < restartCount + 1; i++) {
            if (i != 0) {
                logger.info("重启服务中,服务重启异常,第{}次重新尝试,{}",i,serverInfo.getIpPortServerName());
            }
            try {
                if (stopServer( serverInfo)) {
                    logger.info("重启服务中,服务已停止  {}",serverInfo.getIpPortServerName());
                    if (startServer( serverInfo)) {
                        logger.info("重启服务中,服务进程已创建,正在检测访问状态  {}",serverInfo.getIpPortServerName());
                        for (int j = 0; j < 30; j++) {
                            boolean accessStatus = getInstance().getAccess( serverInfo);
                            if (accessStatus) {
                                logger.info("重启服务中,服务已启动完成,访问正常  {}",serverInfo.getIpPortServerName());
                                return;
                            }
                            ThreadUtil.sleep(3000);
                        }
                    }
                }
            } catch (Exception e) {

            }
        }
    }

    /**
     * 获取容器节点数量
     *
     * @param serverName
     * @return
     */
    public Integer getContainerNodeNum(String serverName) {
        String podNameTemp;
        // E10 maps to the pod name weaver-e10; the filter then drops pods of other services
        // sharing the prefix: front, log and proxy pods for weaver-e10, leveldb pods for
        // weaver-im. The count is the size of the filtered list.
        if (serverName.equals("E10")) {
            podNameTemp = "weaver-e10";
        } else {
            podNameTemp = serverName;
        }
        return K8s.K8S_COMMON_TOOLS.getPodInfos(podNameTemp, 10000L, (line) -> {
            if (podNameTemp.equals("weaver-im")) {
                return !line.contains("weaver-im-leveldb");
            } else if (podNameTemp.equals("weaver-e10")) {
                return (!line.contains("weaver-e10-front-")) && (!line.contains("weaver-e10-log-")) && (!line.contains("weaver-e10-proxy-"));
            } else {
                return true;
            }
        }).size();
    }

    /**
     * 删除服务，最简单的操作是将服务由激活状态改为非激活状态
     *
     * @param serverId 待删除的服务ID
     * @return true:重置成功，false: 重置失败
     */
    public Object deleteServer(String serverId) {
        ServerInfo serverInfo = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID(serverId).get(0);
        // redis and rabbitmq cannot be deleted and raise BaseException 97001. Others are
        // soft-deleted: in new container deploy every server_machine row with the same server
        // name, otherwise the row with this id; when no row changes, server_info is disabled
        // instead.
        if(!serverInfo.getServerName().equals("redis") && !serverInfo.getServerName().equals("rabbitmq")) {
            boolean dbDel = false;
            if(ContainerUtil.isNewContainerDeploy()){
                dbDel = jdbcTemplate.update("update server_machine set deleted=1 where server_name=?",
                        serverInfo.getServerName()
                )>0;
            }else {
                dbDel = jdbcTemplate.update("update server_machine set deleted=1 where id=?",
                        serverId
                ) > 0;
            }
            if(!dbDel) {
                dbDel = jdbcTemplate.update("update server_info set enable=0 where id=?",
                        serverId
                ) > 0;
            }
            // 告诉从机同步缓存。
            try {
                // When the server's machine is not the master monitor, the robot on that machine
                // is told to drop the server; a failed call is printed and the result still
                // reflects the database update.
                if (!MachineInfoManager.getInstance().isMasterMonitor(serverInfo.getMachineInfo().getId())) {
                    Map<String, Object> paramMap = new HashMap<>();
                    paramMap.put("serverId", serverId);
                    HttpClient.doPostSecurity("deleteServer", "e-monitor-robot-e10", serverInfo.getMachineInfo().getIp(), paramMap, 1800000, 15000);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The deleting user comes from the Spring Security context, so this expects an
            // authenticated request thread.
            Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
            String username = authentication.getName(); // 获取当前登录的用户名

            // A ServerDeleted row is written only when a database update took effect;
            // selectDeleteServer and cancelDeleteServer read these rows.
            if(dbDel){
                serverDeletedLogMapper.insert(ServerDeleted.builder()
                        .id(serverId)
                        .serverName(serverInfo.getServerName())
                        .ip(serverInfo.getMachineInfo().getIp())
                        .serverport(serverInfo.getServerport())
                        .machineName(serverInfo.getMachineInfo().getMachineName())
                        .deletedTime(new Date())
                        .operationUser(username)
                        .build()
                );
            }
            return dbDel;
        }else {
            throw new BaseException("97001",serverInfo.getServerName()+"暂不允许删除！");
        }
    }

    /**
     * 检查是否有E10启动完成
     *
     * @param targetPage
     * @return
     */
    public static boolean checkOneE10Started(String targetPage) {
        List<ServerInfo> serverInfos = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("E10");
        // No E10 records means nothing to wait for, so true; otherwise true as soon as one E10
        // reads status 6, and false when none does.
        if (serverInfos.size() == 0) {
            return true;
        }
        for (ServerInfo serverInfo : serverInfos) {
            serverInfo = ServerAction.getInstance().getStatus( serverInfo,targetPage);
            logger.info("启动backserver检查e10状态：{}---{}", serverInfo.getIpPortServerName(), serverInfo.getServerstatus());
            if (serverInfo.getServerstatus().equals(6)) {
                return true;
            }
        }
        return false;
    }
    /**
     * 查询已删除服务器列表
     *
     * @param currentPage
     * @param pageSize
     * @return
     */
    public Object selectDeleteServer(int currentPage, int pageSize, String searchInput) {
        // MyBatis-Plus page query over deletion records; a non-empty search matches server name or
        // IP with LIKE, and an empty one returns all rows.
        IPage<ServerDeleted> page = new Page<>(currentPage, pageSize);
        LambdaQueryWrapper<ServerDeleted> queryWrapper = new LambdaQueryWrapper<>();
        if(StringUtils.isNotEmpty(searchInput)){
            queryWrapper.like(ServerDeleted::getServerName,searchInput).or().like(ServerDeleted::getIp,searchInput);
        }
        return serverDeletedLogMapper.selectPage(page, queryWrapper);
    }

    /**
     * 用户点击了撤回删除按钮，撤回删除
     *
     * @param serverId  待撤回删除的服务
     * @return
     */
    public Object cancelDeleteServer(String serverId) {
        boolean dbDel = false;
        // New container deploy needs the deletion record to know the server name, then restores
        // rows with that name whose status is 4 and whose task is a status 4, not deleted install
        // task; otherwise the row with this id is restored.
        if (ContainerUtil.isNewContainerDeploy()){
            ServerDeleted serverDeleted = serverDeletedLogMapper.selectById(serverId);
            if(serverDeleted==null){
                throw new BaseException("97001", "删除记录不存在！");
            }
            dbDel = jdbcTemplate.update("update server_machine set deleted=0 where server_name=? and status=4 and task_id in (select task_id from server_install_task where status=4 and deleted=0)",
                   serverDeleted.getServerName()
            )>0;
        } else {
            //更新server_machine中对应id的服务信息，置删除标识为0,未删除
            dbDel = jdbcTemplate.update("update server_machine set deleted=0 where id=?",
                    serverId
            )>0;

            // The restored record is reloaded by id; when its machine is not the master monitor,
            // the record is synced and a deferred sync for that machine IP is scheduled with 0L.
            ServerInfo serverInfo = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID(serverId).get(0);
            if(!MachineInfoManager.getInstance().isMasterMonitor(serverInfo.getMachineInfo().getId())){
                // 从机传递信息给主机
                SyncServerIdService.syncServerInfo(serverInfo);
                SyncServerIdService.deferredSync(serverInfo.getMachineInfo().getIp(),0L);
            }
        }
        // The deletion record is removed in both modes whether or not a row was restored; the
        // result reports only the restore update.
        boolean delLog = serverDeletedLogMapper.deleteById(serverId)>0;
        logger.info("撤回删除服务:{},dbDel:{},delLog:{}",serverId,dbDel,delLog);
        return dbDel;
    }

    /**
     * 构建事件信息
     */
    private EventInfo buildEvent(String ip, String serverName, String warningcontent) {
        // Builds a fixed-shape event with the current time and a description of serverName
        // followed by warningcontent: server E10 with text X gives E10X.
        EventInfo eventInfo = new EventInfo();
        eventInfo.setInfoTime(new Date());
        eventInfo.setClusterId("weiXinEventRule");
        eventInfo.setVersion("0.1");
        eventInfo.setEventName("weiXinEventRule");
        eventInfo.setResult(1);
        eventInfo.setEventType(1);
        eventInfo.setEventDesc(serverName + warningcontent);
        eventInfo.setProblemGroup(0);
        eventInfo.setSignature(null);
        eventInfo.setEventFilePath(null);
        eventInfo.setIp(ip);
        eventInfo.setServername(serverName);
        return eventInfo;
    }

    /**
     * 包装为单引号包裹的shell参数
     */
    private static String quoteShellArg(String arg) {
        // Wraps the value in single quotes and turns each embedded quote into quote, backslash,
        // quote, quote: /opt/it's becomes '/opt/it'\''s'. A null becomes 'null'.
        return "'" + String.valueOf(arg).replace("'", "'\\''") + "'";
    }

    /**
     * 临时上下线
     *
     * @param temporaryReq 上下线参数
     * @return true
     */
    public Boolean temporaryUpDown(TemporaryReq temporaryReq) {
        // Takes a service instance off its registry route. The install path is grepped in ps -ef
        // output, locally on the master node or remotely through XcShellUtils, and options in the
        // output supply the dubbo port metadata and config center address; nacos credentials come
        // from the first nacos around-server record. Returns true even when the registry call
        // fails.
        Instance instance = new Instance();
        instance.setIp(temporaryReq.getIp());
        instance.setPort(temporaryReq.getPort());
        String result = "";
        String[] split1 = temporaryReq.getInstallPath().split("/");
        // Gateway services are rejected with BaseException 500 before any shell command runs.
        if(temporaryReq.getServerName().contains("gateway")){
            throw new BaseException(500, "不支持网关临时上下线");
        }
        if(temporaryReq.getIsMasterNode()){
            // 本机 查询 该服务参数。 Dweaver.framework.configcenter
            // "dubbo.protocols.dubbo.port"
            result = LinuxOP.doLinuxShellLocal("ps -ef|grep "+quoteShellArg(temporaryReq.getInstallPath()));
        }else{
           XcShellResult xcShellResult = XcShellUtils.doLinuxShellRemote2(temporaryReq.getIp(),"ps -ef|grep "+quoteShellArg(temporaryReq.getInstallPath()));
            result = xcShellResult.getResult();
        }
        // Output is split on single spaces and each token on =; -Ddubbo.protocol.port=20880 gives
        // metadata dubbo.protocols.dubbo.port with value 20880. Three option spellings all feed
        // that one metadata key.
        String[] s = result.split(" ");
        logger.info("临时上下线服务返回参数" + result);

        for (String s1 : s) {
            String[] split = s1.split("=");
            // 先解析鹰眼系列的
            if(s1.contains("weaver.framework.registrycenter.rpcport")){
                instance.addMetadata("dubbo.protocols.dubbo.port", split[1]);
            }else if(s1.contains("dubbo.protocol.port")){
                instance.addMetadata("dubbo.protocols.dubbo.port", split[1]);
            }else if (s1.contains("dubbo.protocols.dubbo.port")){
                instance.addMetadata("dubbo.protocols.dubbo.port", split[1]);
            }

            // Config center and nacos addresses are written to JVM system properties only when not
            // already set, so the first value found stays for the life of the process and later
            // calls keep it.
            if(s1.contains("weaver.framework.configcenter.address")){
                // 优先去查找 系统现有配置文件
                if (StringUtils.isEmpty(System.getProperty("weaver.framework.configcenter.address"))) {
                    System.setProperty("weaver.framework.configcenter.address", split[1]);
                }
            }else if(s1.contains("spring.cloud.nacos.config.server-addr")){
                if (StringUtils.isEmpty(System.getProperty("spring.cloud.nacos.config.server-addr"))) {
                    System.setProperty("spring.cloud.nacos.config.server-addr", split[1]);
                }
            }
        }

        // 解析完成服务配置 解析周边服务nacos配置。
        List<Map<String,Object>> nacosDatas = AroundServerManager.getInstance().queryByType("nacos");
        // Username and password from the first nacos record are set as system properties on each
        // call, replacing earlier values.
        if(!nacosDatas.isEmpty()){
            Map<String,Object> nacosConfig = nacosDatas.get(0);
            String username = (String)nacosConfig.get("username");
            String password = (String)nacosConfig.get("password");
            System.setProperty("weaver.framework.configcenter.username", username);
            System.setProperty("weaver.framework.configcenter.password", password);
        }

        logger.info("平滑切换下线" + instance);
        try {
            // Failures are printed and the method still returns true.
            RegistryCenterClient.serviceRouteOffline(instance);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return true;
    }

    /**
     * 查询临时上下线缓存
     *
     * @param temporaryReq 服务参数
     * @return true
     */
    public Boolean getTemporaryUpDown(TemporaryReq temporaryReq) {
        // Same discovery as temporaryUpDown, without the gateway check or nacos credentials;
        // returns the registry's online answer, or false when the call throws.
        Instance instance = new Instance();
        instance.setIp(temporaryReq.getIp());
        instance.setPort(temporaryReq.getPort());
        String result = "";
        if(temporaryReq.getIsMasterNode()){
            // 本机 查询 该服务参数。 Dweaver.framework.configcenter
            // "dubbo.protocols.dubbo.port"
            result = LinuxOP.doLinuxShellLocal("ps -ef|grep "+quoteShellArg(temporaryReq.getInstallPath()));
        }else{
            XcShellResult xcShellResult = XcShellUtils.doLinuxShellRemote2(temporaryReq.getIp(),"ps -ef|grep "+quoteShellArg(temporaryReq.getInstallPath()));
            result = xcShellResult.getResult();
        }
        String[] s = result.split(" ");
        for (String s1 : s) {
            String[] split = s1.split("=");
            // 先解析鹰眼系列的
            if(s1.contains("weaver.framework.registrycenter.rpcport")){
                instance.addMetadata("dubbo.protocols.dubbo.port", split[1]);
            }else if(s1.contains("dubbo.protocol.port")){
                instance.addMetadata("dubbo.protocols.dubbo.port", split[1]);
            }else if (s1.contains("dubbo.protocols.dubbo.port")){
                instance.addMetadata("dubbo.protocols.dubbo.port", split[1]);
            }

            if(s1.contains("weaver.framework.configcenter.address")){
                // 优先去查找 系统现有配置文件
                if (StringUtils.isEmpty(System.getProperty("weaver.framework.configcenter.address"))) {
                    System.setProperty("weaver.framework.configcenter.address", split[1]);
                }
            }else if(s1.contains("spring.cloud.nacos.config.server-addr")){
                if (StringUtils.isEmpty(System.getProperty("spring.cloud.nacos.config.server-addr"))) {
                    System.setProperty("spring.cloud.nacos.config.server-addr", split[1]);
                }
            }
        }

        logger.info("临时上下线传参" + JSONObject.toJSONString(instance));
        try {
            return RegistryCenterClient.isServiceRouteOnline(instance);
        } catch (Exception e) {
            logger.info("临时上下线报错");

        }

        return false;
    }

    /**
     * Per-server start interrupt flags: true after interruptStartWatchDog, false after
     * initStartWatchDog or when a start or stop watcher ends. While true, sendSocket drops
     * status-3 pushes and startE10Server aborts its wait.
     */
    private static ConcurrentHashMap<String, AtomicBoolean> startWatchDogCache = new ConcurrentHashMap<>();
    /**
     * Per-server stop flags: true ends the status-2 loop of the stop watcher.
     */
    private static ConcurrentHashMap<String, AtomicBoolean> stopWatchDogCache = new ConcurrentHashMap<>();

    /**
     * Executor names are built from getIpPortServerName, so a server's start and stop watchers are
     * distinct while each is found by name from init, interrupt and watchServerStart.
     */
    private static final String SERVER_START_THREAD_NAME = "%s-start-WatchDog";
    private static final String SERVER_STOP_THREAD_NAME = "%s-stop-WatchDog";


    /**
     * Queues a display copy for the consumer loop. A status-3 push is dropped while the start flag
     * is set, and otherwise clears the failure reason on the caller's record. When both start time
     * and average run time exist, the elapsed time is set on the caller's record: a start 45
     * seconds ago gives 45000.
     */
    private void sendSocket(String targetPage, ServerInfo serverInfo) {
        if (serverInfo.getServerstatus().equals(3)) {// 添加手动退出逻辑，不允许 监听线程 在刷新 页面
            if (startWatchDogCache.get(serverInfo.getId()) != null && startWatchDogCache.get(serverInfo.getId()).get()) {
                return;
            }
            serverInfo.setStartFailedReason(null);
        }
        if(serverInfo.getStartAvgRunTime()!=null && serverInfo.getStartTime()!= null){
            serverInfo.setStartingRunTime(System.currentTimeMillis()-serverInfo.getStartTime());
        }

        ServerInfo serverInfoTmp = new ServerInfo();
        // BeanUtils.copyProperties copies references, so serverInfoTmp shares its MachineInfo with
        // serverInfo. The container branch below copies the MachineInfo before changing its IP.
        BeanUtils.copyProperties(serverInfo,serverInfoTmp);
        // Only the queued copy carries the display name from ServerShowNameManager; the caller's
        // record keeps its own name.
        serverInfoTmp.setServerName(ServerShowNameManager.getServerShowName(serverInfo.getId(), serverInfo.getServerName()));
        // Container E10_MICRO copies show the display name in place of the IP and take the port
        // KubectlTools reports for that name.
        if(ContainerUtil.isNewContainerDeploy() && serverInfo.getServertype().equals("E10_MICRO")){
            MachineInfo machineInfo = new MachineInfo();
            BeanUtils.copyProperties(serverInfoTmp.getMachineInfo(), machineInfo);
            machineInfo.setIp(serverInfoTmp.getServerName());
            serverInfoTmp.setMachineInfo(machineInfo);
            serverInfoTmp.setServerport(KubectlTools.getPort(serverInfoTmp.getServerName()));
            ServerActionCache.e10_msgQueue.offer(serverInfoTmp);
            return;
        }

        ServerActionCache.e10_msgQueue.offer(serverInfoTmp);
    }

}
