/*
 * Writes a bash `run.sh` startup script for each "weaver-serverless" server on that server's
 * machine, but only when the file does not already exist. `genRun` walks the servers and calls
 * `generateRunScript` for each. `generateRunScript` refreshes the server's status. When the status
 * is 6, it rebuilds the `docker run` command from `docker inspect` output for the whisk-scheduler
 * container. Otherwise, or when that rebuild yields nothing, it fills a fixed template with an
 * internal host URL from Nacos and the dockerd TCP port. The port is read from `ps` output, run
 * locally on the master monitor or through an HTTP call to the robot server on other machines.
 */
package weaver.monitor.rule.common.base.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.apache.commons.lang3.StringUtils;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.ActionType;
import weaver.monitor.log.Logger;
import weaver.monitor.log.LoggerType;
import weaver.monitor.log.LoggerUtil;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.model.BaseException;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.bus.complexOpe.ServerAction;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.ui.util.NacosUtil;
import weaver.monitor.rule.common.ui.util.ServiceUtil;
import weaver.monitor.rule.common.util.RemoteFileUtil;
import weaver.monitor.rule.common.util.RemoteShellUtils;
import weaver.monitor.util.UtilShell;

/**
 *
 *作用：生成serverless run.sh 的启动脚本
 **/
public final class ServerlessRunScriptHelper {

    private static Logger logger = LoggerUtil.createNewTypeLog(LoggerType.SERVER_OPERATION);

    /**
     * 参数 docker端口 环境变量 对应mount 内容
     */
    private static final String READ_REAL_CMD_MODEL = "docker run -p [port]:8084 --name whisk-scheduler -d --add-host host.docker.internal:"
            + ServiceUtil.getDockerIp() + " [env] [mount] whisk-scheduler:latest";
    /**
     * 不存在容器信息时候使用的命令
     */
    private static final String GEN_CMD_MODEL = "docker run -p [port]:8084 --name whisk-scheduler -d --add-host host.docker.internal:" + ServiceUtil.getDockerIp() +" -e WHISK_MODULE=docker -e DOCKER_LOCALIMAGE=true -e WHISK_CONTAINERPOOL_USERMEMORY=10 -e ECODE_URL=[host] -e RUNTIMES_MANIFESTS_NODEJS16_IMAGE=node-actuator:latest -e RUNTIMES_MANIFESTS_JAVA8_IMAGE=java-actuator:latest -e DOCKER_HOST=tcp://host.docker.internal:[dockerPort] -v /data/serverless/log:/opt/ws_scheduler whisk-scheduler:latest";

    /**
     * 批量生成serverless run脚本
     */
    public static void genRun() {
        // The try wraps the whole loop, so an exception for one server stops the servers after it
        // and is only logged.
        try {
            List<ServerInfo> serverInfos = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("weaver-serverless");
            for (ServerInfo serverInfo : serverInfos) {
                // 遍历处理
                generateRunScript(serverInfo);
            }
        } catch (Exception e) {
            logger.error("生成serverless脚本失败", e);
        }
    }
    /**
     * 生成运行脚本
     */
    public static GenRunScriptResult generateRunScript(ServerInfo serverInfo) {
        GenRunScriptResult result = new GenRunScriptResult();
        // `File` is used just to join the directory and name into a path string; the file itself
        // lives on the remote machine identified by machine id.
        String runPath = new File(serverInfo.getServerDir(), "run.sh").getAbsolutePath();
        result.setScriptPath(runPath);
        // An existing script is never overwritten; in that branch commands stay null in the
        // result.
        if (!RemoteFileUtil.existsForMachineId(runPath, serverInfo.getMachineInfo().getId())) {
            logger.info("serverless服务run脚本不存在，开始生成脚本");
            // 通过接口更新容器状态，从运维平台获取最新状态
            serverInfo = ServerAction.getInstance().getStatus(serverInfo.getId());
            // 根据容器的信息，尝试读取docker容器，生成run.sh脚本
            String commands = null;
            // 1.判断状态是否为“运行中”，
            if (serverInfo.getServerstatus() != 6) {
                // 状态异常，通过运维平台将之前的参数进行组装生成
                commands =  getCommandByMonitor(serverInfo.getMachineInfo(), "whisk-scheduler", serverInfo.getServerport());
                logger.error("serverless服务状态异常，通过运维平台拼接脚本");
            } else {
                // 已启动，直接反读docker容器配置生成run.sh脚本
                commands = getCommandByHistoryEnv(serverInfo.getMachineInfo(), "whisk-scheduler", serverInfo.getServerport());
                // Blank covers the null returned when inspect lists no matching container or the
                // container lacks env or mount data.
                if (StringUtils.isBlank(commands)){
                    logger.info("serverless服务run脚本通过历史容器生成失败，开始通过运维平台拼接脚本");
                    commands =  getCommandByMonitor(serverInfo.getMachineInfo(), "whisk-scheduler", serverInfo.getServerport());
                }
            }
            result.setCommands(commands);
            // 生成脚本内容
            String scriptContext = "#!/bin/bash\n" + commands;
            // 写入脚本
            RemoteFileUtil.writeToFile(runPath, scriptContext, serverInfo.getMachineInfo().getId());
            // 赋权
            RemoteFileUtil.power(runPath, serverInfo.getMachineInfo().getId());
            // Success is judged by re-checking that the file exists after writing and granting
            // permissions, not by the return of either call.
            result.setGenSuccess(RemoteFileUtil.existsForMachineId(runPath, serverInfo.getMachineInfo().getId()));
        } else {
            // Treated as success even though no commands were produced in this call.
            result.setGenSuccess(true);
        }
        logger.info("serverless服务run脚本生成完成，结果：{}，脚本路径：{},命令内容：{}", result.isGenSuccess(),
                runPath, result.getCommands());
        return result;
    }
    /**
     * 获取docker容器配置，拼接命令行
     *
     * @param containerName 容器名称
     * @param serverPort    容器外部端口
     * @return 拼接的命令，无法读取容器配置时为null
     */
    public static String getCommandByHistoryEnv(MachineInfo  machineInfo,String containerName, String serverPort) {
        // 执行命令获取容器信息
        String shellRs = RemoteShellUtils.executeCommand("docker inspect " + containerName, "docker inspect", 15000, machineInfo.getId());
        JSONArray jsonArray = null;
        try {
            // A parse failure is rethrown unchecked, so it leaves `generateRunScript` without
            // reaching the template fallback, which only runs on a null result.
            jsonArray = JSON.parseArray(shellRs);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        // An empty inspect result such as "[]" returns null, which the caller turns into the
        // template path.
        if (jsonArray==null||jsonArray.size()==0){
            return null;
        }
        String env = null;
        String mount = null;
        for (int i = 0; i < jsonArray.size(); i++) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            String envName = jsonObject.getString("Name");
            // Docker reports names with a leading slash, e.g. "/whisk-scheduler", hence a contains
            // check; if several entries match, the last one's env and mounts win.
            if (StringUtils.containsIgnoreCase(envName, containerName)){
                // Example: "RUNTIMES_MANIFESTS_JAVA8_IMAGE=foo:1" becomes "-e
                // RUNTIMES_MANIFESTS_JAVA8_IMAGE=java-actuator:latest", while other lines keep
                // their value with "-e " prefixed.
                List<String> envLines = jsonObject.getJSONObject("Config").getJSONArray("Env").toJavaList(String.class);
                // 这里替换一下环境变量的的值RUNTIMES_MANIFESTS_NODEJS16_IMAGE和RUNTIMES_MANIFESTS_JAVA8_IMAGE
                List<String> envs = envLines.stream().map(line -> {
                     if (StringUtils.containsIgnoreCase(line, "RUNTIMES_MANIFESTS_NODEJS16_IMAGE=")){
                         return "RUNTIMES_MANIFESTS_NODEJS16_IMAGE=node-actuator:latest";
                     } else if (StringUtils.containsIgnoreCase(line, "RUNTIMES_MANIFESTS_JAVA8_IMAGE=")){
                         return "RUNTIMES_MANIFESTS_JAVA8_IMAGE=java-actuator:latest";
                     }
                     return line;
                }).map(line -> "-e " + line).collect(Collectors.toList());
                env = String.join(" ", envs);
                JSONArray mountArray = jsonObject.getJSONArray("Mounts");
                List<String> mounts = new ArrayList<>();
                for (int j = 0; j < mountArray.size(); j++) {
                    JSONObject mountJson = mountArray.getJSONObject(j);
                    // Each mount becomes "-v source:destination"; any other mount settings in the
                    // inspect data are not carried over.
                    mounts.add("-v " + mountJson.getString("Source") + ":" + mountJson.getString("Destination")  );
                }

                mount = String.join(" ",mounts);

            }
        }
        // Both parts must be non-blank, so a container with no mounts also yields null and sends
        // the caller to the template.
        if (StringUtils.isNotBlank(env) && StringUtils.isNotBlank(mount)){
            return READ_REAL_CMD_MODEL.replace("[port]", serverPort).replace("[env]", env).replace("[mount]",mount);
        }
        return null;

    }


    /**
     * 通过运维平台拼接
     */
    public static String getCommandByMonitor(MachineInfo  machineInfo,String containerName, String serverPort) {
        // The internal address is read from the Nacos properties entry and becomes `ECODE_URL`; a
        // missing value aborts generation with a `BaseException`.
        String oaPrivateURL =  NacosUtil.getSingleConfigByDataId("weaver-common-cas-core.properties", "weaver.cas.base.host.url");
        if (oaPrivateURL == null) throw new BaseException("11111", "内网地址查询失败");
        // If no port is found this is an empty string, leaving the `DOCKER_HOST` value ending in a
        // colon.
        String dockerPort = getDockerPort(machineInfo.getId());
        return GEN_CMD_MODEL.replace("[host]", oaPrivateURL).replace("[port]",serverPort).replace("[dockerPort]", dockerPort);
    }

    /**
     * 获取docker 地址端口信息
     */
    private static String getDockerPort(String machineId) {
        String cmd = "ps -ef | grep dockerd";
        // 获取进程信息
        logger.info("获取docker进程信息，执行命令：" + cmd);
        // Only the machine id and command matter here; the page, data type, mark and working
        // directory are passed empty.
        String s = doLinuxNew(machineId, "", "", cmd, "", "");
        logger.info("返回结果：" + s);

        String port = "";
        // A blank or null response from either execution path yields an empty port.
        if (StringUtils.isBlank(s)) {
            return port;
        }

        String regex = "tcp://[0-9.]+:[0-9]+";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(s);

        if (matcher.find()) {
            String result = matcher.group();
            logger.info("提取docker地址的结果：" + result);

            String portRegex = "(?<=:)[0-9]+";
            Pattern portPattern = Pattern.compile(portRegex);
            Matcher portMatcher = portPattern.matcher(result);

            if (portMatcher.find()) {
                port = portMatcher.group();
                logger.info("提取docker的端口号结果：" + port);
            }
        }

        return port;
    }

    /**
     * 在目标机器上执行Linux命令
     *
     * @param cmds 命令集合
     * @param mark 日志标记
     * @return 操作结果
     */
    private static String doLinuxNew(String targetMachineId, String targetPage, String dataType, String cmds, String mark, String director) {

        MachineInfoManager machineinfoManager = MachineInfoManager.getInstance();
        // Decides whether the command runs in this JVM's host shell or is sent to the target
        // machine over HTTP.
        boolean isMonitorMaster = machineinfoManager.isMasterMonitor(targetMachineId);
        // A blank command returns null before anything is executed.
        if (StringUtils.isBlank(cmds)) {
            return null;
        }
        String response;
        if (isMonitorMaster) {
            File excPath = null;
            // An empty directory leaves the working directory null, so the shell uses the default.
            if (StringUtils.isNotEmpty(director)) {
                excPath = new File(director);
            }
            List<String> list = new ArrayList<>();
            list.add("bash");
            list.add("-c");
            list.add(cmds);
            // Runs as "bash -c <cmds>" with a 10-minute timeout and UTF-8 output decoding.
            response = UtilShell.getInstance().doLinuxShell(list, excPath, System.lineSeparator(), 10*60*1000L, "", "utf-8");
        } else {
            long overTime = 30*60*1000L;
            String monitorSplit = "##monitor-split##";
            // The remote side receives the argument list joined by the marker, e.g.
            // "bash##monitor-split##-c##monitor-split##ps -ef | grep dockerd".
            cmds = "bash" + monitorSplit + "-c" + monitorSplit + cmds;
            Map<String, Object> paramMap = new HashMap<String, Object>();
            paramMap.put("shellPath", cmds);
            paramMap.put("overTime", overTime);
            paramMap.put("mark", mark);
            paramMap.put("execPath", director);
            paramMap.put("targetPage", targetPage);
            paramMap.put("dataType", dataType);

            MachineInfo targetMachine = MachineInfoManager.getInstance().getMachineInfoById(targetMachineId);


            // The request timeout of 30 minutes matches the `overTime` sent in the parameters.
            response = HttpClient.doPostSecurity("EXEC_SCRIPT_NORMAL",  "e-monitor-robot-server", targetMachine.getIp(), paramMap, 30 * 60 * 1000, 15000);
        }
        return response;
    }

    /**
     * Throwing here also blocks instantiation through reflection, keeping the class as static
     * helpers only.
     */
    private ServerlessRunScriptHelper() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

    /**
     * Lombok generates accessors, so the boolean flag is read through `isGenSuccess`, as the log
     * call in `generateRunScript` does.
     */
    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    public static class GenRunScriptResult{
        private boolean genSuccess;
        private String commands;
        private String scriptPath;
    }


}
