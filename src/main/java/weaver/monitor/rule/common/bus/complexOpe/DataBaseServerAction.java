/*
 * Checks, starts and stops a database server instance, either as a host process or as a docker
 * container matched on mysql, and reports its state to pages over WebSocket. getStatus looks for
 * the process or container on this machine or, for a remote machine, through an HTTP call to its
 * robot service. getAccess then tests database connections from the server's own machine and from
 * each linked machine, writing numeric serverstatus and monitorstatus codes onto the shared
 * DatabaseServerInfo. startDbServer and stopDbServer run scripts or docker commands the same two
 * ways, then poll getStatus until the expected code appears. Updates are queued on
 * ServerActionCache.db_msgQueue, which a background task started by the singleton's constructor
 * drains into WebSocket messages.
 */
package weaver.monitor.rule.common.bus.complexOpe;

import cn.hutool.core.thread.ThreadUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;

import weaver.monitor.cache.ServerActionCache;
import weaver.monitor.executor.ExecutorFactory;
import weaver.monitor.log.Logger;
import weaver.monitor.log.LoggerType;
import weaver.monitor.log.LoggerUtil;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.model.BaseException;
import weaver.monitor.rule.common.base.scan.exception.RobotStatusException;
import weaver.monitor.rule.common.base.scan.helper.OshiScanHelper;
import weaver.monitor.rule.common.base.scan.manager.DatabaseServerInfoManager;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.constant.DBDeployType;
import weaver.monitor.rule.common.entity.database.DatabaseServerInfo;
import weaver.monitor.rule.common.ui.util.DBUtil;
import weaver.monitor.rule.common.upgrade.util.UpDBUtils;
import weaver.monitor.util.UtilShell;
import weaver.monitor.vo.output.check.CheckDbResult;
import weaver.monitor.vo.output.check.MachineConnectDbStatus;
import weaver.monitor.websocket.WebSocketSender;

public class DataBaseServerAction {
    /**
     * Connection and consumer failures in this class are mostly logged here instead of being
     * rethrown.
     */
    private  static  Logger logger = LoggerUtil.createNewTypeLog(LoggerType.SERVER_OPERATION);
    /**
     * Holds the single long-running consumer task submitted by the constructor; since that task
     * never returns, it keeps a thread of this pool busy for the life of the process.
     */
    private static  final Executor serverActionsSocketThreadPool = ExecutorFactory.getSingleDiscardPolicyThreadExecutor("dbServerActionsSocketThreadPool");
    /**
     * 启动消费线程，将状态消息队列中的数据库服务信息推送到 WebSocket
     */
    private DataBaseServerAction() {
        // The task blocks on take() for the first item, then loops forever: it pushes the current
        // item and then blocks for the next. A failed push is only logged, so one bad message does
        // not stop later ones.
        serverActionsSocketThreadPool.execute(() ->{
            DatabaseServerInfo serverInfo = null;
            try {
                serverInfo = ServerActionCache.db_msgQueue.take();
            } catch (InterruptedException e) {
                logger.error("服务状态消息消费失败",e);
            }
            while (true) {
                if (serverInfo != null) {
                        try {
                            String target = "database_";
                            // The targetPage given to sendSocket is not carried in the queued
                            // object, so every message goes to the fixed "database_" target.
                            new WebSocketSender().sendDisableCircularReference(serverInfo,target);
                        } catch (Exception e) {
                            logger.error("推送服务消息失败", e);
                        }
                }
                try {
                    serverInfo = ServerActionCache.db_msgQueue.take();
                } catch (InterruptedException e) {
                    logger.error("服务状态消息消费失败",e);
                }
            }
        });
    }

    private static class DataBaseServerActionHolder {
        /**
         * Built on the first getInstance call through class initialisation, which also means the
         * consumer task is started only once.
         */
        private static final DataBaseServerAction HOLDER = new DataBaseServerAction();
    }

    /**
     * 获取服务单例
     */
    public static DataBaseServerAction getInstance() {
        return DataBaseServerActionHolder.HOLDER;
    }


    /**
     * Instance field initialisers run before the constructor body, so both managers are set before
     * any public method can be called.
     */
    private DatabaseServerInfoManager databaseServerInfoManager = DatabaseServerInfoManager.getInstance();
    private MachineInfoManager machineInfoManager = MachineInfoManager.getInstance();

    /**
     * 通过id获取服务的状态
     */
    public DatabaseServerInfo getStatus(String id, String targetPage) {
        // The record's previous status is overwritten with -1 and pushed at once, so a page sees
        // that value before the scan, which can wait on 60 s shell commands or HTTP calls.
        DatabaseServerInfo databaseServerInfo = databaseServerInfoManager.getDatabaseServerInfoById(id);
        databaseServerInfo.setServerstatus(-1);
        sendSocket(targetPage,databaseServerInfo);
        // The container scan is used only when this monitor runs on Linux; on other systems even a
        // docker deployment goes through the process scan below.
        if (SystemUtils.IS_OS_LINUX && databaseServerInfo.getDeployType() == DBDeployType.docker){
            databaseServerInfo = getStatusInDockerDeploy(targetPage,databaseServerInfo);
        }else{
            //判断进程是否还在
            try {
                // The process counts as running if it is found either by executable path or by
                // command line matching the absolute server directory; only then are connections
                // tested.
                if (OshiScanHelper.getInstance().processIsRunningByProcessPath(new File(databaseServerInfo.getServerDir()).getAbsolutePath(),databaseServerInfo.getMachineInfo(),null) || OshiScanHelper.getInstance().processIsRunningByProcessCommand(new File(databaseServerInfo.getServerDir()).getAbsolutePath(),databaseServerInfo.getMachineInfo(),null)){
                    //监控服务，数据库服务连接测试都异常
                    databaseServerInfo.setServerstatus(500);
                    //获取连接测试
                    databaseServerInfo = getAccess(databaseServerInfo, targetPage);
                }else {
                    // No matching process gives 100, and no connection test is made.
                    databaseServerInfo.setServerstatus(100);
                }
            } catch (RobotStatusException e) {
                // A robot failure during the scan leaves serverstatus at -1 and sets monitorstatus
                // to 0.
                databaseServerInfo.setMonitorstatus(0);
            }
        }
        // The record is persisted before the second push. When targetPage is null, as in the
        // start/stop polling, only the store is updated.
        DatabaseServerInfoManager.getInstance().updateServerStatus(databaseServerInfo);
        sendSocket(targetPage,databaseServerInfo);
        return databaseServerInfo;
    }

    /**
     * Looks for a mysql container with docker ps piped to grep, running it on this machine when it
     * is the master monitor and otherwise through the remote robot service. Any match leads to
     * getAccess; no match gives 100.
     */
    private DatabaseServerInfo getStatusInDockerDeploy(String targetPage,DatabaseServerInfo databaseServerInfo){
        String checkCmd = "docker ps | grep mysql";
        List<String> cmdParam = new ArrayList<>();
        cmdParam.add("/bin/sh");
        cmdParam.add("-c");
        cmdParam.add(checkCmd);
        String scanResult = null;
        String mark = "ps_mysql";
        // The master monitor runs the shell itself with a 60 s timeout. monitorstatus is set to 1
        // first, but it is reset to 0 below if the shell returns null.
        if (MachineInfoManager.getInstance().isMasterMonitor(databaseServerInfo.getMachineInfo().getId())){
            databaseServerInfo.setMonitorstatus(1);
            scanResult = UtilShell.getInstance().doLinuxShell(cmdParam,null,"\n",60 * 1000,mark);
        }else {
            String monitorSplit = "##monitor-split##";
            // For a remote machine the argv is joined with the separator into one string, e.g.
            // "/bin/sh##monitor-split##-c##monitor-split##docker ps | grep mysql", which is sent
            // as shellPath to EXEC_SCRIPT_NORMAL.
            String cmdString = "/bin/sh" + monitorSplit + "-c" + monitorSplit + checkCmd;
            Map<String,Object> paramMap = new HashMap<>();
            paramMap.put("shellPath",cmdString);
            paramMap.put("execPath",null);
            paramMap.put("overTime",60 * 1000);
            paramMap.put("mark",mark);
            paramMap.put("targetPage","");
            paramMap.put("dataType","");
            //发送请求到服务器
            String response = HttpClient.doPostSecurityByIp(
                    "EXEC_SCRIPT_NORMAL", "e-monitor-robot-server",
                    databaseServerInfo.getMachineInfo().getIp(), paramMap, 10 * 60 * 1000,5 * 1000);
            // An empty or null response is not parsed: monitorstatus becomes 0 and serverstatus
            // 100.
            if (StringUtils.isEmpty(response)){
                databaseServerInfo.setMonitorstatus(0);
                databaseServerInfo.setServerstatus(100);
                return databaseServerInfo;
            }
            databaseServerInfo.setMonitorstatus(1);
            // The command output is read from the data field of the JSON reply; if that field is
            // missing the result is null, which is handled next.
            JSONObject jsonObject = JSON.parseObject(response);
            scanResult = jsonObject.getString("data");
        }
        // Null output, from the local shell or a missing data field, marks the monitor as failed
        // as well as the server as down. An empty string only gives serverstatus 100.
        if (scanResult == null){
            databaseServerInfo.setServerstatus(100);
            databaseServerInfo.setMonitorstatus(0);
            return databaseServerInfo;
        }
        if (scanResult.equals("")){
            databaseServerInfo.setServerstatus(100);
            return databaseServerInfo;
        }
        // Lines containing " grep " or "tail -f" are dropped, and every other line, such as one
        // listing a container whose name contains mysql, counts as a match.
        List<String> lines = Arrays.asList(scanResult.split("\n"));
        List<String> tmp = new ArrayList<>();
        for (String line : lines) {
            if (line.contains(" grep ")){
                continue;
            }
            if (line.contains("tail -f")){
                continue;
            }
            tmp.add(line);
        }
        // 500 is set before getAccess, and getAccess replaces it on every path that returns
        // normally.
        if (tmp.size() > 0){
            //监控服务，数据库服务连接测试都异常
            databaseServerInfo.setServerstatus(500);
            //获取连接测试
            databaseServerInfo = getAccess(databaseServerInfo, targetPage);
        }else {
            databaseServerInfo.setServerstatus(100);
        }
        return databaseServerInfo;
    }
    /**
     * 获取所有注册服务的连接状态
     */
    public DatabaseServerInfo getAccess(DatabaseServerInfo databaseServerInfo, String targetPage) {
        // Without linked connect servers there is no id to look up credentials, so no test runs
        // and the result is 600.
        if (databaseServerInfo.getConnectServerInfos().isEmpty()) {
            databaseServerInfo.setServerstatus(600);
            return databaseServerInfo;
        }
        // These are the per-machine status entries. The entry for the database's own machine is
        // filled by setLocalStatus from the first check.
        List<MachineConnectDbStatus> machineConnectDbStatuses = databaseServerInfo.getMachineConnectDbStatuses();

        Map<String,String> dbparamsMap;
        try {
            // Credentials come from the config of the first linked server only, and every test
            // below uses the same dbparamsMap. A lookup failure becomes BaseException 500, which
            // propagates out of getStatus and out of the start/stop polling.
            dbparamsMap = UpDBUtils.getNacosDbConfig(UpDBUtils.constMap("serverId",
                    databaseServerInfo.getConnectServerInfos().get(0).getId()));
        }catch (Exception e) {
            throw new BaseException("500","获取连接信息异常");
        }
        // 600 is the starting value; it stays only if no check below replaces it.
        databaseServerInfo.setServerstatus(600);
        databaseServerInfo.setMonitorstatus(1);
        CheckDbResult dbLocalResult = null;
        try {
            // The first test runs from the database server's own machine. A robot error here stops
            // the method with 800 and leaves monitorstatus at 1, unlike the same error in the loop
            // below.
            dbLocalResult = DBUtil.remoteCheckDbConnection(databaseServerInfo.getMachineInfo().getId(),dbparamsMap);
        } catch (RobotStatusException e) {
            logger.error("",e);
            databaseServerInfo.setServerstatus(800);
            return databaseServerInfo;
        }
        if (!dbLocalResult.getSuccess()){
            //区分不同异常信息，例如 java.sql.SQLException: No suitable driver found
            if (dbLocalResult.getMsg().toLowerCase().contains("no suitable driver")){
                logger.error("运维平台"+databaseServerInfo.getMachineInfo().getIp()+"缺少数据库驱动类"+dbparamsMap.get("driver"));
                databaseServerInfo.setServerstatus(800);
                //遍历集合判断是本机的,就赋值
                setLocalStatus(databaseServerInfo, machineConnectDbStatuses, dbLocalResult);
                return databaseServerInfo;
            }else if (dbLocalResult.getMsg().toLowerCase().contains("驱动程序无法通过使用安全套接字层") || dbLocalResult.getMsg().toLowerCase().contains("no appropriate protocol")){
                logger.error("运维平台"+databaseServerInfo.getMachineInfo().getIp()+"驱动类异常"+dbparamsMap.get("driver"));
                databaseServerInfo.setServerstatus(800);
                //遍历集合判断是本机的,就赋值
                setLocalStatus(databaseServerInfo, machineConnectDbStatuses, dbLocalResult);
                return databaseServerInfo;
            }
            // Any other failure gives 500, and testing continues with the other machines.
            logger.error("数据库服务器"+databaseServerInfo.getMachineInfo().getIp()+"无法连接数据库"+dbparamsMap+", 报错："+dbLocalResult.getMsg());
            //数据库异常
            databaseServerInfo.setServerstatus(500);
            //遍历集合判断是本机的,就赋值
            setLocalStatus(databaseServerInfo, machineConnectDbStatuses, dbLocalResult);
        }else {
            // On success the message is replaced with "正常" before it is copied into the local
            // entry.
            dbLocalResult.setMsg("正常");
            //遍历集合判断是本机的,就赋值
            setLocalStatus(databaseServerInfo, machineConnectDbStatuses, dbLocalResult);
        }
        CheckDbResult dbResult;
        // Each linked machine then tests the same credentials. A failure marks its entry false and
        // writes 800 or 500 on the server, and later failures overwrite the code, so the last
        // failing machine decides it. A success changes only its own entry: for example, A fails
        // with a missing driver, B fails otherwise and C succeeds, giving 500.
        for (MachineConnectDbStatus connectServerInfo :  databaseServerInfo.getMachineConnectDbStatuses()) {
            try {
                dbResult = DBUtil.remoteCheckDbConnection(connectServerInfo.getMachineInfo().getId(),dbparamsMap);
            } catch (RobotStatusException e) {
                // A robot error on any machine ends the run with 800 and monitorstatus 0, and
                // entries after it keep their previous values.
                logger.error("",e);
                //机器状态异常，停止检测
                databaseServerInfo.setServerstatus(800);
                databaseServerInfo.setMonitorstatus(0);
                return databaseServerInfo;
            }
            if (!dbResult.getSuccess()){
                //区分不同异常信息，例如 java.sql.SQLException: No suitable driver found
                if (dbResult.getMsg().toLowerCase().contains("no suitable driver")){
                    logger.error("运维平台"+connectServerInfo.getMachineInfo().getIp()+"缺少数据库驱动类"+dbparamsMap.get("driver"));
                    databaseServerInfo.setServerstatus(800);
                    connectServerInfo.setStatus(false);
                    connectServerInfo.setMsg(dbResult.getMsg());
                }else if (dbResult.getMsg().toLowerCase().contains("驱动程序无法通过使用安全套接字层") || dbResult.getMsg().toLowerCase().contains("no appropriate protocol")){
                    logger.error("运维平台"+connectServerInfo.getMachineInfo().getIp()+"驱动类异常"+dbparamsMap.get("driver"));
                    databaseServerInfo.setServerstatus(800);
                    connectServerInfo.setStatus(false);
                    connectServerInfo.setMsg(dbResult.getMsg());
                }else {
                    logger.error("数据库服务器"+connectServerInfo.getMachineInfo().getIp()+"无法连接数据库"+dbparamsMap+", 报错："+dbResult.getMsg());
                    //数据库异常
                    databaseServerInfo.setServerstatus(500);
                    connectServerInfo.setStatus(false);
                    connectServerInfo.setMsg(dbResult.getMsg());
                }
            }else {
                connectServerInfo.setStatus(true);
                connectServerInfo.setMsg("正常");
            }
        }
        return databaseServerInfo;
    }

    /**
     * Copies one check result into each entry whose machine id equals the database's machineId;
     * entries for other machines are left unchanged.
     */
    private static void setLocalStatus(DatabaseServerInfo databaseServerInfo, List<MachineConnectDbStatus> machineConnectDbStatuses, CheckDbResult dbLocalResult) {
        for (MachineConnectDbStatus machineConnectDbStatus : machineConnectDbStatuses) {
            if (machineConnectDbStatus.getMachineInfo().getId().equals(databaseServerInfo.getMachineId())){
                machineConnectDbStatus.setStatus(dbLocalResult.getSuccess());
                machineConnectDbStatus.setMsg(dbLocalResult.getMsg());
            }
        }
    }

    /**
     * 通过id启动服务
     */
    public boolean startDbServer(String id, String targetPage) {
        DatabaseServerInfo databaseServerInfo = databaseServerInfoManager.getDatabaseServerInfoById(id);
        // An instance that is also the monitor's own database is refused before any status change
        // or push.
        if(databaseServerInfo.getSameWithMonitorDb()){
            throw new BaseException("500","该数据库实例与运维平台数据库属同一个，不允许操作！");
        }
        // 300 is pushed first; the poll in finally later replaces it.
        databaseServerInfo.setServerstatus(300);
        sendSocket(targetPage,databaseServerInfo);
        try{
            // The docker command is chosen by deploy type alone, without the Linux check that
            // getStatus applies.
            if (databaseServerInfo.getDeployType() == DBDeployType.docker){
                String cmd = "docker start mysql";
                List<String> cmdParam = new ArrayList<>();
                cmdParam.add("/bin/sh");
                cmdParam.add("-c");
                cmdParam.add(cmd);
                // On the master monitor the command runs locally and true is returned whatever its
                // output; the finally block still polls.
                if (machineInfoManager.isMasterMonitor(databaseServerInfo.getMachineId())){
                    UtilShell.getInstance().doLinuxShell(
                            cmdParam,
                            null,
                            "\n",
                            60 * 1000,
                            "docker start mysql");
                    return true;
                }
                String monitorSplit = "##monitor-split##";
                String cmdString = "/bin/sh" + monitorSplit + "-c" + monitorSplit + cmd;
                Map<String,Object> paramMap = new HashMap<>();
                paramMap.put("shellPath",cmdString);
                paramMap.put("execPath",null);
                paramMap.put("overTime",60 * 1000);
                paramMap.put("mark",cmd);
                paramMap.put("targetPage","");
                paramMap.put("dataType","");
                //发送请求到服务器
                String response = HttpClient.doPostSecurityByIp(
                        "EXEC_SCRIPT_NORMAL", "e-monitor-robot-server",
                        databaseServerInfo.getMachineInfo().getIp(), paramMap, 10 * 60 * 1000,5 * 1000);
                // Remote docker start counts as successful when the robot response is non-empty,
                // not by the command's own result.
                return !StringUtils.isEmpty(response);
            }
            // The script is chosen by the OS this monitor runs on, even when it is sent to a
            // remote machine: start_mysql.bat on Windows and start_mysql.sh otherwise, both in
            // serverDir.
            String startScript = Paths.get(databaseServerInfo.getServerDir(),"start_mysql.sh").toString();
            if (SystemUtils.IS_OS_WINDOWS) {
                startScript = Paths.get(databaseServerInfo.getServerDir(),"start_mysql.bat").toString();
            }
            if (machineInfoManager.isMasterMonitor(databaseServerInfo.getMachineId())){
                if (SystemUtils.IS_OS_WINDOWS) {
                    UtilShell.getInstance().doWindowsBat(startScript, 60 * 1000, null);
                }else {
                    UtilShell.getInstance().doLinuxShell(startScript,new File(databaseServerInfo.getServerDir()),"\n",60 * 1000,"start_mysql");
                }
            }else {
                Map<String,Object> paramMap = new HashMap<>();
                paramMap.put("shellPath",startScript);
                if (SystemUtils.IS_OS_WINDOWS) {
                    // On Windows only shellPath is sent, to EXEC_BAT_SILENCE; the response is
                    // ignored and true is returned.
                    HttpClient.doPostSecurityByIp(
                            "EXEC_BAT_SILENCE", "e-monitor-robot-server",
                            databaseServerInfo.getMachineInfo().getIp(), paramMap, 10 * 60 * 1000,5 * 1000);
                }else{
                    // The shell script runs with serverDir as its working directory and a 60 s
                    // timeout, like the local call.
                    paramMap.put("execPath",new File(databaseServerInfo.getServerDir()).getAbsolutePath());
                    paramMap.put("overTime",60 * 1000);
                    paramMap.put("mark","start_mysql");
                    paramMap.put("targetPage","");
                    paramMap.put("dataType","");
                    HttpClient.doPostSecurityByIp(
                            "EXEC_SCRIPT_NORMAL", "e-monitor-robot-server",
                            databaseServerInfo.getMachineInfo().getIp(), paramMap, 10 * 60 * 1000,5 * 1000);
                }
            }
            return true;
        } finally {
            // This block runs after the return value is fixed and also when an exception escapes,
            // so the caller waits for the poll in both cases. getStatus with a null targetPage
            // pushes nothing, so intermediate states are only stored.
            if (SystemUtils.IS_OS_WINDOWS) {
                // On Windows only, this thread's value in OshiScanHelper.osProcessThreadLocal is
                // removed before each re-scan.
                OshiScanHelper.osProcessThreadLocal.remove();
            }
            databaseServerInfo = getStatus(id,null);
            // The poll runs up to 10 rounds, each starting with a 3 s sleep, so even an immediate
            // 600 is seen only after 3 s. On 600 the record is pushed and polling stops. The worst
            // case is about 30 s of sleep and 11 status checks, and if 600 never appears no final
            // push is made.
            for (int i = 0; i < 10; i++) {
                ThreadUtil.sleep(3000L);
                if(databaseServerInfo.getServerstatus() == 600){
                    sendSocket(targetPage,databaseServerInfo);
                    break;
                }
                if (SystemUtils.IS_OS_WINDOWS) {
                    OshiScanHelper.osProcessThreadLocal.remove();
                }
                databaseServerInfo = getStatus(id,null);
            }
        }
    }

    /**
     * 关闭服务
     */
    public boolean stopDbServer(String id, String targetPage) {
        DatabaseServerInfo databaseServerInfo = databaseServerInfoManager.getDatabaseServerInfoById(id);
        // As with start, the monitor's own database is refused before anything is pushed.
        if(databaseServerInfo.getSameWithMonitorDb()){
            throw new BaseException("500","该数据库实例与运维平台数据库属同一个，不允许操作！");
        }
        // 200 is pushed first; the poll in finally waits for 100, the code getStatus gives when no
        // process or container is found.
        databaseServerInfo.setServerstatus(200);
        sendSocket(targetPage,databaseServerInfo);
        try {
            if (databaseServerInfo.getDeployType() == DBDeployType.docker){
                String cmd = "docker stop mysql";
                List<String> cmdParam = new ArrayList<>();
                cmdParam.add("/bin/sh");
                cmdParam.add("-c");
                cmdParam.add(cmd);
                if (machineInfoManager.isMasterMonitor(databaseServerInfo.getMachineId())){
                    UtilShell.getInstance().doLinuxShell(
                            cmdParam,
                            null,
                            "\n",
                            60 * 1000,
                            "docker start mysql");
                    return true;
                }
                String monitorSplit = "##monitor-split##";
                String cmdString = "/bin/sh" + monitorSplit + "-c" + monitorSplit + cmd;
                Map<String,Object> paramMap = new HashMap<>();
                paramMap.put("shellPath",cmdString);
                paramMap.put("execPath",null);
                paramMap.put("overTime",60 * 1000);
                paramMap.put("mark",cmd);
                paramMap.put("targetPage","");
                paramMap.put("dataType","");
                //发送请求到服务器
                String response = HttpClient.doPostSecurityByIp(
                        "EXEC_SCRIPT_NORMAL", "e-monitor-robot-server",
                        databaseServerInfo.getMachineInfo().getIp(), paramMap, 10 * 60 * 1000,5 * 1000);
                // As with start, remote success means only a non-empty robot response.
                return !StringUtils.isEmpty(response);
            }
            // The same OS rule applies here: stop_mysql.bat on Windows and stop_mysql.sh
            // otherwise.
            String startScript = Paths.get(databaseServerInfo.getServerDir(),"stop_mysql.sh").toString();
            if (SystemUtils.IS_OS_WINDOWS) {
                startScript = Paths.get(databaseServerInfo.getServerDir(),"stop_mysql.bat").toString();
            }
            if (machineInfoManager.isMasterMonitor(databaseServerInfo.getMachineId())){
                if (SystemUtils.IS_OS_WINDOWS) {
                    UtilShell.getInstance().doWindowsBat(startScript, 60 * 1000, null);
                }else {
                    UtilShell.getInstance().doLinuxShell(startScript,new File(databaseServerInfo.getServerDir()),"\n",60 * 1000,"start_mysql");
                }
            }else {
                Map<String,Object> paramMap = new HashMap<>();
                paramMap.put("shellPath",startScript);
                if (SystemUtils.IS_OS_WINDOWS) {
                    HttpClient.doPostSecurityByIp(
                            "EXEC_BAT_SILENCE", "e-monitor-robot-server",
                            databaseServerInfo.getMachineInfo().getIp(), paramMap, 10 * 60 * 1000,5 * 1000);
                }else{
                    paramMap.put("execPath",new File(databaseServerInfo.getServerDir()).getAbsolutePath());
                    paramMap.put("overTime",60 * 1000);
                    paramMap.put("mark","start_mysql");
                    paramMap.put("targetPage","");
                    paramMap.put("dataType","");
                    HttpClient.doPostSecurityByIp(
                            "EXEC_SCRIPT_NORMAL", "e-monitor-robot-server",
                            databaseServerInfo.getMachineInfo().getIp(), paramMap, 10 * 60 * 1000,5 * 1000);
                }
            }
            return true;
        } finally {
            if (SystemUtils.IS_OS_WINDOWS) {
                OshiScanHelper.osProcessThreadLocal.remove();
            }
            databaseServerInfo = getStatus(id,null);
            // This is the same poll as in startDbServer: up to 10 rounds of 3 s, stopping and
            // pushing on 100.
            for (int i = 0; i < 10; i++) {
                ThreadUtil.sleep(3000L);
                if(databaseServerInfo.getServerstatus() == 100){
                    sendSocket(targetPage,databaseServerInfo);
                    break;
                }
                if (SystemUtils.IS_OS_WINDOWS) {
                    OshiScanHelper.osProcessThreadLocal.remove();
                }
                databaseServerInfo = getStatus(id,null);
            }
        }
    }

    private void sendSocket(String targetPage,DatabaseServerInfo databaseServerInfo){
        // A null targetPage is the internal polling case, and the record is not queued. Otherwise
        // the object itself is queued and sent later by the consumer, so the caller never waits on
        // WebSocket I/O, and later changes made before the send are included.
        if(targetPage == null){
            return;
        }
        //WebSocket推送
        ServerActionCache.db_msgQueue.offer(databaseServerInfo);
    }
}
