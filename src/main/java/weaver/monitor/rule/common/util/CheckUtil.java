/*
 * Runs pre-install checks against a target machine: whether a file exists, whether an install
 * directory is empty, whether enough memory is free and whether a port is free. It also has
 * helpers that copy a script to a machine and run commands there. Each check first asks
 * MachineInfoManager whether the machine id is the master monitor. If so, the check runs locally
 * through java.io.File or UtilShell; otherwise it posts a request to the agent at that machine's
 * IP through HttpClient and reads the JSON reply. On non-master machines the shell port checks
 * push their script with sendFile before running it through doLinux. Most Boolean checks return
 * null when they catch an exception, so callers must treat null as an unknown result.
 */
package weaver.monitor.rule.common.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.util.CollectionUtils;
import org.springframework.util.ObjectUtils;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.core.PlatformConfigHelper;
import weaver.monitor.log.Logger;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.constant.InstallConfigConstant;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.ui.manage.MicroServerManager;
import weaver.monitor.rule.common.ui.util.LogUtil;
import weaver.monitor.util.LinuxOP;
import weaver.monitor.util.PropUtil;
import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.util.UtilShell;
import weaver.monitor.websocket.SendWsProcessor;

public class CheckUtil {
    /**
     * Public memory constants in MB; the memCheck methods below use their own local literals
     * rather than these fields.
     */
    public final static int freeMemLimit = 1024;
    public final static int unitMem = 2048;
    private static final Logger logger = Logger.getLogger(CheckUtil.class);

    /**
     * Private constructor, so the class is never instantiated and every member is used statically.
     */
    private CheckUtil() {
    }

    /**
     * Returns whether the path exists on the given machine: the master checks its own disk, and
     * any other machine is asked through FILE_EXISTS_CHECK, with 600000 and 5000 passed as the
     * timeout arguments. Any exception, including a reply that cannot be parsed, is logged and
     * gives null.
     */
    public static Boolean fileExistsCheck(String machineId, String fileFullPath) {
        Boolean success = null;
        try {
            boolean isMaster = MachineInfoManager.getInstance().isMasterMonitor(machineId);
            if (isMaster) {
                return new File(fileFullPath).exists();
            }
            String ip = MachineInfoManager.getInstance().getMachineInfoById(machineId).getIp();
            Map<String, Object> paramMap = new HashMap<>();
            ;
            paramMap.put("fileFullPath", fileFullPath);
            String response = HttpClient.doPostSecurityByIp("FILE_EXISTS_CHECK", "e-monitor-robot-server", ip, paramMap, 600000, 5000);
            JSONObject jsonObject = JSON.parseObject(response);
            // If the reply has no "data" field, getBoolean yields null and that is returned as is.
            success = jsonObject.getBoolean("data");
        } catch (Exception e) {
            logger.error("Unexpected error occur at memCheck of CheckUtil, cause: ", e);
        }
        return success;
    }

    /**
     * Returns a map with a Boolean "status" and, on failure, a "msg" naming the IP of the first
     * machine whose directory is not usable. Checking stops at that machine. For example, with
     * machines A and B where A's directory is empty and B's holds files, the result is status
     * false with B's IP. An empty list, or a configured custom mid path, gives status true without
     * any check.
     */
    public static Map<String, Object> dirsCheck(List<String> machineIds, String dirPath) {
       Map<String, Object> resultMap = new HashMap<>();
        if (StringUtils.isNotEmpty(PlatformConfigHelper.getCustomMidPath())){
            resultMap.put("status", true );
            return resultMap;
        }
        for (String machineId : machineIds) {
            // dirEmptyCheck returns null when its remote call fails; that counts as not usable
            // here.
            Boolean success = dirEmptyCheck(machineId, dirPath);
            if(!Boolean.TRUE.equals(success)) {
                String ip = MachineInfoManager.getInstance().getMachineInfoById(machineId).getIp();
                resultMap.put("msg", ip+"等服务器的【安装路径】存在重复安装，请填写其他目录！");
                resultMap.put("status", false );
                return resultMap;
            }
        }
        resultMap.put("status", true );
        return resultMap;
    }
    /**
     * Returns true when the path does not exist or is an empty directory, and false when it is a
     * regular file or has entries. Remote machines are asked through DIR_EMPTY_CHECK on the
     * "e-monitor-robot-e10" service, with 30000 and 5000 as timeouts. Any exception gives null.
     */
    public static Boolean dirEmptyCheck(String machineId, String dirPath){
        Boolean success = null;
        try {
            boolean isMaster = MachineInfoManager.getInstance().isMasterMonitor(machineId);
            if (isMaster) {
                File file = new File(dirPath);
                if(!file.exists()) {
                    return true;
                }else if (file.isFile()){
                    return false;
                }
                // listFiles returns null when the directory cannot be read; the resulting
                // exception is caught below, so the method returns null.
                return file.listFiles().length == 0;
            }
            String ip = MachineInfoManager.getInstance().getMachineInfoById(machineId).getIp();
            Map<String, Object> paramMap = new HashMap<>();;
            paramMap.put("dirPath", dirPath);
            String response = HttpClient.doPostSecurityByIp("DIR_EMPTY_CHECK", "e-monitor-robot-e10", ip, paramMap, 30000, 5000);
            JSONObject jsonObject = JSON.parseObject(response);
            success = jsonObject.getBoolean("data");
        } catch (Exception e) {
            logger.error("Unexpected error occur at dirEmptyCheck of CheckUtil, cause: ", e);
        }
        return success;
    }

    /**
     * 空闲内存 - 需要的内存 大于 1024
     * @param serverNames
     * @param machineId
     * @param taskId
     * @return
     */
    public static Boolean memCheck(List<String> serverNames, String machineId, String taskId) {
        // Passes only when free memory minus the memory LinuxOP reports as needed by the listed
        // servers is strictly above 1024. Example: free 8192, need 6144 leaves 2048, so it passes;
        // need 7168 leaves exactly 1024, so it fails.
        Boolean memCheckPass = null;
        final int unitMem = 2048;
        try {
            long memNeed = LinuxOP.getServerNeedMem(serverNames, taskId);
            long machineFreeMem = LinuxOP.getFreeMemByMachineId(machineId);
            memCheckPass = (machineFreeMem - memNeed) > 1024;
        } catch (Exception e) {
            logger.error("Unexpected error occur at memCheck of CheckUtil, cause: ", e);
        }
        return memCheckPass;
    }

    /**
     * 空闲内存 - 初始堆内存 - 已使用内存 - 直接内存 大于 1024
     * @param serverName
     * @param machineId
     * @param taskId
     * @return
     */
    public static Boolean memCheck(String serverName, String machineId, String taskId) {
        String totalMem  = PropUtil.getProperties(InstallConfigConstant.INSTALL_CONFIG_PATH,"needTotalMem");
        // Any non-blank needTotalMem value in the install config skips the memory check and
        // passes.
        if(StringUtils.isNotBlank(totalMem)) {
            return true;
        }
        Boolean memCheckPass = null;
        //默认2G
        final int unitMem = 2048;
        try {
            Map<String, Object> map = MicroServerManager.getInstance().queryByTidAndSName(taskId, serverName);
            // A missing init_xmx column makes this unboxing throw, which the catch turns into a
            // null result.
            long initXmx = (Long) map.get("init_xmx");
            long directMemory = 0;
            // 非 im 服务额外计入 2G 直接内存
            if (!"weaver-im".equals(serverName)) {
                directMemory = unitMem;
            }
            long usedMem = LinuxOP.getUsedMem(machineId, taskId);
            long machineFreeMem = LinuxOP.getFreeMemByMachineId(machineId);
            // Example: free 16384, init_xmx 4096, used 6144, direct 2048 leaves 4096, which is
            // above 1024, so it passes.
            memCheckPass = (machineFreeMem - (initXmx) - usedMem  - directMemory) > 1024;
        } catch (Exception e) {
            logger.error("Unexpected error occur at memCheck of CheckUtil, cause: ", e);
        }
        return memCheckPass;
    }

    /**
     * Reserves 2048 per server and requires more than 2048 left over. Example: 3 servers need
     * 6144; with 8192 free the headroom is exactly 2048, so it fails, while 8193 passes.
     */
    public static Boolean memCheck(int serverCount, String machineId) {
        Boolean memCheckPass = null;
        final int unitMem = 2048;
        final int freeMemLimit = 2048;
        try {
            int memNeed = serverCount * unitMem;
            long machineFreeMem = LinuxOP.getFreeMemByMachineId(machineId);
            memCheckPass = (machineFreeMem - memNeed) > freeMemLimit;
        } catch (Exception e) {
            logger.error("Unexpected error occur at memCheck of CheckUtil, cause: ", e);
        }
        return memCheckPass;
    }

    /**
     * 端口检测
     *
     * @param ip
     * @param port
     * @return
     */
    public static Boolean portCheck(String ip, int port) {
        // True means the port is free on that IP, false means it is in use, and null means the
        // check could not decide.
        return portCheckSingle(ip, port);
    }

    /**
     * Resolved once, when the class is first loaded, so the Spring context has to be available by
     * then.
     */
    private static JdbcTemplate jdbcTemplate = (JdbcTemplate) SpringContextUtil.getBean(JdbcTemplate.class);

    /**
     * Returns true only when USED_PORT_INFO has no row for this ip and port pair, meaning no
     * reservation is recorded for it.
     */
    private static Boolean portCheckDb(String ip, int port) {
        String sql = "select count(*) from USED_PORT_INFO where ip = ? and port = ?";
        Integer count = jdbcTemplate.queryForObject(sql, new Object[]{ip, port}, Integer.class);
        if(count > 0) {
            return false;
        }
        return true;
    }


    /**
     * Chooses the probe from config. With shell disabled and check_port_with_cmd set to "1", a
     * bash /dev/tcp probe runs remotely as root. With shell disabled otherwise, this process tries
     * a direct socket connect. With shell enabled, portCheck2 runs the check script on the target.
     */
    private static Boolean portCheckSingle(String ip, int port){
        Boolean portCheckPass = null;

        if (PlatformConfigHelper.disableShell) {
            String check_port_with_cmd = PropUtil.getProperties(InstallConstant.INSTALL_CONFIG_PATH, "check_port_with_cmd");
            if ("1".equals(check_port_with_cmd)) {
                // 通过 /dev/tcp 在目标机器上检测端口
                String cmd = "(echo >/dev/tcp/"+shellQuote(ip)+"/"+port+") &>/dev/null && echo False || echo True";
                String str = XcShellUtils.doLinuxShellRemote_Root(ip, cmd);
                return str.contains("True");
            }
            Socket socket = null;
            try {
                // This constructor connects at once with no explicit timeout; a connection counts
                // as in use, and any IOException (refused, unresolvable) counts as free.
                socket = new Socket(InetAddress.getByName(ip), port);
                portCheckPass = false;
            } catch (IOException e) {
                portCheckPass =  true;
            } finally {
                if (socket != null) {
                    try {
                        socket.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            // 调用shell 检测端口
            portCheckPass = portCheck2(ip, port);
        }
        return portCheckPass;
    }

    /**
     * Wraps the value in single quotes and turns each inner ' into '\'' (close quote, escaped
     * quote, reopen). Example: a'b becomes 'a'\''b'.
     */
    private static String shellQuote(String value) {
        return "'" + value.replace("'", "'\\''") + "'";
    }

    /**
     * Windows variant. It makes sure CheckPort.ps1 is in the machine's monitorDir/package/check,
     * then runs it through PowerShell on that machine against 127.0.0.1. It returns null only when
     * the run throws.
     */
    public static Boolean portCheckWin(String ip, int port) {
        MachineInfo machineInfoByIp = MachineInfoManager.getInstance().getMachineInfoByIp(ip);
        String id = machineInfoByIp.getId();
        String packagePath = machineInfoByIp.getMonitorDir() + File.separator + "package" + File.separator;
        String checkPath = packagePath + "check";
        boolean masterMonitor = MachineInfoManager.getInstance().isMasterMonitor(id);
        if (!masterMonitor) {
            // Only non-master machines get the script copied; the master uses its local package
            // directory as it is.
            boolean exists = RemoteFileUtil.exists(checkPath + File.separator + "CheckPort.ps1", ip);
            if (!exists) {
                sendFile(id, "CheckPort.ps1", InstallConstant.PACKAGE_CHECK, packagePath + "check" + File.separator);
            }
        }
        Boolean portCheckPass = null;
        try{
            List<String> cmds = new ArrayList<>();
            cmds.add("powershell");
            cmds.add("-ExecutionPolicy");
            cmds.add("Bypass");
            cmds.add("-file");
            cmds.add(checkPath + File.separator + "CheckPort.ps1");
            cmds.add("-verb");
            cmds.add("runas");
            cmds.add("127.0.0.1");
            cmds.add(port+"");
            LogUtil.writeLog("checkPort", "", "开始检测端口号，cmds=" +(String.join(" ", cmds)));
            // The machine id is also used as targetPage, and checkPath is the working directory,
            // so the script is found by its full path inside it.
            String result = doLinux(id, id, "", String.join(" ", cmds), "", checkPath);
            LogUtil.writeLog("checkPort", "", "检测端口号结果："+result);
            // Here a "True" in the output means the port is in use and yields false; blank output
            // counts as free. portCheck2 reads "True" with the opposite meaning.
            if(StringUtils.isNotBlank(result) && result.contains("True")) {
                return false;
            } else {
                return true;
            }

        } catch (Exception e) {
            LogUtil.writeErrorLog("checkPort", "检测端口号发生异常，原因：",e);
        }
        return portCheckPass;
    }

    /**
     * 检测端口号是否可用(使用shell)
     *
     * @param ip   IP
     * @param port 端口号
     * @return boolean
     */
    public static boolean portCheck2(String ip, int port) {
        MachineInfo machineInfoByIp = MachineInfoManager.getInstance().getMachineInfoByIp(ip);
        String id = machineInfoByIp.getId();
        String packagePath = machineInfoByIp.getMonitorDir() + File.separator + "package" + File.separator;
        String checkPath = packagePath + "check";
        boolean masterMonitor = MachineInfoManager.getInstance().isMasterMonitor(id);
        if (!masterMonitor) {
            boolean exists = RemoteFileUtil.exists(checkPath + File.separator + "checkport.sh", ip);
            if (!exists) {
                sendFile(id, "checkport.sh", InstallConstant.PACKAGE_CHECK, packagePath + "check" + File.separator);
            }
        }
        boolean portCheckPass = false;
        try {
            String cmds = "bash checkport.sh 127.0.0.1 " + port;
            String result = doLinux(id, id, "", cmds, "", checkPath);
            portCheckPass = result.contains("True");
        } catch (Exception e) {
            logger.error("Unexpected error occur at portCheck of CheckUtil, cause: ", e);
            return false;
        }
        return portCheckPass;
    }

    // 发送文件到目标机器
    public static String sendFile(String machineId, String fileName, String sourcePath, String destPath) {
        boolean masterMonitor = MachineInfoManager.getInstance().isMasterMonitor(machineId);
        if(masterMonitor) {
            return "";
        }
        sourcePath = sourcePath + fileName ;
        MachineInfo machineInfoById = MachineInfoManager.getInstance().getMachineInfoById(machineId);
        List<String> files = new ArrayList<>();
        files.add(sourcePath);
        LogUtil.writeLog("sendFile", "", "发送文件，ip="+machineInfoById.getIp()+",原文件："+sourcePath+",目标目录："+destPath);
        String sendResult = HttpClient.postUpdateSecurity(machineInfoById.getIp(), false, destPath, files);
        LogUtil.writeLog("sendFile", "", "发送文件结果："+sendResult);

        // isWindows reflects the OS this process runs on, not the target's; when it is not
        // Windows, the whole destination directory is made executable remotely so the copied
        // scripts can run.
        if(!isWindows()) {
            String shell = "chmod -R +x " + destPath;
            exShellRemote(machineId, machineId, "", shell,  "");
        }
        return destPath + fileName ;
    }
    public static boolean isWindows() {
        return SystemUtils.IS_OS_WINDOWS;
    }

    /**
     * Same as the six-argument form, with an empty execPath.
     */
    public static String exShellRemote(String targetMachineId, String targetPage, String dataType, String shellPath, String mark) {
        return exShellRemote(targetMachineId, targetPage, dataType, shellPath, mark, "");
    }
    /**
     * Sends the command plus its page context to the agent and returns the raw reply unparsed.
     * With withJar it uses EXEC_SCRIPT_JAVA and a 7200000 timeout, otherwise EXEC_SCRIPT and
     * 1800000. overTime is 1800000 in both cases.
     */
    public static String exShellRemote(String targetMachineId, String targetPage, String dataType, String shellPath, String mark,  String execPath) {
        long overTime = 1800000;
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("shellPath", shellPath);
        paramMap.put("overTime", overTime);
        paramMap.put("mark", mark);
        paramMap.put("execPath", execPath);
        paramMap.put("targetPage", targetPage);
        paramMap.put("dataType", dataType);
        MachineInfo targetMachine = MachineInfoManager.getInstance().getMachineInfoById(targetMachineId);

        String response = null;
        if(PlatformConfigHelper.withJar) {
            response = HttpClient.doPostSecurity("EXEC_SCRIPT_JAVA", "e-monitor-robot-server", targetMachine.getIp(), paramMap, 7200000, 15000);
        } else {
            response = HttpClient.doPostSecurity("EXEC_SCRIPT", "e-monitor-robot-server", targetMachine.getIp(), paramMap, 1800000, 15000);
        }
        return response;
    }

    /**
     * The master runs the command string locally, with director as the working directory when it
     * is non-empty; any other machine gets it through exShellRemote.
     */
    public static String exShellByStrings(String targetMachineId, String targetPage, String dataType, String cmds, String mark, String director) {
        boolean isMonitorMaster = MachineInfoManager.getInstance().isMasterMonitor(targetMachineId);
        String response = "";
        if(isMonitorMaster) {
            File excPath = null;
            if (StringUtils.isNotEmpty(director)) {
                excPath = new File(director);
            }
            response = UtilShell.getInstance().doLinuxShellScrollByStrings(cmds, excPath, targetPage);
        } else {
            response = exShellRemote(targetMachineId, targetPage, dataType, cmds, mark, director);
        }

        return response;
    }
    public static String doLinux(String targetMachineId, String targetPage, String dataType, String cmds, String mark, String director){
        boolean isMonitorMaster = MachineInfoManager.getInstance().isMasterMonitor(targetMachineId);

        if(StringUtils.isBlank(cmds)) {
            return null;
        }
        String[] split = cmds.split("\\s+");

        // 如果执行的命令为空，直接返回null
        if(ObjectUtils.isEmpty(split)){
            return null;
        }
        String response;
        if(isMonitorMaster) {
            File excPath = null;
            if(StringUtils.isNotEmpty(director)) {
              excPath = new File(director);
            }
            List<String> list = (List<String>) CollectionUtils.arrayToList(split);
            response = UtilShell.getInstance().doLinuxShell(list, excPath, System.lineSeparator(), 60000L, "","utf-8");
        } else {
            long overTime = 1800000;
            Map<String, Object> paramMap = new HashMap<>();
            paramMap.put("shellPath", cmds);
            paramMap.put("overTime", overTime);
            paramMap.put("mark", mark);
            paramMap.put("execPath", director);
            paramMap.put("targetPage", targetPage);
            paramMap.put("dataType", dataType);
            MachineInfo targetMachine = MachineInfoManager.getInstance().getMachineInfoById(targetMachineId);
            response = HttpClient.doPostSecurity("EXEC_SCRIPT_NORMAL", "e-monitor-robot-server", targetMachine.getIp(), paramMap, 1800000, 15000);
        }
        return response;
    }

    /**
     * Succeeds when the top-level status is "true", or when it is "1" and the "data" string parses
     * to JSON whose own status is "true". On failure, a websocket failure notice carrying the
     * reply's "reason" is pushed to targetPage.
     */
    private static boolean checkResp(String response, String targetPage, String dataType) {
        boolean success = false;
        String message = "";
        if(StringUtils.isNotEmpty(response)) {
            JSONObject jsonObject = JSON.parseObject(response);
            if(jsonObject != null) {
                String status = jsonObject.getString("status");
                message = (String)jsonObject.get("reason");
                if(StringUtils.isNotEmpty(status)) {
                    if ("true".equals(status)) {
                        success = true;
                    }
                    if ("1".equals(status)) {
                        String data = (String)jsonObject.get("data");
                        JSONObject dataJson = JSON.parseObject(data);
                        if(dataJson != null) {
                           String remoteStatus = (String)dataJson.get("status");
                            message = (String)jsonObject.get("reason");
                            if ("true".equals(remoteStatus)) {
                                success = true;
                            }
                        }
                    }
                }
            }
        }
        if(success == false) {
            SendWsProcessor.getInstance().sendWebsocketHavePageFail(targetPage, message);
        }
        return success;
    }

    /**
     * Succeeds when status is "true" or "1". It logs at most the first 2000 characters of data
     * along with the agent IP. message is never reassigned, so a failure notice carries an empty
     * reason.
     */
    private static boolean checkResp2(String response, String targetPage, String ip) {
        boolean success = false;
        String message = "";
        if(StringUtils.isNotEmpty(response)) {
            JSONObject jsonObject = JSON.parseObject(response);
            if(jsonObject != null) {
                String status = jsonObject.getString("status");
                String data = jsonObject.getString("data");


                LogUtil.writeLog("xc", "", "代理节点"+ip+"执行命令返回结果:"+
                        ((data !=null && data.length() >= 2000) ? data.substring(0,2000) : data));
                if(StringUtils.isNotEmpty(status)) {
                    if ("true".equals(status) || "1".equals(status)) {
                        success = true;
                    }
                }
            }
        }
         if(!success) {
            SendWsProcessor.getInstance().sendWebsocketHavePageFail(targetPage, message);
         }
        return success;
    }

    /**
     * True for a non-empty path that does not exist yet, or for an existing empty directory;
     * anything else is false. Example: "" fails the first test for being empty, and File("") does
     * not exist, so the result is false.
     */
    public static boolean dirAvailableCheck(String path) {
        File file = new File(path);
        if(!StringUtils.isEmpty(path) && !file.exists()) {
            return true;
        }
        if(file.exists() && file.isDirectory() && file.list().length == 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 检查给定主机上指定端口是否可以连接。
     *
     * @param host 主机地址，可以是IPv4、IPv6地址或者主机名。
     * @param port 端口号
     * @return 连接成功返回true，否则返回false。
     */
    public static boolean isPortOpen(String host, int port) {
        // Uses a 2000 ms connect timeout.
        return isPortOpen(host, port, 2000);
    }


    /**
     * Unlike portCheck, true here means something accepted the connection, so the port is open and
     * in use. Try-with-resources closes the socket on every path, and every failure is logged and
     * reported as false.
     */
    public static boolean isPortOpen(String host, int port, int timeout) {
        try (Socket socket = new Socket()) {
            // 尝试连接到主机 host 上的端口 port
            InetSocketAddress socketAddress = new InetSocketAddress(host, port);
            socket.connect(socketAddress, timeout);
            // 如果连接成功，说明端口是开放的
            return true;
        } catch (UnknownHostException e) {
            LogUtil.writeLog("checkPort", "", "无法解析主机: " + host, 1000);
            // 主机无法解析，视为端口未开放
            return false;
        } catch (SocketTimeoutException e) {
            LogUtil.writeLog("checkPort", "", "连接超时: " + host + ":" + port, 1000);
            // 连接超时，视为端口未开放
            return false;
        } catch (IOException e) {
            LogUtil.writeErrorLog("checkPort", "检测端口号发生异常，原因：",e);
            // 连接失败，视为端口未开放
            return false;
        }
    }

}
