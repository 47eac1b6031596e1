/*
 * Checks, starts, stops and removes Docker containers named by a ServerInfo, and runs shell
 * command strings, either on the local host or through an agent on another machine. Each container
 * method builds a /bin/sh -c command with the name single-quoted by shellQuote, then picks a route
 * with isMasterMonitor: locally through UtilShell, or remotely by joining the arguments with a
 * split marker and posting an EXEC_SCRIPT_NORMAL request to the machine's IP. getStatus turns
 * docker ps output into status codes on the ServerInfo and saves them through ServerInfoManager,
 * while the other container methods return only whether their step went through. One shared
 * instance is handed out by getInstance.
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
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.mapper.ServerInfoMapper;
import weaver.monitor.rule.common.ui.util.LogUtil;
import weaver.monitor.util.PropUtil;
import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.util.UtilShell;
import weaver.monitor.websocket.SendWsProcessor;

/**
 * @Description server动作
 */
public class ContainerAroundServerAction {
    private static Logger logger = Logger.getLogger(ServerAction.class);

    /**
     * Holder idiom: the JVM creates SERVER only when this nested class is first loaded, on the
     * first getInstance call, and class initialization makes that creation happen once even under
     * concurrent callers.
     */
    private static class AroundServerActionHolder {
        private static final ContainerAroundServerAction SERVER = new ContainerAroundServerAction();
    }

    public static ContainerAroundServerAction getInstance() {
        return AroundServerActionHolder.SERVER;
    }

    //方法参数配置文件
    private static Properties properties = PropUtil.getProperties(
            new File(RuntimeUtil.getMonitorAppConf()+ File.separator + "aroundServerShell.properties"));


    /**
     * Looked up from the Spring context when the singleton is built, so the application context
     * must be ready before getInstance is first called.
     */
    private ServerInfoMapper serverInfoMapper = (ServerInfoMapper) SpringContextUtil.getBean(ServerInfoMapper.class);

    /**
     * Sets monitorstatus (1 when the command result came back, 0 when it did not) and serverstatus
     * (1 not running, 5 running, 6 running and access check passed) on the passed object, saves
     * them and returns the same object.
     */
    public ServerInfo getStatus(ServerInfo serverInfo, String targetPage) {
        String containerName = serverInfo.getServerName();
        MachineInfo machineInfo = serverInfo.getMachineInfo();
        List<String> cmdParam = new ArrayList<>();
        cmdParam.add("/bin/sh");
        cmdParam.add("-c");
        // grep matches any substring, so name "web" also picks up lines for "web2"; the NAMES
        // column check further down narrows the hits to an exact name.
        cmdParam.add("docker ps | grep " + shellQuote(containerName));
        String scanResult = null;
        // The mark is the container name prefixed with the operation, so each container gets its
        // own tag for the command.
        String mark = "docker_ps" + containerName;
        // The local route is taken when the target machine is the master monitor itself; any other
        // machine is reached through its agent.
        if (MachineInfoManager.getInstance().isMasterMonitor(machineInfo.getId())) {
            // 非代理部署模式
            serverInfo.setMonitorstatus(1);
            scanResult = UtilShell.getInstance().doLinuxShell(cmdParam, null, "\n", 60*1000, mark);
        }else{
            // 通过代理节点远程执行
            String monitorSplit = "##monitor-split##";
            // The agent receives one string and splits it back into argv on the marker, giving the
            // same three arguments as the local list above.
            String cmdString = "/bin/sh" + monitorSplit + "-c" + monitorSplit + "docker ps | grep " + shellQuote(containerName) +"";
            Map<String, Object> paramMap = new HashMap<>();
            paramMap.put("shellPath", cmdString);
            paramMap.put("execPath", null);
            paramMap.put("overTime", 60*1000);
            paramMap.put("mark", mark);
            paramMap.put("targetPage", "");
            paramMap.put("dataType", "");
            String response = HttpClient.doPostSecurityByIp("EXEC_SCRIPT_NORMAL", "e-monitor-robot-server", machineInfo.getIp(), paramMap, 600*1000, 5*1000);
            // No reply from the agent returns at once with monitor 0 and server 1, without calling
            // updateServerStatus, so the stored status is left as it was.
            if (StringUtils.isEmpty(response)){
                // 空
                serverInfo.setMonitorstatus(0);
                serverInfo.setServerstatus(1);
                return serverInfo;
            }
            serverInfo.setMonitorstatus(1);
            JSONObject jsonObject = JSON.parseObject(response);
            scanResult = jsonObject.getString("data");
        }
        // A null result means the shell call produced no output object, so the container is marked
        // down and the monitor as unable to see it, and this is saved.
        if(scanResult == null) {
            serverInfo.setServerstatus(1);
            serverInfo.setMonitorstatus(0);
            ServerInfoManager.getInstance(ActionType.OTHER).updateServerStatus(serverInfo);
            return serverInfo;
        }
        // Empty output means grep found no line with the name, so the container is taken as not
        // running.
        if (scanResult.equals("")) {
            serverInfo.setServerstatus(1);
            ServerInfoManager.getInstance(ActionType.OTHER).updateServerStatus(serverInfo);
            return serverInfo;
        } else {
            List<String> lines = Arrays.asList(scanResult.split("\n"));
            List<String> tmp= new ArrayList<>();
            for (String line : lines){
                // Lines showing a grep or tail -f command line are dropped so they do not count as
                // a running container.
                if (!line.contains(" grep ") && !line.contains("tail -f")){
                    // For weaver-serverless, only lines containing whisk-scheduler count. For any
                    // other name, a line counts when its NAMES column holds exactly that name.
                    if (!serverInfo.getServerName().equals("weaver-serverless")){
                        if (nameColumnMatches(line, containerName)) {
                            tmp.add(line);
                        }
                    }else{
                        if (line.contains("whisk-scheduler")){
                            tmp.add(line);
                        }
                    }
                }
            }

            // Any one matching line is enough; the container is then at least running (5).
            if (tmp.size() >0){

                serverInfo.setServerstatus(5);
                if ("filebeat".equals(serverInfo.getServerName())) {
                    serverInfo.setServerstatus(6);
                } else {
                    // filebeat is promoted to 6 without a probe; any other container reaches 6
                    // only when AroundServerAction.getAccess succeeds for it, otherwise it stays
                    // at 5.
                    if (AroundServerAction.getInstance().getAccess(serverInfo, targetPage)) {
                        serverInfo.setServerstatus(6);
                    }
                }
            }else{
                serverInfo.setServerstatus(1);
            }

        }
        // Every path that reaches here, running or not, saves the status before returning.
        ServerInfoManager.getInstance(ActionType.OTHER).updateServerStatus(serverInfo);
        return serverInfo;
    }

    /**
     * docker容器是否删除
     * @param serverInfo
     * @param targetPage
     * @return
     */
    public boolean getContainerRmStatus(ServerInfo serverInfo, String targetPage) {
        // Returns true only when the command ran and printed nothing, meaning no container of any
        // state, running or stopped, has exactly this name; a missing agent reply or a null result
        // gives false.
        String containerName = serverInfo.getServerName();
        MachineInfo machineInfo = serverInfo.getMachineInfo();
        List<String> cmdParam = new ArrayList<>();
        cmdParam.add("/bin/sh");
        cmdParam.add("-c");
        // --format prints one name per line, grep -F takes the name literally and -x demands a
        // whole-line match, and -- keeps a name starting with a dash from being read as a grep
        // option.
        cmdParam.add("docker ps -a --format '{{.Names}}' | grep -Fx -- " + shellQuote(containerName));
        String scanResult = null;
        String mark = "docker_ps" + containerName;
        if (MachineInfoManager.getInstance().isMasterMonitor(machineInfo.getId())) {
            // 非代理部署模式
            serverInfo.setMonitorstatus(1);
            scanResult = UtilShell.getInstance().doLinuxShell(cmdParam, null, "\n", 60*1000, mark);
        }else{
            // 通过代理节点远程执行
            String monitorSplit = "##monitor-split##";
            String cmdString = "/bin/sh" + monitorSplit + "-c" + monitorSplit + "docker ps -a --format '{{.Names}}' | grep -Fx -- " + shellQuote(containerName) +"";
            Map<String, Object> paramMap = new HashMap<>();
            paramMap.put("shellPath", cmdString);
            paramMap.put("execPath", null);
            paramMap.put("overTime", 60*1000);
            paramMap.put("mark", mark);
            paramMap.put("targetPage", "");
            paramMap.put("dataType", "");
            String response = HttpClient.doPostSecurityByIp("EXEC_SCRIPT_NORMAL", "e-monitor-robot-server", machineInfo.getIp(), paramMap, 600*1000, 5*1000);
            if (StringUtils.isEmpty(response)){
                return false;
            }
            serverInfo.setMonitorstatus(1);
            JSONObject jsonObject = JSON.parseObject(response);
            scanResult = jsonObject.getString("data");
        }

        // Example: after removing "web", docker ps -a lists only "web2", grep -Fx finds no whole
        // line "web", output is "" and the result is true.
        if (scanResult != null && scanResult.equals("")) {
            return true;
        }
      return false;
    }

    /**
     * The local route reports true regardless of what docker printed; the remote route reports
     * true for any non-empty agent reply, so true means the command was sent, not that the
     * container stopped.
     */
    public Boolean stopServer(ServerInfo serverInfo, String targetPage) {
        String containerName = serverInfo.getServerName();
        MachineInfo machineInfo = serverInfo.getMachineInfo();
        List<String> cmdParam = new ArrayList<>();
        cmdParam.add("/bin/sh");
        cmdParam.add("-c");
        cmdParam.add("docker stop " + shellQuote(containerName));
        String scanResult = null;
        String mark = "docker_stop" + containerName;
        if (MachineInfoManager.getInstance().isMasterMonitor(machineInfo.getId())) {
            // 非代理部署模式
            serverInfo.setMonitorstatus(1);
            scanResult = UtilShell.getInstance().doLinuxShell(cmdParam, null, "\n", 60*1000, mark);
            return true;
        }else{
            // 通过代理节点远程执行
            String monitorSplit = "##monitor-split##";
            String cmdString = "/bin/sh" + monitorSplit + "-c" + monitorSplit + "docker stop " + shellQuote(containerName) +"";
            Map<String, Object> paramMap = new HashMap<>();
            paramMap.put("shellPath", cmdString);
            paramMap.put("execPath", null);
            paramMap.put("overTime", 60*1000);
            paramMap.put("mark", mark);
            paramMap.put("targetPage", "");
            paramMap.put("dataType", "");
            String response = HttpClient.doPostSecurityByIp("EXEC_SCRIPT_NORMAL", "e-monitor-robot-server", machineInfo.getIp(), paramMap, 600*1000, 5*1000);
            if (StringUtils.isEmpty(response)){
                return false;
            }
            return true;
        }
    }

    /**
     * Removal alone is not trusted: only when the follow-up listing no longer shows the name is
     * true returned.
     */
    public Boolean rmContainerServer(ServerInfo serverInfo, String targetPage) {
        //先删除容器
        if (!rmContainer(serverInfo, targetPage)) {
           return false;
        }
        // 查看容器状态是否已经删除完成
        if (!getContainerRmStatus(serverInfo,targetPage)) {
            return false;
        }
        // 容器已经删除完成
        return true;
    }

    /**
     * 只删除docker容器
     * @param serverInfo
     * @param targetPage
     * @return
     */
    private boolean rmContainer(ServerInfo serverInfo, String targetPage) {
        String containerName = serverInfo.getServerName();
        MachineInfo machineInfo = serverInfo.getMachineInfo();
        List<String> cmdParam = new ArrayList<>();
        cmdParam.add("/bin/sh");
        cmdParam.add("-c");
        // docker rm is run without -f, which Docker refuses for a running container; rmContainer
        // still reports true locally, and the listing check in rmContainerServer then returns
        // false because the name remains.
        cmdParam.add("docker rm " + shellQuote(containerName));
        String scanResult = null;
        String mark = "docker_rm" + containerName;
        if (MachineInfoManager.getInstance().isMasterMonitor(machineInfo.getId())) {
            // 非代理部署模式
            serverInfo.setMonitorstatus(1);
            scanResult = UtilShell.getInstance().doLinuxShell(cmdParam, null, "\n", 60*1000, mark);
            return true;
        }else{
            // 通过代理节点远程执行
            String monitorSplit = "##monitor-split##";
            String cmdString = "/bin/sh" + monitorSplit + "-c" + monitorSplit + "docker rm " + shellQuote(containerName) +"";
            Map<String, Object> paramMap = new HashMap<>();
            paramMap.put("shellPath", cmdString);
            paramMap.put("execPath", null);
            paramMap.put("overTime", 60*1000);
            paramMap.put("mark", mark);
            paramMap.put("targetPage", "");
            paramMap.put("dataType", "");
            String response = HttpClient.doPostSecurityByIp("EXEC_SCRIPT_NORMAL", "e-monitor-robot-server", machineInfo.getIp(), paramMap, 600*1000, 5*1000);
            if (StringUtils.isEmpty(response)){
                return false;
            }
            return true;
        }
    }


    /**
     * Runs a command string with an optional working directory: locally success is a non-null
     * result from doLinuxShellScrollByStrings, remotely the outcome of exShellRemote.
     */
    private boolean exShellByStrings(String targetMachineId, String targetPage, String dataType, String cmds,
                             String mark, String director) {
        // 判断是否为主监控节点
        boolean isMonitorMaster = MachineInfoManager.getInstance().isMasterMonitor(targetMachineId);
        boolean success = false;
        if (isMonitorMaster) {
            // 本机执行
            File excPath = null;
            if (StringUtils.isNotEmpty(director)) {
                excPath = new File(director);
            }
            success = UtilShell.getInstance().doLinuxShellScrollByStrings(cmds, excPath, targetPage) != null;
        } else {
            success = exShellRemote(targetMachineId, targetPage, dataType, cmds, mark, director);
        }
        return success;
    }

    /**
     * Unlike the container methods, the command string is sent as given, without the split marker,
     * and the page and data type are passed through so the agent can tag its output.
     */
    private boolean exShellRemote(String targetMachineId, String targetPage, String dataType, String shellPath,
                                  String mark, String execPath) {
        // killshell超时时间
        long overTime = 30 * 60 * 1000;
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("shellPath", shellPath);
        paramMap.put("overTime", overTime);
        paramMap.put("mark", mark);
        paramMap.put("execPath", execPath);
        paramMap.put("targetPage", targetPage);
        paramMap.put("dataType", dataType);
        MachineInfo targetMachine = MachineInfoManager.getInstance().getMachineInfoById(targetMachineId);
        String response = null;
        // withJar selects the EXEC_SCRIPT_JAVA endpoint with a two-hour request timeout and
        // checkResp2; otherwise EXEC_SCRIPT with thirty minutes and checkResp. Both pass a
        // thirty-minute overTime to the agent.
        if (PlatformConfigHelper.withJar){
            //代理执行shell超时时间2小时
            response = HttpClient.doPostSecurity("EXEC_SCRIPT_JAVA", "e-monitor-robot-server", targetMachine.getIp(),
                    paramMap, 120*60*1000, 15*1000);
            return checkResp2(response, targetPage, targetMachine.getIp());
        }else{
            response = HttpClient.doPostSecurity("EXEC_SCRIPT", "e-monitor-robot-server", targetMachine.getIp(),
                    paramMap, 30*60*1000, 15*1000);
            return checkResp(response, targetPage, dataType);
        }
    }

    /**
     * 返回结果校验
     * @param response
     * @param targetPage
     * @param dataType
     * @return
     */
    private boolean checkResp(String response, String targetPage, String dataType){
        // On failure, including an empty or unparsable-to-object reply, the reason text is pushed
        // to the page over WebSocket; message stays "" when no reason was read.
        boolean success = false;
        String message = "";
        if (StringUtils.isNotEmpty(response)) {
            JSONObject jsonObject = JSON.parseObject(response);
            if (jsonObject != null) {
                String status = jsonObject.getString("status");
                message = (String) jsonObject.get("reason");
                if (StringUtils.isNotEmpty(status)) {
                    // Status "true" succeeds at once; status "1" means the agent answered and the
                    // real outcome is the "status" inside the JSON string held in data.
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
        if (!success) {
            // 执行不成功通过ws把结果同步到客户端日志
            SendWsProcessor.getInstance().sendWebsocketHavePageFail(targetPage, message);
        }
        return success;
    }

    /**
     * 返回结果校验
     * @param response
     * @return
     */
    private boolean checkResp2(String response, String targetPage, String ip){
        // Here "true" and "1" both count as success outright; any other status falls back to the
        // status inside data.
        boolean success = false;
        String message = "";
        if (StringUtils.isNotEmpty(response)) {
            JSONObject jsonObject = JSON.parseObject(response);
            if (jsonObject != null) {
                String status = jsonObject.getString("status");
                String data = jsonObject.getString("data");
                // The agent output is written to the log cut to its first 2000 characters, so
                // large output does not flood the log.
                LogUtil.writeLog("xc", "", "代理节点"+ip+"执行命令返回结果:"+(data != null && data.length() >= 2000 ? data.substring(0, 2000) : data));
                if (StringUtils.isNotEmpty(status)) {
                    if ("true".equals(status) || "1".equals(status)) {
                        success = true;
                    } else if (StringUtils.isNotEmpty(data)) {
                        //判断返回内容里是否返回的true
                        try {
                            // Data that is not JSON, or parses to null, raises an exception that
                            // is swallowed, leaving success false.
                            JSONObject dataJsonObject = JSON.parseObject(data);
                            if (StringUtils.equals(dataJsonObject.getString("status"), "true")) {
                                success = true;
                            }
                        } catch (Exception e) {
                            // 忽略报错
                        }

                    }
                }
            }
        }
        if (!success) {
            // 执行不成功通过ws把结果同步到客户端日志
            SendWsProcessor.getInstance().sendWebsocketHavePageFail(targetPage, message);
        }
        return success;
    }

    /**
     * Same two routes and same meaning of true as stopServer: local runs always report true,
     * remote runs report whether the agent replied at all.
     */
    public Boolean startServer(ServerInfo serverInfo, String targetPage) {
        String containerName = serverInfo.getServerName();
        MachineInfo machineInfo = serverInfo.getMachineInfo();
        List<String> cmdParam = new ArrayList<>();
        cmdParam.add("/bin/sh");
        cmdParam.add("-c");
        cmdParam.add("docker start " + shellQuote(containerName));
        String scanResult = null;
        String mark = "docker_start" + containerName;
        if (MachineInfoManager.getInstance().isMasterMonitor(machineInfo.getId())) {
            // 非代理部署模式
            serverInfo.setMonitorstatus(1);
            scanResult = UtilShell.getInstance().doLinuxShell(cmdParam, null, "\n", 60*1000, mark);
            return true;
        }else{
            // 通过代理节点远程执行
            String monitorSplit = "##monitor-split##";
            String cmdString = "/bin/sh" + monitorSplit + "-c" + monitorSplit + "docker start " + shellQuote(containerName) +"";
            Map<String, Object> paramMap = new HashMap<>();
            paramMap.put("shellPath", cmdString);
            paramMap.put("execPath", null);
            paramMap.put("overTime", 60*1000);
            paramMap.put("mark", mark);
            paramMap.put("targetPage", "");
            paramMap.put("dataType", "");
            String response = HttpClient.doPostSecurityByIp("EXEC_SCRIPT_NORMAL", "e-monitor-robot-server", machineInfo.getIp(), paramMap, 600*1000, 5*1000);
            if (StringUtils.isEmpty(response)){
                return false;
            }
            return true;
        }
    }

    public String getDockerPort(String machineId){
        String cmd = "ps -ef | grep dockerd";
        logger.info("获取docker进程信息，执行命令："+cmd);
        String s = doLinuxNew(machineId, "", "", cmd, "", "");
        logger.info("返回结果："+s);
        String port = "";
        if(StringUtils.isBlank(s)){
            return port;
        }
        // 正则表达式
        String regex = "tcp://[0-9.]+:[0-9]+";
        Pattern pattern = Pattern.compile(regex);

        // 匹配目标字符串
        Matcher matcher = pattern.matcher(s);

        // 提取匹配到的docker地址
        if (matcher.find()) {
            String result = matcher.group();
            logger.info("提取docker地址的结果："+result);

            // 正则表达式
            String regex2 = "(?<=:)[0-9]+";
            Pattern pattern2 = Pattern.compile(regex2);

            // 匹配目标字符串
            Matcher matcher2 = pattern2.matcher(result);

            // 提取匹配到的数字
            if (matcher2.find()) {
                port = matcher2.group();
                logger.info("提取docker的端口号结果："+port);
            }
        }
        return port;
    }

    /**
     * Returns raw output: locally the shell's text, remotely the agent's HTTP body unparsed,
     * unlike getStatus which reads its data field.
     */
    public String doLinuxNew(String targetMachineId, String targetPage, String dataType, String cmds,
                                String mark, String director) {
        // 判断是否为主监控节点
        boolean isMonitorMaster = MachineInfoManager.getInstance().isMasterMonitor(targetMachineId);
        // A blank command returns null before anything is run.
        if (StringUtils.isBlank(cmds)) {
            return null;
        }
        String response;
        if (isMonitorMaster) {
            // 本机执行
            File excPath = null;
            if (StringUtils.isNotEmpty(director)) {
                excPath = new File(director);
            }
            List<String> list = new ArrayList<>();
            list.add("bash");
            list.add("-c");
            list.add(cmds);
            // Local runs use bash rather than /bin/sh, decode output as UTF-8, join lines with the
            // platform separator and allow ten minutes.
            response = UtilShell.getInstance().doLinuxShell(list, excPath, System.lineSeparator(), 10 * 60 * 1000l, "","utf-8");
        } else {
            // killshell超时时间
            long overTime = 30 * 60 * 1000;
            String monitorSplit = "##monitor-split##";
            // The whole command string stays one argument after bash -c, so pipes such as the one
            // in getDockerPort are interpreted by the remote shell.
            cmds = "bash" + monitorSplit + "-c" + monitorSplit + cmds;
            Map<String, Object> paramMap = new HashMap<>();
            paramMap.put("shellPath", cmds);
            paramMap.put("overTime", overTime);
            paramMap.put("mark", mark);
            paramMap.put("execPath", director);
            paramMap.put("targetPage", targetPage);
            paramMap.put("dataType", dataType);
            MachineInfo targetMachine = MachineInfoManager.getInstance().getMachineInfoById(targetMachineId);
            response = HttpClient.doPostSecurity("EXEC_SCRIPT_NORMAL", "e-monitor-robot-server", targetMachine.getIp(),
                                paramMap, 30*60*1000, 15*1000);
        }
        return response;
    }

    /**
     * 将参数包装为shell单引号字符串
     * @param value
     * @return
     */
    private static String shellQuote(String value) {
        if (value == null) {
            return "''";
        }
        // Inside single quotes the shell expands nothing, so spaces, $, ; and | stay literal; an
        // embedded quote closes the string, adds an escaped quote and reopens it, so it's becomes
        // 'it'\''s'.
        return "'" + value.replace("'", "'\\''") + "'";
    }

    /**
     * docker ps输出行的最后一列(NAMES)是否包含该名称
     */
    static boolean nameColumnMatches(String line, String name) {
        // Takes the last whitespace-separated field as NAMES and splits it on commas; for a line
        // ending "Up 2 hours 80/tcp web,web-alias", "web" matches and "web2" does not. A blank
        // line yields one empty field, so it matches no non-empty name.
        String[] cols = line.trim().split("\\s+");
        return Arrays.asList(cols[cols.length - 1].split(",")).contains(name);
    }
}
