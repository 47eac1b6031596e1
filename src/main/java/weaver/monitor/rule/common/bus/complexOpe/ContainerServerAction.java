/*
 * Manages Docker containers for monitored services on the monitor's own host or on robot nodes: it
 * checks whether a container is running, starts, stops, creates and removes containers, and reads
 * the Docker daemon port. Every action first maps the service name to a container name. It then
 * asks MachineInfoManager whether the target machine is the master monitor. If so, the command
 * runs locally through UtilShell; otherwise it is posted over HTTP to the robot server on that
 * machine's IP. Results are written back into the shared ServerInfo, persisted through
 * ServerInfoManager and pushed to the web page over WebSocket.
 */
package weaver.monitor.rule.common.bus.complexOpe;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.ActionType;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.core.PlatformConfigHelper;
import weaver.monitor.log.Logger;
import weaver.monitor.log.LoggerType;
import weaver.monitor.log.LoggerUtil;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.robot.RobotServerAction;
import weaver.monitor.rule.common.base.helper.ServerlessRunScriptHelper;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.mapper.ServerInfoMapper;
import weaver.monitor.rule.common.ui.util.LogUtil;
import weaver.monitor.rule.common.util.RemoteShellUtils;
import weaver.monitor.util.PropUtil;
import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.util.UtilShell;
import weaver.monitor.websocket.SendWsProcessor;
import weaver.monitor.websocket.WebSocketSender;

/**
 * Stateless apart from the config, mapper and manager it gets at construction, so the one holder
 * instance serves every caller.
 */
public class ContainerServerAction {
    /**
     * Log channel for server operations; getDockerPort writes its command, raw output and
     * extracted values here.
     */
    private static Logger logger = LoggerUtil.createNewTypeLog(LoggerType.SERVER_OPERATION);
    /**
     * Holder idiom: the JVM builds SERVER only when getInstance first touches this class, which
     * gives lazy, once-only creation without locking.
     */
    private static class AroundServerActionHolder{
        private static final ContainerServerAction SERVER = new ContainerServerAction();
    }
    /**
     * The constructor is public, so instances made with new skip this shared one and run genRun
     * again.
     */
    public static ContainerServerAction getInstance() {
        return ContainerServerAction.AroundServerActionHolder.SERVER;
    }
    //配置信息
    private static Properties properties = PropUtil.getProperties(new File(RuntimeUtil.getMonitorAppConf() + File.separator + "aroundServerShell.properties"));
    /**
     * Resolved from the Spring context when the instance is built, so the context must be up
     * before the first getInstance call.
     */
    private ServerInfoMapper serverInfoMapper = (ServerInfoMapper) SpringContextUtil.getBean(ServerInfoMapper.class);
    /**
     * Manager bound to ActionType.OTHER; getStatus uses it to save a server URL it has just
     * derived.
     */
    private ServerInfoManager serverInfoManager = ServerInfoManager.getInstance(ActionType.OTHER);

    /**
     * Generates the run script once per instance, before any start or run request can need it.
     */
    public ContainerServerAction() {
        // 生成运行脚本
        ServerlessRunScriptHelper.genRun();
    }

    /**
     * Wraps a value in single quotes for sh and turns each embedded quote into '\'' (close,
     * escaped quote, reopen); e.g. a'b becomes 'a'\''b', so a container name is always passed as
     * one literal word.
     */
    private static String shellQuote(String value) {
        return "'" + value.replace("'", "'\\''") + "'";
    }

    /**获取服务状态
     */
    public ServerInfo getStatus(ServerInfo serverInfo, String targetPage) {
        if (StringUtils.isEmpty(serverInfo.getServerUrl())) {
            serverInfo.setServerUrl("http://" + serverInfo.getMachineInfo().getIp() + ":" + serverInfo.getServerport());
            serverInfoManager.updateByServerId(serverInfo);
        }
        // Container names use underscores where service names use hyphens, e.g. ecode-ide becomes
        // ecode_ide; the serverless service always maps to a fixed scheduler container instead.
        String containerName = serverInfo.getServerName().replace("-","_");
        if(serverInfo.getServerName().equals("weaver-serverless")){
            containerName = "whisk-scheduler";
        }
        MachineInfo machineInfo = serverInfo.getMachineInfo();
        String scanResult = null;
        List<String> tmp = null;
        List<String> cmdParam = new ArrayList<>();
        cmdParam.add("/bin/sh");
        cmdParam.add("-c");
        // Plain grep matches anywhere on a docker ps line, so the loop below filters the hits
        // again by name.
        cmdParam.add("docker ps | grep " + shellQuote(containerName));

        // Tag for the shell run, built from the action and the container name.
        String mark = "docker_ps" + containerName;
        // Only the master monitor runs docker locally; the master branch marks the monitor
        // reachable before the command runs.
        if(MachineInfoManager.getInstance().isMasterMonitor(machineInfo.getId())){
            serverInfo.setMonitorstatus(1);
            scanResult = UtilShell.getInstance().doLinuxShell(cmdParam, null, "\n", 60*1000L, mark);
        }else{
            String monitorSplit = "##monitor-split##";
            // The robot splits this string on the marker back into an argument list, e.g. /bin/sh,
            // -c, then the docker pipeline; the quoting is still needed because the last part goes
            // to sh -c.
            String cmdString = "/bin/sh" + monitorSplit +"-c" + monitorSplit + "docker ps | grep " + shellQuote(containerName) + "";
            Map<String, Object> paramMap = new HashMap<>();
            paramMap.put("shellPath", cmdString);
            paramMap.put("execPath", null);
            paramMap.put("overTime", 60 * 1000);
            paramMap.put("mark", mark);
            paramMap.put("targetPage", "");
            paramMap.put("dataType", "");

            // Synchronous call to the robot's normal-exec endpoint with limits of 600000 ms and
            // 5000 ms; the command's output comes back in the JSON data field.
            String response = HttpClient.doPostSecurityByIp("EXEC_SCRIPT_NORMAL","e-monitor-robot-server",
                    machineInfo.getIp(), paramMap, 10 * 60 * 1000, 5 * 1000);


            // An unreachable robot marks the monitor down (0) and the server status 1 and returns
            // without persisting, unlike the null case below.
            if (StringUtils.isEmpty(response)) {
                serverInfo.setMonitorstatus(0);
                serverInfo.setServerstatus(1);
                return serverInfo;
            }
            serverInfo.setMonitorstatus(1);
            JSONObject jsonObject = JSON.parseObject(response);
            scanResult = jsonObject.getString("data");
        }
        // A null result is treated like a monitor failure and is saved.
        if(scanResult == null){
            serverInfo.setServerstatus(1);
            serverInfo.setMonitorstatus(0);
            ServerInfoManager.getInstance(ActionType.OTHER).updateServerStatus(serverInfo);
            return serverInfo;
        }
        // Empty grep output means no matching container, so status 1 is saved without parsing.
        if(scanResult.equals("")){
            serverInfo.setServerstatus(1);
            ServerInfoManager.getInstance(ActionType.OTHER).updateServerStatus(serverInfo);
            return serverInfo;
        }
        // Lines from grep itself or from tail -f are dropped so they are never counted as the
        // container.
        List<String> lines = Arrays.asList(scanResult.split("\n"));
        tmp = new ArrayList<>();
        for(String line : lines){
            if(line.contains(" grep ") || line.contains("tail -f")){
                continue;
            }
            if (serverInfo.getServerName().equals("weaver-serverless")) {
                if (line.contains("whisk-scheduler")) {
                    tmp.add(line);
                }
            } else if (ContainerAroundServerAction.nameColumnMatches(line, containerName)) {
                tmp.add(line);
            }
        }

        // Any surviving line sets status 5; the master then refines it through
        // updateAccessStatusById, which returns the object used from here on.
        if(tmp.size() > 0){
            serverInfo.setServerstatus(5);
            if(MachineInfoManager.getInstance().isMasterMonitor(machineInfo.getId())) {
                serverInfo = ServerInfoManager.getInstance(ActionType.OTHER).updateAccessStatusById(serverInfo);
            }else{
                //查询代理节点返回的数据
                ServerInfo serverInfoTmp = RobotServerAction.getInstance().getStatus(serverInfo);
                // For robot machines the robot's own status wins, except that its 1 is ignored
                // because docker ps has just shown the container running.
                if(serverInfoTmp.getServerstatus().intValue() == 1){
                    serverInfo.setServerstatus(5);
                }else {
                    serverInfo.setServerstatus(serverInfoTmp.getServerstatus());
                }
            }
        }else{
            serverInfo.setServerstatus(1);
        }
        // Every path that reaches this point persists the final status once.
        ServerInfoManager.getInstance(ActionType.OTHER).updateServerStatus(serverInfo);
        return serverInfo;
    }

    /**
     * 获取移除容器的状态
     */
    public boolean getContainerRmStatus(ServerInfo serverInfo, String targetPage) {
        // Uses the same name mapping as getStatus, so both look for the same container.
        String containerName = serverInfo.getServerName().replace("-", "_");

        if(serverInfo.getServerName().equals("weaver-serverless")){
            containerName = "whisk-scheduler";
        }
        MachineInfo machineInfo = serverInfo.getMachineInfo();

        String scanResult = null;
        List<String> cmdParam = new ArrayList<>();
        cmdParam.add("/bin/sh");
        cmdParam.add("-c");
        // ps -a also lists stopped containers, and grep -Fx matches the whole name as a fixed
        // string (-- keeps a leading dash from being read as an option), so output is empty only
        // when the container is gone.
        cmdParam.add("docker ps -a --format '{{.Names}}' | grep -Fx -- " + shellQuote(containerName));

        String mark = "docker_ps" + containerName;
        if (MachineInfoManager.getInstance().isMasterMonitor(machineInfo.getId())) {
            serverInfo.setMonitorstatus(1);
            scanResult = UtilShell.getInstance().doLinuxShell(cmdParam, null, "\n", 60 * 1000L, mark);
        } else {
            String monitorSplit = "##monitor-split##";
            String cmdString = "/bin/sh" + monitorSplit +"-c" + monitorSplit + "docker ps -a --format '{{.Names}}' | grep -Fx -- " + shellQuote(containerName) + "";
            Map<String, Object> paramMap = new HashMap<>();
            paramMap.put("shellPath", cmdString);
            paramMap.put("execPath", null);
            paramMap.put("overTime", 60 * 1000);
            paramMap.put("mark", mark);
            paramMap.put("targetPage", "");
            paramMap.put("dataType", "");

            String response = HttpClient.doPostSecurityByIp("EXEC_SCRIPT_NORMAL","e-monitor-robot-server",
                    machineInfo.getIp(), paramMap, 10 * 60 * 1000, 5 * 1000);
            if (StringUtils.isEmpty(response)) {
                return false;
            }
            serverInfo.setMonitorstatus(1);
            JSONObject jsonObject = JSON.parseObject(response);
            scanResult = jsonObject.getString("data");
        }
        // True only for a non-null empty result; a null result or any listed name gives false.
        if (scanResult != null && scanResult.equals("")) {
            return true;
        }
        return false;
    }

    /**
     * 停止容器服务
     */
    public Boolean stopServer(ServerInfo serverInfo, String targetPage) {
        // For the serverless service the run script is regenerated from serverInfo before its
        // container is stopped.
        String containerName = serverInfo.getServerName().replace("-","_");
        if(serverInfo.getServerName().equals("weaver-serverless")){
            containerName = "whisk-scheduler";
            // 重新生成运行脚本
            ServerlessRunScriptHelper.generateRunScript(serverInfo);
        }
        MachineInfo machineInfo = serverInfo.getMachineInfo();
        String scanResult = null;
        List<String> cmdParam = new ArrayList<>();
        cmdParam.add("/bin/sh");
        cmdParam.add("-c");
        // docker stop on the mapped name; no other container is touched.
        cmdParam.add("docker stop " + shellQuote(containerName));
        String mark = "docker_stop" + containerName;
        // The local branch returns true once the shell call returns, whatever the command printed.
        if(MachineInfoManager.getInstance().isMasterMonitor(machineInfo.getId())){
            serverInfo.setMonitorstatus(1);
            scanResult = UtilShell.getInstance().doLinuxShell(cmdParam, null, "\n", 60*1000L, mark);
            return true;
        }
        String monitorSplit = "##monitor-split##";
        String cmdString = "/bin/sh" + monitorSplit +"-c" + monitorSplit + "docker stop " + shellQuote(containerName) + "";
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("shellPath", cmdString);
        paramMap.put("execPath", null);
        paramMap.put("overTime", 60*1000);
        paramMap.put("mark", mark);
        paramMap.put("targetPage", "");
        paramMap.put("dataType", "");

        String response = HttpClient.doPostSecurityByIp("EXEC_SCRIPT_NORMAL","e-monitor-robot-server",
                machineInfo.getIp(), paramMap, 10 * 60 * 1000, 5 * 1000);
        // On robot machines any non-empty HTTP response counts as success; the body is not parsed.
        if (StringUtils.isEmpty(response)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Launches the container, then polls getStatus every 3 s for at most 60 rounds (about 180 s)
     * and pushes each state to the page.
     */
    public Boolean runNewContainerServer(ServerInfo serverInfo, String targetPage){

        boolean runStatus = false;
        if(serverInfo.getServerName().equals("weaver-serverless")){
            runStatus = this.runServerless(serverInfo);
        }else{
            runStatus = this.runEcodeIde(serverInfo);
        }
        if(runStatus){
            //检查服务启动状态
            serverInfo = this.getStatus(serverInfo, targetPage);
            //超时时间
            for(int i = 0; i < 60; i++){
                // An interrupted sleep is only printed; polling goes on with the next check.
                try {
                    Thread.sleep(3000);//休眠3s，再刷新运行状态
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                serverInfo = this.getStatus(serverInfo, targetPage);
                // Per the inline comments, 6 means started and 1 means failed; both end the loop
                // after a final push.
                if(serverInfo.getServerstatus().intValue() == 6){
                    //执行成功
                    new WebSocketSender().send(serverInfo, targetPage);
                    return true;
                }else if(serverInfo.getServerstatus().intValue() == 1){
                    //执行失败
                    new WebSocketSender().send(serverInfo, targetPage);
                    return false;
                }else if(i != 59){
                    //启动中
                    serverInfo.setServerstatus(3);
                }
                // Rounds 0 to 58 report 3 (starting) in place of any other status; round 59 sends
                // the status as checked. If neither 6 nor 1 appears, the method returns false.
                new WebSocketSender().send(serverInfo, targetPage);
            }
        }
        // Also reached at once when the launch itself fails.
        return false;
    }
    /**
     * True only if docker rm reported success and a later exact-name listing no longer finds the
     * container.
     */
    public Boolean rmContainerServer(ServerInfo serverInfo, String targetPage) {
        if(this.rmContainer(serverInfo, targetPage)){
            if (this.getContainerRmStatus(serverInfo, targetPage)) {
                return true;
            }
        }
        return false;
    }
    //运行serverless
    private boolean runServerless(ServerInfo serverInfo){
        // Builds the serverless run script from serverInfo. If it is written, the script runs on
        // the target machine with a 30-minute (1800000 ms) limit and true is returned without
        // checking its outcome.
        ServerlessRunScriptHelper.GenRunScriptResult genRunScriptResult = ServerlessRunScriptHelper.generateRunScript(serverInfo);
        if (genRunScriptResult.isGenSuccess()) {
            RemoteShellUtils.executeCommand(genRunScriptResult.getScriptPath(),
                    genRunScriptResult.getScriptPath(), 30*60*1000L, serverInfo.getMachineInfo().getId());
            return true;
        }
        // Without a script file, the generated command text runs directly through
        // exShellByStrings.
        return exShellByStrings(serverInfo.getMachineInfo().getId(), serverInfo.getMachineInfo().getId(),
                "", genRunScriptResult.getCommands(), "",  "");
    }
    //运行ecode-ide
    private boolean runEcodeIde(ServerInfo serverInfo){
        // Template with [port] and [host] placeholders; the container's port 80 is published on
        // the server's port.
        String str = "docker run --name=ecode_ide -itd -p [port]:80 -v /opt/eteams/ecode-cloud-ide/runtime/:/opt/eteams/runtime -v /opt/eteams/ecode-cloud-ide/logs:/opt/eteams/logs -v /opt/eteams/ecode-cloud-ide/maven/repository:/opt/maven/repository -v /opt/eteams/ecode-cloud-ide/sumi:/root/.sumi -e ECODE_DOMAIN=[host] -e DEPLOY_HOST=[host]/idedeploy -e ALLOW_DEPLOY_ALL_SERVICE=y weapp-ecode-ide:latest";
        // String.replace swaps every occurrence, so both host variables get the server URL
        // (DEPLOY_HOST ends in /idedeploy), and port 8080 yields -p 8080:80.
        str = str.replace("[host]", serverInfo.getServerUrl()).replace("[port]", serverInfo.getServerport());
        return exShellByStrings(serverInfo.getMachineInfo().getId(), serverInfo.getMachineInfo().getId(), "",
                str, "", "");
    }
    //移除容器
    private boolean rmContainer(ServerInfo serverInfo, String targetPage) {
        // Same name mapping as the status and stop methods.
        String containerName = serverInfo.getServerName().replace("-", "_");
        if(serverInfo.getServerName().equals("weaver-serverless")){
            containerName = "whisk-scheduler";
        }
        MachineInfo machineInfo = serverInfo.getMachineInfo();
        String scanResult = null;
        List<String> cmdParam = new ArrayList<>();
        cmdParam.add("/bin/sh");
        cmdParam.add("-c");
        cmdParam.add("docker rm " + shellQuote(containerName));
        String mark = "docker_rm" + containerName;
        // As in stopServer, the local branch returns true whatever docker rm printed.
        if (MachineInfoManager.getInstance().isMasterMonitor(machineInfo.getId())) {
            serverInfo.setMonitorstatus(1);
            scanResult = UtilShell.getInstance().doLinuxShell(cmdParam, null, "\n", 60 * 1000L, mark);
            return true;
        }
        String monitorSplit = "##monitor-split##";
        String cmdString = "/bin/sh" + monitorSplit +"-c" + monitorSplit + "docker rm " + shellQuote(containerName) + "";
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("shellPath", cmdString);
        paramMap.put("execPath", null);
        paramMap.put("overTime", 60 * 1000);
        paramMap.put("mark", mark);
        paramMap.put("targetPage", "");
        paramMap.put("dataType", "");

        String response = HttpClient.doPostSecurityByIp("EXEC_SCRIPT_NORMAL","e-monitor-robot-server",
                machineInfo.getIp(), paramMap, 10 * 60 * 1000, 5 * 1000);

        // Robot machines count any non-empty response as success.
        if (StringUtils.isEmpty(response)) {
            return false;
        } else {
            return true;
        }
    }
    /**
     * 统一处理本地执行脚本，和远程执行脚本的方式（param 参数的命令拼接）
     * @param cmds 直接写命令脚本
     */
    private boolean exShellByStrings(String targetMachineId, String targetPage, String dataType, String cmds, String mark, String director) {
        // Master runs the text locally, streaming output to the page; a non-null result means
        // success.
        boolean isMonitorMaster = MachineInfoManager.getInstance().isMasterMonitor(targetMachineId);
        boolean success = false;
        if (isMonitorMaster) {
            File excPath = null;
            if (StringUtils.isNotEmpty(director)) {
                excPath = new File(director);
            }
            success = UtilShell.getInstance().doLinuxShellScrollByStrings(cmds, excPath, targetPage) != null;
        } else {
            // Other machines get the command over HTTP, with the result checked by exShellRemote.
            success = exShellRemote(targetMachineId, targetPage, dataType, cmds, mark, director);
        }
        return success;
    }
    /**
     * 远程执行命令
     *
     * @param targetMachineId 目标主机id
     * @param targetPage      web页面websocket唯一id
     * @param dataType        web执行页面
     * @param shellPath       完整shell路径及参数
     * @param mark            标记
     * @param execPath        执行命令目录
     */
    private boolean exShellRemote(String targetMachineId, String targetPage, String dataType, String shellPath, String mark, String execPath) {
        // 30 minutes (1800000 ms) is the run limit handed to the robot in the request map.
        long overTime = 30l * 60 * 1000;
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("shellPath", shellPath);
        paramMap.put("overTime", overTime);
        paramMap.put("mark", mark);
        paramMap.put("execPath", execPath);
        paramMap.put("targetPage", targetPage);
        paramMap.put("dataType", dataType);
        MachineInfo targetMachine = MachineInfoManager.getInstance().getMachineInfoById(targetMachineId);
        //将数据发送至目标节点,并返回
        String response = null;
        // The withJar flag picks the endpoint and the checker: the Java endpoint (120-minute
        // limit) with checkResp2, or the script endpoint (30-minute limit) with checkResp.
        if (PlatformConfigHelper.withJar) {
            response = HttpClient.doPostSecurity("EXEC_SCRIPT_JAVA", "e-monitor-robot-server", targetMachine.getIp(), paramMap, 120 * 60 * 1000, 15 * 1000);
            return checkResp2(response, targetPage, targetMachine.getIp());
        } else {
            response = HttpClient.doPostSecurity("EXEC_SCRIPT", "e-monitor-robot-server", targetMachine.getIp(), paramMap, 30 * 60 * 1000, 15 * 1000);
            return checkResp(response, targetPage, dataType);
        }
    }
    //检查返回结果
    private boolean checkResp(String response, String targetPage, String dataType) {
        // Success if the top-level status is the string true, or if it is 1 and the data field,
        // itself a JSON string, has status true; e.g.
        // {"status":"1","data":"{\"status\":\"true\"}"} passes.
        boolean success = false;
        String message = "";
        if (StringUtils.isNotEmpty(response)) {
            JSONObject jsonObject = JSON.parseObject(response);
            if (jsonObject != null) {
                String status = jsonObject.getString("status");
                message = (String) jsonObject.get("reason");
                if (StringUtils.isNotEmpty(status)) {
                    if ("true".equals(status)) {
                        success = true;
                    }
                    if ("1".equals(status)) {
                        String data = (String) jsonObject.get("data");
                        JSONObject dataJson = JSON.parseObject(data);
                        if (dataJson != null) {
                            String remoteStatus = (String) dataJson.get("status");
                            message = (String) jsonObject.get("reason");
                            if ("true".equals(remoteStatus)) {
                                success = true;
                            }
                        }
                    }
                }
            }
        }
        // Any failure, including an empty response, sends the reason text to the page's WebSocket.
        if (!success) {
            SendWsProcessor.getInstance().sendWebsocketHavePageFail(targetPage, message);
        }
        return success;
    }

    /*
     * ip 执行命令所在节点ip，日志输出使用
     * targetPage     返回websocket使用pageID
     * response:      节点执行结果，原样返回
     * */
    private boolean checkResp2(String response, String targetPage, String ip) {
        // Looser than checkResp: a top-level status of true or 1 is enough on its own.
        boolean success = false;
        String message = "";
        if (StringUtils.isNotEmpty(response)) {
            JSONObject jsonObject = JSON.parseObject(response);
            if (jsonObject != null) {
                String status = jsonObject.getString("status");
                String data = jsonObject.getString("data");

                // Logs at most the first 2000 characters of data, so huge script output never
                // floods the log.
                LogUtil.writeLog("xc", "", "代理节点" + ip + "执行命令返回结果:" + ((data != null && data.length() >= 2000) ? data.substring(0,2000) : data));

                if (StringUtils.isNotEmpty(status)) {
                    if ("true".equals(status) || "1".equals(status)) {
                        success = true;
                    } else if (StringUtils.isNotEmpty(data)) {
                        try {
                            JSONObject dataJsonObject = JSON.parseObject(data);
                            if (StringUtils.equals(dataJsonObject.getString("status"), "true")) {
                                success = true;
                            }
                        } catch (Exception exception) {

                        }
                    }
                }
            }
        }
        // The failure notice goes to the page named by targetPage.
        if (!success) {
            SendWsProcessor.getInstance().sendWebsocketHavePageFail(targetPage, message);
        }
        return success;
    }

    /**
     * 开启容器服务
     */
    public Boolean startServer(ServerInfo serverInfo, String targetPage) {
        // Same name mapping as the other container actions.
        String containerName = serverInfo.getServerName().replace("-","_");
        if(serverInfo.getServerName().equals("weaver-serverless")){
            containerName = "whisk-scheduler";
        }
        MachineInfo machineInfo = serverInfo.getMachineInfo();
        String scanResult = null;
        List<String> cmdParam = new ArrayList<>();
        cmdParam.add("/bin/sh");
        cmdParam.add("-c");
        cmdParam.add("docker start " + shellQuote(containerName));
        String mark = "docker_start" + containerName;
        // The local branch returns true once docker start returns, whatever it printed.
        if(MachineInfoManager.getInstance().isMasterMonitor(machineInfo.getId())){
            serverInfo.setMonitorstatus(1);
            scanResult = UtilShell.getInstance().doLinuxShell(cmdParam, null, "\n", 60*1000L, mark);
            return true;
        }
        String monitorSplit = "##monitor-split##";
        String cmdString = "/bin/sh" + monitorSplit + "-c" + monitorSplit + "docker start " + shellQuote(containerName) + "";
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("shellPath", cmdString);
        paramMap.put("execPath", null);
        paramMap.put("overTime", 60*1000);
        paramMap.put("mark", mark);
        paramMap.put("targetPage", "");
        paramMap.put("dataType", "");

        String response = HttpClient.doPostSecurityByIp("EXEC_SCRIPT_NORMAL","e-monitor-robot-server",
                machineInfo.getIp(), paramMap, 10 * 60 * 1000, 5 * 1000);
        // Robot machines count any non-empty response as success.
        if (StringUtils.isEmpty(response)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * 获取docker地址和端口号
     */
    public String getDockerPort(String machineId) {
        // Empty string means no port was found, both for blank output and for no match.
        String port = "";
        String cmd = "ps -ef | grep dockerd";
        logger.info("获取docker进程信息，执行命令：" + cmd);
        String s = doLinuxNew(machineId,"","",cmd,"","");
        logger.info("返回结果：" + s);
        // Blank output, including null for a failed local run, ends here with the empty port.
        if(StringUtils.isBlank(s)) {
            return port;
        }
        // 定义正则表达式模式
        String regex = "tcp://[0-9.]+:[0-9]+";
        // 创建 Pattern 对象
        Pattern pattern = Pattern.compile(regex);
        // 创建 Matcher 对象
        Matcher matcher = pattern.matcher(s);

        // 检查是否找到匹配
        if (matcher.find()) {
            // 提取匹配到的 docker 地址
            String result = matcher.group();
            logger.info("提取docker地址的结果：" + result);
            // 定义用于匹配端口号的正则表达式模式
            String portRegex = "(?<=:)[0-9]+";
            // 创建用于匹配端口号的 Pattern 对象
            Pattern portPattern = Pattern.compile(portRegex);
            // 创建用于匹配端口号的 Matcher 对象
            Matcher portMatcher = portPattern.matcher(result);
            // 检查是否找到匹配
            if (portMatcher.find()) {
                // 提取匹配到的端口号
                port = portMatcher.group();
                // The lookbehind needs digits right after a colon; tcp: is followed by //, so only
                // the port matches, giving 12345 in the example.
                logger.info("提取docker的端口号结果：" + port);
            }
        }
        return port;
    }

    /**
     * 通过字符串获取执行返回结果
     * @param targetMachineId  目标节点
     * @param cmds 直接写命令脚本
     */
    public String doLinuxNew(String targetMachineId, String targetPage, String dataType, String cmds, String mark, String director) {
        // Returns raw text: local command output, or on robot machines the unparsed HTTP body,
        // which getDockerPort searches as plain text.
        String response = null;
        boolean isMonitorMaster = MachineInfoManager.getInstance().isMasterMonitor(targetMachineId);
        // Blank commands return null and run nothing; the master lookup above still happens first.
        if(StringUtils.isBlank(cmds)) {
            return null;
        }
        // Master runs bash -c locally with a 10-minute limit, decoding output as UTF-8 and joining
        // lines with the platform line separator.
        if (isMonitorMaster) {
            File excPath = null;
            if (StringUtils.isNotEmpty(director)) {
                excPath = new File(director);
            }
            List<String> list = new ArrayList<>();
            list.add("bash");
            list.add("-c");
            list.add(cmds);
            response = UtilShell.getInstance().doLinuxShell(list, excPath, System.lineSeparator(),
                    10*60*1000L, "", "utf-8");
        } else {
            long overTime = 30l * 60 * 1000;
            String monitorSplit = "##monitor-split##";
            // bash, -c and the command are joined with the split marker, so the robot rebuilds the
            // same three arguments.
            cmds = "bash" + monitorSplit +"-c" + monitorSplit + cmds;
            Map<String, Object> paramMap = new HashMap<>();
            paramMap.put("shellPath", cmds);
            paramMap.put("overTime", overTime);
            paramMap.put("mark", mark);
            paramMap.put("execPath", director);
            paramMap.put("targetPage", targetPage);
            paramMap.put("dataType", dataType);
            MachineInfo targetMachine = MachineInfoManager.getInstance().getMachineInfoById(targetMachineId);
            // Uses the normal-exec endpoint with a 30-minute limit and returns its body as
            // received.
            response = HttpClient.doPostSecurity("EXEC_SCRIPT_NORMAL", "e-monitor-robot-server", targetMachine.getIp(), paramMap, 30 * 60 * 1000, 15 * 1000);
        }
        // Null when the command is blank; otherwise whatever the local shell or the HTTP call
        // returned.
        return response;
    }
}
